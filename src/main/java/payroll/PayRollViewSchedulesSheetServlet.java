/*
 * Serves a paged payroll schedule report as an HTML table, XML, JSON or CSV, or, when no report
 * mode is asked for, a search form. Report modes run the filtered schedule query once and read
 * every payroll item definition to fix a set of item columns. For each schedule row they then run
 * a second query for that schedule's items and lay the amounts out in that fixed column order.
 * Per-item sums and gross, deduction and net totals build up as rows are written and close the
 * output as a trailer. All output collects in one StringBuilder, which writeOutput sends along
 * with the page title and mode.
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
 * Both the plain path and the .jsp path reach this servlet, so either form of URL gives the same
 * page.
 */
@WebServlet(name = "Fin_PayRollViewSchedulesSheet", urlPatterns = {"/Fin_PayRollViewSchedulesSheet", "/Fin_PayRollViewSchedulesSheet.jsp"})
public class PayRollViewSchedulesSheetServlet extends BaseServlet {

    // Builds the whole response body for one request, either report data or the search form, and
    // hands it to writeOutput at the end.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session check and the module access check both run before any request parameter is
        // read or any query is built.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "506", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();

        String sql = "";

        // The rpMode value picks the branch below: 1 is HTML, 2 XML, 3 JSON and 8 CSV; 4 and 5
        // only mark the request as a report, and any other value draws the form.
        int reportMode = AppHelper.getReportMode(request, "rpMode");

        // When this stays false the search form is appended after the switch; every report branch
        // sets it to true so that no form is drawn.
        boolean isReport = false;

