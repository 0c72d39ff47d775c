/*
 * Builds the hotel room status page. After the session and module checks, any rpMode other than 4
 * or 5 queries rooms whose Status is 1, joined with their room type, that type's service price and
 * the current customer. It renders one coloured tile per room, and each tile's footer action
 * depends on UsageStatus and on permission 261. Below the tiles it appends four hidden popups and
 * an inline script whose handlers fill those popups from tile arguments, post action codes to
 * Hotel_Room_Check.jsp or load a ledger from Cust_Ledger.jsp. Markup and script find each other
 * only through element ids prefixed with the script name, and checkout keeps the chosen room in
 * shared script fields between two handlers.
 */
package app.hotel;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path map to this same servlet.
 */
@WebServlet(name = "Hotel_Room_Status", urlPatterns = {"/Hotel_Room_Status", "/Hotel_Room_Status.jsp"})
public class  HotelRoomStatusServlet extends BaseServlet {

    // Builds the whole page into one StringBuilder and hands it to writeOutput at the end. The
    // switch only decides whether any view HTML is built, so modes 4 and 5 still pass through the
    // same session checks and the same output call, with an empty body.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session) {
        // Comes first so the session is checked before any database query or markup is built.
        AppHelper.checkSession(request, response, session, dbConnector);//ensure we have a user signed in

        // Checks module code "259" for the page as a whole. The finer permissions 261 and 13 used
        // further down are tested separately with session.isAccessAllowed and only decide which
        // controls are emitted.
        AppHelper.checkModuleAccess(request, session, dbConnector, "259", true);

        // Prefixes every element id and the pU.ps namespace of the generated JavaScript. Markup
        // and script must both be built from this same value, or the handlers will not find their
        // fields.
        String scriptName = AppHelper.getScriptName(request);
        // Stays empty unless multi-location mode sets it, and an empty value adds no location
        // condition to the query.
        String locationFilter = "";//only for multi location mode
        //prebuild response
        StringBuilder html = new StringBuilder();
        String tmpStr = "";

        // Selects the output mode: 4 and 5 skip the view entirely, and every other value renders
        // the board.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {

            // these modes produce no view output
            case 4:
            // Modes 4 and 5 build nothing, so writeOutput below receives an empty body.
            case 5:

                break;
            // View mode builds the tiles, then the popups, then the script, all into html in that
            // order.
            default: /* VIEW */
                
                   // The check-out-all link is emitted only with permission 261. Its onclick
                   // passes just the element, so checkoutall's roomcode and cid parameters are
                   // undefined when it is called from here.
                   AppHelper.appendHtml(html, 
                           ""+(session.isAccessAllowed(261)?
                         "<p class=\"left\">"
                          +"  <a    onclick=\"pU.ps." + scriptName
                          + ".checkoutall(this)\" ><i class=\"taskicon fa fa-cog\"/> "+AppHelper.translate(session, "Check-Out All Rooms")+"</a>        </p> ":""));
                
                
                // Location filtering applies only in multi-office mode, and "-1" is handed to
                // locationFilterValue as its default.
                if (session.isMultiOfficeLocation()) {

                    locationFilter = AppHelper.locationFilterValue(request, session, dbConnector, "-1");

                }

                // The implicit joins keep a room only if its Status is 1 and its type, that type's
                // service and its CurrentCustomerID all have matching rows. DaysStayed counts
                // whole days from CurrentCheckinDate to today's UTC date, so a check-in three days
                // ago gives 3. CustomerNameShort is the company name when non-empty, otherwise
                // Title, FirstName and LastName joined, trimmed and cut to 20 characters. A NULL
                // FirstName drops both the name and its leading space, because CONCAT with NULL
                // yields NULL and IFNULL turns that into an empty string.
                String qry = "SELECT `ht_rooms`.*,`ht_room_type`.*,"
                        + "DATEDIFF(UTC_DATE(),`CurrentCheckinDate`) as `DaysStayed` ,`services`.`Price` ,LEFT(IF(LENGTH(`customers`.`CompanyName`)>0,`customers`.`CompanyName`,trim(concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))),20) as `CustomerNameShort` "
                        + "FROM `ht_rooms`,`ht_room_type`,`services`,`customers` "
                        + "where "
                        + "`ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN` and "
                        + "`ht_rooms`.`Status`=1 and `ht_room_type`.`ServiceID`=`services`.`ID` "
                        + "and `ht_rooms`.`CurrentCustomerID`=`customers`.`ID`";
                // Only a non-blank filter adds the LocationID condition. The value is embedded as
                // a quoted literal after its backslashes and single quotes are doubled, so O'Hare
                // becomes 'O''Hare'.
                if (AppHelper.isNotBlank(locationFilter)) {

                    // escape the value before embedding it in the SQL literal
                    qry += " and   `ht_room_type`.`LocationID` = '" + locationFilter.replace("\\", "\\\\").replace("'", "''") + "' ";

                }

