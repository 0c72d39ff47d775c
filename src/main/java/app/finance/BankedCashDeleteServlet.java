/*
 * Shows one banked-cash (bank lodgement) record and reverts it on request. The default mode
 * renders the record and a form that posts back with rpMode 4, reverttrans=1 and the ID. Modes 4
 * and 5 reload the record and apply a location rule. When reverttrans is present, they then delete
 * the lodgement in one database transaction. Inside it they take its amount off the bank account
 * balance and walk the account's BLTID/BLTType chain of linked transactions, reducing each later
 * running balance and relinking the lodgement's successor to its predecessor. They also undo any
 * gift-voucher entry and journal bookings before committing and logging.
 */
package app.finance;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.SqlQueries;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.ledger.AccountingReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_BankedCashDel", urlPatterns = {"/Fin_BankedCashDel", "/Fin_BankedCashDel.jsp"})
public class BankedCashDeleteServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // Access to module "204" is required before any mode is handled.
        AppHelper.checkModuleAccess2(request, session, db, "204", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        int action = AppHelper.getModeParam(request, "rpMode");
        int id = AppHelper.getIntParam(request, "ID");
        // The same parameters serve both the revert path and the detail view; when the builder
        // returns no row, the revert path reports the record as missing or no longer reversible.
        Map<String, String> paramValuesMap = new HashMap<>();
        paramValuesMap.put("ID", id + "");
        paramValuesMap.put("Editable", "1");
        ResultSetWrapper rstSet;
        // Modes 1, 2 and 3 do nothing before the output is written; 4 and 5 share the revert path;
        // any other value shows the details.
        switch (action) {
            case 1:

                break;

            case 2:

            case 3:
                break;

            case 4:
            case 5:

                try {
                    rstSet = db.query("SELECT " + SqlQueries.bankedCashQuery(session.getSettingOrZero("BankTransRevertionLimit"), paramValuesMap));
                    if (rstSet.next()) {
                        // A record from another location is rejected unless the user ID is 1. For
                        // example, a lodgement at location 3 opened by user 7 at location 5
                        // throws; the catch below shows the message and rolls back.
                        if (rstSet.getInt("LocationID") != session.getLocationId() && session.getUserId() != 1) {
                            throw new ConnectionException("The transaction did not occur in your " + session.getOfficeLocationLabel() + " and you dont have the global privilege to Revert/Cancle It");
                        }
                    } else {
                        throw new ConnectionException("Transaction Record not found or no longer reverseable");
                    }
                    // Without reverttrans, modes 4 and 5 only validate the record and produce no
                    // page content.
                    if (AppHelper.isNotBlank(AppHelper.getParamValue(request, "reverttrans"))) {
                        AppHelper.saveSettings(request, db, session);
                        db.beginTransaction();
                        // The summary is built from the row loaded above before anything is
                        // deleted, so logs and notifications still describe the reverted record.
                        String summary = AppHelper.translatePlain(session, "Bank Lodgement") + " ID: " + id + " " + AppHelper.translatePlain(session, "Date") + ": " + rstSet.getString("DateTime") + " " + AppHelper.translatePlain(session, "Date Deposited") + ": " + rstSet.getString("DateDeposited") + " " + AppHelper.translatePlain(session, session.getOfficeLocationLabel()) + ": " + rstSet.getInt("LocationID") + " " + AppHelper.translatePlain(session, "Amount") + ": " + session.getCurrencyHtmlEntityAt(rstSet.getInt("Currency")) + " " + rstSet.getRoundedDouble("Amount") + " " + AppHelper.translatePlain(session, session.getUserLabel()) + ": " + rstSet.getString("UserID") + " " + AppHelper.translatePlain(session, "Notes") + ": " + rstSet.getString("Notes");
                        // The row is deleted first; the account ID, amount and links below are
                        // still read from the result already loaded.
                        db.executeUpdate("delete from `bankedcash` where `ID`=" + id);
                        String bankaccid = rstSet.getString("BankAccID");
                        rstSet.getString("DateDeposited");
                        double amount = rstSet.getRoundedDouble("Amount");
                        // BLTID/BLTType are the lodgement's own link to the transaction before it.
                        // They are written into whichever row pointed at the lodgement, closing
                        // the gap in the chain.
                        int bltid = rstSet.getInt("BLTID"), bltype = rstSet.getInt("BLTType"), FundSource = rstSet.getInt("FundSource");
                        // For example, reverting a 500.00 lodgement lowers the account's
                        // CurrentBal by 500.00.
                        db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-("+amount+")   where  `ID`='" + bankaccid + "'");
                        //Lets recalculate Balance
                        rstSet = db.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" +bankaccid);
                        rstSet.next();
                        // The account row holds the head of the chain, the most recent linked
                        // transaction for this account.
                        int bltidToRead = rstSet.getInt("BLTID"), bltypeToRead = rstSet.getInt("BLTType");
                        rstSet.refreshRows();
                        relink:
                        if(bltidToRead!=id || bltypeToRead!=5){
                            // The walk is bounded by the session's maxExecutionMinutes; for
                            // example, 2 minutes sets the deadline 120000 ms from now.
                            long endAt = System.currentTimeMillis() + (1000 * 60 * session.maxExecutionMinutes);
                            String table;
                            do {
                                table = "";
                                // Maps the link type to its table: 2 receipts, 5 bankedcash, 6
                                // bankwithdraws, 8 or 9 banktransfers, 10 pvoucher; other types
                                // leave the name empty.
                                switch (bltypeToRead) {
                                    case 2:
                                        table = "receipts";
                                        break;
                                    case 5:
                                        table = "bankedcash";
                                        break;
                                    case 6:
                                        table = "bankwithdraws";
                                        break;
                                    case 8:
                                    case 9:
                                        table = "banktransfers";
                                        break;
                                    case 10:
                                        table = "pvoucher";
                                        break;

                                }
                                // Type 0 ends the chain; leaving the labelled block skips the
                                // timeout error and goes on to the gift-voucher step.
                                if(bltypeToRead==0){
                                    break relink;
                                }
                                // Rows are matched on both ID and BankAccID, so the walk stays on
                                // this account's chain.
                                rstSet = db.query("select  `BLTID`,`BLTType` from `" + table + "` where `ID`=" + bltidToRead + " and `BankAccID`=" + bankaccid);
                                if (rstSet.next()) {
                                    int bltidRead = rstSet.getInt("BLTID"), bltypeRead = rstSet.getInt("BLTType");
                                    rstSet.refreshRows();
                                    // Every transaction newer than the lodgement loses its amount
                                    // from the stored running balance BCurrentBal. For example,
                                    // with withdrawal 40 linking to receipt 31 and receipt 31
                                    // linking to the lodgement, both rows are reduced, and receipt
                                    // 31 then takes the lodgement's links.
                                    db.executeUpdate("update `" + table + "` set `BCurrentBal`=`BCurrentBal`-(" + amount + ") where `ID`=" + bltidToRead + " and `BankAccID`=" + bankaccid);
                                    if (id == bltidRead && bltypeRead == 5) { //The bank-lodgement to delete is found now connect to its previous
                                        db.executeUpdate("update `" + table + "` set `BLTID`='" + bltid + "',`BLTType`='" + bltype + "'  where `ID`=" + bltidToRead + " and `BankAccID`=" + bankaccid);
                                        break relink;//got to end of loop
                                    } //we havent found the previous bank-lodgement yet
                                    // Not yet found, so the walk steps one transaction further
                                    // back along the chain.
                                    bltidToRead = bltidRead;
                                    bltypeToRead = bltypeRead;
                                } else {
                                    // A missing link target ends the walk without an error and the
                                    // revert carries on.
                                    break relink;
                                }
                            } while (System.currentTimeMillis() <= endAt);
                            //execution time limit exceeded
                            AppHelper.logOtherError(db.getLastQuery(), session, getServletInfo(), "Exceeded execution time of " + session.maxExecutionMinutes + "Min while deleting  Bank-Lodgement ID:" + id + " for BankAccID:" + bankaccid);
                            throw new ConnectionException("Exceeded execution time of " + session.maxExecutionMinutes + "Min while deleting  Bank-Lodgement ID:" + id + " for BankAccID:" + bankaccid);

                        }else{//was last transaction
                            // The account pointed straight at the lodgement, so no running
                            // balances need adjusting and the account takes the lodgement's own
                            // link.
                            db.executeUpdate("update `bankacc` set `BLTID`='" + bltid + "',`BLTType`='" + bltype + "'  where `ID`=" + bankaccid);
                        }
                        // For gift-voucher-funded lodgements, the ledger entry with Type 1 and
                        // RefID equal to this ID is undone. For example, an entry with STN 10 and
                        // amount 50 lowers the voucher Balance and the CBalance of that voucher's
                        // entries with STN above 10 by 50, then is deleted.
                        if (FundSource == 1 && session.getSettingInt("UseGiftVoucher") == 1) {
                            rstSet= db.query("select  * from `gift_voucher_ledger` where `Type`=" + 1 + " and `RefID`=" + id);
                            if (rstSet.next()) {
                                int stn = rstSet.getInt("STN");
                                int gvsn = rstSet.getInt("GV_SN");
                                double entryAmount = rstSet.getRoundedDouble("Amount");
                                db.executeUpdate("update `gift_voucher` set `Balance`=`Balance` - " + entryAmount + " where `SN`=" + gvsn);
                                db.executeUpdate("update `gift_voucher_ledger` set `CBalance`=`CBalance` - " + entryAmount + " where `GV_SN`=" + gvsn + " and `STN`>" + stn + " ");
                                db.executeUpdate("delete from `gift_voucher_ledger` where `STN`=" + stn);
                            }
                            rstSet.refreshRows();
                        }
                        // Journal bookings keyed by this lodgement ID are removed under code 7
                        // when FundSource is 0, and under code 37 for any other value.
                        if (FundSource == 0) {
                            AccountingReport.removeJournal(db, session, 0, id, 7);//delete Bookings on the Ledger
                        }else{
                            AccountingReport.removeJournal(db, session, 0, id, 37);//delete Bookings on the Ledger
                        }
                        AppHelper.prepareCommit(request, db, session);
                        // Logging, notification 23 and the header message only happen after a
                        // successful commit; a failed commit throws with the last errors and is
                        // rolled back below.
                        if (db.commitSafely()) {
                            AppHelper.logActivity(request, session, db, AppHelper.translatePlain(session, "Reverted") + " " + AppHelper.translatePlain(session, "Transaction") + ":" + summary);
                            AppHelper.sendNotification(session, db, 23, AppHelper.translatePlain(session, "Reverted") + " " + AppHelper.translatePlain(session, "Transaction") + ":" + summary);
                            session.setHeaderBuffer("Reverted Transaction: " + summary);
                        } else {
                            throw new ConnectionException(db.getLastErrors());
                        }

                    }//end if to delete
                } catch (SQLException sqe) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqe, session, getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                    db.rollbackSafely(getServletInfo());
                }
                break;
            default:
                rstSet = db.query("SELECT " + SqlQueries.bankedCashQuery(session.getSettingOrZero("BankTransRevertionLimit"), paramValuesMap));
                if (rstSet.next()) {
                    // Only Notes is passed through escapeHtml before being placed in the table.
                    AppHelper.appendString(output, "<h3 class=\"underline\">"+AppHelper.translate(session, "Bank Lodgment")+" "+AppHelper.translate(session, "Transaction")+" "+AppHelper.translate(session, "Details")+"</h3>" +
                            "<table class=\"table table-condensed table-striped\" >" +
                            "      \t\n" +
                            "<tr>" +
                            "<td>ID:</td>" +
                            "<td><span >   " + rstSet.getString("ID") + "</span></td>" +
                            "</tr>    \n" +
                            "   \n" +
                            "<tr>" +
                            "<td>" + AppHelper.translate(session, "Amount") + ":  </td>" +
                            "<td><span >" + AppHelper.formatAmountCurrency(rstSet.getRoundedDouble("Amount"), session.getCurrencyHtmlEntityAt(rstSet.getInt("Currency"))) + "</span></td>" +
                            "</tr>" +
                            "<tr>" +
                            "<td>" + AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "Deposited") + ":</td>" +
                            "<td><span >   " + rstSet.getString("DateDeposited") + "</span></td>" +
                            "</tr>    \n" +
                            "<tr>" +
                            "<td>" + AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "Cash-Received") + ":</td>" +
                            "<td><span >   " + rstSet.getString("DateCashReceived") + "</span></td>" +
                            "</tr>    \n" +
                            "<tr>" +
                            "<td>" + AppHelper.translate(session, "Date") + "/" + AppHelper.translate(session, "Time") + " " + AppHelper.translate(session, "Registered") + ":</td>" +
                            "<td><span >" + rstSet.getString("DateTime") + "</span>" +
                            "</td>" +
                            "</tr>     \n" +
                            "    <tr>" +
                            "<td>" + AppHelper.translate(session, session.getOfficeLocationLabel()) + " ID:\n" +
                            "</td>" +
                            "<td>" +
                            "<span >  " + rstSet.getString("LocationID") + "</span>   \n" +
                            "</td>" +
                            "    </tr>" +
                            "   \t      \n" +
                            "<tr>" +
                            "<td>" + AppHelper.translate(session, "Registered By") + ":\n" +
                            "</td>" +
                            "<td><span> \n" +
                            session.getUserFullName(rstSet.getInt("UserID")) + "</span> \n" +
                            "</td>" +
                            "</tr>" +
                            "<tr>" +
                            "<td>" + AppHelper.translate(session, "Notes") + ":\n" +
                            "</td>" +
                            "<td><span>   " + escapeHtml(rstSet.getString("Notes")) + "</span>" +
                            "</td>" +
                            "</tr>" +
                            "</table> \n");

                    rstSet.refreshRows();
                    // The form posts back to this servlet with reverttrans=1 and the same ID,
                    // which sends the submission into the revert path.
                    AppHelper.appendString(output, "<form  method=\"post\" rpMode=\"4\" action=\"Fin_BankedCashDel.jsp\" targetcontainer=\"1\" >");
                    AppHelper.appendHiddenFields(output, scriptName, session);
                    AppHelper.appendString(output, "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>" +
                            "<input class=\"btn btn-primary\" type=\"submit\" value=\"" + AppHelper.translate(session, "Cancel") + "\"/>" +
                            "</form>");
                } else {
                    // Shown when the builder returns no row for this ID, including records it no
                    // longer treats as reversible.
                    session.setFooterBuffer(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));
                    rstSet.refreshRows();
                }
        }
        // Output is written for every mode, including the revert modes where the buffer stays
        // empty and messages travel through the session header or footer.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Bank Lodgment") + " " + AppHelper.translate(session, "Transaction") + " " + AppHelper.translate(session, "Details"), output, action);

    }

    // Returns null for null; otherwise replaces <, >, &, " and ' with entities, e.g. a<b & "c"
    // becomes a&lt;b &amp; &quot;c&quot;.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // This name also tags the error logs and rollbacks above.
        return "Fin_BankedCashDel";
    }
}
