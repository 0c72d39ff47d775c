/*
 * Serves one page that either renders a raw material usage entry form or, when rpMode is 4 or 5,
 * stores a submitted usage batch, and every mode ends by passing ReplyMessage to writeOutput. The
 * form's inline script keeps a cart table whose rows are filled from a popup picker. Its Validate
 * function packs each filled row into four newline-separated fields and posts them as ItemsData.
 * The save branch splits those fields back into groups of four. Inside one database transaction it
 * inserts a batch, consumes stock per row and posts a journal per row unless ForProduction is set,
 * and it commits before logging and notifying.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.DoubleCounter;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * Both the plain path and the .jsp path map here; the form built below posts to the .jsp path with
 * rpMode 4, which selects the save branch.
 */
@WebServlet(
    name = "RawM_StockUsageReg", 
    urlPatterns = { "/RawM_StockUsageReg","/RawM_StockUsageReg.jsp"})
public class RawMaterialUsageServlet extends BaseServlet {

	// Dispatches on rpMode: 4 and 5 save a batch, 1 to 3 add nothing, and any other value renders
	// the entry form.
	@Override
    public void renderPage(HttpServletRequest request, HttpServletResponse respons, DbConnector dbObj, SessionSettings session) {
		
		// The session check and the module access check run before any request parsing or output,
		// for every rpMode.
		AppHelper.checkSession(request, respons, session, dbObj);
		AppHelper.checkModuleAccess(request, session, dbObj, "128", true);
		
		/*variables declaration*/
		ResultSetWrapper dbrs;			
		
		String sqlQuery,rp;
		String scriptName = AppHelper.getScriptName(request);
		rp = "";		
		// txn collects the reply markup of the save branch and is only created there, while
		// ReplyMessage collects everything handed to writeOutput.
		StringBuilder txn; 
		StringBuilder ReplyMessage = new StringBuilder(); 
		
		// rpMode drives the switch below; the form fixes it to 4 through writeFormStart, so a
		// normal submission lands in the save branch.
		int rpMode = AppHelper.getIntParam(request, "rpMode") ;
		
		// Modes 1 to 3 break without adding anything, so writeOutput still runs with an empty
		// ReplyMessage.
		switch(rpMode){
			case 1:
			case 2:
			case 3:
								   
			break;
			// Modes 5 and 4 share the save path; everything from settings loading to the reply
			// element sits in one try, so a failure at any step skips the steps after it.
			case 5:
			case 4:
		//BEGIN Executing Transaction	 													
		txn = new StringBuilder(); 	
		try{
			AppHelper.loadRequestSettings(request,dbObj,session);

			// The record limit check runs before parsing and before the transaction opens, so an
			// exception from it reaches the catch blocks below before anything has been written.
			AppHelper.checkRecordLimit2(dbObj, session, "`rawmaterialsused_b`", AppHelper.translate(session,session.getMaterialLabel()) +" "+ AppHelper.translate(session,"Usage")  );														
													
			int ForProduction;
														
			String initItems =  AppHelper.getStringParam(request,"Items");
			// ItemsData holds the newline-joined fields built by the client Validate function,
			// four per cart row: stock id, unit multiplier, quantity, then description and notes
			// joined by a space.
			String SalesItems =  AppHelper.decodeValue(AppHelper.getRequestParam(request,"ItemsData"));			 
			String DateTimeUsed =  AppHelper.getDateTimeParam(request, session,"DateTime"); 
			String  Notes =AppHelper.getStringParam(request,"ANotes");
			String BatchRefNo =AppHelper.getStringParam(request,"BatchRefNo");
			
			// With no reference supplied, one is built from the session-local date as yyyyMMdd, a
			// slash, four random digits, a slash and the user id.
			if(AppHelper.isBlank(BatchRefNo)) BatchRefNo=AppHelper.formatDateWithOffset(session.timeZoneOffset, "yyyyMMdd/")
				     +AppHelper.randomDigits(4)+"/"+session.getUserId()  ;
			
			 ForProduction=0;				
			// ForProduction stays 0 unless the session allows producing products and the request
			// carries the field; the form shows the checkbox only under the same session setting,
			// and a non-zero value suppresses journal posting for every row.
			if( session.getProduceProducts()==1 && AppHelper.isNotNullString(AppHelper.getRequestParam(request,"ForProduction")) ) ForProduction = AppHelper.readIntParam(request, "ForProduction");										
																	
			// The split must yield a multiple of four lines, and each group fills one slot of the
			// three parallel arrays, so eight lines give two rows at indexes 0 and 1.
			String []sitems_ = AppHelper.splitBy("\n", SalesItems);
			int  lensale =AppHelper.arrayLength(sitems_);					
			int sci= 0;					
			String  []pnames=new String[lensale/4];
			double []amounts=new double[lensale/4];																			
			String []ANotes=new String[lensale/4];
			int itemIndex = -1;					
			for(int i=0;i<lensale;i+=4) {
					itemIndex++;																  																			
					pnames[itemIndex]= AppHelper.trimValue(sitems_[i]);//stock item id
					// The second field is the unit multiplier from the row's measure selector;
					// zero becomes 1, as it does on the client, so a zero multiplier never zeroes
					// the amount.
					int qty=AppHelper.parseIntStripped(AppHelper.trimValue(sitems_[i+1]));
					if(qty==0) qty=1;
					// The stored amount is quantity times multiplier: a quantity field of 2.5 with
					// a multiplier of 12 gives 30 base units.
					amounts[itemIndex]=AppHelper.parseDoubleSafe(AppHelper.trimValue(sitems_[i+2]))*qty;				
					ANotes[itemIndex] = AppHelper.trimValue(sitems_[i+3]); 																		
			} //end for   
													
			//Entering into Back-end Database here...
			dbObj.beginTransaction(); //need for transactional storage
													
																								
			//Insert the Batch
			int BatchID  = AppHelper.insertRawMaterialBatch(dbObj, session,0, BatchRefNo, DateTimeUsed, Notes);																																																																						
			// ProductPrice is handed to consumeRawMaterialStock for each row, and its value is
			// then posted as that row's journal amount.
			DoubleCounter ProductPrice = new DoubleCounter(); 						
			String RawMaterialIDs=null;
			int arrlen =AppHelper.arrayLength(pnames);
			for(int i=0;i<arrlen;i++)      							
			{
					 // Each row is consumed against the same BatchID with an empty string as the
					 // sixth argument; the returned id sci names the usage record in the journal
					 // description.
					 sci= AppHelper.consumeRawMaterialStock(dbObj,session,ProductPrice,BatchID,pnames[i],"",amounts[i],ANotes[i]);
					if(RawMaterialIDs==null) RawMaterialIDs=sci+"";
					else RawMaterialIDs+=","+sci;

					  //Register Raw Material Usage with Accounting Engine							
					if( ForProduction==0) AccountingReport.postJournal(request, dbObj, session, sci,18, ProductPrice.getValue(),AppHelper.datePart(DateTimeUsed),AppHelper.translatePlain(session,session.getMaterialLabel())+" "+AppHelper.translatePlain(session,"Usage")+" with ID:"+sci+" ref no:"+BatchRefNo);							  
					// The reset after each row keeps the next row's journal from carrying this
					// row's value.
					ProductPrice.setValue(0); //set back to zero		
				}//end for		 
			    													
				// recordSubmission runs inside the transaction, so it is committed or lost
				// together with the stock rows.
				AppHelper.recordSubmission(request, dbObj, session);	
														
							 
				// A failed commit becomes a ConnectionException, which the generic catch handles,
				// so the log, notification, header and reply element below follow only a
				// successful commit.
				if(!dbObj.commitSafely()) throw new ConnectionException(dbObj.getLastErrors());
				// The activity log and the notification carry the same translated text ending in
				// the batch reference; notification code 30 is passed as a literal.
				AppHelper.logActivity(request, session, dbObj,AppHelper.translatePlain(session,"Registered") +" "+ AppHelper.translatePlain(session,session.getMaterialLabel()) +" "+ AppHelper.translatePlain(session,"usage")+" "+AppHelper.translatePlain(session,"with")+" "+AppHelper.translatePlain(session,"Batch/Ref-No")+":"+BatchRefNo);
				AppHelper.sendNotification(session, dbObj,30,AppHelper.translatePlain(session,"Registered") +" "+ AppHelper.translatePlain(session,session.getMaterialLabel()) +" "+ AppHelper.translatePlain(session,"usage")+" "+AppHelper.translatePlain(session,"with")+" "+AppHelper.translatePlain(session,"Batch/Ref-No")+":"+BatchRefNo);			
																	
				// The reference is escaped here and in each attribute below because it can come
				// straight from the request.
				session.setHeaderBuffer(AppHelper.translate(session,session.getMaterialLabel())+" "+AppHelper.translate(session,"Usage Batch/Ref-No")+": '"+escapeMarkup(BatchRefNo)+"'  "+AppHelper.translate(session,"registered"));	
					//inform receiver of transaction status
					txn.append("<TransactionID ");
					// The element carries the batch reference, a description built from the
					// material label and reference, and the new BatchID in val.
					txn.append("BatchRefNo=\""+escapeMarkup(BatchRefNo)+"\" ");
					 
						txn.append("tdesc=\""+escapeMarkup(session.getMaterialLabel()+" Usage"+" - "+BatchRefNo)+"\" ");						
				
					txn.append("val=\""+BatchID+"\" "); 						
					txn.append(" />");
					// writeStockUnits receives txn after the TransactionID element is closed, so
					// anything it appends follows that element.
					AppHelper.writeStockUnits(dbObj, session, request, txn);																																	 	
				}//end try
				catch(SQLException e){
					// SQL errors are logged with the last query and this servlet's info name; the
					// reply then carries whatever txn held when the error struck, which is empty
					// if it came before the element was written.
					AppHelper.logSqlErrorNamed(dbObj.getLastQuery(), e, session,  getServletInfo());										
			    }
			catch(Exception e)
												{
												// Any other exception, including a failed commit,
												// puts its message in the footer buffer and on
												// dbObj.
												session.setFooterBuffer(e.getMessage());
												dbObj.setErrorMessage(e.getMessage());																				
												} //end other catch										  															  																										  
			//END Executing Transaction
			
			AppHelper.appendReply(ReplyMessage,session,txn.toString());
			// Ends the save branch; control goes to writeOutput with the reply built above.
			break;
			
			// Builds the form fields, the cart table, the totals, the optional production panel
			// and the inline script that drives them, then the account picker and the default
			// controls.
			default:   //render the entry form

				// The options name the post-reset handler, the validator and the print handler
				// defined in the script below, and fix rpMode to 4 so that submitting reaches the
				// save branch.
				AppHelper.writeFormStart(ReplyMessage, session, scriptName,new String[]{"rpMode","4","onpostformreset","pU.ps."+scriptName+".resetform","action","RawM_StockUsageReg.jsp","validator","pU.ps."+scriptName+".Validate","printpophandler","pU.ps."+scriptName+".callprint"});
					
					
				// The checkbox appears only when the session allows producing products, the same
				// condition the save branch checks before reading ForProduction.
				if( session.getProduceProducts()==1) 		
					AppHelper.appendCheckboxField(ReplyMessage, session,"ForProduction", "1","0", false, AppHelper.translate(session,"Used for "+ session.getProductLabel()+"'s Production"),null);
					
				// The date field defaults to the current time in the session's time zone offset.
				AppHelper.appendDateTimeField(ReplyMessage, session, "DateTime",  AppHelper.formatDateTimeLocal(session.timeZoneOffset) , AppHelper.translate(session,"Date/Time Used"),  true );
						
				AppHelper.appendTextInputMaxLengthWithId(ReplyMessage, session, "BatchRefNo", "", AppHelper.translate(session,"Batch / Reference No"),scriptName+"BatchRefNo",25);									
					
				AppHelper.appendTextArea(ReplyMessage, session, "ANotes", "", AppHelper.translate(session,"Remarks"), null, false,new String[]{"maxlength","250","rows","1","id",scriptName+"ANotes"});
				
				
				StringBuilder cTableHTML=new StringBuilder();				
								
				cTableHTML.append("<hr class=\"clear\" width=\"100%\" />");
				cTableHTML.append("<div  class=\"scrolldiv table-responsive\">");
				
				// Every script function below finds the cart through this id; the body starts
				// empty and rows are added only by addcartrow.
				cTableHTML.append("       <table  class=\"table table-condensed table-striped SalesItems\"  id=\""+scriptName+"SalesItems\"  >"); 				              			
					cTableHTML.append("<thead>");
					cTableHTML.append("<tr>");
					
						cTableHTML.append("<th>"+AppHelper.translate(session,"S/N" ));
						cTableHTML.append("</th>");					
						cTableHTML.append("<th>"+AppHelper.translate(session,"Description" ));
						cTableHTML.append("</th>");
						cTableHTML.append("<th>"+AppHelper.translate(session,"Notes" )+"</th>");				
						cTableHTML.append("<th>"+AppHelper.translate(session,"Qty"));
						cTableHTML.append("</th>");
						cTableHTML.append("<th>"+AppHelper.translate(session,"Cost Price"));
						cTableHTML.append("</th>  ");
						cTableHTML.append("<th>"+AppHelper.translate(session,"Amount" ));
						cTableHTML.append("</th>");
						cTableHTML.append("<th></th>");							
						
					cTableHTML.append("</tr>");
					cTableHTML.append("</thead>");
					
					cTableHTML.append("<tbody>");
					
					cTableHTML.append("</tbody>");
										  
				cTableHTML.append("</table>");
				cTableHTML.append("</div>");
				
				cTableHTML.append("<hr class=\"clear\" width=\"100%\" />");
				AppHelper.appendHtml(ReplyMessage,cTableHTML.toString());									
				// Items and ItemsData stay empty until Validate fills them at submission, Items
				// with the row count minus the header and ItemsData with the packed row fields.
				AppHelper.appendHiddenField(ReplyMessage, session, "Items", "",new String[]{"id",scriptName+"Items"});
				AppHelper.appendHiddenField(ReplyMessage, session, "ItemsData", "",new String[]{"id",scriptName+"ItemsData"});
				
				
										
				AppHelper.appendHtml(ReplyMessage,"<div class=\"col-sm-6 padding-lr-20\" >");			
					
					AppHelper.appendHtml(ReplyMessage,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(session,"Value of " + session.getMaterialLabel()+" Used") +"</div>");			
													
					AppHelper.appendHtml(ReplyMessage,"<div class=\"form-group\">");				
															
				// The read-only total is written by calcTotal_Vat and is never typed by the user.
				AppHelper.appendCurrencyInput(ReplyMessage,session,"TotalValue", "0", session.getCurrencyHtmlEntity(), true,scriptName, new String[]{"id",scriptName+"Total","readonly","readonly"});
									
				AppHelper.appendHtml(ReplyMessage,"</div>");							
							
				AppHelper.appendHtml(ReplyMessage,"</div>");
				
														
							// The production panel lets a product's recipe fill several cart rows
							// at once, and it is written only when the session allows producing
							// products.
							if( session.getProduceProducts()==1)
							{
								AppHelper.appendHtml(ReplyMessage,"<div class=\"col-sm-6 padding-lr-20\" >");
							
								AppHelper.appendHtml(ReplyMessage,"<div class=\"form-group no-margin-bottom \">"+AppHelper.translate(session,"Production Requirement Entries")+":</div>");
									 
								AppHelper.writeLabeledFormGroupStart(ReplyMessage, session,  AppHelper.translate(session, session.getProductLabel()));					
				
									// Choosing a product copies its baseqty attribute into the
									// quantity box, so the default quantity is one base batch.
									AppHelper.appendHtml(ReplyMessage,"<select class=\"form-control\" id=\""+scriptName+"ProductionRequirement\" onchange=\"$$('"+scriptName+"QtyP').value=this.options[this.selectedIndex].attributes['baseqty'].value\" >");
									AppHelper.appendHtml(ReplyMessage,"<option value='' baseqty=''></option>");
									// Only requirement rows with a non-empty RIDs list are
									// offered, each joined to its product for name and measure.
									sqlQuery ="SELECT `prodrequirements`.*,`products`.`Name`,`products`.`Measure` FROM `prodrequirements`,`products` where   `products`.`ID`=`prodrequirements`.`ProductID`  && `prodrequirements`.`RIDs`!='' ";
									dbrs=dbObj.query(sqlQuery); 																				
									while(dbrs.next()){
									// Each option stores the product's name, measure, base
									// quantity and comma lists of raw material ids and required
									// quantities as attributes, and addprodrequrement reads them
									// back; every value is escaped.
									AppHelper.appendHtml(ReplyMessage,"<option value='"+escapeMarkup(dbrs.getString("ProductID"))+"'"+"name='"+escapeMarkup(dbrs.getString("Name"))+"'"+"measure='"+escapeMarkup(dbrs.getString("Measure"))+"'"+"baseqty='"+escapeMarkup(dbrs.getString("BaseQty"))+"'"+"rids='"+escapeMarkup(dbrs.getString("RIDs"))+"'"+"rqtys='"+escapeMarkup(dbrs.getString("RQtys"))+"'"+" >"+escapeMarkup(dbrs.getString("Name"))+escapeMarkup(dbrs.getString("Measure"))+"</option>");
									}//end while
									dbrs.refreshRows();
									 
									AppHelper.appendHtml(ReplyMessage,"</select>");
									
								AppHelper.writeFormGroupEnd(ReplyMessage, session);
								
								AppHelper.writeLabeledFormGroupStart(ReplyMessage, session,  AppHelper.translate(session, "Quantity"));
								
									AppHelper.appendHtml(ReplyMessage,"<div class=\"input-group\" >");									
									// QtyP holds the product quantity that addprodrequrement
									// scales the recipe to.
									AppHelper.appendHtml(ReplyMessage,"     <input size=\"3\"   type=\"text\" id=\""+scriptName+"QtyP\"    />");
									AppHelper.appendHtml(ReplyMessage," <input type=\"button\"  class=\"btn btn-default ml10\" value=\""+AppHelper.translate(session, "Add")+"\" onclick=\"pU.ps."+scriptName+".addprodrequrement(); return false;\"  />");
									AppHelper.appendHtml(ReplyMessage,"</div>");
									
								AppHelper.writeFormGroupEnd(ReplyMessage, session);
								 									
								AppHelper.appendHtml(ReplyMessage,"</div>");
							} //end if produceProducts==1
							
				AppHelper.appendHtml(ReplyMessage,"<script type=\"text/javascript\">"); 
				
			
			
			// The popup picker is created only when pU.rawmaterialusagepoppicker is not yet set,
			// so a repeat render reuses the existing one.
			AppHelper.appendHtml(ReplyMessage,"if(!pU[\"rawmaterialusagepoppicker\"])        {"); 
			AppHelper.appendHtml(ReplyMessage,"        pU.createPopupPicker('rawmaterialusagepoppicker','rawmaterialusagepop','RawM_UsageItemsPop.jsp',3,0,null);");
			AppHelper.appendHtml(ReplyMessage,"        }"); 
			
						
				// activerow is the cart row that picker selections fill; showItemSelector and
				// sortcartitem set it, and updatecart and addprodrequrement read it.
				AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".activerow=null;\n");
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".Validate=function()\n");
				AppHelper.appendHtml(ReplyMessage,"{\n");
				AppHelper.appendHtml(ReplyMessage,"	\n");					
				// Validate walks every cart row after the header and builds the text that the
				// server splits into groups of four.
				AppHelper.appendHtml(ReplyMessage,"	var items=  $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n");
				AppHelper.appendHtml(ReplyMessage,"	var len=items.length;\n");
				AppHelper.appendHtml(ReplyMessage,"	var itemsdata=\"\";\n");
				AppHelper.appendHtml(ReplyMessage,"	var i=1;\n");
				AppHelper.appendHtml(ReplyMessage,"	for(i=1;i<len;i++)//i=1 because of the table header it self\n");
				AppHelper.appendHtml(ReplyMessage,"	{\n");
				
				
					AppHelper.appendHtml(ReplyMessage,"		var sitem=$(items[i]).children();\n");
					// Rows with an empty hidden stock id cell, such as the trailing blank row, are
					// skipped.
					AppHelper.appendHtml(ReplyMessage,"      if(sitem[7].innerHTML=='') continue;\n");
					AppHelper.appendHtml(ReplyMessage,"\n");
					
