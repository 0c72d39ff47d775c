/*
 * Renders a read-only detail page for one fixed asset, chosen by the ID request parameter, as an
 * HTML table built in a StringBuilder and passed to AppHelper.writePage. For rpMode 1 through 5
 * nothing is built, and the page is written with an empty body. For any other rpMode the asset row
 * comes from the query that DefaultReport.fixedAssetsQuery produces. Two further queries on
 * fixedassets_depre supply the depreciation already taken up to today's UTC date and the full
 * per-row chart. Disposal and deletion links appear only for an asset whose Status is 1, and they
 * point at Fin_FixedAssetsDispose.jsp and Fin_FixedAssetsDel.jsp.
 */
package app.finance2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The servlet is mapped both with and without the .jsp suffix, so links written as
 * Fin_FixedAssetsDetails.jsp reach this same handler.
 */
@WebServlet(name = "Fin_FixedAssetsDetails", urlPatterns = {"/Fin_FixedAssetsDetails",
    "/Fin_FixedAssetsDetails.jsp"})
public class FixedAssetDetailsServlet extends BaseServlet {

    // The session and access checks run first, so every later query executes only after they
    // return; the built body and rpMode go to writePage at the end on every branch.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);

        // The access code "522" and the trailing true are passed through as given; checkAccess
        // decides what they gate.
        AppHelper.checkAccess(request, settings, db, "522", true);
        // Its return value is not used in this servlet.
        AppHelper.getScriptName(request);
        StringBuilder str = new StringBuilder();
        // rpMode selects the branch: values 1 to 5 skip all rendering, and any other value renders
        // the details.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // ID is read as a string and placed unchanged into the filter map for
                // fixedAssetsQuery.
                String id = AppHelper.getStringParam(request, "ID");
                // A blank ID adds an error message and appends the queued messages to the body;
                // the branch then carries on to the query below.
                if (AppHelper.isBlank(id)) {
                    settings.addErrorMessage(" Record not provided");
                    AppHelper.appendMessages(str, settings);
                }

                // Only ID is put in the map here; the disposal servlet also adds Status and,
                // without permission 35, LocationID.
                Map<String, String> data = new HashMap();
                data.put("ID", id);

