/*
 * Serves the expense category list as a fragment for other pages to load. With rpMode 1 it emits
 * HTML option elements for a select. With rpMode 2 it emits an XML-like data block of Result rows
 * plus a Totals count. With rpMode 3 it runs the same query but writes nothing, and any other
 * rpMode yields an empty body. The notpop parameter both widens the list to disabled categories
 * and skips the 30-minute cache header.
 */
package app.expenses;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

/**
 * Servlet implementation class Fin_ExpensesCategorygetter
 */
@WebServlet(name = "Fin_ExpensesCategorygetter", urlPatterns = {"/Fin_ExpensesCategorygetter", "/Fin_ExpensesCategorygetter.jsp"})
public class ExpenseCategoryOptionsServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings context) {
        AppHelper.checkSession(request, response, context, db, 5);
        String scriptname = AppHelper.getScriptName(request);

        StringBuilder pw = new StringBuilder();
        int SN;
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        QueryInfo qrinfo;
        ResultSetWrapper rs;
        String query = "", selected;
        int s;
        switch (rpMode) {
            // expense categories as options or data rows
            case 1:
            case 2:
            case 3:
                scriptname = AppHelper.getScriptName(request);
                selected = AppHelper.getStringParam(request, "selected");
                
                qrinfo = AppHelper.createPager(request, context);
                query = "SELECT " + qrinfo.selectHint() + "* FROM `expense_category` ";
                // Without notpop only rows with Status 1 are listed; the subcategory page requests
                // this with notpop=1, so its category dropdown also offers disabled categories.
                if (!AppHelper.isNotBlank(AppHelper.getParamValue(request, "notpop"))) {
                    query = query + " where `Status`=1";
                }
                rs = db.query(query);
                SN = 0;
                s = 0;
                if (rpMode == 1) {
                    // The leading option has an empty value, so a required select stays invalid
                    // until a real category is picked.
                    AppHelper.appendHtml(pw, "<option value=\"\">" + AppHelper.translate(context, "Select") + "</option>");
                }
                if (rpMode == 2) {
                    AppHelper.appendHtml(pw, "<data>");
                }
                for (; rs.next(); ) {
                    SN++;
                    // Selection is recomputed for every row by comparing IDs without regard to
                    // case, so with selected=7 only the row whose ID is 7 is marked.
                    if (AppHelper.equalsIgnoreCaseSafe(rs.getString("ID"), selected)) {
                        s = 1;
                    } else {
                        s = 0;
                    }
                    if (rpMode == 1) {
                        AppHelper.appendHtml(pw, "<option value=\"" + rs.getString("ID") + "\" " + ((s == 1) ? "selected" : "") + ">" + AppHelper.escapeHtml(rs.getString("Name")) + "</option>");
                    }
                    if (rpMode == 2) {
                        // SN is the 1-based row position, so the third row carries SN="3";
                        // Selected is the 1 or 0 computed above.
                        AppHelper.appendHtml(pw, "<Result "
                                + "SN=\"" + SN + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Name=\"" + AppHelper.escapeXmlAttr(rs.getString("Name")) + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "scriptname=\"" + scriptname + "\" "
                                + "Selected=\"" + s + "\" "
                                + "/>\t");
                    }
                }
                if (rpMode == 2) {
                    // After the loop SN equals the number of rows read, which becomes the
                    // Categories total.
                    AppHelper.appendHtml(pw, "<Totals "
                            + "Categories=\"" + AppHelper.formatCount((double) SN) + "\""
                            + "/>"
                            + "       </data>");
                }
                rs.refreshRows();
                break;
        }
        AppHelper.setHtmlContentType(response);
        // Requests with notpop, which include disabled categories, are not given the 30-minute
        // cache header.
        if (AppHelper.isBlank(AppHelper.getParamValue(request, "notpop"))) {
            AppHelper.setCache30Minutes(response);
        }
        AppHelper.printBuilder(response.getWriter(), pw);
    }

    @Override
    public String getServletInfo() {
        return "Fin_ExpensesCategorygetter";
    }

}
