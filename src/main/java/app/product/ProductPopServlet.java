/*
 * Serves the product picker popup: depending on rpMode it either runs a filtered, paged product
 * search and writes the matches as an HTML table (mode 1) or as an XML-like data document (mode
 * 2), or it builds the popup page itself with an optional quick-registration form and the search
 * fields. The search branch turns request parameters into a field map, has DefaultReport build the
 * base query, then appends custom-field clauses, ordering and the pager limit. It then walks the
 * rows, replacing prices with the latest stock prices at the session location when the session has
 * warehouses. Every branch only appends to one StringBuilder, which writeOutput sends at the end,
 * so the order of appends is the order of the page.
 */
package app.product;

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

/**
 * Both paths map here, and the picker set up near the end of renderPage requests Prod_PopJS.jsp,
 * so its searches come back to this same class.
 */
@WebServlet(name = "Prod_PopJS", urlPatterns = {"/Prod_PopJS", "/Prod_PopJS.jsp"})
public class ProductPopServlet extends BaseServlet {

	// checkSession runs before any parameter is read or any query is run.
	@Override
	public void renderPage(HttpServletRequest request,  HttpServletResponse response,
			DbConnector db, SessionSettings session) {

		final String pageTitle = "";
		StringBuilder out = new StringBuilder();
		AppHelper.checkSession(request,response, session,db);
		String scriptName = AppHelper.getScriptName(request);
		// Modes 1, 2 and 3 run the search, modes 4 and 5 append nothing, and every other value
		// builds the full popup page.
		int rpMode=AppHelper.getModeParam(request,"rpMode");
		// Results are always sorted by Name ascending; this clause goes after the custom-field
		// clause and before the limit clause.
		String orderby = "order by `Name` asc ";
		if (rpMode==1 || rpMode==2 || rpMode==3){

			String sublocation = "";
			if (session.isMultiOfficeLocation())
			{
				// Only multi-office sessions get a location filter, with "-1" passed as given; an
				// empty result keeps LocationIDOpt out of the field map.
				sublocation=AppHelper.locationFilterValue(request, session, db, "-1");
			}

			// The variables take the parameters ID, Price, Name, BarcodePID and CategoryID, in
			// that order, and a blank parameter leaves a variable as the empty string; the search
			// form built further down submits fields named ID, Price and Name.
			String fromItem = "", ToItem = "", FromName = "", BarcodePID = "", Category = "";

			if	(AppHelper.hasText(AppHelper.getParamText(request,"ID")))
			{
				fromItem=AppHelper.getParamString(request,"ID");
			}
			else fromItem="";
			if	(AppHelper.hasText(AppHelper.getParamText(request,"Price")))
			{
				ToItem=AppHelper.getParamString(request,"Price");
			}
			else ToItem="";
			if	(AppHelper.hasText(AppHelper.getParamText(request,"Name")))
			{
				FromName=AppHelper.getParamString(request,"Name");
			}
			else FromName="";
			if	(AppHelper.hasText(AppHelper.getParamText(request,"BarcodePID")))
			{
				BarcodePID=AppHelper.getParamString(request,"BarcodePID");
			}
			else BarcodePID="";
			if	(AppHelper.hasText(AppHelper.getParamText(request,"CategoryID")))
			{
				Category=AppHelper.getParamString(request,"CategoryID");
			}
			else Category="";

			// Status is always "1", and each other key enters only when its value passes hasValue.
			// Example: a request with only Name=tea gives {Status=1, Name=tea}.
			Map<String, String> fields = new HashMap<>();
			fields.put("Status", "1");
			if (AppHelper.hasValue(fromItem)) { fields.put("ID", fromItem);}
			if (AppHelper.hasValue(ToItem)) { fields.put("Price", ToItem);}
			if (AppHelper.hasValue(FromName)) { fields.put("Name", FromName);}
			if (AppHelper.hasValue(Category)) { fields.put("CategoryID", Category);}
			if (AppHelper.hasValue(BarcodePID)) { fields.put("BarcodePID", BarcodePID);}
			if (AppHelper.hasValue(sublocation)) { fields.put("LocationIDOpt", sublocation);}
			// The pager supplies the select hint and the limit text used below; 3000 is passed to
			// it as the limit.
			QueryInfo q = AppHelper.createPagerWithLimit(request, session, 3000);
			// The query is joined in a fixed order: SELECT, hint, base product query, custom-field
			// clause, ORDER BY, limit. The same string Q later feeds the totals and the page
			// selector, so they see the same filter.
			String Q = "SELECT " + q.selectHint() + DefaultReport.productsQuery(fields);
			Q += AppHelper.buildCustomFieldClause("products", 4, null, request, out, session, db);

			Q += " " + orderby + " " + q.limitClause;

			ResultSetWrapper rs = db.query(Q);
			int count =0;
			int IsAllowed=0;

			// Permission 243 gates cost price and markup in both formats: without it the table
			// cells are still written but left empty, and the XML leaves out the CPrice and
			// PMarkup attributes.
			if (session.isAccessAllowed(243))
				IsAllowed=1;

			AppHelper.computeTotals(session, db, q, Q);

			String ColHeads[] = null;
			String FldTypes[] = null;
			int ShowForm=0;

			// When ShowForm is 0, ColHeads and FldTypes stay null; they are read only inside
			// ShowForm==1 blocks.
			ShowForm=AppHelper.shouldShowSection("products", 55, null, request, out, session, db) ? 1 : 0;

			if (rpMode==1){

				// This header order must match the cell order written for each row below: ID,
				// Name, selling price, cost price, unit, two hidden columns, then the category
				// column when attributes are on.
				AppHelper.appendString(out, new StringBuilder()
						.append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover productpoptable\" ><thead><tr>")
						.append("<th st=\"1\">ID</th>")
						.append("<th st=\"0\">").append(AppHelper.translate(session, "Name")).append("</th>")
						.append("<th st=\"2\">").append(AppHelper.translate(session, "Selling Price")).append("</th>")
						.append("<th st=\"2\">").append(AppHelper.translate(session, "Cost Price")).append("</th>")
						.append("<th st=\"0\">").append(AppHelper.translate(session, "Unit")).append("</th>")
						.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "PM")).append("</th>")
						.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "Units Scaled")).append("</th>")
						.append(session.getSettingInt("UseProductsAttributes") == 1 ? "<th st=\"0\">" + AppHelper.translate(session, session.getItemCategoryLabel()) + "</th>" : "")
						.toString());

				if (ShowForm==1){
					// customFieldHeaders returns two parallel arrays, names in [0] and types in
					// [1], and index x2 in the row loops pairs them up; mode 1 passes 52 and mode
					// 2 passes 51.
					String[][] headerPair = AppHelper.customFieldHeaders("products", 52, null, request, out, session, db);
					ColHeads = headerPair[0];
					FldTypes = headerPair[1];
				}

				// The location header comes after the custom-field headers, matching the last cell
				// written for each row.
				AppHelper.appendString(out, new StringBuilder()
						.append(session.isMultiOfficeLocation() ?"<th  title=\""+AppHelper.translate(session, session.getOfficeLocationLabel())+" -ID\" st=\"0\">"  +AppHelper.translate(session, "LID") + "</th>" : "")
						.append("").append("</tr>")
						.append("</thead>")
						.append("<tbody>")
						.toString());
			}//rpmode1
			if (rpMode==2){

				// The opening data tag is closed after the Totals element at the end of the search
				// branch.
				AppHelper.appendString(out, "<data>" + AppHelper.computeTotalsXml(session, db, q, Q));

				if (ShowForm==1){

					String[][] headerPair = AppHelper.customFieldHeaders("products", 51, null, request, out, session, db);
					ColHeads = headerPair[0];
					FldTypes = headerPair[1];
				}

			}//rpmode2

			// This is read once, before the loop; when it is true, each row costs one extra query.
			boolean isMultiWithStaffs = session.isMultiOfficeWithWarehouses();
			while (rs.next()) {

				count++;

				double PureCP = rs.getDoubleValue("CPrice");
				double PurePrice = rs.getDoubleValue("Price");

				// prices from the latest stock entry at the current location
				if (isMultiWithStaffs) {
					// Prices are converted with ToGCRate, so UnitCostPrice 2.5 with ToGCRate 4
					// gives CPrice 10. Only the newest stock row by LastStockDate is used; if
					// there is no row, or the query throws, the product-table prices read above
					// remain.
					try {
						String PQ = "select (`UnitCostPrice`*`ToGCRate`) as `CPrice` ,(`SellingPrice`*`ToGCRate`) as `Price` from `stocks`,`warehouses` where `stocks`.`WID`=`warehouses`.`ID` and `PID`="
								+ rs.getString("ID") + "" + " and `warehouses`.`LocationID`="+ session.getLocationId() + " order by `LastStockDate` desc limit 1";
						ResultSetWrapper rsprice = db.query(PQ);
						if (rsprice.next()) {
							PureCP = rsprice.getDoubleValue("CPrice");
							PurePrice = rsprice.getDoubleValue("Price");
						}
						rsprice.refreshRows();
					} catch (Exception e) {
					}
				}

				if (rpMode==1){
					// pid is "R_" plus the ID, and the class repeats it, adding the barcode with
					// an R_ prefix when there is one. Example: ID 17 with BarcodeG A1 gives
					// pid="R_17" and class="link R_17  R_A1". Clicking the row passes it to
					// pU.productpicker.setSelectedValue_Hide.
					AppHelper.appendString(out, new StringBuilder()
							.append("<tr onclick=\"pU.productpicker.setSelectedValue_Hide(this)\" barcode=\"").append(AppHelper.hasValue(rs.getString("BarcodeG")) ? "R_" + AppHelper.escapeAttribute(rs.getString("BarcodeG")) : "").append("\" ").append(" pid=\"R_").append(rs.getString("ID")).append("\" ")
							.append(" class=\"link R_").append(rs.getString("ID")).append(" ").append(AppHelper.hasValue(rs.getString("BarcodeG")) ? " R_" + AppHelper.escapeAttribute(rs.getString("BarcodeG")) : "").append("\" ").append(">")
							.append("        \t\t <td>").append( rs.getString("ID")).append("</td>")
							.append("<td>").append( AppHelper.escapeAttribute(rs.getString("Name"))).append("</td>")
							.append("<td>").append(AppHelper.formatPrice(PurePrice, session.getCurrencyHtmlEntity())).append("</td>")
							.append("<td>").append(IsAllowed == 1 ? AppHelper.formatPrice(PureCP, session.getCurrencyHtmlEntity()) : "").append("</td>")
							.append("<td>").append(AppHelper.escapeAttribute(rs.getString("Measure"))).append("</td>")
							.append("<td class='hide'>").append(IsAllowed == 1 ? rs.getString("PMarkup") : "").append("</td>")
							.append("<td class='hide'>").append(AppHelper.escapeAttribute(rs.getString("MeasureC"))).append("</td>")
							.append(session.getSettingInt("UseProductsAttributes") == 1 ? "<td header=\"" + session.getItemCategoryLabel() + "\">" + AppHelper.escapeAttribute(rs.getString("Category")) + "</td>" : "")
							.toString());

					// Each custom cell is written in header order: DATETIME values are formatted
					// with the session's offset and date format, and all other values are used raw
					// before escaping.
					if (ShowForm==1){
						String TS2="";
						for (int x2=0;x2<AppHelper.countFields(ColHeads);x2++){

							if (AppHelper.isTypeOf(FldTypes[x2], "DATETIME"))
							{TS2=AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString(ColHeads[x2]));	}
							else  TS2=rs.getString(ColHeads[x2]) ;

							String TS3=AppHelper.escapeAttribute(TS2);
							// The BOOL test uses the raw value: "1" gives the check icon and any
							// other value gives the cross icon, replacing the escaped text.
							if (FldTypes[x2].equals("BOOL"))
								TS3=TS2.equals("1")?"<i class=\"taskicon fa fa-check \" alt=\"1\" />":"<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";

							AppHelper.appendString(out, "<td header=\"" + ColHeads[x2] + "\" type=\"" + FldTypes[x2] + "\" >" + TS3 + "</td>");
						}
					}

					// A LocationID of 0 renders as an empty cell, so the row still lines up with
					// the LID header.
					AppHelper.appendString(out, (session.isMultiOfficeLocation() ? "<td>"+ (rs.getInt("LocationID")!=0 ? rs.getString("LocationID"): "") + "</td>":"") + "</tr>");

				}//rpmode1
				if (rpMode==2){
					// SN is the 1-based position of the row in this response. Price and CPrice are
					// appended as raw doubles rather than through formatPrice, so 10 shows as
					// 10.0.
					AppHelper.appendString(out, new StringBuilder()
							.append("<Result SN=\"").append(count).append("\" ")
							.append("ID=\"").append(rs.getString("ID")).append("\" ")
							.append("Currency=\" ").append(session.getCurrencyHtmlEntity()).append("  \" \n")
							.append("Price=\"").append(PurePrice).append("\" ")
							.append(IsAllowed==1?"CPrice=\""+PureCP+"\" " +
									"PMarkup=\"" + rs.getString("PMarkup") + "\" ":"")
							.append("Name=\"").append(AppHelper.escapeAttribute(rs.getString("Name"))).append("\" ")
							.append("Measure=\"").append(AppHelper.escapeAttribute(rs.getString("Measure"))).append("\" ")
							.append("MeasureC=\"").append(AppHelper.escapeAttribute(rs.getString("MeasureC"))).append("\" ")
							.append("Barcode=\"").append( AppHelper.nullToEmptyAlt(rs.getString("BarcodeG"))).append("\" ")
							.append(">")
							.toString());

					// In the XML the custom values are always escaped text; BOOL values get no
					// icon here.
					String TS2="";

					if (ShowForm==1){
						for (int x2=0;x2<AppHelper.countFields(ColHeads);x2++){

							if (AppHelper.isTypeOf(FldTypes[x2], "DATETIME"))
							{TS2=AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString(ColHeads[x2]));	}
							else  TS2=rs.getString(ColHeads[x2]) ;

							AppHelper.appendString(out, "<AFD header=\"" + ColHeads[x2] + "\" type=\"" + FldTypes[x2] + "\">" + AppHelper.escapeAttribute(TS2) + "</AFD>");
						}
					}

					AppHelper.appendString(out, "</Result>\t");

				}//rpmode2

			}

			rs.refreshRows();

			if (rpMode==1){
				AppHelper.appendString(out, "</tbody></table></div>");
				// The page selector and the totals below both use the same q and Q as the table.
				AppHelper.appendString(out, AppHelper.pageSelectDefault(session,db ,q,Q));

				// count is the number of rows this response read, so it never exceeds what the
				// pager limit lets through.
				AppHelper.appendString(out, AppHelper.pagerTotalsHtml(session, q, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatCount((double)count)));

			}//rpMode1
			if (rpMode==2){
				// This Totals element also closes the data document opened before the loop.
				AppHelper.appendString(out, new StringBuilder().append("<Totals TotalProducts=\" ").append( AppHelper.formatCount((double)count)).append("\"/>")
						.append("</data>").toString());
			}//rpMode2
		}
		else if (rpMode==4 || rpMode==5) {
		}
		else {
			//START ACTUAL PAGE
			if (session.isAccessAllowed(94))
			{
				// After a create request returns, the handler reads the reply status from the
				// response target. On status 1 it takes productid, falling back to transactionid
				// only when that attribute is missing; for any other status nid stays empty and
				// nothing happens. Otherwise it builds a row with the same layout as mode 1 rows
				// from the form inputs, prepends it, and clicks it so the picker selects the new
				// product, then resets and hides the form.
				AppHelper.appendString(out, new StringBuilder().append("<script> function showproductregpop()\n" +
						"{ $('#productregpop').show().next().hide();}\n" +
						"function hideproductregpop()\n" +
						"{ $('#productregpop').hide().next().show();}\n" +

						"function productcreateresetHandler()\n" +
						"{var target=$('#").append( scriptName).append("responsetarget');\n" +
						"var reply=target.find('reply');\n" +
						"var status=reply.attr('status')*1;\n" +
						"var nid='';\n" +
						"if(status===1)  nid=target.find(\"productid\").attr(\"val\");\n" +
						"if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n" +
						"if(nid && nid!=''){" +
						"var tresponse='" +
						"<tr onclick=\"pU.productpicker.setSelectedValue_Hide(this)\"" +
						" barcode=\"'+($$$('").append(scriptName).append("BarcodeEntry')==''?'':'R_'+$$$('").append(scriptName).append("BarcodeEntry'))+'\" ").append(" pid=\"R_'+nid+'\" ")
						.append(" class=\"link R_'+nid+' '+($$$('").append(scriptName).append("BarcodeEntry')==''?'':'R_'+$$$('").append(scriptName).append("BarcodeEntry'))+' trshown \" >")

						.append("<td>'+nid+'</td>")
						.append("<td>'+$$$('productpop_name')+'</td>")
						.append("<td>'+$$$('").append(scriptName).append("DSP')+'</td>")
						.append("<td>'+$$$('").append(scriptName).append("DCP')+'</td>")
						.append("<td>'+$$$('productpop_measure')+'</td>")
						.append("<td class=\"hide\"></td>")
						.append("<td class=\"hide\"></td>")
						.append(session.getSettingInt("UseProductsAttributes")==1 ? "<td>'+$$$('"+scriptName+"Category')+'</td>" : "" )
						.append( session.isMultiOfficeLocation() ? "<td></td>" : "")
						.append("</tr>").append("';\n")
						.append("$('#productpopcontents table tbody').prepend(tresponse);\n")
						.append("$('#productpopcontents table tbody tr').eq(0).click();")
						.append("$$('").append(scriptName).append("regeditform').reset();\n")
						.append("hideproductregpop();\n")
						.append("$('#productpopsearchform').parent().hide();")
						.append("}\n" +
								"}\n" +
								"\t</script>           ").append("<div id=\"").append("productregpop\"  style='display:none; padding:10px; '>")
						.append("<h4 class=\"underline\">").append(AppHelper.translate(session, "Quick")).append(" ").append(AppHelper.translate(session, session.getProductLabel())).append(" ").append(AppHelper.translate(session, "registration form")).append("</h4>")
						.toString());

				// The entries alternate name and value: the form posts to Prod_Create.jsp with
				// rpMode 4 and names productcreateresetHandler and hideproductregpop, so those
				// names must match the functions defined above.
				AppHelper.appendHiddenFields(out, session, scriptName, new String[] {
					"rpMode", "4", "resetHandler", "productcreateresetHandler", "action",
					"Prod_Create.jsp", "onpostformreset", "hideproductregpop", "noofflinesubmition", "1"
				});

				AppHelper.appendString(out, "<div class=\"fixedscrolldiv\">");

				AppHelper.appendHiddenFieldPair(out, session, "frompopJS", "1", new String[0]);
				// On blur, a spinner is shown in the namecheck paragraph, and then the result of
				// checkentitynameexists.jsp for the URI-encoded name is loaded into it.
				AppHelper.appendLabeledInput(out, session, true, AppHelper.translate(session, "Name"), 150, new String[] {
					"name", "Name", "value", "", "id", "productpop_name", "onblur",
					"$('#" + scriptName + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=1&n='+encodeURI(this.value))"
				});
				AppHelper.appendString(out, "<p id='" + scriptName + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 25px;'><p>");

				AppHelper.appendTextFieldWithLength(out, session, "Measure", "", AppHelper.translate(session, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", "productpop_measure", 5);

				// The ids scriptName+DCP and scriptName+DSP are the ones the reset handler reads
				// for the price cells of the new row.
				AppHelper.appendNumberField(out, session, "CPrice", "0", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Default Cost Price"), false, scriptName, new String[] { "id", scriptName + "DCP" });
				AppHelper.appendNumberField(out, session, "Price", "0", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Default Selling Price"), false, scriptName, new String[] { "id", scriptName + "DSP" });
				AppHelper.appendQuantityField(out, session, "ReOderLevel", "0", AppHelper.translate(session, "Default Reorder Level"), true);

				if (session.getSettingInt("TaxEnabled")==1)
					AppHelper.appendCheckboxField(out, session, "Taxable", "1", "0", true, AppHelper.translate(session, "Taxable"), null, new String[0]);

				// Enter is blocked on the barcode input, so the browser's default action for that
				// key, such as submitting the form, does not happen from this box.
				AppHelper.appendFormGroup(out, session, AppHelper.translate(session, "Barcode"), new StringBuilder("<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\" maxlength=\"25\" type=\"text\" id=\"").append(scriptName).append("BarcodeEntry\" />")
						.append("<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('").append(scriptName).append("BarcodeEntry')\"/>")
						.append("<script> $('#").append(scriptName).append("BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>").append("</div>").toString());

				// The attribute fields are always rendered, and they are only hidden with
				// display:none when UseProductsAttributes is 0.
				AppHelper.appendString(out, "<div  style='" + (session.getSettingInt("UseProductsAttributes")==0 ? "display:none" : "")+  "'>");

				String autoOptions="";
				// This collects up to 50 active category names, joined by commas: Food then Drinks
				// gives "Food,Drinks", and an empty table leaves the string empty.
				ResultSetWrapper rsDL=db.query("select `Name` from `categories` where `Status`=1  limit 50");
				while(rsDL.next()){
					if(autoOptions.isEmpty()) autoOptions=rsDL.getString("Name"); else
						autoOptions+=","+rsDL.getString("Name");
				}
				rsDL.refreshRows();
				AppHelper.appendDatalistField(out, session, "Category", "", session.getItemCategoryLabel(), false, autoOptions, ",", new String[] { "id", scriptName + "Category", "maxlength", "20" });

				autoOptions="";
				// The class list is built the same way, again capped at 50 active names.
				rsDL=db.query("select `Name` from `class` where `Status`=1  limit 50");
				while(rsDL.next()){
					if(autoOptions.isEmpty()) autoOptions=rsDL.getString("Name"); else
						autoOptions+=","+rsDL.getString("Name");
				}
				rsDL.refreshRows();
				AppHelper.appendDatalistField(out, session, "Class", "", session.getItemClassLabel(), false, autoOptions, ",", new String[] { "maxlength", "15" });
				AppHelper.appendString(out, "</div>");

				AppHelper.renderCustomFieldsForTable("products",1,null, request,out,session,db);

				AppHelper.appendString(out, "</div>");

				AppHelper.appendSubmitControls(out, session, scriptName, AppHelper.translate(session, "Cancel/Reset"), AppHelper.translate(session, "Submit"));

				AppHelper.appendString(out, "</div>");

			}//end if(isAccessAllowed(94))

			// The Add new link appears only with permission 94; without it an empty string is
			// passed.
			AppHelper.appendPopupPicker(out,session, "productpicker", "productpop",  "Prod_PopJS.jsp", session.isAccessAllowed(94)?"<a onclick=\"showproductregpop()\"><i class=\"fa fa-user-plus\"></i> "+AppHelper.translate(session, "Add new")+" " + AppHelper.translate(session, session.getProductLabel()) + "</a>" :"", new String[] { "id", "productpopsearchform" });

			// When hasVisibleFields is true, the standard search fields and the custom ones are
			// split into two columns; the wrapper opened here is closed after the custom fields.
			boolean hasVisibleFields = AppHelper.shouldShowSection("products", 22, null, request, out, session, db);
			if (hasVisibleFields)	  {
				AppHelper.appendString(out, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
			}
			AppHelper.appendSearchField(out, session, "ID", AppHelper.translate(session, session.getProductLabel()) + "-ID");
			AppHelper.appendSearchField(out, session, "Price", AppHelper.translate(session, "Price"));
			AppHelper.appendSearchField(out, session, "Name", AppHelper.translate(session, "Name"));
			if (session.getSettingInt("UseProductsAttributes")==1)
				AppHelper.appendAttributeFields(out, scriptName, session);

			if (session.isMultiOfficeLocation()) AppHelper.appendEmptyLocationSelect(out,session);

			if (hasVisibleFields)
			{
				AppHelper.appendString(out, "</div><div class='addfieldsearchdivs col-sm-6' >");
				AppHelper.renderCustomFieldsForTable("products",2,null, request,out,session,db);

				AppHelper.appendString(out, "</div></div>");

			} //fields
			AppHelper.appendSearchFooter(out, session);

		}

		// Every branch ends here, including modes 4 and 5, with the translated empty title, the
		// buffer and rpMode.
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, pageTitle), out, rpMode, 1);

	}
}
