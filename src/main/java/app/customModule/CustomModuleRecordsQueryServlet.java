/*
 * Lists the records of one custom module through the generic DataQueryServlet. handleAction checks
 * module access and finds the module by SDID under the same location and user-list filter used on
 * import. It then calls the base with the module's table name and description. The base calls
 * getCoreSql for the select and getFields for the columns; getFields rebuilds its column list from
 * `shareddatabase_fields` with short type codes.
 */
package app.customModule;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The two older SharedDatabase_ViewTable_Query paths are served by the same code as the
 * CustomModule paths.
 */
@WebServlet(name = "CustomModule_Records_Query", urlPatterns = {"/CustomModule_Records_Query", "/CustomModule_Records_Query.jsp", "/SharedDatabase_ViewTable_Query.jsp", "/SharedDatabase_ViewTable_Query"})
public class CustomModuleRecordsQueryServlet extends DataQueryServlet {

    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response,
     StringBuilder output, DbConnector db, SessionSettings settings,
              int dataSourceId, String modulePath, String pageTitle,
              String scriptName, String sourceTable) {
        String SDID=null;
        
        AppHelper.checkModuleAccess(request, settings, db,"44", true);
        
        // SDID goes through getIntParam, so the text placed into the SQL is always an integer's
        // digits.
        SDID=String.valueOf(AppHelper.getIntParam(request, "SDID"));
        
        String tx = "SELECT * FROM `shareddatabase` where  `ID`=" + SDID;
        // The same location and user-list filter as on import applies, so a module hidden from
        // this user returns no row, and the page says so as CustomModule_Records does.
        tx = tx + " and (`LocationID`=" + settings.getLocationId() + " OR `LocationID`=0)";
        tx = tx + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + settings.getUserId() + ",%' )";

        ResultSetWrapper rs1 = db.query(tx);
        if (!rs1.next()) {
            // A missing or hidden module shows this message and returns an empty string without
            // calling the base query.
            settings.setFooterBuffer("Custom module not found or you are not allowed to access it");
            AppHelper.appendMessages(output, settings);
            return "";
        }
        String tableName=rs1.getString("TableName");
        
       // The table name is passed as sourceTable, and the base query sends it back to
       // getCoreSql and getFields. The SDID is carried in the modulePath URL so paging and refresh
       // keep the same module.
       return super.handleAction(request, response, output, db, settings, 0, "CustomModule_Records_Query?SDID="+SDID, rs1.getString("Description"), scriptName,tableName);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings settings, String sourceTable) {
        // Every column of the module's table is selected; which columns are shown comes from
        // getFields.
        return  "SELECT * FROM `"+sourceTable+"` ";
    }
    
    
    
    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings settings, String sourceTable) {
        List<RowValues> fields = new ArrayList<RowValues>();
            // Only the table name reaches this method, so the module id is looked up again by
            // `TableName` to find its field rows.
            ResultSetWrapper rs1 = db.query("SELECT `ID` FROM `shareddatabase` where `TableName`='" + sourceTable + "' ");
            rs1.next();
            String tableID = rs1.getString("ID");
            rs1 = db.query("select *  from `shareddatabase_fields` where  `TableID`='" + tableID + "' order by `DisplayOrder` asc ,`DataType` asc");
            String datatypes = "";
            for (FieldEntry fld : new FieldList(rs1,settings).fields) {
                datatypes = "";
               // field data type codes as stored in shareddatabase_fields
               switch (fld.dataType) {
                                case 0:
                                case 8:
                                case 9:
                                    datatypes = "NS";
                                    break;
                                case 6:
                                    datatypes = "D";
                                    break;
                                case 7:
                                    datatypes = "DT";
                                    break;
                                case 12:
                                    datatypes = "B";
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
                                    datatypes = "N";
                                    break;
                                default:
                                    datatypes = "T";
                                    break;
                            }
                   
                  
                  // Each field becomes a RowValues of name, label and type code, in DisplayOrder
                  // then DataType order.
                  fields.add(new RowValues(fld.name, fld.label, datatypes));
                 
            }
            
            return fields;
    }
    

    @Override
    public String getServletInfo() {
        // The name returned matches the primary servlet name in the annotation.
        return "CustomModule_Records_Query";
    }
}
