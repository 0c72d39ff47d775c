/*
 * Maps /RunUpgradesSpecial to a servlet whose renderPage body is empty, so this class writes
 * nothing for a request. getServletInfo only returns a fixed description string.
 */
package app.upgrade;

import app.session.SessionSettings;

import app.web2.BaseServlet;

import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "RunUpgradesSpecial", urlPatterns = "/RunUpgradesSpecial")
public class RunUpgradesSpecialServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session) {
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RunUpgradesSpecial";
    }

}
