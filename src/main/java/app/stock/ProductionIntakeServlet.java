/*
 * Registers a production intake: a quantity of one finished product received into a warehouse,
 * plus the raw materials and stock products used to make it. renderPage branches on rpMode. Modes
 * 1–3 answer a client lookup of a product's requirements as an ampersand-joined string. Modes 4–5
 * validate the posted form and, in one transaction, write the batch header, the intake line, the
 * stock row, the journal and the material deductions; any other mode builds the form. Every branch
 * appends into one StringBuilder that writeOutput sends at the end, and the generated client
 * script packs the materials table into ItemsData for the save branch.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.DoubleCounter;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * The servlet answers on both URL patterns; the generated form's action and the client
 * requirements lookup both use the .jsp one.
 */
@WebServlet(name = "StockIntakeReg_Prod", urlPatterns = {"/StockIntakeReg_Prod", "/StockIntakeReg_Prod.jsp"})
public class ProductionIntakeServlet extends BaseServlet {
	// Dispatches on rpMode after setting the script name and checking module access; each case
	// only appends to strbuf, and the single writeOutput call after the switch sends the form
	// page, the plain lookup text or the XML reply.
	@Override
	public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector ds, SessionSettings ss)  {
		
		// Runs before the script name is read back below; that name prefixes every element id and
		// every client handler this page builds.
		AppHelper.setScriptName(req, resp,ds,ss);
		
		// Module code 91 is checked before the switch, so the lookup, save and form branches all
		// pass through the same check.
		AppHelper.checkModuleAccess(req, ss, ds, "91",true); // Check Access
		
		/********************** prepare the core nucleus*********************************************/
		String __scriptname=AppHelper.getScriptName(req);
		// Shared output buffer for whichever branch runs; the render helpers below append to it in
		// call order, so the order of the calls is the order of the markup.
		StringBuilder strbuf= new StringBuilder();

		// The form posts rpMode 4, set in the page fields of the default branch, and the
		// requirements lookup sends rpMode 1; any value outside 1–5 renders the form.
		int rpMode = AppHelper.getIntParam(req, "rpMode");// GET THE REQUESTING MODE MODE
 
		switch(rpMode)
         {
             case 1:case 2:case 3:
               // Without getpmr these modes append nothing and the reply is empty. The client
               // getPMreq sends getpmr=1 together with the chosen ProductID.
               if(AppHelper.isPresent(AppHelper.getParamValue(req, "getpmr")))
                 {
                   // The id is parsed as an int, so only a number reaches the query text.
                   int   id_= AppHelper.getAbsIntParam(req, "ProductID");
                   ResultSetWrapper ds_ = ds.query("SELECT * FROM `prodrequirements`  where   `ProductID`="+id_);
                    if(ds_.next())
                    {
                     // The reply is BaseQty&RIDs&RQtys&PIDs&PQtys; getPMreq splits it on '&' into
                     // baseqty, rids, rqtys, pids and pqtys, and addprodrequrement splits each
                     // list on ','. For example "10&4,7&2,5&&" means 10 units of product need 2 of
                     // raw material 4 and 5 of raw material 7, and no stock products.
                     AppHelper.appendText(strbuf, ""+ds_.getString("BaseQty") +"" +"&"+ds_.getString("RIDs") +"" +"&"+ds_.getString("RQtys") +"" +"&"+ds_.getString("PIDs") +"" +"&"+ds_.getString("PQtys") +"" );
                    }
                    else {
                      // A product with no requirement row gets base quantity 1 and four empty
                      // lists. The client then divides by 1 and, since rids and pids are both
                      // empty, leaves only a blank row for manual entry.
                      AppHelper.appendText(strbuf, "1&&&&");
                    }
                   ds_.refreshRows();
                 }
               break;
             case 4: case 5:
              {
               // Filled only after a successful commit; on any failure it stays empty and
               // appendReply sends that empty text, while the error travels in the footer buffer
               // and on ds.
               StringBuilder  _xml=new StringBuilder();
               try
                 {
                   AppHelper.prepareRequest(req, ds, ss); 
                   // The record limit for the stockintakes_b table is checked before the
                   // transaction starts, ahead of any write.
                   AppHelper.checkRecordLimit2(ds, ss, "`stockintakes_b`",AppHelper.translateText(ss, "Production Intake"));	
                   
                   // 1 only when the UpdateProduct checkbox is ticked; then the product's default
                   // Price and CPrice are overwritten once the intake line is saved.
                   int UpdateProduct	= 			AppHelper.getIntArg(req, "UpdateProduct");
                   String SupplierID	= 			AppHelper.getStringArg(req, "SupplierID");
                   String WareHouseID	= 			AppHelper.getStringArg(req, "WareHouseID");
                   String DatePurchased= 			AppHelper.getDateParam(req, ss, "DatePurchased");
                   int Currency		= 			AppHelper.getIntArg(req, "Currency");
                   
                   // Checked on the raw request parameter rather than on the parsed Currency int,
                   // so a missing value is refused even though Currency already holds a number.
                   if(AppHelper.isEmptyValue(req.getParameter("Currency"))) throw new ConnectionException(AppHelper.translateText(ss, "Transaction currency  not provided"));
                   
                   String ANotes		= 			AppHelper.getStringArg(req, "ANotes");//Notes or comment entered for item

                   // Refused when today comes before the given date, that is, a date in the
                   // future. This check runs ahead of the blank-date check further down.
                   if(DatePeriodList.isBefore(AppHelper.currentDate(), DatePurchased)) throw new ConnectionException(AppHelper.translateText(ss, "Specified date is in the future")); // date must not be in the future
                   
                   // Conversion rate for the chosen currency. The intake and stock rows keep
                   // amounts in that currency with the rate stored beside them, while product
                   // prices and the journal amount are multiplied by it.
                   float ToGCRate=		AppHelper.getToGcRate(req, ss, Currency);
           		   
                   String BatchRefNo	= 			AppHelper.getStringArg(req, "BatchRefNo");//no:invoice no
                   
                   // With no reference typed, one is built from the user's local date as
                   // yyyyMMdd/, four random digits, a slash and the user id. It still goes through
                   // the reuse check below, so a generated reference that already exists is
                   // refused like a typed one.
                   if (AppHelper.isBlankText(BatchRefNo)) BatchRefNo = AppHelper.formatDate(ss.timeZoneOffset, "yyyyMMdd/") + AppHelper.randomDigits(4) + "/" + ss.getUserId();
                   
                   if(AppHelper.isBlankText(SupplierID)) throw new ConnectionException(AppHelper.translateText(ss, "Supplier not selected"));
                   
                   if(AppHelper.isBlankText(DatePurchased)) throw new ConnectionException(AppHelper.translateText(ss, "Date Produced not provided"));
                   
                   if(AppHelper.isBlankText(WareHouseID)) throw new ConnectionException(AppHelper.translateText(ss, "WareHouse not selected"));
                   
                   // Cost of goods produced, in transaction currency. With the single product line
                   // it ends as Qty*UnitCostPrice and is posted to the journal as Total*ToGCRate.
                   double Total=			0;
                   
                   String  Items=			AppHelper.getStringArg(req, "Items");
                   // Decoded text of the materials table, built by the client Validate function:
                   // four newline-separated entries per row, namely stock or material id, type,
                   // quantity used and a notes string. An empty table stops the save here, before
                   // the transaction.
                   String ItemsData=			AppHelper.decodeText(AppHelper.getParamValue(req, "ItemsData"));
                   
                   if(AppHelper.isBlankText(ItemsData))  throw new ConnectionException( ss.getMaterialLabel() +" "+AppHelper.translateText(ss, "Used not provided")  );
                      
                   Object bparams=null;
          		
                         // Without permission 100, the chosen warehouse must belong to the user's
                         // own location. The check reads the warehouse's LocationID and compares
                         // it with the session location id.
                         if(!ss.isAccessAllowed(100))
                         {
                           ResultSetWrapper dvc=ds.query("select `LocationID` from `warehouses` where `ID`='"+WareHouseID+"'");
                             dvc.next();
                           int _locationID=dvc.getInt("LocationID");
                             if(_locationID!=ss.getLocationId())
						     {
							   	throw new ConnectionException(AppHelper.translateText(ss, "Selected")+" "+AppHelper.translateText(ss, ss.getWareHouseLabel())+" "+AppHelper.translateText(ss, "is not in your")+" "+AppHelper.translateText(ss, ss.getOfficeLocationLabel())+"");
						     }
                             dvc.refreshRows();
                         }
                        
                    // A reference already used on any intake batch is refused before the
                    // transaction starts, so a second save with the same BatchRefNo writes
                    // nothing.
                    if(ds.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='"+BatchRefNo+"'").next())
	              		{
						throw new ConnectionException(AppHelper.translateText(ss, "Batch/Reference/Invoice No")+": "+ AppHelper.escapeHtml(BatchRefNo) + " " +  AppHelper.translateText(ss, "has been used before for, and cannot be reused again") );
	              		}
	              		
	              	   // From here, every write up to the update of BatchID_rawM and BatchID_stock
	              	   // belongs to one transaction, committed by commitSafely; the checks above
	              	   // only read.
	              	   ds.beginTransaction();
	              	   
	              	   // Header row flagged isProduction 1. Its key comes from
	              	   // seq_next_val('stockintakes_b'), empty remarks are stored as NULL, and
	              	   // both registration columns take the database's UTC time.
	              	   ds.executeUpdate("INSERT INTO `stockintakes_b` (`ID_` ,`BatchRefNo`,`isProduction`,`SupplierID` ,`WareHouseID` ,`DatePurchased` ,`Currency` ,`UserID` ,`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` )VALUES (seq_next_val('stockintakes_b') ,'"+BatchRefNo+"',"+" 1, "+" '"+SupplierID+"', "+ "'"+WareHouseID+"', "+"'"+DatePurchased+"', "+"'"+Currency+"', "+""+ss.getUserId()+", "+(ANotes.isEmpty()?"NULL,":"'"+ANotes+"', ")+"UTC_TIMESTAMP() , "+ "UTC_TIMESTAMP() , "+"'"+ToGCRate+"' "+")");
					   
	              	   // The header id links the intake line, the journal entry, the consumption
	              	   // batch ids set at the end and the XML reply.
	              	   int BatchID_= ds.getLastSequenceInsertId();
	              	   
	              	   /************Process the inputed stock intake transaction  items******************/
                           
	              	   String _subSeq = null;
                   // Counts saved intake lines. With the one product line it is 1 after the
                   // insert, which makes the activity-log name lookup below run.
                   int itemNum				=			0;
                   double TotalAmount		=			0;
                   double VatableAmount		=			0;
                   int StockID= 0;
                   String batchnotec="";
                   String RawMateriaListStr="";
                   
                   
                   
                      int ProductID				=			AppHelper.getIntArg(req, "ProductID");
                          // Multiplier of the measure chosen in the Qty_M select that
                          // showmeasurecscaled builds beside Qty; a 0 is treated as 1, so the
                          // scaling below leaves the numbers unchanged.
                          int Qty_M		            =			AppHelper.getIntArg(req, "Qty_M");if(Qty_M==0) Qty_M=1;
                         // Quantity and prices are brought to the base unit. With 3 packs of 12
                         // (Qty_M 12) at a cost of 120 per pack, Qty becomes 36 and UnitCostPrice
                         // becomes 10, so Total is 360 either way.
                         double Qty				=			AppHelper.getDoubleArg(req, "Qty")*Qty_M ; 
                         double UnitCostPrice		=			AppHelper.getDoubleArg(req, "UnitCostPrice")/Qty_M;
                         double SellingPrice		=			AppHelper.getDoubleArg(req, "SellingPrice")/Qty_M;
                         String Notes				=			"";
                        
                        

                         /*ValidateProductRow*ActiveRowIndex*/
                              if(ProductID==0) throw new ConnectionException(AppHelper.translateText(ss, ss.getProductLabel()+" ID not given"));
                              
                              // The zero check is made on the scaled quantity.
                              if(Qty == 0) throw new ConnectionException (AppHelper.translateText(ss, "Qty Produced not provided for "+ ss.getProductLabel()+"-ID")+": "+ProductID);
                              
                              // Adds the single product line's cost; the materials' own cost
                              // prices are not summed on the server.
                              Total+=(Qty*UnitCostPrice);
                                                         
                              // Placeholder written with the intake line. The real stock id is
                              // known only after the stocks row is found or created, and it is
                              // patched in afterwards.
                              StockID=0;
                              
                              					   
						   	   //get the description of the product
	              		   ResultSetWrapper dvc=ds.query("select `Name` from `products` where `ID`='"+ProductID+"'");
                           dvc.next();
                           
                            // Gives a description such as "For 36.0 of 15-Bread", since Qty is a
                            // double. ANotes is appended to it directly when the consumption
                            // batches are registered.
                            String _ActivityDesc="For "+Qty+" of "+ProductID +"-"+dvc.getString("Name");
                               
                           /*EndValidateProductRow*/
                              

                        ds.executeUpdate("INSERT INTO `stockintakes` (`ID` ,`BatchID`,`ProductID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` ,`SellingPrice` )VALUES (seq_next_val('stockintakes') ,'"+BatchID_+"',"+"'"+ProductID+"', "+""+StockID+", "+"'"+Notes+"',"+""+Qty+", "+""+UnitCostPrice+", "+""+SellingPrice+" "+")");
                          // Intake line id. It is later stored on the stock row as LastSID, used
                          // to patch StockID and collected into _subSeq.
                          int ID_=ds.getLastSequenceInsertId();
	              	    //get last insert id of regsitered  transaction
                               
                          itemNum++;//Add the no of items actually entered
                            
                           // Product defaults are stored converted: a SellingPrice of 15 at rate 2
                           // becomes a Price of 30. These prices are per base unit, since the
                           // Qty_M division has already been applied.
                           if(UpdateProduct == 1) {
                          	 ds.executeUpdate("update `products` set `Price`='"+SellingPrice * ToGCRate+"' "
                         	   		+ ",`CPrice`='"+UnitCostPrice * ToGCRate+"' "
                         	   	    + " where `ID`="+ProductID);
                          }
                           
                          
             //alter the stock entry for the particular business control unit for the UnitsInStock     
                                      
                   		dvc=ds.query("select `ID`  ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks` where `PID`="+ProductID+" and `WID`='"+WareHouseID+"'");
                   	 // The old stock values are read before the update, so dvc still holds the
                   	 // pre-intake UnitsInStock, UnitCostPrice, ToGCRate and Currency for the
                   	 // valuation step.
                   	 if(dvc.next())
                   	 {
                   		StockID=dvc.getInt("ID");//get the StockID
                           
                           // Adds the produced quantity and overwrites cost, price, currency,
                           // rate, last intake id, date and supplier with this intake's values;
                           // the valuation step below may then rewrite the cost.
                           ds.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+"+Qty+","
                           											    +"`UnitCostPrice` = "+UnitCostPrice+","
                           												+"`SellingPrice` = "+SellingPrice+","
                           												+"`Currency` = '"+Currency+"',"
                           												+"`ToGCRate` = "+ToGCRate+","
                           												+"`LastSID` = "+ID_+","
                           												+"`LastStockDate` = '"+DatePurchased+"',"
                           												+"`SupplierID` = '"+SupplierID+"' "
                           											+" WHERE `ID` ="+StockID+" " );
                         	  
                         	  // Uses the pre-intake quantity from dvc. When stock was zero or
                         	  // less, the new intake's cost written above is kept whatever the
                         	  // valuation setting.
                         	  if(dvc.getRoundedDouble("UnitsInStock") > 0) {
                         	      // Valuation setting: 1 averages the old and new cost, 2 keeps
                         	      // the old cost, and any other value keeps the cost just written.
                         	      switch(ss.getSettingInt("StockCostValuationMethod")){
                         	      
                         	      case 1 :
                                	  /**update the cost using the average cost method**/
                                	  double avgCost_= (dvc.getRoundedDouble("UnitCostPrice")*dvc.getRoundedDouble("ToGCRate")*dvc.getRoundedDouble("UnitsInStock") + ((UnitCostPrice*ToGCRate)*Qty ))/(dvc.getRoundedDouble("UnitsInStock")+Qty)/ToGCRate;
                                	  ds.executeUpdate("UPDATE `stocks` SET `UnitCostPrice` = "+avgCost_+""+
      														        " WHERE `ID` =" +StockID+" " );
                                      break; 
                                	  
                         	      // Puts back the old cost, currency and rate read before the
                         	      // update, undoing those three overwrites.
                         	      case 2 :
                                	// cost stays as it is
                                	  ds.executeUpdate("UPDATE `stocks` SET `UnitCostPrice` = "+dvc.getRoundedDouble("UnitCostPrice") +""
												   	   		+",`Currency` = '"+dvc.getInt("Currency")+"'"
												   	   		+",`ToGCRate` = "+dvc.getRoundedFloat("ToGCRate") +""
												   	   		+" WHERE `ID` =" +StockID+" " );
				              		  break;
						      }
                             
                            
                         	  }

                   	 }
                   	 else
                   	 {
                   		 // New stock row for this product and warehouse. Its ID is passed as NULL
                   		 // so the database assigns it, and it is read back with getLastInsertId
                   		 // rather than the sequence call used for the intake tables.
                   		 ds.executeUpdate("INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( NULL , '"+ProductID+"', "+ "'"+WareHouseID+"', "+""+Qty +", "+""+UnitCostPrice+", "+""+SellingPrice+", "+ "'"+Currency +"', "+""+ToGCRate+", "+""+ID_+", "+ "'"+DatePurchased+"', "+ "'"+SupplierID+"' "+" )");
                   		 StockID=ds.getLastInsertId();
                   		 // copy the reOrderLevel from product table
                   		 ds.executeUpdate("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`="+StockID);
                   	 }
                        
                 
                   	 
                   	 
                   	  // Links the intake line to the stock row found or created above.
                   	  ds.executeUpdate("UPDATE `stockintakes` SET `StockID` = "+ StockID+" WHERE `ID` ="+ ID_+"" );
                   	  
         			 // Comma-separated list of saved intake line ids, passed to the production
         			 // participants page link; with the single product line it holds one id.
         			 if(_subSeq==null)
         			 	{
         				_subSeq=ID_+"";
         			 	}
         			 else
         			 	{
         				_subSeq=_subSeq+","+ID_;
         				}
         			 
 	              	/***Write Activity Log****/
 					UpdateUnitsSold:{
						// The labelled block runs once and leaves through its break. refreshRows
						// is called on the stock query result before dvc is reused for the product
						// name.
						dvc.refreshRows();
 					
					             //Activity log
					              if(itemNum==1)
					              {
					                dvc=ds.query("select `Name` from `products`  where `ID`="+ProductID);
					                  dvc.next();
					              	// Builds a suffix such as ", Bread " (Notes is empty), which
					              	// is appended to the activity log, the notification and the
					              	// success header.
					              	batchnotec=", "+dvc.getString("Name")+" "+Notes;
					              }
                              	break UpdateUnitsSold;
					      
 					}

                    //post the journal                    
                    AccountingReport.postJournal(req, ds, ss,BatchID_, 17,Total*ToGCRate, DatePurchased,AppHelper.translateString(ss, "Production Intake")+" with BatchID:"+BatchID_+" ref no:"+BatchRefNo);
	              		    
	              		    
                    //write auto consumption of material

                    String  dateConsumed=DatePurchased+" "+AppHelper.currentTimeText();
                    String[] scomps,sitems;
	          		// ItemsData is split on newlines, and each table row sent by the client
	          		// contributes four consecutive entries.
	          		scomps=AppHelper.splitLines("\n", ItemsData);
	           		int len=AppHelper.countItems(scomps);String cmpName,cmpNotes;
	           		int stockType,i=0,rawBatchID=0, StockMBatchID=0,i2=0;double cmpRates;boolean isRawMaterial=false,isStockProduct=false;
	           		//get the first items to get the type of products (stock or raw materials)
	           		
	           		sitems=new String[len/4];
	          		// The per-row arrays hold len/4 slots; for example, eight entries give two
	          		// rows.
	          		int[] sitemTypes=new int[len/4];
	          		double[] sitemQty=new double[len/4];
	          		String[] sitemIDS=new String[len/4];
	          		
	           		// Each pass reads four entries in the fixed order id, type, quantity, notes,
	           		// and fills one slot of each array.
	           		while(i<len)
	           		{
	           			cmpName=AppHelper.cleanItem(scomps[i]);//stock or raw-material ID
	           			++i;
	           			stockType=AppHelper.parseIntValue(AppHelper.cleanItem(scomps[i]));//item type: 1=stock product, 2=raw material
	           			++i;
	           			//quantity used
	           			cmpRates=AppHelper.parseDoubleValue(AppHelper.cleanItem(scomps[i]));
	           			++i;
	           			// The notes entry is what Validate sends: the material and product
	           			// captions, then a space and the row's notes input.
	           			cmpNotes=AppHelper.cleanItem(scomps[i]);
	           			++i;
                        
	           			sitems[i2]=cmpName;
	           			sitemTypes[i2]=stockType;
	           			sitemQty[i2]=cmpRates;
	           			sitemIDS[i2]=cmpNotes;
	           			// These flags decide which consumption batches get registered; a table
	           			// holding only raw materials registers no stock-product batch.
	           			if(sitemTypes[i2]==1) isStockProduct=true;
	           			if(sitemTypes[i2]==2) isRawMaterial=true;
	           			
	           			++i2;
	           			
	           		}
	           		// A raw-material consumption batch is registered only when some row has type
	           		// 2; otherwise its id stays 0 and is stored as 0 on the header. Both batches
	           		// reuse BatchRefNo and the production date joined with the current time.
	           		if(isRawMaterial)
                       {
                          rawBatchID=AppHelper.registerMRTBatch(ds, ss, 0, BatchRefNo, dateConsumed, _ActivityDesc+ANotes);
	           		}else{rawBatchID=0;}
	           		// Same rule for rows of type 1, which draw on stock products.
	           		if(isStockProduct)
                       {
                         StockMBatchID=AppHelper.registerSMTBatch(ds, ss, 0, BatchRefNo, dateConsumed, _ActivityDesc+ANotes);
	           		}else{StockMBatchID=0;}
	           		
	           		i=0;
	           		// The second pass is counted over the filled row array rather than the raw
	           		// entries.
	           		len=AppHelper.countItems(sitems);
	           		while(i<len)
	           		{
	           			// Type 1 rows are deducted from stock under the stock-product batch, and
	           			// type 2 rows are consumed under the raw-material batch; rows of any other
	           			// type are skipped. Each call gets its own new DoubleCounter.
	           			if(sitemTypes[i]==1)
		           		{
	           				//deduct the stock
		           			AppHelper.deductStock(ds, ss, new DoubleCounter(), StockMBatchID, sitems[i], "", sitemQty[i], sitemIDS[i]);
		           		}
	           			if(sitemTypes[i]==2)
		           		{
	           				//deduct the stock
		           			AppHelper.consumeRawMaterialStock(ds, ss, new DoubleCounter(), rawBatchID, sitems[i], "", sitemQty[i], sitemIDS[i]);
		           		}
	           			++i;
	           		}    

	           		
	           		// Stores both consumption batch ids (0 when not registered) on the header,
	           		// linking the intake to what it consumed.
	           		ds.executeUpdate("UPDATE `stockintakes_b` SET `BatchID_rawM` = '"+rawBatchID+"'"+" ,`BatchID_stock` = '"+StockMBatchID+"'"+" WHERE `ID_` ="+BatchID_+"  ");
                    
 					// Recorded inside the transaction, just before the commit.
 					AppHelper.recordSubmission(req, ds,ss);
                    // A failed commit is turned into a ConnectionException carrying ds's last
                    // errors. The generic catch puts that message in the footer, and no XML is
                    // produced.
                    if(!ds.commitSafely()){ throw new ConnectionException(ds.getLastErrors());}
                    
                    
                    // The activity log and the notification (code 10) are written only after the
                    // commit has succeeded.
                    AppHelper.logActivity(req, ss, ds,AppHelper.translateString(ss,"Registered") +" "+AppHelper.translateString(ss,"Production") +" "+ AppHelper.translateString(ss,"intake")+" "+ AppHelper.translateString(ss,"with")+" "+AppHelper.translateString(ss,"Batch/Ref-No")+":" + BatchRefNo+batchnotec);
                    AppHelper.sendNotification(ss, ds, 10, AppHelper.translateString(ss,"Registered") +" "+AppHelper.translateString(ss,"Production") +" "+ AppHelper.translateString(ss,"intake")+" "+ AppHelper.translateString(ss,"with")+" "+AppHelper.translateString(ss,"Batch/Ref-No")+":" + BatchRefNo+batchnotec);
                    
                    String _msgext="";
                    
             		
            		// With permission 238, the success message also links to the participants page
            		// for the saved intake line ids.
            		if(ss.isAccessAllowed(238))
            		{
            			_msgext +="<br/><a  href='ProdParticipants_Reg.jsp?SIIDS="+_subSeq+"' title='"+ AppHelper.translateText(ss, "Register production participants for")+" :"+AppHelper.escapeHtml(BatchRefNo)+"'>"+ AppHelper.translateText(ss, "You may register the production participants")+"</a>";
            		}
            	
                    ss.setHeaderBuffer(AppHelper.translateText(ss, "Registered Production-Intake with Batch/Ref-No")+":"+AppHelper.escapeHtml(BatchRefNo)+batchnotec+_msgext);  
                    
 				    // Reply element for the client: val carries the header id and tdesc a title,
 				    // matching the two parameters of the callprint handler named in the page
 				    // fields.
 				    _xml.append("<TransactionID ");
 				    _xml.append("BatchRefNo=\""+BatchRefNo+"\" ");
 				    _xml.append("tdesc=\""+"Production-Intakes - "+BatchRefNo+"\" ");
 				    _xml.append("val=\""+BatchID_+"\" ");
 				    _xml.append(" />");
 				    
                }
                catch(SQLException e) {
					// SQL failures are logged with the last query and the servlet name; unlike
					// other failures, nothing is put in the footer here.
					AppHelper.logSqlFailure(ds.getLastQuery(), e,ss,getServletInfo() );
	            }
	            catch (Exception e) {ss.setFooterBuffer( e.getMessage());ds.setErrorMessage(e.getMessage());}
 
 				// Runs after success and failure alike, so the client always receives a reply.
 				AppHelper.appendReply(strbuf, ss,_xml.toString());
 				
             }
           break;
             
        default:
        
        // rpMode 4 sends the submitted form to the save branch. The reset, validator and print
        // handlers are names of functions that renderScripts defines under pU.ps plus the script
        // name.
        AppHelper.appendPageFields(strbuf,ss,__scriptname,new String[]{"rpMode","4","onpostformreset","pU.ps."+__scriptname+".resetform","action","StockIntakeReg_Prod.jsp",
        			"validator","pU.ps."+__scriptname+".Validate",
        			"printpophandler","pU.ps."+__scriptname+".callprint"}); 
     	
     	// Small screens get a two-panel accordion, with production info open and the bill of
     	// materials collapsed; other screens get a two-column layout. Both layouts call the same
     	// render helpers.
     	if(ss.smallScreen)
		{

     		AppHelper.appendText(strbuf, "<div class=\"panel-group\" id=\""+__scriptname+"accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
     				+ "<div class=\"panel panel-default\">"
     				+ "    <div class=\"panel-heading\" role=\"tab\" id=\""+__scriptname+"headingOne\">"
     				+ "<h4 class=\"panel-title\">"
     				+ "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+__scriptname+"accordion\" href=\"#"+__scriptname+"collapseOne\" aria-expanded=\"true\" aria-controls=\""+__scriptname+"collapseOne\">"
     				+ "          "+AppHelper.translateText(ss, "Production Info")
     				+ "</a>"
     				+ "</h4>"
     				+ "    </div>"
     				+ "    <div id=\""+__scriptname+"collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\""+__scriptname+"headingOne\">"
     				+ "<div class=\"panel-body\">"
     				+ "");
			
			//output the production information
     		
     		renderDateAndProduct(req, strbuf, ss, ds, __scriptname);
                      
                      AppHelper.appendText(strbuf, "<hr class=\"clear\" width=\"100%\"/>");
                      
                      // The hidden currency inputs and the picker go in the same panel as the
                      // product fields, so they are submitted with the form in both layouts.
                      renderHiddenInputs(req, strbuf, ss, ds, __scriptname);
                      
                      renderBatchAndNotes(req, strbuf, ss, ds, __scriptname);
        
                      AppHelper.appendText(strbuf,"</div>"
                        		+ "    </div>"
                        		+"</div>"
	   	   	        	  +"<div class=\"panel panel-default\">"
	   	   	        	  +"    <div class=\"panel-heading\" role=\"tab\" id=\""+__scriptname+"headingTwo\">"
	   	   	        	  +"<h4 class=\"panel-title\">"
	   	   	        	  +"<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+__scriptname+"accordion\" href=\"#"+__scriptname+"collapseTwo\" aria-expanded=\"false\" aria-controls=\""+__scriptname+"collapseTwo\">"
	   	   	        	  +"          "+AppHelper.translateText(ss, "Bill of Materials Used")
	   	   	        	  +"</a>"
	   	   	        	  +"</h4>"
	   	   	        	  +"    </div>"
	   	   	        	  +"    <div id=\""+__scriptname+"collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+__scriptname+"headingTwo\">"
							+"<div class=\"panel-body\">"
			   	   	        	  +"");
                      
                      // The materials table, the totals and the account picker share the second,
                      // collapsed panel.
                      renderMaterialsTable(req, strbuf, ss, ds, __scriptname);
                      
                      AppHelper.appendText(strbuf, "<hr class=\"clear\" width=\"100%\"/>");
                      
                      renderItemsAndTotals(req, strbuf, ss, ds, __scriptname);
                      
                      // Account picker for code 17, the same code postJournal uses when the intake
                      // is saved.
                      AccountingReport.writeAccountPicker(strbuf,ss,ds,__scriptname, 17);
                      
                       		AppHelper.appendText(strbuf,"</div>"
                        		+ "    </div>"
                        		+"</div>"
                        		+"</div>");
          
		}
        	else 
        	{
				AppHelper.appendText(strbuf,"<div class=\"col-sm-6\" >");
		
				renderDateAndProduct(req, strbuf, ss, ds, __scriptname);
		
				AppHelper.appendText(strbuf,"</div>");
				
				AppHelper.appendText(strbuf,"<div class=\"col-sm-6\" >");
				
				renderHiddenInputs(req, strbuf, ss, ds, __scriptname);
				
				renderBatchAndNotes(req, strbuf, ss, ds, __scriptname);
				
				AppHelper.appendText(strbuf,"</div>");
                  	
        	
				AppHelper.appendText(strbuf,"<hr class=\"clear\" width=\"100%\"/>");
				
				renderMaterialsTable(req, strbuf, ss, ds, __scriptname);
                      
                      AppHelper.appendText(strbuf, "<hr class=\"clear\" width=\"100%\"/>");
                      
                      AppHelper.appendText(strbuf,"<div class=\"col-sm-6 padding-lr-20\" >");
                      
                      renderItemsAndTotals(req, strbuf, ss, ds, __scriptname);
                      	
                      AppHelper.appendText(strbuf,"</div>");
                      
                      AppHelper.appendText(strbuf,"<div class=\"col-sm-6 padding-lr-20\" >");
                      
                      AccountingReport.writeAccountPicker(strbuf,ss,ds,__scriptname, 17);
                      
                      AppHelper.appendText(strbuf,"</div>");
        	}
			
			
			// The script is appended after the markup because it looks up the element ids built
			// above and ends by adding the first empty row to the materials table.
			renderScripts( req, strbuf, ss, ds,  __scriptname);
			AppHelper.appendHiddenFields(strbuf, ss,__scriptname);
	
			break;
	
	
	        }
		// Sends the buffer with the translated page title, passing rpMode along.
		AppHelper.writeOutput(req,resp,ds,ss,AppHelper.translateText(ss, "Register Production-Intake"),strbuf,rpMode);//output buffer******************************
	}
	
	// Builds the date, product picker, quantity and price fields. Picking a product calls
	// getPMreq, and changing Qty calls addprodrequrement, which refills the materials table for
	// the new quantity. UnitCostPrice is read-only because calcTotal_Vat sets it to the table
	// total divided by Qty.
	protected void renderDateAndProduct(HttpServletRequest req, StringBuilder strbuf, SessionSettings ss, DbConnector ds, String __jscurrid) {
		
		AppHelper.appendDatePicker(strbuf, ss, "DatePurchased", "", "", AppHelper.translateText(ss, "Date Produced"), true);
         
        AppHelper.appendPopupPicker(strbuf, ss, "productpicker", "ProductID", ss.getProductLabel()+" Produced",new String[]{"popupcallback","pU.ps."+__jscurrid+".getPMreq","id",__jscurrid+"ProductID"});
        
        AppHelper.appendNumberField(strbuf, ss, "Qty", "", "PCS", AppHelper.translateText(ss, "Qty Produced"), true, __jscurrid+"2",
        		new String[]{"id",__jscurrid+"Qty","onchange","pU.ps."+__jscurrid+".addprodrequrement()"});
        
        
        AppHelper.appendNumberField(strbuf, ss, "UnitCostPrice", "0", ss.getCurrencyHtmlEntity() , AppHelper.translateText(ss, "Unit Cost Price"), true, __jscurrid,   
        		new String[]{"id",__jscurrid+"UnitCostPrice","readonly","readonly"}); 
        
        // Filled from the picked product's row and rescaled by the Qty_M multiplier in
        // addprodrequrement.
        AppHelper.appendNumberField(strbuf, ss, "SellingPrice", "0", ss.getCurrencyHtmlEntity() , AppHelper.translateText(ss, "Unit Selling Price"), true, __jscurrid,  
        		new String[]{"id",__jscurrid+"SellingPrice"});  
		
        
	}

	// Builds a header-only table; the rows come from the client addcartrow. The heading and table
	// are hidden unless permission 241 or 242 is held, and the product column is hidden when
	// getUseProductAsMaterial returns 0. Each client row also carries five hidden cells after the
	// delete link: stock id, units in stock, type, row number and an updated flag.
	protected void renderMaterialsTable(HttpServletRequest req,StringBuilder strbuf, SessionSettings ss, DbConnector ds, String __jscurrid)
	 {
	 AppHelper.appendText(strbuf,"<h3 class=\""+ (ss.isAccessAllowedCsv("241,242") ? "" : "hide")+"\">Bill of Materials</h3>"
	 		+ "<div  class=\"scrolldiv table-responsive  "+ (ss.isAccessAllowedCsv("241,242") ? "" : "hide")+"\">"
	 		+ "<table  class=\"table table-condensed table-striped SalesItems\"  id=\""+__jscurrid+"SalesItems\"  >"
	 		+ "<thead>"
	 		+ "<tr>"
	 		+ "<th>"+AppHelper.translateText(ss, "S/N")+"</th>"
	 		+ "<th>"+AppHelper.translateText(ss, ss.getMaterialLabel())+"</th>"
				+ "<th class='"+((ss.getUseProductAsMaterial()==0)?"hide" : "")+"' >"+AppHelper.translateText(ss, ss.getProductLabel())+"</th>  "
				+ "<th>"+ss.getItemNotesLabel()+"</th>"
				+ "<th>"+AppHelper.translateText(ss, "Qty")+"</th>"
				
				+ "<th>"+AppHelper.translateText(ss, "Cost Price")+"</th>  "
				+ "<th>"+AppHelper.translateText(ss, "Amount")+"</th>"
	 		
	 		+ "<th></th>"
	 		+ "</tr>"
	 		+ "</thead>"
	 		+ "<tbody>"
	 		+ "</tbody>"
	 		+ "</table>"
	 		+ "</div>"
	 				);
	}
	
	// Items and ItemsData are filled by Validate just before submit, with the row count and the
	// packed rows. The total field is read-only and set by calcTotal_Vat from the row amounts.
	protected void renderItemsAndTotals(HttpServletRequest req,StringBuilder strbuf, SessionSettings ss, DbConnector ds, String __jscurrid) {
		
		AppHelper.appendItemsField(strbuf,ss, "Items", "", new String[]{"id",__jscurrid+"Items"});          
        AppHelper.appendItemsField(strbuf, ss, "ItemsData", "", new String[]{"id",__jscurrid+"ItemsData"});          
        
        AppHelper.appendText(strbuf,"<div class=\"form-group no-margin-bottom\">"+ AppHelper.translateText(ss, "Cost of Goods Produced(Value of "+ss.getMaterialLabel()+" Used)")+ "</div>");
        AppHelper.appendText(strbuf,"<div class=\"form-group\">");
         AppHelper.appendTotalField(strbuf, ss, "SupplierPurchase", "0", ss.getCurrencyHtmlEntity(), true,
       		  __jscurrid, new String[]{"id",__jscurrid+"Total","readonly","readonly"});
        AppHelper.appendText(strbuf,"</div>");

        AppHelper.appendCheckboxField(strbuf, ss, "UpdateProduct", "1", "0", ss.getMultiOfficeLocation() == 0 ,AppHelper.translateText(ss, "Update the product's default cost and selling price"), null);
        
	}
	
	// Writes a required customer picker, then a hidden currency select and amount field preset to
	// the session currency; these supply the Currency value the save branch insists on.
	protected void renderHiddenInputs(HttpServletRequest req, StringBuilder strbuf, SessionSettings ss, DbConnector ds, String __jscurrid) {
		
		 AppHelper.writeCustomerPickerRequired(strbuf, ss, ds, __jscurrid);
		 
		 AppHelper.appendText(strbuf,"<div class=\"hide\">");
        AppHelper.appendSelectField(strbuf, ss, __jscurrid, ss.getCurrency());
       
       
        AppHelper.appendAmountFieldNamed(strbuf, ss, __jscurrid, ss.getCurrency());
        AppHelper.appendText(strbuf,"</div>");
				
        
	}
	
	// Reference number, remarks limited to 250 characters by maxlength, and the warehouse picker
	// whose WareHouseID the save branch requires.
	protected void renderBatchAndNotes(HttpServletRequest req, StringBuilder strbuf, SessionSettings ss, DbConnector ds, String __jscurrid)
	{
	 
        AppHelper.appendTextField(strbuf, ss, "BatchRefNo", "", AppHelper.translateText(ss, "Reference-No (Batch,Invoice)"), __jscurrid+"BatchRefNo", 25);
      
        AppHelper.appendTextAreaField(strbuf, ss,"ANotes", "", AppHelper.translateText(ss, "Remarks"), null, false, new String[]{"maxlength","250","rows","1","id",__jscurrid+"ANotes"});
  		
  	 
   	 	AppHelper.writeWarehousePicker(strbuf, ss, ds, __jscurrid);
  	 
	}
	
	//we need the form name, form item
	protected void renderScripts(HttpServletRequest req,StringBuilder strbuf, SessionSettings ss, DbConnector ds, String __jscurrid)
	{
				
		// Creates the usage popup pickers once per page, then defines the table handlers. Validate
		// packs each row that has a stock id into ItemsData as id, type, quantity, and captions
		// plus notes. getPMreq fetches the requirements, and addprodrequrement rebuilds the rows
		// with each quantity scaled by ratio = Qty_M × Qty ÷ baseqty; producing 20 with base 10
		// doubles every listed quantity. updatecart copies the picked item into the active row,
		// and addcartrow keeps one empty row last. editQtyPrice recomputes the amount and warns
		// when an updated row asks for more than its units in stock.
		AppHelper.appendText(strbuf,"<script type=\"text/javascript\">"
				+ "if(!pU[\"rawmaterialusagepoppicker\"])"
		        + "        {"
		        + "        pU.createPopupPicker('rawmaterialusagepoppicker','rawmaterialusagepop','RawM_UsageItemsPop.jsp',3,0,null);"
		        + "        }"
		        +((ss.getUseProductAsMaterial()==0)?"" : 
		        	"if(!pU[\"stockusagepoppicker\"])"+
		            "        {"+
		            "        pU.createPopupPicker('stockusagepoppicker','stockusagepop','StockUsageItemsPop.jsp',3,0,null);"+
		            "        }")
		        + "pU.ps."+__jscurrid+".activerow=null;\n"
								+ " pU.ps."+__jscurrid+".Validate=function()\n"
								+ "{\n"
								+ "\t\n"
								+ "\tvar items=  $(\"#"+__jscurrid+"SalesItems\").find(\"tr\")\n"
								+ "\tvar len=items.length;\n"
								+ "\tvar itemsdata=\"\";\n"
								+ "\tvar i=1;\n"
								+ "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
								+ "\t{\n"
								+ "\t\tvar sitem=$(items[i]).children();\n"
								+ "      if(sitem[8].innerHTML=='') continue;\n"
								+ "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
								+ "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n"  //stock ID
								+ "\t\titemsdata+=\"\" + sitem[10].innerHTML+\"\\n\";\n"//type:2=m or 1=p
								+ "\t\titemsdata+=\"\" + $(sitem[4]).children().eq(0).val() +\"\\n\";\n"//Qty
						        + "\t        itemsdata+=\"\" +"
						        + " sitem.eq(1).children().eq(1)[0].innerHTML" 
						        + " + sitem.eq(2).children().eq(1)[0].innerHTML"
						        + " +\" \"+$(sitem[3]).children().eq(0).val()" 
						        + " + \"\";\n"
								+ "\t}\n"
							+"$$('"+__jscurrid+"Items').value=(len-1);"
							+"$$('"+__jscurrid+"ItemsData').value=itemsdata;"
								+"if(!confirm('"+AppHelper.translateText(ss, "About to register Production-Intake with Items Usage Entry")+"\\n "+AppHelper.translateText(ss, "SHOULD I CONTINUE")+"?')) return false;\n"
											+ "return true;"
								+ "\t\n"
								+ "}\n"
								+ " pU.ps."+__jscurrid+".callprint=function(BatchID,tdesc)\n"
										+ "{\n"
										+ "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
										+ "}\n"
										+ " pU.ps."+__jscurrid+".editQtyPrice=function(ele)\n"
												+ "{\n"
												+ " var  actrowc=$(ele).parent().parent().children('td');\n"
												+ " var tqty=filter($(actrowc[4]).children().eq(0).val());"
												+"   actrowc[6].innerHTML= format( tqty*filter(actrowc[5].innerHTML)) ;//Total\n"
												+ " if(actrowc[12].innerHTML=='1' &&  tqty > (actrowc[9].innerHTML*1)){ alert('"+AppHelper.translateText(ss, "Units In Stock")+": '+actrowc[9].innerHTML+' "+AppHelper.translateText(ss, "of stock item")+": '+unescape(actrowc.eq(1).children().eq(1).text())+unescape(actrowc.eq(2).children().eq(1).text())+' \\n"+AppHelper.translateText(ss, "is lesser than the specified  Qty")+": '+tqty+'\\n "+AppHelper.translateText(ss, "This transaction may not execute")+"!'); }\n"
												+ "\tpU.ps."+__jscurrid+".calcTotal_Vat(true);\n"
												+ "};\n"
												+ " pU.ps."+__jscurrid+".calcTotal_Vat=function(fromblur)\n"
												+ "{\n"
												+ "\tvar obj= $(\"#"+__jscurrid+"SalesItems\").find(\"tr\")\n"
												+ "\tvar len=obj.length;\n"
												+ "\tvar i=1;"
												+ " var Amount=0;\n"
												+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
												+ "\t{\n"
			          							+ "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"  							
												+ "\t}\n"
												+"  $$('"+__jscurrid+"Total').value=Amount;\n"
												+"$$('"+__jscurrid+"Total').value=format($$$('"+__jscurrid+"Total'));"
												+" var costprice=Amount/$$$('"+__jscurrid+"Qty');"
												+" if(isNaN(costprice)) costprice=0;"
												+"$$('"+__jscurrid+"UnitCostPrice').value=format(costprice);"
												+ "};\n"
												+ "pU.ps."+__jscurrid+".showItemSelector=function(td,type)\n"
												+ "{\n"
												+ "    if(type==1){"
												+ "pU.ps."+__jscurrid+".activerow=$(td).parent();"
												+ "pU.stockusagepoppicker.dpDiv.find('.stock_poptable input.filter').eq(1).val('').keyup();"
												+ "pU.stockusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
												+ "pU.stockusagepoppicker.dpDiv.find('.stock_poptable input.filter').eq(1).focus();"
												+ "            }"
											+ "else {"
											+ "pU.ps."+__jscurrid+".activerow=$(td).parent();"
											+ "pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).val('').keyup();"
											+ "pU.rawmaterialusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
											+ "pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).focus();"
											+ "            }"
												+ "};\n"
												+ " pU.ps."+__jscurrid+".showmeasurecscaled=function(active_element,m,mc)\n"
												+ "{\n"
												+ "active_element.text(m);        " 
												+ "if(mc!=''){"
												+ "var MeasureC=mc.split(',');\n"
												+ "var  sele=\"<select name='Qty_M' style='max-width: 50px;' onchange='pU.ps."+__jscurrid+".addprodrequrement()'><option value='1'>\"+m+\"</option>\";"+
												  " var qtym=1;"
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
												+ "pU.ps."+__jscurrid+".getPMreq=function(active_element,tr_)\n"
												+ "{\n"
												+ "var tr=$(tr_);"
												+ " var datarowc=tr.children('td');\n"
												+ "pU.ps."+__jscurrid+".showmeasurecscaled($('#"+__jscurrid+"Qty').prev(),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"
												+"$$('"+__jscurrid+"SellingPrice').value=format(filter(datarowc[2].innerHTML));"
											  	+"$('#"+__jscurrid+"SellingPrice').attr('initval',datarowc[2].innerHTML);"
												+ "pU.ajax({"
												+ "    type: 'GET',"
												+ "   url: 'StockIntakeReg_Prod.jsp?rpMode=1&_noUI=1&getpmr=1&ProductID='+$$$('"+__jscurrid+"ProductID'),"
												+ "     success: function(data, textStatus)"
												+ "{"
												+ "       var res_=data.split('&');\n"
												+ " pU.ps."+__jscurrid+".baseqty=res_[0];"
												+ " pU.ps."+__jscurrid+".rids=res_[1];"
												+ " pU.ps."+__jscurrid+".rqtys=res_[2];"
												+ " pU.ps."+__jscurrid+".pids=res_[3];"
												+ " pU.ps."+__jscurrid+".pqtys=res_[4];"
												+ " pU.ps."+__jscurrid+".addprodrequrement();"
												
												+ "},"
												+ "     error: function (XMLHttpreq, textStatus) {"
												+ "  }"
												+ "   });"
												+ "};\n"
												+ " pU.ps."+__jscurrid+".baseqty=1;"
												+ " pU.ps."+__jscurrid+".rids='';"
												+ " pU.ps."+__jscurrid+".rqtys='';"
												+ " pU.ps."+__jscurrid+".pids='';"
												+ " pU.ps."+__jscurrid+".pqtys='';"
												+ " pU.ps."+__jscurrid+".addprodrequrement=function()"
												+"{\n"
												+"\t$(\" .item\",$(\"#"+__jscurrid+"SalesItems\")).remove();\n"
												+ "      pU.ps."+__jscurrid+".addcartrow();"
												+"if(pU.ps."+__jscurrid+".rids=='' && pU.ps."+__jscurrid+".pids=='') return false;"
												+" var qty_m=1;try{qty_m=1*$('#"+__jscurrid+"Qty').prev().children().eq(0).val();}catch(exception){}"
												+" if(isNaN(qty_m)) qty_m=1;"
												+"$$('"+__jscurrid+"SellingPrice').value=format(qty_m*filter($('#"+__jscurrid+"SellingPrice').attr('initval')));"
												+ "       var $i;\n"
												+ "      var ratio=qty_m*$$$('"+__jscurrid+"Qty')/pU.ps."+__jscurrid+".baseqty;\n"
												+ "     if(pU.ps."+__jscurrid+".rids!='')"
												+ "{\n"
												+ "       var rids_=pU.ps."+__jscurrid+".rids.split(',');\n"
												+ "       var rqtys_=pU.ps."+__jscurrid+".rqtys.split(',');\n"
												+ "       var $len=rids_.length;\n"
												+"      for($i=0;$i<$len;$i++)\n"
												+"      {\n"
												+ " var active_element=pU.ps."+__jscurrid+".activerow.children('td').eq(1).children().eq(0);"
												+" var aqty_ele=pU.ps."+__jscurrid+".activerow.children('td').eq(4).children().eq(0);"
												+"aqty_ele.val(todecimal(ratio*rqtys_[$i],2));"
												+ "          var item=$('tr.RID__'+rids_[$i],$('#rawmaterialusagepopcontents'));"
												+"if(item.length>0) "
		           								+"{"
		           								+"var ind=0;"
		           							    +" if(item.length>1){"
		           								+"for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}"
		           								+"}"
												+"pU.ps."+__jscurrid+".updatecart(active_element,item.eq(ind));"		
												+"pU.ps."+__jscurrid+".editQtyPrice(aqty_ele);"	
												+"} "
												+ "      }\n"
												+ "      }\n"
												+ "     if(pU.ps."+__jscurrid+".pids!='')"
												+ "{\n"
												+ "       var pids_=pU.ps."+__jscurrid+".pids.split(',');\n"
												+ "       var pqtys_=pU.ps."+__jscurrid+".pqtys.split(',');\n"
												+ "       var $len=pids_.length;\n"
												+"      for($i=0;$i<$len;$i++)\n"
												+"      {\n"
												+ " var active_element=pU.ps."+__jscurrid+".activerow.children('td').eq(2).children().eq(0);"
												+" var aqty_ele=pU.ps."+__jscurrid+".activerow.children('td').eq(4).children().eq(0);"
												+"aqty_ele.val(todecimal(ratio*pqtys_[$i],2));"
												+ "          var item=$('tr.PID__'+pids_[$i],$('#stockusagepopcontents'));"
												+"if(item.length>0) "
		           								+"{"
		           								+"var ind=0;"
		           							    +" if(item.length>1){"
		           								+"for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}"
		           								+"}"
												+"pU.ps."+__jscurrid+".updatecart(active_element,item.eq(ind));"	
												+"pU.ps."+__jscurrid+".editQtyPrice(aqty_ele);"	
												+"} "
												+ "      }\n"
												+ "      }\n"
												+ " return false;"
												+"}\n"
												+ " pU.ps."+__jscurrid+".updatecart=function(active_element,tr_)\n"
												+ "{\n"
												+ "var tr=$(tr_);"
												+ "var type_=$(active_element).attr('pstype');"
												+ "\t//update object\n"
												+ " var actrowc=pU.ps."+__jscurrid+".activerow.children('td');\n"
												+ " var datarowc=tr.children('td');\n"
												+"$(actrowc[4]).children().eq(0).attr('required','required');\n"
												+"$(actrowc[4]).children().eq(1).text(datarowc[4].innerHTML);"
												
												+ "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='2'?datarowc[1].innerHTML+' / '+datarowc[3].innerHTML:'');        "
												+ "actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='1'?datarowc[1].innerHTML+' / '+datarowc[3].innerHTML:'');        "
												+ " actrowc[5].innerHTML=datarowc[5].innerHTML;//Cost Price\n"
												
												+ " actrowc[8].innerHTML=datarowc[0].innerHTML;//Material-Product-StockID\n"
												+ ""
												+ " actrowc[9].innerHTML=datarowc[2].innerHTML;//UnistInStock\n"
												+"actrowc[10].innerHTML=type_;\n"
												+ " actrowc[12].innerHTML=1;//updated\n"
												+"actrowc=datarowc=null;\n"
												+"pU.ps."+__jscurrid+".addcartrow();"
												+"}\n"                                                                                
												+ " pU.ps."+__jscurrid+".addcartrow=function()\n"
												+"{\n"
												+"\t//alert('add cartrow called');\n"
												+ "\tvar len= $(\"#"+__jscurrid+"SalesItems\").find(\"tr\").length;\n"
												+"var textval='1';\n"
												+"if(len>1) try{textval= $(\"#"+__jscurrid+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
												+"if( textval!=''){"
												+"\t\n"
												+ " var rowlen=0;"
												+ " try{rowlen=1*$(\"#"+__jscurrid+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(11).text();}catch(exception){}\n"
												+ "  rowlen+=1;"
												+"\t\n"
												+"\t//construct object\n"
												+ " var cartitemid='"+__jscurrid+"item_'+rowlen;"
												+ " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
												
												+ " cartitem +='<td>'+len+'</td>';//S/N\n"
												+ " cartitem +='<td class=\"link \" onclick=\"pU.ps."+__jscurrid+".showItemSelector(this,2)\"><input pstype=\"2\"  class=\"hidden-accessible\"  popupcallback=\"pU.ps."+__jscurrid+".updatecart\"/><span>"+AppHelper.translateText(ss, "Click to select")+" "+ss.getMaterialLabel()+" "+AppHelper.translateText(ss, "item")+"</span></td>';//material Description\n"	
										+" cartitem +='<td class=\"link "+((ss.getUseProductAsMaterial()==0)?"hide" : "")+"\" onclick=\"pU.ps."+__jscurrid+".showItemSelector(this,1)\"><input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+__jscurrid+".updatecart\"/><span>"+AppHelper.translateText(ss, "Click to select")+" "+ss.getProductLabel()+" "+AppHelper.translateText(ss, "item")+"</span></td>';//product Description\n"	
												
												+" cartitem +='<td class=\" \" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n"
												+" cartitem +='<td class=\" \" ><input class=\"inlineeditor2\" value=\"\" errmsg=\"Enter the quantity\" onchange=\"pU.ps."+__jscurrid+".editQtyPrice(this)\"/><span></span></td>';//Qty\n"	
														
					  							+" cartitem +='<td></td>';//UnitCostPrice\n"
					  							+" cartitem +='<td></td>';//Total\n"
					  									  										  								  								
	  										    +" cartitem +='<td><a  onclick=\"pU.ps."+__jscurrid+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
	  										  	+" cartitem +='<td class=\"hide\"></td>';//Material-StockID or Product-StockID\n"
												 + " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
												 + " cartitem +='<td class=\"hide\">0</td>';//type:2=m or 1=p\n"
												 + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
												+" cartitem +='<td class=\"hide\">0</td>';//empty record\n"
												
												+ " cartitem +='</tr>';\t\n"
												+"\t//inject into table object\n"
												+ "\t$(\"#"+__jscurrid+"SalesItems\").append(cartitem);\n"
												+"cartitem=null;  \n"
												+ " }\n"
												+"\tpU.ps."+__jscurrid+".sortcartitem();\n"
												+"}\n"
												+ " pU.ps."+__jscurrid+".deletecartitem=function(ind)\n"
												+"{\n"
												+"\t//delete item from table \n"
												+ "\t$(\"#"+__jscurrid+"item_\"+ind).remove();\n"
												+ "\t\n"
												+"pU.ps."+__jscurrid+".addcartrow();\n"
												+ "\treturn false;\n"
												+ "\t\n"
												+ "}\n"
												+ " pU.ps."+__jscurrid+".resetform=function()\n"
												+"{\n"
												+ "\t//alert('called');\n"
												+ "   $$('"+__jscurrid+"BatchRefNo').value='';\n"
												+ "   $$('"+__jscurrid+"ANotes').value='';\n"
												+ "\t$(\" .item\",$(\"#"+__jscurrid+"SalesItems\")).remove();\n"
												+ "pU.ps."+__jscurrid+".addcartrow();"
												+"}\n"
												+ " pU.ps."+__jscurrid+".sortcartitem=function()\n"
												+"{\n"
												+"//get number of children in SaleItems\n"
												+ "\tvar obj= $(\"#"+__jscurrid+"SalesItems\").find(\"tr\")\n"
												+ "\tvar len=obj.length;\n"
												+ "\tvar i=1;\n"
												+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
												+ "\t{\n"
												+ "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
												+ "\t}\n"
												+"pU.ps."+__jscurrid+".activerow=$(obj[len-1]);"
												+"}\n"
												+"pU.ps."+__jscurrid+".addcartrow();\n"
											+ "\t\t\t\t  </script> \n");

	 }
	
	// The returned name is also the label passed to logSqlFailure in the save branch.
	@Override
	public String getServletInfo() {
		return "StockIntakeReg_Prod";
	}



}
