/*
 * Serves a bulk stock-adjustment screen for raw-material stock records, with a branch chosen by
 * rpMode. The default branch builds the entry form: warehouse and optional category pickers,
 * remarks, an account picker and client script. That script fetches rpMode=1 into a stockrecords
 * div, recomputes balances per row and can fill balances from a CSV file. Modes 1–3 return a paged
 * HTML table whose rows post parallel SUID[], Qty[] and Type[] arrays. Modes 4–5, which the form
 * posts, apply every row inside one database transaction (stock update, adjustment record,
 * journal, activity log, notification) before committing.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;
import app.web2.SqlQueries;

/**
 * Both URL patterns map here; the client-side changecallback requests the .jsp form with rpMode=1.
 */
@WebServlet(name = "RawM_StockAdjBulk", urlPatterns = { "/RawM_StockAdjBulk", "/RawM_StockAdjBulk.jsp" })
public class RawMaterialStockAdjBulkServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session) {
        // The session and module-access checks run before any branch, so every mode, including the
        // table fetch and the post, passes through them.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "233", true);
        AppHelper.checkModuleAccess2(request, session, db, "130,131", true);
        String scriptName = AppHelper.getScriptName(request);
        String reply = "";
        StringBuilder output = new StringBuilder();
        // Values 1–3 render the stock table, 4–5 apply adjustments, and any other value, including
        // an absent parameter that yields something outside 1–5, renders the entry form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String scriptname = AppHelper.getStringParam(request, "scriptname");
                // The name is reduced to letters, digits, underscore and dollar because it is
                // spliced into element ids and JavaScript member names such as
                // pU.ps.<name>.stockadjchange. For example, "inv-form 1" becomes "invform1".
                if (scriptname != null)
                    scriptname = scriptname.replaceAll("[^A-Za-z0-9_$]", "");
                int WareHouseID = AppHelper.getWarehouseIdParam(request, "WareHouseID");
                // CategoryID is read only when the raw request value is a non-null string;
                // otherwise it stays empty and the category filter below is skipped.
                String Category = AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID"))
                        ? AppHelper.getRequestParam(request, "CategoryID")
                        : "";
                String item = AppHelper.getRequestParam(request, "Material");
                String LocationID = AppHelper.locationFilterValue(request, session, db, "130");

                // Optional keys are added only when non-blank, while warehouse, enabled flag,
                // status and ordering are always set before buildRawmStocksQuery turns the map
                // into the query body.
                Map<String, String> filters = new HashMap<String, String>();
                if (AppHelper.isNotBlank(LocationID))
                    filters.put("LocationID", LocationID);
                if (AppHelper.isNotBlank(session.allowedLocations))
                    filters.put("LocationIDs", session.allowedLocations);
                if (AppHelper.isNotBlank(Category))
                    filters.put("CategoryID", Category);
                if (AppHelper.isNotBlank(item))
                    filters.put("Material", item);
                filters.put("WareHouseID", WareHouseID + "");
                filters.put("WareHouseEnabled", "1");
                filters.put("Status", "1");// Active
                filters.put("orderby", "1");
                // The pager supplies a hint placed right after SELECT and a limit clause appended
                // after the generated query, so the same query text can be handed to the page
                // navigation below.
                QueryInfo qin = AppHelper.createPager(request, session);
                String query = "SELECT " + qin.selectHint()
                        + SqlQueries.buildRawmStocksQuery(filters);
                query = query + " " + qin.limitClause;

                ResultSetWrapper rsrs = db.query(query);
                // The table id is the script name plus "SalesItems"; the CSV loader limits its
                // input lookups to this table.
                AppHelper.appendHtml(output,
                        "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" id=\""
                                + scriptname + "SalesItems" + "\">" + "<thead>" + "<tr>" + "<th>"
                                + AppHelper.translate(session, "Stock") + " ID" + "</th>" + "<th>"
                                + AppHelper.translate(session, session.getMaterialLabel()) + "</th>" + "<th >"
                                + AppHelper.translate(session, "Barcode") + "</th>"
                                + "<th title='Unit of Measure'>"
                                + AppHelper.translate(session, "UOM") + "</th>" + "<th>"
                                + AppHelper.translate(session, "Units In Stock") + "</th>" + "<th>"
                                + AppHelper.translate(session, "Adjustment") + "</th>" + "<th>"
                                + AppHelper.translate(session, "Type") + "</th>" + "<th>"
                                + AppHelper.translate(session, "Balance after adjustment") + "</th>" + "</tr>"
                                + "</thead>" + "<tbody>");

