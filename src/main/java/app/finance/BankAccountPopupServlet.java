/*
 * Serves a popup picker for active bank accounts, choosing its output from the rpMode request
 * parameter. With no matching mode it builds a search form with hidden filter inputs and a client
 * script. Modes 1 and 2 read those filter parameters, escape them with sqlLiteral and build one
 * paged query joined to currency rates, then render the matching rows as an HTML table or as XML
 * Result elements. Mode 3 runs the same query and totals but appends nothing, and modes 4 and 5
 * append nothing. Under accrual accounting each row carries its GL account name and code, which
 * the form's script copies into other picker fields when a row is chosen.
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

@WebServlet(name = "Fin_BankAccPopJS", urlPatterns = {"/Fin_BankAccPopJS", "/Fin_BankAccPopJS.jsp"})
public class BankAccountPopupServlet extends BaseServlet {

    /**
     * Renders the bank account picker: the result table (rpMode 1), the XML result list (rpMode 2)
     * or the popup search form (any other mode except 3, 4 and 5).
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // The session check runs before any parameter is read or any query is built, in every
        // mode.
        AppHelper.checkSession(request, response,  settings, db);
        AppHelper.getScriptName(request);

        StringBuilder buf1 = new StringBuilder();
        // Any value other than 1 to 5 falls to the default branch and renders the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // Each filter starts empty and is set only when its request parameter has a value,
                // so an absent filter adds no condition to the query.
                String location = "";
                String s_BankAccId = "";
                String s_CurrencyId = "";
                String s_AccNumber = "";
                String s_BankName = "";
                String s_AccType = "";
                String s_AccName = "";

                // Location filtering happens only in multi-office setups; otherwise location stays
                // empty and the LocationID condition below is skipped.
                if (settings.isMultiOfficeLocation()) {
                    location = AppHelper.locationFilterValue(request, settings, db, "-1");
                }
                if (AppHelper.hasValue(AppHelper.getRequestParam(request, "ID"))) {
                    s_BankAccId = AppHelper.getRequestText(request, "ID");
                }
                if (AppHelper.hasValue(AppHelper.getRequestParam(request, "CurrencyBase"))) {
                    s_CurrencyId = AppHelper.getRequestText(request, "CurrencyBase");
                }
                if (AppHelper.hasValue(AppHelper.getRequestParam(request, "AccNumber"))) {
                    s_AccNumber = AppHelper.getRequestText(request, "AccNumber");
                }
                if (AppHelper.hasValue(AppHelper.getRequestParam(request, "BankName"))) {
                    s_BankName = AppHelper.getRequestText(request, "BankName");
                }
                if (AppHelper.hasValue(AppHelper.getRequestParam(request, "AccType"))) {
                    s_AccType = AppHelper.getRequestText(request, "AccType");
                }
                if (AppHelper.hasValue(AppHelper.getRequestParam(request, "AccName"))) {
                    s_AccName = AppHelper.getRequestText(request, "AccName");
                }

                // The pager supplies both the select prefix and the limit clause, so the query
                // returns only the current page.
                QueryInfo qinfo = AppHelper.createPager(request, settings);

                // The join to currency brings in ToGCRate for each account, and only rows with
                // Status 1 are listed.
                String query = "SELECT " + qinfo.selectPrefix() + "`bankacc`.*,`ToGCRate` FROM `bankacc`,`currency` where "
                        + "  `Status`=1 and `bankacc`.`Currency`=`currency`.`ID`";
                // ID and currency use exact matches, while the text filters below use LIKE with
                // wildcards on both sides, so AccNumber "123" matches "001234".
                if (AppHelper.hasText(s_BankAccId)) {
                    query = query + " and   `bankacc`.`ID` = '" + sqlLiteral(s_BankAccId) + "' ";
                }

                if (AppHelper.hasText(s_CurrencyId)) {
                    query = query + " and   `Currency` = '" + sqlLiteral(s_CurrencyId) + "' ";
                }

                if (AppHelper.hasText(s_AccNumber)) {
                    query = query + " and   `AccNumber` LIKE '%" + sqlLiteral(s_AccNumber) + "%' ";
                }

                if (AppHelper.hasText(s_BankName)) {
                    query = query + " and   `BankName` LIKE '%" + sqlLiteral(s_BankName) + "%' ";
                }

                if (AppHelper.hasText(s_AccType)) {
                    query = query + " and   `AccType` LIKE '%" + sqlLiteral(s_AccType) + "%' ";
                }
                // Accounts with LocationID 0 are kept alongside those of the chosen location, so
                // they appear under every location.
                if (AppHelper.hasText(location)) {
                    query = query + " and (`LocationID`='" + sqlLiteral(location) + "' OR `LocationID`=0 )";
                }
                if (AppHelper.hasText(s_AccName)) {
                    query = query + " and   `AccName` LIKE '%" + sqlLiteral(s_AccName) + "%' ";
                }

                // The limit clause must come last, after every condition has been appended.
                query = query + " " + qinfo.limitClause;

                ResultSetWrapper rsbankacc = db.query(query);
                // Counts only the rows of the current page, because the query is already limited;
                // the count feeds the SN numbers and the record totals.
                int iCountBA = 0;

                AppHelper.computeTotals(settings, db, qinfo, query);

                // Header cells follow the same order as the row cells built in the loop. The
                // hidden columns carry the currency ID, GLAM ID, rate and location for the client
                // picker, and the LID header is added only in multi-office mode, matching the
                // extra cell per row.
                if (rpMode == 1) {
                    AppHelper.appendText(buf1, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(settings, "Currency") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Account Number") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Bank Name") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Type") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Account Name") + "</th>"
                            + "<th st=\"0\" class='hide'>" + AppHelper.translate(settings, "Currency") + "</th>"
                            + "<th st=\"0\" class='hide'>" + AppHelper.translate(settings, "GLAM") + "</th>"
                            + "<th st=\"0\" class='hide'>ToGCRate</th>"
                            + (settings.isMultiOfficeLocation() ? "<th class='hide' title=\"" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(settings, "LID") + "</th>" : "")
                            + "</tr>" + "</thead>" + "<tbody>");
                }

                if (rpMode == 2) {
                    // Opens the XML root with page navigation; it is closed after the Totals
                    // element.
                    AppHelper.appendText(buf1, "<data>" + AppHelper.buildPageNavXml(settings, db, qinfo, query));
                }

                //All active COA with a non-zero account type
                String coaQuery = "SELECT * FROM `accounts` where `Status`=1  and `AccountType`!=0";
                // Loaded once before the loop and rewound for each bank account, so a single query
                // serves every row.
                ResultSetWrapper GLAMcoa = db.query(coaQuery);

                String glamtext = "";

                while (rsbankacc.next()) {
                    // Reset per row so an account without a GL match does not inherit the previous
                    // row's description.
                    glamtext = "";

                    //GLAM info
                    if (rsbankacc.getInt("GLAM") > 0 && settings.getSettingInt("AccrualAccounting") == 1) {
                        GLAMcoa.beforeFirst();
                        while (GLAMcoa.next()) {
                            if (rsbankacc.getInt("GLAM") == GLAMcoa.getInt("ID")) {
                                glamtext = GLAMcoa.getString("Name") + " - " + GLAMcoa.getString("Code");
                                break;
                            }
                        }
                    }

                    iCountBA++;
                    if (rpMode == 1) {
                        // Clicking a row hands it to the picker. The eighth cell (index 7) holds
                        // GLAM with its description in the desc attribute, and the form's script
                        // reads it by that position, so the column order must not change. A
                        // LocationID of 0 is shown as an empty cell.
                        AppHelper.appendText(buf1, "<tr onclick=\"pU.bankaccountpicker.setSelectedValue_Hide(this)\" class=\"link \">        \t\t" + " <td>" + rsbankacc.getString("ID") + "</td>"
                                + "<td>" + settings.getCurrencyHtmlEntityAt(rsbankacc.getInt("Currency")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rsbankacc.getString("AccNumber")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rsbankacc.getString("BankName")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rsbankacc.getString("AccType")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rsbankacc.getString("AccName")) + "</td>"
                                + "<td class='hide'>" + rsbankacc.getString("Currency") + "</td>"
                                + "<td class='hide' desc='" + glamtext + "'>" + rsbankacc.getString("GLAM") + "</td>"
                                + "<td class='hide'>" + rsbankacc.getString("ToGCRate") + "</td>"
                                + (settings.isMultiOfficeLocation() ? "<td class='hide'>" + (rsbankacc.getInt("LocationID") != 0 ? rsbankacc.getString("LocationID") : "") + "</td>" : "")
                                + "</tr>");

                    }

                    // SN is 1-based because iCountBA is incremented before this point; the XML
                    // leaves out the GLAM, rate and location that the table carries.
                    if (rpMode == 2) {
                        AppHelper.appendText(buf1, "<Result SN=\"" + iCountBA + "\" "
                                + "\t\t\t\t\tID=\"" + rsbankacc.getString("ID") + "\" "
                                + "\t\t\t\t\tCurrency=\"" + rsbankacc.getInt("Currency") + "\" "
                                + "\t\t\t\t\tCurrencyName=\"" + settings.getCurrencyHtmlEntityAt(rsbankacc.getInt("Currency")) + "\" "
                                + "\t\t\t\t\tAccNumber=\"" + AppHelper.escapeXml(rsbankacc.getString("AccNumber")) + "\" "
                                + "\t\t\t\t\tBankName=\"" + AppHelper.escapeXml(rsbankacc.getString("BankName")) + "\" "
                                + "\t\t\t\t\tAccType=\"" + AppHelper.escapeXml(rsbankacc.getString("AccType")) + "\" "
                                + "\t\t\t\t\tAccName=\"" + AppHelper.escapeXml(rsbankacc.getString("AccName")) + "\" "
                                + "\t\t\t\t/>\t");
                    }
                }

                // Closes the table, then adds the page selector and a totals line built from the
                // page's row count.
                if (rpMode == 1) {
                    AppHelper.appendText(buf1, "</tbody></table></div>");
                    AppHelper.appendText(buf1, AppHelper.pageSelectDefault(settings, db, qinfo, query));
                    AppHelper.appendText(buf1, AppHelper.pagerTotalsHtml(settings, qinfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount(iCountBA)));
                }

                if (rpMode == 2) {
                    // TotalAccounts reports the rows on this page, not the count across all pages.
                    AppHelper.appendText(buf1, "<Totals TotalAccounts=\"" + AppHelper.formatCount(iCountBA) + "\"/>"
                            + "</data>");
                }
                rsbankacc.refreshRows();
                GLAMcoa.refreshRows();
                break;
            // Modes 4 and 5 leave the buffer empty, as does mode 3 after running the query above;
            // writeOutput still runs for all of them.
            case 4:
            case 5:
                break;
            default:
                // The search box targets Fin_BankAccPopJS.jsp, which is mapped to this same
                // servlet, so searches come back through renderPage.
                AppHelper.popupSearchBox(buf1, settings, "bankaccountpicker", "bankaccpop", "Fin_BankAccPopJS.jsp");

                // Input names match the parameters read in the result branch; CurrencyBase gets no
                // input here.
                AppHelper.appendHiddenInput(buf1, settings, "ID", AppHelper.translate(settings, "Bank Account") + "-ID");
                AppHelper.appendHiddenInput(buf1, settings, "AccNumber", AppHelper.translate(settings, "Account Number"));
                AppHelper.appendHiddenInput(buf1, settings, "BankName", AppHelper.translate(settings, "Bank Name"));
                AppHelper.appendHiddenInput(buf1, settings, "AccType", AppHelper.translate(settings, "Account Type"));
                AppHelper.appendHiddenInput(buf1, settings, "AccName", AppHelper.translate(settings, "Account Name"));
                if (settings.isMultiOfficeLocation()) {
                    // The location select is preset to the session's current location ID.
                    AppHelper.addLocationSelectFull(buf1, settings, settings.getLocationId() + "", null, "");
                }

                // popupextratask receives the hint data and the chosen row. Its body is filled
                // only under accrual accounting; otherwise the function does nothing.
                AppHelper.appendText(buf1, "<script type=\"text/javascript\">pU['bankaccountpicker'].popupextratask=function(hintdata,selectedrow)\n"
                        + "{\n");
                if (settings.getSettingInt("AccrualAccounting") == 1) {
                    // For example, hintdata "r1:glam,r2:glam" writes the row's GLAM into the input
                    // of td.glam in tr.r1 and tr.r2 and puts the desc text in their description
                    // spans. Empty hintdata, or a GLAM that is empty or 0, leaves the page
                    // unchanged.
                    AppHelper.appendText(buf1, " if(hintdata=='') return;var GLAM=$(selectedrow).children().eq(7).text();\n"
                            + "if(GLAM=='' || GLAM=='0') return;var GLAMdesc=$(selectedrow).children().eq(7).attr('desc');\n"
                            + "var pairs=hintdata.split(',');pairs.forEach(function(pair1) {   var pair = pair1.split(':');   $('tr.'+pair[0]+' td.'+pair[1]+' input').val(GLAM);   $('tr.'+pair[0]+' td.'+pair[1]+' span.popuppickerdesc').text(GLAMdesc).addClass('updated'); });");
                }

                // The function and script are closed here whether or not the accrual body was
                // added.
                AppHelper.appendText(buf1, "};\n</script>");

                AppHelper.appendFooter(buf1, settings);
                break;

        }
        // Every mode ends in this single write of buf1, with rpMode passed through.
        AppHelper.writeOutput(request, response, db, settings, "", buf1, rpMode, 1);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under.
        return "Fin_BankAccPopJS";
    }

    private static String sqlLiteral(String value) {
        // The extra 8 of capacity leaves room for a few escapes before the builder grows; it does
        // not affect the result.
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\0': sb.append("\\0"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u001a': sb.append("\\Z"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
