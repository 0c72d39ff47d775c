/*
 * Turns posted HTML into a PDF download. After the session and module 33 checks, it wraps the html
 * parameter in a page and renders it to a temporary file under tmp/. With option 1 the page gets
 * the inlined print stylesheet and company heading; otherwise the html follows a doctype
 * unchanged. The file is then streamed with attachment headers and deleted. Nothing is written
 * when html is empty or no PDF file is produced.
 */
package app.web;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

@WebServlet(name = "printpdf", urlPatterns = {"/printpdf", "/printpdf.jsp"})
public class PrintPdfServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "33", true);
        if (AppHelper.isNotEmpty(getParam(request, "html"))) {

            int option = getIntAttr(request, "option");
            String title = getAttrString(request, "title");
            // A title of undefined, in any letter case, becomes data. A timestamp in the session's
            // time zone and date format is then appended, and buildFileName joins the parts with
            // _.
            if (equalsIgnoreCaseSafe(title, "undefined")) {
                title = "data";
            }
            title = AppHelper.buildFileName(title + "_" + formatWithZone(session.timeZoneOffset, session.getDateFormat()), "_");
            StringBuilder localhtml = new StringBuilder();
            String html = getParam(request, "html");
            // Impersonating sessions get the powered-by footer added to the content before it is
            // wrapped.
            if (session.isImpersonating()) {
                html = html + poweredByFooter(session);
            }
            appendText(localhtml, "<!DOCTYPE html>");
            if (option == 1) {
                writeEmbeddedStylePage(html, localhtml, session);

            } else {
                localhtml.append(html);
            }
            // The name joins the user id and a rounded random number from 0 to 1000000, for
            // example tmp/_42_318205.pdf.
            String filePath = joinPath(session.webappPath, "tmp/") + "/_" + session.getUserId() + "_" + Math.round(Math.random() * 1000000) + ".pdf";

            File dst = null;
            // dst stays null when writeHtmlPdf reports failure, which skips the whole download
            // block.
            if (writeHtmlPdf(localhtml, filePath, getBaseUrl(request))) {
                dst = new File(filePath);
            }

            Object docData = null;

            // All headers are set before the body is copied, because they cannot change once
            // output starts. Content-Length is taken from the file's size on disk.
            if (dst != null && dst.isFile()) {
                AppHelper.setHeaderFromLine(response, "Pragma: public");
                AppHelper.setHeaderFromLine(response, "Expires: 0"); // set expire time to 0
                AppHelper.setHeaderFromLine(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
                AppHelper.setHeaderFromLine(response, "Content-Length: " + dst.length());
                AppHelper.setHeaderFromLine(response, "Content-Type: application/pdf");
                AppHelper.setHeaderFromLine(response, "Content-Disposition: attachment; filename=" + title + ".pdf");
                AppHelper.setHeaderFromLine(response, "Filename: " + title + ".pdf");
                AppHelper.setHeaderFromLine(response, "Content-Description: File Transfer");
                copyFileObjToStream(response.getOutputStream(), dst);
                // The temporary file is removed after its bytes have been copied to the response.
                dst.delete();

            }

        }

    }

    // Writes the body with the company name as a centred h1 and, if it is not blank, the slogan as
    // an h3. The content follows, then the tags that close the body and the html element opened by
    // the caller.
    public void writePageBody(String html, StringBuilder localhtml, SessionSettings session) {
        appendText(localhtml, "<body><div id=\"Container\"><div id=\"Wrapper\"><h1 style=\"margin:0; padding:0;text-align:center;\" >" + session.getCompanyName() + "</h1>");
        if (isNotBlank(session.getCompanySlogan())) {
            appendText(localhtml, "<h3 style=\"margin:0; padding:0;text-align:center;\"><em>" + session.getCompanySlogan() + "</em></h3> ");
        }
        appendText(localhtml, html);
        appendText(localhtml, "</div></div></body></html>");
    }

    // Builds the same page as writeEmbeddedStylePage, but links the stylesheet for print media
    // instead of inlining it.
    public void writeLinkedStylePage(String html, StringBuilder localhtml, SessionSettings session) {
        appendText(localhtml, "<html><head><link href=\"res/css/printpdf.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"print\"/></head>");
        writePageBody(html, localhtml, session);
    }

    // Reads res/css/printpdf.css from the webapp path into a style element, so the stylesheet
    // travels inside the HTML given to the PDF writer.
    public void writeEmbeddedStylePage(String html, StringBuilder localhtml, SessionSettings session) {
        appendText(localhtml, "<html><head>");
        appendText(localhtml, "<style  type=\"text/css\" >");
        AppHelper.writeStylesheet(localhtml, "res/css/printpdf.css", true, session.webappPath);
        appendText(localhtml, "</style>");
        appendText(localhtml, "</head>");
        writePageBody(html, localhtml, session);
    }

    @Override
    public String getServletInfo() {
        return "printpdf";
    }
}
