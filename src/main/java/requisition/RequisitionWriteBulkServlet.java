/*
 * Serves a bulk requisition page: for modes other than 1 to 5 it renders an entry form, and for
 * rpMode 4 or 5 it stores one requisition row per entered item. renderPage picks the branch. The
 * form branch writes renderInfoSection, renderItemsTable, renderHiddenItemFields and renderScript,
 * in that order, into one shared message buffer. The form posts rpMode 4, and its Validate script
 * packs the table rows into the hidden ItemsData field before the submit. The write branch unpacks
 * ItemsData in triples inside one transaction, builds each INSERT with escapeSql, and commits
 * after the loop.
 */
package requisition;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Registers requisitions in bulk, one requisition row per entered item.
 */
@WebServlet(name = "Fin_RequisitionWriteBulk", urlPatterns = {
    "/Fin_RequisitionWriteBulk", "/Fin_RequisitionWriteBulk.jsp"
})
public class RequisitionWriteBulkServlet extends BaseServlet {

    // Dispatches on rpMode. Modes 1 to 3 add nothing to the buffer, 4 and 5 run the bulk write,
    // and any other value (including a missing one) renders the form. Every branch ends at the
    // single writeOutput call below.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.setScriptName(request, response, db, session);
        // Access is checked before the mode is read, so both the form and the write path need the
        // module permission.
        AppHelper.checkModuleAccess(request, session, db, "56", true);
        String scriptName = AppHelper.getScriptName(request);
        String Message = "";
        StringBuilder msgbuffer = new StringBuilder();

