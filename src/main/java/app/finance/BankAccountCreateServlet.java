/*
 * Serves the bank-account registration page. With no recognised rpMode it builds an entry form
 * whose hidden rpMode of 4 routes the next submission back into the storing branch. That branch
 * checks the CSRF token and the record limit, then reads and validates the fields. It inserts one
 * `bankacc` row, records the submission, logs the activity and puts a confirmation in the header
 * buffer, or on failure puts the error in the footer buffer. Both paths finish with writeOutput
 * rendering the accumulated body.
 */
package app.finance;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 *
 * BankAccCreate
 */
@WebServlet(name = "Fin_BankAccCreate", urlPatterns = {"/Fin_BankAccCreate", "/Fin_BankAccCreate.jsp"})
public class BankAccountCreateServlet extends BaseServlet {

    /**
     * Shows the bank account registration form or stores a submitted bank account.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "6", true);
        String rpModalData = AppHelper.getScriptName(request);
        StringBuilder rpHtmlBody = new StringBuilder();
        // rpMode picks the branch: 1 and 2 leave the body empty, 4 and 5 store a submission, and
        // any other value shows the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
                break;
            // Case 4 has no body and falls through into case 5, so both values run the same insert
            // logic.
            case 4:

            case 5: {

                try {
                    if (false) throw new SQLException();
                    AppHelper.checkCsrfToken(request, db, settings);
                    // The record limit is checked before any field is read, so a full table aborts
                    // the request without validating input.
                    AppHelper.checkRecordLimit(db, settings, "`bankacc`", AppHelper.translate(settings, "Bank Accounts"));
                    int Currency = AppHelper.getIntField(request, "Currency");
                    String BankName = AppHelper.getStringParam(request, "BankName");
                    String AccName = AppHelper.getStringParam(request, "AccName");
                    String AccNumber = AppHelper.getStringParam(request, "AccNumber");
                    String AccType = AppHelper.getStringParam(request, "AccType");
                    double CurrentBal = AppHelper.getDoubleField(request, "CurrentBal");
                    int GLAM = AppHelper.getIntField(request, "GLAM");

                    // The location starts at "0" and is only replaced when multiple office
                    // locations are enabled; a blank result from locationFilterValue is turned
                    // back into "0", so LocationID is never stored empty.
                    String locFilter = "0";
                    if (settings.isMultiOfficeLocation()) {
                        locFilter = AppHelper.locationFilterValue(request, settings, db, "-1");
                    }

                    if (AppHelper.isBlankString(locFilter)) {
                        locFilter = "0";
                    }

                    // The checks run in a fixed order (bank name, account number, account name,
                    // currency), so only the first missing field is reported; each throw skips the
                    // insert, and its message ends up in the footer buffer.
                    if (AppHelper.isBlankString(BankName)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Bank Name") + " " + AppHelper.translate(settings, "not provided"));
                    }

                    if (AppHelper.isBlankString(AccNumber)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Account Number") + " " + AppHelper.translate(settings, "not provided"));
                    }

                    if (AppHelper.isBlankString(AccName)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Account Name") + " " + AppHelper.translate(settings, "not provided"));
                    }

                    // Currency is checked on the raw request parameter, not on the int already
                    // parsed from it, so an absent value is still reported.
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException(AppHelper.translate(settings, "Currency") + " " + AppHelper.translate(settings, "not provided"));
                    }

                    // The single entered balance fills both CurrentBal and OpeningBal, so a new
                    // account starts with equal opening and current balances; ID is set to NULL so
                    // the database assigns it, and DateTime comes from the server's UTC clock.
                    String sqlQuery = "INSERT INTO `bankacc` set `ID`=NULL "
                            + ",`BankName`='" + BankName + "' "
                            + ",`AccName` ='" + AccName + "'"
                            + ",`AccNumber` ='" + AccNumber + "'"
                            + ",`AccType` ='" + AccType + "'"
                            + ",`LocationID`='" + locFilter + "'"
                            + ",`DateTime`=UTC_TIMESTAMP() "
                            + ",`Currency`='" + Currency + "'"
                            + ",`GLAM`='" + GLAM + "'"
                            + ",`CurrentBal`=" + CurrentBal + ""
                            + ",`OpeningBal`=" + CurrentBal + "";
                    db.executeUpdate(sqlQuery);
                    // The new ID is fetched straight after the insert, before the submission
                    // record and activity log run, and is then used in both the log entry and the
                    // confirmation text.
                    int newBankId = db.fetchLastInsertId();

                    AppHelper.recordFormSubmission(request, db, settings);

                    AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Registered")
                            + " "
                            + AppHelper.translateText(settings, "Bank Account")
                            + " "
                            + AppHelper.translateText(settings, "with")
                            + " ID:"
                            + newBankId);

                    // The confirmation also carries a script tag calling pU.refreshPop for
                    // 'bankaccountpicker', so the header buffer holds markup, not just text.
                    settings.setHeaderBuffer(AppHelper.translate(settings, "Bank account")
                            + " "
                            + AppHelper.translate(settings, "with")
                            + " ID: "
                            + newBankId
                            + " "
                            + AppHelper.translate(settings, "registered")
                            + "<script> pU.refreshPop('bankaccountpicker');</script>");

                } catch (SQLException sqle) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqle, settings, getServletInfo());
                } catch (Exception custex) {
                    settings.setFooterBuffer(custex.getMessage());
                }

                // appendReply runs after both success and failure, so either buffer reaches the
                // same reply path.
                AppHelper.appendReply(rpHtmlBody, settings, null);
                break;
            }

            default: {

                AppHelper.writeHiddenParams(rpHtmlBody, settings, rpModalData, new String[]{"rpMode", "4"});
                AppHelper.writeFormHeader(rpHtmlBody, settings);

                AppHelper.writeTextField(rpHtmlBody, settings, "BankName", "",
                        AppHelper.translate(settings, "Bank Name"), 40);

                AppHelper.writeTextField(rpHtmlBody, settings, "AccName", "",
                        AppHelper.translate(settings, "Account Name"), 40);

                AppHelper.writeTextField(rpHtmlBody, settings, "AccNumber", "",
                        AppHelper.translate(settings, "Account Number"), 20);

                AppHelper.writeInputField(rpHtmlBody, settings, "AccType", "",
                        AppHelper.translate(settings, "Account Type"), 10);

                // The general-ledger account picker appears only when the AccrualAccounting
                // setting equals 1; otherwise this form sends no GLAM field.
                if (settings.getSettingInt("AccrualAccounting") == 1) {

                    AppHelper.writeAccountPicker(rpHtmlBody, settings, "accountpicker", "GLAM", AppHelper.translate(settings,
                            "Mapped General Ledger Account"));

                }

                if (settings.isMultiOfficeLocation()) {

                    // The location note and selector appear only for multi-office setups, matching
                    // the insert branch that reads the location only in that case; "-1" is passed
                    // here just as it is to locationFilterValue.
                    AppHelper.appendHtml(rpHtmlBody, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(settings, "If the Bank-Account is for a particular " + settings.getOfficeLocationLabel() + " then specify the " + settings.getOfficeLocationLabel() + "") + "</p></div>");

                    AppHelper.appendLocationSelector(rpHtmlBody, settings, "", "-1");

                }

                AppHelper.writeSubmitButtons(rpHtmlBody, settings, rpModalData);

                break;
            }//ends case 
        }//ends switch

        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Register") + " " + AppHelper.translate(settings, "Bank Account"), rpHtmlBody, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Fin_BankAccCreate";
    }

}
