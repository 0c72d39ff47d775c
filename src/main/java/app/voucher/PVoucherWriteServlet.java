/*
 * Registers payment vouchers and renders the form used to enter them. Modes 4 and 5 validate the
 * posted fields and insert a `pvoucher` row. They then adjust the bank, supplier or customer
 * balance it touches, post a journal, log and notify, and may queue an email. Any mode other than
 * 1 to 5 renders the entry form, whose hidden rpMode of 4 routes the submit back into the save
 * branch. When a caller sets the TransactionCommit request attribute to false, the save joins that
 * caller's transaction. It skips begin and commit, reports NewPVoucherID and TransactionSuccess
 * through request attributes, and rethrows errors instead of reporting them.
 */
package app.voucher;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web.EmailTransactionServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DetachedRequest;
import app.web2.MailSender;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.TreeMap;

/**
 * Binds both the plain path and the `.jsp` path to this servlet.
 */
@WebServlet(
		name = "PVoucher_Write",
		urlPatterns = {"/PVoucher_Write", "/PVoucher_Write.jsp"}
)
public class PVoucherWriteServlet extends BaseServlet {

	public PVoucherWriteServlet() {
	}

	// Dispatches on rpMode and always finishes through writeOutput, so modes 1 to 3 produce a page
	// with an empty body.
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

		// Session and module access are checked before any parameter is read or any row is
		// written.
		AppHelper.checkSession(request,response,settings,db);
		AppHelper.checkModuleAccess(request, settings, db,"157", true);

