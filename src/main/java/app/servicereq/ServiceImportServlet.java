/*
 * Configures the shared CSV import for services. dispatchAction stores the target tables
 * `services` and `services_cust` and the service label in the session, checks access to module "1"
 * and hands control to the base class. The column list is the fixed service columns followed by
 * one column per custom field in `services_cust_fields`, and mapped rows are imported through
 * importWithDetailTable. acceptRow rejects a row whose name already belongs to a service.
 */
package app.servicereq;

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
 * Import data to system
 *
 */
@MultipartConfig(
        fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50) // 50MB
@WebServlet(name = "Admin_ServCreate_Import", urlPatterns = {"/Admin_ServCreate_Import", "/Admin_ServCreate_Import.jsp"})
public class ServiceImportServlet extends CsvDataImport {
   
    
	@Override
	public void dispatchAction(final HttpServletRequest request,
						   final HttpServletResponse response,
						   final StringBuilder html,
						   final DbConnector db,
						   final SessionSettings session){
	
	// These settings are written before the access check and before control passes to the base
	// class.
	session.putStringSetting("db_import_targettable","`services`");
    session.putStringSetting("db_import_targettable2", "`services_cust`");
    session.putStringSetting("db_import_desc",session.getServiceLabel());
    AppHelper.checkModuleAccess(request, session, db, "1", true);
 
    
    super.dispatchAction(request, response, html, db, session);



	
	}
	
	 @Override
	    public void importMappedColumns(final HttpServletRequest request,
	                                    final HttpServletResponse response,
	                                    final StringBuilder html,
	                                    final DbConnector db,
	                                    final SessionSettings session) {
	 // Mapped rows go through importWithDetailTable rather than a single-table import.
	 importWithDetailTable(request, response, html, db, session);
	 }
	
    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector db,
                                              SessionSettings session) {
        // Base columns come first and custom fields follow them.
        ArrayList<ImportColumn> columns = getAllColumns(db, session);
        getExtraColumns(db, session).forEach((ImportColumn col) -> {
            columns.add(col);
        });
        return columns;
    }

    @Override
    public ArrayList<ImportColumn> getExtraColumns(DbConnector db,
                                                   SessionSettings session) {
         ArrayList<ImportColumn> columns = new ArrayList();

        ResultSetWrapper rs = db.query(
                "SELECT `FieldName`,`DataType` FROM `services_cust_fields` "
                + "  order by `DataType` asc");

        while (rs.next()) {

            String datatype = rs.getString("DataType");

            // VARCHAR fields are offered as Text and other data types pass through unchanged; the
            // field name serves as both the column name and the label.
            if (datatype.equalsIgnoreCase("VARCHAR")) {
                datatype = "Text";
            }

            columns.add(new ImportColumn(this, rs.getString(
                    "FieldName"), rs.getString("FieldName"), datatype));
        }
        return columns;
    }

    @Override
    public ArrayList<ImportColumn> getAllColumns(DbConnector db,
                                                 SessionSettings session) {

        ArrayList<ImportColumn> columns = new ArrayList();

        // Name and Price are passed true, unlike the other columns; the text columns carry lengths
        // of 150, 500, 25 and 20.
        columns.add(new ImportColumn(this, "Name", "Name", "Text", "150", true));
        columns.add(new ImportColumn(this, "Description", "Description", "Text", "500"));

        columns.add(new ImportColumn(this, "Price", "Price", "Number", true));

        columns.add(new ImportColumn(this, "Barcode", "Barcode", "Text", "25"));

        // CategoryID and ThumbImage are offered only with product attributes on, and LocationID
        // only for multi-office sessions, the same conditions the registration form uses.
        if(session.getSettingInt("UseProductsAttributes")==1){
        columns.add(new ImportColumn(this, "CategoryID", session.getItemCategoryLabel() + "-ID", "Number"));        
        columns.add(new ImportColumn(this, "ThumbImage", "Thumb-Image", "Text", "20"));
        }
        if(session.isMultiOfficeLocation())
        columns.add(new ImportColumn(this, "LocationID", session.getOfficeLocationLabel() + " -ID", "Number"));


        return columns;
    }

    @Override
    public boolean acceptRow(final HttpServletRequest request,
                             final DbConnector db,
                             final SessionSettings session,
                             final ResultSetWrapper row) {

        

        // check that the item name is not duplicated
        ResultSetWrapper existing = db.query("select `ID` from `services` where `Name`='" + AppHelper.escapeSqlString(
                row.getString(
                        AppHelper.getRequestValue(request, "Name"))) + "' limit 1");

        // The Name request value names the row column that holds the service name. An exact match
        // to an existing service rejects the row, so names already present are not imported again.
        if (existing.next()) {
            return false;
        }

        return true;
    }

}
