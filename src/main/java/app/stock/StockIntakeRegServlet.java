/*
 * Renders the stock-intake registration form and, when it is posted back, records the intake. A
 * submission in rpMode 4 or 5 checks the supplier, warehouse, date, credit limit and reference
 * number. Then, within one database transaction, it inserts a batch row and one row per item,
 * raises or creates each product's stock row in the chosen warehouse, posts a journal, and
 * dispatches to the supplier-journal and payment-voucher servlets, before committing and replying
 * with an XML fragment. The dispatches share this request, so their arguments and results travel
 * as request attributes. Any mode outside 1 to 5 builds the HTML form and its script, whose
 * Validate function packs cart rows into the seven-line ItemsData format that the submission loop
 * parses.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.supplier.SupplierJournalWriteServlet;
import app.voucher.PVoucherWriteServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Stock intake registration page.
 */
@WebServlet(name = "StockIntakeReg", urlPatterns = {"/StockIntakeReg", "/StockIntakeReg.jsp"})
public class StockIntakeRegServlet extends BaseServlet {

	/** Escapes a value for use inside a quoted SQL string literal. */
	private static String sqlText(String value) {
		// Backslashes are doubled first, then single quotes are doubled, so it's a\b becomes it''s
		// a\\b. Null input returns null, which the string concatenation below would print as the
		// four letters null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	// Every mode ends in the same writeOutput call, and the switch only decides what goes into
	// output. Modes 1 to 3 leave it empty, modes 4 and 5 run the submission and put its reply in
	// it, and every other value renders the form. Exceptions thrown inside the submission's try
	// block are caught there, so the reply is still written.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
		// SName, read back after this call, prefixes every element id and every client-side
		// function name that the form produces, so the markup and script below must all use it.
		AppHelper.setScriptName(request, response, db, settings);
		// The module access check runs before the switch, so it covers the submission path as well
		// as the form.
		AppHelper.checkModuleAccess(request, settings, db, "90", true);
		String SName = AppHelper.getScriptName(request);
		StringBuilder output = new StringBuilder();
		// The form built in the default branch posts rpMode 4 back to this servlet, which routes
		// the post into the submission branch.
		int rpMode = AppHelper.getIntParam(request, "rpMode");

		switch (rpMode) {
		// Modes 1, 2 and 3 reach break without adding anything to output.
		case 1:
		case 2:
		case 3:
			break;
		// Mode 5 runs exactly the same submission code as mode 4.
		case 4:
		case 5:

			// Becomes true only when another module passes a true CalledFromAnotherModule request
			// attribute, and its only effect is to switch off the token check below.
			boolean CalledFromAnotherModule = false;
			if (AppHelper.isNotNull(request.getAttribute("CalledFromAnotherModule"))) {
				CalledFromAnotherModule = AppHelper.isTrueObject(request.getAttribute("CalledFromAnotherModule"));
			}

			// Collects the XML reply. It is filled only after a successful commit, so after any
			// failure an empty string is passed to appendReply.
			StringBuilder PubBankXml = new StringBuilder();
			try {
				// Requests forwarded from another module skip the CSRF token check, while direct
				// posts must carry a valid token.
				if(!CalledFromAnotherModule)AppHelper.checkCsrfToken(request, db, settings);
				// The record limit for the stockintakes_b table is checked before any input is
				// parsed. The translated label is passed along for its message.
				AppHelper.checkRecordLimit2(db, settings, "`stockintakes_b`", AppHelper.translate(settings, "Stock Intake"));
				// Stays 0 when the UpdateProduct parameter is absent or empty. The form's checkbox
				// sends 1 or 0, and only 1 makes the item loop overwrite product prices.
				int UpdateProduct = 0;
				if (AppHelper.isNotNullString(AppHelper.getRequestParam(request, "UpdateProduct"))) {
					UpdateProduct = AppHelper.getIntValue(request, "UpdateProduct");
				}

				// SupplierPurchase comes from the read-only total that the client computes and is
				// used only in the credit-limit check. The amounts written to the ledger are
				// recomputed from the item lines.
				String SupplierID = AppHelper.getStringParam(request, "SupplierID");
				String WareHouseID = AppHelper.getStringParam(request, "WareHouseID");
				String DatePurchased = AppHelper.dateValueIfPresent(request, settings, "DatePurchased");
				int Currency = AppHelper.getIntValue(request, "Currency");
				double SupplierAmount = AppHelper.getDoubleParam(request, "SupplierAmount");
				double SupplierPurchase = AppHelper.getDoubleParam(request, "SupplierPurchase");
				// WHTax is subtracted in the credit check, in the journal amount and in the
				// supplier journal amount. SupplierAmount is the sum paid now and becomes a
				// voucher only when the checkbox asks for it.
				double WHTax = AppHelper.getDoubleValue(request, "WHTax");
				String ANotes = AppHelper.getStringParam(request, "ANotes");

				// Refuses a purchase date later than today's date string. This runs before the
				// blank-date check below.
				if (DatePeriodList.isBefore(AppHelper.nowDateString(), DatePurchased)) {
					throw new ConnectionException(AppHelper.translate(settings, "Specified date is in the future"));
				}
				// Rate for the selected currency. Item prices are multiplied by it when written to
				// products and to the journal, and it is stored on the batch and stock rows.
				float ToGCRate = AppHelper.getToGCRate(request, settings, Currency);

				// generate a reference number when none was given
				String BatchRefNo = AppHelper.getStringParam(request, "BatchRefNo");
				// A generated number joins the formatDateTimeNow result for the pattern yyyyMMdd/,
				// four characters from randomHash, a slash and the user id. It still goes through
				// the reuse check below, like a typed one.
				if(AppHelper.isBlank(BatchRefNo)) {
					 BatchRefNo =AppHelper.formatDateTimeNow(settings.timeZoneOffset,"yyyyMMdd/")+ AppHelper.randomHash(4)+"/"+settings.getUserId();
				}
				// Required fields are checked in this order, and only the first missing one is
				// reported. All writing happens in the else branch.
				if (AppHelper.isBlank(SupplierID)) {
					throw new ConnectionException(AppHelper.translate(settings, "Supplier not selected"));
				} else if (AppHelper.isBlank(DatePurchased)) {
					throw new ConnectionException(AppHelper.translate(settings, "Date Purchased not provided"));
				} else if (AppHelper.isBlank(WareHouseID)) {
					throw new ConnectionException(AppHelper.translate(settings, "WareHouse not selected"));
				}else {
					// Running totals in the submitted currency: TotalAmount sums quantity times
					// unit cost over all items, and OtherCosts sums quantity times other cost.
					// ProductID and UserNotes keep the last item's values after the loop, and the
					// single-item description below relies on that.
					double TotalAmount = 0;
					double OtherCosts = 0;
					double temp_1 = 0;
					double temp_2 =0;
					double temp_3 =0;
				    double  AddCost = 0;
					int ProductID = 0;
					String UserNotes ="";

					// warehouse must belong to the user's location
					if (!settings.isAccessAllowed(100)) {
						// Without permission 100, the warehouse's LocationID must equal the
						// session's location. Otherwise the intake is refused before anything is
						// written.
						ResultSetWrapper rspc = db.query(
								"select `LocationID` from `warehouses` where `ID`='" + sqlText(WareHouseID) + "'");
						rspc.next();
						if (rspc.getInt("LocationID") != settings.getLocationId()) {
							throw new ConnectionException(
									AppHelper.translate(settings, "Selected") + " " + AppHelper.translate(settings, settings.getWareHouseLabel()) + " "
											+ AppHelper.translate(settings, "is not in your") + " " + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "");
						}
						rspc.refreshRows();
					}
					// Check for Credit Limitation
					if (settings.getSettingInt("EnforceSupplierCreditLimitation") == 1) {
						// Runs only when the EnforceSupplierCreditLimitation setting is 1, and
						// refuses the intake if the supplier row does not exist.
						String SuppLimitationQuery = " select `ID`,`SCurrentBal`,`CreditLimit` from `suppliers`  where  `ID`='"
								+ sqlText(SupplierID) + "'";
						ResultSetWrapper SupplierBalanceResultSet = db.query(SuppLimitationQuery);
						if (!SupplierBalanceResultSet.next()) {
							throw new ConnectionException("" + settings.getSupplierLabel() + " Account Not Found for ID:" + SupplierID);
						}
						double ACLimit = SupplierBalanceResultSet.getRoundedDouble("CreditLimit");
						double ACCurrentBal = SupplierBalanceResultSet.getRoundedDouble("SCurrentBal");
						SupplierBalanceResultSet.refreshRows();

						// The unpaid part of this purchase plus the supplier's current balance
						// must not exceed the credit limit. Example: purchase 1000, tax 50 and
						// paid 200 leave 750, and with a balance of 300 the total of 1050 is above
						// a limit of 1000, so the intake is refused. A total exactly equal to the
						// limit passes.
						if ((SupplierPurchase - WHTax - SupplierAmount) + ACCurrentBal > ACLimit) {
							throw new ConnectionException(AppHelper.translate(settings, "This transaction will exceed the")
									+ " " + AppHelper.translate(settings, settings.getSupplierLabel()) + " " + AppHelper.translate(settings, "credit limit of") + ":" + settings.getCurrencyName()
									+ AppHelper.formatNumber(ACLimit, 2) + " " + AppHelper.translate(settings, "so cannot be proccessed"));
						}
					}
					int SupplierAC = 0;
					// Runs whether or not the limit is enforced, so an unknown supplier ID is
					// always refused here. SGLAM is read into SupplierAC, and a value above zero
					// is later passed as a manual account to the journal and to the other-costs
					// voucher.
					String SuppLimitationQuery = " select `ID`,`SGLAM` from `suppliers`  where  `ID`='" + sqlText(SupplierID) + "'";
					ResultSetWrapper SupplierBalanceResultSet = db.query(SuppLimitationQuery);
					if (!SupplierBalanceResultSet.next()) {
						throw new ConnectionException(AppHelper.translate(settings, settings.getSupplierLabel()) + " " + AppHelper.translate(settings, "Account not found for") + " ID:" + SupplierID);
					}
					SupplierAC = SupplierBalanceResultSet.getInt("SGLAM");
					
					// A reference number already stored on any batch is refused, whether it was
					// typed or generated. This check, like the other reads above, runs before the
					// transaction begins.
					ResultSetWrapper existingBatch = db.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='" + sqlText(BatchRefNo) + "'");
					if (existingBatch.next()) {
						existingBatch.refreshRows();
						throw new ConnectionException(AppHelper.translate(settings, "Batch/Reference/Invoice No") + ": "+ BatchRefNo + " " + AppHelper.translate(settings, "has been used before, and cannot be reused again"));
					}
					// Every write from here to commitSafely goes through this same db connector,
					// which is also handed to each dispatched servlet.
					db.beginTransaction();

					// Add master stockintakes_b
					StringBuilder SQLTEmp1 = new StringBuilder();
					SQLTEmp1.append("INSERT INTO `stockintakes_b` (");
					SQLTEmp1.append("`ID_` ,`BatchRefNo`,`isProduction`,`SupplierID` ,`WareHouseID` ,");
					SQLTEmp1.append("`DatePurchased` ,`Currency` ,`UserID` ,");
					SQLTEmp1.append("`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` ");
					SQLTEmp1.append(")");
					SQLTEmp1.append("VALUES (");
					// The batch ID comes from seq_next_val for stockintakes_b, and isProduction is
					// fixed at 0. The totals and link columns are filled by the update made after
					// all dispatches.
					SQLTEmp1.append("seq_next_val('stockintakes_b') ,'" + sqlText(BatchRefNo) + "'," + " 0, ").append(" '" + sqlText(SupplierID) + "', ");
					SQLTEmp1.append("'" + sqlText(WareHouseID) + "', ").append("'" + sqlText(DatePurchased) + "', ");
					SQLTEmp1.append("'" + Currency + "', ").append("").append(settings.getUserId() + ", ");
					// An empty remark is stored as NULL instead of an empty string. Both
					// registration timestamps use the database's UTC clock.
					SQLTEmp1.append((ANotes.isEmpty()?"NULL,":"'" + sqlText(ANotes) + "', ")).append("UTC_TIMESTAMP() , ");
					SQLTEmp1.append("UTC_TIMESTAMP() , ").append("'" + ToGCRate + "' ").append(")");

					db.executeUpdate(SQLTEmp1.toString());
					// Reads the ID that seq_next_val just produced. Every item row and the final
					// totals update refer to it.
					int BatchID = db.getLastSequenceInsertId();
					// IIDS accumulates the new item IDs as a comma list such as 12,13,14, and
					// RowCount counts saved items. dnote stays empty unless exactly one item is
					// saved.
					String IIDS = null;
					int RowCount = 0;
					String dnote = "";

					// Get itemdata arrays
					String itemdata = AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData"));
					// When fromswap is 1, the items are read from ItemsData_intake instead of the
					// form's ItemsData field.
					if(AppHelper.getIntValue(request, "fromswap")==1) itemdata =AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData_intake"));
					// The client ends each item's notes with an underscore, so the last line is
					// never blank when the whole string is trimmed. The loop removes it again.
					String[] Items = AppHelper.splitBy("\n",itemdata);// line break is the separator
					int itemslen = AppHelper.arrayLength(Items);
					int tempdata = 0;
					
					// each item takes seven lines: id, measure, qty, cost, other cost, selling price, notes
					for (int i = 0; i < itemslen; i = i + 7) {
						ProductID = AppHelper.parseIntStripped(AppHelper.trimCell(Items[i]));
						int MeasureUnit = AppHelper.parseIntStripped(AppHelper.trimCell(Items[i+1]));
						// The measure multiplier converts the entered unit into base units, and 0
						// counts as 1. Example: 3 boxes of 12 at 60 a box give QtyPurchased 36 and
						// UnitCostPrice 5. Other cost and selling price are divided the same way.
						if(MeasureUnit==0) MeasureUnit=1;
						double QtyPurchased = AppHelper.parseDoubleValue(AppHelper.trimCell(Items[i + 2])) * MeasureUnit ;
						double UnitCostPrice = AppHelper.parseDoubleValue(AppHelper.trimCell(Items[i + 3])) / MeasureUnit ;
						double OtherCost = AppHelper.parseDoubleValue(AppHelper.trimCell(Items[i + 4])) / MeasureUnit ;
						double UnitSellPrice = AppHelper.parseDoubleValue(AppHelper.trimCell(Items[i + 5])) / MeasureUnit ;
						// Removes the trailing underscore the client adds after each item's notes.
						UserNotes = AppHelper.removeTrailing((AppHelper.trimCell(Items[i + 6])),'_');
						
						// Data valid?
						if (ProductID == 0) {
							throw new ConnectionException(AppHelper.translate(settings, settings.getProductLabel() + " ID not given"));
						}else if (QtyPurchased == 0) {
							throw new ConnectionException(AppHelper.translate(settings, "Qty Purchased not provided for " + settings.getProductLabel() + "-ID") + ": "+ ProductID);
						} else {

							// Compute overall and products total prices
							TotalAmount += (QtyPurchased * UnitCostPrice);
							// Example: 36 units at cost 5 with other cost 0.5 add 180 to
							// TotalAmount and 18 to OtherCosts.
							OtherCosts += (QtyPurchased * OtherCost);

							// Save item into database
							StringBuilder SQLTEmp7 = new StringBuilder();
							// StockID is inserted as 0 and filled in once the stock row for this
							// product and warehouse has been found or created. All amounts are
							// stored per base unit in the submitted currency.
							SQLTEmp7.append("INSERT INTO `stockintakes` (");
							SQLTEmp7.append("`ID` ,`BatchID`,`ProductID` ,`StockID` ,`Notes`,");
							SQLTEmp7.append("`Qty` ,`UnitCostPrice` ,`OtherCost` ,`SellingPrice` ");
							SQLTEmp7.append(")");
							SQLTEmp7.append("VALUES (");
							SQLTEmp7.append("seq_next_val('stockintakes') ,'"+BatchID+"',"+"'" + ProductID + "', ");
							SQLTEmp7.append("" + 0 + ", ").append("'" + sqlText(UserNotes) + "',");
							SQLTEmp7.append("" + QtyPurchased + ", ").append("" + UnitCostPrice + ", ");
							SQLTEmp7.append("" + OtherCost + ", ").append("" + UnitSellPrice + " ").append(")");

							db.executeUpdate(SQLTEmp7.toString());
							// This ID becomes LastSID on the stock row and is collected into IIDS.
							int StockIntakeID = db.getLastSequenceInsertId();
							RowCount++;
							// Only when UpdateProduct is 1 are the product's default prices
							// overwritten, per base unit and multiplied by ToGCRate. CPrice takes
							// the unit cost without other cost, so cost 5 at rate 2 stores 10.
							if (UpdateProduct == 1) {
								db.executeUpdate("update `products` set `Price`='" + (UnitSellPrice * ToGCRate) + "' " 
									+",`CPrice`='" + (UnitCostPrice * ToGCRate) + "' "+" where `ID`=" + ProductID);
							}
							// Update or Insert Stock for each product
							int StockID = 0;
							
							// There is one stock row per product and warehouse. Its old cost, rate
							// and unit count are read before the update below and stay in rsps for
							// the valuation step.
							String pickstockquery = "select `ID`  ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks`"
									+ " where `PID`=" + ProductID + " and `WID`='" + sqlText(WareHouseID) + "'";

							ResultSetWrapper rsps = db.query(pickstockquery);
							if (rsps.next()) {

								StockID = rsps.getInt("ID");
								// Update Stock
								String InsertStockItem = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + QtyPurchased + ","
										+ "`UnitCostPrice` = " + (UnitCostPrice + OtherCost) + ","
										+ "`SellingPrice` = " + UnitSellPrice + ","
										+ "`Currency` = '" + Currency + "',"
										+ "`ToGCRate` = " + ToGCRate + ","
										+ "`LastSID` = " + StockIntakeID + ","
										+ "`LastStockDate` = '" + sqlText(DatePurchased) + "',"
										+ "`SupplierID` = '" + sqlText(SupplierID) + "' "
										+ " WHERE `ID` =" + StockID + " ";
								// Adds the quantity and replaces the cost with unit cost plus
								// other cost, together with selling price, currency, rate,
								// supplier and last intake. The valuation below may then rewrite
								// the cost.
								db.executeUpdate(InsertStockItem);

								// Valuation applies only when units were already in stock before
								// this intake, because rsps still holds the pre-update count. With
								// zero or negative stock, the new cost stands.
								if (rsps.getRoundedDouble("UnitsInStock") > 0) {
									// Setting 1 averages old and new cost weighted by units, and
									// setting 2 restores the old cost, currency and rate. Any
									// other value keeps the new cost written above.
									switch (settings.getSettingInt("StockCostValuationMethod")) {
									case 1: {

										// Each cost is converted with its own rate and weighted by
										// units, then the result is divided by the new rate, since
										// the row now carries the new currency. Example: 10 old
										// units at 4 with rate 1 and 36 new units at 5.5 with rate
										// 2 give (40 + 396) / 46 / 2, about 4.74.
										double CostPrice = (((rsps.getRoundedDouble("UnitCostPrice") * rsps.getRoundedDouble("ToGCRate")) * rsps.getRoundedDouble("UnitsInStock")) + (((UnitCostPrice + OtherCost) * ToGCRate) * QtyPurchased))
												/ (rsps.getRoundedDouble("UnitsInStock") + QtyPurchased) / ToGCRate;
										String InsertStockItems = "UPDATE `stocks` SET `UnitCostPrice` = " + (CostPrice) + "" + " WHERE `ID` =" + StockID + " ";
										db.executeUpdate(InsertStockItems);
										break;
									}
									case 2: {

										// Puts back the cost, currency and rate read before the
										// update. The added units, selling price, supplier and
										// last-intake fields keep their new values.
										double CostPrice = (rsps.getRoundedDouble("UnitCostPrice"));
										String InsertStockItems = "UPDATE `stocks` SET `UnitCostPrice` = " + (CostPrice) + ""
												+ ",`Currency` = '" + rsps.getInt("Currency")
												+ "'" + ",`ToGCRate` = "
												+ rsps.getRoundedFloat("ToGCRate") + "" + " WHERE `ID` =" + StockID + " ";
										db.executeUpdate(InsertStockItems);
										break;
									}
									default:
										break;
									}
								}
							} else {
								// A new stock row gets the whole quantity and a cost of unit cost
								// plus other cost. Its ID is generated by the database from NULL.
								String InsertStockItem = "INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( ";
								InsertStockItem += "NULL , '" + ProductID + "', " + "'" + sqlText(WareHouseID)
										+ "', " + "" + QtyPurchased + ", " + "" + (UnitCostPrice + OtherCost) + ", " + ""
										+ UnitSellPrice + ", " + "'" + Currency + "', " + ""
										+ ToGCRate + ", " + "" + StockIntakeID + ", " + "'" + sqlText(DatePurchased) + "', "
										+ "'" + sqlText(SupplierID) + "' " + " )";
								db.executeUpdate(InsertStockItem);

								// The stocks ID is generated from NULL rather than seq_next_val,
								// so it is read with fetchLastInsertId instead of
								// getLastSequenceInsertId.
								StockID = db.fetchLastInsertId();

								// Only a newly created stock row copies the product's reorder
								// level. Existing rows keep theirs.
								db.executeUpdate("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`="
										+ StockID);

							}

							// Links the item row to its stock row, replacing the 0 inserted
							// earlier.
							db.executeUpdate("UPDATE `stockintakes` SET `StockID` = " + StockID + " WHERE `ID` ="
									+ StockIntakeID + " ");

							if (IIDS == null)
								IIDS = StockIntakeID + "";
							else
								IIDS += "," + StockIntakeID;
							rsps.refreshRows();

						}
					}
					// compute last item info
					if (RowCount == 1) {
						ResultSetWrapper rsp = db.query("select `Name` from `products`  where `ID`=" + ProductID);
						rsp.next();
						dnote = ", " + rsp.getString("Name") + " " + UserNotes;
						
					}

					// Stamps the supplier's last transaction date with the database's UTC date.
					db.executeUpdate("UPDATE `suppliers` SET `LastTransDate` = UTC_DATE() WHERE `ID` ='" + sqlText(SupplierID) + "'  ");

					// Set only when the supplier has an account above zero, and before
					// postJournal, which receives this request.
					if (SupplierAC > 0)request.setAttribute("DiC_44_Man", SupplierAC);

					// Posts journal type 44 for the batch with amount (goods plus other costs
					// minus tax) times ToGCRate, and the tax times ToGCRate. Example: goods 180,
					// other costs 18 and tax 10 at rate 2 give 376 and 20.
					AccountingReport.postJournal(request, db, settings, BatchID,
							44,
							((TotalAmount + OtherCosts)-WHTax) * ToGCRate, (WHTax * ToGCRate), DatePurchased, AppHelper.translateText(settings, "Stock "+settings.getIntakeLabel()+"")
							+ " with BatchID:" + BatchID + "  ref no:" + BatchRefNo);
					// These stay 0 in the batch row when the matching journal or voucher is not
					// written.
					String JournalRow = "0";
					String PVoucherID = "0";
					String PVoucherID2 = "0";

					// When the goods total zero, no supplier journal is written.
					if (TotalAmount > 0) {
						// Credit Value of goods purchased to supplier
						request.setAttribute("ign_pre_called_amodule", true);
						// The supplier journal gets the goods value less tax. Other costs are not
						// included here.
						request.setAttribute("Amount", TotalAmount - WHTax);
						request.setAttribute("Remarks", AppHelper.translateText(settings, "Goods purchased  Batch/Ref-No") + ":" + BatchRefNo + dnote);
						request.setAttribute("Type", "1");
						// The purchase date is converted with the session's time zone offset
						// before being handed to the dispatched servlet.
						request.setAttribute("Date", AppHelper.convertDateZoneUtc(settings.timeZoneOffset, DatePurchased, ""));
						// TransactionCommit is set to false before every dispatch and set back to
						// true only after the last one.
						request.setAttribute("TransactionCommit", false); 
						AppHelper.logDebug(settings, "calling Credit journal");
						// The dispatched servlet writes into a CapturingResponse instead of this
						// response. It reports back through the TransactionSuccess and
						// NewSuppJournalID attributes.
						dispatchQuietly(request, new CapturingResponse(), db, settings,
								"/Supp_JournalWrite.jsp",
								SupplierJournalWriteServlet.class);
						boolean Tran_Status = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
						// A failed dispatch aborts the intake, and the thrown message includes the
						// current footer buffer text.
						if(!Tran_Status){throw new ConnectionException(AppHelper.translate(settings, "Transfered execution for credit " + settings.getFundNoteLabel() + " failed -- " + settings.getFooterBuffer()));}
						// Stored later in the batch row's JournalID column.
						JournalRow = request.getAttribute("NewSuppJournalID").toString();
						AppHelper.logDebug(settings, "Transaction Status:" + Tran_Status);
					}

					// A supplier payment voucher is written only when the checkbox sent 1, a paid
					// amount above zero was entered, and permission 157 is held.
					if ((AppHelper.getIntValue(request, "WritePaymentVoucher") == 1) && (SupplierAmount > 0) && settings.isAccessAllowed(157)) {

						// write a payment voucher for the amount paid to the supplier
						request.setAttribute("ReceiverType", "0");
						request.setAttribute("Amount", SupplierAmount);
						request.setAttribute("Receiver", "" + settings.getSupplierLabel() + " ID:" + SupplierID);
						request.setAttribute("PaymentMadeBy", "" + settings.getFullName());
						request.setAttribute("PaymentApprovedBy", "" + settings.getFullName());
						request.setAttribute("PatchSeconds", "true");
						request.setAttribute("Purpose", AppHelper.translateText(settings, "Money paid for stock-"+settings.getIntakeLabel()+" Batch/Ref-No") + ":" + BatchRefNo + dnote);
						request.setAttribute("Date", AppHelper.convertDateZoneUtc(settings.timeZoneOffset, DatePurchased, ""));
 
						AppHelper.logDebug(settings, "calling payment voucher");
						request.setAttribute("TransactionCommit", false); 
						// Same pattern as the journal: the output is captured, and the result is
						// read from TransactionSuccess and NewPVoucherID.
						dispatchQuietly(request, new CapturingResponse(), db, settings,
								"/PVoucher_Write.jsp",
								PVoucherWriteServlet.class);
						boolean Tran_Status = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
						if(!Tran_Status){throw new ConnectionException(AppHelper.translate(settings, "Transfered execution for Payment Voucher failed -- " + settings.getFooterBuffer()));}
						PVoucherID = request.getAttribute("NewPVoucherID").toString();
						
						AppHelper.logDebug(settings, "Transaction Status:" + Tran_Status);

					}
					// This voucher does not depend on the WritePaymentVoucher checkbox. Any
					// positive other cost produces it when permission 157 is held.
					if ((OtherCosts > 0) && settings.isAccessAllowed(157)) {
						// Payment Voucher Costs on Goods
						request.setAttribute("ReceiverType", "2");
						request.setAttribute("Amount", OtherCosts);
						request.setAttribute("Receiver", "Other Costs");
						request.setAttribute("PaymentMadeBy", "" + settings.getFullName());
						request.setAttribute("PaymentApprovedBy", "" + settings.getFullName());
						request.setAttribute("PatchSeconds", "true");
						request.setAttribute("Purpose", AppHelper.translateText(settings, "Money paid for other-costs on stock-"+settings.getIntakeLabel()+" Batch/Ref-No") + ":" + BatchRefNo + dnote);
						request.setAttribute("Date", AppHelper.convertDateZoneUtc(settings.timeZoneOffset, DatePurchased, ""));
						AppHelper.logDebug(settings, "calling payment voucher");
						request.setAttribute("TransactionCommit", false); 
						// DiD_39_Man and DiD_40_Man receive the supplier's account when it is
						// above zero, or else the Credit account mapped for journal type 44.
						if (SupplierAC > 0) {
							request.setAttribute("DiD_39_Man", SupplierAC);
							request.setAttribute("DiD_40_Man", SupplierAC);
						}else {
							// fall back to the credit account mapped for journal type 44
							ResultSetWrapper AccTempRs = db.query("select `Credit` from `account_mapping` where `JournalType`=44");
							AccTempRs.next();
							int CreditAccount = AccTempRs.getInt("Credit");
							AccTempRs.refreshRows();
							request.setAttribute("DiD_39_Man", CreditAccount);
							request.setAttribute("DiD_40_Man", CreditAccount);
						}
						dispatchQuietly(request, new CapturingResponse(), db, settings,
								"/PVoucher_Write.jsp",
								PVoucherWriteServlet.class);
						boolean Tran_Status = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
						if(!Tran_Status){throw new ConnectionException(AppHelper.translate(settings, "Transfered execution for Other-costs Payment Voucher failed -- " + settings.getFooterBuffer()));}
						// PVoucherID2 keeps the other-costs voucher apart from the supplier
						// voucher held in PVoucherID.
						PVoucherID2 = request.getAttribute("NewPVoucherID").toString();
						
						AppHelper.logDebug(settings, "Transaction Status:" + Tran_Status);
					}
					// Restored to true once every dispatch is done and before this servlet's own
					// commit.
					request.setAttribute("TransactionCommit", true);
					// The totals are written back only now, after the loop and the dispatches have
					// produced them. Amounts here stay in the submitted currency, while the
					// journal amounts were multiplied by ToGCRate.
					db.executeUpdate("UPDATE `stockintakes_b` SET  " + 
							"`OtherCosts` = '" + OtherCosts + "'" + 
							" ,`PurchaseAmount` = '" + TotalAmount + "'" + 
							" ,`WHTax` = '" + WHTax + "'" + 
							" ,`PaidAmount` = '" + SupplierAmount + "'" + 
							" ,`JournalID` = '" + JournalRow + "'" + 
							" ,`PVoucherID` = '" + PVoucherID + "'" + 
							" ,`PVoucherID2` = '" + PVoucherID2 + "'" + 
							" WHERE `ID_` =" + 
							BatchID + "  ");
					// The form submission is recorded inside the transaction, before the commit.
					AppHelper.recordFormSubmission(request, db, settings);
					// When commitSafely returns false, the database's last errors become the
					// reported message and every success step below is skipped.
					if (!db.commitSafely()) {
						throw new ConnectionException(db.getLastErrors());
					}

					// The activity log, notification and header message run only after a
					// successful commit.
					AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Registered")+" "+AppHelper.translateText(settings, "stock")+" "+settings.getIntakeLabel()+" "+AppHelper.translateText(settings, "with")+" "+AppHelper.translateText(settings, "Batch/Ref-No")+":"+BatchRefNo+dnote);
					AppHelper.sendNotification(settings, db, 10, AppHelper.translateText(settings, "Registered")+" "+AppHelper.translateText(settings, "stock")+" "+settings.getIntakeLabel()+" "+AppHelper.translateText(settings, "with")+" "+AppHelper.translateText(settings, "Batch/Ref-No")+":"+BatchRefNo+dnote);
					settings.setHeaderBuffer(AppHelper.translate(settings, "Registered stock-" + settings.getIntakeLabel() + " with Batch/Ref-No") + ":" + BatchRefNo + dnote);
				
					// Make Header for javascript
					PubBankXml.append(("" + "<TransactionID "));// Start
					// val carries BatchID and tdesc the description. They are the two arguments of
					// callprint, which the form names as its printpophandler.
					PubBankXml.append(("" + "BatchRefNo=\"" + BatchRefNo + "\" "));//
					PubBankXml.append(("" + "tdesc=\"Stock-" + settings.getIntakeLabel() + " - " + BatchRefNo + "\" ")); // Callback
					PubBankXml.append(("" + "val=\"" + BatchID + "\" ")); // Dataval
				
					PubBankXml.append((" />"));// End

					// Priced stock units and then supplier balances are appended to the same reply
					// after the TransactionID element.
					AppHelper.writePricedStockUnits(db, settings, request, PubBankXml);

					AppHelper.writeSupplierBalances(db, settings, request, PubBankXml);
					
				}


			} catch (SQLException ex) {
				// SQL errors are logged with the last query and the name from getServletInfo.
				// Unlike other exceptions, they set no footer or db message here.
				AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings,getServletInfo());
			} catch (Exception e) {
				// Validation failures arrive as ConnectionException. Their message goes to both
				// the footer buffer and the db error message.
				settings.setFooterBuffer(e.getMessage());
				db.setErrorMessage(e.getMessage());
			}
			// Runs after success and failure alike. After a failure, the XML part is empty.
			AppHelper.appendReply(output,settings,PubBankXml.toString()); // Show message in response if failed or succeeded
			break;

		default:
			 // The form posts rpMode 4 to StockIntakeReg.jsp and names the client functions for
			 // validation, confirmation, reset after posting, and printing. renderScript defines
			 // all of them under the script name.
			 AppHelper.writeFormOpenAttributes(output,settings,SName,new String[]{"rpMode","4","onpostformreset",
					"pU.ps."+SName+".resetform","action","StockIntakeReg.jsp","validator","pU.ps."+SName+".Validate",
					"confirmmessage","pU.ps."+SName+".confirmmessage","printpophandler","pU.ps."+SName+".callprint"});
			// A small-screen session gets the collapsible accordion layout. Otherwise the same sections
			// are laid out in two columns.
			if (settings.smallScreen){
					// accordion layout
					AppHelper.appendString(output,"<div class=\"panel-group\" id=\""+SName+"accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
							+ "<div class=\"panel panel-default\">"
							+ "    <div class=\"panel-heading\" role=\"tab\" id=\""+SName+"headingOne\">"
							+ "<h4 class=\"panel-title\">"
							+ "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+SName+"accordion\" href=\"#"+SName+"collapseOne\" aria-expanded=\"true\" aria-controls=\""+SName+"collapseOne\">"
							+ "          "+AppHelper.translate(settings, "Supply Info")+"</a>"
							+ "</h4>"
							+ "    </div>"
							+ "    <div id=\""+SName+"collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\""+SName+"headingOne\">"
							+ "<div class=\"panel-body\">"
							+"");
					
					// Each panel in the accordion groups sections: supply info first, then the
					// cart with the barcode tools, then totals with the account picker. Only the
					// first panel starts open.
					renderSupplierSection( request, output,  settings,  db,  SName);					
					renderReferenceSection( request, output,  settings,  db,  SName);
					AppHelper.appendString(output,"</div>"
							+ "    </div>"
							+ "</div>"
							+ "<div class=\"panel panel-default\">"
							+ "    <div class=\"panel-heading\" role=\"tab\" id=\""+SName+"headingTwo\">"
							+ "<h4 class=\"panel-title\">"
							+ "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+SName+"accordion\" href=\"#"+SName+"collapseTwo\" aria-expanded=\"false\" aria-controls=\""+SName+"collapseTwo\">"
							+ "          "+AppHelper.translate(settings, "Items in cart")+"</a>"
							+ "</h4>"
							+ "    </div>"
							+ "    <div id=\""+SName+"collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+SName+"headingTwo\">"
							+ "<div class=\"panel-body\">"
							+ "");
					
					renderItemsTable( request, output,  settings,  db,  SName);
					AppHelper.appendString(output,"<hr class=\"clear\" width=\"100%\"/>");
					renderBarcodeSection( request, output,  settings,  db,  SName);					
					
					AppHelper.appendString(output,"</div>"
							+ "    </div>"
							+ "</div>"
							+ "<div class=\"panel panel-default\" >"
							+ "    <div class=\"panel-heading\" role=\"tab\" id=\""+SName+"headingThree\">"
							+ "<h4 class=\"panel-title\">"
							+ "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+SName+"accordion\" href=\"#"+SName+"collapseThree\" aria-expanded=\"false\" aria-controls=\""+SName+"collapseThree\">"
							+ "          "+AppHelper.translate(settings, "Totals and Payment Info")+"</a>"
							+ "</h4>"
							+ "    </div>"
							+ "    <div id=\""+SName+"collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+SName+"headingThree\">"
							+ "<div class=\"panel-body padding-lr-20\">"
							+ "");
					
					renderTotalsSection( request, output,  settings,  db,  SName);

					// The numbers 44, 13, 14, 39 and 40 match the jNN entries in the supplier
					// picker's popupextrahint. They also match the journal type 44 and the 39 and
					// 40 account attributes used on submission.
					AccountingReport.writeAccountPicker(output, settings, db, SName,
							44, 13, 14,
							39, 40);
					
					AppHelper.appendString(output,"</div>"
							+ "    </div>"
							+ "</div>"
							+ "</div>");
					}else{					
					// two-column layout
					
					AppHelper.appendString(output,"<div class=\"col-sm-6\" >");					
					renderSupplierSection( request, output,  settings,  db,  SName);
					AppHelper.appendString(output, "</div>");
					AppHelper.appendString(output, "<div class=\"col-sm-6\" >");					
					renderReferenceSection( request, output,  settings,  db,  SName);
					AppHelper.appendString(output, "</div>");
					AppHelper.appendString(output,"<hr class=\"clear\" width=\"100%\"/>");
					renderItemsTable( request, output,  settings,  db,  SName);
					AppHelper.appendString(output,"<hr class=\"clear\" width=\"100%\"/>");
					AppHelper.appendString(output, "<div class=\"col-sm-6 padding-lr-20\" >");
					renderTotalsSection( request, output,  settings,  db,  SName);
					AppHelper.appendString(output, "</div>");
					AppHelper.appendString(output, "<div class=\"col-sm-6 padding-lr-20\" >");
					renderBarcodeSection( request, output,  settings,  db,  SName);
					AppHelper.appendString(output, "</div>");

					// The same account picker as in the accordion layout, placed after both
					// columns.
					AccountingReport.writeAccountPicker(output, settings, db, SName,
							44, 13, 14,
							39, 40);
				}	

			// The script looks up elements such as the CSV input by id when it runs, so it is
			// appended after the markup.
			renderScript( request, output,  settings,  db,  SName);
			AppHelper.writeScriptBlock(output, settings, SName);
			break;
		}
		// All modes share this output call, with the title Register followed by Stock- and the
		// intake label.
		AppHelper.writeOutput(request, response, db, settings,
				AppHelper.translate(settings,  "Register") + " " + AppHelper.translate(settings, "Stock-" + settings.getIntakeLabel() + ""), output, rpMode);
	}



	
	// Pressing Enter in the search field or clicking the plus button hands the code and quantity
	// to selectsearchstockid. The quantity starts at 1 when the BarcodeScanner setting is 1, and
	// the scan image calls scanbrowser for the search field.
	protected void renderBarcodeSection(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
		 	 AppHelper.writeFormGroup(output, settings, AppHelper.translate(settings, "Barcode") + " / " + settings.getProductLabel() + "-ID",
			    		"<div class=\"input-group\" >"
			    		+"     <input size=\"6\"  type=\"text\" id=\""+scriptName+"SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps."+scriptName+".selectsearchstockid($$('"+scriptName+"SearchStockID'),$$('"+scriptName+"Qtyf')); return false;})\" />"
				+ "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+scriptName+"SearchStockID')\"/>"
				+ "     "+AppHelper.translate(settings, "Qty")+": <input size=\"5\"  type=\"text\" id=\""+scriptName+"Qtyf\" value=\""+(settings.getSettingInt("BarcodeScanner")==1?"1":"")+"\" class=\"numeric\"  />"
			    		+"<input type=\"button\"   value=\"+\" title=\""+AppHelper.translate(settings, "Add to cart")+"\"  onclick=\"pU.ps."+scriptName+".selectsearchstockid($$('"+scriptName+"SearchStockID'),$$('"+scriptName+"Qtyf')); return false;\"/>"
			    		+"</div>"
			    );

		 	 // The CSV loader is wrapped in a div with its own id so the script can remove the
		 	 // whole block when the browser lacks the File API. Each CSV line holds a product ID
		 	 // or barcode, then a quantity.
		 	 AppHelper.appendString(output,"<div id=\""+scriptName+"csvfileinputlabel\">");				
		 	 AppHelper.appendString(output, "<div class=\"form-group no-margin-bottom\">"
		 			+ AppHelper.translate(settings, "Load") + " " + settings.getProductLabel() + "s "
		 			+ AppHelper.translate(settings, "from a") + " CSV(" + settings.getProductLabel() + "-ID|Barcode,Qty) " + AppHelper.translate(settings, "file") + "</div>");
		 	 AppHelper.appendString(output, "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\""+scriptName+"csvfileinput\" />"
		 			+ "</div>");
		 	 AppHelper.appendString(output,"</div>");			 	 

		  // The price-update box is pre-ticked only in single office-location mode.
		  AppHelper.appendToggleCheckbox(output, settings, "UpdateProduct", "1", "0", settings.getMultiOfficeLocation()==0, AppHelper.translate(settings, "Update default cost and selling price for the")+" "+settings.getProductLabel()+"s", null, new String[0]);


	}
	
	// The supplier picker's popupextrahint names the j44, j13, j14, j39 and j40 fields under the
	// script name, the same numbers the account picker is built with. The time and fund fields are
	// appended with the script name too.
	protected void renderSupplierSection(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
		 AppHelper.appendDateField(output, settings,"DatePurchased", "", "", AppHelper.translate(settings, "Date Purchased"), true);
		 AppHelper.writePopupPicker(output, settings, "supplierpicker","SupplierID", AppHelper.translate(settings, settings.getSupplierLabel()),
				 new String[]{"id",scriptName+"SupplierID","popupextrahint",
						 scriptName+"j44:c1,"+scriptName+"j13:d1,"+scriptName+"j14:d1,"+scriptName+"j39:d1,"+scriptName+"j40:d1"}
		 );
		 AppHelper.appendTimeField(output, settings, scriptName);
		 AppHelper.appendFundField(output, settings, scriptName);

	}
	
	protected void renderReferenceSection(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
		 // The reference number is capped at 25 characters and the remarks at 250. An empty
		 // reference makes the server generate one.
		 AppHelper.appendTextInputMaxLengthWithId(output, settings,"BatchRefNo", "", AppHelper.translate(settings, "Reference-No (Batch,Invoice)"), scriptName+"BatchRefNo", 25);
		 AppHelper.appendTextArea(output, settings,"ANotes", "", AppHelper.translate(settings, "Remarks"), null, false,
				 new String[]{"maxlength","250","rows","1","id",scriptName+"ANotes"});
		 AppHelper.writeWarehousePicker(output, settings, db, scriptName);
	}
	
	// The header has nine columns, and rows added by addcartrow carry three hidden cells after
	// them: product ID, running row number and percent markup, which the script reads at indexes
	// 9, 10 and 11. The body starts empty, and the script's closing call adds the first blank row.
	protected void renderItemsTable(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
		 AppHelper.appendString(output, "<div  class=\"scrolldiv table-responsive\">"
			        + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + scriptName + "SalesItems\"  >"
			        + "       \t<thead>"
			        + "<tr>"
			        + "<th>" + AppHelper.translate(settings, "S/N") + "</th>"
			        + "<th>" + AppHelper.translate(settings, "Description") + "</th>"
			        + "<th>" + settings.getItemNotesLabel() + "</th>"
			        + "<th>" + AppHelper.translate(settings, "Qty") + "</th>"
			        + "<th>" + AppHelper.translate(settings, "Unit Cost Price") + "</th>  "
			        + "<th style=\" " + (settings.isAccessAllowed(157) ? "" : "display:none") + " \">" + AppHelper.translate(settings, "Other Unit Cost") + "</th>  "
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
	
	protected void renderTotalsSection(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
		 // Items and ItemsData start empty and are filled by Validate just before posting.
		 // ItemsData carries the seven-line groups that the server loop parses.
		 AppHelper.appendHiddenField(output, settings, "Items", "", new String[]{"id",scriptName+"Items"});
		 AppHelper.appendHiddenField(output, settings,"ItemsData", "", new String[]{"id",scriptName+"ItemsData"});
		 AppHelper.appendString(output,"<div class=\"form-group no-margin-bottom\">"+ AppHelper.translate(settings, "Value Of Goods Purchased") +"</div>");
		 AppHelper.appendString(output,"<div class=\"form-group\">");
		 	// Read-only and set by calcTotal_Vat. The server reads it only for the credit-limit
		 	// check.
		 	AppHelper.writeCurrencyInput(output, settings, "SupplierPurchase", "0", 	settings.getCurrencyHtmlEntity(),true, scriptName,new String[]{"id",scriptName+"Total","readonly","readonly"});
		 AppHelper.appendString(output,"</div>");

		 // The tax field is hidden, not removed, when WHTaxEnabled is 0, so WHTax is still posted
		 // with its default of 0.
		 AppHelper.appendString(output,"<div style=\""+(settings.getSettingInt("WHTaxEnabled")==0?"display:none;":"")+" \" >");
		 AppHelper.appendString(output,"<div class=\"form-group no-margin-bottom\">"+ AppHelper.translate(settings, "WithHolding Tax") +"</div>");				 
		 AppHelper.appendString(output,"<div class=\"form-group\">");
		 	AppHelper.writeCurrencyInput(output, settings, "WHTax", "0", settings.getCurrencyHtmlEntity(),false, scriptName,new String[]{"id",scriptName+"WHTax"});
		 AppHelper.appendString(output,"</div>");
		 AppHelper.appendString(output,"</div>");
		 
		  // The checkbox appears only with permission 157 and shows or hides the paid-amount
		  // block, which starts hidden. Without the checkbox posting 1, the server writes no
		  // supplier voucher.
		  if(settings.isAccessAllowed(157)) {
		  AppHelper.appendToggleCheckbox(output, settings, "WritePaymentVoucher", "1", "", false,
				  AppHelper.translate(settings, "Payment was made, write Payment-Voucher for the")+" "+ settings.getSupplierLabel(),
				  		"if(this.checked) $('#"+scriptName+"paymentvoucherAmountdiv').show(); else $('#"+scriptName+"paymentvoucherAmountdiv').hide();", new String[0]
		  );
		  }
		  AppHelper.appendString(output,"<div id=\""+scriptName+"paymentvoucherAmountdiv\" style=\" display:none\">");
						AppHelper.appendString(output,"<div class=\"form-group no-margin-bottom\">"+ AppHelper.translate(settings, "Amount Paid to "+settings.getSupplierLabel()+"")	 +"</div>");
						 AppHelper.appendString(output,"<div class=\"form-group\">");
						 	AppHelper.writeCurrencyInput(output, settings, "SupplierAmount", "0", settings.getCurrencyHtmlEntity(),false, scriptName,new String[]{"id",scriptName+"Paid"});
						 AppHelper.appendString(output,"</div>");
		  AppHelper.appendString(output,"</div>");

		AppHelper.appendString(output,"<div class=\"form-group no-margin-bottom\" style=\" "+(settings.isAccessAllowed(157)?"":"display:none")+" \">"+ AppHelper.translate(settings, "Total Other-Unit-Cost Paid-Off") +"</div>");
		 AppHelper.appendString(output,"<div class=\"form-group\">");
		 	// Read-only and set by calcTotal_Vat. The server recomputes other costs from the item
		 	// lines instead of reading this field.
		 	AppHelper.writeCurrencyInput(output, settings, "OtherCosts", "0", 	settings.getCurrencyHtmlEntity(),true, scriptName,new String[]{"id",scriptName+"OtherCosts","readonly","readonly"});
		 AppHelper.appendString(output,"</div>");
			 
		 AppHelper.appendString(output,"<div id=\""+scriptName+"paymentvoucherinfo\" >");
		 // Choosing any mode other than Cash shows the bank account block and scrolls it into
		 // view. Mode, BankAccID and BankInfo are not read by renderPage; they stay on the request
		 // that is passed to the dispatched servlets.
		 AppHelper.writeFormGroup(output, settings, AppHelper.translate(settings, "Mode of payment"),
				 "<select  class=\"form-control\" id=\""+scriptName+"Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#"+scriptName+"BankInfo').hide(); else $('#"+scriptName+"BankInfo').show().get(0).scrollIntoView();\" >"
				 + "<option value=\"0\" selected=\" selected\">"+AppHelper.translate(settings, "Cash")+"</option>"
				 + "<option value=\"1\">"+AppHelper.translate(settings, "Bank Transfer")+"</option>"
				 + "<option value=\"2\">"+AppHelper.translate(settings, "Cheque")+"</option>"
				 + "     </select>"
		 );
		 AppHelper.appendString(output,"<div id=\""+scriptName+"BankInfo\" style=\"display:none;\">");
		 	AppHelper.writePopupSelector(output, settings, "bankaccountpicker","BankAccID", AppHelper.translate(settings, "Source Bank Account"),
		 			new String[]{"id",scriptName+"BankAccID","popupextrahint",scriptName+"j14:c1,"+scriptName+"j40:c1"});
		 	AppHelper.appendTextInputMaxLength(output, settings,"BankInfo", "", AppHelper.translate(settings, "Transaction Info / Cheque No."), 100);
		 AppHelper.appendString(output,"</div>");
		 AppHelper.addFieldWithOptions(output, settings, db, scriptName, AppHelper.translate(settings, "Fund"),"24","41");
		 AppHelper.appendString(output,"</div>");
	}

	// Emits the client code: an opening script tag, then one builder holding every function, each
	// attached under the script name, ending with a call to addcartrow so the cart starts with one
	// blank row. All functions address cart cells by index: 3 quantity with its measure select, 4
	// unit cost, 5 other cost, 6 selling price, 7 amount, 9 product ID, 10 row number, 11 percent
	// markup. The CSV loader takes ID-or-barcode,quantity lines, strips only the first space and
	// the first quote of each field, and skips lines whose values are not above zero.
	protected void renderScript(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
			
			// Only the opening tag goes out here. The builder's text and the closing tag are
			// appended in one call further down.
			AppHelper.appendString(output, "<script type=\"text/javascript\">"
				+"");	
			// Inserted as-is into the cost and other-cost inputs of each new cart row. Being
			// empty, it adds no attributes.
			String extraAttributes ="";

		// Validate turns each cart row that has a product ID into seven lines: ID, measure
		// multiplier (0 counts as 1), quantity, cost, other cost, selling price, and notes
		// followed by an underscore. It refuses an empty cart. editQtyPrice rescales any cost or
		// selling price not edited by hand to multiplier times its initial value and sets the
		// amount to quantity times cost. After a cost edit with markup above zero, it sets the
		// selling price to cost plus markup percent, so cost 10 at 25 gives 12.50.
		// showmeasurecscaled builds cumulative multipliers, so 12_Box,10_Carton gives 1, 12 and
		// 120.
		StringBuilder script  = new StringBuilder()
		.append("if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n").append("        }")
		.append("  pU.ps.").append(scriptName).append(".focusneeder=function(){").append("  if(!pU.AppClientMobile && $$('").append(scriptName).append("SearchStockID') && UserPreferences['BarcodeScanner']=='1') ")
		.append("$$('").append(scriptName).append("SearchStockID').focus();\n")
		.append("};\n")
		.append("  pU.ps.").append(scriptName).append(".focusneeder2=function(){")
		.append(" pU.ps.").append(scriptName).append(".focusneeder();\n")
		.append("};\n")
		.append("    window.onfocus = function () { \n")
		.append("      if(pU.ps.").append(scriptName).append(") ").append("pU.ps.").append(scriptName).append(".focusneeder();\n")
		.append("      };\n")
		.append("   pU.ps.").append(scriptName).append(".readSingleFile=function(evt) {\n")
		.append("    //Retrieve the first (and only!) File from the FileList object\n")
		.append("    var f = evt.target.files[0]; \n")
		.append("\tif (!f) {\n")
		.append("        alert(\"Failed to load file\");\n")
		.append("    } ").append("else \n")
		.append("   {\n")
		.append("      var r = new FileReader();\n")
		.append("      r.onload = function(e) { \n")
		.append("\t      var contents = e.target.result;\n")				
		.append("pU.ps.").append(scriptName).append(".loadstockfromproductidcsv(contents);\n")
		.append("      }\n")
		.append("     r.readAsText(f);\n")
		.append("    } \n")
		.append("  }\n")
		.append("// Check for the various File API support.\n")
		.append("if (window.File && window.FileReader && window.FileList && window.Blob) {\n")
		.append("\t    document.getElementById('").append(scriptName).append("csvfileinput').addEventListener('change', pU.ps.").append(scriptName).append(".readSingleFile, false);\n")
		.append("} else {\n")
		.append("$('#").append(scriptName).append("csvfileinputlabel').remove();")
		.append("};\n")
		.append("pU.ps.").append(scriptName).append(".activerow=null;\n")
		.append("\t  pU.ps.").append(scriptName).append(".confirmmessage=function()\n")
		.append("{\n")
		.append("   var ").append(scriptName).append("labela='").append(AppHelper.translate(settings, "Stock-Intake")).append("';\n")
		.append(" return '").append(AppHelper.translate(settings, "About to execute")).append(" '+").append(scriptName)
		.append("labela+' ").append(AppHelper.translate(settings, "Transaction of Amount")).append(": '+getcomboattr($$('").append(scriptName).append("CurrencyID'),'valuesymbol')+' '+$$$('").append(scriptName).append("Total')")
		.append("+'<br/> ").append(AppHelper.translate(settings, "from")).append(" ").append(AppHelper.translate(settings, settings.getSupplierLabel())).append(":<br/> ID: '").append("+$$$('").append(scriptName).append("SupplierID')+'<br/>'")
		.append("+$('#").append(scriptName).append("SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>")
		.append(AppHelper.translate(settings, "SHOULD I CONTINUE")).append("?';")
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".Validate=function()\n")
		.append("{\n")
		.append("\tif ($$$('").append(scriptName).append("SupplierID')==\"\" ) {alert('").append(AppHelper.translate(settings, "Select the")).append(" ").append(AppHelper.translate(settings, settings.getSupplierLabel())).append("');return false;}\n")
		.append("\tif ($$$('").append(scriptName).append("WareHouseID')==\"\" ) {alert('").append(AppHelper.translate(settings, "Select the")).append(" ").append(AppHelper.translate(settings, settings.getWareHouseLabel())).append("');return false;}\n")
		.append("\t\n")
		.append("\tvar items=  $(\"#").append(scriptName).append("SalesItems\").find(\"tr\")\n")
		.append("\tvar len=items.length;\n")
		.append("\tvar itemsdata=\"\";\n")
		.append("\tvar i=1;\n")
		.append("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n")
		.append("\t{\n")
		.append("\t\tvar sitem=$(items[i]).children();\n")
        .append("      if(sitem[9].innerHTML=='') continue;\n")
        .append("\n")
		.append("var qty_m=1;")
		.append(" try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}")
		.append(" if(qty_m==0) qty_m=1;").append("\n")
		.append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n")
		.append("\t\titemsdata+=\"\" + sitem[9].innerHTML+\"\\n\";")
		.append("\t\titemsdata+=\"\" + qty_m+\"\\n\";")
		.append("\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";")
		.append("\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";")
		.append("\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";")
		.append("\t\titemsdata+=\"\" + filter($(sitem[6]).children().eq(0).val())+\"\\n\";")
		.append("\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";")
		.append("\t}\n")
		.append("$$('").append(scriptName).append("Items').value=(len-1);")
		.append("$$('").append(scriptName).append("ItemsData').value=itemsdata;")
		.append("if(itemsdata=='') {alert('").append(AppHelper.translate(settings, "the cart is empty")).append("'); return false;}")
		.append("return true;")
		.append("}\n")
		.append(" pU.ps.").append(scriptName).append(".callprint=function(BatchID,tdesc)\n")
		.append("{\n")
		.append("\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n")
		.append("}\n")
		.append(" pU.ps.").append(scriptName).append(".editQtyPrice=function(ele,domarkup)\n")
		.append("{\n")
		.append(" var actrowc=$(ele).parent().parent().children('td');\n")
		.append(" var tqty=filter($(actrowc[3]).children().eq(0).val());")
		.append(" var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}")
		.append(" if(isNaN(qty_m)) qty_m=0;")
		.append(" if(qty_m!=0){")
		.append("if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));")
		.append("if( !$(actrowc[6]).children().eq(0).hasClass('priceedited'))  $(actrowc[6]).children().eq(0).val(format(qty_m*filter($(actrowc[6]).children().eq(0).attr('initval'))));")
		.append("}\n")
		.append("actrowc[7].innerHTML= getcomboattr($$('").append(scriptName).append("CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n")
		.append("if(domarkup)\n")
		.append("{\n")
		.append("    var DPM=actrowc[11].innerHTML*1;\n")
		.append("    if(DPM>0)\n")
		.append("    {\n")
		.append("var costprice=$(actrowc[4]).children().eq(0).val()*1;\n")
		.append("var newval=costprice+((DPM/100)*costprice);\n")
		.append(" $(actrowc[6]).children().eq(0).val(todecimal(newval,2));//UnitSellPrice\n")
		.append("    }\n")
		.append("}\n")
		.append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat(true);\n")
		.append("}\n")
		.append("pU.ps.").append(scriptName).append(".showItemSelector=function(td)\n")
		.append("{\n")
		.append("pU.ps.").append(scriptName).append(".activerow=$(td).parent();")
		.append("pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();")
		.append("pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));")
		.append("pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();")
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".loadstockfromproductidcsv=function(csvdata)").append("{\n")
		.append("var   datarow=csvdata.split('\\n');\n")
		.append("var  tlen=datarow.length;\n")
		.append(" var i=0;\n")
		.append("for(i=0;i<tlen;i++)\n")
		.append("{\n")
		.append("   try{\n")
		.append("if (datarow[i]=='') continue;")
		.append("      var datac=datarow[i].split(',');\n")
		.append("datac[0]=datac[0].replace(' ','');\n")
		.append("datac[0]=datac[0].replace('\"','');\n")
		.append("datac[1]=datac[1].replace(' ','');\n")
		.append("datac[1]=datac[1].replace('\"','');\n")
		.append("if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps.").append(scriptName).append(".selectsearchstockiddata(datac[0],datac[1]);\n")
		.append("  }catch(exception){\n")
		.append("   }\n")
		.append("}\n")
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".selectsearchstockid=function(ele,qty)")
		.append("{\n")
		.append("var dat=filterAlphaNumeric(ele.value);\n")
		.append("dat=dat.toUpperCase();")
		.append(" if(dat=='') {ele.focus();return;}")
		.append("pU.ps.").append(scriptName).append(".selectsearchstockiddata(dat,qty.value);\n")
        .append("if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n")
		.append("ele.value='';\n")
        .append("ele.focus();\n")
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".selectsearchstockiddata=function(dat,qty)")
		.append("{\n")
		 .append("var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#").append(scriptName).append("SalesItems'));")
		 .append("if(exists.length==0) ")
		 .append("exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#").append(scriptName).append("SalesItems'));")
        .append("if(exists.length>0) ")
        .append("{")
        .append("  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);")
        .append("    qtyedito.val( (qtyedito.val()*1) + (qty*1) );")
        .append(" qtyedito.change();")
        .append("} ")
        .append("else{")  		         
		.append("pU.ps.").append(scriptName).append(".activerow.children('td').eq(3).children().eq(0).val(qty);")
		.append("  var item=$('tr.R_'+dat,$('#productpopcontents'));")
        .append("if(item.length>0) ")
        .append("{")
		.append("pU.ps.").append(scriptName).append(".updatecart(null,item);")
		.append("} ")
        .append("else{")
		.append("var itemrow=pU.ps.").append(scriptName).append(".activerow;")
		.append("itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> ").append(AppHelper.translate(settings, "Loading")).append("...\");")
	    .append("itemrow.children('td').eq(9).text(dat);\n")
	    .append("$.ajax({")
	    .append("    type: 'GET',")
	    .append("   dataType :'xml',")
	    .append("     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,")
	    .append("     success: function(data, textStatus)")
	    .append("{")
		.append(" var Result = data.getElementsByTagName('Result').item(0);")
        .append("if(Result==null){ ")
		.append("itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> ").append(AppHelper.translate(settings, "No record found for Barcode or ProductID")).append(": \"+dat);")
        .append("return;")
        .append("}")
		.append("itemrow.attr('pid','R_'+Result.getAttribute('ID'));\n")
		.append("itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n")
        .append("var actrowc=itemrow.children('td');\n")
		.append("pU.ps.").append(scriptName).append(".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n")
		.append("$(actrowc[3]).children().eq(0).attr('required','required');\n")
		.append("$(actrowc[4]).children().eq(0).attr('required','required');\n")
		.append("$(actrowc[6]).children().eq(0).attr('required','required');\n")
		.append(" actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n")
		.append(" $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('").append(scriptName).append("')));//UnitCostPrice\n")
		.append(" $(actrowc[6]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('").append(scriptName).append("')));//UnitSellPrice\n")
		.append(" $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());")
		.append(" $(actrowc[6]).children().eq(0).attr('initval',$(actrowc[6]).children().eq(0).val());")
		.append(" actrowc[9].innerHTML=Result.getAttribute('ID');//ProductID\n")
		.append(" actrowc[11].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n")
		.append("if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n")
		.append("if($(actrowc[6]).children().eq(0).val()=='0') $(actrowc[6]).children().eq(0).val('');\n")
		.append("$(actrowc[3]).children().eq(0).change();\n")
		.append("},")
	    .append("     error: function (XMLHttpRequest, textStatus) {")
	    .append("itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> ").append(AppHelper.translate(settings, "Barcode or ProductID")).append(": \"+dat+\" ").append(AppHelper.translate(settings, "Failed")).append(":\"+textStatus);")
	    .append("  }")
	    .append("   });")
	    .append("pU.ps.").append(scriptName).append(".addcartrow(false);")
        .append("} ")
        .append("} ")
		.append("}\n")
		.append(" pU.ps.").append(scriptName).append(".showmeasurecscaled=function(active_element,m,mc)\n")
		.append("{\n")
		.append("active_element.text(m);        ")
		.append("if(mc!=''){")
		.append("var MeasureC=mc.split(',');\n")
		.append("var  sele=\"<select style='max-width: 50px;' onchange='pU.ps.").append(scriptName).append(".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";")
		.append(" var qtym=1;")
		.append("for(i=0;i<MeasureC.length;i++)\n")
		.append("{")				
		.append("var it=MeasureC[i].split('_');")
		.append("qtym*=it[0];")
		.append("sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;")
		.append("}")
		.append("sele+='<select>';")
		.append("active_element.html(sele);")
		.append("}")
		.append("}\n")
		.append(" pU.ps.").append(scriptName).append(".updatecart=function(active_element,tr_)\n")
		.append("{\n")
		.append("var tr=$(tr_);")
		.append("\t//update object\n")
		.append("pU.ps.").append(scriptName).append(".activerow.attr('pid',tr.attr('pid'));\n")
		.append("pU.ps.").append(scriptName).append(".activerow.attr('barcode',tr.attr('barcode'));\n")
		.append(" var actrowc=pU.ps.").append(scriptName).append(".activerow.children('td');\n")
		.append(" var datarowc=tr.children('td');\n")
		.append("pU.ps.").append(scriptName).append(".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n")
		.append("$(actrowc[3]).children().eq(0).attr('required','required');\n")
		.append("$(actrowc[4]).children().eq(0).attr('required','required');\n")
		.append("$(actrowc[6]).children().eq(0).attr('required','required');\n")
		.append(" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n")
		.append(" $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('").append(scriptName).append("')));//UnitCostPrice\n")
		.append(" $(actrowc[6]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('").append(scriptName).append("')));//UnitSellPrice\n")
		.append(" $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());")
		.append(" $(actrowc[6]).children().eq(0).attr('initval',$(actrowc[6]).children().eq(0).val());")
		.append(" actrowc[9].innerHTML=datarowc[0].innerHTML;//ProductID\n")
		.append(" actrowc[11].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n")
		.append("if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n")
		.append("if($(actrowc[6]).children().eq(0).val()=='0') $(actrowc[6]).children().eq(0).val('');\n")
		.append("").append("pU.ps.").append(scriptName).append(".editQtyPrice($(actrowc[4]).children().eq(0),false);\n")
		.append("actrowc=datarowc=null;\n")
		.append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat();\n")
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".addcartrow=function(fromblur)\n");
		 
		// addcartrow adds a blank row only when the table has just its header or the last row
		// already has a product ID. It numbers the new row from the last hidden row number plus
		// one, so element ids stay unique after deletions, and sortcartitem then renumbers the S/N
		// cells and makes the last row active. calcTotal_Vat sums the amount cells, and quantity
		// times other cost, into the two read-only totals. selectsearchstockiddata adds the
		// quantity to an existing row with the same ID or barcode; otherwise it fills the active
		// row from the picker list or an XML lookup.
		AppHelper.appendString(output,script.append("{\n")
		.append("\tvar len= $(\"#").append(scriptName).append("SalesItems\").find(\"tr\").length;\n")
        .append("var textval='1';\n")
		.append("if(len>1) try{textval= $(\"#").append(scriptName).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n")
        .append("if( textval!=''){")				
		.append("\t\n")
		.append(" var rowlen=0;")
        .append(" try{rowlen=1*$(\"#").append(scriptName).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n")
		.append("  rowlen+=1;")
		.append("\t\n")
		.append("\t//construct object\n")
		.append(" var cartitemid='").append(scriptName).append("item_'+rowlen;")
		.append(" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n")				
		.append(" cartitem +='<td>'+len+'</td>';//S/N\n")
		.append(" cartitem +='<td class=\"link \"  onclick=\"pU.ps.").append(scriptName).append(".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps.").append(scriptName).append(".updatecart\"/><span>").append(AppHelper.translate(settings, "Click to select an item")).append("</span></td>';//Description\n")
		.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n")
		.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps.").append(scriptName).append(".editQtyPrice(this)\" /><span></span></td>';//Qty\n")
		.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" ").append(extraAttributes).append(" onchange=\"$(this).addClass(\\'priceedited\\');pU.ps.").append(scriptName).append(".editQtyPrice(this,true);\" /></td>';//UnitCostPrice\n")
		.append(" cartitem +='<td class=\" \" style=\" ").append((settings.isAccessAllowed(157)?"":"display:none")).append(" \" ><input class=\"inlineeditor  numeric \"  value=\"\" ").append(extraAttributes).append(" onchange=\"pU.ps.").append(scriptName).append(".calcTotal_Vat(true);\" /></td>';//Other Cost\n")
		.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n")
		.append(" cartitem +='<td></td>';//Total\n")
		.append(" cartitem +='<td><a  onclick=\"pU.ps.").append(scriptName).append(".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n")
		.append(" cartitem +='<td class=\"hide\"></td>';//ProductID\n")
		.append(" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n")
		.append(" cartitem +='<td class=\"hide\"></td>';//Percent markup\n")
		.append(" cartitem +='</tr>';\t\n")
		.append("\t//inject into table object\n")
		.append("\t$(\"#").append(scriptName).append("SalesItems\").append(cartitem);\n")
		.append("cartitem=null;  \n")
		.append(" }\n")
		.append("\tpU.ps.").append(scriptName).append(".sortcartitem();\n")
		.append("       pU.ps.").append(scriptName).append(".focusneeder();\n")
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".calcTotal_Vat=function(fromblur)\n")
		.append("{\n")
		.append("\tvar obj= $(\"#").append(scriptName).append("SalesItems\").find(\"tr\")\n")
		.append("\tvar len=obj.length;\n")
		.append("\tvar i=1;")
		.append("   var OtherCosts=0;\n")
		.append("   var Amount=0;\n")
		.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
		.append("\t{\n")
		.append("\t\tAmount+=(1*filter($(obj[i]).children()[7].innerHTML));\n")
		.append("              OtherCosts+=( filter($(obj[i]).children().eq(3).children().eq(0).val()) * filter($(obj[i]).children().eq(5).children().eq(0).val()) );\n")
		.append("\t}\n")
		.append("  $$('").append(scriptName).append("Total').value=Amount;\n")
		.append("  $$('").append(scriptName).append("OtherCosts').value=OtherCosts;\n")
		.append("$$('").append(scriptName).append("Total').value=format($$$('").append(scriptName).append("Total'));")				
		.append("$$('").append(scriptName).append("OtherCosts').value=format($$$('").append(scriptName).append("OtherCosts'));")				
		.append("pU.ps.").append(scriptName).append(".addcartrow(fromblur);")	
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".deletecartitem=function(ind)\n")
		.append("{\n")
		.append("\t//delete item from table \n")
		.append("\t$(\"#").append(scriptName).append("item_\"+ind).remove();\n")
		.append("\t\n")
		.append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat();\n")
		.append("\treturn false;\n")
		.append("\t\n")
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".resetform=function()\n")
		.append("{\n")
		.append("\t//alert('called');\n")
		.append("\t$(\" .item\",$(\"#").append(scriptName).append("SalesItems\")).remove();\n")
		.append("\t$$('").append(scriptName).append("OtherCosts').value=\"\";\n")
		.append("\t$$('").append(scriptName).append("Total').value=\"\";\n")
		.append("  $$('").append(scriptName).append("Paid').value=\"0\";\n")
		.append("   $$('").append(scriptName).append("BatchRefNo').value='';\n")
		.append("   $$('").append(scriptName).append("ANotes').value='';\n")
		.append("pU.ps.").append(scriptName).append(".addcartrow();")
		.append("};\n")
		.append(" pU.ps.").append(scriptName).append(".sortcartitem=function()\n")
		.append("{\n")
		.append("//get number of children in SaleItems\n")
		.append("\tvar obj= $(\"#").append(scriptName).append("SalesItems\").find(\"tr\")\n")
		.append("\tvar len=obj.length;\n")
		.append("\tvar i=1;\n")
		.append("      var $j=0;\n")
		.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
		.append("\t{\n")
		.append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n")
		.append("\t}\n")
		.append("      pU.ps.").append(scriptName).append(".activerow=$(obj[len-1]);")
        .append("};\n")
        .append("pU.ps.").append(scriptName).append(".addcartrow();\n")        
		.append("</script> \n").toString());

	}	
	 
	// The same name is passed to logSqlErrorNamed when a submission fails with an SQLException.
	@Override
	public String getServletInfo() {
		return "StockIntakeReg";
	}
}
