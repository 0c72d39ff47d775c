/*
 * Builds a table comparing the quantities of chosen services across periods of a date range, and
 * renders the chart form that requests it. rpMode 4 and 5 add nothing. Modes 1 to 3 turn the
 * ServiceID list into numeric IDs and read the date, grouping, currency and location filters. They
 * then fill a grid with one row per period and one column per service, running one sum query per
 * cell. Any other mode renders the form and a script that draws a line chart from the returned
 * table.
 */
package app.servicereq;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Compare service demands page
 *
 */
@WebServlet(name = "Admin_ServDemandCompare", urlPatterns = {"/Admin_ServDemandCompare", "/Admin_ServDemandCompare.jsp"})
public class ServiceDemandCompareServlet extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request,
                          final HttpServletResponse response,
                          final DbConnector db,
                          final SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
AppHelper.checkModuleAccess(request, session, db, "66", true);

final String prefix = AppHelper.getScriptName(request);
final String emptyText = "";
final StringBuilder html = new StringBuilder();
final int mode = AppHelper.getIntParam(request, "rpMode");

switch (mode) {
    case 4:

    case 5:
        break;

    case 1:

    case 2:

    case 3:

        // Only numeric IDs survive joinNumericIds, so the IN clauses below receive a plain
        // comma-separated list.
        final String serviceIds = joinNumericIds(AppHelper.getRequestValue(request, "ServiceID"));
        int quantity = 0;

        String locationId = AppHelper.locationFilter(request, session, db);

        // Missing start or stop dates fall back to defaultDateValue.
        String startDate = AppHelper.startDate(request, session);
        String stopDate = AppHelper.stopDate(request, session);

        if (AppHelper.isBlank(startDate)) {
            startDate = AppHelper.defaultDateValue();
        }

        if (AppHelper.isBlank(stopDate)) {
            stopDate = AppHelper.defaultDateValue();
        }

        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
            AppHelper.applyCurrencyFilter(request, "Currency");
        }

        // An explicit LocationID request value replaces the value from locationFilter.
        if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID"))) {
            locationId = AppHelper.getLocationParam(request, "LocationID");
        }

        // With no valid IDs, no query runs and the page body stays empty.
        if (AppHelper.isNotBlank(serviceIds)) {
            final int grouping = AppHelper.getIntParam(request, "Grouping");
            DatePeriodList periods = new DatePeriodList(startDate, stopDate, grouping, db);

            // The period labels and bounds are taken out before the list is cleared; labels[i],
            // startDates[i] and endDates[i] describe the same period.
            String[] labels = periods.getLabels();
            String[] startDates = periods.getStartDates();
            String[] endDates = periods.getEndDates();

            periods.clear();

            ResultSetWrapper rs;

            int serviceCount = 0;
            // The count sizes the table and the ids array, so it has to use the same IN clause as
            // the name query below.
            rs = db.query(" select count(`ID`) as `Data` from `services` where `ID` in (" + serviceIds + ")");
            rs.next();
            serviceCount = rs.getInt("Data");

            int periodCount = AppHelper.periodCount(labels);

            rs.refreshRows();

            // Row 0 holds the header and column 0 the period labels. Example: two services over
            // three periods give a 4 by 3 table, with Dates at [0][0] and the names at [0][1] and
            // [0][2].
            String[][] table = new String[periodCount + 1][serviceCount + 1];

            String[] ids = new String[serviceCount];

            // row starts at -1 and is raised before use, so the first service fills ids[0] and
            // table column 1.
            int row = -1;

            table[0][0] = "Dates";

            rs = db.query(" select `ID`, `Name` from `services` where `ID` in (" + serviceIds + ")");

            while (rs.next()) {
                row++;
                ids[row] = rs.getString("ID");
                table[0][row + 1] = rs.getString("Name");
            }

            rs.refreshRows();

            for (int period = 0; period < periodCount; period++) {
                table[period + 1][0] = labels[period];

                for (int col = 0; col < serviceCount; col++) {
                    String serviceId = ids[col];

                    // A fresh filter map is built for each cell, so one service's ID never carries
                    // into the next query.
                    Map filters = new HashMap();

                    if (AppHelper.isNotBlank(locationId)) {
                        filters.put("LocationID", locationId);
                    }

                    if (AppHelper.isNotBlank(session.allowedLocations)) {
                        filters.put("LocationIDs", session.allowedLocations);
                    }

                    filters.put("ServiceID", serviceId);

                    // For hourly grouping, the date part goes to startDate and stopDate and the
                    // time part to startTime and stopTime; other groupings pass each whole bound
                    // as a date.
                    if (grouping == DatePeriodList.HOURLY) {
                        // period bounds hold a date and a time separated by a space
                        filters.put("startDate", startDates[period].split(" ")[0]);
                        filters.put("stopDate", endDates[period].split(" ")[0]);
                        filters.put("startTime", startDates[period].split(" ")[1]);
                        filters.put("stopTime", endDates[period].split(" ")[1]);
                    } else {
                        filters.put("startDate", startDates[period]);
                        filters.put("stopDate", endDates[period]);
                    }

                    filters.put("DateObject", "DateTime");

                    // ifnull makes a period with no matching items sum to 0 rather than NULL.
                    rs = db.query(
                            "select ifnull(sum( `Qty` ),0) AS `Qty` , " + DefaultReport.serviceItemsQuery(false,
                                    false, filters, session));

                    rs.next();

                    quantity = rs.getInt("Qty");

                    // The integer quantity is stored as text, because the whole grid is a String
                    // table for toHtmlTable.
                    table[period + 1][col + 1] = (quantity) * 1 + "";

                    rs.refreshRows();
                }
            }

            rs.refreshRows();

            // The grid is turned into an HTML table and written to the page.
            AppHelper.writeTable(html, AppHelper.toHtmlTable(table));
        }

        break;

    default:
        // The form's callback is pU.ps.<prefix>.drawchart, the function defined in the script
        // appended below.
        AppHelper.writeChartForm(html, session, prefix, new String[] { "callback", "pU.ps." + prefix + ".drawchart" });

        // The picker posts its selection as ServiceID, the value joinNumericIds splits on commas.
        AppHelper.writeServicePicker(html, session, "servicepicker", "ServiceID", "",
                AppHelper.translate(session, session.getServiceLabel()) + "(s)", false);

        AppHelper.writeChartHeader(html, session, prefix);

        AppHelper.writeDateRangeFields(html, session);

        // The select is named Grouping, the value the data branch reads as the period size.
        AppHelper.writeFieldGroup(html, session, AppHelper.translate(session, "Aggregate By"),
                "<select class=\"form-control\" name=\"Grouping\" id=\"" + prefix + "Grouping\">" + AppHelper.buildFrequencyOptions(
                        session, true) + "</select>");

        AppHelper.writeChartDataTable(html, session, prefix, 0);

        // drawchart labels the Y axis Qty and adds the currency name when a CurrencyID is chosen.
        // It sizes the chart to 96 percent of its container, with a 700 pixel minimum width and a
        // 500 pixel height, and draws a line chart from the first table in the data target.
        AppHelper.appendHtml(html, "                  <script> \t\t\t\t   pU.ps."
                + prefix + ".drawchart=function()\n" + "\t{\t\t\t\n"
                + "\t//alert('Draw chart caled');\n" + "\t//return;\n" + "\tvar titleY='Qty';\n"
                + "\tif($$$('" + prefix
                + "CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('"
                + prefix + "CurrencyID'),'valuename')+')';\n" + "var par=$('#" + prefix
                + "charttarget');\n" + "var ctable=$('#" + prefix
                + "datatarget');\n" + "ctable.prepend('                      <h3 class=\"name underline\">"
                + AppHelper.translate(session, "Chart Table")
                + "</h3>  ');\n" + "var ccc='.mdicell-body';"+ "if(pU.isbhtml) ccc='.content';"+
                  "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                + " if(w<700) w=700;" + "var h=500;"
                + "  drawLineChart(\n"
                + "\t\t\t\t$('table',$('#" + prefix + "datatarget')).eq(0)\n"
                + "\t\t\t\t," + "par.attr('id')\n" + "\t\t\t\t," + "w\n"
                + "\t\t\t\t," + "h\n" + "\t\t\t\n"
                + "\t\t\t\t," + "titleY\n" + "\t\t\t\t," + "'Date'\n"
                + "\t\t\t\t," + "'" + session.getServiceLabel()
                + " Demand Comparison'\n" + "\t\t\t\t\n" + "\t\t\t\t);\n"
                + "\t\t}\n"
                + "</script>  \n");

        break;
}

AppHelper.writeOutput(request, response, db, session, session.getServiceLabel() + "s "
        + AppHelper.translate(session, "Demand Comparison"), html, mode);
    }

    // Keeps the comma-separated parts that parse as a long, trimmed and rejoined with commas; null
    // gives an empty string. Example: " 3, x,,7 " gives "3,7", since x and the empty part fail to
    // parse.
    private static String joinNumericIds(final String value) {
        final StringBuilder ids = new StringBuilder();
        if (value == null) {
            return "";
        }
        for (String part : value.split(",")) {
            final String id = part.trim();
            try {
                Long.parseLong(id);
            } catch (NumberFormatException ex) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        return ids.toString();
    }

    @Override
    public String getServletInfo() {
        // Same string as the servlet name in the annotation.
        return "Admin_ServDemandCompare";
    }
}
