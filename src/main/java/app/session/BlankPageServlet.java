/*
 * Serves a static HTML page at /blankpage.html with a seven-day cache header. Its inline script
 * defines four functions that another page's script can call to fill it. The whole page is built
 * in one StringBuilder and printed in a single write. SneakyThrows lets the checked IOException
 * from getWriter escape renderPage undeclared.
 */
package app.session;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

/**
 * Blank page whose content is meant to be replaced by script.
 */
@WebServlet(name = "blankpage", urlPatterns = {"/blankpage.html"})
public class BlankPageServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        AppHelper.setHtmlContentType(response);
        AppHelper.setCache7Days(response);
        final StringBuilder outstring = new StringBuilder();
        AppHelper.appendString(outstring, "<!DOCTYPE html><html>\n<head>");

        // writePage replaces the whole document through document.open, write and close, and
        // setHeadHtml swaps the head element's inner HTML. putContent and setBodyHtml only log to
        // the console.
        AppHelper.appendString(outstring, "<script type=\"text/javascript\">"
                + "function writePage(content){console.log('Blankpage WritePage called');\n"
                + "document.open('text/html', 'replace');document.write(content);document.close();}"
                + "function putContent(pc){console.log('Blankpage putContent called');\n}"
                + "function setHeadHtml(content){console.log('Blankpage setHeadHTMLContent called');\n"
                + "document.getElementsByTagName(\"head\")[0].innerHTML=content;"
                + "}"
                + "function setBodyHtml(content){console.log('Blankpage setBodyHTMLContent called');\n}"
                + "</script>"
                + "</head><body><p>This is a blank Page Intented for replacement</p></body></html>");
        // The page text is fixed, so the seven-day cache header set above lets browsers reuse it
        // without another request.
        AppHelper.printObject(response.getWriter(), outstring);
    }

    @Override
    public String getServletInfo() {
        return "blankpage form";
    }

}
