/*
 * Loads one purchase order that is still editable and either renders an edit form for it or saves
 * the posted edits, depending on the rpMode parameter. renderPage checks the session and module
 * access, resolves the record through DefaultReport.porderSelect, then builds the form from
 * renderSupplyInfo, renderItemsTable, renderNotes, renderTotals and renderScripts, or, for modes 4
 * and 5, rewrites the porder_b row and replaces its porder_items rows in one transaction. The
 * browser script from renderScripts packs the item table into the hidden ItemsData field, which
 * the save branch parses back five lines per item. All markup and replies accumulate in one
 * StringBuilder that writeOutput sends at the end.
 */
package app.purchaseorder;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Both URL patterns reach this servlet, so the form's POrder_Edit.jsp action posts back here.
 */
@WebServlet(name = "POrder_Edit", urlPatterns = {"/POrder_Edit", "/POrder_Edit.jsp"})
public class PurchaseOrderEditServlet extends BaseServlet {

    // Every mode shares the same first steps: authorization, record lookup, then a switch on
    // rpMode. Output is sent once, after the switch.
    @Override
    @SneakyThrows
    public void renderPage(
        HttpServletRequest request,   
        HttpServletResponse response,  
        DbConnector db,  
        SessionSettings session  
    ){

        // These checks run before any request parameter is read, so the record query only happens
        // after they have been passed.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "156", true);

        String scriptName = AppHelper.getScriptName(request);
         String rstring = "" ;
         StringBuilder outSb = new StringBuilder();
         
           // Picks the branch below. 0 and any value not listed render the form, 4 and 5 save, and
           // 1 to 3 produce an empty body.
           int rpmode =AppHelper.getIntParam(request, "rpMode");
   
       // The record reference may arrive as ID or, when ID is blank, as POrderID.
       String POrderID = AppHelper.getParam(request, "ID");
       if ( AppHelper.isBlank(POrderID)) {
           POrderID=   AppHelper.getParam(request, "POrderID");           
       }
       
       // With neither name present there is nothing to load, so the request stops here.
       if ( AppHelper.isBlank(POrderID)) {
           throw  new ConnectionException("Record  reference not provided");           
       }

      String locationFilter = AppHelper.locationFilter(request, session, db);
       
       // Filter values for porderSelect. Editable is fixed at "1", so only orders that can still
       // be changed are returned.
       Map recordParams = new HashMap();
       recordParams.put("ID",POrderID);
       recordParams.put("Editable","1");
       // The location filters are added only when non-blank, so a session with no location
       // restriction can load an order from any location.
       if (AppHelper.isNotBlank(locationFilter)) {
        recordParams.put("LocationID" , locationFilter );
       }
       if (AppHelper.isNotBlank(session.allowedLocations)) {
        recordParams.put("LocationIDs" , session.allowedLocations );
       }
       
        // The StockIntakeEditLimit setting is passed along with the filters to shape the select.
        ResultSetWrapper data = db.query("SELECT " +
                DefaultReport.porderSelect( session.getSettingOrZero("StockIntakeEditLimit") ,recordParams)); 
        
        // An unknown ID, an order that is no longer editable and an order outside the user's
        // locations all end here with the same message.
        if (!data.next()) {
          throw  new ConnectionException("Record  not found or no longer editable");           
      }
        // From here on the ID comes from the database row rather than from the request text, and
        // the save SQL also uses this value.
        POrderID = data.getString("ID");
        // The default label sits before case 0, so an unrecognised rpMode falls into the
        // form-rendering code.
        switch(rpmode){
            
            // These modes do nothing in the switch, so writeOutput receives an empty buffer.
            case 1:
            case 2:
            case 3:
                break;
            default:
            case 0://edit form
              // The form posts back with rpMode 5, which selects the save branch. The reset,
              // validator and print hooks name functions that renderScripts defines under
              // pU.ps.<scriptName>.
              AppHelper.writeFormOpen(outSb,session, scriptName, new String[] {
             "rpMode",  "5",
             "onpostformreset","pU.ps." + scriptName + ".resetform",
             "action", "POrder_Edit.jsp",
             "validator", "pU.ps." + scriptName + ".Validate",
             "printpophandler","pU.ps." + scriptName + ".callprint"                        
             });
             
             //ID of the record to edit
              AppHelper.writeHiddenField(outSb,session, "ID", data.getString("ID"),"ID");

            // Small screens get three collapsible panels: Supply Info starts open, while Items and
            // Totals start collapsed. Each id is prefixed with scriptName so that several open
            // pages do not clash.
            if(session.smallScreen) {
            	
            	AppHelper.appendRaw(outSb,"<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                        + "<div class=\"panel panel-default\">"
                          + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                                + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + scriptName + "collapseOne\">"
                                +  "          " + AppHelper.translate(session,"Supply Info" ) + "</a>"
                                +"</h4>"
                                +"    </div>"
                                +"    <div id=\"" + scriptName + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingOne\">"
                                + "<div class=\"panel-body\">"
                                 + "");
            
            	// Fills the first panel body. The following appendRaw closes it and opens the
            	// second panel.
            	renderSupplyInfo(request, outSb, session, db, scriptName, data );

            	AppHelper.appendRaw(outSb,
                        "</div>" 
                        + "    </div>" 
                     + "</div>"
                        + "<div class=\"panel panel-default\">"
                        + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">"
                                + "<h4 class=\"panel-title\">"
                                + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseTwo\">"
                              +  "          " + AppHelper.translate(session,"Items in cart") + "</a>"
                              + "</h4>" 
                              + "    </div>" 
                            + "    <div id=\"" + scriptName + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                        + "");
                
                
               // The items table goes inside the collapsed second panel.
               renderItemsTable(request, outSb, session, db, scriptName, data);
                
                
                AppHelper.appendRaw(outSb,"<hr class=\"clear\" width=\"100%\"/>"    );            
                AppHelper.appendRaw(outSb,
                          "</div>"
                            + "    </div>" 
                            + "</div>"
                            + "<div class=\"panel panel-default\" >"
                                    + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingThree\">"
                                    + "<h4 class=\"panel-title\">"
                                    + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseThree\">"
                                    +  "          " + AppHelper.translate(session,"Totals and Payment Info" ) + "</a>"
                                    +"</h4>" 
                                    +"    </div>" 
                                    +"    <div id=\"" + scriptName + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingThree\">"
                                    + "<div class=\"panel-body padding-lr-20\">"
                                    + "");       
                
                  // In this layout totals come before notes in one panel. The wide layout below
                  // places them side by side, notes first.
                  renderTotals(request, outSb, session, db, scriptName, data);
                  renderNotes(request, outSb, session, db, scriptName, data);
                
           		// Closes the third panel's body, the panel itself and the accordion wrapper.
           		AppHelper.appendRaw(outSb, "</div>"
                            + "    </div>" 
                          + "</div>"
                        + "</div>");
            }
            else{
                
                // Wide layout: the sections stack vertically, separated by horizontal rules.
                renderSupplyInfo(request, outSb, session, db, scriptName, data );

                AppHelper.appendRaw(outSb,"<hr class=\"clear\" width=\"100%\"/>");
                
                renderItemsTable(request, outSb, session, db, scriptName, data);
                
                AppHelper.appendRaw(outSb,"<hr class=\"clear\" width=\"100%\"/>");
                // Notes and totals each take one col-sm-6 half of the row.
                AppHelper.appendRaw(outSb,"<div class=\"col-sm-6 padding-lr-20\" >");
            		renderNotes(request, outSb, session, db, scriptName, data);
                AppHelper.appendRaw(outSb,"</div>");
                
                
                AppHelper.appendRaw(outSb,"<div class=\"col-sm-6 padding-lr-20\" >");
            		renderTotals(request, outSb, session, db, scriptName, data);
                AppHelper.appendRaw(outSb,"</div>");
                           
            }

            // The script is emitted after the markup because it looks up elements by their ids and
            // appends an empty item row when it runs.
            renderScripts(request, outSb, session, db, scriptName, data);
             
             data.refreshRows();
                // Closes the page with the footer script for this scriptName.
                AppHelper.writeFooterScript(outSb,session, scriptName); 

        	break;
           case 4:
           // Modes 4 and 5 save. Every validation failure below is thrown and caught at the end of
           // the try block, so the page reports it instead of failing.
           case 5://save record 
             // Collects the XML reply. It stays empty whenever the save does not complete, and
             // appendReply then receives an empty string.
             StringBuilder isb = new StringBuilder();
           
          try{ 
              // The CSRF token is verified before any posted value is used.
              AppHelper.checkCsrfToken(request, db, session);
              String SupplierID = AppHelper.getParamText(request, "SupplierID");
              
               String DateofOrder =AppHelper.getDateParam(request, session, "DateofOrder");
               
               // The parsed int alone cannot show whether the field was sent, so the raw parameter
               // is checked separately just below.
               int Currency = AppHelper.getIntParamValue(request, "Currency");
               
               
               if( AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                   throw new ConnectionException (AppHelper.translate(session,"Transaction currency  not provided"));
               }
               
               double Vat = AppHelper.getDoubleParam(request, "Vat");
               double Amount =AppHelper.getAmountParam(request, "Total");
               double ToPay =AppHelper.getAmountParam(request, "ToPay");
               // The VAT mode and rate default to the session values, and a non-blank posted field
               // overrides each one. For example, a session rate of 7.5 with VatRate "15" posted
               // gives 15.
               int VatInclusive = session.vatInclusive;
               float vatrate = session.vatRate;

               if (  AppHelper.isNotBlank(AppHelper.getParamText(request, "VatRate"))) {
                  vatrate = AppHelper.getFloatParam(request, "VatRate");
               }
               
               if (  AppHelper.isNotBlank(AppHelper.getParamText(request, "VatInclusive"))) {
                  VatInclusive = AppHelper.getFlagParam(request, "VatInclusive");
               }
               
              String ANotes = AppHelper.getParamText(request, "ANotes");
             
              // The rate field name ends in the currency number, so currency 3 reads ToGCRate3.
              double ToGCRate = AppHelper.getAmountParam(request, "ToGCRate"  + Currency);
              
                   // A rate that isEmptyObject treats as empty aborts the save with a message
                   // naming the office location's currency.
                   if(AppHelper.isEmptyObject(ToGCRate)) {
                     throw new ConnectionException(
                         AppHelper.translate(session,"Conversion rate from Transaction's Currency to") + " " +
                             AppHelper.translate(session, session.getOfficeLocationLabel() ) + " " + 
                             AppHelper.translate(session,"Currency  not provided")  ); 

                  }
                  
                  // These checks run before beginTransaction, so a rejected form opens no
                  // transaction.
                  if( AppHelper.isBlank(SupplierID) ) {
                   throw new ConnectionException ( AppHelper.translate(session,"Supplier not selected"));
               }
               
                if( AppHelper.isBlank(DateofOrder) 
                  ) {
                 throw new ConnectionException ( AppHelper.translate(session,"Date Purchased not provided"));
             }
                  
              // The header update, item delete, item inserts and recordFormSubmission all run
              // inside this transaction, which commitSafely ends.
              db.beginTransaction();
              
            // Every posted header field is written back to the order row identified by the ID
            // loaded earlier.
            StringBuilder sb = new StringBuilder();
            
            sb.append("update `porder_b` set ");
            sb.append("`SupplierID`= '" +  SupplierID + "'");
            sb.append(",`DateofOrder` ='" + DateofOrder + "'");
            sb.append(",`Currency` ='" + Currency + "'");
            sb.append(",`Amount`='" + Amount + "'");
            sb.append(",`Vat`='" + Vat + "'");
            sb.append(",`VatInclusive`='" + VatInclusive + "'");
            sb.append(",`VatRate`='" + vatrate + "'");
            sb.append(",`ToGCRate`='" + ToGCRate + "'");
            
            sb.append(",`ANotes`=");
            // Empty notes are stored as NULL rather than as an empty string.
            if (ANotes.isEmpty()) {
                sb.append("NULL");
            }
            else{
                sb.append("'" + ANotes + "'");
            }
            sb.append(" where `ID`=" + POrderID);

               
               db.executeUpdate(sb.toString());
                
               // Items are replaced wholesale: all existing rows are deleted and then re-created
               // from ItemsData, so any row absent from the posted list is removed.
               db.executeUpdate( "delete from `porder_items` where `POrderID`=" + POrderID);   
                
               // The field is trimmed before splitting, so no blank trailing line follows the last
               // item.
               String[] multiDataArray = AppHelper.splitBy("\n",AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData")));

               int multiDataCount =AppHelper.arrayLength(multiDataArray); 

                // each item takes five lines: ItemID, ItemType, Qty, UnitCostPrice, Item name
                int $ItemType = 0;
                // These values are overwritten on each pass and are never reset between items.
                double $UnitCostPrice = 0; 
                double $Qty = 0;
                int $ItemID= 0; 
                String Item = "";
                int i=0;
               // Steps five lines at a time. The script posts
               // "12\n1\n3\n4.5\n_\n0\n2\n1\n10\nBolts_" as ten lines, so passes run at i=0 and
               // i=5. The fifth line holds the free-text name only for items whose ItemID is 0.
               for (i=0;i<multiDataCount;i+=5){

                  $ItemID=AppHelper.parseIntStripped( AppHelper.cleanValue(multiDataArray[i]));

                  $ItemType=AppHelper.parseIntStripped(AppHelper.cleanValue(multiDataArray[i + 1]));
                  $Qty=AppHelper.parseDoubleSafe(AppHelper.cleanValue(multiDataArray[i +2]));
                  $UnitCostPrice=AppHelper.parseDoubleSafe(AppHelper.cleanValue(multiDataArray[i +3]));
                  // Removes the "_" the script appends to each item's fifth line. This leaves an
                  // empty name for catalogued items and "Bolts" for the free-text example.
                  Item=AppHelper.removeTrailing(   AppHelper.cleanValue(multiDataArray[i +4]),'_') ;
                  // A quantity that parses to 0 stops the whole save before commitSafely is
                  // reached. The message reports the ItemID.
                  if ($Qty==0){
                      throw new ConnectionException( AppHelper.translate(session,"Qty  not provided for Item")  +  ": " + $ItemID );
                  }

                  // Each row takes its ID_ from seq_next_val('porder_items') and is linked to the
                  // order by POrderID.
                  db.executeUpdate(
                      "INSERT INTO `porder_items` (" +
                          "`ID_` " +
                          ",`POrderID`" +
                          ",`ItemType`" +
                          ",`ItemID`" +
                          ",`Item`" +
                          ",`Qty` " +
                          ",`UnitCostPrice` " +
                          ")" +
                          "VALUES (" +
                          "seq_next_val('porder_items') " +
                          ",'" + POrderID + "'" +
                          "," + "'" + $ItemType + "'" +
                          "," + "'" + $ItemID + "'" +
                          "," + "'" + Item + "'" +
                          "," + "" + $Qty + ", " +
                          ""  + $UnitCostPrice + " " +
                          ")" 

                  );


               } 
                  
              // The form submission is recorded inside the same transaction, before the commit.
              AppHelper.recordFormSubmission(request, db, session); 
                 
                // A failed commit is turned into an exception carrying the database's last errors,
                // which the generic catch then shows in the footer.
                if (!db.commitSafely()) {
                   throw new ConnectionException(db.getLastErrors() );
                }
               
                // Logging and the header message happen only after a successful commit.
                AppHelper.logActivity(request, session, db, AppHelper.translateForLog(session,"Updated") 
                        + " " + AppHelper.translateForLog(session,"Purchase Order")   + " " 
                        + AppHelper.translateForLog(session,"with") + " ID" + ":" + POrderID);

                session.setHeaderBuffer( AppHelper.translate(session,"Updated Purchase Order with ID") + ":" +
                 POrderID );
               
                  // Builds a single TransactionID element carrying the user, a description and the
                  // order ID as val. It is sent through appendReply below.
                  isb.append("<TransactionID ");
                  isb.append("UserID=\"" + session.getUserId() + "\" ");
                  isb.append("tdesc=\"Purchase Order - " + POrderID + "\" ");
                  isb.append("val=\"" + POrderID + "\" ");
                  isb.append(" />");
                  
              }
              catch(SQLException e){

                  // SQL failures are logged together with the last query run, and no footer
                  // message is set on this path.
                  AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());

              }catch(Exception e){
                  // Every other failure, including the validation messages thrown above, is shown
                  // to the user through the footer buffer.
                  session.setFooterBuffer(e.getMessage());
              }
              
              
             AppHelper.appendReply(outSb, session, isb.toString());
                
             break; 
        }
        
          // All branches share this call, which is passed rpmode together with whatever the buffer
          // holds.
          AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session,"Edit Purchase Order ") , outSb, rpmode );
    }
    
    
    
    
    // Renders the supplier section: the order date and time, the supplier picker and the currency
    // with its conversion rate, all seeded from the loaded row.
    protected void renderSupplyInfo(HttpServletRequest request, StringBuilder outSb, SessionSettings session, DbConnector db, String scriptName,ResultSetWrapper  data ) {

        // The date part combines DateofOrder with DateRegistered_, and the time part comes from
        // DateRegistered_. Both are shifted by the session's time-zone offset.
        AppHelper.appendDateTimeField(outSb,
                session,
                "DateofOrder",
                AppHelper.formatDateWithOffset(session.timeZoneOffset,
                        data.getString("DateofOrder"),
                       data.getString("DateRegistered_") 
                )                ,
                AppHelper.formatTime(session.timeZoneOffset,
                     data.getString("DateRegistered_") 
                ),
                AppHelper.translate(session, "Date"),
                true
        );

        // The id scriptName+"SupplierID" is the element that Validate and resetform in
        // renderScripts read and clear. The label shows the supplier name followed by the address.
        AppHelper.appendPicker(outSb, session, "supplierpicker", "SupplierID",
                data.getString("SupplierID"),      
                session.getSupplierLabel(),      
		data.getString("Supplier") +  " " + data.getString("Address"),
		new String[] {"id",scriptName + "SupplierID"}
	);

        
        // The order's own currency and ToGCRate preselect the currency choice, so the save
        // receives the stored values unless the user changes them.
        AppHelper.writeCurrencyRateOption(outSb, session, scriptName, data.getInt("Currency"),
                data.getFloat("ToGCRate"),  true, true       );
        
        AppHelper.appendAmountFieldRate(outSb, session, scriptName, data.getInt("Currency"),data.getFloat("ToGCRate"));
                
    }
    
    
    // The column order here must match the client script, which addresses cells by index: 0 S/N, 1
    // material, 2 product, 3 qty, 4 unit price, 5 amount, 6 delete, 7 hidden ItemID, 8 hidden
    // ItemType.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder outSb, SessionSettings session, DbConnector db, String scriptName,ResultSetWrapper  data ) {
    
        AppHelper.appendRaw(outSb, 
         "<div  class=\"scrolldiv table-responsive\">"+ 
         "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + scriptName + "SalesItems\"  >"+ 
         "       \t<thead>"+ 
         "<tr>"+ 
         "<th>" + AppHelper.translate(session,"S/N") + "</th>"+ 
         "<th class='" + (session.getUseRawMaterials() == 0 ? "hide" : "") + "' >"
                 +  AppHelper.translate(session, session.getMaterialLabel() ) + "</th>  "+ 
         "<th class='" + (session.getProductType() == 0 ? "hide" : "") + "' >" 
                 +  AppHelper.translate(session, session.getProductLabel() ) + "</th>  "+ 
         "<th>"+ AppHelper.translate(session,"Qty") +"</th>"+ 
         "<th>"+ AppHelper.translate(session,"Unit Price") +"</th>  "+ 
         "<th>"+ AppHelper.translate(session,"Amount") +"</th>"+ 
         "<th></th>"+ 
         "</tr>"+ 
         "</thead>" + "<tbody>");
        
        ResultSetWrapper rs2 = db.query("select * from `porder_items` " +
            "where `POrderID`=" + data.getString("ID")) ;

                  // j numbers the rows from 1, matching the S/N that sortcartitem assigns on the
                  // client.
                  int j=0;  
                 while  (rs2.next()) { 
                     j++;
                    
                        // Both names start as the stored free-text Item and the unit as the stored
                        // UOM. Only a catalogued item replaces them.
                        String itemName = rs2.getString("Item");
                        String productName = rs2.getString("Item");
                        String itemUOM = rs2.getString("UOM");

                        //can be products or raw materials
                        if(rs2.getInt("ItemID") > 0){
                            // Type 2 is looked up in rawmaterials and every other type in
                            // products. Only the matching name column is replaced, so the other
                            // column keeps the stored Item text.
                            if( rs2.getInt("ItemType") == 2 ) {

                                ResultSetWrapper  rs3 =	db.query("select `Name`,`Measure` from `rawmaterials` where `ID`=" + rs2.getString("ItemID"));

                                rs3.next();
                                itemName = rs3.getString("Name");
                                itemUOM =  rs3.getString("Measure");   
                                rs3.refreshRows();
                            }
                            else{
                                ResultSetWrapper  rs3 =	db.query("select `Name`,`Measure` from `products` where `ID`=" + rs2.getString("ItemID"));
                                rs3.next();
                                productName = rs3.getString("Name");
                                itemUOM =  rs3.getString("Measure");   
                                rs3.refreshRows();
                            }
                        }

                    // The amount cell is rounded unit price times rounded quantity, shown in the
                    // order's currency. The hidden cells 7 and 8 carry ItemID and ItemType for
                    // Validate to serialize.
                    AppHelper.appendRaw(outSb, 
                      "<tr class=\"item\" >"+ 
                          "<td>" + j +"</td>"+ 
                          "<td class=\"" + (session.getUseRawMaterials() == 0 ? "hide" : "") + "\">"
                                  + AppHelper.escapeHtml(itemName) + "</td>"+ 
                          "<td class=\"" + (session.getProductType() == 0 ? "hide" : "") + "\">"
                                  +  AppHelper.escapeHtml(productName) + "</td>"+ 
                          "<td><input class=\"inlineeditor  numeric\"  value=\"" + AppHelper.formatDecimal(rs2.getRoundedDouble("Qty"), 2) + "\"  onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\"/><span>"
                                  +  itemUOM + "</span></td>"+ 
                          "<td><input class=\"inlineeditor  numeric \"  value=\"" + AppHelper.formatDecimal(rs2.getRoundedDouble("UnitCostPrice"),2) + "\"   onchange=\"pU.ps." + scriptName + ".editQtyPrice(this,true)\"/></td>"+ 
                                 "<td>" + AppHelper.formatAmountWithSymbol(rs2.getRoundedDouble("UnitCostPrice") * rs2.getRoundedDouble("Qty"),
                                 session.getCurrencyHtmlEntityAt(data.getInt("Currency")) ) + "</td>"+ 
                          "<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                          + "<td class=\"hide\">" + rs2.getString("ItemID") + "</td>"
                          + "<td class=\"hide\">" + rs2.getString("ItemType") + "</td>"
                          + "</tr>");
          
                }
            rs2.refreshRows();        
                 
            AppHelper.appendRaw(outSb, "</tbody></table></div>");

                
        }
            
            // The textarea gets the id scriptName+"ANotes", which resetform clears. Input is
            // limited to 250 characters, and the placeholder suggests sections for terms,
            // payments, delivery and others.
            protected void renderNotes(HttpServletRequest request, StringBuilder outSb, SessionSettings session, DbConnector db, String scriptName,ResultSetWrapper  data ) {

        AppHelper.appendTextArea(outSb, session,
                "ANotes",   data.getString("ANotes"), AppHelper.translate(session, "Notes"),
                null,
                false,
                new String[] {
                      "maxlength", "250", "rows", "5",
                      "id" , scriptName + "ANotes",
                      "placeholder", "Terms and Condition: "  + "   " + "Payments: "  + "   "
                              + "Delivery: " + "   "
                              + "Others: "
                }
        );
        
    }
    
      // Emits the empty hidden Items and ItemsData fields, which Validate fills before submit,
      // followed by the totals block.
      protected void renderTotals(HttpServletRequest request, StringBuilder outSb, SessionSettings session, DbConnector db, String scriptName,ResultSetWrapper  data ) {

        AppHelper.appendHiddenField(
                outSb, session, "Items", "",
                new String[] {
					"id",scriptName + "Items"
				}
        ); 

        AppHelper.appendHiddenField(
                outSb, session, "ItemsData", "",
                new String[] {
					"id",scriptName + "ItemsData"
				}
        ); 
        
             // ToPay is derived from the stored values. For Amount 100 and Vat 15, inclusive mode
             // gives 100 and exclusive mode gives 115.
             int VatInclusive= data.getInt("VatInclusive");

             double vatrate = data.getRoundedDouble("VatRate");
             double Vat = 0;
             double ToPay = 0;
	
	if( VatInclusive == 1 ){      

          ToPay = data.getRoundedDouble("Amount");
          }
          else{
            
          ToPay = data.getRoundedDouble("Amount") + data.getRoundedDouble("Vat");
          
          }
          
           // Sub Total is read-only because calcTotal_Vat recomputes it from the item rows.
           AppHelper.appendAmountInput(outSb, session, "Total",
                   AppHelper.formatMoney((data.getRoundedDouble("Amount") )),
                   session.getCurrencyHtmlEntityAt(data.getInt("Currency")),
           AppHelper.translate(session, "Sub Total"), true, scriptName,
           new String[] {
                      "id" , scriptName + "Total",
                      "readonly",  "readonly"
                    }); 
        
         // When the TaxEnabled setting is 0, the tax controls are hidden with CSS but still
         // present in the form.
         AppHelper.appendRaw(outSb, "<div style=\"" 
                 + (session.getSettingInt("TaxEnabled") == 0 ? "display:none;" : "") + " \" >");

        // Changing the mode updates the script's VatInclusive and recomputes the totals
        // immediately.
        AppHelper.appendFormGroup(outSb, session,
                AppHelper.translate(session, "Tax Mode"),
                "<div class=\"input-group\" >" +
		  "<select name=\"VatInclusive\"  class=\"form-control\" onchange=\"pU.ps." + scriptName + ".VatInclusive=this.value;pU.ps." + scriptName + ".calcTotal_Vat(true)\"" +
		" >" +		
		"<option value='1' " +  (VatInclusive == 1 ? " selected ":"") +" >" +  AppHelper.translate(session,"Inclusive") + "</option>" +
		"<option value='0' " +  (VatInclusive == 0 ? " selected ":"") + " >" +  AppHelper.translate(session,"Exclusive") + "</option>" +
		"</select>" +
		"</div>"  
        );
       
           // Vat is read-only and derived on the client. VatRate is editable, limited to 4
           // characters, and recomputes the totals on change.
           AppHelper.appendFormGroup(outSb, session, 
                AppHelper.translate(session, "Value Added Tax"),
		 "<div class=\"input-group\" ><span class=\"input-group-addon "+ scriptName + "tcurrency\">" + session.getCurrencyHtmlEntity()+ "</span>" +  
		 "<input   name=\"Vat\" value=\"" + AppHelper.formatMoney(data.getRoundedDouble("Vat")) + "\" type=\"text\" id=\"" 
                         + scriptName + "Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:200px;margin-right:10px;margin-left:0;\" />"  +
		"<input   name=\"VatRate\"  type=\"text\" value=\"" + vatrate + "\" " +
		 "onchange=\"pU.ps." + scriptName + ".VatRate=this.value;pU.ps." 
                         + scriptName + ".calcTotal_Vat(true)\"" +
		 " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%" +
		"</div>"
                   
        );        
                  
        
        AppHelper.appendRaw(outSb, "</div>");

           AppHelper.appendAmountInput(outSb, session, "ToPay",
				   AppHelper.formatMoney(ToPay),				   
           session.getCurrencyHtmlEntity(),
           AppHelper.translate(session, "Total"), true, scriptName,
           new String[] {
                      "id" , scriptName + "ToPay",
                      "readonly",  "readonly"
                    });
        
          }
              
    // Defines the page's client logic under pU.ps.<scriptName>. calcTotal_Vat sums cell 5 of every
    // row after the header and sets Vat to VatRate/100 of that sum, rounded to 2 decimals. ToPay
    // becomes the sum in inclusive mode, or sum plus Vat otherwise, so rows of 30 and 70 at 15%
    // exclusive give 100, 15 and 115. addcartrow appends a blank row only when the last row
    // already has an ItemID, then renumbers the rows. updatecart fills the active row from the
    // picker, dividing the picked price by the currency rate.
    protected void renderScripts(HttpServletRequest request, StringBuilder outSb, SessionSettings session, DbConnector db, String scriptName,ResultSetWrapper  data ) {
     
        AppHelper.appendRaw(outSb, "<script type=\"text/javascript\">") ;
 
         // Seeds the client's rate and mode from the stored row, so recalculation matches the
         // saved totals until the user changes either one.
         AppHelper.appendRaw(outSb, 
         
                 "pU.ps." + scriptName  + ".VatRate=   " +  data.getRoundedDouble("VatRate") + " ;\n" +
                 
                 "pU.ps." + scriptName  + ".VatInclusive=   " +  data.getInt("VatInclusive") + " ;\n"                 
         
         );

         		// The pickers are created only if absent, so a second open page reuses them.
         		// Validate requires a supplier and skips rows with an empty ItemID cell, which is
         		// the trailing blank row. For every other row it requires qty and price, then
         		// writes ItemID, type, qty, price, the name only when ItemID is '0', and "_",
         		// joining items with newlines to build the five-line format the save parses.
         		// Submitting with no serialized items is refused, and the user must confirm the
         		// amount and supplier.
         		AppHelper.appendRaw(outSb, 
			
                    ""  +
                       (session.getProductType() != 0 ?
//create product picker for later use
"if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n        }":"") +

(session.getUseRawMaterials() != 0 ?
//create raw material picker for later use
"if(!pU[\"rawmaterialpicker\"])        {        pU.create_rawmaterialpicker();\n        }":"") +
                       
"pU.ps." + scriptName  + ".activerow=null;\n" +
"pU.ps." + scriptName  + ".showItemSelector=function(td,type)\n" +
"{\n" +
                "    if(type==1){" +
                "pU.ps." + scriptName  + ".activerow=$(td).parent();" +

                "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"+

		"pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));" +
                "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();" +
                          
                "            }" +
               
                "    else{" +
                "pU.ps." + scriptName  + ".activerow=$(td).parent();" +

                "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"+

		"pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));" +
                "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();" +  

               
                "    }" +        
"};\n" +
"" +
                          
" pU.ps." + scriptName  + ".Validate=function()\n" +
"{\n" +
	"\tif ($$$('" + scriptName + "SupplierID')==\"\" ) {alert('" + AppHelper.translate(session,"Select the") + " " + AppHelper.translate(session,session.getSupplierLabel() ) + "');return false;}\n"  +
        "\tvar items=  $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n" +
	"\tvar len=items.length;\n" +
	"\tvar itemsdata=\"\";\n" +
	"\tvar i=1;\n" +
	"\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" +
	"\t{\n" +
	"\t\tvar sitem=$(items[i]).children();\n" + 
        "      if(sitem.eq(7).text()=='') continue;\n" + 
        "      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the qty');return false;}\n" +
        "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the unit price');return false;}\n" +
	"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" +	
	"\t\titemsdata+=\"\" + sitem.eq(7).text() +\"\\n\";\n" + //ItemID
        "\t\titemsdata+=\"\" + sitem.eq(8).text() +\"\\n\";\n" + //type:2=m or 1=p
	"\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n" +//Qty
        "\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n" +//unit price
        "      if(sitem.eq(7).text()=='0')" +//item name only for items without an ID
	"\t\titemsdata+=\"\" + sitem.eq(1).text();\n" +
        "\t\titemsdata+=\"_\";\n" +
	"\t}\n" + 
	"$$('" + scriptName + "Items').value=(len-1);"  +
	"$$('" + scriptName + "ItemsData').value=itemsdata;"  + 
        
        "if(itemsdata=='') {alert('" + AppHelper.translate(session,"No item was entered") + "'); return false;}" +
       
	"\tif(!confirm('" + AppHelper.translate(session,"About to save") + " " +
						AppHelper.translate(session,"Purchase Order") + " " +
						AppHelper.translate(session,"Transaction of Amount") + ": '+getcomboattr($$('" + 
								scriptName  + "CurrencyID'),'valuesymbol')+' '+$$$('" + 
								scriptName  + "Total')"  +
		"+'\\n " + AppHelper.translate(session,"To")+ " " + 
			AppHelper.translate(session,session.getSupplierLabel() ) + ":\\n ID: '"   +
			"+$$$('" + scriptName   + "SupplierID')+'\\n'"  + 
			"+$('#" + scriptName  + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'\\n"  + 
						 AppHelper.translate(session,"SHOULD I CONTINUE")  + "?'" + 
		")) return false;\n" +
	"return true;" +  
"}\n" +
" pU.ps." + scriptName  + ".callprint=function(POrderID,tdesc)\n" +
"{\n" +
"loadPrintPop(\"POrder_Printer.jsp?ID=\"+POrderID,\"" + AppHelper.translate(session,"Print") + " " + 
		AppHelper.translate(session,"Purchase Order") + " - \"+POrderID);\n" +
"}\n" +
                          
 " pU.ps." + scriptName  + ".editQtyPrice=function(ele,domarkup)\n" +  
"{\n" +
" var actrowc=$(ele).parent().parent().children('td');\n" +
" var tqty=filter($(actrowc[3]).children().eq(0).val());" + 
"actrowc[5].innerHTML= getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n" +

		"\tpU.ps." +  scriptName  + ".calcTotal_Vat(true);\n" +

"}\n" +                          
" pU.ps." + scriptName  + ".updatecart=function(active_element,tr_)\n" +
"{\n" +
"var tr=$(tr_);" + 
  "var type_=$(active_element).attr('pstype');" + 
  "\t//update object\n" +
"var actrowc=pU.ps." + scriptName  + ".activerow.children('td');\n" +
"var  datarowc=tr.children('td');\n" +
  "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='2'?datarowc[1].innerHTML:'');        " +
  "actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='1'?datarowc[1].innerHTML:'');        " +
"actrowc.eq(3).children().eq(1)[0].innerHTML=datarowc[4].innerHTML;        " +
"actrowc.eq(4).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('" + scriptName  + "')));//UnitCostPrice\n" +
"actrowc[7].innerHTML=datarowc[0].innerHTML;\n" +//ItemID
"actrowc[8].innerHTML=type_;\n" +//ItemType:2=m or 1=p
 "$(actrowc[3]).children().eq(0).attr('required','required');\n" +  
 "$(actrowc[4]).children().eq(0).attr('required','required');\n" +  
 "actrowc=datarowc=null;\n" +       
	"\tpU.ps." +  scriptName  + ".calcTotal_Vat();\n" + 
"}\n" +                          
" pU.ps." + scriptName  + ".addcartrow=function(fromblur)\n" +
"{\n" +  "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n" +
"var textval='1';\n" +
"if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find('tr').eq(len-1).children('td').eq(7).text();}catch(exception){}\n" +
 "if( textval!=''){" +
 " var cartitem='<tr class=\"item\" >';\n" +           
 " cartitem +='<td>'+len+'</td>';//S/N\n"+                          
"cartitem +='<td class=\"link " + (session.getUseRawMaterials() == 0 ? "hide" : "") + "\" onclick=\"pU.ps." + scriptName  + ".showItemSelector(this,2)\" ><input pstype=\"2\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName  + ".updatecart\"/><span>" + 
        AppHelper.translate(session,"Click to select") + " " +  session.getMaterialLabel() + " " + 
        AppHelper.translate(session,"item") + "</span></td>';//MAterial Name\n"+      
"cartitem +='<td class=\"link " + (session.getProductType() == 0 ? "hide" : "") + "\" onclick=\"pU.ps." + scriptName  + ".showItemSelector(this,1)\"><input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName  + ".updatecart\"/><span>" + 
        AppHelper.translate(session,"Click to select") + " " + 
        session.getProductLabel()  + " " +  AppHelper.translate(session,"item") + "</span></td>';//Product Name\n"+                          
                          
 " cartitem +='<td><input class=\"inlineeditor2  numeric\"  value=\"\"  onchange=\"pU.ps." + scriptName  + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"+                          
 " cartitem +='<td><input class=\"inlineeditor  numeric \"  value=\"\"   onchange=\"pU.ps." + scriptName  + ".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"+                          
 " cartitem +='<td></td>';//Total\n"+                          
 " cartitem +='<td><a  onclick=\"pU.ps." + scriptName  + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"+   
 " cartitem +='<td class=\"hide\"></td>';//ItemID\n"+                         
"cartitem +='<td class=\"hide\"></td>';//type:2=m or 1=p\n"+                          
 " cartitem +='</tr>';\t\n"+                         
 " $(\"#" + scriptName + "SalesItems\").append(cartitem);\n"+                          
"cartitem=null;  \n"+                            
 " }\n"+   
"pU.ps." + scriptName  + ".sortcartitem();\n" +
"};\n" +                   
                          
"" +                          
" pU.ps." + scriptName  + ".calcTotal_Vat=function(fromblur)\n" +
"{\n" +            
 "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n" +
"\tvar len=obj.length;\n" +
 "\tvar i=1;" +
 "   var Amount=0;\n" +                         
"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
"\t{\n" +                          
 "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n" +			
"\t}\n" +                          
		"  $$('" + scriptName + "Total').value=Amount;\n" +                          
		"$$('" + scriptName + "Vat').value=todecimal( (pU.ps." + scriptName  + 
        ".VatRate/100)*Amount ,2);\n" +                          
	"  if(pU.ps." + scriptName  + ".VatInclusive==1) \n" +                        
	"  {\n" +
	"  $$('" + scriptName + "ToPay').value=$$$('" + scriptName + "Total');\n" + 
	"  }\n" +
	"  else\n" +
	"  {\n" +
	"\t$$('" + scriptName + "ToPay').value= 1*$$('" + scriptName + 
                "Total').value + 1*$$('" + scriptName + "Vat').value ;\n" + 
	"  }\n" +                          
	"$$('" + scriptName + "Total').value=format($$$('" + scriptName + "Total'));" +
	"$$('" + scriptName + "Vat').value=format($$$('" + scriptName + "Vat'));" +
	"$$('" + scriptName + "ToPay').value=format($$$('" + scriptName + "ToPay'));" +
		"pU.ps." + scriptName  + ".addcartrow(fromblur);" +
"};\n" +                   

"" +   
" pU.ps." + scriptName  + ".deletecartitem=function(ind)\n" +   
"{\n" +
"\t$(ind).parents('tr').eq(0).remove();\n" +				
"\tpU.ps." + scriptName  + ".calcTotal_Vat();\n" + 
"\treturn false;\n" +
"\t\n" +                      
"};\n" +                      

" pU.ps." + scriptName  + ".resetform=function()\n" +
"{\n" +                                           
 "\t//alert('called');\n" +                          
 "\t$(\" .item\",$(\"#" + scriptName  + "SalesItems\")).remove();\n" +                     
 "\t$$('" + scriptName  + "Total').value=\"\";\n" +                          
"\t$$('" + scriptName  + "ToPay').value=\"\";\n" +                          
"   $$('" + scriptName  + "ANotes').value='';\n" +                          
"pU.ps." + scriptName  + ".addcartrow();" +
 "  if($$('" + scriptName  + "SupplierID'))    $$('" + scriptName  + "SupplierID').value=''; \n" +  
 "};\n" +             
                          
 " pU.ps." + scriptName  + ".sortcartitem=function()\n" +
"{\n" +                                           
"//get number of children in SaleItems\n" +
 "\tvar obj= $(\"#" + scriptName  + "SalesItems\").find(\"tr\")\n" +
"\tvar len=obj.length;\n" +
 "\tvar i=1;\n" +
"      var $j=0;\n" +
"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
"\t{\n" +
       "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" + 
    "\t}\n" +                          
 "pU.ps." + scriptName  + ".activerow=$(obj[len-1]);" +
 "};\n" +   
 
 "pU.ps." + scriptName  + ".addcartrow();\n" +
		"</script> \n");
        }

    

    // This name is also passed to logSqlError as the source label for SQL failures.
    @Override
    public String getServletInfo() {
        return "POrder_Edit";
    }

   
}
