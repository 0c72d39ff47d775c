/*
 * Builds the HTML print page for a sales invoice or quotation and hands it to sendPrintOutput. The
 * "type" request value picks the document kind: absent, blank or "i" (any case) means invoice, and
 * anything else means quotation. The servlet checks the session first, then reads the office row
 * for the session's location. The inherited writeTransactionBody and writeEmpty emit the header,
 * and this class appends the item-table skeleton and the totals block, then calls writeFooter.
 * Last it appends a script whose putContent function fills the table and totals in the browser.
 * All output collects in one StringBuilder, and it is sent after the try block even if an
 * exception stopped the build partway.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.XmlBuilder;
import app.session.SessionSettings;
import app.web2.AppHelper;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.List;

/**
 * Both URL patterns run the same code; only the "type" request value, not the URL used, decides
 * between invoice and quotation.
 */
@WebServlet(
        name = "Sales_InvoicePrinterTemplate",
        urlPatterns = {
                "/Sales_InvoicePrinterTemplate.jsp",
                "/Sales_PInvoicePrinterTemplate.jsp"
        }
)
public class SalesInvoicePrinterTemplate extends InvoicePrintRenderer {
    /**
     * Renders an invoice or quotation print page with header, item table, and totals.
     * @param request HTTP request carrying the transaction type.
     * @param response HTTP response receiving the generated HTML page.
     * @param connector database connection used to load the office location data.
     * @param settings session settings identifying the office and active user.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector, SessionSettings settings) {
        // The session check runs before any request value is read or any query is run.
        AppHelper.checkSession(request, response, settings,connector);

        // The default "i" stands unless the request carries a non-blank "type", so a missing or
        // empty parameter prints an invoice.
        String tIsQ = "i";
        if(AppHelper.isNotBlank(AppHelper.getRequestValue(request,"type"))){
            tIsQ = AppHelper.getRequestParam(request,"type");
        }
        int isInvoiceNoQuote = (AppHelper.equalsIgnoreCaseSafe(tIsQ, "i") ? 1 : 0);
        String paginationfixedstyle = "";
        StringBuilder sBuffer = new StringBuilder();
        XmlBuilder eBuf = null;

        String empcode = "", saleby = "", telnox = "", duplicatereceipt = "", duplicatetxt="", unpaidwatermarkstyle = "";
        // The staff name is the session user's full name, and that value is passed
        // on to both the body and the footer writers.
        String staffName = settings.getFullName();
        // The customer fields are fixed literals rather than database lookups, and they go as-is
        // to writeTransactionBody and writeFooter.
        String customerTitle = "Mr.";
        String customername = "FirstName LastName";
        String customercompanyname = "COYNAME HERE";
        String customermobile = "23489084848";
        String customerimageurl = "";
        String customeraddress = "";
        String customercode = "OF_123456790";

        String cmunnumber = "", cmvatno = "", cmctaxno = "";
        double bal = 0.0;
        String currentuserid = settings.getUserId() + "";
        long saleID = 0;
        List sitems = null;
        List products = null;
        int showSignature = 0;
        String signature = null;
        String screenW = "", itemcode = "", itax_rate = "";
        String printCode = "";

        try {
            if (false) throw new SQLException();
            printCode = "OF_123456";
            String amountinwords="", amountinwordselipsis="";
            String fprinteddate = "";

            int currencyIndex = 0;
            // Currency words are taken for index 0 and passed to writeTransactionBody as cur and
            // divi; the same index selects the currency symbol shown in every totals row.
            String cur = settings.getCurrencyWordAt(currencyIndex);
            String divi = settings.getCurrencyWordFractionAt(currencyIndex);

            int ttc = 1;

            double tlbtscntotal = 1;
            // The totals all start at zero, so the server renders 0.00 in each totals span until
            // putContent replaces the span text in the browser.
            double tgt = 0;
            double subtotal = 0d;
            double discount_value = 0;
            double ttax1 = 0;
            double ttax2 = 0;
            double tpaidsofar = 0;
            int allitems = 1;

            String currentuname = settings.getUserId() + "";
            String locationid = settings.getLocationId() + "";
            String cusjf = "";
            String price_book = "";
            String printLabel;

            // The heading label comes from settings and is upper-cased, so an invoice label
            // "Invoice" prints as "INVOICE".
            if (isInvoiceNoQuote != 0){
                printLabel = settings.getInvoiceLabel().toUpperCase();
            }
            else{
                printLabel = settings.getQuotationLabel().toUpperCase();
            }

            // Only the first row of the result is read, and its five columns become the firm
            // details in the header; release is called once the values have been copied into local
            // strings.
            ResultSetWrapper officeData = connector.executeQuery(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + locationid + "'");
            officeData.next();
            String firmname = officeData.getString("Name");
            String firmaddress = officeData.getString("Address");
            String firmphone = officeData.getString("PhoneNumber");
            String firmemail = officeData.getString("OfficeEmail");
            String firmwebsite = officeData.getString("OfficeWebsite");
            officeData.release();

            String scc = settings.getCustomerLabel();
            String sc = settings.getContactNameLabel();
            String ecl = settings.getCompanyNameLabel();
            String reqby = "";

            // Invoices get the text " Invoice" with a leading space, while quotations get
            // "Quotation" without one.
            String traninvlabel = (isInvoiceNoQuote != 0 ? " Invoice": "Quotation");
            // The inherited capall flag is set before any writer method runs, so every writer
            // called below sees it as true.
            capall = true;

            // Layouts are compared by number below. Layout 1 gets a "_m" totals id, a transposed
            // item table and the thank-you message after the amount in words. Layouts 0 and 3 wrap
            // the totals in a thankyou_totals div.
            int printLayout = settings.getPrintLayout();

            // layout 2 is printed like the default layout
            if(printLayout==2){
                printLayout=0;
            }

            // The mode string ("invoice" or "invoicep") is computed twice from the same flag and
            // passed in two argument positions.
            writeTransactionBody(sBuffer, settings, request, connector, (isInvoiceNoQuote != 0 ? "invoice" : "invoicep"), printLabel, firmname, firmphone, firmaddress, firmemail, firmwebsite, staffName, customername, customerTitle, customercompanyname, customermobile, customerimageurl, customeraddress, customercode, scc, sc, ecl, bal, currentuname, cur, divi, "", printCode, "", traninvlabel, printLayout, currencyIndex, price_book, sitems, products, (isInvoiceNoQuote != 0 ? "invoice" : "invoicep"), eBuf);
            writeEmpty(sBuffer, customeraddress, currentuname);

            // This div is closed by the append just before the sidecontentifneeded div, after the
            // footer message.
            AppHelper.appendHtml(sBuffer,"<div id=\"subcontentdiv\">");

            int invtype = 1;
            // The two links are shown only when the setting equals 1. The same setting adds the
            // per-row checkboxes in putContent, which let rows be left off the printout.
            if(settings.getSettingInt("AllowPrintInvoiceItemsOnPrintPage")==1){
                AppHelper.appendHtml(sBuffer,"<p class=\"hideonprint left\" style=\'margin:0;\'> <br/>"
                        + "<a class=\"hideonprint\" onclick=\"printPitems()\" >Print "+settings.getProductLabel()+" Items</a>"
                        + "<br/><a class=\"hideonprint\" onclick=\"printSitems()\" >Print "+settings.getServiceLabel()+" Items</a>"
                        + "</p>");
            }

            // The discount columns depend on the ShowItemDiscountsOnPrintout setting, and
            // putContent reads the same setting for its row cells. Header and body cells therefore
            // stay aligned, with either five or eight columns, the hidden warehouse column
            // included.
            AppHelper.appendHtml(sBuffer,"    \n"
                    + "    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\"/>    <table   id=\"SalesItems\"  class=\"bold3 \" >  "
                    + "     \t<thead><tr><th class=\"left3\" >"+(printLayout==0 ? "S/N" : "#")+"</th>"
                    + "<th>"+AppHelper.translateLabel(settings,"Description")+"</th>"
                    + "<th class=\"hideonprint hide warehousedist\" >"+AppHelper.translateLabel(settings,settings.getWareHouseLabel())+"</th>"
                    + "<th>"+AppHelper.translateLabel(settings,"Qty")+"</th>"
                    + (settings.getSettingInt("ShowItemDiscountsOnPrintout")==1 ? "<th class=\"itdshown priceA\">"+AppHelper.translateLabel(settings,"Incl Price")+"</th>"
                    + "<th class=\"itdshown itemdiscount\">"+AppHelper.translateLabel(settings,"Disc")+"</th>"
                    + "<th class=\"itdshown itemdiscountper\">"+AppHelper.translateLabel(settings,"Disc %")+"</th>" : "")
                    + "<th class=\"uprice\">"+AppHelper.translateLabel(settings,"Price")+"</th>  "
                    + "<th class=\"lamount\">"+AppHelper.translateLabel(settings,"Amount")+"</th>"
                    + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>");
            // The thankyou_totals div is opened only for layouts 0 and 3, and the append below
            // closes it under the same condition. Any change to one test must be matched in the
            // other, or the markup nesting breaks.
            AppHelper.appendHtml(sBuffer,"</tbody></table>"
                    + (printLayout!=0 && printLayout!=3? "" : "    <div class=\"thankyou_totals \" ><div id=\"Message\"  ><span class=\'extramsg\'><br/></span><div class='thankyoumsg'>"+settings.getThankYouMessage()+"</div></div>")
                        + "<div class='invoice_toltals'  id=\"invoice_toltals"+(printLayout==1?"_m": "" )+"\" >"
                        + "     <label class=\"row qtytotalrow\">"+AppHelper.translate(settings,"Items")+":<span  class=\"bold\" id=\"print_itemscount\"></span>  "+AppHelper.translate(settings,"Items-Qty")+":<span  class=\"bold\" id=\"print_itemsqtycount\"></span> </label><br  />"

                        + "     <label class=\"row subtotalrow\">"+AppHelper.translate(settings,"Sub Total")+": <strong class=\"print_currency\">  "+settings.getCurrencySymbol(currencyIndex)+"</strong> <span  class=\"bold\" id=\"print_grosstotal\">  "+AppHelper.formatAmount(subtotal,2)+"</span>            </label>"
                        + "     \n");
            // Each optional row has an id that putContent uses to drop the row when the client
            // value is empty or zero.
            AppHelper.appendHtml(sBuffer," <label id=\"discount_label\" class=\"row discountrow\"><br class='removable'/>"+AppHelper.translate(settings,"Discount")+": <strong class=\"print_currency\">  "+settings.getCurrencySymbol(currencyIndex)+"</strong>"
                        + " <span  class=\"bold\" id=\"print_discount\">  "+AppHelper.formatAmount(discount_value,2)+"</span>            </label>");
            AppHelper.appendHtml(sBuffer," <label id=\"vat_label\" class=\"row vatrow\"><br class='removable'/>"+AppHelper.translate(settings,"Vat")+": <strong class=\"print_currency\">  "+settings.getCurrencySymbol(currencyIndex)+"</strong> <span  class=\"bold\" id=\"print_vat\">  "+AppHelper.formatAmount(ttax1,2)+"</span>            </label>");
            AppHelper.appendHtml(sBuffer," <label id=\"ctax_label\" class=\"row ctaxrow\"><br class='removable'/>"+AppHelper.translate(settings,"CTax")+": <strong class=\"print_currency\">  "+settings.getCurrencySymbol(currencyIndex)+"</strong> <span  class=\"bold\" id=\"print_ctax\">  "+AppHelper.formatAmount(ttax2,2)+"</span>            </label>");

            // The total shown is tgt minus discount_value; with both still 0 at this point it
            // renders as 0.00.
            AppHelper.appendHtml(sBuffer,"<br  />"
                        + "  <label class=\"row totalrow\">"+AppHelper.translate(settings,"Total")+": <strong class=\"print_currency\">  "+settings.getCurrencySymbol(currencyIndex)+"</strong>"
                        + "     <span  class=\"bold \" id=\"print_total\">  "+(AppHelper.formatAmount(tgt-discount_value,2))+"</span>"
                        + "    </label>");

            AppHelper.appendHtml(sBuffer,"<label id=\"printpaid\" class=\"row\"> <br/> "+AppHelper.translate(settings,"Paid")+": <strong class=\"print_currency\">  "+settings.getCurrencySymbol(currencyIndex)+"</strong> <span  class=\"bold  \" id=\"print_paid\">  "+AppHelper.formatAmount(tpaidsofar,2)+"</span>            </label>");
            AppHelper.appendHtml(sBuffer,"<label id=\"printchange\" class=\"printpaid2 row\" > <br class='removable' /> "+AppHelper.translate(settings,"Change")+": <strong class=\"print_currency\" >  "+settings.getCurrencySymbol(currencyIndex)+"</strong> <span  class=\"bold  \" id=\"print_change\" >"+AppHelper.formatAmount(0.0,2)+"</span>            </label>");
            // The link deletes the price cells, the totals rows and the amount in words from the
            // page in the browser; the server output is unchanged, so reloading the page restores
            // them.
            AppHelper.appendHtml(sBuffer,"<label class=\"hideonprint row\"><br/> <a href=\"\" onclick=\"$('.priceA ,.itemdiscount ,.itemdiscountper ,.uprice ,.lamount  ,"
                    + ".subtotalrow ,.vatrow ,.ctaxrow ,.discountrow ,.totalrow  ,.row ,.amountinwords  ,.qpa-4 ,.qpa-5').remove(); return false;\">"+(AppHelper.translate(settings,"Remove/Hide Prices and Totals"))+"</a></label>");

             // This first closes invoice_toltals, then the thankyou_totals wrapper for layouts 0
             // and 3 only, before the amount-in-words block.
             AppHelper.appendHtml(sBuffer,"</div>"
                    + (printLayout!=0 && printLayout!=3?"" : "</div>    \n")
                    + "    <div class=\"amountinwords \">  \n"
                    + "    \t"+(AppHelper.translate(settings,"Amount In Words"))+":<span id=\"toword\" class=\"bold\">  "+amountinwords+"</span>"
                    + "     </div>"
                    + "<hr class=\"hrclear\"  />"
                     + (printLayout==1 ? "<div id=\"Message\" class=\"Message\" ><span class=\'extramsg\'><br/></span><div class='thankyoumsg'>"+settings.getThankYouMessage()+"</div></div>":"")

            );

             AppHelper.appendHtml(sBuffer,"<div class='footermsg'>"+settings.getFooterMessage()+"</div>");

            AppHelper.appendHtml(sBuffer,"</div>");

            AppHelper.appendHtml(sBuffer,"<div id=\"sidecontentifneeded\"></div>");

            // The authenticity string is passed only when isPrintedAuthenticity is true; otherwise
            // the footer receives an empty string in that position.
            writeFooter(sBuffer, settings, staffName, signature, showSignature, customername, customerTitle, (settings.isPrintedAuthenticity() ? "78098_3_OF/343466_34" : ""), "", printLayout, false, false);

            // When this setting is 1, each item row gets a second span holding obj.fulldesc under
            // the product name.
            int showpdescs  = settings.getSettingInt("ShowProductsDescInInv");
            // putContent fills the page only on its first call; later calls just increase the
            // counter and log. All values go in through text() or escHtml, so client data is
            // inserted as text, not markup. A row is removed only when its value is exactly '' or
            // '0'. For example, items with qty "2" and "3.5" give an items count of 2 and a
            // quantity total of 5.5. Items with type '1' get the pitemrow class and all others
            // sitemrow, and the checkbox toggles hideonprint on its own row. The QR call receives
            // 4 for quotations and 1 for invoices.
            AppHelper.appendHtml(sBuffer,""
                    + "<script type=\"text/javascript\"> var contentinserted=0;"
                    + "function escHtml(v){return String(v).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;').replace(/'/g,'&#39;');}"
                    + "function putContent(pc){"
                    + "if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}"
                    + "$('#print_customerid').text(pc.customerid);"
                    + "if(pc.customerid=='') $('#print_customerid').parent().remove();"
                    + "$('#print_customername').text(pc.customername);"
                    + "$('#print_customernamesign').text(pc.customername);"
                    + "$('#print_customermobile').text(pc.mobile);"
                    + "if(pc.mobile=='') $('#print_customermobile').parent().remove();"
                    + "$('#print_customercoyname').text(pc.companyname);"
                    + "if(pc.companyname=='') $('#print_customercoyname').parent().remove();"

                    + "$('#print_tid').text(pc.tid);"
                    + "$('#print_tdatetime').text(pc.datetime);"

                    + "$('#print_grosstotal').text(pc.total);"
                    + "$('#print_vat').text(pc.vat);"
                    + "if(pc.vat=='' || pc.vat=='0') $('#vat_label').remove();"
                    + "$('#print_ctax').text(pc.ctax);"
                    + "if(pc.ctax=='' || pc.ctax=='0') $('#ctax_label').remove();"
                    + "$('#print_discount').text(pc.discount);"
                    + "if(pc.discount=='' || pc.discount=='0') $('#discount_label').remove();"

                    + "$('#print_total').text(pc.topay);"

                    + "$('#print_paid').text(pc.paid);"
                    + "if(pc.paid=='' || pc.paid=='0') $('#printpaid').remove();"

                    + "$('#print_change').text(pc.change);"
                    + "if(pc.change=='' || pc.change=='0') $('#print_change').remove();"

                    + "$('.print_currency').text(pc.currency);"
                    + "$('#print_amount').text(pc.amount);"
                    + "$('#toword').text(pc.amountinwords);"

                    + "var itemsqtycount=0;"
                    + "var itemscount=0;"

                    + "pc.items.forEach(function(obj) {itemscount++; itemsqtycount+=(obj.qty*1);"
                    + "var rowclass='sitemrow'; if(obj.type=='1') rowclass='pitemrow'; "
                    + " var datahtml='<tr class=\"'+rowclass+' \"><td class=\"left3\">"
                    + (settings.getSettingInt("AllowPrintInvoiceItemsOnPrintPage")==1? ""
                    + "<input class=\"hideonprint\" cbig=\"1\" type=\"checkbox\" onchange=\"$(this).parents(\\'.'+rowclass+'\\').eq(0).toggleClass(\\'hideonprint\\')\" checked />":"")
                    + "'+escHtml(obj.sn)+'</td>"
                    + "<td class=\"name_desc\">"
                    + "<span class=\"prod_name\">'+escHtml(obj.desc)+'</span>"+(showpdescs==1 ? ""
                        + "<span class=\"prod_desc\">'+escHtml(obj.fulldesc)+'</span>" : "")+""
                    + "</td>"
                    + "<td class=\"hideonprint hide  warehousedist\"></td>"
                    + "<td class=\"qty\">'+escHtml(obj.qty)+' '+escHtml(obj.uom)+'</td>"
                    + (settings.getSettingInt("ShowItemDiscountsOnPrintout")==1 ? ""
                        + "<td class=\"ocols itdshown priceA\">'+escHtml(obj.priceA)+'</td>"
                        + "<td class=\"ocols itdshown itemdiscount\">'+escHtml(obj.itemdiscount)+'</td>"
                        + "<td class=\"ocols itdshown itemdiscountper\">'+escHtml(obj.itemdiscountper)+' %</td>" : "")
                    + "<td class=\"uprice\">'+escHtml(obj.price)+'</td>"
                    + "<td class=\"lamount\">'+escHtml(obj.amount)+'</td>"
                    + "</tr>';"

                    + "$('table#SalesItems tbody').append(datahtml);"
                    + "});"

                    + "$('#print_itemsqtycount').text(itemsqtycount);"
                    + "$('#print_itemscount').text(itemscount);"
                    + " contentinserted++;"
                    + (printLayout==1 ? "transposetableSalesitems('SalesItems');\n" : "")
                    + "customcodeonready();\n"
                    + (settings.isPrintedAuthenticity() ? "generateQRBarcodeOffline(pc.tid,"+(isInvoiceNoQuote==0 ? 4 : 1)+","+settings.getUserId()+");\n" : "")
                    + "$('.timeprinted').text('Time Printed: '+(new Date()).toLocaleString());"
                    + "}"
                    + "</script>"
                    + "<style> a.otherlinksnearprint{display:none;}</style>");
        } catch (SQLException e) {
            // SQL failures are logged together with the connector's last query and the servlet
            // name, and the partly built page is still sent.
            AppHelper.logSqlErrorNamed(connector.getLastQuery(),e,settings, getServletInfo());
        }
        catch (Exception e) {
            // Other exceptions are printed only in debug mode and otherwise ignored, so the
            // response then carries whatever had been appended so far.
            if(settings.appDebugMode)
                System.out.println("Invoice Printer Exception:"+e.getMessage());
        }

        // The name argument joins the document label and printCode with an underscore. With an
        // invoice label "Invoice" it becomes "Invoice_OF_123456", or "Invoice_" if an exception
        // came before printCode was set.
        sendPrintOutput(request, response, connector, settings, (isInvoiceNoQuote != 0 ? settings.getInvoiceLabel() : settings.getQuotationLabel()) + "_" + printCode, sBuffer);
    }

    @Override
    /**
     * Returns a short description for this servlet.
     * @return servlet description text.
     */
    public String getServletInfo() {
        // The value matches the servlet name in the annotation and is passed to the SQL error
        // logger above.
        return "Sales_InvoicePrinterTemplate";
    }
}
