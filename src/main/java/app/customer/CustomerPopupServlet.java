/*
 * Serves the customer picker popup, and the request's rpMode chooses what it builds. Modes 1 to 3
 * run one filtered, paged customer query. Mode 1 turns the rows into an HTML table and mode 2 into
 * XML Result elements. The default mode builds the search form, plus a quick registration form for
 * users with access 3. The session and module-access checks run first. Every branch appends to one
 * StringBuilder, and writeOutput hands it over together with the mode.
 */
package app.customer;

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
 * Keeps no instance state; each request builds its output in locals inside renderPage.
 */
@SuppressWarnings("serial")
@WebServlet(name = "Cust_PopJS", urlPatterns = { "/Cust_PopJS", "/Cust_PopJS.jsp" })
public class CustomerPopupServlet extends BaseServlet {

	// The order of steps matters: the session and access checks run before any request parameter
	// is read or any query is built.
	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnector db, SessionSettings settings) {

		AppHelper.checkSession(request, response, settings, db);

		// Module ids are passed as one comma-separated string; 80 is also checked on its own
		// further down to decide whether the list is limited to the user's own customers.
		AppHelper.checkModuleAccess2(request, settings, db, "4,80", false);
		// The script name is used as a prefix for element ids in the default branch
		// (responsetarget, regeditform, PriceDiscountPercent), so the client-side script can find
		// its own elements.
		String rpScriptName = AppHelper.getScriptName(request);

		StringBuilder output = new StringBuilder();
		// The same mode value is passed to writeOutput at the end, so it affects how the buffer is
		// delivered as well as what goes into it.
		int asPopup = AppHelper.getIntParam(request, "rpMode");
		// 1 renders the result table, 2 renders the result data,
		// 4 and 5 render nothing, anything else renders the search form
		switch (asPopup) {

		case 1:
		case 2:
		case 3: {
			String rpDoc = "";
			String rpDocCNote = "";
			String rpLocation = "";
			String rpStatus = "";
			String rpStatusText = "";
			String rpLastTransDate = "";
			String rpDateFrom = "";
			String rpDateTo = "";
			
			// Stays empty unless customers are attached to locations; an empty value means no
			// LocationID key is put in the filter map further down.
			String rpLocation2 = "";
			if (settings.getSettingInt("CustomerAttachedToLocation") == 1) {
				rpLocation2 = AppHelper.locationFilter(request, settings, db);
			}

			// Each text filter is read only when the raw request value is a non-null string;
			// otherwise it stays empty and adds no filter.
			String rpCustomerId = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"ID")))
				rpCustomerId = AppHelper.getRequestText(request, "ID");

			String rpCustomerIds = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"IDS"))) {
				rpCustomerIds = AppHelper.getRequestText(request, "IDS");
			}

			// A single value in IDS is moved to the single-ID filter. For example IDS="42" becomes
			// ID="42" and IDS="", while "42,43" stays a list filter.
			if (AppHelper.isNotBlank(rpCustomerIds)
					&& !rpCustomerIds.contains(",")) {
				rpCustomerId = rpCustomerIds;
				rpCustomerIds = "";
			}

			String rpCustName = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"CustName")))
				rpCustName = AppHelper.getRequestText(request, "CustName");

			String rpCompanyName = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"CompanyName")))
				rpCompanyName = AppHelper.getRequestText(request, "CompanyName");

			String rpAddress = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"Address")))
				rpAddress = AppHelper.getRequestText(request, "Address");

			String rpState_Region = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"State_Region")))
				rpState_Region = AppHelper.getRequestText(request,
						"State_Region");

			String rpCountry = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"Country")))
				rpCountry = AppHelper.getRequestText(request, "Country");

			String rpEmail = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"Email")))
				rpEmail = AppHelper.getRequestText(request, "Email");

			String rpWebsite = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"Website")))
				rpWebsite = AppHelper.getRequestText(request, "Website");

			String rpMobileNumber = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
					"MobileNumber")))
				rpMobileNumber = AppHelper.getRequestText(request,
						"MobileNumber");

			// When hotel rooms are in use and a room code is given, the customer currently in that
			// room replaces any ID taken from the request parameters.
			if ((settings.getUseHotelRooms() == 1)
					&& AppHelper.isNotBlank(AppHelper.getRequestValue(request,
							"HotelRoomCode"))) {
				String rpRoomCode = AppHelper.getRequestText(request,
						"HotelRoomCode");
				// The room code is spliced into the SQL text after escapeSqlString doubles its
				// backslashes and single quotes; only rooms with CurrentCustomerID greater than 0
				// can match.
				ResultSetWrapper pbrs = db
						.query("select `CurrentCustomerID` from `ht_rooms` where `RoomCode`='"
								+ escapeSqlString(rpRoomCode) + "' and `CurrentCustomerID`>0");
				// Only the first matching row is used; with no match the earlier ID value is kept.
				if (pbrs.next()) {
					rpCustomerId = pbrs.getString("CurrentCustomerID");
				}
				pbrs.refreshRows();
			}

			String rpUserId = "";

			// without access 80 the list is restricted to the user's own customers
			if (!settings.isAccessAllowed(80)) {
				// The numeric user id is turned into a string so it fits the string-keyed filter
				// map.
				rpUserId = settings.getUserId() + "";
			}

			// Filter map for DefaultReport.buildCustomerQuery. Status is always "1", and every
			// other key is added only when its value is not blank, so blank search fields never
			// narrow the result.
			Map<String, String> rptSettings = new HashMap<String, String>();
			rptSettings.put("Status", "1");
			if (AppHelper.isNotBlank(rpCustomerId))
				rptSettings.put("ID", rpCustomerId);
			if (AppHelper.isNotBlank(rpCustomerIds))
				rptSettings.put("IDS", rpCustomerIds);
			if (AppHelper.isNotBlank(rpCustName))
				rptSettings.put("CustName", rpCustName);
			if (AppHelper.isNotBlank(rpCompanyName))
				rptSettings.put("CompanyName", rpCompanyName);
			if (AppHelper.isNotBlank(rpAddress))
				rptSettings.put("Address", rpAddress);
			if (AppHelper.isNotBlank(rpState_Region))
				rptSettings.put("State_Region", rpState_Region);
			if (AppHelper.isNotBlank(rpCountry))
				rptSettings.put("Country", rpCountry);
			if (AppHelper.isNotBlank(rpEmail))
				rptSettings.put("Email", rpEmail);
			if (AppHelper.isNotBlank(rpWebsite))
				rptSettings.put("Website", rpWebsite);
			if (AppHelper.isNotBlank(rpMobileNumber))
				rptSettings.put("MobileNumber", rpMobileNumber);
			if (AppHelper.isNotBlank(rpLocation2))
				rptSettings.put("LocationID", rpLocation2);
			if (AppHelper.isNotBlank(rpUserId))
				rptSettings.put("UserID", rpUserId);
			
			// These defaults are used only when the point system is on; otherwise the PointValue
			// column is not selected at all.
			int pointruledivisor = 1;
			int pointruleamount = 0;
			if (settings.getSettingInt("PointAccuSystem") == 1) {
				// the rate is stored as "divisor=amount"
				String[] pointrule = settings
						.getSettingString("PointToDiscountRate").split("=");
				// For a rate of "10=1", divisor becomes 10 and amount becomes 1.
				pointruledivisor = AppHelper.parseIntStripped(pointrule[0]);
				pointruleamount = AppHelper.parseIntStripped(pointrule[1]);
			}

			QueryInfo pagger = AppHelper.createPager(request, settings);
			// PointValue is computed in SQL as (PointBal/divisor)*amount. With rate "10=1", a
			// PointBal of 250 gives 25.
			String rpQuery = "SELECT " + ((((settings.getSettingInt("PointAccuSystem") == 1)))?"(`PointBal`/"+pointruledivisor+")*"+pointruleamount+" as `PointValue`,":"") + DefaultReport.buildCustomerQuery(rptSettings);
			rpQuery += AppHelper.buildCustomFieldClause(4, null, request, output,
					settings, db);
			// The inner query sorts by ID descending before the pager limit applies, so a page
			// holds the highest IDs. The outer select then sorts only that page by CustName. With
			// a page size of 20, the 20 newest IDs are shown alphabetically.
			rpQuery += " order by `ID` desc";
			rpQuery += " " + pagger.limitClause;
			rpQuery = " select * from (" + rpQuery + ") as `sub`"+" order by `CustName` asc ";

			ResultSetWrapper rpPBrs = db.query(rpQuery);

			// Counts the rows emitted; it becomes each XML row's SN and the TotalCustomers figure.
			int index = 0;
			// Access 5 decides whether financial columns are shown or sent; access 49 decides
			// whether the edit link is visible.
			boolean finAccess = settings.isAccessAllowed(5);
			boolean custEditAccess = settings.isAccessAllowed(49);
			// These stay null unless custom fields are visible and the mode is 1 or 2; they are
			// parallel arrays, where the name at index i has the type at index i.
			String[] extrafieldnames = null;
			String[] extrafieldtypes = null;
			boolean showcustomfields = AppHelper
					.hasVisibleCustomFieldsForSettings(33, null, request, output,
							settings, db);
			// The header column order must match the row cells below. GLAM is cell index 12 (ID 0
			// through CGLAM 12), and the default branch's popupextratask script reads it by that
			// index.
			if (asPopup == 1) {
				AppHelper.appendString(
						output,
						"<div  class=\"scrolldiv table-responsive\">"
								+ "<table class=\"customerpoptable advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead>" + "<tr>" + "<th st=\"1\">ID</th>"
								+ "<th st=\"0\">"
								+ AppHelper.translate(settings, settings
										.getContactNameLabel()) + "</th>"
								+ "<th st=\"0\" class='"
								+ ((settings.getSettingInt("CustomerCoyNameUse") == 1) ? ""
										: "hide")
								+ "'>"
								+ AppHelper.translate(settings, settings
										.getCompanyNameLabel())
								+ "</th>"
								+ "<th st=\"0\">"
								+ AppHelper.translate(settings, "Mobile")
								+ "</th>"
								+ "<th st=\"3\" class='hide'>"
								+ AppHelper.translate(settings, "Last TransDate")
								+ "</th>"
								+ "<th st=\"2\" class='"
								+ (finAccess ? "" : "hide")
								+ "'>"
								+ AppHelper.translate(settings, "Current Balance")
								+ "</th>"
								+ "<th st=\"2\" class='hide'>"
								+ AppHelper.translate(settings, "Credit Limit")
								+ "</th>" 
								+ "<th st=\"0\" class='hide'>"
								+ AppHelper.translate(settings, "Address")
								+ "</th>"
								+ "<th st=\"0\" class='hide'>"
								+ AppHelper.translate(settings, "P/SDiscount Rates")
								+ "</th>"
								+ "<th st=\"0\" class='hide'>"
								+ AppHelper.translate(settings, "Point Value")
								+ "</th>"
								+ "<th st=\"0\" class='hide'>"
								+ AppHelper.translate(settings, "Amount Discount Rates")
								+ "</th>"
								+ "<th st=\"0\" class='hide'>"
								+ AppHelper.translate(settings, "Price Discount Rate")
								+ "</th>"
								+ "<th st=\"0\" class='hide'>"
								+ AppHelper.translate(settings, "GLAM") + "</th>");
				// Custom field headers go between the GLAM column and the edit column; the names
				// and types returned here are reused for every row.
				if (showcustomfields == true) {
					String[][] extrafields = AppHelper
							.customFieldHeadersForSettings(32, null, request,
									output, settings, db);
					extrafieldnames = extrafields[0];
					extrafieldtypes = extrafields[1];

				}
				AppHelper.appendString(
						output,
						"<th st=\"0\" class='" + (custEditAccess ? "" : "hide")
								+ "'></th>" + "</tr>" + "</thead>" + "<tbody>");
			}
			// The page navigation XML is built from the final wrapped query and the pager.
			// CanFinInfo and CanEdit carry either "" or "hide", so the client can use them
			// directly as class names.
			if (asPopup == 2) {
				AppHelper
						.appendString(output, "<data>"
								+ AppHelper
										.buildPageNavXml(settings, db, pagger,
												rpQuery) + "<CanFinInfo>"
								+ (finAccess ? "" : "hide") + "</CanFinInfo>"
								+ "<CanEdit>" + (custEditAccess ? "" : "hide")
								+ "</CanEdit>");
				if (showcustomfields == true) {
					String[][] extrafields = AppHelper
							.customFieldHeadersForSettings(31, null, request,
									output, settings, db);
					extrafieldnames = extrafields[0];
					extrafieldtypes = extrafields[1];

				}
			}

			// Active accounts are loaded once before the row loop and rescanned for each customer
			// with beforeFirst, instead of running one query per row.
			ResultSetWrapper rpPBRS2 = db.query("SELECT * FROM `accounts` where `Status`=1  and `AccountType`!=0");
			while (rpPBrs.next()) {
				String GLAMpopvalue = "";
				// The account description is looked up only when the customer has a CGLAM above 0
				// and accrual accounting is on; otherwise GLAMpopvalue stays empty and the desc
				// attribute is blank.
				if (rpPBrs.getInt("CGLAM") > 0
						&& settings.getSettingInt("AccrualAccounting") == 1) {
					// look up the chart of account description shown in the popup
					rpPBRS2.beforeFirst();
					while (rpPBRS2.next()) {
						if (rpPBrs.getInt("CGLAM") == rpPBRS2.getInt("ID")) {
							// The description takes the form "Name - Code", and the scan stops at
							// the first account whose ID matches.
							GLAMpopvalue = (rpPBRS2.getString("Name") + " - " + rpPBRS2
									.getString("Code"));
							break;
						}
					}
				}
				index++;
				// The flag is 1 only for a negative rounded balance; a zero balance counts as not
				// indebted. It picks red or green in the HTML and fills the Indept attribute in
				// the XML.
				int hideindebtted = 0;
				if (rpPBrs.getRoundedDouble("CurrentBal") < 0) {
					hideindebtted = 1;
				}
				if (asPopup == 1) {
					// The row class R_<ID> identifies the customer and a click selects the row.
					// Name, company, mobile and address texts go through escapeHtml; ID, discount
					// and amount cells are written as they come.
					AppHelper.appendString(output,
							"<tr onclick=\"pU.customerpicker.setSelectedValue_Hide(this)\" class=\"link R_"
									+ rpPBrs.getString("ID") + "\">" + "<td>"
									+ rpPBrs.getString("ID") + "</td>"
									+ "<td>" + AppHelper.escapeHtml(rpPBrs.getString("CustName")) + "</td>"
									+ "<td class='"
									+ ((settings.getSettingInt("CustomerCoyNameUse") == 1) ? "" : "hide")
									+ "'>" + AppHelper.escapeHtml(rpPBrs.getString("CompanyName")) + "</td>"
									+ "<td>" + AppHelper.escapeHtml(rpPBrs.getString("MobileNumber"))
									+ "</td>" + "<td style='display:none' class='"
									+ (finAccess ? "" : "hide") + "'>"
									+ rpPBrs.getString("LastTransDate") + "</td>"
									+ "<td class='"
									+ (hideindebtted == 1 ? "red" : "green")
									+ " " + (finAccess ? "" : "hide") + "'>"
									+ (AppHelper.formatMoneyWithSymbol(rpPBrs.getRoundedDouble("CurrentBal"),
											settings.getCurrencyHtmlEntity())) + "</td>"
									+ "<td style='display:none' class='"
									+ (finAccess ? "" : "hide") + "'>"
									+ (AppHelper.formatMoneyWithSymbol(
											rpPBrs.getRoundedDouble("CreditLimit"),
											settings.getCurrencyHtmlEntity())) + "</td>"
									+ "<td style='display:none'>"
									+ AppHelper.escapeHtml(rpPBrs.getString("Address"))
									+ " "
									+ AppHelper.escapeHtml(rpPBrs.getString("State_Region"))
									+ " "
									+ AppHelper.escapeHtml(rpPBrs.getString("Country"))
									+ "</td>"
									+ "<td class='hide'>"
									+ rpPBrs.getString("SDiscount") + "</td>" + "<td class='hide'>"									
									+ (settings.getSettingInt("PointAccuSystem") == 1 ? rpPBrs.getRoundedDouble("PointValue"): "0") + "</td>"+ "<td class='hide'>"
									+ rpPBrs.getString("IADiscount") + "</td>"
									+ "<td class='hide'>" + rpPBrs.getString("PriceDiscountPercent") + "</td>"
									+ "<td class='hide' desc='" + GLAMpopvalue
									+ "'>" + rpPBrs.getString("CGLAM") + "</td>");

					// DATETIME is matched case-insensitively and formatted with the user's
					// timezone offset and date format. BOOL is matched exactly: "1" shows a check
					// icon and any other value shows a cross.
					if (showcustomfields == true) {
						for (int rr = 0, ne = AppHelper
								.arrayLength(extrafieldnames); rr < ne; rr++) {
							String strval = "";
							if (AppHelper.equalsIgnoreCaseSafe(
									extrafieldtypes[rr], "DATETIME")) {
								strval = AppHelper.formatDateValue(
										settings.timeZoneOffset,
										settings.getDateFormat(),
										rpPBrs.getString(extrafieldnames[rr]));
							} else {
								strval = rpPBrs.getString(extrafieldnames[rr]);
							}
							String displaystrval = strval;
							if (extrafieldtypes[rr].equals("BOOL")) {
								if ((strval.equals("1"))) {
									displaystrval = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
								} else {
									displaystrval = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
								}

							}
							AppHelper.appendString(output, "<td header=\""
									+ extrafieldnames[rr] + "\" type=\""
									+ extrafieldtypes[rr] + "\" >" + displaystrval
									+ "</td>");
						}
					}
					// The edit cell is always written so the column count stays aligned; without
					// access 49 it is only hidden with a class. The link opens Cust_Edit.jsp with
					// _durl=1 and the row's ID.
					AppHelper
							.appendString(
									output,
									"<td class='"
											+ (custEditAccess ? "" : "hide")
											+ "'><a title='"
											+ AppHelper.translate(settings, "Edit")
											+ " "
											+ AppHelper.translate(settings, settings
													.getCustomerLabel()) + " ID: "
											+ rpPBrs.getString("ID")
											+ "'  "
											+ "href='Cust_Edit.jsp?_durl=1&ID="
											+ rpPBrs.getString("ID")
											+ "'><i class=\"taskicon fa fa-pencil\"/></a></td>"

											+ "</tr>");
				}
				// Without finance access, LastTransDate, Currency, CurrentBal and CreditLimit are
				// left out of the XML entirely rather than hidden. CurrentBal is formatted to 2
				// decimals and CreditLimit with formatMoney.
				if (asPopup == 2) {
					AppHelper.appendString(output,
							"<Result " + "SN=\"" + index + "\" " + "Indept=\""
									+ hideindebtted + "\" " + "\t\t\t\t\tID=\""
									+ rpPBrs.getString("ID") + "\" "

									+ "\t\t\t\t\tCustName=\""
									+ AppHelper.escapeXml(rpPBrs.getString("CustName")) + "\" "
									+ "\t\t\t\t\tCompanyName=\""
									+ AppHelper.escapeXml(rpPBrs.getString("CompanyName")) + "\" "
									+ "\t\t\t\t\tMobileNumber=\""
									+ AppHelper.escapeXml(rpPBrs.getString("MobileNumber")) + "\" "
									+ (finAccess ? ("\t\t\t\t\tLastTransDate=\""
											+ (rpPBrs.getString("LastTransDate"))
											+ "\" "
											+ "\t\t\t\t\tCurrency=\" "
											+ settings.getCurrencyHtmlEntity()
											+ "\" " + "\t\t\t\t\tCurrentBal=\""

											+ (AppHelper.formatNumber(
													rpPBrs.getRoundedDouble("CurrentBal"), 2))
											+ "\" "
											+ "\t\t\t\t\tCreditLimit=\""
											+ (AppHelper.formatMoney(rpPBrs
													.getRoundedDouble("CreditLimit")))
											+ "\" ") : "") +

									"\t\t\t\t\tAddress=\""
									+ AppHelper.escapeXml(rpPBrs.getString("Address")) + "\" "
									+ "\t\t\t\t\tState_Region=\""
									+ AppHelper.escapeXml(rpPBrs.getString("State_Region")) + "\" "
									+ "\t\t\t\t\tCountry=\""
									+ AppHelper.escapeXml(rpPBrs.getString("Country")) + "\" "
									+ "\t\t\t\t\tSDiscount=\""
									+ rpPBrs.getString("SDiscount") + "\" "
									+ "\t\t\t\t\tIADiscount=\""
									+ rpPBrs.getString("IADiscount") + "\" "
									+ "\t\t\t\t\tPriceDiscountPercent=\""
									+ rpPBrs.getString("PriceDiscountPercent") + "\" "
									+ ((settings.getSettingInt("PointAccuSystem") == 1) ? ("PointValue=\"" + rpPBrs.getRoundedDouble("PointValue") + "\" ")
												: "PointValue=\"0\"\n") + ">");
					// Custom fields become AFD children. DATETIME values are formatted the same
					// way as in the HTML, but BOOL values stay raw with no icons.
					if (showcustomfields == true) {
						for (int rr = 0, ne = AppHelper
								.arrayLength(extrafieldnames); rr < ne; rr++) {
							String strval = "";
							if (AppHelper.equalsIgnoreCaseSafe(
									extrafieldtypes[rr], "DATETIME")) {
								strval = AppHelper.formatDateValue(
										settings.timeZoneOffset,
										settings.getDateFormat(),
										rpPBrs.getString(extrafieldnames[rr]));
							} else {
								strval = rpPBrs.getString(extrafieldnames[rr]);
							}
							AppHelper.appendString(output, "<AFD header=\""
									+ extrafieldnames[rr] + "\" type=\""
									+ extrafieldtypes[rr] + "\">" + strval
									+ "</AFD>");
						}
					}
					AppHelper.appendString(output, "</Result>" + "\t");

				}

			}
			if (asPopup == 1) {
				AppHelper.appendString(output, "</tbody></table></div>");
			}

			// The total is the number of rows emitted on this page, formatted with formatMoney;
			// for example, 25 rows give the total for 25.
			if (asPopup == 2) {
				AppHelper
						.appendString(
								output,
								"<Totals TotalCustomers=\""
										+ (AppHelper.formatMoney(index)) + "\"/>"
										+ "</data>");
			}

			rpPBrs.refreshRows();

			break;
		}
		// The output buffer stays empty for these modes, but writeOutput still runs with the mode.
		case 4:
		case 5: {
			break;
		}
		// The default mode builds the search page; the quick registration block comes first and
		// only with access 3.
		default: {

			if (settings.isAccessAllowed(3))// has permission
			{
				// After a create reply, the handler reads the new id from customerid when status
				// is 1 and falls back to transactionid otherwise. It then builds a one-row table
				// with the 13 cells of mode 1 from the custpop_* fields and clicks that row to
				// select it. Finally it resets the form and hides the registration block. When
				// offline work is on, it also stores the customer in pU.db.customers.
				AppHelper
						.appendString(
								output,
								"<script> function showcustregpop()\n"
										+ "{ $('#custregpop').show().next().hide();}\n"
										+ "function hidecustregpop()\n"
										+ "{ $('#custregpop').hide().next().show();}\n"
										+

										"function customercreateresetHandler()\n"
										+ "{var target=$('#"
										+ rpScriptName
										+ "responsetarget');\n"
										+ "var reply=target.find('reply');\n"
										+ "var status=reply.attr('status')*1;\n"
										+ "var nid='';\n"
										+ "if(status===1)  nid=target.find(\"customerid\").attr(\"val\");\n"
										+ "if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n"
										+ "if(nid && nid!=''){"
										+ ((settings.isPartlyWorkOffline()) ? "var value={i:nid,n:$$$('custpop_title')+' '+$$$('custpop_cname'),c:$$$('custpop_coyname'),m:$$$('custpop_mobile'),a:$$$('custpop_address'),sd:'',ia:'',pp:''};pU.db.customers.put(value);"
												: "")
										+ "target.empty();"
										+ "var tresponse='"
										+ "<div  class=\"scrolldiv table-responsive\">"
										+ "<table class=\"customerpoptable advtablesorter table table-condensed table-striped table-hover\" >"
										+ "<thead>"
										+ "<tr>"
										+ "<th st=\"1\">ID</th>"
										+ "<th st=\"0\">"
										+ AppHelper.translate(settings, settings
												.getContactNameLabel())
										+ "</th>"
										+ "<th st=\"0\" class=\""
										+ ((settings
												.getSettingInt("CustomerCoyNameUse") == 1) ? ""
												: "hide")
										+ "\">"
										+ AppHelper.translate(settings, settings
												.getCompanyNameLabel())
										+ "</th>"
										+ "<th st=\"0\">"
										+ AppHelper.translate(settings, "Mobile")
										+ "</th>"
										+ "<th st=\"3\" class=\"hide\">"
										+ AppHelper.translate(settings, "Last TransDate")
										+ "</th>"
										+ "<th st=\"2\" class=\"hide\">"
										+ AppHelper.translate(settings, "Current Balance")
										+ "</th>"
										+ "<th st=\"2\" class=\"hide\">"
										+ AppHelper.translate(settings, "Credit Limit")
										+ "</th>" 
										+ "<th st=\"0\" class=\"hide\">"
										+ AppHelper.translate(settings, "Address")
										+ "</th>"
										+ "<th st=\"0\" class=\"hide\">"
										+ AppHelper.translate(settings, "P/SDiscount Rates")
										+ "</th>"
										+ "<th st=\"0\" class=\"hide\">"
										+ AppHelper.translate(settings, "Point Value")
										+ "</th>"
										+ "<th st=\"0\" class=\"hide\">"
										+ AppHelper.translate(settings, "Amount Discount Rates")
										+ "</th>"
										+ "<th st=\"0\" class=\"hide\">"
										+ AppHelper.translate(settings, "Price Discount Rate")
										+ "</th>"
										+ "<th st=\"0\" class=\"hide\">"
										+ AppHelper.translate(settings, "GLAM") + "</th>"
										+ "</tr>"
										+ "</thead>"
										+ "<tbody>"
										+ "<tr onclick=\"pU.customerpicker.setSelectedValue_Hide(this)\" class=\"link R_'+nid+'\">"
										+ "<td>'+nid+'</td>"
										+ "<td>'+$$$('custpop_title')+' '+$$$('custpop_cname')+'</td>"
										+ "<td class=\"" + ((settings.getSettingInt("CustomerCoyNameUse") == 1) ? ""
												: "hide")
										+ "\">'+$$$('custpop_coyname')+'</td>"
										+ "<td>'+$$$('custpop_mobile')+'</td>"
										+ "<td class=\"hide\"></td>"
										+ "<td class=\"hide\"></td>"
										+ "<td style=\"display:none\" class=\"hide\"></td>"
										+ "<td style=\"display:none\">'+$$$('custpop_address')+'</td>"
										+ "<td class=\"hide\"></td>"
										+ "<td class=\"hide\"></td>"
										+ "<td class=\"hide\"></td>"
										+ "<td class=\"hide\"></td>"
										+ "<td class=\"hide\"></td>"
										+ "</tr>"
										+ "</tbody>"
										+ "</table>"
										+ "</div>';\n"

										+ "$('#customerpopcontents').html(tresponse);\n"
										+ "$('#customerpopcontents table tbody tr').eq(0).click();"
										+ "$$('"
										+ rpScriptName
										+ "regeditform').reset();\n"
										+ "hidecustregpop();\n"
										+ "$('#custpopsearchform').parent().hide();"
										+ "}\n"
										+ "}\n"
										+ "\t</script>           "
										+ "<div id=\""
										+ "custregpop\"  style='display:none; padding:10px; '>"
										+ "<h4 class=\"underline\">"
										+ AppHelper.translate(settings, "Quick") + " "
										+ AppHelper.translate(settings, settings.getCustomerLabel())
										+ " " + AppHelper.translate(settings, "registration form")
										+ "</h4>");

				// These parameters tie the registration form to Cust_Create.jsp and to the handler
				// functions defined in the script above, so their names must match those
				// functions.
				AppHelper.writePopupParams(output, settings, rpScriptName,
						new String[] { "rpMode", "4", "resetHandler",
								"customercreateresetHandler", "action",
								"Cust_Create.jsp", "onpostformreset",
								"hidecustregpop" });
				AppHelper
						.appendString(output,
								"<div class=\"fixedscrolldiv\">");
				// Marks the registration as sent from this popup.
				AppHelper
						.writeHiddenPairs(output, settings, "frompopJS", "1");

				// The referral field is shown only when CR_Allowed is 1.
				if (settings.getSettingInt("CR_Allowed") == 1)
					AppHelper
							.appendTextField(output, settings, "ReferredBy",
									"", AppHelper.translate(settings,
											"Referred By ( ID or MobileNumber )"));
				// Choosing a level copies the option's pcent attribute into the hidden
				// PriceDiscountPercent input. The "None" option has pcent 0, which matches the
				// hidden field's starting value "0".
				if (settings.getSettingInt("AllowDiscountPriceLevels") == 1) {
					AppHelper.writeLabeledFormGroupStart(output, settings,
							AppHelper.translate(settings, "Price Discount Level"));
					AppHelper
							.appendString(
									output,
									"    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#"
											+ rpScriptName
											+ "PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">"
											+

											"<option value=\"0\" pcent=\"0\">"
											+ AppHelper.translate(settings, "None")
											+ "</option>");

					// Each customer_dlevel row becomes one option, with its percent carried in
					// pcent.
					ResultSetWrapper pbrs = db
							.query("select * from `customer_dlevel`");
					while (pbrs.next()) {
						AppHelper
								.appendString(
										output,
										"<option pcent=\""
												+ pbrs.getString("PercentDiscount")
												+ "\" value=\""
												+ pbrs.getString("ID") + "\" >"
												+ pbrs.getString("Name") + "</option>");
					}
					AppHelper.appendString(output, "    </select> \t");

					AppHelper.writeFormGroupEnd(output, settings);
					AppHelper.writeHiddenPairs(output, settings,
							"PriceDiscountPercent", "0", new String[] { "id",
									rpScriptName + "PriceDiscountPercent" });
				}
				
				// The custpop_cname id is read by the handler script to fill the name cell of the
				// new row.
				AppHelper
				.appendRequiredTextInputWithPlaceholder(output, settings, "CustName",
						"",
						"FirstName  MiddleName  LastName",
						AppHelper.translate(settings, settings
								.getContactNameLabel()), "custpop_cname");
				// When company names are not used, a hidden empty custpop_coyname input is still
				// written, so the handler's lookup of that id finds an element.
				if (settings
				.getSettingInt("CustomerCoyNameUse") == 1) {
			if (settings.getSettingInt("CustomerCoyNameCompulsory") == 1) {
				AppHelper
						.appendRequiredTextInputMaxLengthWithId(
								output,
								settings,
								"CompanyName",
								"",
								AppHelper.translate(
										settings,
										settings.getCompanyNameLabel()),
								"custpop_coyname", 150);
			} else {
				AppHelper
						.appendTextInputMaxLengthWithId(
								output,
								settings,
								"CompanyName",
								"",
								AppHelper.translate(
										settings,
										settings.getCompanyNameLabel()),
								"custpop_coyname", 150);
			}
		} else {
			AppHelper
					.appendString(output,
							"<input type='hidden' value='' id='custpop_coyname' />");
		}
				// The mobile and email fields are marked required only when their Compulsory
				// setting is 1.
				AppHelper.writeMobileInputWithId(output, settings, "MobileNumber",
						"", AppHelper.translate(settings, "Mobile Number"),
						"custpop_mobile", 
						settings.getSettingInt("CustomerMobileNumberCompulsory") == 1 );

				AppHelper.writeEmailInputWithId(output, settings, "Email",
						"", AppHelper.translate(settings, "Email"),
						"custpop_email",
						(settings.getSettingInt("CustomerEmailCompulsory") == 1));

				// The custpop_address id feeds the address cell of the row built by the handler.
				AppHelper
				.appendTextInputMaxLengthWithId(output, settings, "Address",
						"", AppHelper.translate(settings, "Address"),
						"custpop_address", 250);

				{
					// State/Region and the country select sit side by side, at 60% and 40% width.
					AppHelper
							.appendString(
									output,
									"<div class=' no-margin no-padding  clear' style=\"width: 60%;float: left; \">");
					AppHelper.appendTextInputMaxLength(output, settings,
							"State_Region", "",
							AppHelper.translate(settings, "State/Region"), 20);
					AppHelper
							.appendString(
									output,
									"</div><div class='no-margin no-padding' style=\"width: 40%;float: left; \">");
					AppHelper.addCountrySelect(output, settings);
					AppHelper.appendString(output, "</div>");
				}

				{
					// Birth date and gender sit side by side in the same 60/40 layout.
					AppHelper
							.appendString(
									output,
									"<div class=' no-margin no-padding clear ' style=\"width: 60%;float: left; \">");
					AppHelper.appendDateSelect(output, settings, "DateOfBirth",
							"", AppHelper.translate(settings, "Day/Month of Birth"),
							false, new String[] {});

					AppHelper
							.appendString(
									output,
									"</div><div class='no-margin no-padding' style=\"width: 40%;float: left; \">");
					AppHelper
							.writeFormGroup(
									output,
									settings,
									AppHelper.translate(settings, "Gender"),
									"    <select name=\"Sex\" class=\"form-control\"><option value=\"\">"
											+ AppHelper.translate(settings,
													"Select")
											+ "</option>"
											+ "<option value=\"M\">"
											+ AppHelper.translate(settings,
													"Male")
											+ "</option>"
											+ "<option value=\"F\">"
											+ AppHelper.translate(settings,
													"Female") + "</option>"
											+ "    </select>" + " \t");
					AppHelper.appendString(output, "</div>");
				}

				AppHelper.renderCustomFields(11, null, request, output,
						settings, db);

				// Closes the fixedscrolldiv; the submit controls follow, and then the div at 735
				// closes custregpop.
				AppHelper.appendString(output, "</div>");
				AppHelper
						.dataEntryFormSubmitControls(output, settings,
								rpScriptName, AppHelper
										.translate(settings, "Cancel/Reset"),
								AppHelper.translate(settings, "Submit"));

				AppHelper.appendString(output, "</div>");

			}
			// print list
			AppHelper
					.popupSearchForm(
							output,
							settings,
							"customerpicker",
							"customerpop",
							"Cust_PopJS.jsp",
							(settings.isAccessAllowed(3))?
									 "<a onclick=\"showcustregpop()\"><i class=\"fa fa-user-plus\"></i> "
											+ AppHelper.translate(settings, "add new")
											+ " "
											+ AppHelper
													.translate(settings,
															settings.getCustomerLabel())
											+ "</a>"
									: "",
							new String[] { "id", "custpopsearchform",
									"noautopopsubmit", "1" });

			// When custom fields are visible, the search inputs are split into two columns, with
			// the custom fields in the second column.
			boolean showcustomfields = AppHelper
					.hasVisibleCustomFieldsForSettings(22, null, request, output,
							settings, db);

			if (showcustomfields == true) {
				AppHelper
						.appendString(
								output,
								"<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
			}
			// The location select defaults to the user's current location, and its value feeds the
			// location filter in modes 1 to 3.
			if (settings.getSettingInt("CustomerAttachedToLocation") == 1) {
				AppHelper
						.addLocationSelectFull(output, settings,
								settings.getLocationId() + "", null, "");
			}

			// The room code entered here drives the room-to-customer lookup in modes 1 to 3.
			if (settings.getUseHotelRooms() == 1) {
				AppHelper.appendHiddenInput(
						output,
						settings,
						"HotelRoomCode",
						AppHelper.translate(settings,
								"Hotel Room-Number"));
			}

			// Accepts one ID or a comma-separated list; a single value is treated as the ID
			// filter.
			AppHelper.appendTextInputWithId(output, settings, "IDS", "",
					AppHelper.translate(settings,
							settings.getCustomerLabel())
							+ "-ID(s)", "CustomerPopID");
			// These field names match the request parameters read in modes 1 to 3.
			AppHelper.appendHiddenInput(output, settings, "CustName", AppHelper
					.translate(settings, settings.getContactNameLabel()));
			if (settings.getSettingInt("CustomerCoyNameUse") == 1) {
				AppHelper.appendHiddenInput(output, settings, "CompanyName",
						AppHelper.translate(settings,
								settings.getCompanyNameLabel()));
			}

			AppHelper.appendHiddenInput(output, settings, "Address",
					AppHelper.translate(settings, "Address"));
			AppHelper.appendHiddenInput(output, settings, "Email", AppHelper
					.translate(settings, "Email"));
			AppHelper.appendHiddenInput(output, settings, "MobileNumber",
					AppHelper.translate(settings, "Mobile Number"));

			if (showcustomfields == true) {
				AppHelper.appendString(output,
						"</div><div class='addfieldsearchdivs col-sm-6' >");
				AppHelper.renderCustomFields(2, null, request, output, settings,
						db);
				AppHelper.appendString(output, "</div></div>");
			}
			{
				// Runs on the client after a row is picked. With accrual accounting, it reads cell
				// 12 (CGLAM) and its desc attribute. hintdata holds "rowClass:cellClass" pairs;
				// for example "line1:acct" writes GLAM into $('tr.line1 td.acct input'). Without
				// accrual accounting the function body is empty.
				AppHelper.appendString(
						output,
						"<script type=\"text/javascript\">pU['customerpicker'].popupextratask=function(hintdata,selectedrow)\n"
								+ "{\n");
				if (settings.getSettingInt("AccrualAccounting") == 1) {
					AppHelper
							.appendString(
									output,
									" if(hintdata=='') return;"
											+ "var GLAM=$(selectedrow).children().eq(12).text();\n"
											+ "if(GLAM=='' || GLAM=='0') return;" // nothing to sync
											+ "var GLAMdesc=$(selectedrow).children().eq(12).attr('desc');\n"

											+ "var pairs=hintdata.split(',');pairs.forEach(function(pair1) { "
											+ "  var pair = pair1.split(':');  "
											+ " $('tr.'+pair[0]+' td.'+pair[1]+' input').val(GLAM);   "
											+ "$('tr.'+pair[0]+' td.'+pair[1]+' span.popuppickerdesc').text(GLAMdesc).addClass('updated'); });");
				}

				AppHelper.appendString(output, "};\n</script>");
			}
			AppHelper.appendFooter(output, settings);

			break;
		}
		}

		// The mode is passed on here, so the same buffer is delivered differently for the search
		// page, the table and the XML.
		AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), output,
				asPopup, 1);
	}

	@Override
	public String getServletInfo() {
		return "Cust_Pop";
	}

	// Returns "" for null; otherwise it doubles each backslash and then each single quote. For
	// example, O'Brien\ becomes O''Brien\\.
	private static String escapeSqlString(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
