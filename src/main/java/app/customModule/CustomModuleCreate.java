/*
 * Serves a page that, in its default mode, draws a form for a new custom module (name, template
 * toggle, optional location, and optional per-user add, edit and delete rights). In modes 4 and 5
 * with the createtable flag set, it saves that module. Saving inserts a `shareddatabase` row under
 * a generated table name and reads back its insert ID. It then creates a table holding only an
 * auto-increment ID key and adds one `shareddatabase_users` row per selected user. After the
 * switch, AppHelper.writeOutput runs for every mode; results and errors reach the user through the
 * session's header and footer buffers.
 */
package app.customModule;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.Map;

/**
 * Create Custom Modules module
 */
@WebServlet(
    name = "CustomModule_Create",
    urlPatterns = {"/CustomModule_Create",  "/CustomModule_Create.jsp" }
)
public class CustomModuleCreate extends BaseServlet {

    /** 
 Creates mySQL table
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnector DB,SessionSettings session) {
        AppHelper.setScriptName(request, response, DB, session);
        // Checks the caller's access to module "43" before the form is drawn or anything is saved.
        AppHelper.checkModuleAccess(request, session, DB, "43", true);//permission
        // The script name is the form target and the prefix of the classes and IDs that the users
        // toggle in the form relies on.
        String scriptName = AppHelper.getScriptName(request);
        
        String pageBody="";
        StringBuilder sb = new StringBuilder();	
        // Any value other than 1 to 5 falls to the default branch, which draws the form; that form
        // posts rpMode 4 back here.
        int mode = AppHelper.getIntParam(request,  "rpMode");
        
       
        switch(mode) {
            // Modes 1 to 3 leave the buffer empty, so writeOutput gets an empty body.
            case 1:
            case 2:
            case 3:
                    break;
            // Modes 4 and 5 save only when the createtable flag is true; the form always sends it
            // as a hidden field with value 1.
            case 4:
            case 5:
                    //creating custom table
                    if(AppHelper.isTrueString(AppHelper.getParam(request, "createtable"))) {
                        try{
                    if (false) throw new SQLException();
                            // The token is checked before any write; if it throws, the generic
                            // catch below puts its message in the footer and nothing is saved.
                            AppHelper.checkCsrfToken(request, DB, session);
                            int UseTemplate = AppHelper.getIntValue(request, "UseTemplate");
                            String Description = AppHelper.getStringValue(request, "Description");
                            
                            // The location is written unquoted into the INSERT, so a null or empty
                            // result is replaced by 0 to keep the statement valid.
                            String LocationID=AppHelper.locationFilterValue(request, session, DB, "-1");
                            if(LocationID==null || LocationID.isEmpty()) LocationID = "0";
                            
                            
                            int UsersAttached = AppHelper.getIntValue(request, "UsersAttached");
                            // UserIDS stays the bare SQL keyword NULL unless users are chosen;
                            // then it becomes a quoted comma list, e.g. UIDs 3 and 7 give '3,7'.
                            String UserIDS="NULL";
                            String users[]=null;
                            if(UsersAttached==1) {
                                    //get users
                                    users = AppHelper.getParamValues(request, "A[]");
                                    
                                    // Choosing Yes but ticking nobody resets UsersAttached to 0,
                                    // so the row keeps UserIDS NULL and the per-user insert loop
                                    // is skipped.
                                    if(users !=null && users.length>0) {
                                        String arr=AppHelper.joinArray(",", users);
                                        UserIDS="'"+AppHelper.escapeSqlString(arr)+"'";
                                    } else {
                                        UsersAttached=0;
                                    }
                            }
                            
                            //generate a name for shared_database table
                            String tablename=AppHelper.substringRange("ds_"+AppHelper.randomToken(), 0, 12);
                            // The generated name is "ds_" plus the random token, cut to at most 12
                            // characters in total; the same name is stored here and used for
                            // CREATE TABLE, and ID NULL lets the database assign the key.
                            DB.executeUpdate("INSERT INTO `shareddatabase` set "
                                                    +"`ID`=NULL, "
                                                    +"`LocationID`="+LocationID+", "
                                                    +"`DateCreated`=UTC_TIMESTAMP()"
                                                    +", `TableName`='"+tablename+"'"
                                                    +", `Description`='"+AppHelper.escapeSqlString(Description)+"'"
                                                    +",`UserIDS` = "+UserIDS+""
                                                    +", `UseTemplate`="+UseTemplate+""
                                                    );
                            //get the id of the table
                            int TableID = DB.fetchLastInsertId();
                            // A zero insert ID stops the save before the table is created; the
                            // exception reaches the generic catch, which shows its message in the
                            // footer.
                            if (TableID ==0){
                                   throw new ConnectionException("Could Not Save Record");
                            }
                           // create the table
                            DB.executeUpdate("CREATE TABLE IF NOT EXISTS `"+tablename+"` ("
                                                        +"`ID` int unsigned NOT NULL auto_increment,"
                                                        +"PRIMARY KEY  (`ID`)"
                                                        +") ENGINE=InnoDB");
                            
			// This is true only when users is non-null and non-empty, because of the reset above.
			if(UsersAttached==1) {                            
	        	    for(String user: users){
                                // Entries that do not parse to a positive UID are skipped.
                                int UID = AppHelper.parseIntStripped(user);
                                if(UID>0){
	        	    		// The raw submitted value, not the parsed UID, builds these keys so
	        	    		// they match the checkbox names the form used, e.g. A7, E7 and D7 for
	        	    		// user 7; each ticked box sends 1.
	        	    		int a=AppHelper.getIntValue(request, "A"+user);
	        	    		int e=AppHelper.getIntValue(request, "E"+user);
	        	    		int d=AppHelper.getIntValue(request, "D"+user);
                                        // Each access row ties one user to the new module by
                                        // TableID and holds that user's add, edit and delete
                                        // flags.
                                        DB.executeUpdate("insert into `shareddatabase_users` set `TableID`="+TableID+",`UID`="+UID+",`A`="+a+",`E`="+e+",`D`="+d);			
	        	            }
                            }
                        }//end check for attached users
	        // Recording and logging run only when every write above succeeded, since any exception
	        // jumps straight to the catch blocks.
	        AppHelper.recordFormSubmission(request, DB, session);
                        AppHelper.logActivity(request, session, DB, AppHelper.translateForLog(session, "Created") + " " + AppHelper.translateForLog(session, "Custom Module") + " " + AppHelper.translateForLog(session, "with") + " ID:" + TableID);		
			// The success message carries a link and a script call that open the structure editor
			// for the new TableID, where fields are added next.
			session.setHeaderBuffer ("Custom Module with ID:"+TableID+" created"+ "<br/><a  href='CustomModule_StructureEdit.jsp?TableID="+TableID+"' title='Add/Remove Fields : "+Description+"'>"+AppHelper.translate(session, "Click here to add/remove fields in the module")+"</a>"
                                   +"<script> "
                                   + "pU.load_atag_url('CustomModule_StructureEdit.jsp?TableID="+TableID+"','Add/Remove Fields : "+Description+"');"
				   + "</script>");
		} catch (SQLException e) {
                    // SQL errors are logged with the last query run and this servlet's info string
                    // as their source.
                    AppHelper.logSqlError(DB.getLastQuery(), e, session, getServletInfo());
		} catch (Exception e) {
                    // Any other exception, including a failed CSRF check or the zero insert ID,
                    // shows only its message in the footer.
                    session.setFooterBuffer(e.getMessage());
		}                    
                    }//end creating
			
                    break;
                    
        default:
		    // The form posts rpMode 4, which the save branch above handles.
		    AppHelper.appendFormOpen(sb, session, scriptName, new String[]{"rpMode","4"});
                    AppHelper.appendHtml(sb,  "<input  type=\"hidden\" name=\"createtable\" value=\"1\"/>");
                    //Description of table
                    AppHelper.appendTextFieldMax(sb, session, "Description", "", AppHelper.translate(session, "Name"), 100);
                    //use_template
                    AppHelper.appendToggleCheckbox(sb, session, "UseTemplate", "1", "0", false, "Use Custom Template for record display", null);
                    //location attached
                    if(session.getMultiOfficeLocation() == 1) {
                        // The location hint and selector appear only for multi-office setups.
                        AppHelper.appendHtml(sb,  "<hr/><div class=\"callout callout-info\"><p>"+AppHelper.translate(session, "If the module is to be used only in a particular")+" "+session.getOfficeLocationLabel()+" "+AppHelper.translate(session, "then select it")+"</p></div>");
	        	AppHelper.appendLocationSelector(sb, session, "", "-1");
	        }
	        //attached users
                    AppHelper.appendHtml(sb, "<hr/><div class=\"callout callout-info\"><p>"+AppHelper.translate(session, "If the module is to be used only by specific")+" "+session.getUserLabel()+"s "+AppHelper.translate(session, "then specify all the allowed")+" "+session.getUserLabel()+"s "+AppHelper.translate(session, "and the actions they are allowed to do")+"</p></div>");
	        	
	        	// Changing the select hides every element with class scriptName+AddUsers and shows
	        	// the one whose ID ends in the chosen value; 0 shows an empty div and 1 shows the
	        	// user table.
	        	AppHelper.appendCategoryPickerWithValue(sb, session,  AppHelper.translate(session, "To be used by only specific")+" "+session.getUserLabel(),
	        			"<select class=\"form-control\"  name=\"UsersAttached\"  onchange=\" $('."+scriptName+"AddUsers').hide(); $('#"+scriptName+"AddUsers'+this.value).show();\" >" +
	        			"<option value=\"0\" selected >"+AppHelper.translate(session, "No")+"</option>" +
	        			"<option value=\"1\" > "+AppHelper.translate(session, "Yes")+"</option>" +
	        			"     </select>");
	        	
	        	AppHelper.appendHtml(sb,  "<div class=\""+scriptName+"AddUsers\" style=\"display:none;\" id=\""+scriptName+"AddUsers0\"></div>"
	        			+ "<div class=\""+scriptName+"AddUsers\" style=\"display:none;\" id=\""+scriptName+"AddUsers1\">");
	        	
	        	// Lists every user ordered by UID; DefaultReport.selectUsers supplies the rest of
	        	// the statement after SELECT.
	        	String tblColumns="SELECT "+DefaultReport.selectUsers(null);
	        	ResultSetWrapper rs = DB.query(tblColumns+" order by `UID` asc ");//get users and display them
                        AppHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
	        			+ "<thead><tr><th>"+AppHelper.translate(session, "Allowed")+"</th>"+
	        			"<th st=\"1\">ID</th>"+
	        			"<th st=\"0\">"+AppHelper.translate(session, "Name")+"</th>"+
	        			"<th>"+AppHelper.translate(session, "Add Records")+"</th>"+
	        			"<th>"+AppHelper.translate(session, "Edit Records")+"</th>"+
	        			"<th>"+AppHelper.translate(session, "Delete Records")+"</th>"+
	        			"</tr>"
	        			+ "</thead>" +
	        			"<tbody>" +
	        			"");
						        	
		        while(rs.next()) {	        	        
		        	
		        	// When ticked, each row posts its UID through A[]; it also posts flags named
		        	// A, E and D followed by the UID, which the save loop reads back per user.
		        	AppHelper.appendHtml(sb,  "<tr>"+
		        	"<td><input cbig=\"1\" type=\"checkbox\" name=\"A[]\" value=\""+rs.getString("UID")+"\"/></td>"+
		        	"<td>"+rs.getString("UID")+"</td>"+
		        	"<td>"+AppHelper.escapeHtml(rs.getString("FullName"))+"</td>"+
		        			
		        			
		        			"<td><input cbig=\"1\" type=\"checkbox\" name=\"A"+rs.getString("UID")+"\" value=\"1\"/></td>"+
		        			"<td><input cbig=\"1\" type=\"checkbox\" name=\"E"+rs.getString("UID")+"\" value=\"1\"/></td>"+
		        			"<td><input cbig=\"1\" type=\"checkbox\" name=\"D"+rs.getString("UID")+"\" value=\"1\"/></td>"+
		        			"</tr>"
	        			 );
		        }//end loop
		        
		        AppHelper.appendHtml(sb, "</tbody></table></div>");
	        	// Closes the AddUsers1 div opened before the table.
	        	AppHelper.appendHtml(sb, "</div>");
	        	AppHelper.appendFormClose(sb, session, scriptName);		    
	   }
                                                        
        // Runs for every mode, with either the empty or the filled buffer.
        AppHelper.writeOutput(request, response, DB, session, AppHelper.translate(session, "Custom Modules")+" - "+AppHelper.translate(session, "Create"), sb,mode);
    }



    // The returned name is passed as the source when SQL errors are logged.
    @Override
    public String getServletInfo() {
        return "CustomModule_Create";
    }
}
