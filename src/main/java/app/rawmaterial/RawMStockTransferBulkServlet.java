/*
 * Serves a bulk raw-material stock transfer page: a default request renders a form and a client
 * script that builds a cart of stock rows, and a post with rpMode 4 or 5 carries out the transfer.
 * The script's Validate function flattens the cart into ItemsData as newline-separated triples of
 * stock ID, unit multiplier and quantity. The server walks those triples inside one database
 * transaction. For each item it checks the source stock-record, adds to or creates the destination
 * record in stocks_rawm, lowers the source unless approval is requested, and writes a
 * stocktransfer_rawm row. The collected transfer IDs then feed the activity log, a notification
 * and the header message.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

/**
 * Handles bulk raw material stock transfers between warehouses. By default it
 * renders the transfer form with its cart script; modes 4 and 5 process the
 * submitted items, moving the quantities from the source stock-records to the
 * destination stock-records in {@code stocks_rawm} and recording each transfer
 * in {@code stocktransfer_rawm}. When receiver approval is requested the
 * transfer is stored with {@code Recieved = 0} and {@code DateReceived = NULL}.
 */
@WebServlet(name = "RawM_StockTransferBulk", urlPatterns = {"/RawM_StockTransferBulk", "/RawM_StockTransferBulk.jsp"})
public class RawMStockTransferBulkServlet extends BaseServlet {

