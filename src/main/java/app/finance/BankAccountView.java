/*
 * Serves a filtered, paged listing of bank account rows from the `bankacc` table, or a search form
 * that posts back to this same script. The rpMode request parameter picks the branch. Modes 1, 2,
 * 3 and 8 read optional filter parameters, add one SQL condition for each non-empty filter, run
 * the paged query, and stream the rows into one StringBuilder. The output is an HTML table, XML
 * elements, a JSON array or CSV lines, with a header before the rows and a count and paging footer
 * after them. Every branch ends in writeOutput, which receives the buffer, a translated title and
 * the same rpMode.
 */
package app.finance;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Requests to either URL pattern reach this servlet, so the plain path and the .jsp-style path
 * behave the same.
 */
@WebServlet(name = "Fin_BankAccView", urlPatterns = { "/Fin_BankAccView", "/Fin_BankAccView.jsp" })
public class BankAccountView extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check runs before the module access check, and both run before any parameter
        // is read or any SQL is built.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "7", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder chtml = new StringBuilder();
        // Each filter starts as an empty string, and the hasValue checks below treat empty as "no
        // filter". An absent parameter therefore adds no condition to the query.
        String ID = "";
        String BankName = "";
        String AccName = "";
        String Status = "";
        String AccNumber = "";
        String AccType = "";
        String Currency = "";
        String DateTime = "";
        String BankQry = "";
        String locationId = "";
        // Values 1, 2, 3 and 8 produce data. Values 4 and 5 leave the buffer empty. Any other
        // value falls through to the search form in the default branch.
        int rpMode = AppHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1: // html table
            case 2: // xml
            case 3: // json
            case 8: // csv download
                // The location filter is only read for multi-office sessions. Otherwise locationId
                // stays empty and no location condition is added further down.
                if (session.isMultiOfficeLocation()) {
                    locationId = AppHelper.locationFilterValue(request, session, db, "-1");
                }
                // A filter value is only read through readStringParam when the raw parameter is
                // present and passes isNotNull. The same pattern repeats for each filter below.
                if (AppHelper.isNotNull(AppHelper.getRawParameter(request, "ID"))) {
                    ID = AppHelper.readStringParam(request, "ID");
                }
                if (AppHelper.isNotNull(AppHelper.getRawParameter(request, "BankName"))) {
                    BankName = AppHelper.readStringParam(request, "BankName");
                }
                if (AppHelper.isNotNull(AppHelper.getRawParameter(request, "AccName"))) {
                    AccName = AppHelper.readStringParam(request, "AccName");
                }
                if (AppHelper.isNotNull(AppHelper.getRawParameter(request, "Status"))) {
                    Status = AppHelper.readStringParam(request, "Status");
                }
                if (AppHelper.isNotNull(AppHelper.getRawParameter(request, "AccNumber"))) {
                    AccNumber = AppHelper.readStringParam(request, "AccNumber");
                }
                if (AppHelper.isNotNull(AppHelper.getRawParameter(request, "AccType"))) {
                    AccType = AppHelper.readStringParam(request, "AccType");
                }
                if (AppHelper.isNotNull(AppHelper.getRawParameter(request, "Currency"))) {
                    Currency = AppHelper.readStringParam(request, "Currency");
                }
                if (AppHelper.isNotNull(AppHelper.getRawParameter(request, "DateTime"))) {
                    DateTime = AppHelper.readStringParam(request, "DateTime");
                }
                // The pager supplies the select prefix used on the SELECT line and the limitClause
                // appended at the end. The same QueryInfo and final query text are later passed to
                // the paging-info helpers for each format.
                QueryInfo qi = AppHelper.createPager(request, session);
                // - do query
                String OfficeQry = "";
                // `1>0` is always true, so every later condition can start with " and" without
                // tracking which one comes first. For example, Status=1 plus BankName=Nat gives
                // `... where 1>0 and Status = '1' and BankName LIKE '%Nat%'`, followed by the
                // limit clause.
                String query = "SELECT " + qi.selectPrefix() + "* FROM `bankacc` where   1>0";
                if (AppHelper.hasValue(ID)) {
                    query += " and   `ID` = '" + ID + "' ";
                }
                if (AppHelper.hasValue(Status)) {
                    query += " and   `Status` = '" + Status + "' ";
                }
                // BankName, AccName, AccNumber, AccType and DateTime use LIKE with % on both
                // sides, which makes them substring matches. ID and Status must match exactly.
                if (AppHelper.hasValue(BankName)) {
                    query += " and   `BankName` LIKE '%" + BankName + "%' ";
                }
                if (AppHelper.hasValue(AccName)) {
                    query += " and   `AccName` LIKE '%" + AccName + "%' ";
                }
                if (AppHelper.hasValue(AccNumber)) {
                    query += " and   `AccNumber` LIKE '%" + AccNumber + "%' ";
                }
                if (AppHelper.hasValue(AccType)) {
                    query += " and   `AccType` LIKE '%" + AccType + "%' ";
                }
                // Rows for the chosen location are kept together with rows whose LocationID is 0,
                // so records with no location appear under every location.
                if (AppHelper.hasValue(locationId)) {
                    query += " and (`LocationID`='" + locationId + "' OR `LocationID`=0 )";
                }
                if (AppHelper.hasValue(Currency)) {
                    query += " and   `Currency` = '" + Currency + "%' ";
                }
                if (AppHelper.hasValue(DateTime)) {
                    query += " and   `DateTime` LIKE '%" + DateTime + "%' ";
                }
                // The limit clause must come after all WHERE conditions so that paging applies to
                // the already filtered rows.
                query += " " + qi.limitClause;
                // This result set is only opened in the data branch and is closed once every
                // format's footer has been written.
                ResultSetWrapper rs = db.query(query);
                int rc = 0;
                @SuppressWarnings("unused")
                int ti = 0;
                // Header cells must stay in the same order as the row cells built in the loop. The
                // LID column depends on the same multi-office test as its row cell, so the column
                // counts match.
                if (rpMode == 1) { // table header
                    AppHelper.append(chtml, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" "
                            + "><thead>" + "<tr>" + "<th st=\"1\">" + "ID" + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Status") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Currency") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Balance") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Account Number") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Bank Name") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Type") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Account Name") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\" >" + AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "Registered") + "</th>"
                            + ((session.isMultiOfficeLocation()) ? "<th  title=\"" + AppHelper.translate(session, session.getLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(session, "LID") + "</th>" : "")
                            + "</tr>" + "</thead>" + "<tbody>");
                }
                // Opens the `<data>` root element, which is closed after the `<Totals>` element,
                // and adds paging info derived from the query text.
                if (rpMode == 2) {
                    AppHelper.append(chtml, "<data>"
                            + AppHelper.xmlPagingInfo(session, db, qi, query));
                }
                // Opens the JSON object with status and paging fields and leaves the records array
                // open. The array and the object are closed after the loop.
                if (rpMode == 3) {
                    AppHelper.append(chtml, "{\"status\":\"1\""
                            + AppHelper.jsonPagingInfo(session, db, qi, query)
                            + ",\"records\":[");
                }
                // Header line with ten columns, in the same order as the values written for each
                // CSV row below.
                if (rpMode == 8) {
                    AppHelper.append(chtml, "ID,Status,Currency,CurrentBal,AccNumber,BankName,AccType,AccName,DateTime,class");
                    AppHelper.append(chtml, "\n");
                }
                // rc counts the rows fetched. It feeds the serial number SN, the comma decision in
                // JSON, and every footer count.
                while (rs.next()) {
                    if (ti == 1) {
                        ti = 0;
                    } else {
                        ti = 1;
                    }
                    rc++;
                    String tclass = "";
                    // The sign is tested after rounding. A negative balance gets the class "red",
                    // while zero or positive gets "green". The class is used as a cell style in
                    // HTML and as a plain field in XML, JSON and CSV.
                    if (rs.getRoundedDouble("CurrentBal") < 0) {
                        tclass = "red";
                    } else {
                        tclass = "green";
                    }
                    // The ID cell also holds an edit link carrying the same ID. A Status of 1
                    // shows a check icon and any other value shows a cross. A LocationID of 0
                    // leaves the location cell empty.
                    if (rpMode == 1) { // table row
                        AppHelper.append(chtml, "<tr>" + "<td>" + rs.getString("ID")
                                + "<a href=\"Fin_BankAccEdit.jsp?_durl=1&ID=" + rs.getString("ID")
                                + "\" title=\"" + AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, "Bank Account")
                                + " ID=" + rs.getString("ID")
                                + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "<td>" + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + "<td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "</td>"
                                + "<td class='" + tclass + "'>" + AppHelper.formatAmount(rs.getRoundedDouble("CurrentBal"), session.getCurrencySymbol(rs.getInt("Currency"))) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("AccNumber")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("BankName")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("AccType")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("AccName")) + "</td>"
                                + "<td>" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime")) + "</td>"
                                + ((session.isMultiOfficeLocation()) ? ("<td>" + ((rs.getInt("LocationID") != 0) ? session.getLocationName(rs.getInt("LocationID")) : "") + "</td>") : "")
                                + "</tr>");
                    }
                    // Each row becomes one self-closing `<Result>` element. The four free-text
                    // fields go through escapeXml, and the balance is formatted with 2 decimals.
                    if (rpMode == 2) {
                        AppHelper.append(chtml, "<Result SN=\"" + rc + "\" " + "ID=\"" + rs.getString("ID")
                                + "\" " + "Status=\"" + rs.getString("Status") + "\" "
                                + "Currency=\"" + session.getCurrencySymbol(rs.getInt("Currency")) + "\" "
                                + "CurrentBal=\"" + AppHelper.formatAmount(rs.getRoundedDouble("CurrentBal"), 2) + "\" "
                                + "AccNumber=\"" + AppHelper.escapeXml(rs.getString("AccNumber")) + "\" "
                                + "BankName=\"" + AppHelper.escapeXml(rs.getString("BankName")) + "\" "
                                + "AccType=\"" + AppHelper.escapeXml(rs.getString("AccType")) + "\" "
                                + "AccName=\"" + AppHelper.escapeXml(rs.getString("AccName")) + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime"))
                                + "\" " + "class=\"" + tclass + "\" "
                                + "/>\t");
                    }
                    // A comma is written before every object except the first (rc == 1), which
                    // keeps the array well formed. For three rows the result is `{..},{..},{..}`.
                    if (rpMode == 3) {
                        AppHelper.append(chtml, ((rc == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + rc + "\" " + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Status\":\"" + rs.getString("Status") + "\" "
                                + ",\"Currency\":\"" + session.getCurrencySymbol(rs.getInt("Currency")) + "\" "
                                + ",\"CurrentBal\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("CurrentBal"), 2) + "\" "
                                + ",\"AccNumber\":\"" + rs.getString("AccNumber") + "\" "
                                + ",\"BankName\":\"" + AppHelper.escapeJson(rs.getString("BankName")) + "\" "
                                + ",\"AccType\":\"" + rs.getString("AccType") + "\" "
                                + ",\"AccName\":\"" + AppHelper.escapeJson(rs.getString("AccName")) + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime"))
                                + "\" " + ",\"class\":\"" + tclass + "\" ");
                        // Closes the object opened in the previous append.
                        AppHelper.append(chtml, "}");
                    }
                    // Only BankName and AccName pass through escapeCsv. The balance is written as
                    // the raw rounded double rather than through formatAmount.
                    if (rpMode == 8) {
                        AppHelper.append(chtml, rs.getString("ID")
                                + "," + rs.getString("Status")
                                + "," + session.getCurrencySymbol(rs.getInt("Currency"))
                                + "," + rs.getRoundedDouble("CurrentBal")
                                + "," + rs.getString("AccNumber")
                                + "," + AppHelper.escapeCsv(rs.getString("BankName"))
                                + "," + rs.getString("AccType")
                                + "," + AppHelper.escapeCsv(rs.getString("AccName"))
                                + "," + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime"))
                                + "," + tclass);
                        AppHelper.append(chtml, "\n");
                    }
                } // end while
                // -display record count and totals
                if (rpMode == 1) { // table footer
                    // Closes the table and its wrapper div before appending paging info and a
                    // total row built from rc.
                    AppHelper.append(chtml, "</tbody></table></div>");
                    AppHelper.append(chtml, AppHelper.htmlPagingInfo(session, db, qi, query));
                    AppHelper.append(chtml, AppHelper.pagerTotalsHtml(session, qi, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatNumber((double) rc)));
                }
                if (rpMode == 2) {
                    // TotalBankAccounts reports rc, which counts only the rows returned by the
                    // limited query. It is not a count of every matching record.
                    AppHelper.append(chtml, "<Totals TotalBankAccounts=\"" + AppHelper.formatNumber((double) rc) + "\"/>"
                            + "</data>");
                }
                // - ajax
                if (rpMode == 3) {
                    // Closes the records array and then the outer object. recordcount repeats rc.
                    AppHelper.append(chtml, "],\"recordcount\":\"" + rc + "\" "
                            + "}");
                }
                if (rpMode == 8) {
                    // In headless mode the CSV holds only the header line and the data lines,
                    // without the trailing record count and paging info.
                    if (!session.headlessMode) {
                        AppHelper.append(chtml, "\nRecordCount:," + rc + "\n");
                        AppHelper.append(chtml, AppHelper.csvPagingInfo(session,
                                db, qi, query));
                    }
                }
                // Closed only after every format's footer has been appended, just before leaving
                // the data branch.
                rs.closeAll();
                break;
            // Modes 4 and 5 build nothing, so writeOutput receives an empty buffer together with
            // that rpMode.
            case 4:
            case 5:
                break;
            default:
                // The form starts with writeFilterHeader and ends with searchBoxFooterWithMode.
                // Its field names ID, Status, BankName, AccName, AccNumber and AccType match the
                // parameters read in the data branch, so a submitted search feeds those filters.
                AppHelper.writeFilterHeader(chtml, session, scriptName);
                AppHelper.appendTextFilter(chtml, session, "ID", AppHelper.translate(session, "Bank Account") + "-ID");
                // The "Any" option sends an empty Status, which adds no condition. "Enabled" is
                // preselected when the HideDisabledRecordsinViews setting is 1.
                AppHelper.writeFormGroup(chtml, session,
                        AppHelper.translate(session, "Status"),
                        "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + AppHelper.translate(session, "Any") + "</option>"
                        + "<option value=\"1\" " + ((session.getIntSetting("HideDisabledRecordsinViews") == 1) ? "selected" : "") + " >" + AppHelper.translate(session, "Enabled") + "</option>"
                        + "<option value=\"0\" >" + AppHelper.translate(session, "Disabled") + "</option>"
                        + "</select>" + "");
                AppHelper.appendTextFilter(chtml, session, "BankName", AppHelper.translate(session, "Bank Name"));
                AppHelper.appendTextFilter(chtml, session, "AccName", AppHelper.translate(session, "Account Name"));
                AppHelper.appendTextFilter(chtml, session, "AccNumber", AppHelper.translate(session, "Account Number"));
                AppHelper.appendTextFilter(chtml, session, "AccType", AppHelper.translate(session, "Account Type"));
                // - location filter
                if (session.isMultiOfficeLocation()) {
                    // Shown only for multi-office sessions, matching the condition under which the
                    // data branch reads the location filter.
                    AppHelper.appendLocationFilter(chtml, session,
                            "",
                            "-1");
                }
                // Closes the form, passing the script name and the fixed mode value 4.
                AppHelper.searchBoxFooterWithMode(chtml, session, scriptName, 4);
                break;
        } // end switch
        // -actually shows the page
        AppHelper.writeOutput(request, response,
                db, session,
                AppHelper.translate(session, "View") + " " + AppHelper.translate(session, "Bank Accounts"),
                chtml, rpMode);
        // - end all displays
    } // end render

    @Override
    public String getServletInfo() {
        // Returns the same string used as the servlet's registered name.
        return "Fin_BankAccView";
    }
}
