/*
 * Shows a filtered, paged activity log or the form that sets its filters. After the session and
 * module checks, rpMode picks the branch. In modes 1 and 2, optional date, customer, event, IP and
 * system filters from the request go into a map. A SELECT is built from the pager's column hint
 * and that filter clause, and each row is written as an HTML table row (mode 1) or an XML Result
 * element (mode 2). Any other mode builds the search form, whose fields use the same parameter
 * names. Every branch appends to one StringBuilder, which writeOutput receives once at the end.
 */
package storefront;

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

import java.util.HashMap;
import java.util.Map;

/**
 * Both the bare path and its .jsp form are mapped to this servlet.
 */
@WebServlet(name = "WebPortal_Activitylog", urlPatterns = {"/WebPortal_Activitylog", "/WebPortal_Activitylog.jsp"})
public class ActivityLogServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sessionSettings) {
        // The session check and the module 41 check both run before any parameter is read or any
        // query is issued.
        AppHelper.checkSession(request, response, sessionSettings, db);
        AppHelper.checkModuleAccess(request, sessionSettings, db, "41", true);
        final String pagename = AppHelper.getScriptName(request);
        final StringBuilder output = new StringBuilder();
        // The rpMode parameter picks the output: 1 gives an HTML table, 2 gives XML, and any other
        // value gives the filter form.
        final int rpMode = AppHelper.getReportMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2: {
                final String writeQuery; // the query string
                final String orderby;
                final String startDate;
                final String stopDate;
                final String finalIP;
                final String finalSystemName;
                startDate = AppHelper.startDate(request, sessionSettings);
                stopDate = AppHelper.stopDate(request, sessionSettings);
                String finalCustomerID;
                // if a selected CustomerID has been specified, use it, else use all CustomerIDs
                if (AppHelper.hasValue(AppHelper.getParamText(request, "CustomerID"))) {
                    // Presence is tested on the text form of the parameter, but the value kept is
                    // the raw form.
                    finalCustomerID = AppHelper.getParamRaw(request, "CustomerID");
                } else {
                    // An empty string stands for "no filter"; the isPresent checks below keep it
                    // out of the map.
                    finalCustomerID = "";
                }
                String finalEvent;
                // if a selected Event has been specified, use it, else use all Events
                if (AppHelper.hasValue(AppHelper.getParamText(request, "Event"))) {
                    finalEvent = AppHelper.getParamRaw(request, "Event");
                } else {
                    finalEvent = "";
                }
                // if a selected IP has been specified, use it, else use all IP's
                if (AppHelper.hasValue(AppHelper.getParamText(request, "IP"))) {
                    finalIP = AppHelper.getParamRaw(request, "IP");
                } else {
                    finalIP = "";
                }
                // if a selected System has been specified, use it, else use all Systems
                if (AppHelper.hasValue(AppHelper.getParamText(request, "SystemName"))) {
                    finalSystemName = AppHelper.getParamRaw(request, "SystemName");
                } else {
                    finalSystemName = "";
                }

                // Only filters with a value get a key, so an unused filter adds nothing to
                // buildFilterClause. Each key matches its request parameter name, except the two
                // date keys.
                final Map dataMap = new HashMap();
                if (AppHelper.isPresent(startDate)) {
                    dataMap.put("startDate", startDate);
                }
                if (AppHelper.isPresent(stopDate)) {
                    dataMap.put("stopDate", stopDate);
                }
                if (AppHelper.isPresent(finalCustomerID)) {
                    dataMap.put("CustomerID", finalCustomerID);
                }
                if (AppHelper.isPresent(finalEvent)) {
                    dataMap.put("Event", finalEvent);
                }
                if (AppHelper.isPresent(finalIP)) {
                    dataMap.put("IP", finalIP);
                }
                if (AppHelper.isPresent(finalSystemName)) {
                    dataMap.put("SystemName", finalSystemName);
                }
                // The ordering is fixed at "1" and is always put in the map, whatever the request
                // holds.
                orderby = "1";
                dataMap.put("orderby", orderby);

                // The same QueryInfo supplies the column hint, the limit clause and, later, the
                // page navigation for both output modes.
                final QueryInfo pageResult = AppHelper.createPager(request, sessionSettings);
                final String columns = pageResult.selectHint();
                // writeQuery is the statement without paging; Result adds the limit clause, and
                // that paged string is what runs and what the navigation helpers receive.
                writeQuery = "SELECT " + columns + DefaultReport.buildFilterClause(dataMap);
                final String Result = writeQuery + " " + pageResult.limitClause;
                final ResultSetWrapper EventLog_rs = db.query(Result);
                // i counts the rows read on this page. It becomes each XML row's SN and the total
                // shown at the end.
                int i = 0; //Row Iterator
                int CanViewDetails;
                // Permission 252 decides whether the customer cell becomes a link to
                // Cust_Details.jsp (1) or stays plain text (0). In XML the same flag is passed on
                // as an attribute.
                if (sessionSettings.isAccessAllowed(252)) {
                    CanViewDetails = 1;
                } else {
                    CanViewDetails = 0;
                }
                if (rpMode == 1) {
                    // These seven header cells line up, in order, with the seven cells each row
                    // writes below.
                    AppHelper.appendOutput(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th  st=\"1\">ID</th>"
                            + "<th  class=\"aggdate\" st=\"3\">" + AppHelper.translateText(sessionSettings, "Date") + "</th>"
                            + "<th  class=\"aggdate\" st=\"4\">" + AppHelper.translateText(sessionSettings, "Finish Time") + "</th>"
                            + "<th  st=\"5\">" + AppHelper.translateText(sessionSettings, sessionSettings.getCustomerLabel()) + "</th>"
                            + "<th  st=\"0\">IP</th>"
                            + "<th  st=\"0\">" + AppHelper.translateText(sessionSettings, "Event") + "</th>"
                            + "<th  st=\"0\">" + AppHelper.translateText(sessionSettings, "Browser/System") + "</th>"
                            + "</tr>" + "</thead><tbody>");
                } else// if rpMode==2 the result will be sent as XML
                    if (rpMode == 2) {
                        // The XML document opens with <data>, followed by the navigation block for
                        // this page.
                        AppHelper.appendOutput(output, "<data>" + AppHelper.buildPageNavXml(sessionSettings, db, pageResult, Result));
                    }
                // A single pass over the result set writes each row in the format chosen by
                // rpMode.
                while (EventLog_rs.next()) {
                    // i is incremented before the row is written, so the first row's SN is 1.
                    i++;
                    if (rpMode == 1) {
                        // The customer ID goes out as-is; the name, IP, event and system text pass
                        // through escapeHtml. Date uses the session date format, while FinishTime
                        // uses the overload without one.
                        AppHelper.appendOutput(output, "<tr>"
                                + "<td>" + EventLog_rs.getString("ID") + "</td>"
                                + "<td>" + AppHelper.formatDateTime(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), EventLog_rs.getString("DateTime")) + "</td>"
                                + "<td>" + AppHelper.formatDateTime(sessionSettings.timeZoneOffset, EventLog_rs.getString("FinishTime")) + "</td>"
                                + "<td>" + (CanViewDetails == 0 ? EventLog_rs.getString("CustomerID") + ":" + AppHelper.escapeHtml(EventLog_rs.getString("CustomerName")) : "<a href='Cust_Details.jsp?_durl=1&ID=" + EventLog_rs.getString("CustomerID") + "' title='Details of " + sessionSettings.getCustomerLabel() + " with ID=" + EventLog_rs.getString("CustomerID") + "'>" + EventLog_rs.getString("CustomerID") + ":" + AppHelper.escapeHtml(EventLog_rs.getString("CustomerName")) + "</a>") + "</td>"
                                + "<td>" + AppHelper.escapeHtml(EventLog_rs.getString("IP")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(EventLog_rs.getString("Event")) + "</td>    "
                                + "<td>" + AppHelper.escapeHtml(EventLog_rs.getString("SystemName")) + "</td>    " + "</tr>");
                    }
                    if (rpMode == 2) {
                        // The XML row carries Duration, which the HTML table does not show. Each
                        // text attribute passes through escapeXml.
                        AppHelper.appendOutput(output, "<" + "Result SN=\"" + i + "\"\n"
                                + "ID=\"" + EventLog_rs.getString("ID") + "\" \n"
                                + "Date=\"" + AppHelper.formatDateTime(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), EventLog_rs.getString("DateTime")) + "\" \n"
                                + "FinishTime=\"" + AppHelper.formatDateTime(sessionSettings.timeZoneOffset, EventLog_rs.getString("FinishTime")) + "\" \n"
                                + "Duration=\"" + EventLog_rs.getString("Duration") + "\" \n"
                                + "CustomerID=\"" + EventLog_rs.getString("CustomerID") + "\" \n"
                                + "CustomerName=\"" + AppHelper.escapeXml(EventLog_rs.getString("CustomerName")) + "\" \n"
                                + "IP=\"" + AppHelper.escapeXml(EventLog_rs.getString("IP")) + "\" \n"
                                + "SystemName=\"" + AppHelper.escapeXml(EventLog_rs.getString("SystemName")) + "\" \n"
                                + "Event=\"" + AppHelper.escapeXml(EventLog_rs.getString("Event")) + "\" \n"
                                + "CanViewDetails=\"" + CanViewDetails + "\"\n"
                                + "/>\t"
                        );
                    }

                }

