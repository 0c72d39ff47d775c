/*
 * Lets a user who passes the session and module checks view and change the columns of one custom
 * module's data table, chosen by TableID and looked up in shareddatabase. rpMode picks the path:
 * modes 4 and 5 handle small AJAX calls that either set one flag of a field or drop a column. Any
 * mode other than 1 to 5 first applies a posted add-field or edit-field form, then renders the
 * field list, an add form, a hidden edit form and the JavaScript that connects them. Every write
 * checks the CSRF token first. Each column change runs as ALTER TABLE on the module table and is
 * mirrored in shareddatabase_fields, which the page reads back to list the fields.
 */
package app.customModule;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.Set;

/**
 * The "Structure Modification" Module
 *
 */
@WebServlet(name = "CustomModule_StructureEdit", urlPatterns = {"/CustomModule_StructureEdit", "/CustomModule_StructureEdit.jsp"})
public class StructureEditServlet extends BaseServlet {

    // Column names of shareddatabase_fields that the efp flag update may write. fu is spliced into
    // the UPDATE as a column name, so only these five names can reach that SQL. The checkboxes and
    // display-order inputs in the rendered table send exactly these names.
    private static final Set<String> FIELD_FLAG_COLUMNS = Set.of("Required", "Editable", "Searchable", "ShowinView", "DisplayOrder");

