/*
 * Lists departments from the `depts` table, filtered by optional ID, Name and Functions request
 * values, in the output format chosen by rpMode: 1 gives an HTML table, 2 XML, 3 JSON and 8 CSV.
 * For those four modes, renderPage builds one paged query, writes a format-specific opening, one
 * entry per row and a closing with totals and page navigation. Modes 4 and 5 add nothing, and any
 * other mode shows a search form instead. Every path ends in writeOutput, which receives the
 * buffer and the mode.
 */
package app.admin;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_DeptView", urlPatterns = {"/Admin_DeptView", "/Admin_DeptView.jsp"})
public class DeptViewServlet extends BaseServlet {
  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
    // Both checks run before any request parameter is read or any query is built.
    AppHelper.checkSession(request, response, session, db);
    AppHelper.checkModuleAccess(request, session, db, "28", true);
// Get Parameters from the request object passed in
    String qs = AppHelper.getScriptName(request);//the name of the script
    String errorMessage = "";
    StringBuilder sBuffer = new StringBuilder();// use this to append to the page
    // Values other than 1, 2, 3, 4, 5 and 8 fall through to the search form in the default branch.
    int rpMode = AppHelper.getIntParam(request, "rpMode");
    switch (rpMode) {
      case 1:
      case 2:
      case 3:
      case 8:
        String ID = "";
        String Name = "";
        String Functions = "";
        // A filter is taken only when the request value is a non-null string; otherwise it stays
        // "" and the isNotBlank checks below leave its clause out.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
          ID = AppHelper.getParamValue(request, "ID");
        }
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))) {
          Name = AppHelper.getParamValue(request, "Name");
        }
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Functions"))) {
          Functions = AppHelper.getParamValue(request, "Functions");
        }
        QueryInfo pgr;
        pgr = AppHelper.createPager(request, session);
        // The always-true "1>0" lets each optional filter start with " and" whichever ones are
        // present, e.g. only Name "ops" gives where 1>0 and `Name` LIKE '%ops%' order by `ID`
        // DESC.
        String SELECT_STATEMENT = "SELECT " + pgr.getSelectPrefix() + "* FROM `depts` where   " + "1>0";
        if (AppHelper.isNotBlank(ID)) {
          SELECT_STATEMENT += " and   `ID` = '" + ID + "%' ";
        }
        if (AppHelper.isNotBlank(Name)) {
          SELECT_STATEMENT += " and   `Name` LIKE '%" + Name + "%' ";
        }
        if (AppHelper.isNotBlank(Functions)) {
          SELECT_STATEMENT += " and   `Functions` LIKE '%" + Functions + "%' ";
        }
        SELECT_STATEMENT += " order by `ID` DESC";
        // The pager's limit clause follows the order by, and this full statement, limit included,
        // is what the navigation helpers below receive.
        String SQL_STATEMENT = SELECT_STATEMENT + " " + pgr.limitClause;
        ResultSetWrapper resultSet;
        resultSet = db.query(SQL_STATEMENT);
        // Counts rows on the current page only; it numbers SN, places JSON commas and feeds every
        // totals line.
        int counter = 0;
        //start writing the page
        if (rpMode == 1) {
          // Each mode's opening is written before the row loop so rows nest inside it; XML and
          // JSON put page navigation ahead of the records.
          AppHelper.appendString(sBuffer, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
              + "<tr>"
              + "<th st=\"1\">ID</th>"
              + "<th st=\"0\">" + AppHelper.translate(session, "Name") + "</th>"
              + "<th st=\"0\">" + AppHelper.translate(session, "Functions") + "</th>"
              + "</tr>"
              + "</thead>"
              + "<tbody>");
        }
        if (rpMode == 2) {
          AppHelper.appendString(sBuffer, "<data>" + AppHelper.buildPageNavXml(session, db, pgr, SQL_STATEMENT));
        }
        if (rpMode == 3) {
          AppHelper.appendString(sBuffer, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, pgr, SQL_STATEMENT) + ",\"records\":[");
        }
        if (rpMode == 8) {
          AppHelper.appendString(sBuffer, "ID,Name,Functions");
          AppHelper.appendString(sBuffer, "\n");
        }
        while (resultSet.next()) {
          counter++;
// Get data
          if (rpMode == 1) {//write department details
            AppHelper.appendString(sBuffer, "<tr>" +
                "<td>" + resultSet.getString("ID") + "<a href=\"Admin_DeptEdit.jsp?_durl=1&ID=" + resultSet.getString("ID") + "" +
                "\" title=\"" + AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, session.getDepartmentLabel()) + " with ID:" + resultSet.getString("ID") + "" +
                "\"><i class=\"taskicon fa fa-pencil\"/></a></td>" +
                "\t\t\t\t<td>" + AppHelper.escapeHtmlNumeric(resultSet.getString("Name")) + "</td>" +
                "\t\t\t\t<td>" + AppHelper.escapeHtmlNumeric(resultSet.getString("Functions")) + "</td>" +
                "</tr>");
          }
          if (rpMode == 2) {//write xml
            AppHelper.appendString(sBuffer, "<Result SN=\"" + counter + "\" "
                + "ID=\"" + resultSet.getString("ID") + "\" "
                + "Name=\"" + AppHelper.escapeHtmlNumeric(resultSet.getString("Name")) + "\" "
                + "Functions=\"" + AppHelper.escapeHtmlNumeric(resultSet.getString("Functions")) + "\" "
                + "/>\t\n");
          }
          if (rpMode == 3) {//write json
            // A comma goes before every record except the first, so three rows give {..},{..},{..}
            // inside the records array.
            AppHelper.appendString(sBuffer, (counter == 1 ? "" : ",")
                + "{"
                + "\"SN\":\"" + counter + "\" "
                + ",\"ID\":\"" + resultSet.getString("ID") + "\" "
                + ",\"Name\":\"" + AppHelper.escapeJsString(resultSet.getString("Name")) + "\" "
                + ",\"Functions\":\"" + AppHelper.escapeJsString(resultSet.getString("Functions")) + "\" "
            );
            AppHelper.appendString(sBuffer, "}");
          }
          if (rpMode == 8) {
// write csv
            AppHelper.appendString(sBuffer, "" + resultSet.getString("ID") + ","
                + AppHelper.csvField(resultSet.getString("Name")) + ","
                + AppHelper.csvField(resultSet.getString("Functions")));
            AppHelper.appendString(sBuffer, "\n");
          }
        }