		String scriptName=AppHelper.getScriptName(request);
			StringBuilder pageHtml=new StringBuilder();
			int rpMode= AppHelper.getIntParamValue(request,"rpMode");
			switch (rpMode){
				case 1:
				case 2:
				case 3:
					break;
				case 4:
				case 5:
					StringBuilder tb=new StringBuilder();
					// Standalone mode is the default; only an explicit TransactionCommit attribute
					// switches to embedded mode, where the caller owns the transaction.
					boolean commit =true;
					if(AppHelper.isPresent(request.getAttribute("TransactionCommit"))){
						commit=AppHelper.isTrueValue(request.getAttribute("TransactionCommit"));
					}
					try
					{
						if(commit)
							AppHelper.prepareRequest(request, db,settings);
						// Rejects the save before any validation if the `pvoucher` record limit
						// check fails.
						AppHelper.checkRecordLimit2(db,settings,"`pvoucher`",AppHelper.translate(settings,"Payment")+" "+ AppHelper.translate(settings,"Voucher"));
						String fld;
						String Date= AppHelper.getDateValue(request,settings,"Date");
						int Mode= AppHelper.readIntParam(request,"Mode");
						double _Amount= AppHelper.readDoubleParam(request,"Amount");
						int Currency= AppHelper.readIntParam(request,"Currency");
						// Tests the raw parameter rather than the parsed Currency value, so an
						// absent field is rejected.
						if(AppHelper.isEmptyValue(request.getParameter("Currency")))
							throw new ConnectionException("Transaction Currency  not provided");
						String Purpose= AppHelper.readLimitedParam(request,"Purpose",250);
						int _SuppID;
						_SuppID = AppHelper.readIntParam(request,"SupplierID");
						// The customer id is read under whatever column name the settings supply,
						// and an empty value becomes "0" so it parses as no customer.
						String _custID= AppHelper.readStringParam(request,settings.getPickerIdColumn());
						if(AppHelper.isEmptyText(_custID))
							_custID="0";
						// Ids longer than three characters that start with "OF" are offline ids,
						// resolved to the server `ID` through `OF_ID`; exactly one match is
						// required. For example, "OF17" becomes the `ID` of the single row whose
						// `OF_ID` is "OF17".
						if(_custID.length()>3&&_custID.substring(0,2).equals("OF"))
						{
							ResultSetWrapper rs= db.query( "select `ID` from `"+settings.getPickerTable()+"` where `OF_ID`='"+_custID+"'");
							if(rs.getRowCount()!=1)
								throw new ConnectionException(AppHelper.translate(settings,"Could not find")+" "+AppHelper.translate(settings,settings.getCustomerLabel())+" "+ AppHelper.translate(settings,"with specified offline")+" ID:"+_custID+" "+ AppHelper.translate(settings,"try sync later"));

							rs.next();
							_custID=  rs.getString("ID");
							rs.refreshRows();
						}
						int _CustID = AppHelper.parseIntOrZero(_custID);
						// ReceiverType keeps only one party. 0 keeps the supplier, 2 clears both,
						// and 1 or any other value keeps the customer. For example, type 1 with
						// SupplierID 5 and customer 7 leaves _SuppID 0 and _CustID 7.
						int ReceiverType= AppHelper.readIntParam(request,"ReceiverType");
						if(ReceiverType==0)
							_CustID=0;
						else
							_SuppID=0;
						if(ReceiverType==2)
						{
							_CustID=_SuppID=0;
						}
						// A supplier or customer must remain unless the receiver is "others" (type
						// 2).
						if(_CustID==0&&_SuppID==0&&ReceiverType!=2)
							throw new ConnectionException("Select  the "+settings.getSupplierLabel()+" or "+settings.getCustomerLabel());
						String Receiver= AppHelper.readStringParam(request,"Receiver");
						String PaymentMadeBy= AppHelper.readStringParam(request,"PaymentMadeBy");
						String BankInfo= AppHelper.readStringParam(request,"BankInfo");
						int BankID= AppHelper.readIntParam(request,"BankAccID");
						String CategoryID= AppHelper.readStringParam(request,"CategoryID");
						String SubCategoryID= AppHelper.readStringParam(request,"SubCategoryID");

						// A subcategory survives only alongside a category; otherwise both become
						// "0". Both values are later written unquoted into the SQL.
						if(AppHelper.isEmptyText(SubCategoryID)&&AppHelper.hasText(CategoryID)){CategoryID="0";SubCategoryID="0";}
						if(AppHelper.isEmptyText(CategoryID)){CategoryID="0";SubCategoryID="0";}
						// Zero and negative amounts are rejected along with missing ones.
						if(AppHelper.isEmptyValue(_Amount)||_Amount<=0)
							throw new ConnectionException("Amount not provided");
						// Any non-cash mode (bank transfer or cheque on the form) needs a bank
						// account.
						if(Mode!=0) {
							if(BankID==0)
								throw new ConnectionException("Bank Account not provided");
						}
						float ToGCRate;
						// The rate converts the voucher amount for the journal and for supplier
						// and customer balances; the bank balance uses the unconverted amount.
						ToGCRate= AppHelper.getToGcRate(request,settings,Currency);
						if(AppHelper.isEmptyText(Purpose))
							throw new ConnectionException("Purpose not provided");
						if(AppHelper.isEmptyText(Receiver))
							throw new ConnectionException("Receiver not provided");
						if(AppHelper.isEmptyText(PaymentMadeBy))
							throw new ConnectionException("Payment Made By not provided");

						// The transaction opens only after every validation above has passed, so
						// validation failures never leave one open.
						if(commit)
							db.beginTransaction();
						// With auto-approval on, the voucher is stored approved, stamped with the
						// current user and the UTC time; otherwise those columns are NULL.
						boolean AutoApprove=settings.getSettingInt("PVoucherAutoApproved")==1;
						String StatusV=AutoApprove?"1":"0";
						String SApprovedBy=AutoApprove?"'"+settings.getUserId()+"'":"NULL";
						String SDateApprovedF=AutoApprove?"UTC_TIMESTAMP()":"NULL";
						String RegDateF="UTC_TIMESTAMP()";
						// PatchSeconds moves the registration time one second later and is
						// removed, so it affects only this one insert.
						if(AppHelper.isPresent(request.getAttribute("PatchSeconds"))){
							RegDateF="ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
							request.removeAttribute("PatchSeconds");
						}

						// Both registration columns take the same expression, so they hold the
						// same time.
						fld="`SupplierID`='"+_SuppID+"'"+",`"+settings.getPickerIdColumn()+"`='"+_CustID+"'"+",`Date`='"+Date+"'"+",`Purpose`='"+Purpose+"'"+",`Receiver`='"+Receiver+"'"+",`PaymentMadeBy`='"+PaymentMadeBy+"'"+",`Mode`='"+Mode+"'"+",`BankInfo`='"+BankInfo+"'"+",`Currency`='"+Currency+"'"+",`Amount`='"+_Amount+"'"+",`UserID`='"+settings.getUserId()+"'"+",`LocationID`='"+settings.getLocationId()+"'"+",`ToGCRate`='"+ToGCRate+"'"+",`CategoryID`="+CategoryID+""+",`SubCategoryID`="+SubCategoryID+""+",`DateRegistered`="+RegDateF+",`DateRegistered_`="+RegDateF+",`Approved`="+StatusV+",`ApprovedBy`="+SApprovedBy+",`DateApproved`="+SDateApprovedF;
						// The id comes from seq_next_val in the insert and is read back as PayID
						// for every later update, journal, log and email.
						db.executeUpdate("insert into `pvoucher` set "+" `ID`=seq_next_val('pvoucher') "+","+fld);
						int PayID=db.getLastSequenceInsertId();
						ResultSetWrapper rs;
						int CGLAm=0;
						// Reads the party's ledger account ids (CGLAM or SGLAM); each stays 0 when
						// that party was cleared by ReceiverType.
						if(_CustID>0)
						{
							rs= db.query(" select `ID`,`CGLAM` from `"+settings.getPickerTable()+"`  where  `ID`='"+_CustID+"'");

							if(!rs.next())
								throw new ConnectionException(settings.getCustomerLabel()+" "+ AppHelper.translate(settings,"not found")+ AppHelper.translate(settings,"for")+" ID:"+_CustID);
							CGLAm=rs.getInt("CGLAM");
						}

						int SGLAm=0;
						double amount;
						if(_SuppID>0)
						{
							rs= db.query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='"+_SuppID+"'");
							if(!rs.next())
								throw new ConnectionException(settings.getSupplierLabel()+" "+ AppHelper.translate(settings,"not found")+ AppHelper.translate(settings,"for")+" ID:"+_SuppID);
							SGLAm = rs.getInt("SGLAM");
						}

						int BGLAm=0;
						// The bank account is read and debited only for non-cash modes, so BGLAm
						// stays 0 for cash.
						if(Mode!=0)
						{
							int _BCurrency=0;
							int  BLTID=0,BLTType=0;
							double BCurrentBal=0;

							rs= db.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='"+BankID+"'");
							if(!rs.next())
								throw new ConnectionException(AppHelper.translate(settings,"Bank Account")+" "+ AppHelper.translate(settings,"not found")+ AppHelper.translate(settings,"for")+" ID:"+BankID);
							BGLAm =rs.getInt("GLAM");
							_BCurrency =  rs.getInt("Currency");
							// Stores the post-payment balance on the voucher. For example, a
							// balance of 500.00 and an amount of 120 give 380.00. The SQL update
							// subtracts independently of this read value.
							BCurrentBal=rs.getRoundedDouble("CurrentBal")-_Amount;
							BLTID = rs.getInt("BLTID");
							BLTType = rs.getInt("BLTType");
							// The bank account's currency must equal the transaction currency
							// because its balance is reduced by the raw amount.
							if(_BCurrency!=Currency)
								throw new ConnectionException(AppHelper.translate(settings,"Transaction  Currency")+": "+Currency+" "+ AppHelper.translate(settings,"is Different from the Specified Bank Account Currency")+": "+_BCurrency+"");
							// The bank row's last-transaction pointer moves to this voucher, after
							// its previous BLTID and BLTType were captured above for storage on
							// the voucher.
							db.executeUpdate( "update `bankacc` set `CurrentBal`=`CurrentBal`-'"+_Amount+"', `BLTID`="+PayID+",`BLTType`='"+10+"'"+"   where  `ID`='"+BankID+"'");
							fld="`BLTID`='"+BLTID+"'"+",`BLTType`='"+BLTType+"' "+",`BankAccID` ="+BankID+""+",`BCurrentBal`='"+BCurrentBal+"'";
							db.executeUpdate( "update `pvoucher` set "+fld+"  where  `ID`="+PayID+"");
						}
						// The journal type is 13 for cash and 14 otherwise. Ledger account ids
						// found above are placed on the request before postJournal receives it.
						// The posted amount is converted, so 100 at a rate of 1.5 posts 150.
						if(ReceiverType== 0){ // supplier // accounts are posted
							if(BGLAm>0)request.setAttribute("DiC_14_Man",BGLAm);
							if(SGLAm>0)
							{
								request.setAttribute("DiD_13_Man",SGLAm);
								request.setAttribute("DiD_14_Man",SGLAm);
							}
							AccountingReport.postJournal(request,db,settings,PayID,Mode==0?13:14,_Amount*ToGCRate,Date,AppHelper.translateWord(settings,"Payment")+" "+AppHelper.translateWord(settings,"Voucher")+" "+AppHelper.translateWord(settings,"with")+" ID:"+PayID+" Name:"+Receiver);
						}
						else if(ReceiverType== 1){ // customer // accounts are posted
							// The same pattern with journal types 27 and 28 and the customer's
							// ledger account.
							if(BGLAm>0)request.setAttribute("DiC_28_Man",BGLAm);
							if(CGLAm>0)
							{
								request.setAttribute("DiD_27_Man",CGLAm);
								request.setAttribute("DiD_28_Man",CGLAm);
							}
							AccountingReport.postJournal(request,db,settings,PayID,Mode==0?27:28,_Amount*ToGCRate,Date,AppHelper.translateWord(settings,"Payment")+" "+AppHelper.translateWord(settings,"Voucher")+" "+AppHelper.translateWord(settings,"with")+" ID:"+PayID+" Name:"+Receiver);
						}
						else if(ReceiverType== 2){ // others  // accounts are posted
							// Only the bank side has a ledger override here, because no supplier
							// or customer account exists for type 2.
							if(BGLAm>0)request.setAttribute("DiC_40_Man",BGLAm);
							AccountingReport.postJournal(request,db,settings,PayID,Mode==0?39:40,_Amount*ToGCRate,Date,AppHelper.translateWord(settings,"Payment")+" "+AppHelper.translateWord(settings,"Voucher")+" "+AppHelper.translateWord(settings,"with")+" ID:"+PayID+" Name:"+Receiver);
						}
						String receiverEmail="";
						if(ReceiverType== 0)
						{
							double SCurrentBal;
							int SLTID,SLTType;
							// The supplier is read again to get its balance, last-transaction
							// pointer and email.
							rs= db.query(" select `ID`,`SCurrentBal`,`SLTID`,`SLTType`,`Email` from `suppliers`  where  `ID`='"+_SuppID+"'");
							if(!rs.next())
								throw new ConnectionException( settings.getSupplierLabel()+" "+ AppHelper.translate(settings,"not found")+ AppHelper.translate(settings,"for")+" ID:"+_SuppID);
							receiverEmail=rs.getString("Email");

							// The supplier balance drops by the converted amount; a balance of
							// 1000 and 100 at rate 1.5 give 850. The previous SLTID and SLTType
							// are then saved on the voucher.
							amount=_Amount*ToGCRate;SCurrentBal=rs.getRoundedDouble("SCurrentBal")-amount;SLTID  =rs.getInt("SLTID");SLTType=rs.getInt("SLTType");
							db.executeUpdate( "update `suppliers` set `SCurrentBal`=`SCurrentBal`-'"+amount+"', `SLTID`="+PayID+",`SLTType`='"+10+"'"+"   where  `ID`='"+_SuppID+"'");

							fld="`SLTID`='"+SLTID+"'"+",`SLTType`='"+SLTType+"' "+",`SCurrentBal`='"+SCurrentBal+"'";
							db.executeUpdate( "update `pvoucher` set "+fld+"  where  `ID`="+PayID+"");
							// When the payment came from a stock intake batch, the batch is linked
							// to this voucher and its PaidAmount is set to the unconverted amount.
							if(AppHelper.hasText(AppHelper.getRequestText(request,"PSI_BatchID"))){//update stock purchase info if paying from stockintake
								int PSIBatchID=AppHelper.readIntParam(request,"PSI_BatchID");
								db.executeUpdate( "UPDATE `stockintakes_b` SET `PaidAmount` = '"+_Amount+"'"+" ,`PVoucherID` = '"+PayID+"'"+" WHERE `ID_` ="+PSIBatchID+"  " );
							}
							// The same linking for a raw material intake batch.
							if(AppHelper.hasText(AppHelper.getRequestText(request,"RSI_BatchID"))){//update stock purchase info if paying from stockintake
								int PSIBatchID=AppHelper.readIntParam(request,"RSI_BatchID");
								db.executeUpdate( "UPDATE `stockintakes_rawm_b` SET `PaidAmount` = '"+_Amount+"'"+" ,`PVoucherID` = '"+PayID+"'"+" WHERE `ID_` ="+PSIBatchID+"  " );
							}
						} else if(ReceiverType== 1)
						{
							double CurrentBal;
							int LTID,LTType;

							// When customerType is 2, `SEmail` is aliased as `Email`, so the
							// getString("Email") call below works for either table layout.
							rs= db.query(" select `ID`,`CurrentBal`,`LTID`,`LTType`,"+(settings.customerType==2?" `SEmail` as ":"")+"`Email` from `"+settings.getPickerTable()+"`  where  `ID`='"+_CustID+"'");
							if(!rs.next())
								throw new ConnectionException(settings.getCustomerLabel()+" "+ AppHelper.translate(settings,"not found")+ AppHelper.translate(settings,"for")+" ID:"+_CustID);
							receiverEmail=rs.getString("Email");
							amount=_Amount*ToGCRate;CurrentBal=rs.getRoundedDouble("CurrentBal")-amount;LTID  =rs.getInt("LTID");LTType=rs.getInt("LTType");
							// The customer balance and last-transaction pointer follow the same
							// pattern as the supplier branch.
							db.executeUpdate( "update `"+settings.getPickerTable()+"` set `CurrentBal`=`CurrentBal`-'"+amount+"', `LTID`="+PayID+",`LTType`='"+10+"'"+"   where  `ID`='"+_CustID+"'");

							fld="`LTID`='"+LTID+"'"+",`LTType`='"+LTType+"' "+",`CurrentBal`='"+CurrentBal+"'";
							db.executeUpdate( "update `pvoucher` set "+fld+"  where  `ID`="+PayID+"");
						}
						if(commit)
						{
							AppHelper.prepareCommit(request,db,settings);
							// A failed commit raises its collected errors, which the generic catch
							// below turns into the footer message.
							if(!db.commitSafely())
							{
								throw new ConnectionException(db.getLastErrors());
							}
						}else
							request.setAttribute("NewPVoucherID",PayID);
						// Logging and notification run in both modes, after the commit in
						// standalone mode.
						AppHelper.logActivity(request,settings,db,AppHelper.translateWord(settings,"Registered")+" "+AppHelper.translateWord(settings,"Payment")+" "+AppHelper.translateWord(settings,"Voucher")+" "+AppHelper.translateWord(settings,"with")+" ID:"+PayID+" "+AppHelper.translateWord(settings,"Amount")+":"+settings.getCurrencyHtmlEntityAt(Currency)+_Amount);
						AppHelper.sendNotification(settings,db,33,AppHelper.translateWord(settings,"Registered")+" "+AppHelper.translateWord(settings,"Payment")+" "+AppHelper.translateWord(settings,"Voucher")+" "+AppHelper.translateWord(settings,"with")+" ID:"+PayID+" "+AppHelper.translateWord(settings,"Amount")+":"+settings.getCurrencyHtmlEntityAt(Currency)+_Amount,"",Purpose);
						// The TransactionID element and the party balances are built only in
						// standalone mode, where they become the reply.
						if(commit) {
							settings.setHeaderBuffer("Payment Voucher of '"+settings.getCurrencyHtmlEntityAt(Currency)+" " +_Amount +"'  registered");
							tb.append("<TransactionID ");
							tb.append("UserID=\"" + settings.getUserId() + "\" ");
							tb.append("tdesc=\"Payment Voucher - " + PayID + "\" ");
							tb.append("val=\"" + PayID + "\" ");
							tb.append(" />");
							AppHelper.writeSupplierBalances(db,settings,request,tb);
							AppHelper.writeCustomerBalances(db,settings,request,tb);
						}
						// Email is queued only when mail is on, the matching supplier or customer
						// email setting is 1, and the stored address passes validation; type 2
						// never qualifies.
						if(((ReceiverType==0&&settings.getSettingInt("EmailSupplierTransaction")==1)||(ReceiverType==1&&settings.getSettingInt("EmailCustomerTransaction")==1))&&settings.getMailEnabled()==1&&AppHelper.hasText(receiverEmail)&& MailSender.isValidEmail(receiverEmail))
						{
							// The request is wrapped in a DetachedRequest before the deferred task
							// captures it.
							DetachedRequest mailRequest=new DetachedRequest(request);
							// runDelayed receives the task with the argument 60; the task opens
							// its own connection and disconnects and closes it after dispatch.
							AppHelper.runDelayed(()->{
								try{
									DbConnector db2;
									db2=AppHelper.openConnection(settings);
									// Parameter a names the printer page and ID the new voucher;
									// the output goes to a CapturingResponse rather than the
									// client.
									TreeMap map=new TreeMap();
									map.put("a",new String[]{"PVoucher_Printer.jsp"});
									map.put("ID",new String[]{PayID+""});
									dispatchToClass(new ParameterRequestWrapper(mailRequest,map), new CapturingResponse(), db2, settings, "/emailtransaction.jsp", EmailTransactionServlet.class);

									db2.disconnect();
									db2.closeConnection();
								}
								catch(Exception ipe){
									ipe.printStackTrace(System.out);
								}
							},60);
						}//email
					}
					catch (SQLException sqe){
						// The last query is logged. Standalone mode swallows the error and still
						// replies, while embedded mode marks failure and rethrows so the caller
						// can roll back.
						AppHelper.logSqlFailure(db.getLastQuery(),sqe,settings,this.getServletInfo() );
						if(!commit) {
							request.setAttribute("TransactionSuccess",false);
							throw(sqe);
						}
					}
					catch (Exception e){
						// The message is shown in the footer and stored on the connection.
						settings.setFooterBuffer(e.getMessage());
						db.setErrorMessage(e.getMessage());

						if(!commit){
							request.setAttribute("TransactionSuccess",false);
							throw(e);
						}
					}
					// Reached only when no exception escaped, so in embedded mode
					// TransactionSuccess is true only after a full save.
					if(commit){
						AppHelper.appendReply(pageHtml,settings,	tb.toString());
					}else{
						request.setAttribute("TransactionSuccess",true);
					}
					break;
				default:
					// The hidden rpMode of 4 sends the submit to the save branch; the handler
					// names point at the script functions defined below.
					AppHelper.writeFormHeader(pageHtml,settings,scriptName,new String[]{"rpMode","4","onpostformreset","pU.ps."+scriptName+".resetform","printpophandler","pU.ps."+scriptName+".callprint",
							"printpophandleroffline","pU.ps."+scriptName+".callprintoffline"});

					// Changing the receiver type shows the matching party section and switches the
					// visible journal account rows.
					AppHelper.appendCategoryPickerWithValue(pageHtml,settings,AppHelper.translate(settings,"Payment-Type"),"<select class=\"form-control\" id=\""+scriptName+"Type\"   name=\"ReceiverType\" "+
							" onchange=\" $('."+scriptName+"ReceiverType').hide(); $('#"+scriptName+"ReceiverType'+this.value).show();pU.ps."+scriptName+".toggleDCaccounts();\" >"+
							"<option value=\"0\">"+AppHelper.translate(settings,settings.getSupplierLabel())+"</option>"+
							"<option value=\"1\" >"+AppHelper.translate(settings,settings.getCustomerLabel())+"</option>"+
							"<option value=\"2\" >"+AppHelper.translate(settings,"Others")+"</option>"+
							"     </select>");

					AppHelper.appendHtml(pageHtml,"<div  class=\""+scriptName+"ReceiverType\"  id=\""+scriptName+"ReceiverType0\" >");
					String supplierID="";
					// A SupplierID on the request preselects the supplier; the hint links the
					// picker to the account rows of journal types 13 and 14.
					if(AppHelper.hasText(AppHelper.getRequestText(request,"SupplierID")))
						supplierID=AppHelper.getRequestText(request,"SupplierID");

					AppHelper.writeSupplierPicker(pageHtml,settings,db,scriptName,false,supplierID,"",scriptName+"j13:d1,"+scriptName+"j14:d1");

					// Batch ids are carried as hidden inputs so the supplier save branch can link
					// the batch to the voucher.
					if(AppHelper.hasText(AppHelper.getRequestText(request,"PSI_BatchID")))
						AppHelper.appendHiddenInputs(pageHtml,settings,"PSI_BatchID",AppHelper.getRequestText(request,"PSI_BatchID"));
					if(AppHelper.hasText(AppHelper.getRequestText(request,"RSI_BatchID")))
						AppHelper.appendHiddenInputs(pageHtml,settings,"RSI_BatchID",AppHelper.getRequestText(request,"RSI_BatchID"));
					AppHelper.appendHtml(pageHtml,"</div><div class=\""+scriptName+"ReceiverType\" style=\"display:none;\" id=\""+scriptName+"ReceiverType1\">");

					// The customer picker is hinted to the account rows of types 27 and 28.
					AppHelper.writeCustomerPickerWithHint(pageHtml,settings,db,scriptName,true,false,"",scriptName+"j27:d1,"+scriptName+"j28:d1");

					// Type 2 needs no party picker, so its section is empty.
					AppHelper.appendHtml(pageHtml,"</div>"+"<div class=\""+scriptName+"ReceiverType\" style=\"display:none;\" id=\""+scriptName+"ReceiverType2\">"+

							"</div>");

					AppHelper.appendDatePickerWithPresets(pageHtml,settings,"Date","","", AppHelper.translate(settings,"Date"),true);
					AppHelper.addFundField(pageHtml,settings,db,scriptName);
					AppHelper.writeCurrencyField(pageHtml,settings,scriptName);

					AppHelper.appendAmountField(pageHtml,settings,scriptName);
					AppHelper.appendAmountInput(pageHtml,settings,"Amount","", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings,"Amount"),true,scriptName,new String[]{"id",scriptName+"Amount"});