    // Builds the whole response in one StringBuilder, which writeOutput emits at the end for every
    // mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws ConnectionException, SQLException {
        // Both checks run before any parameter is used or any query runs, so every branch below
        // assumes an accepted session and access to module "43".
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "43", true);
        String scriptName = AppHelper.getScriptName(request), fp;
        StringBuilder builder = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // A caller-supplied scriptname replaces the default prefix only if it has nothing but word
        // characters or '$'. For example, "abc_1$" is taken and "a-b" keeps the default. The
        // prefix is spliced into element ids and JavaScript function names below.
        if (AppHelper.isNotBlank(fp = AppHelper.getParam(request, "scriptname")) && fp.matches("[\\w$]+")) {
            scriptName = fp;
        }
        String T = "", val = "", s, u, objectName = "";
        int tableId = AppHelper.getPositiveIntParam(request, "TableID");
        // A TableID of 0 stops the request before any query runs.
        if (tableId == 0) {
            throw new ConnectionException("Table ID not given");
        }
        // The module row supplies tableName, the physical table altered below, and description,
        // which appears in the delete confirmation alert.
        ResultSetWrapper ersw = db.query("SELECT * FROM `shareddatabase` where `ID`=" + tableId);
        // An unknown TableID ends the request with an error instead of altering a table with a
        // null name.
        if (!ersw.next()) {
            throw new ConnectionException("Custom module not found");
        }
        // tableName goes between backticks in the ALTER statements without further escaping, so it
        // must be a plain table name.
        String tableName = ersw.getString("TableName");
        String description = ersw.getString("Description");
        ersw.getString("LocationID");

        // rpMode 0 and any value above 5 take the default path. Modes 1 to 3 add nothing, and the
        // empty builder still goes through writeOutput.
        switch (rpMode) {
            case 1:
                break;

            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Handles the AJAX calls sent by the flag checkboxes and the display-order input
                // in the field table, which pass efp=1 and rpMode=5.
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "efp"))) {
                    try {
                        if (false) throw new SQLException();
                        AppHelper.checkCsrfToken(request, db, settings);
                        String fn = AppHelper.getStringParam(request, "fn");
                        String fu = AppHelper.getStringParam(request, "fu");
                        String val_ = AppHelper.getStringParam(request, "val");

                        // A missing or unknown column name throws ConnectionException. The generic
                        // catch below turns it into a footer message, and no UPDATE runs.
                        if (fu == null || !FIELD_FLAG_COLUMNS.contains(fu)) {
                            throw new ConnectionException("wrong entry");
                        }
                        // fn and val are escaped with escapeSqlString before being quoted. For
                        // example, fu=Required, val=1 and fn=Fab12cd34 give SET `Required` = '1'
                        // for that field of this table only.
                        db.executeUpdate("UPDATE `shareddatabase_fields` SET `" + fu + "` = '" + escapeSqlString(val_) + "'" + " where " + "`TableID`='" + tableId + "'" + " and `FieldName` = '" + escapeSqlString(fn) + "'  ");

                    } catch (SQLException e) {
                        AppHelper.logSqlError(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        settings.setFooterBuffer(e.getMessage());
                    }
                    // The reply is appended whether the update worked or failed; on failure,
                    // settings already holds what the catch blocks recorded.
                    AppHelper.appendReply(builder, settings, null);
                }
                // Handles the $.post sent by deldatasourcefield in the page script, which passes
                // deletefield=1, the field name and rpMode 5.
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "deletefield"))) {
                    s = "";
                    try {
                        if (false) throw new SQLException();
                        AppHelper.checkCsrfToken(request, db, settings);
                        // Two forms of the same parameter are used: the text-param value matches
                        // the metadata row, while the raw value with each backtick doubled names
                        // the column. For example, a`b becomes `a``b`.
                        String fieldName = AppHelper.getTextParam(request, "Field"); //deletion
                        // The column is dropped before its metadata row is deleted. If the DROP
                        // throws, the delete is skipped and the metadata row stays.
                        db.executeUpdate("ALTER TABLE `" + tableName + "` DROP `" + AppHelper.getParamValue(request, "Field").replace("`", "``") + "`");
                        db.executeUpdate("delete  from `shareddatabase_fields` where  `TableID`='" + tableId + "' and  `FieldName`= '" + fieldName + "'");
                        // Status="1" is the only value the page script treats as success; it then
                        // alerts and removes the table row.
                        s = "<reply ";
                        s += "Status=\"1\" ";
                        s += "Msg=\"Specified Field Deleted\" ";
                        s += " />";
                    } catch (SQLException e) {
                        // On an SQL error, s stays empty, so no reply element is written and the
                        // script shows its generic server error alert.
                        AppHelper.logSqlError(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        // Any other failure, such as a failed CSRF check, gives Status="0" with
                        // the exception message in Error and Msg; the script shows Error.
                        s = "<reply ";
                        s += "Status=\"0\" ";
                        u = e.getMessage();
                        s += "Error=\"" + u + "\" ";
                        s += "Msg=\"" + u + "\" ";
                        s += " />";
                    }
                    AppHelper.appendString(builder, s);
                    // The reply is finished here, before the method's closing writeOutput call.
                    AppHelper.finishResponse(response, builder);

                }
                break;
            default: {
                //[begin] save datasource changes
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "addfieldstotable"))) {//insert new field
                    // Runs when the add form, marked by its hidden addfieldstotable input, is
                    // posted.
                    try {
                        if (false) throw new SQLException();
                        AppHelper.checkCsrfToken(request, db, settings);
                        String fieldName = AppHelper.getTextParam(request, "FieldName");
                        // FieldName comes from the add form's hidden input, generated as "F" plus
                        // an 8-character hash. It is the column name, and FieldLabel is what users
                        // see.
                        String column = AppHelper.getParamValue(request, "FieldName").replace("`", "``");
                        String fieldLabel = AppHelper.getTextParam(request, "FieldLabel");
                        int dataType = AppHelper.getIntValue(request, "DataType");
                        String listValues = AppHelper.getTextParam(request, "ListValues");
                        String fieldHint = AppHelper.getTextParam(request, "FieldHint");
                        String fieldGroup = AppHelper.getTextParam(request, "FieldGroup");
                        String required = AppHelper.getTextParam(request, "Required");
                        String editable = AppHelper.getTextParam(request, "Editable");
                        String searchable = AppHelper.getTextParam(request, "Searchable");
                        String showInView = AppHelper.getTextParam(request, "ShowinView");
                        // Only types 4 and 15 keep list values. The text is split on "_", each
                        // item is trimmed and joined with commas, and the leading comma is
                        // removed. For example, " a_ b " gives ",a,b" and then "a,b". Other types
                        // store an empty list.
                        if (dataType == 4 || dataType == 15) {
                            String[] ss = listValues.split("_");
                            s = "";
                            for (String item : ss) {
                                s += "," + AppHelper.trimString(item);
                            }
                            listValues = AppHelper.removeLeading(s, ',');
                        } else {
                            listValues = "";
                        }
                        // The SQL column type for the chosen numeric type code comes from
                        // FieldList.sqlColumnType.
                        String qd = FieldList.sqlColumnType(dataType);

                        // A result of -1 counts as failure. The metadata insert runs only after
                        // the column exists, because an exception skips it.
                        if (db.executeUpdate(" ALTER TABLE `" + tableName + "` ADD `" + column + "` " + qd + "  ") == -1) {
                            throw new ConnectionException("Could Not Alter Table Reason: ");
                        }
                        // DisplayOrder is not set here; it is changed later through the efp path.
                        db.executeUpdate("insert  into `shareddatabase_fields` set  `TableID`='" + tableId + "'" + ",`FieldName`= '" + fieldName + "'" + ",`FieldLabel`= '" + fieldLabel + "'" + ",`DataType`= '" + dataType + "'" + ",`FieldHint`= '" + fieldHint + "'" + ",`FieldGroup`= '" + fieldGroup + "'" + ",`Required`= '" + required + "'" + ",`Editable`= '" + editable + "'" + ",`Searchable`= '" + searchable + "'" + ",`ShowinView`= '" + showInView + "'" + ",`ListValues`= '" + listValues + "'");
                        settings.setHeaderBuffer("Specified Field added");
                    } catch (SQLException e) {
                        AppHelper.logSqlError(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        settings.setFooterBuffer(e.getMessage());
                    }

                }

                // Runs when the edit form, which editdatasourcefield fills in and shows, is posted
                // with its hidden edittablefields input.
                if (AppHelper.isNotNullString(AppHelper.getParam(request, "edittablefields"))) {//update existing field

                    try {
                        if (false) throw new SQLException();
                        AppHelper.checkCsrfToken(request, db, settings);
                        String fieldName = AppHelper.getTextParam(request, "FieldName");
                        String column = AppHelper.getParamValue(request, "FieldName").replace("`", "``");
                        String fieldLabel = AppHelper.getTextParam(request, "FieldLabel");
                        int dataType = AppHelper.getIntValue(request, "DataType");
                        // DataTypeOld is set by the script to the field's type when the form
                        // opened. For example, old 1 and new 1 leave the column alone and update
                        // only the metadata.
                        int dataTypeOld = AppHelper.getIntValue(request, "DataTypeOld");
                        String listValues = AppHelper.getTextParam(request, "ListValues");
                        String fieldHint = AppHelper.getTextParam(request, "FieldHint");
                        String fieldGroup = AppHelper.getTextParam(request, "FieldGroup");

                        if (dataType == 4 || dataType == 15) {
                            String[] ss = listValues.split("_");
                            s = "";
                            for (String item : ss) {
                                s += "," + AppHelper.trimString(item);
                            }
                            listValues = AppHelper.removeLeading(s, ',');
                        } else {
                            listValues = "";
                        }
                        String qd = FieldList.sqlColumnType(dataType);
                        if ((dataType != dataTypeOld)) {
                            // CHANGE gives the same column name on both sides, so only its type is
                            // redefined.
                            if (db.executeUpdate(" ALTER TABLE `" + tableName + "` CHANGE `" + column + "` `" + column + "` " + qd + "  ") == -1) {
                                throw new ConnectionException("Could Not Alter Table Reason: ");
                            }
                        }
                        // The Required, Editable, Searchable and ShowinView flags are not part of
                        // this update; only the efp path changes them.
                        s = "update `shareddatabase_fields` set   `FieldLabel`= '" + fieldLabel + "'" + ",`DataType`= '" + dataType + "'" + ",`FieldHint`= '" + fieldHint + "'" + ",`FieldGroup`= '" + fieldGroup + "'" + ",`ListValues`= '" + listValues + "'" + " where " + "`TableID`='" + tableId + "'" + " and `FieldName`= '" + fieldName + "'";
                        db.executeUpdate(s);

                        settings.setHeaderBuffer("Specified Field updated");

                    } catch (SQLException e) {
                        AppHelper.logSqlError(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        settings.setFooterBuffer(e.getMessage());
                    }

                }

                //[end] save datasource changes
                AppHelper.appendString(builder, "<div id=\"" + scriptName + "exisitngfields\" >" + "" + "<h3>" + AppHelper.translate(settings, "Existing Fields") + "</h3>" + "<div class=\"scrolldiv table-responsive\">" + "<table class=\"table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>" + "<th></th>" + "<th>" + AppHelper.translate(settings, "Field Name") + "</th>" + "<th>" + AppHelper.translate(settings, "Data Type") + "</th>" + "<th>" + AppHelper.translate(settings, "List Values") + "</th>" + "<th>" + AppHelper.translate(settings, "Hint") + "</th>" + "<th>" + AppHelper.translate(settings, "Group") + "</th>" + "<th>" + AppHelper.translate(settings, "Compulsory") + "</th>" + "<th>" + AppHelper.translate(settings, "Editable") + "</th>" + "<th>" + AppHelper.translate(settings, "Searchable") + "</th>" + "<th>" + AppHelper.translate(settings, "Show In Views") + "</th>" + "<th>" + AppHelper.translate(settings, "Display Order") + "</th>" + "</tr>" + "             </thead>" + "<tbody>");
                // Fields are listed by group, then display order, then type, and FieldList turns
                // the rows into entries with a type name per field.
                ersw = db.query("select *  from `shareddatabase_fields` where  `TableID`='" + tableId + "' order by `FieldGroup` asc, `DisplayOrder` asc ,`DataType` asc");
                FieldList fields = new FieldList(ersw, settings);

                for (FieldEntry field : fields.fields) {

                    // Entries with index 0 get no row, so this page can neither edit nor delete
                    // them.
                    if (field.index == 0) {
                        continue;
                    }
                    // Values passed to the edit and delete functions are JS-escaped, then
                    // HTML-escaped, because they sit in quoted strings inside an onclick
                    // attribute. Each checkbox sends an efp call with its column in fu, rpMode=5,
                    // the session's CSRF token and val 1 or 0. The display-order box sends its
                    // typed text.
                    AppHelper.appendString(builder, ("<tr   ><td>\n" + "<a onclick=\"$(this).parent().parent().remove();  " + scriptName + "editdatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(field.name)) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(field.label)) + "','" + field.dataType + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(field.listValues)) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(field.hint)) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(field.group)) + "');\" " + "                title=\"Edit Field: " + AppHelper.escapeHtml(field.label) + "\" >" + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>" + "<a  onclick=\"" + scriptName + "deldatasourcefield(this,'" + AppHelper.escapeHtml(AppHelper.escapeJsString(field.name)) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(field.label)) + "');\" title=\"Delete Field: " + AppHelper.escapeHtml(field.label) + "\" >" + "<i class=\"taskicon red fa fa-times \"  />" + "</a>" + "</td>" + "<td>" + AppHelper.escapeHtml(field.label) + "</td>" + "<td>" + field.typeName + "</td>" + "<td>" + AppHelper.escapeHtml(field.listValues) + "</td>" + "<td>" + AppHelper.escapeHtml(field.hint) + "</td>" + "<td>" + AppHelper.escapeHtml(field.group) + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Required&rpMode=5&fn=" + field.name + "&TableID=" + tableId + "&" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "&val='+(this.checked?1:0))\" " + (field.required ? " checked " : "") + " /></td>" + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Editable&rpMode=5&fn=" + field.name + "&TableID=" + tableId + "&" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "&val='+(this.checked?1:0))\" " + (field.editable ? " checked " : "") + " /></td>" + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Searchable&rpMode=5&fn=" + field.name + "&TableID=" + tableId + "&" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "&val='+(this.checked?1:0))\" " + (field.searchable ? " checked " : "") + " /></td>" + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=ShowinView&rpMode=5&fn=" + field.name + "&TableID=" + tableId + "&" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "&val='+(this.checked?1:0))\" " + (field.shownInView ? " checked " : "") + " /></td>" + "<td><input type=\"text\"  value=\"" + field.displayOrder + "\" onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=DisplayOrder&rpMode=5&fn=" + field.name + "&TableID=" + tableId + "&" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>" + "</tr>"));
                }       //loop for fields
                // Closes the field table and opens the add form, posted back to this servlet.
                AppHelper.appendString(builder, "</tbody></table></div></div><hr/>"
                        + "             <form id=\"" + scriptName + "editid\"   targetcontainer=\"1\" action=\"CustomModule_StructureEdit.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint \" >" + "");

                //form fields
                //hidden fields
                AppHelper.appendHiddenFields(builder, scriptName, settings);
                // The hidden addfieldstotable input triggers the add branch. The generated
                // FieldName means the user never picks the column name.
                AppHelper.appendString(builder, "<h3>" + AppHelper.translate(settings, "Add Field") + "</h3>" + "    <input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />" + "    <input name=\"TableID\" type=\"hidden\"  value=\"" + tableId + "\" />" + "    <input name=\"FieldName\" type=\"hidden\"  value=\"F" + (AppHelper.randomHash(8)) + "\" />");

                AppHelper.appendTextInputMaxLength(builder, settings, "FieldLabel", "", AppHelper.translate(settings, "Field Name"), 64);

                AppHelper.writeLabeledFormGroupStart(builder, settings, AppHelper.translate(settings, "Data Type"));
                // The list-values block is shown only for types 4 and 15, the same codes for which
                // the server keeps list values.
                AppHelper.appendString(builder, "<select class=\"form-control\"   name=\"DataType\" required  onchange=\"if(this.value==4 || this.value==15) $('#" + scriptName + "listvaluesadd').show(); else $('#" + scriptName + "listvaluesadd').hide();\" >" + "<option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>");
                // Array positions are type codes, and empty names are skipped. For example, if
                // td[2] is empty, no option 2 is offered.
                String[] td = FieldList.typeNames(settings);
                for (int i = 0; i < td.length; i++) {
                    if (!td[i].isEmpty()) {
                        AppHelper.appendString(builder, "<option value=\"" + i + "\">" + td[i] + "</option>");
                    }
                }
                AppHelper.appendString(builder, "</select>");
                AppHelper.writeFormGroupEnd(builder, settings);
                AppHelper.appendString(builder, "<div id=\"" + scriptName + "listvaluesadd\">");
                // The list-values textarea accepts up to 65000 characters.
                AppHelper.appendTextArea(builder, settings, "ListValues", "", AppHelper.translate(settings, "List Values(Separated by coma)"), null, false, new String[]{"maxlength", "65000", "rows", "3"});
                AppHelper.appendString(builder, "</div>");
                AppHelper.appendTextInputMaxLength(builder, settings, "FieldHint", "", AppHelper.translate(settings, "Field Hint"), 30);
                AppHelper.appendTextInputMaxLength(builder, settings, "FieldGroup", "", AppHelper.translate(settings, "Field Group"), 64);
                // Each toggle posts "1" when on and "0" when off, the values stored by the add
                // branch.
                AppHelper.appendToggleCheckbox(builder, settings, "Required", "1", "0", false, "Compulsory during record entry", null, new String[]{});
                AppHelper.appendToggleCheckbox(builder, settings, "Editable", "1", "0", true, "Editable during record edit", null, new String[]{});
                AppHelper.appendToggleCheckbox(builder, settings, "Searchable", "1", "0", true, "Searchable during record view", null, new String[]{});
                AppHelper.appendToggleCheckbox(builder, settings, "ShowinView", "1", "0", true, "Show in records view", null, new String[]{});
                //submit button
                AppHelper.appendString(builder, "    <p class='right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Save  Field\" /></p>    </form>     <form style=\" display: none;\" id=\"" + scriptName + "editfiled\" targetcontainer=\"1\"   action=\"CustomModule_StructureEdit.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint \" >" + "");
                //form fields
                //hidden fields
                AppHelper.appendHiddenFields(builder, scriptName, settings);
                // The hidden FieldName and DataTypeOld inputs carry ids so editdatasourcefield can
                // fill them in before the form is shown.
                AppHelper.appendString(builder, "<h3>" + AppHelper.translate(settings, "Edit Specified Field") + "</h3>" + "    <input name=\"edittablefields\" type=\"hidden\" value=\"1\" />" + "    <input name=\"TableID\" type=\"hidden\"  value=\"" + tableId + "\" />" + "    <input name=\"FieldName\" type=\"hidden\"  value=\"\" id=\"" + scriptName + "FieldName_\" />" + "    <input name=\"DataTypeOld\" type=\"hidden\"  value=\"\" id=\"" + scriptName + "DataTypeOld_\" />");

                AppHelper.appendTextInputMaxLengthWithId(builder, settings, "FieldLabel", "", AppHelper.translate(settings, "Field Name"), scriptName + "FieldLabel_", 64);
                AppHelper.writeLabeledFormGroupStart(builder, settings, AppHelper.translate(settings, "Data Type"));
                // The id lets the script set the current type and fire change, so the list-values
                // block matches that type.
                AppHelper.appendString(builder, "<select class=\"form-control\"   name=\"DataType\" required id=\"" + scriptName + "DataType_\"" + " onchange=\"if(this.value==4 || this.value==15) $('#" + scriptName + "listvaluesedit').show(); else $('#" + scriptName + "listvaluesedit').hide();\" >" + "<option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>");

                // Offers the same type codes as the add form, reusing td.
                for (int i = 0; i < td.length; i++) {
                    if (!td[i].isEmpty()) {
                        AppHelper.appendString(builder, "<option value=\"" + i + "\">" + td[i] + "</option>");
                    }
                }
                AppHelper.appendString(builder, "</select>");

                AppHelper.writeFormGroupEnd(builder, settings);
                AppHelper.appendString(builder, "<div id=\"" + scriptName + "listvaluesedit\">");
                // The id lets editdatasourcefield load the stored list values into this textarea.
                AppHelper.appendTextArea(builder, settings, "ListValues", "", AppHelper.translate(settings, "List Values(Separated by coma)"), null, false, new String[]{"maxlength", "65000", "rows", "3", "id", scriptName + "ListValues_"});
                AppHelper.appendString(builder, "</div>");
                AppHelper.appendTextInputMaxLengthWithId(builder, settings, "FieldHint", "", AppHelper.translate(settings, "Field Hint"), scriptName + "FieldHint_", 30);
                AppHelper.appendTextInputMaxLengthWithId(builder, settings, "FieldGroup", "", AppHelper.translate(settings, "Field Group"), scriptName + "FieldGroup_", 64);
                //submit button

                AppHelper.appendString(builder, "    <p class='right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Save Edited Field\" /></p>" + "    </form>" + "    <script>" + "        \n" + "         function " + scriptName + "editdatasourcefield(fieldname,fieldlabel,datatype,listvalues,fieldhint,fieldgroup)\n" + "         {" + "           $('#" + scriptName + "exisitngfields').hide();\n" + "           $('#" + scriptName + "editid').hide();\n" + "            $('#" + scriptName + "editfiled').show();\n" + "$$('" + scriptName + "FieldName_').value=fieldname;\n" + "$$('" + scriptName + "FieldLabel_').value=fieldlabel;\n" + "$$('" + scriptName + "DataType_').value=datatype;\n" + "$$('" + scriptName + "DataTypeOld_').value=datatype;\n" + "$$('" + scriptName + "FieldHint_').value=fieldhint;\n" + "$$('" + scriptName + "FieldGroup_').value=fieldgroup;\n" + "$$('" + scriptName + "ListValues_').value=listvalues;\n" + "$('#" + scriptName + "DataType_').change();\n" + " " + "         }\n" + "       \n" + "     function " + scriptName + "deldatasourcefield(ele,field,fieldlabel)\n" + "     {\n" + "            if(confirm('Are you sure you want to delete the Field Coloum: '+fieldlabel+'? \\nthis will delete the entire data in that coloum for all records in the module'))\n" + "            {\n" + "             var     obj={\n" + "\t\tTableID:'" + tableId + "'," + "                " + settings.csrfTokenName + ":'" + settings.csrfTokenValue + "'," + "                Field:field," + "                save:1," + "                deletefield:'1'," + "                rpMode:'5'" + "                 }\n" + "                $.post('CustomModule_StructureEdit.jsp', obj,\n" + "                          function(data)\n" + "                          {" + "                                var root = data.getElementsByTagName('reply').item(0);" + "                                if(root!=null)" + "                                {" + "                                      var  status=root.getAttribute('Status');" + "                                        if(status!=\"1\")" + "                                        {" + "                                                pU.showErrorAlert(root.getAttribute('Error'));\n" + "                                               if(status==-1) pU.showScreenLoginLock();\n" + "                                                return;\n" + "                                        }\n" + "                                        alert('Specified coloum in module: " + description + " deleted');\n" + "                               $(ele).parent().parent().remove();" + "                                }" + "                                else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n" + "                    },\"xml\" " + "                  );\n" + "            }\n" + "     }\n" + "    </script>");
                // The script above defines editdatasourcefield, which hides the field list and add
                // form, shows the edit form and fills its inputs, setting DataType and DataTypeOld
                // alike. It also defines deldatasourcefield, which asks for confirmation, then
                // posts deletefield with rpMode 5 and the CSRF token, and removes the row only
                // when the reply's Status is "1".
                break;
            }       //end default
        }       //end switch

        // Runs for every mode, including 1 to 3, which leave the builder empty.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Custom Module - Modify Structure"), builder, rpMode, false);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Also passed as the source name to logSqlError in each SQL catch block.
        return "CustomModule_StructureEdit";
    }

    private static String escapeSqlString(String value) {
        // A null value becomes an empty string, so the quoted SQL literal is ''.
        if (value == null) {
            return "";
        }
        // The extra 8 characters leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each special character is replaced by a backslash escape. For example, O'Neil
            // becomes O\'Neil, and a backslash becomes two backslashes.
            switch (c) {
                case '\0': sb.append("\\0"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Character 26 (Ctrl-Z) is written as the two characters \Z.
                case '\032': sb.append("\\Z"); break;
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
