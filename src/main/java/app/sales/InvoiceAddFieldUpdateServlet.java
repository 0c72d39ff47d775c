/*
 * Updates one custom column of an invoice, quotation or purchase order record and answers in plain
 * text. The tname parameter selects the base table and its access module, and the dt parameter
 * decides how val is parsed. The value is written into the matching "_cust" table row whose `__ID`
 * equals ID. The change is recorded in the activity log. The body is "OK" with the field and
 * description, "OOPS" with the exception message, or empty after an SQL error is logged.
 */
package app.sales;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;

@WebServlet(
    name = "Sales_InvoiceAddFieldUpdate",
    urlPatterns = {
        "/Sales_InvoiceAddFieldUpdate",  "/Sales_InvoiceAddFieldUpdate.jsp"
    }
)
public class InvoiceAddFieldUpdateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
                           SessionSettings settings) throws IOException {
        AppHelper.checkSession(request, response, settings, db);

        String tableOriginal = AppHelper.getParamValue(request, "tname");
        if (AppHelper.isEmptyValue(tableOriginal)) {
            // A missing tname means the plain invoice table.
            tableOriginal = "invoice";
        }
        String itemName = "";
        // Only these three values get past this switch, so the UPDATE always targets invoice_cust,
        // invoicep_cust or porder_b_cust. Any other value ends with HTTP 400 before the other
        // parameters are read.
        switch (tableOriginal) {
            case "invoice":
                AppHelper.checkModuleAccess(request, settings, db, "195", true);
                itemName = settings.getInvoiceLabel();
                break;
            case "invoicep":
                AppHelper.checkModuleAccess(request, settings, db, "196", true);
                itemName = settings.getQuotationLabel();
                break;
            case "porder_b":
                AppHelper.checkModuleAccess(request, settings, db, "156", true);
                itemName = "Purchase Order";
                break;
            default:
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
        }

        AppHelper.getScriptName(request);
        String extraWhere = "";
        StringBuilder output = new StringBuilder();

        String SID = AppHelper.getParamValue(request, "ID");
        String itemVal = AppHelper.getParamValue(request, "val");
        String itemName2 = AppHelper.getParamValue(request, "Fname");
        String itemDesc = AppHelper.getParamValue(request, "valued");
        String dtype = AppHelper.getParamValue(request, "dt");
        try {
            if (false) throw new SQLException();
            String value;
            // A present val is converted according to dt, with date and time types going through
            // the session's parsers before quoting and other types quoted as sent. An empty val
            // stores SQL NULL rather than an empty string.
            if (AppHelper.hasValue(itemVal)) {
                if (dtype.equalsIgnoreCase("DATETIME")) {
                    value = quoteLiteral(AppHelper.fDateAndTime(request, settings, "val"));
                } else if (dtype.equalsIgnoreCase("DATE")) {
                    value = quoteLiteral(AppHelper.getDateParam(request, settings, "val"));
                } else if (dtype.equalsIgnoreCase("TIME")) {
                    value = quoteLiteral(AppHelper.getTimeParam(request, settings, "val"));
                } else {
                    value = quoteLiteral(itemVal);
                }
            } else {
                value = "NULL";
            }

            // The column name comes from the Fname parameter and is only identifier-quoted. The
            // row key is literal-quoted, e.g. ID 12 becomes WHERE `__ID` ='12'.
            db.executeUpdate(new StringBuilder()
                    .append("UPDATE ")
                    .append(quoteIdentifier(tableOriginal + "_cust"))
                    .append(" SET ")
                    .append(" ")
                    .append(quoteIdentifier(itemName2))
                    .append(" =")
                    .append(value)
                    .append("")
                    .append(" WHERE `__ID` =")
                    .append(quoteLiteral(SID))
                    .append("  ").toString());

            AppHelper.logActivity(request,
                    settings,
                    db,
                    AppHelper.translateWord(settings, "Changed") + " " + itemName + " " +
                            AppHelper.translateWord(settings, "Additional") + " " +
                            AppHelper.translateWord(settings, "Feild") + " ID: " + SID + " (" + itemName2 + ")  " +
                            AppHelper.translateWord(settings, "to") + ":" + itemDesc);

            // itemDesc is the caller's display text for the new value, so this echoes that text
            // rather than the stored value.
            AppHelper.appendText(output, "OK\n " + itemName2 + " \n changed to " + itemDesc);
        } catch (SQLException ex) {
            // On an SQL failure only the query is logged; output stays empty, so the client gets
            // an empty plain-text body.
            AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
        } catch (Exception ex) {
            AppHelper.appendText(output, "OOPS\n " + itemName2 + " " + itemDesc + " " + ex.getMessage());
        }

        // Headers are set after the try, so success and both failure paths all answer as uncached
        // plain text.
        AppHelper.setPlainTextContentType(response);
        AppHelper.setNoCacheHeaders(response);
        AppHelper.printBuilder(response.getWriter(), output);
    }

    // Wraps the value in single quotes after doubling backslashes and single quotes, e.g. it's
    // becomes 'it''s'. A null input becomes the text 'null'.
    private static String quoteLiteral(String s) {
        return "'" + String.valueOf(s).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // Wraps the name in backticks after doubling any backtick inside it, e.g. a`b becomes `a``b`;
    // null becomes `null`.
    private static String quoteIdentifier(String s) {
        return "`" + String.valueOf(s).replace("`", "``") + "`";
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceAddFieldUpdate";
    }
}