                // Column order is relied on by the client script, which reads cell 4 (units in
                // stock), 5 (quantity), 6 (type) and 7 (balance) by index. The hidden SUID[] input
                // posts the stock ID alongside Qty[] and Type[] at the same position. The balance
                // input carries barcode<name> and stockid<name>="S"+ID attributes that the CSV
                // loader matches. Type option 0 means add and 1 means subtract.
                while (rsrs.next()) {
                    AppHelper.appendHtml(output,
                            "<tr><td>" + rsrs.getString("ID") + "<input name='SUID[]' value='"
                                    + rsrs.getString("ID") + "' type='hidden'></td>" + "<td>"
                                    + AppHelper.escapeHtml(rsrs.getString("RawMaterial"))
                                    + "</td>"
                                    + "<td >" + AppHelper.escapeHtml(rsrs.getString("BarcodeG")) + "</td>" + "<td>"
                                    + AppHelper.escapeHtml(rsrs.getString("Measure")) + "</td>" + "<td>"
                                    + AppHelper.formatQuantity(rsrs.getDoubleValue("UnitsInStock"))
                                    + "</td>"
                                    + "<td><input name='Qty[]' class=\"inlineeditor inlineeditor2 qtyentry\" onchange=\"pU.ps."
                                    + scriptname + ".stockadjchange(this)\" "
                                    + "onkeypress=\"doonenter(event,function(){})\" ></td>"
                                    + "<td><select name='Type[]' onchange=\"pU.ps."
                                    + scriptname + ".stockadjchange(this)\" >"
                                    + "<option value='0'>" + AppHelper.translate(session, "Add")
                                    + "</option><option value='1'>"
                                    + AppHelper.translate(session, "Subtract")
                                    + "</option></select></td>"
                                    + "<td><input barcode"
                                    + scriptname + "='" + AppHelper.escapeHtml(rsrs.getString("BarcodeG")) + "' stockid"
                                    + scriptname + "='"
                                    + "S" + rsrs.getString("ID") + "' class=\"inlineeditor inlineeditor2\" "
                                    + "onchange=\"pU.ps." + scriptname
                                    + ".stockadjchange2(this)\" onkeypress=\"doonenter(event,function(){})\" ></td>"
                                    +
                                    "</tr>");

                }

                AppHelper.appendHtml(output, "</tbody></table></div>");
                rsrs.refreshRows();
                // Page links call changecallback with extra URL parameters, so paging reloads the
                // table through the same fetch path as a warehouse change.
                AppHelper.appendHtml(output, AppHelper.buildPageNavHtml(session, db, qin, query,
                        "pU.ps." + scriptname + ".changecallback"));
                // The CSV upload block starts hidden in the form and is shown only once a stock
                // table has been delivered.
                AppHelper.appendHtml(output,
                        "<script> $('#" + scriptname + "csvfileinputlabel').show();" +
                                "</script>");