                // Runs the query once, and the loop below walks its rows forward.
                ResultSetWrapper rs = dbConnector.query(qry);

                int row_count = 0;

                // The responsetarget div receives the raw replies of the AJAX handlers, which then
                // search it for a reply element. The roomstatusdiv opened here is closed by the
                // first string of the style block below.
                AppHelper.appendHtml(html, "<div id=\"" + scriptName + "responsetarget\" ></div>"
                        + "<div  class=\"roomstatusdiv \">"
                );

                // Each row becomes one tile. An empty result leaves the container empty, but the
                // popups and script are still emitted.
                while (rs.next()) {
                    row_count++;

                    // UsageStatus picks the colour: 3 gives bg_toclean, 2 gives bg_inuse and
                    // anything else bg_avail. With permission 261 the footer follows the same
                    // split: 3 shows Cleaned, 2 shows the guest with a hover menu, and others show
                    // Check-In; without that permission there is no footer. When DaysStayed is at
                    // least Nights the footer turns reddish and Extend Stay is offered, so Nights
                    // 3 with DaysStayed 3 shows it and DaysStayed 2 does not. Displayed text goes
                    // through escapeHtml, and onclick arguments go through escapeJsArg.
                    AppHelper.appendHtml(html, "<div class='col-xs-6 col-sm-3  col-md-2 hotelroomdiv'>"
                            + "<div class='small-box " + (rs.getInt("UsageStatus") == 3 ? "bg_toclean" : (rs.getInt("UsageStatus") == 2 ? "bg_inuse" : "bg_avail")) + "'>"
                            + "<div class='inner'>"
                            + "<h3>" + escapeHtml(rs.getString("RoomCode")) + "</h3>"
                            + "<p>" + escapeHtml(rs.getString("Name")) + "</p>"
                            + "<p class='roomprice'>" + AppHelper.formatAmount(rs.getRoundedDouble("Price"), session.getCurrencyHtmlEntity()) + "</p>"
                            + "</div>"
                            + (session.isAccessAllowed(261)?
                                    (rs.getInt("UsageStatus") == 3
                                    ? "<a class=\"small-box-footer\" onclick=\"pU.ps." + scriptName + ".domarkascleand(this,'" + escapeJsArg(rs.getString("RoomCode")) + "')\" >Cleaned<i class=\"fa fa-cog\"></i></a>"
                                    : (rs.getInt("UsageStatus") == 2
                                            ? "<div class=\"small-box-footer \" style='text-align: left; "+(rs.getInt("DaysStayed")>=rs.getInt("Nights")?"background-color: #caacac;":"")+"'>"
                                            + "<span>" + escapeHtml(rs.getString("CurrentCustomerID")) + " / " + escapeHtml(rs.getString("CustomerNameShort")) + "</span>"                                            
                                            + "<span class='HasSubMenu' >"
                                            + "<i class=\"fa fa-arrow-circle-left\"></i>"
                                            + "<ul>"                        
                                            + "<li><a onclick=\"pU.ps." + scriptName + ".changeRoom(this,'" + escapeJsArg(rs.getString("RoomCode")) + "','" + escapeJsArg(rs.getString("CurrentCustomerID")) + "','" + escapeJsArg(rs.getString("CustomerNameShort")) + "','" + escapeJsArg(rs.getString("CurrentCheckinDate")) + "')\" >Change Room</a></li>"
                                            + (rs.getInt("DaysStayed")>=rs.getInt("Nights")?"<li><a onclick=\"pU.ps." + scriptName + ".extendStay(this,'" + escapeJsArg(rs.getString("RoomCode")) + "','" + escapeJsArg(rs.getString("CurrentCustomerID")) + "','" + escapeJsArg(rs.getString("CustomerNameShort")) + "','" + escapeJsArg(rs.getString("CurrentCheckinDate")) + "','" + escapeJsArg(rs.getString("DaysStayed")) + "','"+rs.getInt("Nights")+"')\" >Extend Stay</a></li>":"")
                                            + "<li><a onclick=\"pU.ps." + scriptName + ".beforecheckout(this,'" + escapeJsArg(rs.getString("RoomCode")) + "','" + escapeJsArg(rs.getString("CurrentCustomerID")) + "','" + escapeJsArg(rs.getString("CurrentCheckinDate")) + "','" + escapeJsArg(rs.getString("DaysStayed")) + "','"+rs.getInt("Nights")+"')\" >Check Out</a></li>"                                    
                                            + "</ul>"
                                            + "</span>"
                                            + "</div>"
                                            : "<a class=\"small-box-footer\" onclick=\"pU.ps." + scriptName + ".startCheckIn(this,'" + escapeJsArg(rs.getString("RoomCode")) + "')\" >"
                                            + "Check-In <i class=\"fa fa-arrow-circle-right\"></i></a>"))
                                    :"")
                            + "</div>"
                            + "</div>");

                }

