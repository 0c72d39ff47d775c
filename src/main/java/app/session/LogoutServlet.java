/*
 * Ends a user's session and sends the browser back to the login page. It deletes rows from the
 * client database's session table and writes a "Logged Out" activity entry when a user was logged
 * in, then calls deleteGlobalSession. It replaces the SessionSettings with a fresh instance that
 * keeps only the client-type, device and location fields, binds that instance to the HTTP session
 * as "user", and forwards to the login page.
 */
package app.session;

import app.db.DbConnector;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

@WebServlet(name = "Logout", urlPatterns = {"/logout", "/logout.jsp"})
public class LogoutServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse response, DbConnector dbhandler, SessionSettings appInfo) {
        String output = "";
        if (appInfo.isLoggedIn()) {
            // Three conditions are OR-ed: this session ID, every other row of the same UID, and
            // any row idle longer than the timeout. For example, a timeout of 30 builds
            // '00:30:00', so rows last updated more than 30 minutes before UTC now are purged too.
            dbhandler.executeUpdate("delete from  `" + appInfo.clientDbName + "`.`session`  where  `SessionID`='" + AppHelper.getSessionId(req) + "'  or `UID`=" + appInfo.getUserId() + "  or `LastUpdated` < SUBTIME(UTC_TIMESTAMP(),'00:" + appInfo.getSessionTimeout() + ":00')");

            AppHelper.insertActLog(req, appInfo, dbhandler, AppHelper.translateForLog(appInfo, "Logged Out"), false);

        } else {
            // With no logged-in user there is no UID to match, so only this session ID and expired
            // rows go, and no activity entry is written.
            dbhandler.executeUpdate("delete from  `" + appInfo.clientDbName + "`.`session`  where  `SessionID`='" + AppHelper.getSessionId(req) + "'   or `LastUpdated` < SUBTIME(UTC_TIMESTAMP(),'00:" + appInfo.getSessionTimeout() + ":00')");
        }
        
        AppHelper.deleteGlobalSession(appInfo, dbhandler);
        
        // These values are read before appInfo is reassigned so they survive onto the blank
        // settings; user identity and everything else are dropped.
        int customerType=appInfo.customerType;
        boolean locked1=appInfo.smallScreen;
        boolean readOnly=appInfo.usesAppClient;
        boolean offline=appInfo.mobileAppClient;
        boolean debugEnabled=appInfo.desktopAppClient;
        String ipAddress=appInfo.ipAddress;
        String deviceTimestamp=appInfo.deviceTimestamp;
        String deviceInfo=appInfo.deviceInfo;
        int loginCount=appInfo.geoLocationId;
        String addressArea=appInfo.geoCoordinates;
        String addressCity=appInfo.addressCity;
        String isp=appInfo.isp;
        appInfo = new SessionSettings();
        appInfo.customerType=(customerType);
        appInfo.smallScreen=(locked1);
        appInfo.usesAppClient=(readOnly);
        appInfo.mobileAppClient=(offline);
        appInfo.desktopAppClient=(debugEnabled);
        appInfo.ipAddress=(ipAddress);
        appInfo.deviceTimestamp=(deviceTimestamp);
        appInfo.deviceInfo=(deviceInfo);
        // Runs only after deviceInfo has been restored on the new instance.
        appInfo.parseDeviceInfo();
        appInfo.geoLocationId=(loginCount);
        appInfo.geoCoordinates=(addressArea);
        appInfo.addressCity=(addressCity);
        appInfo.isp=(isp);

        // getSession(true) returns the current session or creates one. "config" is dropped, and
        // "user" is rebound to the anonymous settings so later requests see the logged-out state.
        HttpSession session = req.getSession(true);
        if (session != null) {
            session.removeAttribute("user");
            session.removeAttribute("config");
            session.setAttribute("user", appInfo);
        }
        
        // A non-blank _wsrl parameter queues a notice in the new settings' script buffer that the
        // user must log in again.
        if (AppHelper.isNotBlank(AppHelper.getParam(req, "_wsrl")))
        {
            appInfo.setScriptBuffer(AppHelper.translate(appInfo, "System settings was changed! Please login afresh"));

        }
        AppHelper.forwardPage(req, response, "/login.jsp?fromlogout=1");

    }

    public LogoutServlet() {
        super();
    }

    @Override
    public String getServletInfo() {
        return "Logout";
    }

}
