/*
 * Sets up a CSV import of staff records. Before handing the request to the base import flow, it
 * stores the main and detail target tables and a description in the session settings, then runs
 * the module access check for "172". The importable columns are a fixed set of staff fields
 * followed by custom fields read from `staff_cust_fields`. Mapped columns are imported through the
 * detail-table variant of the import.
 */
package app.admin;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.CsvDataImport;
import app.web2.ImportColumn;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;

@WebServlet(name = "Admin_StaffCreate_Import", urlPatterns = {"/Admin_StaffCreate_Import",
        "/Admin_StaffCreate_Import.jsp"})
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50) // 50MB
public class StaffImportServlet extends CsvDataImport {

    @Override
    public void dispatchAction(HttpServletRequest req, HttpServletResponse resp, StringBuilder sbBody, DbConnector con, SessionSettings settings) {

        // These keys are written before `super.dispatchAction` runs, so any later step that reads
        // them sees the staff tables rather than those of another import.
        settings.putStringSetting("db_import_targettable", "`staff`");
        settings.putStringSetting("db_import_targettable2", "`staff_cust`");
        settings.putStringSetting("db_import_desc", settings.getStaffLabel());
        // The access check runs after the settings are stored and before the base dispatch begins.
        AppHelper.checkModuleAccess(req, settings, con, "172", true);
        super.dispatchAction(req, resp, sbBody, con, settings);
    }

    @Override
    public void importMappedColumns(HttpServletRequest req, HttpServletResponse resp, StringBuilder sbBody, DbConnector con, SessionSettings settings) {
        // Staff rows are split across the main and detail tables named in `dispatchAction`, so the
        // detail-table variant of the import is used instead of a single-table one.
        importWithDetailTable(req, resp, sbBody, con, settings);

    }

    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector con, SessionSettings settings) {
        // The fixed columns come first and the custom fields are appended after them. With two
        // custom fields and `appkeylevel` 0, the list holds 24 fixed columns followed by those 2.
        ArrayList<ImportColumn> arrayList = getAllColumns(con, settings);
        getExtraColumns(con, settings).forEach((item) -> {
            arrayList.add(item);
        });
        return arrayList;
    }

    @Override
    public ArrayList<ImportColumn> getExtraColumns(DbConnector con, SessionSettings settings) {
        ArrayList<ImportColumn> arrayList = new ArrayList<>();
        // Ordering by `DataType` groups the custom columns by type, not by name. Each row's
        // `FieldName` serves as both the column name and its label.
        ResultSetWrapper dw = con.query("SELECT `FieldName`,`DataType` FROM `staff_cust_fields`   order by `DataType` asc");
        String datatype;
        while (dw.next()) {
            datatype = dw.getString("DataType");
            // A type of VARCHAR, in any letter case, is shown as "Text" to match the fixed
            // columns' type labels. Every other type is passed through as stored.
            if (datatype.equalsIgnoreCase("VARCHAR")) {
                datatype = "Text";

            }
            arrayList.add(new ImportColumn(this, dw.getString("FieldName"), dw.getString("FieldName"), datatype));
        }//end while
        return arrayList;
    }

    @Override
    public ArrayList<ImportColumn> getAllColumns(DbConnector con, SessionSettings settings) {
        ArrayList<ImportColumn> arrayList = new ArrayList<>();
        // The type strings double as format hints shown to the user, for example
        // "Date(YYYY-MM-DD)" or "Text(M or F)".
        arrayList.add(new ImportColumn(this, "LocationID", settings.getOfficeLocationLabel(), "Number", true));
        arrayList.add(new ImportColumn(this, "DeptID", settings.getDepartmentLabel(), "Number", true));
        arrayList.add(new ImportColumn(this, "Level", "Grade/Level", "Number", true));
        arrayList.add(new ImportColumn(this, "Designation", "Designation", "Text"));
        arrayList.add(new ImportColumn(this, "Title", "Title", "Text"));
        arrayList.add(new ImportColumn(this, "FirstName", "First Name", "Text", true));
        arrayList.add(new ImportColumn(this, "MiddleName", "Middle Name", "Text"));
        arrayList.add(new ImportColumn(this, "LastName", "Last Name", "Text", true));
        arrayList.add(new ImportColumn(this, "Sex", "Sex/Gender", "Text(M or F)"));
        arrayList.add(new ImportColumn(this, "DateOfBirth", "Date Of Birth", "Date(YYYY-MM-DD)"));

        arrayList.add(new ImportColumn(this, "Address", "Address", "Text", true));
        arrayList.add(new ImportColumn(this, "MobileNumber", "Mobile Number", "Text"));
        arrayList.add(new ImportColumn(this, "ExMail", "Email Address", "Text"));
        arrayList.add(new ImportColumn(this, "DateTime", "Date Registered", "Date(YYYY-MM-DD)"));
        arrayList.add(new ImportColumn(this, "RegisteredBy", "Registered By", "Number"));
        arrayList.add(new ImportColumn(this, "EmployeeID", "Employee ID", "Text"));
        arrayList.add(new ImportColumn(this, "DateEmployed", "Date Employed", "Date(YYYY-MM-DD)"));
        // Only when `appkeylevel` is 0 are the seven salary and bank columns added. Any other
        // value leaves the 17 columns listed above.
        if (settings.appProperties.getIntValue("appkeylevel") == 0) {
            arrayList.add(new ImportColumn(this, "GrossAnnualSalary", "Gross Annual Salary", "Number"));
            arrayList.add(new ImportColumn(this, "BasicSalary", "Basic Salary", "Number"));

            arrayList.add(new ImportColumn(this, "BankName", "Bank Name", "Text"));
            arrayList.add(new ImportColumn(this, "BankAccount", "Bank Account", "Text"));
            arrayList.add(new ImportColumn(this, "SortCode", "Sort Code", "Text"));
            arrayList.add(new ImportColumn(this, "PFA", "PFA", "Text"));
            arrayList.add(new ImportColumn(this, "PSA", "PSA", "Text"));
        }
        return arrayList;
    }

}
