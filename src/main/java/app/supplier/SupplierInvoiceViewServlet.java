/*
 * Serves a paged list of supplier service invoices, either as a filter form or as a report in one
 * of four formats chosen by the rpMode request parameter. renderPage checks the session and module
 * access, then copies the non-blank filter values from the request into a map.
 * DefaultReport.supplierInvoiceSelect turns that map into the query text that follows SELECT, and
 * the pager's hint and limit clause are wrapped around it. A single pass over the result set
 * writes header, row and footer fragments for the chosen mode into one StringBuilder, while a map
 * of CurrencyTotals sums the invoice amounts per currency. The builder, a translated title and the
 * mode are then handed to AppHelper.writeOutput.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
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
 * The servlet answers on two URL patterns, with and without the .jsp suffix, so both forms of the
 * link reach the same renderPage; the name string is also what getServletInfo returns.
 */
@WebServlet(name = "Supp_SInvoiceView", urlPatterns = {"/Supp_SInvoiceView", "/Supp_SInvoiceView.jsp"})
public class SupplierInvoiceViewServlet extends BaseServlet {


    // Builds the whole response body in one StringBuilder and writes it only at the end, so
    // nothing reaches the client until every row and total has been appended. The module access
    // check runs before any parameter is read or any query is issued.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        // Access to this view is gated on module 534; the row-level cancel link further down is
        // gated separately on right 535, so a user can see the list without being able to cancel.
        AppHelper.checkModuleAccess(request, settings, db, "534", true);
        // The script name is used only by the filter form, where it prefixes element ids and is
        // passed to the form header and footer helpers.
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // rpMode 1: HTML table, 2: XML, 3: JSON, 8: CSV; any other value shows the filter form
        int rpmode = AppHelper.getIntParam(request, "rpMode");
        // Modes 4 and 5 fall through to an empty case, so they append nothing and only the title
        // and an empty builder reach writeOutput.
        switch (rpmode) {

            case 1:
            case 2:
            case 3:
            case 8:
                // Start and stop dates come from the helpers before DateObject is known, because a
                // DateObject of -1 must be able to blank them afterwards.
                String DateStartx = AppHelper.startDate(request, settings);
                String DateStopx = AppHelper.stopDate(request, settings);
                // A currency option of 1 converts every amount with the row's ToGCRate; any other
                // value keeps each row in its own currency (see the switch inside the loop).
                int currencyviewtype = AppHelper.getCurrencyOption(request);
                String loc = AppHelper.locationFilter(request, settings, db);
                String DateObject = null, ID = null, UserID = null, PaymentStatus = null, SupplierID = null, DeptID = null, BatchRefNo = null, Description = null;
                // When no DateObject is sent the filter defaults to the Date column; the form
                // offers only Date and DateTime as radio values.
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "DateObject"))) {
                    DateObject = AppHelper.getParamValue(request, "DateObject");
                } else {
                    DateObject = "Date";
                }
                // A DateObject of -1 empties both dates; because empty strings fail the isNotBlank
                // checks below, neither startDate nor stopDate enters the filter map, so no date
                // range is requested.
                if (DateObject.equalsIgnoreCase("-1")) {
                    DateStartx = DateStopx = "";
                }

                // Each filter below follows the same pattern: a missing or empty request value
                // becomes an empty string, which keeps the later isNotBlank checks from adding
                // that key to the filter map.
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "ID"))) {
                    ID = AppHelper.getParamValue(request, "ID");
                } else {
                    ID = "";
                }

                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "UserID"))) {
                    UserID = AppHelper.getParamValue(request, "UserID");
                } else {
                    UserID = "";
                }

                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "PaymentStatus"))) {
                    PaymentStatus = AppHelper.getParamValue(request, "PaymentStatus");
                } else {
                    PaymentStatus = "";
                }

                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "SupplierID"))) {
                    SupplierID = AppHelper.getParamValue(request, "SupplierID");
                } else {
                    SupplierID = "";
                }

                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "DeptID"))) {
                    DeptID = AppHelper.getParamValue(request, "DeptID");
                } else {
                    DeptID = "";
                }

                // BatchRefNo and Description are read with getParamText, while the ID-like fields
                // use getParamValue, so the two kinds of input go through different helpers.
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "BatchRefNo"))) {
                    BatchRefNo = AppHelper.getParamText(request, "BatchRefNo");
                } else {
                    BatchRefNo = "";
                }

                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "Description"))) {
                    Description = AppHelper.getParamText(request, "Description");
                } else {
                    Description = "";
                }

                // Only keys with a non-blank value are put into the map, so for example a request
                // carrying only SupplierID=12 yields a map with SupplierID, DateObject, orderby,
                // plus any dates, location filter and session location IDs that happen to be
                // non-blank.
                Map<String, String> params2 = new HashMap<String, String>();
                if (AppHelper.isNotBlank(ID)) {params2.put("ID", ID);}
                if (AppHelper.isNotBlank(DeptID)) {params2.put("DeptID", DeptID);}
                if (AppHelper.isNotBlank(BatchRefNo)) {params2.put("BatchRefNo", BatchRefNo);}
                if (AppHelper.isNotBlank(Description)) {params2.put("Description", Description);}
                if (AppHelper.isNotBlank(SupplierID)) {params2.put("SupplierID", SupplierID);}
                if (AppHelper.isNotBlank(PaymentStatus)) {params2.put("PaymentStatus", PaymentStatus);}
                if (AppHelper.isNotBlank(loc)) {params2.put("LocationID", loc);}
                // The session's location IDs are added independently of the location picked in the
                // request, so both LocationID and LocationIDs can reach the query builder
                // together.
                if (AppHelper.isNotBlank(settings.locationIds)) {params2.put("LocationIDs", settings.locationIds);}
                if (AppHelper.isNotBlank(UserID)) {params2.put("UserID", UserID);}
                if (AppHelper.isNotBlank(DateStartx)) {params2.put("startDate", DateStartx);}
                if (AppHelper.isNotBlank(DateStopx)) {params2.put("stopDate", DateStopx);}
                if (AppHelper.isNotBlank(DateObject)) {params2.put("DateObject", DateObject);}

                // The sort key is fixed at 1 for every request; it is not read from the request.
                params2.put("orderby", "1");

                QueryInfo pg = AppHelper.createPager(request, settings);
                String filterq = DefaultReport.supplierInvoiceSelect(params2);
                // The same exportsql string is later passed to the page-navigation helpers of
                // every mode, so the navigation is derived from exactly the query whose rows were
                // listed.
                String exportsql = "SELECT " + pg.selectHint() + filterq + " " + pg.limitClause;
                ResultSetWrapper rs = db.query(exportsql);

                int n = 0;
                int acccount = 0;
                int canCreate = 0;
                // Right 535 decides whether each HTML row gets a cancel link next to its details
                // link.
                if (settings.isAccessAllowed(533)) {
                    canCreate = 1;
                }

                int canCancel = 0;
                if (settings.isAccessAllowed(535)) {
                    canCancel = 1;
                }

                // The header order here must match the order in which the cells are appended per
                // row: the ID, status and two date cells, then the two amount cells from the
                // currency switch, then supplier, batch reference, description, user, the optional
                // location and the registration time.
                if (rpmode == 1) {
                    AppHelper.appendText(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Status") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\" >" + AppHelper.translate(settings, "Date") + "</th>  "
                            + "<th st=\"3\">" + AppHelper.translate(settings, "Payment Due Date") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "WHTax") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings, settings.getSupplierLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Batch RefNo") + "</th>    \n"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Description") + "</th>    \n"
                            + "<th st=\"5\">" + AppHelper.translate(settings, settings.getUserLabel()) + "-ID</th>"
                            + ((settings.getMultiOfficeLocation() == 1) ? ("<th title='" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "' st=\"1\">" + AppHelper.translate(settings, "Loc") + "</th>" + "") : "")
                            + "<th class=\"aggdate\" st=\"4\" >" + AppHelper.translate(settings, "Date/Time") + "</th>  "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpmode == 2) {
                    // The XML root element is opened here and closed only after the totals, just
                    // before the end of this case.
                    AppHelper.appendText(sb, "<data>" + AppHelper.buildPageNavXml(settings, db, pg, exportsql));
                }
                if (rpmode == 3) {
                    // The JSON object is opened with a status member and the records array; the
                    // array is closed after the loop and the object after the totals.
                    AppHelper.appendText(sb, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pg, exportsql) + ",\"records\":[");
                }
                if (rpmode == 8) {
                    // The CSV header names are written in the same order as the per-row fields,
                    // with Currency, Amount and WHTax last because those three come from the
                    // currency switch that runs after the main row text.
                    AppHelper.appendText(sb, "ID,PaymentStatus,UserID,UserStaffName,DateTime,Date,PaymentDueDate,Description,LocationID,LocationName,BatchRefNo,SupplierID,Supplier,Currency,Amount,WHTax");
                    AppHelper.appendText(sb, "\n");
                }

                // Holds one running total per currency key; in converted mode every row lands
                // under key 0, otherwise under the row's own Currency value.
                Map<Integer, CurrencyTotals> totals = new HashMap<>();

                while (rs.next()) {

                    if (acccount == 1) {
                        acccount = 0;
                    } else {
                        acccount = 1;
                    }
                    // n is incremented before the row is written, so the first row gets serial
                    // number 1 and the JSON separator test below sees n == 1 for it.
                    n++;
                    int pendingMark;
                    if (canCreate == 1 && rs.getInt("PaymentStatus") == 0) {
                        pendingMark = 1;
                    } else {
                        pendingMark = 0;
                    }

                    if (rpmode == 1) {
                        // Each HTML row is written in three parts across the loop body: these
                        // leading cells, the amount cells from the currency switch, and the
                        // trailing cells further down, with the closing tr appended last.
                        AppHelper.appendText(sb, "<tr><td>" + rs.getString("ID") + "<a href=\"Supp_SInvoiceViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                + " title=\"Details of  Service Invoice with ID:" + rs.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + ((canCancel == 1)
                                ? ("<a href=\"Supp_SInvoiceDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Cancel") + " Service Invoice ID:" + rs.getString("ID") + "\"><i class=\"taskicon red fa fa-times\"/></a>")
                                : "")
                                + "</td>"
                                + "\t\t<td>"
                                + ((rs.getInt("PaymentStatus") == 1)
                                ? ("<i class=\"taskicon green fa fa-check \" title=\"Paid\"/>") : (""))
                                + ((rs.getInt("PaymentStatus") == 0)
                                ? ("<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>") : (""))
                                + "</td>\t\n"
                                + "<td>" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("Date")), rs.getString("DateTime_")) + "</td>\t\n"
                                + "<td>" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("PaymentDueDate")), rs.getString("DateTime_")) + "</td>"
                                + "");
                    }
                    if (rpmode == 2) {
                        // The Result element is left open here; the currency switch appends
                        // Currency, Amount and WHTax attributes to it, and the element is
                        // self-closed with " />" at the end of the row.
                        AppHelper.appendText(sb, "<Result SN=\"" + n + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "PaymentStatus=\"" + ((rs.getInt("PaymentStatus") == 1) ? ("Paid") : ("Pending")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXml(settings.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + "DateTime=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
                                + "Date=\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("Date")), rs.getString("DateTime_")) + "\" "
                                + "PaymentDueDate=\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("PaymentDueDate")), rs.getString("DateTime_")) + "\" "
                                + "Description=\"" + AppHelper.escapeXml(rs.getString("Description")) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "LocationName=\"" + AppHelper.escapeXml(rs.getString("OfficeLocation")) + "\" "
                                + "BatchRefNo=\"" + AppHelper.escapeXml(rs.getString("BatchRefNo")) + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" "
                                + "Supplier=\"" + AppHelper.escapeXml(rs.getString("Supplier")) + "\" ");
                    }
                    if (rpmode == 3) {
                        // A comma is prefixed for every record after the first, so rows 1, 2 and 3
                        // produce {..},{..},{..} with no leading or trailing comma; the object is
                        // left open for the currency members and closed at the end of the row.
                        AppHelper.appendText(sb, (((n) == 1) ? ("") : (",")) + "{"
                                + "\"SN\":\"" + n + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"PaymentStatus\":\"" + ((rs.getInt("PaymentStatus") == 1) ? ("Paid") : ("Pending")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsString(settings.getUserFirstName(rs.getInt("UserID"))) + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
                                + ",\"Date\":\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("Date")), rs.getString("DateTime_")) + "\" "
                                + ",\"PaymentDueDate\":\"" + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("PaymentDueDate")), rs.getString("DateTime_")) + "\" "
                                + ",\"Description\":\"" + AppHelper.escapeJsString(rs.getString("Description")) + "\" "
                                + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" "
                                + ",\"LocationName\":\"" + AppHelper.escapeJsString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"BatchRefNo\":\"" + AppHelper.escapeJsString(rs.getString("BatchRefNo")) + "\" "
                                + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" "
                                + ",\"Supplier\":\"" + AppHelper.escapeJsString(rs.getString("Supplier")) + "\" ");
                    }
                    if (rpmode == 8) {
                        // Free-text fields go through csvField while numeric IDs are written as
                        // they are; the line has no terminator yet because the currency switch
                        // appends three more fields before the newline.
                        AppHelper.appendText(sb, ""
                                + rs.getString("ID") + ""
                                + "," + ((rs.getInt("PaymentStatus") == 1) ? ("Paid") : ("Pending")) + ""
                                + "," + rs.getString("UserID") + ""
                                + "," + AppHelper.csvField(settings.getUserFirstName(rs.getInt("UserID"))) + ""
                                + "," + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + ""
                                + "," + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("Date")), rs.getString("DateTime_")) + ""
                                + "," + AppHelper.formatDateWithZone(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("PaymentDueDate")), rs.getString("DateTime_")) + ""
                                + "," + AppHelper.csvField(rs.getString("Description")) + ""
                                + "," + rs.getString("LocationID") + ""
                                + "," + AppHelper.csvField(rs.getString("OfficeLocation")) + ""
                                + "," + AppHelper.csvField(rs.getString("BatchRefNo")) + ""
                                + "," + rs.getString("SupplierID") + ""
                                + "," + AppHelper.csvField(rs.getString("Supplier")));
                    }

                    // Defaults for the totals key and the multiplier applied to Amount; the
                    // currency switch overwrites exactly one of them per row.
                    int refCurrencyID = 0;
                    float refCurrencyrate = 1f;
                    switch (currencyviewtype) {
                        // amounts converted with the row's ToGCRate and shown in the session currency
                        case 1:
                            if (rpmode == 1) {
                                // Example: Amount 100.00 with ToGCRate 1.5 shows 150.00 in the
                                // session currency, and WHTax is multiplied by the same rate.
                                AppHelper.appendText(sb, "<td>" + AppHelper.formatAmountCurrency((rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate")), settings.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + AppHelper.formatAmountCurrency((rs.getRoundedDouble("WHTax") * rs.getRoundedFloat("ToGCRate")), settings.getCurrencyHtmlEntity()) + "</td>"
                                        + "");
                            }
                            if (rpmode == 2) {
                                AppHelper.appendText(sb, "Currency=\"" + settings.getCurrencyHtmlEntity() + "\" "
                                        + "Amount=\"" + AppHelper.formatAmountDigits((rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate")), 2) + "\" "
                                        + "WHTax=\"" + AppHelper.formatAmountDigits((rs.getRoundedDouble("WHTax") * rs.getRoundedFloat("ToGCRate")), 2) + "\" ");
                            }
                            if (rpmode == 3) {
                                AppHelper.appendText(sb, ",\"Currency\":\"" + settings.getCurrencyHtmlEntity() + "\" "
                                        + ",\"Amount\":\"" + AppHelper.formatAmountDigits((rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate")), 2) + "\" "
                                        + ",\"WHTax\":\"" + AppHelper.formatAmountDigits((rs.getRoundedDouble("WHTax") * rs.getRoundedFloat("ToGCRate")), 2) + "\" ");
                            }
                            if (rpmode == 8) {
                                // In CSV the converted products are written as raw doubles with no
                                // digit formatting, unlike the XML and JSON branches, which round
                                // to two digits.
                                AppHelper.appendText(sb, "," + settings.getCurrencyHtmlEntity() + "," + (rs.getRoundedDouble("Amount") * rs.getRoundedFloat("ToGCRate"))
                                        + "," + (rs.getRoundedDouble("WHTax") * rs.getRoundedFloat("ToGCRate")));
                            }
                            // Keeping the rate here makes the total below add the converted
                            // amount, so the earlier example row adds 150.00 to the total under
                            // key 0.
                            refCurrencyrate = rs.getRoundedFloat("ToGCRate");
                            break;
                        default:
                            // Unconverted amounts in HTML are labelled with the session currency
                            // entity, whereas the XML, JSON and CSV branches look up the entity
                            // for the row's own Currency value.
                            if (rpmode == 1) {
                                AppHelper.appendText(sb, "<td>" + AppHelper.formatAmountCurrency(rs.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + AppHelper.formatAmountCurrency(rs.getRoundedDouble("WHTax"), settings.getCurrencyHtmlEntity()) + "</td>"
                                        + "");
                            }
                            if (rpmode == 2) {
                                AppHelper.appendText(sb, "Currency=\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                                        + "Amount=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("Amount"), 2) + "\" "
                                        + "WHTax=\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("WHTax"), 2) + "\" ");
                            }
                            if (rpmode == 3) {
                                AppHelper.appendText(sb, ",\"Currency\":\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                                        + ",\"Amount\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("Amount"), 2) + "\" "
                                        + ",\"WHTax\":\"" + AppHelper.formatAmountDigits(rs.getRoundedDouble("WHTax"), 2) + "\" ");
                            }
                            if (rpmode == 8) {
                                AppHelper.appendText(sb, "," + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "," + rs.getRoundedDouble("Amount")
                                        + "," + rs.getRoundedDouble("WHTax"));
                            }
                            // Keying by the row's currency keeps unconverted amounts apart: rows
                            // in currency 3 and currency 5 build two separate totals instead of
                            // one mixed sum, while the multiplier stays at 1.
                            refCurrencyID = rs.getInt("Currency");
                            break;
                    }

                    // The CurrencyTotals for a key is created on first use, so only currencies
                    // that actually occur in the rows get a total line.
                    CurrencyTotals currtotals = totals.get(refCurrencyID);
                    if (currtotals == null) {
                        currtotals = new CurrencyTotals(refCurrencyID);
                        totals.put(refCurrencyID, currtotals);
                    }

                    // Only Amount feeds the total; WHTax is shown per row but never summed. Slot 1
                    // is the one read back later through amountAt(1).
                    currtotals.add(1, rs.getRoundedDouble("Amount") * refCurrencyrate);
                    if (rpmode == 1) {
                        // The supplier cell links to the supplier details page and escapes the
                        // supplier name, while the user cell writes the looked-up first name
                        // without escaping.
                        AppHelper.appendText(sb, "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\""
                                + " title=\"Details of " + settings.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\""
                                + ">"
                                + "" + rs.getString("SupplierID") + " : " + AppHelper.escapeXml(rs.getString("SupplierName"))
                                + "</a></td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("BatchRefNo")) + "</td>"
                                + "<td>" + AppHelper.escapeXml(rs.getString("Description")) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + settings.getUserFirstName(rs.getInt("UserID")) + "</td>"
                                + ((settings.getMultiOfficeLocation() == 1) ? ("<td>" + rs.getString("LocationID") + " : " + AppHelper.escapeXml(rs.getString("OfficeLocation")) + "</td>" + "") : "")
                                + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "</td>\t\n"
                                + "");
                    }
                    // These closing fragments must come after the currency switch and the trailing
                    // cells, because each mode's row stays open until this point.
                    if (rpmode == 1) {
                        AppHelper.appendText(sb, "</tr>");
                    }
                    if (rpmode == 2) {
                        AppHelper.appendText(sb, " />");
                    }
                    if (rpmode == 3) {
                        AppHelper.appendText(sb, "}");
                    }
                    if (rpmode == 8) {
                        AppHelper.appendText(sb, "\n");
                    }
                }

                rs.refreshRows();
                // The record count n counts rows on this page of results only, since the query was
                // limited by the pager's limit clause.
                if (rpmode == 1) {
                    AppHelper.appendText(sb, "</tbody></table></div>");
                    AppHelper.appendText(sb, AppHelper.buildPageNavHtml(settings, db, pg, exportsql));
                    AppHelper.appendText(sb, AppHelper.pagerTotalsHtml(settings, pg, (AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records")), AppHelper.formatCount(((double) n))));
                }

                if (rpmode == 2) {
                    // The record-count Totals element is written before the per-currency Totals
                    // elements, all inside the data element.
                    AppHelper.appendText(sb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount(((double) n)) + "\"/>");
                }
                if (rpmode == 3) {
                    // The records array is closed here, so the per-currency Total members appended
                    // next become extra members of the outer JSON object.
                    AppHelper.appendText(sb, "],\"recordcount\":\"" + n + "\" ");
                }
                // In headless mode the CSV gets neither the record-count line, the page navigation
                // nor the currency totals, leaving only the header and data lines.
                if (rpmode == 8 && settings.headlessMode == false) {
                    AppHelper.appendText(sb, "\nRecordCount:," + n + "\n");
                    AppHelper.appendText(sb, AppHelper.buildPageNavCsv(settings, db, pg, exportsql));
                }

                // HashMap iteration order is not defined, so with several currencies the total
                // lines can appear in any order. Each total is reset after being written.
                totals.forEach((k, v) -> {
                    if (rpmode == 1) {
                        AppHelper.appendText(sb, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total"), AppHelper.formatAmountCurrency(v.amountAt(1), settings.getCurrencyHtmlEntityAt(v.getCurrencyId()))));
                    }
                    if (rpmode == 2) {
                        AppHelper.appendText(sb, "<Totals    Name=\"Total\"  Currency=\"" + settings.getCurrencyHtmlEntityAt(v.getCurrencyId()) + " \""
                                + " Value=\"" + AppHelper.formatAmountDigits(v.amountAt(1), 2) + "\"/> \n");
                    }
                    if (rpmode == 3) {
                        // JSON totals use Total_ followed by the currency key as the member name,
                        // and the value is the formatted amount with its currency entity rather
                        // than a bare number.
                        AppHelper.appendText(sb, ",\"Total_" + v.getCurrencyId() + "\":\"" + AppHelper.formatAmountCurrency(v.amountAt(1), settings.getCurrencyHtmlEntityAt(v.getCurrencyId())) + "\" ");
                    }
                    if (rpmode == 8 && settings.headlessMode == false) {
                        // The CSV total value is wrapped in double quotes, which keeps any comma
                        // in the formatted amount from splitting it into two fields.
                        AppHelper.appendText(sb, "Total_" + v.getCurrencyId() + ":," + "\"" + AppHelper.formatAmountCurrency(v.amountAt(1), settings.getCurrencyHtmlEntityAt(v.getCurrencyId())) + "\"" + "\n");
                    }
                    v.reset();
                });
                totals.clear();
                totals = null;

                // Both closing tags must follow the totals, because the totals are written inside
                // the XML root element and inside the JSON object.
                if (rpmode == 2) {
                    AppHelper.appendText(sb, "</data>");
                }
                if (rpmode == 3) {
                    AppHelper.appendText(sb, "}");
                }
                break;
            // Modes 4 and 5 append nothing, which differs from the default branch that draws the
            // filter form.
            case 4:
            case 5:
                break;
            default:

                // Any mode not listed above, including a missing rpMode, draws the filter form;
                // its field names match the request parameters read in the report branch.
                AppHelper.writeSearchHeader(sb, settings, scriptName);

                // Date parameter
                AppHelper.appendCategoryPicker(sb, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\" onclick=\"$('#" + scriptName + "dateparameter').show('slow')\" checked    />"
                        + "Value Date &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" onclick=\"$('#" + scriptName + "dateparameter').show('slow')\"   />"
                        + "Date Registered \n"
                        + "\t\t\n");

                // The div id is built from the script name, matching the selector in the radio
                // buttons' onclick handlers that show this block.
                AppHelper.appendText(sb, "<div id=\"" + scriptName + "dateparameter\" >   \n");

                AppHelper.appendEmptyDateRange(sb, settings);
                AppHelper.appendText(sb, "</div>");

                // Currency
                AppHelper.appendCurrencySelectorOnly(sb, settings, scriptName);

                AppHelper.addEmptyLocationSelect(sb, settings);
                AppHelper.appendNumberInput(sb, settings, "ID", "", AppHelper.translate(settings, "ID"));

                // The empty option sends an empty PaymentStatus, which the report branch leaves
                // out of the filter map, so it means any status.
                AppHelper.appendCategoryPicker(sb, settings, AppHelper.translate(settings, "Payment Status"),
                        "<select class=\"form-control\" name=\"PaymentStatus\">"

                        + "<option value=\"\">"
                        + "" + AppHelper.translate(settings, "Any") + ""
                        + "</option>"

                        + "<option value=\"1\"  >"
                        + "" + AppHelper.translate(settings, "Paid") + ""
                        + "</option>"

                        + "<option value=\"0\"   >"
                        + "" + AppHelper.translate(settings, "Pending") + ""
                        + "</option>"

                        + "</select>"
                );

                AppHelper.appendTextInput(sb, settings, "BatchRefNo", AppHelper.translate(settings, "Reference-No (Batch,Invoice)"));
                AppHelper.appendTextInput(sb, settings, "Description", AppHelper.translate(settings, "Description"));

                // The user picker is filled with a UserID already present on the request, so a
                // form redrawn with that parameter keeps the chosen user.
                AppHelper.appendUserPicker(sb, settings, "userpicker", "UserID", ((AppHelper.hasValue(AppHelper.getRequestValue(request, "UserID"))) ? (AppHelper.getParamValue(request, "UserID")) : ("")), AppHelper.translate(settings, "Registered By"));

                // The form footer is passed mode 4, which the switch above treats as an empty
                // case.
                AppHelper.writeFormFooter(sb, settings, scriptName, 4);

                break;
        }

        String title = AppHelper.translate(settings, "View Service Invoice");
        // The same rpmode value goes to writeOutput, which receives the content built for that
        // mode together with the translated title.
        AppHelper.writeOutput(request, response, db, settings, title, sb, rpmode);
    }


    // Returns the same name as the servlet's annotation.
    @Override
    public String getServletInfo() {
        return "Supp_SInvoiceView";
    }

}
