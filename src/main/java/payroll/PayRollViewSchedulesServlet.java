/*
 * Serves a payroll schedule listing in one of several output shapes, chosen by the rpMode request
 * parameter. After the session and module checks, modes 1, 2, 3 and 8 turn request parameters into
 * a filter map and build a paged SQL query from it. Each row is then written as an HTML table row,
 * an XML element, a JSON object or a CSV line, while gross pay, deductions and net pay are summed
 * for a footer. Modes 4 and 5 leave the body empty, and any other mode writes the filter form
 * instead. Every branch ends in the same writeOutput call, which receives the built text and the
 * mode.
 */
package payroll;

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
 * Both the bare path and the .jsp-suffixed path map to this servlet, so a link in either form
 * reaches the same handler.
 */
@WebServlet(name = "Fin_PayRollViewSchedules", urlPatterns = {"/Fin_PayRollViewSchedules", "/Fin_PayRollViewSchedules.jsp"})
public class PayRollViewSchedulesServlet extends BaseServlet {

    // Runs once per request. The StringBuilder collects the body for every mode and is handed to
    // writeOutput at the end, so each branch only appends to it and never writes to the response
    // directly.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session check runs before the module-access check for code 506. Both run before any
        // mode branch, including the form branch and the empty modes.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "506", true);

        String pageUrl = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        // The mode picks the whole response shape. A value outside 1, 2, 3, 4, 5 and 8 falls
        // through to the filter-form branch at the end.
        int mode = AppHelper.getModeParam(request, "rpMode");

