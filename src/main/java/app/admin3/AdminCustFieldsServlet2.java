/*
 * Manages the custom columns of the invoice_cust table and the metadata rows in
 * invoice_cust_fields that describe them. For any rpMode outside 1 to 5 it renders the page shell,
 * which holds an add form, a hidden edit form and inline JavaScript. That script fetches the field
 * grid by calling back with rpMode=5 and getfields=1, and posts add, edit, delete and flag changes
 * back to this servlet. In rpMode 4 or 5, each block tests its own request flag. Each schema
 * change runs its ALTER TABLE first and then writes the matching metadata rows. All output goes
 * into one StringBuilder, which is handed to AppHelper.writeOutput with the rpMode.
 */
package app.admin3;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Both the bare path and the .jsp-suffixed path map here; the generated forms, checkbox handlers
 * and $.post calls all target the .jsp form, so that pattern must stay for the callbacks to reach
 * this servlet.
 */
@WebServlet(name = "Admin_Sett_CustFields3", urlPatterns = {"/Admin_Sett_CustFields3", "/Admin_Sett_CustFields3.jsp"})
public class AdminCustFieldsServlet2 extends BaseServlet {

    // Checks the session and module access, then branches on rpMode: the callback modes run the
    // request-flag blocks and the default mode builds the page. Both paths end at the same
    // writeOutput call.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Both access checks run before any request parameter is read and before any SQL is
        // issued; module access gets the code "183" and true passed through unchanged.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "183", true);

        // scriptName prefixes every DOM id and JavaScript function name emitted below, so markup
        // and script from one rendering refer to each other by the same prefix; the getfields
        // block may replace it with a filtered request value.
        String scriptName = AppHelper.getScriptName(request);
        // Every branch appends to this one builder, and it is passed to writeOutput after the
        // switch.
        StringBuilder sb = new StringBuilder();

