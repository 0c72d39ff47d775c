/*
 * Lets a signed-in user mark one of their own open tasks as done, with a completion time and a
 * comment of up to 200 characters. For rpMode values other than 1 to 5, it loads the task named by
 * ID, shows its dates and text, and opens a form that posts back with rpMode 5. On save it checks
 * the CSRF token, confirms the task is still open and owned by the user, sets DateDone and
 * Comment, and reports through the session header or footer buffer. A request carrying both ID and
 * can deletes the open task instead.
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

@WebServlet(name = "User_TodoDone", urlPatterns = { "/User_TodoDone", "/User_TodoDone.jsp" })
public class TodoDoneServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		checkSession(request, response, sett, db);
		String script = getScriptName(request);
		String query = "";
		StringBuilder buff = new StringBuilder();
		// rpMode picks the branch. Values 1 to 3 add nothing to the body, 4 and 5 save, and any
		// other value, such as 0, shows the form.
		int rpMode = getIntParam(request, "rpMode");
		ResultSetWrapper task = null;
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
				// Only a row of the current user with DateDone still null matches. A finished
				// task, or another user's ID, returns no row and takes the else branch.
				task = db.query("SELECT * FROM `todo` where `ID`='" + selected + "' and `UserID`='" + sett.getUserId() + "' and `DateDone` is null limit 1");
				if (task.next()) {
					String newNow = readDateParam(request, sett, "Date");
					String comment = getLimitedAttr(request, "Comment", 200);

					// The update is keyed by ID alone. The ownership and open-state checks rely on
					// the select just above.
					query = "UPDATE `todo` SET " + "`DateDone` = TimeStamp('" + newNow + "')," + "`Comment` = '" + comment + "' WHERE `ID` ='" + selected + "'  ;";
					db.executeUpdate(query);
					recordFormSubmission(request, db, sett);
					// Date comes from the row read before the update, so the message shows the
					// original start time beside the new done time.
					String startDate = task.getString("Date");
					sett.setHeaderBuffer("A Task for: " + formatDateWithOffset(sett.timeZoneOffset, sett.getDateFormat(), startDate) + "  Marked Done at :" + formatDateWithOffset(sett.timeZoneOffset, sett.getDateFormat(), newNow));

				}

				else {
					throw new ConnectionException("Item Not Found or Has been marked as Done");
				}
			} catch (SQLException e) {
				// SQL errors are logged together with the last query. Any other failure, including
				// the not-found exception, becomes the footer message.
				logSqlErrorNamed(db.getLastQuery(), e, sett, getServletInfo());
			} catch (Exception e) {
				sett.setFooterBuffer(e.getMessage());
			}
			appendReply(buff, sett, null);
			break;
		default:

			// cancel request: delete the open task and return to the task list
			if (isNotNullString(getRequestValue(request, "ID")) && isNotNullString(getRequestValue(request, "can"))) {
				try {
					// The delete runs only after the CSRF check passes. If anything throws, the
					// forward is skipped and the message goes to the footer.
					checkCsrfToken(request, db, sett);
					String selected = getRequestText(request, "ID");
					task = db.query("delete FROM `todo` where `ID`='" + selected + "' and `UserID`='" + sett.getUserId() + "' and `DateDone` is null limit 1");
					sett.setHeaderBuffer("The Specified Task Has been canceled");
					task.refreshRows();
					forwardPage(request, response, "/User_TodoView.jsp");
					finishResponse(response, buff);
				} catch (Exception e) {
					sett.setFooterBuffer(e.getMessage());
				}
			}

			// When an ID is given but no open task of this user matches, the footer is set and the
			// request is forwarded to the done list.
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
			// task is null here only when no ID was sent, because each branch above that has an ID
			// assigns the query result. The method then forwards and returns before building the
			// form.
			if (task == null) {
				sett.setFooterBuffer("Item Not Found or Has been marked as Done");
				forwardPage(request, response, "/User_TodoViewDone.jsp");
				finishResponse(response, buff);
				return;
			}
			// The hidden rpMode 5 sends the submitted form into the save branch.
			dataEntryFormOpen(buff, sett, script, new String[] { "rpMode", "5" });

			appendString(buff, "<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + translate(sett, "Start Date/Time") + "</td><td>" + formatDateWithOffset(sett.timeZoneOffset, sett.getDateFormat(), task.getString("Date")) + "</td></tr>" + "<tr><td>" + translate(sett, "End Date/Time") + "</td><td>" + formatDateWithOffset(sett.timeZoneOffset, sett.getDateFormat(), task.getString("EndDate")) + "</td></tr>" + "<tr><td>" + translate(sett, "Task") + "</td><td>" + escapeHtml(task.getString("Todo")) + "</td></tr>" + "</tbody>" + "</table>");
			appendString(buff, "<hr class=\"clear\" width=\"100%\" />");
			appendReadOnlyTextInput(buff, sett, "ID", task.getString("ID"), "ID");
			// Date and Comment are the names the save branch reads back through readDateParam and
			// getLimitedAttr.
			appendDateTimeField(buff, sett, "Date", "Date/Time Done");

			// The maxlength of 200 matches the limit passed to getLimitedAttr when saving.
			appendTextArea(buff, sett, "Comment", "", translate(sett, "Comment"), null, true, "maxlength", "200", "rows", "3");
			dataEntryFormDefaultControls(buff, sett, script);
			task.refreshRows();
			break;
		}
		// Every branch that does not return ends here, and rpMode is passed on to writeOutput.
		writeOutput(request, response, db, sett, translate(sett, "Mark a Task as Done/Comment"), buff, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page User_TodoDone";
	}
}
