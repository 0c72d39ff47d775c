/*
 * Renames an existing account group in two steps. Without mode 4 or 5, it loads the row named by
 * the ID parameter and renders a form with the ID read-only and the name editable. That form posts
 * back with rpMode 5. The update branch checks the CSRF token and requires both ID and group name.
 * It then changes only GroupName, records the submission, logs the action and sets a confirmation
 * in the header buffer; failures go to the footer buffer. The account type chosen at creation is
 * neither shown nor changed here.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Account_Group_Edit
 *
 */
@WebServlet(name = "Account_Group_Edit", urlPatterns = {"/Account_Group_Edit", "/Account_Group_Edit.jsp"})
public class AccountGroupEditServlet extends BaseServlet {

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

    AppHelper.checkSession(request, response, settings, db);
    AppHelper.checkModuleAccess(request, settings, db, "509", true);
      
String theScript = AppHelper.getScriptName(request);

StringBuilder bufferView = new StringBuilder();
int theMode = AppHelper.getIntParam(request,"rpMode");
switch(theMode){
	case 1:{
}
	break;
	case 2:{
	}
		break;
	case 4:
	case 5:{
try{
if (false) throw new SQLException();
AppHelper.checkCsrfToken(request, db, settings);
String theID = AppHelper.getStringParam(request, "ID");
String theGroupName = AppHelper.getStringParam(request, "GroupName");
// The ID is checked before the name, so when both are missing only the record-ID message is
// reported.
if(AppHelper.isBlank(theID)){ throw new ConnectionException(AppHelper.translate(settings, "Record") + "-ID " + AppHelper.translate(settings, "not provided"));}
if(AppHelper.isBlank(theGroupName)){ throw new ConnectionException(AppHelper.translate(settings, "Account GroupName") + " " + AppHelper.translate(settings, "not provided"));}


// Nothing here checks how many rows changed, so the confirmation below is set whether or not the
// ID matched a row.
db.executeUpdate("update  `accountgroups` set  `GroupName`='" + theGroupName + "'" + "  where `ID`='" + theID + "'");

AppHelper.recordSubmission(request, db,settings);

AppHelper.logActivity(request, settings, db, AppHelper.translateOrDefault(settings, "Updated") + " " +AppHelper.translateOrDefault(settings, "Account Group")+ " " + AppHelper.translateOrDefault(settings, "with") + " ID:" + theID);
// The confirmation repeats the submitted ID string as given, not a value read back from the
// database.
settings.setHeaderBuffer(AppHelper.translate(settings, "Account Group") + " " +AppHelper.translate(settings, "with") +" ID: " +theID+ " " +AppHelper.translate(settings, "updated"));
}catch(SQLException ex){
AppHelper.logQueryError(db.getLastQuery(), ex, settings,getServletInfo());
}
catch(Exception e){
  settings.setFooterBuffer(e.getMessage());
}
AppHelper.appendReply( bufferView, settings, null);
	}
		break;
	default:{
//<editor-fold defaultstate="collapsed" desc="HTML FORM">
String theID = AppHelper.getStringParam(request, "ID");
ResultSetWrapper rs = db.query("SELECT * FROM `accountgroups` where `ID`='" + theID + "'");
// The cursor is advanced once and the fields below read that first row, so the form expects the ID
// parameter to name an existing group.
rs.next();

// Posting with rpMode 5 sends the submission to the shared 4/5 update branch.
AppHelper.writeFormHeader(bufferView, settings, theScript, "rpMode", "5");

AppHelper.appendReadOnlyField(bufferView, settings, "ID", rs.getString("ID"), "ID");
AppHelper.appendTextField(bufferView, settings, "GroupName", rs.getString("GroupName"), AppHelper.translate(settings, "Account GroupName"));
AppHelper.appendFooter(bufferView, settings, theScript);
// This is called only after every field has been read from rs.
rs.refreshRows();

//</editor-fold>
	}
		break;
	}

	//send output
	String pageTitle = AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, "Account Group");
	AppHelper.writeOutput(request, response, db, settings, pageTitle, bufferView, theMode);

}


   /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Account_Group_Edit";
    }

}
