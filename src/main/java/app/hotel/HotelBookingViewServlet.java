/*
 * Builds a page that either lists hotel bookings or shows the search form used to filter them,
 * chosen by the rpMode request value. For modes 1, 2, 3 and 8 it gathers filters from the request
 * and session into a parameter map, passes the map to QueryBuilder.buildBookingQuery and wraps the
 * result with the pager's select hint and limit clause. The rows are then written to one
 * StringBuilder in three phases (an opening, one chunk per row, a closing), and each phase
 * branches on the same four modes: an HTML table, XML, JSON or CSV. Any other mode renders the
 * search form instead. Both branches end in writeOutput.
 */
package app.hotel;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryBuilder;
import app.web2.QueryInfo;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both the bare path and the .jsp path reach this servlet, so links using either form keep
 * working.
 */
@WebServlet(name = "Hotel_Booking_View", urlPatterns = { "/Hotel_Booking_View", "/Hotel_Booking_View.jsp" })
public class HotelBookingViewServlet extends BaseServlet {
	
    @Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session)
    {
        // The session check and the module-access check run before any request value is read or
        // any query is built.
        AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "271", true);
        String ScriptNameAndGET = AppHelper.getScriptName(request);
		StringBuilder Result = new StringBuilder();
		// Only 1, 2, 3 and 8 produce a listing; every other value, including one that is absent,
		// falls through to the default branch and renders the search form.
		int rpMode = AppHelper.getIntParam(request, "rpMode");
        
		switch (rpMode) {
            case 1: // HTML
            case 2: // XML
            case 3: // JSON
            case 8: // CSV
				{
					// The location filter comes back as one string, and the code below treats a
					// comma in it as the sign of several ids.
					String locationIds = AppHelper.locationFilter(request, session, db);
			        String startDate = AppHelper.startDate(request, session);
					String stopDate = AppHelper.stopDate(request, session);
					// Each optional filter is read only when the raw request value is non-null;
					// otherwise it becomes an empty string, which the isNotBlank checks below keep
					// out of the parameter map.
					String User = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")))
							? AppHelper.getStringParam(request, "UserID")
							: "";
					String Room = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "RoomCode"))
							? AppHelper.getStringParam(request, "RoomCode")
							: "";
					String Status = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BookingStatus"))
							? AppHelper.getStringParam(request, "BookingStatus")
							: "";
					String Customer = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID"))
							? AppHelper.getStringParam(request, "CustomerID")
							: "";
					// Only filters that hold a value are put in this map, so the query builder
					// sees just the keys that apply.
					Map<String, String> params = new HashMap<String, String>();
			        if(AppHelper.isNotBlank(startDate)) { 
						params.put("startDate", startDate);
					}
					if(AppHelper.isNotBlank(stopDate)) { 
						params.put("stopDate", stopDate);
					}
					if (AppHelper.isNotBlank(locationIds)) {
						if (locationIds.contains(",")) { // Some locations are selected
							params.put("LocationIDs", locationIds);
						} else { // One location only
							params.put("LocationID", locationIds);
						}
					}
					// Several picked locations stand when all are allowed; else the allowed ones restrict as before
					if (AppHelper.isNotBlank(session.allowedLocations) && !(params.containsKey("LocationIDs")
							&& AppHelper.allInCsv(locationIds, session.allowedLocations))) { // For All Locations allowed
						params.put("LocationIDs", session.allowedLocations);
					}
					if(AppHelper.isNotBlank(User)) { params.put("UserID", User); }
					if(AppHelper.isNotBlank(Room)) { params.put("RoomCode", Room); }
					if(AppHelper.isNotBlank(Status)) { params.put("BookingStatus", Status); }
					if(AppHelper.isNotBlank(Customer)) { params.put("CustomerID", Customer); }
					// Only a positive value adds the LastUpdate filter; zero leaves it out.
					int lastUpdate = AppHelper.getAbsIntParam(request, "LastUpdate");
					if(lastUpdate > 0) { params.put("LastUpdate", lastUpdate+""); }
					// The ordering key is always set, so every listing is sorted the same way
					// whatever filters are given.
					params.put("orderby", "1");

					QueryInfo pager = AppHelper.createPager(request, session);
					// theQuery carries the limit clause, and the same string is later handed to
					// the page-navigation helpers so that they work from the query that was
					// actually run.
					String selectBase = "SELECT "+pager.selectHint()+QueryBuilder.buildBookingQuery(params, session);
					String theQuery = selectBase+" "+pager.limitClause;
					ResultSetWrapper rs = db.query(theQuery);
					// Counts the rows read on this page; it numbers each row (SN) and is the
					// figure reported in every closing total.
					int cntr = 0;
			        // Set to 1 further down when access check 24 passes; the HTML user cell then
			        // becomes a link to the user's details page.
			        int allow_show_User_Details = 0;
					
					if (rpMode == 1) {
						// The ten header cells must stay in the same order as the ten cells
						// written for each row in the loop below.
						AppHelper.appendString(Result, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"aggregateable  aggregatecount\" st=\"1\">ID</th><th  st=\"0\">"
								+ AppHelper.translate(session, "Room")
								+ "</th>"
								+
								"<th  st=\"5\">"
								+ AppHelper.translate(session, session.getCustomerLabel())
								+ "</th>"
								+
								"<th  st=\"0\">"
								+ AppHelper.translate(session, "Booking Status")
								+ "</th>"
								+
								"<th  class=\"aggdate\" st=\"3\">"
								+ AppHelper.translate(session, "Arrival Date")
								+ "</th>"
								+
								"<th  class=\"aggdate\" st=\"4\">"
								+ AppHelper.translate(session, "Arrival Time")
								+ "</th>"
								+
								"<th  class=\"aggdate\" st=\"3\">"
								+ AppHelper.translate(session, "Departure Date")
								+ "</th>"
								+
								"<th  class=\"aggdate\" st=\"4\">"
								+ AppHelper.translate(session, "Departure Time")
								+ "</th>"
								+
								"<th  st=\"0\">"
								+ AppHelper.translate(session, "Notes")
								+ "</th>"
								+
								"<th  st=\"5\">"
								+ AppHelper.translate(session, session.getUserLabel())
								+ "</th>"
								+
								"</tr></thead>"+
								"<tbody>");
					}
					// Opens the data element and puts the page navigation first; the element is
					// closed after the loop together with the totals.
					if (rpMode == 2) {
						AppHelper.appendString(Result, "<data>"+
								AppHelper.buildPageNavXml(session, db, pager, theQuery));
					}
                    if (rpMode == 3) {
                        // Opens the JSON object and the records array; both are closed after the
                        // loop, where recordcount is added.
                        AppHelper.appendString(Result, "{\"status\":\"1\""
								+AppHelper.buildPageNavJson(session, db, pager, theQuery)
								+ ",\"records\":[");
                    }
					if (rpMode == 8) {
						// The eight CSV column names must stay in the same order as the values
						// joined for each row below.
						AppHelper.appendString(Result, "ID,ArrivalDate,ArrivalTime,UserID,BookingStatus,CustomerID,RoomCode,RoomName");
						AppHelper.appendString(Result, "\n");
					}
										
					if (session.isAccessAllowed(24)) {
						allow_show_User_Details = 1;
					}
					while (rs.next()) {
						cntr++;
						if (rpMode == 1) {
							// The status code maps to text the same way in all four formats: 1 is
							// Confirmed, 2 is "Cancled" and any other value, such as 0, is
							// Pending. Room, name, customer name and notes are escaped for HTML.
							AppHelper.appendString(Result, "<tr>"

							+ "<td>" + rs.getString("ID") + "</td>"

							+ "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("RoomCode")) + " : " + AppHelper.escapeHtmlNumeric(rs.getString("Name")) + "</td>    "

							+ "<td><a href=\"Cust_Details.jsp?_durl=1&ID="
									+ rs.getString("CustomerID") + "\" title=\"Details of "
									+ session.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">"
									+ rs.getString("CustomerID") + ":" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "</a></td>"

							+ "<td>" + ((rs.getInt("BookingStatus") == 1) ? "Confirmed"
									: ((rs.getInt("BookingStatus") == 2) ? "Cancled" : "Pending")) + "</td>    "

							+ "<td>" + AppHelper.formatDateWithZone(session.timeZoneOffset,
									session.getDateFormat(), rs.getString("ArrivalDate"),
									rs.getString("ArrivalTime"))
									+ "</td>"

							+ "<td>" + AppHelper.formatTimeSec12h(session.timeZoneOffset, rs.getString("ArrivalTime")) + "</td>"

							+ "<td>" + AppHelper.formatDateWithZone(session.timeZoneOffset, session.getDateFormat(),
									rs.getString("DepartureDate"), rs.getString("DepartureTime")) + "</td>"

							+ "<td>" + AppHelper.formatTimeSec12h(session.timeZoneOffset, rs.getString("DepartureTime"))
									+ "</td>"

							+ "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("Notes")) + "</td>"

							+ "<td>" + ((allow_show_User_Details == 0) ?
									rs.getString("UserID") + ":" + session.getUserFullName(rs.getInt("UserID"))
									: "<a href='Admin_UserDetails.jsp?_durl=1&ID="
					                              + rs.getString("UserID")
											+ "' title='Details of " + session.getUserLabel() + " with ID="
					                              + rs.getString("UserID") + "'>"
											+ rs.getString("UserID") + ":"
											+ session.getUserFullName(rs.getInt("UserID")) + "</a>")
									+ "</td>"
									+ "</tr>");
						}
						if (rpMode == 2) {
							// Each row becomes one self-closing Result element whose attributes
							// follow the CSV column set, plus the running serial number SN.
							AppHelper.appendString(Result, 
									"<Result SN=\"" + cntr + "\" " +
							"ID=\"" +  rs.getString("ID") + "\" " +
							"ArrivalDate=\"" + AppHelper.formatDateWithZone(session.timeZoneOffset, session.getDateFormat(), rs.getString("ArrivalDate"), rs.getString("ArrivalTime"))+"\" "+
							"ArrivalTime=\"" + AppHelper.formatTimeSec12h(session.timeZoneOffset, rs.getString("ArrivalTime"))+"\" "+
							"UserID=\"" + rs.getString("UserID")+ "\" "+
							"BookingStatus=\"" + ((rs.getInt("BookingStatus") == 1) ? "Confirmed" : 
								((rs.getInt("BookingStatus") == 2) ? "Cancled" : "Pending")) + "\" "+
							"CustomerID=\"" + rs.getString("CustomerID")+ "\" "+
							"RoomCode=\"" + AppHelper.escapeHtmlNumeric(rs.getString("RoomCode"))+ "\" "+
							"RoomName=\"" + AppHelper.escapeHtmlNumeric(rs.getString("Name")) + "\" "+
									"/>\t");								
						}
                        if (rpMode == 3) {
                            // A comma goes before every record except the first (cntr == 1), so
                            // three rows give {…},{…},{…} and the array stays valid JSON.
                            AppHelper.appendString(Result, (cntr == 1 ? "" : ",") + "{"
									+ "\"SN\":\"" + cntr + "\" "
									+ ",\"ID\":\"" + rs.getString("ID") + "\" "
									+ ",\"ArrivalDate\":\""
                                    + AppHelper.formatDateWithZone(session.timeZoneOffset,
											session.getDateFormat(), rs.getString("ArrivalDate"),
											rs.getString("ArrivalTime"))
									+ "\" "
									+ ",\"ArrivalTime\":\"" + AppHelper.formatTimeSec12h(session.timeZoneOffset, rs.getString("ArrivalTime")) + "\" "
									+ ",\"UserID\":\"" + rs.getString("UserID") + "\" "
									+ ",\"BookingStatus\":\"" + ((rs.getInt("BookingStatus") == 1) ? "Confirmed"
											: ((rs.getInt("BookingStatus") == 2) ? "Cancled" : "Pending"))
									+ "\" "
									+ ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
									+ ",\"RoomCode\":\"" + AppHelper.escapeJsString(rs.getString("RoomCode")) + "\" "
									+ ",\"RoomName\":\"" + AppHelper.escapeJsString(rs.getString("Name")) + "\" "
									+ "}");
						}
						if (rpMode == 8) {
							// Only the room code and room name pass through csvField; the other
							// values are joined with commas as they are.
							AppHelper.appendString(Result, "" + rs.getString("ID") + "," +
									AppHelper.formatDateWithZone(session.timeZoneOffset, session.getDateFormat(), rs.getString("ArrivalDate"), rs.getString("ArrivalTime")) + "," +
									AppHelper.formatTimeSec12h(session.timeZoneOffset, rs.getString("ArrivalTime")) + "," + 
									rs.getString("UserID") + "," + 
									((rs.getInt("BookingStatus") == 1) ? "Confirmed" : 
										((rs.getInt("BookingStatus") == 2) ? "Cancled" : "Pending")) + "," + 
									rs.getString("CustomerID") + "," + 
									AppHelper.csvField(rs.getString("RoomCode")) + "," + 
									AppHelper.csvField(rs.getString("Name")) + 
									"\n");						
						}
					}
					// Closes the table, then adds the page selector and a total built from cntr,
					// which is formatted with formatMoney.
					if (rpMode == 1) {
						AppHelper.appendString(Result, "</tbody></table></div>");
						AppHelper.appendString(Result, AppHelper.pageSelectDefault(session, db, pager, theQuery));
                        AppHelper.appendString(Result, AppHelper.pagerTotalsHtml(session, pager,
								AppHelper.translate(session, "Total Records"), AppHelper.formatMoney((double) cntr)));
					}
					if (rpMode == 2) {
						// The totals element comes last, and then the data element opened before
						// the loop is closed.
						AppHelper.appendString(Result, 
								"<Totals TotalRecords=\"" + AppHelper.formatMoney((double) cntr) + "\"/>" +
								"</data>");
					}
                    if (rpMode == 3) {
						// Closes the records array and the outer object, with the row count as a
						// string.
						AppHelper.appendString(Result, "],\"recordcount\":\"" + cntr + "\" "
								+ "}");
                    }
					// In headless mode the CSV ends after the last row, with no record-count line
					// and no page navigation.
					if (rpMode == 8 && !session.headlessMode) {
						AppHelper.appendString(Result, "\nRecordCount:," + cntr + "\n"); // Print Out Last Line
						AppHelper.appendString(Result, AppHelper.buildPageNavCsv(session, db, pager, theQuery));
					}
										
					rs.refreshRows();
					break;
				}
			default:
				// The search form: the status choices 1, 0 and 2 match the codes the listing maps
				// to text, and the blank "Any" choice leaves the status filter out entirely.
				AppHelper.searchBox(Result, session, ScriptNameAndGET);
				AppHelper.appendEmptyDateRange(Result, session);
				AppHelper.addLocationField(Result, session, true);
                AppHelper.writeFormGroup(Result, session, AppHelper.translate(session, "BookingStatus"),
                        "<select class=\"form-control\" name=\"BookingStatus\">"
						+ "<option value=\"\">" + AppHelper.translate(session, "Any") + "</option>"
						+ "    <option value=\"1\" >"
						+ AppHelper.translate(session, "Confirmed") + "</option>"
						+ "    <option value=\"0\" >"
						+ AppHelper.translate(session, "Pending") + "</option>"
						+ "    <option value=\"2\" >"
						+ AppHelper.translate(session, "Cancled") + "</option>"
						+ "</select>");
				AppHelper.appendHiddenInput(Result, session, "RoomCode", "Room Number");
				AppHelper.writePopupPicker(Result, session, "customerpicker", "CustomerID",
						AppHelper.translate(session, session.getCustomerLabel()) + "-ID");
				AppHelper.writePopupPicker(Result, session, "userpicker", "UserID",
						AppHelper.translate(session, session.getUserLabel()) + "-ID");
				// The form controls above supply the request values that the listing branch reads:
				// the date range, location, BookingStatus, RoomCode, CustomerID and UserID.
				AppHelper.dataSearchBoxWithMode(Result, session, ScriptNameAndGET, 4);
				break;
		}
		// Every mode reaches this single output call, and rpMode is passed so the result is
		// written in the matching format.
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Hotel Bookings"), Result, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Hotel_Booking_View";
    }
}
