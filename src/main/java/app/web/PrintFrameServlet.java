/*
 * Returns an HTML fragment with an iframe that loads the url parameter, marked printable. The
 * wrapper div's id comes from the sanitised url key. The iframe's src carries that id back as
 * hookid, and an optional css parameter styles the wrapper.
 */
package app.web;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.Locale;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

@WebServlet(name = "printFrame", urlPatterns = {"/printFrame", "/printFrame.jsp"})
public class PrintFrameServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
                           SessionSettings session) {
        checkSession(request, response, session, db);
        AppHelper.setHtmlContentType(response);
        AppHelper.setCache30Minutes(response);
        PrintWriter out = response.getWriter();
        // Underscores on both sides form the div id. The iframe uses the same id with __2
        // appended, for both its id and its name.
        String ifrID = '_' + AppHelper.sanitizeUrlKey(getParam(request, "url")) + '_';
        String css = "";
        // An empty or absent css adds no style attribute to the wrapper.
        if (AppHelper.isNotEmpty(getParam(request, "css"))) {
            css = getParam(request, "css");

        }
        AppHelper.printString(out,
                new StringBuilder()
                        .append("<div id=\"").append(ifrID).append("\" class=\"myIframe\" ")
                        .append((!css.isEmpty()) ? "style='" + escapeAttr(css) + "'" : "").append(" > \n")
                        .append("<iframe printable=\"1\" id=\"").append(ifrID).append("__2\" name=\"").append(ifrID).append("__2\"  src=\"").append(escapeAttr(safeFrameUrl(getParam(request, "url")))).append("&hookid=").append(ifrID).append("\" >")
                        .append("</iframe>")
                        .append("</div>            \n").toString());
    }

    // Returns the url unchanged when it has no scheme or an http or https scheme, and an empty
    // string for any other scheme. Control characters and spaces are removed and the text is
    // lowercased only to find the scheme; the original string is what gets returned. Scanning
    // stops at the first /, ? or #, so a colon after those is not treated as a scheme. Example:
    // page.jsp?a=b:c is returned as is, while " JavaScript:x" compacts to javascript:x and returns
    // empty.
    private static String safeFrameUrl(String url) {
        if (url == null) {
            return null;
        }
        String compact = url.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
        for (char c : compact.toCharArray()) {
            if (c == '/' || c == '?' || c == '#') {
                break;
            }
            if (c == ':') {
                return (compact.startsWith("http:") || compact.startsWith("https:")) ? url : "";
            }
        }
        return url;
    }

    @Override
    public String getServletInfo() {
        return "printFrame";
    }
}
