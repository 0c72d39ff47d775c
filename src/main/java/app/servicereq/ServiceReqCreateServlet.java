/*
 * Records which materials, and how many of each, a service needs per base quantity. Any unlisted
 * rpMode renders an entry form: a service picker, a base quantity field, hidden Items and
 * ItemsData fields and a material table. If a ServiceID comes in, the table is prefilled from that
 * service's stored requirement row. Generated JavaScript manages the table rows and, on submit,
 * turns them into ItemsData. Modes 4 and 5 read ItemsData back, build parallel comma-separated ID
 * and quantity lists, and insert the requirement row or update it on a duplicate key; writeOutput
 * sends the buffer in every mode.
 */
package app.servicereq;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The servicereq records registration 
 * 
 */
@WebServlet(name = "ServiceReq_Create", urlPatterns =
{
	"/ServiceReq_Create",
	"/ServiceReq_Create.jsp"})
public class ServiceReqCreateServlet extends BaseServlet
{

	public ServiceReqCreateServlet()
	{
	}

	/**
	 * Shows the service requirement form, or saves the submitted requirements (rpMode 4 and 5).
	 */
	@Override
	public void renderPage(
		HttpServletRequest request,
		HttpServletResponse response,
		DbConnector c,
		SessionSettings settings)
	{
	
		// Both checks run before the mode switch, so every mode, saving included, passes through
		// them; module code 236 is the same one tested by hasAccess(236) further down.
		AppHelper.checkSession(request, response, settings, c);
		AppHelper.checkModuleAccess(request, settings, c, "236", true);
		String scriptName=AppHelper.getScriptName(request);
		String err = "";
		
		// Every branch appends its markup or reply here, and the single writeOutput call at the
		// end sends it.
		StringBuilder request_buf=new StringBuilder();
		// Modes 4 and 5 save, modes 1 to 3 add nothing, and any other value falls to the default
		// branch that renders the form.
		int rpMode = AppHelper.getIntParam(request, "rpMode");

		switch (rpMode)
		{
			// These modes leave the buffer empty, so the page holds only what writeOutput adds
			// around it.
			case 1:
			case 2:
			case 3:
				break;

			default:
				{
					// Displays the registration form

					if(settings.hasAccess(236))
					{
						// The form posts with rpMode 4, so submitting lands in the save branch;
						// its validator and reset hooks name the Validate and resetform functions
						// generated below.
						AppHelper.appendFormFields(request_buf, settings, scriptName,
							new String[]
							{
								"rpMode", "4", "onpostformreset", "pU.ps." + scriptName + ".resetform", "action", "ServiceReq_Create.jsp", "validator", "pU.ps." + scriptName + ".Validate",
							});

					}
					String customervalue = "";
					String servicevalue = "";
					
					// A ServiceID in the request fixes the service: its name is looked up and
					// shown read-only instead of a picker. Only this path sets servicevalue, so
					// only this path prefills the table.
					if (AppHelper.hasText(AppHelper.getParamValue(request, "ServiceID")))
					{
						servicevalue = AppHelper.getParamRaw(request, "ServiceID");
						ResultSetWrapper rs = c.executeQuery("select `Name` from `services` where `ID`='" + escapeSql(servicevalue) + "'");
						rs.next();
						String servicename = rs.getString("Name");
						
						AppHelper.appendPickerField(request_buf, settings, "ServiceID", servicevalue, AppHelper.translate(settings,settings.getServiceLabel())+"-ID", scriptName
								+ "ServiceID");
						AppHelper.appendReadOnlyValue(request_buf, settings, "",servicename , AppHelper.translate(settings, settings.getServiceLabel()) +" Name");
					} 
					else
					{
						AppHelper.appendPopupPickerGroup(request_buf, settings, "servicepicker", "ServiceID", servicevalue, AppHelper.translate(settings, settings.getServiceLabel())+"-ID", true, true, "", new String[]
									{
										"id", scriptName + "ServiceID"
									});
					}
					// Base quantity shows 1 unless the request supplies BaseQty.
					String baseqty="1";
							
					if (AppHelper.hasText(AppHelper.getParamValue(request,"BaseQty")))
					{
						baseqty = AppHelper.getParamRaw(request, "BaseQty")+"";
						
					} 

					AppHelper.appendNumberField(request_buf, settings, "BaseQty", baseqty, AppHelper.translate(settings, "Base"+"  Quantity"), scriptName + "BaseQty", true);
					
					// Both hidden fields start empty; Validate fills Items with the number of
					// table rows minus the header, and ItemsData with the serialized rows, just
					// before submit.
					AppHelper.appendHiddenField(request_buf, settings, "Items", "", new String[]
					{
						"id", scriptName + "Items"
					});
					//SalesItems
					AppHelper.appendHiddenField(request_buf, settings, "ItemsData", "", new String[]
							{
								"id", scriptName + "ItemsData"
							});
			

					// RIDS is the client-side set of material IDs already in the table, keyed with
					// a leading underscore; prefilled rows add to it and updatecart reads it to
					// refuse duplicates.
					AppHelper.appendRaw(request_buf," <script> pU.ps." + scriptName + ".RIDS={};\n</script>");
					
					
					
					// The header is the first tr, which is why the script loops start at index 1.
					// Each item row has cells S/N, material, qty input, measure, delete link, then
					// hidden material ID (index 5) and hidden row counter (index 6).
					AppHelper.appendRaw(request_buf,  "     \n<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive \">"
						+"       <table  class=\"table table-condensed table-striped\"  id=\""+scriptName+"SalesItems\"  >"
						
						+"       \t<tbody>"
						+"<tr>"
						+"<th>"+AppHelper.translate(settings, "S/N")+"</th>"
						+"<th>"+AppHelper.translate(settings, settings.getMaterialLabel())+"</th>"
						+"<th>"+AppHelper.translate(settings, "Qty")+"</th>"
						+"<th>"+AppHelper.translate(settings, "Unit Measure")+"</th>"
					
						
						+"<th></th>"
						+"</tr>");
					
					if(AppHelper.hasText(servicevalue)){
						
						// Only the first matching requirement row is read.
						ResultSetWrapper rs=c.executeQuery("select * from `servicerequirements` where `ServiceID`= '"+escapeSql(servicevalue)+"' ");
						
						
						
						if(rs.next()){
							
							// RIDs and RQtys are the parallel lists written by the save branch.
							// Material rows come back in database order, so hm maps each ID to its
							// quantity; for example RIDs "7,3" with RQtys "2.0,5.0" gives 7 to 2.0
							// and 3 to 5.0.
							String RIDs=rs.getString("RIDs");
							String RQtys=rs.getString("RQtys");
							String[]aRIDs=AppHelper.splitValues(",",RIDs);
							String[]aRQtys=AppHelper.splitValues(",",RQtys);
							int ri=0;
							int len3=AppHelper.lastAllowedIndex(aRIDs);
							Map<String,String>hm=new HashMap<String,String>();
							for (int j = 0; j < len3; j++) {
								
								hm.put(aRIDs[j], aRQtys[j]);
								
								
							}
							
							// quotedList turns the IDs into a literal list such as '7','3' for the
							// IN clause.
							ResultSetWrapper rsmat=c.executeQuery("select * from `rawmaterials` where `ID` in ("+quotedList(aRIDs)+")");
						
							
							
							
							while(rsmat.next()){
								
								
								// ri numbers the prefilled rows from 1. It fills the S/N cell, the
								// item_ri element id, the delete call argument and the hidden
								// counter cell; addcartrow continues numbering from that counter.
								ri++;
								
								// Each prefilled row also marks its ID in RIDS, so picking the
								// same material again is refused.
								AppHelper.appendRaw(request_buf,  "<script> pU.ps." + scriptName + ".RIDS['_"+rsmat.getString("ID")+"']=1;</script>"
										+"<tr class=\"item\" id=\""+scriptName+"item_"+(ri)+"\">"
										+"<td>"+(ri)+"</td>"
										+"<td class=\"link \"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"> <input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>"+AppHelper.escapeHtml(rsmat.getString("Name"))+"</span></td>"
									+"<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\""+hm.get(rsmat.getString("ID"))+"\"  errmsg=\"Enter the Qty\"/></td>"
										+"<td>"+(AppHelper.hasText(rsmat.getString("Measure"))?" "+AppHelper.escapeHtml(rsmat.getString("Measure")):"")+"</td>"
										+"<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem("+(ri)+")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
									+"<td class=\"hide\">"+rsmat.getString("ID")+"</td>"
										+"<td class=\"hide\">"+(ri)+"</td>"
										+"</tr>\t\n");
								
								
							}
							
							
							
						}
						
						
						
						
					}
					
						AppHelper.appendRaw(request_buf,"</tbody></table></div>");
				
						
					
						// The client script is emitted only for users with module access 236.
						// updatecart copies the picked material's name, measure and ID into the
						// active row, marks its ID as required in RIDS, and refuses IDs already
						// present. It then calls calcTotal_Vat, which here only calls addcartrow,
						// so a blank row is added once the last row is filled.
						if(settings.hasAccess(236)){
			
							// addcartrow appends a blank row only when the last row's hidden ID
							// cell is non-empty, so at most one empty row trails the table. Its
							// counter is the last row's hidden counter plus one, so ids stay
							// unique after deletions while sortcartitem renumbers only the visible
							// S/N. For example, with rows 1, 2 and 3, deleting row 2 shows S/N 1
							// and 2, and the next new row gets item_4.
							AppHelper.appendRaw(request_buf,"\n<script type=\"text/javascript\">");
							String lang="";
					
					
					// Validate skips rows whose hidden ID cell is empty, such as the trailing
					// blank row, and writes each row's ID and quantity on separate lines. Two rows
					// with IDs 7 and 3 and quantities 2 and 5 give "7\n2\n3\n5", which the save
					// branch reads in pairs. Submission stops if no row has an ID or the user
					// cancels the confirm. resetform empties RIDS, removes all item rows, clears
					// base quantity and service, then adds one blank row.
					AppHelper.appendRaw(request_buf, 
										"if(!pU[\"rawmaterialpicker\"])"
										+"        {        pU.create_rawmaterialpicker();\n"
										+"        }"

							

							+"pU.ps."+scriptName+".activerow=null;\n"
							
							
							+" pU.ps."+scriptName+".Validate=function()\n"
							+"{\n"
                           +"\t\n"
                           +"\tvar items=  $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n"
                           +"\tvar len=items.length;\n"
                           +"\tvar itemsdata=\"\";\n"
                           +"\tvar i=1;\n"
                           +"\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                           +"\t{\n"
                           +"\t\tvar sitem=$(items[i]).children();\n"
                           +"      if(sitem[5].innerHTML=='') continue;\n"
                           +"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                           +"\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n"//item id in row to be picked on server side 
                           +"\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n"//quantity
                           +"\t}\n"
                           +"$$('"+scriptName+"Items').value=(len-1);"
                           +"$$('"+scriptName+"ItemsData').value=itemsdata;"
                           +"if(itemsdata=='') {alert('"+AppHelper.translate(settings, "the cart is empty" )+"'); return false;}"
				               +" var itemdesc= "
				              +" $('#"+scriptName+"regeditform').find('.popuppickerdesc.updated').text();"
				              + "\tif(!confirm('"+AppHelper.translate(settings, "About to register  requirements for "+settings.getServiceLabel())+": '+itemdesc"+"))"+" return false;\n"
                          +"return true;"
                           +"\t\n"
						+"}\n"
							
							+"pU.ps."+scriptName+".showItemSelector=function(td)\n"
							+"{\n"
							+"pU.ps."+scriptName+".activerow=$(td).parent();"
							+"pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"
							+"pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
							+"pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
							+"};\n"
							
	+" pU.ps."+scriptName+".updatecart=function(active_element,tr_)\n"
	   +"{\n"
	   +"var tr=$(tr_);"
	   +"\tif ($$$('"+scriptName+"ServiceID')==\"\") {alert('"+AppHelper.translate(settings, "Select "+settings.getServiceLabel())+"'); return;}\n"
	  + "\t//update object\n"
	  + " var actrowc=pU.ps."+scriptName+".activerow.children('td');\n"
	  + " var datarowc=tr.children('td');\n"
	  + " var RID='_'+datarowc[1].innerHTML;"//to avoid duplicate keys
	  + "if(pU.ps."+scriptName+".RIDS[RID]){ alert('"+AppHelper.translate(settings, "Selected item is in the list already" )+"'); return;}"
	  + "pU.ps."+scriptName+".RIDS[RID]=1;\n"
		   +" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
		   +"$(actrowc[2]).children().eq(0).attr('required','required');\n"
		   +" actrowc[3].innerHTML=datarowc[4].innerHTML;//Unit of Measure\n"
		   
		   +" actrowc[5].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n"
		   
		   +"actrowc=datarowc=null;\n"
	   +"\tpU.ps."+scriptName+".calcTotal_Vat();\n"
		   +"}\n"
		   +" //alert('')\n"
+" pU.ps."+scriptName+".addcartrow=function(fromblur)\n"
+"{\n"
+"\tvar len= $(\"#"+scriptName+"SalesItems\").find(\"tr\").length;\n"
+"var textval='1';\n"
+"if(len>1) try{textval= $(\"#"+scriptName+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
+"if( textval!=''){"
                + "\t\n"
                + " var rowlen=0;"
                + " try{rowlen=1*$(\"#"+scriptName+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"
                + "   rowlen+=1;"
                + "\t\n"
               + "\t//construct object\n"
+" var cartitemid='"+scriptName+"item_'+rowlen;"
+" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
+" cartitem +='<td>'+len+'</td>';//S/N\n"
+" cartitem +='<td class=\"link \"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>"+AppHelper.translate(settings, "Click to select an item" )+"</span></td>';//Description\n"
+" cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity required\" value=\"1\" /></td>';//Qty\n"
+" cartitem +='<td></td>';//Unit of measure\n"

+" cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"

+" cartitem +='<td class=\"hide\"></td>';//RawMaterialID\n"
+" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"

+" cartitem +='</tr>';\t\n"
+"\t//inject into table object\n"
+"\t$(\"#"+scriptName+"SalesItems\").append(cartitem);\n"
+"cartitem=null;  \n"
+" }\n"
+"\tpU.ps."+scriptName+".sortcartitem();\n"
+"}\n"

+" pU.ps."+scriptName+".calcTotal_Vat=function(fromblur)\n"
+"{\n"
+"pU.ps."+scriptName+".addcartrow(fromblur);"
+"}\n"
+" pU.ps."+scriptName+".deletecartitem=function(ind)\n"
+"{\n"
+"\t//delete item from table \n"
+"\t$(\"#"+scriptName+"item_\"+ind).remove();\n"
+"\t\n"
+"\tpU.ps."+scriptName+".calcTotal_Vat();\n"
+"\treturn false;\n"
+"\t\n"
+"}\n"
+" pU.ps."+scriptName+".resetform=function()\n"
+"{\n"
+"\t//alert('called');\n"
+"      pU.ps."+scriptName+".RIDS={};\n"
+"\t$(\" .item\",$(\"#"+scriptName+"SalesItems\")).remove();\n"//remove all items
+"\t$$('"+scriptName+"BaseQty').value=\"\";\n"

+"\t$$('"+scriptName+"ServiceID').value=\"\";\n"
+"pU.ps."+scriptName+".addcartrow();"
+"}\n"
+" pU.ps."+scriptName+".sortcartitem=function()\n"
+"{\n"
+"//get number of children in SaleItems\n"
+"\tvar obj= $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n"
+"\tvar len=obj.length;\n"

+"\tvar i=1;\n"
+"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
+"\t{\n"
+"\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
+"\t}\n"
+"}\n"
 +"pU.ps."+scriptName+".addcartrow();\n"
				
			+"\t\t\t\t  </script> \n"
				 
							);
		
			AppHelper.appendItemScript(request_buf, settings, scriptName);
		
		}
					AppHelper.appendRaw(request_buf, "</div>");

				}
					
					
					break;
				
	
			// Both post modes share this save path, and neither renders the form.
			case 4:  /* Post */
			
			case 5:
				
				err="";
				try
				{
					if (false) throw new SQLException();
					
					AppHelper.prepareRequest(request, c, settings);
					//Get the field values
					if(settings.hasAccess(236))
					{
					
					String servicemainid=AppHelper.getStringParam(request,"ServiceID");
					String baseqty=AppHelper.getStringParam(request,"BaseQty");
					// A blank service, or a base quantity that parses to 0, throws
					// ConnectionException; the general catch below turns its message into the page
					// error, and nothing is written.
					if(AppHelper.isBlankText(servicemainid)) throw new ConnectionException(AppHelper.translate(settings,settings.getServiceLabel()+" not Selected"));			
				
					if(AppHelper.isBlankText(baseqty)||AppHelper.parseIntValue(baseqty)==0) throw new ConnectionException(AppHelper.translate(settings,"Base Quantity not Provided"));		
					String RMIDs="";
					String RIDs="";
					String RQtys="";
					AppHelper.getStringParam(request,"Items");
					String	itemdata=AppHelper.trimValue(AppHelper.getTrimmedParam(request,"ItemsData"));


					// ItemsData alternates ID and quantity lines, so the loop steps by two. Input
					// "7\n2\n3\n5" builds RIDs ",7,3" and RQtys ",2.0,5.0", because each quantity
					// is appended as a double.
					String items[]=AppHelper.splitValues("\n",itemdata);//separate items and items data from previous input
					int len=AppHelper.lastAllowedIndex(items);

					int elements_count=0;
					
					// ItemsData alternates item ID and quantity lines
					for(int i=0;i<len;i+=2)
					{


						String ac=AppHelper.cleanValue(items[i]);
						double Qty=AppHelper.parseDoubleValue(AppHelper.cleanValue(items[i+1]));
						// A quantity that parses to 0 stops the whole save and names the material
						// ID in the error.
						if(Qty==0) throw new ConnectionException(AppHelper.translate(settings, "Qty  not provided for  "+settings.getMaterialLabel()+" ")+" ID: "+ac);
						RQtys+=","+Qty;
						RIDs+=","+ac;

					}

				// Each loop pass prefixes a comma, so the leading one is trimmed here, giving
				// "7,3" and "2.0,5.0".
				RIDs=AppHelper.trimChar(RIDs, ',');
				RQtys=AppHelper.trimChar(RQtys, ',');
					
				
				// Nothing is stored when no material pair was parsed.
				if(AppHelper.isBlankText(RIDs)) throw new ConnectionException(AppHelper.translate(settings,"No "+settings.getMaterialLabel()+" Provided"));

				// On a duplicate key only BaseQty, RIDs and RQtys are overwritten, so UserID and
				// DateTime keep the values from the first insert. A result of 0 rows is treated as
				// a failed save.
				if(c.executeUpdate("INSERT INTO `servicerequirements` set"
				+" `ServiceID`= '"+escapeSql(servicemainid)+"' "
				+",`BaseQty`='"+escapeSql(baseqty)+"' "
				+",RIDs='"+escapeSql(RIDs)+"' "
				+",RQtys='"+RQtys+"' "
				+",`UserID`='"+settings.getUserId()+"' "
			    +",`DateTime`=UTC_TIMESTAMP() "
				+" ON DUPLICATE KEY UPDATE "
				+"`BaseQty`='"+escapeSql(baseqty)+"' "
				+",RIDs='"+escapeSql(RIDs)+"' "
				+",RQtys='"+RQtys+"' "
				)==0)
				
				throw new ConnectionException(AppHelper.translate(settings,settings.getServiceLabel()+" "+settings.getMaterialLabel()+" requirement Record could not be saved"));
				
				// Recording the submission, logging the activity and setting the success message
				// happen only after the write succeeds.
				AppHelper.recordSubmission(request, c, settings);
					
					AppHelper.logActivity(request, settings, c, AppHelper.translateWord(settings, "Registered")+" "+AppHelper.translateWord(settings, settings.getServiceLabel()+" "+settings.getMaterialLabel())+" "+AppHelper.translateWord(settings, "Requirement")+" "+AppHelper.translateWord(settings, "for")+" "+AppHelper.translateWord(settings, settings.getServiceLabel())+" ID:"+servicemainid);

					settings.setMessage(AppHelper.translate(settings,settings.getServiceLabel()+" "+settings.getMaterialLabel()+" Requirement for "+settings.getServiceLabel()+"")+" ID:"+servicemainid+" "+AppHelper.translate(settings,"registered"));

					}
					
				}
				catch(SQLException sqe)
				{
					// SQL errors are logged under the name returned by getServletInfo.
					AppHelper.logSqlErrorNamed(c.getConnection(), sqe, settings, this.getServletInfo());

				}
				catch(Exception e)
				{
					// Any other exception, including every validation ConnectionException above,
					// becomes the error shown to the user.
					settings.setError(e.getMessage());

				}

				// The reply is appended on both success and failure, carrying whichever message or
				// error was set.
				AppHelper.appendReply(request_buf, settings, null);
				break;

		}

		// The page title joins the translated words with the configured service and material
		// labels, and rpMode is passed on with the buffer.
		AppHelper.writeOutput(request, response, c, settings, AppHelper.translate(settings, "Manage") + " " + settings.getServiceLabel()+" "+settings.getMaterialLabel()+" "+ AppHelper.translate(settings, "Requirements") , request_buf, rpMode);

	}

	@Override
	public String getServletInfo()
	{
		// This name is also the label passed to logSqlErrorNamed when a SQL error is logged.
		return "ServiceReq_Create";
	}

	/**
	 * Escapes a value for use inside a quoted SQL string literal.
	 */
	private static String escapeSql(String value)
	{
		// Backslashes are doubled and single quotes doubled, so O'Neil\ becomes O''Neil\\; null
		// passes through as null.
		if(value==null) return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Builds a comma separated list of quoted SQL string literals.
	 */
	private static String quotedList(String[] values)
	{
		// Each value is escaped and wrapped in quotes, with commas between, so {"7","3"} gives
		// '7','3'; an empty array gives an empty string.
		StringBuilder sb=new StringBuilder();
		for (String v : values)
		{
			if(sb.length()>0) sb.append(",");
			sb.append("'").append(escapeSql(v)).append("'");
		}
		return sb.toString();
	}

}
