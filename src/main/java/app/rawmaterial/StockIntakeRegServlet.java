/*
 * Registers a raw-material intake. Any rpMode outside 1 to 5 renders an entry form with a
 * client-side cart, and its script packs the cart into the ItemsData field as seven lines per
 * item. On submission (rpMode 4 or 5), renderPage checks the supplier, warehouse, date and batch
 * reference, then inside one database transaction writes a batch header, one detail row per item,
 * per-warehouse stock rows and a journal posting. It also dispatches to the supplier-journal and
 * payment-voucher servlets, exchanging inputs and results with them through attributes on the
 * shared request. The commit runs only after every dispatched write reports success.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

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

/**
 * Both URL patterns reach this servlet, and the form posts to the .jsp pattern; the name given
 * here matches the string getServletInfo returns, which the SQL error logger receives.
 */
@WebServlet(name = "RawM_StockIntakeReg", urlPatterns = {"/RawM_StockIntakeReg","/RawM_StockIntakeReg.jsp"})
public class StockIntakeRegServlet extends BaseServlet {

    // rpMode chooses the branch, and every branch ends at writeOutput with whatever the builder
    // holds: modes 1 to 3 leave it empty, the default branch fills it with the form, and modes 4
    // and 5 append a reply fragment that is empty when the transaction fails before the reply is
    // built.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session and module checks run before any request parameter is read, so both
        // rendering and processing pass through them; the module code and flag are passed
        // unchanged to AppHelper.
        AppHelper.checkSession(request, response, session,db);
        AppHelper.checkModuleAccess(request, session,db,"124",true);
        // scriptName prefixes every element id and names the client namespace pU.ps.<scriptName>,
        // so the ids written by the render methods must match the prefixed ids the script looks
        // up.
        String scriptName=AppHelper.getScriptName(request);
        String extraAttrs="";
        StringBuilder builder = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // Any value other than 1 to 5 falls to the default branch and renders the form; 1, 2 and 3
        // deliberately produce no content.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                // The handler names point at functions that renderScripts defines under
                // pU.ps.<scriptName>: resetform empties the cart after a reset, Validate
                // serialises the cart and asks for confirmation, and callprint opens the printer
                // page for a BatchID. The rpMode value 4 handed to the form start pairs with the
                // transaction branch below.
                AppHelper.dataEntryFormStart(builder, session,scriptName, "rpMode", "4",
                        "onpostformreset", "pU.ps." + scriptName + ".resetform",
                        "action", "RawM_StockIntakeReg.jsp",
                        "validator", "pU.ps." + scriptName + ".Validate",
                        "printpophandler", "pU.ps." + scriptName + ".callprint");
                // Small screens get an accordion of three collapsible panels (supply info open,
                // cart and totals collapsed), while wide screens get rows of two half-width
                // columns. Each fragment opened here is closed by a matching call further down, so
                // a new field must sit between the same open and close calls in both layouts.
                if (session.smallScreen) {
                    //open with tab panel
                    AppHelper.appendString(builder, new StringBuilder().append("<div class=\"panel-group\" id=\"").append(scriptName).append("accordion\" role=\"tablist\" aria-multiselectable=\"true\">").append("<div class=\"panel panel-default\">").append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingOne\">").append("<h4 class=\"panel-title\">").append("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseOne\" aria-expanded=\"true\" aria-controls=\"").append(scriptName).append("collapseOne\">").append("          ").append(AppHelper.translate(session, "Supply Info")).append("</a>").append("</h4>").append("    </div>").append("    <div id=\"").append(scriptName).append("collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingOne\">").append("<div class=\"panel-body\">").append("").toString());
                } else {
                    //open with column panel
                    AppHelper.appendString(builder, "<div class=\"col-sm-6\" >");
                }

                renderSupplierFields(request, builder, session, db, scriptName);
                // On wide screens the supplier column closes and a second half-width column opens,
                // so the reference fields sit beside the supplier fields; on small screens both
                // groups share panel one.
                if (!session.smallScreen) {
                    AppHelper.appendString(builder, "</div>");
                    AppHelper.appendString(builder, "<div class=\"col-sm-6\" >");
                }
                renderReferenceFields(request, builder, session, db, scriptName);

                if (session.smallScreen) {
                    // Closes panel one and opens the collapsed cart panel; its heading text is
                    // translated like the first panel's.
                    AppHelper.appendString(builder, new StringBuilder().append("</div>    </div></div><div class=\"panel panel-default\">    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingTwo\">").append("<h4 class=\"panel-title\">").append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseTwo\" aria-expanded=\"false\" aria-controls=\"").append(scriptName).append("collapseTwo\">").append("          ").append(AppHelper.translate(session, "Items in cart")).append("</a>").append("</h4>").append("    </div>").append("    <div id=\"").append(scriptName).append("collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingTwo\">").append("<div class=\"panel-body\">").append("").toString());
                } else {
                    // This closes the reference column opened above, and the rule below clears the
                    // two floated columns before the full-width cart table.
                    AppHelper.appendString(builder, "</div>");
                    AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");                   
                }

                // The cart table is rendered empty; the script's closing call to addcartrow
                // inserts the first editable row.
                renderItemsTable(request, builder, session, db, scriptName);
                
               
                // Item entry goes under the cart on small screens but beside the totals on wide
                // screens, which is why renderItemEntry is called in two branches; exactly one of
                // them runs per render.
                if (session.smallScreen) {
                    //end the tabpane for the first set   and open for the second set
                    AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");                   
                    renderItemEntry(request, builder, session, db, scriptName);
                    
                    
                    
                    // Closes the cart panel and opens the third, collapsed panel holding totals,
                    // payment fields and the account picker.
                    AppHelper.appendString(builder, new StringBuilder().append("</div>    </div></div><div class=\"panel panel-default\" >    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingThree\">").append("<h4 class=\"panel-title\">").append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseThree\" aria-expanded=\"false\" aria-controls=\"").append(scriptName).append("collapseThree\">").append("          ").append(AppHelper.translate(session, "Totals and Payment Info")).append("</a>").append("</h4>").append("    </div>").append("    <div id=\"").append(scriptName).append("collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingThree\">").append("<div class=\"panel-body padding-lr-20\">").append("").toString());
                } else {
                    // On wide screens the rule clears the cart row, and the totals start in a left
                    // half-width column with side padding.
                    AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");                   
                    AppHelper.appendString(builder, "<div class=\"col-sm-6 padding-lr-20\" >");
                }

                // Besides the visible totals, this emits the hidden Items and ItemsData fields
                // that Validate fills just before submission.
                renderTotalsFields(request, builder, session, db, scriptName);

                if (session.smallScreen) {
                    // The account picker receives journal type 45, the same type postJournal gets
                    // below, plus codes 13, 14, 39 and 40, which also appear in the j13, j14, j39
                    // and j40 hints of the supplier and bank pickers.
                    AccountingReport.writeAccountPicker(builder, session, db, scriptName, 45, 13, 14,39,40);

                    // Four closings: panel body, collapse wrapper and panel of the third section,
                    // then the accordion group opened at the top.
                    AppHelper.appendString(builder, "</div>    </div></div></div>");
                } else {
                    // Closes the totals column and opens the right-hand column that holds the item
                    // entry controls.
                    AppHelper.appendString(builder, "</div>");                   
                    AppHelper.appendString(builder, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderItemEntry(request, builder, session, db, scriptName);
                    AppHelper.appendString(builder, "</div>");
                    AccountingReport.writeAccountPicker(builder, session, db, scriptName, 45, 13, 14,39,40);
                }
                // The script must follow all markup: on load it immediately attaches a listener to
                // the CSV input by id and appends the first cart row to the table, and both
                // elements must already exist.
                renderScripts(request, builder, session, db, scriptName);
                AppHelper.defaultDataEntryFormFooter(builder, session,scriptName);
                
                
 

                break;
            case 4:
            case 5: {//transaction                
                // Another module may set CalledFromAnotherModule on the request before dispatching
                // here; a true value skips the settings refresh below, while every other check
                // still runs.
                boolean calledFromOther = false;
                if (AppHelper.isNotNull(request.getAttribute("CalledFromAnotherModule")) ) {
                    calledFromOther = AppHelper.isTrueObject(request.getAttribute("CalledFromAnotherModule"));
                }
                StringBuilder resultBuilder = new StringBuilder();

                try {

                    if (!calledFromOther) {
                        AppHelper.refreshSettings(request, db, session);
                    }

                    // Aborts before any write when the batch-header table has reached the record
                    // limit, naming the intake with the session's material label.
                    AppHelper.checkRecordLimit(db, session, "`stockintakes_rawm_b`", AppHelper.translate(session, session.getMaterialLabel()) +" "+ AppHelper.translate(session, "Intake"));

                    // UpdateMaterial stays 0 when the parameter is absent; only the value 1
                    // rewrites each material's default price in the item loop.
                    int updateMaterial = 0;
                    if (AppHelper.isNotNullString(AppHelper.getRawParam(request, "UpdateMaterial"))) {
                        updateMaterial = AppHelper.getIntValue(request, "UpdateMaterial");
                    }

                    String supplierId = AppHelper.getStringParam(request, "SupplierID");
                    String warehouseId = AppHelper.getStringParam(request, "WareHouseID");
                    String datePurchased = AppHelper.getDateValue(request, session, "DatePurchased");
                    // The currency is parsed before its presence is tested; an empty Currency
                    // parameter aborts the request whatever getIntValue returned.
                    int currency = AppHelper.getIntValue(request, "Currency");
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException("Transaction Currency  not provided");
                    }
                    // SupplierPurchase is the read-only cart total and SupplierAmount the paid
                    // amount from a section that may be hidden but is still submitted. Both feed
                    // only the credit-limit test and the stored PaidAmount; the purchase totals
                    // themselves are recomputed from ItemsData.
                    double supplierAmount = AppHelper.getDoubleValue(request, "SupplierAmount");
                    double supplierPurchase = AppHelper.getDoubleValue(request, "SupplierPurchase");
                    
                    double whTax = AppHelper.getDoubleParam(request, "WHTax");
                    
                    
                    String notes = AppHelper.getStringParam(request, "ANotes");
                    // The check fails when today lies before the purchase date, so today's and
                    // past dates pass; a blank date is rejected a few lines later.
                    if (DatePeriodList.isBefore(AppHelper.todayDate(), datePurchased)) {
                        throw new ConnectionException(AppHelper.translate(session, "Specified date is in the future"));
                    }
                    // Rate for the chosen currency. It is stored on the batch and stock rows and
                    // multiplies amounts before the journal posting and the default-price update,
                    // so those figures leave the transaction currency.
                    float toGcRate = AppHelper.getToGcRate(request, session,currency);
                    String batchRef = AppHelper.getStringParam(request, "BatchRefNo");
                    if (AppHelper.isBlank(batchRef)) {
                        // A blank reference is replaced by <yyyyMMdd>/<four random digits>/<user
                        // id>, using the session's time-zone offset for the date part; it still
                        // has to pass the reuse check below.
                        batchRef = AppHelper.formatDateTimeNow(session.timeZoneOffset, "yyyyMMdd/") + AppHelper.randomDigits(4) + "/" + session.getUserId();
                    }
                    // perform some checks
                    //-------------------------------------
                    if (AppHelper.isBlank(supplierId)) {
                        throw new ConnectionException(" Supplier not Selected");
                    }
                    if (AppHelper.isBlank(datePurchased)) {
                        throw new ConnectionException("DatePurchased not provided");
                    }
                    if (AppHelper.isBlank(warehouseId)) {
                        throw new ConnectionException("WareHouse not Selected");
                    }
                    // Both ids must consist only of digits after trimming, so a value like "12a"
                    // or "-3" is rejected with the same message as a missing selection.
                    if (!isNumericId(supplierId)) {
                        throw new ConnectionException(" Supplier not Selected");
                    }
                    if (!isNumericId(warehouseId)) {
                        throw new ConnectionException("WareHouse not Selected");
                    }
                    // totalPurchase and totalOtherCosts accumulate over all items in the
                    // transaction currency. itemId keeps the last parsed material, which the
                    // single-item name lookup after the loop relies on.
                    double totalPurchase = 0;
                    double totalOtherCosts = 0;
                    double purchaseAmount = 0;
                    double valueOfGoods = 0;
                    double supplyQty = 0;
                    int itemId = 0;
                    String notes_ = "";
                    ResultSetWrapper stockRs;

                    //warehouse access permission check                    
                    if (!session.isAccessAllowed(100)) {
                        //the selected warehouse must belong to the user's location
                        ResultSetWrapper locationRs = db.query("select `LocationID` from `warehouses` where `ID`='" + warehouseId + "'");
                        // The row is read without an existence test; its LocationID is then
                        // compared with the session's location.
                        locationRs.next();
                        // A user without access code 100 may receive stock only into warehouses of
                        // their own location.
                        if (locationRs.getInt("LocationID") != session.getLocationId()) {
                            throw new ConnectionException("Selected " + session.getWareHouseLabel() + " is not in your " + session.getOfficeLocationLabel() + "");
                        }
                    }

                    // With credit enforcement on, the projected balance is current balance plus
                    // purchase minus withholding tax minus amount paid. Example: balance 500,
                    // purchase 1000, tax 50, paid 200 gives 1250, rejected against a limit of
                    // 1200.
                    if (session.getSettingInt("EnforceSupplierCreditLimitation") == 1) {
                        ResultSetWrapper creditRs = db.query(" select `ID`,`SCurrentBal`,`CreditLimit` from `suppliers`  where  `ID`='" + supplierId + "'");
                        // A missing supplier fails here only when enforcement is on; the SGLAM
                        // lookup below fails for every request with a missing supplier.
                        if (db.getRowCount(creditRs)<1) {
                            throw new ConnectionException("" + session.getSupplierLabel()+" Account Not Found for ID:"+supplierId);
                        }
                        creditRs.next();
                        double creditLimit = creditRs.getRoundedDouble("CreditLimit");
                        if ((supplierPurchase - whTax - supplierAmount + creditRs.getRoundedDouble("SCurrentBal")) > creditLimit) {
                            throw new ConnectionException("This transaction will exceed the " + session.getSupplierLabel() + " credit limit of:" + session.getCurrencyName() + AppHelper.formatDecimals(creditLimit, 2) + " so cannot be proccessed");
                        }
                    }

                    int salesRepId = 0;

                    //get supplier glam if any;
                    //------
                    ResultSetWrapper supplierRs = db.query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='" + supplierId + "'");
                    // The same supplier row is read again for its SGLAM value; later code uses it
                    // only when positive, otherwise the journal and voucher fall back to their own
                    // account choice.
                    if (!supplierRs.next()) {
                        throw new ConnectionException(AppHelper.translate(session, session.getSupplierLabel()) +" "+ AppHelper.translate(session,"Account not found for")+" ID:" + supplierId);
                    }
                    int supplierGlam = supplierRs.getInt("SGLAM");

                    //to avoid reused of references error
                    ResultSetWrapper oIdRs = db.query("select `ID_` from `stockintakes_rawm_b` where `BatchRefNo`='" + batchRef + "'");
                    // Checked before the transaction begins, so a reused reference, typed or
                    // generated, aborts with nothing written.
                    if (oIdRs.next()) {
                        throw new ConnectionException("Batch/Reference/Invoice No: " + batchRef + " has been used before for  " + session.getMaterialLabel() + "-"+session.getIntakeLabel()+", and cannot be reused again");
                    }

                    // Every write from here to commitSafely belongs to one transaction; any
                    // exception jumps to the catch blocks, which never reach the commit.
                    db.beginTransaction();
                    //log a batch
                    db.executeUpdate("INSERT INTO `stockintakes_rawm_b` "
                            + "(`ID_` "
                            + ",`BatchRefNo`"
                            + ",`SupplierID` "
                            + ",`WareHouseID` "
                            + ",`DatePurchased` "
                            + ",`Currency` "
                            + ",`UserID` "
                            + ",`ANotes` "
                            + ",`DateRegistered` "
                            + ",`DateRegistered_` "
                            + ",`ToGCRate` "
                            + ")"
                            + "VALUES (seq_next_val('stockintakes_rawm_b') ,'"+batchRef+"',"
                            + " '" + supplierId + "', "
                            + "'" + warehouseId + "', "
                            + "'" + datePurchased + "', "
                            + "'" + currency + "', "
                            + "" + session.getUserId() + ", "
                            + "" + (notes.isEmpty() ? "NULL," : "'" + notes + "', ")
                            + "UTC_TIMESTAMP() , "
                            + "UTC_TIMESTAMP() , "
                            + "'" + toGcRate + "' "
                            + ")");

                    //get id 
                    int orderId = db.getLastSequenceInsertId();
                    // Per-item working values; the cost values are converted to one base unit of
                    // the material inside the loop.
                    double costPriceStrV, otherCostStrV;
                    int itemQty, itemsRecorded = 0;
                    String itemsName = "";
                    AppHelper.getStringParam(request, "Items");
                    // ItemsData holds seven lines per cart row: material id, measure multiplier,
                    // quantity, unit cost, other unit cost, selling price and notes ending in "_".
                    // Example: "7\n12\n2\n60\n3\n\nwet_" is one row.
                    String[] dp = AppHelper.splitBy("\n", AppHelper.trimString(AppHelper.getRawParam(request, "ItemsData")));
                    int dpSize = AppHelper.lastAllowedIndex(dp);
                    int ind_spl = 0;
                    // each item takes 7 lines in ItemsData
                    for (int i = 0; i < dpSize; i += 7) {
                        itemId = AppHelper.parseIntStripped(AppHelper.trimString(dp[i]));
                        // The multiplier comes from the measure select, whose option values are
                        // cumulative products of the conversion factors (factors 12 then 10 give
                        // 1, 12 and 120). A zero becomes 1 so the divisions below stay defined.
                        itemQty = AppHelper.parseIntStripped(AppHelper.trimString(dp[i + 1]));
                        if (itemQty == 0) {
                            itemQty = 1;
                        }
                        // Quantity is converted to base units and prices to per-base-unit values.
                        // Example: 2 boxes of 12 at 60 per box with other cost 3 per box give
                        // supplyQty 24, costPriceStrV 5 and otherCostStrV 0.25.
                        supplyQty = AppHelper.parseAmount(AppHelper.trimString(dp[i + 2]))*itemQty;
                        costPriceStrV = AppHelper.parseAmount(AppHelper.trimString(dp[i + 3]))/itemQty;
                        otherCostStrV = AppHelper.parseAmount(AppHelper.trimString(dp[i + 4]))/itemQty;
                        // The client appends "_" to every note so a blank note still occupies its
                        // line; stripping it here restores the typed text.
                        notes_ = AppHelper.trimTrailing(AppHelper.trimString(dp[i + 6]), '_');
                        if (itemId == 0) {
                            throw new ConnectionException(AppHelper.translate(session, "" + session.getMaterialLabel() + " ID not given"));
                        }
                        // Zero quantity or zero unit cost rejects the whole batch, because nothing
                        // has been committed yet.
                        if ((supplyQty == 0) || (costPriceStrV == 0)) {
                            throw new ConnectionException("Either Qty Purchased or Unit Cost Price not provided for  " + session.getMaterialLabel() + "  ID: " + itemId);
                        }                            
                        // Matches the client's row amount of quantity times entered price: 24 × 5
                        // = 120 = 2 × 60, because the multiplier cancels out.
                        purchaseAmount = supplyQty * costPriceStrV;
                        totalPurchase += purchaseAmount;
                        // Likewise 24 × 0.25 = 6 = 2 × 3, which equals the client's OtherCosts sum
                        // of entered quantity times other cost.
                        totalOtherCosts+=supplyQty* otherCostStrV;
                        //log details
                        //----
                        db.executeUpdate("INSERT INTO `stockintakes_rawm` "
                                + "(`ID` "
                                + ",`BatchID`"
                                + ",`RawMaterialID` "
                                + ",`StockID` "
                                + ",`Notes`"
                                + ",`Qty` "
                                + ",`UnitCostPrice`"
                                + ", `OtherCost` "
                                + ")"
                                + "VALUES (seq_next_val('stockintakes_rawm') ,'" + orderId + "',"
                                + "'" + itemId + "', "
                                + "" + 0 + ", "
                                + "'" + AppHelper.escapeSqlString(notes_) + "',"
                                + "" + supplyQty + ", "
                                + "" + costPriceStrV + ", "
                                + "" + otherCostStrV+" "
                                + ")");   
                        // Id of the detail row just inserted; it is used for LastSID and for the
                        // StockID back-link.
                        int supply_Id = db.getLastSequenceInsertId();
                        
                        itemsRecorded++;

                        // The default price is stored in the rate's base (cost × rate) per base
                        // unit; the cart script divides a loaded price by the current rate to show
                        // it in the selected currency.
                        if (updateMaterial == 1) {
                            db.executeUpdate("update `rawmaterials` set "
                                    + "`Price`='" + (costPriceStrV * toGcRate) + "' "
                                    + " where `ID`=" + itemId);
                        }

                        //update stocks_rawm table
                        //----------
                    
                        int stockId = 0;
                        // There is one stock row per material and warehouse. stockRs keeps the
                        // values as they were before the UPDATE below, and the valuation step
                        // reads those old values.
                        stockRs = db.query("select `ID` ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks_rawm` where `RID`=" + itemId + " and `WID`=" + warehouseId + "");
                        if (stockRs.next()) {
                            stockId = stockRs.getInt("ID");
                            //update stocks data
                            //--------------------
                            db.executeUpdate("UPDATE `stocks_rawm` SET "
                                    + "`UnitsInStock` = `UnitsInStock`+" + supplyQty + "," //then we add the units
                                    + "`UnitCostPrice` = " + (costPriceStrV + otherCostStrV) + "," //we update our new transaction price
                                    + "`Currency` = '" + currency + "'," //we update our new transaction price currency
                                    + "`ToGCRate` = " + toGcRate + "," //we update our new transaction price toGcRate
                                    + "`LastSID` = " + supply_Id + ","
                                    + "`LastStockDate` = '" + datePurchased + "',"
                                    + "`SupplierID` = " + supplierId + " " //we update supplierId to its last transaction supplier
                                    + " WHERE `ID` =" + stockId + " "
                            );

                            // Valuation applies only when the warehouse already held positive
                            // stock; with zero or negative previous units the latest landed cost
                            // stands.
                            if (stockRs.getRoundedDouble("UnitsInStock") > 0) {
                                switch (session.getSettingInt("StockCostValuationMethod")) {
                                    case 1:
                                        //then we average the prices
                                        //----------------------------
                                        double averageCostPriceGC = ( ((stockRs.getRoundedDouble("UnitCostPrice") * stockRs.getRoundedDouble("ToGCRate")) * stockRs.getRoundedDouble("UnitsInStock")) + (((costPriceStrV + otherCostStrV) * toGcRate) * supplyQty))
                                                / (stockRs.getRoundedDouble("UnitsInStock") + supplyQty);
                                        // Divided by the new rate because the row now carries this
                                        // intake's currency and rate.
                                        double averageCostPrice = averageCostPriceGC/toGcRate;
                                        //update average price
                                        db.executeUpdate("UPDATE `stocks_rawm` SET "
                                                + "`UnitCostPrice` = " + averageCostPrice + ""
                                                + " WHERE `ID` =" + stockId + " "
                                        );
                                        break;
                                    case 2:

                                        //then we maintain the old price
                                        //----------------------------
                                        db.executeUpdate("UPDATE `stocks_rawm` SET "
                                                + "`UnitCostPrice` = " + stockRs.getRoundedDouble("UnitCostPrice") + ""
                                                + ",`Currency` = '" + stockRs.getInt("Currency") + "'"
                                                + ",`ToGCRate` = "+stockRs.getRoundedFloat("ToGCRate")+""
                                                + " WHERE `ID` =" + stockId + " "
                                        );
                                        break;
                                    // Any other setting keeps the latest landed cost written by
                                    // the UPDATE above.
                                    default:
                                        break;

                                }
                            }
                            //----------------------------------      

                        } else {
                            //create the stock record if not found
                            db.executeUpdate("INSERT INTO `stocks_rawm` ( `ID` , `RID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) "
                                    + "VALUES ( NULL , '" + itemId + "', '" + warehouseId + "', " + supplyQty + ", " + (costPriceStrV + otherCostStrV) + ", '" + currency + "', " + toGcRate + ", " + supply_Id + ", '" + datePurchased + "', '" + supplierId + "' "
                                    + " )");  
                            stockId = db.fetchLastInsertId();
                        }
                        
                        // Links the detail row to its stock row, replacing the 0 placeholder
                        // written at insert.
                        db.executeUpdate("UPDATE `stockintakes_rawm` SET "
                                + "`StockID` = " + stockId + ""
                                + " WHERE `ID` =" + supply_Id + " "
                                + " "
                        );
                        stockRs.refreshRows();
                    }
                    
                    // With exactly one item, its name in parentheses is added to every description
                    // below; itemId still holds that item's id from the loop.
                    if(itemsRecorded==1){
                        //then load its name for the description
                        ResultSetWrapper one=db.query("select `Name` from `rawmaterials`  where `ID`="+itemId);
                        one.next();
                        itemsName=" ("+one.getString("Name")+")";
                    }

                    // Marks the supplier's last transaction date with the database's UTC date, not
                    // the purchase date.
                    db.executeUpdate("UPDATE `suppliers` SET "
                            + "`LastTransDate` = UTC_DATE()"
                            + " WHERE `ID` =" + supplierId + " "
                            + " "
                    );

                    if (supplierGlam > 0) {
                        // Stored on the request before postJournal runs, and only when the
                        // supplier has a positive SGLAM value.
                        request.setAttribute("DiC_45_Man", supplierGlam);//transfer supplier glam to account
                    }

                    // Journal type 45 gets the landed total net of withholding tax and the tax
                    // separately, both converted by the rate. Example: purchase 1000, other costs
                    // 100, tax 50, rate 2 gives 2100 and 100.
                    AccountingReport.postJournal(request, db, session,orderId, 45, (totalPurchase+totalOtherCosts-whTax) * toGcRate,whTax*toGcRate,datePurchased, AppHelper.translateText(session, session.getMaterialLabel()) +" "+ session.getIntakeLabel() + " with BatchID:" + orderId+" ref no:" + batchRef );

                    // "0" is stored for any dependent record that is not written.
                    String journalId="0";
                    String pVoucherId="0";
                    String pVoucherId2="0";
                    
                    //run the dependent transactions without committing them
                            
                    if(totalPurchase>0){
                        
                        // The flag set here is never removed, so it is still on the request for
                        // the voucher dispatches that follow.
                        request.setAttribute("ign_pre_called_amodule",true);
                        // The supplier journal covers goods net of withholding tax; other costs
                        // are excluded here and go to their own voucher below.
                        request.setAttribute("Amount",  totalPurchase-whTax);
                        request.setAttribute("Remarks","Goods Purchased in Association with "+session.getMaterialLabel()+" "+session.getIntakeLabel()+" Batch/Ref-No:"+batchRef +itemsName);
                        request.setAttribute("Type","1");
                        // The purchase date is shifted to UTC with the session's offset before the
                        // dispatched servlet reads it.
                        request.setAttribute("Date", AppHelper.convertDateZoneUtc(session.timeZoneOffset, datePurchased, ""));
                        request.setAttribute("TransactionCommit", false);

                        AppHelper.logDebug(session, "calling Credit journal");
                        // The dispatched servlet writes into a CapturingResponse instead of this
                        // response, and its outcome is read back from request attributes.
                        dispatchQuietly(request, new CapturingResponse(), db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);                            
                        // A false or missing TransactionSuccess aborts the batch, and the footer
                        // buffer supplies the dependent servlet's message.
                        boolean txSuccess = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!txSuccess) {
                            throw new ConnectionException("Transfered Execution Failed -- " + session.getFooterBuffer());
                        }
                        
                        // The new journal id is read only after success has been confirmed.
                        journalId=request.getAttribute("NewSuppJournalID").toString();
                        
                        AppHelper.logDebug(session, "Transaction Status:" + txSuccess);
                    }
                            
                    //if must make payment and transfer payment authorization
                    //------------------------------------------------------
                    
                    if (AppHelper.getIntValue(request, "WritePaymentVoucher")==1 && supplierAmount>0  && session.isAccessAllowed(157)) {  

                        // A supplier voucher is written only when the checkbox is ticked, the paid
                        // amount is positive and the user has access code 157, the same code that
                        // shows the checkbox in renderTotalsFields.
                        request.setAttribute("ReceiverType","0");
                        // The paid amount is passed as entered; it is neither converted by the
                        // rate nor compared with the purchase total.
                        request.setAttribute("Amount",  supplierAmount);
                        request.setAttribute("Receiver","" + session.getSupplierLabel()+" ID:" + supplierId);
                        request.setAttribute("PaymentMadeBy","" + session.getFullName());
                        request.setAttribute("PaymentApprovedBy","" + session.getFullName());
                        request.setAttribute("PatchSeconds", "true");  
                        request.setAttribute("Purpose",AppHelper.translateText(session, "Money paid for "+session.getMaterialLabel()+" "+session.getIntakeLabel()+" Batch/Ref-No")+":" + batchRef+itemsName);
                        request.setAttribute("Date", AppHelper.convertDateZoneUtc(session.timeZoneOffset, datePurchased, ""));                    
                        request.setAttribute("TransactionCommit", false);
                        dispatchQuietly(request, new CapturingResponse(), db, session, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);
                        
                        boolean txSuccess = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!txSuccess) {
                            throw new ConnectionException(AppHelper.translate(session, "Transfered execution for Payment Voucher failed -- " + session.getFooterBuffer()));
                        }
                        
                        pVoucherId=request.getAttribute("NewPVoucherID").toString();
                        AppHelper.logDebug(session, "Transaction Status:" + txSuccess);            
        
                    }
                            
                    
                    //payment voucher for the other costs
                    //------------------------------------------
                    if(totalOtherCosts>0 && session.isAccessAllowed(157)){
                        
                        // The other-costs voucher runs whenever other costs are positive and
                        // access 157 is held, independent of the payment checkbox. Its amount is
                        // the sum of quantity × other cost in the transaction currency.
                        request.setAttribute("ReceiverType","2");
                        request.setAttribute("Amount",  totalOtherCosts);
                        request.setAttribute("Receiver","Other Costs");
                        request.setAttribute("PaymentMadeBy","" + session.getFullName());
                        request.setAttribute("PaymentApprovedBy","" + session.getFullName());
                        request.setAttribute("PatchSeconds", "true");  
                        request.setAttribute("Purpose",AppHelper.translateText(session, "Money paid for other-costs on "+session.getMaterialLabel()+" "+session.getIntakeLabel()+" Batch/Ref-No")+":" + batchRef+itemsName);
                        request.setAttribute("Date", AppHelper.convertDateZoneUtc(session.timeZoneOffset, datePurchased, ""));                            
                        AppHelper.logDebug(session, "calling payment voucher");
                        request.setAttribute("TransactionCommit", false);
                        
                        // The voucher's accounts come from the supplier's SGLAM value when
                        // positive, otherwise from the credit account mapped for journal type 45.
                        if( supplierGlam>0){
                            request.setAttribute("DiD_39_Man",supplierGlam);
                            request.setAttribute("DiD_40_Man",supplierGlam);
                        }
                        else{
                            //use the credit account mapped for journal type 45
                            stockRs= db.query("select `Credit` from `account_mapping` where `JournalType`=45");
                            stockRs.next();
                            int creditAccount=stockRs.getInt("Credit");
                            stockRs.refreshRows();
                            request.setAttribute("DiD_39_Man",creditAccount);
                            request.setAttribute("DiD_40_Man",creditAccount);
                        
                        }
                        
                        
                        
                        dispatchQuietly(request, new CapturingResponse(), db, session, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);
                        
                        // Success is read again after the second dispatch and treated like the
                        // other dependent calls: failure aborts the whole intake.
                        boolean txSuccess = AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!txSuccess) {
                            throw new ConnectionException(AppHelper.translate(session, "Transfered execution for Other-costs Payment Voucher failed -- " + session.getFooterBuffer()));
                        }
                        
                        pVoucherId2=request.getAttribute("NewPVoucherID").toString();
                        AppHelper.logDebug(session, "Transaction Status:" + txSuccess);  
                            
                        
                    }
                    
                    // Reset to true once the dispatched writers have run with it set to false.
                    request.setAttribute("TransactionCommit", true);
                    

                    // Totals are stored in the transaction currency, unconverted; PaidAmount holds
                    // the entered amount even when no voucher was written.
                    db.executeUpdate("UPDATE `stockintakes_rawm_b` SET "
                            +" `OtherCosts` = '" +totalOtherCosts+"'"
                            +" ,`PurchaseAmount` = '" +totalPurchase+"'"
                            +" ,`WHTax` = '" + whTax +"'"
                            +" ,`PaidAmount` = '" +supplierAmount+"'"
                            +" ,`JournalID` = '" +journalId+"'"
                            +" ,`PVoucherID` = '" +pVoucherId+"'"
                            +" ,`PVoucherID2` = '" +pVoucherId2+"'"
                            +" WHERE `ID_` =" + orderId + " "
                            +" "
                    );      

                    // Recorded inside the transaction, so it is kept only if the commit succeeds.
                    AppHelper.recordFormSubmission(request, db, session);

                    // A failed commit raises the database's last errors, so the log, notification
                    // and reply below run only after a successful commit.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    // The activity log and notification 26 repeat the same translated description,
                    // including the single item's name when there is one.
                    AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Registered") + " " +AppHelper.translateText(session, session.getMaterialLabel())+" "+ session.getIntakeLabel()+" "+AppHelper.translateText(session, "with")+" "+AppHelper.translateText(session, "Batch/Ref No") +": " + batchRef +itemsName);
                    AppHelper.sendNotification(session, db, 26, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, session.getMaterialLabel())+" "+ session.getIntakeLabel()+" "+AppHelper.translateText(session, "with")+" "+AppHelper.translateText(session, "Batch/Ref-No") +":" + batchRef +itemsName);
                    session.setHeaderBuffer("Registered " + session.getMaterialLabel() +" "+ session.getIntakeLabel()+" with Batch/Ref No:" + batchRef +itemsName);

                    // The reply tag carries the reference, a print description and the new batch
                    // id as val, for example <TransactionID BatchRefNo="R1" tdesc="...-Intakes -
                    // R1" val="55" />.
                    resultBuilder.append("<TransactionID ");
                    resultBuilder.append("BatchRefNo=\"" + batchRef + "\" ");
                    resultBuilder.append("tdesc=\"" + session.getMaterialLabel()+"-Intakes" + " - " + batchRef + "\" ");
                    resultBuilder.append("val=\"" + orderId + "\" ");
                    resultBuilder.append(" />");

                    // Stock units and supplier balances are appended to the reply after the
                    // commit.
                    AppHelper.writeStockUnits(db, session, request, resultBuilder);
                    AppHelper.writeSupplierBalances(db, session, request, resultBuilder);

                } catch (SQLException e) {
                    // SQL failures are logged with the last query and this servlet's name; no
                    // message is put into the footer buffer here.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    // Every other failure, including the validation exceptions above, reaches the
                    // user through the footer buffer and the db error message.
                    session.setFooterBuffer(e.getMessage());
                    db.setErrorMessage(e.getMessage());
                }                    

                // On failure resultBuilder is usually still empty, because everything is appended
                // to it after the commit.
                AppHelper.appendReply(builder, session, resultBuilder.toString());

                break;
            }

        }
        // Written for every mode, with a translated title built from the session's material and
        // intake labels.
        AppHelper.writeOutput(request, response, db, session,AppHelper.translate(session, "Register")+" " + session.getMaterialLabel() +" "+ session.getIntakeLabel(), builder, rpMode);
    }
    

    // Renders the search box, the scan button, the CSV loader and the default-price toggle;
    // element ids use the scriptName prefix the script expects.
    protected void renderItemEntry(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db,  String scriptName) {

         
        // Pressing Enter in the search box and clicking "+" both call selectsearchstockid with the
        // search and quantity inputs; the quantity starts at 1 when the BarcodeScanner setting is
        // 1.
        AppHelper.appendString(builder, session, AppHelper.translate( session, "Barcode") + " / " + session.getMaterialLabel() + "-ID", ""
                + "<div class=\"input-group\" > "
                + "    <input size=\"6\"  type=\"text\" id=\"" + scriptName + "SearchStockID\"   "
                + "onkeypress=\"doonenter(event,function(){pU.ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID'),$$('" + scriptName + "Qtyf')); return false;})\" />"
                + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptName + "SearchStockID')\"/>"
                + "     " + AppHelper.translate( session, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + scriptName + "Qtyf\" value=\"" + (session.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />"
                + "<input type=\"button\"   value=\"+\" title=\"" + AppHelper.translate( session, "Add to cart") + "\"  onclick=\"pU." + "ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID'),$$('" + scriptName + "Qtyf')); return false;\"/>"
                + "</div>");

        // The wrapper id lets the script remove the whole CSV block when the browser lacks the
        // File API.
        AppHelper.appendString(builder, "<div id=\"" + scriptName + "csvfileinputlabel\">");
        AppHelper.appendString(builder, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate( session, "Load " + session.getMaterialLabel() + "s from a CSV(" + session.getMaterialLabel() + "-ID|Barcode,Qty) file") + "</div>");
        AppHelper.appendString(builder, "<div class=\"form-group\">"
                + "<input class=\"form-control\" type=\"file\" id=\"" + scriptName + "csvfileinput\" />"
                + "</div>");
        AppHelper.appendString(builder, "</div>");

        // The toggle posts UpdateMaterial as 1 or 0; its default state depends on whether the
        // session reports multiple office locations.
        AppHelper.appendToggleCheckbox(builder, session, "UpdateMaterial", "1", "0", session.getMultiOfficeLocation() == 0, AppHelper.translate( session, "Update default cost price for the") + " " + session.getMaterialLabel() + "s", null);

    }
    // Renders the date, supplier, currency and amount inputs; the supplier picker's hint string
    // lists prefixed field ids that the picker receives.
    protected void renderSupplierFields(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db,  String scriptName) {
        AppHelper.writeDateInput(builder, session, "DatePurchased", "", "", AppHelper.translate( session, "Date Purchased"), true);
        AppHelper.writePickerField(builder, session, "supplierpicker", "SupplierID", AppHelper.translate( session, session.getSupplierLabel()), "id", scriptName + "SupplierID", "popupextrahint", scriptName + "j45:c1,"+ scriptName + "j13:d1," + scriptName + "j14:d1," + scriptName + "j39:d1," + scriptName + "j40:d1");
        AppHelper.writeCurrencyField(builder, session, scriptName);
        AppHelper.appendAmountField(builder, session, scriptName);
        
    }
    // The reference input allows 25 characters, and a blank reference is replaced on the server;
    // notes allow 250 characters; the warehouse picker supplies WareHouseID.
    protected void renderReferenceFields(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db,  String scriptName) {
        AppHelper.appendTextInputMaxLengthWithId(builder, session, "BatchRefNo", "", AppHelper.translate( session, "Reference-No( Batch, Invoice)"), scriptName + "BatchRefNo", 25);
        AppHelper.appendTextArea(builder, session, "ANotes", "", AppHelper.translate( session, "Remarks"), null, false, "maxlength", "250", "rows", "1", "id", scriptName + "ANotes");
        AppHelper.writeWarehousePicker(builder, session, db, scriptName);      
        
    }
    // The script reaches cells by position: 0 S/N, 1 description, 2 notes, 3 quantity with
    // measure, 4 unit cost, 5 other cost, 6 hidden selling price, 7 amount, 8 delete. Rows also
    // carry hidden cells 9 (material id) and 10 (row counter) that have no header.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db,  String scriptName) {
        AppHelper.appendString(builder, "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + scriptName + "SalesItems\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>S/N</th>"
                + "<th>" + AppHelper.translate( session, "Description") + "</th>"
                + "<th>" + session.getItemNotesLabel() + "</th>"
                + "<th>" + AppHelper.translate( session, "Qty") + "</th>"
                + "<th>" + AppHelper.translate( session, "Unit Cost Price") + "</th>  "
                + "<th style=\" "+(session.isAccessAllowed(157)?"":"display:none")+" \">" + AppHelper.translate( session, "Other Unit Cost") + "</th>  "
                + "<th class=\"hide\" >" + AppHelper.translate( session, "Sell.Price") + "</th>  "
                + "<th>" + AppHelper.translate( session, "Amount") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");
    }
    
    // Emits the hidden transfer fields, read-only totals, withholding tax, payment voucher
    // controls and payment mode; the ids suffixed Total, OtherCosts and Paid are the ones
    // calcTotal_Vat and resetform update.
    protected void renderTotalsFields(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db,  String scriptName) {
        AppHelper.appendHiddenField(builder, session,  "Items", "", "id", scriptName + "Items");
        AppHelper.appendHiddenField(builder, session,  "ItemsData", "", "id", scriptName + "ItemsData");
        AppHelper.appendString(builder, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate( session, "Value Of Goods Purchased") + "</div>");
         AppHelper.appendString(builder, "<div class=\"form-group\">");
        // Read-only, and refreshed by calcTotal_Vat; the server uses it only in the credit-limit
        // test.
        AppHelper.writeCurrencyInput(builder, session, "SupplierPurchase", "0", session.getCurrencyHtmlEntity(), true, scriptName, "id", scriptName + "Total", "readonly", "readonly");
        AppHelper.appendString(builder, "</div>");
        
        // With withholding tax disabled the block is hidden but still submitted with its default
        // 0.
        AppHelper.appendString(builder, "<div style=\"" +(session.getSettingInt("WHTaxEnabled")==0?"display:none;":"")+" \" >");
        AppHelper.appendString(builder, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate( session, "WithHolding Tax") + "</div>");
         AppHelper.appendString(builder, "<div class=\"form-group\">");
        AppHelper.writeCurrencyInput(builder, session, "WHTax", "0", session.getCurrencyHtmlEntity(), false, scriptName, "id", scriptName + "WHTax");
        AppHelper.appendString(builder, "</div>");
        AppHelper.appendString(builder, "</div>");
        
        
        // The checkbox appears only with access code 157; when ticked it shows the paid-amount
        // section.
        if (session.isAccessAllowed(157)) {
            AppHelper.appendToggleCheckbox(builder, session, "WritePaymentVoucher", "1", "", false, AppHelper.translate( session, "Payment was made, write Payment-Voucher for the") + " " + session.getSupplierLabel(), "if(this.checked) $('#" + scriptName + "paymentvoucherAmountdiv').show(); else $('#" + scriptName + "paymentvoucherAmountdiv').hide();");  
        }
        // Hidden until the checkbox is ticked, yet SupplierAmount is submitted either way and
        // feeds the credit-limit test.
        AppHelper.appendString(builder, "<div id=\"" + scriptName + "paymentvoucherAmountdiv\" style=\" display:none\">");
        AppHelper.appendString(builder, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate( session, "Amount Paid to "+ session.getSupplierLabel()+"") + "</div>");
        AppHelper.appendString(builder, "<div class=\"form-group\">");
        AppHelper.writeCurrencyInput(builder, session, "SupplierAmount", "0", session.getCurrencyHtmlEntity(), false, scriptName, "id", scriptName + "Paid");
        AppHelper.appendString(builder, "</div>");
        AppHelper.appendString(builder, "</div>");
        
        
        // Without access code 157 only the label is hidden; the read-only field below is still
        // rendered.
        AppHelper.appendString(builder, "<div class=\"form-group no-margin-bottom\" style=\" "+(session.isAccessAllowed(157)?"":"display:none")+" \">" + AppHelper.translate( session, "Total Other-Unit-Cost Paid-Off") + "</div>");
         AppHelper.appendString(builder, "<div class=\"form-group\">");
        AppHelper.writeCurrencyInput(builder, session, "OtherCosts", "0", session.getCurrencyHtmlEntity(), true, scriptName, "id", scriptName + "OtherCosts", "readonly", "readonly");
        AppHelper.appendString(builder, "</div>");
        
        AppHelper.appendString(builder, "<div id=\"" + scriptName + "paymentvoucherinfo\" >");
        
        // Value 0 (Cash) hides the bank details, and any other value shows them and scrolls them
        // into view.
        AppHelper.appendString(builder, session, AppHelper.translate( session, "Mode of payment"), "<select "
                + " class=\"form-control\" id=\"" + scriptName + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + scriptName + "BankInfo').hide(); else $('#" + scriptName + "BankInfo').show().get(0).scrollIntoView();\" >"
                + "<option value=\"0\" selected=\" selected\">" + AppHelper.translate( session, "Cash") + "</option>"
                + "<option value=\"1\">" + AppHelper.translate( session, "Bank Transfer") + "</option>"
                + "<option value=\"2\">" + AppHelper.translate( session, "Cheque") + "</option>"
                + "     </select>");
        AppHelper.appendString(builder, "<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">");
        // The bank account picker's hint string refers to the prefixed j14 and j40 fields.
        AppHelper.appendPicker(builder, session, "bankaccountpicker", "BankAccID", AppHelper.translate( session, "Source Bank Account"), "id", scriptName + "BankAccID", "popupextrahint", scriptName + "j14:c1,"+ scriptName + "j40:c1");
        AppHelper.appendTextInputMaxLength(builder, session, "BankInfo", "", AppHelper.translate( session, "Transaction Info / Cheque No."), 100);
        AppHelper.appendString(builder, "</div>");        
        // Adds a Fund field built by AppHelper from the codes 24 and 41.
        AppHelper.addFieldWithOptions(builder, session,db,scriptName, AppHelper.translate( session, "Fund"), "24", "41");
        AppHelper.appendString(builder, "</div>");
        
    }
    // Emits one script block for this form instance, creating the raw-material picker if it is
    // absent. addcartrow appends a new row only when the last row already has a material id in
    // cell 9. Each row's id number comes from the last row's cell 10 plus one, so ids stay unique
    // after deletions, and sortcartitem renumbers the S/N cells and makes the last row the active
    // one.
    protected void renderScripts(HttpServletRequest request, StringBuilder builder, SessionSettings session, DbConnector db,  String scriptName) {
         
        // focusneeder focuses the search box on non-mobile clients when the BarcodeScanner
        // preference is "1", and window focus re-runs it. The CSV loader reads "id-or-barcode,qty"
        // lines, removes only the first space and first quote of each value, skips rows whose
        // values are not positive and silently ignores rows that fail to parse.
        AppHelper.appendString(builder, "<script type=\"text/javascript\">");
        // extraAttrs is spliced into each new row's unit-cost and other-cost inputs; here it adds
        // nothing.
        String extraAttrs="";
        // Validate skips rows without a material id and writes seven lines per row into ItemsData,
        // with "_" closing each note. selectsearchstockiddata first looks for a row whose mid or
        // barcode attribute is "R_"+value and adds the quantity to it. Otherwise it fills the
        // active row from the picker table or, failing that, from an XML request to RawM_PopJS.jsp
        // with rpMode=2. editQtyPrice scales the price by the measure multiplier unless the price
        // was edited by hand, and sets amount = quantity × price.
        AppHelper.appendString(builder, ""
                + "if(!pU[\"rawmaterialpicker\"])        {        pU.create_rawmaterialpicker();\n        }  "
                + "pU." + "ps." + scriptName + ".focusneeder=function(){"
                + "  if(!pU.AppClientMobile && $$('" + scriptName + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + scriptName + "SearchStockID').focus();\n"
                + "};\n"
                + "  pU." + "ps." + scriptName + ".focusneeder2=function(){"
                + " pU." + "ps." + scriptName + ".focusneeder();\n"
                + "};\n"
                + "    window.onfocus = function () { \n"
                + "      if(pU." + "ps." + scriptName + ") pU." + "ps." + scriptName + ".focusneeder();\n"
                + "      };\n"
                + "   pU." + "ps." + scriptName + ".readSingleFile=function(evt) {\n"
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
                + "pU.ps." + scriptName + ".loadstockfromproductidcsv(contents);\n"
                + "      }\n"
                + "     r.readAsText(f);\n"
                + "    } \n"
                + "  }\n"
                + "// Check for the various File API support.\n"
                + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                + "\t    document.getElementById('" + scriptName + "csvfileinput').addEventListener('change', pU.ps." + scriptName + ".readSingleFile, false);\n"
                + "} else {\n"
                + "$('#" + scriptName + "csvfileinputlabel').remove();"
                + "};\n"
                + "pU." + "ps." + scriptName + ".activerow=null;\n"
                + " pU." + "ps." + scriptName + ".Validate=function()\n"
                + "{\n"
                + "\tif ($$$('" + scriptName + "SupplierID')==\"\" ) {alert('Select The   "+session.getSupplierLabel()+"\\'s ID by clicking on the select button');return false;}\n"
                + "\t\n"
                + "\tvar items=  $(\"#"  + scriptName + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "      if(sitem[9].innerHTML=='') continue;\n"
                + "\n"
                +"var qty_m=1;"
                + " try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
                + " if(qty_m==0) qty_m=1;"
                + "\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem[9].innerHTML+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + qty_m+\"\\n\";"
                + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";"
                + "\t\titemsdata+=\"\" + filter($(sitem[6]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";"
                + "\t}\n"
                + "$$('" + scriptName + "Items').value=(len-1);"
                + "$$('" + scriptName + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('"+AppHelper.translate(session, "the cart is empty")+"'); return false;}"
                
                +"   var "+scriptName+"labela='a "+session.getMaterialLabel()+" Intake';\n"
                + "\tif(!confirm('About to execute '+"+scriptName+"labela+' Transaction of Amount: '+getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+$$$('" + scriptName + "Total')"
                + "+'\\n from Supplier:\\n ID: '"
                + "+$$$('" + scriptName + "SupplierID')+'\\n'"
                + "+$('#" + scriptName + "supplierinfo').text()+'\\n SHOULD I CONTINUE ?'"
                + ")) return false;\n"
                 + " return true;"
                + "\t\n"
                + "}\n"
                + " pU." + "ps." + scriptName + ".callprint=function(BatchID,tdesc)\n"
                + "{\n"
                + "\tif(!pU.isbhtml) pU.load_atag_url(\"RawM_StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                + "}\n"
                
                
                + " pU." + "ps." + scriptName + ".editQtyPrice=function(ele)\n"
                + "{\n"
                
                + " var actrowc=$(ele).parent().parent().children('td');\n"
                + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                
               + " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
 
                + " if(isNaN(qty_m)) qty_m=0;"
                + " if(qty_m!=0){"
                + "if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"
                + "}\n"                
                
                + "   actrowc[7].innerHTML= getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
                + "\tpU." + "ps." + scriptName + ".calcTotal_Vat(true);\n"
                + "}\n"    
                
                + "pU." + "ps." + scriptName + ".showItemSelector=function(td)\n"
                + "{\n"
                + "pU." + "ps." + scriptName + ".activerow=$(td).parent();"
                + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"
                + "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
                + "};\n"
                + " pU." + "ps." + scriptName + ".loadstockfromproductidcsv=function(csvdata)"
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
                + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU." + "ps." + scriptName + ".selectsearchstockiddata(datac[0],datac[1]);\n"
                + "  }catch(exception){\n"
                + "   }\n"
                + "}\n"
                + "};\n"
                + " pU." + "ps." + scriptName + ".selectsearchstockid=function(ele,qty)"
                + "{\n"
                + "var dat=filterAlphaNumeric(ele.value);\n"
                + "dat=dat.toUpperCase();" //make all data uppercase for comparison
                + " if(dat=='') {ele.focus();return;}"

                + "pU." + "ps." + scriptName + ".selectsearchstockiddata(dat,qty.value);\n"
                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                + "ele.value='';\n"
                + "ele.focus();\n"
                + "};\n"
                + " pU." + "ps." + scriptName + ".selectsearchstockiddata=function(dat,qty)"
                + "{\n"
                + "var exists=$(\"tr[mid='R_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
                + "if(exists.length==0) "
                + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
                + "if(exists.length>0) "
                + "{"
                + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
                + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
                + " qtyedito.change();"
                + "} "
                + "else{"
                + "pU." + "ps." + scriptName + ".activerow.children('td').eq(3).children().eq(0).val(qty);"
                + "  var item=$(\"tr[mid='R_\"+dat+\"']\",$('#rawmaterialpopcontents'));"
                + "if(item.length>0) "
                + "{"
                + "pU." + "ps." + scriptName + ".updatecart(null,item);"
                + "} "
                + "else{"
                + "var itemrow=pU." + "ps." + scriptName + ".activerow;"
                + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> "+AppHelper.translate(session,"Loading")+"...\");"
                + "itemrow.children('td').eq(9).text(dat);\n"
                + "$.ajax({"
                + "    type: 'GET',"
                + "   dataType :'xml',"
                + "     url: 'RawM_PopJS.jsp?rpMode=2&BarcodeMID='+dat,"
                + "     success: function(data, textStatus)"
                + "{"
                + " var Result = data.getElementsByTagName('Result').item(0);"
                + "if(Result==null){ "
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> "+AppHelper.translate(session,"No record found for Barcode or Material-ID")+": \"+dat);"
                + "return;"
                + "}"
                + "itemrow.attr('mid','R_'+Result.getAttribute('ID'));\n"
                + "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
                + "var actrowc=itemrow.children('td');\n"
                + "pU." + "ps." + scriptName + ".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('"+scriptName+"')));//UnitCostPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                + " actrowc[9].innerHTML=Result.getAttribute('ID');//MaterialID\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "$(actrowc[3]).children().eq(0).change();\n"
                + "},"
                + "     error: function (XMLHttpRequest, textStatus) {"
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> "+AppHelper.translate(session,"Barcode or MaterialID")+": \"+dat+\" "+AppHelper.translate(session,"Failed")+":\"+textStatus);"
                + "  }"
                + "   });"
                + "pU." + "ps." + scriptName + ".addcartrow(false);"
                + "} "
                + "} "
                + "}\n"
                + " pU." + "ps." + scriptName + ".showmeasurecscaled=function(active_element,m,mc)\n"
                + "{\n"
                + "active_element.text(m);        "
                + "if(mc!=''){"
                + "var MeasureC=mc.split(',');\n"
                + "var  sele=\"<select style='max-width: 50px;' onchange='pU." + "ps." + scriptName + ".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"
                + " var qtym=1;"
                + "for(i=0;i<MeasureC.length;i++)\n"
                + "{"
                + "var it=MeasureC[i].split('_');"
                +"qtym*=it[0];"
                + "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
                + "}"
                + "sele+='<select>';"
                + "active_element.html(sele);"
                + "}"
                + "}\n"
                + " pU." + "ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
                + "{\n"
                + "var tr=$(tr_);"
                + "pU." + "ps." + scriptName + ".activerow.attr('mid',tr.attr('mid'));\n"
                + "pU." + "ps." + scriptName + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                + "\t//update object\n"
                + " var actrowc=pU." + "ps." + scriptName + ".activerow.children('td');\n"
                + " var datarowc=tr.children('td');\n"
                + "pU." + "ps." + scriptName + ".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[5].innerHTML);\n"
                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + " var unitcprice=filter(datarowc[3].innerHTML)/getToGCRate('"+scriptName+"');\n"
                + " if(unitcprice>0) $(actrowc[4]).children().eq(0).val(format(unitcprice));//UnitPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"      
                + " actrowc[9].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                +""
                + "pU." + "ps." + scriptName + ".editQtyPrice($(actrowc[4]).children().eq(0));\n"
                + "actrowc=datarowc=null;\n"
                + "}\n"
                + " //alert('')\n"
                + " pU." + "ps." + scriptName + ".addcartrow=function(fromblur)\n"
                + "{\n"
                
                + "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
                
                +"var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "if( textval!=''){"            
                + "\t\n"
                + " var rowlen=0;"
                + " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
                + "   rowlen+=1;"
                + "\t\n"
                + "\t//construct object\n"
                + " var cartitemid='" + scriptName + "item_'+rowlen;"
                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td class=\"link \"  onclick=\"pU." + "ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU." + "ps." + scriptName + ".updatecart\"/><span>"+AppHelper.translate(session,"Click to select an item")+"</span></td>';//Description\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity purchased\" value=\"\" onchange=\"pU." + "ps." + scriptName + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  \" errmsg=\"Enter the Unit Cost Price\" value=\"\" "+extraAttrs+" onchange=\"$(this).addClass(\\'priceedited\\');pU." + "ps." + scriptName + ".editQtyPrice(this)\"/></td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\" \" style=\" "+(session.isAccessAllowed(157)?"":"display:none")+" \" ><input class=\"inlineeditor  numeric \"  value=\"\" "+extraAttrs+" onchange=\"pU." + "ps." + scriptName + ".calcTotal_Vat(true);\" /></td>';//Other Cost\n"
                + " cartitem +='<td class=\"hide \" ><input class=\"inlineeditor  \" errmsg=\"Enter the Unit Selling Price\" value=\"\" onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                + " cartitem +='<td><a  onclick=\"pU." + "ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//RawMaterialID\n"
                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "\tpU." + "ps." + scriptName + ".sortcartitem();\n"
                + "       pU." + "ps." + scriptName + ".focusneeder();\n"
                + "}\n"
                + " pU." + "ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + "   var OtherCosts=0;\n"
                + " var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[7].innerHTML));\n"
                + "              OtherCosts+=( filter($(obj[i]).children().eq(3).children().eq(0).val()) * filter($(obj[i]).children().eq(5).children().eq(0).val()) );\n"
                + "\t}\n"
                + "  $$('" + scriptName + "Total').value=Amount;\n"
                + "  $$('" + scriptName + "OtherCosts').value=OtherCosts;\n"
                + "$$('" + scriptName + "Total').value=format($$$('" + scriptName + "Total'));"
                + "$$('" + scriptName + "OtherCosts').value=format($$$('" + scriptName + "OtherCosts'));"
                + "pU." + "ps." + scriptName + ".addcartrow(fromblur);"
                + "}\n"
                + " pU." + "ps." + scriptName + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t//delete item from table \n"
                + "\t$(\"#" + scriptName + "item_\"+ind).remove();\n"
                + "\t\n"
                + "\tpU." + "ps." + scriptName + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "}\n"
                + " pU." + "ps." + scriptName + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n"
                + "   $$('" + scriptName + "BatchRefNo').value='';\n"
                + "   $$('" + scriptName + "ANotes').value='';\n"
                + "\t$$('" + scriptName + "OtherCosts').value=\"\";\n"
                + "\t$$('" + scriptName + "Total').value=\"\";\n"
                + "  $$('" + scriptName + "Paid').value=\"0\";\n"
                + "pU." + "ps." + scriptName + ".addcartrow();"
                + "}\n"
                + " pU." + "ps." + scriptName + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "      pU." + "ps." + scriptName + ".activerow=$(obj[len-1]);"
                + "}\n"
                + "pU." + "ps." + scriptName + ".addcartrow();\n"
                + "\t\t\t\t  </script> \n");
    }
    // Null gives false, and the value is trimmed before matching; "\\d+" needs at least one digit,
    // so "" fails, " 42 " passes and "007" passes.
    private static boolean isNumericId(String value) {
        return value != null && value.trim().matches("\\d+");
    }

    @Override
    public String getServletInfo() {
        // The same name as in the WebServlet annotation; the SQL error handler passes it as the
        // source name.
        return "RawM_StockIntakeReg";
    }
}
