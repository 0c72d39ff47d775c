/*
 * Serves a JSON object that maps translation hash codes to text in the session's language, for
 * rows flagged for_js. An empty or null translation falls back to the en column. Responses are
 * cached for seven days unless the app is in debug mode.
 */
package app.web;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

@WebServlet(name = "lang_js", urlPatterns = {"/lang_js", "/lang_js.jsp"})
public class LangJsServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.setJsonContentType(response);
        if (!session.appDebugMode) {
            AppHelper.setCache7Days(response);

        }
        StringBuilder sb = new StringBuilder();

        // Opens the object with a placeholder pair whose key and value are a single space, so
        // every real entry can start with a comma. With no session language, that pair is the
        // whole result.
        appendText(sb, "{ \" \":\" \"");
        if (session.language != null) {
            ResultSetWrapper lang = db.query("select `hashcode`,`en`,`" + session.language + "` from `" + session.adminDbName + "`.`lang` where `for_js`=1");
            String val;
            while (lang.next()) {
                // A row with an empty value in the session's language column emits its en text
                // under the same hashcode.
                val = lang.getString(session.language);
                if (val == null || val.isEmpty()) {
                    val = lang.getString("en");
                }

                appendText(sb, ",\"" + lang.getInt("hashcode") + "\":\"" + escapeJson(val) + "\" ");
            }
            lang.refreshRows();
        }

        appendText(sb, "}");

        writeBuilder(response.getWriter(), sb);
    }

    @Override
    public String getServletInfo() {
        return "Main Page/Application Layout structure";
    }
}
