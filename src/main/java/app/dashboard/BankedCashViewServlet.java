/*
 * Renders the ten highest-ID banked-cash deposits as a dashboard table, with a location selector
 * that reloads the panel for the chosen location. The request's location filter and the session's
 * allowed locations go into a parameter map. DefaultReport.bankedCashQuery turns that map into the
 * part of the query after SELECT, and this code adds the ordering and limit. Each row shows bank
 * and branch, account, formatted amount, an approval icon, the formatted deposit date, the
 * depositor, the reference and the user id.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Dash_BankedCash_View", urlPatterns = {"/Dash_BankedCash_View", "/Dash_BankedCash_View.jsp"})
public class BankedCashViewServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) throws IOException {       

        HttpServletRequest request;
        HttpServletResponse response;
        request=req;
        response=resp;

         AppHelper.checkSession(request, response, settings,db, 2);
        AppHelper.checkModuleAccess(request, settings, db, "9", false, false);
        StringBuilder sout = new StringBuilder();

        String qry = "";
        Map params = new HashMap();
        String SN = AppHelper.getScriptName(request);
int i,toggle;
// locationFilter resolves the LocationID for this request. The same value preselects the dropdown,
// whose onchange reloads this panel through pU.getData with the newly chosen LocationID.
String LocationID = AppHelper.locationFilter(request, settings, db);
AppHelper.writeLocationSelect(sout, settings, LocationID, null, "pU.getData(this,'Dash_BankedCash_View.jsp?LocationID='+this.value); ");
AppHelper.appendHtml(sout, "<div class='clear mb10'></div>");

        AppHelper.appendHtml(sout, ""
                + "<div class=\"table-responsive\">"
                + "<table   class=\"table table-condensed table-striped table-hover removeifemptybody\" >"
                + "<thead>       <tr><th>" +  AppHelper.translate(settings, "Bank Name") + "</th>"
                + "<th>" +  AppHelper.translate(settings, "Bank Account") + "</th>"
                + "<th>" +  AppHelper.translate(settings, "Amount") + "</th>"
                + "<th>" +  AppHelper.translate(settings, "Status") + "</th>"
                + "<th>" +  AppHelper.translate(settings, "Date") + "</th>"
                + "<th>" +  AppHelper.translate(settings, "Depositor") + "</th>"
                + "<th>" +  AppHelper.translate(settings, "RefNo") + "</th>"
                + "<th>UID</th>"
                + "       </tr>"
                   + "</thead>"
                + "       <tbody>");
        // Map entries are added only for non-blank values, so a blank location filter puts no
        // LocationID key in the map and no allowed-locations list puts no LocationIDs key.
        if (AppHelper.isNotBlank(LocationID)) {
            params.put("LocationID", LocationID);
        }
        if(AppHelper.isNotBlank(settings.allowedLocations)){
            params.put("LocationIDs", settings.allowedLocations);
        }

        // bankedCashQuery supplies everything after SELECT. Its first argument is the
        // BankTransRevertionLimit setting, read through getSettingOrZero.
        String sql = "SELECT " + DefaultReport.bankedCashQuery(settings.getSettingOrZero("BankTransRevertionLimit"),params);
        // Descending ID order with limit 10 keeps only the ten rows with the highest IDs.
        ResultSetWrapper rs = db.query(sql + " order by `ID` desc limit 10 ");
        i = 0;
        toggle = 0;

        while (rs.next()) {

            if (toggle == 1) {
                toggle = 0;
            } else {
                toggle = 1;
            }
            i++;

            AppHelper.appendHtml(sout, ""
                    + "<tr><td>" + rs.getString("BankName") + "/" + rs.getString("BankBranch") + "</a></td>"
                    + "<td>" + rs.getString("BankAccID") + " : " + rs.getString("AccName") + "</td>"
                    + "<td>" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatAmount(rs.getRoundedDouble("Amount"),2) + "</td>"
                    + "<td>");
                    // Approved selects one of three icons: 1 shows approved, -1 shows canceled,
                    // and any other value, such as 0, shows pending.
                    if(rs.getInt("Approved")==1){
                        AppHelper.appendHtml(sout, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
                    }else if(rs.getInt("Approved")==-1){
                        AppHelper.appendHtml(sout, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
                    }else{
                        AppHelper.appendHtml(sout, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
                    }
            // formatDateTime receives both DateDeposited and DateTime_ along with the session
            // time-zone offset and date format.
            AppHelper.appendHtml(sout, "</td><td>" + AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),rs.getString("DateDeposited"),rs.getString("DateTime_")) + "</td>"
                    + "<td>" + rs.getString("Depositor") + "</td>"
                    + "<td>" + rs.getString("RefNo") + "</td>"
                    + "<td>" + rs.getString("UserID") + "</td>"
                    + "       </tr>");
        }
        rs.refreshRows();
        AppHelper.appendHtml(sout, ""
                + "</tbody>     </table></div>");


        AppHelper.setHtmlContentType(response);
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), sout);
    }

    @Override
    public String getServletInfo() {
        return "Dash_BankedCash_View";
    }
}
