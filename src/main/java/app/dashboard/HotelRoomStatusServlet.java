/*
 * Serves the dashboard route for hotel room status: after the session check it sets the request
 * attribute "_noUI" to "1" and dispatches to the hotel package's room status servlet with the
 * "/Hotel_Room_Status.jsp" path.
 */
package app.dashboard;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_Hotel_Room_Status", urlPatterns = {"/Dash_Hotel_Room_Status", "/Dash_Hotel_Room_Status.jsp"})
public class HotelRoomStatusServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings s) {
        AppHelper.checkSession(request, response, s, db);
        // The attribute is set before dispatch so the target class reads it on this same request.
        request.setAttribute("_noUI", "1");
        dispatchToClass(request, response, db, s, "/Hotel_Room_Status.jsp", app.hotel.HotelRoomStatusServlet.class);
    }

    @Override
    public String getServletInfo() {
        return "Dash_Hotel_Room_Status";
    }
}
