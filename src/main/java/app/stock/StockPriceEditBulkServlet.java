/*
 * Renders the bulk selling-price editor and applies the changes it posts, choosing the branch from
 * the rpMode parameter. With no recognised mode it builds the form: warehouse, category and class
 * pickers, two tabs, and client scripts whose change callback fetches rpMode=1 into the
 * stockrecords div. Modes 1 to 3 return that stock table fragment, with a hidden ID and a price
 * input on each row. Modes 4 and 5 run from the form post, which sends rpMode=4, and either shift
 * every stock price in a warehouse by a percentage or fixed amount, or write the individual prices
 * submitted from the table.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Two URL patterns map here; the client change callback requests the .jsp form of the path.
 */
@WebServlet(name = "StockPriceEditBulk", urlPatterns = {"/StockPriceEditBulk", "/StockPriceEditBulk.jsp"})
public class StockPriceEditBulkServlet extends BaseServlet {
    // The returned name is also passed to the SQL error logger in the save branch.
    @Override
    public String getServletInfo() {
        return "StockPriceEditBulk";
    }

    // Turns a comma-separated ID string into a canonical numeric list, because the result is
    // pasted straight into SQL IN clauses. A null or blank value is returned unchanged. Otherwise
    // each part is trimmed and parsed as a long, so " 3, 12" becomes "3,12". Any part that fails
    // to parse, including an empty one as in "3,,4", raises ConnectionException, which the save
    // branch reports in the footer.
    private static String toIdList(String value) throws ConnectionException {
        if (!AppHelper.hasText(value)) {
            return value;
        }
        StringBuilder ids = new StringBuilder();
        for (String part : value.split(",")) {
            try {
                // A comma is written only after the first ID, so the list has no leading or
                // trailing separator.
                ids.append(ids.length() > 0 ? "," : "").append(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                throw new ConnectionException("Invalid ID list");
            }
        }
        return ids.toString();
    }

    @Override
    public void renderPage(HttpServletRequest request,
                           HttpServletResponse response, DbConnector con,
                           SessionSettings settings) {

        // The session is checked first, then module 113 is required, then at least one of modules
        // 102 or 103.
        AppHelper.checkSession(request, response, settings, con);
        AppHelper.checkModuleAccess(request, settings, con, "113", true);
        AppHelper.checkAnyModuleAccess(request, settings, con, "102,103", true);
        String scriptname = AppHelper.getScriptName(request);
        // Values 1 to 3 return the stock table fragment, 4 and 5 apply the changes, and any other
        // value renders the form.
        int rprocess = AppHelper.getIntParam(request, "rpMode");

        StringBuilder result = new StringBuilder();

        // Qry is declared at method scope so the generic catch in the save branch can log the last
        // statement built.
        String Qry = "";

        ResultSetWrapper ChildRec;

        switch (rprocess) {

            case 1:
            case 2:
            case 3:
                // The caller's script name is stripped to letters, digits, underscore and hyphen,
                // because it is embedded in attribute names and jQuery selectors below. For
                // example, "ab c<" becomes "abc".
                String RepArray = String.valueOf(AppHelper.getStringParam(request, "scriptname")).replaceAll("[^A-Za-z0-9_-]", "");
                String CategoryID;
                String ClassID;

                int WareHouseID = AppHelper.getIntParamValue(request, "WareHouseID");
                // Category and class are read only when present; otherwise they stay empty and are
                // left out of the filter map.
                CategoryID = AppHelper.isPresent(AppHelper.readParam(request, "CategoryID")) ? AppHelper.readParamText(request, "CategoryID") : "";
                ClassID = AppHelper.isPresent(AppHelper.readParam(request, "ClassID")) ? AppHelper.readParamText(request, "ClassID") : "";
                // Works out the location filter, checking module 102 for the location to use.
                String locationid = AppHelper.locationFilterValue(request, settings, con, "102");

                // Each key in this map becomes a condition in the stock query built by
                // DefaultReport.buildStockFilter. Optional keys are added only when they have
                // text, so a missing location, category or class filter widens the result instead
                // of matching empty values.
                Map<String, String> queryparams = new HashMap<>();
                if (AppHelper.hasText(locationid)) {
                    queryparams.put("LocationID", locationid);
                }
                if (AppHelper.hasText(settings.allowedLocations)) {
                    queryparams.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.hasText(CategoryID)) {
                    queryparams.put("CategoryID", CategoryID);
                }
                if (AppHelper.hasText(ClassID)) {
                    queryparams.put("ClassID", ClassID);
                }
                // The warehouse ID is always added, even when it is 0.
                queryparams.put("WareHouseID", WareHouseID + "");
                queryparams.put("WareHouseEnabled", "1");

                queryparams.put("Status", "1");

                queryparams.put("UnitsInStock", "0");//  Reporting stocks in stock.
                queryparams.put("orderby", "1");
                // The pager supplies a LIMIT clause, so one request returns only one page of stock
                // rows.
                QueryInfo qi = AppHelper.createPager(request, settings);
                Qry = "SELECT " + DefaultReport.buildStockFilter(queryparams);
                ChildRec = con.query(Qry + " " + qi.limitClause);

                // Header row of the editable table; the callout tells the user that blank price
                // inputs are left unchanged.
                AppHelper.appendHtml(result, "<div class=\"callout callout-info\"><p>"
                        + AppHelper.translate(settings, "Only enter new price for the stock items you want to change") + "</p>"
                        + "</div>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(settings, "Stock") + " ID" + "</th>"
                        + "<th>" + AppHelper.translate(settings, settings.getProductLabel()) + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Qty") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Selling Price") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "New Price") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                // Each row writes a hidden SUID[] input and a NewPrice[] input in the same order.
                // The save branch pairs the two arrays by index. The stockid attribute, for
                // example stockidabc='S12', is what the CSV loader uses to find the input for
                // stock 12.
                while (ChildRec.next()) {

                    AppHelper.appendHtml(result, "<tr><td>" + ChildRec.getString("ID")
                            + "<input name='SUID[]' value='" + ChildRec.getString("ID")
                            + "' type='hidden'></td>"
                            + "<td>" + AppHelper.escapeHtml(ChildRec.getString("Product")) + "</td>"
                            + "<td>" + AppHelper.formatStockQty(ChildRec.getRoundedDouble("UnitsInStock"), ChildRec.getString("Measure")) + "</td>"
                            + "<td>" + AppHelper.formatPrice(ChildRec.getRoundedDouble("SellingPrice"), settings.getCurrencyHtmlEntityAt(ChildRec.getInt("Currency"))) + "</td>"
                            + "<td><input stockid" + RepArray + "='S" + ChildRec.getString("ID") + "' name='NewPrice[]' class=\"inlineeditor inlineeditor2 priceentry\" ></td>"
                            + "</tr>"
                    );
                }

                // Closes the table opened in the header string above.
                AppHelper.appendHtml(result, "</tbody></table></div>");

                ChildRec.refreshRows();
                // Reveals the CSV upload block, which the form renders hidden, now that there are
                // price inputs for it to fill.
                AppHelper.appendHtml(result, "<script> $('#" + RepArray + "csvfileinputlabel').show();" + "</script>");

                break;

            case 4:
            case 5:
                try {
                    // The CSRF token is checked before any parameter is read or any update runs.
                    AppHelper.checkCsrfToken(request, con, settings);
                    int ID, WHID;
                    double NewPrice;

                    int updateproduct = 0;

                    //  Populate User Parameters
                    WHID = AppHelper.getIntParamValue(request, "WareHouseID");
                    // A warehouse is required by both save paths; an ID of 0 stops processing with
                    // an error.
                    if (WHID == 0) {
                        throw new ConnectionException("No " + settings.getWareHouseLabel() + " Specified");
                    }
                    // The product update flag defaults to 0 when absent, and only the value 1 also
                    // rewrites the products' default price.
                    updateproduct = AppHelper.isPresent(AppHelper.readOptionalParam(request, "UpdateProduct")) ? AppHelper.getIntParamValue(request, "UpdateProduct") : 0;

                    // With both PercentAction and Percent filled, the whole warehouse is adjusted;
                    // otherwise the per-item arrays are processed. Clicking the Specific Stock
                    // Items tab clears PercentAction on the client, so that tab always posts into
                    // the per-item path.
                    if (AppHelper.hasText(AppHelper.getStringParam(request, "PercentAction")) && AppHelper.hasText(AppHelper.getStringParam(request, "Percent"))) {
                        int percentaction = AppHelper.getIntParamValue(request, "PercentAction");
                        int percentvalue = AppHelper.getIntParamValue(request, "Percent");
                        // A zero action or zero amount is rejected, so the request never changes
                        // prices by nothing.
                        if (percentaction == 0 || percentvalue == 0) {
                            throw new ConnectionException("Percentage value/Fixed Amount not specified");
                        }

                        // Verify Warehouse
                        Map<String, String> fields = new HashMap<>();
                        fields.put("WareHouseID", WHID + "");
                        if (!settings.isAccessAllowed(102)) {
                            fields.put("LocationID", settings.getLocationId() + "");
                        }
                        Qry = "SELECT " + DefaultReport.buildWarehouseFilter(fields);
                        ChildRec = con.query(Qry);
                        if (!ChildRec.next()) {
                            throw new ConnectionException(settings.getWareHouseLabel() + " Specified was not found");
                        }
                        String categoryid = "", classid = "";
                        // Category and class narrowing applies only when the UseProductsAttributes
                        // setting is 1; otherwise both stay empty and the whole warehouse is
                        // updated.
                        if (settings.getSettingInt("UseProductsAttributes") == 1) {
                            categoryid = toIdList(AppHelper.getParamAsString(request, "CategoryID"));
                            classid = toIdList(AppHelper.getParamAsString(request, "ClassID"));
                        }

                        String message = "";
                        String setClause = "";
                        // Actions 1 and 2 scale the price by a percentage, and actions 3 and 4 add
                        // or subtract a fixed amount, matching the option values in the form's
                        // select. The arithmetic runs in the database. For example, 10 with action
                        // 1 on a price of 200 gives 200 + (10/100)*200 = 220, and with action 3
                        // gives 210.
                        switch (percentaction) {
                            case 1:
                                setClause = " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` + ((" + percentvalue + "/100)*`stocks`.`SellingPrice`) ";
                                message = "Increased by " + percentvalue + "%";
                                break;
                            case 2:
                                setClause = " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` - ((" + percentvalue + "/100)*`stocks`.`SellingPrice`) ";
                                message = "Decreased by " + percentvalue + "%";

                                break;
                            case 3:
                                setClause = " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` + " + percentvalue + " ";
                                message = "Increased by " + percentvalue + "";

                                break;
                            case 4:
                                setClause = " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` - " + percentvalue + " ";
                                message = "Decreased by " + percentvalue + "";

                                break;
                        }
                        // With no category or class filter, every stock row in the warehouse is
                        // changed.
                        if (!AppHelper.hasText(categoryid) && !AppHelper.hasText(classid)) {
                            Qry = "UPDATE `stocks` SET " + setClause
                                    + " WHERE `WID` =" + WHID + " ";
                            con.executeUpdate(Qry);
                            // Runs after the stock update, so the product price is the new selling
                            // price times ToGCRate.
                            if (updateproduct == 1) {
                                //  update the product's default price
                                Qry = "update `stocks`,`products` set `products`.`Price`=`stocks`.`SellingPrice`*`stocks`.`ToGCRate`  where `stocks`.`PID` = `products`.`ID`  and `stocks`.`WID` =" + WHID + " ";
                                con.executeUpdate(Qry);
                            }

                        } else {
                            // Joins stocks to products, categories and class so that rows can be
                            // limited by the product's category and class.
                            Qry = "UPDATE `stocks`,`products`,`categories`,`class` SET " + setClause
                                    + " WHERE `stocks`.`PID` = `products`.`ID` "
                                    + " and  `products`.`CategoryID` = `categories`.`CategoryID`"
                                    + " and `products`.`ClassID` = `class`.`ClassID`"
                                    + "and `WID` =" + WHID + " ";
                            // The list is prefixed with 0, so rows with category 0 are included
                            // too. For example, categoryid "3,7" yields "in (0,3,7)".
                            if (AppHelper.hasText(categoryid)) {
                                Qry += " and `categories`.`CategoryID` in (0," + categoryid + ")";
                            }
                            if (AppHelper.hasText(classid)) {
                                Qry += " and `class`.`ClassID` in (0," + classid + ")";
                            }

                            con.executeUpdate(Qry);
                            // Repeats the same joins and filters so that only the product prices
                            // of the stock rows just changed are rewritten.
                            if (updateproduct == 1) {
                                //  update the product's default price
                                Qry = "update `stocks`,`products`,`categories`,`class` set `products`.`Price`=`stocks`.`SellingPrice`*`stocks`.`ToGCRate`  where `stocks`.`PID` = `products`.`ID`  and  `products`.`CategoryID` = `categories`.`CategoryID` and `products`.`ClassID` = `class`.`ClassID` and `stocks`.`WID` =" + WHID + " ";
                                if (AppHelper.hasText(categoryid)) {
                                    Qry += " and `categories`.`CategoryID` in (0," + categoryid + ")";
                                }
                                if (AppHelper.hasText(classid)) {
                                    Qry += " and `class`.`ClassID` in (0," + classid + ")";
                                }
                                con.executeUpdate(Qry);
                            }
                        }

                        //record in history
                        AppHelper.logActivity(request,settings, con, message + AppHelper.translateForLog(settings, "Selling") + " " + AppHelper.translateForLog(settings, "Price") + " of all stock in " + settings.getWareHouseLabel() + " " + WHID);
                        // The header message names the warehouse and the change, such as
                        // "Increased by 10%".
                        settings.setHeaderBuffer(AppHelper.translate(settings, "Selling") + " " + AppHelper.translate(settings, "Price") + " of all stock in " + settings.getWareHouseLabel() + " " + WHID + " " + message);
                    } else {
                        //  Loop through the submitted SUIDs and save new Price
                        int j = 0;
                        // The two arrays come from the table rows and are matched by position:
                        // SUID[i] is the stock ID for NewPrice[i].
                        String stockid[] = AppHelper.getParamArray(request, "SUID[]");
                        String StockPrice[] = AppHelper.getParamArray(request, "NewPrice[]");

                        // At least one stock ID must be posted, otherwise nothing is attempted.
                        if (stockid == null || stockid.length <= 0) {
                            throw new ConnectionException("No stock record provided");
                        }

                        // All per-item updates share one transaction, which is committed only
                        // after at least one price has changed.
                        con.beginTransaction();
                        for (int i = 0; i < stockid.length; i++) {
                            // Blank prices are skipped, which matches the client validator that
                            // removes empty rows. A zero ID or a price of 0 or less is also
                            // skipped, so "-5" changes nothing.
                            ID = AppHelper.parseIntSafe(stockid[i]);
                            String SPrice = StockPrice[i];
                            if (AppHelper.isEmptyString(SPrice)) {
                                continue;
                            }
                            NewPrice = AppHelper.parseDoubleValue(SPrice);
                            if (ID == 0 || NewPrice <= 0) {
                                continue;
                            }

                            //  Check if we have that record
                            Map<String, String> fields;

                            // Looks the stock row up before updating, limited to the user's
                            // location when module 102 access is missing. IDs that are not found,
                            // or not visible to the user, are skipped silently.
                            fields = new HashMap<>();
                            fields.put("StockID", ID + "");
                            if (!settings.isAccessAllowed(102)) {
                                fields.put("LocationID", settings.getLocationId() + "");
                            }
                            Qry = "SELECT " + DefaultReport.buildStockFilter(fields);
                            ChildRec = con.query(Qry);
                            if (ChildRec.next()) {
                                //  Get old stock info to work with
                                String productid = ChildRec.getString("PID");
                                // The conversion rate is read before the update and used to turn
                                // the stock price into the product price.
                                double transrate = ChildRec.getRoundedDouble("ToGCRate");
                                Qry = "UPDATE `stocks` SET `SellingPrice` = " + NewPrice + " "
                                        + " WHERE `ID` =" + ID + " ";
                                con.executeUpdate(Qry);
                                if (updateproduct == 1) {
                                    //  update the product's default price
                                    Qry = "update products set `Price`='" + (NewPrice * transrate) + "' " + " where `ID`=" + productid;
                                    con.executeUpdate(Qry);
                                }

                                // Counts the rows actually changed; a count of 0 aborts without
                                // committing.
                                j++;
                                AppHelper.logActivity(request, settings, con, AppHelper.translateForLog(settings, "Changed") + " " + AppHelper.translateForLog(settings, "Selling") + " " + AppHelper.translateForLog(settings, "Price") + " " + AppHelper.translateForLog(settings, "of") + " " + AppHelper.translateForLog(settings, "Stock") + " ID: " + ID + " " + AppHelper.translateForLog(settings, "to") + " :" + NewPrice);
                            }
                        }
                        if (j == 0) {
                            throw new ConnectionException("No stock price was changed check your entries");
                        } else {
                            // The submission is recorded before the commit, so it is part of the
                            // same transaction.
                            AppHelper.recordFormSubmission(request, con, settings);
                            // A failed commit is turned into an error carrying the connection's
                            // last errors, which then reaches the footer.
                            if (!con.commitSafely()) {
                                throw new ConnectionException(con.getLastErrors());
                            }
                            settings.setHeaderBuffer("Bulk Stock Price Change Done ");
                        }
                    }
                } catch (SQLException e) {
                    // SQL errors are logged with the connection's last query. Any other exception
                    // puts its message in the footer and logs Qry.
                    AppHelper.logSqlErrorNamed(con.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {
                    settings.setFooterBuffer(e.getMessage());
                    AppHelper.logLastSql(settings, Qry);
                }
                // The reply is appended whether the save succeeded or failed, so header or footer
                // messages reach the client.
                AppHelper.appendReply(result, settings, null);

                break;

            default:
                // The form posts rpMode=4 and registers the reset and validate hooks that the
                // script below defines under this script name.
                AppHelper.appendFormAttributes(result, settings, scriptname, "rpMode", "4", "onpostformreset", "pU.ps." + scriptname + ".resetform", "validator", "pU.ps." + scriptname + ".Validate");

                //  Category Selector
                if (settings.getSettingInt("UseProductsAttributes") == 1) {

                    //  Category Selector
                    AppHelper.appendPickerField(result, settings, "prodcategorypicker", "", AppHelper.translate(settings, settings.getItemCategoryLabel()), "onchangecallback", "pU.ps." + scriptname + ".changecallback();", "id", scriptname + "CategoryID1");
                    //  Class Picker
                    AppHelper.appendPickerField(result, settings, "prodclasspicker", "", AppHelper.translate(settings, settings.getItemClassLabel()), "onchangecallback", "pU.ps." + scriptname + ".changecallback();", "id", scriptname + "ClassID1");
                }
                // Any warehouse change calls changecallback, which reloads the stock table for the
                // Specific Stock Items tab.
                AppHelper.appendWarehousePicker(result, settings, "warehousepicker", "WareHouseID", "", AppHelper.translate(settings, settings.getWareHouseLabel()), true, true, "", "onchangecallback", "pU.ps." + scriptname + ".changecallback();", "id", scriptname + "WareHouseID");

                // The callback does nothing while no warehouse is chosen. Otherwise it requests
                // rpMode=1 with the script name and warehouse, adds category and class only when
                // attributes are enabled, and loads the result into the stockrecords div.
                AppHelper.appendHtml(result, "<script> \t  pU.ps." + scriptname + ".changecallback=function()\n"
                        + "{\n"
                        + "if($$$('" + scriptname + "WareHouseID')=='')" + " return;"
                        + "$('#" + scriptname + "stockrecords').html('...Loading stock records in specified " + settings.getWareHouseLabel() + "');"
                        + "var url_='StockPriceEditBulk.jsp?rpMode=1&scriptname=" + scriptname + "&WareHouseID='+$$$('" + scriptname + "WareHouseID');"
                        + (settings.getSettingInt("UseProductsAttributes") == 1 ? "url_+='&CategoryID='+$$$('" + scriptname + "CategoryID1');" + "url_+='&ClassID='+$$$('" + scriptname + "ClassID1');" : "")
                        + "pU.geturldata(url_,'" + scriptname + "stockrecords');"
                        + "  };\n"
                        + "</script>");
                //  MainTabs
                AppHelper.appendHtml(result, "<hr class=\"clear\" width=\"100%\" />"); //clear tabs

                // The first tab is for whole-warehouse changes. The second tab's label clears
                // PercentAction when clicked, which sends the post down the per-item path.
                AppHelper.appendHtml(result, "<div id=\"" + scriptname + "tabul\" class=\"nav-tabs-custom\">"
                        //  MainTabs
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li  class=\"active\"><a href=\"#" + scriptname + "tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + AppHelper.translate(settings, "All Stock Items") + "</span></a></li> "
                        + "<li ><a href=\"#" + scriptname + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span onclick=\"$$('" + scriptname + "PercentAction').value=''\">" + AppHelper.translate(settings, "Specific Stock Items") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                );
                //  Sep Tab Id=1
                AppHelper.appendHtml(result, "     <div id=\"" + scriptname + "tab1\" class=\"tab-pane active\">");
                // Option values 1 to 4 must match the cases of the server's percentaction switch;
                // the empty first option leaves PercentAction blank.
                StringBuilder percentActionsBuilder = new StringBuilder();
                percentActionsBuilder.append("<select class=\"form-control\"  name=\"PercentAction\" id=\"").append(scriptname).append("PercentAction\" >")
                        .append("<option value=\"\" selected>").append(AppHelper.translate(settings, "Select")).append("</option>")
                        .append("<option value=\"1\" >").append(AppHelper.translate(settings, "Increase Selling Price By Percentage")).append("</option>")
                        .append("<option value=\"2\">").append(AppHelper.translate(settings, "Decrease Selling Price By Percentage")).append("</option>")
                        .append("<option value=\"3\" >").append(AppHelper.translate(settings, "Increase Selling Price By Fixed Amount")).append("</option>")
                        .append("<option value=\"4\">").append(AppHelper.translate(settings, "Decrease Selling Price By Fixed Amount")).append("</option>")
                        .append("     </select>");

                AppHelper.appendCategoryPickerWithValue(result,settings,AppHelper.translate(settings, "Action"),percentActionsBuilder.toString());

                // This field supplies Percent, read on the server as a whole number for either the
                // percentage or the fixed amount.
                AppHelper.appendAmountInput(result, settings, "Percent", "", "Percentage/Fixed Amount");
                //  Category Selector
                if (settings.getSettingInt("UseProductsAttributes") == 1) {
                    // Category and class narrowing is offered on the first tab only when product
                    // attributes are enabled, matching the server check.
                    AppHelper.appendHtml(result, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(settings, "You can narrow the stock-items to be updated  by specifying " + settings.getItemCategoryLabel() + " and/or " + settings.getItemClassLabel()) + "</p>" + "</div>");

                    //  Category Selector
                    AppHelper.appendCategoryFilter(result, scriptname, settings, true, true);
                    //  Class Picker
                    AppHelper.appendClassFilter(result, scriptname, settings, true, true);
                }

                //  End Sep Tab Id=1, start Sep Tab Id=2
                AppHelper.appendHtml(result, "</div><div id=\"" + scriptname + "tab2\" class=\"tab-pane\">");

                // The mode 1 table is loaded here. Before submit, Validate removes every row whose
                // price input is empty, so only edited items are posted.
                AppHelper.appendHtml(result, "<div id=\"" + scriptname + "stockrecords\"> " + "</div>");
                //  CSV file input
                AppHelper.appendHtml(result, "<div id=\"" + scriptname + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                // The CSV loader splits the file by newline and comma, and removes whitespace and
                // quotes from each field. A row such as "12, 9.5" fills the input whose stockid
                // attribute is 'S12' with 9.5. Rows with a blank or non-positive ID, a negative
                // price, or an ID not shown in the table are ignored.
                AppHelper.appendHtml(result, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate(settings, "Load Stock Prices from a CSV( Stock-ID, Price ) file") + "</div>");
                AppHelper.appendHtml(result, "<div class=\"form-group\">" + "<input class=\"form-control\" type=\"file\" id=\"" + scriptname + "csvfileinput\" />" + "</div>");
                AppHelper.appendHtml(result, "</div>");

                // The UpdateProduct toggle posts 1 or 0; its boolean argument comes from whether
                // getMultiOfficeLocation returns 0.
                AppHelper.appendToggleCheckbox(result, settings, "UpdateProduct", "1", "0", settings.getMultiOfficeLocation() == 0, AppHelper.translate(settings, "Update the product's default selling price"), null, new String[0]);

                //  End tabs and end tab cont
                AppHelper.appendHtml(result, "</div></div></div>");

                //  Validator related codes go here
                AppHelper.appendHtml(result, "<script> \t  pU.ps." + scriptname + ".Validate=function()\n"
                        + "{\n"
                        + "$('#" + scriptname + "stockrecords table.advtablesorter input.priceentry').each(function(){if($(this).val()=='')$(this).parent().parent().remove()});\n"
                        + " return true;"
                        + "};\n"
                        + " pU.ps." + scriptname + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\"#" + scriptname + "stockrecords\").empty();\n"
                        + "\t$(\"#" + scriptname + "csvfileinputlabel\").hide();\n"
                        + "};\n"
                        + "   pU.ps." + scriptname + ".readSingleFile=function(evt) {\n"
                        + "    //Retrieve the first (and only!) File from the FileList object\n"
                        + "    var f = evt.target.files[0]; \n"
                        + "\tif (!f) {\n"
                        + "        alert(\"Failed to load file\");\n"
                        + "    } "
                        + "else \n"
                        + "   {\n"
                        + "      var r = new FileReader();\n"
                        + "      r.onload = function(e) { \n"
                        + "\t      var contents = e.target.result;\n"
                        + "pU.ps." + scriptname + ".loadstockfromstockidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  };\n"
                        + " pU.ps." + scriptname + ".loadstockfromstockidcsv=function(csvdata)"
                        + "{\n"
                        + "var   datarow=csvdata.split('\\n');\n"
                        + "var  tlen=datarow.length;\n"
                        + " var i=0;\n"
                        + "for(i=0;i<tlen;i++)\n"
                        + "{\n"
                        + "   try{\n"
                        + "if (datarow[i]=='') continue;"
                        + "      var datac=datarow[i].split(',');\n"
                        + "datac[0]=datac[0].replace(/[\\s\"]/g,'');\n"
                        + "datac[0]=datac[0].replace('\"','');\n"
                        + "datac[1]=datac[1].replace(/[\\s\"]/g,'');\n"
                        + "datac[1]=datac[1].replace('\"','');\n"
                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)"
                        + "{"
                        + "var ele=$('input[stockid" + scriptname + "=S'+datac[0]+']').eq(0)[0];"
                        + "if(ele){"
                        + "ele.value=datac[1];"
                        + "}"
                        + "}"
                        + "  }catch(exception){\n"
                        + "   }\n"
                        + "}\n"
                        + "};\n"
                        + "// Check for the various File API support.\n"
                        + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                        + "\t    document.getElementById('" + scriptname + "csvfileinput').addEventListener('change', pU.ps." + scriptname + ".readSingleFile, false);\n"
                        + "} else {\n"
                        + "$('#" + scriptname + "csvfileinputlabel').remove();"
                        + "};\n"
                        + "</script>"
                );
                AppHelper.appendScriptBlock(result, settings, scriptname);
        }

        // The branch's HTML is written out under the page title, with rprocess passed along so
        // output can depend on the mode.
        AppHelper.writeOutput(request, response, con, settings, AppHelper.translate(settings, "Do Bulk Stock Price Edit"), result, rprocess);
    }
}
