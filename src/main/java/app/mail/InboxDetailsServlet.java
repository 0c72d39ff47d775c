/*
 * Shows one received memo to the logged-in user. The default mode loads the memo row matching both
 * the requested ID and the session user as receiver. If the row is unread, it marks it read and
 * queues a notice to the sender. It then builds an HTML table with the received time, sender with
 * reply and forward links, name, subject and the memo body read from a file. Modes 1 to 5 leave
 * the body empty, so only the page frame is written. Row fields are read from the result fetched
 * before the status update.
 */
package app.mail;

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

/**
 * Both the plain path and the .jsp-suffixed path route requests to this servlet.
 */
@WebServlet(name = "IMail_inboxdetails", urlPatterns = {"/IMail_inboxdetails", "/IMail_inboxdetails.jsp"})
public class InboxDetailsServlet extends BaseServlet {

    /**
     * Display details of a received memo.
     */
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session) {
        // Session and module access are checked before any parameter is read or query run.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "46", true);
        // variables
        String CurrPage = AppHelper.getScriptName(request);
        StringBuilder Txt = new StringBuilder();
        int rp_mode = AppHelper.getRpMode(request, "rpMode");
        switch (rp_mode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            default:
                // The ID is trimmed and parsed as a long, so " 42 " becomes 42, while a
                // non-numeric value throws NumberFormatException out of the method.
                long memoId = Long.parseLong(AppHelper.getParamValue(request, "ID").trim());
                // Matching on ReceiverID as well as ID limits the lookup to memos addressed to the
                // current user; another user's memo ID returns no row and reaches the not-found
                // branch.
                String sqlcheck = "SELECT * FROM `message` where `ReceiverID`=" + session.getUserId() + " and `ID`=" + memoId;

                ResultSetWrapper rs = db.query(sqlcheck);
                if (rs.next()) {
                    // Status 0 means unread, so the update and the sender notification happen only
                    // on the first view; later views skip both.
                    if (rs.getInt("Status") == 0) {
                        // first view by the receiver: mark as read and notify the sender

                        db.executeUpdate("UPDATE `message` SET `Status` = '1' where `ReceiverID`=" + session.getUserId() + " and `ID`=" + memoId + "");                        //Notification Setting*************************************
                        // The notice goes to the row's SenderID and carries the viewer's full name
                        // and the memo subject.
                        AppHelper.queueNotification(session, db, 25, 0, rs.getString("SenderID"), session.getTitleFullName() + " has read MEMO: " + rs.getString("Subject"), "", "", false);
                    }
                } else {
                    // With no matching row, the wrapper's rows are refreshed and a
                    // ConnectionException ends the request before any table is built.
                    rs.refreshRows();
                    throw new ConnectionException("Record not Found");
                }
                // The subject is HTML-escaped in every cell and link. Reply passes the sender as
                // RID and Reply, while Forward passes it as From, and both links carry the
                // original Date and Path.
                AppHelper.appendString(Txt, "<table class=\"table table-condensed table-striped\" ><tr><td>"
                        + AppHelper.translate(session, "Date/Time Received") + ": </td>"
                        + "<td>" + AppHelper.formatLocalDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "         </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Sender's ID") + ": </td>"
                        + "<td>"
                        + rs.getString("SenderID")
                        + "<a href=\"IMail_compose.jsp?RID=" + rs.getString("SenderID")
                        + "&Subject=RE:"
                        + AppHelper.escapeHtml(rs.getString("Subject"))
                        + "&Reply=" + rs.getString("SenderID")
                        + "&Date=" + rs.getString("DateTime")
                        + "&Path=" + rs.getString("Path") + "\" title=\"Reply To This Message\">" + AppHelper.translate(session, "Reply") + "</a>"
                        + "&nbsp;&nbsp;&nbsp; <a href=\"IMail_compose.jsp?From=" + rs.getString("SenderID")
                        + "&Date=" + rs.getString("DateTime")
                        + "&Path=" + rs.getString("Path")
                        + "&Subject=FWD:"
                        + AppHelper.escapeHtml(rs.getString("Subject"))
                        + "\" title=\"Forward This Message\">" + AppHelper.translate(session, "Forward") + "</a></td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Name") + ": </td><td> " + AppHelper.escapeHtml(rs.getString("Name")) + "\n</td>"
                        + "</tr>"
                        + "<tr class=\"od\">"
                        + "<td>" + AppHelper.translate(session, "Subject") + ": </td><td> " + AppHelper.escapeHtml(rs.getString("Subject")) + "\n</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td colspan='2'>"
                        + "<div  class=\"messageview\">");
                // The memo body is not in the row but read from a file. For example, Path
                // "a/b.txt" gives ClientResPath + "/ClientRes/a/b.txt", inserted inside the
                // messageview div.
                AppHelper.appendFileContent(Txt, session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + rs.getString("Path"));
                AppHelper.appendString(Txt, "</div></td></tr></table>");
                // Refreshed only after every column needed for the page has been read.
                rs.refreshRows();
                break;

        }

        // create page
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Received Memo Details"), Txt, rp_mode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Matches the name given in the servlet annotation.
        return "IMail_inboxdetails";
    }
}
