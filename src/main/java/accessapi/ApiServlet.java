/*
 * Serves an HTTP API under /api/{version}/{service}[/{format}/...]. It checks an API key and
 * secret, runs one of the application's existing report, printer or write servlets against a
 * rebuilt parameter map, captures that servlet's output, and returns it as HTML, XML, JSON or CSV.
 * handleRequest parses the path, credentials and parameters into an ApiCallContext, opens an admin
 * database connection, and routes the service name to forwardReport, forwardWrite, forwardEdit or
 * an inline branch. Every branch that dispatches calls authenticate first, because authenticate
 * points the connection at the client database and loads the user who owns the key. After the
 * captured body is written, the call is counted in api_access and logged in api_hits. Any failure
 * becomes a status-0 reply in the chosen format, and the finally block rolls back an open
 * transaction and closes the connection.
 */
package accessapi;

import app.admin.DeptViewServlet;
import app.admin.LevelViewServlet;
import app.admin.StaffViewServlet;
import app.admin2.ActivityLogServlet;
import app.admin2.UserViewServlet;
import app.category.CategoryViewServlet;
import app.category.ClassViewServlet;
import app.customer.CustView;
import app.customer.CustomerCreateServlet;
import app.customer.CustomerLedgerServlet;
import app.customer.CustomerLedgerServlet2;
import app.customer.CustomerWalkinViewServlet;
import app.customer.EditCustomerApiServlet;
import app.customer.PointHistoryServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.database.admin.CleanupException;
import app.finance.BankAccountView;
import app.finance.BankStatementServlet;
import app.finance.BankTransferView;
import app.finance.BankWithdrawView;
import app.finance.BankedCashView;
import app.finance2.FixedAssetsView;
import app.hotel.HotelBookingViewServlet;
import app.hotel.HotelRoomViewServlet;
import app.hotel.RoomTypeViewServlet;
import app.hotel.RoomUsageReport;
import app.ledger.AccountLedgerServlet;
import app.ledger.AccountViewServlet;
import app.ledger.TrialBalanceServlet;
import app.loans.LoanViewServlet;
import app.mail.AchievementViewServlet;
import app.pettycash.PettyCashEntryViewServlet;
import app.pettycash.PettyCashLedgerServlet;
import app.pettycash.PettyCashViewAccountsServlet;
import app.product.CreateProductStock;
import app.product.ProductCreateServlet;
import app.product.ProductViewServlet;
import app.purchaseorder.PurchaseOrderItemsServlet;
import app.purchaseorder.PurchaseOrderView;
import app.rawmaterial.ProdReqViewServlet;
import app.rawmaterial.RawMStocksViewSheetServlet;
import app.rawmaterial.RawMaterialViewServlet;
import app.rawmaterial.StockAdjustmentViewServlet;
import app.rawmaterial.StockCardGeneralServlet;
import app.rawmaterial.StockIntakeViewBatchServlet;
import app.rawmaterial.StockIntakeViewServlet;
import app.rawmaterial.StockReturnOutwardView;
import app.rawmaterial.StockTransferView;
import app.rawmaterial.StockUsageView;
import app.rawmaterial.StocksBinViewServlet;
import app.rawmaterial.StocksViewServlet;
import app.sales.GiftVoucherViewServlet;
import app.sales.InvoiceItemsServlet;
import app.sales.InvoiceItemsServlet2;
import app.sales.InvoiceItemsSummaryServlet;
import app.sales.InvoiceItemsSummaryServlet2;
import app.sales.InvoiceSalesItemsPopServlet;
import app.sales.PInvoiceItemsSummaryServlet;
import app.sales.PInvoiceViewItemsServlet;
import app.sales.SalesInvoiceItemsServlet;
import app.sales.SalesInvoicePrinter;
import app.sales.SalesInvoiceView;
import app.sales.SalesInvoiceViewItemsProfit;
import app.sales.SalesInvoiceViewServlet;
import app.sales.SalesInvoiceWriteServlet;
import app.sales.SalesInvoiceWriteServlet2;
import app.sales.SalesJournalPrinter;
import app.sales.SalesJournalView;
import app.sales.SalesReceiptPrinter;
import app.sales.SalesReceiptView;
import app.sales.SalesReceiptWriteServlet;
import app.sales.ServiceParticipantsView;
import app.sales.SoldItemsSummaryServlet;
import app.servicereq.AdminServViewServlet;
import app.servicereq.ServiceCreateServlet;
import app.session.SessionSettings;
import app.staffattendance.StaffAttendanceView;
import R.StaffLeaveViewServlet;
import app.stock.ProdParticipantsViewServlet;
import app.stock.StockAdjViewServlet;
import app.stock.StockBinViewServlet;
import app.stock.StockCardServlet2;
import app.stock.StockIntakeReturnInwardView;
import app.stock.StockIntakeView;
import app.stock.StockIntakeViewBatch;
import app.stock.StockReturnOutwardViewServlet;
import app.stock.StockTransferViewServlet;
import app.stock.StockUsageViewServlet;
import app.stock.StockViewServlet;
import app.stock.StocksViewSheet;
import app.supplier.JournalViewServlet;
import app.supplier.SupplierCustomerLedgerServlet;
import app.supplier.SupplierInvoiceViewServlet;
import app.supplier.SupplierLedgerServlet;
import app.supplier.SupplierViewServlet;
import app.todo.UserTodoViewDoneServlet;
import app.todo.UserTodoViewServlet;
import app.warehouse.WareHouseViewServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.ParameterRequestWrapper;
import appraisal.AppraisalReportView;
import appraisal.AppraisalView;
import authorization.AuthorizationRequestViewServlet;
import budget.BudgetView;
import expense.ExpenseViewServlet;
import expense.PrepaymentExpenseViewServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.stream.Collectors;
import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;
import payroll.PayRollViewScheduleItemsServlet;
import payroll.PayRollViewSchedulesServlet;
import payroll.PayRollViewSchedulesSheetServlet;
import requisition.RequisitionViewServlet;
import servicebooking.ServiceBookingView;
import app.voucher.PVoucherView;

@WebServlet(
        name = "api",
        urlPatterns = {"/api/*"}
)
public class ApiServlet extends BaseServlet {

