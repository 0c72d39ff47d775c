/*
 * Adapts the generic CSV import to the `categories` table. dispatchAction puts the target table
 * and the category label into the session settings, runs the same "207" module check as the create
 * and edit servlets, and then hands control to CsvDataImport. getColumns lists the importable
 * columns: Name and CategoryThumbImage, plus LocationID only when multi-office locations are on.
 * The multipart limits cap each file at 10 MiB and the whole request at 50 MiB. Parts larger than
 * 2 MiB are written to disk while the upload is received.
 */
package app.category;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.CsvDataImport;
import app.web2.ImportColumn;
import app.web2.AppHelper;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

/**
 * Servlet implementation class CategoryImportServlet
 */
@MultipartConfig(
        fileSizeThreshold = 2 * 1024 * 1024,
        maxFileSize = 10 * 1024 * 1024L,
        maxRequestSize = 50 * 1024 * 1024L
)
@WebServlet(name = "Prod_CatCreate_Import",
        urlPatterns = {"/Prod_CatCreate_Import", "/Prod_CatCreate_Import.jsp"})
public class CategoryImportServlet extends CsvDataImport {

    @Override
    public void dispatchAction(HttpServletRequest req, HttpServletResponse resp, StringBuilder out, DbConnector conn, SessionSettings settings) {
        // Both settings are placed in the settings object handed to the base class, so they must
        // be set before the super call.
        settings.putStringSetting("db_import_targettable", "`categories`");
        settings.putStringSetting("db_import_desc", settings.getItemCategoryLabel());
        AppHelper.checkModuleAccess(req, settings, conn, "207", true);
        super.dispatchAction(req, resp, out, conn, settings);
    }

    @Override
    public ArrayList< ImportColumn> getColumns(DbConnector conn, SessionSettings settings) {
        ArrayList< ImportColumn> res = new ArrayList<>();

        res.add(new ImportColumn(this, "Name", "Name", "Text"));
        res.add(new ImportColumn(this, "CategoryThumbImage", "Thumb-Image", "Text", "20"));
        if (settings.isMultiOfficeLocation()) {
            res.add(new ImportColumn(this, "LocationID", settings.getOfficeLocationLabel() + "-ID", "Number"));
        }
        return res;
    }
}
