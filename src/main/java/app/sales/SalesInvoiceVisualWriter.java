/*
 * Renders an item-gallery and cart screen for writing a sales invoice or a quotation as one HTML
 * fragment followed by one inline script, appending everything to the caller's StringBuilder. The
 * Java side reads session settings and access checks to decide which controls exist. It also
 * queries the database for categories and special discounts, which it bakes into the markup or
 * into JavaScript literals. The generated script keeps all cart state in the browser: gallery
 * clicks, barcode entry or name search put items in the cart, and every change reruns
 * calcTotal_Vat. Submit runs Validate, then optional credit authorization, then writeInvoice,
 * which posts the cart and prints and resets on success. Element ids and client functions are
 * keyed by SCRID, except a few fixed ids such as gallery, cart and cart_gallery.
 */
package app.sales;

import jakarta.servlet.http.HttpServletRequest;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import static app.web2.AppHelper.appendAmountField;
import static app.web2.AppHelper.appendText;
import static app.web2.AppHelper.currentDateString;
import static app.web2.AppHelper.escapeAttribute;
import static app.web2.AppHelper.escapeJsString;
import static app.web2.AppHelper.getIntParam;
import static app.web2.AppHelper.valueOrDefault;
import static app.web2.AppHelper.translate;
import static app.web2.AppHelper.writeHiddenFormFields;
import static app.web2.AppHelper.writeCurrencyField;
import static app.web2.AppHelper.writeCustomerPickerWithOptions;

/**
 * Inherits changeHandlerAttr, the attribute name under which the discount, paid and split-payment
 * inputs below get their recalculation handlers.
 */
public class SalesInvoiceVisualWriter extends InvoiceWriteBase{

