/*
 * Loads one servicebooking row that matches the posted ID and the caller's staff and location
 * scope, then either shows it in a two-tab edit form or writes the posted form back over it. The
 * lookup runs on every request before the mode switch, so a missing or non-editable record ends
 * the request early. rpMode picks the branch: 4 or 5 validates the fields and runs the update in a
 * transaction, 1 to 3 add nothing, and any other value renders the form, which posts back with
 * rpMode 5. Status messages travel through the session header and footer buffers and are copied
 * into the page buffer before output.
 */
package servicebooking;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "ServiceBooking_Edit", urlPatterns = { "/ServiceBooking_Edit", "/ServiceBooking_Edit.jsp"
})
public class ServiceBookingEdit extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
		// Both checks run before any request parameter is read.
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "161", true);
		String script = AppHelper.getScriptName(request);
		String error = "";

		StringBuilder buffer = new StringBuilder();
		// rpMode decides the switch branch further down; any value outside 1 to 5 renders the
		// form.
		int rpMode = AppHelper.getIntParam(request, "rpMode");
		String id = AppHelper.getParamValue(request, "ID");
		String postedlocationVal = AppHelper.locationFilterValue(request, session, db, "162");

		/* without access rights 162 or 163 the lookup is limited to the user's own records */
		String staffVal = "";
		// staffVal is filled only when both rights are denied; holding either one leaves the
		// lookup without a staff filter.
		if (!session.isAccessAllowed(162) && !session.isAccessAllowed(163)) {
			/* make available to staff to view only their records */
			staffVal = session.getStaffId() + "";
		}

		// The map is the filter set for buildServiceBookingQuery; ID is always present, and the
		// optional keys below are added only when their value is non-blank.
		Map<String, String> bindings = new HashMap<>();
		bindings.put("ID", id);

		if (AppHelper.isNotBlank(staffVal)) {
			/* restrict to the staff's own records */
			bindings.put("StaffID", staffVal);
		}
		if (AppHelper.isNotBlank(postedlocationVal)) {
			/* restrict to the posted location */
			bindings.put("LocationID", postedlocationVal);
		}
		// The session's allowedLocations is added independently of the posted LocationID, so both
		// keys can be present together.
		if (AppHelper.isNotBlank(session.allowedLocations)) {
			bindings.put("LocationIDs", session.allowedLocations);
		}
		// Editable is always set to 1 here, matching the "no longer editable" message shown when
		// no row comes back.
		bindings.put("Editable", "1");

		// The builder returns the query text without its leading keyword, so SELECT is prefixed
		// here.
		String queryBuffer = DefaultReport.buildServiceBookingQuery(bindings, session);

		ResultSetWrapper rs = db.query("SELECT " + queryBuffer);

		// next() both tests for a row and positions the cursor on it; the form branch later reads
		// its columns from this same row.
		if (!rs.next()) {
			rs.refreshRows();
			// The footer message is stored in the session and then copied into buffer by
			// appendMessages.
			session.setFooterBuffer("Record  Not Found or no longer editable");
			AppHelper.appendMessages(buffer, session);
			rs.refreshRows();
			/* SHOW THE BUFFERS TO BROWSER */
			AppHelper.writeBuilderToResponse(response, buffer);
			return;
		}

		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				// Modes 1 to 3 leave the buffer empty; writeOutput still runs for them.
				break;
			case 4:
			case 5:
				/* save settings from request parameters */
				try {
					AppHelper.loadRequestSettings(request, db, session);

					String DateAppointment = AppHelper.fDateAndTime(request, session, "DateAppointment");
					int DurationMinutes = AppHelper.getIntField(request, "DurationMinutes");
					int CustomerID = AppHelper.getIntField(request, "CustomerID");
					int ServiceID = AppHelper.getIntField(request, "ServiceID");
					int StaffID = AppHelper.getIntField(request, "StaffID");
					int InvoiceID = AppHelper.getIntField(request, "InvoiceID");
					String Status = AppHelper.getTruncatedParam(request, "Status", 20);
					String Address = AppHelper.getTruncatedParam(request, "Address", 200);
					String ANotes = AppHelper.getTrimmedParam(request, "ANotes");

					// ANotesDB holds either a quoted, escaped literal or the bare word NULL, so
					// the query inserts it without adding quotes; for example O'Hara becomes
					// 'O''Hara'.
					String ANotesDB;
					if (AppHelper.isNotBlank(ANotes)) {
						ANotesDB = "'" + escapeSqlLiteral(ANotes) + "'";
					} else {
						ANotesDB = "NULL";
					}

					// Checks run in this order and stop at the first failure, whose message
					// reaches the footer through the generic catch; a form missing both customer
					// and service reports only the customer.
					if (AppHelper.isBlank(DateAppointment)) {
						throw new ConnectionException("Date/Time of " + AppHelper.translate(session, session.getApptLabel() + "  not provided"));
					} else if (CustomerID == 0) {
						throw new ConnectionException(AppHelper.translate(session, session.getCustomerLabel() + "  not provided"));
					} else if (ServiceID == 0) {
						throw new ConnectionException(AppHelper.translate(session, session.getServiceLabel() + "  not provided"));
					} else if (StaffID == 0) {
						throw new ConnectionException(AppHelper.translate(session, session.getStaffLabel() + "  not provided"));
					} else if (AppHelper.isBlank(Address)) {
						throw new ConnectionException(AppHelper.translate(session, "Address not provided"));
					}

					/* Staff Reminders */
					int MinB4StaffNotify = 0;
					// When remindStaff is not 1 these defaults are written: zero minutes, an empty
					// SMS and a NULL email, so unchecking the toggle clears any saved staff
					// reminder.
					String StaffNotifySMS = "";
					String StaffNotifyEmail = "NULL";
					// The toggle checkbox posts 1 when on and 0 when off.
					if (AppHelper.getIntField(request, "remindStaff") == 1) {

						MinB4StaffNotify = AppHelper.getIntField(request, "MinB4StaffNotify");
						StaffNotifySMS = AppHelper.getTruncatedParam(request, "StaffNotifySMS", 200);
						StaffNotifyEmail = AppHelper.getTrimmedParam(request, "StaffNotifyEmail");
						if (AppHelper.isNotBlank(StaffNotifyEmail)) {
							StaffNotifyEmail = "'" + escapeSqlLiteral(StaffNotifyEmail) + "'";
						} else {
							StaffNotifyEmail = "NULL";
						}
					}

					/* Customer Reminders */
					int MinB4CustomerNotify = 0;
					String CustomerNotifySMS = "";
					String CustomerNotifyEmail = "NULL";
					// Same pattern as the staff block: with remindCustomer off the customer
					// reminder columns are reset to 0, empty and NULL.
					if (AppHelper.getIntField(request, "remindCustomer") == 1) {

						MinB4CustomerNotify = AppHelper.getIntField(request, "MinB4CustomerNotify");
						CustomerNotifySMS = AppHelper.getTruncatedParam(request, "CustomerNotifySMS", 200);
						CustomerNotifyEmail = AppHelper.getTrimmedParam(request, "CustomerNotifyEmail");

						if (AppHelper.isNotBlank(CustomerNotifyEmail)) {
							CustomerNotifyEmail = "'" + escapeSqlLiteral(CustomerNotifyEmail) + "'";
						} else {
							CustomerNotifyEmail = "NULL";
						}

					}

					// The transaction starts only after validation, so a rejected form never opens
					// one.
					db.beginTransaction();

					// DateAppointment and DateAppointment_ receive the same value; the WHERE uses
					// the posted ID, which the lookup above has already matched within the
					// caller's scope.
					String query = "update `servicebooking` set `CustomerID` ='" + CustomerID + "'" + ",`ServiceID` ='" + ServiceID + "'" + ",`StaffID` ='" + StaffID + "'" + ",`DateAppointment`='" + escapeSqlLiteral(DateAppointment) + "' " + ",`DateAppointment_`='" + escapeSqlLiteral(DateAppointment) + "' " + ",`DurationMinutes` ='" + DurationMinutes + "'"
							+ ",`Status` ='" + escapeSqlLiteral(Status) + "'" + ",`Address` ='"
							+ escapeSqlLiteral(Address) + "'" + ",`ANotes`=" + ANotesDB + "" + ",`InvoiceID`='" + InvoiceID + "'" + ",`MinB4StaffNotify` ='" + MinB4StaffNotify + "'" + ",`StaffNotifySMS` ='" + escapeSqlLiteral(StaffNotifySMS) + "'" + ",`StaffNotifyEmail`=" + StaffNotifyEmail + "" + ",`MinB4CustomerNotify` ='" + MinB4CustomerNotify
							+ "'" + ",`CustomerNotifySMS` ='" + escapeSqlLiteral(CustomerNotifySMS) + "'" + ",`CustomerNotifyEmail`=" + CustomerNotifyEmail + ""
							+ " where `ID`='" + escapeSqlLiteral(id) + "'";
					db.executeUpdate(query);

					// recordSubmission runs inside the same transaction, before the commit.
					AppHelper.recordSubmission(request, db, session);
					/* save edited content to database */

					boolean saved = db.commitSafely();

					// commitSafely reports failure through its return value, so a false result is
					// turned into an exception carrying getLastErrors, which ends up in the
					// footer.
					if (!saved) {
						throw new ConnectionException(db.getLastErrors());
					}

					// The activity log and success header are written only after a successful
					// commit.
					AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Edited") + (AppHelper.translateWord(session, session.getApptLabel())) + " " + AppHelper.translateWord(session, "with") + " ID:" + id);
					session.setHeaderBuffer(session.getApptLabel() + " " + AppHelper.translate(session, "with") + " ID: " + id + "  " + AppHelper.translate(session, "Saved"));

				} catch (SQLException e) {
					// SQL errors go to the query-error log together with the last executed query,
					// named by getServletInfo.
					AppHelper.logQueryErrorNamed(db.getLastQuery(), e, session, getServletInfo());
				} catch (Exception e) {
					// All other exceptions, including the validation failures above, show their
					// message in the footer.
					session.setFooterBuffer(e.getMessage());
				}
				// appendReply copies the session messages into buffer on both success and failure.
				AppHelper.appendReply(buffer, session, null);
				break;
			default:

				// The header carries rpMode 5 so the submitted form comes back into the save
				// branch.
				AppHelper.writeTabHeader(buffer, session, script, new String[] { "rpMode", "5" });

				// Tab 1 holds the booking fields and tab 2 the reminders; element ids are prefixed
				// with the script name.
				AppHelper.appendRaw(buffer, "<div id=\"" + script + "tabul\" class=\"nav-tabs-custom\">" + "<ul  class=\"nav nav-tabs\">" + "<li  class=\"active\"><a href=\"#"
						+ script
						+ "tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" +

						session.getApptLabel() + "</span></a></li> "
						+ "<li ><a href=\"#"
						+ script
						+ "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" +

						AppHelper.translate(session, "Reminders") + "</span></a></li> " + "</ul> " +

						"<div class=\"tab-content\">" +

						"  <div id=\"" + script + "tab1\" class=\"tab-pane active\">");

				AppHelper.writeTextField(buffer, session, "ID", rs.getString("ID"), "ID");

				AppHelper.writeEntityPicker(buffer, session, "customerpicker", "CustomerID", rs.getString("CustomerID"), AppHelper.translate(session, session.getCustomerLabel()), rs.getString("CustomerNameMerged"));

				AppHelper.writeEntityPicker(buffer, session, "servicepicker", "ServiceID", rs.getString("ServiceID"), AppHelper.translate(session, session.getServiceLabel()), rs.getString("Service"));

				AppHelper.writeEntityPicker(buffer, session, "staffpicker", "StaffID", rs.getString("StaffID"), "Assigned " + AppHelper.translate(session, session.getStaffLabel()), rs.getString("StaffName"));

				// The stored date and the DateAppointment_ value are joined with a space and
				// formatted using the session's timeZoneOffset.
				String dateStr = AppHelper.formatDateValue(session.timeZoneOffset, rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_"));

				AppHelper.writeDateTimeField(buffer, session, "DateAppointment", dateStr, session.getApptLabel() + " " + AppHelper.translate(session, "Date/Time"), true);

				// The input limits duration to 30 through 65000 in steps of 30.
				AppHelper.appendInputField(buffer, session, AppHelper.translate(session, "Duration(in Minutes)"), "<input class=\"form-control\" name=\"DurationMinutes\" type=\"number\"    value=\""
						+ rs.getString("DurationMinutes") + "\"  min=\"30\" step=\"30\" max=\"65000\" /> \n");

				AppHelper.writeTextAreaField(buffer, session, "Address", rs.getString("Address"), session.getApptLabel() + " " + AppHelper.translate(session, " Address"), null, true, "maxlength", "200", "rows", "2");

				AppHelper.writeLabeledInput(buffer, session, "InvoiceID", rs.getString("InvoiceID"), session.getInvoiceLabel() + "-ID");

				// The length of 20 matches the 20-character truncation applied when Status is
				// saved.
				AppHelper.writeLabeledInputLength(buffer, session, "Status", rs.getString("Status"), session.getApptLabel() + " " + AppHelper.translate(session, "Status"), 20);

				AppHelper.appendInputField(buffer, session, AppHelper.translate(session, "Notes"), "    <textarea id=\"" + script + "body\" class=\"htmleditable\" name=\"ANotes\"  >" +
						rs.getString("ANotes") + "</textarea>");

				AppHelper.appendRaw(buffer, "</div><div id=\"" + script + "tab2\" class=\"tab-pane\">");

				/* START OF REMINDER WIDGET */

				boolean staffreminder = (AppHelper.isNotBlank(rs.getString("StaffNotifySMS")) || AppHelper.isNotBlank(rs.getString("StaffNotifyEmail")));

				// The checkbox posts 1 or 0 as remindStaff, and clicking it calls toggleDiv on the
				// matching div id.
				AppHelper.writeToggleCheckbox(buffer, session, "remindStaff", "1", "0", staffreminder, AppHelper.translate(session, "Send reminder to assigned") + " " + session.getStaffLabel() + " " + AppHelper.translate(session, "minutes before") + " " + session.getApptLabel() + " " + AppHelper.translate(session, "time"),
						"toggleDiv('" + script + "remindstaff')");

				AppHelper.appendRaw(buffer, "<div id=\"" + script + "remindstaff\"  style=\"" + (staffreminder ? "" : "display:none;") + "\">");

				AppHelper.appendInputField(buffer, session, AppHelper.translate(session, "Minutes before") + " " + session.getStaffLabel() + " " + AppHelper.translate(session, "is reminded"), "<input class=\"form-control\" name=\"MinB4StaffNotify\" type=\"number\"    value=\""
						+ rs.getString("MinB4StaffNotify") + "\"  min=\"10\" step=\"10\"  max=\"65000\"/> \n");

				// The SMS box allows 198 characters, while the save branch truncates at 200.
				AppHelper.writeTextAreaField(buffer, session, "StaffNotifySMS", rs.getString("StaffNotifySMS"), session.getStaffLabel() + " " + AppHelper.translate(session, "Reminder SMS Message"), null, false, "maxlength", "198", "rows", "2");

				AppHelper.appendInputField(buffer, session, session.getStaffLabel() + " " + AppHelper.translate(session, "Reminder Email Message"), "    <textarea  class=\"htmleditable\" name=\"StaffNotifyEmail\"  >"
						+ rs.getString("StaffNotifyEmail") + "</textarea>");

				AppHelper.appendRaw(buffer, "</div>");

				AppHelper.appendRaw(buffer, "<hr/>");

				// Same rule as the staff reminder: either a customer SMS or a customer email turns
				// the customer section on.
				boolean customerreminder = (AppHelper.isNotBlank(rs.getString("CustomerNotifySMS")) || AppHelper.isNotBlank(rs.getString("CustomerNotifyEmail")));

				AppHelper.writeToggleCheckbox(buffer, session, "remindCustomer", "1", "0", customerreminder, "" + AppHelper.translate(session, "Send reminder to the") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "minutes before") + " " + session.getApptLabel() + " " + AppHelper.translate(session, "time"),
						"toggleDiv('" + script + "remindcustomer')");

				AppHelper.appendRaw(buffer, "<div id=\"" + script + "remindcustomer\"  style=\"" + (customerreminder ? "" : "display:none;") + "\">");

				AppHelper.appendInputField(buffer, session, AppHelper.translate(session, "Minutes before") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "is reminded"), "<input class=\"form-control\" name=\"MinB4CustomerNotify\" type=\"number\"    value=\""
						+ rs.getString("MinB4CustomerNotify") + "\"  min=\"10\" step=\"10\"  max=\"65000\"/> \n");

				AppHelper.writeTextAreaField(buffer, session, "CustomerNotifySMS", rs.getString("CustomerNotifySMS"), session.getCustomerLabel() + " " + AppHelper.translate(session, "Reminder SMS Message"), null, false, "maxlength", "198", "rows", "2");

				AppHelper.appendInputField(buffer, session, session.getCustomerLabel() + " " + AppHelper.translate(session, "Reminder Email Message"), "    <textarea  class=\"htmleditable\" name=\"CustomerNotifyEmail\"  >"
						+ rs.getString("CustomerNotifyEmail") + "</textarea>");

				AppHelper.appendRaw(buffer, "</div>");

				/* END OF REMINDER WIDGET */
				AppHelper.appendRaw(buffer, "</div></div></div>");

				// Closes the form opened by writeTabHeader.
				AppHelper.writeClosingTags(buffer, session, script);

				break;
		}

		// Every branch except the not-found return reaches this call; the title is the translated
		// word Register followed by the appointment label.
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Register") + " " + session.getApptLabel(), buffer, rpMode);
	}

	@Override
	public String getServletInfo() {
		// This name also labels SQL errors in the query-error log.
		return "ServiceBooking_Edit";
	}

	// Backslashes are doubled, then single quotes are doubled, so a\b'c becomes a\\b''c; null
	// returns null.
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
