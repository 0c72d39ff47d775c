/*
 * Serves the requisition list page: depending on rpMode it builds either a search form or one page
 * of requisition rows as an HTML table, XML, JSON or CSV, with totals per currency and, for
 * permitted users, a batch approve/cancel form. Control runs through session and module checks,
 * then request filters, which may be overridden by the user's permissions. The filters go into a
 * map for DefaultReport.requisitionSelect, the query runs with the pager's limit, and a single
 * loop appends each row's fragments. All output goes into one StringBuilder in a fixed order
 * (opening fragment, rows, closing fragment and totals), so the pieces only form valid markup when
 * appended in that sequence.
 */
package requisition;

import app.error.CurrencyTotals;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both the plain path and the ".jsp" path map to this servlet, so either URL reaches the same
 * page.
 */
@WebServlet(name = "Fin_RequisitionView",urlPatterns = {"/Fin_RequisitionView", "/Fin_RequisitionView.jsp"})

public class RequisitionViewServlet extends BaseServlet {
    // Builds the whole response body into pageContent and passes it, with a translated title and
    // rpMode, to writeOutput, which is the only place anything is written to the response.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,SessionSettings settings) {
        // Session and module access are checked before any request parameter is read; the module
        // check takes a comma-separated string of permission codes.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "56,57,58,64", true);
        // scriptName prefixes the date-parameter div id in the search form and is passed to the
        // search box and hidden-field helpers.
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder pageContent = new StringBuilder();

        // 1: HTML table, 2: XML, 3: JSON, 8: CSV; anything else shows the search form
        int rpMode = AppHelper.getRequestInt(request, "rpMode");
        // The four report modes share one branch and differ only in which fragments they append;
        // cases 4 and 5 append nothing, and any other value falls to the search form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);

                // The currency option decides, in the row loop, whether amounts are converted and
                // how totals are grouped.
                int currencyScopeSelectionValue = AppHelper.getCurrencyOption(request);

                AppHelper.currencySelectSql(currencyScopeSelectionValue);

                // DateObject defaults to "DateTime" when not sent; the search form offers
                // "DateTime" and "DeadLine".
                String dateObject = AppHelper.isPresent(AppHelper.requestValue(request, "DateObject")) ? AppHelper.requestString(request, "DateObject") : "DateTime";
                // A DateObject of "-1" blanks both dates, so neither startDate nor stopDate
                // reaches the filter map while DateObject itself still goes in as "-1".
                if (dateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }
                // Each text filter falls back to an empty string when absent; empty values are
                // left out of the filter map further down.
                String taskId = AppHelper.isPresent(AppHelper.requestValue(request, "ID")) ? AppHelper.requestString(request, "ID") : "";

                String registeredBy = AppHelper.isPresent(AppHelper.requestValue(request, "UserID")) ? AppHelper.requestString(request, "UserID") : "";

                String status = AppHelper.isPresent(AppHelper.requestValue(request, "Status")) ? AppHelper.requestString(request, "Status") : "";

                String priority = AppHelper.isPresent(AppHelper.requestValue(request, "Priority")) ? AppHelper.requestString(request, "Priority") : "";

                String dept = AppHelper.isPresent(AppHelper.requestValue(request, "DeptID")) ? AppHelper.requestString(request, "DeptID") : "";

                String requester = AppHelper.isPresent(AppHelper.requestValue(request, "Requester")) ? AppHelper.requestString(request, "Requester") : "";

                String description = AppHelper.isPresent(AppHelper.requestValue(request, "Description")) ? AppHelper.requestString(request, "Description") : "";

                // The location filter uses the permission codes "64,57", the same codes passed to
                // appendLocationFilter in the search form.
                String office = AppHelper.locationFilterValue(request, settings, db, "64,57");

                // Users holding none of the codes "64,57,58" have the UserID filter forced to
                // their own id, replacing any UserID sent in the request.
                if (!settings.hasPermission("64,57,58")) {
                    registeredBy = (settings.getUserId() + "");

                }
                // Without "64,57", the LocationID filter is forced to the user's own location,
                // whatever the request or locationFilterValue gave.
                if (!settings.hasPermission("64,57")) {
                    office = (settings.getLocationId() + "");

                }

