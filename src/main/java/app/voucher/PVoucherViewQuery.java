/*
 * Serves the payment-voucher list query through the inherited data-query flow. handleAction checks
 * access to module 158. It then calls the inherited handler, with fixed permission, URL and
 * permission-name values in place of the incoming data source id, module path and title.
 * getCoreSql builds the same location filters as the breakdown page, adds an orderby filter and
 * prefixes the report query with SELECT. getFields lists the result columns with their labels and
 * type codes.
 */
package app.voucher;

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

@WebServlet(name = "PVoucher_View_Query", urlPatterns = {"/PVoucher_View_Query", "/PVoucher_View_Query.jsp"})
public class PVoucherViewQuery extends DataQueryServlet {

    @Override
    public String handleAction(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder output, final DbConnector oConnect, final SessionSettings settings, final int dataSourceId, final String modulePath, final String pageTitle, final String scriptName, final String sourceTable) {
        // These three values take the place of dataSourceId, modulePath and pageTitle in the call
        // below; the incoming values are not passed on.
        final int permission = 28;
        final String entityURL = "PVoucher_View_Query";
        final String permissionName = "View Payment Vouchers";
        // The module check runs before the call to the inherited handler.
        AppHelper.checkModuleAccess(request, settings, oConnect, "158", true);
        return super.handleAction(request, response, output, oConnect, settings, permission, entityURL, permissionName, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(final HttpServletRequest request, final StringBuilder output, final DbConnector oConnect, final SessionSettings settings, final String sourceTable) {
        final String location = AppHelper.locationFilter(request, settings, oConnect);
        final Map<String, String> extraFilters = new HashMap<>();
        // A single request location is sent under the singular key; a comma list is sent under
        // LocationIDs, as on the breakdown page. A picked comma list stands when all its locations
        // are allowed; else the allowed list takes the LocationIDs key.
        if (AppHelper.hasText(location)) {
            // A request value of "3,5" goes under LocationIDs, and "3" goes under LocationID.
            extraFilters.put(location.contains(",") ? "LocationIDs" : "LocationID", location);
        }
        // With allowed "1,2" and a picked "2", LocationIDs "1,2" is added next to LocationID "2".
        if (AppHelper.hasText(settings.allowedLocations) && !(extraFilters.containsKey("LocationIDs") && AppHelper.allInCsv(location, settings.allowedLocations))) {
            extraFilters.put("LocationIDs", settings.allowedLocations);
        }
        // Sets the orderby filter, whereas the breakdown page uses the unordered query.
        extraFilters.put("orderby", "1");
        // The report builder supplies everything after SELECT, so only the keyword is prefixed
        // here.
        return "SELECT " + DefaultReport.pvoucherQuery(settings.getSettingOrZero("ExpenseEditLimit"), extraFilters);
    }

    @Override
    public List<RowValues> getFields(final DbConnector oConnect, final SessionSettings settings, final String sourceTable) {
        final List<RowValues> fields = new ArrayList<>();

        fields.add(new RowValues("ID", "ID", "N"));
        fields.add(new RowValues("Date", "Value Date", "D"));
        fields.add(new RowValues("DateRegistered", "Date Written", "D"));
        fields.add(new RowValues("DateRegistered_", "Time Written", "DT"));
        fields.add(new RowValues("Currency", "Currency", "T"));
        fields.add(new RowValues("Amount", "Amount", "NS"));
        // The supplier and customer labels come from session settings, and the customer id column
        // name is read from settings too.
        fields.add(new RowValues("SupplierID", settings.getSupplierLabel() + "-ID", "N"));
        fields.add(new RowValues(settings.getPickerIdColumn(), settings.getCustomerLabel() + "-ID", "N"));
        fields.add(new RowValues("Mode", "Mode", "N"));
        fields.add(new RowValues("PaymentMadeBy", "PaymentMadeBy", "T"));
        fields.add(new RowValues("Receiver", "Receiver", "T"));
        fields.add(new RowValues("Purpose", "Purpose", "T"));
        fields.add(new RowValues("CategoryID", "CategoryID", "N"));
        fields.add(new RowValues("Category", "Category", "T"));
        fields.add(new RowValues("SubCategoryID", "SubCategoryID", "N"));
        fields.add(new RowValues("SubCategory", "SubCategory", "T"));
        fields.add(new RowValues("BankAccID", "BankAccount-ID", "N"));
        fields.add(new RowValues("BankInfo", "Bank Info", "T"));
        fields.add(new RowValues("Approved", "Approved", "B"));
        fields.add(new RowValues("ApprovedBy", "Approved By", "N"));
        fields.add(new RowValues("DateApproved", "Date Approved", "DT"));
        fields.add(new RowValues("Comment", "Comment", "T"));
        // The location label has "ID" appended directly, so a label "Branch" shows as "BranchID".
        fields.add(new RowValues("LocationID", settings.getOfficeLocationLabel() + "ID", "N"));
        fields.add(new RowValues("UserID", "Reg By", "N"));

        return fields;
    }

    @Override
    public String getServletInfo() {
        return "PVoucher_View_Query";
    }

}