                rs.refreshRows();

                // Closes the tile container, then inlines the styles: the three status colours,
                // the price pinned to the tile's top-right corner, and the submenu hidden until
                // its span is hovered. It also styles hotelpop, which keeps every popup hidden
                // until a handler shows it. The change-room popup starts here, and its h3 id is
                // how changeRoom locates and shows it.
                AppHelper.appendHtml(html, "</div><style>.hotelroomdiv{min-width: 270px;}.bg_inuse{background-color: #46a459;}.bg_avail{background-color: #d5cfb5;}.bg_toclean{background-color: #eca3a3;}.roomprice{position: absolute;\n"
                        + "right: 5px;\n"
                        + "top: 5px;}"
                        
                        + "span.HasSubMenu {\n"
                        + "\tfloat: right;\n"
                        + "min-width: 50px;\n"
                        + "text-align: right;\n"
                        + "padding-right: 5px;\t}"
                        + "span.HasSubMenu ul {\n"
                        + "\tposition: absolute;\n"
                        + "\tbottom:13px;\n"
                        + "\tright:0px; /* IE */\t\t\t\n"
                        + "\tdisplay: none;\n"
                        + "\tfloat:right;\n"
                        + "   padding-left: 0;\n"
                        + "background-color: #327941; text-align: right;\t}"
                        + "span.HasSubMenu:hover ul {\n"
                        + "\tdisplay: block;\n"
                        + "\tz-index:20;\n"
                        + "\t\n"
                        + "}"
                        + "span.HasSubMenu li {\n"
                        + "    position: relative; padding: 2px 2px;\n"
                        + "    list-style: none;\n"
                        + "}"
                        + "span.HasSubMenu li a {\n"
                        + "    color: #fff; }span.HasSubMenu li a:hover {\n"
                        + "    color: #b5cebb; }"
                        
                        + "div.hotelpop  {\n"
                        + "border-top: 3px solid #d2d6de;box-shadow: 0px 5px 5px 5px #ccc;\n"
                        + "background-color: #fafafa;padding:10px;display:none;}"
                        
                        + "</style>"
                        + "<div  class='hotelpop' ><h3 id=\"" + scriptName + "changeroomh3\" style='margin-top: 5px;'>Change "+session.getCustomerLabel()+" Hotel-Room</h3>"
                        + "<div class='form-horizontal'>");
                // CCDate and CCustomerID carry prefixed ids. changeRoom fills them from the tile,
                // and changeRoom_ posts them.
                AppHelper.appendFormField(html, session, "CCDate", "1", new String[]{"id", scriptName + "CCDate"});
                AppHelper.appendFormField(html, session, "CCustomerID", "1", new String[]{"id", scriptName + "CCustomerID"});
                AppHelper.appendReadOnlyTextInputWithId(html, session, "CCustomerInfo", "1", session.getCustomerLabel(), scriptName + "CCustomerInfo");
                AppHelper.appendReadOnlyTextInputWithId(html, session, "CurrentRoom", "1", "Current Room", scriptName + "CurrentRoom");

