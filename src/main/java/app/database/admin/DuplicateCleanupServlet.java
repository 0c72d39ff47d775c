/*
 * Serves one admin page that disables duplicate customer records, and the page is allowed only for
 * user ID 1. Any rpMode other than 4 or 5 builds a form with a password field, an account key
 * field and three checkboxes. Submitting it runs the cleanup branch. That branch checks the
 * password, then checks an hourly key, then runs one pass for each checked field. Each pass sets
 * Status to 0 on every row of a duplicate group except one. All output goes into one buffer, which
 * is written at the end together with the mode.
 */
package app.database.admin;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

@WebServlet(

        name = "OnlineDatabaseCleanCustomers",
        urlPatterns = {"/OnlineDatabaseCleanCustomers", "/OnlineDatabaseCleanCustomers.jsp"}
        )
public class DuplicateCleanupServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);        
        // The check comes after the session check, so that step has already run when a different
        // user is turned away.
        if (session.getUserId() != 1) {
            throw new ConnectionException("Usage not allowed");
        }
        String sn = AppHelper.getScriptName(request);

        StringBuilder sb = new StringBuilder();

        int m = AppHelper.getIntParam(request, "rpMode");

        switch (m) {
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    String t;
                    String s = AppHelper.getStringParam(request, "Password");
                    // the password goes into the query as a hex literal of its UTF-8 bytes
                    s = toHex(s);
                    // The stored hash is SHA-256 of the double SHA-1 of the password bytes
                    // concatenated with the per-user salt column Sa. If no row comes back, the
                    // password is wrong.
                    ResultSetWrapper rs = db.query("SELECT `UID`  from `users_pw` where `UID`=" + session.getUserId() + " and `Password`=sha2(concat( sha1(sha1(X'" + s + "')),`Sa`),256) ");
                    if (!rs.next()) {                        
                        rs.close();
                        throw new ConnectionException("Invalid Password.");
                    }
                    String k = AppHelper.getStringParam(request, "Key");
                        // The expected key is the MD5 of the stored Key plus the current UTC hour,
                        // such as "-14" for 14:00. A submitted key therefore matches only within
                        // the same UTC hour. The web build reads the client's row by session
                        // client ID. Other builds read the single row of the local key table.
                        if (AppHelper.isWeb) { 
                            rs = db.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time` from `erprev_posrev`.`clients2` where `ID`=" + session.getClientId());
                            if (!rs.next()) {
                                throw new ConnectionException("Configuration error: Client info");
                            }
                            if (!k.equals(rs.getString("Key"))) {
                                // The error shows the server's current UTC hour so the user can
                                // see which hour the key must match.
                                throw new ConnectionException("Invalid Key. " + rs.getString("Time"));
                            }
                        } else {
                            rs = db.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key` from `key` limit 1");
                            if (!rs.next()) {
                                throw new ConnectionException("Configuration error: Client info");
                            }
                            if (!k.equals(rs.getString("Key"))) {
                                throw new ConnectionException("Invalid Key.");
                            }
                        }
                    
                    // A flag is 1 when its checkbox is on, because the toggles below send "1" when
                    // checked and "0" when not.
                    int v = AppHelper.getIntFlag(request, "MobileNumber");
                    int e= AppHelper.getIntFlag(request, "Email");
                    int compname = AppHelper.getIntFlag(request, "CompanyName");

                    // in each duplicate group the first ID stays active, the others are disabled
                    if (v == 1) {
                        // The passes run in a fixed order and each one selects only rows that
                        // still have Status 1. So a row disabled by the mobile pass is left out of
                        // the email and company name groups. Blank values are excluded, so empty
                        // fields never form a group.
                        rs = db.query("SELECT GROUP_CONCAT(`ID`) `IDS`, `MobileNumber`, count(`MobileNumber`) c FROM  `customers` where `MobileNumber`!='' and `Status`=1 GROUP BY `MobileNumber` HAVING c > 1  ; ");
                        while (rs.next()) {
                            t = rs.getString("IDS");    
                            // Everything after the first comma is kept. For example, IDS
                            // "12,40,57" becomes "40,57", so rows 40 and 57 are disabled and row
                            // 12 stays active.
                            t = t.substring(t.indexOf(',') + 1);
                            db.executeUpdate("update `customers` set `Status`=0 where `ID` in (" + t + ")");
                        }
                        rs.close();
                    }
                    if (e == 1) {
                        rs = db.query("SELECT GROUP_CONCAT(`ID`) `IDS`, `Email`, count(`Email`) c FROM  `customers` where `Email`!='' and `Status`=1 GROUP BY `Email` HAVING c > 1  ; ");
                        while (rs.next()) {
                            t = rs.getString("IDS");
                            t = t.substring(t.indexOf(',') + 1);
                            db.executeUpdate("update `customers` set `Status`=0 where `ID` in (" + t + ")");
                        }
                        rs.close();
                    }
                    if (compname == 1) {
                        rs = db.query("SELECT GROUP_CONCAT(`ID`) `IDS`, `CompanyName`, count(`CompanyName`) c FROM  `customers` where `CompanyName`!='' and `Status`=1 GROUP BY `CompanyName` HAVING c > 1  ; ");
                        while (rs.next()) {
                            t = rs.getString("IDS");
                            t = t.substring(t.indexOf(',') + 1);
                            db.executeUpdate("update `customers` set `Status`=0 where `ID` in (" + t + ")");
                        }
                        rs.close();
                    }
                    session.setHeaderBuffer(AppHelper.translate(session, "Disabled") + " " + AppHelper.translate(session, "duplicate") + " " + AppHelper.translate(session, "customer records ") + "  " + AppHelper.translateLabel(session, "done"));
                    AppHelper.logActivity(request, session,db, AppHelper.translate(session, "Disabled") + " " + AppHelper.translate(session, "duplicate") + " " + AppHelper.translate(session, "customer records"));
                } catch (SQLException e) {
                    // SQL errors are logged together with the last query run. Any other exception,
                    // including a wrong password or key, puts its message in the footer buffer
                    // instead, and the page is still written.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                AppHelper.appendMessages(sb, session, null);
                break;
            default:
                // The 5 passed here matches the cleanup case in the switch. The registered
                // validator asks the user to confirm before the form is submitted.
                AppHelper.searchBoxWithMode(sb, session, sn, 5, new String[]{"validator", "pU.ps." + sn + ".config_edit_confirm"});
                AppHelper.appendRawHtml(sb, "<script>"
                        + "   pU.ps." + sn + ".config_edit_confirm=function(){return confirm('Are you sure of this action? It cannot be reversed afterwards');}</script>");
                AppHelper.appendLabeledTextInputMaxLength(sb, session, true, AppHelper.translateLabel(session, "Enter your password"), 50, "name", "Password", "type", "password");
                // The link to request an account key by email appears only in the web build, the
                // same build that checks keys per client.
                AppHelper.appendTextArea(sb, session, "Key", "", AppHelper.translateLabel(session, "Account Key") + (AppHelper.isWeb ? "<br/><a class='noaclickevent' target='blank' href='OnlineSendAccountKey' title='Request Account Key to be sent to email'>\n"
                                        + "Request Account Key\n"
                                        + "</a>" :""), null, true, "maxlength", "100", "rows", "2");
                AppHelper.appendRawHtml(sb, "<div class=\"callout \">"
                        + "          <p >Disable Duplicate " + session.getCustomerLabel() + " Records based on Mobilenumber, Email and " + session.getCompanyNameLabel() + "</p>"
                        + "</div>");
                
                AppHelper.appendToggleCheckbox(sb, session, "MobileNumber", "1", "0", false, "Check/Disable Duplicates on Mobile-Number", null);
                AppHelper.appendToggleCheckbox(sb, session, "Email", "1", "0", false, "Check/Disable Duplicates on Email", null);
                AppHelper.appendToggleCheckbox(sb, session, "CompanyName", "1", "0", false, "Check/Disable Duplicates on "+session.getCompanyNameLabel(), null);
                AppHelper.dataSearchFooter(sb, session, sn, "Disable " + session.getCustomerLabel() + " Duplicate Records", 0);

                break;
        }
        // This runs for both branches with the same title, and it passes the request mode along.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateLabel(session,"Disable "+session.getCustomerLabel()+" Duplicate Records"), sb, m);

    }

    @Override
    public String getServletInfo() {
        // The name returned here also labels SQL errors logged by the cleanup branch.
        return "OnlineDatabaseCleanCustomers";
    }

    // Encodes each UTF-8 byte as two lowercase hex digits, so "é" becomes "c3a9". The password
    // then reaches the query only as hex digits inside an X'...' literal.
    private static String toHex(String value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xff turns negative bytes into values from 0 to 255, so a byte such as
            // -61 is printed as "c3".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

}
