/*
 * Renders a bulk stock adjustment page and handles its requests, choosing the path from the rpMode
 * parameter. With no recognised mode it builds a form with warehouse and filter pickers, a remarks
 * box, an account picker and client scripts that load stock rows, compute balances and read a CSV
 * file. Modes 1 to 3 return an HTML table fragment of stock rows for the chosen warehouse and
 * filters, which the client loads into the form. Modes 4 and 5 read the submitted SUID[], Qty[]
 * and Type[] arrays by index inside one transaction. For each row they change stock, record the
 * adjustment, post a journal, log the activity and notify. Every path writes into one
 * StringBuilder, and the single writeOutput call at the end sends it.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The client script requests the fragment through the StockAdjBulk.jsp pattern, while the form
 * posts back to the script name, so both patterns must stay mapped.
 */
@WebServlet(name = "StockAdjBulk", urlPatterns = {"/StockAdjBulk", "/StockAdjBulk.jsp"})
public class StockAdjBulkServlet extends BaseServlet {

    // The only request entry point: it runs the access checks, fills sb according to the mode and
    // then writes sb once.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector dbc, SessionSettings ss) {
        // The session and module checks run before any mode branch, so no query or form output
        // happens ahead of them.
        AppHelper.checkSession(req, res, ss, dbc);
        AppHelper.checkModuleAccess(req, ss, dbc, "197", true);
        AppHelper.checkModuleAccess2(req, ss, dbc, "102,103", true);
        // pName prefixes every element id and names the pU.ps namespace in the form; mode 1 gets
        // the same value back through the scriptname parameter.
        String pName = AppHelper.getScriptName(req);
        String div_ = "";
        ResultSetWrapper rs;
        StringBuilder sb = new StringBuilder();
        String si[];
        // Any value other than 1 to 5 falls through to the default branch, which builds the form.
        int mode = AppHelper.getIntParam(req, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                // The name is filtered because it goes into id attributes, attribute names and
                // JavaScript handler paths; for example "Stock-Adj 1" becomes "StockAdj1".
                String articlename = identifierChars(AppHelper.getParam(req, "scriptname"));
                int wid = AppHelper.getIntValue(req, "WareHouseID");
                String catid_, clsid_, spart_;
                // Category and class are only read when the request carries a non-empty value, so
                // blank filters are left out of the params map.
                if (AppHelper.isNotEmpty(AppHelper.getParamValue(req, "CategoryID"))) {
                    catid_ = AppHelper.getParamString(req, "CategoryID");
                } else {
                    catid_ = "";
                }
                if (AppHelper.isNotEmpty(AppHelper.getParamValue(req, "ClassID"))) {
                    clsid_ = AppHelper.getParamString(req, "ClassID");
                } else {
                    clsid_ = "";
                }
                spart_ = AppHelper.getParamString(req, "Product");
                String locationId = AppHelper.locationFilterValue(req, ss, dbc, "102");
                // Keys in this map are passed to DefaultReport.stockQuery, which builds the rest
                // of the SELECT after the pager's hint.
                Map params = new HashMap();

                if (AppHelper.isNotBlank(locationId)) {
                    params.put("LocationID", locationId);
                }
                if (AppHelper.isNotBlank(ss.allowedLocations)) {
                    params.put("LocationIDs", ss.allowedLocations);
                }
                if (AppHelper.isNotBlank(catid_)) {
                    params.put("CategoryID", catid_);
                }
                if (AppHelper.isNotBlank(clsid_)) {
                    params.put("ClassID", clsid_);
                }
                if (AppHelper.isNotBlank(spart_)) {
                    params.put("Product", spart_);
                }
                // The warehouse id is always added, even when the parameter is missing and the
                // value is 0.
                params.put("WareHouseID", wid + "");
                params.put("WareHouseEnabled", "1");
                params.put("Status", "1");

                params.put("orderby", "1");
                // The pager supplies both the select hint and the limit clause; the limited query
                // is also handed to the page navigation builder.
                QueryInfo qi = AppHelper.createPager(req, ss);
                String sql = "SELECT " + qi.selectHint() + DefaultReport.stockQuery(params);
                String pnavsql = sql + " " + qi.limitClause;

                rs = dbc.query(pnavsql);
                // The table id articlename + "SalesItems" is the scope that the CSV loader
                // searches for balance inputs.
                AppHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" id=\"" + articlename + "SalesItems\">");
                AppHelper.appendHtml(sb, "<thead>");
                AppHelper.appendHtml(sb, "<tr>");
                AppHelper.appendHtml(sb, "<th>" + AppHelper.translate(ss, "Stock") + " ID</th>");
                AppHelper.appendHtml(sb, "<th>" + AppHelper.translate(ss, ss.getProductLabel()) + "</th>");
                AppHelper.appendHtml(sb, "<th>" + AppHelper.translate(ss, "Barcode") + "</th>");
                AppHelper.appendHtml(sb, "<th title='Unit of Measure'>" + AppHelper.translate(ss, "UOM") + "</th>");
                AppHelper.appendHtml(sb, "<th>" + AppHelper.translate(ss, "Units In Stock") + "</th>");
                AppHelper.appendHtml(sb, "<th>" + AppHelper.translate(ss, "Adjustment") + "</th>");
                AppHelper.appendHtml(sb, "<th>" + AppHelper.translate(ss, "Type") + "</th>");
                AppHelper.appendHtml(sb, "<th>" + AppHelper.translate(ss, "Balance after adjustment") + "</th>");


