/*
 * Registers a new warehouse record. Any rpMode other than 1 to 5 renders an entry form whose
 * hidden rpMode of 4 routes the submission back into the insert branch. That branch checks the
 * CSRF token and the record limit, reads location, name and optional assigned users, inserts the
 * row, logs the action and sets messages. The header message includes a script that refreshes the
 * warehousepicker popup, the picker served by WarehousePopServlet. SQL errors are logged and other
 * exceptions put their message in the footer, and a reply is appended either way.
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

@WebServlet(name = "Whou_Create", urlPatterns = { "/Whou_Create", "/Whou_Create.jsp" })
public class WarehouseCreateServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);
		// Module access for codes "98,99" is checked before any branch runs.
		AppHelper.checkModuleAccess2(request, settings, db, "98,99", true);

		String servletName = AppHelper.getScriptName(request);
		String dropdownHtml = "";
		StringBuilder contentFragment = new StringBuilder();

		int mode = AppHelper.getIntParam(request, "rpMode");
		switch (mode) {
		default:
			AppHelper.writeHiddenFields(contentFragment, settings, servletName, new String[] { "rpMode", "4" });
			AppHelper.addLocationSelectWithHandler(contentFragment, settings, "", "98");
			AppHelper.appendRequiredTextInput(contentFragment, settings, "Name", "",
					AppHelper.translate(settings, "Name"));
			// The user picker appears only when UsersAttachedToWareHouse is 1, and the insert
			// branch reads UserIDS under the same condition.
			if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
				AppHelper.appendPopupPicker(contentFragment, settings, "userpicker", "UserIDS", "",
						AppHelper.translate(settings, "Assigned") + " " + AppHelper.translate(settings, settings.getUserLabel()) + "(s)", false,
						new String[0]);
			}
			AppHelper.appendDefaultControls(contentFragment, settings, servletName);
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
				AppHelper.checkRecordLimit(db, settings, 2, "`warehouses`", settings.getWareHouseLabel());
				ResultSetWrapper rs = null;
				// get parameters
				String locationId = settings.isAccessAllowed(98) ? AppHelper.getAttrString(request, "LocationID")
						: "" + settings.getLocationId();
				// A blank location or name throws ConnectionException, whose message the generic
				// catch puts in the footer before any insert happens.
				if (AppHelper.isBlank(locationId)) {
					throw new ConnectionException(settings.getOfficeLocationLabel() + " not specified");
				}
				String wareHouseName = AppHelper.getAttrString(request, "Name");
				if (AppHelper.isBlank(wareHouseName)) {
					throw new ConnectionException("Name not provided");
				}
				String assignedUserIds = "";
				if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
					assignedUserIds = AppHelper.getAttrString(request, "UserIDS");
				}

				// create record
				db.executeUpdate(" INSERT INTO `warehouses` set `ID`=NULL,`Name` ='" + sqlText(wareHouseName) + "'"
						+ ",`LocationID`= '" + sqlText(locationId) + "' "
						+ (AppHelper.isNotBlank(assignedUserIds) ? ",`UserIDS`= '" + sqlText(assignedUserIds) + "' "
								: ",`UserIDS`= NULL "));
				// The new id is read right after the insert and used in both messages below.
				int warehouseId = db.fetchLastInsertId();
				AppHelper.recordAction(request, db, settings);
				AppHelper.appendInfoMessage(request, settings, db,
						AppHelper.translatePlain(settings, "Registered") + " "
								+ AppHelper.translatePlain(settings, settings.getWareHouseLabel()) + " "
								+ AppHelper.translatePlain(settings, "with") + " ID:" + warehouseId);
				// The embedded script refreshes the warehousepicker popup so the new warehouse can
				// show up in it without a reload.
				settings.setHeaderBuffer(" " + settings.getWareHouseLabel() + " with ID: " + (warehouseId) + "  registered"
						+ "<script> pU.refreshPop('warehousepicker');</script>");
			} catch (SQLException sqle) {
				AppHelper.logSqlErrorNamed(db.getLastQuery(), sqle, settings, getServletInfo());
			} catch (Exception e) {
				settings.setFooterBuffer(e.getMessage());
			}

			// The reply is appended after both success and failure, carrying whatever header or
			// footer text was set.
			AppHelper.appendReply(contentFragment, settings, null);

			break;
		}

		AppHelper.writeOutput(request, response, db, settings,
				AppHelper.translate(settings, "Register " + settings.getWareHouseLabel()), contentFragment, mode);
	}

	// Doubles backslashes and then single quotes for use inside a quoted SQL literal, e.g. O'Ha\re
	// becomes O''Ha\\re; String.valueOf turns a null argument into the text "null".
	private static String sqlText(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Whou_Create";
	}

}
