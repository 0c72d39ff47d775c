/*
 * Serves an admin page for managing extra purchase-order fields. Each custom field is both a real
 * column in the columns table and a descriptor row in the fields-list table, so every change edits
 * both. The rpMode parameter picks the path. Modes 4 and 5 run AJAX actions (delete a field, add
 * fields, rename or retype fields, set one display flag, list the fields as HTML), each chosen by
 * a marker parameter. Any mode other than 1 to 5 emits the forms and client script, which call
 * back into mode 5. Messages pass to appendReply through the session's header and footer buffers,
 * and all output collects in one builder that writeOutput sends at the end.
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
 * Handles the additional (custom) fields of purchase orders
 */
@WebServlet(name = "Admin_Sett_CustFields9", urlPatterns = {"/Admin_Sett_CustFields9", "/Admin_Sett_CustFields9.jsp"})
public class CustomFieldsServlet3 extends BaseServlet {
    // Builds this request's output in page_builder and hands it to writeOutput once the mode
    // branch finishes. The branch is chosen by rpMode alone.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector conn, final SessionSettings session) {
        // These checks run before the switch, so every mode is gated the same way, including the
        // AJAX actions called from the generated script.
        AppHelper.checkSession(request, response, session, conn);
        AppHelper.checkModuleAccess(request, session, conn, "171", true);
        // Prefixes every generated element id and JavaScript function name. The getfields action
        // may replace it with a filtered value sent by the client.
        String str_scriptname = AppHelper.getScriptName(request);
        StringBuilder page_builder = new StringBuilder();
        // The mode read here selects the switch branch below. Any value outside 1 to 5 falls
        // through to the default page-building branch.
        int int_rpMode = AppHelper.getIntParam(request, "rpMode");
        // Used only as the target name in activity-log messages.
        String infoName = "Purchase-Order Add Fields";
        String tableColumnsName = "porder_b_cust";//table holding the custom field columns
        String fieldsListTableName = "porder_b_cust_fields";//table describing the custom fields
        switch (int_rpMode) {
            // Modes 1 to 3 add nothing, so writeOutput later receives an empty builder for them.
            case 1:
            case 2:
            case 3:
            {

                break;
            }
            // The marker checks below are separate ifs, not an else chain. A request carrying
            // several markers runs each matching action in turn, and each appends to the same
            // builder.
            case 4:
            case 5:
            {
                // Delete action, posted by deldatasourcefield in the generated script. It answers
                // with a single reply element whose Status attribute that script reads.
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "deletefield"))) {
                    // Stays empty when the SQL catch below is taken, so nothing but an empty
                    // string is appended in that case.
                    String reply = "";
                    try {
                        if (false) throw new SQLException();
                        String str_Field = AppHelper.getTextParam(request, "Field");

                        // An empty name is turned into a Status 0 reply through the general catch
                        // rather than reaching the ALTER.
                        if (AppHelper.isEmptyText(str_Field)) {
                            throw new ConnectionException("No Field  Provided");
                        }
                        // The physical column is dropped first, then the descriptor row. If the
                        // drop throws, the DELETE below is never reached and the row stays.
                        // Backticks in the name are doubled so the name stays one quoted
                        // identifier, e.g. a`b becomes `a``b`.
                        conn.executeUpdate("ALTER TABLE `" + tableColumnsName + "` DROP `" + str_Field.replace("`", "``") + "`");
                        // Removes the descriptor row whose FieldName matches the submitted name.
                        conn.executeUpdate("DELETE FROM `" + fieldsListTableName + "` WHERE `FieldName` = '" + str_Field + "' ");

                        AppHelper.logActivity(request, session, conn, AppHelper.translateWord(session, "Removed") + " " + AppHelper.translateWord(session, "Field") + " " + str_Field + " " + AppHelper.translateWord(session, "from") + ":" + infoName);
                        // The header buffer is set as well as the direct reply below, which is
                        // written out at once.
                        session.setHeaderBuffer("Specified Field  Deleted");
                        // Status 1 is the success value the client callback checks before it
                        // alerts and reloads the field listing.
                        reply = "<reply ";
                        reply += "Status=\"1\" ";
                        reply += "Msg=\"Specified Field  Deleted\" ";
                        reply += " />";
                    } catch (java.sql.SQLException e) {
                        AppHelper.logSqlErrorNamed(conn.getLastQuery(), e, session, this.getServletInfo());
                    } catch (Exception e) {
                        reply = "<reply ";
                        reply += "Status=\"0\" ";
                        reply += "Error=\"" + e.getMessage() + "\" ";
                        reply += "Msg=\"" + e.getMessage() + "\" ";
                        reply += " />";
                    }
                    // The reply is written to the response here, in addition to the writeOutput
                    // call made after the switch.
                    AppHelper.appendText(page_builder, reply);
                    AppHelper.writeResponse(response, page_builder);
                }

                // Add action, posted by the Save Added Fields form. Each form row contributes one
                // entry to every parallel array read below, and entries that share an index belong
                // to the same new field.
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "addfieldstotable"))) {
                    try {
                        if (false) throw new SQLException();

                        // Duplicate names are rejected before any SQL runs, so a batch with a
                        // repeated name adds nothing.
                        String[] str_field = AppHelper.getParamArray(request, "field[]");
                        if (AppHelper.hasDuplicates(str_field)) {
                            throw new ConnectionException("Duplicate Additional Fields Provided");
                        }
                        // These arrays are read at the same index as field[], so each must hold at
                        // least as many entries as field[] does.
                        String[] str_fieldtype = AppHelper.getParamArray(request, "field_type[]");
                        String[] str_fieldlength = AppHelper.getParamArray(request, "length[]");
                        String[] str_ShowSearch = AppHelper.getParamArray(request, "ShowSearch[]");
                        String[] str_ShowView = AppHelper.getParamArray(request, "ShowView[]");
                        String[] str_ListValues = AppHelper.getParamArray(request, "ListValues[]");
                        String[] str_show_write = AppHelper.getParamArray(request, "ShowWrite[]");
                        String[] str_edit_on_print_page = AppHelper.getParamArray(request, "EditOnPrintPage[]");
                        String[] str_printable_on_print_page = AppHelper.getParamArray(request, "PrintableOnPrintPage[]");
                        String[] str_display_position = AppHelper.getParamArray(request, "DisplayPosition[]");
                        String sql = "";
                        // The row count comes from field[] alone and drives both the ALTER clauses
                        // and the INSERT tuples.
                        int int_field_count = AppHelper.countItems(str_field);
                        if ((int_field_count) > 0) {
                            // All new columns go into one ALTER statement as comma-separated ADD
                            // clauses, so the batch is applied as a single statement.
                            sql = "  ALTER TABLE `" + tableColumnsName + "` ";
                            // All descriptor rows go into one multi-row INSERT. The VALUES tuples
                            // are appended in the same loop pass as the matching ADD clause.
                            String sql2 = "INSERT INTO `" + fieldsListTableName + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`,`ShowWrite` ,`EditOnPrintPage`,`PrintableOnPrintPage`,`DisplayPosition`) VALUES ";

                            for (int i1 = 0; i1 < int_field_count; i1++) {

                                // A name equal to ID in any letter case is skipped entirely: no
                                // column and no descriptor row, e.g. "id" and "Id" both skip.
                                String str_fieldname = AppHelper.cleanValue(str_field[i1]);
                                if (AppHelper.isSameText(AppHelper.toUpper(str_fieldname), "ID")) {
                                    continue;
                                }
                                // The label is the name with underscores shown as spaces, e.g.
                                // Delivery_Date gives "Delivery Date".
                                String label = AppHelper.replaceAllIn("_"," ",  str_fieldname);
                                // Only letters of the chosen type are kept for the column
                                // definition, e.g. "VARCHAR(30)" becomes VARCHAR. The raw value is
                                // stored separately further down.
                                String str_fieldtyp = AppHelper.cleanValue(str_fieldtype[i1]).replaceAll("[^A-Za-z]", "");
                                String str_length = AppHelper.cleanValue(str_fieldlength[i1]);
                                // The length is cut to its first three characters, e.g. "1000"
                                // becomes "100". This matches the three-character limit on the
                                // form's length box.
                                if ((str_length != null) && (str_length.length() > 3)) {
                                    str_length = str_length.substring(0, 3);
                                }
                                String column = "`" + str_fieldname.replace("`", "``") + "`";
                                // Special types get fixed definitions. DECIMAL always becomes
                                // DECIMAL(16,2) with default 0, whatever length was sent.
                                if (AppHelper.isSameText(str_fieldtyp, "DECIMAL")) {
                                    sql += "ADD " + column + "  DECIMAL(16,2) NOT NULL DEFAULT '0' ,";
                                } else if (AppHelper.isSameText(str_fieldtyp, "BOOL")) {
                                    sql += "ADD " + column + "  TINYINT( 1 ) NOT NULL DEFAULT '0' ,";
                                } else if (AppHelper.isSameText(str_fieldtyp, "THREESTATES")) {
                                    // THREESTATES uses a one-digit tinyint with default -1, so an
                                    // unset value differs from 0 and 1.
                                    sql += "ADD " + column + "  TINYINT( 1 ) NOT NULL DEFAULT -1 ,";

                                } else if ((AppHelper.isSameText(str_fieldtyp, "LIST")) || (AppHelper.isSameText(str_fieldtyp, "CHECKLIST"))) {
                                    // LIST and CHECKLIST become non-null VARCHAR columns with an
                                    // empty-string default, sized by the submitted length.
                                    sql += "ADD " + column + "  VARCHAR( " + str_length + ") NOT NULL DEFAULT '' ,";
                                } else if ((AppHelper.isSameText(str_fieldtyp, "EMAIL")) || (AppHelper.isSameText(str_fieldtyp, "MOBILE")) || (AppHelper.isSameText(str_fieldtyp, "PICTURE"))) {
                                    // EMAIL, MOBILE and PICTURE become nullable VARCHAR columns of
                                    // the submitted length.
                                    sql += "ADD " + column + "  VARCHAR( " + str_length + ") NULL  ,";
                                } else {
                                    if (AppHelper.hasText(str_length)) {
                                        sql += "ADD " + column + " " + str_fieldtyp + "(" + str_length + ") NULL ,";
                                    } else {
                                        sql += "ADD " + column + " " + str_fieldtyp + " NULL ,";
                                    }
                                }
                                // Per-row display flags and list values. The flags default to "0"
                                // below when the form sent nothing for that row.
                                String bool_showsearch = AppHelper.cleanValue(str_ShowSearch[i1]);
                                String bool_showview = AppHelper.cleanValue(str_ShowView[i1]);
                                String str_radiolistvalues = AppHelper.cleanValue(str_ListValues[i1]);
                                String bool_show_write = AppHelper.cleanValue(str_show_write[i1]);
                                String bool_edit_at_print_page = AppHelper.cleanValue(str_edit_on_print_page[i1]);
                                String bool_printable_on_print_page = AppHelper.cleanValue(str_printable_on_print_page[i1]);
                                String bool_display_position = AppHelper.cleanValue(str_display_position[i1]);


                                if (AppHelper.isEmptyText(bool_showsearch)) {
                                    bool_showsearch = "0";
                                }
                                if (AppHelper.isEmptyText(bool_showview)) {
                                    bool_showview = "0";
                                }
                                if (AppHelper.isEmptyText(bool_show_write)) {
                                    bool_show_write = "0";
                                }
                                if (AppHelper.isEmptyText(bool_edit_at_print_page)) {

                                    bool_edit_at_print_page = "0";
                                }
                                if (AppHelper.isEmptyText(bool_printable_on_print_page)) {

                                    bool_printable_on_print_page = "0";
                                }
                                if (AppHelper.isEmptyText(bool_display_position)) {

                                    bool_display_position = "0";
                                }
                                // The descriptor keeps the cleaned type as the form sent it, not
                                // the letters-only value used in the column definition.
                                String strDataType = AppHelper.cleanValue(str_fieldtype[i1]);
                                // The stored Length is an unquoted number or SQL NULL, e.g. "30"
                                // stays 30 while "" or "3a" becomes NULL. The column clause was
                                // already built from the earlier value.
                                if (AppHelper.isEmptyText(str_length) || !str_length.trim().matches("\\d+")) {
                                    str_length = "NULL";

                                }
                                // Each tuple follows the INSERT column order: label, name, type,
                                // length, then the six flags with the list values between ShowView
                                // and ShowWrite.
                                sql2 += "('" + label + "','" + str_fieldname + "', '" + strDataType + "', " + str_length + ", '" + bool_showsearch + "', '" + bool_showview + "', '" + str_radiolistvalues + "','" + bool_show_write + "' ," + "'" + bool_edit_at_print_page + "','" + bool_printable_on_print_page + "','" + bool_display_position + "') ,";
                            }

                            // Strips the comma left after the last ADD clause and, below, after
                            // the last VALUES tuple.
                            sql = AppHelper.removeTrailing(sql, ',');

                            sql2 = AppHelper.removeTrailing(sql2, ',');

                            // The ALTER runs before the INSERT, so an exception from the ALTER
                            // leaves the descriptor table untouched.
                            conn.executeUpdate(sql);
                            int res = conn.executeUpdate(sql2);

                            // Zero inserted rows counts as failure. The message reaches the footer
                            // buffer through the general catch.
                            if (res == 0) {
                                throw new ConnectionException("Could Not Alter Table Reason: ");
                            }
                            AppHelper.logActivity(request, session, conn, AppHelper.translateWord(session, "Added") + " " + AppHelper.translateWord(session, "Fields") + " " + AppHelper.translateWord(session, "to") + ":" + infoName);
                            session.setHeaderBuffer("Specified Fields added");
                        } else {
                            // An empty field[] array is reported as an error instead of running an
                            // empty ALTER.
                            throw new ConnectionException("No Additional Fields Provided");
                        }
                    } catch (SQLException e) {
                        AppHelper.logSqlErrorNamed(conn.getLastQuery(), e, session, this.getServletInfo());
                    } catch (Exception e) {
                        // Non-SQL failures, including the duplicate and empty checks above, are
                        // shown through the footer buffer.
                        session.setFooterBuffer(e.getMessage());
                    }
                    // appendReply gets the session, whose header or footer buffer was set above by
                    // whichever outcome occurred.
                    AppHelper.appendReply(page_builder, session, null);
                }
                // Edit action, posted by the hidden edit form. oldfield[] holds each field's
                // current name and field[] its new name at the same index.
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "edittablefields"))) {
                    try {
                        if (false) throw new SQLException();
                        String reply = "";
                        String[] str_oldfield = AppHelper.getParamArray(request, "oldfield[]");
                        String[] str_field = AppHelper.getParamArray(request, "field[]");
                        String[] str_fieldtype = AppHelper.getParamArray(request, "field_type[]");
                        String[] str_fieldlength = AppHelper.getParamArray(request, "length[]");
                        String[] str_ListValues = AppHelper.getParamArray(request, "ListValues[]");

                        int int_field_count = AppHelper.countItems(str_field);
                        if (int_field_count > 0) {
                            // Every rename or retype goes into one ALTER statement with a CHANGE
                            // clause per row.
                            String sql1 = "                ALTER TABLE `" + tableColumnsName + "` ";

                            for (int i1 = 0; i1 < int_field_count; i1++) {
                                // Backticks are doubled here, before the name is placed between
                                // backticks in the CHANGE clauses below.
                                String str_fieldname = AppHelper.cleanValue(str_field[i1]).replace("`", "``");
                                // The same ID skip as in the add action, applied in both passes
                                // below so they stay aligned.
                                if (AppHelper.isSameText(AppHelper.toUpper(str_fieldname), "ID")) {
                                    continue;
                                }
                                // The old name is the column as it exists now. CHANGE old new
                                // renames and redefines in one clause, and equal names change only
                                // the definition.
                                String oldfield = AppHelper.cleanValue(str_oldfield[i1]).replace("`", "``");

                                // Same letters-only type and three-character length rules as the
                                // add action.
                                String str_fieldtyp = AppHelper.cleanValue(str_fieldtype[i1]).replaceAll("[^A-Za-z]", "");
                                String str_length = AppHelper.cleanValue(str_fieldlength[i1]);
                                if ((str_length != null) && (str_length.length() > 3)) {
                                    str_length = str_length.substring(0, 3);
                                }
                                // The type-to-definition mapping repeats the add action's choices,
                                // so an edited column gets the same definition a new one of that
                                // type would.
                                if (AppHelper.isSameText(str_fieldtyp, "DECIMAL")) {
                                    sql1 += "CHANGE `" + oldfield + "` `" + AppHelper.cleanValue(str_fieldname) + "`  DECIMAL(16,2) NOT NULL DEFAULT '0' ,";
                                } else if (AppHelper.isSameText(str_fieldtyp, "BOOL")) {
                                    sql1 += "CHANGE `" + oldfield + "` `" + AppHelper.cleanValue(str_fieldname) + "`  TINYINT( 1 ) NOT NULL DEFAULT '0' ,";
                                } else if (AppHelper.isSameText(str_fieldtyp, "THREESTATES")) {
                                    sql1 += "CHANGE `" + oldfield + "` `" + AppHelper.cleanValue(str_fieldname) + "`  TINYINT( 1 ) NOT NULL DEFAULT -1 ,";

                                } else if ((AppHelper.isSameText(str_fieldtyp, "LIST")) || (AppHelper.isSameText(str_fieldtyp, "CHECKLIST"))) {
                                    sql1 += "CHANGE `" + oldfield + "` `" + AppHelper.cleanValue(str_fieldname) + "`  VARCHAR( " + str_length + ") NOT NULL DEFAULT '' ,";
                                } else if ((AppHelper.isSameText(str_fieldtyp, "EMAIL")) || (AppHelper.isSameText(str_fieldtyp, "MOBILE")) || (AppHelper.isSameText(str_fieldtyp, "PICTURE"))) {
                                    sql1 += "CHANGE `" + oldfield + "` `" + AppHelper.cleanValue(str_fieldname) + "`  VARCHAR( " + str_length + ") NULL  ,";
                                } else {
                                    if (AppHelper.hasText(str_length)) {
                                        sql1 += "CHANGE `" + oldfield + "` `" + AppHelper.cleanValue(str_fieldname) + "` " + str_fieldtyp + "(" + str_length + ") NULL ,";
                                    } else {
                                        sql1 += "CHANGE `" + oldfield + "` `" + AppHelper.cleanValue(str_fieldname) + "` " + str_fieldtyp + " NULL ,";
                                    }
                                }

                            }


                            // Removes the comma after the last CHANGE clause.
                            sql1 = AppHelper.removeTrailing(sql1, ',');
                            // The column changes run before any descriptor update, so a failing
                            // ALTER leaves every descriptor row as it was.
                            conn.executeUpdate(sql1);

                            // A second pass over the same arrays rewrites the descriptor rows to
                            // match the changed columns.
                            for (int i = 0; i < int_field_count; i++) {

                                String labelval = AppHelper.cleanValue(str_field[i]);
                                if (AppHelper.isSameText(AppHelper.toUpper(labelval), "ID")) {
                                    continue;
                                }
                                // The descriptor row is found by its old name, because FieldName
                                // itself is reassigned in the same UPDATE.
                                String oldfied = AppHelper.cleanValue(str_oldfield[i]);
                                // Label derived as in the add action, e.g. Due_Date gives "Due
                                // Date".
                                labelval = AppHelper.replaceAllIn("_"," ",  labelval);
                                String type = AppHelper.cleanValue(str_fieldtype[i]);
                                String str_length = AppHelper.cleanValue(str_fieldlength[i]);
                                String str_list_vales = AppHelper.cleanValue(str_ListValues[i]);

                                // The same NULL-length rule as the add action. The update sets
                                // only label, name, type, length and list values, so the display
                                // flags keep their values.
                                if (AppHelper.isEmptyText(str_length) || !str_length.trim().matches("\\d+")) {
                                    str_length = "NULL";
                                }
                                //update the info fields table
                                conn.executeUpdate("UPDATE `" + fieldsListTableName + "` SET " +
                                        "`FieldLabel` = '" + labelval + "'," +
                                        "`FieldName` = '" + AppHelper.cleanValue(str_field[i]) + "'," +
                                        "`DataType` = '" + type + "'," +
                                        "`Length` = " + str_length + "," +
                                        "`ListValues` = '" + str_list_vales + "'" +
                                        " where `FieldName` = '" + oldfied + "'  ");
                            }
                            AppHelper.logActivity(request, session, conn, AppHelper.translateWord(session, "Updated") + " " + AppHelper.translateWord(session, "Fields") + " " + AppHelper.translateWord(session, "in") + ":" + infoName);
                            session.setHeaderBuffer("Specified Fields updated");
                        } else {
                            // An empty field[] array skips both passes and becomes a footer error.
                            throw new ConnectionException("Fields not provided");
                        }
                    } catch (SQLException e) {
                        AppHelper.logSqlErrorNamed(conn.getLastQuery(), e, session, this.getServletInfo());
                    } catch (Exception e) {
                        session.setFooterBuffer(e.getMessage());
                    }
                    // Reply built from the session buffers, as in the add action.
                    AppHelper.appendReply(page_builder, session, null);
                }
                // Single-setting action, sent by the listing's checkboxes and display-order boxes.
                // It updates one descriptor column of one field row.
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "efp")) || AppHelper.hasValue(AppHelper.getParamValue(request, "editfieldorder"))) {
                    try {
                        if (false) throw new SQLException();
                        // fieldname picks the row, fu the descriptor column, and val the new
                        // value.
                        String fieldname = AppHelper.getRawParam(request, "fieldname");
                        String fieldtoupdate = AppHelper.getRawParam(request, "fu");
                        String val = AppHelper.getRawParam(request, "val");
                        // When val is absent, the value is read from an order parameter instead.
                        if (AppHelper.isEmptyText(val)) {
                            val = AppHelper.getRawParam(request, "order");
                        }
                        if (AppHelper.isEmptyText(val)) {
                            throw new ConnectionException("Wrong data entry");
                        }
                        // A missing fieldname makes this call throw, and the general catch below
                        // turns that into a footer message. A fieldname equal to the column name,
                        // ignoring case, is refused.
                        if (fieldname.equalsIgnoreCase(fieldtoupdate)) {
                            throw new ConnectionException("Wrong data entry");
                        }
                        // Only columns on the isEditableColumn list reach the SQL below, so fu is
                        // never used as an identifier outside that list.
                        if (fieldtoupdate == null || !isEditableColumn(fieldtoupdate)) {
                            throw new ConnectionException("Wrong data entry");
                        }
                        // Both values pass through quoteLiteral before being placed inside single
                        // quotes.
                        conn.executeUpdate("UPDATE `" + fieldsListTableName + "` SET " +
                                "`" + fieldtoupdate + "` = '" + quoteLiteral(val) + "'" +
                                " where `FieldName` = '" + quoteLiteral(fieldname) + "'  ");
                    } catch (SQLException e) {
                        AppHelper.logSqlErrorNamed(conn.getLastQuery(), e, session, this.getServletInfo());
                    } catch (Exception e) {
                        session.setFooterBuffer(e.getMessage());
                    }
                    // Reply built from the footer buffer when any check failed.
                    AppHelper.appendReply(page_builder, session, null);
                }
                //getfields
                if (AppHelper.hasValue(AppHelper.getParamValue(request, "getfields"))) {
                    // The client's own prefix replaces the default one, keeping only letters,
                    // digits, underscore and $ so it fits in JavaScript names, e.g. "my-page.1"
                    // becomes "mypage1".
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "scriptname"))) {
                        str_scriptname = AppHelper.getTextParam(request, "scriptname").replaceAll("[^A-Za-z0-9_$]", "");
                    }

                    try {
                        String re = "";
                        // Rows come out in ascending DisplayOrder, the value the order boxes in
                        // this listing edit.
                        ResultSetWrapper rser = conn.query("SELECT * FROM `" + fieldsListTableName + "` order by `DisplayOrder` asc");
                        // The twelve header cells match the twelve cells of each row below:
                        // actions, name, type, length, list values, six flags and display order.
                        re += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >" +
                                "<thead>" +
                                "<tr><th></th> " +
                                "            <th>" + AppHelper.translateText(session, "Field Name") + "</th>" +
                                "    <th>" + AppHelper.translateText(session, "Data Type") + "</th>" +
                                "    <th>" + AppHelper.translateText(session, "Length") + "</th>" +
                                "<th>" + AppHelper.translateText(session, "List Values") + "</th>" +
                                "       <th title=\"Show In Search Forms\">" + AppHelper.translateText(session, "In Search") + "</th>" +
                                "<th title=\"Show When View the table data\">" + AppHelper.translateText(session, "In Views") + "</th>" +
                                "            \n" +
                                "<th title=\"Show In During Purchase-Order Writing\">" + AppHelper.translateText(session, "Show Write") + "</th>" +
                                "<th title=\"Editable On Purchase-Order Print Page\">" + AppHelper.translateText(session, "Edit On Print Page") + "</th>" +
                                "<th title=\"Printable On Purchase-Order Print Page\">" + AppHelper.translateText(session, "Printable") + "</th>" +
                                "<th title=\"Display Position  On Purchase-Order Print Page\">" + AppHelper.translateText(session, "Display at Top") + "</th>" +
                                "<th>" + AppHelper.translateText(session, "Display Order") + "</th>" +
                                "</tr>" +
                                "             </thead>" +
                                "<tbody>";

                        while (rser.next()) {
                            String Length = "";
                            String dtype = rser.getString("DataType");

                            // A length is shown only when it reads as greater than zero. Otherwise
                            // the cell and the value passed to the edit link stay empty.
                            if (rser.getInt("Length") > 0) {
                                Length = rser.getString("Length");
                            }
                            // Boolean fields never show a length.
                            if (AppHelper.isSameText(AppHelper.toUpper(dtype), "BOOL")) {
                                dtype = "bool";
                                Length = "";
                            }
                            // VARCHAR is shown as STRING. The client's editdatasourcefield maps
                            // STRING back to VARCHAR before selecting the type option.
                            if (AppHelper.isSameText(dtype, "VARCHAR")) {
                                dtype = "STRING";
                            }
                            // A stored real type is shown as DECIMAL.
                            if (AppHelper.isSameText(dtype, "real")) {
                                dtype = "DECIMAL";
                            }
                            // The edit link removes this row from the listing and opens the edit
                            // form. Names are JS-escaped and then HTML-escaped because they sit in
                            // a JS string inside an HTML attribute. Each checkbox sends val 1 or 0
                            // with fu set to one of the flag columns isEditableColumn accepts, and
                            // the order box sends its text with fu=DisplayOrder.
                            re += "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + str_scriptname + "editdatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(dtype))) + "','" + Length + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("ListValues"))) + "');\" title=\"Edit Field: " + AppHelper.escapeHtml(rser.getString("FieldName")) + "\">" +
                                    "<i class=\"taskicon fa fa-pencil\"/>" +
                                    "</a>" +
                                    "<a onclick=\"" + str_scriptname + "deldatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(dtype))) + "','" + Length + "');\" title=\"Delete Field: " + AppHelper.escapeHtml(rser.getString("FieldName")) + "\">" +
                                    "<i class=\"taskicon red fa fa-times \"  />" +
                                    "</a>" +
                                    "</td>" +
                                    "<td>" + AppHelper.escapeHtml(rser.getString("FieldName")) + "</td>" +
                                    "<td>" + AppHelper.escapeHtml(AppHelper.toUpper(dtype)) + "</td>" +
                                    "<td>" + Length + "</td>" +
                                    "<td>" + AppHelper.escapeHtml(rser.getString("ListValues")) + "</td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rser.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rser.getInt("ShowView") == 1 ? " checked " : "") + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowWrite&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rser.getInt("ShowWrite") == 1 ? " checked " : "") + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=EditOnPrintPage&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rser.getInt("EditOnPrintPage") == 1 ? " checked " : "") + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rser.getInt("PrintableOnPrintPage") == 1 ? " checked " : "") + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=DisplayPosition&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + (rser.getInt("DisplayPosition") == 1 ? " checked " : "") + " /></td>" +
                                    "<td><input type=\"text\"  value=\"" + AppHelper.escapeHtml(rser.getString("DisplayOrder")) + "\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rser.getString("FieldName"))) + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>" +
                                    "</tr>";

                        }
                        // Closes the table opened before the loop. The finished markup is appended
                        // only after the loop ends, so an error inside it appends none of it.
                        re += "</tbody></table></div>";
                        AppHelper.appendText(page_builder, re);
                    } catch (Exception e) {
                        session.setFooterBuffer(e.getMessage());
                    }
                }
                break;
            }
            // Builds the full management page: the container for the listing, the add form, the
            // hidden edit form, and the script that wires them together.
            default: {
                String scriptname = str_scriptname;
                // The outer div's id carries the script-name prefix, like every id below, so the
                // script can address its own elements.
                String StartTagDiv = "<div id=\"" + str_scriptname + "datasourceedit\" class=\"datasourcedivs\" >";

                AppHelper.appendText(page_builder, "");
                // The add form posts addfieldstotable. Its "Add field" link appends a row whose
                // input names match the arrays read by the add action, and its type cell comes
                // from the JS variable defined later. The edit form stays hidden until
                // editdatasourcefield shows it. The resetHandler names refer to createreset2 and
                // createreset3 in the script.
                AppHelper.appendText(page_builder, StartTagDiv +
                        "<h3>" + AppHelper.translateText(session, "Existing Fields") + "</h3>" +
                        " \t<div id=\"" + scriptname + "exisitngfields\" >" +
                        "</div>" +
                        "<form id=\"" + scriptname + "editid\"   rpMode=\"4\" id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset2\"  action=\"Admin_Sett_CustFields9.jsp\" method=\"post\" class=\"hideonprint \" >" +
                        "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />" +
                        "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit\" value=\"Table\" />" +
                        "<input id=\"" + scriptname + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />" +

                        "<label class='right'>" + AppHelper.translateText(session, "Additional Fields") + " <a  onclick=\"$('#" + scriptname + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> <td>'+" + scriptname + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> <td>" + AppHelper.buildDefaultCheckbox("ShowSearch[]") + "</td>" +
                        "<td>" + AppHelper.buildDefaultCheckbox("ShowView[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("ShowWrite[]") + "</td>" +
                        "<td>" + AppHelper.buildDefaultCheckbox("EditOnPrintPage[]") + "</td><td>" + AppHelper.buildDefaultCheckbox("PrintableOnPrintPage[]") + "</td>" +
                        "<td>" + AppHelper.buildDefaultCheckbox("DisplayPosition[]") + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ "

                        + AppHelper.translateText(session, "Add field") + "</a></label>" +
                        "\t<div >" +
                        "<table class=\"table table-condensed table-striped\" >" +
                        "<thead>" +
                        "<tr>" +
                        "<th>" + AppHelper.translateText(session, "Field Name") + "</th>" +
                        "<th>" + AppHelper.translateText(session, "Data Type") + "</th>" +
                        "<th>" + AppHelper.translateText(session, "Length") + "</th>" +
                        "<th>" + AppHelper.translateText(session, "List Values") + "</th>" +
                        "<th title=\"Show In Search Forms\">" + AppHelper.translateText(session, "In Search") + "</th>" +
                        "<th title=\"Show When View the table data\">" + AppHelper.translateText(session, "In Views") + "</th>" +

                        "<th title=\"Show In During Purchase-Order Writing\">" + AppHelper.translateText(session, "Show Write") + "</th>" +
                        "<th title=\"Editable On Purchase-Order Print Page\">" + AppHelper.translateText(session, "Edit On Print Page") + "</th>" +
                        "<th title=\"Printable On Purchase-Order Print Page\">" + AppHelper.translateText(session, "Printable") + "</th>" +
                        "<th title=\"Display Position  On Purchase-Order Print Page\">" + AppHelper.translateText(session, "Display at Top") + "</th>" +

                        "<th></th>" +
                        "</tr>" +
                        "</thead>" +
                        "<tbody  id=\"" + scriptname + "tablefields2\">" +
                        "</tbody>" +
                        "</table>" +
                        "</div>" +
                        "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>" +
                        "</form>" +
                        "<form style=\" display: none;\" id=\"" + scriptname + "editfiled\"   rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset3\"  action=\"Admin_Sett_CustFields9.jsp\" method=\"post\" class=\"hideonprint \" >" +
                        "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />" +
                        "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit3\" value=\"\" />" +

                        "<input id=\"" + scriptname + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />" +
                        "\t<div >" +
                        "<table class=\"table table-condensed table-striped\" >" +
                        "<thead>" +
                        "<tr>" +
                        "<th>" + AppHelper.translateText(session, "Field Name") + "</th>" +
                        "<th>" + AppHelper.translateText(session, "Data Type") + "</th>" +
                        "<th>" + AppHelper.translateText(session, "Length") + "</th>" +
                        "<th>" + AppHelper.translateText(session, "List Values") + "</th>" +
                        "</tr>" +
                        "</thead>" +
                        "<tbody  id=\"" + scriptname + "tablefields3\">" +
                        "</tbody>" +
                        "</table>" +
                        "</div>" +
                        "<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></label>" +
                        "</form>" +
                        "</div>" +
                        "     \n" +
                        "   \n" +
                        "   \n" +
                        "<script> ");
                // The existing-columns array is written inside the script block before the
                // functions that read it.
                this.appendExistingFields(page_builder, scriptname, conn);
                // The type select's option values are the names the server maps, with suggested
                // lengths in default attributes (VARCHAR and LIST 30, CHECKLIST 60, EMAIL 50,
                // MOBILE and PICTURE 20). checkexistingfields clears a name already in the
                // upper-cased column list. defaultdatatpe fills an empty length from the default
                // and unlocks the length box only for DECIMAL, VARCHAR and LIST, and list values
                // only for LIST and CHECKLIST. editdatasourcefield copies a name into both
                // oldfield and field. loadtablestructure, called at the end, fills the listing
                // through getfields.
                AppHelper.appendText(page_builder, "\tvar " + scriptname + "type='<select class=\"valid\" required  onchange=\"" + scriptname + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> " +
                        "<option value=\"\">" + AppHelper.translateText(session, "Select") + "</option>" +
                        "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">" + AppHelper.translateText(session, "Date") + "</option><option value=\"TIME\">" + AppHelper.translateText(session, "Time") + "</option><option value=\"DATETIME\">" + AppHelper.translateText(session, "DateTime") + "</option></optgroup>" +
                        "<optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">" + AppHelper.translateText(session, "Text") + "</option><option value=\"TEXT\">" + AppHelper.translateText(session, "Large Text") + "</option><option value=\"LIST\" default=\"30\">" + AppHelper.translateText(session, "List") + "</option><option value=\"CHECKLIST\" default=\"60\">" + AppHelper.translateText(session, "Check List") + "</option></optgroup>" +
                        "<optgroup label=\"NUMERIC\"><option value=\"INT\">" + AppHelper.translateText(session, "Integer") + "</option><option value=\"DECIMAL\">" + AppHelper.translateText(session, "Decimal") + "</option></optgroup>" +
                        "<optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">" + AppHelper.translateText(session, "Three States") + "</option></optgroup>" +
                        "<optgroup label=\"Others\"><option value=\"EMAIL\" default=\"50\">Email</option><option value=\"MOBILE\" default=\"20\">" + AppHelper.translateText(session, "Mobile Number") + "</option><option value=\"PICTURE\" default=\"20\">" + AppHelper.translateText(session, "Picture") + "</option></optgroup>" +
                        "</select>';\n" +
                        "function " + scriptname + "checkexistingfields(caller)\n" +
                        "{\n" +
                        "  if($.inArray($(caller).val().toUpperCase(), " + scriptname + "existingfields)!=-1)\n" +
                        "      {\n" +
                        " alert(\"Field \"+$(caller).val()+\" already exist in the Main Table\")\n" +
                        " $(caller).val('');\n" +
                        "      }\n" +
                        "    else\n" +
                        "{\n" +
                        "   var sdata=$(caller).val();\n" +
                        "sdata=sdata.ATOZatoz_0to9()\n" +
                        "   $(caller).val(sdata);\n" +
                        "  // alert(sdata);\n" +
                        "}\n" +
                        "    \n" +
                        "}\n" +
                        "    " + scriptname + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n" +
                        "\tfunction " + scriptname + "defaultdatatpe(obj)\n" +
                        "\t {\n" +
                        "\t//get the child\n" +
                        "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n" +
                        "\tif(data && data!='undefined'); else data=\"\";\n" +
                        "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n" +
                        " if(data=='' ) leninput.val(data);\n" +
                        " if(leninput.val()=='' && data!='' ) leninput.val(data);\n" +
                        " var labea=$(obj.options[obj.selectedIndex]).attr('value');" +
                        " if($.inArray(labea, " + scriptname + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');" +
                        " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');" +
                        "   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');" +
                        "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');" +
                        "\t // alert(data);\n" +
                        "\t }\n" +
                        "\t\n" +
                        "function " + scriptname + "createreset2()\n" +
                        "\t {\n" +
                        "$('#" + scriptname + "tablefields2').empty();\n" +
                        " " + scriptname + "loadtablestructure();\n" +
                        "\t }\n" +
                        "function " + scriptname + "createreset3()\n" +
                        "\t {\n" +
                        "$('#" + scriptname + "tablefields3').empty();\n" +
                        " " + scriptname + "loadtablestructure();\n" +
                        "$('#" + scriptname + "editid').show();\n" +
                        "  //show edit form\n" +
                        " $('#" + scriptname + "editfiled').hide();\n" +
                        "\t }\n" +
                        "function " + scriptname + "loadtablestructure()\n" +
                        "     {\n" +
                        "pU.geturl('Admin_Sett_CustFields9.jsp?getfields=1&rpMode=5&scriptname=" + scriptname + "'" +
                        "     ,'" + scriptname + "exisitngfields');\n" +
                        "     }\n" +
                        "function " + scriptname + "editdatasourcefield(field,type,len,listvalues)\n" +
                        "{//hide adfield form\n" +
                        "$('#" + scriptname + "editid').hide();\n" +
                        "  //show edit form\n" +
                        " $('#" + scriptname + "editfiled').show();\n" +
                        " //$(this).parent().parent().remove();\n" +
                        "  //update form\n" +
                        "   //\"" + scriptname + "tablenameedit3\"\n" +
                        "    // \"" + scriptname + "Description3\"\n" +
                        "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> <td>'+" + scriptname + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> </tr>');\n" +
                        "$('#" + scriptname + "tablefields3').append(tablrow);\n" +
                        "  //inputs=$('input','#" + scriptname + "tablefields3');\n" +
                        "  inputs=$('input',tablrow);\n" +
                        " // alert(inputs.size());\n" +
                        "  $(inputs[0]).val(field);\n" +
                        "  $(inputs[1]).val(field);\n" +
                        "  $(inputs[2]).val(len);\n" +
                        "  $(inputs[3]).val(listvalues);\n" +
                        "  // inputs=$('select','#" + scriptname + "tablefields3').eq(0);\n" +
                        "   inputs=$('select',tablrow).eq(0);\n" +
                        "   if(type=='STRING') type='VARCHAR';\n" +
                        "   inputs.val(type);\n" +
                        "   inputs.change();\n" +
                        "}\n" +
                        "   function " + scriptname + "deldatasourcefield(field,type,len)\n" +
                        "   {\n" +
                        " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n" +
                        " {\n" +
                        "var obj={\n" +
                        "\t\tField:field,\n" +
                        "save:1,\n" +
                        "deletefield:'1',\n" +
                        "rpMode:'5'\n" +
                        "}\n" +
                        "$.post('Admin_Sett_CustFields9.jsp', obj,\n" +
                        "function(data)\n" +
                        "{\n" +
                        "     //alert(data);\n" +
                        "     var root = data.getElementsByTagName('reply').item(0);\n" +
                        "     //OrgDetails\n" +
                        "     if(root!=null)\n" +
                        "     {\n" +
                        "     status=root.getAttribute('Status');\n" +
                        "     if(status!=\"1\")\n" +
                        "     {\n" +
                        "                          pU.showErrorAlert(root.getAttribute('Error'));\n" +
                        "                          if(status==-1) pU.showScreenLoginLock();\n" +
                        "             return;\n" +
                        "     }\n" +
                        "     alert('Specified Coloum  Deleted');\n" +
                        "     " + scriptname + "loadtablestructure();\n" +
                        "     }\n" +
                        "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n" +
                        "  },\"xml\"\n" +
                        ");\n" +
                        " }\n" +
                        "   }\n" +
                        "   \n" +
                        "      " + scriptname + "loadtablestructure();\n" +
                        "</script>");

            }
        }
        // Runs for every mode, passing a translated page title and rpMode along with whatever the
        // chosen branch appended.
        AppHelper.writeOutput(request, response, conn, session,
                AppHelper.translateText(session, "Manage") + " " + "Purchase-Order" + " " + AppHelper.translateText(session, "Additional Information Fields"),
                page_builder, int_rpMode);

    }

    // Emits a JavaScript array of the main purchase-order table's column names, upper-cased, plus
    // '__ID'. The client checks new field names against it. The query reads at most one row, since
    // only its column metadata is used. @SneakyThrows lets checked exceptions such as SQLException
    // propagate without being declared.
    @SneakyThrows
    public void appendExistingFields(StringBuilder page_builder, String scriptname, DbConnector conn) {
        // The names come from the main table, not the custom-columns table, so a new field cannot
        // reuse a main-table column name.
        String table = "`porder_b`";
        AppHelper.appendText(page_builder,
                "    var " + scriptname + "existingfields=[];\n"
                + "  " + scriptname + "existingfields.push('__ID');//ID\n"
                + "   \n");
        ResultSetWrapper tablerow;
        tablerow = conn.query("SELECT * FROM " + table + " limit 0,1");
        ResultSetMetaData rsmd = tablerow.getMetaData();
        int numberCols = rsmd.getColumnCount();
        // Column positions in result-set metadata are 1-based, so the loop runs from 1 to the
        // column count inclusive.
        for (int i = 1; i <= numberCols; i++) {
            String columnname = rsmd.getColumnName(i);
            // Upper-casing matches checkexistingfields, which upper-cases the typed name before
            // searching this array.
            AppHelper.appendText(page_builder, scriptname + "existingfields.push('" + columnname.toUpperCase() + "');\n");
        }
    }

    // Lists the descriptor columns the single-setting action may write. The match is
    // case-sensitive, so "showsearch" is refused. The caller rejects null before calling, since
    // switching on a null string throws.
    private static boolean isEditableColumn(String name) {
        switch (name) {
            case "ShowSearch":
            case "ShowView":
            case "ShowWrite":
            case "EditOnPrintPage":
            case "PrintableOnPrintPage":
            case "DisplayPosition":
            case "DisplayOrder":
                return true;
            default:
                return false;
        }
    }

    // Doubles each backslash and then each single quote, e.g. O'Ne\il becomes O''Ne\\il, so the
    // value stays inside one quoted literal. A null value gives an empty string.
    private static String quoteLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the same name the servlet is registered under. It is passed as the source label
    // whenever an SQL error is logged.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_CustFields9";
    }
}
