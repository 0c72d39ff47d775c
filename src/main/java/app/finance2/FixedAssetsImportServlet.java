/*
 * Sets up the CSV import of fixed assets on top of the shared CsvDataImport flow. dispatchAction
 * stores the target table and a description in the session settings, checks access to module "520"
 * (the same code the registration form uses), and then hands the request to the inherited
 * dispatch. getColumns supplies the ordered list of importable columns, each pairing a
 * `fixedassets` field with the header label and value type shown to the user.
 */
package app.finance2;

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
 * Uploads are buffered in memory up to 2 MB before being written to disk; a single file may be at
 * most 10 MB and the whole request 50 MB.
 */
@MultipartConfig(fileSizeThreshold=1024*1024*2, // 2MB
maxFileSize=1024*1024*10, // 10MB
maxRequestSize=1024*1024*50) // 50MB
@WebServlet(name="Fin_FixedAssetsReg_Import",urlPatterns={"/Fin_FixedAssetsReg_Import","/Fin_FixedAssetsReg_Import.jsp"})
public class FixedAssetsImportServlet extends CsvDataImport{

    @Override
    public void dispatchAction(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder outcontent,final DbConnector dbConnector, final SessionSettings sessionSettings) {        
        // Both settings are written before the access check and the delegation, so they are
        // already in place when the inherited dispatch runs.
        sessionSettings.putStringSetting("db_import_targettable","`fixedassets`");
        sessionSettings.putStringSetting("db_import_desc","Fixed Assets");
        AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "520", true);
        super.dispatchAction(request,response,outcontent,dbConnector,sessionSettings);
    }

    @Override
    public ArrayList<ImportColumn> getColumns(final DbConnector dbConnector, final SessionSettings sessionSettings) {
        final ArrayList<ImportColumn> cols=new ArrayList<>();
        // Location and department headers take the labels configured in the session rather than
        // fixed text.
        cols.add(new ImportColumn(this,"LocationID",sessionSettings.getOfficeLocationLabel(),"Number"));
        cols.add(new ImportColumn(this,"DeptID",sessionSettings.getDepartmentLabel(),"Number"));
        cols.add(new ImportColumn(this,"CatalogNo","Catalog No","Text"));
        cols.add(new ImportColumn(this,"AssetClass","Class","Text"));
        cols.add(new ImportColumn(this,"MakeModel","Name/Make/Model","Text"));
        cols.add(new ImportColumn(this,"ManufacturerSN","Manufacturer Serial Number","Text"));
        cols.add(new ImportColumn(this,"Vendor","Vendor","Text"));
        cols.add(new ImportColumn(this,"DatePurchased","*Date Purchased","Date(YYYY-MM-DD)"));
        cols.add(new ImportColumn(this,"Amount","*Amount","Number"));
        cols.add(new ImportColumn(this,"UsefullLIfeSpanYears","*Estimated Life Span in Years","Number"));
        cols.add(new ImportColumn(this,"SalvageValue","*Estimated Salvage Value","Number"));
        cols.add(new ImportColumn(this,"Remarks","Remarks","Text"));
        cols.add(new ImportColumn(this,"DateTime","Date Registered","Date(YYYY-MM-DD)"));
        return cols;
    }

}
