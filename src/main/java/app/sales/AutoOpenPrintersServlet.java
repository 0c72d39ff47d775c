/*
 * Renders a page where a user picks a transaction type and enters or scans an ID, then opens the
 * matching printout. On submit, a scanned code is split to recover the type and ID, and a
 * reference beginning with "OF" is looked up in the database to get the row ID. A non-blank result
 * becomes a document-ready script that calls loadPrintPop with the right printer page, followed by
 * the same form again. Everything is collected in one builder and handed to writeOutput together
 * with the rpMode.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@WebServlet(name = "Sales_PrintersAutoload", urlPatterns = {"/Sales_PrintersAutoload", "/Sales_PrintersAutoload.jsp"})
public class AutoOpenPrintersServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings ses) {
        // The session and module checks run before any parameter is read or any query is issued.
        AppHelper.checkSession(request, response, ses, db);
        AppHelper.checkModuleAccess(request, ses, db, "206", true);

        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // For rpMode 1 through 5 the builder stays empty, so writeOutput receives only the title.
        // Any other value builds the lookup form.
        int rpMode = AppHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // TTYpe stays 0 when the parameter is absent. Since no switch below has a case for
                // 0, no lookup or printer call is emitted for it.
                int TTYpe = 0;
                if (AppHelper.hasText(AppHelper.getParamText(request, "TTYpe"))) {
                    TTYpe = AppHelper.getIntValue(request, "TTYpe");
                }
                String Code = "";
                if (AppHelper.hasText(AppHelper.getParamText(request, "Code"))) {
                    Code = AppHelper.getParamText(request, "Code");
                }

                // scanned codes carry the transaction type and the ID as their second and third parts
                if (Code.contains("_")) {
                    // Splitting on the underscore must yield at least four parts. For example,
                    // "X_1_OF12_Y" gives TTYpe 1 and Code "OF12", while a code with fewer parts
                    // keeps both values as submitted.
                    String[] helper = AppHelper.splitOn("_", Code);
                    if (helper.length >= 4) {
                        TTYpe = AppHelper.parseIntValue(helper[1]);
                        Code = helper[2];
                    }
                }
                // Only codes longer than three characters that start with "OF" are resolved
                // through the OF_ID column. Slashes become underscores first, so "OF/12" is
                // matched as "OF_12". This runs after the split above, so the converted code is
                // not split again.
                if (Code.length() > 3 && Code.substring(0, 2).equals("OF")) {
                    Code = Code.replace("/", "_");
                    // Backslashes are doubled and single quotes are doubled before the code is
                    // placed inside the quoted SQL literal.
                    String safeCode = Code.replace("\\", "\\\\").replace("'", "''");
                    String query = "";
                    switch (TTYpe) {
                        case 1:
                            query = "select `ID` from `invoice` where `OF_ID`='" + safeCode + "'";
                            break;
                        case 2:
                            query = "select `ID` from `receipts` where `OF_ID`='" + safeCode + "'";
                            break;
                        // Types 3 and 31 have no lookup table here, so an OF reference for them is
                        // cleared and no printout opens. A type not listed leaves the query empty
                        // and the OF string unchanged.
                        case 3:
                            query = "";
                            Code = "";
                            break;
                        case 4:
                            query = "select `ID` from `invoicep` where `OF_ID`='" + safeCode + "'";
                            break;
                        case 11:
                            query = "select `ID` from `invoice_d` where `OF_ID`='" + safeCode + "'";
                            break;
                        case 21:
                            query = "select `ID` from `receipts_d` where `OF_ID`='" + safeCode + "'";
                            break;
                        case 31:
                            query = "";
                            Code = "";
                            break;
                    }
                    if (!query.isEmpty()) {
                        ResultSetWrapper rsw = db.query(query);
                        // The ID from the first returned row replaces the reference. When nothing
                        // matches, Code is cleared and only the form is shown.
                        if (rsw.getRowCount() > 0) {
                            rsw.next();
                            Code = rsw.getString("ID");
                        } else {
                            Code = "";
                        }
                        rsw.refreshRows();
                    }
                }

                if (AppHelper.isNotBlank(Code)) {
                    // Code is used in two places: URL-encoded inside the query string, and escaped
                    // by jsString inside the JavaScript label string.
                    String urlCode = URLEncoder.encode(Code, StandardCharsets.UTF_8);
                    String jsCode = jsString(Code);
                    AppHelper.appendText(sb, "<script type=\"text/javascript\">$(document).ready(function(){");
                    // The deleted variants 11, 21 and 31 pass del=1 instead of _durl=1. The
                    // quotation type 4 reuses the invoice printer with type=p. Labels are joined
                    // in the browser from UserPreferences.
                    switch (TTYpe) {
                        case 1:
                            AppHelper.appendText(sb, "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID="
                                    + urlCode + "&rto=1\",\"Print \"+UserPreferences['InvoiceLabel']+\":" + jsCode + "\");\n");
                            break;
                        case 2:
                            AppHelper.appendText(sb, "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID="
                                    + urlCode + "\",\"Print Receipt:" + jsCode + "\");\n");
                            break;
                        case 3:
                            AppHelper.appendText(sb, "loadPrintPop(\"Sales_JournalPrinter.jsp?_durl=1&ID="
                                    + urlCode + "\",\"Print \"+UserPreferences['FundNoteLabel']+\":" + jsCode + "\");\n");
                            break;
                        case 4:
                            AppHelper.appendText(sb, "loadPrintPop(\"Sales_InvoicePrinter.jsp?_durl=1&ID="
                                    + urlCode + "&type=p\",\"Print \"+UserPreferences['QuotationLabel']+\":" + jsCode + "\");\n");
                            break;
                        case 11:
                            AppHelper.appendText(sb, "loadPrintPop(\"Sales_InvoicePrinter.jsp?del=1&ID="
                                    + urlCode + "\",\"Print \"+UserPreferences['InvoiceLabel']+\":" + jsCode + "\");\n");
                            break;
                        case 21:
                            AppHelper.appendText(sb, "loadPrintPop(\"Sales_ReceiptPrinter.jsp?del=1&ID="
                                    + urlCode + "\",\"Print Receipt:" + jsCode + "\");\n");
                            break;
                        case 31:
                            AppHelper.appendText(sb, "loadPrintPop(\"Sales_JournalPrinter.jsp?del=1&ID="
                                    + urlCode + "\",\"Print \"+UserPreferences['FundNoteLabel']+\":" + jsCode + "\");\n");
                            break;
                    }
                    AppHelper.appendText(sb, "});</script>");

                }
                // The form posts back to this same servlet. The deleted options appear only when
                // access 220, 221 or 227 is allowed. The last submitted type stays selected, but
                // the ID input always starts empty so the next scan can be entered at once.
                AppHelper.appendText(sb, "<div   style=\"display:block; margin:0\">"
                        + "<form  method=\"post\" class=\"left \" targetcontainer=\"1\""
                        + "  action=\"Sales_PrintersAutoload.jsp\" >"
                        + "<label > Transaction Type "
                        + "    <select name=\"TTYpe\" > "
                        + "\t\t\t\t<option value=\"1\" " + (TTYpe == 1 ? " selected " : "") + ">" + ses.getInvoiceLabel() + "</option>"
                        + (ses.isAccessAllowed(220) ? "\t\t\t\t<option value=\"11\" " + (TTYpe == 11 ? " selected " : "") + ">DELETED " + ses.getInvoiceLabel() + "</option>" : "")
                        + "\t\t\t\t<option value=\"4\" " + (TTYpe == 4 ? " selected " : "") + ">" + ses.getQuotationLabel() + "</option>"
                        + "\t\t\t\t<option value=\"2\" " + (TTYpe == 2 ? " selected " : "") + ">" + AppHelper.translate(ses, "Receipt") + "</option>"
                        + (ses.isAccessAllowed(221) ? "\t\t\t\t<option value=\"21\" " + (TTYpe == 21 ? " selected " : "") + ">" + AppHelper.translate(ses, "DELETED Receipt") + "</option>" : "")
                        + "\t\t\t\t<option value=\"3\" " + (TTYpe == 3 ? " selected " : "") + ">" + ses.getFundNoteLabel() + "</option>"
                        + (ses.isAccessAllowed(227) ? "\t\t\t\t<option value=\"31\" " + (TTYpe == 31 ? " selected " : "") + ">" + AppHelper.translate(ses, "DELETED") + " " + ses.getFundNoteLabel() + "</option>" : "")

                        + "    </select> "
                        + "</label>"
                        + "<br/>"
                        + "    <label> Enter the ID:  <input id=\"" + scriptName + "codeinput\" type=\"text\" name=\"Code\" value=\"\" class=\"submitonenter\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptName + "codeinput',0)\"/>"
                        + "<input type=\"submit\"  class=\"btn btn-primary\" value=\"Auto Open\"  /></label>"

                        + "</form>"
                        + "</div>"
                        + "    </div>          \n");
                break;
        }

        // The translated title goes out even when the builder is empty, as in rpMode 1 to 5.
        AppHelper.writeOutput(request, response, db, ses, AppHelper.translate(ses, "Auto Open Transaction Printouts By Entering The ID"), sb, rpMode);

    }

    private static String jsString(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '_' || c == '-' || c == '.' || c == ' ') {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns the same name used in the WebServlet annotation.
        return "Sales_PrintersAutoload";
    }

}
