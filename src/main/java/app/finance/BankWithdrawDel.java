/*
 * Shows one bank withdrawal and reverts it on request. The default mode renders the withdrawal as
 * an HTML table with a form that posts reverttrans=1 and the ID back to this page. Modes 4 and 5
 * delete the withdrawal and add its amount back to the bank account balance. They then walk the
 * account's chain of last-transaction references (BLTID/BLTType), adding the amount to each newer
 * row's running balance until the link to the deleted withdrawal is found and pointed at the
 * withdrawal's own predecessor. After that the journal entries are removed and the change is
 * committed. The TransactionCommit request attribute lets an outer caller own the transaction, and
 * the outcome is reported back through TransactionSuccess.
 */
package app.finance;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_BankWithdrawDel", urlPatterns = {"/Fin_BankWithdrawDel", "/Fin_BankWithdrawDel.jsp"})
public class BankWithdrawDel extends BaseServlet {

    public BankWithdrawDel() {
    }

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest r, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session check runs before anything reads parameters or touches the database.
        AppHelper.checkSession(r, response, settings, db);
        // firstCall turns false only when the request carries ign_pre_called_amodule set to a true
        // value; the flag is passed twice to the privilege check.
        boolean firstCall = true;
        if (AppHelper.isNotNull(r.getAttribute("ign_pre_called_amodule"))) {
            if (AppHelper.isTrueObject(r.getAttribute("ign_pre_called_amodule"))) {
                firstCall = false;
            }
        }
        AppHelper.checkModulePrivilege(r, settings, db, "204", firstCall, firstCall);
        String scriptname = AppHelper.getScriptName(r);
        int rpmode = AppHelper.getIntParam(r, "rpMode");
        StringBuilder strBfr1 = new StringBuilder();
        // The withdrawal ID is read once and used for the row lookup, the delete, the chain
        // comparison, the journal removal and the form.
        int bankwID = AppHelper.getAbsIntParam(r, "ID");
        ResultSetWrapper rs;
        String whereS = "";
          // The same filter map (this ID plus Editable=1) drives the lookup in both the revert and
          // display modes.
          Map<String, String> safeParams = new HashMap<>();
          safeParams.put("ID", bankwID + "");
          safeParams.put("Editable", "1");
        // selfCommit is true when this page owns the transaction; an outer caller sets TransactionCommit
        // to false so it can commit or roll back itself.
        boolean selfCommit = true;
        if (AppHelper.isNotNull(r.getAttribute("TransactionCommit"))) {
            selfCommit = AppHelper.isTrueObject(r.getAttribute("TransactionCommit"));
        }

