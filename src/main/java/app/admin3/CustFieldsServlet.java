/*
 * Manages the extra columns of the `staff_cust` table and the matching definition rows in
 * `staff_cust_fields`, keyed by `FieldName`. The `rpMode` request value picks the work. Modes 4
 * and 5 run whichever action flags are set: delete a column, add columns, rename or redefine
 * columns, update one definition value, or list the definitions as an HTML table. Any other mode
 * except 1–3 renders the forms and a client script, and that script calls back with `rpMode=5` for
 * its actions. Every branch appends to one `StringBuilder`, which goes to `writeOutput` after the
 * switch; the header and footer buffers in `settings` carry status messages into `appendReply`.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Registered under both the bare path and the `.jsp` form, because the generated script posts to
 * and fetches from the `.jsp` URL.
 */
@WebServlet(name = "Admin_Sett_CustFields2", urlPatterns = {"/Admin_Sett_CustFields2", "/Admin_Sett_CustFields2.jsp"})
public class CustFieldsServlet extends BaseServlet {
    // Checks the session and module access first, then fills `xmlBuilder` according to `rpMode`.
    // Every case that returns normally ends at the single `writeOutput` call below.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        // The access check runs before any request parameter is read, so no action block below
        // runs for a caller who fails it.
        AppHelper.checkModuleAccess(request, settings, db, "182", true);

        String scriptName = AppHelper.getScriptName(request);
        StringBuilder xmlBuilder = new StringBuilder();
        // Values 1–3 produce no body, 4 and 5 run the action blocks, and every other value falls
        // to `default` and renders the page shell.
        int page = AppHelper.getIntParam(request, "rpMode");
        // `tableName` holds the data columns themselves, while `staffFieldsTable` holds one
        // descriptive row per column (label, type, length, list values, search/view flags, display
        // order).
        String tableName = "staff_cust";
        String staffFieldsTable = "staff_cust_fields";
        // Used only in the activity-log text of each action.
        String moduleName = settings.getStaffLabel() + " Add Fields";

