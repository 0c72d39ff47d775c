/*
 * Lists category rows with optional filters and writes them in a format chosen by rpMode, or shows
 * a search form when rpMode is not one of the handled values. Modes 1, 2, 3 and 8 share one query:
 * rows with CategoryID above 0, narrowed by ID, Status, Name substring and location. One loop then
 * writes each row as an HTML table row, an XML Result element, a JSON object or a CSV line. Each
 * mode opens its output before the loop and closes it with totals afterwards, so those pieces must
 * stay in step. Access is granted with either module code 207 or 208.
 */
package app.category;

import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/*
 * Description: View Category Module Servlet
 */
@WebServlet(name = "Prod_CatView", urlPatterns = {"/Prod_CatView", "/Prod_CatView.jsp"})
public class CategoryViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector conn, SessionSettings settings) {
        AppHelper.checkSession(req, resp, settings, conn);
        // Either listed code is enough here, while the create and edit servlets require 207.
        AppHelper.checkAnyModuleAccess(req, settings, conn, "207,208", true);
        String scriptName = AppHelper.getScriptName(req);
        StringBuilder out = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8: {
                String pLocation = "";
                // Outside multi-office mode pLocation stays empty, and no location condition is
                // added.
                if (settings.isMultiOfficeLocation()) {
                    pLocation = AppHelper.locationFilterValue(req, settings, conn, "-1");
                }
                String pCategoryID;
                // A missing parameter becomes an empty string, and a blank value adds no filter.
                // Name and Status below work the same way.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CategoryID"))) {
                    pCategoryID = AppHelper.getRawParam(req, "CategoryID");
                } else {
                    pCategoryID = "";
                }

