/*
 * Lists the current user's saved queries from customquery and customquery_m in one table, each
 * with a manage link and a delete link back to this page. When "del" is present, handleAction
 * first deletes the row named by ID and Mode and then runs the listing, so a deleted row no longer
 * appears. The delete's result goes to the session's header buffer, and a failure goes to the
 * footer buffer or the SQL error log.
 */
package app.query;

import app.session.SessionSettings;

import app.db.DbConnector;

import app.db.ResultSetWrapper;

import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Lists the user's saved queries (normal and joined) with delete actions.
 */
@WebServlet(name = "Query_View", urlPatterns = {"/Query_View", "/Query_View.jsp"})
public class QueryViewServlet extends DataQueryServlet {

    @SuppressWarnings("unused")
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, final DbConnector db, final SessionSettings session, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        String helptopic = "";
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, ("del")))) {
            try {
                if (false) {
                    // keeps the SQLException handler below valid for the compiler
                    throw new SQLException();
                }
                String _id = AppHelper.getAttrString(request, ("ID"));
                // Parsing makes recordId numeric before it enters the SQL. A missing or
                // non-numeric ID throws, and the general handler below puts the message in the
                // footer buffer.
                long recordId = Long.parseLong(_id.trim());

                int mode = AppHelper.getAbsIntParam(request, ("Mode"));

                String sql = "";

                // Mode 0 deletes from customquery; any other value deletes from customquery_m.
                if (mode == 0) {
                    // The UID condition limits the delete to the user's own rows, so another
                    // user's ID deletes nothing.
                    sql += "delete from  " + (("`customquery`")) + ((" where `UID`=" + (session.getUserId()) + " and " + "`ID`=" + (recordId)));
                } else {
                    sql += "delete from  " + (("`customquery_m`")) + ((" where `UID`=" + (session.getUserId()) + " and " + "`ID`=" + (recordId)));
                }

                db.executeUpdate(sql);
                session.setHeaderBuffer((((" Custom Query with " + ("ID")) + (": " + (_id))) + ("  Deleted ")));
            } catch (SQLException e) {
                AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
            } catch (Exception e) {
                session.setFooterBuffer(e.getMessage());
            }
        }

        // The union gives both tables the same columns. Mode 0 or 1 tells which table a row came
        // from, and joined queries get a fixed DS of '-1' and ModulePath of DataQueryBaseM. All
        // rows are sorted by Type.
        String query = ((((((("select * from (") + ("select 0 as `Mode`,      `DS`,`ID`,`Type`,`ModulePath`,`Description` from `customquery` where `UID`=" + (session.getUserId()) + " ")) + ("union  select 1 as `Mode`,'-1' as `DS`,`ID`,`Type`, 'DataQueryBaseM' as `ModulePath`,`Description` from `customquery_m` where `UID`=" + (session.getUserId()) + " ")) + (") as `datatable`")) + (" order by " + ("`") + ("Type") + ("`") + " asc"))));
        ResultSetWrapper rs = db.query(query);

        AppHelper.appendString(output, (((("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\"><thead><tr><th>S/N</th><th>") + (AppHelper.translate(session, "Type"))) + ("</th>")) + ("<th>") + (AppHelper.translate(session, "Description"))) + ("</th>") + "</tr>" + "</thead><tbody>");
        int count = 0;

        while (rs.next()) {
            count++;

            // The manage link is ModulePath, then "&" when DS is 0 or "?" otherwise, then
            // qid<Mode>=ID. Joined query 4 gives "DataQueryBaseM?qid1=4". Type 0 shows "General
            // View", and any other type shows the dashboard gadget label.
            AppHelper.appendString(output, "<tr><td>" + (count) + ("<a title=\"Manage Custom Query\" href=\"") + (AppHelper.escapeHtml(rs.getString("ModulePath"))) + ((rs.getInt("DS") == 0) ? "&" : "?") + ("qid") + (rs.getString("Mode")) + "=" + (rs.getString("ID")) + ("\"><i class=\"taskicon fa fa-info-circle\"/></a> <a title=\"Delete This Custom Query\" href=\"Query_View.jsp?del=1&") + ("Mode=") + (rs.getString("Mode")) + ("&") + ("ID=") + (rs.getString("ID")) + ("\"><i class=\"taskicon red fa fa-times \" /></a></td>") + ("<td>") + (rs.getInt("Type") == 0 ? "General View" : " Dash Board Gadget") + ("</td>") + ("<td>") + (AppHelper.escapeHtml(rs.getString("Description"))) + ("</td>") + "</tr>");
        }

        // The row count is formatted with formatMoney for the total line.
        AppHelper.appendString(output, ("</tbody></table></div><h2  class=\"redcolor view_totals\">" + ("Total Records: ") + (AppHelper.formatMoney((double) count)) + "</h3>"));

        return (("Manage  Queries/Reports"));
    }

    @Override
    public String getServletInfo() {
        return ("Query_View");
    }
}
