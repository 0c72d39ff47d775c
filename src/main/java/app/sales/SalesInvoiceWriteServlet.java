/*
 * Renders the sales invoice entry screen and, when a filled form is posted, writes the invoice.
 * The default mode checks the daily balance and then emits the form and cart scripts. Modes 4 and
 * 5 read customer, payment, tax and newline-separated item data from the request, and re-price
 * items from the database unless access rights let client prices stand. They then recompute totals
 * and compare them with the submitted ones. Inside one database transaction they insert the
 * invoice, item rows, stock deductions, material usage, journal postings, receipts and loyalty
 * points, and after commit they log, notify, email, text and return the new invoice ID. Every mode
 * ends in a single writeOutput call that uses the shared output buffer.
 */
package app.sales;

import app.balance.BalanceCheck;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.DoubleCounter;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web.EmailTransactionServlet;
import app.web2.AppHelper;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.DetachedRequest;
import app.web2.MailSender;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Servlet answering both the plain and the .jsp form of the same path. Form helpers, receipt
 * insertion, loyalty points, referral commission and dispatch are inherited from InvoiceWriteBase,
 * because no other source for these unqualified calls appears here.
 */
@WebServlet(name="Sales_InvoiceWrite",urlPatterns={"/Sales_InvoiceWrite","/Sales_InvoiceWrite.jsp"})
public class SalesInvoiceWriteServlet extends InvoiceWriteBase{

    // The session and module checks run before rpMode is read, so they apply to every branch.
    // Modes 1 to 3 add nothing to the buffer, modes 4 and 5 write an invoice, and any other value,
    // including 0 or a missing parameter, renders the form.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request,response,settings,db);
        AppHelper.checkModuleAccess(request,settings,db,"12",true);

