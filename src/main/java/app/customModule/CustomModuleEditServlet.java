/*
 * Shows and saves one custom module's settings: its name, template flag, location and per-user
 * permissions. renderPage checks the session and module access, then loads the module's
 * `shareddatabase` row. It then either renders the edit form (the default mode) or, in modes 4 and
 * 5 when `assignusers` is posted, writes the posted values back. The form posts back to the same
 * script with rpMode 5 and `assignusers`=1, so a submit always lands in the save branch. Saving
 * rewrites the module row, clears its `shareddatabase_users` rows and inserts one row per checked
 * user with that user's V/A/E/D flags. Every mode ends in writeOutput with whatever body was
 * built.
 */
package app.customModule;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both URL patterns reach the same servlet, so old `.jsp` links and the plain path render the same
 * page.
 */
@WebServlet(name = "CustomModule_Edit", urlPatterns = {"/CustomModule_Edit", "/CustomModule_Edit.jsp"})
public class CustomModuleEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws ConnectionException {
        // The session check runs first, before anything reads the request or the database.
        AppHelper.checkSession(request, response, settings, db);
        
        // Module access is checked before the module row is read or any update runs.
        AppHelper.checkModuleAccess(request, settings, db,"43", true);
        
        // scriptName defaults to the request's own script name. It is later written into HTML
        // class and id names and into the select's jQuery selectors.
        String scriptName = AppHelper.getScriptName(request);

        String bodyinfo = "";

        StringBuilder body = new StringBuilder();

        ResultSetWrapper rsQuery;
        int rpmode = AppHelper.getIntParam(request, "rpMode");

        // A posted scriptname replaces the default only if it is non-blank and made only of word
        // characters or `$`. For example, "Mod_1$" is accepted, while "a b" or "x'" leaves the
        // default in place.
        if (AppHelper.isNotBlank(AppHelper.getParam(request, "scriptname")) && AppHelper.getParam(request, "scriptname").matches("[\\w$]+")) {
            scriptName = AppHelper.getParam(request, "scriptname");
        }
         
        String A = "";
        String E = "";
        String V = "";
        String D = "";
        int tableID=AppHelper.getIntParam(request, "TableID");
        // Starts at 0 and becomes 1 below when the stored `UserIDS` is non-blank. The form uses it
        // to preselect Yes/No and decide which users div is visible. The save path overwrites it
        // from the posted UsersAttached.
        int usersAttached = 0;
        
        // Loads the module's stored settings up front, so every mode, including the save path, has
        // a table name, description, location and current user restriction to work from. An
        // unknown TableID stops the page with a "not found" message.
        rsQuery=db.query("SELECT * FROM `shareddatabase` where `ID`="+tableID);
        if (!rsQuery.next()) {
            throw new ConnectionException("Custom module not found");
        }
        // These stored values prefill the form fields. The save path does not use them.
        int useTemplate=rsQuery.getInt("UseTemplate");
        String tableName=rsQuery.getString("TableName");
        String descriptiondb=rsQuery.getString("Description");
        String locationID=rsQuery.getString("LocationID");
        if(AppHelper.isNotBlank(rsQuery.getString("UserIDS"))){
        
        usersAttached=1;
        }
        
