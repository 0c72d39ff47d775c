/*
 * Serves an admin page for managing custom columns of the `products_cust` table, with one metadata
 * row per column kept in `products_cust_fields`. The rpMode parameter picks the path. Modes 4 and
 * 5 run whichever action flags the request carries: deletefield, addfieldstotable,
 * edittablefields, efp or editfieldorder, and getfields. Any mode outside 1 to 5 renders the add
 * and edit forms plus client script. That script loads the field table through getfields and posts
 * changes back to the same URL, so the rendered page and the action branches work as one loop.
 * After the switch, writeOutput always receives whatever the chosen branch appended to the output
 * buffer.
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
 * <p/>
 * Servlet : Cust Fields Management
 * <p/>
 * the page uses ajax to fetch its data to style it
 * better and use the page without having to relod it again
 * <p/>
 * Many times the result return will be an XML reply
 * </p>
 */

@WebServlet(name="Admin_Sett_CustFields7",urlPatterns={"/Admin_Sett_CustFields7","/Admin_Sett_CustFields7.jsp"})
public class CustomFieldsServlet2 extends BaseServlet {

    // Checks the session and module access first, then fills one StringBuilder according to rpMode
    // and hands it to writeOutput together with a translated page title. Each action branch
    // changes the live column structure with ALTER TABLE before it touches the matching metadata
    // rows. A failure partway through can therefore leave the two tables out of step.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session)
    {

        // Runs before any parameter is read or any statement is executed, so every branch below
        // relies on a checked session.
        AppHelper.checkSession(request, response, session, db);

        // Module access is checked with the same session and connection before any mode is
        // handled.
        AppHelper.checkModuleAccess(request, session, db, "170", true);

        // Used as a prefix for every generated element id and JavaScript function name in the
        // page; the getfields action may replace it with a filtered value sent by the client.
        String scriptName = AppHelper.getScriptName(request);

        // Collects all markup, XML replies and script for this request; it is passed to
        // writeOutput after the switch.
        StringBuilder output = new StringBuilder();

        /**
         * Modes 1 to 3 output nothing, 4 and 5 handle the form and ajax actions,
         * any other mode renders the management page
         */
        final int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Used only in activity log messages, for example "<product label> Add Fields".
        final String pageTitle = session.getProductLabel() + " Add Fields";
        // Table whose real columns are added, changed and dropped by the actions below.
        final String mainproducts = "products_cust";
        // Metadata table with one row per custom column, matched by FieldName, holding label,
        // type, length, list values, display flags and DisplayOrder.
        final String mainproducts_fields = "products_cust_fields";

        // A missing or non-numeric rpMode is not one of the listed cases when getIntParam returns
        // a value outside 1 to 5, and then falls to the default page rendering.
        switch (rpMode) {
        case 1:
            break;

        case 2:
            break;

        case 3:
            break;

        // Modes 4 and 5 share one body. Each action flag is tested separately rather than with
        // else-if, so a request carrying several flags runs each matching action in the order
        // written here.
        case 4:
        case 5:
            //Delete actions here

            if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "deletefield"))) {
                // Stays empty when a SQLException is caught, so in that case nothing is appended
                // to the reply.
                String _r = "";

                try {
                    if (false) throw new SQLException();

                    // The column name comes from the Field parameter that the page's delete link
                    // posts.
                    String field = AppHelper.getParam(request, "Field");

                    // A blank name is rejected before any statement runs, so no DROP is ever built
                    // with an empty identifier.
                    if (AppHelper.isBlank(field)) {
                        throw new ConnectionException("No Field  Provided");
                    }

                    // The column is dropped before its metadata row is deleted. If the DROP fails,
                    // the DELETE on the next line is skipped and the metadata row remains.
                    db.executeUpdate("ALTER TABLE `" + mainproducts + "` DROP `" + escapeIdentifier(field) + "`");
                    // The metadata row is matched on the unescaped field name, so the escaped
                    // literal must equal the stored FieldName exactly.
                    db.executeUpdate("DELETE FROM `" + mainproducts_fields + "` WHERE `FieldName` = '" + escapeLiteral(field) + "' ");

                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Removed") + " " + AppHelper.translate(session, "Field") + " " + field + " " + AppHelper.translate(session,
                            "from") + ":" + pageTitle);

                    // The header buffer is set here, but the XML reply below is what the page's
                    // delete callback actually reads.
                    session.setHeaderBuffer("Specified Field  Deleted");

                    // The reply is a single XML element. The client script reads its Status
                    // attribute, shows the Error attribute when Status is not "1", and reloads the
                    // field table when it is "1".
                    _r = "<reply ";

                    _r += "Status=\"1\" ";
                    _r += "Msg=\"Specified Field  Deleted\" ";
                    _r += " />";

                } catch (SQLException e) {
                    // Logs the last executed query under this servlet's name from getServletInfo.
                    // The reply string stays empty in this case.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {

                    // Status "0" makes the client show the exception message taken from the Error
                    // attribute. For example, a blank field gives Error="No Field  Provided".
                    _r = "<reply " + "Status=\"0\" ";
                    _r += "Error=\"" + e.getMessage() + "\" ";
                    _r = _r + "Msg=\"" + e.getMessage() + "\" ";
                    _r += " />";

                }

                // Appends the XML reply to the output buffer, or an empty string after a SQL
                // error.
                AppHelper.appendString(output, _r);

                // The finished XML reply is passed to finishResponse here, before the remaining
                // flags are checked and before writeOutput runs after the switch.
                AppHelper.finishResponse(response, output);

            }

            // Adds new columns from the add form, which posts addfieldstotable=1 together with
            // parallel arrays that are read by the same index.
            if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "addfieldstotable"))) {
                //Add Fields In The Table
                try {
                    if (false) throw new SQLException();

                    // Field names come from the field[] inputs of each added row; every other
                    // array below is read at the same index.
                    String[] Fields = AppHelper.getParamValues(request, "field[]");

                    // Duplicates are rejected before any SQL runs, so a request repeating a name
                    // adds nothing.
                    if (AppHelper.hasDuplicates(Fields)) {
                        throw new ConnectionException("Duplicate Additional Fields Provided");
                    }

                    String[] FieldsType = AppHelper.getParamValues(request, "field_type[]");
                    String[] length = AppHelper.getParamValues(request, "length[]");
                    String[] ShowSearch = AppHelper.getParamValues(request, "ShowSearch[]");
                    String[] ShowView = AppHelper.getParamValues(request, "ShowView[]");
                    String[] ShowOnPrintOut = AppHelper.getParamValues(request, "ShowOnPrintOut[]");
                    String[] ListValues = AppHelper.getParamValues(request, "ListValues[]");

                    // The loop count comes from the field names alone. Every other array must hold
                    // at least this many entries, or the loop throws and its message ends up in
                    // the footer buffer.
                    int FieldCount = AppHelper.arrayLength(Fields);
                    // Both statements are built one clause per field, each followed by a comma,
                    // and the trailing comma is stripped after the loop.
                    String sqlquery = "  ALTER TABLE `" + mainproducts + "` ";
                    String fieldsinsert = "INSERT INTO `" + mainproducts_fields + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`) VALUES ";

                    // Checked after the query prefixes are built but before the loop, so an empty
                    // submission runs no statement.
                    if (FieldCount <= 0) {
                        throw new ConnectionException("No Additional Fields Provided");
                    }

                    for (int i = 0; i < FieldCount; i++) {

                        // A field named ID in any letter case is skipped entirely: it gets no ADD
                        // clause and no metadata row.
                        String field = AppHelper.escapeSqlString(Fields[i]);
                        if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field), "ID")) {
                            continue;
                        }

                        // The display label replaces underscores with spaces; for example
                        // "serial_no" becomes the label "serial no".
                        String fielddiplay = AppHelper.replaceAllIn(field, "_", " ");

                        String fieldtype2 = AppHelper.escapeSqlString(FieldsType[i]);
                        String lenght2 = AppHelper.escapeSqlString(length[i]);

                        // Length is cut to its first three characters, so "1000" becomes "100" and
                        // "25" stays "25".
                        if (lenght2 != null && lenght2.length() > 3) {
                            lenght2 = lenght2.substring(0, 3);
                        }

                        String f;

                        // Known type keys map to fixed definitions. DECIMAL ignores the length and
                        // always becomes DECIMAL(16,2) with default 0, and BOOL becomes TINYINT(1)
                        // with default 0.
                        if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "DECIMAL")) {
                            f = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                        }
                        else if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "BOOL")) {
                            f = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                        }
                        else if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "THREESTATES")) {
                            // A three-state value is stored as TINYINT with default -1, leaving 0
                            // and 1 for the two set states.
                            f = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                        }
                        else if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "LIST") || AppHelper.equalsIgnoreCaseSafe(fieldtype2, "CHECKLIST")) {
                            // LIST and CHECKLIST use the submitted length as the VARCHAR size; for
                            // example a length of 30 gives " VARCHAR( 30) NOT NULL DEFAULT ''".
                            f = " VARCHAR( " + lenght2 + ") NOT NULL DEFAULT ''";
                        }
                        else if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "EMAIL") || AppHelper.equalsIgnoreCaseSafe(fieldtype2, "MOBILE") || AppHelper.equalsIgnoreCaseSafe(fieldtype2, "PICTURE")) {
                            f = " VARCHAR( " + lenght2 + ") NULL ";
                        }
                        else {
                            // Any other type key must consist of letters only, otherwise the whole
                            // request fails with "Invalid Data Type" before any SQL runs.
                            if (fieldtype2 == null || !fieldtype2.matches("[A-Za-z]+")) {
                                throw new ConnectionException("Invalid Data Type");
                            }
                            // The type key is used as the SQL type itself. For example "INT" with
                            // length "11" gives "INT(11) NULL", and "DATE" with a blank length
                            // gives "DATE NULL".
                            if (AppHelper.isNotBlank(lenght2)) {
                                f = fieldtype2 + "(" + lenght2 + ") NULL";
                            }
                            else {
                                f = fieldtype2 + " NULL";
                            }
                        }

                        // The column name in the DDL is the raw submitted name with backticks
                        // doubled, while the metadata row further down stores the escapeSqlString
                        // form.
                        sqlquery += "ADD `" + escapeIdentifier(Fields[i]) + "` " + f + " ,";

                        //ShowSearch ShowView ShowOnPrintOut
                        String showsearch = AppHelper.escapeSqlString(ShowSearch[i]);
                        String showview = AppHelper.escapeSqlString(ShowView[i]);
                        String showprintout = AppHelper.escapeSqlString(ShowOnPrintOut[i]);
                        String listvalues = AppHelper.escapeSqlString(ListValues[i]);

                        // Blank display flags default to "0", so an unchecked option is stored as
                        // hidden.
                        if (AppHelper.isBlank(showsearch)) {
                            showsearch = "0";
                        }

                        if (AppHelper.isBlank(showview)) {
                            showview = "0";
                        }

                        if (AppHelper.isBlank(showprintout)) {
                            showprintout = "0";
                        }

                        // The stored DataType is the submitted type key, such as "VARCHAR" or
                        // "LIST", not the SQL definition built above.
                        String datatpye = AppHelper.escapeSqlString(FieldsType[i]);

                        // Only an all-digit length is stored as a number. Anything else, including
                        // blank, is written as the unquoted SQL keyword NULL.
                        if (AppHelper.isBlank(lenght2) || !lenght2.trim().matches("\\d+")) {
                            lenght2 = "NULL";
                        }

                        // Adds one VALUES tuple per column, in the same column order as the INSERT
                        // header.
                        fieldsinsert += "('" + fielddiplay + "','" + field + "', '" + datatpye + "', " + lenght2 + ", '" + showsearch + "', '" + showview + "','" +
                                showprintout + "', '" + listvalues + "') ,";

                    }
                    // Removes the comma left after the last ADD clause, giving for example "ALTER
                    // TABLE `products_cust` ADD `a` INT NULL ,ADD `b` DATE NULL".
                    sqlquery = AppHelper.removeTrailing(sqlquery, ',');
                    fieldsinsert = AppHelper.removeTrailing(fieldsinsert, ',');

                    // The ALTER runs first. If it fails, the metadata insert below is never
                    // attempted.
                    db.executeUpdate(sqlquery);

                    // An insert affecting zero rows is reported as a failure, but by then the
                    // ALTER has already added the columns.
                    if (db.executeUpdate(fieldsinsert) == 0) {
                        throw new ConnectionException("Could Not Alter Table Reason: ");
                    }

                    // The activity log entry is written only after both statements have succeeded.
                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Added") + " " + AppHelper.translate(session, "Fields") + " " + AppHelper.translate(session, "to") + ":" + pageTitle);

                    session.setHeaderBuffer("Specified Fields added");

                } catch (SQLException e) {
                    // SQL errors are logged together with the last query; the session buffers are
                    // left unchanged in this case.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());

                } catch (Exception e) {

                    // Any other failure, such as a duplicate, an empty submission or an invalid
                    // type, puts its message in the footer buffer.
                    session.setFooterBuffer(e.getMessage());

                }
                // The reply is appended on success and on failure alike, with the session passed
                // in after its header or footer buffer was set above.
                AppHelper.appendReply(output, session, null);
            }

            // Renames or retypes existing columns from the edit form. That form posts oldfield[]
            // holding the current name next to field[] holding the new name.
            if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "edittablefields"))) {
                try {
                    if (false) throw new SQLException();
                    //Update the table fields
                    String[] oldFields = AppHelper.getParamValues(request, "oldfield[]");
                    String[] Fields = AppHelper.getParamValues(request, "field[]");
                    String[] FieldsType = AppHelper.getParamValues(request, "field_type[]");
                    String[] length = AppHelper.getParamValues(request, "length[]");
                    String[] ListValues = AppHelper.getParamValues(request, "ListValues[]");

                    // Again counted from field[], so oldfield[], field_type[], length[] and
                    // ListValues[] must each be at least this long.
                    int FieldCount = AppHelper.arrayLength(Fields);

                    String sqlquery = "                ALTER TABLE `" + mainproducts + "` ";

                    if (FieldCount <= 0) {
                        throw new ConnectionException("Fields not provided");
                    }

                    // Uses the same ID skip, length cut and type mapping as the add branch, so a
                    // column edited here gets the same definition it would get when added.
                    for (int i = 0; i < FieldCount; i++) {
                        String field = AppHelper.escapeSqlString(Fields[i]);
                        if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field), "ID")) {
                            continue;
                        }
                        String oldfield = AppHelper.escapeSqlString(oldFields[i]);
                        String fieldtype2 = AppHelper.escapeSqlString(FieldsType[i]);
                        String lenght2 = AppHelper.escapeSqlString(length[i]);
                        if (lenght2 != null && lenght2.length() > 3) {
                            lenght2 = lenght2.substring(0, 3);
                        }
                        String f;

                        if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "DECIMAL")) {
                            f = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                        }
                        else if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "BOOL")) {
                            f = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                        }
                        else if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "THREESTATES")) {
                            f = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                        }
                        else if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "LIST") || AppHelper.equalsIgnoreCaseSafe(fieldtype2, "CHECKLIST")) {
                            f = " VARCHAR( " + lenght2 + ") NOT NULL DEFAULT ''";
                        }
                        else if (AppHelper.equalsIgnoreCaseSafe(fieldtype2, "EMAIL") || AppHelper.equalsIgnoreCaseSafe(fieldtype2, "MOBILE") || AppHelper.equalsIgnoreCaseSafe(fieldtype2, "PICTURE")) {
                            f = " VARCHAR( " + lenght2 + ") NULL ";
                        }
                        else {
                            if (fieldtype2 == null || !fieldtype2.matches("[A-Za-z]+")) {
                                throw new ConnectionException("Invalid Data Type");
                            }
                            if (AppHelper.isNotBlank(lenght2)) {
                                f = fieldtype2 + "(" + lenght2 + ") NULL";
                            }
                            else {
                                f = fieldtype2 + " NULL";
                            }
                        }

                        // Renames and redefines in one clause. For example old "colour", new
                        // "color", type LIST, length 30 gives "CHANGE `colour` `color`  VARCHAR(
                        // 30) NOT NULL DEFAULT ''".
                        sqlquery += "CHANGE `" + escapeIdentifier(oldFields[i]) + "` `" + escapeIdentifier(Fields[i]) + "` " + f + " ,";

                    }
                    sqlquery = AppHelper.removeTrailing(sqlquery, ',');

                    // All column changes run as one ALTER statement before any metadata row is
                    // updated.
                    db.executeUpdate(sqlquery);

                    // A second pass over the same arrays updates the metadata rows. It repeats the
                    // ID skip so that it covers exactly the columns changed above.
                    for (int i = 0; i < FieldCount; i++) {

                        String field = AppHelper.escapeSqlString(Fields[i]);
                        if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field), "ID")) {
                            continue;
                        }

                        // The row is found by the old name, and FieldName is then set to the new
                        // one, so a rename moves the existing metadata row rather than adding a
                        // new one.
                        String oldfield = AppHelper.escapeSqlString(oldFields[i]);

                        String fielddiplay = AppHelper.replaceAllIn(field, "_", " ");

                        String fieldtype2 = AppHelper.escapeSqlString(FieldsType[i]);
                        String lenght2 = AppHelper.escapeSqlString(length[i]);
                        if (lenght2 != null && lenght2.length() > 3) {
                            lenght2 = lenght2.substring(0, 3);
                        }

                        String listvalues = AppHelper.escapeSqlString(ListValues[i]);

                        // Same numeric check as in the add branch: a non-digit length is stored as
                        // NULL.
                        if (AppHelper.isBlank(lenght2) || !lenght2.trim().matches("\\d+")) {
                            lenght2 = "NULL";
                        }

                        // Only label, name, type, length and list values are updated; ShowSearch,
                        // ShowView, ShowOnPrintOut and DisplayOrder keep their stored values.
                        db.executeUpdate("UPDATE " + "`" + mainproducts_fields + "`" + " SET " + "`FieldLabel`" + " = '" + fielddiplay + "'," + "`FieldName`" + " = '" + field + "'," +
                                "`DataType`" + " = '" + fieldtype2 + "'," + "`Length`" + " = " + lenght2 + "," + "`ListValues`" + " = '" + listvalues + "'" + " where `FieldName` = '" + oldfield + "'  ");

                    }

                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Updated") + " " + AppHelper.translate(session, "Fields") + " " + AppHelper.translate(session, "in") + ":" +
                            pageTitle);

                    session.setHeaderBuffer("Specified Fields updated");

                } catch (SQLException e) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());

                } catch (Exception e) {

                    session.setFooterBuffer(e.getMessage());

                }
                AppHelper.appendReply(output, session, null);
            }

            // Updates a single metadata column of one field. This is what the generated checkboxes
            // and DisplayOrder inputs call through efp=1.
            if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "efp")) || AppHelper.isNotNullString(AppHelper.getRequestValue(request, "editfieldorder"))) {
                try {
                    if (false) throw new SQLException();

                    // fieldname selects the row, fu names the metadata column to set, and val is
                    // the new value.
                    String fieldname = AppHelper.getTrimmedParam(request, "fieldname");
                    String fu = AppHelper.getTrimmedParam(request, "fu");
                    String val = AppHelper.getTrimmedParam(request, "val");

                    // Falls back to the order parameter when val is blank, so editfieldorder
                    // requests can send it under that name.
                    if (AppHelper.isBlank(val)) {
                        val = AppHelper.getTrimmedParam(request, "order");
                    }

                    // A blank value stops the update before any SQL runs.
                    if (AppHelper.isBlank(val)) {
                        throw new ConnectionException("Wrong data entry");
                    }

                    // Rejects the request when the row name and the target column name are equal,
                    // ignoring case.
                    if (fieldname.equalsIgnoreCase(fu)) {
                        throw new ConnectionException("Wrong data entry");
                    }

                    // For example fu=ShowSearch, val=1, fieldname=color gives "UPDATE
                    // `products_cust_fields` SET `ShowSearch` = '1' where `FieldName` = 'color'".
                    db.executeUpdate("UPDATE `" + mainproducts_fields + "` SET `" + escapeIdentifier(fu) + "` = '" + escapeLiteral(val) + "' where `FieldName` = '" + escapeLiteral(fieldname) + "'  ");

                } catch (SQLException e) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());

                } catch (Exception e) {

                    session.setFooterBuffer(e.getMessage());
                }
                AppHelper.appendReply(output, session, null);
            }

            // Returns the HTML table of existing fields; the page's loadtablestructure function
            // loads it into its existing-fields div.
            if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "getfields"))) {

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "scriptname"))) {
                    // Everything except letters, digits, underscore and dollar is removed; for
                    // example "cf_1-x" becomes "cf_1x". The result prefixes the function names
                    // called in the generated links.
                    scriptName = AppHelper.getParam(request, "scriptname").replaceAll("[^A-Za-z0-9_$]", "");
                }

                String row = "";

                try {
                    // Rows are listed by DisplayOrder, which the order inputs in this same table
                    // can change.
                    ResultSetWrapper rs = db.query("SELECT * FROM `" + mainproducts_fields + "` order by `DisplayOrder` asc");

                    // The header columns match the cells appended per row below: actions, name,
                    // type, length, list values, three display flags and order.
                    row += "<div class=\"scrolldiv table-responsive\">" + "<table class=\"table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>" +
                            "<th></th>" + "             <th>" + AppHelper.translate(session, "Field Name") + "</th>" + "    <th>" + AppHelper.translate(session,
                            "Data Type") + "</th>" + "    <th>" + AppHelper.translate(session, "Length") + "</th>" + "<th>" + AppHelper.translate(session, "List Values") + "</th>" +
                            "       <th title=\"Show In Search Forms\">" + AppHelper.translate(session, "In Search") + "</th>" + "<th title=\"Show When View the table data\">" + AppHelper.translate(
                            session, "In Views") + "</th>" + "<th title=\"Show On Transaction Printouts\">" + AppHelper.translate(session, "On Print Outs") + "</th>" + "<th>" +
                            AppHelper.translate(session, "Display Order") + "</th>" + "</tr>" + "             </thead>" + "<tbody>";

                    while (rs.next()) {

                        String Length2 = "";
                        String Type2 = rs.getString("DataType");

                        // A stored length of 0 or NULL is shown as an empty cell.
                        if (rs.getInt("Length") > 0) {
                            Length2 = rs.getString("Length");
                        }

                        // Boolean fields are shown as "bool" with no length, whatever length is
                        // stored.
                        if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(Type2), "BOOL")) {
                            Type2 = "bool";
                            Length2 = "";
                        }

                        // VARCHAR is shown as STRING; the edit script maps STRING back to VARCHAR
                        // when it fills the edit form.
                        if (AppHelper.equalsIgnoreCaseSafe(Type2, "VARCHAR")) {
                            Type2 = "STRING";
                        }

                        // A stored type of "real" is shown as DECIMAL.
                        if (AppHelper.equalsIgnoreCaseSafe(Type2, "real")) {
                            Type2 = "DECIMAL";
                        }

                        // Names and list values are HTML-escaped for cell text. The
                        // JavaScript-escaped then HTML-escaped forms are used inside the quoted
                        // onclick arguments.
                        String fieldHtml = AppHelper.escapeHtml(rs.getString("FieldName"));
                        String fieldJs = AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName")));
                        String listHtml = AppHelper.escapeHtml(rs.getString("ListValues"));
                        String listJs = AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("ListValues")));

                        // The pencil link removes its own table row and opens the edit form filled
                        // with name, type, length and list values. The cross link asks for
                        // confirmation and posts deletefield. Each checkbox posts efp with its
                        // column as fu and 1 or 0 as val, and the order input posts DisplayOrder
                        // the same way.
                        row += "<tr>" + "<td>" + "<a onclick=\"$(this).parent().parent().remove(); " + scriptName + "editdatasourcefield('" + fieldJs + "','" +
                                (AppHelper.toUpper(Type2)) + "','" + (Length2) + "','" + listJs + "');\" title=\"Edit Field: " + fieldHtml + "\">" +
                                "<i class=\"taskicon fa fa-pencil\"/>" + "</a>" + "<a onclick=\"" + scriptName + "deldatasourcefield('" + fieldJs + "','" +
                                (AppHelper.toUpper(Type2)) + "','" + (Length2) + "');\" title=\"Delete Field: " + fieldHtml + "\">" +
                                "<i class=\"taskicon red fa fa-times \"  />" + "</a>" + "</td>" + "<td>" + fieldHtml + "</td>" + "<td>" + (AppHelper.toUpper(Type2)) + "</td>" +
                                "<td>" + (Length2) + "</td>" + "<td>" + listHtml + "</td>" +
                                "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + fieldJs + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowSearch") == 1) ? " checked " : "") + " /></td>" +
                                "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + fieldJs + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowView") == 1) ? " checked " : "") + " /></td>" +
                                "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname=" + fieldJs + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowOnPrintOut") == 1) ? " checked " : "") + " /></td>" +
                                "<td><input type=\"text\"  value=\"" + (rs.getString("DisplayOrder")) + "\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" +
                                fieldJs + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>" + "</tr>";
                    }

                    // The closing tags are appended only after all rows, so an empty metadata
                    // table still yields a header-only table.
                    row += "</tbody></table></div>";

                    AppHelper.appendString(output, row);

                } catch (Exception e) {
                    // Any failure while querying or building rows is reported in the footer
                    // buffer, and no partial table is appended in that case.
                    session.setFooterBuffer(e.getMessage());
                }
            }

            break;

        default:
            // Builds the add form with an empty row body, a hidden edit form and a script block.
            // The add form's hidden addfieldstotable input routes its submit to the add branch,
            // and the edit form's edittablefields input routes its submit to the edit branch.
            String tableRow = "";

            AppHelper.appendString(output, tableRow);

            // Adding fields
            AppHelper.appendString(output,
                    "<div id=\"" + (scriptName) + "datasourceedit\" class=\"datasourcedivs\" >" + "<h3>" + AppHelper.translate(session, "Existing Fields") + "</h3>" +
                            " \t<div id=\"" + (scriptName) + "exisitngfields\" >" + "</div>" +
                            "<form id=\"" + (scriptName) + "editid\"   rpMode=\"4\" id=\"" + (scriptName) + "regeditform\" resetHandler=\"" + (scriptName) + "createreset2\"  action=\"Admin_Sett_CustFields7.jsp\" method=\"post\" class=\"hideonprint \" >" +
                            "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />" + "<input name=\"Table\" type=\"hidden\" id=\"" + (scriptName) + "tablenameedit\" value=\"Table\" />" + "<input id=\"" + (scriptName) + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />" +
                            "<label class='right'>" + AppHelper.translate(session, "Additional Fields ") + "<a  onclick=\"$('#" + (scriptName) + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + (scriptName) + "checkexistingfields(this)\\' /></td> <td>'+" + (scriptName) + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>" + AppHelper.buildDefaultCheckbox("ShowSearch[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowView[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowOnPrintOut[]") + "</td>  <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>" +
                            "\t<div >" + "<table class=\"table table-condensed table-striped\" >" + "<thead>" + "<tr>" + "<th>" + AppHelper.translate(session, "Field Name") + "</th>" + "<th>" +
                            AppHelper.translate(session, "Data Type") + "</th>" + "<th>" + AppHelper.translate(session, "Length") + "</th>" + "<th>" + AppHelper.translate(session, "List Values") +
                            "</th>" + "<th title=\"Show In Search Forms\">" + AppHelper.translate(session, "In Search") + "</th>" + "<th title=\"Show When View the table data\">" + AppHelper.translate(
                            session, "In Views") + "</th>" + "<th title=\"Show On Transaction Printouts\">" + AppHelper.translate(session, "On Print Outs") + "</th>" + "<th></th>" + "</tr>" +
                            "</thead>" + "<tbody  id=\"" + (scriptName) + "tablefields2\">" + "</tbody>" + "</table>" + "</div>" +
                            "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>" + "</form>" +
                            "<form style=\" display: none;\" id=\"" + (scriptName) + "editfiled\"   rpMode=\"4\"  id=\"" + (scriptName) + "regeditform\" resetHandler=\"" + (scriptName) + "createreset3\"  action=\"Admin_Sett_CustFields7.jsp\" method=\"post\" class=\"hideonprint \" >" +
                            "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />" + "<input name=\"Table\" type=\"hidden\" id=\"" + (scriptName) + "tablenameedit3\" value=\"\" />" + "<input id=\"" + (scriptName) + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />" +
                            "\t<div >" + "<table class=\"table table-condensed table-striped\" >" + "<thead>" + "<tr>" + "<th>" + AppHelper.translate(session, "Field Name") + "</th>" + "<th>" +
                            AppHelper.translate(session, "Data Type") + "</th>" + "<th>" + AppHelper.translate(session, "Length") + "</th>" + "<th>" + AppHelper.translate(session, "List Values") +
                            "</th>" + "</tr>" + "</thead>" + "<tbody  id=\"" + (scriptName) + "tablefields3\">" + "</tbody>" + "</table>" + "</div>" +
                            "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>" + "</form>" + "</div>" +
                            "     \n" + "   \n" + "   \n" + "<script> ");

            // Writes the existingfields array inside the just-opened script tag, before the
            // functions that read it.
            writeExistingFields(output, scriptName, db);

            // Defines the type select used in each new row and the client-side helpers.
            // checkexistingfields clears a name already in existingfields. defaultdatatpe fills
            // the default length and unlocks the length or list inputs by type. createreset2 and
            // createreset3 clear the forms and reload the field list. editdatasourcefield fills
            // one edit row. deldatasourcefield posts the delete and reads the XML reply. The
            // script then calls loadtablestructure once on load.
            AppHelper.appendString(output, "\tvar " + (scriptName) + "type='<select class=\"valid\" required onchange=\"" + (scriptName) + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> " + "<option value=\"\">" + AppHelper.translate(session, "Select") + "</option>" + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">" + AppHelper.translate(session, "Date") + "</option><option value=\"TIME\">" + AppHelper.translate(session, "Time") + "</option><option value=\"DATETIME\">" + AppHelper.translate(session, "DateTime") + "</option></optgroup>" + "<optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">" + AppHelper.translate(session, "Text") + "</option><option value=\"TEXT\">" + AppHelper.translate(session, "Large Text") + "</option><option value=\"LIST\" default=\"30\">" + AppHelper.translate(session, "List") + "</option><option value=\"CHECKLIST\" default=\"60\">" + AppHelper.translate(session, "Check List") + "</option></optgroup>" + "<optgroup label=\"NUMERIC\"><option value=\"INT\">" + AppHelper.translate(session, "Integer") + "</option><option value=\"DECIMAL\">" + AppHelper.translate(session, "Decimal") + "</option></optgroup>" + "<optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">" + AppHelper.translate(session, "Three States") + "</option></optgroup>" + "<optgroup label=\"Others\"><option value=\"EMAIL\" default=\"50\">Email</option><option value=\"MOBILE\" default=\"20\">" + AppHelper.translate(session, "Mobile Number") + "</option><option value=\"PICTURE\" default=\"20\">" + AppHelper.translate(session, "Picture") + "</option></optgroup>" + "</select>';\n" + "function " + (scriptName) + "checkexistingfields(caller)\n" + "{\n" + "  if($.inArray($(caller).val().toUpperCase(), " + (scriptName) + "existingfields)!=-1)\n" + "      {\n" + " alert(\"Field \"+$(caller).val()+\" already exist in   " + session.getProductLabel() + " Main Table\")\n" + " $(caller).val('');\n" + "      }\n" + "    else\n" + "{\n" + "   var sdata=$(caller).val();\n" + "sdata=sdata.ATOZatoz_0to9()\n" + "   $(caller).val(sdata);\n" + "  // alert(sdata);\n" + "}\n" + "    \n" + "}\n" + "    " + (scriptName) + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n" + "\tfunction " + (scriptName) + "defaultdatatpe(obj)\n" + "\t {\n" + "\t//get the child\n" + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n" + "\tif(data && data!='undefined'); else data=\"\";\n" + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n" + " if(data=='' ) leninput.val(data);\n" + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n" + " var labea=$(obj.options[obj.selectedIndex]).attr('value');" + " if($.inArray(labea, " + (scriptName) + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');" + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');" + "   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');" + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');" + "\t // alert(data);\n" + "\t }\n" + "\t\n" + "function " + (scriptName) + "createreset2()\n" + "\t {\n" + "$('#" + (scriptName) + "tablefields2').empty();\n" + " " + (scriptName) + "loadtablestructure();\n" + "\t }\n" + "function " + (scriptName) + "createreset3()\n" + "\t {\n" + "$('#" + (scriptName) + "tablefields3').empty();\n" + " " + (scriptName) + "loadtablestructure();\n" + "$('#" + (scriptName) + "editid').show();\n" + "  //show edit form\n" + " $('#" + (scriptName) + "editfiled').hide();\n" + "\t }\n" + "function " + (scriptName) + "loadtablestructure()\n" + "     {\n" + "pU.geturl('Admin_Sett_CustFields7.jsp?getfields=1&rpMode=5&scriptname=" + (scriptName) + "'" +
                    "     ,'" + (scriptName) + "exisitngfields');\n" + "     }\n" + "function " + (scriptName) + "editdatasourcefield(field,type,len,listvalues)\n" + "{//hide adfield form\n" + "$('#" + (scriptName) + "editid').hide();\n" + "  //show edit form\n" + " $('#" + (scriptName) + "editfiled').show();\n" + " //$(this).parent().parent().remove();\n" + "  //update form\n" + "   //\"" + (scriptName) + "tablenameedit3\"\n" + "    // \"" + (scriptName) + "Description3\"\n" + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + (scriptName) + "checkexistingfields(this)\\' /></td> <td>'+" + (scriptName) + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n" + "$('#" + (scriptName) + "tablefields3').append(tablrow);\n" + "  //inputs=$('input','#" + (scriptName) + "tablefields3');\n" + "  inputs=$('input',tablrow);\n" + " // alert(inputs.size());\n" + "  $(inputs[0]).val(field);\n" + "  $(inputs[1]).val(field);\n" + "  $(inputs[2]).val(len);\n" + "  $(inputs[3]).val(listvalues);\n" + "  // inputs=$('select','#" + (scriptName) + "tablefields3').eq(0);\n" + "   inputs=$('select',tablrow).eq(0);\n" + "   if(type=='STRING') type='VARCHAR';\n" + "   inputs.val(type);\n" + "   inputs.change();\n" + "}\n" + "   function " + (scriptName) + "deldatasourcefield(field,type,len)\n" + "   {\n" + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n" + " {\n" + "var obj={\n" + "\t\tField:field,\n" + "save:1,\n" + "deletefield:'1',\n" + "rpMode:'5'\n" + "}\n" + "$.post('Admin_Sett_CustFields7.jsp', obj,\n" + "function(data)\n" + "{\n" + "     //alert(data);\n" + "     var root = data.getElementsByTagName('reply').item(0);\n" + "     //OrgDetails\n" + "     if(root!=null)\n" + "     {\n" + "     status=root.getAttribute('Status');\n" + "     if(status!=\"1\")\n" + "     {\n" + "  pU.showErrorAlert(root.getAttribute('Error'));\n" + "                          if(status==-1) pU.showScreenLoginLock();\n" + "             return;\n" + "     }\n" + "     alert('Specified Coloum  Deleted');\n" + "     " + (scriptName) + "loadtablestructure();\n" + "     }\n" + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n" + "  },\"xml\"\n" + ");\n" + " }\n" + "   }\n" + "   \n" + "      " + (scriptName) + "loadtablestructure();\n" + "</script>");
            break;
        }

        // Runs for every rpMode, including the action modes, and wraps the collected output in the
        // titled response.
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translate(session, "Manage") + " " + session.getProductLabel() + " " + AppHelper.translate(session, "Additional Information Fields"), output, rpMode);
    }

    // Emits JavaScript that fills a client-side array with the column names of the `products`
    // table, upper-cased, plus the entry '__ID'. Lombok's SneakyThrows lets checked exceptions
    // from the query escape without a throws clause.
    @SneakyThrows
    public void writeExistingFields(StringBuilder output, String scriptName, DbConnector db)
    {

        //the existing fields
        String table = "`products`";
        // Seeds the array before any column names are pushed. With scriptName "cf" this gives "var
        // cfexistingfields=[];" followed by "cfexistingfields.push('__ID');".
        String sqlquery = "    var " + scriptName + "existingfields=[];\n" + "  " + scriptName + "existingfields.push('__ID');//ID\n" + "   \n";

        AppHelper.appendString(output, sqlquery);

        // Only the result metadata is needed, so at most one row is fetched, and an empty table
        // still reports its columns.
        ResultSetWrapper rs = db.query("SELECT * FROM " + table + " limit 0,1");
        ResultSetMetaData rsmd = rs.getMetaData();

        int columnCnt = rsmd.getColumnCount();

        // JDBC column indexes start at 1, hence the inclusive upper bound.
        for (int index = 1; index <= columnCnt; index++) {
            String ColumnName = rsmd.getColumnName(index);
            // Upper-casing matches the client check, which upper-cases the typed name before
            // searching this array.
            AppHelper.appendString(output, scriptName + "existingfields.push('" + ColumnName.toUpperCase() + "');\n");
        }

    }

    // Doubles each backtick so the name can sit inside a backtick-quoted identifier; for example
    // a`b becomes a``b. Null passes through as null.
    private static String escapeIdentifier(String name)
    {
        return name == null ? null : name.replace("`", "``");
    }

    // Doubles backslashes and then single quotes so the value can sit inside a single-quoted
    // literal; for example O'Neil becomes O''Neil. Null passes through as null.
    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // The returned name is passed to logSqlErrorNamed in every SQL catch above.
    @Override
    public String getServletInfo()
    {
        return "Admin_Sett_CustFields7";
    }
}
