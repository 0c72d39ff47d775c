/*
 * Builds an expense breakdown report whose output depends on rpMode. For modes 1 to 3 it turns the
 * request's date range, location, date-column choice and user into one filter map. It runs four
 * grouped sums through DefaultReport.buildExpenseQuery, by fund source, location, registering user
 * and category, and writes one HTML table for each, where every amount links to the expense list
 * filtered by that group. Modes 4 and 5 add nothing, and any other mode writes the filter form
 * plus a script that draws a pie chart from each result table. All content collects in one
 * StringBuilder that writeOutput renders with the same rpMode.
 */
package expense;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(
        name = "Fin_ExpenseViewBreakdown",
        urlPatterns = {"/Fin_ExpenseViewBreakdown", "/Fin_ExpenseViewBreakdown.jsp"}
)
public class ExpenseBreakdownServlet extends BaseServlet  {

    /** 
    * @param request servlet request 
    * @param response servlet response 
    * @param sdb database connector
    * @param sess settings in current session
    */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector sdb, SessionSettings sess)  {

        // The session and module checks run before any request parameter is read, so every mode,
        // including the bare filter form, is gated by them.
        AppHelper.checkSession( request, response,sess,sdb );
        AppHelper.checkModuleAccess(request,sess,sdb,"69",true);
        final String scriptName = AppHelper.getScriptName(request);
        String purchCatNames = "";
        StringBuilder sb = new StringBuilder();
        ResultSetWrapper rsl;
        Map<String, String> param ;

        // rpMode 1, 2 or 3 builds the report tables, 4 or 5 leaves the buffer empty, and any other
        // value falls to the default branch that draws the filter form.
        int rpMode = AppHelper.getIntParam(request,"rpMode");
        switch (rpMode){
            case 1:
            case 2:
            case 3:
           // The same start and stop strings feed the heading, the query filters and, after UTC
           // conversion, the detail links.
           final String startDate = AppHelper.startDate(request,sess);
            final String stopDate = AppHelper.stopDate(request,sess);

            final String branchID = AppHelper.locationFilter(request,sess,sdb);
            // DateObject defaults to DateTime, which matches the radio button checked by default
            // on the form; the form's other choice is DateTimeRegistered.
            String DateObject = "DateTime";
            if (AppHelper.isNotBlank(AppHelper.getRequestValue(request,"DateObject"))) {
                DateObject = AppHelper.getStringParam(request,"DateObject");
            }
            String UserID ="";
            if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,"UserID"))) {
                UserID = AppHelper.getStringParam(request,"UserID");
            }
             // One map is built once and reused by all four queries, so every table is filtered
             // identically.
             param = new HashMap<>();
            if (AppHelper.isNotBlank(branchID)) {
                // A comma-separated selection goes under LocationIDs and a single one under
                // LocationID, so "3,7" becomes LocationIDs=3,7 while "3" becomes LocationID=3.
                if (branchID.contains(",")) {
                    param.put("LocationIDs", branchID);
                }
                else {
                    param.put("LocationID", branchID);
                }
            }
            // When the session has an allowed-locations list, LocationIDs is set to that list
            // unless the request already gave a comma list that AppHelper.allInCsv accepts against
            // it. A single-location choice therefore ends up with both LocationID and the
            // session's LocationIDs in the map.
            if (AppHelper.isNotBlank(sess.allowedLocations) && !(param.containsKey("LocationIDs") && AppHelper.allInCsv(branchID, sess.allowedLocations))){
                param.put("LocationIDs",sess.allowedLocations);
            }
            if(AppHelper.isNotBlank(startDate)) {
                param.put("startDate", startDate);
            }
            if(AppHelper.isNotBlank(stopDate)) {
                param.put("stopDate", stopDate);
            }

            if(AppHelper.isNotBlank(DateObject)) {
                param.put("DateObject", DateObject);
            }
            if(AppHelper.isNotBlank(UserID)) {
                param.put("UserID", UserID);
            }
            // Without access right 244, UserID is overwritten with the session user, replacing any
            // UserID taken from the request.
            if (!sess.isAccessAllowed(244)) {
                param.put("UserID", sess.getUserId() + "");
            }

                // The detail links carry UTC dates plus autosubmit=1; each table row later appends
                // its own group key, such as &FundFrom=1.
                final String startDateUtc = AppHelper.convertDateZoneUtc(sess.timeZoneOffset, startDate, "");
                final String stopDateUtc = AppHelper.convertDateZoneUtc(sess.timeZoneOffset, stopDate, "");
                final String linkUrl = "Fin_ExpenseView.jsp?autosubmit=1&startDate=" + startDateUtc + "&stopDate=" + stopDateUtc;


            AppHelper.appendString(sb,"<h3 >"+ "Expense between " +startDate +" and " +stopDate+ "</h3>");

            // Each row's Amount is multiplied by ToGCRate before summing, and the grouping clause
            // is appended after the shared query body.
            String selectQuery5 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`FundFrom` " +DefaultReport.buildExpenseQuery(false,sess.getSettingOrZero("ExpenseEditLimit"),param) + " group by `FundFrom` " ;
            AppHelper.appendString(sb,"<div ><h3 class=\"underline\">Distribution of Expense by Fund Types</h3>" +
                    "<table class=\" table table-condensed table-striped table-hover\" >" +
                    "<thead><tr><th>Fund Type</th><th>Amount</th></tr></thead><tbody>");
            rsl = sdb.query(selectQuery5);
            while (rsl.next() ) {

                String category2 = "";
                // FundFrom 0, 1 and 2 map to Cash, Bank and PREPAYMENT. Any other value leaves the
                // label empty, but its row and link are still written.
                switch (rsl.getInt("FundFrom")){
                    case 0:
                        category2 = "Cash";
                        break;
                    case 1:
                        category2 = "Bank";
                        break;
                    case 2:
                        category2 = "PREPAYMENT";
                        break;
                }

                final String viewUrl = linkUrl + "&FundFrom=" + rsl.getInt("FundFrom");

                AppHelper.appendString(sb,"<tr><td>"+ category2 +"</td>" +
                        "<td><a href='"+ viewUrl+ "'"+" title='View Details'>"+
                        AppHelper.formatAmountWithCurrency(rsl.getString("data"), sess.getCurrencyHtmlEntity())+"</a></td></tr>" );
            }
            // The rows are released before rsl is reassigned to the next query.
            rsl.refreshRows();
            AppHelper.appendString(sb,"</tbody>   " +
                    " </table></div>");

            String selectQuery2 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`LocationID` " +DefaultReport.buildExpenseQuery(false,sess.getSettingOrZero("ExpenseEditLimit"),param) + " group by `LocationID` " ;
             AppHelper.appendString(sb,"<div ><h3 class=\"underline\">Distribution of Expense by " +
                     sess	.getOfficeLocationLabel()+ "</h3>" +
                     "<table class=\" table table-condensed table-striped table-hover\" >" +
                     "<thead>" +
                     "<tr><th>"+sess	.getOfficeLocationLabel()+"</th>" +
                     "<th>Amount</th></tr>" +
                     "</thead>"+
                     "<tbody>");
            rsl = sdb.query(selectQuery2);
            while (rsl.next() ) {
                final String viewUrl22 = linkUrl + "&LocationID=" + rsl.getInt("LocationID");
                // Location names come from the session's lookup by LocationID, not from the query.
                AppHelper.appendString(sb,"<tr><td>"+ sess.getLocationName(rsl.getInt("LocationID")) +"</td>" +
                        "<td><a href='"+ viewUrl22+ "'"+" title='View Details'>"+
                        AppHelper.formatAmountWithCurrency(rsl.getString("data"), sess.getCurrencyHtmlEntity())+"</a></td></tr>" );
            }
            rsl.refreshRows();
            AppHelper.appendString(sb,"</tbody>   " +
                    " </table></div>");


            // Grouping by the expense's UserID gives the totals per registering user, named
            // through the session's user lookup.
            String selectQuery222 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`UserID` " +DefaultReport.buildExpenseQuery(false,sess.getSettingOrZero("ExpenseEditLimit"),param) + " group by `UserID` " ;
            AppHelper.appendString(sb,"<div ><h3 class=\"underline\">Distribution of Expense by " +
                    sess.getUserLabel()+ "-Registration</h3>" +
                    "<table class=\" table table-condensed table-striped table-hover\" >" +
                    "<thead>" +
                    "<tr><th>"+sess.getUserLabel()+"</th>" +
                    "<th>Amount</th></tr>" +
                    "</thead>"+
                    "<tbody>");
            rsl = sdb.query(selectQuery222);
            while (rsl.next() ) {
                final String viewUrl22 = linkUrl + "&UserID=" + rsl.getInt("UserID");
                AppHelper.appendString(sb,"<tr><td>"+ sess.getUserFullName(rsl.getInt("UserID")) +"</td>" +
                        "<td><a href='"+ viewUrl22+ "'"+" title='View Details'>"+
                        AppHelper.formatAmountWithCurrency(rsl.getString("data"), sess.getCurrencyHtmlEntity())+"</a></td></tr>" );
            }
            rsl.refreshRows();
            AppHelper.appendString(sb,"</tbody>   " +
                    " </table></div>");


            String selectQuery = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`CategoryID` " +DefaultReport.buildExpenseQuery(false,sess.getSettingOrZero("ExpenseEditLimit"),param) + " group by `CategoryID` " ;
            AppHelper.appendString(sb,"<div ><h3 class=\"underline\">Distribution of Expense by Fund-Category</h3>" +
                    "<table class=\" table table-condensed table-striped table-hover\" >" +
                    "<thead><tr><th>Fund-Category</th><th>Amount</th></tr></thead><tbody>");
            rsl = sdb.query(selectQuery);
            while (rsl.next() ) {
                // A separate lookup query runs for each category group to fetch its name from
                // expense_category, and it is released before the row is written.
                ResultSetWrapper rsl22 = sdb.query("SELECT `Name` FROM `expense_category` where `ID`=" + rsl.getInt("CategoryID"));
                rsl22.next();
                String category = rsl22.getString("Name");
                rsl22.refreshRows();
                final String viewUrl22 = linkUrl + "&CategoryID=" + rsl.getInt("CategoryID");
                AppHelper.appendString(sb,"<tr><td>"+ category +"</td>" +
                        "<td><a href='"+ viewUrl22+ "'"+" title='View Details'>"+
                        AppHelper.formatAmountWithCurrency(rsl.getString("data"), sess.getCurrencyHtmlEntity())+"</a></td></tr>" );
            }
            rsl.refreshRows();
            AppHelper.appendString(sb,"</tbody>   " +
                    " </table></div>");
            break;
            case 4:
            case 5:
                break;
            default:
                // The chart script is registered with a callback that points at the drawchart
                // function defined further down in this branch.
                AppHelper.appendChartScript(sb,sess,scriptName,new String[]{  "callback","pU.ps." +scriptName+".drawchart"});
                AppHelper.addLocationField(sb,sess,true);
                AppHelper.appendEmptyDateRange(sb,  sess) ;
                // Radio buttons let the user pick DateTime, checked by default, or
                // DateTimeRegistered as the date the range applies to.
                AppHelper.appendCategoryPickerWithValue(  sb,  sess, AppHelper.translate(sess,"Date")+" " +
                                AppHelper.translate(sess,"parameter")+" "  + AppHelper.translate(sess,"to") +" "  +AppHelper.translate(sess,"use") ,
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + AppHelper.translate(sess,"Value") + " " + AppHelper.translate(sess,"Date") + "  " +
                                "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" " +
                                "value=\"DateTimeRegistered\"  />" +
                                AppHelper.translate(sess,"Date") + " " + AppHelper.translate(sess,"Written") +" \n");

                // The user picker is prefilled with the UserID from the request when one was sent,
                // and otherwise starts empty.
                AppHelper.writePopupPicker(sb,sess,"userpicker","UserID",
                        AppHelper.isNotNullString(AppHelper.getRequestValue(request,"UserID")) ? AppHelper.getStringParam( request,"UserID") : ""
                        ,AppHelper.translate(sess,sess.getUserLabel()) + "-ID",new String[0] );
                    AppHelper.dataSearchBoxWithMode(sb,sess,scriptName,0);
                // drawchart sizes each chart to 96% of the enclosing panel's width, with a 700 px
                // minimum and a fixed 500 px height. A 600 px panel gives 576, which is raised to
                // 700. It then appends a numbered div after every table in the data target and
                // draws a pie chart from that table into it.
                AppHelper.appendString(sb,"                       <script>   pU.ps." +scriptName+".drawchart=function()\n" +
                        "\t{" +
                        "var par=$('#"+scriptName+"charttarget');\n" +
                        "var ccc='.mdicell-body';" +
                        "if(pU.isbhtml) ccc='.content';" +
                        "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" +
                        " if(w<700) w=700;" +
                        "var h=500;" +
                        " var chartc=0;" +
                        "$('table',$('#"+scriptName+"datatarget')).each(function(){" +
                        "  chartc++;" +
                        "  var tab_=$(this);" +
                        "  var tt='';" +
                                "tab_.parent().append('<div id=\""+scriptName+"chart_'+chartc+'\"></div>');\n"+
                        "drawPieChart(tab_,'"+scriptName+"chart_'+chartc,w,h,tt);" +
                        "});\n"+
                        "\t}" +
                        "</script>    \n") ;

                break;
        }


        // The page title is assembled from translated words, and rpMode is passed on so the output
        // can match the requested mode.
        AppHelper.writeOutput(   request, response,sdb,sess,AppHelper.translate(sess,"View") + " " +
                        AppHelper.translate(sess,"Expense") + " Breakdown " ,
                sb,rpMode);
        }


    @Override
    public String getServletInfo() {
        // The returned name matches the @WebServlet name.
        return "Fin_ExpenseViewBreakdown";
    }


}