				AppHelper.appendHtml(ReplyMessage,"var qty_m=1;");				
				// The multiplier is the value of the unit selector in the quantity cell; it
				// defaults to 1, and zero is forced to 1, as the server also does.
				AppHelper.appendHtml(ReplyMessage," try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"); 
				AppHelper.appendHtml(ReplyMessage," if(qty_m==0) qty_m=1;");
				AppHelper.appendHtml(ReplyMessage,"\n");			
						//START COLLECT DATA
						AppHelper.appendHtml(ReplyMessage,"		if(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n");
						// Fields are appended in the order the server reads them: stock id,
						// multiplier, quantity input value, then description text and notes.
						AppHelper.appendHtml(ReplyMessage,"		itemsdata+=\"\" + sitem[7].innerHTML+\"\\n\";\n");
					
						
					
					AppHelper.appendHtml(ReplyMessage,"		itemsdata+=\"\" + qty_m+\"\\n\";");
					AppHelper.appendHtml(ReplyMessage,"		itemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n");
					
					// The fourth field ends without a newline because the next row adds its own
					// separator first, so the text has no trailing newline.
					AppHelper.appendHtml(ReplyMessage,"	        itemsdata+=\"\" + sitem.eq(1).children().eq(1)[0].innerHTML +\" \"+$(sitem[2]).children().eq(0).val() + \"\";\n");
					