                String pName;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Name"))) {
                    pName = AppHelper.getRawParam(req, "Name");
                } else {
                    pName = "";
                }
                String pStatus;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Status"))) {
                    pStatus = AppHelper.getRawParam(req, "Status");
                } else {
                    pStatus = "";
                }
                QueryInfo queryInfo = AppHelper.createPager(req, settings);
                // `CategoryID`>0 matches every positive ID and gives the optional filters a WHERE
                // clause to extend with "and".
                String SQL = "SELECT " + queryInfo.getSelectHints() + "* FROM `categories` where   `CategoryID`>0";
                if (AppHelper.isNotBlank(pCategoryID)) {
                    SQL += " and   `CategoryID` = '" + AppHelper.escapeSqlString(pCategoryID) + "' ";
                }
                if (AppHelper.isNotBlank(pStatus)) {
                    // The search form offers "", "1" and "0". The empty "Any" choice adds no
                    // condition.
                    SQL += " and   `Status` = '" + AppHelper.escapeSqlString(pStatus) + "' ";
                }
                if (AppHelper.isNotBlank(pName)) {
                    SQL += " and   `Name` LIKE '%" + AppHelper.escapeSqlString(pName) + "%' ";
                }
                if (AppHelper.isNotBlank(pLocation)) {
                    // Rows at location 0 stay visible under any location. For example, location 5
                    // adds `LocationID`='5' OR `LocationID`=0.
                    SQL += " and (`LocationID`='" + pLocation + "' OR `LocationID`=0 )";
                }

                // The limit clause is appended after every filter, so paging applies to the
                // filtered result.
                SQL += " " + queryInfo.limitClause;
                ResultSetWrapper rows = conn.query(SQL);
                int i = 0;
                if (rpMode == 1) {
                    // The LID header is added only in multi-office mode, matching the extra cell
                    // each row gets in the same mode. Changing one without the other misaligns the
                    // columns.
                    AppHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th st=\"1\">" + AppHelper.translate(settings, settings.getItemCategoryLabel()) + " ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Status") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Name") + "</th>"
                            + "<th title=\"" + AppHelper.translate(settings, "Thumb nail") + "\" st=\"0\">" + AppHelper.translate(settings, "TN") + "</th>"
                            + (settings.isMultiOfficeLocation() ? "<th  title=\"" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(settings, "LID") + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    AppHelper.appendHtml(out, "<data>" + AppHelper.buildPageNavXml(settings, conn, queryInfo, SQL));
                }
                if (rpMode == 3) {
                    // Opens a JSON object with status "1" and the navigation fields, followed by
                    // the records array that the loop fills.
                    AppHelper.appendHtml(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, conn, queryInfo, SQL)
                            + ",\"records\":["
                    );
                }
                if (rpMode == 8) {
                    // The header order CategoryID, Status, LocationID, Name must match the field
                    // order of each CSV line written in the loop.
                    AppHelper.appendHtml(out, "CategoryID"
                            + ",Status"
                            + ",LocationID"
                            + ",Name"
                    );
                    AppHelper.appendHtml(out, "\n");
                }
                while (rows.next()) {
                    // i is incremented before any output, so SN starts at 1. In mode 3, i == 1
                    // marks the first object, which gets no leading comma.
                    i++;
                    if (rpMode == 1) {
                        // The edit link passes CategoryID, which the edit servlet's form branch
                        // uses to load the row.
                        AppHelper.appendHtml(out, "<tr>"
                                + "<td>" + rows.getString("CategoryID")
                                + "<a href=\"Prod_CatEdit.jsp?_durl=1&CategoryID=" + rows.getString("CategoryID") + "\" title=\""
                                + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, settings.getItemCategoryLabel()) + " with ID:" + rows.getString("CategoryID")
                                + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "<td>" + (rows.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rows.getString("Name")) + "</td>"
                                + "<td>" + (AppHelper.isNotNullString(rows.getString("CategoryThumbImage")) ? "<img  alt=\"\" class=\"img-square ThumbImage\" src=\"res/img/items/" + rows.getString("CategoryThumbImage") + "\" />" : "") + "</td>"
                                + (settings.isMultiOfficeLocation() ? "<td>" + (rows.getInt("LocationID") != 0 ? settings.getLocationName(rows.getInt("LocationID")) : "") + "</td>" : "")
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        AppHelper.appendHtml(out, "<Result SN=\"" + i + "\" "
                                + "\tCategoryID=\"" + rows.getString("CategoryID") + "\" "
                                + "\tName=\"" + AppHelper.escapeHtmlNumeric(rows.getString("Name")) + "\" "
                                + "\tStatus=\"" + rows.getString("Status") + "\" "
                                + "\tLocationID=\"" + rows.getString("LocationID") + "\" "
                                + "/>\t\n");


                    }
                    if (rpMode == 3) {
                        AppHelper.appendHtml(out, (i == 1 ? "" : ",") + "{"
                                + ("\"SN\":\"" + i + "\" ")
                                + (",\"CategoryID\":\"" + rows.getString("CategoryID") + "\" ")
                                + (",\"Status\":\"" + rows.getString("Status") + "\" ")
                                + (",\"LocationID\":\"" + rows.getString("LocationID") + "\" ")
                                + (",\"Name\":\"" + AppHelper.escapeJsString(rows.getString("Name")) + "\" ")
                        );
                        AppHelper.appendHtml(out, "}");


                    }
                    if (rpMode == 8) {
                        AppHelper.appendHtml(out, ""
                                + "" + rows.getString("CategoryID") + ""
                                + "," + rows.getString("Status") + ""
                                + "," + rows.getString("LocationID") + ""
                                + "," + AppHelper.csvField(rows.getString("Name")) + ""
                        );
                        AppHelper.appendHtml(out, "\n");
                    }
                }
                if (rpMode == 1) {
                    AppHelper.appendHtml(out, "</tbody></table></div>");
                    AppHelper.appendHtml(out, AppHelper.pageSelectDefault(settings, conn, queryInfo, SQL));
                    // The reported total is i, the number of rows on this page.
                    AppHelper.appendHtml(out, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.countToString(i)));
                }
                if (rpMode == 2) {
                    // Closes the data element opened before the loop. The count attribute here is
                    // TotalCategory, while the popup servlet uses TotalRecords.
                    AppHelper.appendHtml(out, "<Totals TotalCategory=\"" + AppHelper.countToString(i) + "\"/>"
                            + "</data>");
                }
                if (rpMode == 3) {
                    // Closes the records array and the outer object, and reports the same page
                    // count i as recordcount.
                    AppHelper.appendHtml(out, "],\"recordcount\":\"" + i + "\" "
                            + "}");
                }
                // Headless mode leaves out the record count and CSV page navigation, so the output
                // then holds only the header and the data lines.
                if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.appendHtml(out, "\nRecordCount:," + i + "\n");
                    AppHelper.appendHtml(out, AppHelper.buildPageNavCsv(settings, conn, queryInfo, SQL));
                }
                rows.refreshRows();
                break;
            }
            case 4:
            case 5:
                break;
            default:
                AppHelper.searchBox(out, settings, scriptName);
                String workHelper_Temp;
                // Previously submitted CategoryID and Name values are echoed back as the inputs'
                // starting values.
                workHelper_Temp = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "CategoryID")) ? AppHelper.getRawParam(req, "CategoryID") : "";
                AppHelper.appendTextInput(out, settings, "CategoryID", workHelper_Temp, AppHelper.translate(settings, settings.getItemCategoryLabel()) + "-ID");
                
                // "Enabled" is preselected only when the HideDisabledRecordsinViews setting is 1.
                // Otherwise the first option, "Any", is shown selected; its empty value adds no
                // Status filter.
                workHelper_Temp = "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                        + "     <option value=\"1\" "
                        + (settings.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "")
                        + " >" + AppHelper.translate(settings, "Enabled") + "</option>"
                        + "     <option value=\"0\"  >" + AppHelper.translate(settings, "Disabled") + "</option>"
                        + "</select>";
                AppHelper.writeFormGroup(out, settings, AppHelper.translate(settings, "Status"), workHelper_Temp);

                workHelper_Temp = AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Name")) ? AppHelper.getRawParam(req, "Name") : "";
                AppHelper.appendTextInput(out, settings, "Name", workHelper_Temp, AppHelper.translate(settings, "Name"));


                AppHelper.dataSearchBoxWithMode(out, settings, scriptName, 4);
                break;
        }
        // Called after every branch, with rpMode passed on alongside the collected output.
        AppHelper.writeOutput(req, resp, conn, settings, AppHelper.translate(settings, "View Item") + " " + settings.getItemCategoryLabel(), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_CatView";
    }
}