                // The table is closed before the page selector and totals are appended below it.
                if (rpMode == 1) {
                    AppHelper.appendOutput(output, "</tbody></table></div>");
                    AppHelper.appendOutput(output, AppHelper.pageSelectDefault(sessionSettings, db, pageResult, Result));
                    // The "Total Records" figure is i, the number of rows returned by the paged
                    // query. For example, a page limited to 50 rows shows at most 50.
                    AppHelper.appendOutput(output, AppHelper.pagerTotalsHtml(sessionSettings, pageResult, AppHelper.translateText(sessionSettings, "Total Records"), AppHelper.formatCount(i)));
                }
                if (rpMode == 2) {
                    // The Totals element carries the same row count, and </data> closes the
                    // document opened above.
                    AppHelper.appendOutput(output, "<Totals TotalEvents=\"" + AppHelper.formatCount(i) + "\"/>" + "</data>");
                }

                // refreshRows is called only after every row has been read.
                EventLog_rs.refreshRows();
                break;
            }
            default: {

                // The form's picker and filter fields are named CustomerID, IP, SystemName and
                // Event, the names that modes 1 and 2 read.
                AppHelper.appendSearchBox(output, sessionSettings, pagename);
                AppHelper.appendEmptyDateRange(output, sessionSettings);
                AppHelper.appendPickerField(output, sessionSettings, "studentpicker", "CustomerID", AppHelper.translateText(sessionSettings, sessionSettings.getCustomerLabel()) + "-ID");
                AppHelper.appendFilterField(output, sessionSettings, "IP", "IP");
                AppHelper.appendFilterField(output, sessionSettings, "SystemName", AppHelper.translateText(sessionSettings, "Browser/System"));
                AppHelper.appendFilterField(output, sessionSettings, "Event", AppHelper.translateText(sessionSettings, "Event"));
                AppHelper.appendFilterFooter(output, sessionSettings, pagename);
                break;

            }

        }
        // Every mode reaches this call, and writeOutput receives the buffer, the title and rpMode.
        AppHelper.writeOutput(request, response, db, sessionSettings, AppHelper.translateText(sessionSettings, "View") + " " + AppHelper.translateText(sessionSettings, sessionSettings.getCustomerLabel()) + " " + AppHelper.translateText(sessionSettings, "Activity Log"), output, rpMode);
    }

    // Returns the same name used in the servlet mapping.
    @Override
    public String getServletInfo() {
        return "WebPortal_Activitylog";
    }
}