					// Mode 0 is cash and hides the bank section, matching the server rule that
					// only non-cash modes need BankAccID.
					AppHelper.appendCategoryPickerWithValue(pageHtml,settings, AppHelper.translate(settings,"Mode of payment"),"<select  class=\"form-control\" id=\""+scriptName+"Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#"+scriptName+"BankInfo').hide(); else $('#"+scriptName+"BankInfo').show(); \" >"+
							"<option value=\"0\" selected=\" selected\">"+ AppHelper.translate(settings,"Cash")+"</option>"+
							"<option value=\"1\">"+ AppHelper.translate(settings,"Bank Transfer")+"</option>"+
							"<option value=\"2\">"+ AppHelper.translate(settings,"Cheque")+"</option>"+
							"     </select>");
					AppHelper.appendHtml(pageHtml,"<div id=\""+scriptName+"BankInfo\" style=\"display:none;\">");
					// The bank picker hints the rows of types 14, 28 and 40, the non-cash journal
					// type for each receiver type.
					AppHelper.appendPickerField(pageHtml,settings,"bankaccountpicker","BankAccID", AppHelper.translate(settings,"Source Bank Account"),new String[]{"id",scriptName+"BankAccID","popupextrahint",scriptName+"j14:c1," +scriptName+"j28:c1," +scriptName+"j40:c1"});
					AppHelper.appendTextInputField(pageHtml,settings,"BankInfo","", AppHelper.translate(settings,"Transaction Info / Cheque No."),scriptName+"BankInfo",100);
					AppHelper.appendHtml(pageHtml,"</div>"); // bank info wrapper div close
					// The 250-character limit matches the limit readLimitedParam applies to
					// Purpose on save.
					AppHelper.appendTextAreaField(pageHtml,settings,"Purpose","", AppHelper.translate(settings,"Purpose / Services-Rendered / References"),null,true,new String[]{"maxlength","250","rows","3","id",scriptName+"Purpose"});

