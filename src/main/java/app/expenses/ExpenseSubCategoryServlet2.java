/*
 * Serves the active expense sub-categories of one category for pickers. rpMode 1 yields HTML
 * option elements headed by a translated "Any" entry, and rpMode 2 yields an XML data element of
 * Result entries closed by a Totals count. Both modes share one query and one selection rule, and
 * all text is gathered in one builder that is printed only after the content type and cache
 * headers are set.
 */
package app.expenses;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(name = "Fin_ExpensesSubCategorygetter", urlPatterns = {"/Fin_ExpensesSubCategorygetter", "/Fin_ExpensesSubCategorygetter.jsp"})
public class ExpenseSubCategoryServlet2 extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, dbConnector, 5);
        AppHelper.getScriptName(request);
        StringBuilder outputBuilder = new StringBuilder();
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {

            case 1: // Pickerlist
            case 2: // XML
            case 3:
                String categoryID = AppHelper.getStringParam(request, "CategoryID");
                String selectedID = AppHelper.getStringParam(request, "selected");
                QueryInfo queryInfo = AppHelper.createPager(request, settings);
                // The pager's select hint goes right after SELECT, and the filters below are
                // appended with "and", so the base text from DefaultReport has to end inside a
                // WHERE clause.
                String queryString = "SELECT " + queryInfo.selectHint() + DefaultReport.selectExpenseSubCategories();
                queryString += " and `expense_subcategory`.`Status`" + "=" + ("1");
                // CategoryID is used only when, once trimmed, it is an optional minus sign
                // followed by digits, so " 12 " filters on 12; a blank value or text such as "12a"
                // filters on CategoryID 0 instead.
                if (AppHelper.isNotBlank(categoryID) && categoryID.trim().matches("-?\\d+")) {
                    queryString += " and   `CategoryID` = " + categoryID.trim() + "";
                } else {
                    queryString += " and   `CategoryID` = 0 ";
                }
                ResultSetWrapper rsWrapper = dbConnector.query(queryString);
                int serialNumber = 0;
                if (mode == 1) {
                    AppHelper.appendText(outputBuilder, "<option value=\"\" >" + AppHelper.translate(settings, "Any") + "</option>");
                }
                if (mode == 2) {
                    AppHelper.appendText(outputBuilder, "<data>");
                    // The XML list always opens with an "Any" entry at SN 0 with an empty ID and
                    // Selected 0, so real rows start at SN 1.
                    AppHelper.appendText(outputBuilder, "<Result SN=\"" + serialNumber + "\" " + "ID=\"\" \n" + "Name=\"Any\" \n" + "Selected=\"0\"\n" + "/>\t");
                }
                while (rsWrapper.next()) {
                    serialNumber++;
                    int isSelected = 0;
                    // A selected parameter marks each row whose ID matches it ignoring case.
                    // Example with no selected, CategoryID=7 and three rows: SN 1 gets Selected=1
                    // and SN 2 and 3 get 0. A non-numeric CategoryID still counts as given here,
                    // even though the query used 0.
                    if (AppHelper.isNotNullString(selectedID)) {
                        isSelected = AppHelper.equalsIgnoreCaseSafe(rsWrapper.getString("ID"), selectedID) ? 1 : 0;
                    } else {
                        // If selected is null--> select first item when there is filter arg selected
                        isSelected = (serialNumber == 1 && AppHelper.isNotBlank(categoryID)) ? 1 : 0;
                    }
                    if (mode == 1) {
                        AppHelper.appendText(outputBuilder, "<option value=\"" + rsWrapper.getString("ID") + "\" " + ((isSelected == 1) ? "selected" : "") + ">" + AppHelper.escapeHtml(rsWrapper.getString("Name")) + "</option>");
                    }
                    if (mode == 2) {
                        AppHelper.appendText(outputBuilder, "<Result SN=\"" + serialNumber + "\" " + "ID=\"" + rsWrapper.getString("ID") + "\" " + "Name=\"" + AppHelper.escapeXmlAttr(rsWrapper.getString("Name")) + "\" " + "Selected=\"" + isSelected + "\" " + "/>\t");
                    }
                }

                if (mode == 2) {
                    // serialNumber now equals the number of real rows, without the Any entry, so
                    // three rows give SubCategories formatted from 3.
                    AppHelper.appendText(outputBuilder, "<Totals SubCategories=\"" + AppHelper.formatCount(serialNumber) + "\"/>" + "</data>");
                }
                rsWrapper.refreshRows();
                break;
            default:

                break;
        }
        AppHelper.setHtmlContentType(response);
        AppHelper.setCache30Minutes(response);
        AppHelper.printBuilder(response.getWriter(), outputBuilder);
    }

    @Override
    public String getServletInfo() {
        return "Fin_ExpensesSubCategorygetter";
    }

}
