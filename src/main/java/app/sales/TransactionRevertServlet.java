/*
 * Shows and carries out the cancellation of a transaction stored in invoicep. A first request
 * loads the record through the invoice query, limited by the revert setting, checks the user's
 * location, and renders a details table with a form that asks for a reason. Posting that form with
 * revertinvoice set deletes the transaction's service items, product items and header row, then
 * writes an activity log entry. Setting the request attribute TransactionCommit to false embeds
 * the servlet in a caller's flow: it then skips its own commit, logging, output and rollback, and
 * reports the outcome through the TransactionSuccess attribute.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both patterns map here, so the form below, which posts to the .jsp path, returns to this same
 * servlet.
 */
@WebServlet(name = "Cust_TransRevert2", urlPatterns = {
    "/Cust_TransRevert2", "/Cust_TransRevert2.jsp"})
public class TransactionRevertServlet extends BaseServlet {
//Cust_TransRevert2

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnector db, SessionSettings settings) {
        try {
            // The session is checked first, so the privilege check and every query run only for a
            // checked session.
            AppHelper.checkSession(request, response, settings, db);
            // transaction revertion
            boolean checkModule = true;
            // When ign_pre_called_amodule is set and true, both flags given to the module
            // privilege check become false.
            if (AppHelper.isAttributeSet(request.getAttribute("ign_pre_called_amodule"))
                    && AppHelper.isAttributeTrue(request.getAttribute("ign_pre_called_amodule"))) {
                checkModule = false;
            }
            AppHelper.checkModulePrivilege(request, settings, db, "149", checkModule, checkModule);

            // The script name is kept for the hidden form fields written in the form branch.
            String URL = AppHelper.getScriptName(request);
            String incJrnl = "";
            StringBuilder hBuffer = new StringBuilder();
            // Defaults to standalone mode. Only an explicit TransactionCommit attribute can switch
            // to embedded mode.
            boolean transactionCommit = true;
            if (AppHelper.isAttributeSet(request.getAttribute("TransactionCommit"))) {
                transactionCommit = AppHelper.isAttributeTrue(request.getAttribute("TransactionCommit"));
            }
            try {
                if (false) throw new SQLException();

//------------------------------------
// Get Record
//------------------------------------
                int transID = AppHelper.getIntParam(request, "ID");
                if (AppHelper.isNotBlank(AppHelper.getParam(request, "ID_"))) {
                    transID = AppHelper.getIntParam(request, "ID_");
                }
                // The criteria select this ID among editable records. The query adds a computed
                // Amount column, for example Total 100, Vat 15, CTax 5 and ToGCRate 2 give
                // (100+15+5)*2 = 240.
                Map Crt = new HashMap();
                Crt.put("ID", transID + "");
                Crt.put("Editable", "1");
                ResultSetWrapper quotationRs = db.query("select ((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `Amount` , "
                        + DefaultReport.buildInvoiceQuery(settings.getSettingOrZero("InvoiceRevertionLimit"), false, Crt, settings));
                if (!quotationRs.next()) {
                    // A missing row also covers records past the InvoiceRevertionLimit setting,
                    // read as zero when unset. The exception is caught below and its message goes
                    // to the footer.
                    throw new ConnectionException(settings.getQuotationLabel()
                            + " Transaction Record not found or no longer reverseable");
                }

//lock from other location record
                if (quotationRs.getInt("LocationID") != settings.getLocationId() && settings.getUserId() != 1) {
                    // Reached when the record's LocationID differs from the session location,
                    // unless the user ID is 1, which passes for any location.
                    throw new ConnectionException("The transaction did not occur in your "
                            + settings.getOfficeLocationLabel() + " ");
                }

                // A non-blank revertinvoice value selects the delete branch. Otherwise the details
                // form is shown.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "revertinvoice"))) {
                    if (transactionCommit) {
                        AppHelper.startTransaction(request, db, settings);
                    }
                    String Reason = AppHelper.getRequestParam(request, "Reason");
                    if (Reason == null) {
                        Reason = "";
                    }
                    // A reason is mandatory unless the nosavedeleted attribute is set.
                    if (!AppHelper.isAttributeSet(request.getAttribute("nosavedeleted")) && Reason.isEmpty()) {
                        throw new ConnectionException("You did not specify your reason for canceling this transaction");
                    }
                    // Customer and amount are read from the loaded row, so the log text still has
                    // them after the rows are deleted.
                    int custID = quotationRs.getInt("CustomerID");
                    double amount = quotationRs.getRoundedDouble("Amount");
                    if (transactionCommit) {
                        db.startTransaction();
                    }
                    // This text goes into the activity log entry after a successful commit. It
                    // joins translated labels with the record's customer, type title, ID, date,
                    // amount, user, notes and the reason.
                    String details = AppHelper.translateText(settings, settings.getCustomerLabel())
                            + "-ID:" + custID + " " + AppHelper.translateText(settings, "Type") + ": "
                            + AppHelper.translateText(settings, settings.printTitles[4]) + " ID:" + transID
                            + " " + AppHelper.translateText(settings, "Date") + ": " + quotationRs.getString("DateTime")
                            + " " + AppHelper.translateText(settings, "Amount") + ": "
                            + settings.getCurrencyHtmlEntity() + " " + amount
                            + " " + AppHelper.translateText(settings, settings.getUserLabel())
                            + ": " + quotationRs.getString("UserID")
                            + " " + AppHelper.translateText(settings, "Notes") + ": "
                            + quotationRs.getString("Notes")
                            + " " + AppHelper.translateText(settings, "Reason") + ": "
                            + Reason;//to activity log

                    // Service item rows are deleted only when at least one exists for this
                    // transaction.
                    ResultSetWrapper serItm = db.query("select * from `servicesitemsp` where `PInvoiceID`=" + transID);
                    if (db.getRowCount(serItm) > 0) {
                        db.execute("delete from `servicesitemsp` where `PInvoiceID`=" + transID);
                    }
                    serItm.refreshRows();

                    // Product item rows are joined to their header. Only the row count decides
                    // whether the delete runs, and the selected StockID and Qty are not read.
                    ResultSetWrapper invitm = db.query("select `StockID`,`Qty` from `productsitemsp`,`invoicep` where `productsitemsp`.`PInvoiceID`=`invoicep`.`ID` and `productsitemsp`.`PInvoiceID`=" + transID);
                    if (db.getRowCount(invitm) > 0) {
                        db.execute("delete from `productsitemsp` where `PInvoiceID`=" + transID);
                    }
                    invitm.refreshRows();

                    // The header row is always removed. The invoicep_cust row is kept when
                    // nosavedeleted is set.
                    db.execute("delete from `invoicep` where `ID`=" + transID);
                    if (!AppHelper.isAttributeSet(request.getAttribute("nosavedeleted"))) {
                        db.execute("delete from `invoicep_cust` where `__ID`=" + transID);
                    }
                    // In standalone mode a false result from commitSafely becomes a
                    // ConnectionException, which the handler below turns into a rollback.
                    if (transactionCommit) {
                        AppHelper.commitTransaction(request, db, settings);
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastError());
                        }
                    }
                    // Logging follows the commit, so a failed commit leaves no "Reverted" entry.
                    if (transactionCommit) {
                        AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Reverted")
                                + " " + AppHelper.translateText(settings, "Transaction") + ":" + details);
                        settings.setHeaderBuffer("Reverted Transaction");
                    }

                } else {
                    String Reason = "";
                    String lentperson = "";
                    String printredir = "";
                    String editurlIDs = "";
                    String recordnoShow = "";
                    // In the form branch, custID starts from the record and may be replaced below.
                    int custID = quotationRs.getInt("CustomerID");
//customer of the transaction
                    ResultSetWrapper customerRs = db.query(" select `Title`,"
                            + "TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) "
                            + "as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`,"
                            + " `MobileNumber`,`PhoneNumber` from "
                            + "`customers`   where  `ID`='" + custID + "'");
                    customerRs.next();
                    String custName = customerRs.getString("CustName");
                    String custComa = customerRs.getString("CompanyName");
                    String custDets = "";
                    String title = AppHelper.nullToEmptyAlt(customerRs.getString("Title"));
                    String phoneOM = "";
                    // The mobile number is preferred, with the landline as the fallback.
                    if (AppHelper.isNotNullString(customerRs.getString("MobileNumber"))) {
                        phoneOM = customerRs.getString("MobileNumber");
                    } else {
                        phoneOM = customerRs.getString("PhoneNumber");
                    }
                    String custAddr = customerRs.getString("Address")
                            + " " + customerRs.getString("State_Region")
                            + " " + customerRs.getString("Country");
                    customerRs.refreshRows();
//customer id is 0 so load them from another table
                    if (AppHelper.intEqualsStr(custID, "0")) {
                        custID = quotationRs.getInt("CustomerIDA");
                        customerRs = db.query("select * from `customers1`   where  `ID`='" + custID + "'");
                        if (customerRs.next()) {
                            custName = customerRs.getString("Name");
                            phoneOM = customerRs.getString("Mobile");
                            custAddr = customerRs.getString("Address");
                            custComa = null;
                            title = "";
                        }
                        customerRs.refreshRows();
                    }

                    // The ID row shows the record's original CustomerID, even when the customers1
                    // data was used. Free-text values are HTML-escaped.
                    AppHelper.appendString(hBuffer, "<h3 class=\"underline\">" + settings.getQuotationLabel()
                            + "  Transaction Details</h3>"
                            + "<table class=\"table table-condensed table-striped\">"
                            + "       <tbody>"
                            + "<tr><td>" + settings.getCustomerLabel() + " ID:</td><td>"
                            + quotationRs.getInt("CustomerID") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Phone Number") + ": </td> <td>"
                            + AppHelper.escapeHtml(phoneOM) + "</td></tr>"
                            + "<tr><td>" + settings.getContactNameLabel() + ":</td><td>"
                            + AppHelper.escapeHtml(title) + " " + AppHelper.escapeHtml(custName) + "</td></tr>"
                            + "<tr><td>" + settings.getCompanyNameLabel() + ":</td><td>"
                            + AppHelper.escapeHtml(custComa) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Address") + ": </td><td>"
                            + AppHelper.escapeHtml(custAddr) + "</td> </tr>"
                            + "<tr><td>" + settings.getQuotationLabel() + " ID:</td><td>" + quotationRs.getInt("ID") + "</td></tr>"
                            + "     <tr><td>" + AppHelper.translate(settings, "Date/Time") + ": </td><td>"
                            + AppHelper.formatDateTime(settings.timeZoneOffset,
                                    settings.getDateFormat(),
                                    quotationRs.getString("DateTime")) + "</td></tr>"
                            + "<tr><td>" + settings.getOfficeLocationLabel() + " ID:</td><td>"
                            + quotationRs.getString("LocationID") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Amount") + ": </td><td>"
                            + settings.getCurrencyHtmlEntity() + " "
                            + AppHelper.formatNumber(quotationRs.getRoundedDouble("Amount"), 2) + "</td></tr>"
                            + "<tr><td>" + settings.getUserLabel() + " ID:</td><td>" + quotationRs.getString("UserID") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Notes/Remarks") + ": </td><td>"
                            + AppHelper.escapeHtml(quotationRs.getString("Notes"))
                            + "</td></tr>"
                            + "</tbody>"
                            + "</table>"
                            + "<form  method=\"post\"   action=\"Cust_TransRevert2.jsp\" targetcontainer=\"1\" >");
                    // Hidden fields built from the script name and session go inside the form
                    // before the visible inputs.
                    AppHelper.writeHiddenFormFields(hBuffer, URL, settings);
                    // A reason already posted is refilled escaped. The hidden revertinvoice=1 and
                    // ID send the next submit into the delete branch.
                    AppHelper.appendString(hBuffer, "<p>" + AppHelper.translate(settings, "Reason/Purpose for canceling") + ": <textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >"
                            + (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Reason")) ? AppHelper.escapeHtml(AppHelper.getRequestParam(request, "Reason")) : "")
                            + "</textarea></p>"
                            + "<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"
                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + transID + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>"
                            + "</form>");
                }

            } catch (SQLException e) {
                // SQL failures are logged with the last query. Embedded mode marks
                // TransactionSuccess false and rethrows to the caller, and standalone mode rolls
                // back.
                AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                if (!transactionCommit) {
                    request.setAttribute("TransactionSuccess", false);
                    throw e;
                }
                db.rollbackSafely(getServletInfo());
            } catch (Exception e) {
                // Other failures, including the ConnectionException messages above, are shown in
                // the page footer. Their handling then matches the SQL case.
                settings.setFooterBuffer(e.getMessage());
                if (!transactionCommit) {
                    request.setAttribute("TransactionSuccess", false);
                    throw e;
                }
                db.rollbackSafely(getServletInfo());
            }
            // Only standalone mode writes the page. Embedded mode reports success through the
            // attribute and leaves output to the caller.
            if (transactionCommit) {
                AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), hBuffer, 0);
            } else {
                request.setAttribute("TransactionSuccess", true);
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves renderPage unchanged, though the method
            // declares no checked exceptions.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public String getServletInfo() {
        // This name also tags SQL error logs and rollbacks in the handlers above.
        return "Cust_TransRevert2";
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is and the
        // declared RuntimeException return is never produced.
        throw (T) thrown;
    }
}
