/*
 * Shows one journal entry with its debit and credit lines and a form asking for a reason, then
 * reverses that entry inside a database transaction when the form is posted. renderPage runs twice
 * for one cancellation. The first request carries only ID; it reads account_journal and
 * account_entries and builds the page in content. The submitted form sends back revertjournal=1,
 * ID and Reason, which switch the same method into the write branch. Both branches report failures
 * through the session footer buffer, and writeOutput writes the page at the end in either case.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Account_Journal_Del", urlPatterns = {"/Account_Journal_Del", "/Account_Journal_Del.jsp"})
public class AccountJournalDelete extends AccountingReport {

    // Access is checked with module code 516 before any parameter is read. The journal list view
    // checks the same code when it decides whether to show the cancel link.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        // 1. Session verification
        AppHelper.checkSession(request, response, session, db);

        // 2. Module verify
        AppHelper.checkModuleAccess2(request, session, db, "516", true);

        String scriptName = AppHelper.getScriptName(request);
        String error_message = "";
        StringBuilder content = new StringBuilder();

        try {
            // recid selects the journal and is also echoed into the hidden ID field, so the
            // confirmation form posts back the same record that was displayed.
            int recid = AppHelper.getAbsIntParam(request, "ID");

            // The hidden revertjournal field only exists in the confirmation form built below. A
            // plain link such as Account_Journal_Del.jsp?ID=12 therefore lands in the display
            // branch, and a submit of that form lands here.
            if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "revertjournal"))) {
                // The CSRF token is checked before the transaction begins, so a rejected request
                // never opens a transaction or touches the journal.
                AppHelper.checkCsrfToken(request, db, session);
                db.beginTransaction();
                String rev_reason = AppHelper.getParamText(request, "Reason");
                // removeJournal is inherited from the parent class. A false result is turned into
                // an exception, which skips the commit, the activity log and the header message;
                // the text reaches the footer through the generic catch.
                if (!removeJournal(db, session, recid)) {
                    throw new ConnectionException("Journal entry could not be reverted");
                }
                // The submission is recorded inside the open transaction, before commitSafely, so
                // it is committed together with the reversal.
                AppHelper.recordFormSubmission(request, db, session);
                // commitSafely reports failure through its return value rather than by throwing,
                // so the result is checked here, and the collected database errors become the
                // footer message.
                if (!db.commitSafely()) {
                    throw new ConnectionException(db.getLastErrors());
                }
                // The reversal is logged only after a successful commit, so the activity log never
                // mentions a reversal that did not persist. The reason text is appended as typed.
                AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Reverted/Canceled") + " " + AppHelper.translateText(session, "Journal Entry ") +
                        "with ID: " + recid + " " + rev_reason);
                session.setHeaderBuffer("Journal Entry Canceled/Reverted");
            } else {

                ResultSetWrapper rst = db.query("select * from `account_journal` where `ID`=" + recid);
                // An ID that matches no row gives a row count of 0 and falls through to the
                // exception in the else branch, so only the footer message is shown.
                if (rst.getRowCount() > 0) {
                    rst.next();
                    // Description is stored free text and is HTML-escaped. Both dates are
                    // formatted with the session's time zone offset and date format.
                    AppHelper.appendString(content, "<h3 class=\"underline\">" + AppHelper.translate(session, "Transaction Details") + "</h3>"
                            + "<table class=\"table table-condensed table-striped\">"
                            + "     <tbody>"
                            + "<tr><td>" + AppHelper.translate(session, "Transaction Date") + ": </td><td>"
                            + AppHelper.formatDateValid(session.timeZoneOffset, session.getDateFormat(), rst.getString("ValueDAte")) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Date/Time of entry") + ": </td><td>"
                            + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rst.getString("DateTimeEntry")) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Description") + ": </td><td>"
                            + escapeHtml(rst.getString("Description")) + "</td></tr>"
                            + "</tbody>"
                            + "</table>"
                            + "<table class=\"table table-condensed table-striped\">"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Account") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Debit") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Credit") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "       <tbody>");

                    // Lines are ordered by CType ascending, so CType 0 rows, shown in the Debit
                    // column, come before CType 1 rows, shown in the Credit column.
                    String sql = "select `account_entries`.* ,`accounts`.`Code` ,`accounts`.`Name`  ,`accounts`.`AccountType`  FROM `account_entries`,`accounts` WHERE `account_entries`.`JournalID`=" + recid + " and `account_entries`.`AccountID`=`accounts`.`ID`"
                            + " order by `CType` asc";

                    rst = db.query(sql);

                    while (rst.next()) {

                        // Each line shows its amount in one column only. CType 0 gets the in40
                        // indent and the Debit amount; any other CType gets in60, with the amount
                        // shown under Credit only when CType is 1.
                        AppHelper.appendString(content, "<tr><td class='" + (rst.getInt("CType") == 0 ? "in40" : "in60")
                                + "'>" + escapeHtml(rst.getString("Code")) + " - " + escapeHtml(rst.getString("Name"))
                                + "</td>"
                                + "<td>" + ((rst.getInt("CType") == 0) ? AppHelper.formatCurrencyValue(rst.getRoundedDouble("Amount"), session.getCurrencyHtmlEntity()) : "") + "</td>"
                                + "<td>" + ((rst.getInt("CType") == 1) ? AppHelper.formatCurrencyValue(rst.getRoundedDouble("Amount"), session.getCurrencyHtmlEntity()) : "") + "</td>"
                                + "</tr>");
                    }
                    rst.refreshRows();
                    AppHelper.appendString(content, "</tbody></table><form  method=\"post\"  action=\"Account_Journal_Del.jsp\" targetcontainer=\"1\" >");
                    AppHelper.hiddenFormFields(content, scriptName, session);
                    // When the form is redisplayed with a Reason already in the request, that text
                    // is escaped and put back into the textarea. The required attribute makes the
                    // browser demand a reason before submitting.
                    AppHelper.appendString(content, "<p>" + AppHelper.translate(session, "Reason/Purpose for canceling") + ": <textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >"
                            + (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Reason")) ? escapeHtml(AppHelper.getParamText(request, "Reason")) : "") + "</textarea></p>"
                            + "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>"
                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + recid + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel\"/>"
                            + "</form>");
                } else {
                    // This message reaches the page through the generic catch below as footer
                    // text.
                    throw new ConnectionException("Transaction Record not found or no longer reverseable");
                }

            }

        } catch (SQLException e) {
            // SQL failures are logged with the last executed query and this servlet's name from
            // getServletInfo, rather than shown to the user.
            AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
        } catch (Exception ex) {
            session.setFooterBuffer(ex.getMessage());
        }

        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, ""), content, 0);
    }

    // Replaces the five characters that are special in HTML text and attribute values with
    // entities; for example a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. The builder starts at the
    // input length and grows as entities are added. Null input returns null, which string
    // concatenation in the callers prints as the text null.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // The returned name labels the SQL error logs written from this servlet.
    @Override
    public String getServletInfo() {
        return "Account_Journal_Del";
    }
}
