/*
 * Lists raw-material stock adjustments, filtered by request parameters, as an HTML table, XML,
 * JSON or CSV, or shows the search form that produces those requests. For rpMode 1, 2, 3 and 8,
 * each non-empty filter becomes an entry in a condition map. That map goes to the shared
 * adjustment query along with the edit-limit setting, and the result is paged. The code writes one
 * header, one entry per row and one footer in the chosen format. A running row counter i supplies
 * serial numbers, JSON separators and totals. Rows get a delete link to the delete servlet only
 * when the user may edit them.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "RawM_StockAdjView", urlPatterns = {"/RawM_StockAdjView", "/RawM_StockAdjView.jsp"})
public class StockAdjustmentViewServlet extends BaseServlet {

@Override
public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings) {
                                
AppHelper.checkSession(request, response, sessionSettings, dbConnector);
// Module access is checked against the list "233,234". Module 233 alone is checked again below to
// decide whether delete links appear.
AppHelper.checkModuleAccess2(request, sessionSettings, dbConnector, "233,234", true);

String scriptName=AppHelper.getScriptName(request);
String csrfToken="";
StringBuilder htmlBody=new StringBuilder();
int rpMode= AppHelper.getIntParam(request, "rpMode");//request view rpMode
// rpMode picks the format: 1 is an HTML table, 2 XML, 3 JSON and 8 CSV. Modes 4 and 5 produce an
// empty body, and any other value shows the search form.
switch (rpMode) {
        //table/xml/json/csv
    case 1:
    case 2:
    case 3:
    case 8: 
   // Date range and location filter come from helpers that consult both request and session. The
   // filters read below default to empty strings, so an absent parameter adds no condition.
   String startDate=AppHelper.startDate(request, sessionSettings);
String stopDate=AppHelper.stopDate(request, sessionSettings);
String locationId=AppHelper.locationFilterValue(request, sessionSettings, dbConnector, "130");
String currencyId=null;
String Id="";if(AppHelper.hasValue(AppHelper.getParamValue(request, "ID"))){ Id=AppHelper.getTextParam(request, "ID");} 

String stockId="";if(AppHelper.hasValue(AppHelper.getParamValue(request, "StockID"))){ stockId=AppHelper.getTextParam(request, "StockID");} 

String Material="";if(AppHelper.hasValue(AppHelper.getParamValue(request, "Material"))){ Material=AppHelper.getTextParam(request, "Material");} 

String MaterialID="";if(AppHelper.hasValue(AppHelper.getParamValue(request, "MaterialID"))){ MaterialID= AppHelper.getTextParam(request, "MaterialID");} 

String WareHouseID="";if(AppHelper.hasValue(AppHelper.getParamValue(request, "WareHouseID"))){ WareHouseID=AppHelper.getTextParam(request, "WareHouseID");} 

String UserID="";if(AppHelper.hasValue(AppHelper.getParamValue(request, "UserID"))){ UserID=AppHelper.getTextParam(request, "UserID");} 



// Only filters with text become conditions, so an empty search lists everything the date range and
// location rules allow. LocationIDs comes from the session's allowedLocations rather than the
// request, so it applies whatever the user submits.
Map<String,String> cond= new HashMap<String,String>();
if(AppHelper.hasText(Id)){
                                              cond.put ("ID", Id);}
if(AppHelper.hasText(locationId)){
                                              cond.put ("LocationID", locationId);}
if(AppHelper.hasText(sessionSettings.allowedLocations)){
                                              cond.put ("LocationIDs", sessionSettings.allowedLocations);}
if(AppHelper.hasText(stockId)){
                                              cond.put ("StockID", stockId);}
if(AppHelper.hasText(MaterialID)){
                                              // The material ID filter is stored under the key
                                              // RID, which is also the result column later written
                                              // out as MaterialID.
                                              cond.put ("RID", MaterialID);}
if(AppHelper.hasText(Material)){
                                              cond.put ("Material", Material);}
if(AppHelper.hasText(WareHouseID)){
                                              cond.put ("WareHouseID", WareHouseID);}
if(AppHelper.hasText(UserID)){
                                              cond.put ("UserID", UserID);}
if(AppHelper.hasText(startDate)){
                                              cond.put ("startDate", startDate);}
if(AppHelper.hasText(stopDate)){
                                              cond.put ("stopDate", stopDate);}
// LastUpdate is added as a condition only when it is positive.
int LastUpdate = AppHelper.getPositiveIntParam(request, "LastUpdate");
if (LastUpdate > 0) {
                                              cond.put ("LastUpdate", LastUpdate + "");
                                            }

cond.put("orderby", "1");
         
// The pager supplies a select hint prefix and a limit clause. The same full sql is later handed to
// the navigation and page-select helpers of each format.
QueryInfo queryInfo = AppHelper.createPager(request, sessionSettings);
String sql="SELECT "+queryInfo.selectHint()+ DefaultReport.rawMaterialAdjustmentQuery(sessionSettings.getSettingOrZero("StockIntakeEditLimit"), cond);
sql += " " + queryInfo.limitClause;
ResultSetWrapper rs=dbConnector.query(sql );
// i counts the rows written on this page. It numbers XML and JSON entries, decides the JSON comma
// and is the total shown in every footer.
int i=0;

// Header columns must line up with the row cells below. The office-location column appears only
// when the multi-office setting is 1, and the same test guards the matching row cell.
if(rpMode==1){//Show TAB table
AppHelper.append(htmlBody, "<div  class=\"scrolldiv table-responsive\">"
+"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
+"<thead>"
+"<tr>"
+"<th class=\"notaggregateable\" st=\"1\">ID</th>"
+"<th class=\"aggdate\" st=\"4\">"+AppHelper.translate(sessionSettings, "Date/Time")+"</th>"
+"<th  st=\"1\">"+AppHelper.translate(sessionSettings, "Stock")+" ID</th>"
+"<th st=\"0\">"+AppHelper.translate(sessionSettings, sessionSettings.getMaterialLabel())+"</th>"
+"<th  class=\"aggregateable\" st=\"2\" title='Units In Stock Before Adjustment'>"+AppHelper.translate(sessionSettings, "USBA")+"</th>"
+"<th  class=\"aggregateable\" st=\"2\">"+AppHelper.translate(sessionSettings, "Qty")+"</th>"
+"<th  st=\"0\">"+AppHelper.translate(sessionSettings, "Type")+"</th>"
+"<th  class=\"aggregateable\" st=\"2\" title='Units In Stock After Adjustment'>"+AppHelper.translate(sessionSettings, "USAA")+"</th>"
+"<th class=\"notaggregateable\" st=\"0\">"+AppHelper.translate(sessionSettings, "Remarks")+"</th>"
+"<th  st=\"0\">"+AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel())+"</th>"
  +(sessionSettings.getMultiOfficeLocation()==1?"<th st=\"0\">"+AppHelper.translate(sessionSettings,sessionSettings.getOfficeLocationLabel())+"</th>":"")
+"<th  st=\"1\">"+AppHelper.translate(sessionSettings, sessionSettings.getUserLabel())+" ID</th>"
    +"</tr>"
+"</thead>"
+"<tbody>");
}//tab Table
if(rpMode==2 ){
// The XML root opens with page navigation appended to it, and is closed only after the totals
// element.
AppHelper.append(htmlBody, "<data>"+AppHelper.buildPageNavXml(sessionSettings, dbConnector, queryInfo, sql));
}//Export XML
if(rpMode==3){
// The JSON object opens with status, navigation and the start of the records array. The footer
// closes the array and the object.
AppHelper.append(htmlBody, "{\"status\":\"1\""+AppHelper.buildPageNavJson(sessionSettings, dbConnector, queryInfo, sql)+",\"records\":[");
}//JSON

if (rpMode == 8) {
                        // The CSV header always lists OfficeLocation, regardless of the
                        // multi-office setting, and every row fills that column.
                        AppHelper.append(htmlBody, "ID,DateTime,StockID,Material,MaterialID,UnitsInStockBeforeAdjustment,Qty,Type,UnitsInStockAfterAdjustment,Remarks,WareHouse,OfficeLocation,UserID,UserStaffName");
                    AppHelper.append(htmlBody, "\n");
                    }//CSV

// Permission for module 233 is read once before the loop rather than per row.
int accessVal=0;
if(sessionSettings.isAccessAllowed(233)){accessVal=1;}
while(rs.next())
{ ++i;
 int editable=0;
  // A row is editable only when the user has module 233, the query marks the row editable, and
  // either the row's location equals the session location or the user ID is 1. These match the
  // conditions the delete servlet applies in its lookup.
  if(accessVal==1 && rs.getInt("Editable")==1 && (rs.getInt("LocationID")==sessionSettings.getLocationId()|| sessionSettings.getUserId()==1))
  {editable=1;}
 
 if(rpMode==1){
// UnitsInStock is the level before the adjustment. The after value adds Qty for an addition and
// subtracts it for Type 1, so 10 before with a subtraction of 4 shows 6.
AppHelper.append(htmlBody, "<tr>"
+"<td>"+rs.getString("ID")+"" +(editable==1?
       ( "<a  href=\"RawM_StockAdjDel.jsp?_durl=1&ID="+rs.getString("ID") +"\" title=\"Delete  Stock-Adjustment with ID:" +rs.getString("ID") +"\">"
             +"                   <i class=\"taskicon red fa fa-times \"  />"
                    + "                   </a>"):""  )
    +"\t</td>"

+"<td>" +AppHelper.formatDateWithOffset(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("DateTime")+" "+rs.getString("DateTime_")) +"</td>"
 +"<td>"+ "<a  href=\"RawM_StockCard.jsp?_durl=1&ID="+rs.getString("StockID") +"\" title=\"View Stock Card/History :" +rs.getString("StockID") +"\">"
 +"           "+rs.getString("StockID")+"" 
 +"</a>"+ "</td>"      
+"<td>"+AppHelper.escapeAttribute(rs.getString("Material"))+"</td>"
+"<td>" +AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock"))+"</td>"
+"<td>" +AppHelper.formatQuantity(rs.getRoundedDouble("Qty"))+"</td>"
+"<td>" +(rs.getInt("Type")==1?"Subtraction":"Addition")+"</td>"
+"<td>" +AppHelper.formatQuantity(  rs.getRoundedDouble("UnitsInStock")+((rs.getInt("Type")==1?-1:1)* rs.getRoundedDouble("Qty")) )+"</td>"
+"<td>"+AppHelper.escapeAttribute(rs.getString("Remarks"))+"</td>"
+"<td>" +AppHelper.escapeAttribute(rs.getString("WareHouse"))+"</td>"
 +(sessionSettings.getMultiOfficeLocation()==1?"<td>" +AppHelper.escapeAttribute(rs.getString("OfficeLocation"))+"</td>" :"" )
+"<td>"+ rs.getString("UserID")+" : "+AppHelper.escapeAttribute(sessionSettings.getUserFirstName(rs.getInt("UserID")))+"</td>"
+"" 
+"</tr>");
}//Tabular
 
// XML entries use SN = i, with text values passed through escapeAttribute and quantities formatted
// as in the table.
if(rpMode==2 ){
AppHelper.append(htmlBody, "<Result SN=\""+i+"\" "
 +"ID=\"" +rs.getString("ID")+"\" "
 +"DateTime=\"" +AppHelper.formatDateWithOffset(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("DateTime")+" "+rs.getString("DateTime_")) +"\" "
  +"StockID=\"" +rs.getString("StockID")+"\" "
   +"Material=\"" +AppHelper.escapeAttribute(rs.getString("Material"))+"\" "
   +"MaterialID=\"" +rs.getString("RID")+"\" "
    +"UnitsInStockBeforeAdjustment=\"" +rs.getRoundedDouble("UnitsInStock")+"\" "
 +"Qty=\"" +AppHelper.formatDecimal(rs.getRoundedDouble("Qty"),2)+"\" "
 +"Type=\"" +(rs.getInt("Type")==1?"Subtraction":"Addition")+"\" "
 +"UnitsInStockAfterAdjustment=\"" + AppHelper.formatQuantity(  rs.getRoundedDouble("UnitsInStock")+((rs.getInt("Type")==1?-1:1)* rs.getRoundedDouble("Qty")) )+"\" "
 +"Remarks=\"" + AppHelper.escapeAttribute( rs.getString("Remarks")  )+"\" "
 +"WareHouse=\"" +AppHelper.escapeAttribute(rs.getString("WareHouse"))+"\" "
 +"OfficeLocation=\"" +rs.getString("OfficeLocation")+"\" "
  +"UserID=\"" +rs.getString("UserID")+"\" "
    +"UserStaffName=\"" +AppHelper.escapeAttribute(sessionSettings.getUserFirstName(rs.getInt("UserID")))+"\" "
+"/>\t");
}//xml

if(rpMode==3){
// The leading comma is skipped only when i is 1, so the records array stays comma-separated. Every
// value is emitted as a JSON string.
AppHelper.append(htmlBody, ""
+((  i==1)?"":","   )+"{"
+"\"SN\":\""+i+"\" "
+",\"ID\":\"" +rs.getString("ID")+"\" "
+",\"DateTime\":\"" +AppHelper.formatDateWithOffset(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("DateTime")+" "+rs.getString("DateTime_")) +"\" "
 +",\"StockID\":\"" +rs.getString("StockID")+"\" "
  +",\"Material\":\"" +AppHelper.escapeJson(rs.getString("Material"))+"\" "
  +",\"MaterialID\":\"" +rs.getString("RID")+"\" "
   +",\"UnitsInStockBeforeAdjustment\":\"" +rs.getRoundedDouble("UnitsInStock")+"\" "
+",\"Qty\":\"" +AppHelper.formatDecimal(rs.getRoundedDouble("Qty"),2)+"\" "
+",\"Type\":\"" +(rs.getInt("Type")==1?"Subtraction":"Addition")+"\" "
+",\"UnitsInStockAfterAdjustment\":\"" + AppHelper.formatQuantity( rs.getRoundedDouble("UnitsInStock")+((rs.getInt("Type")==1?-1:1)* rs.getRoundedDouble("Qty")) )+"\" "
 +",\"Remarks\":\"" +  AppHelper.escapeJson( rs.getString("Remarks")  )+"\" "
 +",\"WareHouse\":\"" +AppHelper.escapeJson(rs.getString("WareHouse"))+"\" "
 +",\"OfficeLocation\":\"" +AppHelper.escapeJson(rs.getString("OfficeLocation"))+"\" "
   +",\"UserID\":\"" +rs.getString("UserID")+"\" "
    +",\"UserStaffName\":\"" +AppHelper.escapeJson(sessionSettings.getUserFirstName(rs.getInt("UserID")))+"\" "
 );
AppHelper.append(htmlBody, "}");}//JSON

if(rpMode==8){
// Text columns pass through csvField. Numeric columns are written as raw doubles rather than
// formatted quantities, and the after value uses the same sign rule as the table.
AppHelper.append(htmlBody, ""+rs.getString("ID")+","+AppHelper.formatDateWithOffset(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), rs.getString("DateTime")+" "+rs.getString("DateTime_")) +","+rs.getString("StockID")+","+AppHelper.csvField(rs.getString("Material"))+","+rs.getString("RID")+","+ rs.getRoundedDouble("UnitsInStock") +","+rs.getRoundedDouble("Qty") +","+(rs.getInt("Type")==1?"Subtraction":"Addition")+","+ ( rs.getRoundedDouble("UnitsInStock")+((rs.getInt("Type")==1?-1:1)* rs.getRoundedDouble("Qty")) )+","+AppHelper.csvField( rs.getString("Remarks")  )+","+AppHelper.csvField(rs.getString("WareHouse"))+","+rs.getString("OfficeLocation")+","+rs.getString("UserID")+","+AppHelper.csvField(sessionSettings.getUserFirstName(rs.getInt("UserID"))));
AppHelper.append(htmlBody, "\n");
                    }       

}//while 
rs.refreshRows();
rs=null; 


// The HTML footer closes the table and adds the page selector and a total. The total is i, which
// counts only this page's rows.
if(rpMode==1 ){
AppHelper.append(htmlBody, "</tbody></table></div>");

//html page number output                                        
AppHelper.append(htmlBody, AppHelper.pageSelectDefault(sessionSettings, dbConnector, queryInfo, sql));
AppHelper.append(htmlBody, AppHelper.pagerTotalsHtml(sessionSettings, queryInfo,
        AppHelper.translate(sessionSettings, "Total") + " " + AppHelper.translate(sessionSettings, "Records"),
        AppHelper.formatQuantity((double) i)));
}//Tabular


if(rpMode==2){
// The XML totals element carries an empty Currency attribute and the page row count.
AppHelper.append(htmlBody, "<Totals Currency=\""+"" +"\" Name=\"Total Stock-Adjustment Records\" Value=\""+ AppHelper.formatQuantity((double) i)+"\"/>");
AppHelper.append(htmlBody, "</data>");
}//Export XML 



if(rpMode==3){ 
// Closes the records array and the outer object, with recordcount equal to the rows on this page.
AppHelper.append(htmlBody, "],\"recordcount\":\""+i+"\" "+"}"); 
                }//JSON


// In headless mode the CSV ends after its data rows, without the record-count line or the page
// selector.
if(rpMode==8 && !sessionSettings.headlessMode){//show record count and page navigation   		
AppHelper.append(htmlBody, "\nRecordCount:,"+i+"\n");
AppHelper.append(htmlBody, AppHelper.pageSelect(sessionSettings, dbConnector, queryInfo, sql));
                    }//CSV

 
  
break;//Tabular or xml or JSON

                        
// Modes 4 and 5 build no body and fall through to the common output call.
case 4:
case 5:
break;
//show form
default:
// The form header carries autosubmit as "1" when the request had a non-empty autosubmit value, and
// as empty otherwise.
AppHelper.writeFormHeader(htmlBody, sessionSettings, scriptName, new String[] { "autosubmit",   (AppHelper.hasText(AppHelper.getParamValue(request, "autosubmit")) ? "1" : "")});
AppHelper.writeRequestFields(request, htmlBody, sessionSettings);
AppHelper.appendCurrencySelectorOnly(htmlBody, sessionSettings, scriptName);

// Each filter field is pre-filled from its matching request parameter, so a resubmitted search
// keeps its values. The user picker always starts blank.
AppHelper.writeLocationPicker(htmlBody, sessionSettings,  (AppHelper.hasValue(AppHelper.getParamValue(request, "LocationID")) ? AppHelper.getTextParam(request, "LocationID") : ""),"130");
AppHelper.appendTextInput(htmlBody, sessionSettings, "ID", (AppHelper.hasValue(AppHelper.getParamValue(request, "ID")) ? AppHelper.getTextParam(request, "ID") : ""),AppHelper.translate(sessionSettings, "Stock Adjustment") + "-ID");
AppHelper.appendTextInput(htmlBody, sessionSettings, "StockID", (AppHelper.hasValue(AppHelper.getParamValue(request, "StockID")) ? AppHelper.getTextParam(request, "StockID") : ""),AppHelper.translate(sessionSettings, "Stock") + "-ID");

AppHelper.writePicker(htmlBody,sessionSettings,"warehousepicker","WareHouseID", (AppHelper.hasValue(AppHelper.getParamValue(request, "WareHouseID")) ? AppHelper.getTextParam(request, "WareHouseID") : ""),AppHelper.translate(sessionSettings, sessionSettings.getWareHouseLabel()), new String[]{});

AppHelper.writePicker(htmlBody,sessionSettings,"rawmaterialpicker","MaterialID", (AppHelper.hasValue(AppHelper.getParamValue(request, "MaterialID")) ? AppHelper.getTextParam(request, "MaterialID") : ""),AppHelper.translate(sessionSettings, sessionSettings.getMaterialLabel()), new String[]{});    
AppHelper.writePicker(htmlBody,sessionSettings,"userpicker","UserID", "",AppHelper.translate(sessionSettings, sessionSettings.getUserLabel())+"-ID", new String[]{});
AppHelper.writeSearchBox(htmlBody,sessionSettings,scriptName,4);

break;
                      
}//main

// Every mode ends in this one output call with the translated title, with rpMode passed along.
AppHelper.writeOutput(request, response, dbConnector, sessionSettings,
    AppHelper.translate(sessionSettings, "View " + sessionSettings.getMaterialLabel() + "-Stock Adjustments"),
    htmlBody, rpMode);
return;
                    
        }
	
        @Override
        public String getServletInfo() {
        return "RawM_StockAdjView";
    }// getServletInfo
	

}
