package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

@WebServlet(name = "SpecialItemDiscount_Man", urlPatterns = {"/SpecialItemDiscount_Man", "/SpecialItemDiscount_Man.jsp"})
public class SpecialItemDiscountManServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings as) {
        AppHelper.checkSession(req, resp, as, db);
        AppHelper.checkModuleAccess(req, as, db, "193", true);
        AppHelper.getScriptName(req);
        StringBuilder sb = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                ResultSetWrapper rs = db.query("select * from `special_items_discounts` where 1 " + (as.isAccessAllowed(35) ? "" : " and (`LocationID`=" + as.getLocationId() + " OR `LocationID`=0)") + "  ");
                // Write the discount records into a table
                AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped  table-hover\">"
                        + "<thead>"
                        + "<tr>"
                        + "<th>ID</th>"
                        + "<th>" + AppHelper.translate(as, "Status") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Last Updated") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Discount") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Description") + "</th>"
                        + "<th>" + as.getOfficeLocationLabel() + "</th>"
                        + "<th>" + AppHelper.translate(as, "Currency") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Min Qty") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Item Type") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Items ID(s)") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Start Date") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Stop Date") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Start Time") + "</th>"
                        + "<th>" + AppHelper.translate(as, "Stop Time") + "</th>"
                        + "</tr>"
                        + "</thead><tbody>");
                int TableIndex = 0;
                String Records = "";

                while (rs.next()) {
                    TableIndex++;
                    Records = "<tr>"
                            + "<td>" + TableIndex + "<a title=\"Edit Special Item Discount\" href=\"SpecialItemDiscount_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                            + "<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                            + "<td>" + AppHelper.formatDateInZone(as.timeZoneOffset, as.getDateFormat(), rs.getString("LastUpdate")) + "</td>"
                            + "<td>" + rs.getString("Discount") + "</td>"
                            + "<td>" + AppHelper.escapeHtml(rs.getString("Desc")) + "</td>"
                            + "<td>" + (rs.getInt("LocationID") > 0 ? as.getLocationName(rs.getInt("LocationID")) : "ALL") + "</td>"
                            + "<td>" + (rs.getInt("Currency") > -1 ? as.getCurrencyNameAt(rs.getInt("Currency")) : "Any") + "</td>"
                            + "<td>" + rs.getString("MinimumQty") + "</td>"
                            + "<td>" + ((rs.getInt("ItemType") == -1) ? "Any" : (rs.getInt("ItemType") == 1) ? as.getProductLabel() : as.getServiceLabel()) + "</td>"
                            + "<td>" + rs.getString("ItemIDS") + "</td>"
                            + "<td>" + AppHelper.valueOrDefault(AppHelper.formatDisplayDate(as.getDateFormat(), rs.getString("StartDate")), "Every Day") + "</td>"
                            + "<td>" + AppHelper.valueOrDefault(AppHelper.formatDisplayDate(as.getDateFormat(), rs.getString("StopDate")), "None") + "</td>"
                            + "<td>" + AppHelper.valueOrDefault(AppHelper.formatTime12h(rs.getString("StartTime")), "Every Time") + "</td>"
                            + "<td>" + AppHelper.valueOrDefault(AppHelper.formatTime12h(rs.getString("StopTime")), "None") + "</td>"
                            + "</tr>";
                    AppHelper.appendString(sb, Records);
                }// end loop
                AppHelper.appendString(sb, "</tbody></table></div>");
                AppHelper.appendString(sb, "<p class=\"left\"><a href=\"SpecialItemDiscount_Edit.jsp?_durl=1&ID=0\">" + AppHelper.translate(as, "Add Special Item Discount") + "</a></p>");// option to add new 
                break;
        }
        AppHelper.writeOutput(req, resp, db, as, AppHelper.translate(as, "Manage") + " " + AppHelper.translate(as, "Special Item Discounts"), sb, rpMode, false);
    }

    @Override
    public String getServletInfo() {
        return "SpecialItemDiscount_Man";
    }

}
