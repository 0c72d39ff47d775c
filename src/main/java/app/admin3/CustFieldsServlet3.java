/*
 * Lets an administrator add, retype, rename, delete and reorder extra columns on the services_cust
 * table, keeping one descriptive row per column in services_cust_fields. With no recognised
 * rpMode, the servlet renders two forms and a block of JavaScript; that script immediately asks
 * the same servlet, with rpMode=5 and getfields=1, for the table of existing fields. Modes 4 and 5
 * act on whichever request flags are present: deletefield, addfieldstotable, edittablefields, efp
 * or editfieldorder, and getfields. Each action changes the data table with ALTER TABLE before it
 * touches the metadata table. Every mode ends by handing the shared StringBuilder to
 * AppHelper.writeOutput.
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

import lombok.SneakyThrows;

/**
 * Both URL patterns map here, so the forms and scripts that post to Admin_Sett_CustFields6.jsp
 * reach this same servlet.
 */
@WebServlet(
	name = "Admin_Sett_CustFields6",
	urlPatterns = { "/Admin_Sett_CustFields6", "/Admin_Sett_CustFields6.jsp" }
)

public class CustFieldsServlet3 extends BaseServlet
{
	// Builds the whole response into sb according to rpMode and passes it to writeOutput after the
	// switch. Database work happens only in modes 4 and 5 and in appendExistingFieldsScript.
	@Override
	public void renderPage(HttpServletRequest request,
	                       HttpServletResponse response,
	                       DbConnector db,
	                       SessionSettings settings)
	{
		int mode;

		// The session and module-access checks come first, before any request parameter is read or
		// any SQL is built.
		AppHelper.checkSession(request, response, settings, db);

		AppHelper.checkModuleAccess(request, settings, db, "170", true);

		// scriptName is prefixed onto every element id and JavaScript global emitted below, so the
		// generated handlers find each other by these prefixed names. The getfields branch may
		// replace it with a validated request value.
		String scriptName = AppHelper.getScriptName(request);

		StringBuilder sb = new StringBuilder();
		mode = AppHelper.getIntParam(request, "rpMode");

		// ListTitle is used only in activity-log messages. tablename holds the real data columns,
		// and tablefields holds one metadata row per added column, matched on FieldName.
		String ListTitle = settings.getServiceLabel() + " Add Fields";
		String tablename = "services_cust";
		String tablefields = "services_cust_fields";

		// The default label comes first but is still only the fallback, because Java matches case
		// labels by value and not by position.
		switch (mode) {
		
		default:
			AppHelper.appendString(sb, "");
			
			// The first form adds fields, and its hidden addfieldstotable=1 selects the add branch
			// on submit. Each click on "+ Add field" appends a row whose inputs use the array
			// names field[], field_type[], length[], ListValues[], ShowSearch[], ShowView[] and
			// ShowOnPrintOut[]. The server pairs these arrays by index. The data-type cell is the
			// JavaScript variable scriptName+"type", which is defined further down in the script;
			// that works because it is only read when the link is clicked.
			AppHelper.appendString(sb, 
				"<div id=\"" + scriptName + "datasourceedit\" class=\"datasourcedivs\" >" +
					"<h3>" + AppHelper.translate(settings, "Existing Fields") + "</h3>" +
				" 	<div id=\"" + scriptName + "exisitngfields\" >" +
					"</div>" +
				"<form id=\"" + scriptName + "editid\"   rpMode=\"4\" id=\"" + scriptName + "regeditform\" resetHandler=\"" + 
					scriptName + "createreset2\"  action=\"Admin_Sett_CustFields6.jsp\" method=\"post\" class=\"hideonprint \" >" +
				"<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />" +
				"<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit\" value=\"Table\" />" +
				"<input id=\"" + scriptName + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />" +
				"<label class='right'>" + AppHelper.translate(settings, "Additional Fields ") + 
					"<a  onclick=\"$('#" + scriptName + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" +
					scriptName + "checkexistingfields(this)\\' /></td> <td>'+" +
					scriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\'  class=\\'datatypelenghtinput\\'  /></td>" +
					"<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> " +
					" <td>" + AppHelper.buildDefaultCheckbox("ShowSearch[]") + "</td>" +
					"<td>" + AppHelper.buildDefaultCheckbox("ShowView[]") + "</td>" +
					"<td>" + AppHelper.buildDefaultCheckbox("ShowOnPrintOut[]") + "</td> " +
					" <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>"
			); 
			
			// This closes the add form and builds a second, hidden form whose hidden
			// edittablefields=1 selects the edit branch. Its tbody tablefields3 is filled by
			// editdatasourcefield. The string ends by opening a script element, which the next two
			// appends fill and close.
			AppHelper.appendString(sb, 

				"	<div >" +
					"<table class=\"table table-condensed table-striped\" >" +  
						"<thead>" +	
							"<tr>" +
								"<th>" + AppHelper.translate(settings, "Field Name") + "</th>" +
								"<th>" + AppHelper.translate(settings, "Data Type") + "</th>" +
								"<th>" + AppHelper.translate(settings, "Length") + "</th>" +
								"<th>" + AppHelper.translate(settings, "List Values") + "</th>" +
								"<th title=\"Show In Search Forms\">" + AppHelper.translate(settings, "In Search") + "</th>" +
								"<th title=\"Show When View the table data\">" + AppHelper.translate(settings, "In Views") + "</th>" +
								"<th title=\"Show On Transaction Printouts\">" + AppHelper.translate(settings, "On Print Outs") + "</th>" +
								"<th></th>" +
							"</tr>" +
						"</thead>" +

						"<tbody  id=\"" + scriptName + "tablefields2\">" +
						"</tbody>" +
					"</table>" +
				"</div>" +
				"<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>" +
				"</form>" +

				"<form style=\" display: none;\" id=\"" + scriptName + "editfiled\"   rpMode=\"4\"  id=\"" + scriptName + "regeditform\" resetHandler=\"" + 
					scriptName + "createreset3\"  action=\"Admin_Sett_CustFields6.jsp\" method=\"post\" class=\"hideonprint \" >" +
				"<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />" +
				"<input name=\"Table\" type=\"hidden\" id=\"" + scriptName+"" + "tablenameedit3\" value=\"\" />" +
				"<input id=\"" + scriptName+"" + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />" +
				"	<div >" +
					"<table class=\"table table-condensed table-striped\" >" +  
						"<thead>" +	
							"<tr>" +
								"<th>" + AppHelper.translate(settings, "Field Name") + "</th>" +
								"<th>" + AppHelper.translate(settings, "Data Type") + "</th>" +
								"<th>" + AppHelper.translate(settings, "Length") + "</th>" +
								"<th>" + AppHelper.translate(settings, "List Values") + "</th>" +
							"</tr>" +
						"</thead>" +

						"<tbody  id=\"" + scriptName + "tablefields3\">" +
						"</tbody>" +
						"</table>" +
				"</div>" +
				"<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>" +
				"</form>" +
			"</div>" +

				"     \n" +
				"   \n" +
				"   \n" +
		"<script> ");

			// The list of existing column names must come before the select and the handlers,
			// because checkexistingfields reads scriptName+"existingfields" whenever a field name
			// changes.
			appendExistingFieldsScript(sb, scriptName, db);

			// Option default attributes seed the length input: Text and List 30, Check List 60,
			// Email 50, Mobile 20, Picture 20. defaultdatatpe clears the length when the chosen
			// option has no default, unlocks it only for DECIMAL, VARCHAR and LIST, and unlocks
			// List Values only for LIST and CHECKLIST. editdatasourcefield writes the original
			// name into both oldfield[] and field[], so an unedited name renames the column to
			// itself. It maps STRING back to VARCHAR because getfields displays VARCHAR as STRING.
			// deldatasourcefield expects an XML reply element, and a Status of -1 shows the login
			// lock.
			AppHelper.appendString(sb, 
		"	var " + scriptName + "type='<select class=\"valid\" required onchange=\"" + scriptName + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> " +
			"<option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>" +
			"<optgroup label=\"DATE and TIME\">" +
				"<option value=\"DATE\">" + AppHelper.translate(settings, "Date") + "</option>" +
				"<option value=\"TIME\">" + AppHelper.translate(settings, "Time") + "</option>" +
				"<option value=\"DATETIME\">" + AppHelper.translate(settings, "DateTime") + "</option>" +
			"</optgroup>" +
			"<optgroup label=\"TEXT/STRING\">" +
				"<option value=\"VARCHAR\" default=\"30\">" + AppHelper.translate(settings, "Text") + "</option>" +
				"<option value=\"TEXT\">" + AppHelper.translate(settings, "Large Text") + "</option>" +
				"<option value=\"LIST\" default=\"30\">" + AppHelper.translate(settings, "List") + "</option>" +
				"<option value=\"CHECKLIST\" default=\"60\">" + AppHelper.translate(settings, "Check List") + "</option>" +
			"</optgroup>" +
			"<optgroup label=\"NUMERIC\">" +
				"<option value=\"INT\">" + AppHelper.translate(settings, "Integer") + "</option>" +
				"<option value=\"DECIMAL\">" + AppHelper.translate(settings, "Decimal") + "</option>" +
			"</optgroup>" +
			"<optgroup label=\"BOOLEAN\">" +
				"<option value=\"BOOL\">Boolean(YES/NO)</option>" +
				"<option value=\"THREESTATES\">" + AppHelper.translate(settings, "Three States") + "</option>" +
			"</optgroup>" +
			"<optgroup label=\"Others\">" +
				"<option value=\"EMAIL\" default=\"50\">Email</option>" +
				"<option value=\"MOBILE\" default=\"20\">" + AppHelper.translate(settings, "Mobile Number") + "</option>" +
				"<option value=\"PICTURE\" default=\"20\">" + AppHelper.translate(settings, "Picture") + "</option></optgroup>" +
			"</select>';\n" +
		"function " + scriptName + "checkexistingfields(caller)\n" +
		"{\n" +
		"  if($.inArray($(caller).val().toUpperCase(), " + scriptName + "existingfields)!=-1)\n" +

		"      {\n" +
		" alert(\"Field \"+$(caller).val()+\" already exist in   " + settings.getServiceLabel() + " Main Table\")\n" +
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
		"    " + scriptName + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n" + 
		"	function " + scriptName + "defaultdatatpe(obj)\n" +

		"	 {\n" +
		"	//get the child\n" +
		"	var data=$(obj.options[obj.selectedIndex]).attr('default');\n" +
		"	if(data && data!='undefined'); else data=\"\";\n" +
		"  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n" +
		" if(data=='' ) leninput.val(data);\n" +
		" if(leninput.val()=='' && data!='' ) leninput.val(data);\n" +
		
		" var labea=$(obj.options[obj.selectedIndex]).attr('value');" +
		" if($.inArray(labea, " + scriptName + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');" +
		" else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');" +
		
		"   if(labea=='LIST' || labea=='CHECKLIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');" +
		"   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');" +
		
		"	 // alert(data);\n" +
		"	 }\n" +
		"	\n" +
		"function " + scriptName + "createreset2()\n" +

		"	 {\n" +
		"$('#" + scriptName + "tablefields2').empty();\n" +
		" " + scriptName + "loadtablestructure();\n" +
		"	 }\n" +

		"function " + scriptName + "createreset3()\n" +
		"	 {\n" +
		"$('#" + scriptName + "tablefields3').empty();\n" +
		" " + scriptName + "loadtablestructure();\n" +
		"$('#" + scriptName + "editid').show();\n" +
		"  //show edit form\n" +
		" $('#" + scriptName + "editfiled').hide();\n" +
		"	 }\n" +

		"function " + scriptName + "loadtablestructure()\n" +
		"     {\n" +
		"pU.geturl('Admin_Sett_CustFields6.jsp?getfields=1&rpMode=5&scriptname=" + scriptName + "'" + 
		"     ,'" + scriptName + "exisitngfields');\n" +
		"     }\n" +
		"function " + scriptName + "editdatasourcefield(field,type,len,listvalues)\n" +
			"{//hide adfield form\n" +
			"$('#" + scriptName + "editid').hide();\n" +
			"  //show edit form\n" +
			" $('#" + scriptName + "editfiled').show();\n" +
			" //$(this).parent().parent().remove();\n" +
			"  //update form\n" +
			"   //\"" + scriptName + "tablenameedit3\"\n" +
			"    // \"" + scriptName + "Description3\"\n" +
			"    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + 
			scriptName + "checkexistingfields(this)\\' /></td> <td>'+" + 
			scriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td>" +
			"<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n" +
			"$('#" + scriptName + "tablefields3').append(tablrow);\n" +
			"  //inputs=$('input','#" + scriptName + "tablefields3');\n" +
			"  inputs=$('input',tablrow);\n" +
			" // alert(inputs.size());\n" +
			"  $(inputs[0]).val(field);\n" +
			"  $(inputs[1]).val(field);\n" +
			"  $(inputs[2]).val(len);\n" +
			"  $(inputs[3]).val(listvalues);\n" +
			"  // inputs=$('select','#" + scriptName + "tablefields3').eq(0);\n" +
			"   inputs=$('select',tablrow).eq(0);\n" +
			"   if(type=='STRING') type='VARCHAR';\n" +
			"   inputs.val(type);\n" +
			"   inputs.change();\n" +
			"}\n" +
		"   function " + scriptName + "deldatasourcefield(field,type,len)\n" +
		"   {\n" +
		" if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\n" +
			"this will delete the entire data in that coloum for all records in the table'))\n" +
		" {\n" +
		"var obj={\n" +

		"		Field:field,\n" +
		"save:1,\n" +
		"deletefield:'1',\n" +
		"rpMode:'5'\n" +
		"}\n" +
		"$.post('Admin_Sett_CustFields6.jsp', obj,\n" +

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

		"  pU.showErrorAlert(root.getAttribute('Error'));\n" +
		"                          if(status==-1) pU.showScreenLoginLock();\n" +
		"             return;\n" +
		"     }\n" +
		"     alert('Specified Coloum  Deleted');\n" +

		"     " + scriptName + "loadtablestructure();\n" +
		"     }\n" +
		"     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n" +
		"  },\"xml\"\n" +

		");\n" +
		" }\n" +
		"   }\n" +
		"   \n" +
		"      " + scriptName + "loadtablestructure();\n" +
		"</script>");
			break;
			  
		// Modes 1 to 3 add nothing, so writeOutput receives an empty buffer.
		case 1:
		case 2:
		case 3:
			break;
			  
		// The flag checks below are separate ifs rather than an else-if chain, so a request
		// carrying several flags runs each matching branch in this order: delete, add, edit, field
		// property, getfields.
		case 4: 
		case 5:
			// Handles the delete request posted by deldatasourcefield and answers with a reply
			// element, Status 1 or 0. On an SQLException the reply stays empty and the failure
			// goes only to the SQL error log.
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "deletefield"))) {
				String reply = "";
				try {
     if (false) throw new SQLException();
					String fieldname = AppHelper.getParam(request, "Field");
					// A blank name stops the branch before any SQL runs, and the resulting
					// ConnectionException becomes a Status 0 reply.
					if (AppHelper.isBlank(fieldname)) 
						throw new ConnectionException("No Field  Provided");

					// The column is dropped before its metadata row is deleted. If the DROP
					// throws, the DELETE is never reached and the metadata row stays.
					db.executeUpdate("ALTER TABLE `" + tablename + "` DROP " + 
								quoteIdentifier(fieldname));

					db.executeUpdate("DELETE FROM `" + tablefields + "` " +
						"WHERE `FieldName` = '" + AppHelper.escapeSqlString(fieldname) + "' ");
					
					AppHelper.logActivity(request, settings, db, 
						AppHelper.translateForLog(settings, "Removed") + " " + AppHelper.translateForLog(settings, "Field") + " " +
						fieldname + " " + AppHelper.translateForLog(settings, "from") + ":" + ListTitle);
					
					settings.setOutputBuffer("Specified Field  Deleted");
					reply = "<reply ";
					reply += "Status=\"1\" ";
					reply += "Msg=\"Specified Field  Deleted\" ";
					reply += " />";
				} catch (SQLException e) {
					AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
				} catch (Exception err) {
					// The exception message fills both the Error attribute, which the client
					// shows, and the Msg attribute.
					reply = "<reply ";
					reply += "Status=\"0\" ";
					reply += "Error=\"" + err.getMessage() + "\" ";
					reply += "Msg=\"" + err.getMessage() + "\" ";
					reply += " />";
				}
				AppHelper.appendString(sb, reply);
				// Unlike the other branches, the delete branch passes its reply to finishResponse
				// itself, inside the branch.
				AppHelper.finishResponse(response, sb);

			}
			// Handles the add form. One ALTER TABLE with an ADD clause per field and one multi-row
			// INSERT into the metadata table are built in the same loop, then executed in that
			// order.
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "addfieldstotable"))) {
				try {
                    if (false) throw new SQLException();
				String[] field = AppHelper.getParamValues(request,"field[]"); 
					// Duplicates are checked on the names as submitted, before any escaping or
					// skipping of ID.
					boolean dup=AppHelper.hasDuplicates(field);
					if(dup)
						throw new ConnectionException("Duplicate Additional Fields Provided");
					
				String[] field_type= AppHelper.getParamValues(request,"field_type[]"); 	
				String[] length = AppHelper.getParamValues(request,"length[]");
				String[] ShowSearch=AppHelper.getParamValues(request,"ShowSearch[]");
				String[] ShowView=AppHelper.getParamValues(request,"ShowView[]");
				String[] ShowOnPrintOut=AppHelper.getParamValues(request,"ShowOnPrintOut[]");
				String[] listvalues=AppHelper.getParamValues(request,"ListValues[]");
					
				// The count comes from field[] alone, and the loop indexes every other array by
				// the same i. Each parallel array must therefore have at least aL entries.
				int aL = AppHelper.arrayLength(field);
				if (aL <= 0) 
					throw new ConnectionException("No Additional Fields Provided");
					
				String sqlQuery = "  ALTER TABLE `" + tablename + "` ",
				sqlQuery4 = "INSERT INTO `" + tablefields + "` "+
				"(`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`) "+
				"VALUES ";
					
				for (int i = 0; i < aL; i++) {
					field[i]= AppHelper.escapeSqlString(field[i]);
					// A field named ID in any letter case is left out of both statements.
					if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field[i]), "ID"))
						continue;
					// The label is the name with underscores turned into spaces, for example
					// Due_Date becomes "Due Date".
					String FieldLabel=AppHelper.replaceAllIn("_", " ", field[i]);
						
					String fieldType=AppHelper.escapeSqlString(field_type[i]);
					// The type must be letters only, because the final else branch places it
					// directly into the column definition.
					if (fieldType == null || !fieldType.matches("[A-Za-z]+"))
						throw new ConnectionException("Invalid Data Type Provided");
					length[i]= AppHelper.escapeSqlString(length[i]);
				// Lengths longer than three characters are cut to the first three, for example
				// "1000" becomes "100".
				if(length[i]!=null && length[i].length()>3) 
					length[i]=length[i].substring(0,3);
					
					// The submitted type is mapped to a column definition. DECIMAL is always
					// DECIMAL(16,2), whatever length is sent. LIST with length 30 gives " VARCHAR(
					// 30) NOT NULL DEFAULT ''". Any other type, such as INT with length 11, gives
					// "INT(11) NULL", or "INT NULL" when the length is blank.
					String DataType="";
					if(AppHelper.equalsIgnoreCaseSafe(fieldType, "DECIMAL"))
							 DataType=" DECIMAL(16,2) NOT NULL DEFAULT '0'";
					else if(AppHelper.equalsIgnoreCaseSafe(fieldType, "BOOL"))
							 DataType=" TINYINT( 1 ) NOT NULL DEFAULT '0'";
					else if(AppHelper.equalsIgnoreCaseSafe(fieldType, "THREESTATES"))
							 DataType=" TINYINT( 1 ) NOT NULL DEFAULT -1";
					else if(AppHelper.equalsIgnoreCaseSafe(fieldType, "LIST")
								|| AppHelper.equalsIgnoreCaseSafe(fieldType, "CHECKLIST"))
							 DataType=" VARCHAR( " + length[i] + ") NOT NULL DEFAULT ''";
					else if(AppHelper.equalsIgnoreCaseSafe(fieldType, "EMAIL")
								|| AppHelper.equalsIgnoreCaseSafe(fieldType, "MOBILE")
								|| AppHelper.equalsIgnoreCaseSafe(fieldType, "PICTURE"))
							 DataType=" VARCHAR( " + length[i] + ") NULL ";
					else
							 DataType=(AppHelper.isNotBlank(length[i])) 
													? fieldType+"(" + length[i] + ") NULL"
													: fieldType+" NULL";
					
					
					// Each ADD clause ends with a comma, which removeTrailing strips after the
					// loop.
					sqlQuery +="ADD " + quoteIdentifier(field[i]) + " " +
						DataType + " ,";
					
				ShowSearch[i]=AppHelper.escapeSqlString(ShowSearch[i]);
				ShowView[i]=AppHelper.escapeSqlString(ShowView[i]);
				ShowOnPrintOut[i]=AppHelper.escapeSqlString(ShowOnPrintOut[i]);
				listvalues[i]=AppHelper.escapeSqlString(listvalues[i]);
					
					
				// An unchecked or missing flag is stored as "0".
				if(AppHelper.isBlank(ShowSearch[i])) ShowSearch[i]="0";
				if(AppHelper.isBlank(ShowView[i])) ShowView[i]="0";
				if(AppHelper.isBlank(ShowOnPrintOut[i])) ShowOnPrintOut[i]="0";
				field_type[i]= AppHelper.escapeSqlString(field_type[i]);
				
				// This runs after DataType has been built, so the DDL keeps the truncated text
				// while the metadata gets a number or SQL NULL. For example "30" is stored as 30,
				// and "3a" or blank is stored as NULL, without quotes in either case.
				if(AppHelper.isBlank(length[i]) || !length[i].trim().matches("\\d+")) length[i]="NULL";
									
				// The values follow the column order listed in the INSERT header: label, name,
				// type, length, the three flags, then list values.
				sqlQuery4 +="('" + FieldLabel + "','" + field[i] + "', '" + field_type[i] + "', "+length[i]+", '"+ShowSearch[i]+"', '"+
				ShowView[i]+"','"+
				ShowOnPrintOut[i]+"', '"+listvalues[i]+"') ,";
					
				}
				// If every submitted name was ID, both statements are left with no clauses or
				// tuples after the trailing comma is removed.
				sqlQuery = AppHelper.removeTrailing(sqlQuery, ',');
				sqlQuery4 = AppHelper.removeTrailing(sqlQuery4, ',');
					// The ALTER runs first. If the INSERT then reports zero rows, the error is
					// raised, but the columns already added stay in the data table.
					db.executeUpdate(sqlQuery);			
					int rowsUpdated = db.executeUpdate(sqlQuery4);
					if(rowsUpdated == 0) 
					throw new ConnectionException("Could Not Alter Table Reason: ");
									
					AppHelper.logActivity(request, settings, db, 
						AppHelper.translateForLog(settings, "Added") + " " + AppHelper.translateForLog(settings, "Fields") + " " + 
						AppHelper.translateForLog(settings, "to") + ":" + ListTitle);
						
						settings.setOutputBuffer("Specified Fields added");
					} catch (SQLException e) {
							AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
					} catch (Exception e) {
							settings.setErrorMessage(e.getMessage());
					}
				// appendReply builds the response from settings, where the branch left either the
				// success text or the error message.
				AppHelper.appendReply(sb, settings, null);
			}
			  
			// Handles the edit form. The first loop turns every row into one CHANGE clause of a
			// single ALTER TABLE. After that succeeds, the second loop updates each metadata row,
			// matched on its old name.
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "edittablefields"))) {
				try {
                    if (false) throw new SQLException();
					String reply = "";
					String[] oldfields=AppHelper.getParamValues(request,"oldfield[]"); 
					String[] field = AppHelper.getParamValues(request,"field[]"); 
					String[] field_type= AppHelper.getParamValues(request,"field_type[]"); 	
					String[] length = AppHelper.getParamValues(request,"length[]");
					String[] listvalues=AppHelper.getParamValues(request,"ListValues[]");
					
					int aL = AppHelper.arrayLength(field);
					
					if (aL <= 0) throw new ConnectionException("Fields not provided");
					String sqlQuery = "                ALTER TABLE `" + tablename + "` ";
					
					for(int i=0;i<aL;i++)
					{
					String fieldName= AppHelper.escapeSqlString(field[i]);
					if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(fieldName), "ID"))  // the ID column is never changed
						continue;
					// oldfield[] must line up with field[] by index, because the old name chooses
					// which column CHANGE alters.
					String oldField= AppHelper.escapeSqlString(oldfields[i]);
					String fieldType=AppHelper.escapeSqlString(field_type[i]);
					if (fieldType == null || !fieldType.matches("[A-Za-z]+"))
						throw new ConnectionException("Invalid Data Type Provided");
					String fieldLength= AppHelper.escapeSqlString(length[i]);
				if(fieldLength!=null && fieldLength.length()>3) 
					fieldLength=fieldLength.substring(0,3);				
					
					String DataType="";
								if(AppHelper.equalsIgnoreCaseSafe(fieldType, "DECIMAL"))
										 DataType=" DECIMAL(16,2) NOT NULL DEFAULT '0'";
								else if(AppHelper.equalsIgnoreCaseSafe(fieldType, "BOOL"))
										 DataType=" TINYINT( 1 ) NOT NULL DEFAULT '0'";
								else if(AppHelper.equalsIgnoreCaseSafe(fieldType, "THREESTATES"))
										 DataType=" TINYINT( 1 ) NOT NULL DEFAULT -1";
								else if(AppHelper.equalsIgnoreCaseSafe(fieldType, "LIST")
											|| AppHelper.equalsIgnoreCaseSafe(fieldType, "CHECKLIST"))
										 DataType=" VARCHAR( " + fieldLength + ") NOT NULL DEFAULT ''";
								else if(AppHelper.equalsIgnoreCaseSafe(fieldType, "EMAIL")
											|| AppHelper.equalsIgnoreCaseSafe(fieldType, "MOBILE")
											|| AppHelper.equalsIgnoreCaseSafe(fieldType, "PICTURE"))
										 DataType=" VARCHAR( " + fieldLength + ") NULL ";
								else
										 DataType=(AppHelper.isNotBlank( fieldLength)) 
																? fieldType+"(" + fieldLength + ") NULL"
																: fieldType+" NULL";
					
					
					// CHANGE renames and retypes in one clause. For example, old Due_Date, new
					// DueDate, type DATE and blank length give "CHANGE `Due_Date` `DueDate` DATE
					// NULL".
					sqlQuery +="CHANGE " + quoteIdentifier(oldField) + " " + 
						quoteIdentifier(AppHelper.escapeSqlString(fieldName)) + " " +
						DataType + " ,";
					}
					
					sqlQuery = AppHelper.removeTrailing(sqlQuery, ',');
						
					db.executeUpdate(sqlQuery);					
				
					
					// The metadata pass escapes the original arrays again, because the first loop
					// kept its escaped values in locals only.
					for(int i=0;i<aL;i++)
					{
					field[i]= AppHelper.escapeSqlString(field[i]);
					if (AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(field[i]), "ID"))
						continue;
					oldfields[i]= AppHelper.escapeSqlString(oldfields[i]);
					// we don't need this for ALTER TABLE but for adding to table list,
					// yes
					String FieldLabel=AppHelper.replaceAllIn("_", " ", field[i]);
						
					field_type[i]=AppHelper.escapeSqlString(field_type[i]);
					length[i]= AppHelper.escapeSqlString(length[i]);
					String tlistvalues=AppHelper.escapeSqlString(listvalues[i]);
									
					if(AppHelper.isBlank(length[i]) || !length[i].trim().matches("\\d+")) length[i]="NULL";
					String sqll;
					// The row is matched on its old name, so a rename moves FieldName. ShowSearch,
					// ShowView, ShowOnPrintOut and DisplayOrder are left as they were.
					sqll="UPDATE `" + tablefields+ "` "
						+"SET "+
						"`FieldLabel` = '"+FieldLabel+"',"+							"`FieldName` = '"+field[i]+"',"+							"`DataType` = '"+field_type[i]+"',"+							"`Length` = "+length[i]+","+									"`ListValues` = '"+tlistvalues+"'"+									" where `FieldName` = '"+oldfields[i]+"'  ";
									
					db.executeUpdate(sqll);
					}
				AppHelper.logActivity(request, settings, db, AppHelper.translateForLog(settings, "Updated") + " " + 
						AppHelper.translateForLog(settings, "Fields") + " " + AppHelper.translateForLog(settings, "in") +":" + ListTitle);
				
					settings.setOutputBuffer("Specified Fields updated");
					} catch (SQLException e) {
							AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
					} catch (Exception err) {
							settings.setErrorMessage(err.getMessage());
					}
					AppHelper.appendReply(sb, settings, null);
				}
				  
				// Sets one metadata column for one field. The inline handlers emitted by getfields
				// send fu as ShowSearch, ShowView, ShowOnPrintOut or DisplayOrder, and val as 1/0
				// or the typed order. When val is blank, the order parameter is used instead.
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "efp")) 
					|| AppHelper.isNotNullString(AppHelper.getRequestValue(request, "editfieldorder"))) 
				{
					try {
     if (false) throw new SQLException();
					String fieldname = AppHelper.getTrimmedParam(request, "fieldname");
					String text = AppHelper.getTrimmedParam(request, "fu");
					String val = AppHelper.getTrimmedParam(request, "val");
					if (AppHelper.isBlank(val)) val = AppHelper.getTrimmedParam(request, "order");
					
					if (AppHelper.isBlank(val)) throw new ConnectionException("Wrong data entry");
					
					// A request whose column name equals the field name is rejected before any SQL
					// is built.
					if (fieldname.equalsIgnoreCase(text)) throw new ConnectionException("Wrong data entry");
					
					// The value is always written as a quoted string, including for the numeric
					// flag and order columns.
					String sql = "UPDATE `" + tablefields + "` " +
						"SET " + quoteIdentifier(text) + " = '" + AppHelper.escapeSqlString(val) + "'" +
						" where `FieldName` = '" + AppHelper.escapeSqlString(fieldname) + "'  ";
					db.executeUpdate(sql);					
					} catch (SQLException e) {
							AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
					} catch (Exception err) {
							settings.setErrorMessage(err.getMessage());
					}
					AppHelper.appendReply(sb, settings, null);
				}
				
				// Returns the HTML table of existing fields, ordered by DisplayOrder, that
				// loadtablestructure places into the exisitngfields div.
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "getfields"))) {
					  
					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "scriptname"))) {
						String requestedName = AppHelper.getParam(request, "scriptname");
						// The caller's prefix is used only when it is made of word characters or
						// $, so the handlers emitted below still name the caller's own JavaScript
						// functions.
						if (requestedName != null && requestedName.matches("[\\w$]+")) scriptName = requestedName;
					}					  
					String reply = "";
					try {
						ResultSetWrapper rs = db.query("SELECT * FROM `" + tablefields + "` order by `DisplayOrder` asc");			
						
						reply += 
							"<div class=\"scrolldiv table-responsive\">" +
								"<table class=\"table table-condensed table-striped table-hover\" >" +
									"<thead><tr><th></th>" +
										"             <th>" + AppHelper.translate(settings, "Field Name") + "</th>" +
										"    <th>" + AppHelper.translate(settings, "Data Type") + "</th>" +
										"    <th>" + AppHelper.translate(settings, "Length") + "</th>" +
										"<th>" + AppHelper.translate(settings, "List Values") + "</th>" +
										"       <th title=\"Show In Search Forms\">" + AppHelper.translate(settings, "In Search") + "</th>" +
										"<th title=\"Show When View the table data\">" + AppHelper.translate(settings, "In Views") + "</th>" +
										"<th title=\"Show On Transaction Printouts\">" + AppHelper.translate(settings, "On Print Outs") + "</th>" +
										"<th>" + AppHelper.translate(settings, "Display Order") + "</th>" +
									"</tr>" +
								"             </thead>" +
								"<tbody>";
						  		
						// Each metadata row becomes one table row with edit and delete links and
						// live controls. The edit link removes its own row and then prefills the
						// edit form through editdatasourcefield. Names and list values are
						// JavaScript-escaped and then HTML-escaped, because they sit inside an
						// onclick attribute.
						while (rs.next()) {
							String length = "";
							String datatype = rs.getString("DataType");
							// JDBC getInt reads a NULL Length as 0, so unknown or zero lengths
							// display blank.
							if(rs.getInt("Length")>0)length = rs.getString("Length");
							
							// Types are normalised for display. BOOL always shows with no length,
							// VARCHAR shows as STRING and REAL as DECIMAL, and all are upper-cased
							// in the cells.
							if(AppHelper.equalsIgnoreCaseSafe(AppHelper.toUpper(datatype), "BOOL")) {
								datatype="bool";
								length = "";						
							}
							if(AppHelper.equalsIgnoreCaseSafe(datatype, "VARCHAR")) {
								datatype="STRING";
							}
							if(AppHelper.equalsIgnoreCaseSafe(datatype, "real")) {
								datatype="DECIMAL";
							}
							reply += 
								"<tr>" +
									"<td>" +
										"<a onclick=\"$(this).parent().parent().remove(); " + scriptName + 
											"editdatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(datatype))) + "','" + length + "','" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("ListValues"))) + "');\" " +
											"title=\"Edit Field: " + AppHelper.escapeHtml(rs.getString("FieldName")) + "\">" +
											"<i class=\"taskicon fa fa-pencil\"/>" +
										"</a>" +
										"<a onclick=\"" + scriptName + "deldatasourcefield('" + AppHelper.escapeHtml(AppHelper.escapeJsString(rs.getString("FieldName"))) + "','" +  AppHelper.escapeHtml(AppHelper.escapeJsString(AppHelper.toUpper(datatype))) + "','" + length + "');\" " +
											"title=\"Delete Field: " + AppHelper.escapeHtml(rs.getString("FieldName")) + "\">" +  
											"<i class=\"taskicon red fa fa-times \"  />" +
										"</a>" +
									"</td>" +
									"<td>" + AppHelper.escapeHtml(rs.getString("FieldName")) + "</td>" +
									"<td>" + AppHelper.escapeHtml(AppHelper.toUpper(datatype)) + "</td>" +
									"<td>" + length + "</td>" +
									"<td>" + AppHelper.escapeHtml(rs.getString("ListValues")) + "</td>" +
									
									"<td>" +
										"<input cbig=\"1\" type=\"checkbox\" value=\"1\" " +
											"onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + urlParam(rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + 
											(rs.getInt("ShowSearch") == 1 ? " checked " : "") + " />" +
									"</td>" +
									"<td>" +
										"<input cbig=\"1\" type=\"checkbox\" value=\"1\" " +
											"onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + urlParam(rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + 
											(rs.getInt("ShowView") == 1 ? " checked " : "") + " />" +
									"</td>" +
									"<td>" +
										"<input cbig=\"1\" type=\"checkbox\" value=\"1\" " +
											"onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname=" + urlParam(rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" " +
											(rs.getInt("ShowOnPrintOut") == 1 ? " checked " : "") + " />" +
									"</td>" +
									"<td><input type=\"text\"  value=\"" + AppHelper.escapeHtml(rs.getString("DisplayOrder")) + "\" " +
										"onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + urlParam(rs.getString("FieldName")) + "&val='+this.value)\"  " +
											"size=\"2\" maxlength=\"2\"" +
									" /></td>" +
								"</tr>";
							}
								// The closing tags are added only after the loop finishes. On an
								// exception nothing is appended, and only the error message is
								// set.
								AppHelper.appendString(sb, reply + "</tbody></table></div>");
					} catch (Exception err) {
						settings.setErrorMessage(err.getMessage());
					}
				}
			
		break;
		}
		  
		// Runs for every mode, passing the page title, the buffer and the mode to writeOutput.
		AppHelper.writeOutput(request, 
			response, 
			db, 
			settings, 
			AppHelper.translate(settings, "Manage") + " " + settings.getServiceLabel() + " " + AppHelper.translate(settings, "Additional Information Fields"),  
			sb, 
			mode);
	}

	// Emits JavaScript that builds scriptName+"existingfields": '__ID' followed by every column
	// name of the services table, upper-cased. checkexistingfields compares each new field name
	// against this list. The query asks for at most one row because only the column metadata is
	// read. SneakyThrows lets an SQLException from the query or metadata propagate without being
	// declared.
	@SneakyThrows
	public void appendExistingFieldsScript(StringBuilder sb, String scriptName, DbConnector db) {
	
		String tablename = "`services`" ;
		
		AppHelper.appendString(sb, "    var " + scriptName + "existingfields=[];\n" +
				"  " + scriptName + "existingfields.push('__ID');//ID\n" +
				"   \n");
		ResultSetWrapper rs = db.query("SELECT * FROM " + tablename + " limit 0,1");
		ResultSetMetaData meta = rs.getMetaData();
		int count = meta.getColumnCount();
		// JDBC column indexes start at 1, so the loop runs from 1 through count inclusive.
		for (int i = 1; i <= count; i++) {
				String n = meta.getColumnName(i);
				AppHelper.appendString(sb, scriptName + "existingfields.push('" + n.toUpperCase() + "');\n");
		}
	}

	// Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`. A null
	// name becomes the text null through String.valueOf.
	private static String quoteIdentifier(String name) {
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	// Form-encodes a value as UTF-8 for the query strings built in getfields, for example "Due
	// Date" becomes "Due+Date". A null value is encoded as the text null.
	private static String urlParam(String s) {
		return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
	}

	// This name is passed with every SQL error logged by the catch blocks in renderPage.
	@Override
	public String getServletInfo() {
		return "Admin_Sett_CustFields6";
	}

}
