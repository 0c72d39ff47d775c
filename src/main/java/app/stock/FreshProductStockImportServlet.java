/*
 * Bulk-registers new products from an uploaded spreadsheet, then sends one stock intake for the
 * imported quantities. getColumns declares the mappable columns, and renderMapFooterHook adds
 * purchase fields to the mapping form. importMappedColumns builds a temporary table from the same
 * column list, lets the inherited import fill it, then reads it back row by row. The
 * "db_import_targettable" session setting is shared state: dispatchAction clears it, and
 * importMappedColumns points it at the temporary table before delegating. Rows naming an existing
 * product are not inserted again, but they still join the intake.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.CapturingResponse;
import app.web2.ParameterRequestWrapper;
import app.web2.ImportColumn;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.util.ArrayList;

@MultipartConfig(
        fileSizeThreshold = 2097152, //2mb
        maxFileSize = 10485760L,    //10mb
        maxRequestSize = 52428800L     //50mb      
)
@WebServlet(name = "FreshProductStockImport", urlPatterns = {"/FreshProductStockImport", "/FreshProductStockImport.jsp"})
public class FreshProductStockImportServlet extends app.web2.CsvDataImport {

    // Before the inherited dispatch runs, clears the import target and builds the page description
    // from the session's product label, so dispatch starts with no target table set.
    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder buff, DbConnector db, SessionSettings ss) {
        ss.putStringSetting("db_import_targettable", "");
        ss.putStringSetting("db_import_desc", "Fresh " + ss.getProductLabel() + "/Stock Importation");
        super.dispatchAction(request, response, buff, db, ss);
    }

    // The column names are also the temporary table's column names and the keys
    // importMappedColumns reads back, so renaming one must be done in both places. This includes
    // the spelling ReOderLevel, which also names the products and stocks columns.
    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings sessionSettings) {
        ArrayList<ImportColumn> cols = new ArrayList<ImportColumn>();

        cols.add(new ImportColumn(this, "Name", "Name", "Text", "150", true));
        cols.add(new ImportColumn(this, "Qty", "Qty", "Number", true));
        cols.add(new ImportColumn(this, "CPrice", "Cost Price", "Number", true));
        cols.add(new ImportColumn(this, "Price", "Selling Price", "Number", true));
        cols.add(new ImportColumn(this, "Barcode", "Barcode", "Text", "25"));
        cols.add(new ImportColumn(this, "Measure", "Unit Of Measure", "Text", "5"));
        cols.add(new ImportColumn(this, "ReOderLevel", "Reorder Level", "Number"));
        cols.add(new ImportColumn(this, "Description", "Description", "Text", "500"));
        cols.add(new ImportColumn(this, "Note", sessionSettings.getItemNotesLabel(), "Text", "250"));
        // Category, Class and ThumbImage are declared only when UseProductsAttributes is 1.
        // importMappedColumns reads them only under the same test, because otherwise the temporary
        // table has no such columns.
        if (sessionSettings.getSettingInt("UseProductsAttributes") == 1) {
            cols.add(new ImportColumn(this, "Category", sessionSettings.getItemCategoryLabel(), "Text"));
            cols.add(new ImportColumn(this, "Class", sessionSettings.getItemClassLabel(), "Text"));
            cols.add(new ImportColumn(this, "ThumbImage", "Thumb-Image", "Text", "20"));
        }

        // These four text columns are stored escaped. MeasureC goes onto the new product.
        // SDiscount, PriceVariations and RCustomerPrice go only into the stock record, which is
        // written only when CreateStockRecord is 1.
        cols.add(new ImportColumn(this, "MeasureC", "More Units Of Measure Conversions e.g QTY1_UOM2,QTY2_UOM3,QTY3_UOM4", "Text", "40"));
        cols.add(new ImportColumn(this, "SDiscount", "WholeSales Qty:Pricereduction switch e.g QTY1:NN%,QTY2:NN%,QTY3:NN%,QTY4:NN%", "Text", "100"));
        cols.add(new ImportColumn(this, "PriceVariations", "Labeled Price Variations e.g label1:+-NN%,label2:+-NN%,label3:+-NN%,label4:+-NN%", "Text", "100"));
        cols.add(new ImportColumn(this, "RCustomerPrice", "Registered Customers Price e.g +-NN%", "Text", "10"));

        return cols;
    }

    // Of these fields, importMappedColumns reads back only the warehouse picker (as WareHouseID)
    // and the CreateStockRecord checkbox. All of them stay in the request parameters that are
    // wrapped and forwarded with the intake.
    @Override
    public void renderMapFooterHook(HttpServletRequest request, StringBuilder buff, DbConnector db, SessionSettings ss, int mode, String[] error) {
        String ajaxScript = AppHelper.getScriptName(request);

        AppHelper.appendHtml(buff, "<div class='clearfix'><hr/></div>");

        AppHelper.appendHeading(buff, ajaxScript, ss);

        AppHelper.appendDateField(buff, ss, "DatePurchased", "", "", AppHelper.labelFor(ss, "Date Purchased"), true);

        AppHelper.writeCustomerPickerRequired(buff, ss, db, ajaxScript);

        AppHelper.writeCurrencyField(buff, ss, ajaxScript);

        AppHelper.appendAmountField(buff, ss, ajaxScript);

        // warehouse picker
        AppHelper.writeWarehousePicker(buff, ss, db, ajaxScript);

        AppHelper.appendCheckboxField(buff, ss, "CreateStockRecord","1", "0", true, AppHelper.labelFor(ss, "Create stock record for newly registered items"), null, new String[0]);
    }

    // Each row with a non-blank Name is resolved to a product ID, and the product is inserted when
    // none has that exact name. Rows whose ID, quantity and cost price are all positive are
    // gathered into a single intake request.
    @SneakyThrows
    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder buff, DbConnector db, SessionSettings ss) {
        //create a temp table with the declared columns;
        //then call super to transfer data into this new table
        //then create the products that do not exist yet (with category and class lookups)
        //then do a stock intake of the imported quantities

        ArrayList<ImportColumn> declaredCols = getColumns(db, ss);
        String table = "`temp_" + AppHelper.generateTempId() + "`";

        String sql = "create table " + table + "" + "("
                + "`ID` INT NOT NULL AUTO_INCREMENT ,";

        //one TEXT column for each declared column
        for (int i = 0; i < declaredCols.size(); i++) {
            // Every declared column becomes a nullable TEXT column, so numbers arrive as strings
            // and are parsed later by parseDouble or getIntOrZero.
            sql += " `" + declaredCols.get(i).columnName + "` TEXT NULL ,";
        }
        sql += "PRIMARY KEY ( `ID` )) ENGINE=InnoDB";

        // A negative result is treated as failure. The exception is thrown before the target
        // setting changes, so the inherited import never runs without a table.
        if (db.executeUpdate(sql) <= -1) {
            throw new ConnectionException("Could not create temp table 2 ");
        }
        ss.putStringSetting("db_import_targettable", table);

        super.importMappedColumns(request, response, buff, db, ss);

        // CreateStockRecord decides whether each newly inserted product also gets a stocks row.
        // WareHouseID becomes that row's WID.
        int createStockRec = AppHelper.getIntFlag(request, "CreateStockRecord");
        String warehouseIDs = String.valueOf(AppHelper.getWarehouseIdParam(request, "WareHouseID"));

        int imported = 0;
        double orderTotal = 0.0;
        String orderItemsFeeder = "";
        
            ResultSetWrapper rs3 = db.query("select * from " + table);
            while (rs3.next()) {
                String feederName = rs3.getString("Name");
                // A blank Name skips the row for both product creation and the intake.
                if (AppHelper.isBlankString(feederName)) {
                    continue;
                }

                double feederCPrice = AppHelper.parseDouble(rs3.getString("CPrice"));
                double feederQty = AppHelper.parseDouble(rs3.getString("Qty"));
                double feederSPrice = AppHelper.parseDouble(rs3.getString("Price"));
                String feederNote = rs3.getString("Note");
                int PID = 0;
                //insert product and stock to stock record if the product does not exist
                ResultSetWrapper rs2 = db.query("select `ID` from `products` where `Name`='" + AppHelper.escapeSql(rs3.getString("Name")) + "'");
                if (rs2.next()) {
                    PID = rs2.getInt("ID");
                } else {
                    // Category and class default to ID 1. A name lookup happens only when
                    // attributes are enabled and the value, cut to 20 characters, is non-empty; a
                    // lookup that returns 0 also falls back to 1.
                    int catID = 1, classID = 1;
                    boolean attributes = ss.getSettingInt("UseProductsAttributes") == 1;
                    String catg = attributes ? AppHelper.truncateValue(rs3.getString("Category"), 20) : "";
                    if (attributes && AppHelper.isNonEmpty(catg)) {
                        catID = AppHelper.categoryIdByName(db, ss, 0, catg);
                        if (catID == 0) {
                            catID = 1;
                        }
                    }
                    catg = attributes ? AppHelper.truncateValue(rs3.getString("Class"), 20) : "";
                    if (attributes && AppHelper.isNonEmpty(catg)) {
                        classID = AppHelper.classIdByName(db, ss, 0, catg);
                        if (classID == 0) {
                            classID = 1;
                        }
                    }
                    //insert prod now
                    sql = "insert into `products` set `Name`='" + AppHelper.escapeSql(rs3.getString("Name")) + "'"
                            + ",`Description`='" + AppHelper.escapeSql(rs3.getString("Description")) + "'"
                            + ",`Measure`='" + AppHelper.escapeSql(rs3.getString("Measure")) + "'"
                            + ",`MeasureC`='" + AppHelper.escapeSql(rs3.getString("MeasureC")) + "'"
                            + ",`Barcode`='" + AppHelper.escapeSql(rs3.getString("Barcode")) + "'"
                            + ",`ThumbImage`='" + (attributes ? AppHelper.escapeSql(rs3.getString("ThumbImage")) : "") + "'"
                            + ",`ReOderLevel`='" + rs3.getIntOrZero("ReOderLevel") + "' "
                            + ",`Price`='" + feederSPrice + "' "
                            + ",`CPrice`='" + feederCPrice + "' "
                            + ",`CategoryID`=" + catID + ""
                            + ",`ClassID`=" + classID + ""
                            ;
                    db.tryExecuteUpdate(sql);
                    // Only a positive last-insert ID counts toward imported and triggers the
                    // products_cust and stocks inserts.
                    PID = db.fetchLastInsertId();

                    if (PID > 0) {
                        imported++;
                        db.tryExecuteUpdate("INSERT INTO `products_cust` (`__ID`) values (" + PID + " )");
                        if (createStockRec == 1) {
                            // The stock row starts with 0 units and carries the row's cost and
                            // selling price, ToGCRate 1 and SupplierID 1. The imported quantity is
                            // not written here; it goes into the intake request below.
                            db.executeUpdate("INSERT INTO `stocks` " + "( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , "
                                    + "`SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `ReOderLevel`, "
                                    + "`RCustomerPrice`, "
                                    + "`SDiscount`, `PriceVariations`, "
                                    + "`SupplierID`" + " )"
                                    + " VALUES (" + " NULL ," + " '" + PID + "'," + " '" + warehouseIDs + "'," + " 0, " + "" + feederCPrice + ", "
                                    + "" + feederSPrice + ", " + "'0', " + 1 + ", " + "NULL, " + "NULL, " + "'" + rs3.getIntOrZero("ReOderLevel") + "', "
                                    + "'" + AppHelper.escapeSql(rs3.getString("RCustomerPrice")) + "', " + "'" + AppHelper.escapeSql(rs3.getString("SDiscount")) + "', "
                                    + "'" + AppHelper.escapeSql(rs3.getString("PriceVariations")) + "', "
                                    + "'" + 1 + "'" + " )");
                        }
                    }

                }

                rs2.refreshRows();
                // Existing products qualify too. Each item is seven newline-separated fields
                // ending in "_", and items are joined by newlines. For PID 7, Qty 3, CPrice 2.5,
                // SPrice 4 and Note "x", the item is "7\n1\n3.0\n2.5\n0\n4.0\nx_", which adds 7.5
                // to orderTotal.
                if (PID > 0 && feederQty > 0 && feederCPrice > 0) {//intake stock from feeder above 
                    if(!orderItemsFeeder.isEmpty()) orderItemsFeeder+="\n";
                    orderItemsFeeder += PID + "\n1\n" + feederQty + "\n" + feederCPrice + "\n0\n" + feederSPrice + "\n" + feederNote + "_";
                    orderTotal+=feederQty* feederCPrice;
                }
            }
            rs3.refreshRows();
            
            //finally do a stock intak for all the accumulated stuff
            if(!orderItemsFeeder.isEmpty()){
                AppHelper.logMessage(ss, (Object) "calling Stock Intake register");
                // The intake servlet runs in-process. The original parameters are wrapped, and the
                // items, total and notes travel as request attributes. Its page output goes to a
                // CapturingResponse instead of the client, and CalledFromAnotherModule is set back
                // to false afterwards.
                request = new ParameterRequestWrapper(request, request.getParameterMap());
                request.setAttribute("CalledFromAnotherModule", true);
                request.setAttribute("SupplierPurchase", orderTotal);
                request.setAttribute("ANotes", "Fresh Stock Import");
                request.setAttribute("ItemsData", orderItemsFeeder);
                dispatchQuietly(request, new CapturingResponse(), db, ss, "/StockIntakeReg.jsp", StockIntakeRegServlet.class);
                request.setAttribute("CalledFromAnotherModule", false);
                AppHelper.logMessage(ss, (Object) "fnished Stock Intake register");
                // The count covers only newly inserted products, not rows that added existing
                // products to the intake.
                ss.setHeaderBuffer(imported + " " + ss.getProductLabel() + "(s) registered and stock intaked");
            } else{
            ss.setHeaderBuffer(imported + " " + ss.getProductLabel()  + "(s) registered");
            }
        db.tryExecuteUpdate(" drop table " + table);
    }

}
