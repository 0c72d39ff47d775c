/*
 * Sets up the shared CSV import for the `level` table. dispatchAction stores the target table and
 * description in session settings, checks module access and then hands over to the base import.
 * getColumns supplies the two importable text columns, Description and Grade.
 */
package app.admin;

import app.web2.AppHelper;
import app.web2.CsvDataImport;
import app.web2.ImportColumn;
import app.db.DbConnector;
import app.session.SessionSettings;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

//-----------------------------------------filename:Admin_LevelCreate_Import
@MultipartConfig(
        fileSizeThreshold = 1024 * 1024 * 2, // 2MB  
        maxFileSize = 1024L * 1024 * 10, // 10MB  
        maxRequestSize = 1024L * 1024 * 50 // 50MB  
)
@WebServlet(name = "Admin_LevelCreate_Import", urlPatterns = {"/Admin_LevelCreate_Import", "/Admin_LevelCreate_Import.jsp"})

public class LevelImportServlet extends CsvDataImport {

  @Override
  public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sBuffer, DbConnector db, SessionSettings session) {
    // Both settings are stored before delegating, so they are in place when the base import runs.
    session.putStringSetting("db_import_targettable", "`level`");
    session.putStringSetting("db_import_desc", "Level");
    AppHelper.checkModuleAccess(request, session, db, "29", true);
    super.dispatchAction(request, response, sBuffer, db, session);
  }

  @Override
  public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings session) {
    ArrayList<ImportColumn> array = new ArrayList<>();
    // Each column is built with this servlet, a name, a label and the type "Text", in list order.
    array.add(new ImportColumn(this, "Description", "Description", "Text"));
    array.add(new ImportColumn(this, "Grade", "Grade", "Text"));
    return array;
  }
}
