/*
 * Renders the sales journal page either as a search form or as query results, chosen by the rpMode
 * request parameter: 1 gives an HTML table, 2 XML, 3 JSON and 8 CSV. In result modes, the
 * request's search fields and the session's location rules are gathered into a filter map. That
 * map goes to DefaultReport.journalSql with a pager hint and a limit, and each row is appended to
 * one StringBuilder while amount totals build up per currency. After the rows, the code appends
 * the mode's footer, record count and currency totals, and writeOutput sends the buffer. A
 * non-empty del parameter switches the query to deleted entries and turns off the cancel links.
 */
package app.sales;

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

@WebServlet(name = "Sales_JournalView", urlPatterns = {"/Sales_JournalView", "/Sales_JournalView.jsp"})
public class SalesJournalView extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Declared outside the switch because writeOutput at the end also receives it, whichever
        // branch ran.
        int rpMode;
        // The session check and the module access check both run before any parameter is read or
        // any output is built.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "19", true);
        boolean del = false;
        // Any non-blank del value enables deleted mode, but only after a second access check with
        // code "227". The flag then reaches journalSql, the print links and the form's hidden
        // input.
        if (AppHelper.isNotBlank(AppHelper.getParam(request, "del"))) {
            AppHelper.checkModuleAccess(request, session, db, "227", true);            
            del = true;
        }
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder ret = new StringBuilder();
        // Modes 1, 2, 3 and 8 run the query. Modes 4 and 5 leave the buffer empty. Any other value
        // renders the search form.
        rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:            
            case 8:
                String startDate = AppHelper.startDate(request,session);
                String stopDate = AppHelper.stopDate(request,session);
                String locationID = AppHelper.locationFilter(request, session,db);
                // Option 1 converts each amount with the row's ToGCRate and pools every row under
                // currency id 0. Any other value keeps each row's own Currency column.
                int currency = AppHelper.getCurrencyOption(request);
                // Each field stays empty unless the request carries a non-null value for it. Empty
                // fields are skipped below, so an absent search field never becomes a filter key.
                String custflt = "", cust = "", type = "", radet = "", issuedby = "", remarks = "", rcptid = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    rcptid = AppHelper.getRequestText(request, "ID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID"))) {
                    cust = AppHelper.getRequestText(request, "CustomerID");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
                    custflt = AppHelper.getRequestText(request, "Currency");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Amount"))) {
                    radet = AppHelper.getRequestText(request, "Amount");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Remarks"))) {
                    remarks = AppHelper.getRequestText(request, "Remarks");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Type"))) {
                    type = AppHelper.getRequestText(request, "Type");
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Issuedby"))) {
                    issuedby = AppHelper.getRequestText(request, "Issuedby");
                }                
                Map<String, String> filter = new HashMap<>();
                if (AppHelper.isNotBlank(rcptid)) {
                    filter.put("ID", rcptid);
                }
                if (AppHelper.isNotBlank(cust)) {
                    filter.put("CustomerID", cust);
                }
                if (AppHelper.isNotBlank(locationID)) {
                    // A comma marks a list of locations, which is stored under LocationIDs instead
                    // of LocationID. For example, "3,5" gives LocationIDs="3,5" and "3" gives
                    // LocationID="3".
                    if (locationID.contains(",")) {
                        filter.put("LocationIDs", locationID);
                    } else {
                        filter.put("LocationID", locationID);
                    }
                }
                // The session's allowed list is written to LocationIDs unless a LocationIDs list
                // is already present and allInCsv accepts it against the allowed list. For
                // example, with allowed "1,2,3" and a chosen single "4", LocationID stays "4" and
                // LocationIDs becomes "1,2,3".
                if (AppHelper.isNotBlank(session.allowedLocations) && !(filter.containsKey("LocationIDs") && AppHelper.allInCsv(locationID, session.allowedLocations))) {
                    filter.put("LocationIDs", session.allowedLocations);
                }
                if (AppHelper.isNotBlank(radet)) {
                    filter.put("Amount", radet);
                }
                if (AppHelper.isNotBlank(issuedby)) {
                    filter.put("Issuedby", issuedby);
                }
                if (AppHelper.isNotBlank(type)) {
                    filter.put("Type", type);
                }
                if (AppHelper.isNotBlank(remarks)) {
                    filter.put("Remarks", remarks);
                }
                if (AppHelper.isNotBlank(custflt)) {
                    filter.put("Currency", custflt + "");
                }
                if (AppHelper.isNotBlank(startDate)) {
                    filter.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    filter.put("stopDate", stopDate);
                }
                // Only a positive value becomes a LastUpdate filter, so zero leaves the filter
                // out.
                int lastUpdateId = AppHelper.getAbsIntParam(request,"LastUpdate");
                if (lastUpdateId > 0) {            
                  filter.put("LastUpdate", lastUpdateId+"");
                }  
                
                // The same orderby value is used by the query servlet's getCoreSql.
                filter.put("orderby", "1");
                // The pager supplies a hint placed right after SELECT and a limitClause appended
                // at the end. The limited SQL is run once here and is also passed to the
                // page-navigation builders.
                QueryInfo qQueryInfo = AppHelper.createPager(request, session);
                String qSql = "SELECT " + qQueryInfo.selectHint() + DefaultReport.journalSql(session.getSettingOrZero("JournalRevertionLimit"), del, filter, session);
                String qSqlCount = qSql + " " + qQueryInfo.limitClause;
                ResultSetWrapper rs = db.query(qSqlCount);
                int counter = 0;
                int evenodd = 0;
                // Editing rights follow access check 149 and are forced off in deleted mode,
                // whatever that check returns.
                boolean sowamount = session.isAccessAllowed(149) ? true : false;
                boolean allowEdit = sowamount ? true : false;
                if (del) {
                    allowEdit = false;
                }
                // The location header is added only when getMultiOfficeLocation() is 1, matching
                // the conditional location cell in each row.
                if (rpMode == 1) {
                    AppHelper.appendString(ret, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + AppHelper.translate(session,"Date/Time") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session,session.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(session,"Date") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session,"Type") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session,"Amount") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session,"Remarks") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(session,"Issued by") + "</th>" + (session.getMultiOfficeLocation() == 1 ? "<th  st=\"1\">" + session.getOfficeLocationLabel() + "</th>" : "") + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {                    
                    // Opens the XML root with page navigation built from the limited SQL. The
                    // matching </data> is appended after the totals.
                    AppHelper.appendString(ret, "<data>" + AppHelper.buildPageNavXml(session,db,qQueryInfo,qSqlCount));
                }
                if (rpMode == 3) {
                    // Opens the JSON object with status and page navigation and starts the records
                    // array. The array is closed before recordcount, and the object is closed
                    // after the totals.
                    AppHelper.appendString(ret, "{\"status\":\"1\""+AppHelper.buildPageNavJson(session,db,qQueryInfo,qSqlCount)+",\"records\":[");
                }
                if (rpMode == 8) {
                    // The header's column order matches the fields appended for each CSV row
                    // below.
                    AppHelper.appendString(ret, "ID,Date,DateTime,CustomerID,CustomerName,Type,Currency,Amount,Remarks,Issuedby,IssuedbyStaffName,LocationID,Location");
                    AppHelper.appendString(ret, "\n");
                }

                // Keyed by currency id, with one CurrencyTotals created the first time a row of
                // that currency appears.
                Map<Integer, CurrencyTotals> amountOfund = new HashMap<>();
                CurrencyTotals tot;
                while (rs.next()) {
                    if (evenodd == 1) {
                        evenodd = 0;
                    } else {
                        evenodd = 1;
                    }
                    // counter gives each row its SN, decides whether a JSON comma is needed, and
                    // becomes the record count in every footer.
                    counter++;
                    boolean editable = false;
                    // A row is editable only when editing is allowed, the row's LocationID equals
                    // the session location or the user id is 1, and the row's Editable column is
                    // 1. Deleted mode overrides all of this.
                    if(allowEdit && (rs.getInt("LocationID")==session.getLocationId()||session.getUserId() == 1) && rs.getInt("Editable")==1) 
                        editable = true;                    
                    if (del) {
                        editable = false;
                    } 
                    int currencyId = 0;
                    float toGCRate = 1; 
                    // In option 1, currencyId stays 0 and the rate comes from the row. For
                    // example, an Amount of 100 with a ToGCRate of 0.5 adds 50 under id 0.
                    // Otherwise the rate stays 1 and rows are grouped by their Currency column.
                    switch (currency) {
                        case 1:
                            toGCRate = rs.getRoundedFloat("ToGCRate");
                            break;
                        default:
                            currencyId = rs.getInt("Currency");                            
                    }
                    tot =amountOfund.get(currencyId);
                    if(tot==null){
                        tot = new CurrencyTotals(currencyId);
                        amountOfund.put(currencyId, tot);
                    }
                    // Slot 1 holds the amount sum and is read back with amountAt(1) when the
                    // totals are written.
                    tot.addAmount(1, rs.getRoundedDouble("Amount")*toGCRate);
                    if (rpMode == 1) {
                        // The ID cell holds a print link carrying the del flag, plus a cancel link
                        // only when the row is editable. A CustomerID of 0 is shown as plain text;
                        // any other ID links to the customer details. Type 0 prints DEBIT and any
                        // other value prints CREDIT.
                        AppHelper.appendString(ret, "<tr>"
                                + "<td>" + rs.getString("ID") + "" + "              \t <a onclick=\"loadPrintPop('Sales_JournalPrinter.jsp?_durl=1&ID=" + rs.getString("ID") + "&del=" + (del ? "1" : "") + "','Print " + session.getFundNoteLabel() + " with ID:" + rs.getString("ID") + "')\" title=\"Print " + session.getFundNoteLabel() + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-print\"  /></a>" + (editable ? "<a href=\"Cust_TransRevert6.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"Cancel this " + session.getFundNoteLabel() + "\">" + "                     <i class=\"taskicon red fa fa-times \"  /></a>" : "") + "</td>"
                                + "\t    <td>" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") +" "+ rs.getString("DateTime_")) + "</td>"
                                + "<td>" + (rs.getInt("CustomerID") == 0 ? (rs.getString("CustomerID") + " : " + AppHelper.escapeHtml(rs.getString("CustomerNameMerged"))) : "                     <a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"Details of " + session.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">" + AppHelper.escapeHtml(rs.getString("CustomerNameMerged")) + "</a>") + "</td>\t\n"
                                + "<td>" + AppHelper.formatDateWithZone(session.timeZoneOffset, session.getDateFormat(),rs.getString("Date"),rs.getString("DateTime_")) + "</td>"
                                + "<td>" + (rs.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + "</td>"
                                + "\t\t<td>" + AppHelper.formatAmountCurrency(rs.getRoundedDouble("Amount")*toGCRate, session.getCurrencyHtmlEntityAt(currencyId)) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(rs.getString("Remarks")) + "</td>"
                                + "<td>" + rs.getString("Issuedby") + " : " + AppHelper.escapeHtml(session.getUserFirstName(rs.getInt("Issuedby"))) + "</td>" + (session.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("LocationID") + " : " + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>" : "") + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Text attributes go through escapeHtml, and the amount is converted by
                        // the same rate and formatted to 2 decimals.
                        AppHelper.appendString(ret, "<Result SN=\"" + counter + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Date=\"" + rs.getString("Date") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + AppHelper.escapeHtml(rs.getString("CustomerNameMerged")) + "\" "
                                + "Type=\"" + (rs.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + "\" "
                                + "Currency=\"" + session.getCurrencyHtmlEntityAt(currencyId) + "\" "
                                + "Amount=\"" + AppHelper.formatAmount(rs.getRoundedDouble("Amount")*toGCRate, 2) + "\" "
                                + "Remarks=\"" + AppHelper.escapeHtml(rs.getString("Remarks")) + "\" "
                                + "Issuedby=\"" + rs.getString("Issuedby") + "\" "
                                + "IssuedbyStaffName=\"" + AppHelper.escapeHtml(session.getUserFirstName(rs.getInt("Issuedby"))) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "Location=\"" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "\" "
                                + "/>\t");
                    }
                    if (rpMode == 3) {
                        // The comma goes before every record except the first, so the array never
                        // has a leading or trailing comma. Text values go through
                        // escapeJsonString.
                        AppHelper.appendString(ret, (counter == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + counter + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Date\":\"" + rs.getString("Date") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + AppHelper.escapeJsonString(rs.getString("CustomerNameMerged")) + "\" "
                                + ",\"Type\":\"" + (rs.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + "\" "
                                + ",\"Currency\":\"" + session.getCurrencyHtmlEntityAt(currencyId) + "\" "
                                + ",\"Amount\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("Amount")*toGCRate, 2) + "\" "
                                + ",\"Remarks\":\"" + AppHelper.escapeJsonString(rs.getString("Remarks")) + "\" "
                                + ",\"Issuedby\":\"" + rs.getString("Issuedby") + "\" "
                                + ",\"IssuedbyStaffName\":\"" + AppHelper.escapeJsonString(session.getUserFirstName(rs.getInt("Issuedby"))) + "\" "
                                + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                                + ",\"Location\":\"" + AppHelper.escapeJsonString(rs.getString("OfficeLocation")) + "\" ");
                        AppHelper.appendString(ret, "}");
                    }
                    if (rpMode == 8) {
                        // Text fields go through csvField. The amount is written as the raw
                        // product of Amount and the rate, without formatting.
                        AppHelper.appendString(ret, "" + rs.getString("ID") + ""
                                + "," + rs.getString("Date") + ""
                                + "," + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))
                                + "," + rs.getString("CustomerID") + ""
                                + "," + AppHelper.csvField(rs.getString("CustomerNameMerged")) + ""
                                + "," + (rs.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + ""
                                + "," + session.getCurrencyHtmlEntityAt(currencyId) + ""
                                + "," + (rs.getRoundedDouble("Amount")*toGCRate) + ""
                                + "," + AppHelper.csvField(rs.getString("Remarks")) + ""
                                + "," + rs.getString("Issuedby") + ""
                                + "," + AppHelper.csvField(session.getUserFirstName(rs.getInt("Issuedby"))) + ""
                                + "," + rs.getString("LocationID") + ""
                                + "," + AppHelper.csvField(rs.getString("OfficeLocation")));
                        AppHelper.appendString(ret, "\n");
                    }
                }
                rs.refreshRows();
                // The HTML footer closes the table, then adds the page selector and a
                // total-records line.
                if (rpMode == 1) {
                    AppHelper.appendString(ret, "</tbody></table></div>");
                    AppHelper.appendString(ret,AppHelper.pageSelectDefault(session, db, qQueryInfo, qSqlCount));
                    AppHelper.appendString(ret, AppHelper.pagerTotalsHtml(session,qQueryInfo, AppHelper.translate(session,"Total") + " " + AppHelper.translate(session,"Records"),AppHelper.formatCount((double) counter)));
                }
                if (rpMode == 2) {
                    AppHelper.appendString(ret, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount((double) counter) + "\"/>");                    
                }
                if (rpMode == 3) {
                    AppHelper.appendString(ret, "],\"recordcount\":\"" + counter + "\" ");
                }
                // In headless mode the CSV holds only the header and rows. The record count, page
                // navigation and, further down, the currency totals are all skipped.
                if (rpMode == 8 && !session.headlessMode) {
                    AppHelper.appendString(ret, "\n" + "RecordCount:," + counter + "\n");
                    AppHelper.appendString(ret, AppHelper.buildPageNavCsv(session,db,qQueryInfo,qSqlCount));
                }
                // Writes one totals entry per currency key in HashMap iteration order, which Java
                // does not define. Each entry is cleared after it is written.
                amountOfund.forEach((k,v)->{
                   if (rpMode == 1) {
                        AppHelper.appendString(ret, AppHelper.totalsHtml(session, AppHelper.translate(session,"Total") , AppHelper.formatAmountCurrency(v.amountAt(1), session.getCurrencyHtmlEntityAt(v.currencyId())) ));
                    }
                    if (rpMode == 2) {
                        AppHelper.appendString(ret, "<Totals   "
                                + " Name=\"Sum (Amount)\"  "
                                + "Currency=\"" + session.getCurrencyHtmlEntityAt(v.currencyId()) + " \""
                                +" Value=\"" + AppHelper.formatAmount(v.amountAt(1),2) + "\"/> \n");
                    }
                    if (rpMode == 3) {
                        // The totals become JSON properties named Total_ followed by the currency
                        // id, for example Total_0 when converting. They come after recordcount and
                        // before the closing brace.
                        AppHelper.appendString(ret, ",\"Total_" + v.currencyId() + "\": \"" + AppHelper.formatAmountCurrency(v.amountAt(1), session.getCurrencyHtmlEntityAt(v.currencyId())) + "\" ");
                    }
                    if (rpMode == 8 && !session.headlessMode) {
                        AppHelper.appendString(ret, "Total_" + v.currencyId() + ":, \"" + AppHelper.formatAmountCurrency(v.amountAt(1), session.getCurrencyHtmlEntityAt(v.currencyId())) + "\"\n");
                    }
                    v.clear();
                    v=null;
                });        
                amountOfund.clear();
                amountOfund=null;
                if (rpMode == 2) {
                    AppHelper.appendString(ret, "</data>");                    
                }
                if (rpMode == 3) {
                    AppHelper.appendString(ret, "}");
                }
                break;
            // These modes pass an empty buffer to writeOutput.
            case 4:
            case 5:
                break;
            default:
                // The search form starts with hidden inputs, and autosubmit is set to "1" only
                // when the request already carried that field.
                AppHelper.writeHiddenInputs(ret,session,scriptName,
                    "autosubmit",( AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1":"")
                );                            
                // Keeps deleted mode across a form submit, so the result request reads del again.
                AppHelper.appendString(ret, "" + (del ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
                AppHelper.writeSearchFields(request,ret,session);                
                AppHelper.appendCurrencySelector(ret,session,
                    (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper.getRequestText(request, "Currency") : "" )
                );
                AppHelper.appendLocationSelector(ret,session,
                    (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID")) ? AppHelper.getRequestText(request, "LocationID") : ""), true
                );                
                AppHelper.appendTextField(ret, session, "ID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRequestText(request, "ID") : "" ), AppHelper.translate(session,session.getFundNoteLabel()) + "-ID");
                AppHelper.appendPickerField(ret, session, "userpicker", "Issuedby", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Issuedby")) ? AppHelper.getRequestText(request, "Issuedby") : "" ), AppHelper.translate(session,"Issuedby"));
                AppHelper.appendPickerField(ret, session, "customerpicker", "CustomerID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")) ? AppHelper.getRequestText(request, "CustomerID") : "" ), AppHelper.translate(session,session.getCustomerLabel()) + "-ID");
                AppHelper.appendTextField(ret, session, "Remarks", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Remarks")) ? AppHelper.getRequestText(request, "Remarks") : "" ), AppHelper.translate(session,"Remarks"));
                AppHelper.appendTextField(ret, session, "Amount", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Amount")) ? AppHelper.getRequestText(request, "Amount") : "" ), AppHelper.translate(session,"Amount"));
                // An option is marked selected when isInCsv finds its value in the request's Type
                // text. An empty value stands for any type and adds no filter.
                AppHelper.appendCategoryPickerWithValue(ret,session,AppHelper.translate(session,"Type"),
                        "<select class=\"form-control\" name=\"Type\">"
                        +"<option value=\"\">" + AppHelper.translate(session,"Any") + "</option>"
                        +"<option value=\"0\" " + (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Type")) ? (AppHelper.isInCsv(AppHelper.getRequestText(request, "Type"), "0") ? " selected=\" selected\"" : "") : "" ) + " >" + AppHelper.translate(session,"DEBIT") + "</option>"
                        +"<option value=\"1\" " + (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Type")) ? (AppHelper.isInCsv(AppHelper.getRequestText(request, "Type"), "1") ? " selected=\" selected\"" : "") : "" ) + "  >" + AppHelper.translate(session,"CREDIT") + "</option>"
                        +"</select>"
                );
            AppHelper.appendSearchFooter(ret, session, scriptName, 4);
        }
        // The title gains a translated DELETED marker in deleted mode. rpMode is passed on
        // together with the buffer.
        AppHelper.writeOutput(request, response, db, session, 
            AppHelper.translate(session,"View") + " " + (del ? " " + AppHelper.translate(session,"DELETED") + " " : "") + session.getFundNoteLabel() + "s", ret, rpMode
        );
    }

    @Override
    public String getServletInfo() {
        return "Sales_JournalView";
    }

}
