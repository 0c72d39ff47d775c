/*
 * Configures the generic CSV import for products. dispatchAction stores the target tables,
 * products and products_cust, and a description in the session settings, checks module access, and
 * then hands control to the base import. The columns offered for mapping are the fixed product
 * columns, plus attribute and location columns when those settings are on, followed by one column
 * per custom field. Mapped rows are imported through importWithDetailTable, and acceptRow turns
 * away any row whose name already exists in products.
 */
package app.product;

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
 * Uploads larger than 2 MB are written to disk, each file may be at most 10 MB, and a whole
 * request at most 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)   // 50MB
@WebServlet(name = "Prod_Create_Import", urlPatterns = {"/Prod_Create_Import", "/Prod_Create_Import.jsp"})
public class ProductImportServlet extends CsvDataImport {

    public ProductImportServlet() {
    }

    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sbf, DbConnector db, SessionSettings setting) {
        // These settings are stored before the base dispatch runs, so they are already in place
        // when it starts.
        setting.putStringSetting("db_import_targettable", "`products`");
        setting.putStringSetting("db_import_targettable2", "`products_cust`");
        setting.putStringSetting("db_import_desc", setting.getProductLabel());
        // Uses the same module code as the create form.
        AppHelper.checkModuleAccess(request, setting, db, "94", true);
        super.dispatchAction(request, response, sbf, db, setting);
    }//end dispatchAction   

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder xml, DbConnector db, SessionSettings setting) {
        importWithDetailTable(request, response, xml, db, setting);
    }

    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings setting) {
        // Fixed columns come first and custom-field columns follow them, in that order.
        ArrayList<ImportColumn> columns = getAllColumns(db, setting);
        ArrayList<ImportColumn> morecolumns = getExtraColumns(db, setting);
        morecolumns.forEach((col) -> {
            columns.add(col);
        });
        return columns;
    }

    @Override
    public ArrayList<ImportColumn> getExtraColumns(DbConnector db, SessionSettings setting) {
        ArrayList<ImportColumn> extra = new ArrayList<ImportColumn>();
        // Custom fields come back ordered by type. Each one's FieldName serves as both its column
        // name and its label.
        ResultSetWrapper rws = db.query("SELECT `FieldName`,`DataType` FROM `products_cust_fields`   order by `DataType` asc");
        while (rws.next()) {
            String type = rws.getString("DataType");
            // VARCHAR is shown as "Text" to match the type name used by the fixed columns; every
            // other type is passed on as stored.
            if (type.equalsIgnoreCase("VARCHAR")) {
                type = "Text";
            }
            extra.add(new ImportColumn(this, rws.getString("FieldName"), rws.getString("FieldName"), type));
        }//end while
        return extra;
    }////end getExtraColumns

    @Override
    public ArrayList<ImportColumn> getAllColumns(DbConnector db, SessionSettings setting) {
        ArrayList<ImportColumn> columns = new ArrayList<>();
        columns.add(new ImportColumn(this, "Name", "Name", "Text", "150", true));
        columns.add(new ImportColumn(this, "Description", "Description", "Text", "500"));
        columns.add(new ImportColumn(this, "Measure", "Unit Of Measure", "Text", "5"));
        // The conversion text uses the same "qty_unit" pairs joined by commas that the create form
        // builds.
        columns.add(new ImportColumn(this, "MeasureC", "More Units Of Measure Conversions e.g QTY1_UOM2,QTY2_UOM3,QTY3_UOM4", "Text", "40"));
        columns.add(new ImportColumn(this, "CPrice", "Default Cost Price", "Number"));
        columns.add(new ImportColumn(this, "PMarkup", "Percent Markup", "Number"));
        columns.add(new ImportColumn(this, "Price", "Default Selling Price", "Number"));
        columns.add(new ImportColumn(this, "ReOderLevel", "Default Reorder Level", "Number"));
        columns.add(new ImportColumn(this, "Barcode", "Barcode", "Text", "25"));
        // Same condition that controls the attribute pickers on the create form.
        if (setting.getSettingInt("UseProductsAttributes") == 1) {
            columns.add(new ImportColumn(this, "CategoryID", setting.getItemCategoryLabel() + "-ID", "Number"));
            columns.add(new ImportColumn(this, "ClassID", setting.getItemClassLabel() + "-ID", "Number"));
            columns.add(new ImportColumn(this, "ThumbImage", "Thumb-Image", "Text", "20"));
        }
        if (setting.isMultiOfficeLocation()) {
            columns.add(new ImportColumn(this, "LocationID", setting.getOfficeLocationLabel() + "-ID", "Number"));
        }
        return columns;
    }//end getAllColumns

    @Override
    public boolean acceptRow(HttpServletRequest request, DbConnector db, SessionSettings setting, ResultSetWrapper rw) {
        boolean ok = true;
        // Looks up the row value from whichever source column was mapped to Name, and compares it
        // for an exact match against existing product names.
        ResultSetWrapper exists = db.query("select `ID` from `products` where `Name`='" + AppHelper.escapeSqlValue(rw.getString(AppHelper.getRequestParam(request, "Name"))) + "' limit 1");
        if (exists.next()) {
            // a product with this name already exists
            ok = false;
        }
        return ok;
    }

}
