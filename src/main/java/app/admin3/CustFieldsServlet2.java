/*
 * Lets an administrator add, rename, retype and delete extra columns on the suppliers_cust table,
 * keeping one metadata row per column in suppliers_cust_fields. Each request runs through
 * renderPage, which checks the session and module access and then picks a path from rpMode. Modes
 * 4 and 5 run whichever action flags the request carries, in a fixed order: delete, add, edit,
 * single-value update, then list. Any mode other than 1 to 5 emits the editor page and its
 * JavaScript, and that script calls back into the same servlet for each of those actions. Every
 * path ends in one writeOutput call with the shared StringBuilder.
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

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Both URL patterns map to this servlet, and the generated script posts to the .jsp form of the
 * path.
 */
@WebServlet(name = "Admin_Sett_CustFields5", urlPatterns = { "/Admin_Sett_CustFields5", "/Admin_Sett_CustFields5.jsp" })
public class CustFieldsServlet2 extends BaseServlet {

    // Builds the whole response into one StringBuilder. Several action flags may be set on the
    // same request, and each one that is set appends its own output in turn.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session) {
        // The session and module checks run before any parameter is read or any SQL runs.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "171", true);

        // This value prefixes every element id and JavaScript function name emitted below, so the
        // HTML and the script find each other through it.
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();

        // tablename is the table whose columns are changed; maintable holds one row per added
        // column with its label, type, length, list values and display flags.
        String tablename = "suppliers_cust";
        String formtitle = session.getSupplierLabel() + " Add Fields";
        String maintable = "suppliers_cust_fields";

