package app.todo;

import static app.web2.AppHelper.*;
import app.session.SessionSettings;

import app.web2.BaseServlet;

import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_TodoNew", urlPatterns = { "/User_TodoNew", "/User_TodoNew.jsp" })
public class TodoNewServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		checkSession(request, response, sett, db);
		checkModuleAccess(request, sett, db, "48", true);
		String script = getScriptName(request);
		String query = "";

		StringBuilder buff = new StringBuilder();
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
				// Runs before any insert, so a failure here adds no rows and its message lands in
				// the footer.
				checkRecordLimit2(db, sett, "`todo`", translate(sett, "Task"));
				String startDate = readDateParam(request, sett, "startDate");
				String stopDate = readDateParam(request, sett, "stopDate");
				String todo = getLimitedAttr(request, "Todo", 200);
				int userId = sett.getUserId();
				String fullusers = getTrimmedParam(request, "UserID");
				// with the right access the task may be assigned to a comma-separated list of users
				if(sett.isAccessAllowed(494)&&isNotBlank(fullusers)) {
					for(String oneUser:splitBy(",", fullusers)) {
						// Entries that parse to zero or less are skipped. For example, "3,0,7"
						// inserts rows for users 3 and 7 only.
						if(parseIntStripped(oneUser)>0) {
							query = "INSERT INTO `todo` (`ID`,`UserID` ,`Date`,`EndDate` ,`Todo` ,`DateDone` ,`Comment`)" + "VALUES (NULL,'" + escapeSqlString(oneUser) + "', '" + startDate + "', '" + stopDate + "', '" + todo + "', NULL , NULL)";
							db.executeUpdate(query);
						}
					}
				}
				else {
					// Without access 494, or with a blank UserID, exactly one row is inserted, for
					// the current user.
					query = "INSERT INTO `todo` (`ID`,`UserID` ,`Date`,`EndDate` ,`Todo` ,`DateDone` ,`Comment`)" + "VALUES (NULL,'" + userId + "', '" + startDate + "', '" + stopDate + "', '" + todo + "', NULL , NULL)";
					db.executeUpdate(query);
				}
				
				
				// Runs once after all inserts, however many users were listed.
				recordFormSubmission(request, db, sett);

				// The header names only the start date, not how many rows were inserted.
				sett.setHeaderBuffer("A Task for: " + formatDateWithOffset(sett.timeZoneOffset, sett.getDateFormat(), startDate) + "  Registered");
			}

			catch (SQLException e) {
				logSqlErrorNamed(db.getLastQuery(), e, sett, getServletInfo());

			} catch (Exception e) {
				sett.setFooterBuffer(e.getMessage());
			}
			appendReply(buff, sett, null);
			break;
		default:
			// rpMode 4 reaches the save branch, which handles 4 and 5 alike.
			dataEntryFormOpen(buff, sett, script, new String[] { "rpMode", "4" });
			if(sett.isAccessAllowed(494))appendPopupPicker(buff, sett, "userpicker", "UserID", "",translate(sett, "Optionally Specify  Users"), false);
			addEmptyDateRange(buff, sett);
			appendTextArea(buff, sett, "Todo", "", translate(sett, "Task"), null, true, "maxlength", "200", "rows", "3");
			dataEntryFormDefaultControls(buff, sett, script);
			break;
		}
		// Every branch ends here, and rpMode is passed on to writeOutput together with the page
		// title.
		writeOutput(request, response, db, sett, translate(sett, "Register Task"), buff, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page User_TodoNew";
	}
}
