/*
 * Defines a data-query page of sold product items on top of DataQueryServlet. handleAction checks
 * module access, then hands the request to the base class with a fixed section, script id and
 * title. The base class can then call getCoreSql for the filtered item query and getFields for the
 * column definitions. The location, allowed-location and user filters mirror those of the location
 * report, with simpler handling of a chosen location.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(name = "Sales_InvoiceViewItems_Pro_Query", urlPatterns = {"/Sales_InvoiceViewItems_Pro_Query",
    "/Sales_InvoiceViewItems_Pro_Query.jsp"})
public class SalesInvoiceViewItemsProQuery extends DataQueryServlet {

    @Override
    public String handleAction(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder output,
        final DbConnector db, final SessionSettings session, int dataSourceId, String modulePath, String pageTitle, String scriptName,
        String sourceTable) {
        // These fixed values replace the dataSourceId, modulePath and pageTitle arguments in the
        // call to the base class.
        int SectionID = 7;
        final String scriptIDName = "Sales_InvoiceViewItems_Pro_Query";
        String title = " Sold Products ";
        // Module access is checked before delegating, so the base class runs only after this
        // check.
        AppHelper.checkModuleAccess(request, session, db, "13", true);
        return super.
            handleAction(request, response, output, db, session, SectionID, scriptIDName, title, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest req, StringBuilder output, DbConnector db, SessionSettings session,
        final String sourceTable) {
        String location = AppHelper.locationFilter(req, session, db);
        final Map queryOptions = new HashMap();
        // No comma test is made here. Whatever the location filter returns is passed as
        // LocationID, even a list.
        if (WebUtils.isNotBlank(location)) {
            queryOptions.put("LocationID", location);
        }

        // Unlike the location report, LocationIDs is always set to the allowed set when that set
        // is non-blank. This happens alongside any chosen LocationID.
        if (WebUtils.isNotBlank(session.allowedLocations)) {
            queryOptions.put("LocationIDs", session.allowedLocations);
        }
        // Without permission 244, rows are limited to the current user's items.
        if (!session.isAccessAllowed(244)) {
            queryOptions.put("UserID", session.getUserId() + "");
        }
        queryOptions.put("orderby", "1");
        // The builder supplies everything after SELECT, and the two false flags are passed as they
        // are.
        String sql = "SELECT " + DefaultReport.buildProductItemsQuery(false, false, queryOptions, session);
        return sql;
    }

    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings session, String sourceTable) {
        // Each entry gives a result column name, its display label and a type code. Some labels
        // come from session settings.
        List<RowValues> optionList = new ArrayList<>();
        optionList.add(new RowValues("ID", "ID", "N"));
        optionList.add(new RowValues("InvoiceID", "InvoiceID", "N"));
        optionList.add(new RowValues("ProductID", session.getProductLabel() + " ID", "N"));
        optionList.add(new RowValues("StockID", "StockID", "N"));
        optionList.add(new RowValues("WareHouse", session.getWareHouseLabel(), "T"));
        optionList.add(new RowValues("Supplied", "Rendered", "B"));
        optionList.add(new RowValues("DateTime", "Value Date", "D"));
        optionList.add(new RowValues("DateTimeWritten", "Date Written", "D"));
        optionList.add(new RowValues("DateTimeWritten_", "Time Written", "DT"));
        optionList.add(new RowValues("CustomerID", session.getCustomerLabel() + " ID", "N"));
        optionList.add(new RowValues("CustomerName", session.getCustomerLabel() + " Name", "T"));
        optionList.add(new RowValues("Product", session.getProductLabel(), "T"));
        optionList.add(new RowValues("Note", "Note", "T"));
        optionList.add(new RowValues("Qty", "Qty", "NS"));
        optionList.add(new RowValues("Measure", "Measure", "T"));
        optionList.add(new RowValues("UnitPriceA", "Unit Price", "NF"));
        optionList.add(new RowValues("UnitPriceE", "Unit Sold Price", "NF"));
        optionList.add(new RowValues("ItemDiscount", "Discount", "NF"));
        optionList.add(new RowValues("Amount", "Amount", "NS"));
        // The cost and profit columns are offered only with permission 105. Without it, these
        // three entries are absent from the list.
        if (session.isAccessAllowed(105)) {
            // profit & cost info has Access
            optionList.add(new RowValues("UnitCostPrice", "Unit CostPrice", "NF"));
            optionList.add(new RowValues("UnitProfit", "Unit Profit", "NF"));
            optionList.add(new RowValues("TotalProfit", "Total Profit", "NS"));
        }
        optionList.add(new RowValues("Currency", "Currency", "T"));
        optionList.add(new RowValues("Paid", "Paid", "B"));
        optionList.add(new RowValues("CategoryID", "CategoryID", "N"));
        optionList.add(new RowValues("Category", "Category", "T"));
        optionList.add(new RowValues("ClassID", "ClassID", "N"));
        optionList.add(new RowValues("Class", "Class", "T"));
        optionList.add(new RowValues("LocationID", session.getOfficeLocationLabel() + " ID", "N"));
        optionList.add(new RowValues("UserID", "Wriiten By", "N"));
        return optionList;
    }

    @Override
    public String getServletInfo() {
        // Returns the same name used in the servlet mapping.
        return "Sales_InvoiceViewItems_Pro_Query";
    }

}
