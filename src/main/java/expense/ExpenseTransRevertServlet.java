/*
 * Shows one expense record and reverts it on request. renderPage needs a nonzero ID. Modes 1 to 3
 * do nothing. Modes 4 and 5 reload the row through selectEditablePrepayments and check its
 * location; when revertjournal is posted they delete the expense and its fund journal in one
 * transaction. If the expense links to an existing bank withdrawal, the bank withdrawal delete
 * page runs in-process on a wrapped request, and its TransactionSuccess attribute decides whether
 * the revert may go on to commit. Any other mode renders the details and a Cancel form posting
 * back here, with approval fields unless expenses are auto-approved.
 */
package expense;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.finance.BankWithdrawDel;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_ExpenseTransRevert", urlPatterns = {"/Fin_ExpenseTransRevert","/Fin_ExpenseTransRevert.jsp" })


public class ExpenseTransRevertServlet extends BaseServlet {

    // @SneakyThrows lets checked exceptions raised outside the try, such as SQLException from the
    // default-mode query, propagate without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbUtil, SessionSettings settings ){

        AppHelper.initClientSession(request, response, settings, dbUtil);
        AppHelper.checkModuleAccess(request, settings, dbUtil, "203",true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder outBuffer = new StringBuilder();
        int iRpMode = AppHelper.getIntParam(request,"rpMode");
        int iID = AppHelper.getIntRequestParam(request,"ID");
        
        // A zero ID stops every mode, 1 to 3 included; the throw sits outside the try, so it is
        // not turned into a footer message.
        if(iID==0){
            throw new ConnectionException("No reference number provided");
        }

        Map<String,String> options = new HashMap<String,String>();
        options.put("ID",""+iID);
        // The display and revert paths pass these same options and the edit limit setting to the
        // select builder, so both see the same row.
        options.put("Editable","1");

       switch (iRpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {

                    ResultSetWrapper rsth = dbUtil.query("SELECT "+DefaultReport.selectEditablePrepayments(settings.getSettingOrZero("ExpenseEditLimit"), options));
                    // No row ends the revert; the exception is caught below and shown in the
                    // footer.
                    if (!rsth.next()) {
                        rsth.refreshRows();
                        throw new ConnectionException("Transaction Record not found or no longer reverseable");
                    }
                    int locationID = rsth.getInt("LocationID");
                    // A record from another location can be reverted only when the session user ID
                    // is 1.
                    if (locationID != settings.getLocationId() && settings.getUserId() != 1)
                        throw new ConnectionException("The transaction did not occur in your " + settings.getOfficeLocationLabel() + " and you dont have the global privilege to Revert/Cancle It");

                    String revertjournal = AppHelper.getRequestParamValue(request, "revertjournal");
                    // Without revertjournal the checks run but nothing changes and the written
                    // buffer is empty.
                    if (AppHelper.isNotBlank(revertjournal)) {
                        AppHelper.loadRequestSettings(request, dbUtil, settings);
                        dbUtil.beginTransaction();

                        // Built before the delete so the log and notification still carry the
                        // record's date, amount, user and comment.
                        String activity = AppHelper.translateText(settings, "Expense") + " ID: " + iID + " " + AppHelper.translateText(settings, "Date") + ": " + rsth.getString("DateTime") + " " + AppHelper.translateText(settings, settings.getOfficeLocationLabel()) + ": " + rsth.getInt("LocationID") + " " + AppHelper.translateText(settings, "Amount") + ": " + settings.getCurrencyHtmlEntityAt(rsth.getInt("Currency")) + " " + rsth.getRoundedDouble("Amount") + " " + AppHelper.translateText(settings, settings.getUserLabel()) + ": " + rsth.getString("UserID") + " " + AppHelper.translateText(settings, "Notes") + ": " + rsth.getString("Comment");

                        String DeleteSQL = "delete from `expensies` where `ID`=" + iID;
                        dbUtil.executeUpdate(DeleteSQL);

                        // Journal account for the fund source of the expense
                        int fund = 1;

                        // FundFrom 0 maps to journal account 1, 1 to 2 and 2 to 54; any other
                        // value keeps the default of 1, so FundFrom 7 clears account 1.
                        switch (rsth.getInt("FundFrom")) {
                            case 0:
                                fund = 1;
                                break;
                            case 1:
                                fund = 2;
                                break;

                            case 2:
                                fund = 54;
                                break;

                        }
                        AccountingReport.removeJournal(dbUtil, settings, 0, iID, fund);

                        // Delete the linked bank withdrawal if it exists
                        int iBankWID = rsth.getInt("BankWID");
                        // A zero or negative BankWID means no link; a positive ID not found in
                        // bankwithdraws is skipped without error.
                        if (iBankWID > 0) {
                            if (dbUtil.query("SELECT `ID` from  `bankwithdraws` where `ID`=" + iBankWID).next()) {

                                // The bank withdrawal delete page receives its ID, reason and mode
                                // 5 as attributes on a wrapper around this request;
                                // TransactionCommit is set false, and this method's commitSafely
                                // below is its only commit call.
                                ParameterRequestWrapper parameterRequestWrapper = new ParameterRequestWrapper(request, null);
                                AppHelper.logDebugMessage(settings, "calling for deletion of bankwithdrawal");
                                parameterRequestWrapper.setAttribute("ign_pre_called_amodule", true);
                                parameterRequestWrapper.setAttribute("TransactionCommit", false);
                                parameterRequestWrapper.setAttribute("ID", iBankWID);
                                parameterRequestWrapper.setAttribute("Reason", "Expense Cancled/Deleted");
                                parameterRequestWrapper.setAttribute("reverttrans", "true");
                                parameterRequestWrapper.setAttribute("nosavedeleted", "true");
                                parameterRequestWrapper.setAttribute("rpMode", "5");

                                // The called page writes into a separate CapturingResponse, not
                                // the response this servlet renders to.
                                CapturingResponse capturingResponse = new CapturingResponse();
                                dispatchQuietly(parameterRequestWrapper, capturingResponse, dbUtil, settings, "/Fin_BankWithdrawDel.jsp", BankWithdrawDel.class);

                                // Success is read back from the TransactionSuccess attribute of
                                // the same wrapper; a value isTrueValue rejects throws here, so
                                // commitSafely is never reached.
                                boolean paymentResult = AppHelper.isTrueValue(parameterRequestWrapper.getAttribute("TransactionSuccess"));
                                AppHelper.logDebugMessage(settings, "Transaction Status:" + paymentResult);
                                if (!paymentResult) {
                                    throw new ConnectionException("The linked bank withdrawal could not be deleted");
                                }
                            }

                        }

                        // finishRequest runs after the delete and any bank withdrawal removal,
                        // just before the commit.
                        AppHelper.finishRequest(request, dbUtil, settings);

                        // A failed commit throws the last database errors into the footer;
                        // logging, the type 20 notification and the success header follow only a
                        // successful commit.
                        if (dbUtil.commitSafely()) {
                            AppHelper.logActivity(request, settings, dbUtil, AppHelper.translateText(settings, "Reverted") + " " + AppHelper.translateText(settings, "Transaction") + ": " + activity);

                            AppHelper.sendNotification(settings, dbUtil, 20, AppHelper.translateText(settings, "Reverted") + " " + AppHelper.translateText(settings, "Transaction") + ": " + activity);

                            settings.setHeaderBuffer("Reverted Transaction successfully");
                        } else {
                            throw new ConnectionException(dbUtil.getLastErrors());
                        }
                    }

                } catch (SQLException e) {
                    // SQL errors are logged with the failing query instead of being shown in the
                    // footer.
                    AppHelper.logSqlError(dbUtil.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {
                    settings.setFooterBuffer(e.getMessage());
                }
                break;
            default:

                // The display path repeats the lookup; with no row it shows a not-found footer and
                // skips the table and form.
                ResultSetWrapper rsth = dbUtil.query("SELECT " + DefaultReport.selectEditablePrepayments(settings.getSettingOrZero("ExpenseEditLimit"), options));
                if (!rsth.next()) {
                    settings.setFooterBuffer(AppHelper.translateWord(settings, "Record") + "  " + AppHelper.translateWord(settings, "not found"));
                    rsth.refreshRows();
                    break;
                }
                // Purpose is passed through escapeHtml; the amount shows the currency entity
                // before the rounded value, and registered-by shows the full name for UserID.
                AppHelper.appendText(outBuffer, "<h3 class=\"underline\">" + AppHelper.translateWord(settings, "Expense Transaction Details") + "</h3>" +
                        "<table class=\"table table-condensed table-striped\" >" +
                        "       \t\n" +
                        "<tr>" +
                        "<td>" + AppHelper.translateWord(settings, "Expense ID") + ": </td>" +
                        "<td><span >   " + rsth.getString("ID") + "</span></td>" +
                        "</tr>    \n" +
                        "    \n" +
                        "<tr>" +
                        "<td>" + AppHelper.translateWord(settings, "Amount:  ") + "</td>" +
                        "<td><span >   " + settings.getCurrencyHtmlEntityAt(rsth.getInt("Currency")) + AppHelper.toSafeString(rsth.getRoundedDouble("Amount")) + "</span></td>" +
                        "</tr>" +
                        "     \n" +
                        "    \n" +
                        "<tr>" +
                        "<td>" + AppHelper.translateWord(settings, "Date of Expense") + ": </td>" +
                        "<td><span >   " + rsth.getString("DateTime") + "</span></td>" +
                        "    </tr>    \n" +
                        "<tr>" +
                        "<td>" + AppHelper.translateWord(settings, "Date/Time Registered") + ": </td>" +
                        "<td><span >   " + rsth.getString("DateTimeRegistered") + " " + rsth.getString("DateTimeRegistered_") + "</span>" +
                        "</td>" +
                        "    </tr>     \n" +
                        "   \n" +
                        "     <tr>" +
                        "       <td>Location ID:\n" +
                        "       </td>" + "       <td>" + "<span >  " + rsth.getString("OfficeLocation") + "</span>   \n" +
                        "       </td>" +
                        "     </tr>" +
                        "    <tr>" + "<td>Category:\n" + "</td><td><span >   " + rsth.getString("Category") + "</span>"
                        + "<td>" + "</td>" + "</tr>     \n" +
                        "<tr>" + "<td>SubCategory:\n" + "</td>" + "<td><span >   "
                        + rsth.getString("SubCategory") + "</span>" + "</td>" + "    </tr>" +
                        "    \t      \n" +
                        "<tr>" + "<td>Registered By:\n" + "</td>" + "<td><span > \n" + settings.getUserFullName(rsth.getInt("UserID")) + "</span> \n" + "</td>" + "    </tr>" +
                        "    \n" +
                        "<tr>" + "<td>Purpose:\n" + "</td>" + "<td><span>   " + AppHelper.escapeHtml(rsth.getString("Purpose"))
                        + "</span>" + "</td>" + "    </tr>"
        );

        // The approval rows appear only when getExpenseAutoApproved returns 0.
        if (settings.getExpenseAutoApproved() == 0) {

            AppHelper.appendText(outBuffer, "<tr><td>" + AppHelper.translateWord(settings, "Approval Status") + ": </td> <td>");
            // Approved 1 shows the approved icon, -1 the canceled icon, and any other value, 0
            // included, the pending icon.
            if (rsth.getInt("Approved") == 1) {
                AppHelper.appendText(outBuffer, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (rsth.getInt("Approved") == -1) {
                AppHelper.appendText(outBuffer, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                AppHelper.appendText(outBuffer, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            AppHelper.appendText(outBuffer, "\t\t</td> </tr><tr><td>" + AppHelper.translateWord(settings, "ApprovedBy") + ": </td> <td>" + settings.getUserFullName(rsth.getInt("ApprovedBy")) + "</td> </tr>" +
                    "<tr><td>");
            // For a pending record the date label cell stays empty while DateApproved is still
            // printed, with null shown as blank through nullToEmpty.
            if (rsth.getInt("Approved") == -1) {
                AppHelper.appendText(outBuffer, "Date Canceled:");
            } else if (rsth.getInt("Approved") == 1) {
                AppHelper.appendText(outBuffer, "Date Approved:");
            }

            AppHelper.appendText(outBuffer, "            </td> <td>" + AppHelper.nullToEmpty(rsth.getString("DateApproved")) + "</td> </tr>" +
                    "<tr><td>" + AppHelper.translateWord(settings, "Comment") + ": </td><td>\n");
            // Comment passes through escapeHtml like Purpose.
            AppHelper.appendText(outBuffer, AppHelper.escapeHtml(rsth.getString("Comment")));
            AppHelper.appendText(outBuffer, "\t</td> </tr>");
        }
        // The table closes here whether or not the approval rows were added.
        AppHelper.appendText(outBuffer, "</table> \n");
        rsth.refreshRows();
        AppHelper.appendText(outBuffer, "<form rpMode=\"4\" method=\"post\"  action=\"Fin_ExpenseTransRevert.jsp\" targetcontainer=\"1\" >");
        AppHelper.appendHiddenFormFields(outBuffer, scriptName, settings);
        // The hidden revertjournal=1 and ID make a post in mode 4 or 5 take the delete branch.
        AppHelper.appendText(outBuffer, "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\"" + iID + "\"/>" +
                "<input class=\"btn btn-primary\" " + "type=\"submit\" value=\"Cancel\"/>" +
                "</form>");
        break; //Default
    }
        // writeOutput runs in every mode, after caught errors too, with the translated
        // ModuleTitle.
        AppHelper.writeOutput(request,response,dbUtil,settings, AppHelper.translateWord(settings,"ModuleTitle"), outBuffer, iRpMode );
}


    @Override
    public String getServletInfo() {
        return "Fin_ExpenseTransRevert";
    }
}
