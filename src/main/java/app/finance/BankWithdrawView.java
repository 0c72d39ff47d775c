/*
 * Lists bank withdrawal records as an HTML table, XML, JSON or CSV, or shows the filter form that
 * drives those listings. renderPage checks the session and module access, then switches on the
 * integer request parameter rpMode. In the listing modes it copies request values into a filter
 * map, narrows them by allowed locations and permissions, and runs one paged query built by
 * DefaultReport.bankWithdrawsQuery. It then writes each row in the chosen format while keeping a
 * per-currency running total, and appends record-count and currency totals at the end. All
 * branches write into one StringBuilder, which AppHelper.writeOutput sends out at the end.
 */
package app.finance;

import app.error.CurrencyTotals;

import app.web2.DefaultReport;
import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns map to the same servlet, so the path with and without the .jsp suffix gives
 * identical output.
 */
@WebServlet(name = "Fin_BankWithdrawView", urlPatterns = {"/Fin_BankWithdrawView", "/Fin_BankWithdrawView.jsp"})
public class BankWithdrawView extends BaseServlet {

    // Builds the whole response into sb and hands it to writeOutput once, so the format chosen by
    // rpMode decides both the body and how writeOutput treats it.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // The session check runs before the module access check, so access is tested against a
        // session that has already been validated.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "37", true);

