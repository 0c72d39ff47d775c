/*
 * Serves an admin page for editing the XSLT print templates kept as files in the client resource
 * PrintTemplates folder, with a live preview. The server writes a template dropdown, an Ace
 * editor, an XML data pane and a preview iframe. The dropdown holds fixed entries plus one entry
 * per shareddatabase row flagged UseTemplate. In the browser, picking a template loads its text
 * into the editor and loads sample XML from a printer endpoint. That XML is drawn as a nested list
 * and run through the editor's XSLT into the iframe. Saving posts the editor text back to this
 * servlet, which writes it to the named file and renders the page again.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

/**
 * Both the plain path and the .jsp path reach this servlet, so older links ending in .jsp still
 * work.
 */
@WebServlet(name = "Print_Templates_Edit", urlPatterns = {"/Print_Templates_Edit", "/Print_Templates_Edit.jsp"})

public class PrintTemplateEditor  extends BaseServlet {

    @Override
    public void renderPage( HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings ) throws java.io.IOException {

        // Both checks run before anything is added to the builder; module access is checked
        // against code "50".
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "50", true);

        String scriptName = AppHelper.getScriptName(request);
        ResultSetWrapper rs;
        StringBuilder builder = new StringBuilder();
        // The path ends in a slash so a bare file name can be appended directly when saving, e.g.
        // "Invoice.xsl" becomes ".../ClientRes/PrintTemplates/Invoice.xsl".
        String clientres_path = sessionSettings.appProperties.getProperty("ClientResPath") + "/ClientRes/PrintTemplates/";

        AppHelper.writeDocumentStart(builder, sessionSettings);
        AppHelper.writeTitle(builder, sessionSettings, "Print Templates Editor");
        AppHelper.writeMetaTags(builder,sessionSettings);
        AppHelper.writeHeadEnd(builder,sessionSettings);

        WebUtils.appendString(builder, "<body class=\"hold-transition\">");
        WebUtils.appendString(builder, "<style>#xmldataframe{font-size: 14px;padding: 5px;}#xmldataframe b{color: #8989bf;}#xmldataframe m{color: #c1a896;}#xmldataframe i{color: #053318;}#xmldataframe iv{color: #940808;}</style>");
        // The form has no action, so it posts back to this same page. The select's onchange passes
        // the option value (the template file name) and its value2 attribute to loadxslt. The
        // Student Result and Transcript entries appear only when customerType is 2, and several
        // labels come from session settings rather than fixed text.
        WebUtils.appendString(builder, "<div style=\"width:100%;height:40%;position: fixed; top:0;\" ><div style=\"height:100%;width:70%;float:left;\" ><form id=\""+scriptName+"regeditform\"   method=\"post\"   >"+
                "Template:<select onchange=\"loadxslt(this.value,getcomboattr(this,'value2'))\" name=\"filename\" required>"+
                "<option value='' value2=\"\">Please Select</option>"+
                (sessionSettings.customerType==2?"<option value=\"StudentResult.xsl\" value2=\"\">Student Result</option>"+
                "<option value=\"Transcript.xsl\" value2=\"\">Transcript</option>":"")+
                "<option value=\"CustomerJournal.xsl\">"+ sessionSettings.getCustomerLabel()+" "+sessionSettings.getFundNoteLabel()+"</option>"+
                "<option value=\"Receipt.xsl\" value2=\"\">Receipt</option>"+
                "<option value=\"PVoucher.xsl\" value2=\"\">Payment Voucher</option>"+
                "<option value=\"WayBill.xsl\" value2=\"\">WayBill</option>"+
                "<option value=\"Invoice.xsl\" value2=\"\">"+sessionSettings.getInvoiceLabel()+"</option>"+
                "<option value=\"Quotation.xsl\" value2=\"\">"+sessionSettings.getQuotationLabel()+"</option>"+
                "<option value=\"PurchaseOrder.xsl\" value2=\"\">Purchase Order</option>");
        // Each flagged row adds an option whose file name is TableName plus ".xsl" and whose
        // value2 is the row ID. loadxslt passes that ID on as TableID when the name starts with
        // "ds_". The label is "CM-" plus at most the first 50 characters of Description.
        rs = dbConnector.query(  "SELECT `ID`,`TableName`,`Description` FROM `shareddatabase` where  `UseTemplate`=1");
        while (rs.next())
        {
            WebUtils.appendString(builder,  "<option value=\""+rs.getString("TableName")+".xsl\" value2=\""+rs.getString("ID")+"\" >CM-"+WebUtils.substringSafe(rs.getString("Description"),0,50)+"</option>");
        }
        rs.refreshRows();

