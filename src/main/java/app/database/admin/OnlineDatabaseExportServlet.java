/*
 * Exports a client's data as one zip download, usable only by the user with id 1. A request
 * without rpMode 7 gets a form for choosing CSV, JSON or XML. With rpMode 7, renderPage puts the
 * chosen format, a full date range and other fixed parameters into one wrapped request. It then
 * calls exportPage once per view, and each call renders one view into a shared CapturingResponse
 * and saves that text as a file in a fresh timestamped folder. The folder is then zipped and
 * deleted, and the zip is streamed to the client and removed. The session's headlessMode and
 * printEnabled flags stay true during the export and are set back to false afterwards.
 */
package app.database.admin;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.ParameterRequestWrapper;

import app.rawmaterial.StockReturnOutwardView;
import app.rawmaterial.StockIntakeViewServlet;
import app.rawmaterial.StockIntakeViewBatchServlet;
import app.rawmaterial.StockTransferView;
import app.rawmaterial.StockUsageView;
import app.rawmaterial.StocksViewServlet;
import app.rawmaterial.RawMStocksViewSheetServlet;
import app.rawmaterial.RawMaterialViewServlet;
import app.rawmaterial.StockCardGeneralServlet;
import app.rawmaterial.ProdReqViewServlet;
import app.rawmaterial.StockAdjustmentViewServlet;
import app.rawmaterial.StocksBinViewServlet;

import app.sales.SalesInvoiceViewItemsProfit;
import app.sales.SoldItemsSummaryServlet;
import app.sales.InvoiceItemsSummaryServlet;
import app.sales.SalesJournalView;
import app.sales.SalesInvoiceViewServlet;
import app.sales.InvoiceItemsServlet;
import app.sales.PInvoiceViewItemsServlet;
import app.sales.PInvoiceItemsSummaryServlet;
import app.sales.InvoiceItemsSummaryServlet2;
import app.sales.SalesReceiptView;
import app.sales.ServiceParticipantsView;
import app.sales.SalesInvoiceView;
import app.sales.SalesInvoiceItemsServlet;
import app.sales.GiftVoucherViewServlet;
import app.sales.InvoiceItemsServlet2;

import app.stock.StockIntakeReturnInwardView;
import app.stock.StockTransferViewServlet;
import app.stock.StockViewServlet;
import app.stock.StocksViewSheet;
import app.stock.ProdParticipantsViewServlet;
import app.stock.StockAdjViewServlet;
import app.stock.StockBinViewServlet;
import app.stock.StockCardServlet2;
import app.stock.StockReturnOutwardViewServlet;
import app.stock.StockIntakeView;
import app.stock.StockIntakeViewBatch;
import app.stock.StockUsageViewServlet;

import app.ledger.AccountLedgerServlet;
import app.ledger.TrialBalanceServlet;
import app.ledger.AccountViewServlet;

import app.finance.BankedCashView;
import app.finance.BankAccountView;
import app.finance.BankTransferView;
import app.finance.BankWithdrawView;

import app.customer.CustView;
import app.customer.CustomerWalkinViewServlet;
import app.customer.CustomerLedgerServlet2;

import expense.PrepaymentExpenseViewServlet;
import expense.ExpenseViewServlet;

import app.mail.AchievementViewServlet;
import app.mail.SentMemosServlet;
import app.mail.ReceivedMemosServlet;

import app.admin.DeptViewServlet;
import app.admin.LevelViewServlet;
import app.admin.StaffViewServlet;

import app.servicereq.AdminServViewServlet;

import app.admin2.ActivityLogServlet;
import app.admin2.UserViewServlet;

import appraisal.AppraisalReportView;
import appraisal.AppraisalView;

import authorization.AuthorizationRequestViewServlet;

import budget.BudgetView;

import app.finance2.FixedAssetsView;

import app.loans.LoanViewServlet;

import payroll.PayRollViewScheduleItemsServlet;
import payroll.PayRollViewSchedulesServlet;
import payroll.PayRollViewSchedulesSheetServlet;

import app.pettycash.PettyCashViewAccountsServlet;
import app.pettycash.PettyCashEntryViewServlet;

