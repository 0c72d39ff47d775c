/*
 * Streams a file named by the ID parameter from ClientRes below ClientResPath, or from the
 * products folder when nothing by that name exists in ClientRes. The session is checked only when
 * ch is unset, so requests carrying ch skip the check. The ch and chl parameters each trigger a
 * cache-header call, with 31 and 7 as first argument. ctype overrides the content type, and a
 * missing file gets 404.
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
 * Serves a client resource file, falling back to the products folder.
 */
@WebServlet(name = "getClientRes", urlPatterns = {"/getClientRes","/getClientRes.jsp"})
public class ClientResServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {

        if (!AppHelper.isFlagSet(AppHelper.getStringParam(request,"ch"))) {
            AppHelper.checkSession(request, response, sess, db);
        }
        String filename = AppHelper.sanitizeFileName(AppHelper.getIdParam(request, "ID"));

        File file = new File(sess.appProperties.getProperty("ClientResPath") + "/ClientRes/" + filename);
        // The fallback is tried only when the ClientRes path does not exist at all; a directory of
        // that name in ClientRes blocks the fallback and then fails the isFile test below.
        if(!file.exists()){
            file = new File(sess.appProperties.getProperty("ClientResPath") + "/products/" + filename);
        }
        if (AppHelper.isNonBlank(filename) && file.exists() && file.isFile()) {
            if (AppHelper.isFlagSet(AppHelper.getStringParam(request,"ch"))) {
                AppHelper.setCacheHeaders(response, 31, 24, 60);
            }
            // If both ch and chl are set, both calls run and the chl call is made last.
            if (AppHelper.isFlagSet(AppHelper.getStringParam(request,"chl"))) {
                AppHelper.setCacheHeaders(response, 7, 24, 60);
            }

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
        return "getClientRes";
    }
}
