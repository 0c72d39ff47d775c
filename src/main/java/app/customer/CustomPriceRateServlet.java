/*
 * Shows and saves one customer's item-specific price adjustments, stored as a single
 * comma-separated string in the customer's SDiscount column. renderPage branches on rpMode: modes
 * 4 and 5 write the posted string back and report the result, while any mode other than 1 to 5
 * builds an edit page. That page has customer details, a table of the stored adjustments looked up
 * against the products and services tables, and inline JavaScript. The script keeps a hidden
 * SDiscount field in step with the table rows, so that submitting the form (rpMode 5) sends the
 * edited string back.
 */
package app.customer;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the plain and the .jsp path reach this servlet; the edit form posts back to the .jsp form
 * through the hidden action parameter.
 */
@WebServlet(name = "Cust_CustomPriceRate", urlPatterns = {"/Cust_CustomPriceRate", "/Cust_CustomPriceRate.jsp"})
public class CustomPriceRateServlet extends BaseServlet {

    // Collects all HTML in one StringBuilder and hands it to writePage once at the end, whichever
    // branch ran.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse response, DbConnector db, SessionSettings st) {

        // Session and module-permission checks run before any request parameter is read or any row
        // is changed.
        AppHelper.checkSession(req, response, st, db);
        AppHelper.checkModuleAccess(req, st, db, "209", true);

        // The script name prefixes element ids and the JavaScript namespace pU.ps.<action>, and
        // the script below looks those ids up again, so both must be built from this same value.
        String action = AppHelper.getScriptName(req);
        StringBuilder sb = new StringBuilder();
        // Any value outside 1 to 5 (for example 0) falls through to the default branch and renders
        // the edit page.
        int rpMode = AppHelper.getIntParameter(req, "rpMode");
        
        // The customer ID is used in the UPDATE when saving, in the lookup when rendering, and is
        // echoed into a hidden field so that the next submit targets the same row.
        String ID = AppHelper.getParameter(req, "ID");
        // Product type drives what is shown: 0 means services only, 1 means products only, and any
        // other value such as 2 shows both columns and both pickers.
        final int prodctType = st.getProductType();
        String ByWhat = st.getServiceLabel() + "/" + st.getProductLabel();
        // The label becomes the service label for type 0, the product label for type 1, and
        // otherwise stays "Service/Product"-style, e.g. "Services/Goods".
        ByWhat =prodctType ==0?st.getServiceLabel():ByWhat;ByWhat =prodctType ==1?st.getProductLabel():ByWhat;
        
        

