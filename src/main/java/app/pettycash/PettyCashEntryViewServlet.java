/*
 * Lists petty cash entries as an HTML table, XML, JSON or CSV, chosen by the rpMode request
 * parameter, or shows the search form whose fields feed that list. renderPage checks the session
 * and module access, turns request parameters into a filter map, and builds one paged SQL query
 * from it. It then walks the result once, writing each row in the chosen format into a single
 * StringBuilder and summing amounts per currency key, and appends those totals after the record
 * count. Every path, including modes 4 and 5 with an empty body, ends by passing the builder and
 * rpMode to AppHelper.writeOutput.
 */
package app.pettycash;

import app.error.CurrencyTotals;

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
 * Petty cash entry listing.
 *          rpMode 1 Main List
 *          rpMode 2 XML
 *          rpMode 3 JSON
 *          rpMode 8 Csv
 *          rpMode 4, 5 no output body
 *          any other rpMode: Search Form
 */
@WebServlet(name = "Fin_PettyCashViewEntries", urlPatterns = {"/Fin_PettyCashViewEntries", "/Fin_PettyCashViewEntries.jsp"})
public class PettyCashEntryViewServlet extends BaseServlet {

    // Builds the whole response body in one StringBuilder and hands it to writeOutput at the end.
    // The list modes 1, 2, 3 and 8 share one query and one row loop; each output step is guarded
    // by its own rpMode test, so a new format needs a branch at every stage: header, row start,
    // amount, row end, trailer and totals.
    @SuppressWarnings("UnusedAssignment")
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session check and the module access check for "501" run before any parameter is read
        // or any query is built.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "501", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        // Picks the branch: 1, 2, 3 and 8 run the query, 4 and 5 leave the body empty, and any
        // other value, including a missing parameter that yields 0, draws the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                // The date range, location filter and currency option are read through AppHelper
                // helpers that also receive the session settings, so these values need not come
                // straight from the request.
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                String locationId = AppHelper.locationFilter(request, settings, db);
                int currency = AppHelper.getCurrencyOption(request);
                AppHelper.currencySelectSql(currency);
                String _Purpose = "";
                String _UserID = "";
                String _CategoryID = "";
                String _SubCategoryID = "";
                String _Type = "";
                // Each optional text filter is read only when the request carries a value;
                // otherwise it stays the empty string, which the isNotBlank checks below then
                // skip, so an absent field never narrows the query.
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "Purpose"))) {
                    _Purpose = AppHelper.getParamString(request, "Purpose");
                }
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "UserID"))) {
                    _UserID = AppHelper.getParamString(request, "UserID");
                }
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "CategoryID"))) {
                    _CategoryID = AppHelper.getParamString(request, "CategoryID");
                }
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "SubCategoryID"))) {
                    _SubCategoryID = AppHelper.getParamString(request, "SubCategoryID");
                }
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "Type"))) {
                    _Type = AppHelper.getParamString(request, "Type");
                }
                // Only non-blank values enter the map, so the query builder sees a key only for a
                // filter that is actually set.
                Map<String, String> filters = new HashMap<String, String>();
                if (AppHelper.isNotBlank(_CategoryID)) {
                    filters.put("CategoryID", _CategoryID);
                }
                if (AppHelper.isNotBlank(_SubCategoryID)) {
                    filters.put("SubCategoryID", _SubCategoryID);
                }
                if (AppHelper.isNotBlank(locationId)) {
                    filters.put("LocationID", locationId);
                }
                // The session's allowedLocations goes in as LocationIDs alongside any single
                // LocationID chosen on the form, so both can constrain the same query.
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    filters.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.isNotBlank(_Type)) {
                    filters.put("Type", _Type);
                }
                if (AppHelper.isNotBlank(_UserID)) {
                    filters.put("UserID", _UserID);
                }
                if (AppHelper.isNotBlank(_Purpose)) {
                    filters.put("Purpose", _Purpose);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    filters.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    filters.put("stopDate", stopDate);
                }
                // LastUpdate is added only when the parsed value is above zero; a missing or zero
                // parameter adds no key.
                int lastUpdate = AppHelper.getAbsIntParam(request, "LastUpdate");
                if (lastUpdate > 0) {
                    filters.put("LastUpdate", lastUpdate + "");
                }
                // orderby is always set to "1", so every list mode gets the same ordering key.
                filters.put("orderby", "1");
                // The pager supplies both the select hint placed right after SELECT and the limit
                // clause added at the end, so the row loop only sees the current page.
                QueryInfo queryInfo = AppHelper.createPager(request, settings);
                // The query body comes from DefaultReport.buildEditablePettyCashItemQuery with the
                // ExpenseEditLimit setting (zero when unset, going by the getter name) and the
                // filter map; the row loop reads its Editable, Type, Currency, ToGCRate, Category
                // and SubCategory columns.
                String selectPart = "SELECT " + queryInfo.selectHint() + DefaultReport.buildEditablePettyCashItemQuery(settings.getSettingOrZero("ExpenseEditLimit"), filters);
                // fullSql, limit included, is passed on later to the page navigation builders for
                // XML, JSON, CSV and HTML.
                String fullSql = selectPart + " " + queryInfo.limitClause;
                ResultSetWrapper rs = db.query(fullSql);
                // sn counts the rows returned on this page; it numbers XML and JSON records,
                // decides the JSON comma, and is printed as the record count.
                int sn = 0;
                int style = 0;
                // can_edit needs access to "500,502" per isAccessAllowedCsv; each row then adds
                // its own location and Editable checks before any edit or cancel link is drawn.
                boolean can_edit = settings.isAccessAllowedCsv("500,502");
                boolean can_approve = false;
                if (can_edit) {
                    can_approve = true;
                }
                if (rpMode == 1) {
                    // The table header has nine columns when the multi-office setting is 1 and
                    // eight otherwise; the row code adds the location cell under the same test, so
                    // the header and the cells stay aligned.
                    AppHelper.appendString(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"3\">" + AppHelper.translate(settings, "Date") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(settings, "UserID") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Category") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Purpose") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Type") + "</th>"
                            + "<th st=\"4\">" + AppHelper.translate(settings, "Date/Time") + "</th>"
                            + (settings.getMultiOfficeLocation() == 1 ? "" + "<th title='" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "' st=\"1\">" + AppHelper.translate(settings, "Loc") + "</th>" + "" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }
                if (rpMode == 2) {
                    // Opens the XML root and puts the page navigation first; the root is closed
                    // only after the totals, so they land inside it.
                    AppHelper.appendString(out, "<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo, fullSql));
                }
                if (rpMode == 3) {
                    // Opens the JSON object with status and page navigation, then starts the
                    // records array that the trailer closes with "]".
                    AppHelper.appendString(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, queryInfo, fullSql) + ",\"records\":[");
                }
                // The CSV header names ten columns; the row writes the first eight and the
                // currency switch appends Currency and Amount, giving ten fields per line.
                if (rpMode == 8) {
                    AppHelper.appendString(out, "ID,DateTime,Date,LocationID,SubCategory,UserID,Type,Purpose,"
                            + "Currency,"
                            + "Amount");
                    AppHelper.appendString(out, "\n");
                }
                // Totals are keyed by currency id: 0 when amounts are converted to the session
                // currency, otherwise the row's own Currency, so mixed currencies get one total
                // each.
                Map<Object, CurrencyTotals> totals = new HashMap<>();
                while (rs.next()) {
                    if (style == 1) {
                        style = 0;
                    } else {
                        style = 1;
                    }
                    sn++;
                    boolean Checked = false;
                    boolean editable = true;
                    // A row is editable only when the user passes the can_edit check, the row's
                    // LocationID equals the session location or the session user id is 1, and the
                    // row's Editable column is 1. Example: can_edit true, row location 3, session
                    // location 2, user id 7 gives false.
                    if (can_edit && (rs.getInt("LocationID") == settings.getLocationId() || settings.getUserId() == 1) && rs.getInt("Editable") == 1) {
                        editable = true;
                    } else {
                        editable = false;
                    }
                    // The HTML row stops after the UserID cell so the currency switch can add the
                    // Amount cell fourth, matching the header; the rest of the row follows the
                    // totals update. The pencil link needs an editable row with Type 2 owned by
                    // the current user, while the cancel link needs only an editable row.
                    if (rpMode == 1) {
                        AppHelper.appendString(out, "<tr>"
                                + "<td>" + rs.getString("ID") + (editable == true && rs.getInt("Type") == 2 && rs.getInt("UserID") == settings.getUserId() ? ""
                                + "<a href=\"Fin_PettyCashEditFund.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                + " title=\"Edit Petty Cash Entry with ID:" + rs.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "") + (editable == true ? "<a href=\"Fin_PettyCashDelFund.jsp?t=1&ID=" + rs.getString("ID") + "\" "
                                + " title=\"Cancel this record\""
                                + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "") + "</td>"
                                + "<td>" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("Date"), rs.getString("DateTime_")) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + settings.getUserFirstName(rs.getInt("UserID")) + "</td>\t\t\n"
                                + ""
                        );
                    }

                    // The Result element is left open here; the currency switch adds Currency and
                    // Amount attributes and the element is closed with " />" after the totals
                    // update.
                    if (rpMode == 2) {
                        AppHelper.appendString(out, "<Result "
                                + "SN=\"" + sn + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "Date=\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("Date"), rs.getString("DateTime_")) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "SubCategory=\"" + AppHelper.escapeAttribute(rs.getString("SubCategory")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "Type=\"" + (rs.getInt("Type") == 1 ? "Fund Added" : "Expense") + "\" "
                                + "Purpose=\"" + AppHelper.escapeAttribute(rs.getString("Purpose")) + "\" "
                        );
                    }

                    // A comma goes before every record except the first, where sn is 1, keeping
                    // the records array valid JSON; text fields pass through escapeJsString.
                    if (rpMode == 3) {
                        AppHelper.appendString(out, ((sn == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + sn + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"Date\":\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("Date"), rs.getString("DateTime_")) + "\" "
                                + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                                + ",\"SubCategory\":\"" + AppHelper.escapeJsString(rs.getString("SubCategory")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"Type\":\"" + (rs.getInt("Type") == 1 ? "Fund Added" : "Expense") + "\" "
                                + ",\"Purpose\":\"" + AppHelper.escapeJsString(rs.getString("Purpose")) + "\" "
                        );
                    }

                    // Only SubCategory and Purpose go through csvField; the ID, dates, location,
                    // user id and the fixed Type labels are written as they come.
                    if (rpMode == 8) {
                        AppHelper.appendString(out, rs.getString("ID") + ","
                                + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + ","
                                + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("Date"), rs.getString("DateTime_")) + ","
                                + rs.getString("LocationID") + ","
                                + AppHelper.csvField(rs.getString("SubCategory")) + ","
                                + rs.getString("UserID") + ","
                                + (rs.getInt("Type") == 1 ? "Fund Added" : "Expense") + ","
                                + AppHelper.csvField(rs.getString("Purpose"))
                        );
                    }
                    // key of the per-currency totals; 0 when amounts are converted to the base currency
                    int currencyId = 0;
                    // ExchangeRate stays 1.0 unless option 1 sets it, so in other modes totals add
                    // up the raw row amounts.
                    float ExchangeRate = 1.0F;
                    // Option 1 shows each amount times the row's ToGCRate under the session
                    // currency symbol and sums it under key 0; any other option keeps the stored
                    // amount with the row's own currency and sums it under that currency id.
                    // Example: amount 10.00 at rate 0.5 shows 5.00 under option 1 and 10.00 in its
                    // own currency otherwise.
                    switch (currency) {
                        case 1:
                            if (rpMode == 1) {
                                AppHelper.appendString(out, "<td>"
                                        + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"), settings.getCurrencyHtmlEntity()) + "</td>" + ""
                                );
                            }
                            if (rpMode == 2) {
                                AppHelper.appendString(out, "Currency=\"" + settings.getCurrencyHtmlEntity() + "\" "
                                        + "Amount=\"" + AppHelper.formatAmount(rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate")) + "\" "
                                );
                            }
                            if (rpMode == 3) {
                                AppHelper.appendString(out, ",\"Currency\":\"" + (settings.getCurrencyHtmlEntity()) + "\" "
                                        + ",\"Amount\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate")) + "\" "
                                );
                            }
                            if (rpMode == 8) {
                                AppHelper.appendString(out, "," + settings.getCurrencyHtmlEntity()
                                        + "," + AppHelper.formatAmountPlain(rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate")));
                            }
                            // Saved for the totals update below, so the summed value matches the
                            // converted amount just printed.
                            ExchangeRate = rs.getRoundedFloat("ToGCRate");
                            break;
                        default:
                            if (rpMode == 1) {
                                AppHelper.appendString(out, "<td>"
                                        + AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>" + ""
                                );
                            }
                            if (rpMode == 2) {
                                AppHelper.appendString(out, "Currency=\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                                        + "Amount=\"" + AppHelper.formatAmount(rs.getRoundedDouble("Amount")) + "\" "
                                );
                            }
                            if (rpMode == 3) {
                                AppHelper.appendString(out, ",\"Currency\":\"" + (settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "\" "
                                        + ",\"Amount\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("Amount")) + "\" "
                                );
                            }
                            if (rpMode == 8) {
                                AppHelper.appendString(out, "," + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))
                                        + "," + AppHelper.formatAmountPlain(rs.getRoundedDouble("Amount")));
                            }
                            // The row's Currency becomes the totals key, so each currency on the
                            // page gets its own total line.
                            currencyId = rs.getInt("Currency");
                            break;
                    }
                    // The first row seen for a currency key creates its CurrencyTotals; later rows
                    // with the same key add to the same object. The int key is autoboxed to
                    // Integer for both get and put, so lookups match.
                    CurrencyTotals currencyTotal = totals.get(currencyId);
                    if (currencyTotal == null) {
                        currencyTotal = new CurrencyTotals(currencyId);
                        totals.put(currencyId, currencyTotal);
                    }
                    // Adds the amount, times ExchangeRate, to slot 1 of the currency's totals; the
                    // trailer reads the same slot with getAmount(1).
                    currencyTotal.add(1, rs.getRoundedDouble("Amount") * ExchangeRate);
                    if (rpMode == 1) {
                        // Shows Category alone when it equals SubCategory ignoring case, otherwise
                        // "Category - SubCategory"; for example Travel and travel give "Travel",
                        // Travel and Taxi give "Travel - Taxi". Any Type other than 1 is labelled
                        // Expense here and in every other format.
                        AppHelper.appendString(out, "<td>" + (rs.getString("Category").equalsIgnoreCase(rs.getString("SubCategory")) ? AppHelper.escapeAttribute(rs.getString("Category")) : (AppHelper.escapeAttribute(rs.getString("Category")) + " - " + AppHelper.escapeAttribute(rs.getString("SubCategory")))) + "</td>"
                                + ""
                                + "<td>" + AppHelper.escapeAttribute(rs.getString("Purpose")) + "</td>"
                                + "<td>" + (rs.getInt("Type") == 1 ? AppHelper.translate(settings, "Fund Added") : AppHelper.translate(settings, "Expense")) + "</td>"
                                + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + (settings.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("LocationID") + " : " + rs.getString("OfficeLocation") + "</td>" + "" : "")
                                + "</tr>"
                        );
                    }
                    // Closes the Result element opened at the start of the row.
                    if (rpMode == 2) {
                        AppHelper.appendString(out, " />	");
                    }
                    if (rpMode == 3) {
                        AppHelper.appendString(out, "}");
                    }
                    if (rpMode == 8) {
                        AppHelper.appendString(out, "\n");
                    }
                }
                // Called once after the loop and before any trailer is written.
                rs.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendString(out, "</tbody></table></div>");
                    // The pager footer and the record count come after the table closes; the count
                    // is sn, the rows on this page only.
                    AppHelper.appendString(out, AppHelper.pageSelectDefault(settings, db, queryInfo, fullSql));
                    AppHelper.appendString(out, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatAmount(sn)));
                }
                if (rpMode == 2) {
                    // The XML record count goes before the per-currency Totals elements and before
                    // the closing data tag.
                    AppHelper.appendString(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatAmount(sn) + "\"/>");
                }
                if (rpMode == 3) {
                    // Closes the records array and adds recordcount; the per-currency totals that
                    // follow become further keys of the same object.
                    AppHelper.appendString(out, "],\"recordcount\":\"" + sn + "\" ");
                }
                // In headless mode the CSV ends after the last data row, with no record count,
                // page navigation or totals lines.
                if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.appendString(out, "\nRecordCount:," + sn + "\n");
                    AppHelper.appendString(out, AppHelper.buildPageNavCsv(settings, db, queryInfo, fullSql));
                }
                // Writes one total per currency key after the record count. Iteration order over
                // the HashMap is unspecified, so with several currencies the order of total lines
                // can vary. JSON and CSV name each entry Total plus the id, such as Total0 for
                // converted amounts.
                totals.forEach((keyCurrency, ct) -> {
                    if (rpMode == 1) {
                        AppHelper.appendString(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total"), AppHelper.formatMoneyWithSymbol(ct.getAmount(1), settings.getCurrencyHtmlEntityAt(ct.getCurrencyId()))));
                    }
                    if (rpMode == 2) {
                        AppHelper.appendString(out, "<Totals    Name=\"Total\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(ct.getCurrencyId()) + " \"" + " Value=\"" + AppHelper.formatAmountDigits(ct.getAmount(1), 2) + "\"/> \n");
                    }
                    if (rpMode == 3) {
                        AppHelper.appendString(out, ",\"Total" + ct.getCurrencyId() + "\":" + "\"" + AppHelper.formatMoneyWithSymbol(ct.getAmount(1), settings.getCurrencyHtmlEntityAt(ct.getCurrencyId())) + "\" ");
                    }
                    if (rpMode == 8 && !settings.headlessMode) {
                        AppHelper.appendString(out, "Total" + ct.getCurrencyId() + ":," + "\"" + AppHelper.formatMoneyWithSymbol(ct.getAmount(1), settings.getCurrencyHtmlEntityAt(ct.getCurrencyId())) + "\"\n");
                    }
                    ct.reset();
                    ct = null;
                });
                totals.clear();
                totals = null;
                // Closing the XML root and the JSON object comes last so the totals written above
                // sit inside them.
                if (rpMode == 2) {
                    AppHelper.appendString(out, "</data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendString(out, "}");
                }
                break;
            // Modes 4 and 5 run no query and add nothing, so writeOutput receives an empty
            // builder.
            case 4:
            case 5:
                break;
            default:
                // The form header is told "1" for autosubmit only when the request carries a
                // non-blank autosubmit value; otherwise it gets the empty string.
                AppHelper.writeFormHeader(out, settings, scriptName, "autosubmit", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : "");
                AppHelper.searchBox(out, settings, scriptName);
                // The location selector and the user picker are pre-filled from the request, so a
                // submitted search shows its current choices.
                AppHelper.appendLocationSelector(out, settings, AppHelper.hasValue(AppHelper.getRequestValue(request, "LocationID")) ? AppHelper.getParamString(request, "LocationID") : "");
                AppHelper.writeRequestFields(request, out, settings);
                AppHelper.writeUserPicker(out, settings, "userpicker", "UserID",
                        AppHelper.hasValue(AppHelper.getRequestValue(request, "UserID")) ? AppHelper.getParamString(request, "UserID") : "",
                        AppHelper.translate(settings, settings.getUserLabel()) + "-ID");
                // Option values 1 and 2 match the Type codes the list reads, 1 for Fund Added and
                // 2 for Expense, and the option equal to the request's Type is marked selected.
                AppHelper.writeFormGroup(out, settings, AppHelper.translate(settings, "Type"), "<select name=\"Type\">"
                        + "<option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                        + "<option value=\"1\" "
                        + (AppHelper.hasValue(AppHelper.getRequestValue(request, "Type")) && AppHelper.equalsText(AppHelper.getParamString(request, "Type"), "1") ? " selected=\" selected\"" : "")
                        + " >" + AppHelper.translate(settings, "Fund Added") + "</option>"
                        + "<option value=\"2\" "
                        + (AppHelper.hasValue(AppHelper.getRequestValue(request, "Type")) && AppHelper.equalsText(AppHelper.getParamString(request, "Type"), "2") ? " selected=\" selected\"" : "")
                        + "  >" + AppHelper.translate(settings, "Expense") + "</option>"
                        + "</select>"
                );
                AppHelper.fundSelectField(out, settings, db, scriptName);
                AppHelper.writeTextFilter(out, settings, "Purpose",
                        AppHelper.hasValue(AppHelper.getRequestValue(request, "Purpose")) ? AppHelper.getParamString(request, "Purpose") : "",
                        AppHelper.translate(settings, "Purpose"));
                AppHelper.writeSearchBox(out, settings, scriptName, 4);
                break;
        }
        // Every branch reaches this call, which gets the translated page title, the built body and
        // rpMode.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Petty Cash Entries"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same string used as the servlet name in the WebServlet annotation.
        return "Fin_PettyCashViewEntries";
    }
}
