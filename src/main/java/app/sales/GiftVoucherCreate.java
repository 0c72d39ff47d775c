/*
 * Serves a form that creates a gift voucher with a code and an opening amount, and processes its
 * submission. With rpMode 4 or 5 it checks the code and amount and rejects a code already present
 * in gift_voucher. It then inserts the voucher, records the payment as a bank lodgement through a
 * nested BankedCashRegServlet run, writes the opening ledger row, commits, and replies with the
 * new SN. Any rpMode other than 1 to 5 renders the entry form with a random code.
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

@WebServlet(name = "GiftVoucher_Create", urlPatterns = {"/GiftVoucher_Create", "/GiftVoucher_Create.jsp"})
public class GiftVoucherCreate extends BaseServlet {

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

                    // The code is trimmed and must not be blank, and the amount must not be zero.
                    String Vcode = AppHelper.getTrimmedParam(request, "Code");
                    double lAmount = AppHelper.getDoubleParam(request, "Amount");
                    if (AppHelper.isBlankString(Vcode)) {
                        throw new ConnectionException(AppHelper.translate(
                                settings, "Gift Voucher") + " " + AppHelper.translate(
                                settings, "Code not provided"));
                    }
                    if (lAmount == 0) {
                        throw new ConnectionException(AppHelper.translate(
                                settings, "Amount   not provided"));
                    }
                    int lGvID = 0;
                    // An existing code stops the request before any write, and the message names
                    // the SN that already holds it.
                    ResultSetWrapper rs = db.query("select `SN` from `gift_voucher` where `Code`='" + escapeSqlString(Vcode) + "' limit 1");
                    if (rs.next()) {
                        lGvID = rs.getInt("SN");

                        throw new ConnectionException(
                                "Specified Gift Voucher Code already exist with SN:" + lGvID);
                    }

                    // The voucher is inserted first because the lodgement's reference text and the
                    // ledger row both need the new SN from fetchLastInsertId.
                    db.beginTransaction();
                    db.executeUpdate("INSERT INTO `gift_voucher` set "
                            + "`SN`=NULL ,`Code`= '" + escapeSqlString(Vcode) + "'"
                            + ",`Balance`= '" + (lAmount) + "'"
                            + ",`DateTimeCreated`= UTC_TIMESTAMP()");
                    lGvID = db.fetchLastInsertId();

                    //cashRegister
                    request.setAttribute("DateDeposited", AppHelper.currentDate());
                    // These attributes are the inputs for the nested lodgement page. In
                    // CustomerTransactionRevert, TransactionCommit false makes a page leave the
                    // commit to its caller and report through TransactionSuccess.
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
                    // A false TransactionSuccess aborts with whatever footer text the lodgement
                    // left. NewBLodgementID links the ledger row to the lodgement.
                    if (!AppHelper.isAttributeTrue(request.getAttribute("TransactionSuccess"))) {
                        throw new ConnectionException(AppHelper.translate(settings, "Transfered execution for Bank-Lodgement failed -- " + settings.getFooterBuffer()));
                    }
                    String blodgementID = request.getAttribute("NewBLodgementID").toString();

                    // The opening ledger row's CBalance equals the amount because the voucher
                    // starts at that balance: amount 25 gives Balance 25 and CBalance 25.
                    db.executeUpdate("INSERT INTO `gift_voucher_ledger` set "
                            + "`STN`=NULL ,"
                            + "`GV_SN`= '" + lGvID + "'"
                            + ",`Amount`= '" + (lAmount) + "'"
                            + ",`CBalance`= '" + (lAmount) + "'"
                            + ",`Type`= 1"
                            + ",`RefID`= '" + blodgementID + "'"
                            + ",`UserID`= '" + settings.getUserId() + "'");

                    AppHelper.commitTransaction(request, db, settings);
                    // A failed commit becomes an exception carrying the connection's last errors,
                    // which the catch below puts in the footer.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(
                                db.getLastErrors());
                    }

                    AppHelper.logActivity(request, settings,
                            db, AppHelper.translate(settings, "Registered") + " "
                            + AppHelper.translate(settings, "Gift Voucher") + " "
                            + AppHelper.translate(settings, "with") + " SN:" + lGvID);
                    settings.setHeaderBuffer(AppHelper.translate(settings, "Gift Voucher") + " "
                            + AppHelper.translate(settings, "with") + " SN: " + lGvID + " "
                            + AppHelper.translate(settings, "created"));
                    // The reply carries the new SN as a GVID element, reached only when every step
                    // above succeeded.
                    replyhtsb.append("<GVID val=\"" + lGvID + "\" />");
                } catch (SQLException ex) {
                    // On any failure the message goes to the log or the footer, and the reply
                    // below holds no GVID element.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(),
                            ex, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.
                            getMessage());
                }
                AppHelper.appendReply(htsb, settings, 
                replyhtsb.toString());

                break;
            default:
                // The import link is shown only to user ID 1.
                AppHelper.appendHtml(htsb,("" + (settings.getUserId() == 1
                        ? "<p class=\"left\">  <a    href=\"GiftVoucher_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>"
                        + AppHelper.translate(settings, "Import Data") + "</a>        </p> "
                        : "")));
                
                AppHelper.writeHiddenParams(htsb, settings, scriptName, new String[]{"rpMode", "4"});
                // The code field starts with 10 random digits and accepts up to 20 characters.
                AppHelper.appendTextFieldMax(htsb, settings,
                        "Code", AppHelper.randomDigits(10), AppHelper.translate(settings, "Gift Voucher")
                        + " " + AppHelper.translate(settings, "Code"), 20);
                AppHelper.appendAmountInput(htsb, settings,
                        "Amount", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings,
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
                AppHelper.translate(settings, "Create") + " " + AppHelper.translate(
                        settings, "Gift Voucher"), htsb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "GiftVoucher_Create";
    }

    // escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSqlString(String value) {
        // Doubling backslashes and then single quotes keeps the code inside its quoted literal: a
        // code ab'c is written as 'ab''c'.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