                // Keys in this map must match the names DefaultReport.requisitionSelect reads.
                // Only non-blank values are put in, so an empty parameter leaves its key out
                // entirely rather than mapping it to "".
                HashMap filterParameters = new HashMap();

                if (AppHelper.isNotBlank(taskId)) {
                    filterParameters.put("ID", taskId);
                }
                if (AppHelper.isNotBlank(dept)) {
                    filterParameters.put("DeptID", dept);
                }
                if (AppHelper.isNotBlank(requester)) {
                    filterParameters.put("Requester", requester);
                }
                if (AppHelper.isNotBlank(description)) {
                    filterParameters.put("Description", description);
                }
                if (AppHelper.isNotBlank(status)) {
                    filterParameters.put("Status", status);
                }
                if (AppHelper.isNotBlank(priority)) {
                    filterParameters.put("Priority", priority);
                }

                if (AppHelper.isNotBlank(office)) {
                    filterParameters.put("LocationID", office);
                }
                // The session's locationIds list is added separately from the single LocationID,
                // so both keys can be present at once.
                if (AppHelper.isNotBlank(settings.locationIds)) {
                    filterParameters.put("LocationIDs", settings.locationIds);
                }

                if (AppHelper.isNotBlank(registeredBy)) {
                    filterParameters.put("UserID", registeredBy);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    filterParameters.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    filterParameters.put("stopDate", stopDate);
                }
                if (AppHelper.isNotBlank(dateObject)) {
                    filterParameters.put("DateObject", dateObject);
                }
                // LastUpdate is only added when positive; zero or a negative value adds no key.
                int lastUpdate = AppHelper.requestIntValue(request, "LastUpdate");

                if (lastUpdate > 0) {
                    filterParameters.put("LastUpdate", lastUpdate + "");
                }

                // Ordering is always fixed to "1"; the request cannot change it.
                filterParameters.put("orderby", "1");
                // The pager supplies a hint placed right after SELECT and a limit clause appended
                // to the end. The limited query is the one run here, and the same string is also
                // handed to the page-navigation builders for XML, JSON, CSV and HTML.
                QueryInfo pageNav = AppHelper.createPager(request, settings);
                String selectSql = "SELECT " + pageNav.selectHint() + DefaultReport.requisitionSelect(filterParameters);
                String countSql = selectSql + " " + pageNav.limitClause;
                ResultSetWrapper rs = db.query(countSql);
                // count becomes the 1-based row number within the page once incremented, and it
                // feeds SN, the JSON comma logic and the record totals.
                int count = 0, bgcolor = 0, batchUpdate = 0;

