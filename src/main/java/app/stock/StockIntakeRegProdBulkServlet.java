/*
 * Renders a form for registering a production intake of several products at once and, when that
 * form is posted, stores the intake. renderPage branches on the integer rpMode. Most values build
 * the form from the render helpers and a client script. That script keeps a cart table and, in
 * Validate, turns it into the hidden ItemsData field as six-line groups. rpMode 4 and 5 read those
 * groups back and insert a batch row, one stockintakes row per item, and an updated or new stocks
 * row, then post a journal entry before one commit. escapeSql and escapeHtml serve the SQL text
 * and the reply markup.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;

/**
 * The form's action attribute posts to the .jsp path, so that second URL pattern is what routes a
 * submission back to this servlet.
 */
@WebServlet(name = "StockIntakeReg_ProdBulk", urlPatterns = {"/StockIntakeReg_ProdBulk", "/StockIntakeReg_ProdBulk.jsp"})
public class StockIntakeRegProdBulkServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) {
		// Session and module access are checked before any HTML is built or any query runs; what
		// happens when a check fails is decided inside AppHelper.
		AppHelper.checkSession(req, resp, settings, db);
		AppHelper.checkModuleAccess(req, settings, db, "92", true);
		// Every branch writes into xb, and writeOutput receives it at the end together with pm, so
		// form markup and save replies share one output path.
		StringBuilder xb = new StringBuilder();
		// p prefixes every element id and names the client namespace pU.ps.<p>. The server markup
		// and the generated script find each other only through this shared prefix, so both must
		// use the same value.
		String p = AppHelper.getScriptName(req);
		String xp = "";

		// rpMode chooses the branch: 1, 2 and 3 add nothing to xb, 4 and 5 process a submission,
		// and every other value renders the form.
		int pm = AppHelper.getIntParam(req, "rpMode");
		switch (pm) {
			case 1:
			case 2:
			case 3:
				break;
			default:
				// The form carries rpMode=4, so posting it lands in the save branch below. The
				// hook names resetform, Validate, confirmmessage and callprint must match
				// functions that renderScripts defines under pU.ps.<p>.
				AppHelper.writeFormAttributes(xb, settings, p, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + p + ".resetform", "action", "StockIntakeReg_ProdBulk.jsp", "validator", "pU.ps." + p + ".Validate", "confirmmessage", "pU.ps." + p + ".confirmmessage", "printpophandler", "pU.ps." + p + ".callprint"});
				// In small-screen mode the same sections are placed inside a collapsible accordion.
				// Otherwise they go into a two-column grid. Both layouts call the same render
				// methods in the same order.
				if (settings.smallScreen) {
					// The first panel opens expanded ("collapse in") and the second starts
					// collapsed. Both panels share data-parent, so Bootstrap's collapse closes one
					// when the other is opened.
					AppHelper.appendHtml(xb, "<div class=\"panel-group\" id=\"" + p + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
							+ "<div class=\"panel panel-default\">"
							+ "    <div class=\"panel-heading\" role=\"tab\" id=\"" + p + "headingOne\">"
							+ "<h4 class=\"panel-title\">"
							+ "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + p + "accordion\" href=\"#" + p + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + p + "collapseOne\">"
							+ "          " + AppHelper.translate(settings, "Supply Info") + "</a>"
							+ "</h4>"
							+ "    </div>"
							+ "    <div id=\"" + p + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + p + "headingOne\">"
							+ "<div class=\"panel-body\">"
							+ "");
					// The date, customer picker and hidden currency block come first, then the
					// reference, remarks and warehouse fields, matching the left and right columns
					// of the wide layout.
					renderDateFields(req, xb, settings, db, p);
					renderReferenceFields(req, xb, settings, db, p);
					AppHelper.appendHtml(xb, "</div>"
							+ "    </div></div>"
							+ "<div class=\"panel panel-default\">"
							+ "    <div class=\"panel-heading\" role=\"tab\" id=\"" + p + "headingTwo\">"
							+ "<h4 class=\"panel-title\">"
							+ "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + p + "accordion\" href=\"#" + p + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + p + "collapseTwo\">"
							+ "          " + AppHelper.translate(settings, "Items in cart") + "</a>"
							+ "</h4>"
							+ "    </div>"
							+ "    <div id=\"" + p + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + p + "headingTwo\">"
							+ "<div class=\"panel-body\">"
							+ "");
					// The cart table sits in the second panel. The cost fields that follow hold
					// the hidden Items and ItemsData inputs, which Validate fills on submit.
					renderItemsTable(req, xb, settings, db, p);
					AppHelper.appendHtml(xb, "<hr class=\"clear\" width=\"100%\"/>");
					renderCostFields(req, xb, settings, db, p);
					renderSearchBar(req, xb, settings, db, p);
					// The literal 17 passed here is the same literal the save branch later passes
					// to postJournal.
					AccountingReport.writeAccountPicker(xb, settings, db, p, 17);
					AppHelper.appendHtml(xb, "</div>"
							+ "    </div></div></div>");
				} else {
					AppHelper.appendHtml(xb, "<div class=\"col-sm-6\" >");
					renderDateFields(req, xb, settings, db, p);
					AppHelper.appendHtml(xb, "</div>");
					AppHelper.appendHtml(xb, "<div class=\"col-sm-6\" >");
					renderReferenceFields(req, xb, settings, db, p);
					AppHelper.appendHtml(xb, "</div>");
					AppHelper.appendHtml(xb, "<hr class=\"clear\" width=\"100%\"/>");
					renderItemsTable(req, xb, settings, db, p);
					AppHelper.appendHtml(xb, "<hr class=\"clear\" width=\"100%\"/>");
					AppHelper.appendHtml(xb, "<div class=\"col-sm-6 padding-lr-20\" >");
					renderCostFields(req, xb, settings, db, p);
					AppHelper.appendHtml(xb, "</div>");
					AppHelper.appendHtml(xb, "<div class=\"col-sm-6 padding-lr-20\" >");
					renderSearchBar(req, xb, settings, db, p);
					AppHelper.appendHtml(xb, "</div>");
					AccountingReport.writeAccountPicker(xb, settings, db, p, 17);
				}
				// The script is appended after all markup because, as it loads, it looks up
				// SalesItems, csvfileinput and the other prefixed ids and immediately calls
				// addcartrow to place the first empty cart row.
				renderScripts(req, xb, settings, db, p);
				AppHelper.appendCartFooter(xb, settings, p);
				break;
			case 4:
			case 5:

