/*
 * Serves sales journal rows through the generic DataQueryServlet pipeline. handleAction checks
 * module access and then hands a fixed action id, page id and a title built from session labels to
 * the superclass. getCoreSql supplies the SELECT text built by DefaultReport.journalSql with
 * location filters. getFields describes the result columns with display labels and type codes.
 */
package app.sales;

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

@WebServlet(name = "Sales_JournalView_Query", urlPatterns = {"/Sales_JournalView_Query", "/Sales_JournalView_Query.jsp"})
public class SalesJournalQuery extends DataQueryServlet {
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings session, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        // The incoming dataSourceId, modulePath and pageTitle arguments are not forwarded; the
        // superclass always receives these fixed values instead.
        int actionID = 9;
        String pageID = "Sales_JournalView_Query";
        String title = "View " + session.getCustomerLabel() + " " + session.getFundNoteLabel() + "s";
        // The access check with module code "19" runs before delegation, so the query pipeline is
        // only reached after it returns.
        AppHelper.checkModuleAccess(request, session, db, "19", true);        
        return super.handleAction(request,response,output,db,session,actionID,pageID,title,scriptName,sourceTable);
    }
    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings session, String sourceTable) {
        Map<String, String> filter = new HashMap<>();
        String locationID = AppHelper.locationFilter(request, session,db);
        if (AppHelper.isNotBlank(locationID)) {
            filter.put("LocationID", locationID);
        }
        // The session's allowed-location list goes under its own LocationIDs key, so a single
        // chosen location and the allowed set can both be in the filter at once.
        if (AppHelper.isNotBlank(session.allowedLocations)) {
            filter.put("LocationIDs", session.allowedLocations);
        }
        filter.put("orderby", "1");
        // journalSql returns the text that follows the SELECT keyword. The false argument selects
        // the non-deleted journal, unlike the view servlet, which passes its del flag here.
        return  "SELECT " + DefaultReport.journalSql(session.getSettingOrZero("JournalRevertionLimit"), false, filter, session);
    }
    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings session, String sourceTable) {
        // Each entry pairs a result column name with a display label and a type code (N, D, DT, T,
        // NS). The customer and location labels are taken from the session.
        List<RowValues> result = new ArrayList<>();
        result.add(new RowValues("ID", "ID", "N"));
        result.add(new RowValues("Date", "Value Date", "D"));
        result.add(new RowValues("DateTime", "Date Wriiten", "D"));
        result.add(new RowValues("DateTime_", "Time", "DT"));
        result.add(new RowValues("CustomerID", session.getCustomerLabel() + " ID", "N"));
        result.add(new RowValues("CustomerName", session.getCustomerLabel() + " Name", "T"));
        result.add(new RowValues("Currency", "Currency", "T"));
        result.add(new RowValues("Amount", "Amount", "NS"));
        result.add(new RowValues("Type", "Type", "N"));
        result.add(new RowValues("Remarks", "Remarks", "T"));
        result.add(new RowValues("LocationID", session.getOfficeLocationLabel() + " ID", "N"));
        result.add(new RowValues("Issuedby", "Issued By", "N"));
        return result;
    }

    @Override
    public String getServletInfo() {
        return "Sales_JournalView_Query";
    }

}
