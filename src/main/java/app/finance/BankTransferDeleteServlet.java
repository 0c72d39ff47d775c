/*
 * Shows one bank transfer's details and, when asked, reverts that transfer together with its
 * paired in/out record. renderPage checks the session and module access, then branches on rpMode:
 * mode 0 and unknown modes render the details and a confirmation form, modes 4 and 5 do the
 * reversal, and modes 1 to 3 add nothing to the body. The reversal deletes both rows inside one
 * database transaction, puts each bank account's current balance back, and walks the account's
 * linked chain of later transactions to correct their running balances and relink around the
 * deleted row. Every mode ends in a single writePage call with the text gathered in
 * responseBuilder.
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

/**
 * Mapped both to the servlet path and to its .jsp name, so the confirmation form that posts to
 * Fin_BankTransferDel.jsp reaches this same class.
 */
@WebServlet(name = "Fin_BankTransferDel", urlPatterns = {
    "/Fin_BankTransferDel", "/Fin_BankTransferDel.jsp"})
public class BankTransferDeleteServlet extends BaseServlet {

    // Builds the page for the requested mode, runs the reversal when mode 4 or 5 arrives with
    // reverttrans set, and always hands responseBuilder and the mode to writePage at the end.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dBConn,
            SessionSettings sessionSettings) {
        // Session and module access are checked before any request parameter is read.
        AppHelper.checkSession(request, response, sessionSettings, dBConn);
        AppHelper.checkModuleAccess(request, sessionSettings, dBConn, "204", true);
        String scriptName = AppHelper.getScriptName(request);

        StringBuilder responseBuilder = new StringBuilder();
        int mode = AppHelper.getIntParameter(request, "rpMode");
        ResultSetWrapper bw;
        int ID = AppHelper.getIntParam(request, "ID");
        // Filters the shared bank transfers query to this ID and to rows with Editable set to 1.
        // The view and the reversal check use the same map, so the reversal looks up the same row
        // the page showed.
        Map<String, String> limits = new HashMap<>();
        limits.put("ID", ID + "");
        limits.put("Editable", "1");
        switch (mode) {

            // These modes leave responseBuilder empty, so writePage receives an empty body.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:

                try {
                    // The row is read again here rather than taken from the form, so a transfer
                    // that is missing or filtered out by the limits stops the reversal with a
                    // translated message before anything changes.
                    bw = dBConn.query("SELECT " + DefaultReport.bankTransfersQuery(sessionSettings.getSettingOrZero("BankTransRevertionLimit"), limits));
                    if (!bw.next()) {
                        throw new ConnectionException(AppHelper
                                .translate(sessionSettings, "Transaction") + " " + AppHelper.translate(
                                        sessionSettings, "Record") + " " + AppHelper.translate(sessionSettings, "not found") + " "
                                + AppHelper.translate(
                                        sessionSettings, "or") + " " + AppHelper.translate(sessionSettings, "no longer")
                                + " "
                                + AppHelper.translate(
                                        sessionSettings, "reverseable"));
                    } else if (bw.getInt("LocationID") != sessionSettings.getLocationId()
                            && sessionSettings.getUserId() != 1) {
                        throw new ConnectionException(
                                AppHelper.translate(sessionSettings, "the") + " " + AppHelper.translate(
                                        sessionSettings, "transaction") + " " + AppHelper.translate(sessionSettings, "did") + " "
                                + AppHelper.translate(
                                        sessionSettings, "not occur") + " " + AppHelper.translate(sessionSettings, "in") + " "
                                + AppHelper.translate(
                                        sessionSettings, "your")
                                + " " + AppHelper.translate(sessionSettings, sessionSettings.getOfficeLocationLabel()));
                    }
                    // Without a true reverttrans value, modes 4 and 5 only run the checks above
                    // and write an empty body.
                    String trTxt = AppHelper.getParameter(request, "reverttrans");
                    if (AppHelper.isTrue(trTxt)) {
                        AppHelper.startTransaction(request, dBConn, sessionSettings);
                        int bLTID = 0; // transaction-ID
                        int bLTType = 0;
                        int counterpartType = 0;
                        int inoutID = bw.getInt("INOUTID");
                        int trID = ID;
                        int itID = inoutID;
                        int type = -1;
                        // Type picks the sign and the link types for each round. For a Type 0 row
                        // with ID 17 and INOUTID 18, round one reverts 17 with sign -1 and link
                        // type 8, and round two reverts 18 with sign +1 and link type 9. For a row
                        // of any other Type the roles swap: sign +1 and link type 9 first, then -1
                        // and 8.
                        if (bw.getInt("Type") == 0) {
                            trID = ID;
                            itID = inoutID;
                            type = -1;
                            bLTType = 8;
                            counterpartType = 9;
                        } else {
                            trID = inoutID;
                            itID = ID;
                            type = 1;
                            bLTType = 9;
                            counterpartType = bLTType - 1;
                        }
                        // link type that identifies the transfer being reverted in the current round
                        int expectedType = bLTType;

                        // Holds the IDs in a fixed order, Type 0 side first, because ID is
                        // overwritten in the second round. Both the journal removal and the header
                        // message rely on this order.
                        int[] pairIds = new int[]{trID, itID};
                        String redoStr = "";
                        dBConn.beginTransaction();
                        // Round 0 reverts the requested transfer and round 1 reverts its
                        // counterpart. Both rounds run in the same database transaction, so a
                        // failure in round 1 rolls back round 0 as well.
                        for (int i = 0; i <= 1; i++) { // revert this transfer and then its counterpart
                            if (i == 1) {
                                // Flips the sign so the counterpart's account moves the opposite
                                // way. For example -1 in round 0 becomes +1 in round 1.
                                type = type * -1;
                                ID = inoutID;
                                expectedType = counterpartType;
                                Map<String, String> counterpartLimits = new HashMap<>();
                                // An unset INOUTID keeps ID out of the filter. The isSet check
                                // below then throws before the query result is used.
                                if (AppHelper.isSet(ID)) {
                                    counterpartLimits.put("ID", ID + "");
                                }
                                counterpartLimits.put("Editable", "1");
                                bw = dBConn.query("SELECT " + DefaultReport.bankTransfersQuery(sessionSettings.getSettingOrZero("BankTransRevertionLimit"),
                                        counterpartLimits));
                                // A counterpart without an ID, or one that is not returned, stops
                                // the reversal before anything of this round is changed.
                                if (!AppHelper.isSet(ID) || !bw.next()) {
                                    throw new ConnectionException(AppHelper.translate(sessionSettings, "Record") + " "
                                            + AppHelper.translate(sessionSettings, "not found"));
                                }
                            }
                            // Built from bw before the row is deleted, so the activity log and
                            // notification still describe the removed transfer.
                            String bankTransTrMsg = AppHelper.translatePlain(
                                    sessionSettings, "Bank Transfer") + " " + "ID" + ": " + ID + " " + AppHelper
                                    .translatePlain(sessionSettings, "Date") + ":"
                                    + bw.getString("DateTime") + " " + AppHelper.translatePlain(sessionSettings, "Date Transfered") + ": "
                                    + bw.getString("DateTransfered") + " " + AppHelper.translatePlain(sessionSettings, sessionSettings.getOfficeLocationLabel()) + ": "
                                    + bw.getInt("LocationID") + " " + AppHelper.translatePlain(sessionSettings, "Amount") + ": " + sessionSettings
                                    .getCurrencyHtmlEntityAt(bw.getInt("Currency")) + " " + bw.getDecimal("Amount")
                                    + " " + AppHelper.translatePlain(sessionSettings, sessionSettings.getUserLabel()) + ": " + bw.getString("UserID") + " "
                                    + AppHelper.translatePlain(sessionSettings, "Notes") + ": " + bw.getString("Notes");
                            dBConn.executeUpdate("delete from `banktransfers` where `ID`=" + ID);
                            String bankAccount = bw.getString("BankAccID");
                            double bamt = bw.getDecimal("Amount");
                            // The transfer's own link to the transaction before it in the
                            // account's chain. The successor is relinked to these values once the
                            // transfer is gone.
                            int prevBLTID = bw.getInt("BLTID");
                            int prevBLTType = bw.getInt("BLTType");
                            // Adds sign times amount to the account balance. With sign -1 and
                            // amount 250.00 the statement sets CurrentBal to
                            // CurrentBal+(-1*250.0).
                            dBConn.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+("
                                    + type + "*" + bamt + ")   where  `ID`='" + bankAccount + "'");

                            // The account's BLTID and BLTType name the most recent transaction
                            // linked to it. They are read after the balance update, from the same
                            // account row.
                            ResultSetWrapper bw2 = dBConn.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`="
                                    + bankAccount);
                            bw2.next();
                            bLTID = bw2.getInt("BLTID");
                            bLTType = bw2.getInt("BLTType");
                            bw2.refreshRows();
                            // If the account's latest link is not this transfer with the expected
                            // link type, later transactions exist. Each one is walked from newest
                            // back toward the deleted transfer.
                            if (bLTID != ID || bLTType != expectedType) {
                                // walk the account's chain of linked transactions, correcting each running balance
                                long deadline = (System.currentTimeMillis() + (60000 * sessionSettings.maxExecutionMinutes));
                                do {
                                    String transTable = "";
                                    // Maps a link type to the table holding that kind of
                                    // transaction. Types 8 and 9 both live in banktransfers.
                                    switch (bLTType) {
                                        case 10:
                                            transTable = "pvoucher";
                                            break;
                                        case 2:
                                            transTable = "receipts";
                                            break;
                                        case 5:
                                            transTable = "bankedcash";
                                            break;
                                        case 6:
                                            transTable = "bankwithdraws";
                                            break;
                                        case 8:
                                        case 9:
                                            transTable = "banktransfers";
                                            break;
                                        default:
                                            break;
                                    }

                                    // Link type 0 marks the end of the chain, so the walk stops
                                    // without relinking anything.
                                    if (bLTType != 0) {
                                        ResultSetWrapper bw6 = dBConn.query("select  `BLTID`,`BLTType` from `"
                                                + transTable + "` where `ID`=" + bLTID + " and `BankAccID`=" + bankAccount);
                                        if (bw6.next()) {
                                            int nextBLTID = bw6.getInt("BLTID");
                                            int nextBLTType = bw6.getInt("BLTType");
                                            bw6.refreshRows();
                                            // Every later transaction on the account has its
                                            // running balance shifted by the same signed amount as
                                            // the account balance. A receipt with BCurrentBal 900
                                            // and sign -1 with amount 250 becomes 650.
                                            dBConn.executeUpdate("update `" + transTable + "` set `BCurrentBal`=`BCurrentBal`+("
                                                    + type + "*" + bamt + ") where `ID`=" + bLTID + " and `BankAccID`=" + bankAccount);
                                            // This row links back to the deleted transfer.
                                            // Pointing it at the transfer's own predecessor closes
                                            // the gap in the chain, and the walk ends here.
                                            if (ID == nextBLTID && nextBLTType == expectedType) {
                                                // relink the following transaction to the one before the reverted transfer
                                                dBConn.executeUpdate("update `" + transTable + "` set `BLTID`='" + prevBLTID + "',`BLTType`='" + prevBLTType + "'  where `ID`=" + bLTID
                                                        + " and `BankAccID`=" + bankAccount);
                                                break;
                                            }
                                            // Steps one link further back along the chain for the
                                            // next iteration.
                                            bLTID = nextBLTID;
                                            bLTType = nextBLTType;
                                        } else {
                                            // A link that points to no row for this account ends
                                            // the walk.
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                    // Checked after each step. Exceeding the limit logs the last
                                    // query and throws, which sends the whole reversal to
                                    // rollback.
                                    if (System.currentTimeMillis() > deadline) {
                                        AppHelper.logError(dBConn.getLastQuery(), sessionSettings, this.getServletInfo(),
                                                "Exceeded execution time of "
                                                + sessionSettings.maxExecutionMinutes + "Min while deleting  Bank-Fund-Transfer ID:" + ID
                                                + " for "
                                                + "$BankAccID:" + bankAccount);
                                        throw new ConnectionException("Exceeded execution time of " + sessionSettings.maxExecutionMinutes
                                                + "Min while deleting  Bank-Fund-Transfer ID:" + ID
                                                + " for "
                                                + "$BankAccID:" + bankAccount);
                                    }
                                } while (true);

                            } else {// the reverted transfer was the account's latest transaction
                                // The account itself pointed at the deleted transfer, so its
                                // latest link becomes the transfer's predecessor.
                                dBConn.executeUpdate("update `bankacc` set `BLTID`='" + prevBLTID + "',`BLTType`='" + prevBLTType
                                        + "'  where `ID`=" + bankAccount);
                            }
                            // Logged and notified once per round, so a completed reversal leaves
                            // two activity entries and two notifications.
                            redoStr = AppHelper.translatePlain(sessionSettings, "Reverted") + " "
                                    + AppHelper.translatePlain(sessionSettings, "Transaction");

                            AppHelper.logActivity(request, sessionSettings, dBConn, redoStr + ":" + bankTransTrMsg);
                            AppHelper.sendNotification(sessionSettings, dBConn, 23, redoStr + ":" + bankTransTrMsg);
                        }
                        // Runs once after both rounds, keyed by the first pair ID, whichever of
                        // the two rows the request named.
                        AccountingReport.removeJournal(dBConn, sessionSettings, 0, pairIds[0], 50);
                        // Commit failure is turned into an exception so the catch below rolls
                        // everything back and reports the errors.
                        AppHelper.prepareCommit(request, dBConn, sessionSettings);
                        if (!dBConn.commitSafely()) {
                            throw new ConnectionException(dBConn.getLastErrors());
                        }
                        // The confirmation names both IDs from pairIds. ID itself no longer holds
                        // the requested value after round 1.
                        sessionSettings.setHeaderBuffer(AppHelper.translate(
                                sessionSettings, "Reverted") + " " + AppHelper.translate(sessionSettings, "Bank Transfer") + " "
                                + AppHelper.translate(
                                        sessionSettings, "Transaction") + " "
                                + "ID:" + " "
                                + pairIds[0] + " "
                                + AppHelper.translate(sessionSettings, "IN-OUT") + "-" + "ID:" + " " + pairIds[1]);
                    }
                    // Leaves the switch after a successful pass. The break after the catch blocks
                    // covers the failure paths.
                    break;
                }
                catch (SQLException sQLException) {
                    // SQL errors are logged with the last query text and rolled back, and no
                    // message is placed in the footer.
                    AppHelper.logSqlError(dBConn.getLastQuery(), sQLException, sessionSettings, this.getServletInfo());
                    dBConn.rollbackSafely(getServletInfo());
                } catch (Exception ex) {
                    // Any other exception, including a timeout or a failed commit, shows its
                    // message in the footer after rollback.
                    sessionSettings.setFooterBuffer(ex.getMessage());
                    dBConn.rollbackSafely(getServletInfo());
                }
                break;

            case 0://view info
            default:
                // Default view: the same filtered query as the reversal check, so a row that could
                // not be reverted here also shows as not found.
                bw = dBConn.query("SELECT " + DefaultReport.bankTransfersQuery(sessionSettings.getSettingOrZero("BankTransRevertionLimit"), limits));
                if (!bw.next()) {
                    sessionSettings.setFooterBuffer(AppHelper.translate(sessionSettings, "Record") + "  " + AppHelper.translate(sessionSettings,
                            "not found"));
                    bw.refreshRows();
                    break;
                } else {
                    // Only Notes is passed through escapeHtml. The other values are written into
                    // the table as the query returns them.
                    AppHelper.append(responseBuilder, "<h3 class=\"underline\">" + AppHelper.translate(sessionSettings,
                            "Bank Transfer Transaction Details") + "</h3>"
                            + "<table class=\"table table-condensed table-striped\" >"
                            + "      \t"
                            + "\n"
                            + "<tr>" + "<td>"
                            + "ID:" + "</td>" + "<td><span >   " + bw.getString("ID") + "</span></td>" + "</tr>"
                            + "    \n"
                            + ""
                            + "   \n"
                            + "<tr>" + "<td>"
                            + AppHelper.translate(sessionSettings, "Amount") + ":" + "  "
                            + "</td>"
                            + "<td><span >" + AppHelper.formatAmount(bw.getDecimal("Amount"), sessionSettings.getCurrencyHtmlEntityAt(bw.getInt(
                                    "Currency"))) + "</span></td>"
                            + "</tr>"
                            + "<tr>" + "<td>"
                            + AppHelper.translate(sessionSettings, "Date") + " " + AppHelper.translate(sessionSettings,
                            "Transfered") + ":" + "</td>" + "<td><span >   " + bw.getString("DateTransfered") + "</span></td>"
                            + "</tr>"
                            + "    \n"

                            + "<tr>" + "<td>"
                            + AppHelper.translate(sessionSettings, "Date") + "/" + AppHelper.translate(sessionSettings,
                            "Time") + " " + AppHelper.translate(sessionSettings, "Registered") + ":" + "</td>" + "<td><span >   " + bw.getString("DateTime") + "</span>"
                            + "</td>"
                            + "</tr>     "
                            + "\n"

                            + "    <tr>" + "<td>" + AppHelper.translate(sessionSettings, sessionSettings.getOfficeLocationLabel()) + " ID:"
                            + "\n" + "</td>" + "<td>" + "<span >  "
                            + bw.getString(
                                    "LocationID") + "</span>   \n" + "</td>" + "    </tr>"

                            + "<tr>" + "<td>" + AppHelper.translate(sessionSettings, "Registered")
                            + " " + AppHelper.translate(sessionSettings, "By") + ":" + "\n"
                            + "</td>" + "<td><span > \n"
                            + sessionSettings.getUserFullName(bw.getInt("UserID")) + "</span> \n" + "</td>" + "</tr>"
                            + "   \n"

                            + "<tr>" + "<td>"
                            + AppHelper.translate(sessionSettings, "Notes") + ":" + "\n" + "</td>" + "<td><span>   "
                            + escapeHtml(bw.getString("Notes")) + "</span>" + "</td>" + "</tr>" + ""
                            + "</table> \n");
                    bw.refreshRows();
                    // The confirmation form posts reverttrans=1 and the ID back to this servlet,
                    // which is what the reversal branch needs before it changes anything.
                    AppHelper.append(responseBuilder, "<form  method=\"post\" rpMode=\"4\"  action=\"Fin_BankTransferDel.jsp\" targetcontainer=\"1\" >");
                    AppHelper.appendFormFields(responseBuilder, scriptName, sessionSettings);
                    AppHelper.append(responseBuilder, ""
                            + "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\"" + ID + "\"/>" + ""
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel\"/>"
                            + "</form>");
                    break;}
        }
        // Reached from every mode. Paths that built nothing still write the page with its title
        // and an empty body.
        AppHelper.writePage(request, response, dBConn, sessionSettings,
                AppHelper.translate(sessionSettings, "Bank Transfer") + " " + AppHelper.translate(sessionSettings, "Transaction") + " " + AppHelper.translate(sessionSettings, "Details"),
                responseBuilder, mode);

    }

    // Used as the source name in the error log and in rollbackSafely.
    @Override
    public String getServletInfo() {
        return "Fin_BankTransferDel";
    }

    // Replaces the five HTML-significant characters with entities and copies all others unchanged.
    // For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. A null input returns null, and an
    // empty string returns an empty string.
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

}
