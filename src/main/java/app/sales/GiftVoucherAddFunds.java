/*
 * Serves a form for adding money to an existing gift voucher and processes its submission. Posting
 * with rpMode 4 or 5 validates the serial number and amount, then records the payment as a bank
 * lodgement by running BankedCashRegServlet within the open database transaction. It then raises
 * the voucher balance, writes a ledger row pointing at the new lodgement, and commits. Any rpMode
 * other than 1 to 5 renders the entry form, which posts back with rpMode 4.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.finance.BankedCashRegServlet;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "GiftVoucher_AddFunds", urlPatterns = {"/GiftVoucher_AddFunds", "/GiftVoucher_AddFunds.jsp"})
public class GiftVoucherAddFunds extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings,
                db, "272", true);

        String scriptName = AppHelper.getScriptName(request);

        String pageTitle = "";

        StringBuilder htsb = new StringBuilder();
        int rpMode = AppHelper.getIntRequestParam(request, "rpMode");
        // Modes 1 to 3 add nothing and go straight to writing the output.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                StringBuilder replyhtsb = new StringBuilder();
                try {
                    AppHelper.startTransaction(request, db, settings);

                    // ID is the voucher SN. A zero SN or a zero amount stops the request before
                    // any query runs.
                    int lGvID = AppHelper.getIntParam(request, "ID");
                    double lAmount = AppHelper.getDoubleParam(request, "Amount");
                    if (lGvID == 0) {
                        throw new ConnectionException(AppHelper.translate(
                                settings, "Gift Voucher") + " " + AppHelper.translate(
                                settings, "SN not provided"));
                    }
                    if (lAmount == 0) {
                        throw new ConnectionException(AppHelper.translate(
                                settings, "Amount   not provided"));
                    }
                    // The balance is read before the update so the ledger can record the balance
                    // after the deposit: balance 50 plus amount 20 gives CBalance 70.
                    ResultSetWrapper rs = db.query("select * from `gift_voucher` where `SN`='" + lGvID + "' limit 1");
                    if (!rs.next()) {
                        throw new ConnectionException("Specified Gift Voucher " + " not found");
                    } else {

                        double lbalance = rs.getRoundedDouble("Balance");
                        db.beginTransaction();

                        //cashRegister
                        request.setAttribute("DateDeposited", AppHelper.currentDate());
                        // These attributes are the inputs for the nested lodgement page. In
                        // CustomerTransactionRevert, TransactionCommit false makes a page leave
                        // the commit to its caller and report through TransactionSuccess.
                        request.setAttribute("RefNo", "GiftVoucher: " + lGvID);
                        request.setAttribute("BankBranch", "N/A");
                        request.setAttribute("Depositor", "GiftVoucher: " + lGvID);
                        request.setAttribute("FundSource", "1");
                        request.setAttribute("TransactionCommit", false);
                        // The nested page writes into a separate CapturingResponse, not into this
                        // request's response.
                        CapturingResponse cres = new CapturingResponse();
                        dispatchQuietly(request, cres, db, settings,
                                "/Fin_BankedCashReg.jsp", BankedCashRegServlet.class);
                        // Success is read back from TransactionSuccess, and the new lodgement's ID
                        // from NewBLodgementID, which becomes the ledger RefID.
                        if (!AppHelper.isAttributeTrue(request.getAttribute("TransactionSuccess"))) {
                            throw new ConnectionException(AppHelper.translate(settings, "Transfered execution for Bank-Lodgement failed -- " + settings.getFooterBuffer()));
                        }
                        String blodgementID = request.getAttribute("NewBLodgementID").toString();

                        // Balance is raised in SQL, while the ledger's CBalance comes from the
                        // value read before the update.
                        db.executeUpdate("update `gift_voucher"
                                + "` set `Balance`= `Balance` + '" + (lAmount) + "' where `SN`=" + lGvID + "");
                        db.executeUpdate("INSERT INTO `gift_voucher_ledger` set "
                                + "`STN`=NULL ,"
                                + "`GV_SN`= '" + lGvID + "'"
                                + ",`Amount`= '" + (lAmount) + "'"
                                + ",`CBalance`= '" + (lbalance + lAmount) + "'"
                                + ",`Type`= 1"
                                + ",`RefID`= '" + blodgementID + "'"
                                + ",`UserID`= '" + settings.getUserId() + "'");

                        // If commitSafely reports failure, the connection's last errors end up in
                        // the footer through the catch below.
                        AppHelper.commitTransaction(request, db, settings);
                        if (!db.commitSafely()) {
                            throw new ConnectionException(
                                    db.getLastErrors());
                        }

                        AppHelper.logActivity(request, settings,
                                db, AppHelper.translate(settings, "Added Fund to") + " "
                                + AppHelper.translate(settings, "Gift Voucher") + " "
                                + AppHelper.translate(settings, "with") + " SN:" + lGvID);
                        settings.setHeaderBuffer(AppHelper.translate(settings, "Fund added to Gift Voucher") + " "
                                + AppHelper.translate(settings, "with") + " SN: " + lGvID);
                    }
                } catch (SQLException ex) {
                    // SQL errors are logged with the failing query, and other errors, including
                    // the validation messages, go to the footer. In both cases the reply below is
                    // still appended.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(),
                            ex, settings, getServletInfo());

                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.
                            getMessage());
                }
                // No extra reply content is passed here, unlike the voucher creation page, which
                // adds the new SN.
                AppHelper.appendReply(htsb, settings, null);

                break;
            default:
                // The hidden rpMode 4 makes the submitted form take the processing branch.
                AppHelper.writeHiddenParams(htsb, settings, scriptName, new String[]{"rpMode", "4"});
                AppHelper.appendReadOnlyField(htsb, settings,
                        "ID", (AppHelper.readParamOrNull(request, "ID")), "Gift-Voucher SN");
                AppHelper.appendAmountInput(htsb, settings, "Amount", "0",
                        settings.getCurrencyHtmlEntity(), AppHelper.translate(settings,
                                "Amount on Voucher"), true, scriptName);
                AppHelper.writePickerField(htsb, settings, "bankaccountpicker", "BankAccID",
                        AppHelper.translate(settings, "Bank Account Money was Paid into"), (new String[]{
                            "popupextrahint", scriptName + "j37:d1"}));
                AccountingReport.writeAccountPicker(htsb, settings, db, scriptName,
                        37);

                AppHelper.appendFormFooter(htsb, settings, scriptName);
        }
        // The same title serves the form and the reply, and rpMode is passed through to the
        // output.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Add Fund to") + " " + AppHelper.translate(
                        settings, "Gift Voucher"), htsb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "GiftVoucher_AddFunds";
    }

}