                // The new room comes from the hotelroompicker popup. The submit handlers call
                // pU.refreshPop on that picker after a successful change, check-in or checkout.
                AppHelper.writeRequiredPopupPicker(html, session, "hotelroompicker", "NewRoomCode", AppHelper.translate(session, "New Room"), new String[]{"id", scriptName + "NewRoomCode"});
               
                        
                // Close hides the popup by walking two parents up from the button to the hotelpop
                // div. Change calls changeRoom_ and then hides the popup the same way, before the
                // AJAX reply arrives. The extend-stay popup begins after it.
                AppHelper.appendHtml(html, "</div>"
                        + "<div ><button class='btn btn-default' onclick='$(this).parent().parent().hide();return false;' >Close</button>"
                          + "<button class='btn btn-primary pull-right' onclick='pU.ps." + scriptName + ".changeRoom_();$(this).parent().parent().hide();return false;' >Change</button>"
                        + "</div>"
                        + "</div>"
                        
                       
                        + "<div  class='hotelpop' >"
                        + "<h3 id=\"" + scriptName + "extendstayh3\" style='margin-top: 5px;'>Extend Customer Stay</h3>"
                        + "<div class='form-horizontal'>");
                // These fields show what extendStay copied from the tile, and only the extra
                // nights and the invoice number are typed by the user.
                AppHelper.appendFormField(html, session, "ECustomerID", "1", new String[]{"id", scriptName + "ECustomerID"});
                AppHelper.appendReadOnlyTextInputWithId(html, session, "ECustomerInfo", "1", session.getCustomerLabel(), scriptName + "ECustomerInfo");
                AppHelper.appendReadOnlyTextInputWithId(html, session, "ECurrentRoom", "1", "Current Room", scriptName + "ECurrentRoom");
                AppHelper.appendReadOnlyTextInputWithId(html, session, "ECDate", "1", "Checking Date", scriptName + "ECDate");
                AppHelper.appendReadOnlyTextInputWithId(html, session, "ENights", "1", "Nights Stayed", scriptName + "ENights");
                // extendStay_ sends this field's value under the name Nights together with action
                // 5.
                AppHelper.appendTextInputWithId(html, session, "NENights", "1", "Extra Nights to stay", scriptName + "NENights");
                AppHelper.appendHtml(html, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(session, "Specify the ") + " " + AppHelper.translate(session, session.getInvoiceLabel()) + " Number for this transaction." + " </p>"
                        + "</div>");
                
                // getcustomerinvoices2 loads the customer's recent invoices into this div when the
                // extend popup opens.
                AppHelper.appendHtml(html, "<div id=\"" + scriptName + "unpaidinvoices2\"></div>");
                
                // Shares the field name InvoiceID with the check-in popup, so the script reads it
                // by its distinct id EInvoiceID instead of by name.
                AppHelper.appendTextInputWithId(html, session, "InvoiceID", "0", AppHelper.translate(session, session.getInvoiceLabel()) + " No",scriptName+"EInvoiceID");
                                                                                                           
                        
                AppHelper.appendHtml(html, "</div>"
                        + "<div ><button class='btn btn-default' onclick='$(this).parent().parent().hide();return false;' >Close</button>"
                          + "<button class='btn btn-primary pull-right' onclick='pU.ps." + scriptName + ".extendStay_();$(this).parent().parent().hide();return false;' >Extend Stay</button>"
                        + "</div>"
                        + "</div>"
                        + "<div  class='hotelpop' >"
                        + "<h3 id=\"" + scriptName + "checkinh3\" style='margin-top: 5px;'>Check-In to ROOM</h3>"
                        + "<div class='form-horizontal'>");

                // Holds the room code set by startCheckIn, and startCheckIn_ posts it as RoomCode.
                AppHelper.appendFormField(html, session, "RoomCode", "1", new String[]{"id", scriptName + "RoomCode"});
                // The picker's callback is wired only with permission 13. Without it, choosing a
                // customer does not load unpaid invoices into the check-in popup.
                AppHelper.writeCustomerPickerWithCallback(html, session,dbConnector, scriptName, false, true,session.isAccessAllowed(13)? " pU.ps." + scriptName + ".getcustomerinvoices()":"");
                AppHelper.appendTextInputWithId(html, session, "Nights", "1", "Nights to stay", scriptName + "Nights");

                AppHelper.appendHtml(html, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(session, "Specify the ") + " " + AppHelper.translate(session, session.getInvoiceLabel()) + " Number for this transaction." + " </p>"
                        + "</div>");
                AppHelper.appendHtml(html, "<div id=\"" + scriptName + "unpaidinvoices\"></div>");
                // Uses the id suffix InvoiceID, while the extend-stay field of the same name uses
                // EInvoiceID.
                AppHelper.appendTextInputWithId(html, session, "InvoiceID", "0", AppHelper.translate(session, session.getInvoiceLabel()) + " No", scriptName + "InvoiceID");
                // Closes the check-in popup and adds the ledger popup, whose content div is filled
                // by beforecheckout. Its Proceed button calls docheckout_, which relies on the
                // room and customer stored when that ledger was opened.
                AppHelper.appendHtml(html, "</div>"
                        + "<div ><button class='btn btn-default' onclick='$(this).parent().parent().hide();return false;' >Close</button>"
                          + "<button class='btn btn-primary pull-right' onclick='pU.ps." + scriptName + ".startCheckIn_();$(this).parent().parent().hide();return false;' >Check-In</button>"
                        + "</div>"
                        + "</div>"
                        + "<div  class='hotelpop' >"
                        + "<h3 id=\"" + scriptName + "cledgerh3\" style='margin-top: 5px;'>" + session.getCustomerLabel() + " Ledger</h3>"
                        + "<div id=\"" + scriptName + "cledgerdivcontent\" ></div>"
                        + "<div >"
                        + "<button class='btn btn-default' onclick='$(this).parent().parent().hide();return false;' >Close</button>"
                        + "<button class='btn btn-primary pull-right' onclick='pU.ps." + scriptName + ".docheckout_();$(this).parent().parent().hide();return false;' >Proceed to Check-Out</button>"
                        + "</div>"
                        + "</div>"
                        + "");


