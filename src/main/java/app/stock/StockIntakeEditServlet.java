/*
 * Shows a form for editing one stock-intake line and applies the changes submitted from it. With
 * rpMode 4 or 5 it validates the posted fields and re-reads the intake through the same
 * editable-record query the form uses. Inside one transaction it then adjusts the matching stocks
 * row, the batch header, the intake line and its journal amount, and only after commit logs,
 * notifies and reports success. Modes 1 to 3 add no content. Any other mode loads the record and
 * renders the form, whose hidden rpMode of 5 sends the submit back to the update path.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

@WebServlet(name = "StockIntakeEdit", urlPatterns = {"/StockIntakeEdit","/StockIntakeEdit.jsp"})
public class StockIntakeEditServlet extends BaseServlet {

	@Override
	public void renderPage(
			HttpServletRequest request,
			HttpServletResponse response,
			DbConnector c,
			SessionSettings s) {
		AppHelper.checkSession(request, response, s, c);
		AppHelper.checkModuleAccess(request, s, c, "184", true);
		String scriptName = AppHelper.getScriptName(request);
		String reply = "";
		int rpMode;
		StringBuilder sb = new StringBuilder();
		rpMode = AppHelper.getIntParam(request, "rpMode");
		String isProduction = "";
		// Modes 1 to 3 fall straight through to writeOutput with an empty body.
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:
			///update stock
			try {
				// The token check is the first step of the update path, before any parameter is
				// read or any row touched.
				AppHelper.checkCsrfToken(request, c, s);
				String theID = AppHelper.getParamString(request, "BatchID");
				String suID = AppHelper.getParamString(request, "SUID");
				String supplierID = AppHelper.getParamString(request, "SupplierID");
				String date = AppHelper.getDateParam(request, s, "DatePurchased");
				double qtyPurchased = AppHelper.getDoubleParam(request, "Qty");
				double costPrice = AppHelper.getDoubleParam(request, "UnitCostPrice");
				double sellingPrice = AppHelper.getDoubleParam(request, "SellingPrice");
				int currency = AppHelper.readIntParam(request, "Currency");
				// Currency is read as an int first, but the raw parameter is tested as well, so a
				// missing currency is rejected instead of going ahead with whatever readIntParam
				// yields for it.
				if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
					throw new ConnectionException("Transaction Currency  not provided");
				}
				// The rate parameter name is built from the chosen currency, so currency 3 reads
				// ToGCRate3.
				double rate = AppHelper.getDoubleParam(request, "ToGCRate" + currency);
				if (AppHelper.isBlank(supplierID)) {
					throw new ConnectionException(
							"" + s.getSupplierLabel()
							+ "  not provided");
				}
				if (AppHelper.isEmptyObject(rate)) {
					throw new ConnectionException(
							"Conversion rate from Transaction's Currency to " + s.getOfficeLabel()
							+ " Currency  not provided");
				}
				// A zero in any of the three amounts rejects the submit; this check does not
				// reject negative values.
				if ((qtyPurchased == 0 || costPrice == 0 || sellingPrice == 0)) {
					throw new ConnectionException(
							"Either Qty Purchased or Unit Cost Price or Selling Price not provided");
				}
				// Blank IDs pass this check; only non-blank text that is not an integer is
				// rejected.
				if (isUnsafeId(theID) || isUnsafeId(suID) || isUnsafeId(supplierID)) {
					throw new ConnectionException("Invalid ID");
				}
				///validate if authorised to edit 
				Map<String, String> m = new HashMap<String, String>();
				if (AppHelper.isNotBlank(suID)) {
					m.put("ID", suID);
				}
				// Users without access code 90 or 92 are limited to their own location, so a
				// record elsewhere is reported as not found.
				if (!s.hasAccess("90,92")) {
					m.put("LocationID", s.getLocationId() + "");
				}
				// Editable=1 together with the StockIntakeEditLimit setting (zero if unset)
				// restricts the match to records that may still be edited.
				m.put("Editable", "1");
				ResultSetWrapper rs = c.query("SELECT " + DefaultReport.defaultStockIntakeItemQuery(s.getSettingOrZero("StockIntakeEditLimit"), m));
				// The matched row supplies ProductID, WareHouseID, the previous Qty and
				// DateRegistered, all used below.
				if (rs.next()) {
					//sanity checks successful
				} else {
					throw new ConnectionException(
							"Stock-" + s.getIntakeLabel()
							+ " record:" + suID
							+ " not found or its no longer editable");
				}
				// The transaction starts only after validation, so the three UPDATEs, the journal
				// change and the submission record commit together.
				c.beginTransaction();
				int stockID = 0;
				int isLastSID = 0;
				// The stock row is located by the intake's product and warehouse, not by an ID
				// from the request.
				ResultSetWrapper rs_ = c.query("select * from `stocks` where `PID`=" + rs.getInt("ProductID") + " and `WID`=" + rs.getInt("WareHouseID") + " ");
				if (rs_.next()) {
					stockID = rs_.getInt("ID");
					// Only when this intake is the stock row's LastSID are its cost, price,
					// currency, rate, date and supplier overwritten below; otherwise only the unit
					// count changes.
					if (AppHelper.isLastSid(suID, rs_.getString("LastSID"))) {
						////proceed as there was no later change for that
						isLastSID = 1;
					}
				} else {
					throw new ConnectionException("The Associated Stock Record Not Found");
				}
				double prevQty = rs.getDoubleValue("Qty");
				double unitsInStock = rs_.getDoubleValue("UnitsInStock");
				double diff = 0;
				final int CHG_TYPE_NONE = 1;
				final int CHG_TYPE_INCREASE = 2;
				final int CHG_TYPE_DECREASE = 3;
				// Example: previous Qty 10, new Qty 7, 20 units in stock gives a decrease, diff 3,
				// units 17, then diff -3. With only 2 units in stock the result is -1 and the edit
				// fails, reporting 1 unit sold.
				int chgType = CHG_TYPE_NONE;
				if (qtyPurchased > prevQty) {
					chgType = CHG_TYPE_INCREASE;
				} else if (qtyPurchased < prevQty) {
					chgType = CHG_TYPE_DECREASE;
				}
				switch (chgType) {
				case CHG_TYPE_INCREASE:
					unitsInStock += (qtyPurchased - prevQty);
					diff = (qtyPurchased - prevQty);
					break;
				case CHG_TYPE_DECREASE:
					diff = prevQty - qtyPurchased;
					unitsInStock -= diff;
					// Negating diff lets one UnitsInStock+(diff) expression serve both increases
					// and decreases.
					diff = -diff;
					if (unitsInStock < 0) {
						throw new Exception(
								"\nREASON\n "
								+ Math.abs(unitsInStock)
								+ " unit(s) of the product registerd by this stock-intake has been sold and thus stockintake can not be Updated"
						);
					}
					break;
				// Equal quantities leave diff at 0, so the UPDATE adds nothing to UnitsInStock.
				case CHG_TYPE_NONE:
				default:

				}
				// The change is applied in SQL to the stored count; the locally computed
				// unitsInStock serves only the negative-stock check.
				String updateSQL = "UPDATE `stocks` SET `UnitsInStock` =`UnitsInStock`+(" + diff + ")," + "`DateOfChange`=date('" + rs.getString("DateRegistered") + "'),";
				if (isLastSID == 1) {
					updateSQL
							+= "`UnitCostPrice` = " + costPrice + "," + "`SellingPrice` = " + sellingPrice + "," + "`Currency` = '" + currency + "'," + "`ToGCRate` = " + rate + "," + "`LastStockDate` = '" + date + "'," + "`SupplierID` = " + supplierID
							+ " ";//no comma 
				} //or just update #units in stock
				// Removes the comma that is left after DateOfChange when the price fields are not
				// appended.
				updateSQL = AppHelper.trimTrailingComma(updateSQL, ',');
				///apply all updates		
				c.execute(
						updateSQL
						+ " WHERE `ID` =" + stockID + " ");
				// The batch header row is keyed by ID_ and matched with the posted BatchID.
				c.execute("UPDATE `stockintakes_b` SET `SupplierID` = " + supplierID + "," + "`DatePurchased` = '" + date + "'," + "`Currency` = '" + currency + "'," + "`ToGCRate` = " + rate + "" + " WHERE `ID_` =" + theID + " ");
				c.execute("UPDATE `stockintakes` SET `Qty` = " + qtyPurchased + "," + "`UnitCostPrice` = " + costPrice + "," + "`SellingPrice` = " + sellingPrice + "" + " WHERE `ID` =" + suID + " ");

				// The journal amount is recomputed in full from the new values, e.g. Qty 10 × unit
				// cost 2.50 × rate 1.2 = 30.
				AccountingReport.updateJournalAmount(c, s, AppHelper.parseIntValue(suID), 15, qtyPurchased * costPrice * rate, date);
				AppHelper.recordSubmission(request, c, s);
				// Logging, notification and the success message happen only once commit reports
				// success; a failed commit becomes an error from getLastError.
				if (c.commitTransaction()) {
					AppHelper.logActivity(request, s, c,
							AppHelper.translateLabel(s, "Updated")
							+ " " + AppHelper.translateLabel(s, "Stock")
							+ " " + s.getIntakeLabel()
							+ " " + AppHelper.translateLabel(s, "with") + " ID:" + suID);
					AppHelper.sendNotification(s, c, 11,
							AppHelper.translateLabel(s, "Updated")
							+ " " + AppHelper.translateLabel(s, "Stock")
							+ " " + s.getIntakeLabel()
							+ " " + AppHelper.translateLabel(s, "with") + " ID:" + suID);
					s.addMessage("Stock-" + s.getIntakeLabel() + " with ID: '" + suID + "'  Updated");
					rs.release();
				} else {
					throw new ConnectionException(c.getLastError());
				}
			} catch (SQLException sqlE) {
				// SQL errors are logged with the last query; any other exception, including each
				// validation message above, becomes a session error, and both paths still reach
				// appendReply.
				AppHelper.logSqlErrorNamed(c.getLastQuery(), sqlE, s, getServletInfo());
			} catch (Exception rx) {
				s.addError(rx.getMessage());
			}
			AppHelper.appendReply(sb, s, null);
			break;
		default:
			// The form can be opened with either ID or SUID; ID wins when both are given.
			String id = AppHelper.getStringParam(request, "ID");
			if (AppHelper.isBlank(id)) {
				id = AppHelper.getParamString(request, "SUID");
			}
			Map<String, String> m = new HashMap<String, String>();
			m.put("ID", id);
			if (!s.hasAccess("90,92")) {
				m.put("LocationID", s.getLocationId() + "");
			}
			m.put("Editable", "1");
			ResultSetWrapper rs = c.query("SELECT " + DefaultReport.defaultStockIntakeItemQuery(s.getSettingOrZero("StockIntakeEditLimit"), m));
			if (rs.next()) {
				String doNotUpdateProduction = "";
				String pPrice = "";
				// For production intakes the labels read Produced instead of Purchased and the
				// page title gains a production suffix.
				if (rs.getInt("isProduction") == 1) {
					doNotUpdateProduction = "display:none;";
				}
				if (rs.getInt("isProduction") == 1) {
					pPrice = AppHelper.translateWord(s, "Produced");
				} else {
					pPrice = AppHelper.translateWord(s, "Purchased");
				}
				if (rs.getInt("isProduction") == 1) {
					isProduction += " (" + s.getProductLabel() + " " + AppHelper.translateWord(s, "Production") + ") ";
				}

				// The hidden rpMode of 5 routes the form's submit into the update branch.
				AppHelper.appendHiddenFields(sb, s, scriptName, "rpMode", "5");
				AppHelper.appendHtml(sb,
						"<div class=\"callout callout-info \">"
						+ AppHelper.translateWord(s, "If you registered the stock to a wrong product, then you may have to delete the Stock-" + s.getIntakeLabel() + " it self")
						+ "\n"
						+ "<br/>"
						+ AppHelper.translateWord(s, "If you registered the stock to a wrong") + " " + s.getWarehouseLabel() + ", "
						+ AppHelper.translateWord(s, "then you may have to delete the Stock-" + s.getIntakeLabel() + " it self")
						+ "</div>");
				AppHelper.appendFormRow(sb, s, "SUID",
						rs.getString("ID"),
						AppHelper.translateWord(s, "Stock-Intake") + " ID"
				);
				AppHelper.appendFormRow(sb, s, "BatchID",
						rs.getString("BatchID"),
						AppHelper.translateWord(s, "Batch") + " ID"
				);
				AppHelper.appendFormRow(sb, s, "BatchRefNo",
						rs.getString("BatchRefNo"),
						AppHelper.translateWord(s, "Batch/Ref-No")
				);

				// The shown date combines DatePurchased with the registration time, in the
				// session's time zone.
				AppHelper.appendDateRow(sb, s, "DatePurchased",
						AppHelper.dateValueWithZone(s.timeZone, rs.getString("DatePurchased"), rs.getString("DateRegistered_")),
						AppHelper.dateLabelWithZone(s.timeZone, rs.getString("DateRegistered_")),
						AppHelper.translateWord(s, "Date") + " " + pPrice,
						true);
				AppHelper.appendSupplierPicker(sb, s, "supplierpicker",
						"SupplierID",
						rs.getString("SupplierID"),
						s.getSupplierLabel(),
						rs.getString("Supplier")
				);
				AppHelper.appendFormRow(sb, s, "ProductID",
						rs.getString("ProductID"),
						s.getProductLabel() + " ID"
				);
				AppHelper.appendFormRow(sb, s, "",
						rs.getString("Product"),
						s.getProductLabel()
				);
				AppHelper.appendFormRow(sb, s, "WareHouseID",
						rs.getString("WareHouseID"),
						s.getWarehouseLabel() + " ID"
				);
				AppHelper.appendFormRow(sb, s, "",
						rs.getString("WareHouse") + " / " + rs.getString("OfficeLocation"),
						s.getWarehouseLabel()
				);

				AppHelper.writeCurrencyRateOption(sb, s, scriptName,
						rs.getInt("Currency"),
						rs.getFloat("ToGCRate"),
						true,
						true);
				AppHelper.appendAmountFieldRate(sb, s, scriptName,
						rs.getInt("Currency"),
						rs.getFloat("ToGCRate"));
				AppHelper.appendAmountRow(sb, s, "Qty",
						AppHelper.formatAmountDigits(rs.getDoubleValue("Qty"), 2),
						AppHelper.translateWord(s, "Quantity " + pPrice),
						true
				);
				// Unit cost carries the transaction currency's symbol, while the selling price
				// below uses the base currency symbol.
				AppHelper.appendAmountRowWithCurrency(sb, s, "UnitCostPrice",
						AppHelper.formatAmountDigits(rs.getDoubleValue("UnitCostPrice"), 2),
						s.getCurrencySymbol(rs.getInt("Currency")),
						AppHelper.translateWord(s, "Unit Cost Price"),
						true,
						scriptName);
				AppHelper.appendAmountRowWithCurrency(sb, s, "SellingPrice",
						AppHelper.formatAmountDigits(rs.getDoubleValue("SellingPrice"), 2),
						s.getBaseCurrencySymbol(),
						AppHelper.translateWord(s, "Selling Price"),
						true,
						scriptName);
				AppHelper.appendPriceHeaders(sb, s, scriptName);
				rs.release();
			} else {
				s.addError(AppHelper.translateWord(s, "Record") + "  " + AppHelper.translateWord(s, "not found"));
				rs.release();
			}

		}
		// isProduction is only filled on the form path, so after an update the title has no
		// production suffix.
		AppHelper.writeOutput(request, response, c, s, AppHelper.translateWord(s, "Edit Specified") + " " + AppHelper.translateWord(s, "Stock-" + s.getIntakeLabel() + "") + " " + isProduction, sb, rpMode);
	}

	// IDs are written unquoted into SQL, so only plain integers are accepted
	private static boolean isUnsafeId(String value) {
		// The value is trimmed before matching, so " 42 " and "-7" pass and "4a" or "1.5" is
		// rejected; a blank value returns false.
		return AppHelper.isNotBlank(value) && !value.trim().matches("-?\\d+");
	}

	@Override
	public String getServletInfo() {
		return "StockIntakeEdit";
	}

}