        // The script name is only used by the filter form branch, as the form's target.
        String script_name = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // rpMode: 1=html table, 2=xml, 3=json, 8=csv, 4 and 5 render nothing, any other value renders the filter form
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Cases 6 and 7 fall through to default, so they also render the filter form; only 1, 2, 3
        // and 8 run the query.
        switch (rpMode) {
            case 1:
            case 2:
            case 3: // json mode
            case 8: // datagrid CSV mode
            {

                // Default start and stop dates come from the helper; they are cleared below when
                // the date column is set to -1.
                String df = AppHelper.startDate(request, settings);
                String dt = AppHelper.stopDate(request, settings);
                String reportQuery = null;
                String fltr_Flag = null;
                String fltr_Currency = null;
                int rpRowCOunt = 0;
                String fltr_Client = "";
                String dateOjectP = "DateWithDrawn";
                // Only a non-blank DateObject replaces the default column DateWithDrawn, which is
                // also the radio button checked by default in the form.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
                    dateOjectP = AppHelper.getRequestParam(request, "DateObject");
                }
                // A DateObject of -1 empties both dates, so no startDate or stopDate key is added
                // later, yet DateObject is still put into the map with the value -1.
                if (dateOjectP.equalsIgnoreCase("-1")) {
                    df = "";
                    dt = "";
                }
                String fltr_ref_ = "";
                // Each optional filter follows the same pattern: read the parameter only when
                // present, otherwise keep an empty string so the isNotBlank checks below skip it.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    fltr_ref_ = AppHelper.getRequestParam(request, "ID");
                }
                String fltr_user_ = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
                    fltr_user_ = AppHelper.getRequestParam(request, "UserID");
                }
                String fltr_currency = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
                    fltr_currency = AppHelper.getRequestParam(request, "Currency");
                }
                String fltr_amount = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Amount"))) {
                    fltr_amount = AppHelper.getRequestParam(request, "Amount");
                }
                String fltr_notes = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Notes"))) {
                    fltr_notes = AppHelper.getRequestParam(request, "Notes");
                }
                String fltr_bankacc = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BankAccID"))) {
                    fltr_bankacc = AppHelper.getRequestParam(request, "BankAccID");
                }

                String refno_ = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "RefNo"))) {
                    refno_ = AppHelper.getRequestParam(request, "RefNo");
                }

                String fltrloc__ = "";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID"))) {
                    fltrloc__ = AppHelper.getRequestParam(request, "LocationID");
                }
                fltrloc__ = AppHelper.locationFilter(request, settings, db);

                // Beneficiary is read through getAttrString, unlike the other filters, which are
                // read with getRequestParam.
                String benef_ = AppHelper.getAttrString(request, "Beneficiary");
                // fill the filter params
                Map<String, String> filterParams = new HashMap<String, String>();
                // Only non-blank values become map entries, so bankWithdrawsQuery never receives
                // an empty filter value.
                if (AppHelper.isNotBlank(fltr_ref_)) {
                    filterParams.put("ID", fltr_ref_);
                }
                if (AppHelper.isNotBlank(fltr_bankacc)) {
                    filterParams.put("BankAccID", fltr_bankacc);
                }
                if (AppHelper.isNotBlank(fltrloc__)) {
                    // A comma in the location value decides the key: "2,3" is stored under
                    // LocationIDs, while "2" is stored under LocationID.
                    if (fltrloc__.contains(",")) {
                        filterParams.put("LocationIDs", fltrloc__);
                    } else {
                        filterParams.put("LocationID", fltrloc__);
                    }

                }
                // When the session has allowed locations, LocationIDs is set to that list unless a
                // comma list was already chosen and allInCsv accepts it. Example with
                // allowedLocations "1,2,3": a chosen "2,3" is kept if allInCsv accepts it; a
                // chosen "4" gives both LocationID=4 and LocationIDs=1,2,3.
                if (AppHelper.isNotBlank(settings.allowedLocations) && !(filterParams.containsKey("LocationIDs") && AppHelper.allInCsv(fltrloc__, settings.allowedLocations))) {
                    filterParams.put("LocationIDs", settings.allowedLocations); // else limit to the allowed ones
                }

                if (AppHelper.isNotBlank(fltr_amount)) {
                    filterParams.put("Amount", fltr_amount);
                }

                if (AppHelper.isNotBlank(fltr_user_)) {
                    filterParams.put("UserID", fltr_user_);
                }

                if (AppHelper.isNotBlank(fltr_notes)) {
                    filterParams.put("Notes", fltr_notes);
                }

                if (AppHelper.isNotBlank(benef_)) {
                    filterParams.put("Beneficiary", benef_);
                }

                if (AppHelper.isNotBlank(refno_)) {
                    filterParams.put("RefNo", refno_);
                }
                if (AppHelper.isNotBlank(fltr_currency)) {
                    filterParams.put("Currency", fltr_currency);
                }
                if (AppHelper.isNotBlank(df)) {
                    filterParams.put("startDate", df);
                }
                if (AppHelper.isNotBlank(dt)) {
                    filterParams.put("stopDate", dt);
                }
                if (AppHelper.isNotBlank(dateOjectP)) {
                    filterParams.put("DateObject", dateOjectP);
                }

                // without this permission only the user's own records are listed
                if (!settings.isAccessAllowed(244)) {
                    // This runs after the UserID filter above, so a UserID taken from the request
                    // is overwritten with the session user's own id.
                    filterParams.put("UserID", settings.getUserId() + "");
                }
                // The absolute value is taken, and only a result above zero adds a LastUpdate
                // filter; zero or a missing parameter adds nothing.
                int lastUpdate__ = AppHelper.getAbsIntParam(request, "LastUpdate");
                if (lastUpdate__ > 0) {
                    filterParams.put("LastUpdate", lastUpdate__ + "");
                }

                // set the orderby option
                filterParams.put("orderby", "1");
                // The pager reads its paging state from the request and supplies both the select
                // hint and the limit clause used below.
                QueryInfo queryInfo = AppHelper.createPager(request, settings);

                // The query is "SELECT " plus the pager hint plus the report body, with the
                // BankTransRevertionLimit setting passed in, or zero when it is unset. The limit
                // clause is appended after that, and this full paged text is what the
                // page-navigation helpers later receive.
                String reportQueryQ = "SELECT " + queryInfo.selectHint() + DefaultReport.bankWithdrawsQuery(settings.getSettingOrZero("BankTransRevertionLimit"), filterParams);
                reportQuery = reportQueryQ + " " + queryInfo.limitClause;
                ResultSetWrapper rs = db.query(reportQuery);
                int cnt = 0;

                // canDC is the only input that can turn on the cancel link below; the edit link
                // does not depend on it.
                boolean canDC = settings.isAccessAllowed(204);
                boolean showTrnxDate = false;
                if (canDC) {
                    showTrnxDate = true;
                }

                // The header order must match the cell order in the row loop; the location column
                // appears only when getMultiOfficeLocation() is 1, and the row cells test the same
                // condition so columns stay aligned.
                if (rpMode == 1) {

                    AppHelper.append(sb, new StringBuilder()
                            .append("<div  class=\"scrolldiv table-responsive\">")
                            .append("<table class=\"advtablesorter table table-condensed table-striped table-hover\" >")
                            .append("<thead><tr>")
                            .append("<th class=\"notaggregateable\" >ID</th>")
                            .append("<th st=\"3\">" + AppHelper.translate(settings, "Date") + "</th>")
                            .append("<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>")
                            .append("<th st=\"1\">" + AppHelper.translate(settings, "Bank Account") + " ID</th>")
                            .append("<th st=\"0\">" + AppHelper.translate(settings, "Bank Name") + "</th>")
                            .append("<th st=\"0\">" + AppHelper.translate(settings, "Account Number") + "</th>")
                            .append(" ").append("<th st=\"0\">" + AppHelper.translate(settings, "RefNo") + "</th>")
                            .append("<th st=\"0\">" + AppHelper.translate(settings, "Beneficiary") + "</th>")
                            .append("<th st=\"5\">").append(AppHelper.translate(settings, settings.getUserLabel())).append(" ID</th>")
                            .append("<th st=\"4\">" + AppHelper.translate(settings, "Date/Time") + " " + AppHelper.translate(settings, "Registered") + "</th>")
                            .append((settings.getMultiOfficeLocation() == 1
                                    ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " ID</th>" : ""))
                            .append("                   <th st=\"0\">" + AppHelper.translate(settings, "Notes") + "</th>")
                            .append("</tr>").append("</thead>").append("<tbody>").toString());
                }
                if (rpMode == 2) {
                    // The opening <data> element is closed only after the totals, near the end of
                    // this case.
                    AppHelper.append(sb, "<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo, reportQuery));
                }
                if (rpMode == 3) {
                    // This opens the JSON object and its records array; the array is closed with
                    // the record count and the object by the final brace after the totals.
                    AppHelper.append(sb, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, queryInfo, reportQuery) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // This header names the columns in the exact order the CSV row below writes
                    // them, so the two lines must be changed together.
                    AppHelper.append(sb, "ID,DateWithDrawn,DateTime,Currency,Amount,BankAccID,BankName,AccName,AccNumber,AccType,RefNo,UserID,UserStaffName,LocationID,Notes,Beneficiary");
                    AppHelper.append(sb, "\n");
                }
                Map<Integer, CurrencyTotals> currencyTypeWiseTotals = new HashMap<>();
                // rpRowCOunt counts only the rows returned for the current page, because the query
                // already carries the limit clause.
                while (rs.next()) {
                    // alternating colors...
                    if (cnt == 1) {
                        cnt = 0;
                    } else {
                        cnt = 1;
                    }
                    rpRowCOunt++;

                    boolean Cancel_ = false;
                    // A cancel link needs canDC and Editable = 1 on the row, plus either the row's
                    // location matching the session location or the session user id being 1.
                    // Example: user 7 at location 3 with canDC sees a cancel link on an editable
                    // row at location 3, but not on one at location 4.
                    if (canDC && (rs.getInt("LocationID") == settings.getLocationId() || settings.getUserId() == 1)) {
                        if (rs.getInt("Editable") == 1) {
                            Cancel_ = true;
                        }
                    }
                    boolean Edit_ = false;
                    // The edit link appears only on editable rows that the current user entered,
                    // whatever canDC says.
                    if (rs.getInt("Editable") == 1 && rs.getInt("UserID") == settings.getUserId()) {
                        Edit_ = true;
                    }

                    if (rpMode == 1) // html table
                    {
                        // The ID cell also holds the edit and cancel icon links, both of which
                        // pass the row ID to their own pages.
                        AppHelper.append(sb, new StringBuilder().append("<tr>")
                                .append("<td>").append(rs.getString("ID"))
                                .append((Edit_ == true)
                                        ? "<a href=\"Fin_BankWithdrawEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"" + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, "Bank Withdrawal") + " " + AppHelper.translate(settings, "with") + " ID:" + rs.getString("ID") + "\" "
                                        + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                .append((Cancel_ == true)
                                        ? "<a href=\"Fin_BankWithdrawDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"" + AppHelper.translate(settings, "Cancel") + " " + AppHelper.translate(settings, "this record") + "\" "
                                        + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "")
                                .append("</td>")
                                .append("\t\t<td>").append(AppHelper.formatDateValue(settings.timeZoneOffset,
                                settings.getDateFormat(),
                                rs.getString("DateWithDrawn"), rs.getString("DateTime_"))).append("</td>\t\n")
                                .append("\t\t<td>").append(AppHelper.formatAmount(rs.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")))).append("</td>")
                                .append("\t\t<td>").append(rs.getString("BankAccID")).append(" : ").append(AppHelper.escapeXmlAttr(rs.getString("AccName"))).append("</td>")
                                .append("<td>").append(AppHelper.escapeXmlAttr(rs.getString("BankName"))).append("</td>")
                                .append("<td>").append(AppHelper.escapeXmlAttr(rs.getString("AccNumber"))).append("</td>")
                                .append("<td>").append(AppHelper.escapeXmlAttr(rs.getString("RefNo"))).append("</td>")
                                .append("<td>").append(AppHelper.escapeXmlAttr(rs.getString("Beneficiary"))).append("</td>")
                                .append("<td>").append(rs.getString("UserID")).append(": ").append(AppHelper.escapeXmlAttr(settings.getUserFullName(rs.getInt("UserID")))).append("</td>")
                                .append("<td>").append(AppHelper.formatDateTime(settings.timeZoneOffset,
                                settings.getDateFormat(),
                                rs.getString("DateTime") + " " + rs.getString("DateTime_"))).append("</td>")
                                .append((settings.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("LocationID") + "</td>" : ""))
                                .append("<td>").append(AppHelper.escapeXmlAttr(rs.getString("Notes"))).append("</td>")
                                .append("</tr>").toString());

                    }
                    // In XML mode each row becomes one self-closing Result element; SN is the
                    // running row number starting at 1, and text attributes go through
                    // escapeXmlAttr.
                    if (rpMode == 2) // xml
                    {
                        AppHelper.append(sb, new StringBuilder().append("<Result SN=\"").append(rpRowCOunt).append("\" ")
                                .append("ID=\"").append(rs.getString("ID")).append("\" ")
                                .append("DateWithDrawn=\"").append(AppHelper.formatDateValue(settings.timeZoneOffset,
                                settings.getDateFormat(),
                                rs.getString("DateWithDrawn"), rs.getString("DateTime_"))).append("\" ")
                                .append("DateTime=\"").append(AppHelper.formatDateTime(settings.timeZoneOffset,
                                settings.getDateFormat(),
                                rs.getString("DateTime") + " " + rs.getString("DateTime_"))).append("\" ")
                                .append("Currency=\"").append(settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))).append("\" ")
                                .append("Amount=\"").append(AppHelper.formatAmount(rs.getRoundedDouble("Amount"))).append("\" ")
                                .append("BankAccID=\"").append(rs.getString("BankAccID")).append("\" ")
                                .append("BankName=\"").append(AppHelper.escapeXmlAttr(rs.getString("BankName"))).append("\" ")
                                .append("AccName=\"").append(AppHelper.escapeXmlAttr(rs.getString("AccName"))).append("\" ")
                                .append("AccNumber=\"").append(AppHelper.escapeXmlAttr(rs.getString("AccNumber"))).append("\" ")
                                .append("AccType=\"").append(AppHelper.escapeXmlAttr(rs.getString("AccType"))).append("\" ")
                                .append("RefNo=\"").append(AppHelper.escapeXmlAttr(rs.getString("RefNo"))).append("\" ")
                                .append("UserID=\"").append(rs.getInt("UserID")).append("\" ")
                                .append("UserStaffName=\"").append(AppHelper.escapeXmlAttr(settings.getUserFullName(rs.getInt("UserID")))).append("\" ")
                                .append("LocationID=\"").append(rs.getString("LocationID")).append("\" ")
                                .append("Notes=\"").append(AppHelper.escapeXmlAttr(rs.getString("Notes"))).append("\" ")
                                .append("Beneficiary=\"").append(AppHelper.escapeXmlAttr(rs.getString("Beneficiary"))).append("\" ")
                                .append("/>\t").toString());
                    }
                    if (rpMode == 3) // json
                    {
                        // rpRowCOunt is incremented before this point, so the first row has the
                        // value 1 and gets no leading comma; every later row is prefixed with one,
                        // which keeps the array valid.
                        AppHelper.append(sb, new StringBuilder().append((rpRowCOunt == 1 ? "" : ","))
                                .append("{")
                                .append("\"SN\":\"").append(rpRowCOunt).append("\" ")
                                .append(",\"ID\":\"").append(rs.getString("ID")).append("\" ")
                                .append(",\"DateWithDrawn\":\"").append(AppHelper.formatDateValue(settings.timeZoneOffset,
                                settings.getDateFormat(),
                                rs.getString("DateWithDrawn"), rs.getString("DateTime_"))).append("\" ")
                                .append(",\"DateTime\":\"").append(AppHelper.formatDateTime(settings.timeZoneOffset,
                                settings.getDateFormat(),
                                rs.getString("DateTime") + " " + rs.getString("DateTime_"))).append("\" ")
                                .append(",\"Currency\":\"").append(settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))).append("\" ")
                                .append(",\"Amount\":\"").append(AppHelper.formatAmount(rs.getRoundedDouble("Amount"))).append("\" ")
                                .append(",\"BankAccID\":\"").append(rs.getString("BankAccID")).append("\" ")
                                .append(",\"BankName\":\"").append(AppHelper.escapeJsonString(rs.getString("BankName"))).append("\" ")
                                .append(",\"AccName\":\"").append(AppHelper.escapeJsonString(rs.getString("AccName"))).append("\" ")
                                .append(",\"AccNumber\":\"").append(rs.getString("AccNumber")).append("\" ")
                                .append(",\"AccType\":\"").append(rs.getString("AccType")).append("\" ")
                                .append(",\"RefNo\":\"").append(AppHelper.escapeJsonString(rs.getString("RefNo"))).append("\" ")
                                .append(",\"UserID\":\"").append(rs.getInt("UserID")).append("\" ")
                                .append(",\"UserStaffName\":\"").append(AppHelper.escapeJsonString(settings.getUserFullName(rs.getInt("UserID")))).append("\" ")
                                .append(",\"LocationID\":\"").append(rs.getString("LocationID")).append("\" ")
                                .append(",\"Notes\":\"").append(AppHelper.escapeJsonString(rs.getString("Notes"))).append("\" ")
                                .append(",\"Beneficiary\":\"").append(AppHelper.escapeJsonString(rs.getString("Beneficiary"))).append("\" ")
                                .toString());
                        // The closing brace is appended on its own so that each record object ends
                        // before the next comma-prefixed one starts.
                        AppHelper.append(sb, "}");
                    }
                    if (rpMode == 8) // datagrid CSV
                    {
                        // Amount is written as the raw rounded double without formatting, so the
                        // CSV has no currency symbol or grouping; AccNumber, AccType and
                        // LocationID are written without escapeCsvField, unlike the other text
                        // columns.
                        AppHelper.append(sb, "" + rs.getString("ID")
                                + "," + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateWithDrawn"), rs.getString("DateTime_"))
                                + "," + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))
                                + "," + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))
                                + "," + rs.getRoundedDouble("Amount")
                                + "," + rs.getString("BankAccID")
                                + "," + AppHelper.escapeCsvField(rs.getString("BankName"))
                                + "," + AppHelper.escapeCsvField(rs.getString("AccName"))
                                + "," + rs.getString("AccNumber")
                                + "," + rs.getString("AccType")
                                + "," + AppHelper.escapeCsvField(rs.getString("RefNo"))
                                + "," + rs.getInt("UserID")
                                + "," + AppHelper.escapeCsvField(settings.getUserFullName(rs.getInt("UserID")))
                                + "," + rs.getString("LocationID")
                                + "," + AppHelper.escapeCsvField(rs.getString("Notes"))
                                + "," + AppHelper.escapeCsvField(rs.getString("Beneficiary")));
                        AppHelper.append(sb, "\n");
                    }

                    // per-currency totals
                    float exchangerate = 1;
                    // Totals are kept per currency index, so rows in different currencies are
                    // never added together.
                    int _currencyIndex = rs.getInt("Currency");
                    CurrencyTotals ct = currencyTypeWiseTotals.get(_currencyIndex);
                    if (ct == null) {
                        ct = new CurrencyTotals(_currencyIndex);
                        currencyTypeWiseTotals.put(_currencyIndex, ct);
                    }
                    // With exchangerate fixed at 1, the total is the sum of the rounded amounts.
                    // The value goes into slot 2 of CurrencyTotals, which is the slot later read
                    // back with getTotal(2).
                    ct.add(2, rs.getRoundedDouble("Amount") * exchangerate);

                }

                rs.refreshRows();


                // The HTML footer closes the table, then adds the page selector and a record
                // count; that count is formatted with formatAmount, just as in the XML branch.
                if (rpMode == 1) {
                    AppHelper.append(sb, "</tbody></table></div>");
                    AppHelper.append(sb, AppHelper.pageSelectDefault(settings, db, queryInfo, reportQuery));
                    AppHelper.append(sb, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatAmount((double) rpRowCOunt)));
                }
                if (rpMode == 2) {
                    AppHelper.append(sb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatAmount((double) rpRowCOunt) + "\"/>");

                }
                // Closes the records array and adds the count as a quoted string; the object
                // itself stays open so the currency totals can follow.
                if (rpMode == 3) {
                    AppHelper.append(sb, "],\"recordcount\":\"" + rpRowCOunt + "\" ");
                }
                // In headless mode the CSV gets no footer, so the output is only the header line
                // and the data rows.
                if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.append(sb, "\nRecordCount:," + rpRowCOunt + "\n");
                    AppHelper.append(sb, AppHelper.buildPageNavCsv(settings, db, queryInfo, reportQuery));
                }
                // Totals come out in HashMap iteration order, so with several currencies their
                // order is not tied to the order of the rows. Each currency produces one line in
                // the current format.
                currencyTypeWiseTotals.forEach((currencyType, cTotals) ->
                {
                    if (rpMode == 1) {
                        AppHelper.append(sb, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total"), AppHelper.formatAmount(cTotals.getTotal(2), settings.getCurrencyHtmlEntityAt(cTotals.getCurrencyId()))));
                    }
                    if (rpMode == 2) {
                        // XML totals use formatAmountDigits with two digits and give the currency
                        // as a separate attribute, while the other formats pass the currency
                        // entity to formatAmount.
                        AppHelper.append(sb, "<Totals    Name=\"Total\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(cTotals.getCurrencyId()) + "\" "
                                + " Value=\"" + AppHelper.formatAmountDigits(cTotals.getTotal(2), 2) + "\"/> \n");
                    }
                    if (rpMode == 3) {
                        // Each JSON total is appended after recordcount inside the still-open
                        // outer object, before the closing brace added at the end.
                        AppHelper.append(sb, ",\"Total\":\"" + AppHelper.formatAmount(cTotals.getTotal(2), settings.getCurrencyHtmlEntityAt(cTotals.getCurrencyId())) + "\" ");
                    }
                    if (rpMode == 8 && !settings.headlessMode) {
                        AppHelper.append(sb, "Total: ,\"" + AppHelper.formatAmount(cTotals.getTotal(2), settings.getCurrencyHtmlEntityAt(cTotals.getCurrencyId())) + "\"\n");
                    }
                    // Each total is reset once it has been written out.
                    cTotals.reset();
                    cTotals = null;

                });
                currencyTypeWiseTotals.clear();
                currencyTypeWiseTotals = null;

                // These closing tags pair with the <data> and { openers written before the row
                // loop, and they come after the totals so those stay inside the document.
                if (rpMode == 2) {
                    AppHelper.append(sb, "</data>");
                }
                if (rpMode == 3) {
                    AppHelper.append(sb, "}");
                }
            }
            break;
            case 4:
            case 5:
                break;
            case 6:
            case 7:
            default: {
                // The form header carries an autosubmit value of 1 only when the incoming request
                // had a non-blank autosubmit parameter.
                AppHelper.writeFormHeader(sb, settings, script_name, new String[]{"autosubmit", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : ""});
                // Each field is filled in again from the matching request parameter, so a form
                // shown again keeps the user's last filter values.
                AppHelper.appendLocationSelector(sb, settings, (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID"))) ? AppHelper.getRequestParam(request, "LocationID") : "", true);
                AppHelper.appendDefaultDateRange(request, sb, settings);
                // The three radio values match what the listing code accepts: DateWithDrawn is the
                // default, DateTime chooses the registration date, and -1 clears both dates.
                AppHelper.writeFormGroup(sb, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateWithDrawn\" "
                        + " checked    />" + AppHelper.translate(settings, "Value") + " " + AppHelper.translate(settings, "Date") + " "
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" "
                        + " />" + AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Written") + " \n"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\" "
                        + " /> " + AppHelper.translate(settings, "None") + "/" + AppHelper.translate(settings, "Ignore") + " " + AppHelper.translate(settings, "Date") + " \n"
                        + "\t\t\n");
                AppHelper.writeTextField(sb, settings, "ID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRequestParam(request, "ID") : ""), "ID");
                AppHelper.addCurrencySelectValue(sb, settings, (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper.getRequestParam(request, "Currency") : ""));
                AppHelper.writeTextField(sb, settings, "Amount", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Amount")) ? AppHelper.getRequestParam(request, "Amount") : ""), AppHelper.translate(settings, "Amount"));
                // Bank account and user are chosen through picker widgets instead of plain text
                // fields, and both are sent as BankAccID and UserID.
                AppHelper.writePicker(sb, settings, "bankaccountpicker", "BankAccID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BankAccID")) ? AppHelper.getRequestParam(request, "BankAccID") : ""), AppHelper.translate(settings, "Bank Account") + "-ID", new String[0]);
                AppHelper.writeTextField(sb, settings, "RefNo", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "RefNo")) ? AppHelper.getRequestParam(request, "RefNo") : ""), AppHelper.translate(settings, "Ref No"));
                AppHelper.writeTextField(sb, settings, "Beneficiary", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Beneficiary")) ? AppHelper.getRequestParam(request, "Beneficiary") : ""), AppHelper.translate(settings, "Beneficiary"));
                AppHelper.writeTextField(sb, settings, "Notes", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Notes")) ? AppHelper.getRequestParam(request, "Notes") : ""), AppHelper.translate(settings, "Notes"));

                AppHelper.writePicker(sb, settings, "userpicker", "UserID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")) ? AppHelper.getRequestParam(request, "UserID") : ""),
                        AppHelper.translate(settings, settings.getUserLabel()) + "-ID", new String[0]);
                AppHelper.writeFormFooter(sb, settings, script_name, 4);

            }
            break;
        }

        // This is reached in every mode, including 4 and 5 where sb stays empty; rpMode is passed
        // along with the translated page title.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, "Bank Withdrawals"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name as the @WebServlet annotation.
        return "Fin_BankWithdrawView";
    }
}
