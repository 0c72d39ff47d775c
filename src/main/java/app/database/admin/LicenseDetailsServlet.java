/*
 * Renders the license details panel for the installation as HTML: the licensed company, allowed
 * versus registered user counts and the package tier, with billing cycle and dates added for paid
 * accounts. Action buttons follow, and which ones appear depends on the free flag and the tier.
 * Each button link carries the client ID and an MD5 check value. A section for the account handler
 * comes last, filled from the experts table or replaced by a request button. Only a web deployment
 * viewed by user ID 1 gets through, and the `_noUI` parameter picks a bare fragment or a full
 * page.
 */
package app.database.admin;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "OnlineLicenseDetails", urlPatterns = {"/OnlineLicenseDetails", "/OnlineLicenseDetails.jsp"})
public class LicenseDetailsServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings ss) {
        AppHelper.checkSession(request, response, ss, dbConnector);
        // The session is checked first, then the gate: any user but ID 1, or a non-web deployment,
        // gets a ConnectionException with a translated message, and nothing is built.
        if (!AppHelper.isWeb || ss.getUserId() != 1) {

            throw new ConnectionException(AppHelper.translate(ss, "Usage not allowed"));
        }

        final StringBuilder build = new StringBuilder();

        // Read up front but used only at the end, where a value of 1 sends the bare fragment
        // instead of a full page.
        int noUi = AppHelper.getIntParam(request, "_noUI");

        int users;
        // A plain count(*) always returns exactly one row, so next() can be called without
        // checking its result.
        ResultSetWrapper rsTemp = dbConnector.query(" select count(*) as `data` from `users` ");
        rsTemp.next();
        users = rsTemp.getInt("data");
        rsTemp.refreshRows();

        // Every later license field reads from this single client row, keyed by the `_OID`
        // application property, until it is released after the buttons are built.
        ResultSetWrapper rsK = dbConnector.query("select * from `erprev_posrev`.`clients2` where  `ID`=" + ss.appProperties.getProperty("_OID"));
        rsK.next();

        String lev = "";

        // Tier codes run from 0 (Ultimate, the highest) to 3 (Basic). Any other code leaves the
        // Package cell empty.
        switch (rsK.getInt("AppKeyLevel")) {
            case 0:
                lev = "Ultimate";
                break;
            case 1:
                lev = "Premium";
                break;
            case 2:
                lev = "Standard";
                break;
            case 3:
                lev = "Basic";
                break;

            default:
        }

        String billingCycle = "";
        // Codes 1, 2 and 3 map to yearly, monthly and quarterly, and any other code gives an empty
        // string. The value is shown only for accounts whose IsFree is 0.
        switch (rsK.getInt("Billingcycle")) {
            case 1:
                billingCycle = "Yearly";
                break;
            case 2:
                billingCycle = "Monthly";
                break;
            case 3:
                billingCycle = "Quarterly";
                break;

            default:
        }

