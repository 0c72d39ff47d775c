/*
 * Builds an HTML budget-versus-actual report for one budget record chosen by the ID request
 * parameter. renderPage first loads the budget row. It then runs one combined query that sums
 * invoices, receipts, approved payment vouchers and approved expenses over the budget's date
 * range, writes those four totals back into the cached budget row, and renders a summary table
 * from that row. Next come four detail sections, one per budget item Type (2 invoices, 1 receipts,
 * 3 payment vouchers, 0 expenses), each grouping the budget's items by category and querying
 * actual figures per category and per subcategory. All HTML collects in one StringBuilder that
 * goes to AppHelper.writeOutput at the end, or to finishResponse when no budget can be shown.
 */
package budget;

import app.db.CachingResultSet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.sql.PreparedStatement;
import lombok.SneakyThrows;

/**
 * The servlet answers on the plain path and on the same path with a .jsp suffix. The name
 * registered here is the same string getServletInfo returns.
 */
@WebServlet(name = "Fin_BudgetPrinter", urlPatterns = {"/Fin_BudgetPrinter", "/Fin_BudgetPrinter.jsp"})
public class BudgetPrinterServlet extends BaseServlet {

    // Runs top to bottom and returns early only when the ID is missing or matches no budget.
    // Checked SQL exceptions from the JDBC calls pass through unchecked via Lombok's @SneakyThrows
    // rather than being declared. The budget row must hold the four actual totals before the
    // summary is rendered, which fixes the order of the steps below.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings su) {

        // The session and module-access checks are called before any request value is read or any
        // query is issued; the module list passed is "62,63".
        AppHelper.checkSession(request,response,su,db);
        AppHelper.checkModuleAccess(request, su, db, "62,63", true);
        AppHelper.getScriptName(request);
         StringBuilder sb = new StringBuilder();
        // rpMode is only used at the very end, where writeOutput receives it together with the
        // finished HTML.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // prs holds single-row aggregate results and is reused for every actual-figure lookup. prc
        // holds first the combined totals row and later the current category row of each detail
        // section.
        ResultSetWrapper prs;
        ResultSetWrapper prc;
         double totalBudget=0;
         double totalActualConsignment=0;
         
        String batchNumber="";
        String locationID="";
        String q="";
        int i=0;
        int j=0;
        // Row CSS classes for item rows. Index j below flips before each item row is drawn, so a
        // category's first item gets "even", its second "odd" and its third "even" again.
        String[] bg={"odd","even"};
        // Stays 1 when the CurrencyOption parameter is absent or empty; only a non-empty parameter
        // lets getCurrencyOption pick the value.
        int currencyOption = 1;
        
