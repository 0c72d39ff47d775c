/*
 * Renders the expense analytics report: a grid of approved expense sums with one row per active
 * category and one column pair per visible location. When no table mode is requested, it renders
 * the search form and a script that turns that grid into pie charts. Modes 1 to 3 clamp the dates
 * to today, load the locations and categories, and run one sum query per category and location
 * pair. They then fill totals, shares and formatting in place on a single string array before
 * passing it to the shared table writer. Modes 4 and 5 write nothing, and every mode ends in the
 * common response call.
 */
package app.reports;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesAnalytics", urlPatterns = {"/Fin_ExpensesAnalytics", "/Fin_ExpensesAnalytics.jsp"})
public class ExpensesAnalyticsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector d, SessionSettings s) {

        //<editor-fold defaultstate="collapsed" desc="/*------------------------------ Initialize ------------------------------*/">
        // Request Parameters
        String nowDate;
        int RpMode;

        // Set report scriptName 
        AppHelper.setScriptName(req, resp, d, s);

        // Check module access. 
        AppHelper.checkModuleAccess(req, s, d, "69", true);

        String sn = AppHelper.getScriptName(req);

        // Output Stream
        StringBuilder outStream = new StringBuilder();
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="/*------------------------------ ExpenseTable ------------------------------*/">
        RpMode = AppHelper.getIntParam(req, "rpMode");
        // Modes 1 to 3 share the table output, 4 and 5 leave the body empty, and any other value
        // shows the search form.
        switch (RpMode) {
            case 1:
            case 2:
            case 3:

                String StartD = AppHelper.startDate(req, s);
                String StopD = AppHelper.stopDate(req, s);
                nowDate = AppHelper.nowDateString();
                // A start or stop date later than today is pulled back to today, so the sums never
                // reach into the future; earlier dates are kept as given.
                if (DatePeriodList.isBefore(nowDate, StartD)) {
                    StartD = nowDate;
                }
                if (DatePeriodList.isBefore(nowDate, StopD)) {
                    StopD = nowDate;
                }
                String LocationF = AppHelper.locationFilter(req, s, d);
                ResultSetWrapper rs, rs1;
                String sql = "";
                boolean showTotalColumn = true;

                // Only active locations with a positive ID become columns. A selected location
                // narrows them to one, and the session's allowed-location list narrows them
                // further.
                String r = " select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0 "
                        + (AppHelper.isNotBlank(LocationF) ? (" and `ID`=" + LocationF) : "");
                if (AppHelper.isNotBlank(s.allowedLocations)) {
                    r += " and `ID` in (" + s.allowedLocations + ")";
                }

                rs1 = d.query(r);
                int LocT = rs1.getRowCount();
                // One amount and one percent column per location, plus a global pair when there are several locations
                int TLocT;
                // Worked example: three locations give (3+1)*2 = 8 data columns. Columns 1, 3 and
                // 5 hold the locations and 7 holds All/Global, each followed by its percent
                // column. A single location gives 2 columns and no global pair, since that pair
                // would repeat the same figures.
                if (LocT == 1) {
                    TLocT = LocT + 0;
                    showTotalColumn = false;
                } else {
                    TLocT = LocT + 1;
                }
                TLocT *= 2;
                r = null;
                rs = d.query(""
                        + " select `ID`, `Name`  from `expense_category` where `Status`=1");
                int CatT = rs.getRowCount();
                // Row 0 holds headers, rows 1..CatT hold one category each, and the last row is
                // TOTAL. Column 0 holds row labels, so the grid is (CatT+2) by (TLocT+1).
                String[][] Table = new String[CatT + 2][TLocT + 1];
                Table[0][0] = "";
                Table[Table.length - 1][0] = "TOTAL";
                int row = 0;
                rs1.beforeFirst();
                // Location names go in odd columns, and the even column after each stays blank as
                // the percent heading. The order of rs1 here fixes the column order that the sum
                // loop below reuses after rewinding rs1.
                while (rs1.next()) {
                    row++;
                    Table[0][(row - 1) * 2 + 1] = rs1.getString("Name");
                    Table[0][(row - 1) * 2 + 2] = "";
                }

                if (showTotalColumn) {
                    row++;
                    Table[0][(row - 1) * 2 + 1] = "All/Global";
                    Table[0][(row - 1) * 2 + 2] = "";
                }

                int counter = 0;
                rs.beforeFirst();
                while (rs.next()) {
                    counter++;
                    Table[counter][0] = rs.getString("Name");
                    int CatID = rs.getInt("ID");
                    int col = 0;
                    rs1.beforeFirst();
                    // Only location columns are queried. The global column is left empty here and
                    // filled by the per-category pass further down. Each amount is multiplied by
                    // ToGCRate inside the sum, and only approved rows in the clamped range count.
                    while (rs1.next()) {
                        col++;
                        sql = "select "
                                + "  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`"
                                + "  from `expensies` "
                                + "where `DateTime` "
                                + "BETWEEN '" + StartD + "' "
                                + "and '" + StopD + "' "
                                + "and `LocationID`='" + rs1.getInt("ID") + "' "
                                + "and `CategoryID`='" + CatID + "' "
                                + "and `Approved`=1";
                        ResultSetWrapper expRs = d.query(sql);
                        // An aggregate without GROUP BY always returns one row, so next() is
                        // called once without checking its result.
                        expRs.next();
                        Table[counter][(col - 1) * 2 + 1] = expRs.getRoundedDouble("OpeExpenses") + "";
                        expRs.refreshRows();
                    }
                }
                rs.refreshRows();
                rs1.refreshRows();

                // Total Per Location
                double val = 0;
                // Sums rows 1..CatT for every amount column, giving the TOTAL row. With several
                // locations the global column is still unset at this point; its TOTAL cell is
                // rewritten by the pass below.
                for (int i = 1; i < Table[0].length; i += 2) {
                    val = 0;
                    for (int n = 1; n < CatT + 1; n++) {
                        val += AppHelper.parseDoubleSafe(Table[n][i]);
                    }
                    Table[Table.length - 1][i] = val + "";
                }
                // This pass also covers the TOTAL row (n up to CatT+1), so the global TOTAL cell
                // becomes the sum of the location totals. The inner bound length-2 stops before
                // the global amount column, which is the cell being written.
                if (showTotalColumn) {
                    // Total Per Category 
                    for (int n = 1; n < CatT + 2; n++) {
                        val = 0;
                        for (int i = 1; i < Table[0].length - 2; i += 2) {
                            val += AppHelper.parseDoubleSafe(Table[n][i]);
                        }
                        Table[n][Table[0].length - 2] = val + "";
                    }
                }
                // Percent
                for (int i = 2; i < Table[0].length + 1; i += 2) {

                    // Each percent cell is the category's share of its column total: 25 out of 200
                    // gives 12.5. A zero total leaves that whole column's percents blank instead
                    // of dividing by zero, and the TOTAL row gets no percent.
                    double v = AppHelper.parseDoubleSafe(Table[Table.length - 1][i - 1]);
                    for (int n = 1; n < CatT + 1; n++) {
                        if (v == 0) {
                            Table[n][i] = "";
                        } else {
                            val = AppHelper.parseDoubleSafe(Table[n][i - 1]);
                            Table[n][i] = (val / v) * 100 + "";
                        }
                    }
                }

                // Formatting works on the raw numbers written above, so it must come after every
                // sum and share has been computed from them.
                for (int i = 1; i < CatT + 2; i++) {
                    for (int n = 1; n < Table[0].length - 1; n += 2) {
                        Table[i][n] = AppHelper.formatMoneyStr(Table[i][n], s.getCurrencyHtmlEntity());
                    }
                    for (int n = 2; n < Table[0].length + 1; n += 2) {
                        Table[i][n] = AppHelper.formatAmountStr(Table[i][n], "%");
                    }
                }

                // The finished grid is converted by buildTable and written with the current mode.
                AppHelper.writeTable(outStream, AppHelper.buildTable(Table), false, true, true, 1, RpMode);

                break;
            case 4:
            case 5:

                break;
            default:

                // Without a table mode the page shows the location and date filters and registers
                // pU.ps.<sn>.drawchart as the callback.
                AppHelper.appendScriptHeader(outStream, s, sn, new String[]{"callback", "pU.ps." + sn + ".drawchart"});
                AppHelper.addEmptyLocationSelect(outStream, s);
                AppHelper.appendEmptyDateRange(outStream, s);
                AppHelper.searchBoxFooterWithMode(outStream, s, sn, 0);

                // The script reads the first table in the data target. For each odd column (one
                // per location, plus global) it builds a two-column category and amount table from
                // rows 2 up to the row before TOTAL, then draws a pie chart of it. Charts are 96%
                // of the enclosing panel wide, at least 700 px, and 500 px high. Each chart div id
                // includes a hash of the column heading.
                AppHelper.appendHtml(outStream, ""
                        + "                       <script>   pU.ps." + sn + ".drawchart=function()\n"
                        + "\t{"
                        + "var par=$('#" + sn + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "par.empty();\n"
                        + "var st= $('table',$('#" + sn + "datatarget')).eq(0)[0];\n"
                        + " var rowcount=st.rows.length;\n"
                        + " var colcount=st.rows[0].cells.length;\n"
                        + " for (var j = 1; j < colcount; j=j+2) {\n"
                        + "    var locname=st.rows[0].cells[j].innerHTML;\n"
                        + "    var newTable = '<table><thead><tr><th>Category</th><th>'+locname+'</th></tr></thead><tbody>'; \n"
                        + "     for (var i = 2; i < rowcount-1; i++) {\n"
                        + "        var cells = st.rows[i].cells;\n"
                        + "       newTable += '<tr><td>' + cells[0].innerHTML + '</td><td>' + filter(cells[j].innerHTML) + '</td></tr>'; \n"
                        + "   }\n"
                        + "   newTable+='</tbody></table>';\n"
                        + "   var locid=pU.hashCode(locname);\n"
                        + "par.append('<div id=\"" + sn + "chart_'+locid+'\"></div>');\n"
                        + "drawPieChart($(newTable),'" + sn + "chart_'+locid,w,h,'Expense Chart for '+locname);"
                        + "}\n"
                        + "\t}"
                        + "</script>    \n");
                break;
        }
        //</editor-fold>

        AppHelper.finishResponse(req, resp, d, s, AppHelper.translate(s, "Expense Analytics"), outStream, RpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the annotation registers.
        return "Fin_ExpensesAnalytics";
    }

}
