/*
 * Renders and saves a swap form that combines a stock intake of items brought in with a sales
 * invoice for items purchased. With no save mode, renderPage builds the form in two parts. The
 * intake half is made of the *_intake elements and pU.ps.<scriptName> cart functions written here.
 * The invoice half comes from inherited writer methods. On save, the same request runs through the
 * stock intake registration servlet first and then through the sales invoice writer, with a
 * CalledFromAnotherModule request attribute raised around each call. On the client, Validateswap
 * runs the intake check before the invoice check and packs the intake cart into hidden fields
 * before the form posts.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.stock.StockIntakeRegServlet;
import app.web2.AppHelper;
import app.web2.CapturingResponse;
import app.session.SessionSettings;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the servlet path and the .jsp path map here, and the generated form posts back to the .jsp
 * path with rpMode 4. The form-building helpers are protected, so a subclass can replace one
 * section and keep the rest of the layout.
 */
@WebServlet(name = "Sales_InvoiceWriteSwap", urlPatterns = {"/Sales_InvoiceWriteSwap", "/Sales_InvoiceWriteSwap.jsp"})
public class SalesInvoiceWriteSwapServlet extends InvoiceWriteBase{

    // Session and module access are checked first. rpMode then picks the work: the default case
    // builds the form, 4 and 5 save, and 1 to 3 add nothing. Whatever the case left in builder is
    // always passed to writeOutput at the end.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
    // These checks run before any query or dispatch, so a failed check stops the intake and
    // invoice registration as well as the form. The module code 274 is passed as given.
    AppHelper.checkSession(request, response, settings, db);
    AppHelper.checkModuleAccess(request, settings, db, "274",true);

