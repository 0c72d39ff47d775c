package notification;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import lombok.SneakyThrows;

@WebServlet(name = "NotificationDaemon", urlPatterns = {"/NotificationDaemon","/NotificationDaemon.jsp"})
public class NotificationDaemonServlet extends BaseServlet {
 
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.initRequest(request, response, session, db, 3, false);
        // If this access check fails, the method returns without writing any JSON body.
        if (session.isAccessAllowed(145) == false) {
            return;
        }
        AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        int intervalDuration = 3;//in minutes
        int totalRecord = 0;
        JSONArray jcA = new JSONArray();
        String SQL = "SELECT * FROM `notificationqueue` where  `UserID`=" + session.getUserId() + " ";
        ResultSetWrapper lastRs = db.query("SELECT ifnull(max(`ID`),0) AS `LastID` FROM `notificationqueue`");
        // The cutoff is the highest ID across the whole queue, or 0 when the queue is empty. If it
        // is 500, a row 501 inserted during this request is neither returned nor deleted, and it
        // stays for the next call.
        long queueCutoff = lastRs.next() ? lastRs.getLong("LastID") : 0;
        ResultSetWrapper dq = db.query(SQL + " and   `CreatedTime` >=Date_SUB(UTC_TIMESTAMP(),interval 12 HOUR) and `ID` <= " + queueCutoff + " order by  `CreatedTime` desc ");
        if (dq.getRowCount() > 0) {
            while (dq.next()) {
                totalRecord++;
                JSONObject jc = new JSONObject();
                jc.put("type", "noti");
                // A blank DetailsLink becomes an empty string, so every entry carries a link
                // value.
                jc.put("link", (AppHelper.isNotBlank(dq.getString("DetailsLink")) ? dq.getString("DetailsLink") : ""));
                jc.put("data", dq.getString("Message"));
                jcA.put(jc);
            }
            dq.refreshRows();
        }

        //get todo
        SQL = "SELECT  `Todo` FROM `todo` where  `UserID`='" + session.getUserId() + "' and `DateDone` is null ";
        SQL += "and   `Date` >= Date_SUB(UTC_TIMESTAMP(),interval " + intervalDuration + " minute) and `Date` <= Date_ADD(UTC_TIMESTAMP(),interval " + intervalDuration + " minute) ";//ONLY DUE TASK
        dq = db.query(SQL + " order by   `Date` DESC");
        if (dq.getRowCount() > 0) {
            while (dq.next()) {
                totalRecord++;
                JSONObject jc = new JSONObject();
                jc.put("type", "todo");
                jc.put("link", "");
                jc.put("data", dq.getString("todo"));
                jcA.put(jc);
            }
            dq.refreshRows();
        }

        //get announcements shown within the last intervalDuration minutes
        SQL = "SELECT `Subject`, `Body` FROM `userannouncements` where  `ShowFrom`>= Date_SUB(UTC_TIMESTAMP(),interval " + intervalDuration + " minute) ";
        // The upper bound of now leaves out announcements scheduled for the future. At 10:00, a
        // ShowFrom of 09:58 is included.
        SQL += " and `ShowFrom`<= UTC_TIMESTAMP() ";
        dq = db.query(SQL + " order by   `LastUpdate` DESC");
        if (dq.getRowCount() > 0) {
            while (dq.next()) {
                totalRecord++;
                JSONObject jc = new JSONObject();
                jc.put("type", "ann");
                jc.put("link", "");
                // Subject and body are joined into one data string with an ANNOUNCEMENT prefix and
                // a <br/> between them.
                jc.put("data", "ANNOUNCEMENT: " + dq.getString("Subject") + "<br/>" + dq.getString("Body"));
                jcA.put(jc);
            }
            dq.refreshRows();
        }

        if (session.getRenderServices() == 1 && session.isAccessAllowed(164)) {
            Map<String, String> lookups = new HashMap<String, String>();
            lookups.put("StaffID", session.getStaffId() + "");
            // The conditions appended below begin with and, so the generated select must already
            // end in a where clause.
            SQL = "SELECT " + DefaultReport.getSelectSql(lookups, session);
            //appointments for today within the next 2 * intervalDuration minutes
            dq = db.query(SQL + " and  `DateAppointment`=UTC_DATE() and `DateAppointment_` between  UTC_TIME() and Date_ADD(UTC_TIME(),interval " + (intervalDuration * 2) + " minute)" + " order by   `DateAppointment_` ASC");
            if (dq.getRowCount() > 0) {
                while (dq.next()) {
                    totalRecord++;
                    // The time shown is formatted with the session's time zone offset.
                    String dataMessage = dq.getString("Service") + " for " + dq.getString("CustomerName") + " by " + AppHelper.formatDisplayTime(session.timeZoneOffset, dq.getString("DateAppointment_"));
                    JSONObject jc = new JSONObject();
                    jc.put("type", "noti");
                    jc.put("link", "ServiceBooking_Details.jsp?_durl=1&ID=" + dq.getString("ID"));
                    jc.put("data", dataMessage);
                    jcA.put(jc);
                }
                dq.refreshRows();
            }
        }
        //delete this user's notifications queued before the read above and any entry older than 24 hours
        db.tryExecuteUpdate("delete FROM `notificationqueue` where (`UserID`=" + session.getUserId() + " and `ID` <= " + queueCutoff + ") OR "
                + " `CreatedTime` <=Date_SUB(UTC_TIMESTAMP(),interval 24 HOUR)");
        // The content type and no-cache headers are set before getWriter so they apply to this
        // response.
        AppHelper.setJsonContentType(response);
        AppHelper.setNoCacheHeaders(response);
        PrintWriter out = response.getWriter();
        // The array is written even when no source matched, giving [].
        AppHelper.writeResponse(out, jcA.toString());
    }

    @Override
    public String getServletInfo() {
        return "NotificationDaemon";
    }
}
