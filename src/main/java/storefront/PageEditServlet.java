/*
 * Edits the storefront page chosen by the ID parameter. With no recognised rpMode it loads the row
 * and its HTML file into a filled-in form, and that form posts back with rpMode 5 to save. On
 * save, the row's contentpath is read again from the database and the body overwrites that same
 * file. The text and number columns are then updated, and the path column is not touched. The form
 * carries ID as a read-only field so the post names the same row.
 */
package storefront;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "SF_Page_Edit", urlPatterns =
{
    "/SF_Page_Edit", "/SF_Page_Edit.jsp"
})
public class PageEditServlet extends BaseServlet
{
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn, SessionSettings session)
    {
        AppHelper.checkSession(request, response, session, conn);
        AppHelper.checkModuleAccess(request, session, conn, "268", true);
        // ID is read before the branch because both the form and the save use it. Being an int, it
        // is joined into the SQL without quoting or escaping.
        int id = AppHelper.getIntParam(request, "ID");
        String pagescriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int viewMode = AppHelper.getIntParam(request, "rpMode");

        switch (viewMode)
        {
                case 1:
                case 2:
                case 3:
                    break;

                // Both 4 and 5 save, and the form uses 5. A blank name, empty body or unknown ID
                // raises ConnectionException, whose message goes to the footer buffer. Each of
                // these stops the save before the file or row changes.
                case 4:// update the page with the values from the form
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
                        // the content file is the one recorded for this page
                        ResultSetWrapper page = conn.query("SELECT `contentpath` FROM `storefront_pages` where `sn`=" + id);
                        // No row for this ID means there is no file to overwrite, so the save
                        // stops here.
                        if (!page.next())
                        {
                            throw new ConnectionException(AppHelper.translate(session, "Page") + " " + AppHelper.translate(session, "not found"));
                        }
                        // The path comes from the database, not from the hidden contentpath field
                        // the form posts, so the file written is the one the row names.
                        String filepath = page.getString("contentpath");
                        // Called only after contentpath has been read from the row.
                        page.refreshRows();
                        // The file is overwritten in place, so the row's contentpath stays valid
                        // and needs no update.
                        AppHelper.writeFileText(rootPath + filepath, content);


                        // contentpath is left out of the SET list. The where clause quotes the
                        // numeric id, so ID 7 gives where `sn`='7'.
                        String q = "update `storefront_pages` set  `urlname`='" + escapeSql(urlname) + "'" + ",`name`='" + escapeSql(name) + "'" + ",`title`='" + escapeSql(title) + "'" + ",`type`='" + type + "'" + ",`displayat`='" + displayat + "'" + " where `sn`='" + id + "'";

                        conn.executeUpdate(q);
                        AppHelper.recordChange(request, conn, session);
                        AppHelper.logActivity(request, session, conn, AppHelper.translateForLog(session, "Updated") + " " + AppHelper.translateForLog(session, "Page") + " " + name);
                        session.setHeaderBuffer(AppHelper.translate(session, "Page") + " " + name + " " + AppHelper.translate(session, "updated"));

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
                    
                default:// display the edit form for this page
                {
                    // Loads the single row whose columns fill every field below.
                    ResultSetWrapper rs = conn.query("SELECT * FROM `storefront_pages` where `sn`=" + id);
                    rs.next();
                    // Posts rpMode 5 and uses Validate. Unlike the create form, it sets no reset
                    // hook.
                    AppHelper.writeFormHeader(sb, session, pagescriptName, new String[] {"rpMode", "5", "validator", "pU.ps." + pagescriptName + ".Validate"});
                    // Sends ID back with the post so the save updates this row.
                    AppHelper.appendReadOnlyTextInput(sb, session, "ID", id + "", "Page ID");

                    // Uses the same name cleaning and body check as the create form; a link name
                    // of Contact Us! yields contact-us.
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

                    + "                </script>");

                    // Pre-filled from the row. The unique name changes only if the link name is
                    // edited, since adduniquename runs on change.
                    AppHelper.writeInputField(sb, session, true, AppHelper.translate(session, "Link Name"), 50, new String[] {"name", "urlname", "value", rs.getString("urlname"), "onchange", "pU.ps." + pagescriptName + ".adduniquename(this.value)"});
                    AppHelper.appendRequiredTextInputWithPlaceholderAndLength(sb, session, "name", rs.getString("name"), "", AppHelper.translate(session, "Unique Name"), "" + pagescriptName + "uniquename", 20);
                    AppHelper.appendTextInputMaxLength(sb, session, "title", rs.getString("title"), AppHelper.translate(session, "Title/Heading"), 150);


                    // Each option compares against the stored int, so the saved choice is
                    // preselected. A value outside 0 to 3 selects none, and the browser then shows
                    // the first option.
                    AppHelper.writeFormGroup(sb, session, AppHelper.translate(session, "Page Type"), "<select  name=\"type\"  >"
                    + "<option " + (rs.getInt("type") == 1 ? "selected" : "") + " value=\"1\">With Sidebar</option>\n"
                    + "<option " + (rs.getInt("type") == 0 ? "selected" : "") + " value=\"0\">Fragment</option>\n"
                    + "<option " + (rs.getInt("type") == 2 ? "selected" : "") + " value=\"2\">FullWidth</option>\n"
                    + "<option " + (rs.getInt("type") == 3 ? "selected" : "") + " value=\"3\">Blog Post</option>"

                    + "</select>");


                    AppHelper.writeFormGroup(sb, session, AppHelper.translate(session, "Display At"), "<select  name=\"displayat\"  >"
                    + "<option " + (rs.getInt("displayat") == 1 ? "selected" : "") + " value=\"1\">Top Menu</option>\n"
                    + "<option " + (rs.getInt("displayat") == 2 ? "selected" : "") + " value=\"2\">Footer Menu</option>"
                    + "<option " + (rs.getInt("displayat") == 3 ? "selected" : "") + " value=\"3\">Top and Footer Menu</option>"
                    + "<option " + (rs.getInt("displayat") == 4 ? "selected" : "") + " value=\"4\">Sidebar Menu</option>"
                    + "<option " + (rs.getInt("displayat") == 5 ? "selected" : "") + " value=\"5\">Top and Sidebar Menu</option>"
                    + "<option " + (rs.getInt("displayat") == 0 ? "selected" : "") + " value=\"0\">Every Where</option>"


                    + "</select>");

                    // Posted with the form, though the save reads the path from the row instead.
                    AppHelper.appendHiddenField(sb, session, "contentpath", rs.getString("contentpath"), new String[0]);
                    AppHelper.appendString(sb, " \n<textarea id=\"" + pagescriptName + "body\" class=\"htmleditable\" name=\"body\"  >");//content
                    // Escaped so that markup in the page, such as a closing textarea tag, stays as
                    // text inside the editor rather than ending it.
                    AppHelper.appendString(sb, AppHelper.escapeHtml(AppHelper.readFileOrEmpty(session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + rs.getString("contentpath"))));
                    AppHelper.appendString(sb, "</textarea>");

                    AppHelper.defaultDataEntryFormFooter(sb, session, pagescriptName);

                    // Called after the last column read.
                    rs.refreshRows();


                    break;
                }


        }

        AppHelper.writeOutput(request, response, conn, session, AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, "Page"), sb, viewMode);

    }

    // escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value)
    {
        // Works like the create servlet's copy: an input of a'b\ becomes a\'b\\, because
        // backslashes are doubled before quotes are escaped.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo()
    {
        return "SF_Page_Edit";
    }
}
