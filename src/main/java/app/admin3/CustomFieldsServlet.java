/*
 * Serves an admin page for managing the extra columns of the `invoicep_cust` table, and handles
 * the requests that page sends back. For any mode other than 1 to 5 it renders two forms and an
 * inline script: one form adds columns, the other edits them. The script loads the current field
 * list from this same servlet and sends deletions and flag changes back to it. Modes 4 and 5 act
 * on request flags: `deletefield`, `addfieldstotable`, `edittablefields`, `efp`/`editfieldorder`
 * and `getfields`. Each flag is tested on its own, so one request can trigger several handlers.
 * Each handler that changes structure runs ALTER TABLE and keeps the `invoicep_cust_fields` rows,
 * keyed by `FieldName`, in step. All markup and replies build up in one StringBuilder that
 * `writeOutput` sends at the end.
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

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Both the bare path and the `.jsp` path map here, and the generated script posts to
 * `Admin_Sett_CustFields4.jsp`, so renaming either pattern breaks the page's own AJAX calls.
 */
@WebServlet(name = "Admin_Sett_CustFields4", urlPatterns = {
    "/Admin_Sett_CustFields4",
    "/Admin_Sett_CustFields4.jsp"
})
public class CustomFieldsServlet extends BaseServlet {

    // Session and module access are checked before any request parameter is read or any SQL runs.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConn, SessionSettings settings) {
        // Runs first so that neither the page nor any of the save handlers below runs without a
        // session.
        AppHelper.checkSession(request, response, settings, dbConn);
        // See if access has been given
        AppHelper.checkModuleAccess(request, settings, dbConn, "183", true);

        // Prefixes every element id and global JavaScript name the page emits, such as
        // `<scriptname>type` and `<scriptname>loadtablestructure`, so the markup and the script
        // must use the same value.
        String scriptname = AppHelper.getScriptName(request);

        // Collects the page, the XML reply or the field-list fragment, depending on the branch; it
        // is written once, at the end of the method.
        StringBuilder out = new StringBuilder();

        // Selects the branch: 1 to 3 add nothing, 4 and 5 run the save handlers, and any other
        // value renders the full editor page.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // Used only as the target text in activity-log entries for add, update and delete.
        String title = AppHelper.translate(settings, settings.getQuotationLabel()) + " " + AppHelper.translate(settings, "Additional") + " " + AppHelper.translate(settings, "Fields");
        // Holds the real custom columns that get added, changed or dropped.
        String tablename = "invoicep_cust";
        // Holds one metadata row per custom column: label, type, length, list values, display
        // flags and `DisplayOrder`, matched on `FieldName`.
        String tablename_fields = "invoicep_cust_fields";

