/*
 * Lets a user record which staff members took part in each service line of one invoice, and later
 * edit that record. The invoice block runs first for every request: it loads the invoice row,
 * checks that it belongs to the user's location, and sets mode to 1 when participants were
 * registered before. Later branches depend on mode. With an ID, the default rpMode branch renders
 * the customer details, one row per service item, and a script that adds a staff dropdown per
 * participant. Without an ID, it shows a small form asking for the ID. The rpMode 4 and 5 branch
 * replaces the invoice's serviceparticipants rows in one transaction and flags the invoice as
 * registered. All HTML is gathered in info and written once at the end.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.StateException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns reach this servlet, and the generated forms post to the .jsp form.
 */
@WebServlet(name = "Sales_ServiceParticipantsRegister", urlPatterns = {"/Sales_ServiceParticipantsRegister", "/Sales_ServiceParticipantsRegister.jsp"})
public class ServiceParticipantsRegister extends BaseServlet {

    // Any exception thrown before the switch, such as a missing invoice or a denied edit, leaves
    // renderPage without reaching writeOutput, because the try blocks only start inside the
    // switch.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, final SessionSettings sett) {
        // The session and module access are checked before any request parameter is read.
        AppHelper.checkSession(request, response, sett, db);
        AppHelper.checkModuleAccess(request, sett, db, "87", true);
        // The script name becomes the prefix of every element id and JavaScript name emitted
        // below, so responsetarget, entrytable, addParticipant and staffdropdown all refer to this
        // page's own copies.
        final String classname = AppHelper.getScriptName(request);
        ResultSetWrapper invoicerow;
        String remark = "";
        //read in parameters
        StringBuilder info = new StringBuilder();
        // mode is 0 for a first registration and 1 for an edit. It decides whether the form
        // carries the edit field, whether saved participants are preloaded, and whether old rows
        // are deleted before saving.
        int mode = 0;
        // An ID of zero or less means no invoice was chosen, and the page falls through to the ID
        // prompt form.
        int transID = AppHelper.getIntParam(request, "ID");
        //read in order to edit if id passed is > 0 and r no errors
        invoicerow = null;
        if (transID > 0) {
            //read for main text
            Map ps = new HashMap();
            // The ID is passed to invoiceSearch as a string filter.
            ps.put("ID", transID + "");
            String trasnsSQL = DefaultReport.invoiceSearch(sett.getSettingOrZero("InvoiceRevertionLimit"), false, false, ps, sett);
            // The invoiceSearch text is appended after a select and a comma, so it must start with
            // the rest of a column list. The extra Amount column is (Total + Vat + CTax) ×
            // ToGCRate. For example, (100 + 7.5 + 2.5) × 2 gives 220.
            trasnsSQL = "select ((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `Amount` , " + trasnsSQL;
            //this might throw exception and return
            invoicerow = db.query(trasnsSQL);
            // No rows means the invoice is missing or no longer reversible under the
            // InvoiceRevertionLimit setting passed above.
            if (db.getRowCount(invoicerow) <= 0)
            {
                throw new ConnectionException("Transaction Record not found or no longer reverseable");
            }
            // Only the first matching row is read. invoicerow stays on that row for every later
            // getInt and getString call.
            invoicerow.next();
            // An invoice raised at another location is refused.
            if (invoicerow.getInt("LocationID") != sett.getLocationId()) //throw exception
            {
                throw new ConnectionException("The specified " + sett.getInvoiceLabel() + " transaction:" + transID + " did not occur in your " + sett.getOfficeLocationLabel() + " ");
            }
            //check if registered before
            if (invoicerow.getInt("SRPartReg") == 1) { //previously registered
                //check if has permission to edit
                if (sett.isAccessAllowed(150)) {
                    mode = 1;//edit
                } else {
                    throw new StateException("You dont have the privilege to edit " + sett.getInvoiceLabel() + " so Particpants records for the specified " + sett.getInvoiceLabel() + " with ID:" + transID + " cannot be edited");
                }
            }
            //check if the data can still be edited
            if (mode != 0) {
                // The Editable column is only checked in edit mode; a first registration is
                // allowed even when Editable is 0.
                if (invoicerow.getInt("Editable") == 0) //not allowed 
                {
                    throw new ConnectionException("Particpants records for the specified " + sett.getInvoiceLabel() + " with ID:" + transID + " Can no longer be edited");
                }
            }
        }
        //end reading for edit

