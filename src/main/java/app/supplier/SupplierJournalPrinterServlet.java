/*
 * Prints one supplier journal entry as an HTML document. It reads the `supp_journals` row named by
 * the ID parameter, then looks up the issuing user's staff name and signature settings, the office
 * location's contact details and the supplier's contact details. Those values are stored as
 * request attributes and passed to the inherited writeTransactionBody, writeEmpty and writeFooter,
 * with a remarks block, a date row and the amount in figures and words written in between. Errors
 * set the footer message, and sendPrintOutput runs at the end in every case.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.XmlBuilder;
import app.sales.InvoicePrintRenderer;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the bare path and the .jsp path reach this handler.
 */
@WebServlet(name = "Supp_JournalPrinter", urlPatterns = {"/Supp_JournalPrinter", "/Supp_JournalPrinter.jsp"})
public class SupplierJournalPrinterServlet extends InvoicePrintRenderer {
    @Override
    public void renderPage(HttpServletRequest top, HttpServletResponse topResponse, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(top, topResponse, settings, db);
        AppHelper.checkModuleAccess(top, settings, db, "110", true);
        AppHelper.getScriptName(top);
        String sql = "";
        StringBuilder output = new StringBuilder();
        XmlBuilder xml = null;
        String sql2 = "";
        String remarks = "";
        String date = "";
        String staffName = "";
        String locationId = "";
        String locName = "";
        String locAddress = "";
        String locPhone = "";
        String locEmail = "";
        String locWeb = "";
        String contactName = "";
        String namePrefix = "";
        String companyName = "";
        String phone = "";
        String fullAddress = "";
        int showSignature = 0;
        String signature = null;
        String jrId = "";
        try {
            if (false) throw new SQLException(); // db.query throws SQLException without declaring it
            jrId = AppHelper.getIdParam(top, "ID");
            sql = "";
            ResultSetWrapper rs = db.query(" select * from `supp_journals`  where  `ID`='" + jrId + "'");
            // A missing journal row ends processing with a "not found" message in the footer, and
            // the output stays empty.
            if (!rs.next()) {
                throw new ConnectionException(settings.getFundNoteLabel() + " not found for ID:" + jrId);
            }
            // The printed date joins the DateTime and DateTime_ columns with a space.
            date = rs.getString("DateTime") + " " + rs.getString("DateTime_");
            String supplierId = rs.getString("SupplierID");
            // The supplier ID is also used as the order number, both for the supplier lookup and
            // in the transaction body.
            String orderNum = supplierId;
            int currencyId = rs.getInt("Currency");
            String currencyName = settings.getCurrencyWordAt(currencyId);
            String currencyUnit = settings.getCurrencyWordFractionAt(currencyId);
            // Type 0 prints as DEBIT and any other value as CREDIT.
            String drcr = "DEBIT";
            if (rs.getInt("Type") != 0) {
                drcr = "CREDIT";
            }
            double transAmount = rs.getRoundedDouble("Amount");
            remarks = rs.getString("Remarks");
            String transDate = rs.getString("Date");
            String issuedBy = rs.getString("Issuedby");
            locationId = rs.getString("LocationID");
            // The issuer lookups chain user, then staff, then signature settings. Any exception
            // stops the rest and is ignored, leaving the values at their defaults (empty staff
            // name, null signature, no signature shown) so printing continues.
            try {
                sql = " select `StaffID` from `users`  where  `UID`='" + issuedBy + "'";
                rs = db.query(sql);
                rs.next();
                sql = " select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + rs.getString("StaffID") + "'";
                rs = db.query(sql);
                rs.next();
                staffName = rs.getString("LastName") + " " + rs.getString("FirstName");
                sql = " select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + issuedBy + "'";
                rs = db.query(sql);
                rs.next();
                showSignature = rs.getInt("ShowSignature");
                signature = rs.getString("Signature");
            } catch (Exception e) {
            }
            sql = " select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + locationId + "'";
            rs = db.query(sql);
            rs.next();
            locName = rs.getString("Name");
            locAddress = rs.getString("Address");
            locPhone = rs.getString("PhoneNumber");
            locEmail = rs.getString("OfficeEmail");
            locWeb = rs.getString("OfficeWebsite");
            sql = " select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email` from `suppliers`  " + " where  `ID`='" + orderNum + "'";
            rs = db.query(sql);
            rs.next();
            contactName = rs.getString("ContactName");
            namePrefix = "";
            companyName = rs.getString("CompanyName");
            // A non-blank mobile number takes precedence over the landline.
            if (AppHelper.isNotBlank(rs.getString("MobileNumber"))) {
                phone = rs.getString("MobileNumber");
            } else {
                phone = rs.getString("PhoneNumber");
            }
            fullAddress = rs.getString("Address") + " " + rs.getString("State_Region") + " " + rs.getString("Country");
            //populate request parameters
            top.setAttribute("__email", rs.getString("Email"));
            top.setAttribute("__trdesc", drcr + " " + settings.getFundNoteLabel().toUpperCase());
            // With namePrefix empty, contact X and company Y give " X (Y)"; without a company the
            // parenthesised part is dropped.
            top.setAttribute("__cname", namePrefix + " " + contactName + (AppHelper.hasText(companyName) ? " (" + companyName + ")" : ""));
            top.setAttribute("__tramount", AppHelper.formatAmountCurrency(transAmount, settings.getCurrencyHtmlEntityAt(currencyId)));
            top.setAttribute("__trdate", transDate);
            top.setAttribute("__trstaff", staffName);
            String customerLabel = settings.getSupplierLabel();
            String contactNameParam = "Contact Name";
            String companyNameParam = "Company Name";
            String titleBuffer = drcr + " " + settings.getFundNoteLabel().toUpperCase();
            int outputStyle2 = settings.getPrintLayout2();
            // A non-blank PL parameter overrides the session's print layout.
            if (AppHelper.hasText(AppHelper.getParamValue(top, "PL"))) {
                outputStyle2 = AppHelper.getIntParam(top, "PL");
            }
            // Only the presence of each parameter counts, so even an empty value turns on the PDF
            // or mail-HTML mode.
            boolean doNotFloat = AppHelper.getParamValue(top, "css4pdfprint") != null;
            boolean isMailHtml = AppHelper.getParamValue(top, "html4mail") != null;
            // The document number prefix is "SJ" plus the location ID; for example, location 3
            // gives "SJ3".
            writeTransactionBody(output, settings, top, db, "supp_journal", titleBuffer, locName, locPhone, locAddress, locEmail, locWeb, staffName, contactName, namePrefix, companyName, phone, fullAddress, date, orderNum, customerLabel, contactNameParam, companyNameParam, 0.0, issuedBy, currencyName, currencyUnit, "SJ" + locationId, jrId, "", settings.getFundNoteLabel(), outputStyle2, currencyId, date, null, null, null, xml);
            writeEmpty(output, date, issuedBy);
            // Remarks are HTML-escaped before being placed in the page; the other values are
            // inserted as read.
            AppHelper.appendString(output, "<div class=\"clear\">" + "    <hr class=\"clear\" width=\"100%\" /></div>" + "    <div  class=\"clear thankyou_totals \" ><div  class=\"receipt_remarks\" >" + "\t <h3 class=\"Remarks\">" + AppHelper.joinWithSpaces(settings, "Remarks") + ": </h3>" + "    \t\t<p>  " + AppHelper.escapeHtml(remarks) + "</p>" + "</div>" + "<div  class=\"receipt_paydetails\" >" + "     \n");
            // The date row is written only when the journal has a non-blank Date.
            if (AppHelper.hasText(transDate)) {
                AppHelper.appendString(output, "<label class=\"row\">" + AppHelper.joinWithSpaces(settings, "Date") + ":<span  class=\"bold\" >  " + transDate + "</span>                   </label>" + "<br/>");
            }
            // The amount is passed to the words conversion in Java's default string form of the
            // double; for example, 1250.5 becomes "1250.5".
            String totalAmountIn = AppHelper.amountInWords(transAmount + "", currencyName, currencyUnit);
            AppHelper.appendString(output, "<label class=\"row\">" + AppHelper.joinWithSpaces(settings, "Amount") + ": <strong>  " + settings.getCurrencyHtmlEntityAt(currencyId) + "</strong>" + "     <span  class=\"bold bold2\" id=\"Total\">  " + AppHelper.formatAmount(transAmount, 2) + "</span>                   </label>" + "   \n" + "</div>" + "    </div>" + "    <div class=\"clear right amountinwords\">  \n" + "    \t" + AppHelper.joinWithSpaces(settings, "Amount In Words") + ":<span id=\"toword\"  class=\"bold\">  " + totalAmountIn + "</span>" + "<hr class=\"clear\" width=\"100%\" />" + "     </div>");
            writeFooter(output, settings, staffName, signature, showSignature, contactName, namePrefix, "", "", outputStyle2, isMailHtml, doNotFloat);
            rs.refreshRows();
        } catch (SQLException e) {
            AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
        } catch (Exception e) {
            settings.setFooterBuffer(e.getMessage());
        }
        // The print output is named with the fund note label, an underscore and the journal ID,
        // for example "Note_42". It is sent even after an error, so the footer message reaches the
        // client.
        sendPrintOutput(top, topResponse, db, settings, settings.getFundNoteLabel() + "_" + jrId, output);
    }

    // The returned name labels SQL error log entries from this servlet.
    @Override
    public String getServletInfo() {
        return "Supp_JournalPrinter";
    }
}