                // Users holding "57" or "58" get batchUpdate, which enables checkboxes on pending
                // rows and the batch form at the end, both only in HTML mode.
                if (settings.hasPermission("57,58")) {
                    batchUpdate = 1;
                }
                // The header order must match the cells each row emits: ID, Status, Priority,
                // optional Loc, Date/Time, DeadLine, Qty, Unit Price, Amount, department,
                // Requester, Description, user. A row writes these in three pieces: the block
                // below, the currency switch, and the trailing block after the totals update.
                if (rpMode == 1) {
                    AppHelper.appendText(pageContent, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>" +
                            "<th class=\"notaggregateable\" st=\"1\">ID" + "</th>" + "<th st=\"0\">" + AppHelper.translate(settings, "Status") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Priority") + "</th>" + " "
                            + (settings.getLocationMode() == 1 ? "<th title='" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "' st=\"1\">" + AppHelper.translate(settings, "Loc") + "</th>" + "" : "")
                            + "<th class=\"aggdate\" st=\"4\" >" + AppHelper.translate(settings, "Date/Time") + "</th>  "
                            + "<th st=\"3\">" + AppHelper.translate(settings, "DeadLine") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Qty") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, "Unit Price") + "</th> \n"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, settings.getDepartmentLabel()) + "</th>    \n"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Requester") + "</th>    \n"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Description") + "</th>    \n"
                            + "<th st=\"5\">" + AppHelper.translate(settings, settings.getUserLabel()) + "-ID</th>"
                            + "                " + "</tr>" + "</thead>" + "<tbody>");
                }
                // The XML root is opened here and closed only after the currency totals, so the
                // rows and Totals elements sit inside <data>.
                if (rpMode == 2) {
                    AppHelper.appendText(pageContent, "<data>" + AppHelper.buildPageNavXml(settings, db, pageNav, countSql));
                }
                // The JSON object opens with status and page navigation, then the records array.
                // The array is closed after the loop, currency totals are added as further keys,
                // and the final brace closes the object.
                if (rpMode == 3) {
                    AppHelper.appendText(pageContent, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pageNav, countSql) + ",\"records\":[");
                }

                // The CSV header order matches the row: the row block writes the first thirteen
                // fields, and the currency switch adds Currency, UnitPrice and Amount.
                if ((rpMode == 8)) {
                    AppHelper.appendText(pageContent, "ID,Status,Priority,UserID,UserStaffName,DateTime,DeadLine,Description,Qty,LocationID,LocationName,Requester,Depts,Currency,UnitPrice,Amount");
                    AppHelper.appendText(pageContent, "\n");
                }
                // Totals are keyed by currency id. With option 1 every row keeps currencyId 0,
                // giving one converted total. Otherwise each distinct Currency value gets its own
                // entry.
                final Map<Integer, CurrencyTotals> currencyTotalsMap = new HashMap<>();
                while ((rs.next())) {
                    if (bgcolor == 1) {
                        bgcolor = 0;
                    } else {
                        bgcolor = 1;
                    }
                    // After this increment the first row has count 1, which suppresses the leading
                    // comma on the first JSON record.
                    count++;

                    int chkbox = 0, canApprove = 0, canEdit;

                    // Only pending rows (Status 0) can get the approve checkbox, and only when
                    // batchUpdate is on.
                    if (batchUpdate == 1 && rs.getInt("Status") == 0) {
                        canApprove = 1;
                    }
                    canEdit = 0;
                    // Editing is offered only to the user who registered the row, and only while
                    // it is pending.
                    if (rs.getInt("UserID") == settings.getUserId() && rs.getInt("Status") == 0) {
                        canEdit = 1;
                    }

                    // The first HTML part ends after the Qty cell. Status 1, 0 and -1 show
                    // approved, pending and canceled icons, and any other value leaves the cell
                    // empty. Priority 1 is Low, 2 is Medium, and every other value, including 3,
                    // shows High. Both date cells use DateTime_ as the extra value for formatting.
                    if (rpMode == 1) {
                        AppHelper.appendText(pageContent, "<tr><td>" + rs.getString("ID")
                                + "<a href=\"Fin_RequisitionViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" " + " title=\"Details of  Requisition with ID:" + rs.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + (canEdit == 1 ? "<a href=\"Fin_RequisitionEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" " + " title=\"Edit Requisition with ID:" + rs.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "") + "</td>"
                                + "\t\t<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>" : "") + (rs.getInt("Status") == 0 ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>" + (canApprove == 1 ? "<input class=\"acc\" value=\"" + rs.getString("ID") + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"RequisitionIDS_update(this.checked,this.value)\"  />" : "") : "") + (rs.getInt("Status") == -1 ? "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />" : "")
                                + "</td>\t\n"
                                + "\t\t<td>" + (rs.getInt("Priority") == 1 ? AppHelper.translate(settings, "Low") : rs.getInt("Priority") == 2 ? AppHelper.translate(settings, "Medium") : AppHelper.translate(settings, "High")) + "</td>"
                                + (settings.getLocationMode() == 1 ? "<td>" + rs.getString("LocationID") + " : " + AppHelper.escapeHtml(rs.getString("OfficeLocation"))
                                        + "</td>" + "" : "")
                                + "                   <td>" + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZone(),
                                        rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>\t\n"
                                + "<td>" + AppHelper.formatDate(settings.dateFormat, settings.getTimeZone(), rs.getString("DeadLine"), rs.getString("DateTime_")) + "</td>"
                                + "<td>" + rs.getString("Qty") + "</td>\t\n"
                                + "");
                    }
                    // The XML Result element is left open here; the currency switch appends its
                    // Currency, UnitPrice and Amount attributes, and "/>" after the totals update
                    // closes it. Text attributes go through escapeHtml.
                    if (rpMode == 2) {

                        AppHelper.appendText(pageContent, "<Result SN=\"" + count + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "Status=\""
                                + rs.getString("Status") + "\" " + "Priority=\"" + rs.getString("Priority") + "\" " + "UserID=\""
                                + rs.getString("UserID") + "\" " + "UserStaffName=\"" + AppHelper.escapeHtml(settings.getUserName(rs.getInt("UserID"))) + "\" " + "DateTime=\""
                                + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZone(),
                                        rs.getString("DateTime") + " " + rs.getString("DateTime_"))
                                + "\" " + "DeadLine=\"" + AppHelper.formatDate(settings.dateFormat, settings.getTimeZone(),
                                        rs.getString("DeadLine"), rs.getString("DateTime_"))
                                + "\" " + "Description=\""
                                + AppHelper.escapeHtml(rs.getString("Description")) + "\" " + "Qty=\"" + rs.getString("Qty")
                                + "\" " + "LocationID=\"" + rs.getString("LocationID") + "\" " + "LocationName=\""
                                + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "\" " + "Requester=\""
                                + AppHelper.escapeHtml(rs.getString("Requester")) + "\" " + "Depts=\""
                                + AppHelper.escapeHtml(rs.getString("Depts")) + "\" "
                        );
                    }
                    // Each JSON record is prefixed with a comma except the first; for example, the
                    // third record starts with ",{". The currency fields are added by the switch
                    // below, and "}" closes the record.
                    if (rpMode == 3) {
                        AppHelper.appendText(pageContent, ((count == 1) ? "" : ",") + "{" + "\"SN\":\"" + count + "\" " + ",\"ID\":\"" + rs.getString("ID") + "\" " + ",\"Status\":\""
                                + rs.getString("Status") + "\" " + ",\"Priority\":\"" + rs.getString("Priority") + "\" " + ",\"UserID\":\""
                                + rs.getString("UserID") + "\" " + ",\"UserStaffName\":\"" + AppHelper.escapeJson(settings.getUserName(rs.getInt("UserID"))) + "\" " + ",\"DateTime\":\""
                                + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZone(),
                                        rs.getString("DateTime") + " " + rs.getString("DateTime_"))
                                + "\" " + ",\"DeadLine\":\"" + AppHelper.formatDate(settings.dateFormat, settings.getTimeZone(),
                                        rs.getString("DeadLine"), rs.getString("DateTime_"))
                                + "\" " + ",\"Description\":\"" + AppHelper.escapeJson(rs.getString("Description")) + "\" " + ",\"Qty\":\""
                                + rs.getString("Qty") + "\" " + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" " + ",\"LocationName\":\"" + AppHelper.escapeJson(rs.getString("OfficeLocation")) + "\" "
                                + ",\"Requester\":\"" + AppHelper.escapeJson(rs.getString("Requester")) + "\" "
                                + ",\"Depts\":\"" + AppHelper.escapeJson(rs.getString("Depts")) + "\" "
                        );
                    }
                    // Text fields pass through escapeCsv while ids, codes and Qty are written as
                    // returned; the currency switch appends the last three columns before the
                    // newline.
                    if ((rpMode == 8)) {
                        AppHelper.appendText(pageContent, "" + rs.getString("ID") + "," + rs.getString("Status") + "," + rs.getString("Priority") + "," + (rs.getString("UserID")) + "," + AppHelper.escapeCsv(settings.getUserName(rs.getInt("UserID"))) + "," + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZone(),
                                rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "," + AppHelper.formatDate(settings.dateFormat, settings.getTimeZone(), rs.getString("DeadLine"), rs.getString("DateTime_"))
                                + "," + AppHelper.escapeCsv(rs.getString("Description")) + "," + rs.getString("Qty") + "," + rs.getString("LocationID") + "," + AppHelper.escapeCsv(rs.getString("OfficeLocation")) + "," + AppHelper.escapeCsv(rs.getString("Requester")) + "," + AppHelper.escapeCsv(rs.getString("Depts"))
                        );

                    }

                    // option 1 converts amounts with ToGCRate; otherwise totals are kept per currency
                    int currencyId = 0;
                    // toGcRate stays 1 outside option 1, so the running total then adds the
                    // unconverted amount.
                    float toGcRate = 1;
                    // Example with UnitPrice 10, Qty 3, ToGCRate 2: option 1 shows unit 20 and
                    // amount 60 and adds 60 to the total under key 0. Any other option shows 10
                    // and 30 in the row's own currency and adds 30 under that Currency id.
                    switch (currencyScopeSelectionValue) {
                        case 1:
                            if (rpMode == 1) {
                                AppHelper.appendText(pageContent, "<td>" + AppHelper.formatAmount(rs.getDecimal("UnitPrice") * rs.getFloatValue("ToGCRate"), settings.getBaseCurrency()) + "</td>"
                                        + "<td>" + AppHelper.formatAmount((rs.getDecimal("UnitPrice") * rs.getInt("Qty") * rs.getFloatValue("ToGCRate")), settings.getBaseCurrency()) + "</td>"
                                        + "");
                            }
                            if (rpMode == 2) {
                                AppHelper.appendText(pageContent, "Currency=\"" + settings.getBaseCurrency() + "\" " + "UnitPrice=\"" + AppHelper.formatAmount(rs.getDecimal("UnitPrice") * rs.getFloatValue("ToGCRate"), 2) + "\" " + "Amount=\"" + AppHelper.formatAmount((rs.getDecimal("UnitPrice") * rs.getInt("Qty") * rs.getFloatValue("ToGCRate"))) + "\" " + "");
                            }
                            if (rpMode == 3) {
                                AppHelper.appendText(pageContent, ",\"Currency\":\"" + settings.getCurrencyName() + "\" " + ",\"UnitPrice\":\"" + AppHelper.formatAmount(rs.getDecimal("UnitPrice") * rs.getFloatValue("ToGCRate"), 2) + "\" " + ",\"Amount\":\"" + AppHelper.formatAmount(rs.getDecimal("UnitPrice") * rs.getInt("Qty") * rs.getFloatValue("ToGCRate"), 2) + "\" " + "");
                            }
                            if ((rpMode == 8)) {
                                AppHelper.appendText(pageContent, "," + settings.getCurrencyName() + "," + (rs.getDecimal("UnitPrice") * rs.getFloatValue("ToGCRate")) + "," + (rs.getDecimal("UnitPrice") * rs.getInt("Qty") * rs.getFloatValue("ToGCRate")) + "");
                            }
                            // The rate is taken from the same row after output, so the total uses
                            // the same conversion as the displayed amount.
                            toGcRate = (rs.getFloatValue("ToGCRate"));
                            break;
                        default:
                            if (rpMode == 1) {
                                AppHelper.appendText(pageContent, "<td>" + AppHelper.formatAmount(rs.getDecimal("UnitPrice"), settings.getCurrencyNameAt(rs.getInt("Currency"))) + "</td>"
                                        + "<td>" + AppHelper.formatAmount((rs.getDecimal("UnitPrice") * rs.getInt("Qty")), settings.getCurrencyNameAt(rs.getInt("Currency"))) + "</td>"
                                        + "");
                            }
                            if (rpMode == 2) {
                                AppHelper.appendText(pageContent, "Currency=\"" + settings.getCurrencyNameAt(rs.getInt("Currency")) + "\" " + "UnitPrice=\"" + AppHelper.formatAmount(rs.getDecimal("UnitPrice"), 2) + "\" " + "Amount=\"" + AppHelper.formatAmount((rs.getDecimal("UnitPrice") * rs.getInt("Qty")), 2) + "\" " + "");
                            }
                            if (rpMode == 3) {
                                AppHelper.appendText(pageContent, ",\"Currency\":\"" + settings.getCurrencyNameAt(rs.getInt("Currency")) + "\" " + ",\"UnitPrice\":\"" + AppHelper.formatAmount(rs.getDecimal("UnitPrice"), 2) + "\" " + ",\"Amount\":\"" + AppHelper.formatAmount(rs.getDecimal("UnitPrice") * rs.getInt("Qty"), 2) + "\" " + "");
                            }
                            if ((rpMode == 8)) {
                                AppHelper.appendText(pageContent, "," + settings.getCurrencyNameAt(rs.getInt("Currency")) + "," + rs.getDecimal("UnitPrice") + "," + (rs.getDecimal("UnitPrice") * rs.getInt("Qty")) + "");
                            }
                            // The row's currency id selects which total the amount is added to.
                            currencyId = (rs.getInt("Currency"));
                            break;

                    }
                    // A totals entry is created the first time a currency id appears and reused
                    // for later rows with that id.
                    CurrencyTotals currencyTotals = currencyTotalsMap.get(currencyId);
                    if (currencyTotals == null) {
                        currencyTotals = new CurrencyTotals(currencyId);
                        currencyTotalsMap.put(currencyId, currencyTotals);
                    }
                    // Slot 2 is the slot read back with getTotal(2) when totals are printed; the
                    // amount is UnitPrice times Qty times the rate chosen above.
                    currencyTotals.add(2, rs.getDecimal("UnitPrice") * rs.getInt("Qty") * toGcRate);
                    // These cells complete the HTML row in the header's order, after Unit Price
                    // and Amount.
                    if (rpMode == 1) {
                        AppHelper.appendText(pageContent, "<td>" + AppHelper.escapeHtml(rs.getString("Depts")) + "</td>\t\n"
                                + "<td>" + AppHelper.escapeHtml(rs.getString("Requester")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(rs.getString("Description")) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + AppHelper.escapeHtml(settings.getUserName(rs.getInt("UserID"))) + "</td>"
                                + "");
                    }

                    // Each mode closes the record it opened earlier in the loop.
                    if (rpMode == 1) {
                        AppHelper.appendText(pageContent, "</tr>");
                    }
                    if (rpMode == 2) {
                        AppHelper.appendText(pageContent, "/>");
                    }
                    if (rpMode == 3) {
                        AppHelper.appendText(pageContent, "}");
                    }
                    if ((rpMode == 8)) {
                        AppHelper.appendText(pageContent, "\n");
                    }
                }
                rs.refreshRows();

                // After the rows the HTML table is closed, followed by the page selector and a
                // total-records line that counts only rows on this page.
                if (rpMode == 1) {
                    AppHelper.appendText(pageContent, "</tbody></table></div>");
                    AppHelper.appendText(pageContent, AppHelper.pageSelectDefault(settings, db, pageNav, countSql));
                    AppHelper.appendText(pageContent, AppHelper.pagerTotalsHtml(settings, pageNav, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatAmount((double) count)));
                }
                // XML reports the record count as a Totals element with an empty Currency, ahead
                // of the per-currency Totals.
                if (rpMode == 2) {
                    AppHelper.appendText(pageContent, "<Totals Currency=\"" + "" + "\" Name=\"" + "Total Records" + "\" Value=\"" + AppHelper.formatAmount((double) count) + "\"/>");
                }
                // This closes the records array, so the currency totals below become sibling keys
                // of recordcount.
                if (rpMode == 3) {
                    AppHelper.appendText(pageContent, "],\"recordcount\":\"" + count + "\" ");
                }
                // In headless mode CSV output is only the header and rows; the record count, page
                // navigation and currency totals are skipped.
                if ((rpMode == 8) && !settings.headlessMode) {
                    AppHelper.appendText(pageContent, "\n" + "RecordCount:," + count + "\n");
                    AppHelper.appendText(pageContent, AppHelper.buildPageNavCsv(settings, db, pageNav, countSql));
                }
                // One totals line is written per currency id. HashMap iteration order is
                // unspecified, so with several currencies their order is not fixed. JSON keys are
                // "Total" plus the id, for example "Total0" under option 1.
                currencyTotalsMap.forEach((id, ctotals) -> {
                    if (rpMode == 1) {
                        AppHelper.appendText(pageContent, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total"), AppHelper.formatAmount(ctotals.getTotal(2), settings.getCurrencyNameAt(ctotals.getCurrencyId()))));
                    }

                    if (rpMode == 2) {
                        AppHelper.appendText(pageContent, "<Totals    Name=\"Total\"  Currency=\"" + settings.getCurrencyNameAt(ctotals.getCurrencyId()) + " \"" + " Value=\"" + AppHelper.formatAmount(ctotals.getTotal(2), 2) + "\"/> \n");
                    }
                    if (rpMode == 3) {
                        AppHelper.appendText(pageContent, ",\"Total" + ctotals.getCurrencyId() + "\":" + "\"" + AppHelper.formatAmount(ctotals.getTotal(2), settings.getCurrencyNameAt(ctotals.getCurrencyId())) + "\" " + "");
                    }
                    if ((rpMode == 8) && !settings.headlessMode) {
                        AppHelper.appendText(pageContent, "Total" + ctotals.getCurrencyId() + ":" + ",\"" + AppHelper.formatAmount(ctotals.getTotal(2), settings.getCurrencyNameAt(ctotals.getCurrencyId())) + "\"\n");
                    }
                    // Each totals object is reset and the map cleared after printing, so nothing
                    // carries over.
                    ctotals.reset();
                    ctotals = null;
                });

                currencyTotalsMap.clear();
                // The XML root and JSON object are closed only after the totals, so those sit
                // inside them.
                if (rpMode == 2) {
                    AppHelper.appendText(pageContent, "</data>");

                }
                if (rpMode == 3) {
                    AppHelper.appendText(pageContent, "}");
                }

                // The batch form is only built for HTML with batchUpdate on. The script keeps
                // selected ids in the hidden field as comma-wrapped tokens: ticking 5 then 7 gives
                // ",5,,7,", and unticking 5 leaves ",7,". The form is shown while the field holds
                // something and hidden when it reads empty.
                if (rpMode == 1 && batchUpdate == 1) {

                    AppHelper.appendText(pageContent, "<script>"
                            + "                     function RequisitionIDS_update(isticked,val)\n"
                            + "                    {\n"
                            + "                     if(isticked) $$('RequisitionIDS').value+=\",\"+val+\",\";\n"
                            + "                     else $$('RequisitionIDS').value=$$('RequisitionIDS').value.replace(\",\"+val+\",\",\"\");\n"
                            + "                     if($$$('RequisitionIDS')==\"\") $(\"#RequisitionIDS_form\").hide();\n"
                            + "                     else $(\"#RequisitionIDS_form\").show();\n"
                            + "                    }\n"
                            + "</script>"
                            + "<form method=\"post\" \n"
                            + "   id=\"RequisitionIDS_form\"" + "    action=\"Fin_RequisitionBatchUpdate.jsp\"" + "    rpMode=\"5\"" + " " + "  class=\"noformupdatedcheck " + " selected_record_form hideonprint" + " " + "m10\" style=\"display:none;\">"
                    );
                    // Hidden fields derived from scriptName are added inside the form before the
                    // selected ids and action fields.
                    AppHelper.appendHiddenFields(pageContent, scriptName, settings);
                    AppHelper.appendText(pageContent, "<hr/><input type=\"hidden\" id=\"RequisitionIDS\" name=\"RequisitionIDS\" style=\"display:none\" /><h3 class=\"view_totals\">" + AppHelper.translate(settings, "With Selected/Checked") + "</h3>");
                    // Type values 1 and -1 match the Status codes shown as approved and canceled
                    // in the rows; 0 is offered as "Ignore".
                    AppHelper.appendLabeledSelect(pageContent, settings, "Approve/Cancel", "<select name=\"Type\" class=\"form-control\"><option value=\"0\">" + AppHelper.translate(settings, "Ignore") + "</option>"
                            + "<option value=\"1\">" + AppHelper.translate(settings, "Approve") + "</option>"
                            + "<option value=\"-1\">" + AppHelper.translate(settings, "Cancel") + "</option>"
                            + "</select>");
                    // The comment box is three rows and limited to 150 characters through its
                    // maxlength attribute.
                    AppHelper.appendTextArea(pageContent, settings, "Comment", "", AppHelper.translate(settings, "Your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                    AppHelper.appendText(pageContent, "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n<hr/></form>");
                }

                break;
            // Modes 4 and 5 leave pageContent empty; writeOutput still receives it with that
            // rpMode.
            case 4:
            case 5:
                break;
            default:

                // The search form is framed by two appendSearchBox calls, the second with the
                // extra argument 4. Its field names match the parameters read in the report
                // branch.
                AppHelper.appendSearchBox(pageContent, settings, scriptName);

                // The DateObject radios send "DateTime", checked by default, or "DeadLine"; either
                // click reveals the div whose id is scriptName followed by "dateparameter".
                AppHelper.appendLabeledSelect(pageContent, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), ""
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" " + "onclick=\"$('#" + scriptName
                        + "dateparameter').show('slow')\" checked " + "   />" + "Date Registered "
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DeadLine\" " + "onclick=\"$('#" + scriptName
                        + "dateparameter').show('slow')\" " + "  />DeadLine \n" + "\t\t\n"
                );
                AppHelper.appendText(pageContent, "<div id=\"" + scriptName + "dateparameter\" " + ">   \n");
                AppHelper.appendEmptyDateRange(pageContent, settings);
                AppHelper.appendText(pageContent, "</div>");
                AppHelper.appendDateFilter(pageContent, settings, scriptName);
                // The location filter uses the same "64,57" codes as locationFilterValue, keeping
                // the form consistent with the override applied when filtering.
                AppHelper.appendLocationFilter(pageContent, settings, "64,57");
                // The ID field is prefilled from the current request, so a re-shown form keeps the
                // value searched for.
                AppHelper.appendTextInput(pageContent, settings, "ID", AppHelper.isPresent(AppHelper.requestValue(request, "ID")) ? AppHelper.requestString(request, "ID") : "", AppHelper.translate(settings, "ID"));

                // The Status values 1, 0 and -1 match the icons drawn per row; "Any" sends an
                // empty value, which adds no Status filter.
                AppHelper.appendLabeledSelect(pageContent, settings, AppHelper.translate(settings, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                        + "<option value=\"1\"  >" + AppHelper.translate(settings, "Approved") + "</option>"
                        + "<option value=\"0\"   >" + AppHelper.translate(settings, "Pending") + "</option>"
                        + "<option value=\"-1\"   >" + AppHelper.translate(settings, "Canceled") + "</option>"
                        + "</select>");
                // Priority values 1 to 3 match the Low, Medium and High labels used when rendering
                // rows.
                AppHelper.appendLabeledSelect(pageContent, settings, AppHelper.translate(settings, "Priority"), "<select class=\"form-control\" name=\"Priority\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                        + "<option value=\"1\" >" + AppHelper.translate(settings, "Low") + "</option>"
                        + "<option value=\"2\"   >" + AppHelper.translate(settings, "Medium") + "</option>"
                        + "<option value=\"3\"   >" + AppHelper.translate(settings, "High") + "</option>"
                        + ""
                        + "</select>");

                AppHelper.appendDeptFilter(pageContent, settings);
                AppHelper.appendTextField(pageContent, settings, "Requester", AppHelper.translate(settings, "Requester"));
                AppHelper.appendTextField(pageContent, settings, "Description", AppHelper.translate(settings, "Description"));
                // The user picker is prefilled from UserID, but for users without "64,57,58" the
                // report branch replaces that value with their own id.
                AppHelper.appendPicker(pageContent, settings, "userpicker", "UserID", AppHelper.isPresent(AppHelper.requestValue(request, "UserID")) ? AppHelper.requestString(request, "UserID") : "", AppHelper.translate(settings, "Registered By"));
                AppHelper.appendSearchBox(pageContent, settings, scriptName, 4);
                break;
        }
        // Every branch ends here, passing the translated title, the accumulated content and rpMode
        // to writeOutput.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Requisitions"), pageContent, rpMode);
    }

    // The returned info string equals the name given in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Fin_RequisitionView";
    }
}