                // The script is built separately and appended to html only once its last handler
                // has been closed.
                StringBuilder script_1 = new StringBuilder();
                script_1.append("<script type=\"text/javascript\">");
                // Creates the shared customer picker only when pU does not already hold one.
                script_1.append("if(!pU[\"customerpicker\"]) "
                        + "       {"
                        + "        pU.create_customerpicker();\n"
                        + "        }");

                 // Loads unpaid invoices for the customer id chosen in the check-in popup, then
                 // re-shows that popup on top.
                 script_1.append("\t  pU.ps.").append(scriptName).append(".getcustomerinvoices=function()\n"
                    + "{\n"
                    + " $('#").append(scriptName).append("unpaidinvoices').load('Sales_InvoiceViewRecentByCustomer.jsp?CustomerID='+$$$('").append(scriptName).append("CustomerID'));"
                        + "setabspositionshowtopmost($('#").append(scriptName).append("checkinh3').parent());"
                    + "};");
                 
                 
                // startCheckIn titles the check-in popup with the clicked room, stores the room
                // code and clears invoices left from an earlier customer before showing the popup.
                // startCheckIn_ posts action 0 with room, nights, invoice and customer to
                // Hotel_Room_Check.jsp. Each submit handler writes the reply into responsetarget
                // and reads its reply element's status attribute, converted with *1. On status 1
                // it shows msg and reloads; any other status shows error, and the error callback
                // does nothing.
                script_1.append("pU.ps.").append(scriptName).append(".startCheckIn=function(active_element,roomcode)\n"
                    + "{\n"
                        + "$('#").append(scriptName).append("checkinh3').html('Check-In to: '+roomcode); "
                        + "$('#").append(scriptName).append("RoomCode').val(roomcode); "
                    + "$('#").append(scriptName).append("unpaidinvoices').empty();"
                        + "setabspositionshowtopmost($('#").append(scriptName).append("checkinh3').parent());"
                    + "};\n"
                        
                    + "pU.ps.").append(scriptName).append(".startCheckIn_=function()\n"
                    + "{\n"
                    + "\tpU.AjaxData('Hotel_Room_Check.jsp'").append(",{")
                    .append("rpMode:4,\n")
                    .append("_noUI:1,\n")
                    .append("action:0,\n")
                    .append("RoomCode:$$$('").append(scriptName).append("RoomCode'),\n")
                    .append("Nights:$$$('").append(scriptName).append("Nights'),")
                    .append("InvoiceID:$$$('").append(scriptName).append("InvoiceID'),")
                    .append("CustomerID:$$$('").append(scriptName).append("CustomerID')")
                    .append("}")
                    .append("\t\t  ,function(data)\n")
                    .append("\t\t  {\n")
                    .append("                  var target=$('#").append(scriptName).append("responsetarget');")
                     .append("                  target.html(data);")
                    .append("                  pU.handleFormResponseCode(4,null,target);")
                    .append("                    var reply=target.find('reply');")
                    .append("                    var status=reply.attr('status')*1;")
                    .append("                    if(status==1)")
                    .append("                    {")
                     .append("pU.alert(reply.attr('msg'));")
                    .append("pU.reloadMDI($('#").append(scriptName).append("checkinh3'));")
                    .append("pU.refreshPop('hotelroompicker');")
                    .append("                    } ")
                    .append(" else pU.alert(reply.attr('error'));")
                    .append("\t\t  }\n"
                           + "           ,function(errorThrown ) {\n"
                           + "  }\n"
                           + ");\n"
                        + "};\n");
                 
                 // extend stay
                 
                 script_1.append("\t  pU.ps.").append(scriptName).append(".getcustomerinvoices2=function()\n"
                    + "{\n"
                    + " $('#").append(scriptName).append("unpaidinvoices2').load('Sales_InvoiceViewRecentByCustomer.jsp?CustomerID='+$$$('").append(scriptName).append("ECustomerID'));"
                        + "setabspositionshowtopmost($('#").append(scriptName).append("extendstayh3').parent());"
                    + "};");
                 
                 
                 
