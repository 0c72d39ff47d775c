/*
 * Adapts a generic data-query servlet to petty-cash entries. handleAction checks module access and
 * then delegates to the parent with fixed identifiers. getCoreSql supplies the base query,
 * filtered by location. getFields lists the result columns with their labels and type codes.
 */
package app.pettycash;

import app.error.RowValues;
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
 * @web.servlet                    name="Fin_PettyCashViewEntries_Query"
 * @web.servlet-mapping        url-pattern="/Fin_PettyCashViewEntries_Query"
 */
@WebServlet(name = "Fin_PettyCashViewEntries_Query", urlPatterns = {"/Fin_PettyCashViewEntries_Query", "/Fin_PettyCashViewEntries_Query.jsp"})
public class PettyCashEntriesQueryServlet extends app.query.DataQueryServlet {
	public PettyCashEntriesQueryServlet() {
		super();
	}
	
        @Override    
	public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, app.db.DbConnector db, app.session.SessionSettings settings, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
			

            // The parent receives these constants, not the dataSourceId, modulePath and pageTitle
            // arguments.
            int moduleid2 = 26;
			String formname2 = "Fin_PettyCashViewEntries_Query";
			String formlabel2 = "View Petty Cash Entries";
			// The check runs before delegation, so it covers every action the parent handles for
			// this servlet.
			AppHelper.checkModuleAccess(request, settings, db, "501", true);
			
            String res=super.handleAction(request, response, output, db, settings, moduleid2, formname2, formlabel2, scriptName, sourceTable);
			return res;
	}

	@Override
	public String getCoreSql(HttpServletRequest request, StringBuilder output, app.db.DbConnector db, app.session.SessionSettings settings,String sourceTable) {
		
		// The location filter and the allowed-location list are added only when non-blank, while
		// orderby is always set to 1.
		String vlid=AppHelper.locationFilter(request, settings, db);
		Map params=new HashMap();
                if (AppHelper.isNotBlank(vlid)) {
                    params.put("LocationID", vlid);
                }
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                   params.put("LocationIDs", settings.allowedLocations);
                }
                params.put("orderby","1");
		// Only the word SELECT is written here. The builder supplies everything after it,
		// including the column list, and it receives the ExpenseEditLimit setting.
		String query="SELECT "+DefaultReport.buildEditablePettyCashItemQuery(settings.getSettingOrZero("ExpenseEditLimit"),params);
        return query;
	}

	@Override
	public List<RowValues> getFields(app.db.DbConnector db, app.session.SessionSettings settings,String sourceTable) {

        // Each entry pairs a result column with its header label and a type code, and the list
        // order is the order handed to the parent.
        List<RowValues> fields=new ArrayList<RowValues>();
		fields.add(new RowValues("ID", "ID","N"));
		fields.add(new RowValues("Date", "Value Date","D"));
		fields.add(new RowValues("DateTime", "Date Written","D"));
		fields.add(new RowValues("DateTime_", "Time Written","DT"));
		fields.add(new RowValues("UserID", "UserID","N"));
		fields.add(new RowValues("Currency", "Currency","N"));
		fields.add(new RowValues("Amount", "Amount","NS"));
		fields.add(new RowValues("Type", "Type","N"));
		fields.add(new RowValues("SubCategory", "SubCategory","T"));
		fields.add(new RowValues("Purpose", "Purpose","T"));
		// The location column's label follows the configured office-location label with " ID"
		// appended.
		fields.add(new RowValues("LocationID", settings.getOfficeLocationLabel()+" ID","N"));
		return fields;
	}
	
        @Override
	public String getServletInfo() {
		return "Fin_PettyCashViewEntries_Query";
	}

}
