/*
 * Shows one of the user's e-mail templates, found by ID and limited to rows whose SenderID is the
 * session user. Without a getbody parameter it renders a small table with the creation time, ID,
 * name, Edit and Use links and an empty messageview element; with getbody it outputs only the
 * template body read from its stored file. Modes 1 to 5 produce no content.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_Details", urlPatterns = {"/User_MailTemplate_Details","/User_MailTemplate_Details.jsp"})
public class MailTemplateDetailsServlet extends BaseServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector database, SessionSettings session) {
        AppHelper.checkSession(request, response, session, database);
        AppHelper.checkModuleAccess(request, session, database, "82", true);
        AppHelper.getScriptName(request);

        String accessCsv = "";
        StringBuilder finalOut = new StringBuilder();
        int pageMode = WebUtils.getIntParam(request, "rpMode");

        switch (pageMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // without "getbody" the details table is rendered, with it only the stored body
                ResultSetWrapper result;
                // A blank or missing getbody selects the table view; any non-blank value selects
                // the raw body.
                if (WebUtils.isBlank(WebUtils.getRequestValue(request, "getbody"))) {
                    String ID = WebUtils.getRawParam(request, "ID");

                    // The SenderID condition means another user's template ID finds no row.
                    result = database.query("SELECT * FROM "
                            + "`mailtemplate`"
                            + " where `SenderID`=" + session.getUserId() + " and `ID`='" + escapeSql(ID) + "'");
                    // Only the first matching row is read.
                    result.next();
                    // The Use link passes the template ID as TID and its name as Subject to
                    // User_Mail.jsp; the Edit link opens the edit page for the same ID.
                    WebUtils.appendString(finalOut,
                            "<table class=\"table\" ><tr><td>" + AppHelper.translate(session, "Date/Time Created") + ": </td><td><span >   " + result.getString("DateTime") + "</span>   <a href=\"User_MailTemplate_Edit.jsp?_durl=1&ID=" + result.getString("ID") + " \" title=\"Edit this template\">" + AppHelper.translate(session, "Edit") + "</a> <a href=\"User_Mail.jsp?TID=" + result.getString("ID") + "&Subject=" + result.getString("Name") + " \" title=\"Use this template\">" + AppHelper.translate(session, "Use") + "</a> </td></tr>"
                                    + "<tr><td>ID:</td><td><span >   " + result.getString("ID") + "</span></td></tr>"
                                    + "<tr class=\"od\"><td>" + AppHelper.translate(session, "Name") + ": </td><td><span >   " + result.getString("Name") + "</span></td></tr>"
                                    + "<tr><td>" + AppHelper.translate(session, "Body") + ": </td><td><div  class=\"messageview\"></div></td></tr>"
                                    + "</table>");
                    result.refreshRows();
                } else {
                    String ID = WebUtils.getRawParam(request, "ID");
                    // The same owner-restricted lookup as above, needed here to learn the stored
                    // file name.
                    result = database.query("SELECT * FROM "
                            + "`mailtemplate`"
                            + " where `SenderID`=" + session.getUserId() + " and `ID`='" + escapeSql(ID) + "'");
                    result.next();
                    // The file path is ClientResPath, then "/ClientRes/", then the stored Path,
                    // matching where the create page wrote the body.
                    WebUtils.appendFileContent(finalOut, session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + result.getString("Path"));
                    result.refreshRows();
                }
                break;
        }
        AppHelper.writeOutput(request, response, database, session, AppHelper.translate(session, "Email Template Details"), finalOut, pageMode
        );
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes so the value stays inside the quoted ID literal;
        // a'b becomes a''b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name labels SQL errors logged by this page.
        return "IMail_sentdetails";
    }
}
