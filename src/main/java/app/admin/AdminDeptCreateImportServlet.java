/*
 * Sets up a CSV import into the `depts` table. dispatchAction writes the target table and a
 * description into the session settings and checks access to module "27". It then hands the
 * request to the import logic it inherits. getColumns tells the import which two text columns to
 * expect, Name and Functions.
 */
package app.admin;

import app.web2.CsvDataImport;
import app.web2.ImportColumn;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

/**
 * A single uploaded file may be up to 10 × 1024 × 1024 bytes, and a whole multipart request up to
 * five times that.
 */
@MultipartConfig(
fileSizeThreshold = 1024 * 1024 * 2, // 2MB; uploads up to this size are kept in memory
maxFileSize = 1024L * 1024L * 10L, // 10mb
maxRequestSize = 1024L * 1024L * 50L // 50mb
)
@WebServlet(name = "Admin_DeptCreate_Import", urlPatterns = {"/Admin_DeptCreate_Import", "/Admin_DeptCreate_Import.jsp"})
public class AdminDeptCreateImportServlet extends CsvDataImport {

    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder outstring, DbConnector db, SessionSettings session) {
        // Both settings are written before super.dispatchAction runs, so they are in place for the
        // whole inherited import. The backticks make the table name a quoted identifier, as in the
        // SQL of the department servlets.
        session.putStringSetting("db_import_targettable", "`depts`");
        session.putStringSetting("db_import_desc", session.getDepartmentLabel());
        AppHelper.checkModuleAccess(request, session, db, "27", true);
        super.dispatchAction(request, response, outstring, db, session);
    }

    // The order of the list is the column order the import is given.
    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings session) {
        final ArrayList<ImportColumn> result = new ArrayList<>();
        result.add(new ImportColumn(this, "Name", "Name", "Text"));
        result.add(new ImportColumn(this, "Functions", "Functions", "Text"));
        return result;
    }

}
