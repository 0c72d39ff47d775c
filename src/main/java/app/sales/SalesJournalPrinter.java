/*
 * Renders a printable journal note, headed DEBIT or CREDIT, for one row of the journals table, or
 * of journals_d when deleted entries are requested. It first checks the session and module access.
 * Then it loads the row, the issuing staff name and signature settings, the office location and
 * the customer with any custom fields marked for printing. The HTML is built in pagebuffer through
 * the inherited writeTransactionBody, writeEmpty and writeFooter around the local totals markup,
 * and an XmlBuilder is filled alongside when print layout 2 is chosen. At the end the XML goes out
 * through handlePrintRequest with an XSL sheet, or the HTML through sendPrintOutput.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.RowValues;
import app.error.XmlBuilder;
import app.session.SessionSettings;
import app.web2.AppHelper;

@WebServlet(name = "Sales_JournalPrinter", urlPatterns = {"/Sales_JournalPrinter", "/Sales_JournalPrinter.jsp"}) 
public class SalesJournalPrinter extends InvoicePrintRenderer  {

    @Override
    @SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dal, SessionSettings sessionSettings) {
		AppHelper.checkSession(request, response, sessionSettings, dal);
		//check access permission
        AppHelper.checkModuleAccess( request, sessionSettings, dal, "84", true ); 
        
        AppHelper.getScriptName(request);
		String label = ""; 
		StringBuilder pagebuffer = new StringBuilder(""); 
		XmlBuilder xmldoc = null; //XML Document builder
		int printlayout = 0; // 2 selects the XML output
		boolean viewDeleted = false;
		  
		// Any non-blank "del" value needs the extra module "227" access. It switches the query to
		// the journals_d table, prefixes the label with DELETED and adds the hideonprint class to
		// the totals and amount-in-words blocks.
		if (AppHelper.hasText(AppHelper.getRequestParam(request, "del"))){
			//check access permission
		    AppHelper.checkModuleAccess( request, sessionSettings, dal, "227", true );
			viewDeleted = true;
		}
		 
		String footerOthers="";
		String settingInfo="";
		String CustomerViewUrl="";
		String CreatedBy="";
		String CreatedByURL="";
		String createdby_="";
		String updatedby="";
		String UpdatedTime = "";
		long kount = 0L;
		String dateformat = "";
		List< RowValues> customerFields = null;
		int isusesignature = 0;String signaturepath = null;
		
		String ID=""; String DateTime=""; String LocationID="";  String Title=""; String Description="";
		long timeMilli=0;
		String Issuedby="";
		try{ if (false) throw new SQLException(); //to capture unexpected errors as exceptions in debugMode
			ID = AppHelper.getRequestValue(request, "ID");
			// without an ID, XML requests fall back to the current journal sequence
	        if (AppHelper.isEmptyString(ID) && AppHelper.getIntParam( request, "getxmldata")==1){ 
	        	ResultSetWrapper rs = dal.query( " select `ID` from `sequences_id` where `Name`='journals'");
	        	if( rs.next()){ 
	        		ID =   rs.getString( "ID");
	        	}
	        	rs.refreshRows(); 
	        }
	
	        if  ( AppHelper.isEmptyString(ID)){ 
	            throw new ConnectionException("Reference number  not provided"); 
		    }
	        // The parsed value is discarded, so this only checks that ID is a whole number within
	        // long range. For example "12a" or "" fails here with the fund-note "not found"
	        // message, while "+5" passes.
	        try {
	        	Long.parseLong(ID);
	        } catch (NumberFormatException nfe) {
	        	throw new ConnectionException(sessionSettings.getFundNoteLabel()+" not found for ID:" + ID);
	        }
		    
			String accountName="";
			// The ID goes into the SQL text as given, quoted as a string literal. The table is
			// journals or journals_d depending on viewDeleted.
			String sqlQuery = " select * from `journals"+ (viewDeleted ? "_d" : "")+"`  where  `ID`='"+ID+"'";
	
			
			// An optional CustomerID parameter narrows the match, so a journal that belongs to a
			// different customer yields no row and is reported as not found.
			if(AppHelper.hasText( AppHelper.getRequestParam( request, "CustomerID") )){
				int CustomerID= AppHelper.getIntParam( request, "CustomerID");
				sqlQuery+=" and `CustomerID`="+CustomerID;
			}
	        ResultSetWrapper rs = dal.query(sqlQuery);
			if( !rs.next()){ 
				throw new ConnectionException(sessionSettings.getFundNoteLabel()+" not found for ID:" + ID);
			}
			// A row whose ID is 0 is reported as not found too, with a slightly different message
			// text.
			if( rs.getInt( "ID")==0){ 
				throw new ConnectionException(sessionSettings.getFundNoteLabel()+"  Not Found for ID:" + ID);
			}
			// The date and time columns are joined with a space. They are turned into epoch
			// milliseconds using the session time zone offset, and that number is later passed to
			// buildTransactionCode.
			timeMilli = AppHelper.epochFromDateTime(sessionSettings.timeZoneOffset, rs.getString( "DateTime")+" "+ rs.getString( "DateTime_")); // as milliseconds used for transaction code generation
			DateTime= rs.getString( "DateTime")+" "+ rs.getString( "DateTime_");
			 
			String CustomerID= rs.getString( "CustomerID");
			int Currency= rs.getInt( "Currency");
			String currency= sessionSettings.getCurrencyWordAt( Currency);
	
			 
			String  CurrencyWordFraction=sessionSettings.getCurrencyWordFractionAt(  Currency );
			int Type= rs.getInt( "Type");
			// Only Type 0 prints DEBIT and every other value prints CREDIT. The balance
			// calculation further down tests Type==1 for credit instead.
			Title= rs.getInt( "Type")==0?"DEBIT":"CREDIT"; 
			double amount= rs.getDoubleValue( "Amount");
			double amountRaw= rs.getDoubleValue( "Amount");
			double current_bal= rs.getDoubleValue( "CurrentBal");
			double ToGCRate= rs.getDoubleValue( "ToGCRate");
			String Remarks= rs.getString( "Remarks");
			String date=   rs.getString( "Date");
			  
			 
			 Issuedby= rs.getString( "Issuedby");
			String LocID=  rs.getString( "LocationID");
			
			// Staff name, signature flag and signature path come from three lookups chained
			// through users, staff and users_cust. Any exception here is ignored. On failure
			// CreatedBy stays "", isusesignature stays 0 and signaturepath stays null, or they
			// keep whatever was set before the failing step.
			try{
			ResultSetWrapper frs = dal.query( " select `StaffID` from `users`  where  `UID`='"+ Issuedby+"'");
			frs.next();
			
			 ResultSetWrapper srs = dal.query( " select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='"+ frs.getString( "StaffID")+"'");
			srs.next();
			 CreatedBy= AppHelper.normalizeName(srs.getString( "Title")+" "+ srs.getString( "FirstName"));
			
			 ResultSetWrapper urs = dal.query( " select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='"+ Issuedby+"'");
			urs.next();
			isusesignature= urs.getInt( "ShowSignature");
			signaturepath= urs.getString( "Signature"); 
			}catch(Exception ex){
				
			} 
			
			 // The office location of the journal supplies the name, address, phone, email and
			 // website that are passed into the printed header.
			 ResultSetWrapper locrs = dal.query( " select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='"+ LocID+"'");
			locrs.next();
			String LocationName=  locrs.getString( "Name");
			String LocationAddress=  locrs.getString( "Address");
			String LocationNumber=  locrs.getString( "PhoneNumber");
			String LocationEmail=  locrs.getString( "OfficeEmail");
			String LocationWebsite=  locrs.getString( "OfficeWebsite");
			
			
			 
			 // The customer row is joined to customers_cust on __ID. Its extra columns are read
			 // below by name from each custom field's FieldName.
			 ResultSetWrapper crs = dal.query( " select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`,"
	+" `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`  "
	+" where  `ID`='"+CustomerID + "' and `customers`.`ID` = `customers_cust`.`__ID`");
			crs.next();
			 
				double current_cbal= crs.getDoubleValue( "CurrentBal");
				String accountNameAndCompanyName= crs.getString( "CustName");
				String CompanyName= crs.getString( "CompanyName");
				String accountNameTitle= AppHelper.nullToEmpty( crs.getString( "Title"));
				// The mobile number is preferred, and the landline is used only when the mobile is
				// empty.
				String MobileNumberAndPhone="";
				if(AppHelper.isNotEmptyString( crs.getString( "MobileNumber"))){
					MobileNumberAndPhone= crs.getString( "MobileNumber");	
				}else{
					MobileNumberAndPhone= crs.getString( "PhoneNumber");
				}			
				
				String AddressAndLocation= crs.getString( "Address")+" "+ crs.getString( "State_Region")+" "+ crs.getString( "Country");
				// Customers flagged CanReceiveEmail=1 get their email address and a summary of the
				// transaction stored as request attributes with a "__" prefix. Code that runs
				// later in the same request can read them; nothing in this method reads them.
				if(crs.getInt( "CanReceiveEmail") ==1){
					request.setAttribute( "__email",   crs.getString( "Email"));
					request.setAttribute( "__trdesc",   Title+sessionSettings.getFundNoteLabel() );
					request.setAttribute( "__cname",   accountNameTitle+" "+accountNameAndCompanyName+(AppHelper.hasText(CompanyName)?" ("+CompanyName+")":""));
					request.setAttribute( "__tramount", AppHelper.formatAmountWithSymbol(amount, sessionSettings.getCurrencyHtmlEntityAt(Currency)));
					request.setAttribute( "__trdate",   date);
					request.setAttribute( "__trstaff", CreatedBy );
				} 
 
				// Customer "0" skips custom fields, the hotel room entry and, further down, the
				// balance rows.
				if(CustomerID.equals("0")==false){
					
					ResultSetWrapper cfrs = dal.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc"); 
					if(( cfrs.getRowCount() >0)){
						customerFields = new ArrayList<RowValues>();
						while (cfrs.next()) {
							String itemName= cfrs.getString("FieldLabel");
							 // The value is trimmed, and an empty result leaves the field off the
							 // printout.
							 String itemval= (crs.getString(cfrs.getString("FieldName"))+"").trim() ;
							 if(itemval.isEmpty()==false){
								// DATETIME values are reformatted with the session date format,
								// and BOOL maps "0" to No and anything else to Yes. THREESTATES
								// maps "1" to Completed, "-1" to Not Yet and any other value, for
								// example "0", to In Progress. Other data types print unchanged.
								switch( cfrs.getString("DataType")){
								case "DATETIME": //*	Timestamp 
									itemval= AppHelper.formatDateTime(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), itemval );
								break;
								case "BOOL": //*	yes/no
									itemval= itemval.equals("0")?"No":"Yes";  
								break;
								case "THREESTATES": //*	INT Completed/Not Yet/In Progress
									switch(itemval ){
									case "1":
										itemval= "Completed";
									break;
									case "-1":
										itemval= "Not Yet";
									break;
									default:
										itemval= "In Progress";
									break;
									}
								break;
								} //end of select case
								customerFields.add(new RowValues( itemName,  itemval));
							 }
						    } //end of while
					} //end of if()
					cfrs.refreshRows();
					// When hotel rooms are enabled and a room lists this customer as its current
					// occupant, a "Hotel Room-No." entry is appended. The list is created here if
					// no custom field produced one.
					if(sessionSettings.getUseHotelRooms()==1){
						 ResultSetWrapper cfrshr = dal.query("select `RoomCode` from `ht_rooms` where `CurrentCustomerID`='"+ CustomerID+"'"); 
						if(cfrshr.next()){ 
						String RoomCode= cfrshr.getString("RoomCode"); 
						if(customerFields == null) customerFields = new ArrayList<RowValues>() ; 
						customerFields.add(new RowValues( "Hotel Room-No.",  RoomCode));
						} 
						cfrshr.refreshRows();
					}
				}
				 
				String lbl  =sessionSettings.getCustomerLabel();	
				String lbln=sessionSettings.getContactNameLabel();		
				String lblc  =sessionSettings.getCompanyNameLabel();	
				// For example, a deleted Type 0 entry with fund-note label "Note" gives " DELETED
				// DEBIT NOTE", leading space included.
				label = ""+ (viewDeleted ? " DELETED " : "" ) + Title  +" "+    sessionSettings.getFundNoteLabel().toUpperCase() ;
				printlayout=sessionSettings.getPrintLayout4();
				
				// The layout precedence is: the session default first, then getxmldata=1 or
				// getjsondata=1 forces 2, and a non-blank PL overrides both. So getxmldata=1&PL=1
				// ends with layout 1 and no XML builder.
				if(( AppHelper.getIntParam( request, "getxmldata") ==1)){
					printlayout=2;
				}
				if(( AppHelper.getIntParam( request, "getjsondata") ==1)){
					printlayout=2;
				}
				if(( AppHelper.hasText( AppHelper.getRequestParam( request, "PL") ) )){
					printlayout= AppHelper.getIntParam( request, "PL");
				}
				// xml document builder
				if(printlayout==2){
					//XML Builder Start
					xmldoc = new XmlBuilder();
				}//XML Builder End
				
				// Both flags only test whether the parameter is present, so an empty value still
				// enables them.
				boolean optForPDF = ( AppHelper.getRequestParam(request, "css4pdfprint") !=null );
				boolean optForEmail = ( AppHelper.getRequestParam(request, "html4mail") !=null );
				
				// xmldoc is null unless the layout is 2, so the shared body writer receives the
				// builder only when XML output is wanted.
				writeTransactionBody(pagebuffer,sessionSettings,request,dal,"sales_journal",label,LocationName,LocationNumber,LocationAddress,LocationEmail,LocationWebsite,CreatedBy,
				accountNameAndCompanyName,accountNameTitle,CompanyName,MobileNumberAndPhone,AddressAndLocation,DateTime,CustomerID,lbl,lbln,lblc,current_cbal,
				Issuedby,currency,CurrencyWordFraction,"CJ"+LocID,ID,"",sessionSettings.getFundNoteLabel(),printlayout,Currency,DateTime,customerFields,null,null,xmldoc);
				
				writeEmpty(pagebuffer,DateTime,Issuedby);
				 
				// This opens the thankyou_totals and receipt_paydetails divs, which stay open
				// until the block after the balances closes them. The email flag adds inline float
				// and width styles.
				AppHelper.appendHtml(pagebuffer, new StringBuilder().append("<div class=\"clear\">").append("    <hr class=\"clear\" width=\"100%\" />").append("</div>").append("    <div  class=\"clear thankyou_totals ").append((viewDeleted?"hideonprint":"")).append("\" style=\"").append((optForEmail?"float: left;width:100%;":"")).append("\">").append("<div  class=\"receipt_remarks\" style=\"").append( (optForEmail? "width:51%; float:left;" : "")  ).append("\" >").append("\t <h3 class=\"Remarks\">").append(AppHelper.joinWithSpaces(sessionSettings, "Remarks")).append(": </h3>").append("    \t\t<p>  ").append( Remarks ).append("</p>").append("</div>").append("<div  class=\"receipt_paydetails\" style=\"").append( (optForEmail? "width:48%;float:left;text-align: right;" : "")  ).append("\" >").append("     \n").toString());
					if (AppHelper.hasText(date)) { 
						AppHelper.appendHtml(pagebuffer, new StringBuilder().append("<label class=\"row\">") .append(AppHelper.joinWithSpaces(sessionSettings, "Date"))
						.append(":<span  class=\"bold\" >  ").append(date).append("</span>                   </label>").append("<br/>").toString());
					}
				 
				// The amount is passed as its Java string form, for example 1500.0 becomes
				// "1500.0".
				String amountinwords = AppHelper.amountInWords(amount+"",  currency,  CurrencyWordFraction);
				AppHelper.appendHtml(pagebuffer, new StringBuilder().append("<label class=\"row\">").append(AppHelper.joinWithSpaces(sessionSettings, "Amount")).append(": <strong>  ").append(sessionSettings.getCurrencyHtmlEntityAt(Currency)).append("</strong>")
						.append("     <span  class=\"bold bold2\" id=\"Total\">  ").append(AppHelper.formatAmount(amount, 2)).append("</span>                   </label>").toString());
				// CurrentBal is the customer balance stored on the row. B/F removes this entry's
				// effect using Amount×ToGCRate, and C/D is CurrentBal itself. Example: CurrentBal
				// 500, Amount 100, ToGCRate 1.5 gives B/F 350 for Type 1 and 650 otherwise, with
				// C/D 500. For customer "0" both stay 0.0.
				double current_cbalbf=0.0; double current_cbalcd=0.0;	
				if(CustomerID.equalsIgnoreCase("0")==false){
					if(Type==1){ //for Credit
						 current_cbalbf = current_bal - (amountRaw * ToGCRate);
					}else {//for Debit
						 current_cbalbf=( current_bal + (amountRaw * ToGCRate));
					}	
						current_cbalcd= current_bal;
						// Balance rows appear only when the ShowCustomerBalanceBFCDOnPrintout
						// setting is 1, and each one only when its value is nonzero.
						if(sessionSettings.getSettingInt("ShowCustomerBalanceBFCDOnPrintout")==1){
							if(current_cbalbf!=0.0 && current_cbalbf != 0){
							AppHelper.appendHtml(pagebuffer, new StringBuilder().append("<label class=\"printpaid2 row\"style=\"border-top:#000 1px dotted\" > <br/><br/> ").append(AppHelper.joinWithSpaces(sessionSettings, "Balance B/F"))
							.append(": <strong>  ").append(sessionSettings.getCurrencyHtmlEntity()).append("</strong> <span  class=\"bold  \">  ").append(AppHelper.formatAmount(current_cbalbf, 2)).append("</span></label>").toString());
							}
							
							if(current_cbalcd != 0.0 && current_cbalcd !=0){
								AppHelper.appendHtml(pagebuffer, new StringBuilder().append("<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> ").append(AppHelper.joinWithSpaces(sessionSettings, "Balance C/D"))
								.append(": <strong>  ").append(sessionSettings.getCurrencyHtmlEntity()).append("</strong> <span  class=\"bold  \">  ").append(AppHelper.formatAmount(current_cbalcd, 2)).append("</span>            </label>").toString());
							}
						}
				} 
				// This closes the two divs opened in the totals block and then writes the
				// amount-in-words line.
				AppHelper.appendHtml(pagebuffer, new StringBuilder().append("</div>").append("    </div>").append("    <div class=\"clear right amountinwords ").append((viewDeleted?"hideonprint":"")).append("\" style=\"").append((optForEmail?"text-align: right;width: 100%;float: left;":"")).append("\">  \n")
					  					      .append("    \t").append(AppHelper.joinWithSpaces(sessionSettings, "Amount In Words")).append(":<span id=\"toword\"  class=\"bold\" style=\"text-transform:capitalize;").append( (optForEmail? " font-style:italic" : "")  ).append("\">  ").append( amountinwords.toString() ).append("</span>").append("<hr class=\"clear\" width=\"100%\" />").append("     </div>").toString());
			    
				// The XML receives the same values as the HTML. The balances are written even when
				// they were not shown or stayed 0.0, and then they read 0.00.
				if(printlayout==2 && xmldoc!=null){
					xmldoc.addTextChild(xmldoc.createElement("transaction"), xmldoc.createTextElement("Date", date+""));
					xmldoc.addTextChild(xmldoc.createElement("transaction"), xmldoc.createTextElement("Type", Type+""));
					xmldoc.addTextChild(xmldoc.createElement("transaction"), xmldoc.createTextElement("Amount",  AppHelper.formatAmount(amount, 2)));
					xmldoc.addTextChild(xmldoc.createElement("transaction"), xmldoc.createTextElement("BalanceBF",  AppHelper.formatAmount(current_cbalbf, 2)) );
					xmldoc.addTextChild(xmldoc.createElement("transaction"), xmldoc.createTextElement("BalanceCD",  AppHelper.formatAmount(current_cbalcd, 2)) );
					xmldoc.addTextChild(xmldoc.createElement("transaction"), xmldoc.createTextElement("Remarks", Remarks));
					xmldoc.addTextChild(xmldoc.createElement("transaction"), xmldoc.createTextElement("AmountinWords", amountinwords.toString() ));
				}
				// The footer receives the signature data and a transaction code built from ID,
				// customer, issuer, the epoch milliseconds from the journal date and the amount.
				writeFooter(pagebuffer,sessionSettings,CreatedBy,signaturepath,isusesignature,accountNameAndCompanyName,accountNameTitle, buildTransactionCode( 0, 3, ID, CustomerID, Issuedby, timeMilli, amount, accountNameAndCompanyName,  sessionSettings), "",printlayout,optForEmail,optForPDF);
			
					// If an earlier step throws, execution jumps to the catch blocks and this
					// refreshRows call is skipped.
					crs.refreshRows();	
				
				} catch (SQLException sqlEx) {
			        // The failing query is logged. In headless mode the exception propagates;
			        // otherwise output continues with whatever pagebuffer already holds.
			        AppHelper.logQueryError(dal.getLastQuery(), sqlEx, sessionSettings, getServletInfo() );
					if (sessionSettings.headlessMode) throw sqlEx; 
				}catch (Exception ex) {
					if (sessionSettings.headlessMode) throw ex;
					// Outside headless mode the error message is stored as the footer buffer, and
					// the partial page is still sent below.
					sessionSettings.setFooterBuffer(ex.getMessage());
				}
				
				// XML output needs both layout 2 and a created builder. If building failed before
				// the builder existed, the HTML buffer is sent instead. Either output is named
				// from the fund-note label and the ID.
				if( printlayout ==2 && xmldoc!=null ){
					handlePrintRequest(request, response, dal, sessionSettings, sessionSettings.getFundNoteLabel()+"_"+ID, "CustomerJournal.xsl", xmldoc, printlayout); 
				}else{
					sendPrintOutput( request, response, dal, sessionSettings, sessionSettings.getFundNoteLabel()+"_"+ID, pagebuffer);
				}
  	}
  	
    @Override
     public String getServletInfo() {
  	return "Sales_JournalPrinter";
    }

}
