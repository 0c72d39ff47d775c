/*
 * Sends a file from ClientRes below ClientResPath, named by the sanitized ID parameter, as a
 * download attachment, without a session check. Each header is built as a "Name: value" line for
 * setHeaderFromLine before the bytes are streamed. A blank name or a path that is not a regular
 * file gets 404.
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
 * Sends a client resource file as a download attachment.
 */
@WebServlet(name = "download", urlPatterns = {"/download","/download.jsp"})
public class DownloadServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {

        String filename = AppHelper.sanitizeFileName(AppHelper.getIdParam(request, "ID"));

        File file = new File(sess.appProperties.getProperty("ClientResPath") + "/ClientRes/" + filename);
        if (AppHelper.isNonBlank(filename) && file.isFile()) {
            // All headers must be set before streamFile starts writing the body, because a servlet
            // response ignores header changes once it is committed.
            AppHelper.setHeaderFromLine(response, "Pragma: public");
            AppHelper.setHeaderFromLine(response, "Expires: 0");
            AppHelper.setHeaderFromLine(response ,"Cache-Control: must-revalidate, post-check=0, pre-check=0");
            // Taken from the file size on disk, so a 2048-byte file sends "Content-Length: 2048".
            AppHelper.setHeaderFromLine(response ,"Content-Length: " + file.length());
            AppHelper.setHeaderFromLine(response ,"Content-Type: application/force-download");
            // The encoded file name is sent twice: in Content-Disposition and in a separate
            // Filename header.
            AppHelper.setHeaderFromLine(response ,"Content-Disposition: attachment; filename=" + AppHelper.encodeFileName(file.getName()));
           AppHelper.setHeaderFromLine(response ,"Filename: " + AppHelper.encodeFileName(file.getName()));
            AppHelper.setHeaderFromLine(response ,"Content-Description: File Transfer");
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
