/*
 * Serves a form for registering goods that a customer returns into a warehouse, and processes the
 * form when it is posted. renderPage switches on rpMode. Values 4 and 5 run the submit path,
 * values 1 to 3 add nothing to the buffer, and any other value builds the form. The form is built
 * from the render helpers, laid out as an accordion on small screens or as two-column rows
 * otherwise, followed by the client script. That script keeps a cart table and, when the form is
 * validated, serialises the rows into the hidden ItemsData field as five newline-separated values
 * per product. The submit path parses those values back. Inside one transaction it writes a batch
 * row and one intake row per product, raises warehouse stock and posts two journals. It can also
 * dispatch to a credit-journal servlet and a payment-voucher servlet with TransactionCommit false,
 * so their writes are only committed at the end. A failure before the commit leaves the reply
 * without a TransactionID element.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.voucher.PVoucherWriteServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;

/**
 * Both URL patterns map to this servlet, so the ".jsp" address that the form action posts to is
 * handled by the same class.
 */
@WebServlet(name = "StockIntakeReturnInward", urlPatterns = {"/StockIntakeReturnInward", "/StockIntakeReturnInward.jsp"})
public class StockIntakeReturnInwardServlet extends BaseServlet {

    // <editor-fold defaultstate="collapsed" desc="renderPage">
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbc, SessionSettings session) {
        // The session and module checks run before the mode switch, so the render path and the
        // submit path both go through them. The module list "135,134" is passed as one
        // comma-separated string.
        AppHelper.checkSession(request, response, session, dbc);
        AppHelper.checkModuleAccess2(request, session, dbc, "135,134", true);
        // The script name becomes the prefix for every element id and for the pU.ps.<pageid>
        // script namespace. The generated markup and JavaScript find each other's fields through
        // this prefix.
        String pageid = AppHelper.getScriptName(request);
        String pageqstr = "";
        StringBuilder sbf = new StringBuilder();
        // Any value outside 1 to 5, including whatever getIntParam yields for a missing parameter,
        // falls to the default branch and renders the form.
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {
            // These modes append nothing. writeOutput at the end still runs with an empty buffer.
            case 1:
            case 2:
            case 3:
                break;
            default:
                // rpMode 4 makes the posted form come back into the submit branch. The handler
                // names point at resetform, Validate, confirmmessage and callprint, which
                // renderScripts defines, so renaming either side breaks the link.
                AppHelper.writeFormAttributes(sbf, session, pageid, new String[]{
                    "rpMode", "4",
                    "onpostformreset", "pU.ps." + pageid + ".resetform",
                    "action", "StockIntakeReturnInward.jsp", //this page
                    "validator", "pU.ps." + pageid + ".Validate",
                    "confirmmessage", "pU.ps." + pageid + ".confirmmessage",
                    "printpophandler", "pU.ps." + pageid + ".callprint"
                });
                boolean showtotals_pay_mode = false;
                // A true Production flag hides the totals and payment block only through CSS. The
                // block is still rendered, so the hidden Items and ItemsData inputs it holds stay
                // in the form for Validate to fill.
                boolean production = AppHelper.isTrueString(AppHelper.getParamText(request, "Production"));
                String style = "";
                if (production) {
                    style = "display:none";
                }
                // The small-screen layout uses three accordion panels: return info (header and
                // reference fields), cart items with barcode search, and totals and payment. Only
                // the first panel starts expanded ("collapse in").
                if (session.smallScreen) {
                    AppHelper.appendHtml(sbf, "<div class=\"panel-group\" id=\"" + pageid + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + pageid + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + pageid + "accordion\" href=\"#" + pageid + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + pageid + "collapseOne\">"
                            + "          " + AppHelper.translate(session, "Return Info") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + pageid + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + pageid + "headingOne\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    renderHeaderFields(request, sbf, session, dbc, pageid);
                    renderReferenceFields(request, sbf, session, dbc, pageid);
                    AppHelper.appendHtml(sbf, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + pageid + "headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + pageid + "accordion\" href=\"#" + pageid + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + pageid + "collapseTwo\">"
                            + "          " + AppHelper.translate(session, "Items in cart") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + pageid + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + pageid + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    // The items table must be in the markup before renderScripts runs, because the
                    // script's last statement adds the first cart row to this table by id.
                    renderItemsTable(request, sbf, session, dbc, pageid);
                    AppHelper.appendHtml(sbf, "<hr class=\"clear\" width=\"100%\"/>");
                    renderBarcodeSearch(request, sbf, session, dbc, pageid);
                    AppHelper.appendHtml(sbf, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\" style=\"" + style + "\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + pageid + "headingThree\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + pageid + "accordion\" href=\"#" + pageid + "collapseThree\" aria-expanded=\"false\" "
                            + "aria-controls=\"" + pageid + "collapseThree\">"
                            + "          " + AppHelper.translate(session, "Totals and Payment Info") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + pageid + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + pageid + "headingThree\">"
                            + "<div class=\"panel-body padding-lr-20\">"
                            + "");
                    renderPaymentFields(request, sbf, session, dbc, pageid);
                    // Both layouts call the account picker with the same four numeric arguments,
                    // passed through as given.
                    AccountingReport.writeAccountPicker(sbf, session, dbc, pageid, 46, 47, 27, 28);
                    AppHelper.appendHtml(sbf, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "</div>");
                } else {
                    // In the wide layout, header and reference fields sit side by side in two
                    // col-sm-6 columns. Below the cart, the payment fields and the barcode search
                    // share the next row.
                    AppHelper.appendHtml(sbf, "<div class=\"col-sm-6\" >");
                    renderHeaderFields(request, sbf, session, dbc, pageid);
                    AppHelper.appendHtml(sbf, "</div>");
                    AppHelper.appendHtml(sbf, "<div class=\"col-sm-6\" >");
                    renderReferenceFields(request, sbf, session, dbc, pageid);
                    AppHelper.appendHtml(sbf, "</div>");
                    AppHelper.appendHtml(sbf, "<hr class=\"clear\" width=\"100%\"/>");
                    renderItemsTable(request, sbf, session, dbc, pageid);
                    AppHelper.appendHtml(sbf, "<hr class=\"clear\" width=\"100%\"/>");
                    // The Production style is applied only to the payment column; the barcode
                    // column next to it always shows.
                    AppHelper.appendHtml(sbf, "<div class=\"col-sm-6 padding-lr-20\" style=\"" + style + "\" >");
                    renderPaymentFields(request, sbf, session, dbc, pageid);
                    AppHelper.appendHtml(sbf, "</div>");
                    AppHelper.appendHtml(sbf, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderBarcodeSearch(request, sbf, session, dbc, pageid);
                    AppHelper.appendHtml(sbf, "</div>");
                    AccountingReport.writeAccountPicker(sbf, session, dbc, pageid, 46, 47, 27, 28);
                }
                // The script is appended after all markup in both layouts. Its final addcartrow
                // call looks up the SalesItems table, so the table has to be rendered first.
                renderScripts(request, sbf, session, dbc, pageid);
                AppHelper.appendPageEnd(sbf, session, pageid);
                break;
            case 4:
            case 5:

                // <editor-fold defaultstate="collapsed" desc="submit_code">
                StringBuilder attrbuf = new StringBuilder();
                try {
                    // Page settings are loaded before any parameter is read, so later helper calls
                    // see them.
                    AppHelper.loadPageSettings(request, dbc, session);
                    String customer = AppHelper.getStringParam(request, "CustomerID");
                    String wh = AppHelper.getStringParam(request, "WareHouseID");
                    // This date is reused for the stock row's LastStockDate, both journal
                    // postings, and, after conversion with the session offset, the Date attribute
                    // passed to the dispatched servlets.
                    String DatePurchased_ = AppHelper.getDateValue(request, session, "DatePurchased");

                    int curr_id = AppHelper.getIntOption(request, "Currency");
                    // The raw parameter is checked even though getIntOption has already returned a
                    // number. A missing currency is therefore rejected instead of silently using
                    // that default.
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException(AppHelper.translate(session, "Transaction Currency  not provided"));
                    }
                    String ANotes = AppHelper.getStringParam(request, "ANotes");
                    // gc_rate converts transaction-currency amounts for the journals. For example,
                    // returnsum 200 at rate 0.5 posts 100. The dispatched credit journal and
                    // voucher receive the unconverted returnsum.
                    float gc_rate = AppHelper.getToGcRate(request, session, curr_id);
                    String BatchRefNo = AppHelper.getStringParam(request, "BatchRefNo");
                    if (AppHelper.isBlank(BatchRefNo)) {
                        // A blank reference is replaced with a generated one: the user's local
                        // date as yyyyMMdd/, then four random digits, a slash and the user id. If
                        // that value already exists, the duplicate check below rejects it.
                        BatchRefNo = AppHelper.formatDateWithOffset(session.timeZoneOffset, "yyyyMMdd/") + AppHelper.randomDigits(4) + "/" + session.getUserId();
                    }
                    // The checks run in the order customer, date, warehouse, and the first failure
                    // throws. Its message becomes the footer text, and nothing has been written at
                    // this point.
                    if (AppHelper.isBlank(customer)) {
                        throw new ConnectionException(AppHelper.translate(session, session.getCustomerLabel()) + " " + AppHelper.translate(session, "not Selected"));
                    }
                    if (AppHelper.isBlank(DatePurchased_)) {
                        throw new ConnectionException(AppHelper.translate(session, "Date Returned not provided"));
                    }
                    if (AppHelper.isBlank(wh)) {
                        throw new ConnectionException(AppHelper.translate(session, "WareHouse not Selected"));
                    }
                    // Both sums are kept in the transaction currency: returnsum accumulates
                    // selling price times quantity, and costsum accumulates cost price times
                    // quantity.
                    double returnsum = 0f;
                    double costsum = 0f;
                    // Customer IDs longer than three characters that start with "OF" are replaced
                    // with the server ID found through the OF_ID column. For example, "OF12" is
                    // looked up, while "OF1" is used as given. An unknown offline ID aborts the
                    // submission.
                    if (customer.length() > 3 && customer.substring(0, 2).equals("OF")) {
                        ResultSetWrapper cust_lookup = dbc.query("select `ID` from `customers` where `OF_ID`='" + escapeSql(customer) + "'");
                        if (cust_lookup.next()) {
                            customer = cust_lookup.getString("ID");
                        } else {
                            throw new ConnectionException(AppHelper.translate(session, "Could not find") + " " + AppHelper.translate(session, session.getCustomerLabel()) + " "
                                    + AppHelper.translate(session, "with specified offline") + " ID:" + customer + " " + AppHelper.translate(session, "try sync later"));
                        }
                        cust_lookup.refreshRows();
                    }
                    double stakeh, stocksdel, stockedit;
                    stakeh = stocksdel = stockedit = 0f;
                    // pid and note are declared outside the loop, so after the loop they hold the
                    // last product's values. The single-item note at the end relies on this.
                    String pid = "";
                    String note = "";
                    {
                        // The chosen warehouse must belong to the session's location. The braces
                        // keep this lookup's result set local to the check.
                        ResultSetWrapper whcheck = dbc.query("select `LocationID` from `warehouses` where `ID`='" + escapeSql(wh) + "'");
                        whcheck.next();
                        if (whcheck.getInt("LocationID") != (session.getLocationId())) {
                            throw new ConnectionException(AppHelper.translate(session, "Selected") + " " + AppHelper.translate(session, session.getWareHouseLabel())
                                    + " " + AppHelper.translate(session, "is not in your") + " " + AppHelper.translate(session, session.getOfficeLocationLabel()));
                        }
                        whcheck.refreshRows();
                    }

                    {
                        // The duplicate reference check runs before the transaction starts. Any
                        // existing batch row with the same BatchRefNo rejects the submission.
                        ResultSetWrapper rs = dbc.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='" + escapeSql(BatchRefNo) + "'");
                        if (rs.next()) {
                            throw new ConnectionException("Record already exist with given Batch/Ref/Inv No: " + BatchRefNo);
                        }
                    }
                    // Every write from here to commitSafely belongs to one transaction, including
                    // the writes of the dispatched servlets, which are told not to commit.
                    dbc.beginTransaction();
                    // The batch header stores the customer in the SupplierID column, with
                    // isProduction 0 and Isreturned 1. Empty notes become NULL. PurchaseAmount,
                    // PaidAmount and the journal and voucher links are filled in at the end, once
                    // they are known.
                    dbc.executeUpdate("INSERT INTO `stockintakes_b` (`ID_` ,`BatchRefNo`,`isProduction`,`SupplierID` ,`WareHouseID` ,`DatePurchased` ,`Currency` ,`UserID` ,`ANotes`"
                            + " ,`DateRegistered` ,`DateRegistered_` ,`Isreturned` ,`ToGCRate` )"
                            + "VALUES (seq_next_val('stockintakes_b') ,'" + escapeSql(BatchRefNo) + "',"
                            + " 0, " + " '" + escapeSql(customer) + "', "
                            + "'" + escapeSql(wh) + "', " + "'" + escapeSql(DatePurchased_) + "', "
                            + "'" + curr_id + "', " + "" + session.getUserId() + ", " + ((ANotes.isEmpty()) ? "NULL," : "'" + escapeSql(ANotes) + "', ")
                            + "UTC_TIMESTAMP() , " + "UTC_TIMESTAMP() , " + "1 , "
                            + "'" + gc_rate + "' " + ")");
                    // BatchID comes from the same sequence that produced the header's ID_. It
                    // links the intake rows, the journal postings and the reply's val attribute.
                    int BatchID = dbc.getLastSequenceInsertId();
                    String stockids = null;
                    int number_of_sold_items = 0;
                    String note_main = "";

                    AppHelper.getStringParam(request, "Items");
                    // The client's Validate joins the rows with newlines as pid, qty, cost, sell,
                    // note followed by "_". For example, two products give
                    // "P1\n2\n10\n15\nx_\nP2\n1\n4\n6\n_", which splits into ten entries.
                    String ItemsData = AppHelper.getRawParam(request, "ItemsData");
                    ItemsData = AppHelper.trimString(ItemsData);
                    String[] itemdata = AppHelper.splitBy("\n", ItemsData);//brack into array by newline

                    // Each pass of the loop reads five consecutive entries starting at i.
                    int len = AppHelper.arrayLength(itemdata);
                    int i = 0, v = 0;
                    double iqty, cp, sp;
                    iqty = cp = sp = 0.0f;
                    while (i < len) {
                        pid = AppHelper.cleanValue(itemdata[i]);
                        iqty = AppHelper.toDouble(AppHelper.cleanValue(itemdata[i + 1]));
                        cp = AppHelper.toDouble(AppHelper.cleanValue(itemdata[i + 2]));
                        sp = AppHelper.toDouble(AppHelper.cleanValue(itemdata[i + 3]));
                        // Trailing underscores are stripped from the note. The underscore that
                        // Validate appends lets an empty note still produce an entry, so "x_"
                        // becomes "x" and "_" becomes "".
                        note = AppHelper.trimTrailing(AppHelper.cleanValue(itemdata[i + 4]), '_');

                        // A zero quantity throws while the transaction is already open, so the
                        // commit at the end is never reached for any row of this submission.
                        if (iqty == 0.0f) {
                            throw new ConnectionException(AppHelper.translate(session, "No Qty Returned was not provided for") + " Product-ID: " + pid);
                        }

                        // For example, qty 2, cost 10 and sell 15 add 20 to costsum and 30 to
                        // returnsum.
                        costsum += cp * iqty;
                        returnsum += sp * iqty;
                        // The intake row is inserted with StockID 0. It is patched further down
                        // once the matching stock row is known.
                        dbc.executeUpdate("INSERT INTO `stockintakes` (`ID` ,`BatchID`,`ProductID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` ,`SellingPrice` )"
                                + "VALUES (seq_next_val('stockintakes') , '" + BatchID + "', "
                                + "'" + escapeSql(pid) + "', " + "" + 0 + ", " + "'" + escapeSql(note) + "'," + "" + iqty + ", "
                                + "" + cp + ", " + "" + sp + " " + ")");
                        ResultSetWrapper stock_lookup;
                        int stockid;
                        // The intake id is read straight after its insert, before the stock insert
                        // or update can produce a newer last id.
                        int intakeid = dbc.getLastSequenceInsertId();
                        // This count decides whether the single-product name is added to the
                        // remarks after the loop.
                        number_of_sold_items++;

                        // Stock is kept per product and warehouse. An existing row has its
                        // UnitsInStock raised by the returned quantity and its LastSID pointed at
                        // this intake.
                        stock_lookup = dbc.query("select `ID` from `stocks` where `PID`='" + escapeSql(pid) + "' and `WID`='" + escapeSql(wh) + "'");
                        if (stock_lookup.next()) {
                            stockid = stock_lookup.getInt("ID");
                            dbc.executeUpdate("UPDATE `stocks` SET " + "`UnitsInStock` = `UnitsInStock`+" + iqty + "," + "`LastSID` = " + intakeid + ""
                                    + " WHERE `ID` =" + stockid + " ");
                        } else {
                            // A missing stock row is inserted with ID NULL, so the database
                            // assigns the key. That key is then read with fetchLastInsertId rather
                            // than the sequence call used for intakes.
                            dbc.executeUpdate("INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , "
                                    + "`SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( "
                                    + "NULL , " + "'" + escapeSql(pid) + "', "
                                    + "'" + escapeSql(wh) + "', " + "" + iqty + ", " + "" + cp + ", " + "" + sp + ", " + "'" + curr_id + "', " + "" + gc_rate + ", "
                                    + "" + intakeid + ", " + "'" + escapeSql(DatePurchased_) + "', " + "1 " + " )");
                            stockid = dbc.fetchLastInsertId();
                            // A new stock row copies its reorder level from the product row with
                            // the same ID.
                            String reorder_update = "update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`=" + stockid;
                            dbc.executeUpdate(reorder_update);
                        }
                        // This links the intake row to the stock row it changed, replacing the 0
                        // written at insert time.
                        dbc.executeUpdate("UPDATE `stockintakes` SET " + "`StockID` = " + stockid + " WHERE `ID` =" + intakeid + "  ");
                        // The first intake id is stored alone and later ones are appended after a
                        // comma; for example, 12 and then 13 give "12,13".
                        if (stockids == null) {
                            stockids = intakeid + "";
                        } else {
                            stockids += "," + intakeid;
                        }
                        stock_lookup.refreshRows();
                        // Moves to the next group of five entries.
                        i += 5;
                    }

                    // Only with exactly one product is note_main set to ", <product name> <note>",
                    // for example ", Soap torn". It is appended to the remarks, the voucher
                    // purpose, the activity log, the notification and the header message. With
                    // several products it stays empty.
                    if (number_of_sold_items == 1) {
                        ResultSetWrapper names = dbc.query("select `Name` from `products`  where `ID`='" + escapeSql(pid) + "'");
                        names.next();
                        note_main = ", " + names.getString("Name") + " " + note;
                        names.refreshRows();
                    }

                    int cglam = 0;
                    // A missing customer row aborts the submission. A positive CGLAM is put on the
                    // request before both postJournal calls, so it is present while they run.
                    ResultSetWrapper cglamql = dbc.query(" select `ID`,`CGLAM` from `customers`  where  `ID`='" + escapeSql(customer) + "'");
                    if (cglamql.next()) {
                        cglam = cglamql.getInt("CGLAM");
                    } else {
                        throw new ConnectionException(AppHelper.translate(session, session.getCustomerLabel()) + " " + AppHelper.translate(session, "Account not found for") + " ID:" + customer);
                    }
                    cglamql.refreshRows();
                    if (cglam > 0) {
                        request.setAttribute("DiC_46_Man", cglam);
                    }
                    // The two journal codes, 46 and 47, are passed as given. Both amounts are
                    // converted with gc_rate; for example, returnsum 30 and costsum 20 at rate 2
                    // post 60 and 40.
                    AccountingReport.postJournal(request, dbc, session, BatchID, 46, returnsum * gc_rate, DatePurchased_, "Sales-Value for Return Inwards "
                            + "with BatchID:" + BatchID + " ref no:" + BatchRefNo);
                    AccountingReport.postJournal(request, dbc, session, BatchID, 47, costsum * gc_rate, DatePurchased_, "Cost/Stock-Value for Return Inwards"
                            + " with BatchID:" + BatchID + " ref no:" + BatchRefNo);

                    //now write the transaction
                    String lastid = ""
                            + "" + 0;
                    // Both ids default to "0". That value is stored in the batch row when the
                    // credit journal or the voucher is not dispatched.
                    String paymentid = ""
                            + "" + 0;
                    // The credit journal is dispatched only for a positive return value. Its
                    // inputs travel as request attributes and its output is swallowed by
                    // CapturingResponse. TransactionSuccess and NewCustomerJournalID are read back
                    // from the same request.
                    if (returnsum > 0.0) {
                        //what we do is to call the credititng bit
                        request.setAttribute("ign_pre_called_amodule", true);
                        request.setAttribute("Amount", returnsum);
                        request.setAttribute("Remarks", AppHelper.translateText(session, "Return inwards with Batch/Ref-No") + ":" + BatchRefNo + note_main);
                        request.setAttribute("Type", "1");
                        request.setAttribute("Date", AppHelper.convertDateWithOffset(session.timeZoneOffset, DatePurchased_, ""));
                        request.setAttribute("TransactionCommit", false);
                        AppHelper.logDebug(session, "calling Credit journal");
                        dispatchQuietlyByName(request, new CapturingResponse(), dbc, session, "/Sales_JournalWrite.jsp", "sales.Sales_JournalWrite");

                        boolean status = AppHelper.isTrueValue(request.getAttribute("TransactionSuccess"));
                        if (status == false) {
                            throw new ConnectionException(AppHelper.translate(session, "Transfered execution for credit " + session.getFundNoteLabel() + " failed -- " + session.getFooterBuffer()));
                        } else {
                            lastid = request.getAttribute("NewCustomerJournalID").toString();
                        }
                        AppHelper.logDebug(session, "Transaction Status:" + status);
                    }
                    // The voucher needs the checkbox value 1, a positive return value and access
                    // 157. That is the same access check that decides whether renderPaymentFields
                    // shows the checkbox.
                    if (AppHelper.getIntOption(request, "WritePaymentVoucher") == 1 && returnsum > 0.0 && session.isAccessAllowed(157)) {
                        request.setAttribute("ReceiverType", "" + 1);
                        request.setAttribute("Amount", returnsum);
                        request.setAttribute("Receiver", "" + session.getCustomerLabel() + " ID:" + customer);
                        request.setAttribute("PaymentMadeBy", "" + session.getFullName());
                        request.setAttribute("PaymentApprovedBy", "" + session.getFullName());
                        request.setAttribute("Purpose", AppHelper.translateText(session, "Refund for return-inwards Batch/Ref-No") + ":" + BatchRefNo + note_main);
                        request.setAttribute("Date", AppHelper.convertDateWithOffset(session.timeZoneOffset, DatePurchased_, ""));
                        request.setAttribute("PatchSeconds", "true");
                        AppHelper.logDebug(session, "calling payment voucher");
                        // TransactionCommit is set to false here as well, because the credit block
                        // above, which also sets it, is skipped when returnsum is not positive.
                        request.setAttribute("TransactionCommit", false);
                        dispatchQuietly(request, new CapturingResponse(), dbc, session, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);

                        boolean status = AppHelper.isTrueValue(request.getAttribute("TransactionSuccess"));
                        if (status == false) {
                            throw new ConnectionException(AppHelper.translate(session, "Transfered execution for Payment Voucher failed -- " + session.getFooterBuffer()));
                        } else {
                            paymentid = request.getAttribute("NewPVoucherID").toString();
                        }
                        AppHelper.logDebug(session, "Transaction Status:" + status);
                    }
                    // Reset to true once both dispatched writes are done. Nothing has been
                    // committed yet at this point.
                    request.setAttribute("TransactionCommit", true);
                    // Both PurchaseAmount and PaidAmount receive returnsum in the transaction
                    // currency, not the converted value. The journal and voucher ids are either
                    // those read back from the dispatches or "0".
                    dbc.executeUpdate("UPDATE `stockintakes_b` SET "
                            + " `PurchaseAmount` = '" + (returnsum) + "'" + " ,`PaidAmount` = '" + (returnsum) + "'"
                            + " ,`JournalID` = '" + lastid + "'" + " ,`PVoucherID` = '" + paymentid + "'"
                            + " WHERE `ID_` =" + BatchID + "  ");
                    // The form submission is recorded inside the transaction, so it is committed
                    // together with the stock and journal writes.
                    AppHelper.recordFormSubmission(request, dbc, session);
                    // A failed commit throws with the database's error text. The activity log,
                    // notification and header message below therefore only run after a successful
                    // commit.
                    if (!dbc.commitSafely()) {
                        throw new ConnectionException(dbc.getLastErrors());
                    }
                    AppHelper.logActivity(request, session, dbc, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, "return") + " " + AppHelper.translateText(session, "inwards") + " " + AppHelper.translateText(session, "with") + " " + AppHelper.translateText(session, "Batch/Ref-No") + ":" + BatchRefNo + note_main);
                    AppHelper.sendNotification(session, dbc, 10, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, "return") + " " + AppHelper.translateText(session, "inwards") + " " + AppHelper.translateText(session, "with") + " " + AppHelper.translateText(session, "Batch/Ref-No") + ":" + BatchRefNo + note_main);
                    session.setHeaderBuffer(AppHelper.translate(session, "Return inwards with Batch/Ref-No") + ":" + BatchRefNo + note_main + "  " + AppHelper.translate(session, "registered"));

                    // The reply element carries BatchRefNo, a description and val set to BatchID.
                    // The script's callprint takes a BatchID and a description, the same pair
                    // written here.
                    attrbuf.append("<TransactionID ");
                    attrbuf.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    attrbuf.append("tdesc=\"" + session.getCustomerLabel() + " Returned-Inwards" + " - " + BatchRefNo + "\" ");
                    attrbuf.append("val=\"" + BatchID + "\" ");
                    attrbuf.append(" />");
                    AppHelper.writeCustomerBalances(dbc, session, request, attrbuf);
                } catch (SQLException ex) {
                    // SQL errors are logged with the last query and this servlet's info string. No
                    // footer message is set in this branch.
                    AppHelper.logSqlError(dbc.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    // Every other exception, including the ConnectionException validation failures
                    // above, reports its message through both the footer and the connector's error
                    // message.
                    session.setFooterBuffer(ex.getMessage());
                    dbc.setErrorMessage(ex.getMessage());
                }
                String resstst = attrbuf.toString();

                // On failure resstst is empty, so the reply carries no transaction element.
                AppHelper.appendReply(sbf, session, resstst); // </editor-fold>
                break;
        }
        // Every mode ends here, sending the buffer with a translated title and the mode value.
        AppHelper.writeOutput(request, response, dbc, session, AppHelper.translate(session, "Register") + " " + AppHelper.translate(session, session.getCustomerLabel()) + " " + AppHelper.translate(session, "Return Inwards"), sbf, mode);
    }

    // </editor-fold>
    protected void renderBarcodeSearch(HttpServletRequest request, StringBuilder sbf, SessionSettings session, DbConnector dbc, String pageid) {
        // Enter in the code field or a click on "+" passes the code and quantity to
        // selectsearchstockid. The quantity starts at "1" when the BarcodeScanner setting is 1 and
        // empty otherwise, which matches how the script resets it after each add.
        AppHelper.appendCategoryPickerWithValue(sbf, session, AppHelper.translate(session, "Barcode / ProductID"),
                "<div class=\"input-group\" >"
                + "     <input size=\"6\"  type=\"text\" id=\"" + pageid + "SearchStockID\"  "
                + " onkeypress=\"doonenter(event,function(){pU.ps." + pageid + ".selectsearchstockid($$('" + pageid + "SearchStockID'),$$('" + pageid + "Qtyf')); return false;})\" />"
                + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + pageid + "SearchStockID')\"/>"
                + "     " + AppHelper.translate(session, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + pageid + "Qtyf\" value=\"" + (session.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  /><input type=\"button\"  "
                + " value=\"+\"  "
                + " onclick=\"pU.ps." + pageid + ".selectsearchstockid($$('" + pageid + "SearchStockID'),$$('" + pageid + "Qtyf')); return false;\"/>"
                + "</div>"
        );
    }

    // Writes the required return date, the customer picker, the currency field and the amount
    // field. The picker is preselected only when a CustomerID parameter yields a value above 0; a
    // blank parameter leaves customerid at -1 and the preselection empty. The hint string, which
    // names the pageid-prefixed j27, j28 and j46 elements, is passed through as given.
    protected void renderHeaderFields(HttpServletRequest request, StringBuilder sbf, SessionSettings session, DbConnector dbc, String pageid) {
        AppHelper.writeDateFieldRequired(sbf, session, "DatePurchased", "", "", AppHelper.translate(session, "Date Returned"), true);
        int customerid = -1;
        if (AppHelper.isNotBlank(AppHelper.getParamText(request, "CustomerID"))) {
            customerid = AppHelper.getIntValueParam(request, "CustomerID");
        }
        AppHelper.writeCustomerPickerWithOptions(sbf, session, dbc, pageid, true, true, "", pageid + "j27:d1," + pageid + "j28:d1," + pageid + "j46:c1", customerid > 0 ? customerid + "" : "");
        AppHelper.writeCurrencyField(sbf, session, pageid);
        AppHelper.appendAmountField(sbf, session, pageid);
    }

    // Prefills the reference field as "INV-" plus the trimmed InvoiceID when one is given, limited
    // to 25 characters. It then adds a remarks area capped at 250 characters and the warehouse
    // picker. With no InvoiceID the reference stays empty, and the submit path generates one.
    protected void renderReferenceFields(HttpServletRequest request, StringBuilder sbf, SessionSettings session, DbConnector dbc, String pageid) {
        String invoiceshow = "";
        if (AppHelper.isNotBlank(AppHelper.getParamText(request, "InvoiceID"))) {
            invoiceshow = "INV-" + AppHelper.getTrimmedParam(request, "InvoiceID");
        }
        AppHelper.writeTextInputMaxLength(sbf, session, "BatchRefNo", invoiceshow, AppHelper.translate(session, "Reference-No (Batch,Invoice)"), pageid + "BatchRefNo", 25);
        AppHelper.writeTextArea(sbf, session, "ANotes", "", AppHelper.translate(session, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", pageid + "ANotes"});
        AppHelper.writeWarehousePicker(sbf, session, dbc, pageid);
    }

    // Writes only the header row, with eight columns, and an empty body. The script adds the cart
    // rows, each with ten cells: the eight visible ones, a hidden product ID cell and a hidden row
    // counter. Loops in the script start at index 1 to skip this header row.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder sbf, SessionSettings session, DbConnector dbc, String pageid) {
        AppHelper.appendHtml(sbf, "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + pageid + "SalesItems\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + AppHelper.translate(session, "S/N") + "</th>"
                + "<th>" + AppHelper.translate(session, "Description") + "</th>"
                + "<th>" + session.getItemNotesLabel() + "</th>"
                + "<th>" + AppHelper.translate(session, "Qty") + "</th>"
                + "<th>" + AppHelper.translate(session, "Unit Cost Price") + "</th>  "
                + "<th>" + AppHelper.translate(session, "Unit Sold Price") + "</th>  "
                + "<th>" + AppHelper.translate(session, "Amount") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>"
        );
    }

    // The hidden Items and ItemsData inputs are the fields Validate fills before posting. The
    // read-only Total shows the sum from calcTotal_Vat. The voucher checkbox appears only with
    // access 157 and toggles the voucher section, which starts hidden. Choosing any payment mode
    // other than 0 reveals the bank fields.
    protected void renderPaymentFields(HttpServletRequest request, StringBuilder sbf, SessionSettings session, DbConnector dbc, String pageid) {
        AppHelper.writeHiddenInput(sbf, session, "Items", "", new String[]{"id", pageid + "Items"});
        AppHelper.writeHiddenInput(sbf, session, "ItemsData", "", new String[]{"id", pageid + "ItemsData"});
        AppHelper.appendHtml(sbf, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate(session, "Sales Value Of Goods Returned") + "</div>");
        AppHelper.appendHtml(sbf, "<div class=\"form-group\">");
        String attributes[] = new String[]{"id", pageid + "Total", "readonly", "readonly"};
        AppHelper.writeAmountInput(sbf, session, "CustomerPurchase", "" + 0, session.getCurrencyHtmlEntity(), true, pageid, attributes);
        AppHelper.appendHtml(sbf, "</div>");
        if (session.isAccessAllowed(157)) {
            AppHelper.writeToggleCheckbox(sbf, session, "WritePaymentVoucher", "1", "", false, AppHelper.translate(session, "Refund the") + " " + session.getCustomerLabel() + " " + AppHelper.translate(session, "and write Payment-Voucher"), "if(this.checked) $('#" + pageid + "paymentvoucherdiv').show(); else $('#" + pageid + "paymentvoucherdiv').hide();", new String[]{});
        }
        AppHelper.appendHtml(sbf, "<div id=\"" + pageid + "paymentvoucherdiv\" style=\" display:none\">");
        AppHelper.appendCategoryPickerWithValue(sbf, session, AppHelper.translate(session, "Mode of payment"), "<select  class=\"form-control\" id=\"" + pageid + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + pageid + "BankInfo').hide(); else $('#" + pageid + "BankInfo').show().get(0).scrollIntoView();\" >"
                + "<option value=\"0\" selected=\" selected\">" + AppHelper.translate(session, "Cash") + "</option><option value=\"1\">" + AppHelper.translate(session, "Bank Transfer") + "</option><option value=\"2\">" + AppHelper.translate(session, "Cheque") + "</option>"
                + "     </select>");
        //bank picker
        AppHelper.appendHtml(sbf, "<div id=\"" + pageid + "BankInfo\" style=\"display:none;\">");
        AppHelper.writeBankPicker(sbf, session, "bankaccountpicker", "BankAccID", AppHelper.translate(session, "Source Bank Account"), new String[]{"id", pageid + "BankAccID", "popupextrahint", pageid + "j28:c1"});
        AppHelper.writeTextInputWithLength(sbf, session, "BankInfo", "", AppHelper.translate(session, "Bank / Transaction Info / Cheque No."), 100);
        AppHelper.appendHtml(sbf, "</div>");
        AppHelper.addFieldWithOptions(sbf, session, dbc, pageid, AppHelper.translate(session, "Fund"), "24", "41");
        AppHelper.appendHtml(sbf, "</div>");


    }

    // Builds the client script, with every function attached to pU.ps.<pageid>. addcartrow appends
    // a blank row. A row is filled either from the product popup through updatecart or by code
    // through selectsearchstockiddata, which queries Prod_PopJS.jsp when the item is not already
    // in the popup. editQtyPrice recomputes the row amount, calcTotal_Vat sums the amounts and
    // then calls addcartrow, and Validate serialises the filled rows for the submit path.
    protected void renderScripts(HttpServletRequest request, StringBuilder sbf, SessionSettings session, DbConnector dbc, String pageid) {
        // Cart cell indexes used throughout the script are 0 S/N, 1 description, 2 notes, 3
        // quantity plus measure span, 4 cost, 5 sold price, 6 amount, 7 delete link, 8 hidden
        // product ID and 9 hidden row counter.
        AppHelper.appendHtml(sbf, "<script type=\"text/javascript\">");
        // addcartrow adds a row only when the last row already has a product ID, or when only the
        // header exists. The new row's counter is the last row's counter plus one, so ids stay
        // unique after deletes: deleting row 2 of rows 1 to 3 leaves counter 3 last, so the next
        // row gets 4, while sortcartitem renumbers S/N. A scanned code matching an existing row's
        // pid or barcode attribute adds to that row's quantity instead of filling a new row. Popup
        // prices are divided by getToGCRate, and a resulting "0" is shown as empty.
        AppHelper.appendHtml(sbf, "if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n        }"
                + "pU.ps." + pageid + ".activerow=null;\n"
                + "  pU.ps." + pageid + ".focusneeder=function(){"
                + "  if(!pU.AppClientMobile && $$('" + pageid + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + pageid + "SearchStockID').focus();\n"
                + "};\n"
                + "  pU.ps." + pageid + ".focusneeder2=function(){"
                + " pU.ps." + pageid + ".focusneeder();\n"
                + "};"
                + "    window.onfocus = function () { \n"
                + "       if(pU.ps." + pageid + ") pU.ps." + pageid + ".focusneeder();\n"
                + "      };"
                + "\t  pU.ps." + pageid + ".confirmmessage=function()\n"
                + "{\n"
                + "   var " + pageid + "labela='" + AppHelper.translate(session, "Return Inward") + "';\n"
                + " return '" + AppHelper.translate(session, "About to execute") + " '+" + pageid + "labela+' " + AppHelper.translate(session, "Transaction of Amount") + ": '+getcomboattr($$('" + pageid + "CurrencyID'),'valuesymbol')+' '+$$$('" + pageid + "Total')"
                + "+'<br/> " + AppHelper.translate(session, "from") + " " + session.getCustomerLabel() + ":<br/> ID: '" + "+$$$('" + pageid + "CustomerID')+'<br/>'"
                + "+$('#" + pageid + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>" + AppHelper.translate(session, "SHOULD I CONTINUE") + "?';"
                + "};\n"
                + " pU.ps." + pageid + ".Validate=function()\n"
                + "{\n"
                + "\tif ($$$('" + pageid + "CustomerID')==\"\" ) {alert('" + AppHelper.translate(session, "Select the") + " " + AppHelper.translate(session, session.getCustomerLabel()) + "');return false;}\n"
                + "\t\n"
                + "\tvar items=  $(\"#" + pageid + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "              if(sitem[8].innerHTML=='') continue;\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";\n"
                + "\t}\n"
                + "$$('" + pageid + "Items').value=(len-1);"
                + "$$('" + pageid + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + AppHelper.translate(session, "the cart is empty") + "'); return false;}"
                + " return true;"
                + "}\n"
                + " pU.ps." + pageid + ".callprint=function(BatchID,tdesc)\n"
                + "{\n"
                + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakeReturnInwardPrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                + "}\n"
                + " pU.ps." + pageid + ".editQtyPrice=function(ele)\n"
                + "{\n"
                + " var actrowc=$(ele).parent().parent().children('td');\n"
                + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                + "actrowc[6].innerHTML= getcomboattr($$('" + pageid + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[5]).children().eq(0).val())) ;//Total Sold\n"
                + "\tpU.ps." + pageid + ".calcTotal_Vat(true);\n"
                + "}\n"
                + "pU.ps." + pageid + ".showItemSelector=function(td)\n"
                + "{\n"
                + "pU.ps." + pageid + ".activerow=$(td).parent();"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                + "};\n"
                + " pU.ps." + pageid + ".selectsearchstockid=function(ele,qty)"
                + "{\n"
                + "var dat=filterAlphaNumeric(ele.value);\n"
                + "dat=dat.toUpperCase();"
                + " if(dat=='') {ele.focus();return;}"
                + "pU.ps." + pageid + ".selectsearchstockiddata(dat,qty.value);\n"
                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                + "ele.value='';\n"
                + "ele.focus();\n"
                + "};\n"
                + " pU.ps." + pageid + ".selectsearchstockiddata=function(dat,qty)"
                + "{\n"
                + "var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#" + pageid + "SalesItems'));"
                /*search using barcode*/
                + "if(exists.length==0) "
                + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + pageid + "SalesItems'));"
                + "if(exists.length>0) "
                + "{"
                + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
                + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
                + " qtyedito.change();"
                + "} "
                + "else"
                + "{"
                + "pU.ps." + pageid + ".activerow.children('td').eq(3).children().eq(0).val(qty);"
                /*search in current popup*/
                + "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
                + "if(item.length>0) "
                + "{"
                + "pU.ps." + pageid + ".updatecart(null,item);"
                + "} "
                + "else{"
                /*display loading animation*/
                + "var itemrow=pU.ps." + pageid + ".activerow;"
                + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + AppHelper.translate(session, "Loading") + "...\");"
                + "itemrow.children('td').eq(8).text(dat);\n"
                + "$.ajax({"
                + "    type: 'GET',"
                + "   dataType :'xml',"
                + "     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,"
                + "     success: function(data, textStatus)"
                + "{"
                + " var Result = data.getElementsByTagName('Result').item(0);"
                + "if(Result==null){ "
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(session, "No record found for Barcode or ProductID") + ": \"+dat);"
                + "return;"
                + "}"
                + "var actrowc=itemrow.children('td');\n"
                + "$(actrowc[3]).children().eq(1).text(Result.getAttribute('Measure'));"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('" + pageid + "')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('" + pageid + "')));//UnitSoldPrice\n"
                + " actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                /*update the total sold price*/
                + "$(actrowc[3]).children().eq(0).change();\n"
                + "},"
                + "     error: function (XMLHttpRequest, textStatus) {"
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(session, "Barcode or ProductID") + ": \"+dat+\" " + AppHelper.translate(session, "Failed") + ":\"+textStatus);"
                + "  }"
                + "   });"
                + "pU.ps." + pageid + ".addcartrow(false);"
                + "} "
                + "}"
                + "};\n"
                + " pU.ps." + pageid + ".updatecart=function(active_element,tr_)\n"
                + "{\n"
                + "var tr=$(tr_);"
                + "pU.ps." + pageid + ".activerow.attr('pid',tr.attr('pid'));\n"
                + "pU.ps." + pageid + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                + "\t//update object\n"
                + " var actrowc=pU.ps." + pageid + ".activerow.children('td');\n"
                + " var datarowc=tr.children('td');\n"
                + "$(actrowc[3]).children().eq(1).text(datarowc[4].innerHTML);        "
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('" + pageid + "')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('" + pageid + "')));//UnitSoldPrice\n"
                + " actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                + ""
                /*update the total sold price*/
                + "pU.ps." + pageid + ".editQtyPrice($(actrowc[5]).children().eq(0));\n"
                + "actrowc=datarowc=null;\n"
                + "\tpU.ps." + pageid + ".calcTotal_Vat();\n"
                + "}\n"
                + " pU.ps." + pageid + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + pageid + "SalesItems\").find(\"tr\").length;\n"
                /*validate the new cart data before add new row*/
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + pageid + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
                + "if( textval!=''){"
                + "\t\n"
                + " var rowlen=0;"
                /*get previous row added, cos of delete that might have occured*/
                + " try{rowlen=1*$(\"#" + pageid + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "  rowlen+=1;"
                + "\t\n"
                + "\t//construct object\n"
                + " var cartitemid='" + pageid + "item_'+rowlen;"
                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + pageid + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + pageid + ".updatecart\"/><span>" + AppHelper.translate(session, "Click to select an item") + "</span></td>';//Description\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps." + pageid + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  /></td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  onchange=\"pU.ps." + pageid + ".editQtyPrice(this)\"/></td>';//UnitSoldPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                //Delete
                + " cartitem +='<td><a  onclick=\"pU.ps." + pageid + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//ProductID\n"
                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#" + pageid + "SalesItems\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "\tpU.ps." + pageid + ".sortcartitem();\n"
                + "       pU.ps." + pageid + ".focusneeder();\n"
                + "}\n"
                + " pU.ps." + pageid + ".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#" + pageid + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + "   var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
                + "\t}\n"
                + "  $$('" + pageid + "Total').value=Amount;\n"
                + "$$('" + pageid + "Total').value=format($$$('" + pageid + "Total'));"
                + "pU.ps." + pageid + ".addcartrow(fromblur);"
                + "}\n"
                + " pU.ps." + pageid + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t//delete item from table \n"
                + "\t$(\"#" + pageid + "item_\"+ind).remove();\n"
                + "\t\n"
                + "\tpU.ps." + pageid + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "}\n"
                + " pU.ps." + pageid + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + pageid + "SalesItems\")).remove();\n"
                + "\t$$('" + pageid + "Total').value=\"\";\n"
                + "   $$('" + pageid + "BatchRefNo').value='';\n"
                + "   $$('" + pageid + "ANotes').value='';\n"
                + "pU.ps." + pageid + ".addcartrow();"
                + "}\n"
                + " pU.ps." + pageid + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + pageid + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "pU.ps." + pageid + ".activerow=$(obj[len-1]);"
                + "}\n"
                + "pU.ps." + pageid + ".addcartrow();\n"
                + "\t\t\t\t  </script> \n"
        );
    }

    // Doubles backslashes first and then single quotes. For example, O'Brien\x becomes
    // O''Brien\\x. A null input is returned as null.
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // This name is also passed to logSqlError as the source label when the submit path catches an
    // SQLException.
    @Override
    public String getServletInfo() {
        return "StockIntakeReturnInward";
    }
}
