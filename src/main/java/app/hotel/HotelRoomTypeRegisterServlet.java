/*
 * Registers a new hotel room-type. With no save mode it renders an empty form that posts with
 * rpMode 4. Modes 4 and 5 check the CSRF token and the record limit, read the fields (fetching the
 * thumbnail from a URL when no image was picked), insert the row and report the new id. Modes 1 to
 * 3 output nothing. Results and errors go through the session header or footer buffers and
 * appendReply.
 */
package app.hotel;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Hotel_RType_Register", urlPatterns = { "/Hotel_RType_Register", "/Hotel_RType_Register.jsp" })
public class HotelRoomTypeRegisterServlet extends BaseServlet {
	
    @Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session)
    {
        AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "257", true);
        String ScriptNameAndGET = AppHelper.getScriptName(request);
		String fldMessage = "";
		StringBuilder Result = new StringBuilder ();
		int rpMode = AppHelper.getIntParam(request, "rpMode");
        
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
			
				break;
			case 4: case 5:// Save Post
				{
					StringBuilder fieldArea = new StringBuilder();
						
					try {
						if (false) throw new SQLException();
						AppHelper.checkCsrfToken(request, db, session);
						// The record limit is checked before any field is read, so going over the
						// limit stops the insert early, and its message reaches the footer through
						// the general catch.
						AppHelper.checkRecordLimit(db, session, "`ht_room_type`", "Hotel Room-Type");
						String Name = AppHelper.getAttrString(request, "Name");
						String Description = AppHelper.getAttrString(request, "Description");
						int ServiceID = AppHelper.getAbsIntParam(request, "ServiceID");
						String LocationID = "";
						if (session.isMultiOfficeLocation()) {
							LocationID = AppHelper.locationFilterValue(request, session, db, "-1");
						}
						// Without a multi-office setup, or with no location chosen, the record is
						// stored with location "0".
						if (AppHelper.isBlank(LocationID)) { LocationID = "0"; }
						String ThumbImage = "";
						String fldValue = AppHelper.getAttrString(request, "ThumbImage");
						String ImgURL = AppHelper.getAttrString(request, "ThumbImageUrl");
						// The URL is used only when no image was picked; the value that
						// downloadImageDefault returns is the one stored.
						if (AppHelper.isBlank(fldValue) && AppHelper.isNotBlank(ImgURL)) {
							fldValue = AppHelper.downloadImageDefault(ImgURL, session, false);
						}
						// A blank name throws before the insert, so no row is created.
						if (AppHelper.isBlank(Name)) {
							throw new ConnectionException("Hotel Room-Type's Name not provided");
						}
						
						// A NULL TypeSN lets the database assign the key, which is read back right
						// after the insert.
						String theQuery = "INSERT INTO `ht_room_type` set  `TypeSN`=NULL"
							+ ",`Name`='" + Name + "'  "
							+ ",`ServiceID`='" + ServiceID + "'  "
							+ ",`Description`='" + Description + "'  "
							+ ",`LocationID`='" + LocationID + "'";
							
						
							theQuery += ",`ThumbImage`='"+fldValue+"'";
							
										
						db.executeUpdate(theQuery);
							
						// The new id is read on the same connector right after the insert, before
						// any other statement runs on it.
						int recordId = db.fetchLastInsertId();
						
							
						AppHelper.recordFormSubmission(request, db, session);
							
                            AppHelper.logActivity(request, session, db, AppHelper
									.translate(session, "Registered") + " "
                                    + AppHelper.translate(session, "Hotel Room-Type")
									+ " " + AppHelper.translate(session, "with")
									+ " ID:" + recordId);

                            session.setHeaderBuffer("Hotel Room-Type " + AppHelper.translate(session, "with")
									+ " ID: " + recordId + "  "
									+ AppHelper.translate(session, "registered"));
						
							// Headless callers get the new id as a transaction id; others get a
							// RecordID element in the reply.
							if(session.headlessMode) {
								AppHelper.appendTransactionId(fieldArea, session, recordId);
							} else {
								fieldArea.append("<RecordID val=\""+recordId+"\" />");
							}
							
					} catch (SQLException e) {
						AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
					} catch (Exception e) {
						session.setFooterBuffer(e.getMessage());
					}
					// fieldArea stays empty when a failure happens before the id is written, so
					// the reply then carries only the buffered message.
					AppHelper.appendReply(Result, session, fieldArea.toString());
					
					break;
				}
			default:
				// The new-record form posts with rpMode 4, which takes the save branch.
				AppHelper.dataEntryFormOpen(Result, session, ScriptNameAndGET,
                        new String[] { "rpMode", "4" });
				
				AppHelper.appendRequiredTextInputMaxLength(Result, session, "Name", "", AppHelper.translate(session, "Name"), 50);
				
				AppHelper.appendTextArea(Result, session, "Description", "", AppHelper.translate(session, "Description"), null, false, new String[]{"rows","3"});
				
				AppHelper.writeRequiredPopupPicker(Result, session, "servicepicker", "ServiceID", session.getServiceLabel() + "/Price");
							
								
				AppHelper.writePopupPicker(Result, session, "imagepicker", "ThumbImage", "Thumbnail Image");
											
				// The location selector is shown only for multi-office setups, matching when the
				// save branch reads a location.
				if (session.isMultiOfficeLocation()) {
                        AppHelper.addLocationSelectWithHandler(Result, session, "", "-1");
				}
                AppHelper.dataEntryFormDefaultControls(Result, session, ScriptNameAndGET);
				
			break;
		}
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Register") + " " + 
            "Hotel Room-Type" , Result, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Hotel_RType_Register";
    }
}
