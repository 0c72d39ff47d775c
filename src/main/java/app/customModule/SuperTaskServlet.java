/*
 * Runs bulk actions on one custom module's data table, chosen by the TableID request parameter.
 * After the session and module-access checks, it looks up the module's table name and description
 * in shareddatabase. Action 2 streams every row of that table as a CSV download. Action 3 empties
 * the table. Action 4 removes the module's metadata, field and user rows and drops the table.
 * Results or errors from actions 3 and 4 are stored in the session settings and rendered through
 * the shared page writer.
 */
package app.customModule;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet( name = "CustomModule_SuperTask" , urlPatterns = {
            "/CustomModule_SuperTask"
            , "/CustomModule_SuperTask.jsp"
        }
)

public class SuperTaskServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                          DbConnector db, SessionSettings settings) throws java.io.IOException, ConnectionException {
        AppHelper.checkSession(request, response, settings, db);
        // Runs after the session check, passing the fixed module key "43" and flag true as given.
        AppHelper.checkModuleAccess(request, settings, db, "43", true);

        AppHelper.getScriptName(request);
        String continueReportPath = "";
        var outBuffer = new StringBuilder();



        ResultSetWrapper rs;

        int reportOperationMode = AppHelper.getIntParam(request, "rpMode");
        String tableName = "";
        String searchStr = "";

        var tableId = AppHelper.getIntParam(request,"TableID");
        rs = db.query("SELECT * FROM `shareddatabase` where `ID`=" + tableId);
        // A TableID with no matching row throws here, so none of the actions run.
        if (!rs.next()) {
            throw new ConnectionException("Custom module not found");
        }
        tableName = rs.getString("TableName");
        String moduleName = rs.getString("Description");


        // Any value other than 2, 3 or 4, including 0 when the parameter is absent, skips the
        // switch and only renders the page.
        var action = AppHelper.getAbsIntParam(request,"action");
        switch (action) {
            case 2:{ // Export All Records
            var outStr = new StringBuilder();
            String row = "";
            rs = db.query ("select *  from `shareddatabase_fields` where  `TableID`="+tableId+" order by `DisplayOrder` asc");
            FieldList fields = new FieldList(rs, settings);
            var totalFields = fields.count();
            // The header row holds each field label quoted, in DisplayOrder. For example, Name and
            // Age give "Name","Age" once the trailing comma is trimmed.
            for (var f : fields.fields) {
                row += "\""+f.label+"\",";
            }
            outStr.append (AppHelper.trimChar(row, ',')+"\r\n");
            row = "";
            rs = db.query ("SELECT * FROM `"+tableName+"`" );
            var totalRecords = 0;
            while(rs.next()){
                totalRecords ++;
                // Field positions are 1-based up to the field count, and getName maps each
                // position to the column read from the current row.
                for (var fi =1; fi<= totalFields; fi++) {
                    String value = rs.getString (fields.getName(fi));
                    // Null columns become empty strings and embedded quotes are doubled. For
                    // example, He said "hi" is written as "He said ""hi""".
                    row += "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\",";
                }
                outStr.append (AppHelper.trimChar(row, ',')+"\r\n");
                row = "";
            }

            rs.resetCursor();

            response.setHeader("Pragma", "public");
            response.setHeader("Expires", "0");
            response.setHeader("Cache-Control",
                               "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Content-Length", outStr.length()+"");
            response.setHeader("Content-Type",
                               "application/force-download");
            response.setHeader("Content-Disposition",
                               "attachment; filename="+AppHelper.replaceAllIn(" ", "_", moduleName)+".csv");
            response.setHeader("Content-Description", "File Transfer");
            AppHelper.printBuilder(response.getWriter(), outStr);
            AppHelper.finishRequest();
            break;
            }
            case 3: // Delete All Records
                try {
                    // A return of -1 counts as failure. The exception is caught below, and its
                    // message is shown instead of the footer text.
                    if (db.executeUpdate(("TRUNCATE TABLE `"+tableName+"`")) == -1) {
                        throw new ConnectionException("Could not empty table:");
                    }
                    settings.setFooterBuffer(
                        "All records in the specified database table has been deleted");
                } catch (Exception ex) {
                    // Every exception is caught, so the page is still written, with the error
                    // message in place of the success text.
                    settings.setErrorMessage(ex.getMessage());
                }
                AppHelper.appendReply(outBuffer, settings, null);
                break;

            case 4:   // Delete Table
                try {
                    // The metadata row is deleted before the table is dropped, and each step
                    // throws on -1 before the later statements run.
                    if (db.executeUpdate ("delete from `shareddatabase` where  `ID`='"+tableId+"' limit 1 ") == -1) {
                        throw new ConnectionException("Could not delete table");
                    }
                    if (db.executeUpdate (("DROP TABLE `"+tableName+"`")) == -1) {
                        throw new ConnectionException("Could not delete table");
                    }
                    // Results of these cleanup deletes are not checked, so the success footer is
                    // set whatever they return.
                    db.executeUpdate ("delete  from `shareddatabase_fields` where  `TableID`="+tableId+" ");
                    db.executeUpdate ("delete  from `shareddatabase_users` where  `TableID`="+tableId+" ");

                    settings.setFooterBuffer ("Specified Custom Module has been deleted");
                } catch (Exception ex) {
                    settings.setErrorMessage(ex.getMessage());
                }
                AppHelper.appendReply(outBuffer, settings, null);
                break;

        }


        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Shared Databases - Super Task"), outBuffer, reportOperationMode);

    }

    @Override
    public String getServletInfo() {
        // Returns the same string as the servlet's registered name.
        return "CustomModule_SuperTask";
    }
}
