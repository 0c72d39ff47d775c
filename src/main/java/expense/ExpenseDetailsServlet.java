/*
 * Shows the details of a single expense and handles its approval or cancellation. A post carrying
 * save2 is processed first: after a CSRF check, the expense is reloaded with the caller's user and
 * location limits, and if the session has access right 200 and the expense is still pending,
 * Approved, DateApproved, ApprovedBy and Comment are updated in one transaction, followed by
 * logging and a header message. The expense is then loaded again under the same limits and written
 * as an HTML table. That table shows an edit link only to its pending, editable owner when
 * auto-approval is off, and an approval form only to approvers while the expense is pending.
 */
package expense;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(
        name = "Fin_ExpenseViewDetails",
        urlPatterns = {"/Fin_ExpenseViewDetails", "/Fin_ExpenseViewDetails.jsp" }
)
public class ExpenseDetailsServlet extends BaseServlet  {

    /** 
    * @param request servlet request 
    * @param response servlet response 
    * @param sdb database connector
    * @param sess settings in current session
    */
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector sdb, SessionSettings sess)  {

        // Session and module checks come before the approval handler, so a posted save2 cannot
        // skip them.
        AppHelper.checkSession( request, response,sess,sdb );
        AppHelper.checkModuleAccess(request,sess,sdb,"11",true);
        final String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder() ;
        final   int rpMode = AppHelper.getIntParam(request,"rpMode");

         
        // Any non-null save2 value triggers the approval handler; the form below always sends
        // save2=1.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,"save2"))) {
            try {
                // The CSRF token is checked before anything is read or written.
                AppHelper.checkCsrfToken(request, sdb, sess);
                // The ID is read here through getAttrString, while Comment and Type use
                // getStringAttr.
                final String ID = AppHelper.getAttrString(request,"ID");
                final String Comment = AppHelper.getStringAttr(request, "Comment");
                final String Type = AppHelper.getStringAttr(request, "Type");
                Map<String, String> param1 = new HashMap<>();
                param1.put("ID", ID) ;
                // Without right 244 the lookup is limited to the caller's own expenses, and
                // without right 35 to the caller's location, so an out-of-scope ID finds no row.
                if (!sess.isAccessAllowed(244)){
                    param1.put("UserID",sess.getUserId()+"");
                }
                if (!sess.isAccessAllowed(35)) {
                    param1.put("LocationID", sess.getLocationId() + "");
                }
                // The target row is fetched through the same editable-expense query the page
                // displays, using the ExpenseEditLimit setting.
                final String selectQuery1 = "SELECT " +
                        DefaultReport.selectEditablePrepayments( sess.getSettingOrZero("ExpenseEditLimit")  ,param1);

                ResultSetWrapper rs3 = sdb.query(selectQuery1);
                    rs3.next();
                    // The update runs only for a session with right 200 and a row whose Approved
                    // value is still 0, so posting again after a decision does nothing.
                    if (sess.isAccessAllowed(200)&&rs3.getInt("Approved")==0){
                        sdb.beginTransaction();
                    // Type is stored directly as the Approved value (the form offers 1 and -1),
                    // and the WHERE clause uses the ID from the fetched row, not from the request.
                    sdb.executeUpdate( "UPDATE `expensies` SET " +
                            "`Approved` = '" + sqlLiteral(Type) + "' ,"+
                            "`DateApproved` = UTC_TIMESTAMP() ,"+
                            "`ApprovedBy` = '"+sess.getUserId()+"'," +
                            "`Comment` = '"+sqlLiteral(Comment)+"' "+
                            " where `expensies`.`ID` ='" + rs3.getString("ID") + "'  ") ;

                        AppHelper.recordFormSubmission(request,sdb,sess);
                        // If the commit fails, a ConnectionException carrying the connector's last
                        // errors is thrown, and the general catch below puts its message into the
                        // footer.
                        if (!sdb.commitSafely()) {
                            throw new ConnectionException(sdb.getLastErrors());
                        }

                        AppHelper.recordFormSubmission(request,sdb,sess);
                        AppHelper.logActivity(request, sess, sdb, AppHelper.translate(sess, "Approved") + " " +
                        AppHelper.translate(sess, "Expense") + " " +
                        AppHelper.translate(sess, "with") + " ID:" + ID);
                            // Type "1", compared ignoring case, labels the result as approved, and
                            // any other Type gets the cancel label.
                            String action = "";
                            if (AppHelper.equalsIgnoreCaseSafe(Type,"1")){
                                action = "Approved";
                            }
                            else {
                                action = "Cancled";
                            }
                        sess.setHeaderBuffer("Expense with id:"+ID+" "+action);

                }

                // The rows are released whether or not the update ran.
                rs3.refreshRows();



            } catch (SQLException e) {

                // SQL errors are logged with the last query and this servlet's name; any other
                // exception's message goes to the footer buffer.
                AppHelper.logSqlErrorNamed(sdb.getLastQuery(), e, sess, getServletInfo());
            } catch (Exception e) {
                sess.setFooterBuffer (e.getMessage());
            }

        }


      // The display reads its ID on its own through getStringParam, so the page also renders when
      // no approval was posted.
      final String ID = AppHelper.getStringParam(request,"ID");
        // The same user and location limits as the approval handler apply, so a page can only show
        // what that handler could also change.
        Map<String, String> param1 = new HashMap<>();
        param1.put("ID",ID);
        if (!sess.isAccessAllowed(244)){
            param1.put("UserID",sess.getUserId()+"");
        }
        if (!sess.isAccessAllowed(35)) {
            param1.put("LocationID", sess.getLocationId() + "");
        }
        final String selectQuery = "SELECT " +DefaultReport.selectEditablePrepayments( sess.getSettingOrZero("ExpenseEditLimit")  ,param1);

        ResultSetWrapper rsl= sdb.query(selectQuery);
        // With no matching row the rows are released and the page fails with "Record not Found". A
        // missing ID and an ID outside the caller's scope end the same way.
        if (!rsl.next()){
            rsl.refreshRows();
            throw new ConnectionException("Record not Found");
        }
            // Only a setting value of exactly 1 counts as auto-approval here.
            int ExpenseAutoApproved =  sess.getExpenseAutoApproved()== 1 ? 1:0;



        AppHelper.appendString(sb,  new StringBuilder().append("<table class=\"table table-condensed table-striped\" > " +
                        "      \t\n" + "<tr><td>")
                .append( AppHelper.translate(sess,"Expense ID") )
                .append( ": </td>" )
                .append( "<td><span >   ")
                .append(rsl.getString("ID"))
                .append(  "</span>" ).toString());


            // The edit link needs all four conditions: Editable is 1, the caller registered the
            // expense, auto-approval is off, and the expense is still pending.
            if (rsl.getInt("Editable")==1&&
                    rsl.getInt("UserID")==sess.getUserId()&&
                    ExpenseAutoApproved == 0&&
                    rsl.getInt("Approved")==0){
                AppHelper.appendString(sb,"<a href=\"Fin_ExpensesEdit.jsp?_durl=1&ID="+rsl.getString("ID")+"\">    Edit Expense data</a>");
            }

                // The amount is shown with two decimals after the currency entity looked up from
                // the row's Currency index. For the fund source, 0 shows CASH, 1 shows BANK and
                // any other value shows PREPAYMENT.
                AppHelper.appendString(sb,   new StringBuilder().append("</td></tr>    " +
                        "\n    \n<tr><td>")
                .append(  AppHelper.translate(sess,"Amount:  ")  )
                .append("</td>" )
                .append( "<td><span >   ")
                .append(  sess.getCurrencyHtmlEntityAt( rsl.getInt("Currency")) )
                .append(" " )
                .append( AppHelper.formatNumber (rsl.getDouble("Amount"), 2))
                .append( "</span></td>" )
                .append("</tr>")
                .append( "<tr>")
                .append( "<td>").append(  AppHelper.translate(sess,"Source of fund")).append(  ": </td>")
                .append( "<td><span >").append( (rsl.getInt("FundFrom") == 0 ? "CASH" : rsl.getInt("FundFrom") == 1 ? "BANK" : "PREPAYMENT")).append(  "</span></td>" )
                .append( "    </tr>    \n" ).append( "    \n" ).append( "<tr>").append("<td>")
                .append( AppHelper.translate(sess,"Date of Expense")).append( ": </td>" ).append( "<td><span >   ")
                .append( AppHelper.formatDateWithZone(  sess.timeZoneOffset,sess.getDateFormat(),rsl.getString("DateTime"),rsl.getString("DateTimeRegistered_")))
                .append( "</span></td>" )
                .append(  "    </tr>    \n").append("<tr>").append("<td>")
                .append( AppHelper.translate(sess,"Date/Time Registered")).append(  ": </td>" ).append( "<td><span >   ")
                .append( AppHelper.formatDatePatternValue(sess.timeZoneOffset,sess.getDateFormat(),rsl.getString("DateTimeRegistered") + " " +rsl.getString("DateTimeRegistered_")))
                .append( "</span>")
                    .append( "</td>")
                .append("    </tr>     \n")
                .append("   \n")
                .append("     <tr>" )
                .append("       <td>Location ID:\n")
                .append("       </td>")
                .append("       <td>" ).append("<span >  ")
                .append( rsl.getString("OfficeLocation"))
                .append( "</span>   \n")
                .append( "       </td>")
                .append( "     </tr>").append( "    <tr>").append("<td>Category:\n")
                .append(  "</td><td><span >   ")
                .append(rsl.getString("Category")).append("</span>").append("</td>")
                .append( "</tr>     \n").append( "<tr>")
                .append("<td>SubCategory:\n").append("</td>").append("<td><span >   ")
                .append(rsl.getString("SubCategory")).append("</span>")
                        .append( "</td>" )
                .append("    </tr>" ).append( "    \t      \n").append("<tr>")
                .append("<td>Registered By:\n").append("</td>").append("<td><span > \n").toString());


            // The registering user is shown as the user ID, then "::", then the full name from the
            // session lookup.
            AppHelper.appendString(sb,rsl.getString("UserID")+"::"+sess.getUserFullName(rsl.getInt("UserID")));
                // Beneficiary and Purpose are HTML-escaped before output.
                AppHelper.appendString(sb,  new StringBuilder()
                .append("</span> \n</td>" )
                .append(  "    </tr><tr><td>Beneficiary:\n</td><td><span>   ")
                .append(AppHelper.escapeHtml(rsl.getString("Beneficiary")))
                .append(   "</span>")
                        .append( "</td>" )
                .append("    </tr>")
                .append("<tr>" ).append("<td>Purpose:\n").append("</td>").append("<td><span>   ")
                .append(AppHelper.escapeHtml(rsl.getString("Purpose")))
                .append(   "</span>")
                        .append( "</td>" )
                .append("    </tr>").toString());


            // The approval rows appear only when the auto-approve setting is 0.
            if (sess.getExpenseAutoApproved() == 0){
                AppHelper.appendString(sb,"<tr>" +
                        "<td>"+ AppHelper.translate(sess,"Approval Status") +": </td> <td>");
                // Approved 1 shows the approved icon, -1 the canceled icon, and any other value
                // the pending icon.
                if ( rsl.getInt("Approved") == 1){
                    AppHelper.appendString(sb, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
                }
                else if (rsl.getInt("Approved") == -1){
                    AppHelper.appendString(sb, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
                }
                else{
                    AppHelper.appendString(sb, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
                }
                AppHelper.appendString(sb,            "\t\t</td> " +
                        "</tr>" +
                        "<tr><td>"+ AppHelper.translate(sess,"ApprovedBy") +": </td> " +
                        "<td>");

                // The approver is shown only when ApprovedBy is positive, so a pending expense
                // leaves the cell empty.
                if ( rsl.getInt("ApprovedBy") > 0){
                    AppHelper.appendString(sb,  rsl.getString("ApprovedBy")+ "::"+ sess.getUserFullName(rsl.getInt("ApprovedBy")));
                }
                AppHelper.appendString(sb,               "</td> " +
                        "</tr><tr><td>" );
                // A pending expense gets no date label, but the DateApproved cell is still
                // written, with null turned into text by nullToEmptyAlt.
                if ( rsl.getInt("Approved") == -1){
                    AppHelper.appendString(sb, "Date Canceled:" );
                }
                else if ( rsl.getInt("Approved") == 1){
                    AppHelper.appendString(sb,   "Date Approved:"  );
                }
                AppHelper.appendString(sb,  new StringBuilder().append("            </td> <td>")
                        .append( AppHelper.nullToEmptyAlt(rsl.getString("DateApproved")))
                .append(  "</td> ")
                .append( "</tr>").append( "<tr><td>").append( AppHelper.translate(sess,"Comment")).append(  ": </td>" ).append("<td>\n").toString());

                // Approvers see the form only while the expense is pending. It posts ID, save2=1,
                // Type 1 or -1 and a comment of at most 150 characters back to this script through
                // its hidden fields; everyone else sees the stored comment, escaped.
                if ( sess.isAccessAllowed(200)  &&
                        rsl.getInt("Approved") == 0){
                    AppHelper.appendString(sb,  "\t<form    method=\"post\" targetcontainer=\"1\" >");
                    AppHelper.hiddenFormFields( sb,scriptName,sess);
                    AppHelper.appendString(sb,   new StringBuilder().append(  "  " +
                  "\t<input name=\"ID\" type=\"hidden\" value=\"")
                            .append( rsl.getString("ID")).append(  "\" />").append( "<input name=\"save2\" type=\"hidden\" value=\"1\" />" )
                            .append("    \n" ).append("<label>Approve/Cancel\n")
                            .append("<select name=\"Type\" class=\"form-control\">" ).append("<option value=\"1\">")
                            .append(AppHelper.translate(sess,"Approve")).append( "</option>").append("<option value=\"-1\">")
                            .append(AppHelper.translate(sess,"Cancel")).append( "</option>").append("</select></label>").toString());
                    AppHelper.appendTextArea(sb,sess,"Comment","",
                            AppHelper.translate( sess,"Write your Comment"),null,true,
                            new String[]{"rows","3","maxlength","150"});
                     AppHelper.appendString(sb,  "<p> <input  class=\"btn btn-primary\"" +
                             " type=\"submit\" value=\"Submit\" /></p></form>\t\t   \n" );
                }
                else{
                AppHelper.appendString(sb,       AppHelper.escapeHtml(rsl.getString("Comment")) );
                }
                AppHelper.appendString(sb,   "\t</td> " +
                        "</tr>");
            }
                AppHelper.appendString(sb, "</table> \n");


        // The rows are released only after the last field has been read from rsl.
        rsl.refreshRows();

         AppHelper.writeOutput(   request, response,sdb,sess,

                 AppHelper.translate( sess,"View Selected Expense Details")    ,
                        sb,rpMode);

    }



    // Builds text for use inside single quotes: null gives an empty string, backslashes are
    // doubled first, then single quotes, so it's becomes it''s and a\' becomes a\\''.
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // The returned name matches the @WebServlet name.
        return "Fin_ExpenseViewDetails";
    }


}