        AppHelper.appendHtml(build, "<table class=\"table table-condensed table-striped\">");
        AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Licensed to") + ":</td><td>" + rsK.getString("CompanyName") + "</td></tr>");
        AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "System users allowed") + ":</td><td>" + rsK.getString("Users") + "</td></tr>");
        AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "System users registered") + ":</td><td>" + users + "</td></tr>");
        AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Package") + ":</td><td>" + lev + "</td></tr>");
        // The creation date is shifted into the session's time zone, while the renewal date is
        // only formatted.
        if (rsK.getInt("IsFree") == 0) {
            AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Billing Cycle") + ":</td><td>" + billingCycle + "</td></tr>");
            AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Account creation date") + ":</td><td>" + AppHelper.formatDateInZone(ss.timeZoneOffset, ss.getDateFormat(), rsK.getString("DateReg")) + "</td></tr>");
            AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Renewal due Date") + ":</td><td>" + AppHelper.formatDisplayDate(ss.getDateFormat(), rsK.getString("LicenseExpires")) + "</td></tr>");
        }
        AppHelper.appendHtml(build, "</table>");
        AppHelper.appendHtml(build, "<p class='text-center'>");
        // For client 42, the hashed input is "SAMPLEAPP_ONLINE-42-" followed by the DateRegLong
        // value. The same hex digest goes into every button below as `ch`, next to the client ID
        // in `c`.
        String md5 = AppHelper.md5Hex("SAMPLEAPP_ONLINE-" + ss.getClientId() + "-" + rsK.getString("DateRegLong"));

        // IsFree 1 offers only the migrate button. Any other value takes the paid branch, although
        // the billing rows above appear only for exactly 0.
        if (rsK.getInt("IsFree") == 1) {
            AppHelper.appendHtml(build, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=1&c=" + ss.getClientId() + "&ch=" + md5 + "' target='_blank'>" + AppHelper.translate(ss, "Migrate to Paid Account") + "</a>");
        } else {
            AppHelper.appendHtml(build, "<a class='btn btn-primary ml10' href='https://vendor.example/renew?a=2&c=" + ss.getClientId() + "&ch=" + md5 + "' target='_blank'>" + AppHelper.translate(ss, "Renew Current Subscription") + "</a>");
            // Basic (code 3) is the only tier without the add-users button.
            if (rsK.getInt("AppKeyLevel") != 3) {
                AppHelper.appendHtml(build, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=3&c=" + ss.getClientId() + "&ch=" + md5 + "' target='_blank'>" + AppHelper.translate(ss, "Add more System Users") + "</a>");
            }
            // The upgrade button names the tiers above the current one. Ultimate (code 0) falls to
            // the default case and gets no upgrade button.
            switch (rsK.getInt("AppKeyLevel")) {
                case 3:
                    lev = "Basic";
                    AppHelper.appendHtml(build, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c=" + ss.getClientId() + "&ch=" + md5 + "' target='_blank'>" + AppHelper.translate(ss, "Upgrade Account to Standard or Premium-Package") + "</a>");
                    break;
                case 2:
                    lev = "Standard";
                    AppHelper.appendHtml(build, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c=" + ss.getClientId() + "&ch=" + md5 + "' target='_blank'>" + AppHelper.translate(ss, "Upgrade Account to Premium-Package") + "</a>");
                    break;

                case 1:
                    lev = "Premium";
                    AppHelper.appendHtml(build, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c=" + ss.getClientId() + "&ch=" + md5 + "' target='_blank'>" + AppHelper.translate(ss, "Upgrade Account to Ultimate-Package") + "</a>");
                    break;

                default:
            }

        }

        AppHelper.appendHtml(build, "</p>");
        rsK.refreshRows();

        AppHelper.appendHtml(build, "<h3 class='underline'>Account Handler/Expert</h3>");
        // A positive expert ID loads that expert's contact row. Zero or a negative value shows a
        // request button linked with the `_OID` client ID instead.
        int ExpID = ss.appProperties.getIntProperty("ExpID");

        if (ExpID > 0) {
            ResultSetWrapper Expt = dbConnector.query("select `coyname`,`mobile`,`email` from `erprev_posrev`.`experts` where  `sn`=" + ExpID);
            Expt.next();

            AppHelper.appendHtml(build, "<table class=\"table table-condensed table-striped\">");
            AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Expert ID") + ":</td><td>" + ExpID + "</td></tr>");
            AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Expert Name") + ":</td><td>" + Expt.getString("coyname") + "</td></tr>");
            AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Expert Mobile") + ":</td><td>" + Expt.getString("mobile") + "</td></tr>");
            AppHelper.appendHtml(build, "<tr><td>" + AppHelper.translate(ss, "Expert Email") + ":</td><td>" + Expt.getString("email") + "</td></tr>");
            AppHelper.appendHtml(build, "</table>");
            Expt.refreshRows();
        } else {
            AppHelper.appendHtml(build, "<p class='text-center'>");
            AppHelper.appendHtml(build, ""
                + "<br/><br/><a class='btn btn-success' target='blank' href='https://vendor.example/requestexpert?c=" + ss.appProperties.getProperty("_OID") + "'>\n"
                + "Request an Expert for training/onboarding\n"
                + "</a>");

            AppHelper.appendHtml(build, "</p>");
        }

        // The fragment form sets an HTML content type and a 30-minute cache before writing the
        // builder directly. Otherwise writePage wraps the body under a translated page title.
        if (noUi == 1) {
            AppHelper.setHtmlContentType(response);
            AppHelper.setCache30Minutes(response);
            AppHelper.writeBuilder(response.getWriter(), build);
        } else {
            AppHelper.writePage(request, response, dbConnector, ss, AppHelper.translate(ss, "Software License Details"), build);
        }
    }

    @Override
    public String getServletInfo() {
        return "getClientRes";
    }

}
