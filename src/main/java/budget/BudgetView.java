/*
 * Lists budgets for the signed-in session, in the format chosen by the rpMode request parameter.
 * It first checks the session and module access, then either builds a filtered, paged query and
 * renders its rows as an HTML table, XML, JSON or CSV, or renders the search form that submits
 * those filters. Every branch appends into one StringBuilder, and a single writeOutput call at the
 * end sends it, so the order of the appends is the order of the output. The pager built from the
 * request supplies the query's select hint and limit clause and is reused for the navigation and
 * totals after the rows.
 */
package budget;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this servlet, so a request for the .jsp path is served by this class as
 * well.
 */
@WebServlet(name = "Fin_BudgetView", urlPatterns = { "/Fin_BudgetView", "/Fin_BudgetView.jsp" })
public class BudgetView extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Both access checks run before any output is built; module codes "62,63" are passed as
        // one comma-separated string.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess2(request, session, db, "62,63", true);

        // Used only by the search form in the default branch.
        final String currentPage = AppHelper.getScriptName(request); 
        final StringBuilder out = new StringBuilder();
        // Values other than 1, 2, 3, 4, 5 and 8 fall through to the default branch and get the
        // search form.
        final int rpMode = AppHelper.getIntParam(request, "rpMode"); 

        // rpMode 1: HTML table, 2: XML, 3: JSON, 8: CSV
        switch(rpMode){
            case 1:
            case 2:
            case 3:
            case 8:
                final String StartDate = AppHelper.startDate(request, session);
                final String StopDate = AppHelper.stopDate(request, session);
                final String Status = null;
                // When the Description parameter is missing this is an empty string, so the LIKE
                // filter below is skipped rather than matching on null.
                final String Description = AppHelper.isNotNullString(AppHelper.getParam(request, "Description")) ? AppHelper.getStringParam(request, "Description") : "";
                final String currentLocation2 = AppHelper.locationFilterValue(request, session, db, "63");
                
                // Must exist before the query is built, because its select hint goes right after
                // SELECT and its limit clause goes at the very end.
                final QueryInfo qi = AppHelper.createPager(request, session);
                
                // Each condition appended below starts with "and", so they rely on the base select
                // from companyBudgetSelect ending in a condition they can extend.
                String query = "SELECT " + qi.selectHint() + DefaultReport.companyBudgetSelect();
                
                // A budget is kept only when its whole span lies inside the requested range; one
                // that starts a day before StartDate is left out even though it overlaps.
                query += " and  ( `StartDate` >='"+StartDate+"' and `StopDate` <='"+StopDate+"' )";
       
                if(AppHelper.isNotBlank(Description)){
                    // The % on both sides matches the text anywhere in the description, not only
                    // as a prefix.
                    query += " and  `Description` LIKE '%"+Description+"%'";
                }

                if(AppHelper.isNotBlank(currentLocation2)){
                    query += " and  `LocationID` = '"+currentLocation2+"'";
                }
                // Sorting by ID descending lists the highest IDs first; the limit clause is
                // appended after it because the page has to be cut from the sorted rows.
                query += " order by `ID` DESC";
                query += " " + qi.limitClause;
                
                final ResultSetWrapper rs = db.query(query);
                
                // count is the number of rows read so far; it supplies the SN values, the JSON
                // comma logic and the totals after the loop.
                int count = 0;
                int rowcount = 0;
                // initialize the xmls
                if(rpMode == 1){
                    // The Type and location header cells appear only when multi-office location is
                    // 1, and the same test guards the matching cells in each row, so the column
                    // counts stay aligned.
                    AppHelper.appendText(out,"<div " + " class=\"scrolldiv table-responsive\"><table" + " class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th>" + (session.getMultiOfficeLocation()==1?"<th st=\"0\">"+AppHelper.translate(session, "Type") + "</th>":"") + "<th st=\"0\">"+AppHelper.translate(session, "Description") + "</th>" + (session.getMultiOfficeLocation()==1?"<th st=\"0\">"+AppHelper.translate(session, session.getOfficeLocationLabel()) + "</th>":"") + "<th st=\"3\">"+AppHelper.translate(session, "Start Date") + "</th>" + "<th st=\"3\">" + AppHelper.translate(session, "Stop Date") + "</th>" + "<th st=\"2\">" + AppHelper.translate(session, "Target Sales") + "</th>" + "<th st=\"2\">" + AppHelper.translate(session, "Target Payment-Receipts") + "</th>" + "<th st=\"2\">" + AppHelper.translate(session, "Target Payment-Vouchers") + "</th>" + "<th st=\"2\">" + AppHelper.translate(session, "Target Expense") + "</th>" +  "</tr>" + "</thead>" + "<tbody>");
                }
                if(rpMode == 2){
                     // The XML root opens here together with the page navigation, which is built
                     // from the same query, and is closed after the loop.
                     AppHelper.appendText(out, "<data>" + AppHelper.buildPageNavXml(session, db, qi, query));
                }
                if(rpMode == 3){
                     // The JSON object opens with status and navigation fields, then the records
                     // array that the loop fills.
                     AppHelper.appendText(out,"{" + "\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, qi, query) + ","                                         );
                     AppHelper.appendText(out,"\"records\":[" );
                }
                if(rpMode == 8){
                    // The twelve header names follow the same order as the values written for each
                    // row in the CSV branch below.
                    AppHelper.appendText(out,"ID,Description,StartDate,StopDate,TargetSales,TargetPaymentReceipt,TargetPVoucher,TargetExpense,Currency,LocationID,Location,Type" );
                    AppHelper.appendText(out,"\n");
                }
                
                boolean editAllowed = false;
                
                // Access to modules "60,61" controls whether the edit link is added to each HTML
                // row; the info link is always added.
                if(session.isAccessAllowedCsv("60,61")) editAllowed = true;

                while(rs.next()){
                    count++;
                    if(rpMode == 1){
                        // A Type of 0 is shown as Global; any other value shows the office
                        // location label followed by Specific. The TargetIncome column fills the
                        // Target Payment-Receipts header cell, and each amount carries the
                        // currency symbol at the row's Currency index.
                        AppHelper.appendText(out,"<tr>" + "<td>" + rs.getString("ID") + "" +
                                "             \t <a " + " href=\"Fin_BudgetPrinter.jsp?_durl=1&ID=" 
                                + rs.getString("ID") 
                                + "\" title=\"" + AppHelper.escapeXmlAttr(rs.getString("Description"))
                                + "\">" + "<i class=\"taskicon fa fa-info-circle\"/></a>"+(editAllowed==true?"" +
                                "               \t <a " + " href=\"Fin_BudgetEdit.jsp?_durl=1&ID=" 
                                + rs.getString("ID")
                                + "\" title=\"" + AppHelper.translate(session,"Edit") + " "+AppHelper.translate(session,"Budget")+" ID:"+ rs.getString("ID") +"\" >" + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>":"")                                        + "</td>"
                                + (session.getMultiOfficeLocation()==1?"                   <td>"+"\n"+(rs.getInt("Type") == 0?AppHelper.translate(session, "Global"):AppHelper.translate(session, session.getOfficeLocationLabel())+" "+AppHelper.translate(session, "Specific"))+"</td>":"")
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("Description")) + "</td>"  
                                + (session.getMultiOfficeLocation()==1?"<td>" + rs.getString("Location") + "</td>":"")
                                + "<td>" + AppHelper.formatDisplayDate(session.timeZoneOffset,session.getDateFormat(),rs.getString("StartDate"),"") + "</td>"   + "\t\n" 
                                +  "<td>" + AppHelper.formatDisplayDate(session.timeZoneOffset,session.getDateFormat(),rs.getString("StopDate"),"") + "</td>"  + "\t\t\n" 
                                +  "<td class=\"green\" >" + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("TargetSales"),session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>"    
                                +  "<td class=\"green\" >" + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("TargetIncome"),session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>"  
                                +  "<td class=\"red\" >" + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("TargetPVoucher"),session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>"
                                +  "<td class=\"red\" >" + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("TargetExpense"),session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>"     
                                    + "\t\t" + "</tr>" );
                    }
                    if(rpMode == 2){
                        // SN is the 1-based position of the row on this page; amounts are written
                        // with two decimals and the currency as the session's entity for the row's
                        // Currency index.
                        AppHelper.appendText(out,"<Result " 
                            + "SN=\"" + count + "\" "
                            + "ID=\"" + rs.getString("ID") + "\" "
                            + "Description=\"" + AppHelper.escapeXmlAttr(rs.getString("Description")) + "\" "

                            + "StartDate=\"" + AppHelper.formatDisplayDate(session.timeZoneOffset,session.getDateFormat(),rs.getString("StartDate"),"") + "\" "

                            + "StopDate=\"" + AppHelper.formatDisplayDate(session.timeZoneOffset,session.getDateFormat(),rs.getString("StopDate"),"") + "\" "

                            + "TargetSales=\"" + AppHelper.formatDecimal(rs.getRoundedDouble("TargetSales"), 2) + "\" "
                            + "TargetPaymentReceipt=\"" + AppHelper.formatDecimal(rs.getRoundedDouble("TargetIncome"), 2) + "\" "
                            + "TargetPVoucher=\"" + AppHelper.formatDecimal(rs.getRoundedDouble("TargetPVoucher"), 2) + "\" "
                            + "TargetExpense=\"" + AppHelper.formatDecimal(rs.getRoundedDouble("TargetExpense"), 2) + "\" "
                            + "Currency=\"" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                            + "LocationID=\"" + rs.getString("LocationID") + "\" "
                            + "Location=\"" + AppHelper.escapeXmlAttr(rs.getString("Location")) + "\" "

                            + "T" + "ype=\"" + rs.getString("Type") + "\" "  + "/>\t" ) ;
                    }

                    if(rpMode == 3){
                        // The comma goes before every record except the first, so three rows give
                        // {...},{...},{...} with no trailing comma. Every value, numbers included,
                        // is written as a JSON string.
                        AppHelper.appendText(out,(count==1?"":",")+"{" 
                            + "\"SN\":\"" + count + "\" "
                            + ",\"ID\":\"" + rs.getString("ID") + "\" "
                            + ",\"Description\":\"" + AppHelper.escapeJsonString(rs.getString("Description")) + "\" "

                            + ",\"StartDate\":\"" + AppHelper.formatDisplayDate(session.timeZoneOffset,session.getDateFormat(),rs.getString("StartDate"),"") + "\" "

                            + ",\"StopDate\":\"" + AppHelper.formatDisplayDate(session.timeZoneOffset,session.getDateFormat(),rs.getString("StopDate"),"") + "\" "

                            + ",\"TargetSales\":\"" + AppHelper.formatDecimal(rs.getRoundedDouble("TargetSales"), 2) + "\" "
                            + ",\"TargetPaymentReceipt\":\"" + AppHelper.formatDecimal(rs.getRoundedDouble("TargetIncome"), 2) + "\" "
                            + ",\"TargetPVoucher\":\"" + AppHelper.formatDecimal(rs.getRoundedDouble("TargetPVoucher"), 2) + "\" "
                            + ",\"TargetExpense\":\"" + AppHelper.formatDecimal(rs.getRoundedDouble("TargetExpense"), 2) + "\" "
                            + ",\"Currency\":\"" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                            + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                            + ",\"Location\":\"" + AppHelper.escapeJsonString(rs.getString("Location")) + "\" "
                            + ",\"T" + "ype\":\"" + rs.getString("Type") + "\" "  
                                       );
                                       // Closes the record object opened in the previous append.
                                       AppHelper.appendText(out,"}");

                    }

                    if(rpMode == 8){
                        // Unlike the XML and JSON branches, amounts here are the rounded doubles
                        // as they are, without formatDecimal; only Description and Location go
                        // through csvField.
                        AppHelper.appendText(out ,rs.getString("ID") 
                        + "," + AppHelper.csvField(rs.getString("Description"))         
                        + "," + AppHelper.formatDisplayDate(session.timeZoneOffset,session.getDateFormat(),rs.getString("StartDate"),"") 
                        + "," + AppHelper.formatDisplayDate(session.timeZoneOffset,session.getDateFormat(),rs.getString("StopDate"),"")     
                        + "," + rs.getRoundedDouble("TargetSales")
                        + "," + rs.getRoundedDouble("TargetIncome")  
                        + "," + rs.getRoundedDouble("TargetPVoucher")  
                        + "," + rs.getRoundedDouble("TargetExpense")  
                        + "," + session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))    
                        + "," + rs.getString("LocationID") 
                        + "," + AppHelper.csvField(rs.getString("Location"))
                        + "," + rs.getString("Type")   );	
                        AppHelper.appendText(out,"\n");
                    }

                }
                // Closes the table, then adds the page selector and a total of the rows shown on
                // this page.
                if(rpMode == 1){
                        AppHelper.appendText(out,"</tbody></table></div>");
                        AppHelper.appendText(out,AppHelper.pageSelectDefault(session, db, qi, query));
                        AppHelper.appendText(out,
                           AppHelper.pagerTotalsHtml(session, qi,
                             AppHelper.translate(session, "Total")+ " "+AppHelper.translate(session, "Records"),
                             AppHelper.formatCount((double)count)
                           )
                        );
                }

                if(rpMode == 2){
                    // The Totals element is written only when at least one row came back, while
                    // the root is closed in every case.
                    if(count > 0) AppHelper.appendText(out,"<Totals " 
                        + "   Name=\"Total Budgets\" Value=\"" + AppHelper.formatCount((double)count)+ "\"/>");

                    AppHelper.appendText(out,"</data>" );
                }

                if(rpMode == 3){
                    // recordcount is the number of rows read from the limited query, so it counts
                    // this page only, not every matching budget.
                    AppHelper.appendText(out,"],\"recordcount\":\""+count+"\" " +"}" );
                }
                // The record count and CSV page navigation are appended only when the session is
                // not in headless mode, leaving plain rows otherwise.
                if(rpMode == 8 && !session.headlessMode){
                    AppHelper.appendText(out,"\nRecordCount:,"+count+"\n");
                    AppHelper.appendText(out,AppHelper.buildPageNavCsv(session, db, qi, query));
                }

                rs.refreshRows();

            break;

            // Modes 4 and 5 append nothing, so writeOutput receives an empty buffer for them.
            case 4:
            case 5:
            break;

            default:
            // Builds the filter form: a search box for this page, a location change handler for
            // modules "60,63", a date range whose defaults come from dateFromParts(-1,0,0) and
            // dateFromParts(1,0,0), and a Description field prefilled from the request.
            AppHelper.appendSearchBox(out, session, currentPage, new String[0]);
            AppHelper.addLocationOnChange(out, session, "60,63");
            AppHelper.appendDateRangeWithTime(out, session, "", "", AppHelper.dateFromParts(-1,0,0), "", AppHelper.dateFromParts(1,0,0), "", false, false);
            AppHelper.appendTextInput(out, session,"Description", AppHelper.isNotNullString(AppHelper.getParam(request, "Description")) ? AppHelper.getParamValue(request, "Description") : "", AppHelper.translate(session, "Description"));		
            AppHelper.appendSearchBox(out, session, currentPage, 4 );
            
            break;
        }

        // Runs for every branch, with rpMode passed along alongside the buffer and a translated
        // "View Budgets" title.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " " + AppHelper.translate(session, "Budgets"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name given in the WebServlet annotation.
        return "Fin_BudgetView";
    }
}
