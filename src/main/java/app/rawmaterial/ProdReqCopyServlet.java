/*
 * Copies one product's production requirements onto one or more other products. Each product has a
 * row in prodrequirements holding a base quantity and comma-separated lists of material IDs,
 * material quantities, product IDs and product quantities. The default branch shows a form with
 * the source product, its requirement lines priced from rawmaterials and products, and a cost
 * total; the form submits with rpMode 4. Modes 4 and 5 check and normalize the IDs, read the
 * source row once, then upsert its values into each destination product's row. Errors from that
 * path are caught and reported through the footer buffer, and success goes to the header buffer.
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

@WebServlet(name = "ProdReq_Copy", urlPatterns = {"/ProdReq_Copy", "/ProdReq_Copy.jsp"})
public class ProdReqCopyServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
      // Access requires module 241; this runs before any branch reads parameters or queries.
      AppHelper.checkModuleAccess(request, settings, db, "241", true);
        // The script name is used as the form target prefix and as the id prefix for the number
        // and total fields.
        String reqScript = AppHelper.getScriptName(request);
        String berror = "";

        StringBuilder pageData = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) { 

            // Modes 1 to 3 add no content.
            case 1:
            case 2:
            case 3:

                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();

                    // Request settings are loaded before the parameters below are read.
                    AppHelper.loadRequestSettings(request, db, settings);

                    String i_productID = AppHelper.getParamText(request, "ProductID");
                    // A missing source ID throws a ConnectionException, whose message ends in the
                    // footer through the generic catch.
                    if (AppHelper.isEmptyValue(i_productID)) {
                        throw new ConnectionException(AppHelper.translateText(settings, "Source "+settings.getProductLabel()+" not Selected"));
                    }
                    // Normalized through numericId, so a non-numeric source ID throws
                    // NumberFormatException and that message goes to the footer instead.
                    i_productID = numericId(i_productID);
                    String i_productIDs = AppHelper.getParamText(request, "ProductIDs");
                    if (AppHelper.isEmptyValue(i_productIDs)) {
                        throw new ConnectionException(AppHelper.translateText(settings, "Destination "+settings.getProductLabel()+"(s) not Selected"));
                    }
                    // Each destination ID is normalized in place, so a value such as " 007"
                    // becomes "7" before it is put in SQL; one bad entry aborts the whole copy
                    // before any write.
                    String[] Rows = AppHelper.splitBy(",", i_productIDs);
                    for (int r = 0; r < Rows.length; r++) {
                        Rows[r] = numericId(Rows[r]);
                    }

                    String RIDs = "";
                    String RQtys = "";
                    String PIDs = "";
                    String PQtys = "";
                    // If the source has no requirements row these defaults are copied, so every
                    // destination ends with BaseQty 1 and empty lists.
                    String baseqty = "1";
                    // Only the first matching row is read.
                    ResultSetWrapper rs0 = db.query("select * from `prodrequirements` where `ProductID`= '"+i_productID+"' ");
                    if (rs0.next()) {

                        baseqty = rs0.getString("BaseQty");
                        RIDs = rs0.getString("RIDs");
                        RQtys = rs0.getString("RQtys");
                        PIDs = rs0.getString("PIDs");
                        PQtys = rs0.getString("PQtys");

                    }
                    rs0.refreshRows();
                    // copy the source requirements onto every destination product
                    for(String prodid : Rows)
                    {
                        // Inserts a new row, or, when the insert collides on a unique key,
                        // overwrites that row's quantities, lists, user and timestamp with the
                        // source values.
                        String sql = "INSERT INTO `prodrequirements` set `ProductID`= '"+prodid+"' "
                                + ",`BaseQty`='"+baseqty+"' "
                                + ",RIDs='"+RIDs+"' "
                                + ",RQtys='"+RQtys+"' "
                                + ",PIDs='"+PIDs+"' "
                                + ",PQtys='"+PQtys+"' "

                                + ",`UserID`='"+settings.getUserId() +"' "
                                + ",`DateTime`=UTC_TIMESTAMP() "
                                + " ON DUPLICATE KEY UPDATE "
                                + "`BaseQty`='" + baseqty + "' "
                                + ",RIDs='" + RIDs + "' "
                                + ",RQtys='" + RQtys + "' "
                                + ",PIDs='" + PIDs + "' "
                                + ",PQtys='" + PQtys + "' "
                                + ",`UserID`='"+settings.getUserId()+"' "
                                + ",`DateTime`=UTC_TIMESTAMP() "
                                ;

                        // One statement runs per destination, in the order the IDs were submitted.
                        db.executeUpdate(sql);

                    }
                    // Reached only after every destination was written.
                    AppHelper.recordSubmission(request, db, settings);

                    // The log names the source ID and the destination list as submitted, not the
                    // normalized values.
                    AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Copied over")+" "+AppHelper.translateWord(settings, "Production")+" "+AppHelper.translateWord(settings, "Requirement")+" "+AppHelper.translateWord(settings, "for")+" "+AppHelper.translateWord(settings, settings.getProductLabel())+" ID:"+i_productID+" to :"+i_productIDs);

                    settings.setHeaderBuffer(AppHelper.translateText(settings, "Production Requirement for "+settings.getProductLabel()+"")+ " ID:"+i_productID+" "+AppHelper.translateText(settings, "copied over to ")+i_productIDs);

                } catch (SQLException se) {
                    // SQL errors are logged with the last query run; other exceptions only set the
                    // footer message.
                    AppHelper.logSqlError(db.getLastQuery(), se, settings, getServletInfo());
                } catch (Exception e) {
                    settings.setFooterBuffer(e.getMessage());
                }

                // Appended on both success and failure, so the reply carries whichever buffer was
                // set.
                AppHelper.appendReply(pageData, settings, null);

                break;

            default:

                // The form posts back with rpMode 4, which runs the copy branch.
                AppHelper.appendFormHeader(pageData, settings, reqScript, "rpMode", "4", "action", "ProdReq_Copy.jsp");
                String i_ID = "";
                String i_CopyToIDs = "";
                // A non-numeric ProductID makes Long.parseLong throw, and this branch catches
                // nothing.
                i_ID = numericId(AppHelper.getParamString(request, "ProductID"));

                ResultSetWrapper rs = null;
                rs = db.query("select `Name` from `products` "
                        +"where `ID`="+i_ID);
                // Precondition: a product with this ID exists, because the result of next() is not
                // checked before reading Name.
                rs.next();
                String productName = rs.getString("Name");
                AppHelper.appendReadOnlyField(pageData, settings, "ProductID", i_ID + " : " + productName, "Source "+settings.getProductLabel());

                // Prefilled from the BaseQty request parameter; the copy branch takes BaseQty from
                // the source row, not from this field.
                AppHelper.appendNumberField(pageData, settings,"BaseQty",AppHelper.getParamString(request, "BaseQty")+"", AppHelper.translateText(settings, "Base Production Quantity"), reqScript+"BaseQty", true);

                // The picker fills ProductIDs, which the copy branch splits on commas.
                AppHelper.appendPopupPicker(pageData, settings, "productpicker", "ProductIDs", "", AppHelper.translateText(settings, "Copy to "+settings.getProductLabel()), true);

                AppHelper.appendHtml(pageData, "     \n"
                        + "      <hr class=\"clear\" width=\"100%\" />\n" 
                        + "<div  class=\"scrolldiv table-responsive \">\n" 
                        + "       <table  class=\"table table-condensed table-striped\"   >\n" 
                        + "       \t<tbody>\n"
                        + "<tr>\n"
                        + "<th>"+ AppHelper.translateText(settings, "S/N")+"</th>\n"
                        + "<th>" + AppHelper.translateText(settings, settings.getMaterialLabel()) +"</th>\n"
                        + "<th class='" + ((settings.getUseProductAsMaterial() == 0) ? "hide" : "") + "' >" + AppHelper.translateText(settings, settings.getProductLabel()) + "</th>  "     
                        + "<th>" + AppHelper.translateText(settings, "Qty") + "</th>\n"                                    
                        + "<th>" + AppHelper.translateText(settings, "Unit Measure")+"</th>\n" 
                        + "<th>" + AppHelper.translateText(settings, "Unit Cost") + "</th>\n"
                        + "<th>" + AppHelper.translateText(settings, "Total Cost") + "</th>\n"
                        + "</tr>\n");

                // Running sum of the material and product line costs, shown as the total at the
                // bottom.
                double dtotal = 0;

                ResultSetWrapper rs0 = db.query("select * from `prodrequirements` where `ProductID`= '"+i_ID+"' ");
                if (rs0.next()) {

                    // Shared by both loops, so product lines continue the S/N numbering after the
                    // material lines.
                    int counter = 0;

                    String RIDs = rs0.getString("RIDs");
                    if(AppHelper.hasText(RIDs)){
                        String RQtys = rs0.getString("RQtys");

                        String[] MaterialIds = AppHelper.splitBy(",",RIDs);
                        String[] MaterialQty = AppHelper.splitBy(",",RQtys);

                        int rowCount = 0;
                        // calculate the number of items
                        rowCount = AppHelper.countItems(MaterialIds);
                        Map<String, String> idQtyMap = new HashMap<String, String>();
                        // Pairs the i-th ID with the i-th quantity; RIDs "3,5" with RQtys "2,0.5"
                        // gives {3:2, 5:0.5}, and for a repeated ID the later quantity wins.
                        for (int i1 = 0; i1 < rowCount; i1++) {                     
                            idQtyMap.put(MaterialIds[i1], MaterialQty[i1]);                                          
                        }

                        // Rows return in database order, not list order, so each quantity is
                        // looked up by ID in the map.
                        ResultSetWrapper rsmats = db.query("select * from `rawmaterials` where `ID` in ("+RIDs+")");
                        while(rsmats.next())
                        {

                            double req_qty = AppHelper.parseAmount(idQtyMap.get(rsmats.getString("ID")));
                            // Line cost is quantity times rounded unit price; quantity 2 at price
                            // 4.5 gives 9.0.
                            double price = req_qty * rsmats.getRoundedDouble("Price");

                            counter=counter+1;

                            AppHelper.appendHtml(pageData, "<tr class=\"item\" ><td>"+counter+"</td>" 
                                    +"<td class=\"link \"  > <span>" +  rsmats.getString("Name") + "</span></td>"
                                    + "<td class=\"link "+((settings.getUseProductAsMaterial()==0)?"hide":"")+"\"  ><span></span></td>"
                                    + "<td class=\" \" >"
                                    +  "<input class=\"inlineeditor2 numeric\" readonly value=\""+idQtyMap.get(rsmats.getString("ID"))+"\"   /></td>"
                                    + "<td>" + ((AppHelper.hasText(rsmats.getString("Measure")) ) ? " "+rsmats.getString("Measure"):"") + "</td>"
                                    + "<td>"+AppHelper.formatPrice(rsmats.getString("Price"))+"</td>"
                                    + "<td>"+AppHelper.formatAmount(price)+"</td>"
                                    + "</tr>\t\n");

                            dtotal=dtotal+price;

                        }
                        rsmats.refreshRows();
                    }
                    String PIDs = rs0.getString("PIDs");
                    if(AppHelper.hasText(PIDs))
                    {
                        String PQtys = rs0.getString("PQtys");
                        String[] ProductIds = AppHelper.splitBy(",",PIDs);
                        String[] ProductQty = AppHelper.splitBy(",",PQtys);
                        int rowCount = 0;
                        // calculate the number of items
                        rowCount = AppHelper.countItems(ProductIds);
                        // The same ID-to-quantity pairing for sub-products, priced from their
                        // CPrice.
                        Map<String, String> idQtyMap = new HashMap<String, String>();
                        for (int i1 = 0; i1 < rowCount; i1++) {                     
                            idQtyMap.put(ProductIds[i1], ProductQty[i1]);                                          
                        }

                        ResultSetWrapper rsprods = db.query("select * from `products` where `ID` in ("+PIDs+")");
                        while(rsprods.next())
                        {
                            double req_qty = AppHelper.parseAmount(idQtyMap.get(rsprods.getString("ID")));
                            double price = req_qty * rsprods.getRoundedDouble("CPrice");

                            counter=counter+1;

                            // Product lines leave the material cell empty and put the name in the
                            // product column.
                            AppHelper.appendHtml(pageData, "<tr class=\"item\" ><td>"+counter+"</td>" 
                                    +"<td class=\"link \" > <span></span></td>"
                                    + "<td class=\"link "+((settings.getUseProductAsMaterial()==0)?"hide":"")+"\" > <span>" +  rsprods.getString("Name") + "</span></td>"
                                    + "<td class=\" \" >"
                                    +  "<input class=\"inlineeditor2 numeric\" readonly value=\""+idQtyMap.get(rsprods.getString("ID"))+"\"   /></td>"
                                    + "<td>" + ((AppHelper.hasText(rsprods.getString("Measure")) ) ? " "+rsprods.getString("Measure"):"") + "</td>"
                                    + "<td>"+AppHelper.formatPrice(rsprods.getString("CPrice"))+"</td>"
                                    + "<td>"+AppHelper.formatAmount(price)+"</td>"
                                    + "</tr>\t\n");

                            dtotal=dtotal+price;

                        }
                        rsprods.refreshRows();

                    }
                }

                // Runs whether or not the source had a row.
                rs0.refreshRows();
                AppHelper.appendHtml(pageData, "</tbody>\n"
                        + "</table>\n"
                        + "</div>\n"
                        + "<hr class=\"clear\" width=\"100%\" />");
                AppHelper.appendHtml(pageData,"<div class=\"col-sm-6 padding-lr-20\" >" );
                AppHelper.appendHtml(pageData,"<div"
                        +" class=\"form-group no-margin-bottom\">"+ AppHelper.translateText(settings, "Total cost of")+" Items "+AppHelper.translateText(settings, "needed") +"</div>" 
                        );
                AppHelper.appendHtml(pageData, "<div class=\"form-group\">");

                // The total is shown read-only with the currency symbol.
                AppHelper.appendTotalField(pageData, settings,"TotalValue", AppHelper.formatAmount(dtotal),
                        settings.getCurrencyHtmlEntity(), true, reqScript,"id", reqScript + "Total","readonly","readonly");
                AppHelper.appendHtml(pageData, "</div>");
                AppHelper.appendHtml(pageData, "</div>");

                AppHelper.appendScriptBlock(pageData, settings, reqScript);

                break;

        }
        // The page title is the same for every mode.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateText(settings,"Duplicate Production Requirements"), pageData, rpMode);

    }

    // Trims the value and writes it back as a plain decimal long, for example "+0042" becomes
    // "42"; a non-numeric or out-of-range value throws NumberFormatException.
    private static String numericId(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to logSqlError when an SQL error is logged.
        return "ProdReq_Copy";
    }
}
