/*
 * Serves a query page listing bank-to-bank fund transfers. handleAction replaces the incoming
 * module id, path and title with fixed values and a translated heading, checks module access, and
 * then hands off to DataQueryServlet. getCoreSql builds the row query from the caller's location
 * filter, the session's allowed locations and a user restriction. getFields lists the result
 * columns with translated labels and type codes.
 */
package app.finance;

import app.db.DbConnector;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View and Query bank Transfer
 *
 */
@WebServlet(name = "Fin_BankTransferView_Query", urlPatterns = {"/Fin_BankTransferView_Query",
	"/Fin_BankTransferView_Query.jsp"})
public class BankTransferViewQuery extends DataQueryServlet {

	public BankTransferViewQuery() {
	}

	@Override
	public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings settings,
			int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
		// These fixed values replace the incoming dataSourceId, modulePath and pageTitle, so
		// whatever the caller passed for them is not used.
		int moduleid = 21;
		modulePath = "Fin_BankTransferView_Query";
		String heading = app.web2.AppHelper.translate(settings,"View") + " " + app.web2.AppHelper.translate(settings,"Bank To Bank") + " "
				+ app.web2.AppHelper.translate(settings,"Fund Transfers");
		// Access is checked before delegating, so the base query handling runs only after this
		// check.
		AppHelper.checkModuleAccess(request, settings, db, "119", true);
		return super.handleAction(request, response, output, db, settings, moduleid, modulePath, heading, scriptName, sourceTable);
	}

	@Override
	public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings settings, String sourceTable) {
		String reportloc = AppHelper.locationFilter(request, settings, db);
		// Collects the optional filters for bankTransfersQuery; each key is added only when its
		// value is non-blank or the permission check below fails.
		Map<String,String> otherSafeParams=new HashMap<String,String>();
		if (AppHelper.isNotBlank(reportloc)) {
			otherSafeParams.put("LocationID", reportloc);
		}
		if (AppHelper.isNotBlank(settings.allowedLocations)) {
			otherSafeParams.put("LocationIDs", settings.allowedLocations);
		}
		// Sessions without access right 244 get their own user ID added as a UserID filter.
		if (!settings.isAccessAllowed(244)) {
			otherSafeParams.put("UserID", settings.getUserId() + "");
		}
		otherSafeParams.put("orderby", "1");
		// The builder returns the text after SELECT; the revert-limit setting is passed as stored,
		// or zero when it is absent.
		return "SELECT " + DefaultReport.bankTransfersQuery(settings.getSettingOrZero("BankTransRevertionLimit"), otherSafeParams);
	}

	@Override
	public List<RowValues> getFields(DbConnector db, SessionSettings settings, String sourceTable) {
		// Each entry pairs a result column name with a translated label and a type code; DateTime
		// is listed twice, as a date (D) and, under DateTime_, with code DT.
		List<RowValues> fields    = new ArrayList<>();
		fields.add(new RowValues("ID", "ID", "N"));
		fields.add(new RowValues("DateTime", app.web2.AppHelper.translate(settings,"Date"), "D"));
		fields.add(new RowValues("DateTime_", app.web2.AppHelper.translate(settings,"Time"), "DT"));
		fields.add(new RowValues("DateTransfered", app.web2.AppHelper.translate(settings,"Date") + " " + app.web2.AppHelper.translate(settings,"Transfered"), "D"));
		fields.add(new RowValues("Currency", app.web2.AppHelper.translate(settings,"Currency"), "N"));
		fields.add(new RowValues("Amount", app.web2.AppHelper.translate(settings,"Amount"), "NS"));
		fields.add(new RowValues("RefNo", app.web2.AppHelper.translate(settings,"Ref No"), "T"));
		fields.add(new RowValues("Notes", app.web2.AppHelper.translate(settings,"Notes"), "T"));
		fields.add(new RowValues("Type", app.web2.AppHelper.translate(settings,"Type") + " " + app.web2.AppHelper.translate(settings,"In/Out"), "N"));
		fields.add(new RowValues("INOUTID", app.web2.AppHelper.translate(settings,"IN/OUT") + " ID", "N"));
		fields.add(new RowValues("BankAccID", app.web2.AppHelper.translate(settings,"Bank Account") + " ID", "N"));
		fields.add(new RowValues("BankName", app.web2.AppHelper.translate(settings,"Bank Name"), "T"));
		fields.add(new RowValues("AccName", app.web2.AppHelper.translate(settings,"Account Name"), "T"));
		fields.add(new RowValues("AccNumber", app.web2.AppHelper.translate(settings,"Account Number"), "T"));
		fields.add(new RowValues("AccType", app.web2.AppHelper.translate(settings,"Account Type"), "T"));
		// The label follows the session's configured office-location label, not a fixed word.
		fields.add(new RowValues("LocationID", app.web2.AppHelper.translate(settings,settings.getOfficeLocationLabel()) + " ID", "N"));
		fields.add(new RowValues("UserID", app.web2.AppHelper.translate(settings,"Wriiten By"), "N"));
		return fields;
	}

	@Override
	public String getServletInfo() {
		return "Fin_BankTransferView_Query";
	}

}
