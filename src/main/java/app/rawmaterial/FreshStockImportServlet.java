/*
 * Imports a CSV of raw materials with quantities and prices, registering new materials and sending
 * stocked rows to stock intake. importMappedColumns builds a temporary table with one TEXT column
 * per entry from getColumns and stores its name in the session before the base import runs. It
 * then walks that table row by row: each row either matches an existing material by exact name or
 * inserts a new one. Rows with positive quantity and price are bundled into one request handed to
 * StockIntakeRegServlet. renderMapFooterHook adds the date, currency, warehouse and empty-stock
 * fields whose "WareHouseID" and "CreateStockRecord" values the import reads back.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.CapturingResponse;
import app.web2.CsvDataImport;
import app.web2.ImportColumn;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.util.ArrayList;

@MultipartConfig(location = "", fileSizeThreshold = 1024
        * 1024 * 2, // 2 MB
        maxFileSize = 1024 * 1024 * 10, // 10 MB
        maxRequestSize = 1024 * 1024 * 50)      // 50 MB
@WebServlet(
    name="FreshMaterialStockImport",
    urlPatterns={
            "/FreshMaterialStockImport",
            "/FreshMaterialStockImport.jsp"
    }
)

public class FreshStockImportServlet extends CsvDataImport {
// Resets the session's target table setting to empty and sets the page description from the
// material label before the base class handles the request; the real table name is only stored
// inside importMappedColumns.
@Override 
public void dispatchAction(HttpServletRequest request,
        HttpServletResponse response, StringBuilder out, DbConnector db, SessionSettings userSession) {
    userSession.putStringSetting("db_import_targettable", "");
    userSession.putStringSetting("db_import_desc", "Fresh "+userSession.getMaterialLabel()+"/Stock Mass Importation");
    super.dispatchAction(request, response, out, db, userSession);
}

// The names here become the temporary table's column names, so they must match the keys
// importMappedColumns reads back, including the spelling "ReOderLevel".
@Override
public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings userSession) {
    ArrayList<ImportColumn> allCols = new ArrayList<ImportColumn>();
    allCols.add(new ImportColumn(this, "Name","Name","Text", "150" ,true));
    allCols.add(new ImportColumn(this, "Qty","Qty","Number",true));
    allCols.add(new ImportColumn(this, "Price","Cost Price","Number",true));
    allCols.add(new ImportColumn(this, "Barcode","Barcode","Text", "25" ));
    allCols.add(new ImportColumn(this, "Measure","Unit Of Measure","Text", "5" ));
    allCols.add(new ImportColumn(this, "MeasureC","More Units Of Measure Conversions e.g QTY1_UOM2,QTY2_UOM3,QTY3_UOM4","Text"
            ,"40"));
    allCols.add(new ImportColumn(this, "ReOderLevel","Reorder Level","Number" ));
    allCols.add(new ImportColumn(this, "Note", userSession.getItemNotesLabel(),"Text", "250"));
    // Category and thumb-image columns exist only when product attributes are on, and only then
    // does the material insert read them.
    if (userSession.getSettingInt("UseProductsAttributes")==1){
        allCols.add(new ImportColumn(this, "Category", userSession.getItemCategoryLabel(),"Text" ));
        allCols.add(new ImportColumn(this, "ThumbImage", "Thumb-Image","Text", "20" ));
    }
    return allCols;
}
                                                    
// Adds the purchase date, customer picker, currency, amount, warehouse picker and the
// "CreateStockRecord" toggle below the column mapping, with hidden fields naming the calling page.
@Override
public void renderMapFooterHook(HttpServletRequest request, StringBuilder out, DbConnector db, SessionSettings sessionSettings, int nRows, String[] dataCells){
    String callerPageName = AppHelper.getScriptName(request);
    AppHelper.appendHtml(out, "<div class='clearfix'><hr/></div>");
    AppHelper.appendHiddenFields(out, callerPageName, sessionSettings);
    AppHelper.writeDateInput(out, sessionSettings, "DatePurchased", "", "", AppHelper.translate(sessionSettings, "Date Purchased"), true);
    AppHelper.writeCustomerPickerRequired(out, sessionSettings, db, callerPageName);
    AppHelper.writeCurrencyField(out, sessionSettings, callerPageName);
    AppHelper.appendAmountField(out, sessionSettings , callerPageName);
    AppHelper.writeWarehousePicker(out, sessionSettings, db, callerPageName);
    AppHelper.appendToggleCheckbox(out, sessionSettings, "CreateStockRecord", "1",
            "0", false, AppHelper.translate(sessionSettings,"Create empty stock records for items without qty" ), null);
}

// A row can register a material, add it to the intake batch, or both; the header message counts
// only newly inserted materials.
@Override
@SneakyThrows
public void importMappedColumns(HttpServletRequest request,
        HttpServletResponse response, StringBuilder out, DbConnector db, SessionSettings userSession) {
    ArrayList<ImportColumn> allCols = getColumns(db, userSession);
    // Each call gets a fresh random table name, and the table is dropped at the end of this
    // method.
    String targetTableName = "`temp_" + AppHelper.randomToken() + "`";
    String cmd = "create table " + targetTableName + "" + "("
            + "`ID` INT NOT NULL AUTO_INCREMENT ,";
    // Every import column becomes a nullable TEXT column, so numbers are parsed back from text in
    // the row loop below.
    for (int i = 0; i < allCols.size(); i++) {
        cmd += " `" + allCols.get(i).columnName + "` TEXT NULL ,";
    }
    cmd += "PRIMARY KEY ( `ID` )" + ") ENGINE=InnoDB";
    int rc = db.executeUpdate(cmd);
    // A negative result stops the import before the base class fills anything.
    if (rc <= -1) {
        throw new ConnectionException("Could not create temp table 2 ");
    }
    userSession.putStringSetting("db_import_targettable", targetTableName);
    super.importMappedColumns(request, response, out, db, userSession);
    int nCreateStockRecords = AppHelper.getIntFlag(request, "CreateStockRecord");
    String warehouseID = AppHelper.getParamString(request, "WareHouseID");
    int nr = 0;
    double sumTotalTransAmount = 0.0;
    String itemsData = "";
    ResultSetWrapper cr3 = db.query("select * from " + targetTableName);
    while (cr3.next()) {
        int rid = 0;
        // A row with a blank Name is neither registered nor stocked.
        if (AppHelper.isBlankValue(cr3.getString("Name"))) continue;
        double qty = AppHelper.parseDoubleValue(cr3.getString("Qty"));
        double price = AppHelper.parseDoubleValue(cr3.getString("Price"));
        String note = cr3.getString("Note");
        // An existing material keeps its ID and gets no insert, but it can still join the stock
        // intake below.
        ResultSetWrapper cr2 = db.query("select `ID` from `rawmaterials` where `Name`='"
                + AppHelper.escapeSqlValue(cr3.getString("Name")) + "'");
        if (cr2.next()) {
            rid = cr2.getInt("ID");
        } else {
            // The category defaults to 1; with attributes on, a non-blank name cut to 20
            // characters is looked up, and a lookup result of 0 falls back to 1.
            int categoryID = 1;//default
            boolean attributes = userSession.getSettingInt("UseProductsAttributes") == 1;
            String categoryName = attributes ? AppHelper.truncateText(cr3.getString("Category"), 20) : "";
            if (userSession.getSettingInt("UseProductsAttributes") == 1 && AppHelper.isPresent(categoryName)) {
                categoryID = AppHelper.categoryIdByName(db, userSession, 0, categoryName);
                if (categoryID == 0) categoryID = 1;
            }
            // ThumbImage is read only when attributes are on, because getColumns adds that column
            // to the temporary table only in that case.
            cmd = "insert into `rawmaterials` set `Name`='" + AppHelper.escapeSqlValue(cr3.getString("Name")) + "'"
                    + ",`Measure`='" + AppHelper.escapeSqlValue(cr3.getString("Measure")) + "'"
                    + ",`MeasureC`='" + AppHelper.escapeSqlValue(cr3.getString("MeasureC")) + "'"
                    + ",`Barcode`='" + AppHelper.escapeSqlValue(cr3.getString("Barcode")) + "'"
                    + ",`ThumbImage`='" + (attributes ? AppHelper.escapeSqlValue(cr3.getString("ThumbImage")) : "") + "'"
                    + ",`ReOderLevel`='" + cr3.getIntOrZero("ReOderLevel") + "' "
                    + ",`Price`='" + price + "' ,`CategoryID`=" + categoryID + "";
            rc = db.tryExecuteUpdate(cmd);
            // A failed insert leaves rid at 0, which keeps the row out of the intake batch as
            // well.
            rid = rc > 0 ? db.fetchLastInsertId() : 0;
            if (rid > 0) {
                nr++;
                db.tryExecuteUpdate("INSERT INTO `rawmaterials_cust` (`__ID`) values (" + rid + " )");
                // A new item with zero quantity gets an empty stock record in the chosen warehouse
                // at its cost price only when the toggle was sent as 1.
                if (qty == 0 && nCreateStockRecords == 1) {//create a stock record for items without initial stock
                    cmd = "INSERT INTO `stocks_rawm`"
                            + " ( `ID` , `RID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) "
                            + "VALUES (" + " NULL , '" + rid + "', " + "'" + AppHelper.escapeSqlValue(warehouseID) + "', "
                            + "0, " + "" + price + ", " + "0, " + "1, " + "NULL, "
                            + "NULL, " + "1 " + " )";
                    db.executeUpdate(cmd);
                }
            }
            
        }
        cr2.refreshRows();
        // Example: qty 5 and price 2.5 add 12.5 to the purchase total; a row with zero quantity or
        // price adds nothing.
        if (rid > 0 && qty > 0 && price > 0) {//prepare item for stock intake
            if (!itemsData.isEmpty()) itemsData += "\n";
            // Items are separated by newlines, and each one gives rid, 1, qty, price, 0, price and
            // the note on separate lines, ending with "_". Example: rid 7, qty 3, price 4 gives
            // "7\n1\n3.0\n4.0\n0\n4.0\nnote_".
            itemsData += rid + "\n" + 1 + "\n" + qty + "\n" + price + "\n" + 0 + "\n" + price + "\n" + note + "_";
            sumTotalTransAmount += qty * price;
        }
    }//while
    cr3.refreshRows();
    if (!itemsData.isEmpty()) {
        AppHelper.logDebug(userSession, (Object) "calling Stock Intake register");
        // The request attributes carry the batch into the intake servlet, and
        // "CalledFromAnotherModule" is set back to false once it returns.
        request.setAttribute("CalledFromAnotherModule", true);
        request.setAttribute("SupplierPurchase", sumTotalTransAmount);
        request.setAttribute("ANotes", "Fresh Stock Import");
        request.setAttribute("ItemsData", itemsData);
        dispatchQuietly(request, new CapturingResponse(),
                db, userSession, "/RawM_StockIntakeReg.jsp", StockIntakeRegServlet.class);
        request.setAttribute("CalledFromAnotherModule", false);
        AppHelper.logDebug(userSession, (Object) "fnished Stock Intake register");
        userSession.setHeaderBuffer(nr + " " + userSession.getMaterialLabel() + "(s) registered and stock intaked");
    } else {
        userSession.setHeaderBuffer(nr + " " + userSession.getMaterialLabel() + "(s) registered");
    }
    db.tryExecuteUpdate(" drop table " + targetTableName);
}

}