        // The form header below posts rpMode 4, so a submitted form always reaches the write
        // branch.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:		/** add* */
            case 5:
            {
                StringBuilder xmlReply = new StringBuilder();
                try {
                    // Validation and the record-limit check run before the transaction begins, so
                    // a rejected request writes nothing.
                    AppHelper.validateRequest(request, db, session);
                    AppHelper.checkRecordLimit2(db, session, "`requisition`", AppHelper.translate(session, "Requisition"));


                    // A blank Requester or DeptID falls back to the session's full titled name or
                    // department. A form field that was cleared therefore still yields a value.
                    String Requester = AppHelper.getParamString(request, "Requester");
                    if (AppHelper.isBlank(Requester)) {
                        Requester = session.getTitleFullName();
                    }
                    String DeptID = AppHelper.getParamString(request, "DeptID");

                    if (AppHelper.isBlank(DeptID)) {
                        DeptID = session.getDeptId() + "";
                    }

                    String DeadLine = AppHelper.getDateParam(request, session, "DeadLine");
                    String Priority = AppHelper.getParamString(request, "Priority");

                    int CurrencyID = AppHelper.getCurrencyParam(request, "Currency");
                    float ToGcRate = AppHelper.getToGcRate(request, session, CurrencyID);
                    // A missing deadline aborts the request before any row is inserted. The catch
                    // below puts this message in the footer buffer.
                    if (AppHelper.isBlank(DeadLine)) {
                        throw new ConnectionException(AppHelper.translate(session, "DeadLine not provided"));
                    }

                    double total = 0;
                    double vatamount = 0;
                    String Description = "";
                    // All inserts, notifications and the submission record share this transaction.
                    // An exception jumps to the catch blocks and skips the commit.
                    db.beginTransaction();
                    String Items = AppHelper.getParamString(request, "Items");
                    // ItemsData is newline-separated text built by the Validate script. Each item
                    // contributes three entries: qty, unit price, and description followed by '_'.
                    // For example, rows Pens 2×10 and Paper 1×5 arrive as
                    // "2\n10\nPens_\n1\n5\nPaper_", which splits into six entries.
                    String ItemsData = AppHelper.trimValue(AppHelper.getRawParam(request, "ItemsData"));
                    String[] SItems = AppHelper.splitOn("\n", ItemsData);
                    int sizeOfItems = AppHelper.sizeOf(SItems);
                    String query = "";
                    String activeUser = session.getUserId() + "";
                    int activeLocationId = session.getLocationId();

                    int sn = 0;
                    int index = 0;
                    // Each pass consumes three entries, so index advances by three. The six-entry
                    // example gives two passes and two inserted rows.
                    while (index < sizeOfItems) {
                        /****** LOOP THROUGH ITEM ARRAY (qty, unit price, description)**********/

                        double Qty = AppHelper.parseDoubleSafe(AppHelper.cleanValue(SItems[index++]));
                        double UnitPrice = AppHelper.parseDoubleSafe(AppHelper.cleanValue(SItems[index++]));
                        // The trailing '_' that the script appends after each description is
                        // removed here, so "Pens_" is stored as "Pens".
                        Description = AppHelper.trimTrailingChar(AppHelper.cleanValue(SItems[index++]), '_');

                        // A zero quantity rejects the whole batch and names the offending item.
                        // Rows already inserted in this pass are left uncommitted because the
                        // commit below is skipped.
                        if (Qty == 0) {
                            throw new ConnectionException(AppHelper.translate(session, "Qty  not provided for item") + ": " + Description);
                        }
                        query = "INSERT INTO `requisition` (`ID` ,`UserID` ,`DateTime` ,`DateTime_` ,`DeadLine` ,`Priority` ,`Description` ,`Currency` ,`Qty` ,`UnitPrice` ,`LocationID`,`ToGCRate`,`Requester`,`DeptID`)";
                        // Text values go through escapeSql inside single quotes. ID is NULL so the
                        // database assigns it, and both timestamps use UTC_TIMESTAMP(). ToGcRate
                        // is the only value written without quotes.
                        query += " VALUES (NULL , '" + activeUser + "', UTC_TIMESTAMP() ,UTC_TIMESTAMP() , '" + escapeSql(DeadLine) + "', '" + escapeSql(Priority) + "', '" + escapeSql(Description) + "', '" + CurrencyID + "', '" + Qty + "', '" + UnitPrice + "', '" + activeLocationId + "'," + ToGcRate + ",'" + escapeSql(Requester) + "','" + escapeSql(DeptID) + "')";

                        db.executeUpdate(query);

                        // The generated ID is read immediately after the insert, before any other
                        // statement runs. The notification link and the activity log both need the
                        // ID of the row just written.
                        int insertid = db.fetchLastInsertId();
                        String link = "Fin_RequisitionViewDetails.jsp?_durl=1&ID=" + insertid + "";
                        AppHelper.sendNotification(session, db, 21, "Registered Requisition with ID:" + insertid + " Description:" + Description, link, "");
                        AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Registered") + " " + AppHelper.translateWord(session, "Requisition") + " " + AppHelper.translateWord(session, "with") + " ID:" + insertid);
                    }
                    AppHelper.recordSubmission(request, db, session);
                    // A failed commit is turned into an exception. The success header and the
                    // reply are then not produced, and the error text reaches the footer.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // The reply carries only the acting user's ID, not the IDs of the created
                    // requisitions.
                    xmlReply.append("<TransactionID ");
                    xmlReply.append("UserID=\"" + activeUser + "\" ");
                    xmlReply.append(" />");
                    session.setHeaderBuffer(AppHelper.translate(session, "Bulk Requisitions Registered"));

                } catch (SQLException sqle) {
                    // SQL failures are logged together with the last query, using getServletInfo
                    // as the label. Other failures only surface as the footer message.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqle, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                // The reply is appended even after a failure; in that case xmlReply is still
                // empty.
                AppHelper.appendReply(msgbuffer, session, xmlReply.toString());
                break;
            }

            default:
                // The form posts back to this servlet with rpMode 4. It names the script's
                // Validate function as the pre-submit check and resetform as the hook run after a
                // post resets the form.
                AppHelper.writeFormHeader(msgbuffer, session, scriptName, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptName + ".resetform",
                            "action", "Fin_RequisitionWriteBulk.jsp", "validator", "pU.ps." + scriptName + ".Validate"});


