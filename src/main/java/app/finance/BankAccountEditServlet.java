/*
 * Serves the edit page for one bank account. The default rpMode loads the `bankacc` row and builds
 * a form prefilled from it with a hidden rpMode of 5, resolving the mapped ledger account's label
 * when accrual accounting is on. Submitting that form lands in the rpMode 4/5 branch, which checks
 * the CSRF token and validates the ID and required fields. It then updates the row and logs the
 * change, or puts the error message in the footer buffer. Both branches end in writeOutput with an
 * "Edit Bank Account" title.
 */
package app.finance;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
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
 * BankAccEdit
 */
@WebServlet(name = "Fin_BankAccEdit", urlPatterns = {"/Fin_BankAccEdit", "/Fin_BankAccEdit.jsp"})
public class BankAccountEditServlet extends BaseServlet {

    /**
     * Shows the bank account edit form or stores the submitted changes.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        // The module check uses the same code "6" and flag as the registration page.
        AppHelper.checkModuleAccess(request, settings, db, "6", true);
        String rpModalData = AppHelper.getScriptName(request);
        StringBuilder rpHtmlBody = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
                break;

            // Case 4 falls through to case 5; the edit form itself posts rpMode 5.
            case 4:
            case 5: {

                try {
if (false) throw new SQLException();

                    AppHelper.checkCsrfToken(request, db, settings);
                    String ID = AppHelper.getStringParam(request, "ID");
                    int Currency = AppHelper.getIntField(request, "Currency");
                    String BankName = AppHelper.getStringParam(request, "BankName");
                    String AccName = AppHelper.getStringParam(request, "AccName");
                    String AccNumber = AppHelper.getStringParam(request, "AccNumber");
                    String AccType = AppHelper.getStringParam(request, "AccType");
                    // Status defaults to 0 and is only read when a Status parameter is present, so
                    // a submission without it saves the account as disabled.
                    int Status = 0;
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(request, "Status"))) {
                        Status = AppHelper.getIntValue(request, "Status");
                    }
                    int GLAM = AppHelper.getIntField(request, "GLAM");

                    // Unlike the registration page the location starts empty, but a blank value
                    // still becomes "0" below, so single-location installs store "0" either way.
                    String locFilter = "";
                    if (settings.isMultiOfficeLocation()) {
                        locFilter = AppHelper.locationFilterValue(request, settings, db, "-1");
                    }

                    if (AppHelper.isBlankString(locFilter)) {
                        locFilter = "0";
                    }

                    // The ID is checked before the other fields, so a missing ID is reported even
                    // when other fields are also missing.
                    if (AppHelper.isBlankString(ID)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Record") + "-ID " + AppHelper.translate(settings, "not provided"));
                    }
                    // The ID is trimmed and parsed as a long, e.g. " 017 " becomes "17"; a
                    // non-numeric ID throws NumberFormatException, which the generic catch turns
                    // into a footer message.
                    ID = String.valueOf(Long.parseLong(ID.trim()));

                    if (AppHelper.isBlankString(BankName)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Bank Name") + " " + AppHelper.translate(settings, "not provided"));
                    }

                    if (AppHelper.isBlankString(AccNumber)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Account Number") + " " + AppHelper.translate(settings, "not provided"));
                    }

                    if (AppHelper.isBlankString(AccName)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Account Name") + " " + AppHelper.translate(settings, "not provided"));
                    }

                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException(AppHelper.translate(settings, "Currency") + " " + AppHelper.translate(settings, "not provided"));
                    }

                    // The update rewrites status, names, number, type, location, currency and GLAM
                    // but leaves CurrentBal, OpeningBal and DateTime untouched, so balances cannot
                    // be changed from this form.
                    String sqlQuery = "update  `bankacc` "
                            + "set  `Status`=" + Status + ""
                            + ",`BankName`='" + BankName + "'"
                            + ", `AccName`='" + AccName + "'"
                            + ", `AccNumber`='" + AccNumber + "'"
                            + ", `AccType`='" + AccType + "' "
                            + ", `LocationID`='" + locFilter + "'"
                            + ", `Currency`='" + Currency + "'"
                            + ", `GLAM`='" + GLAM + "'"
                            + "  where `ID`=" + ID;

                    db.executeUpdate(sqlQuery);

                    // The submission record and activity log run only after the update returns;
                    // any thrown error skips both.
                    AppHelper.recordFormSubmission(request, db, settings);
                    AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Updated")
                            + " "
                            + AppHelper.translateText(settings, "Bank Account")
                            + " "
                            + AppHelper.translateText(settings, "with")
                            + " ID:"
                            + ID);

                    settings.setHeaderBuffer(AppHelper.translate(settings, "Bank account")
                            + " "
                            + AppHelper.translate(settings, "with")
                            + " ID: "
                            + ID
                            + " "
                            + AppHelper.translate(settings, "updated"));

                } catch (SQLException sqle) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqle, settings, getServletInfo());
                } catch (Exception custex) {
                    // Validation failures and parse errors both end here, with their message shown
                    // in the footer buffer, and the reply below is built either way.
                    settings.setFooterBuffer(custex.getMessage());

                }

                AppHelper.appendReply(rpHtmlBody, settings, null);

                break;

            }

            default: {

                // The form view needs a numeric ID as well; a bad value throws here, outside any
                // catch in this method.
                String ID = String.valueOf(Long.parseLong(AppHelper.getStringParam(request, "ID")));
                ResultSetWrapper RSBankAcc = db.query("SELECT * FROM `bankacc` where `ID`=" + ID);
                RSBankAcc.next();

                // The hidden rpMode of 5 sends the submitted form to the update branch rather than
                // back to this view.
                AppHelper.writeHiddenParams(rpHtmlBody, settings, rpModalData, new String[]{"rpMode", "5"});

                AppHelper.appendReadOnlyField(rpHtmlBody, settings, "ID", RSBankAcc.getString("ID"), "ID");

                // The checkbox is pre-ticked only when the stored Status is 1, and it is given "1"
                // and "0" as its two values.
                AppHelper.appendToggleCheckbox(rpHtmlBody, settings, "Status", "1", "0",
                        RSBankAcc.getInt("Status") == 1, AppHelper.translate(settings, "Status")
                        + "(" + AppHelper.translate(settings, "enable")
                        + "/"
                        + AppHelper.translate(settings, "disable") + ")", null);

                AppHelper.writeCurrencyField(rpHtmlBody, settings, RSBankAcc.getString("Currency"));

                AppHelper.writeTextField(rpHtmlBody, settings, "BankName", RSBankAcc.getString("BankName"),
                        AppHelper.translate(settings, "Bank Name"), 40);

                AppHelper.writeTextField(rpHtmlBody, settings, "AccName", RSBankAcc.getString("AccName"),
                        AppHelper.translate(settings, "Account Name"), 40);

                AppHelper.writeTextField(rpHtmlBody, settings, "AccNumber", RSBankAcc.getString("AccNumber"),
                        AppHelper.translate(settings, "Account Number"), 20);

                AppHelper.writeInputField(rpHtmlBody, settings, "AccType", RSBankAcc.getString("AccType"),
                        AppHelper.translate(settings, "Account Type"), 10);

                if (settings.getSettingInt("AccrualAccounting") == 1) {

                    String selectedAccount = "";

                    // The linked ledger account is only looked up when GLAM is positive; its label
                    // is built as name then code, e.g. Name "Cash" and Code "1001" give "Cash -
                    // 1001", and is handed to the picker as the shown selection.
                    if (RSBankAcc.getInt("GLAM") > 0) {

                        ResultSetWrapper RSAccounts = db.query("SELECT * FROM `accounts` where `ID`=" + RSBankAcc.getString("GLAM"));

                        RSAccounts.next();
                        selectedAccount = RSAccounts.getString("Name") + " - " + RSAccounts.getString("Code");

                        RSAccounts.refreshRows();
                    }

                    AppHelper.writeAccountPicker(rpHtmlBody, settings, "accountpicker", "GLAM", RSBankAcc.getString("GLAM"), AppHelper.translate(settings,
                            "Mapped General Ledger Account"), true, false, selectedAccount);

                }

                if (settings.isMultiOfficeLocation()) {

                    AppHelper.appendHtml(rpHtmlBody, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(settings, "If the Bank-Account is for a particular " + settings.getOfficeLocationLabel() + " then specify the " + settings.getOfficeLocationLabel() + "") + "</p></div>");

                    // The selector is preselected with the row's stored LocationID, which is "0"
                    // when no location was chosen on save.
                    AppHelper.appendLocationSelector(rpHtmlBody, settings, RSBankAcc.getString("LocationID"), "-1");

                }

                AppHelper.writeSubmitButtons(rpHtmlBody, settings, rpModalData);

                // refreshRows is called after every column of the bank account row has been used
                // in the form.
                RSBankAcc.refreshRows();
                break;

            }//ends case 
        }//ends switch

        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, "Bank Account"), rpHtmlBody, rpMode);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Fin_BankAccEdit";
    }

}