        // Modes 1 to 3 do nothing, so strBfr1 stays empty; modes 4 and 5 revert; every other value
        // shows the details.
        switch (rpmode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // If no row comes back, a ConnectionException saying the record is not found
                    // or no longer reversible is raised and caught below.
                    rs = db.query("SELECT " + DefaultReport.bankWithdrawsQuery(settings.getSettingOrZero("BankTransRevertionLimit"), safeParams));
                    if (rs.next()) {
                        // Reverting is allowed only when the row's location matches the session
                        // location, or when the session user ID is 1; otherwise an exception is
                        // raised.
                        if (rs.getInt("LocationID") == settings.getLocationId() || settings.getUserId() == 1) {
                            // Without a non-blank reverttrans parameter, modes 4 and 5 change
                            // nothing.
                            if (AppHelper.isNotBlank(AppHelper.getRequestValue(r, "reverttrans"))) {
                                if (selfCommit) {
                                    // Both transaction starts happen only when this page owns the
                                    // transaction, because an outer caller has already opened its
                                    // own.
                                    AppHelper.startTransaction(r, db, settings);
                                }
                                if (selfCommit) {
                                    db.beginTransaction();
                                }
                                // The summary is built from the fetched row before the delete, so
                                // the log and notification still describe the removed record.
                                String action = app.web2.AppHelper.translateText(settings,"Bank Withdrawal") + " ID:" + bankwID + " "
                                        + app.web2.AppHelper.translateText(settings,"Date") + ": " + rs.getString("DateTime") + " "
                                        + app.web2.AppHelper.translateText(settings,"Date WithDrawn") + ": " + rs.getString("DateWithDrawn") + " "
                                        + app.web2.AppHelper.translateText(settings,settings.getOfficeLocationLabel()) + ": " + rs.getInt("LocationID") + " "
                                        + app.web2.AppHelper.translateText(settings,"Amount") + ": " + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + rs.getRoundedDouble("Amount");
                                // The page shows the summary as HTML; the log and the notification keep the text as typed.
                                String actionHtml = action
                                        + " " + app.web2.AppHelper.translateText(settings,"Beneficiary") + ": " + escapeHtml(rs.getString("Beneficiary")) + " "
                                        + app.web2.AppHelper.translateText(settings,settings.getUserLabel()) + ": " + rs.getString("UserID") + " "
                                        + app.web2.AppHelper.translateText(settings,"Notes") + ": " + escapeHtml(rs.getString("Notes"));
                                action = action
                                        + " " + app.web2.AppHelper.translateText(settings,"Beneficiary") + ": " + rs.getString("Beneficiary") + " "
                                        + app.web2.AppHelper.translateText(settings,settings.getUserLabel()) + ": " + rs.getString("UserID") + " "
                                        + app.web2.AppHelper.translateText(settings,"Notes") + ": " + rs.getString("Notes");

                                whereS = "`ID`=" + bankwID;

                                // The withdrawal row is removed first; the steps below undo its
                                // effect on balances and references.
                                db.executeUpdate("delete from `bankwithdraws` where " + whereS);

                                // whereS is reused here to target the withdrawal's bank account
                                // instead of the withdrawal.
                                whereS = " `ID`='" + rs.getString("BankAccID") + "'";

                                // These values are captured from the fetched row. bLtransID and
                                // bLtransType are the withdrawal's own predecessor link, which
                                // replaces any reference to this withdrawal.
                                double amount = rs.getRoundedDouble("Amount");
                                String bankAccID = rs.getString("BankAccID");
                                int bLtransID = rs.getInt("BLTID");
                                int bLtransType = rs.getInt("BLTType");
                                String tblName = "";
                                String triggerQuery;

                                // The amount is wrapped in brackets so the SQL stays valid for any
                                // sign; for example, 250.5 gives CurrentBal+(250.5).
                                db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+(" + amount + ")" + "   where " + whereS);

                                // Only update the following table
                                //banktransfers, receipts, pvoucher, bankwithdraws, bankedcash,
                                
                                ResultSetWrapper bAccrs = db.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + bankAccID);
                                bAccrs.next();
                                int BLTID = bAccrs.getInt("BLTID");//Last Transaction reference
                                int BLTType = bAccrs.getInt("BLTType");
                                bAccrs.refreshRows();

                                // If the account's latest reference is this withdrawal (type 6),
                                // the else branch just relinks the account. Otherwise the walk
                                // goes back from the latest transaction. Example: the account
                                // points to receipt 40 (type 2), and receipt 40 points to
                                // withdrawal 17 (type 6). The first pass adds the amount to
                                // receipt 40's BCurrentBal, finds 17/6 and relinks receipt 40 to
                                // withdrawal 17's predecessor.
                                if (BLTID != bankwID || BLTType != 6) { //Process only if this deletion  is not most current 
                                    // The time limit is maxExecutionMinutes minutes; with maxExecutionMinutes = 2
                                    // the walk stops after 120000 ms.
                                    long deadline = System.currentTimeMillis() + (settings.maxExecutionMinutes * 60 * 1000);
                                    boolean reachedChainEnd = false;
                                    do {
                                        tblName = "";
                                        // Type codes are mapped to the table holding that
                                        // transaction; type 0 ends the walk without relinking
                                        // anything.
                                        switch (BLTType) {
                                            case 2:
                                                tblName = "receipts";
                                                break;
                                            case 6:
                                                tblName = "bankwithdraws";
                                                break;
                                            case 10:
                                                tblName = "pvoucher";
                                                break;
                                            case 5:
                                                tblName = "bankedcash";
                                                break;
                                            case 8:
                                            case 9:
                                                tblName = "banktransfers";
                                                break;
                                            case 0:
                                                reachedChainEnd = true;
                                                break;
                                        }
                                        if (reachedChainEnd) {
                                            break;
                                        }
                                        // The BankAccID condition limits each step to rows of this
                                        // account.
                                        triggerQuery = "select  `BLTID`,`BLTType` from `" + tblName + "` "
                                                + "where `ID`=" + BLTID + " "
                                                + "and `BankAccID`=" + bankAccID;
                                        bAccrs = db.query(triggerQuery);
                                        // When the referenced row is missing, the walk stops
                                        // without relinking.
                                        if (bAccrs.next()) {
                                            int newBLTID = bAccrs.getInt("BLTID");
                                            int newBLTType = bAccrs.getInt("BLTType");
                                            bAccrs.refreshRows();

                                            // Each row visited was recorded after the withdrawal,
                                            // so its stored running balance gets the amount back
                                            // as well.
                                            triggerQuery = "update `" + tblName + "` set `BCurrentBal`=`BCurrentBal`+(" + amount + ") "
                                                    + "where `ID`=" + BLTID + " "
                                                    + "and `BankAccID`=" + bankAccID;
                                            db.executeUpdate(triggerQuery);

                                            // This row pointed at the deleted withdrawal, so it
                                            // inherits the withdrawal's predecessor link, and the
                                            // chain stays continuous.
                                            if (bankwID == newBLTID && newBLTType == 6) {
                                                triggerQuery = "update `" + tblName + "` set `BLTID`='" + bLtransID + "',`BLTType`='" + bLtransType + "' "
                                                        + " where `ID`=" + BLTID + " "
                                                        + "and `BankAccID`=" + bankAccID;
                                                db.executeUpdate(triggerQuery);
                                                break;
                                            } else {
                                                // Otherwise the walk moves one step back along the
                                                // chain.
                                                BLTID = newBLTID;
                                                BLTType = newBLTType;
                                            }

                                        } else {
                                            break;
                                        }
                                        // The deadline is checked after each step. Passing it logs
                                        // the last query and throws, which the general catch below
                                        // handles.
                                        if (System.currentTimeMillis() > deadline) {//Force to end
                                            AppHelper.logOtherError(db.getLastQuery(), settings, getServletInfo(), "Exceeded execution time of " + settings.maxExecutionMinutes + "Min while"
                                                    + " deleting  Bank-withdrawal ID:" + bankwID + " for BankAccID:" + bankAccID);
                                            throw new ConnectionException("Exceeded execution time of " + settings.maxExecutionMinutes + "Min while"
                                                    + " deleting  Bank-withdrawal ID:" + bankwID + " for BankAccID:" + bankAccID);
                                        }
                                    } while (true);
                                } else {
                                    // The withdrawal was the newest entry, so only the account's
                                    // own reference needs to move back to the withdrawal's
                                    // predecessor.
                                    triggerQuery = "update `bankacc` set `BLTID`='" + bLtransID + "',`BLTType`='" + bLtransType + "' "
                                            + " where `ID`=" + bankAccID;
                                    db.executeUpdate(triggerQuery);
                                }

                                AccountingReport.removeJournal(db, settings, 0, bankwID, 8);

                                if (selfCommit) {
                                    // prepareCommit runs before the commit; a false commit result
                                    // is turned into an exception carrying the database's last
                                    // errors.
                                    AppHelper.prepareCommit(r, db, settings);
                                    if (!db.commitSafely()) {
                                        throw new ConnectionException(db.getLastErrors());
                                    }

                                    // Logging and notification happen only after a successful
                                    // commit made by this page, and they use the plain-text
                                    // summary.
                                    AppHelper.logActivity(r, settings, db, AppHelper.translateText(settings,"Reverted") + " " + AppHelper.translateText(settings,"Transaction") + ":" + action);
                                    AppHelper.sendNotification(settings, db, 23, AppHelper.translateText(settings,"Reverted") + " " + AppHelper.translateText(settings,"Transaction") + ":" + action);
                                    settings.setHeaderBuffer("Reverted Transaction: " + actionHtml);
                                } else {
                                    // An outer caller gets only a success flag and handles commit
                                    // and logging itself.
                                    r.setAttribute("TransactionSuccess", true);
                                }
                            }
                        } else {
                            throw new ConnectionException(AppHelper.translate(settings,"the") + " " + AppHelper.translate(settings,"transaction") + " " + AppHelper.translate(settings,"did") + " "
                                    + AppHelper.translate(settings,"not occur") + " " + AppHelper.translate(settings,"in") + " " + AppHelper.translate(settings,"your") + " " + AppHelper.translate(settings,settings.getOfficeLocationLabel()));
                        }
                    } else {
                        throw new ConnectionException(AppHelper.translate(settings,"Transaction") + " " + AppHelper.translate(settings,"Record") + " " + AppHelper.translate(settings,"not found") + " " + AppHelper.translate(settings,"or") + " "
                                + AppHelper.translate(settings,"no longer") + " " + AppHelper.translate(settings,"reverseable"));
                    }
                } catch (SQLException e) {
                    // SQL errors are always logged. When this page owns the transaction they are
                    // absorbed and the page still renders; otherwise the failure flag is set and
                    // the error is rethrown.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                    if (!selfCommit) {
                        r.setAttribute("TransactionSuccess", false);
                        throw e;
                    }
                } catch (Exception e) {
                    // Other failures, including the location and not-found exceptions above, put
                    // their message in the page footer.
                    settings.setFooterBuffer(e.getMessage());
                    if (!selfCommit) {
                        r.setAttribute("TransactionSuccess", false);
                        throw e;
                    }
                }
                break;
            default:
                // The display mode uses the same filtered query as the revert mode, so it shows
                // only what could be reverted.
                rs = db.query("SELECT " + DefaultReport.bankWithdrawsQuery(settings.getSettingOrZero("BankTransRevertionLimit"), safeParams));
                if (rs.next()) {
                    AppHelper.appendString(strBfr1, "<h3 class=\"underline\">"
                            + app.web2.AppHelper.translate(settings,"Bank Withdrawal Transaction Details")
                            + "</h3><table class=\"table table-condensed table-striped\" >      \t\n");

                    // ID, dates and location are written as returned, while Beneficiary and Notes
                    // go through escapeHtml.
                    AppHelper.appendString(strBfr1, "<tr><td>ID:</td><td><span >   " + rs.getString("ID") + "</span></td></tr>    \n");

                    AppHelper.appendString(strBfr1, "   \n");
                    AppHelper.appendString(strBfr1, ""
                            + "<tr>"
                            + "<td>" + app.web2.AppHelper.translate(settings,"Amount") + ":  </td>"
                            + "<td>"
                            + "<span >   " + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatMoney(rs.getRoundedDouble("Amount")) + "</span></td>"
                            + "</tr>    \n");
                    AppHelper.appendString(strBfr1, "<tr><td>" + app.web2.AppHelper.translate(settings,"Beneficiary") + ":</td><td><span >   " + escapeHtml(rs.getString("Beneficiary")) + "</span></td></tr>    \n");
                    AppHelper.appendString(strBfr1, "<tr><td>" + app.web2.AppHelper.translate(settings,"Date") + " " + app.web2.AppHelper.translate(settings,"WithDrawn") + ":</td><td><span >   " + rs.getString("DateWithDrawn") + "</span></td></tr>    \n");

                    AppHelper.appendString(strBfr1, "<tr><td>" + app.web2.AppHelper.translate(settings,"Date/Time") + " " + app.web2.AppHelper.translate(settings,"Registered") + ":</td>"
                            + "<td><span >   " + rs.getString("DateTime") + "</span></td></tr>"
                            + "     \n");
                    AppHelper.appendString(strBfr1, "    <tr>");
                    AppHelper.appendString(strBfr1, "<td>" + app.web2.AppHelper.translate(settings,settings.getOfficeLocationLabel()) + " ID:\n"
                            + "</td>");
                    AppHelper.appendString(strBfr1, "<td><span>" + rs.getString("LocationID") + "</span></td>");
                    AppHelper.appendString(strBfr1, "    </tr>");
                    AppHelper.appendString(strBfr1, "<tr><td>" + app.web2.AppHelper.translate(settings,"Registered By") + ":\n"
                            + "</td>");
                    // The registering user is shown by full name, looked up from the stored
                    // UserID.
                    AppHelper.appendString(strBfr1, "<td><span>" + settings.getUserFullName(rs.getInt("UserID")) + "</span>"
                            + "</td>");
                    AppHelper.appendString(strBfr1, "</tr>");

                    AppHelper.appendString(strBfr1, "<tr><td>"
                            + app.web2.AppHelper.translate(settings,"Notes") + ":\n"
                            + "</td>");
                    AppHelper.appendString(strBfr1, "<td><span>" + escapeHtml(rs.getString("Notes")) + "</span>"
                            + "</td>");
                    AppHelper.appendString(strBfr1, "</tr>");
                    AppHelper.appendString(strBfr1, "</table> \n");
                    rs.refreshRows();

                    // The form posts back to this page with reverttrans=1 and the same ID, so
                    // submitting it triggers the revert path; the button is labelled "Cancel".
                    AppHelper.appendString(strBfr1, "<form " + " method=\"post\" rpMode=\"4\" "
                            + "action=\"Fin_BankWithdrawDel.jsp\" targetcontainer=\"1\" >");
                    AppHelper.hiddenFormFields(strBfr1, scriptname, settings);
                    AppHelper.appendString(strBfr1, "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/>"
                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + bankwID + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"" + app.web2.AppHelper.translate(settings,"Cancel") + "\"/>"
                            + "</form>");
                } else {
                    settings.setFooterBuffer(app.web2.AppHelper.translate(settings,"Record") + "  " + app.web2.AppHelper.translate(settings,"not found"));
                    rs.refreshRows();
                }
        }

        // Output is written for every mode. Outside the default mode strBfr1 is empty, and results
        // are carried only by the header or footer messages set above.
        AppHelper.writeOutput(r, response, db, settings, app.web2.AppHelper.translate(settings,"Bank Withdrawal") + " " + app.web2.AppHelper.translate(settings,"Transaction") + " "
                + app.web2.AppHelper.translate(settings,"Details"), strBfr1, rpmode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_BankWithdrawDel";
    }

    // Replaces each of the characters & < > " and ' with its entity and returns null for null; for
    // example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

}