        switch (reportMode) {
            case 1: // html table
            case 2: // export xml
            case 3: // export json
            case 8: // export to csv
                isReport = true;
                // Date range and location come from the helpers rather than raw parameters, and
                // any of them may come back empty, in which case its filter key is left out.
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                String locationID = AppHelper.locationFilter(request, settings, db);
                Object rolesList = null;
                Object staffIdList = null;
                String UserID = "";
                String varStaffID = "";
                // UserID and StaffID are read only when the parameter has a value; otherwise they
                // stay empty and fail the hasText checks below.
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "UserID"))) {
                    UserID = AppHelper.getParamString(request, "UserID");
                }
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "StaffID"))) {
                    varStaffID = AppHelper.getParamString(request, "StaffID");
                }
                // set any where where clause criteria
                Map<String, String> whereClauseParams = new HashMap<String, String>();
                // The map holds only criteria that have text, so an empty filter never reaches the
                // query builder; key spelling and case must match what buildPayrollScheduleQuery
                // looks up.
                if (AppHelper.hasText(locationID)) {
                    whereClauseParams.put("LocationID", locationID);
                }
                // The session's allowed locations are added next to any chosen LocationID, so both
                // can limit the same query.
                if (AppHelper.hasText(settings.allowedLocations)) {
                    whereClauseParams.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.hasText(UserID)) {
                    whereClauseParams.put("UserID", UserID);
                }
                if (AppHelper.hasText(varStaffID)) {
                    whereClauseParams.put("StaffID", varStaffID);
                }
                if (AppHelper.hasText(startDate)) {
                    whereClauseParams.put("startDate", startDate);
                }
                if (AppHelper.hasText(stopDate)) {
                    whereClauseParams.put("stopDate", stopDate);
                }
                // set search terms
                QueryInfo queryInfo = AppHelper.createPager(request, settings);
                // produce sql
                sql = "SELECT " + queryInfo.selectHint() + DefaultReport.buildPayrollScheduleQuery(whereClauseParams);
                // v is the full paged query; it is reused for the totals and for every page
                // navigation builder, so it must not be changed after this point.
                String v = sql + " " + queryInfo.limitClause;
                ResultSetWrapper ors = db.query(v);
                // The totals are computed from the same paged SQL that fills ors, so the pager and
                // the rows describe the same query.
                AppHelper.computeTotals(settings, db, queryInfo, v);
                int recordCount = 0;
                int oddClass = 0;

                // html table definition
                if (reportMode == 1) {
                    // The HTML header opens with ID, date and staff columns; the item columns come
                    // next in the loop below, then the pay and bank columns, which is the same
                    // order each row writes its cells in.
                    AppHelper.appendText(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "         <th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Date") + "</th>"
                            + " " + "<th st=\"0\">" + AppHelper.translate(settings, settings.getStaffLabel()) + "</th> ");
                }
                // export xml definition
                if (reportMode == 2) {
                    // Opens the XML root with page navigation inside it; the root stays open until
                    // the Totals elements are written at the end.
                    AppHelper.appendText(out, "<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo, v));
                }
                if (reportMode == 3) {
                    // Opens the JSON object with status and navigation and leaves the records
                    // array open for the row loop to fill.
                    AppHelper.appendText(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, queryInfo, v) + ",\"records\":[");
                }
                if (reportMode == 8) {
                    // CSV puts its fixed columns first and appends item names after SortCode,
                    // which matches data rows that write their item values after the bank fields.
                    AppHelper.appendText(out, "ID,DateTime,GrossPay,TotalDeductions,NetPay,StaffID,FullName,UserID,BankName,BankAccount,SortCode");
                }

                // The sql variable is reused for the item definitions; v still holds the main
                // query for the navigation calls later on.
                sql = "SELECT * FROM `payrollitems` order by id asc";

                ResultSetWrapper itemsRS = db.query(sql);
                // The three parallel arrays are sized from the row count and filled in ID order,
                // and that order sets the item column order for every format.
                int itemsCount = itemsRS.getRowCount();

                String[] itemID = new String[itemsCount];
                String[] name = new String[itemsCount];
                double[] sum = new double[itemsCount];
                // Starting at -1 and adding one before each use puts the first item at index 0.
                int currRecordIndex = -1;
                while (itemsRS.next()) {
                    currRecordIndex += 1;
                    itemID[currRecordIndex] = itemsRS.getString("ID");
                    name[currRecordIndex] = itemsRS.getString("Name");
                    // Each item's running total starts at zero and only grows in the row loop when
                    // a schedule has that item.
                    sum[currRecordIndex] = 0;

                    if (reportMode == 1) {
                        // HTML headers translate item names; the XML and CSV headers below use the
                        // raw names.
                        AppHelper.appendText(out, "<th class=\"aggregateable\" st=\"2\">" + AppHelper.escapeXml(AppHelper.translate(settings, itemsRS.getString("Name"))) + "</th>");
                    }
                    if (reportMode == 2) {
                        AppHelper.appendText(out, "<PIFH>" + AppHelper.escapeXml(itemsRS.getString("Name")) + "</PIFH>");
                    }
                    if (reportMode == 8) {
                        AppHelper.appendText(out, "," + AppHelper.escapeCsv(itemsRS.getString("Name")) + "");
                    }
                }
                itemsRS.refreshRows();


                // Ends the CSV header row once every item name has been added.
                if (reportMode == 8) {
                    AppHelper.appendText(out, "\n");
                }

                if (reportMode == 1) {
                    // Closes the HTML header with the pay and bank columns and opens the body for
                    // the rows.
                    AppHelper.appendText(out, "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Gross Pay") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Deductions") + "</th>"
							 + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "NetPay") + "</th>"
                             + "<th st=\"0\">" + AppHelper.translate(settings, "Bank Name") + "</th>"
							  + "<th st=\"0\">" + AppHelper.translate(settings, "Bank Account") + "</th>"
							   + "<th st=\"0\">" + AppHelper.translate(settings, "Sort Code") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // Running totals: rsum0 gross, rsum1 deductions and rsum2 net, where a row with
                // gross 1000 and deductions 150 adds 850 to rsum2.
                double rsum0 = 0;
                double rsum1 = 0;
                double rsum2 = 0;

                // Each schedule row writes its fixed fields, then its item columns, then any
                // closing fields, in the format that reportMode chose.
                while (ors.next()) {
                    if (oddClass == 1) {
                        oddClass = 0;
                    } else {
                        oddClass = 1;
                    }
                    // recordCount counts only the rows on this page, since ors came from the
                    // limited query; it also supplies the SN value and drives the JSON comma.
                    recordCount += 1;
                    rsum0 += ors.getRoundedDouble("GrossPay");
                    rsum1 += ors.getRoundedDouble("TotalDeductions");
                    // Net pay is never read from the row; it is always worked out as rounded gross
                    // minus rounded deductions.
                    rsum2 += (ors.getRoundedDouble("GrossPay") - ors.getRoundedDouble("TotalDeductions"));
                    if (reportMode == 1) {
                        // The ID cell carries a link to the payslip for this schedule; the date
                        // cell joins DateTime and DateTime_ with a space before formatting.
                        AppHelper.appendText(out, "<tr>"
						 + "       <td> "
						  + "                   " + ors.getString("ID") + "	"
						  + "                <a  href=\"Fin_PayRollPrintSlip.jsp?_durl=1&ID="+ ors.getString("ID") +"\" title=\"View/Print PaySlip ID:" + ors.getString("ID") + "\">"	 
                            + "<i class=\"taskicon fa fa-info-circle\"/></a>"
								+ "</td>"
                            + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), ors.getString("DateTime") + " " + ors.getString("DateTime_")) + "</td>"
                            + "<td>" + AppHelper.escapeXml(ors.getString("StaffID")) + " : " + AppHelper.escapeXml(ors.getString("FullName")) + "</td>"
							
                        );
                    }
                    if (reportMode == 2) {
                        // Each schedule becomes a Result element with its fields as attributes;
                        // money values carry the currency entity and two decimals, and the PIFD
                        // item children go in before the element closes further down.
                        AppHelper.appendText(out, "<Result "
                                + "SN=\"" + recordCount + "\" "
                                + "ID=\"" + ors.getString("ID") + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), ors.getString("DateTime") + " " + ors.getString("DateTime_")) + "\" "
                                + "GrossPay=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(ors.getRoundedDouble("GrossPay"), 2) + "\" "
                                + "TotalDeductions=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(ors.getRoundedDouble("TotalDeductions"), 2) + "\" "
                                + "NetPay=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal((ors.getRoundedDouble("GrossPay") - ors.getRoundedDouble("TotalDeductions")), 2) + "\" "
                                + "StaffID=\"" + ors.getString("StaffID") + "\" "
                                + "FullName=\"" + AppHelper.escapeXml(ors.getString("FullName")) + "\" "
                                + "UserID=\"" + ors.getString("UserID") + "\" "
                                + "BankName=\"" + AppHelper.escapeXml(ors.getString("BankName")) + "\" "
                                + "BankAccount=\"" + AppHelper.escapeXml(ors.getString("BankAccount")) + "\" "
                                + "SortCode=\"" + AppHelper.escapeXml(ors.getString("SortCode")) + "\" "
                                + ">");
                    }
                    if (reportMode == 3) {
                        // The leading comma is skipped only for the first record, so with two rows
                        // the output is {...},{...} and has no stray comma.
                        AppHelper.appendText(out, ((recordCount == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + recordCount + "\" "
                                + ",\"ID\":\"" + ors.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), ors.getString("DateTime") + " " + ors.getString("DateTime_")) + "\" "
                                + ",\"GrossPay\":\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(ors.getRoundedDouble("GrossPay"), 2) + "\" "
                                + ",\"TotalDeductions\":\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(ors.getRoundedDouble("TotalDeductions"), 2) + "\" "
                                + ",\"NetPay\":\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal((ors.getRoundedDouble("GrossPay") - ors.getRoundedDouble("TotalDeductions")), 2) + "\" "
                                + ",\"StaffID\":\"" + ors.getString("StaffID") + "\" "
                                + ",\"FullName\":\"" + AppHelper.escapeJson(ors.getString("FullName")) + "\" "
                                + ",\"UserID\":\"" + ors.getString("UserID") + "\" "
                                + ",\"BankName\":\"" + AppHelper.escapeJson(ors.getString("BankName")) + "\" "
                                + ",\"BankAccount\":\"" + AppHelper.escapeJson(ors.getString("BankAccount")) + "\" "
                                + ",\"SortCode\":\"" + AppHelper.escapeJson(ors.getString("SortCode")) + "\" "
                        );
                    }
                    if (reportMode == 8) {
                        // CSV writes the rounded doubles as they are rather than through
                        // formatDecimal, unlike XML and JSON, and escapes only the name and bank
                        // text.
                        AppHelper.appendText(out, "" + ors.getString("ID") + ","
                                + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), ors.getString("DateTime") + " " + ors.getString("DateTime_")) + ","
                                + ors.getRoundedDouble("GrossPay") + ","
                                + ors.getRoundedDouble("TotalDeductions") + ","
                                + (ors.getRoundedDouble("GrossPay") - ors.getRoundedDouble("TotalDeductions")) + ","
                                + ors.getString("StaffID") + ","
                                + AppHelper.escapeCsv(ors.getString("FullName")) + ","
                                + ors.getString("UserID") + ","
                                + AppHelper.escapeCsv(ors.getString("BankName")) + ","
                                + AppHelper.escapeCsv(ors.getString("BankAccount")) + ","
                                + AppHelper.escapeCsv(ors.getString("SortCode")) + ""
                        );
                    }

                    // Fetches this schedule's items with MainAmount as Qty times Amount, so a
                    // quantity of 3 at 20 gives 60; ordering by ItemID decides which row wins when
                    // an item repeats.
                    sql = "select `payrollscheduleditems`.`ItemID`,`payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount`  from `payrollscheduleditems` where " + " `payrollscheduleditems`.`ScheduleID`=" + ors.getString("ID") + " order by `payrollscheduleditems`.`ItemID` asc";
                    ResultSetWrapper ItemsrRS = db.query(sql);
                    // Maps ItemID to amount for this schedule only; a repeated ItemID overwrites
                    // the earlier value, leaving the last one returned.
                    Map<String, Number> currRecordValues = new HashMap<String, Number>();
                    while (ItemsrRS.next()) {
                        currRecordValues.put(ItemsrRS.getString("ItemID"), ItemsrRS.getRoundedDouble("MainAmount"));
                    }
                    ItemsrRS.refreshRows();
                    // Walks every defined item in header order, so each row gets one slot per item
                    // column even when the schedule lacks that item.
                    for (int i = 0; i < itemsCount; i += 1) {
                        // A match needs the ItemID string to equal the payrollitems ID string
                        // exactly, since both are read with getString.
                        if (currRecordValues.containsKey(itemID[i])) {
                            if (reportMode == 1) {
                                AppHelper.appendText(out, "<td>" + AppHelper.formatCurrencyValue(currRecordValues.get(itemID[i]).toString(), settings.getCurrencyHtmlEntity()) + "</td>");
                            }
                            if (reportMode == 2) {
                                AppHelper.appendText(out, "<PIFD>" + AppHelper.formatCurrencyValue(currRecordValues.get(itemID[i]).toString(), settings.getCurrencyHtmlEntity()) + "</PIFD>");
                            }
                            // JSON uses the item name as the key; there is no empty branch for
                            // JSON, so an item missing from a schedule adds no key at all to that
                            // record.
                            if (reportMode == 3) {
                                AppHelper.appendText(out, ",\"" + AppHelper.escapeJson(name[i]) + "\":\"" + AppHelper.formatCurrencyValue(currRecordValues.get(itemID[i]).toString(), settings.getCurrencyHtmlEntity()) + "\" ");
                            }
                            if (reportMode == 8) {
                                AppHelper.appendText(out, ",\"" + AppHelper.formatCurrencyValue(currRecordValues.get(itemID[i]).toString(), settings.getCurrencyHtmlEntity()) + "\"");
                            }
                            // The column total is built by converting the Number to text and
                            // parsing it back, so it adds the same amount that was formatted for
                            // display.
                            sum[i] += AppHelper.parseAmount(currRecordValues.get(itemID[i]).toString());
                        } else {
                            // Empty cells keep HTML, XML and CSV rows in line with their header
                            // columns when a schedule lacks an item.
                            if (reportMode == 1) {
                                AppHelper.appendText(out, "<td></td>");
                            }
                            if (reportMode == 2) {
                                AppHelper.appendText(out, "<PIFD ></PIFD>");
                            }
                            if (reportMode == 8) {
                                AppHelper.appendText(out, ",");
                            }
                        }
                    }
                    
                    // Gross, deductions, net and bank details close each HTML row after its item
                    // cells.
                    if (reportMode == 1) {
                        AppHelper.appendText(out, "<td>" + AppHelper.formatAmount(ors.getRoundedDouble("GrossPay"), settings.getCurrencyHtmlEntity()) + "</td>"
					+ "<td>" + AppHelper.formatAmount(ors.getRoundedDouble("TotalDeductions"), settings.getCurrencyHtmlEntity()) + "</td>" 
							+ "<td>" + AppHelper.formatAmount(ors.getRoundedDouble("GrossPay") - ors.getRoundedDouble("TotalDeductions"), settings.getCurrencyHtmlEntity()) + "</td>"
							 + "<td>" + AppHelper.escapeXml(ors.getString("BankName")) + "</td>"
							  + "<td>" + AppHelper.escapeXml(ors.getString("BankAccount")) + "</td>"
							   + "<td>" + AppHelper.escapeXml(ors.getString("SortCode")) + "</td>"
                                    + "</tr>");
                    }                    
					
                    // Closes the per-record element or object that was opened before the item
                    // values were written.
                    if (reportMode == 2) {
                        AppHelper.appendText(out, "</Result> ");
                    }
                    if (reportMode == 3) {
                        AppHelper.appendText(out, "}");
                    }
                    if (reportMode == 8) {
                        AppHelper.appendText(out, "\n");
                    }
                }
                // Runs once every schedule row has been written.
                ors.refreshRows();
                // The HTML trailer closes the table, then adds navigation, the record count,
                // positive per-item sums and the three pay totals.
                if (reportMode == 1) {
                    AppHelper.appendText(out, "</tbody>"
                            + "</table></div>");
                    AppHelper.appendText(out, AppHelper.buildPageNavHtml(settings, db, queryInfo, v));
                    AppHelper.appendText(out, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount(recordCount)));
                    for (int i = 0; i < itemsCount; i += 1) {
                        // Only items whose page total is above zero get a totals line, so unused
                        // items add no line here or in the other formats.
                        if (sum[i] > 0) {
                            AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum") + " " + name[i], AppHelper.formatAmount(sum[i], settings.getCurrencyHtmlEntity())));
                        }
                    }
					AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum Gross Pay"), AppHelper.formatAmount(rsum0, settings.getCurrencyHtmlEntity())));
                    AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum Deductions"), AppHelper.formatAmount(rsum1, settings.getCurrencyHtmlEntity())));
					AppHelper.appendText(out, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum NetPay"), AppHelper.formatAmount(rsum2, settings.getCurrencyHtmlEntity())));
                    
                }
                if (reportMode == 2) {
                    // The XML totals are written as Totals elements before the root closes; the
                    // record count has an empty currency.
                    AppHelper.appendText(out, "<Totals Currency=\"\" " + "Name=\"Total Records\" " + "Value=\"" + AppHelper.formatCount(recordCount) + "\"" + "/>");
                    for (int i = 0; i < itemsCount; i += 1) {
                        if (sum[i] > 0) {
                            AppHelper.appendText(out, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + "\" " + "Name=\"Sum " + name[i] + "\" " + "Value=\"" + AppHelper.formatDecimal(sum[i], 2) + "\"" + "/>");
                        }
                    }
					AppHelper.appendText(out, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + "\" " + "Name=\"Sum Gross Pay\" " + "Value=\"" + AppHelper.formatDecimal(rsum0, 2) + "\"" + "/>");
					AppHelper.appendText(out, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + "\" " + "Name=\"Sum Deductions\" " + "Value=\"" + AppHelper.formatDecimal(rsum1, 2) + "\"" + "/>");
                    AppHelper.appendText(out, "<Totals Currency=\"" + settings.getCurrencyHtmlEntity() + "\" " + "Name=\"Sum NetPay\" " + "Value=\"" + AppHelper.formatDecimal(rsum2, 2) + "\"" + "/>");
                    AppHelper.appendText(out, "</data>");
                }		                
                if (reportMode == 3) {
                    // Closes the records array, then adds the count and totals as keys in the same
                    // top-level object; item sum keys are Sum_ joined to the raw item name.
                    AppHelper.appendText(out, "],\"recordcount\":\"" + recordCount + "\" ");
                    for (int i = 0; i < itemsCount; i += 1) {
                        if (sum[i] > 0) {
                            AppHelper.appendText(out, ",\"Sum_" + name[i] + "\":\"" + AppHelper.formatAmount(sum[i], settings.getCurrencyHtmlEntity()) + "\" ");
                        }
                    }
					AppHelper.appendText(out, ",\"Sum_Gross_Pay\":\"" + AppHelper.formatAmount(rsum0, settings.getCurrencyHtmlEntity()) + "\" ");
                    AppHelper.appendText(out, ",\"Sum_Deductions\":\"" + AppHelper.formatAmount(rsum1, settings.getCurrencyHtmlEntity()) + "\" ");
                    AppHelper.appendText(out, ",\"Sum_NetPay\":\"" + AppHelper.formatAmount(rsum2, settings.getCurrencyHtmlEntity()) + "\" ");
                    AppHelper.appendText(out, "}");
                }		                
                // The CSV trailer with count, navigation and sums is left out in headless mode, so
                // that output holds only the header and data rows.
                if (reportMode == 8 && !settings.headlessMode) {
                    AppHelper.appendText(out, "\nRecordCount:," + recordCount + "\n");
                    AppHelper.appendText(out, AppHelper.buildPageNavCsv(settings, db, queryInfo, v));
                    for (int i = 0; i < itemsCount; i += 1) {
                        if (sum[i] > 0) {
                            AppHelper.appendText(out, "Sum_" + name[i] + ":,\"" + AppHelper.formatAmount(sum[i], settings.getCurrencyHtmlEntity()) + "\"\n");
                        }
                    }
					AppHelper.appendText(out, "Sum_Gross_Pay:,\"" + AppHelper.formatAmount(rsum0, settings.getCurrencyHtmlEntity()) + "\"\n");
                    AppHelper.appendText(out, "Sum_Deductions:,\"" + AppHelper.formatAmount(rsum1, settings.getCurrencyHtmlEntity()) + "\"\n");
                    AppHelper.appendText(out, "Sum_NetPay:,\"" + AppHelper.formatAmount(rsum2, settings.getCurrencyHtmlEntity()) + "\"\n");
                }
                break;
            // Modes 4 and 5 only set isReport, so the body stays empty and the search form is
            // skipped; writeOutput still receives the mode.
            case 4:
            case 5:
                isReport = true;
                break;

            // Any other mode, including a request with no rpMode, leaves isReport false and falls
            // through to the search form.
            default:
                break;
        }
        // interface begin ------------------------------------------- -------------------------------------------
        // search criteria
        if (isReport == false) {
            // The form carries an autosubmit flag set to 1 when the request already had an
            // autosubmit value.
            AppHelper.appendFormHeader(out, settings, scriptName, new String[]{"autosubmit", AppHelper.hasText(AppHelper.getParamValue(request, "autosubmit")) ? "1" : ""});
            // Each control below is filled from the matching request parameter when it has one, so
            // a redrawn form keeps the last filter.
            AppHelper.appendLocationSelector(out, settings, AppHelper.hasValue(AppHelper.getParamValue(request, "LocationID")) ? AppHelper.getParamString(request, "LocationID") : "");
            AppHelper.appendFilterControls(request, out, settings);
            // The staff picker's label is the translated staff label with -ID added, and it
            // submits the StaffID that the report branch reads.
            AppHelper.appendPicker(out, settings, "staffpicker", "StaffID",AppHelper.hasValue(AppHelper.getParamValue(request, "StaffID"))       
            ? AppHelper.getParamString(request, "StaffID")
            : "", AppHelper.translate(settings, settings.getStaffLabel()) + "-ID", new String[0]);  

            // The user picker submits UserID, labelled as the registering user followed by the
            // user label in brackets.
            AppHelper.appendPicker(out, settings, "userpicker", "UserID",AppHelper.hasValue(AppHelper.getParamValue(request, "UserID"))       
            ? AppHelper.getParamString(request, "UserID")
            : "", AppHelper.translate(settings, "Registered By") +"("+AppHelper.translate(settings, settings.getUserLabel()) + "-ID)", new String[0]);  
            
            AppHelper.appendSearchBox(out, settings, scriptName, 4);
        }
        
        // interface end ------------------------------------------- -------------------------------------------

        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Payroll Schedules Wide Sheet")  , out, reportMode);
    }

    // Returns the same name that the servlet annotation registers.
    @Override
    public String getServletInfo() {
        return "Fin_PayRollViewSchedulesSheet";
    }
}