                AppHelper.appendHtml(sb, "</tr>");
                AppHelper.appendHtml(sb, "</thead>");
                AppHelper.appendHtml(sb, "<tbody>");

                // Column order is a contract with the client scripts, which index cells by
                // position: 4 is units in stock, 5 is the Qty input, 6 is the Type select and 7 is
                // the balance input. Inserting or moving a column breaks the balance maths and the
                // CSV load.
                while (rs.next()) {
                    // Each row emits exactly one SUID[], Qty[] and Type[] field, because mode 4
                    // pairs the three arrays by index.
                    AppHelper.appendHtml(sb, "<tr>"
                            + "<td>" + rs.getString("ID")
                            + "<input name='SUID[]' value='" + rs.getString("ID") + "' type='hidden'></td>");
                    AppHelper.appendHtml(sb, "<td>" + AppHelper.escapeHtml(rs.getString("Product")) + "</td>");
                    AppHelper.appendHtml(sb, "<td>" + AppHelper.escapeHtml(rs.getString("BarcodeG")) + "</td>");
                    AppHelper.appendHtml(sb, "<td>" + rs.getString("Measure") + "</td>");

                    AppHelper.appendHtml(sb, "<td>" + AppHelper.formatQuantity(rs.getRoundedDouble("UnitsInStock")) + "</td>");
                    AppHelper.appendHtml(sb, "<td><input name='Qty[]' "
                            + "class=\"inlineeditor inlineeditor2 qtyentry\" onchange=\"pU.ps." + articlename + ".stockadjchange(this)\" onkeypress=\"doonenter(event,function(){})\" "
                            + "></td>");

                    // Option value 0 means add and 1 means subtract; mode 4 negates the quantity
                    // only for 1.
                    AppHelper.appendHtml(sb, "<td><select name='Type[]' "
                            + "onchange=\"pU.ps." + articlename + ".stockadjchange(this)\" "
                            + "><option value='0'>" + AppHelper.translate(ss, "Add") + "</option><option value='1'>" + AppHelper.translate(ss, "Subtract") + "</option></select></td>");

                    // The balance input carries two attributes: a barcode attribute, and a stock
                    // id attribute with an "S" prefix. The CSV loader matches its first column
                    // against the stock id first and then against the barcode. The input itself
                    // has no name, so the balance is never posted.
                    AppHelper.appendHtml(sb, "<td><input "
                            + "barcode" + articlename + "='" + AppHelper.escapeHtml(rs.getString("BarcodeG")) + "' "
                            + "stockid" + articlename + "='S" + rs.getString("ID") + "' "
                            + "class=\"inlineeditor inlineeditor2\" onchange=\"pU.ps." + articlename + ".stockadjchange2(this)\" onkeypress=\"doonenter(event,function(){})\" "
                            + "></td>");
                    AppHelper.appendHtml(sb, "</tr>");
                }
                AppHelper.appendHtml(sb, "</tbody></table></div>");
                rs.refreshRows();
                // Page links call changecallback with extra URL parameters, which it appends to
                // the fragment request.
                AppHelper.appendHtml(sb, AppHelper.buildPageNavHtml(ss, dbc, qi, pnavsql, "pU.ps." + articlename + ".changecallback"));
                // Shows the CSV loader, which starts hidden and is hidden again by resetform.
                AppHelper.appendHtml(sb, ("<script> $('#" + articlename + "csvfileinputlabel').show();" + "</script>"));

