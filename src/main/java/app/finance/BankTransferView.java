/*
 * Lists bank-to-bank fund transfers as an HTML table, XML, JSON or CSV, or shows the search form
 * that requests them, with the rpMode request value choosing which. For the four report modes,
 * request parameters and session restrictions are gathered into a filter map. That map goes to
 * DefaultReport.bankTransfersQuery, and the pager's hint and limit clause are wrapped around the
 * result. One pass over the rows writes each record in the chosen format and sums amounts per
 * currency. After the rows come the record count, paging data and one total per currency.
 * Everything is built in a single StringBuilder and sent through AppHelper.writeOutput once at the
 * end.
 */
package app.finance;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Both the plain name and the ".jsp" name reach this servlet, so links written either way open the
 * same page.
 */
@WebServlet(name = "Fin_BankTransferView", urlPatterns = {"/Fin_BankTransferView", "/Fin_BankTransferView.jsp"})
public class BankTransferView extends BaseServlet {

    // Every branch only appends to the local output buffer, and the single writeOutput call after
    // the switch sends it. For rpMode 4 and 5 the buffer stays empty but writeOutput is still
    // called with the title and mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector con, SessionSettings sessionSettings) {
        // The session check and then the module access check run before any parameter is read or
        // any query is built.
        AppHelper.checkSession(request, response, sessionSettings, con);
        
        AppHelper.checkModuleAccess(request, sessionSettings, con, "119", true);
        
        // The script name is used only by the search form branch, as the form target and in its
        // footer.
        String pageName = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        // Values 1, 2, 3 and 8 share the report branch and differ only in the text they append.
        // Values 4 and 5 append nothing, and any other value falls to the search form.
        int rpMode = AppHelper.getRequestInt(request, "rpMode");
        // Counts the rows written. It supplies the SN value, decides whether a JSON record needs a
        // leading comma, and gives the record count in every footer.
        int i = 0;
        String startDate = "";
        String stopDate = "";
        String sql = "";
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                // The helper's date range is taken first and may be blanked just below when date
                // filtering is switched off.
                startDate = AppHelper.startDate(request, sessionSettings);
                stopDate = AppHelper.stopDate(request, sessionSettings);
                String DateObject = "";
                
                // With no DateObject sent, filtering uses the value date. The search form offers
                // "DateTransfered", "DateTime" and "-1" for this parameter.
                DateObject = "DateTransfered";
                if (AppHelper.hasText(AppHelper.requestParam(request, "DateObject"))) {
                    DateObject = AppHelper.requestText(request, "DateObject");
                }
                // Blanking both dates keeps the startDate and stopDate keys out of the filter map.
                // DateObject itself is still put, so a request with DateObject=-1 sends DateObject
                // "-1" and no dates.
                if (DateObject.equalsIgnoreCase("-1")) // no date filtering
                {
                    startDate = "";
                    stopDate = "";
                }
                
                String ID = "";
                // Each optional parameter is read only when isPresent reports it, and otherwise
                // stays "". The later hasText checks then decide whether it becomes a filter
                // entry.
                if (AppHelper.isPresent(AppHelper.requestParam(request, "ID"))) {
                    ID = AppHelper.requestText(request, "ID");
                }
                
                String UserID = "";
                if (AppHelper.isPresent(AppHelper.requestParam(request, "UserID"))) {
                    UserID = AppHelper.requestText(request, "UserID");
                } 
                
                String Currency = "";
                if (AppHelper.isPresent(AppHelper.requestParam(request, "Currency"))) {
                    Currency = AppHelper.requestText(request, "Currency");
                }
                
                String Amount = "";
                if (AppHelper.isPresent(AppHelper.requestParam(request, "Amount"))) {
                    Amount = AppHelper.requestText(request, "Amount");
                }
                
                String Notes = "";
                if (AppHelper.isPresent(AppHelper.requestParam(request, "Notes"))) {
                    Notes = AppHelper.requestText(request, "Notes");
                }
                
                String BankAccID = "";
                if (AppHelper.isPresent(AppHelper.requestParam(request, "BankAccID"))) {
                    BankAccID = AppHelper.requestText(request, "BankAccID");
                }
                
                // The request parameter and the filter key are both "RefNo"; only the local
                // variable is named TRNo.
                String TRNo = "";
                if (AppHelper.isPresent(AppHelper.requestParam(request, "RefNo"))) {
                    TRNo = AppHelper.requestText(request, "RefNo");
                } 
                
