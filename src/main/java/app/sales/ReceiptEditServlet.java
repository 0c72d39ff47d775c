/*
 * Shows and saves the edit form for one payment receipt, with the branch chosen by rpMode. Any
 * mode not listed loads the receipt through DefaultReport.buildReceiptQuery. It renders the
 * receipt's fields, a bank-details block and the JavaScript validator and print handler. Modes 4
 * and 5 take the posted form and, inside one database transaction, dispatch to
 * CustomerReceiptRevertServlet to undo the stored receipt. They then insert it again under the
 * same ID and reapply the customer balance, bank balance and journal posting. Both branches write
 * into one StringBuilder that AppHelper.writeOutput sends out, and the form's hidden rpMode of 5
 * is what sends a submission to the save branch.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Edit a Payment Receipt
 */
@WebServlet(name = "Sales_ReceiptEdit", urlPatterns = {
        "/Sales_ReceiptEdit",
        "/Sales_ReceiptEdit.jsp"
})
public class ReceiptEditServlet extends BaseServlet {

    // Runs the session check and the access check for module "229" before any request parameter is
    // read, so both branches are covered by them.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "229", true);

        // The script name prefixes every element id and the pU.ps.<name> JavaScript namespace,
        // which lets the generated validator and print handler find this page's own fields.
        String name = AppHelper.getScriptName(request);
        String reply = "";
        StringBuilder output = new StringBuilder();