    // HEAD is sent into handleRequest as well. Once the path and format parse, its method switch
    // falls to the default branch, which writes only the CORS and content-type headers and
    // returns, so no service runs and no body is sent.
    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) {
        handleRequest(request, response);
    }

    // OPTIONS takes the same route as HEAD. A browser preflight therefore receives the wildcard
    // Access-Control-Allow-Origin and Access-Control-Allow-Headers from writeFormatHeaders without
    // any credential check.
    @Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response) {
        handleRequest(request, response);
    }

    // Parses the URL, credentials and parameters, opens the database, routes the service to a
    // handler that renders into a CapturingResponse, prints the captured text, and then logs the
    // hit. @SneakyThrows lets checked exceptions from the helpers through without a throws clause,
    // and the outer catch turns any of them into a status-0 reply.
    @Override
    @SneakyThrows
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
        // Declared before the try so the finally block can put the service name into the rollback
        // label; both stay empty when parsing fails early.
        String version = "";
        String service = "";

        // A fresh SessionSettings is built for each call and marked headless. initProperties,
        // authenticate and the dispatched class fill in the rest of it later.
        SessionSettings session = new SessionSettings();
        session.headlessMode = true;
        session.webappPath = AppHelper.resolvePath(getContext(), "");
        // Held outside the try so the finally block can roll back and disconnect. It stays null
        // when a failure comes before the connection opens, and the finally block checks for that.
        DbConnector db = null;
        // response format codes: 1 html, 2 xml, 3 json, 8 csv
        int formatCode = 3;

        try {
            String[] uriParts;
            // Path info is the part after /api. trimChar removes the slash characters at its ends
            // before splitting, so /1/list/json/ is split as 1/list/json.
            String path = request.getPathInfo();
            path = AppHelper.trimChar(path, '/');

            // A request with no segments after /api is rejected before any splitting.
            if (AppHelper.isBlank(path)) {
                throw new IOException("Version, service name and client identity not provided in the URL");
            }
            uriParts = path.split("/");

            // Segment 0 is the API version and segment 1 the service name. The format segment is
            // optional, so /1/list alone is accepted and answered as JSON.
            if (uriParts.length < 2) {
                throw new IOException("Version, service-name, response-format not correctly provided in the URL");
            }
            version = AppHelper.escapeSqlStringNum(uriParts[0]);
            // The service name is lower-cased, so Get-Invoices and get-invoices select the same
            // route. The format segment gets no toLowerCase call before its switch.
            service = AppHelper.escapeSqlStringNum(uriParts[1]).toLowerCase();

            String format = "json";
            if (uriParts.length > 2) {
                format = AppHelper.escapeSqlStringNum(uriParts[2]);
            }

            String agent;
            // The agent tag names the caller in the device info and the hit log. It is the
            // User-Agent with hyphens replaced by underscores and cut by substringRange to the
            // range 0 to 15, or apiuser when the header is absent; a POST may replace it with path
            // segment 3.
            String userAgent = request.getHeader("User-Agent");
            if (userAgent == null) {
                agent = "apiuser";
            } else {
                agent = AppHelper.escapeSqlStringNum(AppHelper.substringRange(AppHelper.replaceAllIn("-", "_", userAgent), 0, 15));
            }

            // A format other than these four throws before formatCode is reassigned. That error
            // reply therefore still goes out as JSON, the initial value 3.
            formatCode = switch (format) {
                case "xml" -> 2;
                case "json" -> 3;
                case "html" -> 1;
                case "csv" -> 8;
                default -> throw new IOException("Invalid response format provided in the URL");

            };
            // Stored on the session so the dispatched report or printer class can read the
            // requested format code.
            session.apiResponseFormat = formatCode;

            if (AppHelper.isBlank(service)) {
                throw new IOException("service was provided");
            }

            // Starts empty, so a GET with no pairs after the format segment has no parameters
            // object, and parseParameters then returns null for it.
            JSONObject jsonPayload = new JSONObject();
            String apiKey = "";
            String apiSecret = "";

            // Credentials from the Authorization header: the value is split on a space, and the
            // second token is base64-decoded and split on a colon, so a token that decodes to k:s
            // gives apiKey k and apiSecret s. A header without a space, or a decoded value without
            // a colon, throws ArrayIndexOutOfBoundsException, which ends in the error reply.
            String authorization = request.getHeader("authorization");
            if (authorization != null) {
                String[] tokens;
                tokens = AppHelper.decodeBase64(authorization.split(" ")[1]).split(":");
                apiKey = AppHelper.escapeSqlStringNum(tokens[0]);
                apiSecret = AppHelper.escapeSqlStringNum(tokens[1]);
            }

            // Only GET and POST go on to authentication and routing. Every other method gets
            // headers only and an empty body.
            switch (request.getMethod().toLowerCase()) {
                case "get":
                    if (uriParts.length > 3) {
                        JSONObject parameters = new JSONObject();
                        // Segments after the format are read as name/value pairs:
                        // /1/invoice-view/json/page/2/ID/7 gives {page:2, ID:7}. i steps by two
                        // from 3, and the i + 1 check drops an unpaired last segment.
                        for (int i = 3; i < uriParts.length; i += 2) {
                            if (i + 1 < uriParts.length) {
                                parameters.put(uriParts[i], uriParts[i + 1]);
                            }
                        }
                        // Values from the path are strings, so parseParameters passes them through
                        // unchanged.
                        jsonPayload.put("parameters", parameters);
                    }
                    break;
                case "post":
                    if (uriParts.length > 3) {
                        // On POST, path segment 3 replaces the agent tag, cleaned and cut the same
                        // way as the User-Agent.
                        agent = AppHelper.escapeSqlStringNum(AppHelper.substringRange(AppHelper.replaceAllIn("-", "_", uriParts[3]), 0, 15));

                    }
                    // The whole body is joined without line breaks and parsed as one JSON object.
                    // An empty or non-object body makes the org.json constructor throw
                    // JSONException, which ends in the error reply.
                    jsonPayload = new JSONObject(request.getReader().lines()
                            .collect(Collectors.joining()));

                    // Body credentials are read only when the Authorization header gave no key, so
                    // the header wins when both are present. They must sit in an auth object with
                    // both key and secret.
                    if (apiKey.isEmpty()) {
                        if (jsonPayload == null) {
                            throw new IOException("Could not parse json input");
                        }

                        if (!jsonPayload.has("auth")) {
                            throw new IOException("authentication information not provided");
                        }
                        JSONObject auth = jsonPayload.getJSONObject("auth");

                        if (auth.has("key") && auth.has("secret")) {
                            apiKey = AppHelper.escapeSqlStringNum(auth.getString("key"));
                            apiSecret = AppHelper.escapeSqlStringNum(auth.getString("secret"));
                        } else {
                            throw new IOException("authentication information not provided");
                        }
                        auth = null;
                    }
                    break;
                default:
                    writeFormatHeaders(formatCode, response);
                    return;
            }

            uriParts = null;

            // Both parts must be non-empty. A GET can supply them only through the Authorization
            // header, since body auth is read for POST alone.
            if (apiKey.isEmpty() || apiSecret.isEmpty()) {
                throw new IOException("authentication information not provided");
            }

            // Everything parsed so far travels in ctx to authenticate and the forward helpers.
            // authenticate fills in accessId later.
            ApiCallContext ctx = new ApiCallContext(this);
            ctx.version = version;
            ctx.apiKey = apiKey;
            ctx.apiSecret = apiSecret;
            ctx.agent = agent;
            ctx.responseFormat = format;
            ctx.service = service;
            ctx.formatCode = formatCode;

            // Application properties load into the session before the admin connection is opened
            // from it.
            AppHelper.initProperties(session);

            // The connection starts on the admin database. authenticate later switches it to the
            // client's database, which is why each dispatching branch authenticates before it
            // dispatches.
            db = AppHelper.adminDbConnection(session);
            // Dispatched classes write into this capture instead of the real response, and its
            // text is printed once after routing.
            CapturingResponse capturingResponse = new CapturingResponse(response);

            // Routes by the lower-cased service name. Reports go through forwardReport, creations
            // through forwardWrite and the customer edit through forwardEdit. Document details,
            // invoice and quotation writes, customer registration, list and about are handled
            // inline.
            switch (service) {
                case "get-quotation-details":
                case "get-invoice-details":
                case "get-receipt-details":
                case "get-c-journal-details": {
                    // The detail routes need an ID inside parameters. When the payload has no
                    // parameters object at all, getJSONObject itself throws JSONException, which
                    // also ends in the error reply.
                    if (!jsonPayload.getJSONObject("parameters").has("ID")) {
                        throw new IOException("Reference number not provided");
                    }
                    // The null check here cannot fire after the ID check above has passed, since
                    // that check already required a parameters object.
                    TreeMap<String, String[]> paramTree = parseParameters(jsonPayload);
                    if (paramTree == null) {
                        throw new IOException("No parameters given");
                    }
                    // These three flags are added for every detail route and passed to the printer
                    // class alongside the caller's own parameters.
                    paramTree.put("__mailattacher", new String[]{"true"});
                    paramTree.put("css4pdfprint", new String[]{"true"});
                    paramTree.put("html4mail", new String[]{"true"});
                    // The detail printers get no CSV: the local formatCode becomes 1, so the reply
                    // carries the HTML content type. session.apiResponseFormat and ctx.formatCode
                    // keep 8.
                    if (formatCode == 8) {
                        formatCode = 1;
                    }
                    // Only JSON and XML add a data flag. HTML, including remapped CSV, adds
                    // neither.
                    if (formatCode == 3) {
                        paramTree.put("getjsondata", new String[]{"1"});
                    } else if (formatCode == 2) {
                        paramTree.put("getxmldata", new String[]{"1"});
                    }
                    // Authentication runs after the parameter checks, so a missing ID is reported
                    // even when the credentials would fail.
                    authenticate(request, response, db, session, ctx);
                    switch (service) {
                        // get-quotation-details has no break: it adds type=p and falls into the
                        // invoice case. Quotations therefore use the same printer page and class
                        // as invoices, differing only by that parameter.
                        case "get-quotation-details":
                            paramTree.put("type", new String[]{"p"});
                        case "get-invoice-details":
                            dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, "/Sales_InvoicePrinter.jsp", SalesInvoicePrinter.class);
                            break;
                        case "get-receipt-details":
                            dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, "/Sales_ReceiptPrinter.jsp", SalesReceiptPrinter.class);
                            break;
                        case "get-c-journal-details":
                            dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, "/Sales_JournalPrinter.jsp", SalesJournalPrinter.class);
                            break;
                        default:
                            break;
                    }
                    // Headers are set after dispatch, on the real response, and before the
                    // captured body is printed at the end of routing.
                    writeFormatHeaders(formatCode, response);
                    break;
                }
                case "write-invoice":
                case "write-quotation": {
                    TreeMap<String, String[]> paramTree = parseParameters(jsonPayload);
                    if (paramTree == null) {
                        throw new IOException("No parameters given");
                    }

                    // The items array is read straight from the payload. parseParameters skips
                    // arrays, so items reach the write page only through the Items and ItemsData
                    // values built here. A missing items key makes getJSONArray throw.
                    JSONArray invoiceItems = jsonPayload.getJSONObject("parameters").getJSONArray("items");
                    if (invoiceItems == null || invoiceItems.length() == 0) {
                        throw new IOException("No items  provided");
                    }

                    JSONObject item;
                    // Each item adds a newline and then eight fields from getString: the first
                    // seven are each followed by a newline and the notes by an underscore. For
                    // example, {type:P, sid:12, qty:2, soldprice:50, taxable:1, sellingprice:55,
                    // itemdiscount:0, itemnotes:x} adds \nP\n12\n2\n50\n1\n55\n0\nx_ to the
                    // buffer.
                    StringBuilder itemsData = new StringBuilder();
                    int itemsLength = invoiceItems.length();

                    // Every one of the eight keys must be present on every item, since getString
                    // throws on a missing key and the whole call then fails.
                    for (int i = 0; i < invoiceItems.length(); i++) {
                        item = invoiceItems.getJSONObject(i);
                        itemsData.append("\n");
                        itemsData.append(item.getString("type")).append("\n");
                        itemsData.append(item.getString("sid")).append("\n");
                        itemsData.append(item.getString("qty")).append("\n");
                        itemsData.append(item.getString("soldprice")).append("\n");
                        itemsData.append(item.getString("taxable")).append("\n");
                        itemsData.append(item.getString("sellingprice")).append("\n");
                        itemsData.append(item.getString("itemdiscount")).append("\n");
                        itemsData.append(item.getString("itemnotes")).append("_");
                    }
                    // Items carries the item count, for example 3 for three entries, and ItemsData
                    // the packed text. rpMode 4 is the same value forwardWrite uses for its create
                    // pages.
                    paramTree.put("Items", new String[]{itemsLength + ""});
                    paramTree.put("ItemsData", new String[]{itemsData.toString()});
                    paramTree.put("rpMode", new String[]{"4"});
                    authenticate(request, response, db, session, ctx);

                    // write-invoice runs the invoice write page. The only other service reaching
                    // this branch, write-quotation, runs the quotation write page.
                    if (service.equals("write-invoice")) {
                        dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, "/Sales_InvoiceWrite.jsp", SalesInvoiceWriteServlet.class);
                    } else {
                        dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, "/Sales_PInvoiceWrite.jsp", SalesInvoiceWriteServlet2.class);
                    }
                    writeFormatHeaders(formatCode, response);
                    break;
                }
                case "register-customer": {
                    TreeMap<String, String[]> paramTree = parseParameters(jsonPayload);

                    if (paramTree == null) {
                        throw new IOException("No parameters given");
                    }

                    JSONObject parameters = jsonPayload.getJSONObject("parameters");
                    // CustName is FirstName, a space, and then MiddleName and LastName joined by a
                    // space and passed through trimString. All three keys are required, because
                    // getString throws on a missing one.
                    paramTree.put("CustName", new String[]{parameters.getString("FirstName") + " " + AppHelper.trimString(parameters.getString("MiddleName") + " " + parameters.getString("LastName"))});
                    paramTree.put("rpMode", new String[]{"4"});
                    // As with the other inline routes, authentication follows the parameter checks
                    // and comes right before dispatch.
                    authenticate(request, response, db, session, ctx);

                    dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, "/Cust_Create.jsp", CustomerCreateServlet.class);
                    writeFormatHeaders(formatCode, response);
                    break;
                }
                // register-service, register-product, register-product-stock and write-receipt
                // share forwardWrite. The caller's flat parameters pass through as sent, plus
                // rpMode 4.
                case "register-service": {
                    forwardWrite(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Admin_ServCreate.jsp", ServiceCreateServlet.class);
                    break;
                }
                case "register-product": {
                    forwardWrite(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Prod_Create.jsp", ProductCreateServlet.class);
                    break;
                }
                case "register-product-stock": {
                    forwardWrite(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Prod_Create_Stock.jsp", CreateProductStock.class);
                    break;
                }
                case "write-receipt": {
                    forwardWrite(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_ReceiptWrite.jsp", SalesReceiptWriteServlet.class);
                    break;
                }case "edit-customer": {
                    // edit-customer is the one route through forwardEdit, which differs from
                    // forwardWrite only in sending rpMode 5.
                    forwardEdit(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Cust_Edit_API.jsp", EditCustomerApiServlet.class);
                    break;
                }
                // From here each route is a report. Paired names such as invoice-view and
                // get-invoices are aliases that run the same page and class. The list reply below
                // is a separate literal, so a new route appears there only if it is also added to
                // that text.
                case "invoice-view":
                case "get-invoices":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_InvoiceView.jsp", SalesInvoiceView.class);
                    break;
                case "quotation-view":
                case "get-quotations":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_PInvoiceView.jsp", SalesInvoiceViewServlet.class);
                    break;
                case "payment-receipts-view":
                case "get-receipts":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_ReceiptView.jsp", SalesReceiptView.class);
                    break;
                case "user-activity-log":
                case "get-activitylogs":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Admin_UserActivitylog.jsp", ActivityLogServlet.class);
                    break;
                case "supplier-view":
                case "get-suppliers":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Supp_View.jsp", SupplierViewServlet.class);
                    break;
                case "product-view":
                case "get-products-list":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Prod_View.jsp", ProductViewServlet.class);
                    break;
                case "stock-view":
                case "get-stock-list":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StocksView.jsp", StockViewServlet.class);
                    break;
                case "get-salesitems":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/InvoiceSalesItemsPopJS.jsp", InvoiceSalesItemsPopServlet.class);
                    break;
                case "customer-view":
                case "get-customers":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Cust_View.jsp", CustView.class);
                    break;
                case "customer-ledger":
                case "get-customer-ledger":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Cust_Ledger.jsp", CustomerLedgerServlet.class);
                    break;
                case "account-ledger":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Account_Ledger.jsp", AccountLedgerServlet.class);
                    break;
                case "account-trial-balance":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Account_TrialBalance.jsp", TrialBalanceServlet.class);
                    break;
                case "account-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Account_View.jsp", AccountViewServlet.class);
                    break;
                case "achievement-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Achievement_View.jsp", AchievementViewServlet.class);
                    break;
                case "dept-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Admin_DeptView.jsp", DeptViewServlet.class);
                    break;
                case "level-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Admin_LevelView.jsp", LevelViewServlet.class);
                    break;
                case "service-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Admin_ServView.jsp", AdminServViewServlet.class);
                    break;
                case "staff-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Admin_StaffView.jsp", StaffViewServlet.class);
                    break;
                case "user-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Admin_UserView.jsp", UserViewServlet.class);
                    break;
                case "appraisal-report-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Appraisal_Report_View.jsp", AppraisalReportView.class);
                    break;
                case "appraisal-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Appraisal_View.jsp", AppraisalView.class);
                    break;
                case "authorization-request-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/AuthorizationRequest_View.jsp", AuthorizationRequestViewServlet.class);
                    break;
                case "customer-ledger-general":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Cust_LedgerGeneral.jsp", CustomerLedgerServlet2.class);
                    break;
                case "customer-point-history":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Cust_PointHistory.jsp", PointHistoryServlet.class);
                    break;
                case "walkin-customer-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Cust_ViewWalkin.jsp", CustomerWalkinViewServlet.class);
                    break;
                case "bank-account-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_BankAccView.jsp", BankAccountView.class);
                    break;
                case "bank-lodgement-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_BankedCashView.jsp", BankedCashView.class);
                    break;
                case "bank-statement":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_BankStatement.jsp", BankStatementServlet.class);
                    break;
                case "bank-transfer-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_BankTransferView.jsp", BankTransferView.class);
                    break;
                case "bank-withdraw-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_BankWithdrawView.jsp", BankWithdrawView.class);
                    break;
                case "budget-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_BudgetView.jsp", BudgetView.class);
                    break;
                case "expense-pre-payment-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_ExpensesViewPrePayment.jsp", PrepaymentExpenseViewServlet.class);
                    break;
                case "expense-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_ExpenseView.jsp", ExpenseViewServlet.class);
                    break;
                case "fixed-assets-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_FixedAssetsView.jsp", FixedAssetsView.class);
                    break;
                case "loan-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_LoanView.jsp", LoanViewServlet.class);
                    break;
                case "payroll-view-schedule-items":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_PayRollViewScheduleItems.jsp", PayRollViewScheduleItemsServlet.class);
                    break;
                case "payroll-view-schedules":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_PayRollViewSchedules.jsp", PayRollViewSchedulesServlet.class);
                    break;
                case "payroll-view-schedules-sheet":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_PayRollViewSchedulesSheet.jsp", PayRollViewSchedulesSheetServlet.class);
                    break;
                case "petty-cash-view-accounts":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_PettyCashViewAccounts.jsp", PettyCashViewAccountsServlet.class);
                    break;
                case "petty-cash-view-entries":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_PettyCashViewEntries.jsp", PettyCashEntryViewServlet.class);
                    break;
                case "petty-cash-ledger":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_PettyCashLedger.jsp", PettyCashLedgerServlet.class);
                    break;
                case "requisition-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Fin_RequisitionView.jsp", RequisitionViewServlet.class);
                    break;
                case "gift-voucher-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/GiftVoucher_View.jsp", GiftVoucherViewServlet.class);
                    break;
                case "hotel-booking-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Hotel_Booking_View.jsp", HotelBookingViewServlet.class);
                    break;
                case "hotel-room-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Hotel_Room_View.jsp", HotelRoomViewServlet.class);
                    break;
                case "hotel-room-usage-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Hotel_RoomUsage_View.jsp", RoomUsageReport.class);
                    break;
                case "hotel-rtype-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Hotel_RType_View.jsp", RoomTypeViewServlet.class);
                    break;
                case "purchase-order-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/POrder_View.jsp", PurchaseOrderView.class);
                    break;
                case "purchase-order-view-items":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/POrder_ViewItems.jsp", PurchaseOrderItemsServlet.class);
                    break;
                case "item-category-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Prod_CatView.jsp", CategoryViewServlet.class);
                    break;
                case "item-class-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Prod_ClaView.jsp", ClassViewServlet.class);
                    break;
                case "production-participants-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/ProdParticipants_View.jsp", ProdParticipantsViewServlet.class);
                    break;
                case "production-requirement-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/ProdReq_View.jsp", ProdReqViewServlet.class);
                    break;
                case "payment-voucher-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/PVoucher_View.jsp", PVoucherView.class);
                    break;
                case "rawm-stock-adj-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StockAdjView.jsp", StockAdjustmentViewServlet.class);
                    break;
                case "rawm-stock-bin-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StockBinView.jsp", StocksBinViewServlet.class);
                    break;
                case "rawm-stock-card-general":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StockCardGeneral.jsp", StockCardGeneralServlet.class);
                    break;
                case "rawm-return-outward-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StockIntakeReturnOutwardView.jsp", StockReturnOutwardView.class);
                    break;
                case "rawm-stock-intake-view-items":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StockIntakeView.jsp", StockIntakeViewServlet.class);
                    break;
                case "rawm-stock-intake-view-batch":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StockIntakeViewBatch.jsp", StockIntakeViewBatchServlet.class);
                    break;
                case "rawm-stock-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StocksView.jsp", StocksViewServlet.class);
                    break;
                case "rawm-stock-view-sheet":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StocksViewSheet.jsp", RawMStocksViewSheetServlet.class);
                    break;
                case "rawm-stock-transfer-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StockTransferView.jsp", StockTransferView.class);
                    break;
                case "rawm-stock-usage-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_StockUsageView.jsp", StockUsageView.class);
                    break;
                case "rawm-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/RawM_View.jsp", RawMaterialViewServlet.class);
                    break;
                case "sold-products-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_InvoiceViewItems_Pro.jsp", SalesInvoiceItemsServlet.class);
                    break;
                case "sold-products-profit-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_InvoiceViewItems_Profit.jsp", SalesInvoiceViewItemsProfit.class);
                    break;
                case "rendered-services-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_InvoiceViewItems.jsp", InvoiceItemsServlet2.class);
                    break;
                case "service-participants-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_ServiceParticipantsView.jsp", ServiceParticipantsView.class);
                    break;
                case "quotation-services-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_PInvoiceViewItems.jsp", InvoiceItemsServlet.class);
                    break;
                case "quotation-products-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_PInvoiceViewItems_Pro.jsp", PInvoiceViewItemsServlet.class);
                    break;
                case "customer-journal-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_JournalView.jsp", SalesJournalView.class);
                    break;
                case "sold-products-summary":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_InvoiceViewItems_Pro_Summary.jsp", SoldItemsSummaryServlet.class);
                    break;
                case "quotation-products-summary":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_PInvoiceViewItems_Pro_Summary.jsp", PInvoiceItemsSummaryServlet.class);
                    break;
                case "rendered-services-summary":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_InvoiceViewItems_Summary.jsp", InvoiceItemsSummaryServlet.class);
                    break;
                case "quotation-services-summary":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Sales_PInvoiceViewItems_Summary.jsp", InvoiceItemsSummaryServlet2.class);
                    break;
                case "service-booking-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/ServiceBooking_View.jsp", ServiceBookingView.class);
                    break;
                case "staff-leave-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Staff_Leave_View.jsp", StaffLeaveViewServlet.class);
                    break;
                case "staff-attendance-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StaffAttendance_View.jsp", StaffAttendanceView.class);
                    break;
                case "stock-adj-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockAdjView.jsp", StockAdjViewServlet.class);
                    break;
                case "stock-bin-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockBinView.jsp", StockBinViewServlet.class);
                    break;
                case "stock-card-general":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockCardGeneral.jsp", StockCardServlet2.class);
                    break;
                case "stock-return-inward-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockIntakeReturnInwardView.jsp", StockIntakeReturnInwardView.class);
                    break;
                case "stock-return-outward-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockIntakeReturnOutwardView.jsp", StockReturnOutwardViewServlet.class);
                    break;
                case "stock-intake-view-items":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockIntakeView.jsp", StockIntakeView.class);
                    break;
                case "stock-intake-view-batch":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockIntakeViewBatch.jsp", StockIntakeViewBatch.class);
                    break;
                case "stock-view-sheet":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StocksViewSheet.jsp", StocksViewSheet.class);
                    break;
                case "stock-transfer-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockTransferView.jsp", StockTransferViewServlet.class);
                    break;
                case "stock-usage-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/StockUsageView.jsp", StockUsageViewServlet.class);
                    break;
                case "supplier-customer-ledger":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Supp_Cust_Ledger.jsp", SupplierCustomerLedgerServlet.class);
                    break;
                case "supplier-journal-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Supp_JournalView.jsp", JournalViewServlet.class);
                    break;
                case "supplier-ledger":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Supp_Ledger.jsp", SupplierLedgerServlet.class);
                    break;
                case "supplier-s-invoice-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Supp_SInvoiceView.jsp", SupplierInvoiceViewServlet.class);
                    break;
                case "todo-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/User_TodoView.jsp", UserTodoViewServlet.class);
                    break;
                case "todo-view-done":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/User_TodoViewDone.jsp", UserTodoViewDoneServlet.class);
                    break;
                case "warehouse-view":
                    forwardReport(request, response, capturingResponse, db, session, jsonPayload, ctx, "/Whou_View.jsp", WareHouseViewServlet.class);
                    break;

                // The service list is a fixed JSON literal, so formatCode is forced to 3 whatever
                // format the URL asked for. No authentication is done for it.
                case "list":
                    formatCode = 3;
                    capturingResponse.append("{ \"status\":\"1\",\"services\":["
                            + " {\"name\":\"about\" ,\"desc\":\"About the API,its version and APP info\"},"
                            + "{\"name\":\"list\" ,\"desc\":\"Lists out the available services \"},"
                            + "{\"name\":\"get-quotation-details\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-invoice-details\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-receipt-details\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-c-journal-details\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"write-invoice\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"write-quotation\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"register-customer\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"register-service\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"register-product:\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"register-product-stock\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"write-receipt\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"edit-customer\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"invoice-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-invoices\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"quotations-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-quotations\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"payment-receipts-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-receipts\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"user-activity-log\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-activitylogs\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"supplier-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-suppliers\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"product-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-products-list\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-stock-list\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-salesitems\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"customer-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-customers\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"customer-ledger\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"get-customer-ledger\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"account-ledger\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"account-trial-balance\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"account-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"achievement-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"dept-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"level-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"service-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"staff-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"user-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"appraisal-report-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"appraisal-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"authorization-request-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"customer-ledger-general\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"customer-point-history\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"walkin-customer-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"bank-account-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"bank-lodgement-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"bank-statement\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"bank-transfer-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"bank-withdraw-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"budget-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"expense-pre-payment-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"expense-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"fixed-assets-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"loan-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"payroll-view-schedule-items\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"payroll-view-schedules\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"payroll-view-schedules-sheet\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"petty-cash-view-accounts\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"petty-cash-view-entries\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"petty-cash-ledger\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"requisition-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"gift-voucher-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"hotel-booking-View\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"hotel-room-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"hotel-room-usage-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"hotel-rtype-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"purchase-order-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"purchase-order-view-items\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"product-category-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"product-class-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"production-participants-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"production-requirement-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"payment-voucher-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-adj-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-bin-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-card-general\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-return-outward-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-intake-view-items\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-intake-view-batch\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-view-sheet\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-transfer-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-stock-usage-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rawm-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"sold-products-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"sold-products-profit-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rendered-services-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"service-participants-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"quotation-services-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"quotation-products-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"customer-journal-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"sold-products-summary\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"quotation-products-summary\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"rendered-services-summary\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"quotation-services-summary\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"service-booking-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"staff-leave-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"staff-attendance-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-adj-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-bin-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-card-general\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-return-inward-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-return-outward-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-intake-view-items\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-intake-view-batch\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-view-sheet\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-transfer-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"stock-usage-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"supplier-customer-ledger\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"supplier-journal-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"supplier-ledger\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"supplier-s-invoice-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"todo-view\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"todo-view-done\" ,\"desc\":\"" + "\"},"
                            + "{\"name\":\"warehouse-view\" ,\"desc\":\"" + "\"}"
                            + "]}");
                    writeFormatHeaders(formatCode, response);
                    break;
                // about answers without calling authenticate. session.deviceInfo and the app
                // fields therefore hold whatever the session has after initProperties, not the
                // values authenticate would set.
                case "about":
                    // formatCode can only be 1, 2, 3 or 8 here, because the format switch rejects
                    // anything else, so exactly one case writes the reply. HTML and XML share the
                    // same reply element.
                    switch (formatCode) {
                        case 1:
                        case 2:
                            capturingResponse.append("<reply "
                                    + " status=\"1\" api_version=\"" + version + "\" "
                                    + " app_name=\"" + session.appName + "\" "
                                    + " app_version=\"" + session.version + "." + session.build + "\" "
                                    + " client=\"" + session.deviceInfo + "\" "
                                    + ">");
                            break;
                        case 3:
                            capturingResponse.append("{ \"status\":\"1\""
                                    + "," + "\"api_version\":\"" + version + "\" "
                                    + "," + "\"app_name\":\"" + session.appName + "\" "
                                    + "," + "\"app_version\":\"" + session.version + "." + session.build + "\" "
                                    + "," + "\"client\":\"" + session.deviceInfo + "\" "
                                    + "}");
                            break;
                        case 8:
                            capturingResponse.append("\"status\":,\"1\"\n"
                                    + "\"api_version\":,\"" + version + "\"\n"
                                    + "\"app_name\":,\"" + session.appName + "\"\n"
                                    + "\"app_version\":,\"" + session.version + "." + session.build + "\"\n"
                                    + "\"client\":,\"" + session.deviceInfo + "\"\n");
                            break;
                    }
                    writeFormatHeaders(formatCode, response);
                    break;
                // An unknown service is answered with status 0 but throws nothing, so the response
                // is printed and the hit is still logged below.
                default:
                    switch (formatCode) {
                        case 1:
                        case 2:
                            capturingResponse.append("<reply "
                                    + " status=\"0\" error=\"Unknown service requested\" service=\"" + service + "\" "
                                    + ">");
                            break;
                        case 3:
                            capturingResponse.append("{ \"status\":\"0\""
                                    + "," + "\"error\":\"Unknown service requested\""
                                    + "," + "\"service\":\"" + service + "\" "
                                    + "}");
                            break;
                        case 8:
                            capturingResponse.append("status:,0\n"
                                    + "error:,Unknown service requested\n"
                                    + "service:,\"" + service + "\"\n");
                            break;
                    }
                    writeFormatHeaders(formatCode, response);
                    break;
            }
            // The captured body is printed only after the branch has set headers on the real
            // response.
            AppHelper.printString(response.getWriter(), capturingResponse.getContent());

            // Hit accounting runs after the reply is written. ctx.accessId is set only by
            // authenticate, so for list, about and unknown services it is still 0 here.
            try {
                db.executeUpdate("update `api_access` set `month_hitcount`=`month_hitcount`+1,"
                        + "`lasthit`=UTC_TIMESTAMP() where `id`=" + ctx.accessId);

                // The logged payload is the parameters object pretty-printed with a four-space
                // indent, or empty when there was none. The auth object is not part of it.
                String payload = "";
                if (jsonPayload.has("parameters")) {
                    payload = jsonPayload.getJSONObject("parameters").toString(4);
                }

                // One row per call: the service cut to 20 characters, the format token, the agent
                // tag, the client IP, the payload, and the first 100 characters of the reply.
                db.executeUpdate("insert into `api_hits` set"
                        + " `apiaccess_id`=" + ctx.accessId + " "
                        + ",`hittime`=UTC_TIMESTAMP()"
                        + ",`service`='" + AppHelper.substringRange(ctx.service, 0, 20) + "'"
                        + ",`rpmode`='" + ctx.responseFormat + "'"
                        + ",`agent`='" + ctx.agent + "'"
                        + ",`IP`='" + request.getRemoteAddr() + "'"
                        + ",`payload`='" + AppHelper.escapeSqlString(payload) + "'"
                        + ",`response`='" + AppHelper.escapeSqlString(AppHelper.substringRange(capturingResponse.getContent(), 0, 100)) + "'"
                        + "");
            } catch (Exception ex) {
                // A failure while logging is written out only in debug mode, and it never changes
                // the reply already sent.
                if (session.appDebugMode) {
                    AppHelper.logException(ex, session);
                }
            }

        } catch (Exception ex) {
            // Every failure from parsing, authentication or dispatch lands here and is turned into
            // a status-0 reply.
            if (session.appDebugMode) {
                AppHelper.logException(ex, session);
            }
            // formatCode holds whatever value it had when the failure happened: 3 if the format
            // segment had not parsed yet, or 1 for a detail route whose CSV was remapped.
            writeFormatHeaders(formatCode, response);
            PrintWriter writer = response.getWriter();

            // The message is escaped with escapeJsString for HTML, XML and JSON, and with csvField
            // for CSV.
            switch (formatCode) {
                case 1:
                case 2:
                    AppHelper.printString(writer, "<reply "
                            + " status=\"0\" error=\"" + AppHelper.escapeJsString(ex.getMessage()) + "\" "
                            + ">");
                    break;
                case 3:
                    AppHelper.printString(writer, "{ \"status\":\"0\""
                            + "," + "\"error\":\"" + AppHelper.escapeJsString(ex.getMessage()) + "\" "
                            + "}");
                    break;
                case 8:
                    AppHelper.printString(writer, "status:,0\n"
                            + "error:," + AppHelper.csvField(ex.getMessage()) + "\n");
                    break;
            }
        } finally {
            // An open transaction left behind by a failed dispatch is rolled back under a label of
            // the form clientId-userId-API-service, built from getServletInfo and the parsed
            // service name.
            try {
                if (db != null) {
                    db.rollbackIfInTransaction(session.getClientId() + "-" + session.getUserId() + "-" + getServletInfo() + "-" + service);
                }
            } catch (Exception ex) {
                // Rollback errors are logged even outside debug mode, and disconnect still runs
                // after them.
                AppHelper.logException(ex, session);
            }
            // The connection is closed on every path that opened it, successful or not.
            if (db != null) {
                db.disconnect();
                db = null;
            }
            if (session.appDebugMode) {
                System.out.println("API finished execution");
            }
        }
    }

    // Checks the subscription, the company's API switch and the key/secret pair, then loads the
    // key owner's user account and company data into the session. It must run before any dispatch,
    // because it also sets ctx.accessId and points db at the client database. Every failure throws
    // and ends in the caller's error reply.
    @SneakyThrows
    public static void authenticate(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session, ApiCallContext ctx) {
        // The client session is filled first, and the expired property it leaves is read next.
        AppHelper.initClientSession(request, response, session);
        // An expired property of 0 stops the call with CleanupException.
        if (session.appProperties.getIntProperty("expired") == 0) {
            throw new CleanupException("Your subscription to use this online-software has expired.");
        }
        // Switches the connection from the admin database to the client database named by the
        // DBName property. The queries below run there.
        db.database = session.appProperties.getProperty("DBName");

        // Only the first companypref row is read, and AllowAccessAPI must be exactly 1.
        ResultSetWrapper accessPreference = db.query("SELECT `AllowAccessAPI` from `companypref` limit 1 ");
        accessPreference.next();

        if (accessPreference.getInt("AllowAccessAPI") != 1) {
            throw new IOException("Access-API is not allowed. It can be enabled in " + session.getCompanyLabel() + " preferences");
        }
        accessPreference.refreshRows();

        // The secret is matched through the SQL sha1 function, so the api_secret column is
        // compared with the SHA-1 hex digest of the sent secret, not the secret itself.
        ResultSetWrapper result = db.query("SELECT `id`,`uid`,`status` from `api_access`"
                + " where `api_key`='" + ctx.apiKey + "' and `api_secret`=sha1('" + ctx.apiSecret + "') ");

        // No matching row means the key or secret is wrong. The message is translated for the
        // session.
        if (!result.first()) {
            throw new IOException(AppHelper.translate(session, "Given authentication credentials are invalid"));
        }
        // A key that exists but has a status other than 1 is refused.
        if (result.getInt("status") != 1) {
            throw new IOException("Your use of access-API is not enabled");
        }
        // id and uid are read before refreshRows. id becomes ctx.accessId for the hit counter, and
        // uid selects the user account the call runs as.
        int id = result.getInt("id");
        int uid = result.getInt("uid");
        result.refreshRows();
        ctx.accessId = id;
        // The device timestamp is the absolute hash of the agent tag, so a given agent string
        // always maps to the same value. Device info reads, for example, API:1-apiuser-API for
        // version 1 and no User-Agent.
        session.deviceTimestamp = AppHelper.absInt(ctx.agent.hashCode()) + "";
        session.deviceInfo = "API:" + ctx.version + "-" + ctx.agent + "-API";
        session.ipAddress = request.getRemoteAddr();
        AppHelper.loadSettings(request, db, session);
        AppHelper.applyDebugMode(request, db, session);

        // The user account for uid is loaded after settings and debug mode, and the company data
        // last.
        AppHelper.loadUserAccount(db, session, uid);
        AppHelper.loadCompanyData(db, session);
    }

    // Runs a report. It takes the caller's parameters, or an empty map when none were sent, turns
    // an optional lastupdated window into the report's date parameters, sets rpMode to the
    // requested format code, then authenticates and dispatches. Unlike the write helpers, it never
    // fails for missing parameters.
    public <T extends BaseServlet> void forwardReport(HttpServletRequest request, HttpServletResponse response, CapturingResponse capturingResponse, DbConnector db, SessionSettings session, JSONObject jsonPayload, ApiCallContext ctx, String path, Class<T> report) {
        TreeMap<String, String[]> paramTree = parseParameters(jsonPayload);
        if (paramTree == null) {
            paramTree = new TreeMap<>();
        }
        // lastupdated is consumed and removed here, so the report itself never sees it.
        if (paramTree.containsKey("lastupdated")) {
            String option = paramTree.get("lastupdated")[0];
            paramTree.remove("lastupdated");
            switch (option) {
                // all turns paging off and covers every date from 1970-01-01 to today, with
                // DateObject set to -1.
                case "all":
                    paramTree.put("_pagenationdisabled", new String[]{"1"});
                    paramTree.put("startDate", new String[]{"1970-01-01"});
                    paramTree.put("stopDate", new String[]{AppHelper.nowDateString()});
                    paramTree.put("DateObject", new String[]{"-1"});
                    break;
                default:
                    // Any other value is a count followed by a unit letter: digitsOnly gives the
                    // count, and the last character gives the unit. 3d gives LastUpdate = now -
                    // 3*86400, that is now - 259200 seconds; 2h gives now - 7200. The product is
                    // computed in int, so it stays exact for up to 68 years.
                    int units = Integer.parseInt(AppHelper.digitsOnly(option));
                    char specifier = option.charAt(option.length() - 1);
                    // A unit letter other than y, d, h or m adds no LastUpdate.
                    switch (specifier) {
                        case 'y':
                            // A year counts as 365 days of 86400 seconds, which is 31536000
                            // seconds per unit.
                            paramTree.put("LastUpdate", new String[]{(AppHelper.nowEpochSeconds() - (units * 365 * 24 * 60 * 60)) + ""});
                            break;
                        case 'd':
                            paramTree.put("LastUpdate", new String[]{(AppHelper.nowEpochSeconds() - (units * 24 * 60 * 60)) + ""});
                            break;
                        case 'h':
                            paramTree.put("LastUpdate", new String[]{(AppHelper.nowEpochSeconds() - (units * 60 * 60)) + ""});
                            break;
                        case 'm':
                            paramTree.put("LastUpdate", new String[]{(AppHelper.nowEpochSeconds() - (units * 60)) + ""});
                            break;
                    }
                    break;
            }
        }
        // The report receives the caller's format code as rpMode, for example 3 for JSON or 8 for
        // CSV.
        paramTree.put("rpMode", new String[]{ctx.formatCode + ""});
        authenticate(request, response, db, session, ctx);

        dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, path, report);
        writeFormatHeaders(ctx.formatCode, response);
    }

    // Runs a create or write page. Parameters are required, rpMode is fixed at 4, and the caller's
    // format only sets the reply headers.
    @SneakyThrows
    public <T extends BaseServlet> void forwardWrite(HttpServletRequest request, HttpServletResponse response, CapturingResponse capturingResponse, DbConnector db, SessionSettings session, JSONObject jsonPayload, ApiCallContext ctx, String path, Class<T> report) {
        TreeMap<String, String[]> paramTree = parseParameters(jsonPayload);
        if (paramTree == null) {
            throw new IOException("No parameters given");
        }

        paramTree.put("rpMode", new String[]{"4"});
        authenticate(request, response, db, session, ctx);
        dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, path, report);
        writeFormatHeaders(ctx.formatCode, response);
    }

    // Same steps as forwardWrite, but rpMode is 5. Only edit-customer uses it.
    @SneakyThrows
    public <T extends BaseServlet> void forwardEdit(HttpServletRequest request, HttpServletResponse response, CapturingResponse capturingResponse, DbConnector db, SessionSettings session, JSONObject jsonPayload, ApiCallContext ctx, String path, Class<T> report) {
        TreeMap<String, String[]> paramTree = parseParameters(jsonPayload);
        if (paramTree == null) {
            throw new IOException("No parameters given");
        }

        paramTree.put("rpMode", new String[]{"5"});
        authenticate(request, response, db, session, ctx);
        dispatchToClass(new ParameterRequestWrapper(request, paramTree), capturingResponse, db, session, path, report);
        writeFormatHeaders(ctx.formatCode, response);
    }

    // Sets wildcard CORS headers on every call, plus the content type for the format. setHeader
    // replaces earlier values, so calling this more than once in a request leaves one copy of each
    // header. Any other code sets no content type.
    public void writeFormatHeaders(int formatCode, HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Headers", "*");
        switch (formatCode) {
            case 1:
                AppHelper.setHtmlContentType(response);
                break;
            case 2:
                AppHelper.setXmlContentType(response);
                break;
            case 3:
                AppHelper.setJsonContentType(response);
                break;
            case 8:
                AppHelper.setCsvContentType(response);
                break;
        }
    }

    // Flattens the payload's parameters object into the single-value String[] map that
    // ParameterRequestWrapper takes. It returns null when there is no parameters key, which lets
    // callers tell absent parameters from an empty object.
    public TreeMap<String, String[]> parseParameters(JSONObject payload) {
        TreeMap<String, String[]> paramTree = null;
        if (payload.has("parameters")) {
            JSONObject parameters = payload.getJSONObject("parameters");
            paramTree = new TreeMap<>();
            Iterator<String> keys = parameters.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                Object value = parameters.get(key);
                // Nested objects, arrays and JSON null are skipped, so {ID:5, items:[...],
                // note:null} yields only ID mapped to a one-element array holding 5.
                if (value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL) {
                    continue;
                }
                // Scalars become strings through String.valueOf, so 5 gives "5" and true gives
                // "true". The TreeMap keeps the keys sorted.
                paramTree.put(key, new String[]{String.valueOf(value)});
            }
        }
        return paramTree;
    }

    // Returns API, which also forms part of the rollback label in handleRequest.
    @Override
    public String getServletInfo() {
        return "API";
    }

    /** One API call: what its URL and credentials say, and the access key it was granted under. */
    public static class ApiCallContext {
        final ApiServlet servlet;
        String version;
        String apiKey;
        /**
         * The secret exactly as sent. authenticate passes it to the SQL sha1 function.
         */
        String apiSecret;
        /**
         * Agent tag taken from the User-Agent or POST path segment 3. It is logged in api_hits and
         * used for the session's device info and timestamp.
         */
        String agent;
        /**
         * The format token from the URL, json by default. It is logged as rpmode in api_hits.
         */
        String responseFormat;
        String service;
        /**
         * Numeric format code from the URL. The CSV-to-HTML remap on the detail routes changes
         * only handleRequest's local copy, not this field.
         */
        int formatCode;
        /**
         * The api_access id set by authenticate, which is 0 until then. It is used to count and
         * log the hit.
         */
        int accessId;

        ApiCallContext(ApiServlet servlet) {
            this.servlet = servlet;
        }
    }

}
