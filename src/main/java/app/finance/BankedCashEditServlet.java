/*
 * Shows and saves edits to one recorded bank lodgement. The default mode loads the record through
 * DefaultReport.bankedCashQuery, filtered by ID, current user and editability, and renders a form
 * that posts back with rpMode 5. Modes 4 and 5 validate the posted fields and re-run the same
 * query. Inside one transaction they then update the bankedcash row, the bank account balance, the
 * journal amount and the running balances of rows linked through BLTID/BLTType. They commit before
 * logging the activity, sending a notification and setting a header message.
 */
package app.finance;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Servlet for editing a previously recorded bank lodgement/deposit.
 * Updates bank account balances, cash-received date, and journal amounts.
 */
@WebServlet(name = "Fin_BankedCashEdit", urlPatterns = {"/Fin_BankedCashEdit", "/Fin_BankedCashEdit.jsp"})
public class BankedCashEditServlet extends BaseServlet {

    /**
     * Handles bank lodgement editing: modes 1-3 do nothing, 4-5 apply the update, any other mode shows the edit form.
     * In update mode, validates ownership/editability, updates bankedcash, bankacc balances, and journal entries.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Session and module "8" access checks run before any mode is handled, so they also guard
        // the no-op modes.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "8", true);

        String s_Script = AppHelper.getScriptName(request);
        StringBuilder pszHTML = new StringBuilder();
        // rpMode picks the path: 1 to 3 render nothing but still reach writeOutput at the end, 4
        // and 5 save, and any other value shows the edit form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
        case 1:
        case 2:
        case 3:
            break;
        case 4:
        case 5:
            try {
                AppHelper.loadRequestSettings(request, db, session);

                int iID = AppHelper.getIntField(request, "BID");
                String sDateTransaction = AppHelper.fDate(request, session, "DateDeposited");
                String sDateOld = AppHelper.fDate(request, session, "DateDepositedOld");
                // Without access right 76 the deposit date can't be changed: the form omits that
                // field, and the original date from the hidden DateDepositedOld input is used
                // instead.
                if (!session.isAccessAllowed(76))
                    sDateTransaction = sDateOld;
                String sDateApplied = AppHelper.fDate(request, session, "DateCashReceived");
                // A blank cash-received date falls back to the deposit date chosen above.
                if (AppHelper.isBlank(sDateApplied))
                    sDateApplied = sDateTransaction;
                String RefNo = AppHelper.getStringParam(request, "RefNo");
                String BankBranch = AppHelper.getStringParam(request, "BankBranch");
                int currencyID = AppHelper.getIntField(request, "BankCurrency");
                double dAmount = AppHelper.getDoubleParam(request, "Amount");
                String sDepositor = AppHelper.getStringParam(request, "Depositor");
                String sNotes = AppHelper.getStringParam(request, "Notes");
                int fundSource = AppHelper.getIntField(request, "FundSource");
                String sBankAccID = AppHelper.getStringParam(request, "BankAccID");
                // This provisional adjustment uses the form's AmountOld and only drives the bank
                // account check below; it is recomputed from the stored amount once the row is
                // read. Example: Amount 150 and AmountOld 100 give 50.
                double dAmountAdj = dAmount - AppHelper.getDoubleParam(request, "AmountOld");

                // Validation failures are thrown as ConnectionException, and the generic catch
                // below shows their message in the footer. Zero and negative amounts are rejected
                // here.
                if (AppHelper.isEmptyObject(dAmount) || dAmount <= 0)
                    throw new ConnectionException(
                            AppHelper.translate(session, "Amount") + " " + AppHelper.translate(session, "not provided"));
                if (AppHelper.isEmptyObject(iID))
                    throw new ConnectionException(
                            AppHelper.translate(session, "ID") + " " + AppHelper.translate(session, "not provided"));
                if (AppHelper.isBlank(RefNo))
                    throw new ConnectionException(AppHelper.translate(session, "Transaction") + " "
                            + AppHelper.translate(session, "Reference") + " " + AppHelper.translate(session, "Number")
                            + " " + AppHelper.translate(session, "not provided"));
                if (AppHelper.isBlank(sDepositor))
                    throw new ConnectionException(
                            AppHelper.translate(session, "Depositor") + " " + AppHelper.translate(session, "not provided"));

                // A deposit date later than today is refused.
                if (DatePeriodList.isBefore(AppHelper.todayDate(), sDateTransaction))
                    throw new ConnectionException(
                            AppHelper.translate(session, "Specified date is in the future"));
                // When the amount changes, the posted BankAccID must be all digits, although the
                // value actually used later is taken from the database row.
                if (dAmountAdj != 0 && (sBankAccID == null || !sBankAccID.matches("\\d+")))
                    throw new ConnectionException(AppHelper.translate(session, "Bank Account") + " ID "
                            + AppHelper.translate(session, "not provided"));

                // Same filter as the display path: this ID, registered by the current user and
                // editable, within the BankTransRevertionLimit setting. The record is re-read so
                // it is checked again at save time.
                Map params = new HashMap();
                params.put("ID", iID + "");
                params.put("RegBy", session.getUserId() + "");
                params.put("Editable", "1");
                String sql = "SELECT " + DefaultReport.bankedCashQuery(session.getSettingOrZero("BankTransRevertionLimit"), params);

                // Any setting value other than 1 counts as auto-approval being off.
                int autoApprove = session.getSettingInt("BankLodgementAutoApproved") == 1 ? 1 : 0;

                // editable only if auto-approved or not yet approved
                ResultSetWrapper rs = db.query(sql);
                // The row is edited only if it was found and either auto-approval is on or it is
                // still unapproved; otherwise nothing is written and the footer explains why.
                if (rs.next() && ((autoApprove == 0 && rs.getInt("Approved") == 0) || autoApprove == 1)) {
                    // The adjustment is taken from the stored amount, not the posted AmountOld.
                    // Example: stored 200 and new 180 give -20, which is added to CurrentBal and
                    // BCurrentBal.
                    dAmountAdj = dAmount - rs.getRoundedDouble("Amount");
                    sBankAccID = rs.getString("BankAccID");
                    // All writes from here to the commit below belong to one transaction, which
                    // starts only after the editability check passes.
                    db.beginTransaction();

                    // The account balance changes only when the amount did.
                    if (dAmountAdj != 0)
                        db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+(" + dAmountAdj + ") "
                                + "  where  `ID`='" + sBankAccID + "'");
                    // Updates bankedcash table
                    db.executeUpdate("update `bankedcash` " + " set\t`DateDeposited`='" + escapeSqlLiteral(sDateTransaction) + "' ,"
                            + "      `DateCashReceived`='" + escapeSqlLiteral(sDateApplied) + "'," + "\t`Depositor`='" + escapeSqlLiteral(sDepositor) + "' ,"
                            + "\t`Amount`='" + dAmount + "' ," + "\t`BCurrentBal`=`BCurrentBal`+(" + dAmountAdj + ") ,"
                            + "\t`RefNo`='" + escapeSqlLiteral(RefNo) + "'  ," + "\t`BankBranch`='" + escapeSqlLiteral(BankBranch) + "' ," + "\t`Notes`='"
                            + escapeSqlLiteral(sNotes) + "'" + " where `ID`=" + iID);

                    // Journal
                    double dGCRate = AppHelper.getDoubleField(request, "ToGCRate" + currencyID);
                    // The journal gets the new amount converted with the posted ToGCRate field for
                    // this currency, for example 100 at rate 1.5 gives 150. It is posted with type
                    // 7 when FundSource is 0 and type 37 otherwise.
                    if (fundSource == 0)
                        AccountingReport.updateJournalAmount(db, session, iID,
                                7, dAmount * dGCRate, sDateTransaction);
                    else
                        AccountingReport.updateJournalAmount(db, session, iID,
                                37, dAmount * dGCRate, sDateTransaction);

                    // Running balances of linked transactions need shifting only when the amount
                    // changed.
                    if (dAmountAdj != 0) {
                        // The bank account's BLTID and BLTType give the starting point of the
                        // chain.
                        ResultSetWrapper locrs = db.query(
                                "SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + sBankAccID);
                        locrs.next();
                        int i_BLTID = locrs.getInt("BLTID");
                        int i_BLTType = locrs.getInt("BLTType");
                        locrs.refreshRows();

                        // If the account already links straight to this lodgement (type 5 with
                        // this ID), only the lodgement's own BCurrentBal needed changing, and that
                        // was done in the bankedcash update above.
                        if (i_BLTID != iID || i_BLTType != 5) {
                            // adjust current bal backward until this lodgement (BLTType 5) is reached
                            long maxExecutingTimer = System.currentTimeMillis() + (60000 * session.maxExecutionMinutes);
                            // Each pass maps the current type to its table, reads that row for
                            // this account, adds the adjustment to its BCurrentBal and follows its
                            // own BLTID/BLTType link.
                            do {
                                String sTable = "";
                                // Types 6, 2, 10, 8 or 9, and 5 map to withdrawals, receipts,
                                // payment vouchers, transfers and lodgements respectively.
                                switch (i_BLTType) {
                                case 6:
                                    sTable = "bankwithdraws";
                                    break;
                                case 2:
                                    sTable = "receipts";
                                    break;
                                case 10:
                                    sTable = "pvoucher";
                                    break;
                                case 8:
                                case 9:
                                    sTable = "banktransfers";
                                    break;
                                case 5:
                                    sTable = "bankedcash";
                                    break;
                                default:
                                    break;
                                }

                                ResultSetWrapper tablerow = db.query(
                                        "select  `BLTID`,`BLTType` from `" + sTable + "` where `ID`=" + i_BLTID + " and `BankAccID`=" + sBankAccID);
                                // A link whose row can't be found for this account aborts the
                                // whole edit with a "not found" message, so the commit is never
                                // reached.
                                if (db.getRowCount(tablerow) > 0) {
                                    tablerow.next();
                                    int nextBLTID = tablerow.getInt("BLTID");
                                    int nextBLTType = tablerow.getInt("BLTType");
                                    tablerow.refreshRows();
                                    // The current row is adjusted before its link is checked, so
                                    // the row that points at this lodgement is also adjusted.
                                    db.executeUpdate("update `" + sTable + "` set `BCurrentBal`=`BCurrentBal`+(" + dAmountAdj + ") where `ID`=" + i_BLTID + " and `BankAccID`=" + sBankAccID);
                                    // The walk stops as soon as the next link is this lodgement,
                                    // which keeps the lodgement from being adjusted a second time.
                                    if (iID == nextBLTID && nextBLTType == 5)
                                        break;
                                    // The next row to process becomes the one this row links to.
                                    i_BLTID = nextBLTID;
                                    i_BLTType = nextBLTType;
                                } else //Link broken
                                    throw new ConnectionException(AppHelper.translate(session, "Transaction")
                                            + " " + AppHelper.translate(session, "Record") + "(s) "
                                            + AppHelper.translate(session, "in") + " " + AppHelper.translate(session, "chain")
                                            + " " + AppHelper.translate(session, "not found"));

                                // The deadline is maxExecutionMinutes times 60000 ms from the loop
                                // start, for example 2 minutes give 120000 ms. It is checked after
                                // each step so that a very long chain can't run without end.
                                if (System.currentTimeMillis() > maxExecutingTimer) {
                                    // log the exceeded error and abort the edit
                                    AppHelper.logErrorMessage(db.getLastQuery(), session, getServletInfo(),
                                            "Exceeded execution time of " + session.maxExecutionMinutes + "Min while editing  Bank-lodgement ID:"
                                                    + iID + " for $BankAccID:"
                                                    + sBankAccID);

                                    // Throwing here skips the commit, so none of this edit is
                                    // committed.
                                    throw new ConnectionException("Exceeded execution time of " + session.maxExecutionMinutes
                                            + "Min while editing  Bank-lodgement ID:" + iID + " for $BankAccID:"
                                            + sBankAccID);
                                }
                            } while (true);
                        }
                    }
                    // The submission record is written before the commit, inside the same
                    // transaction.
                    AppHelper.recordSubmission(request, db, session);
                    // commitSafely reports failure by returning false, and the stored errors
                    // become the footer message.
                    if (!db.commitSafely())
                        throw new ConnectionException(db.getLastErrors());

                    // The activity log and notification run only after a successful commit.
                    AppHelper.logActivity(request, session, db,
                            AppHelper.translateRaw(session, "Edited") + " " + AppHelper.translateRaw(session, "Bank Lodgment")
                                    + " " + AppHelper.translateRaw(session, "with") + " ID:" + iID);
                    // The notification text adds the amount, depositor and notes to the edit
                    // message.
                    AppHelper.sendNotification(session, db, 16,
                            AppHelper.translateRaw(session, "Edited") + " " + AppHelper.translateRaw(session, "Bank Lodgment")
                                    + " " + AppHelper.translateRaw(session, "with") + " ID:" + iID + " Amount" + dAmount + " "
                                    + sDepositor + " " + sNotes);
                    // The success message goes to the header buffer, while errors go to the
                    // footer.
                    session.setHeaderBuffer(AppHelper.translate(session, "Bank Lodgment") + " " + AppHelper.translate(session, "with") + " ID: " + iID + " "
                            + AppHelper.translate(session, "updated"));
                } else
                    session.setFooterBuffer(AppHelper.translate(session, "Bank Lodgment") + " " + AppHelper.translate(session, "Item")
                            + " " + AppHelper.translate(session, "not found") + " " + AppHelper.translate(session, "or") + " " + AppHelper.translate(session, "Can only be edited by the") + " "
                            + AppHelper.translate(session, session.getUserLabel()) + " " + AppHelper.translate(session, "that registered it"));
            } catch (SQLException E) {
                // SQL errors are logged with the last query and this servlet's name; unlike other
                // exceptions, they don't set a footer message here.
                AppHelper.logSqlErrorNamed(db.getLastQuery(), E, session, getServletInfo());
            } catch (Exception e) {
                // This catch also handles the ConnectionExceptions from validation, the chain walk
                // and the commit, and shows their message to the user.
                session.setFooterBuffer(e.getMessage());
            }
            // The reply is appended whether the save succeeded or failed.
            AppHelper.appendReply(pszHTML, session, null);
            break;
        default: // display
            // On the display path the ID comes from the request as a string.
            String sId = AppHelper.getParamValue(request, "ID");
            Map params = new HashMap();
            params.put("ID", sId + "");
            params.put("RegBy", session.getUserId() + "");
            params.put("Editable", "1");
            String sql = "SELECT " + DefaultReport.bankedCashQuery(session.getSettingOrZero("BankTransRevertionLimit"), params);

            int autoApprove = session.getSettingInt("BankLodgementAutoApproved") == 1 ? 1 : 0;
            ResultSetWrapper rs = db.query(sql);
            // The same editability rule as the save path decides whether the form is shown.
            if (rs.next() && ((autoApprove == 0 && rs.getInt("Approved") == 0) || autoApprove == 1)) {

                // A hidden rpMode of 5 sends the submitted form to the save branch.
                AppHelper.appendHiddenParams(pszHTML, session, s_Script,
                        new String[] { "rpMode", "5" });
                // The record ID is shown read-only under the name BID, which the save path reads.
                AppHelper.appendReadOnlyField(pszHTML, session, "BID", rs.getString("ID"), "ID", s_Script + "_ID");
                // The deposit date field appears only with access right 76, matching the fallback
                // on save.
                if (session.isAccessAllowed(76))
                    AppHelper.appendDateField(pszHTML, session, "DateDeposited",
                            AppHelper.convertDateZoneUtc(session.timeZoneOffset,
                                    rs.getString("DateDeposited"), rs.getString("DateTime_")),
                            AppHelper.formatTimeValue(session.timeZoneOffset, rs.getString("DateTime_")),
                            AppHelper.translate(session, "Date Deposited"), true);
                AppHelper.appendDateField(pszHTML, session, "DateCashReceived",
                        AppHelper.convertDateZoneUtc(session.timeZoneOffset,
                                rs.getString("DateCashReceived"), rs.getString("DateTime_")),
                        AppHelper.formatTimeValue(session.timeZoneOffset, rs.getString("DateTime_")),
                        AppHelper.translate(session, "Date Cash-Received"), false);

                // DateDepositedOld preserves the original date for users who can't edit it.
                // LocationID and FundSource travel as hidden fields, and the save path reads
                // FundSource to choose the journal type.
                AppHelper.appendHtml(pszHTML, "<input type=\"hidden\" name=\"DateDepositedOld\" value=\""
                        + AppHelper.convertDateZoneUtc(session.timeZoneOffset,
                                rs.getString("DateDeposited"), rs.getString("DateTime_"))
                        + "\" />"
                        + "<input type=\"hidden\" name=\"LocationID\" value=\"" + rs.getString("LocationID") + "\" />"
                        + "<input type=\"hidden\" name=\"FundSource\" value=\"" + rs.getString("FundSource")
                        + "\" />");
                // The bank account is shown read-only, and the save path uses the stored value
                // anyway.
                AppHelper.appendReadOnlyField(pszHTML, session, "BankAccID", rs.getString("BankAccID"),
                        AppHelper.translate(session, "Bank Account") + " ID", s_Script + "_ID");
                AppHelper.writeTextField(pszHTML, session, "BankBranch",
                        rs.getString(
                                "BankBranch"),
                        AppHelper.translate(session, "Bank Branch"), 20);

                AppHelper.appendTextInputMaxLengthWithId(pszHTML, session, "RefNo", rs.getString("RefNo"),
                        AppHelper.translate(session, "Ref No") + "(" + AppHelper.translate(session, "Teller No") + ")", s_Script + "RefNo", 20);
                // BankCurrency and AmountOld feed currencyID and the provisional adjustment on
                // save.
                AppHelper.appendHtml(pszHTML, "<input type=\"hidden\" name=\"BankCurrency\" value=\""
                        + rs.getInt("Currency") + "\" />"
                        + "<input type=\"hidden\" name=\"AmountOld\" value=\"" + rs.getRoundedDouble("Amount")
                        + "\" />");
                // The rate input is built from the stored ToGCRate for this currency; the save
                // path reads a field named ToGCRate followed by the currency ID.
                AppHelper.appendAmountFieldRate(pszHTML, session, s_Script, rs.getInt("Currency"),
                        rs.getFloat("ToGCRate"));
                AppHelper.writeAmountField(pszHTML, session, "Amount", rs.getRoundedDouble("Amount"),
                        session.getCurrencyHtmlEntityAt(rs.getInt("Currency")),
                        AppHelper.translate(session, "Amount"), true, s_Script, new String[] { "id", s_Script + "Amount" });
                AppHelper.writeTextField(pszHTML, session, "Depositor", rs.getString("Depositor"),
                        AppHelper.translate(session, "Depositor"), 40);
                AppHelper.writeTextArea(pszHTML, session, "Notes", rs.getString("Notes"),
                        AppHelper.translate(session, "Notes"), null, false, new String[] { "maxlength", "250", "rows", "2" });

                AppHelper.appendFormFooter(pszHTML, session, s_Script);
            } else
                session.setFooterBuffer(
                        AppHelper.translate(session, "Bank Lodgment") + " " + AppHelper.translate(session, "Item")
                                + " " + AppHelper.translate(session, "not found") + " " + AppHelper.translate(session, "or")
                                + " " + AppHelper.translate(session, "Can only be edited by the") + " "
                                + AppHelper.translate(session, session.getUserLabel()) + " "
                                + AppHelper.translate(session, "that registered it"));
            // The result rows are refreshed after the form or the not-found message is built.
            rs.refreshRows();
        }
        // Output is written for every mode, including the no-op modes 1 to 3.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, "Bank Lodgment"), pszHTML,
                rpMode);
    }

    /** Escapes a value for use inside a single-quoted SQL string literal. */
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled and single quotes are doubled, so for example O'Brien\ becomes
        // O''Brien\\ inside the quoted literal.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /** Returns the servlet name, also used when logging errors. */
    @Override
    public String getServletInfo() {
        // This name is the source passed to logErrorMessage and logSqlErrorNamed when errors are
        // logged.
        return "Fin_BankedCashEdit";
    }

}