                 // extendStay copies room, customer id and name, check-in date and days stayed
                 // from the tile into the extend popup, loads that customer's invoices and shows
                 // the popup. extendStay_ posts action 5 and on success reloads without refreshing
                 // the room picker. The append after it defines changeRoom, which fills the
                 // change-room popup, and changeRoom_, which posts action 4 with the current room,
                 // NewRoomCode, CCDate and customer and refreshes the picker on success.
                 script_1.append("pU.ps.").append(scriptName).append(".extendStay=function(active_element,roomcode,cid,cname,cdate,daysstayed,nightsbilled)\n"
                    + "{\n"
                        + "$('#").append(scriptName).append("ECurrentRoom').val(roomcode); "
                        + "$('#").append(scriptName).append("ECustomerID').val(cid); "
                        + "$('#").append(scriptName).append("ECustomerInfo').val(cid+' / '+cname); "
                        + "$('#").append(scriptName).append("ECDate').val(cdate); "
                    + "$('#").append(scriptName).append("ENights').val(daysstayed); "
                        + "pU.ps.").append(scriptName).append(".getcustomerinvoices2(); "
                        + "setabspositionshowtopmost($('#").append(scriptName).append("extendstayh3').parent());"
                    + "};\n"
                        
                    + "pU.ps.").append(scriptName).append(".extendStay_=function()\n"
                    + "{\n"
                    + "\tpU.AjaxData('Hotel_Room_Check.jsp'").append(",{")
                    .append("rpMode:4,\n")
                    .append("_noUI:1,\n")
                    .append("action:5,\n")
                    .append("RoomCode:$$$('").append(scriptName).append("ECurrentRoom'),\n")
                    .append("Nights:$$$('").append(scriptName).append("NENights'),")
                    .append("InvoiceID:$$$('").append(scriptName).append("EInvoiceID'),")
                    .append("CustomerID:$$$('").append(scriptName).append("ECustomerID')")
                    .append("}")
                    .append("\t\t  ,function(data)\n")
                    .append("\t\t  {\n")
                    .append("                  var target=$('#").append(scriptName).append("responsetarget');")
                     .append("                  target.html(data);")
                    .append("                  pU.handleFormResponseCode(4,null,target);")
                    .append("                    var reply=target.find('reply');")
                    .append("                    var status=reply.attr('status')*1;")
                    .append("                    if(status==1)")
                    .append("                    {")
                     .append("pU.alert(reply.attr('msg'));")
                    .append("pU.reloadMDI($('#").append(scriptName).append("checkinh3'));")
                    .append("                    } ")
                    .append(" else pU.alert(reply.attr('error'));")
                    .append("\t\t  }\n"
                           + "           ,function(errorThrown ) {\n"
                           + "  }\n"
                           + ");\n"
                        + "};\n");
                 
                 
                 //change room
                 
                 
                 script_1.append("pU.ps.").append(scriptName).append(".changeRoom=function(active_element,roomcode,cid,cname,cdate)\n"
                    + "{\n"
                        + "$('#").append(scriptName).append("CurrentRoom').val(roomcode); "
                        + "$('#").append(scriptName).append("CCustomerID').val(cid); "
                        + "$('#").append(scriptName).append("CCustomerInfo').val(cid+' / '+cname); "
                        + "$('#").append(scriptName).append("CCDate').val(cdate); "
                        + "setabspositionshowtopmost($('#").append(scriptName).append("changeroomh3').parent());"
                    + "};\n"
                        
                    + "pU.ps.").append(scriptName).append(".changeRoom_=function()\n"
                    + "{\n"
                    + "\tpU.AjaxData('Hotel_Room_Check.jsp'").append(",{")
                    .append("rpMode:4,\n")
                    .append("_noUI:1,\n")
                    .append("action:4,\n")
                    .append("RoomCode:$$$('").append(scriptName).append("CurrentRoom'),\n")
                    .append("NewRoomCode:$$$('").append(scriptName).append("NewRoomCode'),")
                    .append("CCDate:$$$('").append(scriptName).append("CCDate'),")
                    .append("CustomerID:$$$('").append(scriptName).append("CCustomerID')")
                    .append("}")
                    .append("\t\t  ,function(data)\n")
                    .append("\t\t  {\n")
                    .append("                  var target=$('#").append(scriptName).append("responsetarget');")
                     .append("                  target.html(data);")
                    .append("                  pU.handleFormResponseCode(4,null,target);")
                    .append("                    var reply=target.find('reply');")
                    .append("                    var status=reply.attr('status')*1;")
                    .append("                    if(status==1)")
                    .append("                    {")
                     .append("pU.alert(reply.attr('msg'));")
                    .append("pU.reloadMDI($('#").append(scriptName).append("changeroomh3'));")
                    .append("pU.refreshPop('hotelroompicker');")
                    .append("                    } ")
                    .append(" else pU.alert(reply.attr('error'));")
                    .append("\t\t  }\n"
                           + "           ,function(errorThrown ) {\n"
                           + "  }\n"
                           + ");\n"
                        + "};\n");
                 
                 
                 
