/*
 * Renders and processes the purchase order entry form. renderPage dispatches on the rpMode request
 * parameter. Modes 4 and 5 validate the posted fields, then write one header row into porder_b, a
 * matching custom-fields row and one porder_items row per cart item inside a single transaction,
 * and reply with a TransactionID fragment. Modes 1 to 3 produce no body, and any other value
 * builds the form HTML and its client script. The form's Validate script packs each cart row into
 * the ItemsData hidden field as five newline-separated lines, and the write branch splits them
 * back apart, so that format ties the two halves together.
 */
package app.purchaseorder;

import app.session.SessionSettings;

import app.error.ConnectionException;

import app.web2.AppHelper;

import app.web2.BaseServlet;

import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both URL patterns map to this servlet, so the form's action "POrder_Write.jsp" posts back here
 * with rpMode 4.
 */
@WebServlet(name = "POrder_Write", urlPatterns = {"/POrder_Write", "/POrder_Write.jsp"})
public class PurchaseOrderWriteServlet extends BaseServlet {

    // Called by BaseServlet with an open DbConnector and the caller's session; every branch fills
    // the out buffer, and a single writeOutput call at the end sends it whatever rpMode was.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Session and module access are checked before any parameter is read, so a request that
        // fails them never reaches the write branch or the form markup.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "154", true);
        final String scriptName = AppHelper.getScriptName(request);
        final String noticeid = "";
        final StringBuilder out = new StringBuilder();

