/*
 * Defines the CSV import that creates gift vouchers: each imported row supplies a voucher code and
 * an opening balance for the `gift_voucher` table. dispatchAction stores the target table and
 * description in the session, checks module access, and then hands control to the CsvDataImport
 * base. acceptRow rejects any row whose code already exists. For each inserted voucher,
 * onRowInserted passes the amount to BankedCashRegServlet through request attributes so it records
 * a bank lodgement. It then writes the voucher's first ledger entry, which references the new
 * lodgement id.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.finance.BankedCashRegServlet;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.CapturingResponse;
import app.web2.CsvDataImport;
import app.web2.ImportColumn;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.util.ArrayList;

import static app.web2.AppHelper.*;

/**
 * Uploads up to 2 MB are held in memory before the container spills them to disk; a single file is
 * capped at 10 MB and a whole request at 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2,    // 2 MB 
        maxFileSize = 1024L * 1024 * 10,      // 10 MB 
        maxRequestSize = 1024L * 1024 * 50)   // 50 MB     
@WebServlet(name = "GiftVoucher_Create_Import", urlPatterns = {"/GiftVoucher_Create_Import", "/GiftVoucher_Create_Import.jsp"})
public class GiftVoucherImportServlet extends CsvDataImport {

    @Override
    public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder strb, final DbConnector db, SessionSettings sessInfo) {
        // Both settings are written to sessInfo before super.dispatchAction runs, and that method
        // receives the same sessInfo object.
        sessInfo.putStringSetting("db_import_targettable", "`gift_voucher`");
        sessInfo.putStringSetting("db_import_desc", "Gift Voucher");
        // The access check runs before any import work is delegated to the base class.
        checkModuleAccess(request, sessInfo, db, "272", true);
        super.dispatchAction(request, response, strb, db, sessInfo);
    }

    @Override
    public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings sessInfo) {
        // The names "Code" and "Balance" are also the request parameter names that acceptRow and
        // onRowInserted read to find which source column was mapped to each field.
        ArrayList<ImportColumn> columns = new ArrayList<>();
        columns.add(new ImportColumn(this, "Code", "Gift Voucher Code", "Text", "20", true));
        columns.add(new ImportColumn(this, "Balance", "Amount on Voucher", "Number", true));
        return columns;
    }

    @Override
    public void renderMapFooterHook(HttpServletRequest request, StringBuilder strb, DbConnector db1, SessionSettings sessInfo, int rowCount, String[] headers) {
        String base_url = getScriptName(request);
        appendHtml(strb, "<div class='clearfix'><hr/></div>");
        hiddenFormFields(strb, base_url, sessInfo);
        // The picker posts the chosen account as BankAccID; the extra hint string is passed
        // through unchanged.
        writePopupPicker(strb, sessInfo, "bankaccountpicker", "BankAccID", translate(sessInfo, "Bank Account Money was Paid into"), new String[]{"popupextrahint", base_url + "j37:d1"});
        AccountingReport.writeAccountPicker(strb, sessInfo, db1, base_url, 37);
        appendHtml(strb, "<div class='clearfix'><hr/></div>");
    }

    @Override
    public boolean acceptRow(HttpServletRequest request, DbConnector db, SessionSettings sessInfo, app.db.ResultSetWrapper dbrs) {
        // Only existence matters, so one row is enough. The code read from the mapped column is
        // escaped before it is embedded in the SQL.
        String query = "select `SN` from `gift_voucher` where `Code`='" + escapeSql(dbrs.getString(requestParam(request, "Code"))) + "' limit 1";
        ResultSetWrapper in1 = db.query(query);
        // A code that is already stored makes the row rejected; an unseen code lets it through.
        if (in1.next()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    @SneakyThrows
    public void onRowInserted(HttpServletRequest request, DbConnector db, SessionSettings sessInfo, int newID, app.db.ResultSetWrapper dbrs) {
        // The raw text of the mapped Balance column is reused unchanged as the lodgement amount
        // and as both ledger amounts.
        String amount = dbrs.getString(requestParam(request, "Balance"));

        // These attributes are the input handed to the dispatched bank-lodgement servlet. For
        // newID 42, RefNo and Depositor both become "GiftVoucher: 42".
        request.setAttribute("Amount", amount);
        request.setAttribute("DateDeposited", currentDate());
        request.setAttribute("RefNo", "GiftVoucher: " + newID);
        request.setAttribute("BankBranch", "N/A");
        request.setAttribute("Depositor", "GiftVoucher: " + newID);
        request.setAttribute("FundSource", "1");
        request.setAttribute("TransactionCommit", false);
        // The dispatch writes to this separate CapturingResponse rather than to the import's own
        // response.
        CapturingResponse capturingResponse = new CapturingResponse();
        dispatchQuietly(request, capturingResponse, db, sessInfo, "/Fin_BankedCashReg.jsp", BankedCashRegServlet.class);
        // The dispatched servlet reports its outcome through request attributes, so success is
        // read back from the same request object.
        boolean TransactionSuccess = isTrueAttribute(request.getAttribute("TransactionSuccess"));
        if (!TransactionSuccess) {
            // Throwing here stops the current row's processing before any ledger entry is written.
            // The message appends the session footer buffer, which may carry the lodgement's own
            // error text.
            throw new ConnectionException(translate(sessInfo, "Transfered execution for Bank-Lodgement failed -- " + sessInfo.getFooterBuffer()));
        }
        // This is only reached after a successful lodgement; a missing NewBLodgementID attribute
        // would make toString throw.
        String newBanKLodgeID = request.getAttribute("NewBLodgementID").toString();
        // The opening ledger entry has Type 1, which the ledger page labels "Fund-Added via
        // BankLodgement". Amount and CBalance are both the imported amount, so the voucher's first
        // running balance equals its deposit.
        db.executeUpdate("INSERT INTO `gift_voucher_ledger` set `STN`=NULL "
                + ",`GV_SN`= '" + newID + "'"
                + ",`Amount`= '" + escapeSql(amount) + "'"
                + ",`CBalance`= '" + escapeSql(amount) + "'"
                + ",`Type`= 1"
                + ",`RefID`= '" + newBanKLodgeID + "'"
                + ",`UserID`= '" + sessInfo.getUserId() + "'"
        );
    }
}