        // Modes 1 to 3 reach an empty break and emit no content, modes 4 and 5 run the save, and
        // every other value renders the form.
        int mode = AppHelper.getIntParam(request, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            default: {
                //normal
                String id = AppHelper.getRequestParam(request, "ID");
                // These filters are handed to buildReceiptQuery; the save branch builds the same
                // map from the posted ReceiptID so that both branches see the same receipts.
                Map valids = new HashMap();
                valids.put("ID", id + "");

                // Without permission 244 the lookup is limited to receipts of the current user, so
                // another user's receipt reads as not found; location and the Editable flag always
                // apply.
                if (!session.hasPermission(244)) {
                    valids.put("UserID", session.getUserId() + "");
                }
                valids.put("LocationID", session.getLocationId() + "");
                valids.put("Editable", "1");

                // The ReceiptRevertionLimit setting is passed along with the filters, and the save
                // branch repeats this exact call before changing anything.
                ResultSetWrapper rs = db.executeQuery("SELECT " + DefaultReport.buildReceiptQuery(session.getSettingOrZero("ReceiptRevertionLimit"), false, false, valids, session));

                // The form is only built when a row comes back and its CustomerID is nonzero;
                // otherwise the else branch reports the receipt as not found or no longer
                // editable.
                if (rs.next() && rs.getInt("CustomerID") != 0) {
                    // rpMode 5 makes the submit land in the save branch, and the validator and
                    // printpophandler values name the two functions defined in the script written
                    // further down.
                    AppHelper.appendHiddenFields(output, session, name, new String[]{
                            "rpMode", "5",
                            "validator", "pU.ps." + name + ".Validate",
                            "printpophandler", "pU.ps." + name + ".callprint"
                    });

                    // The receipt ID goes out as ReceiptID, which is the name the save branch
                    // reads back, rather than the ID parameter used for loading.
                    AppHelper.appendFormRow(output, session, "ReceiptID", rs.getString("ID"), "Receipt-ID");
                    // The customer is shown as read-only text built as "ID : name", for example
                    // "17 : " followed by CustomerNameMerged, because the save keeps the stored
                    // CustomerID and never reads it from the form.
                    AppHelper.appendCategoryPickerWithValue(output, session, session.getCustomerLabel(),
                            rs.getString("CustomerID") + " : " + rs.getString("CustomerNameMerged"));

                    // The date and time columns are joined with a space and then formatted with
                    // the session's date format and time zone offset; the save keeps the stored
                    // values, so these fields are only displayed.
                    AppHelper.appendCategoryPickerWithValue(output, session, "Value Date/Time",
                            "" + AppHelper.formatDateWithOffset(session.dateFormat, session.getTimeZoneOffset(), rs.getString("DateTime") + " " + rs.getString("DateTime_")));

                    AppHelper.appendCategoryPickerWithValue(output, session, "Date/Time Written",
                            "" + AppHelper.formatDateWithOffset(session.dateFormat, session.getTimeZoneOffset(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")));

                    // The amount is shown with the symbol of the receipt's own currency, and its
                    // element id is name+"Amount", which Validate reads.
                    AppHelper.writeAmountField(output, session, "Amount", rs.getDoubleValue("Amount"),
                            session.getCurrencySymbol(rs.getInt("Currency")), AppHelper.translate(session, "Amount"), true, name, new String[]{"id", name + "Amount"});

                    AppHelper.writeTextArea(output, session, "Purpose", rs.getString("Purpose"),
                            AppHelper.translate(session, "Purpose"), null, true, new String[]{"maxlength", "500", "rows", "3", "id", name + "Purpose"});

                    // Poption 0 means cash and 1 means bank; the checked state comes from
                    // PaymentMode, so a stored value other than 0 or 1 leaves both radios
                    // unchecked, and each radio's onchange hides or shows the bank block.
                    AppHelper.appendCategoryPickerWithValue(output, session, AppHelper.translate(session, "Method of payment"),
                            "<span>"
                                    + "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + name + "Poption_0\""
                                    + "  " + (rs.getInt("PaymentMode") == 0 ? " checked=\"checked\" " : "") + ""
                                    + "   onchange=\"$('#" + name + "bankinfodisplay').hide()\"/>"
                                    + "    " + AppHelper.translate(session, "CASH") + "</span>"
                                    + "<span>"
                                    + "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + name + "Poption_1\""
                                    + "  " + (rs.getInt("PaymentMode") == 1 ? " checked=\"checked\" " : "") + ""
                                    + " onchange=\"$('#" + name + "bankinfodisplay').show()\"/>"
                                    + "    " + AppHelper.translate(session, "BANK") + "</span>"
                    );

                    //Bank info div
                    AppHelper.appendHtml(output, "<div id=\"" + name + "bankinfodisplay\" style=\""
                            + (rs.getInt("PaymentMode") == 0 ? " display:none " : "") + "\" >");
                    // The bank block written just above is hidden only when PaymentMode is 0. Its
                    // account picker's id, name+"BankAccID", is the one Validate checks when bank
                    // is chosen.
                    AppHelper.writePicker(output, session, "bankaccountpicker", "BankAccID", rs.getString("BankAccID"),
                            AppHelper.translate(session, "Bank Account"), new String[]{"id", name + "BankAccID", "popupextrahint", name + "j6:d1"});
                    // The select offers the values 0 to 6 without 5 in sequence, listing 6 before
                    // 5, and 0 is the blank choice; the option equal to the stored BankPType is
                    // marked selected, and the save stores the posted number unchanged.
                    AppHelper.appendCategoryPickerWithValue(output, session, AppHelper.translate(session, "Payment Type"),
                            "<select name=\"BankPType\" ><option value='0' " + (rs.getInt("BankPType") == 0 ? "selected" : "") + " > </option>"
                                    + "<option value='1' " + (rs.getInt("BankPType") == 1 ? "selected" : "") + " >"
                                    + AppHelper.translate(session, "POS") + "</option>"
                                    + "<option value='2' " + (rs.getInt("BankPType") == 2 ? "selected" : "") + " >"
                                    + AppHelper.translate(session, "Transfer") + "</option>"
                                    + "<option value='3' " + (rs.getInt("BankPType") == 3 ? "selected" : "") + " >"
                                    + AppHelper.translate(session, "Deposit") + "</option>"
                                    + "<option value='4' " + (rs.getInt("BankPType") == 4 ? "selected" : "") + " >"
                                    + AppHelper.translate(session, "Cheque") + "</option>"
                                    + "<option value='6' " + (rs.getInt("BankPType") == 6 ? "selected" : "") + " >"
                                    + AppHelper.translate(session, "Payment-Gateway") + "</option>"
                                    + "<option value='5' " + (rs.getInt("BankPType") == 5 ? "selected" : "") + " >"
                                    + AppHelper.translate(session, "Others") + "</option>"
                                    + "</select>"
                    );
                    // The branch and the bank date carry no element id because the validator does
                    // not check them.
                    AppHelper.writeTextField(output, session, "BankBranch", rs.getString("BankBranch"),
                            AppHelper.translate(session, "Bank Branch"), 20);
                    AppHelper.writeDateField(output, session, "BankDate", rs.getString("BankDate"), "",
                            AppHelper.translate(session, "Date of Bank Transaction"));

                    // The depositor and the reference number get element ids so that Validate can
                    // require them when the bank radio is checked.
                    AppHelper.writeTextInput(output, session, "BankDepositor", rs.getString("BankDepositor"),
                            AppHelper.translate(session, "Payer/Depositor"), name + "BankDepositor", 40);

                    AppHelper.writeTextInput(output, session, "RefNo", rs.getString("RefNo"),
                            AppHelper.translate(session, "Transaction Ref No"), name + "RefNo", 25);
                    // Closes the bank block, so every bank field above is shown or hidden together
                    // by the radio handlers.
                    AppHelper.appendHtml(output, "</div>");

                    //java script
                    String tmp = "<script type=\"text/javascript\">\t "
                            + " pU.ps." + name + ".Validate=function()\n"
                            + "{\n"
                            + "if($$$('" + name + "Amount')<=0) {alert('Amount cannot be 0'); return false;}\n"
                            + " if($$('" + name + "Poption_1').checked && $$$('" + name + "BankAccID')==\"\") {alert('"
                            + AppHelper.translate(session, "Select the Bank Account") + "');return false;}\n"
                            + " if($$('" + name + "Poption_1').checked && $$$('" + name + "BankDepositor')==\"\") {alert('"
                            + AppHelper.translate(session, "Enter the name of the payer or depositor of the bank related transaction")
                            + "');return false;}\n"
                            + " if($$('" + name + "Poption_1').checked && $$$('" + name + "RefNo')==\"\") {alert('"
                            + AppHelper.translate(session, "Enter the Reference/Teller/Cheque number of the bank related transaction")
                            + "');return false;}\n"
                            + " return true;"
                            + "};\n"
                            + " pU.ps." + name + ".callprint=function(nid)\n"
                            + "{\n"
                            + "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=\"+nid,\"Print Receipt\");\n"
                            + "}\n";
                    // Validate rejects an amount of 0 or less and, when bank is chosen, a missing
                    // account, depositor or reference number; callprint opens the printer page for
                    // the ID it is given. The server checks amount, purpose, reference number and
                    // bank account again when saving.
                    AppHelper.appendHtml(output, tmp);
                    // The script text in tmp opens the script tag but does not close it, so this
                    // closing tag has to follow it.
                    AppHelper.appendHtml(output, "</script>    ");
                    // The numbers 5 and 6 are the same two values that postJournal receives below
                    // for cash and bank receipts.
                    AccountingReport.writeAccountPicker(output, session, db, name, 5, 6);
                    AppHelper.appendFooterScripts(output, session, name);
                } else {
                    // Reached when no row matches the filters or the row has CustomerID 0; the
                    // result set is released only on this path.
                    session.addErrorMessage(AppHelper.translate(session, "Receipt")
                            + " " + AppHelper.translate(session, "not found or no longer editable"));
                    rs.release();
                }
            }
            break;
            case 4:
            // Save branch: every failure is thrown as an exception and ends in the catch blocks,
            // which turn it into a session error message and leave the reply empty.
            case 5: {
                // Holds the reply fragment, which stays empty unless the commit succeeds.
                StringBuilder sb = new StringBuilder();
                try {
                    // The token check runs before any value is read, and whatever it throws is
                    // handled by the catch blocks below.
                    AppHelper.checkCsrfToken(request, db, session);

                    // ReceiptID comes from the hidden form row and selects both the receipt to
                    // revert and the ID of the row inserted again.
                    int rid = AppHelper.getIntValue(request, "ReceiptID");
                    double amt = AppHelper.getDoubleValue(request, "Amount");
                    String purpose = AppHelper.getStringParam(request, "Purpose");
                    int p = AppHelper.getIntValue(request, "Poption");
                    String bankb = AppHelper.getStringParam(request, "BankBranch");
                    String refno = AppHelper.getStringParam(request, "RefNo");
                    String depositr = AppHelper.getStringParam(request, "BankDepositor");
                    int bankaccid = AppHelper.getIntValue(request, "BankAccID");
                    int bankptype = AppHelper.getIntValue(request, "BankPType");

                    //prepare sql bank information
                    String tmp = AppHelper.dateValueIfPresent(request, session, "BankDate");
                    // Turns the bank date into a SQL fragment, so a posted value X becomes the
                    // quoted literal 'X' and an absent one becomes NULL.
                    String bankdate = "";
                    if (AppHelper.isNotBlank(tmp)) {
                        bankdate = "'" + tmp + "'";
                    } else {
                        bankdate = "NULL";
                    }

                    // The input checks run before the transaction starts, so a rejected input
                    // writes nothing to the database.
                    if (AppHelper.isEmptyObject(amt) || amt <= 0) {
                        throw new ConnectionException(AppHelper.translate(session, "Amount   not provided"));
                    }

                    if (AppHelper.isBlank(purpose)) {
                        throw new ConnectionException(AppHelper.translate(session, "Purpose  not provided"));
                    }

                    // Both bank checks apply only when Poption is 1, so a cash receipt may post
                    // without an account or a reference number.
                    if (p == 1 && AppHelper.isBlank(refno)) {
                        throw new ConnectionException(AppHelper.translate(session, "Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
                    }

                    if (p == 1 && bankaccid == 0) {
                        throw new ConnectionException(AppHelper.translate(session, "Payment Mode: BANK specified, but no Bank Account was specified"));
                    }
                    // These copies become SQL fragments: cash replaces branch, reference,
                    // depositor and date with NULL, and bank quotes and escapes them. The posted
                    // BankPType is written either way, and BankAccID whenever it is above 0.
                    String _bankb = bankb;
                    String _refno = refno;
                    String _bankd = depositr;

                    if (p == 0) {//cash specified, cancel all bank information
                        _bankb = "NULL";
                        _refno = "NULL";
                        _bankd = "NULL";
                        bankdate = "NULL";
                    } else {//bank
                        _bankb = "'" + escapeSqlString(_bankb) + "'";
                        _refno = "'" + escapeSqlString(_refno) + "'";
                        _bankd = "'" + escapeSqlString(_bankd) + "'";
                    }

                    // Using the same filters as the form means a receipt that stopped being
                    // editable between display and save is refused here.
                    Map valids = new HashMap();
                    valids.put("ID", rid + "");
                    if (!session.hasPermission(244)) {
                        valids.put("UserID", session.getUserId() + "");
                    }
                    valids.put("LocationID", session.getLocationId() + "");
                    valids.put("Editable", "1");

                    ResultSetWrapper rs = db.executeQuery("SELECT " + DefaultReport.buildReceiptQuery(session.getSettingOrZero("ReceiptRevertionLimit"), false, false, valids, session));

                    if (rs.next()) {
                        // The transaction begins before the revert is dispatched, so the revert,
                        // the new insert and every balance update are committed together at
                        // commitSafely.
                        db.beginTransaction();//start a sql transaction, then revert the initial receipt, then execute new values
                        // The row inserted again reuses the original receipt ID, and tid is also
                        // the value written into the LTID and BLTID columns.
                        int tid = rid;
                        // Currency, rate, customer, categories, dates and OF_ID are read from the
                        // old row before the revert removes it; only amount, purpose, payment mode
                        // and bank details come from the form.
                        int curid = rs.getInt("Currency");
                        double patmt = rs.getDoubleValue("Amount");
                        float toGc = rs.getFloat("ToGCRate");
                        int partyid = rs.getInt("CustomerID");
                        int categid = rs.getInt("CategoryID");
                        int catid1 = rs.getInt("SubCategoryID");
                        String _rdate = rs.getString("DateTime");
                        String rdate = "'" + rs.getString("DateTime") + " " + rs.getString("DateTime_") + "'";
                        String rdate1 = "'" + rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_") + "'";
                        String ofid = rs.getString("OF_ID");
                        // OF_ID becomes an escaped quoted literal, or NULL when blank, for direct
                        // use in the INSERT.
                        if (AppHelper.isNotBlank(ofid)) {
                            ofid = "'" + escapeSqlString(ofid) + "'";
                        } else {
                            ofid = "NULL";
                        }

                        AppHelper.logDebug(session, (Object) "calling for deletion of entire receipt");
                        // The revert servlet is driven through request attributes: ID_ names the
                        // receipt, and TransactionCommit is false, so the revert is left inside
                        // this transaction until commitSafely.
                        request.setAttribute("ign_pre_called_amodule", true);
                        request.setAttribute("CheckEditableLImit", false);
                        request.setAttribute("TransactionCommit", false);
                        request.setAttribute("ID_", rid);
                        request.setAttribute("revertreceipt", "true");
                        request.setAttribute("nosavedeleted", "true");
                        // The revert's page output goes to a throwaway CapturingResponse; its
                        // result comes back only through the TransactionSuccess request attribute.
                        dispatchQuietly(request, new CapturingResponse(), db, session, "/Cust_TransRevert4.jsp", CustomerReceiptRevertServlet.class);

                        // When the revert does not report success, the thrown message carries the
                        // session's footer buffer so that its own messages are shown.
                        if (AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"))) {
                            //dr first
                            ResultSetWrapper rs1 = db.executeQuery(" select "
                                    + "`ID`,`CurrentBal`,`LTID`,`LTType` from `customers`  where "
                                    + " `ID`='" + partyid + "'");
                            if (rs1.next()) {
                                // The customer's LTID and LTType, as they were before this
                                // receipt, are stored in the new receipt row.
                                int pltid = rs1.getInt("LTID");
                                int pltype = rs1.getInt("LTType");

                                double prevbal = rs1.getDoubleValue("CurrentBal");
                                // Example: amt 100, ToGCRate 1.5 and a previous balance of 200
                                // give 350, which is stored as the receipt's CurrentBal.
                                double newbal = (amt * toGc) + prevbal;

                                double bkbal = 0;
                                int bltid = 0;
                                int bltype = 0;
                                int glamid = 0;
                                // Bank balances use the plain amount with no rate: a balance of
                                // 500 plus 100 gives 600 for BCurrentBal, and the account must
                                // have the receipt's currency or the save is aborted.
                                if (p == 1) {
                                    rs1 = db.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + bankaccid + "'");
                                    if (rs1.next()) {
                                        glamid = rs1.getInt("GLAM");
                                        int bank_currency = rs1.getInt("Currency");
                                        bkbal = rs1.getDoubleValue("CurrentBal") + amt;
                                        bltid = rs1.getInt("BLTID");
                                        bltype = rs1.getInt("BLTType");
                                        if (bank_currency != curid) {
                                            throw new ConnectionException(AppHelper.translate(session, "Transaction  Currency")
                                                    + ": " + curid + " " + AppHelper.translate(session, "is Different from the Specified Bank Account Currency")
                                                    + ": " + bank_currency + "");
                                        }
                                    } else {
                                        throw new ConnectionException(AppHelper.translate(session, "Bank Account")
                                                + " " + AppHelper.translate(session, "not found")
                                                + AppHelper.translate(session, "for") + " ID:" + bankaccid);
                                    }
                                }

                                // The bank balance is incremented in the database rather than set
                                // to bkbal; a cash receipt stores 0 as BCurrentBal.
                                if (p == 1) {
                                    db.executeUpdate("update `bankacc` set "
                                            + "`CurrentBal`=`CurrentBal`+'" + amt + "'   where  `ID`='" + bankaccid + "'");
                                } else {
                                    bkbal = 0;
                                }

                                // Both DateTime and DateTime_ receive the full "date time"
                                // literal, and both DateTimeWritten columns likewise. UserID and
                                // LocationID are taken from the editing session, not from the old
                                // row.
                                db.executeUpdate("INSERT INTO `receipts` set "
                                        + "`ID`=" + rid + ",`OF_ID`=" + ofid + ",`CustomerID` ='" + partyid
                                        + "'," + "`Amount`='" + amt + "' " + ",`Currency`='" + curid + "' " + ",`Purpose` ='" + escapeSqlString(purpose)
                                        + "'" + ",`PaymentMode` ='" + p + "'" + (bankaccid > 0 ? ",`BankAccID` =" + bankaccid + "" : "") + ",`BankPType` =" + bankptype + ""
                                        + ",`BankBranch` =" + _bankb + "" + ",`RefNo`=" + _refno + " "
                                        + ",`BankDepositor`=" + _bankd + " "
                                        + ",`BankDate`=" + bankdate + ""
                                        + ",`CurrentBal`='" + newbal + "' "
                                        + ",`UserID`='" + session.getUserId() + "' "
                                        + ",`DateTime`=" + rdate + ""
                                        + ",`DateTime_`=" + rdate + ""
                                        + ",`LocationID`='" + session.getLocationId() + "'"
                                        + ",`BCurrentBal`='" + bkbal + "'"
                                        + ",`CategoryID`=" + categid + ""
                                        + ",`SubCategoryID`=" + catid1 + ""
                                        + ",`ToGCRate`=" + toGc + ""
                                        + ",`LTID`=" + pltid + ""
                                        + ",`LTType`=" + pltype + ""
                                        + ",`DateTimeWritten`=" + rdate1 + ""
                                        + ",`DateTimeWritten_`=" + rdate1 + ""
                                        + ",`DateLastEdited`=UTC_TIMESTAMP()"
                                );

                                // Applies the converted amount to the customer's balance and
                                // points the customer's LTID at this receipt with LTType 2.
                                db.executeUpdate("update `customers` set "
                                        + "`CurrentBal`=`CurrentBal`+'" + (amt * toGc) + "', `LTID`=" + tid + ",`LTType`='"
                                        + 2 + "'   where  `ID`='" + partyid + "'");

                                // Bank links are chained the same way: the receipt keeps the
                                // bank's previous BLTID and BLTType, and then the bank account
                                // points at this receipt with type 2.
                                if (p == 1) {
                                    db.executeUpdate("update `receipts` set "
                                            + "`BLTID`='" + bltid + "',`BLTType`='"
                                            + bltype + "'   where  `ID`=" + tid + "");
                                    db.executeUpdate("update `bankacc` set "
                                            + "`BLTID`=" + tid + ",`BLTType`='"
                                            + 2 + "'   where  `ID`='" + bankaccid + "'");
                                }

                                // The bank account's GLAM value is handed on as a request
                                // attribute only when it is positive, and it is set before
                                // postJournal runs.
                                if (p == 1 && glamid > 0) {
                                    request.setAttribute("DiD_6_Man", glamid);
                                }

                                // Posts journal type 5 for cash or 6 for bank with the converted
                                // amount, for example 100 × 1.5 = 150, dated from the receipt's
                                // original DateTime.
                                AccountingReport.postJournal(request, db, session, tid, (p == 0 ? 5 : 6), amt * toGc, AppHelper.replaceUtcNow(_rdate), AppHelper.translate(session, "Payment Receipt") + " " + AppHelper.translate(session, "with") + " ID:" + tid);

                                // prepareCommit runs first; if commitSafely returns false, the
                                // database's last error becomes the thrown message.
                                AppHelper.prepareCommit(request, db, session);
                                if (db.commitSafely()) {
                                    // The activity log and the success message are written only
                                    // after a successful commit, and they show the unconverted
                                    // amount in the receipt's currency.
                                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Edited") + " "
                                            + AppHelper.translate(session, "Payment Receipt") + " "
                                            + AppHelper.translate(session, "with") + " ID:" + tid + " "
                                            + AppHelper.translate(session, "for") + " "
                                            + AppHelper.translate(session, session.getCustomerLabel()) + ": " + partyid + " "
                                            + AppHelper.translate(session, "Amount") + ": " + session.getCurrencySymbol(curid) + (amt));

                                    session.addSuccessMessage(AppHelper.translate(session, "Payment Receipt with") + " ID: " + tid + "  " + AppHelper.translate(session, "Updated! Amount") + ": " + session.getCurrencySymbol(curid) + (amt) + "");
                                    //final success
                                    rs.release();
                                    rs1.release();
                                    // The reply names the saved receipt, for example
                                    // <TransactionID val="42" />, which the client can pass on to
                                    // callprint.
                                    sb.append("<TransactionID val=\"" + tid + "\" "
                                            + " />");
                                } else {
                                    throw new ConnectionException(db.getLastError());
                                }
                            } else {
                                throw new ConnectionException(AppHelper.translate(session, session.getCustomerLabel())
                                        + " " + AppHelper.translate(session, "Account not found for") + " ID:" + partyid);
                            }
                        } else {
                            throw new ConnectionException(AppHelper.translate(session, "Transfered execution")
                                    + " " + AppHelper.translate(session, "for") + " "
                                    + AppHelper.translate(session, "receipt") + " " + AppHelper.translate(session, "cancelation failed") + " -- " + session.getFooterBuffer());
                        }
                    } else {
                        throw new ConnectionException(AppHelper.translate(session, "Receipt")
                                + " " + AppHelper.translate(session, "not found or no longer editable"));
                    }
                } catch (SQLException e) {
                    // SQL failures are logged under this servlet's info name, and any other
                    // exception's message is shown to the user as an error.
                    AppHelper.logSqlErrorNamed(db.getConnection(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.addErrorMessage(e.getMessage());
                }

                // Appended on success and on failure alike; after a failure the reply is empty and
                // only the session messages carry the outcome.
                AppHelper.appendReply(output, session, sb.toString());
            }
            break;
        }
        // Every mode ends here with the title and the mode, including modes 1 to 3, whose output
        // is empty.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit Receipt"), output, mode);
    }

    @Override
    public String getServletInfo() {
        // Matches the @WebServlet name and serves as the label passed to logSqlErrorNamed.
        return "Sales_ReceiptEdit";
    }

    // Backslashes are doubled before quotes are escaped, because reversing the order would double
    // the backslash added for each quote; for example, O'Neil becomes O\'Neil and a\b becomes
    // a\\b. A null input returns null.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