                // A small-screen session gets the same fields grouped into two collapsible panels. The
                // info panel starts expanded and the items panel starts collapsed.
                if (session.smallScreen) {

                    AppHelper.appendHtml(msgbuffer, new StringBuilder().append("<div class=\"panel-group\" id=\"").append(scriptName).append("accordion\" role=\"tablist\" aria-multiselectable=\"true\">").append("<div class=\"panel panel-default\">").append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingOne\">").append("<h4 class=\"panel-title\">").append("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseOne\" aria-expanded=\"true\" aria-controls=\"").append(scriptName).append("collapseOne\">").append("          ").append(AppHelper.translate(session, "Requisition Info")).append("</a>").append("</h4>").append("    </div>").append("    <div id=\"").append(scriptName).append("collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingOne\">").append("<div class=\"panel-body\">").append("").toString());
                    renderInfoSection(request, msgbuffer, session, db, scriptName);
                    AppHelper.appendHtml(msgbuffer, new StringBuilder().append("</div>    </div></div><div class=\"panel panel-default\">    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptName).append("headingTwo\">").append("<h4 class=\"panel-title\">").append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptName).append("accordion\" href=\"#").append(scriptName).append("collapseTwo\" aria-expanded=\"false\" aria-controls=\"").append(scriptName).append("collapseTwo\">").append("          ").append(AppHelper.translate(session, "Items")).append("</a>").append("</h4>").append("    </div>").append("    <div id=\"").append(scriptName).append("collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"").append(scriptName).append("headingTwo\">").append("<div class=\"panel-body\">").append("").toString());
                    renderItemsTable(request, msgbuffer, session, db, scriptName);
                    AppHelper.appendHtml(msgbuffer, new StringBuilder().append("<hr class=\"clear\" width=\"100%\"/>").toString());
                    // On small screens the hidden fields and Total sit inside the items panel. The
                    // else branch places them in a right-hand column instead.
                    renderHiddenItemFields(request, msgbuffer, session, db, scriptName);
                    AppHelper.appendHtml(msgbuffer, new StringBuilder().append("</div>    </div></div></div>").toString());
                } else {
                    renderInfoSection(request, msgbuffer, session, db, scriptName);
                    AppHelper.appendHtml(msgbuffer, new StringBuilder().append("<hr class=\"clear\" width=\"100%\"/>").toString());
                    renderItemsTable(request, msgbuffer, session, db, scriptName);

                    AppHelper.appendHtml(msgbuffer, new StringBuilder().append("<hr class=\"clear\" width=\"100%\"/>").toString());
                    AppHelper.appendHtml(msgbuffer, new StringBuilder().append("<div class=\"col-sm-6 pull-right\" >").toString());
                    renderHiddenItemFields(request, msgbuffer, session, db, scriptName);
                    AppHelper.appendHtml(msgbuffer, new StringBuilder().append("</div>").toString());
                }
                // The script must come after the table and the hidden fields, because its final
                // call immediately adds the first row to the table by id.
                renderScript(request, msgbuffer, session, db, scriptName);
                AppHelper.appendFormFooter(msgbuffer, session, scriptName);
                break;
        }

        // Every mode, including the write modes and 1 to 3, returns through this call with the
        // same page title.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Write Requisition "), msgbuffer, rpMode);

    }

    /** Escapes a value for use inside a single-quoted MySQL string literal. */
    private static String escapeSql(String value) {
        // A null value stays null, which string concatenation then writes into the query as the
        // text null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, then each single quote becomes two, so O'Brien becomes
        // O''Brien and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    protected void renderInfoSection(HttpServletRequest request, StringBuilder msgbuffer, SessionSettings session, DbConnector db, String scriptName) {
        // The DeadLine field is flagged as required, matching the server check that rejects a
        // blank deadline.
        AppHelper.writeDateField(msgbuffer, session, "DeadLine", "-1", "", AppHelper.translate(session, "Request DeadLine"), true);


        // Priority posts 1, 2 or 3 for Low, Medium and High, with Medium preselected. The server
        // stores the posted value as text without checking its range.
        AppHelper.writeSelectField(msgbuffer, session, "Priority", new StringBuilder().append("<select name=\"Priority\">    <option value=\"2\" selected=\" selected\">").append(AppHelper.translate(session, "Medium")).append("</option>").append("    <option value=\"1\" >").append(AppHelper.translate(session, "Low")).append("</option>").append("    <option value=\"3\" >").append(AppHelper.translate(session, "High")).append("</option>").append("    \n").append("</select>").toString());
        // The Requester field is prefilled with the title and first name. Only a blank submission
        // falls back to the full name on the server.
        AppHelper.writeTextField(msgbuffer, session, "Requester", session.getTitleAndFirstName(), AppHelper.translate(session, "Requester/Beneficiary"));
        AppHelper.addDeptSelect(msgbuffer, session, session.getDeptId() + "", null);
        // The currency field is keyed by scriptName. The script reads its valuesymbol attribute to
        // prefix row amounts and the confirmation total.
        AppHelper.writeCurrencyField(msgbuffer, session, scriptName);
        AppHelper.appendAmountField(msgbuffer, session, scriptName);


    }

    protected void renderItemsTable(HttpServletRequest request, StringBuilder msgbuffer, SessionSettings session, DbConnector db, String scriptName) {
        // The tbody starts empty, and rows are added by addcartrow in the script. The script reads
        // cells by position (1 description, 2 qty, 3 unit price, 4 amount), so reordering these
        // headers requires matching script changes.
        AppHelper.appendHtml(msgbuffer, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\">       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"").append(scriptName).append("SalesDescriptions\"  >").append("       \t<thead>").append("<tr>").append("<th>").append(AppHelper.translate(session, "S/N")).append("</th>").append("<th>").append(AppHelper.translate(session, "Item/Description")).append("</th>").append("<th>").append(AppHelper.translate(session, "Qty")).append("</th>").append("<th>").append(AppHelper.translate(session, "Unit Price")).append("</th>  ").append("<th>").append(AppHelper.translate(session, "Amount")).append("</th>").append("<th></th>").append("</tr>").append("</thead>").append("<tbody>").append("</tbody>").append("</table>").append("</div>").toString());

    }

    protected void renderHiddenItemFields(HttpServletRequest request, StringBuilder msgbuffer, SessionSettings session, DbConnector db, String scriptName) {

        // Items and ItemsData start empty and are filled by Validate just before submit. The
        // server reads the item data only from ItemsData.
        AppHelper.appendHiddenInput(msgbuffer, session, "Items", "", new String[]{"id", scriptName + "Items"});
        AppHelper.appendHiddenInput(msgbuffer, session, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});
        // Total is read-only because calcTotal_Vat recomputes it from the row amounts after every
        // edit or deletion.
        AppHelper.writeAmountField(msgbuffer, session, "Total", "0", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Total"), true, scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});

    }

    // Emits the page's browser logic, kept under pU.ps.<scriptName> so several forms can coexist.
    protected void renderScript(HttpServletRequest request, StringBuilder msgbuffer, SessionSettings session, DbConnector db, String scriptName) {
        //all js is written here

        AppHelper.appendHtml(msgbuffer, "<script type=\"text/javascript\">");

        // Validate skips the header row and any row with a blank description, and alerts on a
        // missing qty or price. It then packs the rows as described in renderPage, sets Items to
        // the table row count minus the header, and asks for confirmation with the currency symbol
        // and Total. editQtyPrice writes qty×price into the amount cell and recalculates.
        // calcTotal_Vat sums the amount cells and then calls addcartrow. That call adds a blank
        // row only when the last row has a description, so one empty row is always available for
        // typing. sortcartitem renumbers the S/N cells after each addition.
        AppHelper.appendHtml(msgbuffer, new StringBuilder().append("pU.ps.").append(scriptName).append(".activerow=null;\n").append(" pU.ps.").append(scriptName).append(".Validate=function()\n").append("{\n").append("\tvar items=  $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n").append("\tvar len=items.length;\n").append("\tvar itemsdata=\"\";\n").append("\tvar i=1;\n").append("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n").append("\t{\n").append("\t\tvar sitem=$(items[i]).children();\n").append("      if(sitem.eq(1).children().eq(0).val()=='') continue;\n").append("      if(sitem.eq(2).children().eq(0).val()=='') {sitem.eq(2).children().eq(0).focus();alert('Enter the qty');return false;}\n").append("      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the unit price');return false;}\n").append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n").append("\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).val()+\"\\n\";\n").append("\t\titemsdata+=\"\" + filter(sitem.eq(3).children().eq(0).val())+\"\\n\";\n").append("\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"_\";\n").append("\t}\n").append("$$('").append(scriptName).append("Items').value=(len-1);").append("$$('").append(scriptName).append("ItemsData').value=itemsdata;").append("if(itemsdata=='') {alert('").append(AppHelper.translate(session, "No item was entered")).append("'); return false;}").append("\tif(!confirm('").append(AppHelper.translate(session, "About to write bulk")).append(" ").append(AppHelper.translate(session, "Requisition")).append(" ").append(AppHelper.translate(session, "Transaction of Amount")).append(": '+getcomboattr($$('").append(scriptName).append("CurrencyID'),'valuesymbol')+' '+$$$('").append(scriptName).append("Total')").append("+'\\n").append(AppHelper.translate(session, "SHOULD I CONTINUE")).append("?'").append(")) return false;\n").append("return true;").append("}\n").append(" pU.ps.").append(scriptName).append(".editQtyPrice=function(ele,domarkup)\n").append("{\n").append(" var actrowc=$(ele).parent().parent().children('td');\n").append(" var tqty=filter($(actrowc[2]).children().eq(0).val());").append("actrowc[4].innerHTML= getcomboattr($$('").append(scriptName).append("CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[3]).children().eq(0).val())) ;//Total\n").append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat(true);\n").append("}\n").append(" pU.ps.").append(scriptName).append(".addcartrow=function(fromblur)\n").append("{\n").append("\tvar len= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\").length;\n").append("var textval='1';\n").append("if(len>1) try{textval= $(\"#").append(scriptName).append("SalesDescriptions\").find('tr').eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n").append("if( textval!=''){").append(" var cartitem='<tr class=\"item\" >';\n").append(" cartitem +='<td>'+len+'</td>';//S/N\n").append(" cartitem +='<td><input class=\"inlineeditor \" maxlength=\"250\" value=\"\"  /></td>';//Description\n").append(" cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps.").append(scriptName).append(".editQtyPrice(this)\"/></td>';//Qty\n").append(" cartitem +='<td><input class=\"inlineeditor  numeric \"  value=\"\"   onchange=\"pU.ps.").append(scriptName).append(".editQtyPrice(this,true)\"/></td>';//UnitPrice\n").append(" cartitem +='<td></td>';//Total\n").append(" cartitem +='<td><a  onclick=\"pU.ps.").append(scriptName).append(".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n").append(" cartitem +='</tr>';\t\n").append(" $(\"#").append(scriptName).append("SalesDescriptions\").append(cartitem);\n").append("cartitem=null;  \n").append(" }\n").append("pU.ps.").append(scriptName).append(".sortcartitem();\n").append("};\n").append(" pU.ps.").append(scriptName).append(".calcTotal_Vat=function(fromblur)\n").append("{\n").append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n").append("\tvar len=obj.length;\n").append("\tvar i=1;").append("   var Amount=0;\n").append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n").append("\t{\n").append("\t\tAmount+=(1*filter($(obj[i]).children()[4].innerHTML));\n").append("\t}\n").append("$$('").append(scriptName).append("Total').value=format(Amount);").append("pU.ps.").append(scriptName).append(".addcartrow(fromblur);").append("};\n").append(" pU.ps.").append(scriptName).append(".deletecartitem=function(ind)\n").append("{\n").append("\t$(ind).parents('tr').eq(0).remove();\n").append("\tpU.ps.").append(scriptName).append(".calcTotal_Vat();\n").append("\treturn false;\n").append("\t\n").append("};\n").append(" pU.ps.").append(scriptName).append(".resetform=function()\n").append("{\n").append("\t//alert('called');\n").append("\t$(\" .item\",$(\"#").append(scriptName).append("SalesDescriptions\")).remove();\n").append("\t$$('").append(scriptName).append("Total').value=\"\";\n").append("pU.ps.").append(scriptName).append(".addcartrow();").append("};\n").append(" pU.ps.").append(scriptName).append(".sortcartitem=function()\n").append("{\n").append("//get number of children in SaleDescriptions\n").append("\tvar obj= $(\"#").append(scriptName).append("SalesDescriptions\").find(\"tr\")\n").append("\tvar len=obj.length;\n").append("\tvar i=1;\n").append("      var $j=0;\n").append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n").append("\t{\n").append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n").append("\t}\n").append("pU.ps.").append(scriptName).append(".activerow=$(obj[len-1]);").append("};\n").append("pU.ps.").append(scriptName).append(".addcartrow();\n").append("</script> \n").toString());

    }

    @Override
    public String getServletInfo() {
        // This name also labels SQL error logs in the write branch.
        return "Fin_RequisitionWriteBulk";
    }
}
