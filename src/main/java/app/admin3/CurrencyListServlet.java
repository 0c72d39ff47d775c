/*
 * Lists every row of `currency` in ID order, with an add link and a per-row edit link that lead to
 * the currency edit page. Any rpMode from 1 to 5 leaves the page empty, and only the default
 * branch builds the table. Stored text passes through escapeHtml before it is placed in the HTML,
 * and writeOutput sends the page in every mode.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_Sett_Currency", urlPatterns = {"/Admin_Sett_Currency", "/Admin_Sett_Currency.jsp"})
public class CurrencyListServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "77", true);
        String frmName = AppHelper.getScriptName(request);
        StringBuilder page = new StringBuilder();
        int opt = AppHelper.getIntParam(request, "rpMode");

        switch (opt) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // add=1 is the parameter that switches the edit page into adding mode.
                AppHelper.appendHtml(page, "<h3><a href='Admin_Sett_CurrencyEdit.jsp?add=1'>" + AppHelper.translateText(session, "Add Currency") + "</a></h3>");
                ResultSetWrapper records = db.query("select * from `currency` order by `ID` asc  ");
                int ln = 0;
                AppHelper.appendHtml(page, "<table class=\"table table-condensed table-striped\">"
                                + "<thead><tr><th>ID</th><th>ISO-" + AppHelper.translateText(session, "Name") + "</th>"
                                + "<th>" + AppHelper.translateText(session, "Word") + "</th>"
                                + "<th>" + AppHelper.translateText(session, "Word Fraction") + "</th>"
                                + "<th>" + AppHelper.translateText(session, "Symbol") + "</th>"
                                + "<th>" + AppHelper.translateText(session, "Country") + "</th>"
                                + "<th>" + AppHelper.translateText(session, "Conversion") + " " + AppHelper.translateText(session, "Rate") + "</th>"
                                + "</tr>"
                                + "</thead><tbody>");
                // Each row becomes one table row; an empty table still produces the header and the
                // closing tags.
                while (records.next()) {
                    ln++;
                    AppHelper.appendHtml(page, "<tr>"
                                    + "<td>" + records.getString("ID") + "<a title=\"" + AppHelper.translateText(session, "Edit") + " " + AppHelper.translateText(session, "Currency") + " " + AppHelper.translateText(session, "Record") + "\" href=\"Admin_Sett_CurrencyEdit.jsp?_durl=1&ID=" + records.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                    + "<td>" + escapeHtml(records.getString("Name"), false) + "</td>"
                                    + "<td>" + escapeHtml(records.getString("Word"), false) + "</td>"
                                    + "<td>" + escapeHtml(records.getString("WordFraction"), false) + "</td>"
                                    + "<td>" + escapeHtml(records.getString("HtmlEntity"), true) + "</td>"
                                    + "<td>" + escapeHtml(records.getString("Country"), false) + "</td>"
                                    + "<td>" + (records.getInt("ID") != 0 ? "1 " + escapeHtml(records.getString("Name"), false) + " = " + AppHelper.formatDecimals((double) records.getFloat("ToGCRate"), 6) + " " + session.getBaseCurrency() : "") + "</td>"
                                    + "</tr>"
                    );
                }
                AppHelper.appendHtml(page, "</tbody></table>");

                break;
        }

        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "Manage") + " " + AppHelper.translateText(session, "Currencies") + " " + AppHelper.translateText(session, "and") + " " + AppHelper.translateText(session, "Conversion") + " " + AppHelper.translateText(session, "Rates"), page, opt, false);
    }

    // With keepEntities false, "A&B<" becomes "A&amp;B&lt;". Ampersands are replaced first so that
    // the entities added afterwards are not escaped twice. String.valueOf turns a null value into
    // the text "null".
    private static String escapeHtml(String s, boolean keepEntities) {
        String v = String.valueOf(s);
        if (!keepEntities) {
            v = v.replace("&", "&amp;");
        }
        return v.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        // Also the value reported by getServletInfo for this page.
        return "Admin_Sett_Currency";
    }
}