				// x2 holds the XML reply. It stays empty if anything throws, so appendReply then
				// sends an empty reply and the error travels through the footer buffer or the
				// error log instead.
				StringBuilder x2 = new StringBuilder();
				try {
					// The post token and record limit are checked before any parameter is read and
					// before the transaction starts, so a failure here leaves nothing written.
					AppHelper.checkPostToken(req, db, settings);
					AppHelper.checkRecordLimit2(db, settings, "`stockintakes_b`", AppHelper.translate(settings, "Production Intake"));
					int par = 0;
					// par stays 0 when UpdateProduct is absent. The toggle in renderCostFields
					// submits 1 when on, and only then does each item overwrite the product's
					// Price and CPrice.
					if (AppHelper.isNotNullString(AppHelper.getRequestParam(req, "UpdateProduct"))) {
						par = AppHelper.getIntValue(req, "UpdateProduct");
					}
					String supplierID = AppHelper.getStringParam(req, "SupplierID");
					String wareHouseID = AppHelper.getStringParam(req, "WareHouseID");
					// This date string is reused unchanged for the batch row, each stocks
					// LastStockDate and the journal entry.
					String DatePurchased_ = AppHelper.getDateParam(req, settings, "DatePurchased");
					int CurrencyID = AppHelper.getIntValue(req, "Currency");
					// The raw Currency parameter is tested separately, so a missing value is
					// rejected even though getIntValue has already produced a number for it.
					if (AppHelper.isEmptyValue(req.getParameter("Currency"))) {
						throw new ConnectionException(AppHelper.translate(settings, "Transaction currency  not provided"));
					}
					String ANotes = AppHelper.getStringParam(req, "ANotes");
					// This future-date check runs before the blank check further down, so an empty
					// date reaches isBefore first.
					if (DatePeriodList.isBefore(AppHelper.nowDate(), DatePurchased_)) {
						throw new ConnectionException(AppHelper.translate(settings, "Specified date is in the future"));
					}
					// toGC converts transaction-currency amounts by multiplication: a unit cost of
					// 50 at rate 2 is stored in products.CPrice as 100, and the journal receives
					// _Total * toGC.
					float toGC = AppHelper.getToGcRate(req, settings, CurrencyID);
					String BatchRefNo = AppHelper.getTrimmedParam(req, "BatchRefNo");
					if (AppHelper.isBlank(BatchRefNo)) {
						// A generated reference is the formatted current date, a slash, four
						// random digits, a slash and the user id. A repeat of an existing value is
						// still caught by the uniqueness query below.
						BatchRefNo = AppHelper.formatDateTimeNow(settings.timeZoneOffset, "yyyyMMdd/") + AppHelper.randomDigits(4) + "/" + settings.getUserId();
					}
					if (AppHelper.isBlank(supplierID)) {
						throw new ConnectionException(AppHelper.translate(settings, "Supplier not selected"));
					}
					if (AppHelper.isBlank(DatePurchased_)) {
						throw new ConnectionException(AppHelper.translate(settings, "Date Produced not provided"));
					}
					if (AppHelper.isBlank(wareHouseID)) {
						throw new ConnectionException(AppHelper.translate(settings, "WareHouse not selected"));
					}
					// These variables are declared outside the item loop so that ProdID and _Notes
					// still hold the last item's values when c == 1 builds the single-item
					// message.
					double _Total = 0, aqty = 0, aprice = 0, aprice_selling = 0;
					int ProdID = 0;
					String _Notes = "";
					String[] resItems = null;
					// Without access right 100, the selected warehouse's LocationID must equal the
					// user's location, or the request stops before any insert.
					if (!settings.isAccessAllowed(100)) {
						ResultSetWrapper rsa = db.query("select `LocationID` from `warehouses` where `ID`='" + wareHouseID + "'");
						rsa.next();
						if (rsa.getInt("LocationID") != settings.getLocationId()) {
							throw new ConnectionException(AppHelper.translate(settings, "Selected") + " " + AppHelper.translate(settings, settings.getWareHouseLabel()) + " " + AppHelper.translate(settings, "is not in your") + " " + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "");
						}
						rsa.refreshRows();
					}
					// A reference already present in stockintakes_b is rejected here, before the
					// transaction starts, so a duplicate never creates a second batch.
					ResultSetWrapper rs = db.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='" + escapeSql(BatchRefNo) + "'");
					if (rs.next()) {
						throw new ConnectionException(AppHelper.translate(settings, "Batch/Reference/Invoice No") + ": " + escapeHtml(BatchRefNo) + " " + AppHelper.translate(settings, "has been used before for, and cannot be reused again"));
					}
					// From here on, the batch, item, stock and journal writes belong to one
					// transaction that commitSafely closes.
					db.beginTransaction();
					db.executeUpdate("INSERT INTO `stockintakes_b` (`ID_` ,`BatchRefNo`,`isProduction`,`SupplierID` ,`WareHouseID` ,`DatePurchased` ,`Currency` ,`UserID` ,`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` )VALUES (seq_next_val('stockintakes_b') ,'" + escapeSql(BatchRefNo) + "',"
							+ " 1, "//isProduction
							+ " '" + supplierID + "', '" + wareHouseID + "', "
							+ "'" + escapeSql(DatePurchased_) + "', '" + CurrencyID + "', "
							+ "" + settings.getUserId() + ", "
							+ (ANotes.isEmpty() ? "NULL," : "'" + ANotes + "', ") + "UTC_TIMESTAMP() , UTC_TIMESTAMP() , "
							+ "'" + toGC + "' " + ")");
					// BatchID comes from the seq_next_val insert just above. It links every
					// stockintakes row, is the journal reference and is returned as val in the
					// reply.
					int BatchID = db.getLastSequenceInsertId();
					// StockIDs collects the new stockintakes IDs, not stocks IDs, as a
					// comma-separated list for the participants link.
					String StockIDs = null;
					int c = 0;
					String msg = "";
					// each item is 6 lines: product id, measure multiplier, qty, unit cost, unit selling price, notes
					resItems = AppHelper.splitBy("\n", AppHelper.trimString(AppHelper.getRequestParam(req, "ItemsData")));
					int plen = AppHelper.arrayLength(resItems);
					int len__ = 0;
					// Each pass reads one item group from resItems[i] to resItems[i + 5]. An error
					// partway through throws after the earlier items' rows have already been
					// written inside the open transaction.
					for (int i = 0, len = plen; i < len; i += 6) {
						ProdID = AppHelper.parseIntStripped(AppHelper.trimValue(resItems[i]));
						// len__ is the multiplier from the measure select, with the base unit as
						// 1. A zero is forced to 1, so the price divisions below never divide by
						// zero.
						len__ = AppHelper.parseIntStripped(AppHelper.trimValue(resItems[i + 1]));
						if (len__ == 0) {
							len__ = 1;
						}
						// Quantity is scaled up to base units while both prices are divided down
						// to per-base-unit values. For example, multiplier 12, qty 3, cost 120 and
						// selling 150 give aqty 36, aprice 10 and aprice_selling 12.5.
						aqty = AppHelper.parseAmount(AppHelper.trimValue(resItems[i + 2])) * len__;
						aprice_selling = AppHelper.parseAmount(AppHelper.trimValue(resItems[i + 4])) / len__;
						aprice = AppHelper.parseAmount(AppHelper.trimValue(resItems[i + 3])) / len__;
						// removeTrailing strips the "_" terminator that Validate appended after
						// the notes text.
						_Notes = escapeSql(AppHelper.removeTrailing(AppHelper.trimValue(resItems[i + 5]), '_'));
						if (ProdID == 0) {
							throw new ConnectionException(AppHelper.translate(settings, settings.getProductLabel() + " ID not given"));
						}
						if (aqty == 0) {
							throw new ConnectionException(AppHelper.translate(settings, "Qty Produced not provided for " + settings.getProductLabel() + "-ID") + ": " + ProdID);
						}
						// _Total accumulates cost in the transaction currency: the example item
						// adds 36 * 10 = 360 before the journal multiplies by toGC.
						_Total += (aqty * aprice);
						int inserted_id_a = 0;
						// The product must exist. This check comes after the ID and quantity
						// checks but before any row for this item is inserted.
						ResultSetWrapper rss1 = db.query("select `Name` from `products` where `ID`='" + ProdID + "'");
						if (!rss1.next()) {//validate id passed
							throw new ConnectionException(AppHelper.translate(settings, settings.getProductLabel() + " ID not found") + ": " + ProdID);
						}
						// StockID is written as 0 here and set at the end of the pass, once the
						// matching stocks row is found or created.
						db.executeUpdate("INSERT INTO `stockintakes` (`ID` ,`BatchID`,`ProductID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` ,`SellingPrice` )VALUES (seq_next_val('stockintakes') ,'" + BatchID + "',"
								+ "'" + ProdID + "', " + inserted_id_a + ", " + "'" + _Notes + "',"
								+ "" + aqty + ", " + "" + aprice + ", " + "" + aprice_selling + " " + ")");
						// inserted_id_a1 is this item's stockintakes ID. It becomes the stocks
						// LastSID and is appended to StockIDs.
						int inserted_id_a1 = db.getLastSequenceInsertId();
						++c;
						// Product prices are stored converted by toGC: a selling price of 12.5 at
						// rate 2 becomes 25.
						if (par == 1) {//checked, update products
							db.executeUpdate("update `products` set `Price`='" + (aprice_selling * toGC) + "' "
									+ ",`CPrice`='" + (aprice * toGC) + "' "
									+ " where `ID`=" + ProdID);
						}
						// rss keeps the stocks values read before the update below, so the
						// valuation switch works with the quantity, cost, rate and currency held
						// before this intake.
						ResultSetWrapper rss = db.query("select `ID`  ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks` where `PID`=" + ProdID + " and `WID`='" + wareHouseID + "'");
						int csid_ = 0;
						if (rss.next()) {//found
							// The update that follows adds aqty and overwrites cost, selling
							// price, currency and rate with this intake's values before any
							// valuation runs.
							csid_ = rss.getInt("ID");
							///update prices, qty, Currency and ToGCRate
							db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + (aqty) + "," + "`UnitCostPrice` = " + aprice + "," + "`SellingPrice` = " + aprice_selling + "," + "`Currency` = '" + CurrencyID + "'," + "`ToGCRate` = " + toGC + "," + "`LastSID` = " + inserted_id_a1 + "," + "`LastStockDate` = '" + escapeSql(DatePurchased_) + "'," + "`SupplierID` = '" + supplierID + "' " + " WHERE `ID` =" + csid_ + " ");

							// Valuation runs only when stock was already on hand. With 0 units the
							// cost just written stays in place.
							if (rss.getRoundedDouble("UnitsInStock") > 0) {//only valuate if qty>0
								switch (settings.getSettingInt("StockCostValuationMethod")) {
									// Method 1 gives a weighted average in the base currency, then
									// converts it back by toGC, because the row now carries this
									// intake's currency and rate. For example, 10 units at 8 and
									// 30 at 10, both at rate 1, give (80 + 300) / 40 = 9.5.
									case 1: {
										///pic new value
										double avgp = (rss.getRoundedDouble("UnitCostPrice") * rss.getRoundedDouble("ToGCRate") * rss.getRoundedDouble("UnitsInStock") + aprice * toGC * aqty) / (rss.getRoundedDouble("UnitsInStock") + aqty);
										avgp /= toGC;
										db.executeUpdate("UPDATE `stocks` SET `UnitCostPrice` = " + avgp + "" + " WHERE `ID` =" + csid_ + " ");
									}
									break;
									// Method 2 restores the earlier cost, currency and rate, so
									// existing stock keeps its first valuation. Any other setting
									// leaves this intake's cost from the update above.
									case 2:
										db.executeUpdate("UPDATE `stocks` SET `UnitCostPrice` = " + rss.getRoundedDouble("UnitCostPrice") + "" + ",`Currency` = '" + rss.getInt("Currency") + "'" + ",`ToGCRate` = " + rss.getRoundedFloat("ToGCRate") + "" + " WHERE `ID` =" + csid_ + " ");
										break;
									default:
										break;
								}
							}
						} else {
							// A new stocks row gets ID NULL rather than a sequence value, which is
							// why its ID is read with fetchLastInsertId instead of
							// getLastSequenceInsertId.
							db.executeUpdate("INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( NULL , '" + ProdID + "', " + "'" + wareHouseID + "', " + "" + (aqty) + ", " + "" + aprice + ", " + "" + aprice_selling + ", " + "'" + CurrencyID + "', " + "" + toGC + ", " + "" + inserted_id_a1 + ", " + "'" + escapeSql(DatePurchased_) + "', " + "'" + supplierID + "' " + " )");
							csid_ = db.fetchLastInsertId();
							//set alert/reorder value...
							db.executeUpdate("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`=" + csid_);
						}

						// The item row now points at the stocks row it changed or created,
						// whichever branch ran.
						db.executeUpdate("UPDATE `stockintakes` SET `StockID` = " + csid_ + " WHERE `ID` =" + inserted_id_a1 + "");
						if (StockIDs == null) {
							StockIDs = inserted_id_a1 + "";
						} else {
							StockIDs += "," + inserted_id_a1;
						}
						rss.refreshRows();
					}
					// c counts items actually inserted. Only when it is exactly 1 is the product
					// named in the log and notification text.
					if (c == 1) {
						// a single item: name it in the message
						ResultSetWrapper rqs = db.query("select `Name` from `products`  where `ID`=" + ProdID);
						rqs.next();
						msg = ", " + rqs.getString("Name") + " " + _Notes;
					}