        // No branch returns early, so every mode reaches `writeOutput` below, even when `out` is
        // empty.
        switch (rpMode) {
            // Modes 1 to 3 leave `out` empty here and go straight to `writeOutput`.
            case 1:
            case 2:
            case 3:
                break;
            // The editor page is built in the order markup, then the opening `<script>`, then the
            // existing-field list, then the functions; the later calls close the script tag this
            // block opens.
            default:
            {
                // The first form adds columns; its `+ Add field` link appends one row per new
                // column. Inputs named with `[]` arrive as parallel arrays, read by index in the
                // `addfieldstotable` handler. The second form stays hidden until
                // `editdatasourcefield` fills it, and it posts `oldfield[]` beside the new values.
                // The global `<scriptname>type` that each row inserts is defined in the script
                // emitted after this block, and the link reads it only when clicked.
                AppHelper.appendString(out, new StringBuilder().append("<div id=\"" + scriptname + "datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>" + AppHelper.translate(settings, "Existing Fields") + "</h3>"
                        + " \t<div id=\"" + scriptname + "exisitngfields\" ></div>"
                        + "<form id=\"" + scriptname + "editid\"   rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset2\"  action=\"Admin_Sett_CustFields4.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + scriptname + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>" + AppHelper.translate(settings, "Additional Fields") + "<a  onclick=\"$('#" + scriptname + "tablefields2').append('"
                        + "<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> <td>'+" + scriptname + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> "
                        + "<td>")
                        .append(AppHelper.buildDefaultCheckbox("ShowSearch[]"))
                        .append("</td>")
                        .append("<td>")
                        .append(AppHelper.buildDefaultCheckbox("ShowView[]"))
                        .append("</td>")
                        .append("<td>")
                        .append(AppHelper.buildDefaultCheckbox("ShowWrite[]"))
                        .append("</td>")
                        .append("<td>")
                        .append(AppHelper.buildDefaultCheckbox("EditOnPrintPage[]"))
                        .append("</td>")
                        .append("<td>")
                        .append(AppHelper.buildDefaultCheckbox("PrintableOnPrintPage[]"))
                        .append("</td>")
                        .append("<td>")
                        .append(AppHelper.buildDefaultCheckbox("DisplayPosition[]"))
                        .append("</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ " + AppHelper.translate(settings, "Add field") + "</a></label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(settings, "Field Name") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Data Type") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Length") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "List Values") + "</th>"
                        + "<th title=\"" + AppHelper.translate(settings, "Show In Search Forms") + "\">" + AppHelper.translate(settings, "In Search") + "</th>"
                        + "<th title=\"" + AppHelper.translate(settings, "Show When View the table data") + "\">" + AppHelper.translate(settings, "In Views") + "</th>"
                        + "<th title=\"" + AppHelper.translate(settings, "Show In During " + settings.getInvoiceLabel() + " Writing") + "\">" + AppHelper.translate(settings, "Show Write") + "</th>"
                        + "<th title=\"" + AppHelper.translate(settings, "Editable On " + settings.getInvoiceLabel() + " Print Page") + "\">" + AppHelper.translate(settings, "Edit On Print Page") + "</th>"
                        + "<th title=\"" + AppHelper.translate(settings, "Printable On " + settings.getInvoiceLabel() + " Print Page") + "\">" + AppHelper.translate(settings, "Printable") + "</th>"
                        + "<th title=\"" + AppHelper.translate(settings, "Display Position  On " + settings.getInvoiceLabel() + " Print Page") + "\">" + AppHelper.translate(settings, "Display at Top") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields2\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"" + AppHelper.translate(settings, "Save Added Fields") + "\" /></p>"
                        + "</form>"
                        + "<form style=\" display: none;\" id=\"" + scriptname + "editfiled\"   rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset3\"  action=\"Admin_Sett_CustFields4.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit3\" value=\"\" />"
                        + "<input id=\"" + scriptname + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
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
                        + "<tbody  id=\"" + scriptname + "tablefields3\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"" + AppHelper.translate(settings, "Save Edited Field(s)") + "\" /></label>"
                        + "</form>"
                        + "</div>"
                        + "<script> "
                        + "").toString());

                // Must run after the `<script>` tag above has been opened and before the functions
                // that read `<scriptname>existingfields`, because it emits that array as bare
                // script statements.
                appendExistingFields(out, scriptname, dbConn);
                // Defines the data-type select and the client helpers. `defaultdatatpe` copies an
                // option's `default` attribute into an empty length box, for example 50 for EMAIL.
                // It leaves the length box editable only for DECIMAL, VARCHAR and LIST, and the
                // list-values box only for LIST and CHECKLIST. `editdatasourcefield` turns the
                // type STRING back into VARCHAR, which reverses the renaming done in the
                // `getfields` handler. `deldatasourcefield` expects an XML `reply` element and
                // shows the login lock when its Status is -1. The final `loadtablestructure()`
                // call fills the field list when the page loads.
                AppHelper.appendString(out, "\tvar " + scriptname + "type='<select class=\"valid\" required  onchange=\"" + scriptname + "defaultdatatpe(this)\"  name=\"field_type[]\"> "
                        + "<option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>"
                        + "<optgroup label=\"" + AppHelper.translate(settings, "DATE and TIME") + "\"><option value=\"DATE\">" + AppHelper.translate(settings, "Date") + "</option><option value=\"TIME\">" + AppHelper.translate(settings, "Time") + "</option><option value=\"DATETIME\">" + AppHelper.translate(settings, "DateTime") + "</option></optgroup>"
                        + "<optgroup label=\"" + AppHelper.translate(settings, "TEXT/STRING") + "\"><option value=\"VARCHAR\" default=\"30\">" + AppHelper.translate(settings, "Text") + "</option><option value=\"TEXT\">" + AppHelper.translate(settings, "Large Text") + "</option><option value=\"LIST\" default=\"30\">" + AppHelper.translate(settings, "List") + "</option><option value=\"CHECKLIST\" default=\"60\">" + AppHelper.translate(settings, "Check List") + "</option></optgroup>"
                        + "<optgroup label=\"" + AppHelper.translate(settings, "NUMERIC") + "\"><option value=\"INT\">" + AppHelper.translate(settings, "Integer") + "</option><option value=\"DECIMAL\">" + AppHelper.translate(settings, "Decimal") + "</option></optgroup>"
                        + "<optgroup label=\"" + AppHelper.translate(settings, "BOOLEAN") + "\"><option value=\"BOOL\">" + AppHelper.translate(settings, "Boolean(YES/NO)") + "</option><option value=\"THREESTATES\">" + AppHelper.translate(settings, "Three States") + "</option></optgroup><optgroup label=\"Others\"><option value=\"EMAIL\" default=\"50\">Email</option><option value=\"MOBILE\" default=\"20\">" + AppHelper.translate(settings, "Mobile Number") + "</option><option value=\"PICTURE\" default=\"20\">" + AppHelper.translate(settings, "Picture") + "</option></optgroup>"
                        + "</select>';\n"
                        + "function " + scriptname + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + scriptname + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in the main table\")\n"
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
                        + "    " + scriptname + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                        + "\tfunction " + scriptname + "defaultdatatpe(obj)\n"
                        + "\t {\n"
                        + "\t//get the child\n"
                        + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        + "\tif(data && data!='undefined'); else data=\"\";\n"
                        + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                        + " if(data=='' ) leninput.val(data);\n"
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                        + " var labea=$(obj.options[obj.selectedIndex]).attr('value'); if($.inArray(labea, " + scriptname + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly'); else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                        + "   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                        + "\t // alert(data);\n"
                        + "\t }\n"
                        + "\t\n"
                        + "function " + scriptname + "createreset2()\n"
                        + "\t {\n"
                        + "$('#" + scriptname + "tablefields2').empty();\n"
                        + " " + scriptname + "loadtablestructure();\n"
                        + "\t }\n"
                        + "function " + scriptname + "createreset3()\n"
                        + "\t {\n"
                        + "$('#" + scriptname + "tablefields3').empty();\n"
                        + " " + scriptname + "loadtablestructure();\n$('#" + scriptname + "editid').show();\n"
                        + "  //show edit form\n"
                        + " $('#" + scriptname + "editfiled').hide();\n"
                        + "\t }\n"
                        + "function " + scriptname + "loadtablestructure()\n"
                        + "     {\n"
                        + "pU.geturl('Admin_Sett_CustFields4.jsp?getfields=1&rpMode=5&scriptname=" + scriptname + "'"
                        + "     ,'" + scriptname + "exisitngfields');\n"
                        + "     }\n"
                        + "function " + scriptname + "editdatasourcefield(field,type,len,listvalues)\n"
                        + "{//hide adfield form\n"
                        + "$('#" + scriptname + "editid').hide();\n"
                        + "  //show edit form\n"
                        + " $('#" + scriptname + "editfiled').show();\n"
                        + " //$(this).parent().parent().remove();\n"
                        + "  //update form\n"
                        + "   //\"" + scriptname + "tablenameedit3\"\n"
                        + "    // \"" + scriptname + "Description3\"\n"
                        + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input required name=\\'field[]\\' class=\\'valid\\' errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> <td>'+" + scriptname + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
                        + "$('#" + scriptname + "tablefields3').append(tablrow);\n"
                        + "  //inputs=$('input','#" + scriptname + "tablefields3');\n"
                        + "  inputs=$('input',tablrow);\n"
                        + " // alert(inputs.size());\n"
                        + "  $(inputs[0]).val(field);\n"
                        + "  $(inputs[1]).val(field);\n"
                        + "  $(inputs[2]).val(len);\n"
                        + "  $(inputs[3]).val(listvalues);\n"
                        + "  // inputs=$('select','#" + scriptname + "tablefields3').eq(0);\n"
                        + "   inputs=$('select',tablrow).eq(0);\n"
                        + "   if(type=='STRING') type='VARCHAR';\n"
                        + "   inputs.val(type);\n"
                        + "   inputs.change();\n"
                        + "}\n"
                        + "   function " + scriptname + "deldatasourcefield(field,type,len)\n"
                        + "   {\n"
                        + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                        + " {\n"
                        + "var obj={\n"
                        + "\t\tField:field,\n"
                        + "save:1,\n"
                        + "deletefield:'1',\n"
                        + "rpMode:'5'\n"
                        + "}\n"
                        + "$.post('Admin_Sett_CustFields4.jsp', obj,\n"
                        + "function(data)\n"
                        + "{\n"
                        + "     //enable buttons controls\n"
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
                        + "     " + scriptname + "loadtablestructure();\n"
                        + "     }\n"
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "  },\"xml\"\n"
                        + ");\n"
                        + " }\n"
                        + "   }\n"
                        + "   \n"
                        + "      " + scriptname + "loadtablestructure();\n</script>"
                        + "");
            }
            // Ends the page-render branch so it does not fall into the save handlers.
            break;
            // The page's forms carry `rpMode="4"`, while the script's AJAX calls send 5; both
            // reach the same handlers.
            case 4:
            // Each `if` below is independent and none of them returns, so a request carrying
            // several flags runs each matching handler in turn.
            case 5:
            { // saving
                // delete field
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "deletefield"))) {
                    // Stays empty when an SQLException is caught, so no reply element is written
                    // in that case.
                    String retval = "";
                    try {
                        if (false) throw new SQLException();
                        // get field and delete
                        String field = AppHelper.getParam(request, "Field");

                        // A blank name is rejected before any SQL runs; its message reaches the
                        // client through the catch-all handler below.
                        if (AppHelper.isBlank(field)) {
                            throw new ConnectionException(AppHelper.translate(settings, "No Field  Provided"));
                        }

                        // The column is dropped first; backticks in the name are doubled by
                        // `quoteIdentifier` so the name stays inside the quoted identifier.
                        String query = "ALTER TABLE `" + tablename + "` DROP `" + quoteIdentifier(field) + "`";
                        dbConn.executeUpdate(query);

                        // The metadata row is removed only after the drop has succeeded; if the
                        // drop throws, the row stays and the field remains in the list.
                        dbConn.executeUpdate("DELETE FROM `" + tablename_fields + "` WHERE `FieldName` = '" + AppHelper.cleanValue(field) + "' ");
                        AppHelper.logActivity(request, settings, dbConn, AppHelper.translateText(settings, "Removed") + " " + AppHelper.translateText(settings, "Field") + " " + field + " " + AppHelper.translateText(settings, "from") + ":" + title);
                        // The header buffer is set here, but the client reads the `Msg` and
                        // `Status` attributes of the reply written below.
                        settings.setHeaderBuffer("Specified Field  Deleted");

                        // Status "1" is the value `deldatasourcefield` checks before it alerts and
                        // reloads the field list.
                        retval += "<reply ";
                        retval += "Status=\"1\" ";
                        retval += "Msg=\"" + AppHelper.translate(settings, "Specified Field  Deleted") + "\" ";
                        retval += " />";

                    } catch (SQLException se) {
                        // The failed statement is taken from `getLastQuery`, so it is either the
                        // ALTER or the DELETE, whichever ran last.
                        AppHelper.logSqlErrorNamed(dbConn.getLastQuery(), se, settings, getServletInfo());
                    } catch (Exception ex) {
                        // Any non-SQL failure, including the blank-name check, gives Status "0"
                        // with the exception message in both `Error` and `Msg`; the client shows
                        // `Error`.
                        retval = "<reply ";
                        retval += "Status=\"0\" ";
                        retval += "Error=\"" + ex.getMessage() + "\" ";
                        retval += "Msg=\"" + ex.getMessage() + "\" ";
                        retval += " />";
                    }
                    // The delete reply is appended on success and failure alike.
                    AppHelper.appendString(out, retval);
                    AppHelper.finishResponse(response, out);

                }

                // Handles the add form: every posted row becomes one ADD clause in a single ALTER
                // TABLE and one tuple in a single multi-row INSERT.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "addfieldstotable"))) {
                    try {
                        if (false) throw new SQLException();
                        String[] fields3 = AppHelper.getParamValues(request, "field[]");
                        // Repeated names in `field[]` are rejected before any SQL runs, so a bad
                        // batch adds nothing at all.
                        if (AppHelper.hasDuplicates(fields3)) {
                            throw new ConnectionException("Duplicate Additional Fields Provided");
                        }

                        // These arrays are read by the same index as `field[]`; each must have at
                        // least as many entries as there are field rows, or indexing a row past
                        // its end throws.
                        String[] fields_type3 = AppHelper.getParamValues(request, "field_type[]");
                        String[] lengths3 = AppHelper.getParamValues(request, "length[]");
                        String[] showinsearch3 = AppHelper.getParamValues(request, "ShowSearch[]");
                        String[] showinviews3 = AppHelper.getParamValues(request, "ShowView[]");
                        String[] ListValues3 = AppHelper.getParamValues(request, "ListValues[]");
                        String[] showinwrite3 = AppHelper.getParamValues(request, "ShowWrite[]");
                        String[] editonprint3 = AppHelper.getParamValues(request, "EditOnPrintPage[]");
                        String[] printonprint3 = AppHelper.getParamValues(request, "PrintableOnPrintPage[]");
                        String[] displayat3 = AppHelper.getParamValues(request, "DisplayPosition[]");

                        // When no rows are posted, the request ends with this message and no SQL
                        // runs.
                        int fieldslength = AppHelper.arrayLength(fields3);
                        if (fieldslength <= 0) {
                            throw new ConnectionException(AppHelper.translate(settings, "No additional fields provided"));
                        }

                        // Only the length of this array is used, and it sets six flags per row.
                        // Their order must match `checkboxespost` and the flag columns of the
                        // INSERT.
                        String[] checkboxterms = new String[]{"Search", "Views", "Write", "EditOnPrintPage", "PrintableOnPrintPage", "DisplayPosition"};
                        // Grows to `ALTER TABLE `t` ADD `a` ... ,ADD `b` ... ,`, and the trailing
                        // comma is removed after the loop.
                        String sql = "  ALTER TABLE `" + tablename + "` ";
                        // Gets one `(...) ,` tuple per kept row, and the last comma is trimmed the
                        // same way.
                        String sql_field = "INSERT INTO `" + tablename_fields + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`,`ShowWrite` ,`EditOnPrintPage`,`PrintableOnPrintPage`,`DisplayPosition`) VALUES ";
                        for (int i = 0; i < fieldslength; i++) {

                            // A name equal to ID in any letter case is skipped in both statements,
                            // so the table's ID column is never added a second time.
                            String labelname = AppHelper.cleanValue(fields3[i]);
                            // the ID column is never added
                            if (!AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(labelname), "ID")) {
                                // The stored `FieldLabel` is this column name passed through
                                // `replaceAllIn` with an underscore and a space; the column itself
                                // keeps `labelname`.
                                String fname = AppHelper.replaceAllIn("_", " ", labelname);
                                // Only letters remain, so a posted `VARCHAR(30)` becomes `VARCHAR`
                                // and the length comes only from `length[]`.
                                String fname_type = String.valueOf(AppHelper.cleanValue(fields_type3[i])).replaceAll("[^A-Za-z]", "");
                                String fname_length = AppHelper.cleanValue(lengths3[i]);
                                // Cut to three characters, matching the form's `maxlength="3"`; a
                                // posted "1200" becomes "120".
                                if (fname_length != null && fname_length.length() > 3) {
                                    fname_length = fname_length.substring(0, 3);
                                }
                                String str = "";
                                // DECIMAL, BOOL and THREESTATES ignore the length; for example
                                // DECIMAL with length 8 still becomes `DECIMAL(16,2) NOT NULL
                                // DEFAULT '0'`.
                                if (AppHelper.equalsIgnoreCaseSafe(fname_type, "DECIMAL")) {
                                    str = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                                } else if (AppHelper.equalsIgnoreCaseSafe(fname_type, "BOOL")) {
                                    str = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                } else if (AppHelper.equalsIgnoreCaseSafe(fname_type, "THREESTATES")) {
                                    str = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                } else if (AppHelper.equalsIgnoreCaseSafe(fname_type, "LIST") || AppHelper.equalsIgnoreCaseSafe(fname_type, "CHECKLIST")) {
                                    str = " VARCHAR( " + fname_length + ") NOT NULL DEFAULT ''";
                                } else if (AppHelper.equalsIgnoreCaseSafe(fname_type, "EMAIL") || AppHelper.equalsIgnoreCaseSafe(fname_type, "MOBILE") || AppHelper.equalsIgnoreCaseSafe(fname_type, "PICTURE")) {
                                    str = " VARCHAR( " + fname_length + ") NULL ";
                                } else if (AppHelper.isNotBlank(fname_length)) {
                                    str = fname_type + "(" + fname_length + ") NULL";
                                } else {
                                    str = fname_type + " NULL";
                                }
                                // The backtick-quoted name comes from the cleaned field value,
                                // while `fname` above is used only as the label.
                                sql += "ADD `" + quoteIdentifier(labelname) + "` " + str + " ,";

                                String[] checkboxtermssql = new String[checkboxterms.length];
                                String[] checkboxespost = new String[]{
                                    AppHelper.cleanValue(showinsearch3[i]),
                                    AppHelper.cleanValue(showinviews3[i]),
                                    AppHelper.cleanValue(showinwrite3[i]),
                                    AppHelper.cleanValue(editonprint3[i]),
                                    AppHelper.cleanValue(printonprint3[i]),
                                    AppHelper.cleanValue(displayat3[i])};
                                for (int a = 0; a < checkboxterms.length; a++) {

                                    // An unchecked or missing flag is stored as "0", so every flag
                                    // column always gets a value.
                                    String checkboxitem = checkboxespost[a];
                                    if (AppHelper.isBlank(checkboxitem)) {
                                        checkboxitem = "0";
                                    }
                                    checkboxtermssql[a] = checkboxitem;

                                }

                                // The metadata keeps the type string as posted after `cleanValue`,
                                // not the letters-only form used for the column.
                                String fname_typez = AppHelper.cleanValue(fields_type3[i]);
                                String fname_lengthz = fname_length;
                                // Length is stored unquoted when it is all digits, as in "30"
                                // giving 30, and as SQL NULL otherwise, as in "" or "3a".
                                if (AppHelper.isBlank(fname_length) || !fname_length.trim().matches("\\d+")) {
                                    fname_lengthz = "NULL";
                                }
                                // The tuple follows the column list above: label, name, type,
                                // length, ShowSearch, ShowView, ListValues, then ShowWrite,
                                // EditOnPrintPage, PrintableOnPrintPage and DisplayPosition, so
                                // ListValues sits between the second and third flags.
                                sql_field += "('" + fname + "','" + labelname + "', '" + fname_typez + "', " + fname_lengthz + ", '" + checkboxtermssql[0] + "', '" + checkboxtermssql[1] + "', '" + AppHelper.cleanValue(ListValues3[i]) + "','" + checkboxtermssql[2] + "' ,'" + checkboxtermssql[3] + "','" + checkboxtermssql[4] + "','" + checkboxtermssql[5] + "') ,";

                            }
                        }
                        sql = AppHelper.removeTrailing(sql, ',');
                        sql_field = AppHelper.removeTrailing(sql_field, ',');
                        // The ALTER runs before the INSERT; if it throws, no metadata is written.
                        dbConn.executeUpdate(sql);
                        // The INSERT's result is checked below, after the ALTER has already run.
                        int res = dbConn.executeUpdate(sql_field);

                        // A zero result is reported as an error message, but any columns already
                        // added by the ALTER stay.
                        if (res == 0) {
                            throw new ConnectionException(AppHelper.translate(settings, "Could not alter table"));
                        }
                        AppHelper.logActivity(request, settings, dbConn, AppHelper.translateText(settings, "Added") + " " + AppHelper.translateText(settings, "Field") + " " + AppHelper.translateText(settings, "to") + ":" + title);
                        // On success the header buffer holds the message and the footer buffer
                        // stays unset; the catch blocks below set the footer instead.
                        settings.setHeaderBuffer(AppHelper.translate(settings, "Specified Fields added"));
                    } catch (SQLException se) {
                        // SQL errors are logged with the last query, and no footer message is set
                        // for them here.
                        AppHelper.logSqlErrorNamed(dbConn.getLastQuery(), se, settings, getServletInfo());
                    } catch (Exception ex) {
                        settings.setFooterBuffer(ex.getMessage());
                    }

                    // Writes the reply for the add request from the state held in `settings`,
                    // whichever way the try block ended.
                    AppHelper.appendReply(out, settings, null);
                }

                // Handles the edit form: one ALTER TABLE with a CHANGE clause per row, then one
                // metadata UPDATE per row, matched on the old name.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "edittablefields"))) {
                    try {
                        if (false) throw new SQLException();
                        String query = "";
                        // `oldfield[]` is the hidden first input of each edit row, set by
                        // `editdatasourcefield` to the name before editing.
                        String[] oldfields3 = AppHelper.getParamValues(request, "oldfield[]");

                        String[] fields3 = AppHelper.getParamValues(request, "field[]");
                        String[] fields_type3 = AppHelper.getParamValues(request, "field_type[]");
                        String[] lengths3 = AppHelper.getParamValues(request, "length[]");
                        String[] ListValues3 = AppHelper.getParamValues(request, "ListValues[]");

                        // The row count comes from `field[]` alone; `oldfield[]`, `field_type[]`,
                        // `length[]` and `ListValues[]` are indexed up to the same count.
                        int fieldslength = AppHelper.arrayLength(fields3);
                        if (fieldslength <= 0) {
                            throw new ConnectionException(AppHelper.translate(settings, "Fields not provided"));
                        }
                        // Built with the same comma joining and trailing trim as the add handler.
                        String sql = "                ALTER TABLE `" + tablename + "` ";
                        for (int i = 0; i < fieldslength; i++) {
                            String labelname = AppHelper.cleanValue(fields3[i]);
                            // A row renamed to ID is skipped in both the ALTER and the metadata
                            // loop.
                            if (!AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(labelname), "ID")) {
                                String oldfield = AppHelper.cleanValue(oldfields3[i]);
                                // Uses the same letter stripping, three-character length cut and
                                // type mapping as the add handler, so a column keeps the same
                                // definition whether it is added or edited.
                                String fname_type = String.valueOf(AppHelper.cleanValue(fields_type3[i])).replaceAll("[^A-Za-z]", "");
                                String fname_length = AppHelper.cleanValue(lengths3[i]);
                                if (fname_length != null && fname_length.length() > 3) {
                                    fname_length = fname_length.substring(0, 3);
                                }

                                String str = "";
                                if (AppHelper.equalsIgnoreCaseSafe(fname_type, "DECIMAL")) {
                                    str = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                                } else if (AppHelper.equalsIgnoreCaseSafe(fname_type, "BOOL")) {
                                    str = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                } else if (AppHelper.equalsIgnoreCaseSafe(fname_type, "THREESTATES")) {
                                    str = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                } else if (AppHelper.equalsIgnoreCaseSafe(fname_type, "LIST") || AppHelper.equalsIgnoreCaseSafe(fname_type, "CHECKLIST")) {
                                    str = " VARCHAR( " + fname_length + ") NOT NULL DEFAULT ''";
                                } else if (AppHelper.equalsIgnoreCaseSafe(fname_type, "EMAIL") || AppHelper.equalsIgnoreCaseSafe(fname_type, "MOBILE") || AppHelper.equalsIgnoreCaseSafe(fname_type, "PICTURE")) {
                                    str = " VARCHAR( " + fname_length + ") NULL ";
                                } else if (AppHelper.isNotBlank(fname_length)) {
                                    str = fname_type + "(" + fname_length + ") NULL";
                                } else {
                                    str = fname_type + " NULL";
                                }

                                // For example, old `Ref`, new `Ref_No`, type VARCHAR and length 40
                                // give `CHANGE `Ref` `Ref_No` VARCHAR(40) NULL ,`.
                                sql += "CHANGE `" + quoteIdentifier(oldfield) + "` `" + quoteIdentifier(AppHelper.cleanValue(labelname)) + "` " + str + " ,";

                            }
                        }
                        sql = AppHelper.removeTrailing(sql, ',');
                        // All renames and retypes go in one statement; if it throws, the metadata
                        // loop below never runs.
                        dbConn.executeUpdate(sql);

                        // Walks the same rows again, now that the columns carry their new names.
                        for (int i = 0; i < fieldslength; i++) {//update within the table
                            String labelname = AppHelper.cleanValue(fields3[i]);
                            if (!AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(labelname), "ID")) {
                                String oldfield = AppHelper.cleanValue(oldfields3[i]);

                                String fname = AppHelper.replaceAllIn("_", " ", labelname);
                                String fname_type = AppHelper.cleanValue(fields_type3[i]);
                                String fname_length = AppHelper.cleanValue(lengths3[i]);
                                String lstvalues = AppHelper.cleanValue(ListValues3[i]);

                                // Length is stored unquoted when it is all digits and as NULL
                                // otherwise, the same rule as in the add handler.
                                if (AppHelper.isBlank(fname_length) || !fname_length.trim().matches("\\d+")) {
                                    fname_length = "NULL";
                                }

                                // The row is found by its old `FieldName` and given the new name,
                                // label, type, length and list values; the display flags and
                                // `DisplayOrder` stay as they were.
                                dbConn.executeUpdate("UPDATE `" + tablename_fields + "` SET "
                                        + "`FieldLabel` = '" + fname + "',"
                                        + "`FieldName` = '" + labelname + "',"
                                        + "`DataType` = '" + fname_type + "',"
                                        + "`Length` = " + fname_length + ","
                                        + "`ListValues` = '" + lstvalues + "'"
                                        + " where `FieldName` = '" + oldfield + "'  ");

                            }
                        }
                        AppHelper.logActivity(request, settings, dbConn, AppHelper.translateText(settings, "Updated") + " " + AppHelper.translateText(settings, "Field") + " " + AppHelper.translateText(settings, "in") + ":" + title);
                        settings.setHeaderBuffer(AppHelper.translate(settings, "Specified Fields updated"));
                    } catch (SQLException se) {
                        AppHelper.logSqlErrorNamed(dbConn.getLastQuery(), se, settings, getServletInfo());
                    } catch (Exception ex) {
                        settings.setFooterBuffer(ex.getMessage());
                    }

                    // Writes the reply for the edit request, success or failure, from the state
                    // held in `settings`.
                    AppHelper.appendReply(out, settings, null);
                }
                // edit single field

                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "efp")) || AppHelper.isNotNullString(AppHelper.getRequestValue(request, "editfieldorder"))) {
                    // Handles the single-value updates that the field list's checkboxes and order
                    // boxes send as GET requests with `efp=1`.
                    try {
                        if (false) throw new SQLException();
                        String value = "";

                        // `fieldname` is the row to change, `fu` is the metadata column, and `val`
                        // is the new value.
                        String field = AppHelper.getTrimmedParam(request, "fieldname");
                        String key = AppHelper.getTrimmedParam(request, "fu");
                        // Falls back to `order` when `val` is blank; an empty value in both is
                        // rejected, so a blank `DisplayOrder` box cannot be saved.
                        value = AppHelper.getTrimmedParam(request, "val");
                        if (AppHelper.isBlank(value)) {
                            value = AppHelper.getTrimmedParam(request, "order");  // for new order
                        }
                        if (AppHelper.isBlank(value)) {
                            throw new ConnectionException("Wrong data entry");
                        }

                        // Rejects a request whose field name equals the column key, ignoring case.
                        if (field.equalsIgnoreCase(key)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Wrong data entry"));
                        }

                        // `fu` is spliced into the SQL as a column name, so only these seven
                        // metadata columns are accepted.
                        if (!Arrays.asList("ShowSearch", "ShowView", "ShowWrite", "EditOnPrintPage", "PrintableOnPrintPage", "DisplayPosition", "DisplayOrder").contains(key)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Wrong data entry"));
                        }

                        // A checkbox sends 1 or 0 and an order box sends its text, so
                        // `DisplayOrder` gets a value such as '3'.
                        dbConn.executeUpdate("UPDATE `" + tablename_fields + "` SET "
                                + "`" + key + "` = '" + AppHelper.cleanValue(value) + "'"
                                + " where `FieldName` = '" + AppHelper.cleanValue(field) + "'  ");

                    } catch (SQLException se) {
                        AppHelper.logSqlErrorNamed(dbConn.getLastQuery(), se, settings, getServletInfo());
                    } catch (Exception ex) {
                        settings.setFooterBuffer(ex.getMessage());
                    }

                    // Writes the reply from `settings` for each single-value update.
                    AppHelper.appendReply(out, settings, null);

                }

                // Returns only the table fragment that `loadtablestructure` loads into the
                // existing-fields div.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "getfields"))) {

                    // The caller's script name is used so the fragment's onclick handlers call
                    // that page's functions.
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "scriptname"))) {
                        // Stripped to letters, digits, `_` and `$`, so it can form the JavaScript
                        // function names below.
                        scriptname = AppHelper.getParam(request, "scriptname").replaceAll("[^A-Za-z0-9_$]", "");
                    }

                    String sql_field = "";
                    try {
                        // Rows come in `DisplayOrder` order, which the order boxes in each row
                        // change.
                        ResultSetWrapper rs = dbConn.query("SELECT * FROM `" + tablename_fields + "` order by `DisplayOrder` asc");
                        sql_field += "<div class=\"scrolldiv table-responsive\">"
                                + "<table class=\"table table-condensed table-striped table-hover\" >"
                                + "<thead>"
                                + "<tr>"
                                + "<th></th>             "
                                + "<th>" + AppHelper.translate(settings, "Field") + " " + AppHelper.translate(settings, "Name") + "</th>"
                                + "    <th>" + AppHelper.translate(settings, "Data Type") + "</th>"
                                + "    <th>" + AppHelper.translate(settings, "Length") + "</th>"
                                + "<th>" + AppHelper.translate(settings, "List Values") + "</th>"
                                + "       <th title=\"" + AppHelper.translate(settings, "Show In Search Forms") + "\">" + AppHelper.translate(settings, "In Search") + "</th>"
                                + "<th title=\"" + AppHelper.translate(settings, "Show When Viewing the table data") + "\">" + AppHelper.translate(settings, "In Views") + "</th>"
                                + "            \n"
                                + "<th title=\"" + AppHelper.translate(settings, "Show During " + settings.getInvoiceLabel() + " Writing") + "\">" + AppHelper.translate(settings, "Show Write") + "</th>"
                                + "<th title=\"" + AppHelper.translate(settings, "Editable On " + settings.getInvoiceLabel() + " Print Page") + "\">" + AppHelper.translate(settings, "Edit On Print Page") + "</th>"
                                + "<th title=\"" + AppHelper.translate(settings, "Printable On " + settings.getInvoiceLabel() + " Print Page") + "\">" + AppHelper.translate(settings, "Printable") + "</th>"
                                + "<th title=\"" + AppHelper.translate(settings, "Display Position  On " + settings.getInvoiceLabel() + " Print Page") + "\">" + AppHelper.translate(settings, "Display at Top") + "</th>"
                                + "<th>" + AppHelper.translate(settings, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";

                        // Each row has edit and delete links, the stored values, five flag
                        // checkboxes and an order box, and each checkbox and box saves itself
                        // through the `efp` handler.
                        while (rs.next()) {

                            String flength = "";
                            String ftype = rs.getString("DataType");
                            // A length of zero or less is shown blank.
                            if (rs.getInt("Length") > 0) {
                                flength = rs.getString("Length");
                            }

                            // BOOL is shown with no length, VARCHAR as STRING, and `real` as
                            // DECIMAL; the edit form maps STRING back to VARCHAR.
                            if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(ftype), "BOOL")) {
                                ftype = "bool";
                                flength = "";
                            }
                            if (AppHelper.equalsIgnoreCaseSafe(ftype, "VARCHAR")) {
                                ftype = "STRING";
                            }
                            if (AppHelper.equalsIgnoreCaseSafe(ftype, "real")) {
                                ftype = "DECIMAL";
                            }

                            // UTF-8 URL encoding lets the name go into the query strings of the
                            // AJAX calls below.
                            String fieldUrl = URLEncoder.encode(String.valueOf(rs.getString("FieldName")), StandardCharsets.UTF_8);
                            // Removes its own row before opening the edit form. Names and list
                            // values are escaped for a JavaScript string first and for HTML
                            // second, because they sit inside single-quoted arguments within a
                            // double-quoted onclick attribute.
                            sql_field += "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + scriptname + "editdatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(ftype))) + "','" + flength + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("ListValues"))) + "');\" title=\"" + AppHelper.translate(settings, "Edit Field") + ": " + AppHelper.escapeHtml(rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>" + "<a onclick=\"" + scriptname + "deldatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(ftype))) + "','" + flength + "');\" title=\"" + AppHelper.translate(settings, "Delete Field") + ": " + AppHelper.escapeHtml(rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>"
                                    + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(rs.getString("FieldName")) + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(AppHelper.toUpper(ftype)) + "</td>"
                                    + "<td>" + flength + "</td>"
                                    + "<td>" + AppHelper.escapeHtml(rs.getString("ListValues")) + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + fieldUrl + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + fieldUrl + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowWrite&rpMode=5&fieldname=" + fieldUrl + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowWrite") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=EditOnPrintPage&rpMode=5&fieldname=" + fieldUrl + "&val='+(this.checked?1:0))\" " + (rs.getInt("EditOnPrintPage") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5&fieldname=" + fieldUrl + "&val='+(this.checked?1:0))\" " + (rs.getInt("PrintableOnPrintPage") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=DisplayPosition&rpMode=5&fieldname=" + fieldUrl + "&val='+(this.checked?1:0))\" " + (rs.getInt("DisplayPosition") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + AppHelper.escapeHtml(rs.getString("DisplayOrder")) + "\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + fieldUrl + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                    + "</tr>";
                        }
                        // The table is closed and appended only after every row has been read; a
                        // failure partway through appends nothing.
                        AppHelper.appendString(out, sql_field + "</tbody></table></div>");
                    } catch (Exception ex) {
                        // Any error from the query or a column read ends up in the footer, and no
                        // table is appended.
                        settings.setFooterBuffer(ex.getMessage());
                    }
                }

            }
        }

        // Called for every mode, with the mode passed on, so the page, the XML replies and the
        // fragment all go out here.
        AppHelper.writeOutput(request, response, dbConn, settings, AppHelper.translate(settings, "Manage") + " " + settings.getQuotationLabel() + " " + AppHelper.translate(settings, "Additional Information Fields"), out, rpMode);
    }

    // Lombok's annotation lets the checked exceptions from the query and metadata calls propagate
    // without a throws clause.
    @SneakyThrows
    public void appendExistingFields(StringBuilder sb, String scriptname, DbConnector dbConn) {
        // Reads the main `invoicep` table, not the custom table, so the client check blocks names
        // that already exist there.
        String tableName = "`invoicep`";
        // Seeds the array with `__ID`, and the loop below appends each real column name.
        AppHelper.appendString(sb, "    var " + scriptname + "existingfields=[];\n"
                + "  " + scriptname + "existingfields.push('__ID');" + "//ID\n"
                + "   \n");

        // Reads at most one row; only the column metadata is used, and that is available even when
        // the table has no rows.
        ResultSetWrapper rsx = dbConn.query("SELECT * FROM " + tableName + " limit 0,1");
        ResultSetMetaData rsmd = rsx.getMetaData();
        int columnCount = rsmd.getColumnCount();

        for (int i = 1; i <= columnCount; i++) {
            String name = rsmd.getColumnName(i);
            // Names are pushed in upper case because `checkexistingfields` upper-cases the typed
            // name before its lookup.
            AppHelper.appendString(sb, scriptname + "existingfields.push('" + name.toUpperCase() + "');" + "\n");
        }
    }

    // Doubles each backtick so the name stays inside a backtick-quoted MySQL identifier; for
    // example a`b becomes a``b.
    private static String quoteIdentifier(String name) {
        return name.replace("`", "``");
    }

    // The same string is passed as the source name to every `logSqlErrorNamed` call in this
    // servlet.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_CustFields4";
    }

}
