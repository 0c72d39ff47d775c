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

@WebServlet(name = "Fin_FixedAssetsView", urlPatterns = {
    "/Fin_FixedAssetsView",
    "/Fin_FixedAssetsView.jsp"
})
public class FixedAssetsView extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector zdb, SessionSettings dg) {
        AppHelper.checkSession(request, response, dg, zdb);
        AppHelper.checkModuleAccess(request, dg, zdb, "522", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder pageOut = new StringBuilder();
        ////////////////
        // get params //
        ////////////////
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            // display
            case 1:
            case 2:
            case 3:
            case 8:
                String slocationID = AppHelper.locationFilter(request, dg, zdb);

                // text search
                String vid = (AppHelper.hasValue(AppHelper.getParamValue(request, "ID"))) ? AppHelper.getRequestString(request, "ID") : "";
                String vStatus = (AppHelper.hasValue(AppHelper.getParamValue(request, "Status"))) ? AppHelper.getRequestString(request, "Status") : "";
                String sDeptID = (AppHelper.hasValue(AppHelper.getParamValue(request, "DeptID"))) ? AppHelper.getRequestString(request, "DeptID") : "";
                String vCatalogNo = (AppHelper.hasValue(AppHelper.getParamValue(request, "CatalogNo"))) ? AppHelper.getRequestString(request, "CatalogNo") : "";
                String vMakeModel = (AppHelper.hasValue(AppHelper.getParamValue(request, "MakeModel"))) ? AppHelper.getRequestString(request, "MakeModel") : "";
                String vDatePurchased = (AppHelper.hasValue(AppHelper.getParamValue(request, "DatePurchased"))) ? AppHelper.getDateParam(request, dg, "DatePurchased") : "";
                String vUsefullLIfeSpanYears = (AppHelper.hasValue(AppHelper.getParamValue(request, "UsefullLIfeSpanYears"))) ? AppHelper.getRequestString(request, "UsefullLIfeSpanYears") : "";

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
                if (AppHelper.hasText(dg.allowedLocations)) {
                    ht.put("LocationIDs", dg.allowedLocations);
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

                ht.put("orderby", "1");

                String mysql;
                QueryInfo queryInfo = AppHelper.getQueryInfo(request, dg);
                mysql = "SELECT " + queryInfo.selectHint() + DefaultReport.fixedAssetsQuery(ht);

                mysql += " " + queryInfo.limitClause;
                ResultSetWrapper rs = zdb.query(mysql);

                int rows = 0;
                // Table header.
                if (rpMode == 1) {
                    AppHelper.appendText(pageOut, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th title=\"" + AppHelper.translate(dg, "Status") + "\" st=\"0\" >Sts</th>"
                            + (dg.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + AppHelper.translate(dg, dg.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th  st=\"0\">" + AppHelper.translate(dg, dg.getDepartmentLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(dg, "Catalog No") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(dg, "Class") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(dg, "Name/Make/Model") + "</th>"
                            + "<th st=\"0\" title=\"" + AppHelper.translate(dg, "Manafacturer's SN/Barcode") + "\">S/N</th>"
                            + "<th st=\"3\">" + AppHelper.translate(dg, "Date Purchased") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(dg, "Cost") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(dg, "Life Span") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(dg, "Current Value") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(dg, "Salvage Value") + "</th>"
                            + "              "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // XML.
                if (rpMode == 2) {
                    AppHelper.appendText(pageOut, "<data>" + AppHelper.buildPageNavXml(dg, zdb, queryInfo, mysql));
                }
                // JSON.
                if (rpMode == 3) {
                    AppHelper.appendText(pageOut, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(dg, zdb, queryInfo, mysql) + ",\"records\":[");
                }
                // List for CSV export.
                if (rpMode == 8) {
                    AppHelper.appendText(pageOut, "ID,Status,Location,Dept,CatalogNo,Vendor,AssetClass,MakeModel,ManufacturerSN,UsefullLIfeSpanYears,Amount,SalvageValue,CurrentValue,DatePurchased");
                    AppHelper.appendText(pageOut, "\n");
                }

                int edit = 0;
                if (dg.isAccessAllowed(521)) {
                    edit = 1;
                }
                double sum = 0;
                double depreSalvageValueSum = 0;
                // Data rows.
                while (rs.next()) {
                    // Helps to put , at the right place for json and XML
                    rows++;
                    ////////////////////////////////////////////
                    /// get depre value
                    double depre = rs.getRoundedDouble("Amount");
                    if (rs.getInt("ApprDepr") == 1) {
                        String deprSql = "select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`=" + rs.getString("ID") + " and `DepreciationDate`<=UTC_DATE()";
                        ResultSetWrapper rs2 = zdb.query(deprSql);
                        rs2.next();
                        depre = depre - rs2.getRoundedDouble("Depr");
                        rs2.refreshRows();
                    }
                    sum = sum + rs.getRoundedDouble("Amount");
                    depreSalvageValueSum = depreSalvageValueSum + depre;

                    ///////////////////////////////////////
                    // print record
                    if (rpMode == 1) {
                        AppHelper.appendText(pageOut, "<tr>"
                                + "<td>" + rs.getString("ID") + "<a href=\"Fin_FixedAssetsDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                + "title=\"" + AppHelper.translate(dg, "Details of") + " " + AppHelper.translate(dg, "Fixed Asset") + " with ID:" + rs.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-info-circle\"/></a>"
                                + ((edit == 1 && rs.getInt("Status") == 1) ? "<a href=\"Fin_FixedAssetsEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + "title=\"" + AppHelper.translate(dg, "Edit") + " " + AppHelper.translate(dg, "Fixed Asset") + " ID=" + rs.getString("ID") + "\">"
                                        + "<i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + "</td>"
                                + "<td>" + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + ((dg.getMultiOfficeLocation() == 1) ? "<td>" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "		<td>" + AppHelper.escapeXmlAttr(rs.getString("Depts")) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("CatalogNo")) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("AssetClass")) + "</td>"
                                + "		<td>" + AppHelper.escapeXmlAttr(rs.getString("MakeModel")) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("ManufacturerSN")) + "</td>"
                                + "<td>" + AppHelper.formatDateValue(dg.timeZoneOffset, dg.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "</td>"
                                + "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("Amount"), dg.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + rs.getString("UsefullLIfeSpanYears") + "</td>"
                                + "<td>" + AppHelper.formatAmount(depre, dg.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("SalvageValue"), dg.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>");
                    }

                    // XML.
                    if (rpMode == 2) {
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
                                + "Amount=\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount"), 2) + "\" "
                                + "SalvageValue=\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("SalvageValue"), 2) + "\" "
                                + "CurrentValue=\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(depre, 2) + "\" "
                                + "DatePurchased=\"" + AppHelper.formatDateValue(dg.timeZoneOffset, dg.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "\" "
                                + "/>	");
                    }
                    // JSON.
                    if (rpMode == 3) {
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
                                + ",\"Amount\":\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount"), 2) + "\" "
                                + ",\"SalvageValue\":\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("SalvageValue"), 2) + "\" "
                                + ",\"CurrentValue\":\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(depre, 2) + "\" "
                                + ",\"DatePurchased\":\"" + AppHelper.formatDateValue(dg.timeZoneOffset, dg.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "\" "
                                + ""); // Termination.
                        AppHelper.appendText(pageOut, "}");
                    }

                    // List for CSV export.
                    if (rpMode == 8) {
                        AppHelper.appendText(pageOut, "" + rs.getString("ID") + ","
                                + rs.getString("Status") + ","
                                + AppHelper.escapeCsv(rs.getString("OfficeLocation")) + ","
                                + AppHelper.escapeCsv(rs.getString("Depts")) + ","
                                + AppHelper.escapeCsv(rs.getString("CatalogNo")) + ","
                                + AppHelper.escapeCsv(rs.getString("Vendor")) + ","
                                + AppHelper.escapeCsv(rs.getString("AssetClass")) + ","
                                + AppHelper.escapeCsv(rs.getString("MakeModel")) + ","
                                + AppHelper.escapeCsv(rs.getString("ManufacturerSN")) + ","
                                + rs.getString("UsefullLIfeSpanYears") + ",\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount"), 2) + "\""
                                + ",\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(rs.getRoundedDouble("SalvageValue"), 2) + "\""
                                + ",\"" + dg.getCurrencyHtmlEntity() + AppHelper.formatAmountDecimals(depre, 2) + "\""
                                + "," + AppHelper.formatDateValue(dg.timeZoneOffset, dg.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "");
                        AppHelper.appendText(pageOut, "\n");
                    }
                }

                // Table footer.
                if (rpMode == 1) {
                    AppHelper.appendText(pageOut, "</tbody></table></div>");
                    AppHelper.appendText(pageOut, AppHelper.pageSelect(dg, zdb, queryInfo, mysql));
                    AppHelper.appendText(pageOut, AppHelper.pagerTotalsHtml(dg, queryInfo, AppHelper.translate(dg, "Total") + " " + AppHelper.translate(dg, "Records"), AppHelper.formatNumber(rows)));
                    AppHelper.appendText(pageOut, AppHelper.totalsHtml(dg, AppHelper.translate(dg, "Sum (Cost)"), AppHelper.formatAmount(sum, dg.getCurrencyHtmlEntity())));
                    AppHelper.appendText(pageOut, AppHelper.totalsHtml(dg, AppHelper.translate(dg, "Sum (Current Value)"), AppHelper.formatAmount(depreSalvageValueSum, dg.getCurrencyHtmlEntity())));

                }
                // XML.
                if (rpMode == 2) {
                    AppHelper.appendText(pageOut, "<Totals Value=\"" + AppHelper.formatNumber(rows) + "\" Name=\"Total Asset(s)\"/>"
                            + "<Totals Value=\"" + dg.getCurrencyHtmlEntity() + " " + AppHelper.formatNumber(sum) + "\" Name=\"Sum Cost\"/>"
                            + "<Totals Value=\"" + dg.getCurrencyHtmlEntity() + " " + AppHelper.formatNumber(depreSalvageValueSum) + "\" Name=\"Sum Current Value\"/>"
                            + "       </data>");

                }
                // JSON.
                if (rpMode == 3) {
                    AppHelper.appendText(pageOut, "],\"recordcount\":\"" + rows + "\" "
                            + "}"); // Termination.
                }

                // List for CSV export.
                if (rpMode == 8 && !dg.headlessMode) {
                    AppHelper.appendText(pageOut, "\nRecordCount:," + rows + "\n");
                    AppHelper.appendText(pageOut, AppHelper.buildPageNavCsv(dg, zdb, queryInfo, mysql));
                }

                rs.refreshRows();

                break;
            case 4:
            case 5:
                break;
            default:
                AppHelper.appendPageHeader(pageOut, dg, scriptName);
                AppHelper.appendTextInput(pageOut, dg, "ID", AppHelper.hasValue(AppHelper.getParamValue(request, "ID")) ? AppHelper.getRequestString(request, "ID") : "", AppHelper.translate(dg, "Fixed Asset") + "-ID");
                AppHelper.appendFieldWithHtml(pageOut, dg, AppHelper.translate(dg, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(dg, "Any") + "</option>" + "    <option value=\"1\" " + (dg.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + ">" + AppHelper.translate(dg, "Active") + "</option>" + "    <option value=\"0\" >" + AppHelper.translate(dg, "Disposed") + "</option>" + "</select>");
                AppHelper.appendLocationFilter(pageOut, dg);
                AppHelper.appendDeptFilter(pageOut, dg);
                AppHelper.appendTextInput(pageOut, dg, "CatalogNo", AppHelper.hasValue(AppHelper.getParamValue(request, "CatalogNo")) ? AppHelper.getRequestString(request, "CatalogNo") : "", AppHelper.translate(dg, "Catalog No"));
                AppHelper.appendTextInput(pageOut, dg, "MakeModel", AppHelper.hasValue(AppHelper.getParamValue(request, "MakeModel")) ? AppHelper.getRequestString(request, "MakeModel") : "", AppHelper.translate(dg, "Name/Make/Model"));
                AppHelper.appendDateField(pageOut, dg, "DatePurchased", "-1", "", "Date Purchased");
                AppHelper.searchBoxFooterWithMode(pageOut, dg, scriptName, 4);
                break;
        } // switch

        AppHelper.writeOutput(request, response, zdb, dg, AppHelper.translate(dg, "View  Fixed Assets"), pageOut, rpMode);
    }

    /**
     * @see HttpServlet#getServletInfo()
     */
    @Override
    public String getServletInfo() {
        return "Admin_UserView";
    }

}
