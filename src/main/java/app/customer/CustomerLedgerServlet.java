/*
 * Builds a customer's ledger (statement of account) for a date range and emits it as HTML, XML,
 * JSON or CSV. renderPage checks the session and module access, then reads the output mode. Modes
 * 1, 2, 3 and 8 read the customer and period and call writeLedgerRows, which can also send the
 * result by email. Modes 4 and 5 add nothing. Every other mode draws the search form.
 * writeLedgerRows and writeCustomerSummary both merge five transaction tables with one UNION
 * query, take the opening balance from the record the first row points to, and append their output
 * to a StringBuilder that the caller passes in. renderPage hands that buffer to
 * AppHelper.writeOutput.
 */
package app.customer;

import app.error.ConnectionException;
import app.error.Currency;
import app.error.CurrencyTotals;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Two URL patterns are mapped, so requests to the bare path and to the .jsp path both reach this
 * servlet.
 */
@WebServlet(name = "Cust_Ledger", urlPatterns = {"/Cust_Ledger", "/Cust_Ledger.jsp"})
public class CustomerLedgerServlet extends BaseServlet {

    // @SneakyThrows lets checked exceptions from the helpers and queries leave this method without
    // a throws clause. The request flow is: access checks, then a branch on rpMode that fills
    // cout, then a single writeOutput call that renders cout in the chosen mode.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector, final SessionSettings settings)  {
        
                // The session and module checks come before any parameter is read or any query
                // runs. Module "5" and the trailing flag are passed through unchanged.
                AppHelper.checkSession(request, response, settings, connector);
                AppHelper.checkModuleAccess(request, settings, connector, "5", true);
                // The script name is reused later as the form target and as the prefix of the
                // result container's element id.
                String scriptname = AppHelper.getScriptName(request);
                StringBuilder cout = new StringBuilder();

