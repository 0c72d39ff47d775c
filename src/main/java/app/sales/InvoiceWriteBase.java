/*
 * Builds the sales invoice and quotation entry page, and writes the database records for a
 * payment: receipts and the balances they change, loyalty points, and referral commission
 * journals. The write* methods append HTML and inline JavaScript to one shared StringBuilder.
 * writeInvoiceForm calls the section writers in page order, and writeInvoiceScripts and
 * writeCartScripts emit the client functions under pU.ps.<name> that those sections call by
 * element id. Every id is prefixed with pU_psNameIn, so markup and scripts must be written with
 * the same prefix to find each other. The client cart keeps each line as a table row whose hidden
 * cells hold the item data, and Validate serialises those cells into hidden fields before submit.
 */
package app.sales;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import app.web2.ParameterRequestWrapper;
import app.web2.CapturingResponse;
import app.session.SessionSettings;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;

import lombok.SneakyThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import static app.web2.AppHelper.*;

/**
 * Servlet base holding the page writers and the posting helpers. Its two public fields are read
 * each time a handler attribute is written or an event is triggered in the emitted script.
 * Changing them before the writers run therefore changes every emitted handler together, for
 * example binding cart inputs to another event name.
 */
public class InvoiceWriteBase extends BaseServlet
{
	//attribute name of the inline change handlers written into the cart html
	public String changeHandlerAttr="onchange";
	//jQuery event triggered on cart inputs
	public String changeEventName="change";
	/**
	 * Emits the first script block. It copies the tax settings into the page object and defines
	 * the submit and print handlers, plus getcontentobject, which snapshots the form for offline
	 * printing and for the credit-authorization hash. isInvoice picks the submit and printer
	 * pages, the label preference used in popup titles, and whether Paid and Change are read. The
	 * script expects the element ids written by writeCustomerSection, writeCartItems and
	 * writeTotalsSection with the same prefix.
	 */
	protected void writeInvoiceScripts(HttpServletRequest request,StringBuilder html,
									   SessionSettings settings,DbConnector db,
									   String pU_psNameIn,boolean isInvoice) {
		html.append("<script type=\"text/javascript\">");
		// The three rates start from the session settings. calcTotal_Vat reads these page-object
		// properties, not the inputs. The VatRate, CTaxRate and Tax Mode inputs overwrite them on
		// change, and resetform writes these same server values back.
		html.append("pU.ps.").append(pU_psNameIn).append(".VatRate=   ").append(settings.vatRate).append(" ;\n");
		html.append("pU.ps.").append(pU_psNameIn).append(".CTaxRate=   ").append(settings.ctaxRate).append(" ;\n");
		html.append("pU.ps.").append(pU_psNameIn).append(".VatInclusive=   ").append(settings.vatInclusive).append(" ;\n");
		if(isInvoice) {
			html.append("pU.ps.").append(pU_psNameIn).append(".submiturl=\"Sales_InvoiceWrite.jsp\";\t\t\n");
			// callprint2 only opens the print popup, while callprint first calls invoicecompleted.
			// writeInvoiceForm registers callprint as the form's print handler. For invoices the
			// popup URL carries rto=1 in callprint2 and _pp=1 in callprint.
			html.append(" pU.ps.").append(pU_psNameIn).append(".callprint2=function(InvoiceID)\n{\n");
			html.append("\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID=\"+InvoiceID,\"");
			html.append(translate(settings,"Print")).append(" \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n}\n");
			html.append("pU.ps.").append(pU_psNameIn).append(".callprint=function(InvoiceID)\n{\n");
			html.append("  pU.ps.").append(pU_psNameIn).append(".invoicecompleted(InvoiceID);\n");
			html.append("\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+InvoiceID,\"");
			html.append(translate(settings,"Print")).append(" \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n}\n");
		} else {
			// Quotations use the same printer page as invoices, with type=p added to the URL, and
			// the popup title uses the QuotationLabel preference instead of InvoiceLabel.
			html.append("pU.ps.").append(pU_psNameIn).append(".submiturl=\"Sales_PInvoiceWrite.jsp\";\n");
			html.append("pU.ps.").append(pU_psNameIn).append(".callprint=function(PInvoiceID)\n{\n");
			html.append("  pU.ps.").append(pU_psNameIn).append(".invoicecompleted(PInvoiceID);\n");
			html.append("\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+PInvoiceID+\"&type=p\",\"");
			html.append(translate(settings,"Print")).append(" \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n}\n");
			html.append("pU.ps.").append(pU_psNameIn).append(".callprint2=function(PInvoiceID)\n{\n");
			html.append("\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+PInvoiceID+\"&type=p\",\"");
			html.append(translate(settings,"Print")).append(" \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n}\n");
		}
		// callprintoffline prints from the browser snapshot instead of a saved record. It takes
		// the content object with the current time stamped in and passes it to the template page
		// that isInvoice selects.
		html.append(" pU.ps.").append(pU_psNameIn).append(".callprintoffline=function(nid)\n{\n");
		html.append(" var pc=pU.ps.").append(pU_psNameIn).append(".getcontentobject(nid,true);");
		if(isInvoice)
			html.append(" pU.loadPrintPopManual(nid+'_printframe','Print ").append(settings.getInvoiceLabel()).append("',").append("'/Sales_InvoicePrinterTemplate.jsp',pc);\n");
		else html.append(" pU.loadPrintPopManual(nid+'_printframe','Print ").append(settings.getQuotationLabel())
				.append("',").append("'/Sales_PInvoicePrinterTemplate.jsp',pc);\n");
		html.append("};\n");
		// getcontentobject builds a plain object from the live form. With the registered type
		// checked, name, company and mobile are taken from the picker label text split on ':'. A
		// label reading 'Ann : Acme : 0800' gives those three parts in order, and the first two
		// are trimmed. Otherwise the walk-in inputs are read and the company is blank.
		// creditauthorization passes settime false, which leaves out the time so its hash stays
		// stable between calls.
		html.append(" pU.ps.").append(pU_psNameIn).append(".getcontentobject=function(nid,settime)\n{\n");
		html.append("var pc={};\n");
		html.append("pc.tid=nid;\n");
		html.append("if(settime) pc.datetime=pU.getcurrenttimeformarted();\n");
		html.append("pc.customerid=$$$('").append(pU_psNameIn).append("CustomerID');\n");
		html.append("if($$('").append(pU_psNameIn).append("customertype1') && $$('").append(pU_psNameIn).append("customertype1').checked)\n{\n");
		html.append("var cnm=").append("$('#").append(pU_psNameIn).append("CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n");
		html.append("pc.customername=cnm[0].trim();\n");
		html.append("pc.companyname=cnm[1].trim();\n");
		html.append("pc.mobile=cnm[2];\n");
		html.append(" }\n");
		html.append("else\n");
		html.append("{\n");
		html.append("pc.customername=$$$('").append(pU_psNameIn).append("NewCustomerName');\n");
		html.append("pc.companyname='';\n");
		html.append("pc.mobile=$$$('").append(pU_psNameIn).append("NewCustomerMobile');\n");
		html.append("}\n");
		// Amounts are read back through filter and re-formatted, so the snapshot holds display
		// strings rather than numbers.
		html.append("pc.total=format(filter($$$('").append(pU_psNameIn).append("Total')));\n");
		html.append("pc.vat=format(filter($$$('").append(pU_psNameIn).append("Vat')));\n");
		html.append("pc.topay=format(filter($$$('").append(pU_psNameIn).append("ToPay')));\n");
		// Quotations have no Paid or Change inputs (writeTotalsSection writes only a hidden Paid
		// for them), so both fields are set to empty strings instead.
		if(isInvoice) {
			html.append("pc.paid=format(filter($$$('").append(pU_psNameIn).append("Paid')));\n");
			html.append("pc.change=format(filter($$$('").append(pU_psNameIn).append("Change')));\n");
		} else html.append("pc.paid='';\npc.change='';\n");
		html.append("pc.discount=format(filter($$$('").append(pU_psNameIn).append("Discount')));\n");
		// amountinwords joins the ToPay figure in words with the valueword attribute of the
		// selected currency option. currency takes the option's valuesymbol.
		html.append("pc.amountinwords=pU.numberword.toword(filter($$$('").append(pU_psNameIn).append("ToPay')))+' '+getcomboattr($$('").append(pU_psNameIn).append("CurrencyID'),'valueword');\n");
		html.append("pc.currency=getcomboattr($$('").append(pU_psNameIn).append("CurrencyID'),'valuesymbol');\n");
		html.append("pc.items=[];");
		// Row 0 is the header. Rows whose hidden cell 10 (stock or service id) is empty are
		// skipped, such as the blank row addcartrow keeps at the end. sn counts only the rows
		// kept, so printed numbering has no gaps.
		html.append("\tvar items=  $(\"#").append(pU_psNameIn).append("SalesItems\").find(\"tr\")\n");
		html.append("\tvar len=items.length;\n");
		html.append("\tvar i=1;\n");
		html.append("\tvar sn=0;\n");
		html.append("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n");
		html.append("\t{\n");
		html.append("\t\tvar sitem=items.eq(i).children();\n");
		html.append("               if(sitem[10].innerHTML=='') continue;\n");
		html.append(" var UnitPriceA=filter(sitem.eq(5).children().eq(0).val());");
		html.append(" var PDiscount=sitem.eq(6).children().eq(0).val();");
		// A discount with a % after its first character is a percent of UnitPriceA, so '10%' on
		// 250 gives 25. Anything else is taken as an amount. Both results are rounded to
		// autoPriceDPlaces.
		html.append(" if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,")
				.append(settings.autoPriceDPlaces).append(");");
		html.append(" else PDiscount=todecimal(filter(PDiscount),").append(settings.autoPriceDPlaces).append(");");
		html.append("var uom=getspan_or_combotext($(sitem[4]).children().eq(1));");
		html.append(" sn++;");
		html.append("              var itemsdata={");
		html.append("'sn':sn");
		html.append(",'type':sitem.eq(12)[0].innerHTML");
		html.append(",'desc':sitem.eq(1).children().eq(1)[0].innerHTML +' '+$(sitem[2]).children().eq(0).val()");
		html.append(",'qty':$(sitem[4]).children().eq(0).val()");
		html.append(",'uom':uom");
		html.append(",'priceA':format(UnitPriceA)");
		html.append(",'itemdiscount':format(PDiscount)");
		// The percent is recomputed from the resolved discount amount: 25 off a UnitPriceA of 250
		// gives 10.
		html.append(",'itemdiscountper':todecimal((PDiscount/UnitPriceA)*100,").append(settings.autoPriceDPlaces).append(")");
		html.append(",'price':format(filter(sitem[7].innerHTML))");
		html.append(",'amount':format(filter(sitem[8].innerHTML))");
		html.append(",'fulldesc':sitem.eq(19)[0].innerHTML");
		html.append("};\n");
		html.append("pc.items.push(itemsdata);");
		html.append("\t}\n");
		html.append("return pc;");
		html.append("};\n");
		// The unit cell holds either plain text or, when showmeasurecscaled built a unit select,
		// that select. This helper returns whichever label is showing.
		html.append("function getspan_or_combotext(ele)\n");
		html.append("{\n");
		html.append("    if(ele.children('select').length>0)\n");
		html.append("    {\n");
		html.append("        return getcombolabel(ele.children('select').eq(0)[0]);\n");
		html.append("    }\n");
		html.append("    else return ele.text();\n");
		html.append("}");
		// isinvoice is read later by confirmmessage, invoicecompleted, editQtyPrice's stock
		// warning and the loyalty-point branch of calcTotal_Vat.
		html.append("pU.ps.").append(pU_psNameIn).append(".isinvoice=").append(isInvoice).append(";");
		html.append("</script>");
		// In debug mode one more script is loaded asynchronously, with the session's query version
		// and a cacheBuster value appended to its URL.
		if(settings.appDebugMode)
			html.append("<script async  src=\"res/js/lab.js"+settings.queryVersion+"&_j=" + cacheBuster() + "\"></script>");
	}
	/**
	 * Writes the walk-in/registered choice, the walk-in contact fields and the registered-customer
	 * picker. A positive CustomerID parameter preselects a registered customer. Which block starts
	 * visible follows UseWalkinCustomer, UseDefaultRegisteredCustomer and cid, and
	 * resetform_customerchange toggles the blocks on the client afterwards.
	 */
	protected void writeCustomerSection(HttpServletRequest request,StringBuilder html,SessionSettings settings,
										DbConnector db,String pU_psNameIn,boolean isInvoice) {
		// cid stays -1 when no CustomerID is sent. Every cid<=0 test below treats that the same as
		// CustomerID 0: no registered customer chosen.
		int cid=-1;
		if(isNotBlank(getParam(request,"CustomerID")))
			cid=AppHelper.getIntParam(request,"CustomerID");
		// Walk-in defaults are the configured default name and empty contact fields. They are
		// replaced only when a customers1 row is found below.
		String customername=settings.getSettingString("DefaultWalkinCustomerName");
		String customeraddress="";
		String customermobile="";
		String customeremail="";
		int wcid=-1;
		// The walk-in record is looked up only when CustomerID is exactly 0 and CustomerIDA is
		// positive. A found row replaces all four walk-in values; a missing row leaves the
		// defaults.
		if(cid==0 && isNotBlank(getParam(request,"CustomerIDA")))
			wcid=AppHelper.getIntParam(request,"CustomerIDA");
		if(wcid>0) {
			ResultSetWrapper r2=db.executeQuery("select * from `customers1`   where  `ID`='"+wcid+"'");
			if(r2.next()) {
				customername=r2.getString("Name");
				customermobile=r2.getString("Mobile");
				customeraddress=r2.getString("Address");
				customeremail=r2.getString("Email");
			}
			r2.refreshRows();
		}
		// With walk-ins enabled, the radio order and the checked radio depend on whether a
		// registered customer is the default. Walk-in comes first and checked when neither the
		// setting nor cid picks a registered one; otherwise registered comes first and checked.
		// Each radio passes its value to resetform_customerchange.
		if(settings.getSettingInt("UseWalkinCustomer")==1) {
			if(settings.getSettingInt("UseDefaultRegisteredCustomer")==0 && cid<=0) {
				AppHelper.writeFormGroup(html,settings,translate(settings,settings.getCustomerLabel())+" "+translate(settings,"Type"),
						"<span ><input rbig=\"1\" type=\"radio\" id=\""+pU_psNameIn+"customertype0\" checked name=\"customertype\" value=\"0\" onchange=\"pU.ps."+pU_psNameIn+".resetform_customerchange(0);\"/>"+
								translate(settings,"Walk-In")+"</span> &nbsp;&nbsp;&nbsp;&nbsp; " +
								"<span ><input rbig=\"1\" type=\"radio\" id=\""+pU_psNameIn+"customertype1\" name=\"customertype\" checked1 value=\"1\" onchange=\" pU.ps."+pU_psNameIn+".resetform_customerchange(1);\"/>"+
								translate(settings,"Registered")+"</span>");
			} else {
				AppHelper.writeFormGroup(html,settings,translate(settings,settings.getCustomerLabel())+" "+translate(settings,"Type"),
						"<span ><input rbig=\"1\" type=\"radio\" id=\""+pU_psNameIn+"customertype1\" name=\"customertype\" checked value=\"1\" onchange=\" pU.ps."+pU_psNameIn+".resetform_customerchange(1);\"/>"+
								translate(settings,"Registered")+"</span> &nbsp;&nbsp;&nbsp;&nbsp; " +
								"<span ><input rbig=\"1\" type=\"radio\" id=\""+pU_psNameIn+"customertype0\" checked1 name=\"customertype\" value=\"0\" onchange=\"pU.ps."+pU_psNameIn+".resetform_customerchange(0);\"/>"+
								translate(settings,"Walk-In")+"</span> ");
			}
		} else
			html.append("<input style='display:none' id=\"" +pU_psNameIn+"customertype1\"  rbig=\"1\" type=\"radio\" checked name=\"customertype\" value=\"1\"/>")
					.append("<input type=\"hidden\" id=\"")
					.append(pU_psNameIn+"NewCustomerName\" name=\"NewCustomerName\" value=\"\" />");
		// Without walk-ins, the else branch above writes a hidden, checked registered radio and an
		// empty hidden NewCustomerName. Client code that tests customertype1 or reads
		// NewCustomerName still finds those ids.
		if(settings.getSettingInt("UseWalkinCustomer")==1) {
			// The walk-in block is visible under the same test that checks the walk-in radio
			// above. customerinfolabel below is hidden under the matching test, so with the usual
			// 0/1 setting values one block starts shown and the other hidden.
			html.append("<div  id=\"")
					.append(pU_psNameIn+"NewCustomer\" style=\"")
					.append((settings.getSettingInt("UseDefaultRegisteredCustomer")!=1 && cid<=0)?"":"display:none;")
					.append("\" >");
			// The maximum lengths here (50 for name, 250 for address) bound what a walk-in can
			// enter. The ids get the prefix so getcontentobject and resetform can reach them.
			appendTextInputMaxLengthWithId(html,settings,"NewCustomerName",customername,translate(settings,"Name"),pU_psNameIn+"NewCustomerName",50);
			appendTextInputMaxLengthWithId(html,settings,"NewCustomerAddress",customeraddress,translate(settings,"Address"),pU_psNameIn+"NewCustomerAddress",250);
			writeMobileInputWithId(html,settings,"NewCustomerMobile",customermobile,translate(settings,"Mobile Number"),pU_psNameIn+"NewCustomerMobile",false);
			writeEmailInputWithId(html,settings,"NewCustomerEmail",customeremail,translate(settings,"Email"),pU_psNameIn+"NewCustomerEmail",false);
			html.append("</div>");
		}
		html.append("<div  id=\"")
				.append(pU_psNameIn+"customerinfolabel\" ")
				.append("style=\"")
				.append((settings.getSettingInt("UseWalkinCustomer")==1 && settings.getSettingInt("UseDefaultRegisteredCustomer")==0 && cid<=0)?"display:none;":"")
				.append("\" ")
				.append(" >");
		// The picker's change callback passes -1. That value matches neither case in
		// resetform_customerchange, so it only resets the cart when customer-based pricing is on,
		// then recalculates change. The comma list pairs prefixed names with c1 or d1 tags and is
		// passed unchanged to the picker. The current cid is preselected only when it is positive.
		writeCustomerPickerWithOptions(html,settings,db,pU_psNameIn,true,false,"pU.ps."+pU_psNameIn+".resetform_customerchange(-1);",
				(pU_psNameIn+"j5:c1,"+pU_psNameIn+"j6:c1,"+pU_psNameIn+"j55:c1,")+
						(pU_psNameIn+"j3:d1,"+pU_psNameIn+"j38:d1,"+pU_psNameIn+"j56:d1"),cid>0?cid+"":"");
		html.append("</div>");
	}
	/**
	 * Writes the invoice-only date and fund fields, then Notes and the hidden QuotationIDs. When
	 * _cs=1, the ID parameter lists the quotations being converted. Doubled commas are collapsed
	 * and edge commas trimmed, so ',12,,15,' becomes '12,15', and Notes is prefilled with 'From
	 * <quotation label> : 12,15'.
	 */
	protected void writeNotesSection(HttpServletRequest request,StringBuilder html,SessionSettings settings,
									 DbConnector db,String pU_psNameIn,boolean isInvoice) {
		if(isInvoice) {
			// The date/time field appears only with access right 151 and starts at -1. Without
			// that right the form sends no TransDate.
			if(settings.isAccessAllowed(151))
				appendDateField(html,settings,"TransDate","-1",translate(settings,"Date/Time"),false);
		}
		// Fund picker with the fixed pair 23 and 39, the same pair insertReceipt falls back to for
		// CategoryID and SubCategoryID.
		if(isInvoice)addFieldWithOptions(html,settings,db,pU_psNameIn,translate(settings,"Fund"),"23","39");
		String PInvoiceIDs="";
		if(getIntParam(request,"_cs")==1) {
			String ID=getStringParam(request,"ID");
			if(ID==null)PInvoiceIDs="";
			else PInvoiceIDs=trimChar(ID.replace(",,",","),',');
		}
		String noteval="";
		if(isNotBlank(PInvoiceIDs)) {
			noteval="From "+settings.getQuotationLabel()+" : "+PInvoiceIDs;
		}
		appendTextArea(html,settings,"Notes",noteval,translate(settings,"Notes"),null,false,
				new String[]{"maxlength","250","rows","1","id",pU_psNameIn+"Notes"});
		// The id list is HTML-escaped and posted with the form as QuotationIDs. writeCartItems
		// reparses the same ID parameter to load the quoted lines.
		html.append("<input  name=\"QuotationIDs\" type=\"hidden\" id=\""+pU_psNameIn+"QuotationIDs\"  value=\"")
				.append(escapeHtml(PInvoiceIDs)).append("\"  />");
	}
	/**
	 * Writes a warehouse select only when the product type is not 0 and right 53 is held. Choosing
	 * a warehouse calls togglewarehouse, which refilters the item popup. With
	 * UsersAttachedToWareHouse on, a warehouse is listed only if its UserIDS is null or has the
	 * user id as a whole entry. Wrapping both sides in commas makes ',5,' match ',3,5,9,' but not
	 * ',15,'.
	 */
	protected void writeWarehouseSelector(HttpServletRequest request,StringBuilder html,SessionSettings settings,
										  DbConnector db,String pU_psNameIn,boolean isInvoice) {
		if(settings.getProductType()!=0 && settings.isAccessAllowed(53)) {
			openFormGroup(html, settings, translate(settings,settings.getWareHouseLabel()));
			html.append("<select class='form-control' onchange=\"pU.ps.").append(pU_psNameIn).append(".togglewarehouse(this.value)\" >")
					.append("<option value=''>").append(translate(settings,"Any")).append("</option>");
			String sql="SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='"+settings.getLocationId()+"' ";
			if(settings.getSettingInt("UsersAttachedToWareHouse")==1) sql+=" and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%,"+settings.getUserId()+",%'  )";
			ResultSetWrapper r=db.executeQuery(sql);
			while(r.next()) {
				String selected="";
				// The WareHouseID setting decides the preselected option. When no row matches it,
				// the empty 'Any' option stays selected.
				if(settings.getSettingInt("WareHouseID")==r.getInt("ID"))
					selected  = "selected";
				html.append("<option value='").append(r.getString("ID")).append("' ")
						.append(selected).append(">")
						.append(r.getString("Name")).append("</option>");
			}
			r.refreshRows();
			html.append("</select>  ");
			writeFormGroupEnd(html, settings);
		}
	}
	/**
	 * Written only for product types 1 and 2 with right 53. Enter in either box, or the + button,
	 * calls selectsearchstockid with the code and qty inputs. Qtyf starts at 1 when BarcodeScanner
	 * is on, and selectsearchstockid puts the same value back after each add.
	 */
	protected void writeBarcodeEntry(HttpServletRequest request,StringBuilder html,SessionSettings settings,
									 DbConnector db,String pU_psNameIn,boolean isInvoice) {
		int ProductType=settings.getProductType();
		if((ProductType==1||ProductType==2) && settings.isAccessAllowed(53))
		{
			AppHelper.writeFormGroup(html,settings,translate(settings,"Barcode /StockID"),
					new StringBuilder().append("<div class=\"input-group\" > "+
							"    <input size=\"6\"  type=\"text\" id=\"")
							.append(pU_psNameIn).append("SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps.")
							.append(pU_psNameIn).append(".selectsearchstockid($$('")
							.append(pU_psNameIn).append("SearchStockID'),$$('")
							.append(pU_psNameIn).append("Qtyf')); return false;})\" />")
							.append("<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('")
							.append(pU_psNameIn).append("SearchStockID')\"/>")

							.append("     ").append(translate(settings,"Qty")).append(": <input size=\"5\"  type=\"text\" id=\"")
							.append(pU_psNameIn).append("Qtyf\" value=\"")
							.append(settings.getSettingInt("BarcodeScanner")==1?"1":"").append("\" class=\"numeric\"  onkeypress=\"doonenter(event,function(){pU.ps.")
							.append(pU_psNameIn).append(".selectsearchstockid($$('")
							.append(pU_psNameIn).append("SearchStockID'),$$('")
							.append(pU_psNameIn).append("Qtyf')); return false;})\" />")
							.append("<input type=\"button\"   value=\"+\" title=\"").append(translate(settings,"Add to cart"))
							.append("\"  onclick=\"pU.ps.").append(pU_psNameIn).append(".selectsearchstockid($$('")
							.append(pU_psNameIn).append("SearchStockID'),$$('")
							.append(pU_psNameIn).append("Qtyf')); return false;\"/>")
							.append("</div>")
							.toString());
		}
	}
	/**
	 * Writes the cart table. Every script indexes a row's 23 cells by position: 0 S/N, 1
	 * description, 2 note, 3 warehouse, 4 qty input and unit, 5 UnitPriceA input, 6 discount, 7
	 * price, 8 amount, 9 delete, then hidden 10 stock/service id, 11 base price, 12 type (1 stock,
	 * 0 service), 13 stock check value, 14 row number, 15 retail price, 16 PSID, 17 wholesale
	 * rates, 18 taxable, 19 full description, 20 category, 21 customer price, 22 price-level flag.
	 * Adding or moving a cell shifts every index in the scripts.
	 */
	protected void writeCartItems(HttpServletRequest request,StringBuilder html,SessionSettings settings,
								  DbConnector db,String pU_psNameIn,boolean isInvoice) {
		int ProductType=settings.getProductType();
		// The read-only and hidden strings built here are copied into the rows of converted
		// quotations. addcartrow in writeCartScripts builds its own set for rows added in the
		// browser.
		String readonlyQty="";
		if(!settings.isAccessAllowed(112)) readonlyQty="readonly=\"readonly\"";
		String readonlyPrice="";
		if(!settings.isAccessAllowed(275)) readonlyPrice="readonly=\"readonly\"";
		String readonlyPriceInvoice="";
		if(isInvoice && !settings.isAccessAllowed(267)) readonlyPriceInvoice="readonly=\"readonly\"";
		String disabledstyle="";
		// The Disc and Price columns are hidden unless right 42 is held, customers may get
		// discounts, and item discounts are allowed on write. The header and every row cell use
		// the same style, so the columns stay aligned.
		if(!settings.isAccessAllowed(42)||settings.getCustomersCanGetDiscount()==0||settings.getSettingInt("AllowItemDiscountsOnWrite")==0)
			disabledstyle=" display:none; ";
		html.append("     \n<div  class=\"scrolldiv table-responsive\" > ")
				.append("      <table  class=\"table table-condensed table-striped SalesItems\"  id=\"")
				.append(pU_psNameIn).append("SalesItems\" >")
				.append("       \t<thead>")
				.append("<tr>")
				.append("<th>").append(translate(settings,"S/N")).append("</th>")
				.append("<th>").append(translate(settings,"Description")).append("</th>")
				.append("<th style=\"").append(settings.getSettingInt("AllowAddNotesToInvoiceItems")==1?"":"display:none;").append("\">").append(settings.getItemNotesLabel()).append("</th>")
				.append("<th style=\"").append(!(ProductType==0||(!settings.isAccessAllowed(53)))?"":"display:none;").append("\" >")
				.append(substringRange(translate(settings,settings.getWareHouseLabel()),0,10)).append("</th>")
				.append("<th>").append(translate(settings,"Qty")).append("</th>")
				.append("<th>").append(translate(settings,"Unit Price")).append("</th>  ")
				.append("<th style=\"").append(disabledstyle).append("\">").append(translate(settings,"Disc")).append("</th>  ")
				.append("<th style=\"").append(disabledstyle).append("\">").append(translate(settings,"Price")).append("</th>  ")
				.append("<th>").append(translate(settings,"Amount")).append("</th>")
				.append("<th></th>")
				.append("</tr>")
				.append("</thead>")
				.append("<tbody>");
		//rows of the quotations being converted
		if(isNotNullString(getParam(request,"_cs")) && getIntParam(request,"_cs")==1) {
			// rowsn runs across all listed quotations and both item kinds. Row ids item_1, item_2
			// and so on therefore stay unique, and deletecartitem(n) removes exactly the row with
			// that number.
			int rowsn=0;
			ResultSetWrapper r1;
			String ID=getStringParam(request,"ID");
			String PInvoiceIDs="";
			if(ID==null)PInvoiceIDs="";
			else PInvoiceIDs=trimChar(ID.replace(",,",","),',');
			for(String PInvoiceID:PInvoiceIDs.split(",")) {
				PInvoiceID=PInvoiceID.trim();
				// Entries that are not all digits are skipped before being placed into the SQL
				// below. An empty ID list splits into one empty entry, which is skipped here, so
				// no rows are written.
				if(!PInvoiceID.matches("\\d+")) continue;
				// When the quotation carried a whole-document discount (Discount > 0 gives 1), its
				// rows get blank item discounts. The document discount is not also spread onto the
				// lines.
				ResultSetWrapper r1a=db.executeQuery("SELECT (`Discount`> 0 ) as `InvoiceWideDiscount` from `invoicep` where `ID`="+PInvoiceID);
				r1a.next();
				boolean InvoiceWideDiscount=r1a.getInt("InvoiceWideDiscount")==1;
				r1a.refreshRows();
				Map vals=new HashMap();
				if(isNotBlank(PInvoiceID))
					vals.put("PInvoiceID",PInvoiceID);
				// Stock lines come from DefaultReport's item query filtered by PInvoiceID and
				// ordered by PID. Each row read becomes one cart row.
				r1=db.executeQuery("SELECT "+DefaultReport.buildProductPItemsQuery("",vals)+"  order by   `PID` ASC");
				while(r1.next()) {
					// In converted rows, hidden cell 13 holds three times the quoted qty rather
					// than a stock figure. editQtyPrice's stock warning therefore fires only when
					// such a line is raised above triple its quoted qty.
					rowsn++;
					// ssid and barcode get an R_1_ prefix for stock (services use R_0_).
					// selectsearchstockid finds an existing row for a scanned code through these
					// and adds to its qty instead of adding a new row.
					html.append( "<tr class=\"item\" id=\""+pU_psNameIn+"item_"+rowsn+"\" ssid=\"R_1_"+r1.getString("StockID")+"\" barcode=\"R_1_"+r1.getString("Barcode")+"\" >")
							.append("<td>").append(rowsn).append("</td>")
							.append("<td class=\"link \" onclick=\"pU.ps.").append(pU_psNameIn)
							.append(".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps.")
							.append(pU_psNameIn).append(".updatecart\"/>")
							.append("<span>").append(r1.getString("Product")).append("</span>")
							.append("</td>")
							.append("<td class=\" \"   style=\"").append(settings.getSettingInt("AllowAddNotesToInvoiceItems")==1?"":"display:none;").append("\">")
							.append("<input class=\"inlineeditor\" maxlength=\"240\" value=\"").append(r1.getString("Note")).append("\" /></td>")
							.append("<td>")
							.append(r1.getString("WareHouse")).append("</td>")
							.append("<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\"")
							.append(r1.getString("Qty")).append("\" ").append(""+readonlyPriceInvoice).append(" ")
							.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn)
							.append(".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/>")
							.append("<span>")
							.append(AppHelper.isNotBlank(r1.getString("Measure"))?" "+r1.getString("Measure"):"")
							.append("</span>")
							.append("</td>")
							.append("<td class=\" \" ><input class=\"inlineeditor  valid1\" value=\"")
							.append(formatNumber(r1.getRoundedDouble("UnitPriceA"),2)).append("\" ").append(""+readonlyQty)
							.append(" ").append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".editQtyPrice(this,false)\" /></td>")
							.append("<td style=\"").append(disabledstyle).append("\" ><input ").append(settings.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"").append(" class=\"inlineeditor\" ")
							.append("value=\"").append(InvoiceWideDiscount?"":formatDecimalString(r1.getString("ItemDiscount"),2)).append("\" ")
							.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".editQtyPrice(this,false)\" /></td>")
							.append("<td style=\"").append(disabledstyle).append("\" >").append(formatNumber(r1.getRoundedDouble("UnitPrice"),2)).append("</td>")
							.append("<td onclick=\"pU.ps.").append(pU_psNameIn).append(".ice(this)\">").append(formatNumber(r1.getRoundedDouble("Qty")*r1.getRoundedDouble("UnitPrice"),2)).append("</td>")
							.append("<td><a style=\"").append(isInvoice&&!settings.isAccessAllowed(265)?"display:none;":"").append("\" onclick=\"pU.ps.").append(pU_psNameIn).append(".deletecartitem(").append(rowsn).append(")\"><i class=\"taskicon red fa fa-times \"  /></a></td>")
							.append("<td class=\"hide\">").append(r1.getString("StockID")).append("</td>")
							.append("<td class=\"hide\">").append(r1.getString("UnitPriceA")).append("</td>")
							.append("<td class=\"hide\">1</td>")//Type
							.append("<td class=\"hide\">").append(r1.getRoundedDouble("Qty")*3).append("</td>")//UnistInStock
							.append("<td class=\"hide\">").append(rowsn).append("</td>")//i for porper row numbering
							.append("<td class=\"hide\">").append(formatNumber(r1.getRoundedDouble("SellingPrice"),2)).append("</td>")//Retail Sale Price
							.append("<td class=\"hide\">p").append(r1.getString("ProductID")).append("</td>")//PSID
							.append("<td class=\"hide\">").append(r1.getString("SDiscount")).append("</td>")//Whole sale price Discount rates
							.append("<td class=\"hide\">").append(r1.getInt("Taxable")).append("</td>")//Taxable
							.append("<td class=\"hide\">").append(r1.getString("Description")).append("</td>")//Full Description
							.append("<td class=\"hide\"></td>")//CategoryID
							.append("<td class=\"hide\"></td>")//RCustomerPrice
							.append("<td class=\"hide\">").append(r1.getString("PriceLevelReduceable")).append("</td>")//PriceLevelReduceable
							.append("</tr>\t\n");
				}
				r1.refreshRows();
				// Service lines are read separately from servicesitemsp joined to services, for
				// the same quotation. They get type 0, an empty warehouse cell, no retail price or
				// wholesale rates, and a PSID prefixed with s instead of p.
				r1=db.executeQuery("SELECT " +
						"`servicesitemsp`.*,`services`.`Taxable`,`services`.`Name` as `Service`,`services`.`Description`,`services`.`PriceLevelReduceable` FROM " +
						"`servicesitemsp`,`services` where `servicesitemsp`.`ServiceID`=`services`.`ID` " +
						" and `PInvoiceID` = '"+PInvoiceID+"' order by   `ServiceID` ASC");
				while(r1.next()) {
					rowsn++;
					html.append( "<tr class=\"item\" id=\""+pU_psNameIn+"item_"+rowsn+"\" ssid=\"R_0_"+r1.getString("ServiceID")+"\" >")
							.append("<td>").append(rowsn).append("</td>")
							.append("<td class=\"link \"  onclick=\"pU.ps.").append(pU_psNameIn).append(".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps.")
							.append(pU_psNameIn).append(".updatecart\"/>")
							.append("<span>").append(r1.getString("Service")).append("</span>")
							.append("</td>")
							.append("<td class=\" \"  style=\"").append(settings.getSettingInt("AllowAddNotesToInvoiceItems")==1?"":"display:none;").append("\">")
							.append("<input class=\"inlineeditor\" maxlength=\"240\" value=\"").append(r1.getString("Note")).append("\" /></td>")
							.append("<td  style=\"").append(!(ProductType==0||(!settings.isAccessAllowed(53)))?"":"display:none;").append("\"></td>")
							.append("<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\"")
							.append(r1.getString("Qty")).append("\" ").append(""+readonlyPriceInvoice).append(" ")
							.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn)
							.append(".editQtyPrice(this,false)\" errmsg=\"Enter the Qty\"/>")
							.append("<span>")
							.append("</span>")
							.append("</td>")
							.append("<td class=\" \" ><input class=\"inlineeditor valid1\" value=\""
									+formatNumber(r1.getRoundedDouble("UnitPriceA"),2)+"\" ")
							.append(""+readonlyPrice).append("  ").append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".editQtyPrice(this,false)\" /></td>")
							.append("<td style=\"").append(disabledstyle).append("\" ><input ").append(settings.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"").append(" class=\"inlineeditor\" ")
							.append("value=\"").append(InvoiceWideDiscount?"":formatDecimalString(r1.getString("ItemDiscount"),2)).append("\" ")
							.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".editQtyPrice(this,false)\" /></td>")
							.append("<td style=\"").append(disabledstyle).append("\" >").append(formatNumber(r1.getRoundedDouble("UnitPrice"),2)).append("</td>")
							.append("<td onclick=\"pU.ps.").append(pU_psNameIn).append(".ice(this)\">").append(formatNumber(r1.getRoundedDouble("Qty")*r1.getRoundedDouble("UnitPrice"),2)).append("</td>")
							.append("<td><a style=\"").append(isInvoice&&!settings.isAccessAllowed(265)?"display:none;":"").append("\" onclick=\"pU.ps.").append(pU_psNameIn).append(".deletecartitem(").append(rowsn).append(")\"><i class=\"taskicon red fa fa-times \"  /></a></td>")
							.append("<td class=\"hide\">").append(r1.getString("ServiceID")).append("</td>")
							.append("<td class=\"hide\">").append(r1.getString("UnitPriceA")).append("</td>")
							.append("<td class=\"hide\">0</td>")//Type
							.append("<td class=\"hide\">").append(r1.getRoundedDouble("Qty")*3).append("</td>")//UnistInStock
							.append("<td class=\"hide\">").append(rowsn).append("</td>")//i for porper row numbering
							.append("<td class=\"hide\"></td>")//Retail Sale Price
							.append("<td class=\"hide\">s").append(r1.getString("ServiceID")).append("</td>")//PSID
							.append("<td class=\"hide\"></td>")//Whole sale price Discount rates
							.append("<td class=\"hide\">").append(r1.getString("Taxable")).append("</td>")//Taxable
							.append("<td class=\"hide\">").append(r1.getString("Description")).append("</td>")//Full Description
							.append("<td class=\"hide\"></td>")//CategoryID
							.append("<td class=\"hide\"></td>")//RCustomerPrice
							.append("<td class=\"hide\">").append(r1.getString("PriceLevelReduceable")).append("</td>")//PriceLevelReduceable
							.append("</tr>\t\n");
				}
				r1.refreshRows();
			}
		}
		html.append("</tbody>")
				.append("</table></div>");
	}
	/**
	 * Writes the hidden fields Validate fills, the read-only totals calcTotal_Vat fills, and the
	 * discount, tax and payment inputs. payLater hides the loyalty toggles and withholding tax and
	 * drops the due-date field; writeInvoiceForm passes false. The inputs call calcTotal_Vat or
	 * calcchange on change, so the ids here must match the ones used in writeCartScripts.
	 */
	protected void writeTotalsSection(HttpServletRequest request,StringBuilder html,
									  SessionSettings settings,
									  DbConnector db,String pU_psNameIn,boolean isInvoice,
									  boolean payLater) {
		String disabledstyle="";
		// This test differs from the cart's: the document-wide discount does not depend on
		// AllowItemDiscountsOnWrite.
		if(settings.getCustomersCanGetDiscount()==0 || (!settings.isAccessAllowed(42))) disabledstyle=" display:none; ";
		// Items, ItemsData and TheTotal start empty. Validate writes the line count and the
		// serialised lines, and calcTotal_Vat writes TheTotal.
		appendHiddenField(html, settings, "Items", "", new String[]{"id",pU_psNameIn+"Items"});
		appendHiddenField(html, settings, "ItemsData", "", new String[]{"id",pU_psNameIn+"ItemsData"});
		appendHiddenField(html, settings, "TheTotal", "", new String[]{"id",pU_psNameIn+"TheTotal"});
		appendAmountInput(html,settings,"Total","",settings.getCurrencyHtmlEntity(),translate(settings,"Sub Total"),true,pU_psNameIn,new String[]{"id",pU_psNameIn+"Total","readonly","readonly"});
		// At run time calcTotal_Vat also adds the hide class to DiscountControlDiv whenever any
		// line has its own discount, and clears both discount inputs. A document discount is never
		// combined with line discounts.
		html.append("<div style=\"").append(disabledstyle+"").append("\" id=\"")
				.append(pU_psNameIn+"DiscountControlDiv")
				.append("\">");
		if(settings.getSettingInt("PointAccuSystem")==1 && isInvoice) {
			html.append("<div style=\"").append(payLater?"display:none;":"").append(" \" >");
			// PointValueUsed starts checked only when MinimumPointsRequired is above 0. Toggling
			// it recalculates totals, and calcTotal_Vat applies points only when no special
			// discount matched first.
			appendToggleCheckbox(html,settings,"PointValueUsed","1","0",
					settings.getSettingInt("MinimumPointsRequired")>0,
					"Allow use of Earned-Loyalty-Points as discount on this transaction",
					"pU.ps."+pU_psNameIn+".calcTotal_Vat(true)",new String[]{"id",pU_psNameIn+"PointValueUsed"});
			appendToggleCheckbox(html,settings,"PointValueEarn","1","0",true,
					"Allow earning of Loyalty-Points on this transaction",null,
					new String[]{"id",pU_psNameIn+"PointValueEarn"});
			html.append("</div>");
		}
		// Discount amount and percent inputs. When the percent is filled, calcTotal_Vat overwrites
		// the amount with that share of the subtotal, so 5 on 2000 gives 100. Both inputs are
		// read-only unless DirectDiscountEntryAllowed is set.
		AppHelper.writeFormGroup(html,settings,translate(settings,"Discount"),
				new StringBuilder().append("<div class=\"input-group\" >")
						.append("<input class=\"inlineeditor2\" ").append(settings.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"").append(" name=\"Discount\"  type=\"text\" id=\"")
						.append(pU_psNameIn+"Discount\"  value=\""+"").append("\" ")
						.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".calcTotal_Vat(true)\"  />")
						.append("<input ").append(settings.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"").append("  id=\"").append(pU_psNameIn+"DiscountPercent\" ")
						.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".calcTotal_Vat(true)\"  maxlength=\"4\" style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%")
						.append("</div>")
						.toString());
		html.append("</div>");
		
		// This wrapper is hidden when TaxEnabled is 0. It closes after the consumption tax block,
		// so it hides tax mode, VAT and consumption tax together.
		html.append("<div style=\"").append(settings.getSettingInt("TaxEnabled")==0?"display:none;":"").append(" \" >");
		// Choosing a mode stores it in the page object before recalculating, because calcTotal_Vat
		// reads pU.ps.<name>.VatInclusive and not this select.
		AppHelper.writeFormGroup(html,settings,translate(settings,"Tax Mode"),
				new StringBuilder().append("<div class=\"input-group\" >")
						.append("<select name=\"VatInclusive\"  class=\"form-control\" ")
						.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn)
						.append(".VatInclusive=this.value;")
						.append("pU.ps.").append(pU_psNameIn).append(".calcTotal_Vat(true)\"").append(" >")
						.append("<option value='1' ").append((settings.vatInclusive==1)?" selected ":"")
						.append(" >").append(translate(settings,"Inclusive")).append("</option>")
						.append("<option value='0' ").append((settings.vatInclusive==0)?" selected ":"")
						.append(" >").append(translate(settings,"Exclusive")).append("</option>")
						.append("</select>")
						.append("</div>")
						.toString());
		// The VAT amount is read-only and filled by calcTotal_Vat. Editing the rate stores it in
		// the page object first, so the next calculation uses it.
		AppHelper.writeFormGroup(html,settings,translate(settings,"Value Added Tax"),
				new StringBuilder().append("<div class=\"input-group\" >")
						.append("<span class=\"input-group-addon ").append(pU_psNameIn).append("tcurrency\">")
						.append(settings.getCurrencyHtmlEntity()).append("</span>")
						.append("<input   name=\"Vat\"  type=\"text\" id=\"")
						.append(pU_psNameIn).append("Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:200px;margin-right:10px;margin-left:0;\" />")
						.append("<input   name=\"VatRate\"  type=\"text\" value=\"").append(settings.vatRate)
						.append("\" ").append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn)
						.append(".VatRate=this.value;pU.ps.").append(pU_psNameIn).append(".calcTotal_Vat(true)\"")
						.append(" maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%")
						.append("</div>")
						.toString());
		// The consumption tax row shows only when the session rate is not zero. Its rate input
		// behaves like the VAT rate input.
		html.append("<div style=\"").append(settings.ctaxRate==0?"display:none;":"").append(" \" >");
		AppHelper.writeFormGroup(html,settings,translate(settings,"Consumption Tax"),
				new StringBuilder().append("<div class=\"input-group\" >")
						.append("<span class=\"input-group-addon ").append(pU_psNameIn).append("tcurrency\">")
						.append(settings.getCurrencyHtmlEntity()).append("</span>")
						.append("<input   name=\"CTax\"  type=\"text\" id=\"").append(pU_psNameIn).append("CTax\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:200px;margin-right:10px;margin-left:0;\" />")
						.append("<input   name=\"CTaxRate\"  type=\"text\" value=\"").append(settings.ctaxRate)
						.append("\" ").append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".CTaxRate=this.value;pU.ps.").append(pU_psNameIn).append(".calcTotal_Vat(true)\"")
						.append(" maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%")
						.append("</div>")
						.toString());
		html.append("</div>");//close %ctaxRate
		html.append("</div>");
		// Withholding tax is hidden when disabled or when paying later. It is not part of
		// calcTotal_Vat's ToPay.
		html.append("<div style=\"").append((settings.getSettingInt("WHTaxEnabled")==0||payLater)?"display:none;":"").append(" \" >");
		appendAmountInput(html,settings,"WHTax","",settings.getCurrencyHtmlEntity(),translate(settings,"WithHolding Tax"),false,pU_psNameIn,new String[]{"id",pU_psNameIn+"WHTax"});
		html.append("</div>");
		// ToPay is read-only; calcTotal_Vat writes it as the amount due after discount and taxes.
		appendAmountInput(html,settings,"ToPay","",settings.getCurrencyHtmlEntity(),translate(settings,"Total"),true,pU_psNameIn,new String[]{"id",pU_psNameIn+"ToPay","readonly","readonly"});
		// Invoices get the payment inputs. Quotations get only a hidden Paid of 0 and a validity
		// date, so client code that reads Paid still finds the element.
		if(isInvoice) {
			disabledstyle="";
			if(settings.getCustomersMakePayments()==0) disabledstyle="display:none;";
			html.append("<div style=\"").append(disabledstyle).append("\">         ");
			// Editing Paid turns an empty value into 0, shows the method choices, and recomputes
			// change.
			appendAmountInput(html,settings,"Paid","0",settings.getCurrencyHtmlEntity(),translate(settings,"Amount Paid"),true,pU_psNameIn,
					new String[]{"id",pU_psNameIn+"Paid",changeHandlerAttr+"",
					"if(this.value=='')this.value='0'; $('#"+pU_psNameIn+"paymentoptionsdiv').show(); pU.ps."+pU_psNameIn+".calcchange();"});
			// changediv stays hidden until calcchange finds an overpayment it should show as
			// change.
			html.append("<div id=\"").append(pU_psNameIn+"changediv\"  style=\"display:none\">");
			appendAmountInput(html,settings,"Change","0",settings.getCurrencyHtmlEntity(),translate(settings,"Change"),false,pU_psNameIn,new String[]{"id",pU_psNameIn+"Change","readonly","readonly"});
			html.append("</div>");
			html.append("     </div>");
			html.append("<div id=\"").append(pU_psNameIn+"SplitPayment\"  style=\"display:none;\">         ")
					.append("     <div style=\"").append(disabledstyle).append("\">         ");
			// Split amounts. A non-zero edit of either input sets Paid to CASH plus BANK, so 300
			// and 200 give 500. Validate later requires both to be non-zero and to add up to Paid
			// exactly.
			appendAmountInput(html,settings,"PaidCASH","0",settings.getCurrencyHtmlEntity(),translate(settings,"Amount Paid in CASH"),true,pU_psNameIn,
					new String[]{"id",pU_psNameIn+"PaidCASH",changeHandlerAttr+"",
					"if(this.value!='' &&  this.value!=0) $$('"+pU_psNameIn+"Paid').value=1*filter($$$('"+pU_psNameIn+"PaidCASH')) + 1*filter($$$('"+pU_psNameIn+"PaidBANK'))"});
			appendAmountInput(html,settings,"PaidBANK","0",settings.getCurrencyHtmlEntity(),translate(settings,"Amount Paid to BANK"),true,pU_psNameIn,
					new String[]{"id",pU_psNameIn+"PaidBANK",changeHandlerAttr+"",
					"if(this.value!='' &&  this.value!=0) $$('"+pU_psNameIn+"Paid').value=1*filter($$$('"+pU_psNameIn+"PaidCASH')) + 1*filter($$$('"+pU_psNameIn+"PaidBANK'))"});
			html.append("         </div>     </div>")
					.append("<div id=\"").append(pU_psNameIn+"paymentoptionsdiv")
					.append("\"  style=\"display:none;\" style1=\"").append(disabledstyle).append("\" >");
			// The payment method values are 0 CASH, 1 BANK, 2 BOTH, and 3 gift voucher (present
			// only with UseGiftVoucher). Each radio shows or hides bankinfodisplay, SplitPayment
			// and giftvoucherdiv in its own pattern and recomputes change. CASH or BANK is
			// prechecked from the default payment method; BOTH and voucher never are.
			AppHelper.writeFormGroup(html,settings,translate(settings,"Method"),
					new StringBuilder()
							.append("<span  style=\"padding-left:10px;\" ><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" ")
							.append("name=\"Poption\" value=\"0\" id=\"").append(pU_psNameIn)
							.append("Poption_0\"  ")
							.append((settings.getDefaultPaymentMethod()==0?" checked=\"checked\" ":""))
							.append("   onchange=\"toggleHide('").append(pU_psNameIn).append("bankinfodisplay','');")
							.append("toggleHide('").append(pU_psNameIn).append("SplitPayment','');")
							.append("toggleHide('").append(pU_psNameIn).append("giftvoucherdiv','');")
							.append("pU.ps.").append(pU_psNameIn).append(".calcchange();\"")
							.append("/>")
							.append("<span class=\"link\" onclick=\"this.previousElementSibling.click()\">")
							.append(translate(settings,"CASH")).append("</span>").append("</span>")
							.append("<span  style=\"padding-left:10px;\" >")
							.append("<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" ")
							.append("name=\"Poption\" value=\"1\" id=\"").append(pU_psNameIn)
							.append("Poption_1\" ")
							.append((settings.getDefaultPaymentMethod()==1?" checked=\"checked\" ":""))
							.append(" onchange=\"toggleShow('").append(pU_psNameIn).append("bankinfodisplay','');")
							.append("toggleHide('").append(pU_psNameIn).append("SplitPayment','');")
							.append("toggleHide('").append(pU_psNameIn).append("giftvoucherdiv','');")
							.append("pU.ps.").append(pU_psNameIn).append(".calcchange();\"")
							.append("/>")
							.append("<span class=\"link\" onclick=\"this.previousElementSibling.click()\">")
							.append(translate(settings,"BANK")).append("</span>").append("</span>")
							.append("<span  style=\"padding-left:10px;\" >").append("<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" ")
							.append("name=\"Poption\" value=\"2\" id=\"").append(pU_psNameIn).append("Poption_2\" ")
							.append(" onchange=\"toggleShow('").append(pU_psNameIn).append("bankinfodisplay','');")
							.append("toggleShow('").append(pU_psNameIn).append("SplitPayment','');")
							.append("toggleHide('").append(pU_psNameIn).append("giftvoucherdiv','');")
							.append("pU.ps.").append(pU_psNameIn).append(".calcchange();\"")
							.append("/>")
							.append("<span class=\"link\" onclick=\"this.previousElementSibling.click()\">")
							.append(translate(settings,"BOTH")).append("</span>").append("</span>")
							.append(((settings.getSettingInt("UseGiftVoucher")==1)?
									"<span  style=\"padding-left:10px;\" >"
											+"<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" "
											+"name=\"Poption\" value=\"3\" id=\""+pU_psNameIn
											+"Poption_3\"  onchange=\"toggleHide('"+pU_psNameIn
											+"bankinfodisplay','');toggleHide('"+pU_psNameIn
											+"SplitPayment','');toggleShow('"+pU_psNameIn+"giftvoucherdiv','');pU.ps."
											+pU_psNameIn+".calcchange();\""+"/>"
											+"<span class=\"link\" onclick=\"this.previousElementSibling.click()\">"
											+translate(settings,"Gift-V")+"</span>"
											+"</span>":"")
									)
									.toString()
				);
			html.append("</div>");
			html.append("<div id=\"").append(pU_psNameIn).append("giftvoucherdiv").append("\" style=\" display:none; \" >");
			appendTextInputMaxLengthWithId(html,settings,"GiftVoucher","",translate(settings,"Gift Voucher Code"),pU_psNameIn+"GiftVoucher",20);
			html.append("</div>");
			//bank info start
			html.append("<div id=\"").append(pU_psNameIn).append("bankinfodisplay").append("\" style=\" ")
					.append(disabledstyle).append(" ").append((settings.getDefaultPaymentMethod()==0)? " display:none; ":"").append("\" >");
			appendAccountPicker(html,settings,"bankaccountpicker","BankAccID",translate(settings,"Bank Account"),
					new String[]{"id",pU_psNameIn+"BankAccID","popupextrahint",pU_psNameIn+"j6:d1"});
			// Option 0 is blank. Validate refuses '0' when BANK or BOTH is chosen and something is
			// paid.
			AppHelper.writeFormGroup(html,settings,translate(settings,"Payment Type"),
					new StringBuilder().append("<select name=\"BankPType\" id=\"").append(pU_psNameIn).append("BankPType\">")
							.append("<option value='0'> </option>")
							.append("<option value='1'>").append(translate(settings,"POS")).append("</option>")
							.append("<option value='2'>").append(translate(settings,"Transfer")).append("</option>")
							.append("<option value='3'>").append(translate(settings,"Deposit")).append("</option>")
							.append("<option value='4'>").append(translate(settings,"Cheque")).append("</option>")
							.append("<option value='6'>").append(translate(settings,"Payment-Gateway")).append("</option>")
							.append("<option value='5'>").append(translate(settings,"Others")).append("</option>")
							.append("</select>")
							.toString());
			// The bank text fields default to N/A and use the same limits insertReceipt applies
			// when reading them: 20 for branch, 40 for depositor, 35 for reference.
			appendTextInputMaxLengthWithId(html,settings,"BankBranch","N/A",translate(settings,"Bank Branch"),pU_psNameIn+"BankBranch",20);
			appendDateInput(html,settings,"BankDate",translate(settings,"Date of Bank Transaction"));
			appendTextInputMaxLengthWithId(html,settings,"BankDepositor","N/A",translate(settings,"Payer/Depositor"),pU_psNameIn+"BankDepositor",40);
			appendTextInputMaxLengthWithId(html,settings,"RefNo","N/A",translate(settings,"Transaction RefNo"),pU_psNameIn+"RefNo",35);
			html.append("</div>");//bank Info end
			if(!payLater) writeDateField(html,settings,"DPaymentDue","-1","",translate(settings,"Payment Due Date"));
			// The Items Supplied choice is hidden when invoiced items are supplied automatically.
			// YES is preselected and resetform sets it back to 1.
			html.append("<div style=\"").append((settings.getInvoicedItemsAutoSupplied()==1)?"display:none;":"").append("\">");
			AppHelper.writeFormGroup(html,settings,translate(settings,"Items Supplied"),
					"<select  name=\"Supplied\" id=\""+pU_psNameIn+"Supplied\" >"+
							"<option value='1' selected >"+translate(settings,"YES")+"</option>"+
							"<option value='0'>"+translate(settings,"NO")+"</option>"+
							"</select>");
			html.append("</div> ");
		} else {
			// Quotations post a fixed Paid of 0 through this hidden input, which calcTotal_Vat and
			// Validate still read.
			html.append("\t\t\t\t    \n<input  name=\"Paid\" type=\"hidden\" id=\"").append(pU_psNameIn).append("Paid\"  value=\"0\"  />");
			AppHelper.writeDateField(html,settings,"QValidTo","-1","",translate(settings,"Valid Till"));
		}
	}
	/**
	 * Writes the whole form: the page wrapper with its options, then the sections in one of two
	 * layouts. The options tie the form's reset, validation, confirmation and print hooks to
	 * script functions from writeCartScripts and writeInvoiceScripts, so those scripts must be on
	 * the page too. Small screens get four collapsible panels; other screens get two columns
	 * around the full-width cart. Both layouts end with appendFooterScripts.
	 */
	protected void writeInvoiceForm(HttpServletRequest request,StringBuilder html,SessionSettings settings,
									DbConnector db,String pU_psNameIn,boolean isInvoice) {
		writePage(html,settings,pU_psNameIn,
				new String[]{"rpMode","4",
				"onpostformreset","pU.ps."+pU_psNameIn+".resetform",
				"action",isInvoice?"Sales_InvoiceWrite.jsp":"Sales_PInvoiceWrite.jsp",
				"validator","pU.ps."+pU_psNameIn+".Validate",
				"confirmmessage",("pU.ps."+pU_psNameIn+".confirmmessage"),
				"printpophandler",("pU.ps."+pU_psNameIn+".callprint"),
				"printpophandleroffline",("pU.ps."+pU_psNameIn+".callprintoffline")}
		);
		// In the accordion the first panel (customer and transaction info) starts expanded with
		// the collapse in classes, and the other three start collapsed.
		if(settings.smallScreen) {
			html.append("<div class=\"panel-group\" id=\"")
					.append(pU_psNameIn)
					.append("accordion\" role=\"tablist\" aria-multiselectable=\"true\">")
					.append("<div class=\"panel panel-default\">")
					.append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(pU_psNameIn)
					.append("headingOne\">")
					.append("<h4 class=\"panel-title\">")
					.append("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(pU_psNameIn)
					.append("accordion\" href=\"#").append(pU_psNameIn).append("collapseOne\" aria-expanded=\"true\" aria-controls=\"")
					.append(pU_psNameIn).append("collapseOne\">")
					.append("          ").append(translate(settings,settings.getCustomerLabel()))
					.append(" ").append(translate(settings,"and Transaction Info"))
					.append("</a>")
					.append("</h4>")
					.append("    </div>")
					.append("    <div id=\"").append(pU_psNameIn).append("collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"")
					.append(pU_psNameIn).append("headingOne\">")
					.append("<div class=\"panel-body\">").append("");
			writeCustomerSection(request,html,settings,db,pU_psNameIn,isInvoice);
			// A Currency parameter fixes the currency option and its amount field to that id.
			// Without it, the default currency field and amount field are written.
			if (isNotBlank(AppHelper.getParam(request, "Currency"))) {
				int currencyId = AppHelper.getIntParam(request, "Currency");
				writeCurrencyOption(html, settings, pU_psNameIn, currencyId);
				appendAmountFieldAt(html,settings,pU_psNameIn, currencyId);
			} else {
				writeCurrencyField(html, settings, pU_psNameIn);
				appendAmountField(html,settings,pU_psNameIn);
			}
			writeNotesSection(request,html,settings,db,pU_psNameIn,isInvoice);
			html.append("</div>")
					.append("    </div>")
					.append("</div>")
					.append("<div class=\"panel panel-default\">")
					.append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(pU_psNameIn)
					.append("headingTwo\">")
					.append("<h4 class=\"panel-title\">")
					.append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(pU_psNameIn)
					.append("accordion\" href=\"#").append(pU_psNameIn).append("collapseTwo\" aria-expanded=\"false\" aria-controls=\"")
					.append(pU_psNameIn).append("collapseTwo\">")
					.append("          ").append(translate(settings,"Items in cart"))
					.append("</a>")
					.append("</h4>")
					.append("    </div>")
					.append("    <div id=\"").append(pU_psNameIn).append("collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"")
					.append(pU_psNameIn).append("headingTwo\">")
					.append("<div class=\"panel-body\">").append("");
			// On small screens, barcode entry and the warehouse selector sit under the cart in the
			// same panel. On wide screens the warehouse selector goes beside the notes and barcode
			// entry beside the totals.
			writeCartItems(request,html,settings,db,pU_psNameIn,isInvoice);
			html.append("<hr class=\"clear\" width=\"100%\"/>");
			html.append("<div class=\"col-xs-6\" >");
			writeBarcodeEntry(request,html,settings,db,pU_psNameIn,isInvoice);
			html.append("</div>");
			html.append("<div class=\"col-xs-6\" >");
			writeWarehouseSelector(request,html,settings,db,pU_psNameIn,isInvoice);
			html.append("</div>");
			html.append("</div>")
					.append("    </div>")
					.append("</div>")
					.append("<div class=\"panel panel-default\">")
					.append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(pU_psNameIn)
					.append("headingThree\">")
					.append("<h4 class=\"panel-title\">")
					.append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(pU_psNameIn)
					.append("accordion\" href=\"#").append(pU_psNameIn).append("collapseThree\" aria-expanded=\"false\" aria-controls=\"")
					.append(pU_psNameIn).append("collapseThree\">")
					.append("          ").append(translate(settings,"Totals and Payment Info"))
					.append("</a>")
					.append("</h4>")
					.append("    </div>")
					.append("    <div id=\"").append(pU_psNameIn).append("collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"")
					.append(pU_psNameIn).append("headingThree\">")
					.append("<div class=\"panel-body\">").append("");
			writeTotalsSection(request,html,settings,db,pU_psNameIn,isInvoice,false);
			html.append("</div>")
					.append("    </div>")
					.append("</div>")
					.append("<div class=\"panel panel-default\">")
					.append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(pU_psNameIn)
					.append("headingFour\">")
					.append("<h4 class=\"panel-title\">")
					.append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(pU_psNameIn)
					.append("accordion\" href=\"#").append(pU_psNameIn).append("collapseFour\" aria-expanded=\"false\" aria-controls=\"")
					.append(pU_psNameIn).append("collapseFour\">")
					.append("          ").append(translate(settings,"Additional Information"))
					.append("</a>")
					.append("</h4>")
					.append("    </div>")
					.append("    <div id=\"").append(pU_psNameIn).append("collapseFour\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"")
					.append(pU_psNameIn).append("headingFour\">")
					.append("<div class=\"panel-body\">").append("");
			// Custom fields come from the 'invoice' set for invoices and the 'invoicep' set for
			// quotations.
			if(isInvoice) {
				writeCustomFields(request,html,settings,db,pU_psNameIn,"invoice");
			} else {
				writeCustomFields(request,html,settings,db,pU_psNameIn,"invoicep");
			}
			// Only invoices get the account picker. Its fixed id list includes 5, 6 and 55, the
			// same numbers insertReceipt posts as journal types.
			if(isInvoice)
				AccountingReport.writeAccountPicker(html,settings,db,pU_psNameIn,
						3,38,56,4,5,6,
						55
				);
			html.append("</div>")
					.append("    </div>")
					.append("</div>")
					.append("</div>");
		} else {
			// The wide layout puts customer and currency in the left column, and notes and
			// warehouse in the right.
			html.append("<div class=\"col-sm-6\" >");
			writeCustomerSection(request,html,settings,db,pU_psNameIn,isInvoice);
			if (isNotBlank(AppHelper.getParam(request, "Currency"))) {
				int currencyId = AppHelper.getIntParam(request, "Currency");
				writeCurrencyOption(html, settings, pU_psNameIn, currencyId);
				appendAmountFieldAt(html,settings,pU_psNameIn, currencyId);
			} else {
				writeCurrencyField(html, settings, pU_psNameIn);
				appendAmountField(html,settings,pU_psNameIn);
			}
			html.append("</div>");
			html.append("<div class=\"col-sm-6\" >");
			writeNotesSection(request,html,settings,db,pU_psNameIn,isInvoice);
			writeWarehouseSelector(request,html,settings,db,pU_psNameIn,isInvoice);
			html.append("</div>");
			html.append("<hr class=\"clear\" width=\"100%\"/>");
			writeCartItems(request,html,settings,db,pU_psNameIn,isInvoice);
			html.append("<hr class=\"clear\" width=\"100%\"/>");
			html.append("<div class=\"col-sm-6\" >");
			writeTotalsSection(request,html,settings,db,pU_psNameIn,isInvoice,false);
			html.append("</div>");
			html.append("<div class=\"col-sm-6\" >");
			writeBarcodeEntry(request,html,settings,db,pU_psNameIn,isInvoice);
			html.append("<hr class=\"clear\" width=\"100%\"/>");
			if(isInvoice) {
				writeCustomFields(request,html,settings,db,pU_psNameIn,"invoice");
			} else {
				writeCustomFields(request,html,settings,db,pU_psNameIn,"invoicep");
			}
			if(isInvoice)
				AccountingReport.writeAccountPicker(html,settings,db,pU_psNameIn,
						3,38,56,4,5,6,
						55
				);
			html.append("</div>");
		}
		// Footer scripts come last, after every section and id they may refer to has been written.
		appendFooterScripts(html,settings,pU_psNameIn);
	}
	/**
	 * Emits the main cart script: the item popup, the special-discount tables, and the client
	 * functions that validate, price, total, add, delete and reset cart rows. Rows are read by
	 * cell position as laid out in writeCartItems. The final statements run calcTotal_Vat once on
	 * load, which also appends the first blank row through addcartrow.
	 */
	protected void writeCartScripts(HttpServletRequest request,StringBuilder html,SessionSettings settings,
									DbConnector db,String pU_psNameIn,boolean isInvoice,
									boolean payLater) {
		ResultSetWrapper r1;
		String disabledstyle="";
		// Same column rule as writeCartItems, so rows added in the browser hide the same Disc and
		// Price cells as the header.
		if(!settings.isAccessAllowed(42)||settings.getCustomersCanGetDiscount()==0||settings.getSettingInt("AllowItemDiscountsOnWrite")==0)
			disabledstyle=" display:none; ";
		// The price input of a new row is not made read-only from this string. updatecart decides
		// that later from the chosen item's type.
		String readonlyPrice="";
		String readonlyPriceInvoice="";
		if(isInvoice && !settings.isAccessAllowed(267)) readonlyPriceInvoice="readonly=\"readonly\"";
		// The item popup picker is created once and reused. If it already exists and was left
		// filtering stock only, the filter is cleared and the popup form resubmitted.
		html.append("<script type=\"text/javascript\">")
				.append("if(!pU[\"invoiceitempoppicker\"])        {        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        }else ")
				.append("if($$$('SaleItemPopShowStockOnly')==1) {")
				.append("            $$('SaleItemPopShowStockOnly').value='';")
				.append("            $('#invoiceitempop_form').submit();}");
		// Emits the active special discounts for this location, or for location 0, as JavaScript
		// objects ordered by Discount descending. The client loops stop at the first match. Dates
		// and times lose their dashes and colons, so a YYYY-MM-DD value becomes YYYYMMDD and
		// compares as a number. Empty values become 0, which the client reads as no limit.
		if(settings.getSettingInt("SpecialDiscountAllowed")==1) {
			/**************************************** SALES SPECIAL DISCOUNT *******************************************/
			html.append("pU.ps.specialdiscounts=[];");
			r1=db.executeQuery("select * from `special_discounts` where `Status`=1 and `Discount`!='' and " +
					"(`LocationID`=0 OR `LocationID`="+settings.getLocationId()+") order by `Discount` desc");
			while(r1.next()) {
				html.append("pU.ps.specialdiscounts.push( {")
						.append("'Currency':").append(r1.getString("Currency")).append("")
						.append(",'StartDate':").append(valueOrDefault(r1.getString("StartDate").replace("-",""),"0")).append("")
						.append(",'StopDate':").append(valueOrDefault(r1.getString("StopDate").replace("-",""),"0")).append("")
						.append(",'StartTime':").append(valueOrDefault(r1.getString("StartTime").replace(":",""),"0")).append("")
						.append(",'StopTime':").append(valueOrDefault(r1.getString("StopTime").replace(":",""),"0")).append("")
						.append(",'MinimumAmount':").append(r1.getString("MinimumAmount")).append("")
						.append(",'Discount':'").append(r1.getString("Discount")).append("'")
						.append("}").append(");");
			}
			r1.refreshRows();
			// The item list is declared empty even when item discounts are off, so editQtyPrice's
			// loop over it finds nothing to apply.
			html.append("pU.ps.specialdiscounts_items=[];");
			if(settings.getSettingInt("AllowItemDiscountsOnWrite")==1) {
				// ItemIDS is wrapped in commas, so an entry like p12 is matched by searching for
				// 'p12,' after a comma. Category entries are written as c<id> and matched the same
				// way.
				r1=db.executeQuery("select * from `special_items_discounts` where `Status`=1 and `Discount`!='' and " +
						"(`LocationID`=0 OR `LocationID`="+settings.getLocationId()+") order by `Discount` desc");
				while(r1.next()) {
					html.append("pU.ps.specialdiscounts_items.push( {")
							.append("'Currency':").append(r1.getString("Currency")).append("")
							.append(",'StartDate':").append(valueOrDefault(r1.getString("StartDate").replace("-",""),"0")).append("")
							.append(",'StopDate':").append(valueOrDefault(r1.getString("StopDate").replace("-",""),"0")).append("")
							.append(",'StartTime':").append(valueOrDefault(r1.getString("StartTime").replace(":",""),"0")).append("")
							.append(",'StopTime':").append(valueOrDefault(r1.getString("StopTime").replace(":",""),"0")).append("")
							.append(",'MinimumQty':").append(r1.getString("MinimumQty")).append("")
							.append(",'ItemType':").append(r1.getString("ItemType")).append("")
							.append(",'ItemIDS':',").append(r1.getString("ItemIDS")).append(",'")
							.append(",'Discount':'").append(r1.getString("Discount")).append("'")
							.append("}").append(");");
				}
				r1.refreshRows();
			}
			/**************************************** SALES SPECIAL DISCOUNT *******************************************/
		}
		// focusneeder puts the cursor back in the barcode box when the scanner preference is on
		// and the client is not the mobile app. window.onfocus and addcartrow both call it.
		// activerow is the row that the item popup or a scan will fill; sortcartitem moves it to
		// the last row after each add.
		html.append("  pU.ps.").append(pU_psNameIn).append(".focusneeder=function(){")
				.append("  if(!pU.AppClientMobile && $$('").append(pU_psNameIn).append("SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('").append(pU_psNameIn).append("SearchStockID').focus();\n")
				.append("};\n")
				.append("  pU.ps.").append(pU_psNameIn).append(".focusneeder2=function(){")
				.append(" pU.ps.").append(pU_psNameIn).append(".focusneeder();\n")
				.append("};\n")
				.append("    window.onfocus = function () { \n")
				.append("     if(pU.ps.").append(pU_psNameIn).append(")  pU.ps.").append(pU_psNameIn).append(".focusneeder();\n")
				.append("      };\n")
				.append("pU.ps.").append(pU_psNameIn).append(".activerow=null;\n")
				.append("pU.ps.").append(pU_psNameIn).append(".Validate=function()\n")
				.append("{\n")
				.append("\tif ($$('").append(pU_psNameIn).append("customertype1').checked && $$$('").append(pU_psNameIn).append("CustomerID')==\"\" ) {alert('")
				.append(translate(settings,"Select a registered")).append(" ").append(translate(settings,settings.getCustomerLabel())).append("');return false;}\n")
				.append("       if($$('").append(pU_psNameIn).append("customertype0') && $$('").append(pU_psNameIn).append("customertype0').checked && $$$('").append(pU_psNameIn).append("NewCustomerName')==\"\"  )")
				.append(" {alert('").append(translate(settings,"Enter the  Walk-In")).append(" ").append(translate(settings,settings.getCustomerLabel())).append(" ").append(translate(settings,"Name")).append("');return false;}\n")
				.append("if(1*filter($$$('").append(pU_psNameIn).append("Paid'))>0)").append("{")
				.append("      if($$('").append(pU_psNameIn).append("Poption_1') && $$$('").append(pU_psNameIn).append("BankAccID')=='' && ( $$('").append(pU_psNameIn).append("Poption_1').checked || $$('").append(pU_psNameIn).append("Poption_2').checked) )")
				.append("{alert('").append(translate(settings,"Specify the bank account")).append(" .');return false;}\n")
				.append("      if($$('").append(pU_psNameIn).append("Poption_1') && $$$('").append(pU_psNameIn).append("BankPType')=='0' && ( $$('").append(pU_psNameIn).append("Poption_1').checked || $$('").append(pU_psNameIn).append("Poption_2').checked) )")
				.append("{alert('").append(translate(settings,"Specify the bank payment type")).append(" .');return false;}\n")
				.append("      if($$('").append(pU_psNameIn).append("Poption_3') && $$$('").append(pU_psNameIn).append("GiftVoucher')=='' &&  $$('").append(pU_psNameIn).append("Poption_3').checked )")
				.append("{alert('").append(translate(settings,"Specify the Gift Voucher Code")).append(" .');return false;}\n")
				.append("if($$('").append(pU_psNameIn).append("Poption_2') && $$('").append(pU_psNameIn).append("Poption_2').checked) ").append(" {")
				.append(" if ($$$('").append(pU_psNameIn).append("PaidCASH')==\"\" || $$$('").append(pU_psNameIn).append("PaidCASH')==\"0\") {alert('").append(translate(settings,"Both Payment Modes were selected so enter the amount paid in CASH")).append(" .');return false;}\n")
				.append(" if ($$$('").append(pU_psNameIn).append("PaidBANK')==\"\" || $$$('").append(pU_psNameIn).append("PaidBANK')==\"0\") {alert('").append(translate(settings,"Both Payment Modes were selected so enter the amount paid to BANK/POS")).append(".');return false;}\n")
				.append(" if (1*filter($$$('").append(pU_psNameIn).append("PaidCASH'))+ 1*filter($$$('").append(pU_psNameIn).append("PaidBANK')) != 1*filter($$$('").append(pU_psNameIn).append("Paid'))) {alert('").append(translate(settings,"Amount paid to BANK/POS and CASH exceeds the total amount to be paid")).append(".');return false;}\n")
				.append(" }").append(" }")
				.append((isInvoice  && (!settings.isAccessAllowed(269))&& settings.getSettingInt("CustomersMakePaymentsDuringInvoicing")==1)?
						"if( filter($$$('"+pU_psNameIn+"Paid')) < filter($$$('"+pU_psNameIn+"ToPay')) )"+
								"{alert('You are not allowed to sell on CREDIT. "+translate(settings,settings.getCustomerLabel())
								+" should pay completely .');return false;}":"")
				.append("\n")
				.append("\tvar items=  $(\"#").append(pU_psNameIn).append("SalesItems\").find(\"tr\")\n")
				.append("\tvar len=items.length;\n")
				.append("\tvar itemsdata=\"\";\n")
				.append("\tvar i=1;\n")
				.append("      var ItemsCount=0;")
				.append("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n")
				.append("\t{\n")
				.append("\t\tvar sitem=items.eq(i).children();\n")
				.append("      if(sitem[10].innerHTML=='') continue;\n")
				.append("      if(sitem[16].innerHTML=='') continue;\n")
				.append("ItemsCount++; \n")
				.append("\n")
				.append("var qty_m=1;")
				.append(" try{qty_m=1*$(sitem[4]).children().eq(1).children().eq(0).val() ;}catch(exception){}")
				.append(" if(isNaN(qty_m) || qty_m==0) qty_m=1;")
				.append("\n")
				.append(" var UnitPriceA=filter($(sitem[5]).children().eq(0).val());")
				.append(" var PDiscount=$(sitem[6]).children().eq(0).val();")
				.append(" if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,")
				.append(settings.autoPriceDPlaces).append(");")
				.append(" else PDiscount=todecimal(filter(PDiscount),").append(settings.autoPriceDPlaces).append(");")
				.append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n")
				.append("\t\titemsdata+=sitem[12].innerHTML+\"\\n\";\n")//Type
				.append("\t\titemsdata+=sitem[10].innerHTML+\"\\n\";\n")//Service/StockID
				.append("\t\titemsdata+=qty_m+\"\\n\";")//Price Qty Multiplier
				.append("\t\titemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n")//Qty
				.append("\t\titemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n")//Price
				.append("\t\titemsdata+=sitem[18].innerHTML+\"\\n\";\n")//Taxable
				.append("\t\titemsdata+=UnitPriceA+\"\\n\";\n")//UnitPriceA
				.append("\t\titemsdata+=PDiscount+\"\\n\";\n")//ItemDiscount
				.append("\t        itemsdata+=$(sitem[2]).children().eq(0).val()+\"_\";\n")//Notes
				.append("\t}\n")
				.append("$$('").append(pU_psNameIn).append("Items').value=ItemsCount;")
				.append("$$('").append(pU_psNameIn).append("ItemsData').value=itemsdata;")
				.append("if(itemsdata=='') {alert('").append(translate(settings,"the cart is empty")).append("'); return false;}")
				.append((isInvoice && !payLater && settings.getSettingInt("CreditInvoiceAuthorization")==1)?
						"if( filter($$$('"+pU_psNameIn+"Paid')) < filter($$$('"+pU_psNameIn+"ToPay')) )"+
								"{"+
								" return pU.ps."+pU_psNameIn+".creditauthorization();" +
								"}":"")
				.append("\n")
				.append(" return true;")
				.append("};\n")
				
				/**
				 * CREDIT AUTHORIZATION 
				 */
				.append("pU.ps."+pU_psNameIn+".creditauthorize_sent=0;")
				.append("pU.ps."+pU_psNameIn+".creditauthorized=0;")
				.append("pU.ps."+pU_psNameIn+".creditauthorized_uuid=0;")
				.append("\t  pU.ps.").append(pU_psNameIn).append(".creditauthorization=function()\n{\n")
				.append(" if(pU.ps."+pU_psNameIn+".creditauthorized==1) return true;")
				.append(" if(pU.ps."+pU_psNameIn+".creditauthorize_sent==1) ")
				.append("{")
				.append(" var data_s=JSON.stringify(pU.ps."+pU_psNameIn+".getcontentobject('"+pU_psNameIn+"',false));")
				.append(" var t_uuid=pU.hashCode(data_s);")
				.append(" if(t_uuid!=pU.ps."+pU_psNameIn+".creditauthorized_uuid)")
				.append("{ ")
				.append("alert('")
				.append(translate(settings,settings.getInvoiceLabel())).append(" Content has been changed. Fresh Authorization Request will be sent now. ');")
				.append("pU.ps."+pU_psNameIn+".creditauthorize_sent=0;")
				.append("pU.ps."+pU_psNameIn+".creditauthorized=0;")
				.append("pU.ps."+pU_psNameIn+".creditauthorized_uuid=0;")
				.append("return pU.ps."+pU_psNameIn+".creditauthorization();")
				.append("}")
				.append("pU.ajax({")
				.append("    type: 'GET',")
				.append("   url: 'AuthorizationRequest.jsp?rpMode=5&task=1&type=544&uuid='+"
						+"pU.ps."+pU_psNameIn+".creditauthorized_uuid ,")
				.append("     success: function(data, textStatus)")
				.append("{")
				.append("if(data=='1') ")
				.append("{ ")
				.append("pU.ps."+pU_psNameIn+".creditauthorized=1;")
				.append("alert('CREDIT-")
				.append(translate(settings,settings.getInvoiceLabel()))
				.append(" Authorized. Please submit it again to process it ');")
				.append("pU.allow_RU(); ")
				.append("}")
				.append(" else ")
				.append("alert('Still waiting for authorization for this  CREDIT-")
				.append(translate(settings,settings.getInvoiceLabel())).append(". Try submiting it again after 1 or 2 minutes ');")
				.append("},")
				.append("     error: function (XMLHttpreq, textStatus) {")
				.append(" alert('error:'+textStatus);")
				.append("  }")
				.append("   });")
				.append("}")
				.append("else ")
				.append("{")
				.append(" var data_s=JSON.stringify(pU.ps."+pU_psNameIn+".getcontentobject('"+pU_psNameIn+"',false));")
				.append(" pU.ps."+pU_psNameIn+".creditauthorized_uuid=pU.hashCode(data_s);")
				.append("pU.ajax({")
				.append("    type: 'GET',")
				.append("   url: 'AuthorizationRequest.jsp?task=0&type=544&uuid='+"
						+"pU.ps."+pU_psNameIn+".creditauthorized_uuid"
						+"+'&datajson_b64='+encodeURIComponent(btoa(encodeURIComponent(data_s))),")
				.append("")
				.append("     success: function(data, textStatus)")
				.append("{")
				.append("pU.ps."+pU_psNameIn+".creditauthorize_sent=1;")
				.append("alert('Authorization request for this  CREDIT-")
				.append(translate(settings,settings.getInvoiceLabel())).append(" " +
						" sent. Try submiting it again after 1 or 2 minutes');")
				.append("pU.disallow_RU(); ")
				.append("},")
				.append("     error: function (XMLHttpreq, textStatus) {")
				.append(" alert('error:'+textStatus);")
				.append("  }")
				.append("   });")
				.append("}")
				.append("return false;")
				.append("};\n")
				/**
				 * CREDIT AUTHORIZATION END
				 */
				.append("\t  pU.ps.").append(pU_psNameIn).append(".confirmmessage=function()\n")
				.append("{\n")
				.append("    pU.ps.").append(pU_psNameIn).append(".alertdesc=UserPreferences['CustomerLabel']+':<br/> ID: '")
				.append("+$$$('").append(pU_psNameIn).append("CustomerID')+'<br/>'")
				.append("+$('#").append(pU_psNameIn).append("CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text();\n")
				.append("    if($$('").append(pU_psNameIn).append("customertype0') && $$('").append(pU_psNameIn)
				.append("customertype0').checked) \n")
				.append("pU.ps.").append(pU_psNameIn).append(".alertdesc=UserPreferences['CustomerLabel']+':<br/>'")
				.append("+$$$('").append(pU_psNameIn).append("NewCustomerName')+'<br/>'")
				.append("+$$$('").append(pU_psNameIn).append("NewCustomerAddress');\n")
				.append("   pU.ps.").append(pU_psNameIn).append(".labela=' ").append(settings.getInvoiceLabel().toUpperCase()).append("';\n")
				.append("  if(pU.ps.").append(pU_psNameIn).append(".isinvoice==false) pU.ps.").append(pU_psNameIn)
				.append(".labela=' ").append(settings.getQuotationLabel().toUpperCase()).append("'; \n")
				.append(" return '").append(translate(settings,"About to execute")).append(" '+pU.ps.").append(pU_psNameIn)
				.append(".labela+' ").append(translate(settings,"Transaction of Amount")).append(": '+getcomboattr($$('").append(pU_psNameIn)
				.append("CurrencyID'),'valuesymbol')+' '+$$$('").append(pU_psNameIn).append("Total')")
				.append("+'<br/> ").append(translate(settings,"for")).append(" '+pU.ps.").append(pU_psNameIn).append(".alertdesc")
				.append("+'<br/> ").append(translate(settings,"SHOULD I CONTINUE")).append("?';")
				.append("};\n")
				
				
				.append(" pU.ps.").append(pU_psNameIn).append(".editQtyPrice=function(ele,checklm)\n")
				.append("{\n")
				.append(" var actrowc=$(ele).parent().parent().children('td');\n")
				.append(" var tqty=filter(actrowc.eq(4).children().eq(0).val());")
				
				.append(" var qty_m=1;try{qty_m=1*actrowc.eq(4).children().eq(1).children().eq(0).val();}catch(exception){}")
				.append(" if(isNaN(qty_m)) qty_m=1;")
				.append(" if(qty_m==0) qty_m=1;")
				.append("tqty=tqty*qty_m;")
				
				.append("if(checklm)").append("{")
				.append(" if( !actrowc.eq(5).children().eq(0).hasClass('priceedited'))").append("{") //skip changing price if the actrowc[5] has been already edited
				.append(" var SDiscountUsed=false;\n")
				.append("  if(!SDiscountUsed)").append("{")
				.append("      if($$('").append(pU_psNameIn).append("customertype1').checked && $$$('").append(pU_psNameIn).append("CustomerID')>0 && UserPreferences['AllowRCustomerPrice']=='1' && actrowc[21].innerHTML!='' ) ")
				.append("{")
				.append(" var RCustomerPrice=actrowc[21].innerHTML;")
				.append("   var defaultprice=filter(actrowc[15].innerHTML);")
				.append("     var newprice=defaultprice;")
				.append(" newprice=todecimal(defaultprice+   (RCustomerPrice.indexOf('%')>-1?defaultprice*(filter2(RCustomerPrice)/100):filter2(RCustomerPrice)) ,")
				.append(settings.autoPriceDPlaces).append(");\n")
				.append("   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('").append(pU_psNameIn).append("'),2));")
				.append("SDiscountUsed=true; ")
				.append("}")
				.append(" }")
				.append("  if(!SDiscountUsed)").append("{")
				.append(" var SDiscount='';\n")
				.append("if($$('").append(pU_psNameIn).append("customertype1').checked && $$$('").append(pU_psNameIn).append("CustomerID')>0) ")
				.append("SDiscount=$('#").append(pU_psNameIn).append("customerinfolabel span.SDiscount').attr('val')+'';\n")
				.append(" if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) ").append("{")
				.append("       var PSID=actrowc[16].innerHTML ;").append("       var spti1=SDiscount.split(',');\n")
				.append("       var $len=spti1.length;\n")
				.append("       var $i;\n")
				.append("      for($i=0;$i<$len;$i++)\n")
				.append("      {\n")
				.append("          var data_=spti1[$i].split(':');\n")
				.append("          if( data_[0]==PSID) ").append("{").append("SDiscountUsed=true; ")
				.append("var defaultprice=filter(actrowc[15].innerHTML);")
				.append(" var newprice=todecimal(defaultprice+     (data_[1].indexOf('%')>-1?defaultprice*(filter2(data_[1])/100):filter2(data_[1]))   ,")
				.append(settings.autoPriceDPlaces).append(");")
				.append("$(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('").append(pU_psNameIn).append("'),")
				.append(settings.autoPriceDPlaces).append("));")
				.append(" break;").append("}\n")
				.append("      }\n")//for loop close
				.append("}")
				.append(" }")
				//discount price levels section
				.append("  if(!SDiscountUsed)").append("{")
				.append("     var PriceDiscountPercent=0;")
				.append("if($$('").append(pU_psNameIn).append("customertype1').checked && $$$('").append(pU_psNameIn).append("CustomerID')>0) ")
				.append("PriceDiscountPercent=$('#").append(pU_psNameIn).append("customerinfolabel span.PriceDiscountPercent').attr('val')*1;\n")
				.append("      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 && actrowc[22].innerHTML=='1') ")
				.append("{")
				.append("   var defaultprice=filter(actrowc[15].innerHTML);")
				.append("     var newprice=defaultprice;")
				.append("    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100),")
				.append(settings.autoPriceDPlaces).append(");\n")
				.append("   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('").append(pU_psNameIn).append("'),2));")
				.append("SDiscountUsed=true; ")
				.append("}")
				.append(" }")
				//discount price levels section end
				.append("  if(!SDiscountUsed)").append("{")
				.append("      if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) ")
				.append("{")
				.append("   var defaultprice=filter(actrowc[15].innerHTML);")
				.append("     var newprice=defaultprice;")
				.append("    var spti1=actrowc[17].innerHTML.split(',');\n")
				.append("     var $len=spti1.length;\n")
				.append("    var $i;\n")
				.append("      for($i=0;$i<$len;$i++)\n")
				.append(" {\n")
				.append("     if(spti1[$i]=='') continue;\n")
				.append("     var data_=spti1[$i].split(':');\n")
				.append("     if(data_.length==1) continue;\n")
				.append("     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-   (data_[1].indexOf('%')>-1?defaultprice*(filter(data_[1])/100):filter(data_[1])) ,")
				.append(settings.autoPriceDPlaces).append(");\n")
				.append(" }\n")
				.append("   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('").append(pU_psNameIn).append("'),2));")
				.append("}")
				.append("      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('").append(pU_psNameIn).append("'),2));")
				.append(" }")
				.append("}")
				.append("}")
				.append("else {")
				.append("  $(actrowc[5]).children().eq(0).addClass('priceedited');")
				.append("}")
				.append(settings.isAccessAllowed(266)?
						(" if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps." + pU_psNameIn +
						 ".isinvoice==true){ alert('" + translate(settings, "Units In stock") + ": '+(filter(actrowc[13].innerHTML))+' " + translate(settings, "of stock item") + ": '+" +
				              "unescape(actrowc.eq(1).children().eq(1).text())+' \\n" +
				               translate(settings, "is lesser than the specified  Qty") + ": '+tqty+'\\n" +
				               translate(settings, "This transaction may not execute") + "!'); }\n"
				):"")
				            .append("if(UserPreferences['SpecialDiscountAllowed']=='1' && UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && ")
				            .append(settings.isAccessAllowed(42)).append(")").append("{\n")
				            .append("if(UserPreferences['DirectDiscountEntryAllowed']=='0')")
				            .append("{")
				            .append("$(actrowc[6]).children().eq(0).val('');")
				            .append("}")
				            .append("       var $i; \n")
				            .append("        var curdate=pU.gettoday_int(); \n")
				            .append("       var curtime=pU.gettime_int(); \n")
				            .append("      for($i=0;$i<pU.ps.specialdiscounts_items.length;$i++) \n")
				            .append("      { \n")
				            .append("          var objD=pU.ps.specialdiscounts_items[$i]; \n")
				            .append("          if( \n")
				            .append("                  (objD.Currency==-1 || objD.Currency==$$$('").append(pU_psNameIn).append("CurrencyID')*1 )")
				            .append("               && (objD.StartDate==0 || objD.StartDate<=curdate)")
				            .append("               && (objD.StopDate==0  || objD.StopDate>=curdate)")
				            .append("               && (objD.StartTime==0 || objD.StartTime<=curtime)")
				            .append("               && (objD.StopTime==0  || objD.StopTime>=curtime)")
				            .append("               && (objD.MinimumQty<=tqty)")
				            .append("               && (objD.ItemType==-1 || objD.ItemType==actrowc[12].innerHTML)")
				            .append("               && (objD.ItemIDS=='' || objD.ItemIDS==',,' || objD.ItemIDS.indexOf(actrowc[16].innerHTML+',')>0  || objD.ItemIDS.indexOf('c'+actrowc[20].innerHTML+',')>0)")
				            .append("               ) \n")
				            .append("               {   \n")
				            .append("                    $(actrowc[6]).children().eq(0).val(objD.Discount); \n")
				            .append("                    break;    \n")
				            .append("               } \n")
				            .append("      } \n")
				            .append("}\n")
				.append(" if(qty_m!=0){")
				.append("if( !$(actrowc[5]).children().eq(0).hasClass('priceedited'))").append(" {")
				.append(" $(actrowc[5]).children().eq(0).val(format(qty_m*filter($(actrowc[5]).children().eq(0).val())));")
				.append("}\n")
				.append("}\n")
				
				.append(" var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());")
				.append(" var PDiscount=0;")
				.append("if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && ").append(settings.isAccessAllowed(42)).append(")").append("{\n")
				.append("  PDiscount=$(actrowc[6]).children().eq(0).val();")
				.append(" if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,")
				.append(settings.autoPriceDPlaces).append(");")
				.append(" else PDiscount=todecimal(filter(PDiscount),").append(settings.autoPriceDPlaces).append(");")
				.append("}")
				.append("if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}")
				.append("var pricecalc=UnitPriceA-PDiscount;")
				.append("actrowc[7].innerHTML=pricecalc+'';\n")
				.append("actrowc[8].innerHTML= getcomboattr($$('").append(pU_psNameIn).append("CurrencyID'),'valuesymbol')+' '+format( (tqty/qty_m)*pricecalc) ;//Total\n")
				.append("\tpU.ps.").append(pU_psNameIn).append(".calcTotal_Vat(true);\n")
				.append("};\n")
				
				.append("pU.ps.").append(pU_psNameIn).append(".showItemSelector=function(td)\n")
				.append("{\n")
				.append("pU.ps.").append(pU_psNameIn).append(".activerow=$(td).parent();")
				.append("pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();")
				.append("pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));")
				.append("pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();")
				.append("};\n")
				//selectsearchstockid
				.append("pU.ps.").append(pU_psNameIn).append(".selectsearchstockid=function(ele,qty)")
				.append("{\n")
				.append("var dat=filterAlphaNumeric(ele.value);\n")
				.append("dat=dat.toUpperCase();")
				.append(" if(dat=='') {ele.focus();return;}")
				.append("if(qty.value=='') {alert('").append(translate(settings,"Enter a quantity")).append("');$('#")
				.append(pU_psNameIn).append("Qtyf').focus();return false;}")
				.append("var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#").append(pU_psNameIn).append("SalesItems'));")
				.append("if(exists.length==0) ")
				.append("  exists=$(\"tr[ssid='R_0_\"+dat+\"']\",$('#").append(pU_psNameIn).append("SalesItems'));")
				.append("if(exists.length==0) ")
				.append("exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#").append(pU_psNameIn).append("SalesItems'));")
				.append("if(exists.length==0) ")
				.append("exists=$(\"tr[barcode='R_0_\"+dat+\"']\",$('#").append(pU_psNameIn).append("SalesItems'));")
				.append("if(exists.length==0) ")
				.append("exists=$(\"tr.bc_\"+dat,$('#").append(pU_psNameIn).append("SalesItems'));")
				.append("if(exists.length>0) ").append("{")
				.append("  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);")
				.append("    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );")
				.append(" qtyedito.").append(changeEventName).append("();")
				.append("} ")
				.append("else{")
				.append("pU.ps.").append(pU_psNameIn).append(".activerow.children('td').eq(4).children().eq(0).val(qty.value);")
				.append("  var item=$('.invoiceitempoptable tr.R_1_'+dat);")
				.append("if(item.length==0) ")
				.append("item=$('.invoiceitempoptable tr.R_0_'+dat);")
				.append("if(item.length==0) ")
				.append("item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);")
				.append("if(item.length>0) ").append("{")
				.append("pU.ps.").append(pU_psNameIn).append(".updatecart(null,item);")
				.append("} ").append("else{")
				.append("var itemrow=pU.ps.").append(pU_psNameIn).append(".activerow;")
				.append("itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> ").append(translate(settings,"Loading")).append("...\");")
				.append("itemrow.children('td').eq(10).text(dat);\n")
				.append("pU.ajax({")
				.append("    type: 'GET',")
				.append("   dataType :'xml',")
				.append("   rpMode:2,")
				.append("   url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype=").append(settings.getProductType()).append("&SOSWUnits=1&BarcodeStockID='+dat,")
				.append("     success: function(data, textStatus)")
				.append("{")
				.append(" var Result = data.getElementsByTagName('Result').item(0);")
				.append("if(Result==null){ ")
				.append("itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> ").append(translate(settings,"No record found for Barcode or StockID")).append(": \"+dat);")
				.append("return;")
				.append("}")
				.append("itemrow.attr('ssid','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('ID'));\n")
				.append("itemrow.attr('barcode','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('Barcode'));\n")
				.append("itemrow.addClass(Result.getAttribute('BarcodeVaried'));\n")
				.append("var actrowc=itemrow.children('td');\n")
				.append("pU.ps.").append(pU_psNameIn).append(".showmeasurecscaled($(actrowc[4]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n")
				.append("$(actrowc[4]).children().eq(0).attr('required','required');\n")
				.append("var tqty=filter($(actrowc[4]).children().eq(0).val());")
				.append(" actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n")
				.append(" actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n")
				.append(" $(actrowc[5]).children().eq(0).val(getcomboattr($$('").append(pU_psNameIn).append("CurrencyID'),'valuesymbol')+' '")
				.append("+format(filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('").append(pU_psNameIn).append("')));//UnitPriceA\n")
				.append("$(actrowc[5]).children().eq(0).attr('required','required');\n")
				.append("actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n")
				.append("actrowc[8].innerHTML= getcomboattr($$('").append(pU_psNameIn).append("CurrencyID'),'valuesymbol')")
				.append("+' '+format( tqty*filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('").append(pU_psNameIn).append("')) ;//Total\n")
				.append(" actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n")
				.append(" actrowc[11].innerHTML=Result.getAttribute('SellingPriceGlobal');//BaseUnitPrice\n")
				.append("actrowc[12].innerHTML=Result.getAttribute('Type');//Type\n")
				.append(" actrowc[15].innerHTML=Result.getAttribute('SellingPriceGlobal');//reatil price\n")
				.append(" actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n")
				.append(" actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n")
				.append(" actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n")
				.append(" actrowc[19].innerHTML=Result.getAttribute('Description');//Description\n")
				.append(" actrowc[20].innerHTML=Result.getAttribute('CategoryID');//CategoryID\n")
				.append(" actrowc[21].innerHTML=Result.getAttribute('RCustomerPrice');//RCustomerPrice\n")
				.append(" actrowc[22].innerHTML=Result.getAttribute('PriceLevelReduceable');//PriceLevelReduceable\n")
				.append("actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n")
				.append("pU.ps.").append(pU_psNameIn).append(".passPriceVariations(actrowc.eq(5),Result.getAttribute('PriceVariations'));\n")
				.append("$(actrowc[4]).children().eq(0).").append(changeEventName).append("();\n")
				.append("},")
				.append("     error: function (XMLHttpreq, textStatus) {")
				.append("itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> ").append(translate(settings,"Barcode  or StockID")).append(": \"+dat+\" ").append(translate(settings,"Failed")).append(":\"+textStatus);")
				.append("  }")
				.append("   });")
				.append("pU.ps.").append(pU_psNameIn).append(".addcartrow(false);")
				.append("} ")
				.append("} ")
				.append("if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n")
				.append("ele.value='';\n")
				.append("ele.focus();\n")
				.append("};\n")
				//selectsearchstockid must stop here
				.append("pU.ps.").append(pU_psNameIn).append(".passPriceVariations=function(active_td,pV)\n")
				.append("{\n")
				.append("if(UserPreferences['AllowSellingPriceVariation']=='1'){\n")
				.append("if(pV!=''){\n")
				.append("var spti1=pV.split(',');\n")
				.append("var SellingPrice=filter(active_td.children().eq(0).val());\n")
				.append("var htmlselect='<select class=\"inlinepricevar\" onchange=\"this.previousElementSibling.value=this.options[this.selectedIndex].value; pU.ps.")
				.append(pU_psNameIn).append(".editQtyPrice(this.previousElementSibling,false)\" >' ")
				.append("+'<option value=\"'+active_td.children().eq(0).val()+'\" disabled selected hidden></option>'")
				.append("+'<option value=\"'+active_td.children().eq(0).val()+'\">'+active_td.children().eq(0).val()+' : Price</option>';\n")
				.append("for($i_=0; $i_ < spti1.length; $i_++)\n")
				.append("  {                             \n")
				.append("       if(spti1[$i_]=='') continue;\n")
				.append("       var data_=spti1[$i_].split(':');   \n")
				.append("       var newprice= ")
				.append("getcomboattr($$('").append(pU_psNameIn).append("CurrencyID'),'valuesymbol')+' '")
				.append("+format(todecimal((SellingPrice+( data_[1].indexOf('%')>-1?(SellingPrice*filter2(data_[1])/ 100):filter2(data_[1]))),")
				.append(settings.autoPriceDPlaces).append(")); \n")
				.append("      htmlselect+='<option value=\"'+newprice+'\">'+newprice+' : '+data_[0]+'</option>'; \n")
				.append("  }\n")
				.append(" htmlselect+='</select>';\n")
				.append("active_td.find('select').remove(); \n")
				.append("active_td.append(htmlselect); \n")
				.append("}\n")
				.append("else {")
				.append("active_td.find('select').remove();")
				.append("}\n")
				.append("}\n")
				.append("};\n")
				
				.append(" pU.ps.").append(pU_psNameIn).append(".showmeasurecscaled=function(active_element,m,mc)\n")
				.append("{\n")
				.append("active_element.text(m);        ")
				.append("if(mc!='' && UserPreferences['AllowSellingPriceVariation']=='0')").append("{")
				.append("var MeasureC=mc.split(',');\n")
				.append("var  sele=\"<select style='max-width: 50px;' onchange='pU.ps.").append(pU_psNameIn)
				.append(".editQtyPrice($(this).parent().prev(),true)'><option value='1'>\"+m+\"</option>\";")
				.append(" var qtym=1;")
				.append("for(i=0;i<MeasureC.length;i++)\n")
				.append("{")
				.append("var it=MeasureC[i].split('_');")
				.append("qtym*=it[0];")
				.append("sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;")
				.append("}")
				.append("sele+='<select>';")
				.append("active_element.html(sele);")
				.append("}").append("}\n")
				.append("pU.ps.").append(pU_psNameIn).append(".updatecart=function(active_element,tr_)\n")
				.append("{\n")
				.append("var tr=$(tr_);")
				.append("pU.ps.").append(pU_psNameIn).append(".activerow.attr('ssid',tr.attr('ssid'));\n")
				.append("pU.ps.").append(pU_psNameIn).append(".activerow.attr('barcode',tr.attr('barcode'));\n")
				.append("pU.ps.").append(pU_psNameIn).append(".activerow.addClass(tr.attr('barcodevaried'));\n")
				.append("var actrowc=pU.ps.").append(pU_psNameIn).append(".activerow.children('td');\n")
				.append("var  datarowc=tr.children('td');\n")
				.append("var type=datarowc.eq(2).attr('type')*1;")
				.append("actrowc.eq(4).children().eq(1).text(datarowc.eq(7).text());        ")
				.append("pU.ps.").append(pU_psNameIn).append(".showmeasurecscaled($(actrowc[4]).children().eq(1),datarowc[7].innerHTML,datarowc[15].innerHTML);\n")
				.append("if(type==0){ var cur=actrowc.eq(4).children().eq(0).val(); if(cur==='')actrowc.eq(4).children().eq(0).val('1');}")
				.append("if(type==1 && ").append(isInvoice && !settings.isAccessAllowed(267)).append("){ var cur=actrowc.eq(4).children().eq(0).val(); if(cur==='')actrowc.eq(4).children().eq(0).val('1');}")
				.append("var tqty=actrowc.eq(4).children().eq(0).val()*1;")
				.append("actrowc.eq(4).children().eq(0).attr('required','required');\n")
				.append(" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc.eq(0)[0].innerHTML;//Description\n")
				.append(" actrowc.eq(3)[0].innerHTML=datarowc.eq(5)[0].innerHTML;//WareHouse\n")
				.append(" actrowc.eq(5).children().eq(0).val(getcomboattr($$('").append(pU_psNameIn)
				.append("CurrencyID'),'valuesymbol')+' '+format(filter(datarowc.eq(1).attr('spg'))/getToGCRate('").append(pU_psNameIn).append("')));//UnitPriceA\n")
				.append("if( (type==0 && ").append(!settings.isAccessAllowed(275)).append(") || (type==1 && ").append(!settings.isAccessAllowed(112)).append(")) actrowc.eq(5).children().eq(0).attr('readonly','readonly');")
				.append("actrowc.eq(5).children().eq(0).attr('required','required');\n")
				.append("actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n")
				.append("actrowc.eq(8)[0].innerHTML= getcomboattr($$('").append(pU_psNameIn).append("CurrencyID'),'valuesymbol')")
				.append("+' '+format( tqty*filter(datarowc.eq(1).attr('spg'))/getToGCRate('").append(pU_psNameIn).append("')) ;//Total\n")
				.append(" actrowc.eq(10)[0].innerHTML=datarowc.eq(3)[0].innerHTML;//Service/StockID\n")
				.append(" actrowc.eq(11)[0].innerHTML=datarowc.eq(1).attr('spg');//BaseUnitPrice\n")
				.append("actrowc.eq(12)[0].innerHTML=type;//Type\n")
				.append(" actrowc.eq(15)[0].innerHTML=datarowc.eq(1).attr('spg');//reatil price\n")
				.append(" actrowc.eq(16)[0].innerHTML=datarowc.eq(9)[0].innerHTML;//PSID\n")
				.append(" actrowc.eq(17)[0].innerHTML=datarowc.eq(8)[0].innerHTML;//Whole sale price Discount rates\n")
				.append(" actrowc.eq(18)[0].innerHTML=datarowc.eq(6)[0].innerHTML;//Taxable\n")
				.append(" actrowc.eq(19)[0].innerHTML=datarowc.eq(10)[0].innerHTML;//Full Description\n")
				.append(" actrowc.eq(20)[0].innerHTML=tr.attr('cid');//CategoryID\n")
				.append(" actrowc.eq(21)[0].innerHTML=datarowc.eq(14)[0].innerHTML;//RCustomerPrice\n")
				.append(" actrowc.eq(22)[0].innerHTML=datarowc.eq(16)[0].innerHTML;//PriceLevelReduceable\n")
				.append("pU.ps.").append(pU_psNameIn).append(".passPriceVariations(actrowc.eq(5),datarowc.eq(13)[0].innerHTML);\n")
				.append("if(type==1) actrowc.eq(13)[0].innerHTML=datarowc.eq(4)[0].innerHTML;//UnistInStock\n")
				.append("if(tqty>0)").append("pU.ps.").append(pU_psNameIn).append(".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n")
				.append("else pU.ps.").append(pU_psNameIn).append(".addcartrow(true);")
				.append("actrowc=datarowc=null;\n")
				.append(isInvoice && !settings.isAccessAllowed(265)?"pU.disallow_RU();":"")
				.append("\n")
				.append("};\n")
				.append("pU.ps.").append(pU_psNameIn).append(".addcartrow=function(fromblur)\n")
				.append("{\n")
				.append("\tvar len= $(\"#").append(pU_psNameIn).append("SalesItems\").find(\"tr\").length;\n")
				.append("var textval='1';\n")
				.append("if(len>1) try{textval= $(\"#").append(pU_psNameIn).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n")
				.append("if( textval!=''){")
				.append("\t\n")
				.append(" var rowlen=0;").append(" try{rowlen=1*$(\"#").append(pU_psNameIn).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n")
				.append("  rowlen+=1;")
				.append("\t\n")
				.append("\t//construct object\n")
				.append(" var cartitemid='").append(pU_psNameIn).append("item_'+rowlen;")
				.append(" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n")
				.append(" cartitem +='<td>'+len+'</td>';//S/N\n")
				.append(" cartitem +='<td class=\"link \"  onclick=\"pU.ps.").append(pU_psNameIn).append(".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps.").append(pU_psNameIn).append(".updatecart\"/>")
				.append("<span>").append(translate(settings,"Click to select an item")).append("</span></td>';//Description\n")
				.append(" cartitem +='<td class=\" \"  style=\"").append(settings.getSettingInt("AllowAddNotesToInvoiceItems")==1?"":"display:none;").append("\" ><input class=\"inlineeditor\" maxlength=\"240\" /></td>';//Notes\n")
				.append(" cartitem +='<td class=\" \"  style=\"").append((settings.getProductType()!=0 && settings.isAccessAllowed(53))?"":"display:none;").append("\" ></td>';//WareHouse\n")
				.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor inlineeditor2 numeric \" value=\"\" ").append(""+readonlyPriceInvoice).append(" ")
				.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".editQtyPrice(this,true)\" errmsg=\"Enter the Quantity\"/>")
				.append("<span></span></td>';//Qty\n")
				.append(" cartitem +='<td class=\" ").append((settings.getSettingInt("AllowSellingPriceVariation")==1?"inlineeditor_td":"")).append(" \" >")
				.append("<input class=\"inlineeditor ").append((settings.getSettingInt("AllowSellingPriceVariation")==1?"inlineeditor_abs":"")).append(" \"  ").append(""+readonlyPrice).append(" ")
				.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n")
				.append(" cartitem +='<td style=\"").append(disabledstyle).append("\" ><input ").append((settings.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":""))
				.append(" class=\"inlineeditor\"  ")
				.append(changeHandlerAttr).append("=\"pU.ps.").append(pU_psNameIn).append(".editQtyPrice(this,false)\" /></td>';")
				.append(" cartitem +='<td style=\"").append(disabledstyle).append("\" ></td>';")
				.append(" cartitem +='<td onclick=\"pU.ps.").append(pU_psNameIn).append(".ice(this)\"></td>';//Total\n")
				.append(" cartitem +='<td><a  style=\"").append(isInvoice && !settings.isAccessAllowed(265)?"display:none;":"").append("\" onclick=\"pU.ps.").append(pU_psNameIn).append(".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//Service/StockID\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n")
				.append(" cartitem +='<td class=\"hide\">0</td>';//Type\n")
				.append(" cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n")
				.append(" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//PSID\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//Taxable\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//Full Description\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//CategoryID\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//RCustomerPrice\n")
				.append(" cartitem +='<td class=\"hide\"></td>';//PriceLevelReduceable\n")
				.append(" cartitem +='</tr>';\t\n")
				.append("\t//inject into table object\n")
				.append("\t$(\"#").append(pU_psNameIn).append("SalesItems tbody\").append(cartitem);\n")
				.append("cartitem=null;  \n")
				//if cart line item was added
				.append(" }\n")
				.append("\tpU.ps.").append(pU_psNameIn).append(".sortcartitem();\n")
				.append(" pU.ps.").append(pU_psNameIn).append(".focusneeder();\n")
				.append("};\n")
				/****************************************** INVOICE CART START **********************************************/
				.append(" pU.ps.").append(pU_psNameIn).append(".calcTotal_Vat=function(fromblur)\n")
				.append("{\n")
				.append("\tvar obj= $(\"#").append(pU_psNameIn).append("SalesItems\").find(\"tr\")\n")
				.append("\tvar len=obj.length;\n")
				.append("\tvar i=1;")
				.append("     var Amount=0;\n")
				.append("     var AmountV=0;\n")
				.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
				.append("\t{\n")
				.append("\t\tAmount+=(1*filter(obj.eq(i).children().eq(8)[0].innerHTML));\n")
				.append("\tif(1*filter(obj.eq(i).children().eq(18)[0].innerHTML)==1)\t")
				.append("             AmountV+=(1*filter(obj.eq(i).children().eq(8)[0].innerHTML));\n")
				.append("\t}\n")
				.append("   \n")
				.append("  $$('").append(pU_psNameIn).append("Total').value=Amount;\n")
						// DISCOUNT CALC START
				.append("if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1' && ").append(settings.isAccessAllowed(42)).append(")").append("{\n")
				.append("var itemspecificdiscount=false;")
				.append("for(i=1;i<len;i++)//i=1 because of the tble header it self\n")
				.append("{\n")
				.append("if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n")
				.append("}\n")
				.append("if(itemspecificdiscount)").append("{")
				.append("$$('").append(pU_psNameIn).append("DiscountPercent').value=''; \n")
				.append("$$('").append(pU_psNameIn).append("Discount').value=''; \n")
				.append("$('#").append(pU_psNameIn).append("DiscountControlDiv').addClass('hide');")
				.append("}")
				.append("else{")
				.append("$('#").append(pU_psNameIn).append("DiscountControlDiv').removeClass('hide');")
				.append("}")
				.append("if(!itemspecificdiscount)").append("{")
				.append("if(UserPreferences['DirectDiscountEntryAllowed']=='0')")
				.append("{")
				.append("$$('").append(pU_psNameIn).append("DiscountPercent').value=''; \n")
				.append("$$('").append(pU_psNameIn).append("Discount').value=''; \n")
				.append("}")
				//auto discount
				.append("var autodiscountgotten=false;")
				.append("if(!autodiscountgotten &&  UserPreferences['SpecialDiscountAllowed']=='1')").append("{\n")
				.append("       var $i; \n")
				.append("        var curdate=pU.gettoday_int(); \n")
				.append("       var curtime=pU.gettime_int(); \n")
				.append("      for($i=0;$i<pU.ps.specialdiscounts.length;$i++) \n")
				.append("      { \n")
				.append("          var obj=pU.ps.specialdiscounts[$i]; \n")
				.append("          if( \n")
				.append("                  (obj.Currency==-1 || obj.Currency==$$$('").append(pU_psNameIn).append("CurrencyID')*1 )")
				.append("               && (obj.StartDate==0 || obj.StartDate<=curdate)")
				.append("               && (obj.StopDate==0  || obj.StopDate>=curdate)")
				.append("               && (obj.StartTime==0 || obj.StartTime<=curtime)")
				.append("               && (obj.StopTime==0  || obj.StopTime>=curtime)")
				.append("               && (obj.MinimumAmount<=Amount)")
				.append("               ) \n")
				.append("               {   \n")
				.append("if(obj.Discount.indexOf('%')>0) $$('").append(pU_psNameIn).append("DiscountPercent').value=filter(obj.Discount); \n")
				.append("else  $$('").append(pU_psNameIn).append("Discount').value=filter(obj.Discount); \n")
				.append("                    autodiscountgotten=true;\n")
				.append("                    break;    \n")
				.append("               } \n")
				.append("      } \n")
				.append("}\n")
				.append("if(!autodiscountgotten && pU.ps.").append(pU_psNameIn).append(".isinvoice && UserPreferences['PointAccuSystem']=='1' && $$('")
				.append(pU_psNameIn).append("PointValueUsed').checked  && $$('").append(pU_psNameIn).append("customertype1').checked && $$$('")
				.append(pU_psNameIn).append("CustomerID')>0)").append("{")
				.append("var PointValue=$('#").append(pU_psNameIn).append("customerinfolabel span.PointValue').attr('val')*1;\n")
				.append("if(PointValue>=UserPreferences['MinimumPointValueRequired'])\n")
				.append(" {\n")
				.append("   PointValue=todecimal(PointValue/getToGCRate('").append(pU_psNameIn).append("'),2);\n")
				.append(" if(PointValue>0)\n")
				.append(" {\n")
				.append("    if($$$('").append(pU_psNameIn).append("Discount')=='') $$('")
				.append(pU_psNameIn).append("Discount').value=PointValue;\n")
				.append(" autodiscountgotten=true;\n")
				.append(" }\n")
				.append(" }\n")
				.append("}")
				.append("}")
				//auto discount
				.append(" var discountpercent=$$$('").append(pU_psNameIn).append("DiscountPercent');\n")
				.append(" if(discountpercent!=''){$$('").append(pU_psNameIn)
				.append("Discount').value=todecimal((discountpercent*1/100)*Amount ,").append(settings.autoPriceDPlaces).append(");  }        \n")
				.append(" if(filter($$('").append(pU_psNameIn).append("Discount').value)>Amount) $$('").append(pU_psNameIn).append("Discount').value='';\n")
				.append("}\n")
				.append(" AmountV=AmountV-1*(filter($$('").append(pU_psNameIn).append("Discount').value));\n")
				//avoid calculating VAT negatively
				.append("if(AmountV<0) AmountV=0;\n")
				.append("$$('").append(pU_psNameIn).append("Vat').value=todecimal( (pU.ps.")
				.append(pU_psNameIn).append(".VatRate/100)*AmountV ,2);\n")
				.append("$$('").append(pU_psNameIn).append("CTax').value=todecimal( (pU.ps.")
				.append(pU_psNameIn).append(".CTaxRate/100)*AmountV ,2);\n")
						//  VAT CALC START
				.append("  if(pU.ps.").append(pU_psNameIn).append(".VatInclusive==1) \n")
				.append("  {\n")
				.append("  $$('").append(pU_psNameIn).append("ToPay').value=$$$('").append(pU_psNameIn).append("Total')-1*(filter($$('").append(pU_psNameIn).append("Discount').value));\n")
				.append("  }\n")
				.append("  else\n")
				.append("  {\n")
				.append("\t$$('").append(pU_psNameIn).append("ToPay').value= 1*$$('")
				.append(pU_psNameIn).append("Total').value + $$('").append(pU_psNameIn).append("Vat').value*1 + $$('")
				.append(pU_psNameIn).append("CTax').value*1 -1*(filter($$('").append(pU_psNameIn).append("Discount').value)) ;\n")
				.append("  }\n")
				//  VAT CALC END
				.append("$$('").append(pU_psNameIn).append("Total').value=format($$$('").append(pU_psNameIn).append("Total'));")
				.append("$$('").append(pU_psNameIn).append("Vat').value=format($$$('").append(pU_psNameIn).append("Vat'));")
				.append("$$('").append(pU_psNameIn).append("CTax').value=format($$$('").append(pU_psNameIn).append("CTax'));")
				.append("$$('").append(pU_psNameIn).append("ToPay').value=format($$$('").append(pU_psNameIn).append("ToPay'));")
				.append("       if((($$('").append(pU_psNameIn).append("customertype0') && $$('").append(pU_psNameIn).append("customertype0').checked) || UserPreferences['RegCustomerPaysComplete']=='1') && $$('").append(pU_psNameIn).append("Paid')){")
				.append(" $$('").append(pU_psNameIn).append("Paid').value=$$$('").append(pU_psNameIn).append("ToPay');")
				.append(" if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='0') $$('").append(pU_psNameIn).append("Paid').value='0'; ")
				.append("if( filter($$$('").append(pU_psNameIn).append("Paid'))>0) $('#").append(pU_psNameIn).append("Paid').").append(changeEventName).append("();")
				.append("}")
				.append("  if(pU.ps.").append(pU_psNameIn).append(".VatInclusive==1) \n")
				.append("  {\n")
				.append(" $$('").append(pU_psNameIn).append("TheTotal').value= filter($$$('").append(pU_psNameIn).append("Total')) ")
				.append("-filter($$$('").append(pU_psNameIn).append("Vat')) ")
				.append("-filter($$$('").append(pU_psNameIn).append("CTax')) ")
				.append("-1*(filter($$('").append(pU_psNameIn).append("Discount').value));\n")
				.append("  }\n")
				.append("  else\n")
				.append("  {\n")
				.append(" $$('").append(pU_psNameIn).append("TheTotal').value= filter($$$('").append(pU_psNameIn).append("Total'))")
				.append("-1*(filter($$('").append(pU_psNameIn).append("Discount').value));\n")
				.append("  }\n")
				.append("pU.ps.").append(pU_psNameIn).append(".addcartrow(fromblur);")
				.append(" pU.ps.").append(pU_psNameIn).append(".calcchange();")
				.append(" if(window.dpole  ) ").append("{")
				.append("if(Amount>0) window.dpole.showCustomerDisplayData2('To Pay:',"
						+ "getcomboattr($$('").append(pU_psNameIn).append("CurrencyID'),'valuename')"
						+ "+$$$('").append(pU_psNameIn).append("ToPay'));\n")
				.append("}\n")
				.append("};\n")
						// DISCOUNT CALC END
				.append("pU.ps.").append(pU_psNameIn).append(".calcchange=function()\n")
				.append("{\n")
				.append(settings.getSettingInt("TreatOverPaymentAsChange")==1?
						"if($$('"+pU_psNameIn+"Change'));else return;"+
								"var change= 1*filter($$$('"+pU_psNameIn+"Paid')) - 1*filter($$$('"+pU_psNameIn+"ToPay'));"+
								"if ($$('"+pU_psNameIn+"customertype1').checked && $$('"+pU_psNameIn+"Poption_0').checked && change>0) {"+
								"$('#"+pU_psNameIn+"changediv').show();"+
								" $$('"+pU_psNameIn+"Change').value=format(change);"+
								"}\n"+
								"else{"+
								"$('#"+pU_psNameIn+"changediv').hide();"+" $$('"+pU_psNameIn+"Change').value=0;}"
						:"")
				.append("};\n")
				.append("pU.ps.").append(pU_psNameIn).append(".deletecartitem=function(ind)\n")
				.append("{\n")
				.append("\t//delete item from table \n")
				.append("\t$(\"#").append(pU_psNameIn).append("item_\"+ind).remove();\n")
				.append("\t\n")
				.append("\tpU.ps.").append(pU_psNameIn).append(".calcTotal_Vat();\n")
				.append("\treturn false;\n")
				.append("\t\n")
				.append("};\n")
				.append("pU.ps.").append(pU_psNameIn).append(".resetform_customerchange_hider=function(caller)\n")
				.append("{\n")
				.append("switch(caller){\n")
				.append("case 0:\n")
				.append("$('#").append(pU_psNameIn).append("customerinfolabel').hide();")
				.append("$('#").append(pU_psNameIn).append("NewCustomer').show();\n")
				.append(" break;\n")
				.append("case 1:\n")
				.append("$('#").append(pU_psNameIn).append("NewCustomer').hide();")
				.append("$('#").append(pU_psNameIn).append("customerinfolabel').show();\n")
				.append("break;\n")
				.append("}\n")
				.append(" pU.ps.").append(pU_psNameIn).append(".calcchange();")
				.append("};\n")
				.append("pU.ps.").append(pU_psNameIn).append(".resetform_customerchange=function(caller)\n")
				.append("{\n")
				.append("if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' || UserPreferences['AllowDiscountPriceLevels']=='1') pU.ps.").append(pU_psNameIn).append(".resetform(0);\n")
				.append("switch(caller){\n")
				.append("case 0:\n")
				.append("$$('").append(pU_psNameIn).append("Paid').value=$$$('").append(pU_psNameIn).append("ToPay');")
				.append("$('#").append(pU_psNameIn).append("Paid').attr('readonly','readonly');")
				.append(" break;\n")
				.append("case 1:\n")
				.append("if(UserPreferences['RegCustomerPaysComplete']=='0') $$('").append(pU_psNameIn).append("Paid').value=0; ")
				.append("if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='1') $('#").append(pU_psNameIn).append("Paid').removeAttr('readonly'); ")
				.append("else $('#").append(pU_psNameIn).append("Paid').attr('readonly','readonly');   ")
				.append("break;\n")
				.append("}\n")
				.append("pU.ps.").append(pU_psNameIn).append(".resetform_customerchange_hider(caller);\n")
				.append("};\n")
				.append(" pU.ps.").append(pU_psNameIn).append(".resetform=function(InvoiceID)\n")
				.append("{\n")
				//enable for next invoice
				.append(isInvoice && !settings.isAccessAllowed(265)?"pU.allow_RU();":"")
				.append("pU.ps.").append(pU_psNameIn).append(".VatRate=   ").append(settings.vatRate).append(" ;\n")
				.append("pU.ps.").append(pU_psNameIn).append(".CTaxRate=   ").append(settings.ctaxRate).append(" ;\n")
				.append("pU.ps.").append(pU_psNameIn).append(".VatInclusive=   ").append(settings.vatInclusive).append(" ;\n")
				.append("\t$(\" .item\",$(\"#").append(pU_psNameIn).append("SalesItems\")).remove();\n")
				.append("\t$$('").append(pU_psNameIn).append("Total').value=\"\";\n")
				.append("\t$$('").append(pU_psNameIn).append("Vat').value=\"\";\n")
				.append("\t$$('").append(pU_psNameIn).append("CTax').value=\"\";\n")
				.append("\t$$('").append(pU_psNameIn).append("ToPay').value=\"\";\n")
				.append("      $$('").append(pU_psNameIn).append("Paid').value=\"0\";\n")
				.append("      $$('").append(pU_psNameIn).append("Discount').value=\"\";\n")
				.append("      $$('").append(pU_psNameIn).append("DiscountPercent').value=\"\";\n")
				.append("     if($$('").append(pU_psNameIn).append("PaidCASH')) $$('").append(pU_psNameIn).append("PaidCASH').value=\"0\";\n")
				.append("     if($$('").append(pU_psNameIn).append("PaidBANK')) $$('").append(pU_psNameIn).append("PaidBANK').value=\"0\";\n")
				.append("     if($$('").append(pU_psNameIn).append("GiftVoucher')) $$('").append(pU_psNameIn).append("GiftVoucher').value=\"\";\n")
				.append("   if($$('").append(pU_psNameIn).append("Supplied'))   $$('").append(pU_psNameIn).append("Supplied').value='1';\n")
				.append("   if($$('").append(pU_psNameIn).append("NewCustomerName'))    $$('").append(pU_psNameIn).append("NewCustomerName').value=UserPreferences['DefaultWalkinCustomerName'];\n")
				.append("   if($$('").append(pU_psNameIn).append("NewCustomerAddress'))  $$('").append(pU_psNameIn).append("NewCustomerAddress').value='';\n")
				.append("   if($$('").append(pU_psNameIn).append("NewCustomerMobile'))   $$('").append(pU_psNameIn).append("NewCustomerMobile').value='';\n")
				.append("   if($$('").append(pU_psNameIn).append("NewCustomerEmail'))   $$('").append(pU_psNameIn).append("NewCustomerEmail').value='';\n")
				.append("   if($$('").append(pU_psNameIn).append("Notes'))   $$('").append(pU_psNameIn).append("Notes').value='';\n")
				.append((settings.getCustomersMakePayments()==1)?
						"if($$('"+pU_psNameIn+"Poption_0')) {"+
								"  toggleHide('"+pU_psNameIn+"SplitPayment','');\n"+
								"  toggleHide('"+pU_psNameIn+"giftvoucherdiv','');\n"+
								" if(UserPreferences['DefaultPaymentMethod']=='0'){"+
								"$$('"+pU_psNameIn+"Poption_0').checked=true;\n"+
								" $('#"+pU_psNameIn+"bankinfodisplay').hide();}\n"+
								"else{"+
								"$$('"+pU_psNameIn+"Poption_1').checked=true;\n"+
								" $('#"+pU_psNameIn+"bankinfodisplay').show();}\n"+
								"}\n":""
				)
				.append("  if($$('"+pU_psNameIn+"customertype1').checked) pU.ps.").append(pU_psNameIn).append(".resetform_customerchange_hider(1);\n")
				.append("  else pU.ps.").append(pU_psNameIn).append(".resetform_customerchange_hider(0);\n")
				.append("pU.ps."+pU_psNameIn+".creditauthorize_sent=0;")
				.append("pU.ps."+pU_psNameIn+".creditauthorized=0;")
				.append("pU.ps."+pU_psNameIn+".creditauthorized_uuid=0;")
				.append("pU.ps.").append(pU_psNameIn).append(".invoicecompleted(InvoiceID);\n")
				.append("pU.ps.").append(pU_psNameIn).append(".addcartrow();")
				.append("};\n")
				.append("  pU.ps.").append(pU_psNameIn).append(".invoicecompleted=function(tid){")
				.append("if(pU.ps.").append(pU_psNameIn).append(".isinvoice==true) ").append(" {")
				.append(" if(window.dpole){ ")
				.append("if(tid>0) {")
				.append("window.dpole.showCustomerDisplayThankyouMessage(); ")
				.append(" setTimeout( function () {window.dpole.showCustomerDisplayWelcomeMessage();}, 7000 );")
				.append("}")
				.append("else window.dpole.showCustomerDisplayWelcomeMessage();\n")
				.append("}\n")
				.append(" }\n")
				.append("};\n")
				.append("  pU.ps.").append(pU_psNameIn).append(".togglewarehouse=function(wid){")
				.append("   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n")
				.append("pU.ajaxAform($('#invoiceitempop_form'),'','');")
				.append("};\n")
				.append(" pU.ps.").append(pU_psNameIn).append(".sortcartitem=function()\n")
				.append("{\n")
				.append("//get number of children in SaleItems\n")
				.append("\tvar obj= $(\"#").append(pU_psNameIn).append("SalesItems\").find(\"tr\")\n")
				.append("\tvar len=obj.length;\n")
				.append("\tvar i=1;\n")
				.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
				.append("\t{\n")
				.append("\t\tobj.eq(i).children()[0].innerHTML=(i);\n")
				.append("\t}\n")
				.append("pU.ps.").append(pU_psNameIn).append(".activerow=obj.eq(len-1);")
				.append("};\n")
				.append("pU.ps.").append(pU_psNameIn).append(".ice=function(td_element)\n")
				.append("{\n");
		// ice turns the amount cell into an input unless this is an invoice without right 267. The
		// Java boolean is written into the script as the literal true or false.
		html.append("if(").append(isInvoice && !settings.isAccessAllowed(267)).append(") return false;\n");
		// On blur, ice2 derives the qty from the typed amount divided by the row's unit price,
		// rounded to autoPriceDPlaces: 150 over 50 gives 3. It then reprices the row with checklm
		// true, which rewrites the amount cell.
		html.append(""
				+"    var ele=$(td_element);\n"
				+"    var value=filter(ele.text());  \n"
				+"    var inputa=\"<input class='inlineeditor' onblur='pU.ps."+pU_psNameIn+".ice2(this)' "
				+ "value='\"+value+\"' />\";\n"
				+"    ele.empty().append(inputa).children().eq(0).focus();\n"
				+"    return false;\n"
				+"};\n"
				+" pU.ps."+pU_psNameIn+".ice2=function(input_element)\n"
				+"{\n"
				+"    var value=filter(input_element.value);\n"
				+"    var ele=$(input_element);\n"
				+"    var qtyinput=ele.parent().parent().children('td').eq(4).children().eq(0);\n"
				+"    var unitprice=filter(ele.parent().parent().children('td').eq(5).children().eq(0).val());\n"
				+"    ele.remove();\n"
				+"    qtyinput.val(todecimal(value/unitprice,").append(settings.autoPriceDPlaces).append("));\n"
				+"    pU.ps."+pU_psNameIn+".editQtyPrice(qtyinput[0],true);\n"
				+"};\n");
		// Runs once when the script loads. It totals the rows written by writeCartItems, which
		// also appends the first blank row. For invoices without right 265 it calls
		// hideMDI_Rbutton on the cart. The customer display, when present, shows its welcome
		// message.
		html.append("pU.ps.").append(pU_psNameIn).append(".calcTotal_Vat();\n")
				.append(isInvoice && !settings.isAccessAllowed(265) ? "pU.hideMDI_Rbutton($('#" + pU_psNameIn + "SalesItems'));" : "")
				.append("\n")
				.append(" if(window.dpole) window.dpole.showCustomerDisplayWelcomeMessage();\n")
				.append("\t\t\t\t  </script> \n");
	}
	/**
	 * Writes a panel holding one custom-field set, named by invoiceorquotation as in
	 * writeInvoiceForm, with Cancel and Proceed buttons. Both buttons hide the panel. Cancel
	 * returns focus to the barcode box through focusneeder2, and Proceed calls
	 * writeInvoiceConfirm.
	 */
	protected void writeExtraInformation(HttpServletRequest request,StringBuilder html,SessionSettings settings,
										 DbConnector db,String pU_psNameIn,String invoiceorquotation) {
		html.append("<div id=\"").append(pU_psNameIn).append("invoiceextrafeilds\" class=\"invoiceextrafeilds form-horizontal\" >");
		html.append("<h3  class=\"center no-margin\" >").append(translate(settings,"Additional Information")).append("</h3>");
		writeCustomFields(request,html,settings,db,pU_psNameIn,invoiceorquotation);
		html.append("<div class=\"clear right\"  >")
				.append("<input  type=\"button\"   class=\"btn btn-default pull-left\" value=\"").append(translate(settings,"Cancel"))
				.append("\" onclick=\"$('#").append(pU_psNameIn).append("invoiceextrafeilds').hide();pU.ps.").append(pU_psNameIn).append(".focusneeder2();\"   />")
				.append("<input  type=\"button\"   class=\"btn btn-primary\" value=\"").append(translate(settings,"Proceed"))
				.append("\" onclick=\"$('#").append(pU_psNameIn).append("invoiceextrafeilds').hide();pU.ps.").append(pU_psNameIn).append(".writeInvoiceConfirm();\"  id=\"")
				.append(pU_psNameIn).append("invoiceextrafeilds_proceed").append("\" />")
				.append("</div>")
				.append("</div>");
	}
	/**
	 * Records one payment against invoice IID and moves each balance it touches. It validates bank
	 * or voucher details, raises the bank and customer balances, inserts the receipt, links it on
	 * the invoice's ReceiptID<invoice_id> column, updates the bank and voucher ledgers, and posts
	 * the journal. toaccrecord is in the document currency: the bank gets it as is, while
	 * customer, voucher and journal figures use toaccrecord*GCRate. 500 at rate 2 adds 500 to the
	 * bank and 1000 to the customer. Returns the receipt id.
	 */
	@SneakyThrows
	protected int insertReceipt(HttpServletRequest request,StringBuilder html,SessionSettings settings,
								 DbConnector db,String pU_psNameIn,int ID,int PaymentMode,
								String invoice_id,int IID,String CustomerID,String CustomerIDA,int Currency,
								double toaccrecord,
								int LTID,int LTType,
								String DateTime, String DateTime_,String DateTime_temp,float GCRate,String UserID,String Purpose) {
		//add receipts to receipt table
		String q="";
		// These limits match the form's maxlengths: branch 20, reference 35, depositor 40.
		String BankBranch=getLimitedAttr(request,"BankBranch",20);
		String BankRef=getLimitedAttr(request,"RefNo",35);
		String BankDepositor=getLimitedAttr(request,"BankDepositor",40);
		int BankAccID=getIntValue(request,"BankAccID");
		int BankPType=getIntValue(request,"BankPType");
		String BankDate=getDateParam(request,settings,"BankDate");
		// BankDate becomes a quoted literal or the NULL keyword, so it can be concatenated
		// straight into the INSERT.
		if(isNotBlank(BankDate)) BankDate="'"+BankDate+"'";else BankDate="NULL";
		// Mode 1 needs both a reference and a bank account. Either one missing throws a translated
		// ConnectionException before any write.
		if(PaymentMode==1 && isBlank(BankRef))
			throw new ConnectionException(""+translate(settings,"Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
		if(PaymentMode==1 && BankAccID==0)
			throw new ConnectionException(""+translate(settings,"Payment Mode: BANK specified, but no Bank Account was specified"));
		if(PaymentMode==1) {
			// With UniqueBankRefNo on, an existing receipt carrying the same RefNo stops the
			// payment, and the message names that receipt's ID.
			if(settings.getSettingInt("UniqueBankRefNo")==1) {
				ResultSetWrapper r2=db.executeQuery("select `ID` from `receipts` where `RefNo`='"+BankRef+"' limit 1");
				if(r2.next()) throw new ConnectionException("A receipt already exist with the given Bank-RefNo Receipt-ID:"+r2.getString("ID"));
			}
			// Bank text values are quoted here and set to the NULL keyword in the other branch, so
			// the INSERT writes them without adding quotes of its own. The other branch also
			// zeroes the account and type.
			BankBranch="'"+BankBranch+"'";
			BankRef="'"+BankRef+"'";
			BankDepositor="'"+BankDepositor+"'";
		} else {
			BankBranch="NULL";
			BankRef="NULL";
			BankDepositor="NULL";
			BankDate="NULL";
			BankAccID=0;
			BankPType=0;
		}
		double BCurrentBal=0;
		int BLTID=0,BLTType=0;
		int BankGLAM=0;
		// BCurrentBal is the bank's balance after this receipt and is stored on the receipt. The
		// bank row itself is raised by the same toaccrecord, without GCRate. A bank currency
		// different from the document's throws, and so does a missing account.
		if(PaymentMode==1) {
			ResultSetWrapper r2=db.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`="+
					"'"+BankAccID+"'");
			if(r2.next()) {
				BankGLAM=r2.getInt("GLAM");
				int BankCurrency=r2.getInt("Currency");
				BCurrentBal=r2.getRoundedDouble("CurrentBal")+toaccrecord;
				BLTID=r2.getInt("BLTID");
				BLTType=r2.getInt("BLTType");
				if(BankCurrency!=Currency)throw new ConnectionException(translate(settings,"Transaction  Currency")+
						": "+Currency+" "+translate(settings,"is Different from the Specified Bank Account Currency")+
						": "+BankCurrency+"");
				db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+'"+toaccrecord+"'"+
						"   where  `ID`='"+BankAccID+"'");
			} else throw new ConnectionException(""+translate(settings,"Bank Account Not Found for")+" ID:"+BankAccID);
		}
		int gift_voucher_SN=0;
		double gift_voucher_cbalance=0;
		// The voucher balance is compared in converted units: 100 at rate 2 needs at least 200.
		// The voucher row is only read here; its balance is reduced after the receipt exists.
		if(PaymentMode==3) {
			String giftvouchercode=getAttrString(request,"GiftVoucher");
			ResultSetWrapper r5=db.executeQuery("select * from `gift_voucher` where `Code`='"+giftvouchercode+"' limit 1");
			if(r5.next()){
				gift_voucher_SN=r5.getInt("SN");
				gift_voucher_cbalance=r5.getRoundedDouble("Balance");
				if(toaccrecord*GCRate>gift_voucher_cbalance)
					throw new ConnectionException("Amount on Specified Gift Voucher is lower than required for the transaction");
			} else throw new ConnectionException("Specified Gift Voucher Code not found");
			r5.refreshRows();
		}
		double cCurrentBal=0;
		int GLAM=0;
		int CustomerOrSupplier=0;
		// The customer's CurrentBal plus the converted amount is stored on the receipt as its
		// running balance. ContactName is CompanyName when set, else Title and FirstName. A
		// missing customer throws.
		ResultSetWrapper r2=db.executeQuery(" select `CGLAM`,`CurrentBal`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`="+
				"'"+CustomerID+"'");
		String contactname="";
		if(r2.next()) {
			GLAM=r2.getInt("CGLAM");
			contactname=r2.getString("ContactName");
			cCurrentBal=r2.getRoundedDouble("CurrentBal")+(toaccrecord*GCRate);
		}else throw new ConnectionException(""+translate(settings,settings.getCustomerLabel())+" "+translate(settings,"Account Not Found for")+" ID:"+CustomerID);
		String customerdeptid=escapeSqlString(getRequestParam(request, "CategoryID"));
		String customerdvid=escapeSqlString(getRequestParam(request, "SubCategoryID"));
		// CategoryID and SubCategoryID must both be sent. Otherwise the pair falls back to 23 and
		// 39, the same values the fund picker in writeNotesSection uses.
		if(isBlank(customerdeptid) || isBlank(customerdvid)) {
			customerdeptid="23";
			customerdvid="39";
		}
		// Purpose becomes '<invoice label>:57 (deposit)' for IID 57 and purpose 'deposit', or
		// '<invoice label>:57 ' when no purpose is given.
		Purpose=(translateOrDefault(settings,settings.getInvoiceLabel())+":"+IID+" "+((isNotBlank(Purpose))?"("+Purpose+")":""));
		// With ID above 0 the receipt keeps that id; otherwise the next receipts sequence value is
		// used. DateTime is SQL text written into both date columns. A null DateTime_ stamps the
		// written-time columns one second after UTC now.
		db.executeUpdate("INSERT INTO `receipts` set  `ID` ="+(ID>0?ID:"seq_next_val('receipts')")+","+
				"`CustomerID` ='"+CustomerID+"',"+
				"`CustomerIDA`= '"+CustomerIDA+"',"+
				"`Amount` ='"+toaccrecord+"',"+
				"`Currency` ='"+Currency+"',"+
				"`Purpose` ='"+Purpose+"',"+
				"`PaymentMode` ='"+PaymentMode+"'"+
				((BankAccID>0)?",`BankAccID` ="+BankAccID+"":"")+
				",`BankPType` ="+BankPType+""+
				",`BankBranch` ="+BankBranch+""+
				",`RefNo` ="+BankRef+""+
				",`BankDepositor` ="+BankDepositor+""+
				",`BankDate`="+BankDate+""+
				",`CurrentBal` ='"+cCurrentBal+"',"+
				"`UserID` ='"+UserID+"',"+
				"`DateTime`="+DateTime+","+
				"`DateTime_`="+DateTime+","+
				"`LocationID`='"+settings.getLocationId()+"',"+
				"`BCurrentBal`='"+BCurrentBal+"',"+
				"`CategoryID`='"+customerdeptid+"',"+
				"`SubCategoryID`='"+customerdvid+"',"+
				"`ToGCRate`="+GCRate+","+
				"`LTID`="+LTID+","+
				"`LTType`="+LTType+","+
				"`DateTimeWritten`="+(DateTime_==null?"ADDTIME(UTC_TIMESTAMP(),'00:00:01')":DateTime_)+","+
				"`DateTimeWritten_`="+(DateTime_==null?"ADDTIME(UTC_TIMESTAMP(),'00:00:01')":DateTime_)+","+
				"`DateLastEdited`=ADDTIME(UTC_TIMESTAMP(),'00:00:01')"+
				"");
		int ReceiptID=0;
		// For ID 0 the id comes from the sequence insert above; otherwise the caller's ID is used.
		if(ID==0) ReceiptID=db.getLastSequenceInsertId();else ReceiptID=ID;
		//apply changes to customer balance
		db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal`+'" + (toaccrecord*GCRate) + "'"+
				", `LTID`="+ReceiptID+",`LTType`='"+2+"'"+
				"   where  `ID`='"+CustomerID+"'");
		// The log line says Edited or Wrote depending on whether a receipt id was passed in, and
		// shows the amount in the document currency's symbol.
		logActivity(request,settings,db,(ID>0?translateOrDefault(settings,"Edited"):translateOrDefault(settings,"Wrote"))
						+" "+translateOrDefault(settings,"Payment Receipt")+" "
						+translateOrDefault(settings,"with")+" ID:"+ReceiptID+" "+translateOrDefault(settings,"for")
						+" "+translateOrDefault(settings,settings.getCustomerLabel())+": "+CustomerID+" Amount: "+
						formatMoneyWithSymbol(toaccrecord,settings.getCurrencyHtmlEntityAt(Currency))
		);
		//apply changes to PaymentReceiptID
		db.executeUpdate("update `invoice` set `ReceiptID"+invoice_id+"`="+ReceiptID+"" +
				"  where  `ID`='"+IID+"'");
		//apply changes to Bank Account Balance
		if(PaymentMode==1) {//update bank acc
			// The receipt takes the bank's previous last-transaction pointer, and the bank then
			// points to this receipt with type 2, the same type the customer update uses.
			db.executeUpdate("update `receipts` set `BLTID`='"+BLTID+"',`BLTType`='"+BLTType+"'"+
					"   where  `ID`="+ReceiptID+"");
			//apply changes to bank BLT
			db.executeUpdate("update `bankacc` set `BLTID`="+ReceiptID+",`BLTType`='"+2+"'"
					+"   where  `ID`='"+BankAccID+"'");
		}
		//apply gift voucher ledger changes
		if(PaymentMode==3) {
			// The voucher balance is reduced by the converted amount. A type 0 ledger row records
			// that amount, the balance left (computed from the value read earlier, so 500 - 200 =
			// 300), and the receipt id.
			db.executeUpdate("update `gift_voucher` set `Balance`=`Balance` - "+(toaccrecord*GCRate)+" where `SN`="+gift_voucher_SN+"");
			db.executeUpdate("INSERT INTO `gift_voucher_ledger`"
					+" set `STN`=NULL ,"
					+"`GV_SN`= '"+gift_voucher_SN+"',"
					+"`Amount`= '"+(toaccrecord*GCRate)+"',"
					+"`CBalance`= '"+(gift_voucher_cbalance-(toaccrecord*GCRate))+"',"
					+"`Type`= 0,"
					+"`RefID`= '"+ReceiptID+"',"
					+"`UserID`= '"+settings.getUserId()+"'");
		}
		//journal posting
		if(PaymentMode==1 && BankGLAM>0) request.setAttribute("DiD_6_Man", BankGLAM);
		// postJournal reads account overrides from request attributes. DiD_6_Man carries the
		// bank's GLAM for bank payments, and DiC_5_Man, DiC_6_Man and DiC_55_Man carry the
		// customer's CGLAM. None is set when the account number is 0.
		if(GLAM>0) {
			request.setAttribute("DiC_5_Man", GLAM);
			request.setAttribute("DiC_6_Man", GLAM);
			request.setAttribute("DiC_55_Man", GLAM);
		}
		// Mode 0 posts journal type 5, mode 3 posts 55, and every other mode, including bank,
		// posts 6. The amount is converted with GCRate.
		AccountingReport.postJournal(request,db,settings,
							ReceiptID,
							PaymentMode==0?5:
									PaymentMode==3?55:
											6,
							toaccrecord*GCRate,
							replaceUtcNow(DateTime_temp),
							translateOrDefault(settings,"Payment Receipt")+" "+translateOrDefault(settings,"with")
								+" ID:"+ReceiptID+" Name:"+contactname
		);
		return ReceiptID;
	}
	/**
	 * Turns an amount into points, then writes a pointslog row and the customer's PointBal. It
	 * returns the running balance computed from cCurrentPointBal. PointType 1 earns with
	 * InvoiceToPointRate as 'amount=points': '100=1' on 2500 gives 25. PointType -1 spends with
	 * PointToDiscountRate as 'points=amount': '10=5' on a discount of 50 uses 100. Other PointType
	 * values write nothing and return the balance unchanged.
	 */
	protected double addLoyaltyPoints(HttpServletRequest request,StringBuilder html,DbConnector db,
									  SessionSettings settings,int PointType,int Sales_InvoiceID,int CustomerID,
									  double toaccrecord, double cCurrentPointBal) {
		double toaccrecordpoint=0;
		//earning points
		if(PointType==1) {
			String SettingValue=settings.getSettingString("InvoiceToPointRate");
			String convr1=SettingValue.split("=")[0];
			int convr1i=parseIntStripped(convr1);
			String convr2=SettingValue.split("=")[1];
			int convr2i=parseIntStripped(convr2);
			// The division is in double, so part points are kept: 250 at '100=1' gives 2.5.
			toaccrecordpoint=(toaccrecord/convr1i)*convr2i;
			cCurrentPointBal=cCurrentPointBal+toaccrecordpoint;
			// In both branches Rate1 holds the points side of the rate and Rate2 the amount side,
			// so the log reads the same way for earning and spending.
			db.executeUpdate("insert into `pointslog` set" +
					"`ID`=seq_next_val('pointslog'),"+
					"`DateTime`=UTC_TIMESTAMP(),"+
					"`DateTime_`=UTC_TIMESTAMP(),"+
					"`CustomerID`='"+CustomerID+"'"+
					",`InvoiceID`='"+Sales_InvoiceID+"'"+
					",`PType`='"+PointType+"'"+
					",`Points`='"+toaccrecordpoint+"'"+
					",`Balance`='"+cCurrentPointBal+"'"+
					",`Rate1`='"+convr2i+"'"+
					",`Rate2`='"+convr1i+"'");
			db.executeUpdate("update `customers` set `PointBal`=`PointBal`+'"+toaccrecordpoint+"' where  `ID`='"+CustomerID+"'");
		}
		//spending points
		if(PointType==-1) {
			String SettingValue=settings.getSettingString("PointToDiscountRate");
			String convr1=SettingValue.split("=")[0];
			int convr1i=parseIntStripped(convr1);
			String convr2=SettingValue.split("=")[1];
			int convr2i=parseIntStripped(convr2);
			toaccrecordpoint=(toaccrecord/convr2i)*convr1i;
			cCurrentPointBal=cCurrentPointBal-toaccrecordpoint;
			db.executeUpdate("insert into `pointslog` set" +
					"`ID`=seq_next_val('pointslog'),"+
					"`DateTime`=UTC_TIMESTAMP(),"+
					"`DateTime_`=UTC_TIMESTAMP(),"+
					"`CustomerID`='"+CustomerID+"'"+
					",`InvoiceID`='"+Sales_InvoiceID+"'"+
					",`PType`='"+PointType+"'"+
					",`Points`='"+toaccrecordpoint+"'"+
					",`Balance`='"+cCurrentPointBal+"'"+
					",`Rate1`='"+convr1i+"'"+
					",`Rate2`='"+convr2i+"'");
			db.executeUpdate("update `customers` set `PointBal`=`PointBal`-'"+toaccrecordpoint+"' where  `ID`='"+CustomerID+"'");
		}
		return cCurrentPointBal;
	}
	/**
	 * Pays a referral commission by running the journal-writing servlet in-process with a wrapped
	 * request. It then stores that journal's id on the invoice and adds one to the referrer's
	 * commission count. A CR_Commision setting ending in % is a percent of toaccrecord ('5%' on
	 * 2000 gives 100, and any percent above 99 gives 0); otherwise it is a fixed amount. Zero,
	 * negative or NaN returns without writing.
	 */
	@SneakyThrows
	protected void applyReferralCommission(HttpServletRequest request,HttpServletResponse response,
										   DbConnector db,SessionSettings settings,
										   int DID,String DateTime,
										   int IID,double toaccrecord,int CustomerIDA,int SalesReferrerCustomerID,
										   int referedbytype,String CR_Commision
	) {
		double calculatedcommsion=0;
		if(settings.getSettingString("CR_Commision").endsWith("%")) {
			float perc=parseFloatValue(settings.getSettingString("CR_Commision"));
			if(perc>99f) perc=0;
			calculatedcommsion=roundTo(perc/100f*toaccrecord,settings.autoPriceDPlaces);
		}
		else calculatedcommsion=parseDoubleSafe(settings.getSettingString("CR_Commision"));
		if(!(calculatedcommsion>0)) return;
		// Inputs go to the journal servlet as request attributes on the wrapper. TransactionCommit
		// is set to false and ign_pre_called_amodule to true for it to read, and a DID above 0
		// names an existing journal through JournalID_.
		ParameterRequestWrapper requestWrapper=new ParameterRequestWrapper(request,null);
		requestWrapper.setAttribute("ign_pre_called_amodule", true);//ignore_pre_called_amodule
		requestWrapper.setAttribute("rpMode",4);
		String url="/Sales_JournalWrite.jsp";
		requestWrapper.setAttribute("directjounaltentry","1");
		//for an already saved journal
		if(DID>0) requestWrapper.setAttribute("JournalID_",DID);
		// The journal is written for CustomerIDA in the session currency. The CR_Commision
		// argument appears only in the remarks; the amount comes from the setting of the same
		// name.
		requestWrapper.setAttribute("CustomerID",CustomerIDA);
		requestWrapper.setAttribute("Amount",calculatedcommsion);
		requestWrapper.setAttribute("Currency",settings.getCurrency());
		//set remarks
		String remarks="Referral Commission on "+settings.getInvoiceLabel()+": "+IID+" by "+settings.getCustomerLabel()+": "+SalesReferrerCustomerID+" -- "+CR_Commision;
		requestWrapper.setAttribute("Remarks", remarks);
		
		requestWrapper.setAttribute("Type","1" );
		requestWrapper.setAttribute("PatchSeconds","true" );
		requestWrapper.setAttribute("Date", replaceUtcNow(DateTime));
		boolean TransactionSuccess=false;
		requestWrapper.setAttribute("TransactionCommit",false);
		logDebug(settings,"calling credit journal");
		// The response is captured and discarded. Success is judged only from the
		// TransactionSuccess attribute read back from the wrapper, and a failure throws with the
		// journal label and the footer buffer's text.
		dispatchQuietly(requestWrapper,new CapturingResponse(),db,settings,url,SalesJournalWriteServlet.class);
		TransactionSuccess=isTrueObject(requestWrapper.getAttribute("TransactionSuccess"));
		if(!TransactionSuccess)
			throw new ConnectionException("Transfered Execution For credit "+settings.getJournalLabel()+" Failed -- "+settings.getFooterBuffer());
		logDebug(settings,"Transaction Status:"+TransactionSuccess);
		//update invoice table
		 int NewCustomerJournalID=0;
		 // The new journal id is read back from the wrapper's NewCustomerJournalID attribute and
		 // saved on the invoice as CR_JournalID.
		 NewCustomerJournalID=parseIntStripped(requestWrapper.getAttribute("NewCustomerJournalID").toString());
		db.executeUpdate("update `invoice` set `CR_JournalID`="+NewCustomerJournalID+" where `ID`="+IID);
		// update commission count
		db.executeUpdate("update `customers` set `CommisionCount`=`CommisionCount`+1  where `ID`="+SalesReferrerCustomerID);
	}
	/** Whether a stock line's price stands fixed for this user: the edit pages show it read-only without the price-edit
	 *  right (112), and no customer rate, price level or wholesale break lets the page's script reprice it. */
	static boolean stockPriceFixed(SessionSettings settings) {
		// All four conditions must hold. A user without right 112 still does not get a fixed price
		// when AllowWholeSalePriceSwitching is 1, because a wholesale break may reprice the line.
		return !settings.isAccessAllowed(112) && settings.getCustomersCanProdSpecDiscRate() != 1 && settings.getSettingInt("AllowDiscountPriceLevels") != 1 && settings.getSettingInt("AllowWholeSalePriceSwitching") != 1;
	}

	/** A stock line's price as stored on the document (items table and its document column), else its list price at the document's rate. */
	@SneakyThrows
	static double storedOrListPrice(DbConnector db, String itemsTable, String documentColumn, int documentId, int stockId, float toGCRate) {
		// ifnull takes the first stored UnitPriceA for this stock line on the document. Only when
		// none exists does it fall back to the list price converted from the stock's own rate to
		// the document's: SellingPrice 100 at ToGCRate 1, for a document rate of 2, gives 50.00.
		// Table and column names are concatenated into the SQL; the ids and the rate are bound.
		try (PreparedStatement storedPrice = db.getConnection().prepareStatement("select ifnull((select `UnitPriceA` from `" + itemsTable + "` where `" + documentColumn + "`=? and `StockID`=? limit 1),(select round(`SellingPrice`*`ToGCRate`/?,2) from `stocks` where `ID`=?))")) {
			storedPrice.setInt(1, documentId);
			storedPrice.setInt(2, stockId);
			storedPrice.setFloat(3, toGCRate);
			storedPrice.setInt(4, stockId);
			ResultSet price = storedPrice.executeQuery();
			// A select with no FROM returns one row, so next() is not tested. When neither the
			// document line nor the stock exists the value is SQL NULL, which getDouble returns as
			// 0.
			price.next();
			return price.getDouble(1);
		}
	}

	@Override
	public String getServletInfo() {
		return "Sales_InvoiceWriteBase";
	}
}
