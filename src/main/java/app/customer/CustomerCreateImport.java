/*
 * Imports customer records from an uploaded CSV into the customers table and its companion
 * custom-field table, building on the generic CSV import flow of the base class. dispatchAction
 * records the target tables and label in the session settings, checks module access, then hands
 * control to the base class. The columns offered for mapping are a fixed list of standard fields
 * followed by custom fields read from the database. After each row is inserted, a nonzero current
 * balance is set back to zero and posted again as an opening-balance journal entry through the
 * sales journal servlet.
 */
package app.customer;

import app.sales.SalesJournalWriteServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.CapturingResponse;
import app.web2.CsvDataImport;
import app.web2.ImportColumn;
import app.web2.ParameterRequestWrapper;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50)
@WebServlet(name = "Cust_Create_Import", urlPatterns = { "/Cust_Create_Import", "/Cust_Create_Import.jsp" })
public class CustomerCreateImport extends CsvDataImport {

    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnector conn, SessionSettings settings) {
        // The target tables and description are written into the settings before
        // super.dispatchAction runs, so the base import flow runs with these values.
        settings.putStringSetting("db_import_targettable", "`customers`");
        settings.putStringSetting("db_import_targettable2", "`customers_cust`");
        settings.putStringSetting("db_import_desc", settings.getCustomerLabel());

        // Access to module "3" is checked before any import work is handed to the base class.
        AppHelper.checkModuleAccess(request, settings, conn, "3", true);
        super.dispatchAction(request, response, out, conn, settings);
    }

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnector conn, SessionSettings settings) {
        importWithDetailTable(request, response, out, conn, settings);
    }

    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector conn, SessionSettings settings) {
        // Standard columns come first and custom fields are appended after them, so custom fields
        // always follow the fixed ones in the mapping list.
        ArrayList<ImportColumn> columns = getAllColumns(conn, settings);
        getExtraColumns(conn, settings).forEach(action -> columns.add(action));
        return columns;
    }

    @Override
    public ArrayList<ImportColumn> getExtraColumns(DbConnector conn, SessionSettings settings) {
        ArrayList<ImportColumn> columns = new ArrayList<>();
        // Custom fields are ordered by data type, not by name, and each field name is used as both
        // the column key and its display label.
        ResultSetWrapper rs = conn.query("SELECT `FieldName`,`DataType` FROM `customers_cust_fields`   order by `DataType` asc");
        while (rs.next()) {
            String datatype = rs.getString("DataType");
            // Only VARCHAR is renamed to "Text" to match the standard columns' type text; any
            // other type, such as "INT", is shown unchanged.
            if (datatype.equalsIgnoreCase("VARCHAR")) {
                datatype = "Text";
            }
            columns.add(new ImportColumn(this, rs.getString("FieldName"), rs.getString("FieldName"), datatype));
        }
        return columns;
    }

    @Override
    public ArrayList<ImportColumn> getAllColumns(DbConnector conn, SessionSettings settings) {
        ArrayList<ImportColumn> columns = new ArrayList<>();
        columns.add(new ImportColumn(this, "Title", "Title", "Text", "20"));
        columns.add(new ImportColumn(this, "Sex", "Sex/Gender", "Text( M or F)"));
        columns.add(new ImportColumn(this, "FirstName", "FirstName", "Text", "20", true));
        columns.add(new ImportColumn(this, "MiddleName", "MiddleName", "Text", "20"));
        columns.add(new ImportColumn(this, "LastName", "LastName", "Text", "20", true));
        columns.add(new ImportColumn(this, "CompanyName", settings.getCompanyNameLabel(), "Text", "150", true));
        columns.add(new ImportColumn(this, "Address", "Address", "Text", "200", true));
        columns.add(new ImportColumn(this, "State_Region", "State/Region", "Text", "20"));
        columns.add(new ImportColumn(this, "Country", "Country", "Text", "4"));
        columns.add(new ImportColumn(this, "MobileNumber", "Mobile Number", "Text", "20", true));
        columns.add(new ImportColumn(this, "PhoneNumber", "Phone Number", "Text", "20"));
        columns.add(new ImportColumn(this, "Email", "Email Address", "Text", "40"));
        columns.add(new ImportColumn(this, "Website", settings.getWebsiteLabel(), "Text", "40"));
        columns.add(new ImportColumn(this, "CreditLimit", "CreditLimit", "Number"));
        columns.add(new ImportColumn(this, "CurrentBal", "Current Balance", "Number"));
        // The points balance column is offered only when PointAccuSystem is exactly 1; any other
        // value leaves it out.
        if (settings.getSettingInt("PointAccuSystem") == 1) {
            columns.add(new ImportColumn(this, "PointBal", "Points Balance", "Number"));
        }
        columns.add(new ImportColumn(this, "DateReg", "Date Registered", "Date(YYYY-MM-DD)"));
        columns.add(new ImportColumn(this, "DateOfBirth", "Date Of Birth", "Date(YYYY-MM-DD)"));
        columns.add(new ImportColumn(this, "UserID", "Registerd By", "Number"));
        columns.add(new ImportColumn(this, "LocationID", settings.getOfficeLocationLabel() + "-ID", "Number"));
        return columns;
    }

    @Override
    public void onRowInserted(HttpServletRequest request, DbConnector conn, SessionSettings settings, int rowID, ResultSetWrapper rs) {
        // The request parameter "CurrentBal" holds the name of the CSV column mapped to the
        // balance, and that name is used to read the row's value; a zero balance posts nothing.
        double opening = WebUtils.parseDoubleSafe(rs.getString(WebUtils.getRequestValue(request, "CurrentBal")));
        if (opening == 0) {
            return;
        }
        // The imported balance is zeroed so the amount enters the account only through the journal
        // entry posted below.
        conn.executeUpdate("update `customers` set `CurrentBal`=0  where  `ID`='" + rowID + "'");// reset opening balance
        int journalType = 0;
        // The sign selects the journal type and the amount is always posted as positive: 500 gives
        // Type 1 with Amount 500, and -250 gives Type 0 with Amount 250.
        if (opening > 0) {
            journalType = 1;
        } else {
            opening *= -1;
        }
        // post the opening balance as a journal entry
        ParameterRequestWrapper prw = new ParameterRequestWrapper(request, null);
        // These attributes act as the input parameters of the journal servlet for this single
        // customer and amount.
        prw.setAttribute("TransactionCommit", false);
        prw.setAttribute("rpMode", 4);
        prw.setAttribute("directjounaltentry", "1");
        prw.setAttribute("CustomerID", rowID);
        prw.setAttribute("Amount", opening);
        prw.setAttribute("Currency", settings.getCurrency());
        prw.setAttribute("Remarks", "Opening Balance");
        prw.setAttribute("Type", journalType);
        prw.setAttribute("PatchSeconds", "true");
        prw.setAttribute("Date", WebUtils.nowDateString());
        // A fresh CapturingResponse is passed instead of the real response, so the journal
        // servlet's output is not written to this import's page.
        dispatchQuietly(prw, new CapturingResponse(), conn, settings, "/Sales_JournalWrite.jsp", SalesJournalWriteServlet.class);
        // Only TransactionCommit is removed after the dispatch; the other attributes set above are
        // left in place.
        prw.removeAttribute("TransactionCommit");
    }
}