					AppHelper.appendTextInputMaxLengthWithId(pageHtml,settings,"Receiver","", AppHelper.translate(settings,"Received By"),scriptName + "Receiver",50);
					AppHelper.appendTextInputMaxLengthWithId(pageHtml,settings,"PaymentMadeBy", settings.getFullName(), AppHelper.translate(settings,"Payment Made By"),scriptName + "PaymentMadeBy",50);

					// callprint opens the printer page for the new id. callprintoffline builds the
					// print data from the form, splitting the picker label on ':' into name,
					// company and mobile, and treats Mode 1 as BANK and anything else as CASH.
					// toggleDCaccounts shows only the account rows for the selected type.
					AppHelper.appendHtml(pageHtml,"<script type=\"text/javascript\"> pU.ps."+scriptName+".callprint=function(nid,tdesc)\n{\n" +
							"loadPrintPop(\"PVoucher_Printer.jsp?ID=\"+nid,\""+AppHelper.translate(settings,"Payment Voucher")+"\");\n" +
							"};\n"+
							" pU.ps."+scriptName+".callprintoffline=function(nid)\n{\n" +
							"var pc={};\n"+
							"pc.tid=nid;\n"+
							"pc.datetime=pU.getcurrenttimeformarted();\n"+
							"var tt=$$$('"+scriptName+"Type');\n"+"if(tt=='1'){\n" +
							"pc.customerid=$$$('"+scriptName+settings.getPickerIdColumn()+"');\n" +
							"var cnm=$('#"+scriptName+settings.getPickerIdColumn()+"').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"+
							"pc.customername=cnm[0].trim();\n" +
							"pc.companyname=cnm[1].trim();\n" +
							"pc.mobile=cnm[2];\n" +
							"}\n" +
							" else if(tt=='0'){\n" +
							"pc.customerid=$$$('"+scriptName+"SupplierID');\n" +
							"var cnm=$('#"+scriptName+"SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"+
							"pc.customername=cnm[0].trim();\n" +
							"pc.companyname=cnm[1].trim();\n" +
							"pc.mobile=cnm[2];\n" +
							"}\n" +
							" else{\n" +
							"pc.customerid='0';\n"+
							"pc.customername=$$$('"+scriptName+"Receiver');\n" +
							"pc.companyname=$$$('"+scriptName+"Receiver');\n" +
							"pc.mobile='';\n" +
							"}\n" +
							"pc.date=$('#"+scriptName+"ReceiverType0').parent().find('input[datepicker=1][name=Date]').eq(0).val();\n"+
							"pc.bankinfo=$$$('"+scriptName+"BankInfo');\n" +
							"pc.paymentmadeby=$$$('"+scriptName+"PaymentMadeBy');\n" +
							"pc.receiver=$$$('"+scriptName+"Receiver');\n" +
							"pc.purpose=$$$('"+scriptName+"Purpose');\n" +
							"pc.amount=format(filter($$$('"+scriptName+"Amount')));\n" +
							"pc.amountinwords=pU.numberword.toword(filter($$$('"+scriptName+"Amount')))+' '+getcomboattr($$('"+scriptName+"CurrencyID'),'valueword');\n"+
							"pc.currency=getcomboattr($$('"+scriptName+"CurrencyID'),'valuesymbol');\n" +
							"pc.paymentmode=$$$('"+scriptName+"Mode')===1?'BANK':'CASH';\n" +
							" pU.loadPrintPopManual(nid+'_printframe','Print Payment Voucher','/PVoucher_PrinterTemplate.jsp',pc);\n" +
							"};\n" +

							" pU.ps."+scriptName+".resetform=function()\n"
							+"{\n" +
							" $('#"+scriptName+"BankInfo').hide();" +
							"};\n"+
							" pU.ps."+scriptName+".toggleDCaccounts=function()\n{\n" +
							" var type=$$$('"+scriptName+"Type')*1;"+
							"if(type==0){"+
							"$('tr."+scriptName+"j27,tr."+scriptName+"j28,tr."+scriptName+"j39,tr."+scriptName+"j40').addClass('hide');"+
							"$('tr."+scriptName+"j13,tr."+scriptName+"j14').removeClass('hide');"+
							"}" +

							"else if(type==1){"+
							"$('tr."+scriptName+"j13,tr."+scriptName+"j14,tr."+scriptName+"j39,tr."+scriptName+"j40').addClass('hide');"+
							"$('tr."+scriptName+"j27,tr."+scriptName+"j28').removeClass('hide');"+
							"}" +
							"else {"+
							"$('tr."+scriptName+"j13,tr."+scriptName+"j14,tr."+ scriptName+"j27,tr."+scriptName+"j28').addClass('hide');"+
							"$('tr."+scriptName+"j39,tr."+scriptName+"j40').removeClass('hide');"+
							"}" +
							"};\n"+
							"pU.ps."+scriptName+".toggleDCaccounts();"+
							"</script> \n");

					// Account rows are written for all six journal types, and the script above
					// hides those not matching the receiver type.
					AccountingReport.writeAccountPicker(pageHtml,settings,db,scriptName, 13, 14, 27, 28, 39, 40);

					AppHelper.appendFormFooter(pageHtml,settings,scriptName);
			}

			// Every mode ends here; the save branch passes its reply, or an empty body in embedded
			// mode.
			AppHelper.writeOutput(request,response,db,settings, AppHelper.translate(settings,"Write Payment Voucher"),pageHtml,rpMode);
	}

	// The returned name is also the source passed when SQL failures are logged.
	@Override
	public String getServletInfo() {
		return "PVoucher_Write";
	}
}
