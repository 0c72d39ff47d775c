/*
 * Feeds an invoice listing into the query framework inherited from DataQueryServlet by overriding
 * its hooks. handleAction checks module access and then hands fixed settings to the parent.
 * getCoreSql builds the SELECT text from a filter map of location, allowed locations and, for
 * restricted users, their own user ID, then appends custom invoice field columns. getFields
 * declares the matching column list, with a key, a heading and a type code for each column. It
 * adds the custom invoice fields flagged for viewing at the end.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;

/**
 * Servlet implementation class InvoiceViewQueryServlet
 */
@WebServlet(name = "Sales_InvoiceView_Query", urlPatterns = { "/Sales_InvoiceView_Query", "/Sales_InvoiceView_Query.jsp" })
public class InvoiceViewQueryServlet extends DataQueryServlet {

	// The access check for module "13" runs before anything is delegated. The parent then receives
	// the local level 5, the identifier and the module name in place of the incoming dataSourceId,
	// modulePath and pageTitle arguments.
	@Override
	public String handleAction(final HttpServletRequest request, final HttpServletResponse response,
			final StringBuilder output, final DbConnector db, final SessionSettings settings, final int dataSourceId,
			final String modulePath, final String pageTitle, final String scriptName, final String sourceTable) {
		final int level = 5;
		final String identifier = "Sales_InvoiceView_Query";
		// The module name follows the configured invoice label, so a label of "Bill" gives "View
		// Bill".
		final String moduleName = "View " + settings.getInvoiceLabel();
		AppHelper.checkModuleAccess(request, settings, db, "13", true);

		return super.handleAction(request, response, output, db, settings, level, identifier, moduleName, scriptName,
				sourceTable);

	}

	// Filter keys are put into the map only for non-blank values, so a missing location or an
	// empty allowed-locations setting simply leaves that key out.
	@Override
	public String getCoreSql(final HttpServletRequest request, final StringBuilder output, final DbConnector db,
			final SessionSettings settings, final String sourceTable) {

		final String location = AppHelper.locationFilter(request, settings, db);
		final Map<String, String> params = new HashMap<String, String>();
		if (AppHelper.isNotBlank(location)) {
			params.put("LocationID", location);
		}
		if (AppHelper.isNotBlank(settings.allowedLocations)) {
			params.put("LocationIDs", settings.allowedLocations);
		}

		// Users without access right 244 get a UserID filter holding their own ID, turned into
		// text by concatenating an empty string.
		if (!settings.isAccessAllowed(244)) {
			params.put("UserID", settings.getUserId() + "");
		}

		// The SELECT keyword is written here, and the column and table text from invoiceSearch
		// follows it. The custom field clause is appended after that.
		String ret = "SELECT " + DefaultReport.invoiceSearch(settings.getSettingOrZero("InvoiceRevertionLimit"),
				false, false, params, settings);

		// Adds custom invoice field columns and writes their definitions into output for the caller.
		ret += AppHelper.buildCustomFieldClause("invoice", 4, null, request, output, settings, db);
		return ret;
	}

	// Each RowValues takes a column key, a display heading and a type code from N, B, D, DT, T or
	// NS. The fixed columns come first, in the order added, and the custom fields follow.
	@Override
	public List<RowValues> getFields(final DbConnector db, final SessionSettings settings, final String sourceTable) {

		final List<RowValues> rows = new ArrayList<RowValues>();

		rows.add(new RowValues("ID", "ID", "N"));
		rows.add(new RowValues("Supplied", "Supplied", "B"));
		rows.add(new RowValues("DateTime", "Value Date", "D"));
		rows.add(new RowValues("DPaymentDue", "Payment Due Date", "D"));
		rows.add(new RowValues("DateTimeWritten", "Date Written", "D"));

		// This second entry, with a trailing underscore in its key, is typed DT, while the entry
		// for DateTimeWritten above it is typed D.
		rows.add(new RowValues("DateTimeWritten_", "Time Written", "DT"));
		rows.add(new RowValues("CustomerID", settings.getCustomerLabel() + " ID", "N"));
		rows.add(new RowValues("CustomerName", settings.getCustomerLabel() + " Name", "T"));
		rows.add(new RowValues("Currency", "Currency", "T"));
		rows.add(new RowValues("Paid", "Amount Paid", "NS"));
		rows.add(new RowValues("Total", "Total", "NS"));
		rows.add(new RowValues("Vat", "Vat", "NS"));
		rows.add(new RowValues("Discount", "Discount", "NS"));
		rows.add(new RowValues("Total_Vat", "Total Plus Vat", "NS"));
		rows.add(new RowValues("ReceiptID", "Receipt ID", "N"));
		rows.add(new RowValues("ReceiptID2", "Receipt ID2", "N"));
		rows.add(new RowValues("LocationID", settings.getOfficeLocationLabel() + " ID", "N"));
		rows.add(new RowValues("UserID", "Wriiten By", "N"));

		rows.add(new RowValues("Notes", "Notes", "T"));

		// Only custom fields with ShowView=1 are listed, and they are sorted by DataType. Custom
		// columns therefore appear grouped by type rather than in the order they were defined.
		ResultSetWrapper rsO = db.query(
				"SELECT `FieldName`,`DataType` FROM `invoice_cust_fields` where `ShowView`=1   order by `DataType` asc");
		while (rsO.next()) {
			// The database type is mapped case-insensitively: VARCHAR and TEXT become T, NUMBER
			// becomes N, DATE becomes D and DATETIME becomes DT. Any other value passes through
			// unchanged as the type code.
			String av = rsO.getString("DataType");
			if (av.equalsIgnoreCase("VARCHAR")) {
				av = "T";
			}
			if (av.equalsIgnoreCase("TEXT")) {
				av = "T";
			}
			if (av.equalsIgnoreCase("NUMBER")) {
				av = "N";
			}
			if (av.equalsIgnoreCase("DATE")) {
				av = "D";
			}
			if (av.equalsIgnoreCase("DATETIME")) {
				av = "DT";
			}
			// The field name serves as both the column key and its heading.
			rows.add(new RowValues(rsO.getString("FieldName"), rsO.getString("FieldName"), av));
		}

		return rows;

	}

	/**
	 * @see Servlet#getServletInfo()
	 */
	public String getServletInfo() {
		return "Sales_InvoiceView_Query";
	}

}
