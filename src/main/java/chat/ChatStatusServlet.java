/*
 * Returns ChatServer's per-client session listing as a plain-text response. @SneakyThrows lets the
 * IOException that getWriter can raise propagate without a throws clause on renderPage.
 */
package chat;

import app.session.SessionSettings;

import app.db.DbConnector;

import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import lombok.SneakyThrows;

@WebServlet(name = "ChatWS_status", urlPatterns = {"/ChatWS_status", "/ChatWS_status.jsp"})
public class ChatStatusServlet extends BaseServlet{
    
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings user) {
        StringBuilder bfr = new StringBuilder();
        ChatServer.listSession(bfr);
        PrintWriter out = response.getWriter();
        AppHelper.setPlainTextContentType(response);
        AppHelper.writeBuilderTo(out, bfr);
    }
            
    @Override
    public String getServletInfo() {
        return "ChatWS_status";
    }
}
