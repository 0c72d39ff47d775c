/*
 * Manages extra columns on the `rawmaterials_cust` table and keeps one describing row per column
 * in `rawmaterials_cust_fields`. The default mode renders a page with an add form, a hidden edit
 * form and client script, and that script loads the current field grid by calling back with
 * getfields=1 and rpMode=5. Modes 4 and 5 run whichever action flags the request carries: drop a
 * column, add columns, rename or retype columns, set one descriptive value, or draw the grid. Each
 * of the three schema actions alters the main table first and then writes the matching metadata,
 * so both tables stay aligned by FieldName. All output collects in one StringBuilder that the
 * final writeOutput call receives.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ErrorException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 * The page script and its AJAX calls all post to the .jsp path, so both mappings lead to this
 * servlet.
 */
@WebServlet(name = "Admin_Sett_CustFields8", urlPatterns =
{
        "/Admin_Sett_CustFields8",
        "/Admin_Sett_CustFields8.jsp"
})
public class AdminSettCustFields8 extends BaseServlet {

    // Picks its work from rpMode. Modes 4 and 5 run the posted actions, 1 to 3 add nothing, and
    // any other value builds the full management page. Every path reaches the shared writeOutput
    // call with the same buffer, so each action appends its reply to that buffer rather than
    // writing to the response itself.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {


