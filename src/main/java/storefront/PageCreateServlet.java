/*
 * Creates a storefront page. With no recognised rpMode it renders an entry form, and that form
 * posts back with rpMode 4 to save. On save, the submitted body is written to a new HTML file
 * under the client resource directory. A storefront_pages row then records the names, type, menu
 * position and the file's path relative to that directory. The edit and preview servlets rebuild
 * the full path from the same ClientResPath property, so the stored path and that root must stay
 * in step.
 */
package storefront;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.sql.SQLException;

@WebServlet(name = "SF_Page_Create", urlPatterns =
{
    "/SF_Page_Create", "/SF_Page_Create.jsp"
})
public class PageCreateServlet extends BaseServlet
{
    // Session and module checks run before any request value is read. One branch then fills sb,
    // and writeOutput sends it under the title Create Page.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn, SessionSettings session)
    {
        AppHelper.checkSession(request, response, session, conn);
        AppHelper.checkModuleAccess(request, session, conn, "268", true);

        String pagescriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int viewMode = AppHelper.getIntParam(request, "rpMode");

        switch (viewMode)
        {

                case 1:
                case 2:
                case 3:
                    break;

                // The form posts rpMode 4, and 5 is handled the same way. Any exception stops the
                // save at that step and puts its message in the footer buffer. Success puts a
                // confirmation in the header buffer. appendReply runs after either outcome.
                case 4:// insert values with this pagescriptName in form
                case 5:
                    try
                    {
                        if (false) throw new SQLException();

                    /*SESSION CHECKPOINT*/
                        AppHelper.checkPageAccess(request, conn, session);
                        String urlname = AppHelper.getParamString(request, "urlname");
                        String name = AppHelper.getParamString(request, "name");
                        String title = AppHelper.getParamString(request, "title");
                        int type = AppHelper.getIntField(request, "type");
                        int displayat = AppHelper.getIntField(request, "displayat");

                        // The name comes from the Unique Name field, which the form marks required
                        // and fills from the link name. A blank one aborts before anything is
                        // written to disk.
                        if (AppHelper.isBlank(name))
                        {
                            throw new ConnectionException(AppHelper.translate(session, "Page Name") + " " + AppHelper.translate(session, "not provided"));
                        }
                        String content = AppHelper.getParamRaw(request, "body");
                        if (AppHelper.isBlank(content))
                        {
                            throw new ConnectionException("Page Content not provided");
                        }

                        String subdirname = "sfpages";

                        String rootPath = session.appProperties.getProperty("ClientResPath") + "/ClientRes/";


                        File theDir = new File(rootPath + subdirname + "/");
                        // if the directory does not exist, create it
                        if (!theDir.exists())
                        {
                            theDir.mkdirs();
                        }
                        // This is string concatenation, not addition: the millisecond clock is
                        // followed by a random number from 0 to 10000 with no padding. A clock of
                        // 1000 and a random draw of 0.0042 give sfpages/100042.html.
                        String filepath = subdirname + "/" + System.currentTimeMillis() + Math.round(Math.random() * 10000) + ".html";

                        // The file is written before the row is inserted. The path kept here is
                        // relative, so the same value goes into the contentpath column.
                        AppHelper.writeFileText(rootPath + filepath, content);


                        // Text fields go through escapeSql. type and displayat are ints, and the
                        // path holds only the fixed folder, digits and .html, so those are joined
                        // in directly.
                        String q = "INSERT INTO `storefront_pages` set  `sn`=NULL,`urlname`='" + escapeSql(urlname) + "'" + ",`name`='" + escapeSql(name) + "'" + ",`title`='" + escapeSql(title) + "'" + ",`type`='" + type + "'" + ",`displayat`='" + displayat + "'" + ",`contentpath`='" + filepath + "'";

                        conn.executeUpdate(q);
                        AppHelper.recordChange(request, conn, session);
                        AppHelper.logActivity(request, session, conn, AppHelper.translateForLog(session, "Created") + " Storefront Page: " + name);
                        session.setHeaderBuffer("Storefront Page : " + name + "  " + AppHelper.translate(session, "created"));
                    }
                    catch (SQLException ex)
                    {
                        AppHelper.logSqlErrorNamed(conn.getLastQuery(), ex, session, getServletInfo());
                    }
                    catch (Exception e)
                    {
                        session.setFooterBuffer(e.getMessage());
                    }
                    AppHelper.appendReply(sb, session, null);

                    break;



 
                default:// display the create form
                {
                    // The form header posts rpMode 4. It wires Validate as the validator and
                    // resetform as the hook run after a post.
                    AppHelper.writeFormHeader(sb, session, pagescriptName, new String[] {"rpMode", "4", "validator", "pU.ps." + pagescriptName + ".Validate", "onpostformreset", "pU.ps." + pagescriptName + ".resetform"});

                    // adduniquename keeps letters, digits, spaces and hyphens, turns spaces into
                    // hyphens, lowercases the result and keeps 19 characters, so About Us! becomes
                    // about-us. Validate rejects only an empty body.
                    AppHelper.appendString(sb, " <script>\n"
                    + "pU.ps." + pagescriptName + ".adduniquename=function(data)\n"
                    + "                        {\n"
                    + "                                var ele=document.getElementById('" + pagescriptName + "uniquename');\n"
                    + "\n"
                    + "                                data=data.replace(/[^a-zA-Z0-9 \\-]/g, '');\n"
                    + "                                data=data.replace(/ /g,'-');\n"
                    + "data=data.toLowerCase();\n"
                    + "                                ele.value=data.substring(0,19);\n"
                    + "                        }\n"
                    + " pU.ps." + pagescriptName + ".Validate=function()\n"
                    + "{\n"
                    + " if ($$('" + pagescriptName + "body').value==\"\") {alert('Please Enter Content');return false;}\n"
                    + "\treturn true;\n"
                    + "}\n"
                    + " pU.ps." + pagescriptName + ".resetform=function()\n"
                    + "{\n"
                    + " $$('" + pagescriptName + "body').value='';"
                    + "}\n"
                    + "                </script>");

                    // This field is posted as urlname. Changing it overwrites the field whose id
                    // is the script name plus uniquename, which is where adduniquename writes.
                    AppHelper.writeInputField(sb, session, true, AppHelper.translate(session, "Link Name"), 50, new String[] {"name", "urlname", "onchange", "pU.ps." + pagescriptName + ".adduniquename(this.value)"});
                    AppHelper.appendRequiredTextInputWithPlaceholderAndLength(sb, session, "name", "", "", AppHelper.translate(session, "Unique Name"), "" + pagescriptName + "uniquename", 20);
                    AppHelper.appendTextInputMaxLength(sb, session, "title", "", AppHelper.translate(session, "Title/Heading"), 150);


                    // The option values are what the type column stores and what the list view
                    // maps back to labels: 0 to 3 here, and 0 to 5 for displayat.
                    AppHelper.writeFormGroup(sb, session, AppHelper.translate(session, "Page Type"), "<select  name=\"type\"  >"
                    + "<option value=\"1\">With Sidebar</option>\n"
                    + "<option value=\"0\">Fragment</option>\n"
                    + "<option value=\"2\">FullWidth</option>\n"
                    + "<option value=\"3\">Blog Post</option>"

                    + "</select>");

                    AppHelper.writeFormGroup(sb, session, AppHelper.translate(session, "Display At"), "<select  name=\"displayat\"  >"
                    + "<option value=\"1\">Top Menu</option>\n"
                    + "<option value=\"2\">Footer Menu</option>"
                    + "<option value=\"3\">Top and Footer Menu</option>"
                    + "<option value=\"4\">Sidebar Menu</option>"
                    + "<option value=\"5\">Top and Sidebar Menu</option>"
                    + "<option value=\"0\">Every Where</option>"


                    + "</select>");

                    AppHelper.appendString(sb, " \n<textarea id=\"" + pagescriptName + "body\" class=\"htmleditable\" name=\"body\"  >");//content
                    AppHelper.appendString(sb, "</textarea>");

                    AppHelper.defaultDataEntryFormFooter(sb, session, pagescriptName);

                    break;
                    
                }

        }

        AppHelper.writeOutput(request, response, conn, session, AppHelper.translate(session, "Create") + " " + AppHelper.translate(session, "Page"), sb, viewMode);

    }

    // escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value)
    {
        // Backslashes are doubled before quotes are escaped. The reverse order would turn it's
        // into it\'s and then it\\'s, where the doubled backslash leaves the quote unescaped. A
        // null input returns null, which the callers' concatenation writes as the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo()
    {
        return "SF_Page_Create";
    }
}
