/*
 * Sets the WHApproved flag of one productsitems row and returns a status icon as an HTML fragment.
 * The ID and integer val parameters drive a single UPDATE. The change is logged as Collected for
 * val 1 or Pending for any other value, and the returned image follows the same rule. A non-SQL
 * failure answers with the text -1, while an SQL error is only logged and no body is written here.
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
    name = "Sales_InvoiceItemCollection",
    urlPatterns = {
        "/Sales_InvoiceItemCollection",  "/Sales_InvoiceItemCollection.jsp"
    }
)
public class InvoiceItemCollectionServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
                           SessionSettings settings) throws IOException {
        try {
            if (false) throw new SQLException();
            AppHelper.checkSession(request, response, settings, db, 1);
            AppHelper.checkModuleAccess(request, settings, db, "240", true);

            String extraWhere = "";
            StringBuilder output = new StringBuilder();

            String SID = AppHelper.getParamValue(request, "ID");
            // val is already an integer, so it is appended into the quoted literal directly. Any
            // value other than 1 counts as Pending in the log and the icon.
            int itemVal = AppHelper.getIntParam(request, "val");
            String itemDesc = AppHelper.getParamValue(request, "desc");

            // The row key is literal-quoted, e.g. ID 42 becomes WHERE `ID` ='42'.
            db.executeUpdate(new StringBuilder()
                    .append("UPDATE `productsitems` SET ")
                    .append(" `WHApproved` ='").append(itemVal).append("'")
                    .append(" WHERE `ID` =").append(quoteLiteral(SID)).append(" ").toString());

            AppHelper.logActivity(request,
                    settings,
                    db,
                    AppHelper.translateWord(settings, "Changed") + " " + AppHelper.translateWord(settings, settings.getInvoiceLabel())
                            + " " + AppHelper.translateWord(settings, "Item") + " " +
                            AppHelper.translateWord(settings, "with") + " ID: " + SID + " (" + itemDesc + ") " + AppHelper.translateWord(settings, "Collected") + " " +
                            AppHelper.translateWord(settings, "Status") + " " +
                            AppHelper.translateWord(settings, "to") + ":" + ((itemVal == 1) ? AppHelper.translateWord(settings, "Collected") : AppHelper.translateWord(settings, "Pending")) + " ");

            if (itemVal == 1) {
                AppHelper.appendText(output, "<img class=\"itemstatus\" title=\"Colected\" src=\"res/img/yes.gif\" "
                        + "alt=\"Approved\" />");
            } else {
                AppHelper.appendText(output, "<img class=\"itemstatus\" title=\"Pending\" src=\"res/img/pending.png\" "
                        + "alt=\"Pending\" />");
            }

            AppHelper.setHtmlContentType(response);
            AppHelper.setNoCacheHeaders(response);
            AppHelper.printBuilder(response.getWriter(), output);
        } catch (SQLException ex) {
            AppHelper.logSqlError(db.getLastQuery(), ex, settings, getServletInfo());
        } catch (Exception ex) {
            // The client gets -1 as the failure marker, with the same HTML and no-cache headers as
            // a success.
            StringBuilder output = new StringBuilder();
            AppHelper.appendText(output, "-1");
            AppHelper.setHtmlContentType(response);
            AppHelper.setNoCacheHeaders(response);
            AppHelper.printBuilder(response.getWriter(), output);
        }
    }

    // Wraps the value in single quotes after doubling backslashes and single quotes; a null input
    // becomes 'null'.
    private static String quoteLiteral(String s) {
        return "'" + String.valueOf(s).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceItemCollection";
    }
}
