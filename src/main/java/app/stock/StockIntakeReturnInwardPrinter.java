/*
 * Renders a printable page for one returned-inward stock batch. It checks the session and module
 * access, then builds a filter map from the request parameters and the user's permitted locations.
 * It runs one query and reads the header fields from the first row. It then rewinds to list every
 * row as a line item with running totals, and finishes with a totals block. Errors are caught so
 * that AppHelper.writeOutput always runs with whatever HTML has been built by then.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The servlet answers on both the plain path and the .jsp path, so links to either form reach the
 * same page.
 */
@WebServlet(name = "StockIntakeReturnInwardPrinter", urlPatterns = {"/StockIntakeReturnInwardPrinter", "/StockIntakeReturnInwardPrinter.jsp"})
public class StockIntakeReturnInwardPrinter extends BaseServlet
{
  
@Override
public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
    AppHelper.checkSession(request, response, session, db);
    // Access is checked against four module ids, while the location filter below uses only two of
    // them.
    AppHelper.checkModuleAccess2(request,session, db, "135,138,134,137", true);

    String scriptname = AppHelper.getScriptName(request);
    String branch_html="";
    ResultSetWrapper rs;
   StringBuilder sb=new StringBuilder();
    // rpMode is not interpreted here; it is handed unchanged to writeOutput.
    int rpmode= WebUtils.getIntParam(request,"rpMode");
    String title="";