        // Even in these modes the final writeOutput call still runs, with the empty builder and
        // this mode value.
        if (mode == 4 || mode == 5) {
            // Modes 4 and 5 render no content.
        } else if (mode == 1 || mode == 2 || mode == 3 || mode == 8) {
            // The dates and the location come through helpers that also take the settings, and for
            // location the database as well. Their results reach the filter map only if hasValue
            // accepts them.
            String startDate = AppHelper.startDate(request, settings);
            String stopDate = AppHelper.stopDate(request, settings);
            String selectedLocationId = AppHelper.locationFilter(request, settings, db);
            String selectedLocation = null;
            String locationName = null;
            // UserID and StaffID default to an empty string when the parameter is absent, and the
            // hasValue checks below then keep them out of the filter map.
            String userId = AppHelper.isPresent(AppHelper.readParam(request, "UserID")) ? AppHelper.readParamValue(request, "UserID") : "";
            String staffId = AppHelper.isPresent(AppHelper.readParam(request, "StaffID")) ? AppHelper.readParamValue(request, "StaffID") : "";

            // Only keys with a value are added, so an absent filter leaves no entry at all rather
            // than an empty one, and buildPayrollScheduleQuery receives the map as built here.
            Map<String, String> filters = new HashMap<>();
            if (AppHelper.hasValue(selectedLocationId)) {
                filters.put("LocationID", selectedLocationId);
            }
            // allowedLocations from the session is added independently of the chosen LocationID,
            // so both keys can be present at once.
            if (AppHelper.hasValue(settings.allowedLocations)) {
                filters.put("LocationIDs", settings.allowedLocations);
            }
            if (AppHelper.hasValue(userId)) {
                filters.put("UserID", userId);
            }
            if (AppHelper.hasValue(staffId)) {
                filters.put("StaffID", staffId);
            }
            if (AppHelper.hasValue(startDate)) {
                filters.put("startDate", startDate);
            }
            if (AppHelper.hasValue(stopDate)) {
                filters.put("stopDate", stopDate);
            }
            // LastUpdate is included only when positive, so 0 or a negative value adds no filter.
            // For example, 15 is stored as the string "15".
            int lastUpdate = AppHelper.readIntParam(request, "LastUpdate");
            if (lastUpdate > 0) {
                filters.put("LastUpdate", lastUpdate + "");
            }
            // orderby is set to "1" on every request, whatever parameters arrive.
            filters.put("orderby", "1");

            // The pager supplies both the hint placed right after SELECT and the limit clause
            // appended after a space. The text from buildPayrollScheduleQuery therefore has to be
            // what follows the select keyword.
            QueryInfo queryInfo = AppHelper.createPager(request, settings);
            String query = "SELECT " + queryInfo.selectHint() + DefaultReport.buildPayrollScheduleQuery(filters);
            // pagedQuery is the same text passed to every page-navigation helper below, so they
            // see the same filters and limit as the rows themselves.
            String pagedQuery = query + " " + queryInfo.limitClause;
            ResultSetWrapper results = db.query(pagedQuery);
            // The count and the three sums cover only the rows returned for the current page,
            // because the loop reads the limited query.
            int rowCount = 0;
            int alt = 0;
            double totalGross = 0;
            double totalDeductions = 0;
            double NetPayTotal = 0;

            // The header cells carry st attributes and aggregate classes. Their column order must
            // match the cells written for each row in the loop.
            if (mode == 1) {
                AppHelper.appendText(output,
                        "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead><tr>"
                        + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                        + "<th class=\"aggdate\" st=\"4\">"
                        + AppHelper.translate(settings, "Date") + "</th>"
                        + "<th st=\"0\">" + AppHelper.translate(settings, settings.getStaffLabel()) + "</th> "
                        + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Gross Pay") + "</th>"
                        + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Deductions") + "</th>"
                        + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "NetPay") + "</th>"
                        + "<th st=\"0\">" + AppHelper.translate(settings, "Bank Name") + "</th>"
                        + "<th st=\"0\">" + AppHelper.translate(settings, "Bank Account") + "</th>"
                        + "<th st=\"0\">" + AppHelper.translate(settings, "Sort Code") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
            }
            if (mode == 2) {
                // XML output opens the data root and places page navigation before any Result
                // rows. The root is closed only in the footer after the loop.
                AppHelper.appendText(output, "<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo, pagedQuery));
            }
            if (mode == 3) {
                // JSON output opens the object and the records array here, and both are closed in
                // the footer, so the two halves must change together.
                AppHelper.appendText(output, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, queryInfo, pagedQuery) + ",\"records\":[");
            }
            if (mode == 8) {
                // The CSV header names eleven columns, in the same order as the values written for
                // each row.
                AppHelper.appendText(output, "ID,DateTime,GrossPay,TotalDeductions,NetPay,StaffID,FullName,UserID,BankName,BankAccount,SortCode");
                AppHelper.appendText(output, "\n");
            }

            while (results.next()) {
                alt = (alt == 1 ? 0 : 1);
                rowCount++;
                // The sums add raw doubles for each row; currency formatting is applied only when
                // the totals are written.
                totalGross += results.readDouble("GrossPay");
                totalDeductions += results.readDouble("TotalDeductions");
                // Net pay is derived for each row as GrossPay minus TotalDeductions rather than
                // read from a column. For example, 1500.00 gross with 320.50 in deductions adds
                // 1179.50.
                NetPayTotal += results.readDouble("GrossPay") - results.readDouble("TotalDeductions");
                if (mode == 1) {
                    // The ID cell links to the payslip print page for the same ID. The date cell
                    // joins the DateTime and DateTime_ columns with a space, then formats the
                    // result with the session time-zone offset and date format.
                    AppHelper.appendText(output,
                            "<tr>"
                            + "       <td>                    " + results.getString("ID") + "\t"
                            + "                <a  href=\"Fin_PayRollPrintSlip.jsp?_durl=1&ID=" + results.getString("ID") + "\" title=\"View/Print PaySlip ID:" + results.getString("ID") + "\">"
                            + "<i class=\"taskicon fa fa-info-circle\"/></a>"
                            + "</td>"
                            + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_")) + "</td>"
                            + "\t\t\n"
                            + "<td>" + AppHelper.escapeXml(results.getString("StaffID")) + " : " + AppHelper.escapeXml(results.getString("FullName")) + "</td>"
                            + "                "
                            + "<td>" + AppHelper.formatAmountCurrency((results.readDouble("GrossPay")), settings.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + AppHelper.formatAmountCurrency((results.readDouble("TotalDeductions")), settings.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + AppHelper.formatAmountCurrency(((results.readDouble("GrossPay") - results.readDouble("TotalDeductions"))), settings.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + AppHelper.escapeXml(results.getString("BankName")) + "</td>"
                            + "<td>" + AppHelper.escapeXml(results.getString("BankAccount")) + "</td>"
                            + "<td>" + AppHelper.escapeXml(results.getString("SortCode")) + "</td>"
                            + "</tr>");
                }
                if (mode == 2) {
                    // SN is the running row count, so the first Result on a page has SN 1. Each
                    // amount is written as the currency entity, a space, and the value formatted
                    // to two decimals.
                    AppHelper.appendText(output,
                            "<Result"
                            + " SN=\"" + (rowCount) + "\""
                            + " ID=\"" + results.getString("ID") + "\""
                            + " DateTime=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_")) + "\""
                            + " GrossPay=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(results.readDouble("GrossPay"), 2) + "\""
                            + " TotalDeductions=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(results.readDouble("TotalDeductions"), 2) + "\""
                            + " NetPay=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount((results.readDouble("GrossPay") - results.readDouble("TotalDeductions")), 2) + "\""
                            + " StaffID=\"" + results.getString("StaffID") + "\""
                            + " FullName=\"" + AppHelper.escapeXml(results.getString("FullName")) + "\""
                            + " UserID=\"" + results.getString("UserID") + "\""
                            + " BankName=\"" + AppHelper.escapeXml(results.getString("BankName")) + "\""
                            + " BankAccount=\"" + AppHelper.escapeXml(results.getString("BankAccount")) + "\""
                            + " SortCode=\"" + AppHelper.escapeXml(results.getString("SortCode")) + "\""
                            + " />\t");
                }
                if (mode == 3) {
                    // The first record gets no leading comma and each later one is prefixed with
                    // one, so three rows come out as {..},{..},{..} inside the array.
                    AppHelper.appendText(output,
                            (rowCount == 1 ? "" : ",")
                            + "{"
                            + "\"SN\":\"" + (rowCount) + "\""
                            + " ,\"ID\":\"" + results.getString("ID") + "\""
                            + " ,\"DateTime\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_")) + "\""
                            + " ,\"GrossPay\":\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(results.readDouble("GrossPay"), 2) + "\""
                            + " ,\"TotalDeductions\":\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(results.readDouble("TotalDeductions"), 2) + "\""
                            + " ,\"NetPay\":\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount((results.readDouble("GrossPay") - results.readDouble("TotalDeductions")), 2) + "\""
                            + " ,\"StaffID\":\"" + results.getString("StaffID") + "\""
                            + " ,\"FullName\":\"" + AppHelper.escapeJson(results.getString("FullName")) + "\""
                            + " ,\"UserID\":\"" + results.getString("UserID") + "\""
                            + " ,\"BankName\":\"" + AppHelper.escapeJson(results.getString("BankName")) + "\""
                            + " ,\"BankAccount\":\"" + AppHelper.escapeJson(results.getString("BankAccount")) + "\""
                            + " ,\"SortCode\":\"" + AppHelper.escapeJson(results.getString("SortCode")) + "\""
                            + " ");
                    AppHelper.appendText(output, "}");
                }
                if (mode == 8) {
                    // Amounts here are concatenated as plain doubles rather than formatted, so a
                    // gross of 1500 appears as 1500.0. Text columns pass through escapeCsv before
                    // they are joined with commas.
                    AppHelper.appendText(output,
                            results.getString("ID") + ","
                            + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_")) + ","
                            + results.readDouble("GrossPay") + ","
                            + results.readDouble("TotalDeductions") + ","
                            + (results.readDouble("GrossPay") - results.readDouble("TotalDeductions")) + ","
                            + results.getString("StaffID") + ","
                            + AppHelper.escapeCsv(results.getString("FullName")) + ","
                            + results.getString("UserID") + ","
                            + AppHelper.escapeCsv(results.getString("BankName")) + ","
                            + AppHelper.escapeCsv(results.getString("BankAccount")) + ","
                            + AppHelper.escapeCsv(results.getString("SortCode")));
                    AppHelper.appendText(output, "\n");
                }

            }