                break;
            }
            // Both modes take the same path; the form itself posts rpMode 4.
            case 5:
            case 4: {
                // Collects output from writePricedStockUnits so that it can be sent in the reply
                // after the try block.
                StringBuilder sbMessages = new StringBuilder();
                try {
                    // The CSRF token is checked before any parameter is read or any row is
                    // touched.
                    AppHelper.checkCsrfToken(req, dbc, ss);
                    int wareHouseID = AppHelper.getIntValue(req, "WareHouseID");
                    if (wareHouseID == 0) {
                        throw new ConnectionException("No " + ss.getWareHouseLabel() + " Specified");
                    }
                    // Remarks are required; the form pre-fills them with a dated default text.
                    String Remarks = AppHelper.getAttrString(req, "Remarks");
                    if (AppHelper.isBlank(Remarks)) {
                        throw new ConnectionException("Remarks not provided");
                    }
                    int count = 0;
                    si = AppHelper.getParamValues(req, "SUID[]");
                    String sq[] = AppHelper.getParamValues(req, "Qty[]");
                    String lt[] = AppHelper.getParamValues(req, "Type[]");
                    // A missing or empty SUID[] array aborts the request before a transaction is
                    // opened.
                    if (si == null || si.length <= 0) {
                        throw new ConnectionException("No stock record provided");
                    }
                    // All row updates share this transaction; any exception thrown before
                    // commitSafely skips the commit.
                    dbc.beginTransaction();
                    for (int i = 0; i < si.length; i++) {
                        // A Type of 1 negates the quantity. For example, Qty "5" with Type "1"
                        // gives q = 5 and pQty_ = -5; any other Type leaves it at +5.
                        int sid_ = AppHelper.parseIntStripped(si[i]);
                        int lt_ = AppHelper.parseIntStripped(lt[i]);
                        double q = AppHelper.parseDoubleSafe(sq[i]);
                        double pQty_ = q;
                        if (lt_ == 1) {
                            pQty_ = pQty_ * -1;//subtract
                        }
                        // A zero stock id aborts the whole batch, and this check runs before the
                        // zero-quantity skip.
                        if (sid_ == 0) {
                            throw new ConnectionException("Stock Record Not Found");
                        }
                        // Rows with a zero or negative quantity are skipped and not counted,
                        // because the direction comes only from Type.
                        if (q <= 0) {
                            continue;
                        }
                        // load stock info
                        Map params_ = new HashMap();

                        // Users without access 102 are restricted to their own location, so stock
                        // held elsewhere reads as not found and aborts the batch.
                        params_.put("StockID", sid_ + "");
                        if (!ss.isAccessAllowed(102)) {
                            params_.put("LocationID", "" + ss.getLocationId());
                        }
                        rs = dbc.query("SELECT " + DefaultReport.stockQuery(params_));
                        if (!rs.next()) {
                            throw new ConnectionException("The Specified Stock Record Not Found");
                        }
                        // Only subtractions are checked against the balance. With 3 in stock and a
                        // subtraction of 5, 3 - 5 < 0, so the method throws and nothing is
                        // committed.
                        if (pQty_ < 0 && (rs.getRoundedDouble("UnitsInStock") - q) < 0) {
                            throw new ConnectionException("The Specified Stock does not have up to the specified Quantity:" + q + " for reduction. It has: " + rs.getString("UnitsInStock") + " Units");
                        }
                        // The signed pQty_ is added in SQL, so a subtraction lowers UnitsInStock.
                        dbc.executeUpdate(""
                                + "UPDATE `stocks` SET "
                                + "`UnitsInStock` = `UnitsInStock`+(" + pQty_ + ") "
                                + " WHERE `ID` =" + sid_ + " ");
                        // The row stores the unsigned q together with its Type, plus UnitsInStock
                        // as read before the update. In Remarks, backslashes are doubled before
                        // quotes are escaped, so the backslash added for each quote is not doubled
                        // again.
                        dbc.executeUpdate(""
                                + "INSERT INTO `stocks_adj` set "
                                + "`ID` =seq_next_val('stocks_adj')"
                                + ",`StockID`= '" + sid_ + "'"
                                + ",`Type`= '" + lt_ + "'"
                                + ",`DateTime`=UTC_TIMESTAMP() "
                                + ",`DateTime_`=UTC_TIMESTAMP() "
                                + ",`Qty`= '" + q + "'"
                                + ",`Remarks`= '" + Remarks.replace("\\", "\\\\").replace("'", "\\'") + "'"
                                + ",`UserID`='" + ss.getUserId() + "'"
                                + ",`UnitsInStock`= '" + rs.getRoundedDouble("UnitsInStock") + "'"
                        );
                        // The new adjustment id becomes the journal reference and appears in the
                        // message.
                        int lastid = dbc.getLastSequenceInsertId();
                        count++;
                        // post account of this journal
                        AccountingReport.postJournal(req, dbc, ss, lastid, 23,
                                ((lt_ == 1 ? 1 : -1) * q * rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("ToGCRate")),
                                AppHelper.nowDateString(),
                                AppHelper.translateWord(ss, "Stock Adjustment")
                                + " " + AppHelper.translateWord(ss, "with") + " ID:" + lastid + " Qty:" + pQty_ + " on Stock-ID:" + sid_ + "");
                        // Built per row from the quantity, product name and stock id; the same
                        // text is written to the activity log and sent as a notification.
                        String msg = AppHelper.translateWord(ss, "Stock") + " " + AppHelper.translateWord(ss, "Adjustment") + " " + AppHelper.translateWord(ss, "of") + " " + pQty_ + " " + AppHelper.translateWord(ss, "Units") + " " + AppHelper.translateWord(ss, "of") + " :" + rs.getString("Product") + " " + AppHelper.translateWord(ss, "from") + " " + AppHelper.translateWord(ss, "Stock") + " " + AppHelper.translateWord(ss, "Record") + ":" + sid_ + "";
                        AppHelper.logActivity(req, ss, dbc, msg);
                        AppHelper.sendNotification(ss, dbc, 18, msg);
                        rs.refreshRows();

                    }
                    // If every row was skipped, the method throws, so no commit happens.
                    if (count == 0) {
                        throw new ConnectionException("No stock record was adjusted check your entries");
                    }
                    // The form submission is recorded inside the transaction, before the commit; a
                    // failed commit is turned into an exception carrying the last errors.
                    AppHelper.recordFormSubmission(req, dbc, ss);
                    if (!dbc.commitSafely()) {
                        throw new ConnectionException(dbc.getLastErrors());
                    }
                    // The header message and the priced stock output are only produced after a
                    // successful commit.
                    ss.setHeaderBuffer("Bulk Stock Adjustment Done ");
                    AppHelper.writePricedStockUnits(dbc, ss, req, sbMessages);

                } catch (SQLException sqle) {
                    AppHelper.logSqlErrorNamed(dbc.getLastQuery(), sqle, ss, getServletInfo());
                } catch (Exception e) {
                    ss.setFooterBuffer(e.getMessage());
                    dbc.setErrorMessage(e.getMessage());
                }
                // The reply is appended on success and on failure alike.
                AppHelper.appendReply(sb, ss, sbMessages.toString());
                break;
            }
            default: {
                // The form posts rpMode 4, and its reset and validation hooks name the resetform
                // and Validate functions defined in the script below.
                AppHelper.appendFormOpen(sb, ss, pName, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + pName + ".resetform", "validator", "pU.ps." + pName + ".Validate"});
                // The same setting controls whether changecallback appends CategoryID and ClassID
                // to the fragment URL.
                if (ss.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writePopupPicker(sb, ss, "prodcategorypicker", "CategoryID", AppHelper.translate(ss, ss.getItemCategoryLabel()), new String[]{"onchangecallback", "pU.ps." + pName + ".changecallback();", "id", pName + "CategoryID"});
                    AppHelper.writePopupPicker(sb, ss, "prodclasspicker", "ClassID", AppHelper.translate(ss, ss.getItemClassLabel()), new String[]{"onchangecallback", "pU.ps." + pName + ".changecallback();", "id", pName + "ClassID"});
                }
                AppHelper.appendTextInput(sb, ss, "Product", "", ss.getProductLabel());
                // Changing the warehouse calls changecallback, which reloads the stock rows.
                AppHelper.writePopupPickerGroup(sb, ss, "warehousepicker", "WareHouseID", "", AppHelper.translate(ss, ss.getWareHouseLabel()), true, true, "", new String[]{"onchangecallback", "pU.ps." + pName + ".changecallback();", "id", pName + "WareHouseID"});
                // changecallback does nothing until a warehouse is chosen. It then requests the
                // mode 1 fragment with scriptname set to pName, so the ids in the fragment match
                // the ones this form's scripts use.
                AppHelper.appendHtml(sb, "<script> "
                        + "\t  pU.ps." + pName + ".changecallback=function(addurlparameters)\n{\n"
                        + "if($$$('" + pName + "WareHouseID')=='') return;"
                        + "$('#" + pName + "stockrecords').html('...Loading stock records in specified " + ss.getWareHouseLabel() + "');"
                        + "var url_='StockAdjBulk.jsp?rpMode=1&scriptname=" + pName + "&WareHouseID='+$$$('" + pName + "WareHouseID');"
                        + (ss.getSettingInt("UseProductsAttributes") == 1
                                ? ("url_+='&CategoryID='+$$$('" + pName + "CategoryID');"
                                        + "url_+='&ClassID='+$$$('" + pName + "ClassID');"
                                        ) : "")
                        + "if(addurlparameters) url_+=addurlparameters;"
                        + "pU.geturldata(url_,'" + pName + "stockrecords');"
                        + "  };\n"
                        + "</script>");

                // This container receives the fragment, and resetform empties it.
                AppHelper.appendHtml(sb, "<hr class=\"clear\" width=\"100%\" /><div id=\"" + pName + "stockrecords\"> "
                        + "</div>");
                // Stays hidden until a fragment has loaded; if the browser lacks File API support,
                // the script removes it.
                AppHelper.appendHtml(sb, ("<div id=\"" + pName + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">"));
                AppHelper.appendHtml(sb, ("<div class=\"form-group no-margin-bottom\">" + AppHelper.translate(ss, "Load Stock Balances from a CSV( Stock-ID|Barcode, Balance ) file") + "</div>"));
                AppHelper.appendHtml(sb, ("<div class=\"form-group\">"
                        + "<input class=\"form-control\" type=\"file\" id=\"" + pName + "csvfileinput\" />"
                        + "</div>"));
                AppHelper.appendHtml(sb, ("</div>"));
                // Validate drops rows whose quantity is empty or "0" before submitting, so only
                // adjusted rows post their three arrays, still aligned. stockadjchange adds the
                // signed adjustment to the stock cell: 10 in stock with 4 subtracted gives 6, and
                // a negative result is refused and cleared. stockadjchange2 works the other way: a
                // balance of 7 against 10 in stock sets the quantity to 3 and the type to
                // subtract. The CSV loader splits lines on newline and comma, and removes only the
                // first space and first quote in each field. It keeps rows with a positive first
                // column and a non-negative second, then calls stockadjchange2 for each match; an
                // error on any row is ignored.
                AppHelper.appendHtml(sb, "<script> "
                        + "\t  pU.ps." + pName + ".Validate=function()\n{\n"
                        + "$('#" + pName + "stockrecords table.advtablesorter input.qtyentry').each(function(){if($(this).val()=='' || $(this).val()=='0' )$(this).parent().parent().remove()});\n"
                        + " return true;"
                        + "};\n"
                        + " pU.ps." + pName + ".resetform=function()\n{\n"
                        + "\t$(\"#" + pName + "stockrecords\").empty();\n"
                        + "\t$(\"#" + pName + "csvfileinputlabel\").hide();\n"
                        + "};\n"
                        + " pU.ps." + pName + ".stockadjchange=function(ele)"
                        + "{"
                        + "var tr=$(ele).parent().parent();"
                        + "var instock=filter(tr.children().eq(4).text());"
                        + "var adj=filter(tr.children().eq(5).children().eq(0).val());"
                        + "if(adj==0) "
                        + "{"
                        + "tr.children().eq(5).children().eq(0).val('');"
                        + "tr.children().eq(7).children().eq(0).val('');"
                        + "return;"
                        + "}"
                        + "var type=tr.children().eq(6).children().eq(0).val();"
                        + "if(type==1) adj=adj*(-1); "
                        + " var newval=instock+adj;"
                        + "if(newval<0) {"
                        + "alert('Adjusting qty '+adj+' will make the balance to be less than 0') ;"
                        + "tr.children().eq(5).children().eq(0).val('');"
                        + "tr.children().eq(7).children().eq(0).val('');"
                        + "return;"
                        + "}"
                        + "tr.children().eq(7).children().eq(0).val(newval);"
                        + "};"
                        + " pU.ps." + pName + ".stockadjchange2=function(ele)"
                        + "{"
                        + "var tr=$(ele).parent().parent();"
                        + " var finalval=ele.value;"
                        + "if(finalval=='') "
                        + "{"
                        + "tr.children().eq(5).children().eq(0).val('');"
                        + "tr.children().eq(7).children().eq(0).val('');"
                        + "return;"
                        + "}"
                        + " finalval=filter(finalval);"
                        + "var instock=filter(tr.children().eq(4).text());"
                        + "var adj=finalval-instock;"
                        + "var type=0;"
                        + "if(adj<0) {type=1; adj=adj*(-1); }"
                        + "tr.children().eq(5).children().eq(0).val(adj);"
                        + "tr.children().eq(6).children().eq(0).val(type);"
                        + "};"
                        + "   pU.ps." + pName + ".readSingleFile=function(evt) {\n"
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
                        + "pU.ps." + pName + ".loadstockfromstockidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  };\n"
                        + " pU.ps." + pName + ".loadstockfromstockidcsv=function(csvdata)"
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
                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)"
                        + "{"
                        + "var ele=$('input[stockid" + pName + "=S'+datac[0]+']'"
                        + " ,$('#" + pName + "SalesItems'));"
                        + "if(ele.length==0) "
                        + "ele=$('input[barcode" + pName + "='+datac[0]+']'"
                        + " ,$('#" + pName + "SalesItems'));"
                        + "if(ele.length>0){"
                        + "var ele2=ele.eq(0)[0];"
                        + "if(ele2){"
                        + "ele2.value=datac[1];"
                        + "pU.ps." + pName + ".stockadjchange2(ele2);"
                        + "}"
                        + "}"
                        + "}"
                        + "  }catch(exception){\n"
                        + "   }\n"
                        + "}\n"
                        + "};\n"
                        + "// Check for the various File API support.\n"
                        + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                        + "\t    document.getElementById('" + pName + "csvfileinput')"
                        + ".addEventListener('change', pU.ps." + pName + ".readSingleFile, false);\n"
                        + "} else {\n"
                        + "$('#" + pName + "csvfileinputlabel').remove();"
                        + "};\n"
                        + "</script>");
                // Required, limited to 250 characters, and pre-filled with today's date text; mode
                // 4 rejects a blank value.
                AppHelper.appendTextArea(sb, ss, "Remarks", "Stock Reconciliations/Adjustments on " + AppHelper.nowDateString(),
                        AppHelper.translate(ss, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});
                // Uses code 23, the same journal type that mode 4 passes to postJournal.
                AccountingReport.writeAccountPicker(sb, ss, dbc, pName, 23);
                AppHelper.writeStockScripts(sb, ss, pName);
                break;
            }
        }
        // Every mode ends here; the mode is passed along with the built content.
        AppHelper.writeOutput(req, res, dbc, ss, AppHelper.translate(ss, "Do Bulk Stock Adjustments"), sb, mode);
    }

    // Returns null for null. Otherwise it keeps only letters, digits, underscore and dollar sign,
    // using Character.isLetterOrDigit, which also accepts non-ASCII letters and digits. For
    // example, "a.b-c_1" becomes "abc_1", and an input of only symbols becomes "".
    private static String identifierChars(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // The same string labels SQL errors logged in mode 4.
        return "StockAdjBulk";
    }
}
