/*
 * Shows an edit form for one bin stock record and saves changes to it, moving any quantity
 * difference between the bin and its parent stock record. renderPage checks the session and module
 * access, then reads rpMode. Values 4 and 5 apply a submitted edit inside a database transaction,
 * values 1 to 3 do nothing, and any other value loads the bin record and renders the form, which
 * posts back with rpMode 5. In every case the built reply is passed to writeOutput together with
 * the mode. Success and failure messages are stored in the session's header and footer buffers.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.SqlQueries;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "StockBinEdit", urlPatterns = { "/StockBinEdit", "/StockBinEdit.jsp" })

public class StockBinEditServlet extends BaseServlet {
	
	

	// @SneakyThrows lets checked exceptions, such as those from the queries in the form branch,
	// leave renderPage without a throws clause; the processing branch catches its own.
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings) {


		/* Initialization */

		AppHelper.checkSession(request, response, sessionSettings, dbConnector);
		AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "199", true);
		String servletName = AppHelper.getScriptName(request);
		// query holds the last SQL text that was built, so the generic catch can log the statement
		// in progress when a step failed.
		String query = "";
		StringBuilder reply = new StringBuilder();

		/* Default processing */

		int redirectMode = AppHelper.getIntParam(request, "rpMode");


		/* Specific Code */
		switch (redirectMode) {

		// Modes 1 to 3 have no processing step here and add no reply content in the second switch.
		case 1:
		case 2:
		case 3:


			break;
		case 4:
		case 5:


			// Any exception in this block stops the edit. SQLExceptions are logged with the
			// connector's last query, and all others, including the validation failures below, put
			// their message in the footer buffer.
			try {
				AppHelper.prepareSession(request, dbConnector, sessionSettings);

				String ID = AppHelper.getParamOrEmpty(request, "ID");
				String Remarks = AppHelper.getParamOrEmpty(request, "Remarks");
				String IsAsset = AppHelper.getParamOrEmpty(request, "IsAsset");
				double Qty = AppHelper.getDoubleParam(request, "Qty");

				// The ID must be all digits because it is later concatenated unquoted into the
				// WHERE clause of the stocks_bin UPDATE.
				if (AppHelper.isBlank(ID) || !ID.matches("\\d+")) {

					throw new ConnectionException("Stock Record Not Found");
				}
				if (AppHelper.isBlank(Remarks)) {

					throw new ConnectionException("Remarks not provided");
				}
				// Zero and negative quantities are rejected, so this form can reduce a bin record
				// but never bring it to zero.
				if (Qty <= 0) {

					throw new ConnectionException("Quantity  not provided");
				}


				Map<String, String> hl = new HashMap<>();
				hl.put("ID", ID);

				// User ID 1 is not limited to a location; every other user only finds bin records
				// at their session location.
				if (sessionSettings.getUserId() != 1) {
					hl.put("LocationID", sessionSettings.getLocationId() + "");
				}
				query = "SELECT " + SqlQueries.stockBinQuery(hl);

				ResultSetWrapper rs2 = dbConnector.query(query);

				if (!rs2.next()) {

					throw new ConnectionException("The Specified Bin Stock Record Not Found");
				}

				// The bin row's StockID links it to its parent stock record, and that lookup is
				// limited to the session location for every user, user 1 included.
				int StockID = rs2.getInt("StockID");
				Map<String, String> p = new HashMap<>();
				if (AppHelper.isValidId(StockID)) {
					p.put("StockID", StockID + "");
				}
				p.put("LocationID", sessionSettings.getLocationId() + "");
				query = "SELECT " + SqlQueries.stockQuery(p);


				ResultSetWrapper rs3 = dbConnector.query(query);

				if (!rs3.next()) {

					throw new ConnectionException("The Specified Stock Record Not Found");
				}

				// AdditionalQty is the change requested for the bin: with 5 units in the bin and
				// Qty 8 it is 3, taken from stock; with Qty 2 it is -3, returned to stock.
				double AdditionalQty = Qty - rs2.getRoundedDouble("Qty");

				// Only an increase is checked against available stock: continuing the example, 3
				// extra units need at least 3 UnitsInStock, while a return of units skips this
				// check.
				if (AdditionalQty > 0 && rs3.getRoundedDouble("UnitsInStock") - (AdditionalQty) < 0) {

					throw new ConnectionException("The Specified Stock does not have up to the specified additional Quantity:" + AdditionalQty + " for transfer. It has: "
							+ rs3.getString("UnitsInStock") + " Units");
				}

				// The stock update, the bin update and the submission record commit together; a
				// failed commit becomes an exception carrying the connector's last errors.
				dbConnector.beginTransaction();

				// When the quantity is unchanged the stock row is left alone, but the bin row
				// below is still rewritten so IsAsset and Remarks can change on their own.
				if (AdditionalQty != 0) {
					// Subtracting a negative AdditionalQty adds units back to stock; DateOfChange
					// takes the date part of the bin record's DateTime rather than the current
					// date.
					query = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-(" + AdditionalQty + ") " + ",`DateOfChange`=date('" + rs2.getString("DateTime") + "')"
					+ " WHERE `ID` =" + StockID + " ";
					
					dbConnector.executeUpdate(query);

				}

				// Adding the same AdditionalQty to the bin's Qty makes it equal to the submitted
				// Qty, mirroring the change made to stock.
				query = "update `stocks_bin` set " + "`Qty`=`Qty`+(" + AdditionalQty + ")" + ",`IsAsset` ='" + escapeSqlLiteral(IsAsset) + "'" + ",`Remarks`= '" + escapeSqlLiteral(Remarks) + "'" + " where `ID`="
				+ ID + "";
				dbConnector.executeUpdate(query);

				AppHelper.recordSubmission(request, dbConnector, sessionSettings);
				if (dbConnector.commitSafely()) {

				} else {

					throw new ConnectionException(dbConnector.getLastErrors());
				}
				// Log Activity 
				AppHelper.logActivity(request, sessionSettings, dbConnector,
                        AppHelper.translateWord(sessionSettings,"Edited") + " " + AppHelper.translateWord(sessionSettings,"Stock") + " " + AppHelper.translateWord(sessionSettings,"in") + " "
                                + AppHelper.translateWord(sessionSettings,"Bin") + " ID:" + ID + " ,"
                                + " " + rs2.getString("Product") + " " + AppHelper.translateWord(sessionSettings,"of") + " " + AppHelper.translateWord(sessionSettings,"Stock") + " " + AppHelper.translateWord(sessionSettings,"Record") + ": " + StockID + "");

				// The header buffer gets an untranslated success message, while the activity log
				// above is built from translated words.
				sessionSettings.setHeaderBuffer("Edited: Stock in Bin ID:" + ID + " , " + rs2.getString("Product") + " of  Stock Record:" + StockID + "");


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


			// The form is built outside the try, so a missing record throws ConnectionException
			// out of renderPage instead of filling the footer buffer.
			String ID = AppHelper.getIdParam(request, "ID");

			Map<String, String> hl = new HashMap<>();
			hl.put("ID", ID);
			if (sessionSettings.getUserId() != 1) {
				hl.put("LocationID", sessionSettings.getLocationId() + "");
			}
			query = "SELECT " + SqlQueries.stockBinQuery(hl);

			ResultSetWrapper rs1 = dbConnector.query(query);

			if (!rs1.next() || AppHelper.isBlank(rs1.getString("ID"))) {

				throw new ConnectionException("The Specified Bin Stock Record Not Found");
			}

			// The form posts back with rpMode 5, which the first switch treats the same as 4.
			AppHelper.appendHiddenFields(reply, sessionSettings, servletName, "rpMode", "5");

			AppHelper.appendHtml(reply, "<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + AppHelper.translateText(sessionSettings, "Stock ID") + "</td><td>"
			+ rs1.getString("StockID") + "</td></tr>" + "<tr><td>" + sessionSettings.getProductLabel() + "</td><td>" + AppHelper.escapeHtml(rs1.getString("Product")) + "</td></tr>" + "<tr><td>"
			+ sessionSettings.getSupplierLabel() + "</td><td>" + AppHelper.escapeHtml(rs1.getString("Supplier")) + "</td></tr>" + "<tr><td>" + sessionSettings.getWareHouseLabel() + "</td><td>"
			+ AppHelper.escapeHtml(rs1.getString("WareHouse")) + "</td></tr>" + "<tr><td>" + sessionSettings.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(rs1.getString("OfficeLocation")) + "</td></tr>"
			+ "</tbody>" + "</table>");

			String isAssetInputYes = "";
			String isAssetInputNo = "";
			// Exactly one radio button is pre-checked: Is Asset when the stored IsAsset is 1, Is
			// Liability for any other value.
			if (rs1.getInt("IsAsset") == 1) {

				isAssetInputYes = "checked";
			} else {

				isAssetInputNo = "checked";
			}

			AppHelper.appendHtml(reply, "      <hr class=\"clear\" width=\"100%\" />\n");
			AppHelper.appendInputRow(reply, sessionSettings, "ID", rs1.getString("ID"), "Record ID", servletName + "_ID");
			// The current bin quantity is pre-filled, so submitting it unchanged gives an
			// AdditionalQty of 0 and leaves stock untouched.
			AppHelper.appendAmountRow(reply, sessionSettings, "Qty", AppHelper.formatQuantity(rs1.getRoundedDouble("Qty"), 2), AppHelper.translateText(sessionSettings, "Quantity to transfer"), true);
			AppHelper.appendFieldRow(reply, sessionSettings, "Stock Value",
			"     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\" value=\"1\" " + isAssetInputYes + " />Is Asset(Can still be sold later)\n" + "     <br/>\n"
			+ "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\"  value=\"0\" " + isAssetInputNo + " />Is Liability(Totally Damaged)\n");
			AppHelper.appendInputRowWithOptions(reply, sessionSettings, "Remarks", rs1.getString("Remarks"), AppHelper.translateText(sessionSettings, "Remarks"), null,
			true, new String[] { "rows", "2", "maxlength", "250" });


			AppHelper.appendFormFooter(reply, sessionSettings, servletName);
			break;
		}


		// The title and reply are written for every mode, including 1 to 3, where the reply stays
		// empty.
		AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translateText(sessionSettings, "Edit") + " " + sessionSettings.getWareHouseLabel() + "  " + AppHelper.translateText(sessionSettings, "Bin Stock Item")
		, reply, redirectMode);


	}

	@Override
	public String getServletInfo() {
		return "StockBinEdit";
	}

	// Prepares text for a single-quoted SQL literal: each backslash is doubled, each single quote
	// becomes two single quotes and each NUL character becomes backslash-zero, so it's becomes
	// it''s; all other characters are copied unchanged.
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