        String scriptName=AppHelper.getScriptName(request);
        String recSetControlString="";
        StringBuilder outputBuffer=new StringBuilder();
        int rpMode=AppHelper.getIntParam(request,"rpMode");
        switch(rpMode){
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:{
                // The attribute is read only when present. When it is true, startTransaction is
                // skipped here, but commitTransaction near the end still runs either way.
                boolean calledFromOther=false;
                if(AppHelper.isPresent(request.getAttribute("CalledFromAnotherModule"))){
                    calledFromOther=AppHelper.isTrueAttribute(request.getAttribute("CalledFromAnotherModule"));
                }
                StringBuilder resultBuilder=new StringBuilder();
                try{
                    if(!calledFromOther) AppHelper.startTransaction(request,db,settings);
                    // A failed daily balance check becomes an exception whose message is the
                    // SpecialException setting. The generic catch below puts that message in the
                    // footer and rolls back.
                    if(!BalanceCheck.checkDailyBalance(request,outputBuffer,db,settings)) throw new ConnectionException(settings.getSettingString("SpecialException"));

                    AppHelper.checkRecordLimit2(db,settings,"`invoice`",settings.getInvoiceLabel());

                    boolean submittedForWriting=false;
                    // offlineReference starts as the bare SQL keyword NULL. When an offline ID is
                    // sent it becomes a quoted, escaped literal, so either form drops straight
                    // into the OF_ID slot of the invoice INSERT. submittedForWriting is true only
                    // in partly-offline mode with _offlinesync present, and later it switches off
                    // re-pricing and the total comparison.
                    String offlineReference="NULL";
                    String offlineReferenceRaw=AppHelper.getStringParam(request,"offlineid");
                    if(AppHelper.hasText(offlineReferenceRaw)){
                        offlineReference="'"+escapeSqlText(offlineReferenceRaw)+"'";
                        submittedForWriting=settings.isPartlyWorkOffline()&&AppHelper.hasText(AppHelper.getRawParam(request,"_offlinesync"));
                    }
                    // Both variables hold SQL text rather than values. The defaults make the
                    // database stamp the invoice with its own UTC time.
                    String transactionTimestamp="UTC_TIMESTAMP()";
                    String dateTransaction="UTC_TIMESTAMP()";
                    int backDated=0;
                    // Backdating needs access right 151 and a TransDate. DATEDIFF(UTC_DATE(),
                    // date) is positive only for past dates: three days ago gives 3, so the
                    // invoice is marked backdated and uses that date. Today or a future date gives
                    // 0 or less, and the server timestamp stays.
                    if(settings.isAccessAllowed(151)&&AppHelper.hasText(AppHelper.getParamValue(request,"TransDate"))){
                        String transDate="'"+AppHelper.getDateParamValue(request,settings,"TransDate")+"'";
                        ResultSetWrapper rst=db.query("select DATEDIFF(UTC_DATE(),"+transDate+") as `Diff` , Date("+transDate+") as `TransDate`");
                        if(!rst.next()) throw new ConnectionException("Date Difference  record not found");
                        if(rst.getInt("Diff")>0){
                            backDated=1;
                            transactionTimestamp=transDate;
                            dateTransaction=rst.getString("TransDate");
                        }
                        rst.refreshRows();
                    }
                    // Without right 151, an offline-synced invoice takes the time it was recorded
                    // offline (_offline_rtime), whether or not that time is in the past. backDated
                    // stays 0, so notes, log text and notifications do not call it backdated.
                    if(!settings.isAccessAllowed(151)&&submittedForWriting&&AppHelper.hasText(AppHelper.getParamValue(request,"_offline_rtime"))){
                        transactionTimestamp="'"+AppHelper.getDateParamValue(request,settings,"_offline_rtime")+"'";
                        ResultSetWrapper rst=db.query("select DATEDIFF(UTC_DATE(),"+transactionTimestamp+") as `Diff` , Date("+transactionTimestamp+") as `TransDate`");
                        rst.next();
                        dateTransaction=rst.getString("TransDate");
                        rst.refreshRows();
                    }
                    // With auto-supply switched off, the Supplied parameter decides and only the
                    // exact value 1 counts. supplied governs the stock availability checks and
                    // whether UnitsInStock is reduced when items are written.
                    boolean supplied=true;
                    int suppliedValue=1;
                    if(settings.getInvoicedItemsAutoSupplied()==0){
                        suppliedValue=AppHelper.getIntParamValue(request,"Supplied");
                        supplied=suppliedValue==1;
                    }
                    // showPending becomes WHApproved on product rows: 1 normally, 0 when items
                    // need warehouse approval.
                    boolean showPending=true;
                    if(settings.getInvoicedItemsNeedWHMApproval()==1){
                        showPending=false;
                    }
                    String partnerContact="";
                    String partnerPhone="";
                    String partnerName="";
                    // partnerId is the key into customers. For customertype 0 it is forced to "0",
                    // and customer2 instead carries a customers1 ID, which is stored in
                    // CustomerIDA.
                    String partnerId=AppHelper.getStringParam(request,"CustomerID");
                    int customerType=AppHelper.getIntParamOrZero(request,"customertype");
                    String customer2="0";
                    if(customerType==0){
                        partnerId="0";
                        // For an existing customers1 record, its mobile, name and email are kept
                        // for messages. If no row matches, the contact fields stay empty but
                        // customer2 still holds the submitted ID.
                        if(AppHelper.hasText(AppHelper.getStringParam(request,"CustomerIDA"))){
                            customer2=AppHelper.getStringParam(request,"CustomerIDA");
                            ResultSetWrapper rst=db.query("select * from `customers1` where `ID`='"+escapeSqlText(customer2)+"' limit 1");
                            if(rst.next()){
                                partnerPhone=rst.getString("Mobile");
                                partnerName=rst.getString("Name");
                                partnerContact=rst.getString("Email");
                            }
                            rst.refreshRows();
                        }else{
                            // New customer details are cut to 50, 250, 20 and 40 characters. A
                            // name is mandatory, and findOrCreateCustomer supplies the customers1
                            // ID that customer2 takes.
                            String customerNameForm=AppHelper.getLimitedParam(request,"NewCustomerName",50);
                            String customerAddressForm=AppHelper.getLimitedParam(request,"NewCustomerAddress",250);
                            String customerMobileForm=AppHelper.getLimitedParam(request,"NewCustomerMobile",20);
                            String customerEmailForm=AppHelper.getLimitedParam(request,"NewCustomerEmail",40);
                            if(AppHelper.isBlankString(customerNameForm)){
                                throw new ConnectionException(AppHelper.translateString(settings,"At least the name of the new")+" "+AppHelper.translateString(settings,settings.getCustomerLabel())+" "+AppHelper.translateString(settings,"should be provided"));
                            }
                            customer2=AppHelper.findOrCreateCustomer(request,outputBuffer,settings,db,customerNameForm,customerAddressForm,customerMobileForm,customerEmailForm);
                            partnerPhone=customerMobileForm;
                            partnerName=customerNameForm;
                            partnerContact=customerEmailForm;
                        }
                    }else if(partnerId.length()>3&&partnerId.substring(0,2).equals("OF")){
                        ResultSetWrapper rst=db.query("select `ID` from `customers` where `OF_ID`='"+escapeSqlText(partnerId)+"'");
                        if(rst.getRowCount()==1){
                            rst.next();
                            partnerId=rst.getString("ID");
                            rst.refreshRows();
                        }else{
                            throw new ConnectionException(AppHelper.translateString(settings,"Could not find")+" "+AppHelper.translateString(settings,settings.getCustomerLabel())+" "+AppHelper.translateString(settings," with specified offline")+" ID:"+partnerId);
                        }
                    }
                    // The numeric form of partnerId drives every "customerId>0" test below, so the
                    // walk-in "0" gets no customer-specific pricing, points or referral.
                    int customerId=AppHelper.parseIntValue(partnerId);
                    float discountLimit=0F;
                    double totalAmountGoods=0D;
                    // Tax rates and the inclusive flag start from the settings, and each is
                    // replaced only when its own request parameter is non-empty.
                    float vatrate=settings.vatRate;
                    float cTaxRate=settings.ctaxRate;
                    int vatInclusive=settings.vatInclusive;
                    if(AppHelper.hasText(AppHelper.getParamValue(request,"VatRate"))){
                        vatrate=AppHelper.getFloatValue(request,"VatRate");
                    }
                    if(AppHelper.hasText(AppHelper.getParamValue(request,"CTaxRate"))){
                        cTaxRate=AppHelper.getFloatValue(request,"CTaxRate");
                    }
                    if(AppHelper.hasText(AppHelper.getParamValue(request,"VatInclusive"))){
                        vatInclusive=AppHelper.getIntParamValue(request,"VatInclusive");
                    }

                    double grossTotal=0D;
                    double taxableAmount=0D;
                    double totalDiscount=0D;
                    // An invoice-level discount is accepted only when customer discounts are
                    // enabled and access right 42 is granted. Otherwise it stays 0.
                    if(settings.getCustomersCanGetDiscount()==1&&settings.isAccessAllowed(42)){
                        totalDiscount=AppHelper.getDoubleParam(request,"Discount");
                    }
                    // These are client-side figures. Total, Vat and CTax are later overwritten
                    // with server values, and TheTotal serves only the consistency check.
                    double taxAmount=AppHelper.getDoubleParam(request,"WHTax");
                    double taxes=AppHelper.getDoubleParam(request,"Vat");
                    double cTaxes=AppHelper.getDoubleParam(request,"CTax");
                    double totalTransaction=AppHelper.getDoubleParam(request,"Total");
                    double calculatedNetAmountDue=AppHelper.getDoubleParam(request,"TheTotal");
                    // If TheTotal is missing or 0, it is derived. Inclusive: Total 1075, Vat 75,
                    // CTax 0, Discount 0 gives 1000. Exclusive: Total minus Discount.
                    if(calculatedNetAmountDue==0D){
                        if(vatInclusive==1){
                            calculatedNetAmountDue=totalTransaction-taxes-cTaxes-totalDiscount;
                        }else{
                            calculatedNetAmountDue=totalTransaction-totalDiscount;
                        }
                    }
                    double amountPaid=AppHelper.getDoubleParam(request,"Paid");
                    double creditCardPayment=AppHelper.getDoubleParam(request,"PaidCASH");
                    double bankTransferPayment=AppHelper.getDoubleParam(request,"PaidBANK");
                    double changeAmount=AppHelper.getDoubleParam(request,"Change");
                    // The amount received is Paid minus Change, for example 120 − 20 = 100. When
                    // payment during invoicing is disabled, both are zeroed, so no receipt is
                    // written later.
                    double actualReceivedFromCustomer=amountPaid-changeAmount;
                    if(settings.getSettingInt("CustomersMakePaymentsDuringInvoicing")==0){
                        actualReceivedFromCustomer=0D;
                        changeAmount=0D;
                    }
                    int paymentOption=AppHelper.getIntParamOrZero(request,"Poption");
                    // For payment option 2, PaidCASH plus PaidBANK must equal the amount received
                    // to the cent. Comparing rounded cents avoids float noise: 60.10 + 39.90 and
                    // 100.00 both give 10000.
                    if(paymentOption==2&&Math.round((creditCardPayment+bankTransferPayment)*100)!=Math.round(actualReceivedFromCustomer*100)){
                        throw new ConnectionException(AppHelper.translateString(settings,"Amount paid to BANK/POS and CASH exceeds the total amount entered as paid"));
                    }
                    String paymentRefNo=AppHelper.getLimitedParam(request,"RefNo",35);
                    int bankAccountId=AppHelper.getIntParamOrZero(request,"BankAccID");
                    // With a positive payment under option 1 or 2, a RefNo (at most 35 characters)
                    // and a non-zero BankAccID are both required.
                    if(actualReceivedFromCustomer>0D&&((paymentOption==1)||(paymentOption==2))&&AppHelper.isBlankString(paymentRefNo)){
                        throw new ConnectionException(""+AppHelper.translateString(settings,"Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
                    }
                    if(actualReceivedFromCustomer>0D&&((paymentOption==1)||(paymentOption==2))&&bankAccountId==0){
                        throw new ConnectionException(""+AppHelper.translateString(settings,"Payment Mode: BANK specified, but no Bank Account was specified"));
                    }
                    int pointValueUsed=AppHelper.getIntParamOrZero(request,"PointValueUsed");
                    int pointValueEarn=AppHelper.getIntParamOrZero(request,"PointValueEarn");
                    int itemSeparatorCount=AppHelper.getIntParamOrZero(request,"Items");
                    String itemsData=AppHelper.trimValue(AppHelper.getParamRaw(request,"ItemsData"));

                    // A currency name, if given, overrides the numeric Currency.
                    // toGlobalCurrencyRate multiplies invoice-currency amounts into global
                    // currency throughout (50 at rate 2 is 100 global), and dividing by it
                    // converts back.
                    int currency=AppHelper.getIntParamOrZero(request,"Currency");
                    String currencyText=AppHelper.getStringParam(request,"CurrencyName");
                    if(AppHelper.hasText(currencyText)) currency=settings.getCurrencyIdByWord(currencyText);
                    float toGlobalCurrencyRate=AppHelper.getToGcRate(request,settings,currency);

                    if(AppHelper.isBlankString(partnerId)){
                        throw new ConnectionException(AppHelper.translateString(settings,"No "+settings.getCustomerLabel()+" Selected "));
                    }
                    // The due date becomes a quoted literal or the bare SQL NULL, ready for direct
                    // insertion.
                    String dueDateRaw=AppHelper.getDateParam(request,settings,"DPaymentDue");
                    String paymentDueDate=(AppHelper.hasText(dueDateRaw)?("'"+dueDateRaw+"'"):"NULL");
                    String transactionNotes=AppHelper.getStringParam(request,"Notes");
                    // For backdated invoices the translated word "Back-Dated" is put in front of
                    // the stored notes.
                    if(backDated!=0) transactionNotes=AppHelper.translateWord(settings,"Back-Dated")+" "+transactionNotes;
                    String quotationRefs=AppHelper.getStringParam(request,"QuotationIDs");
                    // If either category value is blank, both are replaced together by the default
                    // pair, so the stored pair is never half from the form.
                    String fType=AppHelper.cleanValue(AppHelper.getParamRaw(request,"CategoryID"));
                    String fCat=AppHelper.cleanValue(AppHelper.getParamRaw(request,"SubCategoryID"));
                    if(AppHelper.isBlankString(fType)||AppHelper.isBlankString(fCat)){
                        fType="23";
                        fCat="39";
                    }

                    // itemsMap is keyed by type and ID, such as "1_57" for stock 57 or "0_12" for
                    // service 12. Each entry holds the requested Qty and UnitPrice, and the server
                    // price fields are added to it later for re-pricing.
                    Map itemsMap=new HashMap();
                    String[] itemRows=AppHelper.splitBy("\n",itemsData);
                    int rows=AppHelper.arrayLength(itemRows);
                    int rPid=0;
                    // each item occupies itemcols consecutive lines of the items data
                    int itemcols;
                    // For example, 18 lines with Items = 2 gives 9 columns, and 16 lines gives 8.
                    // Every array below is sized rows/itemcols, which is the item count.
                    itemcols=rows/itemSeparatorCount;
                    String[] itemType=new String[rows/itemcols];
                    int[] itemId=new int[rows/itemcols];
                    double[] itemQty=new double[rows/itemcols];
                    double[] itemPrice=new double[rows/itemcols];
                    double[] itemAPrice=new double[rows/itemcols];
                    double[] itemPriceDiscount=new double[rows/itemcols];
                    String[] itemNote=new String[rows/itemcols];
                    String[] itemTaxable=new String[rows/itemcols];
                    int rowCounter=-1;
                    for(int i=0;i<rows;i=i+itemcols){
                        rowCounter++;
                        int fieldOffset=0;

                        // Line order per item with 8 columns: type, id, qty, price, taxable,
                        // APrice, discount, note. With 9 columns a pack multiplier follows the id.
                        itemType[rowCounter]=AppHelper.cleanValue(itemRows[i+(fieldOffset)]);fieldOffset++;
                        itemId[rowCounter]=AppHelper.parseIntValue(AppHelper.cleanValue(itemRows[i+(fieldOffset)]));

                        // The multiplier scales quantity up and both prices down, so the line
                        // value is unchanged: 2 packs of 12 at 120 become 24 units at 10. A
                        // multiplier of 0 is treated as 1.
                        int multi=1;
                        if(itemcols==9){
                            fieldOffset++;
                            multi=AppHelper.parseIntValue(AppHelper.cleanValue(itemRows[i+(fieldOffset)]));
                            if(multi==0) multi=1;
                        }

                        fieldOffset++;
                        itemQty[rowCounter]=AppHelper.parseDoubleValue(AppHelper.cleanValue(itemRows[i+(fieldOffset)]))*multi;
                        fieldOffset++;
                        itemPrice[rowCounter]=AppHelper.parseDoubleValue(AppHelper.cleanValue(itemRows[i+(fieldOffset)]))/multi;
                        fieldOffset++;
                        itemTaxable[rowCounter]=AppHelper.cleanValue(itemRows[i+(fieldOffset)]);
                        fieldOffset++;
                        itemAPrice[rowCounter]=AppHelper.parseDoubleValue(AppHelper.cleanValue(itemRows[i+(fieldOffset)]))/multi;
                        fieldOffset++;
                        itemPriceDiscount[rowCounter]=AppHelper.parseDoubleValue(AppHelper.cleanValue(itemRows[i+(fieldOffset)]));
                        fieldOffset++;
                        itemNote[rowCounter]=AppHelper.cleanValue(itemRows[i+(fieldOffset)]);
                        // Trailing underscores are removed from the note, which is then capped at
                        // 249 characters before it goes into the item INSERTs.
                        itemNote[rowCounter]=AppHelper.trimTrailingChar(itemNote[rowCounter],'_');
                        if(itemNote[rowCounter].length()>249){
                            itemNote[rowCounter]=AppHelper.substringSafe(itemNote[rowCounter],0,249);
                        }
                        // Every line must have a positive quantity. A single zero or negative one
                        // aborts the whole invoice.
                        if(itemQty[rowCounter]<=0D){
                            throw new ConnectionException(AppHelper.translateString(settings,"Quantity not provided for one of the items"));
                        }

                        // Lines repeating the same type and ID share one key, so the map keeps
                        // only the later line's quantity and price.
                        HashMap os=new HashMap();
                        os.put("UnitPrice", itemPrice [rowCounter]);
                        os.put("Qty", itemQty[rowCounter]);
                        itemsMap.put(itemType[rowCounter]+"_"+itemId[rowCounter], os);
                    }
                    int itemLength=itemId.length;


                    // When discounts are not permitted, per-item discounts are zeroed. They then
                    // neither lower prices nor cancel the invoice-level discount below.
                    if(settings.getCustomersCanGetDiscount()!=1||!settings.isAccessAllowed(42)){
                        for(int b=0;b<itemLength;b++){ itemPriceDiscount[b]=0D;}
                    }

                    // If any item carries its own discount, the invoice-level discount is dropped,
                    // so the two kinds never apply together.
                    boolean invoiceDiscountTrue=false;
                    for(int v=0;v<itemLength;v++){
                        if(itemPriceDiscount[v]>0D){
                            invoiceDiscountTrue=true;
                            break;
                        }
                    }
                    if(invoiceDiscountTrue) totalDiscount=0D;
                    // Both ID lists start with "0", so a list still equal to "0" means no items of
                    // that kind, and "0,57,58" is valid in an IN clause. Any type other than "1"
                    // counts as a service here.
                    String itemSKU="0";
                    String ServIDS="0";
                    for(int i=0;i<itemLength;i++){
                        if(AppHelper.equalsSafe(itemType[i],"1")){
                            itemSKU+=","+itemId[i];
                        }else{
                            ServIDS+=","+itemId[i];
                        }
                    }
                    if(!itemSKU.equalsIgnoreCase("0")){
                        Map df=new HashMap();
                        df.put("StockIDs",itemSKU);
                        if(settings.getSettingInt("UsersAttachedToWareHouse")==1){
                            df.put("AllowedUserID",settings.getUserId()+"");
                        }

                        // One query covers all listed stock. Each row must be in the user's
                        // location, and when supplied its units must cover the mapped quantity.
                        // The price must not fall below cost in global terms, for example 4 at
                        // rate 2 is 8 against a cost of 9, which is rejected. The server's price
                        // data is then stored in the map for re-pricing.
                        ResultSetWrapper rst=db.query("select `SellingPrice`*`ToGCRate` as `SellingPriceGlobal` ,`UnitCostPrice`*`ToGCRate` as `UnitCostPriceGlobal` , "+DefaultReport.stockQuery(df));
                        while(rst.next()){
                            if(rst.getInt("LocationID")!=settings.getLocationId()) throw new ConnectionException(AppHelper.translateString(settings,"The specified stock record is not in your location"));

                            HashMap os=(HashMap)itemsMap.get("1_"+rst.getInt("ID"));
                            if(supplied&&rst.getRoundedDouble("UnitsInStock")-AppHelper.parseDoubleSafe(os.get("Qty").toString())<0){
                                throw new ConnectionException("The Specified Stock ID: "+rst.getInt("ID")+" "+settings.getProductLabel()+": "+rst.getString("Product") +" in "+settings.getWareHouseLabel()+": "+rst.getString("WareHouse")+" does not have up to the specified"+" Quantity:"+os.get("Qty").toString()+" It has: "+ AppHelper.formatQuantity(rst.getRoundedDouble("UnitsInStock"),2)+" Units");
                            }
                            if(settings.getSettingInt("CheckPreventSellingBelowCost")==1&&AppHelper.parseDoubleSafe(os.get("UnitPrice").toString())* toGlobalCurrencyRate < rst.getRoundedDouble("UnitCostPriceGlobal")){
                                throw new ConnectionException("The given Selling Price for Stock ID: "+rst.getInt("ID")+" "+settings.getProductLabel()+": "+rst.getString("Product")+" is below its Cost price");
                            }
                            os.put("PID",rst.getInt("PID"));
                            os.put("SellingPrice",rst.getRoundedDouble("SellingPriceGlobal"));
                            os.put("PriceVariations",rst.getString("PriceVariations"));
                            os.put("SDiscount",rst.getString("SDiscount"));
                            os.put("RCustomerPrice",rst.getString("RCustomerPrice"));
                            os.put("PriceLevelReduceable",rst.getString("PriceLevelReduceable"));
                        }
                    }
                    // Re-pricing runs unless both right 112 (stock prices) and right 275 (service
                    // prices) are granted, and never for offline-synced submissions. Inside it, an
                    // item whose own right is granted keeps the client's price.
                    if(!settings.isAccessAllowed(112)||!settings.isAccessAllowed(275)){
                        if(!submittedForWriting){
                            if(!ServIDS.equalsIgnoreCase("0")){
                                if(!settings.isAccessAllowed(275)){
                                    // Only services with Status 1 are loaded. In multi-office mode
                                    // a location-specific price replaces the base Price, and a
                                    // failure of that lookup is ignored, so the base Price is
                                    // kept.
                                    ResultSetWrapper rst=db.query("SELECT * FROM `services` where   `Status`=1 and   `ID` in ("+ServIDS+") ");
                                    boolean msLoc=settings.isMultiOfficeWithLocations();
                                    while(rst.next()){
                                        double price=rst.getRoundedDouble("Price");
                                        if(msLoc){
                                            try{
                                                ResultSetWrapper logicalRst=db.query("select `Price` from `services_price_loc`  where `ServiceID`="+rst.getInt("ID")+ ""+" and `LocationID`="+settings.getLocationId()+" ");
                                                if(logicalRst.next()) price=logicalRst.getRoundedDouble("Price");
                                                logicalRst.refreshRows();
                                            }catch(Exception e){ }

                                        }
                                        HashMap os=(HashMap)itemsMap.get("0_"+rst.getInt("ID"));
                                        os.put("SellingPrice",price);
                                        os.put("PriceVariations",rst.getString("PriceVariations"));
                                        os.put("SDiscount",rst.getString("SDiscount"));
                                        os.put("RCustomerPrice",rst.getString("RCustomerPrice"));
                                        os.put("PriceLevelReduceable",rst.getString("PriceLevelReduceable"));
                                    }
                                }
                            }
                            // The customer's price-level percentage is loaded only for a
                            // registered customer and only when price levels are enabled.
                            // Otherwise discountLimit stays 0, which disables that rule.
                            if((customerId>0)&&(settings.getSettingInt("AllowDiscountPriceLevels")==1)){
                                ResultSetWrapper rst=db.query("SELECT `PriceDiscountPercent` FROM `customers` where `ID`='"+escapeSqlText(partnerId)+"' ");
                                rst.next();
                                discountLimit=rst.getRoundedFloat("PriceDiscountPercent");
                                rst.refreshRows();
                            }
                            Map customerFixedDiscountMap=new HashMap();
                            // The customer's SDiscount is a comma list of key:value pairs keyed
                            // "p<product ID>" or "s<service ID>". "p5:-10%,s3:2" maps p5 to -10%
                            // and s3 to 2, and pieces without a colon are skipped.
                            if((customerId>0)&&(settings.getSettingInt("CustomersCanProdSpecDiscRate")==1)){
                                ResultSetWrapper rst=db.query("SELECT `SDiscount` FROM `customers` where `ID`='"+escapeSqlText(partnerId)+"' ");
                                rst.next(); //Expecting Record to be found
                                String sDiscount=rst.getString("SDiscount");
                                rst.refreshRows();
                                if(AppHelper.hasText(sDiscount)){
                                    String[] discount=sDiscount.split(",");
                                    int discountLength=AppHelper.arrayLength(discount);
                                    for(int a=0;a<discountLength;a++){
                                        String[] disc=discount[a].split(":");
                                        if(disc.length>1) customerFixedDiscountMap.put(disc[0],disc[1]);
                                    }
                                }
                            }
                            // Each item gets a price from the first rule that matches: customer
                            // RCustomerPrice, client price variation, customer-specific entry,
                            // price level, wholesale tiers, then the plain selling price. All of
                            // these work in global currency.
                            for(int o=0;o<itemLength;o++){
                                int id=itemId[o];
                                if(AppHelper.equalsSafe(itemType[o],"1")){
                                    if(settings.isAccessAllowed(112)) continue;
                                    HashMap os=(HashMap)itemsMap.get("1_"+id);
                                    double sPrice=AppHelper.parseDoubleSafe(os.get("SellingPrice").toString());
                                    String pid=os.get("PID").toString();
                                    String sDiscount=os.get("SDiscount").toString();
                                    String priceVariations=os.get("PriceVariations").toString();
                                    String rCustomerPrice=os.get("RCustomerPrice").toString();
                                    int priceLevelReduceable=AppHelper.toInt(os.get("PriceLevelReduceable"));
                                    // RCustomerPrice is added to the selling price: "-10%" on 200
                                    // gives 180, "15" gives 215. The result is rounded to
                                    // autoPriceDPlaces.
                                    if((customerId>0)&&(settings.getSettingInt("AllowRCustomerPrice")==1)&&(!rCustomerPrice.isEmpty())){
                                        itemPrice[o]=AppHelper.roundTo(sPrice+(rCustomerPrice.contains("%")?sPrice*(AppHelper.parseDoubleSafe(rCustomerPrice)/100):AppHelper.parseDoubleSafe(rCustomerPrice)),settings.autoPriceDPlaces);
                                    }else if((settings.getSettingInt("AllowSellingPriceVariation")==1)&&(AppHelper.hasText(priceVariations))){
                                        itemPrice[o]=itemPrice[o]*toGlobalCurrencyRate;
                                    }else if((customerId>0)&&(customerFixedDiscountMap.containsKey("p"+pid))){
                                        String customerFixedD=(String) customerFixedDiscountMap.get("p"+pid);
                                        itemPrice[o]=AppHelper.roundTo(sPrice+(customerFixedD.contains("%")?sPrice*(AppHelper.parseDoubleSafe(customerFixedD)/100):AppHelper.parseDoubleSafe(customerFixedD)),settings.autoPriceDPlaces);
                                    }
                                    else if(settings.getSettingInt("AllowDiscountPriceLevels")==1&&discountLimit>0F&&priceLevelReduceable==1){
                                        itemPrice[o]=AppHelper.roundTo(sPrice - sPrice*(discountLimit/100F),settings.autoPriceDPlaces);
                                    }
                                    else if(settings.getSettingInt("AllowWholeSalePriceSwitching")==1&&!sDiscount.isEmpty()){
                                        itemPrice[o]=AppHelper.parseDoubleSafe(os.get("SellingPrice").toString());
                                        String[] disc=sDiscount.split(",");
                                        int discLength=AppHelper.arrayLength(disc);
                                        for(int a=0;a<discLength;a++){
                                            String[] fixedPrice=disc[a].split(":");
                                            if(itemQty[o]>=AppHelper.parseDoubleSafe(fixedPrice[0])){
                                                itemPrice[o]=AppHelper.roundTo(sPrice-(fixedPrice[1].contains("%")?sPrice*(AppHelper.parseDoubleSafe(fixedPrice[1])/100):AppHelper.parseDoubleSafe(fixedPrice[1])),settings.autoPriceDPlaces);
                                            }
                                        }
                                    }
                                    else{
                                        itemPrice[o]=AppHelper.parseDoubleSafe(os.get("SellingPrice").toString());
                                    }
                                }else{
                                    // Services follow the same rule order, except that
                                    // customer-specific entries are keyed "s" plus the service ID.
                                    if(settings.isAccessAllowed(275)) continue;
                                    HashMap os=(HashMap)itemsMap.get("0_"+id);
                                    double sPrice=AppHelper.parseDoubleSafe(os.get("SellingPrice").toString());
                                    String sDiscount=os.get("SDiscount").toString();
                                    String priceVariations=os.get("PriceVariations").toString();
                                    String rCustomerPrice=os.get("RCustomerPrice").toString();
                                    int priceLevelReduceable=AppHelper.toInt(os.get("PriceLevelReduceable"));
                                    if((customerId>0)&&(settings.getSettingInt("AllowRCustomerPrice")==1)&&(!rCustomerPrice.isEmpty())){
                                        itemPrice[o]=AppHelper.roundTo(sPrice+(rCustomerPrice.contains("%")?sPrice*(AppHelper.parseDoubleSafe(rCustomerPrice)/100):AppHelper.parseDoubleSafe(rCustomerPrice)),settings.autoPriceDPlaces);
                                    }else if((settings.getSettingInt("AllowSellingPriceVariation")==1)&&(AppHelper.hasText(priceVariations))){
                                        itemPrice[o]=itemPrice[o]*toGlobalCurrencyRate;
                                    }else if((customerId>0)&&(customerFixedDiscountMap.containsKey("s"+id))){
                                        String customerFixedD=(String) customerFixedDiscountMap.get("s"+id);
                                        itemPrice[o]=AppHelper.roundTo(sPrice+(customerFixedD.contains("%")?sPrice*(AppHelper.parseDoubleSafe(customerFixedD)/100):AppHelper.parseDoubleSafe(customerFixedD)),settings.autoPriceDPlaces);
                                    }
                                    else if(settings.getSettingInt("AllowDiscountPriceLevels")==1&&discountLimit>0F&&priceLevelReduceable==1){
                                        itemPrice[o]=AppHelper.roundTo(sPrice - sPrice*(discountLimit/100F),settings.autoPriceDPlaces);
                                    }
                                    else if(settings.getSettingInt("AllowWholeSalePriceSwitching")==1&&!sDiscount.isEmpty()){
                                        itemPrice[o]=AppHelper.parseDoubleSafe(os.get("SellingPrice").toString());
                                        String[] disc=sDiscount.split(",");
                                        int discLength=AppHelper.arrayLength(disc);
                                        for(int a=0;a<discLength;a++){
                                            String[] fixedPrice=disc[a].split(":");
                                            if(itemQty[o]>=AppHelper.parseDoubleSafe(fixedPrice[0])){
                                                itemPrice[o]=AppHelper.roundTo(sPrice-(fixedPrice[1].contains("%")?sPrice*(AppHelper.parseDoubleSafe(fixedPrice[1])/100):AppHelper.parseDoubleSafe(fixedPrice[1])),settings.autoPriceDPlaces);
                                            }
                                        }
                                    }
                                    else{
                                        itemPrice[o]=AppHelper.parseDoubleSafe(os.get("SellingPrice").toString());
                                    }
                                }
                            }
                            // Re-priced items are converted from global back to invoice currency
                            // and rounded to two places: 190 at rate 2 gives 95.
                            for(int o=0;o<itemLength;o++){
                                if(settings.isAccessAllowed(AppHelper.equalsSafe(itemType[o],"1")?112:275)) continue;
                                itemPrice[o]=AppHelper.roundTo(AppHelper.asDouble(itemPrice[o])/toGlobalCurrencyRate,2);
                            }
                            // APrice is set to the price before discount for every item, including
                            // those that kept client prices.
                            for(int b=0;b<itemLength;b++){ itemAPrice[b]=itemPrice[b];}
                            // Per-item discounts are then taken off the price, for example APrice
                            // 95 with discount 5 gives 90.
                            if(invoiceDiscountTrue&&(settings.getCustomersCanGetDiscount()==1)&&settings.isAccessAllowed(42)){
                                for(int b=0;b<itemLength;b++){
                                    if(itemPriceDiscount[b]!=0D) itemPrice[b]=AppHelper.asDouble(itemAPrice[b])-itemPriceDiscount[b];
                                }
                            }
                        }
                    }
                    // The gross total covers every line; the taxable amount covers only lines
                    // whose taxable flag is "1".
                    for(int a=0;a<itemLength;a++){
                        grossTotal+=itemQty[a]*itemPrice[a];
                        if(AppHelper.equalsSafe(itemTaxable[a],"1")) taxableAmount+=itemQty[a]*itemPrice[a];
                    }
                    // Both sums are rounded to cents before the invoice discount comes off. The
                    // taxable amount is floored at zero, but the gross total is not.
                    grossTotal=Math.round(grossTotal*100)/100D;
                    taxableAmount=Math.round(taxableAmount*100)/100D;
                    grossTotal=grossTotal-totalDiscount;
                    taxableAmount=taxableAmount-totalDiscount;
                    if(taxableAmount<0D) taxableAmount=0D;
                    // For example, rate 7.5 on a taxable 200 gives 15.00. The rate factor is
                    // computed in float before rounding to cents.
                    double computedVat=Math.round((vatrate/100F*taxableAmount)*100)/100D;
                    double computedCTax=Math.round((cTaxRate/100F*taxableAmount)*100)/100D;
                    double GonNo=0D;
                    double newTotal;
                    double netTotal;

                    // With gross 215 and VAT 15: inclusive gives newTotal 215 and net 200;
                    // exclusive gives newTotal 230 and net 215. newTotal is what the customer
                    // owes.
                    if(vatInclusive==1){
                        newTotal=grossTotal;
                        netTotal=grossTotal-computedVat-computedCTax;
                    }
                    else{
                        newTotal=grossTotal+computedVat+computedCTax;
                        netTotal=grossTotal;
                    }
                    if(!settings.isAccessAllowed(112)||!settings.isAccessAllowed(275)){
                        if(!submittedForWriting){
                            // Only whole units are compared, and in practice the check fails only
                            // when the rounded totals plus VAT differ. Computed 200 and 15 against
                            // given 201 and 14 passes; against 210 and 15 it fails.
                            int cBalE=(int)Math.round(netTotal);

                            int cBal=(int)Math.round(calculatedNetAmountDue);
                            int cVat=(int)Math.round(computedVat);
                            int nTaxes=(int)Math.round(taxes);

                            if((!((cBal+nTaxes)==(cBalE+cVat)))&&( (cBalE!=cBal) || (cVat!=nTaxes)  )){
                                throw new ConnectionException("Calculated Total: "+cBalE+" ,Vat : "+cVat+" is different from given Total: "+cBal+" ,Vat: "+nTaxes+" <br/>"+AppHelper.translateString(settings,"maybe the price of items has changed")+"<br/> You should reload the itemlist to get and use the updated prices");
                            }
                        }
                    }

                    // From here on the server figures replace the client's Total, Vat and CTax, in
                    // every insert and posting.
                    if(netTotal!=totalTransaction){ totalTransaction=netTotal;}
                    if(computedVat!=taxes){ taxes=computedVat;}
                    if(computedCTax!=cTaxes){ cTaxes=computedCTax;}

                    // The invoice discount is spread over the items in proportion to price. The
                    // ratio is discount ÷ total before discount: exclusive net 180 with discount
                    // 20 gives 20/200 = 0.1, so APrice 50 gets an ItemDiscount of 5. In the
                    // inclusive case the taxes are added back because netTotal excludes them.
                    if(!invoiceDiscountTrue&&totalDiscount>0D){
                        GonNo=totalDiscount/(totalTransaction+vatInclusive*taxes+vatInclusive*cTaxes+totalDiscount);
                        for(int h=0;h<itemLength;h++){
                            itemPriceDiscount[h]=AppHelper.roundTo(( GonNo*itemAPrice[h] ),settings.autoPriceDPlaces);
                        }
                    }
                    // A walk-in must pay at least newTotal, with both truncated to whole units.
                    // newTotal 99.90 and paid 99.50 both become 99 and pass, but paid 98.99 fails.
                    // The check applies only when payments are taken during invoicing.
                    if(partnerId.equalsIgnoreCase("0")&&((int)actualReceivedFromCustomer<(int)newTotal)&&(settings.getSettingInt("CustomersMakePaymentsDuringInvoicing")==1)){
                        throw new ConnectionException(AppHelper.translateString(settings,"Walk In")+" "+settings.getCustomerLabel()+" "+AppHelper.translateString(settings,"should pay completely the exact specified amount")+": "+newTotal+"   "+AppHelper.translateString(settings,"not")+": "+actualReceivedFromCustomer);
                    }

                    // An underpayment is allowed for a registered customer only with access right
                    // 269. It also adds CREDIT to the log and notification text.
                    boolean cheqOrCredit=((int)actualReceivedFromCustomer<(int)newTotal)&&(settings.getSettingInt("CustomersMakePaymentsDuringInvoicing")==1);
                    if(cheqOrCredit&&(!settings.isAccessAllowed(269))) throw new ConnectionException(settings.getCustomerLabel()+" "+AppHelper.translateString(settings,"should pay completely the exact specified amount")+": "+newTotal+"   "+AppHelper.translateString(settings,"not")+": "+actualReceivedFromCustomer);

                    // The customer row must exist, and that includes ID "0" for walk-ins. Contact
                    // details are taken from it except for walk-ins, who keep the customers1 or
                    // new-customer details gathered above.
                    ResultSetWrapper customerRst=db.query(" select `ID`,`CGLAM`,`CurrentBal`,`PointBal`,`ReferredBy`,`CommisionCount`,`CreditLimit`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='"+escapeSqlText(partnerId)+"'");
                    if(!customerRst.next()) throw new ConnectionException(""+settings.getCustomerLabel()+" Account Not Found for ID:"+partnerId);
                    int customerMan= customerRst.getInt("CGLAM");
                    int canReceiveSMS=customerRst.getInt("CanReceiveSMS");
                    if(!partnerId.equalsIgnoreCase("0")){
                        partnerContact=customerRst.getString("Email");
                        partnerPhone=customerRst.getString("MobileNumber");
                        partnerName=customerRst.getString("ContactName");
                    }
                    int canReceiveEmail=customerRst.getInt("CanReceiveEmail");
                    int sLTID=customerRst.getInt("LTID");
                    int sLTType=customerRst.getInt("LTType");
                    double pointBalance=customerRst.getRoundedDouble("PointBal");
                    int commisionCount=customerRst.getInt("CommisionCount");
                    int referredBy=customerRst.getInt("ReferredBy");
                    double currentBalanceRaw=customerRst.getRoundedDouble("CurrentBal");
                    double creditLimit=customerRst.getRoundedDouble("CreditLimit");

                    // These amounts are in global currency, with the withholding tax (WHTax)
                    // credited back. currentBalance = old balance − invoice total + WHTax, for
                    // example 0 − 230 + 0 = −230. This value goes on the invoice, and the payment
                    // is added later only for the SMS text.
                    double invoiceTotalFCC=(totalTransaction+taxes+cTaxes) *toGlobalCurrencyRate;
                    double calculatedNetAmountDueGC=totalTransaction*toGlobalCurrencyRate;
                    double taxesGC=taxes*toGlobalCurrencyRate;
                    double cTaxesGC=cTaxes*toGlobalCurrencyRate;
                    double taxAmounGC=taxAmount*toGlobalCurrencyRate;
                    double currentBalance=currentBalanceRaw-  invoiceTotalFCC+taxAmounGC;
                    // For registered customers the projected balance is (received − (net − WHTax))
                    // × rate + balance, and it must not fall below CreditLimit. Balance −50, net
                    // 100, received 30 at rate 1 gives −120, which a limit of −100 rejects.
                    if(settings.getSettingInt("EnforceCreditLimitation")==1&&!partnerId.equals("0")){
                        if(((actualReceivedFromCustomer-(netTotal-taxAmount))*toGlobalCurrencyRate+currentBalanceRaw)<creditLimit){
                             throw new ConnectionException( AppHelper.translateString(settings,"This transaction will exceed the")+" "+ AppHelper.translateString(settings,"credit limit of")+": "+AppHelper.formatAmountWithCurrency(creditLimit,settings.getCurrencyName())+"  for "+settings.getCustomerLabel()+": "+partnerId+" "+ AppHelper.translateString(settings,"so cannot be proccessed"));
                        }
                    }
                    // The checks above come before beginTransaction. The inserts and updates below
                    // share the transaction and are undone by the rollback in either catch block.
                    db.beginTransaction();
                    // The ID comes from seq_next_val('invoice'). DateTime and DateTime_ both
                    // receive the chosen timestamp expression, while DateTimeWritten always gets
                    // server time, so a backdated invoice still records when it was entered.
                    db.executeUpdate("INSERT INTO `invoice` (`ID`, `OF_ID`,`DateTime` ,`DateTime_` ,`Supplied`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`CTax`,`WHTax` ,`Discount`,`Paid`,`Change`,`CurrentBal` ,`UserID`,`LocationID`,`VatInclusive`,`VatRate`,`CTaxRate`,`ToGCRate`,`CategoryID`,`SubCategoryID`,`Notes`,`LTID`,`LTType`,`DateTimeWritten`,`DateTimeWritten_`,`DPaymentDue`,`DateLastEdited`)VALUES (seq_next_val('invoice') ,"+offlineReference+", "+transactionTimestamp+" ,"+transactionTimestamp+" ,'"+suppliedValue+"', '"+escapeSqlText(partnerId)+"','"+escapeSqlText(customer2)+"', '"+currency+"','"+totalTransaction+"', '"+taxes+"','"+cTaxes+"', '"+taxAmount+"','"+totalDiscount+"','"+actualReceivedFromCustomer+"','"+changeAmount+"','"+currentBalance+"', '"+settings.getUserId()+"', '"+settings.getLocationId()+"',"+vatInclusive+","+vatrate+","+cTaxRate+","+toGlobalCurrencyRate+","+fType+","+fCat+",'"+escapeSqlText(transactionNotes)+"',"+sLTID+","+sLTType+",UTC_TIMESTAMP(),UTC_TIMESTAMP()," +paymentDueDate+",UTC_TIMESTAMP())");
                    // invId links every row written below: custom fields, items, batches,
                    // journals, receipts and quotations.
                    int invId=db.getLastSequenceInsertId();

                    // Every invoice gets an invoice_cust row, but the update with custom field
                    // values runs only when the built clause is non-empty.
                    db.executeUpdate("INSERT INTO `invoice_cust` (`__ID`) values ('"+invId+"' )");
                    String updateSql="update `invoice_cust` ";
                    updateSql+=" set ";
                    String att=AppHelper.buildCustomFieldClause("invoice",-2,null,request,outputBuffer,settings,db);

                    updateSql+=att;
                    updateSql+=" where `__ID`="+invId;

                    if(AppHelper.hasText(att)){
                        db.executeUpdate(updateSql);
                    }

                    String dNote="";
                    int sLTID2=1;

                    // The customer's balance drops by the invoice total less WHTax in global
                    // currency. The invoice is also recorded as the customer's last transaction,
                    // with LTType 1.
                    db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` - '"+( invoiceTotalFCC-taxAmounGC)+"',`LastTransDate`=Date("+transactionTimestamp+") , `LTID`='"+invId+"',`LTType`='"+sLTID2+"'   where  `ID`='"+escapeSqlText(partnerId)+"'");

                    // The stored date and time are read back and joined. They stamp material
                    // batches, receipts (one second later) and the TransactionID reply.
                    ResultSetWrapper createdInvoiceRst=db.query(" select `DateTime`,`DateTime_` from `invoice`  where  `ID`='"+invId+"'");
                    if(!createdInvoiceRst.next()) throw new ConnectionException("Created Invoice Record Not Found");
                    String dateTime=createdInvoiceRst.getString("DateTime")+" "+createdInvoiceRst.getString("DateTime_");
                    // These counters are passed to the stock and material calls, read as the
                    // journal amount for each row, and reset to 0 before the next row.
                    DoubleCounter counter=new DoubleCounter();
                    int rawMaterialTransId=0;
                    DoubleCounter valueOfProductUsed=new DoubleCounter();
                    int productUsedTransId=0;

                    boolean rendered_Service=false;
                    int loopUpTo=itemId.length;
                    // Lines of type "0" are services and "1" are stock; lines of any other type
                    // write nothing in this loop.
                    for(int a=0;a<loopUpTo;a++){
                        if(AppHelper.equalsSafe(itemType[a],"0")){
                            // The service must exist here regardless of status, and its name is
                            // used in the notes and material descriptions.
                            ResultSetWrapper rendered_rst=db.query("select `ID`,`Price`,`Name` from `services` where `ID`="+itemId[a]);
                            if(!rendered_rst.next()) throw new ConnectionException("The Specified Service  Record ID:"+itemId[a]+" Not Found");
                            String serviceName=AppHelper.cleanValue(rendered_rst.getString("Name"))+" ";
                            db.executeUpdate("INSERT INTO `servicesitems` (`ID`,`InvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable`)VALUES (seq_next_val('servicesitems'),'"+invId+"', '"+itemId[a]+"', '"+itemNote[a]+"', '"+itemQty[a]+"','"+itemPrice[a]+"', '"+itemAPrice[a]+"','"+itemPriceDiscount[a]+"','"+itemTaxable[a]+"')");

                            // dNote, used in receipts and the SMS, is built only for invoices with
                            // fewer than six lines. Service entries begin with a space when first,
                            // while stock entries do not.
                            if(loopUpTo<6){ dNote+=(AppHelper.hasText(dNote)?",":" ")+serviceName+itemNote[a];}
                            rendered_Service=true;


                            // Material use scales by qty ÷ BaseQty. With BaseQty 2, qty 5 and a
                            // listed quantity of 4, 2.5 × 4 = 10 units are consumed. RIDs and
                            // RQtys are paired by position, and one batch per invoice is created
                            // the first time any service needs materials.
                            if(settings.getUseRawMaterials()==1&&settings.getSettingInt("MaterialUsageRenderedService")==1){
                                ResultSetWrapper sobj=db.query("select * from `servicerequirements` where `ServiceID`="+itemId[a]);
                                if(sobj.next()){
                                    double extracheckfactor=1.0;
                                    double rVal=itemQty[a]/sobj.getInt("BaseQty");
                                    String RIDS=sobj.getString("RIDs");
                                    String RQtys=sobj.getString("RQtys");
                                    String[] rIDarray=AppHelper.splitBy(",",RIDS);
                                    String[] rqtyarray=AppHelper.splitBy(",",RQtys);
                                    Map rmObj=new HashMap();
                                    for(int v=0;v<rIDarray.length;v++){
                                        rmObj.put(rIDarray[v],rqtyarray[v]);
                                    }
                                    if(rawMaterialTransId==0){
                                        rawMaterialTransId=AppHelper.insertRawMaterialBatch(db,settings,invId,settings.getInvoiceLabel()+ "-"+invId+"",dateTime,"");

                                    }
                                    ResultSetWrapper robj=db.query("select * from `rawmaterials` where `ID` in ("+RIDS+")");
                                    while(robj.next()){
                                        double xRval=rVal*AppHelper.parseDoubleSafe((String) rmObj.get(robj.getString("ID")));

                                        int LastID=AppHelper.consumeRawMaterialStock(db,settings,counter,rawMaterialTransId,"",robj.getString("ID"),xRval,AppHelper.cleanValue(robj.getString("Name")+" "+"for"+" "+serviceName+itemNote[a]));

                                        // Each material consumption gets its own journal (type 18)
                                        // for the counter's value, and the counter is then reset.
                                        AccountingReport.postJournal(request,db,settings,LastID,18,counter.getValue(),AppHelper.datePart(dateTransaction),AppHelper.translateWord(settings,settings.getMaterialLabel() )+" "+AppHelper.translateWord(settings,"Usage")+" with ID:"+LastID+" ref no:"+settings.getInvoiceLabel()+"-"+invId);
                                        counter.setValue(0);
                                    }
                                }
                            }
                            // Products used as service materials follow the same pattern, with
                            // their own lazily created batch and journal type 35.
                            if(settings.getUseProductAsMaterial()==1&&settings.getSettingInt("ProductUsageRenderedService")==1){
                                ResultSetWrapper sobj=db.query("select * from `servicerequirementsprod` where `ServiceID`="+itemId[a]);
                                if(sobj.next()){
                                    double extracheckfactor=1.0;
                                    double rVal=itemQty[a]/sobj.getInt("BaseQty");
                                    String PIDS=sobj.getString("PIDs");
                                    String PQtys=sobj.getString("PQtys");
                                    String[] PIDarray=AppHelper.splitBy(",",PIDS);
                                    String[] pqtyarray=AppHelper.splitBy(",",PQtys);
                                    Map rmObj=new HashMap();
                                    for(int v=0;v<PIDarray.length;v++){
                                        rmObj.put(PIDarray[v],pqtyarray[v]);
                                    }
                                    if(productUsedTransId==0){
                                        productUsedTransId=AppHelper.insertStockUsedBatch(db,settings,invId,settings.getInvoiceLabel()+ "-"+invId+"",dateTime,"");

                                    }
                                    ResultSetWrapper robj=db.query("select * from `products` where `ID` in ("+PIDS+")");
                                    while(robj.next()){
                                        double xRval=rVal*AppHelper.parseDoubleSafe((String) rmObj.get(robj.getString("ID")));
                                        int LastID=AppHelper.deductStock(db,settings,valueOfProductUsed,productUsedTransId,"",robj.getString("ID"),xRval,AppHelper.cleanValue(robj.getString("Name")+" "+"for"+" "+serviceName+itemNote[a]));
                                        AccountingReport.postJournal(request,db,settings,LastID,35,valueOfProductUsed.getValue(),AppHelper.datePart(dateTransaction),AppHelper.translateWord(settings,settings.getProductLabel() )+" "+AppHelper.translateWord(settings,"Usage")+" with ID:"+LastID+" ref no:"+settings.getInvoiceLabel()+"-"+invId);
                                        valueOfProductUsed.setValue(0);
                                    }
                                }
                            }
                        }else if(AppHelper.equalsSafe(itemType[a],"1")){
                            // Each stock line is read again, limited to the user's location (and
                            // to the user's warehouses when that setting is on). A missing record
                            // aborts the invoice.
                            Map itemsForQuery=new HashMap();
                            if(settings.getSettingInt("UsersAttachedToWareHouse")==1){
                                itemsForQuery.put("AllowedUserID",settings.getUserId()+"");
                            }
                            itemsForQuery.put("StockID",itemId[a]+"");
                            itemsForQuery.put("LocationID",""+settings.getLocationId());

                            ResultSetWrapper rst=db.query("SELECT "+ DefaultReport.stockQuery(itemsForQuery) );
                            if(!rst.next()){ throw new ConnectionException("The Specified Stock Record ID "+itemId[a]+" Not Found");}

                            int NXgetNFree=0;
                            // The buy-N-get-M rule must be "N:M", with the colon neither first nor
                            // last. Free units are whole(qty) ÷ N × M: with "3:1" and qty 7, 7/3 =
                            // 2, so 2 units are free. N = 0 is treated as 1.
                            if(settings.getSettingInt("BuyNXqtyGetNFree")==1&&!AppHelper.nullToEmpty(rst.getString("NXgetNFree")).isEmpty()&&!rst.getString("NXgetNFree").endsWith(":")&&!rst.getString("NXgetNFree").startsWith(":")&&rst.getString("NXgetNFree").contains(":")){
                                String[] NXgetNFreeParts=rst.getString("NXgetNFree").split(":");
                                int NXgetNFree1=AppHelper.parseIntValue(NXgetNFreeParts[0]);
                                int NXgetNFree2=AppHelper.parseIntValue(NXgetNFreeParts[1]);
                                if(NXgetNFree1==0) NXgetNFree1=1;
                                NXgetNFree=((int)itemQty[a]/NXgetNFree1)*NXgetNFree2;
                            }

                            // For supplied invoices the stock must cover paid plus free units
                            // before the decrement. The remaining level is worked out from the
                            // value read before the update, and notification 41 is sent when it
                            // falls below ReOderLevel.
                            if(supplied){
                                if(rst.getRoundedDouble("UnitsInStock")-AppHelper.asDouble(itemQty[a])-NXgetNFree<0D){
                                    throw new ConnectionException("The Specified Stock ID: "+rst.getInt("ID")+" "+settings.getProductLabel()+": "+rst.getString("Product") +" in "+settings.getWareHouseLabel()+": "+rst.getString("WareHouse")+" does not have up to the specified"+" Quantity:"+(itemQty[a]+NXgetNFree)+". It has: "+rst.getString("UnitsInStock")+" Units");
                                }

                                db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-"+(itemQty[a]+NXgetNFree)+" "+",`LastSoldDate`=UTC_DATE()"+" WHERE `ID` ="+itemId[a]+" ");
                                double uIn=(rst.getRoundedDouble("UnitsInStock")-AppHelper.asDouble(itemQty[a])-NXgetNFree);
                                if(uIn<rst.getInt("ReOderLevel")){
                                    AppHelper.sendNotification(settings,db,41,"Units in stock:"+uIn+" of Stock-ID:"+rst.getInt("ID")+" "+settings.getProductLabel()+": "+rst.getString("Product") +" in "+settings.getWareHouseLabel()+": "+rst.getString("WareHouse")+"  is now below re-order level:"+rst.getInt("ReOderLevel"));
                                }
                            }

                            // Unit cost is converted to global currency with the stock record's
                            // own rate. Cost of goods sold adds up in global currency, free units
                            // included, and the per-row cost is stored in invoice currency.
                            double UnitCostPrice_I=rst.getRoundedDouble("UnitCostPrice")*rst.getRoundedDouble("ToGCRate");

                            totalAmountGoods+=UnitCostPrice_I*(itemQty[a]+NXgetNFree);
                            double UnitCostPrice_C=UnitCostPrice_I/toGlobalCurrencyRate;

                            String pName=AppHelper.cleanValue(rst.getString("Product"))+" ";
                            // The paid quantity goes in one row; WHApproved comes from
                            // showPending.
                            db.executeUpdate("INSERT INTO `productsitems` (`ID`,`WHApproved` ,`InvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitCostPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES (seq_next_val('productsitems'),'"+(showPending?1:0)+"','"+invId+"','"+itemId[a]+"', '"+itemNote[a]+"', '"+itemQty[a]+"' , '"+itemPrice[a]+"','"+UnitCostPrice_C+"', '"+itemAPrice[a]+"','"+itemPriceDiscount[a]+"','"+itemTaxable[a]+"')");

                            // Free units are written as a second row with UnitPrice 0, keeping the
                            // same cost, APrice and discount values.
                            if(NXgetNFree>0){
                                db.executeUpdate("INSERT INTO `productsitems` (`ID`,`WHApproved` ,`InvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitCostPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES (seq_next_val('productsitems'),'"+(showPending?1:0)+"','"+invId+"', '"+itemId[a]+"', '"+itemNote[a]+"', '"+NXgetNFree+"', '0' ,'"+UnitCostPrice_C+"', '"+itemAPrice[a]+"','"+itemPriceDiscount[a]+"','"+itemTaxable[a]+"')");
                            }

                            if(loopUpTo<6){ dNote+=(AppHelper.hasText(dNote)?",":"")+pName+itemNote[a];}
                        }
                    }

                    // Cost of goods sold is stored on the invoice in invoice currency, while the
                    // journal below uses the global figure.
                    db.executeUpdate("update `invoice` set `CostOfGoodsSold`="+totalAmountGoods/toGlobalCurrencyRate+" where `ID`="+invId);

                    // SRPartReg is set to 0 only for invoices with services when participant
                    // tracking is on.
                    if(rendered_Service&&settings.getSettingInt("TrackServiceParticipants")==1)
                        db.executeUpdate("update `invoice` set `SRPartReg`=0 where `ID`="+invId);

                    // The submitted quotation IDs are turned into a list of integers, and the
                    // matching invoicep rows are pointed at this invoice.
                    if(AppHelper.hasText(quotationRefs)){
                        String quotationIdList=toIdList(quotationRefs);
                        if(!quotationIdList.isEmpty()){
                            db.executeUpdate("update `invoicep` set `InvoiceID`="+invId+" where `ID` in ("+quotationIdList+")");
                        }
                    }

                    // The customer's account attribute is set before each posting that may use it:
                    // types 3, 38 and 56.
                    if(customerMan>0) request.setAttribute("DiD_3_Man",customerMan);

                    // The sale journal (type 3) takes the net amount less WHTax, with WHTax as a
                    // separate amount. VAT (38) and consumption tax (56) are posted only when
                    // positive, and cost of goods (4) only when there is stock cost.
                    AccountingReport.postJournal(request,db,settings,invId,3,calculatedNetAmountDueGC-taxAmounGC,taxAmounGC,AppHelper.datePart(dateTransaction),AppHelper.translateWord(settings,settings.getInvoiceLabel())+" "+AppHelper.translateWord(settings,"with")+" ID:"+invId+" Name:"+partnerName);
                    if(taxesGC>0D){
                        if(customerMan>0) request.setAttribute("DiD_38_Man",customerMan);

                        AccountingReport.postJournal(request,db,settings,invId,38,taxesGC,AppHelper.datePart(dateTransaction),"Sales"+" "+"TAX/VAT"+" "+"on"+" "+AppHelper.translateWord(settings,settings.getInvoiceLabel())+" "+AppHelper.translateWord(settings,"with")+" ID:"+invId+" Name:"+partnerName);
                    }
                    if(cTaxesGC>0D){
                        if(customerMan>0) request.setAttribute("DiD_56_Man",customerMan);

                        AccountingReport.postJournal(request,db,settings,invId,56,cTaxesGC,AppHelper.datePart(dateTransaction),"Consumption"+" "+"TAX"+" "+"on"+" "+AppHelper.translateWord(settings,settings.getInvoiceLabel())+" "+AppHelper.translateWord(settings,"with")+" ID:"+invId+" Name:"+partnerName);
                    }
                    if(totalAmountGoods>0D) AccountingReport.postJournal(request,db,settings,invId,4,totalAmountGoods,AppHelper.datePart(dateTransaction),"Cost of goods sold(Inventory)"+" "+"on"+" "+AppHelper.translateWord(settings,settings.getInvoiceLabel())+" "+AppHelper.translateWord(settings,"with")+" ID:"+invId+" Name:"+partnerName);

                    int sRefNo1=0,sRefNo2=0;
                    // Receipts are written only for a positive payment, stamped one second after
                    // the invoice. Option 2 writes PaidCASH with mode 0 and then PaidBANK with
                    // mode 1, linked to the first receipt with type 2. Other options write one
                    // receipt for the whole amount, linked to the invoice with type 1.
                    if(actualReceivedFromCustomer>0D){
                        currentBalance+=   (actualReceivedFromCustomer *toGlobalCurrencyRate);

                        int Cparam=invId;int Tparam=sLTID2;
                        if(paymentOption!=2){
                            sRefNo1=insertReceipt(request,outputBuffer,settings,db,scriptName,0,paymentOption,"",invId,partnerId,customer2,currency,actualReceivedFromCustomer ,Cparam,Tparam,"ADDTIME(TIMESTAMP('"+(dateTime)+"'),'00:00:01')",null,dateTransaction,toGlobalCurrencyRate,settings.getUserId()+"",dNote);
                        }else{
                            sRefNo1=insertReceipt(request,outputBuffer,settings,db,scriptName,0,0,"",invId,partnerId,customer2,currency,creditCardPayment ,Cparam,Tparam,"ADDTIME(TIMESTAMP('"+(dateTime)+"'),'00:00:01')",null,dateTransaction,toGlobalCurrencyRate,settings.getUserId()+"",dNote);

                            sRefNo2=insertReceipt(request,outputBuffer,settings,db,scriptName,0,1,"2",invId,partnerId,customer2,currency,bankTransferPayment ,sRefNo1,2,"ADDTIME(TIMESTAMP('"+(dateTime)+"'),'00:00:01')",null,dateTransaction,toGlobalCurrencyRate,settings.getUserId()+"",dNote);

                        }
                    }

                    // A referral commission is paid only when every condition holds: feature on,
                    // registered customer with a referrer, invoice at least CR_MinimumAmount in
                    // global currency, under CR_MaxFrequency (0 means unlimited), and a commission
                    // other than "0".
                    if(settings.getSettingInt("CR_Allowed")==1&&customerId>0&&referredBy>0&&invoiceTotalFCC>=settings.getSettingInt("CR_MinimumAmount")&&(settings.getSettingInt("CR_MaxFrequency")==0||commisionCount<settings.getSettingInt("CR_MaxFrequency"))&&!settings.getSettingString("CR_Commision").equals("0")){
                        applyReferralCommission(request,response,db,settings,0,dateTransaction,invId,invoiceTotalFCC,referredBy,customerId,commisionCount,partnerName);

                    }
                    // Points are redeemed only when an invoice discount exists and the balance
                    // reaches MinimumPointsRequired. addLoyaltyPoints with −1 removes points for
                    // the discount in global currency and returns the new balance.
                    if(settings.getSettingInt("PointAccuSystem")==1&&pointValueUsed==1){
                        if(totalDiscount>0D){
                            if((customerId>0)&&(pointBalance>0D)&&(pointBalance>=settings.getSettingInt("MinimumPointsRequired"))){
                                pointBalance=  addLoyaltyPoints(request,outputBuffer,db,settings, -1,invId,customerId,totalDiscount * toGlobalCurrencyRate,pointBalance);

                                // PointToDiscountRate is "X=Y". With "100=1", a balance of 500
                                // points is worth 5 and a discount of 2 uses 200 points.
                                String[] parts=(settings.getSettingString("PointToDiscountRate")).split("=");
                                int xx=AppHelper.parseIntValue(parts[0]);
                                int yy=AppHelper.parseIntValue(parts[1]);
                                double rPointBal=pointBalance/xx*yy;
                                var rDiscount=  totalDiscount*toGlobalCurrencyRate/yy*xx;

                                // Messages go only to registered customers who accept them, with
                                // valid contact data and a working channel. Placeholders are
                                // replaced in the configured template, and the amount is shown
                                // before discount.
                                if(settings.getSettingInt("SendPointsEarnedSMS")==1&&settings.getSmsEnabled()==1&&AppHelper.parseIntValue(partnerId)>0&&canReceiveSMS==1&& AppHelper.isValidPhone(partnerPhone)){
                                    AppHelper.queueSmsMessage(settings,partnerPhone,settings.getSettingString("PointsUsedSMS").replace("[CONTACTNAME]",partnerName).replace("[AMOUNT]",AppHelper.formatAmountWithCurrency(newTotal+totalDiscount,settings.getCurrencyNameAt(currency))).replace("[NEWPOINTS]","").replace("[USEDPOINTS]",rDiscount+"").replace("[POINTBALANCE]",AppHelper.formatDecimal(pointBalance)).replace("[POINTBALANCEVALUE]",AppHelper.formatAmountWithCurrency(rPointBal,settings.getCurrencyName())).replace("[COMPANYNAME]",settings.getCompanyName()),60);

                                }
                                if(settings.getSettingInt("SendPointsEarnedEMail")==1&&settings.getMailEnabled()==1&&AppHelper.parseIntValue(partnerId)>0&&canReceiveEmail==1&&AppHelper.hasText(partnerContact)&&MailSender.isValidEmail(partnerContact)){
                                    String mailBody1=settings.getSettingString("PointsUsedEMail").replace("[CONTACTNAME]",partnerName).replace("[AMOUNT]",AppHelper.formatAmountWithCurrency(newTotal+totalDiscount,settings.getCurrencyNameAt(currency))).replace("[NEWPOINTS]","").replace("[USEDPOINTS]",rDiscount+"").replace("[POINTBALANCE]",AppHelper.formatDecimal(pointBalance)).replace("[POINTBALANCEVALUE]",AppHelper.formatAmountWithCurrency(rPointBal,settings.getCurrencyName())).replace("[COMPANYNAME]",settings.getCompanyName());
                                    AppHelper.queueMailJob(settings,partnerContact,settings.getSettingString("PointsUsedEMailSubject"),mailBody1,60);
                                }
                            }
                        }

                    }
                    // InvoiceToPointRate "A=B" turns the global invoice total into points: with
                    // "100=1", 2500 earns 25. addLoyaltyPoints returns the new balance, which
                    // PointToDiscountRate then values for the message.
                    if(settings.getSettingInt("PointAccuSystem")==1&&pointValueEarn==1){
                        if(customerId>0){
                            var rPointBal=  addLoyaltyPoints(request,outputBuffer,db,settings,1,invId, customerId,invoiceTotalFCC,pointBalance);

                            String[] parts=(settings.getSettingString("InvoiceToPointRate")).split("=");
                            double newP=invoiceTotalFCC/AppHelper.parseIntValue(parts[0])*AppHelper.parseIntValue(parts[1]);
                            parts=(settings.getSettingString("PointToDiscountRate")).split("=");
                            double rDiscount=rPointBal/AppHelper.parseIntValue(parts[0])*AppHelper.parseIntValue(parts[1]);
                            if(settings.getSettingInt("SendPointsEarnedSMS")==1&&settings.getSmsEnabled()==1&&AppHelper.parseIntValue(partnerId)>0&&canReceiveSMS==1&&AppHelper.isValidPhone(partnerPhone)){
                                AppHelper.queueSmsMessage(settings,partnerPhone,settings.getSettingString("PointsEarnedSMS").replace("[CONTACTNAME]",partnerName).replace("[AMOUNT]",AppHelper.formatAmountWithCurrency(newTotal,settings.getCurrencyNameAt(currency))).replace("[NEWPOINTS]",newP+"").replace("[USEDPOINTS]","").replace("[POINTBALANCE]",AppHelper.formatDecimal(rPointBal)).replace("[POINTBALANCEVALUE]",AppHelper.formatAmountWithCurrency(rDiscount,settings.getCurrencyName())).replace("[COMPANYNAME]",settings.getCompanyName()),60);

                            }
                            if(settings.getSettingInt("SendPointsEarnedEMail")==1&&settings.getMailEnabled()==1&&AppHelper.parseIntValue(partnerId)>0&&canReceiveEmail==1&&AppHelper.hasText(partnerContact)&&MailSender.isValidEmail(partnerContact)){
                                String mailBody1=settings.getSettingString("PointsEarnedEMail").replace("[CONTACTNAME]",partnerName).replace("[AMOUNT]",AppHelper.formatAmountWithCurrency(newTotal,settings.getCurrencyNameAt(currency))).replace("[NEWPOINTS]",newP+"").replace("[USEDPOINTS]","").replace("[POINTBALANCE]",AppHelper.formatDecimal(rPointBal)).replace("[POINTBALANCEVALUE]",AppHelper.formatAmountWithCurrency(rDiscount,settings.getCurrencyName())).replace("[COMPANYNAME]",settings.getCompanyName());
                                AppHelper.queueMailJob(settings,partnerContact,settings.getSettingString("PointsEarnedEMailSubject"),mailBody1,60);
                            }

                        }
                    }
                    // commitTransaction runs after the journal and receipt work. If commitSafely
                    // then returns false, the database errors are thrown and the catch block rolls
                    // back.
                    AppHelper.commitTransaction(request,db,settings);

                    if(!db.commitSafely()){
                         throw new ConnectionException(db.getLastErrors());
                    }

                    // The log line adds "Backdated" with the date and "CREDIT" for underpaid
                    // invoices, and shows net plus taxes in the invoice currency.
                    String backdatedPhrase="";
                    if(backDated!=0) backdatedPhrase=" "+AppHelper.translateWord(settings,"Backdated")+" ("+dateTransaction+") ";

                    String creditPhrase="";
                    if(cheqOrCredit) creditPhrase=" "+AppHelper.translateWord(settings,"CREDIT")+" ";

                    String logList=AppHelper.translateWord(settings,"Wrote")+" "+backdatedPhrase+creditPhrase+AppHelper.translateWord(settings,settings.getInvoiceLabel())+" "+AppHelper.translateWord(settings,"with")+" ID:"+invId+" "+AppHelper.translateWord(settings,"to")+" "+AppHelper.translateWord(settings,settings.getCustomerLabel())+": "+partnerId+" "+AppHelper.translateWord(settings,"Amount")+": "+AppHelper.formatAmountWithCurrency(netTotal+computedVat+computedCTax,settings.getCurrencyHtmlEntityAt(currency));
                    AppHelper.logActivity(request, settings, db, logList);
                    // Print links for the invoice and any receipts are added only with access
                    // right 13 and outside headless mode.
                    settings.setHeaderBuffer(AppHelper.translateString(settings,settings.getInvoiceLabel())+" "+AppHelper.translateString(settings,"with")+" ID: "+invId+" "+AppHelper.translateString(settings,"written to")+" "+settings.getCustomerLabel()+": "+partnerId+" "+AppHelper.translateString(settings,"Amount")+": "+AppHelper.formatAmountWithCurrency(netTotal+computedVat+computedCTax,settings.getCurrencyHtmlEntityAt(currency))+ ( settings.isAccessAllowed(13)? ( (settings.headlessMode)? "":"<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID="+invId+"\",\"Print "+settings.getInvoiceLabel()+":"+invId+"\"); return false;'>"+AppHelper.translateString(settings,"Open")+" "+ settings.getInvoiceLabel()+ " "+AppHelper.translateString(settings,"for print")+" </a>"+(sRefNo1>0?"<br/><a  onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID="+(sRefNo1)+"\",\"Print Receipt:"+sRefNo1+"\"); return false;'>"+AppHelper.translateString(settings,"Open Receipt for print ")+"</a>":"")+(sRefNo2>0?"<br/><a   onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID="+sRefNo2+"\",\"Print Second Receipt:"+sRefNo2+"\"); return false;'>"+AppHelper.translateString(settings,"Open second Receipt for print ")+"</a>":"")):""));

                    String notificationAction="|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID="+invId+"','Print "+settings.getInvoiceLabel()+":"+invId+"'); return false;";
                    // Notification 1 is always sent. Notification 2 is added for unsupplied
                    // invoices and 3 for backdated ones, and all three carry the print action.
                    AppHelper.sendNotification(settings,db,1,logList,notificationAction);

                    if(!supplied){
                        AppHelper.sendNotification(settings,db,2,logList+" "+AppHelper.translateWord(settings,"PENDING SUPPLIED STATUS")+"!",notificationAction);
                    }
                    if(backDated!=0){
                        AppHelper.sendNotification(settings,db,3,logList,notificationAction);
                    }
                    // invoice email

                    if((canReceiveEmail==1)&&(settings.getMailEnabled()==1)&&(settings.getSettingInt("EmailCustomerTransaction")==1)&&(AppHelper.hasText(partnerContact)&& MailSender.isValidEmail(partnerContact))){

                        // The email is sent only after a successful commit. It runs later through
                        // runLater from a DetachedRequest, on its own connection instead of db,
                        // and dispatches EmailTransactionServlet with the printer page, the
                        // invoice ID and _pp=1. Failures are printed and go no further.
                        DetachedRequest mailRequest=new DetachedRequest(request);
                        AppHelper.runLater(()->{
                            try{
                                DbConnector _db=AppHelper.openConnection(settings);
                                TreeMap _ev=new TreeMap();
                                _ev.put("a",new String[]{"Sales_InvoicePrinter.jsp"});
                                _ev.put("ID",new String[]{invId+""});
                                _ev.put("_pp",new String[]{"1"});
                                CapturingResponse ps=new CapturingResponse();
                                dispatchToClass(new ParameterRequestWrapper(mailRequest,_ev),ps,_db,settings,"/emailtransaction.jsp",EmailTransactionServlet.class);
                                if(settings.appDebugMode){ System.out.println(ps);}
                                _db.disconnect();
                                _db.closeConnection();
                            }catch(Exception ty){
                                ty.printStackTrace(System.out);
                            }
                        });
                    }
                    // invoice SMS
                    if( (AppHelper.parseIntValue(partnerId) >0) ){
                        // Registered customers get the SMSInvoice text when they accept SMS.
                        // Walk-ins with a phone number get SMSInvoiceW instead, with the balance
                        // shown as "0".
                        if((canReceiveSMS == 1 )){
                            AppHelper.sendSmsBackground(settings,partnerPhone,settings.getSettingString("SMSInvoice").replace("[CONTACTNAME]",partnerName).replace("[TRANSACTIONTYPE]",settings.getInvoiceLabel()).replace("[TRANSACTIONID]", invId+"").replace("[AMOUNT]", settings.getCurrencyNameAt(currency)+AppHelper.formatQuantity(newTotal,2)).replace("[CUSTOMERID]",partnerId).replace("[DESCRIPTION]",dNote).replace("[AMOUNTPAID]",settings.getCurrencyNameAt(currency)+AppHelper.formatQuantity(actualReceivedFromCustomer,2)).replace("Payment of "+settings.getCurrencyNameAt(currency)+" was made.","").replace("[CURRENTBALANCE]",currentBalance != 0D ? settings.getCurrencyName()+AppHelper.formatQuantity(currentBalance,2) : "0"));
                        }
                    }
                    else{
                        if(!partnerPhone.isEmpty()){
                            AppHelper.sendSmsBackground(settings,partnerPhone,settings.getSettingString("SMSInvoiceW").replace("[CONTACTNAME]",partnerName).replace("[TRANSACTIONTYPE]",settings.getInvoiceLabel()).replace("[TRANSACTIONID]", invId+"").replace("[AMOUNT]", settings.getCurrencyNameAt(currency)+AppHelper.formatQuantity(newTotal,2)).replace("[CUSTOMERID]",partnerId).replace("[DESCRIPTION]",dNote).replace("[AMOUNTPAID]",settings.getCurrencyNameAt(currency)+AppHelper.formatQuantity(actualReceivedFromCustomer,2)).replace("Payment of "+settings.getCurrencyNameAt(currency)+" was made.","").replace("[CURRENTBALANCE]","0") );
                        }
                    }
                    // Headless callers get the transaction ID in their own format. Others get a
                    // TransactionID element with the stored date and time and the user, followed
                    // by refreshed stock units and customer balances.
                    if(settings.headlessMode){
                        AppHelper.appendTransactionId(resultBuilder,settings,invId);
                    }
                    else{

                        resultBuilder.append("<TransactionID ");
                        resultBuilder.append("val=\""+(invId)+"\" ");
                        resultBuilder.append("DateTime=\""+(dateTime)+"\" ");
                        resultBuilder.append("UserID=\""+(settings.getUserId())+"\" ");
                        resultBuilder.append( " />");
                        createdInvoiceRst.refreshRows();

                        AppHelper.writePricedStockUnits(db,settings,request,resultBuilder);
                        AppHelper.writeCustomerBalances(db,settings,request,resultBuilder);

                    }
                } catch(SQLException sx){
                    // A SQL failure is logged with the last query and rolled back. The footer is
                    // not set here, so the message depends on the logging step.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(),sx,settings,getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch(Exception ce){
                    // Any other failure, including every validation exception above, shows its
                    // message in the footer, records it on the connection and rolls back.
                    settings.setFooterBuffer(ce.getMessage());
                    db.setErrorMessage(ce.getMessage());
                    db.rollbackSafely(getServletInfo());
                }
                // The reply is appended in every outcome. resultBuilder is filled only after the
                // commit, so a failure before that leaves it empty.
                AppHelper.appendReply(outputBuffer,settings,resultBuilder.toString());
                break;
            }
            default:
                // The form is rendered only if the daily balance check passes; otherwise only the
                // SpecialException message is shown.
                if(!BalanceCheck.checkDailyBalance(request,outputBuffer,db,settings)){
                    settings.setFooterBuffer(settings.getSettingString("SpecialException"));
                    break;
                }
                // The invoice scripts, form and cart scripts are written into the shared buffer in
                // that order.
                writeInvoiceScripts(request,outputBuffer,settings,db,scriptName,true);
                writeInvoiceForm(request,outputBuffer,settings,db,scriptName,true);
                writeCartScripts(request,outputBuffer,settings,db,scriptName,true,false);
                break;
        }
        // All modes share this single output path, which receives the buffer, the page title and
        // rpMode.
        AppHelper.writeOutput(request,response,db,settings,AppHelper.translateString(settings,"Write")+" "+AppHelper.translateString(settings,settings.getInvoiceLabel()),outputBuffer,rpMode);

    }

    // Doubles each backslash and each single quote so that text fits inside the single-quoted SQL
    // literals above: it's\d becomes it''s\\d. A null input returns null, which string
    // concatenation prints as null.
    private static String escapeSqlText(String value){
        if(value==null) return null;
        return value.replace("\\","\\\\").replace("'","''");
    }

    // Splits on commas, trims each piece, skips empty pieces and passes the rest through
    // parseIntValue. "12, 15,,20 " gives "12,15,20", and input with no pieces gives an empty
    // string, which makes the caller skip its update.
    private static String toIdList(String value){
        StringBuilder ids=new StringBuilder();
        for(String part:value.split(",")){
            String id=part.trim();
            if(id.isEmpty()) continue;
            if(ids.length()>0) ids.append(',');
            ids.append(AppHelper.parseIntValue(id));
        }
        return ids.toString();
    }

    // This name is passed as the source label when SQL errors are logged and when transactions are
    // rolled back.
    @Override
    public String getServletInfo(){
        return "Sales_InvoiceWrite";
    }
}