        int rpMode = AppHelper.getModeParam(request, "rpMode");
        // rpMode 1 to 3 add nothing, so only the page frame from writeOutput is produced. Modes 4
        // and 5 save, and any other value renders.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:

                try {
                    if (false) throw new SQLException();
                    if (transID > 0) {

                        String label = "", tempStr = "",wherestring="";
                        //read client info
                        tempStr = "";
                        wherestring = "";
                        String custtitle = "";
                        // invoicerow is only non-null when transID > 0, which the enclosing if
                        // guarantees here.
                        int custid = invoicerow.getInt("CustomerID");
                        ResultSetWrapper customerqry = db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,"
                                + "`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers` "
                                + "  where  `ID`='" + custid + "'");
                        // The row is read without checking next()'s result, so the customer row is
                        // assumed to exist.
                        customerqry.next(); //should have one

                        String custname = customerqry.getString("CustName");
                        label = "";
                        String custmobile = "",custaddress = "";
                        String custcompanyname = customerqry.getString("CompanyName");
                        // The mobile number is shown when present; otherwise the landline number
                        // is shown.
                        if (AppHelper.isNotNullString(customerqry.getString("MobileNumber"))) {
                            custmobile = customerqry.getString("MobileNumber");
                        } else {
                            custmobile = customerqry.getString("PhoneNumber");
                        }
                        custtitle = AppHelper.nullToEmpty(customerqry.getString("Title"));
                        // Address, region and country are joined with single spaces.
                        custaddress = customerqry.getString("Address") + " " + customerqry.getString("State_Region") + " " + customerqry.getString("Country");
                        customerqry.refreshRows();
                        // A customer ID of 0 marks an unregistered customer whose details sit in
                        // customers1 under CustomerIDA. If no such row exists, the values read
                        // from customers above are kept.
                        if (AppHelper.intEqualsStr(custid, "0")) //non-registered customer info added instead
                        {
                            custid = invoicerow.getInt("CustomerIDA");
                            customerqry = db.query("select * from `customers1`  " + " where  `ID`='" + custid + "'");
                            if (customerqry.next()) {
                                //now read
                                custname = customerqry.getString("Name");
                                custmobile = customerqry.getString("Mobile");
                                custaddress = customerqry.getString("Address");
                                custtitle = "";
                                custcompanyname = null;
                            }
                            customerqry.refreshRows();
                        }
                        // The details table is escaped field by field. The form targets the
                        // responsetarget div and carries rpMode 5, the value the switch handles as
                        // a save.
                        AppHelper.appendHtml(info, new StringBuilder().append("<div id=\"" + classname + "responsetarget\" class=\"responsetarget\" > </div> \n")
                                .append("<h3 class=\"underline\">").append(sett.getInvoiceLabel()).append("  Transaction Details</h3>")
                                .append("     <table class=\"table table-condensed table-striped\">").append("       <tbody>")
                                .append("<tr><td>").append(sett.getCustomerLabel()).append(" ID:</td><td>").append(invoicerow.getInt("CustomerID")).append("</td></tr>")
                                .append("<tr><td>").append(AppHelper.translate(sett, "Phone Number")).append(": </td>"
                                        + " <td>").append(escapeHtml(custmobile)).append("</td></tr>")
                                .append("<tr><td>").append(sett.getContactNameLabel()).append(":</td><td>").append(escapeHtml(custtitle)).append(" ").append(escapeHtml(custname)).append("</td></tr>")
                                .append("<tr><td>").append(sett.getCompanyNameLabel()).append(":</td><td>").append(escapeHtml(custcompanyname)).append("</td></tr>")
                                .append("<tr><td>").append(AppHelper.translate(sett, "Address")).append(": </td><td>").append(escapeHtml(custaddress)).append("</td> </tr>")
                                .append("<tr><td>").append(sett.getInvoiceLabel()).append(" ID:</td><td>").append(invoicerow.getInt("ID")).append("</td></tr>")
                                .append("     <tr><td>").append(AppHelper.translate(sett, "Date/Time")).append(": </td><td>").append(AppHelper.formatDateValue(sett.timeZoneOffset, sett.getDateFormat(), invoicerow.getString("DateTime"))).append("</td></tr>")
                                .append("<tr><td>").append(AppHelper.translate(sett, "Amount")).append(": </td><td>").append(sett.getCurrencyHtmlEntity()).append(" ").append(AppHelper.formatAmount(invoicerow.getRoundedDouble("Amount"), 2)).append("</td></tr>")
                                .append("<tr><td>").append(AppHelper.translate(sett, "Notes/Remarks")).append(": </td><td>").append(escapeHtml(invoicerow.getString("Notes"))).append("</td></tr>")
                                .append("</tbody>").append("</table>")
//table start

                                .append("<h3 class=\"underline\">").append(sett.getServiceLabel()).append("(s) Rendered</h3>")
                                .append("<form  method=\"post\"  action=\"Sales_ServiceParticipantsRegister.jsp\" rpMode=\"5\" target=\"#" + classname).append("responsetarget\">").toString());
                        AppHelper.appendResponseTarget(info, classname, sett);
                        // The column comments give each header's index. The third column holds the
                        // participant selects and the fourth holds the Add link.
                        AppHelper.appendHtml(info, ""
                                + "<table id=\"" + classname + "entrytable\" class=\"table table-condensed table-striped\">"
                                + "<thead>"
                                + "<tr>"
                                + "<th>S/N</th>" //0
                                + "<th>" + sett.getServiceLabel() + " Descripton</th>" //1
                                + "<th>" + AppHelper.translate(sett, "Participants") + "</th>" //2
                                + "<th></th>" //3
                                + "</tr>"
                                + "</thead>"
                                + "<tbody>");
                        // Service items are joined to services only to get each service's display
                        // name.
                        tempStr = "select `servicesitems`.*,`services`.`Name` from `servicesitems`,`services` where `servicesitems`.`ServiceID`=`services`.`ID` and `servicesitems`.`InvoiceID`=" + transID;

                        ResultSetWrapper qryitems = db.query(tempStr);

                        int i = 0;
                        // Each row's third cell gets the classes SID_ and SID_<item ID>. The Add
                        // link passes that cell, found as $(this).parent().prev(), and the item ID
                        // to addParticipant. The preload script below finds the same cell by its
                        // class.
                        while (qryitems.next()) {
                            i += 1;
                            AppHelper.appendHtml(info, "<tr>"
                                    + "<td>" + i + "</td>"
                                    + "<td>" + escapeHtml(qryitems.getString("Name")) +" "+ escapeHtml(qryitems.getString("Note"))+"</td>"
                                    + "<td class='SID_ SID_"+qryitems.getString("ID")+"'>"                                           
                                            + "</td>"
                                    + "<td><a  onclick='"+classname+"addParticipant($(this).parent().prev(),"+qryitems.getString("ID")+",\"\"); return false;'>"+AppHelper.translate(sett, "Add") +"</a></td>"                                                                                                                                   
                                       
                                    + "</tr>");
                        }
                        // The result set is released before qryitems is reused for the staff
                        // query.
                        qryitems.refreshRows();

                        AppHelper.appendHtml(info, "</tbody></table>");
                        // i counts the service items. With none, no hidden fields, submit button
                        // or script are emitted, so the form cannot trigger a save.
                        if(i>0)
                        {
                        //now include the hidden fields and the javascript for adding participants
                        AppHelper.appendHtml(info, "<input  type=\"hidden\" name=\"registerparticipants\" value=\"1\"/>"
                                + "<input  type=\"hidden\" name=\"ID\" value=\"" + transID + "\"/>"
                                + (mode != 0 ? "<input  type=\"hidden\" name=\"edit\" value=\"1\"/>" : "")
                                + "<input class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Participants\"/>"
                                + "<script> "                                        
                                +"var "+classname+"staffdropdown=\"<option value=''></option>");
                        
                        // Active staff, ordered by first name, become option tags inside a
                        // double-quoted JavaScript string. The attributes therefore use single
                        // quotes, and the first option is empty.
                        qryitems =  db.query("select `ID`,`FirstName`,`LastName` from `staff` where `Status`=1 order by `FirstName` asc");
                        while(qryitems.next())
                        {
                            // The staff ID is shown after the name to tell apart staff with the
                            // same name.
                            AppHelper.appendHtml(info, "<option value='"+qryitems.getString("ID")+"'>"+escapeHtml(qryitems.getString("FirstName"))+" "+escapeHtml(qryitems.getString("LastName"))+" - "+qryitems.getString("ID")+"</option>"); 
                            
                        } 
                        qryitems.refreshRows() ;
                        
                        
                        // The first literal closes the dropdown string. addParticipant wraps a
                        // select named SID_<sid>[] in a removable div, so each item's choices post
                        // as one array. When val is not empty, it preselects that staff ID.
                        AppHelper.appendHtml(info, 
                                "\";" //dont forget to close the quote 
                                +"function "+classname+"addParticipant(ele,sid,val)"                                 
                                +"{"                                    
                                +" var txt2=$(\"<div class='closeableele'><select  name='SID_\"+sid+\"[]'>\"+"+classname+"staffdropdown+\"</select> <span title='Remove' onclick='$(this).parent().remove()'>X</span></div>\");"   
                                +"if(val!=''){txt2.children('select').eq(0).val(val);}"
                                +"ele.append(txt2);"                                    
                                +"}\n");
                                // In edit mode, each saved row emits a call that rebuilds its
                                // select in the matching item cell with the saved staff
                                // preselected. These calls run after addParticipant is defined in
                                // the same script block.
                                if(mode!=0) //check if editing and get past data
                                    {
                                        qryitems =  db.query("select * from `serviceparticipants` where `InvoiceID`="+transID);
                                        while(qryitems.next())
                                        {
                                              // SID here is the servicesitems ID, matching the
                                              // cell classes written above.
                                              AppHelper.appendHtml(info, "" + classname + "addParticipant($('#" + classname+ "entrytable td.SID_"+qryitems.getString("SID") + "').eq(0)," + qryitems.getString("SID") + ",'" + qryitems.getString("StaffID") + "');\n"); 
                                        }
                                        qryitems.refreshRows();
                                    }
                                
        // The script is closed here for both modes. The style keeps each participant box inline
        // and pads the participant cells.
        AppHelper.appendHtml(info, "</script>"
                                + "<style> div.closeableele "
                                                    + "{ border:1px dotted; margin:5px;padding:5px; display:inline;} "
                                                    + "div.closeableele select "
                                                            + "{ width:100px; margin:0;padding:0;border:0;} "
                                                    + "div.closeableele span{ "
                                                            + " cursor:pointer; } "
                                                    + "td.SID_"+"{padding:10px;}</style>");
                                        
  }
                        else
                        {
                            // The form still opens and closes around this message.
                            AppHelper.appendHtml(info,"The "+sett.getInvoiceLabel()+" has no rendered "+sett.getServiceLabel()+" in it");                            
                        }
                        // The form is closed in both cases of i.
                        AppHelper.appendHtml(info, "</form>");

                    } else {
                        // The ID prompt posts back to this page, where the entered ID takes the
                        // transID > 0 path.
                        AppHelper.appendHtml(info, "<hr class=\"clear mtb10\"/>"
                                + "<form  method=\"post\"  action=\"Sales_ServiceParticipantsRegister.jsp\" targetcontainer=\"1\" >"
                                + "<p> " + sett.getInvoiceLabel() + "-ID:<input  type=\"text\" class=\"numeric\" name=\"ID\" value=\"\"/>"
                                + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Open Form\"/>"
                                + "</p>"
                                + "</form>"
                        );
                    }
                } catch (SQLException ex) {
                    // SQL failures are logged together with the last query text and this servlet's
                    // name.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, sett, getServletInfo());
                } catch (Exception ex) {
                    // Other failures surface as their message in the page footer.
                    sett.setFooterBuffer(ex.getMessage());
                }
                break;
            case 4:
            case 5:
                try {                                        
                    // A save only happens when an invoice was loaded and registerparticipants was
                    // posted. Otherwise the branch just sends the reply.
                    final String cmd = AppHelper.getParamValue(request, "registerparticipants");
                    if (transID > 0 && AppHelper.isNotBlank(cmd))  {                                             
                        
                         // The submission is recorded before the transaction begins.
                         AppHelper.recordFormSubmission(request, db, sett);
                        // The delete, the inserts and the SRPartReg update all share this
                        // transaction and are committed together below.
                        db.beginTransaction();
                        ResultSetWrapper qryitems;
                        //delete past if editing 
                        if (mode != 0) {
                            // In edit mode the old rows are removed first, so the inserts replace
                            // them instead of adding duplicates. mode comes from the invoice check
                            // above, not from the posted edit field.
                            db.executeUpdate("delete from `serviceparticipants` where `InvoiceID`=" + transID);                            
                        }
                        //read all items on this invoice and obtain any participants submitted 
                        qryitems =  db.query("select * from `servicesitems` where `InvoiceID`="+transID);
                        // Parameters are looked up per item on the invoice, so posted names for
                        // items not on this invoice are ignored.
                        while(qryitems.next())
                        {
                            //now read the submitted SID_<item id>[] values
                            final String[] participants=AppHelper.getParamValues(request, "SID_"+qryitems.getString("ID")+"[]");                                                                                   
                            if(participants!=null && participants.length>0)
                            {
                                   final String sid=qryitems.getString("ID");
                                   //eliminate duplicates and skip non-numeric staff ids
                                   Map mymap=new HashMap();
                                   // Map keys remove duplicates. For example, ["4", "", "4", "7"]
                                   // yields {4, 7}.
                                   for(int k=0;k<participants.length;++k)
                                   { 
                                       // The empty first option posts an empty string, which is
                                       // skipped.
                                       if(participants[k].isEmpty()) continue;
                                       // Only all-digit values are kept before they are
                                       // concatenated into the insert.
                                       if(!participants[k].matches("\\d+")) continue;
                                       mymap.put(participants[k],participants[k]);                                       
                                   }
                                   // Each inserted row stores the number of distinct staff on its
                                   // item. In the example above, both rows store 2.
                                   final int mymapsize=mymap.size();
                                   
                                   // One insert is made per distinct staff ID, in HashMap order.
                                   // The lambda reads the item ID from qryitems' current row.
                                   mymap.forEach((key, value) -> {
                                    try {
                                        if (false) throw new SQLException();
                                         db.executeUpdate("insert into `serviceparticipants` set `ID`=null,`InvoiceID`=" + transID
                                                 + ",`SID`="+qryitems.getString("ID")
                                                 + ",`StaffID`=" + key.toString()
                                                 + ",`Participants`=" + mymapsize
                                         );
                                         
                                    } catch (SQLException ex) {}
                                });
                                    
                            }
                        }
                        // This runs after every item has been processed; the invoice is then
                        // flagged with SRPartReg = 1, which turns the next visit into an edit.
                        qryitems.refreshRows();
                        //update 
                        db.executeUpdate("update `invoice` set `SRPartReg`=1 where `ID`="+transID);
                        // When commitSafely reports failure, the thrown ConnectionException
                        // carries the database errors to the footer through the generic catch.
                        AppHelper.commitTransaction(request, db, sett);  
                        if (db.commitSafely()) {                            
                            AppHelper.logActivity(request, sett, db, AppHelper.translateWord(sett, "Registered") + " " 
                                    + AppHelper.translateWord(sett, "rendered") + " " 
                                    + AppHelper.translateWord(sett, sett.getServiceLabel()) + " " 
                                    + AppHelper.translateWord(sett, "participants") + " " 
                                    + AppHelper.translateWord(sett, "for")+" " 
                                    + AppHelper.translateWord(sett, sett.getInvoiceLabel()) + ":" + transID
                            );
                            // The header message confirms the save to the user, while logActivity
                            // records it with translated words.
                            sett.setHeaderBuffer("Rendered " + sett.getServiceLabel() + " participants for " + sett.getInvoiceLabel() + ":" + transID + " saved");
                        } else {
                            throw new ConnectionException(db.getLastErrors());
                        }  
                    }
                    
                } catch (SQLException ex) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, sett, getServletInfo());
                } catch (Exception ex) {
                    sett.setFooterBuffer(ex.getMessage());
                }
                // The reply is appended whether the save succeeded, failed or was skipped.
                AppHelper.appendReply(info, sett, null);
                break;
        }
        // The page title is built from translated words and the service label, and rpMode is
        // passed on to writeOutput.
        AppHelper.writeOutput(request, response, db, sett, AppHelper.translate(sett, "Register Rendered") + " " + AppHelper.translate(sett,sett.getServiceLabel()) + " "+AppHelper.translate(sett,"Participants"), info, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also what the SQL error logging above reports.
        return "Sales_ServiceParticipantsRegister";
    }

    // Null comes back as null. The other characters are copied unchanged, except the five special
    // ones. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;, which fits both element text
    // and quoted attributes.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