        switch (page) {
            // These modes add nothing, so `writeOutput` receives an empty builder.
            case 1:
            case 2:
            case 3:
            {
                break;
            }

            // The flag checks below are independent `if` blocks, not `else if`. A request that
            // sets several flags runs each matching block in this order, and all of them append to
            // the same builder.
            case 4:
            case 5:
            {

                // Drops the column first and then deletes its definition row. If the `ALTER`
                // throws, the `DELETE` never runs. The result is a self-closing `reply` element
                // whose `Status` attribute the delete callback in the page script checks.
                if (AppHelper.isTrue(AppHelper.getParam(request, "deletefield"))) {
                    String output = "";
                    try {
                        // Keeps the `SQLException` catch below legal Java even when no call in the
                        // block declares that checked exception.
                        if (false) throw new SQLException();
                        String fieldName = AppHelper.getParamRaw(request, "Field");
                        if (AppHelper.isBlank(fieldName)) {
                            // `ConnectionException` serves here as a plain validation error. The
                            // generic catch turns it into `Status="0"`, and the message is
                            // repeated in both `Error` and `Msg`.
                            throw new ConnectionException("No Field  Provided");
                        }
                        // The name is backtick-quoted for the `ALTER` and single-quote-quoted for
                        // the `DELETE`. For example, a field named ``a`b`` is written as ```
                        // `a``b` ``` in the first statement and as `'a`b'` in the second.
                        db.executeUpdate("ALTER TABLE `" + tableName + "` DROP " + quoteIdentifier(fieldName));
                        db.executeUpdate("DELETE FROM `" + staffFieldsTable + "` WHERE `FieldName` = " + quoteLiteral(fieldName) + " ");

                        AppHelper.logActivity(request, settings, db, AppHelper.translate(settings, "Removed") + " " + AppHelper.translate(settings, "Field") + " " + fieldName + " " + AppHelper.translate(settings, "from") + ":" + moduleName);
                        settings.setHeaderBuffer("Specified Field  Deleted");
                        output = "<reply ";
                        output += "Status=\"1\" ";
                        output += "Msg=\"Specified Field  Deleted\" ";
                        output += " />";

                    } catch (SQLException e) {
                        // On an SQL error only the log is written. `output` stays empty, so no
                        // `reply` element is appended and the script's callback takes its "Error
                        // Occured Accessing The Server" branch.
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        output = "<reply ";
                        output += "Status=\"0\" ";
                        output += "Error=\"" + e.getMessage() + "\" ";
                        output += "Msg=\"" + e.getMessage() + "\" ";
                        output += " />";
                    }

                    AppHelper.appendString(xmlBuilder, output);
                    // The reply is written to the response right here rather than left for the
                    // final `writeOutput` call.
                    AppHelper.writeResponse(response, xmlBuilder);
                }

                // add extra columns
                if (AppHelper.isTrue(AppHelper.getParam(request, "addfieldstotable"))) {
                    try {
                        if (false) throw new SQLException();
                        // `field[]`, `field_type[]`, `length[]`, `ShowSearch[]`, `ShowView[]` and
                        // `ListValues[]` are parallel arrays. Index i in each describes the same
                        // new column, so each array must hold at least as many entries as
                        // `field[]`. Duplicate names are rejected before any SQL runs.
                        String[] fieldNames = AppHelper.getParamValues(request, "field[]");
                        if (AppHelper.hasDuplicates(fieldNames)) {
                            throw new ConnectionException("Duplicate Additional Fields Provided");
                        }

                        String[] fieldTypes = AppHelper.getParamValues(request, "field_type[]");
                        String[] fieldLengths = AppHelper.getParamValues(request, "length[]");
                        String[] showInSearch = AppHelper.getParamValues(request, "ShowSearch[]");
                        String[] showInView = AppHelper.getParamValues(request, "ShowView[]");
                        String[] listValues = AppHelper.getParamValues(request, "ListValues[]");

                        // An empty or absent name list stops the block here, with its message
                        // placed in the footer buffer.
                        int fieldCount = AppHelper.countItems(fieldNames);
                        if (fieldCount <= 0) {
                            throw new ConnectionException("No Additional Fields Provided");
                        }

                        // All new columns go into one `ALTER` with comma-separated `ADD` clauses,
                        // and all definition rows go into one multi-row `INSERT`. Each statement
                        // is built in full before either one runs.
                        String alterSql = "  ALTER TABLE `" + tableName + "` ";
                        String insertSql = "INSERT INTO `" + staffFieldsTable + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`) VALUES ";

                        for (int i = 0; i < fieldCount; i++) {
                            String currentFieldName = AppHelper.escapeSqlString(fieldNames[i]);
                            // A name equal to `ID` in any letter case is skipped entirely and
                            // appears in neither statement. For example, `id` becomes `ID` and is
                            // dropped.
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(currentFieldName), "ID")) {
                                continue;
                            }

                            String fieldLabel = AppHelper.replaceAllIn("_", " ", currentFieldName);
                            // The type used in the DDL keeps only ASCII letters. For example,
                            // `VARCHAR(30)` becomes `VARCHAR` and `INT 11` becomes `INT`.
                            String fieldType = AppHelper.escapeSqlString(fieldTypes[i]).replaceAll("[^A-Za-z]", "");
                            String fieldLength = AppHelper.escapeSqlString(fieldLengths[i]);
                            // Lengths are cut to three characters, matching the form's
                            // `maxlength="3"`. For example, `2555` becomes `255`.
                            if (fieldLength != null && fieldLength.length() > 3) {
                                fieldLength = fieldLength.substring(0, 3);
                            }

                            // Maps the form's type to a column definition. `DECIMAL` always
                            // becomes `DECIMAL(16,2)` and ignores the length. `BOOL` and
                            // `THREESTATES` become `TINYINT(1)` defaulting to 0 and -1. List types
                            // become a non-null `VARCHAR` defaulting to empty, and the three
                            // contact/picture types become a nullable `VARCHAR`. Any other type
                            // gets `type(length)` or the bare type. For example, `INT` with a
                            // blank length yields `INT NULL`.
                            String columnDefinition;
                            if (AppHelper.equalsIgnoreCaseSafe(fieldType, "DECIMAL")) {
                                columnDefinition = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldType, "BOOL")) {
                                columnDefinition = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldType, "THREESTATES")) {
                                columnDefinition = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldType, "LIST") || AppHelper.equalsIgnoreCaseSafe(fieldType, "CHECKLIST")) {
                                columnDefinition = " VARCHAR( " + fieldLength + ") NOT NULL DEFAULT ''";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldType, "EMAIL") || AppHelper.equalsIgnoreCaseSafe(fieldType, "MOBILE") || AppHelper.equalsIgnoreCaseSafe(fieldType, "PICTURE")) {
                                columnDefinition = " VARCHAR( " + fieldLength + ") NULL ";
                            } else if (AppHelper.isNotBlank(fieldLength)) {
                                columnDefinition = fieldType + "(" + fieldLength + ") NULL";
                            } else {
                                columnDefinition = fieldType + " NULL";
                            }
                            // Every clause ends with `" ,"`; the trailing comma is stripped once
                            // after the loop.
                            alterSql += "ADD " + quoteIdentifier(currentFieldName) + " " + columnDefinition + " ,";

                            String showSearch = AppHelper.escapeSqlString(showInSearch[i]);
                            String showView = AppHelper.escapeSqlString(showInView[i]);
                            String listValue = AppHelper.escapeSqlString(listValues[i]);

                            // An unticked or missing flag is stored as `0`.
                            if (AppHelper.isBlank(showSearch)) {
                                showSearch = "0";
                            }

                            if (AppHelper.isBlank(showView)) {
                                showView = "0";
                            }

                            // The definition row stores the submitted type after SQL escaping but
                            // without the letters-only stripping, so the listing later reads back
                            // what the form sent.
                            String safeFieldType = AppHelper.escapeSqlString(fieldTypes[i]);
                            // A blank or non-digit length is inserted as an unquoted SQL `NULL`.
                            // For example, `30` is stored as 30, while `3a` or an empty value is
                            // stored as `NULL`.
                            if (AppHelper.isBlank(fieldLength) || !fieldLength.trim().matches("\\d+")) {
                                fieldLength = "NULL";
                            }

                            insertSql += "('" + fieldLabel + "','" + currentFieldName + "', '" + safeFieldType + "', " + fieldLength + ", '" + showSearch + "', '" + showView + "', '" + listValue + "') ,";
                        }

                        // Removes the last clause's trailing comma, so `ADD x INT NULL ,` ends as
                        // `ADD x INT NULL `.
                        alterSql = AppHelper.removeTrailing(alterSql, ',');
                        insertSql = AppHelper.removeTrailing(insertSql, ',');

                        // The `ALTER` runs first. If it throws, the definition rows are not
                        // inserted.
                        db.executeUpdate(alterSql);
                        int result = db.executeUpdate(insertSql);
                        // A zero row count from the `INSERT` is reported through the footer
                        // buffer. The `ALTER` has already run by this point.
                        if (result == 0) {
                            throw new ConnectionException("Could Not Alter Table Reason: ");
                        }

                        AppHelper.logActivity(request, settings, db, AppHelper.translate(settings, "Added") + " " + AppHelper.translate(settings, "Fields") + " " + AppHelper.translate(settings, "to") + ":" + moduleName);
                        settings.setHeaderBuffer("Specified Fields added");
                    } catch (SQLException e) {
                        // SQL errors are only logged. Other errors put their message in the footer
                        // buffer, which `appendReply` receives through `settings`.
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        settings.setFooterBuffer(e.getMessage());
                    }
                    AppHelper.appendReply(xmlBuilder, settings, null);
                }

                //editing tables columns
                if (AppHelper.isTrue(AppHelper.getParam(request, "edittablefields"))) {
                    // Runs in two passes. The first pass builds and runs one `ALTER` of `CHANGE
                    // old new definition` clauses. Only after it succeeds does the second pass
                    // update each definition row, keyed by its old name.
                    try {
                        if (false) throw new SQLException();
                        String buffer = "";

                        // `oldfield[]` comes from a hidden input that `editdatasourcefield` fills
                        // with the column's current name. Index i pairs it with the new name at
                        // `field[]` index i.
                        String[] oldFieldNames = AppHelper.getParamValues(request, "oldfield[]");
                        String[] fieldNames = AppHelper.getParamValues(request, "field[]");
                        String[] fieldTypes = AppHelper.getParamValues(request, "field_type[]");
                        String[] fieldLengths = AppHelper.getParamValues(request, "length[]");
                        String[] listValues = AppHelper.getParamValues(request, "ListValues[]");

                        int rowCount = AppHelper.countItems(fieldNames);
                        if (rowCount <= 0) {
                            throw new ConnectionException("Fields not provided");
                        }

                        String alterSql = "                ALTER TABLE `" + tableName + "` ";

                        for (int i = 0; i < rowCount; i++) {
                            String currentFieldName = AppHelper.escapeSqlString(fieldNames[i]);
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(currentFieldName), "ID")) {
                                continue;
                            }
                            String oldFieldName = AppHelper.escapeSqlString(oldFieldNames[i]);
                            // Type and length are handled exactly as in the add block:
                            // letters-only type, length cut to three characters, and the same
                            // definition mapping.
                            String fieldType = AppHelper.escapeSqlString(fieldTypes[i]).replaceAll("[^A-Za-z]", "");
                            String fieldLength = AppHelper.escapeSqlString(fieldLengths[i]);
                            if (fieldLength != null && fieldLength.length() > 3) {
                                fieldLength = fieldLength.substring(0, 3);
                            }

                            String columnDefinition;
                            if (AppHelper.equalsIgnoreCaseSafe(fieldType, "DECIMAL")) {
                                columnDefinition = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldType, "BOOL")) {
                                columnDefinition = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldType, "THREESTATES")) {
                                columnDefinition = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldType, "LIST") || AppHelper.equalsIgnoreCaseSafe(fieldType, "CHECKLIST")) {
                                columnDefinition = " VARCHAR( " + fieldLength + ") NOT NULL DEFAULT ''";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldType, "EMAIL") || AppHelper.equalsIgnoreCaseSafe(fieldType, "MOBILE") || AppHelper.equalsIgnoreCaseSafe(fieldType, "PICTURE")) {
                                columnDefinition = " VARCHAR( " + fieldLength + ") NULL ";
                            } else if (AppHelper.isNotBlank(fieldLength)) {
                                columnDefinition = fieldType + "(" + fieldLength + ") NULL";
                            } else {
                                columnDefinition = fieldType + " NULL";
                            }
                            // `CHANGE` renames and redefines in one clause. An unchanged name
                            // still needs both the old and new names.
                            alterSql += "CHANGE " + quoteIdentifier(oldFieldName) + " " + quoteIdentifier(AppHelper.escapeSqlString(currentFieldName)) + " " + columnDefinition + " ,";
                        }

                        alterSql = AppHelper.removeTrailing(alterSql, ',');
                        db.executeUpdate(alterSql);

                        // Repeats the `ID` skip, so the rows updated here are the same rows whose
                        // columns were changed above.
                        for (int i = 0; i < rowCount; i++) {
                            String currentFieldName = AppHelper.escapeSqlString(fieldNames[i]);
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(currentFieldName), "ID")) {
                                continue;
                            }

                            String oldFieldName = AppHelper.escapeSqlString(oldFieldNames[i]);
                            String fieldLabel = AppHelper.replaceAllIn("_", " ", currentFieldName);
                            String fieldType = AppHelper.escapeSqlString(fieldTypes[i]);
                            String fieldLength = AppHelper.escapeSqlString(fieldLengths[i]);
                            String listValue = AppHelper.escapeSqlString(listValues[i]);

                            // A blank or non-numeric length is stored as an unquoted SQL `NULL`,
                            // as in the insert.
                            if (AppHelper.isBlank(fieldLength) || !fieldLength.trim().matches("\\d+")) {
                                fieldLength = "NULL";
                            }

                            // Only label, name, type, length and list values change here.
                            // `ShowSearch`, `ShowView` and `DisplayOrder` are set through the
                            // single-value update below.
                            db.executeUpdate("UPDATE `" + staffFieldsTable + "` SET " + "`FieldLabel` = '" + fieldLabel + "'," + "`FieldName` = '" + currentFieldName + "'," + "`DataType` = '" + fieldType + "'," + "`Length` = " + fieldLength + "," + "`ListValues` = '" + listValue + "'" + " where `FieldName` = '" + oldFieldName + "'  ");
                        }

                        AppHelper.logActivity(request, settings, db, AppHelper.translate(settings, "Updated") + " " + AppHelper.translate(settings, "Fields") + " " + AppHelper.translate(settings, "in") + ":" + moduleName);
                        settings.setHeaderBuffer("Specified Fields updated");
                    } catch (SQLException e) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        settings.setFooterBuffer(e.getMessage());
                    }

                    AppHelper.appendReply(xmlBuilder, settings, null);
                }

                // update a single column of a field's definition row
                if (AppHelper.isTrue(AppHelper.getParam(request, "efp")) || AppHelper.isTrue(AppHelper.getParam(request, "editfieldorder"))) {
                    try {
                        if (false) throw new SQLException();
                        String fieldName = AppHelper.getTrimmedParam(request, "fieldname");
                        String fieldToUpdate = AppHelper.getTrimmedParam(request, "fu");
                        String fieldValue = AppHelper.getTrimmedParam(request, "val");

                        if (AppHelper.isBlank(fieldValue)) {
                            // `order` is a fallback source for the value when `val` is blank.
                            fieldValue = AppHelper.getTrimmedParam(request, "order");
                        }

                        // Rejects a blank value and an `fu` equal to the field name itself,
                        // ignoring case.
                        if (AppHelper.isBlank(fieldValue) || fieldName.equalsIgnoreCase(fieldToUpdate)) {
                            throw new ConnectionException("Wrong data entry");
                        }

                        // The column name is backtick-quoted, and both values are quoted as string
                        // literals.
                        db.executeUpdate("UPDATE `" + staffFieldsTable + "` SET " + quoteIdentifier(fieldToUpdate) + " = " + quoteLiteral(fieldValue) + " where `FieldName` = " + quoteLiteral(fieldName) + "  ");
                    } catch (SQLException e) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                    } catch (Exception e) {
                        settings.setFooterBuffer(e.getMessage());
                    }

                    AppHelper.appendReply(xmlBuilder, settings, null);
                }

                // Builds the table of current definitions, sorted by `DisplayOrder`. The page's
                // `loadtablestructure` requests it and places it into the existing-fields `div`.
                if (AppHelper.isTrue(AppHelper.getParam(request, "getfields"))) {
                    if (AppHelper.isTrue(AppHelper.getParam(request, "scriptname"))) {
                        // The prefix from the caller replaces the one derived from the request, so
                        // the generated `onclick` handlers call functions defined under the same
                        // prefix as the page.
                        scriptName = AppHelper.getParamRaw(request, "scriptname");
                    }

                    String xml = "";
                    try {
                        ResultSetWrapper rs = db.query("SELECT * FROM `" + staffFieldsTable + "` order by `DisplayOrder` asc");
                        xml += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>" + "<th></th>" + "             <th>" + AppHelper.translateLabel(settings, "Field Name") + "</th>" + "    <th>" + AppHelper.translateLabel(settings, "Data Type") + "</th>" + "    <th>" + AppHelper.translateLabel(settings, "Length") + "</th>" + "<th>" + AppHelper.translateLabel(settings, "List Values") + "</th>" + "       <th title=\"Show In Search Forms\">" + AppHelper.translateLabel(settings, "In Search") + "</th>" + "<th title=\"Show When View the table data\">" + AppHelper.translateLabel(settings, "In Views") + "</th>" + "<th>" + AppHelper.translateLabel(settings, "Display Order") + "</th>" + "</tr>" + "             </thead>" + "<tbody>";

                        while (rs.next()) {
                            String len = "";
                            String fieldType = rs.getString("DataType");

                            // Length is shown only when it is greater than zero, so a `NULL` or 0
                            // length shows as blank.
                            if (rs.getInt("Length") > 0) {
                                len = rs.getString("Length");
                            }

                            // Display names differ from stored types: `BOOL` shows as `bool` with
                            // no length, `VARCHAR` as `STRING`, and `real` as `DECIMAL`. Each is
                            // then upper-cased. `editdatasourcefield` maps `STRING` back to
                            // `VARCHAR` when it fills the edit form.
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(fieldType), "BOOL")) {
                                fieldType = "bool";
                                len = "";
                            }

                            if (AppHelper.equalsIgnoreCaseSafe(fieldType, "VARCHAR")) {
                                fieldType = "STRING";
                            }
                            if (AppHelper.equalsIgnoreCaseSafe(fieldType, "real")) {
                                fieldType = "DECIMAL";
                            }
                            String fieldHtml = AppHelper.escapeHtml(rs.getString("FieldName"));
                            // The value is escaped for JavaScript first and for HTML second. The
                            // browser decodes the HTML attribute before it parses the inline
                            // script, so it undoes these two steps in reverse order.
                            String fieldJs = AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName")));
                            // Each row has an edit link that removes the row and opens the edit
                            // form, and a delete link that confirms and posts `deletefield`. The
                            // two flag checkboxes and the order box each post `efp=1` with
                            // `rpMode=5`, naming the column to update in `fu`.
                            xml += "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + scriptName + "editdatasourcefield('" + fieldJs + "','" + AppHelper.toUpper(fieldType) + "','" + len + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("ListValues"))) + "');\" title=\"Edit Field: " + fieldHtml + "\">" + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>" + "<a onclick=\"" + scriptName + "deldatasourcefield('" + fieldJs + "','" + AppHelper.toUpper(fieldType) + "','" + len + "');\" title=\"Delete Field: " + fieldHtml + "\">" + "<i class=\"taskicon red fa fa-times \"  />" + "</a>" + "</td>" + "<td>" + fieldHtml + "</td>" + "<td>" + AppHelper.toUpper(fieldType) + "</td>" + "<td>" + len + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("ListValues")) + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields2.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + fieldJs + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>" + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields2.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + fieldJs + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowView") == 1 ? " checked " : "") + " /></td>" + "<td><input type=\"text\"  value=\"" + rs.getString("DisplayOrder") + "\" onchange=\"$.ajax('Admin_Sett_CustFields2.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + fieldJs + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>" + "</tr>";
                        }

                        AppHelper.appendString(xmlBuilder, xml + "</tbody></table></div>");
                    } catch (Exception e) {
                        // Any failure here, SQL errors included, only sets the footer message, and
                        // no table is appended.
                        settings.setFooterBuffer(e.getMessage());
                    }
                }

                break;
            }

            // Renders the page shell: an add form posting `addfieldstotable`, a hidden edit form
            // posting `edittablefields`, and a script block that drives both forms and the
            // existing-fields listing.
            default: {

                AppHelper.appendString(xmlBuilder, "");

                // The "+ Add field" link appends a row whose inputs use the parallel names the add
                // block reads. Length is limited to three characters, and the type `select` comes
                // from the script variable declared afterwards. The string ends by opening the
                // `<script>` element that the next two appends fill.
                AppHelper.appendString(xmlBuilder, "<div id=\"" + scriptName + "datasourceedit\" class=\"datasourcedivs\" >" + "<h3>" + AppHelper.translateLabel(settings, "Existing Fields") + "</h3>" + " \t<div id=\"" + scriptName + "exisitngfields\" >" + "</div>" + "<form id=\"" + scriptName + "editid\"   rpMode=\"4\" id=\"" + scriptName + "regeditform\" resetHandler=\"" + scriptName + "createreset2\"  action=\"Admin_Sett_CustFields2.jsp\" method=\"post\" class=\"hideonprint \" >" + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />" + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit\" value=\"Table\" />" + "<input id=\"" + scriptName + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />" + "<label class='right'>" + AppHelper.translateLabel(settings, "Additional Fields ") + "<a  onclick=\"$('#" + scriptName + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptName + "checkexistingfields(this)\\' /></td> <td>'+" + scriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>" + AppHelper.buildDefaultCheckbox("ShowSearch[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowView[]") + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>" + "\t<div >" + "<table class=\"table table-condensed table-striped\" >" + "<thead>" + "<tr>" + "<th>" + AppHelper.translateLabel(settings, "Field Name") + "</th>" + "<th>" + AppHelper.translateLabel(settings, "Data Type") + "</th>" + "<th>" + AppHelper.translateLabel(settings, "Length") + "</th>" + "<th>" + AppHelper.translateLabel(settings, "List Values") + "</th>" + "<th title=\"Show In Search Forms\">" + AppHelper.translateLabel(settings, "In Search") + "</th>" + "<th title=\"Show When View the table data\">" + AppHelper.translateLabel(settings, "In Views") + "</th>" + "<th></th>" + "</tr>" + "</thead>" + "<tbody  id=\"" + scriptName + "tablefields2\">" + "</tbody>" + "</table>" + "</div>" + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>" + "</form>" + "<form style=\" display: none;\" id=\"" + scriptName + "editfiled\"   rpMode=\"4\"  id=\"" + scriptName + "regeditform\" resetHandler=\"" + scriptName + "createreset3\"  action=\"Admin_Sett_CustFields2.jsp\" method=\"post\" class=\"hideonprint \" >" + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />" + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit3\" value=\"\" />" + "<input id=\"" + scriptName + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />" + "\t<div >" + "<table class=\"table table-condensed table-striped\" >" + "<thead>" + "<tr>" + "<th>" + AppHelper.translateLabel(settings, "Field Name") + "</th>" + "<th>" + AppHelper.translateLabel(settings, "Data Type") + "</th>" + "<th>" + AppHelper.translateLabel(settings, "Length") + "</th>" + "<th>" + AppHelper.translateLabel(settings, "List Values") + "</th>" + "</tr>" + "</thead>" + "<tbody  id=\"" + scriptName + "tablefields3\">" + "</tbody>" + "</table>" + "</div>" + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>" + "</form>" + "</div>" + "     \n" + "   \n" + "   \n" + "<script> ");

                // Emitted inside the open script element and before the functions, so the
                // existing-names array is defined when `checkexistingfields` runs.
                writeExistingFields(xmlBuilder, scriptName, db);

                // Declares the type `select`, whose `default` attributes supply starting lengths.
                // `checkexistingfields` rejects names already in the main staff table, comparing
                // upper case, and otherwise cleans the input. `defaultdatatpe` fills the default
                // length and unlocks length only for `DECIMAL`, `VARCHAR` and `LIST`, and list
                // values only for list types. The reset handlers reload the listing after a
                // submit. `editdatasourcefield` fills one edit row. `deldatasourcefield` posts the
                // delete and reads `Status`. The listing loads at the end.
                AppHelper.appendString(xmlBuilder, "\tvar " + scriptName + "type='<select class=\"valid\" required onchange=\"" + scriptName + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> " + "<option value=\"\">" + AppHelper.translateLabel(settings, "Select") + "</option>" + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">" + AppHelper.translateLabel(settings, "Date") + "</option><option value=\"TIME\">" + AppHelper.translateLabel(settings, "Time") + "</option><option value=\"DATETIME\">" + AppHelper.translateLabel(settings, "DateTime") + "</option></optgroup>" + "<optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">" + AppHelper.translateLabel(settings, "Text") + "</option><option value=\"TEXT\">" + AppHelper.translateLabel(settings, "Large Text") + "</option><option value=\"LIST\" default=\"30\">" + AppHelper.translateLabel(settings, "List") + "</option><option value=\"CHECKLIST\" default=\"60\">" + AppHelper.translateLabel(settings, "Check List") + "</option></optgroup>" + "<optgroup label=\"NUMERIC\"><option value=\"INT\">" + AppHelper.translateLabel(settings, "Integer") + "</option><option value=\"DECIMAL\">" + AppHelper.translateLabel(settings, "Decimal") + "</option></optgroup>" + "<optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">" + AppHelper.translateLabel(settings, "Three States") + "</option></optgroup>" + "<optgroup label=\"Others\"><option value=\"EMAIL\" default=\"50\">Email</option><option value=\"MOBILE\" default=\"20\">" + AppHelper.translateLabel(settings, "Mobile Number") + "</option><option value=\"PICTURE\" default=\"20\">" + AppHelper.translateLabel(settings, "Picture") + "</option></optgroup>" + "</select>';\n" + "function " + scriptName + "checkexistingfields(caller)\n" + "{\n" + "  if($.inArray($(caller).val().toUpperCase(), " + scriptName + "existingfields)!=-1)\n" + "      {\n" + " alert(\"Field \"+$(caller).val()+\" already exist in   " + settings.getStaffLabel() + " Main Table\")\n" + " $(caller).val('');\n" + "      }\n" + "    else\n" + "{\n" + "   var sdata=$(caller).val();\n" + "sdata=sdata.ATOZatoz_0to9()\n" + "   $(caller).val(sdata);\n" + "  // alert(sdata);\n" + "}\n" + "    \n" + "}\n" + "    " + scriptName + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n" + "\tfunction " + scriptName + "defaultdatatpe(obj)\n" + "\t {\n" + "\t//get the child\n" + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n" + "\tif(data && data!='undefined'); else data=\"\";\n" + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n" + " if(data=='' ) leninput.val(data);\n" + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n" + " var labea=$(obj.options[obj.selectedIndex]).attr('value');" + " if($.inArray(labea, " + scriptName + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');" + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');" + "   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');" + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');" + "\t // alert(data);\n" + "\t }\n" + "\t\n" + "function " + scriptName + "createreset2()\n" + "\t {\n" + "$('#" + scriptName + "tablefields2').empty();\n" + " " + scriptName + "loadtablestructure();\n" + "\t }\n" + "function " + scriptName + "createreset3()\n" + "\t {\n" + "$('#" + scriptName + "tablefields3').empty();\n" + " " + scriptName + "loadtablestructure();\n" + "$('#" + scriptName + "editid').show();\n" + "  //show edit form\n" + " $('#" + scriptName + "editfiled').hide();\n" + "\t }\n" + "function " + scriptName + "loadtablestructure()\n" + "     {\n" + "pU.geturl('Admin_Sett_CustFields2.jsp?getfields=1&rpMode=5&scriptname=" + scriptName + "'" + "     ,'" + scriptName + "exisitngfields');\n" + "     }\n" + "function " + scriptName + "editdatasourcefield(field,type,len,listvalues)\n" + "{//hide adfield form\n" + "$('#" + scriptName + "editid').hide();\n" + "  //show edit form\n" + " $('#" + scriptName + "editfiled').show();\n" + " //$(this).parent().parent().remove();\n" + "  //update form\n" + "   //\"" + scriptName + "tablenameedit3\"\n" + "    // \"" + scriptName + "Description3\"\n" + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptName + "checkexistingfields(this)\\' /></td> <td>'+" + scriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n" + "$('#" + scriptName + "tablefields3').append(tablrow);\n" + "  //inputs=$('input','#" + scriptName + "tablefields3');\n" + "  inputs=$('input',tablrow);\n" + " // alert(inputs.size());\n" + "  $(inputs[0]).val(field);\n" + "  $(inputs[1]).val(field);\n" + "  $(inputs[2]).val(len);\n" + "  $(inputs[3]).val(listvalues);\n" + "  // inputs=$('select','#" + scriptName + "tablefields3').eq(0);\n" + "   inputs=$('select',tablrow).eq(0);\n" + "   if(type=='STRING') type='VARCHAR';\n" + "   inputs.val(type);\n" + "   inputs.change();\n" + "}\n" + "   function " + scriptName + "deldatasourcefield(field,type,len)\n" + "   {\n" + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n" + " {\n" + "var obj={\n" + "\t\tField:field,\n" + "save:1,\n" + "deletefield:'1',\n" + "rpMode:'5'\n" + "}\n" + "$.post('Admin_Sett_CustFields2.jsp', obj,\n" + "function(data)\n" + "{\n" + "     //alert(data);\n" + "     var root = data.getElementsByTagName('reply').item(0);\n" + "     //OrgDetails\n" + "     if(root!=null)\n" + "     {\n" + "     status=root.getAttribute('Status');\n" + "     if(status!=\"1\")\n" + "     {\n" + "  pU.showErrorAlert(root.getAttribute('Error'));\n" + "                          if(status==-1) pU.showScreenLoginLock();\n" + "             return;\n" + "     }\n" + "     alert('Specified Coloum  Deleted');\n" + "     " + scriptName + "loadtablestructure();\n" + "     }\n" + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n" + "  },\"xml\"\n" + ");\n" + " }\n" + "   }\n" + "   \n" + "      " + scriptName + "loadtablestructure();\n" + "</script>");
                break;
            }
        }

        // Hands the built body, the page title and the mode to the shared output routine.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateLabel(settings, "Manage") + " " + settings.getStaffLabel() + " " + AppHelper.translateLabel(settings, "Additional Information Fields"), xmlBuilder, page);

    }

    /*  writeExistingFields
     *  writes an array of the existing fields
     */
    @SneakyThrows
    public void writeExistingFields(StringBuilder xmlBuilder, String scriptName, DbConnector db) {
        // Emits JavaScript that declares the existing-names array and seeds it with `__ID`. It
        // then pushes every column name of the `staff` table, not `staff_cust`, in upper case.
        // `@SneakyThrows` lets the checked `SQLException` from the metadata calls propagate
        // without a `throws` clause.
        ResultSetWrapper rs;
        String tableName = "`staff`";
        AppHelper.appendString(xmlBuilder, "    var " + scriptName + "existingfields=[];\n"
                + "  " + scriptName + "existingfields.push('__ID');//ID\n"
                + "   \n");

        // get all the columns of the staff table
        rs = db.query("SELECT * FROM " + tableName + " limit 0,1");

        ResultSetMetaData rmd = rs.getMetaData();

        int columnCount = rmd.getColumnCount();

        // JDBC column indexes start at 1, hence the inclusive bounds.
        for (int i = 1; i <= columnCount; i++) {
            String colName = rmd.getColumnName(i);
            AppHelper.appendString(xmlBuilder, scriptName + "existingfields.push('" + colName.toUpperCase() + "');\n");

        }
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in backticks and doubles any embedded backtick. For example, ``a`b``
        // becomes ``` `a``b` ```. A null becomes `` `null` `` through `String.valueOf`.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    private static String quoteLiteral(String value) {
        // Backslashes are doubled before single quotes are doubled. For example, `O'Brien\`
        // becomes `'O''Brien\\'`. A null becomes `'null'`.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    public String getServletInfo() {
        // This name tags the SQL error logs written by each action block.
        return "Admin_Sett_CustFields2";
    }
}
