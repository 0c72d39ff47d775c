/*
 * Serves an empty print frame whose scripts build barcode or QR label sheets in the browser. The
 * server writes only the head and an empty container: jQuery, the inline label functions, the two
 * code libraries and the label styles. generateLabels takes a config object with layout, items and
 * display flags and rebuilds the container from it. printFrame focuses and prints the frame. The
 * company name is the only server value baked into the script, so every label shows the same one.
 */
package app.product;

import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * @web.servlet                    name="Prod_BarcodeFrame"
 * @web.servlet-mapping        url-pattern="/Prod_BarcodeFrame.jsp"
 */
@WebServlet(name = "Prod_BarcodeFrame", urlPatterns = {"/Prod_BarcodeFrame.jsp"})
public class BarcodeFrameServlet extends app.web2.BaseServlet {

	public BarcodeFrameServlet() {
		super();
	}
	
	@Override
	@lombok.SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, app.db.DbConnector db, app.session.SessionSettings settings) {
		// The content type is set before anything is written to the response.
		AppHelper.setHtmlContentType(response);
		StringBuilder html = new StringBuilder();
		AppHelper.appendHtml(html, "<!DOCTYPE html><html>\n"
				+ "<head>");
		// jQuery is written before the inline script, which uses $ for the container and
		// item_image lookups.
		AppHelper.writeJquery(html, settings);
		// generateLabels clears the container, stops at layout 0, and treats layout as the number
		// of labels per sheet. Layouts 10, 14, 20 and 30 get class barcode; 12, 18, 24, 40 and 56
		// get barcodea4; 50 gives one label per wrapper plus a page-break div. Each item repeats
		// qty times, and a wrapper opens whenever the running count is a multiple of that number.
		// So layout 10 with quantities 3 and 8 fills one sheet and starts a second at label 11.
		// ctype 1 embeds CODE128 PNGs while building. ctype 2 draws QR codes into every item_image
		// after 200 ms, then removes canvases at 500 ms.
		AppHelper.appendHtml(html, "<script type=\"text/javascript\">function printFrame()\n"
                                + "{\n"
                                + "    window.focus();\n"
                                + "    window.print();\n"
                                + " return false;"
                                + "}\n"
                                + "function generateLabels(pc){"
                                + "$('#container').empty();"
                                + "if(pc.layout==0) return;"
                                + "var divclass='';"
                                + "var itemclass='item items_'+pc.layout;"
                                + "var items_per_page=pc.layout;"
                                
                                + "var addpagebreak=false;"
                                + "switch(pc.layout){"
                                + "case 30:"
                                + "case 20:"
                                + "case 14:"
                                + "case 10: "
                                + "divclass='barcode'; break;"
                                + "case 56:"
                                + "case 40:"
                                + "case 24:"
                                + "case 18:"
                                + "case 12: "
                                + "divclass='barcodea4';break;"
                                + "case 50: "
                                + "divclass='items_50';"
                                + "itemclass='div50';"
                                + "items_per_page=1;"
                                + "addpagebreak=true;"
                                + "break;"
                                + "}"
                                + "var datahtml=''; "
                                + "var count=0;"
                                + "pc.items.forEach(function(obj){ "
                                + "var img_dataurl='';"
                                + "if(pc.ctype==1 && pc.showbarcode==1) img_dataurl='<img src=\"'+JsBarcodeBase64(obj.code,pc.showcode)+'\" alt=\"\" >';"
                                + "for(j=0;j<obj.qty;j++){"
                                + "if(count % items_per_page==0) datahtml+='<div class=\"'+divclass+'\" style=\"'+pc.extra_paper_style+'\">';   "
                                + "datahtml+='<div class=\"'+itemclass+'\" style=\"'+pc.extra_da_style+'\">'"
                                + "+(pc.showcoyname==1?'<span class=\"coyname\" style=\"'+pc.extra_fontsize+'\" >"
				+ AppHelper.toSafeText(settings.getCompanyName()) + "</span>':'')"
                                + "+(pc.showname==1?'<span class=\"item_name\"  style=\"'+pc.extra_fontsize+'\" >'+obj.name+'</span>':'')"
                                + "+(pc.showprice==1?'<span class=\"item_price\"  style=\"'+pc.extra_fontsize+'\" > '+obj.price+' </span>':'')"
                                + "+'<span class=\"item_image\" bcode=\"'+obj.code+'\" >'+img_dataurl+'</span>'"
                                + "+(pc.showcode==1?'<span class=\"item_price\"  style=\"'+pc.extra_fontsize+'\" >'+obj.code+'</span>':'')"
                                + "+'</div>';"
                                + "count++;"
                                + "if(count % items_per_page==0) datahtml+='</div>';"
                                + "if(count % items_per_page==0 && addpagebreak) datahtml+='<div class=\"page_break\"></div>';"
                                + "}"
                                + "});"
                                + "$('#container').append(datahtml);"
                                + "if(pc.ctype==2 && pc.showbarcode==1) setTimeout( function () {  QRCodeBase64(pc.showcode);}, 200 );"
                                + "if(pc.ctype==2 && pc.showbarcode==1) setTimeout( function () { "
                                + "$('.item_image > canvas').remove();"
                                + "$('.item_image > img').removeAttr('style')"
                                + ".css({'margin-top': '2px'});"
                                + " }, 500 );"
                                + "}"
                                + "function JsBarcodeBase64(text,showcode){\n"
                                + "  var canvas = document.createElement(\"canvas\");\n"
                                + "  JsBarcode(canvas, text, "
                                    + "{"
                                    + " format: \"CODE128\",\n"
                                    + "  width:1,\n"
                                    + "  height:40,\n"
                                    + "  displayValue: false\n"
                                + "}"
                                + ");\n"
                                + "  return canvas.toDataURL(\"image/png\");\n"
                                + "}"
                                + "function QRCodeBase64(showcode){\n"
                                + "$('.item_image').each(function(){"
                                + "var obj=this;"
                                + "var qrcoder = new QRCode(obj, {\n"
                                + "width: 80,\n"
                                + "height: 80\n"
                                + "});\n"
                                + "\tqrcoder.makeCode($(obj).attr('bcode'));\n"
                                + "});"
                                + "}"
                                + "</script>"
                                + "<script src='res/js/qrcode.min.js'></script>"
                                + "<script src='res/js/JsBarcode.code128.min.js'></script>"
                                + "<style  type=\"text/css\" >"
                                + "body{"
                                + "background-color: #fff;"
                                + "font-family: 'Lato', sans-serif !important;\n"
                                + "color: black;\n"
                                + "}"
                                + "");
		// This is written while the style element opened in the inline markup is still open.
		AppHelper.appendStylesheet(html, "res/css/barcode_label.css", true, settings.webappPath);

		// Closes that style element and adds the empty container that generateLabels fills.
		AppHelper.appendHtml(html, "</style></head><body><div  id=\"container\"></div></body></html>");
		// The whole page is buffered in the builder and written to the response in one call.
		AppHelper.writeToWriter(response.getWriter(), html);
	}

	@Override
	public String getServletInfo() {
		return "Prod_BarcodeFrame form";
	}
}
