/*
 * Moves a quantity from a stock record into the bin as damaged stock and posts the matching
 * journal entry. renderPage checks the session and module access and then branches on rpMode.
 * Modes 4 and 5 validate the submission, then lower the stock record, insert a new stocks_bin row
 * and post a journal inside one transaction. Modes 1 to 3 do nothing, and any other value renders
 * the transfer form, which posts back with rpMode 4. After a successful commit, the same text is
 * logged as activity and sent as a notification; failures reach the footer buffer.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.SqlQueries;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "StockBinReg", urlPatterns = { "/StockBinReg", "/StockBinReg.jsp" })

public class StockBinRegServlet extends BaseServlet {
	

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings) {


		/* Initialization */

		AppHelper.checkSession(request, response, sessionSettings, dbConnector);
		AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "199", true);
		String servletName = AppHelper.getScriptName(request);
		// query keeps the most recently built SQL so the generic catch can log the statement that
		// was being run when something failed.
		String query = "";
		StringBuilder reply = new StringBuilder();

		/* Default processing */

		int redirectMode = AppHelper.getIntParam(request, "rpMode");


		/* Specific Code */
		switch (redirectMode) {

		case 1:
		case 2:
		case 3:


			break;
		case 4:
		case 5:


			// Validation failures and commit failures are thrown as ConnectionException and end up
			// in the footer buffer; SQLExceptions are logged with the connector's last query
			// instead.
			try {
				AppHelper.prepareSession(request, dbConnector, sessionSettings);

				String SUID = AppHelper.getParamOrEmpty(request, "SUID");
				String Remarks = AppHelper.getParamOrEmpty(request, "Remarks");
				String IsAsset = "0";// Stock moved to the bin is recorded as damaged, not as an asset
				double Qty = AppHelper.getDoubleParam(request, "Qty");

				// SUID must be all digits since it is placed unquoted into the WHERE clause of the
				// stocks UPDATE.
				if (AppHelper.isBlank(SUID) || !SUID.matches("\\d+")) {

					throw new ConnectionException("Stock Record Not Found");
				}
				if (AppHelper.isBlank(Remarks)) {

					throw new ConnectionException("Remarks not provided");
				}
				if (Qty <= 0) {

					throw new ConnectionException("Quantity to be transferred not provided");
				}


				Map<String, String> hl = new HashMap<>();
				if (AppHelper.isNotBlank(SUID)) {
					hl.put("StockID", SUID);
				}
				// Without access right 102, the lookup is limited to the session location, so the
				// transfer only works for stock held there.
				if(!sessionSettings.isAccessAllowed(102))
				{
					hl.put("LocationID", sessionSettings.getLocationId() + "");
				}
				query = "SELECT " + SqlQueries.stockQuery(hl);

				ResultSetWrapper rs2 = dbConnector.query(query);

				if (!rs2.next()) {

					throw new ConnectionException("The Specified Stock Record Not Found");
				}

				// The full requested quantity must be available: with 10 units in stock, Qty 4
				// passes and leaves 6, while Qty 12 is rejected with a message showing both
				// figures.
				if (rs2.getRoundedDouble("UnitsInStock") -

				Qty < 0) {

					throw new ConnectionException("The Specified Stock does not have up to the specified Quantity:" + Qty + " for transfer. It has: "
							+ rs2.getString("UnitsInStock") + " Units");
				}

				// The stock decrement, the bin insert, the journal and the submission record
				// commit together or fail together through commitSafely below.
				dbConnector.beginTransaction();
				query = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + Qty + " " + " WHERE `ID` =" + SUID + " ";
				dbConnector.executeUpdate(query);

				// The bin row copies UnitCostPrice, Currency and ToGCRate from the stock record,
				// keeping the valuation in force at transfer time; its ID comes from seq_next_val
				// and both timestamps are set to the current UTC time.
				query = "INSERT INTO `stocks_bin` set " + "`ID` =seq_next_val('stocks_bin'),"
						+ "`StockID`= '" + SUID + "'" + "," + "`DateTime`=UTC_TIMESTAMP() " + "," + "`DateTime_`=UTC_TIMESTAMP() " + "," + "`Qty`= '" + Qty + "'" + "," + "`UnitCostPrice`='" + rs2.getString("UnitCostPrice") + "'"
								+ "," + "`Currency`='" + rs2.getInt("Currency") + "'" + ", `ToGCRate` ='" + rs2.getString("ToGCRate") + "'" + "," + "`IsAsset` ='" + IsAsset + "'" + ","
								+ "`Remarks`= '" + escapeSqlLiteral(Remarks) + "'" + "," + "`UserID`='" + sessionSettings.getUserId() + "'";
				dbConnector.executeUpdate(query);

				// The new bin row's sequence ID is read back right after the INSERT and serves as
				// the journal's reference ID and in its description.
				int jid = dbConnector.getLastSequenceInsertId();
				// The journal amount is the transferred cost converted by ToGCRate: 4 units at
				// UnitCostPrice 2.50 with ToGCRate 1.2 post 12.0 under type 24.
				AccountingReport.postJournal(request, dbConnector, sessionSettings, jid, 24,
						(Qty * rs2.getRoundedDouble("UnitCostPrice") * rs2.getRoundedDouble("ToGCRate")), AppHelper.currentDateString(), AppHelper.translateWord(sessionSettings, "Damaged Stock Transfered to Bin") + " "
								+ AppHelper.translateWord(sessionSettings, "with") + " ID:" + jid);

				AppHelper.recordSubmission(request, dbConnector, sessionSettings);
				// A false result from commitSafely is turned into an exception carrying the
				// connector's last errors, so nothing after this point runs for a failed transfer.
				if (dbConnector.commitSafely()) {

				} else {

					throw new ConnectionException(dbConnector.getLastErrors());
				}
				// Log Activity 
				// Send Notification

				String body = AppHelper.translateWord(sessionSettings, "Transferred") + " " + Qty + " "+AppHelper.translateWord(sessionSettings, "units")+" " + AppHelper.translateWord(sessionSettings, "of") + " " + rs2.getString("Product")
				+ " " + AppHelper.translateWord(sessionSettings, "from") + " " + AppHelper.translateWord(sessionSettings, "Stock") + " "+AppHelper.translateWord(sessionSettings, "Record")+": " + SUID
				+ " "+AppHelper.translateWord(sessionSettings, "to")+" " + AppHelper.translateWord(sessionSettings, "Bin");
				// The activity log and notification 14 share the translated body, while the header
				// buffer gets an untranslated version of the same message.
				AppHelper.logActivity(request, sessionSettings, dbConnector, body);
				AppHelper.sendNotification(sessionSettings, dbConnector, 14, body);

				sessionSettings.setHeaderBuffer("Transferred: " + Qty
						+ " Units of :" + rs2.getString("Product") + " from Stock Record:" + SUID + " To Bin");




			} catch (SQLException e) {

				AppHelper.logSqlError(dbConnector.getLastQuery(), e, sessionSettings, getServletInfo());
				
			} catch (Exception e) {
				sessionSettings.setFooterBuffer(e.getMessage());
				AppHelper.logDebug(sessionSettings, query);

			}
			break;

		default:
			break;
		}

		//Handle all Actions that need reply or redirect to another reply 
		switch (redirectMode) {
		case 1:
		case 2:
		case 3:

			break;
		case 4:
		case 5:

			AppHelper.appendReply(reply, sessionSettings, null);

			break;
		default:
			// The stock ID is read from the ID parameter and falls back to SUID when ID is blank,
			// so the form opens from links using either name.
			String SUID = AppHelper.getIdParam(request, "ID");

			if (AppHelper.isBlank(SUID)) {
				SUID = AppHelper.getParamOrEmpty(request, "SUID");
			}

			Map<String, String> hl = new HashMap<>();
			hl.put("StockID", SUID);
			if(!sessionSettings.isAccessAllowed(102))
			{
				hl.put("LocationID", sessionSettings.getLocationId() + "");
			}
			query = "SELECT " + SqlQueries.stockQuery(hl);

			ResultSetWrapper rs = dbConnector.query(query);
			rs.next();


			// Access right 243 decides whether the unit cost price row is shown; the selling price
			// row always appears.
			boolean canSeeCP = false;
			if (sessionSettings.isAccessAllowed(243)) {
				canSeeCP = true;
			}
			// The form posts back with rpMode 4, which the first switch handles the same as 5.
			AppHelper.appendHiddenFields(reply, sessionSettings, servletName, "rpMode", "4");

			AppHelper.appendHtml(reply,
					"<div class=\"callout callout-info\">" + sessionSettings.getWareHouseLabel() + " Bin stores Stock that are either Damaged, Spoilt, Un-sellable, "
							+ "to be Repaired, to be returned to Factory/Manufacturer, to be Recycled  etc.</div>");
					

			AppHelper.appendHtml(reply, "<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + sessionSettings.getSupplierLabel()
			+ "</td><td>" + AppHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>" + "<tr><td>" + sessionSettings.getProductLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Product")) + "</td></tr>"
			+ "<tr><td>" + AppHelper.translateText(sessionSettings, "Units In Stock") + "</td><td>" + AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock"), 2) + "</td></tr>"
			+ (canSeeCP ? "<tr><td>" + AppHelper.translateText(sessionSettings, "Unit Cost Price") + "</td><td>" + sessionSettings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " "
			+ AppHelper.formatQuantity(rs.getRoundedDouble("UnitCostPrice"), 2) + "</td></tr>" : "") + "<tr><td>"
			+ AppHelper.translateText(sessionSettings, "Selling Price") + "</td><td>" + sessionSettings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.formatQuantity(rs.getRoundedDouble("SellingPrice"), 2) + "</td></tr>" + "<tr><td>" + sessionSettings.getWareHouseLabel()
			+ "</td><td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>" + "<tr><td>" + sessionSettings.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation"))
			+ "</td></tr>" + "</tbody>" + "</table>");
			AppHelper.appendHtml(reply, "<hr class=\"clear\" width=\"100%\" />");
     	// The stock ID field is named SUID, the parameter the submission branch validates and
     	// uses.
     	AppHelper.appendInputRow(reply, sessionSettings, "SUID", rs.getString("ID"), "Stock ID", servletName + "_ID");

			// Qty and Remarks start empty because each transfer inserts a new bin row rather than
			// editing an existing one.
			AppHelper.appendAmountRow(reply, sessionSettings, "Qty", "", AppHelper.translateText(sessionSettings, "Quantity to transfer"), true);

			AppHelper.appendInputRowWithOptions(reply, sessionSettings, "Remarks", "", AppHelper.translateText(sessionSettings, "Remarks"), null, true,
			new String[] { "rows", "2", "maxlength", "250" });
			
     // The account picker is given 24, the same type passed to postJournal when the transfer is
     // saved.
     AccountingReport.writeAccountPicker(reply, sessionSettings, dbConnector, servletName, 24);

			AppHelper.appendFormFooter(reply, sessionSettings, servletName);
			break;
		}


		// The title and reply are written for every mode, including 1 to 3, where the reply stays
		// empty.
		AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translateText(sessionSettings, "Transfer Stock to "+sessionSettings.getWareHouseLabel() +"  Bin")
		, reply, redirectMode);


	}

	@Override
	public String getServletInfo() {
		return "StockBinReg";
	}

	// Escapes text for use inside single quotes in SQL: backslashes are doubled, single quotes
	// become two single quotes and NUL becomes backslash-zero, so a\b's becomes a\\b''s; other
	// characters pass through.
	private static String escapeSqlLiteral(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("''");
				break;
			case '\0':
				sb.append("\\0");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
