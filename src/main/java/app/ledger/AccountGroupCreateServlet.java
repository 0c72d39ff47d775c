/*
 * Registers a new general account group in two steps. With any rpMode other than 1, 2, 4 or 5, the
 * servlet renders a form whose account-type dropdown is filled from the accounttypes table. That
 * form posts back with rpMode 4, which inserts a row into accountgroups. The insert branch checks
 * the CSRF token and requires a group name, then records the submission, logs the new ID and sets
 * a confirmation in the header buffer; failure messages go to the footer buffer. Every path ends
 * in the shared output writer.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Account_Group_Create
 *
 */
@WebServlet(name = "Account_Group_Create", urlPatterns = {"/Account_Group_Create", "/Account_Group_Create.jsp"})
public class AccountGroupCreateServlet extends AccountingReport {

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

    AppHelper.checkSession(request, response, settings, db);
    // Module code "509" is also checked by the edit servlet, so both pages depend on the same
    // access right.
    AppHelper.checkModuleAccess(request, settings, db, "509", true);
      
String theScript = AppHelper.getScriptName(request);

StringBuilder bufferView = new StringBuilder();
// rpMode picks the branch: 4 or 5 performs the insert, 1 and 2 leave the body empty, and any other
// value shows the form.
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
String theGroupName = AppHelper.getStringParam(request, "GroupName");
String theAccountType = AppHelper.getStringParam(request, "AccountType");
// A blank group name stops the request before any database write, and the generic catch below
// turns this message into the footer text.
if(AppHelper.isBlank(theGroupName)){ throw new ConnectionException(AppHelper.translate(settings, "GroupName") + " " + AppHelper.translate(settings, "not provided"));}

db.executeUpdate("INSERT INTO `accountgroups` set `ID` = NULL,`GroupName` ='" + theGroupName + "'" + ",`AccountType` ='" + theAccountType + "'");
// The generated key is read straight after the insert, so no other statement should run on db
// between these two calls.
int theID = db.fetchLastInsertId();

AppHelper.recordSubmission(request, db, settings);

AppHelper.logActivity(request, settings, db, AppHelper.translateOrDefault(settings, "Registered") + " " +AppHelper.translateOrDefault(settings, "General Account Group")+ " " + AppHelper.translateOrDefault(settings, "with") + " ID:" + theID);
settings.setHeaderBuffer(AppHelper.translate(settings, "General account group") + " " +AppHelper.translate(settings, "with") +" ID: " +theID+ " " +AppHelper.translate(settings, "registered"));
}catch(SQLException ex){
AppHelper.logQueryError(db.getLastQuery(), ex, settings,getServletInfo());
}
catch(Exception e){
  // Any non-SQL failure, including the blank-name check, is reported by putting the exception
  // message in the footer buffer instead of rethrowing it.
  settings.setFooterBuffer(e.getMessage());
}
// This runs after success and failure alike, so every insert request appends a reply to the body.
AppHelper.appendReply( bufferView, settings, null);
	}
		break;
	default:{
//<editor-fold defaultstate="collapsed" desc="HTML FORM">
AppHelper.writeFormHeader(bufferView, settings, theScript, "rpMode", "4");
          
AppHelper.writeLabeledFormGroupStart(bufferView, settings, AppHelper.translate(settings, "Account Type"));
AppHelper.appendHtml(bufferView, "<select class=\"form-control\" required name=\"AccountType\" >");
ResultSetWrapper rs = db.query("SELECT * FROM `accounttypes` order by `BaseType` asc");
while(rs.next()){
// Each option submits the TypeID as AccountType, which is the value stored with the new group.
AppHelper.appendHtml(bufferView, "<option value=\"" + rs.getString("TypeID") + "\">" + rs.getString("TypeName") + "</option>");
}
rs.refreshRows();
AppHelper.appendHtml(bufferView, "</select>");
          
AppHelper.writeFormGroupEnd(bufferView, settings);

AppHelper.appendTextField(bufferView, settings, "GroupName", "", AppHelper.translate(settings, "Group-Name"));
AppHelper.appendFooter(bufferView, settings, theScript);

//</editor-fold>
	}
		break;
	}

	//send output
	String pageTitle = AppHelper.translate(settings, "Create") + " " + AppHelper.translate(settings, "General Account Group");
	AppHelper.writeOutput(request, response, db, settings, pageTitle, bufferView, theMode);

}


   /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Account_Group_Create";
    }

}