                // fixedAssetsQuery returns the text that follows SELECT, so the keyword is
                // prefixed here; only the first returned row is read.
                ResultSetWrapper rs = db.query("SELECT " + DefaultReport.fixedAssetsQuery(data));
                // With no row, the else branch records the not-found message and the body gets no
                // table.
                if (rs.next()) {
                    //  amount of the asset so far.
                    double amount = rs.getDoubleValue("Amount");

                    //  if the asset is depreciable, then check the accumulated-depreciations.
                    if (rs.getInt("ApprDepr") == 1) {
                        // Current value is cost minus the sum of depreciation rows dated on or
                        // before today's UTC date; future-dated rows are left out. Example: cost
                        // 10,000 with past rows of 1,500 and 1,500 and one future row of 1,500
                        // gives 10,000 - 3,000 = 7,000.
                        ResultSetWrapper deprRs = db.query("select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`=" + rs.getString("ID")
                                + " and `DepreciationDate`<=UTC_DATE()");
                        deprRs.next();
                        amount -= deprRs.getDoubleValue("Depr");//  subtract the accumulated-depreciations to get the actual-current-values.
                        deprRs.release();
                    }

                    // The outer table opens with a centred photo cell that stays empty when Photo
                    // is blank.
                    AppHelper.append(str, "<table class=\"table table-condensed table-striped\"><tr><td colspan=\"2\" class=\"center\">           ");
                    if (AppHelper.isNotBlank(rs.getString("Photo"))) {
                        // The Photo value is HTML-escaped and sent as the ID query argument of
                        // getClientRes.
                        AppHelper.append(str, "<img  class=\" dynamicimage\" src=\"getClientRes?ID=" + AppHelper.escapeHtml(rs.getString("Photo")) + "\"  alt=\"User Image\"  /> ");
                    }
                    AppHelper.append(str, "                         </td>   \n"
                            + "</tr><tr><td>" + AppHelper.translate(settings, "Fixed Asset ID") + ": </td>"
                            + "<td><span >" + rs.getString("ID") + "</span></td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Status") + ": </td>"
                            + "<td><span >");
                    // Status 1 shows Active; every other value, including the 0 that the disposal
                    // servlet writes, shows Disposed.
                    if (rs.getInt("Status") == 1) {
                        AppHelper.append(str, "Active");
                    } else {
                        AppHelper.append(str, "Disposed");
                    }
                    // The department label comes from settings instead of translate. Date
                    // Purchased is formatted with the time part taken from the registration
                    // DateTime. Acquisition Cost always shows the stored Amount, not the
                    // depreciated value.
                    AppHelper.append(str, "</span>     </td></tr><tr><td>"
                            + AppHelper.translate(settings, "Location Base") + ": </td>"
                            + "<td><span >" + rs.getString("OfficeLocation") + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + settings.getDepartmentLabel() + ":</td>"
                            + "<td><span >" + rs.getString("Depts") + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Catalog No") + ": </td>"
                            + "<td><span >" + AppHelper.escapeHtml(rs.getString("CatalogNo")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Classification") + ": </td>"
                            + "<td><span >" + AppHelper.escapeHtml(rs.getString("AssetClass")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Name/Make/Model") + ": </td>"
                            + "<td><span >" + AppHelper.escapeHtml(rs.getString("MakeModel")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Manufacturer's Serial Number/Barcode") + ": </td>"
                            + "<td><span >  " + AppHelper.escapeHtml(rs.getString("ManufacturerSN")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Vendor/Supplier") + ": </td>"
                            + "<td><span >  " + AppHelper.escapeHtml(rs.getString("Vendor")) + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Remarks") + ": </td>"
                            + "<td><span >" + AppHelper.escapeHtml(rs.getString("Remarks")) + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Date Registered") + ": </td>"
                            + "<td><span >" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime")) + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Registered By") + ": </td>"
                            + "<td><span > " + rs.getString("UserID") + "</span>   </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(settings, "Date Purchased") + ": </td>"
                            + "    <td><span >" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Acquisition Cost(Amount)") + ": </td>"
                            + "<td><span >" + settings.getCurrencyHtmlEntity() + "" + AppHelper.formatAmount(rs.getDoubleValue("Amount"), 2) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Value Depreciates") + ": </td>"
                            + "<td>"
                            + "     <select disabled>"
                            + "<option value=\"0\"");
                    // The disabled select only displays ApprDepr: 0 marks NO and 1 marks Yes. Any
                    // other value leaves neither option selected, so the browser shows the first
                    // one.
                    if (rs.getInt("ApprDepr") == 0) {
                        AppHelper.append(str, " selected");
                    }
                    AppHelper.append(str, " >" + AppHelper.translate(settings, "NO") + "</option>"
                            + "<option value=\"1\"");
                    if (rs.getInt("ApprDepr") == 1) {
                        AppHelper.append(str, " selected");
                    }
                    AppHelper.append(str, " >" + AppHelper.translate(settings, "Yes") + "</option>"
                            + "     </select> "
                            + "</td>"
                            + "</tr>");
                    // The method, life span, elapsed time, value and chart rows appear only for
                    // depreciable assets, which is the same condition used for the current-value
                    // calculation above.
                    if (rs.getInt("ApprDepr") == 1) {
                        AppHelper.append(str, "<tr><td>"
                                + AppHelper.translate(settings, "Depreciation Method") + ": </td>"
                                + "<td>"
                                + "     <select disabled>"
                                + "<option value=\"-1\"");
                        // Method is compared as text against the option values -1, 0, 2 and 3; a
                        // stored value outside this set leaves no option selected.
                        if (AppHelper.isSameText(rs.getString("Method"), "-1")) {
                            AppHelper.append(str, " selected");
                        }
                        AppHelper.append(str, " >" + AppHelper.translate(settings, "Not Applicable") + "</option>"
                                + "<option value=\"0\"");
                        if (AppHelper.isSameText(rs.getString("Method"), "0")) {
                            AppHelper.append(str, " selected");
                        }
                        AppHelper.append(str, " >SLN(Straight Line Depreciation)</option>"
                                + "<option value=\"2\" ");
                        if (AppHelper.isSameText(rs.getString("Method"), "2")) {
                            AppHelper.append(str, " selected");
                        }
                        AppHelper.append(str, ">DDB (Double Declining Balance)</option>"
                                + "<option value=\"3\" ");
                        if (AppHelper.isSameText(rs.getString("Method"), "3")) {
                            AppHelper.append(str, " selected");
                        }
                        AppHelper.append(str, ">SYD (Sum-of-years Digits Depreciation)</option>"
                                + "     </select> "
                                + "</td></tr>"
                                + "<tr><td>" + AppHelper.translate(settings, "Estimated Life Span in years") + ": </td>"
                                + "<td><span >  " + rs.getString("UsefullLIfeSpanYears") + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Years Spent") + ": </td>"
                                + "<td><span >  " + rs.getString("YearsSpent") + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Months Spent") + ": </td>"
                                + "<td><span >  " + rs.getString("MonthsSpent") + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Days Spent") + ": </td>"
                                + "<td><span >  " + rs.getString("DaysSpent") + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Current Value") + ": </td>"
                                + "<td><span >" + settings.getCurrencyHtmlEntity() + "" + AppHelper.formatAmount(amount, 2) + "</span> </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + AppHelper.translate(settings, "Salvage Value") + ": </td>"
                                + "<td><span >" + settings.getCurrencyHtmlEntity() + "" + AppHelper.formatAmount(rs.getDoubleValue("SalvageValue"), 2) + "</span> </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td colspan='2'><h5>" + AppHelper.translate(settings, "Depreciation Chart") + "</h5>"
                                + "<table class=\"table table-condensed table-striped table-hover\">"
                                + "<thead><tr>"
                                + "<th>" + AppHelper.translate(settings, "SN") + "</th>"
                                + "<th>" + AppHelper.translate(settings, "Date") + "</th>"
                                + "<th>" + AppHelper.translate(settings, "Depreciation") + "</th>"
                                + "<th>" + AppHelper.translate(settings, "Value Left") + "</th></tr></thead><tbody>");

                        // Unlike the sum above, this query has no date filter, so the chart also
                        // lists future-dated rows. valueLeft starts at cost and drops by each
                        // row's amount: cost 10,000 with rows of 1,500, 1,500 and 1,500 shows
                        // 8,500, 7,000 and 5,500.
                        ResultSetWrapper deprRs = db.query("select * from `fixedassets_depre` where `AssetID`=" + rs.getString("ID"));
                        int rowNo = 0;
                        double valueLeft = rs.getDoubleValue("Amount");
                        while (deprRs.next()) {
                            valueLeft -= deprRs.getDoubleValue("Amount");
                            // rowNo is pre-incremented, so serial numbers start at 1.
                            AppHelper.append(str, "<tr><td>" + (++rowNo) + "</td>"
                                    + "<td>" + deprRs.getString("DepreciationDate") + "</td>"
                                    + "<td>" + AppHelper.formatNumber(deprRs.getString("Amount")) + "</td>"
                                    + "<td>" + AppHelper.formatMoney(valueLeft) + "</td>"
                                    + "</tr>");
                        }
                        // Only the chart result is released here; rs stays open because its Status
                        // is still read below.
                        deprRs.release();
                        AppHelper.append(str, "</tbody></table></td></tr>");
                    }
                    AppHelper.append(str,
                            "</table>");
                    // Only active assets get the Sell/Dispose and Delete links; both carry the
                    // request's ID, HTML-escaped, in the href.
                    if (rs.getInt("Status") == 1) {
                        AppHelper.append(str, "<div class=\"center\" > <a class=\"btn btn-primary\" href=\"Fin_FixedAssetsDispose.jsp?_durl=1&ID=" + AppHelper.escapeHtml(id) + "\">" + AppHelper.translate(settings, "SELL OR DISPOSE THIS ASSET") + "</a>"
                                + " <a class=\"btn btn-danger\" confirmmsg='Are you sure you want to delete this Record' href=\"Fin_FixedAssetsDel.jsp?_durl=1&ID=" + AppHelper.escapeHtml(id) + "\">" + AppHelper.translate(settings, "DELETE THIS ASSET-RECORD and reverse its account-entries") + "</a></div>");
                    }
                    AppHelper.append(str,
                            "</div>                          ");
                } else {
                    // The error is stored on the session settings, not appended to str.
                    settings.addErrorMessage(AppHelper.translate(settings, "Record") + "  " + AppHelper.translate(settings, "not found"));
                }
                // rs is released on both paths, after its last read in the Status check for the
                // links.
                rs.release();

                break;
        }

        // writePage runs for every rpMode, so modes 1 to 5 produce a page with an empty body.
        AppHelper.writePage(request, response, db, settings, AppHelper.translate(settings, "View Fixed Asset Details"), str, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Admin_UserDetails";
    }

}
