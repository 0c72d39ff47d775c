/*
 * Serves a bulk entry page for supplier journal debits and credits, and records what is submitted
 * from it. With rpMode 4 or 5 it splits the posted ItemsData into five-line entries. For each
 * entry it reads the supplier row, inserts a supp_journals record carrying the new running
 * balance, and adjusts the supplier's stored balance; it may also post a ledger journal and
 * schedule a receipt email. One database transaction covers every entry and is committed only
 * after all succeed, and a shared flag keeps the emails from running unless that commit happened.
 * The default mode renders the form, whose generated script serializes table rows into the hidden
 * fields on submit.
 */
package app.supplier;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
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

import java.sql.SQLException;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mapped to both the plain and the .jsp URL; the form's action posts back to the .jsp form.
 */
@WebServlet(name = "Supp_JournalWriteBulk", urlPatterns = {"/Supp_JournalWriteBulk", "/Supp_JournalWriteBulk.jsp"})
public class SuppJournalWriteBulkServlet extends BaseServlet {

    // <editor-fold defaultstate="collapsed" desc="renderPage() Processes the incoming request">
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Session and module access are checked before any request parameter is read.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "109", true);
        //-- set variables
        String scriptName = AppHelper.getScriptName(request);
        String caller = "";
        StringBuilder output = new StringBuilder();
        // Values 4 and 5 write entries, values 1 to 3 add nothing, and every other value renders
        // the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        // <editor-fold defaultstate="collapsed" desc="switch(rpMode)">
        switch (rpMode) {
            //Action
            case 1:
            case 2:
            case 3:

                // Modes 1 to 3 leave output empty, so only the page wrapper from writeOutput is
                // sent.
                break;

            // <editor-fold defaultstate="collapsed" desc="Create / write action (case 4 / case 5) ">
            case 4:
            case 5:
                // Holds the reply markup; it stays empty if anything fails, so appendReply then
                // receives an empty string.
                StringBuilder rp = new StringBuilder();
                // Defaults to true; a TransactionCommit request attribute overrides it. In the
                // shown code it only decides whether saveSettings runs, while the commit below
                // happens either way.
                boolean commit = true;
                if (AppHelper.isNotNull(request.getAttribute("TransactionCommit"))) {
                    commit = AppHelper.isTrueObject(request.getAttribute("TransactionCommit"));
                }
                try {
                    if (commit) {
                        AppHelper.saveSettings(request, db, settings);
                    }
                    // Runs before beginTransaction, so the record limit is checked once per batch,
                    // not once per entry.
                    AppHelper.checkRecordLimit2(db, settings, "`supp_journals`", settings.getFundNoteLabel());
                    // From here every insert and update for all entries shares one transaction;
                    // any exception thrown in the loop rolls back every entry of this request.
                    db.beginTransaction();
                    // The checkbox rendered by renderInputs posts the value 1 when ticked.
                    boolean directjounaltentry = AppHelper.getIntValue(request, "directjounaltentry") == 1;
                    int transactioncurrency = AppHelper.getIntValue(request, "Currency");
                    // The emptiness check uses the raw parameter, so an absent Currency is
                    // rejected whatever number getIntValue produced for it.
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException(AppHelper.translate(settings, "Transaction Currency  not provided"));
                    }
                    // This rate turns an amount in the transaction currency into the amount used
                    // for balances and ledger posting, and it is also stored as ToGCRate.
                    float currate = AppHelper.getToGcRate(request, settings, transactioncurrency);
                    // The value is an SQL expression placed unquoted into the insert for both
                    // DateTime columns; PatchSeconds moves it one second later and is cleared
                    // after being read so later code using this request does not see it.
                    String when = "UTC_TIMESTAMP()";
                    if (AppHelper.isNotNull(request.getAttribute("PatchSeconds"))) {
                        when = "ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
                        request.setAttribute("PatchSeconds", null);
                    }
                    request.removeAttribute("Items");
                    // The generated Validate script writes date, supplier, amount, remarks and
                    // type on separate lines for each row, ends the type with "_", and joins rows
                    // with a newline, so two rows become ten lines after the split.
                    String[] itemsdata = AppHelper.splitBy("\n", AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData")));
                    int itemslength = AppHelper.arrayLength(itemsdata);
                    String date;
                    String supplierid;
                    double amount;
                    String remarks;
                    String ndate;
                    int modeofpayment;
                    String modeofpaymentstring;
                    int note_id = 0;
                    String sql;
                    final AtomicBoolean committed = new AtomicBoolean(false);
                    // each entry is five lines: date, supplier, amount, remarks, type
                    for (int i = 0; i < itemslength; i += 5) {
                        // The string fields pass through escapeSqlString because they are
                        // concatenated into SQL text below.
                        date = AppHelper.escapeSqlString(AppHelper.trimString(itemsdata[i]));
                        supplierid = AppHelper.escapeSqlString(AppHelper.trimString(itemsdata[i + 1]));
                        amount = AppHelper.parseDoubleSafe(AppHelper.trimString(itemsdata[i + 2]));
                        remarks = AppHelper.escapeSqlString(AppHelper.trimString(itemsdata[i + 3]));
                        // The "_" the client appends after the type is removed before parsing, so
                        // "1_" becomes 1.
                        modeofpayment = AppHelper.parseIntStripped(AppHelper.removeTrailing(AppHelper.trimString(itemsdata[i + 4]), '_'));
                        // Zero means Debit and any other value means Credit; the form offers 0 and
                        // 1.
                        modeofpaymentstring = (modeofpayment == 0 ? "Debit" : "Credit");
                        // The date is converted using the session's time zone offset, and a blank
                        // result falls back to the current date.
                        ndate = AppHelper.convertDateZone(settings.timeZoneOffset, date, "");
                        if (AppHelper.isBlank(ndate)) {
                            ndate = AppHelper.nowDateString();
                        }
                        // Each failed check throws ConnectionException, which the generic catch
                        // turns into a footer message plus a rollback of the whole batch.
                        if (AppHelper.isBlank(supplierid)) {
                            throw new ConnectionException(AppHelper.translate(settings, settings.getSupplierLabel()) + " " + AppHelper.translate(settings, "not provided"));
                        }
                        // Zero and negative amounts are rejected, so the direction of an entry
                        // comes only from its type.
                        if (AppHelper.isEmptyObject(amount) || amount <= 0) {
                            throw new ConnectionException(AppHelper.translate(settings, "Amount   not provided"));
                        }
                        if (AppHelper.isBlank(remarks)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Remarks  not provided"));
                        }
                        int notfissuedby = 0;
                        double currentbalance;
                        int supplierGLAM;
                        //Get supplier data
                        sql = " select `ID`,`SGLAM`,`SLTID`,`SLTType`,`SCurrentBal`,`CompanyName`,`Email` from `suppliers`  where  `ID`='" + supplierid + "'";
                        ResultSetWrapper rsc = db.query(sql);
                        if (rsc.next()) {
                            supplierGLAM = rsc.getInt("SGLAM");
                            String suppemail = rsc.getString("Email");
                            int fromsupptransactionid = rsc.getInt("SLTID");
                            int fsourcetypeid = rsc.getInt("SLTType");
                            String companyname = rsc.getString("CompanyName");
                            currentbalance = rsc.getRoundedDouble("SCurrentBal");

                            // Example: balance 500, amount 100, rate 1.5, Debit gives 500 - 150 =
                            // 350; a Credit would give 650.
                            double amountInGc = amount * (currate);
                            //update the balance
                            currentbalance = modeofpayment == 0 ? currentbalance - amountInGc : currentbalance + amountInGc;
                            rsc.refreshRows();
                            //Insert the transaction(s)
                            db.executeUpdate("INSERT INTO `supp_journals` (`ID` ,`Date`,`DateTime` ,`DateTime_` ,`SupplierID` ,`Type` ,`Currency`,`Amount` ,`Issuedby` ,`Remarks` ,`SCurrentBal`,`LocationID`,`ToGCRate`,`SLTID`,`SLTType`)VALUES (seq_next_val('supp_journals') ,'"
                                    + ndate
                                    + "', "
                                    + when
                                    + " ,"
                                    + when
                                    + " , '"
                                    + supplierid
                                    + "', '"
                                    + modeofpayment
                                    + "', '"
                                    + transactioncurrency
                                    + "','"
                                    + amount
                                    + "', '"
                                    + settings.getUserId()
                                    + "',  '"
                                    + remarks + "', '" + currentbalance + "','" + settings.getLocationId() + "' ," + currate + "," + fromsupptransactionid + "," + fsourcetypeid + ")");
                            // The new journal ID links the supplier row and is used by the ledger
                            // posting, the activity log and the email.
                            note_id = db.getLastSequenceInsertId();
                            //Now update the supplier's account
                            db.executeUpdate("update `suppliers` set `SLTID`=" + note_id + ",`SLTType`='" + 3 + "', `SCurrentBal`=`SCurrentBal` " + (modeofpayment == 0 ? "-" : "+") + " " + amountInGc + "   where  `ID`='" + supplierid + "'");
                            // Ledger posting happens only when the direct-entry checkbox was
                            // ticked.
                            if (directjounaltentry) {
                                // A supplier with a GL account above zero has that account placed
                                // in both request attributes before postJournal is called.
                                if (supplierGLAM > 0) {
                                    request.setAttribute("DiC_11_Man", supplierGLAM);
                                    request.setAttribute("DiD_12_Man", supplierGLAM);
                                }
                                // A Credit posts with code 11 and a Debit with 12, the same two
                                // codes passed to writeAccountPicker in renderTotals; the posted
                                // amount is the converted one.
                                AccountingReport.postJournal(request, db, settings, note_id, ((modeofpayment == 1) ? 11 : 12), (amountInGc),
                                        ndate, AppHelper.translateText(settings, settings.getSupplierLabel()) + " Direct " + modeofpaymentstring + " " + AppHelper.translateText(settings, settings.getFundNoteLabel()) + " " + AppHelper.translateText(settings, "with") + " ID:" + (note_id) + " Name:" + AppHelper.escapeSqlString(companyname));
                            }//end directjounaltentry
                            // The log shows the amount in the transaction currency with that
                            // currency's symbol, not the converted amount.
                            AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Wrote") + " " + modeofpaymentstring + " " + AppHelper.translateText(settings, settings.getFundNoteLabel()) + " " + AppHelper.translateText(settings, "with") + " ID:" + (note_id) + " " + AppHelper.translateText(settings, "for") + " " + AppHelper.translateText(settings, settings.getSupplierLabel()) + ": " + supplierid + " Amount:" + settings.getCurrencyHtmlEntityAt(transactioncurrency) + (amount));
                            //Check if we should email a receipt
                            if (
                                    settings.getMailEnabled() == 1
                                    && settings.getSettingInt("EmailSupplierTransaction") == 1
                                    && AppHelper.isNotBlank(suppemail)
                                    && MailSender.isValidEmail(suppemail)
                            ) {
                                // The ID is copied into a local for the lambda, and the task uses
                                // DetachedRequest instead of the live request.
                                int finalNote_id2 = (note_id);
                                DetachedRequest mailRequest = new DetachedRequest(request);
                                AppHelper.runDelayed(() -> {
                                    // The task does nothing unless committed was set, so a batch
                                    // that later fails or rolls back sends no receipts for its
                                    // entries.
                                    if (!committed.get()) {
                                        return;
                                    }
                                    try {
                                        // The delayed task opens its own connection instead of
                                        // using the request's db.
                                        DbConnector ldb = AppHelper.dbConnection(settings);
                                        TreeMap<String, String[]> mailp = new TreeMap<>();
                                        // The parameters point the email handler at
                                        // Supp_JournalPrinter.jsp for this journal ID, and
                                        // CapturingResponse keeps the rendered result from going
                                        // to the client.
                                        mailp.put("a", new String[]{"Supp_JournalPrinter.jsp"});
                                        mailp.put("ID", new String[]{finalNote_id2 + ""});
                                        HttpServletRequest nrequest = new ParameterRequestWrapper(mailRequest, mailp);
                                        CapturingResponse nresponse = new CapturingResponse();
                                        final String targetForm = "/emailtransaction.jsp";
                                        dispatchToClass(nrequest, nresponse, ldb, settings, targetForm, EmailTransactionServlet.class);
                                        ldb.disconnect();
                                        ldb.closeConnection();
                                    } catch (Exception e1) {
                                        // Mail failures are only printed; the journal entries stay
                                        // committed.
                                        e1.printStackTrace(System.out);
                                    }
                                }, 60);
                            }//end mailEnabled
                        } else {
                            // An unknown supplier ID aborts the entire batch, including entries
                            // already inserted in this request.
                            throw new ConnectionException(AppHelper.translate(settings, settings.getSupplierLabel()) + " " + AppHelper.translate(settings, "Account not found for") + " ID:" + supplierid);
                        }
                    }//end for loop
                    AppHelper.finishTransaction(request, db, settings);
                    // A failed commit is turned into an exception, so it reaches the generic catch
                    // and is rolled back.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // Set only after a successful commit; this is the flag the delayed email tasks
                    // check.
                    committed.set(true);
                    settings.setHeaderBuffer(AppHelper.translate(settings, "Bulk " + settings.getSupplierLabel() + " " + settings.getFundNoteLabel() + " Registered"));
                    // On success the reply is a single TransactionID element carrying only the
                    // user ID, not the IDs of the new entries.
                    rp.append("<TransactionID ");
                    rp.append("UserID=\"").append(settings.getUserId()).append("\" ");
                    rp.append(" />");
                } catch (SQLException e) {
                    // SQL errors are logged with the last query and rolled back, but no footer
                    // message is set.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception e) {
                    // Validation messages and other failures reach the user through the footer
                    // buffer.
                    settings.setFooterBuffer(e.getMessage());
                    db.rollbackSafely(getServletInfo());
                }
                // Runs on success and on failure; after a failure rp is empty.
                AppHelper.appendReply(output, settings, rp.toString());
                break;
            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="Display / New action (default) ">
            default:
                //Display the bulk entry form
                AppHelper.writeFormOpen(output, settings, scriptName, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptName + ".resetform", "action", "Supp_JournalWriteBulk.jsp", "validator", "pU.ps." + scriptName + ".Validate"});
                // Large screens get the inputs, table and totals in sequence; small screens get
                // them in a two-panel accordion.
                if (!settings.smallScreen) {
                    renderInputs(request, output, settings, db, scriptName);
                    AppHelper.appendString(output, "<hr class=\"clear\" width=\"100%\"/>");
                    renderTable(request, output, settings, db, scriptName);
                    AppHelper.appendString(output, "<hr class=\"clear\" width=\"100%\"/>");
                    AppHelper.appendString(output, "<div class=\"col-sm-6 pull-right\" >");
                    renderTotals(request, output, settings, db, scriptName);
                    AppHelper.appendString(output, "</div>");
                } else {
                    AppHelper.appendString(output, "<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">");
                    AppHelper.appendString(output, "<div class=\"panel panel-default\">");
                    AppHelper.appendString(output, "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">");
                    AppHelper.appendString(output, "<h4 class=\"panel-title\">");
                    AppHelper.appendString(output, "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + scriptName + "collapseOne\">");
                    AppHelper.appendString(output, "          " + AppHelper.translate(settings, "Transaction Info"));
                    AppHelper.appendString(output, "</a>");
                    AppHelper.appendString(output, "</h4>");
                    AppHelper.appendString(output, "    </div>");
                    // The first panel starts expanded and the second panel, holding the entries,
                    // starts collapsed.
                    AppHelper.appendString(output, "    <div id=\"" + scriptName + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingOne\">");
                    AppHelper.appendString(output, "<div class=\"panel-body\">");
                    AppHelper.appendString(output, "");
                    //-- receipt/transaction info box
                    renderInputs(request, output, settings, db, scriptName);
                    AppHelper.appendString(output, "</div>");
                    AppHelper.appendString(output, "    </div></div>");
                    AppHelper.appendString(output, "<div class=\"panel panel-default\">");
                    AppHelper.appendString(output, "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">");
                    AppHelper.appendString(output, "<h4 class=\"panel-title\">");
                    AppHelper.appendString(output, "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseTwo\">");
                    AppHelper.appendString(output, "          " + AppHelper.translate(settings, "Bulk Entries"));
                    AppHelper.appendString(output, "</a>");
                    AppHelper.appendString(output, "</h4>");
                    AppHelper.appendString(output, "    </div>");
                    AppHelper.appendString(output, "    <div id=\"" + scriptName + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingTwo\">");
                    AppHelper.appendString(output, "<div class=\"panel-body\">");
                    AppHelper.appendString(output, "");
                    renderTable(request, output, settings, db, scriptName);
                    AppHelper.appendString(output, "<hr class=\"clear\" width=\"100%\"/>");
                    renderTotals(request, output, settings, db, scriptName);
                    AppHelper.appendString(output, "</div>    </div>");
                    AppHelper.appendString(output, "</div>");
                    AppHelper.appendString(output, "</div>");
                }
                // The script is added after the table and hidden fields because it refers to their
                // IDs, and its last statement adds the first row.
                renderScript(request, output, settings, db, scriptName);
                AppHelper.appendFooter(output, settings, scriptName);
                break;
            // </editor-fold>
        }// </editor-fold> // end switch(rpMode)


        // Runs for every mode, wrapping whatever output holds under the page title.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Write Bulk " + settings.getSupplierLabel() + "'s " + settings.getFundNoteLabel()), output, rpMode);
    }
    // </editor-fold>

    protected void renderInputs(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
        // Supplies the Currency parameter that the write mode requires; the checkbox posts
        // directjounaltentry with the value 1.
        AppHelper.writeCurrencyField(output, settings, scriptName);
        AppHelper.appendAmountField(output, settings, scriptName);
        AppHelper.appendInputField(output, settings, "directjounaltentry", "1", new String[0]);
    }

    protected void renderTable(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
        // The table body is left empty; every row is created on the client by addcartrow.
        AppHelper.appendString(output, "<div  class=\"scrolldiv table-responsive\">"); //start of effectivescroll - put the scroll effect only to the set of items, leaving the descriptions and description down alone

        // The column order S/N, Date, Supplier, Type, Amount, Remarks, delete matches the cell
        // indexes 0 to 6 used by the generated script.
        AppHelper.appendString(output, "       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"" + scriptName + "SalesDescriptions\"  >");
        AppHelper.appendString(output, "       \t<thead>");
        AppHelper.appendString(output, "<tr>");
        AppHelper.appendString(output, "<th>");
        AppHelper.appendString(output, AppHelper.translate(settings, "S/N"));
        AppHelper.appendString(output, "</th>");
        AppHelper.appendString(output, "<th>");
        AppHelper.appendString(output, AppHelper.translate(settings, "Date"));
        AppHelper.appendString(output, "</th>");
         AppHelper.appendString(output, "<th>");
        AppHelper.appendString(output, AppHelper.translate(settings, settings.getSupplierLabel()));
        AppHelper.appendString(output, "</th>");

        AppHelper.appendString(output, "<th>");
        AppHelper.appendString(output, AppHelper.translate(settings, "Type"));
        AppHelper.appendString(output, "</th>");

        AppHelper.appendString(output, "<th>");
        AppHelper.appendString(output, AppHelper.translate(settings, "Amount"));
        AppHelper.appendString(output, "</th>");

        AppHelper.appendString(output, "<th>");
        AppHelper.appendString(output, AppHelper.translate(settings, "Remarks"));
        AppHelper.appendString(output, "</th>  ");
        AppHelper.appendString(output, "<th></th>");
        AppHelper.appendString(output, "</tr>");
        AppHelper.appendString(output, "</thead>");
        AppHelper.appendString(output, "<tbody>");

        AppHelper.appendString(output, "</tbody>");
        AppHelper.appendString(output, "</table>");
        AppHelper.appendString(output, "</div>"); //end of effective scroll
    }

    protected void renderTotals(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
        //append the hidden important fields
        AppHelper.appendInputField(output, settings, "Items", "", new String[]{"id", scriptName + "Items"});
        AppHelper.appendInputField(output, settings, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});
        // Total is read-only and is recalculated by calcTotal_Vat whenever an amount changes.
        AppHelper.appendTotalField(output, settings, "Total", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Total"), true, scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});
        // The picker is given codes 11 and 12, the same codes used when posting a Credit or a
        // Debit.
        AccountingReport.writeAccountPicker(output, settings, db, scriptName, 11, 12);
    }

    protected void renderScript(HttpServletRequest request, StringBuilder output, SessionSettings settings, DbConnector db, String scriptName) {
        AppHelper.appendString(output, "<script type=\"text/javascript\">");
        // activerow is set by sortcartitem to the last row of the table.
        AppHelper.appendString(output, "pU.ps." + scriptName + ".activerow=null;\n");
        AppHelper.appendString(output, " pU.ps." + scriptName + ".Validate=function()\n");
        AppHelper.appendString(output, "{\n");
        AppHelper.appendString(output, "\tvar items=  $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\")\n");
        AppHelper.appendString(output, "\tvar len=items.length;\n");
        AppHelper.appendString(output, "\tvar itemsdata=\"\";\n");
        AppHelper.appendString(output, "\tvar i=1;\n");
        // Row 0 is the header and the last row is the blank row addcartrow keeps, so both are
        // skipped. Example: header, three filled rows and one blank row give len 5, so i runs from
        // 1 to 3 and Items becomes 5 - 2 = 3.
        AppHelper.appendString(output, "\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n");
        AppHelper.appendString(output, "\t{\n");
        AppHelper.appendString(output, "\t\tvar sitem=$(items[i]).children();\n");
        // Supplier, amount and remarks are checked on the client; date and type are not.
        AppHelper.appendString(output, "      if(sitem.eq(2).children().eq(0).children().eq(0).val()=='') {sitem.eq(2).children().eq(0).focus();alert('Select a " + settings.getSupplierLabel() + "');return false;}\n");
        AppHelper.appendString(output, "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the amount');return false;}\n");
        AppHelper.appendString(output, "      if(sitem.eq(5).children().eq(0).val()=='') {sitem.eq(5).children().eq(0).focus();alert('Enter the remarks');return false;}\n");
        AppHelper.appendString(output, "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n");
        AppHelper.appendString(output, "\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n");
        AppHelper.appendString(output, "\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).children().eq(0).val()+\"\\n\";\n");
        AppHelper.appendString(output, "\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n");
        AppHelper.appendString(output, "\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"\\n\";\n");
        // The type goes last and ends with "_", which the server strips before parsing.
        AppHelper.appendString(output, "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"_\";\n");
        AppHelper.appendString(output, "\t}\n");
        AppHelper.appendString(output, "$$('" + scriptName + "Items').value=(len-2);");
        AppHelper.appendString(output, "$$('" + scriptName + "ItemsData').value=itemsdata;");
        // The hidden fields are filled before this check, so an empty batch stops here with an
        // alert.
        AppHelper.appendString(output, "if(itemsdata=='') {alert('" + AppHelper.translate(settings, "No entry was made") + "'); return false;}");
        AppHelper.appendString(output, "\tif(!confirm('" + AppHelper.translate(settings, "About to write bulk") + " " + settings.getSupplierLabel() + " " + AppHelper.translate(settings, settings.getFundNoteLabel()) + " " + AppHelper.translate(settings, "Transaction") + "'" + "+'\\n" + AppHelper.translate(settings, "SHOULD I CONTINUE") + "?'" + ")) return false;\n");
        AppHelper.appendString(output, "return true;");
        AppHelper.appendString(output, "}\n");
        AppHelper.appendString(output, " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n");
        AppHelper.appendString(output, "{\n");
        AppHelper.appendString(output, "\tvar len= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\").length;\n");
        AppHelper.appendString(output, "var textval='1';\n");
        // A new row is added only when the amount in the last row is non-empty, which keeps
        // exactly one blank row at the end; with only the header present, textval stays '1' and
        // the first row is added.
        AppHelper.appendString(output, "if(len>1) try{textval= $(\"#" + scriptName + "SalesDescriptions\").find('tr').eq(len-1).children('td').eq(4).children().eq(0).val();}catch(exception){}\n");
        AppHelper.appendString(output, "if( textval!=''){ var cartitem='<tr class=\"item\" >';\n");
        AppHelper.appendString(output, " cartitem +='<td>'+len+'</td>';//S/N\n");
        AppHelper.appendString(output, " cartitem +='<td >");
        // The date field markup, with today's date in the session's zone, is embedded into the
        // script's string literal when the page is rendered.
        AppHelper.appendDateField(output, settings, "", AppHelper.todayInZone(settings.timeZoneOffset), "", true);
        AppHelper.appendString(output, "</td>';//Date\n"+" cartitem +='<td>");
        AppHelper.writePopupPickerInputPlain(output, settings, "supplierpicker", "SupplierID", "", true, false, "", new String[]{"style", "max-width: 100px;"});
        AppHelper.appendString(output, "</td>';//SupplierID\n"+" cartitem +='<td><select><option value=\"\">");
        AppHelper.appendString(output, AppHelper.translate(settings, "Select"));
        AppHelper.appendString(output, "</option>");
        AppHelper.appendString(output, "<option value=\"0\" selected=\" selected\">");
        AppHelper.appendString(output, AppHelper.translate(settings, "DEBIT"));
        AppHelper.appendString(output, "</option>");
        AppHelper.appendString(output, "<option value=\"1\">");
        AppHelper.appendString(output, AppHelper.translate(settings, "CREDIT"));
        AppHelper.appendString(output, "</option>");
        AppHelper.appendString(output, "</select>");
        AppHelper.appendString(output, "</td>';//Type\n");
        AppHelper.appendString(output, " cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps." + scriptName + ".calcTotal_Vat(true)\"  /></td>';//Amount\n");
        AppHelper.appendString(output, " cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"250\"  /></td>';//Remarks\n");
        AppHelper.appendString(output, " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n");
        AppHelper.appendString(output, " cartitem +='</tr>';\t\n");

        AppHelper.appendString(output, " $(\"#" + scriptName + "SalesDescriptions\").append(cartitem);\n");
        AppHelper.appendString(output, "cartitem=null;  \n");
        // Because the header is row 0, the index len points to the row just appended, and its
        // supplier input gets the popup picker.
        AppHelper.appendString(output, "pU.attachPopupClass($(\"#" + scriptName + "SalesDescriptions\").find('tr').eq(len).children('td').eq(2).children().eq(0).children().eq(0));");
        AppHelper.appendString(output, " }\n");
        AppHelper.appendString(output, "pU.ps." + scriptName + ".sortcartitem();\n");
        AppHelper.appendString(output, "};\n");

        AppHelper.appendString(output, " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n");
        AppHelper.appendString(output, "{\n");

        AppHelper.appendString(output, "\tvar obj= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\")\n");
        AppHelper.appendString(output, "\tvar len=obj.length;\n");
        AppHelper.appendString(output, "\tvar i=1;");
        AppHelper.appendString(output, "   var Amount=0;\n");
        // Sums the Amount cell of every row except the header, then calls addcartrow, so typing an
        // amount into the last row appends a fresh blank row.
        AppHelper.appendString(output, "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n");
        AppHelper.appendString(output, "\t{\n");
        AppHelper.appendString(output, "\t\tAmount+=(1*filter($(obj[i]).children().eq(4).children().eq(0).val()));\n");
        AppHelper.appendString(output, "\t}\n");
        AppHelper.appendString(output, "$$('" + scriptName + "Total').value=format(Amount);");
        AppHelper.appendString(output, "pU.ps." + scriptName + ".addcartrow(fromblur);");

        AppHelper.appendString(output, "};\n");
        AppHelper.appendString(output, " pU.ps." + scriptName + ".deletecartitem=function(ind)\n");
        AppHelper.appendString(output, "{\n");
        // Removes the clicked row and recomputes the total, which also renumbers the rows and
        // restores a blank row if needed.
        AppHelper.appendString(output, "\t$(ind).parents('tr').eq(0).remove();\n");
        AppHelper.appendString(output, "\tpU.ps." + scriptName + ".calcTotal_Vat();\n");
        AppHelper.appendString(output, "\treturn false;\n");
        AppHelper.appendString(output, "\t\n");
        AppHelper.appendString(output, "};\n");

        AppHelper.appendString(output, " pU.ps." + scriptName + ".resetform=function()\n");
        AppHelper.appendString(output, "{\n");
        AppHelper.appendString(output, "\t//alert('called');\n");
        // Removes every entry row, leaving the header, then adds one blank row.
        AppHelper.appendString(output, "\t$(\" .item\",$(\"#" + scriptName + "SalesDescriptions\")).remove();\n");
        AppHelper.appendString(output, "pU.ps." + scriptName + ".addcartrow();");
        AppHelper.appendString(output, "};\n");

        AppHelper.appendString(output, " pU.ps." + scriptName + ".sortcartitem=function()\n");
        AppHelper.appendString(output, "{\n");
        AppHelper.appendString(output, "//get number of children in SaleDescriptions\n");
        AppHelper.appendString(output, "\tvar obj= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\")\n");
        AppHelper.appendString(output, "\tvar len=obj.length;\n");
        AppHelper.appendString(output, "\tvar i=1;\n");
        AppHelper.appendString(output, "      var $j=0;\n");
        AppHelper.appendString(output, "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n");
        AppHelper.appendString(output, "\t{\n");
        // Writes consecutive serial numbers 1 to n into the first cell of each row.
        AppHelper.appendString(output, "\t\t$(obj[i]).children()[0].innerHTML=(i);\n");

        AppHelper.appendString(output, "\t}\n");
        AppHelper.appendString(output, "pU.ps." + scriptName + ".activerow=$(obj[len-1]);");
        AppHelper.appendString(output, "};\n");

        // Creates the initial blank row when the page loads.
        AppHelper.appendString(output, "pU.ps." + scriptName + ".addcartrow();\n");
        AppHelper.appendString(output, "</script> \n");


    }

    /**
     * <p>
     * Method : getServletInfo()</p>
     * <p>
     * Gets this servlet's info</p>
     *
     * @return a String with the servlet info.
     */
    @Override
    public String getServletInfo() {
        // This name is used when logging SQL errors and when rolling back.
        return "Supp_JournalWriteBulk";
    }


}//End Of Class
