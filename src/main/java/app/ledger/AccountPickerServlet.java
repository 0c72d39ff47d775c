/*
 * Serves a popup for picking an account. The default mode emits the popup search box, hidden ID,
 * Code and Name filter fields, and the JavaScript helpers ga_sAS and ga_s_clear that other pages
 * call to open it. Modes 1 to 3 run one paged query over active accounts joined to their types.
 * Mode 1 renders that page as clickable HTML table rows, mode 2 renders it as XML Result elements
 * with page navigation, and mode 3 runs the query but emits nothing. Modes 4 and 5 produce an
 * empty body.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Allows the user to pick accounts from the database
 */
@WebServlet(
		name = "Account_PopJS",
		urlPatterns = {
				"/Account_PopJS",
				"/Account_PopJS.jsp"
		})
public class AccountPickerServlet extends BaseServlet {
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);
		final String scriptName = AppHelper.getScriptName(request);
		final String lastInstance = "";
		final StringBuilder builder = new StringBuilder();
		final int mode = AppHelper.getIntParam(request, "rpMode");
		switch (mode) {
			case 1: // fallthrough
			case 2: // fallthrough
			case 3: {
				// Each filter is used only when the request carries a non-null value for it;
				// otherwise it becomes an empty string and adds no condition.
				final String id = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRequestParam(request, "ID") : "";
				final String code = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Code")) ? AppHelper.getRequestParam(request, "Code") : "";
				final String name = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getRequestParam(request, "Name") : "";
				final QueryInfo queryInfo = AppHelper.createPager(request, settings);
				// The pager's hint goes right after SELECT and its limit clause is appended last,
				// so every filter condition lands between the two.
				String sql = "SELECT " + queryInfo.selectHint() + "* FROM `accounts`,`accounttypes` where  `Status`=1 and `accounts`.`AccountType`=`accounttypes`.`TypeID`";
				if (AppHelper.isNotBlank(id)) {
					// The ID is compared as a quoted string after escapeSqlString. For example,
					// the input O'Ne becomes 'O''Ne'.
					sql += " and   `ID` = '" + escapeSqlString(id) + "' ";
				}
				if (AppHelper.isNotBlank(code)) {
					// Code and Name are matched as substrings by wrapping the escaped value in %
					// on both sides.
					sql += " and   `Code` LIKE '%" + escapeSqlString(code) + "%' ";
				}
				if (AppHelper.isNotBlank(name)) {
					sql += " and   `Name` LIKE '%" + escapeSqlString(name) + "%' ";
				}
				final String sqlWithPage = sql + " " + queryInfo.limitClause;
				final ResultSetWrapper rs = db.query(sqlWithPage);
				// sn counts only the rows returned by the paged query. It numbers the Result
				// elements and supplies the totals shown at the end.
				int sn = 0;
				// Mode 1 wraps the rows in a table with the class accountpoptable, which the
				// ga_sAS helpers search for filter inputs. The BaseType column is present but
				// hidden.
				if (mode == 1) {
					AppHelper.appendString(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover accountpoptable\" >" +
							"<thead><tr>" +
							"<th st=\"1\">" + "ID" + "</th>" +
							"<th st=\"0\">" + AppHelper.translate(settings, "Name") + "</th>" +
							"<th st=\"0\">" + AppHelper.translate(settings, "Code") + "</th>" +
							"<th st=\"0\">" + AppHelper.translate(settings, "Type") + "</th>" +
							"<th st=\"0\" class=\"hide\">" + AppHelper.translate(settings, "BaseType") + "</th>" +
							"</tr>" +
							"</thead>" +
							"<tbody>");
				}
				if (mode == 2) { // main result
					// Mode 2 opens the data element with page navigation XML built from the same
					// paged SQL. The element is closed after the totals.
					AppHelper.appendString(builder, "<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo, sqlWithPage));
				}
				while (rs.next()) {
					sn++;
					if (mode == 1) {
						// A click on a row hands it to setSelectedValue_Hide. The class R_
						// followed by the account ID tags each row by its account.
						AppHelper.appendString(builder, "<tr onclick=\"pU.accountpicker.setSelectedValue_Hide(this)\" class=\"link R_" + AppHelper.escapeHtml(rs.getString("ID")) + "\">" +
								"<td>" + AppHelper.escapeHtml(rs.getString("ID")) + "</td>" +
								"<td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td>" +
								"<td>" + AppHelper.escapeHtml(rs.getString("Code")) + "</td>" +
								"<td>" + AppHelper.escapeHtml(rs.getString("TypeName")) + "</td>" +
								"<td class='hide'>" + AppHelper.escapeHtml(rs.getString("BaseType")) + "</td>" +
								"</tr>");
					}
					if (mode == 2) // main result
					{
						// Every value that comes from the database is HTML-escaped before it is
						// placed in an XML attribute. The running sn is the row's sequence number.
						AppHelper.appendString(builder, "<Result SN=\"" + sn + "\" "
								+ "Scriptname" + "=\"" + scriptName + "\" "
								+ "ID" + "=\"" + AppHelper.escapeHtml(rs.getString("ID")) + "\" "
								+ "Type=\"" + AppHelper.escapeHtml(rs.getString("TypeName")) + "\" "
								+ "BaseType=\"" + AppHelper.escapeHtml(rs.getString("BaseType")) + "\" "
								+ "Code" + "=\"" + AppHelper.escapeHtml(rs.getString("Code")) + "\" "
								+ "Name" + "=\"" + AppHelper.escapeHtml(rs.getString("Name")) + "\" "
								+ " \t\t\t\t/>\t");
					}
				}

				if (mode == 1) {
					AppHelper.appendString(builder, "</tbody></table></div>");
					AppHelper.appendString(builder, AppHelper.pageSelectDefault(settings, db, queryInfo, sqlWithPage));
					AppHelper.appendString(builder, AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount(sn)));
				}
				if (mode == 2) {
					AppHelper.appendString(builder, "<Totals TotalAccounts=\" " + AppHelper.formatCount(sn) + "\"/>" + "</data>");
				}
				rs.refreshRows();
			}
			break;
			case 4: // fallthrough
			// Modes 4 and 5 add nothing, so only the wrapper from writeOutput is sent.
			case 5: {
			}
			break;
			default:
				// The popup is registered as accountpicker and searches through Account_PopJS.jsp,
				// which is this servlet.
				AppHelper.popupSearchBox(builder, settings, "accountpicker", "accountpop", "Account_PopJS.jsp");
				AppHelper.appendHiddenField(builder, settings, "ID", AppHelper.translate(settings, settings.getServiceLabel()) + "-ID");
				AppHelper.appendHiddenField(builder, settings, "Code", AppHelper.translate(settings, "Code"));
				AppHelper.appendHiddenField(builder, settings, "Name", AppHelper.translate(settings, "Name"));
				// ga_sAS clears the filters and shows the picker bound to the clicked cell's first
				// input. It then puts the given type into filter input index 3 and fires keyup so
				// the filter applies at once. ga_s_clear resets filter indexes 1 to 3 and leaves
				// index 0 alone.
				AppHelper.appendString(builder, "<script type=\"text/javascript\">"
						+ "function ga_sAS(td,basetype)\n"
						+ "{\n"
						+ "ga_s_clear();"
						+ "pU.accountpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
						+ "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(3).val(basetype).keyup();"
						+ "}\n"
						+ "function ga_s_clear()\n"
						+ "{\n"
						+ "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(1).val('');"
						+ "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(2).val('');"
						+ "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(3).val('');"
						+ "}\n"
						+ "</script>");
				AppHelper.searchFormFooter(builder, settings);

		}
		// The title is the translation of an empty string. The 1 passed with mode selects an
		// output variant that the account mapping page does not use.
		AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), builder, mode, 1);
	}

	// Backslashes are doubled and each single quote is doubled. For example, a\'b becomes a\\''b.
	private static String escapeSqlString(final String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Cust_Pop";
	}
}
