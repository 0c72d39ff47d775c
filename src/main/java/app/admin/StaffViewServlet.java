/*
 * Renders the staff list page in one of several formats chosen by the rpMode request value. Modes
 * 1, 2, 3 and 8 build a filtered, paged staff query from request parameters and write its rows as
 * an HTML table, an XML document, a JSON object or CSV text. Modes 4 and 5 add nothing to the
 * buffer, and any other value produces the search form whose fields feed those same parameters. In
 * each mode, when visible staff custom fields exist, header keys are fetched once and the custom
 * columns are written after the fixed columns of each row. Every path ends by passing the buffer
 * and mode to writeOutput.
 */
package app.admin;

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

/**
 * Admin module servlet: StaffViewServlet — handles admin staff view records.
 */
@WebServlet(name = "Admin_StaffView", urlPatterns = {"/Admin_StaffView", "/Admin_StaffView.jsp"})
public class StaffViewServlet extends BaseServlet {

    @Override
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnector db,
            SessionSettings settings)
    {
        // The session is checked before module access, and both happen before any request value is
        // read.
        AppHelper.checkSession(request, response, settings, db);

        // Requires codes "153,173"; code 175 is tested separately below and only decides whether
        // the details link appears.
        AppHelper.checkModuleAccess2(request, settings, db, "153,173", true);
        String scriptName=AppHelper.getScriptName(request);

        String filterItem="", fil="";
        StringBuilder sb=new StringBuilder();    

        // Selects the output format; the switch below handles 1, 2, 3, 4, 5 and 8 explicitly, and
        // any other value falls to the search form.
        int rpmode=AppHelper.getIntParam(request,"rpMode");

        switch (rpmode) {
            // These modes leave sb empty, so writeOutput receives an empty body for them.
            case 4:
            case 5:
                break;
            case 8:
            case 1:
            case 2:
            case 3:
            {

                // These stay null unless custom fields are visible and the current mode's header
                // block fills them. writeResultColumns is reached only under that same condition.
                String[] keys=null, values=null;
                //accomodate extra custom fields
                boolean addCustomFields=AppHelper.hasVisibleCustomFields("staff",55, null, request,sb, settings, db); //fetch custom fields

                String officeLcationId = AppHelper.locationFilterValue(request, settings, db, "173");

                // Each filter follows the same pattern: its presence is tested with
                // getRequestValue and its value is read with getParamValue. A missing parameter
                // stays "", which the isNotBlank checks below then skip.
                String empNo="";
                if(AppHelper.isNotNullString(     AppHelper.getRequestValue(request,"ID") )){
                    empNo=AppHelper.getParamValue(request,"ID");
                }            
                String status="";
                if(AppHelper.isNotNullString(   AppHelper.getRequestValue(request,"Status") )){
                    status=AppHelper.getParamValue(request,"Status");
                }

                String deptid="";
                if(AppHelper.isNotNullString( AppHelper.getRequestValue(request,"DeptID") )){
                    deptid=AppHelper.getParamValue(request,"DeptID");
                }


                String level="";
                if(AppHelper.isNotNullString(   AppHelper.getRequestValue(request,"Level") )){
                    level=AppHelper.getParamValue(request,"Level");
                }

                String mobileNumber="";
                if(AppHelper.isNotNullString(     AppHelper.getRequestValue(request,"MobileNumber") )){
                    mobileNumber=AppHelper.getParamValue(request,"MobileNumber");
                }

                String firstname="";
                if(AppHelper.isNotNullString(   AppHelper.getRequestValue(request,"FirstName") )){
                    firstname=AppHelper.getParamValue(request,"FirstName");
                }

                String lastname="";
                if(AppHelper.isNotNullString(    AppHelper.getRequestValue(request,"LastName") )){
                    lastname=AppHelper.getParamValue(request,"LastName");
                }
                String email="";
                if(AppHelper.isNotNullString(    AppHelper.getRequestValue(request,"ExMail") )){
                    email=AppHelper.getParamValue(request,"ExMail");
                }


                // Combines the request filters with the location restrictions. Keys use the same
                // names as the query servlet's conditions and go to
                // DefaultReport.selectStaffWithCustom; only non-blank values are added.
                Map conditionMap= new HashMap();

                if(AppHelper.isNotBlank(empNo)) {
                    conditionMap.put("ID", empNo);
                }
                if(AppHelper.isNotBlank(status)) {
                    conditionMap.put("Status", status);
                }
                if(AppHelper.isNotBlank(officeLcationId)) {
                    conditionMap.put("LocationID", officeLcationId);
                }
                if(AppHelper.isNotBlank(settings.allowedLocations)) {
                    conditionMap.put("LocationIDs", settings.allowedLocations);
                }
                if(AppHelper.isNotBlank(deptid)) {
                    conditionMap.put("DeptID", deptid);
                }
                if(AppHelper.isNotBlank(level)) {
                    conditionMap.put("Level", level);
                }

                if(AppHelper.isNotBlank(firstname)) {
                    conditionMap.put("FirstName", firstname);
                }

                if(AppHelper.isNotBlank(lastname)) {
                    conditionMap.put("LastName", lastname);
                }

                if(AppHelper.isNotBlank(email)) {
                    conditionMap.put("ExMail", email);
                }
                if(AppHelper.isNotBlank(mobileNumber)) {
                    conditionMap.put("MobileNumber", mobileNumber);
                }
                

                // The pager supplies the select prefix placed right after SELECT and the limit
                // clause appended last.
                QueryInfo queryInfo=AppHelper.createPager(request, settings);   
                // fil is the base select. rec then adds the custom-field clause, ORDER BY ID and
                // finally the limit, because the limit has to come after the ordering.
                fil="SELECT "+queryInfo.getSelectPrefix()+DefaultReport.selectStaffWithCustom(conditionMap);
                String rec=fil+AppHelper.buildCustomFieldClause("staff", 4, null, request, sb, settings, db);
                rec+=" order by `ID` ASC";
                rec+=" "+queryInfo.limitClause;

                ResultSetWrapper rs =db.query(rec);

                // rec_num counts the rows on this page and becomes the SN value. allIdsString
                // starts as "-1", so ids appended with a leading comma give, for example,
                // "-1,4,9".
                String pagenavXml; int rec_num=0; 
                StringBuilder allIdsString=new StringBuilder("-1");

                // Receives the complete paged SQL text, the same string later passed to the
                // page-navigation builders.
                AppHelper.computeTotals(settings, db,queryInfo, rec);



                // The HTML header adds the location column only when multi-office location is 1;
                // row cells use the same test, so the columns line up.
                if(rpmode==1){                 
                    AppHelper.appendText(sb,
                            "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + ""
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">"+AppHelper.translate(settings, "Status")+"</th>"
                            + "<th st=\"2\">"+AppHelper.translate(settings, "Name")+"</th>"
                            + "<th st=\"0\">"+AppHelper.translate(settings, "Designation")+"</th>"
                            + "<th st=\"0\">"+AppHelper.translate(settings, "Level")+"</th>"
                            + "<th  st=\"0\">"+settings.getDepartmentLabel()+"</th>"
                            + "<th st=\"0\">"+AppHelper.translate(settings, "Mobile Number")+"</th>"
                            + "<th st=\"0\">"+AppHelper.translate(settings, "EMail")+"</th>"
                            +((settings.getMultiOfficeLocation()==1 ) 
                            ? "<th st=\"0\">"+AppHelper.translate(settings, settings.getOfficeLocationLabel())+"" +
                            "</th>":"")                                
                            + "");

                    if(addCustomFields){ 
                        // Each format fetches its custom headers with its own code (52 here, 51
                        // for XML, 50 for JSON, 53 for CSV); headers[0] become keys and headers[1]
                        // become values for the row writer.
                        String[][] headers = AppHelper.customFieldHeaders("staff", 52, null, request, sb, settings, db);
                        keys = headers[0];
                        values = headers[1];            
                    }

                    AppHelper.appendText(sb, "</tr></thead><tbody>");
                }    


                // Opens the <data> root with page navigation and the multi-office flag; the Totals
                // element and the closing tag are written after the loop.
                if(rpmode==2){                 
                    pagenavXml = AppHelper.buildPageNavXml(settings, db, queryInfo, rec);
                    AppHelper.appendText(sb, "<data>"+pagenavXml+
                            "<MO>"+settings.getMultiOfficeLocation()+"</MO>");

                    if(addCustomFields){
                        String[][] headers = AppHelper.customFieldHeaders("staff", 51, null, request, sb, settings, db);
                        keys = headers[0];
                        values = headers[1];                
                    }
                }

                if(rpmode==3){  
                    String pagenav=AppHelper.buildPageNavJson(settings, db, queryInfo, rec);
                    // Opens the JSON object and its records array; the navigation text is spliced
                    // directly after the status member, and the array is closed after the loop.
                    AppHelper.appendText(sb, "{\"status\":\"1\""+pagenav+",\"records\":[");

                    if(addCustomFields){ 
                            String[][] headers = AppHelper.customFieldHeaders("staff", 50, null, request, sb, settings, db);
                        keys = headers[0];
                        values = headers[1];                
                    }
                }


                if(rpmode==8){ 
                    // Twelve fixed column names in the same order as each CSV row below; custom
                    // headers are appended before the line break.
                    AppHelper.appendText(sb, "ID,Status,LocationID,Location,Dept,Level,Designation,MobileNumber,Title,FirstName,LastName,ExMail");
                    if(addCustomFields){ 
                        String[][] headers = AppHelper.customFieldHeaders("staff", 53, null, request, sb, settings, db);
                        keys = headers[0];
                        values = headers[1];            
                    }
                    AppHelper.appendText(sb, "\n");
                }


                int userstartdate=0;
                int userdept=0;

                //determine permissions
                boolean userCanEdit=false;
                // The edit link is tied to codes "172,174" and the details link to 175, each
                // decided once before the loop rather than per row.
                if (settings.isAccessAllowedCsv("172,174")) {
                    userCanEdit=true;
                }
                boolean userCanView=false;
                if(settings.isAccessAllowed(175)){
                    userCanView=true;
                }


                while(rs.next()){
                    rec_num++;
                    // Each HTML row carries the ID with optional details and edit links, a check
                    // or cross icon for Status equal to 1 or not, and escaped text cells. The SMS
                    // and mail links appear only when the number or address is non-blank.
                    if(rpmode==1){
                        // IDs are collected only in HTML mode, for the bulk SMS and email forms
                        // after the table.
                        allIdsString.append(",").append(rs.getString("ID"));
                        AppHelper.appendText(sb, "<tr><td>\t"
                                +rs.getString("ID")+""
                                +((userCanView ) ?
                                (  "<a href=\"Admin_StaffDetails.jsp?_durl=1&ID="+
                                rs.getString("ID")+"\"" +
                                " title=\"Details of  "+settings.getStaffLabel()+" with ID:"+rs.getString("ID")+"\">" +
                                "<i class=\"taskicon fa fa-info-circle\"/>"+
                                "</a>") : "")                               
                                + ((userCanEdit )
                                ?  ("<a href=\"Admin_StaffEdit.jsp?_durl=1&ID="+
                                rs.getString("ID")+"\"" +
                                " title=\"Edit "+settings.getStaffLabel()+" with ID:"+rs.getString("ID")+"\">"+
                                "<i class=\"taskicon fa fa-pencil\"/></a>"):"")+"\t</td>"
                                + "       <td>"+ ((rs.getInt("Status")==1) 
                                ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                                : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
                                + "</td>"
                                + "<td>"+AppHelper.escapeHtmlNumeric(rs.getString("Title"))+" "+AppHelper.escapeHtmlNumeric(rs.getString("FirstName"))+" "+AppHelper.escapeHtmlNumeric(rs.getString("LastName"))+"</td>"
                                + "\t\t<td>"+AppHelper.escapeHtmlNumeric(rs.getString("Designation"))+"</td>\t\n"
                                + "   "
                                + "<td>"+ AppHelper.escapeHtmlNumeric(rs.getString("LevelDescription"))+"</td>"
                                + "<td>"+ AppHelper.escapeHtmlNumeric(rs.getString("Depts"))+"</td>"
                                + "<td>"+((AppHelper.isNotBlank(rs.getString("MobileNumber"))       ) 
                                ? "<a href=\"User_SMS.jsp?To="+AppHelper.escapeHtmlNumeric(rs.getString("MobileNumber"))
                                +"\" title=\""+AppHelper.translate(settings, "Send SMS to")+" "+AppHelper.translate(settings, settings.getStaffLabel())+": "
                                +AppHelper.escapeHtmlNumeric(rs.getString("FirstName"))+" "+AppHelper.escapeHtmlNumeric(rs.getString("LastName"))+"\">"
                                +AppHelper.escapeHtmlNumeric(rs.getString("MobileNumber"))+"</a>":"")+"</td>"
                                + "<td>"+((AppHelper.isNotBlank(rs.getString("ExMail"))   ) 
                                ? "<a href=\"User_Mail.jsp?To="+AppHelper.escapeHtmlNumeric(rs.getString("ExMail"))
                                +"\" title=\""+AppHelper.translate(settings, "Send Mail to")+" "+AppHelper.translate(settings, settings.getStaffLabel())+": "
                                +AppHelper.escapeHtmlNumeric(rs.getString("FirstName"))+" "+AppHelper.escapeHtmlNumeric(rs.getString("LastName"))+"\">"
                                +AppHelper.escapeHtmlNumeric(rs.getString("ExMail"))+"</a>":"")+"</td>"
                                + ((settings.getMultiOfficeLocation()==1 ) ? "<td>" +AppHelper.escapeHtmlNumeric(rs.getString("OfficeLocation"))+"</td>" : "")
                                + "");
                    }

                    // One Result element per row, with SN counting from 1 within the page and text
                    // values escaped for markup.
                    if(rpmode==2){   
                        AppHelper.appendText(sb, "<Result"
                                + " SN=\""+rec_num+"\" "
                                + "ID=\""+rs.getString("ID")+"\" "

                                + "Status=\""+rs.getString("Status")+"\" "
                                + "LocationID=\""+rs.getString("LocationID")+"\" "
                                + "Location=\""+ AppHelper.escapeHtmlNumeric(rs.getString("OfficeLocation"))+"\" "
                                
                                + "Dept=\""+ AppHelper.escapeHtmlNumeric(rs.getString("Depts"))+"\" "
                                + "Level=\""+ AppHelper.escapeHtmlNumeric(rs.getString("LevelDescription"))+"\" "
                                + "Designation=\""+ AppHelper.escapeHtmlNumeric(rs.getString("Designation"))+"\" "
                                + "MobileNumber=\""+AppHelper.escapeHtmlNumeric(rs.getString("MobileNumber"))+"\" "
                                + "Title=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Title") ) +   "\" "
                                + "FirstName=\""+   AppHelper.escapeHtmlNumeric(rs.getString("FirstName"))+"\" "
                                + "LastName=\""+  AppHelper.escapeHtmlNumeric(rs.getString("LastName"))+"\" "
                                + "ExMail=\""+  AppHelper.escapeHtmlNumeric(rs.getString("ExMail"))+"\" "
                                + ">"
                                + "\t");
                    }
                    if(rpmode==3){                       
                        // A comma is written before every object except the first, because rec_num
                        // is 1 on the first row; this gives "[{...},{...}]".
                        AppHelper.appendText(sb, (rec_num==1?"":",")
                                +"{"
                                + "\"SN\":\""+rec_num+"\" "
                                + ",\"ID\":\""+rs.getString("ID")+"\" "

                                + ",\"Status\":\""+rs.getString("Status")+"\" "
                                
                                + ",\"LocationID\":\""+rs.getString("LocationID")+"\" "
                                + ",\"Location\":\""+ AppHelper.escapeJsString(rs.getString("OfficeLocation"))+"\" "
                                
                                + ",\"Dept\":\""+  AppHelper.escapeJsString(rs.getString("Depts"))+"\" "
                                + ",\"Level\":\""+  AppHelper.escapeJsString(rs.getString("LevelDescription"))+"\" "
                                + ",\"Designation\":\""+ AppHelper.escapeJsString(rs.getString("Designation"))+"\" "
                                + ",\"MobileNumber\":\""+AppHelper.escapeJsString(rs.getString("MobileNumber"))+"\" "
                                + ",\"Title\":\"" + AppHelper.escapeJsString( rs.getString("Title")) +   "\" "
                                + ",\"FirstName\":\"" + AppHelper.escapeJsString( rs.getString("FirstName")) +   "\" "
                                + ",\"LastName\":\""+  AppHelper.escapeJsString(rs.getString("LastName"))+"\" "
                                + ",\"ExMail\":\""+  AppHelper.escapeJsString(rs.getString("ExMail"))+"\" "
                                + "");
                    }
                    if(rpmode==8){ 
                        // ID, Status, LocationID and MobileNumber are written as they are; the
                        // other text columns go through csvField.
                        AppHelper.appendText(sb, "" + rs.getString("ID")  + ","
                                + "" + rs.getString("Status")  + ","
                                + "" + rs.getString("LocationID")  + ","
                                + "" + AppHelper.csvField( rs.getString("OfficeLocation")  )+ ","
                                   + "" + AppHelper.csvField( rs.getString("Depts"))     + ","
                                  + "" + AppHelper.csvField( rs.getString("LevelDescription"))   + ","
                                   + "" + AppHelper.csvField( rs.getString("Designation"))  + ","
                                 + "" + rs.getString("MobileNumber")   + ","
                                 + "" + AppHelper.csvField( rs.getString("Title"))      + ","
                                + "" + AppHelper.csvField( rs.getString("FirstName"))  + ","
                                + "" + AppHelper.csvField( rs.getString("LastName"))    + ","
                                + "" + AppHelper.csvField( rs.getString("ExMail"))  
                                + "");
                    }

                    // Custom columns are written after the fixed ones and before the closing steps
                    // below, so moving this call would put the values outside the row element.
                    if(addCustomFields){ 
                        AppHelper.writeResultColumns(settings, sb, rpmode, rs, keys, values);
                    }  
                    // Each format closes its row here, after any custom columns.
                    if(rpmode==1){ AppHelper.appendText(sb, "</tr>");  }
                    if(rpmode==2){ AppHelper.appendText(sb, "</Result>"); }
                    if(rpmode==3){ AppHelper.appendText(sb, "}"); } 
                    if(rpmode==8){ AppHelper.appendText(sb, "\n"); } 
                }


                // Closes the table, then adds the page selectors and a total that counts only the
                // rows on this page.
                if(rpmode==1){
                    AppHelper.appendText(sb, "</tbody></table></div>");
                    AppHelper.appendText(sb, AppHelper.pageSelectDefault(settings, db, queryInfo, rec) );//add page select boxes as you see fit

                    AppHelper.appendText(sb, AppHelper.pagerTotalsHtml(settings, queryInfo, 
                            AppHelper.translate(settings, "Total")+" "+AppHelper.translate(settings, "Records"),AppHelper.formatMoney(((double)rec_num))));


                    // "-1" is two characters long, so this holds only when at least one ID was
                    // appended, meaning the page had rows.
                    if(allIdsString.length()>2){
                        AppHelper.appendText(sb, 
                                "<form targetcontainer=\"1\" method=\"post\" action=\"User_SMS.jsp\" dataType=\"html\" "
                                + "class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDSTAFF\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + allIdsString + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND SMS TO THESE RECORDS \" class=\"btn btn-primary\" />"
                                + "             </form>" +    
                                "             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" action=\"User_Mail.jsp\" "
                                + "class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDSTAFF\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + allIdsString + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND EMAIL TO THESE RECORDS\" class=\"btn btn-primary\" />"
                                + "             </form>");
                    }
                }

                if(rpmode==2){  
                    // The XML total is this page's row count formatted through formatMoney, and it
                    // is followed by the closing root tag.
                    AppHelper.appendText(sb, "<Totals TotalUsers=\"" + AppHelper.formatMoney ( ((double)rec_num)  )     + "\"/>"
                            + "</data>");
                }
                
                if(rpmode==3){
                    // Closes the records array; recordcount is the number of rows on this page.
                    AppHelper.appendText(sb, "],\"recordcount\":\""+rec_num+"\" }");
                }
                
                
                if(rpmode==8){
                    // In headless mode, the trailing record count and navigation lines are left
                    // off, so the output is just the header and the data rows.
                    if(!settings.headlessMode){
                        AppHelper.appendText(sb, "\nRecordCount:,"+rec_num+"\n");
                        AppHelper.appendText(sb, AppHelper.buildPageNavCsv(settings, db, queryInfo, rec));        
                    }
                }

                // Called once the loop has read every row of the result.
                rs.refreshRows();
                break;
            }
            // Builds the search form. Its field names match the parameters read in the data modes
            // (ID, Status, MobileNumber, FirstName, LastName, ExMail, plus location and
            // department), so submitting it drives those filters.
            default:
            {
                //each page should have a search feature

                AppHelper.searchBox(sb, settings,  scriptName);

                // Uses its own code here and, when true, splits the form into two columns, with
                // the custom-field inputs in the second column.
                boolean addCustomFields=AppHelper.hasVisibleCustomFields("staff",22, null, request,sb, settings, db);

                if(addCustomFields){ 
                    AppHelper.appendText(sb, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                AppHelper.appendHiddenInput(sb, settings, "ID",                AppHelper.translate(settings, settings.getStaffLabel())+"-ID");
                // "Any" sends an empty value that adds no filter; "Enabled" is preselected when
                // the HideDisabledRecordsinViews setting is 1.
                String d="<select class=\"form-control\" name=\"Status\"><option value=\"\">"+AppHelper.translate(settings, "Any")+"</option>"
                        + "<option value=\"1\" "+(settings.getSettingInt("HideDisabledRecordsinViews")==1?"selected":"")
                        +" >"+AppHelper.translate(settings, "Enabled")+"</option>"
                        + "<option value=\"0\" >"+AppHelper.translate(settings, "Disabled")+"</option></select>"+"";
                AppHelper.writeFormGroup(sb, settings,  AppHelper.translate(settings, "Status"), d);

                // The location selector uses the same code "173" that locationFilterValue reads in
                // the data modes.
                AppHelper.addLocationOnChange(sb, settings, "173");
                AppHelper.addEmptyDeptSelect(sb, settings);
                AppHelper.addEmptyTimeField(sb, settings);
                AppHelper.appendHiddenInput(sb, settings, "MobileNumber",         AppHelper.translate(settings, "Mobile Number"));
                AppHelper.appendHiddenInput(sb, settings, "FirstName",             AppHelper.translate(settings, "First Name"));
                AppHelper.appendHiddenInput(sb, settings, "LastName",             AppHelper.translate(settings, "Last Name"));
                AppHelper.appendHiddenInput(sb, settings, "ExMail",                AppHelper.translate(settings, "EMail"));


                if(addCustomFields){ 
                    AppHelper.appendText(sb, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    AppHelper.renderCustomFieldsForTable("staff", 2, null, request, sb, settings, db);
                    AppHelper.appendText(sb, "</div></div>");
                }
                   
                // Passes mode 4 to the search-box helper.
                AppHelper.dataSearchBoxWithMode(sb, settings,  scriptName,4);
                break;
            }
        }


        // Every branch reaches this call; the title is "View" plus the staff label plus "(s)", and
        // rpmode is passed so output can be written for the chosen format.
        AppHelper.writeOutput(request, response, db, settings, 
                AppHelper.translate(settings, "View")+ " "+ settings.getStaffLabel()+"(s)", sb, rpmode);
    }


    @Override
    public String getServletInfo() {
        // Matches the servlet name in the WebServlet annotation.
        return "Admin_StaffView";
    }
}