      // Checks the session and module access, then branches on rpMode: modes 1 to 3 add nothing,
      // modes 4 and 5 process a submitted cart, and any other value renders the form. Every branch
      // that completes ends in writeOutput with mainsb.
      @Override
      public void renderPage(HttpServletRequest req, HttpServletResponse res,DbConnector dbc, SessionSettings appsettings){
String sid;
// Both checks run before the switch, so form rendering and processing are guarded alike.
AppHelper.checkSession(req, res, appsettings, dbc);
        AppHelper.checkModuleAccess(req, appsettings, dbc, "132", true);

	String prevalidator_value="";
	 // sid prefixes every element id and names the pU.ps namespace that holds the client
	 // functions, so the markup and the script below must be built with the same value.
	 sid = AppHelper.getScriptName(req);
         

	StringBuilder mainsb=new StringBuilder();
	// The form's hidden inputs send rpMode 4, which routes the submission into the processing
	// branch.
	int rpMode=AppHelper.getIntParam(req,"rpMode");
	switch(rpMode){
		// These modes leave mainsb empty, but writeOutput still runs with the given rpMode.
		case 1:
		case 2:
		case 3:
		{
                  break;
		}
		case 4://process action
		case 5:
		{
                  // sb0 collects the reply body, which is appended to mainsb whether processing
                  // succeeds or fails.
                  StringBuilder sb0=new StringBuilder();

                  try{
                    // The request is recorded before any validation, so rejected submissions are
                    // recorded too.
                    AppHelper.recordRequest(req, dbc, appsettings);
                    String DateTransfered=AppHelper.getRequestDate(req,appsettings,"DateTransfered");
                    int WareHouseID=AppHelper.getIntField(req,"WareHouseID");
                    int DestWareHouseID=AppHelper.getIntField(req,"DestWareHouseID");
                    // These checks throw before beginTransaction, so a rejected header writes
                    // nothing. The generic catch below turns the message into the footer and dbc
                    // error text.
                    if(AppHelper.isBlankText(DateTransfered)) throw new ConnectionException("Date Transfered not provided");
                    if(AppHelper.isEmptyId(DestWareHouseID))throw new ConnectionException("Source "+appsettings.getWarehouseLabel()+" not Selected");
                    if(DestWareHouseID==WareHouseID)throw new ConnectionException(AppHelper.translate(appsettings, "Source and Destination")+" "+AppHelper.translate(appsettings, appsettings.getWarehouseLabel())+" "+AppHelper.translate(appsettings, "are the same"));
                    // Without permission 100, the destination warehouse's LocationID must equal
                    // the user's location, or the whole submission is rejected.
                    if(!appsettings.hasPermission(100)){
                      //the destination warehouse must be in the user's location
                      ResultSetWrapper rs=dbc.query("select `LocationID` from `warehouses` where `ID`='"+DestWareHouseID+"'");
                      rs.next();
                      if(rs.getInt("LocationID")!=appsettings.getLocationId())throw new ConnectionException(AppHelper.translate(appsettings, "Selected Destination")+"  "+AppHelper.translate(appsettings, appsettings.getWarehouseLabel())+" "+AppHelper.translate(appsettings, "is not in your")+" "+AppHelper.translate(appsettings, appsettings.getLocationLabel()));
                    }
                    int CUpdateprices=0;
                    // CUpdateprices stays 0 when the parameter is absent; only the value 1 later
                    // copies prices to an existing destination record.
                    if(AppHelper.isNotNullString(AppHelper.getParamValue(req,"CUpdateprices")))CUpdateprices=AppHelper.getIntField(req,"CUpdateprices");
                      // Any value other than exactly 1 counts as no approval.
                      int ShouldApprove=(AppHelper.getIntField(req,"ShouldApprove")==1)? 1:0;
                      int ReceiverID=AppHelper.getIntField(req, "ReceiverID");
                      if((ShouldApprove!=0) && ReceiverID==0){
                        throw new ConnectionException("Specify the receiver");
                      }
                      // Recieved and DateReceived hold SQL text: DateReceived is inserted
                      // unquoted, so it evaluates as UTC_TIMESTAMP() or NULL. They become pending
                      // values only when both the StockTransferApproval setting is 1 and approval
                      // was requested.
                      String Recieved="1";
                      String DateReceived="UTC_TIMESTAMP()";
                      if((appsettings.getSettingInt("StockTransferApproval")==1) && (ShouldApprove!=0)){
                        Recieved="0";
                        DateReceived="NULL";
                      }
                      // With no receiver picked, the current user is recorded as receiver.
                      if(ReceiverID==0)ReceiverID=appsettings.getUserId();
                      // All stock updates and transfer rows from here on are committed together at
                      // commitSafely; any exception in the loop skips that commit.
                      dbc.beginTransaction();
                      // nref accumulates the new transfer IDs as a comma list; it stays null when
                      // no item produced a transfer.
                      String nref=null;
                      String ItemsData=AppHelper.getParamValue(req, "ItemsData");
                      // ItemsData is trimmed and split on newlines, then read in steps of three.
                      // For example, "15\n12\n2\n20\n1\n5" gives six entries and two items: stock
                      // 15 with multiplier 12 and quantity 2, and stock 20 with multiplier 1 and
                      // quantity 5.
                      String[] titems=AppHelper.splitOn("\n", AppHelper.trimString(ItemsData));
                      int t2len=AppHelper.arrayLength(titems);

                      String qtyval;
                      ResultSetWrapper rs2;
                      ResultSetWrapper rs5;
                      for(int i=0;i<t2len;i+=3){
                        //stock IDs are numeric; parsing keeps the submitted text out of the SQL
                        String ssid=String.valueOf(AppHelper.parseIntValue(AppHelper.cleanValue(titems[i])));
                        // A zero or unparsable multiplier becomes 1. The quantity is then scaled
                        // into base units: multiplier 12 and quantity 2 give qty 24.
                        int qty_m=AppHelper.parseIntValue(AppHelper.cleanValue(titems[i+1]));
                        if(qty_m==0)qty_m=1;
                        double qty=AppHelper.parseDoubleValue(AppHelper.cleanValue(titems[i+2]))*qty_m;
                        // Items with zero or negative quantity produce no transfer row and are
                        // skipped silently.
                        if(qty<=0)continue;//skip non-posivive quantities
                        // The filter map restricts the stock query to this stock ID. Without
                        // permission 130 it is also limited to the user's location, so a stock ID
                        // elsewhere returns no row and the item is skipped without error.
                        Map<String,String> sqlhashmap=new HashMap<String,String>();
                        sqlhashmap.put("StockID", ssid);
                        if(!appsettings.hasPermission(130) ){
                         sqlhashmap.put("LocationID", ""+appsettings.getLocationId());
                        }
                        // When this query returns no row, the item is passed over with no message.
                        rs2=dbc.query("SELECT "+DefaultReport.buildRawmStocksQuery(sqlhashmap));
                        if(rs2.next()){
                          //check if quantity exists in the specified stock-record
                          if((rs2.getRoundedDouble("UnitsInStock")-qty)<0)throw new ConnectionException(AppHelper.translate(appsettings, "The specified stock-record does not have up to the specified quantity")+":"+qty+" "+AppHelper.translate(appsettings, "for transfer. It has")+": "+rs2.getString("UnitsInStock")+" "+AppHelper.translate(appsettings, "Units"));
                          // The re-order notification is sent as soon as this item is checked,
                          // before later checks or the commit. It can therefore go out even when a
                          // later item fails. For example, 10 in stock, qty 4 and re-order level 8
                          // leave 6 < 8 and notify.
                          double nunitsi=rs2.getRoundedDouble("UnitsInStock")-qty;
                          if(nunitsi<rs2.getInt("ReOderLevel"))AppHelper.sendNotification(appsettings,dbc, 42, "Units in stock:"+nunitsi+" of Material-Stock-ID:"+rs2.getInt("ID")+" "+appsettings.getMaterialLabel()+": "+rs2.getString("RawMaterial")+" in "+appsettings.getWarehouseLabel()+": "+rs2.getString("WareHouse")+"  is now below re-order level:"+rs2.getInt("ReOderLevel"));
                          //check if the source and destination stock-records arent same
                          if(rs2.getInt("WID")==DestWareHouseID)throw new ConnectionException(AppHelper.translate(appsettings, "Source")+"  "+AppHelper.translate(appsettings, appsettings.getWarehouseLabel())+": "+rs2.getString("WareHouse")+" "+AppHelper.translate(appsettings, "is the same with destination")+" "+AppHelper.translate(appsettings, appsettings.getWarehouseLabel()));
                          //check if the destination stock-record exists Warehouse and RawMaterial ID
                          int DSID=0;//destination stock-item
                          // The destination record is found by the same raw material (RID) in the
                          // destination warehouse.
                          rs5=dbc.query("select `ID`,`Currency` from `stocks_rawm` where `RID`="+rs2.getString("RID")+" and `WID`="+DestWareHouseID+"");
                          if(rs5.next()){
                            DSID=rs5.getInt("ID");
                            // Stock quantities move only when ShouldApprove is 0, whatever the
                            // StockTransferApproval setting. With approval pending, only the
                            // transfer row is written.
                            if (ShouldApprove==0){
                            //update destination stock-record
                            qtyval="UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+"+qty+"";//Update the quantity
                            // When prices are updated, cost price, currency and ToGCRate are
                            // copied from the source record into the destination record.
                            if(CUpdateprices==1) qtyval+=",`UnitCostPrice` ="+rs2.getRoundedDouble("UnitCostPrice")+" "
+",`Currency` ='"+rs2.getInt("Currency")+"' "
+",`ToGCRate` ="+rs2.getRoundedDouble("ToGCRate")+" ";
                            qtyval+=" WHERE `ID` ="+DSID+" ";
                            dbc.executeUpdate(qtyval);
                            }
                          }else{//no such destination stock-item, then create one, use the price for the source
                            // The new destination record takes the source's prices, currency, last
                            // stock date and supplier. LastSID is NULL, and UnitsInStock is qty,
                            // or 0 while approval is pending, so a DSID exists for the transfer
                            // row either way.
                            qtyval="INSERT INTO `stocks_rawm` "
+ "( `ID` , `RID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` )"
+ " VALUES ( NULL ,"
+" '"+rs2.getString("RID")+"', "
+"'"+DestWareHouseID+"', "
+"" + (  (ShouldApprove==0) ? qty:"0"  )+", "
+""+rs2.getRoundedDouble("UnitCostPrice")+", "
+"'"+rs2.getInt("Currency")+"', "
+""+rs2.getRoundedDouble("ToGCRate")+", "
+"NULL, "+(   (AppHelper.isBlankText(rs2.getString("LastStockDate"))   )?"NULL, ":("'"+rs2.getString("LastStockDate")+"', "))
                            +"'"+rs2.getString("SupplierID")+"'"
+" )";
                            dbc.executeUpdate(qtyval);

                            // The generated ID of the inserted record becomes the transfer's
                            // destination stock ID.
                            DSID=dbc.fetchLastInsertId();
                          }
                          // The source is reduced by the same base-unit qty that was added to the
                          // destination.
                          if (ShouldApprove==0)//decrement the source stock-item
                          dbc.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-"+qty+" "
+" WHERE `ID` ="+ssid+" ");//Update the quantity
                          // The ID comes from seq_next_val. The source and destination stock IDs,
                          // qty, date and both user IDs are stored per item, so one submission
                          // creates one transfer row per item.
                          dbc.executeUpdate("INSERT INTO `stocktransfer_rawm` "
    +"(`ID` "
    +",`SSID` " //Source StockID: ID In the stocks_rawm table
    +",`DSID` "//Destination StockID: ID In the stocks_rawm table
    +",`Qty` "//Quantity Transfered
    +",`DateTransfered`"//Date Tranfered
    +",`DateTime` "
    +",`DateTime_` "
    +",`UserID`"//who processed the transfer
    +",`ReceiverID` "//who will receive the transfer
    +",`Recieved` "//whether received
    +",`DateReceived`"
+")"
+"VALUES (seq_next_val('stocktransfer_rawm')  "
+", '"+ssid+"'"
+", '"+DSID+"'"
+", '"+qty+"'"
+", '"+DateTransfered+"'"//Date Transfered
+",UTC_TIMESTAMP() "
+",UTC_TIMESTAMP() "
+", '"+appsettings.getUserId()+"'"
+", '"+ReceiverID+"'"
+", '"+Recieved+"'"
+", "+DateReceived+""
+"   )   ");
  // The sequence value just used is read back so the IDs can be reported. Two items with IDs 101
  // and 102 give nref "101,102".
  int transferId=dbc.getLastSequenceValue();
  if(nref==null)  nref=transferId+"";
  else nref=nref+","+transferId;
                        }
                      }
 // A cart in which every item was skipped ends here, and the plain Exception reaches the generic
 // catch.
 if(nref==null)throw new Exception("No stock-transfer was done. Please check the entries made");
                      // The submission is recorded inside the transaction, so it commits or fails
                      // together with the transfers.
                      AppHelper.recordSubmission(req, dbc, appsettings);
                      // A failed commit surfaces dbc's last errors through the generic catch.
                      if(!dbc.commitSafely())throw new ConnectionException(dbc.getLastErrors());
                   // The log, the notification and the header message run only after a successful
                   // commit, and all quote the nref ID list.
                   AppHelper.logActivity(req,appsettings, dbc, AppHelper.translateWord(appsettings, "Registered")+" "+appsettings.getMaterialLabel()+"-"+AppHelper.translateWord(appsettings, "stock")+" "+AppHelper.translateWord(appsettings, "transfers")+" "+AppHelper.translateWord(appsettings, "with")+" ID:"+nref);

      AppHelper.sendNotification(appsettings,dbc,  29, AppHelper.translate(appsettings, "Registered")+" " +appsettings.getMaterialLabel()+"-"+AppHelper.translateWord(appsettings, "stock")+" "+AppHelper.translateWord(appsettings, "transfers")+" "+AppHelper.translateWord(appsettings, "with")+" ID:"+nref);
        appsettings.setHeaderBuffer(
  AppHelper.translate(appsettings,appsettings.getMaterialLabel()+"-"+"Stock transfers with")+" IDs:"+nref+" "
  +AppHelper.translate(appsettings,"registered"));
	// Stock-unit output is written into sb0 only on success, and becomes the reply body.
	AppHelper.writeStockUnits(dbc,appsettings,req,sb0);
                  }catch(SQLException sqle){
                    // An SQLException is logged with the last query and this servlet's info
                    // string; unlike the generic catch, it sets no footer message.
                    AppHelper.logQueryError(dbc.getLastQuery(), sqle, appsettings, this.getServletInfo());
                  }catch(Exception ee){
appsettings.setFooterBuffer(ee.getMessage());dbc.setErrorMessage(ee.getMessage());
                  }
                  // The reply is appended in both outcomes, so a failed submission still returns a
                  // body.
                  AppHelper.appendReply(mainsb, appsettings, sb0.toString());

		break;
		}
		default:

	// The hidden inputs point the form at rpMode 4. They also name the client functions used as
	// validator, confirmation message and post-reset callback, all of which the script below
	// defines.
	AppHelper.writeHiddenInputs(mainsb,appsettings, sid, new String[]{"rpMode","4","onpostformreset","pU.ps."+sid+".resetform","action","RawM_StockTransferBulk.jsp","validator","pU.ps."+sid+".Validate","confirmmessage","pU.ps."+sid+".confirmmessage"});
       AppHelper.writeDateField(mainsb,appsettings,"DateTransfered","","",AppHelper.translate(appsettings, "Date Transferred"),true);
        // Changing the source clears the cart and resubmits the stock popup's form with the new
        // warehouse, since cart rows must come from the source.
        AppHelper.appendPicker(mainsb, appsettings, "warehousepicker","WareHouseID","", AppHelper.translate(appsettings, "Source")+" "+AppHelper.translate(appsettings, appsettings.getWarehouseLabel()),true,true,"",new String[]{"onchangecallback","pU.ps."+sid+".resetform0();$$('MaterialItemPopWareHouseID').value=$$$('"+sid+"WareHouseID');$('#materialstockitempop_form').submit();","id",sid+"WareHouseID"});

        AppHelper.appendPicker(mainsb, appsettings, "warehousepicker","DestWareHouseID","",AppHelper.translate(appsettings, "Destination")+" "+AppHelper.translate(appsettings, appsettings.getWarehouseLabel()),true,true,"",new String[]{"id",sid+"DestWareHouseID"});
  // Pressing Enter in either box or clicking + adds the scanned or typed stock ID with the entered
  // quantity. The quantity box starts at 1 when the BarcodeScanner setting is 1.
  AppHelper.writeFormGroup(mainsb,appsettings,AppHelper.translate(appsettings, "Barcode /StockID"), "<div class=\"input-group\" >"
  + "     <input size=\"6\"  type=\"text\" id=\""+sid+"SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps."+sid+".selectsearchstockid($$('"+sid+"SearchStockID'),$$('"+sid+"Qtyf')); return false;})\" />"
  +"<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + sid + "SearchStockID')\"/>"
  +"     "+AppHelper.translate(appsettings, "Qty")+": <input size=\"5\"  type=\"text\" id=\""+sid+"Qtyf\" value=\""+((appsettings.getSettingInt("BarcodeScanner")==1)? "1":"")+"\" class=\"numeric \"  onkeypress=\"doonenter(event,function(){pU.ps."+sid+".selectsearchstockid($$('"+sid+"SearchStockID'),$$('"+sid+"Qtyf')); return false;})\" />"
  +"<input type=\"button\"   value=\"+\" title=\""+AppHelper.translate(appsettings, "Add to cart")+"\"  onclick=\"pU.ps."+sid+".selectsearchstockid($$('"+sid+"SearchStockID'),$$('"+sid+"Qtyf')); return false;\"/>"
  +"</div>");

        // addcartrow fills each body row with seven cells: S/N, description, a quantity input plus
        // measure span, units in stock, delete link, hidden stock ID and hidden row number.
        // Validate reads cells 2 and 5 by position.
        AppHelper.appendRaw(mainsb,"     \n<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\">"
  +"       <table  class=\"table table-condensed table-striped SalesItems\"  id=\""+sid+"SalesItems\" >"
  +"<thead>"
  +"<tr>"
  + "<th>" + AppHelper.translate(appsettings, "S/N") + "</th>"
  + "<th>" + AppHelper.translate(appsettings, "Description") + "</th>"
  + "<th>" + AppHelper.translate(appsettings, "Qty") + "</th>"
  + "<th>" + AppHelper.translate(appsettings, "Units In Stock") + "</th>"
  + "<th></th>"
  +"</tr>"
  +"</thead>"
  +"<tbody>"
  +"</tbody>"
  +"</table>"

  +"</div>");
        // Validate fills Items with the row count and ItemsData with the triples that the
        // processing branch parses.
        AppHelper.writeHiddenField(mainsb, appsettings,"Items", "", new String[]{"id",sid+"Items"});
        AppHelper.writeHiddenField(mainsb, appsettings,"ItemsData", "", new String[]{"id",sid+"ItemsData"});
	// Ticking this sets CUpdateprices to 1, which makes an existing destination record take the
	// source's cost price.
	AppHelper.writeCheckbox(mainsb,appsettings,"CUpdateprices", "1","0", false, AppHelper.translate(appsettings, "Update destination stock-record's costprice"), null, new String[0]);

        // The approval choice appears only when StockTransferApproval is 1 and defaults to Yes;
        // choosing No hides the receiver picker.
        if(appsettings.getSettingInt("StockTransferApproval")==1){
          AppHelper.writeFormGroup(mainsb,appsettings, AppHelper.translate(appsettings, "Receiver Acknowledgment/Approval"), "<select  class=\"form-control\" id=\""+sid +"FundFrom\"  name=\"ShouldApprove\" onchange=\"if(this.value==0) $('#"+sid+"ReceiverInfo').hide(); else $('#"+sid+"ReceiverInfo').show();\" >"
+"<option value=\"0\" >"+AppHelper.translate(appsettings, "No")+"</option>"
+"<option value=\"1\" selected=\" selected\">"+AppHelper.translate(appsettings, "Yes")+"</option>"
+"     </select>");
          AppHelper.appendRaw(mainsb,"<div id=\""+sid+"ReceiverInfo\" style1=\"display:none;\">");
          AppHelper.writeUserPicker(mainsb, appsettings,  "userpicker", "ReceiverID",AppHelper.translate(appsettings, "Specify Receiver"),  new String[]{});
          AppHelper.appendRaw(mainsb,"</div>");
        }
        AppHelper.writeSubmitButtons(mainsb, appsettings, sid, AppHelper.translate(appsettings, "Cancel"), AppHelper.translate(appsettings, "Do Transfer"));

        // Validate skips rows whose hidden stock-ID cell is empty, which is the trailing
        // placeholder row. For each other row it writes the stock ID, the multiplier from the
        // measure select, and the typed quantity, each followed by a newline except the last. An
        // empty result blocks submission with an alert.
        AppHelper.appendRaw(mainsb,"<script type=\"text/javascript\">");
	String scriptsection="";

  // selectsearchstockid adds the quantity to an existing row matched by ssid or barcode. Otherwise
  // it fills the active row from the popup table, or looks the item up through
  // MaterialStockItemsPopJS.jsp for the chosen source. showmeasurecscaled builds cumulative
  // multipliers from "factor_name" pairs: "12_box,10_carton" gives options 1, 12 and 120.
  // addcartrow appends an empty row only when the last row has a stock ID, and sortcartitem
  // renumbers rows and makes the last one active.
  AppHelper.appendRaw(mainsb,"if(!pU[\"materialstockitempoppicker\"])"
+"        {"
+"        pU.createPopupPicker('materialstockitempoppicker','materialstockitempop','MaterialStockItemsPopJS.jsp',1,0,null);"
+"        }"
+"pU.ps."+sid+".activerow=null;\n"
+ "\t  pU.ps."+sid+".confirmmessage=function()\n"
+ "{\n"
+ " return '" + AppHelper.translate(appsettings, "About to execute bulk stock transfer") + ".\\n" + AppHelper.translate(appsettings, "SHOULD I CONTINUE") + "?';"
+ "};\n"
+ " pU.ps."+sid+".Validate=function()\n"
+ "{\n"
+"\tif ($$$('"+sid+"WareHouseID')==\"\" ) {alert('" + AppHelper.translate(appsettings, "Select the  source") + " " + AppHelper.translate(appsettings, appsettings.getWarehouseLabel()) + "');return false;}\n"
+"\tif ($$$('"+sid+"DestWareHouseID')==\"\" ) {alert('" + AppHelper.translate(appsettings, "Select the  destination") + " " + AppHelper.translate(appsettings, appsettings.getWarehouseLabel()) + "');return false;}\n"
+"\tif ($$$('"+sid+"WareHouseID')==$$$('"+sid+"DestWareHouseID')) {alert('" + AppHelper.translate(appsettings, "Source") + " " + AppHelper.translate(appsettings, appsettings.getWarehouseLabel()) + " " + AppHelper.translate(appsettings, "and destination") + " " + AppHelper.translate(appsettings, appsettings.getWarehouseLabel()) + " " + AppHelper.translate(appsettings, "are the same") + "');return false;}\n"
+"\t\n"
+"\t\n"
+"\tvar items=  $(\"#"+sid+"SalesItems\").find(\"tr\")\n"
+"\tvar len=items.length;\n"
+"\tvar itemsdata=\"\";\n"
+"\tvar i=1;\n"
+"\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
+"\t{\n"
+"\t\tvar sitem=$(items[i]).children();\n"
+"      if(sitem[5].innerHTML=='') continue;\n"
+"\n"
+"var qty_m=1;"
+" try{qty_m=1*$(sitem[2]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
+" if(qty_m==0) qty_m=1;"
+"\n"
+"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
+"\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n"
+"\t\titemsdata+=\"\" + qty_m+\"\\n\";" //stock unit multiplier
+"\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n"//qty
+"\t}\n"
+"$$('"+sid+"Items').value=(len-1);"
+"$$('"+sid+"ItemsData').value=itemsdata;"
+"if(itemsdata=='') {alert('" + AppHelper.translate(appsettings, "the cart is empty") + "'); return false;}"
+ "return true;"
+ "}\n"
+ "pU.ps."+sid+".showItemSelector=function(td)\n"
+ "{\n"
+ "pU.ps."+sid+".activerow=$(td).parent();"
+"pU.materialstockitempoppicker.dpDiv.find('.materialstockitempoptable input.filter').eq(0).val('').keyup();"
+"pU.materialstockitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
+"pU.materialstockitempoppicker.dpDiv.find('.materialstockitempoptable input.filter').eq(0).focus();"
+ "};\n"
          +"pU.ps."+sid+".selectsearchstockid=function(ele,qty)"
+"{\n"
+"var dat=filterAlphaNumeric(ele.value);\n"
+"dat=dat.toUpperCase();"
+" if(dat=='') {ele.focus();return;}"
+"if(qty.value=='') {alert('" + AppHelper.translate(appsettings, "Enter a quantity") + "');$('#" + sid + "Qtyf').focus();return false;}"
+"var exists=$(\"tr[ssid='R_\"+dat+\"']\",$('#"+sid+"SalesItems'));"
+"if(exists.length==0) "
+"exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#"+sid+"SalesItems'));"
+"if(exists.length>0) "
+"{"
+"  var qtyedito=exists.eq(0).children('td').eq(2).children().eq(0);"
+"    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
+" qtyedito.change();"
+"} "
+"else{"
+"pU.ps."+sid+".activerow.children('td').eq(2).children().eq(0).val(qty.value);"
+"  var item=$('.materialstockitempoptable tr.R_'+dat);"
+"if(item.length>0) "
+"{"
+"pU.ps."+sid+".updatecart(null,item);"
+"} "
+"else{"
+"var itemrow=pU.ps."+sid+".activerow;"
+"itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + AppHelper.translate(appsettings, "Loading") + "...\");"
+"itemrow.children('td').eq(5).text(dat);\n"
+"pU.ajax({"
+"    type: 'GET',"
+"   dataType :'xml',"
+"   rpMode:2,"
+"   url: 'MaterialStockItemsPopJS.jsp?rpMode=2&stockpop=1&WareHouseID='+$$$('"+sid+"WareHouseID')+'&SOSWUnits=1&BarcodeStockID='+dat,"
+"     success: function(data, textStatus)"
+"{"
+" var Result = data.getElementsByTagName('Result').item(0);"
+"if(Result==null){ "
+"itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(appsettings, "No record found for Barcode or StockID") + ": \"+dat);"
+"return;"
+"}"
+"itemrow.attr('ssid','R_'+Result.getAttribute('ID'));\n"
+"itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
+"var actrowc=itemrow.children('td');\n"
+"pU.ps."+sid+".showmeasurecscaled($(actrowc[2]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
+" actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
+" actrowc[3].innerHTML=Result.getAttribute('UnitsInStock')+' '+Result.getAttribute('Measure');//Units in stock\n"
+" actrowc[5].innerHTML=Result.getAttribute('ID');//StockID\n"
+"$(actrowc[2]).children().eq(0).change();\n"
+"}," 
+"     error: function (XMLHttpreq, textStatus) {"
+"itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + AppHelper.translate(appsettings, "Barcode  or StockID") + ": \"+dat+\" " + AppHelper.translate(appsettings, "Failed") + ":\"+textStatus);"
+"  }"
+"   });"
+"pU.ps."+sid+".addcartrow(false);"
+"} "
+"} "
+"if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
+"ele.value='';\n"
+"ele.focus();\n"
+"};\n"
+ " pU.ps."+sid+".showmeasurecscaled=function(active_element,m,mc)\n"
+ "{\n"
+ "active_element.text(m);        "
+"if(mc!=''){"
+"var MeasureC=mc.split(',');\n"

+"var  sele=\"<select style='max-width: 50px;' ><option value='1'>\"+m+\"</option>\";"
+" var qtym=1;"
+"for(i=0;i<MeasureC.length;i++)\n"
+"{"
+"var it=MeasureC[i].split('_');"
+"qtym*=it[0];"
+"sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
+"}"
+"sele+='<select>';"
+"active_element.html(sele);"
+"}"
+"}\n"
+ " pU.ps."+sid+".updatecart=function(active_element,tr_)\n"
+ "{\n"
+ "var tr=$(tr_);"
+"\tif ($$$('"+sid+"WareHouseID')==\"\") {alert('" + AppHelper.translate(appsettings, "Select the source") + " " + appsettings.getWarehouseLabel() + "'); return;}\n"
+"\tif ($$$('"+sid+"DestWareHouseID')==\"\") {alert('" + AppHelper.translate(appsettings, "Select a destination") + " " + appsettings.getWarehouseLabel() + "'); return;}\n"
+ "pU.ps."+sid+".activerow.attr('ssid',tr.attr('ssid'));\n"
+ "pU.ps."+sid+".activerow.attr('barcode',tr.attr('barcode'));\n"
+ "\t//update object\n"
+ " var actrowc=pU.ps."+sid+".activerow.children('td');\n"
+ " var datarowc=tr.children('td');\n"//get all children of tr (table row)
+ " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"//Show the selected
+"$(actrowc[2]).children().eq(0).attr('required','required');\n"//make qty required
+"pU.ps."+sid+".showmeasurecscaled($(actrowc[2]).children().eq(1),datarowc[4].innerHTML,datarowc[5].innerHTML);\n"//Measure
+ " actrowc[3].innerHTML=datarowc[2].innerHTML;//units in stock\n"
+ " actrowc[5].innerHTML=datarowc[1].innerHTML;//StockID\n"
+ "actrowc=datarowc=null;\n"
+ "pU.ps."+sid+".addcartrow(false);"
+ "}\n"
+ " pU.ps."+sid+".addcartrow=function(fromblur)\n"
+ "{\n"
+ "\tvar len= $(\"#"+sid+"SalesItems\").find(\"tr\").length;\n"
+"var textval='1';\n"
+"if(len>1) try{textval= $(\"#"+sid+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
+"if( textval!=''){"
+ "\t\n"
+" var rowlen=0;"
+" try{rowlen=1*$(\"#"+sid+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"
          +"  rowlen+=1;"
+ "\t\n"
+ "\t//construct object\n"
+" var cartitemid='"+sid+"item_'+rowlen;"
+ " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
+ " cartitem +='<td>'+len+'</td>';//S/N\n"
+ " cartitem +='<td class=\"link \"  onclick=\"pU.ps."+sid+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+sid+".updatecart\"/><span>" + AppHelper.translate(appsettings, "Click to select an item") + "</span></td>';//Description\n"
+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" /><span></span></td>';//Qty\n"
+ " cartitem +='<td></td>';//Units in stock\n"
+ " cartitem +='<td><a  onclick=\"pU.ps."+sid+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
+ " cartitem +='<td class=\"hide\"></td>';//StockID\n"
+ " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"

+ " cartitem +='</tr>';\t\n"
+ "\t//inject into table object\n"
+ "\t$(\"#"+sid+"SalesItems\").append(cartitem);\n"
+"cartitem=null;  \n"
+"$('.keydivfocused',$('#"+sid+"invoiceform')).removeClass('keydivfocused');\n"
+"$('#'+cartitemid).children('td').eq(1).addClass('keydivfocused').prev().removeClass('keydivfocused');\n"

+ " }\n"
+ "\tpU.ps."+sid+".sortcartitem();\n"
+ "}\n"
+ " pU.ps."+sid+".deletecartitem=function(ind)\n"
+ "{\n"
+ "\t//delete item from table \n"
+ "\t$(\"#"+sid+"item_\"+ind).remove();\n"
+ "\t\n"
+"pU.ps."+sid+".addcartrow(false);"
+"\treturn false;\n"
+ "\t\n"
+ "}\n"
+ " pU.ps."+sid+".resetform0=function()\n"
+ "{\n"
+ "\t$(\" .item\",$(\"#"+sid+"SalesItems\")).remove();\n"
+"pU.ps."+sid+".addcartrow();"
+"}\n"
+ " pU.ps."+sid+".resetform=function()\n"
+ "{\n"
+ "\t//alert('called');\n"
+ "\t$(\" .item\",$(\"#"+sid+"SalesItems\")).remove();\n"
+"pU.ps."+sid+".addcartrow();"
+"  if($$('"+sid+"DestWareHouseID'))    $$('"+sid+"DestWareHouseID').value=''; \n"
+"};\n"
+ " pU.ps."+sid+".sortcartitem=function()\n"
+ "{\n"
+ "//get number of children in SaleItems\n"
+ "\tvar obj= $(\"#"+sid+"SalesItems\").find(\"tr\")\n"
+ "\tvar len=obj.length;\n"
+ "\tvar i=1;\n"
      +"      var $j=0;\n"
+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
+ "\t{\n"
+ "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"//Show the S/N
+ "\t}\n"
+"pU.ps."+sid+".activerow=$(obj[len-1]);"
+ "}\n"
+"pU.ps."+sid+".addcartrow();\n"
+ "\t\t\t\t  </script> \n"  );

              break;
             }

        // The page title and mainsb are written for the current rpMode, so processing modes return
        // the reply built above rather than the form.
        AppHelper.writeOutput(req,
                            res,
                            dbc,
                            appsettings,
                            AppHelper.translate(appsettings, "Bulk")+" "+AppHelper.translate(appsettings, appsettings.getWarehouseLabel())+" "+appsettings.getMaterialLabel()+"-"+AppHelper.translate(appsettings, "Stock Transfer"),
                            mainsb,
                            rpMode);
}@Override
 public String getServletInfo() {
        // This string is also passed to logQueryError when a query fails.
        return "RawM_StockTransferBulk";
    }
}
