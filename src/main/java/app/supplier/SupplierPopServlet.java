/*
 * Serves the supplier picker popup, choosing its output by the integer request parameter rpMode.
 * With rpMode 0 or any value not listed in the switch, it writes a search form and a small script
 * hook. With rpMode 1 or 2, it runs a filtered, paged supplier query and renders the page of
 * matches as an HTML table (1) or an XML document (2). All output is built in one StringBuilder
 * that reaches AppHelper.writeOutput together with the mode. The HTML table's ninth cell carries
 * the supplier's GLAM account, which the script written by the search form reads when a row is
 * picked.
 */
package app.supplier;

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
 * Both /Supp_PopJS and /Supp_PopJS.jsp map to this servlet, and the search form set up in the
 * default branch names the .jsp path.
 */
@WebServlet(name = "Supp_PopJS", urlPatterns = {"/Supp_PopJS", "/Supp_PopJS.jsp"})
/**
 * Servlet for supplier-pop.
 */
public class SupplierPopServlet extends BaseServlet {

    @Override
    /**
     * Render the supplier popup picker or grid view depending on rpMode.
     */
    public void renderPage(HttpServletRequest app_request, HttpServletResponse app_response, DbConnector db, SessionSettings app_session) {
        // The session check runs before any request parameter is read or any query is issued.
        AppHelper.checkSession(app_request, app_response, app_session, db);

        AppHelper.getScriptName(app_request);
        String query = "";
        StringBuilder strb = new StringBuilder();
        int mode;
        mode = AppHelper.getIntParam(app_request, "rpMode");

        // Mode 3 shares the query branch with 1 and 2 but matches neither the mode 1 nor the mode
        // 2 output blocks, so it runs the query and walks the rows without appending anything.
        // Modes 4 and 5 append nothing, and 0 and every other value show the search form.
        switch (mode) {
            case 1://HTML  Results
            case 2://XML Results
            case 3: {

                String baseQuery = "";

                String ListContactName = "";
                String ListCompanyName = "";
                String ListAddress = "";
                String ListState_Region = "";
                String ListEmail = "";
                String ListWebsite = "";
                String locationcondition = "";
                String ListLocationID = "";
                String id = "";
                String ids = "";

                String contactname = "";
                String companyname = "";
                String address = "";
                String state_region = "";
                String ListCountry = "";
                String country = "";
                String email = "";
                String website = "";
                String mobilenumber = "";

                Map<String, String> whereParams = new HashMap<>();

                // The location filter is read only when suppliers are tied to locations, so
                // ListLocationID stays empty otherwise.
                if (app_session.getSettingInt("SupplierAttachedToLocation") == 1) {
                    ListLocationID = AppHelper.locationFilter(app_request, app_session, db);
                }

                //Pick from request
                id = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "ID"))) ? AppHelper.getRequestParam(app_request, "ID") : "";
                // ID and IDS are taken from the request only when their raw values pass
                // isNotNullString, and they default to empty strings.
                ids = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "IDS"))) ? AppHelper.getRequestParam(app_request, "IDS") : "";

                // A single value sent as IDS is treated as an ID. For example, IDS=42 becomes
                // ID=42 with IDS cleared, while IDS=42,57 stays a list.
                if (AppHelper.isNotBlank(ids) && !ids.contains(",")) {
                    id = ids;
                    ids = "";
                }

                contactname = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "ContactName"))) ? AppHelper.getRequestParam(app_request, "ContactName") : "";
                companyname = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "CompanyName"))) ? AppHelper.getRequestParam(app_request, "CompanyName") : "";
                address = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "Address"))) ? AppHelper.getRequestParam(app_request, "Address") : "";
                state_region = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "State_Region"))) ? AppHelper.getRequestParam(app_request, "State_Region") : "";
                country = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "Country"))) ? AppHelper.getRequestParam(app_request, "Country") : "";
                email = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "Email"))) ? AppHelper.getRequestParam(app_request, "Email") : "";
                website = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "Website"))) ? AppHelper.getRequestParam(app_request, "Website") : "";
                mobilenumber = (AppHelper.isNotNullString(AppHelper.getRequestValue(app_request, "MobileNumber"))) ? AppHelper.getRequestParam(app_request, "MobileNumber") : "";

                // Status=1 is put into the map for every query. Each other field is added only
                // when non-blank, so the map holds just the filters the user filled in.
                whereParams.put("Status", "1");

                if (AppHelper.isNotBlank(id)) {
                    whereParams.put("ID", id);
                }
                if (AppHelper.isNotBlank(ids)) {
                    whereParams.put("IDS", ids);
                }
                if (AppHelper.isNotBlank(contactname)) {
                    whereParams.put("ContactName", contactname);
                }
                if (AppHelper.isNotBlank(companyname)) {
                    whereParams.put("CompanyName", companyname);
                }
                if (AppHelper.isNotBlank(address)) {
                    whereParams.put("Address", address);
                }
                if (AppHelper.isNotBlank(state_region)) {
                    whereParams.put("State_Region", state_region);
                }
                if (AppHelper.isNotBlank(country)) {
                    whereParams.put("Country", country);
                }
                if (AppHelper.isNotBlank(email)) {
                    whereParams.put("Email", email);
                }
                if (AppHelper.isNotBlank(website)) {
                    whereParams.put("Website", website);
                }
                if (AppHelper.isNotBlank(mobilenumber)) {
                    whereParams.put("MobileNumber", mobilenumber);
                }
                // The setting is checked again so that a location ID is passed only when location
                // filtering is on and a location was actually chosen.
                if (app_session.getSettingInt("SupplierAttachedToLocation") == 1 && AppHelper.isNotBlank(ListLocationID)) {
                    whereParams.put("LocationID", ListLocationID);
                }

                QueryInfo pager = AppHelper.createPager(app_request, app_session);

                // The select hint from the pager is placed right after SELECT, ahead of the
                // supplier query built from the filter map.
                baseQuery = "SELECT " + pager.selectHint() + DefaultReport.buildSupplierQuery(whereParams);
                query = baseQuery + AppHelper.buildCustomFieldClause("suppliers", 4, null, app_request, strb, app_session, db);
                // baseQuery keeps the full query with the custom-field clause but without the page
                // limit, and it is later handed to computeTotals and pageSelectDefault.
                baseQuery = query;

                // Only the query that fetches rows gets the limit clause, so rs3 holds just the
                // current page.
                query += " " + pager.limitClause;

                ResultSetWrapper rs3 = db.query(query);
                // total_results counts the rows on this page only. It numbers the XML results and
                // fills both totals outputs.
                int total_results = 0;
                // Totals are read with FOUND_ROWS(), which the SQL_CALC_FOUND_ROWS select above makes count every row.
                AppHelper.computeTotals(app_session, db, pager, baseQuery);
                // The two access checks only toggle hide classes in HTML and drop the financial
                // attributes in XML. The data is queried either way.
                boolean canviewfinansials = app_session.isAccessAllowed(246);
                boolean canedit = app_session.isAccessAllowed(107);
                // These parallel arrays stay null unless custom fields are visible and mode is 1
                // or 2. The row loops read them only under the same hascustomfields test.
                String headerField[] = null;
                String headerFieldType[] = null;
                boolean hascustomfields = AppHelper.hasVisibleCustomFields("suppliers", 55, null, app_request, strb, app_session, db);
                if (mode == 1) {

                    // Header order must match the row cells written below: ID, contact, company,
                    // mobile, last date, balance, credit limit, address, GLAM. That puts GLAM at
                    // index 8, which the picker script reads.
                    AppHelper.appendHtml(strb, "<div  class=\"scrolldiv table-responsive\"><table class=\"supplierpoptable advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(app_session, "Contact Name") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(app_session, "Company Name") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(app_session, "Mobile Number") + "</th>"
                            + "<th st=\"3\" class=\"hide " + (canviewfinansials ? "" : "hide") + "\">" + AppHelper.translate(app_session, "Last TransDate") + "</th>"
                            + "<th st=\"2\" class=\"" + (canviewfinansials ? "" : "hide") + "\">" + AppHelper.translate(app_session, "Current Balance") + "</th>"
                            + "<th st=\"2\" class=\"hide " + (canviewfinansials ? "" : "hide") + "\">" + AppHelper.translate(app_session, "Credit Limit") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(app_session, "Address") + "</th>"
                            + "<th st=\"0\" class='hide'>" + AppHelper.translate(app_session, "GLAM") + "</th>");

                    if (hascustomfields) {
                        // Row 0 of the result holds the custom column names and row 1 their types,
                        // index for index.
                        String thx[][] = AppHelper.customFieldHeaders("suppliers", 52, null, app_request, strb, app_session, db);
                        headerField = thx[0];
                        headerFieldType = thx[1];
                    }
                    AppHelper.appendHtml(strb, "<th st=\"0\" class='" + (canedit ? "" : "hide") + "'></th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (mode == 2) {
                    // The XML opens with translated labels and a CanFinInfo flag that is empty
                    // when financials may be shown and "hide" otherwise.
                    AppHelper.appendHtml(strb, "<data><ContactNameLabel>" + AppHelper.translate(app_session, "Contact Name") + "</ContactNameLabel><CompanyNameLabel>" + AppHelper.translate(app_session, "Company Name") + "</CompanyNameLabel>"
                            + "<CanFinInfo>" + (canviewfinansials ? "" : "hide") + "</CanFinInfo>"
                    );
                    if (hascustomfields) {
                        String thx[][] = AppHelper.customFieldHeaders("suppliers", 51, null, app_request, strb, app_session, db);
                        headerField = thx[0];
                        headerFieldType = thx[1];
                    }
                }
                ResultSetWrapper accounts = null;
                String accquery = "SELECT * FROM `accounts` where `Status`=1  and `AccountType`!=0";

                // The active account list is loaded once per request and rescanned for each
                // supplier row, instead of being queried per supplier.
                accounts = db.query(accquery);
                while (rs3.next()) {
                    String accountglam = "";
                    // GLAM lookup runs only for a positive SGLAM under accrual accounting.
                    // beforeFirst rewinds the account set so each supplier scans from the first
                    // account. The first account whose ID equals SGLAM gives "Name - Code", for
                    // example "Payables - 2100". With no match accountglam stays empty.
                    if (rs3.getInt("SGLAM") > 0
                            && app_session.getSettingInt("AccrualAccounting") == 1) {
                        accounts.beforeFirst();
                        while (accounts.next()) {
                            if (rs3.getInt("SGLAM") != accounts.getInt("ID")) {
                                continue;
                            }
                            accountglam = accounts.getString("Name") + " - " + accounts.getString("Code");
                            break;
                        }
                    }

                    // The counter rises before output, so the first XML Result gets SN="1".
                    total_results++;
                    // inDebt is 1 only for a negative rounded current balance. It selects the red
                    // rather than green cell class in HTML mode and is sent as Indept in XML mode.
                    int inDebt = 0;
                    if (rs3.getRoundedDouble("SCurrentBal") < 0) {
                        inDebt = 1;
                    }

                    if (mode == 1) {

                        // Each row gets class R_ plus the supplier ID, and a click hands the row
                        // to the picker. The GLAM cell's desc attribute carries accountglam for
                        // the popup script.
                        AppHelper.appendHtml(strb, "<tr onclick=\"pU.supplierpicker.setSelectedValue_Hide(this)\" class=\"link R_" + escapeMarkup(rs3.getString("ID")) + "\">"
                                + "<td>" + escapeMarkup(rs3.getString("ID")) + "</td>"
                                + "<td>" + escapeMarkup(rs3.getString("ContactName")) + "</td>"
                                + "<td>" + escapeMarkup(rs3.getString("CompanyName")) + "</td>"
                                + "<td>" + escapeMarkup(rs3.getString("MobileNumber")) + "</td>"
                                + "<td style='display:none' class='" + (canviewfinansials ? "" : "hide") + "'>" + escapeMarkup(rs3.getString("LastTransDate")) + "</td>"
                                + "<td class='" + (inDebt == 1 ? "red" : "green") + " " + (canviewfinansials ? "" : "hide") + "'>" + AppHelper.formatMoneyWithSymbol(rs3.getRoundedDouble("SCurrentBal"), app_session.getCurrencyHtmlEntity()) + "</td>"
                                + "<td style='display:none' class='" + (canviewfinansials ? "" : "hide") + "'>" + AppHelper.formatMoneyWithSymbol(rs3.getRoundedDouble("CreditLimit"), app_session.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + escapeMarkup(rs3.getString("Address")) + " " + escapeMarkup(rs3.getString("State_Region")) + " " + escapeMarkup(rs3.getString("Country")) + "</td>"
                                + "<td class='hide' desc='" + escapeMarkup(accountglam) + "'>" + escapeMarkup(rs3.getString("SGLAM")) + "</td>"
                        );
                        if (hascustomfields) {
                            // Types decide the cell text. DATETIME is matched case-insensitively
                            // and reformatted with the session's time zone offset and date format.
                            // Other values are used raw.
                            int alen = AppHelper.arrayLength(headerField);
                            for (int x = 0; x < alen; x++) {
                                String tval = "";

                                if (AppHelper.equalsIgnoreCaseSafe(headerFieldType[x], "DATETIME")) {
                                    tval = AppHelper.formatDateValue(app_session.timeZoneOffset, app_session.getDateFormat(), rs3.getString(headerField[x]));
                                } else {
                                    tval = rs3.getString(headerField[x]);
                                }
                                String td = escapeMarkup(tval);
                                // BOOL is compared exactly. The escaped text is replaced by an
                                // icon: a check for the value "1", a crossed circle for anything
                                // else.
                                if (headerFieldType[x].equals("BOOL")) {
                                    if (tval.equals("1")) {
                                        td = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                    } else {
                                        td = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                                    }
                                }
                                AppHelper.appendHtml(strb, "<td header=\"" + headerField[x] + "\" type=\"" + headerFieldType[x] + "\" >" + td + "</td>");
                            }
                        }
                        // The edit cell is always written, but hidden without edit rights, so
                        // every row keeps the same cell count as the header.
                        AppHelper.appendHtml(strb, "<td class='" + (canedit ? "" : "hide") + "'><a title='" + AppHelper.translate(app_session, "Edit") + " " + AppHelper.translate(app_session, app_session.getSupplierLabel()) + " ID: " + escapeMarkup(rs3.getString("ID")) + "'  href='Supp_Edit.jsp?_durl=1&ID=" + escapeMarkup(rs3.getString("ID")) + "'><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "</tr>");

                    }
                    if (mode == 2) //XML Mode
                    {
                        // LastTransDate, Currency, CurrentBal and CreditLimit attributes appear
                        // only with financial access. CurrentBal is formatted to two decimals,
                        // while CreditLimit goes through toSafeString unformatted.
                        AppHelper.appendHtml(strb, "<Result SN=\"" + total_results + "\" Indept=\"" + inDebt + "\" "
                                + "ID=\"" + escapeMarkup(rs3.getString("ID")) + "\" "
                                + "ContactName=\"" + escapeMarkup(rs3.getString("ContactName")) + "\" "
                                + "CompanyName=\"" + escapeMarkup(rs3.getString("CompanyName")) + "\" "
                                + "MobileNumber=\"" + escapeMarkup(rs3.getString("MobileNumber")) + "\" "
                                + (canviewfinansials ? "LastTransDate=\"" + escapeMarkup(rs3.getString("LastTransDate")) + "\" "
                                        + "Currency=\" " + app_session.getCurrencyHtmlEntity() + "  \" \n"
                                        + "CurrentBal=\"" + (AppHelper.formatAmountDecimals(rs3.getRoundedDouble("SCurrentBal"), 2)) + "\" "
                                        + "CreditLimit=\"" + (AppHelper.toSafeString(rs3.getRoundedDouble("CreditLimit"))) + "\" " : "")
                                + "Address=\"" + escapeMarkup(rs3.getString("Address")) + "\" "
                                + "State_Region=\"" + escapeMarkup(rs3.getString("State_Region")) + "\" "
                                + "Country=\"" + escapeMarkup(rs3.getString("Country")) + "\" "
                                + ">");

                        if (hascustomfields) {
                            int alen = AppHelper.arrayLength(headerField);
                            for (int x = 0; x < alen; x++) {
                                String tval = "";

                                if (AppHelper.equalsIgnoreCaseSafe(headerFieldType[x], "DATETIME")) {
                                    tval = AppHelper.formatDateValue(app_session.timeZoneOffset, app_session.getDateFormat(), rs3.getString(headerField[x]));
                                } else {
                                    tval = rs3.getString(headerField[x]);
                                }
                                // In XML, custom values become AFD child elements of the Result,
                                // escaped but never turned into icons.
                                AppHelper.appendHtml(strb, "<AFD header=\"" + headerField[x] + "\" type=\"" + headerFieldType[x] + "\">" + escapeMarkup(tval) + "</AFD>");
                            }
                        }
                        AppHelper.appendHtml(strb, "</Result>	");
                    }

                }//end of while browse results

                rs3.refreshRows();

                if (mode == 1) {

                    AppHelper.appendHtml(strb, "</tbody></table></div>");

                    // The page selector receives the unpaged query so it can work from the full
                    // result, not just this page.
                    AppHelper.appendHtml(strb, AppHelper.pageSelectDefault(app_session, db, pager, baseQuery));
                    AppHelper.appendHtml(strb, AppHelper.pagerTotalsHtml(app_session, pager, AppHelper.translate(app_session, "Total") + " " + AppHelper.translate(app_session, "Records"), AppHelper.toSafeString(total_results)));
                }
                if (mode == 2) {
                    // TotalSuppliers reports the rows rendered on this page, closing the data
                    // element opened before the loop.
                    AppHelper.appendHtml(strb, "<Totals TotalSuppliers=\"" + AppHelper.toSafeString(total_results) + "\"/>"
                            + "</data>");
                }

                break;
            }
            // These modes write nothing, so writeOutput receives an empty buffer.
            case 4:
            case 5:
                break;
            case 0:
            default: {
                // The search box is tied to the supplierpicker popup object, which the script
                // below extends.
                AppHelper.popupSearchBox(strb, app_session, "supplierpicker", "supplierpop", "Supp_PopJS.jsp");

                boolean hascustomfields = AppHelper.hasVisibleCustomFields("suppliers", 22, null, app_request, strb, app_session, db);
                if (hascustomfields) {
                    // With custom fields the form is split into two half-width columns: standard
                    // fields on the left, custom fields on the right. The wrapper opened here is
                    // closed after the custom fields.
                    AppHelper.appendHtml(strb, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
                }
                if (app_session.getSettingInt("SupplierAttachedToLocation") == 1) {
                    // The location selector starts on the session's own location.
                    AppHelper.appendLocationSelector(strb, app_session, app_session.getLocationId() + "", null, "");
                }

                AppHelper.appendSearchField(strb, app_session, "ID", AppHelper.translate(app_session, app_session.getSupplierLabel()) + "-ID");
                AppHelper.appendSearchField(strb, app_session, "ContactName", AppHelper.translate(app_session, "Contact Name"));
                AppHelper.appendSearchField(strb, app_session, "CompanyName", AppHelper.translate(app_session, "Company Name"));
                AppHelper.appendSearchField(strb, app_session, "Address", AppHelper.translate(app_session, "Address"));
                AppHelper.appendSearchField(strb, app_session, "State_Region", AppHelper.translate(app_session, "State/Region"));
                AppHelper.appendSearchField(strb, app_session, "MobileNumber", AppHelper.translate(app_session, "Mobile Number"));
                AppHelper.appendSearchField(strb, app_session, "Email", AppHelper.translate(app_session, "Email"));
                AppHelper.appendSearchField(strb, app_session, "Website", AppHelper.translate(app_session, "Website"));
                if (hascustomfields) {
                    AppHelper.appendHtml(strb, "</div><div class='addfieldsearchdivs col-sm-6' >");
                    AppHelper.renderCustomFieldsForTable("suppliers", 2, null, app_request, strb, app_session, db);
                    AppHelper.appendHtml(strb, "</div></div>");
                }

                // popupextratask is always defined and closed below. Without accrual accounting it
                // is an empty function.
                AppHelper.appendHtml(strb, "<script type=\"text/javascript\">pU['supplierpicker'].popupextratask=function(hintdata,selectedrow)\n"
                        + "{\n");
                if (app_session.getSettingInt("AccrualAccounting") == 1) {//copy the selected supplier's GLAM account into the rows named in hintdata
                    // The script reads the picked row's ninth cell text as GLAM and its desc
                    // attribute as the label. It returns early for empty hintdata or a GLAM of ""
                    // or "0". hintdata is comma-separated row:column pairs. For example,
                    // "line1:acc" writes GLAM into the input under tr.line1 td.acc and the label
                    // into that cell's popuppickerdesc span.
                    AppHelper.appendHtml(strb, " if(hintdata=='') return;"
                            + "var GLAM=$(selectedrow).children().eq(8).text();"
                            + "\nif(GLAM=='' || GLAM=='0') return;"
                            + "var GLAMdesc=$(selectedrow).children().eq(8).attr('desc');\n"
                            + "var pairs=hintdata.split(',');pairs.forEach(function(pair1) { "
                            + "  var pair = pair1.split(':'); "
                            + "  $('tr.'+pair[0]+' td.'+pair[1]+' input').val(GLAM); "
                            + "  $('tr.'+pair[0]+' td.'+pair[1]+' span.popuppickerdesc').text(GLAMdesc).addClass('updated'); });"
                    );
                }
                AppHelper.appendHtml(strb, "};\n</script>");

                AppHelper.appendSearchFooter(strb, app_session);
            }
            break;
        }
        // Output for every mode goes through this single call, with the mode deciding how the
        // buffer is framed.
        AppHelper.writeOutput(app_request, app_response, db, app_session, AppHelper.translate(app_session, ""), strb, mode, 1);
    }

    // Escapes the five HTML/XML special characters for use in element text and in both quote
    // styles of attributes. For example, a<"b"> becomes a&lt;&quot;b&quot;&gt;. A null input
    // returns null rather than an empty string.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        // The buffer starts at the input length and grows as longer entities replace single
        // characters.
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // The apostrophe uses the numeric entity because the attributes in this servlet
                // are quoted with both single and double quotes.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Returns servlet description.
     */
    @Override
    public String getServletInfo() {
        // The info string differs from the servlet name registered in the annotation.
        return "Supp_Pop";
    }
}