					//auto log to ledger
					AccountingReport.postJournal(req, db, settings, BatchID, 17, (_Total * toGC), DatePurchased_, AppHelper.translateText(settings, "Production Intake") + " with BatchID:" + BatchID + " ref no:" + escapeSql(BatchRefNo));
					// The submission is recorded inside the transaction, before the commit.
					AppHelper.recordSubmission(req, db, settings);
					// A false return from commitSafely becomes a ConnectionException carrying the
					// database's last errors, which the generic catch below writes to the footer.
					if (!db.commitSafely()) {
						throw new ConnectionException(db.getLastErrors());
					}
					//done with trx

					AppHelper.logActivity(req, settings, db, AppHelper.translateText(settings, "Registered") + " " + AppHelper.translateText(settings, "Production") + " " + AppHelper.translateText(settings, "intake") + " " + AppHelper.translateText(settings, "with") + " " + AppHelper.translateText(settings, "Batch/Ref-No") + ":" + BatchRefNo + msg);
					// The activity log and the notification run only after a successful commit, so
					// they never describe an intake that was not stored.
					AppHelper.sendNotification(settings, db, 10, AppHelper.translateText(settings, "Registered") + " " + AppHelper.translateText(settings, "Production") + " " + AppHelper.translateText(settings, "intake") + " " + AppHelper.translateText(settings, "with") + " " + AppHelper.translateText(settings, "Batch/Ref-No") + ":" + BatchRefNo + msg);
					String val = "";
					String batchRefNoHtml = escapeHtml(BatchRefNo);
					// The link to register production participants is offered only with access
					// right 238. It passes the comma-separated stockintakes IDs as SIIDS.
					if (settings.isAccessAllowed(238)) {
						val += "<br/><a  href='ProdParticipants_Reg.jsp?SIIDS=" + StockIDs + "' title='" + AppHelper.translate(settings, "Register production participants for") + " :" + batchRefNoHtml + "'>" + AppHelper.translate(settings, "You may register the production participants") + "</a>";
					}
					// BatchRefNo and msg are HTML-escaped before they go into the header text.
					settings.setHeaderBuffer(AppHelper.translate(settings, "Registered Production-Intake with Batch/Ref-No") + ":" + batchRefNoHtml + escapeHtml(msg) + val);
					// The reply element carries val, the BatchID, and tdesc. The form's
					// printpophandler is callprint(BatchID, tdesc), which opens
					// StockIntakePrinter.jsp for that batch.
					x2.append("<TransactionID ");
					x2.append("BatchRefNo=\"" + batchRefNoHtml + "\" ");
					x2.append("tdesc=\"Production-Intakes - " + batchRefNoHtml + "\" ");
					x2.append("val=\"" + BatchID + "\" ");
					x2.append(" />");
				} catch (SQLException e) {
					// SQL failures are logged with the last query and this servlet's info string;
					// the footer buffer is not set in this case.
					AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
				} catch (Exception e) {
					// Every other failure, including the ConnectionException validations above,
					// puts its message in the footer buffer and the database error message.
					settings.setFooterBuffer(e.getMessage());
					db.setErrorMessage(e.getMessage());
				}
				// appendReply is reached on both success and failure; on failure it receives an
				// empty string.
				AppHelper.appendReply(xb, settings, x2.toString());
				break;
		}
		// The page title and pm go to writeOutput for every rpMode, including 1 to 3, where xb is
		// still empty.
		AppHelper.writeOutput(req, resp, db, settings, AppHelper.translate(settings, "Register Production-Intake Bulk"), xb, pm);
	}

	// escapes a value for use inside a quoted SQL string literal
	private static String escapeSql(String value) {
		// Backslashes are doubled and single quotes doubled, so O'Brien\ becomes O''Brien\\. A
		// null input returns null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	// encodes a plain-text value for use in HTML/XML content or attributes
	private static String escapeHtml(String value) {
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped a second time. For example, a<b becomes a&lt;b.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	protected void renderSearchBar(HttpServletRequest req, StringBuilder xb, SessionSettings settings, DbConnector db, String p) {
		// Pressing Enter in the search box or clicking "+" calls selectsearchstockid with the
		// search and quantity inputs. The quantity starts at 1 only when the BarcodeScanner
		// setting is 1.
		AppHelper.appendFormGroup(xb, settings, AppHelper.translate(settings, "Barcode / ProductID"), ""
				+ "<div class=\"input-group\" >"
				+ "     <input size=\"6\"  type=\"text\" id=\"" + p + "SearchStockID\"   "
				+ "onkeypress=\"doonenter(event,function(){pU.ps." + p + ".selectsearchstockid($$('" + p + "SearchStockID'),$$('" + p + "Qtyf')); return false;})\" />"
				+ "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + p + "SearchStockID')\"/>"
				+ "     " + AppHelper.translate(settings, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + p + "Qtyf\" value=\"" + (settings.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />"
				+ "<input type=\"button\" "
				+ "  value=\"+\" title=\"" + AppHelper.translate(settings, "Add to cart") + "\" "
				+ " onclick=\"pU.ps." + p + ".selectsearchstockid($$('" + p + "SearchStockID'),$$('" + p + "Qtyf')); return false;\"/>"
				+ "</div>"
		);
		// The whole CSV block sits in the csvfileinputlabel div so that the script can remove it
		// in one step when the browser lacks the File API.
		AppHelper.appendHtml(xb, "<div id=\"" + p + "csvfileinputlabel\">");
		AppHelper.appendHtml(xb, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate(settings, "Load Products from a CSV(Product-ID,Qty) file") + "</div>");
		//file upload loader
		AppHelper.appendHtml(xb, ""
				+ "<div class=\"form-group\">"
				+ "<input class=\"form-control\" type=\"file\" id=\"" + p + "csvfileinput\" />"
				+ "</div>");
		AppHelper.appendHtml(xb, "</div>");
	}

	protected void renderDateFields(HttpServletRequest req, StringBuilder xb, SessionSettings settings, DbConnector db, String p) {
		// The field is named DatePurchased, the parameter the save branch reads, although it is
		// labelled "Date Produced".
		AppHelper.writeDatePickerField(xb, settings, "DatePurchased", "", "", AppHelper.translate(settings, "Date Produced"), true);
		AppHelper.writeCustomerPickerRequired(xb, settings, db, p);
		// The currency controls are rendered inside a div with class hide, so they stay in the
		// form without being shown.
		AppHelper.appendHtml(xb, "<div class=\"hide\">");
		AppHelper.appendFormGroup(xb, settings, p, settings.getCurrency());
		AppHelper.appendAmountFieldNamed(xb, settings, p, settings.getCurrency());
		AppHelper.appendHtml(xb, "</div>");
	}

	protected void renderReferenceFields(HttpServletRequest req, StringBuilder xb, SessionSettings settings, DbConnector db, String p) {
		// The reference is limited to 25 characters and the remarks to 250. Their prefixed ids let
		// the client resetform clear both fields.
		AppHelper.appendTextFieldMaxLength(xb, settings, "BatchRefNo", "", AppHelper.translate(settings, "Reference-No (Batch,Invoice)"), p + "BatchRefNo", 25);
		AppHelper.appendTextAreaField(xb, settings, "ANotes", "", AppHelper.translate(settings, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", p + "ANotes"});
		AppHelper.writeWarehousePicker(xb, settings, db, p);
	}

	protected void renderItemsTable(HttpServletRequest req, StringBuilder xb, SessionSettings settings, DbConnector db, String p) {
		// The body starts empty because addcartrow builds every row on the client. Rows have 11
		// cells against 8 headers; the last three are hidden and hold the product ID, the row
		// counter and the markup percentage, and the script addresses cells by these positions.
		AppHelper.appendHtml(xb, "<div  class=\"scrolldiv table-responsive\">"
				+ "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + p + "SalesItems\"  >"
				+ "       \t<thead>"
				+ "<tr>"
				+ "<th>" + AppHelper.translate(settings, "S/N") + "</th>"
				+ "<th>" + AppHelper.translate(settings, "Description") + "</th>"
				+ "<th>" + settings.getItemNotesLabel() + "</th>"
				+ "<th>" + AppHelper.translate(settings, "Qty") + "</th>"
				+ "<th>" + AppHelper.translate(settings, "Unit Cost Price") + "</th>  "
				+ "<th>" + AppHelper.translate(settings, "Unit Sell.Price") + "</th>  "
				+ "<th>" + AppHelper.translate(settings, "Amount") + "</th>"
				+ "<th></th>"
				+ "</tr>"
				+ "</thead>"
				+ "<tbody>"
				+ "</tbody>"
				+ "</table>"
				+ "</div>");
	}

	protected void renderCostFields(HttpServletRequest req, StringBuilder xb, SessionSettings settings, DbConnector db, String p) {
		//hidden fields
		AppHelper.appendHiddenField(xb, settings, "Items", "", new String[]{"id", p + "Items"});
		AppHelper.appendHiddenField(xb, settings, "ItemsData", "", new String[]{"id", p + "ItemsData"});
		AppHelper.appendHtml(xb, ""
				+ "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate(settings, "Cost of Goods Produced") + "(Value of " + settings.getMaterialLabel() + " used)" + "</div>");
		AppHelper.appendHtml(xb, "<div class=\"form-group\">");
		// The Total field is read-only and is recalculated by calcTotal_Vat from the cart's Amount
		// column.
		AppHelper.appendAmountFieldWithAttrs(xb, settings, "SupplierPurchase", "0", settings.getCurrencyHtmlEntity(), true, p, new String[]{"id", p + "Total", "readonly", "readonly"});
		AppHelper.appendHtml(xb, "</div>");
		// The fourth argument to the toggle is true only when getMultiOfficeLocation() returns 0.
		// The toggle's submitted value decides par in the save branch.
		AppHelper.appendToggleCheckbox(xb, settings, "UpdateProduct", "1", "0", settings.getMultiOfficeLocation() == 0, AppHelper.translate(settings, "Update the product's default cost and selling price"), null, new String[0]);
	}

	protected void renderScripts(HttpServletRequest req, StringBuilder xb, SessionSettings settings, DbConnector db, String p) {
		AppHelper.appendHtml(xb, "<script type=\"text/javascript\">");
		String extraAttrs = "";
		// An item is added through selectsearchstockid or the CSV loader, both ending in
		// selectsearchstockiddata. If a row with the same pid or barcode exists, its quantity
		// grows; otherwise the active row is filled from the product picker or an Ajax lookup.
		// editQtyPrice rescales the prices, and calcTotal_Vat sums the cart, then calls addcartrow
		// to keep one empty row at the end. Validate skips rows with an empty product cell. In
		// showmeasurecscaled, "12_box,10_carton" gives select values 1, 12 and 120. With markup 25
		// and cost 10, the selling price becomes 12.5.
		StringBuilder script = new StringBuilder().append("if(!pU[\"productpicker\"])"
				+ "        {"
				+ "        pU.create_productpicker();\n"
				+ "        }"
				+ "  pU.ps.").append(p).append(".focusneeder=function(){").append(""
						+ "  if(!pU.AppClientMobile && $$('").append(p).append("SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('").append(p).append("SearchStockID').focus();\n"
						+ "};\n").append(""
								+ "  pU.ps.").append(p).append(".focusneeder2=function(){").append(""
										+ " pU.ps.").append(p).append(".focusneeder();\n"
												+ "};\n"
												+ "    window.onfocus = function () { \n"
												+ "      if(pU.ps." + p + ") pU.ps." + p + ".focusneeder();\n"
												+ "      };\n"
												+ ""
												+ "   pU.ps." + p + ".readSingleFile=function(evt) {\n"
												+ "    //Retrieve the first (and only!) File from the FileList object\n"
												+ "    var f = evt.target.files[0]; \n"
												+ "\tif (!f) {\n"
												+ "        alert(\"Failed to load file\");\n"
												+ "    } "
												+ "else \n"
												+ "   {\n"
												+ "      var r = new FileReader();\n"
												+ "      r.onload = function(e) { \n"
												+ "\t      var contents = e.target.result;\n"
												+ "pU.ps." + p + ".loadstockfromproductidcsv(contents);\n"
												+ "      }\n"
												+ "     r.readAsText(f);\n"
												+ "    } \n"
												+ "  }\n"
												+ "// Check for the various File API support.\n"
												+ "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
												+ "\t    document.getElementById('" + p + "csvfileinput').addEventListener('change', pU.ps." + p + ".readSingleFile, false);\n"
												+ "} else {\n"
												+ "$('#" + p + "csvfileinputlabel').remove();"
												+ "};\n"
												+ "pU.ps." + p + ".activerow=null;\n"
												+ "\t  pU.ps." + p + ".confirmmessage=function()\n"
												+ "{\n"
												+ "   var " + p + "labela='" + AppHelper.translate(settings, "Production-Intake") + "';\n"
												+ " return '" + AppHelper.translate(settings, "About to execute") + " '+" + p + "labela+' " + AppHelper.translate(settings, "Transaction of Amount") + ": '+getcomboattr($$('" + p + "CurrencyID'),'valuesymbol')+' '+$$$('" + p + "Total')"
												+ "+'<br/> " + AppHelper.translate(settings, "from") + " " + AppHelper.translate(settings, settings.getSupplierLabel()) + ":<br/> ID: '"
												+ "+$$$('" + p + "SupplierID')+'<br/>'"
												+ "+$('#" + p + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>" + AppHelper.translate(settings, "SHOULD I CONTINUE") + "?';"
												+ "};\n"
												+ " pU.ps." + p + ".Validate=function()\n"
												+ "{\n"
												+ "\tif ($$$('" + p + "SupplierID')==\"\" ) {alert('" + AppHelper.translate(settings, "Select the") + " " + AppHelper.translate(settings, settings.getSupplierLabel()) + "');return false;}\n"
												+ "\tif ($$$('" + p + "WareHouseID')==\"\" ) {alert('" + AppHelper.translate(settings, "Select the") + " " + AppHelper.translate(settings, settings.getWareHouseLabel()) + "');return false;}\n"
												+ "\t\n"
												+ "\tvar items=  $(\"#" + p + "SalesItems\").find(\"tr\")\n"
												+ "\tvar len=items.length;\n"
												+ "\tvar itemsdata=\"\";\n"
												+ "\tvar i=1;\n"
												+ "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
												+ "\t{\n"
												+ "\t\tvar sitem=$(items[i]).children();\n"
												+ "      if(sitem[8].innerHTML=='') continue;\n"
												+ "\n"
												+ "var qty_m=1;"
												+ " try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
												+ " if(qty_m==0) qty_m=1;"
												+ "\n"
												+ "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
												+ "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n"
												+ "\t\titemsdata+=\"\" + qty_m+\"\\n\";"
												+ "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"
												+ "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n"
												+ "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";\n"
												+ "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";\n"
												+ "\t}\n"
												+ "$$('" + p + "Items').value=(len-1);"
												+ "$$('" + p + "ItemsData').value=itemsdata;"
												+ "if(itemsdata=='') {alert('" + AppHelper.translate(settings, "the cart is empty") + "'); return false;}"
												+ "return true;"
												+ "}\n"
												+ " pU.ps." + p + ".callprint=function(BatchID,tdesc)\n"
												+ "{\n"
												+ "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
												+ "}\n"
												+ " pU.ps." + p + ".editQtyPrice=function(ele,domarkup)\n"
												+ "{\n"
												+ " var actrowc=$(ele).parent().parent().children('td');\n"
												+ " var tqty=filter($(actrowc[3]).children().eq(0).val());"
												+ " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
												+ " if(isNaN(qty_m)) qty_m=0;"
												+ " if(qty_m!=0){"
												+ "if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"
												+ "if( !$(actrowc[5]).children().eq(0).hasClass('priceedited'))  $(actrowc[5]).children().eq(0).val(format(qty_m*filter($(actrowc[5]).children().eq(0).attr('initval'))));"
												+ "}\n"
												+ "actrowc[6].innerHTML= getcomboattr($$('" + p + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
												+ "if(domarkup)\n"
												+ "{\n"
												+ "    var DPM=actrowc[10].innerHTML*1;\n"
												+ "    if(DPM>0)\n"
												+ "    {\n"
												+ "var costprice=$(actrowc[4]).children().eq(0).val()*1;\n"
												+ "var newval=costprice+((DPM/100)*costprice);\n"
												+ " $(actrowc[5]).children().eq(0).val(todecimal(newval,2));//UnitSellPrice\n"
												+ "    }\n"
												+ "}\n"
												+ "\tpU.ps." + p + ".calcTotal_Vat(true);\n"
												+ "}\n"
												+ "pU.ps." + p + ".showItemSelector=function(td)\n"
												+ "{\n"
												+ "pU.ps." + p + ".activerow=$(td).parent();"
												+ "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
												+ "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
												+ "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
												+ "};\n"
												+ " pU.ps." + p + ".loadstockfromproductidcsv=function(csvdata)"
												+ "{\n"
												+ "var   datarow=csvdata.split('\\n');\n"
												+ "var  tlen=datarow.length;\n"
												+ " var i=0;\n"
												+ "for(i=0;i<tlen;i++)\n"
												+ "{\n"
												+ "   try{\n"
												+ "if (datarow[i]=='') continue;"
												+ "      var datac=datarow[i].split(',');\n"
												+ "datac[0]=datac[0].replace(' ','');\n"
												+ "datac[0]=datac[0].replace('\"','');\n"
												+ "datac[1]=datac[1].replace(' ','');\n"
												+ "datac[1]=datac[1].replace('\"','');\n"
												+ "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps." + p + ".selectsearchstockiddata(datac[0],datac[1]);\n"
												+ "  }catch(exception){\n"
												+ "   }\n"
												+ "}\n"
												+ "};\n"
												+ " pU.ps." + p + ".selectsearchstockid=function(ele,qty)"
												+ "{\n"
												+ "var dat=filterAlphaNumeric(ele.value);\n"
												+ "dat=dat.toUpperCase();"
												+ " if(dat=='') {ele.focus();return;}"
												+ "pU.ps." + p + ".selectsearchstockiddata(dat,qty.value);\n"
												+ "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
												+ "ele.value='';\n"
												+ "ele.focus();\n"
												+ "};\n"
												+ " pU.ps." + p + ".selectsearchstockiddata=function(dat,qty)"
												+ "{\n"
												+ "var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#" + p + "SalesItems'));"
												+ "if(exists.length==0) "
												+ "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + p + "SalesItems'));"
												+ "if(exists.length>0) "
												+ "{"
												+ "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
												+ "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
												+ " qtyedito.change();"
												+ "} "
												+ "else{"
												+ "pU.ps." + p + ".activerow.children('td').eq(3).children().eq(0).val(qty);"
												+ "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
												+ "if(item.length>0) "
												+ "{"
												+ "pU.ps." + p + ".updatecart(null,item);"
												+ "} "
												+ "else{"
												+ "var itemrow=pU.ps." + p + ".activerow;"
												+ "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + AppHelper.translate(settings, "Loading") + "...\");"
												+ "itemrow.children('td').eq(8).text(dat);\n"
												+ "$.ajax({"
												+ "    type: 'GET',"
												+ "   dataType :'xml',"
												+ "     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,"
												+ "     success: function(data, textStatus)"
												+ "{"
												+ " var Result = data.getElementsByTagName('Result').item(0);"
												+ "if(Result==null){ "
												+ "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(settings, "No record found for Barcode or ProductID") + ": \"+dat);"
												+ "itemrow.children('td').eq(8).text('');"
												+ "return;"
												+ "}"
												+ "itemrow.attr('pid','R_'+Result.getAttribute('ID'));\n"
												+ "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
												+ "var actrowc=itemrow.children('td');\n"
												+ "pU.ps." + p + ".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
												+ "$(actrowc[3]).children().eq(0).attr('required','required');\n"
												+ "$(actrowc[4]).children().eq(0).attr('required','required');\n"
												+ "$(actrowc[5]).children().eq(0).attr('required','required');\n"
												+ " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
												+ " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('" + p + "')));//UnitCostPrice\n"
												+ " $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('" + p + "')));//UnitSellPrice\n"
												+ " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
												+ " $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
												+ " actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
												+ " actrowc[10].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n"
												+ "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
												+ "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
												+ "$(actrowc[3]).children().eq(0).change();\n"
												+ "},"
												+ "     error: function (XMLHttpRequest, textStatus) {"
												+ "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(settings, "Barcode or ProductID") + ": \"+dat+\" " + AppHelper.translate(settings, "Failed") + ":\"+textStatus);"
												+ "itemrow.children('td').eq(8).text('');"
												+ "  }"
												+ "   });"
												+ "pU.ps." + p + ".addcartrow(false);"
												+ "} "
												+ "} "
												+ "}\n"
												+ " pU.ps." + p + ".showmeasurecscaled=function(active_element,m,mc)\n"
												+ "{\n"
												+ "active_element.text(m);        "
												+ "if(mc!=''){"
												+ "var MeasureC=mc.split(',');\n"
												+ "var  sele=\"<select style='max-width: 50px;' onchange='pU.ps." + p + ".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"
												+ " var qtym=1;"
												+ "for(i=0;i<MeasureC.length;i++)\n"
												+ "{"
												+ "var it=MeasureC[i].split('_');"
												+ "qtym*=it[0];"
												+ "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
												+ "}"
												+ "sele+='<select>';"
												+ "active_element.html(sele);"
												+ "}"
												+ "}\n"
												+ " pU.ps." + p + ".updatecart=function(active_element,tr_)\n"
												+ "{\n"
												+ "var tr=$(tr_);"
												+ "\t//update object\n"
												+ "pU.ps." + p + ".activerow.attr('pid',tr.attr('pid'));\n"
												+ "pU.ps." + p + ".activerow.attr('barcode',tr.attr('barcode'));\n"
												+ " var actrowc=pU.ps." + p + ".activerow.children('td');\n"
												+ " var datarowc=tr.children('td');\n"
												+ "pU.ps." + p + ".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"
												+ "$(actrowc[3]).children().eq(0).attr('required','required');\n"
												+ "$(actrowc[4]).children().eq(0).attr('required','required');\n"
												+ "$(actrowc[5]).children().eq(0).attr('required','required');\n"
												+ " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
												+ " $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('" + p + "')));//UnitCostPrice\n"
												+ " $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('" + p + "')));//UnitSellPrice\n"
												+ " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
												+ " $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
												+ " actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
												+ " actrowc[10].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n"
												+ "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
												+ "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
												+ ""
												+ "pU.ps." + p + ".editQtyPrice($(actrowc[4]).children().eq(0),false);\n"
												+ "actrowc=datarowc=null;\n"
												+ "\tpU.ps." + p + ".calcTotal_Vat();\n"
												+ "};\n"
												+ " pU.ps." + p + ".addcartrow=function(fromblur)\n"
												+ "{\n");
		// addcartrow appends a new row only when the last row already has a product ID in cell 8.
		// sortcartitem then renumbers the rows and makes the last row the active one, so the next
		// picked product always lands in the trailing empty row.
		AppHelper.appendHtml(xb, script.append(""
				+ "\tvar len= $(\"#" + p + "SalesItems\").find(\"tr\").length;\n"
				+ "var textval='1';\n"
				+ "if(len>1) try{textval= $(\"#" + p + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
				+ "if( textval!=''){"
				+ "\t\n"
				+ " var rowlen=0;"
				+ " try{rowlen=1*$(\"#" + p + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
				+ "  rowlen+=1;"
				+ "\t\n"
				+ "\t//construct object\n"
				+ " var cartitemid='" + p + "item_'+rowlen;"
				+ " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
				+ " cartitem +='<td>'+len+'</td>';//S/N\n"
				+ " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + p + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + p + ".updatecart\"/><span>" + AppHelper.translate(settings, "Click to select an item") + "</span></td>';//Description\n"
				+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"
				+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps." + p + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
				+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" " + extraAttrs + " onchange=\"pU.ps." + p + ".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"
				+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  /></td>';//UnitSellingPrice\n"
				+ " cartitem +='<td></td>';//Total\n"
				+ " cartitem +='<td><a  onclick=\"pU.ps." + p + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
				+ " cartitem +='<td class=\"hide\"></td>';//ProductID\n"
				+ " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
				+ " cartitem +='<td class=\"hide\"></td>';//Percent markup\n"
				+ " cartitem +='</tr>';\t\n"
				+ "\t//inject into table object\n"
				+ "\t$(\"#" + p + "SalesItems\").append(cartitem);\n"
				+ "cartitem=null;  \n"
				+ " }\n"
				+ "\tpU.ps." + p + ".sortcartitem();\n"
				+ "       pU.ps." + p + ".focusneeder();\n"
				+ "};\n"
				+ " pU.ps." + p + ".calcTotal_Vat=function(fromblur)\n"
				+ "{\n"
				+ "\tvar obj= $(\"#" + p + "SalesItems\").find(\"tr\")\n"
				+ "\tvar len=obj.length;\n"
				+ "\tvar i=1;"
				+ "   var Amount=0;\n"
				+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
				+ "\t{\n"
				+ "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
				+ "\t}\n"
				+ "  $$('" + p + "Total').value=Amount;\n"
				+ "$$('" + p + "Total').value=format($$$('" + p + "Total'));"
				+ "pU.ps." + p + ".addcartrow(fromblur);"
				+ "};\n"
				+ " pU.ps." + p + ".deletecartitem=function(ind)\n"
				+ "{\n"
				+ "\t//delete item from table \n"
				+ "\t$(\"#" + p + "item_\"+ind).remove();\n"
				+ "\t\n"
				+ "\tpU.ps." + p + ".calcTotal_Vat();\n"
				+ "\treturn false;\n"
				+ "\t\n"
				+ "};\n"
				+ " pU.ps." + p + ".resetform=function()\n"
				+ "{\n"
				+ "\t//alert('called');\n"
				+ "\t$(\" .item\",$(\"#" + p + "SalesItems\")).remove();\n"
				+ "\t$$('" + p + "Total').value=\"\";\n"
				+ "   $$('" + p + "BatchRefNo').value='';\n"
				+ "   $$('" + p + "ANotes').value='';\n"
				+ "pU.ps." + p + ".addcartrow();"
				+ "};\n"
				+ " pU.ps." + p + ".sortcartitem=function()\n"
				+ "{\n"
				+ "//get number of children in SaleItems\n"
				+ "\tvar obj= $(\"#" + p + "SalesItems\").find(\"tr\")\n"
				+ "\tvar len=obj.length;\n"
				+ "\tvar i=1;\n"
				+ "      var $j=0;\n"
				+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
				+ "\t{\n"
				+ "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
				+ "\t}\n"
				+ "pU.ps." + p + ".activerow=$(obj[len-1]);"
				+ "};\n"
				+ "pU.ps." + p + ".addcartrow();\n"
				+ "</script> \n").toString());

	}

	@Override
	public String getServletInfo() {
		// This string also labels SQL errors logged by the save branch.
		return "StockIntakeReg_ProdBulk";
	}
}
