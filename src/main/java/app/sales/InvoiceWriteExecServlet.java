/*
 * Marks one unsupplied invoice as supplied and takes each of its item quantities out of stock
 * inside a single database transaction. The invoice row is read with a lock and must belong to the
 * user's location. Its Supplied flag is then set. Each productsitems row is checked against
 * current stock, deducted, and may trigger a re-order notification. Any thrown error stops the
 * work before commitSafely runs, and its message goes to the footer and to the database error
 * message. On success, the activity log, a notification and the header buffer all receive the same
 * notice. Output is written afterwards on every path.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

/**
 * Servlet implementation class InvoiceWriteExecServlet
 */
@WebServlet(name = "Sales_InvoiceWritesupp", urlPatterns = { "/Sales_InvoiceWritesupp", "/Sales_InvoiceWritesupp.jsp" })
public class InvoiceWriteExecServlet extends BaseServlet {

	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db,
			final SessionSettings settings) {
		// The session is checked at level 1, and access to modules "192,193" is checked, before
		// any database work starts.
		AppHelper.checkSession(request, response, settings, db, 1);
		AppHelper.checkModuleAccess2(request, settings, db, "192,193", true);
		final String baseUrl = AppHelper.getScriptName(request);

		String message = "";

		final StringBuilder headerBuffer = new StringBuilder();
		final int rpMode = 5;
		try {

			// Because the ID is read as an int, only a number is concatenated into the SQL below.
			final int invoiceId = AppHelper.getAbsIntParam(request, "ID");
			db.beginTransaction();
			// FOR UPDATE locks the selected row until the transaction ends. A concurrent request
			// for the same invoice waits and then finds Supplied already set to 1, so it fails
			// with the not-found message.
			final ResultSetWrapper rs = db
					.query("select * from `invoice` where `Supplied`=0 and `ID`= " + invoiceId + " for update");
			if (!rs.next()) {
				throw new ConnectionException("The Specified Record record not found or has already been supplied");
			}
			// An invoice created at another location is rejected, whatever locations the user may
			// otherwise reach.
			if (rs.getInt("LocationID") != settings.getLocationId()) {
				throw new ConnectionException(
						"The Specified Record was not created  in your " + settings.getOfficeLocationLabel() + "");
			}

			final String invoiceID = rs.getString("ID");
			final String customerID = rs.getString("CustomerID");

			// The flag is set before the items are processed. If any later stock check throws,
			// control never reaches the commit.
			db.executeUpdate("update  `invoice` set `Supplied`=1 where `ID`=" + invoiceID);

			final ResultSetWrapper rsI = db.query("select * from `productsitems` where `InvoiceID`=" + invoiceID);

			while (rsI.next()) {
				final Map<String, String> params = new HashMap<String, String>();
				params.put("StockID", rsI.getString("StockID"));
				params.put("LocationID", settings.getLocationId() + "");
				// Stock is looked up through stockQuery, filtered by the item's StockID and the
				// user's location. A missing row aborts the whole operation.
				final ResultSetWrapper rsS = db.query("SELECT " + DefaultReport.stockQuery(params));
				if (!rsS.next()) {
					throw new ConnectionException("The Specified Stock Record Not Found");
				} else if (rsS.getRoundedDouble("UnitsInStock") - AppHelper.parseDoubleSafe(rsI.getString("Qty")) < 0) {
					throw new ConnectionException("The Specified Stock ID: " + rsS.getInt("ID") + " "
							+ settings.getProductLabel() + ": " + rsS.getString("Product") + " in "
							+ settings.getWareHouseLabel() + ": " + rsS.getString("WareHouse")
							+ " does not have up to the specified" + " Quantity:" + rsI.getString("Qty") + ". It has: "
							+ rsS.getString("UnitsInStock") + " Units");
				}
				// The Qty text is placed directly into the SQL subtraction, and LastSoldDate is
				// set to the database's current UTC date.
				db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + rsI.getString("Qty") + " "
						+ ",`LastSoldDate`=UTC_DATE()" + " WHERE `ID` =" + rsI.getString("StockID") + " ");
				// The balance is worked out from the value read before the update, so it equals
				// the new stock level. For example, 10 − 4 = 6, and with a ReOderLevel of 8,
				// notification 41 is sent. A balance equal to the level sends nothing.
				final double EntryBalance = rsS.getRoundedDouble("UnitsInStock")
						- AppHelper.parseDoubleSafe(rsI.getString("Qty"));
				if (EntryBalance < rsS.getInt("ReOderLevel")) {
					AppHelper.sendNotification(settings, db, 41,
							"Units in stock:" + EntryBalance + " of Stock-ID:" + rsS.getInt("ID") + " "
									+ settings.getProductLabel() + ": " + rsS.getString("Product") + " in "
									+ settings.getWareHouseLabel() + ": " + rsS.getString("WareHouse") + " "
									+ " is now below re-order level:" + rsS.getInt("ReOderLevel"));
				}

			}

			// The submission is logged inside the open transaction, before the commit.
			AppHelper.logSubmission(request, db, settings);
			// When commitSafely returns false, the collected database errors become the exception
			// message and end up in the footer.
			if (!db.commitSafely()) {
				throw new ConnectionException(db.getLastErrors());
			} else {
				// Each word is translated separately. Untranslated, the notice reads like "Invoice
				// with ID:12 for Customer: 7 Marked Supplied".
				final String Notif = AppHelper.translateWord(settings, settings.getInvoiceLabel()) + " "
						+ AppHelper.translateWord(settings, "with") + " ID:" + invoiceID + " "
						+ AppHelper.translateWord(settings, "for") + " "
						+ AppHelper.translateWord(settings, settings.getCustomerLabel()) + ": " + customerID + " "
						+ AppHelper.translateWord(settings, "Marked") + " "
						+ AppHelper.translateWord(settings, "Supplied");
				AppHelper.logActivity(request, settings, db, Notif);
				// send notification
				AppHelper.sendNotification(settings, db, 4, Notif);
				settings.setHeaderBuffer(Notif);
			}
			rsI.refreshRows();

		} catch (final SQLException s) {
			// SQL errors are logged with the last query and the servlet name. Other exceptions set
			// the footer and the database error message instead.
			AppHelper.logSqlError(db.getLastQuery(), s, settings, getServletInfo());
		} catch (final Exception ex) {
			settings.setFooterBuffer(ex.getMessage());
			db.setErrorMessage(ex.getMessage());

		}

		// The message is still empty and the local header buffer holds nothing. The fixed rpMode 5
		// is passed on.
		AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, message), headerBuffer,
				rpMode);
	}

	/**
	 * @see Servlet#getServletInfo()
	 */
	public String getServletInfo() {
		return "Sales_InvoiceWriteexec";
	}

}
