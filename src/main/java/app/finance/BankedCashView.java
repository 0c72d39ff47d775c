/*
 * Lists bank lodgement records for the signed-in user as an HTML table, XML, JSON or CSV, or shows
 * the filter form that drives those listings. The rpMode request value picks the branch: modes 1,
 * 2, 3 and 8 read filters from the request into a parameter map, get the query text from
 * DefaultReport.bankedCashQuery, page it, then stream one row per record and per-currency amount
 * totals. Modes 4 and 5 add nothing, and any other value builds the search form. Every branch ends
 * by passing the accumulated text and the mode to AppHelper.writeOutput.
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
 * Both URL patterns map to this one servlet, so the .jsp-style path and the bare path serve the
 * same page.
 */
@WebServlet(name = "Fin_BankedCashView", urlPatterns = {"/Fin_BankedCashView",
    "/Fin_BankedCashView.jsp"})
public class BankedCashView extends BaseServlet {

    // Entry point called with the request, response, database connector and session settings. It
    // fills one StringBuilder and hands it to writeOutput at the end, whichever branch runs.
    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnector connector,
            SessionSettings settings) {

        // The session and module "9" access checks run before any request parameter is read or any
        // query is built.
        AppHelper.checkSession(request, response, settings, connector);
        AppHelper.checkModuleAccess(request, settings, connector, "9", true);
        // The script-name prefix is put in front of JavaScript function names, CSS classes and
        // element ids in the batch-approval markup below, so those names stay tied to this
        // script's output.
        String filepref = AppHelper.getScriptName(request);
        StringBuilder outstring = new StringBuilder();

        // rpMode selects the output. 1 writes an HTML table, 2 writes XML inside a data element, 3
        // writes a JSON object, 8 writes comma-separated lines, 4 and 5 write nothing, and any
        // other value (including a missing one, if getIntParam yields 0) shows the filter form.
        int outtype = AppHelper.getIntParam(request, "rpMode");
        switch (outtype) {
            case 1:
            case 2:
            case 3:
            case 8: {

                // This local is the same connector object under another name; the query below runs
                // on the caller's connection.
                DbConnector db = connector;
                ResultSetWrapper rs = null;
                int resultCount = 0;

                String fromdate = null;
                String todate = null;
                String whereclause = "";
                String wherecomplex_mine = "";
                String wherecomplex_others = "";
                String wherecomplex_all = "";

                // The start and stop dates come from the shared date-range helpers. They are later
                // blanked when the caller asks to ignore dates.
                fromdate = AppHelper.startDate(request, settings);
                todate = AppHelper.stopDate(request, settings);

                // The column the date range applies to defaults to the cash-received date,
                // matching the radio button the filter form checks by default.
                String dateobj = "DateCashReceived";

                if (AppHelper.isPresent(AppHelper.getRequestParam(request, "DateObject"))) {
                    dateobj = AppHelper.getParamValue(request, "DateObject");
                }

                // "-1" is the form's "None/Ignore Date" choice. Blanking both dates makes the
                // isPresent checks below skip startDate and stopDate, so no date range reaches the
                // query.
                if (dateobj.equalsIgnoreCase("-1")) {
                    fromdate = "";
                    todate = "";
                }

                // Each filter value follows the same pattern: the request value when hasValue
                // accepts it, otherwise an empty string. No variable is ever null, and only
                // present ones enter the parameter map.
                String id = AppHelper.hasValue(AppHelper.getRequestParam(request, "ID"))
                        ? AppHelper.getParamValue(request, "ID")
                        : "";
                String userid = AppHelper.hasValue(AppHelper.getRequestParam(request, "UserID"))
                        ? AppHelper.getParamValue(request, "UserID")
                        : "";
                String regby = AppHelper.hasValue(AppHelper.getRequestParam(request, "RegBy"))
                        ? AppHelper.getParamValue(request, "RegBy")
                        : "";
                String depositor = AppHelper.hasValue(AppHelper.getRequestParam(request, "Depositor"))
                        ? AppHelper.getParamValue(request, "Depositor")
                        : "";
                String currency = AppHelper.hasValue(AppHelper.getRequestParam(request, "Currency"))
                        ? AppHelper.getParamValue(request, "Currency")
                        : "";
                String amount = AppHelper.hasValue(AppHelper.getRequestParam(request, "Amount"))
                        ? AppHelper.getParamValue(request, "Amount")
                        : "";
                String notes = AppHelper.hasValue(AppHelper.getRequestParam(request, "Notes"))
                        ? AppHelper.getParamValue(request, "Notes")
                        : "";
                String bankaccid = AppHelper.hasValue(AppHelper.getRequestParam(request, "BankAccID"))
                        ? AppHelper.getParamValue(request, "BankAccID")
                        : "";
                String bankbranch = AppHelper.hasValue(AppHelper.getRequestParam(request, "BankBranch"))
                        ? AppHelper.getParamValue(request, "BankBranch")
                        : "";
                String refno = AppHelper.hasValue(AppHelper.getRequestParam(request, "RefNo"))
                        ? AppHelper.getParamValue(request, "RefNo")
                        : "";
                String status = AppHelper.hasValue(AppHelper.getRequestParam(request, "Status"))
                        ? AppHelper.getParamValue(request, "Status")
                        : "";

                // The location filter comes from a helper that is given the request, settings and
                // connector. It may hold one id or a comma-separated list, and that decides the
                // map key below.
                String locationid = AppHelper.locationFilter(request, settings, connector);

                String querydetails = "";
                // Raw map of parameter name to string value handed to bankedCashQuery. Key
                // spelling matters there, e.g. the Status filter is stored under "Approved" and
                // the date column under "DateObject".
                Map paramlist = new HashMap();
                String orderid = "";

                if (AppHelper.isPresent(id)) {
                    paramlist.put("ID", id);
                }

                if (AppHelper.isPresent(bankaccid)) {
                    paramlist.put("BankAccID", bankaccid);
                }

                if (AppHelper.isPresent(locationid)) {
                    // A comma means several locations, so the value goes under "LocationIDs". A
                    // single id goes under "LocationID". Example: "3,7" becomes LocationIDs=3,7,
                    // while "3" becomes LocationID=3.
                    if (locationid.contains(",")) {
                        paramlist.put("LocationIDs", locationid);
                    } else {
                        paramlist.put("LocationID", locationid);
                    }
                }

                // When the session has an allowed-locations list, "LocationIDs" is set to that
                // list unless the request already supplied a multi-location list that passes
                // allInCsv against it. Example: allowed "2,5" and request "3" gives LocationID=3
                // and LocationIDs=2,5 together. With request "2,5", if allInCsv passes,
                // LocationIDs keeps the request's value.
                if (AppHelper.isPresent(settings.allowedLocations) && !(paramlist.containsKey("LocationIDs") && AppHelper.allInCsv(locationid, settings.allowedLocations))) {
                    paramlist.put("LocationIDs", settings.allowedLocations);
                }

                if (AppHelper.isPresent(amount)) {
                    paramlist.put("Amount", amount);
                }

                if (AppHelper.isPresent(userid)) {
                    paramlist.put("UserID", userid);
                }

                if (AppHelper.isPresent(regby)) {
                    paramlist.put("RegBy", regby);
                }

                if (AppHelper.isPresent(notes)) {
                    paramlist.put("Notes", notes);
                }

                if (AppHelper.isPresent(refno)) {
                    paramlist.put("RefNo", refno);
                }

                if (AppHelper.isPresent(bankbranch)) {
                    paramlist.put("BankBranch", bankbranch);
                }

                if (AppHelper.isPresent(depositor)) {
                    paramlist.put("Depositor", depositor);
                }

                // The status filter is stored under "Approved". The form offers 1 for approved, 0
                // for pending and -1 for canceled, with an empty "Any" option that leaves the key
                // out.
                if (AppHelper.isPresent(status)) {
                    paramlist.put("Approved", status);
                }

                if (AppHelper.isPresent(currency)) {
                    paramlist.put("Currency", currency);
                }

                if (AppHelper.isPresent(fromdate)) {
                    paramlist.put("startDate", fromdate);
                }

                if (AppHelper.isPresent(todate)) {
                    paramlist.put("stopDate", todate);
                }

                // DateObject is passed even when it is "-1". Only the ordering choice below treats
                // "-1" specially.
                if (AppHelper.isPresent(dateobj)) {
                    paramlist.put("DateObject", dateobj);
                }

                // without this right a user only sees the lodgements they registered
                if (!settings.hasPermission(244)) {
                    // This overwrites any RegBy taken from the request. Example: user 14 without
                    // permission 244 who asks for RegBy=9 is still limited to RegBy=14.
                    paramlist.put("RegBy", settings.getUserId() + "");
                }

                // LastUpdate is added only when getIntValue returns a value above zero, so zero or
                // negative values leave the key out.
                int lastupdate = AppHelper.getIntValue(request, "LastUpdate");
                if (lastupdate > 0) {
                    paramlist.put("LastUpdate", lastupdate + "");
                }

                // Results are ordered by the chosen date column. When dates are ignored ("-1")
                // they fall back to ordering by ID. Since dateobj is never empty here, the else
                // branch in practice covers only "-1".
                if (AppHelper.isPresent(dateobj) && !dateobj.equalsIgnoreCase("-1")) {
                    paramlist.put("orderby", dateobj);
                } else {
                    paramlist.put("orderby", "ID");
                }

                // The pager supplies a select hint that goes right after SELECT and a limit clause
                // that goes after the query body. The same full query string is later passed to
                // the page-navigation builders.
                QueryInfo pagenav = AppHelper.createPager(request, settings);
                // BankTransRevertionLimit is read through getSettingOrZero, so bankedCashQuery
                // receives 0 when the setting is absent.
                querydetails = pagenav.selectHint() + "" + DefaultReport.bankedCashQuery(settings.getSettingOrZero("BankTransRevertionLimit"), paramlist);

                String orderline = " " + pagenav.limitClause;
                String fullquery = "SELECT " + querydetails + orderline;

                // The result set is read once in the loop below. Record count and currency totals
                // both come from that single pass.
                rs = db.query(fullquery);

                // Per-row action flags. They are recomputed for every row, and controlflag is the
                // session-wide precondition for the cancel link.
                int editflag = 0, viewflag = 0, cancelflag = 0;
                int controlflag = 0;

                // Permission 204 is needed before any row can show a cancel link.
                if (settings.hasPermission(204)) {
                    controlflag = 1;
                }

                int isautoapproved = 0;

                // A BankLodgementAutoApproved setting of 1 switches the approval workflow off. Any
                // other value keeps edit locking on approval and allows the batch-approval tools.
                if (settings.getSettingInt("BankLodgementAutoApproved") == 1) {
                    isautoapproved = 1;
                }

                int showbatchupdate = 0;
                // The batch-approval checkboxes, script and form appear only for users with
                // permission 228, and only while approval is not automatic.
                if (settings.hasPermission(228) && isautoapproved == 0) {
                    showbatchupdate = 1;
                }

                // The header's optional location and approval columns use the same conditions as
                // the row cells further down. The column counts stay aligned only while both
                // places test the same settings.
                if (outtype == 1) {
                    AppHelper.appendText(outstring, "<div  "
                            + "class=\"scrolldiv table-responsive\""
                            + "><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"3\">" + AppHelper.translate(settings, "Date Deposited") + "</th>"
                            + "<th st=\"3\">" + AppHelper.translate(settings, "Date Received") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>"
                            + "<th st=\"1\">" + AppHelper.translate(settings, "Bank Account") + " ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Bank Name") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Bank Branch") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Account Number") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "RefNo") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Depositor") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(settings, settings.getUserLabel())
                            + " ID" + "</th>"
                            + "<th st=\"4\">" + AppHelper.translate(settings, "Date/Time") + " "
                            + AppHelper.translate(settings, "Registered") + "</th>"
                            + (settings.getMultiOfficeLocation() == 1
                                            ? "<th st=\"0\">"
                                    + AppHelper.translate(settings, settings.getOfficeLocationLabel())
                                    + " ID</th>"
                                            : "")
                            + "                   <th st=\"0\">" + AppHelper.translate(settings, "Notes") + "</th>"
                            + ((settings
                            .getSettingInt("BankLodgementAutoApproved") == 0)
                                            ? "<th st=\"0\">" + AppHelper.translate(settings, "Status") + "</th><th st=\"1\">" + AppHelper.translate(settings, "App. By") + "</th><th st=\"3\">" + AppHelper.translate(settings, "Date Approved") + "</th><th st=\"0\">" + AppHelper.translate(settings, "Comment") + "</th>" : "")
                            + ""
                            + "</tr>" + "</thead>" + "<tbody>");
                }

                // The XML output opens a data element followed by page-navigation XML built from
                // the full query. The closing tag is added after the totals.
                if (outtype == 2) {
                    AppHelper.appendText(outstring, "<data>" + AppHelper.buildPageNavXml(settings, connector, pagenav, fullquery));
                }
                if (outtype == 3) {
                    // The JSON output opens with a status, the page-navigation fields and an open
                    // "records" array. Rows are appended inside it and the array is closed after
                    // the loop.
                    AppHelper.appendText(outstring, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, connector, pagenav, fullquery) + "" + ",\"records\":[");
                }
                if (outtype == 8) {
                    // The CSV header lists the columns in the same order the row writer below
                    // emits them, so both must change together.
                    AppHelper.appendText(outstring,
                            "ID,DateDeposited,DateCashReceived,DateTime,Currency,Amount,BankAccID,BankName,AccName,AccNumber,AccType,BankBranch,RefNo,Depositor,UserID,UserStaffName,LocationID,Notes,Approved,ApprovedBy,DateApproved,Comment");
                    AppHelper.appendText(outstring, "\n");
                }

                // Map from currency id to its CurrencyTotals. Amounts in different currencies are
                // summed separately and never mixed.
                Map aggregatemap = new HashMap();
                int nodeid = 0;
                float currrate = 1;
                int currid = 0;
                // resultCount is raised first, so it is 1-based inside the loop body. It serves as
                // the row serial number and decides whether a JSON comma is needed.
                while (rs.next()) {
                    resultCount++;

                    // Resetting the flags for each row keeps one row's edit or cancel links from
                    // carrying over to the next.
                    viewflag = 0;
                    editflag = 0;
                    cancelflag = 0;

                    // Cancel needs permission 204, the row's Editable flag, and either a row
                    // location equal to the session location or the user with id 1. Example: a
                    // user at location 2 with 204 gets no cancel link on an editable location-5
                    // row.
                    if (controlflag == 1
                            && (rs.getInt("LocationID") == settings.getLocationId() || settings.getUserId() == 1)
                            && rs.getInt("Editable") == 1) {
                        cancelflag = 1;
                    }

                    // Only the user who registered a row, and only while the row is editable, gets
                    // the edit link.
                    if (rs.getInt("Editable") == 1 && rs.getInt("RegBy") == settings.getUserId()) {
                        editflag = 1;
                    }

                    // With approval not automatic, any decided row (Approved 1 or -1) loses its
                    // edit link. Only pending rows (0) stay editable by their registrant.
                    if (isautoapproved == 0 && rs.getInt("Approved") != 0) {
                        editflag = 0;
                    }

                    if (outtype == 1) {

                        // Text columns pass through escapeXml before going into the cell. Amounts
                        // are shown with the currency entity looked up from the row's currency id.
                        AppHelper.appendText(outstring, "<tr>"
                                + "<td>" + rs.getString("ID")
                                + ((editflag == 1)
                                                ? ("<a href=\"Fin_BankedCashEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"" + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, "Bank Lodgement")
                                        + " " + AppHelper.translate(settings, "with") + " ID:" + rs.getString("ID")
                                        + "\" "
                                        + "            ><i class=\"taskicon fa fa-pencil\"/></a>")
                                                : "")
                                + ((cancelflag == 1)
                                                ? ("<a href=\"Fin_BankedCashDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"" + AppHelper.translate(settings, "Cancel") + " " + AppHelper.translate(settings, "this") + " " + AppHelper.translate(settings, "record")
                                        + "\" "
                                        + "            ><i class=\"taskicon red fa fa-times \"  /></a>")
                                                : "")
                                + "</td>"
                                + "\t\t<td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateDeposited"), rs.getString("DateTime_")) + "</td>\t\n"
                                + "\t\t<td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateCashReceived"), rs.getString("DateTime_")) + "</td>\t\n"
                                + "\t\t<td>" + AppHelper.formatAmountWithCurrency(rs.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>"
                                + "\t\t<td>" + rs.getString("BankAccID") + " : " + AppHelper.escapeXml(rs.getString("AccName")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("BankName")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("BankBranch")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("AccNumber")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("RefNo")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("Depositor")) + "</td>"
                                + "<td>" + rs.getString("UserID") + ": " + AppHelper.escapeXml(settings.getUserFullName(rs.getInt("UserID"))) + "</td>"
                                + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + (settings.getMultiOfficeLocation() == 1
                                                        ? "<td>" + rs.getString("LocationID") + "</td>"
                                                        : "")
                                + "<td>" + AppHelper.escapeXml(rs.getString("Notes")) + "</td>"
                                + ((settings.getSettingInt("BankLodgementAutoApproved") == 0)
                                                        ? "<td>"
                                                + (rs.getInt("Approved") == 1
                                                                        ? "<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>" : "")
                                                + ((rs.getInt("Approved") == 0)
                                                                        ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" />" + ((showbatchupdate == 1)
                                                                ? ("<input class=\"" + filepref + "bankcashapprover acc\" value=\"" + rs.getString("ID") + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"" + filepref + "BLODGEMENTIDS_update(this.checked,this.value)\"  />")
                                                                : "")
                                                                + "                          </a>             "
                                                                                                : "")
                                                + ((rs.getInt("Approved") == -1)
                                                                        ? "<i class=\"taskicon red fa fa-times-circle \"  />" : "")
                                                + "</td>"
                                                + "                   <td>" + rs.getString("ApprovedBy") + "</td>"
                                                + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateApproved")) + "</td>"
                                                + "<td>" + AppHelper.escapeXml(rs.getString("Comment")) + "</td>"
                                                + ""
                                                        : "")
                                + "</tr>");
                    }
                    // Each XML Result element carries the 1-based serial number, and its Notes
                    // attribute appends " Reg. By:" and the registrant id to the stored notes.
                    if (outtype == 2) {
                        AppHelper.appendText(outstring, "<Result SN=\"" + resultCount + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateDeposited=\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateDeposited"), rs.getString("DateTime_")) + "\" "
                                + "DateCashReceived=\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateCashReceived"), rs.getString("DateTime_")) + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "Currency=\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                                + "Amount=\"" + AppHelper.formatAmount(rs.getRoundedDouble("Amount")) + "\" "
                                + "BankAccID=\"" + rs.getString("BankAccID") + "\" "
                                + "BankName=\"" + AppHelper.escapeXml(rs.getString("BankName")) + "\" "
                                + "AccName=\"" + AppHelper.escapeXml(rs.getString("AccName")) + "\" "
                                + "AccNumber=\"" + AppHelper.escapeXml(rs.getString("AccNumber")) + "\" "
                                + "AccType=\"" + AppHelper.escapeXml(rs.getString("AccType")) + "\" "
                                + "BankBranch=\"" + AppHelper.escapeXml(rs.getString("BankBranch")) + "\" "
                                + "RefNo=\"" + AppHelper.escapeXml(rs.getString("RefNo")) + "\" "
                                + "Depositor=\"" + AppHelper.escapeXml(rs.getString("Depositor")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXml(settings.getUserFullName(rs.getInt("UserID"))) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "Notes=\"" + AppHelper.escapeXml(rs.getString("Notes") + " Reg. By:" + rs.getString("RegBy")) + "\" "
                                + "Approved=\"" + rs.getString("Approved") + "\" "
                                + "ApprovedBy=\"" + rs.getString("ApprovedBy") + "\" "
                                + "DateApproved=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateApproved")) + "\" "
                                + "Comment=\"" + AppHelper.escapeXml(rs.getString("Comment")) + "\" "
                                + "/>"
                                + "\t");
                    }
                    // JSON objects are joined by a leading comma on every row except the first.
                    // Example: with three rows only rows 2 and 3 start with ",", so the array
                    // stays valid.
                    if (outtype == 3) {
                        AppHelper.appendText(outstring, ((resultCount == 1)
                                        ? ""
                                        : ",") + "{"
                                        + "\"SN\":\"" + resultCount + "\" "
                                        + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                        + ",\"DateDeposited\":\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateDeposited"), rs.getString("DateTime_")) + "\" "
                                        + ",\"DateCashReceived\":\"" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateCashReceived"), rs.getString("DateTime_")) + "\" "
                                        + ",\"DateTime\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                        + ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                                        + ",\"Amount\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("Amount")) + "\" "
                                        + ",\"BankAccID\":\"" + rs.getString("BankAccID") + "\" "
                                        + ",\"BankName\":\"" + AppHelper.escapeJson(rs.getString("BankName")) + "\" "
                                        + ",\"AccName\":\"" + AppHelper.escapeXml(rs.getString("AccName")) + "\" "
                                        + ",\"AccNumber\":\"" + rs.getString("AccNumber") + "\" "
                                        + ",\"AccType\":\"" + rs.getString("AccType") + "\" "
                                        + ",\"BankBranch\":\"" + AppHelper.escapeJson(rs.getString("BankBranch")) + "\" "
                                        + ",\"RefNo\":\"" + AppHelper.escapeJson(rs.getString("RefNo")) + "\" "
                                        + ",\"Depositor\":\"" + AppHelper.escapeJson(rs.getString("Depositor")) + "\" "
                                        + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                        + ",\"UserStaffName\":\"" + AppHelper.escapeJson(settings.getUserFullName(rs.getInt("UserID"))) + "\" "
                                        + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                                        + ",\"Notes\":\"" + AppHelper.escapeJson(rs.getString("Notes") + " Reg. By:" + rs.getString("RegBy")) + "\" "
                                        + ",\"Approved\":\"" + rs.getString("Approved") + "\" "
                                        + ",\"ApprovedBy\":\"" + rs.getString("ApprovedBy") + "\" "
                                        + ",\"DateApproved\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateApproved")) + "\" "
                                        + ",\"Comment\":\"" + AppHelper.escapeJson(rs.getString("Comment")) + "\" "
                                        + "");
                        AppHelper.appendText(outstring, "}");
                    }

                    // In the CSV row the amount goes out as the raw rounded double with no
                    // thousands formatting, and free-text columns go through escapeCsv.
                    if (outtype == 8) {
                        AppHelper.appendText(outstring, ""
                                + rs.getString("ID") + ","
                                + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateDeposited"), rs.getString("DateTime_")) + ","
                                + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateCashReceived"), rs.getString("DateTime_")) + ","
                                + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + ","
                                + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + ","
                                + rs.getRoundedDouble("Amount") + ","
                                + rs.getString("BankAccID") + ","
                                + AppHelper.escapeCsv(rs.getString("BankName")) + ","
                                + AppHelper.escapeCsv(rs.getString("AccName")) + ","
                                + rs.getString("AccNumber") + ","
                                + rs.getString("AccType") + ","
                                + AppHelper.escapeCsv(rs.getString("BankBranch")) + ","
                                + AppHelper.escapeCsv(rs.getString("RefNo")) + ","
                                + AppHelper.escapeCsv(rs.getString("Depositor")) + ","
                                + rs.getString("UserID") + ","
                                + AppHelper.escapeCsv(settings.getUserFullName(rs.getInt("UserID"))) + ","
                                + (rs.getString("LocationID")) + "," + AppHelper.escapeCsv(rs.getString("Notes") + " Reg. By:" + rs.getString("RegBy")) + "," + (rs.getString("Approved")) + ","
                                + (rs.getString("ApprovedBy")) + ","
                                + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateApproved")) + ","
                                + AppHelper.escapeCsv(rs.getString("Comment")) + "");
                        AppHelper.appendText(outstring, "\n");
                    }
                    // currrate is reset to 1 for each row, so every amount is added at face value
                    // to its currency's total.
                    nodeid = 0;
                    currrate = 1;
                    currid = rs.getInt("Currency");
                    // The first row seen in a currency creates its CurrencyTotals, and later rows
                    // reuse it. Example: amounts 100 and 50 in currency 1 and 20 in currency 3
                    // give two entries, 150 and 20.
                    CurrencyTotals currencyTotals = (CurrencyTotals) aggregatemap.get(currid);
                    if (currencyTotals == null) {
                        currencyTotals = new CurrencyTotals(currid);
                        aggregatemap.put(currid, currencyTotals);
                    }
                    // Slot 2 of CurrencyTotals holds the summed amount. The totals output below
                    // reads the same slot with getTotal(2).
                    currencyTotals.add(2, rs.getRoundedDouble("Amount") * currrate);
                }

                rs.refreshRows();

                // For HTML, the table closes before the page selector and record-count footer, so
                // those render below the table.
                if (outtype == 1) {

                    AppHelper.appendText(outstring, "</tbody></table></div>");
                    AppHelper.appendText(outstring, AppHelper.pageSelectDefault(settings, connector, pagenav, fullquery));
                    AppHelper.appendText(outstring, AppHelper.pagerTotalsHtml(
                            settings, pagenav,
                            AppHelper.translate(settings, "Total") + " "
                            + AppHelper.translate(settings, "Records"),
                            AppHelper.formatAmount(resultCount)));
                }
                if (outtype == 2) {
                    // The record-count Totals element has an empty Currency attribute, unlike the
                    // per-currency totals that follow.
                    AppHelper.appendText(outstring, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatAmount(resultCount) + "\"/>");
                }
                if (outtype == 3) {
                    // The records array is closed here, so the per-currency JSON totals below
                    // become sibling fields and come before the final brace.
                    AppHelper.appendText(outstring, "],\"recordcount\":\"" + resultCount + "\" ");
                }
                // In headless mode the CSV gets neither the record-count line nor the page
                // navigation. The per-currency totals are skipped under the same condition.
                if (outtype == 8 && !settings.headlessMode) {
                    AppHelper.appendText(outstring, "\nRecordCount:," + resultCount + "\n");
                    AppHelper.appendText(outstring, AppHelper.buildPageNavCsv(settings, connector, pagenav, fullquery));
                }

                //output totals
                final StringBuilder finalstr = outstring;
                // Totals are written once per currency, in HashMap iteration order, which follows
                // no set order of currency ids. For JSON each becomes a field named "Total" plus
                // the currency id, e.g. "Total3".
                aggregatemap.forEach((BiConsumer<Integer, CurrencyTotals>) (k, v) -> {
                    if (outtype == 1) {
                        AppHelper.appendText(finalstr, AppHelper
                                .totalsHtml(
                                        settings,
                                        AppHelper.translate(settings, "Total"),
                                        AppHelper.formatAmountWithCurrency(v.getTotal(2), settings.getCurrencyHtmlEntityAt(v.getCurrencyId()))));
                    }

                    if (outtype == 2) {
                        // XML totals are formatted to two decimal places through
                        // formatAmountDigits. The HTML, JSON and CSV totals use
                        // formatAmountWithCurrency.
                        AppHelper.appendText(finalstr, "<Totals "
                                + "   Name=\"Total\" "
                                + " Currency=\"" + settings.getCurrencyHtmlEntityAt(v.getCurrencyId()) + "\" "
                                + " Value=\"" + AppHelper.formatAmountDigits(v.getTotal(2), 2) + "\"/>" + " \n");
                    }
                    if (outtype == 3) {
                        AppHelper.appendText(finalstr, ",\"Total" + (v.getCurrencyId()) + "\":\"" + AppHelper.formatAmountWithCurrency(v.getTotal(2), settings.getCurrencyHtmlEntityAt(v.getCurrencyId())) + "\" ");
                    }

                    if (outtype == 8 && !settings.headlessMode) {
                        AppHelper.appendText(finalstr, "Total" + (v.getCurrencyId()) + ":,\"" + AppHelper.formatAmountWithCurrency(v.getTotal(2), settings.getCurrencyHtmlEntityAt(v.getCurrencyId())) + "\"\n");
                    }

                    // Each CurrencyTotals is reset after its total has been written, and the map
                    // is emptied afterwards.
                    v.reset();
                });

                aggregatemap.clear();
                aggregatemap = null;

                // The XML data element and the JSON object close only after the totals, so both
                // wrap the totals as well as the records.
                if (outtype == 2) {
                    AppHelper.appendText(outstring, "    </data>");
                }

                if (outtype == 3) {
                    AppHelper.appendText(outstring, "}");
                }
                // The script keeps the checked ids in a hidden field as ",id," tokens. Example:
                // checking 7 then 9 gives ",7,,9,", and unchecking 7 removes ",7," to leave ",9,".
                // The form is hidden while the field reads empty.
                if (outtype == 1 && showbatchupdate == 1) {
                    AppHelper.appendText(outstring, "<script>"
                            + "                     function " + filepref + "BLODGEMENTIDS_update(isticked,val)\n"
                            + "                    {\n"
                            + "                     if(isticked) $$('" + filepref + "BLODGEMENTIDS').value+=\",\"+val+\",\";\n"
                            + "                     else $$('" + filepref + "BLODGEMENTIDS').value=$$('" + filepref + "BLODGEMENTIDS').value.replace(\",\"+val+\",\",\"\");\n"
                            + "                     if($$$('" + filepref + "BLODGEMENTIDS')==\"\") $(\"#" + filepref + "BLODGEMENTIDS_form\").hide();\n"
                            + "                     else $(\"#" + filepref + "BLODGEMENTIDS_form\").show();\n"
                            + "                    }\n"
                            + "  function " + filepref + "grantall()\n"
                            + " {\n"
                            + " $('." + filepref + "bankcashapprover').each(function(){ this.checked=true; " + filepref + "BLODGEMENTIDS_update(true,this.value);});\n"
                            + " }\n"
                            + " function " + filepref + "denyall()\n"
                            + " {\n"
                            + " $('." + filepref + "bankcashapprover').each(function(){ this.checked=false; " + filepref + "BLODGEMENTIDS_update(false,this.value);});\n"
                            + " }\n"
                            + "</script>"
                            + "<p style='float:right;'> "
                            + "<a onclick=\"" + filepref + "grantall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Check All</a>"
                            + " &nbsp;&nbsp;&nbsp; "
                            + "<a onclick=\"" + filepref + "denyall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Uncheck All</a></p>"
                            + "<form method=\"post\" \n"
                            + "   id=\"" + filepref + "BLODGEMENTIDS_form\" "
                            + "   action=\"Fin_BankedCash_BatchUpdate.jsp\" "
                            + "   rpMode=\"5\" "
                            + "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"
                            + "");
                    // Hidden inputs from appendHiddenInputs are written inside the batch form
                    // before the field that collects the selected ids.
                    AppHelper.appendHiddenInputs(outstring, filepref, settings);
                    AppHelper.appendText(outstring, "<hr/>"
                            + "<input type=\"hidden\" id=\"" + filepref + "BLODGEMENTIDS\" name=\"BLODGEMENTIDS\" style=\"display:none\" />"
                            + "<h3 class=\"view_totals\">" + AppHelper.translate(settings, "With Selected/Checked") + "</h3>");

                    // The batch form posts the collected ids with Type 1 to approve or -1 to
                    // cancel. These are the same values the status filter uses for approved and
                    // canceled.
                    AppHelper.appendFormGroup(outstring, settings, "Approve/Cancel", "<select name=\"Type\" class=\"form-control\"><option value=\"1\">" + AppHelper.translate(settings, "Approve") + "</option>"
                            + "<option value=\"-1\">" + AppHelper.translate(settings, "Cancel") + "</option></select>");
                    // The comment box is limited to 150 characters and 3 rows.
                    AppHelper.appendCommentField(outstring, settings, "Comment", "", AppHelper.translate(settings, "Write your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});

                    AppHelper.appendText(outstring, "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n<hr/></form>");

                }
                break;
            }
            // Modes 4 and 5 add no content. writeOutput still runs with the title and the empty
            // builder.
            case 4:
            case 5:
                break;

            default:
                // The form header carries an autosubmit value of "1" only when the request already
                // has an autosubmit parameter.
                AppHelper.writeFormHeader(outstring, settings, filepref,
                        new String[]{"autosubmit", AppHelper.isPresent(AppHelper.getRequestParam(request, "autosubmit"))
                            ? "1"
                            : ""});

                AppHelper.appendFilterHeader(request, outstring, settings);

                // The radio values are the column names sent back as DateObject. "-1" is the
                // choice that clears the date range in the listing branch.
                AppHelper.appendFormGroup(
                        outstring,
                        settings,
                        AppHelper.translate(settings, "Date") + " "
                        + AppHelper.translate(settings, "parameter") + " "
                        + AppHelper.translate(settings, "to") + " "
                        + AppHelper.translate(settings, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateDeposited\"      />"
                        + AppHelper.translate(settings, "Date") + " "
                        + AppHelper.translate(settings, "Deposited")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateCashReceived\" checked />"
                        + AppHelper.translate(settings, "Date") + " "
                        + AppHelper.translate(settings, "Cash-Received")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  />"
                        + AppHelper.translate(settings, "Date") + " "
                        + AppHelper.translate(settings, "Written")
                        + " \n&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                        + AppHelper.translate(settings, "None") + "/"
                        + AppHelper.translate(settings, "Ignore") + " "
                        + AppHelper.translate(settings, "Date") + " \n");

                // Each filter field is prefilled from the current request, so a resubmitted form
                // keeps its last values.
                AppHelper.appendLocationFilter(outstring, settings,
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "LocationID"))
                        ? AppHelper.getParamValue(request, "LocationID")
                        : "", true);

                AppHelper.appendFilterField(
                        outstring,
                        settings,
                        "ID",
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "ID"))
                        ? AppHelper.getParamValue(request, "ID")
                        : "", "ID");

                // The approval-status filter appears only when the BankLodgementAutoApproved
                // setting is 0. The option matching the request's Status value is marked selected.
                if (settings.getSettingInt("BankLodgementAutoApproved") == 0) {
                    AppHelper.appendFormGroup(
                            outstring,
                            settings,
                            AppHelper.translate(settings, "Approval Status"),
                            "<select class=\"form-control\" name=\"Status\"> \t        <option value=\"\">"
                            + AppHelper.translate(settings, "Any") + "</option>"
                            + "<option value=\"1\" "
                            + (AppHelper.hasValue(AppHelper.getRequestParam(request, "Status"))
                            && AppHelper.getIntValue(request, "Status") == 1
                                    ? " selected"
                                    : "")
                            + " >"
                            + AppHelper.translate(settings, "Approved")
                            + "</option>"
                            + "<option value=\"0\" "
                            + (AppHelper.hasValue(AppHelper.getRequestParam(request, "Status"))
                            && AppHelper.getIntValue(request, "Status") == 0
                                    ? " selected"
                                    : "")
                            + " >"
                            + AppHelper.translate(settings, "Pending")
                            + "</option>"
                            + "<option value=\"-1\"   "
                            + (AppHelper.hasValue(AppHelper.getRequestParam(request, "Status"))
                            && AppHelper.getIntValue(request, "Status") == -1
                                    ? " selected"
                                    : "")
                            + "  >"
                            + AppHelper.translate(settings, "Canceled")
                            + "</option>"
                            + "     </select>");
                }

                AppHelper.appendFilterField(
                        outstring,
                        settings,
                        "Depositor",
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "Depositor"))
                        ? AppHelper.getParamValue(request, "Depositor")
                        : "", AppHelper.translate(settings, "Depositor"));

                AppHelper.appendFilterField(
                        outstring,
                        settings,
                        "Notes",
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "Notes"))
                        ? AppHelper.getParamValue(request, "Notes")
                        : "", AppHelper.translate(settings, "Notes"));

                AppHelper.addCurrencySelectValue(outstring, settings,
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "Currency"))
                        ? AppHelper.getParamValue(request, "Currency")
                        : "");

                AppHelper.appendFilterField(
                        outstring,
                        settings,
                        "Amount",
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "Amount"))
                        ? AppHelper.getParamValue(request, "Amount")
                        : "", AppHelper.translate(settings, "Amount"));

                AppHelper.appendPickerField(outstring, settings,
                        "bankaccountpicker", "BankAccID",
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "BankAccID"))
                        ? AppHelper.getParamValue(request, "BankAccID")
                        : "", AppHelper.translate(settings, "Bank Account") + "-ID", new String[0]);

                AppHelper.appendFilterField(
                        outstring,
                        settings,
                        "BankBranch",
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "BankBranch"))
                        ? AppHelper.getParamValue(request, "BankBranch")
                        : "", AppHelper.translate(settings, "BankBranch"));

                AppHelper.appendFilterField(
                        outstring,
                        settings,
                        "RefNo",
                        AppHelper.hasValue(AppHelper.getRequestParam(request, "RefNo"))
                        ? AppHelper.getParamValue(request, "RefNo")
                        : "", AppHelper.translate(settings, "Ref No"));

                AppHelper.appendPickerField(outstring, settings, "userpicker",
                        "RegBy", AppHelper.hasValue(AppHelper.getRequestParam(request, "RegBy"))
                        ? AppHelper.getParamValue(request, "RegBy")
                        : "", AppHelper.translate(settings, "Registered By"), new String[0]);

                // The search box is the last element added to the filter form.
                AppHelper.appendSearchBox(outstring, settings, filepref, 4);
                break;
        }

        // The page title is the same in every mode.
        String title = AppHelper.translate(settings, "View") + " "
                + AppHelper.translate(settings, "Bank Lodgments");

        // The mode is passed along with the built text and the title, so writeOutput gets the
        // chosen format together with the content.
        AppHelper.writeOutput(request, response, connector, settings, title,
                outstring, outtype);

    }

    @Override
    public String getServletInfo() {
        // Returns the same name the WebServlet annotation gives this servlet.
        return "Fin_BankedCashView";
    }
}