        // 4 and 5 are the callback modes and 1 to 3 append nothing; every other value, including
        // whatever getIntParam returns for a missing parameter, renders the full page.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // pagetitle appears only in the activity log messages written after a delete, an add or an
        // edit.
        String pagetitle = settings.getInvoiceLabel() + " Add Fields";
        // The altered table and the metadata table are fixed here, so only column names, types and
        // metadata values come from the request.
        String tablename = "invoice_cust";
        String fieldstable = "invoice_cust_fields";
        switch (rpMode) {
            // Modes 1 to 3 break at once, so writeOutput receives an empty body for them.
            case 1:
            case 2:
            case 3:
                break;
            // Modes 4 and 5 share one body. The blocks below are independent ifs, so a request
            // carrying several flags runs each matching block in order: delete, add, edit,
            // single-cell update, then grid.
            case 4:
            case 5:
                //delete field
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "deletefield"))) {
                    // xml stays empty on the SQLException path, so only success and generic
                    // failures produce a reply element.
                    String xml = "";
                    try {
                        // The constant-false throw gives the try block a statement typed as
                        // throwing SQLException, which keeps the SQLException catch below legal
                        // whatever the helpers declare; it never runs.
                        if (false) throw new SQLException();
                        // Field is posted by the generated deldatasourcefield script together with
                        // deletefield=1 and rpMode=5.
                        String field = AppHelper.getRequestParam(request, "Field");
                        // A blank name stops here before any SQL; the exception message becomes
                        // both the Error and Msg attributes of the reply.
                        if (AppHelper.isBlank(field)) {
                            throw new ConnectionException("No Field  Provided");
                        }
                        // The column is dropped before its metadata row is deleted;
                        // quoteIdentifier doubles backticks, so a`b becomes `a``b`.
                        db.executeUpdate("ALTER TABLE `" + tablename + "` DROP " + quoteIdentifier(field));
                        // Removes every metadata row whose FieldName matches; zero matching rows
                        // is not treated as an error.
                        db.executeUpdate("DELETE FROM `" + fieldstable + "` WHERE `FieldName` = " + quoteLiteral(field) + " ");

                        // The log line includes the raw field name and the translated words,
                        // followed by the page title.
                        AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Removed") + " " + AppHelper.translateWord(settings, "Field") + " " + field + " " + AppHelper.translateWord(settings, "from") + ":" + pagetitle);

                        // The success text also goes into settings, even though this path answers
                        // with its own XML reply.
                        settings.setSuccessMessage("Specified Field  Deleted");

                        // The client reads Status: "1" means success, and any other value shows
                        // the Error attribute via pU.showErrorAlert.
                        xml = "<reply ";
                        xml += "Status=\"1\" ";
                        xml += "Msg=\"Specified Field  Deleted\" ";
                        xml += " />";//XML Reply
                    } catch (SQLException ex) {
                        // SQL failures are logged with the last query and this servlet's info
                        // name; xml stays empty, so no reply element is written.
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                    } catch (Exception error) {
                        // Generic failures, such as the blank-name exception, produce Status="0"
                        // so the client shows the message as an error.
                        xml = "<reply ";
                        xml += "Status=\"0\" ";
                        xml += "Error=\"" + error.getMessage() + "\" ";
                        xml += "Msg=\"" + error.getMessage() + "\" ";
                        xml += " />";//XML Reply
                    }
                    // On the SQLException path this appends an empty string.
                    AppHelper.appendString(sb, xml);
                    // finishResponse is called here, and execution then continues through the
                    // remaining flag checks and the final writeOutput.
                    AppHelper.finishResponse(response, sb);
                }

                //add fields
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "addfieldstotable"))) {
                    // Adding rows: each row of the add form posts one value per array name, and
                    // every array is read at index i for each i below the count of field[].
                    try {
                        if (false) throw new SQLException();
                        String[] fields = AppHelper.getParamValues(request, "field[]");
                        // Duplicate names are rejected before any array is read further or any SQL
                        // is built.
                        if (AppHelper.hasDuplicates(fields)) {
                            throw new ConnectionException("Duplicate Additional Fields Provided");
                        }
                        String[] dataType = AppHelper.getParamValues(request, "field_type[]");
                        String[] dataLength = AppHelper.getParamValues(request, "length[]");
                        String[] showSearch = AppHelper.getParamValues(request, "ShowSearch[]");
                        String[] ShowView = AppHelper.getParamValues(request, "ShowView[]");
                        String[] listValues = AppHelper.getParamValues(request, "ListValues[]");
                        String[] showWrite = AppHelper.getParamValues(request, "ShowWrite[]");
                        String[] editonprint = AppHelper.getParamValues(request, "EditOnPrintPage[]");
                        String[] printableonprint = AppHelper.getParamValues(request, "PrintableOnPrintPage[]");
                        String[] displayposition = AppHelper.getParamValues(request, "DisplayPosition[]");

                        // A count of zero or less ends the block with an error message and no SQL
                        // issued.
                        int fcount = AppHelper.arrayLength(fields);
                        if (fcount <= 0) {
                            throw new ConnectionException("No Additional Fields Provided");
                        }
                        // qry gathers one ADD clause per field into a single ALTER TABLE, and qry2
                        // gathers one VALUES tuple per field into a single multi-row INSERT; both
                        // keep a trailing comma that is stripped after the loop.
                        String qry = "  ALTER TABLE `" + tablename + "` ";
                        String qry2 = "INSERT INTO `" + fieldstable + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`,`ShowWrite` ,`EditOnPrintPage`,`PrintableOnPrintPage`,`DisplayPosition`) VALUES ";
                        for (int i = 0; i < fcount; i++) {
                            String field1 = AppHelper.cleanValue(fields[i]);
                            // A field named ID in any letter case (for example "id") is skipped
                            // entirely, so it gets neither an ADD clause nor a metadata tuple.
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field1), "ID")) {
                                continue;
                            }
                            // The label is used only for the FieldLabel column of the metadata
                            // row.
                            String label = AppHelper.replaceAllIn("_", " ", field1);

                            String dattype = AppHelper.cleanValue(dataType[i]);
                            // The pattern is case-insensitive and must match the whole value, so
                            // "varchar" passes but "VARCHAR(10)" does not; String.valueOf makes a
                            // null type "null", which fails. A bad type in any row throws before
                            // either statement runs, so no row is applied.
                            if (!String.valueOf(dattype).matches("(?i)DATE|TIME|DATETIME|VARCHAR|TEXT|LIST|CHECKLIST|INT|DECIMAL|BOOL|THREESTATES|EMAIL|MOBILE|PICTURE")) {
                                throw new ConnectionException("Wrong data entry");
                            }
                            String length = AppHelper.cleanValue(dataLength[i]);
                            // Lengths are cut to their first three characters, so "2550" becomes
                            // "255"; this matches the maxlength of 3 on the length input.
                            if (length != null && length.length() > 3) {
                                length = length.substring(0, 3);
                            }
                            // Type mapping: DECIMAL is fixed at (16,2). BOOL and THREESTATES
                            // become TINYINT(1) with defaults 0 and -1. LIST, CHECKLIST, EMAIL,
                            // MOBILE and PICTURE become VARCHAR of the given length. The remaining
                            // types keep their own name, with "(length)" only when a length is
                            // given, so VARCHAR with 30 gives "VARCHAR(30) NULL" and DATE with no
                            // length gives "DATE NULL".
                            String columnDefinition = "";
                            if (AppHelper.equalsIgnoreCaseSafe(dattype, "DECIMAL")) {
                                columnDefinition = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(dattype, "BOOL")) {
                                columnDefinition = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(dattype, "THREESTATES")) {
                                columnDefinition = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (AppHelper.equalsIgnoreCaseSafe(dattype, "LIST") || AppHelper.equalsIgnoreCaseSafe(dattype, "CHECKLIST")) {
                                // LIST and CHECKLIST columns are NOT NULL with an empty-string
                                // default; the client fills 30 or 60 from the option's default
                                // attribute when the length box is empty.
                                columnDefinition = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                            } else if (AppHelper.equalsIgnoreCaseSafe(dattype, "EMAIL") || AppHelper.equalsIgnoreCaseSafe(dattype, "MOBILE") || AppHelper.equalsIgnoreCaseSafe(dattype, "PICTURE")) {
                                columnDefinition = " VARCHAR( " + length + ") NULL ";
                            } else {
                                if (AppHelper.isNotBlank(length)) {
                                    columnDefinition = dattype + "(" + length + ") NULL";
                                } else {
                                    columnDefinition = dattype + " NULL";
                                }
                            }
                            // Each clause ends in " ,"; two fields a and b give "ADD `a` ... ,ADD
                            // `b` ... ," and the last comma is removed after the loop.
                            qry += "ADD " + quoteIdentifier(field1) + " " + columnDefinition + " ,";
                            String showsearch = AppHelper.cleanValue(showSearch[i]);
                            String showview = AppHelper.cleanValue(ShowView[i]);
                            String listvalues = AppHelper.cleanValue(listValues[i]);
                            String showwrite = AppHelper.cleanValue(showWrite[i]);
                            String editonprint1 = AppHelper.cleanValue(editonprint[i]);
                            String printableonprint1 = AppHelper.cleanValue(printableonprint[i]);
                            String displayposition1 = AppHelper.cleanValue(displayposition[i]);

                            // Blank flag values default to "0"; listvalues has no default and may
                            // be stored empty.
                            if (AppHelper.isBlank(showsearch)) {
                                showsearch = "0";
                            }
                            if (AppHelper.isBlank(showview)) {
                                showview = "0";
                            }
                            if (AppHelper.isBlank(showwrite)) {
                                showwrite = "0";
                            }
                            if (AppHelper.isBlank(editonprint1)) {
                                editonprint1 = "0";
                            }
                            if (AppHelper.isBlank(printableonprint1)) {
                                printableonprint1 = "0";
                            }
                            if (AppHelper.isBlank(displayposition1)) {
                                displayposition1 = "0";
                            }
                            // dattype2 re-reads the same cleaned type value that passed validation
                            // above.
                            String dattype2 = AppHelper.cleanValue(dataType[i]);
                            // This runs after columnDefinition was built, so it changes only the
                            // metadata value: a blank or non-numeric length becomes the unquoted
                            // SQL NULL, and a numeric one such as "30" is written unquoted as 30.
                            if (AppHelper.isBlank(length) || !length.trim().matches("\\d+")) {
                                length = "NULL";
                            }
                            // Tuple values follow the INSERT column list: label, name, type,
                            // length, ShowSearch, ShowView, ListValues, ShowWrite,
                            // EditOnPrintPage, PrintableOnPrintPage, DisplayPosition.
                            qry2 += "('" + label + "','" + field1 + "', '" + dattype2 + "', " + length + ", '" + showsearch + "', '" + showview + "', '" + listvalues + "','" + showwrite + "' ,'" + editonprint1 + "','" + printableonprint1 + "','" + displayposition1 + "') ,";
                        }

                        // Strips the final comma from each statement; if every submitted field was
                        // ID, neither statement has any clause or tuple after the prefix.
                        String query1 = AppHelper.removeTrailing(qry, ',');
                        String query2 = AppHelper.removeTrailing(qry2, ',');
                        // The schema change runs first and its count is not checked; only a zero
                        // count from the metadata INSERT raises an error, and by then the columns
                        // already exist.
                        db.executeUpdate(query1);
                        if (db.executeUpdate(query2) == 0) {
                            throw new ConnectionException("Could Not Alter Table Reason: ");
                        }
                        AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Added") + " " + AppHelper.translateWord(settings, "Fields") + " " + AppHelper.translateWord(settings, "to") + ":" + pagetitle);
                        // The success or error text is stored in settings, and appendReply
                        // receives settings to build the response.
                        settings.setSuccessMessage("Specified Fields added");
                    } catch (SQLException ex) {
                        // This path only logs; no error message is placed in settings here.
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                    } catch (Exception ex) {
                        settings.setErrorMessage(ex.getMessage());
                    }
                    AppHelper.appendReply(sb, settings, null);
                }
                //edittablefields
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "edittablefields"))) {
                    // Editing rows: oldfield[i] must hold the current column name for field[i],
                    // and the edit-row script fills both with the same value, so an unrenamed
                    // field gives CHANGE `x` `x` with a new definition.
                    try {
                        if (false) throw new SQLException();
                        String query = "";
                        String[] oldfields = AppHelper.getParamValues(request, "oldfield[]");
                        String[] fields = AppHelper.getParamValues(request, "field[]");
                        String[] dataType = AppHelper.getParamValues(request, "field_type[]");
                        String[] dataLength = AppHelper.getParamValues(request, "length[]");
                        String[] listValues = AppHelper.getParamValues(request, "ListValues[]");
                        // Every array is read at index i for each field, as in the add block;
                        // listValues is read only in the second loop.
                        int fcount = AppHelper.arrayLength(fields);
                        if (fcount <= 0) {
                            throw new ConnectionException("Fields not provided");
                        }
                        // All CHANGE clauses go into one ALTER TABLE, which runs before any
                        // metadata row is updated.
                        String qry = "                ALTER TABLE `" + tablename + "` ";
                        for (int i = 0; i < fcount; i++) {
                            String field1 = AppHelper.cleanValue(fields[i]);
                            // The ID skip is repeated in both loops, so they act on the same set
                            // of indexes.
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field1), "ID")) {
                                continue;
                            }
                            String oldfield = AppHelper.cleanValue(oldfields[i]);
                            String dattype = AppHelper.cleanValue(dataType[i]);
                            // The same whole-value, case-insensitive type check as the add block;
                            // a failure here aborts before the ALTER runs.
                            if (!String.valueOf(dattype).matches("(?i)DATE|TIME|DATETIME|VARCHAR|TEXT|LIST|CHECKLIST|INT|DECIMAL|BOOL|THREESTATES|EMAIL|MOBILE|PICTURE")) {
                                throw new ConnectionException("Wrong data entry");
                            }
                            String length = AppHelper.cleanValue(dataLength[i]);
                            // As in the add block, the length is cut to three characters before it
                            // goes into the column definition.
                            if (length != null && length.length() > 3) {
                                length = length.substring(0, 3);
                            }
                            String columnDefinition = "";
                            // The type to column-definition mapping is the same as in the add
                            // block, so any change to one needs the same change in the other.
                            if (AppHelper.equalsIgnoreCaseSafe(dattype, "DECIMAL")) {
                                columnDefinition = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(dattype, "BOOL")) {
                                columnDefinition = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(dattype, "THREESTATES")) {
                                columnDefinition = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (AppHelper.equalsIgnoreCaseSafe(dattype, "LIST") || AppHelper.equalsIgnoreCaseSafe(dattype, "CHECKLIST")) {
                                columnDefinition = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                            } else if (AppHelper.equalsIgnoreCaseSafe(dattype, "EMAIL") || AppHelper.equalsIgnoreCaseSafe(dattype, "MOBILE") || AppHelper.equalsIgnoreCaseSafe(dattype, "PICTURE")) {
                                columnDefinition = " VARCHAR( " + length + ") NULL ";
                            } else {
                                if (AppHelper.isNotBlank(length)) {
                                    columnDefinition = dattype + "(" + length + ") NULL";
                                } else {
                                    columnDefinition = dattype + " NULL";
                                }
                            }
                            // CHANGE renames and retypes in one clause, so a new name and a new
                            // type for the same row are applied together.
                            qry += "CHANGE " + quoteIdentifier(oldfield) + " " + quoteIdentifier(AppHelper.cleanValue(field1)) + " " + columnDefinition + " ,";
                        }
                        db.executeUpdate(AppHelper.removeTrailing(qry, ','));
                        //update the field definitions table
                        for (int i = 0; i < fcount; i++) {
                            String field1 = AppHelper.cleanValue(fields[i]);
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field1), "ID")) {
                                continue;
                            }
                            String oldfield = AppHelper.cleanValue(oldfields[i]);
                            String label = AppHelper.replaceAllIn("_", " ", field1);

                            String dattype = AppHelper.cleanValue(dataType[i]);
                            // This length is the cleaned request value without the three-character
                            // cut applied in the first loop.
                            String length = AppHelper.cleanValue(dataLength[i]);
                            String listvalues = AppHelper.cleanValue(listValues[i]);
                            // A blank length is written as the unquoted SQL NULL; any other value
                            // goes through quoteLiteral, so "30" is written as '30'.
                            if (AppHelper.isBlank(length)) {
                                length = "NULL";
                            }
                            // The row is matched by its old name and FieldName is set to the new
                            // one, so a rename moves the metadata row along with the column.
                            query = "UPDATE `" + fieldstable + "` SET "
                                    + "`FieldLabel` = '" + label + "',"
                                    + "`FieldName` = '" + field1 + "',"
                                    + "`DataType` = '" + dattype + "',"
                                    + "`Length` = " + ("NULL".equals(length) ? length : quoteLiteral(length)) + ","
                                    + "`ListValues` = '" + listvalues + "'"
                                    + " where `FieldName` = '" + oldfield + "'  ";
                            // The update count is not checked; an old name with no metadata row is
                            // passed over silently.
                            db.executeUpdate(query);
                        }
                        AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Updated") + " " + AppHelper.translateWord(settings, "Fields") + " " + AppHelper.translateWord(settings, "in") + ":" + pagetitle);
                        settings.setSuccessMessage("Specified Fields updated");
                    } catch (SQLException ex) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                    } catch (Exception ex) {
                        settings.setErrorMessage(ex.getMessage());
                    }
                    AppHelper.appendReply(sb, settings, null);
                }

                // Single-cell metadata update, sent by the grid's checkboxes and order inputs:
                // fieldname picks the row, fu picks the column and val (or order) holds the value.
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "efp")) || AppHelper.hasValue(AppHelper.getRequestValue(request, "editfieldorder"))) {
                    try {
                        if (false) throw new SQLException();
                        // field1 holds the row's FieldName and fieldname holds the column to set.
                        String field1 = AppHelper.getTrimmedParam(request, "fieldname");
                        String fieldname = AppHelper.getTrimmedParam(request, "fu");
                        String value = AppHelper.getTrimmedParam(request, "val");
                        // val is preferred and order is the fallback; if both are blank, the
                        // request is rejected before any SQL.
                        if (AppHelper.isBlank(value)) {
                            value = AppHelper.getTrimmedParam(request, "order");
                        }
                        if (AppHelper.isBlank(value)) {
                            throw new ConnectionException("Wrong data entry");
                        }
                        //the column to update must differ from the field name
                        if (field1.equalsIgnoreCase(fieldname)) {
                            throw new ConnectionException("Wrong data entry");
                        }
                        // For example, fu=ShowView, val=1 and fieldname=Notes give UPDATE
                        // `invoice_cust_fields` SET `ShowView` = '1' where `FieldName` = 'Notes'.
                        db.executeUpdate("UPDATE `" + fieldstable + "` SET "
                                + quoteIdentifier(fieldname) + " = " + quoteLiteral(value)
                                + " where `FieldName` = " + quoteLiteral(field1) + "  ");
                    } catch (SQLException ex) {
                        // As in the other blocks, SQL failures are only logged, and other failures
                        // set the error message that appendReply then reports.
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                    } catch (Exception ex) {
                        settings.setErrorMessage(ex.getMessage());
                    }
                    AppHelper.appendReply(sb, settings, null);
                }

                // Builds the grid fragment that loadtablestructure loads into the existing-fields
                // div.
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "getfields"))) {
                    if (AppHelper.hasValue(AppHelper.getRequestValue(request, "scriptname"))) {
                        // Only letters, digits, underscore and dollar are kept, so "my-page.1"
                        // becomes "mypage1"; the value is pasted into onclick handlers as a
                        // function-name prefix.
                        scriptName = AppHelper.getRequestParam(request, "scriptname").replaceAll("[^A-Za-z0-9_$]", "");
                    }
                    String html = "";

                    try {
                        // Rows come ordered by DisplayOrder ascending, which is the order the grid
                        // shows.
                        ResultSetWrapper rsw = db.query("SELECT * FROM `" + fieldstable + "` order by `DisplayOrder` asc");

                        // The header order must match the cells appended per row below: actions,
                        // name, type, length, list values, six flags, then order.
                        html += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th></th>             <th>" + AppHelper.translate(settings, "Field Name") + "</th>"
                                + "    <th>" + AppHelper.translate(settings, "Data Type") + "</th>"
                                + "    <th>" + AppHelper.translate(settings, "Length") + "</th>"
                                + "<th>" + AppHelper.translate(settings, "List Values") + "</th>"
                                + "       <th title=\"Show In Search Forms\">" + AppHelper.translate(settings, "In Search") + "</th>"
                                + "<th title=\"Show When View the table data\">" + AppHelper.translate(settings, "In Views") + "</th>"
                                + "            \n"
                                + "<th title=\"Show In During Invoice Writing\">" + AppHelper.translate(settings, "Show Write") + "</th>"
                                + "<th title=\"Editable On Invoice Print Page\">" + AppHelper.translate(settings, "Edit On Print Page") + "</th>"
                                + "<th title=\"Printable On Invoice Print Page\">" + AppHelper.translate(settings, "Printable") + "</th>"
                                + "<th title=\"Display Position  On Invoice Print Page\">" + AppHelper.translate(settings, "Display at Top") + "</th>"
                                + "<th>" + AppHelper.translate(settings, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";
                        while (rsw.next()) {

                            String stringlength = "";
                            String datatype = rsw.getString("DataType");
                            // A Length of zero or less leaves the length cell blank.
                            if (rsw.getInt("Length") > 0) {
                                stringlength = rsw.getString("Length");
                            }
                            //normalise stored type names for display
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(datatype), "BOOL")) {
                                datatype = "bool";
                                stringlength = "";
                            }
                            if (AppHelper.equalsIgnoreCaseSafe(datatype, "VARCHAR")) {
                                datatype = "STRING";
                            }
                            if (AppHelper.equalsIgnoreCaseSafe(datatype, "real")) {
                                datatype = "DECIMAL";
                            }
                            // Values are escaped for JavaScript first and then for HTML, because
                            // they sit inside a JavaScript string inside an HTML attribute. The
                            // edit link removes the grid row and opens the edit form, and the
                            // delete link asks for confirmation before posting. Each checkbox
                            // sends efp=1, its column in fu, rpMode=5 and val 1 or 0 as soon as it
                            // changes. The DisplayOrder box sends its text the same way.
                            html += "<tr>"
                                    + "<td><a onclick=\"$(this).parent().parent().remove(); " + scriptName + "editdatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(datatype))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(stringlength)) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("ListValues"))) + "');\" title=\"Edit Field: " + AppHelper.escapeHtml(rsw.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\"" + scriptName + "deldatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(datatype))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(stringlength)) + "');\" title=\"Delete Field: " + AppHelper.escapeHtml(rsw.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>"
                                    + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(rsw.getString("FieldName")) + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(AppHelper.toUpper(datatype)) + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(stringlength) + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(rsw.getString("ListValues")) + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rsw.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rsw.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowWrite&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rsw.getInt("ShowWrite") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=EditOnPrintPage&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rsw.getInt("EditOnPrintPage") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rsw.getInt("PrintableOnPrintPage") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=DisplayPosition&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rsw.getInt("DisplayPosition") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + AppHelper.escapeHtml(rsw.getString("DisplayOrder")) + "\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rsw.getString("FieldName"))) + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                    + "</tr>";
                        }//end while

                        // The closing tags and the whole fragment are appended only when the query
                        // and every row succeed; on an exception nothing is appended and only the
                        // error message is set.
                        html += "</tbody></table></div>";
                        AppHelper.appendString(sb, html);
                    } catch (Exception ex) {
                        // Unlike the other blocks, SQL failures here are not logged separately;
                        // every exception becomes the error message.
                        settings.setErrorMessage(ex.getMessage());
                    }
                }

                break;
            // Full page: the markup and forms, then one script element. The script holds the
            // existing-column array, the type select template, the helper functions and a final
            // call to loadtablestructure.
            default:

                // The add form carries addfieldstotable=1 and the hidden edit form carries
                // edittablefields=1, the flags tested by the callback blocks. The "Add field" link
                // appends rows whose input names (field[], field_type[], length[], ListValues[]
                // and the flag arrays) match what the add block reads. The resetHandler attributes
                // name createreset2 and createreset3 from the script. Those functions clear the
                // rows and reload the grid, and createreset3 also shows the add form again and
                // hides the edit form.
                AppHelper.appendString(sb, "");
                //existing fields
                AppHelper.appendString(sb, "<div id=\"" + scriptName + "datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>" + AppHelper.translate(settings, "Existing Fields") + "</h3>"
                        + " \t<div id=\"" + scriptName + "exisitngfields\" >"
                        + "</div>"
                        + "<form id=\"" + scriptName + "editid\"   rpMode=\"4\" id=\"" + scriptName + "regeditform\" resetHandler=\"" + scriptName + "createreset2\"  action=\"Admin_Sett_CustFields3.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + scriptName + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>" + AppHelper.translate(settings, "Additional Fields") + " <a  onclick=\"$('#" + scriptName + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptName + "checkexistingfields(this)\\' /></td> <td>'+" + scriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\'  class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> <td>" + AppHelper.buildDefaultCheckbox("ShowSearch[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowView[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowWrite[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("EditOnPrintPage[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("PrintableOnPrintPage[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("DisplayPosition[]") + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ " + AppHelper.translate(settings, "Add field") + "</a></label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(settings, "Field Name") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Data Type") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Length") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "List Values") + "</th>"
                        + "<th title=\"Show In Search Forms\">" + AppHelper.translate(settings, "In Search") + "</th>"
                        + "<th title=\"Show When View the table data\">" + AppHelper.translate(settings, "In Views") + "</th>"
                        + "<th title=\"Show In During Invoice Writing\">" + AppHelper.translate(settings, "Show Write") + "</th>"
                        + "<th title=\"Editable On Invoice Print Page\">" + AppHelper.translate(settings, "Edit On Print Page") + "</th>"
                        + "<th title=\"Printable On Invoice Print Page\">" + AppHelper.translate(settings, "Printable") + "</th>"
                        + "<th title=\"Display Position  On Invoice Print Page\">" + AppHelper.translate(settings, "Display at Top") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptName + "tablefields2\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                        + "</form>"
                        //form for editing the fields
                        + "<form style=\" display: none;\" id=\"" + scriptName + "editfiled\"   rpMode=\"4\"  id=\"" + scriptName + "regeditform\" resetHandler=\"" + scriptName + "createreset3\"  action=\"Admin_Sett_CustFields3.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit3\" value=\"\" />"
                        + "<input id=\"" + scriptName + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(settings, "Field Name") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Data Type") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Length") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "List Values") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptName + "tablefields3\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></label>"
                        + "</form>"
                        + "</div>"
                        + "     \n"
                        + "   \n"//end edit
                        + "   \n"
                        + "<script> ");
                //column names already present in the main table
                appendExistingFieldsScript(sb, scriptName, db);
                //data type select and helper scripts
                AppHelper.appendString(sb, "\tvar " + scriptName + "type='<select class=\"valid\" required  onchange=\"" + scriptName + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> "
                        + "<option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>"
                        + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">" + AppHelper.translate(settings, "Date") + "</option><option value=\"TIME\">" + AppHelper.translate(settings, "Time") + "</option><option value=\"DATETIME\">" + AppHelper.translate(settings, "DateTime") + "</option></optgroup>"
                        + "<optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">" + AppHelper.translate(settings, "Text") + "</option><option value=\"TEXT\">" + AppHelper.translate(settings, "Large Text") + "</option><option value=\"LIST\" default=\"30\">" + AppHelper.translate(settings, "List") + "</option><option value=\"CHECKLIST\" default=\"60\">" + AppHelper.translate(settings, "Check List") + "</option></optgroup>"
                        + "<optgroup label=\"NUMERIC\"><option value=\"INT\">" + AppHelper.translate(settings, "Integer") + "</option><option value=\"DECIMAL\">" + AppHelper.translate(settings, "Decimal") + "</option></optgroup>"
                        + "<optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">" + AppHelper.translate(settings, "Three States") + "</option></optgroup>"
                        + "<optgroup label=\"Others\"><option value=\"EMAIL\" default=\"50\">Email</option><option value=\"MOBILE\" default=\"20\">" + AppHelper.translate(settings, "Mobile Number") + "</option><option value=\"PICTURE\" default=\"20\">" + AppHelper.translate(settings, "Picture") + "</option></optgroup>"
                        + "</select>';\n"
                        + "function " + scriptName + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + scriptName + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in   " + settings.getInvoiceLabel() + " Main Table\")\n"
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
                        + "    " + scriptName + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                        + "\tfunction " + scriptName + "defaultdatatpe(obj)\n"
                        + "\t {\n"
                        + "\t//get the child\n"
                        + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        + "\tif(data && data!='undefined'); else data=\"\";\n"
                        + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                        + " if(data=='' ) leninput.val(data);\n"
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                        + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                        + " if($.inArray(labea, " + scriptName + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                        + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                        + "   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                        + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                        + "\t // alert(data);\n"
                        + "\t }\n"
                        + "\t\n"
                        + "function " + scriptName + "createreset2()\n"
                        + "\t {\n"
                        + "$('#" + scriptName + "tablefields2').empty();\n"
                        + " " + scriptName + "loadtablestructure();\n"
                        + "\t }\n"
                        + "function " + scriptName + "createreset3()\n"
                        + "\t {\n"
                        + "$('#" + scriptName + "tablefields3').empty();\n"
                        + " " + scriptName + "loadtablestructure();\n"
                        + "$('#" + scriptName + "editid').show();\n"
                        + "  //show edit form\n"
                        + " $('#" + scriptName + "editfiled').hide();\n"
                        + "\t }\n"
                        + "function " + scriptName + "loadtablestructure()\n"
                        + "     {\n"
                        + "pU.geturl('Admin_Sett_CustFields3.jsp?getfields=1&rpMode=5&scriptname=" + scriptName + "'"
                        + "     ,'" + scriptName + "exisitngfields');\n"
                        + "     }\n"
                        + "function " + scriptName + "editdatasourcefield(field,type,len,listvalues)\n"
                        + "{//hide adfield form\n"
                        + "$('#" + scriptName + "editid').hide();\n"
                        + "  //show edit form\n"
                        + " $('#" + scriptName + "editfiled').show();\n"
                        + " //$(this).parent().parent().remove();\n"
                        + "  //update form\n"
                        + "   //\"" + scriptName + "tablenameedit3\"\n"
                        + "    // \"" + scriptName + "Description3\"\n"
                        + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptName + "checkexistingfields(this)\\' /></td> <td>'+" + scriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> </tr>');\n"
                        + "$('#" + scriptName + "tablefields3').append(tablrow);\n"
                        + "  //inputs=$('input','#" + scriptName + "tablefields3');\n"
                        + "  inputs=$('input',tablrow);\n"
                        + " // alert(inputs.size());\n"
                        + "  $(inputs[0]).val(field);\n"
                        + "  $(inputs[1]).val(field);\n"
                        + "  $(inputs[2]).val(len);\n"
                        + "  $(inputs[3]).val(listvalues);\n"
                        + "  // inputs=$('select','#" + scriptName + "tablefields3').eq(0);\n"
                        + "   inputs=$('select',tablrow).eq(0);\n"
                        + "   if(type=='STRING') type='VARCHAR';\n"
                        + "   inputs.val(type);\n"
                        + "   inputs.change();\n"
                        + "}\n"
                        + "   function " + scriptName + "deldatasourcefield(field,type,len)\n"
                        + "   {\n"
                        + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                        + " {\n"
                        + "var obj={\n"
                        + "\t\tField:field,\n"
                        + "save:1,\n"
                        + "deletefield:'1',\n"
                        + "rpMode:'5'\n"
                        + "}\n"
                        + "$.post('Admin_Sett_CustFields3.jsp', obj,\n"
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
                        + "                          pU.showErrorAlert(root.getAttribute('Error'));\n"
                        + "                          if(status==-1) pU.showScreenLoginLock();\n"
                        + "             return;\n"
                        + "     }\n"
                        + "     alert('Specified Coloum  Deleted');\n"
                        + "     " + scriptName + "loadtablestructure();\n"
                        + "     }\n"
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "  },\"xml\"\n"
                        + ");\n"
                        + " }\n"
                        + "   }\n"
                        + "   \n"
                        + "      " + scriptName + "loadtablestructure();\n"
                        + "</script>");
                // checkexistingfields clears a name that matches, in upper case, an entry in the
                // existing-column array. Otherwise it replaces the value with the result of
                // calling ATOZatoz_0to9 on it. defaultdatatpe fills the default length and sets
                // the length input readonly except for DECIMAL, VARCHAR and LIST. It sets list
                // values readonly except for LIST and CHECKLIST. editdatasourcefield puts the
                // current name into both oldfield[] and field[], and deldatasourcefield reloads
                // the grid only when the reply Status is "1".
                break;
        }
        //finish
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Manage") + " " + settings.getInvoiceLabel() + " " + AppHelper.translate(settings, "Additional Information Fields"), sb, rpMode);

    }

    // Emits JavaScript that declares the existing-column array, seeds it with '__ID' and pushes
    // every column name of the invoice table in upper case; the page script compares new names
    // against it in upper case as well.
    public void appendExistingFieldsScript(StringBuilder sb, String scriptName, DbConnector db) {
        try {
            // The name is already wrapped in backticks here, and it names the invoice table, not
            // the invoice_cust table that the callbacks alter.
            String tablename = "`invoice`";
            AppHelper.appendString(sb, "    var " + scriptName + "existingfields=[];\n"
                    + "  " + scriptName + "existingfields.push('__ID');//ID\n"
                    + "   \n");
            // At most one row is requested; only the result's column metadata is read, never the
            // row data.
            ResultSetWrapper resultSet = db.query("SELECT * FROM " + tablename + " limit 0,1");
            ResultSetMetaData metadata = resultSet.getMetaData();
            int columnCount = metadata.getColumnCount();
            // Metadata columns are numbered from 1, so the loop runs from 1 through columnCount
            // inclusive.
            for (int i = 1; i <= columnCount; i++) {
                String field = metadata.getColumnName(i);

                AppHelper.appendString(sb, scriptName + "existingfields.push('" + field.toUpperCase() + "');\n");
            }
        } catch (Throwable t) {
            // Any Throwable, checked or not, is rethrown unchanged without wrapping, so this
            // method and its caller need no throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getServletInfo() {
        // This name is passed to logSqlErrorNamed with every logged SQL failure.
        return "Admin_Sett_CustFields3";
    }

    // Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`; a
    // null name becomes `null`.
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    private static String quoteLiteral(String value) {
        // Doubles backslashes and single quotes and wraps the result in single quotes, so O'Brien
        // becomes 'O''Brien' and C:\x becomes 'C:\\x'; a null value becomes 'null'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the compiler accepts throwing any Throwable
        // here. The method never returns normally, and callers write throw sneakyThrow(t) so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }
}
