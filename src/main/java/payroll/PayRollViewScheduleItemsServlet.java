/*
 * Renders the scheduled payroll items page and picks its output from the rpMode request parameter.
 * Modes 1, 2, 3 and 8 read filter parameters and build a query through
 * DefaultReport.buildScheduledPayrollItemQuery, with paging from AppHelper.getQueryInfo. They
 * write each row as an HTML table row, XML, JSON or comma-separated text, while keeping a record
 * count and a running total of quantity times amount. Modes 4 and 5 add nothing. Any other value
 * builds the filter form, whose field names are the same parameters the result modes read. Every
 * path ends in a single AppHelper.writePage call with the collected builder and the mode.
 */
package payroll;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_PayRollViewScheduleItems", urlPatterns = {"/Fin_PayRollViewScheduleItems","/Fin_PayRollViewScheduleItems.jsp"})
public class PayRollViewScheduleItemsServlet extends BaseServlet {


     // The session and access checks run first, so nothing is queried or built before they return.
     // All output then goes into one builder that is written once at the end.
     @Override
     public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db,"506",true) ;
        String scriptName = AppHelper.getScriptName( request);
        // +++++++++Initialise and Declare variables++++++++

        StringBuilder builder= new StringBuilder();
        // The same integer picks the switch branch and is also passed to writePage at the end.
        int f = AppHelper.getIntParameter(request,"rpMode");
        switch (f) {
            case 1:
            case 2:
            case 3:
            case 8:
            // Each date is sent to the query builder only when it is non-empty after the
            // DateObject handling below.
            String startDate = AppHelper.startDate(request,settings);
            String stopDate = AppHelper.stopDate(request,settings);
            String locationid= AppHelper.locationFilter(request,settings,db);
            // DateObject names the date column to filter on. It defaults to DateTime when the
            // parameter is missing, which matches the radio button the form checks by default.
            String DateObject="";
            if(AppHelper.isNotNull(AppHelper.getRawParameter( request,"DateObject"))==true)
            {
                DateObject = AppHelper.getParameter(request,"DateObject");
            }else{DateObject = "DateTime";}
            // A value of -1 clears both dates, so neither startDate nor stopDate reaches the
            // filter map and no date range is applied.
            if(DateObject.equalsIgnoreCase("-1")==true)
            {
                startDate="";
                stopDate="";
            }

            //Filter by checks
            String Remark="";
            String UserID="";
            String StaffID="";
            String ItemID="";
            String Status=""; 
            // Each filter stays an empty string unless its raw parameter is present. Empty ones
            // are left out of the map below.
            if(AppHelper.isNotNull(AppHelper.getRawParameter( request,"Remark"))==true)
            {
                Remark = AppHelper.getParameter(request,"Remark");
            }
            if(AppHelper.isNotNull(AppHelper.getRawParameter( request,"UserID"))==true)
            {
                UserID = AppHelper.getParameter(request,"UserID");
            }
            if(AppHelper.isNotNull(AppHelper.getRawParameter( request,"StaffID"))==true)
            {
                StaffID  = AppHelper.getParameter(request,"StaffID") ;
            }
            
            if(AppHelper.isNotNull(AppHelper.getRawParameter( request,"ItemID"))==true)
            { 
                ItemID   = AppHelper.getParameter(request,"ItemID") ;
            }
            if(AppHelper.isNotNull(AppHelper.getRawParameter( request,"Status"))==true)
            {
                Status = AppHelper.getParameter(request,"Status"); 
            }
            ResultSetWrapper ret;
            // Every key in this map is optional and is added only for a non-empty value. For
            // example, the form's Any status option sends an empty Status, so no Status key is
            // added.
            Map<String,String> fields = new HashMap<>();
            if(AppHelper.isNotEmpty(locationid)){ fields.put("LocationID",locationid);}
            if(AppHelper.isNotEmpty(settings.allowedLocations))
            { fields.put("LocationIDs",settings.allowedLocations);}
            if(AppHelper.isNotEmpty(Status)){fields.put("Status",Status);}
            if(AppHelper.isNotEmpty(UserID)){fields.put("UserID",UserID); }   
            if(AppHelper.isNotEmpty(StaffID)){fields.put("StaffID",StaffID); }
            if(AppHelper.isNotEmpty(ItemID)){fields.put("ItemID",ItemID); }
            if(AppHelper.isNotEmpty(Remark)){fields.put("Remark",Remark);}
            if(AppHelper.isNotEmpty(startDate)){fields.put("startDate",startDate);}
            if(AppHelper.isNotEmpty(stopDate)){fields.put("stopDate",stopDate);}
            if(AppHelper.isNotEmpty(DateObject)){fields.put("DateObject",DateObject);}
            
            // LastUpdate is forwarded only when it is positive, so zero and negative results add
            // nothing.
            int lastUpdate = AppHelper.parseIntParameter(request,"LastUpdate"); 
            if(lastUpdate>0){fields.put("LastUpdate",lastUpdate+"");}            
           
            fields.put("orderby","1");
            
            // The select hint goes between SELECT and the builder's text, and the limit clause is
            // appended last. The limited query, not the bare one, is what the paging helpers
            // receive below.
            QueryInfo queryInfo = AppHelper.getQueryInfo( request,settings);
            String selCols=queryInfo.selectHint();
            String myQuery = "SELECT "+selCols+ DefaultReport.buildScheduledPayrollItemQuery(fields);
            String myQueryActual = myQuery + " " + queryInfo.limitClause ;
            // The loop below reads the result once, row by row, and every output mode writes the
            // rows in the order the query returns them.
            ret =db.query(myQueryActual);
            
            // nreg counts rows as they are written and also serves as the serial number SN in the
            // XML and JSON output.
            int nreg = 0;
            final int MODE_HTML = 1;
            final int MODE_XML = 2;
            final int MODE_JSON = 3;
            final int MODE_Col = 8;
            
            if(f==MODE_HTML)
            { 
                AppHelper.append(builder,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    +"<thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">"+AppHelper.translate(settings, "Date")+"</th>"
                                    +"<th class=\"aggdate\" st=\"4\">"+AppHelper.translate(settings, "Value Date")+"</th>"            
                                    +"<th title=\""+AppHelper.translate(settings, "Status")+"\" st=\"0\">Sts</th>"                                      
                                    +"<th st=\"0\">"+AppHelper.translate(settings,settings.getStaffLabel())+"</th> "            
                                    +"<th st=\"0\">"+AppHelper.translate(settings, "Item Name")+"</th>  \n"
                                    +"<th  title=\""+AppHelper.translate(settings, "Percentage Used")+"\"  st=\"1\">%</th>  \n"                                    
                                    +"<th class=\"aggregateable\" st=\"2\">"+AppHelper.translate(settings, "Qty")+"</th>"
                                    +"<th class=\"aggregateable\" st=\"2\">"+AppHelper.translate(settings, "Amount")+"</th>"      
                                    +"<th class=\"aggregateable\" st=\"2\">"+AppHelper.translate(settings, "Total")+"</th>"                                    
                                    +"<th  st=\"1\">"+AppHelper.translate(settings, "Reg. By")+"</th>"
                                    +"<th st=\"0\">"+AppHelper.translate(settings, "Remark")+"</th>"
                                    +"<th st=\"0\">"+AppHelper.translate(settings, "PFA")+"</th>"
                                    +"<th st=\"0\">"+AppHelper.translate(settings, "PSA")+"</th>"                                 
                                    +"</tr>"
                                    +"</thead>"
                                  + "<tbody>");

            }
            // XML and JSON open their envelope with page navigation built from the same limited
            // query. The data element and the JSON records array are closed after the loop.
            if(f==MODE_XML){AppHelper.append(builder,"<data>"+AppHelper.buildPageNavXml(settings, db, queryInfo, myQueryActual));}
            if(f==MODE_JSON){AppHelper.append(builder,"{\"status\":\"1\""+AppHelper.buildPageNavJson(settings, db, queryInfo, myQueryActual)+",\"records\":[");}
            if(f==MODE_Col){
                
                // The header order matches the order of values written for each row in this mode:
                // DateTime before Date, then Status, Qty, Amount and the computed Total.
                AppHelper.append(builder,"ID,DateTime,Date,Status,Qty,Amount,Total,ItemID,Name,Percent,StaffID,FullName,UserID,Remark,PFA,PSA");
                AppHelper.append(builder,"\n");
            }
            
            String bgclass="";            
            // Edit and cancel links need both the access check with code 504 and a row whose
            // Status is 0. canEdit holds the page-level part once, and canedit is reset for each
            // row.
            int canEdit = 0;
            if(settings.isAccessAllowed(504)){canEdit =1;}
            double TotalAmount = 0;
 
            boolean canedit  = false;
            
            while(ret.next())
            {
                if(bgclass.equals("fourohfour")){
                    bgclass = "";
                    
                }else
                {
                    bgclass = "fourohfour";
                }   
                nreg=nreg+1;
                // Qty is read as an int and multiplied by the rounded Amount. For example, Qty 3
                // with Amount 2.5 adds 7.5. The same product is shown as each row's Total in every
                // mode.
                TotalAmount =   TotalAmount + ( ret.getInt("Qty")*   ret.getRoundedDouble("Amount")) ;   
                canedit = false;
                if(canEdit==1  && ret.getInt("Status")==0)
                {canedit = true;} 
                
                if(f==MODE_HTML)
                {
                    
                    // Only rows that pass canedit get the pencil link to the edit page and the
                    // cross link to the delete page, both keyed by the row ID. The Status cell
                    // shows a check only for 1, and any other value gets the pending icon.
                    AppHelper.append(builder,"<tr><td>                    "+ret.getString("ID")+(canedit==true?("<a href=\"Fin_PayRollEditScheduleItem.jsp?_durl=1&ID="+ret.getString("ID")+"\" title=\"Edit  PayRoll Shedule Item: ID="+ret.getString("ID") +"\">"
                                                                                     +"<i class=\"taskicon fa fa-pencil\"/>"
                                                                                     +"</a>"
                                                                                     +"<a href=\"Fin_PayRollDelScheduleItem.jsp?t=1&ID="+ret.getString("ID") +"\" title=\""+AppHelper.translate(settings, "Cancel this record")+"\">"
                                                                                     +"<i class=\"taskicon red fa fa-times \"  />"
                                                                                     +"</a>"):"")

                        +"</td>"
                        +"<td>"+AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),ret.getString("DateTime")+" " +ret.getString("DateTime_"))+"</td>\t\t\n"
                        +"<td>"+AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(),ret.getString("Date"),ret.getString("DateTime_"))+"</td>\t\t\n"                      
                        +"<td>"+(ret.getInt("Status")==1?"<i class=\"taskicon fa fa-check \" alt=\"Proccessed\"/>"
                                 :"<i class=\"taskicon fa fa-times-circle \" alt=\"Pending\" />")+"</td>"                                                                
                        +"<td>"+ret.getString("StaffID")+" : "+AppHelper.escapeXml(ret.getString("FullName"))+"</td>"
                        
                        +"<td>"+AppHelper.escapeXml(ret.getString("Name")) +"</td>"  
                        +"<td>"+ AppHelper.formatNumber(ret.getRoundedDouble("Percent"))+"</td>"                  
                        +"<td>"+ ret.getInt("Qty")+"</td>" 
                        +"<td>"+ AppHelper.formatCurrency(ret.getRoundedDouble("Amount"),settings.getCurrencyHtmlEntity())+"</td>"
                        +"<td>"+ AppHelper.formatCurrency(ret.getInt("Qty")*ret.getRoundedDouble("Amount"),settings.getCurrencyHtmlEntity())+"</td>"                    
                        +"<td>"+ret.getString("UserID")+"</td>"               
                        +"<td>"+AppHelper.escapeXml(ret.getString("Remark"))+"</td>"     
                        +"<td>"+AppHelper.escapeXml(ret.getString("PFA"))+"</td>"     
                        +"<td>"+AppHelper.escapeXml(ret.getString("PSA"))+"</td>"     
                        +"</tr>");
                }
                if(f==MODE_XML)
                {          
                    // Each row becomes one self-closing Result element. Text columns go through
                    // escapeXml, IDs and numbers are written as read, and Amount and Total carry
                    // the currency entity and two decimals.
                    AppHelper.append(builder,"<Result SN=\""+nreg+"\" "                        
                                +"ID=\""+ret.getString("ID")+"\" "	
                                +"DateTime=\""+AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),ret.getString("DateTime")+" " +ret.getString("DateTime_"))+"\" "
                                +"Date=\""+AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(),ret.getString("Date"),ret.getString("DateTime_"))+"\" "                    
                                +"Status=\""+ret.getInt("Status")+"\" "   
                                +"Qty=\""+ret.getInt("Qty")+"\" "
                                +"Amount=\""+settings.getCurrencyHtmlEntity()+" "+ AppHelper.formatDecimal(ret.getRoundedDouble("Amount"),2)+"\" " 
                                +"Total=\""+settings.getCurrencyHtmlEntity()+" "+ AppHelper.formatDecimal(ret.getInt("Qty")*ret.getRoundedDouble("Amount"),2)+"\" " 
                                +"ItemID=\""+ ret.getString("ItemID") +"\" "  
                                +"Name=\""+ AppHelper.escapeXml( ret.getString("Name")) +"\" "  
                                +"Percent=\""+ AppHelper.formatDecimal( ret.getRoundedDouble("Percent"),2) +"\" "                                 
                                +"StaffID=\""+ ret.getString("StaffID") +"\" "     
                                +"FullName=\""+ AppHelper.escapeXml( ret.getString("FullName")) +"\" "   
                                +"UserID=\""+ ret.getString("UserID") +"\" "
                                +"Remark=\""+AppHelper.escapeXml(ret.getString("Remark"))+"\" "   
                                +"PFA=\""+AppHelper.escapeXml(ret.getString("PFA"))+"\" "     
                                +"PSA=\""+AppHelper.escapeXml(ret.getString("PSA"))+"\" "                                                                                                                             
                                +"/>\t");
                }
                
                if(f==MODE_JSON)
                {
                    // A comma goes before every record except the first. nreg is already 1 for the
                    // first row, so three rows give {...},{...},{...} inside the records array.
                    // Text fields go through escapeJson, and every value, numbers included, is
                    // written as a JSON string.
                    AppHelper.append(builder,""+(nreg==1?"":",")+"{"+
                                  "\"SN\":\""+nreg+"\" "                        
                                +",\"ID\":\""+ret.getString("ID")+"\" "	
                                +",\"DateTime\":\""+AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),ret.getString("DateTime")+" " +ret.getString("DateTime_"))+"\" "
                                +",\"Date\":\""+AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(),ret.getString("Date"),ret.getString("DateTime_"))+"\" "                    
                                +",\"Status\":\""+ret.getInt("Status")+"\" "  
                                +",\"Qty\":\""+ret.getInt("Qty")+"\" "
                                +",\"Amount\":\""+settings.getCurrencyHtmlEntity()+" "+ AppHelper.formatDecimal(ret.getRoundedDouble("Amount"),2)+"\" " 
                                +",\"Total\":\""+settings.getCurrencyHtmlEntity()+" "+ AppHelper.formatDecimal(ret.getInt("Qty")*ret.getRoundedDouble("Amount"),2)+"\" " 
                                +",\"ItemID\":\""+ ret.getString("ItemID") +"\" "  
                                +",\"Name\":\""+ AppHelper.escapeJson( ret.getString("Name")) +"\" "  
                                +",\"Percent\":\""+ AppHelper.formatDecimal( ret.getRoundedDouble("Percent"),2) +"\" "                                 
                                +",\"StaffID\":\""+ ret.getString("StaffID") +"\" "     
                                +",\"FullName\":\""+ AppHelper.escapeJson( ret.getString("FullName")) +"\" "   
                                +",\"UserID\":\""+ ret.getString("UserID") +"\" "      
                                +",\"Remark\":\""+AppHelper.escapeJson(ret.getString("Remark"))+"\" "   
                                +",\"PFA\":\""+AppHelper.escapeJson(ret.getString("PFA"))+"\" "     
                                +",\"PSA\":\""+AppHelper.escapeJson(ret.getString("PSA"))+"\" "                                  
                
                                +"");             
                    AppHelper.append(builder,"}");
                }
                if(f==MODE_Col)
                {
                    // Values are separated by plain commas and only the text columns pass through
                    // escapeCsv. Amount, Total and Percent are written as raw doubles without
                    // currency formatting.
                    AppHelper.append(builder,""+ret.getString("ID")+","
                                +AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),ret.getString("DateTime")+" " +ret.getString("DateTime_"))+","
                                +AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(),ret.getString("Date"),ret.getString("DateTime_"))+","                   
                                +ret.getInt("Status")+","  
                                +ret.getInt("Qty")+","
                                +ret.getRoundedDouble("Amount")+"," 
                                +ret.getInt("Qty")*ret.getRoundedDouble("Amount")+"," 
                                +ret.getString("ItemID")+","  
                                +AppHelper.escapeCsv( ret.getString("Name")) +","  
                                +ret.getRoundedDouble("Percent") +","                                 
                                +ret.getString("StaffID") +","    
                                +AppHelper.escapeCsv( ret.getString("FullName")) +","   
                                +ret.getString("UserID") +","  
                                +AppHelper.escapeCsv(ret.getString("Remark"))+","   
                                +AppHelper.escapeCsv(ret.getString("PFA"))+","  
                                +AppHelper.escapeCsv(ret.getString("PSA"))+""     
             
                                +"");                             
                    AppHelper.append(builder,"\n");
                }
            }
            ret.refreshRows();
            // After the loop each mode closes what it opened and adds totals. nreg and TotalAmount
            // cover only the rows returned by the limited query.
            if(f==MODE_HTML)
            {
                AppHelper.append(builder,"</tbody></table></div>");
                AppHelper.append(builder,AppHelper.htmlPagingInfo(settings, db, queryInfo, myQueryActual));  
                AppHelper.append(builder,AppHelper.pagerTotalsHtml(settings, queryInfo,AppHelper.translate(settings, "Total")+" "+ AppHelper.translate(settings, "Records"),AppHelper.formatNumber(nreg)));    
                AppHelper.append(builder,AppHelper.totalsHtml(settings,  AppHelper.translate(settings, "Total Amount"),AppHelper.formatCurrency(TotalAmount,settings.getCurrencyHtmlEntity())));   
            }
            if(f==MODE_XML)
            {
                // The record-count element has an empty Currency attribute, while the amount
                // element carries the currency entity and two decimals.
                AppHelper.append(builder,"<Totals Currency=\"\" Name=\"Total Records\" Value=\""+AppHelper.formatNumber(nreg)+"\"/>");
                AppHelper.append(builder,"<Totals Currency=\""+settings.getCurrencyHtmlEntity()+"\" Name=\"Total Amount\" Value=\""+AppHelper.formatDecimal(TotalAmount,2)+"\"/>");
                AppHelper.append(builder,"</data>");
            }
            if(f==MODE_JSON)
            {
                // Closes the records array and then the object opened with status, adding the
                // count and the currency-formatted total.
                AppHelper.append(builder,"],"
                                +"\"recordcount\":\""+nreg+"\" "
                                +",\"Total_Amount\":\""+AppHelper.formatCurrency(TotalAmount,settings.getCurrencyHtmlEntity())+"\" "
                                +"}");
               
            }    
            // In headless mode the count, total and paging footer is skipped, leaving only the
            // header and data lines.
            if(f==MODE_Col && (!settings.headlessMode))
            {
                AppHelper.append(builder,"\nRecordCount:,"+nreg+"\n");
                AppHelper.append(builder,"Total_Amount:,\""+AppHelper.formatCurrency(TotalAmount,settings.getCurrencyHtmlEntity())+"\"\n");               
                AppHelper.append(builder,  AppHelper.buildPageNavCsv( settings,db, queryInfo, myQueryActual));              
            }
            

            break;
            // Modes 4 and 5 add nothing to the builder, so writePage receives it empty.
            case 4:
            case 5:
            break;
            default:
                    // The field names in this form (ItemID, Status, Remark, StaffID, UserID and
                    // DateObject) are the parameters the result branch reads.
                    AppHelper.appendFormStart(builder,settings,scriptName);
                    AppHelper.appendDateRangeFields(builder,settings);   
                    AppHelper.appendLocationField(builder,settings);
        
                    // DateTime is checked by default, which matches the fallback used when
                    // DateObject is absent.
                    AppHelper.appendFormRow(builder,settings,
                    AppHelper.translate(settings, "Date")+" "+
                    AppHelper.translate(settings, "parameter")+" "+
                    AppHelper.translate(settings, "to")+" "+
                    AppHelper.translate(settings, "use"),
                    "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked  />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                    +"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\"   />"+AppHelper.translate(settings, "Value")
                    +" "+AppHelper.translate(settings, "Date") +" \n");  

                    //Items 
                    AppHelper.openFormRow(builder,settings, AppHelper.translate(settings, "PayRoll Item"));
                    // The first option has an empty value, so choosing Select sends an empty
                    // ItemID, which the result branch treats as no item filter.
                    AppHelper.append(builder,"<select class=\"form-control\" name=\"ItemID\" ><option Mode=\"1\" value=\"\">"+AppHelper.translate(settings, "Select")+"</option>");
                    // Every row of payrollitems becomes an option. Mode 1 is labelled Percent
                    // Based and any other Mode is labelled Direct Amount.
                    ResultSetWrapper items= db.query("SELECT * FROM `payrollitems` ");
                    while(items.next())
                    {
                        AppHelper.append(builder,"<option value=\""+items.getString("ID") +"\">"+AppHelper.escapeXml(items.getString("Name"))+" : "+ (items.getInt("Mode")==1?"Percent Based":"Direct Amount") +"</option>");
                    }
                    items.refreshRows();
                    
                    AppHelper.append(builder,"    </select>"); 
                    
                    AppHelper.closeFormRow(builder,settings);
                    // Any sends an empty Status. The values 1 and 0 match the values the row
                    // output shows as processed and pending.
                    AppHelper.appendFormRow(builder,settings, AppHelper.translate(settings,"Status"),
                        "<select class=\"form-control\" name=\"Status\"><option value=\"\">"+AppHelper.translate(settings, "Any")+"</option>"
                        +"<option value=\"1\" >"+AppHelper.translate(settings, "Processed")+"</option>"
                        +"<option value=\"0\" >"+AppHelper.translate(settings, "Pending")+"</option>"
                        +"</select>");
                    // Remark, StaffID and UserID are filled in from the request when present, so a
                    // form reloaded with those parameters keeps them.
                    AppHelper.appendTextField(builder,settings,"Remark", AppHelper.isNotNull(AppHelper.getRawParameter(request,"Remark"))==true?AppHelper.getParameter(request,"Remark"):"", AppHelper.translate( settings,"Remark"));

                    AppHelper.appendPickerField(builder,settings, "staffpicker", "StaffID", AppHelper.isNotNull(AppHelper.getRawParameter(request,"StaffID"))==true?AppHelper.getParameter(request,"StaffID"):"", AppHelper.translate( settings,settings.getStaffLabel())+"-ID");
                    AppHelper.appendPickerField(builder,settings, "userpicker", "UserID", AppHelper.isNotNull(AppHelper.getRawParameter(request,"UserID"))==true?AppHelper.getParameter(request,"UserID"):"", AppHelper.translate( settings,"Registered By")+"("+AppHelper.translate( settings,settings.getUserLabel())+"-ID)");

                    AppHelper.appendFormEnd(builder,settings, scriptName,4);   
                    
            break;
        }
        // Every branch reaches this call, including modes 4 and 5, so the page is always written
        // with the translated title and the mode.
        AppHelper.writePage( request, response, db, settings, AppHelper.translate(settings, "View Payroll Scheduled Items"),  builder,f);

    }
    @Override
    public String getServletInfo() {
        // Returns the same name used in the WebServlet annotation.
        return "Fin_PayRollViewScheduleItems";
    }
}
