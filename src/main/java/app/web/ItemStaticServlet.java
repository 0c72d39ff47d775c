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
 * Serves static client resource files.
 */
@WebServlet(name = "getItemStatic", urlPatterns = {"/cres/*"})
public class ItemStaticServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {


        String filename = AppHelper.sanitizeFileName(AppHelper.trimLeadingChar(request.getPathInfo(), '/'));

        File file = new File(sess.appProperties.getProperty("ClientResPath") + "/ClientRes/" + filename);
        // isFile is false for a missing path, so no separate exists check is needed here.
        if (AppHelper.isNonBlank(filename) && file.isFile()) {
            AppHelper.setCacheHeaders(response, 7,24,60);
            AppHelper.streamFile(response.getOutputStream(),file);
        }
        else
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

    }

    @Override
    public String getServletInfo() {
        return "getItemStatic";
    }
}