        // Modes 1, 2 and 3 append nothing, so only the writeOutput call at the end runs for them.
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {
        case 1:
        case 2:
        case 3:
            break;
        case 5:
        case 4:
            // Deletes one column. The name is taken raw, the column is dropped and its metadata
            // row is removed, and then an XML reply element is built for the deldatasourcefield
            // script to parse.
            if (AppHelper.isTrue(AppHelper.getParam(request, "deletefield"))) {
                String qry = "";
                try {
                    if (false) throw new SQLException();
                    String field = AppHelper.getRawParam(request, "Field");
                    // An empty name is rejected before any SQL is sent, so the reply carries
                    // Status 0 and the message.
                    if (AppHelper.isEmpty(field)) {
                        throw new ConnectionException("No Field  Provided");
                    }
                    // The column is dropped before the metadata row is deleted. If the drop fails,
                    // the metadata row is left in place.
                    db.executeUpdate("ALTER TABLE `" + tablename + "` DROP " + quoteIdentifier(field));
                    db.executeUpdate("DELETE FROM `" + maintable + "` WHERE `FieldName` = " + quoteLiteral(field) + " ");

                    AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Removed") + " "
                            + AppHelper.translateWord(session, "Field") + " " + field + " "
                            + AppHelper.translateWord(session, "from") + ":" + formtitle);

                    // The header buffer is set as well as the XML reply. The client only reads the
                    // reply's Status and Error attributes.
                    session.setHeaderBuffer("Specified Field  Deleted");
                    // Status "1" is the only value the client treats as success; any other status
                    // shows the Error attribute.
                    qry = "<reply ";
                    qry += "Status=\"1\" ";
                    qry += "Msg=\"" + "Specified Field  Deleted" + "\" ";
                    qry += " />";

                } catch (SQLException except) {
                    // On an SQL error the failure is only logged. qry stays empty, so an empty
                    // string is appended as the reply.
                    AppHelper.logSqlError(db.getLastQuery(), except, session, getServletInfo());
                } catch (Exception except) {
                    // Any other exception, including the ConnectionException for a missing name,
                    // becomes a Status 0 reply carrying the exception message.
                    qry = "<reply ";
                    qry += "Status=\"0\" ";
                    qry += "Error=\"" + except.getMessage() + "\" ";
                    qry += "Msg=\"" + except.getMessage() + "\" ";
                    qry += " />";
                }
                AppHelper.appendText(builder, qry);

                // The response is finished here, but control still goes on through the remaining
                // flag checks and the final writeOutput call.
                AppHelper.finishResponse(response, builder);
            }
            // Adds new columns. One ALTER TABLE statement gathers an ADD clause per field, and one
            // multi-row INSERT gathers a metadata row per field.
            if (AppHelper.isTrue(AppHelper.getParam(request, "addfieldstotable"))) {
                try {
                    if (false) throw new SQLException();
                    String[] fields = AppHelper.getParamValues(request, "field[]");
                    // Repeated field names are rejected before anything else, so a single ALTER
                    // never tries to add the same column twice.
                    if (AppHelper.hasDuplicates(fields)) {
                        throw new ConnectionException("Duplicate Additional Fields Provided");
                    }
                    // These arrays are read at the same index as field[], so each one must have an
                    // entry for every submitted field row.
                    String[] fieldsType = AppHelper.getParamValues(request, "field_type[]");
                    String[] fieldsLength = AppHelper.getParamValues(request, "length[]");
                    String[] searchfield = AppHelper.getParamValues(request, "ShowSearch[]");
                    String[] viewfield = AppHelper.getParamValues(request, "ShowView[]");
                    String[] printoutfield = AppHelper.getParamValues(request, "ShowOnPrintOut[]");
                    String[] listvalues = AppHelper.getParamValues(request, "ListValues[]");
                    // A request without any field[] values ends here with a footer message and
                    // runs no SQL.
                    int nFields = AppHelper.countItems(fields);
                    if (nFields <= 0) {
                        throw new ConnectionException("No Additional Fields Provided");
                    }
                    int i;
                    String sql = "  ALTER TABLE `" + tablename + "` ";
                    String sql2 = "INSERT INTO `" + maintable + "` "
                            + "(`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`)"
                            + " VALUES ";

                    // Every pass appends to both statements, so each column added to the table
                    // also gets exactly one metadata row.
                    for (i = 0; i < nFields; i++) {
                        String cellfield = AppHelper.cleanValue(fields[i]);
                        // A field named ID, in any letter case, is skipped entirely and gets
                        // neither an ADD clause nor a metadata row.
                        if (AppHelper.isSameText(AppHelper.toUpper(cellfield), "ID")) {
                            continue;
                        }

                        // The label is the name with underscores turned into spaces, so "tax_pin"
                        // gets the label "tax pin".
                        String labelfield = AppHelper.replaceAllIn("_", " ", cellfield);
                        String cellfieldstype = AppHelper.cleanValue(fieldsType[i]);
                        String cellfieldslenght = AppHelper.cleanValue(fieldsLength[i]);
                        // Only the first three characters of the length are kept, so "1234"
                        // becomes "123". This matches the form's maxlength of 3.
                        if (cellfieldslenght != null && cellfieldslenght.length() > 3) {
                            cellfieldslenght = cellfieldslenght.substring(0, 3);
                        }
                        // The type must be letters only, and a present length must be digits only,
                        // because both are written into the SQL text unquoted.
                        if (!String.valueOf(cellfieldstype).matches("[A-Za-z]+")
                                || (cellfieldslenght != null && !cellfieldslenght.matches("[0-9]*"))) {
                            throw new ConnectionException("Wrong data entry");
                        }

                        // The chosen type fixes the column definition. DECIMAL ignores the length
                        // and gives DECIMAL(16,2); LIST with length "30" gives VARCHAR(30) with an
                        // empty default; INT with no length gives "INT NULL"; VARCHAR with "30"
                        // gives "VARCHAR(30) NULL".
                        String type = null;
                        if (AppHelper.isSameText(cellfieldstype, "DECIMAL")) {
                            type = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                        } else if (AppHelper.isSameText(cellfieldstype, "BOOL")) {
                            // BOOL and THREESTATES both use a one-digit TINYINT and differ only in
                            // the default: 0 for BOOL, -1 for THREESTATES, so an untouched
                            // three-state value is the third state.
                            type = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                        } else if (AppHelper.isSameText(cellfieldstype, "THREESTATES")) {
                            type = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                        } else if (AppHelper.isSameText(cellfieldstype, "LIST")
                                || AppHelper.isSameText(cellfieldstype, "CHECKLIST")) {
                            type = " VARCHAR( " + cellfieldslenght + ") NOT NULL DEFAULT ''";
                        } else if (AppHelper.isSameText(cellfieldstype, "EMAIL")
                                || AppHelper.isSameText(cellfieldstype, "MOBILE")
                                || AppHelper.isSameText(cellfieldstype, "PICTURE")) {
                            type = " VARCHAR( " + cellfieldslenght + ") NULL ";
                        } else if (AppHelper.hasText(cellfieldslenght)) {
                            type = cellfieldstype + "(" + cellfieldslenght + ") NULL";
                        } else {
                            type = cellfieldstype + " NULL";
                        }
                        // Each clause ends in a comma, and the last comma is removed after the
                        // loop.
                        sql += "ADD " + quoteIdentifier(cellfield) + " " + type + " ,";

                        String cellsearchfield = AppHelper.cleanValue(searchfield[i]);
                        String cellviewfield = AppHelper.cleanValue(viewfield[i]);
                        String cellprintfield = AppHelper.cleanValue(printoutfield[i]);
                        String cellListvalues = AppHelper.cleanValue(listvalues[i]);
                        // An unticked display flag arrives empty and is stored as "0".
                        if (AppHelper.isEmpty(cellsearchfield))
                            cellsearchfield = "0";
                        if (AppHelper.isEmpty(cellviewfield))
                            cellviewfield = "0";
                        if (AppHelper.isEmpty(cellprintfield))
                            cellprintfield = "0";
                        cellfieldstype = AppHelper.cleanValue(fieldsType[i]);
                        // An empty length becomes the bare word NULL, so the Length column gets
                        // SQL NULL. A digit length is inserted unquoted as a number.
                        if (AppHelper.isEmpty(cellfieldslenght))
                            cellfieldslenght = "NULL";
                        sql2 += "('" + labelfield + "','" + cellfield + "', '" + cellfieldstype + "', "
                                + cellfieldslenght + ", '" + cellsearchfield + "', '" + cellviewfield + "','"
                                + cellprintfield + "', '" + cellListvalues + "') ,";
                    }
                    // Only the final trailing comma is stripped, so "ADD `a` INT NULL ,ADD `b` INT
                    // NULL ," ends as a valid clause list.
                    sql = AppHelper.removeTrailing(sql, ',');
                    sql2 = AppHelper.removeTrailing(sql2, ',');
                    // The ALTER runs before the INSERT. If the INSERT then reports zero rows, an
                    // error is raised even though the columns are already on the table.
                    db.executeUpdate(sql);
                    if (db.executeUpdate(sql2) == 0) {
                        throw new ConnectionException("Could Not Alter Table Reason: ");
                    }

                    AppHelper.logActivity(request, session, db,
                            AppHelper.translateWord(session, "Added") + " " + AppHelper.translateWord(session, "Fields")
                                    + " " + AppHelper.translateWord(session, "to") + ":" + formtitle);

                    // Success and failure messages go to different session buffers, header for
                    // success and footer for errors.
                    session.setHeaderBuffer("Specified Fields added");
                } catch (SQLException except) {
                    AppHelper.logSqlError(db.getLastQuery(), except, session, getServletInfo());
                } catch (Exception except) {
                    session.setFooterBuffer(except.getMessage());
                }
                // The reply is appended after the try block, so it runs whether the try succeeded
                // or failed.
                AppHelper.appendReply(builder, session, null);
            }
            // Renames or retypes existing columns. oldfield[] carries the current names and
            // field[] the new ones, index by index, as filled in by the editdatasourcefield
            // script.
            if (AppHelper.isTrue(AppHelper.getParam(request, "edittablefields"))) {
                try {
                    if (false) throw new SQLException();
                    String qry = "";
                    String fields[] = AppHelper.getParamValues(request, "oldfield[]");
                    String editfields[] = AppHelper.getParamValues(request, "field[]");
                    String[] fieldsType = AppHelper.getParamValues(request, "field_type[]");
                    String[] fieldsLength = AppHelper.getParamValues(request, "length[]");
                    String[] listvalues = AppHelper.getParamValues(request, "ListValues[]");
                    // The count comes from field[], and oldfield[], field_type[], length[] and
                    // ListValues[] are all read at the same index.
                    int nFields = AppHelper.countItems(editfields);

                    if (nFields <= 0) {
                        throw new ConnectionException("Fields not provided");
                    }
                    int i;
                    String sql = "                ALTER TABLE `" + tablename + "` ";

                    // All CHANGE clauses go into one ALTER statement, so the table changes only if
                    // every clause is accepted.
                    for (i = 0; i < nFields; i++) {
                        String cellfield = AppHelper.cleanValue(editfields[i]);
                        if (AppHelper.isSameText(AppHelper.toUpper(cellfield), "ID")) {
                            continue;
                        }

                        // The old name comes from the hidden oldfield[] input, which the script
                        // fills with the name the field had when the edit began.
                        String oldfield = AppHelper.cleanValue(fields[i]);

                        String cellfieldstype = AppHelper.cleanValue(fieldsType[i]);
                        String cellfieldslenght = AppHelper.cleanValue(fieldsLength[i]);
                        // The same three-character cut and the same letter and digit checks as in
                        // the add path apply before the type is built.
                        if (cellfieldslenght != null && cellfieldslenght.length() > 3) {
                            cellfieldslenght = cellfieldslenght.substring(0, 3);
                        }
                        if (!String.valueOf(cellfieldstype).matches("[A-Za-z]+")
                                || (cellfieldslenght != null && !cellfieldslenght.matches("[0-9]*"))) {
                            throw new ConnectionException("Wrong data entry");
                        }
                        String type = null;
                        if (AppHelper.isSameText(cellfieldstype, "DECIMAL")) {
                            type = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                        } else if (AppHelper.isSameText(cellfieldstype, "BOOL")) {
                            type = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                        } else if (AppHelper.isSameText(cellfieldstype, "THREESTATES")) {
                            type = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                        } else if (AppHelper.isSameText(cellfieldstype, "LIST")
                                || AppHelper.isSameText(cellfieldstype, "CHECKLIST")) {
                            type = " VARCHAR( " + cellfieldslenght + ") NOT NULL DEFAULT ''";
                        } else if (AppHelper.isSameText(cellfieldstype, "EMAIL")
                                || AppHelper.isSameText(cellfieldstype, "MOBILE")
                                || AppHelper.isSameText(cellfieldstype, "PICTURE")) {
                            type = " VARCHAR( " + cellfieldslenght + ") NULL ";
                        } else if (AppHelper.hasText(cellfieldslenght)) {
                            type = cellfieldstype + "(" + cellfieldslenght + ") NULL";
                        } else {
                            type = cellfieldstype + " NULL";
                        }
                        // CHANGE old new type renames and retypes in one step. When both names are
                        // equal, only the type changes.
                        sql += "CHANGE " + quoteIdentifier(oldfield) + " " + quoteIdentifier(AppHelper.cleanValue(cellfield)) + " " + type + " ,";

                    }
                    sql = AppHelper.removeTrailing(sql, ',');
                    // The metadata rows are updated only after this ALTER has run, so a failed
                    // ALTER leaves them untouched.
                    db.executeUpdate(sql);

                    // update the labels
                    for (i = 0; i < nFields; i++) {
                        String cellfield = AppHelper.cleanValue(editfields[i]);
                        if (AppHelper.isSameText(AppHelper.toUpper(cellfield), "ID")) {
                            continue;
                        }

                        String oldfield = AppHelper.cleanValue(fields[i]);
                        String labelfield = AppHelper.replaceAllIn("_", " ", cellfield);
                        String cellfieldstype = AppHelper.cleanValue(fieldsType[i]);
                        String cellfieldslenght = AppHelper.cleanValue(fieldsLength[i]);
                        String cellListvalues = AppHelper.cleanValue(listvalues[i]);
                        // A missing length is stored as SQL NULL. Any other length is written as a
                        // quoted literal.
                        if (AppHelper.isEmpty(cellfieldslenght))
                            cellfieldslenght = "NULL";
                        String sql2 = "UPDATE `" + maintable + "` SET " + "`FieldLabel` = '" + labelfield + "',"
                                + "`FieldName` = '" + cellfield + "'," + "`DataType` = '" + cellfieldstype + "',"
                                + "`Length` = " + ("NULL".equals(cellfieldslenght) ? cellfieldslenght : quoteLiteral(cellfieldslenght)) + "," + "`ListValues` = '" + cellListvalues + "'"
                                + " where `FieldName` = '" + oldfield + "'  ";
                        db.executeUpdate(sql2);
                    }

                    AppHelper.logActivity(request, session, db,
                            AppHelper.translateWord(session, "Updated") + " "
                                    + AppHelper.translateWord(session, "Fields") + " "
                                    + AppHelper.translateWord(session, "in") + ":" + formtitle);

                    session.setHeaderBuffer("Specified Fields updated");
                } catch (SQLException except) {
                    AppHelper.logSqlError(db.getLastQuery(), except, session, getServletInfo());
                } catch (Exception except) {
                    session.setFooterBuffer(except.getMessage());
                }
                AppHelper.appendReply(builder, session, null);
            }
            // Sets a single column of one metadata row. The checkboxes and order boxes in the
            // field list send this with fu set to ShowSearch, ShowView, ShowOnPrintOut or
            // DisplayOrder.
            if (AppHelper.isTrue(AppHelper.getParam(request, "efp"))
                    || AppHelper.isTrue(AppHelper.getParam(request, "editfieldorder"))) {
                try {
                    if (false) throw new SQLException();
                    String fieldname = AppHelper.getTrimmedParam(request, "fieldname");
                    String fu = AppHelper.getTrimmedParam(request, "fu");
                    // The new value is read from val, or from order when val is empty. With
                    // neither present, the request is rejected.
                    String val = AppHelper.getTrimmedParam(request, "val");
                    if (AppHelper.isEmpty(val)) {
                        val = AppHelper.getTrimmedParam(request, "order");
                    }

                    if (AppHelper.isEmpty(val)) {
                        throw new ConnectionException("Wrong data entry");
                    }
                    // The request is also rejected when the column to set has the same name as the
                    // field value.
                    if (fieldname.equalsIgnoreCase(fu)) {
                        throw new ConnectionException("Wrong data entry");
                    }
                    // Both the column name and the values are quoted before they are placed in the
                    // UPDATE.
                    String sql2 = "UPDATE `" + maintable + "` SET " + quoteIdentifier(fu) + " = " + quoteLiteral(val)
                            + " where `FieldName` = " + quoteLiteral(fieldname) + "  ";
                    db.executeUpdate(sql2);
                } catch (SQLException except) {
                    AppHelper.logSqlError(db.getLastQuery(), except, session, getServletInfo());
                } catch (Exception except) {
                    session.setFooterBuffer(except.getMessage());
                }
                AppHelper.appendReply(builder, session, null);
            }
            // Returns the HTML table of existing fields. loadtablestructure loads it into the
            // exisitngfields div.
            if (AppHelper.isTrue(AppHelper.getParam(request, "getfields"))) {
                // The raw scriptname parameter replaces the local prefix only when isTrue accepts
                // its value. This keeps the row handlers pointing at the functions of the page
                // that asked for the table.
                if (AppHelper.isTrue(AppHelper.getParam(request, "scriptname"))) {
                    scriptName = AppHelper.getRawParam(request, "scriptname");
                }
                String qry = "";
                try {
                    qry += "<div class=\"scrolldiv table-responsive\">";
                    qry += "<table class=\"table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th></th>"
                            + "             <th>"
                            + AppHelper.translateText(session, "Field Name")
                            + "</th>"
                            + "    <th>"
                            + AppHelper.translateText(session, "Data Type")
                            + "</th>"
                            + "    <th>"
                            + AppHelper.translateText(session, "Length")
                            + "</th>"
                            + "<th>"
                            + AppHelper.translateText(session, "List Values")
                            + "</th>"
                            + "       <th title=\"Show In Search Forms\">"
                            + AppHelper.translateText(session, "In Search")
                            + "</th>"
                            + "<th title=\"Show When View the table data\">"
                            + AppHelper.translateText(session, "In Views")
                            + "</th>"
                            + "<th title=\"Show On Transaction Printouts\">"
                            + AppHelper.translateText(session, "On Print Outs")
                            + "</th>"
                            + "<th>"
                            + AppHelper.translateText(session, "Display Order")
                            + "</th>"
                            + "</tr>"
                            + "             </thead>"
                            + "<tbody>";

                    // Rows come back in DisplayOrder order, ascending.
                    ResultSetWrapper fldListRs = db.query("SELECT * FROM `" + maintable + "` order by `DisplayOrder` asc");

                    while (fldListRs.next()) {
                        String length = "";
                        String Format = fldListRs.getString("DataType");
                        // The length is shown only when it is above zero, so a NULL or zero length
                        // shows as blank.
                        if (fldListRs.getInt("Length") > 0) {
                            length = fldListRs.getString("Length");
                        }
                        // Stored types are mapped to display names: BOOL loses its length, VARCHAR
                        // shows as STRING and real as DECIMAL. editdatasourcefield turns STRING
                        // back into VARCHAR before it selects the option.
                        if (AppHelper.isSameText(AppHelper.toUpper(Format), "BOOL")) {
                            Format = "bool";
                            length = "";
                        }
                        if (AppHelper.isSameText(Format, "VARCHAR")) {
                            Format = "STRING";
                        }
                        if (AppHelper.isSameText(Format, "real")) {
                            Format = "DECIMAL";
                        }

                        // Each row has an edit link, which removes the row and fills the edit
                        // form, and a delete link, which asks for confirmation and then posts the
                        // delete. The three checkboxes post 1 or 0, and the order box posts its
                        // text, each through the efp action.
                        qry +=
                                "<tr><td>"
                                        + "<a onclick=\"$(this).parent().parent().remove(); " + scriptName
                                        + "editdatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(fldListRs.getString("FieldName"))) + "','"
                                        + AppHelper.toUpper(Format) + "','" + length + "','"
                                        + AppHelper.escapeHtml(AppHelper.escapeJsString(fldListRs.getString("ListValues"))) + "');\" title=\"Edit Field: "
                                        + AppHelper.escapeHtml(fldListRs.getString("FieldName")) + "\">"
                                        + "<i class=\"taskicon fa fa-pencil\"/>"
                                        + "</a>"
                                        + "<a onclick=\"" + scriptName + "deldatasourcefield('"
                                        + AppHelper.escapeHtml(AppHelper.escapeJsString(fldListRs.getString("FieldName"))) + "','" + AppHelper.toUpper(Format)
                                        + "','" + length + "');\" title=\"Delete Field: "
                                        + AppHelper.escapeHtml(fldListRs.getString("FieldName")) + "\">"
                                        + "<i class=\"taskicon red fa fa-times \"  />"
                                        + "</a>"
                                        + "</td>"
                                        + "<td>" + AppHelper.escapeHtml(fldListRs.getString("FieldName")) + "</td>"
                                        + "<td>" + AppHelper.toUpper(Format) + "</td>"
                                        + "<td>" + length + "</td>"
                                        + "<td>" + AppHelper.escapeHtml(fldListRs.getString("ListValues")) + "</td>"
                                        + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="
                                        + AppHelper.escapeHtml(AppHelper.escapeJsString(fldListRs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" "
                                        + (fldListRs.getInt("ShowSearch") == 1 ? " checked " : "")
                                        + " /></td>"
                                        + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="
                                        + AppHelper.escapeHtml(AppHelper.escapeJsString(fldListRs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" "
                                        + (fldListRs.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                        + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname="
                                        + AppHelper.escapeHtml(AppHelper.escapeJsString(fldListRs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" "
                                        + (fldListRs.getInt("ShowOnPrintOut") == 1 ? " checked " : "") + " /></td>"
                                        + "<td><input type=\"text\"  value=\""
                                        + fldListRs.getString("DisplayOrder")
                                        + "\" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="
                                        + AppHelper.escapeHtml(AppHelper.escapeJsString(fldListRs.getString("FieldName"))) + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                        + "</tr>";
                    }
                    // The table is appended only once every row has been built; if an exception
                    // occurs first, nothing from this branch is appended.
                    qry += "</tbody></table></div>";
                    AppHelper.appendText(builder, qry);
                } catch (Exception except) {
                    session.setFooterBuffer(except.getMessage());
                }
            }
            break;
        // Emits the editor page: an add form whose rows are appended by the "+ Add field" link, a
        // hidden edit form filled by editdatasourcefield, and the supporting script.
        default:
            AppHelper.appendText(builder, "");
            // This text ends by opening a script tag. The existing-field list and the functions
            // appended next are written inside it, and the closing tag comes at the end of the
            // following append.
            AppHelper.appendText(builder, "<div id=\"" + scriptName + "datasourceedit\" class=\"datasourcedivs\" >"
                    + "<h3>"
                    + AppHelper.translateText(session, "Existing Fields")
                    + "</h3>"
                    + " \t<div id=\""
                    + scriptName
                    + "exisitngfields\" >"
                    + "</div>"
                    + "<form id=\""
                    + scriptName
                    + "editid\"   rpMode=\"4\" id=\""
                    + scriptName
                    + "regeditform\" resetHandler=\""
                    + scriptName
                    + "createreset2\"  action=\"Admin_Sett_CustFields5.jsp\" method=\"post\" class=\"hideonprint \" >"
                    + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                    + "<input name=\"Table\" type=\"hidden\" id=\""
                    + scriptName
                    + "tablenameedit\" value=\"Table\" />"
                    + "<input id=\""
                    + scriptName
                    + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                    + "<label class='right'>"
                    + AppHelper.translateText(session, "Additional Fields ")
                    + "<a  onclick=\"$('#"
                    + scriptName
                    + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'"
                    + scriptName
                    + "checkexistingfields(this)\\' /></td> <td>'+"
                    + scriptName
                    + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>"
                    + AppHelper.buildDefaultCheckbox("ShowSearch[]")
                    + "</td><td>"
                    + AppHelper.buildDefaultCheckbox("ShowView[]")
                    + "</td> <td>"
                    + AppHelper.buildDefaultCheckbox("ShowOnPrintOut[]")
                    + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">"
                    + "+ Add field"
                    + "</a>"
                    + "</label>"
                    + "\t<div >"
                    + "<table class=\"table table-condensed table-striped\" >"
                    + "<thead>"
                    + "<tr>"
                    + "<th>"
                    + AppHelper.translateText(session, "Field Name")
                    + "</th>"
                    + "<th>"
                    + AppHelper.translateText(session, "Data Type")
                    + "</th>"
                    + "<th>"
                    + AppHelper.translateText(session, "Length")
                    + "</th>"
                    + "<th>"
                    + AppHelper.translateText(session, "List Values")
                    + "</th>"
                    + "<th title=\"Show In Search Forms\">"
                    + AppHelper.translateText(session, "In Search")
                    + "</th>"
                    + "<th title=\"Show When View the table data\">"
                    + AppHelper.translateText(session, "In Views")
                    + "</th>"
                    + "<th title=\"Show On Transaction Printouts\">"
                    + AppHelper.translateText(session, "On Print Outs")
                    + "</th>"
                    + "<th></th>" + "</tr>" + "</thead>" + "<tbody  id=\""
                    + scriptName
                    + "tablefields2\">" + "</tbody>" + "</table>" + "</div>"
                    + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                    + "</form>"
                    + "<form style=\" display: none;\" id=\""
                    + scriptName
                    + "editfiled\"   rpMode=\"4\"  id=\""
                    + scriptName
                    + "regeditform\" resetHandler=\""
                    + scriptName
                    + "createreset3\"  action=\"Admin_Sett_CustFields5.jsp\" method=\"post\" class=\"hideonprint \" >"
                    + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                    + "<input name=\"Table\" type=\"hidden\" id=\""
                    + scriptName
                    + "tablenameedit3\" value=\"\" />"
                    + "<input id=\""
                    + scriptName
                    + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                    + "\t<div >"
                    + "<table class=\"table table-condensed table-striped\" >"
                    + "<thead>"
                    + "<tr>"
                    + "<th>"
                    + AppHelper.translateText(session, "Field Name")
                    + "</th>"
                    + "<th>"
                    + AppHelper.translateText(session, "Data Type")
                    + "</th>"
                    + "<th>"
                    + AppHelper.translateText(session, "Length")
                    + "</th>"
                    + "<th>"
                    + AppHelper.translateText(session, "List Values")
                    + "</th>"
                    + "</tr>" + "</thead>" + "<tbody  id=\""
                    + scriptName
                    + "tablefields3\">" + "</tbody>" + "</table>" + "</div>"
                    + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
                    + "</form>" + "</div>"
                    + "     \n"
                    + "   \n"
                    + "   \n"
                    + "<script> ");
            // The list of existing column names must be emitted before checkexistingfields, which
            // looks new names up in it.
            appendExistingFields(builder, scriptName, db);
            // The type drop-down is kept as a script string so each added or edited row can copy
            // it. defaultdatatpe fills the length from the chosen option's default attribute, for
            // example 50 for Email when the box is empty, and clears it for options without one.
            // It also sets which of the length and list-value inputs can be typed into. The
            // closing call loads the field table as soon as the page runs.
            AppHelper.appendText(builder, "\tvar " + scriptName
                    + "type='<select class=\"valid\" required onchange=\"" + scriptName
                    + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> "
                    + "<option value=\"\">"
                    + AppHelper.translateText(session, "Select")
                    + "</option>"
                    + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">"
                    + AppHelper.translateText(session, "Date")
                    + "</option><option value=\"TIME\">"
                    + AppHelper.translateText(session, "Time")
                    + "</option><option value=\"DATETIME\">"
                    + AppHelper.translateText(session, "DateTime")
                    + "</option></optgroup>"
                    + "<optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">"
                    + AppHelper.translateText(session, "Text")
                    + "</option><option value=\"TEXT\">"
                    + AppHelper.translateText(session, "Large Text")
                    + "</option><option value=\"LIST\" default=\"30\">"
                    + AppHelper.translateText(session, "List")
                    + "</option><option value=\"CHECKLIST\" default=\"60\">"
                    + AppHelper.translateText(session, "Check List")
                    + "</option></optgroup>"
                    + "<optgroup label=\"NUMERIC\"><option value=\"INT\">"
                    + AppHelper.translateText(session, "Integer")
                    + "</option><option value=\"DECIMAL\">"
                    + AppHelper.translateText(session, "Decimal")
                    + "</option></optgroup>"
                    + "<optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">"
                    + AppHelper.translateText(session, "Three States")
                    + "</option></optgroup>"
                    + "<optgroup label=\"Others\"><option value=\"EMAIL\" default=\"50\">Email</option><option value=\"MOBILE\" default=\"20\">"
                    + AppHelper.translateText(session, "Mobile Number")
                    + "</option><option value=\"PICTURE\" default=\"20\">"
                    + AppHelper.translateText(session, "Picture")
                    + "</option></optgroup>"
                    + "</select>';\n"
                    + "function "
                    + scriptName
                    + "checkexistingfields(caller)\n"
                    + "{\n"
                    + "  if($.inArray($(caller).val().toUpperCase(), "
                    + scriptName
                    + "existingfields)!=-1)\n"
                    + "      {\n"
                    + " alert(\"Field \"+$(caller).val()+\" already exist in   "
                    + session.getSupplierLabel()
                    + " Main Table\")\n"
                    + " $(caller).val('');\n"
                    + "      }\n"
                    + "    else\n"
                    + "{\n"
                    + "   var sdata=$(caller).val();\n"
                    + "sdata=sdata.ATOZatoz_0to9()\n"
                    + "   $(caller).val(sdata);\n"
                    + "  // alert(sdata);\n"
                    + "}\n"
                    + "    \n"
                    + "}\n"
                    + "    "
                    + scriptName
                    + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                    + "\tfunction "
                    + scriptName
                    + "defaultdatatpe(obj)\n"
                    + "\t {\n"
                    + "\t//get the child\n"
                    + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                    + "\tif(data && data!='undefined'); else data=\"\";\n"
                    + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                    + " if(data=='' ) leninput.val(data);\n"
                    + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                    + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                    + " if($.inArray(labea, "
                    + scriptName
                    + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                    + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                    + "   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                    + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                    + "\t // alert(data);\n"
                    + "\t }\n"
                    + "\t\n"
                    + "function "
                    + scriptName
                    + "createreset2()\n"
                    + "\t {\n"
                    + "$('#"
                    + scriptName
                    + "tablefields2').empty();\n"
                    + " "
                    + scriptName
                    + "loadtablestructure();\n"
                    + "\t }\n"
                    + "function "
                    + scriptName
                    + "createreset3()\n"
                    + "\t {\n"
                    + "$('#"
                    + scriptName
                    + "tablefields3').empty();\n"
                    + " "
                    + scriptName
                    + "loadtablestructure();\n"
                    + "$('#"
                    + scriptName
                    + "editid').show();\n"
                    + "  //show edit form\n"
                    + " $('#"
                    + scriptName
                    + "editfiled').hide();\n"
                    + "\t }\n"
                    + "function "
                    + scriptName
                    + "loadtablestructure()\n"
                    + "     {\n"
                    + "pU.geturl('Admin_Sett_CustFields5.jsp?getfields=1&rpMode=5&scriptname="
                    + scriptName
                    + "'"
                    + "     ,'"
                    + scriptName
                    + "exisitngfields');\n"
                    + "     }\n"
                    + "function "
                    + scriptName
                    + "editdatasourcefield(field,type,len,listvalues)\n"
                    + "{//hide adfield form\n"
                    + "$('#"
                    + scriptName
                    + "editid').hide();\n"
                    + "  //show edit form\n"
                    + " $('#"
                    + scriptName
                    + "editfiled').show();\n"
                    + " //$(this).parent().parent().remove();\n"
                    + "  //update form\n"
                    + "   //\""
                    + scriptName
                    + "tablenameedit3\"\n"
                    + "    // \""
                    + scriptName
                    + "Description3\"\n"
                    + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'"
                    + scriptName
                    + "checkexistingfields(this)\\' /></td> <td>'+"
                    + scriptName
                    + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
                    + "$('#"
                    + scriptName
                    + "tablefields3').append(tablrow);\n"
                    + "  //inputs=$('input','#"
                    + scriptName
                    + "tablefields3');\n"
                    + "  inputs=$('input',tablrow);\n"
                    + " // alert(inputs.size());\n"
                    + "  $(inputs[0]).val(field);\n"
                    + "  $(inputs[1]).val(field);\n"
                    + "  $(inputs[2]).val(len);\n"
                    + "  $(inputs[3]).val(listvalues);\n"
                    + "  // inputs=$('select','#"
                    + scriptName
                    + "tablefields3').eq(0);\n"
                    + "   inputs=$('select',tablrow).eq(0);\n"
                    + "   if(type=='STRING') type='VARCHAR';\n"
                    + "   inputs.val(type);\n"
                    + "   inputs.change();\n"
                    + "}\n"
                    + "   function "
                    + scriptName
                    + "deldatasourcefield(field,type,len)\n"
                    + "   {\n"
                    + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                    + " {\n"
                    + "var obj={\n"
                    + "\t\tField:field,\n"
                    + "save:1,\n"
                    + "deletefield:'1',\n"
                    + "rpMode:'5'\n"
                    + "}\n"
                    + "$.post('Admin_Sett_CustFields5.jsp', obj,\n"
                    + "function(data)\n"
                    + "{\n"
                    + "     //alert(data);\n"
                    + "     var root = data.getElementsByTagName('reply').item(0);\n"
                    + "     //OrgDetails\n"
                    + "     if(root!=null)\n"
                    + "     {\n"
                    + "     status=root.getAttribute('Status');\n"
                    + "     if(status!=\"1\")\n"
                    + "     {\n"
                    + "  pU.showErrorAlert(root.getAttribute('Error'));\n"
                    + "                          if(status==-1) pU.showScreenLoginLock();\n"
                    + "             return;\n"
                    + "     }\n"
                    + "     alert('Specified Coloum  Deleted');\n"
                    + "     "
                    + scriptName
                    + "loadtablestructure();\n"
                    + "     }\n"
                    + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                    + "  },\"xml\"\n" + ");\n" + " }\n" + "   }\n" + "   \n" + "      " + scriptName
                    + "loadtablestructure();\n"
                    + "</script>");
            // This break ends the default branch, so control falls to the single writeOutput call.
            break;
        }
        // Runs for every mode, wrapping whatever the branches appended with the page title and the
        // mode.
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translateText(session, "Manage") + " " + session.getSupplierLabel() + " "
                        + AppHelper.translateText(session, "Additional Information Fields"),
                builder, mode);

    }

    // Writes script lines that fill the existingfields array: first '__ID', then every column name
    // of the suppliers table in upper case. checkexistingfields compares upper-cased input against
    // these names, so "email" clashes with a column named Email.
    public void appendExistingFields(StringBuilder builder, String scriptName, DbConnector db) {
        try {
            String maintable = "`suppliers`";
            AppHelper.appendText(builder, "    var " + scriptName + "existingfields=[];\n" + "  " + scriptName
                    + "existingfields.push('__ID');//ID\n"
                    + "   \n");

            // One row at most is fetched; only the result's column metadata is used.
            ResultSetWrapper Rs = db.query("SELECT * FROM " + maintable + " limit 0,1");
            ResultSetMetaData rsmd = Rs.getMetaData();

            int numofcolomns = rsmd.getColumnCount();
            // Metadata columns are numbered from 1, so the loop runs from 1 to the column count
            // inclusive.
            for (int i = 1; i <= numofcolomns; i++) {
                String columnName = rsmd.getColumnName(i);
                AppHelper.appendText(builder, scriptName + "existingfields.push('" + columnName.toUpperCase() + "');\n");
            }
        } catch (Throwable t) {
            // Any failure, a checked SQLException included, is rethrown unchanged even though this
            // method declares no exceptions. The throw keyword only satisfies the method's flow,
            // since sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getServletInfo() {
        // This name is passed to logSqlError in every SQL catch above.
        return "Admin_Sett_CustFields5";
    }

    // Quotes a column name for use as a MySQL identifier
    private static String quoteIdentifier(String name) {
        // Any backtick in the name is doubled inside the backticks, so a`b becomes `a``b`. A null
        // name becomes `null`.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    // Quotes a value for use as a MySQL string literal
    private static String quoteLiteral(String value) {
        // Backslashes are doubled and single quotes doubled, so O'Brien becomes 'O''Brien'. A null
        // value becomes 'null'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time and does no check, so the original throwable
        // propagates as it is.
        throw (T) thrown;
    }

}
