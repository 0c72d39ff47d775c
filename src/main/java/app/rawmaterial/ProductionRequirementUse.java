/*
 * Computes the raw materials and sub-products needed to make a target quantity of one product,
 * with costs at both the base and the target quantity. The default mode renders an entry form that
 * carries rpMode 5 and targets a result div on the same page. Modes 4 and 5 read ProductID and
 * Qty, load the product's requirement row and build id-to-quantity maps from its comma lists. Each
 * listed material and sub-product is then priced, with base quantity and cost shown beside the
 * scaled quantity and cost, and both totals appear in read-only fields. Modes 1 to 3 produce no
 * body.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name="ProdReq_Use", urlPatterns={"/ProdReq_Use","/ProdReq_Use.jsp"})
public   class ProductionRequirementUse extends BaseServlet
{

	// Runs the session and module checks before anything else; every branch then falls through to
	// the single writeOutput call at the end, so a caught error still yields a page.
	@Override
	public void renderPage( HttpServletRequest aRequest ,  HttpServletResponse aResponse, DbConnector dbManager, SessionSettings sessionSettings)
	{
		
		AppHelper.checkSession(aRequest,  aResponse, sessionSettings,  dbManager);
AppHelper.checkModuleAccess2(aRequest,sessionSettings,dbManager,"241,242",true);

			String myScriptName=AppHelper.getScriptName(aRequest);
			String mSQL="";
			StringBuilder stringBuilder2=new StringBuilder ();

            	// rpMode picks the branch: 4 and 5 calculate, 1 to 3 add nothing, and any other
            	// value shows the form.
            	int rpMode= AppHelper.getIntParam(aRequest, "rpMode");
		
				switch( rpMode )
				{
				case 1:
				case 2:
				case 3:
					break;
					
				case 4:
				case  5  :
					String query=""  ;
					try
					{
						if (false) throw new SQLException();
						// A ProductID or Qty of 0 is rejected; the resulting ConnectionException
						// reaches the generic catch and becomes an alert.
						int itemID  =  AppHelper.getIntValue(aRequest,"ProductID");
						double qty=AppHelper.getDoubleValue(aRequest,"Qty");
						if(itemID==0){
							throw new ConnectionException(" Product not Selected" );
						}
						
						if(qty==0){
							throw new ConnectionException(  "Quantity not Provided" );
						}
	
						double baseqty=1;
						// The product id is an int, so the quoted comparison only ever holds
						// digits; only the first matching requirement row is used.
						ResultSetWrapper rs= dbManager.query( "select * from `prodrequirements` where `ProductID`= '"+itemID+"' " );
						if( rs.next() )
						{
							// target quantity relative to the base production quantity
							double ratio=qty/(rs.readDouble("BaseQty"));
							String productname,rids,pids;
							String rqtys,rs_array_qts[]=null,r_array_ids[]=null,p_array_ids[]=null,pqtys,ps_array_qts[]=null;;
							// RIDs/RQtys and PIDs/PQtys are parallel comma lists read from the
							// same row, paired by position.
							rids=rs.getString("RIDs");
							rqtys=null;
							pids=null;
							pqtys=null;
							int i=0,arlen;
						    // m[0]: raw material id -> quantity, m[1]: product id -> quantity
						    Map m[]=new Map[2];
						    
						    if(AppHelper.isNotBlank(rids)){
						    	rqtys=rs.getString("RQtys");
						    	r_array_ids=AppHelper.splitBy(",",rids);
						    	rs_array_qts=AppHelper.splitBy(",",rqtys);
						    	arlen=AppHelper.arrayLength(r_array_ids);
						    	// The map is created only when the id list is non-blank, so a null
						    	// m[0] means the product lists no raw materials and that section
						    	// is skipped below.
						    	m[0]= new HashMap();
							    for( i=0;i<arlen;i++  ){
							    	// Keys and values stay as the split strings: a repeated id
							    	// keeps its last quantity, and the lookups below must match
							    	// the ID column's text exactly.
							    	m[0].put(r_array_ids[i], rs_array_qts[i]);
							    }
						    }
						    
						    pids=rs.getString("PIDs");
						    if(AppHelper.isNotBlank(pids)){
						    	pqtys=rs.getString("PQtys");
						    	p_array_ids=AppHelper.splitBy(",",pids);
						    	ps_array_qts=AppHelper.splitBy(",",pqtys);
						    	arlen=AppHelper.arrayLength(p_array_ids);
					    		m[1]= new HashMap();
							    for( i=0;i<arlen;i++ ){
							    	m[1].put(p_array_ids[i], ps_array_qts[i]);
							    }
						    }
						    i=0;
							// The product's name and measure come from a second query and are
							// escaped once, for reuse in the header table.
							ResultSetWrapper 			rs2= dbManager.query( "select `Name`,`Measure` from `products` where `ID`="+itemID );			
							rs2.next();
							productname=escapeHtml(rs2.getString("Name"));
							String measure=escapeHtml(rs2.getString("Measure"));
							// The header sums up the product, base quantity and target quantity,
							// then opens the item table with both needed and base columns.
							AppHelper.appendHtml(stringBuilder2,
									"<h3>"+AppHelper.translate(sessionSettings, "Production Requirements")+"</h3>" 
									+"       <table class=\"table table-condensed table-striped\"  >\n" 
									+"<tr>"
									+"<td>"+sessionSettings.getProductLabel()+" Name:</td>"
									+"<td>" + productname + "</td>" 
									+"</tr>\t\n" 
									+"<tr>"
									+"<td>"+  AppHelper.translate(sessionSettings, "Base Production Quantity")+": </td>"
									+"<td>" + AppHelper.formatQuantity(rs.readDouble("BaseQty")) + " "+measure+"</td>" 
									+"</tr>\t\n" 
									+"<tr>"
									+"<td>"+  AppHelper.translate(sessionSettings, "Target Production Quantity")+": </td>"
									+"<td>" + AppHelper.formatNumber(qty, 2) + " "+measure+"</td>" 
									+"</tr>\t\n" 
									+"</tr>\t\n" 
									+"       </table>\n" 
									+ "<hr class=\"clear\" width=\"100%\" />"
									+ "<div  class=\"scrolldiv\">\n"
									+"       <table  class=\"table table-condensed table-striped\"  >\n" 
									+"       \t<tbody>\n"
									+"<tr>\n" + "<th>S/N</th>\n" + "<th>" + sessionSettings.getMaterialLabel() + "</th>\n"
									+ "<th>" + sessionSettings.getProductLabel() + "</th>\n" + "<th>"
									+ AppHelper.translate(sessionSettings, "Quantity Needed") + "</th>\n" + "<th>"
									+ AppHelper.translate(sessionSettings, "Cost of Needed") + "</th>\n" + "<th>"
									+ AppHelper.translate(sessionSettings, "Base Quantity") + "</th>\n" + "<th>"
									+ AppHelper.translate(sessionSettings, "Cost of Base") + "</th>\n" + "</tr>\n");
							
							// row_productivecost sums cost at the base quantity, and
							// row_requirecost sums cost at the target quantity.
							double row_productivecost=0;
							double row_requirecost=0;
		
							if(AppHelper.isNotBlank(rids) && m[0]!=null)
							{
								// rids is reused as the IN list, so each listed material comes
								// back once.
								rs=  dbManager.query( "select * from `rawmaterials` where `ID` in ("+rids+")" );
								
								while( rs.next() )
								{
									
									// Needed cost is ratio times listed quantity times Price:
									// BaseQty 20 and target 30 give a ratio of 1.5, so a listed 8
									// at Price 2.50 needs 12 units costing 30.00.
									double needed= ratio*AppHelper.parseDoubleSafe((String) m[0].get(rs.getString("ID")))*rs.readDouble("Price");
									// Base cost drops the ratio, so the same 8 at 2.50 costs
									// 20.00.
									double base= AppHelper.parseDoubleSafe((String) m[0].get(rs.getString("ID")))*rs.readDouble("Price");
									i++;
									// The quantity columns add the measure only when present; the
									// needed quantity is rounded to two places and the base
									// quantity is reformatted from its stored string.
									AppHelper.appendHtml(stringBuilder2,
											"<tr><td>"+i+"</td>"
											+"<td>"+escapeHtml(rs.getString("Name"))+"</td>"
											+"<td></td>"
											+ "<td>" + AppHelper.formatNumber(ratio * AppHelper.parseDoubleSafe((String) m[0].get(
									rs.getString("ID"))), 2) + " " + (AppHelper.isNotBlank(rs.getString("Measure"))
									? " " + escapeHtml(rs.getString("Measure")) : "") + "</td>" + "<td>"
									+ AppHelper.formatMoneyWithSymbol(needed,
									sessionSettings.getCurrencyHtmlEntity()) + "</td>"
									+ "<td>" + AppHelper.formatDecimalString((String) m[0].get(
									rs.getString("ID")), 2) + " " + (AppHelper.isNotBlank(rs.getString(
									"Measure")) ? " " + escapeHtml(rs.getString("Measure")) : "") + "</td>"
									+ "<td>" + AppHelper.formatMoneyWithSymbol(base,
									sessionSettings.getCurrencyHtmlEntity()) + "</td>" + "</tr>\t\n");
									
									
									row_productivecost+=base;
									
									row_requirecost+=needed;
								}
							}
							if(AppHelper.isNotBlank(pids) && m[1]!=null)
							{
								// Sub-products use the same scaling but take the CPrice column as
								// their unit price.
								rs=  dbManager.query( "select * from `products` where `ID` in ("+pids+")" );
								while( rs.next() )
								{
									
									double needed= ratio*AppHelper.parseDoubleSafe((String) m[1].get(rs.getString("ID")))*rs.readDouble("CPrice");
									double base= AppHelper.parseDoubleSafe((String) m[1].get(rs.getString("ID")))*rs.readDouble("CPrice");
								// i continues from the material rows, so serial numbers run on
								// through both sections.
								i++;
						AppHelper.appendHtml(stringBuilder2,
								"<tr><td>"+i+"</td>"
								+"<td></td>"
								+"<td>"+escapeHtml(rs.getString("Name"))+"</td>"
								+ "<td>" + AppHelper.formatNumber(ratio * AppHelper.parseDoubleSafe((String) m[1].get(
					rs.getString("ID"))), 2) + " " + (AppHelper.isNotBlank(rs.getString("Measure"))
					? " " + escapeHtml(rs.getString("Measure")) : "") + "</td>" + "<td>"
					+ AppHelper.formatMoneyWithSymbol(needed,
					sessionSettings.getCurrencyHtmlEntity()) + "</td>"
					+ "<td>" + AppHelper.formatDecimalString((String) m[1].get(
					rs.getString("ID")), 2) + " " + (AppHelper.isNotBlank(rs.getString(
					"Measure")) ? " " + escapeHtml(rs.getString("Measure")) : "") + "</td>"
					+ "<td>" + AppHelper.formatMoneyWithSymbol(base,
					sessionSettings.getCurrencyHtmlEntity()) + "</td>" + "</tr>\t\n");
								
								row_productivecost+=base;
								
								row_requirecost+=needed;
								
							}}
							rs.refreshRows();
							AppHelper.appendHtml(stringBuilder2,"</tbody>\n" 
									+"</table>\n" 
									+"</div>\n" );	
							AppHelper.appendHtml(stringBuilder2,"<div class=\"col-sm-12 \" >" );
							AppHelper.appendHtml(stringBuilder2,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(sessionSettings, "Total cost of base quantity")+"</div>" );

							AppHelper.appendHtml(stringBuilder2,"<div class=\"form-group\">" );

							// The total at base quantity comes first and the total at target
							// quantity follows, both as read-only currency fields.
							AppHelper.appendCurrencyInput(stringBuilder2,sessionSettings, "TotalValue", AppHelper.formatMoney(row_productivecost), sessionSettings.getCurrencyHtmlEntity(), true, myScriptName, new String[]{"readonly", "readonly"});		 
							AppHelper.appendHtml(stringBuilder2,"</div>" );

							AppHelper.appendHtml(stringBuilder2,"</div>" );

							AppHelper.appendHtml(stringBuilder2,"<div class=\"col-sm-12 \" >" );

							AppHelper.appendHtml(stringBuilder2,"<div class=\"form-group no-margin-bottom\">"+AppHelper.translate(sessionSettings, "Total cost of quantity needed")+"</div>" );
							AppHelper.appendHtml(stringBuilder2,"<div class=\"form-group\">" );

							AppHelper.appendCurrencyInput(stringBuilder2,sessionSettings, "TotalValue", AppHelper.formatMoney(row_requirecost), sessionSettings.getCurrencyHtmlEntity(), true, myScriptName, new String[]{"readonly", "readonly"});
							AppHelper.appendHtml(stringBuilder2,"</div>" );
							AppHelper.appendHtml(stringBuilder2,"</div>" );	
						
					}
					else
					{
						// Shown when no requirement row exists for the product; nothing else is
						// appended.
						AppHelper.appendAlert(stringBuilder2,"No Production Requirement Entry For The Specified Product" );
					}
					}
					catch(SQLException e2)
					{
						// SQL failures are logged with the last query and this servlet's name
						// instead of being shown on the page.
						AppHelper.logSqlErrorNamed( dbManager.getLastQuery() , e2 , sessionSettings, this.getServletInfo() );
					}
					catch(Exception e)
					{
						// Validation messages thrown above are shown here as an alert.
						AppHelper.appendAlert( stringBuilder2, e.getMessage() );
					}
					
					
					
					
					break;
				default:
		
				// The form is marked rpMode 5 and points at the datatarget div emitted below, so
				// results render under the form.
				AppHelper.appendHtml(stringBuilder2,   "   <div  class=\"hideonprint\" >\n"
				+"      <form class=\"dataentryform form-horizontal\" rpMode=\"5\" target=\"#"+myScriptName+"datatarget\"  targetcontainer=\"1\">\n");		
				AppHelper.appendHiddenFields(stringBuilder2, myScriptName,sessionSettings);
				
				// Single-product picker whose field id is prefixed with the script name.
				AppHelper.writePopupPickerGroup( stringBuilder2,sessionSettings ,"productpicker"  ,"ProductID","", AppHelper.translate(sessionSettings, sessionSettings.getProductLabel())+"-ID",true,true,"",new String[]{"id",myScriptName+"ProductID"});
				AppHelper.appendTextInput(stringBuilder2,sessionSettings ,"Qty",""   ,  AppHelper.translate(sessionSettings, "Enter Target Production Quantity") );
				AppHelper.appendHtml(stringBuilder2,   "<p class=\"pull-right\"><input type=\"submit\" class=\"btn btn-primary\" value=\"Fetch Data\"  /></p>"
						+"    </form>\n"
						+"  </div>\n"
						+"      <div class=\"datatarget\"  id=\""+myScriptName+"datatarget\"></div>\n");
				break;
				}


			// Every branch reaches this call with the translated title and the current rpMode.
			AppHelper.writeOutput( aRequest,aResponse,dbManager,sessionSettings,AppHelper.translate(sessionSettings, "Use Production Requirement Calculator"), stringBuilder2 ,rpMode);
	} 

// Replaces &, <, >, double quotes and single quotes with entities and copies everything else; null
// passes through unchanged.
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

// Returns the name used to tag this servlet's SQL errors in the log.
@Override
public String getServletInfo() {
	return "ProdReq_Use";
}
}
