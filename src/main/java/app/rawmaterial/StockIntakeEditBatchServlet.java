/*
 * Serves the edit screen for a raw-material stock intake batch and saves the edited batch. With a
 * non-save mode it loads the stored batch through DefaultReport's query and renders the supplier,
 * batch, cart and totals sections plus a client script; the script's Validate function packs the
 * cart rows into the ItemsData parameter, and the form posts back with rpMode 5. The save path
 * runs inside one database transaction. It reverses the whole stored batch through
 * RawMStockIntakeBatchCancel, then re-inserts the header and item lines under the same BatchID and
 * adjusts warehouse stock and its cost price. It then posts the accounting journal and dispatches
 * to the supplier-journal and payment-voucher servlets, passing inputs and results through request
 * attributes. Any step that reports failure throws, so the final header update and the commit are
 * reached only after every step has succeeded.
 */
package app.rawmaterial;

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
 * Both the plain path and the .jsp path reach this servlet; the form rendered in the default
 * branch posts to the .jsp form through its action value.
 */
@WebServlet(
        name= "RawM_StockIntakeEditBatch",
        urlPatterns= {"/RawM_StockIntakeEditBatch","/RawM_StockIntakeEditBatch.jsp"}
)
 public class StockIntakeEditBatchServlet extends BaseServlet {

	// Every request comes through here. rpMode chooses between doing nothing, saving an edit or
	// rendering the edit form. Every branch ends at the single writeOutput call at the bottom,
	// which sends whatever was appended to bhtml.
	@Override
	public void  renderPage(HttpServletRequest request, HttpServletResponse response,DbConnector db, SessionSettings session) {
		// setScriptName has to run before getScriptName below. The name it yields prefixes every
		// element id and the pU.ps.<scriptName> namespace that the generated script uses.
		AppHelper.setScriptName(request,  response,db,session);
		// The module access check runs before the switch, so it covers the form, the save path and
		// the empty modes alike.
		AppHelper.checkModuleAccess2(request, session, db, "222" ,true);
		String  scriptName=AppHelper.getScriptName (request);
		String localevents    ="";
  		// bhtml collects the whole response body. The form branch appends HTML and script to it,
  		// and the save branch appends its reply through appendReply.
  		StringBuilder bhtml = new StringBuilder ();
		int rpMode= AppHelper.getIntParam(request, "rpMode");
		// rpMode 1, 2 and 3 append nothing. 4 and 5 run the save, and any other value renders the
		// edit form for the requested BatchID.
		switch(rpMode)
		 {
		 // Mode 3 has an empty block with no break, so it falls into modes 1 and 2, which also
		 // only break; all three produce an empty body.
		 case 3:
		 {
			 
		 }
		 case 1:
		 case 2:
		 {

			 break;
		 }
		  case 4:
		 // Modes 4 and 5 share this code; the form rendered below sends rpMode 5 as a hidden
		 // field.
		 case 5: //process save submission
	 	{
		 	// out holds the reply fragments: the TransactionID element plus the stock and supplier
		 	// balance output. It is filled only after a successful commit, and it is appended to
		 	// bhtml after the try whether or not the save succeeded.
		 	StringBuilder out = new StringBuilder ();
			try
			{
				// Any exception thrown here or later in the try ends in one of the catches below,
				// which record the message instead of letting it propagate.
				AppHelper.validateSession(request, db, session);
			
				// BatchID and BatchRefNo come from the read-only inputs written by
				// renderBatchFields. The same BatchID is reused as ID_ when the header is inserted
				// again after the cancel step.
				int  BatchID =AppHelper.readInt(request, "BatchID"); 
				String  BatchRefNo=AppHelper.readString(request, "BatchRefNo");
				// UpdateMaterial is 0 when the toggle sends nothing or an empty value. Only the
				// value 1 updates the default material price inside the item loop.
				int      UpdateMaterial=AppHelper.isNonEmpty(AppHelper.readParam(request, "UpdateMaterial"))? AppHelper.readInt(request, "UpdateMaterial") : 0 ;
				String   SupplierID=AppHelper.readString(request, "SupplierID"); 
				String   WareHouseID=AppHelper.readString(request, "WareHouseID");
		 		// DatePurchased is written as-is into the header and stock rows, passed to the
		 		// journal and vouchers, and compared with today's date below.
		 		String DatePurchased =  AppHelper.getDateParam(request, session, "DatePurchased");
				int Currency =AppHelper.readInt(request, "Currency"); 
 				// An empty Currency parameter aborts the save before any database work is done.
 				if(AppHelper.isEmptyValue(request.getParameter("Currency")))throw  new ConnectionException ("Transaction Currency "+" not provided");
				double SupplierAmount = AppHelper.readDouble(request, "SupplierAmount"); 
				double SupplierPurchase = AppHelper.readDouble(request, "SupplierPurchase"); 
				// WHTax is subtracted twice further down: from the converted amount passed to
				// postJournal and from the supplier journal amount.
				double WHTax=AppHelper.getDoubleParam(request, "WHTax");
				String ANotes=AppHelper.readString(request, "ANotes");   
				
				
				// isBefore(today, DatePurchased) is true when the purchase date lies after today.
				// That case is rejected with a translated message before any database access.
				if(DatePeriodList.isBefore(AppHelper.todayDate(), DatePurchased)) throw new ConnectionException(AppHelper.translateText(session,"Specified date is in the future"));
		        //get to gc rate
				float ToGCRate=AppHelper.getToGcRate(request, session, Currency);
				// OtherCosts sums Qty times the other unit cost over all items, in transaction
				// currency. Like _totalAmount, it is multiplied by ToGCRate, the rate fetched just
				// above for the chosen currency, only when the main journal is posted.
				double OtherCosts=0;
  				double vat=0,InvoiceDiscount =0,AmountBeforeTax=0;
  				// RawMaterialID is declared outside the item loop so that after the loop it still
  				// holds the last item's ID, which the single-item reference text relies on.
  				int RawMaterialID=0;
 				String SalesNotes="";
 			  //validate
 				if(AppHelper.isBlank(SupplierID))throw new ConnectionException(" Supplier not Selected");
				// These checks, and the warehouse and supplier lookups after them, run before
				// beginTransaction, so a rejection here leaves the stored batch untouched.
				if(AppHelper.isBlank(DatePurchased))throw new ConnectionException("DatePurchased not provided");
 				if(AppHelper.isBlank(WareHouseID))throw new ConnectionException("WareHouse not Selected");
  				// LastSID takes each new intake line's ID in turn and is written to the matching
  				// stock row as the last intake that touched it.
  				int LastSID=0;
 				// A user without access right 124 may only save into a warehouse whose LocationID
 				// equals the session's location. The same right decides whether the form query in
 				// the default branch is restricted by LocationID.
 				if(session.isAccessAllowed(124) == false)
 				{
 					ResultSetWrapper warehouseRs = db.query("select `LocationID` from `warehouses` where `ID`='"+WareHouseID+"'");
 					warehouseRs.next();
 					if(warehouseRs.getInt("LocationID")!= session.getLocationId())
 					throw new ConnectionException("Selected "+session.getWareHouseLabel()+" is not in your "+session.getOfficeLocationLabel()+"");
 					
 				}
 				
 				// _totalAmount sums Qty times the unit cost, without other costs, over all items
 				// in transaction currency. It becomes PurchaseAmount on the header and the basis
 				// of the supplier journal.
 				double _totalAmount=0;
  				int DiC_Man=0;
 				//get supplier accounts from db
 				int DiC_45_Man=0;
				// A supplier ID with no matching row aborts with a translated message, still
				// before the transaction starts.
				ResultSetWrapper supplierRs= db.query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='"+SupplierID+"'");
				if(supplierRs.next())
				{
					DiC_45_Man=supplierRs.getInt("SGLAM");
				}else throw new ConnectionException(AppHelper.translateText(session,session.getSupplierLabel())+" "+AppHelper.translateText(session,"Account not found for")+" ID:"+SupplierID);
				
				// TransactionTest is reassigned after each dispatched call from the
				// TransactionSuccess attribute that the call leaves on the shared request.
				boolean TransactionTest=false;
				//start transaction
				db.beginTransaction();
				//delete the entire batch for revertion
                AppHelper.logMessage(session,"calling for deletion of entire batch stockintake");
                // These attributes are read by the cancel servlet dispatched below.
                // TransactionCommit stays false for every dispatched call in this save and is set
                // to true only just before this servlet commits, so the reversal and the re-insert
                // share the one transaction begun above.
                request.setAttribute("ign_pre_called_amodule",true);
 				request.setAttribute("TransactionCommit",false);
 				request.setAttribute("revert", "true");
 				request.setAttribute("nosavedeleted", "true");
 				request.setAttribute("ignorestockbal", "1");
                // The cancel servlet runs in-process with a CapturingResponse, so its page output
                // goes into tmpQrsp, which is not read again. Only the request attributes it sets
                // and the footer buffer matter here.
                CapturingResponse tmpQrsp = new CapturingResponse();
                dispatchQuietly(request, tmpQrsp, db, session, "/RawM_StockIntakeDelBatch.jsp",RawMStockIntakeBatchCancel.class);
				// A missing or non-true TransactionSuccess aborts the save, and the footer buffer
				// text left by the cancel step is added to the message.
				if (!AppHelper.isTrueObject(request.getAttribute("TransactionSuccess") ))
				throw new ConnectionException(AppHelper.translateText(session,"Transfered execution")+" "+AppHelper.translateText(session,"for") +" "+AppHelper.translateText(session,session.getIntakeLabel()) + " "+AppHelper.translateText(session,"cancelation failed") +" -- "+session.getFooterBuffer());
				 				
 				// The header is inserted again with BatchID as ID_. UserID and both registration
 				// timestamps are set to the editing user and the current UTC time, and an empty
 				// ANotes is stored as NULL. Totals and linked journal or voucher IDs are filled in
 				// by the update near the end.
 				db.executeUpdate (
                        "INSERT INTO `stockintakes_rawm_b` (`ID_` ,`BatchRefNo`,`SupplierID` ,`WareHouseID` ,`DatePurchased` ,`Currency` ,`UserID` ,`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` )VALUES ("
                        + (BatchID)+" ," 
                        + "'"+BatchRefNo+"'," 
                        + " '"+SupplierID+"', " 
                        + "'"+WareHouseID+"', " 
                        + "'"+ DatePurchased+"', " 
                        + "'"+Currency+"', " 
                        + (""+session.getUserId()+", ")//UserID
                        + (ANotes.isEmpty()?"NULL,":("'"+ANotes+"', ")) //notes
                        + "UTC_TIMESTAMP() , "   //regtime
                        + "UTC_TIMESTAMP() , "  //regdate
                        + "'"+ToGCRate+"' "
                        + ")"
                     );
                     
                      // found_n counts the inserted intake lines; a count of exactly 1 adds the
                      // material name to the texts written later.
                      int found_n=0;
                      String MaterialIDs=AppHelper.readString(request, "Items");
                      // ItemsData is the newline-separated text built by the client Validate
                      // function. Each cart row supplies seven lines: material ID, unit
                      // multiplier, quantity, unit cost, other unit cost, selling price, and notes
                      // with a trailing underscore. The server reads all but the selling price at
                      // offset 5.
                      String ItemsData  = AppHelper.trimValue(AppHelper.getRawParam(request, "ItemsData"));
	                  String localitems2[] = AppHelper.splitValues("\n", ItemsData);
 		              int len=AppHelper.arrayLength(localitems2);
		              int BatchTransID=0;
				      // The loop steps seven lines at a time, so ItemsData has to hold a multiple
				      // of seven lines for the offsets i+1 to i+6 to stay inside the array.
				      for (int i=0;i<len;i+=7)
					  { 
						  RawMaterialID  = AppHelper.parseIntStripped(AppHelper.trimString(localitems2[i]));
						  // The multiplier is the value of the unit select in the cart row, and 0
						  // falls back to 1. Quantity is scaled up and prices are scaled down by
						  // it. Example: 3 cartons with multiplier 12 at 60 per carton give Qty 36
						  // at unit cost 5, and the amount stays 180.
						  int qty_multiplier=AppHelper.parseIntStripped(AppHelper.trimString(localitems2[i+1]));
						  if(qty_multiplier==0) qty_multiplier=1;
						  double Qty  = AppHelper.parseAmount(AppHelper.trimString(localitems2[i+2]))*qty_multiplier;
						  double UnitCostPrice = AppHelper.parseDouble(AppHelper.trimString(localitems2[i+3])) /qty_multiplier;
						  double OtherUnitCostPrice = AppHelper.parseDouble(AppHelper.trimString(localitems2[i+4]))/qty_multiplier; //other cost of purchase
						  // Validate appends "_" to every notes value so that the last line of
						  // each row is never empty; the underscore is stripped here before the
						  // notes are stored.
						  String StockNotes =AppHelper.trimString(localitems2[i+6]);
						  StockNotes=AppHelper.trimTrailingChar(StockNotes, '_');
						  // A zero material ID aborts the whole save; since the exception skips
						  // everything after it, the commit is not reached.
						  if(RawMaterialID==0) throw new ConnectionException(AppHelper.translateText(session,""+session.getMaterialLabel()+" ID not given"));
										
						  // Both checks use the values after multiplier scaling, so a zero entered
						  // quantity or a zero entered cost aborts the save with the material ID
						  // in the message.
						  if(Qty==0 || UnitCostPrice==0)
						  throw new ConnectionException("Either Qty Purchased or Unit Cost Price not provided for  "+session.getMaterialLabel()+"  ID: "+RawMaterialID);
						 		
                           // Both sums use base-unit quantities, so they match the row totals the
                           // client showed (entered qty times the price per chosen unit).
                           _totalAmount=_totalAmount+(Qty)*(UnitCostPrice);
                           OtherCosts+=Qty*OtherUnitCostPrice;
                          //create a new intake entry
						  db.executeUpdate (
                                    "INSERT INTO `stockintakes_rawm` (`ID` ,`BatchID`,`RawMaterialID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice`, `OtherCost` )VALUES ("
						            +"seq_next_val('stockintakes_rawm')"+" ,"
                                    +"'"+BatchID+"',"
                                     +"'"+RawMaterialID+"', " 
                                     +""+(0)+", " //pending update
                                     +"'"+AppHelper.escapeSqlString(StockNotes)+"',"	
                                     +""+Qty+", " 
                                     +""+UnitCostPrice+", " 
                                     + ""+OtherUnitCostPrice+" " 
                                 +")"
                                    );
                               
                               
                               // getLastSequenceInsertId yields the ID produced by seq_next_val in
                               // the insert above. The line is first stored with StockID 0 and is
                               // linked to its stock row at the end of this iteration.
                               int intakeId=db.getLastSequenceInsertId();
                               
  								        LastSID=intakeId;
								        found_n++;
 										  // The default material Price is stored converted by
 										  // ToGCRate and excludes the other unit cost, because
 										  // UnitCostPrice is only increased further down. Example:
 										  // unit cost 5 with ToGCRate 2 stores Price 10.
 										  if(UpdateMaterial==1)
										  { 		                         
											  db.executeUpdate("update `rawmaterials` set `Price`='"+(UnitCostPrice*ToGCRate)+"' "+
				                                            " where `ID`="+RawMaterialID);
		                                  }
 										 
 										//get stock of the desired material_warehouse
 										int StockID=0; 
                                        // Stock is kept per material and warehouse pair. The
                                        // values selected here describe the stock before this
                                        // intake and feed the valuation below, even after the row
                                        // is updated.
                                        ResultSetWrapper stockRs=db.query("select `ID` ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks_rawm` where `RID`="+ RawMaterialID+" and `WID`='"+WareHouseID+"'");
                                        if(stockRs.next())
 										{
                                          StockID=stockRs.getInt("ID");
                          				  // From here on UnitCostPrice includes the other unit
                          				  // cost, so the stock row and the average use the landed
                          				  // cost, while the intake line above stored the two costs
                          				  // separately.
                          				  UnitCostPrice+=OtherUnitCostPrice; //Add the other unit cost price to  the total
                          					// The stock row first takes the new landed cost,
                          					// currency and rate, and the quantity is added. The
                          					// valuation switch below may overwrite the cost,
                          					// currency and rate again.
                          					db.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+"+Qty+","
 										  		         +"`UnitCostPrice` = "+(UnitCostPrice) +","
 										  		         +"`Currency` = '"+Currency+"',"
 										  		         +"`ToGCRate` = "+ ToGCRate+","
 										  		         +"`LastSID` = "+LastSID+","
 										  		         +"`LastStockDate` = '"+DatePurchased+"',"
 										  		         +"`SupplierID` = '"+SupplierID+"' "
 										  		         +" WHERE `ID` ="+StockID+" " );
 										  		 		  
                                           //evaluate the cost price for the prev stock
                                           if(stockRs.getRoundedDouble("UnitsInStock") >0)
										  {					  		 	
  										// Valuation applies only when the earlier select showed
  										// positive stock; with zero or negative previous stock the
  										// new landed cost stands. StockCostValuationMethod 3, or
  										// any unlisted value, also keeps the new cost.
  										switch(session.getSettingInt("StockCostValuationMethod"))//StockCostValuationMethod
                                              {
                                              	case 1://average
	                                              {
		                                           // This is a weighted average in base currency,
		                                           // converted back at the new rate. Example: 10 old
		                                           // units at 4 (rate 1) plus 30 new units at 6 (rate
		                                           // 1) give (40+180)/40 = 5.5. If the new rate were 2
		                                           // with the same converted old value, the result is
		                                           // divided by 2 again.
		                                           double cp= (stockRs.getRoundedDouble("UnitCostPrice")* stockRs.getRoundedDouble("ToGCRate")*stockRs.getRoundedDouble("UnitsInStock")+UnitCostPrice*ToGCRate*Qty)/(stockRs.getRoundedDouble("UnitsInStock")+Qty)/ToGCRate;
		                                           db.executeUpdate("UPDATE `stocks_rawm` SET `UnitCostPrice` = "+(cp)+""
	 										  		         +" WHERE `ID` ="+StockID+" " );		 	
	                                             }
	                                              break;
                                              	case 2:
	                                             {
		                                           // Method 2 restores the previous cost, currency and
		                                           // rate. Existing stock keeps its old valuation,
		                                           // while UnitsInStock, LastSID, LastStockDate and
		                                           // SupplierID keep the values just written.
		                                           db.executeUpdate("UPDATE `stocks_rawm` SET `UnitCostPrice` = "+(stockRs.getRoundedDouble("UnitCostPrice"))+""
		 										  		         +",`Currency` = '"+stockRs.getInt("Currency")+"'"
		 										  		         +",`ToGCRate` = "+ stockRs.getRoundedFloat("ToGCRate")+""
		 										  		         +" WHERE `ID` ="+StockID+" " );
	                                             }
	                                              break;
	                                              
	                                           case 3:
	                                             {
	                                             }
	                                              break;
	                                              
                                              }
										  }
                                           
										}else
				 							{//create stock entry and return stockid
				 								// A missing stock row is created with the intake
				 								// quantity and the landed cost. ID is passed as NULL
				 								// so the database assigns it, and fetchLastInsertId
				 								// reads that value rather than the sequence used for
				 								// intake lines.
				 								db.executeUpdate("INSERT INTO `stocks_rawm` ( `ID` , `RID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( "
				 				 						       		+"NULL"+" , "+"'"+RawMaterialID+"', "+"'"+WareHouseID+"', "+""+Qty+", "+""+(UnitCostPrice+OtherUnitCostPrice)+", "+"'"+Currency+"', "+""+ToGCRate+", "+""+LastSID+", "+"'"+DatePurchased+"', "+"'"+SupplierID+"' "
				 				 									+" )" ) ;
				 								 StockID=db.fetchLastInsertId(); 
				 							}
										stockRs.refreshRows();
			 					        // The intake line inserted earlier in this iteration now
			 					        // gets the ID of the stock row it changed.
			 					        db.executeUpdate("UPDATE `stockintakes_rawm` SET `StockID` = "+StockID+" WHERE `ID` ="+intakeId+"  " );		        
								 
				   			}
				 				// For a batch with exactly one line, reftxt adds the material name
				 				// in brackets to the journal remarks, voucher purposes, activity
				 				// log and notification. With no lines or several lines it stays
				 				// empty.
				 				String reftxt="";
				 			    if(found_n==1)
								{
				 			     ResultSetWrapper materialRs=db.query("select `Name` from `rawmaterials`  where `ID`="+ RawMaterialID);
                                materialRs.next();
                                reftxt=" ("+materialRs.getString("Name")+")";
								}
				 			    // The supplier's LastTransDate becomes the current UTC date of the
				 			    // edit, not DatePurchased.
				 			    db.executeUpdate("UPDATE `suppliers` SET `LastTransDate` = UTC_DATE() WHERE `ID` ='"+SupplierID+"'  " );
                                
                               	// postJournal receives the converted gross amount and the
                               	// converted tax. Example: total 1000, other costs 50, WHTax 20 and
                               	// ToGCRate 2 give 2060 and 40, posted under journal type 45 with
                               	// BatchID as reference.
                               	if( DiC_45_Man>0 ) request.setAttribute("DiC_45_Man",DiC_45_Man);
							       AccountingReport.postJournal(
							 request, db, session ,BatchID, 45,
							 (_totalAmount+OtherCosts-WHTax)*ToGCRate,WHTax*ToGCRate,DatePurchased,
							 AppHelper.translateWord(session,session.getMaterialLabel())+" "+session.getIntakeLabel() 
							+" with BatchID:"+BatchID+" ref no:"+BatchRefNo);
								           
                               // Each ID stays "0" when its journal or voucher is not written, and
                               // "0" is what the header update stores for it.
                               String SuppJournalID="0";
                 			    String PVoucherID="0";
        		                String PVoucherIDExpenses="0"; 
                                //create journals
							    if( _totalAmount>0)
	           					{
                  			  // The supplier journal is written only when the item total is
                  			  // positive. Its Amount is _totalAmount minus WHTax in transaction
                  			  // currency, without other costs and without conversion. Example:
                  			  // 1000 and 20 give 980.
                  			  request.setAttribute("ign_pre_called_amodule",true);
							  request.setAttribute("Amount",_totalAmount-WHTax);
                   			  request.setAttribute("Remarks","Goods Purchased in Association with "+session.getMaterialLabel()+" "+session.getIntakeLabel()+" Batch/Ref-No:"+BatchRefNo+reftxt);
            				  request.setAttribute("Type","1");
           					  // The journal date is DatePurchased shifted by the session's time
           					  // zone offset, and the voucher dates below use the same call.
           					  request.setAttribute("Date", AppHelper.dateWithOffset(session.timeZoneOffset, DatePurchased,""));
           					  request.setAttribute("TransactionCommit",false);
								AppHelper.logMessage(session,"calling Credit journal");
								CapturingResponse rspA = new CapturingResponse();
								// Like the cancel step, the journal servlet runs in-process with a
								// captured response. Its outcome is read back from
								// TransactionSuccess and NewSuppJournalID on the shared request.
								dispatchQuietly(request, rspA, db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
                   				TransactionTest=AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
                     			if(!TransactionTest )  throw new ConnectionException("Transfered Execution Failed -- "+session.getFooterBuffer());
                    			// NewSuppJournalID is expected once TransactionSuccess is true; it
                    			// is stored in the header's JournalID column.
                    			SuppJournalID=request.getAttribute("NewSuppJournalID").toString();
               					AppHelper.logMessage(session,"Transaction Status:"+TransactionTest);
 		            		}
         				  //check the writepayment case
            			    if( AppHelper.readInt(request, "WritePaymentVoucher")==1 && SupplierAmount  >0 && session.isAccessAllowed(157))
              				{
                                 // This voucher needs WritePaymentVoucher=1, a positive
                                 // SupplierAmount and access right 157. It pays SupplierAmount as
                                 // entered, which need not equal the purchase total.
                                 request.setAttribute("ReceiverType", "0"); //Supplier
                				 request.setAttribute("Amount",SupplierAmount);
                 			  	 request.setAttribute("Receiver",""+session.getSupplierLabel()+" ID:"+SupplierID+"");
                 			  	 request.setAttribute("PaymentMadeBy", ""+session.getFullName());
                 			  	 request.setAttribute("PaymentApprovedBy", ""+session.getFullName() );
                 			  	 request.setAttribute("PatchSeconds", "true" );
                 			   	 // The purpose text is translated as one phrase, then the batch
                 			   	 // reference and the optional material name are appended.
                 			   	 request.setAttribute("Purpose",AppHelper.translateWord(session,"Money paid for "+session.getMaterialLabel()+" "+session.getIntakeLabel()+" Batch/Ref-No")+":"+BatchRefNo+reftxt);
                 			   	 
                 			   	 request.setAttribute("Date",AppHelper.dateWithOffset(session.timeZoneOffset, DatePurchased,""));
                			 	 request.setAttribute("TransactionCommit", false);
           						 CapturingResponse rsp2 = new CapturingResponse();
        						 // The voucher result is read the same way as the journal's, from
        						 // TransactionSuccess and NewPVoucherID; the ID ends up in the
        						 // header's PVoucherID.
        						 dispatchQuietly(request, rsp2, db, session, "/PVoucher_Write.jsp",PVoucherWriteServlet.class);
        			      	     TransactionTest=AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
                                 if(TransactionTest ==false) throw new ConnectionException(AppHelper.translateText(session,"Transfered execution for Payment Voucher failed -- "+session.getFooterBuffer()));
                   				 PVoucherID=request.getAttribute("NewPVoucherID").toString();	
                   			    AppHelper.logMessage(session,"Transaction Status:"+TransactionTest);
	 		                 }
              				
                                 // This second voucher does not depend on WritePaymentVoucher:
                                 // whenever the items carry other costs and the user has right
                                 // 157, it pays the summed OtherCosts. Because both dispatches
                                 // share one request, the attributes set here overwrite those left
                                 // by the supplier voucher.
                                 if(OtherCosts>0 &&  session.isAccessAllowed(157))
              					{
                		            		 //separate payment voucher written here for other costs if present
                		
                  		  request.setAttribute("ReceiverType", "2");
                  				request.setAttribute("Amount",OtherCosts);
                  				 	request.setAttribute("Receiver","Other Costs");
                  				 	request.setAttribute("PaymentMadeBy", ""+session.getFullName());
                  				 	request.setAttribute("PaymentApprovedBy", "" +session.getFullName());
                  				 	 request.setAttribute("PatchSeconds", "true" );
                  				 	request.setAttribute("Purpose",AppHelper.translateWord(session,"Money paid for other-costs on "+session.getMaterialLabel()+" "+session.getIntakeLabel()+" Batch/Ref-No")+":"+BatchRefNo+reftxt);
                  				 	request.setAttribute("Date",AppHelper.dateWithOffset(session.timeZoneOffset, DatePurchased,""));
                			   AppHelper.logMessage(session,"calling payment voucher");
                  		request.setAttribute("TransactionCommit", false);

                        // DiD_39_Man and DiD_40_Man both get the supplier's SGLAM account when it
                        // is positive. Otherwise both get the Credit account that account_mapping
                        // holds for journal type 45, the same type posted above.
                        if(DiC_45_Man>0)//if valid account
                      {
                        request.setAttribute("DiD_39_Man",DiC_45_Man);
                    	request.setAttribute("DiD_40_Man",DiC_45_Man);
                      }else //else supply the default credit account of the journal type
                      {
                    	ResultSetWrapper crs_rs = db.query("select `Credit` from `account_mapping` where `JournalType`=45");
                    	crs_rs.next();
                    	int crs_acc=crs_rs.getInt("Credit");
                    	crs_rs.refreshRows();	
                        request.setAttribute("DiD_39_Man",crs_acc);
                    	request.setAttribute("DiD_40_Man",crs_acc);
                      }
                               
           			
                                    // The second voucher dispatch works like the first; its
                                    // NewPVoucherID is kept separately as PVoucherIDExpenses and
                                    // stored in PVoucherID2.
                                    CapturingResponse rsp3 = new CapturingResponse();
                             dispatchQuietly(request, rsp3, db, session, "/PVoucher_Write.jsp",PVoucherWriteServlet.class);
                             TransactionTest=AppHelper.isTrueObject(request.getAttribute("TransactionSuccess")); 
		                     if(TransactionTest ==false) throw new ConnectionException(AppHelper.translateText(session,"Transfered execution for Other-costs Payment Voucher failed -- "+session.getFooterBuffer()));		  
    		                   //associate other voucher with this transaction
                 				AppHelper.logMessage(session,"Transaction Status:"+TransactionTest);		  
                                 PVoucherIDExpenses=request.getAttribute("NewPVoucherID").toString();	 
                     }
				                 // Set only after every dispatched step has reported success, and
				                 // left on the request for the calls that follow.
				                 request.setAttribute("TransactionCommit", true);
				 				
				 				 // The header gets the recomputed totals and the linked IDs.
				 				 // SupplierAmount is stored as PaidAmount as submitted, whether or
				 				 // not a voucher was written; renderTotals later pre-checks
				 				 // WritePaymentVoucher and shows the amount field when it is
				 				 // positive.
				 				 db.executeUpdate(
				                     "UPDATE `stockintakes_rawm_b` SET  "
				                     +"`OtherCosts` = '"+(OtherCosts)+"'"
				                     +" ,`PurchaseAmount` = '"+(_totalAmount)+"'"
				                     +" ,`WHTax` = '"+(WHTax)+"'"
				                     +" ,`PaidAmount` = '"+(SupplierAmount)+"'"	
				                     +" ,`JournalID` = '"+(SuppJournalID)+"'"
				                     +" ,`PVoucherID` = '"+(PVoucherID)+"'"
				                     +" ,`PVoucherID2` = '"+(PVoucherIDExpenses)+"'"
				                     +" WHERE `ID_` ="+BatchID+"  " 
				                        );							 								  
 								  	AppHelper.recordSubmission(request, db , session);
							        // A false return from commitSafely becomes an exception
							        // carrying db.getLastErrors(), so the success reply is built
							        // only after a committed save.
							        if( !db.commitSafely() ) throw  new ConnectionException(db.getLastErrors());
				 				  	// The activity log, notification 26 and the header message run
				 				  	// only after the commit, and all three carry the same batch
				 				  	// reference text.
				 				  	AppHelper.logActivity(request, session,db, 
                                            AppHelper.translateWord(session,"Edited")+" "+
                                            AppHelper.translateWord(session,session.getMaterialLabel())+" "+ session.getIntakeLabel()+
                                           " "+AppHelper.translateWord(session,"with")+" "+AppHelper.translateWord(session,"Batch/Ref No")+": "+BatchRefNo+reftxt);
									//send a message here
			 	 					AppHelper.sendNotification(session, db, 
		 	 					           26, 
			 	 					 AppHelper.translateWord(session,"Edited")+" "+
                                     AppHelper.translateWord(session,session.getMaterialLabel())+" "+ session.getIntakeLabel()+
                                     " "+AppHelper.translateWord(session,"with")+" "+AppHelper.translateWord(session,"Batch/Ref-No")+":"+BatchRefNo+reftxt);
                                
				 				session.setHeaderBuffer("Edited "+session.getMaterialLabel()+" "+session.getIntakeLabel()+" with Batch/Ref No:"+BatchRefNo+reftxt);
				 				 
				 				// The reply element carries BatchRefNo, a tdesc description and
				 				// the BatchID in val; the form's print hook callprint takes a
				 				// BatchID and a description.
				 				out.append("<TransactionID ");
				 								out.append("BatchRefNo=\""+BatchRefNo+"\" ");
				 				   out.append("tdesc=\""+session.getMaterialLabel()+"-Intakes"+" - "+BatchRefNo+"\" ");
				 				   out.append("val=\""+BatchID +"\" ");
				 				   out.append(" />");
								 	// Current stock units and supplier balances are appended after
								 	// the TransactionID element in the same reply.
								 	AppHelper.writeStockUnits(db,session,request,out);
								    AppHelper.writeSupplierBalances(db, session, request, out);
		      }catch(SQLException sqe){
					 	 // An SQLException is logged with the last query run and this servlet's
					 	 // info name. Unlike the generic catch, this branch does not copy the
					 	 // message into the footer buffer.
					 	 AppHelper.logQueryError(db.getLastQuery(), sqe, session, this.getServletInfo());
			}catch(Exception e){ 
	  				// Validation failures arrive here as ConnectionException. Their message goes
	  				// to the footer buffer and the db error message, which the reply and page
	  				// output can show.
	  				session.setFooterBuffer(e.getMessage());
	  				db.setErrorMessage(e.getMessage());
			}
					// The reply is appended in every case, so a failed save sends an empty out
					// together with the stored messages.
					AppHelper.appendReply( bhtml, session, out.toString() );
				 	break;
		 	}
		 default:
		 {
		 	// In the form branch BatchID is taken as a string and passed to the report query
		 	// builder as the BatchID parameter.
		 	String _BatchID=AppHelper.readString(request, "BatchID");
		 	Map<String,String> params = new  HashMap<String,String>();
		 	params.put("BatchID", _BatchID);
		 	params.put("Editable", "1");
		 	// Without access right 124, the query is limited to the user's own office location,
		 	// matching the check on the save path.
		 	if(session.isAccessAllowed (124) == false)
		 		params.put( "LocationID", ""+session.getLocationId());
			// The builder returns the text that follows SELECT. Each row is one intake line; the
			// first row also supplies the batch columns that the header and totals sections read.
			ResultSetWrapper rs2 = db.query("SELECT "+DefaultReport.buildDetailedStockIntakeRawmQuery(session.getSettingOrZero ("StockIntakeEditLimit"), params));
			// When no row matches, only the "Record not found" footer message is set and nothing
			// is appended, so writeOutput renders an empty body.
			if(rs2.next()==false) {  session.setFooterBuffer(AppHelper.translateText(session,"Record")+"  "+AppHelper.translateText(session,"not found"));rs2.refreshRows(); break;}
				// The hidden rpMode 5 sends the submit to the save branch. The reset, validator
				// and print hooks name functions that renderScript defines in the
				// pU.ps.<scriptName> namespace.
				AppHelper.dataEntryFormStart(bhtml,session, scriptName,
			  		     new String[] {"rpMode","5",
									   "onpostformreset","pU.ps." + scriptName+".resetform",
									   "action","RawM_StockIntakeEditBatch.jsp",
									   "validator","pU.ps." + scriptName+".Validate",
									   "printpophandler","pU.ps." + scriptName+".callprint"
									   });
	
			// Both layouts call the same render methods. Small screens get a three-panel accordion
			// with the barcode entry under the cart; wider screens get two columns with the
			// barcode entry beside the totals.
			if(session.smallScreen)
	  	    {
				AppHelper.appendHtml(bhtml , "<div class=\"panel-group\" id=\""+scriptName+"accordion\" role=\"tablist\" aria-multiselectable=\"true\">" 
													 + "<div class=\"panel panel-default\">"
													 + "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptName+"headingOne\">"
													 + "<h4 class=\"panel-title\">"
													 + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptName+"accordion\" href=\"#"+scriptName+"collapseOne\" aria-expanded=\"true\" aria-controls=\""+scriptName+"collapseOne\">"
													 + "          "+AppHelper.translateText(session,"Supply Info")+"</a>"
													 + "</h4>"
													 + "    </div>"
													 + "    <div id=\""+scriptName+"collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\""+scriptName+"headingOne\">"
													 + "<div class=\"panel-body\">"
													 + "");
				// renderSupplierFields and renderBatchFields read rs2's current row, which
				// rs2.next() in the lookup above placed on the first row.
				renderSupplierFields(rs2,request,bhtml,session,db,scriptName);
				renderBatchFields(rs2,request,bhtml,session,db,scriptName);	
				AppHelper.appendHtml(bhtml , "</div>"
                                              										   
                                              										  + "    </div>"
                                              										  + "</div>"
                                              										  + "<div class=\"panel panel-default\">"
                                              						                  + "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptName+"headingTwo\">"
                                              										  + "<h4 class=\"panel-title\">"
                                              										 + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptName+"accordion\" href=\"#"+scriptName+"collapseTwo\" aria-expanded=\"false\" aria-controls=\""+scriptName+"collapseTwo\">"
                                              										 + "          "+AppHelper.translateText(session,"Items in cart")+"</a>"
                                              										 + "</h4>"
                                              										 + "    </div>"
                                              										 + "    <div id=\""+scriptName+"collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptName+"headingTwo\">"
                                              										 + "<div class=\"panel-body\">"
                                              										 + "");
								 
							 			// renderItemsTable has to run before renderTotals: it
							 			// walks all rows and then leaves the cursor on the first
							 			// row again for the totals.
							 			renderItemsTable(rs2,request,bhtml,session,db,scriptName);
					  					AppHelper.appendHtml (bhtml,"<hr class=\"clear\" width=\"100%\"/>");
							 	 		renderBarcodeEntry(request,bhtml,session,db,scriptName);
					 	 				AppHelper.appendHtml(bhtml , "</div>"	
	                                                         															   
	                                                      										  + "    </div>"
	                                                      										  + "</div>"
	                                                      										  + "<div class=\"panel panel-default\" >"
		                                     						                  + "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptName+"headingThree\">"
	                                                      										  + "<h4 class=\"panel-title\">"
	                                                      										 + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptName+"accordion\" href=\"#"+scriptName+"collapseThree\" aria-expanded=\"false\" aria-controls=\""+scriptName+"collapseThree\">"
	                                                      										 + "          "+AppHelper.translateText(session,"Totals and Payment Info")+"</a>"
	                                                      										 + "</h4>"
	                                                      										 + "    </div>"
	                                                      										 + "    <div id=\""+scriptName+"collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptName+"headingThree\">"
	                                                      										 + "<div class=\"panel-body padding-lr-20\">"
	                                                      										 + "");
				    renderTotals(rs2,request,bhtml,session,db,scriptName);
					   // The numbers 45, 13, 14, 39 and 40 are the same ones used in the j45, j13,
					   // j14, j39 and j40 hint targets that the supplier and bank pickers send to.
					   AccountingReport.writeAccountPicker(bhtml, session, db, scriptName, 45
                           , 13 , 14 , 39 , 40);
					   AppHelper.appendHtml (bhtml,"</div>" 
					                                				       	 										   
					                                            		   + "    </div>"
					                                            		   + "</div>"
					                                            		   + "</div>");
	
				}else{
									AppHelper.appendHtml (bhtml,"<div class=\"col-sm-6\" >"); 
					  			    renderSupplierFields(rs2,request,bhtml,session,db,scriptName);
									AppHelper.appendHtml (bhtml,"</div>" 
					                                				       	 										   
					                                            		   + "");
									AppHelper.appendHtml (bhtml,"<div class=\"col-sm-6\" >"); 
									 renderBatchFields(rs2,request,bhtml,session,db,scriptName);	
									AppHelper.appendHtml (bhtml,"</div>" 
					                                				       	 										   
					                                            		   + "");
									 AppHelper.appendHtml (bhtml,"<hr class=\"clear\" width=\"100%\"/>");
									 renderItemsTable(rs2,request,bhtml,session,db,scriptName);
									 AppHelper.appendHtml (bhtml,"<hr class=\"clear\" width=\"100%\"/>");

					     	         AppHelper.appendHtml (bhtml,"<div class=\"col-sm-6 padding-lr-20\" >");
					   			     renderTotals(rs2,request,bhtml,session,db,scriptName);
							 	     AppHelper.appendHtml (bhtml,"</div>" 
						                                				       	 										   
						                                            		   + "");
									 AppHelper.appendHtml (bhtml,"<div class=\"col-sm-6 padding-lr-20\" >");
									 renderBarcodeEntry(request,bhtml,session,db,scriptName);
									 AppHelper.appendHtml (bhtml,"</div>" 
						                                				       	 										   
						                                            		   + "");
									 AccountingReport.writeAccountPicker(bhtml, session, db, scriptName, 45
                                         , 13 , 14 , 39 , 40);
    
	      }
	
			// The script runs after the markup because it looks up the CSV input and cart table by
			// id as soon as it is inserted.
			renderScript(request,bhtml,session,db,scriptName);	  
  			rs2.refreshRows();
  			// The shared scripts are appended after this screen's own script block.
  			AppHelper.appendScripts(bhtml, session, scriptName);
			break;
		 }
	 }

	// All modes end here. The title is the translated "Register" followed by the material and
	// intake labels, and rpMode is passed on.
	AppHelper.writeOutput( request, response,db, session, AppHelper.translateText(session,"Register")+" "+session.getMaterialLabel()+" "+ session.getIntakeLabel(), bhtml, rpMode );	
}

// Writes the quick-entry controls. A barcode or material ID plus quantity is added through
// selectsearchstockid, on Enter or on the + button. A CSV file of ID,Qty lines is read by the
// script's readSingleFile. The UpdateMaterial toggle feeds the save path's price update.
protected void renderBarcodeEntry(HttpServletRequest request,StringBuilder bhtml,SessionSettings session,DbConnector db, String scriptName)
{
     // The quantity field starts at "1" when the BarcodeScanner setting is 1, matching how
     // selectsearchstockid resets it after each entry.
     AppHelper.writeFormGroup(bhtml,session,AppHelper.translateText(session,"Barcode")+" / "+session.getMaterialLabel()+"-ID",  
    		 "<div class=\"input-group\" >"
    		 +"     <input size=\"6\"  type=\"text\" id=\""+scriptName+"SearchStockID\""
  		     +"   onkeypress=\"doonenter(event,function(){pU.ps."+scriptName+".selectsearchstockid($$('"+scriptName+"SearchStockID'),$$('"+scriptName+"Qtyf')); return false;})\""
   			 +" />"
		     +"<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+scriptName+"SearchStockID')\"/>"
			  +"     "+AppHelper.translateText(session,"Qty")+": <input size=\"5\"  type=\"text\" id=\""+scriptName+"Qtyf\" value=\""+(session.getSettingInt("BarcodeScanner")==1? "1" :"")+"\" class=\"numeric\"  />"
				 +"<input type=\"button\"   value=\"+\" title=\""+AppHelper.translateText(session,"Add to cart")+"\"  onclick=\"pU.ps."+scriptName+".selectsearchstockid($$('"+scriptName+"SearchStockID'),$$('"+scriptName+"Qtyf')); return false;\"/>"
  				 +"</div>"); 
  	  
      // The CSV block is wrapped in csvfileinputlabel so the script can remove it in one step when
      // the browser lacks the File API.
      AppHelper.appendHtml(bhtml, "<div id=\""+scriptName+"csvfileinputlabel\">");
      AppHelper.appendHtml(bhtml, "<div class=\"form-group no-margin-bottom\">"+AppHelper.translateText(session,"Load "+session.getMaterialLabel()+"s from a CSV("+session.getMaterialLabel()+"-ID,Qty) file")+"</div>" );
      AppHelper.appendHtml (bhtml, 
               "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\""+scriptName+"csvfileinput\" />" 
														 +     "</div>"
                             );
		 AppHelper.appendHtml(bhtml, "</div>");
	 // UpdateMaterial sends "1" or "0". The boolean passed is true only when
	 // getMultiOfficeLocation() returns 0.
	 AppHelper.appendToggleCheckbox(bhtml, session, "UpdateMaterial", "1", "0", session.getMultiOfficeLocation()==0, AppHelper.translateText(session,"Update default cost price for the")+" "+session.getMaterialLabel()+"s", null);

}

 // Writes the purchase date, supplier picker, currency option and amount field from the first row
 // of the batch query.
 protected void renderSupplierFields(ResultSetWrapper rs2,HttpServletRequest request,StringBuilder bhtml,SessionSettings session,DbConnector db, String scriptName)
 {
	 
	   // The stored DatePurchased is shown shifted by the session's time zone offset, with
	   // DateRegistered_ passed as the second value to the offset call.
	   AppHelper.appendDatePickerWithPresets(bhtml, session, "DatePurchased", AppHelper.dateWithOffset(session.timeZoneOffset,rs2.getString("DatePurchased"),rs2.getString("DateRegistered_")), "",
 		   										AppHelper.translateText(session,"Date Purchased"),true);  
	      
	   // popupextrahint lists the account fields (j45 as credit, j13, j14, j39 and j40 as debit)
	   // that a supplier selection fills, tying this picker to the account picker written by
	   // writeAccountPicker.
	   AppHelper.writePopupPickerWithDescription(bhtml, session, "supplierpicker","SupplierID",rs2.getString("SupplierID"),AppHelper.translateText(session,session.getSupplierLabel()), rs2.getString("Supplier"),
        		   //post targets
       			    new String[]{ "id",scriptName+"SupplierID",
       			    			  "popupextrahint",scriptName+"j45:c1"+","+scriptName+"j13:d1"+","+scriptName+"j14:d1"+","+scriptName+"j39:d1"+","+scriptName+"j40:d1"} );
	   // Currency and the amount field use the batch's stored currency code.
	   AppHelper.writeCurrencyOption(bhtml, session ,scriptName, rs2.getInt("Currency") );
	   AppHelper.appendAmountFieldAt(bhtml, session, scriptName, rs2.getInt("Currency") );
 }
 
// Writes the batch identity, remarks and warehouse picker. BatchID and BatchRefNo are read-only
// because the save path reuses them to insert the header again.
protected void renderBatchFields(ResultSetWrapper rs2,HttpServletRequest request,StringBuilder bhtml,SessionSettings session,DbConnector db, String scriptName)
{
	 		    	     AppHelper.appendReadOnlyTextInput(bhtml, session, "BatchID",rs2.getString("BatchID"), AppHelper.translateText(session,"Batch")+" ID"); 
	 		 	    	 AppHelper.appendReadOnlyTextInput(bhtml, session, "BatchRefNo",rs2.getString("BatchRefNo"), AppHelper.translateText(session,"Batch/Ref-No"));
				 		 // The 250-character limit on ANotes is enforced only by the textarea
				 		 // attribute.
				 		 AppHelper.appendTextAreaField(bhtml, session, "ANotes", rs2.getString("ANotes"),  AppHelper.translateText(session,"Remarks"), null,  false,  new String[]{ "maxlength", "250", "rows", "1","id",scriptName+"ANotes" });
 		 		     
 		 	         // The warehouse description joins the warehouse name and its office location
 		 	         // with " : ".
 		 	         AppHelper.writePopupPickerWithDescription(bhtml, session, "warehousepicker","WareHouseID",rs2.getString("WareHouseID"),
  				    	    	 		  AppHelper.translateText(session, session.getWareHouseLabel()),  
  				    	    	 		  rs2.getString("WareHouse") +" : "+ rs2.getString ("OfficeLocation"),  
                                                    new String[]{ "id",scriptName+"WareHouseID"});
		 		    }
	 
// Writes the cart table with one row per stored intake line. The column positions are fixed, and
// the script depends on them: 0 S/N, 1 description, 2 notes, 3 qty with unit span, 4 cost, 5 other
// cost, 6 hidden selling price, 7 amount, 8 delete link, 9 hidden material ID, 10 hidden row
// number.
protected void renderItemsTable(ResultSetWrapper rs2,HttpServletRequest request,StringBuilder bhtml,SessionSettings session,DbConnector db, String scriptName)
{
    AppHelper.appendHtml(bhtml , "<div  class=\"scrolldiv table-responsive\">"
                                                         + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\""+scriptName+"SalesItems\"  >"
                                                         + "       \t<thead>"
                                                         + "<tr>"
                                                         + "<th>S/N</th>"
			                                               + "<th>"+AppHelper.translateText(session, "Description")+"</th>"
			                                               + "<th>"+session.getItemNotesLabel()+"</th>"
	                                                       + "<th>"+AppHelper.translateText(session, "Qty")+"</th>"
	                                                       + "<th>"+AppHelper.translateText(session, "Cost Price")+"</th>  "
	                                                       + "<th style=\" "+(session.isAccessAllowed(157)?"":"display:none")+" \">"+AppHelper.translateText(session, "Other Unit Cost")+"</th>  "
	                                                       + "<th class=\"hide\" >"+AppHelper.translateText(session, "Sell.Price")+"</th>  "
	                                                       + "<th>"+AppHelper.translateText(session, "Amount")+"</th>"
	                                                       
	                                                       +"<th></th>"
	                                                       + "</tr>"
	                                                       + "</thead>"
	                                                       + "<tbody>"
    );

 	String reference1="";
	// The caller already advanced rs2 to the first row for the header fields, so the cursor is
	// rewound before every line is walked.
	rs2.beforeFirst();
	int n = 0;
	
	while( rs2.next()  )
	{  
		n+=1;
		// formatQuantityOption returns the quantity text and fills qtyRowvals. Its first value
		// goes into the span after the quantity input, where the script reads the multiplier from
		// the span's first child, and its index value scales the displayed prices.
		RowValues qtyRowvals=new RowValues();
		String   qtyString = AppHelper.formatQuantityOption(rs2.getRoundedDouble("Qty"),rs2.getString("Measure"),rs2.getString("MeasureC"),qtyRowvals);	
		// Prices are shown per chosen unit (stored base cost times qtyRowvals.index), while
		// initval keeps the base cost for editQtyPrice. The amount column is base cost times
		// stored base quantity. Example: base cost 5 with index 12 shows 60.
		AppHelper.appendHtml(bhtml, "<tr class=\"item\" id=\""+scriptName+"item_"+n+"\">"
				  +"<td>"+n+"</td>" //S/N
				  +"<td class=\"link \"  onclick=\"pU.ps."+scriptName+".showItemSelector(this)\">"
							                   +"<input class=\"hidden-accessible\"  popupcallback=\""+"pU.ps."+scriptName+".updatecart\"/>"
							                   +"<span>"+AppHelper.escapeHtml(rs2.getString("RawMaterial"))+"</span>"
                                              + "</td>" //Description
				  +"<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\""+AppHelper.escapeHtml(rs2.getString("Notes"))+"\" /></td>" //Notes
				  +"<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\""+qtyString+"\" onchange=\"pU.ps."+scriptName+".editQtyPrice(this)\"/><span>"+qtyRowvals.first+"</span></td>" //Quantity
				  +"<td class=\" \" ><input class=\"inlineeditor  numeric \" initval=\""+AppHelper.formatDecimal(rs2.getRoundedDouble("UnitCostPrice"),2)+"\" value=\""+AppHelper.formatDecimal(rs2.getRoundedDouble("UnitCostPrice")*qtyRowvals.index,2)+"\" "+reference1+" onchange=\"$(this).addClass('priceedited');pU.ps."+scriptName+".editQtyPrice(this)\"/></td>" // cost price
				  +"<td class=\" \" style=\" "+(session.isAccessAllowed(157)?"":"display:none")+" \" ><input class=\"inlineeditor  numeric \" initval=\""+AppHelper.formatDecimal(rs2.getRoundedDouble("OtherCost"),2)+"\" value=\""+AppHelper.formatDecimal(rs2.getRoundedDouble("OtherCost")*qtyRowvals.index,2)+"\" "+reference1+" onchange=\"pU.ps."+scriptName+".calcTotal_Vat(true)\"/></td>" // other cost price
				  +"<td class=\"hide\" ><input class=\"inlineeditor  numeric \" initval=\""+AppHelper.formatDecimal(rs2.getRoundedDouble("UnitCostPrice"),2)+"\" value=\""+AppHelper.formatDecimal(rs2.getRoundedDouble("UnitCostPrice")*qtyRowvals.index,2)+"\"  onchange=\"$(this).addClass('priceedited');\" /></td>" //selling price
				  +"<td>"+AppHelper.formatAmount(rs2.getRoundedDouble("UnitCostPrice")*rs2.getRoundedDouble("Qty"))+"</td>" //Amount
				  +"<td><a  onclick=\"pU.ps."+scriptName+".deletecartitem("+n+")\"><i class=\"taskicon red fa fa-times \"  /></a></td>" //delbtn
				  +"<td class=\"hide\">"+rs2.getString("RawMaterialID")+"</td>" //RawMaterialID
				  +"<td class=\"hide\">"+n+"</td>" //i for proper row numbering
				 +"</tr>");
	}
	// The cursor is left on the first row again, because renderTotals, called after this method,
	// reads batch columns from the current row.
	rs2.beforeFirst();
	rs2.next();
	
	 AppHelper.appendHtml(bhtml,"</tbody></table></div>");
	 
}

// Writes the hidden cart fields, the read-only totals, withholding tax, the supplier payment
// toggle and amount, other costs, and the payment mode, bank and fund inputs that the dispatched
// voucher servlets receive with the shared request.
protected void renderTotals(ResultSetWrapper rs2,HttpServletRequest request,StringBuilder bhtml,SessionSettings session,DbConnector db, String scriptName)
{

	//hidden cart fields
	AppHelper.appendHiddenInput(bhtml, session, "Items", "", new String[]{ "id", scriptName+"Items" });
	// Items and ItemsData start empty and are filled by Validate just before submit; the save path
	// parses ItemsData in groups of seven lines.
	AppHelper.appendHiddenInput(bhtml, session, "ItemsData", "", new String[]{ "id", scriptName+"ItemsData" });
	AppHelper.appendHtml(bhtml,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translateText(session,"Value Of Goods Purchased")+"</div>");
	AppHelper.appendHtml(bhtml,"<div class=\"form-group\">");
	// The read-only total has the id suffix Total, which calcTotal_Vat refreshes from the cart and
	// which the confirmation dialog in Validate quotes.
	AppHelper.appendCurrencyInput(bhtml,session,"SupplierPurchase",
				 AppHelper.formatDecimal(rs2.getRoundedDouble("PurchaseAmount"),2) ,
			     session.getCurrencyHtmlEntityAt(rs2.getInt("Currency")),
			     true,scriptName,
			     new String[]{ "id", scriptName+"Total" ,
			    		 	  "readonly", "readonly"
			    		 	  });
	AppHelper.appendHtml(bhtml,"</div>");
	//with holding
	AppHelper.appendHtml(bhtml,"<div style=\""+ (session.getSettingInt("WHTaxEnabled")==0? "display:none;" : "" )+" \" >");
	AppHelper.appendHtml(bhtml,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translateText(session,"WithHolding Tax")+"</div>");
	AppHelper.appendHtml(bhtml,"<div class=\"form-group\">");	 
	// When WHTaxEnabled is 0 only the surrounding div is hidden; the input still submits its
	// stored value, so the save keeps subtracting it.
	AppHelper.appendCurrencyInput(bhtml,session,"WHTax",
			 AppHelper.formatDecimal(rs2.getRoundedDouble("WHTax"),2) ,
			   session.getCurrencyHtmlEntityAt(rs2.getInt("Currency")),
			   false,  scriptName,
			   new String[]{ "id", scriptName+"WHTax"
			    		 	  });
	AppHelper.appendHtml(bhtml,"</div>");
	AppHelper.appendHtml(bhtml,"</div>");
	// Without access right 157 the toggle is not written, so WritePaymentVoucher is missing and
	// the supplier voucher is skipped.
	if(session.isAccessAllowed(157))
	 AppHelper.appendToggleCheckbox(bhtml, session, "WritePaymentVoucher", "1", "", rs2.getRoundedDouble("PaidAmount") > 0 , AppHelper.translateText(session,"Payment was made, write Payment-Voucher for the")+" "+session.getSupplierLabel(),
			                          "if(this.checked) $('#"+scriptName+"paymentvoucherAmountdiv').show(); else $('#"+scriptName+"paymentvoucherAmountdiv').hide();");
	 // The amount block starts visible only when the batch has a positive PaidAmount, matching the
	 // toggle's initial state.
	 AppHelper.appendHtml(bhtml, "<div id=\""+scriptName+"paymentvoucherAmountdiv\" style=\" "+(rs2.getRoundedDouble("PaidAmount") > 0?"":"display:none")+"\">");	
	AppHelper.appendHtml(bhtml,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translateText(session,"Amount Paid to "+session.getSupplierLabel()+"")+"</div>");
	AppHelper.appendHtml(bhtml,"<div class=\"form-group\">");	 
	// The id suffix Paid is what resetform clears to 0.
	AppHelper.appendCurrencyInput(bhtml,session,"SupplierAmount",
			                       AppHelper.formatDecimal(rs2.getRoundedDouble("PaidAmount"),2) ,
			                       session.getCurrencyHtmlEntityAt(rs2.getInt("Currency")),
 			                       false,scriptName,
			                       new String[]{ "id", scriptName+"Paid"	});
	 
	AppHelper.appendHtml (bhtml,"</div>");
	AppHelper.appendHtml (bhtml,"</div>");
	AppHelper.appendHtml (bhtml,"<div class=\"form-group no-margin-bottom\" style=\" "+(session.isAccessAllowed(157)?"":"display:none")+" \">"
							                  +AppHelper.translateText(session,"Total Other-Unit-Cost Paid-Off")
							                  +"</div>");
	AppHelper.appendHtml (bhtml,"<div class=\"form-group\">");
	// This read-only field is filled by calcTotal_Vat; the save recomputes OtherCosts from
	// ItemsData and does not read it.
	AppHelper.appendCurrencyInput(bhtml,session,"OtherCosts",	AppHelper.formatDecimal(rs2.getRoundedDouble("OtherCosts"),2) ,
							             session.getCurrencyHtmlEntityAt(rs2.getInt("Currency")),  true,scriptName,
							             new String[]{ "id", scriptName+"OtherCosts"	,"readonly", "readonly"	});
	AppHelper.appendHtml (bhtml,"</div>");
	//render the payment entry form
	AppHelper.appendHtml (bhtml,"<div id=\""+scriptName+"paymentvoucherinfo\" >");  
	// Mode 0 (Cash) hides the bank block, and any other choice shows it and scrolls it into view.
	AppHelper.writeFormGroup(bhtml,session,AppHelper.translateText(session,"Mode of payment"),"<select  class=\"form-control\" id=\""+scriptName+"Mode\"  "
			          +"val=\"0\" name=\""+"Mode"+"\" "
			          +"onchange=\"if(this.value==0) $('#"+scriptName+"BankInfo').hide(); else $('#"+scriptName+"BankInfo').show().get(0).scrollIntoView();\" >"
			          +"<option value=\"0\" selected=\" selected\">"+AppHelper.translateText(session,"Cash")+"</option>"
			          +"<option value=\"1\">"+AppHelper.translateText(session,"Bank Transfer")+"</option>"
			     	  +"<option value=\"2\">"+AppHelper.translateText(session,"Cheque")+"</option>"
			     	  +"     </select>");		
	AppHelper.appendHtml (bhtml,"<div id=\""+scriptName+"BankInfo\" style=\"display:none;\">");
	// The bank account picker sends to the j14 field as credit, one of the account fields written
	// by writeAccountPicker.
	AppHelper.appendPickerField(bhtml,session,  "bankaccountpicker","BankAccID",  AppHelper.translateText(session,"Source Bank Account"), 
			                                   //post targets
			 		                           new String[]{ "id",scriptName+"BankAccID",
			 			    		                			    			    "popupextrahint",
			 			    		                			    			    scriptName+"j14:c1" });
	AppHelper.appendTextInputMaxLength(bhtml,session,"BankInfo","", AppHelper.translateText(session,"Transaction Info / Cheque No."),100);
	AppHelper.appendHtml (bhtml,"</div>");
	// Adds the Fund field through addFieldWithOptions with the codes 24 and 41.
	AppHelper.addFieldWithOptions (bhtml,session,db,scriptName,  AppHelper.translateText(session,"Fund"), "24" , "41");
	AppHelper.appendHtml (bhtml,"</div>");
    	 
}

// Writes the client script that drives the cart. Picking from the material popup, scanning an ID
// or barcode, and loading a CSV all fill the trailing blank row, then append a new blank one.
// Price or quantity edits recalculate row and grand totals. Validate serialises the rows for the
// save path. Functions are attached to pU.ps.<scriptName> so the form hooks can name them.
protected void renderScript(HttpServletRequest request,StringBuilder bhtml,SessionSettings session,DbConnector db, String scriptName)
{
	// The script is inline, so the statements outside the function definitions, such as the CSV
	// listener, the first addcartrow and the window focus handler, run when the block is inserted.
	AppHelper.appendHtml(bhtml, "<script type=\"text/javascript\">");	
	// reference1 is empty, so its insertions into the row markup add no attributes.
	String reference1="";
	
	// Validate skips the header row and any row whose hidden column 9 is empty, and emits seven
	// lines per row. Example: ID 8, multiplier 12, qty 3, cost 60, other 2, sell 60, notes "x"
	// gives 8,12,3,60,2,60,x_. editQtyPrice sets an unedited price to multiplier times initval and
	// writes qty times price into column 7. selectsearchstockiddata adds to a row already marked
	// R_<id> or R_<barcode>. Otherwise it fills the active row from the popup or from
	// RawM_PopJS.jsp. It sets column 9 before the request returns, so the addcartrow call after it
	// can append a new blank row. addcartrow numbers new rows from the last row's column 10 plus
	// one, keeping ids unique after deletions. showmeasurecscaled builds cumulative multipliers:
	// "12_Carton,10_Box" gives 1, 12 and 120.
	AppHelper.appendHtml(bhtml, 
                                                 ""
                                           + "if(!pU[\"rawmaterialpicker\"])        "
                                           + "{        pU.create_rawmaterialpicker();\n"
                                           + "        }  "
                                           + "pU.ps."+scriptName+".focusneeder=function(){"
                                           + "  if(!pU.AppClientMobile && $$('"+scriptName+"SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('"+scriptName+"SearchStockID').focus();\n"
                                           + "};\n"
                                           + "  pU.ps."+scriptName+".focusneeder2=function(){"
                                           + " pU.ps."+scriptName+".focusneeder();\n"
                                           + "};\n"
                                           + "    window.onfocus = function () { \n"
                                           + "      if(pU.ps."+scriptName+") pU.ps."+scriptName+".focusneeder();\n"
                                           + "      };\n"
                                           + ""
                                           
                                           + "   pU.ps."+scriptName+".readSingleFile=function(evt) {\n"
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
                                           + "pU.ps."+scriptName+".loadstockfromproductidcsv(contents);\n"
                                           + "      }\n"
                                           + "     r.readAsText(f);\n"
                                           + "    } \n"
                                           + "  }\n"
                                           + ""
                                           + "// Check for the various File API support.\n"
                                           + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                                           + "\t    document.getElementById('"+scriptName+"csvfileinput').addEventListener('change', pU.ps."+scriptName+".readSingleFile, false);\n"
                                           + "} else {\n"
                                           + "$('#"+scriptName+"csvfileinputlabel').remove();"
                                           + "};\n"
                                           + ""
                                           + "pU.ps."+scriptName+".activerow=null;\n"
                                          
											+	" pU.ps."+scriptName+".Validate=function()\n"
											+"{\n"
											+"\tif ($$$('"+scriptName+"SupplierID')==\"\" ) {alert('Select The   "+session.getSupplierLabel()+"\\'s ID by clicking on the select button');return false;}\n"
											+"\t\n"
											+"\tvar items=  $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n"
											+"\tvar len=items.length;\n"
											+"\tvar itemsdata=\"\";\n"
											+"\tvar i=1;\n"
											+"\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
											+"\t{\n"
											+"\t\tvar sitem=$(items[i]).children();\n"
											+"      if(sitem[9].innerHTML=='') continue;\n"
											+"\n"
                                              + "var qty_m=1;"
                                              + " try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
                                              + " if(qty_m==0) qty_m=1;"
                                              + "\n" 
											+"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
											+"\t\titemsdata+=\"\" + sitem[9].innerHTML+\"\\n\";\n"
											+"\t\titemsdata+=\"\" + qty_m+\"\\n\";"
											+"\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"
 											+"\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n"
   											+"\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";"
 											+"\t\titemsdata+=\"\" + filter($(sitem[6]).children().eq(0).val())+\"\\n\";\n"
											+"\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";"
											+"\t}\n"
											
											+"$$('"+scriptName+"Items').value=(len-1);"
											+ "$$('"+scriptName+"ItemsData').value=itemsdata;"
											+"if(itemsdata=='') {alert('"+AppHelper.translateText(session,"the cart is empty")+"'); return false;}"
											+"   var "+scriptName+"labela='a "+session.getMaterialLabel() +" Intake';\n"
											+"\tif(!confirm('About to execute '+"+scriptName+"labela+' Transaction of Amount: '+getcomboattr($$('"+scriptName+"CurrencyID'),'valuesymbol')+' '+$$$('"+scriptName+"Total')"
  											+"+'\\n from Supplier:\\n ID: '"+"+$$$('"+scriptName+"SupplierID')+'\\n'"
											+"+$('#"+scriptName+"supplierinfo').text()+'\\n SHOULD I CONTINUE ?'"
										    +")) return false;\n"
											+" return true;"
											+"\t\n"
											+"}\n"
  											+" pU.ps."+scriptName+".callprint=function(BatchID,tdesc)\n"
 											+"{\n"
  											+"\tif(!pU.isbhtml) pU.load_atag_url(\"RawM_StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
 											+"}\n"
 											+" pU.ps."+scriptName+".editQtyPrice=function(ele)\n"
											+"{\n"
                                 		    +" var actrowc=$(ele).parent().parent().children('td');\n"
								    		+" var tqty=filter($(actrowc[3]).children().eq(0).val());"
								    	    +" var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
 										    +" if(isNaN(qty_m)) qty_m=0;"
                                		    +" if(qty_m!=0){"
                                		    +"if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"
                                		    +"}\n"
											+"   actrowc[7].innerHTML= getcomboattr($$('"+scriptName+"CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
											+"\tpU.ps."+scriptName+".calcTotal_Vat(true);\n"
											+"}\n"
											+"pU.ps."+scriptName+".showItemSelector=function(td)\n"
											+"{\n"
  											+"pU.ps."+scriptName+".activerow=$(td).parent();"
											+"pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();" 
											+"pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
											+"pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
											+"};\n"
											
											+" pU.ps."+scriptName+".loadstockfromproductidcsv=function(csvdata)"
											+"{\n"
  											+"var   datarow=csvdata.split('\\n');\n"
  											+"var  tlen=datarow.length;\n"
  											+" var i=0;\n"
  											+"for(i=0;i<tlen;i++)\n"
  											+"{\n"
  											+"   try{\n"
  										        +"if (datarow[i]=='') continue;" 
								  			+"      var datac=datarow[i].split(',');\n"
							                 +"datac[0]=datac[0].replace(' ','');\n"
							                +"datac[0]=datac[0].replace('\"','');\n"
							                +"datac[1]=datac[1].replace(' ','');\n"
							                +"datac[1]=datac[1].replace('\"','');\n"
							                
							                 +"if(datac[0]!=''"
							                     +" && "
							                 +"datac[0]>0"
							                 +" && "
							                 +"datac[1]!=''"
							                 +" && "
							                 +"datac[1]>0) pU.ps."+scriptName+".selectsearchstockiddata(datac[0],datac[1]);\n"
							                +"  }catch(exception){\n"
							                +"   }\n"
											+"}\n"
											+"};\n"
											
											+" pU.ps."+scriptName+".selectsearchstockid=function(ele,qty)"
											+"{\n"
											+"var dat=filterAlphaNumeric(ele.value);\n" 
											+"dat=dat.toUpperCase();"
											+" if(dat=='') {ele.focus();return;}"
										    +"pU.ps."+scriptName+".selectsearchstockiddata(dat,qty.value);\n"
									        +"if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
										    +"ele.value='';\n"
										    +"ele.focus();\n"
										    +"};\n"
										      
											+" pU.ps."+scriptName+".selectsearchstockiddata=function(dat,qty)"
											+"{\n"
											+"var exists=$(\"tr[mid='R_\"+dat+\"']\",$('#"+scriptName+"SalesItems'));"
											+"if(exists.length==0) "
                                             +"exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#"+scriptName+"SalesItems'));"
											+"if(exists.length>0) "
											+"{"
											+"  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
										    +"    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
											+ " qtyedito.change();"			
								            +"} "
										    +"else{"
										    +"pU.ps."+scriptName+".activerow.children('td').eq(3).children().eq(0).val(qty);"
										    +"  var item=$(\"tr[mid='R_\"+dat+\"']\",$('#rawmaterialpopcontents'));"  
        								    +"if(item.length>0) "
                                            +"{"
                                            +"pU.ps."+scriptName+".updatecart(null,item);"
                                            +"} "
										    +"else{"
										    +"var itemrow=pU.ps."+scriptName+".activerow;"
										    +"itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> "+AppHelper.translateText(session,"Loading")+"...\");"
										    +"itemrow.children('td').eq(9).text(dat);\n"
 										    +"$.ajax({"
  										    +"    type: 'GET',"
                                            +"   dataType :'xml',"
                                            +"     url: 'RawM_PopJS.jsp?rpMode=2&BarcodeMID='+dat,"
                                            +"     success: function(data, textStatus)"
                                            +"{"
                                            +" var Result = data.getElementsByTagName('Result').item(0);"
                                            +"if(Result==null){ "
                                            +"itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> "+AppHelper.translateText(session,"No record found for Barcode or Material-ID")+": \"+dat);"
                                            +"return;"
                                            +"}"
                                            +"itemrow.attr('mid','R_'+Result.getAttribute('ID'));\n"
                                            +"itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
										    +"var actrowc=itemrow.children('td');\n"
										    +"pU.ps."+scriptName+".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
		                                    +"$(actrowc[3]).children().eq(0).attr('required','required');\n"
		                                    +"$(actrowc[4]).children().eq(0).attr('required','required');\n"
										    +" actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
										    +" $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('"+scriptName+"')));//UnitCostPrice\n"	
 										    +" $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"	
										    +" actrowc[9].innerHTML=Result.getAttribute('ID');//MaterialID\n"
										    +"if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
										    +"$(actrowc[3]).children().eq(0).change();\n"
										    +"},"
										    +"     error: function (XMLHttpRequest, textStatus) {"
										    +"itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> "+AppHelper.translateText(session,"Barcode or MaterialID")+": \"+dat+\" "+AppHelper.translateText(session,"Failed")+":\"+textStatus);"
										    +"  }"
										    +"   });"
										    +"pU.ps."+scriptName+".addcartrow(false);"
										    +"} "
										    +"} "
 											+"}\n"
											
											+" pU.ps."+scriptName+".showmeasurecscaled=function(active_element,m,mc)\n"
											+"{\n"
                                  			+"active_element.text(m);        "
                                  			+"if(mc!=''){"
											+"var MeasureC=mc.split(',');\n"
											+"var  sele=\"<select style='max-width: 50px;' onchange='pU.ps."+scriptName+".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"
                                            +" var qtym=1;"
											+"for(i=0;i<MeasureC.length;i++)\n"
											+"{"
											+"var it=MeasureC[i].split('_');"
							                +"qtym*=it[0];"
							                +"sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
  										    +"}"
  										    +"sele+='<select>';"
										    +"active_element.html(sele);"
										    +"}"
 									        +"}\n"	
  									        
											+" pU.ps."+scriptName+".updatecart=function(active_element,tr_)\n"
											+"{\n"
											+"var tr=$(tr_);"
											+"pU.ps."+scriptName+".activerow.attr('mid',tr.attr('mid'));\n"
                                            +"pU.ps."+scriptName+".activerow.attr('barcode',tr.attr('barcode'));\n"
									        +"\t//update object\n"
										    +" var actrowc=pU.ps."+scriptName+".activerow.children('td');\n"
										    +" var datarowc=tr.children('td');\n"
										    +"pU.ps."+scriptName+".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[5].innerHTML);\n"
                                            +" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                                            +"$(actrowc[3]).children().eq(0).attr('required','required');\n"
		                                    +"$(actrowc[4]).children().eq(0).attr('required','required');\n"
										    +" var unitcprice=filter(datarowc[3].innerHTML)/getToGCRate('"+scriptName+"');\n"
											+" if(unitcprice>0) $(actrowc[4]).children().eq(0).val(format(unitcprice));//UnitPrice\n"
 										    +" $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"	
										    +" actrowc[9].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n"
										    +"if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
										    +""
										    +"pU.ps."+scriptName+".editQtyPrice($(actrowc[4]).children().eq(0));\n"
										    +"actrowc=datarowc=null;\n"
										    +"}\n"
										      +" //alert('')\n"
												
											+" pU.ps."+scriptName+".addcartrow=function(fromblur)\n"
											+"{\n"
 											+"\tvar len= $(\"#"+scriptName+"SalesItems\").find(\"tr\").length;\n"
											+"var textval='1';\n"
  											+"if(len>1) try{textval= $(\"#"+scriptName+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
										    
											+"if( textval!=''){"
											+"\t\n"
  											+" var rowlen=0;"
  											+" try{rowlen=1*$(\"#"+scriptName+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
											+"   rowlen+=1;"
											+"\t\n"
											+"\t//construct object\n"
											+" var cartitemid='"+scriptName+"item_'+rowlen;"
											+" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
											+" cartitem +='<td>'+len+'</td>';//S/N\n"
											+" cartitem +='<td class=\"link \"  onclick=\"pU.ps."+scriptName+".showItemSelector(this)\">"
										       +"<input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptName+".updatecart\"/>"
										       +"<span>"+AppHelper.translateText(session,"Click to select an item")+"</span>"
										       +"</td>';//Description\n"
											+" cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"  
  											+" cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity purchased\" value=\"\" onchange=\"pU.ps."+scriptName+".editQtyPrice(this)\"/><span></span></td>';//Qty\n"		        
  											+" cartitem +='<td class=\" \" ><input class=\"inlineeditor  \" errmsg=\"Enter the Unit Cost Price\" value=\"\" "+reference1+" onchange=\"$(this).addClass(\\'priceedited\\');pU.ps."+scriptName+".editQtyPrice(this)\"/></td>';//UnitCostPrice\n"
  											+" cartitem +='<td class=\" \" style=\" "+(session.isAccessAllowed(157)?"":"display:none")+" \" ><input class=\"inlineeditor  numeric \"  value=\"\" "+reference1+" onchange=\"pU.ps."+scriptName+".calcTotal_Vat(true);\" /></td>';//Other Cost\n"
 											+" cartitem +='<td class=\"hide \" ><input class=\"inlineeditor  \" errmsg=\"Enter the Unit Selling Price\" value=\"\" onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n"
 											+" cartitem +='<td></td>';//Total\n"
											+" cartitem +='<td><a  onclick=\"pU.ps."+scriptName+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
											+" cartitem +='<td class=\"hide\"></td>';//RawMaterialID\n"
											+" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
  											+" cartitem +='</tr>';\t\n"	
  											+"\t//inject into table object\n"
											+"\t$(\"#"+scriptName+"SalesItems\").append"+"(cartitem);\n"
											+"cartitem=null;  \n"
											+" }\n"
											+"\tpU.ps."+scriptName+".sortcartitem();\n"
											+"       pU.ps."+scriptName+".focusneeder();\n"
											+"}\n"
												
											+" pU.ps."+scriptName+".calcTotal_Vat=function(fromblur)\n"
											+"{\n"
											+"\tvar obj= $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n"
											+"\tvar len=obj.length;\n"
											+"\tvar i=1;"
											+"   var OtherCosts=0;\n"
  											+" var Amount=0;\n"
											+"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
											+"\t{\n"
  											+"\t\tAmount+=(1*filter($(obj[i]).children()[7].innerHTML));\n"
											+"              OtherCosts+=( filter($(obj[i]).children().eq(3).children().eq(0).val()) * filter($(obj[i]).children().eq(5).children().eq(0).val()) );\n"
  								        	+"\t}\n"
											+"  $$('"+scriptName+"Total').value=Amount;\n"
 											+"  $$('"+scriptName+"OtherCosts').value=OtherCosts;\n"	
											+"$$('"+scriptName+"Total').value=format($$$('"+scriptName+"Total'));"
											+"$$('"+scriptName+"OtherCosts').value=format($$$('"+scriptName+"OtherCosts'));"
											+"pU.ps."+scriptName+".addcartrow(fromblur);"
 											+"}\n"
											+" pU.ps."+scriptName+".deletecartitem=function(ind)\n"
											+"{\n"
										    +"\t//delete item from table \n"
											+"\t$(\"#"+scriptName+"item_\"+ind).remove();\n"            
											+"\t\n"
									        +"\tpU.ps."+scriptName+".calcTotal_Vat();\n"
											+"\treturn false;\n"
									        +"\t\n"
									        +"}\n"
									        +" pU.ps."+scriptName+".resetform=function()\n"
											+"{\n"
											+"\t//alert('called');\n"
											+"\t$(\" .item\",$(\"#"+scriptName+"SalesItems\")).remove();\n"
											+"\t$$('"+scriptName+"OtherCosts').value=\"\";\n"
											+"\t$$('"+scriptName+"Total').value=\"\";\n"
  											+"  $$('"+scriptName+"Paid').value=\"0\";\n"
  											+"pU.ps."+scriptName+".addcartrow();"
 											+"}\n"
											+" pU.ps."+scriptName+".sortcartitem=function()\n"
											+"{\n"
											+"//get number of children in SaleItems\n"
											+"\tvar obj= $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n"
  											+"\tvar len=obj.length;\n"
											+"\tvar i=1;\n"
											+"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
											+"\t{\n"
											+"\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
										    +"\t}\n"
 										    +"      pU.ps."+scriptName+".activerow=$(obj[len-1]);"
  										    +"}\n"
											+"pU.ps."+scriptName+".addcartrow();\n"
											+""
																 +"\t\t\t\t  </script> \n");
  
}

// The returned name identifies this servlet in the query-error log written by the save path's
// SQLException branch.
@Override
public String getServletInfo()
{
	return "RawM_StockIntakeEditBatch";
}

}