                 // c_ae, c_rc and c_cid start null and are set by beforecheckout, which also
                 // titles the ledger popup and shows a loading placeholder. It then fetches the
                 // customer's ledger from Cust_Ledger.jsp starting at the check-in date.
                 // docheckout_ reads those three fields, so the ledger must be opened before
                 // Proceed is pressed; docheckout then confirms and posts action 1. checkoutall
                 // posts action 2 and domarkascleand posts action 3, each after a confirm, and
                 // both reload from the clicked element on success.
                 script_1.append("pU.ps.").append(scriptName).append(".c_ae=null;")
                     
                     .append("pU.ps.").append(scriptName).append(".c_rc=null;")
                     .append("pU.ps.").append(scriptName).append(".c_cid=null;")
                     .append(" pU.ps.").append(scriptName)
                     .append(".beforecheckout=function(active_element,roomcode,cid,cdate,cdays,nightsbilled)\n").append("{\n")
                     .append("pU.ps.").append(scriptName).append(".c_ae=active_element;")
                     .append("pU.ps.").append(scriptName).append(".c_rc=roomcode;")
                     .append("pU.ps.").append(scriptName).append(".c_cid=cid;")
                     .append("$('#").append(scriptName).append("cledgerh3').html('Ledger of ").append(session.getCustomerLabel()).append(" in Room: '+roomcode+'<br/><br/>Check-in-Date: '+cdate+' <span class=\"plr20\"></span>Nights-")
                     .append(session.getInvoiceLabel()).append("ed: '+nightsbilled+' <span class=\"plr20\"></span>Nights-Stayed: '+cdays); ")
                     .append("$('#").append(scriptName).append("cledgerdivcontent').html(pU.loadingHTML);")
                     .append("setabspositionshowtopmost($('#").append(scriptName).append("cledgerh3').parent());")
                     .append("\tpU.AjaxData('Cust_Ledger.jsp'").append(",{")
                     .append("rpMode:1,\n")
                    .append("_noUI:1,\n")
                        .append("showinvoiceitems:1,\n")
                    .append("startDate:cdate,\n")
                    .append("CustomerID:cid")
                    .append("}")
                    .append("\t\t  ,function(data)\n")
                    .append("\t\t  {\n")
                    .append("                  var target=$('#").append(scriptName).append("cledgerdivcontent');")
                     .append("                  target.html(data);")
                     .append("setabspositionshowtopmost(target.parent());")
                    .append("\t\t  }\n"
                           + "           ,function(errorThrown ) {\n"
                           + "  }\n"
                           + ");\n"
                        + "};\n")
                     .append(" pU.ps.").append(scriptName).append(".docheckout_=function(){pU.ps.").append(scriptName).append(".docheckout(pU.ps.").append(scriptName).append(".c_ae,pU.ps.").append(scriptName).append(".c_rc,pU.ps.").append(scriptName).append(".c_cid);};")
                        