                break;
            }
            case 4:
            case 5: {

                // contentBuffer stays empty unless every step succeeds; it is still appended as
                // the reply after a failure.
                StringBuilder contentBuffer = new StringBuilder();

                try {
                    // The CSRF check is the first step inside the try, so a rejected token becomes
                    // a footer message through the generic catch.
                    AppHelper.checkCsrfToken(request, db, session);

                    // A zero warehouse ID or blank remarks aborts before any stock row is read or
                    // the transaction begins.
                    int wareHouseId = AppHelper.getWarehouseIdParam(request, "WareHouseID");
                    if (wareHouseId == 0)
                        throw new ConnectionException("No " + session.getWareHouseLabel() + " Specified");
                    String mRemarks = AppHelper.getTextParam(request, "Remarks");
                    if (AppHelper.isBlank(mRemarks))
                        throw new ConnectionException("Remarks not provided");

                    int updated = 0;
                    // The three arrays are indexed together by row position. The form's Validate
                    // hook deletes rows with an empty or zero quantity before posting, which
                    // removes all three inputs of a row together.
                    String[] stock_ids = AppHelper.getParamValues(request, "SUID[]");
                    String[] quantities = AppHelper.getParamValues(request, "Qty[]");
                    String[] types = AppHelper.getParamValues(request, "Type[]");

                    if (stock_ids == null || stock_ids.length <= 0) {
                        throw new ConnectionException("No stock record provided");
                    }

                    // The transaction opens only after request-level validation. Any exception
                    // thrown inside the loop skips the commitSafely call further down.
                    db.beginTransaction();

                    for (int i = 0; i < stock_ids.length; i++) {

                        // tempadj is the signed change applied to the stock. For example, quantity
                        // 5 with type 1 gives -5, and with type 0 gives +5.
                        int stockId = AppHelper.parseIntStripped(stock_ids[i]);
                        int type = AppHelper.parseIntStripped(types[i]);
                        double adjustmentUnits = AppHelper.parseDoubleSafe(quantities[i]);
                        double tempadj = adjustmentUnits;
                        if (type == 1) {
                            tempadj = tempadj * -1;
                        }

                        // A zero stock ID aborts the whole batch, while a row with a zero or
                        // negative quantity is silently skipped. The ID check comes first, so a
                        // bad ID fails even when its quantity is empty.
                        if (stockId == 0)
                            throw new ConnectionException("Stock Record Not Found");
                        if (adjustmentUnits <= 0)
                            continue;

                        // The stock row is re-read by ID. Without permission 130 the query is also
                        // restricted to the user's own location, so a record elsewhere ends in
                        // "not found".
                        Map<String, String> filters = new HashMap<String, String>();
                        filters.put("StockID", stockId + "");
                        if (!session.hasPermission(130))
                            filters.put("LocationID", session.getLocationId() + "");

                        String Query = "SELECT " + SqlQueries.buildRawmStocksQuery(filters);

                        ResultSetWrapper rs = db.query(Query);
                        if (!rs.next()) {
                            throw new ConnectionException("The Specified Stock Record Not Found");
                        }

                        // Only subtractions are checked, against the freshly read balance. With 3
                        // in stock, subtracting 5 gives -2 and throws, while subtracting 3 leaves
                        // 0 and is allowed.
                        if (tempadj < 0
                                && (rs.getDoubleValue("UnitsInStock") - adjustmentUnits) < 0) { // not to go beyond 0(zero)

                            throw new ConnectionException(
                                    "The Specified Stock does not have up to the specified Quantity:"
                                            + adjustmentUnits + " for reduction. It has: "
                                            + rs.getString("UnitsInStock")
                                            + " Units");
                        }

                        // The update adds the signed delta to the stored value rather than writing
                        // a computed total. The parentheses keep a negative delta valid, as in
                        // +(-5.0).
                        db.executeUpdate(
                                "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+(" + tempadj + ") " +
                                        " WHERE `ID` ="
                                        + stockId
                                        + " ");

                        // The adjustment record stores the unsigned quantity with its type, and
                        // the balance read before this update. Its ID comes from
                        // seq_next_val('stocks_adj'). Remarks pass through escapeSqlLiteral
                        // because they are free text placed between quotes.
                        db.executeUpdate(
                                "INSERT INTO `stocks_adj_rawm` set `ID` =seq_next_val('stocks_adj')"
                                        + ",`StockID`= '" + stockId + "'" +
                                        ",`Type`= '" + type + "'" +
                                        ",`DateTime`=UTC_TIMESTAMP() " +
                                        ",`DateTime_`=UTC_TIMESTAMP() " +
                                        ",`Qty`= '" + adjustmentUnits + "'" +
                                        ",`Remarks`= '" + escapeSqlLiteral(mRemarks) + "'" + ",`UserID`='"
                                        + session.getUserId() + "'"
                                        + ",`UnitsInStock`= '" + rs.getDoubleValue("UnitsInStock") + "'");

                        // The sequence ID of the new adjustment record becomes the journal
                        // reference and appears in the journal description.
                        int insertid = db.getLastSequenceInsertId();

                        // Only applied rows are counted; skipped rows leave the counter unchanged.
                        updated += 1;// check any update happened

                        // Subtractions post a positive amount and additions a negative one,
                        // computed as quantity × unit cost × conversion rate. For example, adding
                        // 4 units at cost 2.5 and rate 1 gives -10, and subtracting them gives
                        // +10. Code 36 matches the account picker written on the form.
                        double unitcostpercent = (type == 1 ? 1 : -1) * adjustmentUnits
                                * rs.getDoubleValue("UnitCostPrice")
                                * rs.getDoubleValue("ToGCRate");

                        AccountingReport.postJournal(request, db, session, insertid, 36, unitcostpercent,
                                AppHelper.getCurrentDate(),
                                AppHelper.translateText(session, session.getMaterialLabel() + " "
                                        + "Stock Adjustment") + " "
                                        + AppHelper.translateText(session, "with") + " ID:" + insertid
                                        + " Qty:" + tempadj
                                        + " on Stock-ID:" + stockId + "");

                        // The message uses the signed delta, the material name and the stock ID,
                        // and the same text feeds both the activity log and notification type 40.
                        String log = session.getMaterialLabel() + " "
                                + AppHelper.translateText(session, "Stock") + " "
                                + AppHelper.translateText(session, "Adjustment") + " "
                                + AppHelper.translateText(session, "of") + " " + tempadj + " "
                                + AppHelper.translateText(session, "Units") + " "
                                + AppHelper.translateText(session, "of") + " :"
                                + rs.getString("RawMaterial") + " "
                                + AppHelper.translateText(session, "from") + " "
                                + AppHelper.translateText(session, "Stock") + " "
                                + AppHelper.translateText(session, "Record") + ":"
                                + stockId;

                        AppHelper.logActivity(request, session, db,
                                log);

                        // queue a notification about the stock adjustment
                        AppHelper.sendNotification(session, db, 40, log);

                        rs.refreshRows();

                    } // For

                    // If every row was skipped for having no positive quantity, the batch fails
                    // here and commit is never reached.
                    if (updated == 0)
                        throw new ConnectionException("No stock record was adjusted check your entries");

                    AppHelper.recordFormSubmission(request, db, session);

                    // commitSafely reports failure by returning false; the database's last errors
                    // then become the message shown in the footer.
                    if (!db.commitSafely())
                        throw new ConnectionException(db.getLastErrors());

                    // The success header is set only after a successful commit, and
                    // writeStockUnits then fills the reply buffer.
                    session.setHeaderBuffer("Bulk " + session.getMaterialLabel()
                            + " "
                            + "Stock Adjustment Done ");

                    AppHelper.writeStockUnits(db, session, request, contentBuffer);
                } // try
                catch (SQLException ex) {
                    // SQL errors are logged with the last executed query under the servlet info
                    // name, and no footer message is set for them.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    // Validation failures thrown as ConnectionException land here, so their text
                    // is shown to the user and stored as the database error message.
                    session.setFooterBuffer(ex.getMessage());
                    db.setErrorMessage(ex.getMessage());
                }
                AppHelper.appendReply(output, session, contentBuffer.toString());
                break;
            }
            default: {

                // The form posts with rpMode=4. It registers resetform to clear the table and hide
                // the CSV block after a post, and Validate, which drops rows whose quantity is
                // empty or "0" so they are not submitted.
                AppHelper.appendHiddenParams(output, session, scriptName,
                        new String[] {
                                "rpMode", "4",
                                "onpostformreset", "pU.ps." + (scriptName) + ".resetform",
                                "validator", "pU.ps." + (scriptName) + ".Validate"
                        });

                // The setting that shows the category picker also decides whether changecallback
                // adds CategoryID to the fetch URL.
                if (session.getSettingInt("UseProductsAttributes") == 1) {

                    AppHelper.appendPicker(output, session, "prodcategorypicker", "CategoryID",
                            AppHelper.translate(session,
                                    session.getItemCategoryLabel()),
                            new String[] { "onchangecallback", "pU.ps." + (scriptName) + ".changecallback();",
                                    "id", scriptName + "CategoryID" });
                }
                AppHelper.appendTextInput(output, session, "Material", "",
                        session.getMaterialLabel());

                // Changing the warehouse triggers changecallback; the callback returns early while
                // no warehouse is selected.
                AppHelper.appendPicker(output, session, "warehousepicker",
                        "WareHouseID", "",
                        AppHelper.translate(session, session.getWareHouseLabel()), true, true, "",
                        new String[] { "onchangecallback", "pU.ps." + (scriptName) + ".changecallback();",
                                "id", scriptName + "WareHouseID" });

                // changecallback shows a loading text, builds RawM_StockAdjBulk.jsp?rpMode=1 with
                // the script name and warehouse, adds the category when enabled and any extra
                // paging parameters, then loads the result into the stockrecords div.
                AppHelper.appendHtml(output,
                        "<script> \t  " +
                                "pU.ps." + scriptName + ".changecallback=function(addurlparameters)\n" +
                                "{\n" +

                                "if($$$('" + scriptName + "WareHouseID')=='') return;"
                                + "$('#" + scriptName
                                + "stockrecords').html('...Loading stock records in specified "
                                + session.getWareHouseLabel() + "');" +
                                "var url_='RawM_StockAdjBulk.jsp?rpMode=1&scriptname=" + scriptName
                                + "&WareHouseID='+$$$('" + scriptName + "WareHouseID');" +
                                (session.getSettingInt("UseProductsAttributes") == 1 ? "url_+='&CategoryID='+$$$('"
                                        + scriptName
                                        + "CategoryID');" : "")
                                +
                                "if(addurlparameters) url_+=addurlparameters;" +
                                "pU.geturldata(url_,'" + scriptName + "stockrecords');" +
                                "  };\n" +

                                "</script>");

                AppHelper.appendHtml(output,
                        "<hr class=\"clear\" width=\"100%\" /><div id=\"" + scriptName + "stockrecords\"> "
                                + "</div>");
                // The CSV block stays hidden until the stock table's own script shows it, and it
                // is removed entirely when the browser lacks the File API.
                AppHelper.appendHtml(output, "<div id=\"" + scriptName + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                AppHelper.appendHtml(output,
                        "<div class=\"form-group no-margin-bottom\">"
                                + AppHelper.translate(session,
                                        "Load Stock Balances from a CSV( Stock-ID|Barcode, Balance ) file")
                        + "</div>");
                // Each CSV line is split on commas. The first space and the first double quote are
                // removed from each of the first two fields, because JavaScript string replace
                // changes only the first match. A line is used only when the first field is
                // greater than 0 and the second is at least 0. The first field is matched against
                // the stockid attribute ("S"+value) and then against the barcode. The matched
                // balance input gets the second field and goes through stockadjchange2, and errors
                // on any line are ignored.
                AppHelper.appendHtml(output,
                        "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\"" + scriptName
                                + "csvfileinput\" />"
                                + "</div>");
                AppHelper.appendHtml(output, "</div>");
                // stockadjchange sets balance = stock + signed quantity. For example, with 10 in
                // stock, subtracting 4 gives 6, while subtracting 12 gives -2, which alerts and
                // clears the inputs. stockadjchange2 works the other way, from a typed balance
                // back to quantity and type. For example, a balance of 7 from 10 gives quantity 3
                // with type 1, and a balance of 15 gives quantity 5 with type 0. An empty balance
                // clears the quantity.
                AppHelper.appendHtml(output,
                        "<script> \t  " +
                                "pU.ps." + scriptName + ".Validate=function()\n" +
                                "{\n" +
                                // drop rows whose quantity is empty or 0
                                "$('#" + scriptName +
                                "stockrecords table.advtablesorter input.qtyentry').each(function(){if($(this).val()=='' || $(this).val()=='0' )$(this).parent().parent().remove()});\n"
                                +
                                " return true;" +
                                "};\n" +
                                " pU.ps." + scriptName + ".resetform=function()\n" +
                                "{\n" +
                                "\t$(\"#" + scriptName + "stockrecords\").empty();\n" +
                                "\t$(\"#" + scriptName + "csvfileinputlabel\").hide();\n" +
                                "};\n" +
                                " pU.ps." + scriptName + ".stockadjchange=function(ele)" +
                                "{" +
                                "var tr=$(ele).parent().parent();" +
                                "var instock=filter(tr.children().eq(4).text());" +
                                "var adj=filter(tr.children().eq(5).children().eq(0).val());" +
                                "if(adj==0) " +
                                "{" +
                                "tr.children().eq(5).children().eq(0).val('');" +
                                "tr.children().eq(7).children().eq(0).val('');" +
                                "return;" +
                                "}" +
                                "var type=tr.children().eq(6).children().eq(0).val();" +
                                "if(type==1) adj=adj*(-1); " +
                                " var newval=instock+adj;" +
                                "if(newval<0) {" +
                                "alert('Adjusting qty '+adj+' will make the balance to be less than 0') ;" +
                                "tr.children().eq(5).children().eq(0).val('');" +
                                "tr.children().eq(7).children().eq(0).val('');" +
                                "return;" +
                                "}" +
                                "tr.children().eq(7).children().eq(0).val(newval);" +
                                "};" +

                                " pU.ps." + scriptName + ".stockadjchange2=function(ele)" +
                                "{" +
                                "var tr=$(ele).parent().parent();" +
                                " var finalval=ele.value;" +
                                "if(finalval=='') " +
                                "{" +
                                "tr.children().eq(5).children().eq(0).val('');" +
                                "tr.children().eq(7).children().eq(0).val('');" +
                                "return;" +
                                "}" +
                                " finalval=filter(finalval);" +
                                "var instock=filter(tr.children().eq(4).text());" +
                                "var adj=finalval-instock;" +
                                "var type=0;" +
                                "if(adj<0) {type=1; adj=adj*(-1); }" +
                                "tr.children().eq(5).children().eq(0).val(adj);" +
                                "tr.children().eq(6).children().eq(0).val(type);" +

                                "};" +

                                "   pU.ps." + scriptName + ".readSingleFile=function(evt) {\n" +
                                "    //Retrieve the first (and only!) File from the FileList object\n" +
                                "    var f = evt.target.files[0]; \n" +
                                "\tif (!f) {\n" +
                                "        alert(\"Failed to load file\");\n" +
                                "    } " +
                                "else \n" +
                                "   {\n" +
                                "      var r = new FileReader();\n" +
                                "      r.onload = function(e) { \n" +
                                "\t      var contents = e.target.result;\n" +
                                "pU.ps." + scriptName + ".loadstockfromstockidcsv(contents);\n" +
                                "      }\n" +
                                "     r.readAsText(f);\n" +
                                "    } \n" +
                                "  };\n" +

                                " pU.ps." + scriptName + ".loadstockfromstockidcsv=function(csvdata)" +
                                "{\n" +
                                "var   datarow=csvdata.split('\\n');\n" +
                                "var  tlen=datarow.length;\n" +

                                " var i=0;\n" +
                                "for(i=0;i<tlen;i++)\n" +
                                "{\n" +
                                "   try{\n" +
                                "if (datarow[i]=='') continue;" +
                                "      var datac=datarow[i].split(',');\n" +
                                "datac[0]=datac[0].replace(' ','');\n" +
                                "datac[0]=datac[0].replace('\"','');\n" +
                                "datac[1]=datac[1].replace(' ','');\n" +
                                "datac[1]=datac[1].replace('\"','');\n" +
                                "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)" +
                                "{" +
                                "var ele=$('input[stockid" + scriptName + "=S'+datac[0]+']'" + " ,$('#" + scriptName
                                + "SalesItems'));" +
                                "if(ele.length==0) " +
                                "ele=$('input[barcode" + scriptName + "='+datac[0]+']'" + " ,$('#" + scriptName
                                + "SalesItems'));" +
                                "if(ele.length>0){" +
                                "var ele2=ele.eq(0)[0];" +
                                "if(ele2){" +
                                "ele2.value=datac[1];" +
                                "pU.ps." + scriptName + ".stockadjchange2(ele2);" +
                                "}" +
                                "}" +
                                "}" +
                                "  }catch(exception){\n" +
                                "   }\n" +
                                "}\n" +
                                "};\n" +
                                "" +
                                "// Check for the various File API support.\n" +
                                "if (window.File && window.FileReader && window.FileList && window.Blob) {\n" +

                                "\t    document.getElementById('" + scriptName
                                + "csvfileinput').addEventListener('change', pU.ps." + scriptName
                                + ".readSingleFile, false);\n" +
                                "} else {\n" +
                                "$('#" + scriptName + "csvfileinputlabel').remove();" +
                                "};\n" +
                                "</script>");

                // The remarks field is prefilled with the current date and limited to 250
                // characters; the server still rejects blank remarks.
                AppHelper.appendTextAreaField(output, session, "Remarks",
                        "Stock Reconciliations/Adjustments on " + AppHelper.getCurrentDate(),
                        AppHelper.translate(session, "Remarks"), null,
                        true, new String[] { "rows", "2", "maxlength", "250" });

                // The same code 36 is passed to the journal posting for each adjusted row.
                AccountingReport.writeAccountPicker(output, session, db, scriptName, 36);

                AppHelper.defaultDataEntryFormFooter(output, session, scriptName);
            }
        }

        // rpMode is passed so writeOutput can tell the table fetch and post replies apart from a
        // full form page.
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translate(session, "Do Bulk " + session.getMaterialLabel() + "-Stock Adjustments"),
                output, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This name labels SQL errors logged by the post branch.
        return "RawM_StockAdjBulk";
    }

    // The text is quoted for an SQL string literal: a single quote is doubled, while backslash,
    // double quote, NUL, newline, carriage return and Ctrl-Z get backslash escapes. Null becomes
    // an empty string. For example, O'Neil\ becomes O''Neil\\.
    private static String escapeSqlLiteral(String value) {
        if (value == null)
            return "";
        // The extra 16 characters of capacity leave room for escapes so that typical text needs no
        // reallocation.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\0': sb.append("\\0"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u001A': sb.append("\\Z"); break;
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("''"); break;
                case '"': sb.append("\\\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


}