                // The location filter text decides below whether a single LocationID or a
                // LocationIDs list is sent.
                String locQry = AppHelper.locationFilter(request, sessionSettings, con);
                // A raw map of string keys to string values, read by
                // DefaultReport.bankTransfersQuery. Later puts under the same key replace earlier
                // ones.
                Map filters = new HashMap();
                if (AppHelper.hasText(ID)) {
                    filters.put("ID", ID);
                }
                if (AppHelper.hasText(BankAccID)) {
                    filters.put("BankAccID", BankAccID);
                }
                if (AppHelper.hasText(locQry)) {
                    // A comma marks a list. For example, "3,7" is stored under LocationIDs, while
                    // "3" is stored under LocationID.
                    if (locQry.contains(",")) {
                        filters.put("LocationIDs", locQry);
                    } else {
                        filters.put("LocationID", locQry);
                    }
                }
                // A comma list taken from locQry stands when all its locations are allowed; else
                // allowedLocations takes the same "LocationIDs" key. A single LocationID put above is
                // left in place alongside it.
                if (AppHelper.hasText(sessionSettings.allowedLocations) && !(filters.containsKey("LocationIDs") && AppHelper.allInCsv(locQry, sessionSettings.allowedLocations))) {
                    // For example, with locQry "4" and allowedLocations "1,2", the map ends up
                    // with LocationID "4" and LocationIDs "1,2" together.
                    filters.put("LocationIDs", sessionSettings.allowedLocations);
                }
                if (AppHelper.hasText(Amount)) {
                    filters.put("Amount", Amount);
                }
                if (AppHelper.hasText(UserID)) {
                    filters.put("UserID", UserID);
                }
                if (AppHelper.hasText(Notes)) {
                    filters.put("Notes", Notes);
                }
                if (AppHelper.hasText(TRNo)) {
                    filters.put("RefNo", TRNo);
                }
                if (AppHelper.hasText(Currency)) {
                    filters.put("Currency", Currency);
                }
                if (AppHelper.hasText(startDate)) {
                    filters.put("startDate", startDate);
                }
                if (AppHelper.hasText(stopDate)) {
                    filters.put("stopDate", stopDate);
                }
                if (AppHelper.hasText(DateObject)) {
                    filters.put("DateObject", DateObject);
                }
                
                // without permission 244 only the current user's transfers are listed
                if (!sessionSettings.hasPermission(244)) {
                    // This put comes after the request's UserID, so it replaces any user chosen in
                    // the form. For example, user 15 asking for UserID=3 still gets UserID "15".
                    filters.put("UserID", sessionSettings.getUserId() + "");
                }
                // Only a positive LastUpdate is sent; zero or a negative value adds no key.
                int LastUpdate = AppHelper.requestIntValue(request, "LastUpdate");
                if (LastUpdate > 0) {
                    filters.put("LastUpdate", LastUpdate + "");
                }
                // The ordering key is always "1", whatever the request holds.
                filters.put("orderby", "1");
                // The pager gives the select hint put after SELECT and the limit clause added
                // below. The page navigation helpers later receive the same sql string.
                QueryInfo qi = AppHelper.createPager(request, sessionSettings);
                // The query body is built from the BankTransRevertionLimit setting, read through
                // getSettingOrZero, and the filter map.
                sql = "SELECT " + qi.selectHint()
                        + DefaultReport.bankTransfersQuery(sessionSettings.getSettingOrZero("BankTransRevertionLimit"), filters);

