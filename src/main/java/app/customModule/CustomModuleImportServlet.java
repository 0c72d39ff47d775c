/*
 * Prepares a CSV import into one custom module's table and then hands the request to the
 * CsvDataImport base. dispatchAction resolves the module id from TableID or the session. It
 * rejects users whose location or user list does not match, then stores the target table, the
 * description and the module's FieldList in the session settings before calling the base.
 * getColumns reads that FieldList back under "cm_rsm" to describe each importable column. It
 * therefore relies on dispatchAction having stored it earlier.
 */
package app.customModule;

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
import jakarta.servlet.http.HttpSession;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Uploaded parts up to 2 MB are held in memory before being written to disk. A single file may be
 * up to 10 MB and the whole request up to 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50) // 50MB
@WebServlet(name = "CustomModule_ImportData", urlPatterns = {"/CustomModule_ImportData", "/CustomModule_ImportData.jsp"})
public class CustomModuleImportServlet extends CsvDataImport {

    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder buf, DbConnector db, SessionSettings settings) {
        
        AppHelper.checkModuleAccess(request, settings, db,"144", true);
        
        ResultSetWrapper rs1 = null;
        String query = "";
        String qstr = "";
        String tx = "";
        ResultSet rs = null;
        HttpSession session = request.getSession(true);
        String tablepostvalue = "";
        // A posted TableID is normalised through an int and remembered in the session as
        // ds_table_ID. Later requests in the import flow that carry no TableID reuse it, so they
        // depend on an earlier request having set it.
        if (AppHelper.isNotBlank(AppHelper.getParam(request, "TableID"))) {
            tablepostvalue = String.valueOf(AppHelper.getIntParam(request, "TableID"));
            session.setAttribute("ds_table_ID", tablepostvalue);
        } else {
            tablepostvalue = session.getAttribute("ds_table_ID").toString();
        }
        tx = "SELECT * FROM `shareddatabase` where `ID`=" + tablepostvalue;
        // A module is visible only if its LocationID is the user's location or 0, and its UserIDS
        // is NULL or holds the user's id as a whole item. For example, "3,17" becomes ",3,17," and
        // matches "%,17,%" for user 17, but not "%,1,%" for user 1.
        tx = tx + " and (`LocationID`=" + settings.getLocationId() + " OR `LocationID`=0)";
        tx = tx + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + settings.getUserId() + ",%' )";

        rs1 = db.query(tx);
        // A hidden or unknown module gets a 403 status, and the base import is never reached.
        if (!rs1.next()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String tableName;
        tableName = rs1.getString("TableName");
        String description = rs1.getString("Description");
        // The table name is stored already wrapped in backticks for the import step.
        settings.putSetting("db_import_targettable", "`"+tableName+"`");
        settings.putSetting("db_import_desc", description);
 
        qstr = "select *  from `shareddatabase_fields` where  `TableID`=" + tablepostvalue+" order by `DisplayOrder` asc,`DataType` asc";
        rs1 = db.query(qstr);
        // The FieldList keeps the query's order, DisplayOrder then DataType, and it decides the
        // column order returned by getColumns.
        settings.putSetting("cm_rsm", new FieldList(rs1,settings) );
        super.dispatchAction(request, response, buf, db, settings); 
        
       
    }

    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings settings) {
          
        String datatypes = "";
        String colname="";
        String label="";
        
        ArrayList<ImportColumn> columnlist = new ArrayList<ImportColumn>();
        FieldList rsm=(FieldList)settings.getSetting("cm_rsm");
        int cc = rsm.count();
            // Positions run from 2 up to and including count(), so the FieldList's first entry is
            // never offered as an import column.
            for (int c = 2; c <= cc; c++) {
                
                colname=rsm.getName(c);
                label=rsm.getLabel(c);
                
                datatypes = ""; 
                            // field data type codes as stored in shareddatabase_fields
                            switch (rsm.getDataType(c)) {
                                case 0:
                                case 8:
                                case 9:
                                    datatypes = "Number";
                                    break;
                                case 5:
                                    datatypes = "Time";
                                    break;
                                case 6:
                                    datatypes = "Date";
                                    break;
                                case 7:
                                    datatypes = "DateTime";
                                    break;
                                case 10:
                                    datatypes = "Email";
                                    break;
                                case 11:
                                    datatypes = "Mobile Number";
                                    break;
                                case 12:
                                    datatypes = "BOOLEAN(0 or 1)";
                                    break;
                                case 13:
                                    datatypes = "BOOLEAN(-1 or 0 or 1)";
                                    break;
                                case 15:
                                    datatypes = "Index on List( e.g 1,2,3)";
                                    break;
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                    datatypes = "Number";
                                    break;
                                default:
                                    datatypes = "TEXT";
                                    break;
                            }
                 
                      columnlist.add(new ImportColumn(this, colname, label,  datatypes));
                
             
            }
         
            
            return columnlist; 
       
    }

    
    
}