        // The form written in the default branch carries a hidden rpMode of 4, so a normal submit
        // lands in the write case; any value not listed below renders a fresh form.
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // These modes leave out empty, but writeOutput is still called with the page title and
            // rpMode.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                // Collects the reply fragment sent back to the client; it is also handed to
                // buildCustomFieldClause, and it is appended to the reply even when the write
                // fails.
                final StringBuilder writeLOG = new StringBuilder();
                try {
                    // The CSRF check runs inside the try, so if it throws an exception other than
                    // SQLException, the generic catch below puts its message in the footer buffer
                    // and nothing is written.
                    AppHelper.checkCsrfToken(request, db, session);
                    final String tablename_B = "`porder_b`";
                    // Record-limit check on porder_b happens before any field is read or any row
                    // inserted.
                    AppHelper.checkRecordLimit2(db, session, tablename_B, AppHelper.translate(session, "Purchase Order"));
                    final String SupplierID = AppHelper.getStringParam(request, "SupplierID");
                    final String DateofOrder = AppHelper.getDateParam(request, session, "DateofOrder");
                    // Currency is parsed first, but a missing value is detected by looking at the
                    // raw request parameter rather than the parsed number.
                    final int Currency = AppHelper.getIntParamValue(request, "Currency");
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException(AppHelper.translate(session, "Transaction currency  not provided"));
                    }
                    final double Vat = AppHelper.getDoubleParam(request, "Vat");
                    // Amount is taken from the "Total" field, which the form labels "Sub Total"
                    // and fills from the sum of the item rows.
                    final double Amount = AppHelper.getAmountParam(request, "Total");
                    final double ToPay = AppHelper.getAmountParam(request, "ToPay");
                    // The session defaults apply unless the request carries a non-blank value; for
                    // example, a blank VatRate field leaves session.vatRate in place, while "7.5"
                    // overrides it.
                    float VatRate = session.vatRate;
                    int VatInclusive = session.vatInclusive;
                    if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "VatRate"))) {
                        VatRate = AppHelper.getFloatParam(request, "VatRate");
                    }
                    if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "VatInclusive"))) {
                        VatInclusive = AppHelper.parseIntParam(request, "VatInclusive");
                    }
                    final String ANotes = AppHelper.getStringParam(request, "ANotes");
                    // The conversion rate is derived from the chosen Currency and stored with the
                    // header in the ToGCRate column.
                    final float ToGcRate = AppHelper.getToGcRate(request, session, Currency);
                    // Supplier and date are validated before beginTransaction, so a request
                    // rejected here writes no rows at all.
                    if (AppHelper.isBlank(SupplierID)) {
                        throw new ConnectionException(AppHelper.translate(session, "Supplier not selected"));
                    }
                    if (AppHelper.isBlank(DateofOrder)) {
                        throw new ConnectionException(AppHelper.translate(session, "Date of Order not provided"));
                    }
                    final double cardpayment = 0d;
                    final double cashpayment = 0d;
                    final String paymentmarkupunit = "";
                    final String paymentmarkuptype = "";
                    int counter = 0;
                    int store_seen = 0;
                    // Every insert from here up to commitSafely belongs to one transaction, so the
                    // header, custom row and item rows become visible together.
                    db.beginTransaction();
                    // The numbered column comments pair with the numbered values. The ID comes
                    // from seq_next_val('porder_b'), text values pass through escapeSql, and
                    // numeric values are written as quoted literals. UserID and LocationID come
                    // unquoted from the session, and an empty ANotes becomes SQL NULL. Both
                    // registration columns get UTC_TIMESTAMP().
                    db.executeUpdate("INSERT INTO " + tablename_B + " (`ID` ,"//1
                            + "`SupplierID` ,"//2
                            + "`DateofOrder` ,"//3
                            + "`Currency` ,"//4
                            + "`Amount`," //5
                            + "`Vat`,"//6
                            + "`VatInclusive`," //7
                            + "`VatRate`," //8
                            + "`UserID` ,"//9
                            + "`LocationID` ,"//10
                            + "`ANotes` ,"//11
                            + "`DateRegistered` ,"//12
                            + "`DateRegistered_` ,"//13
                            + "`ToGCRate` "//14
                            + ")"
                            + "VALUES (seq_next_val('porder_b') , "//1
                            + "'" + escapeSql(SupplierID) + "', "//2
                            + "'" + escapeSql(DateofOrder) + "', "//3
                            + "'" + Currency + "', "//4
                            + "'" + Amount + "', "//5
                            + "'" + Vat + "', "//6
                            + "'" + VatInclusive + "', "//7
                            + "'" + VatRate + "', "//8
                            + "" + session.getUserId() + ", "//9
                            + "" + session.getLocationId() + ", "//10
                            + (ANotes.isEmpty() ? "NULL," : "'" + ANotes + "', ")//11
                            + "UTC_TIMESTAMP() , "//12
                            + "UTC_TIMESTAMP() , "//13
                            + "'" + ToGcRate + "' "//14
                            + ")");
                    // The new header ID is read right after its insert and before any porder_items
                    // insert draws its own sequence value; it keys the custom row and every item
                    // row.
                    final int BillingID = db.getLastSequenceInsertId();

                    //insert custom fields table
                    final String customRow = "INSERT INTO `porder_b_cust` (`__ID`) values ('" + BillingID + "' )";
                    // A custom-fields row is created for every order, even one without custom
                    // data, so the update below always has a row keyed by __ID to change.
                    db.executeUpdate(customRow);
                    //update with custom data
                    final String queryBegin = "update `porder_b_cust`  set ";
                    // Builds the SET part from custom-field values in the request; when it is
                    // blank the update is skipped, since the statement would have nothing after
                    // "set".
                    final String queryEnd = AppHelper.buildCustomFieldClause("porder_b", -2, null, request, writeLOG, session, db);
                    final String queryVal = queryBegin + queryEnd;
                    final String query = queryVal + " where `__ID`=" + BillingID;
                    if (AppHelper.isNotBlank(queryEnd)) {
                        db.executeUpdate(query);
                    }
                    //Insert Items
                    final String Items = AppHelper.getStringParam(request, "Items");
                    // ItemsData arrives as groups of five lines. Two items give
                    // "12\n1\n3\n450\n_\n7\n2\n1\n99.5\n_", which splits into ten entries, so the
                    // loop below runs with ij at 0 and 5.
                    final String[] DataList = AppHelper.splitBy("\n", AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData")));
                    final int DataList_len = AppHelper.arrayLength(DataList);
                    // each item takes five lines: id, type, qty, price and a separator
                    for (int ij = 0; ij < DataList_len; ij += 5) {
                        // Only the first four entries of each group are read; the fifth is the "_"
                        // separator. An ItemType of 1 is a product and 2 is a material, matching
                        // the pstype the client script writes into the hidden type cell.
                        final int id = AppHelper.parseIntStripped(AppHelper.trimString(DataList[ij]));
                        final int ItemType = AppHelper.parseIntStripped(AppHelper.trimString(DataList[ij + 1]));
                        final double Qty = AppHelper.parseDouble(AppHelper.trimString(DataList[ij + 2]));
                        final double Price = AppHelper.parseDouble(AppHelper.trimString(DataList[ij + 3]));
                        // A zero quantity aborts the whole write with a message naming the item
                        // ID; the exception leaves the loop before commitSafely is reached.
                        if (Qty == 0) {
                            throw new ConnectionException(AppHelper.translate(session, "Qty  not provided for Item") + ": " + id);
                        }
                        // Each item row links to the header through POrderID, and Qty and
                        // UnitCostPrice are written unquoted as numbers; the price is the value
                        // typed or filled in the form after the picker's price was divided by the
                        // conversion rate.
                        db.executeUpdate("INSERT INTO `porder_items` (`ID_` ,"
                                + "`POrderID`,"
                                + "`ItemType`,"
                                + "`ItemID`,"
                                + "`Qty` ,"
                                + "`UnitCostPrice` "
                                + ")"
                                + "VALUES (seq_next_val('porder_items') ,"
                                + "'" + BillingID + "',"
                                + "'" + ItemType + "',"
                                + "'" + id + "',"
                                + "" + Qty + ", "
                                + "" + Price + " "
                                + ")");
                    }//ends for loop
                    // The form submission is recorded before the commit.
                    AppHelper.recordFormSubmission(request, db, session);
                    // commitSafely reports failure by returning false rather than throwing, so its
                    // errors are turned into an exception whose message the generic catch shows in
                    // the footer.
                    if (db.commitSafely() == false) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // The activity log entry and the header message are written only after a
                    // successful commit.
                    AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, "Purchase Order") + " " + AppHelper.translateText(session, "with") + " ID:" + BillingID);
                    session.setHeaderBuffer(AppHelper.translate(session, "Registered Purchase Order with ID") + ":" + BillingID);
                    // The fragment's val and tdesc attributes carry the order ID and description,
                    // the same two values the callprint script takes as arguments; callprint is
                    // registered as the form's printpophandler.
                    writeLOG.append("<TransactionID ");
                    writeLOG.append("UserID=\"" + session.getUserId() + "\" ");
                    writeLOG.append("tdesc=\"Purchase Order - " + BillingID + "\" ");
                    writeLOG.append("val=\"" + BillingID + "\" ");
                    writeLOG.append(" />");
                } catch (SQLException ex) {
                    // SQL failures are logged with the last executed query and this servlet's info
                    // string; no footer message is set on this path.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, this.getServletInfo());
                } catch (Exception ex) {
                    // Validation and other failures surface their message in the footer buffer and
                    // on the connector's error message.
                    session.setFooterBuffer(ex.getMessage());
                    db.setErrorMessage(ex.getMessage());
                }//ends catch
                // The reply is appended whether or not the write succeeded; after a failure it
                // holds only what buildCustomFieldClause may have added.
                AppHelper.appendReply(out, session, writeLOG.toString());
                break;
            }//end case 4 and 5
            default: {
                // The validator, reset and print handlers named here are functions that
                // writeScripts defines under pU.ps.<scriptName>, so renaming either side breaks
                // the form.
                AppHelper.writeFormOpen(out, session, scriptName, new String[]{"rpMode", "4",
                    "onpostformreset", "pU.ps." + scriptName + ".resetform",
                    "action", "POrder_Write.jsp",
                    "validator", "pU.ps." + scriptName + ".Validate",
                    "printpophandler", "pU.ps." + scriptName + ".callprint"});
                // On small screens the sections sit in a four-panel accordion: only the first
                // panel starts expanded ("collapse in", aria-expanded true), and every id is
                // prefixed with scriptName so several forms on one page don't clash.
                if (session.smallScreen) {
                    AppHelper.appendHtml(out, "<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + scriptName + "collapseOne\">"
                            + "          " + AppHelper.translate(session, "Supply Info")
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingOne\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    // Supplier, date and currency fields go in the first, expanded panel.
                    writeSupplierSection(request, out, session, db, scriptName);
                    AppHelper.appendHtml(out, "</div>"
                            + "    </div></div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseTwo\">"
                            + "          " + AppHelper.translate(session, "Items in cart")
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    // The item table is written with an empty body; rows are added client side by
                    // addcartrow.
                    writeItemsTable(request, out, session, db, scriptName);
                    AppHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\"/>");
                    AppHelper.appendHtml(out, "</div>"
                            + "    </div></div>"
                            + "<div class=\"panel panel-default\" >"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingThree\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseThree\">"
                            + "          " + AppHelper.translate(session, "Totals and Payment Info")
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingThree\">"
                            + "<div class=\"panel-body padding-lr-20\">"
                            + "");
                    // The totals section also writes the hidden Items and ItemsData fields, so it
                    // must appear in both layouts for the Validate script to have somewhere to put
                    // the packed rows.
                    writeTotalsSection(request, out, session, db, scriptName);
                    writeNotesField(request, out, session, db, scriptName);
                    AppHelper.appendHtml(out, "</div>"
                            + "    </div></div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingFour\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseFour\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseFour\">"
                            + "          " + AppHelper.translate(session, "Additional Information")
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseFour\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingFour\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    // Custom fields for porder_b are shown here, and their submitted values feed
                    // buildCustomFieldClause in the write branch.
                    AppHelper.writeCustomFields(request, out, session, db, scriptName, "porder_b");//porder_b
                    AppHelper.appendHtml(out, "</div>"
                            + "    </div></div></div>");
                } else {
                    // The wide layout writes the same sections without panels, with notes, totals
                    // and custom fields in side-by-side columns.
                    writeSupplierSection(request, out, session, db, scriptName);
                    AppHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\"/>");
                    writeItemsTable(request, out, session, db, scriptName);
                    AppHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\"/>");
                    AppHelper.appendHtml(out, "<div class=\"col-sm-6 padding-lr-20\" >");//col1
                    writeNotesField(request, out, session, db, scriptName);
                    AppHelper.appendHtml(out, "</div>");//col1
                    AppHelper.appendHtml(out, "<div class=\"col-sm-6 padding-lr-20\" >");//col2
                    writeTotalsSection(request, out, session, db, scriptName);
                    AppHelper.appendHtml(out, "</div>");//col2
                    AppHelper.appendHtml(out, "<div class=\"col-sm-6 padding-lr-20\" >");//col3
                    AppHelper.writeCustomFields(request, out, session, db, scriptName, "porder_b");//porder_b
                    AppHelper.appendHtml(out, "</div>");//col3
                }//if smallScreen
                // Scripts come after the markup because the final addcartrow call appends to the
                // SalesItems table straight away.
                writeScripts(request, out, session, db, scriptName);
                AppHelper.appendScripts(out, session, scriptName);
                break;
            }//end default case
        }//ends rpMode switch
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Write Purchase Order "), out, rpMode);
    }//ends renderpage callback

    // doubles quotes and backslashes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Writes the date, supplier picker, currency and amount fields; DateofOrder is the parameter
    // name the write branch reads back.
    protected void writeSupplierSection(HttpServletRequest request, StringBuilder out, SessionSettings session, DbConnector db, final String scriptName) {
        AppHelper.appendDateField(out, session, "DateofOrder", AppHelper.translate(session, "Date"));
        AppHelper.writeCustomerPickerRequired(out, session, db, scriptName);
        AppHelper.writeCurrencyField(out, session, scriptName);
        AppHelper.appendAmountField(out, session, scriptName);
    }//ends writeSupplierSection

    // Column order is fixed because the script addresses cells by index: 0 S/N, 1 material, 2
    // product, 3 qty, 4 unit price, 5 amount, 6 delete. Data rows also carry hidden cells 7 (item
    // ID) and 8 (type) with no header. The material and product columns get the "hide" class when
    // raw materials or product types are turned off in the session.
    protected void writeItemsTable(HttpServletRequest request, StringBuilder out, SessionSettings session, DbConnector db, final String scriptName) {
        AppHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + scriptName + "SalesItems\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + AppHelper.translate(session, "S/N") + "</th>"
                + "<th class='" + (session.getUseRawMaterials() == 0 ? "hide" : "") + "' >"
                + AppHelper.translate(session, session.getMaterialLabel()) + "</th>  "
                + "<th class='" + (session.getProductType() == 0 ? "hide" : "") + "' >"
                + AppHelper.translate(session, session.getProductLabel()) + "</th>  "
                + "<th>" + AppHelper.translate(session, "Qty") + "</th>"
                + "<th>" + AppHelper.translate(session, "Unit Price") + "</th>  "
                + "<th>" + AppHelper.translate(session, "Amount") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");
    }//ends writeItemsTable

    // Notes are limited to 250 characters on the client, and the id scriptName+ANotes is the one
    // resetform clears.
    protected void writeNotesField(HttpServletRequest request, StringBuilder out, SessionSettings session, DbConnector db, final String scriptName) {
        AppHelper.appendTextArea(out, session, "ANotes", "", AppHelper.translate(session, "Notes"), null, false,
                new String[]{"maxlength", "250", "rows", "5", "id", scriptName + "ANotes",
                    "placeholder", "Terms and Condition: "
                    + "   Payments: "
                    + "   Delivery: "
                    + "   Others: "});
    }//ends writeNotesField

    // Items and ItemsData are empty hidden fields that Validate fills just before submit. Total,
    // Vat and ToPay are read-only and are set by calcTotal_Vat.
    protected void writeTotalsSection(HttpServletRequest request, StringBuilder out, SessionSettings session, DbConnector db, final String scriptName) {
        AppHelper.appendHiddenField(out, session, "Items", "", new String[]{"id", scriptName + "Items"});
        AppHelper.appendHiddenField(out, session, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});
        AppHelper.writeTotalField(out, session, "Total", "0", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Sub Total"), true, scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});
        // When TaxEnabled is 0 the tax block is only hidden with display:none, so its
        // VatInclusive, Vat and VatRate fields are still posted. The tax-mode select preselects
        // the session's vatInclusive, and a change updates the script state and recalculates.
        AppHelper.appendHtml(out, "<div style=\"" + (session.getSettingInt("TaxEnabled") == 0 ? "display:none;" : "") + " \" >");
        //<!--vat-->
        AppHelper.appendFormGroup(out, session, AppHelper.translate(session, "Tax Mode"),
                "<div class=\"input-group\" ><select name=\"VatInclusive\"  class=\"form-control\" onchange=\"pU.ps." + scriptName + ".VatInclusive=this.value;pU.ps." + scriptName + ".calcTotal_Vat(true)\""
                + " >"
                + "<option value='1' " + (session.vatInclusive == 1 ? " selected " : "") + " >" + AppHelper.translate(session, "Inclusive") + "</option>"
                + "<option value='0' " + (session.vatInclusive == 0 ? " selected " : "") + " >" + AppHelper.translate(session, "Exclusive") + "</option>"
                + "</select>"
                + "</div>");
        // Vat is a read-only computed amount, while VatRate is editable (at most four characters);
        // a change stores the new rate in the script state and reruns calcTotal_Vat.
        AppHelper.appendFormGroup(out, session, AppHelper.translate(session, "Value Added Tax"),
                "<div class=\"input-group\" ><span class=\"input-group-addon " + scriptName + "tcurrency\">" + session.getCurrencyHtmlEntity() + "</span>"
                + "<input   name=\"Vat\"  type=\"text\" id=\"" + scriptName + "Vat\" readonly=\"readonly\" class=\"form-control\" "
                + "style=\"max-width:200px;margin-right:10px;margin-left:0;\" />"
                + "<input   name=\"VatRate\"  type=\"text\" value=\"" + session.vatRate + "\" "
                + "onchange=\"pU.ps." + scriptName + ".VatRate=this.value;pU.ps." + scriptName + ".calcTotal_Vat(true)\""
                + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
                + "</div>");
        AppHelper.appendHtml(out, "</div>");//vat block ends here
        // ToPay is labelled "Total" on screen, as opposed to the "Sub Total" field posted as
        // Total.
        AppHelper.writeTotalField(out, session, "ToPay", "", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Total"), true, scriptName, new String[]{"id", scriptName + "ToPay", "readonly", "readonly"});
    }//ends writeTotalsSection

    // Defines the cart logic under pU.ps.<scriptName>. The product and raw-material pickers are
    // created only when the session enables them. updatecart fills the active row from the picked
    // item, setting hidden cell 7 to its ID and cell 8 to its pstype, and divides the picker's
    // price by getToGCRate. addcartrow appends a blank row only when the last row's ID cell is
    // non-empty, or the table holds only the header, so one blank row always stays at the end. It
    // then calls sortcartitem, which renumbers S/N and makes the last row active.
    protected void writeScripts(HttpServletRequest request, StringBuilder out, SessionSettings session, DbConnector db, final String scriptName) {
        // Validate skips rows whose hidden ID cell is empty, which is the trailing blank row, and
        // requires qty and unit price on the others. It packs each remaining row as ID, type, qty,
        // price and "_", then sets Items to the table row count minus the header. It refuses
        // submission when nothing was packed and asks for confirmation showing the amount and
        // supplier.
        AppHelper.appendHtml(out, "<script type=\"text/javascript\">");
        // calcTotal_Vat sums cell 5 of every row into Total and sets Vat to rate/100 times that
        // sum in both modes. With a rate of 16 and a sum of 1000, Vat is 160; ToPay is then 1000
        // when inclusive (1) and 1160 when exclusive. It ends by calling addcartrow, so any edit
        // that fills the last row adds a new blank one.
        AppHelper.appendHtml(out, "pU.ps." + scriptName + ".VatRate=   " + session.vatRate + " ;\n"
                + "pU.ps." + scriptName + ".VatInclusive=   " + session.vatInclusive + " ;\n");
        //PRODUCT PICKER
        AppHelper.appendHtml(out, ""
                + (session.getProductType() != 0 ? ("if(!pU[\"productpicker\"])"
                + "        {"
                + "        pU.create_productpicker();\n"
                + "        }") : "")
                + (session.getUseRawMaterials() != 0 ? ("if(!pU[\"rawmaterialpicker\"])"
                + "        {"
                + "        pU.create_rawmaterialpicker();\n"
                + "        }") : "")
                + "pU.ps." + scriptName + ".activerow=null;\n"
                + "pU.ps." + scriptName + ".showItemSelector=function(td,type)\n"
                + "{\n"
                + "    if(type==1){"//type=2 matieral ||  type=1 product
                + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                + "            }"
                + "    else{"
                + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"
                + "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
                + "    }"
                + "};\n"
                //VALIDATE
                + " pU.ps." + scriptName + ".Validate=function()\n"
                + "{\n"
                + "\tif ($$$('" + scriptName + "SupplierID')==\"\" ) {alert('" + AppHelper.translate(session, "Select the") + " " + AppHelper.translate(session, session.getSupplierLabel()) + "');return false;}\n"
                + "\tvar items=  $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "      if(sitem.eq(7).text()=='') continue;\n"
                + "      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the qty');return false;}\n"
                + "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the unit price');return false;}\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem.eq(7).text() +\"\\n\";\n"         //ID
                + "\t\titemsdata+=\"\" + sitem.eq(8).text() +\"\\n\";\n"          //type
                + "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"_\";\n"
                + "\t}\n"
                + "$$('" + scriptName + "Items').value=(len-1);"
                + "$$('" + scriptName + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + AppHelper.translate(session, "No item was entered") + "'); return false;}"
                + "\tif(!confirm('" + AppHelper.translate(session, "About to create") + " " + AppHelper.translate(session, "Purchase Order") + " " + AppHelper.translate(session, "Transaction of Amount") + ": '+getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+$$$('" + scriptName + "Total')"
                + "+'\\n " + AppHelper.translate(session, "To") + " " + AppHelper.translate(session, session.getSupplierLabel()) + ":\\n ID: '" + "+$$$('" + scriptName + "SupplierID')+'\\n'"
                + "+$('#" + scriptName + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'\\n" + AppHelper.translate(session, "SHOULD I CONTINUE") + "?'" + ")) return false;\n"
                + "return true;"
                + "}\n"
                + " pU.ps." + scriptName + ".callprint=function(POrderID,tdesc)\n"
                + "{\n"
                + "loadPrintPop(\"POrder_Printer.jsp?ID=\"+POrderID,\"" + AppHelper.translate(session, "Print") + " " + AppHelper.translate(session, "Purchase Order") + " - \"+POrderID);\n"
                + "}\n"
                + " pU.ps." + scriptName + ".editQtyPrice=function(ele,domarkup)\n"
                + "{\n"
                + " var actrowc=$(ele).parent().parent().children('td');\n"
                + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                + "actrowc[5].innerHTML= getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
                + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                + "}\n"
                + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
                + "{\n"
                + "var tr=$(tr_);"
                + "var type_=$(active_element).attr('pstype');"
                + "\t//update object\n"
                + "var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n"
                + "var  datarowc=tr.children('td');\n"
                + "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='2'?datarowc[1].innerHTML:'');        "//Material name
                + "actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='1'?datarowc[1].innerHTML:'');        "//Product name
                + "actrowc.eq(3).children().eq(1)[0].innerHTML=datarowc[4].innerHTML;        "
                + "actrowc.eq(4).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('" + scriptName + "')));//UnitCostPrice\n"
                + "actrowc[7].innerHTML=datarowc[0].innerHTML;\n"//ID
                + "actrowc[8].innerHTML=type_;\n"//ItemType
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "actrowc=datarowc=null;\n"
                + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                + "}\n"
                + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
                + "var textval='1';\n"//get name of last item whether its an empty or not
                + "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find('tr').eq(len-1).children('td').eq(7).text();}catch(exception){}\n"
                + "if( textval!=''){"
                + " var cartitem='<tr class=\"item\" >';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + "cartitem +='<td class=\"link " + (session.getUseRawMaterials() == 0 ? "hide" : "") + "\" onclick=\"pU.ps." + scriptName + ".showItemSelector(this,2)\" >"
                + "<input pstype=\"2\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/>"
                + "<span>" + AppHelper.translate(session, "Click to select") + " " + session.getMaterialLabel() + " " + AppHelper.translate(session, "item") + "</span>"
                + "</td>';//MAterial Name\n"
                + "cartitem +='<td class=\"link " + (session.getProductType() == 0 ? "hide" : "") + "\" onclick=\"pU.ps." + scriptName + ".showItemSelector(this,1)\">"
                + "<input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/>"
                + "<span>" + AppHelper.translate(session, "Click to select") + " " + session.getProductLabel() + " " + AppHelper.translate(session, "item") + "</span>"
                + "</td>';//Product Name\n"
                + " cartitem +='<td><input class=\"inlineeditor2  numeric\"  value=\"\"  onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td><input class=\"inlineeditor  numeric \"  value=\"\"   onchange=\"pU.ps." + scriptName + ".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//ItemID\n"
                + "cartitem +='<td class=\"hide\"></td>';//type:2=m or 1=p\n"
                + " cartitem +='</tr>';\t\n"
                + " $(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "pU.ps." + scriptName + ".sortcartitem();\n"
                + "};\n"
                + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + "   var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n"//Total
                + "\t}\n"
                + "  $$('" + scriptName + "Total').value=Amount;\n"
                + "$$('" + scriptName + "Vat').value=todecimal( (pU.ps." + scriptName + ".VatRate/100)*Amount ,2);\n"
                + "  if(pU.ps." + scriptName + ".VatInclusive==1) \n"
                + "  {\n"
                + "  $$('" + scriptName + "ToPay').value=$$$('" + scriptName + "Total');\n"
                + "  }\n"
                + "  else\n"
                + "  {\n"
                + "\t$$('" + scriptName + "ToPay').value= 1*$$('" + scriptName + "Total').value + 1*$$('" + scriptName + "Vat').value ;\n"
                + "  }\n"
                + "$$('" + scriptName + "Total').value=format($$$('" + scriptName + "Total'));"
                + "$$('" + scriptName + "Vat').value=format($$$('" + scriptName + "Vat'));"
                + "$$('" + scriptName + "ToPay').value=format($$$('" + scriptName + "ToPay'));"
                + "pU.ps." + scriptName + ".addcartrow(fromblur);"
                + "};\n"
                + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t$(ind).parents('tr').eq(0).remove();\n"
                + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + scriptName + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n"
                + "\t$$('" + scriptName + "Total').value=\"\";\n"
                + "\t$$('" + scriptName + "ToPay').value=\"\";\n"
                + "   $$('" + scriptName + "ANotes').value='';\n"
                + "pU.ps." + scriptName + ".addcartrow();"
                + "  if($$('" + scriptName + "SupplierID'))    $$('" + scriptName + "SupplierID').value=''; \n"
                + "};\n"
                + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "pU.ps." + scriptName + ".activerow=$(obj[len-1]);"
                + "};\n"
                //end items
                + "pU.ps." + scriptName + ".addcartrow();\n"
                + "</script> \n");
    }

    // This string is also passed as the servlet name when SQL errors from the write branch are
    // logged.
    @Override
    public String getServletInfo() {
        return "POrder_Write";
    }
}
