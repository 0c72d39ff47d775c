/*
 * Builds the "stock in bin" report page from request filters and the session, in one of several
 * formats chosen by the rpMode parameter. The request parameters are turned into a filter map,
 * passed to binQuery, and wrapped into a paged SELECT that is run once. Each row is then written
 * to a shared StringBuilder as an HTML table row, an XML element, a JSON object or a CSV line.
 * Per-currency sums of quantity and stock value are collected along the way and written after the
 * rows. Without a data mode, the same builder receives the search form instead, and writeOutput
 * sends whatever was built.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Both URL patterns reach the same servlet, so a request ending in .jsp is served by this class
 * and not by a JSP file; the name matches the string returned by getServletInfo.
 */
@WebServlet(name = "StocksBinView", urlPatterns = {"/StocksBinView", "/StocksBinView.jsp"})
public class StockBinViewServlet extends BaseServlet {

    /** The FROM/WHERE part of the bins query: the tables a bins page reads stand here only. */
    protected String binQuery(Map<String, String> args) {
        // The returned text is appended directly after "SELECT " and the pager's select hint, so
        // it must supply everything the statement needs after that point. The row loop below reads
        // ID, DateTime, DateTime_, StockID, Product, Supplier, SupplierID, PID, Qty, Measure,
        // Remarks, WareHouse, OfficeLocation, LocationID, UnitCostPrice, ToGCRate and Currency
        // from its result. Being protected, it lets a subclass swap the query while keeping all
        // the rendering.
        return DefaultReport.stockBinQuery(args);
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbc, SessionSettings sess) {
        // The session and module checks run before any filter parameter is read or any query is
        // issued; what they do when a check fails is decided inside AppHelper.
        AppHelper.checkSession(request, response, sess, dbc);
        AppHelper.checkModuleAccess2(request, sess, dbc, "180", true);
        String scriptName = AppHelper.getScriptName(request);
        String cp = "";
        StringBuilder out = new StringBuilder();

        // rpMode picks the output: 1 is an HTML table, 2 is XML, 3 is JSON and 8 is CSV. Modes 4
        // and 5 add nothing to the output, and any other value renders the search form.
        int rpMode = AppHelper.getReportMode(request, "rpMode");

        {

            switch (rpMode) {
                case 1:
                case 8:
                case 3:
                case 2: {
                    // Start and stop dates come from AppHelper, which is given both the request
                    // and the session, so they may be filled even when the request names no dates.
                    String dtStart = AppHelper.startDate(request, sess);
                    String dtEnd = (AppHelper.stopDate(request, sess));
                    String locationID = AppHelper.locationFilterValue(request, sess, dbc, "102");
                    // curMode is read once here and decides, per row, whether amounts are
                    // converted with ToGCRate (mode 1) or kept in each row's own currency (any
                    // other value).
                    int curMode = AppHelper.getCurrencyOption(request);
                    String agg = "";
                    String dateobject = "DateTime";
                    if (AppHelper.isNotBlank(AppHelper.getParamValue(request, "DateObject"))) {
                        dateobject = (AppHelper.getRequestString(request, "DateObject"));
                    }
                    if (dateobject.equalsIgnoreCase("-1")) {
                        dtStart = "";
                        dtEnd = "";
                    }
                    // Each optional filter below starts empty and takes the request value only
                    // when the parameter has a value, so a missing parameter and an empty one
                    // behave alike.
                    String idRP = "";
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "ID"))) {
                        idRP = (AppHelper.getRequestString(request, "ID"));
                    }
                    String sidRP = "";
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "StockID"))) {
                        sidRP = (AppHelper.getRequestString(request, "StockID"));
                    }
                    String remarksRP = "";
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "Remarks"))) {
                        remarksRP = (AppHelper.getRequestString(request, "Remarks"));
                    }
                    String supplieridRP = "";
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "SupplierID"))) {
                        supplieridRP = (AppHelper.getRequestString(request, "SupplierID"));
                    }
                    String productidRP = "";
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "ProductID"))) {
                        productidRP = (AppHelper.getRequestString(request, "ProductID"));
                    }
                    String bidRP = "";
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "WareHouseID"))) {
                        bidRP = (AppHelper.getRequestString(request, "WareHouseID"));
                    }
                    String curRP = "";
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "Currency"))) {
                        curRP = (AppHelper.getRequestString(request, "Currency"));
                    }
                    // Only non-blank values are put in the map, so binQuery can treat an absent
                    // key as "no filter on this column". Note that the ProductID parameter is
                    // stored under the key "PID".
                    Map<String, String> args = new HashMap<>();

                    if (AppHelper.isNotBlank(idRP)) {
                        args.put("ID", idRP);
                    }
                    if (AppHelper.isNotBlank(sidRP)) {
                        args.put("StockID", sidRP);
                    }
                    if (AppHelper.isNotBlank(remarksRP)) {
                        args.put("Remarks", remarksRP);
                    }
                    if (AppHelper.isNotBlank(supplieridRP)) {
                        args.put("SupplierID", supplieridRP);
                    }
                    if (AppHelper.isNotBlank(locationID)) {
                        args.put("LocationID", locationID);
                    }
                    // allowedLocations comes from the session, not the request, so it is added to
                    // every query whenever it is non-blank, alongside any single LocationID the
                    // user picked.
                    if (AppHelper.isNotBlank(sess.allowedLocations)) {
                        args.put("LocationIDs", sess.allowedLocations);
                    }

                    if (AppHelper.isNotBlank(productidRP)) {
                        args.put("PID", productidRP);
                    }
                    if (AppHelper.isNotBlank(bidRP)) {
                        args.put("WareHouseID", bidRP);
                    }
                    if (AppHelper.isNotBlank(curRP)) {
                        args.put("Currency", curRP);
                    }
                    if (AppHelper.isNotBlank(dtStart)) {
                        args.put("startDate", dtStart);
                    }
                    if (AppHelper.isNotBlank(dtEnd)) {
                        args.put("stopDate", dtEnd);
                    }
                    if (AppHelper.isNotBlank(dateobject)) {
                        args.put("DateObject", dateobject);
                    }
                    // LastUpdate enters the map as a decimal string only when it is above zero;
                    // zero or negative values add no filter.
                    int lu = AppHelper.getIntParamValue(request, "LastUpdate");

                    if (lu > 0) {
                        args.put("LastUpdate", lu + "");

                    }

                    QueryInfo pager = AppHelper.createPager(request, sess);

                    // The SQL is built as "SELECT " + hint + query text, and the pager's limit
                    // clause is appended to form qry2. That full text is reused below by the
                    // page-navigation helpers for XML, JSON, HTML and CSV.
                    String sql = "SELECT " + pager.selectHint() + binQuery(args);
                    String qry2 = sql + " " + pager.limitClause;

                    // The whole result is read in a single pass; every format writes its rows from
                    // this one ResultSetWrapper.
                    ResultSetWrapper r = dbc.query(qry2);

                    // r_c counts rows read so far: it becomes each record's SN, decides whether a
                    // JSON record needs a leading comma, and is printed as the record total.
                    int r_c = 0;

                    if (rpMode == 1) {
                        AppHelper.appendText(out, "<div  class=\"scrolldiv table-responsive\">"
                                + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                + "<thead>"
                                + "<tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + AppHelper.translateText(sess, "Date/Time") + "</th>"
                                + "<th st=\"1\" >" + AppHelper.translateText(sess, "Stock") + " ID</th>"
                                + "<th st=\"0\">" + AppHelper.translateText(sess, sess.getProductLabel()) + "</th>"
                                + "" + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translateText(sess, "Qty") + "</th>"
                                + "<th st=\"2\">" + AppHelper.translateText(sess, "Unit Cost") + "</th>"
                                + "<th st=\"2\">" + AppHelper.translateText(sess, "Stock Value") + "</th>"
                                + "<th class=\"notaggregateable\" st=\"0\">" + AppHelper.translateText(sess, "Remarks") + "</th>"
                                + "<th  st=\"0\">" + AppHelper.translateText(sess, sess.getWareHouseLabel()) + "</th>"
                                + ((sess.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + AppHelper.translateText(sess, sess.getOfficeLocationLabel()) + "</th>" : "")
                                + "<th  st=\"0\" >" + AppHelper.translateText(sess, sess.getSupplierLabel()) + "</th>"
                                + "</tr>"
                                + "</thead>"
                                + "<tbody>"
                        );
                    }

                    if (rpMode == 2) {
                        AppHelper.appendText(out, "<data>" + AppHelper.buildPageNavXml(sess, dbc, pager, qry2));
                    }
                    if (rpMode == 3) {
                        AppHelper.appendText(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(sess, dbc, pager, qry2) + "" + ",\"records\":[");
                    }
                    if (rpMode == 8) {
                        AppHelper.appendText(out, "ID,DateTime,StockID,Supplier,Product,SupplierID,ProductID,Qty,Measure,Remarks,WareHouse,OfficeLocation,UnitCostPrice,StockValue,Currency");

                        AppHelper.appendText(out, "\n");
                    }
                    int r_lnk = 0;
                    //allow deletion if you are in same office and has access,and for admin
                    int editAccess = 0;
                    if (sess.isAccessAllowed(199) == true) {
                        editAccess = 1;
                    }

                    // Running totals keyed by currency id. In converted mode every row goes to key
                    // 0; otherwise there is one entry per distinct Currency value in the rows.
                    Map<Integer, CurrencyTotals> tot = new HashMap<>();

                    while (r.next()) {
                        r_c++;
                        int ok_edit = 0;
                        if (editAccess == 1) {
                            // A row is deletable when the user holds permission 199 and either the
                            // row's LocationID equals the session location or the user id is 1.
                            // For example, with permission, location 3 and user 7, a row at
                            // location 3 gets the link and a row at location 4 does not.
                            if (r.getInt("LocationID") == sess.getLocationId() || sess.getUserId() == 1) {
                                ok_edit = 1;
                            }
                        }

                        if (rpMode == 1) {
                            AppHelper.appendText(out, "<tr><td>" + (r.getString("ID") + (ok_edit == 1 ? "<a href=\"StockBinDel.jsp?_durl=1&ID=" + r.getString("ID") + "\" title=\"Delete  Stock in Bin with ID:" + r.getString("ID") + "\">"
                                    + "                   <i class=\"taskicon red fa fa-times \"  />"
                                    + "                   </a>" : ""))
                                    + "\t</td>"
                                    + "       <td>" + (AppHelper.formatDateTime(sess.timeZoneOffset, sess.getDateFormat(), r.getString("DateTime") + " " + r.getString("DateTime_"))) + "</td>"
                                    + "       <td>" + (r.getString("StockID") + "</td>")
                                    + "       <td>" + AppHelper.escapeAttr(r.getString("Product")) + "</td>"
                                    + "       <td>" + (AppHelper.formatAmount(r.getDoubleValue("Qty"), 2)) + "</td>"
                                    + "" + ""

                            );

                        }
                        if (rpMode == 2) {
                            AppHelper.appendText(out, "<Result SN=\"" + (r_c) + "\" "
                                    + "ID=\"" + r.getString("ID") + "\" "
                                    + "DateTime=\"" + AppHelper.formatDateTime(sess.timeZoneOffset, sess.getDateFormat(), r.getString("DateTime") + " " + r.getString("DateTime_")) + "\" "
                                    + "StockID=\"" + r.getString("StockID") + "\" "
                                    + "Supplier=\"" + AppHelper.escapeAttr(r.getString("Supplier")) + "\" "
                                    + "Product=\"" + AppHelper.escapeAttr(r.getString("Product")) + "\" "
                                    + "SupplierID=\"" + r.getString("SupplierID") + "\" "
                                    + "ProductID=\"" + r.getString("PID") + "\" "
                                    + "Qty=\"" + AppHelper.formatAmount(r.getDoubleValue("Qty"), 2) + "\" "
                                    + "Measure=\"" + r.getString("Measure") + "\" "
                                    + "Remarks=\"" + AppHelper.escapeAttr(r.getString("Remarks")) + "\" "
                                    + "WareHouse=\"" + AppHelper.escapeAttr(r.getString("WareHouse")) + "\" "
                                    + "OfficeLocation=\"" + AppHelper.escapeAttr(r.getString("OfficeLocation")) + "\" "
                            );

                        }

                        if (rpMode == 3) {

                            AppHelper.appendText(out, (r_c == 1 ? "" : ",") + "{"
                                    + "\"SN\":\"" + (r_c) + "\" "
                                    + ",\"ID\":\"" + r.getString("ID") + "\" "
                                    + ",\"DateTime\":\"" + AppHelper.formatDateTime(sess.timeZoneOffset, sess.getDateFormat(), r.getString("DateTime") + " " + r.getString("DateTime_")) + "\" "
                                    + ",\"StockID\":\"" + r.getString("StockID") + "\" "
                                    + ",\"Supplier\":\"" + AppHelper.escapeJsonString(r.getString("Supplier")) + "\" "
                                    + ",\"Product\":\"" + AppHelper.escapeJsonString(r.getString("Product")) + "\" "
                                    + ",\"SupplierID\":\"" + r.getString("SupplierID") + "\" "
                                    + ",\"ProductID\":\"" + r.getString("PID") + "\" "
                                    + ",\"Qty\":\"" + AppHelper.formatAmount(r.getDoubleValue("Qty"), 2) + "\" "
                                    + ",\"Measure\":\"" + r.getString("Measure") + "\" "
                                    + ",\"Remarks\":\"" + AppHelper.escapeJsonString(r.getString("Remarks")) + "\" "
                                    + ",\"WareHouse\":\"" + AppHelper.escapeJsonString(r.getString("WareHouse")) + "\" "
                                    + ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(r.getString("OfficeLocation")) + "\" "
                            );
                        }
                        if (rpMode == 8) {
                          // Unlike the other formats, CSV writes Qty and the prices as raw double
                          // values with no rounding to two decimals. Supplier, Product, Remarks,
                          // WareHouse and OfficeLocation go through csvSafe.
                          AppHelper.appendText(out, "" + r.getString("ID")
                                     + "," + AppHelper.formatDateTime(sess.timeZoneOffset, sess.getDateFormat(), r.getString("DateTime") + " " + r.getString("DateTime_"))
                                    + "," + r.getString("StockID")
                                    + "," + AppHelper.csvSafe(r.getString("Supplier"))
                                    + "," + AppHelper.csvSafe(r.getString("Product"))
                                    + "," + r.getString("SupplierID")
                                    + "," + r.getString("PID")
                                    + "," + r.getDoubleValue("Qty")
                                    + "," + r.getString("Measure")
                                    + "," + AppHelper.csvSafe(r.getString("Remarks"))
                                    + "," + AppHelper.csvSafe(r.getString("WareHouse"))
                                    + "," + AppHelper.csvSafe(r.getString("OfficeLocation")));

                        }
                        // Defaults for native-currency mode: a rate of 1 leaves amounts unchanged
                        // in the totals, and bucket 0 is replaced by the row's Currency in the
                        // default branch.
                        float fx_r = 1.0f;
                        int fx_tot_id = 0;
                        switch (curMode) {

                            // Converted mode multiplies by the row's ToGCRate and labels every
                            // amount with the session currency. For example, UnitCostPrice 2.5,
                            // Qty 4 and ToGCRate 1.5 give a unit cost of 3.75 and a stock value of
                            // 15.0.
                            case 1:
                                if (rpMode == 1) {
                                    AppHelper.appendText(out, "<td>" + (AppHelper.formatCurrency(r.getDoubleValue("UnitCostPrice") * r.getFloatValue("ToGCRate"), sess.getCurrencyHtmlEntity())) + "</td>");
                                    AppHelper.appendText(out, "<td>" + (AppHelper.formatCurrency(r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty") * r.getFloatValue("ToGCRate"), sess.getCurrencyHtmlEntity())) + "</td>");

                                }

                                if (rpMode == 2) {
                                    AppHelper.appendText(out, "UnitCostPrice=\"" + AppHelper.formatAmount(r.getDoubleValue("UnitCostPrice") * r.getFloatValue("ToGCRate"), 2) + "\" "
                                            + "StockValue=\"" + AppHelper.formatAmount(r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty") * r.getFloatValue("ToGCRate"), 2) + "\" "
                                            + "Currency=\"" + (sess.getCurrencyHtmlEntity()) + " \" " + "\n"
                                    );
                                }
                                if (rpMode == 3) {
                                    AppHelper.appendText(out, ",\"UnitCostPrice\":\"" + AppHelper.formatAmount(r.getDoubleValue("UnitCostPrice") * r.getFloatValue("ToGCRate"), 2) + "\" "
                                            + ",\"StockValue\":\"" + AppHelper.formatAmount(r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty") * r.getFloatValue("ToGCRate"), 2) + "\" "
                                            + ",\"Currency\":\"" + (sess.getCurrencyHtmlEntity()) + " \" "
                                    );
                                }
                                if (rpMode == 8) {
                                    AppHelper.appendText(out, "" + "," + (r.getDoubleValue("UnitCostPrice") * r.getFloatValue("ToGCRate"))
                                        + "," + (r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty") * r.getFloatValue("ToGCRate"))
                                        + "," + (sess.getCurrencyHtmlEntity()));

                                }
                                fx_r = r.getFloatValue("ToGCRate");
                                break;
                            // Any other currency mode keeps amounts as stored, and labels each one
                            // with the entity of the row's own Currency id.
                            default:
                                if (rpMode == 1) {
                                    AppHelper.appendText(out, "<td>" + (AppHelper.formatCurrency(r.getDoubleValue("UnitCostPrice"), sess.getCurrencyHtmlEntityAt(r.getInt("Currency")))) + "</td>");
                                    AppHelper.appendText(out, "<td>" + (AppHelper.formatCurrency(r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty"), sess.getCurrencyHtmlEntityAt(r.getInt("Currency")))) + "</td>");

                                }

                                if (rpMode == 2) {
                                    AppHelper.appendText(out, "UnitCostPrice=\"" + AppHelper.formatAmount(r.getDoubleValue("UnitCostPrice"), 2) + "\" "
                                            + "StockValue=\"" + AppHelper.formatAmount(r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty"), 2) + "\" "
                                            + "Currency=\"" + (sess.getCurrencyHtmlEntityAt(r.getInt("Currency"))) + " \" "
                                    );
                                }
                                if (rpMode == 3) {
                                    AppHelper.appendText(out, ",\"UnitCostPrice\":\"" + AppHelper.formatAmount(r.getDoubleValue("UnitCostPrice"), 2) + "\" "
                                            + ",\"StockValue\":\"" + AppHelper.formatAmount(r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty"), 2) + "\" "
                                            + ",\"Currency\":\"" + (sess.getCurrencyHtmlEntityAt(r.getInt("Currency"))) + " \" "
                                    );
                                }
                                if (rpMode == 8) {
                                    AppHelper.appendText(out, ""
                                        + "," + (r.getDoubleValue("UnitCostPrice"))
                                        + "," + (r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty"))
                                        + "," + (sess.getCurrencyHtmlEntityAt(r.getInt("Currency"))));

                                }
                                // Rows are grouped by their own currency id here, so rows in
                                // currency 3 and in currency 5 add up separately.
                                fx_tot_id = r.getInt("Currency");
                                break;
                        }
                        //accumulate
                        CurrencyTotals cr = tot.get(fx_tot_id);
                        if (cr == null) {
                            cr = new CurrencyTotals(fx_tot_id);
                            tot.put(fx_tot_id, cr);
                        }
                        // Slot 1 sums quantities and slot 2 sums unit cost × quantity × fx_r. With
                        // the example above (2.5, 4, rate 1.5 in converted mode), bucket 0 gains 4
                        // in slot 1 and 15.0 in slot 2.
                        cr.addAmount(1, r.getDoubleValue("Qty"));

                        cr.addAmount(2, r.getDoubleValue("UnitCostPrice") * r.getDoubleValue("Qty") * fx_r);
                        if (rpMode == 1) {
                            // These trailing cells follow the cost cells, matching the header
                            // order. The supplier name links to Supp_Details.jsp by SupplierID.
                            AppHelper.appendText(out, "<td>" + AppHelper.escapeAttr(r.getString("Remarks"))
                                    + "</td><td>" + AppHelper.escapeAttr(r.getString("WareHouse"))
                                    + "</td>" + ((sess.getMultiOfficeLocation() == 1) ? "<td>" + (AppHelper.escapeAttr(r.getString("OfficeLocation"))) + "</td>" : "")
                                    + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + r.getString("SupplierID") + "\" title=\"Details of " + sess.getSupplierLabel() + " with ID:" + r.getString("SupplierID") + "\">"
                                    + ""
                                    + (AppHelper.escapeAttr(r.getString("Supplier")) + "</a>")
                                    + "</td>"
                                    + "" + ""
                            );

                        }
                        if (rpMode == 1) {
                             AppHelper.appendText(out, "</tr>");
                        }
                        if (rpMode == 2) {
                            AppHelper.appendText(out, "/>");
                        }
                       if (rpMode == 3) {

                            AppHelper.appendText(out, "}");
                        }
                       if (rpMode == 8) {
                            AppHelper.appendText(out,"\n");
                        }
                    }//end row
                   // After the rows, the table is closed and followed by the page selector and the
                   // record total, both built from the pager and qry2.
                   if (rpMode == 1) {
                        AppHelper.appendText(out,"</tbody></table></div>");
                        AppHelper.appendText(out, AppHelper.pageSelectDefault(sess, dbc, pager, qry2));
                        AppHelper.appendText(out, AppHelper.pagerTotalsHtml(sess, pager, AppHelper.translateText(sess, "Total") + " " + AppHelper.translateText(sess, "Records"), AppHelper.formatCount(r_c)));

                    }

                    if (rpMode == 2) {
                        // The total record count is written as a Totals element with an empty
                        // Currency attribute, before the per-currency totals.
                        AppHelper.appendText(out, "<Totals Currency=\"\" Name=\"Total Stocks Items\" Value=\"" + AppHelper.formatCount(r_c) + "\"/>");

                    }
                      if (rpMode == 3) {
                                 // Closes the records array and adds recordcount; the object stays
                                 // open so the total keys from the loop below can follow it.
                                 AppHelper.appendText(out, "],\"recordcount\":\"" + r_c + "\" ");
                            }
                    if (rpMode == 8 && sess.headlessMode == false) {
                       AppHelper.appendText(out, "\n"
                                + "RecordCount:," + r_c + "\n");
                        AppHelper.appendText(out, AppHelper.buildPageNavCsv(sess, dbc, pager, qry2));
                    } //show totals for each currency

                    // One block of sums per currency bucket. Because tot is a HashMap, the blocks
                    // come out in no fixed order when there are several currencies.
                    tot.forEach((key, value) -> {

                        if (rpMode == 1) {
                            AppHelper.appendText(out, AppHelper.totalsHtml(sess, AppHelper.translateText(sess, "Sum (Qty)"), AppHelper.formatCount(value.getAmount(1))));
                            AppHelper.appendText(out, AppHelper.totalsHtml(sess, AppHelper.translateText(sess, "Sum (Stock Value)"), AppHelper.formatCurrency(value.getAmount(2), sess.getCurrencyHtmlEntityAt(value.getCurrency()))));

                        }

                        if (rpMode == 2) {
                            AppHelper.appendText(out, "<Totals    Name=\"Sum (Qty)\" Value=\"" + (AppHelper.formatAmount(value.getAmount(1), 2)) + "\" />"
                                    + "<Totals    Name=\"Sum (Stock Value)\" "
                                    + " Currency=\"" + (sess.getCurrencyHtmlEntityAt(value.getCurrency())) + " \""
                                    + " Value=\"" + (AppHelper.formatAmount(value.getAmount(2), 2)) + "\"/> \n"
                            );
                        }
                        if (rpMode == 3) {
                            // JSON keys carry the currency id as a suffix, for example Sum_Qty_0
                            // and Sum_Stock_Value_0 in converted mode, so several currencies
                            // cannot overwrite each other's keys.
                            AppHelper.appendText(out, ",\"Sum_Qty_" + value.getCurrency() + "\":\"" + (AppHelper.formatAmount(value.getAmount(1), 2)) + "\" "
                                    + ",\"Sum_Stock_Value_" + value.getCurrency() + "\":\"" + (AppHelper.formatCurrency(value.getAmount(2), sess.getCurrencyHtmlEntityAt(value.getCurrency()))) + "\" "
                            );
                        }
                        //CSV
                        if (rpMode == 8 && sess.headlessMode == false) {
                            AppHelper.appendText(out, "Sum_Qty_" + value.getCurrency() + ":,\"" + (AppHelper.formatAmount(value.getAmount(1), 2)) + "\"\n"
                                    + "Sum_Stock_Value_" + value.getCurrency() + ":,\"" + (AppHelper.formatCurrency(value.getAmount(2), sess.getCurrencyHtmlEntityAt(value.getCurrency()))) + "\"\n"
                            );
                        }

                        // Each bucket's amounts are reset once they have been written; the map is
                        // cleared right after the loop.
                        value.reset();
                        value = null;
                    });
               tot.clear();
              tot = null;

                    if (rpMode == 2) {
                        AppHelper.appendText(out, "</data>");
                    }
                    if(rpMode == 3 ){
                                 AppHelper.appendText(out,"}");
                             } 
                   r.refreshRows();
                    break;

                }
                // Case 4 has no break and falls into case 5, so both modes leave out empty and
                // skip the form.
                case 4: {
                }

                case 5: {
                    break;
                }

                default: {
                    //autosubmit
                    {
                        // The autosubmit field is written as "1" when the request carried a
                        // non-blank autosubmit parameter, and as empty otherwise.
                        AppHelper.writeAutoSubmitFields(out, sess, scriptName, new String[]{"autosubmit", AppHelper.isNotBlank(AppHelper.getParamValue(request, "autosubmit")) ? "1" : ""});

                    }
                    AppHelper.appendFilterFields(request, out, sess);

                    AppHelper.appendFormGroup(out, sess, AppHelper.translateText(sess, "Date") + " " + AppHelper.translateText(sess, "parameter") + " " + AppHelper.translateText(sess, "to") + " " + AppHelper.translateText(sess, "use")
                            , "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + "Date Registered \n"
                            + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                            + AppHelper.translateText(sess, "None") + "/" + AppHelper.translateText(sess, "Ignore") + " " + AppHelper.translateText(sess, "Date") + " \n");
                    AppHelper.appendCurrencySelectorOnly(out, sess, scriptName);
                  AppHelper.writeLocationPicker(out, sess, (AppHelper.hasValue(AppHelper.getParamValue(request, "LocationID")) ? AppHelper.getRequestString(request, "LocationID") : ""), "102");
                    {
                        {
                            String value = AppHelper.hasValue(AppHelper.getParamValue(request, "ID")) ? AppHelper.getRequestString(request, "ID") : "";
                            AppHelper.appendTextField(out, sess, "ID", value, AppHelper.translateText(sess, "ID"));
                        }

                        {
                            AppHelper.appendTextField(out, sess, "StockID", (AppHelper.hasValue(AppHelper.getParamValue(request, "StockID")) ? AppHelper.getRequestString(request, "StockID") : ""), "" + AppHelper.translateText(sess, "Stock") + "-ID");
                        }

                        {
                            AppHelper.appendTextField(out, sess, "Remarks", "", (AppHelper.translateText(sess, "Remarks")));
                        }
                        //stock filter
                        AppHelper.appendPickerField(out, sess, "warehousepicker", "WareHouseID", (AppHelper.hasValue(AppHelper.getParamValue(request, "WareHouseID")) ? AppHelper.getRequestString(request, "WareHouseID") : ""), (AppHelper.translateText(sess, sess.getWareHouseLabel())), new String[0]);
                        AppHelper.appendPickerField(out, sess, "productpicker", "ProductID", (AppHelper.hasValue(AppHelper.getParamValue(request, "ProductID")) ? AppHelper.getRequestString(request, "ProductID") : ""), (AppHelper.translateText(sess, sess.getProductLabel())), new String[0]);
                        AppHelper.appendPickerField(out, sess, "supplierpicker", "SupplierID", (AppHelper.hasValue(AppHelper.getParamValue(request, "SupplierID")) ? AppHelper.getRequestString(request, "SupplierID") : ""), (AppHelper.translateText(sess, sess.getSupplierLabel())), new String[0]);

                        AppHelper.appendSearchFooter(out, sess, scriptName, 4);
                        break;
                    }

                }

            }
        }

        //Generate Output 

        AppHelper.writeOutput(request, response, dbc, sess, AppHelper.translateText(sess, "View Stocks in " + sess.getWareHouseLabel() + " Bin"), out, rpMode);

    }

    @Override
    public String getServletInfo() {
        // Returns the same name given in the @WebServlet annotation.
        return "StocksBinView";
    }

}