                    .append(" pU.ps.").append(scriptName).append(".docheckout=function(active_element,roomcode,cid)\n"
                    + "{\n"
                        + " if(confirm('Are you sure you want to check-out customer:'+cid+' from room:'+roomcode+' '))"
                    + "\tpU.AjaxData('Hotel_Room_Check.jsp'").append(",{")
                    .append("rpMode:4,\n")
                    .append("_noUI:1,\n")
                    .append("action:1,\n")
                    .append("RoomCode:roomcode,\n")
                    .append("CustomerID:cid")
                    .append("}")
                    .append("\t\t  ,function(data)\n")
                    .append("\t\t  {\n")
                    .append("                  var target=$('#").append(scriptName).append("responsetarget');")
                     .append("                  target.html(data);")
                    .append("                  pU.handleFormResponseCode(4,null,target);")
                    .append("                    var reply=target.find('reply');")
                    .append("                    var status=reply.attr('status')*1;")
                    .append("                    if(status==1)")
                    .append("                    {")
                     .append("pU.alert(reply.attr('msg'));")
                    .append("pU.reloadMDI(active_element);")
                    .append("pU.refreshPop('hotelroompicker');")
                    .append("                    }")
                     .append(" else pU.alert(reply.attr('error'));")
                    .append("\t\t  }\n"
                           + "           ,function(errorThrown ) {\n"
                           + "  }\n"
                           + ");\n"
                        + "};\n"
                        
                        
                        + " pU.ps.").append(scriptName).append(".checkoutall=function(active_element,roomcode,cid)\n"
                    + "{\n"
                        + " if(confirm('Are you sure you want to check-out all customers from all rooms '))"
                    + "\tpU.AjaxData('Hotel_Room_Check.jsp'").append(",{")
                    .append("rpMode:4,\n")
                    .append("_noUI:1,\n")
                    .append("action:2,\n")
                    .append("RoomCode:roomcode,\n")
                    .append("CustomerID:cid")
                    .append("}")
                    .append("\t\t  ,function(data)\n")
                    .append("\t\t  {\n")
                    .append("                  var target=$('#").append(scriptName).append("responsetarget');")
                     .append("                  target.html(data);")
                    .append("                  pU.handleFormResponseCode(4,null,target);")
                    .append("                    var reply=target.find('reply');")
                    .append("                    var status=reply.attr('status')*1;")
                    .append("                    if(status==1)")
                    .append("                    {")
                     .append("pU.alert(reply.attr('msg'));")
                    .append("pU.reloadMDI(active_element);")
                    .append("pU.refreshPop('hotelroompicker');")
                    .append("                    }")
                     .append(" else pU.alert(reply.attr('error'));")
                    .append("\t\t  }\n"
                           + "           ,function(errorThrown ) {\n"
                           + "  }\n"
                           + ");\n"
                        + "};\n")
                        
                        .append(" pU.ps.").append(scriptName).append(".domarkascleand=function(active_element,roomcode)\n"
                    + "{\n"
                        + " if(confirm('Are you sure room: '+roomcode+' is cleaned and ready for use'))"
                    + "\tpU.AjaxData('Hotel_Room_Check.jsp'").append(",{")
                    .append("rpMode:4,\n")
                    .append("_noUI:1,\n")
                    .append("action:3,\n")
                    .append("RoomCode:roomcode\n")
                    .append("}")
                    .append("\t\t  ,function(data)\n")
                    .append("\t\t  {\n")
                    .append("                  var target=$('#").append(scriptName).append("responsetarget');")
                     .append("                  target.html(data);")
                    .append("                  pU.handleFormResponseCode(4,null,target);")
                    .append("                    var reply=target.find('reply');")
                    .append("                    var status=reply.attr('status')*1;")
                    .append("                    if(status==1)")
                    .append("                    {")
                     .append("pU.alert(reply.attr('msg'));")
                    .append("pU.reloadMDI(active_element);")
                    .append("pU.refreshPop('hotelroompicker');")
                    .append("                    }");
                
                 
                 // The domarkascleand handler is split across two appends. Its error branch,
                 // callbacks, closing brace and the closing script tag are added here, so both
                 // chains must be edited together or the script will not parse.
                 AppHelper.appendHtml(html,script_1.append(" else pU.alert(reply.attr('error'));")
                    .append("\t\t  }\n"
                           + "           ,function(errorThrown ) {\n"
                           + "  }\n"
                           + ");\n"
                        + "};\n"
                        
                        + "</script> \n").toString());
                        
                        

                // Leaves the switch so the view reaches the shared output call.
                break;
        }

        // Every mode reaches this call. The title is the translated "View " followed by the
        // untranslated "Hotel Room", and rpMode is passed along with the built html.
        AppHelper.writeOutput(request, response, dbConnector, session, AppHelper.translate(session, "View ") + "Hotel Room", html, rpMode,
                false);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Matches the servlet name given in the annotation.
        return "Hotel_Room_Status";
    }

    // Replaces the five HTML-special characters with entities so database text shows as text
    // rather than markup. For example, A&B <x> becomes A&amp;B &lt;x&gt;.
    private static String escapeHtml(String s) {
        // String.valueOf on a null String reference returns "null", so a missing value renders as
        // those four letters instead of throwing.
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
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

    private static String escapeJsArg(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so accented
            // names pass through unchanged.
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.' || c == ',' || c == ':') {
                sb.append(c);
            } else {
                // A char is at most 0xFFFF, so %04x always yields exactly four hex digits. A
                // character outside the Basic Multilingual Plane arrives as two surrogate chars
                // and gets two escapes, which JavaScript joins back into one character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

}