        // Modes 1 to 3 add nothing to the page body.
        switch (rpMode) {
            case 1:case 2:case 3:
                break;
            case 4:
            case 5:{
                try {
                // The dead throw keeps the SQLException catch legal even when no call in the block
                // declares that exception.
                if (false) throw new SQLException();
                String discstr = AppHelper.getRawParameter(req, "SDiscount");
                // Stray ':' and ',' characters are stripped from the posted string before it is
                // stored, first ':' and then ','.
                discstr = AppHelper.trimChar(discstr, ':');discstr = AppHelper.trimChar(discstr, ',');
                
                // The whole adjustment list replaces the old one in a single column write; there
                // is no per-item row.
                String sql = "UPDATE `customers` SET `SDiscount` ='" + sqlText(discstr) + "'" + " where `ID` ='" + sqlText(ID) + "'  ";
                
                // If the update throws, the log entry and the success header below are skipped,
                // and only the error handling runs.
                db.executeUpdate(sql);
                
                String ActivityDescription = 
                        AppHelper.translateForLog(st,"Edited") + " " + AppHelper.translateForLog(st,"specific") + " " + AppHelper.translateForLog(st,ByWhat) + " " + AppHelper.translateForLog(st,"rates") + " "
                        + AppHelper.translateForLog(st,"for") + " " + AppHelper.translateForLog(st,st.getCustomerLabel()) + " " + AppHelper.translateForLog(st,"with") + " ID:" + ID; 
                // The activity text is built from translateForLog while the screen message uses
                // translate, so the log and the screen may use different wording.
                AppHelper.logActivity(req, st, db, ActivityDescription);
                
                // The success text goes to the header buffer, and appendMessages writes it into
                // the page body.
                st.setHeaderBuffer(AppHelper.translate(st,"Specified") + " " + AppHelper.translate(st,ByWhat) + " " + AppHelper.translate(st,"rates") + " " + AppHelper.translate(st,"saved"));

            } catch (SQLException ex) {AppHelper.logSqlError(db.getLastQuery(), ex, st, getServletInfo());
            }
            catch (Exception ex) { st.setFooterBuffer(ex.getMessage()); }
            // After a save only the messages are shown, not the edit table.
            AppHelper.appendMessages(sb, st, null); break;
        }

            default: {
                // The form is posted with rpMode 5, so a submit lands in the save branch.
                AppHelper.writeHiddenParams(sb,st,action, new String[]{"rpMode", "5", "action", "Cust_CustomPriceRate.jsp"});
                /* =============================== Fill the current values ================================================*/
                Map p = new HashMap<String , String>(); p.put("ID", ID);
                // The customer query is built from a map that holds only the requested ID.
                ResultSetWrapper rs = db.query("SELECT " + DefaultReport.buildCustomerQuery(p));
                // The code reads the first row without checking whether one was found.
                rs.next();
                /* ========================================================================================================= */
                AppHelper.append(sb,"<table class=\"table table-condensed table-striped\">" + "<tr><td>" + st.getCustomerLabel() + "ID:</td>" + "<td>" + rs.getString("ID") + "</td>" + "</tr>" + "<tr>" + "<td>" + AppHelper.translate(st,"Status") + ": </td>" + "<td>");
                // A status of exactly 1 shows as Enabled; any other value shows as Disabled.
                if (AppHelper.equalsInt(rs.getString("Status"), 1)) { AppHelper.append(sb,  "Enabled" ); }
                else { AppHelper.append(sb,  "Disabled" ); }AppHelper.append(sb,  "</td></tr><tr><td>" + AppHelper.translate(st,"Full")
                        + " " + AppHelper.translate(st,st.getContactNameLabel()) + ":</td>" + "<td>" + rs.getString("CustName") + "</td>" + "</tr>" 
                        + "<tr>" + "<td>" + AppHelper.translate(st,st.getCompanyNameLabel())+ ":</td>"+ "<td>" + rs.getString("CompanyName") + "</td>"
                                 + "</tr>" + "<tr>" + "<td>" + AppHelper.translate(st,"Phone Number") + ": </td>" + "<td>"
                        + (rs.getString("PhoneNumber").isEmpty() ? "" : "<a href=\"User_SMS.jsp?To=" + rs.getString("PhoneNumber") + "\" title=\"Send SMS\">"+ rs.getString("PhoneNumber")+ "</a>") + "</td>" + "</tr>" + "<tr>"
                        + "<td>" + AppHelper.translate(st,"Mobile Number") + ": </td>" + "<td>"+(rs.getString("MobileNumber").isEmpty() ? "" : "<a href=\"User_SMS.jsp?To=" + rs.getString("MobileNumber") + "\" title=\"Send SMS\">"+ rs.getString("MobileNumber")+ "</a>") + "</td>"+ "</tr>" + "<tr>"
                        + "<td>" + AppHelper.translate(st,"Email") + ": </td>" + "<td>"+(rs.getString("Email").isEmpty() ? "" : "<a href=\"User_Mail.jsp?To=" + rs.getString("Email") + "\" title=\"Send Email\">"+ rs.getString("Email")+ "</a>") + "</td>"+ "</tr>"
                        + "<tr>" + "<td>" + AppHelper.translate(st,"Credit Limit") + ": </td>" + "<td>" + st.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(rs.getAmount("CreditLimit")) + "</td>" + "</tr>" 
                        + "<tr>" + "<td>" + AppHelper.translate(st,"Current Balance") + ": </td>" + "<td>" + st.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(rs.getAmount("CurrentBal")) + "</td>" + "</tr>"
                        + "<tr>" + "<td>" + AppHelper.translate(st,"Last Transaction Date") + ": </td>" + "<td>" + rs.getString("LastTransDate") + "</td>" + "</tr>"
                        + "</table>  \n");
/*                                  *************************************Check for item Specific Rates ********************************************************                 */
                
                AppHelper.append(sb ,   "<div class='"+(st.getCustomersCanProdSpecDiscRate()==0?"hide"  :"")+"'>"+ "<h3 class=\"underline \">" + AppHelper.translate(st,"Add/Remove " + ByWhat + " Specific Rates") + "</h3>");
                    // The stored string is copied out before release, because rs is not used again
                    // and the item rows and the hidden field need this value.
                    String Specific_Rates = rs.getString("SDiscount");
                    rs.release();
// Column order is fixed and the script depends on it: 0 S/N, 1 product, 2 service, 3 ID, 4 price,
// 5 rate, 6 new price, 7 delete, then the hidden 8 type and 9 row counter.
AppHelper.append(sb,"   \n<div  class=\"scrolldiv table-responsive\" >"+
                                "     <table  class=\"table table-condensed table-striped \"  id=\""+action+"SalesItems\"  >"+
                                "     \t<tbody>"+
                                "<tr>"+
                                "<th>"+AppHelper.translate(st,"S/N")+"</th>"+
                                "<th class='"+ (prodctType ==0 ?"hide" :"")     +"' >"+AppHelper.translate(st,st.getProductLabel())+"</th>  "+          //product
                                "<th class='"+ (prodctType ==1 ?"hide" :"")     +"' >"+AppHelper.translate(st,st.getServiceLabel())+"</th>  "+                                      //service
                                "<th>ID</th>"+
                                "<th>"+AppHelper.translate(st,"Price")+"</th>"+                                     
                                "<th>"+AppHelper.translate(st,"Reduction")+" (+ - %)</th>"+                 
                                "<th>"+AppHelper.translate(st,"New Price")+"</th>"+                          
                                "<th></th>"+
                                "</tr>");
                        // With no stored string, only the header row is written, and the script
                        // later adds one empty row.
                        if (AppHelper.hasText(Specific_Rates)) {
                            //load items 
                        String[] datas = Specific_Rates.split(",");
                        // The loop bound comes from countItems rather than from datas.length.
                        final int j = AppHelper.countItems(datas);
                                  int i = 0;
                                  ResultSetWrapper grs ;
                                    for (int k = 0; k <j  ; k++) {
                        // i advances for every entry, including skipped ones, so row ids stay
                        // distinct from the hidden counter that addcartrow continues from.
                        i += 1;
                        // An entry without ':' splits into one part and is skipped; an empty entry
                        // from ",," is skipped the same way.
                        String[] c = datas[k].split(":");if (c.length != 1) {
                       // Only a leading 'p' (product) or 's' (service) produces a row; any other
                       // first letter is skipped silently.
                       switch (c[0].charAt(0)) {
                           case 'p':
                                           // The text after the type letter is the product ID; the
                                           // first matching row supplies the name and the price.
                                           grs = db.query("SELECT * FROM `products` where    `ID` = '" + sqlText(c[0].substring(1)) + "'");
                                            grs.next();
                  // The new-price cell adds a percentage of the price when the rate contains '%',
                  // and adds the rate as an amount otherwise. For price 200, "10%" gives 200 +
                  // 200*10/100 = 220, and "-5" gives 195.
                  AppHelper.append(sb,  "<tr class=\"item\" id=\"" + action+"item_" + i + "\">"+
"<td>"+ i + "</td>"+
"<td class='"+ (prodctType ==0 ?"hide" :"")     +"'>" + grs.getString("Name") + "</td>  "  +//product
"<td class='"+ (prodctType ==1 ?"hide" :"")     +"'></td>" +//service
"<td>" + grs.getString("ID") + "</td>"+
"<td>" + st.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(grs.getAmount("Price")) + "</td>"+
"<td><input class=\"inlineeditor2 \" value=\"" + AppHelper.escapeHtml(c[1]) + "\" onchange=\"pU.ps."+action+".editQtyPrice(this)\"  /></td>"+
"<td><input class=\"inlineeditor2  \" value=\"" + AppHelper.formatDecimal(grs.getAmount("Price") + (c[1].contains("%") ? grs.getAmount("Price") * AppHelper.parseAmount(c[1]) / 100D : AppHelper.parseAmount(c[1])), st.decimalPlaces ) + "\" onchange=\"pU.ps."+action+".editQtyPrice2(this)\" /></td>"+
 "<td><a title=\"Click to remove this item\" onclick=\"pU.ps."+action+".deletecartitem(" + i + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"+
 "<td class=\"hide\">p</td>"+
"<td class=\"hide\">" + i + "</td>"+
"</tr>");
                                           // The hidden type cell holds 'p', so calcTotal_Vat
                                           // re-serializes this row as "p" plus its ID.
                                           break;
                                case 's':
                                           // The service branch mirrors the product branch, except
                                           // that the price cell is formatted from the raw string
                                           // with formatNumber.
                                           grs = db.query("SELECT * FROM `services` where    `ID` = '" + sqlText(c[0].substring(1)) + "'");
                                            grs.next();
                                  AppHelper.append(sb,  "<tr class=\"item\" id=\"" + action+"item_" + i + "\">"+
"<td>"+ i + "</td>"+
"<td class='"+ (prodctType ==0 ?"hide" :"")     +"'></td>  "  +//product
"<td class='"+ (prodctType ==1 ?"hide" :"")     +"'>" + grs.getString("Name") + "</td>" +//service
"<td>" + grs.getString("ID") + "</td>"+
"<td>" + st.getCurrencyHtmlEntity() + " " + AppHelper.formatNumber(grs.getString("Price")) + "</td>"+
"<td><input class=\"inlineeditor2  \" value=\"" + AppHelper.escapeHtml(c[1]) + "\" onchange=\"pU.ps."+action+".editQtyPrice(this)\" /></td>"+
"<td><input class=\"inlineeditor2  \" value=\"" + AppHelper.formatDecimal(grs.getAmount("Price") + (c[1].contains("%") ? grs.getAmount("Price") * AppHelper.parseAmount(c[1]) / 100D : AppHelper.parseAmount(c[1])), st.decimalPlaces ) + "\" onchange=\"pU.ps."+action+".editQtyPrice2(this)\" /></td>"+
 "<td><a  onclick=\"pU.ps."+action+".deletecartitem(" + i + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"+
  "<td class=\"hide\">s</td>"+
"<td class=\"hide\">" + i + "</td>"+
"</tr>");
                                           // The hidden type cell holds 's', so calcTotal_Vat
                                           // re-serializes this row as "s" plus its ID.
                                           break;
                                               }
                                           }
                                         }
                        }
                        // This closes the table, the scroll wrapper and the outer div that is
                        // hidden when customer-specific product rates are switched off.
                        AppHelper.append(sb,  "</tbody></table></div></div>");
                    
                                  // The hidden SDiscount field starts as the stored string;
                                  // calcTotal_Vat overwrites it through the element id
                                  // action+"SDiscount" whenever rows change.
                                  AppHelper.append(sb, "    <input type=\"hidden\" name=\"ID\" value=\"" + ID + "\" />"
                        + "    <input id=\""+action+"SDiscount\" name=\"SDiscount\" type=\"hidden\" value=\"" + AppHelper.escapeHtml(Specific_Rates) + "\" />");
                 // The submit button is tied to the form with id action+"regeditform" through its
                 // form attribute.
                 AppHelper.customDataEntryFormFooter(sb, st,action, 
                         "<input form=\""+action+"regeditform\" class=\"btn btn-primary pull-right\"  type=\"submit\" value=\"" + AppHelper.translate(st,"Save Discount Rates") + "\" />");
                    // Pickers are created only for the item kinds that are visible. editQtyPrice
                    // turns a rate into a new price, and editQtyPrice2 works back: for old price
                    // 200 and new price 230, (230-200)/200*100 gives "15%". calcTotal_Vat joins
                    // every row that has an ID into "type ID:rate" pairs for the hidden field,
                    // then calls addcartrow. addcartrow adds a blank row only when the last row's
                    // ID cell is filled, takes its counter from the last row's hidden cell plus
                    // one, and then renumbers through sortcartitem. The final call adds the first
                    // blank row on load.
                    AppHelper.append(sb,  "<script type=\"text/javascript\">" +
                            (prodctType == 1 || prodctType == 2 ? "if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n        }":"") +
                            (prodctType == 0 || prodctType == 2 ? "if(!pU[\"servicepicker\"])        {        pU.create_servicepicker();\n        }":"") +
                                    ("pU.ps."+action+".activerow=null;\n") +
                                   (" pU.ps."+action+".editQtyPrice=function(ele)\n") +
                                   ( "{\n") +
                                    ("var actrowc=$(ele).parent().parent().children('td');\n") +
                                    ("var rate=$(actrowc[5]).children().eq(0).val();\n")+
                                    ("var newprice=filter(actrowc[4].innerHTML)+ ") +
                                    ("   (rate.indexOf('%')>-1?(filter2(rate)/100)*filter(actrowc[4].innerHTML):filter2(rate))") +
                                    (   "   ;\n") +
                                    ("newprice=todecimal(newprice, "+st.decimalPlaces+");\n")+
                                    ("$(actrowc[6]).children().eq(0).val(newprice);\n") +
                                    ("\tpU.ps."+action+".calcTotal_Vat(true);\n") +
                                         ("}\n")+
                                   (" pU.ps."+action+".editQtyPrice2=function(ele)\n") +
                                   ( "{\n") +
                                    ("var actrowc=$(ele).parent().parent().children('td');\n") +
                                    ("var tprice=filter2($(actrowc[6]).children().eq(0).val());\n")+
                                    ("var oldprice=filter(actrowc[4].innerHTML);\n")+
                                    ("var newrate= ((tprice-oldprice)/oldprice)*100;\n")+
                                    ("newrate=todecimal(newrate, 2);\n")+
                                    ("$(actrowc[5]).children().eq(0).val(newrate+'%');\n") +
                                    ("\tpU.ps."+action+".calcTotal_Vat(true);\n") +
                                    ("}\n")+
                                    ("pU.ps."+action+".showItemSelector=function(td,type)\n")+
                                    ("{\n")+
                                    ("    if(type==1){")+
                                    ("pU.ps."+action+".activerow=$(td).parent();")+
                                    (       "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();") +
                                    (       "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));") +
                                   (        "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();")+
                                   ("            }")+
                                   ("    else{")+
                                   ("pU.ps."+action+".activerow=$(td).parent();")+
                                   (         "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).val('').keyup();") +
                                   (         "pU.servicepicker.setCurrentinstance_Show($(td).children('input').eq(0));") +
                                   (         "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).focus();") +
                                   ("    }")+
                                    ("};\n") +
                                    (" pU.ps."+action+".updatecart=function(active_element,tr_)\n") +
                                    ("{\n") +
                                    ( "var tr=$(tr_);")+
                                    ("var type_=($(active_element).attr('pstype')=='1'?'p':'s');") +
                                    ("\t//update object\n") +
                                    ("var actrowc=pU.ps."+action+".activerow.children('td');\n") +
                                    (  "var  datarowc=tr.children('td');\n") +
                                    ("actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='p'?datarowc[1].innerHTML:'');        ") +//product name
                                    ("actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='s'?datarowc[1].innerHTML:'');        ") +//service name
                                    ("actrowc[3].innerHTML=datarowc[0].innerHTML;\n") +//ID
                                    ("actrowc[4].innerHTML=datarowc[2].innerHTML;\n") +//price
                                    ("actrowc[8].innerHTML=type_;\n") +//type: p or s
                                    ("$(actrowc[5]).children().eq(0).attr('required','required');\n") +
                                    ("actrowc=datarowc=null;\n") +
                                    ("\tpU.ps."+action+".calcTotal_Vat();\n") +
                                    ("}\n") +
                                    (" pU.ps."+action+".addcartrow=function(fromblur)\n") +
                                    ("{\n") +
                                    ("\tvar len= $(\"#"+(action)+"SalesItems\").find(\"tr\").length;\n") +
                                      (            "var textval='1';\n") +
                                     (           "if(len>1) try{textval= $(\"#"+(action)+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(3).text();}catch(exception){}\n") +
                                    ("if( textval!=''){") +
                                    ("\t\n")  +
                                    ("var rowlen=0;")+
                                    ("try{rowlen=1*$(\"#"+(action)+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n") +
                                     ("rowlen+=1;") +
                                   (                 "\t\n") +
                                     (               "\t//construct object\n") +
                                    ("var cartitemid='"+(action)+"item_'+rowlen;")+ 
                                    ("var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n") +
                                    ("cartitem +='<td>'+len+'</td>';//S/N\n") +
                                    ("cartitem +='<td class=\"link "+ (prodctType ==0 ?"hide" :"")     +"\" onclick=\"pU.ps."+action+".showItemSelector(this,1)\"><input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+action+".updatecart\"/><span>"+AppHelper.translate(st,"Click to select")+" "+st.getProductLabel()+" "+AppHelper.translate(st,"item")+"</span></td>';//Product Name\n")   +                        
                                    ("cartitem +='<td class=\"link "+ (prodctType ==1 ?"hide" :"")     +"\" onclick=\"pU.ps."+action+".showItemSelector(this,0)\" ><input pstype=\"0\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+action+".updatecart\"/><span>"+AppHelper.translate(st,"Click to select")+" "+st.getServiceLabel()+" "+AppHelper.translate(st,"item")+"</span></td>';//Service Name\n")  +                            
                                    ("cartitem +='<td class=\" \" ></td>';//ID\n")  +// Updated in the future
                                    ("cartitem +='<td class=\" \" ></td>';//Price\n")                                         +//price updated in the future
                                    (             "cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps."+action+".editQtyPrice(this)\" /></td>';//Rate\n")  +
                                    ("cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps."+action+".editQtyPrice2(this)\" /></td>';//New Price\n")  +
                                    ( "cartitem +='<td><a  onclick=\"pU.ps."+action+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n") +
                                    ("cartitem +='<td class=\"hide\"></td>';//type:s or p\n") +
                                     (        "cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n")  +
                                    ("cartitem +='</tr>';\t\n") +
                                     ("\t//inject into table object\n") +
                                   ("\t$(\"#"+(action)+"SalesItems\").append(cartitem);\n") +
                                   ("cartitem=null;  \n") +
                                   ("}\n")  +
                                   ( "\tpU.ps."+action+".sortcartitem();\n") +
                                   ( "}\n") +
                                   (" pU.ps."+action+".calcTotal_Vat=function(fromblur)\n") +
                                   ("{\n") +
                                   ("\tvar obj= $(\"#"+(action)+"SalesItems\").find(\"tr\")\n") +
                                    ("\tvar len=obj.length;\n") +
                                   ("\tvar i=1;") +
                                 ("   var Amount='';\n") +
                                   ("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n") +
                                   ( "\t{\n") +
                                   (         "var chil=$(obj[i]).children();\n") +
                                   (     " var valo=$(chil[5]).children().eq(0).val();\n")+
                                   ("   valo=filter3(valo);\n ")+
                                   ("\t\tif(chil[3].innerHTML!='') Amount+=(Amount==''?'':',')+chil[8].innerHTML+chil[3].innerHTML+':'+valo;\n") +
                                   ("\t}\n") +
                                   ("      $$('"+(action)+"SDiscount').value=Amount;")+
                                   ("pU.ps."+action+".addcartrow(fromblur);\n") +
                                   ( "}\n") +
                                   (" pU.ps."+action+".deletecartitem2=function(ind)\n") +
                                   ("      {\n") +
                                   ("pU.ps."+action+".deletecartitem(ind+'_2');\n") +
                                   ( "      }\n") +
                                   (" pU.ps."+action+".deletecartitem=function(ind)\n") +
                                     ("{\n") +
                                     (     "\t//delete item from table \n") +
                                     (    "\t$(\"#"+(action)+"item_\"+ind).remove();\n") +
                                     (    "\t\n") +
                                      "\tpU.ps."+action+".calcTotal_Vat();\n" +
                                  (       "\treturn false;\n") +
                                     (     "\t\n") +
                                     ( "}\n") +
                                    (" pU.ps."+action+".sortcartitem=function()\n") +
                                  (  "{\n") +
                                   (  "//get number of children in SaleItems\n") +
                                    (   "\tvar obj= $(\"#"+(action)+"SalesItems\").find(\"tr\")\n") +
                                     (  "\tvar len=obj.length;\n") +
                                    (   "\tvar i=1;\n") +
                                    (   "   var $j=0;\n") +
                                    (   "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n") +
                                    (   "\t{\n") +
                                    (       "\t\t$(obj[i]).children()[0].innerHTML=(i);\n") +
                                    (   "\t}\n") +
                                    "pU.ps."+action+".activerow=$(obj[len-1]);" +
                                     ( "}\n")+
                                    "pU.ps."+action+".calcTotal_Vat();\n" +
                                    "</script> \n");
                    // The page is finished here; writePage below wraps whatever the chosen branch
                    // wrote.
                    break;
                }
        }
        // The page title is the customer label followed by the translated "Specific Rates".
        AppHelper.writePage(req, response, db, st, st.getCustomerLabel() + " "+AppHelper.translate(st,"Specific Rates"), sb, rpMode);

    } @Override public String getServletInfo() {  return "Cust_CustomPriceRate";}

    // Doubles backslashes and then single quotes so that the value fits inside a single-quoted SQL
    // literal: O'Brien becomes O''Brien and a\b becomes a\\b. A null value is returned as null.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
