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

/**
 * Servlet implementation class Fin_ExpensesCategorygetter
 */
@WebServlet(name = "Fin_ExpensesCategorygetter", urlPatterns = {"/Fin_ExpensesCategorygetter", "/Fin_ExpensesCategorygetter.jsp"})
public class ExpenseCategoryOptionsServlet extends BaseServlet {

    @Override
    public void a(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings context) {
        AppHelper.a(request, response, context, db, 5);
        String scriptname = AppHelper.b(request);

        StringBuilder pw = new StringBuilder();
        int SN;
        int rpMode = AppHelper.f(request, "rpMode");
        QueryInfo qrinfo;
        ResultSetWrapper rs;
        String query = "", selected;
        int s;
        switch (rpMode) {
            // expense categories as options or data rows
            case 1:
            case 2:
            case 3:
                scriptname = AppHelper.b(request);
                selected = AppHelper.r(request, "selected");
                
                qrinfo = AppHelper.a(request, context);
                query = "SELECT " + qrinfo.a() + "* FROM `expense_category` ";
                if (!AppHelper.A(AppHelper.e(request, "notpop"))) {
                    query = query + " where `Status`=1";
                }
                rs = db.f(query);
                SN = 0;
                s = 0;
                if (rpMode == 1) {
                    AppHelper.b(pw, "<option value=\"\">" + AppHelper.e(context, "Select") + "</option>");
                }
                if (rpMode == 2) {
                    AppHelper.b(pw, "<data>");
                }
                for (; rs.next(); ) {
                    SN++;
                    if (AppHelper.y(rs.getString("ID"), selected)) {
                        s = 1;
                    } else {
                        s = 0;
                    }
                    if (rpMode == 1) {
                        AppHelper.b(pw, "<option value=\"" + rs.getString("ID") + "\" " + ((s == 1) ? "selected" : "") + ">" + rs.getString("Name") + "</option>");
                    }
                    if (rpMode == 2) {
                        AppHelper.b(pw, "<Result "
                                + "SN=\"" + SN + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Name=\"" + rs.getString("Name") + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "scriptname=\"" + scriptname + "\" "
                                + "Selected=\"" + s + "\" "
                                + "/>\t");
                    }
                }
                if (rpMode == 2) {
                    AppHelper.b(pw, "<Totals "
                            + "Categories=\"" + AppHelper.a((double) SN) + "\""
                            + "/>"
                            + "       </data>");
                }
                rs.f();
                break;
        }
        AppHelper.a(response);
        if (AppHelper.y(AppHelper.e(request, "notpop"))) {
            AppHelper.h(response);
        }
        AppHelper.a(response.getWriter(), pw);
    }

    @Override
    public String getServletInfo() {
        return "Fin_ExpensesCategorygetter";
    }

}
