/*
 * Lists stock adjustments in the format picked by the integer request parameter rpMode: 1 gives an
 * HTML table, 2 XML, 3 JSON and 8 CSV. Modes 4 and 5 add nothing, and any other value renders a
 * filter form. The four data modes share one block. It gathers the optional request filters into a
 * map, lets DefaultReport build the SELECT, appends the pager's limit clause and runs a single
 * query. Each row then goes through the branch for the chosen format, between a format-specific
 * header and a totals footer. All output builds up in one StringBuilder, which is handed to
 * AppHelper.writeOutput together with rpMode at the end.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

/**
 * Both URL patterns map to this servlet, so a request addressed to the .jsp name reaches the same
 * code.
 */
@WebServlet(name = "StockAdjView", urlPatterns = {"/StockAdjView", "/StockAdjView.jsp"})
public class StockAdjViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session check and the module 198 access check come before any parameter is read or
        // any query is run.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "198", true);

        String scriptName = AppHelper.getScriptName(request);
        String responseTitle = "";
        StringBuilder out = new StringBuilder();
        // A value not listed in the switch, such as 0, falls through to the default filter form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {

            // Modes 1, 8 and 2 have no body of their own and fall through to the shared block
            // under case 3; inside it, separate rpMode checks choose the output format.
            case 1:

            case 8:

            case 2:

            case 3: {
                String startDate = AppHelper.startDate(request, settings);
                String stopDate = AppHelper.stopDate(request, settings);
                String loc = AppHelper.locationFilterValue(request, settings, db, "102");
                // Each optional filter is read as text only when its raw parameter is present,
                // otherwise it stays empty so the isNotBlank checks below leave it out of the map.
                String ID = AppHelper.hasValue(AppHelper.getParamValue(request, "ID"))
                        ? AppHelper.getParamText(request, "ID") : "";
                String StockID = AppHelper.hasValue(AppHelper.getParamValue(request, "StockID"))
                        ? AppHelper.getParamText(request, "StockID") : "";
                String Product = AppHelper.hasValue(AppHelper.getParamValue(request, "Product"))
                        ? AppHelper.getParamText(request, "Product") : "";
                String PID = AppHelper.hasValue(AppHelper.getParamValue(request, "ProductID"))
                        ? AppHelper.getParamText(request, "ProductID") : "";
                String WareHouseID = AppHelper.hasValue(AppHelper.getParamValue(request, "WareHouseID"))
                        ? AppHelper.getParamText(request, "WareHouseID") : "";
                String UserID = AppHelper.hasValue(AppHelper.getParamValue(request, "UserID"))
                        ? AppHelper.getParamText(request, "UserID") : "";
                // Only non-blank filters enter the map, and DefaultReport.stockAdjustmentSelect
                // reads them by key, so the keys must stay as written; for example the ProductID
                // request parameter is stored under PID.
                Map _filters = new HashMap();
                if (AppHelper.isNotBlank(ID)) {
                    _filters.put("ID", ID);
                }
                if (AppHelper.isNotBlank(loc)) {
                    _filters.put("LocationID", loc);
                }
                // The session's locationIds are added whatever the request says, so the listing is
                // also bounded by the locations held in the session settings.
                if (AppHelper.isNotBlank(settings.locationIds)) {
                    _filters.put("LocationIDs", settings.locationIds);
                }
                if (AppHelper.isNotBlank(StockID)) {
                    _filters.put("StockID", StockID);
                }
                if (AppHelper.isNotBlank(PID)) {
                    _filters.put("PID", PID);
                }
                if (AppHelper.isNotBlank(Product)) {
                    _filters.put("Product", Product);
                }
                if (AppHelper.isNotBlank(WareHouseID)) {
                    _filters.put("WareHouseID", WareHouseID);
                }
                if (AppHelper.isNotBlank(UserID)) {
                    _filters.put("UserID", UserID);
                }
                if (AppHelper.isNotBlank(startDate)) {
                    _filters.put("startDate", startDate);
                }
                if (AppHelper.isNotBlank(stopDate)) {
                    _filters.put("stopDate", stopDate);
                }
                // LastUpdate is used only when positive and is stored as a string, e.g. 5 becomes
                // "5"; zero or a negative value adds no filter.
                int LastUpdate = AppHelper.getIntParamValue(request, "LastUpdate");
                if (LastUpdate > 0) {
                    _filters.put("LastUpdate", "" + LastUpdate);
                }
                // The orderby key is always set to "1", whatever filters were given.
                _filters.put("orderby", "1");
                // The pager built from the request supplies a hint placed right after SELECT and a
                // limit clause appended after the whole statement.
                QueryInfo _qi = AppHelper.createPager(request, settings);
                // The StockIntakeEditLimit setting is passed into the select builder, and the
                // Editable column read in the row loop comes from this query.
                String stockadjquery = "SELECT " + _qi.selectHint() + DefaultReport.stockAdjustmentSelect(settings.getSettingOrZero("StockIntakeEditLimit"), _filters);
                // pagequery, limit included, is also passed to the page navigation and totals
                // builders below.
                String pagequery = stockadjquery + " " + _qi.limitClause;
                ResultSetWrapper rs = db.query(pagequery);
                // recordcount counts only the rows of the current page, since the query carries
                // the pager's limit.
                int recordcount = 0;

                // The header gains an office location column only when multi-location is 1,
                // matching the optional cell in each row below; the two must change together or
                // the columns shift.
                if (rpMode == 1) {
                    AppHelper.appendText(out, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"" + "advtablesorter" + " table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "Date/Time") + "</th>" + "<th  st=\"1\">" + AppHelper.translate(settings, "Stock") + " ID</th>" + "<th st=\"0\">" + AppHelper.translate(settings, settings.productLabel()) + "</th>" + "<th  class=\"aggregateable\" st=\"2\" title='Units In Stock Before Adjustment'>" + AppHelper.translate(settings, "USBA") + "</th>" + "<th  class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Qty") + "</th>" + "<th  st=\"0\">" + AppHelper.translate(settings, "Type") + "</th>" + "<th  class=\"aggregateable\" st=\"2\" title='Units In Stock After Adjustment'>" + AppHelper.translate(settings, "USAA") + "</th>" + "<th class=\"notaggregateable\" st=\"0\">" + AppHelper.translate(settings, "Remarks") + "</th>" + "<th  st=\"0\">" + AppHelper.translate(settings, settings.wareHouseLabel()) + "</th>" + (settings.getMultiLocation() == 1 ? "<th st=\"0\">" + AppHelper.translate(settings, settings.officeLocationLabel()) + "</th>" : "") + "<th  st=\"1\">" + AppHelper.translate(settings, settings.userLabel()) + " ID</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML document opens with <data> and the page navigation before any row;
                    // it is closed after the loop.
                    AppHelper.appendText(out, "<data>" + AppHelper.buildPageNavXml(settings, db, _qi, pagequery));
                }
                if (rpMode == 3) {
                    // The JSON object opens with status and page navigation and starts the records
                    // array, which is closed after the loop together with recordcount.
                    AppHelper.appendText(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, _qi, pagequery) + ",\"records\":[");
                }
                if (rpMode == 8) {
                    // The CSV header always lists OfficeLocation, unlike the HTML table, and each
                    // CSV row below writes the same fourteen fields in this order.
                    AppHelper.appendText(out, "ID,DateTime,StockID,Product,ProductID,UnitsInStockBeforeAdjustment,Qty,Type,UnitsInStockAfterAdjustment,Remarks,WareHouse,OfficeLocation,UserID,UserStaffName");
                    AppHelper.appendText(out, "\n");
                }

                int editable = 0;
                // Permission 197 is checked once, outside the loop, and applies to every row.
                int isstockadjEditable = settings.hasPermission(197) ? 1 : 0;
                while (rs.next()) {
                    recordcount++;
                    // A row becomes editable only when the user holds permission 197, the query
                    // marks it Editable = 1, and the row's LocationID equals the session location
                    // or the access level is 1. For example, a level 2 user at location 3 gets the
                    // delete link on an editable row from location 3 but not on one from location
                    // 4.
                    int isEditable = 0;

                    if (isstockadjEditable == 1) {
                        if (rs.getInt("Editable") == 1) {
                            if (rs.getInt("LocationID") == settings.getLocationId() || settings.getAccessLevel() == 1) {
                                isEditable = 1;
                            }
                        }
                    }
                    // Units after adjustment is UnitsInStock minus Qty when Type is 1, and plus
                    // Qty for any other Type. With 10 in stock and Qty 3 that gives 7 for Type 1
                    // and 13 otherwise. The date cell joins DateTime and DateTime_ with a space
                    // and formats the result in the session time zone.
                    if (rpMode == 1) {
                        AppHelper.appendText(out, "<tr>"
                                + "<td>"
                                + "" + rs.getString("ID") + ""
                                + (isEditable == 1
                                ? "<a  href=\"" + "StockAdjDel.jsp?_durl=1&ID=" + rs.getString("ID") + "" + "\" title=\"" + "Delete  Stock-Adjustment with ID:" + rs.getString("ID") + "" + "\">"
                                + ""
                                + "                   "
                                + "<i class=\"" + "taskicon red fa fa-times " + "\"  />"
                                + "                   "
                                + "</a>" : "")
                                + "\t</td>"
                                + "<td>" + AppHelper.formatZonedDateTime(settings.timeZone, settings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "</td>"
                                + "<td>"
                                + "<a  href=\"" + "StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "" + "\" title=\"" + "View Stock Card/History :" + rs.getString("StockID") + "" + "\">"
                                + "           "
                                + "" + rs.getString("StockID") + ""
                                + "</a>"
                                + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("Product")) + "</td>"
                                + "<td>" + AppHelper.formatCount(rs.getDoubleValue("UnitsInStock")) + "</td>"
                                + "<td>" + AppHelper.formatCount(rs.getDoubleValue("Qty")) + "</td>"
                                + "<td>" + (rs.getInt("Type") == 1 ? "Subtraction" : "Addition") + "</td>"
                                + "<td>" + AppHelper.formatCount(rs.getDoubleValue("UnitsInStock") + (rs.getInt("Type") == 1 ? -1 : 1) * rs.getDoubleValue("Qty")) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("Remarks")) + "</td>"
                                + "<td>" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "</td>"
                                + (settings.getMultiLocation() == 1 ? "<td>" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + rs.getString("UserID") + " : " + AppHelper.escapeXmlAttr(settings.getUserName(rs.getInt("UserID"))) + "</td>"
                                + ""
                                + "</tr>");
                    }
                    // SN is the running row number starting at 1, and text columns pass through
                    // escapeXmlAttr before being placed in attributes.
                    if (rpMode == 2) {
                        //XML Mode

                        AppHelper.appendText(out, "<Result SN=\"" + recordcount + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + AppHelper.formatZonedDateTime(settings.timeZone, settings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "Product=\"" + AppHelper.escapeXmlAttr(rs.getString("Product")) + "\" "
                                + "ProductID=\"" + rs.getString("PID") + "\" "
                                + "UnitsInStockBeforeAdjustment=\"" + rs.getDoubleValue("UnitsInStock") + "\" "
                                + "Qty=\"" + AppHelper.formatQuantity(rs.getDoubleValue("Qty"), 2) + "\" "
                                + "Type=\"" + (rs.getInt("Type") == 1 ? "Subtraction" : "Addition") + "\" "
                                + "UnitsInStockAfterAdjustment=\"" + AppHelper.formatCount(rs.getDoubleValue("UnitsInStock") + (rs.getInt("Type") == 1 ? -1 : 1) * rs.getDoubleValue("Qty")) + "\" "
                                + "Remarks=\"" + AppHelper.escapeXmlAttr(rs.getString("Remarks")) + "\" "
                                + "WareHouse=\"" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "UserStaffName=\"" + AppHelper.escapeXmlAttr((settings.getUserName(rs.getInt("UserID")))) + "\" /"
                                + ">\t");
                    }

                    if (rpMode == 3) {
                        // A comma goes before every record except the first, using recordcount ==
                        // 1 to spot the first; every value, numbers included, is written as a JSON
                        // string.
                        AppHelper.appendText(out, (recordcount == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + recordcount + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + AppHelper.formatZonedDateTime(settings.timeZone, settings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
                                + ",\"StockID\":\"" + rs.getString("StockID") + "\" "
                                + ",\"Product\":\"" + AppHelper.escapeJsonString(rs.getString("Product")) + "\" "
                                + ",\"ProductID\":\"" + rs.getString("PID") + "\" "
                                + ",\"UnitsInStockBeforeAdjustment\":\"" + rs.getDoubleValue("UnitsInStock") + "\" "
                                + ",\"Qty\":\"" + AppHelper.formatQuantity(rs.getDoubleValue("Qty"), 2) + "\" "
                                + ",\"Type\":\"" + (rs.getInt("Type") == 1 ? "Subtraction" : "Addition") + "\" "
                                + ",\"UnitsInStockAfterAdjustment\":\"" + AppHelper.formatCount(rs.getDoubleValue("UnitsInStock") + (rs.getInt("Type") == 1 ? -1 : 1) * rs.getDoubleValue("Qty")) + "\" "
                                + ",\"Remarks\":\"" + AppHelper.escapeJsonString(rs.getString("Remarks")) + "\" "
                                + ",\"WareHouse\":\"" + AppHelper.escapeJsonString(rs.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(rs.getString("OfficeLocation")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"UserStaffName\":\"" + AppHelper.escapeJsonString((settings.getUserName(rs.getInt("UserID")))) + "\" "
                        );
                        // Closes the record object opened above.
                        AppHelper.appendText(out, "}");
                    }
                    // CSV rows write the raw doubles for the unit and quantity columns,
                    // unformatted, while the text columns pass through escapeCsv.
                    if (rpMode == 8) {
                        AppHelper.appendText(out, ""
                                + rs.getString("ID") + ","
                                + AppHelper.formatZonedDateTime(settings.timeZone, settings.getDateFormat(), (rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + ","
                                + rs.getString("StockID") + ","
                                + AppHelper.escapeCsv(rs.getString("Product")) + ","
                                + rs.getString("PID") + ","
                                + rs.getDoubleValue("UnitsInStock") + ","
                                + rs.getDoubleValue("Qty") + ","
                                + (rs.getInt("Type") == 1 ? "Subtraction" : "Addition") + ","
                                + (rs.getDoubleValue("UnitsInStock") + (rs.getInt("Type") == 1 ? -1 : 1) * rs.getDoubleValue("Qty")) + ","
                                + (AppHelper.escapeCsv(rs.getString("Remarks")) + ","
                                + AppHelper.escapeCsv(rs.getString("WareHouse")) + ","
                                + AppHelper.escapeCsv(rs.getString("OfficeLocation")) + ","
                                + rs.getString("UserID")) + ","
                                + AppHelper.escapeCsv((settings.getUserName(rs.getInt("UserID"))))
                        );
                        // Each CSV record ends with a newline, as the header does.
                        AppHelper.appendText(out, "\n");
                    }
                }

                rs.refreshRows();
                // After the rows, the HTML output closes the table and adds the page selector and
                // a total that shows the page's recordcount.
                if (rpMode == 1) {
                    AppHelper.appendText(out, "</tbody></table></div>");
                    AppHelper.appendText(out, AppHelper.pageSelectDefault(settings, db, _qi, pagequery));

                    AppHelper.appendText(out, AppHelper.pagerTotalsHtml(
                            settings, _qi, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount((double) recordcount)));
                }
                if (rpMode == 2) {
                    // The XML totals element carries the page's record count and precedes the
                    // closing </data>.
                    AppHelper.appendText(out, "<Totals Currency=\"" + "" + "\" Name=\"Total Stock-Adjustment Records\" Value=\"" + AppHelper.formatCount((double) recordcount) + "\"/>");
                    AppHelper.appendText(out, "</data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendText(out, "],\"recordcount\":\"" + recordcount + "\" "
                            + "}");
                }
                if (rpMode == 8) {
                    // The record count line and the CSV page navigation are added only for non-API
                    // requests, so API callers receive just the header and the rows.
                    if (!settings.apiRequest) {
                        AppHelper.appendText(out, "\nRecordCount:," + recordcount + "\n");
                        AppHelper.appendText(out, AppHelper.buildPageNavCsv(settings, db, _qi, pagequery));
                    }
                }
            }
            break;

            // Modes 4 and 5 add nothing, so writeOutput receives an empty buffer for them.
            case 4:

            case 5:
                break;

            default:
                // The autosubmit flag is passed on as "1" when the request carries a non-blank
                // autosubmit value, and as an empty string otherwise.
                AppHelper.writeFormHeader(out, settings, scriptName, new String[]{
                    "autosubmit", AppHelper.isNotBlank(AppHelper.getParamValue(request, "autosubmit")) ? "1" : ""
                });
                AppHelper.appendRequestFields(request, out, settings);
                AppHelper.appendFormBodyStart(out, settings, scriptName);
                // Location, ID, StockID, warehouse and product fields are prefilled from the
                // request so that a re-shown form keeps its values, while the user picker always
                // starts empty.
                AppHelper.appendLocationPicker(out, settings,
                        AppHelper.hasValue(AppHelper.getParamValue(request, "LocationID")) ? AppHelper.getParamText(request, "LocationID") : "",
                        "102");
                AppHelper.appendTextField(out, settings, "ID",
                        AppHelper.hasValue(AppHelper.getParamValue(request, "ID")) ? AppHelper.getParamText(request, "ID") : "", AppHelper.translate(settings, "Stock Adjustment") + "-ID");
                AppHelper.appendTextField(out, settings, "StockID",
                        AppHelper.hasValue(AppHelper.getParamValue(request, "StockID")) ? AppHelper.getParamText(request, "StockID") : "", AppHelper.translate(settings, "Stock") + "-ID");
                AppHelper.appendPicker(out, settings, "warehousepicker", "WareHouseID",
                        AppHelper.hasValue(AppHelper.getParamValue(request, "WareHouseID")) ? AppHelper.getParamText(request, "WareHouseID") : "", AppHelper.translate(settings, settings.wareHouseLabel()), new String[0]);
                AppHelper.appendPicker(out, settings, "productpicker", "ProductID",
                        AppHelper.hasValue(AppHelper.getParamValue(request, "ProductID")) ? AppHelper.getParamText(request, "ProductID") : "", AppHelper.translate(settings, settings.productLabel()), new String[0]);
                AppHelper.appendPicker(out, settings, "userpicker", "UserID", "",
                        AppHelper.translate(settings, settings.userLabel()) + "-ID", new String[0]);
                // The footer is given 4, which differs from the data modes 1, 2, 3 and 8 handled
                // above.
                AppHelper.appendFormFooter(out, settings, scriptName, 4);
                break;
        }
        // Every mode ends here with the same translated title, and rpMode tells writeOutput how to
        // deliver the buffer.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Stock Adjustments"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "StockAdjView";
    }
}
