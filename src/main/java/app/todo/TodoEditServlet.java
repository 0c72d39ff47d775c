/*
 * After checkSession and checkModuleAccess with "48", edits the start date, end date and text of
 * one of the user's open tasks. Without a save rpMode, it loads the task named by ID and fills a
 * form with its current values, posting back with rpMode 5. On save it checks the CSRF token and
 * that the task is still open and owned by the user, updates the row, and reports through the
 * session header or footer buffer.
 */
package app.todo;

import static app.web2.AppHelper.*;
import app.session.SessionSettings;

import app.web2.BaseServlet;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.error.ConnectionException;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_TodoPPone", urlPatterns = { "/User_TodoPPone", "/User_TodoPPone.jsp" })
public class TodoEditServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		checkSession(request, response, sett, db);
		checkModuleAccess(request, sett, db, "48", true);
		String script = getScriptName(request);
		String query = "";
		StringBuilder buff = new StringBuilder();
		ResultSetWrapper task;
		int rpMode = getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:
			try {
				if (false) throw new SQLException();
				checkCsrfToken(request, db, sett);
				String selected = getRequestText(request, "ID");

				// Uses the same owner and DateDone filter as the display branch, so a finished or
				// foreign task raises the not-found exception below.
				task = db.query("SELECT * FROM `todo` where `ID`='" + selected + "' and `UserID`='" + sett.getUserId() + "' and `DateDone` is null limit 1");
				if (task.next()) {
					String newDate = readDateParam(request, sett, "startDate");
					String newDateEnd = readDateParam(request, sett, "stopDate");
					String todo = getLimitedAttr(request, "Todo", 200);
					// Dates are stored as readDateParam returned them. Only the header message
					// formats newDate with the session time zone offset.
					query = "UPDATE `todo` SET " + " `Date` = '" + newDate + "'," + " `EndDate` = '" + newDateEnd + "' ," + " `Todo`='" + todo + "'" + " WHERE `ID` ='" + selected + "'  ;";
					db.executeUpdate(query);
					recordFormSubmission(request, db, sett);
					sett.setHeaderBuffer("Specified Task for: " + formatDateWithOffset(sett.timeZoneOffset, sett.getDateFormat(), newDate) + "  Saved ");

				}

				else {
					throw new ConnectionException("Item Not Found or Has been marked as Done");
				}

			} catch (SQLException e) {
				// SQL errors are logged with the last query. Other failures, including not-found,
				// go to the footer shown by appendReply.
				logSqlErrorNamed(db.getLastQuery(), e, sett, getServletInfo());
			} catch (Exception e) {
				sett.setFooterBuffer(e.getMessage());
			}
			appendReply(buff, sett, null);
			break;
		default:
			// Gives task a value, since it is declared without one.
			task = null;
			if (isNotNullString(getRequestValue(request, "ID"))) {
				String selected = getRequestText(request, "ID");
				task = db.query("SELECT * FROM `todo` where `ID`='" + selected + "' and `UserID`='" + sett.getUserId() + "' and `DateDone` is null limit 1");
				if (task.next()) {

				}

				else {
					sett.setFooterBuffer("Item Not Found or Has been marked as Done");
					task.refreshRows();
					forwardPage(request, response, "/User_TodoViewDone.jsp");
					finishResponse(response, buff);
				}
			}
			// The hidden rpMode 5 sends the submission into the save branch.
			dataEntryFormOpen(buff, sett, script, new String[] { "rpMode", "5" });

			appendReadOnlyTextInput(buff, sett, "ID", task.getString("ID"), "ID");
			// The stored dates are shifted by the session time zone offset before they fill the
			// range fields.
			addDateRange(buff, sett, formatDateTimeOffset(sett.timeZoneOffset, task.getString("Date")), formatDateTimeOffset(sett.timeZoneOffset, task.getString("EndDate")));
			// The maxlength of 200 matches the getLimitedAttr limit used when saving.
			appendTextArea(buff, sett, "Todo", task.getString("Todo"), translate(sett, "Task"), null, true, "maxlength", "200", "rows", "3");
			dataEntryFormDefaultControls(buff, sett, script);
			task.refreshRows();
			break;
		}
		writeOutput(request, response, db, sett, translate(sett, "Edit Specified Task"), buff, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page User_TodoPPone";
	}
}
