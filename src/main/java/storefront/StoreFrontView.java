/*
 * Lists every store-front configuration as an HTML table, followed by a record count. Each row
 * shows its ID with optional edit and delete links, its public URL, its location, the owning user
 * and the contact details. All rows of storefront_config are read in a single pass, with no paging
 * or filters, and the page is written through writeOutput.
 */
package storefront;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name="SF_View", urlPatterns={"/SF_View", "/SF_View.jsp"})
public class StoreFrontView extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // Module code 254 allows viewing; the edit and delete icons also need permission 253,
        // which is checked for each row.
        AppHelper.checkModuleAccess(request, session, db, "254", true);

        String scriptName = AppHelper.getScriptName(request);
        String html_template;
        StringBuilder html = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // The query has no WHERE or ORDER BY clause, so whichever row the database returns first
        // is the one given the root URL.
        ResultSetWrapper RS = db.query("select * from `storefront_config`");

        int sn = 0;

        html_template = "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">LID</th><th st=\"0\">"
        		+AppHelper.translate(session, "URL")+"</th>"
        		+ "<th st=\"0\">"+session.getOfficeLocationLabel()+"</th>"
    			+ "<th st=\"0\">"+session.getUserLabel()+"</th>"
    			+ "<th st=\"0\">"+AppHelper.translate(session, "Name")+"</th>"
        		+ "<th st=\"0\">"+AppHelper.translate(session, "Phone Numbers")+"</th>"
        		+ "<th st=\"0\">"+AppHelper.translate(session, "Contact Email")+"</th>"
        		+ "</tr>"
                + "</thead>"
                + "<tbody>";
        AppHelper.append(html, html_template);

        // sfroot has no trailing slash, so the first row's link is exactly <base>/s and later rows
        // get <base>/s/<ID>, e.g. <base>/s/7.
        String sfroot=AppHelper.getBaseUrl(request)+"/s";
        	
        // The config ID is also passed to getLocationName, so the location column is looked up by
        // the store-front's own ID.
        while (RS.next()) {

        	// sn is increased before the row is rendered, so the first row sees sn 1 and every
        	// later row sees 2 or more.
        	sn++;
        	
            // the first store-front is served at the root URL, the others under their ID
            html_template = "<tr><td>" + RS.getString("s_configid") +
                    
            		(session.isAccessAllowed(253)?
            				"<a href=\"SF_Edit.jsp?_durl=1&ID=" + RS.getString("s_configid") + "\" title=\""+AppHelper.translate(session, "Edit")+" Store-Front with ID:" + RS.getString("s_configid") + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
                            +"<a href=\"SF_Del.jsp?_durl=1&ID=" + RS.getString("s_configid") + "\" title=\""+AppHelper.translate(session, "Delete")+"  Store-Front ID:" + RS.getString("s_configid") + "\"><i class=\"taskicon red fa fa-times\"/></a>"
                    	:"")
                    +"</td>"
                    + "<td><a href='"+sfroot+ (sn>1?"/"+RS.getString("s_configid"):"")+"' target='blank'>"+sfroot+ (sn>1?"/"+RS.getString("s_configid"):"")+"</a></td>"
                    + "<td>" + session.getLocationName(RS.getInt("s_configid")) + "</td>"
                    + "<td>" + RS.getString("s_UserID")
                    + ": " + session.getUserFullName(RS.getInt("s_UserID"))
                    + "</td>"
                    + "<td>" + AppHelper.escapeHtml(RS.getString("s_StoreName")) + "</td>"
                    + "<td>" + AppHelper.escapeHtml(RS.getString("s_ContactPhoneNumber")) + "</td>"
                    + "<td>" + AppHelper.escapeHtml(RS.getString("s_ContactEmail")) + "</td>"
                    + "</tr>";
            AppHelper.append(html, html_template);


        }


        AppHelper.append(html, "</tbody></table></div>");


        // Total Records equals the number of config rows, since no paging applies here.
        html_template = AppHelper.totalsHtml(session, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatCount(sn));
        AppHelper.append(html, html_template);

        // Called after the loop and before the page is written.
        RS.refreshRows();

        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " " + AppHelper.translate(session, "Store-Front"), html, rpMode, false);


    }

    @Override
    public String getServletInfo() {
        return "SF_View";
    }
}
