/*
 * Serves the invoice item picker popup and switches on the rpMode request parameter. Modes 4 and 5
 * forward the request to the stock or service creation handler and embed the output they capture.
 * Modes 1, 2, 3 and 8 build a stock query, a service query or a union of both from request filters
 * and session rights, run it with paging, and render the rows as an HTML table or gallery, XML,
 * JSON or CSV. Any other mode renders the popup's search form and a quick-create form, whose
 * inline script turns a successful creation reply into a new picker row. Every branch appends to
 * one StringBuilder, which writeOutput sends once at the end.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.StateException;
import app.product.CreateProductStock;
import app.servicereq.ServiceCreateServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Both URL patterns reach this servlet. The ".jsp" form is the one the default branch uses as the
 * quick-create form action and as the popup's data source, so renaming either pattern breaks those
 * generated pages.
 */
@WebServlet(name = "InvoiceSalesItemsPopJS", urlPatterns = { "/InvoiceSalesItemsPopJS", "/InvoiceSalesItemsPopJS.jsp" })
public class InvoiceSalesItemsPopServlet extends BaseServlet {

	// Builds the whole response in output and hands it to writeOutput together with rpmode, which
	// writeOutput receives to choose how to emit it. No branch writes to the response directly;
	// the creation modes capture another handler's output instead of letting it reach this
	// response.
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings session) {
		// setScriptName must run before getScriptName reads it back. The default branch uses
		// scriptName as a prefix for element ids such as BarcodeEntry, productonlyentry and
		// responsetarget, and its inline script refers to those same ids, so both sides depend on
		// this one value.
		AppHelper.setScriptName(request, response, session, db);
		String scriptName = AppHelper.getScriptName(request);
		String proinfo = "";
		String sql = "";
		StringBuilder output = new StringBuilder();
		QueryInfo queryInfo = null;
		// dbrsinner holds the main item rows in the listing modes and the category and class lists
		// in the default branch. dbrsinner1 serves the warehouse and supplier lists, and
		// dbrsinner3 serves the per-location service price lookup.
		ResultSetWrapper dbrsinner = null;
		ResultSetWrapper dbrsinner1 = null;
		ResultSetWrapper dbrsinner3 = null;
		// The mode picks the branch and, within the listing branch, the format: 1 is HTML (table
		// or gallery), 2 is XML, 3 is JSON and 8 is CSV. Modes 4 and 5 create items, and any other
		// value, including a missing one, shows the search popup.
		int rpmode = AppHelper.getIntParam(request, "rpMode");

		switch (rpmode) {

			case 4:
			case 5:

				// ItemType comes from the quick-create form. That form posts rpMode 4, and it
				// sends either its type select or a hidden field carrying THEUserMode. A value of
				// 1 creates a product stock item, and any other value, including 0 or a missing
				// one, creates a service.
				int thetype = AppHelper.parseIntParam(request, "ItemType");
				// The target handler writes into this capturing response and not into the real
				// one, so its reply can be appended to output and passed through writeOutput. The
				// default branch's reset handler later reads that reply from the page.
				CapturingResponse newresponse = new CapturingResponse();
				if (thetype == 1) {
					dispatchToClass(request, newresponse, db, session, "/Prod_Create_Stock.jsp",
							CreateProductStock.class);
				} else {
					dispatchToClass(request, newresponse, db, session, "/Admin_ServCreate.jsp",
							ServiceCreateServlet.class);
				}
				output.append(newresponse.getContent());

				break;
			case 1:
			case 2:
			case 3:
			case 8:

				// A non-blank stockpop parameter switches to stock-only mode. In that mode the
				// privilege check below is skipped, the user mode is forced to stock, stock units
				// are shown, and the warehouse filter comes from locationFilterValue instead of
				// the session location.
				int showstockonly = 0;
				if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "stockpop"))) {
					showstockonly = 1;
				}

				// Without stockpop the user needs access 53 or access 54. These are the two rights
				// that gate the stock query and the service query below, so with neither of them
				// there would be nothing to list.
				if (showstockonly == 0 && (!session.isAccessAllowed(53) && !session.isAccessAllowed(54))) {
					throw new StateException(
							"You need to have privilege to  use " + session.getProductLabel() + " or "
									+ session.getServiceLabel() + " or both during " + session.getInvoiceLabel()
									+ " writing");
				}

				// LastUpdate stays 0 unless the parameter is present. Only values above 0 are
				// passed on as a filter to either query, so a 0 or negative value means no
				// update-time filter.
				int LastUpdate = 0;
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LastUpdate"))) {
					LastUpdate = AppHelper.getIntParamValue(request, "LastUpdate");
				}

				int ample = 0;
				// htmltype2 equal to 1 turns mode 1 into the gallery layout and raises the row
				// limit. With 0 it produces the sortable table with its pager. For modes 2, 3 and
				// 8 the value has no effect.
				int reversed = AppHelper.getIntParamValue(request, "htmltype2");
				// The default warehouse filter is the session location id as text. In stock-only
				// mode it is replaced by the location filter value that AppHelper resolves from
				// the request, here with the argument "102".
				String WareHouseID = session.getLocationId() + "";
				if (showstockonly != 0)
					WareHouseID = AppHelper.locationFilterValue(request, session, db, "102");
				int SOSWUnits = 0;
				String Measure = "";
				String SID = "";
				// Each optional request value is copied only when present, and otherwise stays an
				// empty string. This lets the isNotBlank checks below leave the filter out
				// entirely, instead of adding an empty criterion to the search map.
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
					SID = AppHelper.getStringParam(request, "ID");
				}
				String IDType = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Type"))) {
					IDType = AppHelper.getStringParam(request, "Type");
				}
				String SName = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))) {
					SName = AppHelper.getStringParam(request, "Name");
				}
				String WareHouse = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouse"))) {
					WareHouse = AppHelper.getStringParam(request, "WareHouse");
				}
				String WareHouseID2 = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseID"))) {
					WareHouseID2 = AppHelper.getStringParam(request, "WareHouseID");
				}
				String WareHouseIDs = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "WareHouseIDs"))) {
					WareHouseIDs = AppHelper.getStringParam(request, "WareHouseIDs");
				}
				String Product = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Product"))) {
					Product = AppHelper.getStringParam(request, "Product");
				}
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SOSWUnits"))) {
					SOSWUnits = AppHelper.getIntParamValue(request, "SOSWUnits");
				}
				String BarcodeStockID = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "BarcodeStockID"))) {
					BarcodeStockID = AppHelper.getStringParam(request, "BarcodeStockID");
				}

				// THEUserMode selects which queries run. With 0 only services are listed, with 1
				// only stock, and with 2 both are listed as a union. Stock-only mode forces 1
				// whatever the session's product type is.
				int THEUserMode = session.getProductType();
				if (showstockonly != 0)
					THEUserMode = 1;
				// theitemtype starts at 2, which means the result mixes both kinds. It is then
				// narrowed below, and it decides which type-specific table columns are hidden and
				// what the XML Stock element reports.
				int theitemtype = 2;
				String itemtypeheader = "";
				String itemtypeheader2 = "";
				// The column header labels are built from the rights held. For example, with both
				// rights and a service label of "Services", itemtypeheader becomes "Stock
				// /Services" and itemtypeheader2 becomes "St /Se", since the short form takes the
				// first two characters of the label.
				if (session.isAccessAllowed(53)) {
					itemtypeheader = "Stock";
					itemtypeheader2 = "St";
				}
				if (session.isAccessAllowed(54)) {
					itemtypeheader += (!itemtypeheader.isEmpty() ? " /" : "") + session.getServiceLabel();
					itemtypeheader2 += (!itemtypeheader2.isEmpty() ? " /" : "")
							+ AppHelper.substringRange(session.getServiceLabel(), 0, 2);
				}
				// Stock units are hidden from users without access 266, and always shown in
				// stock-only mode. The flag blanks units in the table, the gallery, the quantity
				// max attribute, XML, JSON and CSV.
				boolean hideunits = !session.isAccessAllowed(266);
				if (showstockonly != 0)
					hideunits = false;
				// The service-only labels apply when the mode is 0, or when the user has the
				// service right but lacks the stock right. The check for mode 1 comes after this
				// one, so mode 1 always ends with the stock labels.
				if (THEUserMode == 0 || (!session.isAccessAllowed(53) && session.isAccessAllowed(54))) {
					theitemtype = 0;
					itemtypeheader = session.getServiceLabel();
					itemtypeheader2 = AppHelper.substringRange(session.getServiceLabel(), 0, 2);
				}
				if (THEUserMode == 1) {
					theitemtype = 1;
					itemtypeheader = "Stock";
					itemtypeheader2 = "St";
				}
				String stocksql = "";
				String servicesql = "";

				// The stock query runs in modes 1 and 2, but only when the user has access 53 or
				// stockpop is set. It also requires that the Type parameter is absent or "1", so a
				// request with Type=0 never lists stock.
				if ((THEUserMode == 1 || THEUserMode == 2) && (showstockonly != 0 || session.isAccessAllowed(53))
						&& (IDType.isEmpty() || IDType.equals("1"))) {
					Map<String, String> searchfields_named = new HashMap<String, String>();
					if (AppHelper.isNotBlank(SID)) {
						searchfields_named.put("StockID", SID);
					}
					if (AppHelper.isNotBlank(WareHouseID)) {
						searchfields_named.put("LocationID", WareHouseID);
					}
					if (AppHelper.isNotBlank(session.allowedLocations)) {
						searchfields_named.put("LocationIDs", session.allowedLocations);
					}
					if (AppHelper.isNotBlank(SName)) {
						searchfields_named.put("Product", SName);
					}
					// Both SName and Product go to the same "Product" key, so when both are given,
					// the later put of Product replaces the Name value.
					if (AppHelper.isNotBlank(Product)) {
						searchfields_named.put("Product", Product);
					}
					if (AppHelper.isNotBlank(WareHouse)) {
						searchfields_named.put("WareHouse", WareHouse);
					}
					if (AppHelper.isNotBlank(WareHouseID2)) {
						searchfields_named.put("WareHouseID", WareHouseID2);
					}
					if (AppHelper.isNotBlank(WareHouseIDs)) {
						searchfields_named.put("WareHouseIDs", WareHouseIDs);
					}
					if (SOSWUnits == 1) {
						searchfields_named.put("UnitsInStock", "1");
					}
					if (AppHelper.isNotBlank(BarcodeStockID)) {
						searchfields_named.put("BarcodeStockID", BarcodeStockID);
					}
					if (LastUpdate > 0) {
						searchfields_named.put("LastUpdate", LastUpdate + "");
					}

					// Enabled warehouses and active status are required on every stock search. The
					// user-to-warehouse restriction is added only outside stock-only mode, and
					// only when the UsersAttachedToWareHouse setting is 1.
					searchfields_named.put("WareHouseEnabled", "1");
					searchfields_named.put("Status", "1");
					if (showstockonly == 0 && session.getSettingInt("UsersAttachedToWareHouse") == 1) {
						searchfields_named.put("AllowedUserID", session.getUserId() + "");
					}

					// productStockQuery returns the text after SELECT for the given filters. This
					// method then relies on its rows carrying the columns read in the loop below,
					// such as Type, ID, Name, SellingPrice and UnitsInStock.
					stocksql = " SELECT " + DefaultReport.productStockQuery(searchfields_named);
				}

				// The service query needs mode 0 or 2, access 54, and a Type parameter that is
				// absent or "0". Unlike the stock query, it is not opened up by stockpop, so a
				// stock-only popup never lists services.
				if ((THEUserMode == 0 || THEUserMode == 2) && session.isAccessAllowed(54)
						&& (IDType.isEmpty() || IDType.equals("0"))) {
					Map<String, String> searchfields_named = new HashMap<String, String>();
					if (AppHelper.isNotBlank(SID)) {
						searchfields_named.put("ID", SID);
					}
					if (AppHelper.isNotBlank(SName)) {
						searchfields_named.put("Name", SName);
					}
					if (AppHelper.isNotBlank(BarcodeStockID)) {
						searchfields_named.put("BarcodeStockID", BarcodeStockID);
					}
					if (LastUpdate > 0) {
						searchfields_named.put("LastUpdate", LastUpdate + "");
					}
					// Services are limited to the session location only in multi-office setups.
					// Otherwise the location is not passed as a filter.
					if (session.isMultiOfficeLocation()) {
						searchfields_named.put("LocationID", session.getLocationId() + "");
					}
					servicesql = " SELECT " + DefaultReport.serviceQuery(searchfields_named);
				}

				String fulltsql = "";
				// Both parts are joined with union all only when both exist, so they must return
				// the same columns in the same order. Otherwise the concatenation simply keeps
				// whichever part is non-empty.
				if (!stocksql.isEmpty() && !servicesql.isEmpty()) {
					fulltsql = stocksql + " union all " + servicesql;
				} else {
					fulltsql = stocksql + servicesql;
				}

				// When neither query applied, nothing is queried and output stays empty for this
				// mode, so writeOutput receives an empty body.
				if (!fulltsql.isEmpty()) {
					// The gallery (mode 1 with htmltype2 equal to 1) may page up to 10000 rows,
					// while every other listing is capped at 3000 by the pager helper.
					int maxrecords = 3000;
					if (rpmode == 1 && reversed == 1)
						maxrecords = 10000;
					queryInfo = AppHelper.createPagerWithLimit(request, session, maxrecords);
					// The union is wrapped as the derived table coresql, so that a single ORDER BY
					// on Name and a single limit clause apply across stock and service rows
					// together.
					sql = "SELECT " + queryInfo.selectHint() + "* FROM (" + fulltsql + ") as `coresql`";
					sql += " order by `Name` asc ";

					sql += " " + queryInfo.limitClause;
					dbrsinner = db.query(sql);
					// Totals are computed from the same sql before it is reused by the page
					// navigation builders after the loop. Those builders receive sql, so it must
					// still hold the item query at that point.
					AppHelper.computeTotals(session, db, queryInfo, sql);

					// Only the table layout opens a wrapper and a header row. The gallery emits
					// bare li elements, and the table is closed after the loop under the same
					// condition.
					if (rpmode == 1 && reversed == 0) {

						output.append("<div  class=\"scrolldiv table-responsive\">");
						output.append(
								"<table class=\"advtablesorter table table-condensed table-striped table-hover invoiceitempoptable\" >");
						output.append("<thead>");
						output.append("<tr>");
						output.append("<th st=\"0\">").append(AppHelper.translate(session, "Name")).append("</th>");
						output.append("<th st=\"2\">").append(AppHelper.translate(session, "Price")).append("</th>");
						// The Type column is hidden when only one kind is listed. The header class
						// is derived from the label, so with the stock labels the ID column has
						// the class "Stock-ID" and the text "St-ID".
						output.append("<th st=\"0\" class='")
								.append((theitemtype == 0 || theitemtype == 1) ? "hide" : "")
								.append("'>").append(AppHelper.translate(session, "Type")).append("</th>");
						output.append("<th st=\"1\" class='").append(itemtypeheader)
								.append("-ID'>")
								.append(itemtypeheader2)
								.append("-ID</th>");
						output.append("<th st=\"2\" class='")
								.append((theitemtype == 0 || hideunits == true) ? "hide" : "")
								.append("'>")
								.append(AppHelper.translate(session, "Units In Stock")).append("</th>");
						output.append("<th st=\"0\" class='").append(theitemtype == 0 ? "hide" : "").append("'>")
								.append(AppHelper.translate(session, session.getWareHouseLabel())).append("</th>");
						// The hidden header cells here must stay in the same order as the row
						// cells appended in the loop. The default branch's inline script also
						// builds rows in this same order, so adding or moving a column means
						// changing all three places.
						output.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "Tax"))
								.append("</th>");
						output.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "Unit"))
								.append("</th>");
						output.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "SDiscount"))
								.append("</th>");
						output.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "PSID"))
								.append("</th>");
						output.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "Desc"))
								.append("</th>");
						output.append("<th st=\"0\" class='")
								.append(session.getSettingInt("UseProductsAttributes") == 1 ? "" : "hide")
								.append("'>").append(session.getItemCategoryLabel()).append("</th>");
						output.append("<th st=\"0\" class='")
								.append(session.getSettingInt("BarcodeScanner") == 1 ? "" : "hide").append("'>")
								.append("Barcode").append("</th>");
						output.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "PriceVariations"))
								.append("</th>");
						output.append("<th st=\"0\" class='hide'>")
								.append(AppHelper.translate(session, "RCustomerPrice")).append("</th>");
						output.append("<th st=\"0\" class='hide'>").append(AppHelper.translate(session, "Units Scaled"))
								.append("</th>");
						output.append("<th st=\"0\" class='hide'>")
								.append(AppHelper.translate(session, "Price Level Reduceable")).append("</th>");

						output.append("</tr>");
						output.append("</thead>");
						output.append("<tbody>");

					}

					// The XML document opens with the page navigation and type metadata, and is
					// closed with the Totals element after the loop. Stock reports theitemtype,
					// which is 0, 1 or 2.
					if (rpmode == 2) {
						output.append("<data>").append(AppHelper.buildPageNavXml(session, db, queryInfo, sql))
								.append("<NBSP> </NBSP>");
						output.append("<Stock>").append(theitemtype).append("</Stock>");
						output.append("<ItemCoulumn>").append(itemtypeheader).append("</ItemCoulumn>");
						output.append("<ItemCoulumn2>").append(itemtypeheader2).append("</ItemCoulumn2>");
						output.append("<Currency>").append(session.getCurrency()).append("</Currency>");
						output.append("<CurrencySymbol>").append(session.getCurrencyHtmlEntity())
								.append("</CurrencySymbol>");
					}
					// The JSON object stays open with the records array started. The loop adds
					// comma-separated objects to it, and after the loop the array is closed along
					// with the recordcount field.
					if (rpmode == 3) {
						output.append("{\"status\":\"1\"").append(AppHelper.buildPageNavJson(session, db, queryInfo, sql))
								.append(",\"Currency\":\"").append(session.getCurrency()).append("\" ")
								.append(",\"CurrencySymbol\":\"").append(session.getCurrencyHtmlEntity()).append("\" ")
								.append(",\"records\":[");
					}
					// This header lists the CSV fields that each row below fills, in the same
					// order, so the two must change together.
					if (rpmode == 8) {
						output.append(
								"SN,Type,SID,Name,Measure,UnitsInStock,SellingPriceGlobal,SellingPrice,CurrencySymbol,WareHouse,Barcode,BarcodeVaried,Category,CategoryID,SupplierID,PriceLevelReduceable,Taxable,ThumbImage,Description");
						output.append("\n");
					}

					// counter serves as the 1-based serial number in XML, JSON and CSV. It also
					// decides the JSON comma, and it feeds every record count written after the
					// loop.
					int counter = 0;
					boolean ismultiofficeenabledwithbranches = session.isMultiOfficeWithLocations();
					while (dbrsinner.next()) {
						counter++;
						double unitSellingPriceGlobal = dbrsinner.getDoubleValue("SellingPriceGlobal");
						double unitSellingPrice = dbrsinner.getDoubleValue("SellingPrice");
						// - if branches, the service price per location overrides the default price.
						if (ismultiofficeenabledwithbranches && dbrsinner.getInt("Type") == 0) {
							// Any failure in the lookup leaves the prices read from the item row
							// in place.
							try {
								// The lookup uses its own query string, so sql still holds the
								// item query for the page navigation and CSV footer built after
								// the loop.
								String pricesql = "select `Price` from `services_price_loc`  where `ServiceID`="
										+ dbrsinner.getString("ID") + ""
										+ " and `LocationID`=" + session.getLocationId() + " ";
								dbrsinner3 = db.query(pricesql);
								// Only the first matching row is used. When no row matches, the
								// item row's prices stay in place, and the same Price value
								// replaces both the global and the displayed price.
								if (dbrsinner3.next()) {
									unitSellingPriceGlobal = dbrsinner3.getDoubleValue("Price");
									unitSellingPrice = dbrsinner3.getDoubleValue("Price");
								}
								dbrsinner3.close();
							} catch (Exception err) {
							}
						}

						// For example, a BarcodeVaried value of "A1, B2" becomes " bc_A1 bc_B2".
						// Each comma-separated code is trimmed and prefixed with bc_, which lets
						// the row be found by any of its variant barcodes through its class list.
						String barcodevaried = AppHelper.isNotBlank(dbrsinner.getString("BarcodeVaried"))
								? (" bc_" + Arrays.stream(dbrsinner.getString("BarcodeVaried").split(",")).map(String::trim)
										.collect(Collectors.joining(" bc_")))
								: "";

						if (rpmode == 1) {
							if (reversed == 0) {
								// The row's class carries R_<Type>_<ID> and, when a barcode
								// exists, R_<Type>_<Barcode>. For example, stock 12 with barcode
								// 555 gives "R_1_12 R_1_555", which lets the picker find a row by
								// item or by scanned code. Headless mode leaves out the click
								// handler.
								output.append("<tr ")
										.append(session.headlessMode ? ""
												: "onclick=\"pU.invoiceitempoppicker.setSelectedValue_Hide(this)\"")
										.append("  ").append(" class=\"link ")
										.append("R_")
										.append(dbrsinner.getString("Type"))
										.append("_")
										.append(dbrsinner.getString("ID"))
										.append(" ")
										.append(AppHelper.isNotBlank(dbrsinner.getString("Barcode")) ? " R_"
												+ dbrsinner.getString("Type") + "_" + AppHelper.escapeHtml(dbrsinner.getString("Barcode")) : "")
										.append(" ")
										.append(AppHelper.escapeHtml(barcodevaried))
										.append(" ")
										.append("\" ")
										.append(" barcodevaried=\"").append(AppHelper.escapeHtml(barcodevaried)).append("\" ")
										.append(" barcode=\"").append(AppHelper.isNotBlank(dbrsinner.getString("Barcode"))
												? "R_" + dbrsinner.getString("Type") + "_" + AppHelper.escapeHtml(dbrsinner.getString("Barcode"))
												: "")
										.append("\" ")
										.append(" ssid=\"R_")
										.append(dbrsinner.getString("Type"))
										.append("_")
										.append(dbrsinner.getString("ID"))
										.append("\" ")
										.append(" cid=\"")
										.append(dbrsinner.getString("CategoryID"))
										.append("\" ")
										.append(">");

								output.append("<td>").append(AppHelper.escapeHtml(dbrsinner.getString("Name"))).append("</td>");

								// The spg attribute holds the global price formatted with currency
								// index 0. The visible text uses the row's own Currency column, so
								// for the same item the two can show different symbols.
								output.append("<td spg=\"")
										.append(AppHelper.formatPrice(unitSellingPriceGlobal,
												session.getCurrencyHtmlEntityAt(0))
										).append("\">");
								output.append(AppHelper.formatPrice(unitSellingPrice,
										session.getCurrencyHtmlEntityAt(dbrsinner.getInt("Currency"))));
								output.append("</td>");

								// The type cell shows the product label for Type 1 and the service
								// label for anything else. Its type attribute keeps the raw number
								// for client scripts.
								output.append("<td class='").append((theitemtype == 0 || theitemtype == 1) ? "hide" : "")
										.append("' type='").append(dbrsinner.getInt("Type")).append("'>")
										.append(AppHelper.translate(session,
												dbrsinner.getInt("Type") == 1 ? session.getProductLabel()
														: session.getServiceLabel()))
										.append("</td>");

								output.append("<td>").append(dbrsinner.getString("ID")).append("</td>");
								// The units cell stays blank for services and when units are
								// hidden. Otherwise it shows the quantity with two decimals and
								// the escaped measure attached.
								output.append("<td class='")
										.append((theitemtype == 0 || hideunits == true) ? "hide" : "")
										.append("'>")
										.append(dbrsinner.getInt("Type") == 0
												? ""
												: (hideunits == true) ? ""
														: AppHelper.formatQuantity(dbrsinner.getDoubleValue("UnitsInStock"),
																2, AppHelper.escapeHtml(dbrsinner.getString("Measure"))))
										.append("</td>");
								output.append("<td class='").append(theitemtype == 0 ? "hide" : "").append("'>")
										.append(AppHelper.escapeHtml(dbrsinner.getString("WareHouse"))).append("</td>");

								// These hidden cells hold values for the picker script: tax flag,
								// measure, discount, PSID, description, category, barcode, price
								// variations, customer price, scaled measure and the price-level
								// flag. They follow the header order exactly.
								output.append("<td class=\"hide\">").append(dbrsinner.getString("Taxable")).append("</td>");
								output.append("<td class=\"hide\">").append(AppHelper.escapeHtml(dbrsinner.getString("Measure"))).append("</td>");
								output.append("<td class=\"hide\">").append(dbrsinner.getString("SDiscount")).append("</td>");
								output.append("<td class=\"hide\">").append(dbrsinner.getString("PSID")).append("</td>");
								output.append("<td class=\"hide\">").append(AppHelper.escapeHtml(dbrsinner.getString("Description"))).append("</td>");
								output.append("<td class=\"")
										.append(session.getSettingInt("UseProductsAttributes") == 1 ? "" : "hide")
										.append("\">").append(AppHelper.escapeHtml(dbrsinner.getString("Category"))).append("</td>");
								output.append("<td class=\"")
										.append(session.getSettingInt("BarcodeScanner") == 1 ? "" : "hide").append("\">")
										.append(AppHelper.escapeHtml(dbrsinner.getString("Barcode"))).append("</td>");
								output.append("<td class=\"hide\">").append(AppHelper.escapeHtml(dbrsinner.getString("PriceVariations"))).append("</td>");
								output.append("<td class=\"hide\">").append(AppHelper.escapeHtml(dbrsinner.getString("RCustomerPrice"))).append("</td>");
								output.append("<td class=\"hide\">").append(AppHelper.escapeHtml(dbrsinner.getString("MeasureC"))).append("</td>");

								output.append("<td class=\"hide\">").append(dbrsinner.getString("PriceLevelReduceable")).append("</td>");
								output.append("</tr>");
							} else {
								// output is a list of gallery items.
								output.append("<li class=\"ingallery ui-widget-content  ")
										.append("R_")
										.append(dbrsinner.getString("Type"))
										.append("_")
										.append(dbrsinner.getString("ID"))
										.append(" ")
										.append(" ")
										.append(AppHelper.isNotBlank(dbrsinner.getString("Barcode")) ? "R_"
												+ dbrsinner.getString("Type") + "_" + AppHelper.escapeHtml(dbrsinner.getString("Barcode")) : "")
										.append("").append(" ").append(AppHelper.escapeHtml(barcodevaried))
										.append("").append(" \" ")
										.append(" ssid=\"R_").append(dbrsinner.getString("Type")).append("_")
										.append(dbrsinner.getString("ID")).append("\" ")
										.append(" barcode=\"").append(AppHelper.isNotBlank(dbrsinner.getString("Barcode"))
												? "R_" + dbrsinner.getString("Type") + "_" + AppHelper.escapeHtml(dbrsinner.getString("Barcode"))
												: "")
										.append("\" ")
										.append(" cat_id=\"").append(dbrsinner.getString("CategoryID")).append("\" ")
										.append(" desc=\"").append(AppHelper.escapeHtml(dbrsinner.getString("Name"))).append("\"")
										.append(" >");
								// A thumbnail is added only when ThumbImage is non-blank, and its
								// path is the escaped file name under res/img/items/.
								output.append(
										AppHelper.isNotBlank(dbrsinner.getString("ThumbImage"))
												? "<img src=\"res/img/items/" + AppHelper.escapeHtml(dbrsinner.getString("ThumbImage"))
														+ "\" />"
												: "");
								output.append("<h5>").append(AppHelper.escapeHtml(dbrsinner.getString("Name"))).append("</h5>");
								// Notes typed here are copied into the addnotes attribute of the
								// quantity input in the same item, so they travel with the
								// quantity when the item is added.
								output.append(
										"<input class=\"foredit add_notes\" style=\"width:100%\" maxlength=\"50\" placeholder=\"Notes\" onchange=\"$(this).parent().find('input.quantity').attr('addnotes',this.value)\" />");
								output.append("<p class=\"price_uis\">");
								// A price select is offered only when the
								// AllowSellingPriceVariation setting is 1 and the row has
								// variations. Otherwise the item gets a plain price span.
								if (session.getSettingInt("AllowSellingPriceVariation") == 1
										&& AppHelper.isNotBlank(dbrsinner.getString("PriceVariations"))) {
									// price variations are offered as a select list

									output.append(
											"<select class=\"price\" onchange=\"$(this).parent().parent().find('input.quantity').attr('defaultprice',this.value).attr('priceedited','1');pU.ps.calcTotal_Vat()\">");
									// The first option's value is the global price, while its
									// label shows the row currency and the displayed price.
									output.append("<option value=\"")
											.append(AppHelper.formatDouble(unitSellingPriceGlobal, 2))
											.append("\">");
									// display the selling prices first..
									output.append(
											session.getCurrencyHtmlEntityAt(dbrsinner.getInt("Currency")))
											.append(" ").append(
													AppHelper.formatDouble(unitSellingPrice, 2));
									output.append("</option>");

									// Each variation has the form name:amount. Empty entries and
									// entries without a colon are skipped. An amount with no
									// percent sign is added as a fixed sum, so with a global price
									// of 200, "Bulk:5" yields 205.
									String[] PriceVariations = dbrsinner.getString("PriceVariations").split(",");
									int psz = AppHelper.arrayLength(PriceVariations);

									for (int p = 0; p < psz; p++) {
										if (!PriceVariations[p].isEmpty()) {
											String[] spv_args = PriceVariations[p].split(":");
											if (spv_args.length == 1) {
												continue;
											}
											String psname = spv_args[0];
											// An amount containing "%" is treated as a percent of
											// the global price, so a parsed 10 on a global price
											// of 200 adds 20.
											double ndbSellingPrice = ((!(spv_args[1].contains("%")))
													? (AppHelper.parseDoubleSafe(spv_args[1]))
													: (((unitSellingPriceGlobal
															* (AppHelper.parseDoubleSafe(spv_args[1]))) / 100.0)));
											double newprice = (unitSellingPriceGlobal + ndbSellingPrice);
											// The sum is rounded to the session's
											// autoPriceDPlaces, and the rounded value becomes both
											// the option value and its label.
											newprice = AppHelper.roundTo(newprice, session.autoPriceDPlaces);
											output.append("<option value=\"").append(newprice).append("\">")
													.append(session
															.getCurrencyHtmlEntityAt(dbrsinner.getInt("Currency")))
													.append(" ").append(newprice).append(" : ").append(AppHelper.escapeHtml(psname))
													.append("</option>");
										}
									}
									output.append("</select>");
								} else {
									output.append("<span class=\"price\">")
											.append(session.getCurrencyHtmlEntityAt(dbrsinner.getInt("Currency")))
											.append(" ").append(
													AppHelper.formatDouble(unitSellingPrice, 2))
											.append("</span>");
								}
								// Stock items show their units, which are blank when hidden,
								// followed by the measure. Services get an empty uis span so that
								// the layout stays the same.
								output.append(dbrsinner.getInt("Type") == 1
										? "<span><uis>" + ((hideunits == true) ? ""
												: AppHelper.formatDouble(dbrsinner.getDoubleValue("UnitsInStock"), 2))
												+ "</uis>" + AppHelper.escapeHtml(dbrsinner.getString("Measure")) + "</span>"
										: "<span><uis> </uis></span>");
								output.append("</p>");
								output.append("<div class=\"foredit le-quantity\">");
								output.append(
										"<button class=\"minus\" onclick=\"pU.ps.stepquantity(this,-1)\">-</button>");
								output.append("<input ");
								output.append("           class=\"quantity novkeybaord\" ");
								output.append("           type=\"text\" ");
								output.append("           value=\"1\" ");
								output.append("           onchange=\"pU.ps.calcTotal_Vat()\" ");
								output.append("           addnotes=\"\" ");
								// The quantity input's max is the stock on hand for Type 1, blank
								// when units are hidden, and 9999 for services.
								output.append("           max=\"")
										.append(dbrsinner.getInt("Type") == 1
												? (hideunits == true) ? ""
														: AppHelper.formatDouble(dbrsinner.getDoubleValue("UnitsInStock"), 2)
												: "9999")
										.append("\" ");
								// spg, defaultprice and price all start at the global price, which
								// the per-location service price may have replaced. sp holds the
								// displayed price. Choosing a variation in the select changes
								// defaultprice and marks the price as edited.
								output.append("           spg=\"")
										.append(AppHelper.formatDouble(unitSellingPriceGlobal, 2))
										.append("\" ");
								output.append("           sp=\"")
										.append(AppHelper.formatDouble(unitSellingPrice, 2))
										.append("\" ");
								output.append("           cs=\"")
										.append(session.getCurrencyHtmlEntityAt(dbrsinner.getInt("Currency")))
										.append("\" ");
								output.append("           defaultprice=\"")
										.append(AppHelper.formatDouble(unitSellingPriceGlobal, 2))
										.append("\" ");
								output.append("           price=\"")
										.append(AppHelper.formatDouble(unitSellingPriceGlobal, 2))
										.append("\" ");
								output.append("           sid=\"").append(dbrsinner.getString("ID")).append("\" ");
								output.append("           stype=\"")
										.append(dbrsinner.getString("Type"))
										.append("\" ");
								output.append("           taxable=\"")
										.append(dbrsinner.getString("Taxable"))
										.append("\" ")
										.append("           pricelevelreduceable=\"")
										.append(dbrsinner.getString("PriceLevelReduceable"))
										.append("\" ");
								// The wholesale discount is exposed only when the
								// AllowWholeSalePriceSwitching setting is 1, and the customer
								// price only when the AllowRCustomerPrice setting is 1. Otherwise
								// each attribute is empty.
								output.append("           desc=\"")
										.append(AppHelper.escapeHtml(dbrsinner.getString("Name")))
										.append("\" ")
										.append("           sdiscount=\"")
										.append(session.getSettingInt("AllowWholeSalePriceSwitching") == 1
												? dbrsinner.getString("SDiscount")
												: "")
										.append("\" ");

								output.append("           rcustomerprice=\"")
										.append(session.getSettingInt("AllowRCustomerPrice") == 1
												? dbrsinner.getString("RCustomerPrice")
												: "")
										.append("\" ")
										.append("           psid=\"")
										.append(dbrsinner.getString("PSID"))
										.append("\" ");
								output.append("           cid=\"")
										.append(dbrsinner.getString("CategoryID"))
										.append("\" ");
								output.append("           fulldesc=\"")
										.append(AppHelper.escapeHtml(dbrsinner.getString("Description")))
										.append("\" ");
								output.append("           uom=\"").append(AppHelper.escapeHtml(dbrsinner.getString("Measure"))).append("\" ");
								output.append(" />");

								output.append(
										"<button class=\"add\" onclick=\"pU.ps.stepquantity(this,1)\">+</button>");
								output.append("</div>");
								output.append("</li>");
							}

						}
						// Each row becomes one self-closing Result element with escaped
						// attributes. The SN attribute carries the running counter.
						if (rpmode == 2) {

							output.append("<Result SN=\"")
									.append(counter)
									.append("\" ");

							output.append("Type=\"")
									.append(dbrsinner.getString("Type"))
									.append("\" ")
									.append("ID=\"")
									.append(dbrsinner.getString("ID"))
									.append("\" ")
									.append("PSID=\"")
									.append(dbrsinner.getString("PSID"))
									.append("\" ");

							output.append("Name=\"")
									.append(AppHelper.escapeHtml(dbrsinner.getString("Name")))
									.append("\" ");
							output.append("Measure=\"")
									.append(AppHelper.escapeHtml(dbrsinner.getString("Measure")))
									.append("\" ")
									.append("MeasureC=\"")
									.append(AppHelper.escapeHtml(dbrsinner.getString("MeasureC")))
									.append("\" ");
							// XML, JSON and CSV read the prices straight from the item row's
							// columns, so the per-location service price set above shows only in
							// the mode 1 HTML.
							output.append("UnitsInStock=\"")
									.append((hideunits == true) ? ""
											: AppHelper.formatDouble(
													dbrsinner.getDoubleValue("UnitsInStock"), 2))
									.append("\" ");
							output.append("SellingPriceGlobal=\"")
									.append(AppHelper.formatDouble(
											dbrsinner.getDoubleValue("SellingPriceGlobal"), 2))
									.append("\" ");
							output.append("SellingPrice=\"")
									.append(AppHelper.formatDouble(dbrsinner.getDoubleValue("SellingPrice"),
											2))
									.append("\" ");
							output.append("CurrencySymbol=\"")
									.append(session.getCurrencyHtmlEntityAt(
											dbrsinner.getInt("Currency")))
									.append("\" ");
							output.append("SDiscount=\"")
									.append(session.getSettingInt(
											"AllowWholeSalePriceSwitching") == 1
											? dbrsinner.getString("SDiscount")
											: "")
									.append("\" ");

							// The PriceVariations attribute is filled only when the
							// AllowSellingPriceVariation setting is 1, and the same pattern
							// applies to SDiscount and RCustomerPrice.
							output.append("PriceVariations=\"")
									.append(session.getSettingInt("AllowSellingPriceVariation") == 1
											? AppHelper.escapeHtml(dbrsinner.getString("PriceVariations"))
											: "")
									.append("\" ");
							output.append("RCustomerPrice=\"")
									.append(session.getSettingInt("AllowRCustomerPrice") == 1
											? dbrsinner.getString("RCustomerPrice")
											: "")
									.append("\" ");
							output.append("WareHouse=\"")
									.append(AppHelper.escapeHtml(dbrsinner.getString("WareHouse")))
									.append("\" ");
							output.append("OfficeLocation=\"")
									.append(AppHelper.escapeHtml(dbrsinner.getString("OfficeLocation")))
									.append("\" ");

							output.append("Barcode=\"")
									.append(AppHelper.escapeHtml(dbrsinner.getString("Barcode")))
									.append("\" ");
							output.append("BarcodeVaried=\"")
									.append(AppHelper.escapeHtml(barcodevaried))
									.append("\" ");

							output.append("Category=\"")
									.append(AppHelper.escapeHtml(dbrsinner.getString("Category")))
									.append("\" ");
							output.append(
									"CategoryID=\"")
									.append(dbrsinner.getString("CategoryID"))
									.append("\" ");
							output.append("SupplierID=\"")
									.append(dbrsinner.getString("SupplierID"))
									.append("\" ");

							output.append("PriceLevelReduceable=\"")
									.append(dbrsinner.getString("PriceLevelReduceable"))
									.append("\" ");
							output.append("Taxable=\"").append(dbrsinner.getString("Taxable")).append("\" ");
							output.append("ThumbImage=\"")
									.append(AppHelper.escapeAttribute(
											dbrsinner.getString("ThumbImage")))
									.append("\" ");
							output.append("Description=\"")
									.append(AppHelper.escapeHtml(
											dbrsinner.getString("Description")))
									.append("\" ");

							output.append("/>");
						}

						if (rpmode == 3) {

							// A comma comes before every record except the first, which gives
							// "[{...},{...}]". Every value is written as a JSON string, including
							// numbers.
							output.append(counter == 1 ? "" : ",")
									.append("{").append("\"SN\":\"").append(counter).append("\" ");
							output.append(",\"Type\":\"")
									.append(dbrsinner.getString("Type"))
									.append("\" ").append(",\"SID\":\"").append(dbrsinner.getString("ID"))
									.append("\" ");

							output.append(",\"Name\":\"")
									.append(AppHelper.escapeJsonString(
											dbrsinner.getString("Name")))
									.append("\" ");
							output.append(",\"Measure\":\"")
									.append(dbrsinner.getString("Measure"))
									.append("\" ");
							output.append(",\"UnitsInStock\":\"")
									.append((hideunits == true) ? ""
											: AppHelper.formatDouble(
													dbrsinner.getDoubleValue("UnitsInStock"), 2))
									.append("\" ");
							output.append(",\"SellingPriceGlobal\":\"")
									.append(AppHelper.formatDouble(
											dbrsinner.getDoubleValue("SellingPriceGlobal"), 2))
									.append("\" ");
							output.append(",\"SellingPrice\":\"")
									.append(AppHelper.formatDouble(
											dbrsinner.getDoubleValue("SellingPrice"), 2))
									.append("\" ");
							output.append(",\"CurrencySymbol\":\"")
									.append(session.getCurrencyHtmlEntityAt(
											dbrsinner.getInt("Currency")))
									.append("\" ");
							output.append(",\"WareHouse\":\"")
									.append(AppHelper.escapeJsonString(
											dbrsinner.getString("WareHouse")))
									.append("\" ");
							output.append(",\"Barcode\":\"")
									.append(dbrsinner.getString("Barcode")).append("\" ");
							output.append(",\"BarcodeVaried\":\"")
									.append(barcodevaried).append("\" ");
							output.append(",\"Category\":\"")
									.append(AppHelper.escapeJsonString(
											dbrsinner.getString("Category")))
									.append("\" ");
							output.append(",\"CategoryID\":\"")
									.append(dbrsinner.getString("CategoryID"))
									.append("\" ");
							output.append(",\"SupplierID\":\"")
									.append(dbrsinner.getString("SupplierID"))
									.append("\" ");
							output.append(",\"PriceLevelReduceable\":\"")
									.append(dbrsinner.getString("PriceLevelReduceable"))
									.append("\" ");
							output.append(",\"Taxable\":\"")
									.append(dbrsinner.getString("Taxable"))
									.append("\" ");
							output.append(",\"ThumbImage\":\"")
									.append(AppHelper.escapeAttribute(
											dbrsinner.getString("ThumbImage")))
									.append("\" ");
							output.append(",\"Description\":\"")
									.append(AppHelper.escapeJsonString(
											dbrsinner.getString("Description")))
									.append("\" ");

							output.append("}");
						}
						if (rpmode == 8) {

							// Columns are joined with commas. Name, WareHouse, Category and
							// Description go through escapeCsv. The variant barcodes are wrapped
							// in double quotes, because their space-separated list is written as
							// one field.
							output.append("").append(counter).append(",");
							output.append(dbrsinner.getString("Type")).append(",");
							output.append(dbrsinner.getString("ID")).append(",");
							output.append(
									AppHelper.escapeCsv(dbrsinner.getString("Name")))
									.append(",");
							output.append(dbrsinner.getString("Measure")).append(",");
							output.append((hideunits == true) ? ""
									: AppHelper.formatDouble(dbrsinner.getDoubleValue("UnitsInStock"), 2))
									.append(",");
							output.append(AppHelper.formatDouble(
									dbrsinner.getDoubleValue("SellingPriceGlobal"), 2))
									.append(",");
							output.append(AppHelper.formatDouble(
									dbrsinner.getDoubleValue("SellingPrice"), 2))
									.append(",");
							output.append(session
									.getCurrencyHtmlEntityAt(dbrsinner.getInt("Currency")))
									.append(",");
							output.append(
									AppHelper.escapeCsv(dbrsinner.getString("WareHouse")))
									.append(",");
							output.append(dbrsinner.getString("Barcode")).append(",\"");
							output.append(barcodevaried).append("\"").append(",");
							output.append(
									AppHelper.escapeCsv(dbrsinner.getString("Category")))
									.append(",");
							output.append(dbrsinner.getString("CategoryID")).append(",");
							output.append(dbrsinner.getString("SupplierID")).append(",");
							output.append(dbrsinner.getString("PriceLevelReduceable"))
									.append(",");
							output.append(dbrsinner.getString("Taxable")).append(",");
							output.append(AppHelper.escapeAttribute(
									dbrsinner.getString("ThumbImage")))
									.append(",");
							output.append(
									AppHelper.escapeCsv(
													dbrsinner.getString("Description")))
									.append("\n");

						}

					}
					// Closing the result here comes before the footers, which only read counter,
					// queryInfo and sql.
					dbrsinner.close();
					// The table layout is closed and followed by HTML page navigation and a record
					// total. The gallery layout gets no pager.
					if (rpmode == 1 && reversed == 0) {
						output.append("</tbody>");
						output.append("</table></div>");

						output.append(AppHelper.buildPageNavHtml(session, db, queryInfo, sql));
						output.append(AppHelper.pagerTotalsHtml(session, queryInfo,
								AppHelper.translate(session, "Total") + " "
										+ AppHelper.translate(session, "Records"),
								AppHelper.formatCount(counter + 0.0)));
					}

					// The Totals element reports the number of rows on this page, and then the
					// data root opened before the loop is closed.
					if (rpmode == 2) {
						output.append("<Totals Currency=\"\" Name=\"Total Items\" Value=\"")
								.append(AppHelper.formatCount(counter + 0.0))
								.append("\"/>");
						output.append("</data>");
					}

					if (rpmode == 3) {
						output.append("],\"recordcount\":\"").append(counter).append("\" ");
						output.append("}");
					}
					// In headless mode the CSV ends after the rows. Otherwise a RecordCount line
					// and the CSV page navigation follow.
					if (rpmode == 8 && !session.headlessMode) {
						output.append("\nRecordCount:," + counter + "\n");
						output.append(AppHelper.buildPageNavCsv(session, db, queryInfo, sql));
					}
				}

				break;
			default: {

				// - prepare the header label.
				THEUserMode = session.getProductType();
				String theuserlable1 = session.getServiceLabel() + "/Stock";
				String theuserlable2 = session.getServiceLabel() + "/" + session.getProductLabel();

				// Labels default to the mixed form. Mode 0 uses only the service label, and mode 1
				// uses "Stock" together with the product label.
				if (THEUserMode == 0) {
					theuserlable1 = session.getServiceLabel();
					theuserlable2 = session.getServiceLabel();
				}
				if (THEUserMode == 1) {
					theuserlable1 = "Stock";
					theuserlable2 = session.getProductLabel();
				}

				// The quick-create form and its script are shown only to users who pass
				// isAccessAllowedCsv("1,94"). After the form posts, the reset handler reads the
				// reply in the responsetarget element. On status 1 it takes the service or stock
				// id and the product id, then appends a table row built from the form fields in
				// the same cell order as the server table, clicks that row to select it, resets
				// the form and hides the panel.
				if (session.isAccessAllowedCsv("1,94")) {
					//- pops create new  item in invoice ;
                    output.append("<script> function showsalesitemregpop()\n{ "
                    + "$('#salesitemregpop').show().next().hide();}\n"
                    + "function hidesalesitemregpop()\n{"
                    + ((THEUserMode == 2)?" $('#"+ scriptName +"productonlyentry').hide();":"")
                    + " $('#salesitemregpop').hide().next().show();"
                    + "}\n"
                    + "function salesitemcreateresetHandler()\n"
                    + "{"
                    + "var target=$('#" + scriptName + "responsetarget');\n"
                    + "var reply=target.find('reply');\n"
                    + "var status=reply.attr('status')*1;\n"
                    + "var nid='';\n"
                    + "var pid='';\n"
                    + "if(status===1){"
                    //- for serv
                    + "  nid=target.find(\"serviceID\").attr(\"val\");\n"
                    + "if(nid==undefined || nid=='') nid=target.find(\"stockid\").attr(\"val\");\n"
                    //- for prodcts
                    + "  pid=target.find(\"productid\").attr(\"val\");\n"
                    + " if(pid==undefined || pid=='') pid=nid; "
                    + "}"


                    + "if(nid && nid!=''){"
                    + "target.empty();"
                    + " var type_ =$$$('saleite_pop_type')*1; "
                    + " var barcode_=$$$('" + scriptName + "BarcodeEntry'); "
                    + "var tresponse='" 
                    + "<tr onclick=\"pU.invoiceitempoppicker.setSelectedValue_Hide(this)\"" 
                    + " class=\"link R_'+type_+'_'+nid+' R_'+type_+'_'+barcode_+' \"" 
                    + " barcode=\"R_'+type_+'_'+barcode_+'\" "
                    + " ssid=\"R_'+type_+'_'+nid+'\" "
                    + ">"

                    + "<td>'+$$$('saleite_pop_name')+'</td>"

                    + "<td spg=\""+"'+$$$('saleite_pop_price')+'"+"\">"+ session.getCurrencyHtmlEntity() + "'+$$$('saleite_pop_price')+'</td>"

                    + "<td class=\""+(THEUserMode==0 || THEUserMode==1 ? "hide" : "")+"\" type=\""+"'+type_+'"+"\">'+(type_==1?'"+session.getProductLabel()+"':'"+session.getServiceLabel()+"')+'</td>"


                    + "<td>'+nid+'</td>"

                    + "<td class=\""+(THEUserMode==0 ? "hide" : "")+"\" >'+(type_==1?$$$('saleite_pop_qty')+' '+$$$('saleite_pop_measure'):'')+'</td>"
                    + "<td class=\""+(THEUserMode==0? "hide" : "")+"\">'+getcombolabel($$('saleite_pop_wid'))+'</td>"
                    + "<td class=\"hide\">'+($$('saleite_pop_taxable').checked?'1':'0')+'</td>"
                    + "<td class=\"hide\">'+$$$('saleite_pop_measure')+'</td>"// uom
                    + "<td class=\"hide\"></td>" // dct 
                    + "<td class=\"hide\">'+(type_==1?'p':'s')+pid+'</td>"// psid 
                    + "<td class=\"hide\"></td>" // desc
                    + "<td class=\"" +(session.getSettingInt("UseProductsAttributes") == 1 ? "" : "hide")+ "\">'+$$$('saleite_pop_category')+'</td>"
                    + "<td class=\"" +(session.getSettingInt("BarcodeScanner") == 1 ? "" : "hide")+ "\">'+barcode_+'</td>"
                    + "<td class=\"hide\"></td>" // price variations
                    + "<td class=\"hide\"></td>" // rcustomer price
                    + "<td class=\"hide\"></td>" // measure-c
                    + "<td class=\"hide\">1</td>" // price level reduceable


                    + "</tr>"
                    + "';"


                    + "$('#invoiceitempopcontents table.invoiceitempoptable tbody').append(tresponse);\n"
                    + "$('#invoiceitempopcontents table tbody tr').last().click();"
                    + "$$('" +scriptName+"regeditform').reset();\n"
                    + "hidesalesitemregpop();\n"
                    + "}\n"
                    + "}\n"

                    + "\t</script>           "
                    + "<div id=\""+"salesitemregpop\"  style='display:none; padding:10px; '>"
                    + "<h4 class=\"underline\">"+AppHelper.translate(session, "Quick")+" New "+theuserlable2+" "+AppHelper.translate(session, "Entry")+"</h4>"
                    );
					// The form posts rpMode 4 to this servlet, so submitting it reaches the
					// creation dispatch. Its reset handler is the script function defined above,
					// and hidesalesitemregpop restores the picker after a reset.
					AppHelper.appendFormOpen(output, session, scriptName , new String[]{"rpMode","4","resetHandler","salesitemcreateresetHandler","action","InvoiceSalesItemsPopJS.jsp","onpostformreset","hidesalesitemregpop"});

                    //- scrollabel
                    output.append("<div class=\"fixedscrolldiv\">");
					AppHelper.appendHiddenField(output, session, "frompopJS", "1", new String[]{});
					// In mixed mode the user picks the type, and changing it toggles the
					// product-only fields. In the other modes a hidden ItemType carries the mode
					// itself, so 1 creates stock and 0 creates a service.
					if (THEUserMode == 2) {
						AppHelper.appendFormRow(output, session, AppHelper.translate(session, "Type"), "    <select name=\"ItemType\" class=\"form-control\" onchange=\"$('#"+scriptName+"productonlyentry').toggle()\" id=\"saleite_pop_type\">"+
									"<option value=\"0\">"+session.getServiceLabel()+"</option>" +
									"<option value=\"1\">"+session.getProductLabel()+"</option>" +
									"    </select>"
									+ " \t");
					}else{
						output.append("<input type='hidden' value='"+THEUserMode+"' name='ItemType' id=\"saleite_pop_type\" />");
					}

					// Fields with saleite_pop_ ids are read by the reset handler script to fill
					// the new picker row, so these ids must match the script.
					AppHelper.appendTextField(output, session, "Name", "",AppHelper.translate(session, "Name"),"saleite_pop_name", 150);
					AppHelper.appendCurrencyField(output, session, "Price", "0", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Selling Price"), false, scriptName, new String[]{"id","saleite_pop_price"});

                    output.append("<div  style='"+(session.getSettingInt("UseProductsAttributes") == 0 ? "display:none" : "")+"'>");
                    
                    String categories = "";
                    
                    // At most 50 active categories are loaded and joined with commas, and the
                    // picker field splits them on the same separator. Their container is hidden
                    // unless the UseProductsAttributes setting is non-zero.
                    dbrsinner = db.query("select `Name` from `categories` where `Status`=1  limit 50");
                    while (dbrsinner.next()) {
                            categories = (categories.isEmpty() ? dbrsinner.getString("Name")
                                            : (categories + "," + dbrsinner.getString("Name")));
                    }
                    dbrsinner.close();
					
					AppHelper.appendPickerField(output, session, "Category", "",session.getItemCategoryLabel(), false, categories, ",", new String[]{"id","saleite_pop_category","maxlength","20"});
					// The item class picker is left out when only services can be created.
					if(THEUserMode!=0){
						
						String classes = "";
						 dbrsinner = db.query("select `Name` from `class` where `Status`=1  limit 50");
						while (dbrsinner.next()) {
								classes = (classes.isEmpty() ? dbrsinner.getString("Name")
												: (classes + "," + dbrsinner.getString("Name")));
						}
						dbrsinner.close();
						AppHelper.appendPickerField(output, session, "Class", "",session.getItemClassLabel(), false, classes, ",", new String[]{"maxlength","15"});
					}
                    output.append("</div>");

                    // The taxable checkbox is hidden when the TaxEnabled setting is 0. The script
                    // still reads its checked state for the new row's hidden tax cell.
                    output.append("<div  style='"+(session.getSettingInt("TaxEnabled") == 0 ? "display:none" : "")+"'>");
                    AppHelper.appendCheckboxField(output, session, "Taxable", "1", "0",true,AppHelper.translate(session, "Taxable"), null, new String[]{"id","saleite_pop_taxable"});
                    output.append("</div>");
                    
                    
                    
                    //- product-only fields, hidden unless a product is being entered.
					output.append("<div id=\""+scriptName+"productonlyentry\" style='"+ (THEUserMode != 1 ? "display:none" : "") +"'>");
					// These fields sit inside the product-only container, which is visible from
					// the start only in mode 1. In mixed mode it is revealed by the type select.
					AppHelper.appendInputField(output, session, "Qty", "0",AppHelper.translate(session, "Qty")+ "", "saleite_pop_qty", 10);
					AppHelper.appendInputField(output, session, "Measure", "", AppHelper.translate(session, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", "saleite_pop_measure", 5);
					AppHelper.appendCurrencyField(output, session, "CPrice", "0",session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Cost Price"), false, scriptName, new String[]{});
                    
					AppHelper.appendNumberField(output, session, "ReOderLevel", "0",AppHelper.translate(session, "Reorder Level"),6000, true);
                    
                    //start == barcode 
					AppHelper.appendFormRow(output, session, AppHelper.translate(session, "Barcode"),
							"<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\""
							+ scriptName + "BarcodeEntry\" />"
							+ "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+ scriptName + "BarcodeEntry')\"/>"
							+"<script> $('#"+scriptName+"BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script></div>");
                   //end== barcode   

                                    
					{

                        // The warehouse select lists enabled warehouses at the session location.
                        // When the UsersAttachedToWareHouse setting is 1, it lists only those
                        // whose UserIDS is null or contains the user's id.
                        AppHelper.openFormGroup(output, session, AppHelper.translate(session,  session.getWareHouseLabel()));
                        output.append("<select class='form-control' name=\"WID\" id=\""+"saleite_pop_wid\">");
                        {
                            sql = "SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='"+session.getLocationId()+"' ";
                            if(session.getSettingInt("UsersAttachedToWareHouse")==1){
                                // Wrapping UserIDS in commas lets a list such as "3,17" match
                                // ",17," exactly, without also matching 1 or 7.
                                sql+=" and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%,"+session.getUserId()+",%'  )";
                            }
                            String modeoptions = "";
                            dbrsinner1 = db.query(sql);
                            while (dbrsinner1.next()) {
                                modeoptions = "";
                                //- preselect the default warehouse
                                if(session.getSettingInt("WareHouseID")==dbrsinner1.getInt("ID")){modeoptions = "selected";}
                            output.append("<option value='")
                                    .append(dbrsinner1.getString("ID"))
                                    .append("' ")
                                    .append(modeoptions)
                                    .append(">")
                                    .append(AppHelper.escapeHtml(dbrsinner1.getString("Name")))
                                    .append("</option>");
                            }
                            dbrsinner1.close();
                        }
                        output.append("</select>  ");                    
						AppHelper.closeFormGroup(output, session);
					}
					
					{
                AppHelper.openFormGroup(output, session, AppHelper.translate(session,  session.getSupplierLabel()));
                output.append("<select class='form-control' name=\"SupplierID\" >");
                {
                    // Active suppliers are listed as "ID:CompanyName". They are limited to the
                    // session location only when the SupplierAttachedToLocation setting is 1.
                    sql = "SELECT * FROM `suppliers` where `Status`=1  "+
                    (session.getSettingInt("SupplierAttachedToLocation")==1 ? " and `LocationID`="+session.getLocationId() : "")+
                    "";
                    String modeoptions = "";
                    dbrsinner1 = db.query(sql);
                    while (dbrsinner1.next()) {
                        modeoptions = "";
                    output.append("<option value='")
                        .append(dbrsinner1.getString("ID"))
                        .append("' ")
                        .append(modeoptions)
                        .append(">")
                        .append(dbrsinner1.getString("ID")).append(":").append(AppHelper.escapeHtml(dbrsinner1.getString("CompanyName")))
                        .append("</option>");
                    }
                    dbrsinner1.close();
                }
                output.append("</select>  ");
                                                            
						AppHelper.closeFormGroup(output, session);
					}
                    // This closes the product-only container. The next closing tag ends the scroll
                    // area, and the tag after the form buttons ends the salesitemregpop panel.
                    output.append("</div>"); // end of prod stock create 
					output.append("</div>");
					AppHelper.appendFormButtons(output, session, scriptName,AppHelper.translate(session, "Cancel/Reset"),AppHelper.translate(session, "Submit"));
                output.append("</div>");
				}
				
				//- writeItemPicker
				AppHelper.appendPopupPicker(output, session,"invoiceitempoppicker",
				"invoiceitempop",
				"InvoiceSalesItemsPopJS.jsp",
				session.isAccessAllowedCsv("1,94")?"<a onclick=\"showsalesitemregpop()\"><i class=\"fa fa-user-plus\"></i> "+AppHelper.translate(session, "add new")+" "+theuserlable2+"</a>":"",
				 new String[] {"id","invoiceitempop_form"});

				//- hidden field for item type, service, item 
				AppHelper.appendHiddenField(output, session, "Ctype", THEUserMode + "",new String[] {});
				// Ctype and ItemCoulmn pass the mode and header label to the popup picker. ID and
				// Name become search inputs labelled with the item kind.
				AppHelper.appendHiddenField(output, session, "ItemCoulmn", theuserlable1+ "",new String[] {});
				AppHelper.appendHiddenInput(output, session, "ID",AppHelper.translate(session, theuserlable1) + " ID");
				AppHelper.appendHiddenInput(output, session, "Name",AppHelper.translate(session, theuserlable2) + " Name");
				//- hidden field for stocks only
				AppHelper.appendHiddenField(output, session, "stockpop","",new String[] {"id","SaleItemPopShowStockOnly"});

				// The default warehouse and the in-stock filter are offered only when stock can be
				// listed. SOSWUnits set to 1 becomes the UnitsInStock filter of the stock query.
				if (THEUserMode == 1 || THEUserMode == 2) {
					// hidden field for default warehouse id
					AppHelper.appendHiddenField(output, session, "WareHouseID",(session.getSettingInt("WareHouseID")>0) ? (session.getSettingInt("WareHouseID") + "") : "",new String[] {"id","SaleItemPopWareHouseID"});
					
					AppHelper.appendFormRow(output, session, AppHelper.translate(session, "Show Only Stock Available"), "<select  name=\"SOSWUnits\"  ><option value='0'>"+AppHelper.translate(session, "NO")+"</option>"+
					"<option value='1' "+((session.getSettingInt("ShowOnlyStockAvailableInInvoicing")==1)?"selected":"")+">"+AppHelper.translate(session, "YES")+"</option>"+
					"</select>  ");
					
				}
				AppHelper.appendSearchFooter(output, session);
				break;
			}
		}

		// Every branch reaches this single write. An exception thrown earlier, such as the
		// privilege error, skips it.
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, ""), output, rpmode, 1);
	}

	
	
	
	// Returns the same name as the servlet annotation.
	@Override
	public String getServletInfo() {
		return "InvoiceSalesItemsPopJS";
	}
}