    // scriptName is the prefix of every element id and the key of the JavaScript namespace
    // pU.ps.<scriptName>. The server-side HTML and the generated scripts must use it the same way,
    // or lookups by id fail.
    String scriptName = AppHelper.getScriptName(request);
    String Tosend = "";
    StringBuilder builder = new StringBuilder();
    int rpMode = AppHelper.getIntParam(request, "rpMode");
    // Modes 1 to 3 leave builder empty, so writeOutput still runs but receives no content.
    switch (rpMode) {
        case 1:            
        case 2:            
        case 3:    
            {
                break;
            }
        // Modes 4 and 5 run the same path. The intake registration and the invoice writer sit in
        // one try, so an exception from the date lookup or the intake dispatch skips the invoice
        // writer entirely.
        case 4:
        case 5:
            try {//add
                // This throw is never taken. It makes the try block able to throw SQLException as
                // far as the compiler is concerned, which keeps the SQLException handler below
                // legal Java.
                if (false) throw new SQLException();
                // sdate only feeds the intake's DatePurchased attribute. It stays today's date
                // unless the date check below replaces it.
                String sdate =AppHelper.currentDate();//not managed
                // A custom date is looked at only when the session holds access 151 and TransDate
                // is non-blank. This is the same access check that decides whether
                // renderTransactionInfo shows the date field at all.
                if(settings.isAccessAllowed(151) && AppHelper.isNotBlank(AppHelper.getRequestValue(request, "TransDate")))//validate date
                {          
                    // The parsed date is quoted and escaped before it is spliced into the query
                    // text, because the query is built by string concatenation.
                    String sqldate=quoteSqlString(AppHelper.getRequestDate(request,settings, "TransDate"));                       
                    // DATEDIFF(UTC_DATE(), d) counts days from d up to the database's UTC date,
                    // and Date(d) strips any time part. Both come back in one row.
                    ResultSetWrapper rs=db.query("select DATEDIFF(UTC_DATE(),"+sqldate+") as `Diff` , Date("+sqldate+") as `TransDate`");
                    // If no row comes back, the ConnectionException is caught by the generic
                    // handler. Its message goes to the footer, and neither the intake nor the
                    // invoice is written.
                    if(!rs.next()) throw new ConnectionException("Date Difference  record not found");

                    // For example, a TransDate two days before today gives Diff 2, so the stripped
                    // date is used. A date of today or later gives Diff 0 or less, so sdate stays
                    // the current date.
                    if(rs.getInt("Diff")>0) //use the given date only if it lies before today
                        sdate=rs.getString("TransDate");

                    rs.refreshRows();
                }     
                    // These attributes tell the intake servlet that another module is calling it.
                    // They also supply its notes text ("Swap " plus the invoice label), the
                    // purchase date and a fromswap marker of "1".
                    AppHelper.logDebug(settings,(Object) "calling Stock Intake register");            
                    request.setAttribute("CalledFromAnotherModule",true);
                    request.setAttribute("ANotes","Swap "+settings.getInvoiceLabel());
                    request.setAttribute("DatePurchased",sdate);
                    request.setAttribute("fromswap","1");
                    // The intake servlet writes into a separate CapturingResponse instead of the
                    // real response. Only the invoice writer that follows, together with this
                    // servlet's own output, writes to the real response.
                    dispatchQuietly(request,new CapturingResponse(),db,settings,"/StockIntakeReg.jsp",StockIntakeRegServlet.class); 
                    // The flag is cleared after the intake call so the next step starts from false
                    // before setting it again.
                    request.setAttribute("CalledFromAnotherModule",false);
                     AppHelper.logDebug(settings,(Object) "fnished Stock Intake register");
                    
                AppHelper.logDebug(settings,(Object) "calling invoice writer");
                    request.setAttribute("CalledFromAnotherModule",true);                
                // The invoice writer gets the same request, response, connection and settings,
                // with CalledFromAnotherModule true for the length of the call. A fresh instance
                // is created for each save.
                SalesInvoiceWriteServlet.class.newInstance().renderPage(request,response,db,settings); 
                    request.setAttribute("CalledFromAnotherModule",false);               
                AppHelper.logDebug(settings,(Object) "fnished invoice writer");

            } catch (SQLException e) {
                // SQL failures are logged with the last query run on this connection, and the
                // servlet info string is used as the source name.
                AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, this.getServletInfo());
            } catch (Exception ex) {
                // Any other failure, including the ConnectionException above, only places its
                // message in the footer buffer. The request still ends normally.
                settings.setFooterBuffer(ex.getMessage());
            }
            // The reply is appended whether the save succeeded or failed, so the footer message
            // from either handler reaches the client.
            AppHelper.appendReply(builder, settings, null);
            break;
        default: 
            {
                 // The form carries rpMode=4 as a hidden value and names its client hooks by
                 // pU.ps.<scriptName> paths. Validateswap and resetformswap are generated by
                 // renderCartScript, so their names must stay in step with that method.
                 AppHelper.dataEntryFormOpen(builder, settings, scriptName, new String[]{"rpMode","4",
                    "onpostformreset","pU.ps."+scriptName+".resetformswap",
                    "action","Sales_InvoiceWriteSwap.jsp",
                    "validator","pU.ps."+scriptName+".Validateswap",
                    "confirmmessage","pU.ps."+scriptName+".confirmmessage",
                    "printpophandler","pU.ps."+scriptName+".callprint"});
                
                // isInvoice is true on every call to the inherited writers, so the purchased-items
                // half is always written as an invoice.
                boolean isInvoice=true;   
                // A small-screen session gets a three-pane accordion: transaction info, items brought
                // and items purchased, with only the first pane open. Otherwise the same sections
                // are laid out flat. Both layouts must keep the same element ids, because the
                // scripts look them up by id.
                if(settings.smallScreen)
                       { 
                        // The first pane is written with "collapse in" and aria-expanded true, so
                        // it starts open. The other two panes start collapsed.
                        AppHelper.appendString(builder,
                                "<div class=\"panel-group\" id=\""+scriptName+"accordion\" role=\"tablist\" aria-multiselectable=\"true\">" +
                                    "<div class=\"panel panel-default\">" +
                                        "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptName+"headingOne\">" +
                                            "<h4 class=\"panel-title\">" +
                                                "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptName+"accordion\" href=\"#"+scriptName+"collapseOne\" aria-expanded=\"true\" aria-controls=\""+scriptName+"collapseOne\">" +
                                               "          "+AppHelper.translate(settings, "Transaction Info")+
                                                "</a>" +
                                            "</h4>" +
                                        "    </div>" +
                                        "    <div id=\""+scriptName+"collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\""+scriptName+"headingOne\">" +
                                            "<div class=\"panel-body\">" +
                                        "");                                      
                        // Transaction info is the same block in both layouts. Only the wrapping
                        // markup differs.
                        renderTransactionInfo(request, builder, settings, db, scriptName);                         
                            // This closes the body of pane one and opens the collapsed "Items
                            // Brought" pane.
                            AppHelper.appendString(builder,//shrink first pane
                                        "</div>" +
                                    "    </div>" +
                                "</div>" +
                                "<div class=\"panel panel-default\">" +
                                    "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptName+"headingTwo\">" +
                                        "<h4 class=\"panel-title\">" +
                                            "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptName+"accordion\" href=\"#"+scriptName+"collapseTwo\" aria-expanded=\"false\" aria-controls=\""+scriptName+"collapseTwo\">" +
                                             "          "+AppHelper.translate(settings, "Items Brought")+
                                            "</a>" +
                                        "</h4>" +
                                    "    </div>" +
                                    "    <div id=\""+scriptName+"collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptName+"headingTwo\">" +
                                        "<div class=\"panel-body\">" +
                            "");
                    //rerender scanner and goods brought
                    renderItemsTable(request, builder, settings, db, scriptName);
                    AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");
                    // In the small-screen layout the intake scanner, warehouse picker and
                    // goods-brought total are stacked in one column. The wide layout splits them
                    // into two half-width columns.
                    renderBarcodeInput(request, builder, settings, db, scriptName);                                                       
                    renderFieldGroup(request, builder, settings, db, scriptName);
                    renderGoodsBroughtTotal(request, builder, settings, db, scriptName);
                            // This closes pane two and opens the collapsed "Items Purchased" pane,
                            // whose body holds the invoice cart.
                            AppHelper.appendString(builder,//shrink second pane
                                        "</div>" +
                                    "    </div>" +
                                "</div>"+
                                "<div class=\"panel panel-default\" >" +
                                    "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptName+"headingThree\">" +
                                        "<h4 class=\"panel-title\">" +
                                            "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptName+"accordion\" href=\"#"+scriptName+"collapseThree\" aria-expanded=\"false\" aria-controls=\""+scriptName+"collapseThree\">" +
                                             "          "+AppHelper.translate(settings, "Items Purchased" )+
                                            "</a>" +
                                        "</h4>" +
                                    "    </div>" +
                                    "    <div id=\""+scriptName+"collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptName+"headingThree\">" +
                                        "<div class=\"panel-body padding-lr-20\">" +
                          "");                            
                
                            // The invoice cart, barcode entry and totals are inherited writers.
                            // Their elements must not share ids with the *_intake elements of the
                            // intake cart.
                            writeCartItems(request, builder,settings, db, scriptName,isInvoice);
                            AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");
                            AppHelper.appendString(builder,"<div class=\"col-xs-6\" >");
                                writeBarcodeEntry(request, builder,settings, db, scriptName,isInvoice);
                                    AppHelper.addFieldWithOptions(builder,settings, db, scriptName, AppHelper.translate(settings, "Fund"),"23","39");
                                    
                                
                                // Notes is limited to 250 characters and gets the id
                                // scriptName+Notes. The wide layout writes an identical textarea,
                                // so scripts find it under the same id.
                                AppHelper.appendTextArea(builder, settings, "Notes", "", AppHelper.translate(settings, "Notes"), null, false,
                                new String[] { "maxlength", "250", "rows", "1", "id",scriptName+ "Notes" });

                                
                            AppHelper.appendString(builder,"</div>");
                        AppHelper.appendString(builder,"<div class=\"col-xs-6\" >");
                            // The invoice totals go in the right half-column, beside the barcode
                            // entry, fund and notes on the left.
                            writeTotalsSection(request,builder,settings,db,scriptName,isInvoice,true);
                        AppHelper.appendString(builder,"</div>");
                    // These four closing tags end the pane-three body and the accordion opened
                    // above.
                    AppHelper.appendString(builder,"</div>" +
                                    "    </div>" +
                                "</div>"+
                                "</div>" +
                              "");                
                }
                else{
                        //rerender scanner and goods brought
                        renderTransactionInfo(request, builder, settings, db, scriptName);
                        AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");   
                        AppHelper.appendString(builder,"<h3 >Items Brought</h3>");
                        renderItemsTable(request, builder, settings, db, scriptName);                                             
                        AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");
                        // In the wide layout the scanner and warehouse picker share the left half,
                        // and the goods-brought total takes the right half.
                        AppHelper.appendString(builder,"<div class=\"col-sm-6 padding-lr-20\" >");
                            renderBarcodeInput(request, builder, settings, db, scriptName);                                                       
                            renderFieldGroup(request, builder, settings, db, scriptName);
                        AppHelper.appendString(builder,"</div>");
                        AppHelper.appendString(builder,"<div class=\"col-sm-6 padding-lr-20\" >");
                            renderGoodsBroughtTotal(request, builder, settings, db, scriptName);
                        AppHelper.appendString(builder,"</div>");
                        AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");
                        AppHelper.appendString(builder,"<h3 >Items Purchased</h3>");

                        writeCartItems(request, builder,settings, db, scriptName,isInvoice);
                        AppHelper.appendString(builder,"<hr class=\"clear\" width=\"100%\"/>");
                        AppHelper.appendString(builder,"<div class=\"col-xs-6\" >");
                            writeBarcodeEntry(request, builder,settings, db, scriptName,isInvoice);
                                AppHelper.addFieldWithOptions(builder,settings, db, scriptName, AppHelper.translate(settings, "Fund"),"23","39");
                            
                             AppHelper.appendTextArea(builder, settings, "Notes", "", AppHelper.translate(settings, "Notes"), null, false,
                            new String[] { "maxlength", "250", "rows", "1", "id",scriptName+ "Notes" });
                            
                            
                        AppHelper.appendString(builder,"</div>");
                        AppHelper.appendString(builder,"<div class=\"col-xs-6\" >");
                            writeTotalsSection(request,builder,settings,db,scriptName,isInvoice,true);
                        AppHelper.appendString(builder,"</div>");
                   }
                    // The scripts are appended after all form markup, so the trailing
                    // addcartrow_intake() call in the intake script finds the intake table by id
                    // when the script runs. The invoice scripts follow, which supply the Validate
                    // and resetform functions that Validateswap and resetformswap call.
                    renderCartScript(request, builder, settings, db, scriptName);                                      
                    writeInvoiceScripts(request, builder, settings, db, scriptName,isInvoice);
                    writeCartScripts(request, builder, settings, db, scriptName,isInvoice,true);

                    AppHelper.dataEntryFormDefaultControls(builder, settings, scriptName);
                   
                break;
            }
           } //end switch
        // Every mode ends here, including the empty modes 1 to 3 and a failed save. The page title
        // is "Register Stock-" plus the intake label, each part translated.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Register") + " " + AppHelper.translate(settings, "Stock-"+settings.getIntakeLabel()+""), builder, rpMode);

    }
    
    // Builds the intake barcode or product-ID row. Pressing Enter in the search box or clicking
    // "+" calls selectsearchstockid_intake with the search input and the quantity input, and the
    // scan icon fills the search box through scanbrowser. The quantity starts at 1 when the
    // BarcodeScanner setting is 1, otherwise it starts blank.
    protected void renderBarcodeInput(HttpServletRequest request, StringBuilder builder,SessionSettings settings, DbConnector db, String scriptName ) {
        AppHelper.writeFormGroup(builder, settings, AppHelper.translate(settings, "Barcode")+ " / " + settings.getProductLabel()+"-ID"
                                               , "<div class=\"input-group\" >"+
                                    "     <input size=\"6\"  type=\"text\" id=\""+scriptName+"SearchStockID_intake\"   onkeypress=\"doonenter(event,function(){pU.ps."+scriptName+".selectsearchstockid_intake($$('"+scriptName+"SearchStockID_intake'),$$('"+scriptName+"Qtyf')); return false;})\" />"+
                                                    "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+scriptName+"SearchStockID_intake')\"/>"+                                  
                                    "     "+AppHelper.translate(settings, "Qty")+": <input size=\"5\"  type=\"text\" id=\""+scriptName+"Qtyf\" value=\""+(settings.getSettingInt("BarcodeScanner")==1 ? "1":"")+"\" class=\"numeric\"  />"+
                                    "<input type=\"button\"   value=\"+\" title=\""+AppHelper.translate(settings, "Add to cart")+"\"  onclick=\"pU.ps."+scriptName+".selectsearchstockid_intake($$('"+scriptName+"SearchStockID_intake'),$$('"+scriptName+"Qtyf')); return false;\"/>"+
                                    "</div>");
        
        
    }    

    // Builds the left column with the customer and supplier pickers, and the right column with the
    // optional date, currency and amount fields. The supplier element's id, scriptName+SupplierID,
    // is the one Validate_intake checks before any save.
    protected void renderTransactionInfo(HttpServletRequest request, StringBuilder builder,SessionSettings settings, DbConnector db, String scriptName ) {
        AppHelper.appendString(builder,"<div class=\"col-sm-6\" >");
            // A hidden, pre-checked customertype radio with value 1 and an empty NewCustomerName
            // are always posted, so the customer part of the form submits as type 1 with no
            // new-customer name.
            AppHelper.appendString(builder,"<input style='display:none' id=\""+scriptName+"customertype1\"  rbig=\"1\" type=\"radio\" checked name=\"customertype\" value=\"1\"/>"+
                                            "<input type=\"hidden\" id=\""+scriptName+"NewCustomerName\" name=\"NewCustomerName\" value=\"\" />");  
        AppHelper.writeCustomerPicker(builder,settings, db, scriptName, true, true);
        AppHelper.writePopupPicker(builder, settings, "supplierpicker", "SupplierID", AppHelper.translate(settings, settings.getSupplierLabel() ),new String[] {"id",scriptName+ "SupplierID" });
            AppHelper.appendString(builder,"</div>");
            AppHelper.appendString(builder,"<div class=\"col-sm-6\" >");
            // The date field appears only for access 151, the same condition the save path uses
            // before it reads TransDate.
            if(settings.isAccessAllowed(151))
                AppHelper.addDateTimeField(builder, settings, "TransDate", "-1", AppHelper.translate(settings, "Date/Time"), false);
            AppHelper.writeCurrencyField(builder, settings, scriptName);
            AppHelper.appendAmountField(builder, settings, scriptName);
            AppHelper.appendString(builder,"</div>");
    }   

 // Only the warehouse picker is written here. Validate_intake rejects the form while the element
 // scriptName+WareHouseID is empty.
 protected void renderFieldGroup(HttpServletRequest request, StringBuilder builder,SessionSettings settings, DbConnector db, String scriptName ) {
        AppHelper.writeWarehousePicker(builder, settings,  db, scriptName);
   }

    // Writes the intake table with one header row of eight columns and an empty body. Rows
    // appended by addcartrow_intake carry eleven cells, and the last three are hidden. Cell 8
    // holds the product ID, cell 9 a running row key and cell 10 the percent markup. The scripts
    // find cells by position, so changing the column order breaks them.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder builder, SessionSettings settings, DbConnector db, String scriptName ) {
        AppHelper.appendString(builder,"<div  class=\"scrolldiv table-responsive\">"+
    "       <table class=\"table table-condensed table-striped SalesItems\"  id=\""+scriptName+"SalesItems_intake\"  >"+
    "       \t<thead>" +
                "<tr>"+
                "<th>"+AppHelper.translate(settings, "S/N" )+"</th>"+
                "<th>"+
                         AppHelper.translate(settings, "Description" )+
                         "</th>"+
                "<th>"+settings.getItemNotesLabel()+"</th>"+
                "<th>"+AppHelper.translate(settings, "Qty" )+"</th>"+
                "<th>"+AppHelper.translate(settings, "Unit Cost Price" )+"</th>  "+
                "<th>"+AppHelper.translate(settings, "Unit Sell.Price" )+"</th>  "+
                "<th>"+AppHelper.translate(settings, "Amount" )+"</th>"+
                "<th></th>"+
                "</tr>"+
    "</thead>"+
    "<tbody></tbody>"+
    "</table>"+
    "</div>");
            
            
    }
    
    
    
    
    // Writes the two hidden fields that Validate_intake fills at submit time, followed by a
    // read-only currency box. calcTotal_Vat_intake writes the sum of the row totals into that box,
    // and the box posts as SupplierPurchase.
    protected void renderGoodsBroughtTotal(HttpServletRequest request, StringBuilder builder,SessionSettings settings, DbConnector db, String scriptName ) {
        // Items_intake receives the number of table rows minus the header. This count includes the
        // blank trailing entry row. For example, two filled rows plus the blank row give four tr
        // elements, so the value is 3.
        AppHelper.appendHiddenField(builder, settings, "Items_intake","", new String[] {"id",scriptName+  "Items_intake"});
        AppHelper.appendHiddenField(builder, settings, "ItemsData_intake","",new String[] {"id",scriptName+  "ItemsData_intake"});
        AppHelper.appendString(builder, "<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(settings, "Value Of Goods Brought")+"</div>");
        AppHelper.appendString(builder,"<div class=\"form-group\">");
        // The id scriptName+Total_intake is what the scripts read and write, while
        // SupplierPurchase is the posted name. It starts at "0" until the first recalculation.
        AppHelper.writeCurrencyInput(builder, settings, "SupplierPurchase", "0", settings.getCurrencyHtmlEntity(), true, scriptName,new String[] {"id",scriptName+"Total_intake", "readonly","readonly"});
        AppHelper.appendString(builder, "</div>");
   }
    // Generates the client side of the intake cart. Picking a product from the popup, or looking
    // one up by barcode or ID through Prod_PopJS.jsp, fills the active row. A row's quantity
    // select or price change runs editQtyPrice_intake, which updates that row's total.
    // calcTotal_Vat_intake then sums the totals and calls addcartrow_intake, which appends a blank
    // row only when the last row already holds a product ID. Finally sortcartitem_intake renumbers
    // the S/N column and makes the last row the active row.
    protected void renderCartScript(HttpServletRequest request, StringBuilder builder,SessionSettings settings, DbConnector db, String scriptName ) {
        // The script creates the product picker only if pU has none. It ends by calling
        // addcartrow_intake once, so an entry row exists before the user adds anything. Measure
        // options in the quantity cell use cumulative multipliers: m "pc" with mc
        // "12_box,10_carton" gives pc=1, box=12 and carton=120.
        AppHelper.appendString(builder,"<script type=\"text/javascript\">");

        // Validate_intake packs each row that has a product ID into seven fields. These are
        // product ID, measure multiplier (1 when it is missing, zero or not a number), quantity,
        // cost after filter, the literal tax 0, selling price after filter, and notes. The fields
        // are joined by newlines, the notes field ends with "_", and each new item is preceded by
        // a newline. Product 17 with multiplier 1, quantity 3, cost 2.50, price 4.00 and notes
        // "red" gives "17\n1\n3\n2.50\n0\n4.00\nred_". With markup 25 and cost 10, the price
        // becomes 12.50.
        AppHelper.appendString(builder,
                "if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n        }"

                //pU.ps.<scriptName>.activerow_intake holds the current row being edited
                +"pU.ps."+scriptName+".activerow_intake=null;\n"

                 +" pU.ps."+scriptName+".Validateswap=function()\n"+"{\n"
                  +"var retvalue=pU.ps."+scriptName+".Validate_intake();"
                  +"if(retvalue) retvalue=pU.ps."+scriptName+".Validate();"
                  +"return retvalue;"
                +"}\n"


                 +" pU.ps."+scriptName+".Validate_intake=function()\n"+"{\n"
                +"\tif ($$$('"+scriptName+"SupplierID')==\"\" ) {alert('"+AppHelper.translate(settings, "Select the")+" "+AppHelper.translate(settings, settings.getSupplierLabel() )+"');return false;}\n"
                +"\tif ($$$('"+scriptName+"WareHouseID')==\"\" ) {alert('"+AppHelper.translate(settings, "Select the")+" "+AppHelper.translate(settings, settings.getWareHouseLabel())+"');return false;}\n"
                +"\t\n"
                +"\tvar items=  $(\"#"+scriptName+"SalesItems_intake\").find(\"tr\")\n"
                +"\tvar len=items.length;\n"
                +"\tvar itemsdata=\"\";\n"
                +"\tvar i=1;\n"
                +"\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                +"\t{\n"
                +"\t\tvar sitem=$(items[i]).children();\n"
                +"      if(sitem[8].innerHTML=='') continue;\n"
                +"\n"
                +"var qty_m=1;"
                +" try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
                +" if(isNaN(qty_m) || qty_m==0) qty_m=1;" 
                +"\n"
                +"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                +"\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";"//ProductID
                +"\t\titemsdata+=\"\" + qty_m+\"\\n\";"
                +"\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";"//qty
                +"\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";"//CostCP
                +"\t\titemsdata+=\"\" + '0'+\"\\n\";"//Tax
                +"\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";"//selling price
                +"\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";"//ItemNotes
                 +"\t}\n"
                +"$$('"+ scriptName+ "Items_intake').value=(len-1);"
                +"$$('"+ scriptName+ "ItemsData_intake').value=itemsdata;"
                +"if(itemsdata=='') {alert('"+AppHelper.translate(settings, "the cart is empty")+"'); return false;}"

                +"return true;"
                +"}\n"


                +" pU.ps."+scriptName+".editQtyPrice_intake=function(ele,domarkup)\n"
                +"{\n"
                +" var actrowc=$(ele).parent().parent().children('td');\n"
                +" var tqty=filter($(actrowc[3]).children().eq(0).val());" //Trusted Quantity
                +" var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
                +" if(isNaN(qty_m)) qty_m=0;"
                +" if(qty_m!=0){"
                +"if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"
                +"if( !$(actrowc[5]).children().eq(0).hasClass('priceedited'))  $(actrowc[5]).children().eq(0).val(format(qty_m*filter($(actrowc[5]).children().eq(0).attr('initval'))));"
                +"}\n"
                +"actrowc[6].innerHTML= getcomboattr($$('"+scriptName+"CurrencyID'),'valuesymbol')+' '+" + "format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
                +"if(domarkup)\n"
                +"{\n"
                +"    var DPM=actrowc[10].innerHTML*1;\n"
                +"    if(DPM>0)\n"
                +"    {\n"
                +"var costprice=$(actrowc[4]).children().eq(0).val()*1;\n"
                +"var newval=costprice+((DPM/100)*costprice);\n"
                +" $(actrowc[5]).children().eq(0).val(todecimal(newval,2));//UnitSellPrice\n"
                +"    }\n"
                +"}\n"
                +"\tpU.ps."+scriptName+".calcTotal_Vat_intake(true);\n"
                +"}\n"

                +"pU.ps."+scriptName+".showItemSelector_intake=function(td)\n"
                +"{\n"
                +"pU.ps."+scriptName+".activerow_intake=$(td).parent();"
                +"pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                +"pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                +"pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                +"};\n"

                 +" pU.ps."+scriptName+".selectsearchstockid_intake=function(ele,qty)"+"{\n"
                +"var dat=filterAlphaNumeric(ele.value);\n"
                +"dat=dat.toUpperCase();"
                +" if(dat=='') {ele.focus();return;}"
                +"pU.ps."+scriptName+".selectsearchstockiddata_intake(dat,qty.value);\n"
                +"if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                +"ele.value='';\n"
                +"ele.focus();\n"
                +"};\n"
                
                +" pU.ps."+scriptName+".selectsearchstockiddata_intake=function(dat,qty)"+"{\n"
                        +"var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#"+scriptName+"SalesItems_intake'));"
                +"if(exists.length==0) "
                +"exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#"+scriptName+"SalesItems_intake'));"
                +"if(exists.length>0) "
                    +"{"
                    +"  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
                    
                    +"    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
                    +" qtyedito.change();"
                    +"} "
                +"else{"
                    +"pU.ps."+scriptName+".activerow_intake.children('td').eq(3).children().eq(0).val(qty);"
                    + "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
                    + "if(item.length>0) "
                    + "{"
                    + "pU.ps."+scriptName+".updatecart_intake(null,item);"
                    + "} "
                    + "else{"

                + "var itemrow=pU.ps."+scriptName+".activerow_intake;"
                + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> "+AppHelper.translate(settings, "Loading")+"...\");"
                + "itemrow.children('td').eq(8).text(dat);\n"
                + "$.ajax({"
                + "    type: 'GET',"
                + "   dataType :'xml',"
                + "     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,"
                + "     success: function(data, textStatus)"
                + "{"
                + " var Result = data.getElementsByTagName('Result').item(0);"
                + "if(Result==null){ "
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> "+AppHelper.translate(settings, "No record found for Barcode or ProductID")+": \"+dat);"
                + "return;"
                + "}"
                +"itemrow.attr('pid','R_'+Result.getAttribute('ID'));\n"
                +"itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
                +"var actrowc=itemrow.children('td');\n"
                +"pU.ps."+scriptName+".showmeasurecscaled_intake($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
                +"$(actrowc[3]).children().eq(0).attr('required','required');\n"
                +"$(actrowc[4]).children().eq(0).attr('required','required');\n"
                +"$(actrowc[5]).children().eq(0).attr('required','required');\n"
                +" actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                +" $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('"+scriptName+"')));//UnitCostPrice\n"
                +" $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('"+scriptName+"')));//UnitSellPrice\n"
                +" $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                +" $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
                +" actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
                +" actrowc[10].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n"
                +"if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                +"if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                +"$(actrowc[3]).children().eq(0).change();\n"
                +"},"
                +"     error: function (XMLHttpRequest, textStatus) {"
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> "+AppHelper.translate(settings, "Barcode or ProductID")+": \"+dat+\" "+AppHelper.translate(settings, "Failed")+":\"+textStatus);"
                +"  }"
                +"   });"
                + "pU.ps."+scriptName+".addcartrow_intake(false);"
                    + "} "
                + "} "
                +"}\n"
                
                
                +" pU.ps."+scriptName+".showmeasurecscaled_intake=function(active_element,m,mc)\n"+"{\n"
                +"active_element.text(m);        "
                +"if(mc!=''){"
                +"var MeasureC=mc.split(',');\n"
                + "var  sele=\"<select style='max-width: 50px;' onchange='pU.ps."+scriptName+".editQtyPrice_intake($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"
                +" var qtym=1;"
                +"for(i=0;i<MeasureC.length;i++)\n"
                +"{"
                + "var it=MeasureC[i].split('_');"
                + "qtym*=it[0];"
                + "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
                +"}"
                +"sele+='<select>';"
                +"active_element.html(sele);"
                +"}"
                +"}\n"
                
                
                +" pU.ps."+scriptName+".updatecart_intake=function(active_element,tr_)\n"+"{\n"
                +"var tr=$(tr_);"
                +"\t//update object\n"
                +"pU.ps."+scriptName+".activerow_intake.attr('pid',tr.attr('pid'));\n"
                +"pU.ps."+scriptName+".activerow_intake.attr('barcode',tr.attr('barcode'));\n"  //products barcode
                +" var actrowc=pU.ps."+scriptName+".activerow_intake.children('td');\n"
                +" var datarowc=tr.children('td');\n"
                
                +"pU.ps."+scriptName+".showmeasurecscaled_intake($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"
                +"$(actrowc[3]).children().eq(0).attr('required','required');\n"
                +"$(actrowc[4]).children().eq(0).attr('required','required');\n"
                +"$(actrowc[5]).children().eq(0).attr('required','required');\n"  
                +" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                +" $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('"+scriptName+"')));//UnitCostPrice\n"
                +" $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('"+scriptName+"')));//UnitSellPrice\n"
                +" $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                +" $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
                +" actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
                +" actrowc[10].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n"
                +"if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                +"if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                +""
                +"pU.ps."+scriptName+".editQtyPrice_intake($(actrowc[4]).children().eq(0),false);\n"
                + "actrowc=datarowc=null;\n"
                +"\tpU.ps."+scriptName+".calcTotal_Vat_intake();\n"
                +"};\n"
                
                 +" pU.ps."+scriptName+".addcartrow_intake=function(fromblur)\n"+"{\n"
                +"\tvar len= $(\"#"+scriptName+"SalesItems_intake\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#"+scriptName+"SalesItems_intake\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
               
                + "if( textval!=''){"
                +"\t\n"
                + " var rowlen=0;"
                + " try{rowlen=1*$(\"#"+scriptName+"SalesItems_intake\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "  rowlen+=1;"
                +"\t\n"
                +"\t//construct object\n"
                +" var cartitemid='"+scriptName+ "item__intake'+rowlen;"
                +" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                +" cartitem +='<td>'+len+'</td>';//S/N\n"
                +" cartitem +='<td class=\"link \"  onclick=\"pU.ps."+scriptName+".showItemSelector_intake(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptName+".updatecart_intake\"/><span>"+AppHelper.translate(settings, "Click to select an item")+"</span></td>';//Description\n"
                +" cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"           //placing item notes
                +" cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps."+scriptName+".editQtyPrice_intake(this)\"/><span></span></td>';//Qty\n"            
               +" cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" "
                        +""
                +" onchange=\"$(this).addClass(\\'priceedited\\');pU.ps."
               +scriptName+".editQtyPrice_intake(this,true);\"/></td>';//UnitCostPrice\n"      //prices are per measure
               +" cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n"      //prices are per measure 
               
                +" cartitem +='<td></td>';//Total\n"
               +" cartitem +='<td><a  onclick=\"pU.ps."+scriptName+".deletecartitem_intake('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
               +" cartitem +='<td class=\"hide\"></td>';//ProductID\n"     //hidden field
               +" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"          //used for referencing rows
               +" cartitem +='<td class=\"hide\"></td>';//Percent markup\n"     //hidden field   
                
               +" cartitem +='</tr>';\t\n"
               +"\t//inject into table object\n"
               +"\t$(\"#"+scriptName+"SalesItems_intake\").append(cartitem);\n"
               +"cartitem=null;  \n"
               +" }\n"
               +"\tpU.ps."+scriptName+".sortcartitem_intake();\n"
               +"};\n"
               
                +" pU.ps."+scriptName+".calcTotal_Vat_intake=function(fromblur)\n"+"{\n"
                +"\tvar obj= $(\"#"+scriptName+"SalesItems_intake\").find(\"tr\")\n"
                +"\tvar len=obj.length;\n"
                +"\tvar i=1;"
                   + "   var Amount=0;\n"
                +"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                +"\t{\n"
                +"\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"  //Total
                +"\t}\n"
                + "  $$('"+scriptName+"Total_intake').value=Amount;\n"
                +"$$('"+scriptName+"Total_intake').value=format($$$('"+scriptName+"Total_intake'));"
                +"pU.ps."+scriptName+".addcartrow_intake(fromblur);"
                +"};\n"
                
                 +" pU.ps."+scriptName+".deletecartitem_intake=function(ind)\n"+"{\n"
         +"\t//delete item from table \n"
                +"\t$(\"#"+scriptName+"item__intake\"+ind).remove();\n"
                +"\t\n"
                +"\tpU.ps."+scriptName+".calcTotal_Vat_intake();\n"
                +"\treturn false;\n"
                +"\t\n"
                +"};\n"
                
                
                +" pU.ps."+scriptName+".resetformswap=function(InvoiceID)\n"+"{\n"
                + "pU.ps."+scriptName+".resetform_intake(); "
                + "pU.ps."
                + scriptName+".resetform(InvoiceID); "
                    +"};\n"
                
                 +" pU.ps."+scriptName+".resetform_intake=function()\n"+"{\n"
         +"\t//alert('called');\n"
                +"\t$(\" .item\",$(\"#"+scriptName+"SalesItems_intake\")).remove();\n" 
                +"\t$$('"+scriptName+"Total_intake').value=\"\";\n"
                +"pU.ps."+scriptName+".addcartrow_intake();"
               +"};\n"
               
                +" pU.ps."+scriptName+".sortcartitem_intake=function()\n"+"{\n"
                +"//get number of children in SaleItems\n"
                +"\tvar obj= $(\"#"+scriptName+"SalesItems_intake\").find(\"tr\")\n"
                +"\tvar len=obj.length;\n"
                +"\tvar i=1;\n"
                + "      var $j=0;\n"
                +"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                +"\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"   
                +"\t}\n"
                + "      pU.ps."+scriptName+".activerow_intake=$(obj[len-1]);"
                +"};\n"
                +"pU.ps."+scriptName+".addcartrow_intake();\n"   //add at least a row
                
                + "</script> \n"
                );
                }



    // Wraps the value in single quotes, doubling each backslash first and then each single quote,
    // so O'Brien becomes 'O''Brien'. The backslash pass has to come first, or the quote pass would
    // be disturbed by backslashes that are not yet doubled.
    private static String quoteSqlString(String value) {
        // String.valueOf turns a null argument into the text "null", so a null date becomes the
        // literal 'null' instead of a NullPointerException.
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // This name also labels SQL errors logged by the save path.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceWriteSwap";
    }
}