    try
    {
            if (false) throw new SQLException();
            //Get the search key if present
        final String valueS=WebUtils.readParam(request, "ID");
        final String BatchID=WebUtils.readParam(request, "BatchID");

        // limit the query to the permitted locations
        String loc=AppHelper.locationFilterValue(request, session, db, "135,138");

        // Only non-blank values are put into the map, so a missing ID or BatchID simply leaves
        // that filter out. The keys are read by DefaultReport.stockIntakeSelect when it builds the
        // rest of the statement.
        final Map joins=new HashMap();

        if(WebUtils.isNotBlank(valueS)) joins.put("BatchRefNo",valueS);
        if(WebUtils.isNotBlank(BatchID)) joins.put("BatchID",BatchID);

        if(WebUtils.isNotBlank(loc)) joins.put("LocationID",loc);
        if(WebUtils.isNotBlank(session.allowedLocations)) joins.put("LocationIDs",session.allowedLocations);


        // The helper returns everything after "SELECT". Each result row is one item of the batch,
        // and the batch-level columns are read only from the first row.
        rs=db.query("SELECT "+ DefaultReport.stockIntakeSelect(  "0", false,joins,session));

        // An empty result is turned into an exception that the generic catch below turns into a
        // footer message. The page is then written with an empty body.
        if(!rs.next()) throw new ConnectionException("Record  not found ");

         String accountno=rs.getString("BatchRefNo");
        String saletime=rs.getString("DatePurchased");
       // sn joins the two registration columns for the "Date/Time Registered" cell. sn_ alone is
       // passed with the purchase date to formatDateWithZone.
       final String sn=rs.getString("DateRegistered")+" "+rs.getString("DateRegistered_");
       final String sn_=rs.getString("DateRegistered_");
        String username=rs.getString("UserID");
        String clientname=rs.getString("CustomerID")+" : "+rs.getString("CustomerNameMerged");
       
        String fullname=rs.getString("WareHouse");
          
        
         String location=rs.getString("OfficeLocation"); 
         int currency=rs.getInt("Currency"); 
         final String notez=rs.getString("ANotes"); 

            // The title is set only after a record is found, which is why an error leaves it
            // empty.
            title=""+session.getCustomerLabel()+"'s Returned Inwards";
            
       rs.getRoundedDouble("PurchaseAmount");
           // Withholding tax and amount paid come from the first row and only feed the optional
           // lines in the totals block.
           final double amtwht= rs.getRoundedDouble("WHTax");
         double  AmtPaid= rs.getRoundedDouble("PaidAmount");
            
            // The cursor is rewound because the header reads above consumed the first row. Without
            // this the loop would skip the first item.
            rs.beforeFirst();
    WebUtils.appendString(sb,"    \n"
            + "    <div class=\"clear customer_id_info\" style=\"width:100%;  \"><div  style=\"width:45%; float:left;\">    \t\n"
            + "<table class=\"table table-condensed table-striped table-bordered\"><tr><td>"+session.getCustomerLabel()+":</td>"
        + "<td class=\"left3 bold\" >  " + WebUtils.escapeHtml(clientname) + "</td>"
        + "</tr>"
             + "<tr>"
        + "<td>"+session.getWareHouseLabel()+":</td>"
        + "<td class=\"left3 bold\" >  " + WebUtils.escapeHtml(fullname) + "</td>"
        + "</tr>"
        + (session.getMultiOfficeLocation()==1 ?("<tr><td>"+session.getOfficeLocationLabel()+":</td>"
        + "<td class=\"left3 bold\" >  " + WebUtils.escapeHtml(location) + "</td>"
        + "</tr>") : "")
                
                
        + "<tr>"
        + "<td>"+AppHelper.translate(session, "Remarks")+": </td>"
        + "<td class=\"left3 bold\" >  " + WebUtils.escapeHtml(notez) + "</td>"
        + "</tr>"
        
        + ""
        + "</table>"
        + "</div>"
        + "<div  style=\"width:45%; margin-left:10%;float:left;\">"
        + "    \t\n"
        + "<table class=\"table table-condensed table-striped table-bordered\">"
        + "<tr>"
        + "<td>"+AppHelper.translate(session, "Batch/Ref-No")+": </td>"
        + "<td class=\"left3 bold\" >  " + WebUtils.escapeHtml(accountno) + "</td>"
        + "</tr>"
        + "<tr>"
        + "<td>"+ AppHelper.translate(session, "Date Returned")+": </td>"
        + "<td class=\"left3 bold\" >  " + WebUtils.formatDateWithZone(session.timeZoneOffset, session.getDateFormat(), saletime,sn_) + "</td>"
        + "</tr>"
        + "<tr>"
        + "<td>"+AppHelper.translate(session, "Date/Time Registered") +": </td>"
        + "<td class=\"left3 bold\" >  " + WebUtils.formatDatePatternValue(session.timeZoneOffset, session.getDateFormat(),sn) + "</td>"
        + "</tr>"
        + "<tr>"
        + "<td>"+ AppHelper.translate(session, "Registered By") +": </td>"
        + "<td class=\"left3 bold\" >  " + WebUtils.escapeHtml(username) + "</td>"
        + "</tr>"
        + ""
        + "</table>"
        + "</div>"
        + ""
        + "</div>"
        + ""
      );

        WebUtils.appendString(sb,"    <hr class=\"clear\" width=\"100%\" />"
        + "    <table   class=\"table table-condensed table-striped\" >"
        + "       \t<thead><tr><th class=\"left\" >S/N</th><th>"+AppHelper.translate(session, "Description")+"</th>"
        + "<th>" + AppHelper.translate(session, "Stock-ID") + "</th>"
        + "<th>" + AppHelper.translate(session, "Qty") + "</th>"
        + "<th>" + AppHelper.translate(session, "Unit Price") + "</th>"
        + "<th>" + AppHelper.translate(session, "Amount") + "</th>"
        
        + "</tr>"
        + "       \t</thead>"
        + "       \t<tbody>");
       
        int count=0,mod=0;

        // amtsub and totitems accumulate across the loop for the totals block. Both start at zero,
        // so an empty loop shows totals of 0.00.
        double amtsub=0,totitems=0;
        while(rs.next())
        {

             if(mod==1)
               {
                  mod=0;
               }
               else
               {
                mod=1;
               }
             // count numbers the rows from 1 in the S/N column.
             ++count;
            totitems += rs.getRoundedDouble("Qty");
            // Each item adds its rounded price times its rounded quantity. For example, a quantity
            // of 3 at 2.50 adds 7.50, the same product shown in that row's Amount cell, so the
            // total matches the sum of the displayed amounts before formatting.
            amtsub += rs.getRoundedDouble("SellingPrice")*rs.getRoundedDouble("Qty");
            WebUtils.appendString(sb,"<tr><td class=\"left\">"+count+"</td>"
                        +"<td>"+WebUtils.escapeHtml(rs.getString("Product"))+WebUtils.escapeHtml(rs.getString("Notes"))+"</td>"
                        +"<td>"+WebUtils.escapeHtml(rs.getString("StockID"))+"</td>"    
                        +"<td>"+ WebUtils.formatAmountSuffix(rs.getRoundedDouble("Qty"),WebUtils.escapeHtml(rs.getString("Measure"))) +"</td>"                             
                        + "<td>" + WebUtils.formatNumber(rs.getRoundedDouble("SellingPrice"),2) + "</td>"
                         + "<td>" + session.getCurrencyHtmlEntityAt(currency) +( WebUtils.formatNumber(rs.getRoundedDouble("SellingPrice")*rs.getRoundedDouble("Qty"),2)) + "</td>"
                         +"</tr>");

         }
            // The tax and amount-paid lines appear only when their value is greater than zero. A
            // zero or negative value omits the line entirely.
            WebUtils.appendString(sb,"</tbody></table>    <div class=\"thankyou_totals right\"  style=\"width:100%; \">"
            + "     <label>"+AppHelper.translate(session, "Total Qty:  ") +"<span  class=\"bold bold2\">  "+WebUtils.formatNumber(totitems, 2)+"</span>"
            + "            </label>"
            + "     <br/><label>"+ AppHelper.translate(session, "Total Amount:  ") +"<span  class=\"bold bold2\">  "+session.getCurrencyHtmlEntityAt(currency)+""+WebUtils.formatNumber(amtsub, 2)+"</span>"
            + "            </label>"
            +(amtwht>0 ? ("     <br/><label class=\""+scriptname+"_prem\" >"+ AppHelper.translate(session, "WithHolding-Tax") +""
            + ": <span  class=\"bold bold2\">  "+session.getCurrencyHtmlEntityAt(currency)+""+WebUtils.formatNumber(amtwht, 2) +"</span>"
            + "</label>") : "")
            +(AmtPaid>0 ? ("     <br/><label class=\""+scriptname+"_prem\" >"+ AppHelper.translate(session, "Amount Paid") +""
            + ": <span  class=\"bold bold2\">  "+ session.getCurrencyHtmlEntityAt(currency)+""+WebUtils.formatNumber(AmtPaid, 2) +"</span>"
            + "</label>") : "")
            
            + "    </div>"
        
            + ("    \n"));

            rs.refreshRows();

            WebUtils.appendString(sb,("    <hr class=\"clear\" width=\"100%\" />"));
        
    }
    catch(SQLException e)
    {
       // SQL errors are logged with the last query text and this servlet's info name. Rendering
       // still continues to writeOutput with the partial buffer.
       WebUtils.logSqlErrorNamed((db.getLastQuery()),e,session,this.getServletInfo());
    }
    catch(Exception e)
    {
         // Any other failure, including the not-found exception above, surfaces to the user as its
         // message in the footer.
         session.setFooterBuffer(e.getMessage());
    }
   // This runs on every path, after success or any caught exception.
   AppHelper.writeOutput(request, response, db, session,title+" Printer", sb,rpmode);
  
}

    @Override
    public String getServletInfo() {
        return "StockIntakeReturnInwardPrinter";
    }
    
}
