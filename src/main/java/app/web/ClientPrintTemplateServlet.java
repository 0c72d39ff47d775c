/*
 * Streams a print template from ClientRes/PrintTemplates below the configured ClientResPath, named
 * by the ID parameter after sanitizeFileName. No session check is made. A blank name, or a path
 * that is not a regular file, gets 404.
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
import lombok.SneakyThrows;

/**
 * Serves a client print template file.
 */
@WebServlet(name = "getClientPrintTemplate", urlPatterns = {"/getClientPrintTemplate","/getClientPrintTemplate.jsp"})
public class ClientPrintTemplateServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {

        String filename = AppHelper.sanitizeFileName(AppHelper.getIdParam(request, "ID"));

        File file = new File(sess.appProperties.getProperty("ClientResPath") + "/ClientRes/PrintTemplates/" + filename);
        if (AppHelper.isNonBlank(filename) && file.isFile()) {
            if (AppHelper.isFlagSet(AppHelper.getStringParam(request,"ch"))) {
                AppHelper.setCacheHeaders(response, 1, 24, 60);
            }

            // When ctype passes isFlagSet, its raw value becomes the content type, e.g.
            // ctype=text/html serves the template as HTML; otherwise the response keeps whatever
            // type it already has.
            if (AppHelper.isFlagSet(AppHelper.getStringParam(request,"ctype"))) {
                response.setContentType(AppHelper.getStringParam(request,"ctype"));
            }

           AppHelper.streamFile(response.getOutputStream(),file);
        }
        else
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

    }

    @Override
    public String getServletInfo() {
        return "getClientPrintTemplate";
    }
}
