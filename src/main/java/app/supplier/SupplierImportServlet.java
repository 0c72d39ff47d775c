/*
 * Imports suppliers from uploaded CSV files on top of the CsvDataImport base class. dispatchAction
 * stores the target tables and a description in session settings, checks module access and then
 * hands over to the base class. The importable columns are a fixed supplier list followed by the
 * custom fields listed in `suppliers_cust_fields`, and rows are written through
 * importWithDetailTable. After each row is inserted, a nonzero opening balance is reset to zero on
 * the supplier and posted again as a journal entry through an internal dispatch to
 * Supp_JournalWrite.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.CapturingResponse;
import app.web2.CsvDataImport;
import app.web2.ImportColumn;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

/**
 * Uploads are buffered in memory up to 2 MiB, with a limit of 10 MiB per file and 50 MiB per
 * request.
 */
@MultipartConfig(fileSizeThreshold = 2097152, maxFileSize = 10485760L, maxRequestSize = 52428800L)
@WebServlet(name = "Supp_Create_Import", urlPatterns = {"/Supp_Create_Import", "/Supp_Create_Import.jsp"})
public class SupplierImportServlet extends CsvDataImport {

    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder buffer, DbConnector db, SessionSettings session) {
        // These settings are written before delegating, so they are in place when the base class's
        // dispatch runs.
        session.putStringSetting("db_import_targettable", "`suppliers`");
        session.putStringSetting("db_import_targettable2", "`suppliers_cust`");
        session.putStringSetting("db_import_desc", session.getSupplierLabel());
        AppHelper.checkModuleAccess(request, session, db, "107", true);
        super.dispatchAction(request, response, buffer, db, session);
    }

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder buffer, DbConnector db, SessionSettings session) {

        // The import writes through importWithDetailTable, which is given the session settings
        // holding `suppliers` and `suppliers_cust` as targets.
        importWithDetailTable(request, response, buffer, db, session);

    }

    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings session) {

        // The fixed columns come first and the custom-field columns are appended after them in
        // query order.
        ArrayList<ImportColumn> all = getAllColumns(db, session);
        getExtraColumns(db, session).forEach((columnu) -> {
            all.add(columnu);
        });;
        return all;
    }

     @Override
     public ArrayList<ImportColumn> getExtraColumns(DbConnector db, SessionSettings session) {
        ArrayList<ImportColumn> extralist = new ArrayList<ImportColumn>();

        // The custom fields are ordered by DataType. A VARCHAR type is renamed "Text" to match the
        // type name used by the fixed columns, and the field name serves as both the column name
        // and its label.
        ResultSetWrapper rs = db.query("SELECT `FieldName`,`DataType` FROM `suppliers_cust_fields`   order by `DataType` asc");
        while (rs.next()) {
            String datatype = rs.getString("DataType");
            if (datatype.equalsIgnoreCase("VARCHAR")) {
                datatype = "Text";
            }
            extralist.add(new ImportColumn(this, rs.getString("FieldName"), rs.getString("FieldName"), datatype));
        }
        return extralist;
    }

    @Override
    public ArrayList<ImportColumn> getAllColumns(DbConnector db, SessionSettings session) {

        ArrayList<ImportColumn> datacolumns = new ArrayList<ImportColumn>();

        // The first three columns use the longer constructor with lengths 50, 150 and 150,
        // matching the create form's limits, and a final true argument. The other columns pass
        // only a name, a label and a type.
        datacolumns.add(new ImportColumn(this, "ContactName", "Contact Name", "Text", "50", true));
        datacolumns.add(new ImportColumn(this, "CompanyName", "Company Name", "Text", "150", true));
        datacolumns.add(new ImportColumn(this, "Address", "Address", "Text", "150", true));
        datacolumns.add(new ImportColumn(this, "State_Region", "State_Region", "Text"));
        datacolumns.add(new ImportColumn(this, "Country", "Country", "Text"));
        datacolumns.add(new ImportColumn(this, "MobileNumber", "Mobile Number", "Text"));
        datacolumns.add(new ImportColumn(this, "PhoneNumber", "Phone Number", "Text"));
        datacolumns.add(new ImportColumn(this, "Email", "Email Address", "Text"));
        datacolumns.add(new ImportColumn(this, "Website", "Website", "Text"));
        // An imported current balance is not kept as written, because onRowInserted moves a
        // nonzero value into a journal entry.
        datacolumns.add(new ImportColumn(this, "SCurrentBal", "Current Balance", "Number"));
        datacolumns.add(new ImportColumn(this, "CreditLimit", "Credit Limit", "Number"));
        datacolumns.add(new ImportColumn(this, "DateReg", "Date Registered", "Date(YYYY-MM-DD)"));
  

        return datacolumns;

    }

    @Override
    public void onRowInserted(HttpServletRequest request, DbConnector db, SessionSettings session, int rowid, ResultSetWrapper rs) {

        // The request value SCurrentBal names the mapped column, and that column is read from the
        // row and parsed with parseDoubleSafe.
        double Amount = AppHelper.parseDoubleSafe(rs.getString(AppHelper.getRequestValue(request, "SCurrentBal")));

        if (Amount != 0) {
            // The stored balance is set to zero here, so that only the journal write below sets it
            // again.
            db.executeUpdate("update `suppliers` set `SCurrentBal`=0  where  `ID`='" + rowid + "'");
            // A positive amount gives type 1, and a negative amount gives type 0 with its sign
            // removed; for example, -250 becomes type 0 with an amount of 250.
            int type = 0;
            if (Amount > 0) {
                type = 1;
            } else {
                Amount *= -1;
            }
            // The attributes mimic a journal form submitted with rpMode 4, with TransactionCommit
            // set to false and the entry dated today with the remark "Opening Balance".
            ParameterRequestWrapper subrequest = new ParameterRequestWrapper(request, null);
            subrequest.setAttribute("TransactionCommit", false);
            subrequest.setAttribute("rpMode", 4);
            subrequest.setAttribute("directjounaltentry", "1");
            subrequest.setAttribute("SupplierID", rowid);
            subrequest.setAttribute("Amount", Amount);
            subrequest.setAttribute("Currency", session.getCurrency());
            subrequest.setAttribute("Remarks", "Opening Balance");
            subrequest.setAttribute("Type", type);
            subrequest.setAttribute("PatchSeconds", "true");
            subrequest.setAttribute("Date", AppHelper.currentDateString());
            // The journal servlet writes into a CapturingResponse, so its page output is captured
            // instead of being sent to the client.
            dispatchQuietly(subrequest, new CapturingResponse(), db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
            // The TransactionCommit attribute is removed once the journal write has returned.
            subrequest.removeAttribute("TransactionCommit");
        }
    }
}