            results.refreshRows();
            // The HTML footer closes the table, then adds page selection, the record count and the
            // three sums formatted with the currency entity.
            if (mode == 1) {
                AppHelper.appendText(output, "</tbody></table></div>");
                AppHelper.appendText(output, AppHelper.pageSelectDefault(settings, db, queryInfo, pagedQuery));
                AppHelper.appendText(output, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount(rowCount)));
                AppHelper.appendText(output, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum Gross Pay"), AppHelper.formatAmountCurrency((totalGross), settings.getCurrencyHtmlEntity())));
                AppHelper.appendText(output, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum Deductions"), AppHelper.formatAmountCurrency((totalDeductions), settings.getCurrencyHtmlEntity())));
                AppHelper.appendText(output, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum NetPay"), AppHelper.formatAmountCurrency((NetPayTotal), settings.getCurrencyHtmlEntity())));
            }
            if (mode == 2) {
                // The record-count Totals element has an empty Currency, while the three money
                // totals carry the currency entity and a two-decimal value.
                AppHelper.appendText(output, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount(rowCount) + "\"/>");
                AppHelper.appendText(output, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + "\" Name=\"Sum Gross Pay\" Value=\"" + AppHelper.formatAmount((totalGross), 2) + "\"/>");
                AppHelper.appendText(output, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + "\" Name=\"Sum Deductions\" Value=\"" + AppHelper.formatAmount((totalDeductions), 2) + "\"/>");
                AppHelper.appendText(output, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + "\" Name=\"Sum NetPay\" Value=\"" + AppHelper.formatAmount((NetPayTotal), 2) + "\"/>");
                AppHelper.appendText(output, "</data>");
            }
            if (mode == 3) {
                // Closes the records array and the outer object opened before the loop, adding
                // recordcount and the three currency-formatted sums.
                AppHelper.appendText(output,
                        "],\"recordcount\":\"" + (rowCount) + "\""
                        + " ,\"Sum_Gross_Pay\":\"" + AppHelper.formatAmountCurrency((totalGross), settings.getCurrencyHtmlEntity()) + "\""
                        + " ,\"Sum_Deductions\":\"" + AppHelper.formatAmountCurrency((totalDeductions), settings.getCurrencyHtmlEntity()) + "\""
                        + " ,\"Sum_NetPay\":\"" + AppHelper.formatAmountCurrency((NetPayTotal), settings.getCurrencyHtmlEntity()) + "\""
                        + " }");
            }
            // The CSV summary lines and page navigation are left out when headlessMode is set, so
            // headless output holds only the header and the data lines.
            if (mode == 8 && !settings.headlessMode) {
                AppHelper.appendText(output,
                        "\n" + "RecordCount:," + rowCount + "\n"
                        + "Sum_Gross_Pay:,\"" + AppHelper.formatAmountCurrency((totalGross), settings.getCurrencyHtmlEntity()) + "\"\n"
                        + "Sum_Deductions:,\"" + AppHelper.formatAmountCurrency((totalDeductions), settings.getCurrencyHtmlEntity()) + "\"\n"
                        + "Sum_NetPay:,\"" + AppHelper.formatAmountCurrency((NetPayTotal), settings.getCurrencyHtmlEntity()) + "\"\n"
                );
                AppHelper.appendText(output, AppHelper.buildPageNavCsv(settings, db, queryInfo, pagedQuery));
            }
        } else {
            // The form carries autosubmit as "1" when the parameter has a value, and as an empty
            // string otherwise.
            boolean autosubmit = AppHelper.hasValue(AppHelper.readParam(request, "autosubmit"));
            AppHelper.writeFormOpen(output, settings, pageUrl, new String[]{
                "autosubmit", (autosubmit ? "1" : "")
            });
            // Here LocationID is read directly from the request and defaults to an empty string,
            // unlike the locationFilter helper used by the data modes.
            String selectedLocationId = AppHelper.isPresent(AppHelper.readParam(request, "LocationID")) ? AppHelper.readParamValue(request, "LocationID") : "";
            AppHelper.addLocationForId(output, settings, selectedLocationId);
            AppHelper.appendDefaultFilters(request, output, settings);
            String userId = AppHelper.isPresent(AppHelper.readParam(request, "UserID")) ? AppHelper.readParamValue(request, "UserID") : "";
            String staffId = AppHelper.isPresent(AppHelper.readParam(request, "StaffID")) ? AppHelper.readParamValue(request, "StaffID") : "";
            // Each picker receives the StaffID or UserID value read above, with its label built
            // from the translated staff or user label.
            AppHelper.appendPickerField(output, settings, "staffpicker", "StaffID", staffId, AppHelper.translate(settings, settings.getStaffLabel()) + "-ID");
            AppHelper.appendPickerField(output, settings, "userpicker", "UserID", userId, AppHelper.translate(settings, "Registered By") + "(" + AppHelper.translate(settings, settings.getUserLabel()) + "-ID)");

            AppHelper.appendFilterSelect(output, settings, pageUrl, 4);
        }

        // Every mode, including the empty ones and the form, ends here with the translated page
        // title and the mode, which writeOutput receives along with the built text.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Payroll Schedules"), output, mode);
    }

    // Returns the same name as the one given in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Fin_PayRollViewSchedules";
    }

}
