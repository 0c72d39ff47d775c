/*
 * Serves a searchable listing of hotel room types, each joined to the price of its linked service.
 * renderPage checks the session and module access, then reads rpMode to pick an output. Modes 1,
 * 2, 3 and 8 run one filtered query and render the rows as an HTML table, XML, JSON or CSV. Modes
 * 4 and 5 produce no content, and any other value renders the search form. Every branch writes
 * into one StringBuilder, which writeOutput sends together with the page title and rpMode.
 */
package app.hotel;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Lists hotel room types as an HTML table, XML, JSON or CSV, or shows the search form.
 */
@WebServlet(name = "Hotel_RType_View", urlPatterns = {"/Hotel_RType_View", "/Hotel_RType_View.jsp"})
public class RoomTypeViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Both checks run before any parameter is read or any query is built, so nothing is
        // queried or rendered ahead of them.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "258", true);
        String pageName = AppHelper.getScriptName(request);
        String locationFilter = "";
        StringBuilder content = new StringBuilder();
        // Any value other than 1, 2, 3, 4, 5 or 8 falls through to the default branch and shows
        // the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
                // For a single-location session locationFilter stays empty, so the LocationID
                // condition below is never added and rows from every location are listed.
                if (session.isMultiOfficeLocation()) {
                    locationFilter = AppHelper.locationFilterValue(request, session, db, "-1");
                }
                String TypeSNParam;
                // A parameter that is absent becomes an empty string, which the isNotBlank checks
                // below treat as no filter for that column.
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "TypeSN"))) {
                    TypeSNParam = AppHelper.getRequestParamValue(request, "TypeSN");
                } else {
                    TypeSNParam = "";
                }
                String NameParam;
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "Name"))) {
                    NameParam = AppHelper.getRequestParamValue(request, "Name");
                } else {
                    NameParam = "";
                }
                String DescriptionParam;
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "Description"))) {
                    DescriptionParam = AppHelper.getRequestParamValue(request, "Description");
                } else {
                    DescriptionParam = "";
                }
                // The join condition sits in the WHERE clause, so a room type whose ServiceID
                // matches no services row is left out of every output mode.
                String query = "SELECT `ht_room_type`.*,`services`.`Price` FROM `ht_room_type`,`services` where `ht_room_type`.`ServiceID`=`services`.`ID`";
                // TypeSN must match exactly, while Name and Description match as substrings. For
                // example, Name "suite" adds `Name` LIKE '%suite%', and sqlString turns a quote
                // such as O'Neil into O''Neil before it is placed in the literal.
                if (AppHelper.isNotBlank(TypeSNParam)) {
                    query += " and   `ht_room_type`.`TypeSN` = '" + sqlString(TypeSNParam) + "' ";
                }
                if (AppHelper.isNotBlank(NameParam)) {
                    query += " and   `ht_room_type`.`Name` LIKE '%" + sqlString(NameParam) + "%' ";
                }
                if (AppHelper.isNotBlank(DescriptionParam)) {
                    query += " and   `ht_room_type`.`Description` LIKE '%" + sqlString(DescriptionParam) + "%' ";
                }
                if (AppHelper.isNotBlank(locationFilter)) {
                    query += " and   `ht_room_type`.`LocationID` = '" + locationFilter + "' ";
                }
                ResultSetWrapper roomTypes = db.query(query);
                // counter counts the rows written. It numbers the XML and JSON records from 1,
                // decides where JSON commas go, and feeds every totals line.
                int counter = 0;
                if (rpMode == 1) {
                    // The LID header is added under the same isMultiOfficeLocation test as the
                    // location cell in each row, so header and body keep the same number of
                    // columns.
                    AppHelper.appendText(content, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead><tr>" + "             <th st=\"1\">TypeSN</th>" + "<th st=\"0\">" + AppHelper.translate(session, "Name") + "</th>" + ("<th st=\"2\">"+AppHelper.translate(session, "Price")+"</th>")
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getServiceLabel()) + "-ID" + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Description") + "</th>"
                            + "<th title=\"" + AppHelper.translate(session, "Thumb nail") + "\" st=\"0\">" + AppHelper.translate(session, "TN") + "</th>" + ((session.isMultiOfficeLocation()) ? ("<th  title=\"" + AppHelper.translate(session, session.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(session, "LID") + "</th>") : "") + "");
                    AppHelper.appendText(content, "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    AppHelper.appendText(content, "<data>");
                }
                if (rpMode == 3) {
                    AppHelper.appendText(content, "{\"status\":\"1\",\"records\":[");
                }
                if (rpMode == 8) {
                    AppHelper.appendText(content, "TypeSN,ServiceID,Price,Name,Description,ThumbImage");
                    AppHelper.appendText(content, "\n");
                }
                // Only the branch matching rpMode writes anything for each row, so a single pass
                // over the result set serves all four formats.
                while (roomTypes.next()) {
                    counter++;
                    if (rpMode == 1) {
                        // The TypeSN cell also carries an edit link that passes the same TypeSN to
                        // Hotel_RType_Edit.jsp. Name, Description and ThumbImage go through
                        // escapeAttribute, and a LocationID of 0 leaves the location cell empty.
                        AppHelper.appendText(content, "<tr>" 
							+"<td>" + roomTypes.getString("TypeSN") 
							+ "<a href=\"Hotel_RType_Edit.jsp?_durl=1&TypeSN=" + roomTypes.getString("TypeSN") + "\" title=\"" + AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, "Hotel Room-Type") + " with TypeSN:" + roomTypes.getString("TypeSN") + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
							+ "</td>"
							+ "<td>" + AppHelper.escapeAttribute(roomTypes.getString("Name")) + "</td>" 
							+ ("<td>" + AppHelper.formatPrice(roomTypes.getRoundedDouble("Price"), 
                                    session.getCurrencyHtmlEntity()) + "</td>")
                            + "<td>" + roomTypes.getString("ServiceID") + "</td>" 
                            + "<td>" + AppHelper.escapeAttribute(AppHelper.nullToEmpty(roomTypes.getString("Description"))) + "</td>" 
                            + "<td>" + (AppHelper.isPresent(roomTypes.getString("ThumbImage")) ? ("<img  alt=\"\" class=\"img-square ThumbImage\" src=\"res/img/items/" + AppHelper.escapeAttribute(roomTypes.getString("ThumbImage")) + "\" />") : "") + "</td>"
                            + ((session.isMultiOfficeLocation()) ? ("<td>" + (roomTypes.getInt("LocationID") != 0 ? (session.getLocationName(roomTypes.getInt("LocationID"))) : "") + "</td>") : "") + "");
                        AppHelper.appendText(content, "</tr>");
                    }
                    if (rpMode == 2) {
                        // Each row becomes one Result element whose attributes hold the same
                        // fields as the CSV columns. SN is the running counter, so the first row
                        // is SN="1".
                        AppHelper.appendText(content, "<Result SN=\"" + counter + "\" "
								+ "TypeSN=\"" + roomTypes.getString("TypeSN") + "\" " 
								+ "ServiceID=\"" + roomTypes.getString("ServiceID") + "\" " 
								+ "Price=\"" + AppHelper.formatPrice(roomTypes.getRoundedDouble("Price"), session.getCurrencyHtmlEntity()) + "\" "
                                + "Name=\"" + AppHelper.escapeAttribute(roomTypes.getString("Name")) + "\" "
                                + "Description=\"" + AppHelper.escapeAttribute(AppHelper.nullToEmpty(roomTypes.getString("Description"))) + "\" " 
								+"ThumbImage=\"" + AppHelper.escapeAttribute(roomTypes.getString("ThumbImage")) + "\" " 
								+ ">\t"
                        );
                        AppHelper.appendText(content, "</Result>\t");
                    }
                    if (rpMode == 3) {
                        // The separator comes before each record and is left off when counter is
                        // 1. Three rows therefore give {...},{...},{...} with no trailing comma
                        // inside the records array.
                        AppHelper.appendText(content, ((counter == 1) ? "" : ",") + "{" + "\"SN\":\"" + counter + "\" "
								+ ",\"TypeSN\":\"" + roomTypes.getString("TypeSN") + "\" "
								+ ",\"ServiceID\":\"" + roomTypes.getString("ServiceID") + "\" "
								+ ",\"Price\":\"" + AppHelper.formatPrice(roomTypes.getRoundedDouble("Price"), session.getCurrencyHtmlEntity()) + "\" "
								+ ",\"Name\":\"" + AppHelper.escapeJson(roomTypes.getString("Name")) + "\" "
								+ ",\"Description\":\"" + AppHelper.escapeJson(AppHelper.nullToEmpty(roomTypes.getString("Description"))) + "\" " 
								+ ",\"ThumbImage\":\"" + AppHelper.escapeJson(roomTypes.getString("ThumbImage")) + "\" ");
                        AppHelper.appendText(content, "}");
                    }
                    if (rpMode == 8) {
                        // The columns follow the header written before the loop. Price is the
                        // rounded double without formatPrice or a currency entity, and only the
                        // text columns pass through csvField.
                        AppHelper.appendText(content, ""
                                + roomTypes.getString("TypeSN")
                                + "," + roomTypes.getString("ServiceID")
                                + "," + roomTypes.getRoundedDouble("Price")
                                + "," + AppHelper.csvField(roomTypes.getString("Name"))
                                + "," + AppHelper.csvField(AppHelper.nullToEmpty(roomTypes.getString("Description")))
                                + "," + AppHelper.csvField(roomTypes.getString("ThumbImage"))
                        );
                        AppHelper.appendText(content, "\n");
                    }
                }
                roomTypes.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendText(content, "</tbody></table></div>");
                    // The totals row shows how many records the table body received. A search with
                    // no matches still prints the empty table and a total of 0.
                    AppHelper.appendText(content, AppHelper.totalsHtml(session, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatCount(counter)));
                }
                if (rpMode == 2) {
                    // Despite its name, TotalProducts holds the room-type record count. This
                    // element is emitted before </data> closes the document opened before the
                    // loop.
                    AppHelper.appendText(content, ""
                            + "<Totals "
							+"TotalProducts=\"" + AppHelper.formatCount(counter) + "\"/>" 
							+ "</data>");
                }
                // This closes the records array opened before the loop. With no rows the result is
                // "records":[] and "recordcount":"0".
                if (rpMode == 3) {
                    AppHelper.appendText(content, ""
                            + "],\"recordcount\":\"" + (counter) + "\" "
                            + "}");
                }
                // The RecordCount trailer is added only outside headless mode, so headless CSV
                // output holds nothing but the header and data lines.
                if (rpMode == 8 && !session.headlessMode) {
                    AppHelper.appendText(content, "\nRecordCount:,"+counter+"\n");
                }
                break;
            // Modes 4 and 5 leave content empty, but writeOutput below still runs with that
            // rpMode.
            case 4:
            case 5:
                break;
            default:
                // Each text field is prefilled with the value already in the request, so a
                // repeated search keeps its criteria. The location selector is shown only for
                // multi-location sessions, matching the filter read in the query branch.
                AppHelper.writeFormHeader(content, session, pageName);
                AppHelper.writeTextField(content, session, "TypeSN",
						(AppHelper.isPresent(AppHelper.getRequestValue(request, "TypeSN")) ? AppHelper.getRequestParamValue(request, "TypeSN") : ""), 
						AppHelper.translate(session, "Hotel Room-Type") + " SN");
                AppHelper.writeTextField(content, session, "Name", 
						(AppHelper.isPresent(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getRequestParamValue(request, "Name") : ""), 
						AppHelper.translate(session, "Name"));
                AppHelper.writeTextField(content, session, "Description", 
						(AppHelper.isPresent(AppHelper.getRequestValue(request, "Description")) ? AppHelper.getRequestParamValue(request, "Description") : ""), 
						AppHelper.translate(session, "Description"));
                if (session.isMultiOfficeLocation()) {
                    AppHelper.writeLocationSelect(content, session, "", "-1");
                }
                AppHelper.writeFormFooter(content, session, pageName, 4);
                break;
        }
        // Every branch ends here: the translated title, the accumulated content and rpMode
        // together determine what is sent back.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View ") + "Hotel Room-Type", content, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name given to the servlet in its annotation.
        return "Hotel_RType_View";
    }

    // Doubles each backslash and each single quote so the value stays inside the quoted SQL
    // literal it is placed in. For example, a\'b becomes a\\''b.
    private static String sqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
