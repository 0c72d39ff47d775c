/*
 * Serves a page that shows one customer journal entry and, when the form posts revertjournal,
 * reverses it. The revert adds the entry's signed, rate-converted amount to the customer's balance
 * and to the balance of each later transaction in the customer's linked chain. It then unlinks the
 * entry from that chain, copies it to journals_d unless told not to, deletes it and removes its
 * accounting entries. Another servlet can run this inside its own transaction by setting the
 * TransactionCommit request attribute to false. In that case nothing is committed or written, and
 * the outcome is reported through the TransactionSuccess attribute and rethrown exceptions.
 */
package app.sales;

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
 * Both URL patterns reach this servlet, and the confirmation form below posts back to the .jsp
 * one.
 */
@WebServlet(name = "Cust_TransRevert6", urlPatterns = {"/Cust_TransRevert6", "/Cust_TransRevert6.jsp"})
public class CustomerTransactionRevert extends BaseServlet {

    /**
     * Shows a customer journal transaction and reverts it when
     * <code>revertjournal</code> is posted.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response,
                settings, db);
        boolean checkAccess = true;
        // When a calling servlet sets ign_pre_called_amodule to a true value, both flags passed to
        // checkModuleAccess for module 149 become false; otherwise both are true.
        if (AppHelper.isAttributeSet(request.getAttribute("ign_pre_called_amodule"))
                && AppHelper.isAttributeTrue(request.getAttribute("ign_pre_called_amodule"))) {
            checkAccess = false;
        }
        AppHelper.checkModuleAccess(request, settings,
                db, "149", checkAccess, checkAccess);

        String scriptName = AppHelper.getScriptName(request);

        final String pageTitle = "";
        try {
            StringBuilder htsb = new StringBuilder();
            boolean transactionCommit;
            transactionCommit = true;
            // TransactionCommit defaults to true for a direct request. A nested caller sets it
            // false, so this servlet neither starts nor commits the transaction and leaves page
            // output to the caller.
            if (AppHelper.isAttributeSet(
                    request.getAttribute("TransactionCommit"))) {
                transactionCommit = AppHelper.isAttributeTrue(
                        request.getAttribute("TransactionCommit"));
            }
            try {
                int lJournalID = AppHelper.getIntParam(request, "ID");
                // A nonblank ID_ parameter overrides ID, so either name can carry the journal
                // number.
                if (AppHelper.isNonBlank(AppHelper.getParamValue(request, "ID_"))) {
                    lJournalID = AppHelper.getIntParam(request, "ID_");
                }
                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("ID", lJournalID + "");
                queryParams.put("Editable", "1");

                // LCurrentBal is the converted amount signed by Type: for Type 0, ToGCRate 1.2 and
                // Amount 100 it is 120, and for any other Type it is -120. The other columns come
                // from journalSql for this ID with Editable set, under the JournalRevertionLimit
                // setting, which is zero when unset.
                ResultSetWrapper cRs = db.query("select if(`Type`=0,+(`ToGCRate`*`Amount`) "
                        + ",-(`ToGCRate`*`Amount`) ) as `LCurrentBal` , "
                        + DefaultReport.journalSql(settings.getSettingOrZero("JournalRevertionLimit"),
                                false, queryParams, settings)
                );
                // An empty result covers both a missing journal and one the query no longer
                // returns as revertible, hence the combined message.
                if (!cRs.next()) {
                    throw new ConnectionException(
                            settings.getCustomerLabel() + " " + settings.getFundNoteLabel() + "Transaction Record not found or no longer reverseable");
                } else if (cRs.getInt("LocationID") != settings.getLocationId() && settings.getUserId() != 1) {
                    throw new ConnectionException(
                            "The transaction did not occur in your " + settings.getOfficeLocationLabel() + " ");
                } else if (AppHelper.isNonBlank(AppHelper.getRawParam(request, "revertjournal"))) {
                    if (transactionCommit) {
                        AppHelper.startTransaction(request, db, settings);
                    }

                    String reason = AppHelper.readParamOrNull(request,
                            "Reason");
                    reason = (reason == null) ? "" : reason;
                    // A reason is required unless the caller set nosavedeleted, which also leads
                    // to skipping the archive copy further down.
                    if (!AppHelper.isAttributeSet(
                            request.getAttribute("nosavedeleted")) && reason.isEmpty()) {
                        throw new ConnectionException("You did not specify your reason for canceling this transaction");
                    }

                    // Type, customer and the journal's own LTID/LTType pointer to the transaction
                    // before it are captured now, because the row is deleted later.
                    int lTransType = cRs.getInt("Type");

                    int LCustomerID = cRs.getInt("CustomerID");
                    int LCustomerIDA = LCustomerID;
                    double LCurrentBal = cRs.getRoundedDouble("LCurrentBal");
                    int lcurrentLTID = cRs.getInt("LTID");
                    int lcurrentLTType = cRs.getInt("LTType");

                    // The customer row's LTID/LTType names the customer's most recent transaction,
                    // which is where the walk below starts.
                    ResultSetWrapper rsLT = db.query(
                            "SELECT `LTID`,`LTType` from  `customers` where `ID`=" + LCustomerIDA + "");
                    rsLT.next();
                    int lltid = rsLT.getInt("LTID");
                    int ltltype = rsLT.getInt("LTType");
                    rsLT.refreshRows();

                    if (transactionCommit) {
                        db.beginTransaction();
                    }
                    // The description is built from the fetched journal row and is used by the
                    // activity log and the notification sent after commit.
                    String selDesc = AppHelper.translate(settings,
                            settings.getCustomerLabel()) + "-ID: " + LCustomerIDA + " " + AppHelper.translate(settings,
                                    "Type") + ": "
                            + ((cRs.getInt("Type") == 0) ? "DEBIT" : "CREDIT") + " " + AppHelper.translate(settings,
                                    settings.printTitles[3])
                            + " ID:" + lJournalID + " " + AppHelper.translate(settings,
                                    "Date") + ": " + cRs.getString("DateTime") + " " + AppHelper.translate(
                                    settings, "Amount") + ": "
                            + settings.getCurrencyHtmlEntity() + " " + LCurrentBal + " " + AppHelper.translate(settings,
                                    settings.getUserLabel()) + ":" + cRs.getString("Issuedby")
                            + " " + AppHelper.translate(settings, "Notes") + ": "
                            + cRs.getString("Remarks");
                    // The customer's balance moves by LCurrentBal: a balance of 500 with
                    // LCurrentBal -120 becomes 380.
                    db.executeUpdate(
                            "update `customers` set `CurrentBal`=`CurrentBal` +(" + LCurrentBal + ") "
                            + "where  `ID`='" + (LCustomerID) + "'");

                    // Type 3 is the journals table in the switch below. So when the customer's
                    // latest transaction is this journal, pointing the customer at the journal's
                    // predecessor is the only relinking needed, and there are no later records to
                    // adjust.
                    if (lltid == lJournalID && ltltype == 3) {// the customer's last transaction is this journal
                        db.executeUpdate(
                                "update `customers` set `LTID`='" + lcurrentLTID + "',`LTType`='" + lcurrentLTType + "'  "
                                + " where  `ID`='" + (LCustomerID) + "'");
                    } else {// walk the chain of later transactions and adjust their running balances

                        // Each step reads the current record's predecessor pointer, adds
                        // LCurrentBal to that record's CurrentBal, and moves one link back. The
                        // walk ends as found at a zero pointer, at a missing record, or at the
                        // record whose predecessor is this journal. Example: the latest is receipt
                        // 7, its predecessor is invoice 4, and invoice 4's predecessor is journal
                        // 12, the one being reverted. Receipt 7 and invoice 4 both get the amount,
                        // then invoice 4 is relinked to journal 12's predecessor.
                        if (LCustomerID > 0) {
                            boolean lFound = false;
                            // The walk is bounded by wall-clock time, not by a step count: with
                            // maxExecutionMinutes 2 the deadline is now plus 120000 ms, checked
                            // after each step.
                            long limit = System.currentTimeMillis() + (60000 * settings.maxExecutionMinutes);
                            do {
                                if (lltid == 0 || ltltype == 0) {
                                    lFound = true;
                                    break;
                                }
                                String tableName = "";
                                // Type codes map to the tables holding customer transactions: 1
                                // invoice, 2 receipts, 3 journals, 10 pvoucher.
                                switch (ltltype) {
                                    case 1:
                                        tableName = "invoice";
                                        break;
                                    case 2:
                                        tableName = "receipts";
                                        break;
                                    case 3:
                                        tableName = "journals";
                                        break;
                                    case 10:
                                        tableName = "pvoucher";
                                        break;
                                }
                                ResultSetWrapper rsLT1 = db.query(
                                        "select  `LTID`,`LTType` from `" + tableName + "` where "
                                        + "`ID`=" + lltid + " and `CustomerID`=" + LCustomerIDA + "");
                                // A pointer that does not resolve for this customer ends the walk
                                // as found, and the balance adjustments already made stand.
                                if (rsLT1.getRowCount() <= 0) {
                                    lFound = true;
                                    break;
                                }
                                rsLT1.next();
                                int newltid = rsLT1.getInt("LTID");
                                int newltltype = rsLT1.getInt("LTType");
                                rsLT1.refreshRows();
                                db.executeUpdate(
                                        "update `" + tableName + "` set `CurrentBal`=`CurrentBal`+(" + LCurrentBal + ") "
                                        + "where `ID`=" + lltid + " and `CustomerID`=" + LCustomerIDA + "");

                                // This journal is the record's predecessor, so the record takes
                                // over the journal's own predecessor pointer and the journal drops
                                // out of the chain.
                                if (lJournalID == newltid && newltltype == 3) {
                                    db.executeUpdate(
                                            "update `" + tableName + "` set `LTID`='" + lcurrentLTID + "',`LTType`="
                                            + "'" + lcurrentLTType + "'  where `ID`=" + lltid + " and "
                                            + "`CustomerID`=" + LCustomerIDA + "");
                                    lFound = true;
                                    break;
                                }
                                // Step one link back toward older transactions.
                                lltid = newltid;
                                ltltype = newltltype;
                            } while (System.currentTimeMillis() <= limit);
                            // Passing the deadline without reaching an end logs the last query and
                            // throws. The outer catch then handles it like any other failure.
                            if (!lFound) {
                                AppHelper.logOtherError(
                                        db.getLastQuery(), settings,
                                        getServletInfo(), "Exceeded execution time of " + settings.maxExecutionMinutes + "Min while deleting "
                                        + " CUSTOMER-" + settings.getFundNoteLabel() + " ID:" + lJournalID
                                        + " for CustomerID:" + LCustomerID);
                                throw new ConnectionException(
                                        "Exceeded execution time of " + settings.maxExecutionMinutes + "Min while deleting  CUSTOMER-" + settings.getFundNoteLabel() + ""
                                        + " ID:" + lJournalID + " for CustomerID:" + LCustomerID);
                            }
                        }
                    }

                    // Unless nosavedeleted is set, the journal row is copied to journals_d. Its
                    // Remarks get a note with the user ID, the current time in the session time
                    // zone and the reason, escaped because it sits inside a quoted literal.
                    if (AppHelper.isAttributeNull(request.getAttribute("nosavedeleted"))) {
                        db.executeUpdate("insert into `journals_d` select * from `journals` where `ID`=" + lJournalID + "");
                        String deleteNote = "  Deleted by: " + settings.getUserId()
                                + " on: " + AppHelper.formatNowInZone(settings.timeZone,
                                        settings.getDateFormat()) + " Reason: " + reason;

                        db.executeUpdate("update `journals_d` set `Remarks`=concat(`Remarks`,' ','" + escapeSqlString(deleteNote) + "')"
                                + " where `ID`=" + lJournalID + "");
                    }
                    // The row is deleted whether or not it was archived. removeJournal gets 9 for
                    // a Type 1 journal and 10 for any other Type.
                    db.executeUpdate("delete from `journals` where `ID`=" + lJournalID + "");
                    AccountingReport.removeJournal(db, settings, 0, lJournalID, lTransType == 1 ? 9 : 10);
                    // Commit, activity log, notification and header message happen only in
                    // top-level mode; in nested mode the caller commits. A false result from
                    // commitSafely becomes an exception carrying the connection's last errors.
                    if (transactionCommit) {
                        AppHelper.commitTransaction(request, db, settings);
                        if (!db.commitSafely()) {
                            throw new ConnectionException(
                                    db.getLastErrors());
                        }
                        AppHelper.logActivity(request, settings,
                                db, AppHelper.translate(settings, "Reverted") + " "
                                + AppHelper.translate(settings, "Transaction") + ":" + selDesc);
                        AppHelper.sendNotification(
                                settings, db, 9, AppHelper.translate(settings, "Reverted") + " "
                                + AppHelper.translate(settings, "Transaction") + ":" + selDesc);
                        settings.setHeaderBuffer(" Transaction Reverted");
                    }
                } else {
                    // Display path: loads the customer's title, name, contact and address for the
                    // details table and the confirmation form.
                    String ltitle, laddress, lmobile, lphone, lfname, lmname, llname, lCompanyName;
                    ltitle = laddress = lmobile = lphone = lfname = lmname = llname = lCompanyName = "";
                    int customerID = cRs.getInt("CustomerID");
                    ResultSetWrapper rsCust = db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,"
                            + "`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`"
                            + " from `customers`  "
                            + " where  `ID`='" + customerID + "'");
                    rsCust.next();
                    String CustName = rsCust.getString("CustName");
                    lCompanyName = rsCust.getString("CompanyName");

                    String addressS = "";
                    String CustomerID = AppHelper.nullToEmpty(rsCust.getString(
                            "Title"));
                    String custMobile;
                    // The mobile number is shown when it has a value, otherwise the phone number.
                    if (AppHelper.hasValue(rsCust.getString("MobileNumber"))) {
                        custMobile = rsCust.getString("MobileNumber");
                    } else {
                        custMobile = rsCust.getString("PhoneNumber");
                    }
                    addressS += rsCust.getString("Address");
                    addressS += " " + rsCust.getString("State_Region");
                    addressS += " " + rsCust.getString("Country");

                    rsCust.refreshRows();
                    // When the customer ID is 0, details come from customers1 by the journal's
                    // CustomerIDA. If a row exists, it replaces name, mobile and address and
                    // blanks the company and title.
                    if (AppHelper.intEqualsStr(customerID, "0")) {
                        int lCustomerIDA = cRs.getInt("CustomerIDA");
                        ResultSetWrapper rsCust2 = db.query("select * from `customers1`  "
                                + " where  `ID`='" + lCustomerIDA + "'");
                        if (rsCust2.next()) {
                            CustName = rsCust2.getString("Name");
                            custMobile = rsCust2.getString("Mobile");
                            addressS = rsCust2.getString("Address");
                            lCompanyName = null;
                            CustomerID = "";
                        }
                        rsCust2.refreshRows();
                    }

                    AppHelper.appendHtml(htsb, ("<h3 class=\"underline\">" + AppHelper.translate(
                            settings, settings.getFundNoteLabel() + " Transaction Details") + "</h3>"
                            + "     <table class=\"table table-condensed table-striped\">       <tbody>"
                            + "<tr><td>" + settings.getCustomerLabel() + " ID:</td><td>" + cRs.getInt("CustomerID") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings,
                                    "Phone Number") + ": </td> <td>" + AppHelper.escapeHtml(custMobile) + "</td></tr>"
                            + "<tr><td>" + settings.getContactNameLabel() + ":</td><td>" + AppHelper.escapeHtml(CustomerID) + " " + AppHelper.escapeHtml(CustName) + "</td></tr>"
                            + "<tr><td>" + settings.getCompanyNameLabel() + ":</td><td>" + AppHelper.escapeHtml(lCompanyName) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Address")
                            + ": </td><td>" + AppHelper.escapeHtml(addressS) + "</td> </tr>"
                            + "<tr><td>" + AppHelper.translate(settings,
                                    "Journal ID") + ": </td><td>" + cRs.getInt("ID") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings,
                                    "Type") + ": </td><td>" + ((cRs.getInt("Type") == 0) ? "DEBIT" : "CREDIT") + "</td></tr>"
                            + "     <tr><td>" + AppHelper.translate(settings, "Date/Time")
                            + ": </td><td>" + AppHelper.formatDateInZone(settings.timeZone,
                                    settings.getDateFormat(), cRs.getString("DateTime") + " " + cRs.getString("DateTime_")) + "</td></tr>"
                            + "<tr><td>" + settings.getOfficeLocationLabel() + " ID:</td><td>"
                            + cRs.getString("LocationID") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Amount") + ": </td><td>"
                            + settings.getCurrencyHtmlEntity() + " "
                            + AppHelper.formatAmountDigits(cRs.getRoundedDouble("Amount"), 2) + "</td></tr>"
                            + "<tr><td>" + settings.getUserLabel() + " ID:</td><td>" + cRs.getString("Issuedby") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Notes/Remarks")
                            + ": </td><td>" + AppHelper.escapeHtml(cRs.getString("Remarks")) + "</td></tr>"
                            + "</tbody></table>"
                            + "<form  method=\"post\"  action=\"Cust_TransRevert6.jsp\" targetcontainer=\"1\" >"));
                    // The hidden fields go inside the form opened just above so they are posted
                    // with it.
                    AppHelper.hiddenFormFields(htsb, scriptName, settings);

                    // The reason is refilled from the request when present. The hidden
                    // revertjournal and ID fields make the submit take the revert path for this
                    // same journal.
                    AppHelper.appendHtml(htsb, ("<p>" + AppHelper.translate(settings,
                            "Reason/Purpose for canceling") + ": <textarea    name=\"Reason\" required rows=\"3\" cols=\"20\" >"
                            + (AppHelper.isNonBlank(AppHelper.getRawParam(request, "Reason"))
                            ? AppHelper.escapeHtml(AppHelper.readParamOrNull(request, "Reason")) : "") + "</textarea></p>"
                            + "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>"
                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + lJournalID + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>"
                            + "</form>"));

                }
            } catch (SQLException ex) {
                // SQL errors are logged with the failing query. In top-level mode they are
                // swallowed and the page is still written. In nested mode the failure is flagged
                // and rethrown to the caller.
                AppHelper.logSqlErrorNamed(db.getLastQuery(),
                        ex, settings, getServletInfo());
                if (!transactionCommit) {
                    request.setAttribute("TransactionSuccess", false);
                    throw ex;
                }
            } catch (Exception ex) {
                // Other errors, including the ConnectionException messages above, are shown in the
                // footer; nested mode flags and rethrows them too.
                settings.setFooterBuffer(ex.
                        getMessage());
                if (!transactionCommit) {
                    request.setAttribute("TransactionSuccess", false);
                    throw ex;
                }
            }
            // Only a top-level request writes the page. In nested mode, reaching the else means
            // nothing was thrown, so success is reported.
            if (transactionCommit) {
                AppHelper.writeOutput(request,
                        response, db, settings, AppHelper.translate(
                                settings, pageTitle), htsb, 0);
            } else {
                request.setAttribute("TransactionSuccess", true);
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions, such as the rethrown SQLException, leave renderPage, which
            // declares none, without being wrapped.
            throw sneakyRethrow(thrown);
        }
    }

    @Override
    public String getServletInfo() {
        // This name labels the servlet's entries in the error logs.
        return "Cust_TransRevert6";
    }

    // escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSqlString(String value) {
        // Backslashes are doubled before single quotes are, so it's becomes it''s and a lone
        // backslash becomes two.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // declared RuntimeException return is never produced; it only lets callers write throw
        // sneakyRethrow(...).
        throw (T) thrown;
    }

}