import requisition.RequisitionViewServlet;

import app.hotel.HotelBookingViewServlet;
import app.hotel.HotelRoomViewServlet;
import app.hotel.RoomUsageReport;
import app.hotel.RoomTypeViewServlet;

import app.purchaseorder.PurchaseOrderView;
import app.purchaseorder.PurchaseOrderItemsServlet;

import app.category.CategoryViewServlet;
import app.category.ClassViewServlet;

import app.product.ProductViewServlet;

import servicebooking.ServiceBookingView;

import app.voucher.PVoucherView;

import R.StaffLeaveViewServlet;

import app.staffattendance.StaffAttendanceView;

import app.supplier.JournalViewServlet;
import app.supplier.SupplierInvoiceViewServlet;
import app.supplier.SupplierViewServlet;

import app.todo.UserTodoViewServlet;
import app.todo.UserTodoViewDoneServlet;

import app.warehouse.WareHouseViewServlet;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import lombok.SneakyThrows;

/**
 * Both the plain address and the .jsp address map to this servlet, so a request to either one is
 * handled the same way.
 */
@WebServlet(
        name = "OnlineDatabaseExport",
        urlPatterns = { "/OnlineDatabaseExport",
        "/OnlineDatabaseExport.jsp"
    }
)

public class OnlineDatabaseExportServlet extends BaseServlet {


    // Lombok's @SneakyThrows lets checked exceptions, such as an IOException from getOutputStream,
    // leave this method without a throws clause. Both switch branches end at writeOutput, which is
    // passed the page title, sbuff and the requested rpMode.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbcon, SessionSettings objSession) {
        // The session check runs before the user id test, so objSession is checked before its user
        // id is read.
        AppHelper.checkSession(request, response, objSession, dbcon);

