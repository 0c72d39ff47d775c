/*
 * Renders a management page that lists special item discount records as an HTML table, with an
 * edit link per row and a link to add a new one. renderPage first runs the session and module
 * access checks, then reads rpMode. Modes 1 to 5 build no body; any other value queries the
 * discounts table, limited by location unless the settings grant access check 35. Rows are
 * appended to a shared StringBuilder, which writeOutput then emits under a translated title.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * Both the plain path and the .jsp path are mapped, so links that use either form reach this
 * servlet.
 */
@WebServlet(name = "SpecialItemDiscount_Man", urlPatterns = {"/SpecialItemDiscount_Man", "/SpecialItemDiscount_Man.jsp"})
public class SpecialItemDiscountManServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) {
        // The session and module checks run before any query so that the page is built only after
        // they have been applied; module access is checked with code 193.
        AppHelper.checkSession(req, resp, settings, db);
        AppHelper.checkModuleAccess(req, settings, db, "193", true);
        AppHelper.getScriptName(req);
        StringBuilder sb = new StringBuilder();
        // Values 1 to 5 leave sb empty, while any other value, for example 0, builds the full
        // listing.
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // The constant "where 1" lets the optional location filter begin with "and".
                // Without access check 35, only rows for the user's location or LocationID 0 are
                // returned; rows with 0 are shown as "ALL" below.
                ResultSetWrapper rs = db.query("select * from `special_items_discounts` where 1 " + (settings.isAccessAllowed(35) ? "" : " and (`LocationID`=" + settings.getLocationId() + " OR `LocationID`=0)") + "  ");
                // Write the discount records into a table
                AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped  table-hover\">"
                        + "<thead>"
                        + "<tr>"
                        + "<th>ID</th>"
                        + "<th>" + AppHelper.translate(settings, "Status") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Last Updated") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Discount") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Description") + "</th>"
                        + "<th>" + settings.getOfficeLocationLabel() + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Currency") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Min Qty") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Item Type") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Items ID(s)") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Start Date") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Stop Date") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Start Time") + "</th>"
                        + "<th>" + AppHelper.translate(settings, "Stop Time") + "</th>"
                        + "</tr>"
                        + "</thead><tbody>");
                // TableIndex is a 1-based running count shown in the first column; the record's ID
                // is used only in the edit link.
                int TableIndex = 0;
                String Records = "";

                while (rs.next()) {
                    TableIndex++;
                    // Status 1 shows a green check and any other value a red cross. LocationID
                    // above 0 shows a location name, otherwise "ALL". A Currency below 0 shows
                    // "Any". ItemType -1 shows "Any", 1 shows the product label, and any other
                    // value the service label. Description is HTML-escaped, and dates and times
                    // pass through valueOrDefault with fallbacks such as "Every Day".
                    Records = "<tr>"
                            + "<td>" + TableIndex + "<a title=\"Edit Special Item Discount\" href=\"SpecialItemDiscount_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                            + "<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                            + "<td>" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastUpdate")) + "</td>"
                            + "<td>" + rs.getString("Discount") + "</td>"
                            + "<td>" + AppHelper.escapeHtml(rs.getString("Desc")) + "</td>"
                            + "<td>" + (rs.getInt("LocationID") > 0 ? settings.getLocationName(rs.getInt("LocationID")) : "ALL") + "</td>"
                            + "<td>" + (rs.getInt("Currency") > -1 ? settings.getCurrencyNameAt(rs.getInt("Currency")) : "Any") + "</td>"
                            + "<td>" + rs.getString("MinimumQty") + "</td>"
                            + "<td>" + ((rs.getInt("ItemType") == -1) ? "Any" : (rs.getInt("ItemType") == 1) ? settings.getProductLabel() : settings.getServiceLabel()) + "</td>"
                            + "<td>" + rs.getString("ItemIDS") + "</td>"
                            + "<td>" + AppHelper.valueOrDefault(AppHelper.formatDisplayDate(settings.getDateFormat(), rs.getString("StartDate")), "Every Day") + "</td>"
                            + "<td>" + AppHelper.valueOrDefault(AppHelper.formatDisplayDate(settings.getDateFormat(), rs.getString("StopDate")), "None") + "</td>"
                            + "<td>" + AppHelper.valueOrDefault(AppHelper.formatTime12h(rs.getString("StartTime")), "Every Time") + "</td>"
                            + "<td>" + AppHelper.valueOrDefault(AppHelper.formatTime12h(rs.getString("StopTime")), "None") + "</td>"
                            + "</tr>";
                    AppHelper.appendString(sb, Records);
                }// end loop
                AppHelper.appendString(sb, "</tbody></table></div>");
                // ID=0 opens the edit page to create a new discount rather than change an existing
                // one.
                AppHelper.appendString(sb, "<p class=\"left\"><a href=\"SpecialItemDiscount_Edit.jsp?_durl=1&ID=0\">" + AppHelper.translate(settings, "Add Special Item Discount") + "</a></p>");// option to add new 
                break;
        }
        // rpMode is passed on with sb, so for modes 1 to 5 writeOutput gets an empty body.
        AppHelper.writeOutput(req, resp, db, settings, AppHelper.translate(settings, "Manage") + " " + AppHelper.translate(settings, "Special Item Discounts"), sb, rpMode, false);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under in its annotation.
        return "SpecialItemDiscount_Man";
    }

}
