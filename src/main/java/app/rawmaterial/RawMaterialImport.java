/*
 * Adapts a general CSV import to raw materials. It sets the two target tables and description,
 * checks module 120 and then hands over to the base class. The offered columns are the fixed
 * main-table columns followed by the custom fields listed in rawmaterials_cust_fields, and rows
 * are written through importWithDetailTable. acceptRow skips any row whose name already exists in
 * the rawmaterials table.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.CsvDataImport;
import app.web2.ImportColumn;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

/**
 * Uploads above 2 MB are written to disk while being received; one file may be at most 10 MB and
 * the whole request at most 50 MB.
 */
@MultipartConfig(
        fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50
)

@WebServlet(name = "RawM_Create_Import", urlPatterns = {
    "/RawM_Create_Import",
    "/RawM_Create_Import.jsp"
})

public class RawMaterialImport extends CsvDataImport {

    // The three settings are stored before super.dispatchAction runs, so they are already in place
    // for anything that call reads.
    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, DbConnector db, SessionSettings settingsRef) {
        settingsRef.putStringSetting("db_import_targettable", "`rawmaterials`");
        settingsRef.putStringSetting("db_import_targettable2", "`rawmaterials_cust`");
        settingsRef.putStringSetting("db_import_desc", settingsRef.getMaterialLabel());
        AppHelper.checkModuleAccess(request, settingsRef, db, "120", true);
        super.dispatchAction(request, response, sb, db, settingsRef);

    }

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, DbConnector db, SessionSettings settingsRef) {
        importWithDetailTable(request, response, sb, db, settingsRef);

    }

    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings settingsRef) {

        // Main-table columns come first and custom fields are appended after them, so the order is
        // fixed columns then custom ones.
        ArrayList<ImportColumn> columnset = getAllColumns(db, settingsRef);
        ArrayList<ImportColumn> columnset2 = getExtraColumns(db, settingsRef);
        columnset2.forEach((column) -> {
            columnset.add(column);
        });

        return columnset;
    }

    @Override
    public ArrayList<ImportColumn> getExtraColumns(DbConnector db, SessionSettings settingsRef) {

        ArrayList<ImportColumn> columnz = new ArrayList<>();
        // Custom fields come sorted by DataType; VARCHAR is shown as "Text" to match the fixed
        // columns, and other types pass through unchanged. FieldName is both the column key and
        // its label.
        ResultSetWrapper rs = db.query("SELECT `FieldName`,`DataType` FROM `rawmaterials_cust_fields`  "
                + " order by `DataType` asc");
        while (rs.next()) {
            String datatype = rs.getString("DataType");
            if (datatype.equalsIgnoreCase("VARCHAR")) {
                datatype = "Text";
            }
            columnz.add(new ImportColumn(this, rs.getString("FieldName"),
                    rs.getString("FieldName"),
                    datatype));
        }

        return columnz;
    }

    // Seven columns are always offered; CategoryID and ThumbImage are added only with product
    // attributes on, and LocationID only for multi-location setups, so up to ten.
    @Override
    public ArrayList<ImportColumn> getAllColumns(DbConnector db, SessionSettings settingsRef) {
        ArrayList<ImportColumn> columnset = new ArrayList<>();
        columnset.add(new ImportColumn(this, "Name", "Name", "Text"));
        columnset.add(new ImportColumn(this, "Measure", "Unit Of Measure", "Text"));
        columnset.add(new ImportColumn(this, "MeasureC", "More Units Of Measure Conversions e.g QTY1_UOM2,QTY2_UOM3,QTY3_UOM4", "Text", "40"));
        columnset.add(new ImportColumn(this, "Price", "Cost Price", "Number"));
        columnset.add(new ImportColumn(this, "Status", "Status", "Number (0 or 1)"));
        columnset.add(new ImportColumn(this, "ReOderLevel", "Re-Oder Level", "Number"));
        columnset.add(new ImportColumn(this, "Barcode", "Barcode", "Text", "25"));

        if (settingsRef.getSettingInt("UseProductsAttributes") == 1) {
            columnset.add(new ImportColumn(this, "CategoryID", settingsRef.getItemCategoryLabel() + "-ID", "Number"));
            columnset.add(new ImportColumn(this, "ThumbImage", "Thumb-Image", "Text", "20"));

        }
        if (settingsRef.isMultiOfficeLocation()) {
            columnset.add(new ImportColumn(this, "LocationID", settingsRef.getOfficeLocationLabel() + "-ID", "Number"));

        }

        return columnset;

    }

    @Override
    public boolean acceptRow(HttpServletRequest request, DbConnector db, SessionSettings settingsRef, ResultSetWrapper rs) {
        // The request's Name parameter names the CSV column holding the name; that cell is escaped
        // and looked up, and a match returns false so the row is skipped.
        ResultSetWrapper rs3 = db.query("select `ID` from `rawmaterials` "
                + "where `Name`='" + AppHelper.escapeSqlString(rs.getString(AppHelper.getParamText(request, "Name"))) + "' limit 1");
        
        if (rs3.next()) {
            return false;  //name already exists, skip the row
        }
        

        return true;
    }

}
