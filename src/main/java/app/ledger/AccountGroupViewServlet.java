/*
 * Lists account groups joined with their account types and writes the result in one of four
 * formats chosen by rpMode: an HTML table (1), XML (2), JSON (3) or CSV (8). Optional GroupName
 * and AccountType filters narrow the query. A pager built from the request supplies a select hint
 * and a limit clause. Each format writes a header, then one entry per row, then a footer carrying
 * the record count. Modes 4 and 5 render nothing. Any other mode shows a filter form with a type
 * dropdown, a group-name filter and the pager control.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Account_Group_View
 *
 */
@WebServlet(name = "Account_Group_View", urlPatterns = {"/Account_Group_View", "/Account_Group_View.jsp"})
public class AccountGroupViewServlet extends AccountingReport {

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

    AppHelper.checkSession(request, response, settings, db);
    // Uses module code "508", which is separate from the "509" code checked by the create and edit
    // pages.
    AppHelper.checkModuleAccess(request, settings, db, "508", true);
      
String theScript = AppHelper.getScriptName(request);

StringBuilder bufferView = new StringBuilder();
int theMode = AppHelper.getIntParam(request,"rpMode");
switch(theMode){
	case 1:
	case 2:
	case 3:
	case 8:{
ResultSetWrapper rs = null;
String whereClause = "";
String theGroupName = "";
String theAccountType = "";
// Each filter is read only when its raw parameter is non-blank, so an absent or empty field leaves
// that condition out of the query.
if(AppHelper.isNotBlank(AppHelper.getParamValue(request, "GroupName"))){
theGroupName = AppHelper.getStringParam(request, "GroupName");
}
if(AppHelper.isNotBlank(AppHelper.getParamValue(request, "AccountType"))){
theAccountType = AppHelper.getStringParam(request, "AccountType");
}

//gather dynamic query params
String sqlStatement = "";
// The pager supplies the hint placed before the column list and the limit clause appended last.
// The finished sqlStatement is also handed to the page-navigation builders below.
QueryInfo qinfo = AppHelper.createPager(request, settings);

// The join condition keeps only groups whose AccountType equals some TypeID, so a group pointing
// at an absent type is not listed.
sqlStatement = "SELECT " + qinfo.selectHint() + "* FROM `accountgroups`,`accounttypes` where `accountgroups`.`AccountType`=`accounttypes`.`TypeID`";
if(AppHelper.isNotBlank(theGroupName)){
// GroupName is a substring match, wrapped in % on both sides, while AccountType must match
// exactly.
sqlStatement +=  " and   `GroupName` LIKE '%" + theGroupName + "%' ";
}
if(AppHelper.isNotBlank(theAccountType)){
sqlStatement +=  " and   `AccountType` ='" + theAccountType + "' ";
}

// Rows are ordered by BaseType first, the same ordering used by the type dropdown in the filter
// form.
sqlStatement +=  " order by `BaseType` asc , `AccountType` asc ";

//final string
sqlStatement +=  " " + qinfo.limitClause;
rs = db.query(sqlStatement);
int recordCount = 0;
boolean toggleColor = false;

if(theMode==1){
AppHelper.appendHtml(bufferView, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(settings, "Group-Name") + "</th>" + "<th st=\"0\">" + AppHelper.translate(settings, "Type") + "</th>" + "<th st=\"0\">" + AppHelper.translate(settings, "Base-Type") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
}
if(theMode==2){
AppHelper.appendHtml(bufferView, "<data>"+ AppHelper.buildPageNavXml(settings, db, qinfo, sqlStatement)); 
}
if(theMode==3){
// The JSON object and its records array are opened here and closed in the footer block further
// down, so the two must change together.
AppHelper.appendHtml(bufferView, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, qinfo, sqlStatement) + ",\"records\":[");
}
if(theMode==8){
AppHelper.appendHtml(bufferView, "ID" + ","  + "GroupName" + ","  + "Type" + ","  + "Base-Type");
AppHelper.appendHtml(bufferView, "\n");
}
// recordCount also serves as each row's serial number. It counts only the rows returned after the
// limit clause, so the totals reflect the current page.
while(rs.next()){
if(toggleColor==true){
toggleColor=false;
}else{
toggleColor=true;
}
recordCount++;
if(theMode==1){
// The ID cell also carries a link to the edit page, passing the ID and the escaped group name as
// Desc.
AppHelper.appendHtml(bufferView, "<tr><td>" + rs.getString("ID") + "<a href=\"" + "Account_Group_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "&Desc=" + AppHelper.escapeXml(rs.getString("GroupName")) + "\"" + " title=\"" + AppHelper.translate(settings, "Edit account group") + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" + "</td>" + "<td>" + AppHelper.escapeXml(rs.getString("GroupName")) + "</td>" + "<td>" + AppHelper.escapeXml(rs.getString("TypeName")) + "</td>" + "<td>" + AppHelper.escapeXml(rs.getString("BaseName")) + "</td>" + "</tr>");
}
if(theMode==2){
AppHelper.appendHtml(bufferView, "<Result SN=\"" + (recordCount) + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "GroupName=\"" + AppHelper.escapeXml(rs.getString("GroupName")) + "\" " + "TypeName=\"" + AppHelper.escapeXml(rs.getString("TypeName")) + "\" " + "BaseName=\"" + AppHelper.escapeXml(rs.getString("BaseName")) + "\" " + "/>\t");
}
if(theMode==3){
// A comma is prefixed to every record except the first, which keeps the array valid: three rows
// come out as {..},{..},{..}.
AppHelper.appendHtml(bufferView, ((recordCount) == 1 ? "" : ",") + "{" + "\"SN\":\"" + (recordCount) + "\" " + ",\"ID\":\"" + rs.getString("ID") + "\" " + ",\"GroupName\":\"" + AppHelper.escapeJsString(rs.getString("GroupName")) + "\" " + ",\"TypeName\":\"" + AppHelper.escapeJsString(rs.getString("TypeName")) + "\" " + ",\"BaseName\":\"" + AppHelper.escapeJsString(rs.getString("BaseName")) + "\" " + "}");
}
if(theMode==8){
// ID is written as read, while the three text columns pass through CSV escaping.
AppHelper.appendHtml(bufferView, "" + rs.getString("ID") + "," + AppHelper.escapeCsv(rs.getString("GroupName")) + "," + AppHelper.escapeCsv(rs.getString("TypeName")) + "," + AppHelper.escapeCsv(rs.getString("BaseName")) + "\n");
}
}//end while
if(theMode==1){
AppHelper.appendHtml(bufferView, "</tbody></table></div>");
AppHelper.appendHtml(bufferView, AppHelper.pageSelectDefault(settings, db, qinfo, sqlStatement));
AppHelper.appendHtml(bufferView, AppHelper.pagerTotalsHtml(settings, qinfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.toSafeString(recordCount)));
} 
if(theMode==2){
AppHelper.appendHtml(bufferView, "<Totals TotalRecords=\"" + AppHelper.toSafeString(recordCount) + "\"" + "/>" + "</data>");
}
if(theMode==3){
AppHelper.appendHtml(bufferView, "],\"recordcount\":\"" + recordCount + "\" " + "}");
}
// In headless mode the CSV ends after the data rows, without the record-count line or page
// navigation.
if(theMode==8 && !settings.headlessMode){
AppHelper.appendHtml(bufferView, "\n" + "RecordCount:" + "," + recordCount + "\n");
AppHelper.appendHtml(bufferView, AppHelper.buildPageNavCsv(settings, db, qinfo, sqlStatement));
}
// This runs once, after the footer of whichever list format was produced.
rs.refreshRows();
}
	break;
	case 4:
	case 5:{
}
		break;
	default:{
//<editor-fold defaultstate="collapsed" desc="HTML FORM">
AppHelper.writeHiddenFields(bufferView, settings, theScript);
		
AppHelper.writeLabeledFormGroupStart(bufferView, settings, AppHelper.translate(settings, "Type"));
// An empty-valued "Any" option comes first; choosing it leaves AccountType blank, so the type
// filter is skipped.
AppHelper.appendHtml(bufferView, "<select class=\"form-control\"  name=\"AccountType\" >"  + "<option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>");
ResultSetWrapper rs = db.query("SELECT * FROM `accounttypes` order by `BaseType` asc ");
while(rs.next()){
AppHelper.appendHtml(bufferView, "<option value=\"" + rs.getString("TypeID") + "\">" + rs.getString("TypeName") + "</option>");
}
rs.refreshRows();
AppHelper.appendHtml(bufferView, "</select>");
		
AppHelper.writeFormGroupEnd(bufferView, settings);
		
AppHelper.appendFilterField(bufferView, settings, "GroupName", AppHelper.translate(settings, "Group Name"));
AppHelper.appendPagerControl(bufferView, settings, theScript, 4);

//</editor-fold>
	}
		break;
	}

	//send output
	String pageTitle = AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, "General Account Groups");
	AppHelper.writeOutput(request, response, db, settings, pageTitle, bufferView, theMode);

}


   /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Account_Group_View";
    }

}
