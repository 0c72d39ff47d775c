/*
 * Edits one hotel room-type record identified by its numeric TypeSN. With no save mode, it loads
 * the record joined to its service and renders a pre-filled form that posts back with rpMode 5.
 * Modes 4 and 5 check the CSRF token, validate the id and the name, update the row, record the
 * submission and log the change, and report through the session header or footer buffers and
 * appendReply. Modes 1 to 3 output nothing. numericId guards TypeSN on both paths.
 */
package app.hotel;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Hotel_RType_Edit", urlPatterns = { "/Hotel_RType_Edit", "/Hotel_RType_Edit.jsp" })
public class HotelRoomTypeEditServlet extends BaseServlet {
	
    @Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session)
    {
        AppHelper.checkSession(request, response, session, db);
		// The session and module-access checks happen before any record is read or written.
		AppHelper.checkModuleAccess(request, session, db, "257", true);
        String ScriptNameAndGET = AppHelper.getScriptName(request);
            ResultSetWrapper rs = null;
			String fldMessage = "";
			StringBuilder Result = new StringBuilder();
			int rpMode = AppHelper.getIntParam(request, "rpMode");
        
		switch (rpMode) {
			// These modes leave Result empty, so only the page frame is written.
			case 1:
			case 2:
			case 3:
			
				break;
			case 4:// Save Post
			case 5: {
					try {		  
						if (false) throw new SQLException();
						// The CSRF token is checked before any posted field is read, so a request
						// that fails the check never reaches the update.
						AppHelper.checkCsrfToken(request, db, session);

						// A TypeSN that is not all digits throws NumberFormatException; the
						// general catch below turns its message into the footer text, and nothing
						// is updated.
						String TypeSN = numericId(AppHelper.getAttrString(request, "TypeSN"));
						String Name = AppHelper.getAttrString(request, "Name");
						String Description = AppHelper.getAttrString(request, "Description");
						int ServiceID = AppHelper.getAbsIntParam(request, "ServiceID");
						String LocationID = "";
						// A location is taken from the request only for multi-office setups; a
						// blank result, or a single-office setup, stores "0".
						if (session.isMultiOfficeLocation()) {
							LocationID = AppHelper.locationFilterValue(request, session, db, "-1");
						}
						if (AppHelper.isBlank(LocationID)) { LocationID = "0"; }
						String ThumbImage = "";
						String fldValue = AppHelper.getAttrString(request, "ThumbImage");
						
						// A blank name stops the save before any query is built.
						if (AppHelper.isBlank(Name)) {
							throw new ConnectionException("Record Name not provided");
						}
						
						String theQuery = "update  `ht_room_type` set  `Name`='" + Name + "' "
							+ ",`ServiceID`='" + ServiceID + "'  "
							+ ",`Description`='" + Description + "' "
							+ ",`LocationID`='" + LocationID + "'";
							
						// ThumbImage is written on every save, so submitting the form with an
						// empty image picker stores an empty value.
						theQuery += ",`ThumbImage`='" + fldValue + "'";
						theQuery += " where `TypeSN`=" + TypeSN;
			
						db.executeUpdate(theQuery);
								
						// The submission is recorded, the activity logged and the success header
						// set only after executeUpdate returns; any exception skips all three.
						AppHelper.recordFormSubmission(request, db, session); 
								
						AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Updated") + " " + AppHelper
                                .translate(session, "Hotel Room-Type")
								+ " " + AppHelper.translate(session, "with") + " SN:" + TypeSN);
						session.setHeaderBuffer(AppHelper.translate(session, "Edited") + " " + "Hotel Room-Type"
								+ " " + AppHelper.translate(session, "with") + " SN: " + TypeSN + "  "
								+ AppHelper.translate(session, "Saved"));
									
					} catch (SQLException e) {
						// SQL failures are logged together with the last query the connector ran;
						// every other failure reaches the user as the footer message.
						AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
					} catch (Exception e) {
						session.setFooterBuffer(e.getMessage());
					}
					// appendReply runs after both success and failure, so the buffers set above
					// are always reported.
					AppHelper.appendReply(Result, session, null);
					break;
				}
			default:
				{
                // On this path an invalid TypeSN throws out of renderPage, because no catch
                // surrounds the form branch.
                String TypeSN = numericId(AppHelper.getStringParam(request, "TypeSN"));
					// The inner join with services means a room type is found only when its
					// ServiceID matches a service row; the joined service name feeds the picker's
					// description.
					rs = db.query("SELECT `ht_room_type`.*,`services`.`Name` as `Service` FROM `ht_room_type`,`services` where `ht_room_type`.`ServiceID`=`services`.`ID` and `TypeSN`=" + TypeSN);
					rs.next();
					// The form posts back with rpMode 5, which takes the save branch.
					AppHelper.dataEntryFormOpen(Result, session, ScriptNameAndGET,
                            new String[] { "rpMode", "5" });
					
					AppHelper.appendReadOnlyTextInputWithId(Result, session, "TypeSN", rs.getString("TypeSN"),
							"Type SN", ScriptNameAndGET + "_" + "TypeSN");
					
					
					AppHelper.appendRequiredTextInputMaxLength(Result, session, "Name", rs.getString("Name"),
							AppHelper.translate(session, "Name"), 50);
					
					AppHelper.appendTextArea(Result, session, "Description", rs.getString("Description"),
							AppHelper.translate(session, "Description"), null, false,
                            new String[] { "rows", "3" });
					AppHelper.writeRequiredPopupPickerWithDescription(Result, session, "servicepicker", "ServiceID",
							rs.getString("ServiceID"),
							AppHelper.translate(session, session.getServiceLabel()) + "/Price", rs.getString("Service"));
							
					// A preview image is shown only when a thumbnail is already stored, and its
					// file name is escaped for the attribute.
					AppHelper.writePopupPickerGroup(Result, session, "imagepicker", "ThumbImage",
							rs.getString("ThumbImage"), "Thumbnail Image", true,
							false, (AppHelper.isNotBlank(rs.getString("ThumbImage")) ?
                            "<div class=' text-center bordered'>"
									+ "<img src='res/img/items/" + AppHelper.escapeAttribute(rs.getString("ThumbImage"))
									+ "' class='img-squared ThumbImage'/>"
									+ "</div>"
									: ""));
							
					// The location selector appears only for multi-office setups, matching the
					// save branch, which reads a location only in that case.
					if (session.isMultiOfficeLocation()) {
                        AppHelper.addLocationSelectWithHandler(Result, session, rs.getString("LocationID"), "-1");
					}
                    AppHelper.dataEntryFormDefaultControls(Result, session, ScriptNameAndGET);
					
					
					rs.refreshRows();
					break;
				}
		}
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit") + " " + 
            "Hotel Room-Type" , Result, rpMode);
    }

    // Trims the value and requires one or more digits, so null or "" is rejected, " 12 " returns
    // "12" and "12a" throws NumberFormatException. Because the result is only digits, it can go
    // straight into the where clause.
    private static String numericId(String value) {
        String id = (value == null) ? "" : value.trim();
        if (!id.matches("\\d+")) {
            throw new NumberFormatException("Invalid TypeSN: " + id);
        }
        return id;
    }

    @Override
    public String getServletInfo() {
        return "Hotel_RType_Edit";
    }
}
