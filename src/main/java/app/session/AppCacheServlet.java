/*
 * Serves a fixed HTML page at /appcache.html with an HTML content type and a one-year cache
 * header. SneakyThrows lets the checked IOException from getWriter pass without a throws clause.
 */
package app.session;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(name = "appcache", urlPatterns = {"/appcache.html"})
public class AppCacheServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        AppHelper.setHtmlContentType(response);
        AppHelper.setCache1Year(response);

        // The manifest attribute points browsers that support application caches at
        // login.appcache.
        AppHelper.printString(response.getWriter(), "<html manifest=\"login.appcache\">\n"
                + "<body>Empty content</body></html>");

    }

    @Override
    public String getServletInfo() {
        return "login form";
    }

}