// finalize the writing
        if (rpMode == 1) {
          AppHelper.appendString(sBuffer, "</tbody></table></div>");
          // Closing markup comes first, then the page selector and the totals line, which shows
          // this page's row count formatted by formatMoney.
          AppHelper.appendString(sBuffer, AppHelper.pageSelectDefault(session, db, pgr, SQL_STATEMENT));
          AppHelper.appendString(sBuffer, AppHelper.pagerTotalsHtml(session, pgr, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatMoney(counter)));
        }
        if (rpMode == 2) {//write xml
          AppHelper.appendString(sBuffer, "<Totals TotalDepts=\"" + counter + "\"/>"
              + "</data>");
        }
        if (rpMode == 3) {//write json
          // Closes the records array opened before the loop and adds the count, completing the
          // object begun with "status".
          AppHelper.appendString(sBuffer, "],\"recordcount\":\"" + counter + "\" " + "}");
        }
        if (rpMode == 8) {
// write csv
          if (!session.headlessMode) {
            AppHelper.appendString(sBuffer, "\nRecordCount:," + counter + "\n");
            AppHelper.appendString(sBuffer, AppHelper.buildPageNavCsv(session, db, pgr, SQL_STATEMENT));
          }
        }
        resultSet.refreshRows();
        break;
      // Modes 4 and 5 leave the buffer empty, but writeOutput is still called below.
      case 4:
      case 5:
        break;
      // Fields are prefilled from the current request, so a resubmitted search keeps its terms.
      default:
// Show Form
        AppHelper.searchBox(sBuffer, session, qs, new String[0]);
        AppHelper.appendTextInput(sBuffer, session, "ID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParamValue(request, "ID") : ""), AppHelper.translate(session, session.getDepartmentLabel()) + "-ID");
        AppHelper.appendTextInput(sBuffer, session, "Name", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getParamValue(request, "Name") : ""), AppHelper.translate(session, "Name"));
        AppHelper.appendTextInput(sBuffer, session, "Functions", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Functions")) ? AppHelper.getParamValue(request, "Functions") : ""), AppHelper.translate(session, "Functions"));
        // Mode 4 is passed here alongside the script name.
        AppHelper.dataSearchBoxWithMode(sBuffer, session, qs, 4);
// End form
        break;
    }
    // The page title is the translated "View " plus the session's department label, and rpMode
    // lets writeOutput handle the buffer by format.
    AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View " + session.getDepartmentLabel()), sBuffer, rpMode);
  }

  @Override
  public String getServletInfo() {
    // Returns the same name as the servlet mapping.
    return "Admin_DeptView";
  }
}
