/*
 * Sets up the shared CSV import for item class rows. dispatchAction stores the target table and a
 * display label in the session settings, checks module 207 access, and then passes the request to
 * the inherited import flow, which gets its column list from getColumns. The multipart limits
 * buffer uploads to disk above 2MB and reject files over 10MB or requests over 50MB.
 */
package app.category;

import app.db.DbConnector;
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
 * <p>
 * Imports Item Class records from a CSV file.</p>
 * <p>
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50 // 50MB
)
@WebServlet(name = "Prod_ClaCreate_Import", urlPatterns = {"/Prod_ClaCreate_Import", "/Prod_ClaCreate_Import.jsp"})
public class ClassCreateImportServlet extends CsvDataImport {

    @Override
    public void dispatchAction(HttpServletRequest req, HttpServletResponse resp, StringBuilder sb, DbConnector d, SessionSettings si) {
        // These settings are stored before super.dispatchAction is called, so they are already in
        // the session when the inherited import runs.
        si.putStringSetting("db_import_targettable", "`class`");
        si.putStringSetting("db_import_desc", si.getItemClassLabel());

        AppHelper.checkModuleAccess(req, si, d, "207", true);
        super.dispatchAction(req, resp, sb, d, si);
    }

    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector d, SessionSettings si) {
        ArrayList<ImportColumn> cl = new ArrayList();
        cl.add(new ImportColumn(this, "Name", "Name", "Text"));
        cl.add(new ImportColumn(this, "ClassThumbImage", "Thumb-Image", "Text", "20"));
        // The location column is offered only when the session has several office locations.
        // Single-location imports have no location column to fill.
        if (si.isMultiOfficeLocation()) {
            cl.add(new ImportColumn(this, "LocationID", si.getOfficeLocationLabel() + "-ID", "Number"));
        }
        return cl;
    }
}
