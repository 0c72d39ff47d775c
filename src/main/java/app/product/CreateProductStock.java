/*
 * Registers a product and its stock record from request parameters when rpMode is 4 or 5, and can
 * also book an opening quantity. A product with the same exact name is reused by ID. Otherwise a
 * products row is inserted, together with a products_cust row that carries any custom-field
 * values. A warehouse is then resolved, and the stocks row for that product and warehouse is found
 * or created. When a positive quantity and cost price are given and access allows it, a built
 * request is passed to the stock intake servlet. The outcome goes to the session header buffer and
 * the reply, and errors go to the footer buffer.
 */
package app.product;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.stock.StockIntakeRegServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.TreeMap;

@WebServlet(name = "Prod_Create_Stock", urlPatterns = {"/Prod_Create_Stock", "/Prod_Create_Stock.jsp"})
public class CreateProductStock extends BaseServlet {

    // Checks the session and module access before any parameter is read or row written; rpMode
    // values other than 4 and 5 skip all database work and only write the page titled "Register"
    // plus the product label.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector c, SessionSettings s) {
        AppHelper.checkSession(request, response, s, c);
        AppHelper.checkModuleAccess(request, s, c, "94", true);
        AppHelper.getScriptName(request);
        int rpMode = 0;

        rpMode = AppHelper.readIntParam(request, "rpMode");
        StringBuilder sb = new StringBuilder();
        StringBuilder sx = new StringBuilder();
        switch (rpMode) {
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    String Product_ID = "0";

                    String prodName = AppHelper.readString(request, "Name");
                    String prodDescription = AppHelper.readString(request, "Description");
                    String prodMeasure = AppHelper.readString(request, "Measure");
                    int reOder = AppHelper.readInt(request, "ReOderLevel");
                    // Reorder levels above 65000 are reset to 0 rather than capped, so 70000 is
                    // stored as 0 while 65000 is kept.
                    if (reOder > 65000) {
                        reOder = 0;
                    }
                    double prodPrice = AppHelper.readDouble(request, "Price");
                    double prodCPrice = AppHelper.readDouble(request, "CPrice");
                    // Besides the stored cost, this lets the intake step below run, since it
                    // requires a cost above zero: price 6 with no cost sends 6 as both.
                    if (prodCPrice == 0) {
                        //if cost price is zero, set it to product price
                        prodCPrice = prodPrice;
                    }
                    String barcodeG = "";
                    String barcodeV = "";
                    double Qty = AppHelper.readDouble(request, "Qty");
                    String LocationID = "";
                    // Only multi-location sessions take the location from the filter; a
                    // single-location session, or an empty filter result, stores LocationID 0.
                    if (s.isMultiOfficeLocation()) {
                        LocationID = AppHelper.locationFilterValue(request, s, c, "-1");
                    }
                    if (AppHelper.isEmptyText(LocationID)) {
                        LocationID = "0";
                    }
                    String Taxable;
                    // An absent or empty Taxable defaults to "1"; a present value is re-read as an
                    // integer, so only a number is placed in the SQL.
                    if (AppHelper.isNotEmptyText(AppHelper.readParam(request, "Taxable"))) {
                        Taxable = String.valueOf(AppHelper.readInt(request, "Taxable"));
                    } else {
                        Taxable = "1";
                    }
                    String nxgetNfree = "";
                    int ClassID = 1;
                    int CategoryID = 1;
                    String imgthumb = "";
                    // Class and category lookups and thumbnail caching happen only when
                    // UseProductsAttributes is 1; otherwise both IDs stay 1 and no image is
                    // stored, and a lookup result of 0 also falls back to 1.
                    if (s.getSettingInt("UseProductsAttributes") == 1) {
                        ClassID = AppHelper.classIdByName(c, s, AppHelper.readInt(request, "ClassID"), AppHelper.readLimitedParam(request, "Class", 20));
                        if (ClassID == 0) {
                            ClassID = 1;
                        }
                        CategoryID = AppHelper.categoryIdByName(c, s, AppHelper.readInt(request, "CategoryID"), AppHelper.readLimitedParam(request, "Category", 20));
                        if (CategoryID == 0) {
                            CategoryID = 1;
                        }
                        String imgthumbURL = AppHelper.readString(request, "ThumbImageUrl");
                        if (AppHelper.isPresent(imgthumbURL)) {
                            imgthumb = AppHelper.cacheImageUrl(imgthumbURL, s, false);
                        }
                    }

                    // No product or stock row has been written yet; the ConnectionException is
                    // caught by the general handler below, which shows its message in the footer.
                    if (AppHelper.isEmptyText(prodName) || AppHelper.isMissingAmount(prodPrice) || AppHelper.isMissingAmount(prodCPrice)) {
                        throw new ConnectionException("Either " + s.getProductLabel() + "'s Name, OR Price  not provided");
                    }

                    String Entity = "`products`";

                    // An exact name match reuses the existing product as it is: the submitted
                    // description, measure, prices and attributes are not applied to it, and only
                    // the stock step below uses the submitted prices.
                    ResultSetWrapper p = c.query("select `ID` from " + Entity + " where `Name`='" + sqlText(prodName) + "'");
                    if (p.next()) {
                        Product_ID = p.getInt("ID") + "";
                    } else {
                        // New products start with Status 1, markup 0 and empty barcodes;
                        // nxgetNfree stays empty in this method, so NXgetNFree is written as NULL.
                        String insertSql = "INSERT INTO " + Entity + " set  `ID`=NULL"//ID 
                                + ",`Status`=1 "
                                + ",`Taxable`=" + Taxable + " "
                                + ",`Name`='" + sqlText(prodName) + "'  "
                                + ",`Description`='" + sqlText(prodDescription) + "'  "
                                + ",`Measure`='" + sqlText(prodMeasure) + "'  "
                                + ",`Price`='" + prodPrice + "' "
                                + ",`CPrice`='" + prodCPrice + "' "
                                + ",`PMarkup`='" + 0 + "' "
                                + ",`ReOderLevel`='" + reOder + "' "
                                + ",`Barcode`='" + barcodeG + "'"
                                + ",`BarcodeVaried`='" + barcodeV + "'"//BarcodeVaried
                                + ",`LocationID`='" + LocationID + "'"
                                + ((s.getSettingInt("BuyNXqtyGetNFree") == 1 && !nxgetNfree.isEmpty()) ? ",`NXgetNFree`= '" + nxgetNfree + "' " : ",`NXgetNFree`= NULL ");
                        insertSql += ",`ClassID`='" + ClassID + "'"//ClassID
                                + ",`CategoryID`='" + CategoryID + "'";
                        if (AppHelper.isPresent(imgthumb)) {
                            insertSql += ",`ThumbImage`='" + sqlText(imgthumb) + "'";
                        }
                        c.executeUpdate(insertSql);
                        // The new ID is read straight after the products insert and becomes the
                        // key of the products_cust row and of the stock row.
                        Product_ID = c.fetchLastInsertId() + "";

                        // The products_cust row is created with the same ID even when no custom
                        // values are sent, so a row exists for every product inserted here.
                        c.executeUpdate("INSERT INTO `products_cust` (`__ID`) values (" + Product_ID + " )");
                        String uC;
                        uC = "update `products_cust`  set ";

                        String custClause = AppHelper.buildCustomFieldClause("products", -2, null, request, sb, s, c);
                        uC += custClause;
                        uC = uC + " where `__ID`=" + Product_ID;
                        // only update when there are custom field values to set
                        if (AppHelper.isPresent(custClause)) {
                            c.executeUpdate(uC);
                        }
                    }
                    String S_ID = "0";

                    // A missing supplier (0) becomes 1; this value is passed only to the intake
                    // call, because the stocks insert below always writes SupplierID '1'.
                    S_ID = AppHelper.readInt(request, "SupplierID") + "";
                    if (S_ID.equals("0")) {
                        S_ID = "1";
                    }
                    String WHID = AppHelper.readInt(request, "WID") + "";
                    if (WHID.equals("0")) {
                        //set warehouse to first enabled warehouse in the location if not provided
                        ResultSetWrapper wh = c.query("select `ID` from `warehouses` where `Enabled`=1 and `LocationID`=" + s.getLocationId());
                        if (wh.next()) {
                            WHID = wh.getInt("ID") + "";
                            wh.refreshRows();
                        } else {
                            // This stops the request after a newly inserted product and its
                            // products_cust row have already been written; those rows stay in
                            // place.
                            throw new ConnectionException("Could not get any " + s.getWareHouseLabel() + " in your " + s.getOfficeLocationLabel());
                        }
                    }
                    // Stock rows are found or created per product and warehouse pair; a new row
                    // starts at 0 units with this request's cost and selling prices, currency '0',
                    // rate 1 and no last intake, so units arrive only through the intake call.
                    int LastStockID = 0;
                    ResultSetWrapper RSM = c.query("select `ID` from `stocks` where `PID`='" + Product_ID + "' and `WID`='" + WHID + "'");
                    if (RSM.next()) {
                        LastStockID = RSM.getInt("ID");
                    } else {
                        String iC = "INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `ReOderLevel`, `SupplierID` ) VALUES ( NULL , '" + Product_ID + "', '" + WHID + "', " + "0, " + prodCPrice + ", " + prodPrice + ", ";
                        iC += "'0', 1, NULL, NULL, '" + reOder + "', '1'";
                        iC += " )";
                        c.executeUpdate(iC);
                        LastStockID = c.fetchLastInsertId();
                    }
                    // Intake runs only for a positive quantity and cost and when access "90" is
                    // allowed by name; for example, Qty 10 at cost 4.5 gives a SupplierPurchase of
                    // 45.0.
                    if (Qty > 0 && prodCPrice > 0 && s.isAccessAllowedByName("90") ) {
                        double SupplierPurchase = 0.0;
                        String PLine_Prod = "";
                        // Builds one item line of newline-separated fields ending in "_": product
                        // ID, 1, quantity, cost, 0 and price; for ID 17, Qty 10, cost 4.5 and
                        // price 6 it reads "17\n1\n10.0\n4.5\n0\n6.0\n_".
                        PLine_Prod += Product_ID + "\n1" + "\n"
                                + Qty + "\n"
                                + prodCPrice + "\n"
                                + "0" + "\n"
                                + prodPrice + "\n"
                                + "_";
                        SupplierPurchase += Qty * prodCPrice;
                        if (!PLine_Prod.isEmpty()) {
                            AppHelper.logDebug(s, "calling Stock Intake register");
                            // The wrapper makes these values appear as the intake servlet's own
                            // parameters, with rpMode 4 and CalledFromAnotherModule set; its
                            // output goes to a CapturingResponse that is not read afterwards, so
                            // none of it reaches this page.
                            TreeMap<String, String[]> ParamMap = new TreeMap<>();
                            ParamMap.put("CalledFromAnotherModule", new String[]{"true"});
                            ParamMap.put("SupplierPurchase", new String[]{SupplierPurchase + ""});
                            ParamMap.put("SupplierID", new String[]{S_ID});
                            ParamMap.put("WareHouseID", new String[]{WHID});
                            ParamMap.put("DatePurchased", new String[]{AppHelper.defaultDate()});
                            ParamMap.put("Currency", new String[]{s.getCurrency() + ""});
                            ParamMap.put("ANotes", new String[]{"New Product Stock"});
                            ParamMap.put("ItemsData", new String[]{PLine_Prod});
                            ParamMap.put("rpMode", new String[]{"4"});
                            CapturingResponse rs = new CapturingResponse();
                            dispatchQuietly(new ParameterRequestWrapper(request, ParamMap), rs, c, s, "/StockIntakeReg.jsp", StockIntakeRegServlet.class);
                            AppHelper.logDebug(s, "fnished Stock Intake register");
                        }
                    }
                    // These steps run only on success; the header message reports both the product
                    // ID and the stock ID.
                    AppHelper.recordRequest(request, c, s);
                    AppHelper.logActivity(request, s, c, AppHelper.translateWord(s, "Registered") + " " + AppHelper.translateWord(s, s.getProductLabel()) + " " + AppHelper.translateWord(s, "with") + " ID: " + Product_ID);
                    s.setHeaderBuffer(s.getProductLabel() + " " + AppHelper.translatePhrase(s, "with") + " ID: " + Product_ID + "  " + AppHelper.translatePhrase(s, "registered") + " with StockID: " + LastStockID);
                    // Headless callers get the stock ID as a transaction ID; others get ProductID
                    // and StockID elements.
                    if (s.headlessMode) {
                        AppHelper.appendTransactionId(sx, s, LastStockID);
                    } else {
                        sx.append("<ProductID val=\"" + Product_ID + "\" />");
                        sx.append("<StockID val=\"" + LastStockID + "\" />");
                    }
                } catch (SQLException es) {
                    // Logs SQL failures with the last query sent; every other exception, including
                    // the validation and warehouse errors above, only sets the footer text.
                    AppHelper.logSqlFailure(c.getLastQuery(), es, s, getServletInfo());
                } catch (Exception es) {
                    s.setFooterBuffer(es.getMessage());
                }

                // The reply is appended even after a failure, in which case sx may be empty.
                AppHelper.appendReply(sb, s, sx.toString());
                break;
            default:
                break;
        }

        String pgT = AppHelper.translatePhrase(s, "Register") + " " + s.getProductLabel();

        AppHelper.writeOutput(request, response, c, s, pgT, sb, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Prod_Create_Stock";
    }

    // Doubles backslashes and single quotes so the text fits inside a single-quoted SQL literal,
    // e.g. it's\x becomes it''s\\x; null is returned unchanged.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
