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
 * Serves item images from the products folder, falling back to the client resources.
 */
@WebServlet(name = "getItemImageStatic", urlPatterns = {"/res/img/items/*"})
public class ItemImageServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {

        // The '|' to '/' replacement runs after sanitizeFileName, so a name like brand|shoe.png is
        // looked up as products/brand/shoe.png.
        String filename = AppHelper.sanitizeFileName(AppHelper.trimLeadingChar(request.getPathInfo(), '/')).replace('|', '/');

        File file = new File(sess.appProperties.getProperty("ClientResPath") + "/products/" + filename);
        if(!file.exists()) {
            file = new File(sess.appProperties.getProperty("ClientResPath") + "/ClientRes/" + filename);
        }
        if (AppHelper.isNonBlank(filename) && file.exists() && file.isFile()) {

            AppHelper.setCacheHeaders(response, 7, 24, 60);

            AppHelper.streamFile(response.getOutputStream(), file);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

    }

    @Override
    public String getServletInfo() {
        return "getItemImageStatic";
    }
}
