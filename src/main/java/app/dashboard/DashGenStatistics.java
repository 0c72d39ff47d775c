/*
 * Builds an HTML statistics panel for a dashboard and writes it as the servlet response. A
 * Duration request parameter picks a period start (week, month, quarter or year) from the loaded
 * date ranges, and that start is placed as a quoted literal into each top-ten query. Sections for
 * users, services, products, raw materials, customers and suppliers are added in a fixed order,
 * each only when its access codes and feature flags allow it. Every section adds a total row and
 * then a nested ranked table to one StringBuilder, which is written only after the content type is
 * set. Text from the database is passed through escapeHtml before it goes into the markup.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DateRange;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_GenStatistics", urlPatterns = { "/Dash_GenStatistics", "/Dash_GenStatistics.jsp" })
public class DashGenStatistics extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector cn, SessionSettings sobj) throws IOException {

		// The session check runs before the module access check for code "45", so access is judged
		// against a session that has already been validated.
		AppHelper.checkSession(req, res, sobj, cn);

		// --- Security Check ---
		AppHelper.checkModuleAccess(req, sobj, cn, "45", false, false);
		// All markup goes into this builder and nothing is written to the response until the end,
		// so the content type and cache headers can still be set after every query has run.
		StringBuilder strBuilder = new StringBuilder();

		ResultSetWrapper rsd = null;

		String productsHeader = "";

		String prefix = AppHelper.getScriptName(req);

		int iDuration = AppHelper.getIntParam(req, "Duration");

		String duration = "";
		String title = "";

		// One load of date ranges serves two purposes: its period starts feed the Duration switch,
		// and its start/end pairs feed the customer registration counts further down.
		DateRange duration2 = DatePeriodList.loadDateRanges(cn);
		// Maps the numeric Duration parameter to a period-start literal and a heading. For
		// example, Duration=2 sets duration to the quarter start wrapped in single quotes and
		// title to "This Quarter", so later queries read `DateTime`>'<quarter start>' with the
		// date already quoted.
		switch (iDuration) {
		case 0:
			duration = "'" + duration2.thisMonthStart + "'"; // Month
			title = "This Month";
			break;
		case 1:
			duration = "'" + duration2.thisWeekStart + "'"; // week
			title = "This Week";
			break;
		case 2:
			duration = "'" + duration2.thisQuarterStart + "'"; // Quarter
			title = "This Quarter";
			break;
		case 3:
			duration = "'" + duration2.thisYearStart + "'"; // Year
			title = "This Year";
			break;

		}
		String dateCont = "";

		int ncount = 0;

		String rsshow = "";

		// On change, the drop-down calls pU.getData with Dash_GenStatistics.jsp?Duration= and the
		// chosen value to reload this panel, and its id is prefixed with the script name from
		// getScriptName.
		String allSelection = "<select  class=\"form-control\" id=\"" + prefix
				+ "duration\" onchange=\"pU.getData(this,'Dash_GenStatistics.jsp?Duration='+this.value); \">\n";

		// The options are listed week, month, quarter, year, while their values are 1, 0, 2, 3 to
		// match the switch above. Marking the option equal to iDuration as selected makes the
		// reloaded panel show the period it was built for.
		allSelection += "<option value=\"1\" " + ((iDuration == 1) ? "selected" : "") + ">This Week</option>\n";
		allSelection += "<option value=\"0\" " + ((iDuration == 0) ? "selected" : "") + " >This Month</option>\n";
		allSelection += "<option value=\"2\" " + ((iDuration == 2) ? "selected" : "") + ">This Quarter</option>\n";
		allSelection += "<option value=\"3\" " + ((iDuration == 3) ? "selected" : "") + ">This Year</option>\n";

		allSelection += "</select>\n";
		AppHelper.appendRaw(strBuilder, sobj, AppHelper.translate(sobj, "Duration"), allSelection);

		// This opens the outer two-column table. Each section adds rows to it, and every ranked
		// list is a nested table inside a colspan=2 cell; the outer table is closed after the last
		// section.
		AppHelper.appendRaw(strBuilder, "\t\t<table  class=\"table table-condensed table-striped\"   >  \n"
				+ "<thead>  \t <tr>\t\t\t\t\n"
				+ "<th></th><th></th></tr> \n" + "</thead>" + "<tbody>");

		// The user section is gated only by access code 21. Other sections also need session
		// feature flags, and each one runs independently of the rest.
		if (sobj.isAccessAllowed(21)) {
			rsd = cn.query("SELECT count(*) as `data` from `users` " + dateCont);
			// count(*) returns exactly one row, so a single next() moves onto it before getString
			// reads the total.
			rsd.next();
			if (ncount == 1)
				ncount = 0;
			else
				ncount = 1;
			AppHelper.appendRaw(strBuilder, "<tr><td>Total  " + sobj.getUserLabel() + ":\n" + "</td>" + "<td>"
					+ rsd.getString("data") + "</td>" + "</tr>");

			// active users
			AppHelper.appendRaw(strBuilder,
					"<tr><td colspan=\"2\">10 Most Active  " + sobj.getUserLabel() + "s(" + title + ")" + "</td>"
							+ "</tr>" + "<tr><td colspan=\"2\" style=\"padding-left:20px;\">"
							+ "<table  class=\"table table-condensed table-striped\"  >");

			// Users are joined to staff to get their names. Only log entries from the period
			// start are counted, and at most ten users are kept, busiest first.
			rsd = cn.query("SELECT count(*) as `Event`,`act_log`.`UserID`,`FirstName`,`LastName` FROM `act_log`,`users`,`staff` where    `act_log`.`DateTime`>="
					+ duration + " and" + "  `act_log`.`UserID` =`users`.`UID`"
					+ " and `users`.`StaffID`=`staff`.`ID` "
					+ dateCont
					+ " group by `UserID` order by `Event` desc limit 10");
			while (rsd.next()) {

				if (ncount == 1)
					ncount = 0;
				else
					ncount = 1;

				// A ranked row has three cells: id, full name and event count. The count is read
				// through getRoundedDouble and printed with toSafeString.
				rsshow = "<tr><td>" + escapeHtml(rsd.getString("UserID")) + "</td>" + "<td>" + escapeHtml(rsd.getString("FirstName")) + " "
						+ escapeHtml(rsd.getString("LastName")) + "</td>" + "<td>" + AppHelper.toSafeString(rsd.getRoundedDouble("Event")) + "</td>"
						+ "</tr>";
				AppHelper.appendRaw(strBuilder, rsshow);
			}

			AppHelper.appendRaw(strBuilder, "</table></td></tr>"); // active users
		}

		// services menu
		if ((sobj.getRenderServices() == 1) && sobj.isAccessAllowed(2)) {
			// The total counts only services with ID above zero.
			rsd = cn.query("SELECT count(*) as `data` FROM `services` where `ID`>0 ");
			rsd.next();
			if (ncount == 1)
				ncount = 0;
			else
				ncount = 1;

			AppHelper.appendRaw(strBuilder, "<tr><td>Total " + sobj.getServiceLabel() + ":\n" + "</td>" + "<td>"
					+ rsd.getString("data") + "</td>" + "</tr>");

			// top services

			rsd = cn.query(
					"SELECT count(*) as `Event`,`ServiceID`,`Name` FROM `invoice`,`servicesitems`,`services` where"
							+ "`invoice`.`DateTime`>" + duration + " "
							+ " and `servicesitems`.`InvoiceID`=`invoice`.`ID`"
							+ " and  `services`.`ID`=`servicesitems`.`ServiceID` " + dateCont
							+ " group by `ServiceID` order by `Event` desc limit 10");

			// The top-services query counts invoice line rows per service for invoices dated
			// strictly after the period start. Ten lines of one service in a single invoice add
			// ten to its count.
			AppHelper.appendRaw(strBuilder,
					"<tr><td colspan=\"2\">10 Top Selling " + sobj.getServiceLabel() + "s (" + title + "):\n" + "</td>"
							+ "</tr>" + "<tr><td colspan=\"2\" style=\"padding-left:20px;\">"
							+ "<table class=\"table table-condensed table-striped\"   >");

			while (rsd.next()) {
				if (ncount == 1)
					ncount = 0;
				else
					ncount = 1;

				rsshow = "<tr><td>" + escapeHtml(rsd.getString("ServiceID")) + "</td>" + "<td>" + escapeHtml(rsd.getString("Name")) + "</td>"
						+ "<td>" + AppHelper.toSafeString(rsd.getRoundedDouble("Event")) + "</td>" + "</tr>";

				AppHelper.appendRaw(strBuilder, rsshow);
			}

			AppHelper.appendRaw(strBuilder, "</table></td></tr>");

		}

		// products menu
		if ((sobj.getBuySellProducts() == 1 || sobj.getProduceProducts() == 1) && sobj.isAccessAllowedCsv("94,95")) {

			// The product total has no ID filter, and its heading uses a fixed "Products" word
			// rather than a label taken from the session.
			rsd = cn.query("SELECT count(*) as `data` FROM `products` ");
			rsd.next();
			if (ncount == 1)
				ncount = 0;
			else
				ncount = 1;

			productsHeader = "<tr><td>Total Products:\n" + "</td><td>" + rsd.getString("data") + "</td>" + "</tr>" + "<tr>"
					+ "<td colspan=\"2\">10 Top Selling Products (" + title + "):\n" + "</td>" + "</tr>"
					+ "    <tr><td colspan=\"2\" style=\"padding-left:20px;\">"
					+ "<table class=\"table table-condensed table-striped\" >";

			AppHelper.appendRaw(strBuilder, productsHeader);

			// Sold products are reached through their stock rows: productsitems links by StockID
			// to stocks, and stocks links by PID to products. Each matching line row adds one to
			// its product's count.
			rsd = cn.query(
					"SELECT count(*) as `Event`,`PID`,`Name` FROM `productsitems`,`invoice`,`stocks`,`products` where"
							+ "`invoice`.`DateTime`>" + duration + " "
							+ " and `productsitems`.`InvoiceID`=`invoice`.`ID`"
							+ " and `productsitems`.`StockID`=`stocks`.`ID`"
							+ " and `products`.`ID`=`stocks`.`PID` "
							+ dateCont + " group by `PID` order by `Event` desc limit 10");

			while (rsd.next()) {
				if (ncount == 1)
					ncount = 0;
				else
					ncount = 1;

				rsshow = "<tr><td>" + escapeHtml(rsd.getString("PID")) + "</td>" + "<td>" + escapeHtml(rsd.getString("Name")) + "</td>" + "<td>"
						+ AppHelper.toSafeString(rsd.getRoundedDouble("Event")) + "</td>" + "</tr>";

				AppHelper.appendRaw(strBuilder, rsshow);
			}

			AppHelper.appendRaw(strBuilder, "</table></td> </tr>");

		}

		// raw materials

		if (sobj.getUseRawMaterials() == 1 && sobj.isAccessAllowedCsv("120,121")) {

			// The raw-material total and the heading of its top-ten list are built into one
			// appended string, before the ranked query runs.
			rsd = cn.query("SELECT count(*) as `data` FROM `rawmaterials`");
			rsd.next();
			if (ncount == 1)
				ncount = 0;
			else
				ncount = 1;

			AppHelper.appendRaw(strBuilder, "<tr><td>Total " + sobj.getMaterialLabel() + "s:\n" + "</td>" + "<td>"
					+ rsd.getString("data") + "</td>" + "</tr>" + "<tr>" + "<td colspan=\"2\">10 Most Used "
					+ sobj.getMaterialLabel() + "s (" + title + "):\n" + "</td>" + "</tr>"
					+ "    <tr><td colspan=\"2\" style=\"padding-left:20px;\">"
					+ "<table class=\"table table-condensed table-striped\" >");

			// Usage rows carry no date of their own, so the date comes from the batch table
			// through BatchID = ID_. The ranking counts usage rows per RID, not the quantities
			// used.
			rsd = cn.query("SELECT count(*) as `Event`,`RID`,`Name` FROM `rawmaterialsused`,`rawmaterialsused_b`,`stocks_rawm`,`rawmaterials` where"
					+ "`rawmaterialsused_b`.`DateTime`>" + duration
					+ ""
					+ " and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_` "
					+ " and `rawmaterialsused`.`StockID`=`stocks_rawm`.`ID` "
					+ " and  `rawmaterials`.`ID`=`stocks_rawm`.`RID` " + dateCont
					+ " group by `RID` order by `Event` desc limit 10");

			while (rsd.next()) {
				if (ncount == 1)
					ncount = 0;
				else
					ncount = 1;

				rsshow = "<tr><td>" + escapeHtml(rsd.getString("RID")) + "</td>" + "<td>" + escapeHtml(rsd.getString("Name")) + "</td>" + "<td>"
						+ AppHelper.toSafeString(rsd.getRoundedDouble("Event")) + "</td>" + "</tr>";

				AppHelper.appendRaw(strBuilder, rsshow);
			}

			AppHelper.appendRaw(strBuilder, "</table></td> </tr>");
		}

		// Customers menu
		if (sobj.isAccessAllowedCsv("4,80")) {

			rsd = cn.query("SELECT count(*) as `data` FROM `customers` where `ID`>0 ");
			rsd.next();
			if (ncount == 1)
				ncount = 0;
			else
				ncount = 1;

			AppHelper.appendRaw(strBuilder, "<tr><td>Total " + sobj.getCustomerLabel() + ":\n" + "</td>" + "<td>"
					+ rsd.getString("data") + "</td>" + "</tr>");

			// new customers per period

			String rsv = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg`='" + duration2.today
					+ "'";
			// Without access code 80, each registration count is limited to customers whose UserID
			// is the current user's id.
			if (!sobj.isAccessAllowed(80))
				rsv += " and `UserID`=" + sobj.getUserId();
			rsd = cn.query(rsv);
			rsd.next();
			rsshow = "<tr><td>Total new " + sobj.getCustomerLabel() + "s added Today</td><td>" + rsd.getString("data")
					+ "</td></tr>";

			AppHelper.appendRaw(strBuilder, rsshow);

			rsd.refreshRows();
			rsv = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '" + duration2.thisWeekStart
					+ "' and '" + duration2.thisWeekEnd + "'";
			if (!sobj.isAccessAllowed(80))
				rsv += " and `UserID`=" + sobj.getUserId();
			rsd = cn.query(rsv);
			rsd.next();
			rsshow = "<tr><td>Total new " + sobj.getCustomerLabel() + "s added this Week</td><td>"
					+ rsd.getString("data") + "</td></tr>";

			AppHelper.appendRaw(strBuilder, rsshow);

			rsd.refreshRows();
			rsv = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '" + duration2.thisMonthStart
					+ "' and '" + duration2.thisMonthEnd + "'";
			if (!sobj.isAccessAllowed(80))
				rsv += " and `UserID`=" + sobj.getUserId();
			rsd = cn.query(rsv);
			rsd.next();
			rsshow = "<tr><td>Total new " + sobj.getCustomerLabel() + "s added this Month</td><td>"
					+ rsd.getString("data") + "</td></tr>";

			AppHelper.appendRaw(strBuilder, rsshow);

			rsd.refreshRows();
			rsv = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '"
					+ duration2.thisQuarterStart + "' and '" + duration2.thisQuarterEnd + "'";
			if (!sobj.isAccessAllowed(80))
				rsv += " and `UserID`=" + sobj.getUserId();
			rsd = cn.query(rsv);
			rsd.next();
			rsshow = "<tr><td>Total new " + sobj.getCustomerLabel() + "s added this Quarter</td><td>"
					+ rsd.getString("data") + "</td></tr>";

			AppHelper.appendRaw(strBuilder, rsshow);

			rsd.refreshRows();
			rsv = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '" + duration2.thisYearStart + "'"
					+ " and '" + duration2.thisYearEnd + "'";
			if (!sobj.isAccessAllowed(80))
				rsv += " and `UserID`=" + sobj.getUserId();
			rsd = cn.query(rsv);
			rsd.next();
			rsshow = "<tr><td>Total new " + sobj.getCustomerLabel() + "s added this Year</td><td>" + rsd.getString("data")
					+ "</td></tr>";

			AppHelper.appendRaw(strBuilder, rsshow);

			rsd.refreshRows();

			// ===== end

			AppHelper.appendRaw(strBuilder, "<tr><td colspan=\"2\">10 Top " + sobj.getCustomerLabel()
					+ "s (" + title + "):\n" + "</td>" + "</tr>"
					+ "<tr><td colspan=\"2\" style=\"padding-left:20px;\">"
					+ "<table  class=\"table table-condensed table-striped\"  >");

			// The value of each invoice is (Total+Vat+CTax)*ToGCRate, summed per customer. For
			// example, an invoice with Total 100, Vat 20, CTax 5 and rate 2 adds 250. Customers
			// are ranked by this sum, and CustomerID 0 is left out.
			rsd = cn.query(
					"SELECT sum((`Total`+`Vat`+`CTax`)*`ToGCRate`) as `Value`,`CustomerID`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`CompanyName` FROM "
							+ "`invoice`,`customers`  where `invoice`.`DateTime`>" + duration + " and "
							+ "`customers`.`ID`=`invoice`.`CustomerID` and `CustomerID`>0 " + dateCont
							+ " group by `CustomerID` order by `Value` desc limit 10");

			while (rsd.next()) {

				if (ncount == 1)
					ncount = 0;
				else
					ncount = 1;
				// When the company name is blank, the displayed name becomes the title followed by
				// the trimmed first, middle and last name.
				String custname = rsd.getString("CompanyName");
				if (AppHelper.isBlankText(custname))
					custname = rsd.getString("Title") + " " + rsd.getString("CustName");

				// The customer value is shown through formatAmountWithSymbol with the session's
				// currency HTML entity, not as a plain number.
				rsshow = "<tr><td>" + escapeHtml(rsd.getString("CustomerID")) + "</td>" + "<td>" + escapeHtml(custname) + "</td>" + "<td>"
						+ AppHelper.formatAmountWithSymbol(rsd.getRoundedDouble("Value"), sobj.getCurrencyHtmlEntity()) + "</td></tr>";
				AppHelper.appendRaw(strBuilder, rsshow);

			}

			// === end of top customers

			AppHelper.appendRaw(strBuilder, "</table></td> </tr>");
		}

		// suppliers
		if ((sobj.getBuySellProducts() == 1 || sobj.getUseRawMaterials() == 1) && sobj.isAccessAllowedCsv("107,108")) {
			// This section appears when products are bought and sold or raw materials are used,
			// and access codes 107 or 108 allow it.
			rsd = cn.query("SELECT count(*) as `data` FROM `suppliers` where `ID`>0 ");
			rsd.next();
			if (ncount == 1)
				ncount = 0;
			else
				ncount = 1;

			AppHelper.appendRaw(strBuilder, "<tr><td>Total " + sobj.getSupplierLabel() + "s:\n" + "</td>" + "<td>"
					+ rsd.getString("data") + "</td>" + "</tr>" + "<tr>" + "<td colspan=\"2\">10 Highest Rate "
					+ sobj.getSupplierLabel() + "(" + title + "):" + "</td>" + "</tr>"
					+ "<tr><td colspan=\"2\" style=\"padding-left:20px;\">"
					+ "<table  class=\"table table-condensed table-striped\"  >");

			// Intake batches for products and for raw materials are counted per supplier in two
			// subqueries, and the outer query sums them. For example, 3 product intake rows and 2
			// raw intake rows give Event 5. UNION ALL keeps both rows even when they are
			// identical, which plain UNION would merge into one.
			rsd = cn.query("select sum(`Event`) as `Event`, `SupplierID`,`CompanyName` from("
					+ "SELECT count(*) as `Event`, `SupplierID`,`CompanyName` FROM `stockintakes`,`stockintakes_b`,`suppliers` where "
					+ " `stockintakes_b`.`DatePurchased`>" + duration + " "
					+ " and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` "
					+ " and `suppliers`.`ID`=`stockintakes_b`.`SupplierID` " + dateCont
					+ " group by `SupplierID`"
					+
					// RM union

					"union all " + "select count(*) as `Event`, `SupplierID`,`CompanyName` FROM `stockintakes_rawm`,"
					+ "`stockintakes_rawm_b`,`suppliers` where" + " `stockintakes_rawm_b`.`DatePurchased`>" + duration
					+ " " + " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_` "
					+ " and `suppliers`.`ID`=`stockintakes_rawm_b`.`SupplierID` " + dateCont
					+ " group by `SupplierID`"
					+ " ) as `thetable`"
					+ " group by `SupplierID` order by `Event` desc limit 10");

			while (rsd.next()) {
				if (ncount == 1)
					ncount = 0;
				else
					ncount = 1;

				rsshow = "<tr><td>" + escapeHtml(rsd.getString("SupplierID")) + "</td>" + "<td>" + escapeHtml(rsd.getString("CompanyName"))
						+ "</td>" + "<td>" + AppHelper.toSafeString(rsd.getRoundedDouble("Event")) + "</td>"
						+ "</tr>";
				AppHelper.appendRaw(strBuilder, rsshow);
			}

			AppHelper.appendRaw(strBuilder, "</table></td> </tr>");
		}

		// This closes the outer table and adds a button linking to the page with more statistics.
		AppHelper.appendRaw(strBuilder, "</tbody>"
				+ "    </table>  \n"
				+ "<p ><a class=\"btn btn-primary text-center\" href=\"Dash_GenStatistics_tops.jsp\"  title=\"More Performance Statistics\"> View More Statistics</a></p>");

		// The content type is set before getWriter is called, because the servlet API ignores a
		// character encoding set after the writer has been obtained.
		AppHelper.setHtmlContentType(res);
		// The caching header is added only when the session's cacheDynamic flag is on.
		if (sobj.cacheDynamic)
			AppHelper.setCache5Minutes(res);

		AppHelper.writeBuilder(res.getWriter(), strBuilder);

	}

	// Replaces the five HTML-special characters with entities, so database text cannot open tags
	// or break out of quoted attribute values. String.valueOf turns a null into the text "null",
	// so a missing value prints that word instead of throwing an exception.
	private static String escapeHtml(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Returns a fixed label and does not depend on the session or the request.
	@Override
	public String getServletInfo() {
		return "Dash Reports";
	}

}
