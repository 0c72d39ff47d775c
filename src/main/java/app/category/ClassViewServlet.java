/*
 * Lists item classes with filters and can return the same rows in several formats. rpMode 1, 2, 3
 * and 8 build one filtered, paged query over the class table and render it as an HTML table, XML,
 * JSON or CSV respectively. Modes 4 and 5 do nothing, and any other value renders the filter form.
 * A single row counter drives the row numbering, the JSON comma placement and every totals line.
 */
package app.category;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * <p>
 * View Item Class in Item Class List.
 * <p>
 */
@WebServlet(name = "Prod_ClaView", urlPatterns = {"/Prod_ClaView", "/Prod_ClaView.jsp"})
public class ClassViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector d, SessionSettings si) {
        AppHelper.checkSession(req, resp, si, d);
        // Access is checked against the module list 207,208, not the single module 207 that the
        // create and edit pages pass.
        AppHelper.checkModuleAccess2(req, si, d, "207,208", true);
        final String sn = AppHelper.getScriptName(req);
        String sql = "";
        final StringBuilder sb = new StringBuilder();
        final int mode = AppHelper.getIntParam(req, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:
            // Mode 8 shares the query with the other data modes and writes CSV.
            case 8:
                String u_LocationID = "";
                if (si.isMultiOfficeLocation()) {
                    // A location filter is looked up only in multi-location setups. Otherwise
                    // u_LocationID stays empty and no location clause is added.
                    u_LocationID = AppHelper.locationFilterValue(req, si, d, "-1");
                }

                // Each filter is set only when its parameter is present. The class id is re-read
                // as an integer.
                String u_Cid = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ClassID")) ? String.valueOf(AppHelper.getIntParam(req, "ClassID")) : "";
                String u_Name = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Name")) ? AppHelper.getParam(req, "Name") : "";
                // Status keeps the raw posted text. The Any option's empty value adds no status
                // clause, while 1 or 0 limit the list to enabled or disabled classes.
                String u_Status = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Status")) ? AppHelper.getParam(req, "Status") : "";
                final QueryInfo qi = AppHelper.createPager(req, si);

                // ClassID>0 gives the WHERE clause a first condition, so each optional filter
                // below can start with " and".
                sql = "SELECT " + qi.selectPrefix() + "* FROM `class` where   `ClassID`>0";
                sql += AppHelper.isNotBlank(u_Cid) ? (" and   `ClassID` = '" + u_Cid + "' ") : "";
                sql += AppHelper.isNotBlank(u_Status) ? (" and   `Status` = '" + AppHelper.escapeSqlString(u_Status) + "' ") : "";
                // The name text is matched anywhere in the Name column. For example, "ch" matches
                // any name containing ch.
                sql += AppHelper.isNotBlank(u_Name) ? (" and   `Name` LIKE '%" + AppHelper.escapeSqlString(u_Name) + "%' ") : "";
                // Rows with LocationID 0 are kept alongside the chosen location, just as in the
                // picker popup.
                sql += AppHelper.isNotBlank(u_LocationID) ? (" and (`LocationID`='" + u_LocationID + "' OR `LocationID`=0 )") : "";
                // The pager's limit clause is added after every filter.
                sql += " " + qi.limitClause;
                final ResultSetWrapper rs1 = d.query(sql);
                int count = 0;
                //table header
                if (mode == 1) {
                    // The LID header is added only in multi-location setups, which matches the
                    // extra cell each row adds under the same condition.
                    AppHelper.appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th st=\"1\">" + AppHelper.translate(si, si.getItemClassLabel()) + " ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(si, "Status") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(si, "Name") + "</th>"
                            + "<th title=\"" + AppHelper.translate(si, "Thumb nail") + "\" st=\"0\">" + AppHelper.translate(si, "TN") + "</th>"
                            + (si.isMultiOfficeLocation() ? ("<th  title=\"" + AppHelper.translate(si, si.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(si, "LID") + "</th>") : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }//mode1
                if (mode == 2) {
                    // XML output opens a data element with paging navigation built from the same
                    // SQL. The totals branch closes it.
                    AppHelper.appendString(sb, "<data>" + AppHelper.buildPageNavXml(si, d, qi, sql));
                }//mode2
                if (mode == 3) {
                    // JSON output opens with status and paging fields and starts the records
                    // array. The closing branch ends that array and adds recordcount.
                    AppHelper.appendString(sb, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(si, d, qi, sql) + ",\"records\":[");
                }//mode3
                if (mode == 8) {
                    // The CSV header lists the four columns in the same order that each data row
                    // writes them.
                    AppHelper.appendString(sb, "ClassID,Status,Name,LocationID");
                    AppHelper.appendString(sb, "\n");
                }//mode8
                while (rs1.next()) {
                    count++;
                    if (mode == 1) {
                        // Each row links its id to the edit page through ClassID. A thumbnail is
                        // shown only when a file name is stored, and a non-zero LocationID is
                        // shown as the location name while 0 leaves the cell empty.
                        AppHelper.appendString(sb, "<tr>"
                                + "<td>" + rs1.getString("ClassID")
                                + "<a href=\"Prod_ClaEdit.jsp?_durl=1&ClassID=" + rs1.getString("ClassID") + "\" title=\"" + AppHelper.translate(si, "Edit") + " " + AppHelper.translate(si, si.getItemClassLabel()) + " with ID:" + rs1.getString("ClassID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "<td>" + (rs1.getInt("Status") == 1 ? ("<i class=\"taskicon green fa fa-check \" alt=\"1\"/>") : ("<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")) + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rs1.getString("Name")) + "</td>"
                                + "<td>" + (AppHelper.isNotNullString(rs1.getString("ClassThumbImage")) ? ("<img  alt=\"\" class=\"img-square ThumbImage\" src=\"res/img/items/" + rs1.getString("ClassThumbImage") + "\" />") : "") + "</td>"
                                + (si.isMultiOfficeLocation() ? ("<td>" + (rs1.getInt("LocationID") != 0 ? si.getLocationName(rs1.getInt("LocationID")) : "") + "</td>") : "")
                                + "" + "</tr>");
                    }//mode1
                    if (mode == 2) {
                        // The name is escaped with escapeHtmlNumeric before it goes into the
                        // attribute. Status and LocationID are written as read.
                        AppHelper.appendString(sb, "<Result SN=\"" + count + "\" "
                                + "\tClassID=\"" + rs1.getString("ClassID") + "\" "
                                + "\tName=\"" + AppHelper.escapeHtmlNumeric(rs1.getString("Name")) + "\" "
                                + "\tStatus=\"" + rs1.getString("Status") + "\" "
                                + "\tLocationID=\"" + rs1.getString("LocationID") + "\" "
                                + "/>"
                                + "\t\n");
                    }//mode2
                    if (mode == 3) {
                        // A comma is written before every record except the first. For example,
                        // three rows give {...},{...},{...} with no leading or trailing comma.
                        AppHelper.appendString(sb, ((count == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + count + "\" "
                                + ",\"ClassID\":\"" + rs1.getString("ClassID") + "\" "
                                + ",\"Status\":\"" + rs1.getString("Status") + "\" "
                                + ",\"Name\":\"" + AppHelper.escapeJsString(rs1.getString("Name")) + "\" "
                                + ",\"LocationID\":\"" + rs1.getString("LocationID") + "\" "
                        );
                        AppHelper.appendString(sb, "}");
                    }//mode3
                    if (mode == 8) {
                        // Only the name goes through csvField. The id, status and location are
                        // written as read.
                        AppHelper.appendString(sb, (rs1.getString("ClassID") + "," + rs1.getString("Status"))
                                + (("," + AppHelper.csvField(rs1.getString("Name"))) + "," + rs1.getString("LocationID")));
                        AppHelper.appendString(sb, "\n");
                    }//mode8
                }//while
                if (mode == 1) {
                    AppHelper.appendString(sb, "</tbody>"
                            + "</table></div>");
                    AppHelper.appendString(sb, AppHelper.pageSelectDefault(si, d, qi, sql));
                    AppHelper.appendString(sb, AppHelper.pagerTotalsHtml(si, qi, AppHelper.translate(si, "Total") + " " + AppHelper.translate(si, "Records"), AppHelper.formatCount(count)));
                }//mode1
                if (mode == 2) {
                    // The XML total uses the TotalClass attribute and closes the data element.
                    AppHelper.appendString(sb, "<Totals TotalClass=\"" + AppHelper.formatCount(count) + "\"/>"
                            + "</data>");
                }//mode2
                if (mode == 3) {
                    // This closes the records array. recordcount is written as a quoted string
                    // holding the per-page count.
                    AppHelper.appendString(sb, "],\"recordcount\":\"" + count + "\" "
                            + "}");
                }//mode3
                // In headless mode the CSV stops after the data rows, with no record count line or
                // paging block.
                if (mode == 8 && !si.headlessMode) {
                    AppHelper.appendString(sb, "\nRecordCount:," + count + "\n");
                    AppHelper.appendString(sb, AppHelper.buildPageNavCsv(si, d, qi, sql));
                }//mode8
                rs1.refreshRows();
                break;
            case 4:
            case 5:
                break;
            default:
                // The filter form prefills ClassID and Name with the raw values from the request,
                // so a repeated search shows what was typed.
                AppHelper.appendSearchFields(sb, si, sn, new String[0]);
                AppHelper.appendFilterInput(sb, si, "ClassID", AppHelper.isNotNullString(AppHelper.getRequestValue(req, "ClassID")) ? AppHelper.getRawParam(req, "ClassID") : "", AppHelper.translate(si, si.getItemClassLabel()) + "-ID");
                // The Enabled option is preselected when the HideDisabledRecordsinViews setting is
                // 1. A search from the untouched form then sends Status 1.
                AppHelper.appendSelectField(sb, si, AppHelper.translate(si, "Status"), "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + AppHelper.translate(si, "Any") + "</option>"
                        + "" + "     <option value=\"1\" " + (si.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + AppHelper.translate(si, "Enabled") + "</option>"
                        + "" + "     <option value=\"0\"  >" + AppHelper.translate(si, "Disabled") + "</option>"
                        + "</select>");
                AppHelper.appendFilterInput(sb, si, "Name", AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Name")) ? AppHelper.getRawParam(req, "Name") : "", AppHelper.translate(si, "Name"));
                AppHelper.appendFilterControls(sb, si, sn, 4);
                break;
        }//switch(mode)

        // The title joins the translated "View Item" phrase with the configured item class label.
        AppHelper.writeOutput(req, resp, d, si, AppHelper.translate(si, "View Item") + " " + si.getItemClassLabel(), sb, mode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_ClaView";
    }
}