        // Only the account whose user id is exactly 1 may export. For anyone else this throws
        // before any folder is created or any view is rendered.
        if (objSession.getUserId() != 1) {
            throw new ConnectionException("Usage not allowed");
        }
        // storeLink is this page's own script address. The form in the default branch uses it for
        // its header and submit footer.
        String storeLink = AppHelper.getScriptName(request);
        StringBuilder sbuff = new StringBuilder();
        // rpMode picks the branch. Only 7 runs the export, and every other value, including a
        // missing one, falls to the form.
        int reportTypeToLoad = AppHelper.getIntParamValue(request, "rpMode");
        switch (reportTypeToLoad) {
            case 7: {
                // Setting both flags before any view is dispatched makes every exportPage call run
                // with them on. They are cleared after the try/catch, so they reset whether the
                // export succeeds or a caught exception ends it.
                objSession.headlessMode = true;
                objSession.printEnabled = true;
                // Everything from reading properties through streaming the zip sits in one try, so
                // a failure at any step skips all later steps. That includes zipping, deleting the
                // folder, logging the activity and sending the file.
                try {
                    
                    // The separator from the app properties is used to join the folder, file and
                    // zip paths below, so all of them share one separator.
                    String pathSep = objSession.appProperties.getProperty("pathsep");
                    // If no path separator is configured, "/" is used. The fallback is logged only
                    // when objSession.appDebugMode is true.
                    if (AppHelper.isBlank(pathSep)) {
                        if (objSession.appDebugMode) {
                            AppHelper.logMessage("path separator is empty:" + pathSep, objSession);

                        }
                        // This fallback only replaces a blank value. A non-blank configured
                        // separator is used exactly as given.
                        pathSep = "/";

                    }
                
                    String version = objSession.appProperties.getProperty("version");
                    String build = objSession.appProperties.getProperty("build");
                    String companyName = objSession.getCompanyName() + " Database on " + AppHelper.formatDateWithOffset(objSession.timeZoneOffset, objSession.getDateFormat());

                    // The current time in milliseconds becomes the last folder name. Two exports
                    // for the same client therefore land in separate folders unless they start in
                    // the same millisecond.
                    long tmmillis = new Date().getTime();

                    String timeNow = tmmillis + "";
                    // The path is built as joinPath(webappPath, "tmp/") + sep + clientId + sep +
                    // timestamp. Each client's exports are grouped under its own id.
                    String exportFolder = AppHelper.joinPath(objSession.webappPath, "tmp/") + pathSep + objSession.getClientId() + pathSep + timeNow;
                    // For example, with separator "/" and client id 42, the folder is
                    // joinPath(webappPath, "tmp/") followed by "/42/" and the millisecond count.
                    File folder = new File(exportFolder);
                    // mkdirs creates the client folder and the timestamp folder in one call. Its
                    // boolean result is not used, because it is also false when the folder already
                    // exists.
                    folder.mkdirs();
                    // Checking exists() after mkdirs covers both a folder created now and one that
                    // was already there. Only a folder that is still missing stops the export.
                    if (!folder.exists()) {
                        throw new ConnectionException("Could not create backup file");
                    }

                    // rpMode_data comes from the format select in the default branch, whose option
                    // values are 8, 3 and 2.
                    int rpMode = AppHelper.getIntParamValue(request, "rpMode_data");
                    // "txt" is the extension for any rpMode_data value the switch does not list.
                    // For example, a missing parameter gives "txt" while the value is still passed
                    // on to the views.
                    String fileext = "txt";
                    // Only the extension depends on this switch. The same rpMode_data number is
                    // also passed on as rpMode to every view, so the extension and the views'
                    // output format come from one value.
                    switch (rpMode) {
                        case 2:
                            fileext = "xml";
                            break;
                        case 3:
                            fileext = "json";
                            break;
                        case 8:
                            fileext = "csv";
                            break;
                    }
                    
                    // The map holds String arrays because request parameters are modelled as
                    // name-to-String[] maps in the servlet API. One map serves every dispatched
                    // view, so all exports see the same values.
                    TreeMap overides = new TreeMap();
                    // Each view reads rpMode to decide how to render itself. Here it receives the
                    // data format number, not the 7 that selected this branch.
                    overides.put("rpMode", new String[] { rpMode + "" });
                    // The same value reaches every view through the shared wrapped request.
                    overides.put("_pagenationdisabled", new String[] { "1" });
                    
                    // The range runs from 1970-01-01 to AppHelper.currentDate(), so views that
                    // filter by startDate and stopDate cover every record dated up to today.
                    overides.put("startDate", new String[] { "1970-01-01" });
                    overides.put("stopDate", new String[] { AppHelper.currentDate() });
                      overides.put("DateObject", new String[] { "-1", });

                    // One capturing response is reused for every exportPage call. exportPage
                    // clears it after each file, so one view's output never runs into the next
                    // file.
                    CapturingResponse wrappedResponse = new CapturingResponse(response);
                 // The wrapper takes its parameters from overides and the original request, and is
                 // shared by all the exportPage calls below.
                 ParameterRequestWrapper newRequest = new ParameterRequestWrapper(request, overides);
                 
                    // Each call names the output file, the page path the view is dispatched under,
                    // and the view class. The calls run strictly one after another into the same
                    // folder. If any call throws, the remaining views are not exported and no zip
                    // is built.
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "account-ledger" + "." + fileext), "/Account_Ledger.jsp", AccountLedgerServlet.class);
                    // File names are built only from the folder, the separator, a fixed base name
                    // and the extension. Two calls with the same base name would write the same
                    // path, and the later file would replace the earlier one.
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "account-trial-balance" + "." + fileext), "/Account_TrialBalance.jsp", TrialBalanceServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "account-view" + "." + fileext), "/Account_View.jsp", AccountViewServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "achievement-view" + "." + fileext), "/Achievement_View.jsp", AchievementViewServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "dept-view" + "." + fileext), "/Admin_DeptView.jsp", DeptViewServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "level-view" + "." + fileext), "/Admin_LevelView.jsp", LevelViewServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "service-view" + "." + fileext), "/Admin_ServView.jsp", AdminServViewServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "staff-view" + "." + fileext), "/Admin_StaffView.jsp", StaffViewServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "user-activity-log" + "." + fileext), "/Admin_UserActivitylog.jsp", ActivityLogServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "user-view" + "." + fileext), "/Admin_UserView.jsp", UserViewServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "appraisal-report-view" + "." + fileext), "/Appraisal_Report_View.jsp", AppraisalReportView.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "appraisal-view" + "." + fileext), "/Appraisal_View.jsp", AppraisalView.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "authorization-request-view" + "." + fileext), "/AuthorizationRequest_View.jsp", AuthorizationRequestViewServlet.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "customer-ledger-general" + "." + fileext), "/Cust_LedgerGeneral.jsp", CustomerLedgerServlet2.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "customer-view" + "." + fileext), "/Cust_View.jsp", CustView.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "walkin-customer-view" + "." + fileext), "/Cust_ViewWalkin.jsp", CustomerWalkinViewServlet.class);
                    // With fileext "json", this call writes exportFolder + pathSep +
                    // "bank-account-view.json".
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "bank-account-view" + "." + fileext), "/Fin_BankAccView.jsp", BankAccountView.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "bank-lodgement-view" + "." + fileext), "/Fin_BankedCashView.jsp", BankedCashView.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "bank-transfer-view" + "." + fileext), "/Fin_BankTransferView.jsp", BankTransferView.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "bank-withdraw-view" + "." + fileext), "/Fin_BankWithdrawView.jsp", BankWithdrawView.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "budget-view" + "." + fileext), "/Fin_BudgetView.jsp", BudgetView.class);
                    exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "expense-pre-payment-view" + "." + fileext), "/Fin_ExpensesViewPrePayment.jsp", PrepaymentExpenseViewServlet.class);
            
            // This and the calls before it make up 91 exportPage calls, each writing one file into
            // exportFolder before zipping starts.
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "expense-view" + "." + fileext), "/Fin_ExpenseView.jsp", ExpenseViewServlet.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "fixed-assets-view" + "." + fileext), "/Fin_FixedAssetsView.jsp", FixedAssetsView.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "loan-view" + "." + fileext), "/Fin_LoanView.jsp", LoanViewServlet.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "payroll-view-schedule-items" + "." + fileext), "/Fin_PayRollViewScheduleItems.jsp", PayRollViewScheduleItemsServlet.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "payroll-view-schedules" + "." + fileext), "/Fin_PayRollViewSchedules.jsp", PayRollViewSchedulesServlet.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "payroll-view-schedules-sheet" + "." + fileext), "/Fin_PayRollViewSchedulesSheet.jsp", PayRollViewSchedulesSheetServlet.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "petty-cash-view-accounts" + "." + fileext), "/Fin_PettyCashViewAccounts.jsp", PettyCashViewAccountsServlet.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "petty-cash-view-entries" + "." + fileext), "/Fin_PettyCashViewEntries.jsp", PettyCashEntryViewServlet.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "requisition-view" + "." + fileext), "/Fin_RequisitionView.jsp", RequisitionViewServlet.class);
            exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "gift-voucher-view" + "." + fileext), "/GiftVoucher_View.jsp", GiftVoucherViewServlet.class);
           // Base names are used exactly as written, including the capital V here, so the file
           // inside the zip keeps that casing.
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "hotel-booking-View" + "." + fileext), "/Hotel_Booking_View.jsp", HotelBookingViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "hotel-room-view" + "." + fileext), "/Hotel_Room_View.jsp", HotelRoomViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "hotel-room-usage-view" + "." + fileext), "/Hotel_RoomUsage_View.jsp", RoomUsageReport.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "hotel-rtype-view" + "." + fileext), "/Hotel_RType_View.jsp", RoomTypeViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "memo-sent" + "." + fileext), "/IMail_sent.jsp", SentMemosServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "memo-view" + "." + fileext), "/IMail_view.jsp", ReceivedMemosServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "purchase-order-view" + "." + fileext), "/POrder_View.jsp", PurchaseOrderView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "purchase-order-view-items" + "." + fileext), "/POrder_ViewItems.jsp", PurchaseOrderItemsServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "item-category-view" + "." + fileext), "/Prod_CatView.jsp", CategoryViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "item-class-view" + "." + fileext), "/Prod_ClaView.jsp", ClassViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "product-view" + "." + fileext), "/Prod_View.jsp", ProductViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "production-participants-view" + "." + fileext), "/ProdParticipants_View.jsp", ProdParticipantsViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "production-requirement-view" + "." + fileext), "/ProdReq_View.jsp", ProdReqViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "payment-voucher-view" + "." + fileext), "/PVoucher_View.jsp", PVoucherView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-adj-view" + "." + fileext), "/RawM_StockAdjView.jsp", StockAdjustmentViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-bin-view" + "." + fileext), "/RawM_StockBinView.jsp", StocksBinViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-card-general" + "." + fileext), "/RawM_StockCardGeneral.jsp", StockCardGeneralServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-return-outward-view" + "." + fileext), "/RawM_StockIntakeReturnOutwardView.jsp", StockReturnOutwardView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-intake-view-items" + "." + fileext), "/RawM_StockIntakeView.jsp", StockIntakeViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-intake-view-batch" + "." + fileext), "/RawM_StockIntakeViewBatch.jsp", StockIntakeViewBatchServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-view" + "." + fileext), "/RawM_StocksView.jsp", StocksViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-view-sheet" + "." + fileext), "/RawM_StocksViewSheet.jsp", RawMStocksViewSheetServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-transfer-view" + "." + fileext), "/RawM_StockTransferView.jsp", StockTransferView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-stock-usage-view" + "." + fileext), "/RawM_StockUsageView.jsp", StockUsageView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rawm-view" + "." + fileext), "/RawM_View.jsp", RawMaterialViewServlet.class);
           // The sales, quotation and summary views below each get their own file, even where
           // several come from the same package.
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "invoice-view" + "." + fileext), "/Sales_InvoiceView.jsp", SalesInvoiceView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "sold-products-view" + "." + fileext), "/Sales_InvoiceViewItems_Pro.jsp", SalesInvoiceItemsServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "sold-products-profit-view" + "." + fileext), "/Sales_InvoiceViewItems_Profit.jsp", SalesInvoiceViewItemsProfit.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rendered-services-view" + "." + fileext), "/Sales_InvoiceViewItems.jsp", InvoiceItemsServlet2.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "service-participants-view" + "." + fileext), "/Sales_ServiceParticipantsView.jsp", ServiceParticipantsView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "quotation-view" + "." + fileext), "/Sales_PInvoiceView.jsp", SalesInvoiceViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "quotation-services-view" + "." + fileext), "/Sales_PInvoiceViewItems.jsp", InvoiceItemsServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "quotation-products-view" + "." + fileext), "/Sales_PInvoiceViewItems_Pro.jsp", PInvoiceViewItemsServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "payment-receipts-view" + "." + fileext), "/Sales_ReceiptView.jsp", SalesReceiptView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "customer-journal-view" + "." + fileext), "/Sales_JournalView.jsp", SalesJournalView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "sold-products-summary" + "." + fileext), "/Sales_InvoiceViewItems_Pro_Summary.jsp", SoldItemsSummaryServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "quotation-products-summary" + "." + fileext), "/Sales_PInvoiceViewItems_Pro_Summary.jsp", PInvoiceItemsSummaryServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "rendered-services-summary" + "." + fileext), "/Sales_InvoiceViewItems_Summary.jsp", InvoiceItemsSummaryServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "quotation-services-summary" + "." + fileext), "/Sales_PInvoiceViewItems_Summary.jsp", InvoiceItemsSummaryServlet2.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "service-booking-view" + "." + fileext), "/ServiceBooking_View.jsp", ServiceBookingView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "staff-leave-view" + "." + fileext), "/Staff_Leave_View.jsp", StaffLeaveViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "staff-attendance-view" + "." + fileext), "/StaffAttendance_View.jsp", StaffAttendanceView.class);
           // The stock views from here on have base names without the "rawm-" prefix, which keeps
           // them apart from the raw material views above that use similar page names.
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-adj-view" + "." + fileext), "/StockAdjView.jsp", StockAdjViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-bin-view" + "." + fileext), "/StockBinView.jsp", StockBinViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-card-general" + "." + fileext), "/StockCardGeneral.jsp", StockCardServlet2.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-return-inward-view" + "." + fileext), "/StockIntakeReturnInwardView.jsp", StockIntakeReturnInwardView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-return-outward-view" + "." + fileext), "/StockIntakeReturnOutwardView.jsp", StockReturnOutwardViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-intake-view-items" + "." + fileext), "/StockIntakeView.jsp", StockIntakeView.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-intake-view-batch" + "." + fileext), "/StockIntakeViewBatch.jsp", StockIntakeViewBatch.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-view" + "." + fileext), "/StocksView.jsp", StockViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-view-sheet" + "." + fileext), "/StocksViewSheet.jsp", StocksViewSheet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-transfer-view" + "." + fileext), "/StockTransferView.jsp", StockTransferViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "stock-usage-view" + "." + fileext), "/StockUsageView.jsp", StockUsageViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "supplier-journal-view" + "." + fileext), "/Supp_JournalView.jsp", JournalViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "supplier-s-invoice-view" + "." + fileext), "/Supp_SInvoiceView.jsp", SupplierInvoiceViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "supplier-view" + "." + fileext), "/Supp_View.jsp", SupplierViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "todo-view" + "." + fileext), "/User_TodoView.jsp", UserTodoViewServlet.class);
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "todo-view-done" + "." + fileext), "/User_TodoViewDone.jsp", UserTodoViewDoneServlet.class);
           // This is the last file written. The folder must be complete before zipFolder runs on
           // the next step, or the archive would miss files.
           exportPage(newRequest, wrappedResponse, dbcon, objSession, (exportFolder + pathSep + "warehouse-view" + "." + fileext), "/Whou_View.jsp", WareHouseViewServlet.class);

            // The zip sits next to the folder, not inside it, so deleting the folder below leaves
            // the zip in place. For example, folder ".../42/T" gives zip ".../42/T.zip".
            String zipPath = exportFolder + ".zip";

            // Zipping has to come before the folder is deleted and before Content-Length is read
            // from the zip file.
            AppHelper.zipFolder(exportFolder, zipPath);

            System.out.println("Deleting export directory:" + exportFolder + pathSep);

            // The folder of per-view files is removed as soon as the zip exists, so only the zip
            // stays on disk while it is streamed.
            AppHelper.deleteRecursive(new File(exportFolder + pathSep));

            // The activity log entry is written after the zip is built and before any bytes are
            // sent. A failure while zipping or deleting therefore leaves no "Exported database"
            // entry.
            AppHelper.logActivity(request, objSession, dbcon, AppHelper.translateKey(objSession, "Exported") + " " + AppHelper.translateKey(objSession, "database"));
            // zipFile points at the same path zipFolder wrote. Its length gives the Content-Length
            // header and its name gives the download file name.
            File zipFile = new File(zipPath);
            // The output stream is taken before the headers are set. The headers only need to be
            // in place before streamFile writes the first bytes.
            ServletOutputStream op = response.getOutputStream();

            // Each header is given as one "Name: value" line, and setHeaderFromLine sets it on the
            // response. These three lines tell the browser and proxies not to reuse a cached copy
            // of the download.
            AppHelper.setHeaderFromLine(response, "Pragma: public");
            AppHelper.setHeaderFromLine(response, "Expires: 0");
            AppHelper.setHeaderFromLine(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
            // Content-Length is the zip's size on disk at this moment, so the file must not change
            // between here and streamFile.
            AppHelper.setHeaderFromLine(response, "Content-Length: " + zipFile.length());
            AppHelper.setHeaderFromLine(response, "Content-Type: application/zip");
            // The attachment disposition makes the browser save the response instead of showing
            // it. The suggested name is based on the zip's own name, for example "T.zip" for a
            // folder named T.
            AppHelper.setHeaderFromLine(response, "Content-Disposition: attachment; filename=" + AppHelper.fileNameOf(zipFile.getName()));
            AppHelper.setHeaderFromLine(response, "Filename: " + AppHelper.fileNameOf(zipFile.getName()));
            AppHelper.setHeaderFromLine(response, "Content-Description: File Transfer");

            // The zip's bytes go to the client here. Nothing else should be written to op before
            // or after, or the download would be corrupted.
            AppHelper.streamFile(op, zipFile);
            // The zip is removed only after it has been fully streamed. On the success path, no
            // export files are left under the client folder.
            zipFile.delete();

                } catch (Exception e) {

                    // dbcon.getLastQuery() is the query the connector ran last, which may belong
                    // to whichever view was exporting when the failure happened. It is logged with
                    // this servlet's name from getServletInfo.
                    AppHelper.logQueryError(dbcon.getLastQuery(), objSession, getServletInfo(), e.getMessage());

                    // The exception message goes into the footer buffer so writeOutput can show it
                    // to the user, while sbuff stays empty in this branch.
                    objSession.setFooterBuffer(e.getMessage());
                }
                // Both flags are reset after the try/catch, so later pages that reuse this session
                // object run in their normal mode again.
                objSession.headlessMode = false;
                objSession.printEnabled = false;
            }
            break;
            // Any rpMode other than 7 lands here and only builds the form. No folder, file or zip
            // is created.
            default: {
                // The header is built against this page's own address, so the form's settings come
                // back to this servlet.
                AppHelper.appendPageHeader(sbuff, objSession, storeLink, 7, new String[0]);
                // The text before the app name goes through translateText. The app name and the
                // rest of the sentence are added untranslated.
                AppHelper.appendHtml(sbuff, "<div class=\"callout \">          <p >"+AppHelper.translateText(objSession, "You can export the entire data of your ")+"<b>" + objSession.appName + "</b> for backup purpose or use offline" + "</div>");

                // The select is named rpMode_data, which the export branch reads. The option
                // values 8, 3 and 2 match the csv, json and xml cases of the extension switch. CSV
                // is listed first, so it is the one selected when the form first loads.
                AppHelper.writeFormGroup(sbuff, objSession, AppHelper.translateText(objSession, "Data Format"), "<select class=\"form-control\"  name=\"rpMode_data\"  >" 
                        + "<option value='8'>"+AppHelper.translateText(objSession, "CSV")+"</option>"
                        + "<option value='3' >"+AppHelper.translateText(objSession, "JSON")+"</option>"
                        + "<option value='2' >"+AppHelper.translateText(objSession, "XML")+"</option>"
                        + "</select> ");
                // The footer closes the form with an "Export Database" action aimed at storeLink.
                AppHelper.dataSearchFooter(sbuff, objSession, storeLink, "Export Database", 0);
            }
            break;
        }

        // Both branches end here with the collected sbuff and the original rpMode. In the export
        // branch sbuff is empty, so the zip written earlier plus any footer error message is what
        // this output adds to.
        AppHelper.writeOutput(request, response, dbcon, objSession, AppHelper.translateText(objSession, "Download Entire Database"), sbuff, reportTypeToLoad);
    }
    
    // Renders one page into the capturing response and writes the captured content to filePath
    public  <T extends BaseServlet> void exportPage(ParameterRequestWrapper newRequest,
            CapturingResponse wrappedResponse, DbConnector dbcon, SessionSettings objSession,
            String filePath, String jsp, Class<T> servletClass) {
       
        
        // The bound on T keeps servletClass limited to BaseServlet subclasses. The view runs
        // against the shared wrapped request and response, so whatever it writes goes into
        // wrappedResponse and not to the client.
        dispatchToClass(newRequest, wrappedResponse, dbcon, objSession, jsp, servletClass);
        // filePath already includes the folder, base name and extension chosen by the caller, and
        // the folder must already exist.
        File outputFile = new File(filePath);
        // The file holds exactly the text captured for this one view, because the buffer was
        // cleared after the previous call.
        AppHelper.writeFileText(outputFile, wrappedResponse.getContent());
        // Clearing after the write, not before the dispatch, depends on the buffer starting empty
        // when the first call is made.
        wrappedResponse.clear();

    }

    @Override
    public String getServletInfo() {
        // This name appears in the query error log written by the catch block in renderPage.
        return "OnlineDatabaseExport";
    }

}