                // rpMode chooses both the branch below and the output format in writeLedgerRows.
                // Any value not listed in a case falls to the default search form.
                int rpMode = AppHelper.getIntParam(request,"rpMode");
                switch (rpMode) {
                    case 1://HTML
                    case 2://XML
                    case 3://JSON
                    case 8://CSV
                        // The customer id is required for every data mode. An empty value stops
                        // the request with a ConnectionException whose message uses the configured
                        // customer label.
                        String p_cid = AppHelper.getStringParam(request, "CustomerID");
                        String p_hidden = "";
                        if (AppHelper.isEmptyValue(p_cid)) {
                            throw new ConnectionException(settings.getCustomerLabel() + " not specified");
                        }
                        // The start and stop dates come from request parameters interpreted
                        // through the session settings. They are later escaped and used as SQL
                        // literals and printed raw in the summaries.
                        String stDate=AppHelper.startDate(request, settings);
                        String enDate=AppHelper.stopDate(request, settings);
                        // UTD is read as an absolute value. The queries test UTD==1 to filter and
                        // sort on transaction dates and use entry dates otherwise. The balance
                        // columns and the brought-forward row test UTD==0.
                        int UTD=AppHelper.getAbsIntParam(request, "UTD");
                        // Both options are on only when the parameter is exactly 1. Any other
                        // value, including a missing one, leaves them off.
                        boolean showeachcurrency=AppHelper.getIntParam(request, "showeachcurrency")==1;
                        boolean showinvoiceitems=AppHelper.getIntParam(request, "showinvoiceitems")==1;
                        
                        // wrapinBootcard is false here, so writeLedgerRows returns true whenever
                        // the customer row was found, even with zero transactions. It returns
                        // false when the customer is unknown or filtered out, and then no email is
                        // sent.
                        if(writeLedgerRows(connector,settings,cout,rpMode,p_cid,stDate,enDate,UTD,showeachcurrency,showinvoiceitems,false)){
                           // The email body embeds cout exactly as built for the current rpMode.
                           // It is therefore an HTML table only when rpMode is 1, and XML, JSON or
                           // CSV text otherwise.
                           if( AppHelper.getIntParam(request,"SendToMail")==1){
                               // The recipient address is read from the customer's Email column.
                               // The id goes through the same literal escaping used by the ledger
                               // queries.
                               ResultSetWrapper cus = connector.query(" select `Email` from `customers`  where  `ID`='" + escapeSqlLiteral(p_cid) + "'");
                               cus.next();
                               String toMails=cus.getString("Email");
                               int externalID=0;
                               // The subject line carries the raw start and stop date strings from
                               // the request.
                               String subject="Ledger/Statement of account between "+stDate+" and "+enDate;
                               // The title uses the configured customer label and appears both as
                               // the heading of the mail and in the debug file name.
                               String title = settings.getCustomerLabel() + " Ledger/Statement of Account";
                               
                               // Any exception while building the template, writing the debug copy
                               // or queueing the mail is printed and swallowed. The page is
                               // therefore still rendered even if the mail step fails.
                               try {
                                   StringBuilder emailTemplateBuilder = new StringBuilder();
                                   // The CSS file's contents are written inline inside a style
                                   // element, so the message body carries its styling with it.
                                   AppHelper.appendHtml(emailTemplateBuilder, "<style  type=\"text/css\" >");
                                   AppHelper.appendCssFile(emailTemplateBuilder, "res/css/mailinvoice.css", true, settings.webappPath);
                                   AppHelper.appendHtml(emailTemplateBuilder, "</style>");
                                   // The company name heading is always added. The slogan line is
                                   // added only when the slogan is not blank.
                                   AppHelper.appendHtml(emailTemplateBuilder, "<h1 style=\"margin:0; padding:0;text-align:center;\" >" + settings.getCompanyName() + "</h1>");
                                   if (AppHelper.isNotBlank(settings.getCompanySlogan())) {
                                       AppHelper.appendHtml(emailTemplateBuilder, "<h3 style=\"margin:0; padding:0;text-align:center;\"><em>" + settings.getCompanySlogan() + "</em></h3> ");
                                   }
                                   AppHelper.appendHtml(emailTemplateBuilder, "<hr/> ");
                                   AppHelper.appendHtml(emailTemplateBuilder, "<h2 style=\"margin:0; padding:0;text-align:left;\">" + title + "</h2> ");
                                   // The ledger markup already appended to cout is copied into the
                                   // mail after the headings.
                                   emailTemplateBuilder.append(cout);
                                // The powered-by footer is added only for impersonated sessions.
                                if(settings.isImpersonating())  {
                                   emailTemplateBuilder.append(AppHelper.poweredByFooter(settings));
                                }

                                if (settings.appDebugMode) {
                                    // The debug file name is built from the title with spaces
                                    // removed and slashes turned into underscores. The customer id
                                    // has every character outside A-Z, a-z, 0-9, underscore and
                                    // hyphen replaced by an underscore. A random number from 0 to
                                    // 1000000 is added last. For example, the label "Customer" and
                                    // the id "A 12" give
                                    // CustomerLedger_StatementofAccount_A_12_<n>.html.
                                    String filePath = AppHelper.joinPath(settings.webappPath, "tmp/") + "/" + title.replace(" ", "").replace("/", "_") + "_" + p_cid.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + Math.round(Math.random() * 1000000) + ".html";
                                    AppHelper.writeFileText(filePath, emailTemplateBuilder.toString());
                                    // In debug mode the recipient, subject and saved file path are
                                    // also printed to standard output.
                                    System.out.println("EMAIl  background job: " + toMails + "\nSubject:" + subject + "\n Filepath:" + filePath);
                                }
                                // The assembled HTML goes to the indexed mail helper. The
                                // arguments 0, null and true are passed as they stand.
                                AppHelper.sendMailIndexed(connector, settings, 0, toMails, subject, emailTemplateBuilder.toString(), null, true);
                            } catch (Exception ex) {
                                   ex.printStackTrace(System.out);
                            }
                           }                            
                        }
                        
                        break;
                // Modes 4 and 5 append nothing, so writeOutput below receives an empty buffer.
                case 4:
                case 5:
                	break;
                	default:
	                // The default branch draws the search form. Its fields submit CustomerID,
	                // showeachcurrency, showinvoiceitems, SendToMail, the date range and UTD,
	                // which the data branch reads back.
	                AppHelper.writeSearchHeader(cout, settings, scriptname,new String[]{});
	               // A non-null ID request value preselects that customer in the picker. Otherwise
	               // an empty string is passed and nothing is preselected.
	               String has_only_customer="";
	                if(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"ID"))){
	                    has_only_customer=AppHelper.getRequestValue(request,"ID");
	                }
	             	// The picker receives a jQuery snippet that empties the element whose id is
	             	// the script name followed by "datatarget". When that snippet runs is decided
	             	// by the picker helper.
	             	AppHelper.writeCustomerPickerWithOptions(cout, settings, connector, scriptname, true, true, " $('#"+scriptname+"datatarget').empty();", "",has_only_customer);
                	 // The per-currency column option is offered only when the session is
                	 // multi-currency. This matches writeLedgerRows, which ignores
                	 // showeachcurrency otherwise.
                	 if(settings.isMultiCurrency()){
                	AppHelper.appendCheckboxRow(cout, settings, "showeachcurrency", "1", "0", true, "Show each transacted currency column", null, new String[]{});
                         }
                        AppHelper.appendCheckboxRow(cout, settings, "showinvoiceitems", "1", "0", false, "Show "+settings.getInvoiceLabel()+" items inline", null, new String[]{});
                        AppHelper.appendCheckboxRow(cout, settings, "SendToMail", "1", "0", false, "Send the ledger to the "+settings.getCustomerLabel()+" email", null, new String[]{});
		         	AppHelper.appendEmptyDateRange(cout, settings);
                // The radio values 0 (Entry Date, checked by default) and 1 (Transaction Date) are
                // the UTD values that the data branch reads back. The labels are translated piece
                // by piece.
                AppHelper.appendFormRow(cout, settings, AppHelper.translateText(settings,"Date")+" "+AppHelper.translateText(settings,"parameter")+" "+AppHelper.translateText(settings,"to")+" "+AppHelper.translateText(settings,"use"), "<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"0\"  checked    />"+AppHelper.translateText(settings,"Entry Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"1\"  />"+AppHelper.translateText(settings,"Transaction Date"));
	                AppHelper.appendSearchBoxMode(cout, settings, scriptname, 4);
	                break;
                
                }                
                // Every branch ends here. The title is the customer label plus "'s" plus the
                // translated word Ledger, and rpMode tells the helper how to wrap cout.
                AppHelper.writeOutput(request, response, connector, settings,settings.getCustomerLabel()+"'s "+AppHelper.translateText(settings,"Ledger"), cout, rpMode);
        }

   // Appends one customer's ledger to out in the format chosen by rpMode (1 HTML, 2 XML, 3 JSON, 8
   // CSV). It returns true after writing, or false in two cases. The first is wrapinBootcard being
   // set with no transactions in range, before anything is appended. The second is the customer
   // row not being found; then a footer message and a reply are appended. The same Con is used for
   // every query, and each result wrapper is refreshed after use.
   public boolean writeLedgerRows(DbConnector Con,SessionSettings settings,StringBuilder out,int rpMode,String p_cid,String stDate,String enDate,int UTD,boolean showeachcurrency,boolean showinvoiceitems,boolean wrapinBootcard)   {
      
             // All three inputs are escaped once here, and only the escaped copies are
             // concatenated into the SQL below.
             String sqlCid = escapeSqlLiteral(p_cid);
             String sqlStDate = escapeSqlLiteral(stDate);
             String sqlEnDate = escapeSqlLiteral(enDate);
             String sqlCust = " select * from `customers`  where  `ID`='" + sqlCid + "'";
                    // Without access right 80, the customer lookup also requires the row's UserID
                    // to equal the session user. A customer owned by someone else then takes the
                    // not-allowed branch at the end.
                    if (!settings.isAccessAllowed(80)) {
                        sqlCust += " and `UserID`=" + settings.getUserId();
                    }
                    ResultSetWrapper Cust = Con.query(sqlCust);
                    
                        // Only the first customer row is used. Its columns feed the details panel
                        // and the XML, JSON and CSV trailers.
                        if (Cust.next()) {
                            String broughtForwardText = "";
                        	// previousbalance stays 0.0 and only seeds balanceBFD. The real
                        	// brought-forward figure replaces it only when the first transaction
                        	// row has a positive LTID.
                        	double previousbalance=0.0;
                            String query="";
                            // The per-currency map stays null unless HTML output, showeachcurrency
                            // and a multi-currency session all hold. Every read of it sits under
                            // those same three conditions.
                            Map<Integer,CurrencyTotals> currencies=null;
                        	// Five sources are merged, each tagged with Type 1 to 5: invoices,
                        	// receipts, credit journals (Type '1'), debit journals (Type '0') and
                        	// payment vouchers with SupplierJournalID 0. Each row carries the
                        	// printer page in Details, the entry date and time, the transaction
                        	// date, Debit or Credit scaled by ToGCRate, the unscaled DAmount, an
                        	// IsCredit flag and a Currency id.
                        	query =" select * from (  select `LTID`,`LTType`, 1 as `Type`, 'Sales_InvoicePrinter.jsp' as `Details`,Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_` , Date(`DateLastEdited`) as `EDate`,`DateTime` as `TDate`, concat('" +settings.getInvoiceLabel()+"', ' ') as `Description`, `ID` as `RefNo`, (`Total`+`Vat`+`CTax`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` , (`Total`+`Vat`+`CTax`) as `DAmount`,0 as `IsCredit`,`Currency` "
                                + " from `invoice` where `CustomerID`= '" + sqlCid + "' and "+(UTD==1 ? "`DateTime`" : "`DateLastEdited`")+" BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate + " 23:59:59'"
                                + " Union "
                                + " select `LTID`,`LTType`, 2 as `Type`,  'Sales_ReceiptPrinter.jsp' as `Details`, Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, Date(`DateLastEdited`) as `EDate`,`DateTime` as `TDate`,"
                                + "if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' )'),CONCAT('Payment Reciept( ',' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')'))"
                                + " as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` , `Amount` as `DAmount`,1 as `IsCredit`,`Currency`"
                                + " from `receipts` where `CustomerID`= '" + sqlCid + "' and "+(UTD==1 ? "`DateTime`" : "`DateLastEdited`")+" BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate + " 23:59:59'"
                                + " Union "
                                + " select `LTID`,`LTType`, 3 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`,`DateTime`,`DateTime_`, `DateTime` as `EDate`,`Date` as `TDate`, CONCAT('Credit "
                                + settings.getFundNoteLabel()+": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,1 as `IsCredit`,`Currency` "
                                + " from `journals` where `Type`='1' and  `CustomerID`= '" + sqlCid + "' and "+(UTD==1 ? "`Date`" : "`DateTime`")+" BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate +"'"
                                + " Union "
                                + " select `LTID`,`LTType`, 4 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, `DateTime`,`DateTime_`, `DateTime` as `EDate`,`Date` as `TDate`,  CONCAT('Debit "
                                + settings.getFundNoteLabel()+": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` "
                                + " from `journals` where `Type`='0' and  `CustomerID`= '" + sqlCid + "' and "+(UTD==1 ? "`Date`" : "`DateTime`")+" BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate +"'"
                                + " Union "
                                + " select `LTID`,`LTType`, 5 as `Type`,  'PVoucher_Printer.jsp' as `Details`, `DateRegistered` as `DateTime`,`DateRegistered_` as `DateTime_`, `DateRegistered` as `EDate`, `Date` as `TDate`, CONCAT('Payment Voucher: ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` "
                                + " from `pvoucher` where `CustomerID`= '" + sqlCid + "' and `SupplierJournalID`=0 and "+(UTD==1 ? "`Date`" : "`DateRegistered`")+" BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate +"'"
                                + " ) as `Data` order by `Data`."+(UTD==1 ? "`TDate`" : "`DateTime`")+" ASC,`Data`.`DateTime_` ASC,`Data`.`Type` ASC";

                        // UNION removes duplicate rows. Rows are ordered by transaction date when
                        // UTD is 1, otherwise by entry date, then by time, then by Type. Invoice
                        // and receipt filters append 23:59:59 to the end date so the whole last
                        // day counts. Journal and voucher filters compare against the bare end
                        // date.
                        ResultSetWrapper Invoice = Con.query(query);
                        // rn counts the transaction rows written. The opening row is written with
                        // rn still 0. ra flips between 0 and 1 on each row.
                        int rn = 0,ra=0;
                        // balanceBFD starts at previousbalance, 0.0, and keeps that value when no
                        // opening record is found.
                        double totalDebit = 0, totalCredit = 0, balanceBFD = previousbalance;
                        double balanceCD=0;
                        
                        // The total row count is read before any row is consumed. It is used only
                        // for the empty check in card mode.
                        int totalResults=Invoice.getRowCount(); 
 
                        // In card mode an empty period returns false before anything is appended,
                        // so the caller can leave the card out entirely.
                        if(wrapinBootcard&&totalResults<=0) return false;
                     if(rpMode==1){
                        // This wrapping div is opened only in card mode and closed after the HTML
                        // summary panels.
                        if(wrapinBootcard) AppHelper.appendHtml(out, "<div class=\"clearfix mb10 mt10 bordered\">");
        AppHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\">"
                + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                + "<thead><tr>"
                + "<th st=\"3\">" + AppHelper.joinWithBreaks(settings, "Entry Date") + "</th>"
                + "<th st=\"3\">" + AppHelper.joinWithBreaks(settings, "Transaction Date") + "</th>"
                + "<th st=\"0\">" + AppHelper.joinWithBreaks(settings, "Description") + "</th>"
                + "<th st=\"0\">" + AppHelper.joinWithBreaks(settings, "Ref No") + "</th>");
                
                // The per-currency columns appear only when the option is set and the session is
                // multi-currency. Currency id 0 is skipped here and in every per-currency loop
                // below, so the header, row cells and footer line up.
                if (showeachcurrency) {
                    if (settings.isMultiCurrency()) {
                        // The map is allocated here, inside the HTML header block. The row and
                        // footer code that dereferences it runs under the same mode and currency
                        // conditions.
                        currencies = new HashMap<>();
                        for (Currency currency : settings.currencies) {
                            if (currency.getId() == 0) {
                                continue;
                            }
                            // Each currency gets a Debit and a Credit column marked
                            // remove_c_ifempty, named with the currency's own name.
                            AppHelper.appendHtml(out, "<th st=\"2\" class='remove_c_ifempty'>" + currency.getName() + " (Debit)</th>");
                            AppHelper.appendHtml(out, "<th st=\"2\" class='remove_c_ifempty'>" + currency.getName() + " (Credit)</th>");
                        }
                    }
                }

                // The Balance header is added only when UTD is 0, matching the conditional balance
                // cell in each row.
                AppHelper.appendHtml(out, 
                        "<th st=\"2\">"+ AppHelper.joinWithBreaks(settings, "Debit")+"</th>"   
                + "<th st=\"2\">"+ AppHelper.joinWithBreaks(settings, "Credit")+"</th>"
                        + (UTD == 0 ? "<th st=\"2\">"+ AppHelper.joinWithBreaks(settings, "Balance")+"</th>" : "")
                        + "</tr>"
                + "</thead>"
                + "<tbody>");
                 }
                // The XML root element opened here is closed by the Totals element after the rows.
                if(rpMode==2){
                    AppHelper.appendHtml(out,("<data>"));
                }
                    // The JSON object and its records array are opened here. The trailer closes
                    // the array and adds the totals before the final brace.
                    if(rpMode==3) {
                        AppHelper.appendHtml(out,("{\"status\":\"1\",\"Currency\":\"" + settings.getCurrency() + "\" " +",\"CurrencySymbol\":\""+ settings.getCurrencyHtmlEntity() + "\" " + ",\"records\":["));}
                    // The CSV header always lists eight columns, including Balance. Data rows
                    // leave the Balance field out when UTD is not 0.
                    if(rpMode==8) {
                        AppHelper.appendHtml(out,("SN,EntryDate,Date,Description,RefNo,Debit,Credit,Balance"));
                        AppHelper.appendHtml(out,("\n"));
                    }

                   // the first row's own record holds the balance brought forward
                   if(Invoice.next() && Invoice.getInt("LTID") > 0){
                                // The first row's LTID and LTType point to a record whose stored
                                // CurrentBal becomes the balance brought forward. A first row with
                                // LTID 0 or less leaves balanceBFD at 0 and the text empty.
                                int openingRecordLtID = Invoice.getInt("LTID");
                                int openingRecordLtType = Invoice.getInt("LTType");
                                String openingTableName = "";
                                String openingDateColumn = "DateTime";

                                // LTType 1 selects invoice, 2 receipts, 3 journals and 10
                                // pvoucher, each with the date column read from that table. Any
                                // other type leaves the table name empty.
                                switch (openingRecordLtType) {
                                    case 1 : openingTableName = "invoice"; openingDateColumn = "DateLastEdited"; break;
                                    case 2 : openingTableName = "receipts"; openingDateColumn = "DateLastEdited"; break;
                                    case 3 : openingTableName = "journals"; openingDateColumn = "DateTime"; break;
                                    case 10 : openingTableName = "pvoucher"; openingDateColumn = "DateRegistered"; break;
                                    default : break;
                                }

                                // The lookup is limited to the same customer id. Only the record's
                                // CurrentBal and the date part of its date column are read.
                                ResultSetWrapper openingBalanceRows = Con.query("select  `CurrentBal`,Date(`"+openingDateColumn+"`) as `Date` from `" + openingTableName + "` where `ID`=" + openingRecordLtID + " and `CustomerID`= '" + sqlCid + "'");
                                openingBalanceRows.next();
                                // The rounded CurrentBal becomes the opening balance. Its date is
                                // shown in the opening row's description.
                                balanceBFD = openingBalanceRows.getRoundedDouble("CurrentBal");
                                broughtForwardText = "Balance Brought Forward from " +  openingBalanceRows.getString("Date");
                                openingBalanceRows.refreshRows();
                   }


                    // The cursor is rewound because the check above consumed the first row.
                    // Without the rewind, the loop below would skip the first transaction.
                    Invoice.beforeFirst();
                    // The colour rule used throughout the output is red for a negative balance and
                    // green otherwise, including zero.
                    String cColor=(balanceBFD<0? "red" : "green");
                    // The opening row is written only when UTD is 0, in every format. The JSON
                    // comma rule in the row loop depends on this.
                    if(UTD==0){
                    if(rpMode == 1) {
                        AppHelper.appendHtml(out, 
                               "<tr>"
                                    +"<td></td>"
                                    +"<td></td>"
                                    +"<td>"+broughtForwardText+"</td>"
                                    +"\t          <td></td>");
                        // Blank cell pairs for each currency keep the opening row aligned with the
                        // per-currency header columns.
                        if (showeachcurrency && settings.isMultiCurrency()) {
                            for (Currency currency : settings.currencies) {
                                if(currency.getId()==0) continue;
                                AppHelper.appendHtml(out, "<td/><td/>");
                            }
                        }
				        
                        // The opening row leaves Debit and Credit empty and shows only the
                        // brought-forward balance in the main currency.
                        AppHelper.appendHtml(out,("\t\t  <td class=\"red\"></td> "
                            + "\n"+"<td class=\"green\"></td> "
                            + "\n" + "<td class=\"" +cColor + "\">" + AppHelper.formatMoneyWithSymbol(balanceBFD, settings.getCurrencyHtmlEntity()) + "</td>   "
                            + ("</tr>")));

                    }
                    // The XML opening row carries SN 0 and empty transaction attributes, with the
                    // balance formatted to two decimals.
                    if(rpMode == 2)
                    AppHelper.appendHtml(out, 
                        ("<Result SN=\""+rn+"\" "
                            +"Details=\"\" "
                            +"EntryDate=\"\" "
                           +"Date=\"\" "
                            +"Description=\""+AppHelper.escapeXmlAttr(broughtForwardText)+"\" "
                            +"RefNo=\"\" "
                            +"Debit=\"\" "
                            +"Credit=\"\" "
                            +"Balance=\""+AppHelper.formatNumber(balanceBFD,2)+"\" "+"class=\""+cColor+"\" "
                            +("/>\t")));
                    // The JSON opening record has no leading comma, so when it is written it is
                    // always the first element of the records array.
                    if(rpMode == 3)
                    AppHelper.appendHtml(out, 
                        ("{\"SN\":\""+rn+"\" "
                           +",\"EntryDate\":\"\" "
                           +",\"Date\":\"\" "
                          + ",\"Description\":\""+AppHelper.escapeJsString(broughtForwardText)+"\" "
                           +",\"RefNo\":\"\" "
                           +",\"Debit\":\"\" "
                           +",\"Credit\":\"\" "
                           +",\"Balance\":\""+AppHelper.formatNumber(balanceBFD,2)+"\" "+("}")));
                    
                    // The CSV opening row has SN 0, the escaped description in the fourth field
                    // and the balance in the eighth.
                    if(rpMode == 8)
                    AppHelper.appendHtml(out, 
                        (""+rn+""
                            +","
                            +","
                            +(",\""  + AppHelper.csvField(broughtForwardText)+  "\"")
                            +","
                            +","
                            +","
                            +(",\""  + AppHelper.formatNumber(balanceBFD,2)+  "\"")
                            +"\n"));
                    }
                    
                    // Each row adds its scaled Debit and Credit to the running totals and writes
                    // one line in the chosen format.
                    while (Invoice.next()) {
                       
                        // rn is incremented before writing, so transaction rows are numbered from
                        // 1.
                        rn++;
                     if(ra==1) ra=0;else ra=1 ;  
                    // The totals add the rounded, ToGCRate-scaled amounts, so they are in the main
                    // currency whatever currency each row used.
                    totalCredit = totalCredit + Invoice.getRoundedDouble("Credit"); totalDebit = totalDebit + Invoice.getRoundedDouble("Debit");
                    // balanceCD is not computed from the sums. It takes each row's stored Balance,
                    // so after the loop it holds the last row's value. For example, rows with
                    // balances 100 and 40 give a carried-down balance of 40.
                    balanceCD = Invoice.getRoundedDouble("Balance");
                    cColor=(balanceCD<0? "red" : "green");
                    // HTML rows show the entry date and the transaction date, both formatted with
                    // the session's time zone offset and date format, then the escaped
                    // description.
                    if(rpMode == 1) {
                    AppHelper.appendHtml(out, 
                        "<tr>"
                        +"<td>"+AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), Invoice.getString("EDate"), Invoice.getString("DateTime_"))+"</td>"+"<td>"+AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), Invoice.getString("TDate"), Invoice.getString("DateTime_"))+"</td>"+("<td>"+AppHelper.escapeXmlAttr(Invoice.getString("Description"))));
                    // Line items are listed only for invoice rows (Type 1) when the option is set.
                    // Each such row runs two extra queries keyed by the invoice id in RefNo.
                    if (showinvoiceitems && Invoice.getInt("Type") == 1) {
                        // Product lines come from productsitems, joined through stocks to
                        // products. Each line shows name, note and quantity with its unit.
                        ResultSetWrapper productItems = Con.query("select `products`.`Name`,`products`.`Measure`,`Note`,`Qty` from `productsitems`,`stocks` ,`products` where `InvoiceID`="
                                + Invoice.getString("RefNo") + " and `productsitems`.`StockID` = `stocks`.`ID`"
                                + " and `stocks`.`PID` = `products`.`ID`");
                        while (productItems.next()) {
                            AppHelper.appendHtml(out, "<br/>" + productItems.getString("Name") + " " + productItems.getString("Note") + " / "
                                    + AppHelper.formatQuantity(productItems.getRoundedDouble("Qty"), productItems.getString("Measure")));
                        }
                        // Service lines have no unit, so an empty Measure is selected to reuse the
                        // same quantity formatting.
                        ResultSetWrapper serviceItems = Con.query("select `services`.`Name`,'' as `Measure`,`Note`,`Qty` from `servicesitems`,`services` where `InvoiceID`="
                                + Invoice.getString("RefNo") + " and `servicesitems`.`ServiceID` = `services`.`ID`");
                        while (serviceItems.next()) {
                            AppHelper.appendHtml(out, "<br/>" + serviceItems.getString("Name") + " " + serviceItems.getString("Note") + " / "
                                    + AppHelper.formatQuantity(serviceItems.getRoundedDouble("Qty"), serviceItems.getString("Measure")));
                        }
                    }
                    // The reference cell links to transactiondetails/<Type>/<RefNo> in headless
                    // mode. Otherwise it opens the row's printer page in a popup, with ID and
                    // rto=1 as parameters.
                    AppHelper.appendHtml(out, 
                              "</td>"
                               +"\t          <td>"+(settings.headlessMode ? 
                                ("<a href=\"./transactiondetails/"+ Invoice.getString("Type")+"/"+Invoice.getString("RefNo")+"\"" + " >"+Invoice.getString("RefNo")+"</a>"):
                                ("<a onclick=\"loadPrintPop('"+ Invoice.getString("Details")+"?ID="+Invoice.getString("RefNo")+"&rto=1','"+AppHelper.translateText(settings,"Transaction Details")+":"+Invoice.getString("RefNo")+"')\"" +
 "title=\"" + AppHelper.translateText(settings,"View Transaction Details")+": ID="+Invoice.getString("RefNo")+ "\" "+" >" + Invoice.getString("RefNo")+"</a>"))+("</td>"));
                    // In per-currency mode, only the column pair for the row's own currency gets
                    // an amount. The amount is the unscaled DAmount with that currency's symbol,
                    // placed in the debit cell when IsCredit is 0 and in the credit cell when it
                    // is 1.
                    if (showeachcurrency && settings.isMultiCurrency()) {
			            for (Currency currency : settings.currencies) {
			                if(currency.getId()==0) continue;
			               if(Invoice.getInt("Currency")==currency.getId()){
                                AppHelper.appendHtml(out, 
                                   "<td class=\"red\">"
                                    +(Invoice.getInt("IsCredit")==0?
                                        AppHelper.formatMoneyWithSymbol(Invoice.getRoundedDouble("DAmount"), settings.getCurrencyHtmlEntityAt(Invoice.getInt("Currency")))
                                        :"")
                                    + ("</td>")
                                    + "<td class=\"green\">"
                                    +(Invoice.getInt("IsCredit")==1?
                                        AppHelper.formatMoneyWithSymbol(Invoice.getRoundedDouble("DAmount"), settings.getCurrencyHtmlEntityAt(Invoice.getInt("Currency")))
                                        :"")
                                    + ("</td>"));

                                    // The totals for a currency are created the first time a row
                                    // in that currency appears. Currencies with no rows have no
                                    // map entry.
                                    CurrencyTotals total = currencies.get(Invoice.getInt("Currency"));
                                    if (total == null) {
                                        total = new CurrencyTotals(Invoice.getInt("Currency"));
                                        currencies.put(Invoice.getInt("Currency"), total);
                                    }

                                    // 1 = debit, 2 = credit
                                    if (Invoice.getInt("IsCredit") == 0) {
                                        total.add(1, Invoice.getRoundedDouble("DAmount"));
                                    } else {
                                        total.add(2, Invoice.getRoundedDouble("DAmount"));
                                    }
			              }else{

                             // Every other currency gets an empty pair, so the cells stay under
                             // their headers.
                             AppHelper.appendHtml(out, "<td/><td/>");
			               }
				        }
                    }
				        
                                // The main Debit and Credit cells always show the scaled amounts
                                // in the main currency. The Balance cell is added only when UTD is
                                // 0.
                                AppHelper.appendHtml(out,("\t\t  <td class=\"red\">"+AppHelper.formatMoneyWithSymbol(Invoice.getRoundedDouble("Debit"), settings.getCurrencyHtmlEntity())+"</td> "
                            + "\n"+"<td class=\"green\">"+AppHelper.formatMoneyWithSymbol(Invoice.getRoundedDouble("Credit"), settings.getCurrencyHtmlEntity())+"</td> "
                            + ("\n")
                            + ((UTD==0?"<td class=\"" +cColor + "\">" + AppHelper.formatMoneyWithSymbol(Invoice.getRoundedDouble("Balance"), settings.getCurrencyHtmlEntity()) + "</td>   ":""))
                            + ("</tr>")));
				        
                    }
                    // XML rows carry the raw EDate and TDate strings and two-decimal amounts.
                    // Balance is included only when UTD is 0.
                    if(rpMode == 2)
                     AppHelper.appendHtml(out, 
                        ("<Result SN=\""+rn+"\" "
                           +"EntryDate=\""+ Invoice.getString("EDate") +"\" "
                           +"Date=\""+ Invoice.getString("TDate") +"\" "
                           +"Description=\""+ AppHelper.escapeXmlAttr(Invoice.getString("Description"))  +"\" "
                           +"RefNo=\""+ Invoice.getString("RefNo") +"\" "
                           +"Debit=\""+ AppHelper.formatNumber(Invoice.getRoundedDouble("Debit"),2)+"\" "
                           +"Credit=\""+AppHelper.formatNumber( Invoice.getRoundedDouble("Credit"),2)+"\" "
                            + (UTD==0?("Balance=\""+AppHelper.formatNumber( Invoice.getRoundedDouble("Balance"),2)+"\" "):"")
                        + "class=\""+cColor+"\" "
                           +("/>\t")));
                     // When UTD is 0 the opening record comes first, so every row starts with a
                     // comma. Otherwise only rows after the first do. For example, with UTD 1, row
                     // rn=1 has no comma and row rn=2 has one.
                     if(rpMode == 3)
                    AppHelper.appendHtml(out, 
                        ((UTD==0 || rn>1 ? "," : "") +"{\"SN\":\""+rn+"\" "
                           +",\"EntryDate\":\""+ Invoice.getString("EDate") +"\" "
                           +",\"Date\":\""+ Invoice.getString("TDate") +"\" "
                          + ",\"Description\":\""+ AppHelper.escapeJsString(Invoice.getString("Description"))  +"\" "
                           +",\"RefNo\":\""+ Invoice.getString("RefNo") +"\" "
                           +",\"Debit\":\""+ AppHelper.formatNumber(Invoice.getRoundedDouble("Debit"),2)+"\" "
                           +",\"Credit\":\""+AppHelper.formatNumber( Invoice.getRoundedDouble("Credit"),2)+"\" "
                            + (UTD==0?(",\"Balance\":\""+AppHelper.formatNumber( Invoice.getRoundedDouble("Balance"),2)+"\" "):"")
                        + (("}"))));
                     // CSV rows write the rounded doubles directly rather than through
                     // formatNumber. Only the description goes through csvField.
                     if(rpMode == 8)
                    AppHelper.appendHtml(out, 
                        (""+rn+""
                           +","+ Invoice.getString("EDate") +""
                           +","+ Invoice.getString("TDate") +""
                           +(","  + AppHelper.csvField(Invoice.getString("Description"))+  "")
                           +","+ Invoice.getString("RefNo") +""
                           +"," +Invoice.getRoundedDouble("Debit")+""
                           +"," +Invoice.getRoundedDouble("Credit")+""
                            + (UTD==0?("," +Invoice.getRoundedDouble("Balance")+""):"")
                           +"\n"));

                   }    if(rpMode==1){
                    // The footer is added only in per-currency mode. Its four empty cells sit
                    // under the date, description and reference columns.
                    AppHelper.appendHtml(out,("</tbody>"));
        if(showeachcurrency)
            {
                if(settings.isMultiCurrency()){
                    AppHelper.appendHtml(out, ("<tfoot><tr>"));
                    AppHelper.appendHtml(out, ("<th/><th/><th/><th/>"));
			        for (Currency currency : settings.currencies) {

                    if(currency.getId()==0) continue;
                    CurrencyTotals total = currencies.get(currency.getId());
                    // A currency with no rows gets a fresh, empty CurrencyTotals, so its footer
                    // cells are still written and the columns stay aligned.
                    if(total==null) total = new CurrencyTotals(currency.getId());
                    AppHelper.appendHtml(out, "<th class=\"red\">" + AppHelper.formatMoneyWithSymbol(total.getTotal(1) , settings.getCurrencyHtmlEntityAt(currency.getId())) + "</th>");
                    AppHelper.appendHtml(out, "<th class=\"green\">" + AppHelper.formatMoneyWithSymbol(total.getTotal(2) , settings.getCurrencyHtmlEntityAt(currency.getId())) + "</th>");
                    }
                   // The overall footer totals are the scaled sums from the loop. An empty cell
                   // sits under Balance when that column exists.
                   AppHelper.appendHtml(out, "<th class=\"red\">" + AppHelper.formatMoneyWithSymbol(totalDebit,settings.getCurrencyHtmlEntity()) + "</th>"
                           + "<th class=\"green\">" + AppHelper.formatMoneyWithSymbol( totalCredit,settings.getCurrencyHtmlEntity()) + "</th>"
                           + (UTD==0?("<th/>"):"")
                           + "</tr></tfoot>");
                }
            }
                    AppHelper.appendHtml(out,("</table></div>")); }

                // In HTML mode two panels follow the table. One holds the customer's details; the
                // other holds the period figures.
                if(rpMode == 1){
        // The customer's current balance colour and figure come from the customers row, not from
        // the period being shown.
        String cRcColor=Cust.getRoundedDouble("CurrentBal")<0?"red":"green";
        AppHelper.appendHtml(out,("<div class=\"row\">"
            +"<div class=\"col-sm-6\" >"
              +"<table class=\"table table-condensed table-striped table-hover\" >"
                +("<tr>"+"<td>")+ AppHelper.joinWithSpaces(settings, settings.getCustomerLabel()) +"-ID"+(":</td>")+"<td>"+Cust.getString("ID") +("</td>")+("</tr>")
                  +("<tr>"+"<td>") + AppHelper.joinWithSpaces(settings, settings.getContactNameLabel()) + (" :</td>")+"<td>"+AppHelper.nullToEmptyAlt(Cust.getString("Title")) + " " + Cust.getString("FirstName") + " " + Cust.getString("LastName") +"</td>"+("</tr>")
                  +("<tr>"+"<td>") + AppHelper.joinWithSpaces(settings, settings.getCompanyNameLabel()) + (":</td>")+"<td>"+Cust.getString("CompanyName") +("</td>")+("</tr>")
                      +("<tr>"+"<td>")+ AppHelper.joinWithSpaces(settings, "Address") +(":</td>")+"<td>"+Cust.getString("Address") +("</td>")+("</tr>")
                    +("<tr>"+"<td>") + AppHelper.joinWithSpaces(settings, "Mobile Number") + (": </td>")+"<td>"+Cust.getString("MobileNumber") +("</td>")+("</tr>")
                      +("<tr>"+"<td>") +AppHelper.joinWithSpaces(settings, "Current Balance") + (": </td>")+"<td class='"+cRcColor+"'>"+AppHelper.formatMoneyWithSymbol(Cust.getRoundedDouble("CurrentBal"),settings.getCurrencyHtmlEntity()) +("</td>")+("</tr>")
              +("</table>")
            +("</div>")

          +("<div class=\"col-sm-6\" >")
                +"          <table class=\"table table-condensed table-striped table-hover\" >"
                +("<tr>") +("<td    >")+ AppHelper.joinWithSpaces(settings, "Duration of time") +  (":</td>")+("<td class=\"bold\" >")+stDate+"  TO  "+enDate+("</td>")+("</tr>")
             + (((balanceBFD != 0 && UTD==0) ?("             <tr><td>")+ AppHelper.joinWithSpaces(settings, "Balance Brought Forward") +  (":</td>")+("<td class=\"bold\" >")+AppHelper.formatMoneyWithSymbol(balanceBFD, settings.getCurrencyHtmlEntity())+("</td>")+("</tr>") : ""))
                + ("<tr>") +("<td    >")+ AppHelper.joinWithSpaces(settings, "Total Transactions") +  (":</td>")+("<td class=\"bold\" >")+AppHelper.formatCount(rn)+("</td>")+("</tr>")
                + ("<tr>") +   ("<td>")+ AppHelper.joinWithSpaces(settings, "Total Debit") +  (":</td>")+("<td class=\"bold\" >")+AppHelper.formatMoneyWithSymbol(totalDebit, settings.getCurrencyHtmlEntity())+("</td>")+("</tr>")
                + ("<tr>") +  ("<td>")+ AppHelper.joinWithSpaces(settings, "Total Credit") +  (":</td>")+("<td class=\"bold\" >")+AppHelper.formatMoneyWithSymbol(totalCredit, settings.getCurrencyHtmlEntity())+("</td>")+("</tr>")
                + (UTD==0 ? ("<tr>") +("<td>")+ AppHelper.joinWithSpaces(settings, "Balance Carried Down") +  (":</td>")+("<td class=\"bold\" >")+AppHelper.formatMoneyWithSymbol(balanceCD, settings.getCurrencyHtmlEntity())+("</td>")+("</tr>") : "")
                + ("</table>")
              +("</div>")
            +("</div>")));
            // This closes the card div opened before the table, again only in card mode.
            if(wrapinBootcard) AppHelper.appendHtml(out, ("</div>"));

                }

                
                    // The XML Totals element holds the period figures and customer identity, and
                    // the closing tag ends the root element. The brought-forward and carried-down
                    // attributes appear only when UTD is 0.
                    if(rpMode == 2)
                     AppHelper.appendHtml(out, 
                        ("<Totals "+"\n"
                             +(UTD==0?("baalancebroughtforward=\""+AppHelper.formatNumber(balanceBFD,2)+"\" "):"")
                             +"TotalTransactions=\""+AppHelper.formatCount(rn)+"\" "
                             +"startdate=\""+stDate+"\" "
                             +"stopdate=\""+enDate+"\" "
                             +"      totaldebit=\""+AppHelper.formatNumber(totalDebit,2)+"\" "
                             +"      totalcredit=\""+AppHelper.formatNumber(totalCredit,2)+"\" "
                             + (UTD==0?("balancec_d=\""+AppHelper.formatNumber(balanceCD,2)+"\" "):"")
                             +"customerid=\""+Cust.getString("ID")+"\" "
                             +"customername=\""+ AppHelper.nullToEmptyAlt(Cust.getString("Title")) +" "+Cust.getString("FirstName")+" "+Cust.getString("LastName") +"\" "
                             +"companyname=\""+Cust.getString("CompanyName")+"\" "
                            +" />"
                            +("</data>")));
                    
                    // The JSON trailer closes the records array. recordcount is rn+1, the
                    // transaction rows plus one: three transactions give "4".
                    if(rpMode==3)
                    AppHelper.appendHtml(out, 
                      ("],\"recordcount\":\""+AppHelper.formatCount(rn+1)+"\" "
                          +",\"startdate\":\""+stDate+"\" "
                          +",\"stopdate\":\""+enDate+"\" "
                             +(UTD==0?(",\"baalancebroughtforward\":\""+AppHelper.formatNumber(balanceBFD,2)+"\" "):"")
                          +",\"totaldebit\":\""+AppHelper.formatNumber(totalDebit,2)+"\" "
                          +",\"totalcredit\":\""+AppHelper.formatNumber(totalCredit,2)+"\" "
                             + (UTD==0?(",\"balancec_d\":\""+AppHelper.formatNumber(balanceCD,2)+"\" "):"")
                          +",\"customerid\":\""+Cust.getString("ID")+"\" "
                          +",\"customername\":\""+ AppHelper.nullToEmptyAlt(Cust.getString("Title")) +" "+Cust.getString("FirstName")+" "+Cust.getString("LastName") +"\" "
                          +",\"companyname\":\""+Cust.getString("CompanyName")+"\" "
                         +("}")));

                    // The CSV trailer writes one key:,"value" line per figure. The record count
                    // uses the same rn+1 rule as JSON.
                    if(rpMode==8)
                    AppHelper.appendHtml(out,  ("recordcount:,\"" + AppHelper.formatCount(rn+1) +"\""+"\n"
                             +("startdate:,\"" + stDate +"\""+"\n")
                             +("stopdate:,\"" + enDate +"\""+"\n")
                             +(UTD==0?("baalancebroughtforward:,\"" + AppHelper.formatNumber(balanceBFD,2) +"\""+"\n"):"")
                             +("totaldebit:,\"" + AppHelper.formatNumber(totalDebit,2) +"\""+"\n")
                             +("totalcredit:,\"" + AppHelper.formatNumber(totalCredit,2) +"\""+"\n")
                        + (UTD==0?("balancec_d:,\"" + AppHelper.formatNumber(balanceCD,2) +"\""+"\n"):"")
                             +("customerid:,\"" + Cust.getString("ID") +"\""+"\n")
                             +("customername:,\"" + AppHelper.nullToEmptyAlt(Cust.getString("Title"))+" "+Cust.getString("FirstName")+" "+Cust.getString("LastName") +"\""+"\n")
                             +("companyname:,\"" + Cust.getString("CompanyName") +"\""+"\n")
                             ));

                    // Both result wrappers are refreshed before the success return.
                    Invoice.refreshRows();
                    Cust.refreshRows();
                            return true;
                        } else {
                            // This branch is reached when the customer id matched no row, or when
                            // the UserID filter hid it. A message goes to the footer buffer and a
                            // reply is appended to out.
                            settings.setFooterBuffer("You are not allowed to view info for the specified record");
                            AppHelper.appendReply(out, settings, null);
                           
                        }
        return false;                    
}


    // Appends one summary row for a customer in the chosen format. The row holds the
    // brought-forward balance, five per-type totals for the period and the last transaction's
    // stored balance. The row is written only when at least one total is positive.
    public void writeCustomerSummary(DbConnector Con,SessionSettings settings,StringBuilder out,int rpMode,String p_cid,String p_cidnam,String stDate,String enDate){
     
        double tInvoice = 0, tReceipt = 0, tCJournal = 0, tDJournal = 0, tPVoucher = 0, balanceBFD = 0;
        String query="";
        // cs holds the session currency and appears nowhere else in this method.
        int cs=settings.getCurrency();
        String sqlCid = escapeSqlLiteral(p_cid);
        String sqlStDate = escapeSqlLiteral(stDate);
        String sqlEnDate = escapeSqlLiteral(enDate);
            	// This is the same five-way union as the ledger, without the Details, DAmount,
            	// IsCredit and Currency columns. It always filters and sorts on entry dates, so
            	// there is no UTD choice here.
            	query =" select * from (  select `LTID`,`LTType`, 1 as `Type`,  Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, Date(`DateLastEdited`) as `EDate`, `DateTime` as `TDate`, concat('" +settings.getInvoiceLabel()+"', ' ') as `Description`, `ID` as `RefNo`, (`Total`+`Vat`+`CTax`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `invoice` where `CustomerID`= '" + sqlCid + "' and `DateLastEdited` BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate + " 23:59:59'"
                                + " Union "
                                + " select `LTID`,`LTType`, 2 as `Type`,  Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, Date(`DateLastEdited`) as `EDate`, `DateTime` as `TDate`,"
                                + "if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' )'),CONCAT('Payment Reciept( ',' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')'))"
                                + " as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `receipts` where `CustomerID`= '" + sqlCid + "' and `DateLastEdited` BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate + " 23:59:59'"
                                + " Union "
                                + " select `LTID`,`LTType`, 3 as `Type`, `DateTime`,`DateTime_`, `DateTime` as `EDate` , `Date` as `TDate`, CONCAT('Credit "
                                + settings.getFundNoteLabel() +": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `journals` where `Type`='1' and  `CustomerID`= '" + sqlCid + "' and `DateTime` BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate +"'"
                                + " Union "
                                + " select `LTID`,`LTType`, 4 as `Type`,  `DateTime`,`DateTime_`, `DateTime` as `EDate`, `Date` as `TDate`,  CONCAT('Debit "
                                + settings.getFundNoteLabel() +": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `journals` where `Type`='0' and  `CustomerID`= '" + sqlCid + "' and `DateTime` BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate +"'"
                                + " Union "
                                + " select `LTID`,`LTType`, 5 as `Type`,  `DateRegistered` as `DateTime`,`DateRegistered_` as `DateTime_`, `DateRegistered` as `EDate`, `Date` as `TDate`, CONCAT('Payment Voucher: ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                + " from `pvoucher` where `CustomerID`= '" + sqlCid + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + sqlStDate +"'  and '" + sqlEnDate +"'"
                                + " ) as `Data` order by `Data`.`DateTime` ASC,`Data`.`DateTime_` ASC,`Data`.`Type` ASC";

                        // rn and ra are declared as in the ledger method, but this method only
                        // reads totals from the rows.
                        ResultSetWrapper Invoice = Con.query(query);
                        int rn = 0,ra=0;
                        double balanceCD=0;
                        String broughtForwardText="";

                    
//<editor-fold defaultstate="collapsed" desc="Retrieving Balance Brought Forward">
                   if(Invoice.next() && Invoice.getInt("LTID") > 0){
                                int openingRecordLtID = Invoice.getInt("LTID");
                                int openingRecordLtType = Invoice.getInt("LTType");
                                String openingTableName = "";
                                String openingDateColumn = "DateTime";

                                switch (openingRecordLtType) {
                                    case 1 : openingTableName = "invoice"; openingDateColumn = "DateLastEdited"; break;
                                    case 2 : openingTableName = "receipts"; openingDateColumn = "DateLastEdited"; break;
                                    case 3 : openingTableName = "journals"; openingDateColumn = "DateTime"; break;
                                    case 10 : openingTableName = "pvoucher"; openingDateColumn = "DateRegistered"; break;
                                    default : break;
                                }

                                ResultSetWrapper openingBalanceRows = Con.query("select  `CurrentBal`,Date(`"+openingDateColumn+"`) as `Date` from `" + openingTableName + "` where `ID`=" + openingRecordLtID + " and `CustomerID`= '" + sqlCid + "'");
                                openingBalanceRows.next();
                                balanceBFD = openingBalanceRows.getRoundedDouble("CurrentBal");
                                broughtForwardText = "Balance Brought Forward from " +  openingBalanceRows.getString("Date");
                                openingBalanceRows.refreshRows();
                   }
//</editor-fold>

                   Invoice.beforeFirst();

                   // Type decides which total a row adds to. Invoices, debit journals and payment
                   // vouchers add their Debit; receipts and credit journals add their Credit. All
                   // amounts are already scaled by ToGCRate in the query.
                   while (Invoice.next()){
                   switch(Invoice.getInt("Type")){
//<editor-fold defaultstate="collapsed" desc="Invoice">
                       case 1:
                                    tInvoice = tInvoice + Invoice.getRoundedDouble("Debit");
                                    break;//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Receipt">
                       case 2:
                                    tReceipt = tReceipt + Invoice.getRoundedDouble("Credit");
                                    break;//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Credit Journal">
                       case 3:
                                    tCJournal = tCJournal + Invoice.getRoundedDouble("Credit");
                                    break;//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Debit Journal">
                       case 4:
                                    tDJournal = tDJournal + Invoice.getRoundedDouble("Debit");
                                    break;//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Payment Voucher">
                       case 5:
                                    tPVoucher = tPVoucher + Invoice.getRoundedDouble("Debit");
                                    break;//</editor-fold>

                       default:
                                    break;
                   }
                   // As in the ledger, the closing balance is the last row's stored Balance, not a
                   // computed sum.
                   balanceCD = Invoice.getRoundedDouble("Balance");   
                   }
                    // The row is written only when some total is positive. A customer with no
                    // transactions in the period, or with only zero or negative amounts, produces
                    // no output.
                    if((tInvoice > 0 || tReceipt > 0 || tCJournal > 0 || tDJournal > 0 || tPVoucher > 0)){
                       
                    // The HTML row links the name to the customer details page. The raw id is used
                    // in both the cell and the link.
                    if(rpMode==1)
                    AppHelper.appendHtml(out, 
                        ("<tr>"
                        +("<td>"+p_cid+"</td>")
                            +("<td>"+("<a href=\""+("Cust_Details.jsp?_durl=1&ID="+p_cid)+"\""+" title=\""+ AppHelper.translateText(settings,"Details of") + " " + AppHelper.translateText(settings,settings.getCustomerLabel()) +" with ID:"+p_cid+"\""+">"+ p_cidnam +"</a></td>"))
                            +("<td>"+AppHelper.formatMoneyWithSymbol(balanceBFD,settings.getCurrencyHtmlEntity())+"</td>")
                            +("<td>"+AppHelper.formatMoneyWithSymbol(tInvoice,settings.getCurrencyHtmlEntity())+"</td>")
                            +("<td>"+AppHelper.formatMoneyWithSymbol(tReceipt,settings.getCurrencyHtmlEntity())+"</td>")
                            +("<td>"+AppHelper.formatMoneyWithSymbol(tCJournal,settings.getCurrencyHtmlEntity())+"</td>")
                            +("<td>"+AppHelper.formatMoneyWithSymbol(tDJournal,settings.getCurrencyHtmlEntity())+"</td>")
                            +("<td>"+AppHelper.formatMoneyWithSymbol((tPVoucher),settings.getCurrencyHtmlEntity())+"</td>")
                            +("<td>"+AppHelper.formatMoneyWithSymbol(balanceCD,settings.getCurrencyHtmlEntity())+"</td>")
                        +("</tr>")));
                    // The XML Result attributes use two-decimal figures and escape only the
                    // customer name.
                    if(rpMode==2)
                     AppHelper.appendHtml(out, 
                          ("<Result "+"\n"
                             +"CID=\""+p_cid+"\" "
                             +"CName=\""+AppHelper.escapeXmlAttr(p_cidnam)+"\" "
                             +"OpeningBalance=\""+AppHelper.formatNumber(balanceBFD,2)+"\" "
                             +"TInvoice=\""+AppHelper.formatNumber(tInvoice,2)+"\" "
                             +"TReceipt=\""+AppHelper.formatNumber(tReceipt,2)+"\" "
                             +"TCJournal=\""+ AppHelper.formatNumber(tCJournal,2)+"\" "
                             +"TDJournal=\""+ AppHelper.formatNumber(tDJournal,2)+"\" "
                             +"TPVoucher=\""+ AppHelper.formatNumber((tPVoucher),2)+"\" "
                             +"ClosingBalance=\""+ AppHelper.formatNumber(balanceCD,2)+"\" "
                             +("/>\t")));
                     // Each JSON object ends with a comma, so successive calls join into a
                     // comma-separated list.
                     if(rpMode==3)
                    AppHelper.appendHtml(out, 
                        ("{\"CID\":\""+p_cid+"\" "
                             +",\"CName\":\""+AppHelper.escapeJsString(p_cidnam)+"\" "
                             +",\"OpeningBalance\":\""+AppHelper.formatNumber(balanceBFD,2)+"\" "
                             +",\"TInvoice\":\""+AppHelper.formatNumber(tInvoice,2)+"\" "
                             +",\"TReceipt\":\""+AppHelper.formatNumber(tReceipt,2)+"\" "
                             +",\"TCJournal\":\""+ AppHelper.formatNumber(tCJournal,2)+"\" "
                             +",\"TDJournal\":\""+ AppHelper.formatNumber(tDJournal,2)+"\" "
                             +",\"TPVoucher\":\""+ AppHelper.formatNumber((tPVoucher),2)+"\" "
                             +",\"ClosingBalance\":\""+ AppHelper.formatNumber(balanceCD,2)+"\" "
                            + ("},")));
                    // Each CSV value is wrapped in double quotes. The name is inserted between the
                    // quotes as given.
                    if(rpMode==8)
                    AppHelper.appendHtml(out, 
                         ("\""+p_cid+"\" "
                             +",\""+p_cidnam+"\""
                             +",\""+AppHelper.formatNumber(balanceBFD,2)+"\""
                             +",\""+AppHelper.formatNumber(tInvoice,2)+"\""
                             +",\""+AppHelper.formatNumber(tReceipt,2)+"\""
                             +",\""+ AppHelper.formatNumber(tCJournal,2)+"\""
                             +",\""+ AppHelper.formatNumber(tDJournal,2)+"\""
                             +",\""+ AppHelper.formatNumber((tPVoucher),2)+"\""
                             +",\""+ AppHelper.formatNumber(balanceCD,2)+"\""
                             +("\n")));
                    
                    }
                   Invoice.refreshRows();
    }

    // Escapes a value for use inside a quoted MySQL string literal.
    private static String escapeSqlLiteral(String value) {
        // A null input returns null. Concatenated into the query text, it becomes the four
        // characters null between the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again. For example, a'b\c becomes a\'b\\c. In the other order, a' would become
        // a\\', and that quote would end the literal.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        // This returns the same name given in the servlet annotation.
        return "Cust_Ledger";
    }
}
