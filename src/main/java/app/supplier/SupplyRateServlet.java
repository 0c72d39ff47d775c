/*
 * Reports how much stock was supplied over a date range, grouped into periods, for all suppliers
 * or one. A plain request renders a search form with supplier, date, display-type, grouping and
 * compare-to fields, plus a script that draws an area chart from the returned table. With rpMode 1
 * to 3, the range is split into buckets by DatePeriodList. Each bucket is queried from the stock
 * intake tables for either total cost value or a count of intakes, and totals are added. Optional
 * comparison columns repeat the same buckets for earlier periods, and the percentage change
 * between the first two totals is shown.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Supp_Rate",
        urlPatterns = {"/Supp_Rate", "/Supp_Rate.jsp"}
)
public class SupplyRateServlet extends BaseServlet {

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector cn, SessionSettings settings){
    AppHelper.checkSession(request, response, settings, cn);
    AppHelper.checkModuleAccess(request, settings, cn, "111", true);
    String pageName = AppHelper.getScriptName(request);
    String msg = "";
    StringBuilder page = new StringBuilder();
    // Modes 1 to 3 build the data table, modes 4 and 5 add nothing to the page, and any other
    // value renders the search form.
    int rpMode = AppHelper.getIntParam(request, "rpMode");

    switch (rpMode) {
      case 4:
      case 5:
        break;
      case 1:
      case 2:
      case 3:
        String customer = AppHelper.getStringParam(request, "SupplierID");
        String sdate = AppHelper.startDate(request, settings);
        String edate = AppHelper.stopDate(request, settings);
        // A blank start or end date is replaced by the SQL expression text UTC_DATE(), which is
        // passed on to DatePeriodList and formatRange.
        if (AppHelper.isBlank(sdate)) {
          sdate = "UTC_DATE()";

        }
        if (AppHelper.isBlank(edate)) {
          edate = "UTC_DATE()";

        }
        int rptTo = settings.getCurrency();
        int frequency = AppHelper.getIntParam(request, "Grouping");
        int dType = AppHelper.getIntParamOrZero(request, "DType");// what type of report 

        int comparePrevious = AppHelper.getIntParamOrZero(request, "CompareTo");

        boolean isHourly=frequency==DatePeriodList.HOURLY;
        // The labels, start dates and end dates are parallel arrays, one entry per bucket. The
        // first period's label count x fixes the number of table rows for every column.
        DatePeriodList pX=new DatePeriodList(sdate, edate, frequency, comparePrevious>0, cn);
        String pXLabels[]=pX.getLabels(); 
        String pXStartDates[]= pX.getStartDates();
        String pXEndDates[] = pX.getEndDates(); 
        pX.clear();pX=null;
    
        
          int x = AppHelper.arrayLength(pXLabels);
        // Row 0 holds headers, rows 1 to x hold buckets and the last row holds totals. Column 0
        // holds labels, then one column for the current period plus one per comparison. Example: 7
        // buckets with CompareTo=1 give a 9-by-3 table.
        String ret[][] = new String[x + 1 + 1][2 + comparePrevious];
       
        ret[0][0] = "Date";

            // With comparison columns the first header names the time of day or the day instead of
            // a date, since the rows then line up several periods.
            if(comparePrevious>0){
                if(frequency==DatePeriodList.HOURLY){
                    ret[0][0]="Times";
                }else{
                   ret[0][0]="Days"; 
                }
            }
        // Becomes "Total Stock Value Supplied (currency)" for DType 0 and "Total Events"
        // otherwise.
        ret[0 + x + 1][0] = "Total " + (dType == 0 ? "Stock Value Supplied (" + settings.getCurrencyHtmlEntityAt(rptTo) + ")" : "Events");

      

        for (int kk = 0; kk < x; kk++) {

          ret[kk + 1][0] = pXLabels[kk];

        }

        
        
        // Column p=0 is the requested range. Each later column steps back one more period from the
        // range used by the column before, so P2 lies two periods before the original.
        for (int p = 0; p < 0 + 1 + comparePrevious; p++) {
            // For p=0 this yields "P (range) ", because the index is printed only when it is
            // positive.
            String eachheader="P" +(p>0?p:"")+ " ("+DatePeriodList.formatRange(sdate, edate)+") ";
             if(p>0){
                // step back one period for each comparison column
                String next_[]=DatePeriodList.previousPeriod(sdate, edate, cn);
                sdate=next_[0];
                edate=next_[1];
                eachheader="P" +p+ " ("+DatePeriodList.formatRange(sdate, edate)+") ";
                
               DatePeriodList pX2=new DatePeriodList(sdate, edate, frequency, comparePrevious>0, cn);
                pXLabels=pX2.getLabels(); 
                pXStartDates=pX2.getStartDates();
                pXEndDates = pX2.getEndDates(); 
                pX2.clear();pX2=null;
                next_=null;
              } 
            
            
           
          // With comparisons each column is headed by its period and range; without them, by the
          // measure shown.
          if (comparePrevious > 0) {
            if (dType == 0) {
              ret[0][0 + p + 1] = eachheader;
            } else {

            ret[0][0 + p + 1] = eachheader;
            }
          } else {
            if (dType == 0) {
              ret[0][0 + p + 1] = "Stock Value Supplied (" + settings.getCurrencyHtmlEntityAt(rptTo) + ")";
            } else {
              ret[0][0 + p + 1] = "Events ";
            }
          }
           
            double totalxx=0;
            
            // Caps the rows at x, so a comparison period with more buckets than the first does not
            // write past the totals row.
            int y = AppHelper.arrayLength(pXLabels);
            if(y>x){y=x;}

          for (int i = 0; i < y; i++) {
            String whereSales = "";

            if (AppHelper.hasValue(customer)) {
              // Doubles backslashes and single quotes before the supplier ID goes inside the
              // quoted SQL literal.
              whereSales += " and `SupplierID`='" + customer.replace("\\", "\\\\").replace("'", "''") + "'";
            }

            // Hourly buckets match the purchase day of the bucket start, then the combined
            // purchase date and registration time within the bucket's bounds.
            if (isHourly) {
                String dayx=pXStartDates[i].split(" ")[0];
                whereSales += " and `DatePurchased` = '" + dayx + "'";
                whereSales += " and TIMESTAMP(`DatePurchased`,`DateRegistered_`) BETWEEN '" + pXStartDates[i] + "'" + " and '" + pXEndDates[i] + "'";
 
            } else {
              whereSales += " and `DatePurchased` BETWEEN '" + pXStartDates[i] + "'" + " and '" + pXEndDates[i] + "'";

            }
            // Joins intake lines to their batch and ignores returned batches. The value is the sum
            // of quantity times unit cost times ToGCRate, with ifnull giving 0 for an empty
            // bucket; the event count uses count(*).
            ResultSetWrapper rs = cn.query(" select " + (dType == 0 ? " ifnull(sum( `Qty` * `UnitCostprice`*`ToGCRate` ),0) AS `Amount`" : " count(*) as `Event` ") + " FROM `stockintakes`,`stockintakes_b` where `stockintakes_b`.`Isreturned`=0 and  `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` " + whereSales);

            // An aggregate query without GROUP BY always returns exactly one row, so the result of
            // next is not checked.
            rs.next();

            // Both measures are shown with two decimals, so a count of 3 appears as "3.00".
            if (dType==0) {
              totalxx+=rs.getRoundedDouble("Amount");
              ret[i + 1][p + 1] = AppHelper.formatDecimals(rs.getRoundedDouble("Amount"), 2);
             
            } else {
              totalxx+=rs.getRoundedDouble("Event");
              ret[i + 1][p + 1] = AppHelper.formatDecimals(rs.getRoundedDouble("Event"), 2);

            
            }

            rs.refreshRows();
            
            
          }

              // Each column's total is written to the last row; for comparison columns it covers
              // only the first y buckets.
              ret[0 + x + 1][0 + p + 1] = AppHelper.formatDecimals(totalxx, 2);

          }

        String htmlOutput[][]=AppHelper.trimRows(ret);

        // Example: a current total of 150 against a previous total of 100 gives 50.00% with a
        // green border. A zero or negative change is shown in red, and nothing is shown when the
        // previous total is 0 or less.
        if(comparePrevious>0){
            
            double currentTotal = 0, previousTotal = 0;
            int rx = AppHelper.arrayLength(htmlOutput);
            currentTotal = AppHelper.parseAmount(htmlOutput[rx - 1][1]);
            previousTotal = AppHelper.parseAmount(htmlOutput[rx - 1][2]);
            if (previousTotal > 0) {
                double perX = ((currentTotal - previousTotal) / previousTotal) * 100;

                AppHelper.appendHtml(page, "<span title='Percent Difference' style='float: right; font-size: 16px;padding: 2px; border: 2px solid " + (perX > 0 ? "green" : "red") + "; color: " + (perX > 0 ? "green" : "red") + "' >" + AppHelper.formatDecimals(perX, 2) + "%</span>");

            }
        }
        
       
        AppHelper.appendTable(page, htmlOutput, 1);

        break;
      default:
        // The search header is given a callback to pU.ps.<pageName>.drawchart, which is the
        // function defined by the script at the end of this branch.
        AppHelper.writeSearchHeader(page, settings, pageName, new String[] {
          "callback", "pU.ps." + pageName + ".drawchart"
        });

        // Prefills the supplier picker with the raw SupplierID only when the trimmed parameter is
        // not blank.
        String supplierID = AppHelper.isNotBlank(AppHelper.getStringParam(request, "SupplierID")) ? AppHelper.getParamRaw(request, "SupplierID") : "";

        AppHelper.appendPickerField(page, settings, "supplierpicker", "SupplierID", supplierID, AppHelper.translate(settings,settings.getSupplierLabel()) + "-ID", new String[0]);
        AppHelper.appendSearchFields(page, settings);

        AppHelper.appendCategoryPickerWithValue(page, settings, AppHelper.translate(settings, "Display Type"), "<select class=\"form-control\" name=\"DType\">"+"<option value=\"0\" >"+AppHelper.translate(settings,"Stock Value")+"</option>"
            + "<option value=\"1\" >Events</option>"
            + "</select>" + "");
        AppHelper.appendCategoryPickerWithValue(page, settings, AppHelper.translate(settings, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + pageName + "Grouping\">"
                                                                                                                      + AppHelper.buildFrequencyOptions(settings, true)
            + "</select>");

        AppHelper.writeCompareToPeriod(page, settings);
        AppHelper.appendChartTarget(page, settings, pageName, 0);

        // The chart is drawn from the first table in the data target. Its width is 96% of the
        // enclosing container, never below 700, and its height is 500.
        AppHelper.appendHtml(page, "                  <script> \t\t\t\t   pU.ps." + pageName + ".drawchart=function()\n"
                                       + "\t{\t\t\t\n"
                                       + "\t//alert('Draw chart caled');\n"
                                       + "var par=$('#" + pageName + "charttarget');\n"
                                       + "var ctable=$('#" + pageName + "datatarget');\n"
                                       + "ctable.prepend('                      <h3 class=\"name underline\">" + AppHelper.translate(settings, "Chart Table") + "</h3>  ');\n"
                                       + "var ccc='.mdicell-body';"
                                       + "if(pU.isbhtml) ccc='.content';"
                                       + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                                       + " if(w<700) w=700;"
            + "var h=500;"
            + "  drawAreaChart(\n"
            + "\t\t\t\t$('table',$('#" + pageName + "datatarget')).eq(0)\n"
            + "\t\t\t\t,par.attr('id')\n"
            + "\t\t\t\t,w\n"
            + "\t\t\t\t,h\n"
            + "\t\t\t\t,'Amount'\n"
            + "\t\t\t\t,'Date'\n"
            + "\t\t\t\t,'Supply Rate Analysis  '\n"
            + "\t\t\t\t);\n"
            + "\t\t}\n"
            + "</script>  \n");

    }

    // rpMode is passed along, so the same writer serves both the search page and the table-only
    // responses.
    AppHelper.writeOutput(request, response, cn, settings, AppHelper.translate(settings,settings.getSupplierLabel()+"'s Supply Rate Analysis"), page, rpMode);
  }

  @Override
  public String getServletInfo() {
    return "Supp_Rate";
  }
}