        // Both checks run before any parameter is read, so every mode, the AJAX actions included,
        // passes through them first. The access check uses module "170".
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "170", true);

        // Prefixes every element id and client function name the page emits, for example the
        // existingfields array and the loadtablestructure function. The getfields branch swaps it
        // for the caller's name so that the grid's links call functions that exist on the
        // requesting page.
        String thisScriptName = AppHelper.getScriptName(request);
        // Set only by the getfields branch, which builds the grid query here.
        String querystr = "";


        StringBuilder buffer = new StringBuilder();     //setup the buffer we will us in this method

        // Selects the branch below. 4 and 5 share one branch, 1 to 3 are empty, and every other
        // value builds the full page.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // Used only in activity log messages, joined to the action words, for example "Added
        // Fields to:" followed by this title.
        String pagetitle = session.getMaterialLabel() + " Add Fields";
        // Holds the custom columns themselves. ADD, CHANGE and DROP statements target this table.
        String maintable = "rawmaterials_cust";
        // One metadata row per column, matched by FieldName, with FieldLabel, DataType, Length,
        // ListValues, ShowSearch, ShowView, ShowOnPrintOut and DisplayOrder.
        String datatable = maintable + "_fields";

        switch (rpMode) {
            default: {
                AppHelper.appendString(buffer, "");
                // Builds the field grid container and two forms. Each "+ Add field" click appends
                // a row with field[], the type select held in the client type variable, length[],
                // ListValues[], three checkboxes and a remove icon. The second form stays hidden
                // until an edit is chosen. The string ends by opening a script tag, which the next
                // two appends fill and close, so their order matters.
                AppHelper.appendString(buffer, "<div id=\"" + thisScriptName + "datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>" + AppHelper.translate(session, "Existing Fields") + "</h3>"
                        + " \t<div id=\"" + thisScriptName + "exisitngfields\" >"
                        + "</div>"
                        + "<form id=\"" + thisScriptName + "editid\"   rpMode=\"4\" id=\"" + thisScriptName + "regeditform\" resetHandler=\"" + thisScriptName + "createreset2\"  action=\"Admin_Sett_CustFields8.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + thisScriptName + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + thisScriptName + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>" + AppHelper.translate(session, "Additional Fields ") + "<a  onclick=\"$('#" + thisScriptName + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + thisScriptName + "checkexistingfields(this)\\' /></td> <td>'+" + thisScriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>"
                                + AppHelper.buildDefaultCheckbox("ShowSearch[]")
                                + "</td><td>"
                                + AppHelper.buildDefaultCheckbox("ShowView[]")
                                + "</td><td>"
                                + AppHelper.buildDefaultCheckbox("ShowOnPrintOut[]")
                                + "</td>  <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>"
                                + "')\">+ Add field</a></label>"
                                + "\t<div >"
                                + "<table class=\"table table-condensed table-striped\" >"
                                + "<thead>"
                                + "<tr>"
                                + "<th>" + AppHelper.translate(session, "Field Name") + "</th>"
                                + "<th>" + AppHelper.translate(session, "Data Type") + "</th>"
                                + "<th>" + AppHelper.translate(session, "Length") + "</th>"
                                + "<th>" + AppHelper.translate(session, "List Values") + "</th>"
                                + "<th title=\"Show In Search Forms\">" + AppHelper.translate(session, "In Search") + "</th>"
                                + "<th title=\"Show When View the table data\">" + AppHelper.translate(session, "In Views") + "</th>"
                                + "<th title=\"Show On Transaction Printouts\">" + AppHelper.translate(session, "On Print Outs") + "</th>"
                                + "<th></th>"
                                + "</tr>"
                                + "</thead>"
                                + "<tbody  id=\"" + thisScriptName + "tablefields2\">"
                                + "</tbody>"
                                + "</table>"
                                + "</div>"
                                + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                                + "</form>"
                                + "<form style=\" display: none;\" id=\"" + thisScriptName + "editfiled\"   rpMode=\"4\"  id=\"" + thisScriptName + "regeditform\" resetHandler=\"" + thisScriptName + "createreset3\"  action=\"Admin_Sett_CustFields8.jsp\" method=\"post\" class=\"hideonprint \" >"
                                + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                                + "<input name=\"Table\" type=\"hidden\" id=\"" + thisScriptName + "tablenameedit3\" value=\"\" />"
                                + "<input id=\"" + thisScriptName + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                                + "\t<div >"
                                + "<table class=\"table table-condensed table-striped\" >"
                                + "<thead>"
                                + "<tr>"
                                + "<th>" + AppHelper.translate(session, "Field Name") + "</th>"
                                + "<th>" + AppHelper.translate(session, "Data Type") + "</th>"
                                + "<th>" + AppHelper.translate(session, "Length") + "</th>"
                                + "<th>" + AppHelper.translate(session, "List Values") + "</th>"
                                + "</tr>"
                                + "</thead>"
                                + "<tbody  id=\"" + thisScriptName + "tablefields3\">"
                                + "</tbody>"
                                + "</table>"
                                + "</div>"
                                + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
                                + "</form>"
                                + "</div>"
                                + "     \n"
                                + "   \n"
                                + "   \n"
                                + "<script> "
                        );


                // Writes the existingfields array into the script tag opened above. It must come
                // between the two appends or its JavaScript would land outside the tag.
                writeExistingFields(buffer, thisScriptName, db);

                // The type select's default attributes give starting lengths: VARCHAR and LIST 30,
                // CHECKLIST 60, EMAIL 50, MOBILE and PICTURE 20. defaultdatatpe copies that value
                // into the row's length box when the box is empty, and clears the box for types
                // without a default. It unlocks length only for DECIMAL, VARCHAR and LIST, and
                // list values only for LIST and CHECKLIST. checkexistingfields clears a name
                // already in existingfields, compared in upper case. The reset functions named in
                // the forms' resetHandler attributes empty the rows and reload the grid. The last
                // statement loads the grid when the page opens.
                AppHelper.appendString(buffer, "\tvar " + thisScriptName + "type='<select class=\"valid\" required onchange=\"" + thisScriptName + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> "
                        + "<option value=\"\">" + AppHelper.translate(session, "Select") + "</option>"
                        + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">" + AppHelper.translate(session, "Date") + "</option><option value=\"TIME\">" + AppHelper.translate(session, "Time") + "</option>"
                        + "<option value=\"DATETIME\">" + AppHelper.translate(session, "DateTime") + "</option></optgroup>"
                        + "<optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">" + AppHelper.translate(session, "Text") + "</option>"
                        + "<option value=\"TEXT\">" + AppHelper.translate(session, "Large Text") + "</option>"
                        + "<option value=\"LIST\" default=\"30\">" + AppHelper.translate(session, "List") + "</option>"
                        + "<option value=\"CHECKLIST\" default=\"60\">" + AppHelper.translate(session, "Check List") + "</option></optgroup>"
                        + "<optgroup label=\"NUMERIC\"><option value=\"INT\">" + AppHelper.translate(session, "Integer") + "</option><option value=\"DECIMAL\">" + AppHelper.translate(session, "Decimal") + "</option></optgroup>"
                        + "<optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">" + AppHelper.translate(session, "Three States") + "</option></optgroup>"
                        + "<optgroup label=\"Others\"><option value=\"EMAIL\" default=\"50\">Email</option><option value=\"MOBILE\" default=\"20\">" + AppHelper.translate(session, "Mobile Number") + "</option><option value=\"PICTURE\" default=\"20\">" + AppHelper.translate(session, "Picture") + "</option></optgroup>"
                        + "</select>';\n"
                        + "function " + thisScriptName + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + thisScriptName + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in   " + session.getMaterialLabel() + " Main Table\")\n"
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
                        + "    " + thisScriptName + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                        + "\tfunction " + thisScriptName + "defaultdatatpe(obj)\n"
                        + "\t {\n"
                        + "\t//get the child\n"
                        + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        + "\tif(data && data!='undefined'); else data=\"\";\n"
                        + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                        + " if(data=='' ) leninput.val(data);\n"
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                        + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                        + " if($.inArray(labea, " + thisScriptName + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                        + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                        + "   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                        + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                        + "\t // alert(data);\n"
                        + "\t }\n"
                        + "\t\n"
                        + "function " + thisScriptName + "createreset2()\n"
                        + "\t {\n"
                        + "$('#" + thisScriptName + "tablefields2').empty();\n"
                        + " " + thisScriptName + "loadtablestructure();\n"
                        + "\t }\n"
                        + "function " + thisScriptName + "createreset3()\n"
                        + "\t {\n"
                        + "$('#" + thisScriptName + "tablefields3').empty();\n"
                        + " " + thisScriptName + "loadtablestructure();\n"
                        + "$('#" + thisScriptName + "editid').show();\n"
                        + "  //show edit form\n"
                        + " $('#" + thisScriptName + "editfiled').hide();\n"
                        + "\t }\n"
                        + "function " + thisScriptName + "loadtablestructure()\n"
                        + "     {\n"
                        + "pU.geturl('Admin_Sett_CustFields8.jsp?getfields=1&rpMode=5&scriptname=" + thisScriptName + "'"
                        + "     ,'" + thisScriptName + "exisitngfields');\n"
                        + "     }\n"
                        + "function " + thisScriptName + "editdatasourcefield(field,type,len,listvalues)\n"
                        + "{//hide adfield form\n"
                        + "$('#" + thisScriptName + "editid').hide();\n"
                        + "  //show edit form\n"
                        + " $('#" + thisScriptName + "editfiled').show();\n"
                        + " //$(this).parent().parent().remove();\n"
                        + "  //update form\n"
                        + "   //\"" + thisScriptName + "tablenameedit3\"\n"
                        + "    // \"" + thisScriptName + "Description3\"\n"
                        + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + thisScriptName + "checkexistingfields(this)\\' /></td> <td>'+" + thisScriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
                        + "$('#" + thisScriptName + "tablefields3').append(tablrow);\n"
                        + "  //inputs=$('input','#" + thisScriptName + "tablefields3');\n"
                        + "  inputs=$('input',tablrow);\n"
                        + " // alert(inputs.size());\n"
                        + "  $(inputs[0]).val(field);\n"
                        + "  $(inputs[1]).val(field);\n"
                        + "  $(inputs[2]).val(len);\n"
                        + "  $(inputs[3]).val(listvalues);\n"
                        + "  // inputs=$('select','#" + thisScriptName + "tablefields3').eq(0);\n"
                        + "   inputs=$('select',tablrow).eq(0);\n"
                        + "   if(type=='STRING') type='VARCHAR';\n"
                        + "   inputs.val(type);\n"
                        + "   inputs.change();\n"
                        + "}\n"
                        + "   function " + thisScriptName + "deldatasourcefield(field,type,len)\n"
                        + "   {\n"
                        + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                        + " {\n"
                        + "var obj={\n"
                        + "\t\tField:field,\n"
                        + "save:1,\n"
                        + "deletefield:'1',\n"
                        + "rpMode:'5'\n"
                        + "}\n"
                        + "$.post('Admin_Sett_CustFields8.jsp', obj,\n"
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
                        + "     " + thisScriptName + "loadtablestructure();\n"
                        + "     }\n"
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "  },\"xml\"\n"
                        + ");\n"
                        + " }\n"
                        + "   }\n"
                        + "   \n"
                        + "      " + thisScriptName + "loadtablestructure();\n"
                        + "</script>");

                break;
            }
            // Modes 1 to 3 append nothing, so writeOutput receives an empty buffer.
            case 1:
            case 2:
            case 3:
                break;
            /**
             * delete data field from the table
             *
             */
            case 4:
            // The flags below are tested one after another, not as alternatives. A request
            // carrying several flags runs delete, add, edit, single-value update and grid drawing
            // in that order, all into the same buffer.
            case 5: {

                // Posted by the client deldatasourcefield function with Field, deletefield=1 and
                // rpMode 5, after the user confirms.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "deletefield"))) {
                    String xml_reply = "";
                    try {
                        if (false) throw new SQLException();
                        // The column name comes straight from the request. It is escaped for
                        // backticks in the DROP and as a quoted literal in the DELETE.
                        String fieldname = AppHelper.getParam(request, "Field");
                        // A blank name ends in the generic catch below, which replies with Status
                        // 0 and this message.
                        if (AppHelper.isBlank(fieldname)) {
                            throw new ErrorException("No Field  Provided");
                        }

                        /**
                         * delete the entire coloum And the row that refers to
                         * it in the data storage
                         *
                         */
                        db.executeUpdate("ALTER TABLE `" + maintable + "` DROP `" + escapeIdentifier(fieldname) + "`");
                        // Removes the metadata row only after the DROP has run, so a failed DROP
                        // leaves the metadata row in place.
                        db.executeUpdate("DELETE FROM `" + datatable + "` WHERE `FieldName` = '" + escapeLiteral(fieldname) + "' ");

                        // Logs the action with the removed name, for example "Removed Field Colour
                        // from:" followed by the page title.
                        AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Removed") + " " + AppHelper.translateText(session, "Field") + " " + fieldname + " " + AppHelper.translateText(session, "from") + ":" + pagetitle);

                        session.setHeaderBuffer("Specified Field  Deleted");

                        // The client reads only the Status and Error attributes of this reply
                        // element. "1" reloads the grid, any other value shows Error, and -1 also
                        // locks the screen for a new login.
                        xml_reply = "<reply ";
                        xml_reply += "Status=\"1\" ";
                        xml_reply += "Msg=\"Specified Field  Deleted\" ";

                        xml_reply += " />";
                    } catch (SQLException ex) {
                        // On an SQL failure xml_reply stays empty, so an empty string is appended
                        // as the reply.
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                    } catch (Exception exception) {
                        // Other failures, such as a blank Field, reply with Status 0 and the
                        // exception message in both Error and Msg.
                        xml_reply = "<reply " + "Status=\"0\" ";
                        xml_reply += "Error=\"" + exception.getMessage() + "\" ";
                        xml_reply += "Msg=\"" + exception.getMessage() + "\" ";
                        xml_reply += " />";
                    }

                    /**
                     * append the reply into the buffer
                     *
                     */
                    AppHelper.appendString(buffer, xml_reply);
                    /**
                     * finish up resoponse
                     *
                     */
                    AppHelper.finishResponse(response, buffer);
                }


                // Posted by the first form, whose hidden addfieldstotable input sets this flag.
                // Each added row supplies one entry in each of the parallel arrays below.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "addfieldstotable"))) {
                    try {
                        if (false) throw new SQLException();
                        //get fields,type and length
                        String[] fields = AppHelper.getParamValues(request, "field[]");
                        // The duplicate check runs on the names as posted, before cleanValue is
                        // applied in the loop.
                        if (AppHelper.hasDuplicates(fields)) {
                            throw new ErrorException("Duplicate Additional Fields Provided");
                        }
                        // The loop reads every one of these arrays at position i, so each must
                        // hold at least as many entries as field[]. Row i of the form is column i
                        // of the statements.
                        String[] field_type = AppHelper.getParamValues(request, "field_type[]");
                        String[] lengths = AppHelper.getParamValues(request, "length[]");
                        String[] showsearch = AppHelper.getParamValues(request, "ShowSearch[]");
                        String[] showview = AppHelper.getParamValues(request, "ShowView[]");
                        String[] showprintout = AppHelper.getParamValues(request, "ShowOnPrintOut[]");
                        String[] listvalues = AppHelper.getParamValues(request, "ListValues[]");

                        // With no rows posted, the request ends with this error in the footer
                        // buffer and runs no SQL.
                        int lenfield = AppHelper.arrayLength(fields);
                        if (lenfield <= 0) {
                            throw new ErrorException("No Additional Fields Provided");

                        }
                        // Both statements grow across the loop. One ALTER gets a comma-separated
                        // ADD clause per field, and one multi-row INSERT gets a VALUES tuple per
                        // field. Each is then run once.
                        String sql = "  ALTER TABLE `" + maintable + "` ";
                        String addata = "INSERT INTO `" + datatable + "` "
                                + "(`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`) "
                                + "VALUES ";
                        /**
                         * loop theough
                         *
                         */
                        for (int i = 0; i < lenfield; i++) {
                            // The cleaned name is used both as the column name and as the metadata
                            // FieldName.
                            String field = AppHelper.cleanValue(fields[i]);
                            /**
                             * this field is created by defulat dont create it
                             * again
                             *
                             */
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field), "ID")) {
                                // A row named ID in any letter case is left out of both the ALTER
                                // and the INSERT.
                                continue;
                            }

                            // Makes the label from the name by turning underscores into spaces,
                            // for example "Batch_No" becomes "Batch No".
                            String label = AppHelper.replaceAllIn("_", " ", field);
                            // Keeps only letters, so "VARCHAR(30)" becomes "VARCHAR" before it is
                            // matched against the names below.
                            String fieldtype = AppHelper.cleanValue(field_type[i]).replaceAll("[^A-Za-z]", "");
                            String length = AppHelper.cleanValue(lengths[i]);

                            // Cuts length to three characters, for example "12345" becomes "123".
                            // This matches the form's maxlength of 3.
                            if (null != length && length.length() > 3) {
                                length = length.substring(0, 3);
                            }

                            // Maps the posted type to a column definition. DECIMAL always becomes
                            // DECIMAL(16,2), ignoring the posted length. BOOL and THREESTATES
                            // become TINYINT(1) with defaults 0 and -1. Other types use the posted
                            // length when one is given.
                            if (AppHelper.equalsIgnoreCaseSafe(fieldtype, "DECIMAL")) {
                                //add decimal
                                fieldtype = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldtype, "BOOL")) {
                                fieldtype = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldtype, "THREESTATES")) {
                                fieldtype = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } /**
                             * varchar passed lists
                             *
                             */
                            else if ((AppHelper.equalsIgnoreCaseSafe(fieldtype, "LIST")
                                            || AppHelper.equalsIgnoreCaseSafe(fieldtype, "CHECKLIST"))) {
                                // LIST and CHECKLIST store their chosen values as text, for
                                // example a length of 30 gives " VARCHAR( 30) NOT NULL DEFAULT
                                // ''".
                                fieldtype = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                            } /**
                             * varchar types
                             *
                             */
                            else if (AppHelper.equalsIgnoreCaseSafe(fieldtype, "EMAIL")
                                    || (AppHelper.equalsIgnoreCaseSafe(fieldtype, "MOBILE")) || (AppHelper.equalsIgnoreCaseSafe(fieldtype, "PICTURE"))) {
                                // EMAIL, MOBILE and PICTURE become nullable VARCHAR columns of the
                                // posted length, for example 50 for EMAIL.
                                fieldtype = " VARCHAR( " + length + ") NULL ";
                            } else if (AppHelper.isNotBlank(length)) {
                                // Any other type uses the posted name with the length appended,
                                // for example INT with length 11 becomes "INT(11) NULL".
                                fieldtype = fieldtype + "(" + length + ") NULL";
                            } else {
                                // Without a length the type is used bare, for example DATE becomes
                                // "DATE NULL".
                                fieldtype = fieldtype + " NULL";
                            }

                            // Each clause ends with a comma, and the last one is removed after the
                            // loop.
                            sql += "ADD `" + escapeIdentifier(field) + "` " + fieldtype + " ,";

                            //append to data table
                            String sh_search = AppHelper.cleanValue(showsearch[i]);
                            String sh_view = AppHelper.cleanValue(showview[i]);
                            String sh_print = AppHelper.cleanValue(showprintout[i]);

                            String listval = AppHelper.cleanValue(listvalues[i]);

                            // An unchecked box sends no value for that row, so a blank flag is
                            // stored as "0".
                            if (AppHelper.isBlank(sh_search)) {
                                sh_search = "0";
                            }
                            if (AppHelper.isBlank(sh_view)) {
                                sh_view = "0";
                            }
                            if (AppHelper.isBlank(sh_print)) {
                                sh_print = "0";
                            }
                            // The metadata keeps the posted type name, such as "VARCHAR" or
                            // "LIST", not the SQL definition built above. The grid maps these
                            // names back when it is drawn.
                            fieldtype = AppHelper.cleanValue(field_type[i]);
                            // Length goes into the INSERT unquoted, so anything other than digits
                            // is stored as SQL NULL. For example "30" stays 30, while "" or "3a"
                            // becomes NULL.
                            if (AppHelper.isBlank(length) || !length.trim().matches("\\d+")) {
                                length = "NULL";
                            }
                            // Each field adds one tuple in the column order listed in the INSERT
                            // header.
                            addata += "('" + label + "','" + field + "', '" + (fieldtype) + "', " + length + ", '" + sh_search + "', '" + sh_view + "','" + sh_print + "', '" + listval + "') ,";

                        }

                        // Removes the comma left by the last clause or tuple so both statements
                        // end cleanly.
                        sql = AppHelper.removeTrailing(sql, ',');
                        addata = AppHelper.removeTrailing(addata, ',');

                        // The ALTER runs first. If it throws, the metadata INSERT is never
                        // reached.
                        db.executeUpdate(sql);
                        // If the INSERT reports no rows, the request is treated as an error, even
                        // though the ALTER above has already added the columns.
                        if (0 == db.executeUpdate(addata)) {
                            throw new ErrorException("Could Not Alter Table Reason: ");
                        }

                        AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Added") + " " + AppHelper.translateText(session, "Fields") + " " + AppHelper.translateText(session, "to") + ":" + pagetitle);

                        session.setHeaderBuffer("Specified Fields added");

                    } catch (SQLException ex) {
                        // SQL failures are logged with the last query and the servlet name from
                        // getServletInfo.
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                    } catch (Exception exc) {
                        // Other failures, such as duplicates or no rows, put their message in the
                        // footer buffer, which the reply step below then uses.
                        session.setFooterBuffer(exc.getMessage());
                    }

                    // Runs after both success and failure, once the header or footer buffer has
                    // been set.
                    AppHelper.appendReply(buffer, session, null);

                }

                /**
                 * edit the field of the table
                 *
                 */
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "edittablefields"))) {
                    // Posted by the second form, filled by the client editdatasourcefield function
                    // with one row per field being edited.
                    try {
                        if (false) throw new SQLException();
                        String sql_out = "";
                        // oldfield[] is a hidden input holding the name the column had when the
                        // edit began. field[] holds the possibly new name. Both the CHANGE clause
                        // and the metadata update need the old one.
                        String[] oldfield = AppHelper.getParamValues(request, "oldfield[]");
                        String[] fields = AppHelper.getParamValues(request, "field[]");
                        String[] field_type = AppHelper.getParamValues(request, "field_type[]");
                        String[] lengths = AppHelper.getParamValues(request, "length[]");
                        String[] listvalues = AppHelper.getParamValues(request, "ListValues[]");
                        // The parallel arrays are read at position i, so each must be as long as
                        // field[].
                        int lenfield = AppHelper.arrayLength(fields);

                        if (lenfield <= 0) {
                            throw new ErrorException("Fields not provided");

                        }
                        // Like the add branch, all fields go into one ALTER, here as CHANGE
                        // clauses that can rename and retype in one step.
                        String sql = "                ALTER TABLE `" + maintable + "` ";
                        /**
                         * loop theough
                         *
                         */
                        for (int i = 0; i < lenfield; i++) {
                            String field = AppHelper.cleanValue(fields[i]);
                            /**
                             * this field is created by defulat dont create it
                             * again
                             *
                             */
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field), "ID")) {
                                continue;
                            }

                            // The old name identifies the existing column to change.
                            String oldfields = AppHelper.cleanValue(oldfield[i]);
                            String fieldtype = AppHelper.cleanValue(field_type[i]).replaceAll("[^A-Za-z]", "");
                            String length = AppHelper.cleanValue(lengths[i]);

                            if (null != length && length.length() > 3) {
                                length = length.substring(0, 3);
                            }

                            // This is the same type mapping as the add branch. A change to one
                            // chain needs the same change in the other, or added and edited
                            // columns would differ.
                            if (AppHelper.equalsIgnoreCaseSafe(fieldtype, "DECIMAL")) {
                                //add decimal
                                fieldtype = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldtype, "BOOL")) {
                                fieldtype = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (AppHelper.equalsIgnoreCaseSafe(fieldtype, "THREESTATES")) {
                                fieldtype = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } /**
                             * varchar passed lists
                             *
                             */
                            else if ((AppHelper.equalsIgnoreCaseSafe(fieldtype, "LIST")
                                            || AppHelper.equalsIgnoreCaseSafe(fieldtype, "CHECKLIST"))) {
                                fieldtype = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                            } /**
                             * varchar types
                             *
                             */
                            else if (AppHelper.equalsIgnoreCaseSafe(fieldtype, "EMAIL")
                                    || (AppHelper.equalsIgnoreCaseSafe(fieldtype, "MOBILE")) || (AppHelper.equalsIgnoreCaseSafe(fieldtype, "PICTURE"))) {
                                fieldtype = " VARCHAR( " + length + ") NULL ";
                            } else if (AppHelper.isNotBlank(length)) {
                                fieldtype = fieldtype + "(" + length + ") NULL";
                            } else {
                                fieldtype = fieldtype + " NULL";
                            }

                            // For example, old "Colour", new "Color" and type VARCHAR with length
                            // 30 give "CHANGE `Colour` `Color` VARCHAR(30) NULL ,".
                            sql += "CHANGE `" + escapeIdentifier(oldfields) + "` `" + escapeIdentifier(AppHelper.cleanValue(field)) + "` " + fieldtype + " ,";

                        }

                        // The ALTER runs before any metadata row changes. If it throws, the rows
                        // keep their old names.
                        db.executeUpdate(AppHelper.removeTrailing(sql, ','));

                        // A second pass over the same arrays updates one metadata row per field.
                        // It skips ID the same way the first pass does.
                        for (int i = 0; i < lenfield; i++) {
                            String field = AppHelper.cleanValue(fields[i]);
                            /**
                             * this field is created by defulat dont create it
                             * again
                             *
                             */
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field), "ID")) {
                                continue;
                            }

                            String oldfields = AppHelper.cleanValue(oldfield[i]);

                            //update the data table
                            String label = AppHelper.replaceAllIn("_", " ", field);
                            // As in the add branch, the metadata keeps the posted type name rather
                            // than the SQL definition.
                            String fieldtype = AppHelper.cleanValue(field_type[i]);
                            String length = AppHelper.cleanValue(lengths[i]);
                            String listval = AppHelper.cleanValue(listvalues[i]);

                            // Length is written unquoted, so anything other than digits is stored
                            // as SQL NULL.
                            if (AppHelper.isBlank(length) || !length.trim().matches("\\d+")) {
                                length = "NULL";
                            }
                            // Matches on the old FieldName, so a renamed column keeps its own
                            // metadata row, now holding the new name and label.
                            sql = "UPDATE `" + (datatable) + "` SET "
                                    + "`FieldLabel` = '" + (label) + "',"
                                    + "`FieldName` = '" + (field) + "',"
                                    + "`DataType` = '" + (fieldtype) + "',"
                                    + "`Length` = " + length + ","
                                    + "`ListValues` = '" + (listval) + "'"
                                    + " where `FieldName` = '" + (oldfields) + "'  ";

                            // Runs one UPDATE per field. The description flags and DisplayOrder
                            // are not touched here.
                            db.executeUpdate(sql);

                        }

                        AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Updated") + " " + AppHelper.translateText(session, "Fields") + " " + AppHelper.translateText(session, "in") + ":" + pagetitle);

                        session.setHeaderBuffer("Specified Fields updated");

                    } catch (SQLException ex) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                    } catch (Exception exc) {
                        session.setFooterBuffer(exc.getMessage());
                    }

                    // Runs after both success and failure, once the header or footer buffer has
                    // been set.
                    AppHelper.appendReply(buffer, session, null);

                }


                /**
                 * change the display order and other field variables like
                 * ShowSearch,ShowView
                 *
                 */
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "efp")) || AppHelper.isNotNullString(AppHelper.getRequestValue(request, "editfieldorder"))) {
                    // Called by the grid's checkboxes and display-order inputs through $.ajax with
                    // efp=1. fu names the metadata column and fieldname names the row.
                    try {
                        if (false) throw new SQLException();
                        // fieldname selects the metadata row and fu names the column to set, for
                        // example ShowSearch or DisplayOrder.
                        String fields = AppHelper.getTrimmedParam(request, "fieldname");
                        String fieldupdate = AppHelper.getTrimmedParam(request, "fu");
                        // The value comes from val, which the grid sends, or failing that from
                        // order.
                        String valueset = AppHelper.getTrimmedParam(request, "val");
                        if (AppHelper.isBlank(valueset)) {
                            valueset = AppHelper.getTrimmedParam(request, "order");
                        }

                        // An unchecked box sends "0", which is not blank, so only a missing value
                        // is rejected here.
                        if (AppHelper.isBlank(valueset)) {
                            throw new ErrorException("Wrong data entry");
                        }
                        // Rejects a request whose column name equals the row's field name in any
                        // letter case.
                        if (fields.equalsIgnoreCase(fieldupdate)) {
                            throw new ErrorException("Wrong data entry");
                        }

                        // The column name goes in backticks and the values go in quotes, each
                        // escaped by the helpers below.
                        db.executeUpdate("UPDATE `" + (datatable) + "` SET "
                                + "`" + escapeIdentifier(fieldupdate) + "` = '" + escapeLiteral(valueset) + "'"
                                + " where `FieldName` = '" + escapeLiteral(fields) + "'  ");

                    } catch (SQLException ex) {
                        AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                    } catch (Exception exc) {
                        session.setFooterBuffer(exc.getMessage());
                    }
                    // Runs after both success and failure, once the footer buffer may have been
                    // set.
                    AppHelper.appendReply(buffer, session, null);
                }

                /**
                 * draw the table
                 *
                 */
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "getfields"))) {
                    // Reduces the caller's name to letters, digits and underscores, for example
                    // "Admin-Page 1" becomes "AdminPage1". The onclick code below then calls
                    // functions with that prefix.
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "scriptname"))) {
                        thisScriptName = AppHelper.getParam(request, "scriptname").replaceAll("[^A-Za-z0-9_]", "");
                    }

                    try {
                        String res = "";
                        //sql query
                        querystr = "SELECT * FROM `" + (datatable) + "` order by `DisplayOrder` asc";
                        // Rows come sorted by DisplayOrder ascending, so changing an order value
                        // takes effect on the next reload.
                        ResultSetWrapper rs = db.query(querystr);
                        // Header columns must stay in the same order as the cells built for each
                        // row below.
                        res += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
                                + "<thead>"
                                + "<tr>"
                                + "<th></th>"
                                + "             <th>" + AppHelper.translate(session, "Field Name") + "</th>"
                                + "    <th>" + AppHelper.translate(session, "Data Type") + "</th>"
                                + "    <th>" + AppHelper.translate(session, "Length") + "</th>"
                                + "<th>" + AppHelper.translate(session, "List Values") + "</th>"
                                + "       <th title=\"Show In Search Forms\">" + AppHelper.translate(session, "In Search") + "</th>"
                                + "<th title=\"Show When View the table data\">" + AppHelper.translate(session, "In Views") + "</th>"
                                + "<th title=\"Show On Transaction Printouts\">" + AppHelper.translate(session, "On Print Outs") + "</th>"
                                + "<th>" + AppHelper.translate(session, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";
                        // Builds one grid row per metadata row, with edit and delete links, the
                        // stored values, three toggles and the order input.
                        while (rs.next()) {
                            String field_length = "";
                            String fielttype = rs.getString("DataType");
                            // A NULL or zero Length shows as blank, because getInt returns 0 for
                            // SQL NULL.
                            if (rs.getInt("Length") > 0) {
                                field_length = rs.getString("Length");
                            }

                            // Boolean fields show no length even when one is stored.
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(fielttype), "BOOL")) {
                                fielttype = "bool";
                                field_length = "";
                            }
                            //alter changes
                            if (AppHelper.equalsIgnoreCaseSafe(fielttype, "VARCHAR")) {
                                // VARCHAR is shown as STRING. The client editdatasourcefield maps
                                // STRING back to VARCHAR before it selects the type option.
                                fielttype = "STRING";
                            }
                            // A stored "real" type is shown as DECIMAL, and later as DECIMAL in
                            // upper case.
                            if (AppHelper.equalsIgnoreCaseSafe(fielttype, "real")) {
                                fielttype = "DECIMAL";
                            }

                            // Values placed inside JavaScript strings within HTML attributes are
                            // escaped for JavaScript first and HTML second. The edit link removes
                            // its own grid row before opening the edit form. Each toggle sends val
                            // 1 or 0 to the efp branch, and the order box sends its text.
                            res += "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + thisScriptName + "editdatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(fielttype))) + "','" + field_length + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("ListValues"))) + "');\" title=\"Edit Field: " + AppHelper.escapeHtml(rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\"" + thisScriptName + "deldatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(fielttype))) + "','" + field_length + "');\" title=\"Delete Field: " + AppHelper.escapeHtml(rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>"
                                    + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(rs.getString("FieldName")) + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(AppHelper.toUpper(fielttype)) + "</td>"
                                    + "<td>" + field_length + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(rs.getString("ListValues")) + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowSearch") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowView") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowOnPrintOut") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + AppHelper.escapeHtml(rs.getString("DisplayOrder")) + "\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                    + "</tr>";

                        }

                        // Closes the table only on success. If an exception occurs, nothing from
                        // res is appended.
                        res += "</tbody></table></div>";
                        AppHelper.appendString(buffer, res);
                    } catch (Exception exc) {
                        // Any error, whether in the query or a column read, leaves the grid out of
                        // the buffer and puts the message in the footer buffer instead.
                        session.setFooterBuffer(exc.getMessage());
                    }
                }
                break;
            }
        }
        /**
         * write the page output
         *
         */
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Manage") + " " + session.getMaterialLabel() + " " + AppHelper.translate(session, "Additional Information Fields"), buffer, rpMode);
    }

    // Writes a client array of upper-case column names from the `rawmaterials` table, plus '__ID',
    // that the page uses to reject new names already in use. It reads only the result set's column
    // metadata, so the names come through even when the table has no rows. @SneakyThrows lets an
    // SQLException leave undeclared, and it then propagates out of renderPage.
    @SneakyThrows
    public void writeExistingFields(StringBuilder buffer, String scriptname, DbConnector db) {
        String sql = "";
        String maintable = "`rawmaterials`";

        AppHelper.appendString(buffer, "    var " + scriptname + "existingfields=[];\n"
                + "  " + scriptname + "existingfields.push('__ID');//ID\n"
                + "   \n");

        // The limit keeps the fetch to at most one row, since only the column names are needed.
        sql = "SELECT * FROM " + maintable + " limit 0,1";
        ResultSetWrapper result = db.query(sql);
        ResultSetMetaData metadata = result.getMetaData();
        int numcols = metadata.getColumnCount();
        // JDBC column indexes start at 1, so the loop runs from 1 to the column count inclusive.
        for (int i = 1; i <= numcols; i++) {
            String name = metadata.getColumnName(i);
            // Upper case matches the client check, which upper-cases the typed name before
            // searching this array.
            AppHelper.appendString(buffer, (scriptname + "existingfields.push('" + (name.toUpperCase()) + "');\n"));

        }

    }

    // Doubles backticks so a name stays inside one quoted identifier, for example a`b becomes
    // a``b. A null name becomes an empty string.
    private static String escapeIdentifier(String name) {
        return name == null ? "" : name.replace("`", "``");
    }

    // Doubles backslashes and then single quotes for a single-quoted SQL literal, for example
    // O'Neil becomes O''Neil. A null value becomes an empty string.
    private static String escapeLiteral(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * allow the servlet to disclose some info about it self
     *
     */
    @Override
    public String getServletInfo() {
        // This name is passed to every logSqlErrorNamed call above to label this servlet's SQL
        // errors.
        return "Admin_Sett_CustFields8";
    }

}
