/*
 * Serves the listing of user-defined tables stored in the shareddatabase table, after a session
 * check and an access check on module 43. The rpMode request parameter picks the output. Mode 1
 * builds a paged HTML table with per-row action links, and mode 2 builds the same rows as XML with
 * paging and permission flags. Modes 4 and 5 add nothing, and a value outside 1 to 5 renders the
 * search form, whose ID and Description fields feed the filters of the query modes. Whatever was
 * built is then handed to AppHelper.writeOutput together with the mode.
 */
package app.customModule;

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
 * Both the plain path and the .jsp path map to this servlet, so links written in either form reach
 * it.
 */
@WebServlet( name = "CustomModule_View" , urlPatterns = {
            "/CustomModule_View"
         , "/CustomModule_View.jsp"
        }
)
public class ViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                          DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "43", true);

        String scriptName = AppHelper.getScriptName(request);
        var outBuffer = new StringBuilder();



        // Modes 1 to 3 share the query below; the mode checks inside the block decide whether HTML
        // (1) or XML (2) is written.
        int reportOperationMode = AppHelper.getIntParam(request, "rpMode");
        switch(reportOperationMode){
            case 1:
            case 2:
            case 3: {


                ResultSetWrapper rs;
                var locationFilter = "";
                String moduleId = null;
                String moduleName = null;

                // The ID is reparsed through getIntParam, so the filter holds the integer form of
                // the request value rather than its raw text.
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "ID"))) {
                    moduleId = String.valueOf(AppHelper.getIntParam(request, "ID"));
                } else {
                    moduleId = "";
                }

                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Description"))) {
                    moduleName = AppHelper.getParam(request, "Description");
                } else {
                    moduleName = "";
                }

                // Location filtering applies only in multi-office mode; otherwise locationFilter
                // stays empty and no LocationID condition is added.
                if (settings.getMultiOfficeLocation() == 1) {
                    locationFilter = AppHelper.locationFilterValue(request, settings, db, "-1");
                }

                QueryInfo paging = AppHelper.createPager(request, settings);
                // The always-true 1 >0 lets each optional filter be appended with a leading "and"
                // in any combination. With ID=7 and Description O'Brien, the condition becomes 1
                // >0 and `ID` = '7' and `Description` LIKE '%O\'Brien%', followed by the pager's
                // limit clause.
                String queryStr = "SELECT "+paging.selectPrefix()+"*" +
                    " FROM `shareddatabase` where " +
                    " 1 >0";


                if (AppHelper.isNotBlank(moduleId)) {
                    queryStr += (" and  " + " `ID`"+" = '"+moduleId+"' ");
                }

                if (AppHelper.isNotBlank(locationFilter)) {
                    queryStr += (" and  " + "`LocationID` = '" + locationFilter + "'");
                }
                if (AppHelper.isNotBlank(moduleName)) {
                    queryStr += (" and  " + " `Description` LIKE '%" + escapeLiteral(moduleName) + "%' ");
                }


                // The limit clause is appended last, so n below counts only the rows of the
                // current page. buildPageNavXml and pageSelectDefault receive this full string,
                // limit included.
                queryStr += (" "+paging.limitClause);
                rs = db.query (queryStr);
                int n = 0;
                int work = 0;
                // Access to module 43 decides whether the edit, structure, export, empty and
                // delete links and the CanModifyStructure flag are offered.
                var canChange = settings.isAccessAllowed(43);

                // The header columns must line up with the cells written for each row, including
                // the location column that exists only in multi-office mode.
                if (reportOperationMode == 1) {//HTML
                    AppHelper.appendString(outBuffer, (


                            "<div  class=\"scrolldiv table-responsive\"" + ">" +
                            "<table " +
                            "class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>" +
                            "<tr>" +
                            "<th " + " st=\"0\">" + AppHelper.translate(settings, "Actions") + "</th>" +
                            "<th  " + "class=\"notaggregateable\" st=\"1\">" + "ID" + "</th>" +
                            "<th st=\"0\">" + AppHelper.translate(settings, "Name") + "</th>" +
                            "<th st=\"0\">" + AppHelper.translate(settings, "Assigned Users") + "</th>" +
                            ((settings.getMultiOfficeLocation() == 1) ? ("<th " + " st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>") : "") +


                            "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(settings, "DateTime Created") + "</th>" +
                            "</tr>" + "</thead>" + "<tbody>"));
                }

                // The data element opened here is closed only after the loop, in the matching mode
                // 2 block, so both must run for the XML to be well formed.
                if(reportOperationMode == 2){//XML
                    AppHelper.appendString(outBuffer, "<data>" +
                            AppHelper.buildPageNavXml(settings, db, paging,queryStr)+
                            "<MO>" + settings.getMultiOfficeLocation() + "</MO>" +
                            "<CanModifyStructure>" + (canChange?1:0) + "</CanModifyStructure>");
                }

                while (rs.next()) {




                    if (work == 1) {
                        work = 0;
                    } else {
                        work = 1;
                    }
                    // n numbers the rows from 1 and becomes the total reported after the loop.
                    n++;

                    if (reportOperationMode == 1) {//HTML
                        // The records link is always written; the other links appear only when
                        // canChange is true. Export opens in a new tab after a confirm. Empty
                        // (action 3) and delete (action 4) call pU.load_atag_ after a confirm and
                        // return false, so the browser does not follow the href itself.
                        AppHelper.appendString(outBuffer, (



                                 "<tr>"+
                                "<td>"+
                                "                 \t" +
                                " <a href=\"CustomModule_Records" + ".jsp?TableID=" + rs.getString("ID") + "" + "\" " +
                                "title=\"Go to " + AppHelper.escapeHtml(rs.getString("Description")) + " \">" +
                                 "<i class=\"taskicon fa fa-table\"/>" +
                                "                         </a>" +
                                (canChange?("<a                        " +
                                "href=\"CustomModule_Edit" + ".jsp?TableID=" + rs.getString("ID") + "" + "\"   " +
                                "                       title=\"Edit Module: " + rs.getString("ID")+  "-" +AppHelper.escapeHtml(rs.getString("Description")) + "\" " + ">" +
                                 "<i class=\"taskicon  fa fa-pencil \" />" +
                                "                         </a>" +

                                "<a " +
                        "                       href=\"CustomModule_StructureEdit.jsp?TableID=" + rs.getString("ID") + "" + "\"   " +
                                "                       title=\"Add/Remove Fields: " + rs.getString("ID")+  "-" +AppHelper.escapeHtml(rs.getString("Description")) + "\" " + ">" +
                                 "<i class=\"taskicon fa fa-gears \" />" +
                                "                         </a>"+
                                "                     <a " + "class='noaclickevent' target='_blank'" +
                                "             onclick=\"return confirm('Are you sure you want to EXPORT the data in this Table?');\"" +
                                "                       href=\"" + "CustomModule_SuperTask.jsp?action=2&TableID=" + rs.getString("ID") + "" + "\"   " +
                                "                       title=\"Export All Data From Table: " + rs.getString("ID")+  "-" +AppHelper.escapeHtml(rs.getString("Description")) + "\" " + ">" +
                                 "<i class=\"taskicon fa fa-download\" />" +
                                "                         </a>"+
                                "                         <a" +
                                " class='noaclickevent'" +
                                "             onclick=\"if(confirm('Are you sure you want to EMPTY this Table? Action can not be reverted')) pU.load_atag_(this,{});  return false;\"" +
                                "                       href=\"" + "CustomModule_SuperTask.jsp?rpMode=4&action=3&TableID=" + rs.getString("ID") + "" + "\"   " +
                                "                       title=\"Delete all records in  table: "  + rs.getString("ID") + "-" + AppHelper.escapeHtml(rs.getString("Description")) + "\" " + " >" +

                                 "<img class=\"taskicon\" src=\"res/img/ico_deletedata.gif\" alt=\"Empty Table\" />"+
                                "                " +
                                "                         </a>" +
                                "                         <a"+
                                " class='noaclickevent' "+
                                "             onclick=\" if(confirm('Are you sure you want to DELETE completely this Table? Action can not be reverted'))  pU.load_atag_(this,{}); return false;\"" +
                                "                       href=\"" + "CustomModule_SuperTask.jsp?rpMode=4&action=4&TableID=" + rs.getString("ID") + "" + "\"   " +
                                "                       title=\"Delete/Remove  Table: "   + rs.getString("ID") + "-" + AppHelper.escapeHtml(rs.getString("Description")) + "\" " + ">" +
                                 "<img class=\"taskicon\" src=\"res/img/ico_deletedb.gif\" alt=\"Del\" />"+

                                "                         </a>" +
                                "       ")
                                :"")+
                             "                     </td>"+
                                    "<td>"+rs.getString("ID")+"</td>"+
                                    "<td>"+AppHelper.escapeHtml(rs.getString("Description"))+"</td>"+
                                    "<td>"+rs.getString("UserIDS")+"</td>"+
                                ((settings.getMultiOfficeLocation() == 1) ? ("" +
                                        "                      <td>" + (rs.getInt("LocationID") == 0 ? "" : rs.getString("LocationID")) + "</td>") : "") +
                                "<td>"+AppHelper.formatDatePatternValue(
                                settings.timeZoneOffset,
                                settings.getDateFormat(), rs.getString("DateCreated"))+"</td>"+
                                "</tr>"));
                    }



                    // Each Result carries SN equal to n, so the first row has SN="1". A LocationID
                    // of 0 is written as an empty attribute, matching the HTML cell.
                    if(reportOperationMode == 2){//XML
                        AppHelper.appendString(outBuffer, "<Result SN=\"" + (n) + "\" " +
                                "ID=\""+rs.getString("ID")+"\" " +
                                "DateCreated=\""+AppHelper.formatDatePatternValue(
                                settings.timeZoneOffset,
                                settings.getDateFormat(), rs.getString("DateCreated"))+"\" " +
                                "Description=\""+AppHelper.escapeXml(rs.getString("Description"))+"\" " +
                                "UserIDS=\""+rs.getString("UserIDS")+"\" " +
                                "LocationID=\""+(rs.getInt("LocationID") == 0?"":rs.getString("LocationID"))+"\" "+

                            "/>\t");
                    }



                }
                rs.refreshRows();

                // Closes the table opened before the loop, then adds the page selector and a
                // totals line with n formatted by formatMoney.
                if (reportOperationMode == 1) {
                    AppHelper.appendString(outBuffer, "</tbody></table>" + "</div>");
                    AppHelper.appendString(outBuffer,
                            AppHelper.pageSelectDefault(settings, db, paging,queryStr));
                    AppHelper.appendString(outBuffer, AppHelper.pagerTotalsHtml(settings, paging,
                            AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings
                                    , "Modules"), AppHelper.formatMoney(n)));
                }

                // TotalTable is the row count for this page, the same n used by the HTML totals.
                if(reportOperationMode == 2){//XML
                    AppHelper.appendString(outBuffer, "<Totals TotalTable=\""+n+"\"/>");
                    AppHelper.appendString(outBuffer, "</data>");
                }

            }
            break;

        // Modes 4 and 5 add nothing to the buffer, so writeOutput receives it empty.
        case 4:
        case 5:
            break;
        default:

        // With no query mode, only the search form is built; the location selector is added only
        // in multi-office mode.
        AppHelper.searchBox(outBuffer, settings, scriptName, new String[]{});

        if(settings.getMultiOfficeLocation() == 1) {
            AppHelper.addLocationSelectWithHandler(outBuffer, settings, "", "-1");
        }

        // The hidden inputs are named ID and Description, the same request parameters the query
        // modes read as filters.
        AppHelper.appendHiddenInput(outBuffer, settings, "ID"
                , AppHelper.translate(settings, "Module") + "-ID");

            AppHelper.appendHiddenInput(outBuffer, settings, "Description"
                    , AppHelper.translate(settings, "Name"));

        AppHelper.dataSearchBoxWithMode(outBuffer, settings, scriptName, 0);
        break;

        }
        // Runs after every branch, passing the translated page title and the mode value.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Database Tables"), outBuffer, reportOperationMode);

    }

    // Doubles backslashes before escaping single quotes; in the other order, the backslash added
    // before each quote would itself be doubled. For example, a'b\ becomes a\'b\\, so the value
    // stays inside the quoted LIKE pattern.
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        return "CustomModule_View";
    }
}
