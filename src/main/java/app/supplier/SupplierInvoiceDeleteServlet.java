/*
 * Reverses a supplier invoice in two steps. A plain request loads the invoice through
 * DefaultReport's select, shows its details, and shows a form that asks for a reason and posts
 * back with revertinvoice=1. The posted request deletes the invoice row and its ledger journal. It
 * then reverts the linked supplier journal and deletes the linked payment voucher, each by
 * dispatching to its own servlet inside the same open transaction, and commits only if every step
 * succeeded. Any failure becomes an exception whose message ends up in the page footer. Only the
 * record's own location or user 1 may see or reverse it.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.voucher.PVoucherDeleteServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Both the bare path and the .jsp path map here, so the confirmation form's action
 * Supp_SInvoiceDel.jsp posts back to this same servlet.
 */
@WebServlet(name = "Supp_SInvoiceDel", urlPatterns = {"/Supp_SInvoiceDel", "/Supp_SInvoiceDel.jsp"})
public class SupplierInvoiceDeleteServlet extends BaseServlet {

  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector cn, SessionSettings settings) {

    AppHelper.checkSession(request, response, settings, cn);
    AppHelper.checkModuleAccess(request, settings, cn, "535", true);
    String pageName = AppHelper.getScriptName(request);
    String msg = "";
    StringBuilder contentHTML = new StringBuilder();

    // Every transaction start, commit, log, notification and page render below is gated on this
    // flag. When it is false, the outcome is only reported as the TransactionSuccess request
    // attribute, the same contract this servlet reads back from its own nested dispatches.
    boolean transactionCommit = true;
    try {

      // ID_ takes precedence over ID when it has a value; with neither present, recID stays 0.
      int recID = AppHelper.getIntParamOrZero(request, "ID");
      if (AppHelper.hasValue(AppHelper.getParamText(request, "ID_"))) {
        recID = AppHelper.getIntParamOrZero(request, "ID_");

      }
      Map<String,String> params = new HashMap<>();
      params.put("ID", recID + "");
      params.put("Editable", "1");
      // Only the first row of the result is used. No row at all ends in the not-found error at the
      // bottom of this branch.
      ResultSetWrapper res = cn.query("select " + DefaultReport.supplierInvoiceSelect(params));

      if (res.next()) {
        // Example: a record with LocationID 3 can be reversed by a session at location 3 or by
        // user 1; any other session gets the location error.
        if (res.getInt("LocationID") == settings.getLocationId() || (settings.getUserId() == 1)) {

          // Without revertinvoice, the else branch only renders the details and the confirmation
          // form.
          if (AppHelper.hasValue(AppHelper.getStringParam(request, "revertinvoice"))) {
            if (transactionCommit) {
              AppHelper.startTransaction(request, cn, settings);
            }
            String reason = AppHelper.getParamRaw(request, "Reason");
            if (reason == null) {
              reason = "";
            }

            // The reason is normalised from null to empty first, so this check can use isEmpty. It
            // can be skipped only by setting the nosavedeleted request attribute.
            if (!AppHelper.isSet(request.getAttribute("nosavedeleted")) && reason.isEmpty()) {
              throw new ConnectionException("You did not specify your reason for canceling this transaction");
            }

            String supplierID = res.getInt("SupplierID") + "";
            int recJID = res.getInt("JournalID");

            int vID = res.getInt("PVoucherID");

            if (transactionCommit) {
              cn.beginTransaction();
            }

            // Summarises the loaded record once, so the activity log and the notification after
            // the commit carry the same text.
            String whatIsDoneFinal = AppHelper.translateKey(settings, settings.getSupplierLabel()) + "-ID: " + supplierID + " ID:" + recID + " " + AppHelper.translateKey(settings, "Date") + ": " + res.getString("DateTime") + " " + AppHelper.translateKey(settings, "Amount") + ": " + settings.getCurrencyHtmlEntityAt(res.getInt("Currency")) + AppHelper.formatDecimals(res.getRoundedDouble("Amount"), 2) + " " + AppHelper.translateKey(settings, settings.getUserLabel()) + ": " + res.getString("UserID") + " "
                                            + AppHelper.translateKey(settings, "Notes") + ": " + res.getString("Description") + " "
                                                                             + AppHelper.translateKey(settings, "Reason") + ": " + reason;

            // The invoice row and its journal go first. The linked journal and voucher follow in
            // the same open transaction, so a failure in either throws before the commit below is
            // reached.
            cn.executeUpdate("delete from `supplier_invoice` where `ID`=" + recID + "");
            AccountingReport.removeJournal(cn, settings, 0, recID, 51);

            // revert the linked supplier journal inside the current transaction
            if ((recJID > 0)) {

              // The linked journal is reverted only if it still exists; one already gone is
              // skipped instead of failing the deletion.
              if (cn.query("SELECT `ID` from  `supp_journals` where `ID`=" + recJID).next()) {

                // The nested call gets a wrapper around this request carrying the reversal flags
                // as attributes. TransactionCommit=false is passed and a CapturingResponse
                // replaces the real response, so the result is read back from TransactionSuccess
                // on the wrapper.
                ParameterRequestWrapper requestproxy1 = new ParameterRequestWrapper(request, null);
                requestproxy1.setAttribute("ign_pre_called_amodule", true);

                requestproxy1.setAttribute("revertjournal", "1");
                requestproxy1.setAttribute("ID_", recJID);
                if (AppHelper.isSet(request.getAttribute("nosavedeleted"))) {
                  requestproxy1.setAttribute("nosavedeleted", "true");
                }
                if (AppHelper.hasValue(reason)) {
                  requestproxy1.setAttribute("Reason", reason);
                }

                requestproxy1.setAttribute("TransactionCommit", false);
                AppHelper.logMessage(settings, "calling credit journal revertion");
                dispatchQuietly(requestproxy1, new CapturingResponse(), cn, settings, "/Supp_TransRevert6.jsp", SupplierTransactionRevert.class);
                // An absent or non-true TransactionSuccess counts as failure and aborts the whole
                // reversal through the exception.
                boolean txSuccess = AppHelper.isTrueValue(requestproxy1.getAttribute("TransactionSuccess"));
                AppHelper.logMessage(settings, "Transaction Status:" + txSuccess);
                if (!txSuccess) {
                  throw new ConnectionException("The linked journal could not be reverted");
                }

              }
            }

            // delete the linked payment voucher inside the current transaction
            if (vID > 0) {
              // Same existence check for the payment voucher: a voucher that no longer exists is
              // skipped.
              if (cn.query("SELECT `ID` from  `pvoucher` where `ID`=" + vID).next()) {

                ParameterRequestWrapper requestproxy1 = new ParameterRequestWrapper(request, null);
                AppHelper.logMessage(settings, "calling for deletion of paymentvoucher");

                requestproxy1.setAttribute("ign_pre_called_amodule", true);

                requestproxy1.setAttribute("TransactionCommit", false);

                requestproxy1.setAttribute("ID_", vID);
                if (AppHelper.hasValue(reason)) {
                  requestproxy1.setAttribute("Reason", reason);
                }
                requestproxy1.setAttribute("revertpvoucher", "true");
                // nosavedeleted is set for the voucher call whether or not this request carried
                // it.
                requestproxy1.setAttribute("nosavedeleted", "true");
                dispatchQuietly(requestproxy1, new CapturingResponse(), cn, settings, "/PVoucher_Del.jsp", PVoucherDeleteServlet.class);

                boolean txSuccess = AppHelper.isTrueValue(requestproxy1.getAttribute("TransactionSuccess"));
                AppHelper.logMessage(settings, "Transaction Status:" + txSuccess);
                if (!txSuccess) {
                  throw new ConnectionException("The linked payment voucher could not be deleted");
                }

              }
            }
            // A false result from commitSafely is turned into a ConnectionException carrying the
            // connection's last errors, which the generic catch puts in the footer.
            if (transactionCommit) {
              AppHelper.commitChanges(request, cn, settings);
              if (!cn.commitSafely()) {
                throw new ConnectionException(cn.getLastErrors());
              }
            }

            if (transactionCommit) {
              // Logging and notifying happen only after a successful commit, so a failed reversal
              // leaves no "Reverted" entry.
              AppHelper.logActivity(request, settings, cn, AppHelper.translateKey(settings, "Reverted") + " " + AppHelper.translateKey(settings, "Transaction") + ":" + whatIsDoneFinal);
              AppHelper.sendNotification(settings, cn, 9, AppHelper.translateKey(settings, "Reverted") + " " + AppHelper.translateKey(settings, "Transaction") + ":" + whatIsDoneFinal);
              String errmsg = "";
              settings.setHeaderBuffer("Transaction Reverted");

            }

          } else {

            // A PaymentStatus of 1 shows the paid icon; any other value shows the pending icon.
            int payMode = res.getInt("PaymentStatus");
            AppHelper.appendHtml(contentHTML, "<h3 class=\"underline\">Transaction Details</h3><table class=\"table table-condensed table-striped\">     <tr><td>" + AppHelper.translate(settings, "ID") + ": </td>" + "<td>" + res.getString("ID") + "</td>" + "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(settings, "Payment Status") + "</td>" + "<td>\n");

            if (payMode == 1) {
              AppHelper.appendHtml(contentHTML, "<i class=\"taskicon green fa fa-check \" title=\"Paid\"/>");

            } else {
              AppHelper.appendHtml(contentHTML, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");

            }

            AppHelper.appendHtml(contentHTML, "\t </td>     </tr><tr><td>" + AppHelper.translate(settings, "Date") + "</td>" + "<td>" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), res.getString("Date"), res.getString("DateTime_")) + "</td>" + "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(settings, "Payment Due Date") + "</td>" + "<td>" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), res.getString("PaymentDueDate"), res.getString("DateTime_")) + "</td>" + "     </tr>" + "     <tr>" + "<td>" + settings.getSupplierLabel() + ":</td>" + "<td>" + res.getString("SupplierID") + " : " + res.getString("SupplierName") + "</td>" + "     </tr>" + "<tr>"
                                           + "<td>" + AppHelper.translate(settings, "Registered By") + "</td>" + "<td>" + res.getString("UserID") + "::" + settings.getUserFullName(res.getInt("UserID")) + "</td>" + "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(settings, "DateTime Registered") + "</td>" + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), (res.getString("DateTime") + " " + res.getString("DateTime_"))) + "</td>" + "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(settings, "Batch RefNo") + "</td>"
                                           + "<td>" + res.getString("BatchRefNo") + "</td>" + "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(settings, "Description") + "</td>" + "<td>" + res.getString("Description") + "</td>" + "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(settings, "Amount") + "</td>" + "<td>" + settings.getCurrencyHtmlEntityAt(res.getInt("Currency")) + AppHelper.formatDecimals(res.getRoundedDouble("Amount"), 2) + "</td>" + "     </tr>" + "</table>" + "<form  method=\"post\"  action=\"Supp_SInvoiceDel.jsp\" targetcontainer=\"1\" >");
            AppHelper.appendHiddenFields(contentHTML, pageName, settings);

            // The Reason textarea is required and is refilled, HTML-escaped, with any previously
            // posted reason. The hidden revertinvoice and ID fields make the submit take the
            // reversal branch for this same record.
            AppHelper.appendHtml(contentHTML, "<p>" + AppHelper.translate(settings, "Reason/Purpose for canceling") + ": "
                                                  + "<textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >" + (AppHelper.hasValue(AppHelper.getStringParam(request, "Reason"))? AppHelper.escapeHtml(AppHelper.getParamRaw(request, "Reason")) : "") + "</textarea></p>" + "<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>" + "<input  type=\"hidden\" name=\"ID\" value=\"" + recID + "\"/>" + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>" + "</form>");

          }
        } else {
          throw new ConnectionException("The transaction did not occur in your "+settings.getOfficeLocationLabel()+" ");

        }

      } else {
        throw new ConnectionException("Transaction Record not found or no longer reverseable");
      }
      res.refreshRows();

    } catch (SQLException sqlx) {
      AppHelper.logQueryError(cn.getLastQuery(), sqlx, settings, getServletInfo());
      if (!transactionCommit) {
        request.setAttribute("TransactionSuccess", false);
        throw sqlx;
      }

    } catch (Exception ex) {
      // Validation failures such as a missing reason, the location mismatch or a failed nested
      // step reach the user here as footer text.
      settings.setFooterBuffer(ex.getMessage());

      if (!transactionCommit) {
        request.setAttribute("TransactionSuccess", false);
        throw ex;
      }
    }
    // After a reversal contentHTML is empty, and the header buffer set above carries the result;
    // otherwise it holds the details and form.
    if (transactionCommit) {
      AppHelper.writeOutput(request, response, cn, settings, AppHelper.translate(settings, ""), contentHTML, 0);
    } else {
      request.setAttribute("TransactionSuccess", true);
    }

  }

  @Override
  public String getServletInfo() {
    return "Supp_SInvoiceDel";
  }
}