	/**
	 * Appends the screen to out in a fixed order: layout markup, hidden form fields, one script
	 * block holding every client function, and an optional style rule. The order matters because
	 * the script's ready handler sizes and fills elements that must already be in the fragment.
	 * isinvoice switches invoice-only behaviour: the Paid field, loyalty points, credit checks,
	 * quantity limits and the print template. db is queried for categories and special discounts
	 * and is handed to the customer picker.
	 */
	public void writeVisualInvoice(HttpServletRequest request, StringBuilder out, DbConnector db, SessionSettings SP, String SCRID,
			boolean isinvoice) {
		// The same value is copied to pU.ps.SCRID.DisplayMode further down, so the server decides
		// which list starts visible and the client decides what an emptied search box falls back
		// to.
		int DisplayMode=getIntParam(request, "itm");// 1 starts on the category list, 0 on the item gallery
		// Written first so that stepquantity and getcontentobject, which read isinvoice at run
		// time, find it set. The Java boolean prints as the JavaScript literal true or false.
		appendText(out,"<script> pU.ps." + SCRID + ".isinvoice="+isinvoice+";</script>");
		// The version string in the stylesheet query changes the URL whenever it changes. The
		// responsetarget div receives the server reply in writeInvoice, where its ajaxrunning
		// attribute also blocks double submits, and calcTotal_Vat empties it on every
		// recalculation.
		appendText(out,"<link rel=\"stylesheet\" href=\"res/css/invoicevisual.css?v="+SP.versionString+"\">"+"<div id=\""+ SCRID + "responsetarget\" class=\"responsetarget\" > </div> \n");
		// The gallery list starts empty and is filled by loadItems after page load. It starts
		// hidden when DisplayMode is 1, so the category list is what shows first.
		appendText(out,"<div id=\""+ SCRID + "visualinvoice\" class=\"visualinvoice hideonprint\">"
		+"<div id=\"gallery-container\" class=\" col-sm-6 col-xs-12 no-padding\">"
		+"	<div id=\"gallery-div\"  tabindex=\"0\">"
		+"<div id=\"categoryname\" class=\"callout callout-info\" style='display:none; '></div>"		
		+"	<ul id=\"gallery\" class=\"bxslider gallery ui-helper-reset ui-helper-clearfix\" style='"+(DisplayMode==1?"display:none;":"")+"'></ul>");
    	
		
		// The category list and the matching category button in the navigator exist only when
		// UseProductsAttributes is 1. Without them, showcategory and hidecategory still run, but
		// their category selectors match nothing.
		if(SP.getSettingInt("UseProductsAttributes")==1)
    	{
    		// This is the mirror of the gallery rule: the category list starts hidden when
    		// DisplayMode is 0, so exactly one of the two lists is visible at start.
    		appendText(out,"<ul id=\"categorygallery\" class=\"bxslider gallery ui-helper-reset ui-helper-clearfix\" style='"+(DisplayMode==0?"display:none;":"")+"'>");
    		 // Reads active categories for the session's location together with those whose
    		 // LocationID is 0, which are shown at every location.
    		 ResultSetWrapper categories = db.query("SELECT * FROM `categories` where   `Status`=1  and (`LocationID`='"+SP.getLocationId()+"' OR `LocationID`=0 )");
    	     // Each category becomes a list item whose click calls showitemsofcategory with the
    	     // category id and name. The name is first escaped for a single-quoted JavaScript
    	     // string and then for the double-quoted onclick attribute around it. An image tag is
    	     // added only when the thumbnail column is not empty.
    	     while(categories.next())
    	    	 appendText(out,"<li onclick=\"pU.ps." + SCRID + ".showitemsofcategory('"+categories.getString("CategoryID")+"','"+escapeAttribute(escapeJsString(categories.getString("Name")))+"')\" class=\"ui-widget-content\" >"
    	    	+(!"".equals(categories.getString("CategoryThumbImage"))?"<img src=\"res/img/items/"+categories.getString("CategoryThumbImage")+"\">":"")  
				+"<h5>"+categories.getString("Name")+"</h5></li>");   	    	
    	     categories.refreshRows();
    	    
    	   appendText(out,"</ul>");
        }    
            
		// Closes the gallery area and writes its navigator. A keyup in the search box feeds
		// searchitemsavaillable. On blur the box is cleared and the search is rerun with an empty
		// string, which restores the full or category view. The scroll buttons target gallery-div,
		// and the refresh button reruns loadItems, which replaces the gallery contents from the
		// server. After that the cart column starts; cart_gallery is empty until addToCart clones
		// items into it.
		appendText(out,"	</div>"
		+"	<div class=\"pagenavigator\">           <span class='itemsearch'>"+translate(SP,"Search")
		+": <input class=\"search \" id=\""+ SCRID + "SearchByName\" onkeyup=\"pU.ps." + SCRID + ".searchitemsavaillable(event,this.value)\" onblur=\"this.value='';pU.ps." + SCRID + ".searchitemsavaillable(event,'')\" type=\"text\"/></span>"  
		+(SP.getSettingInt("UseProductsAttributes")==1?"		<button onclick=\"pU.ps." + SCRID + ".showcategory()\">"+SP.getItemCategoryLabel()+"</button>\t\n":"")
		+"		<button onclick=\"pU.ps." + SCRID + ".scrollToTop('gallery-div')\">"+translate(SP,"Top")+"</button>\t\n"
		+"		<button onclick=\"pU.ps." + SCRID + ".scrollPageDown('gallery-div')\">"+translate(SP,"PDw")+"</button>"
		+"		<button onclick=\"pU.ps." + SCRID + ".scrollPageUp('gallery-div')\">"+translate(SP,"PUp")+"</button>"
		+"		<button onclick=\"pU.ps." + SCRID + ".scrollToBottom('gallery-div')\">"+translate(SP,"Btm")+"</button>"
		+"          <button style=\"marging-left:10px;\" onclick=\"pU.ps." + SCRID + ".loadItems()\"><i class=\"fa fa-refresh \"></i></button>\t\n"
		+"	</div>"
		+"</div>"
	
		+"<div id=\"cart-container\" class=\" col-sm-6 col-xs-12 no-padding\" >"
		+"<div class=\" col-sm-12 col-xs-5 no-padding\" >"
		+"	<div id=\"cart\" class=\" \">"
		+"		\n"
		+"		<ul id=\"cart_gallery\" class=\"bxslider gallery ui-helper-reset ui-helper-clearfix\"></ul>"
		+"		\n"
		+"	</div>"
		
		+"	<div class=\"pagenavigator\">");
        
        // barcode / stock-ID entry form
        if(SP.getSettingInt("BarcodeScanner")==1 && SP.isAccessAllowed(53)) 
                    appendText(out,"<form  class=\"noformitevent barcodeform\"  onsubmit=\"pU.ps." + SCRID + ".selectsearchstockid($$('"+ SCRID + "SearchStockID')); return false;\" title='Enter Barcode or Stock-ID'>"
        		+"BCD/SID:<input class=\"barcodeinput novkeybaord\" id=\""+ SCRID + "SearchStockID\" type=\"text\" class=\"submitonenter\"/>"
                        +"<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+ SCRID + "SearchStockID')\"/>"
                        +"<input type='submit' class='hide' value='+' />"
        +"</form>");
        
		// The same four scroll buttons as the gallery navigator, pointed at the cart div.
		// cart_details then holds every total, payment and customer control below.
		appendText(out,"	<button  onclick=\"pU.ps." + SCRID + ".scrollToTop('cart')\">"+translate(SP,"Top")+"</button>\t\n"
		+"	<button  onclick=\"pU.ps." + SCRID + ".scrollPageDown('cart')\">"+translate(SP,"PDw")+"</button>"
		+"	<button  onclick=\"pU.ps." + SCRID + ".scrollPageUp('cart')\">"+translate(SP,"PUp")+"</button>"
		+"	<button  onclick=\"pU.ps." + SCRID + ".scrollToBottom('cart')\">"+translate(SP,"Btm")+"</button>"
		+"	</div>"
		+"</div>"
		+"	\n"
		+"<div id=\"cart_details\" class=\" col-sm-12 col-xs-7 no-padding\" style=\"overflow-y: auto;\">"
		+"		\n"
		+"		<div class=\"cart_totals\">");
		// The currency and amount fields live inside a hidden wrapper, so they stay in the page
		// for the script while the user never sees them.
		appendText(out,"<div class=\"hide\">");
		// The two helpers write into the same buffer at this exact spot, inside the hidden
		// wrapper.
		writeCurrencyField(out,SP,SCRID);appendAmountField(out,SP,SCRID);
        appendText(out,"</div>");
		// invisible_cs1 is an inline style reused on Paid, the payment options and the
		// split-payment inputs. A quotation (isinvoice false) hides them all. So does an invoice
		// when customers-make-payments is 0. In both cases the inputs still exist and keep their
		// value of 0.
		String invisible_cs1 =""; if(!isinvoice || SP.getCustomersMakePayments()==0) invisible_cs1 ="display:none;";
		// The totals spans start at 0 and are rewritten by calcTotal_Vat. The paragraph opened at
		// the end is shown only when discounts are allowed for customers and access check 42
		// passes, and it hosts the loyalty checkboxes.
		appendText(out,"<label class='right'>"+translate(SP,"Total Qty")+": <span id=\""+ SCRID + "carttqty\" class=\"bold2\">0</span> </label>"
        +"<label class='right'>"+translate(SP,"Sub Total")+": <span class=\"" + SCRID + "tcurrency\">&nbsp;</span> <span id=\""+ SCRID + "GTotal\" class=\"bold2\">0</span></label>"
		+"<p class='right no-margin' style=\""+(SP.getCustomersCanGetDiscount()!=0 && SP.isAccessAllowed(42) ?"":"display:none;")+"\" >");
		// The loyalty-point boxes are written only for invoices with PointAccuSystem set to 1. The
		// "use points" box starts checked when MinimumPointsRequired is above 0, and toggling it
		// reruns calcTotal_Vat. The "earn points" box always starts checked and is only read when
		// writeInvoice builds its request.
		if(SP.getSettingInt("PointAccuSystem")==1 && isinvoice) {appendText(out,"<span  title='Allow use of Earned-Loyalty-Points as discount on this transaction'><input cbig=\"1\" value=\"1\" name=\"PointValueUsed\" id=\""+ SCRID + "PointValueUsed\"" + " type=\"checkbox\""+" onchange=\"pU.ps." + SCRID + ".calcTotal_Vat(true)\"" +(SP.getSettingInt("MinimumPointsRequired")>0?" checked ":"")+" /> "+"Allow ULP"+"</span>"
             +"<span  style=\"padding-left:10px;\" title='Allow earning of Loyalty-Points on this transaction'>"+" <input cbig=\"1\"" + " value=\"1\"" + " name=\"PointValueEarn\""+ " id=\"" + SCRID + "PointValueEarn\""+ " type=\"checkbox\" checked  /> "+"Allow ELP"+"</span>"
             + "<br/>");}
		
        // Writes the discount inputs, which are read-only unless DirectDiscountEntryAllowed is 1,
        // so normally only calcTotal_Vat fills them from special discounts or points. Next come
        // the tax labels, hidden when tax is off, and the same for C. Tax when ctaxRate is 0, then
        // Paid and a hidden change row. The payment radios share the name Poption_SCRID with
        // values 0 cash, 1 bank, 2 both and 3 gift voucher; the voucher choice exists only when
        // UseGiftVoucher is 1. Each radio shows or hides BankInfo, SplitPayment and the voucher
        // box, then reruns calcchange. In the split fields, a non-empty, non-zero entry sets Paid
        // to CASH plus BANK, e.g. 30 and 70 give 100.
        appendText(out,"</p><p id=\""+ SCRID + "DiscountControlDiv\" class='right no-margin' style=\""+(SP.getCustomersCanGetDiscount()!=0 && SP.isAccessAllowed(42)?"":"display:none;")+"\">" +translate(SP,"Discount")+":  "
		+"<input "+(SP.getSettingInt("DirectDiscountEntryAllowed")==0? "readonly":"" )+" name=\"Discount\"   class=\"discount numeric1\"  id=\""+ SCRID + "Discount\"  value=\"\" "+changeHandlerAttr+"=\"pU.ps." + SCRID + ".calcTotal_Vat(true)\"   />"
			+"<input "+(SP.getSettingInt("DirectDiscountEntryAllowed")==0? "readonly":"" )+" id=\""+ SCRID + "DiscountPercent\" class=\"numeric\" "+changeHandlerAttr+"=\"pU.ps." + SCRID + ".calcTotal_Vat(true)\"  maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
		+"</p>"
		+"<label class='right' style=\""+(SP.getSettingInt("TaxEnabled")==0?"display:none;":"")+"\">"+translate(SP,"V. Tax")+": <span class=\"" + SCRID + "tcurrency\">&nbsp;</span> <span id=\""+ SCRID + "VAT\" class=\"bold2\">0</span></label>"
		+"<label class='right' style=\""+(SP.getSettingInt("TaxEnabled")==0 || SP.ctaxRate==0?"display:none;":"")+"\">"+translate(SP,"C. Tax")+": <span class=\"" + SCRID + "tcurrency\">&nbsp;</span> <span id=\""+ SCRID + "CTax\" class=\"bold2\">0</span></label>"
        +"<label class='right' >"+(isinvoice?translate(SP,"To Pay"):translate(SP,"Total"))+": <span class=\"" + SCRID + "tcurrency\">&nbsp;</span> <span id=\""+ SCRID + "topay\" class=\"bold2\">0</span></label>"
        +"<label class='right' style='"+invisible_cs1+"'>"+translate(SP,"Paid")+": <span class=\"" + SCRID + "tcurrency\">&nbsp;</span><input class='amountpaid numeric'  id=\""+ SCRID + "Paid\" value='0' "+changeHandlerAttr+"='pU.ps." + SCRID + ".calcchange();'/>  </label>"
        +"<label class='right' style='display:none;' id=\""+ SCRID + "changediv\" >"+translate(SP,"Change")+": <span class=\"" + SCRID + "tcurrency\">&nbsp;</span> <span id=\""+ SCRID + "changespan\" class=\"bold2\">0</span></label>"
        +"\t\t\t\n"
        +"<div class=\"paymentinfo\" style='"+invisible_cs1+"'>"
        +"<p class=\"formitem\" >"
           +"<span style=\"padding-left:2px;\" title='Cash'><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_"+SCRID+"\" value=\"0\" id=\""+ SCRID + "Poption_0\"  "+(SP.getDefaultPaymentMethod()==0?" checked=\"checked\" ":"")+" onchange=\"toggleHide('"+ SCRID + "BankInfo','');toggleHide('"+ SCRID + "SplitPayment','');toggleHide('"+ SCRID + "giftvoucherdiv','');pU.ps." + SCRID + ".calcchange();\"   />"
                                          +"<span class=\"link\" onclick=\"this.previousElementSibling.click()\">CSH</span>" 
                                    +"</span>"
           +"<span  style=\"padding-left:10px;\" title='Bank'><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_"+SCRID+"\" value=\"1\" id=\""+ SCRID + "Poption_1\" "+(SP.getDefaultPaymentMethod()==1?" checked=\"checked\" ":"")+" onchange=\"toggleShow('"+ SCRID + "BankInfo','');toggleHide('"+ SCRID + "SplitPayment','');toggleHide('"+ SCRID + "giftvoucherdiv','');pU.ps." + SCRID + ".calcchange();\"  />"
                                          +"<span class=\"link\" onclick=\"this.previousElementSibling.click()\">BNK</span>" 
                                    +"</span>"
           +"<span style=\"padding-left:10px;\" title='Both Bank and Cash'><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_"+SCRID+"\" value=\"2\" id=\""+ SCRID + "Poption_2\" onchange=\"toggleShow('"+ SCRID + "BankInfo','');toggleShow('"+ SCRID + "SplitPayment','');toggleHide('"+ SCRID + "giftvoucherdiv','');pU.ps." + SCRID + ".calcchange();\"  />"
                                          +"<span class=\"link\" onclick=\"this.previousElementSibling.click()\">BTH</span>" 
                                    +"</span>"
            +(SP.getSettingInt("UseGiftVoucher")==1?"<span style=\"padding-left:10px;\" title='Gift Voucher' ><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_"+SCRID+"\" value=\"3\" id=\""+ SCRID + "Poption_3\" onchange=\"toggleHide('"+ SCRID + "BankInfo','');toggleHide('"+ SCRID + "SplitPayment','');toggleShow('"+ SCRID + "giftvoucherdiv','');pU.ps." + SCRID + ".calcchange();\"  />"
                                          +"<span class=\"link\" onclick=\"this.previousElementSibling.click()\">GVC</span>" 
                                    +"</span>":"")
        +"</p>"
			+"<p style=\"display:none;\" id='"+ SCRID + "giftvoucherdiv'>"
				+"Gift Voucher:<input style=\"width:100px;\" name=\"GiftVoucher\" type=\"text\" id=\""+ SCRID + "GiftVoucher\"  />"
			+"</p>"
                +"<p style=\""+(SP.getDefaultPaymentMethod()==0?" display:none; ":"")+"\" id='"+ SCRID + "BankInfo'>"
                  +"BID:<input style=\"width:30px;\" name=\"BankAccID\" class=\"PopupControl\" popupclass=\"bankaccountpicker\" setaltdata=\"0\"  type=\"text\" id=\""+ SCRID + "BankAccID\" readonly=\"readonly\" value=\"1\" />" 
                  +" PT:<select name=\"BankPType\" id=\""+ SCRID + "BankPType\" >"
                           +"<option value='0'> </option>"
                           +"<option value='1'>"+translate(SP,"POS")+"</option>"
                           +"<option value='2'>"+translate(SP,"Transfer")+"</option>"
                           +"<option value='3'>"+translate(SP,"Deposit")+"</option>"
                           +"<option value='4'>"+translate(SP,"Cheque")+"</option>"
                           +"<option value='6'>"+translate(SP,"Payment-Gateway")+"</option>"
                           +"<option value='5'>"+translate(SP,"Others")+"</option>"
                 +"</select>"
                 +"</p>"
                 +"</div>"
             +"<div id=\""+ SCRID + "SplitPayment\"  style=\"display:none\">         "   
                 +"<label class='right' style='"+invisible_cs1+"'>"+translate(SP,"CASH")+": <span class=\"" + SCRID + "tcurrency\">&nbsp;</span><input class='amountpaid numeric'  id=\""+ SCRID + "PaidCASH\" value='0'"+" "+changeHandlerAttr+"=\"if(this.value!='' &&  this.value!=0) $$('"+ SCRID + "Paid').value=1*filter($$$('"+ SCRID + "PaidCASH')) + 1*filter($$$('"+ SCRID + "PaidBANK'))\" />  </label>"
                 +"<label class='right' style='"+invisible_cs1+"'>"+translate(SP,"BANK")+": <span class=\"" + SCRID + "tcurrency\">&nbsp;</span><input class='amountpaid numeric'  id=\""+ SCRID + "PaidBANK\" value='0'"+" "+changeHandlerAttr+"=\"if(this.value!='' &&  this.value!=0) $$('"+ SCRID + "Paid').value=1*filter($$$('"+ SCRID + "PaidCASH')) + 1*filter($$$('"+ SCRID + "PaidBANK'))\" />  </label>"
             +"</div>"
			+"		</div>"
		    +"<div class=\"customerinfo_container\">"
            +"	<div class=\"customerinfo\">");
            
         // The walk-in or registered choice appears only when UseWalkinCustomer is 1. Choosing a
         // radio calls resetform_customerchange with 0 or 1, and swaps the walk-in fields with the
         // customer picker.
         if(SP.getSettingInt("UseWalkinCustomer")==1) 
         {
             // With a default registered customer the registered radio comes first and is checked.
             // checked1 is not the checked attribute, so the walk-in radio starts unchecked.
             // Without walk-in support, a hidden customertype1 with value 1 and an empty
             // NewCustomerName are written, so the client code that looks these ids up still finds
             // them.
             if(SP.getSettingInt("UseDefaultRegisteredCustomer")==0) 

                appendText(out,"<p><span ><input rbig=\"1\" type=\"radio\" id=\""+ SCRID + "customertype0\" checked name=\"customertype_"+SCRID+"\" value=\"0\" onchange=\"pU.ps." + SCRID + ".resetform_customerchange(0);$('#"+ SCRID + "customerinfolabel').hide();$('#"+ SCRID + "NewCustomer').show();\"/>"+translate(SP,"Wal.")+"</span> &nbsp;&nbsp;&nbsp;&nbsp; <span ><input rbig=\"1\" type=\"radio\" id=\""+ SCRID + "customertype1\" name=\"customertype_"+SCRID+"\"  value=\"1\" onchange=\"pU.ps." + SCRID + ".resetform_customerchange(1); $('#"+ SCRID + "NewCustomer').hide();$('#"+ SCRID + "customerinfolabel').show();\"/>"+translate(SP,"Reg.")+"</span>"+"</p>");
             else   appendText(out,"<p><span ><input rbig=\"1\" type=\"radio\" id=\""+ SCRID + "customertype1\" name=\"customertype_"+SCRID+"\" checked value=\"1\" onchange=\"pU.ps." + SCRID + ".resetform_customerchange(1);  $('#"+ SCRID + "NewCustomer').hide();$('#"+ SCRID + "customerinfolabel').show();\"/>"+translate(SP,"Reg.")+"</span> &nbsp;&nbsp;&nbsp;&nbsp; <span ><input rbig=\"1\" type=\"radio\" id=\""+ SCRID + "customertype0\" checked1 name=\"customertype_"+SCRID+"\" value=\"0\" onchange=\"pU.ps." + SCRID + ".resetform_customerchange(0);$('#"+ SCRID + "customerinfolabel').hide();$('#"+ SCRID + "NewCustomer').show();\"/>"+translate(SP,"Wal.")+"</span> "+"</p>");
         }
         else appendText(out,"<input id=\""+ SCRID + "customertype1\"  type=\"hidden\" checked  name=\"customertype_"+SCRID+"\" value=\"1\"/>"
                                           +"<input type=\"hidden\" id=\""+ SCRID + "NewCustomerName\" name=\"NewCustomerName\" value=\"\" />");
		
		 // The walk-in fields are hidden when the registered customer is the default. The name is
		 // pre-filled with DefaultWalkinCustomerName, and resetform restores that name from
		 // UserPreferences after each sale.
		 if(SP.getSettingInt("UseWalkinCustomer")==1){
			appendText(out,"<div  id=\""+ SCRID + "NewCustomer\" style=\"text-align:right;"+(SP.getSettingInt("UseDefaultRegisteredCustomer")==1?"display:none;":"")+"\" >"
			+"<label class=\"formitem \">"+translate(SP,"Name")+":<input style='width:80px' class=\"valid \" id=\""+ SCRID + "NewCustomerName\" name=\"NewCustomerName\" value=\""+SP.getSettingString("DefaultWalkinCustomerName")+"\"/></label>"
			+"<label class=\"formitem \">"+translate(SP,"Add.")+":<input  style='width:80px' id=\""+ SCRID + "NewCustomerAddress\" name=\"NewCustomerAddress\"  /></label>"
			+"<label class=\"formitem \">"+translate(SP,"Mob.")+":<input  style='width:80px' id=\""+ SCRID + "NewCustomerMobile\" name=\"NewCustomerMobile\" /></label>"
			+"<label class=\"formitem \">"+translate(SP,"Email")+":<input  style='width:80px' id=\""+ SCRID + "NewCustomerEmail\" name=\"NewCustomerEmail\" /></label>"
			+"</div>");
			}
			// The picker box is hidden only when walk-in is on and is the default. calcTotal_Vat
			// reads span.SDiscount, span.PriceDiscountPercent and span.PointValue from inside this
			// div, and getcontentobject parses the name text found next to CustomerID.
			appendText(out,"<div  id=\""+ SCRID + "customerinfolabel\" style=\""+((SP.getSettingInt("UseWalkinCustomer")==1&& SP.getSettingInt("UseDefaultRegisteredCustomer")==0 )?"display:none;":"")+"\" >");
			// The picker's change callback passes -1, which matches neither case in
			// resetform_customerchange. A new customer therefore only triggers the reset or
			// recalculation part, and the Paid field is left as it is.
			writeCustomerPickerWithOptions(out,SP,db,SCRID,true,false,"pU.ps."+ SCRID+ ".resetform_customerchange(-1);","","");
			appendText(out,"</div>");
		
        // The Reset button is left out for invoices when access check 265 fails, and Submit always
        // starts the Validate chain. The hidden ajaxtempholder is where searchonserver loads
        // server search results before moving them into the gallery.
        appendText(out,"</div>"
        		+"\t\t\n"
        		+"	<div class=\"finalize\">"			
			+(isinvoice && !SP.isAccessAllowed(265)?"":"<button class='btn btn-default pull-left' onclick='pU.ps." + SCRID + ".resetform(0)'>" + translate(SP,"Reset") + "</button>")
			+"<button class='btn btn-primary' onclick=\"pU.ps." + SCRID + ".Validate()\">" + translate(SP,"SUBMIT") + "<i class=\"fa fa-arrow-circle-right hidden-xs\"></i></button>"
			+"	</div>"
			+"</div>"
			+"</div>"
		+"</div>"
		+"<div id=\""+ SCRID + "ajaxtempholder\" style=\"display:none;\"></div>"
        +"</div>");
        
	       
      // Written after the layout and before the script, so the fields exist by the time the
      // deferred ready handler and writeInvoice read them.
      writeHiddenFormFields(out,SCRID,SP,true);
      
     // Opens the single script block that everything up to the closing tag is appended into, so
     // each later appendText must produce valid JavaScript.
     appendText(out,"<script type=\"text/javascript\">");
   
    // The ready handler sizes the three areas from the viewport. For a height of 800, viewHeight
    // is 800-133=667 (+20 when pU.isbhtml, floor 460), giving gallery 609, cart 326.83 and details
    // 273.47. Below 480, e.g. a clamped 460, the shares become 0.39 and 0.5. Below 768 px width,
    // gallery and cart each get half minus 50, and details gets half. After 500 ms it maximises
    // the window, runs loadItems and, except in the mobile app client, refocuses the search on
    // window focus. itemclick adds only items still marked ingallery; cart clones lose that class.
    // addToCart clicks the add button of an existing cart row with the same ssid instead of adding
    // a duplicate row. stepquantity caps invoices at the max attribute (qty 3, max 3, +1 stays 3)
    // and removes a row once the value reaches 0.
    appendText(out,"$(function() {\n var viewHeight=pU.viewPort.height-81; viewHeight=viewHeight-37; viewHeight=viewHeight-7; viewHeight=viewHeight-3; viewHeight=viewHeight-5; if(pU.isbhtml) viewHeight=viewHeight+20;if(viewHeight<460) viewHeight=460;var gallary__h=viewHeight-58;var cart__h=viewHeight*0.49;var cart_details_h=viewHeight*0.41;if(viewHeight<480) {cart_details_h=viewHeight*0.5;cart__h=viewHeight*0.39;}if(pU.viewPort.width<768) {gallary__h=(viewHeight/2)-50;cart__h=(viewHeight/2)-50;cart_details_h=(viewHeight/2);}\t\t\n"
    	+"		$(\"#gallery-div\").css({'height':(gallary__h)+'px'  });\n"
    	+"		$(\"#cart\").css({       \n"
    	+"        'height':(cart__h)+'px'        \n"
    	+"        });\n"
    	+"		$(\"#cart_details\").css({       \n"
    	+"        'height':(cart_details_h)+'px'        \n"
    	+"        });\n setTimeout( function () {pU.toggleMaximiseMDI($('#"+SCRID+"visualinvoice'));"  
        +"pU.ps." + SCRID + ".loadItems();"
    	+"               if(window.dpole) window.dpole.showCustomerDisplayWelcomeMessage();\n"+(!SP.mobileAppClient?   "                    window.onfocus = function () { \n                       if(pU.ps."+SCRID+") pU.ps."+SCRID+".focusneeder();\n"
	+"                      };":"")
	+"}, 500 );"
        +"\t\t\n"
    	+"\t\t\n"
    	+"	});\n"
    	+"  pU.ps." + SCRID + ".itemscount=0;"
    	+"  pU.ps." + SCRID + ".loadItems=function(){"
        +" pU.getHTML('#gallery','InvoiceSalesItemsPopJS.jsp?htmltype2=1&__uid="+SP.getUserId()+"&SOSWUnits=1&scriptname="+SCRID+"&Ctype="+SP.getProductType()+"&WareHouseID="
        +((SP.getSettingInt("WareHouseID")>0)?SP.getSettingInt("WareHouseID")+"":"")+"'"
        +",function(){"
   	    +"	$( \"ul#gallery > li\" ).click(pU.ps." + SCRID + ".itemclick);\n"
        +(isinvoice && !SP.isAccessAllowed(267)?"$( \"ul.gallery > li input.quantity\" ).attr('readonly','readonly');$( \"ul.gallery > li button.minus\" ).addClass('hide');$( \"ul.gallery > li button.add\" ).addClass('hide');":"")
        +" pU.ps." + SCRID + ".itemscount=$( \"ul.gallery > li\" ).length;"
       
       
        +"                pU.ps." + SCRID + ".focusneeder();\n"


        +"}); "
        +"};"
    	+"  pU.ps." + SCRID + ".itemclick=function(event){"
	    +" var $item = $( this );\n"
	    +"			if($item.hasClass(\"ingallery\"))\n"
	    +"			{\n"
	    +"				pU.ps." + SCRID + ".addToCart( $item );\n"
        +"                               event.preventDefault();\n"
        +"				return false;\n"
        +"			}\n"
        +"};"
        
        +"  pU.ps." + SCRID + ".focusneeder=function(){"
        +"  if(UserPreferences['BarcodeScanner']=='1' && !pU.AppClientMobile && $$('"+ SCRID + "SearchStockID') ) $$('"+ SCRID + "SearchStockID').focus();\n"
        +"      else if(!pU.isTouchMobileDevice) $$('"+ SCRID + "SearchByName').focus();\n"
        +"};"
        
        +"  pU.ps." + SCRID + ".focusneeder2=function(){"
        +"  if(UserPreferences['BarcodeScanner']=='1' && !pU.AppClientMobile && $$('"+ SCRID + "SearchStockID')) $$('"+ SCRID + "SearchStockID').focus();\n"
        +"           else "+"{"+ " setTimeout( function () {"
        +"if(!pU.isTouchMobileDevice) $$('"+ SCRID + "SearchByName').focus();\n"
        +"}, 500 );"+"}"
        +"};"

        +"pU.ps." + SCRID + ".addToCart=function( $item ) {\n"
        +"var item_=$('#cart_gallery >li[ssid='+$item.attr('ssid')+']');"
        +"if(item_.length>0) item_.find('button.add').click();"
        +"else {$item.clone().removeClass('ingallery').appendTo($('#cart_gallery') );"
	    +" pU.ps." + SCRID + ".scrollToBottom('cart');"
        +"       pU.ps." + SCRID + ".calcTotal_Vat();" 
	    +"	}"
        +" };\n"
        
        +" pU.ps." + SCRID + ".removeFromCart=function( $item ) {\n"
        +"    $item.remove();\n"
        +"    pU.ps." + SCRID + ".calcTotal_Vat();" 
        +"		};\n"
        +"pU.ps.stepquantity=function(caller,val)\n"
	    +"	{\n"
        +"return pU.ps." + SCRID + ".stepquantity(caller,val);\n"
        +"	};\n"
        
        
        +"pU.ps." + SCRID + ".stepquantity=function(caller,val1)\n"
	    +"	{\n"
	    +"		var qty=$(caller).siblings(\"input.quantity\").eq(0);\n"
	    +"		\n"
	    +"		var max=1*filter(qty.attr('max'));\n"
	    +"		var val=qty.val()*1 + val1;\n"
        +"               if(pU.ps." + SCRID + ".isinvoice)"+"{ "
	    +"		if(val>0 && val<=max)\n"
	    +"		{\n"
	    +"		qty.val(val);\n"
	    +"		}\n"
        +"             } else qty.val(val);\n"
        +"             if(val<=0) { "
        +" var ite=qty.parent().parent();\n"
        +" setTimeout( function () {"+"pU.ps." + SCRID + ".removeFromCart(ite);"+"}, 5 );"+"}\n"
		
        
        
        
        +"              else          pU.ps." + SCRID + ".calcTotal_Vat();\n"
		+"        return false;\n"
	    +"	};\n"

        

        
        

	    
	    +"	\n"
	    +"	 pU.ps." + SCRID + ".scrollToTop=function(divid)\n"
	    +"	{\n"
	    +"		var mydiv = $('#'+divid);\n"
		+"		\n"
		+"		//mydiv.scrollTop(mydiv.prop('scrollHeight'));\n"
		+"		\n"
		+"		mydiv.stop().animate({\n"
		+"		  scrollTop: 0\n"
		+"		}, 500);\n"
            +"                       pU.ps." + SCRID + ".focusneeder();\n"
	    +"	};\n"


		+"	 pU.ps." + SCRID + ".scrollPageDown=function(divid)\n"
	    +"	{\n"
		+"		var mydiv = $('#'+divid);\n"
        +"		var offset=mydiv.height();\n"
        +"		var scrollTop=mydiv[0].scrollTop;\n"
        +"		//alert(scrollTop+\" \"+offset);\n"
		+"		mydiv.stop().animate({\n"
		+"		  scrollTop: scrollTop+offset\n"
		+"		}, 500);\n"
            +"                       pU.ps." + SCRID + ".focusneeder();\n"
		+"	};\n"




        +"	 pU.ps." + SCRID + ".scrollPageUp=function(divid)\n"
	    +"	{\n"
		+"		var mydiv = $('#'+divid);\n"
        +"		var offset=mydiv.height();\n"
        +"		var scrollTop=mydiv[0].scrollTop;\n"
        +"		//alert(scrollTop+\" \"+offset);\n"
		+"		mydiv.stop().animate({\n"
		+"		  scrollTop: scrollTop-offset\n"
		+"		}, 500);\n"
            +"                       pU.ps." + SCRID + ".focusneeder();\n"
		+"	};\n"




		+"	 pU.ps." + SCRID + ".scrollToBottom=function(divid)\n"
	    +"	{\n"
		+"	var mydiv = $('#'+divid);\n"
		+"		\n"
		+"		//mydiv.scrollTop(mydiv.prop('scrollHeight'));\n"
		+"		\n"
		+"		mydiv.stop().animate({\n"
		+"		  scrollTop: mydiv[0].scrollHeight\n"
		+"		}, 500);\n"
            +"                       pU.ps." + SCRID + ".focusneeder();\n"
		+"	};\n");
	    
		
        // Only when SpecialDiscountAllowed is 1 is pU.ps.specialdiscounts defined at all.
        // calcTotal_Vat walks these arrays only when the client pref of the same name is '1'.
        if(SP.getSettingInt("SpecialDiscountAllowed")==1)
        {
            // Unlike most state, these arrays sit directly on pU.ps and not under SCRID.
            appendText(out,"pU.ps.specialdiscounts=[];");
            // Orders the rows by Discount, descending. The client loop stops at the first rule
            // whose conditions match, so this order decides which rule wins.
            ResultSetWrapper specialdiscount = db.query("select * from `special_discounts` where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`="+SP.getLocationId()+") order by `Discount` desc");
            while(specialdiscount.next())
            {
            // Each row becomes a JavaScript object literal. Removing every '-' or ':' turns dates
            // and times into plain integers, so a time of 14:30:00 becomes 143000 and compares
            // numerically with pU.gettime_int. An empty value falls back to "0", which the client
            // reads as "no limit". Currency and MinimumAmount are printed unquoted as numbers.
            // Discount is quoted so that a trailing % survives for the percent test.
            appendText(out,"pU.ps.specialdiscounts.push( {'Currency':"
                +specialdiscount.getString("Currency")+""
                +",'StartDate':"+valueOrDefault(specialdiscount.getString("StartDate").replace("-", ""),"0")
                +",'StopDate':"+valueOrDefault(specialdiscount.getString("StopDate").replace("-", ""),"0")
                +",'StartTime':"+valueOrDefault(specialdiscount.getString("StartTime").replace(":", ""),"0")
                +",'StopTime':"+valueOrDefault(specialdiscount.getString("StopTime").replace(":", ""),"0")
                    +",'MinimumAmount':"+specialdiscount.getString("MinimumAmount")+""
                    +",'Discount':'"+specialdiscount.getString("Discount")+"'"
                +"}"
            +");");
            }
            specialdiscount.refreshRows();
            // The item-level array is defined even when item discounts are off, so the loop in
            // calcTotal_Vat finds an empty array instead of an undefined one.
            appendText(out,"pU.ps.specialdiscounts_items=[];");
            // Item-level rules load only with AllowItemDiscountsOnWrite set to 1, on top of the
            // invoice-level ones above.
            if(SP.getSettingInt("AllowItemDiscountsOnWrite")==1)
            {
                specialdiscount = db.query("select * from `special_items_discounts` where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`="+SP.getLocationId()+") order by `Discount` desc");
                while(specialdiscount.next())
                {
                // ItemIDS is wrapped in commas so that membership is a substring test. For example
                // "12,c5" becomes ",12,c5,", where PSID 12 matches "12," and category 5 matches
                // "c5,". An empty column becomes ",,", which the client treats as matching every
                // item. ItemType -1 and Currency -1 act as wildcards.
                appendText(out,"pU.ps.specialdiscounts_items.push( {'Currency':"
                    +specialdiscount.getString("Currency")+""
                    +",'StartDate':"+valueOrDefault(specialdiscount.getString("StartDate").replace("-", ""),"0")
                    +",'StopDate':"+valueOrDefault(specialdiscount.getString("StopDate").replace("-", ""),"0")
                    +",'StartTime':"+valueOrDefault(specialdiscount.getString("StartTime").replace(":", ""),"0")
                    +",'StopTime':"+valueOrDefault(specialdiscount.getString("StopTime").replace(":", ""),"0")
                       +",'MinimumQty':"+specialdiscount.getString("MinimumQty")+""
                       +",'ItemType':"+specialdiscount.getString("ItemType")+""
                       +",'ItemIDS':',"+specialdiscount.getString("ItemIDS")+","+"'"
                       +",'Discount':'"+specialdiscount.getString("Discount")+"'"
                    +"}"
                +");");
                }
                specialdiscount.refreshRows();
            }
        }
         // Validate blocks an empty cart, a registered choice without CustomerID, and a walk-in
         // without a name. For invoices, when access check 269 fails and customers pay during
         // invoicing, it also blocks Paid below ToPay. writeInvoiceConfirm may require
         // creditauthorization, and writeInvoice then serialises each cart row as nine values. The
         // first eight (stype, sid, 1, qty, price, taxable, priceA, itemdisc) each end in a
         // newline, and the notes end with "_", with rows joined by a newline. TheTotal is Amount
         // minus DISC, less VAT too when VAT is inclusive; Amount 110, VAT 10, DISC 5 gives 95
         // inclusive and 105 otherwise. On status 1 it stores the new LastUpdate and prints
         // (offline print when the id starts "OF"), then resets.
         appendText(out," pU.ps." + SCRID + ".Validate=function()\n"
	    +"{\n"
        +"	if (pU.ps." + SCRID + ".TQty==0) {alert('" + translate(SP,"At least 1 item should be in the cart") + ".');return false;}\n"  
	    +"	if ($$('"+ SCRID + "customertype1').checked && $$$('"+ SCRID + "CustomerID')==\"\" ) {alert(\'" + translate(SP,"Enter the") + " "+translate(SP,SP.getCustomerLabel()) + " "+translate(SP,"name or select a registered")+" "+translate(SP,SP.getCustomerLabel())+"\');return false;}\n"
        +"       if($$('"+ SCRID + "customertype0') && $$('"+ SCRID + "customertype0').checked && $$$('"+ SCRID + "NewCustomerName')==\"\"  ) {alert('"+translate(SP,"Enter the  Walk-In")+ " "+translate(SP,SP.getCustomerLabel()) + " "+translate(SP,"Name")+"');return false;}\n"
        	
        	+((isinvoice && !SP.isAccessAllowed(269) && SP.getSettingInt("CustomersMakePaymentsDuringInvoicing")==1 ? ""+"if( filter($$$('"+ SCRID + "Paid')) < pU.ps." + SCRID + ".ToPay )"
                                                      + "{alert('You are not allowed to sell on CREDIT. "+translate(SP,SP.getCustomerLabel())+" should pay completely .');return false;}":""))
        
        +"\n"
        
        
        +" if(pU.ps." + SCRID + ".invoiceaddfields>0)"+"{"
                  +"       setabsposition($('#" + SCRID + "invoiceextrafeilds')).show();\n"
                  +"$$('" + SCRID + "invoiceextrafeilds_proceed').focus();\n"
                    +"}"
                    +" else pU.ps." + SCRID + ".writeInvoiceConfirm();"                        
        +"};\n"
        
        +" pU.ps." + SCRID + ".writeInvoiceConfirm=function()\n"
        +"{\n"
        +(isinvoice && SP.getSettingInt("CreditInvoiceAuthorization")==1 ? ""+"if( filter($$$('"+ SCRID + "Paid')) < pU.ps." + SCRID + ".ToPay )"
                                                      + "{"
                                                   +" if(!pU.ps." + SCRID + ".creditauthorization()) return false;"
                                                    +"}":"")
        
        +"\n"
        +"	pU.ps." + SCRID + ".writeInvoice();\n"
        +"};\n"
        +" pU.ps." + SCRID + ".writeInvoice=function()\n"
	    +"{\n"
        +" var target=$('#" + SCRID + "responsetarget');"
         +" if(target.attr('ajaxrunning')===\"1\") return false;"
       +"	var itemsdata=\"\";\n"
	    +"	var obj= $('#cart_gallery input.quantity');\n"
	    +"	var len=obj.length;\n"
	    +"	var i=0;"
	    +"	for(i=0;i<len;i++)\n"
	    +"	{\n"
         +"     var obj_=obj.eq(i); "
         +"     var qty=1*obj_.val();"
         +"     var price=1*filter(obj_.attr('price'));"
		+"     var priceA=1*filter(obj_.attr('priceA'));"
          
	    +"		if(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
	    +"		itemsdata+=obj_.attr('stype')+\"\\n\";\n"
	    +"		itemsdata+=obj_.attr('sid')+\"\\n\";\n"
	    +"		itemsdata+=\"1\"+\"\\n\";"
	    +"		itemsdata+=qty +\"\\n\";\n"
	    +"		itemsdata+=price+\"\\n\";\n"
		+"		itemsdata+=obj_.attr('taxable')+\"\\n\";\n"
	    +"		itemsdata+=priceA+\"\\n\";\n"
	    +"		itemsdata+=obj_.attr('itemdisc')+\"\\n\";\n"
	    +"	        itemsdata+=obj_.attr('addnotes') + \"_\";\n"

	        
	    +"	}\n"
	       +" var TheTotal_g= pU.ps." + SCRID + ".Amount-pU.ps." + SCRID + ".DISC;\n"
         +"  if(pU.ps." + SCRID + ".VatInclusive==1) \n"
         +"  {\n"
         +"  TheTotal_g= pU.ps." + SCRID + ".Amount-pU.ps." + SCRID + ".VAT-pU.ps." + SCRID + ".DISC;\n"
         +"  }\n"
	    +"		\n"
	    +"\t\tvar obj={\t\t\t\n"
      +"      rpMode:4,\n"
      +"      _noUI:1,\n"
	    +"		  LastUpdate:$$$('"+ SCRID + "LastUpdate'),\n"
        +"		  csrftokenkey: getelementattr($$('"+ SCRID + "csrfcontrol'),'name'),\n"
        +"		  csrftoken: $$$('"+ SCRID + "csrfcontrol'),\n"
        +"		  CustomerID:$$$('"+ SCRID + "CustomerID'),\n"
	    +"Currency:$$$('"+ SCRID + "CurrencyID'),\n"
        +"ToGCRate:$$$('"+ SCRID + "ToGCRate'),\n"
		+"TheTotal:TheTotal_g,\n"
	    +"Total:pU.ps." + SCRID + ".Amount,\n"
	    +"Vat:pU.ps." + SCRID + ".VAT,\n"
		+"CTax:pU.ps." + SCRID + ".CTax,\n"
	    +"Discount:pU.ps." + SCRID + ".DISC,\n"
	    +"ToPay:pU.ps." + SCRID + ".ToPay,\n"
	    +"Change:pU.ps." + SCRID + ".Change,\n"
	    +"Paid:$$$('"+ SCRID + "Paid'),\n"
        +"PaidCASH:$$$('"+ SCRID + "PaidCASH'),\n"
        +"PaidBANK:$$$('"+ SCRID + "PaidBANK'),\n"
        +"GiftVoucher:$$$('"+ SCRID + "GiftVoucher'),\n"
	    +"save:1,\n"
	    +"Items:len,\n"
	    +"ItemsData:itemsdata\n"
	    +"			};\n"       
        + "   if($$('"+ SCRID + "customertype0')) {\n"
        + "     if($$('"+ SCRID + "customertype0').checked) obj.customertype=$$$('"+ SCRID + "customertype0');\n"
        + "     else obj.customertype=$$$('"+ SCRID + "customertype1');\n"
        + "      }\n"
        + "   else obj.customertype=$$$('"+ SCRID + "customertype1');\n"
        + "   if($$('"+ SCRID + "NewCustomerName'))    obj.NewCustomerName=$$$('"+ SCRID + "NewCustomerName');\n"
        + "   if($$('"+ SCRID + "NewCustomerAddress'))    obj.NewCustomerAddress=$$$('"+ SCRID + "NewCustomerAddress');\n"
        + "   if($$('"+ SCRID + "NewCustomerMobile'))    obj.NewCustomerMobile=$$$('"+ SCRID + "NewCustomerMobile');\n"
        + "   if($$('"+ SCRID + "NewCustomerEmail'))    obj.NewCustomerEmail=$$$('"+ SCRID + "NewCustomerEmail');\n"


        +"     obj.Supplied=1;\n"
        +"     if($$('"+ SCRID + "Poption_0').checked) obj.Poption=$$$('"+ SCRID + "Poption_0');\n"
        +"     else if($$('"+ SCRID + "Poption_1').checked) obj.Poption=$$$('"+ SCRID + "Poption_1');\n"
        +"     else if($$('"+ SCRID + "Poption_3') && $$('"+ SCRID + "Poption_3').checked) obj.Poption=$$$('"+ SCRID + "Poption_3');\n"
        +"     else obj.Poption=$$$('"+ SCRID + "Poption_2');\n"
        +"   obj.BankAccID=$$$('"+ SCRID + "BankAccID');\n"
        +"   obj.BankPType=$$$('"+ SCRID + "BankPType');\n"
        +"   obj.BankBranch='N/A';\n"
        +"   obj.BankDate='"+currentDateString() +"';\n"
        +"   obj.RefNo='N/A';\n"
        +"   obj.BankDepositor='';\n"
	+"   if($$('"+ SCRID + "PointValueUsed') && $$('"+ SCRID + "PointValueUsed').checked )    obj.PointValueUsed=1;\n"
        +"   if($$('"+ SCRID + "PointValueEarn') && $$('"+ SCRID + "PointValueEarn').checked )    obj.PointValueEarn=1;\n"


        +" if( pU.ps." + SCRID + ".invoiceaddfields>0)"+"{"
        +"    $(\"input:not([type='button']),select,textarea\" ,$('#" + SCRID + "invoiceextrafeilds')).each(function()\n"
        +"   {\n"
        +"      var ele=$(this);obj[ele[0].name]=ele[0].value;\n"
        +"   });        \n"
        +"}"       
		+"  target.html(pU.loadingHTML);"
        +" target.attr('ajaxrunning','1'); "
        

        
	    +"	pU.AjaxData(pU.ps." + SCRID + ".submiturl, obj\n"
		+"		  ,function(data)\n"
	    +"		  {\n"
        +"                  target.html(data);"
        +"                  pU.handleFormResponseCode(4,null,target);"
        
        
        +"                    var reply=target.find('reply');"
        +"                    var status=reply.attr('status')*1;"
        +"                    if(status==1)"
        +"                    {"
        +"                  $$('" + SCRID + "LastUpdate').value=reply.attr('lastupdate');"
        +"                        var tid=0;"
		+"                        var uss = reply[0].getElementsByTagName('transactionid');"
		+"                        if(uss.length>0) tid=uss[0].getAttribute('val');"
	    +"                            try{"
		+"                                if(tid!='') "
	    +"                                {"
	    +"if(tid.substring(0,2)==='OF') pU.ps."+ SCRID + ".callprintoffline_visual(tid);"
	    +"                                  else  pU.ps."+ SCRID + ".callprint(tid);"
        +"                                   pU.ps."+ SCRID + ".resetform(tid);"
	    
		+"                                }"
		+"                            }catch(exception){ console_log(exception);}"
        +"                    }"
		+"                   target.attr('ajaxrunning','0');           \n"

		+"		  }\n"
		+"           ,function(errorThrown ) {\n"
		+"     target.attr('ajaxrunning','0');           \n"
		+"  }\n"
		+");\n"
	    +"};\n");
       
       // Credit-authorization state starts cleared. resetform clears the same three values after
       // each sale, so an approval never carries over to the next cart.
       appendText(out,"pU.ps." + SCRID + ".creditauthorize_sent=0;"
                               +"pU.ps." + SCRID + ".creditauthorized=0;"
                               +"pU.ps." + SCRID + ".creditauthorized_uuid=0;");
        // creditauthorization is a two-step state machine that always returns false until
        // approval, because the answers arrive asynchronously. The first call hashes a snapshot of
        // the cart and sends it as task 0. The JSON is URI-encoded before btoa, since btoa only
        // accepts single-byte characters. Later calls re-hash the cart; a different hash resets
        // the state and sends a new request. Otherwise they poll with task 1, and a reply of '1'
        // marks the sale approved and reruns Validate, which now passes this check. The snapshot
        // is taken with settime false, so the hash does not change with the clock.
        appendText(out,"	  pU.ps." + SCRID + ".creditauthorization=function()\n"
                 +"{\n"
                 +" if(pU.ps." + SCRID + ".creditauthorized==1) return true;"
                 +" if(pU.ps." + SCRID + ".creditauthorize_sent==1) "+"{"
                 +" var t_uuid=pU.hashCode(JSON.stringify(pU.ps." + SCRID + ".getcontentobject('"+ SCRID + "',false)));"
                 +" if(t_uuid!=pU.ps." + SCRID + ".creditauthorized_uuid)"+"{ "
                 +"alert('"+translate(SP,SP.getInvoiceLabel())+" Content has been changed. Fresh Authorization Request will be sent now. ');"
                 +"pU.ps." + SCRID + ".creditauthorize_sent=0;"
                 +"pU.ps." + SCRID + ".creditauthorized=0;"
                 +"pU.ps." + SCRID + ".creditauthorized_uuid=0;"
                 +"return pU.ps." + SCRID + ".creditauthorization();"
                 +"}"
                 +"pU.ajax({"
                 +"    type: 'GET',"
                 +"   url: 'AuthorizationRequest.jsp?rpMode=5&task=1&type=544&uuid='+pU.ps." + SCRID + ".creditauthorized_uuid ,"
                 +"     success: function(data, textStatus)"+"{"
                 +"if(data=='1') "+"{ "
                 +"pU.ps." + SCRID + ".creditauthorized=1;"
                 +"pU.allow_RU(); "
                 +"pU.ps." + SCRID + ".Validate();"
                 +"}"
                +" else "
                +"alert('Still waiting for authorization for this  CREDIT-"+translate(SP,SP.getInvoiceLabel())+". Try submiting it again after 1 or 2 minutes ');"
                 +"},"
                 +"     error: function (XMLHttpreq, textStatus) {"
                 +" alert('error:'+textStatus);"
                 +"  }"
                 +"   });"
                 +"}"
                 +"else "+"{"
                 +" var data_s=JSON.stringify(pU.ps." + SCRID + ".getcontentobject('"+ SCRID + "',false));"
                 +" pU.ps." + SCRID + ".creditauthorized_uuid=pU.hashCode(data_s);"
                 +"pU.ajax({"
                 +"    type: 'GET',"
                 +"   url: 'AuthorizationRequest.jsp?task=0&type=544&uuid='+pU.ps." + SCRID + ".creditauthorized_uuid+'&datajson_b64='+encodeURIComponent(btoa(encodeURIComponent(data_s)))," 
                 +""
                 +"     success: function(data, textStatus)"+"{"
                 +"pU.ps." + SCRID + ".creditauthorize_sent=1;"
                 +"alert('Authorization request for this  CREDIT-"+translate(SP,SP.getInvoiceLabel())+" has been sent. Try submiting it again after 1 or 2 minutes');"
                 +"pU.disallow_RU(); "
                 +"},"
                 +"     error: function (XMLHttpreq, textStatus) {"
                 +" alert('error:'+textStatus);"
                 +"  }"
                 +"   });"
                 +"}"
                 +"return false;"
                 +"};\n");

        
        appendText(out,"  pU.ps." + SCRID + ".invoicecompleted=function(tid){"
        +"};\n");
        
      
        // This is what searchitemsavaillable2 reads to decide whether an emptied search shows all
        // items (0) or the category list (1).
        appendText(out,"pU.ps." + SCRID + ".DisplayMode="+DisplayMode+";");
        // The flag is true while a chosen category's items are on show, so clearing the search box
        // keeps that filtered view instead of restoring everything.
        appendText(out,"pU.ps." + SCRID + ".cat_items_showing=false;");     
        // On Enter with text, the first visible gallery item goes into the cart, or a server name
        // search runs when none is visible. Any other key restarts a 200 ms timer that passes the
        // text to searchitemsavaillable2. That function matches it as a lowercase substring of
        // each item's desc, so "cola" shows "Diet Cola 330ml". Category items are filtered by an
        // exact cat_id match. Barcode entry is reduced to upper-case letters and digits and tried
        // as R_1_, then R_0_, then bc_ classes on gallery items. If none match it falls back to
        // searchonserver, which moves the returned items into the gallery and adds the first one.
        appendText(out,"pU.ps." + SCRID + ".searchitemsavaillabletimeout;"
	    +" pU.ps." + SCRID + ".searchitemsavaillable=function(evt,data2)"
	    +"{"
            +"                            evt = evt || window.event;\n"
            +"                            var charCode = evt.keyCode || evt.which;\n"
            +"                            if(charCode==13 && data2!=''){ "
	    +"var item=$('#gallery-div ul.gallery > li').filter(':visible');"
	    +"if(item.length==0) pU.ps." + SCRID + ".searchonserver(1,data2);"
                +" else {"
                +" pU.ps." + SCRID + ".addToCart( item.eq(0) );"
                +" $$('"+ SCRID + "SearchByName').value='';"
                +" }"
                    +" return;"
            +"}\n"
           +"window.clearTimeout(pU.ps." + SCRID + ".searchitemsavaillabletimeout);\n"
		   +"pU.ps." + SCRID + ".searchitemsavaillabletimeout = window.setTimeout(pU.ps." + SCRID + ".searchitemsavaillable2,'200',data2);\n"

	    
	    +"};"
	    +" pU.ps." + SCRID + ".searchitemsavaillable2=function(data)"
	    +"{"
	    +"   if(data==='') {"
            +"if(pU.ps." + SCRID + ".cat_items_showing) return;"
	    +"else $('#categoryname').hide();"	    
		+"if(pU.ps." + SCRID + ".DisplayMode==0) $('ul#gallery > li').show();"
		+" else pU.ps." + SCRID + ".showcategory();"
            +"return;"
	    +"}\n"
	    +"else {"
	    +"pU.ps." + SCRID + ".hidecategory();"
	    +"}"
	    +"  data=data.toLowerCase();\n"
	    +"   $('ul#gallery > li' ).each(function( event ) {\n"
	    +"			var $item = $(this);\n"
	    +"var data3=$item.attr('desc').toLowerCase();\n"
	    +"			if((data===data3 || data3.indexOf(data)>=0)) $item.show();\n"
	    +"       else $item.hide();\n"
	    +"		});\n"
	    +"};\n"
	    
	    +" pU.ps." + SCRID + ".hidecategory=function()"
	    +"{" 
	    +"pU.ps." + SCRID + ".cat_items_showing=false;  "
	    +"$('#categoryname').hide();"
	    +"$('ul#categorygallery').hide();"
        +"$('ul#gallery').show();"
	    +"};"
	    
	    +" pU.ps." + SCRID + ".showcategory=function()"
	    +"{" 
	    +"$('ul#gallery').hide();"
	    +"$('#categoryname').hide();"
        +"$('ul#categorygallery').show();"
	    +"};"
	    
	    +" pU.ps." + SCRID + ".showitemsofcategory=function(catid,catname)"
	    +"{" 
	    +"$('ul#categorygallery').hide();"
        +"$('ul#gallery').show();"
	    +"$('#categoryname').text(catname).show();"        
	    +"pU.ps." + SCRID + ".cat_items_showing=true;"        
	    +"pU.ps." + SCRID + ".searchitemsavaillablecategory(catid);"
	    +"};"
	    
	    	    
	    +" pU.ps." + SCRID + ".searchitemsavaillablecategory=function(data)"
	    +"{"           
	    +"   if(data==='') {$('ul#gallery > li').show();return;}\n"
	    
	    +"   $('ul#gallery > li' ).each(function( event ) {\n"
	    +"			var $item = $(this);\n"
	    +"var data3=$item.attr('cat_id');\n"
	    +"			if(data===data3) $item.show();\n"
	    +"      else $item.hide();\n"
	    +"		});\n"
	    +"};"
	    
	    +" pU.ps." + SCRID + ".selectsearchstockid=function(ele)" 
	    +"{\n"
            +"var dat=$(ele).val();"
            +"dat=filterAlphaNumeric(dat);\n"
            +"dat=dat.toUpperCase();"
	    +"var item=$('ul.gallery > li.ingallery.R_1_'+dat).eq(0);"
            +"if(item.length==0) "
                +" item=$('ul.gallery > li.ingallery.R_0_'+dat).eq(0);"
            +"if(item.length==0) "
                +" item=$('ul.gallery > li.ingallery.bc_'+dat).eq(0);"
            +"if(item.length>0) "+"{"
            +"      pU.ps."+ SCRID + ".addToCart(item);"
            +"} "
            +"else{"
                +" pU.ps." + SCRID + ".searchonserver(0,dat);"
	    +"} "        
            +"ele.value='';\n"
            +"ele.focus();\n"
            +"}\n"
            
            +" pU.ps." + SCRID + ".searchonserver=function(searchtype,dat)" 
	    +"{\n"
	    +" pU.getHTML('#"+ SCRID + "ajaxtempholder'"
        +",'InvoiceSalesItemsPopJS.jsp?rpMode=1&htmltype2=1&Ctype="+SP.getProductType()+"&SOSWUnits=1&'+(searchtype==0?'BarcodeStockID=':'Name=')+dat"
        +",function(){"
                +" var item=$('#"+ SCRID + "ajaxtempholder').children('li')"
                +".appendTo('#gallery')"
                +".click(pU.ps."+ SCRID + ".itemclick)"
                +".eq(0);\n"
                +"if(item.length>0) { "
                   +"pU.ps." + SCRID + ".addToCart(item);"
                   +(isinvoice && !SP.isAccessAllowed(267)?"item.find( \"input.quantity\" ).attr('readonly','readonly');item.find(  \"button.minus\" ).addClass('hide');item.find( \"button.add\" ).addClass('hide');":"")
                +"}"
                +"}); "
	    +"}\n");
        // These totals start at zero before any item is added, so Validate's empty-cart check and
        // writeInvoice see numbers even before the first recalculation.
        appendText(out,"     pU.ps." + SCRID + ".TQty=0;\n"
        +"     pU.ps." + SCRID + ".Amount=0;\n"
		+"     pU.ps." + SCRID + ".AmountV=0;\n"
        +"     pU.ps." + SCRID + ".DISC=0;\n"
        +"     pU.ps." + SCRID + ".VAT=0;\n"
		+"     pU.ps." + SCRID + ".CTax=0;\n"
        +"     pU.ps." + SCRID + ".ToPay=0;\n"
	    +"     pU.ps." + SCRID + ".Change=0;\n");
        
         // The global alias lets shared code recalculate without knowing SCRID, and a later
         // screen's script replaces it. Per cart row, the price starts from defaultprice and is
         // adjusted only when the row is not marked priceedited. At most one rule applies, checked
         // in this order: the registered customer's RCustomerPrice (added, as a percent when it
         // holds %), the customer's PSID:rate list, the price-level percent, then wholesale tiers.
         // Tiers do not stop at the first match, so with price 100 and "10:5,50:10%" a qty of 20
         // gives 95 and a qty of 60 gives 90. A price-level percent of 15 turns 100 into 85.
         appendText(out," pU.ps.calcTotal_Vat=function()\n"   
	    +"{\n"
	    +"pU.ps." + SCRID + ".calcTotal_Vat();\n"
	    +"};"
        
        +" pU.ps." + SCRID + ".calcTotal_Vat=function()\n"   
	    +"{\n"
	    +"     pU.ps." + SCRID + ".TQty=0;\n" 
	    +"      pU.ps." + SCRID + ".Amount=0;\n"
	    +"     pU.ps." + SCRID + ".AmountV=0;\n"
	    +"      pU.ps." + SCRID + ".DISC=0;\n"
        +"      pU.ps." + SCRID + ".VAT=0;\n"
	    +"      pU.ps." + SCRID + ".CTax=0;\n"
        +"      pU.ps." + SCRID + ".ToPay=0;\n"
	    +"	var obj= $('#cart_gallery input.quantity')\n"
	    +"	var len=obj.length;\n"
	    +"	var i=0;"
	    +"var itemspecificdiscount=false;"
        +"	for(i=0;i<len;i++)\n"
	    +"	{\n"
            +"     var obj_=obj.eq(i); "
            +"     var qty=1*obj_.val();"
            +"     var price=1*filter(obj_.attr('defaultprice'));"
           +" var SDiscountUsed=false;\n"

        +"if(obj_.attr('priceedited')=='1') SDiscountUsed=true;\n"
	 +"  if(!SDiscountUsed){"
	 
		 +"     var RCustomerPrice=obj_.attr('RCustomerPrice');"
		 +"     if($$('"+ SCRID + "customertype1').checked && $$$('"+ SCRID + "CustomerID')>0 && UserPreferences['AllowRCustomerPrice']=='1' && RCustomerPrice!=''){\n" //registered customer
		 +"      var newprice=price;\n        "
		 +" newprice=todecimal(price+   (RCustomerPrice.indexOf('%')>-1?price*(filter2(RCustomerPrice)/100):filter2(RCustomerPrice))  ,"+SP.autoPriceDPlaces+");\n"
		+"   price=newprice;"
                +"SDiscountUsed=true; "
		+" }"
	+" }"
	    +"  if(!SDiscountUsed)"+"{"
	 
		+" var SDiscount='';\n"
	    +"if($$('"+ SCRID + "customertype1').checked && $$$('"+ SCRID + "CustomerID')>0) SDiscount=$('#"+ SCRID + "customerinfolabel span.SDiscount').attr('val')+'';\n"
	 	+" if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) "+"{"
	+"       var PSID=obj_.attr('PSID') ;"
	  +"       var spti1=SDiscount.split(',');\n"
	  +"       var $len=spti1.length;\n"
	  +"       var $i;\n"
	  +"      for($i=0;$i<$len;$i++)\n"
	  +"      {\n"
	+"var data_=spti1[$i].split(':');\n"
	+"if( data_[0]==PSID) "+"{"
                +"SDiscountUsed=true; "
		+"  price=todecimal( price+    (data_[1].indexOf('%')>-1?price*(filter2(data_[1])/100):filter2(data_[1]))  ,"+SP.autoPriceDPlaces+");\n"
		+" break;"+"}\n"
	  +"       }\n"
		
	+"}"
	+" }"
	    +"  if(!SDiscountUsed)"+"{"
	    +"     var PriceDiscountPercent=0;"
	    +"     if($$('"+ SCRID + "customertype1').checked && $$$('"+ SCRID + "CustomerID')>0) PriceDiscountPercent=$('#"+ SCRID + "customerinfolabel span.PriceDiscountPercent').attr('val')*1;\n"
	    +"     if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 && obj_.attr('PriceLevelReduceable')=='1'){\n"
	    +"     var newprice=todecimal( price-price*(PriceDiscountPercent/100) ,"+SP.autoPriceDPlaces+");\n"
	    +"   price=newprice;"
                +"SDiscountUsed=true; "
	    +" }"
	+" }"

		
	 +"  if(!SDiscountUsed)"+"{"
		+"     var SDiscount=obj_.attr('SDiscount');"
		+"     if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && SDiscount!=''){\n"
		+"      var newprice=price;\n        "
                +"    var spti1=SDiscount.split(',');\n"
		+"     var $len=spti1.length;\n"
		+"    var $i;\n"
		+"      for($i=0;$i<$len;$i++)\n"
		+" {\n"
                +"     if(spti1[$i]=='') continue;\n"
		+"     var data_=spti1[$i].split(':');\n"
		+"     if(data_.length==1) continue;\n"
		+"     if( qty>= 1*data_[0]) newprice=todecimal(price-   (data_[1].indexOf('%')>-1?price*(filter(data_[1])/100):filter(data_[1]))  ,"+SP.autoPriceDPlaces+");\n"
		+" }\n"
		+"   price=newprice;"
		+" }"
		+" }");
         // Converts the adjusted price into the chosen currency, rounded to 2 places, and stores
         // it as priceA. It then looks for the first matching item-level special discount. The
         // Java access result is printed into the condition as a literal true or false. A percent
         // applies only when '%' is not the first character: priceA 50 with "10%" gives 5, and so
         // price 45. A fixed discount above the price, such as 60 on 50, is dropped to 0. Totals
         // then grow by qty times price, and AmountV grows only for rows whose taxable value is 1.
         appendText(out,"  price=todecimal(price/getToGCRate('"+ SCRID + "'),2);\n"

		+"  obj_.attr('priceA',price);\n"
		
			
            +" var PDiscount='0';"
		+"if(UserPreferences['SpecialDiscountAllowed']=='1' && UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+SP.isAccessAllowed(42)+")"+"{\n"
	    +"       var $i; \n"
	    +"        var curdate=pU.gettoday_int(); \n"
	    +"       var curtime=pU.gettime_int(); \n"
	    +"      for($i=0;$i<pU.ps.specialdiscounts_items.length;$i++) \n"
	    +"      { \n"
	    +"          var objD=pU.ps.specialdiscounts_items[$i]; \n"
	    +"          if( \n"
	    +"                  (objD.Currency==-1 || objD.Currency==$$$('"+ SCRID + "CurrencyID')*1 )"	
            +"               && (objD.StartDate==0 || objD.StartDate<=curdate)"
            +"               && (objD.StopDate==0  || objD.StopDate>=curdate)"
            +"               && (objD.StartTime==0 || objD.StartTime<=curtime)"
            +"               && (objD.StopTime==0  || objD.StopTime>=curtime)"
            +"               && (objD.MinimumQty<=qty)"
		+"               && (objD.ItemType==-1 || objD.ItemType==obj_.attr('stype'))"
            +"               && (objD.ItemIDS=='' || objD.ItemIDS==',,' || objD.ItemIDS.indexOf(obj_.attr('PSID')+',')>0 || objD.ItemIDS.indexOf('c'+obj_.attr('cid')+',')>0)"
	    +"               ) \n"
	    +"               {   \n"
	    +"                    PDiscount=objD.Discount; \n"
		+"                     itemspecificdiscount=true;"
	    +"                    break;    \n"
	    +"               } \n"
	    +"      } \n"
		+"}\n"
            +" var disc_temp=0;"
            +"if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+SP.isAccessAllowed(42)+"){\n"
            +" if(PDiscount.indexOf('%')>0) disc_temp=todecimal( (filter(PDiscount)/100) * price ,"+SP.autoPriceDPlaces+");"
            +" else disc_temp=todecimal(filter(PDiscount),"+SP.autoPriceDPlaces+");"
            +"}"
            +"if(disc_temp>price) {disc_temp=0;PDiscount='0';}"
            +"price=price-disc_temp;"
		+"  obj_.attr('itemdisc',disc_temp);\n"
            +"  obj_.attr('price',price);\n"


	    
	    +"      pU.ps." + SCRID + ".TQty+=qty;"
	    
            +"		pU.ps." + SCRID + ".Amount+=(qty*price);\n"
            +"	if(1*filter(obj_.attr('taxable'))==1)	"
            +"             pU.ps." + SCRID + ".AmountV+=(qty*price);\n"
            +"	}\n");
            // If any cart row got an item-level discount, the invoice-level discount is cleared
            // and its controls hidden, so the two never stack. Otherwise, when direct entry is
            // off, both fields are cleared so the automatic value is recomputed each time. The
            // first special discount whose MinimumAmount fits Amount fills either the percent or
            // the amount field. Failing that, loyalty points at or above the minimum fill
            // Discount, but only when it is empty. A percent is then turned into an amount, e.g.
            // 10% of 250 is 25, and a DISC above Amount is reset to 0.
            appendText(out,"if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+SP.isAccessAllowed(42)+")"+"{\n"
		+"if(itemspecificdiscount)"+"{"
		+"$$('"+ SCRID + "DiscountPercent').value=''; \n"
		+"$$('"+ SCRID + "Discount').value=''; \n"
		+"$('#"+ SCRID + "DiscountControlDiv').addClass('hide');"
		+"}"
		+"else{"
		+"$('#"+ SCRID + "DiscountControlDiv').removeClass('hide');"
		+"}"
		+"if(!itemspecificdiscount)"+"{"
		+"if(UserPreferences['DirectDiscountEntryAllowed']=='0')"+"{"
		+"$$('"+ SCRID + "DiscountPercent').value=''; \n"
		+"$$('"+ SCRID + "Discount').value=''; \n"
		+"}"
	    +"var autodiscountgotten=false;"
	    +"if(!autodiscountgotten && UserPreferences['SpecialDiscountAllowed']=='1')"+"{\n"
	    +"       var $i; \n"
	    +"        var curdate=pU.gettoday_int(); \n"
	    +"       var curtime=pU.gettime_int(); \n"
	    +"      for($i=0;$i<pU.ps.specialdiscounts.length;$i++) \n"
	    +"      { \n"
	    +"          var obj=pU.ps.specialdiscounts[$i]; \n"
	    +"          if( \n"
	    +"                  (obj.Currency==-1 || obj.Currency==$$$('"+ SCRID + "CurrencyID')*1 )"	
            +"               && (obj.StartDate==0 || obj.StartDate<=curdate)"
            +"               && (obj.StopDate==0  || obj.StopDate>=curdate)"
            +"               && (obj.StartTime==0 || obj.StartTime<=curtime)"
            +"               && (obj.StopTime==0  || obj.StopTime>=curtime)"
		+"               && (obj.MinimumAmount<=pU.ps." + SCRID + ".Amount)"
	    +"               ) \n"
	    +"               {   \n"
		+"if(obj.Discount.indexOf('%')>0) $$('"+ SCRID + "DiscountPercent').value=filter(obj.Discount); \n"
		+"else  $$('"+ SCRID + "Discount').value=filter(obj.Discount); \n"
	    +"                    autodiscountgotten=true;\n"
	    +"                    break;    \n"
	    +"               } \n"
	    +"      } \n"
		+"}\n"
	    
            +"if(!autodiscountgotten && pU.ps." + SCRID + ".isinvoice"
	    +" &&  UserPreferences['PointAccuSystem']=='1' && $$('"+ SCRID + "PointValueUsed').checked "
	    +" && $$('"+ SCRID + "customertype1').checked &&  $$$('"+ SCRID + "CustomerID')>0)"+"{"
	    +"var PointValue=$('#"+ SCRID + "customerinfolabel span.PointValue').attr('val')*1;\n"
	    
	    +"if(PointValue>=UserPreferences['MinimumPointValueRequired'])\n" 
	    +" {\n"
	    +"PointValue=todecimal(PointValue/getToGCRate('"+ SCRID + "'),2);\n"
	    +" if(PointValue>0)\n"
	    +" {\n"
		+"    if($$$('"+ SCRID + "Discount')=='') $$('"+ SCRID + "Discount').value=PointValue;\n"
		+" autodiscountgotten=true;\n"
            +" }\n"
	    +" }\n"
	    +"}"
	//====POINT-ACCU
	    
	    
	    +"}"
	    +" var discountpercent=$$$('"+ SCRID + "DiscountPercent');\n" 
	    +" if(discountpercent!=''){$$('"+ SCRID + "Discount').value=todecimal((discountpercent*1/100)*pU.ps." + SCRID + ".Amount ,"+SP.autoPriceDPlaces+");}\n"
	    +"pU.ps." + SCRID + ".DISC= filter($$('"+ SCRID + "Discount').value);\n" 
            +" if(pU.ps." + SCRID + ".DISC>pU.ps." + SCRID + ".Amount) {pU.ps." + SCRID + ".DISC=0;$$('"+ SCRID + "Discount').value='';}\n"     
	    +"}\n");
	    
            // Tax is charged on the taxable amount less the whole discount, floored at 0. With
            // Amount 200, all taxable, DISC 20 and VatRate 5, AmountV is 180 and VAT is 9. ToPay
            // is then 189 with VAT added, or 180 when VAT is inclusive. Paid is set to ToPay for
            // walk-ins or when registered customers pay in full, but forced to '0' when payments
            // during invoicing are off. For invoices without access check 265, pU.disallow_RU runs
            // while the cart has rows and pU.allow_RU runs once it is empty.
            appendText(out,"pU.ps." + SCRID + ".AmountV=pU.ps." + SCRID + ".AmountV-pU.ps." + SCRID + ".DISC;"
	    +"if(pU.ps." + SCRID + ".AmountV<0) pU.ps." + SCRID + ".AmountV=0;"
			
	    +" pU.ps." + SCRID + ".VAT=todecimal( (pU.ps." + SCRID + ".VatRate/100)*pU.ps." + SCRID + ".AmountV ,2);"
		
	    +" pU.ps." + SCRID + ".CTax=todecimal( (pU.ps." + SCRID + ".CTaxRate/100)*pU.ps." + SCRID + ".AmountV ,2);"

	    +"  if(pU.ps." + SCRID + ".VatInclusive==1) \n"
	    +"  {\n"
	    	+" pU.ps." + SCRID + ".ToPay=pU.ps." + SCRID + ".Amount-pU.ps." + SCRID + ".DISC;\n"
	    +"  }\n"
	    +"  else\n"
	    +"  {\n"
           +"	pU.ps." + SCRID + ".ToPay= pU.ps." + SCRID + ".Amount+ pU.ps." + SCRID + ".VAT + pU.ps." + SCRID + ".CTax - pU.ps." + SCRID + ".DISC ;\n"
	    +"  }\n"           
	    +"   \n"
	    
	    
	    +"pU.ps." + SCRID + ".ToPay=todecimal(pU.ps." + SCRID + ".ToPay,2);\n"
            +"  $('#"+ SCRID + "carttqty').text(format(pU.ps." + SCRID + ".TQty));\n"
            +"  $('#"+ SCRID + "GTotal').text(format(pU.ps." + SCRID + ".Amount));\n"
            +"  $('#"+ SCRID + "VAT').text(format(pU.ps." + SCRID + ".VAT));\n" 
            +"  $('#"+ SCRID + "CTax').text(format(pU.ps." + SCRID + ".CTax));\n"
            +" var topayformated=format(pU.ps." + SCRID + ".ToPay);"  
	    +"  $('#"+ SCRID + "topay').text(topayformated);\n"  
		+"       if((($$('"+ SCRID + "customertype0') && $$('"+ SCRID + "customertype0').checked) || UserPreferences['RegCustomerPaysComplete']=='1') && $$('"+ SCRID + "Paid'))"+"{ "
	    +"     $$('"+ SCRID + "Paid').value=pU.ps." + SCRID + ".ToPay;"
            +"             if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='0') $$('"+ SCRID + "Paid').value='0'; "
	    +"}"
			
            +" pU.ps." + SCRID + ".calcchange();"
		+(isinvoice && !SP.isAccessAllowed(265)?"if(len>0)pU.disallow_RU(); else pU.allow_RU();" :"")
            +" if(window.dpole  ) "+"{\n"
            +"if(pU.ps." + SCRID + ".ToPay>0) window.dpole.showCustomerDisplayData2('To Pay:',getcomboattr($$('"+ SCRID + "CurrencyID'),'valuename')+topayformated);\n"
            +"}\n"

            +"   pU.ps." + SCRID + ".focusneeder();\n"
            +"      $('#"+ SCRID + "responsetarget').empty();"
		+"};\n");
       
        // With TreatOverPaymentAsChange off, the function body is empty and Change keeps its last
        // value, 0 at start. With it on, Paid 200 against ToPay 189 shows 11, but only for a
        // registered customer paying cash. In any other case the row is hidden and Change is set
        // to 0.
        appendText(out,"pU.ps." + SCRID + ".calcchange=function()\n"   
	    +"{\n"

         +(SP.getSettingInt("TreatOverPaymentAsChange")==1 ? ""
                     +"if($$('"+ SCRID + "changespan'));else return;" 
                     +"pU.ps." + SCRID + ".Change= 1*filter($$$('"+ SCRID + "Paid')) - pU.ps." + SCRID + ".ToPay;" 
                 +"	if ($$('"+ SCRID + "customertype1').checked && $$('"+ SCRID + "Poption_0').checked && pU.ps." + SCRID + ".Change>0) {"
                 +"$('#"+ SCRID + "changediv').show();"	    
                 +" $('#"+ SCRID + "changespan').text(format(pU.ps." + SCRID + ".Change));\n"
                 +"}\n"
	        +"else{"
                 +"$('#"+ SCRID + "changediv').hide();"	    
                 +" $('#"+ SCRID + "changespan').text('');\n"  
		 +"pU.ps." + SCRID + ".Change=0;"
                 +"}":"")
            +"};\n");
            
        // The customer type has changed, so prices may depend on the customer; this handler
        // recalculates and sets how Paid behaves.
        appendText(out," pU.ps." + SCRID + ".resetform_customerchange=function(caller)\n");
        appendText(out,"{\n");
        // When customer-specific rates or price levels are enabled, the whole cart is emptied,
        // because its prices may no longer apply; otherwise the totals are just recalculated.
        // Walk-in (0) locks Paid at ToPay. Registered (1) zeroes Paid unless registered customers
        // pay in full, and unlocks it only when payments during invoicing are allowed. The
        // picker's -1 skips both cases.
        appendText(out,"if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' || UserPreferences['AllowDiscountPriceLevels']=='1') pU.ps." + SCRID + ".resetform(0);\n"
        +"else pU.ps." + SCRID + ".calcTotal_Vat();\n"
        +"switch(caller){\n"
        +"case 0:\n"       
        +"$$('"+ SCRID + "Paid').value=pU.ps." + SCRID + ".ToPay;"          
        +"$('#"+ SCRID + "Paid').attr('readonly','readonly');"
        +" break;\n"
        +"case 1:\n"
       
        +"if(UserPreferences['RegCustomerPaysComplete']=='0') $$('"+ SCRID + "Paid').value=0; "
        +"if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='1') $('#"+ SCRID + "Paid').removeAttr('readonly'); "
        +"else $('#"+ SCRID + "Paid').attr('readonly','readonly');   "
        +"break;\n"
	
        +"}\n"
        +"};\n");
        // Called with 0 by the Reset button and by resetform_customerchange, and with the
        // transaction id after a successful save. Only the customer-display message depends on
        // that argument.
        appendText(out," pU.ps." + SCRID + ".resetform=function(InvoiceID)\n"
	    +"{\n");
        // Clears the pU.disallow_RU state set by calcTotal_Vat once the cart is emptied, under the
        // same invoice and access-265 condition.
        appendText(out,(isinvoice && !SP.isAccessAllowed(265) ?"pU.allow_RU();":""));
	// Removes every cart row directly; removeFromCart is not used here, so no recalculation runs
	// per row.
	appendText(out,"$('li','#cart_gallery').remove();\n");
        // With access check 266, list items whose quantity input has an empty max attribute are
        // also removed. The selector is not limited to the cart, so it reaches gallery items as
        // well.
        appendText(out,SP.isAccessAllowed(266)?"$(\"li input.quantity[max='']\").parent().parent().remove();\n":"");    
	
        // Resets the shown totals, TQty, Paid and both discount fields, and refills the walk-in
        // name with the default. It puts the payment choice back to cash when the default method
        // is '0' and to bank for any other value. It also clears the credit-authorization state so
        // the next cart must be approved again. calcchange then reruns against the emptied values.
        appendText(out,"  $('#"+ SCRID + "carttqty').text('0');\n"
            +"  pU.ps." + SCRID + ".TQty=0;\n"
            +"  $('#"+ SCRID + "GTotal').text('0');\n"
            +"  $('#"+ SCRID + "VAT').text('0');\n"
        +"  $('#"+ SCRID + "CTax').text('0');\n"
            +"  $('#"+ SCRID + "DISC').text('0');\n"
            
	    +"  $('#"+ SCRID + "topay').text('0');\n"
        +"      $$('"+ SCRID + "Paid').value=\"0\";\n"
        +"      $$('"+ SCRID + "Discount').value=\"\";\n"
	    +"      $$('"+ SCRID + "DiscountPercent').value=\"\";\n"             

		      
	    +"   if($$('"+ SCRID + "NewCustomerName'))    $$('"+ SCRID + "NewCustomerName').value=UserPreferences['DefaultWalkinCustomerName'];\n"
            +"   if($$('"+ SCRID + "NewCustomerAddress'))  $$('"+ SCRID + "NewCustomerAddress').value='';\n"
            +"   if($$('"+ SCRID + "NewCustomerMobile'))   $$('"+ SCRID + "NewCustomerMobile').value='';\n"
            +"   if($$('"+ SCRID + "NewCustomerEmail'))   $$('"+ SCRID + "NewCustomerEmail').value='';\n"

                    
            +"  $('#"+ SCRID + "GiftVoucher').text('');\n"
		+"toggleHide('"+ SCRID + "giftvoucherdiv','');"
            +" if(UserPreferences['DefaultPaymentMethod']=='0')"+"{"            
		 +"$$('"+ SCRID + "Poption_0').checked=true;\n"
		 +"toggleHide('"+ SCRID + "BankInfo','');toggleHide('"+ SCRID + "SplitPayment','');"
             +"}\n"
             +"else{"  
		 +"$$('"+ SCRID + "Poption_1').checked=true;\n"
		 +"toggleShow('"+ SCRID + "BankInfo','');toggleHide('"+ SCRID + "SplitPayment','');"
             +"}\n"
                +"pU.ps." + SCRID + ".creditauthorize_sent=0;"
                +"pU.ps." + SCRID + ".creditauthorized=0;"
                +"pU.ps." + SCRID + ".creditauthorized_uuid=0;"

             +" pU.ps." + SCRID + ".calcchange();"
		     +"if(pU.ps." + SCRID + ".isinvoice==true) ");
                 
         // The thank-you message appears only when the id is above 0, after which the welcome
         // message returns after 5 seconds. An offline id such as "OF12" is not a number, so the
         // comparison is false and only the welcome message shows.
         appendText(out,"{"
                       +" }\n"
                +" if(window.dpole)"+"{"
                +"if(InvoiceID>0) {"
                +" window.dpole.showCustomerDisplayThankyouMessage(); "
                +" setTimeout( function () {window.dpole.showCustomerDisplayWelcomeMessage();}, 5000 );"
                +"}\n"        
                +"else window.dpole.showCustomerDisplayWelcomeMessage();\n"        
                +"}\n"			
                
            +"   pU.ps." + SCRID + ".focusneeder();\n"
	    +"};\n");

         // Offline print builds the content object with the current time and passes it to
         // pU.loadPrintPopManual, using a frame id derived from the transaction id.
         appendText(out," pU.ps." + SCRID + ".callprintoffline_visual=function(nid)\n"
	    +"{\n"
	    +" var pc=pU.ps." + SCRID + ".getcontentobject(nid,true);");
         // The template and title follow isinvoice, so invoices and quotations print from
         // different templates.
         appendText(out,(isinvoice?" pU.loadPrintPopManual(nid+'_printframe','Print "+SP.getInvoiceLabel()+"','/Sales_InvoicePrinterTemplate.jsp',pc);\n":" pU.loadPrintPopManual(nid+'_printframe','Print "+SP.getQuotationLabel()+"','/Sales_PInvoicePrinterTemplate.jsp',pc);\n"));
		appendText(out,"};\n");
    // Builds a snapshot of the cart for printing and for the credit-authorization hash. For a
    // registered customer it splits the picker's text on ':' into name, company and mobile, so "A
    // : B : C" gives those three parts. A walk-in sale uses the typed fields instead. Quotations
    // leave paid empty. Rows are numbered from 1, and itemdiscountper is itemdisc over priceA, so
    // 5 on 50 gives 10.
    appendText(out," pU.ps." + SCRID + ".getcontentobject=function(nid,settime)\n"
	    +"{\n"
	   +"var pc={};\n"
	   +"pc.tid=nid;\n"
	    +" if(settime) pc.datetime=pU.getcurrenttimeformarted();\n"
	    +"pc.customerid=$$$('"+ SCRID + "CustomerID');\n"
            +"if($$('"+ SCRID + "customertype1') && $$('"+ SCRID + "customertype1').checked)\n"
           +"{\n"
           +"var cnm=$('#"+ SCRID + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"
           +"pc.customername=cnm[0].trim();\n"
           +"pc.companyname=cnm[1].trim();\n"
           +"pc.mobile=cnm[2];\n"
           +" }\n"
           +"else\n"
           +"{\n"
           +"pc.customername=$$$('"+ SCRID + "NewCustomerName');\n"
           +"pc.companyname='';\n"
           +"pc.mobile=$$$('"+ SCRID + "NewCustomerMobile');\n"
           +"}\n"
	   +"pc.total=format(pU.ps." + SCRID + ".Amount);\n"
           +"pc.vat=format(pU.ps." + SCRID + ".VAT);\n"
           +"pc.ctax=format(pU.ps." + SCRID + ".CTax);\n"
           +"pc.topay=format(pU.ps." + SCRID + ".ToPay);\n"
           +(isinvoice?"pc.paid=format(filter($$$('"+ SCRID + "Paid')));\n":"pc.paid='';\n")
           +"pc.change=format(pU.ps." + SCRID + ".Change);\n"
	   +"pc.discount=format(pU.ps." + SCRID + ".DISC);\n"
           +"pc.amountinwords=pU.numberword.toword(pU.ps." + SCRID + ".ToPay)+' '+getcomboattr($$('"+ SCRID + "CurrencyID'),'valueword');\n"
           +"pc.currency=getcomboattr($$('"+ SCRID + "CurrencyID'),'valuesymbol');\n"
           +"pc.items=[];"
           +"	var items=  $('#cart_gallery input.quantity');\n"
           +"	var len=items.length;\n"
           +"	var i=1;\n"
	   +"	var sn=0;\n"
           +"	for(i=0;i<len;i++)"+"	{\n"
        +"     var obj_=items.eq(i); "
	   +" sn++;"
        +"              var itemsdata={"
		+"\'sn'"+":sn"
		+",'type'"+":obj_.attr('stype')"
		+",'desc'"+":obj_.attr('desc')"
				
		+",'qty'"+":1*obj_.val()"
		
		+",'uom'"+":obj_.attr('uom')"
		+",'priceA'"+":format(filter(obj_.attr('priceA')))"
		+",'itemdiscount'"+":format(filter(obj_.attr('itemdisc')))"
		+",'itemdiscountper'"+":todecimal((filter(obj_.attr('itemdisc'))/filter(obj_.attr('priceA')))*100,"+SP.autoPriceDPlaces+")"
                
                +",'price'"+":format(filter(obj_.attr('price')))"
		+",'amount'"+":format(obj_.val()*filter(obj_.attr('price')))"
			
		+",'fulldesc'"+":obj_.attr('fulldesc')"
			+"};\n"
			+"pc.items.push(itemsdata);"
               +"\t}\n"
           +"return pc;"
	    +"};\n");
		// Closes the script block that every appendText since the opening tag has been writing
		// JavaScript into.
		appendText(out,"\t\t\t\t  </script> \n");
   
    // When item notes are not allowed, the notes inputs in the cart are only hidden by CSS;
    // writeInvoice still sends each row's addnotes value.
    if(SP.getSettingInt("AllowAddNotesToInvoiceItems")==0)  appendText(out,"<style> #cart-container input.add_notes{display:none;}</style>");
        
    }

    @Override
    public String getServletInfo() {
        // The returned string is a fixed identifier and does not change with any request or
        // setting.
        return "Sales_InvoiceWriteVisualBase";
    }

}