                // The limit clause goes last, so the rows returned and the count in i cover only
                // the current page.
                sql = sql + " " + qi.limitClause;
                ResultSetWrapper rs = con.query(sql);
                i = 0;
                boolean show = false;
                int cnt = 0;
                // Permission 204 is one of the conditions for showing the cancel link on a row.
                boolean hasAccessToLocation = sessionSettings.hasPermission(204);
                if (hasAccessToLocation) {
                    cnt = 1;
                }
                // Each mode writes its header or opening before the loop. The HTML header adds the
                // location column under the same getLocationMode()==1 test used for each row, so
                // header and cells stay aligned.
                if (rpMode == 1) {
                    AppHelper.appendText(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >");
                    AppHelper.appendText(output, "<thead><tr><th class=\"notaggregateable\" >ID</th><th st=\"3\">" + AppHelper.translateText(sessionSettings, "Date") + "</th>");
                    AppHelper.appendText(output, "<th st=\"0\">" + AppHelper.translateText(sessionSettings, "Type") + "</th>");
                    AppHelper.appendText(output, "<th st=\"0\">" + AppHelper.translateText(sessionSettings, "IN/OUT") + " ID</th>");
                    AppHelper.appendText(output, "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(sessionSettings, "Amount") + "</th>");
                    AppHelper.appendText(output, "<th st=\"1\">" + AppHelper.translateText(sessionSettings, "Bank Account") + " ID</th>");
                    AppHelper.appendText(output, "<th st=\"0\">" + AppHelper.translateText(sessionSettings, "Bank Name") + "</th>");
                    AppHelper.appendText(output, "<th st=\"0\">" + AppHelper.translateText(sessionSettings, "Account Number") + "</th> ");
                    AppHelper.appendText(output, "<th st=\"0\">" + AppHelper.translateText(sessionSettings, "RefNo") + "</th>");
                    AppHelper.appendText(output, "<th st=\"5\">" + AppHelper.translateText(sessionSettings, sessionSettings.getUserLabel()) + " ID</th>");
                    AppHelper.appendText(output, "<th st=\"4\">" + AppHelper.translateText(sessionSettings, "Date/Time") + " " + AppHelper.translateText(sessionSettings, "Registered") + "</th>");
                    AppHelper.appendText(output, (sessionSettings.getLocationMode()==1? ("<th st=\"0\">" + AppHelper.translateText(sessionSettings, sessionSettings.getLocationLabel()) + " ID</th>") : ""));
                    AppHelper.appendText(output, "<th st=\"0\">" + AppHelper.translateText(sessionSettings, "Notes") + "</th>");
                    AppHelper.appendText(output, "</tr>");
                    AppHelper.appendText(output, "</thead>");
                    AppHelper.appendText(output, "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML root <data> is opened here with the page navigation inside it, and
                    // it is closed only after the totals.
                    AppHelper.appendText(output, "<data>" + AppHelper.buildPageNavXml(sessionSettings, con, qi, sql));
                }
                if (rpMode == 3) {
                    // The JSON object opens with status and paging fields, then the records array.
                    // The array is closed at the footer, the currency totals follow as further
                    // keys, and the object closes last.
                    AppHelper.appendText(output, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(sessionSettings, con, qi, sql) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // The 17 CSV column names are in the same order as the 17 fields each row
                    // writes below.
                    AppHelper.appendText(output, "ID,DateTransfered,DateTime,Currency,Amount,BankAccID,BankName,AccName,AccNumber,AccType,RefNo,Type,INOUTID,UserID,UserStaffName,LocationID,Notes");
                    AppHelper.appendText(output, "\n");
                }
                // Keyed by the row's integer currency code, with one CurrencyTotals per currency.
                // Entries are created on first sight in the loop.
                Map currencyTotals = new HashMap();
                while (rs.next()) {
                    if (show) {
                        show = false;
                    } else {
                        show = true;
                    }
                    // The counter rises before any row output, so SN starts at 1 and only the
                    // first JSON record has no leading comma.
                    i++;
                    boolean isAvailable = false;
                    boolean editable = false;
                    boolean userEditable = false;
                    // A row gets the cancel link only if all of these hold: the session has
                    // permission 204, the row's LocationID equals the session location or the
                    // session user id is 1, and the row's Editable is 1. For example, user 1 with
                    // permission 204 sees the link on any row with Editable=1, in any location.
                    if ((hasAccessToLocation && ((rs.getInt("LocationID") == sessionSettings.getLocationId()) || (sessionSettings.getUserId()==1)) )
                    		&& (rs.getInt("Editable") ==1))  { 
                        editable = true;
                    }
                    if ( rs.getInt("Editable") ==1 && (  rs.getInt("UserID")== sessionSettings.getUserId())) {
                    	userEditable = true;
                    }

                    if (rpMode == 1) {
                        // The ID cell carries a link to Fin_BankTransferDel.jsp with the row ID
                        // when the row is editable; otherwise the cell holds only the ID.
                        AppHelper.appendText(output, "<tr><td>" + rs.getString("ID")
                                + (editable ? "<a href=\"Fin_BankTransferDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\""+AppHelper.translateText(sessionSettings, "Cancel")+" "+AppHelper.translateText(sessionSettings, "this")+" "+AppHelper.translateText(sessionSettings, "record")+"\" "
                                        + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "")
                                + "</td>");
                        // The value date is formatted from DateTransfered plus DateTime_. The
                        // registered date/time cell below joins DateTime and DateTime_ with a
                        // space before formatting, and every format uses these same two recipes.
                        AppHelper.appendText(output, "\t\t<td>" + AppHelper.formatDateValue(sessionSettings.timeZoneOffset, 
                                sessionSettings.getDateFormat(), rs.getString("DateTransfered"), rs.getString("DateTime_")) + "</td>\t\n");
                        // Type 0 is shown as IN and any other value as OUT, here and in the XML,
                        // JSON and CSV branches.
                        AppHelper.appendText(output, "<td>" +  (rs.getInt("Type")==0 ? "IN" : "OUT") + "</td>\t\n");
                        AppHelper.appendText(output, "<td>" + rs.getString("INOUTID") + "</td>");
                        // In HTML the amount is shown with its currency symbol. XML and JSON give
                        // formatDouble output with the symbol in a separate field, and CSV writes
                        // the raw double.
                        AppHelper.appendText(output, "\t\t<td>" + AppHelper.formatAmount((rs.getDoubleValue("Amount")), sessionSettings.getCurrencySymbol(rs.getInt("Currency"))) + "</td>");
                        AppHelper.appendText(output, "\t\t<td>" + rs.getString("BankAccID") + " : " + AppHelper.escapeXmlAttr(rs.getString("AccName")) + "</td>");
                        AppHelper.appendText(output, "<td>" + AppHelper.escapeXmlAttr(rs.getString("BankName")) + "</td>");
                        AppHelper.appendText(output, "<td>" + AppHelper.escapeXmlAttr(rs.getString("AccNumber")) + "</td>");
                        AppHelper.appendText(output, "<td>" + AppHelper.escapeXmlAttr(rs.getString("RefNo")) + "</td>");
                        AppHelper.appendText(output, "<td>" + rs.getString("UserID") + ": " + AppHelper.escapeXmlAttr(sessionSettings.getUserName(rs.getInt("UserID"))) + "</td>");
                        AppHelper.appendText(output, "<td>" + AppHelper.formatDateTime(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "</td>");           
                        AppHelper.appendText(output, (sessionSettings.getLocationMode()==1? ("<td>" + rs.getString("LocationID") + "</td>") : ""));
                        AppHelper.appendText(output, "<td>" + AppHelper.escapeXmlAttr(rs.getString("Notes")) + "</td>");
                        AppHelper.appendText(output, "</tr>");
                    }
                    if (rpMode == 2) {
                        // Each row becomes one self-closing Result element. Every text column goes
                        // through escapeXmlAttr, while IDs and formatted values are written as
                        // they come.
                        AppHelper.appendText(output, "<Result SN=\"" + i + "\" " + "ID=\"" + rs.getString("ID") + "\" " 
                                + "DateTransfered=\"" + AppHelper.formatDateValue(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("DateTransfered"), rs.getString("DateTime_")) + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(sessionSettings.timeZoneOffset,sessionSettings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" " 
                                + "Currency=\"" + sessionSettings.getCurrencySymbol(rs.getInt("Currency")) + "\" " 
                                + "Amount=\"" + AppHelper.formatDouble((rs.getDoubleValue("Amount"))) + "\" " 
                                + "BankAccID=\"" + rs.getString("BankAccID") + "\" " 
                                + "BankName=\"" + AppHelper.escapeXmlAttr(rs.getString("BankName")) + "\" " 
                                + "AccName=\"" + AppHelper.escapeXmlAttr(rs.getString("AccName")) + "\" "   
                                + "AccNumber=\"" + AppHelper.escapeXmlAttr(rs.getString("AccNumber")) + "\" " 
                                + "AccType=\"" + AppHelper.escapeXmlAttr(rs.getString("AccType")) + "\" " 
                                + "RefNo=\"" + AppHelper.escapeXmlAttr(rs.getString("RefNo")) + "\" " 
                                + "Type=\"" + (rs.getInt("Type")==0 ? "IN" : "OUT") + "\" " 
                                + "INOUTID=\"" + rs.getString("INOUTID") + "\" " 
                                + "UserID=\"" + rs.getString("UserID") + "\" " 
                                + "UserStaffName=\"" + AppHelper.escapeXmlAttr(sessionSettings.getUserName(rs.getInt("UserID"))) + "\" " 
                                + "LocationID=\"" + rs.getString("LocationID") + "\" " 
                                + "Notes=\"" + AppHelper.escapeXmlAttr(rs.getString("Notes")) + "\" " 
                                + "/>\t");
                    }
                    if (rpMode == 3) {
                        // Each record is an object whose values are all JSON strings, including SN
                        // and Amount. Name, reference, staff name and notes pass through
                        // escapeJsonString.
                        AppHelper.appendText(output, ((i == 1) ? "" : ",") + "{" 
                                + "\"SN\":\"" + i + "\" " 
                                + ",\"ID\":\"" + rs.getString("ID") + "\" " 
                                + ",\"DateTransfered\":\"" + AppHelper.formatDateValue(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("DateTransfered"), rs.getString("DateTime_")) + "\" " 
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" " 
                                + ",\"Currency\":\"" + sessionSettings.getCurrencySymbol(rs.getInt("Currency")) + "\" " 
                                + ",\"Amount\":\"" + AppHelper.formatDouble((rs.getDoubleValue("Amount"))) + "\" "
                                + ",\"BankAccID\":\"" + rs.getString("BankAccID") + "\" " 
                                + ",\"BankName\":\"" + AppHelper.escapeJsonString(rs.getString("BankName")) + "\" " 
                                + ",\"AccName\":\"" + AppHelper.escapeJsonString(rs.getString("AccName")) + "\" " 
                                + ",\"AccNumber\":\"" + rs.getString("AccNumber") + "\" " 
                                + ",\"AccType\":\"" + rs.getString("AccType") + "\" " 
                                + ",\"RefNo\":\"" + AppHelper.escapeJsonString(rs.getString("RefNo")) + "\" " 
                                + ",\"Type\":\"" + (rs.getInt("Type")==0 ? "IN" : "OUT") + "\" " 
                                + ",\"INOUTID\":\"" + rs.getString("INOUTID") + "\" " 
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" " 
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsonString(sessionSettings.getUserName(rs.getInt("UserID"))) + "\" " 
                                + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" " 
                                + ",\"Notes\":\"" + AppHelper.escapeJsonString(rs.getString("Notes")) + "\" " 
                                + "");

                        AppHelper.appendText(output, "}");
                    }
                    if (rpMode == 8) {
                        // Text columns pass through escapeCsvField. The amount is joined as a Java
                        // double, so 1500 is written as "1500.0".
                        AppHelper.appendText(output, "" + rs.getString("ID") + "," 
                                + AppHelper.formatDateValue(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("DateTransfered"), rs.getString("DateTime_")) + "," 
                                + AppHelper.formatDateTime(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "," 
                                + sessionSettings.getCurrencySymbol(rs.getInt("Currency")) + "," 
                                + (rs.getDoubleValue("Amount")) + "," 
                                + rs.getString("BankAccID") + "," 
                                + AppHelper.escapeCsvField(rs.getString("BankName")) + ","
                                + AppHelper.escapeCsvField(rs.getString("AccName")) + ","
                                + rs.getString("AccNumber") + ","                      
                                + rs.getString("AccType") + ","                      
                                + AppHelper.escapeCsvField(rs.getString("RefNo")) + ","
                                + ((rs.getInt("Type")==0 ? "IN" : "OUT")) + ","
                                + rs.getString("INOUTID") + ","
                                + rs.getString("UserID") + ","
                                + AppHelper.escapeCsvField(sessionSettings.getUserName(rs.getInt("UserID"))) + ","
                                + rs.getString("LocationID") + ","
                                + AppHelper.escapeCsvField(rs.getString("Notes")));

                        AppHelper.appendText(output, "\n");
                    }
                    // The amount is added to slot 2 of its currency's totals in every mode,
                    // including the HTML table. With cexRate fixed at 1.0 the sum is the plain
                    // amount; for example, currency 1 rows of 100 and 50 give 150 at slot 2.
                    double amt2 = 0.0D;
                    {
                        float cexRate = 1.0F;
                        int curCode = rs.getInt("Currency");
                        // The int code is boxed to Integer for both get and put, so rows with the
                        // same code reach the same entry.
                        CurrencyTotals currencyTotal = (CurrencyTotals) currencyTotals.get(curCode);
                        if (currencyTotal == null) {
                            currencyTotal = new CurrencyTotals(curCode);
                            currencyTotals.put(curCode, currencyTotal);
                        }
                        amt2 = ((rs.getDoubleValue("Amount") * cexRate));
                        currencyTotal.add(2, amt2);
                    }
                }
                rs.refreshRows();
                // The HTML footer closes the table and adds the page selector. It then adds a
                // "Total Records" line taken from i, which counts the rows on this page.
                if (rpMode == 1) {
                    AppHelper.appendText(output, "</tbody></table></div>");
                    AppHelper.appendText(output, AppHelper.pageSelectDefault(sessionSettings, con, qi, sql));
                    AppHelper.appendText(output, AppHelper.pagerTotalsHtml(sessionSettings, qi, AppHelper.translateText(sessionSettings, "Total") + " " + AppHelper.translateText(sessionSettings, "Records"), AppHelper.formatDouble((double) i)));
                }
                // The XML record count is an empty-currency Totals element placed before the
                // per-currency ones.
                if (rpMode == 2) {
                    AppHelper.appendText(output, "<Totals Currency=\"\" Name=\"Total Records\" Value=\""  + AppHelper.formatDouble((double) i) + "\"/>");
                }
                // This closes the records array; recordcount and the per-currency totals that
                // follow stay inside the outer object.
                if (rpMode == 3) {
                    AppHelper.appendText(output, "],\"recordcount\":\"" + i + "\" ");
                }
                // In headless mode the CSV holds only the header and data rows, with no record
                // count, page navigation or totals.
                if (rpMode == 8 && !sessionSettings.headlessMode) {
                    AppHelper.appendText(output, "\nRecordCount:,"  + i + "\n");
                    AppHelper.appendText(output, AppHelper.buildPageNavCsv(sessionSettings, con, qi, sql));
                }
                // The raw map is iterated with a cast consumer, and HashMap order decides which
                // currency total comes first. Each entry is reset after it is written, and the map
                // is cleared afterwards.
                currencyTotals.forEach((BiConsumer<Integer, CurrencyTotals>) (currencyKey, currencyTotal) -> {
                    if (rpMode == 1) {
                        AppHelper.appendText(output, AppHelper.totalsHtml( sessionSettings,
                                AppHelper.translateText(sessionSettings, "Total"), AppHelper.formatAmount(currencyTotal.amountAt(2), sessionSettings.getCurrencySymbol(currencyTotal.currencyId()))));
                    }
                    if (rpMode == 2) {
                        // The XML total is written with formatAmountDigits at 2 digits, and the
                        // symbol goes in the Currency attribute.
                        AppHelper.appendText(output, "<Totals    Name=\"Total\"  " + "Currency=\""+sessionSettings.getCurrencySymbol(currencyTotal.currencyId())+"\" " + " Value=\""  + AppHelper.formatAmountDigits(currencyTotal.amountAt(2), 2) + "\"/> \n");
                    }
                    if (rpMode == 3) {
                        // The JSON key joins "Total" and the currency id, so currency 2 gives
                        // "Total2". Its value is the amount formatted with that currency's symbol.
                        AppHelper.appendText(output, ",\"Total" + currencyTotal.currencyId() + "\":\"" + AppHelper.formatAmount(currencyTotal.amountAt(2), sessionSettings.getCurrencySymbol(currencyTotal.currencyId())) + "\" ");
                    }
                    if (rpMode == 8) {
                        if (!sessionSettings.headlessMode) {
                            // The CSV total line has the form "Total<id>:," followed by the
                            // formatted amount in double quotes.
                            AppHelper.appendText(output, "Total" + currencyTotal.currencyId() + ":," + "\"" + AppHelper.formatAmount(currencyTotal.amountAt(2), sessionSettings.getCurrencySymbol(currencyTotal.currencyId())) + "\"" + "\n");
                        }
    
                    }
                    currencyTotal.reset();

                    
                });
                currencyTotals.clear();


                // The XML and JSON closings come after the totals so that the totals sit inside
                // the root element or object.
                if (rpMode == 2) {

                    AppHelper.appendText(output, "</data>");
                }
                if (rpMode == 3) {

                    AppHelper.appendText(output, "}");
                }
            
                break;
            // Modes 4 and 5 append nothing here.
            case 4:
                
                break;
            case 5:

                break;
            default:
                // The search form submits back to this page. Its hidden autosubmit field is "1"
                // only when the incoming request carried a non-empty autosubmit.
                AppHelper.writeFormHeader(output, sessionSettings, pageName, new String[]{"autosubmit", 
                    ((AppHelper.hasText(AppHelper.requestParam(request, "autosubmit"))) ? "1" : "")});
                
                
                // The location picker shows the requested LocationID, or nothing when none was
                // sent.
                AppHelper.writeLocationPicker(output, sessionSettings, "" + (AppHelper.isPresent(AppHelper.requestParam(request, "LocationID")) ? AppHelper.requestText(request, "LocationID") : ""), true);
                
                
                AppHelper.appendFilterHeader(request, output, sessionSettings);
                // The DateObject radio values match what the report branch reads: DateTransfered,
                // DateTime, and -1 to ignore dates. The value-date option is marked checked in the
                // markup whatever the request held.
                AppHelper.writeFormGroup( output, sessionSettings,
                        AppHelper.translateText(sessionSettings, "Date") + " " + AppHelper.translateText(sessionSettings, "parameter") + " " 
                        + AppHelper.translateText(sessionSettings, "to") + " " + AppHelper.translateText(sessionSettings, "use")
                        , "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  "
                        + "checked   "
                        + " />" + AppHelper.translateText(sessionSettings, "Value") + " " + AppHelper.translateText(sessionSettings, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "
                        + "/>" + AppHelper.translateText(sessionSettings, "Date") + " " + AppHelper.translateText(sessionSettings, "Written") + " " + "\n"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  "
                        + "/>" + AppHelper.translateText(sessionSettings, "None") + "/" + AppHelper.translateText(sessionSettings, "Ignore") + " " + AppHelper.translateText(sessionSettings, "Date") + "");

                // Each input is named after the parameter the report branch reads and is prefilled
                // from the current request, so values sent to the page reappear in the form.
                AppHelper.writeTextInput(output, sessionSettings, "ID", AppHelper.isPresent(AppHelper.requestParam(request, "ID")) ? AppHelper.requestText(request, "ID") : "", "ID");
                
                // The currency selector is preset to the requested Currency, or left empty.
                AppHelper.addCurrencySelectValue(output, sessionSettings, AppHelper.isPresent(AppHelper.requestParam(request, "Currency")) ? AppHelper.requestText(request, "Currency") : "");
                
                AppHelper.writeTextInput(output, sessionSettings, "Amount", AppHelper.isPresent(AppHelper.requestParam(request, "Amount")) ? AppHelper.requestText(request, "Amount") : "", AppHelper.translateText(sessionSettings, "Amount"));

                // The bank account and user pickers post BankAccID and UserID, the same names read
                // when filtering.
                AppHelper.writePicker(output, sessionSettings, "bankaccountpicker", "BankAccID", AppHelper.isPresent(AppHelper.requestParam(request, "BankAccID")) ? AppHelper.requestText(request, "BankAccID") : "", AppHelper.translateText(sessionSettings, "Bank Account") + "-ID", new String[0]);

                AppHelper.writeTextInput(output, sessionSettings, "RefNo", AppHelper.isPresent(AppHelper.requestParam(request, "RefNo")) ? AppHelper.requestText(request, "RefNo") : "", AppHelper.translateText(sessionSettings, "Ref No"));

                AppHelper.writePicker(output, sessionSettings, "userpicker", "UserID", AppHelper.isPresent(AppHelper.requestParam(request, "UserID")) ? AppHelper.requestText(request, "UserID") : "", AppHelper.translateText(sessionSettings, sessionSettings.getUserLabel()) + "-ID", new String[0]);
                // The footer is written for the page name with the numeric mode 4.
                AppHelper.searchBoxFooterWithMode( output, sessionSettings,  pageName, 4);
                break;
        }

        // The page title is built from four separately translated words and passed with rpMode and
        // the buffer for output.
        AppHelper.writeOutput(request, response, con, sessionSettings, AppHelper.translateText(sessionSettings, "View") + " " + AppHelper.translateText(sessionSettings, "Bank to Bank") + " " + AppHelper.translateText(sessionSettings, "Fund") + " " + AppHelper.translateText(sessionSettings, "Transfers"), output, rpMode);
    }

    // Returns the same name given to the servlet in its annotation.
    @Override
    public String getServletInfo() {
        return "Fin_BankTransferView";
    }
}
