/*
 * Lets an administrator view and overwrite the print stylesheet print.css, kept under the
 * directory given by the ClientResPath property. With rpMode outside 1 to 5, renderPage emits a
 * form holding hidden fields, an Ace CSS editor preloaded with the file, and a validator script.
 * The form posts back with rpMode 5. The save branch then writes the posted PrintCSS text over the
 * file, records and logs the change, and sets a header message; an exception message goes to the
 * footer buffer instead. Both paths end in writeOutput.
 */
package app.admin3;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.sql.SQLException;

@WebServlet(name = "Print_CSS_Edit", urlPatterns = {"/Print_CSS_Edit","/Print_CSS_Edit.jsp"})
public class FileCollectorFiltered extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req,
                           HttpServletResponse resp,
                           DbConnector dbConnector,
                           SessionSettings sessionSettings) {

        AppHelper.checkSession(req, resp, sessionSettings, dbConnector);
        // Module "50" is also the module checked by the print JS editor.
        AppHelper.checkModuleAccess(req, sessionSettings, dbConnector, "50", true);

        String baseFileName = AppHelper.getScriptName(req);
        StringBuilder pageContents = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            
            // Modes 4 and 5 save; the form below always posts 5.
            case 4: case 5:
                try {
                    if (false) throw new SQLException();
                    // checkSubmission runs before anything is written, and recordSubmission only
                    // after writeFileText returns, so a failed write is never recorded.
                    AppHelper.checkSubmission(req, dbConnector, sessionSettings);
                    String PrintCSS = AppHelper.getRawParam(req,"PrintCSS");
                    // Built by plain concatenation: a ClientResPath of "/srv/res" gives
                    // "/srv/res/ClientRes/print.css". The form branch reads the same path, so the
                    // editor shows what was last saved.
                    String printCSSFile=sessionSettings.appProperties.getProperty("ClientResPath")+"/ClientRes/print.css";
                    AppHelper.writeFileText(new File(printCSSFile),PrintCSS);

                    AppHelper.recordSubmission(req, dbConnector, sessionSettings);
                    AppHelper.logActivity(req, sessionSettings, dbConnector
                            , AppHelper.translate(sessionSettings, "Edited") + " " + AppHelper.translate(sessionSettings, "Print Page") + " "+AppHelper.translate(sessionSettings, "CSS") );
                    // Reached only when every earlier step succeeded, since any exception skips
                    // it.
                    sessionSettings.setHeaderBuffer("Print Page CSS Saved ");
                }  catch (SQLException e) {
                    AppHelper.logSqlError(dbConnector.getLastQuery(), e, sessionSettings, getServletInfo());
                }catch (Exception e)
                {
                    // Any failure other than SQLException surfaces as its message in the footer
                    // buffer.
                    sessionSettings.setFooterBuffer(e.getMessage());
                }
                // Runs whether the save succeeded or failed.
                AppHelper.appendReply(pageContents, sessionSettings, null);
                break;
            // Modes 1 to 3 leave the body empty.
            case 1: case 2: case 3: break;
            default:
                // The hidden fields make the form post back with rpMode 5 and name the Validate
                // function defined in the script below.
                AppHelper.appendHiddenFields(pageContents, sessionSettings, baseFileName, new String[]{"rpMode", "5","validator","pU.ps."+baseFileName+".Validate"});
                
                // The current file text is HTML-escaped before it goes into the div, because Ace
                // turns that div into the visible editor. The textarea stays hidden and only
                // carries the value on submit.
                AppHelper.appendHtml(pageContents,new StringBuilder().append("<h3>").append(AppHelper.translateOrDefault(sessionSettings, "Print Page CSS")).append("</h3>")
                				                     .append("<div class=\"callout callout-info\"><p>Code for print only should be wrapped in media query print: @media print {}</p></div>")
                						                     .append("<textarea style=\"display:none\" name=\"PrintCSS\" id=\"PrintCSS_content\" ></textarea>")
                						                     .append("<div style=\"width:100%;height: 400px;\" id=\"PrintCSS_div\"  >")
                						                     .append(AppHelper.escapeHtml(AppHelper.readFileOrEmpty(sessionSettings.appProperties.getProperty("ClientResPath")+"/ClientRes/print.css"))).append("</div>").toString());
                

                // Ace loads from the CDN only when isWeb and usecdn4static are both true,
                // otherwise from the local res path. Validate copies the editor text into the
                // PrintCSS textarea and returns true; without that copy the textarea would still
                // be empty when posted.
                AppHelper.appendHtml(pageContents,new StringBuilder().append("")
                		.append(AppHelper.isWeb&&sessionSettings.appProperties.getBoolean("usecdn4static")?"<script src=\"//cdnjs.cloudflare.com/ajax/libs/ace/1.4.1/ace.js\"></script>":"<script src=\"res/js/ace/ace.js\" ></script>")
                		.append("<script type=\"text/javascript\">")
                		.append("    var editorCSS = ace.edit(\"PrintCSS_div\");\n")
                		.append("    editorCSS.setTheme(\"ace/theme/dreamweaver\");\n")
                		.append("    editorCSS.session.setMode(\"ace/mode/css\");\n")
                		.append(" pU.ps.").append(baseFileName).append(".Validate=function()\n")
                		.append("{\n").append("document.getElementById('PrintCSS_content').value=editorCSS.getValue();")
                		.append("\treturn true;\n").append("}\n").append("</script>").toString());
                // Closes the form opened by appendHiddenFields.
                AppHelper.appendFormFooter(pageContents, sessionSettings, baseFileName);
                break;
        }
        AppHelper.writeOutput(req, resp, dbConnector, sessionSettings, new StringBuilder().append(AppHelper.translateOrDefault(sessionSettings, "Edit Print Page CSS")).toString(), pageContents, rpMode,false);
    }

    @Override
    public String getServletInfo() {
        return "Print_CSS_Edit";
    }
}
