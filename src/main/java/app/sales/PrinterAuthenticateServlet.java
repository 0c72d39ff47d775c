/*
 * Verifies printout barcodes. A submitted Code is split on underscores, and its first part must
 * equal a short prefix of an MD5 hash recomputed from the server print key and the other parts. On
 * a match the page shows the document type, ID and writer. IDs starting with OF are resolved to a
 * stored record ID. A script then opens the matching print view. In the default report mode a scan
 * form is always appended for the next code. Output is written in every mode.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

@WebServlet(name = "Sales_PrintersAuthenticate", urlPatterns = {"/Sales_PrintersAuthenticate",
    "/Sales_PrintersAuthenticate.jsp"})
public class PrinterAuthenticateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "201", true);
        String URL = AppHelper.getScriptName(request);
        String incJrnl = "";
        StringBuilder hBuffer = new StringBuilder();
        int rpMode = AppHelper.getReportMode(request, "rpMode");
        // Report modes 1 to 5 add nothing to hBuffer, so only the default mode builds the
        // verification content.
        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            default:
                String titl = "";

                // With no Code parameter, only the scan form below is shown.
                if (AppHelper.isNotBlank(AppHelper.getParam(request, "Code"))) {
                    String[] codeParts = AppHelper.splitBy("_", AppHelper.getParam(request, "Code").trim());
                    // Two layouts are accepted: exactly four parts (code, type, document ID, user
                    // ID), or ten or more parts carrying printed details. Parts past index 9 are
                    // ignored, and any other count falls to the invalid-barcode branch.
                    if (codeParts.length == 4 || codeParts.length >= 10) {
                        String PRCode = codeParts[0];
                        String rtype = codeParts[1];
                        String DocTransID = codeParts[2];
                        String userid = codeParts[3];
                        String recordnoShow = "";
                        String expectedCode = "";
                        // the code prefix must match the start of the keyed hash over the other parts
                        if (codeParts.length > 4) {
                            // In the long layout index 3 is the record number and the user ID
                            // moves to index 4. The hash below must take the fields in exactly
                            // this order to reproduce the printed code.
                            recordnoShow = codeParts[3];
                            userid = codeParts[4];
                            String transactionTime = codeParts[5];
                            String amountDue = codeParts[6];
                            String printedAt = codeParts[7];
                            String customerName = codeParts[8];
                            String items = codeParts[9];
                            expectedCode = AppHelper.md5Hex(AppHelper.printAuthKey(settings) + "_" + rtype + "_" + DocTransID + "_" + recordnoShow + "_" + userid + "_" + transactionTime + "_" + amountDue + "_" + printedAt + "_" + customerName + "_" + items);
                            // Long codes keep the 0 to 5 range of the hex hash as is, so they may
                            // contain letters.
                            expectedCode = AppHelper.substringRange(expectedCode, 0, 5);
                        } else {
                            expectedCode = AppHelper.md5Hex(AppHelper.printAuthKey(settings) + "_" + rtype + "_" + DocTransID + "_" + userid);
                            // Short codes keep only the hash digits before taking the same range.
                            // For example, a hash starting 3a9f07b2c1 gives digits 390721 and then
                            // 39072.
                            expectedCode = AppHelper.digitsOnly(expectedCode);
                            expectedCode = AppHelper.substringRange(expectedCode, 0, 5);
                        }
                        // The comparison is an exact, case-sensitive string match against the
                        // first part of the code.
                        if (expectedCode.equals(PRCode)) {
                            // Slashes in the document ID become underscores. This also overwrites
                            // any record number read from the long layout, so later steps work
                            // only from the document ID.
                            recordnoShow = DocTransID.replace("/", "_");
                            DocTransID = recordnoShow;
                            // rtype, parsed as an integer, indexes settings.printTitles directly.
                            titl = settings.printTitles[AppHelper.parseIntStripped(rtype)];
                            AppHelper.appendString(hBuffer, "<div class=\"success msgdata\">" + AppHelper.translate(settings, "CODE IS VALID") + "!<br/> </div>");
                            // The document ID and user ID come from the request, so they are
                            // HTML-escaped before being written into the table.
                            AppHelper.appendString(hBuffer, "<table class=\"table table-condensed table-striped\"><tbody>"
                                    + "<tr><td>" + AppHelper.translate(settings, "Type") + ":</td> <td><span >   " + AppHelper.translate(settings, titl) + "</span> </td> </tr>     \n"
                                    + "<tr><td>" + titl + " ID:</td> <td><span >" + AppHelper.escapeHtml(DocTransID) + "</span> </td> </tr>     \n"
                                    + "<tr><td>" + AppHelper.translate(settings, "Written By") + "(" + settings.getUserLabel() + "-ID):</td> <td><span >   " + AppHelper.escapeHtml(userid) + "</span> </td> </tr>     \n"
                                    + "</tbody>"
                                    + "</table>");
                            // Only IDs longer than three characters that start with OF go through
                            // the lookup. Types 3 and 31 clear the ID instead, which suppresses
                            // the print script.
                            if (recordnoShow.length() > 3 && recordnoShow.substring(0, 2).equals("OF")) {
                                String Qy = "";
                                switch (AppHelper.parseIntStripped(rtype)) {
                                    case 1:
                                        // The ID reaches the query only through escapeSqlString,
                                        // inside single quotes.
                                        Qy = "select `ID` from `invoice` where `OF_ID`='" + escapeSqlString(recordnoShow) + "'";
                                        break;
                                    case 2:
                                        Qy = "select `ID` from `receipts` where `OF_ID`='" + escapeSqlString(recordnoShow) + "'";
                                        break;
                                    case 3:
                                        recordnoShow = "";
                                        DocTransID = "";
                                        break;
                                    case 4:
                                        Qy = "select `ID` from `invoicep` where `OF_ID`='" + escapeSqlString(recordnoShow) + "'";
                                        break;
                                    case 11:
                                        Qy = "select `ID` from `invoice_d` where `OF_ID`='" + escapeSqlString(recordnoShow) + "'";
                                        break;
                                    case 21:
                                        Qy = "select `ID` from `receipts_d` where `OF_ID`='" + escapeSqlString(recordnoShow) + "'";
                                        break;
                                    case 31:
                                        recordnoShow = "";
                                        DocTransID = "";
                                        break;
                                }
                                // Type numbers not listed above leave Qy empty, so the ID stays as
                                // displayed.
                                if (!Qy.isEmpty()) {
                                    ResultSetWrapper rs = db.query(Qy);
                                    // The first row's ID replaces the shown one. With no row the
                                    // ID is cleared, and no print script is written.
                                    if (rs.getRowCount() > 0) {
                                        rs.next();
                                        DocTransID = rs.getString("ID");
                                    } else {
                                        DocTransID = "";
                                    }
                                    rs.refreshRows();
                                }
                            }
                            if (AppHelper.isNotBlank(DocTransID)) {
                                AppHelper.appendString(hBuffer, "<script type=\"text/javascript\">");
                                // The ID is JavaScript-escaped because it is placed inside
                                // double-quoted loadPrintPop arguments.
                                DocTransID = AppHelper.escapeJsString(DocTransID);
                                // Only types 1 to 4 open a print view. Type 1 adds rto=1, and type
                                // 4 uses the invoice printer with type=p under the quotation
                                // label. Any other type leaves an empty script block.
                                switch (AppHelper.parseIntStripped(rtype)) {
                                    case 1:
                                        AppHelper.appendString(hBuffer, "loadPrintPop(\""
                                                + "Sales_InvoicePrinter.jsp?_durl=1&ID=" + DocTransID + "&rto=1\",\"" + AppHelper.translate(settings, "Print") + " " + settings.getInvoiceLabel()
                                                + ":" + DocTransID + "\");\n");
                                        break;
                                    case 2:
                                        AppHelper.appendString(hBuffer, "loadPrintPop(\""
                                                + "Sales_ReceiptPrinter.jsp?_durl=1&ID=" + DocTransID + "\",\"" + AppHelper.translate(settings, "Print Receipt") + ":"
                                                + DocTransID + "\");\n");
                                        break;
                                    case 3:
                                        AppHelper.appendString(hBuffer, "loadPrintPop(\""
                                                + "Sales_JournalPrinter.jsp?_durl=1&ID=" + DocTransID + "\",\""
                                                + AppHelper.translate(settings, "Print Journal") + ":" + DocTransID + "\");\n");
                                        break;
                                    case 4:
                                        AppHelper.appendString(hBuffer, "loadPrintPop(\""
                                                + "Sales_InvoicePrinter.jsp?_durl=1&ID=" + DocTransID + "&type=p" + "\",\""
                                                + AppHelper.translate(settings, "Print") + " " + settings.getQuotationLabel()
                                                + ":" + DocTransID + "\");\n");
                                        break;
                                }
                                AppHelper.appendString(hBuffer, "</script>");
                            }
                        } else {
                            // A hash mismatch shows the same message as a wrong part count, so the
                            // page does not reveal which check failed.
                            AppHelper.appendString(hBuffer, "<div class=\"error\"> " + AppHelper.translate(settings, "INVALID BARCODE") + "!!! <br/>" + AppHelper.translate(settings, "or it was not generated by this Application Server") + "</div>");
                        }
                    } else {
                        AppHelper.appendString(hBuffer, "<div class=\"error\"> " + AppHelper.translate(settings, "INVALID BARCODE") + "!!! <br/>" + AppHelper.translate(settings, "or it was not generated by this Application Server") + "</div>");
                    }
                }
                // The form posts Code back to this servlet. The input id is prefixed with the
                // script name, and scanbrowser fills that same id when the scan icon is clicked.
                AppHelper.appendString(hBuffer, "<div   style=\"display:block; margin:0\">"
                        + "<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  "
                        + "action=\"Sales_PrintersAuthenticate.jsp\" >"
                        + "    <br/>" + AppHelper.translate(settings, "Scan the Barcode into this box") + ":  <input id=\""
                        + URL + "codeinput\" type=\"text\" name=\"Code\" value=\"\" size=\"8\" class=\"submitonenter\"/> "
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + URL + "codeinput',0)\"/>"
                        + "<input type=\"submit\"  class=\" hide\" value=\"Authenticate\"  />" + "</form>"
                        + "</div>" + "    </div>          \n");
                break;
        }
        // This runs for every report mode, including modes 1 to 5 with an empty buffer.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings,
                "Transaction Printouts Authenticity Verification"), hBuffer, rpMode);
        return;
    }

    @Override
    public String getServletInfo() {
        return "Sales_PrintersAuthenticate";
    }

    // escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSqlString(String value) {
        // Backslashes and single quotes are each doubled; for example it's\n becomes it''s\\n.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
