/*
 * Computes the raw materials and sub-products needed to make a chosen target quantity of several
 * products at once, and what they cost. Any rpMode other than 1 to 5 gets an entry form. Modes 1
 * to 3 read the selected product ids and the quantity, load each product's requirement row, scale
 * its listed quantities by target over base quantity, and sum them per material id and per product
 * id across all selected products. Two further queries price those sums, one against raw material
 * prices and one against product cost prices, and a read-only field shows the grand total. All
 * HTML builds up in one buffer that is handed to the shared output writer at the end.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns reach this same servlet.
 */
@WebServlet(name="ProdReq_UseBulk", urlPatterns={"/ProdReq_UseBulk","/ProdReq_UseBulk.jsp"})
public   class ProductionRequirementBulkUse extends BaseServlet
{

	// Runs the session and module checks first, then picks a branch by rpMode; each branch falls
	// through to the single writeOutput call at the end, so errors caught below still produce a
	// page.
	@Override
	public void renderPage( HttpServletRequest aRequest ,  HttpServletResponse aResponse, DbConnector dbManager, SessionSettings sessionSettings)
	{
		
		AppHelper.checkSession(aRequest,  aResponse, sessionSettings,  dbManager);
AppHelper.checkModuleAccess2(aRequest,sessionSettings,dbManager,"241,242",true);

		String myScriptName=AppHelper.getScriptName(aRequest);
		String mSQL="";
		StringBuilder stringBuilder2=new StringBuilder ();

        	// rpMode chooses the branch: 1 to 3 calculate, 4 and 5 add nothing, and any other
        	// value shows the form.
        	int rpMode= AppHelper.getIntParam(aRequest, "rpMode");
		
			switch( rpMode )
			{
			case 1:
			case 2:
			case 3:

				String query=""  ;
				try
				{
					if (false) throw new SQLException();
					// Blank input and input that fails the pattern check both raise the same
					// message, which the generic catch turns into an alert before any table HTML
					// is appended.
					String ids =   AppHelper.getStringValue(aRequest,"ProductIDs");
					double qty=AppHelper.getDoubleValue(aRequest,"Qty");
					if( AppHelper.isBlank(ids)){
						throw new ConnectionException(" Product(s) not Selected" );
					}
					// only a comma-separated list of numeric ids may reach the query
					if( !ids.matches("\\s*-?\\d+\\s*(,\\s*-?\\d+\\s*)*")){
						throw new ConnectionException(" Product(s) not Selected" );
					}
					
					// Only exactly zero is rejected; a negative quantity passes and scales every
					// requirement negatively.
					if(qty==0){
						throw new ConnectionException(  "Quantity not Provided" );
					}
					
					// accumulated quantities per raw material id and per product id
					Map<Integer,CurrencyTotals> rawmap=new HashMap<Integer,CurrencyTotals>();
					Map<Integer,CurrencyTotals> prodmap=new HashMap<Integer,CurrencyTotals>();
					
					AppHelper.appendHtml(stringBuilder2,   "<h3>"+AppHelper.translate(sessionSettings, "Production Items")+"</h3>" 
							+"<div  class=\"scrolldiv\">\n"
							+"       <table  class=\"table table-condensed table-striped\"  >\n"
							+"       \t<tbody>\n"
							+"<tr>\n"	
							+ "<th>ID</th>\n"
							+  "<th>Name</th>\n"
							+"<th>"+   AppHelper.translate(sessionSettings, "Base Production Quantity")+    "</th>\n"
							+ "<th>"+    AppHelper.translate(sessionSettings, "Target Production Quantity")+     "</th>\n"
							+ "</tr>\n");
					// Both id lists start with 0 so the later IN clauses stay valid even when no
					// selected product lists any material or sub-product; ids from every row are
					// appended, duplicates included.
					String r_ids="0",pids="0";
					double ratio;
					ResultSetWrapper rs=dbManager.query( "select `prodrequirements`.* ,`products`.`Name`,`products`.`Measure`"
							+"from `prodrequirements`,`products` where `prodrequirements`.`ProductID`=`products`.`ID` "
							+"and `ProductID` in ("+  ids + ")" );
					while( rs.next() ){
						
						// Scale factor per product: a target of 50 against BaseQty 10 gives 5, so
						// a listed quantity of 2 becomes 10.
						ratio=qty/rs.readDouble("BaseQty");
						String idRow,qRow,subRow[],subqRow[];
						int idint,i;
						CurrencyTotals curtots;
						int arlen;
						// RIDs and RQtys are parallel comma lists, where position i of one pairs
						// with position i of the other, so both must hold the same number of
						// entries in the same order.
						idRow=rs.getString("RIDs");
						if(AppHelper.isNotBlank(idRow)){
					    	r_ids=r_ids+ ","+idRow;
					    	qRow=rs.getString("RQtys");
					    	subRow=AppHelper.splitBy(",",idRow);
					    	subqRow=AppHelper.splitBy(",",qRow);
					    	arlen=AppHelper.arrayLength(subRow);
						    for( i=0;i<arlen;i++  ){
						    	idint=AppHelper.parseIntStripped(subRow[i]);
						    	
						    	// Totals are keyed by the integer id, so a material used by two
						    	// selected products collects both scaled amounts: 10 from one and
						    	// 4 from another give 14.
						    	curtots=rawmap.get(idint);
						    	if(curtots==null){
						    		curtots=new CurrencyTotals(idint);
						    		rawmap.put(idint, curtots);
						    	}
						    	// Slot 1 of CurrencyTotals holds the running quantity, and the
						    	// pricing loops below read that same slot.
						    	curtots.add(1,ratio*AppHelper.parseDoubleSafe(subqRow[i]));
						    }
					    }
					    
						// Sub-products follow the same pairing and summing as raw materials, in
						// their own map.
						idRow=rs.getString("PIDs");
						if(AppHelper.isNotBlank(idRow)){
					    	pids=pids + ","+idRow;
					    	qRow=rs.getString("PQtys");
					    	subRow=AppHelper.splitBy(",",idRow);
					    	subqRow=AppHelper.splitBy(",",qRow);
					    	arlen=AppHelper.arrayLength(subRow);
						    for( i=0;i<arlen;i++  ){
						    	idint=AppHelper.parseIntStripped(subRow[i]);
						    	
						    	curtots=prodmap.get(idint);
						    	if(curtots==null){
						    		curtots=new CurrencyTotals(idint);
						    		prodmap.put(idint, curtots);
						    	}
						    	curtots.add(1,ratio*AppHelper.parseDoubleSafe(subqRow[i]));
						    }
					    }
						
						
						
				    	// The product id is written as read, while name and measure pass through
				    	// escapeHtml; the target column repeats the one entered quantity for every
				    	// product.
				    	AppHelper.appendHtml(stringBuilder2,
				    			"<tr><td>"+rs.getString("ProductID")+"</td>"
				         		+"<td>"+escapeHtml(rs.getString("Name"))+"</td>"
				         		+"<td>"+AppHelper.formatAmountSuffix(rs.readDouble("BaseQty")   , escapeHtml(rs.getString("Measure")) )+    "</td>"
				         		+ "<td>"+AppHelper.formatAmountSuffix(qty,escapeHtml(rs.getString("Measure")) )+     "</td>"
				         		+"</tr>\t\n");
					}
					rs.refreshRows();
					AppHelper.appendHtml(stringBuilder2,"</tbody>\n" 
							+"</table>\n" 
							+"</div>\n" );	
					
					
					AppHelper.appendHtml(stringBuilder2,   
							"<hr class=\"clear\" width=\"100%\" />"
							+"<h3>"+AppHelper.translate(sessionSettings, "Production Requirements")+"</h3>" 
							+"<div  class=\"scrolldiv\">\n"
							+"       <table  class=\"table table-condensed table-striped\"  >\n"
							+"       \t<tbody>\n"
							+"<tr>\n"	
							+ "<th>S/N</th>\n"
							+  "<th>"+sessionSettings.getMaterialLabel()+"</th>\n"
							+"<th>"+sessionSettings.getProductLabel()+    "</th>\n"
							+ "<th>"+    AppHelper.translate(sessionSettings, "Quantity Needed")+     "</th>\n"
							+ "<th>"+    AppHelper.translate(sessionSettings, "Cost of Needed")+     "</th>\n"
							+ "</tr>\n"
 );
					// i numbers rows across both sections, so product rows continue from the last
					// material's serial number.
					int i=0;
					double total=0;
					double row;
					if(AppHelper.isNotBlank(r_ids)){
						// An id that appears several times in r_ids still returns one row, so each
						// material is listed once with its summed quantity.
						rs=  dbManager.query( "select * from `rawmaterials` where `ID` in ("+r_ids+")" );	
						
						while( rs.next() ){
							// Cost is the summed quantity times the unit Price, e.g. 14 units at
							// 2.50 give 35.00.
							row=rawmap.get(rs.getInt("ID")).get(1)*rs.readDouble("Price");
							i++;
							AppHelper.appendHtml(stringBuilder2,
									"<tr><td>"+i+"</td>"
									+"<td>"+escapeHtml(rs.getString("Name"))+"</td>"
									+"<td></td>"
							    	+"<td>"+AppHelper.formatAmountSuffix(rawmap.get(rs.getInt("ID")).get(1),escapeHtml(rs.getString("Measure")))+"</td>"
									+"<td>"+AppHelper.formatMoneyWithSymbol(row,sessionSettings.getCurrencyHtmlEntity())+"</td>"
									+"</tr>\t\n");
							
							total+=row;
							
						}
					}
					if(AppHelper.isNotBlank(pids)){
						rs=  dbManager.query( "select * from `products` where `ID` in ("+pids+")" );
						while( rs.next() ){
							// Sub-products are priced by the CPrice column instead of Price.
							row=prodmap.get(rs.getInt("ID")).get(1)*rs.readDouble("CPrice");
							i++;
							AppHelper.appendHtml(stringBuilder2,
									"<tr><td>"+i+"</td>"
									+"<td></td>"
									+"<td>"+escapeHtml(rs.getString("Name"))+"</td>"
									+"<td>"+AppHelper.formatAmountSuffix(prodmap.get(rs.getInt("ID")).get(1),escapeHtml(rs.getString("Measure")))+"</td>"
									+"<td>"+AppHelper.formatMoneyWithSymbol(row,sessionSettings.getCurrencyHtmlEntity())+"</td>"
									+"</tr>\t\n");
							
							total+=row;
						}

					}
					
					AppHelper.appendHtml(stringBuilder2,"</tbody>\n" 
							+"</table>\n" 
							+"</div>\n" );	
					
					AppHelper.appendHtml(stringBuilder2,"<div class=\"col-sm-12 \" >" );

					AppHelper.appendHtml(stringBuilder2,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(sessionSettings, "Total cost of quantity needed")+"</div>" );
					AppHelper.appendHtml(stringBuilder2,"<div class=\"form-group\">" );

					// The grand total of both sections is shown in a read-only currency field.
					AppHelper.appendCurrencyInput(stringBuilder2,sessionSettings, "TotalValue", AppHelper.formatMoney(total), sessionSettings.getCurrencyHtmlEntity(), true, myScriptName, new String[]{"readonly", "readonly"});
					AppHelper.appendHtml(stringBuilder2,"</div>" );
					AppHelper.appendHtml(stringBuilder2,"</div>" );	
					rawmap.clear();
					rawmap=null;
					prodmap.clear();
					prodmap=null;

				}
				catch(SQLException e2)
				{
					// SQL failures are logged with the last query and this servlet's name; no
					// alert is added to the page.
					AppHelper.logSqlErrorNamed( dbManager.getLastQuery() , e2 , sessionSettings, this.getServletInfo() );
				}
				catch(Exception e)
				{
					AppHelper.appendAlert( stringBuilder2, e.getMessage() );
				}




				break;
			// Modes 4 and 5 add nothing, and writeOutput still runs with an empty body.
			case 4:
			case  5  :
				break;

			// Entry form: a multi-select product picker feeding ProductIDs, the target quantity
			// field, and a search box that submits to this script.
			default:
				AppHelper.appendFormOpen( stringBuilder2,sessionSettings , myScriptName);     	
				
AppHelper.appendPopupPicker(stringBuilder2, sessionSettings, "productpicker", "ProductIDs",  "",AppHelper.translate(sessionSettings,"Select Multiple "+sessionSettings.getProductLabel())   ,    true);
				AppHelper.appendTextInput(stringBuilder2,sessionSettings ,"Qty",""   ,  AppHelper.translate(sessionSettings, "Enter Target Production Quantity") );     
				
				AppHelper.appendSearchBox(stringBuilder2,sessionSettings ,myScriptName	 );
				
		}
		
		
		// Every branch reaches this call; the title is translated and rpMode is passed on.
		AppHelper.writeOutput( aRequest,aResponse,dbManager,sessionSettings,AppHelper.translate(sessionSettings, "Use Bulk Production Requirement Calculator"), stringBuilder2 ,rpMode);
	} 

// Replaces the five HTML-special characters with entities, e.g. Tom's <b> becomes Tom&#39;s
// &lt;b&gt;; all other characters are copied, and null comes back as null.
private static String escapeHtml(String text) {
	if (text == null) {
		return null;
	}
	StringBuilder out = new StringBuilder(text.length());
	for (int k = 0; k < text.length(); k++) {
		char c = text.charAt(k);
		switch (c) {
		case '&': out.append("&amp;"); break;
		case '<': out.append("&lt;"); break;
		case '>': out.append("&gt;"); break;
		case '"': out.append("&quot;"); break;
		case '\'': out.append("&#39;"); break;
		default: out.append(c);
		}
	}
	return out.toString();
}

// Returns the name passed to the SQL error log as the source of a failure.
@Override
public String getServletInfo() {
return "ProdReq_UseBulk";
}
}
