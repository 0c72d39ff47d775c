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

@WebServlet(name = "IMail_inboxdetails", urlPatterns = {"/IMail_inboxdetails", "/IMail_inboxdetails.jsp"})
public class InboxDetailsServlet extends BaseServlet {

    /**
     * Display details of a received memo.
     */
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector ezc,
            SessionSettings session) {
        AppHelper.checkSession(request, response, session, ezc);
        AppHelper.checkModuleAccess(request, session, ezc, "46", true);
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
                long memoId = Long.parseLong(AppHelper.getParamValue(request, "ID").trim());
                String sqlcheck = "SELECT * FROM `message` where `ReceiverID`=" + session.getUserId() + " and `ID`=" + memoId;

                ResultSetWrapper ezrs = ezc.query(sqlcheck);
                if (ezrs.next()) {
                    if (ezrs.getInt("Status") == 0) {
                        // first view by the receiver: mark as read and notify the sender

                        ezc.executeUpdate("UPDATE `message` SET `Status` = '1' where `ReceiverID`=" + session.getUserId() + " and `ID`=" + memoId + "");                        //Notification Setting*************************************
                        AppHelper.queueNotification(session, ezc, 25, 0, ezrs.getString("SenderID"), session.getTitleFullName() + " has read MEMO: " + ezrs.getString("Subject"), "", "", false);
                    }
                } else {
                    ezrs.refreshRows();
                    throw new ConnectionException("Record not Found");
                }
                AppHelper.appendString(Txt, "<table class=\"table table-condensed table-striped\" ><tr><td>"
                        + AppHelper.translate(session, "Date/Time Received") + ": </td>"
                        + "<td>" + AppHelper.formatLocalDateTime(session.timeZoneOffset, session.getDateFormat(), ezrs.getString("DateTime") + " " + ezrs.getString("DateTime_")) + "         </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Sender's ID") + ": </td>"
                        + "<td>"
                        + ezrs.getString("SenderID")
                        + "<a href=\"IMail_compose.jsp?RID=" + ezrs.getString("SenderID")
                        + "&Subject=RE:"
                        + AppHelper.escapeHtml(ezrs.getString("Subject"))
                        + "&Reply=" + ezrs.getString("SenderID")
                        + "&Date=" + ezrs.getString("DateTime")
                        + "&Path=" + ezrs.getString("Path") + "\" title=\"Reply To This Message\">" + AppHelper.translate(session, "Reply") + "</a>"
                        + "&nbsp;&nbsp;&nbsp; <a href=\"IMail_compose.jsp?From=" + ezrs.getString("SenderID")
                        + "&Date=" + ezrs.getString("DateTime")
                        + "&Path=" + ezrs.getString("Path")
                        + "&Subject=FWD:"
                        + AppHelper.escapeHtml(ezrs.getString("Subject"))
                        + "\" title=\"Forward This Message\">" + AppHelper.translate(session, "Forward") + "</a></td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Name") + ": </td><td> " + AppHelper.escapeHtml(ezrs.getString("Name")) + "\n</td>"
                        + "</tr>"
                        + "<tr class=\"od\">"
                        + "<td>" + AppHelper.translate(session, "Subject") + ": </td><td> " + AppHelper.escapeHtml(ezrs.getString("Subject")) + "\n</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td colspan='2'>"
                        + "<div  class=\"messageview\">");
                AppHelper.appendFileContent(Txt, session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + ezrs.getString("Path"));
                AppHelper.appendString(Txt, "</div></td></tr></table>");
                ezrs.refreshRows();
                break;

        }

        // create page
        AppHelper.writeOutput(request, response, ezc, session, AppHelper.translate(session, "Received Memo Details"), Txt, rp_mode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "IMail_inboxdetails";
    }
}
