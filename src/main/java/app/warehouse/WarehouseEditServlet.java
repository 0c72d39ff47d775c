/*
 * Edits an existing warehouse. Any rpMode other than 1 to 5 loads the record by ID, or by SUID
 * when ID is blank, and fills a form whose hidden rpMode of 5 routes the submission into the
 * update branch. For users without access 98, both the lookup and the update are limited to the
 * session's own location. The update rewrites Name, Enabled and UserIDS, and LocationID only when
 * the user may choose it, then records the action and sets messages. Errors are reported as in the
 * create page.
 */
package app.warehouse;

import app.session.SessionSettings;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Whou_Edit", urlPatterns = { "/Whou_Edit", "/Whou_Edit.jsp" })
public class WarehouseEditServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess2(request, settings, db, "98,99", true);

		String servletName = AppHelper.getScriptName(request);
		String dropdownHtml = "";
		StringBuilder contentFragment = new StringBuilder();

		int mode = AppHelper.getIntParam(request, "rpMode");
		switch (mode) {
		default:
			// When ID is blank the lookup falls back to SUID, the field name this form submits.
			String lookupId = AppHelper.getParam(request, "ID");
			if (AppHelper.isBlank(lookupId)) {
				lookupId = AppHelper.getAttrString(request, "SUID");
			}
			String selectSql = "";
			// Without access 98 the row must also match the session location, so warehouses of
			// other locations read as not found.
			if (settings.isAccessAllowed(98)) {
				selectSql = "SELECT * FROM `warehouses` where `ID`='" + sqlText(lookupId) + "'";
			} else {
				selectSql = "SELECT * FROM `warehouses` where `ID`='" + sqlText(lookupId) + "'" + " and `LocationID`="
						+ settings.getLocationId();
			}

			ResultSetWrapper rs = db.query(selectSql);
			// A missing record puts a not-found message in the footer and leaves the fragment
			// empty.
			if (!rs.next()) {
				settings.setFooterBuffer(AppHelper.translate(settings, "Record") + "  "
						+ AppHelper.translate(settings, "not found"));
				rs.refreshRows();
				break;
			}

			AppHelper.writeHiddenFields(contentFragment, settings, servletName, new String[] { "rpMode", "5" });
			// SUID is read-only and carries the record's ID, which becomes the WHERE key of the
			// update.
			AppHelper.appendReadOnlyTextInput(contentFragment, settings, "SUID", rs.getString("ID"), "ID");
			AppHelper.appendToggleCheckbox(contentFragment, settings, "Enabled", "1", "0",
					(rs.getInt("Enabled") == 1), AppHelper.translate(settings, "Status(enable/disable)"), null,
					new String[] {});
			AppHelper.appendRequiredTextInput(contentFragment, settings, "Name", rs.getString("Name"),
					AppHelper.translate(settings, "Name"));
			AppHelper.addLocationSelectWithHandler(contentFragment, settings, rs.getString("LocationID"), "98");
			if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
				AppHelper.appendPopupPicker(contentFragment, settings, "userpicker", "UserIDS", rs.getString("UserIDS"),
						AppHelper.translate(settings, "Assigned") + " " + AppHelper.translate(settings, settings.getUserLabel()) + "(s)",
						false, new String[0]);
			}
			AppHelper.appendDefaultControls(contentFragment, settings, servletName);
			rs.refreshRows();
			break;

		case 1:
		case 2:
		case 3:
			break;

		case 4:
		case 5:

			try {
				if (false) throw new SQLException();
				AppHelper.checkCsrfToken(request, db, settings);
				// get parameters
				String selectedId = AppHelper.getAttrString(request, "SUID");
				String wareHouseName = AppHelper.getAttrString(request, "Name");
				// locationId stays null without access 98, so the isNotBlank check below leaves
				// the LocationID column untouched.
				String locationId = null;
				if (settings.isAccessAllowed(98)) {
					locationId = AppHelper.getAttrString(request, "LocationID");
				}

				// If no Enabled parameter arrives, the status is stored as 0.
				String statusRaw = "0";
				if (AppHelper.isNotNullString(AppHelper.getRequestParam(request, "Enabled"))) {
					statusRaw = AppHelper.getAttrString(request, "Enabled");
				}

				String assignedUserIds = "";
				if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
					assignedUserIds = AppHelper.getAttrString(request, "UserIDS");
				}
				
				// The name is checked only after all fields are read; a blank name aborts before
				// any SQL is built.
				if (AppHelper.isBlank(wareHouseName)) {
					throw new ConnectionException("Name not provided");
				}
				// update record
				String sqlStr = "update `warehouses`  set" + " `Name`='" + sqlText(wareHouseName) + "'";				
				sqlStr = sqlStr + " ,`Enabled`='" + sqlText(statusRaw) + "'";				
				if (AppHelper.isNotBlank(locationId)) {
					sqlStr = sqlStr + ",`LocationID`= '" + sqlText(locationId) + "' ";
				}

				// UserIDS is always written: an empty value, including every update made while
				// UsersAttachedToWareHouse is not 1, stores NULL.
				sqlStr = (AppHelper.isNotBlank(assignedUserIds) ? sqlStr + ",`UserIDS`= '" + sqlText(assignedUserIds) + "' "
						: sqlStr + ",`UserIDS`= NULL ")
						+ " where `ID`='" + sqlText(selectedId) + "'";
				// The location condition is appended after the WHERE clause, so these users can
				// only change rows in their own location. The messages below are set no matter how
				// many rows changed.
				if (!settings.isAccessAllowed(98)) {
					sqlStr = sqlStr + " and  `LocationID`='" + settings.getLocationId() + "'";
				}
				db.executeUpdate(sqlStr);
				AppHelper.recordAction(request, db, settings);
				AppHelper.appendInfoMessage(request, settings, db,
						AppHelper.translatePlain(settings, "Updated") + " "
								+ AppHelper.translatePlain(settings, settings.getWareHouseLabel()) + " "
								+ AppHelper.translatePlain(settings, "with") + " ID:" + selectedId);
				settings.setHeaderBuffer(" " + settings.getWareHouseLabel() + " with ID: " + selectedId + "  Updated ");
			} catch (SQLException sqle) {
				AppHelper.logSqlErrorNamed(db.getLastQuery(), sqle, settings, getServletInfo());
			} catch (Exception e) {
				settings.setFooterBuffer(e.getMessage());
			}

			AppHelper.appendReply(contentFragment, settings, null);

			break;

		}

		AppHelper.writeOutput(request, response, db, settings,
				AppHelper.translate(settings, "Edit " + settings.getWareHouseLabel()), contentFragment, mode);
	}

	// Same escaping as the create page: backslashes doubled, then single quotes doubled, and a
	// null argument becomes "null".
	private static String sqlText(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Whou_Edit";
	}

}
