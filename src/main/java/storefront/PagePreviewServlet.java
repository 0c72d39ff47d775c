/*
 * Shows one storefront page read-only. The row chosen by the ID parameter fills plain text inputs
 * and two preselected dropdowns. The page's HTML file is appended below a rule, so it shows as
 * rendered markup rather than source. Every rpMode from 1 to 5 returns an empty body, so only a
 * request without a recognised mode produces the preview. Nothing here writes to the database or
 * to the file.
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

@WebServlet(name = "SF_Page_Preview", urlPatterns =
{
    "/SF_Page_Preview", "/SF_Page_Preview.jsp"
})
public class PagePreviewServlet extends BaseServlet
{
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn, SessionSettings session)
    {
        AppHelper.checkSession(request, response, session, conn);
        AppHelper.checkModuleAccess(request, session, conn, "268", true);
        // ID reaches the query as an int, so it is joined in without quoting. The list view
        // supplies it in its preview links.
        int id = AppHelper.getIntParam(request, "ID");
        AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int viewMode = AppHelper.getIntParam(request, "rpMode");

        switch (viewMode)
        {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    break;
                    
                default:// display the page read-only with its content
                {
                    // Selects the row by sn, and the same ID is shown as the read-only first
                    // field.
                    ResultSetWrapper rs = conn.query("SELECT * FROM `storefront_pages` where `sn`=" + id);
                    rs.next();
                    AppHelper.appendReadOnlyTextInput(sb, session, "ID", id + "", "Page ID");

                    // No form header is written here. These are plain text inputs rather than the
                    // required or length-limited ones the edit form uses.
                    AppHelper.appendTextInput(sb, session, "urlname", rs.getString("urlname"), AppHelper.translate(session, "Link Name"));
                    AppHelper.appendTextInput(sb, session, "name", rs.getString("name"), AppHelper.translate(session, "Unique Name"));
                    AppHelper.appendTextInput(sb, session, "title", rs.getString("title"), AppHelper.translate(session, "Title/Heading"));
                  
                    // Options mark the stored value as selected, using the same mapping as the
                    // edit form. These selects add the form-control class.
                    AppHelper.writeFormGroup(sb, session, AppHelper.translate(session, "Page Type"), "<select  name=\"type\"  class=\"form-control\">"
                    + "<option " + (rs.getInt("type") == 1 ? "selected" : "") + " value=\"1\">With Sidebar</option>\n"
                    + "<option " + (rs.getInt("type") == 0 ? "selected" : "") + " value=\"0\">Fragment</option>\n"
                    + "<option " + (rs.getInt("type") == 2 ? "selected" : "") + " value=\"2\">FullWidth</option>\n"
                    + "<option " + (rs.getInt("type") == 3 ? "selected" : "") + " value=\"3\">Blog Post</option>"

                    + "</select>");


                    AppHelper.writeFormGroup(sb, session, AppHelper.translate(session, "Display At"), "<select  name=\"displayat\"  class=\"form-control\">"
                    + "<option " + (rs.getInt("displayat") == 1 ? "selected" : "") + " value=\"1\">Top Menu</option>\n"
                    + "<option " + (rs.getInt("displayat") == 2 ? "selected" : "") + " value=\"2\">Footer Menu</option>"
                    + "<option " + (rs.getInt("displayat") == 3 ? "selected" : "") + " value=\"3\">Top and Footer Menu</option>"
                    + "<option " + (rs.getInt("displayat") == 4 ? "selected" : "") + " value=\"4\">Sidebar Menu</option>"
                    + "<option " + (rs.getInt("displayat") == 5 ? "selected" : "") + " value=\"5\">Top and Sidebar Menu</option>"
                    + "<option " + (rs.getInt("displayat") == 0 ? "selected" : "") + " value=\"0\">Every Where</option>"


                    + "</select>");

                    AppHelper.appendString(sb," \n<hr><div  class=\"messageview clear\">");                    
                        // The file is read from ClientResPath/ClientRes/ plus the stored
                        // contentpath and appended unescaped, which is what makes it render as
                        // HTML. The edit servlet escapes the same file to show it as source.
                        AppHelper.appendString(sb,AppHelper.readFileOrEmpty(session.appProperties.getProperty("ClientResPath")+"/ClientRes/"+rs.getString("contentpath")));
                        AppHelper.appendString(sb,"</div>");
                        // Called after contentpath, the last column needed, has been read.
                        rs.refreshRows();

                    break;
                }

        }

        AppHelper.writeOutput(request, response, conn, session, AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, "Page"), sb, viewMode);

    }

    @Override
    public String getServletInfo()
    {
        return "SF_Page_Preview";
    }
}
