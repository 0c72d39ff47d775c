/*
 * Changes the unit cost price of a raw-material stock record and posts the resulting value
 * difference to the ledger. The rpMode parameter chooses the branch. Modes 4 and 5 check the CSRF
 * token, reload the stock row, update either that row or every stock row of its material inside a
 * transaction, post a type-29 journal entry and commit, then optionally update the material's
 * default price. Modes 1 to 3 add nothing to the page. Any other value renders the edit form,
 * whose hidden rpMode of 5 sends the submission back to the save branch. Every branch ends in one
 * writeOutput call with the collected HTML.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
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

@WebServlet(name = "RawM_StockPriceEdit3", urlPatterns = { "/RawM_StockPriceEdit3", "/RawM_StockPriceEdit3.jsp" })
public class RawMaterialStockPriceEdit extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {

		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request, settings, db, "125", true);

		final String app = AppHelper.getScriptName(request);
		String sql = "";

		StringBuilder out = new StringBuilder();

		ResultSetWrapper stockRecord;
		Map<String, String> bucket;
		String materialId, stockID;
		double toGCRate, remTotalPrice, remUnitCost;

		int rpMode = AppHelper.getIntParam(request, "rpMode");

		// Modes 1, 2 and 3 fall straight through to the final page write with an empty body.
		switch (rpMode) {
		case 1:
		case 2:
		case 3: {
			break;
		}
		case 4:
		case 5: {

			try {
				// Validate the CSRF token
				AppHelper.checkCsrfToken(request, db, settings);

				// The posted ToGCRate and MaterialID are read here but replaced by the stock
				// record's own values once the lookup succeeds. Only SUID, NewPrice,
				// UpdateMaterial and saveoption actually steer the save.
				toGCRate = AppHelper.getDoubleParam(request, "ToGCRate");
				int stockNo = AppHelper.getIntValue(request, "SUID");
				remUnitCost = AppHelper.getDoubleParam(request, "NewPrice");
				materialId = AppHelper.getStringParam(request, "MaterialID");

				// isUpdate stays 0 when the UpdateMaterial parameter is absent, so the
				// default-price step is skipped.
				int isUpdate = 0;
				if (AppHelper.isNotNullString(AppHelper.getRequestParam(request, "UpdateMaterial"))) {
					isUpdate = AppHelper.getIntValue(request, "UpdateMaterial");
				}

				if (AppHelper.isEmptyObject(stockNo)) {
					throw new ConnectionException("Stock Record Not Found");
				}
				if (AppHelper.isEmptyObject(remUnitCost)) {
					throw new ConnectionException("New Price not provided");
				}

				bucket = new HashMap<String, String>();
				bucket.put("StockID", stockNo + "");
				// Without access code 130, the lookup is restricted to the session's own location.
				// A stock ID from another location is then reported as not found.
				if (!settings.isAccessAllowed(130)) {
					bucket.put("LocationID", "" + settings.getLocationId());
				}// end if

				sql = "SELECT " + DefaultReport.buildRawmStocksQuery(bucket);
				stockRecord = db.query(sql);

				// Both an empty result and a row with a blank ID count as not found. The rows are
				// released before throwing.
				if (!stockRecord.next() || AppHelper.isBlank(stockRecord.getString("ID"))) {
					stockRecord.refreshRows();
					throw new ConnectionException("The Specified Stock Record Not Found");
				}
				toGCRate = stockRecord.getDouble("ToGCRate");
				materialId = stockRecord.getString("RID");

				// Begin a Transaction
				remTotalPrice = 0;
				db.beginTransaction();

				// Updating all rows of the material needs both saveoption=1 and access code 130.
				// Otherwise only the single stock row is changed.
				if ((AppHelper.getIntValue(request, "saveoption") == 1) && settings.isAccessAllowed(130)) {

					// The material ID is written into the SQL, so only a number is accepted
					if (materialId == null || !materialId.matches("-?\\d+")) {
						throw new ConnectionException("Invalid Material ID");
					}

					sql = "UPDATE `stocks_rawm` SET `UnitCostPrice` = " + remUnitCost + " " + " WHERE `RID` ="
							+ materialId + " ";

					// The difference is summed before the UPDATE runs at the executeUpdate call,
					// so it still reads the old prices. For example, old price 10, new price 8, 50
					// units and rate 1 give (10-8)*50*1 = 100.
					ResultSetWrapper temp2 = db.query("select sum( (`UnitCostPrice`-" + remUnitCost
							+ ")*UnitsInStock*ToGCRate) as `Diff` from `stocks_rawm` where `RID` =" + materialId + " ");
					temp2.next();
					remTotalPrice = temp2.getRoundedDouble("Diff");
					temp2.refreshRows();

				} else {

					sql = "UPDATE `stocks_rawm` SET `UnitCostPrice` = " + remUnitCost + " " + " WHERE `ID` ="
							+ stockNo + " ";
					// This is the single-row difference, for example (12.5-10)*40 units*2 = 200. A
					// price increase gives a negative amount.
					remTotalPrice = (stockRecord.getRoundedDouble("UnitCostPrice") - remUnitCost)
							* stockRecord.getRoundedDouble("UnitsInStock") * toGCRate;
				}// end else

				db.executeUpdate(sql);
				// The journal entry is posted inside the same transaction as the price update,
				// keyed by the stock ID with type 29 and today's date.
				AccountingReport.postJournal(request, db, settings, stockNo, 29, remTotalPrice,
						AppHelper.currentDate(),
						AppHelper.translateText(settings, "Change of " + settings.getMaterialLabel() + "-Inventory Cost Price")
								+ " " + AppHelper.translateText(settings, "with") + " Stock-ID:" + stockNo);

				AppHelper.recordChange(request, db, settings);

				// A failed commit is turned into an exception, so the catch below rolls the
				// transaction back and shows the errors.
				if (!db.commitSafely()) {
					throw new ConnectionException(db.getLastErrors());
				}

				// Update the default cost price of the material in the material table
				if (isUpdate == 1) {

					if (materialId == null || !materialId.matches("-?\\d+")) {
						throw new ConnectionException("Invalid Material ID");
					}

					// Convert Back to Global Currency using the ToGCRate -> Global Currency
					sql = "update `rawmaterials` set `Price`='" + (remUnitCost * toGCRate)
							+ "' " + " where `ID`=" + materialId;
					db.executeUpdate(sql);
				}// end if

				AppHelper.logActivity(request, settings, db,
						AppHelper.translateText(settings, "Changed") + " " + AppHelper.translateText(settings, "Cost") + " "
								+ AppHelper.translateText(settings, "Price") + " " + AppHelper.translateText(settings, "of") + " "
								+ AppHelper.translateText(settings, "Stock") + " ID: " + stockNo + " "
								+ AppHelper.translateText(settings, "to") + " :" + remUnitCost);

				// The success message is set only when every step above completed without
				// throwing.
				settings.setHeaderBuffer(
						"Cost Price of " + settings.getMaterialLabel() + " Stock-ID: " + stockNo + " has been changed to :" + remUnitCost);

				stockRecord.refreshRows();

			} catch (SQLException sqx) {
				AppHelper.logSqlError(db.getLastQuery(), sqx, settings, getServletInfo());
				db.rollbackSafely(getServletInfo());
			} catch (Exception nfx) {

				settings.setFooterBuffer(nfx.getMessage());
				AppHelper.logDebug(settings, (Object) sql);
				db.rollbackSafely(getServletInfo());
			}

			AppHelper.appendReply(out, settings, null);
			break;
		}

		default: {
			// ID takes precedence, and SUID is the fallback. If both are blank, no StockID filter
			// is set and the form shows the first row the query returns.
			stockID = AppHelper.getIdParam(request, "ID");
			if (AppHelper.isBlank(stockID)) {
				stockID = AppHelper.getIdParam(request, "SUID");
			}

			bucket = new HashMap<String, String>();
			if (AppHelper.isNotBlank(stockID)) {
				bucket.put("StockID", stockID);
			}
			if (!settings.isAccessAllowed(130)) {
				bucket.put("LocationID", "" + settings.getLocationId());
			}

			stockRecord = db.query("SELECT " + DefaultReport.buildRawmStocksQuery(bucket));

			if (!stockRecord.next()) {

				settings.setFooterBuffer("The Specified Stock Record Not Found");
				stockRecord.refreshRows();
				break;
			}

			// The hidden rpMode of 5 routes the form submission to the save branch.
			AppHelper.appendHiddenFields(out, settings, app, new String[] { "rpMode", "5" });
			AppHelper.appendHtml(out,
					"<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + settings.getSupplierLabel()
							+ "</td><td>" + AppHelper.escapeHtml(stockRecord.getString("Supplier")) + "</td></tr>" + "<tr><td>"
							+ settings.getMaterialLabel() + "</td><td>" + AppHelper.escapeHtml(stockRecord.getString("RawMaterial"))
							+ "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Units In Stock")
							+ "</td><td>" + AppHelper.formatQuantity(stockRecord.getRoundedDouble("UnitsInStock"),
									stockRecord.getString("Measure"))
							+ "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Unit Cost Price") + "</td><td>"
							+ settings.getCurrencyHtmlEntityAt(stockRecord.getInt("Currency")) + " "
							+ AppHelper.formatPrice(stockRecord.getRoundedDouble("UnitCostPrice"), 2)
							+ "</td></tr>" + "<tr><td>" + settings.getWareHouseLabel() + "</td><td>"
							+ AppHelper.escapeHtml(stockRecord.getString("WareHouse")) + "</td></tr>" + "<tr><td>"
							+ settings.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(stockRecord.getString("OfficeLocation"))
							+ "</td></tr>" + "</tbody>" + "</table>");

			AppHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\" />");

			// ToGCRate is sent as a hidden field; on submit the journal amount and the
			// default-price conversion use the stock record's own rate.
			AppHelper.appendHiddenField(out, settings, "ToGCRate", stockRecord.getString("ToGCRate"), new String[0]);
			AppHelper.appendLabeledField(out, settings, "SUID", stockRecord.getString("ID"), "Stock ID", app + "_ID");
			AppHelper.appendLabeledField(out, settings, "MaterialID", stockRecord.getString("RID"), "Material ID",
					app + "_RID");

			AppHelper.appendAmountInput(out, settings, "NewPrice", AppHelper.formatPrice(stockRecord.getRoundedDouble("UnitCostPrice"), 2),
					settings.getCurrencyHtmlEntityAt(stockRecord.getInt("Currency")),
					AppHelper.translate(settings, "New Cost Price"), true, app, new String[] { "id", app + "NewPrice" });

			// The all-rows option is offered only with access code 130, the same code the save
			// branch checks.
			if (settings.isAccessAllowed(130)) {
				AppHelper.appendToggleCheckbox(out, settings, "saveoption", "1", "0", false,
						AppHelper.translate(settings, "Update Cost Price for all Stock-Items of this") + " "
								+ settings.getMaterialLabel() + " " + AppHelper.translate(settings, "in all") + " "
								+ settings.getWareHouseLabel(),
						null, new String[0]);
			}// end if

			// The default-price checkbox starts checked only when getMultiOfficeLocation returns
			// 0.
			AppHelper.appendToggleCheckbox(out, settings, "UpdateMaterial", "1", "0",
					settings.getMultiOfficeLocation() == 0,
					AppHelper.translate(settings, "Update the") + " " + settings.getMaterialLabel() + "'s "
							+ AppHelper.translate(settings, "default Cost Price"),
					null, new String[0]);

			// The account picker uses journal type 29, the same type the save branch posts.
			AccountingReport.writeAccountPicker(out, settings, db, app, 29);
			AppHelper.writeFormFooter(out, settings, app);

			break;
		}

		}// end switch

		// A single output call serves every branch and receives rpMode.
		AppHelper.writeOutput(request, response, db, settings,
				AppHelper.translate(settings, "Change") + " " + settings.getMaterialLabel() + " "
						+ AppHelper.translate(settings, "Stock Cost Price"),
				out, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "RawM_StockPriceEdit3";
	}
}