						//END POINT OF COLLECT DATA
				AppHelper.appendHtml(ReplyMessage,"	}\n");	
				// Items gets the table row count minus the header, which includes the blank
				// trailing row.
				AppHelper.appendHtml(ReplyMessage,"$$('"+scriptName+"Items').value=(len-1);");
				AppHelper.appendHtml(ReplyMessage,"$$('"+scriptName+"ItemsData').value=itemsdata;");
			
				// Validate returns false on an empty cart or when the user declines the
				// confirmation, and returns true only after both checks pass.
				AppHelper.appendHtml(ReplyMessage,"if(itemsdata=='') {alert('"+AppHelper.translate(session,"the cart is empty")+"'); return false;}");				
				AppHelper.appendHtml(ReplyMessage,"if(!confirm('"+AppHelper.translate(session,"About to execute " + session.getMaterialLabel()+" Usage Entry")+"\\n "+AppHelper.translate(session,"SHOULD I CONTINUE")+"?')) return false;\n");
				AppHelper.appendHtml(ReplyMessage,"return true;"); 
				
						
					AppHelper.appendHtml(ReplyMessage,"	\n");
				AppHelper.appendHtml(ReplyMessage,"}\n");					
				// The print handler opens the printer page for the given batch unless pU.isbhtml
				// is set.
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".callprint=function(BatchID,tdesc)\n");//call back for a print operation
				AppHelper.appendHtml(ReplyMessage,"{\n");			
				AppHelper.appendHtml(ReplyMessage,"	if(!pU.isbhtml) pU.load_atag_url(\"RawM_StockUsagePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"); //invoke print prompt
				AppHelper.appendHtml(ReplyMessage,"}\n");
				// Recomputes one row from an element in its cells. When the unit selector gives a
				// non-zero multiplier, the unit cost becomes the multiplier times the initval cost
				// stored by updatecart, and the row total becomes quantity times unit cost. For
				// example, cost 5, multiplier 12 and quantity 2 give a unit cost of 60, a total of
				// 120 and a stock check against 24 units.
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".editQtyPrice=function(ele)\n");
				AppHelper.appendHtml(ReplyMessage,"{\n");
				
					AppHelper.appendHtml(ReplyMessage," var  actrowc=$(ele).parent().parent().children('td');\n");					
					AppHelper.appendHtml(ReplyMessage," var tqty=filter($(actrowc[3]).children().eq(0).val());");				
					AppHelper.appendHtml(ReplyMessage," var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}");
					AppHelper.appendHtml(ReplyMessage," if(isNaN(qty_m)) qty_m=0;");
					AppHelper.appendHtml(ReplyMessage," if(qty_m!=0){");
						AppHelper.appendHtml(ReplyMessage,"actrowc[4].innerHTML=format(qty_m*filter($(actrowc[4]).attr('initval')));");
					AppHelper.appendHtml(ReplyMessage,"}\n");
					AppHelper.appendHtml(ReplyMessage,"   actrowc[5].innerHTML= format( tqty*filter(actrowc[4].innerHTML)) ;//Total\n");
					AppHelper.appendHtml(ReplyMessage,"tqty=tqty*qty_m;");
					// The stock warning fires only for rows marked filled in cell 10, and it only
					// shows an alert without stopping submission.
					AppHelper.appendHtml(ReplyMessage," if(actrowc[10].innerHTML=='1' &&  tqty > filter(actrowc[8].innerHTML)){ alert('"+AppHelper.translate(session,"Units In Stock") +": '+actrowc[8].innerHTML+' "+AppHelper.translate(session,"of stock item")+": '+unescape(actrowc.eq(1).children().eq(1).text())+' \\n"+AppHelper.translate(session,"is lesser than the specified  Qty") +": '+tqty+'\\n "+AppHelper.translate(session,"This transaction may not execute")+"!'); }\n");	
					
			// Each edit refreshes the grand total.
			AppHelper.appendHtml(ReplyMessage,"	pU.ps."+scriptName+".calcTotal_Vat(true);\n");

			
				AppHelper.appendHtml(ReplyMessage,"};\n");
				
				// Sums the total cell of every row after the header, writes the sum to the Total
				// field, then rewrites that field in formatted form.
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".calcTotal_Vat=function(fromblur)\n");
				AppHelper.appendHtml(ReplyMessage,"{\n");
				AppHelper.appendHtml(ReplyMessage,"	var obj= $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n");
				AppHelper.appendHtml(ReplyMessage,"	var len=obj.length;\n");
				AppHelper.appendHtml(ReplyMessage,"	var i=1;");
				AppHelper.appendHtml(ReplyMessage," var Amount=0;\n");
				
				AppHelper.appendHtml(ReplyMessage,"	for(i=1;i<len;i++)//i=1 because of the tble header it self\n");
				AppHelper.appendHtml(ReplyMessage,"	{\n");
				
				
					AppHelper.appendHtml(ReplyMessage,"		Amount+=(1*filter($(obj[i]).children()[5].innerHTML));\n");
					
				
				AppHelper.appendHtml(ReplyMessage,"	}\n");
				
					AppHelper.appendHtml(ReplyMessage,"  $$('"+scriptName+"Total').value=Amount;\n");
					
					AppHelper.appendHtml(ReplyMessage,"$$('"+scriptName+"Total').value=format($$$('"+scriptName+"Total'));");
					
				AppHelper.appendHtml(ReplyMessage,"};\n");

			// Makes the clicked row active, clears the picker's second filter and fires keyup so
			// the list is unfiltered, then opens the picker on the row's hidden input, whose
			// popupcallback attribute names updatecart.
			AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".showItemSelector=function(td)\n");
			AppHelper.appendHtml(ReplyMessage,"{\n");
			AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".activerow=$(td).parent();");
			AppHelper.appendHtml(ReplyMessage,"pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).val('').keyup();");
			AppHelper.appendHtml(ReplyMessage,"pU.rawmaterialusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));");			
			AppHelper.appendHtml(ReplyMessage,"pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).focus();");
			AppHelper.appendHtml(ReplyMessage,"};\n");
		

		// Expands the selected product's recipe into cart rows. The ratio is the requested
		// quantity over the base quantity, and each raw material quantity is the ratio times its
		// required quantity, rounded to two decimals. For example, base 10 and requested 25 give
		// 2.5, so a required 4 becomes 10.00.
		AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".addprodrequrement=function()");
		AppHelper.appendHtml(ReplyMessage,"{\n");
		AppHelper.appendHtml(ReplyMessage,"    var sele=$$('"+scriptName+"ProductionRequirement'); ");
		AppHelper.appendHtml(ReplyMessage,"   var qty=$$$('"+scriptName+"QtyP'); ");
		// Nothing happens without a selected product or with an empty or zero quantity.
		AppHelper.appendHtml(ReplyMessage," if(sele.value=='' || qty=='' || qty==0) return false;");
		AppHelper.appendHtml(ReplyMessage,"var name= sele.options[sele.selectedIndex].attributes['name'].value;");
		AppHelper.appendHtml(ReplyMessage,"var measure= sele.options[sele.selectedIndex].attributes['measure'].value;");				
		AppHelper.appendHtml(ReplyMessage,"var baseqty= sele.options[sele.selectedIndex].attributes['baseqty'].value;");
		AppHelper.appendHtml(ReplyMessage,"var rids= sele.options[sele.selectedIndex].attributes['rids'].value;");
		AppHelper.appendHtml(ReplyMessage,"var rqtys= sele.options[sele.selectedIndex].attributes['rqtys'].value;");
				AppHelper.appendHtml(ReplyMessage,"       var rids_=rids.split(',');\n");
				AppHelper.appendHtml(ReplyMessage,"       var rqtys_=rqtys.split(',');\n");
				AppHelper.appendHtml(ReplyMessage,"       var $len=rids_.length;\n");
				AppHelper.appendHtml(ReplyMessage,"       var $i;\n");
				AppHelper.appendHtml(ReplyMessage,"      var ratio=qty/baseqty;\n");
				AppHelper.appendHtml(ReplyMessage,"      for($i=0;$i<$len;$i++)\n");
				AppHelper.appendHtml(ReplyMessage,"      {\n");
				
					// The quantity is written into the active blank row before updatecart fills
					// it, and aqty_ele keeps pointing at that row after updatecart moves activerow
					// to a new blank row.
					AppHelper.appendHtml(ReplyMessage," var aqty_ele=pU.ps."+scriptName+".activerow.children('td').eq(3).children().eq(0);");
					AppHelper.appendHtml(ReplyMessage,"aqty_ele.val(todecimal(ratio*rqtys_[$i],2));");
					// Picker rows are matched by the class RID__ plus the raw material id; when an
					// id has no match, no cart row is filled for it.
					AppHelper.appendHtml(ReplyMessage,"          var item=$('tr.RID__'+rids_[$i],$('#rawmaterialusagepopcontents'));");
					AppHelper.appendHtml(ReplyMessage,"if(item.length>0) ");
					AppHelper.appendHtml(ReplyMessage,"{");
					AppHelper.appendHtml(ReplyMessage,"var ind=0;");
					AppHelper.appendHtml(ReplyMessage," if(item.length>1){");
					// When several picker rows match, the first whose third cell has text is used;
					// otherwise the first match is used.
					AppHelper.appendHtml(ReplyMessage,"for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}");
					AppHelper.appendHtml(ReplyMessage,"}");
					AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".updatecart(null,item.eq(ind));");
					AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".editQtyPrice(aqty_ele);");
					AppHelper.appendHtml(ReplyMessage,"} ");
					
		
				AppHelper.appendHtml(ReplyMessage,"      }\n");					
		// The remarks field collects one phrase per added product, starting with For: and then
		// separated by commas.
		AppHelper.appendHtml(ReplyMessage,"if($$$('"+scriptName+"ANotes')=='') $$('"+scriptName+"ANotes').value='For: '+qty+measure+' of '+name; ");
		AppHelper.appendHtml(ReplyMessage," else $$('"+scriptName+"ANotes').value+=', '+qty+measure+' of '+name; ");				
			
		AppHelper.appendHtml(ReplyMessage," return false;");
		AppHelper.appendHtml(ReplyMessage,"}\n");
	
		
		// Shows the base measure m in the quantity cell's span. When mc lists conversions as
		// factor_name pairs separated by commas, the span is replaced by a selector whose option
		// values are cumulative products; for example, mc 12_box,10_carton gives values 1, 12 and
		// 120.
		AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".showmeasurecscaled=function(active_element,m,mc)\n");
		AppHelper.appendHtml(ReplyMessage,"{\n");
		
			
		AppHelper.appendHtml(ReplyMessage,"active_element.text(m);        ");
			AppHelper.appendHtml(ReplyMessage,"if(mc!=''){");
			AppHelper.appendHtml(ReplyMessage,"var MeasureC=mc.split(',');\n");
			AppHelper.appendHtml(ReplyMessage,"var  sele=\"<select style='max-width: 50px;' onchange='pU.ps."+scriptName+".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"); 
			AppHelper.appendHtml(ReplyMessage," var qtym=1;");
			AppHelper.appendHtml(ReplyMessage,"for(i=0;i<MeasureC.length;i++)\n");
			AppHelper.appendHtml(ReplyMessage,"{");
			
			AppHelper.appendHtml(ReplyMessage,"var it=MeasureC[i].split('_');");
			AppHelper.appendHtml(ReplyMessage,"qtym*=it[0];");
			AppHelper.appendHtml(ReplyMessage,"sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;");
			
			AppHelper.appendHtml(ReplyMessage,"}");
			
			AppHelper.appendHtml(ReplyMessage,"sele+='<select>';");
			AppHelper.appendHtml(ReplyMessage,"active_element.html(sele);");
			AppHelper.appendHtml(ReplyMessage,"}");
		
		AppHelper.appendHtml(ReplyMessage,"}\n");
		
		
		
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".updatecart=function(active_element,tr_)\n");//Callback once an item is selected
				AppHelper.appendHtml(ReplyMessage,"{\n");
				AppHelper.appendHtml(ReplyMessage,"var tr=$(tr_);");
					AppHelper.appendHtml(ReplyMessage,"	//update object\n");
					// Copies the picked row into the active cart row: the id goes to cell 7, the
					// name and warehouse to the description span, the cost to cell 4 and its
					// initval attribute, and the units in stock to cell 8, while the measures go
					// through showmeasurecscaled.
					AppHelper.appendHtml(ReplyMessage," var actrowc=pU.ps."+scriptName+".activerow.children('td');\n");
					AppHelper.appendHtml(ReplyMessage," var datarowc=tr.children('td');\n");
					
					// The quantity input becomes required once an item is chosen.
					AppHelper.appendHtml(ReplyMessage,"$(actrowc[3]).children().eq(0).attr('required','required');\n");
					AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n");

					AppHelper.appendHtml(ReplyMessage," actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML+' / '+datarowc[3].innerHTML;//Description/Warehouse\n");
					AppHelper.appendHtml(ReplyMessage," actrowc[4].innerHTML=datarowc[5].innerHTML;//Cost Price\n");
					AppHelper.appendHtml(ReplyMessage," $(actrowc[4]).attr('initval',actrowc[4].innerHTML);");					
					AppHelper.appendHtml(ReplyMessage," actrowc[7].innerHTML=datarowc[0].innerHTML;//Service/StockID\n");
					AppHelper.appendHtml(ReplyMessage,"");
					AppHelper.appendHtml(ReplyMessage," actrowc[8].innerHTML=datarowc[2].innerHTML;//UnistInStock\n");
					// Setting cell 10 to 1 marks the row as filled, which enables the stock
					// warning in editQtyPrice.
					AppHelper.appendHtml(ReplyMessage," actrowc[10].innerHTML=1;//updated\n");
					AppHelper.appendHtml(ReplyMessage,"actrowc=datarowc=null;\n");
					// Filling a row triggers addcartrow, so a new blank row follows it.
					AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".addcartrow();");
				
				AppHelper.appendHtml(ReplyMessage,"}\n");
				// Appends a blank row only when the table has just the header or the last row
				// already has a stock id, so at most one blank row trails; in every case
				// sortcartitem then renumbers.
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".addcartrow=function()\n");
				AppHelper.appendHtml(ReplyMessage,"{\n");				
				AppHelper.appendHtml(ReplyMessage,"	//alert('add cartrow called');\n");
				AppHelper.appendHtml(ReplyMessage,"	var len= $(\"#"+scriptName+"SalesItems\").find(\"tr\").length;\n");
				AppHelper.appendHtml(ReplyMessage,"var textval='1';\n");					
				AppHelper.appendHtml(ReplyMessage,"if(len>1) try{textval= $(\"#"+scriptName+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(7).text();}catch(exception){}\n");
				
				AppHelper.appendHtml(ReplyMessage,"if( textval!=''){");
				AppHelper.appendHtml(ReplyMessage,"	\n");								
											
				AppHelper.appendHtml(ReplyMessage," var rowlen=0;");
				// rowlen continues from the hidden counter of the last row rather than from the
				// row count, so ids stay unique after deletions; a last counter of 3 gives item_4
				// even if only two rows remain.
				AppHelper.appendHtml(ReplyMessage," try{rowlen=1*$(\"#"+scriptName+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n");//get id for non-sorted items
				AppHelper.appendHtml(ReplyMessage,"  rowlen+=1;");				
				
				AppHelper.appendHtml(ReplyMessage,"	\n");
				AppHelper.appendHtml(ReplyMessage,"	//construct object\n");
				
				// Columns by index: 0 S/N, 1 description with the hidden picker input, 2 notes, 3
				// quantity input and measure span, 4 unit cost, 5 total, 6 delete link, then
				// hidden 7 stock id, 8 units in stock, 9 row counter and 10 filled flag.
				AppHelper.appendHtml(ReplyMessage," var cartitemid='"+scriptName+"item_'+rowlen;");
				AppHelper.appendHtml(ReplyMessage," var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n");
				
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td>'+len+'</td>';//S/N\n");//S/N
					
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td class=\"link \" onclick=\"pU.ps."+scriptName+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptName+".updatecart\"/><span>"+AppHelper.translate(session, "Click to select an item")+"</span></td>';//Description\n");
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td class=\" \" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n");
					
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td class=\" \" ><input class=\"inlineeditor2\" value=\"\" errmsg=\"Enter the quantity\" onchange=\"pU.ps."+scriptName+".editQtyPrice(this)\"/><span></span></td>';//Qty\n");
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td></td>';//UnitCostPrice\n");					
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td></td>';//Total\n");
					
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td><a  onclick=\"pU.ps."+scriptName+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n");//Delete
					
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td class=\"hide\"></td>';//Service/StockID\n");
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n");					
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n");					
					AppHelper.appendHtml(ReplyMessage," cartitem +='<td class=\"hide\">0</td>';//empty record\n");
				AppHelper.appendHtml(ReplyMessage," cartitem +='</tr>';	\n");
				AppHelper.appendHtml(ReplyMessage,"	//inject into table object\n");
				AppHelper.appendHtml(ReplyMessage,"	$(\"#"+scriptName+"SalesItems\").append(cartitem);\n");
				AppHelper.appendHtml(ReplyMessage,"cartitem=null;  \n");
				AppHelper.appendHtml(ReplyMessage," }\n");
				AppHelper.appendHtml(ReplyMessage,"	pU.ps."+scriptName+".sortcartitem();\n");				
				AppHelper.appendHtml(ReplyMessage,"}\n");							
				// Removes the row by its counter id, then calls addcartrow, which keeps a blank
				// row and renumbers.
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".deletecartitem=function(ind)\n");
				AppHelper.appendHtml(ReplyMessage,"{\n");							
					AppHelper.appendHtml(ReplyMessage,"	//delete item from table \n");										
					AppHelper.appendHtml(ReplyMessage,"	$(\"#"+scriptName+"item_\"+ind).remove();\n");
					AppHelper.appendHtml(ReplyMessage,"	\n"); 
					
					AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".addcartrow();\n");
					
					AppHelper.appendHtml(ReplyMessage,"	return false;\n");					
					AppHelper.appendHtml(ReplyMessage,"	\n");
				AppHelper.appendHtml(ReplyMessage,"}\n");					
				// Runs after a post: clears the reference and the remarks, removes every item row,
				// then adds a fresh blank row.
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".resetform=function()\n");
				AppHelper.appendHtml(ReplyMessage,"{\n");
					AppHelper.appendHtml(ReplyMessage,"	//alert('called');\n");
					AppHelper.appendHtml(ReplyMessage,"   $$('"+scriptName+"BatchRefNo').value='';\n");
					AppHelper.appendHtml(ReplyMessage,"   $$('"+scriptName+"ANotes').value='';\n");										
					AppHelper.appendHtml(ReplyMessage,"	$(\" .item\",$(\"#"+scriptName+"SalesItems\")).remove();\n");

					AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".addcartrow();");
				AppHelper.appendHtml(ReplyMessage,"}\n");				
				// Rewrites the S/N column as 1, 2 and so on in table order, then makes the last
				// row active, which is the blank row when one exists.
				AppHelper.appendHtml(ReplyMessage," pU.ps."+scriptName+".sortcartitem=function()\n");
				AppHelper.appendHtml(ReplyMessage,"{\n");
					AppHelper.appendHtml(ReplyMessage,"//get number of children in SaleItems\n");
					AppHelper.appendHtml(ReplyMessage,"	var obj= $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n");
					AppHelper.appendHtml(ReplyMessage,"	var len=obj.length;\n");
					AppHelper.appendHtml(ReplyMessage,"	var i=1;\n");
					AppHelper.appendHtml(ReplyMessage,"	for(i=1;i<len;i++)//i=1 because of the tble header it self\n");
					AppHelper.appendHtml(ReplyMessage,"	{\n");
						AppHelper.appendHtml(ReplyMessage,"		$(obj[i]).children()[0].innerHTML=(i);\n");
					AppHelper.appendHtml(ReplyMessage,"	}\n");
					
					AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".activerow=$(obj[len-1]);");
				AppHelper.appendHtml(ReplyMessage,"}\n");				
				// Called once at load so the empty table starts with one blank row.
				AppHelper.appendHtml(ReplyMessage,"pU.ps."+scriptName+".addcartrow();\n");						
				
				AppHelper.appendHtml(ReplyMessage,"				  </script> \n");
				
				 
				
				
				// The account picker gets the same code 18 that the save branch passes when
				// posting journals.
				AccountingReport.writeAccountPicker(ReplyMessage, session, dbObj, scriptName, 18) ;
				AppHelper.writeDefaultControls(ReplyMessage, session, scriptName);
				 
			break;						
			} //end switching
				
			// Runs for every rpMode, including modes 1 to 3 with an empty reply.
			AppHelper.writeOutput(request, respons, dbObj, session, AppHelper.translate(session,"Register " + session.getMaterialLabel()+"s Usage"),ReplyMessage,rpMode);
    			
    } //end method renderPage   
	
	// Replaces the five markup-significant characters with entities and returns null for null; a<b
	// & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	private static String escapeMarkup(String value) {
		if (value == null) return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public String getServletInfo() {
		// The name matches the servlet name and is passed along when SQL errors are logged.
		return "RawM_StockUsageReg";
	}
} //end class servlet