        switch (rpmode) {
            case 1:

                break;
            case 2:

                break;
            case 3:

                break;
            // Modes 4 and 5 share the save path. Without an `assignusers` parameter nothing is
            // saved and nothing is appended to the body.
            case 4:
            case 5:
                if (AppHelper.isPresent(AppHelper.getParam(request, "assignusers"))) {
                    try {
                        if (false) throw new SQLException();
                        // initPage is called before any posted value is read.
                        AppHelper.initPage(request, db, settings);
                        int UseTemplate = AppHelper.getIntValue(request, "UseTemplate");
                        // The posted location goes through locationFilterValue with "-1". A null
                        // or empty result becomes "0", so the UPDATE always gets a number for
                        // `LocationID` rather than an empty fragment.
                        String officelocationlist = AppHelper.locationFilterValue(request, settings, db,"-1");
                        if (officelocationlist == null || officelocationlist.isEmpty() ) {
                            officelocationlist = "0";
                                    
                        }
                        
                        String descriptionvalue = AppHelper.getStringValue(request, "Description");
                        String sqlUserList = "NULL";
                        String[] usersA = null;
                        // When UsersAttached is 1 and some A[] boxes are checked, the ids are
                        // joined with commas, escaped and quoted. For example, ["3","7"] becomes
                        // '3,7'. If none are checked, usersAttached drops back to 0 and `UserIDS`
                        // stays NULL. The import and records-query servlets match this comma
                        // format with concat(',',`UserIDS`,',') like '%,id,%', and NULL passes
                        // their filter for every user.
                        usersAttached = AppHelper.getIntValue(request, "UsersAttached");
                        if (usersAttached == 1) {
                            usersA = AppHelper.getParamArray(request, "A[]");
                            if (usersA != null && usersA.length > 0) {
                                sqlUserList = "'" + AppHelper.escapeSqlString(AppHelper.joinArray(",",  usersA)) + "'";
                            } else {
                                usersAttached = 0;
                            }
                        }
                              
                        // One statement writes the description, the user list, the location and
                        // the template flag for this TableID.
                        db.executeUpdate("UPDATE `shareddatabase` SET `Description` = '" + AppHelper.escapeSqlString(descriptionvalue) + "'"
                                + ",`UserIDS` = " + sqlUserList + ""
                                + ",`LocationID`=" + officelocationlist + " "
                                + ", `UseTemplate`=" + UseTemplate
                                + " WHERE `ID` =" + tableID + "  ");

                        // The module's permission rows are deleted before the inserts, so a save
                        // replaces them instead of adding duplicates. This delete also runs when
                        // usersAttached is 0, which leaves the module with no per-user rows.
                        db.executeUpdate("delete  from `shareddatabase_users` where  `TableID`=" + tableID + " ");

                        if (usersAttached == 1) {
                            // Each checked id is parsed to an int, and only positive ids get a
                            // row. The four flags come from fields named V, A, E and D followed by
                            // the raw id string, matching the names the form gives each user's
                            // checkboxes. A checkbox is posted, with value 1, only when it is
                            // checked.
                            for (String u : usersA) {
                                int uid=AppHelper.parseIntValue(u);
                                if (uid>0) {
                                    int vr = AppHelper.getIntValue(request, "V"+u);
                                    int ar = AppHelper.getIntValue(request, "A"+u);
                                    int er = AppHelper.getIntValue(request, "E"+u);
                                    int dr = AppHelper.getIntValue(request, "D"+u);
                                     
                                    db.executeUpdate("insert into `shareddatabase_users` set `TableID`=" + tableID + ""
                                            + ",`UID`=" + uid + ""
                                            + ",`A`=" + ar + ""
                                            + ",`E`=" + er + ""
                                            + ",`D`=" + dr + ""
                                            + ",`V`=" + vr + "");
                                }
                            }
                        }

                        
                        // This success message is set only if every statement above completed. An
                        // exception skips it and lands in one of the catches.
                        settings.setHeaderBuffer("Module Info saved");
                        
                    } catch (SQLException e) {
	        			// SQL errors are logged with the last query and this servlet's name. Any
	        			// other exception only has its message put in the footer buffer.
	        			AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception ex) {
                        settings.setFooterBuffer(ex.getMessage());
                    }
                    // appendReply runs after the try, so the body gets the outcome message whether
                    // the save succeeded or failed.
                    AppHelper.appendReply(body,  settings,  null);
                }
                break;
             
            default:
                // The hidden rpMode is 5, so submitting this form goes to the save branch.
                AppHelper.appendHiddenFields(body, settings, scriptName, "rpMode", "5");
                AppHelper.appendHiddenScript(body, scriptName, settings);
                 
                 

                // These hidden fields make the submit pass the `assignusers` check and target the
                // same module id that was loaded.
                AppHelper.appendRaw(body, "<input name=\"assignusers\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"TableID\" type=\"hidden\"  value=\"" + (tableID) + "\" />"
                        + "");

                AppHelper.appendTextField(body, settings, "Description", descriptiondb, AppHelper.translate(settings, "Module Name"), 100);
            
            // The box starts checked only when the stored UseTemplate is exactly 1.
            AppHelper.appendCheckboxField(body, 
                settings, 
                "UseTemplate", 
                "1", 
                "0", 
                useTemplate==1 ? true : false, 
                "Use Custom Template for record display", 
                null, 
                new String[]{});
                    // The location note and picker appear only when the multi-office-location
                    // setting is 1. The picker is preset to the module's stored LocationID.
                    if (settings.getMultiOfficeLocation() == 1) {
                      AppHelper.appendRaw(body, "<hr/><div class=\"callout callout-info\"><p>" + AppHelper.translate(settings,"If the module is to be used only in a particular") + " " + settings.getOfficeLocationLabel() + " " + AppHelper.translate(settings,"then select it") + "</p>"
                                + "</div>");

                         AppHelper.appendLocationPicker(body, settings, locationID, "-1");

                         
                    }
                    AppHelper.appendRaw(body, "<hr/><div class=\"callout callout-info\"><p>" + AppHelper.translate(settings,"If the module is to be used only by specific") + " " + settings.getUserLabel() + "s " + AppHelper.translate(settings,"then specify all the allowed") + " " + settings.getUserLabel() + "s " + AppHelper.translate(settings,"and the actions they are allowed to do") + "</p>"
                            + "</div>");
                    // The onchange handler hides every element with the scriptName+"AddUsers" class, then
                    // shows the one whose id ends in the chosen value, 0 or 1. The two divs below
                    // must keep those ids.
                    AppHelper.appendLabeledRow(body, 
                                    settings, 
                                    AppHelper.translate(settings,"To be used by only specific") + " " + settings.getUserLabel() + "(s)", new StringBuilder()
                                    .append("<select class=\"form-control\"  name=\"UsersAttached\"  onchange=\" $('.")
                                    .append(scriptName).append("AddUsers').hide(); $('#")
                                    .append(scriptName).append("AddUsers'+this.value).show();\" >")
                                    .append("<option value=\"0\"  ").append(usersAttached == 0 ? "selected" : "").append(" >").append(AppHelper.translate(settings,"No")).append("</option>")
                                    .append("<option value=\"1\" ").append(usersAttached == 1 ? "selected" : "").append(" > ").append(AppHelper.translate(settings,"Yes")).append("</option>")
                                    .append("     </select>").toString());

                    // The AddUsers0 div is empty, and the AddUsers1 div wraps the user table.
                    // Their initial display comes from usersAttached, so the visible div matches
                    // the preselected option. The AddUsers1 div is left open here and closed after
                    // the table.
                    AppHelper.appendRaw(
                            body, 
                            "<div class=\"" + scriptName + "AddUsers\"" + " style=\"" + (usersAttached == 0 ? "" : "display:none;") + "\" id=\"" + scriptName + "AddUsers0" + "\"></div>"
                                   + "<div class=\"" + scriptName + "AddUsers\"" + " style=\"" + (usersAttached == 1 ? "" : "display:none;") + "\" id=\"" + scriptName + "AddUsers1" + "\">"
                        );
                                    
                                    AppHelper.appendRaw(
                                            body, 
                                            "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead>"
                                            + "<tr><th>" + AppHelper.translate(settings,"Allowed") + "</th>"
                                            + "<th st=\"1\">ID</th>"
                                            + "<th st=\"0\">" + AppHelper.translate(settings,"Name") + "</th>"
                                            + "<th>" + AppHelper.translate(settings,"View Records") + "</th>"
                                            + "<th>" + AppHelper.translate(settings,"Add Records") + "</th>"
                                            + "<th>" + AppHelper.translate(settings,"Edit Records") + "</th>"
                                            + "<th>" + AppHelper.translate(settings,"Delete Records") + "</th>"
                                            + "</tr>"
                                            + "</thead>"
                                            + "<tbody>");

                                    // Every enabled user with a staff record is listed. The left
                                    // join attaches this module's permission row if one exists, so
                                    // users without a row still appear. `Allowed` is 1 only when a
                                    // matching row has a UID above 0.
                                    String sqlQuery = "  select "
                                            + " `users`.`UID` "
                                            + "  ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName` "
                                            + " ,`shareddatabase_users`.`UID`>0 as `Allowed`"
                                            + ",`A`"
                                            + ",`E`"
                                            + ",`D`"
                                            + ",`V` "
                                            + "from `users` "
                                            + "join `staff` on `users`.`StaffID`=`staff`.`ID` and `users`.`Enabled`=1 "
                                            + "left join `shareddatabase_users` on `shareddatabase_users`.`UID`=`users`.`UID` "
                                            + "and `shareddatabase_users`.`TableID`=" + tableID + "";
                                    ResultSetWrapper rs1 = db.query(sqlQuery + " order by `UID` asc ");
                                     
                                    // Each user row's A[] checkbox carries the UID as its value,
                                    // and the checked ones become the list read on save. The four
                                    // flag checkboxes are named by letter plus UID. The full name
                                    // is HTML-escaped; the numeric UID is written as is.
                                    while (rs1.next()) {
                                        AppHelper.appendRaw( 
                                                body, 
                                                "<tr>"
                                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A[]\" " + (rs1.getInt("Allowed") == 1 ? "checked" : "") + " value=\"" + rs1.getString("UID") + "\"/>"
                                                + "</td><td>" + (rs1.getString("UID")) + "</td>"
                                                + "<td>" + AppHelper.escapeHtml(rs1.getString("FullName")) + "</td>"
                                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"V" + rs1.getString("UID") + "\" " + (rs1.getInt("V") == 1 ? "checked" : "") + " value=\"1\"/>"
                                                + "</td>"
                                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A" + rs1.getString("UID") + "\" " + (rs1.getInt("A") == 1 ? "checked" : "") + " value=\"1\"/>"
                                                + "</td>"
                                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"E" + rs1.getString("UID") + "\" " + (rs1.getInt("E") == 1 ? "checked" : "") + " value=\"1\"/>"
                                                + "</td>"
                                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"D" + rs1.getString("UID") + "\" " + (rs1.getInt("D") == 1 ? "checked" : "") + " value=\"1\"/>"
                                                + "</td>"
                                                + "</tr>"
                                        ) ;
                                    }

                                    // This closes the table and its scroll div. The next append
                                    // closes the AddUsers1 div opened above.
                                    AppHelper.appendRaw( 
                                            body, 
                                            "</tbody></table></div>") ;
                                    AppHelper.appendRaw( 
                                            body, 
                                            "</div>") ;
                                    

                        
                         
                AppHelper.defaultDataEntryFormFooter(body, settings, scriptName);
                break;
        }

        // Every mode, including the save branch, is written out through the same call under the
        // "Custom Module - Add/Remove Users" title, with rpmode passed along.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings,"Custom Module") + " - " + AppHelper.translate(settings,"Add/Remove Users"),body, rpmode, false);

    }

    @Override
    public String getServletInfo() {
        // This name is also passed to logSqlErrorNamed when a save fails with a SQL error.
        return "CustomModule_Edit";
    }

}
