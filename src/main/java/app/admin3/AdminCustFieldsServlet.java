/*
 * Serves an admin page for managing extra columns on a "_cust" table derived from the session's
 * picker table, and keeps a parallel "_cust_fields" table of per-column metadata in step with it.
 * When rpMode is 4 or 5, the request is an action call. Each of the flags deletefield,
 * addfieldstotable, edittablefields, efp/editfieldorder and getfields is tested in turn. A flag
 * that is present either runs ALTER TABLE and metadata SQL or renders the existing-fields grid.
 * Any other rpMode renders the add and edit forms plus inline script that posts back here with
 * those flags. Request text reaches SQL through quoteIdentifier and quoteLiteral, and the
 * accumulated builder always ends in writeOutput.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Both the bare path and the .jsp path map to this servlet, and the generated forms and script
 * address the .jsp form of it.
 */
@WebServlet(urlPatterns = {"/Admin_Sett_CustFields", "/Admin_Sett_CustFields.jsp"}, name = "Admin_Sett_CustFields")
public class AdminCustFieldsServlet extends BaseServlet {

    // Builds its whole response in one StringBuilder, choosing the branch from rpMode, and hands
    // the builder to writeOutput at the very end whichever branch ran.
    @Override
    public void renderPage(HttpServletRequest r, HttpServletResponse x, DbConnector d, SessionSettings s) {
        //check session
        AppHelper.checkSession(r, x, s, d);

        // Session and module access are checked before any parameter is read or any table is
        // touched.
        AppHelper.checkModuleAccess(r, s, d, "181", true);

        ResultSetWrapper rs;
        String alterSql;
        String insertSql;
        // Reused for two purposes: it holds SQL text in the edit and order branches, and the HTML
        // grid in the getfields branch.
        String query = "";
        String label;
        String field;
        String oldfield;
        String type;
        String length;
        String columnDef;
        String search;
        String view;
        String quickform, printout;
        String val;
        String reply = "";

        // Prefixed to each generated element id and script function name, so the markup and script
        // below must be built with the same value; the getfields branch may replace it from a
        // request parameter.
        String scriptname = AppHelper.getScriptName(r);

        StringBuilder sb = new StringBuilder();

        int rpMode = AppHelper.getIntParam(r, "rpMode");
        // Used only inside activity-log messages; the visible page title is built separately for
        // writeOutput.
        String pagetitle = s.getCustomerLabel() + " Add Fields";

        // Both names derive from the picker table. For a picker table "customers" they become
        // "customers_cust", which receives the added columns, and "customers_cust_fields", which
        // holds one metadata row per added column keyed by FieldName.
        String tablename = s.getPickerTable() + "_cust";
        String fieldsTable = s.getPickerTable() + "_cust_fields";
        // Holds the markup of one grid row at a time while the getfields loop runs.
        String fval = "";
        switch (rpMode) {
            // Modes 1 to 3 add nothing to the builder, so only writeOutput's framing is produced.
            case 1:
            case 2:
            case 3:

                break;
            // The flag checks below are separate ifs, not else-ifs, so one request carrying
            // several flags runs each matching branch in this order into the same builder.
            case 4:
            case 5:

                // Drops one column, removes its metadata row, and answers with a small XML reply
                // element that deldatasourcefield in the generated script parses.
                if (AppHelper.hasValue(AppHelper.getParam(r, "deletefield"))) {

                    try {
                        // A catch for SQLException needs a try body that can throw it; this
                        // unreachable throw makes the catch below legal while the database calls
                        // report failures in their own way.
                        if (false) throw new SQLException();

                        // The client posts the column name as "Field"; a blank value aborts with a
                        // message instead of issuing an incomplete DROP.
                        String ffield = AppHelper.getTextParam(r, "Field");

                        if (AppHelper.isBlank(ffield)) {
                            throw new ConnectionException("No Field  Provided");
                        }

                        // The column is dropped before its metadata row is deleted, so the row is
                        // removed only when the DROP has not thrown; a name such as a`b is sent as
                        // `a``b`.
                        d.executeUpdate("ALTER TABLE `" + tablename + "` DROP " + quoteIdentifier(ffield));
                        d.executeUpdate("DELETE FROM `" + fieldsTable + "` WHERE `FieldName` = " + quoteLiteral(ffield) + " ");

                        // activity log

                        AppHelper.logActivity(r, s, d,AppHelper.translateWord(s, "Removed") + " " + AppHelper.translateWord(s, "Field") + " "
                                + ffield + " " + AppHelper.translateWord(s, "from") + ":" + pagetitle);
                        // On success the reply carries Status 1. The client script shows its own
                        // confirmation and reloads the grid when it reads that value.
                        s.setHeaderBuffer("Specified Field  Deleted");
                        reply = "<reply ";
                        reply += "Status=\"1\" ";
                        reply += "Msg=\"" + "Specified Field  Deleted" + "\" ";

                        reply += " />";
                    } catch (SQLException sqex) {
                        // An SQLException is only logged, and reply stays the empty string, so no
                        // reply element is appended in that case.
                        AppHelper.logSqlErrorNamed(d.getLastQuery(), sqex, s, getServletInfo());
                    } catch (Exception e) {
                        // Any other failure, including the blank-field check, yields Status 0 with
                        // the message in both Error and Msg; the client shows the Error attribute.
                        reply = "<reply ";
                        reply += "Status=\"0\" ";
                        reply += "Error=\"" + e.getMessage() + "\" ";
                        reply += "Msg=\"" + e.getMessage() + "\" ";
                        reply += " />";
                    }

                    // The reply is written to the response here, and writeOutput still runs after
                    // the switch.
                    AppHelper.appendText(sb, reply);

                    AppHelper.writeResponse(x, sb);

                }
                // Adds every submitted row in one ALTER TABLE, then records them in one multi-row
                // INSERT into the metadata table.
                if (AppHelper.hasValue(AppHelper.getParam(r, "addfieldstotable"))) {

                    try {
                        if (false) throw new SQLException();
                        // A repeated field name rejects the whole submission before any SQL is
                        // built.
                        String[] fields = AppHelper.getParamArray(r, "field[]");
                        if (AppHelper.hasDuplicates(fields)) {
                            throw new ConnectionException("Duplicate Additional Fields Provided");
                        }
                        // These arrays are read by the same index as field[], so each must have at
                        // least as many entries as field[]; a shorter one throws an index error
                        // that ends in the generic catch and the footer message.
                        String[] fieldsTypes = AppHelper.getParamArray(r, "field_type[]");
                        String[] lengths = AppHelper.getParamArray(r, "length[]");
                        String[] showSearch = AppHelper.getParamArray(r, "ShowSearch[]");
                        String[] showView = AppHelper.getParamArray(r, "ShowView[]");
                        String[] quickForm = AppHelper.getParamArray(r, "ShowQuickForm[]");
                        String[] showOnPrintOut = AppHelper.getParamArray(r, "ShowOnPrintOut[]");
                        String[] listValues = AppHelper.getParamArray(r, "ListValues[]");

                        // The row count comes from field[] alone; zero rows is reported as an
                        // error rather than running an empty ALTER.
                        int count = AppHelper.countItems(fields);

                        if (count <= 0) {
                            throw new ConnectionException("No Additional Fields Provided");
                        }

                        // One statement collects all ADD clauses, so every new column is added by
                        // a single ALTER.
                        alterSql = "  ALTER TABLE `" + tablename + "` ";

                        // Tuples are appended per field after VALUES, each followed by a comma
                        // that is trimmed after the loop.
                        insertSql = "INSERT INTO `" + fieldsTable + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowQuickForm`,`ShowOnPrintOut`,`ListValues`) VALUES ";
                        for (int x1 = 0; x1 < count; x1++) {

                            field = AppHelper.cleanValue(fields[x1]);
                            // A row named ID in any letter case is skipped in both statements; for
                            // example "id" uppercases to "ID" and is ignored.
                            if (AppHelper.isSameText(AppHelper.toUpper(field), "ID")) {
                                continue;
                            }
                            // The display label is the field name with underscores turned into
                            // spaces, so "Home_Phone" is labelled "Home Phone".
                            label = field;
                            label = AppHelper.replaceAllIn("_", " ", label);
                            type = AppHelper.cleanValue(fieldsTypes[x1]);
                            length = AppHelper.cleanValue(lengths[x1]);

                            // Only the first three characters of the length are kept, matching the
                            // client's maxlength of 3; "1000" becomes "100".
                            if (length != null && length.length() > 3) {
                                length = length.substring(0, 3);
                            }
                            // The first five kinds get a fixed definition. DECIMAL, BOOL and
                            // THREESTATES ignore the length, while LIST, CHECKLIST, EMAIL, MOBILE
                            // and PICTURE become VARCHAR of the given length; "LIST" with "30"
                            // yields " VARCHAR( 30) NOT NULL DEFAULT ''".
                            if (AppHelper.isSameText(type, "DECIMAL")) {
                                columnDef = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.isSameText(type, "BOOL")) {
                                columnDef = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.isSameText(type, "THREESTATES")) {
                                columnDef = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (AppHelper.isSameText(type, "LIST") || AppHelper.isSameText(type, "CHECKLIST")) {
                                columnDef = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                            } else if (AppHelper.isSameText(type, "EMAIL") || AppHelper.isSameText(type, "MOBILE") || AppHelper.isSameText(type, "PICTURE")) {
                                columnDef = " VARCHAR( " + length + ") NULL ";
                            } else if (!String.valueOf(type).matches("[A-Za-z]+")) {
                                throw new ConnectionException("Wrong data entry");
                            } else if (AppHelper.isNotBlank(length)) {
                                columnDef = type + "(" + length + ") NULL";
                            } else {
                                columnDef = type + " NULL";
                            }

                            // Each clause ends in a comma, for example "ADD `Region`  VARCHAR( 30)
                            // NULL  ,"; the last comma is trimmed before execution.
                            alterSql += "ADD " + quoteIdentifier(field) + " " + columnDef + " ,";

                            // The four display flags and the list values come from the same row
                            // index as the field name.
                            search = AppHelper.cleanValue(showSearch[x1]);
                            view = AppHelper.cleanValue(showView[x1]);
                            quickform = AppHelper.cleanValue(quickForm[x1]);
                            printout = AppHelper.cleanValue(showOnPrintOut[x1]);
                            val = AppHelper.cleanValue(listValues[x1]);

                            // SET ZEROS
                            if (AppHelper.isBlank(search)) {
                                search = "0";
                            }
                            if (AppHelper.isBlank(view)) {
                                view = "0";
                            }
                            if (AppHelper.isBlank(quickform)) {
                                quickform = "0";
                            }
                            if (AppHelper.isBlank(printout)) {
                                printout = "0";
                            }

                            // DataType stores the chosen keyword such as "LIST", not the SQL
                            // definition built above, and the getfields grid reads it back from
                            // there.
                            type = AppHelper.cleanValue(fieldsTypes[x1]);
                            // Length is concatenated unquoted, so anything other than digits
                            // becomes SQL NULL: "30" is stored as 30, while "" or "3a" is stored
                            // as NULL.
                            if (AppHelper.isBlank(length) || !length.trim().matches("\\d+")) {
                                length = "NULL";
                            }

                            // One tuple per field, for example ('Home Phone','Home_Phone',
                            // 'MOBILE', 20, '1', '0','0','0', '') for a mobile field shown only in
                            // search.
                            insertSql += "(" + quoteLiteral(label) + "," + quoteLiteral(field) + ", " + quoteLiteral(type) + ", " + length + ", " + quoteLiteral(search) + ", "
                                    + quoteLiteral(view) + "," + quoteLiteral(quickform) + "," + quoteLiteral(printout) + ", " + quoteLiteral(val) + ") ,";
                        }

                        // Only the single trailing comma left by the loops is removed from each
                        // statement.
                        alterSql = AppHelper.trimTrailingChar(alterSql, ',');
                        insertSql = AppHelper.trimTrailingChar(insertSql, ',');
                        // The ALTER runs before the INSERT and is not undone when the INSERT then
                        // reports zero rows, so the new columns can exist without metadata rows.
                        d.executeUpdate(alterSql);

                        if (d.executeUpdate(insertSql) == 0) {
                            throw new ConnectionException("Could Not Alter Table Reason: ");
                        }

                        // activity log

                        AppHelper.logActivity(r, s, d,AppHelper.translateWord(s, "Added") + " " + AppHelper.translateWord(s, "Fields") + " " + AppHelper.translateWord(s, "to") + ":"
                                + pagetitle);
                        // The outcome is left in the session's header or footer buffer, and
                        // appendReply below is given the session to include it in the response.
                        s.setHeaderBuffer("Specified Fields added");

                    } catch (SQLException sqex) {
                        AppHelper.logSqlErrorNamed(d.getLastQuery(), sqex, s, getServletInfo());

                    } catch (Exception e) {

                        // Validation messages and other non-SQL failures are shown through the
                        // footer buffer.
                        s.setFooterBuffer(e.getMessage());
                    }

                    AppHelper.appendReply(sb, s, null);

                }

                // Renames or retypes existing columns with one ALTER TABLE of CHANGE clauses, then
                // updates each column's metadata row, found by its old name.
                if (AppHelper.hasValue(AppHelper.getParam(r, "edittablefields"))) {

                    try {
                        if (false) throw new SQLException();

                        oldfield = "";

                        // oldfield[] comes from the hidden input that editdatasourcefield fills
                        // with the current name, so it lines up by index with field[], the
                        // possibly new name.
                        String[] oldFields = AppHelper.getParamArray(r, "oldfield[]");
                        String[] fields = AppHelper.getParamArray(r, "field[]");
                        String[] fieldsTypes = AppHelper.getParamArray(r, "field_type[]");
                        String[] lengths = AppHelper.getParamArray(r, "length[]");

                        String[] listValues = AppHelper.getParamArray(r, "ListValues[]");

                        int count = AppHelper.countItems(fields);

                        if (count <= 0) {
                            throw new ConnectionException("Fields not provided");
                        }

                        // All CHANGE clauses go into one statement, so the columns are altered
                        // together or the statement fails as a whole.
                        alterSql = "                ALTER TABLE `" + tablename + "` ";

                        for (int x1 = 0; x1 < count; x1++) {

                            field = AppHelper.cleanValue(fields[x1]);
                            if (AppHelper.isSameText(AppHelper.toUpper(field), "ID")) {
                                continue;
                            }

                            oldfield = AppHelper.cleanValue(oldFields[x1]);
                            type = AppHelper.cleanValue(fieldsTypes[x1]);
                            length = AppHelper.cleanValue(lengths[x1]);

                            // The same three-character cut as the add branch; below, length is
                            // reused to hold the full column definition, built from the same type
                            // mapping.
                            if (length != null && length.length() > 3) {
                                length = length.substring(0, 3);
                            }
                            if (AppHelper.isSameText(type, "DECIMAL")) {
                                length = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.isSameText(type, "BOOL")) {
                                length = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.isSameText(type, "THREESTATES")) {
                                length = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (AppHelper.isSameText(type, "LIST") || AppHelper.isSameText(type, "CHECKLIST")) {
                                length = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                            } else if (AppHelper.isSameText(type, "EMAIL") || AppHelper.isSameText(type, "MOBILE") || AppHelper.isSameText(type, "PICTURE")) {
                                length = " VARCHAR( " + length + ") " + " NULL ";
                            } else if (!String.valueOf(type).matches("[A-Za-z]+")) {
                                throw new ConnectionException("Wrong data entry");
                            } else if (AppHelper.isNotBlank(length)) {
                                length = type + "(" + length + ") NULL";
                            } else {
                                length = type + " NULL";
                            }

                            // Old name, new name, then the new definition. For example, oldfield
                            // Phone, field Mobile_No, type MOBILE and length 20 give "CHANGE
                            // `Phone` `Mobile_No`  VARCHAR( 20)  NULL  ,".
                            alterSql += "CHANGE " + quoteIdentifier(oldfield) + " " + quoteIdentifier(AppHelper.cleanValue(field)) + " " + length + " ,";

                        }
                        alterSql = AppHelper.trimTrailingChar(alterSql, ',');
                        // The metadata loop below starts only if this ALTER did not throw, because
                        // any exception jumps straight to the catch blocks.
                        int i = d.executeUpdate(alterSql);

                        // update custinfo fields
                        for (int x1 = 0; x1 < count; x1++) {
                            field = AppHelper.cleanValue(fields[x1]);
                            if (AppHelper.isSameText(AppHelper.toUpper(field), "ID")) {
                                continue;
                            }
                            oldfield = AppHelper.cleanValue(oldFields[x1]);
                            // The label is rebuilt from the new name, so renaming Home_Phone to
                            // Cell_Phone also relabels it "Cell Phone".
                            label = AppHelper.replaceAllIn("_", " ", field);
                            type = AppHelper.cleanValue(fieldsTypes[x1]);
                            length = AppHelper.cleanValue(lengths[x1]);

                            bd: {

                                val = AppHelper.cleanValue(listValues[x1]);

                                // Unlike the add branch, the length here is quoted as a literal
                                // and not checked for digits: "30" becomes '30', and a blank
                                // length becomes SQL NULL.
                                if (AppHelper.isBlank(length)) {
                                    length = "NULL";
                                } else {
                                    length = quoteLiteral(length.length() > 3 ? length.substring(0, 3) : length);
                                }

                                // Matched on the old name, so a renamed column keeps its metadata
                                // row. Its display flags and DisplayOrder are left untouched.
                                query = "UPDATE `" + fieldsTable + "` SET " + "`FieldLabel` = " + quoteLiteral(label) + "," + "`FieldName` = " + quoteLiteral(field) + ","
                                        + "`DataType` = " + quoteLiteral(type) + ","
                                        + "`Length` = " + length + "," +
                                        "`ListValues` = " + quoteLiteral(val) + " where `FieldName` = " + quoteLiteral(oldfield) + "  ";

                                i = d.executeUpdate(query);
                            }

                        }

                        AppHelper.logActivity(r, s, d,AppHelper.translateWord(s, "Updated") + " " + AppHelper.translateWord(s, "Fields") + " " + AppHelper.translateWord(s, "in") + ":"
                                + pagetitle);
                        s.setHeaderBuffer("Specified Fields updated");

                    } catch (SQLException sqex) {
                        AppHelper.logSqlErrorNamed(d.getLastQuery(), sqex, s, getServletInfo());

                    } catch (Exception e) {

                        s.setFooterBuffer(e.getMessage());
                    }

                    AppHelper.appendReply(sb, s, null);

                }

                // Sets one metadata column of one row. The grid's checkboxes and order boxes call
                // it with fu naming the metadata column and fieldname naming the row.
                if (AppHelper.hasValue(AppHelper.getParam(r, "efp")) || AppHelper.hasValue(AppHelper.getParam(r, "editfieldorder"))
                        ) {

                    try {
                        if (false) throw new SQLException();

                        field = "";

                        // fieldname selects the metadata row by FieldName; fu below is used as a
                        // column identifier, not as a value.
                        field = AppHelper.getTrimmedParam(r, "fieldname");
                        // column to change
                        String changeField = AppHelper.getTrimmedParam(r, "fu");

                        // The new value comes from "val" and falls back to "order"; when both are
                        // blank the update is refused.
                        val = AppHelper.getTrimmedParam(r, "val");
                        if (AppHelper.isBlank(val)) {
                            val = AppHelper.getTrimmedParam(r, "order");
                        }
                        if (AppHelper.isBlank(val)) {
                            throw new ConnectionException("Wrong data entry");
                        }
                        // A column name equal to the row name, in any letter case, is refused.
                        if (field.equalsIgnoreCase(changeField)) {
                            throw new ConnectionException("Wrong data entry");
                        }

                        // For example fieldname Region, fu ShowSearch and val 1 give "UPDATE
                        // `..._cust_fields` SET `ShowSearch` = '1' where `FieldName` = 'Region'".
                        query = "UPDATE `" + fieldsTable + "` SET " + quoteIdentifier(changeField) + " = " + quoteLiteral(val) + " where `FieldName` = " + quoteLiteral(field) + "  ";

                        int i = d.executeUpdate(query);

                    } catch (SQLException sqex) {
                        AppHelper.logSqlErrorNamed(d.getLastQuery(), sqex, s, getServletInfo());

                    } catch (Exception e) {

                        s.setFooterBuffer(e.getMessage());
                    }

                    AppHelper.appendReply(sb, s, null);

                }

                // Renders the existing-fields grid that loadtablestructure in the generated script
                // loads into the existing-fields div.
                if (AppHelper.hasValue(AppHelper.getParam(r, "getfields"))) {
                    if (AppHelper.hasValue(AppHelper.getParam(r, "scriptname"))) {
                        // Only letters, digits and underscores are kept, because the value is
                        // spliced into script function names inside onclick attributes.
                        scriptname = AppHelper.getTextParam(r, "scriptname").replaceAll("[^A-Za-z0-9_]", "");
                    }

                    query = "";
                    try {

                        // Rows appear in DisplayOrder order, and query now accumulates HTML
                        // instead of SQL.
                        rs = d.query("SELECT * FROM `" + fieldsTable + "` order by `DisplayOrder` asc"); // DISPLAY
                        // ORDER

                        query = "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th></th> "
                                + "            <th>" + AppHelper.translateText(s, "Field Name") + "</th>" + "    <th>" + AppHelper.translateText(s, "Data Type") + "</th>"
                                + "    <th>" + AppHelper.translateText(s, "Length") + "</th>" + "<th>" + AppHelper.translateText(s, "List Values") + "</th>"
                                + "       <th title=\"Show In Search Forms\">" + AppHelper.translateText(s, "In Search") + "</th>" + "<th title=\"Show When View the table data\">"
                                + AppHelper.translateText(s, "In Views") + "</th>" + "            \n" +
                                "<th title=\"Show In Quick Registration Form\">" + AppHelper.translateText(s, "In Quick Form") + "</th>"
                                + "<th title=\"Show On Transaction Printouts\">" + AppHelper.translateText(s, "On Print Outs") + "</th>" + "<th>"
                                + AppHelper.translateText(s, "Display Order") + "</th>" + "</tr>" + "             </thead>" + "<tbody>";

                        while (rs.next()) {

                            type = rs.getString("DataType");

                            // The Length column is shown only when it is positive, so NULL and 0
                            // lengths display as empty.
                            length = "";
                            if (rs.getInt("Length") > 0) {
                                length = rs.getString("Length");
                            }
                            // Stored type names are normalised for display: BOOL becomes "bool"
                            // with no length, VARCHAR becomes STRING, and real becomes DECIMAL.
                            // editdatasourcefield maps STRING back to VARCHAR before selecting it
                            // in the type list.
                            if (AppHelper.isSameText(AppHelper.toUpper(type), "BOOL")) {
                                type = "bool";
                                length = "";
                            }
                            if (AppHelper.isSameText(type, "VARCHAR")) {
                                type = "STRING";
                            }
                            if (AppHelper.isSameText(type, "real")) {
                                type = "DECIMAL";
                            }

                            // Each row holds an edit link that removes the row and opens the edit
                            // form, a delete link, four checkboxes that post efp updates with 1 or
                            // 0, and a two-character DisplayOrder box that posts its text. Field
                            // names are JS-escaped and then HTML-escaped for these attributes.
                            fval = "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + scriptname + "editdatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "','"
                                    + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(type))) + "','" + length + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("ListValues"))) + "');\" title=\"Edit Field: "
                                    + AppHelper.escapeHtml(rs.getString("FieldName")) + "\">" + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>" + "<a onclick=\"" + scriptname + "deldatasourcefield('"
                                    + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(type))) + "','" + length + "');\" title=\"Delete Field: "
                                    + AppHelper.escapeHtml(rs.getString("FieldName")) + "\">" + "<i class=\"taskicon red fa fa-times \"  />" + "</a>" + "</td>" + "<td>"
                                    + AppHelper.escapeHtml(rs.getString("FieldName")) + "</td>" + "<td>" + AppHelper.escapeHtml(AppHelper.toUpper(type)) + "</td>" + "<td>" + length + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("ListValues"))
                                    + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="
                                    + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="
                                    + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowQuickForm&rpMode=5&"
                                    + "fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowQuickForm") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&"
                                    + "fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowOnPrintOut") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + AppHelper.escapeHtml(rs.getString("DisplayOrder"))
                                    + "\" onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName")))
                                    + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>" + "</tr>";

                            // Rows are only collected here; nothing reaches the builder until the
                            // loop finishes.
                            query += fval;

                        }
                        // The table is appended only after every row is built, so a failure
                        // partway through leaves no partial grid in the response.
                        AppHelper.appendText(sb, query + "</tbody></table></div>");

                    } catch (Exception e) {

                        // With no separate SQLException catch here, query failures also end up as
                        // the footer message.
                        s.setFooterBuffer(e.getMessage());

                    }
                }
                break;

            default:
                // Default mode outputs the visible add form, whose hidden flag is
                // addfieldstotable, and a hidden edit form, whose hidden flag is edittablefields.
                // Both post to this URL with rpMode 4. Their table bodies start empty and are
                // filled by the script that follows.
                AppHelper.appendText(sb,"<div id=\"" + scriptname + "datasourceedit\" class=\"datasourcedivs\" " + ">" + "<h3>"
                        + AppHelper.translateText(s, "Existing Fields") + "</h3>"
                        + " \t<div id=\"" + scriptname + "exisitngfields\" >" + "</div>" + "<form id=\"" + scriptname + "editid\"  "

                        + " rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset2\"  action=\"Admin_Sett_CustFields.jsp\" method=\"post\" class=\"hideonprint "
                        + "\" >" + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit\" value=\"" + "Table" + "\" />" + "<input id=\"" + scriptname
                        + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"

                        + "<label class='right'>" + AppHelper.translateText(s, "Additional Fields ") + "<a  onclick=\"$('#" + scriptname
                        + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' "
                        + "onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> " + "<td>'+" + scriptname + "type+'</td>"
                        + "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td>"
                        + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\'  size=\\'4\\' class=\\'listvaluesinput\\'  /></td> "
                        + " <td>" + AppHelper.buildDefaultCheckbox("ShowSearch[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowView[]")
                        + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowQuickForm[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowOnPrintOut[]")
                        + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span>" + "</td> </tr>')\">+ Add field</a>"
                        + "</label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translateText(s, "Field Name") + "</th>"
                        + "<th>" + AppHelper.translateText(s, "Data Type") + "</th>"
                        + "<th>" + AppHelper.translateText(s, "Length") + "</th>"
                        + "<th>" + AppHelper.translateText(s, "List Values") + "</th>"
                        + "<th title=\"Show In Search Forms\">" + AppHelper.translateText(s, "In Search") + "</th>"
                        + "<th title=\"Show When View the table data\">" + AppHelper.translateText(s, "In Views") + "</th>"
                        + "<th title=\"Show In Quick Reqgistration Form\">" + AppHelper.translateText(s, "In Quick Form") + "</th>"
                        + "<th title=\"Show On Transaction Printouts\">" + AppHelper.translateText(s, "On Print Outs") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields2\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                        + "</form>"

                        + "<form style=\" display: none;\" id=\"" + scriptname + "editfiled\"  "
                        + " rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset3\"  action=\"Admin_Sett_CustFields.jsp\" method=\"post\" class=\"hideonprint "
                        + "\" >" + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit3\" value=\"" + "\" />" + "<input id=\"" + scriptname
                        + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"

                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translateText(s, "Field Name") + "</th>"
                        + "<th>" + AppHelper.translateText(s, "Data Type") + "</th>"
                        + "<th>" + AppHelper.translateText(s, "Length") + "</th>"
                        + "<th>" + AppHelper.translateText(s, "List Values") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields3\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save " + "Edited Field(s)\" /></p>"
                        + "</form>" + "</div>" + "     \n" + "   \n" + "   \n" + "<script> ");

                // Writes the existingfields array as the first statements inside the opened script
                // tag, so it is defined before checkexistingfields reads it.
                writeExistingFields(sb, scriptname, d, s);

                // The select template in the type variable is reused for each added or edited row.
                // checkexistingfields blanks a name already present in the main table and
                // otherwise passes it through the page's ATOZatoz_0to9 helper, while
                // defaultdatatpe fills the length from an option's default attribute and toggles
                // readonly on the length and list cells.
                AppHelper.appendText(sb,"\tvar " + scriptname + "type='<select class=\"valid\" required onchange=\"" + scriptname + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> "
                        + "<option value=\"\">" + AppHelper.translateText(s, "Select") + "</option>"
                        + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">" + AppHelper.translateText(s, "Date") + "</option>"
                        + "<option value=\"TIME\">" + AppHelper.translateText(s, "Time") + "</option><option value=\"DATETIME\">" + AppHelper.translateText(s, "DateTime") + "</option>"
                        + "</optgroup><optgroup label=\"TEXT/STRING\">"
                        + "<option value=\"VARCHAR\" default=\"30\">" + AppHelper.translateText(s, "Text") + "</option>"
                        + "<option value=\"TEXT\">" + AppHelper.translateText(s, "Large Text") + "</option>"
                        + "<option value=\"LIST\" default=\"30\">" + AppHelper.translateText(s, "List") + "</option>"
                        + "<option value=\"CHECKLIST\" default=\"60\">" + AppHelper.translateText(s, "Check List") + "</option>"
                        + "</optgroup><optgroup label=\"NUMERIC\">"
                        + "<option value=\"INT\">" + AppHelper.translateText(s, "Integer") + "</option>"
                        + "<option value=\"DECIMAL\">" + AppHelper.translateText(s, "Decimal") + "</option>"
                        + "</optgroup><optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option>"
                        + "<option value=\"THREESTATES\">" + AppHelper.translateText(s, "Three States") + "</option>"
                        + "</optgroup><optgroup label=\"Others\"><option value=\"EMAIL\" default=\"50\">Email</option>"
                        + "<option value=\"MOBILE\" default=\"20\">" + AppHelper.translateText(s, "Mobile Number") + "</option>"
                        + "<option value=\"PICTURE\" default=\"20\">" + AppHelper.translateText(s, "Picture") + "</option>"
                        + "</optgroup>"
                        + "</select>';\n"
                        + "function " + scriptname + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + scriptname + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in   " + s.getCustomerLabel() + " Main Table\")\n" + " $(caller).val('');\n" + "      }\n"
                        + "    else\n" + "{\n"
                        + "   var sdata=$(caller).val();\n" + "sdata=sdata.ATOZatoz_0to9()\n"
                        + "   $(caller).val(sdata);\n" + "  // alert(sdata);\n" + "}\n" + "    \n" + "}\n" + "    " + scriptname
                        + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n" + "\tfunction " + scriptname + "defaultdatatpe(obj)\n" + "\t {\n" + "\t//get the child\n"
                        + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n" + "\tif(data && data!='undefined'); else data=\"\";\n"
                        + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                        + " if(data=='' ) leninput.val(data);\n"
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                        + "var  labea=$(obj.options[obj.selectedIndex]).attr('value');"
                        + " if($.inArray(labea, " + scriptname + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                        + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                        + "   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                        + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"

                        + "\t // alert(data);\n" + "\t }\n" + "\t\n" + "function " + scriptname + "createreset2()\n" + "\t {\n" + "$('#" + scriptname
                        + "tablefields2').empty();\n" + " " + scriptname + "loadtablestructure();\n" + "\t }\n" + "function " + scriptname + "createreset3()\n" + "\t {\n"
                        + "$('#" + scriptname + "tablefields3').empty();\n" + " " + scriptname + "loadtablestructure();\n" + "$('#" + scriptname + "editid').show();\n"
                        + "  //show edit form\n" + " $('#" + scriptname + "editfiled').hide();\n" + "\t }\n" + "function " + scriptname + "loadtablestructure()\n" + "     {\n"
                        + "pU.geturl('Admin_Sett_CustFields.jsp?getfields=1&rpMode=5&scriptname=" + scriptname + "'" + "     ,'" + scriptname + "exisitngfields');\n" + "     }\n"
                        + "function " + scriptname + "editdatasourcefield(field,type,len,listvalues)\n" + "{//hide adfield form\n" + "$('#" + scriptname + "editid').hide();\n"
                        + "  //show edit form\n" + " $('#" + scriptname + "editfiled').show();\n" + " //$(this).parent().parent().remove();\n" + "  //update form\n" + "   //\""
                        + scriptname + "tablenameedit3\"\n" + "    // \"" + scriptname + "Description3\"\n"
                        + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' "
                        + "maxlength=\\'60\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td>"
                        + " <td>'+" + scriptname + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\'"
                        + " class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\'"
                        + "  size=\\'4\\' class=\\'listvaluesinput\\' "
                        + " /></td> "
                        + " </tr>');\n" + "$('#" + scriptname + "tablefields3').append(tablrow);\n" + "  //inputs=$('input','#" + scriptname + "tablefields3');\n"
                        + "  inputs=$('input',tablrow);\n" + " // alert(inputs.size());\n" + "  $(inputs[0]).val(field);\n" + "  $(inputs[1]).val(field);\n" + "  $(inputs[2]).val(len);\n"
                        + "  $(inputs[3]).val(listvalues);\n" + "  // inputs=$('select','#" + scriptname + "tablefields3').eq(0);\n" + "   inputs=$('select',tablrow).eq(0);\n"
                        + "   if(type=='STRING') type='VARCHAR';\n" + "   inputs.val(type);\n" + "   inputs.change();\n" + "}\n" + "   function " + scriptname
                        + "deldatasourcefield(field,type,len)\n" + "   {\n"
                        + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                        + " {\n" + "var obj={\n" + "\t\tField:field,\n" + "save:1,\n" + "deletefield:'1',\n" + "rpMode:'5'\n" + "}\n" + "$.post('Admin_Sett_CustFields.jsp', obj,\n"
                        + "function(data)\n" + "{\n" + "     //enable buttons controls\n" + "     //alert(data);\n" + "     var root = data.getElementsByTagName('reply').item(0);\n"
                        + "     //OrgDetails\n" + "     if(root!=null)\n" + "     {\n" + "     status=root.getAttribute('Status');\n" + "     if(status!=\"1\")\n" + "     {\n"
                        + "                          pU.showErrorAlert(root.getAttribute('Error'));\n" + "                          if(status==-1) pU.showScreenLoginLock();\n"
                        + "             return;\n" + "     }\n" + "     alert('Specified Coloum  Deleted');\n" + "     " + scriptname + "loadtablestructure();\n" + "     }\n"
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n" + "  },\"xml\"\n" + ");\n" + " }\n" + "   }\n" + "   \n" + "      "
                        + scriptname + "loadtablestructure();\n" + "</script>");

                break;

        }

        // Every rpMode ends here with the same heading and the builder filled by whichever branch
        // ran.
        AppHelper.writeOutput(r, x, d, s,AppHelper.translateText(s, "Manage") + " " + s.getCustomerLabel() + " " + AppHelper.translateText(s, "Additional Information Fields"),
                sb, rpMode);
    }

    // Writes script statements that fill an existingfields array with the uppercased column names
    // of the picker table itself, so the client can reject new names that would clash with core
    // columns.
    public void writeExistingFields(StringBuilder sb1, String script, DbConnector d, SessionSettings s) {

        // A missing picker table or a failed query is rethrown from the catch below through
        // sneakyThrow without a throws clause.
        ResultSetWrapper rs;
        int i;
        String fieldname;

        try {

            // CORE TABLE FIELDS
            // append exisitng fields
            String tablename = "`" + s.getPickerTable() + "`";

            // '__ID' is seeded before the real column names, so the array is never empty even if
            // the query returns no columns.
            AppHelper.appendText(sb1,"    var " + script + "existingfields=[];\n" + "  " + script
                    + "existingfields.push('__ID');//ID\n" + "   \n");

            // At most one row is fetched because only the result metadata is read; column names
            // come from it even when the table is empty.
            rs = d.query("SELECT * FROM " + tablename + " limit 0,1");
            ResultSetMetaData metaData = rs.getMetaData();
            i = metaData.getColumnCount();
            for (int m = 1; m <= i; m++) {
                fieldname = metaData.getColumnName(m);
                // Names are uppercased because the client compares the typed value after calling
                // toUpperCase on it.
                AppHelper.appendText(sb1,script + "existingfields.push('" + fieldname.toUpperCase() + "');\n");

            }

        } catch (Throwable ex) {
            // rethrow unchanged without declaring checked exceptions
            throw AdminCustFieldsServlet.<RuntimeException>sneakyThrow(ex);
        }

    }

    // This name labels the SQL error logs written by the catch blocks in renderPage.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_CustFields";
    }

    // Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`; a null
    // name becomes `null`.
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    // Doubles backslashes and then single quotes before wrapping in single quotes, so O'Brien
    // becomes 'O''Brien' and a\b becomes 'a\\b'; a null value becomes 'null'.
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // The cast to T is erased at run time, so the original Throwable is thrown unchanged while the
    // compiler treats it as unchecked; the RuntimeException return type lets the caller write
    // "throw".
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

}
