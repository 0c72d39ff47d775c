/*
 * Serves an income statement report: with no run mode it renders a filter form, and with modes 1
 * to 3 it builds an HTML table whose columns are date periods and whose rows are sales, cost of
 * sales, optional returns, gross profit and margin, optional payouts, operating and petty-cash
 * expenses, and net profit and margin. One pass over the periods fills parallel per-period arrays
 * from aggregate queries. Later rendering loops read those arrays by column index. Optional
 * category breakdown rows run extra per-period queries against one category result set, which is
 * rewound and reused under three sections.
 */
package reports;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Income statement: sales - cost of sales - operating expenses, broken down
 * across the aggregation period columns (sales, category subtotals, returns,
 * margins, payouts, opex, pettycash and net profit rows).
 */
@WebServlet(name = "Reports_IncomeStatement", urlPatterns = { "/Reports_IncomeStatement", "/Reports_IncomeStatement.jsp"})
public class IncomeStatementServlet extends BaseServlet {
  // Checks the session and module access first, then uses rpMode to choose between the form and
  // the report, and finally hands the built HTML to writeOutput with the same mode. Modes 4 and 5,
  // and every mode after an empty build, still reach writeOutput.
  @Override
    public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnector dbConnector,SessionSettings sessionSettings) {
      AppHelper.checkSession(request,response, sessionSettings, dbConnector);
      AppHelper.checkModuleAccess(request,sessionSettings, dbConnector, "86",true);
      
      String scriptName=AppHelper.getScriptName(request);
      int Doing;
      StringBuilder html=new StringBuilder();

      // rpMode 1, 2 or 3 runs the report. Modes 4 and 5 leave html empty. Any other value,
      // including a missing parameter read as 0, shows the filter form through the default branch.
      Doing= AppHelper.getIntParam(request,"rpMode");
      switch(Doing){
        default:
          // The form field names set here (Grouping, doreturns, dopayouts, FundCategoryBy) are the
          // parameter names the report branch reads back, so they must stay in step.
          AppHelper.searchBox(html, sessionSettings, scriptName);
          AppHelper.addEmptyLocationSelect(html,sessionSettings);
          AppHelper.appendEmptyDateRange(html,sessionSettings);
          // The frequency options offered here may include daily or hourly values, which the
          // report branch folds into a single whole-period column.
          AppHelper.writeFormGroup(html,sessionSettings,AppHelper.translate(sessionSettings,"Aggregate By"),
            "  <select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping"+"\">\n"
            +AppHelper.buildFrequencyOptions(sessionSettings,false, 6) 
            +"</select>"
          );
          AppHelper.appendToggleCheckbox(html,sessionSettings,
                              "doreturns",
                              "1",
                              "0",
                              false,
                "Also Deduct "+sessionSettings.getCustomerLabel()+" Return-Inwards",
                              null);
          AppHelper.appendToggleCheckbox(html,sessionSettings,
                              "dopayouts",
                              "1",
                              "0",
                              false,
                "Also Deduct Payouts(Payment vouchers)",
                              null);
        
       // FundCategoryBy 0 means no breakdown. 1 breaks down by expense_category and 2 by
       // expense_subcategory. "None" is preselected, so an untouched form gives no breakdown rows.
       AppHelper.writeFormGroup(html,sessionSettings, AppHelper.translate(sessionSettings,"Fund Category Group By"),
        "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"0\" checked=\"checked\" />"+AppHelper.translate(sessionSettings,"None")+"</span>"
       +"&nbsp;&nbsp;&nbsp;&nbsp;"+"<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"1\"  />"+AppHelper.translate(sessionSettings,"Category")+"</span>"
       +"&nbsp;&nbsp;&nbsp;&nbsp;"+"<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"2\"  />"+AppHelper.translate(sessionSettings,"SubCategory")+"</span>"
       );

          AppHelper.appendReportFooter(html, sessionSettings, scriptName);
        break;
        case 1:
        case 2:
        case 3:
          {
            String startingDate=AppHelper.startDate(request,sessionSettings);
            String endingDate=AppHelper.stopDate(request,sessionSettings);
            String today=AppHelper.currentDate();
            // dates in the future are clamped to today
            if(DatePeriodList.isBefore(today,startingDate)){
              startingDate=today;
            }
            if(DatePeriodList.isBefore(today,endingDate)){
              endingDate=today;
            }
            String locationID= AppHelper.locationFilter(request,sessionSettings,dbConnector);

            // expense fund category option..
            int withCategory=AppHelper.getIntParam(request,"FundCategoryBy");
            // Both toggles count as on only when the submitted value is exactly 1. A missing or
            // other value leaves the matching arrays at zero.
            boolean subtractPayouts= AppHelper.getIntParam(request,"dopayouts")==1;
            boolean subtractReturns=AppHelper.getIntParam(request,"doreturns")==1;
            ResultSetWrapper rs=null;
            int groupBy=AppHelper.getIntParam(request,"Grouping");
            // Daily and hourly aggregation are replaced by one whole-period column, so the table
            // never gets per-day or per-hour columns.
            if(groupBy==DatePeriodList.DAILY|| groupBy==DatePeriodList.HOURLY){
              groupBy=DatePeriodList.WHOLE_PERIOD;
            }
            DatePeriodList dtPeriodAnalyzer=new DatePeriodList(startingDate,endingDate,groupBy,dbConnector);
            // The three arrays run in parallel: index y gives a period's header label and its
            // inclusive BETWEEN bounds. All of them are read out before clear() is called on the
            // analyzer.
            String []tableColumns=dtPeriodAnalyzer.getLabels(), startingDates = dtPeriodAnalyzer.getStartDates(), endingDates=dtPeriodAnalyzer.getEndDates();

            dtPeriodAnalyzer.clear();

            double totalAmount=0, totalAmount2=0;
            // keySize sets the length of every per-period array and bounds every column loop. It
            // comes from the label array, so the start and end arrays must have at least as many
            // entries.
            int keySize=AppHelper.countItems(tableColumns);         
            String startDateStr=null,endDateStr=null;
            // Java initialises these arrays to 0.0. When returns or payouts are switched off,
            // their arrays stay zero, and the gross and net formulas can subtract them without
            // extra checks.
            double[] salesArray= new double[keySize],costSalesArray=new double[keySize]
                ,retunsArray=new double[keySize],returnCostArray=new double[keySize],
                     genExpenses=new double[keySize], expPettycash=new double[keySize],payoutArray=new double[keySize];
            int index=0;

            // Each period runs three aggregate queries (invoices, approved expenses, Type 2 petty
            // cash). Up to two more run when payouts or returns are enabled.
            for(int y=0;y < keySize;y++){
              startDateStr=startingDates[y];
              endDateStr=endingDates[y];
                             
              // Every amount is multiplied by its own row's ToGCRate before summing, so rows with
              // different rates add up on one basis. The location filter is added only when a
              // location was chosen.
              rs=dbConnector.query("select sum(`Total`*`ToGCRate`)  as `SalesMade` "
                +",sum(`CostOfGoodsSold`*`ToGCRate`)  as `CostOfSales` "
                +" from `invoice` where `DateTime` BETWEEN '"+startDateStr+"' and '"+endDateStr+"'"+
                 (AppHelper.isNotBlank(locationID)?" and `LocationID`='"+locationID+"'":"")
                );
              // An aggregate query without GROUP BY yields exactly one row, so a single next()
              // positions the cursor even when no invoices match.
              rs.next();
              salesArray[y]=(rs.getRoundedDouble("SalesMade"));
              costSalesArray[y]=(rs.getRoundedDouble("CostOfSales"));
              //Gen expenses
              rs=dbConnector.query("select "
                + " sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "
                + " from `expensies` where `DateTime` BETWEEN '"+startDateStr+"' and '"+endDateStr+"' "
                + " and `Approved`=1"
                 +(AppHelper.isNotBlank(locationID)?" and `LocationID`='"+locationID+"'":""));
              rs.next();
              genExpenses[y]=(rs.getRoundedDouble("OpeExpenses"));
              //Petty cash
              rs=dbConnector.query("select "
                + " sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                + " from `pettycashitem` where `Date` BETWEEN '"+startDateStr+"' and '"+endDateStr+"' "
                + " and `Type`=2"
                +(AppHelper.isNotBlank(locationID)?" and `LocationID`='"+locationID+"'":""));
              rs.next();
              expPettycash[y]=(rs.getRoundedDouble("PettyExpenses"));
              if(subtractPayouts){
                rs=dbConnector.query(
                  "SELECT "
     + "sum(`Amount`*`ToGCRate`) as `PayoutAmount` "

     + " from `pvoucher` where `Date` BETWEEN '"+startDateStr+"' and '"+endDateStr+"' "
                  + " and `Approved`=1"
                  +(AppHelper.isNotBlank(locationID)?" and `LocationID`='"+locationID+"'":""));
                rs.next();
                payoutArray[y]=(rs.getRoundedDouble("PayoutAmount"));
              } 
              if(subtractReturns){
                 // Return-inwards are the stockintakes_b rows flagged Isreturned=1, joined to
                 // their batch and warehouse. Revenue is valued at selling price and cost at unit
                 // cost price, both scaled by ToGCRate.
                 rs=dbConnector.query("select sum(`Qty`*`SellingPrice`*`ToGCRate`)  as `ReturnsMade`"
                  +" ,sum(`Qty`*`UnitCostPrice`*`ToGCRate`)  as `CostOfReturnsMade`  "
                +"from `stockintakes_b`,`stockintakes`,`warehouses`"
                + " where  `stockintakes`.`BatchID`=`stockintakes_b`.`ID_`"+
                 " and `stockintakes_b`.`Isreturned`=1 "
                         + " and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID` and "
             + "`stockintakes_b`.`DateRegistered` BETWEEN '"+startDateStr+"' AND '"+endDateStr+"'"+
                 (AppHelper.isNotBlank(locationID)?" and `LocationID`='"+locationID+"'":""));
                rs.next();
                retunsArray[y]=(rs.getRoundedDouble("ReturnsMade"));
                returnCostArray[y]=(rs.getRoundedDouble("CostOfReturnsMade"));
              }
                // Runs on whichever result set rs holds last in this iteration: the returns,
                // payout or petty-cash query, depending on the toggles.
                rs.refreshRows(); 
            } 
             // The first header cell is left blank because the first column of each body row holds
             // the row label.
             AppHelper.appendHtml(html,"<div "
              + " class=\"scrolldiv table-responsive\">"     
                     + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                     + "<thead><tr><th st=\"0\"></th>");
            for(index=0;index < keySize;index++){
              AppHelper.appendHtml(html,"<th>"+tableColumns[index]+"</th>");
            } 
            AppHelper.appendHtml(html,"</tr></thead><tbody>");
        
          AppHelper.appendHtml(html,"<tr><td>SALES MADE</td>");
            
          for(int b=0; b < keySize; b++){
                totalAmount=salesArray[b];
                 AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatAmount(totalAmount,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
           AppHelper.appendHtml(html,"</tr>");
            // rs is cleared here and then, only when a breakdown is requested, reassigned to the
            // active-category list. primaryKey names the column used to filter the source tables
            // by category ID.
            rs=null;String primaryKey="";
            if(withCategory==1){
              rs=dbConnector.query(" select `ID`, `Name`"
                + "  from `expense_category` where `Status`=1");primaryKey="CategoryID";
            }else if(withCategory==2){
              rs=dbConnector.query(" select `ID`, `Name`"
                + "  from `expense_subcategory` where `Status`=1");primaryKey="SubCategoryID";
            }
            // Each category row is built in its own buffer, with one query per period, so the
            // whole row can be dropped if its totals across all periods sum to zero.
            if(withCategory>0){
              while(rs.next()){
                totalAmount2=0;
                StringBuilder tmptxtHelper=new StringBuilder();
                  AppHelper.appendHtml(tmptxtHelper,"<tr><td class=\"in60\">"
                  
         + AppHelper.escapeHtml(rs.getString("Name"))
                  
        + "</td>");
                   int categoryID=rs.getInt("ID");
              for(int b=0; b < keySize; b++){
                totalAmount=0;
              
          // This breakdown filters invoice rows on the expense category column named by
          // primaryKey, using the same period bounds and location filter as the SALES row above.
          ResultSetWrapper amountRs=dbConnector.query("select sum(`Total`*`ToGCRate`)  as `SalesMade` "
                +" from `invoice` where `DateTime` BETWEEN '"
                           +startingDates[b]+"' and '"+
                            endingDates[b]+"' "
                      + "and `"+primaryKey+"`='"+categoryID+"'"
                     + (AppHelper.isNotBlank(locationID)?" and `LocationID`='"+locationID+"'":""));
              amountRs.next(); 
              totalAmount+=amountRs.getRoundedDouble("SalesMade");
              // totalAmount holds only this cell's value, while totalAmount2 adds up the row
              // across all periods to decide whether the row is kept.
              totalAmount2+=amountRs.getRoundedDouble("SalesMade");
                 AppHelper.appendHtml(tmptxtHelper,"<td class=\"in20\">"
                  +AppHelper.
        formatAmount(totalAmount,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
                 amountRs.refreshRows();
          } 
                 AppHelper.appendHtml(tmptxtHelper,"</tr>");
                 // only categories with a non-zero total get a row
                 if(totalAmount2!=0)
                  AppHelper.appendRow(html,tmptxtHelper);
              }
            }
   
          AppHelper.appendHtml(html,"<tr><td>COST OF SALES</td>");
            
          for(int b=0; b < keySize; b++){
                totalAmount=costSalesArray[b];
                 AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatAmount(totalAmount,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
        AppHelper.appendHtml(html,"</tr>");
        //Return-inwards
          if(subtractReturns){
          AppHelper.appendHtml(html,"<tr><td>RETURNS MADE</td>");
            
          for(int b=0; b < keySize; b++){
                totalAmount=retunsArray[b];
                 AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatAmount(totalAmount,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
           AppHelper.appendHtml(html,"</tr>");
           
          AppHelper.appendHtml(html,"<tr><td>COST OF RETURNS-MADE</td>");
            
          for(int b=0; b < keySize; b++){
                totalAmount=returnCostArray[b];
                 AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatAmount(totalAmount,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
           AppHelper.appendHtml(html,"</tr>");   
          }
          
          // Gross profit = sales - returns - cost of sales + cost of returns. Example: sales 1000,
          // returns 100, cost 600, return cost 60 give 1000-100-600+60 = 360.
          AppHelper.appendHtml(html,"<tr><td>GROSS PROFIT</td>");
          for(int b=0; b < keySize; b++){
            AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatAmount(salesArray[b]-retunsArray[b]-
                           costSalesArray[b]+
                          returnCostArray[b]
        ,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
                        
                    AppHelper.appendHtml(html,"</tr>");
           //GROSS MARGIN
          AppHelper.appendHtml(html,"<tr><td>GROSS MARGIN</td>");
          for(int b=0; b < keySize; b++){
            // Margin divides gross profit by gross sales, not by sales net of returns. The example
            // above gives 100*360/1000 = 36%. A period with zero or negative sales shows 0 instead
            // of dividing.
            AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatPercent((salesArray[b]>0?100*(salesArray[b]-retunsArray[b]-costSalesArray[b]+
                  returnCostArray[b])/
                         salesArray[b]:0),"%")
         + "</td>");
          } 
                        
                    AppHelper.appendHtml(html,"</tr>");
         
                    
           // The payout row appears only when payouts are enabled. Its values also feed net
           // profit, where they are zero if the option is off.
           if(subtractPayouts){
          AppHelper.appendHtml(html,"<tr><td>PAY OUTS</td>");
            
          for(int b=0; b < keySize; b++){
                totalAmount=payoutArray[b];
                 AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatAmount(totalAmount,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
           AppHelper.appendHtml(html,"</tr>");
           }
          AppHelper.appendHtml(html,"<tr><td>OPERATING EXPENSES</td>");
            
          for(int b=0; b < keySize; b++){
                totalAmount=genExpenses[b];
                 AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatAmount(totalAmount,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
        AppHelper.appendHtml(html,"</tr>");
        //Exps breakDown
        if(withCategory>0){
          // Only the category path reaches here with a non-null rs, because rs was set to null
          // before the category query. Rewinding lets the expense breakdown walk the same category
          // rows as the sales breakdown.
          rs.beforeFirst();//no need to rerun query
        }
          if(withCategory>0)
          while(rs.next()){
              totalAmount2=0;
              StringBuilder tmptxtHelper=new StringBuilder();
                  AppHelper.appendHtml(tmptxtHelper,"<tr><td class=\"in60\">"
                  
      + AppHelper.escapeHtml(rs.getString("Name"))
              
   + "</td>");
                   int categoryID=rs.getInt("ID");
              for(int b=0; b < keySize; b++){
        
          // Same filters as the period total for operating expenses, with one more condition on
          // the category column, so a period's breakdown cells can add up to at most its OPERATING
          // EXPENSES cell.
          ResultSetWrapper amountRs=dbConnector.query("select "
            + " sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "
            + " from `expensies` where `DateTime` BETWEEN '"
                   +startingDates[b]+"' and '"+
                    endingDates[b]+"' "
                      + "and `"+primaryKey+"`='"+categoryID+"' "
                    + "and `Approved`=1"
                     + (AppHelper.isNotBlank(locationID)?" and `LocationID`='"+locationID+"'":""));
                     
              amountRs.next(); 
             
                 AppHelper.appendHtml(tmptxtHelper,"<td class=\"in20\">"
                  +AppHelper.
        formatAmount(amountRs.getRoundedDouble("OpeExpenses"),
                            sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
                 totalAmount2+=amountRs.getRoundedDouble("OpeExpenses");
                amountRs.refreshRows();
            } 
                 AppHelper.appendHtml(tmptxtHelper,"</tr>");
                 if(totalAmount2!=0)
                      AppHelper.appendRow(html,tmptxtHelper);
              }
          
          // The petty-cash total comes from the array filled in the first pass. Only its breakdown
          // rows below run fresh queries.
          AppHelper.appendHtml(html,"<tr><td>PETTY-CASH EXPENSES</td>");
            
          for(int b=0; b < keySize; b++){
                totalAmount=expPettycash[b];
                 AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
        formatAmount(totalAmount,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
        AppHelper.appendHtml(html,"</tr>");
          //Pettycash breakDown
        if(withCategory>0){
          // The category result set is rewound a second time for the petty-cash breakdown, which
          // filters pettycashitem by the same primaryKey column.
          rs.beforeFirst();//no need to rerun query
        }
          if(withCategory>0)
          while(rs.next()){
              totalAmount2=0;
              StringBuilder tmptxtHelper=new StringBuilder();
                  AppHelper.appendHtml(tmptxtHelper,"<tr><td class=\"in60\">"
                  
      + AppHelper.escapeHtml(rs.getString("Name"))
              
   + "</td>");
                   int categoryID=rs.getInt("ID");
              for(int b=0; b < keySize; b++){
        
          ResultSetWrapper amountRs=dbConnector.query("select "
            + " sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
            + " from `pettycashitem` where `Date` BETWEEN '"
                   +startingDates[b]+"' and '"+
                    endingDates[b]+"' "
                      + "and `"+primaryKey+"`='"+categoryID+"' "
                    + "and `Type`=2"
                     + (AppHelper.isNotBlank(locationID)?" and `LocationID`='"+locationID+"'":""));
                     
              amountRs.next(); 
             
                 AppHelper.appendHtml(tmptxtHelper,"<td class=\"in20\">"
                  +AppHelper.
        formatAmount(amountRs.getRoundedDouble("PettyExpenses"),
                            sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
                 totalAmount2+=amountRs.getRoundedDouble("PettyExpenses");
                amountRs.refreshRows();
            } 
                 AppHelper.appendHtml(tmptxtHelper,"</tr>");
                 if(totalAmount2!=0)
                      AppHelper.appendRow(html,tmptxtHelper);
              } 
          // Called only on the category path, after both rewinds, because rs is null when no
          // breakdown was requested.
          if(withCategory>0){
        rs.refreshRows();
       }
          AppHelper.appendHtml(html,"<tr><td>NET PROFIT</td>");
            
          for(int b=0; b < keySize; b++){
            // Net profit = gross profit - payouts - operating expenses - petty cash. Continuing
            // the example with payouts 50, expenses 120 and petty cash 30: 360-50-120-30 = 160.
            AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
    formatAmount(salesArray[b]-retunsArray[b]-
                  costSalesArray[b]+
              returnCostArray[b]-
                          payoutArray[b]-genExpenses[b]-expPettycash[b] 
        ,sessionSettings.getCurrencyHtmlEntity())
         + "</td>");
          } 
                        
                    AppHelper.appendHtml(html,"</tr>");
          //NET MARGIN
          AppHelper.appendHtml(html,"<tr><td>NET MARGIN</td>");
          for(int b=0; b < keySize; b++){
            // Like gross margin, net margin is based on gross sales. The example gives
            // 100*160/1000 = 16%, and 0 is shown when sales are zero or negative.
            AppHelper.appendHtml(html,"<td>"
                  +AppHelper.
    formatPercent((salesArray[b]>0?100*(salesArray[b]-retunsArray[b]-costSalesArray[b]+
                returnCostArray[b]-payoutArray[b]-
                           genExpenses[b]-expPettycash[b])/
                salesArray[b]:0),"%")
         + "</td>");
          } 
                        
          AppHelper.appendHtml(html,"</tr>");
                        
           
          AppHelper.appendHtml(html,"</tbody></table></div>");
          }
        break;
        case 4:
        case 5:
        break;
      }
      // The page title is built from translated text around the company label. Passing Doing on
      // lets the output step tell the form apart from the report.
      AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translate(sessionSettings,"View")+" "+sessionSettings.getCompanyLabel()+" "+AppHelper.translate(sessionSettings,"Income Statement"), html,Doing);
    }

  // Returns the same name given to the servlet in its WebServlet annotation.
  @Override
    public String getServletInfo() {
        return "Reports_IncomeStatement";
    }

}
