/*
 * Serves a fixed-asset listing as either a search form or a page of results. The integer request
 * parameter rpMode picks the output: an HTML table (1), XML (2), JSON (3) or CSV (8). For those
 * four modes, request filters are collected into a map and passed to
 * DefaultReport.fixedAssetsQuery to build the SQL, which is then paged with the hint and limit
 * clause from QueryInfo. Each row's current value is worked out inside the loop, sometimes with a
 * second query on the depreciation table. Running sums of cost and current value feed the footer
 * totals, and every branch writes into one StringBuilder that AppHelper.writeOutput sends at the
 * end.
 */
package app.finance2;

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

import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns, with and without the .jsp suffix, reach this same servlet.
 */
@WebServlet(name = "Fin_FixedAssetsView", urlPatterns = {
    "/Fin_FixedAssetsView",
    "/Fin_FixedAssetsView.jsp"
})
public class FixedAssetsView extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector zdb, SessionSettings session) {
        // The session check and the access check for module "522" run before any parameter is read
        // or any query is built.
        AppHelper.checkSession(request, response, session, zdb);
        AppHelper.checkModuleAccess(request, session, zdb, "522", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder pageOut = new StringBuilder();
        ////////////////
        // get params //
        ////////////////
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Modes 1, 2, 3 and 8 share the data path below and differ only in what they append. Modes
        // 4 and 5 add nothing to the buffer. Any other rpMode value shows the search form.
        switch (rpMode) {
            // display
            case 1:
            case 2:
            case 3:
            case 8:
                // The location filter comes from AppHelper.locationFilter rather than straight
                // from a request parameter.
                String slocationID = AppHelper.locationFilter(request, session, zdb);

                // text search
                String vid = (AppHelper.hasValue(AppHelper.getParamValue(request, "ID"))) ? AppHelper.getRequestString(request, "ID") : "";
                // Each text filter is read only when its raw parameter has a value; otherwise it
                // defaults to an empty string.
                String vStatus = (AppHelper.hasValue(AppHelper.getParamValue(request, "Status"))) ? AppHelper.getRequestString(request, "Status") : "";
                String sDeptID = (AppHelper.hasValue(AppHelper.getParamValue(request, "DeptID"))) ? AppHelper.getRequestString(request, "DeptID") : "";
                String vCatalogNo = (AppHelper.hasValue(AppHelper.getParamValue(request, "CatalogNo"))) ? AppHelper.getRequestString(request, "CatalogNo") : "";
                String vMakeModel = (AppHelper.hasValue(AppHelper.getParamValue(request, "MakeModel"))) ? AppHelper.getRequestString(request, "MakeModel") : "";
                // DatePurchased is read through getDateParam with the session, while the other
                // filters are taken as plain request strings.
                String vDatePurchased = (AppHelper.hasValue(AppHelper.getParamValue(request, "DatePurchased"))) ? AppHelper.getDateParam(request, session, "DatePurchased") : "";
                String vUsefullLIfeSpanYears = (AppHelper.hasValue(AppHelper.getParamValue(request, "UsefullLIfeSpanYears"))) ? AppHelper.getRequestString(request, "UsefullLIfeSpanYears") : "";

                // Only filters with text are put in ht, under the key names fixedAssetsQuery
                // receives. LocationIDs comes from session.allowedLocations whatever the request
                // holds, so LocationID and LocationIDs can both be present.
                Map<String, String> ht = new HashMap<String, String>();
                if (AppHelper.hasText(vid)) {
                    ht.put("ID", vid);
                }
                if (AppHelper.hasText(vStatus)) {
                    ht.put("Status", vStatus);
                }
                if (AppHelper.hasText(slocationID)) {
                    ht.put("LocationID", slocationID);
                }
                if (AppHelper.hasText(session.allowedLocations)) {
                    ht.put("LocationIDs", session.allowedLocations);
                }
                if (AppHelper.hasText(sDeptID)) {
                    ht.put("DeptID", sDeptID);
                }
                if (AppHelper.hasText(vMakeModel)) {
                    ht.put("MakeModel", vMakeModel);
                }
                if (AppHelper.hasText(vDatePurchased)) {
                    ht.put("DatePurchased", vDatePurchased);
                }
                if (AppHelper.hasText(vUsefullLIfeSpanYears)) {
                    ht.put("UsefullLIfeSpanYears", vUsefullLIfeSpanYears);
                }
                if (AppHelper.hasText(vCatalogNo)) {
                    ht.put("CatalogNo", vCatalogNo);
                }

                // The sort key is fixed at "1" for every mode.
                ht.put("orderby", "1");

                String mysql;
                QueryInfo queryInfo = AppHelper.getQueryInfo(request, session);
                // The string returned by fixedAssetsQuery follows "SELECT " and the select hint
                // directly, so it has to start with the column list.
                mysql = "SELECT " + queryInfo.selectHint() + DefaultReport.fixedAssetsQuery(ht);

                // The limit clause goes onto mysql itself, and this limited string is the one
                // later passed to the page-navigation helpers.
                mysql += " " + queryInfo.limitClause;
                ResultSetWrapper rs = zdb.query(mysql);

                // rows counts only the rows read from this limited page. It serves as the serial
                // number, decides where JSON commas go, and is the record count in each footer.
                int rows = 0;
                // Table header.
                if (rpMode == 1) {
                    // The office-location header cell appears only when getMultiOfficeLocation()
                    // is 1. This is the same test used for the matching row cell, so the header
                    // and data columns stay aligned.
                    AppHelper.appendText(pageOut, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th title=\"" + AppHelper.translate(session, "Status") + "\" st=\"0\" >Sts</th>"
                            + (session.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + AppHelper.translate(session, session.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th  st=\"0\">" + AppHelper.translate(session, session.getDepartmentLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Catalog No") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Class") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Name/Make/Model") + "</th>"
                            + "<th st=\"0\" title=\"" + AppHelper.translate(session, "Manafacturer's SN/Barcode") + "\">S/N</th>"
                            + "<th st=\"3\">" + AppHelper.translate(session, "Date Purchased") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Cost") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Life Span") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Current Value") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Salvage Value") + "</th>"
                            + "              "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // XML.
                if (rpMode == 2) {
                    // The data element opened here, together with the page navigation, is closed
                    // in the XML footer after the rows.
                    AppHelper.appendText(pageOut, "<data>" + AppHelper.buildPageNavXml(session, zdb, queryInfo, mysql));
                }
                // JSON.
                if (rpMode == 3) {
                    // This opens the JSON object and its records array; the footer after the loop
                    // closes both.
                    AppHelper.appendText(pageOut, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, zdb, queryInfo, mysql) + ",\"records\":[");
                }
                // List for CSV export.
                if (rpMode == 8) {
                    // The header lists fourteen columns, and each CSV row below writes the same
                    // fields in the same order, with CurrentValue taken from the computed value
                    // rather than a column.
                    AppHelper.appendText(pageOut, "ID,Status,Location,Dept,CatalogNo,Vendor,AssetClass,MakeModel,ManufacturerSN,UsefullLIfeSpanYears,Amount,SalvageValue,CurrentValue,DatePurchased");
                    AppHelper.appendText(pageOut, "\n");
                }

                int edit = 0;
                // Access right 521 sets edit to 1. Only HTML rows use it, together with Status 1,
                // to show the edit link.
                if (session.isAccessAllowed(521)) {
                    edit = 1;
                }
                // sum adds up each row's rounded Amount (cost), while depreSalvageValueSum adds up
                // the computed current value depre.
                double sum = 0;
                double depreSalvageValueSum = 0;
                // Data rows.
                while (rs.next()) {
                    // Helps to put , at the right place for json and XML
                    rows++;
                    ////////////////////////////////////////////
                    /// get depre value
                    double depre = rs.getRoundedDouble("Amount");
                    // Only when ApprDepr is 1 are depreciation amounts dated on or before
                    // UTC_DATE() summed and subtracted from the cost. Example: Amount 1000 with
                    // entries of 150 and 100 up to today gives depre 750, and an entry dated
                    // tomorrow is left out. For any other ApprDepr, current value equals cost.
                    if (rs.getInt("ApprDepr") == 1) {
                        String deprSql = "select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`=" + rs.getString("ID") + " and `DepreciationDate`<=UTC_DATE()";
                        ResultSetWrapper rs2 = zdb.query(deprSql);
                        // The query is an aggregate, so a single next() reads its one result row
                        // before refreshRows is called on it.
                        rs2.next();
                        depre = depre - rs2.getRoundedDouble("Depr");
                        rs2.refreshRows();
                    }
                    // Cost is summed whether or not depreciation applies, so the two totals differ
                    // only by the depreciation taken.
                    sum = sum + rs.getRoundedDouble("Amount");
                    depreSalvageValueSum = depreSalvageValueSum + depre;

                    ///////////////////////////////////////
                    // print record
                    if (rpMode == 1) {
                        // The ID cell always has a details link and gets an edit link only when
                        // edit is 1 and Status is 1. Status 1 shows a green check with alt 1, and
                        // any other status shows a red cross with alt 0. Text columns go through
                        // escapeXmlAttr, and the Current Value cell shows depre.
                        AppHelper.appendText(pageOut, "<tr>"
                                + "<td>" + rs.getString("ID") + "<a href=\"Fin_FixedAssetsDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                + "title=\"" + AppHelper.translate(session, "Details of") + " " + AppHelper.translate(session, "Fixed Asset") + " with ID:" + rs.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-info-circle\"/></a>"
                                + ((edit == 1 && rs.getInt("Status") == 1) ? "<a href=\"Fin_FixedAssetsEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + "title=\"" + AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, "Fixed Asset") + " ID=" + rs.getString("ID") + "\">"
                                        + "<i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + "</td>"
                                + "<td>" + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + ((session.getMultiOfficeLocation() == 1) ? "<td>" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "		<td>" + AppHelper.escapeXmlAttr(rs.getString("Depts")) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("CatalogNo")) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("AssetClass")) + "</td>"
                                + "		<td>" + AppHelper.escapeXmlAttr(rs.getString("MakeModel")) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("ManufacturerSN")) + "</td>"
                                + "<td>" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "</td>"
                                + "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("Amount"), session.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + rs.getString("UsefullLIfeSpanYears") + "</td>"
                                + "<td>" + AppHelper.formatAmount(depre, session.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("SalvageValue"), session.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>");
                    }

                    // XML.
                    if (rpMode == 2) {
                        // SN is the 1-based position of the row within this page. Money attributes
                        // carry the session currency entity followed by the amount formatted to
                        // two decimals.
                        AppHelper.appendText(pageOut, "<Result SN=\"" + (rows) + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "Location=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "\" "
                                + "Dept=\"" + AppHelper.escapeXmlAttr(rs.getString("Depts")) + "\" "
                                + "CatalogNo=\"" + AppHelper.escapeXmlAttr(rs.getString("CatalogNo")) + "\" "
                                + "Vendor=\"" + AppHelper.escapeXmlAttr(rs.getString("Vendor")) + "\" "
                                + "AssetClass=\"" + AppHelper.escapeXmlAttr(rs.getString("AssetClass")) + "\" "
                                + "MakeModel=\"" + AppHelper.escapeXmlAttr(rs.getString("MakeModel")) + "\" "
                                + "ManufacturerSN=\"" + AppHelper.escapeXmlAttr(rs.getString("ManufacturerSN")) + "\" "
                                + "UsefullLIfeSpanYears=\"" + rs.getString("UsefullLIfeSpanYears") + "\" "
                                + "Amount=\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount"), 2) + "\" "
                                + "SalvageValue=\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("SalvageValue"), 2) + "\" "
                                + "CurrentValue=\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(depre, 2) + "\" "
                                + "DatePurchased=\"" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "\" "
                                + "/>	");
                    }
                    // JSON.
                    if (rpMode == 3) {
                        // Every object except the first gets a leading comma, which keeps the
                        // array well formed. Three rows produce {...},{...},{...}.
                        AppHelper.appendText(pageOut, (rows == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + (rows) + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Status\":\"" + rs.getString("Status") + "\" "
                                + ",\"Location\":\"" + AppHelper.escapeJson(rs.getString("OfficeLocation")) + "\" "
                                + ",\"Dept\":\"" + AppHelper.escapeJson(rs.getString("Depts")) + "\" "
                                + ",\"CatalogNo\":\"" + AppHelper.escapeJson(rs.getString("CatalogNo")) + "\" "
                                + ",\"Vendor\":\"" + AppHelper.escapeJson(rs.getString("Vendor")) + "\" "
                                + ",\"AssetClass\":\"" + AppHelper.escapeJson(rs.getString("AssetClass")) + "\" "
                                + ",\"MakeModel\":\"" + AppHelper.escapeJson(rs.getString("MakeModel")) + "\" "
                                + ",\"ManufacturerSN\":\"" + AppHelper.escapeJson(rs.getString("ManufacturerSN")) + "\" "
                                + ",\"UsefullLIfeSpanYears\":\"" + rs.getString("UsefullLIfeSpanYears") + "\" "
                                + ",\"Amount\":\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount"), 2) + "\" "
                                + ",\"SalvageValue\":\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("SalvageValue"), 2) + "\" "
                                + ",\"CurrentValue\":\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(depre, 2) + "\" "
                                + ",\"DatePurchased\":\"" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "\" "
                                + ""); // Termination.
                        // This closes the object opened in the append above it.
                        AppHelper.appendText(pageOut, "}");
                    }

                    // List for CSV export.
                    if (rpMode == 8) {
                        // Text fields pass through escapeCsv. The three money fields are wrapped
                        // in double quotes with the currency entity in front of a two-decimal
                        // amount, and the purchase date is formatted the same way as in the other
                        // modes.
                        AppHelper.appendText(pageOut, "" + rs.getString("ID") + ","
                                + rs.getString("Status") + ","
                                + AppHelper.escapeCsv(rs.getString("OfficeLocation")) + ","
                                + AppHelper.escapeCsv(rs.getString("Depts")) + ","
                                + AppHelper.escapeCsv(rs.getString("CatalogNo")) + ","
                                + AppHelper.escapeCsv(rs.getString("Vendor")) + ","
                                + AppHelper.escapeCsv(rs.getString("AssetClass")) + ","
                                + AppHelper.escapeCsv(rs.getString("MakeModel")) + ","
                                + AppHelper.escapeCsv(rs.getString("ManufacturerSN")) + ","
                                + rs.getString("UsefullLIfeSpanYears") + ",\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount"), 2) + "\""
                                + ",\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("SalvageValue"), 2) + "\""
                                + ",\"" + session.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(depre, 2) + "\""
                                + "," + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "");
                        AppHelper.appendText(pageOut, "\n");
                    }
                }

                // Table footer.
                if (rpMode == 1) {
                    // The HTML footer closes the table and then adds the page selector, the record
                    // count for this page, and the two sums.
                    AppHelper.appendText(pageOut, "</tbody></table></div>");
                    AppHelper.appendText(pageOut, AppHelper.pageSelect(session, zdb, queryInfo, mysql));
                    AppHelper.appendText(pageOut, AppHelper.pagerTotalsHtml(session, queryInfo, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatNumber(rows)));
                    AppHelper.appendText(pageOut, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Cost)"), AppHelper.formatAmount(sum, session.getCurrencyHtmlEntity())));
                    AppHelper.appendText(pageOut, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Current Value)"), AppHelper.formatAmount(depreSalvageValueSum, session.getCurrencyHtmlEntity())));

                }
                // XML.
                if (rpMode == 2) {
                    // XML totals format the sums with formatNumber rather than
                    // formatAmountDecimals, then close the data element opened before the rows.
                    AppHelper.appendText(pageOut, "<Totals Value=\"" + AppHelper.formatNumber(rows) + "\" Name=\"Total Asset(s)\"/>"
                            + "<Totals Value=\"" + session.getCurrencyHtmlEntity() + " " + AppHelper.formatNumber(sum) + "\" Name=\"Sum Cost\"/>"
                            + "<Totals Value=\"" + session.getCurrencyHtmlEntity() + " " + AppHelper.formatNumber(depreSalvageValueSum) + "\" Name=\"Sum Current Value\"/>"
                            + "       </data>");

                }
                // JSON.
                if (rpMode == 3) {
                    // This closes the records array and the outer object. The recordcount value is
                    // the number of rows on this page.
                    AppHelper.appendText(pageOut, "],\"recordcount\":\"" + rows + "\" "
                            + "}"); // Termination.
                }

                // List for CSV export.
                if (rpMode == 8 && !session.headlessMode) {
                    // In headless mode the record-count line and the CSV page navigation are left
                    // out, so the output holds only the header and data lines.
                    AppHelper.appendText(pageOut, "\nRecordCount:," + rows + "\n");
                    AppHelper.appendText(pageOut, AppHelper.buildPageNavCsv(session, zdb, queryInfo, mysql));
                }

                // refreshRows is called on the main result set once the loop ends, just as it is
                // on each depreciation result inside the loop.
                rs.refreshRows();

                break;
            // These modes add nothing to pageOut, but control still reaches writeOutput below with
            // the empty buffer and the mode.
            case 4:
            case 5:
                break;
            default:
                // The default branch builds the search form. ID, CatalogNo and MakeModel are
                // prefilled from matching request parameters when they are present.
                AppHelper.appendPageHeader(pageOut, session, scriptName);
                AppHelper.appendTextInput(pageOut, session, "ID", AppHelper.hasValue(AppHelper.getParamValue(request, "ID")) ? AppHelper.getRequestString(request, "ID") : "", AppHelper.translate(session, "Fixed Asset") + "-ID");
                // The Any option submits an empty Status, which leaves the Status filter out of
                // ht. Active is preselected when the setting HideDisabledRecordsinViews is 1.
                AppHelper.appendFieldWithHtml(pageOut, session, AppHelper.translate(session, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(session, "Any") + "</option>" + "    <option value=\"1\" " + (session.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + ">" + AppHelper.translate(session, "Active") + "</option>" + "    <option value=\"0\" >" + AppHelper.translate(session, "Disposed") + "</option>" + "</select>");
                AppHelper.appendLocationFilter(pageOut, session);
                AppHelper.appendDeptFilter(pageOut, session);
                AppHelper.appendTextInput(pageOut, session, "CatalogNo", AppHelper.hasValue(AppHelper.getParamValue(request, "CatalogNo")) ? AppHelper.getRequestString(request, "CatalogNo") : "", AppHelper.translate(session, "Catalog No"));
                AppHelper.appendTextInput(pageOut, session, "MakeModel", AppHelper.hasValue(AppHelper.getParamValue(request, "MakeModel")) ? AppHelper.getRequestString(request, "MakeModel") : "", AppHelper.translate(session, "Name/Make/Model"));
                AppHelper.appendDateField(pageOut, session, "DatePurchased", "-1", "", "Date Purchased");
                // The form footer is built with mode 4.
                AppHelper.searchBoxFooterWithMode(pageOut, session, scriptName, 4);
                break;
        } // switch

        // Every branch ends here, handing the title, the buffer and rpMode to writeOutput.
        AppHelper.writeOutput(request, response, zdb, session, AppHelper.translate(session, "View  Fixed Assets"), pageOut, rpMode);
    }

    /**
     * @see HttpServlet#getServletInfo()
     */
    @Override
    public String getServletInfo() {
        return "Admin_UserView";
    }

}