       // The Ace editor is a div and is not submitted with the form, so the Save button copies
       // editor.getValue() into the hidden content_submit textarea before the post. Preview only
       // calls transformXslt and never submits. The 30% side div is the target that loadxslt fills
       // with the XML tree.
       WebUtils.appendString(builder, "</select> <input type='button' onclick=\"transformXslt()\" value='Preview'  /> <input type='submit' name='savexslt' value='Save Template' onclick=\"document.getElementById('content_submit').value=editor.getValue(); return true;\" /><textarea style=\"display:none\" name=\"content\" id=\"content_submit\"  required ></textarea></form>" +
                "<div style=\"width:100%;height: calc(100% - 32px);\" id=\"editor\"  ></div></div><div style=\"height:100%;width:30%;float:left;\"  ><div lang=\"xml\"  id=\"xmldataframe\"  style=\"width:100%; height:100%;overflow: scroll;\"></div></div></div>"+
                "<div style=\"width:100%;height:59%;position: fixed; top:41%;\" ><iframe id=\"previewframe\" name=\"previewframe\" style=\"width:100%; height:100%;\" src='about:blank'></iframe></div>");


        // jQuery must be written before the following script, because loadxslt uses $.get and
        // transformXMLSLTStrings uses jQuery.parseXML.
        AppHelper.writeJquery(builder, sessionSettings);
        // Ace is loaded from a public CDN only when running as web with usecdn4static set,
        // otherwise from res/js/ace. loadxslt picks a sample-data URL by file name, e.g.
        // Quotation.xsl uses Sales_InvoicePrinter.jsp with type=p. Names starting with "ds_" fall
        // back to CustomModule_Records.jsp. When the XML arrives it is stored in xmlDoc, the tree
        // is rebuilt and a preview runs after 500 ms. transformXslt does nothing until xmlDoc is
        // set. On failure, transformXMLSLTStrings returns the caught error, so the error text
        // appears in the iframe.
        WebUtils.appendString(builder,  ""+	(AppHelper.isWeb && sessionSettings.appProperties.getBoolean("usecdn4static")?"<script src=\"//cdnjs.cloudflare.com/ajax/libs/ace/1.4.1/ace.js\"></script>":"<script src=\"res/js/ace/ace.js\" ></script>")+"<script>\n"+
                "    var editor = ace.edit(\"editor\");\n"+
                "    editor.setTheme(\"ace/theme/dreamweaver\");\n"+
                "    editor.session.setMode(\"ace/mode/xml\");\n"+
                " var xmlDoc=null;"+

                "function loadxslt(sname,value2){"+

                "if(sname=='') return;"+
                "$.get('getClientPrintTemplate?ID='+sname+'&ctype=text/plain',function(data){editor.setValue(data);});"+
                "var src_='';"+
                "switch(sname)"+"{"+
                "    case 'WayBill.xsl': src_='Sales_InvoicePrinterWayBill.jsp?getxmldata=1&_=1';break;"+
                "    case 'Invoice.xsl': src_='Sales_InvoicePrinter.jsp?getxmldata=1&_=1';break;"+
                "    case 'Quotation.xsl': src_='Sales_InvoicePrinter.jsp?getxmldata=1&type=p&_=1';break;"+
                "    case 'Receipt.xsl': src_='Sales_ReceiptPrinter.jsp?getxmldata=1&_=1';break;"+
                "    case 'CustomerJournal.xsl': src_='Sales_JournalPrinter.jsp?getxmldata=1&_=1';break;"+
                "    case 'PVoucher.xsl': src_='PVoucher_Printer.jsp?getxmldata=1&_=1';break;"+
                "    case 'PurchaseOrder.xsl': src_='POrder_Printer.jsp?getxmldata=1&_=1';break;"+
                "    case 'Transcript.xsl': src_='getClientPrintTemplate?ID=Transcript.xml&ctype=text/xml';break;"+
                "    case 'StudentResult.xsl': src_='getClientPrintTemplate?ID=StudentResult.xml&ctype=text/xml';break;"+
                "}"+
                "if(src_=='' && sname.startsWith('ds_')) src_='CustomModule_Records.jsp?TableID='+value2+'&showrecord=1&getxmldata=1&rpMode=2&_=1';"+
                "if(src_!='')"+

                "$.get(src_,function(data){"+
                "xmlDoc=data;"+
                " setTimeout(function(){ transformXslt(); }, 500 );"+
                "xmltree='';"+
                "traversetree(data.documentElement);"+
                "document.getElementById('xmldataframe').innerHTML=xmltree;"+
                "});"+
                "}"+

                "var xmltree='';\n"+
                "\tfunction traversetree(tree) \n"+
                "\t{\n"+
                " xmltree+='<b>'+tree.tagName+' : </b>';\n"+
                "\t\tif(tree.attributes && tree.attributes.length>0)\n"+
                "\t\t{\n"+
                "\t\t\txmltree+='<ul>';\n"+
                "\t\t\tfor (var i = 0; i < tree.attributes.length; i++) {\n"+
                "\t\t\t\tvar attrib = tree.attributes[i];\n"+
                "\t\t\t\tif (attrib.specified) {\n"+
                "\t\t\t\t\txmltree+='<li><i>'+attrib.name+'=\"<iv>'+attrib.value+'</iv>\"</i></li>';\n"+
                "\t\t\t\t\t\n"+
                "\t\t\t\t}\n"+
                "\t\t\t}\n"+
                "\t\t\txmltree+='</ul>';\n"+
                "\t\t}\n"+
                "\t\t\n"+
                "\t\tif(tree.children.length>0) \n"+
                "\t\t{\n"+
                "\t\t\txmltree+='<ul>';\n"+
                "\t\t\t\t\n"+
                "\t\t\tvar nodes=tree.children.length;\n"+
                "\t\t\tfor(var i=0; i<tree.children.length; i++)\n"+
                "\t\t\t{\n"+
                "\t\t\t\txmltree+='<li>';\n"+
                "\t\t\t\ttraversetree(tree.children[i]);\n"+
                "\t\t\t\txmltree+='</li>';\n"+
                "\t\t\t}\n"+
                "\t\t\txmltree+='</ul>';\n"+
                "\t\t}\n"+
                "\t\telse if(tree.hasChildNodes()) \n"+
                "\t\t{\n"+
                "\t\t\t//text node\n"+
                "\t\t\t\n"+
                "\t\t\t\t\n"+
                "\t\t\tvar nodes=tree.childNodes.length;\n"+
                "\t\t\tfor(var i=0; i<tree.childNodes.length; i++)\n"+
                "\t\t\t{\n"+
                "\t\t\t\txmltree+='<m>'+tree.childNodes[i].nodeValue+'</m>';\n"+
                "\t\t\t\t\n"+
                "\t\t\t}\n"+
                "\t\t\t\n"+
                "\t\t}\n"+
                "\t\t\n"+
                "\t\tif(tree.nodeValue) xmltree+='<m>'+tree.nodeValue+'</m>';\n"+
                "\t}"+

                "function transformXslt(){"+

                "if(!xmlDoc) return;"+
                "var preview =  window.frames['previewframe'].document;"+
                "preview.open('text/html', 'replace');"+
                "preview.writeln(transformXMLSLTStrings(editor.getValue(),xmlDoc));"+
                "preview.close();"+

                "}"+

                " function transformXMLSLTStrings(xsltdata, xmldom)\n"+
                "{\n"+

                " if(xsltdata=='') return;"+
                "try{"+

                "   var xml=xmldom;\n"+
                "   var xsl=jQuery.parseXML(xsltdata);\n"+

                "if (document.implementation && document.implementation.createDocument)// code for Mozilla, Firefox, Opera, etc.\n"+
                "  {\n"+
                " var  xsltProcessor=new XSLTProcessor();\n"+
                "  xsltProcessor.importStylesheet(xsl);\n"+
                " var xmldom = xsltProcessor.transformToDocument(xml);\n"+
                "var serializer = new XMLSerializer();\n"+
                "var transformed = serializer.serializeToString(xmldom.documentElement);\n"+
                "          return transformed;\n"+
                "    }\n"+
                "}catch(error){return error;}"+


                "}"+

                "function getcomboattr(combo,attrname){\n"+
                "    if(combo.tagName.toLowerCase()===\"input\") return combo.attributes[attrname].value;\n"+
                "    else return combo.options[combo.selectedIndex].attributes[attrname].value;\n"+
                "}"+
                "</script>");