        if(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"CurrencyOption"))) {
            currencyOption= AppHelper.getCurrencyOption(request);
        }
        // currencyQuery is a SQL fragment spliced directly after the summed expression inside
        // sum(...), for example sum(`Amount`<fragment>), so it must be valid as a continuation of
        // that expression.
        String currencyQuery=AppHelper.currencySelectSql(currencyOption);
        int currency = 0;
        ResultSetWrapper budgetRow = null;
        // The whole report depends on an ID parameter. A blank or missing ID falls through to the
        // else branch, which writes a message instead of a report.
        if (AppHelper.isNotBlank(AppHelper.getRequestValue(request,"ID"))) {
        // The WHERE clause comes from DefaultReport.companyBudgetSelect(), which this code extends
        // with " and ..." conditions, so that fragment has to end inside a WHERE clause. The
        // budget ID is the statement's only bound parameter.
        q="SELECT "+ DefaultReport.companyBudgetSelect() 
        +" and `company_budget`.`ID`=? ";
        
        // When su.hasAccess("60,63") is false, the lookup is also limited to the session's own
        // location. A budget from another location then yields no row and ends in the not-found
        // message below.
        if (!su.hasAccess("60,63")) {
        q+=    " and  `LocationID`='"+su.getLocationId()+"' ";
        }
        // The location clause is appended as literal text after the ID placeholder, so the
        // statement keeps exactly one parameter and index 1 stays correct.
        PreparedStatement budgetQuery = db.getConnection().prepareStatement(q);
        budgetQuery.setString(1, AppHelper.getParam(request,"ID"));
        budgetRow = new CachingResultSet(budgetQuery.executeQuery());
        // The return value of next() is not checked; the blank ID test that follows decides
        // whether a budget was found.
        budgetRow.next();
        
        
        // A blank ID column means no budget matched the ID and location filter. The message is
        // built from three translated words and written out with any other session messages. The
        // response is then finished, and the return keeps the report from rendering from an empty
        // row.
        if (AppHelper.isBlank(budgetRow.getString("ID"))) {
        su.addMessage(AppHelper.translate(su, "Budget")+ " " +AppHelper.translate(su, "Details")+ " " +AppHelper.translate(su, "not found"));        
        
        AppHelper.appendMessages(sb,su);
        AppHelper.finishResponse(response, sb);
        return;
        }
        
        
         // locationID becomes the filter for every actual-figure query. A LocationID of 5 adds
         // "and LocationID='5'" everywhere; a blank or 0 LocationID leaves locationID empty, and
         // the actual figures then cover all locations.
         if (AppHelper.isNotBlank(budgetRow.getString("LocationID")) && budgetRow.getInt("LocationID")!=0) {
        locationID =budgetRow.getString("LocationID");
         }else {
            locationID ="";
         }
          //aggregate all the actual figures
         
        currencyQuery=AppHelper.currencySelectSql(1);
        
        // Four single-row subqueries, one per source table, are listed in the FROM clause and so
        // cross-joined, giving one row with the columns ActualSales, ActualIncome, ActualPayout
        // and ActualExpense. Each subquery filters by the budget's StartDate to StopDate range
        // (BETWEEN includes both ends), by location when one is set, and by the subcategories this
        // budget lists for the matching Type. ifnull turns an empty sum into 0.
        q="select `actualsalestable`.*,`actualincometable`.*,`actualpayouttable`.*,`actualexpensetable`.* from("
            + "select ifnull(sum((`Total` + `Vat`)"+currencyQuery+"),0) as `ActualSales` "
            + "from `invoice` where  "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  ";
        if (AppHelper.isNotBlank(locationID)) {
        q+= " and `LocationID`='"+locationID+"' ";    
        }
        // Invoices count only when their subcategory appears among this budget's Type 2 items. The
        // invoice sum adds Total and Vat, while the other three tables sum Amount.
        q+=" and `SubCategoryID` in (select `SubCategoryID` from `company_budgetitem` where `BID`='"+budgetRow.getString("ID")+"'"
        + " and `Type`=2"
                + ")"
                + ") as `actualsalestable`,"
            
            + "(" + "select ifnull(sum(`Amount`"+currencyQuery+"),0) as `ActualIncome` "
            + "from `receipts` where  "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  ";
        
        
        
        
        if (AppHelper.isNotBlank(locationID)) {
        q+= " and `LocationID`='"+locationID+"' ";    
        }
        q+=" and `SubCategoryID` in (select `SubCategoryID` from `company_budgetitem` where `BID`='"+budgetRow.getString("ID")+"'"
        + " and `Type`=1" 
                + ")"
                + ") as `actualincometable`,"
            
            + "(" + "select ifnull(sum(`Amount`"+currencyQuery+"),0) as `ActualPayout` "
            + "from `pvoucher` where `Approved`=1 and "
            + "`Date` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  ";
        if (AppHelper.isNotBlank(locationID)) {
        q+= " and `LocationID`='"+locationID+"' ";    
        }
        // Payment vouchers count only with Approved=1, are dated by Date rather than DateTime, and
        // must have a subcategory among this budget's Type 3 items.
        q+=" and `SubCategoryID` in (select `SubCategoryID` from `company_budgetitem` where `BID`='"+budgetRow.getString("ID")+"'"
        + " and `Type`=3" 
                + ")"
                + ") as `actualpayouttable`,"
           + "(" + "select ifnull(sum(`Amount`"+currencyQuery+"),0) as `ActualExpense` "
            + "from `expensies` where `Approved`=1 and "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  ";
        if (AppHelper.isNotBlank(locationID)) {
        q+= " and `LocationID`='"+locationID+"' ";    
        }
        // Expenses are matched to Type 0 items and, like vouchers, need Approved=1; invoices and
        // receipts have no approval condition.
        q+=" and `SubCategoryID` in (select `SubCategoryID` from `company_budgetitem` where `BID`='"+budgetRow.getString("ID")+"'"
        + " and `Type`=0" 
                + ")"
                + ") as `actualexpensetable`" 
        + "\t";
        // Every subquery is an ungrouped aggregate, so this query always yields exactly one row
        // and a single next() is enough.
        prc= db.query(q);
        prc.next();
        
        // The four totals are written into the cached budget row so the summary can read actual
        // and target figures from the same row with getDoubleValue. updateRow follows the
        // updateString calls, as with JDBC result-set updates.
        budgetRow.updateString("ActualSales",prc.getString("ActualSales"));
        budgetRow.updateString("ActualIncome",prc.getString("ActualIncome"));
        budgetRow.updateString("ActualPayout",prc.getString("ActualPayout"));
        budgetRow.updateString("ActualExpense",prc.getString("ActualExpense"));
        budgetRow.updateRow();
        prc.refreshRows();
        
         }else {
             // Without an ID parameter only this untranslated message is written, and the method
             // returns before any report HTML.
             su.addMessage("Budget Details not provided");        
        
        AppHelper.appendMessages(sb,su);
        AppHelper.finishResponse(response, sb);
        return;
         }
         
    //render
         AppHelper.appendString(sb,
                 ""
                 + "<div   class=\"cform\" >"
                 + "<label class='mr10'>"+ AppHelper.translate(su,"Budget")+ " ID:   "
                     + "<span class=\"name\">   "+budgetRow.getString("ID")+"</span> </label>"
                     + "<label class='mr10'>"+AppHelper.translate(su,"Type")+":   <span class=\"name\">  \n");
                       // A LocationID of 0 labels the budget Global. Any other value labels it
                       // Location Specific, and the block after it adds the location name under
                       // the session's location label.
                       if (budgetRow.getInt("LocationID")==0) {
                       AppHelper.appendString(sb,"Global");
                   }else {
                       AppHelper.appendString(sb,"Location Specific");
                   }
          AppHelper.appendString(sb,"\t\t\t  </span> </label>");
                  if (budgetRow.getInt("LocationID")!=0) {
                      AppHelper.appendString(sb, "\t          <br/>"
                    + "<label>"+su.getLocationLabel()+":   "
                    + "<span class=\"name\">   "+budgetRow.getString("Location")+"</span> </label>  ");
                      
                  }
                  
                  
                  
                  // Both dates are shown in the session's date format and time zone.
                  AppHelper.appendString(sb,"<h5>"+AppHelper.translate(su,"From")+": <span class=\"name bold2 underline\">  "
                      + " "+ AppHelper.formatDateWithZone(su.dateFormat, su.getTimeZone(), budgetRow.getString("StartDate"),"")+ "</span> "
                      + "To: <span class=\"name bold2 underline\">  "+  AppHelper.formatDateWithZone(su.dateFormat, su.getTimeZone(), budgetRow.getString("StopDate"),"")+"</span></h5>"
                          + "</div>        ");
            
          
            
            // The summary table has one column each for sales, payments received, payouts and
            // expenditures. Its rows are BUDGET (the Target columns), ACTUAL (the totals written
            // into budgetRow above) and Difference, whose cells are built one by one after this.
            AppHelper.appendString(sb, "\t<hr class=\"clear\" width=\"100%\" />"+
                "<h3 class=\"name underline\">" +AppHelper.translate(su,"Budget")+" " +AppHelper.translate(su,"Summary")+ "</h3>"
                    + "<table class=\"table table-condensed table-striped\">"
                    + "<tr class=\" right\">"
                    + "<th></th>"
                    + "<th  class=\"underline right\">"+AppHelper.translate(su,"Sales")+"</th>"
                    + "<th  class=\"underline right\">"+AppHelper.translate(su,"Payments-Received")+"</th>"
                    + "<th  class=\"underline right\">"+AppHelper.translate(su,"Payouts-Made")+"</th>"
                    + "<th   class=\"underline right\">"+AppHelper.translate(su,"Expenditures")+"</th>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>"+AppHelper.translate(su,"BUDGET")+": </td>"
                    + "<td  class=\"green right\">  "+su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(budgetRow.getDoubleValue("TargetSales"),2)+"</td>"+
                    "<td  class=\"green right\">  "+su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(budgetRow.getDoubleValue("TargetIncome"),2)+"</td>"
            +"<td  class=\"red right\">  "+su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(budgetRow.getDoubleValue("TargetPVoucher"),2)+"</td>"
            +"<td  style=\" border-right:2px solid #999999;\"  class=\"red right\">  "+su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(budgetRow.getDoubleValue("TargetExpense"),2)+"</td>"
            +"</tr>"
            + "<tr>"
            + "<td>"+AppHelper.translate(su,"ACTUAL")+": </td>"
            + "<td  style=\" border-bottom:2px solid #999999;  \" class=\"green right\">  "+su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(budgetRow.getDoubleValue("ActualSales"),2)+"</td>"+
                    "<td  style=\" border-bottom:2px solid #999999;  \" class=\"green right\">  "+su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(budgetRow.getDoubleValue("ActualIncome"),2)+"</td>"
            +"<td  style=\" border-bottom:2px solid #999999;  \" class=\"red right\">  "+su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(budgetRow.getDoubleValue("ActualPayout"),2)+"</td>"
            +"<td  style=\" border-bottom:2px solid #999999; border-right:2px solid #999999;\" class=\"red right\">  "+su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(budgetRow.getDoubleValue("ActualExpense"),2)+"</td>"
            +"</tr>"
            + "<tr>"
            + "<td>"+AppHelper.translate(su,"Difference")+": </td>"
            + "<td  class=\" right\">  \n");
            // For sales the difference is actual minus target, and it is green when zero or above.
            // With target 1000 and actual 1200, n = 200 and d = 200 / 1200 ≈ 0.1667, printed as
            // 16.67% in green; with actual 800, n = -200 and d = -0.25, printed as -25.00% in red.
            // The percentage is taken relative to the actual figure.
            String f=((budgetRow.getDoubleValue("ActualSales")-budgetRow.getDoubleValue("TargetSales")>=0)? "green":"red");
            double n= budgetRow.getDoubleValue("ActualSales")-budgetRow.getDoubleValue("TargetSales");
            double d=(budgetRow.getDoubleValue("ActualSales")-budgetRow.getDoubleValue("TargetSales"))/budgetRow.getDoubleValue("ActualSales");
             AppHelper.appendString(sb, 
                     
                     "<span class=\""+f+
                     "\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
             
           // d is a fraction, so it is multiplied by 100 before being formatted with two decimals
           // as a percentage.
           AppHelper.appendString(sb, " <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb, "</td><td  class=\" right\">  \n");
             // Payments received follow the sales rule: actual minus target, divided by the actual
             // figure, green when not negative.
             n= budgetRow.getDoubleValue("ActualIncome")-budgetRow.getDoubleValue("TargetIncome");
             d=(budgetRow.getDoubleValue("ActualIncome")-budgetRow.getDoubleValue("TargetIncome"))/budgetRow.getDoubleValue("ActualIncome");
           f=((budgetRow.getDoubleValue("ActualIncome")-budgetRow.getDoubleValue("TargetIncome")>=0)? "green":"red");
           AppHelper.appendString(sb,
                    "<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>"
            );
             AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
             AppHelper.appendString(sb,"</td><td  class=\" right\"> \n");
             // For payouts the sign is reversed: target minus actual, so paying out less than
             // planned is green. With target 500 and actual 400, n = 100 and d = 100 / 500 = 0.2,
             // shown as 20.00% in green; here the percentage is taken relative to the target.
             n= budgetRow.getDoubleValue("TargetPVoucher")-budgetRow.getDoubleValue("ActualPayout");
             d=(budgetRow.getDoubleValue("TargetPVoucher")-budgetRow.getDoubleValue("ActualPayout"))/budgetRow.getDoubleValue("TargetPVoucher");
             f=((budgetRow.getDoubleValue("TargetPVoucher")-budgetRow.getDoubleValue("ActualPayout")>=0)? "green":"red");

             AppHelper.appendString(sb,
                     "<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
             
             AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
             
      AppHelper.appendString(sb,"\t\t \n\t\t  </td><td  class=\" right\"> \n");
               // Expenditures follow the payout rule: target minus actual, divided by the target,
               // green while the actual figure stays at or below the target.
               n= budgetRow.getDoubleValue("TargetExpense")-budgetRow.getDoubleValue("ActualExpense");
             d=(budgetRow.getDoubleValue("TargetExpense")-budgetRow.getDoubleValue("ActualExpense"))/budgetRow.getDoubleValue("TargetExpense");
            f=((budgetRow.getDoubleValue("TargetExpense")-budgetRow.getDoubleValue("ActualExpense")>=0)? "green":"red");
             AppHelper.appendString(sb,
                     "<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
          
             AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
        
              //by sales category
      
      AppHelper.appendString(sb,
              ""+ "\t\t \n"+
            "\t\t  </td></tr></table>"+
              "<hr class=\"clear\" width=\"100%\" />"+
                "<h3 class=\"name underline\">"+AppHelper.translate(su,"Sales Details")+"</h3>"+
                "<div >"
                 + "<table  class=\"table table-condensed table-striped\"  >"
                 + "<tbody>"
                
                 );
        // Returns one row per category among this budget's Type 2 items, with Budget as the sum of
        // their Amounts. The columns and leading conditions come from
        // DefaultReport.companyBudgetItemSelect(), which has to end inside a WHERE clause. These
        // rows come from queryCaching, and the loop writes an ActualSales value into each of them.
        prc = db.queryCaching(" select ifnull(sum(`Amount`),0) as `Budget` ,"+ DefaultReport.companyBudgetItemSelect()
        +" and "
        + "`BID`='"+budgetRow.getString("ID")+"'  and"
        +"`Type`='2'"
        +"GROUP by `company_budgetitem`.`CategoryID`");
         // Each category produces a header row, then one row per item, then a Sub-Total row built
         // from the category row itself.
         while (prc.next()) {
         
     AppHelper.appendString(sb,"<tr>"
        
            + "<th  class=\"underline left\">  "+AppHelper.escapeHtml(prc.getString("Category"))+"</th>"
            + "<th   class=\"underline right\">"+AppHelper.translate(su,"Budget")+"</th>"
            + "<th class=\"underline right\">"+AppHelper.translate(su,"Actual")+"</th>"
            + "<th class=\"underline right\">"+AppHelper.translate(su,"Difference")+"</th>"
            + "</tr>");
       
        // The category's actual sales sum the invoices in the budget's date range and location
        // whose subcategory is any Type 2 item of this budget within this category.
        q=
         " select ifnull(sum((`Total` + `Vat`)" +currencyQuery+"),0)"
                + " as `ActualSales` from `invoice` where  "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  "
                 ;
        
        
        
        if (AppHelper.isNotBlank(locationID)) {
            q+= " and `LocationID`='"+locationID+"' ";    
            }
       q+=" and `SubCategoryID` in (  select `SubCategoryID` from `company_budgetitem` where `BID`='"+budgetRow.getString("ID")
                +"' and `CategoryID`='"+prc.getString("CategoryID")+"'"
                
                + " and `Type`=2"
                + ")";
        // An ungrouped sum returns one row even when no invoice matches, and ifnull makes that
        // value 0 rather than NULL.
        prs = db.query(q);
         prs.next() ;//at least one row is expected
         // Storing the category total in prc lets the Sub-Total row after the item loop read
         // Budget and ActualSales from the same row.
         prc.updateString("ActualSales",prs.getString("ActualSales"));
         prc.updateRow();
         prs.refreshRows();
       
       
       
       // Lists each Type 2 item of this category on its own, with its own Amount as Budget instead
       // of a sum.
       q="SELECT ifnull(`Amount`,0) as `Budget`," +DefaultReport.companyBudgetItemSelect()
         
        +" and `BID`='"+budgetRow.getString("ID")+"'  and  `Type`=2  and `company_budgetitem`.`CategoryID`='"+prc.getString("CategoryID")+"'" ;
         
        
       
         ResultSetWrapper brs =db.queryCaching(q) ;
         
        // j is reset for each category, so the row striping restarts with that category's first
        // item.
        i=0;
        j=0;
         while (brs.next()) {
         //summary by subItem
         if (j==1) {
             j=0;
         }else{
         j=1;
         }
         i=i+1;
         q=" select ifnull(sum((`Total` + `Vat`)"+currencyQuery+"),0)"
                 + " as `ActualSales` from `invoice` where "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  "
                 ;
       
         if (AppHelper.isNotBlank(locationID)) {
            q+= " and `LocationID`='"+locationID+"' ";    
            }
       // An item's actual figure is filtered by its single SubCategoryID, the date range and the
       // location; unlike the category query, it does not go through the budget's item list.
       q+=" and `SubCategoryID`='"+brs.getString("SubCategoryID")+"' ";
       
                
        prs = db.query(q);
         prs.next() ;//at least one row is expected
         brs.updateString("ActualSales",prs.getString("ActualSales"));
         brs.updateRow();
         prs.refreshRows();
         
             AppHelper.appendString(sb,"<tr class=\"item   "+bg[j]+"\" >"
            + "<td class=\"in60\">  "+ AppHelper.escapeHtml(brs.getString("SubCategory"))+"</td>"
            + "<td class=\"green right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(brs.getDoubleValue("Budget"))+"</td>"
            + "<td class=\"green right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(brs.getDoubleValue("ActualSales"))+"</td>"
               + "<td  class=\"right\">");
              
          // Same rule as the sales summary: actual minus budget, divided by actual, green when not
          // negative.
          f=((brs.getDoubleValue("ActualSales")-brs.getDoubleValue("Budget")>=0)? "green":"red");
           n= brs.getDoubleValue("ActualSales")-brs.getDoubleValue("Budget");
             d=(brs.getDoubleValue("ActualSales")-brs.getDoubleValue("Budget"))/brs.getDoubleValue("ActualSales");
        
           AppHelper.appendString(sb,"<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
             AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb,"</td></tr>");
         }
         
         brs.refreshRows();
         
              // Closes each category with a Sub-Total row read from the category row, whose
              // ActualSales was written at the top of this iteration.
              AppHelper.appendString(sb,"<tr><td class=\"in20\" style=\"background:none;\">"+AppHelper.translate(su,"Sub-Total")+":</td>"
            + "<td class=\"green right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(prc.getDoubleValue("Budget"))+"</td>"
            + "<td class=\"green right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(prc.getDoubleValue("ActualSales"))+"</td>"
                
               + "<td class=\"right\">");
                f=((prc.getDoubleValue("ActualSales")-prc.getDoubleValue("Budget")>=0)? "green":"red");
           n= prc.getDoubleValue("ActualSales")-prc.getDoubleValue("Budget");
             d=(prc.getDoubleValue("ActualSales")-prc.getDoubleValue("Budget"))/prc.getDoubleValue("ActualSales");
         AppHelper.appendString(sb,"<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
         
        AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb,"</td></tr>");
         
         }
         
         
         
        // Closes the sales table and opens the receipts section, which repeats the sales layout
        // for Type 1 items against the receipts table and sums Amount.
        AppHelper.appendString(sb,
         "\t \n"+
            "</tbody></table></div><hr class=\"clear\" width=\"100%\" />"+
                "<h3 class=\"name underline\">"+AppHelper.translate(su,"Payment-Received Details")+"</h3>"+
                "<div >"
                 + "<table  class=\"table table-condensed table-striped\"  >"
                 + "<tbody>"
                 );
         //income details
       q=" select ifnull(sum(`Amount`),0) as `Budget` ,"+ DefaultReport.companyBudgetItemSelect()
        +" and "
        + "`BID`='"+budgetRow.getString("ID")+"'  and"
        +"`Type`='1'"
        +"GROUP by `company_budgetitem`.`CategoryID`";
        // Category rows for Type 1 items; this loop mirrors the sales loop, with ActualIncome in
        // place of ActualSales.
        prc = db.queryCaching(q);
         while (prc.next()) {
         
     AppHelper.appendString(sb,"<tr>"
        
            + "<th  class=\"underline left\">  "+AppHelper.escapeHtml(prc.getString("Category"))+"</th>"
            + "<th   class=\"underline right\">"+AppHelper.translate(su,"Budget")+"</th>"
            + "<th class=\"underline right\">"+AppHelper.translate(su,"Actual")+"</th>"
            + "<th class=\"underline right\">"+AppHelper.translate(su,"Difference")+"</th>"
            + "</tr>");
       
        q=
         " select ifnull(sum(`Amount`"+currencyQuery+"),0)"
                + " as `ActualIncome` from `receipts` where  "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  "
                 ;
        
        
        
        if (AppHelper.isNotBlank(locationID)) {
            q+= " and `LocationID`='"+locationID+"' ";
            }
       q+=" and `SubCategoryID` in (  select `SubCategoryID` from `company_budgetitem` where `BID`='"+budgetRow.getString("ID")
                +"' and `CategoryID`='"+prc.getString("CategoryID")+"'"
                
                + " and `Type`=1"
                + ")";
        prs = db.query(q);
         prs.next() ;//at least one row is expected
         // The category's receipts total is kept on the category row for the Sub-Total line at the
         // end of this iteration.
         prc.updateString("ActualIncome",prs.getString("ActualIncome"));
         prc.updateRow();
         prs.refreshRows();
       
       
       
       q="SELECT ifnull(`Amount`,0) as `Budget`," +DefaultReport.companyBudgetItemSelect()
           
        +" and `BID`='"+budgetRow.getString("ID")+"'  and  `Type`=1  and `company_budgetitem`.`CategoryID`='"+prc.getString("CategoryID")+"'" ;
         
        
       
        ResultSetWrapper brs =db.queryCaching(q) ;
         
        i=0;
        j=0;
         while (brs.next()) {
         //summary by subItem
         if (j==1) {
             j=0;
         }else{
         j=1;
         }
         i=i+1;
         q=" select ifnull(sum(`Amount`"+currencyQuery+"),0)"
                 + " as `ActualIncome` from `receipts` where "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  "
                 ;
       
         if (AppHelper.isNotBlank(locationID)) {
            q+= " and `LocationID`='"+locationID+"' ";    
            }
       // A receipt item's actual figure covers only its own SubCategoryID within the date range
       // and location.
       q+=" and `SubCategoryID`='"+brs.getString("SubCategoryID")+"' ";
       
                
        prs = db.query(q);
         prs.next() ;//at least one row is expected
         brs.updateString("ActualIncome",prs.getString("ActualIncome"));
         brs.updateRow();
         prs.refreshRows();
         
             AppHelper.appendString(sb,"<tr class=\"item   "+bg[j]+"\" >"
            + "<td class=\"in60\">  "+ AppHelper.escapeHtml(brs.getString("SubCategory"))+"</td>"
            + "<td class=\"green right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(brs.getDoubleValue("Budget"))+"</td>"
            + "<td class=\"green right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(brs.getDoubleValue("ActualIncome"))+"</td>"
               + "<td class=\" right\">");
              
          // Receipts use the sales sign and divisor: actual minus budget over actual. A budget of
          // 300 with 240 received gives -60 and -25.00% in red.
          f=((brs.getDoubleValue("ActualIncome")-brs.getDoubleValue("Budget")>=0)? "green":"red");
           n= brs.getDoubleValue("ActualIncome")-brs.getDoubleValue("Budget");
             d=(brs.getDoubleValue("ActualIncome")-brs.getDoubleValue("Budget"))/brs.getDoubleValue("ActualIncome");
        
           AppHelper.appendString(sb,"<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
             AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb,"</td></tr>");
         }
         
         brs.refreshRows();
         
              AppHelper.appendString(sb,"<tr><td  class=\"in20\" style=\"background:none;\">"+AppHelper.translate(su,"Sub-Total")+":</td>"
            + "<td class=\"green right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(prc.getDoubleValue("Budget"))+"</td>"
            + "<td class=\"green right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(prc.getDoubleValue("ActualIncome"))+"</td>"
                
               + "<td class=\" right\">");
                f=((prc.getDoubleValue("ActualIncome")-prc.getDoubleValue("Budget")>=0)? "green":"red");
           n= prc.getDoubleValue("ActualIncome")-prc.getDoubleValue("Budget");
             d=(prc.getDoubleValue("ActualIncome")-prc.getDoubleValue("Budget"))/prc.getDoubleValue("ActualIncome");
         AppHelper.appendString(sb,"<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
         
        AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb,"</td></tr>");
         
         }
         
         
         
        // Opens the payouts section, which compares Type 3 items with approved payment vouchers
        // dated by Date.
        AppHelper.appendString(sb,
         "\t \n"+
            "</tbody></table></div><hr class=\"clear\" width=\"100%\" />"+
                "<h3 class=\"name underline\">"+AppHelper.translate(su,"Payout")+" " +AppHelper.translate(su,"Details")+"</h3>"+
                "<div >"
                 + "<table  class=\"table table-condensed table-striped\" >"
                 + "<tbody>");
         //payout details
         prc = db.queryCaching(" select ifnull(sum(`Amount`),0) as `Budget` , "+ DefaultReport.companyBudgetItemSelect()
        +" and "
        + "`BID`='"+budgetRow.getString("ID")+"'  and "
        +"`Type`='3'"
                 +"GROUP by `company_budgetitem`.`CategoryID`");
         while (prc.next()) {
         
     AppHelper.appendString(sb,"<tr>"
        
            + "<th  class=\"underline left\">  "+AppHelper.escapeHtml(prc.getString("Category"))+"</th>"
            + "<th   class=\"underline right\">"+AppHelper.translate(su,"Budget")+"</th>"
            + "<th class=\"underline right\">"+AppHelper.translate(su,"Actual")+"</th>"
            + "<th class=\"underline right\">"+AppHelper.translate(su,"Difference")+"</th>"
            + "</tr>");
       
       
       // The category's payout actual covers approved vouchers whose subcategory is any Type 3
       // item of this budget within this category.
       q=
           " select ifnull(sum(`Amount`"+currencyQuery+"),0)"
                + " as `ActualPayout` from `pvoucher` where `Approved`=1 and "
            + "`Date` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  "
                 ;
        
        
        
        if (AppHelper.isNotBlank(locationID)) {
            q+= " and `LocationID`='"+locationID+"' ";
            }
       q+=" and `SubCategoryID` in ( select `SubCategoryID` from `company_budgetitem` where `BID`='"+budgetRow.getString("ID")
                +"' and `CategoryID`='"+prc.getString("CategoryID")+"'"
                
                + " and `Type`=3"
                + ")";
        prs = db.query(q);
         prs.next() ;//at least one row is expected
         // The category's payout total is kept on the category row so the Sub-Total line can read
         // it.
         prc.updateString("ActualPayout",prs.getString("ActualPayout"));
         prc.updateRow();
       
       
       
       q="SELECT ifnull(`Amount`,0) as `Budget`, "+DefaultReport.companyBudgetItemSelect()
        +" and `BID`='"+budgetRow.getString("ID")+"'  and  `Type`=3  and `company_budgetitem`.`CategoryID`='"+prc.getString("CategoryID")+"'" ;
         
        
       
        ResultSetWrapper brs =db.queryCaching(q) ;
         
        i=0;
        j=0;
         while (brs.next()) {
         //summary by subItem
         if (j==1) {
             j=0;
         }else{
         j=1;
         }
         i=i+1;
         q=
                 " select ifnull(sum(`Amount`"+currencyQuery+"),0)"
                 + " as `ActualPayout` from `pvoucher` where `Approved`=1 and "
            + "`Date` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  "
                 ;
       
         if (AppHelper.isNotBlank(locationID)) {
            q+= " and `LocationID`='"+locationID+"' ";    
            }
       q+=" and `SubCategoryID`='"+brs.getString("SubCategoryID")+"' ";
       
                
        // An item's payout actual covers approved vouchers for its single SubCategoryID within the
        // date range and location.
        prs = db.query(q);
         prs.next() ;//at least one row is expected
         brs.updateString("ActualPayout",prs.getString("ActualPayout"));
         brs.updateRow();
         prs.refreshRows();
         
             AppHelper.appendString(sb,"<tr class=\"item   "+bg[j]+"\" >"
            + "<td class=\"in60\" >  "+ AppHelper.escapeHtml(brs.getString("SubCategory"))+"</td>"
            + "<td class=\"red right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(brs.getDoubleValue("Budget"))+"</td>"
            + "<td class=\"red right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(brs.getDoubleValue("ActualPayout"))+"</td>"
               + "<td class=\" right\">");
              
          // Payout variance is budget minus actual over budget. An item budgeted at 200 with 250
          // paid shows -50 and -25.00% in red.
          f=((brs.getDoubleValue("Budget")-brs.getDoubleValue("ActualPayout")>=0)? "green":"red");
           n= brs.getDoubleValue("Budget")-brs.getDoubleValue("ActualPayout");
             d=(brs.getDoubleValue("Budget")-brs.getDoubleValue("ActualPayout"))/brs.getDoubleValue("Budget");
        
           AppHelper.appendString(sb,"<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
             AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb,"</td></tr>");
         }
         
         brs.refreshRows();
         
              AppHelper.appendString(sb,"<tr><td class=\"in20\" style=\"background:none;\">"+AppHelper.translate(su,"Sub-Total")+":</td>"
            + "<td class=\"red right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(prc.getDoubleValue("Budget"))+"</td>"
            + "<td class=\"red right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(prc.getDoubleValue("ActualPayout"))+"</td>"
                
               + "<td class=\" right\">");
                f=((prc.getDoubleValue("Budget")-prc.getDoubleValue("ActualPayout")>=0)? "green":"red");
           n= prc.getDoubleValue("Budget")-prc.getDoubleValue("ActualPayout");
             d=(prc.getDoubleValue("Budget")-prc.getDoubleValue("ActualPayout"))/prc.getDoubleValue("Budget");
         AppHelper.appendString(sb,"<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
         
        AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb,"</td></tr>");
         
         }
         
         
         
         prc.refreshRows();
         // Opens the expenditure section, which compares Type 0 items with approved rows of the
         // expensies table.
         AppHelper.appendString(sb,
            "</tbody></table></div><hr class=\"clear\" width=\"100%\" />"+
                "<h3 class=\"name underline\">"+AppHelper.translate(su,"Expenditure")+" " +AppHelper.translate(su,"Details")+"</h3>"+
                "<div >"
                 + "<table  class=\"table table-condensed table-striped\" >"
                 + "<tbody>");
         //expenditure details
         prc = db.queryCaching(" select ifnull(sum(`Amount`),0) as `Budget` , "+ DefaultReport.companyBudgetItemSelect()
        +" and "
        + "`BID`='"+budgetRow.getString("ID")+"'  and "
        +"`Type`='0'"
                 +"GROUP by `company_budgetitem`.`CategoryID`");
         while (prc.next()) {
         
     AppHelper.appendString(sb,"<tr>"
        
            + "<th  class=\"underline left\">  "+AppHelper.escapeHtml(prc.getString("Category"))+"</th>"
            + "<th   class=\"underline right\">"+AppHelper.translate(su,"Budget")+"</th>"
            + "<th class=\"underline right\">"+AppHelper.translate(su,"Actual")+"</th>"
            + "<th class=\"underline right\">"+AppHelper.translate(su,"Difference")+"</th>"
            + "</tr>");
       
       
        // The category's expense actual covers approved expenses whose subcategory is any Type 0
        // item of this budget within this category.
        q=
           " select ifnull(sum(`Amount`"+currencyQuery+"),0)"
                + " as `ActualExpense` from `expensies` where `Approved`=1 and "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  "
                 ;
        
        
        
        if (AppHelper.isNotBlank(locationID)) {
            q+= " and `LocationID`='"+locationID+"' ";
            }
       q+=" and `SubCategoryID` in ( select `SubCategoryID` from `company_budgetitem` where `BID`='"+budgetRow.getString("ID")
                +"' and `CategoryID`='"+prc.getString("CategoryID")+"'"
                
                + " and `Type`=0"
                + ")";
        prs = db.query(q);
         prs.next() ;//at least one row is expected
         // The category's expense total is kept on the category row for the Sub-Total line.
         prc.updateString("ActualExpense",prs.getString("ActualExpense"));
         prc.updateRow();
       
       
       
       q="SELECT ifnull(`Amount`,0) as `Budget`, "+DefaultReport.companyBudgetItemSelect()
        +" and `BID`='"+budgetRow.getString("ID")+"'  and  `Type`=0  and `company_budgetitem`.`CategoryID`='"+prc.getString("CategoryID")+"'" ;
         
        
       
        ResultSetWrapper brs =db.queryCaching(q) ;
         
        i=0;
        j=0;
         while (brs.next()) {
         //summary by subItem
         if (j==1) {
             j=0;
         }else{
         j=1;
         }
         i=i+1;
         q=
                 " select ifnull(sum(`Amount`"+currencyQuery+"),0)"
                 + " as `ActualExpense` from `expensies` where `Approved`=1 and "
            + "`DateTime` BETWEEN '"+ budgetRow.getString("StartDate")+"'  and '"+budgetRow.getString("StopDate")+"'  "
                 ;
       
         if (AppHelper.isNotBlank(locationID)) {
            q+= " and `LocationID`='"+locationID+"' ";    
            }
       q+=" and `SubCategoryID`='"+brs.getString("SubCategoryID")+"' ";
       
                
        prs = db.query(q);
         prs.next() ;//at least one row is expected
         brs.updateString("ActualExpense",prs.getString("ActualExpense"));
         brs.updateRow();
         prs.refreshRows();
         
             AppHelper.appendString(sb,"<tr class=\"item   "+bg[j]+"\" >"
            + "<td class=\"in60\" >  "+ AppHelper.escapeHtml(brs.getString("SubCategory"))+"</td>"
            + "<td class=\"red right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(brs.getDoubleValue("Budget"))+"</td>"
            + "<td class=\"red right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(brs.getDoubleValue("ActualExpense"))+"</td>"
               + "<td class=\" right\">");
              
          // Same rule as payouts: budget minus actual over budget, green while spending stays
          // within the budget.
          f=((brs.getDoubleValue("Budget")-brs.getDoubleValue("ActualExpense")>=0)? "green":"red");
           n= brs.getDoubleValue("Budget")-brs.getDoubleValue("ActualExpense");
             d=(brs.getDoubleValue("Budget")-brs.getDoubleValue("ActualExpense"))/brs.getDoubleValue("Budget");
        
           AppHelper.appendString(sb,"<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
             AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb,"</td></tr>");
         }
         
         brs.refreshRows();
         
              // The expenditure Sub-Total reads Budget and ActualExpense from the category row,
              // with the same budget-minus-actual colouring as the item rows.
              AppHelper.appendString(sb,"<tr><td class=\"in20\" style=\"background:none;\">"+AppHelper.translate(su,"Sub-Total")+":</td>"
            + "<td class=\"red right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(prc.getDoubleValue("Budget"))+"</td>"
            + "<td class=\"red right\">  "+su.getCurrencySymbol(0)+" "+AppHelper.formatMoney(prc.getDoubleValue("ActualExpense"))+"</td>"
                
               + "<td class=\" right\">");
                f=((prc.getDoubleValue("Budget")-prc.getDoubleValue("ActualExpense")>=0)? "green":"red");
           n= prc.getDoubleValue("Budget")-prc.getDoubleValue("ActualExpense");
             d=(prc.getDoubleValue("Budget")-prc.getDoubleValue("ActualExpense"))/prc.getDoubleValue("Budget");
         AppHelper.appendString(sb,"<span class=\""+f+"\">"+ su.getCurrencySymbol(0)+" "+ AppHelper.formatNumber(n,2)+"</span>");
         
        AppHelper.appendString(sb," <span class=\""+f+"\"> ("+ AppHelper.formatNumber(d*100,2) +"%)</span>");
            AppHelper.appendString(sb,"</td></tr>");
         
         }
         
         
         
         prc.refreshRows();
         AppHelper.appendString(sb,
            "</tbody></table></div>");

        // refreshRows is called on the budget row only after every section has read it. The
        // collected HTML then goes to writeOutput with the translated title "Budget Details" and
        // the rpMode read at the start.
        budgetRow.refreshRows();
        AppHelper.writeOutput(request, response, db, su, AppHelper.translate(su,"Budget Details"), sb, rpMode);
    }
    
    @Override
    public String getServletInfo() {
        // Returns the same name the @WebServlet annotation registers.
        return "Fin_BudgetPrinter";
    }
}
