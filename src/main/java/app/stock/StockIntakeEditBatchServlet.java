/*
 * Lets a user edit a saved stock-intake batch, either by rendering the edit form or by applying
 * the submitted changes. When rpMode is 4 or 5, it checks the CSRF token and the header fields,
 * then opens one database transaction. Inside it, the old batch is removed through the
 * batch-delete servlet, and the header and every cart line are inserted again. The per-warehouse
 * stock rows are adjusted, a journal is posted, and the supplier-journal and payment-voucher
 * servlets are dispatched before the commit. Any other rpMode loads the batch and renders a form
 * whose script serializes the cart into the seven-lines-per-item ItemsData field that the save
 * branch parses. The dispatched servlets and this one talk only through request attributes such as
 * TransactionCommit and TransactionSuccess, so each attribute must be set before its dispatch and
 * read right after it.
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
import app.error.RowValues;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.supplier.SupplierJournalWriteServlet;
import app.voucher.PVoucherWriteServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DatePeriodList;
import app.web2.DefaultReport;

/**
 * Answers both the plain path and the .jsp path; the form rendered by the default branch posts
 * back to StockIntakeEditBatch.jsp with rpMode 5.
 */
@WebServlet(name="StockIntakeEditBatch", urlPatterns={"/StockIntakeEditBatch","/StockIntakeEditBatch.jsp"})
public class StockIntakeEditBatchServlet extends BaseServlet {
// Every branch of the rpMode switch ends by falling through to the single writeOutput call, so
// output is written even when a branch stops early with only a footer message.
@Override
public void renderPage(HttpServletRequest request,
                          HttpServletResponse response,
                          DbConnector db,
                          SessionSettings settings) {
// The session and module-access checks run before any request parameter is read; the module code
// and the flag are passed on to AppHelper as they are.
AppHelper.checkSession(request, response, settings, db);
AppHelper.checkModuleAccess(request, settings, db, "184", true);

// Every element id and the pU.ps.<script> JavaScript namespace in the form and its script are
// built from this name, so the server-side ids and the client-side lookups must use the same
// prefix.
String script = AppHelper.getScriptName(request);
String cstmstr = "";
StringBuilder sbrpg = new StringBuilder();
ResultSetWrapper rs;
// Modes 1 to 3 render nothing, 4 and 5 save the edit, and any other value (including a missing
// parameter) renders the edit form.
int rpMode = AppHelper.getIntParam(request, "rpMode");
switch (rpMode)
{
	// These modes break straight out, so writeOutput receives an empty sbrpg.
	case 1:
	case 2:
	case 3:
	break;
	// Both values run the same save path; the form header sends rpMode 5.
	case 4:
	case 5:

// Collects the reply markup for the save. It is only filled after a successful commit, so on any
// failure it stays empty when appended to sbrpg.
StringBuilder sb = new StringBuilder();

	try
	{
		// The CSRF check sits inside the try, so anything it throws is caught below and its
		// message ends up in the footer buffer instead of aborting the page.
		AppHelper.verifyCsrfToken(request, db, settings);
		String query;
		int BatchID = AppHelper.getIntValue(request, "BatchID");
		String BatchRefNo = AppHelper.getStringValue(request, "BatchRefNo");
		int UpdateProduct = 0;
		// UpdateProduct is read only when the parameter is numeric; a missing or non-numeric
		// toggle leaves it at 0, and product default prices are then left untouched.
		if(AppHelper.isNumeric(AppHelper.getRequestParam(request, "UpdateProduct"))) UpdateProduct = AppHelper.getIntValue(request, "UpdateProduct");
		String SupplierID = AppHelper.getStringValue(request, "SupplierID");
		String WareHouseID = AppHelper.getStringValue(request, "WareHouseID");
		String DatePurchased = AppHelper.getDateValue(request, settings, "DatePurchased");
		int Currency = AppHelper.getIntValue(request, "Currency");
		double SupplierAmount = AppHelper.getDoubleValue(request, "SupplierAmount");
		double SupplierPurchase = AppHelper.getDoubleValue(request, "SupplierPurchase");
		double WHTax = AppHelper.getDoubleParam(request, "WHTax");
		String ANotes = AppHelper.getStringValue(request, "ANotes");
		// Rejects a purchase date later than today before any other field check, so this message
		// can appear even when other fields are empty.
		if(DatePeriodList.isBefore(AppHelper.currentDate(), DatePurchased)) throw new ConnectionException(AppHelper.translate(settings,"Specified date is in the future"));
		// The batch keeps its amounts in the chosen currency; this rate is used to convert them to
		// the base currency for product prices, stock valuation and the journal.
		float ToGCRate = AppHelper.getToGcRate(request,settings,Currency);

		// Each validation throws ConnectionException, whose translated message the generic catch
		// copies into the footer buffer.
		if(AppHelper.isEmptyString(SupplierID )) throw new ConnectionException(AppHelper.translate(settings,"Supplier not selected") ); 
		if(AppHelper.isEmptyString(DatePurchased )) throw new ConnectionException(AppHelper.translate(settings,"Date Purchased not provided") ); 
		if(AppHelper.isEmptyString(WareHouseID )) throw new ConnectionException(AppHelper.translate(settings,"WareHouse not selected") ); 
		// The supplier and warehouse IDs are concatenated into SQL, some of them without quotes,
		// so they must be numeric as well as non-empty.
		if(!AppHelper.isNumeric(SupplierID)) throw new ConnectionException(AppHelper.translate(settings,"Supplier not selected") ); 
		if(!AppHelper.isNumeric(WareHouseID)) throw new ConnectionException(AppHelper.translate(settings,"WareHouse not selected") ); 

		// PurchaseAmount and OtherCosts add up quantity times unit cost and quantity times other
		// cost over all cart lines, in the batch currency.
		double PurchaseAmount=0;
		double OtherCosts=0;
		double tqty=0,tucp=0,tuop=0,tid=0;
		String remarksa="";
		// After the item loop, Name and remarksa still hold the last line's product id and notes;
		// the single-item remark below depends on this.
		int Name=0;
		int StockID,SID;
		// Users without access right 100 may only pick a warehouse whose LocationID equals their
		// own office location.
		if(!settings.isAccessAllowed(100))
		{
			query="select `LocationID` from `warehouses` where `ID`='"+WareHouseID+"'";
			rs = db.query(query);
			rs.next();
			if(rs.getInt("LocationID")!= settings.getLocationId())
				throw new ConnectionException(AppHelper.translate(settings,"Selected")+" "+AppHelper.translate(settings,settings.getWareHouseLabel())+" "+AppHelper.translate(settings,"is not in your")+" "+AppHelper.translate(settings,settings.getOfficeLocationLabel())+"");
			// Releases the warehouse lookup before rs is reused for the supplier query.
			rs.refreshRows();
		}

		
		// The supplier's SGLAM value is read here and, when positive, is later passed as the
		// account override for the journal and the other-costs voucher.
		int SGLAM=0;
			query=" select `ID`,`SGLAM` from `suppliers` "
				+ " where  `ID`='"+SupplierID+"'";
			rs=db.query(query);
			// An unknown supplier aborts the save before the transaction is opened, so nothing
			// needs to be undone.
			if(!rs.next()) throw new ConnectionException(AppHelper.translate(settings,settings.getSupplierLabel())+" "+ AppHelper.translate(settings,"Account not found for") + " ID:"+SupplierID);
			SGLAM=rs.getInt("SGLAM");
		
		
		// Every write from here on, including those made by the dispatched servlets, runs on this
		// same connection. TransactionCommit is set to false before each dispatch and set back to
		// true only just before this servlet commits.
		db.beginTransaction();

		
		// The old batch is removed first so that its lines and stock effects can be rebuilt from
		// the submitted cart; the attributes below tell the delete servlet how it is being called.
		AppHelper.logDebug(settings,"calling for deletion of entire batch stockintake");
		request.setAttribute("ign_pre_called_amodule", true);
		request.setAttribute("TransactionCommit",false);
		request.setAttribute("revert","true");
		request.setAttribute("nosavedeleted","true");
		request.setAttribute("ignorestockbal","1");
		// CapturingResponse receives the delete servlet's output, so nothing it writes reaches the
		// client; its result is read back from the TransactionSuccess attribute.
		dispatchQuietly(request, new CapturingResponse(), db,settings,"/StockIntakeDelBatch.jsp", StockIntakeBatchDelServlet.class);
		// If the delete did not report success, its footer text is added to the error and the save
		// stops.
		if (!AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"))) 
		{
			throw new ConnectionException(AppHelper.translate(settings,"Transfered execution")+" "+AppHelper.translate(settings,"for")+" "+AppHelper.translate(settings,settings.getIntakeLabel())+" "+AppHelper.translate(settings,"cancelation failed")+" -- "+ settings.getFooterBuffer() );
		}
		

		

		
		// Reinserts the header under the same BatchID with isProduction 0. The amount and
		// reference columns are filled by the update at the end, once the totals and the created
		// journal and voucher IDs are known.
		db.executeUpdate
			("INSERT INTO `stockintakes_b` " +
			 "(`ID_` ," +
			 "`BatchRefNo`," +
			 "`isProduction`," +
			 "`SupplierID` ," +
			 "`WareHouseID` ," +
			 "`DatePurchased` ," +
			 "`Currency` ," +
			 "`UserID` ," +
			 "`ANotes` ," +
			 "`DateRegistered` ," +
			 "`DateRegistered_` ," +
			 "`ToGCRate` " + 
			 ")" +
			 "VALUES (" +
			 BatchID+" ," +
			 "'"+sqlLiteral(BatchRefNo)+"'," +
			 " 0, "+
			 " '"+SupplierID+"', " +
			 "'"+WareHouseID+"', " +
			 "'"+DatePurchased+"', " +
			 "'"+Currency+"', " +
			 ""+settings.getUserId()+", " +
			 (ANotes.isEmpty()?"NULL,":"'"+sqlLiteral(ANotes)+"', ")+
			 "UTC_TIMESTAMP() , "+
			 "UTC_TIMESTAMP() , " +
			 "'"+ToGCRate+"' " +
			 ")");
			
			
		// IDs collects the new intake line IDs as a comma-separated list; q counts the cart items
		// processed; tt receives the mapped credit account for the other-costs voucher.
		String IDs=null;
		String remarksSuffix="";
		int maxr;int cr;
		// Stride of the ItemsData parser: the client writes seven lines per cart item.
		maxr = 7; 
		int q=0;
		int tt=0;

		// The cart comes from the hidden ItemsData field filled by the client-side Validate
		// function and is split into one string per line.
		String ItemsData =AppHelper.normalizeText(AppHelper.getRequestParam(request, "ItemsData"));
		String[] rows =AppHelper.splitBy("\n",ItemsData); 

		int rowcount=AppHelper.arrayLength(rows); 
		int fq=0;
		// each cart item takes seven lines: product id, measure scale, qty, unit cost, other cost, selling price, notes
		for(cr=0;cr<rowcount;cr+=maxr)
		{
			Name = AppHelper.parseIntStripped(AppHelper.stripNonAlnumSpace(rows[cr]));
			fq = AppHelper.parseIntStripped(AppHelper.stripNonAlnumSpace(rows[cr+1])); 
			// A zero or unparsable multiplier is treated as 1, so the divisions below never divide
			// by zero.
			if(fq==0) fq=1;
			// Converts the entered quantity to base units. For example, 3 entered against a
			// measure of 12 gives tqty 36.
			tqty=AppHelper.parseAmount(AppHelper.trimCell(rows[cr+2]))*fq;
			// The form sends prices for the chosen measure, so dividing by the multiplier gives
			// base-unit prices: a cost of 120 per 12-unit measure gives tucp 10, and other cost 6
			// and selling price 180 give tuop 0.5 and tid 15.
			tucp=AppHelper.getRoundedDoubleOf(AppHelper.trimCell(rows[cr+3]))/fq;
			tuop=AppHelper.getRoundedDoubleOf(AppHelper.trimCell(rows[cr+4]))/fq;
			tid=AppHelper.getRoundedDoubleOf(AppHelper.trimCell(rows[cr+5]))/fq;
			remarksa=AppHelper.trimTrailing(AppHelper.stripNonAlnumSpace(rows[cr+6]),'_');//notes
			
			// A missing product or a zero quantity aborts the whole save, and the error names the
			// product id.
			if(Name == 0) throw new ConnectionException(AppHelper.translate(settings,"Product ID not given"));
			if(tqty == 0) throw new ConnectionException(AppHelper.translate(settings,"Qty Purchased not provided for ProductID")+": "+Name);
			
			
			
			// With the example above, PurchaseAmount grows by 36 × 10 = 360 and OtherCosts by 36 ×
			// 0.5 = 18.
			PurchaseAmount+=(tqty*tucp);
			OtherCosts+=tqty*tuop;
			
			
			// The intake line gets its ID from the stockintakes sequence. StockID is stored as 0
			// for now and filled in once the stock row is known.
			db.executeUpdate
					("INSERT INTO `stockintakes` " +
					"(`ID` ," +
					"`BatchID`," +
					"`ProductID` ," +
					"`StockID` ," +
					"`Notes`," +
					"`Qty` ," +
					"`UnitCostPrice` ," +
					"`OtherCost` ," +
					"`SellingPrice` " + 
					")" +
					"VALUES (seq_next_val('stockintakes') ,"+
					"'"+BatchID+"',"+
					"'"+Name+"', "+
					""+0+""+
					", "+
					"'"+remarksa+"',"+
					""+tqty+""+
					", "+
					""+tucp+""+
					", "+
					""+tuop+""+
					", "+
					""+tid+""+
					" "+
					")");
			
			
			// StockID here holds the new intake line's ID; it is written to stocks.LastSID and
			// used below to back-fill the line's StockID.
			StockID = db.getLastSequenceInsertId();
			q++;
			
			// When the toggle is on, the product's default selling and cost prices are overwritten
			// in the base currency. For example, tid 15 at a rate of 2 stores Price 30.
			if(UpdateProduct ==1) 
			{
			db.executeUpdate("update `products` set `Price`='"+tid*ToGCRate+"' "+
					",`CPrice`='"+tucp*ToGCRate+"' "+
					" where `ID`="+Name+"");
			}
				// Looks up the stock row for this product in the chosen warehouse. The old cost,
				// rate and balance are read before any update so the valuation below can use the
				// old values.
				query = "select `ID`  ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency`" +
						" from `stocks`" + 
						" where `PID`="+Name +" and `WID`="+WareHouseID+""
						+ "";
		
				rs=db.query(query);
					if (rs.next()) 
					{
						// The existing row gets the added quantity and the new last-purchase cost
						// (unit cost plus other cost), currency, rate, last intake and supplier;
						// the valuation switch below may then replace the cost.
						SID = rs.getInt("ID"); 
						db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+"+tqty+",`UnitCostPrice` = "+(tucp+tuop)+",`SellingPrice` = "+tid+",`Currency` = '"+Currency+"',`ToGCRate` = "+ToGCRate+",`LastSID` = "+StockID+",`LastStockDate` = '"+DatePurchased+"',`SupplierID` = "+SupplierID+" "+
							" WHERE `ID` ="+SID+" "	
							);


						// Re-valuation applies only when the balance read before the update was
						// positive; otherwise the last-purchase cost just written stays.
						if(rs.getRoundedDouble("UnitsInStock")>0)
						switch(settings.getSettingInt("StockCostValuationMethod"))
						{
						// Weighted average in the base currency, converted back to the batch
						// currency. For example, 20 old units at 8 with rate 2 give 320; 36 new
						// units at (10 + 0.5) × 2 give 756; 1076 / 56 = 19.214, and dividing by
						// the new rate 2 gives 9.607.
						case 1:
							double tmp=((rs.getRoundedDouble("UnitCostPrice")*rs.getRoundedDouble("ToGCRate")*rs.getRoundedDouble("UnitsInStock"))+((tucp+tuop)*ToGCRate*tqty))/(rs.getRoundedDouble("UnitsInStock")+tqty);
							tmp /= ToGCRate;
						db.executeUpdate("UPDATE `stocks` SET `UnitCostPrice` = "+tmp+""+ 
								" WHERE `ID` ="+SID+" "	
								);
							break;
						// Method 2 puts back the previous cost, currency and rate, so the earlier
						// cost of existing stock is kept instead of the new purchase cost.
						case 2: db.executeUpdate("UPDATE `stocks` SET `UnitCostPrice` = "+rs.getRoundedDouble("UnitCostPrice")+"" +
					 			",`Currency` = '"+rs.getInt("Currency")+"',`ToGCRate` = "+rs.getRoundedFloat("ToGCRate")+"" +
					 			" WHERE `ID` ="+SID+" "	
								);
						break;
						// Any other setting keeps the last-purchase cost from the first update.
						default:
						}
					} //end if exists
					else { 
						// With no stock row for this product and warehouse, a new one is created
						// from this line. The NULL ID lets the table assign it, which is why
						// fetchLastInsertId is used instead of the sequence call.
						query="INSERT INTO `stocks` ("
								+ " `ID` "
								+ ", `PID` "
								+ ", `WID` "
								+ ", `UnitsInStock` "
								+ ", `UnitCostPrice` "
								+ ", `SellingPrice` "
								+ ", `Currency` "
								+ ", `ToGCRate` "
								+ ", `LastSID` "
								+ ", `LastStockDate` "
								+ ", `SupplierID` "
								+ ") VALUES ("
								+ " NULL "
								+ ", '"+Name+"', "
								+ "'"+WareHouseID+"', "
								+ ""+tqty+", "
								+ ""+(tucp+tuop)+", "
								+ ""+tid+", "
								+ "'"+Currency+"', "
								+ ""+ToGCRate+", "
								+ ""+StockID+", "
								+ "'"+DatePurchased+"', "
								+ "'"+SupplierID+"' "
								+ " )";
						
						
						db.executeUpdate(query); 
						SID = db.fetchLastInsertId();
						//update reorder
						db.executeUpdate("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`="+SID);

					}
					
				// Links the intake line to the stock row it changed, whether that row was updated
				// or newly created.
				db.executeUpdate("UPDATE `stockintakes` SET `StockID` = "+SID+" WHERE `ID` ="+StockID+" ");			
					if(IDs==null) IDs=""+StockID; else IDs=IDs+","+StockID;
					// Releases the stock lookup before the next item reuses rs.
					rs.refreshRows();
		
			}//end of items loop

			// For a batch with exactly one item, the product name and its notes are appended to
			// every remark, purpose and message below; with several items the suffix stays empty.
			if(q==1)
			{
				query = "select `Name` from `products` " +
						" where `ID`="+Name;
				rs=db.query(query);
				rs.next();
				remarksSuffix=", "+rs.getString("Name")+" "+remarksa;
			}

			// The journal account override is set only when the supplier's SGLAM value is
			// positive.
			if(SGLAM>0)
				request.setAttribute("DiC_44_Man", SGLAM); 
			
			// Posts journal type 44 in the base currency. The first amount is goods plus other
			// costs minus withholding tax: with 360 + 18 − 10 at a rate of 2 it is 736, and the
			// tax amount is 20.
			AccountingReport.postJournal(request,db,settings,BatchID,44,
					(PurchaseAmount+OtherCosts-WHTax)*ToGCRate,WHTax*ToGCRate,DatePurchased,
					AppHelper.translateLabel(settings,"Stock "+settings.getIntakeLabel()+"")+" with BatchID:"+BatchID+"  ref no:"+BatchRefNo);
			// These IDs stay "0" in the batch header when the matching journal or voucher is not
			// written.
			String SuppJournalID="0";
			String PVoucherID="0";
			String PVoucherID2="0";
			boolean isSuccess=false;
			// The supplier credit journal is written only when goods were bought; its amount is in
			// the batch currency, net of withholding tax.
			if(PurchaseAmount>0)
			{
					request.setAttribute("ign_pre_called_amodule", true);
					request.setAttribute("Amount",PurchaseAmount-WHTax);request.setAttribute("Remarks",AppHelper.translateLabel(settings,"Goods purchased  Batch/Ref-No")+":"+BatchRefNo+remarksSuffix);
					request.setAttribute("Type","1");request.setAttribute("Date",AppHelper.formatDateValue(settings.timeZoneOffset,DatePurchased,""));
					request.setAttribute("TransactionCommit",false);

					AppHelper.logDebug(settings,"calling Credit journal");
					dispatchQuietly(request,new CapturingResponse(),db,settings,"/Supp_JournalWrite.jsp",SupplierJournalWriteServlet.class);

					// TransactionSuccess and the New*ID attributes are overwritten by each
					// dispatch, so each result must be read straight after its own dispatch.
					isSuccess = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
					if (!isSuccess) throw new ConnectionException(AppHelper.translate(settings,"Transfered execution for credit " + settings.getFundNoteLabel() + " failed -- " + settings.getFooterBuffer()));
					SuppJournalID= request.getAttribute("NewSuppJournalID").toString();
					AppHelper.logDebug(settings,"Transaction Status:"+isSuccess);
			}
			
			// The supplier payment voucher needs three things: the form's WritePaymentVoucher
			// checkbox sending 1, a positive amount paid, and access right 157.
			if(AppHelper.getIntValue(request, "WritePaymentVoucher")==1 && SupplierAmount>0 && settings.isAccessAllowed(157))
		{
				request.setAttribute("ReceiverType","0");
				request.setAttribute("Amount",SupplierAmount); 
				request.setAttribute("Receiver",""+settings.getSupplierLabel()+" ID:"+SupplierID);
				request.setAttribute("PaymentMadeBy",""+settings.getFullName());
				request.setAttribute("PaymentApprovedBy",""+settings.getFullName());
				request.setAttribute("PatchSeconds", "true");
				request.setAttribute("Purpose",AppHelper.translateLabel(settings,"Money paid for stock-"+settings.getIntakeLabel()+" Batch/Ref-No")+":"+BatchRefNo+remarksSuffix); 
				request.setAttribute("Date",AppHelper.formatDateValue(settings.timeZoneOffset,DatePurchased,""));
				AppHelper.logDebug(settings,"calling payment voucher"); 
				
				request.setAttribute("TransactionCommit",false);
				dispatchQuietly(request,new CapturingResponse(),db,settings,"/PVoucher_Write.jsp",PVoucherWriteServlet.class);

				isSuccess = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
				if (!isSuccess) throw new ConnectionException(AppHelper.translate(settings,"Transfered execution for Payment Voucher failed -- " + settings.getFooterBuffer()));
				// The new voucher ID is stored later as the batch's PVoucherID.
				PVoucherID = request.getAttribute("NewPVoucherID").toString();
				AppHelper.logDebug(settings,"Transaction Status:"+isSuccess);
		 
						
			}


				// The other-costs voucher does not depend on the checkbox; it is written whenever
				// other costs are positive and the user holds access right 157.
				if(OtherCosts>0 && settings.isAccessAllowed(157))
			{
				request.setAttribute("ReceiverType","2");
				request.setAttribute("Amount",OtherCosts); 
				request.setAttribute("Receiver","Other Costs");
				request.setAttribute("PaymentMadeBy",""+settings.getFullName());
				request.setAttribute("PaymentApprovedBy",""+settings.getFullName());
				request.setAttribute("PatchSeconds", "true");
				request.setAttribute("Purpose",AppHelper.translateLabel(settings,"Money paid for other-costs on stock-"+settings.getIntakeLabel()+" Batch/Ref-No")+":"+BatchRefNo+remarksSuffix); 
				request.setAttribute("Date",AppHelper.formatDateValue(settings.timeZoneOffset,DatePurchased,""));
				
				AppHelper.logDebug(settings,"calling payment voucher");
				request.setAttribute("TransactionCommit",false);
				// The accounts for the other-costs voucher come from the supplier's SGLAM value
				// when it is positive; otherwise they come from the Credit account mapped for
				// journal type 44.
				if(SGLAM>0)
				{
					request.setAttribute("DiD_39_Man", SGLAM);
					request.setAttribute("DiD_40_Man", SGLAM); 
				}else
				{
					query="select `Credit` from `account_mapping` where `JournalType`=44";
					rs=db.query(query); rs.next();
					tt=rs.getInt("Credit");rs.refreshRows();

					request.setAttribute("DiD_39_Man", tt);
					request.setAttribute("DiD_40_Man", tt); 
				}
				
				dispatchQuietly(request,new CapturingResponse(),db,settings,"/PVoucher_Write.jsp",PVoucherWriteServlet.class);

				isSuccess = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
				if (!isSuccess) throw new ConnectionException(AppHelper.translate(settings,"Transfered execution for Other-costs Payment Voucher failed -- " + settings.getFooterBuffer()));
				// Stored later as the batch's PVoucherID2.
				PVoucherID2 = request.getAttribute("NewPVoucherID").toString();
				AppHelper.logDebug(settings,"Transaction Status:"+isSuccess);
		 
						
			}									
			// Set back to true so the commit preparation below runs as the outer transaction's
			// owner.
			request.setAttribute("TransactionCommit",true);
			// Writes the totals and the linked journal and voucher IDs into the reinserted header.
			// PaidAmount takes the submitted amount even when no voucher was written.
			db.executeUpdate( "UPDATE `stockintakes_b` SET " +
					" `OtherCosts` = '"+OtherCosts+"'"+
					" ,`PurchaseAmount` = '"+PurchaseAmount+"'"+
					" ,`WHTax` = '"+WHTax+"'"+
					" ,`PaidAmount` = '"+SupplierAmount+"'"+
					" ,`JournalID` = '"+SuppJournalID+"'"+
					" ,`PVoucherID` = '"+PVoucherID+"'"+
					" ,`PVoucherID2` = '"+PVoucherID2+"'"+
					" WHERE `ID_` ="+BatchID+"  "
					);
			AppHelper.prepareCommit(request, db, settings);

					// When the commit fails, the database errors become the footer message. The
					// activity log and notification below therefore happen only for committed
					// edits.
					if (!(db.commitSafely())) throw new ConnectionException(db.getLastErrors());
					//log the activity
					AppHelper.logActivity(request,settings,db,AppHelper.translateLabel(settings,"Edited")+" " +
							AppHelper.translateLabel(settings,"stock")+" "+settings.getIntakeLabel()+" "+
							AppHelper.translateLabel(settings,"with")+" "+
							AppHelper.translateLabel(settings,"Batch/Ref-No")+":"+BatchRefNo+remarksSuffix);
							//send notification
							AppHelper.sendNotification(settings,db,10,
									AppHelper.translateLabel(settings,"Edited") +" "+
									AppHelper.translateLabel(settings,"stock")+" "+settings.getIntakeLabel()+" "+
									AppHelper.translateLabel(settings,"with")+" "+
									AppHelper.translateLabel(settings,"Batch/Ref-No")+":"+BatchRefNo+remarksSuffix);
											
									
		// The success message shown to the user names the batch and, for single-item batches, the
		// product.
		settings.setHeaderBuffer(AppHelper.translate(settings,"Edited stock-"+settings.getIntakeLabel()+" with Batch/Ref-No")+":"+
		BatchRefNo+remarksSuffix);
		
	// Reply element for the client, carrying the batch reference, a description and the batch ID;
	// the form's print handler takes a batch ID and a description.
	sb.append("<TransactionID ");
	sb.append("BatchRefNo=\""+BatchRefNo+"\" ");
	sb.append("tdesc=\"Stock-"+settings.getIntakeLabel()+" - "+BatchRefNo+"\" ");
	sb.append("val=\""+BatchID+"\" ");

	sb.append(" />"); 

	// The stock and supplier balance data are added to the same reply after the commit.
	AppHelper.writePricedStockUnits(db, settings, request, sb);
	AppHelper.writeSupplierBalances(db, settings, request, sb);


	}catch(SQLException e)
	{
		// SQL errors are logged with the last query run and this servlet's info string; no footer
		// message is set here.
		AppHelper.logSqlError(db.getLastQuery(),e,settings,getServletInfo());
	}
	catch(Exception e)
	{
		// Every other failure, including the translated validation messages, is shown through the
		// footer buffer.
		settings.setFooterBuffer(e.getMessage());
	}


// Appended even after a failure, when sb is still empty.
AppHelper.appendReply(sbrpg,settings,sb.toString());

	break;
	// Form-rendering branch: loads the batch and writes the edit form.
	default:

///default start
	String BatchID = AppHelper.getStringValue(request, "BatchID");
	

	// Report filters: the batch ID, the user's own location when the user lacks access right
	// "100", and only editable rows.
	Map<String, String> exptmap = new HashMap<String, String>();
	exptmap.put("BatchID", BatchID);
	if(!settings.isAccessAllowedByName("100")) exptmap.put("LocationID", settings.getLocationId()+"");
	exptmap.put("Editable","1");


	// The report returns one row per intake line along with the batch's header columns. The render
	// helpers read the header fields from the current row and the items table walks every row.
	String query="SELECT "+DefaultReport.stockIntakeSql(settings.getSettingOrZero("StockIntakeEditLimit"),false,exptmap);  
	rs = db.query(query);
	
	// An unknown or non-editable batch shows a footer message and skips the form; writeOutput
	// still runs.
	if(!rs.next()) { settings.setFooterBuffer(AppHelper.translate(settings,"Record")+"  "+AppHelper.translate(settings,"not found")); rs.refreshRows(); break; 
	}
	// Batches flagged as production are refused here, and the save path always reinserts the
	// header with isProduction 0.
	if(rs.getInt("isProduction")==1)
	{
		settings.setFooterBuffer(AppHelper.translate(settings,"Production Intakes are not to be batch edited")); rs.refreshRows(); break; 
	}
					
			

// The form posts rpMode 5 back to this servlet and hooks the validate, confirm, reset and print
// functions defined in the generated script.
AppHelper.writeFormHeader(sbrpg,settings,script,new String[]{"rpMode","5","onpostformreset","pU.ps."+script+".resetform","action","StockIntakeEditBatch.jsp","validator","pU.ps."+script+".Validate","confirmmessage","pU.ps."+script+".confirmmessage","printpophandler","pU.ps."+script+".callprint"});

// Small screens get the same render helpers inside a three-panel accordion; other screens get a
// two-column layout.
if(settings.smallScreen)
{

AppHelper.appendString(sbrpg,"<div class=\"panel-group\" id=\""+script+"accordion\" role=\"tablist\" aria-multiselectable=\"true\">"+
		  "<div class=\"panel panel-default\">"+
		    "    <div class=\"panel-heading\" role=\"tab\" id=\""+script+"headingOne\">"+
		      "<h4 class=\"panel-title\">"+
		        "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+script+"accordion\" href=\"#"+script+"collapseOne\" aria-expanded=\"true\" aria-controls=\""+script+"collapseOne\">"+
		        "          "+AppHelper.translate(settings,"Supply Info")+"</a>"+
		      "</h4>"+
		    "    </div>"+
		    "    <div id=\""+script+"collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\""+script+"headingOne\">"+
		      "<div class=\"panel-body\">"+
				"");

// The purchase and batch helpers read header fields from the first row, where rs is positioned
// after the existence check.
renderPurchaseInfo(rs,request,sbrpg,settings,db,script);

renderBatchInfo(rs,request,sbrpg,settings,db,script);

AppHelper.appendString(sbrpg,"</div>    </div>"+
		  "</div>"+
		  "<div class=\"panel panel-default\">"+
		    "    <div class=\"panel-heading\" role=\"tab\" id=\""+script+"headingTwo\">"+
		      "<h4 class=\"panel-title\">"+
		        "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+script+"accordion\" href=\"#"+script+"collapseTwo\" aria-expanded=\"false\" aria-controls=\""+script+"collapseTwo\">"+
		        "          "+AppHelper.translate(settings,"Items in cart")+"</a>"+
		      "</h4>"+
		    "    </div>"+
		    "    <div id=\""+script+"collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+script+"headingTwo\">"+
		      "<div class=\"panel-body\">"+
				"");

// The items table rewinds rs, walks every line, and leaves rs on the first row again, so
// renderTotals can still read the header fields.
renderItemsTable(rs,request,sbrpg,settings,db,script);

AppHelper.appendString(sbrpg,"<hr class=\"clear\" width=\"100%\"/>");

renderItemEntry(request, sbrpg, settings, db, script);

AppHelper.appendString(sbrpg,"</div>    </div>"+
		  "</div>"+
		  "<div class=\"panel panel-default\" >"+
		    "    <div class=\"panel-heading\" role=\"tab\" id=\""+script+"headingThree\">"+
		      "<h4 class=\"panel-title\">"+
		        "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+script+"accordion\" href=\"#"+script+"collapseThree\" aria-expanded=\"false\" aria-controls=\""+script+"collapseThree\">"+
		        "          "+AppHelper.translate(settings,"Totals and Payment Info")+"</a>"+
		      "</h4>"+
		    "    </div>"+
		    "    <div id=\""+script+"collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+script+"headingThree\">"+
		      "<div class=\"panel-body padding-lr-20\">"+
				"");

renderTotals(rs,request,sbrpg,settings,db,script);

// The journal codes passed here match the j44, j13, j14, j39 and j40 hints set on the supplier and
// bank pickers.
AccountingReport.writeAccountPicker(sbrpg, settings, db, script, 44, 13, 14, 39, 40);


AppHelper.appendString(sbrpg,"</div>    </div>"+
		  "</div>"+
		"</div>");


}else
{
AppHelper.appendString(sbrpg,"<div class=\"col-sm-6\" >");

renderPurchaseInfo(rs,request,sbrpg,settings,db,script);

AppHelper.appendString(sbrpg,"</div>");

AppHelper.appendString(sbrpg,"<div class=\"col-sm-6\" >");

renderBatchInfo(rs,request,sbrpg,settings,db,script);
AppHelper.appendString(sbrpg,"</div>");

AppHelper.appendString(sbrpg,"<hr class=\"clear\" width=\"100%\"/>");

// On wide screens the items table spans the full width between two separators.
renderItemsTable(rs,request,sbrpg,settings,db,script);

AppHelper.appendString(sbrpg,"<hr class=\"clear\" width=\"100%\"/>");

AppHelper.appendString(sbrpg,"<div class=\"col-sm-6 padding-lr-20\" >");

renderTotals(rs,request,sbrpg,settings,db,script);

AppHelper.appendString(sbrpg,"</div>");

AppHelper.appendString(sbrpg,"<div class=\"col-sm-6 padding-lr-20\" >");

renderItemEntry(request, sbrpg, settings, db, script);

AppHelper.appendString(sbrpg,"</div>");

// Same account picker as in the small-screen layout.
AccountingReport.writeAccountPicker(sbrpg, settings, db, script, 44, 13, 14, 39, 40);

}

/// .. start of script
renderScripts(request,sbrpg,settings,db,script);
/// .. end of script
rs.refreshRows();

// The form footer is written only when the batch was found and is not a production batch.
AppHelper.appendFormFooter(sbrpg, settings, script);

	break;    
}
		// Runs for every rpMode, writing either the form, the save reply or an empty body along
		// with any footer message.
		AppHelper.writeOutput(request, response,db,settings,AppHelper.translate(settings,"Register")+" "+AppHelper.translate(settings,"Stock-"+settings.getIntakeLabel()+""),sbrpg,rpMode);
	}

// Writes the controls that add items to the cart: a barcode or product-ID search box with a
// quantity field, a CSV file loader handled by the generated script, and the UpdateProduct toggle.
protected void renderItemEntry(HttpServletRequest request,
		StringBuilder sb, SessionSettings settings, DbConnector db, String script) {
///itementry start
	
AppHelper.writeFormGroup(sb,settings,AppHelper.translate(settings,"Barcode")+" / "+settings.getProductLabel()+"-ID",
""+
"<div class=\"input-group\" >     "+
"<input size=\"6\"  type=\"text\" id=\""+script+"SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps."+script+".selectsearchstockid($$('"+script+"SearchStockID'),$$('"+script+"Qtyf')); return false;})\" />"+
"<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+script+"SearchStockID')\"/>"+
"     "+AppHelper.translate(settings,"Qty")+": <input size=\"5\"  type=\"text\" id=\""+script+"Qtyf\" value=\""+(settings.getSettingInt("BarcodeScanner")==1?"1":"")+"\" class=\"numeric\"  />"+
"<input type=\"button\"   value=\"+\" title=\""+AppHelper.translate(settings,"Add to cart")+"\"  onclick=\"pU.ps."+script+".selectsearchstockid($$('"+script+"SearchStockID'),$$('"+script+"Qtyf')); return false;\"/>"+
"</div>"+
"");


AppHelper.appendString(sb,"<div id=\""+script+"csvfileinputlabel\">"); //CSV file of product IDs and quantities
AppHelper.appendString(sb,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(settings,"Load")+" "+settings.getProductLabel()+"s "+AppHelper.translate(settings,"from a")+" CSV("+settings.getProductLabel()+"-ID,Qty) "+AppHelper.translate(settings,"file")+"</div>");
AppHelper.appendString(sb,	"<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\""+script+"csvfileinput\" />"+ 
"</div>"	);
AppHelper.appendString(sb,	"</div>");

// The toggle is on by default only for single-location setups; its values 1 and 0 match the
// UpdateProduct == 1 test in the save path.
AppHelper.appendToggleCheckbox(sb, settings, "UpdateProduct", "1", "0", settings.getMultiOfficeLocation()==0?true:false, ""+AppHelper.translate(settings,"Update default cost and selling price for the")+" "+settings.getProductLabel()+"s"+"" , null, new String[0]);



//itementry end
}

// Writes the date, supplier and currency fields from the current report row, which must be
// positioned on a batch line.
protected void renderPurchaseInfo(ResultSetWrapper rs,
		HttpServletRequest request,
		StringBuilder sb, SessionSettings settings, DbConnector db, String script) {
///purchase info start

AppHelper.writeDateInput(sb, settings, "DatePurchased", AppHelper.formatDateValue(settings.timeZoneOffset,rs.getString("DatePurchased"), rs.getString("DateRegistered_")), "", AppHelper.translate(settings,"Date Purchased"), true);
// The supplier picker carries the journal hints used by the account picker; its value is posted as
// SupplierID.
AppHelper.writePickerWithValue(sb, settings, "supplierpicker", "SupplierID", rs.getString("SupplierID"), AppHelper.translate(settings, settings.getSupplierLabel()), rs.getString("Supplier"), new String[]{"id",script+"SupplierID"
		,"popupextrahint",script+"j44:c1,"+script+"j13:d1,"+script+"j14:d1,"+script+"j39:d1,"+script+"j40:d1"});
// The currency selector and amount field start from the batch's stored currency.
AppHelper.writeCurrencyOption(sb, settings, script, rs.getInt("Currency"));
AppHelper.appendAmountFieldAt(sb, settings, script, rs.getInt("Currency"));

//purchase info end
}

// Writes the batch ID and reference read-only, so the posted values name the batch being replaced,
// plus the editable remarks and warehouse.
protected void renderBatchInfo(ResultSetWrapper rs,
		HttpServletRequest request,
		StringBuilder sb, SessionSettings settings, DbConnector db, String script) {
	///batchinfo start
	
AppHelper.appendReadOnlyTextInput(sb, settings, "BatchID", rs.getString("BatchID"), AppHelper.translate(settings,"Batch")+" ID");
AppHelper.appendReadOnlyTextInput(sb, settings, "BatchRefNo", rs.getString("BatchRefNo"), AppHelper.translate(settings,"Batch/Ref-No"));
// Remarks are capped at 250 characters on the client.
AppHelper.appendTextArea(sb, settings, "ANotes", rs.getString("ANotes"), AppHelper.translate(settings,"Remarks"), null, false, new String[]{"maxlength","250","rows","1","id",""+script+"ANotes"});

// The warehouse label shows the warehouse and its office location together.
AppHelper.writePickerWithValue(sb, settings, "warehousepicker", "WareHouseID", rs.getString("WareHouseID"), AppHelper.translate(settings, settings.getWareHouseLabel()), rs.getString("WareHouse")+" : "+rs.getString("OfficeLocation")	, new String[]{"id",script+"WareHouseID"});




//batchinfo end
}
// Renders the cart table from the batch lines. The generated script finds cells by position: 3
// holds the quantity input and measure, 4 the unit cost, 5 the other cost, 6 the selling price, 7
// the amount, 9 the product ID, 10 the row number and 11 the markup.
protected void renderItemsTable(ResultSetWrapper rs,
		HttpServletRequest request,
		StringBuilder sb, SessionSettings settings, DbConnector db, String script) {
////items table start

AppHelper.appendString(sb,""+
"<div  class=\"scrolldiv table-responsive\">"+
"       <table class=\"table table-condensed table-striped SalesItems\"  id=\""+script+"SalesItems\"  >"+
"       \t<thead>"+
"<tr>"+
"<th>"+AppHelper.translate(settings,"S/N")+"</th>"+
"<th>"+AppHelper.translate(settings,"Description")+"</th>"+
"<th>"+settings.getItemNotesLabel()+"</th>"+
"<th>"+AppHelper.translate(settings,"Qty")+"</th>"+
"<th>"+AppHelper.translate(settings,"Unit Cost Price")+"</th>  "+ 
		"<th style=\" "+(settings.isAccessAllowed(157)?"":"display:none")+" \">"+AppHelper.translate(settings,"Other Unit Cost")+"</th>  "+ 
"<th>"+AppHelper.translate(settings,"Unit Sell.Price")+"</th>  "+ 
"<th>"+AppHelper.translate(settings,"Amount")+"</th>"+
"<th></th>"+
"</tr>"+
"</thead>"+
"<tbody>");

String cstmstr="";
// Rewinds because the caller has already moved to the first row; without this the first line would
// be skipped.
rs.beforeFirst();
int ir=0;
while(rs.next())
{
	ir++; RowValues rv=new RowValues();
	// Formats the stored base-unit quantity for display and fills rv with the measure markup
	// (rv.first) and the multiplier (rv.index) of the measure shown.
	String qtm=AppHelper.formatQuantityOption(rs.getRoundedDouble("Qty"), rs.getString("Measure"), rs.getString("MeasureC"),rv);

	// Price inputs show base price times rv.index, while initval keeps the base-unit price that
	// editQtyPrice uses to rescale when the measure changes. The line amount is the base cost
	// times the base quantity.
	AppHelper.appendString(sb,""+
			"<tr class=\"item\" id=\""+script+"item_"+ir+"\">"+

			"<td>"+ir+"</td>"+
			"<td class=\"link \"  onclick=\"pU.ps."+script+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+script+".updatecart\"/><span>"+rs.getString("Product")+"</span></td>"+
			"<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\""+rs.getString("Notes")+"\" /></td>"+
			"<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\""+qtm+"\" onchange=\"pU.ps."+script+".editQtyPrice(this)\"/><span>"+rv.first+"</span></td>"+
		   
			"<td class=\" \" ><input class=\"inlineeditor  numeric \" initval=\""+AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice"), 2)+"\" value=\""+AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice")*rv.index, 2)+"\" "+cstmstr+"" +
			 " onchange=\"$(this).addClass('priceedited');pU.ps."+script+".editQtyPrice(this,true)\"/></td>"+	
			 
			 "<td class=\" \" style=\" "+(settings.isAccessAllowed(157)?"":"display:none")+" \" ><input class=\"inlineeditor  numeric \" initval=\""+AppHelper.formatNumber(rs.getRoundedDouble("OtherCost"), 2)+"\" value=\""+AppHelper.formatNumber(rs.getRoundedDouble("OtherCost")*rv.index, 2)+"\" "+cstmstr+" onchange=\"pU.ps."+script+".calcTotal_Vat(true)\"/></td>"+
			"<td class=\" \" ><input class=\"inlineeditor  numeric \"  initval=\""+AppHelper.formatNumber(rs.getRoundedDouble("SellingPrice"), 2)+"\"  value=\""+AppHelper.formatNumber(rs.getRoundedDouble("SellingPrice")*rv.index, 2)+"\" onchange=\"$(this).addClass('priceedited');\" /></td>"+
			"<td>"+AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice")*rs.getRoundedDouble("Qty"))+"</td>"+
			"<td><a  onclick=\"pU.ps."+script+".deletecartitem("+ir+")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"+
			"<td class=\"hide\">"+rs.getString("ProductID")+"</td>"+
			"<td class=\"hide\">"+ir+"</td>"+
			"<td class=\"hide\"></td>"+  //markup
			"</tr>"+
			"");
}
// Moves back to the first row so that helpers called later read the header fields.
rs.beforeFirst();rs.next();

AppHelper.appendString(sb,"</tbody></table></div>"+
"");


////items table end
}
// Writes the totals and payment section: read-only goods and other-cost totals, withholding tax,
// the supplier payment fields and the voucher payment details.
protected void renderTotals(ResultSetWrapper rs, HttpServletRequest request, StringBuilder sb,SessionSettings settings, DbConnector db, String script) {
////totals start
AppHelper.writeHiddenFormFields(sb, settings, "Items", "", new String[]{"id",script+"Items"});
AppHelper.writeHiddenFormFields(sb, settings, "ItemsData", "", new String[]{"id",script+"ItemsData"});


AppHelper.appendString(sb,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(settings,"Value Of Goods Purchased")+"</div>");
AppHelper.appendString(sb,"<div class=\"form-group\">");
// The goods total is read-only, carries the id Total and is recalculated by calcTotal_Vat from the
// cart.
AppHelper.writeCurrencyInput(sb, settings, "SupplierPurchase", AppHelper.formatNumber(rs.getRoundedDouble("PurchaseAmount"), 2), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")), true,script,new String[]{"id",script+"Total","readonly","readonly"});
AppHelper.appendString(sb,"</div>");


// When WHTaxEnabled is 0 the tax field is only hidden, so its stored value is still posted.
AppHelper.appendString(sb,"<div style=\""+(settings.getSettingInt("WHTaxEnabled")==0?"display:none;":"")+" \" >");
AppHelper.appendString(sb,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(settings,"WithHolding Tax")+"</div>");
AppHelper.appendString(sb,"<div class=\"form-group\">");
AppHelper.writeCurrencyInput(sb, settings, "WHTax", AppHelper.formatNumber(rs.getRoundedDouble("WHTax"), 2), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")), false, script,new String[]{"id",script+"WHTax"});
AppHelper.appendString(sb,"</div>");
AppHelper.appendString(sb,"</div>");

// The voucher checkbox exists only for users holding access right 157. It starts checked when the
// batch already has a paid amount and shows or hides the amount block.
if(settings.isAccessAllowed(157))
AppHelper.appendToggleCheckbox(sb, settings, "WritePaymentVoucher", "1", "", rs.getRoundedDouble("PaidAmount")>0?true:false, ""+AppHelper.translate(settings,"Payment was made, write Payment-Voucher for the")+" "+settings.getSupplierLabel()+"", "if(this.checked) $('#"+script+"paymentvoucherAmountdiv').show(); else $('#"+script+"paymentvoucherAmountdiv').hide();", new String[0]);


			// The paid-amount block starts hidden unless the batch recorded a payment.
			AppHelper.appendString(
					sb,
					"<div id=\""+script+"paymentvoucherAmountdiv\" style=\" "
							+ (rs.getRoundedDouble("PaidAmount")>0?"":"display:none")
							+ "\">");
			
			AppHelper.appendString(sb,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(settings,"Amount Paid to "+settings.getSupplierLabel()+"")+"</div>");
			AppHelper.appendString(sb,"<div class=\"form-group\">");
			// Posted as SupplierAmount, which the save path compares with zero before writing the
			// supplier voucher.
			AppHelper.writeCurrencyInput(sb, settings, "SupplierAmount", AppHelper.formatNumber(rs.getRoundedDouble("PaidAmount"), 2), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")), false, script,new String[]{"id", script+ "Paid" }); 
			AppHelper.appendString(sb,"</div>");			
			
			
			AppHelper.appendString(sb,
					"</div>"
							);

AppHelper.appendString(sb,"<div class=\"form-group no-margin-bottom\" style=\" "+(settings.isAccessAllowed(157)?"":"display:none")+" \">"+AppHelper.translate(settings,"Total Other-Unit-Cost Paid-Off")+"</div>");
AppHelper.appendString(sb,"<div class=\"form-group\">");
// Read-only other-costs total recalculated client-side from quantity times other cost.
AppHelper.writeCurrencyInput(sb, settings, "OtherCosts", AppHelper.formatNumber(rs.getRoundedDouble("OtherCosts"), 2), settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")), true,script,new String[]{"id",script+"OtherCosts","readonly","readonly"});
AppHelper.appendString(sb,"</div>");


			
			//payment voucher info
		AppHelper.appendString(sb,
					"<div id=\""+script+"paymentvoucherinfo\" >");
				// Payment mode 0 (cash) hides the bank details; any other mode shows them and
				// scrolls them into view.
				AppHelper.writeFormGroup(sb,settings,AppHelper.translate(settings,"Mode of payment"),
					  "<select  class=\"form-control\" id=\""+script+"Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#"+script+"BankInfo').hide(); else $('#"+script+"BankInfo').show().get(0).scrollIntoView();\" >" 
	+"<option value=\"0\" selected=\" selected\">"+AppHelper.translate(settings,"Cash")+"</option>"
	+"<option value=\"1\">"+AppHelper.translate(settings,"Bank Transfer")+"</option>"
	+"<option value=\"2\">"+AppHelper.translate(settings,"Cheque")+"</option>"
	+"     </select>"); 
		
				AppHelper.appendString(sb,
					"<div id=\""+script+"BankInfo\" style=\"display:none;\">");
				// Bank account picker with the hints for journals 14 and 40.
				AppHelper.writePopupPicker(sb, settings, "bankaccountpicker", "BankAccID", AppHelper.translate(settings,"Source Bank Account"), new String[]{"id",script+"BankAccID","popupextrahint",
						script+"j14:c1,"+script+"j40:c1"});
				AppHelper.appendTextInputMaxLength(sb, settings, "BankInfo", "", AppHelper.translate(settings,"Transaction Info / Cheque No."), 100);
 
				AppHelper.appendString(sb,
					"</div>");
				// Fund picker passed the codes "24" and "41".
				AppHelper.writeFundPicker(sb, settings, db, script, AppHelper.translate(settings,"Fund"), "24", "41");

				
				
				
				
			AppHelper.appendString(sb,
					"</div>");				
			
////totals end
}
// Emits the client script that runs the cart: adding and merging rows, rescaling prices by
// measure, adding up totals, loading CSV files and serializing the cart on submit.
protected void renderScripts(HttpServletRequest request,
		StringBuilder sb, SessionSettings settings, DbConnector db, String script) {
//scripts start
AppHelper.appendString(sb,""+
		"<script type=\"text/javascript\">");
String cstmstr="";
// Validate skips rows with an empty product-ID cell and writes, per item, the ID, the measure
// multiplier (0 becomes 1), quantity, filtered unit cost, other cost, selling price and notes plus
// an underscore, each on its own line. editQtyPrice rescales cost and selling price from initval
// unless the user marked them priceedited. showmeasurecscaled turns a value such as
// "12_Box,10_Carton" into options 1, 12 and 120, because the multipliers are cumulative.
StringBuilder scriptBuilder=new StringBuilder().append(""+
"if(!pU[\"productpicker\"])"+
"        {"+
"        pU.create_productpicker();\n"+
"        }"+ 
"  pU.ps."+script+".focusneeder=function(){"+
"  if(!pU.AppClientMobile && $$('"+script+"SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('"+script+"SearchStockID').focus();\n"+ 
"};\n"+
"  pU.ps."+script+".focusneeder2=function(){"+
" pU.ps."+script+".focusneeder();\n"+ 
"};\n"+ 

"    window.onfocus = function () { \n" +
"      if(pU.ps."+script+") pU.ps."+script+".focusneeder();\n"+ 
"      };\n"+ 
      
"   pU.ps."+script+".readSingleFile=function(evt) {\n"+
"    //Retrieve the first (and only!) File from the FileList object\n"+
"    var f = evt.target.files[0]; \n"+
"\tif (!f) {\n"+
"        alert(\"Failed to load file\");\n"+
"    } "+
"else \n"+
"   {\n"+
"      var r = new FileReader();\n"+
"      r.onload = function(e) { \n"+
"\t      var contents = e.target.result;\n"+
"pU.ps."+script+".loadstockfromproductidcsv(contents);\n"+
"      }\n"+
"     r.readAsText(f);\n"+
"    } \n"+
"  }\n"+  

"// Check for the various File API support.\n"+
"if (window.File && window.FileReader && window.FileList && window.Blob) {\n"+
"\t    document.getElementById('"+script+"csvfileinput').addEventListener('change', pU.ps."+script+".readSingleFile, false);\n"+
"} else {\n"+
"$('#"+script+"csvfileinputlabel').remove();" +
"};\n"+ 
//JS functions start
"pU.ps."+script+".activerow=null;\n"+
"\t  pU.ps."+script+".confirmmessage=function()\n"+
"{\n"+ 
"   var "+script+"labela='"+AppHelper.translate(settings,"Stock-Intake")+"';\n"+
	" return '"+AppHelper.translate(settings,"About to execute")+" '+"+script+"labela+' "+AppHelper.translate(settings,"Transaction of Amount")+": '+getcomboattr($$('"+script+"CurrencyID'),'valuesymbol')+' '+$$$('"+script+"Total')"+
	"+'<br/> "+AppHelper.translate(settings,"from")+" "+AppHelper.translate(settings,settings.getSupplierLabel())+":<br/> ID: '"+"+$$$('"+script+"SupplierID')+'<br/>'"+
	"+$('#"+script+"SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>"+AppHelper.translate(settings,"SHOULD I CONTINUE")+"?';"+
"};\n"+
" pU.ps."+script+".Validate=function()\n"+
"{\n"+ 
		  "\tif ($$$('"+script+"SupplierID')==\"\" ) {alert('"+AppHelper.translate(settings,"Select the")+" "+AppHelper.translate(settings,settings.getSupplierLabel())+"');return false;}\n"+
		  "\tif ($$$('"+script+"WareHouseID')==\"\" ) {alert('"+AppHelper.translate(settings,"Select the")+" "+AppHelper.translate(settings,settings.getWareHouseLabel())+"');return false;}\n"+
		  "\t\n"+
          "\tvar items=  $(\"#"+script+"SalesItems\").find(\"tr\")\n"+
		  "\tvar len=items.length;\n"+          
		  "\tvar itemsdata=\"\";\n"+
		  "\tvar i=1;\n"+
		  "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"+
		  "\t{\n"+
		  "\t\tvar sitem=$(items[i]).children();\n"+
          "      if(sitem[9].innerHTML=='') continue;\n"+
          "\n"+
          		"var qty_m=1;"+
				" try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"+
				" if(qty_m==0) qty_m=1;"+
				"\n"+
          		"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"+
		  "\t\titemsdata+=\"\" + sitem[9].innerHTML+\"\\n\";"+
          "\t\titemsdata+=\"\" + qty_m+\"\\n\";"+
		  "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";"+
		  
		  "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";"+
		  "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";"+
          "\t\titemsdata+=\"\" + filter($(sitem[6]).children().eq(0).val())+\"\\n\";"+
          "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";"+
		  "\t}\n"+
		  "$$('"+script+"Items').value=(len-1);"+
		  "$$('"+script+"ItemsData').value=itemsdata;"+		  
		  "if(itemsdata=='') {alert('"+AppHelper.translate(settings,"the cart is empty")+"'); return false;}"+
		  "return true;"+
"}\n"+
" pU.ps."+script+".callprint=function(BatchID,tdesc)\n"+
"{\n"+
	"\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"+
"}\n"+
" pU.ps."+script+".editQtyPrice=function(ele,domarkup)\n"+  
"{\n"+  
  " var actrowc=$(ele).parent().parent().children('td');\n"+
  " var tqty=filter($(actrowc[3]).children().eq(0).val());"+
  " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"+
  " if(isNaN(qty_m)) qty_m=0;"+
  " if(qty_m!=0){"+
  "if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"+
  "if( !$(actrowc[6]).children().eq(0).hasClass('priceedited'))  $(actrowc[6]).children().eq(0).val(format(qty_m*filter($(actrowc[6]).children().eq(0).attr('initval'))));"+
  		"}\n"+
          "actrowc[7].innerHTML= getcomboattr($$('"+script+"CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"+ 	
	"\tpU.ps."+script+".calcTotal_Vat(true);\n"+ 
"}\n"+
" pU.ps."+script+".showItemSelector=function(td)\n"+ 
"{\n"+
"pU.ps."+script+".activerow=$(td).parent();"+
"pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"+
	"pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"+
"pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"+
"};\n"+ 
" pU.ps."+script+".loadstockfromproductidcsv=function(csvdata)"+ 
"{\n"+
"var   datarow=csvdata.split('\\n');\n"+
"var  tlen=datarow.length;\n"+
" var i=0;\n"+
"for(i=0;i<tlen;i++)\n"+
"{\n"+
"   try{\n"+
"if (datarow[i]=='') continue;"+
"      var datac=datarow[i].split(',');\n"+
"datac[0]=datac[0].replace(' ','');\n"+
"datac[0]=datac[0].replace('\"','');\n"+
"datac[1]=datac[1].replace(' ','');\n"+
"datac[1]=datac[1].replace('\"','');\n"+
"if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps."+script+".selectsearchstockiddata(datac[0],datac[1]);\n"+
"  }catch(exception){\n"+
"   }\n"+
 "}\n"+
"};\n"+
" pU.ps."+script+".selectsearchstockid=function(ele,qty)"+ 
"{\n"+
"var dat=filterAlphaNumeric(ele.value);\n"+
"dat=dat.toUpperCase();"+
" if(dat=='') {ele.focus();return;}"+
"pU.ps."+script+".selectsearchstockiddata(dat,qty.value);\n"+
"if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"+
"ele.value='';\n"+
"ele.focus();\n"+
"};\n"+
" pU.ps."+script+".selectsearchstockiddata=function(dat,qty)"+ 
"{\n"+
"var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#"+script+"SalesItems'));"+
"if(exists.length==0) "+
"exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#"+script+"SalesItems'));"+
"if(exists.length>0) "+
"{"+
 "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"+
        "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"+
 " qtyedito.change();"+
"} "+
"else{"+
"pU.ps."+script+".activerow.children('td').eq(3).children().eq(0).val(qty);"+
"  var item=$('tr.R_'+dat,$('#productpopcontents'));"+
"if(item.length>0) "+
"{"+
"pU.ps."+script+".updatecart(null,item);"+
"} "+
"else{"+
"var itemrow=pU.ps."+script+".activerow;"+
"itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> "+AppHelper.translate(settings,"Loading")+"...\");"+
"itemrow.children('td').eq(9).text(dat);\n"+
"$.ajax({"+
"    type: 'GET',"+
"   dataType :'xml',"+
"     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,"+
"     success: function(data, textStatus)"+
"{"+
" var Result = data.getElementsByTagName('Result').item(0);"+
"if(Result==null){ "+
"itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> "+AppHelper.translate(settings,"No record found for Barcode or ProductID")+": \"+dat);"+
"return;"+
"}"+
"itemrow.attr('pid','R_'+Result.getAttribute('ID'));\n"+
"itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"+
"var actrowc=itemrow.children('td');\n"+
"pU.ps."+script+".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"+
"$(actrowc[3]).children().eq(0).attr('required','required');\n"+
"$(actrowc[4]).children().eq(0).attr('required','required');\n"+
"$(actrowc[6]).children().eq(0).attr('required','required');\n"+
" actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"+
" $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('"+script+"')));//UnitCostPrice\n"+
" $(actrowc[6]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('"+script+"')));//UnitSellPrice\n"+
" $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"+//initial value for use on qty change
" $(actrowc[6]).children().eq(0).attr('initval',$(actrowc[6]).children().eq(0).val());"+//initial value for use on qty change
" actrowc[9].innerHTML=Result.getAttribute('ID');//ProductID\n"+
" actrowc[11].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n"+
"if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"+
"if($(actrowc[6]).children().eq(0).val()=='0') $(actrowc[6]).children().eq(0).val('');\n"+
"$(actrowc[3]).children().eq(0).change();\n"+
"},"+
"     error: function (XMLHttpRequest, textStatus) {"+      
		"itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> "+AppHelper.translate(settings,"Barcode or ProductID")+": \"+dat+\" "+AppHelper.translate(settings,"Failed")+":\"+textStatus);"+
        "  }"+
 "   });"+
  "pU.ps."+script+".addcartrow(false);"+
"} "+
"} "+
"}\n"+
" pU.ps."+script+".showmeasurecscaled=function(active_element,m,mc)\n"+
"{\n"+
"active_element.text(m);        "+
"if(mc!=''){"+
"var MeasureC=mc.split(',');\n"+
"var  sele=\"<select style='max-width: 50px;' onchange='pU.ps."+script+".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"+
" var qtym=1;"+
"for(i=0;i<MeasureC.length;i++)\n"+
"{"+
"var it=MeasureC[i].split('_');"+
"qtym*=it[0];"+ 
"sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"+ 
"}"+
"sele+='<select>';"+ 
"active_element.html(sele);"+  
"}"+ 	
"}\n"+
" pU.ps."+script+".updatecart=function(active_element,tr_)\n"+
"{\n"+
"var tr=$(tr_);"+ 
	"\t//update object\n"+
	"pU.ps."+script+".activerow.attr('pid',tr.attr('pid'));\n"+
"pU.ps."+script+".activerow.attr('barcode',tr.attr('barcode'));\n"+
" var actrowc=pU.ps."+script+".activerow.children('td');\n"+
" var datarowc=tr.children('td');\n"+
"pU.ps."+script+".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"+
"$(actrowc[3]).children().eq(0).attr('required','required');\n"+
"$(actrowc[4]).children().eq(0).attr('required','required');\n"+
"$(actrowc[6]).children().eq(0).attr('required','required');\n"+
" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"+
" $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('"+script+"')));//UnitCostPrice\n"+
" $(actrowc[6]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('"+script+"')));//UnitSellPrice\n"+
" $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"+//initial value for use on qty change
" $(actrowc[6]).children().eq(0).attr('initval',$(actrowc[6]).children().eq(0).val());"+//initial value for use on qty change
" actrowc[9].innerHTML=datarowc[0].innerHTML;//ProductID\n"+
" actrowc[11].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n"+
"if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"+
"if($(actrowc[6]).children().eq(0).val()=='0') $(actrowc[6]).children().eq(0).val('');\n"+
"" +
"pU.ps."+script+".editQtyPrice($(actrowc[4]).children().eq(0),false);\n"+
"actrowc=datarowc=null;\n"+
	"\tpU.ps."+script+".calcTotal_Vat();\n"+ 
"};\n"+
" pU.ps."+script+".addcartrow=function(fromblur)\n"+ 
"{\n"+
"\tvar len= $(\"#"+script+"SalesItems\").find(\"tr\").length;\n"+
"var textval='1';\n"+
"if(len>1) try{textval= $(\"#"+script+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"+
"if( textval!=''){"+ 
"\t\n");
// The second half of the script finishes addcartrow, which appends a blank row only when the last
// row already has a product ID, so there is always one empty row at the end. calcTotal_Vat adds up
// the amount cells and quantity × other cost, then calls addcartrow. The rows' hidden counters
// keep element ids unique after deletions.
AppHelper.appendString(sb,scriptBuilder.append(
 " var rowlen=0;"+//unique row id
 " try{rowlen=1*$(\"#"+script+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"+
  "  rowlen+=1;"+
"\t\n"+
"\t//construct object\n"+
" var cartitemid='"+script+"item_'+rowlen;"+
" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"+
" cartitem +='<td>'+len+'</td>';//S/N\n"+
" cartitem +='<td class=\"link \"  onclick=\"pU.ps."+script+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+script+".updatecart\"/><span>"+AppHelper.translate(settings,"Click to select an item")+"</span></td>';//Description\n"+
" cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"+
" cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps."+script+".editQtyPrice(this)\"/><span></span></td>';//Qty\n"+
" cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" "+cstmstr+" onchange=\"$(this).addClass(\\'priceedited\\');pU.ps."+script+".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"+
 " cartitem +='<td class=\" \" style=\" "+(settings.isAccessAllowed(157)?"":"display:none")+" \" ><input class=\"inlineeditor  numeric \"  value=\"\" "+cstmstr+" onchange=\"pU.ps."+script+".calcTotal_Vat(true);\" /></td>';//Other Cost\n"+
 	
		" cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n"+ 
		" cartitem +='<td></td>';//Total\n"+
	" cartitem +='<td><a  onclick=\"pU.ps."+script+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"+
" cartitem +='<td class=\"hide\"></td>';//ProductID\n"+ 
" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"+
" cartitem +='<td class=\"hide\"></td>';//Percent markup\n"+
" cartitem +='</tr>';\t\n"+
	"\t//inject into table object\n"+
	"\t$(\"#"+script+"SalesItems\").append(cartitem);\n"+ 
"cartitem=null;  \n"+ 
" }\n"+
	"\tpU.ps."+script+".sortcartitem();\n"+ 
"       pU.ps."+script+".focusneeder();\n"+  
"};\n"+
" pU.ps."+script+".calcTotal_Vat=function(fromblur)\n"+
"{\n"+
"\tvar obj= $(\"#"+script+"SalesItems\").find(\"tr\")\n"+
"\tvar len=obj.length;\n"+
"\tvar i=1;"+
"   var OtherCosts=0;\n"+
"   var Amount=0;\n"+
"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"+
"\t{\n"+
		"\t\tAmount+=(1*filter($(obj[i]).children()[7].innerHTML));\n"+
         "              OtherCosts+=( filter($(obj[i]).children().eq(3).children().eq(0).val()) * filter($(obj[i]).children().eq(5).children().eq(0).val()) );\n"+      
		"\t}\n"+
		"  $$('"+script+"Total').value=Amount;\n"+     
      		"  $$('"+script+"OtherCosts').value=OtherCosts;\n"+
		"$$('"+script+"Total').value=format($$$('"+script+"Total'));"+
		"$$('"+script+"OtherCosts').value=format($$$('"+script+"OtherCosts'));"+ 
    "pU.ps."+script+".addcartrow(fromblur);"+
"};\n"+ 
" pU.ps."+script+".deletecartitem=function(ind)\n"+
"{\n"+ 
	"\t//delete item from table \n"+
	"\t$(\"#"+script+"item_\"+ind).remove();\n"+
	"\t\n"+
	"\tpU.ps."+script+".calcTotal_Vat();\n"+
	"\treturn false;\n"+
	"\t\n"+
"};\n"+
" pU.ps."+script+".resetform=function()\n"+
"{\n"+
	"\t//alert('called');\n"+
	"\t$(\" .item\",$(\"#"+script+"SalesItems\")).remove();\n"+ 
	"\t$$('"+script+"OtherCosts').value=\"\";\n"+
	"\t$$('"+script+"Total').value=\"\";\n"+
    		"  $$('"+script+"Paid').value=\"0\";\n"+
"pU.ps."+script+".addcartrow();"+
"};\n"+   
" pU.ps."+script+".sortcartitem=function()\n"+
"{\n"+
"//get number of children in SaleItems\n"+
	"\tvar obj= $(\"#"+script+"SalesItems\").find(\"tr\")\n"+
	"\tvar len=obj.length;\n"+
	"\tvar i=1;\n"+
"      var $j=0;\n"+
	"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"+
	"\t{\n"+
		"\t\t$(obj[i]).children()[0].innerHTML=(i);\n"+
	"\t}\n"+
"      pU.ps."+script+".activerow=$(obj[len-1]);"+
"};\n"+
"pU.ps."+script+".addcartrow();\n"+
		  			  		
"</script> \n"+
"").toString());

//scripts end
}

// Doubles backslashes and single quotes so the value can sit inside a single-quoted SQL literal,
// for example it's becomes it''s; null becomes an empty string. Here it is applied to BatchRefNo
// and ANotes.
private static String sqlLiteral(String value) {
	if (value == null) return "";
	return value.replace("\\", "\\\\").replace("'", "''");
}

// The returned name is passed to logSqlError when the save fails with an SQL error.
@Override
   public String getServletInfo() {
       return "StockIntakeEditBatch";
	}
}
