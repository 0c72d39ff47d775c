/*
 * Serves invoice line items as a tabular data query by overriding the hooks of
 * app.query.DataQueryServlet. handleAction swaps in a fixed report type, file name and title,
 * checks module access and then delegates to the superclass. getCoreSql builds a filtered item
 * query from the session's location and user restrictions, and getFields lists the output columns,
 * each with a heading and a type code.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.error.RowValues;
import app.session.SessionSettings;
import app.web2.SqlQueries;
import app.web2.AppHelper;
import app.web2.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(name = "Sales_InvoiceViewItems_Query", urlPatterns = {"/Sales_InvoiceViewItems_Query", "/Sales_InvoiceViewItems_Query.jsp"})
public class InvoiceItemsQueryServlet extends app.query.DataQueryServlet {

    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings session, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        // The incoming dataSourceId, modulePath and pageTitle arguments are not used; the
        // superclass call passes report type 6, this fixed file name and this title in their
        // place.
        int reportType = 6;
        String reportFileName = "Sales_InvoiceViewItems_Query";
        String reportTitle = "Rendered " + session.getServiceLabel();
        // The module check sits before the delegated call, so it runs for every action routed
        // through this servlet.
        AppHelper.checkModuleAccess(request, session, db, "13", true);
        
        return super.handleAction(request, response, output, db, session, reportType, reportFileName, reportTitle, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings session, String sourceTable) {
        // The location chosen in the request becomes LocationID, while the session's allowed list
        // is added separately as LocationIDs, so both keys can be present at once.
        String location = AppHelper.locationFilter(request, session, db);
        Map searchParams = new HashMap();

        if (WebUtils.isNotBlank(location)) {
            searchParams.put("LocationID", location);
        }

        if (WebUtils.isNotBlank(session.allowedLocations)) {
            searchParams.put("LocationIDs", session.allowedLocations);
        }

        // Without permission 244 the query is narrowed to rows whose UserID is the current user.
        if (!session.isAccessAllowed(244)) {
            searchParams.put("UserID", session.getUserId() + "");
        }
        searchParams.put("orderby", "1");
        // The helper's text is appended directly after "SELECT ", so it must start with the column
        // list.
        return "SELECT " + SqlQueries.serviceItemsQuery(false, false, searchParams, session);

    }

    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings session, String sourceTable) {
        // Each RowValues holds a result column name, a display heading and a type code; headings
        // built from session labels follow the configured terms for customer, service, location
        // and category.
        List<RowValues> fields = new ArrayList();
        fields.add(new RowValues("ID", "ID", "N"));
        fields.add(new RowValues("InvoiceID", "InvoiceID", "N"));
        fields.add(new RowValues("ServiceID", session.getServiceLabel() + " ID", "N"));
        fields.add(new RowValues("Supplied", "Rendered", "B"));
        fields.add(new RowValues("DateTime", "Value Date", "D"));
        fields.add(new RowValues("DateTimeWritten", "Date Written", "D"));
        // The written timestamp appears a second time, under a column name with a trailing
        // underscore and type DT, to give a separate Time Written column.
        fields.add(new RowValues("DateTimeWritten_", "Time Written", "DT"));
        fields.add(new RowValues("CustomerID", session.getCustomerLabel() + " ID", "N"));
         fields.add(new RowValues("CustomerName", session.getCustomerLabel() + " Name", "T"));
        fields.add(new RowValues("Service", session.getServiceLabel(), "T"));
        fields.add(new RowValues("Note", "Note", "T"));
        fields.add(new RowValues("Qty", "Qty", "NS"));
        fields.add(new RowValues("UnitPriceA", "Unit Price", "NF"));
        fields.add(new RowValues("ItemDiscount", "Discount", "NF"));
        fields.add(new RowValues("UnitPriceE", "Unit Sold Price", "NF"));
        fields.add(new RowValues("Amount", "Amount", "NS"));
        fields.add(new RowValues("Currency", "Currency", "T"));
        fields.add(new RowValues("Paid", "Paid", "B"));
        fields.add(new RowValues("LocationID", session.getOfficeLocationLabel() + " ID", "N"));
        
        fields.add(new RowValues("UserID", "Wriiten By", "N"));
        fields.add(new RowValues("CategoryID", session.getItemCategoryLabel() + "-ID", "N"));
        return fields;
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItems_Query";
    }
}