        String filename, content;

        // The save runs after the page body and script are built, so the saved page is sent back
        // complete with the alert script at the end. Any request carrying a non-blank savexslt
        // value triggers it.
        if(WebUtils.isNotBlank(WebUtils.getRequestValue(request, "savexslt"))) {

            filename = WebUtils.getAttrString(request, "filename");
            // keep the written file inside the templates folder
            if (filename != null) filename = new File(filename).getName();
            // The template text arrives in the hidden content field that the Save button's onclick
            // fills from the editor.
            content = WebUtils.getRequestParam(request, "content");

            // The file is written under clientres_path with the reduced file name, so a posted
            // "../x.xsl" is stored as "x.xsl" in the templates folder.
            WebUtils.writeFileText(new File(clientres_path+filename) , content );

            // The log entry joins the translated words with the saved file name, e.g. "Edited
            // Print Template Receipt.xsl" before translation.
            AppHelper.logActivity(request, sessionSettings, dbConnector, AppHelper.translate(sessionSettings, "Edited") + " " +  AppHelper.translate(sessionSettings, "Print Template") +" "+filename);

            WebUtils.appendString(builder, "<script>alert('Print Page Template Saved');</script>");
        }

        AppHelper.buildPageEnd(builder, sessionSettings);

        // The content type is set before getWriter is called, because a servlet response applies
        // the character encoding only if it is set before the writer is obtained.
        AppHelper.setHtmlContentType(response);
        WebUtils.writeBuilder(response.getWriter(), builder);
        rs = null;
    }

    @Override
    public String getServletInfo() {
        // Returns the same string as the servlet name in the annotation.
        return "Print_Templates_Edit";
    }
}
