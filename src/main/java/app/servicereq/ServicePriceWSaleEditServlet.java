/*
 * Lets an administrator view and edit a service's wholesale price tiers. The tiers are stored in
 * the service's `SDiscount` column as comma-separated `qty:rate` pairs, where a rate ending in `%`
 * is a percentage of the base price. With no recognised `rpMode`, `renderPage` reads the service
 * row and prints its ID, name and price. If the session allows wholesale price switching, it also
 * draws an editable tier table and a script that re-serialises the rows into a hidden `SDiscount`
 * field. Submitting the form posts `rpMode` 5 with `save2`, and the 4/5 branch writes that field
 * back to the same row.
 */
package app.servicereq;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * This servlet is used for editing the whole-sale price switching rates of a service
 */
@WebServlet(
		name = "Admin_ServPriceWSaleEdit",
		urlPatterns = {"/Admin_ServPriceWSaleEdit","/Admin_ServPriceWSaleEdit.jsp"})
public class ServicePriceWSaleEditServlet extends BaseServlet {

	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings session) {
		// The session and module checks run first, before any request parameter is read or any
		// query is issued.
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "1", true);
		// The service id comes from `ID`, or from `SUID` when `ID` is empty; the form below posts
		// `ID` back so that the save branch finds the same row.
		String id = AppHelper.readParam(request, "ID");
		if (AppHelper.isEmptyValue(id)) {
			id = AppHelper.readParamValue(request, "SUID");
		}
		// The script name prefixes every element id and the `pU.ps.<prefix>` script object, so the
		// generated JavaScript addresses only this page's table and fields.
		final String idPrefix = AppHelper.getScriptName(request);
		String sqlstr = "";
		final StringBuilder buff = new StringBuilder();

		// Modes 1–3 render nothing of their own; 4 and 5 save; any other value, including a
		// missing one, falls to the editor in `default`.
		final int rpMode = AppHelper.readIntParam(request, "rpMode");
		switch (rpMode) {
			case 3:
			case 2:
			case 1:
				break;

			case 4:
			case 5: //intentional
			{

				// Saving needs both the session's wholesale-switching setting equal to 1 and a set
				// `save2` flag; the form always posts `save2` as 1.
				if (session.getAllowWholeSalePriceSwitching() == 1
						&& AppHelper.isFlagSet(AppHelper.readParamOrEmpty(request, "save2"))) {
					try {
						if (false) throw new SQLException();
						// The CSRF check comes before the update, so an exception from it reaches
						// the generic catch, which puts its message in the footer buffer, and the
						// row is left untouched.
						AppHelper.checkCsrfToken(request, db, session);
						//Update Discount Rates
						final String SDiscount = AppHelper.trimChar(AppHelper.trimChar(AppHelper.readParamValue(request, "SDiscount"), ':'), ',');
						// The client script builds the value with a leading comma (for example
						// `,10:5,20:7%`), and it is passed through `trimChar` for `:` and then `,`
						// before being stored.
						db.executeUpdate("UPDATE `services` SET  `SDiscount` ='" + escapeSql(SDiscount) + "'"
								+ " WHERE `ID` ='" + escapeSql(id) + "'  ");
						//Log activity
						AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Edited") + " " + AppHelper.translateWord(session, "whole sale") + " " + AppHelper.translateWord(session, "price") + " " + AppHelper.translateWord(session, "switching") + " " + AppHelper.translateWord(session, "rate") + " " + AppHelper.translateWord(session, "for") + " " + session.getServiceLabel() + " " + AppHelper.translateWord(session, "with") + " ID:" + id);
						// The success text is queued in the header buffer and reaches the page
						// through `appendMessages` below.
						session.setHeaderBuffer(AppHelper.translateText(session, "Whole sale price switching rate saved"));
					} catch (final SQLException e) {
						AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
					} catch (final Exception e) {
						session.setFooterBuffer(e.getMessage());
					}
					// Runs after both success and failure, so either the saved notice or the error
					// text is written into the output buffer.
					AppHelper.appendMessages(buff, session, null);

				}
			}
				break;


			default:
			{
				//Start editing with hidden content
				AppHelper.writeHiddenPairs(buff, session, idPrefix, new String[]{"rpMode", "5", "action", "Admin_ServPriceWSaleEdit.jsp"});
				final ResultSetWrapper rs = db.query("select * from `services` where `ID`='" + escapeSql(id) + "'");
				rs.next();
				AppHelper.appendHtml(buff, "       <table  class=\"table table-condensed table-striped\"   >");
				AppHelper.appendHtml(buff, "<tr><td>" + "ID" + ":</td><td>" + rs.getString("ID") + "</td></tr>");
				AppHelper.appendHtml(buff, "<tr><td>" + AppHelper.translateText(session, "Name") + ":</td><td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td></tr>");
				AppHelper.appendHtml(buff, "<tr><td>" + AppHelper.translateText(session, "Price") + ":</td><td>" + session.getCurrencyHtmlEntity() + " " + AppHelper.formatNumber(rs.getRoundedDouble("Price"), 2) + "</td></tr>");
				AppHelper.appendHtml(buff, "</table>");

				// Without wholesale switching only the ID/name/price table is shown, and no tier
				// editor or script is emitted.
				if (session.getAllowWholeSalePriceSwitching() == 1) {
					final String SDiscount = rs.getString("SDiscount");
					AppHelper.appendHtml(buff, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + AppHelper.translateText(session, "Add/Remove  Whole Sale Price Switching Rates") + "</h3>"
							+ "<p class='notice center'>" + AppHelper.translateText(session, "Please ensure that the minimum quantities are entered in ascending order") + "</p>  "
							+ "<div  class=\"scrolldiv table-responsive\" >"
							+ "       <table  class=\"table table-condensed table-striped\"  id=\"" + idPrefix + "SalesItems\"  >"
							+ "       \t<tbody>"
							+ "<tr>"
							+ "<th>" + AppHelper.translateText(session, "S/N") + "</th>"
							+ "<th>" + AppHelper.translateText(session, "Minimum Quantity") + "</th>  "
							+ "<th>" + AppHelper.translateText(session, "Reduction( Amount or % )") + "</th>"
							+ "<th>" + AppHelper.translateText(session, "Price") + "</th>"
							+ "<th></th>"
							+ "</tr>");
					// An empty `SDiscount` produces no rows; the script's first `calcTotal_Vat`
					// call still appends one blank row to start from.
					if (AppHelper.hasValue(SDiscount)) {
						final String qtypricex[] = SDiscount.split(",");
						final int RowNum = AppHelper.arrayLength(qtypricex);
						int j = 0;
						for (int i = 0; i < RowNum; i++) {
							j++;
							// Entries without a colon, including empty pieces from doubled commas,
							// split into one part and are skipped. Entries with extra colons use
							// only the first two parts.
							final String indivQtyPrice[] = qtypricex[i].split(":");
							if (indivQtyPrice.length != 1) {
								// `j` counts skipped entries too, so printed serial numbers can
								// have gaps until `sortcartitem` renumbers the first column. `j`
								// also feeds the row id and the hidden last cell that
								// `deletecartitem` and `addcartrow` rely on.
								AppHelper.appendHtml(buff, "<tr class=\"item\" id=\"" + idPrefix + "item_" + j + "\">"
										+ "<td>" + j + "</td>"//S/N
										+ "<td><input class=\"inlineeditor2 \" value=\"" + AppHelper.escapeValue(indivQtyPrice[0]) + "\" onchange=\"pU.ps." + idPrefix + ".calcTotal_Vat(true)\" errmsg=\"Enter the Minimum Qty\" /></td>"
										+ "<td><span>" + AppHelper.formatPrice(rs.getRoundedDouble("Price")) + " - </span><input class=\"inlineeditor2 \" value=\"" + AppHelper.escapeValue(indivQtyPrice[1]) + "\" onchange=\"pU.ps." + idPrefix + ".editQtyPrice(this)\" errmsg=\"Enter the Reduction Rate\" /></td>"
										+ "<td><input class=\"inlineeditor2  \" value=\"" + AppHelper.formatNumber(rs.getRoundedDouble("Price") - (indivQtyPrice[1].contains("%") ? ((rs.getRoundedDouble("Price") * AppHelper.parseDoubleSafe(indivQtyPrice[1])) / 100.0) : AppHelper.parseDoubleSafe(indivQtyPrice[1])), session.autoPriceDPlaces) + "\" onchange=\"pU.ps." + idPrefix + ".editQtyPrice2(this)\" readonly /></td>"
										+ "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + idPrefix + ".deletecartitem(" + j + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
										+ "<td class=\"hide\">" + j + "</td>" //reference number to item's position
										+ "</tr>");
							}

						}
					}
					// The `</tbody></table></div>` is emitted even when no tier rows were printed,
					// so the script always finds the `SalesItems` table.
					AppHelper.appendHtml(buff, "</tbody></table></div>");
					// The hidden `SDiscount` field starts with the stored value and is overwritten
					// by `calcTotal_Vat` whenever a row changes; it is the only tier data the save
					// branch reads.
					AppHelper.appendHtml(buff, "<input type=\"hidden\" name=\"ID\" value=\"" + AppHelper.escapeValue(id) + "\" />"
							+ "<input id=\"" + idPrefix + "SDiscount\" name=\"SDiscount\" type=\"hidden\" value=\"" + AppHelper.escapeValue(SDiscount) + "\" />"
							+ "<input name=\"save2\" id=\"" + idPrefix + "saveoption\" type=\"hidden\" value=\"1\" />");
					// The submit button belongs to the `regeditform` form by id and sets
					// `saveoption` (the `save2` field) to 1 before submitting.
					AppHelper.appendSubmitButton(buff, session, idPrefix, "<input form=\"" + idPrefix + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + idPrefix + "saveoption').value='1'\"  type=\"submit\" value=\"" + AppHelper.translateText(session, "Save  rates") + "\" />");
					//JS Handler of inputted quanty
					AppHelper.appendHtml(buff, "<script type=\"text/javascript\"> pU.ps." + idPrefix + ".DefaultPrice=" + rs.getString("Price") + ";\n"
							+ " pU.ps." + idPrefix + ".editQtyPrice=function(ele)\n"
							+ "{\n"
							+ "if(pU.ps." + idPrefix + ".DefaultPrice<=0) return;\n"
							+ " var actrowc=$(ele).parent().parent().children('td');\n"
							+ " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
							+ " var rate=$(actrowc[2]).children().eq(1).val();\n"
							+ " var newprice= pU.ps." + idPrefix + ".DefaultPrice -   (rate.indexOf('%')>-1?(filter(rate)/100)*pU.ps." + idPrefix + ".DefaultPrice :filter(rate))  ;\n"
							+ " newprice=todecimal(newprice, " + session.autoPriceDPlaces + ");\n"
							+ "  $(actrowc[3]).children().eq(0).val(newprice);\n"
							+ "\tpU.ps." + idPrefix + ".calcTotal_Vat(true);\n"
							+ "};\n"
							+ " pU.ps." + idPrefix + ".editQtyPrice2=function(ele)\n"
							+ "{\n"
							+ "if(pU.ps." + idPrefix + ".DefaultPrice<=0) return;\n"
							+ " var actrowc=$(ele).parent().parent().children('td');\n"
							+ " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
							+ " if(tqty1==0) return;"
							+ " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
							+ " if(tprice>pU.ps." + idPrefix + ".DefaultPrice) tprice=pU.ps." + idPrefix + ".DefaultPrice;\n"
							+ " var newrate= pU.ps." + idPrefix + ".DefaultPrice-tprice;\n"
							+ " newrate=todecimal(newrate, 2);\n"
							+ "  $(actrowc[2]).children().eq(1).val(newrate);\n"
							+ "\tpU.ps." + idPrefix + ".calcTotal_Vat(true);\n"
							+ "};\n"
							+ " pU.ps." + idPrefix + ".addcartrow=function(fromblur)\n"
							+ "{\n"
							+ "\tvar len= $(\"#" + idPrefix + "SalesItems\").find(\"tr\").length;\n"
							+ "var textval='1';\n"
							+ "if(len>1) try{textval= 1*$(\"#" + idPrefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"
							+ "if( textval!=0){"
							+ "\t\n"
							+ " var rowlen=0;"
							+ " try{rowlen=1*$(\"#" + idPrefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
							+ "  rowlen+=1;"
							+ "\t\n"
							+ "\t//construct object\n"
							+ " var cartitemid='" + idPrefix + "item_'+rowlen;"
							+ " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
							+ " cartitem +='<td>'+len+'</td>';//S/N\n"
							+ " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" onchange=\"pU.ps." + idPrefix + ".calcTotal_Vat(true)\"  /></td>';//Minimum Qty\n"
							+ " cartitem +='<td class=\" \" ><span>'+pU.ps." + idPrefix + ".DefaultPrice+' - </span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + idPrefix + ".editQtyPrice(this)\" errmsg=\"Enter the reduction rate\"/></td>';//Rate\n"
							+ " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + idPrefix + ".editQtyPrice2(this)\" errmsg=\"Enter the New Price\"  readonly  /></td>';//New Price\n"
							+ " cartitem +='<td><a  onclick=\"pU.ps." + idPrefix + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
							+ " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
							+ " cartitem +='</tr>';\t\n"
							+ "\t//inject into table object\n"
							+ "\t$(\"#" + idPrefix + "SalesItems\").append(cartitem);\n"
							+ "cartitem=null;  \n"
							+ " }\n"
							+ "\tpU.ps." + idPrefix + ".sortcartitem();\n"
							+ "}\n"
							+ " pU.ps." + idPrefix + ".calcTotal_Vat=function(fromblur)\n"
							+ "{\n"
							+ "\tvar obj= $(\"#" + idPrefix + "SalesItems\").find(\"tr\")\n"
							+ "\tvar len=obj.length;\n"
							+ "\tvar i=1;"
							+ "     var Amount='';\n"
							+ "\tobj= $(\"#" + idPrefix + "SalesItems\").find(\"tr\")\n"
							+ "\tlen=obj.length;\n"
							+ "\ti=1;"
							+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
							+ "\t{\n"
							+ " var chil=$(obj[i]).children();\n"
							+ "   var valo=$(chil[1]).children().eq(0).val();\n"
							+ "   var valo2=$(chil[2]).children().eq(1).val();\n"
							+ "     valo=filter(valo);\n "
							+ "     valo2=filter3(valo2);\n "
							+ "\t\tif(valo!=0) Amount+=','+valo+':'+valo2;\n"
							+ "\t}\n"
							+ "$$('" + idPrefix + "SDiscount').value=Amount;"

							+ "pU.ps." + idPrefix + ".addcartrow(fromblur);\n"
							+ "}\n"
							+ " pU.ps." + idPrefix + ".deletecartitem=function(ind)\n"
							+ "{\n"
							+ "\t//delete item from table \n"
							+ "\t$(\"#" + idPrefix + "item_\"+ind).remove();\n"
							+ "\t\n"
							+ "\tpU.ps." + idPrefix + ".calcTotal_Vat();\n"
							+ "\treturn false;\n"
							+ "\t\n"
							+ "}\n"
							+ " pU.ps." + idPrefix + ".sortcartitem=function()\n"
							+ "{\n"
							+ "\tvar obj= $(\"#" + idPrefix + "SalesItems\").find(\"tr\")\n"
							+ "\tvar len=obj.length;\n"
							+ "\tvar i=1;\n"
							+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
							+ "\t{\n"
							+ "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
							+ "\t}\n"
							+ "}\n"
							+ "pU.ps." + idPrefix + ".calcTotal_Vat();\n"
							+ "\t\t\t\t  </script> \n");

				}
				// Closes a `div` that was opened outside this method.
				AppHelper.appendHtml(buff, "</div>");
				rs.refreshRows();
				break;
			}
		}


		//output structure
		AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, session.getServiceLabel() + " Specific Whole-Sale Price Rates"), buff, rpMode);
	}

	@Override
	public String getServletInfo() {
		// This string is the context passed to `logSqlError` when the save update fails.
		return "Prod_View";
	}

	/** Escapes backslashes and single quotes for use inside a quoted SQL literal. */
	private static String escapeSql(final String value) {
		// A null passes through unchanged rather than raising an error.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; in the reverse order, the backslash
		// added before each quote would be doubled too. For example, `a'b` becomes `a\'b` and
		// `a\b` becomes `a\\b`.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
