/*
 * Lists the recorded service participants through the shared query framework. handleAction checks
 * module access and then hands the framework a fixed data source, key and title. getCoreSql builds
 * the location-filtered select. getFields describes each column with its key, label and type code.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(name = "Sales_ServiceParticipantsView_Query", urlPatterns = {"/Sales_ServiceParticipantsView_Query", "/Sales_ServiceParticipantsView_Query.jsp"})
public class ServiceParticipantsViewQuery extends DataQueryServlet {

    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings sett, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        // Saved queries of this list are stored under data source 20.
        final int DATASOURCEID = 20;
        // The key is the same as the servlet name and getServletInfo's return value.
        final String KEYNAME = "Sales_ServiceParticipantsView_Query";
        final String REPORTTITLE = "Rendered "+sett.getServiceLabel()+" Participants";        
        // Access to module 40 is checked before any query work is delegated.
        AppHelper.checkModuleAccess(request, sett, db, "40", true);
        return super.handleAction(request, response, output, db, sett, DATASOURCEID, KEYNAME, REPORTTITLE, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, final SessionSettings sett, String sourceTable) {
        // The location filter is only added when it is not blank; otherwise the query is not
        // limited to one location.
        String location = AppHelper.locationFilter(request, sett, db);
        Map ps = new HashMap();
        if (AppHelper.isNotBlank(location)) {
            ps.put("LocationID", location);
        }
        // The set of allowed locations is passed as a separate filter when the session has one.
        if (AppHelper.isNotBlank(sett.allowedLocations)) {
            ps.put("LocationIDs", sett.allowedLocations);
        }
        ps.put("orderby", "1");
        // The builder's text is prefixed with SELECT, so it must begin with a column list.
        return "SELECT " + DefaultReport.buildServiceParticipantsQuery(sett.getSettingOrZero("InvoiceRevertionLimit"), false, ps, sett);
    }

    @Override
    public List<RowValues> getFields(final DbConnector db, final SessionSettings sett, final String sourceTable) {
        // The labels take the session's staff, service, customer and location wording, and the
        // keys are column names from the core query.
        List<RowValues> flds = new ArrayList<>();
        flds.add(new RowValues("ParticipationID", "Record ID", "N"));
        flds.add(new RowValues("ParticipantID", sett.getStaffLabel()+" ID", "N"));
        flds.add(new RowValues("StaffName", sett.getStaffLabel()+" Name", "T"));
        flds.add(new RowValues("Participants", "Participants", "N"));

        flds.add(new RowValues("DateTime", "Value Date", "D"));
        flds.add(new RowValues("DateTimeWritten", "Date Time Written", "D"));
        flds.add(new RowValues("InvoiceID", "InvoiceID", "N"));
        flds.add(new RowValues("Supplied", "Rendered", "B"));
        flds.add(new RowValues("ServiceID", sett.getServiceLabel()+" ID", "N"));
        flds.add(new RowValues("Service", sett.getServiceLabel(), "T"));
        flds.add(new RowValues("Note", "Note", "T"));

        flds.add(new RowValues("Qty", "Qty", "NS"));
        flds.add(new RowValues("UnitPriceE", "Unit Sold Price", "NF"));
        flds.add(new RowValues("Allocation", "Allocation", "NS"));
        flds.add(new RowValues("Amount", "Amount", "NS"));
        flds.add(new RowValues("Currency", "Currency", "T"));
        flds.add(new RowValues("Paid", "Paid", "B"));
        flds.add(new RowValues("CustomerID", sett.getCustomerLabel()+" ID", "N"));
        flds.add(new RowValues("CustomerName", sett.getCustomerLabel()+" Name", "T"));
        flds.add(new RowValues("LocationID", sett.getOfficeLocationLabel()+" ID", "N"));
        return flds;
    }

    @Override
    public String getServletInfo() {
        return "Sales_ServiceParticipantsView_Query";
    }

}
