/*
 * Lets an administrator choose the company logo image and stores the chosen path in `companyinfo`.
 * For any rpMode other than 1 to 5 it renders an image picker with a preview of the current logo,
 * and the form posts rpMode 5. Modes 4 and 5 save the posted Photo path to the table and to the
 * session, then queue a script that points the three logo images already on the page at the new
 * file.
 */
package app.admin3;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Admin_Sett_Logoc", urlPatterns = {"/Admin_Sett_Logoc", "/Admin_Sett_Logoc.jsp"})
public class LogoEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // Uses the same module code as the company information page.
        AppHelper.checkModuleAccess(request, session, db, "31", true);
        String frmName = AppHelper.getScriptName(request);
        StringBuilder page = new StringBuilder();
        int opt = AppHelper.getIntParam(request, "rpMode");

        String photo = "";
        String dbQuery = "";

        switch (opt) {
            default:
                AppHelper.writeFormOpen(page, session, frmName, new String[]{"rpMode", "5"});
                // The picker's Photo field starts with the session's current logo path. The
                // preview is served through getClientRes, with the path HTML-escaped inside the
                // attribute.
                AppHelper.appendImagePicker(page, session, "imagepicker",
                        "Photo", session.getLogoPath(), "Logo Image", true, false,
                        "<div class=' text-center bordered'><img src='getClientRes?ID=" + AppHelper.escapeHtml(session.getLogoPath()) + "' class='img-squared ThumbImage'/></div>",
                        new String[0]
                );
                AppHelper.appendPageFooter(page, session, frmName);
                break;
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                try {
                    if (false) throw new SQLException();
                    AppHelper.prepareRequest(request, db, session);
                    photo = AppHelper.readParamText(request, "Photo");
                    // With limit 1, the update changes at most one row of `companyinfo`.
                    dbQuery = "update `companyinfo`  set `LogoPath`='" + photo + "' limit 1";

                    db.executeUpdate(dbQuery);
                    // The session stores the trimmed parameter, while the database receives the
                    // value from readParamText.
                    session.setLogoPath(AppHelper.getTrimmedParam(request, "Photo"));

                    AppHelper.recordSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Changed") + " " + AppHelper.translateWord(session, session.getCompanyLabel()) + " " + AppHelper.translateWord(session, "Logo"));

                    session.setHeaderBuffer("Logo Saved");
                    // refresh the logo images already shown on the page
                    String logoJs = AppHelper.escapeJsString(session.getLogoPath());
                    // The path is JavaScript-escaped for the quoted strings. The script is
                    // appended after "Logo Saved", so appendMessages emits both.
                    session.appendHeaderBuffer("<script> $$('companylogo1').src=\"getClientRes?ID=" + logoJs + "\";"
                            + "$$('companylogo2').src=\"getClientRes?ID=" + logoJs + "\";"
                            + "$$('companylogo3').src=\"getClientRes?ID=" + logoJs + "\";"
                            + "</script>");

                } catch (SQLException sqlx) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlx, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());

                }
                // Shows the header or footer buffer, whichever the save set.
                AppHelper.appendMessages(page, session, null);

                break;
        }

        // Unlike the other pages, the company label in this title is not translated.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "Change") + " " + session.getCompanyLabel() + " " + AppHelper.translateText(session, "Logo"), page, opt, false);
    }

    @Override
    public String getServletInfo() {
        // Also used as the label when SQL errors are logged.
        return "Admin_Sett_Logoc";
    }
}
