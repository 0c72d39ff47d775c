/*
 * Serves a paged listing of prepaid expenses in one of four output formats, or a filter form, from
 * a single renderPage call. The numeric rpMode request value picks the branch: 1, 2, 3 and 8 build
 * a filter map from request parameters and session settings, pass it to
 * DefaultReport.selectPrepayments for the SQL, and stream each row as HTML table cells, XML
 * attributes, JSON fields or CSV columns. Per-currency amount totals are gathered while rows are
 * written and appended after the record count. Any rpMode other than 1, 2, 3, 4, 5 or 8 builds the
 * search form, whose field names match the parameters the listing branches read back. Every branch
 * ends in AppHelper.writeOutput with the buffer it filled.
 */
package expense;

import app.error.CurrencyTotals;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import app.session.SessionSettings;
import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Lists prepaid expenses as an HTML table, XML, JSON or CSV depending on rpMode,
 * or shows the filter form when no output mode is given.
 */
@WebServlet(name = "Fin_ExpensesViewPrePayment", urlPatterns = {"/Fin_ExpensesViewPrePayment", "/Fin_ExpensesViewPrePayment.jsp"})
public class PrepaymentExpenseViewServlet extends BaseServlet {

    // Checks session and module access first, then fills one StringBuilder according to rpMode and
    // hands it to writeOutput at the end. Row output for each format is written in three pieces
    // (identity and dates, then amount from the currency switch, then the remaining columns), so
    // the header order of each format must keep matching that sequence.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
                               SessionSettings settings) {
        // Both checks run before any parameter is read or any query is issued, so every branch
        // below, including the form, is behind them.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "232", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        // rpMode selects the output: 1 HTML table, 2 XML, 3 JSON, 8 CSV, 4 and 5 empty, anything
        // else the filter form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8: {
                // Dates, location filter and currency mode come from helpers that take session
                // settings as well as the request.
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                String locationFilter = AppHelper.locationFilter(request, settings, db);
                int currencyMode = AppHelper.getCurrencyOption(request);
                AppHelper.currencySelectSql(currencyMode);
                // DateObject names which date column the date range applies to, defaulting to
                // DateTime; the form offers DateTime, DateTimeRegistered and -1.
                String dateCol = "DateTime";
                if (AppHelper.isNotBlank(AppHelper.getParam(request, "DateObject"))) {
                    dateCol = AppHelper.getParamValue(request, "DateObject");
                }
                // With -1 both dates are blanked, so the isNotBlank checks below leave startDate
                // and stopDate out of the map, while DateObject itself is still put in as -1.
                if(dateCol.equalsIgnoreCase("-1")){
                    startDate = stopDate = ""; //requests to ignore date parameter
                }
                // Each optional filter becomes an empty string when its parameter is absent, and
                // empty strings are dropped by the isNotBlank checks that follow, so the map holds
                // only keys that have a value.
                String id = AppHelper.isNotNullString(AppHelper.getParam(request, "ID")) ? AppHelper.getParamValue(request, "ID") : "";
                String purpose = AppHelper.isNotNullString(AppHelper.getParam(request, "Purpose")) ? AppHelper.getParamValue(request, "Purpose") : "";
                String userId = AppHelper.isNotNullString(AppHelper.getParam(request, "UserID")) ? AppHelper.getParamValue(request, "UserID") : "";
                String fundFrom = AppHelper.isNotNullString(AppHelper.getParam(request, "FundFrom")) ? AppHelper.getParamValue(request, "FundFrom") : "";
                String beneficiaryId = AppHelper.isNotNullString(AppHelper.getParam(request, "Beneficiary")) ? AppHelper.getParamValue(request, "Beneficiary") : "";
                String status = AppHelper.isNotNullString(AppHelper.getParam(request, "Status")) ? AppHelper.getParamValue(request, "Status") : "";
                // Raw map handed to selectPrepayments; its keys are the filter names that call
                // receives.
                Map params = new HashMap();
                if (AppHelper.isNotBlank(id)) {
                    params.put("ID", id);
                }
                if (AppHelper.isNotBlank(locationFilter)) {
                    // A comma means several locations and goes under LocationIDs; a single value
                    // goes under LocationID.
                    if (locationFilter.contains(",")) {
                        params.put("LocationIDs", locationFilter);
                    } else {
                        params.put("LocationID", locationFilter);
                    }
                }
                // When the session has allowedLocations, LocationIDs is replaced by that list
                // unless the filter is already a multi-location list that allInCsv accepts against
                // it. For example, with allowed 3,5 and filter 3,5 the filter stays; with a single
                // filter 3 the LocationID key stays and LocationIDs is also set to 3,5.
                if (AppHelper.isNotBlank(settings.allowedLocations) && !(params.containsKey("LocationIDs") && AppHelper.allInCsv(locationFilter, settings.allowedLocations))) {
                    params.put("LocationIDs", settings.allowedLocations);
                }
                if(AppHelper.isNotBlank(status)){
                    // The Status parameter is passed under the key Approved.
                    params.put("Approved", status);
                }
                if (AppHelper.isNotBlank(userId)) {
                    params.put("UserID", userId);
                }
                if (AppHelper.isNotBlank(fundFrom)) {
                    params.put("FundFrom", fundFrom);
                }
                if (AppHelper.isNotBlank(beneficiaryId)) {
                    params.put("Beneficiary", beneficiaryId);
                }
                if (AppHelper.isNotBlank(purpose)) {
                    params.put("Purpose", purpose);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    params.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    params.put("stopDate", stopDate);
                }
                if(AppHelper.isNotBlank(dateCol)){
                        params.put("DateObject", dateCol);
                    }
                // Without permission 244 the UserID filter is forced to the session user,
                // overwriting any UserID taken from the request above.
                if (!settings.hasPermission(244)) {
                    params.put("UserID", settings.getUserId() + "");
                }
                // LastUpdate is added only when it reads as a positive number; zero or a negative
                // value adds no key.
                int lastUpdate = AppHelper.getIntValue(request, "LastUpdate");
                if (lastUpdate > 0) {
                    params.put("LastUpdate", lastUpdate + "");
                }

                // Bank account labels are needed only for the HTML table and are loaded only when
                // not headless; the row code checks headlessMode before reading this map, which is
                // the only case in which it stays null for rpMode 1.
                Map bankOptions = null;
                if (rpMode == 1 && !settings.headlessMode) {
                    ResultSetWrapper rsAcc = db.executeQuery("SELECT `ID`, `BankName`,`AccName`,`AccNumber` FROM `bankacc` ");
                    bankOptions = new HashMap();
                    while (rsAcc.next()) {
                        // Keys are the bankacc ID as Integer, matching the getInt lookup by
                        // BankAccID in the row output; labels read AccNumber - BankName - AccName.
                        bankOptions.put(rsAcc.getInt("ID"), rsAcc.getString("AccNumber") + " - " + rsAcc.getString("BankName") + " - " + rsAcc.getString("AccName"));
                    }
                    // Released before the main query runs on the same connector.
                    rsAcc.release();
                }

                // orderby is always set to 1, whatever the request holds.
                params.put("orderby", "1");
                // The pager supplies both the select prefix placed right after SELECT and the
                // limit clause appended to the generated SQL.
                QueryInfo queryInfo = AppHelper.createPager(request, settings);
                String sql = "SELECT " + queryInfo.getSelectPrefix() + DefaultReport.selectPrepayments(settings.getSettingOrZero("ExpenseEditLimit"), params);
                // fullSql, including the limit, is also passed to the page navigation builders for
                // XML, JSON, HTML and CSV.
                String fullSql = sql + " " + queryInfo.limitClause;
                ResultSetWrapper rs = db.executeQuery(fullSql);
                int recordCtr = 0;
                int className = 0;
                // Permission 203 is only the first of three conditions for showing the cancel link
                // on a row.
                boolean allowEdit = settings.hasPermission(203);
                if (rpMode == 1) {
                    // Header column order is ID, Date, Date Written, Amount, Source, Bank Account,
                    // Beneficiary, Purpose, Reg. By and an optional Loc; row cells are written in
                    // the same order across three appends. The Loc column appears only when
                    // location mode is 1, and the row code applies the same test.
                    AppHelper.appendString(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                            + "<tr><th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"3\">" + AppHelper.translate(settings, "Date") + "</th>"
                            + "<th st=\"4\">" + AppHelper.translate(settings, "Date Written") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>"
                            + "             <th st=\"0\">" + AppHelper.translate(settings, "Source") + "</th>"
                            + "<th st=\"1\" >" + AppHelper.translate(settings, "Bank Account") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Beneficiary") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Purpose") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(settings, "Reg. By") + "</th>"
                            + ((settings.getLocationMode()==1) ?"<th title='" + AppHelper.translate(settings, settings.getLocationLabel()) + "' st=\"1\">" + AppHelper.translate(settings, "Loc") + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // Opens the XML root; each row adds a self-closing Result element and the
                    // totals go inside before the closing data tag.
                    AppHelper.appendString(out, "<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo, fullSql));
                }
                if (rpMode == 3) {
                    // Opens the JSON object with status and page navigation, then the records
                    // array, which is closed after the loop.
                    AppHelper.appendString(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, queryInfo, fullSql) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // Thirteen CSV columns; each row writes ID, Date and DateTimeRegistered, then
                    // Currency and Amount from the currency switch, then the eight remaining
                    // fields, matching this order.
                    AppHelper.appendString(out, "" + "ID,Date,DateTimeRegistered,Currency,Amount" + "," + "FundFrom,BankAccID,Beneficiary,Purpose,UserID,UserStaffName,LocationID,Location");
                    AppHelper.appendString(out, "" + "\n");
                }
                // Maps an Integer currency key to its CurrencyTotals; key 0 collects converted
                // amounts in currency mode 1, otherwise the row's Currency value is the key.
                Map currencyTotals = new HashMap();
                while (rs.next()) {
                    if (className == 1) {
                        className = 0;
                    } else {
                        className = 1;
                    }
                    // recordCtr numbers rows from 1; it feeds the SN attribute, the JSON comma
                    // rule and the record count lines.
                    recordCtr++;
                    // A row is editable only when the user holds permission 203, the row's
                    // LocationID equals the session location or the session user ID is 1, and the
                    // row's Editable column is 1. Only the HTML output uses this, to add the
                    // cancel link.
                    boolean _canEdit = (allowEdit && (rs.getInt("LocationID") == settings.getLocationId() || settings.getUserId() == 1) && rs.getInt("Editable") == 1);
                    if (rpMode == 1) {
                        // Opens the row with the ID cell (details link plus optional cancel link)
                        // and the two date cells; the amount cell follows from the currency
                        // switch.
                        AppHelper.appendString(out,
                                "<tr><td>" + rs.getString("ID")
                                + "<a href=\"Fin_ExpensesViewPrePaymentDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" " + ""
                                + " title=\"" + "Details of  Prepaid Expense with ID:" + rs.getString("ID") + "\" " + ""
                                + "" + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + (!_canEdit ? "" : ""
                                + "<a href=\"Fin_ExpenseTransRevertPrepayment.jsp?t=1&ID=" + rs.getString("ID") + "\" " + ""
                                + " title=\"" + "Cancel this record" + "\"" + ""
                                + "" + "            ><i class=\"taskicon red fa fa-times \"  /></a>")
                                + "</td>" + ""
                                + "\t\t<td>" + AppHelper.formatDate(settings.dateFormat, settings.getTimeZoneOffset(), rs.getString("DateTime"), rs.getString("DateTimeRegistered_")) + "</td>\t\n"
                                + "" + "<td>" + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), rs.getString("DateTimeRegistered") + " " + rs.getString("DateTimeRegistered_")) + "</td>\t\t\t\n" + ""
                                + "" + ""
                        );
                    }//end if rpMode - 1
                    if (rpMode == 2) {
                        // Opens a Result element with attributes only; the element is closed by
                        // the " />" written after the remaining attributes.
                        AppHelper.appendString(out,
                                "<Result SN=\"" + recordCtr + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Date=\"" + AppHelper.formatDate(settings.dateFormat, settings.getTimeZoneOffset(), rs.getString("DateTime"), rs.getString("DateTimeRegistered_")) + "\" "
                                + "DateTimeRegistered=\"" + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), rs.getString("DateTimeRegistered") + " " + rs.getString("DateTimeRegistered_")) + "\" "
                        );
                    }//end if rpMode - 2
                    if (rpMode == 3) {
                        AppHelper.appendString(out,
                                "" + ((recordCtr == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + recordCtr + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Date\":\"" + AppHelper.formatDate(settings.dateFormat, settings.getTimeZoneOffset(), rs.getString("DateTime"), rs.getString("DateTimeRegistered_")) + "\" "
                                + ",\"DateTimeRegistered\":\"" + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), rs.getString("DateTimeRegistered") + " " + rs.getString("DateTimeRegistered_")) + "\" "
                        );
                    }//end if rpMode 3
                    if (rpMode == 8) {
                        AppHelper.appendString(out,
                                "" + rs.getString("ID") + ","
                                + "" + AppHelper.formatDate(settings.dateFormat, settings.getTimeZoneOffset(), rs.getString("DateTime"), rs.getString("DateTimeRegistered_")) + ","
                                + "" + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), rs.getString("DateTimeRegistered") + " " + rs.getString("DateTimeRegistered_"))
                        );
                    }//end if rpMode 8
                    // Defaults used when the currency branch does not set them: totals key 0 and a
                    // conversion ratio of 1.
                    int ckey = 0;
                    float ratio = 1;
                    // Mode 1 converts each amount with the row's ToGCRate and labels it with the
                    // session currency; any other mode shows the amount in its own currency. For
                    // example, Amount 100 with ToGCRate 0.5 shows 50.00 in mode 1 and 100.00 in
                    // the row's currency otherwise.
                    switch (currencyMode) {
                        case 1: {
                            if (rpMode == 1) {
                                AppHelper.appendString(out,
                                        "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"), settings.getCurrencyHtmlEntity()) + "</td>"
                                        + ""
                                );
                            }
                            if (rpMode == 2) {
                                AppHelper.appendString(out,
                                        "Currency=\"" + settings.getCurrencyHtmlEntity() + "\" "
                                        + "Amount=\"" + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"), 2) + "\" "
                                );
                            }
                            if (rpMode == 3) {
                                AppHelper.appendString(out,
                                        ",\"Currency\":\"" + settings.getCurrencyHtmlEntity() + "\" "
                                        + ",\"Amount\":\"" + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"), 2) + "\" "
                                );
                            }
                            if (rpMode == 8) {
                                AppHelper.appendString(out,
                                        "," + settings.getCurrencyHtmlEntity() + "," + AppHelper.formatAmountPlain(rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"))
                                );
                            }//end if rpMode 8
                            // Keeping the rate in ratio lets the totals below add the same
                            // converted value that was printed, all under key 0.
                            ratio = rs.getRoundedFloat("ToGCRate");
                            break;
                        }//end case 1
                        default: {
                            if (rpMode == 1) {
                                AppHelper.appendString(out,
                                        "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>"
                                        + ""
                                );
                            }
                            if (rpMode == 2) {
                                AppHelper.appendString(out,
                                        "Currency=\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                                        + "Amount=\"" + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount"), 2) + "\" "
                                );
                            }
                            if (rpMode == 3) {
                                AppHelper.appendString(out,
                                        ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                                        + ",\"Amount\":\"" + AppHelper.formatAmountDecimals(rs.getRoundedDouble("Amount"), 2) + "\" "
                                );
                            }
                            if (rpMode == 8) {
                                AppHelper.appendString(out,
                                        "," + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "," + AppHelper.formatAmountPlain(rs.getRoundedDouble("Amount"))
                                );
                            }//end if rpMode 8
                            // In native-currency mode the total is grouped by the row's Currency
                            // value and ratio stays 1.
                            ckey = rs.getInt("Currency");
                        }//end default
                    }//end switch
                    // Creates the bucket the first time a currency key appears; later rows with
                    // the same key add to it.
                    CurrencyTotals ctotals = (CurrencyTotals) currencyTotals.get(ckey);
                    if (ctotals == null) {
                        ctotals = new CurrencyTotals(ckey);
                        currencyTotals.put(ckey, ctotals);
                    }
                    // Slot 2 holds the amount sum; the totals output reads the same slot with
                    // getValue(2). With the example above, mode 1 adds 50 to key 0, and otherwise
                    // 100 is added to the row's currency.
                    ctotals.add(2, rs.getRoundedDouble("Amount") * ratio);
                    if (rpMode == 1) {
                        // Remaining HTML cells: FundFrom 1 shows BANK and any other value CASH,
                        // the bank label is blank when headless or BankAccID is 0 or less, and
                        // free text passes through htmlText.
                        AppHelper.appendString(out,
                                "" + "\t\t<td>" + ((rs.getInt("FundFrom") == 1) ? AppHelper.translate(settings, "BANK") : AppHelper.translate(settings, "CASH")) + "</td>"
                                + "<td>" + ((settings.headlessMode || rs.getInt("BankAccID") <= 0) ? "" : (String) bankOptions.get(rs.getInt("BankAccID"))) + "</td>"
                                + "<td>" + htmlText(rs.getString("Beneficiary"))
                                + "</td><td>" + htmlText(rs.getString("Purpose"))
                                + "</td>"
                                + "" + "<td>" + rs.getString("UserID") + ": " + htmlText(settings.getUserFirstName(rs.getInt("UserID"))) + "</td>"
                                + "" + (!(settings.getLocationMode()==1) ?"" :"<td>" + rs.getString("LocationID") + " : " + htmlText(rs.getString("OfficeLocation")) + "</td>" + "")
                                + "" + "" + "</tr>"
                        );
                    }//end if rpMode - 1
                    if (rpMode == 2) {
                        // XML attributes use escapeXmlAttr for text fields and raw integers for
                        // IDs; the element is then closed.
                        AppHelper.appendString(out,
                                "FundFrom=\"" + ((rs.getInt("FundFrom") == 1) ? AppHelper.translate(settings, "BANK") : AppHelper.translate(settings, "CASH")) + "\" "
                                + "" + "BankAccID=\"" + rs.getInt("BankAccID") + "\" "
                                + "Beneficiary=\"" + AppHelper.escapeXmlAttr(rs.getString("Beneficiary")) + "\" "
                                + "Purpose=\"" + AppHelper.escapeXmlAttr(rs.getString("Purpose")) + "\" "
                                + "UserID=\"" + rs.getInt("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXmlAttr(settings.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + "LocationID=\"" + rs.getInt("LocationID") + "\" "
                                + "Location=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "\" "
                                + "" + ""
                        );
                        AppHelper.appendString(out, " />\t");
                    }//end if rpMode - 2
                    if (rpMode == 3) {
                        // JSON fields follow the same order as XML, with every value quoted as a
                        // string and text fields passed through escapeJson, then the record object
                        // is closed.
                        AppHelper.appendString(out,
                                ",\"FundFrom\":\"" + ((rs.getInt("FundFrom") == 1) ? AppHelper.translate(settings, "BANK") : AppHelper.translate(settings, "CASH")) + "\" "
                                + "" + ",\"BankAccID\":\"" + rs.getInt("BankAccID") + "\" "
                                + ",\"Beneficiary\":\"" + AppHelper.escapeJson(rs.getString("Beneficiary")) + "\" "
                                + ",\"Purpose\":\"" + AppHelper.escapeJson(rs.getString("Purpose")) + "\" "
                                + ",\"UserID\":\"" + rs.getInt("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJson(settings.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + ",\"LocationID\":\"" + rs.getInt("LocationID") + "\" "
                                + ",\"Location\":\"" + AppHelper.escapeJson(rs.getString("OfficeLocation")) + "\" "
                                + "" + ""
                        );
                        AppHelper.appendString(out, "" + "}");
                    }//end if rpMode - 3
                    if (rpMode == 8) {
                        // CSV text fields go through escapeCsv; numeric IDs are written as is, and
                        // the line ends with a newline.
                        AppHelper.appendString(out,
                                "," + ((rs.getInt("FundFrom") == 1) ? AppHelper.translate(settings, "BANK") : AppHelper.translate(settings, "CASH")) + ""
                                + "," + rs.getInt("BankAccID") + ""
                                + "," + AppHelper.escapeCsv(rs.getString("Beneficiary")) + ""
                                + "," + AppHelper.escapeCsv(rs.getString("Purpose")) + ""
                                + "," + rs.getInt("UserID")
                                + "," + AppHelper.escapeCsv(settings.getUserFirstName(rs.getInt("UserID"))) + ""
                                + "," + rs.getInt("LocationID") + ""
                                + "," + AppHelper.escapeCsv(rs.getString("OfficeLocation")) + ""
                                + "" + ""
                        );
                        AppHelper.appendString(out, "" + "\n");
                    }//end if rpMode - 8
                }//end while loop
                // The result set is released before the footer, totals and navigation are built,
                // since those calls take the connector again.
                rs.release();
                if (rpMode == 1) {
                    AppHelper.appendString(out, "</tbody></table></div>");
                    // Page selector and total record count follow the closed table.
                    AppHelper.appendString(out, "" + "" + AppHelper.pageSelectDefault(settings, db, queryInfo, fullSql));
                    AppHelper.appendString(out, "" + "" + AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.toSafeString((double)recordCtr)));

                }
                if (rpMode == 2) {
                    // The record count Totals element has an empty Currency and is written before
                    // the per-currency totals.
                    AppHelper.appendString(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.toSafeString((double)recordCtr) + "\"/>");
                }
                if (rpMode == 3) {
                    // Closes the records array and adds recordcount; the per-currency totals then
                    // follow as extra top-level fields.
                    AppHelper.appendString(out, "],\"recordcount\":\"" + recordCtr + "\" ");
                }
                // The CSV record count and page navigation are written only when not headless, as
                // are the CSV currency totals below.
                if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.appendString(out, "" + "\nRecordCount:," + recordCtr + "\n");
                    AppHelper.appendString(out, "" + AppHelper.buildPageNavCsv(settings, db, queryInfo, fullSql));
                }
                // The raw map is cast so each entry arrives as an Integer key and a CurrencyTotals
                // value. In JSON each total becomes a field named Total plus the currency key, for
                // example Total0 for converted amounts.
                currencyTotals.forEach((BiConsumer<Integer, CurrencyTotals>) (key, val) -> {
                    if (rpMode == 1) {
                        AppHelper.appendString(out,
                                AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total"),
                                        AppHelper.formatAmount(val.getValue(2), settings.getCurrencyHtmlEntityAt(val.getCurrency())))
                        );
                    }
                    if (rpMode == 2) {
                        AppHelper.appendString(out,
                                "<Totals    Name=\"Total\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(val.getCurrency()) + "\" "
                                + " Value=\"" + AppHelper.formatAmountDecimals(val.getValue(2), 2) + "\"/> \n"
                        );
                    }//end if rpMode - 2
                    if (rpMode == 3) {
                        AppHelper.appendString(out,
                                ",\"Total" + val.getCurrency() + "\":\"" + AppHelper.formatAmount(val.getValue(2), settings.getCurrencyHtmlEntityAt(val.getCurrency())) + "\" "
                        );
                    }//end if rpMode - 3
                    if (rpMode == 8 && !settings.headlessMode) {
                        AppHelper.appendString(out,
                                "" + "Total" + val.getCurrency() + ":,\"" + AppHelper.formatAmount(val.getValue(2), settings.getCurrencyHtmlEntityAt(val.getCurrency())) + "\"\n"
                        );
                    }//end if rpMode 8
                    // Each bucket is reset and the map cleared once everything has been written.
                    val.reset();
                });
                currencyTotals.clear();
                // Closing tags come after the totals so they stay inside the XML root and the JSON
                // object.
                if (rpMode == 2) {
                    AppHelper.appendString(out, "</data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendString(out, "" + "}");
                }
                break;
            }
            // Modes 4 and 5 add nothing; writeOutput still runs with an empty buffer.
            case 4: {
                break;
            }
            case 5: {
                break;
            }
            default: {
                // The autosubmit hidden value is 1 when the request carries a non-blank autosubmit
                // parameter and empty otherwise.
                AppHelper.writeFormHeader(out, settings, scriptName, new String[]{"autosubmit", AppHelper.isNotBlank(AppHelper.getParam(request, "autosubmit")) ? "1" : ""});
                AppHelper.writeFormHeader(request, out, settings);
                
                // DateObject radio values match what the listing branch reads: DateTime,
                // DateTimeRegistered, or -1 to ignore dates. DateTime is always the pre-checked
                // choice, whatever the request held.
                String dateChooser = "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" " + " checked " + "   />" + AppHelper.translate(settings, "Value") + " " + AppHelper.translate(settings, "Date") + "" + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeRegistered\" " + " />" + AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Written") + " \n"
                        + "" + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\" " + " />" + " " + AppHelper.translate(settings, "None") + "/" + AppHelper.translate(settings, "Ignore") + " " + AppHelper.translate(settings, "Date") + " \n"
                        + "" + "" + "\t\t\n";
                AppHelper.appendCategoryPickerWithValue(out, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), dateChooser);
                AppHelper.appendCurrencySelectorOnly(out, settings, scriptName);
                // The location selector is prefilled from the request's LocationID when present.
                AppHelper.addLocationSelectOptional(out, settings, AppHelper.isNotNullString(AppHelper.getParam(request, "LocationID")) ? AppHelper.getParamValue(request, "LocationID") : "", true);
                AppHelper.appendHiddenInput(out, settings, "ID", "ID");
                // Option values 0 and 1 match the row output, where 1 prints BANK and anything
                // else prints CASH. The isNotNullString guard means CASH is marked only when a
                // FundFrom parameter is present and reads as 0, so the Any option stays the
                // default.
                String sourcePicker = "<select class=\"form-control\" name=\"FundFrom\">"
                        + "<option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                        + "<option value=\"0\" " + (AppHelper.isNotNullString(AppHelper.getParam(request, "FundFrom")) && AppHelper.getIntValue(request, "FundFrom") == 0 ? "selected" : "") + ">" + AppHelper.translate(settings, "CASH") + "</option>"
                        + "<option value=\"1\" " + (AppHelper.isNotNullString(AppHelper.getParam(request, "FundFrom")) && AppHelper.getIntValue(request, "FundFrom") == 1 ? "selected" : "") + ">" + AppHelper.translate(settings, "BANK") + "</option>"
                        + "" + "     </select>";
                AppHelper.appendCategoryPickerWithValue(out, settings, AppHelper.translate(settings, "Source"), sourcePicker);
                // Beneficiary, Purpose and UserID fields are refilled from the request so a
                // reloaded form keeps the last search values.
                AppHelper.appendTextField(out, settings, "Beneficiary", (AppHelper.isNotNullString(AppHelper.getParam(request, "Beneficiary")) ? AppHelper.getParamValue(request, "Beneficiary") : ""), AppHelper.translate(settings, "Beneficiary"));
                AppHelper.appendTextField(out, settings, "Purpose", (AppHelper.isNotNullString(AppHelper.getParam(request, "Purpose")) ? AppHelper.getParamValue(request, "Purpose") : ""), AppHelper.translate(settings, "Purpose"));
                AppHelper.appendUserPicker(out, settings, "userpicker", "UserID", (AppHelper.isNotNullString(AppHelper.getParam(request, "UserID")) ? AppHelper.getParamValue(request, "UserID") : ""), (AppHelper.translate(settings, "Registered By") + "(" + AppHelper.translate(settings, settings.getStaffLabel()) + "-ID)"), new String[0]);
                AppHelper.appendSearchFooter(out, settings, scriptName, 4);
            }
        }
        // Every rpMode branch ends here with the title, its filled buffer and the rpMode value.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Prepaid Expenses"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name given in the WebServlet annotation.
        return "Fin_ExpensesViewPrePayment";
    }

    // Escapes the five HTML-special characters in one pass and copies all others unchanged; a null
    // value becomes the text null through String.valueOf. For example, Tom & "Co" becomes Tom
    // &amp; &quot;Co&quot;.
    private static String htmlText(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
