/*
 * Builds a cash book report. After session and module-access checks it reads a date range, a
 * location, an optional currency and a detail toggle. It then sums the movements from six tables
 * dated before the start into brought-forward figures, and lists the movements inside the range.
 * Receipts, bank lodgements, bank withdrawals, approved expenses, petty-cash items and approved
 * payment vouchers are each mapped onto four columns: debit cash and bank (LC, LB) and credit cash
 * and bank (RC, RB). rpMode 1 writes an HTML table with sums, totals, closing and next-period
 * balances, and rpMode 2 writes Result elements inside a data element. Any rpMode outside 1 to 5
 * writes the search form, which posts back with rpMode 1, and every branch ends by handing one
 * StringBuilder to AppHelper.writeOutput.
 */
package reports;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the path ending in .jsp map to this one servlet, and the annotation name
 * equals the string returned by getServletInfo.
 */
@WebServlet(name = "Reports_CashBook", urlPatterns = {"/Reports_CashBook", "/Reports_CashBook.jsp"})
public class CashBookReportServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbconn, SessionSettings SessionSettings) {
        // The session is checked first and module access second, both ahead of any parameter read
        // or query in this method.
        AppHelper.checkSession(request, response, SessionSettings, dbconn);
        // access check for report module 517
        AppHelper.checkModuleAccess(request, SessionSettings, dbconn, "517", true);
        // The script name is used only by the search form, to build the id of the div that the
        // form targets, so the two ids always match.
        String script = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder("");
        // rpMode picks the output: 1 and 2 build the table or the XML, 3 runs the same queries and
        // loop but appends nothing, 4 and 5 append nothing, and any other value shows the search
        // form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // An empty DepartmentID leaves the LocationID condition out of every branch of
                // both queries, so all locations are read.
                String DepartmentID = AppHelper.locationFilter(request, SessionSettings, dbconn);
                String AccountCode = "";
                String groupby = "";
                String StartDate = AppHelper.startDate(request, SessionSettings);
                String StopDate = AppHelper.stopDate(request, SessionSettings);
                String TodayDate = AppHelper.currentDate();
                // When DatePeriodList.isBefore(TodayDate, StopDate) holds, the stop date is
                // replaced by today. The detail range, the SUMS label and the C/D date then all
                // end at today.
                if (DatePeriodList.isBefore(TodayDate, StopDate)) {
                    StopDate = TodayDate;
                }
                // Only the value 1 turns on per-row output. The totals and balances are computed
                // the same way whether the toggle is on or off.
                boolean showeachtransaction = (AppHelper.getIntParam(request, "showeachtransaction") == 1 ? true : false);
                String CurrencyCode = "";
                // Without multi-currency the code stays empty, so no Currency condition is added
                // and amounts are read as stored.
                if (SessionSettings.isMultiCurrency()) {
                    CurrencyCode = AppHelper.getStringParam(request, "Currency");
                    // the code goes into SQL string literals, so quotes and backslashes are escaped
                    if (CurrencyCode != null) {
                        CurrencyCode = CurrencyCode.replace("\\", "\\\\").replace("'", "''");
                    }
                }
                String ConvertMode = "";
                // With multi-currency on but no currency chosen, every Amount in both queries is
                // multiplied by the row's `ToGCRate` column, and rows of all currencies are summed
                // after that multiplication. With a currency chosen, ConvertMode stays empty and
                // only that currency's rows are read.
                if (SessionSettings.isMultiCurrency() && !AppHelper.hasValue(CurrencyCode)) {
                    ConvertMode = "*`ToGCRate`";
                }

                // brought-forward totals of everything before the start date
                String Sql1 = " select "
                        + " sum(`Data`.`LC`) as `TLC`"
                        + " ,sum(`Data`.`LB`) as `TLB`"
                        + " ,sum(`Data`.`RC`) as `TRC`"
                        + " ,sum(`Data`.`RB`) as `TRB`"
                        + " from ( \n"
                        + " select "
                        + " sum(if(`PaymentMode`=0,`Amount`" + ConvertMode + ",0)) as `LC`"
                        + ",sum(if(`PaymentMode`!=0,`Amount`" + ConvertMode + ",0)) as `LB`"
                        + ",0 as `RC`"
                        + ",0 as `RB`"
                        + " from `receipts` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`=  '" + DepartmentID + "' and " : "")
                        + " `DateTime` < '" + StartDate + "'"
                        + "\n"
                        + " Union All "
                        + " select "
                        + " 0 as `LC`"
                        + ",sum(`Amount`" + ConvertMode + ") as `LB`"
                        + ",sum(`Amount`" + ConvertMode + ") as `RC`"
                        + ",0 as `RB`"
                        + " from `bankedcash` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + " `Approved`=1 and  `DateCashReceived` < '" + StartDate + "' "
                        + "\n"
                        + " Union All "
                        + " select "
                        + " sum(`Amount`" + ConvertMode + ") as `LC`"
                        + ",0 as `LB`"
                        + ",0 as `RC`"
                        + ",sum(`Amount`" + ConvertMode + ") as `RB`"
                        + " from `bankwithdraws` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + " `IsExpense`=0 and  `DateWithDrawn` < '" + StartDate + "' "
                        + "\n"
                        + " Union All "
                        + " select  "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",sum(if(`FundFrom`=0,`Amount`" + ConvertMode + ",0)) as `RC`"
                        + ",sum(if(`FundFrom`!=0,`Amount`" + ConvertMode + ",0)) as `RB`"
                        + " from `expensies` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + "  `Approved`=1 and  `DateTime` < '" + StartDate + "' "
                        + "\n"
                        + " Union All "
                        + " select  "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",sum(`Amount`" + ConvertMode + ") as `RC`"
                        + ",0 as `RB`"
                        + " from `pettycashitem` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + "  `Type` =2 and  `Date` < '" + StartDate + "' "
                        + "\n"
                        + " Union All "
                        + " select "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",sum(if(`Mode`=0,`Amount`" + ConvertMode + ",0)) as `RC`"
                        + ",sum(if(`Mode`!=0,`Amount`" + ConvertMode + ",0)) as `RB`"
                        + " from `pvoucher` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + "  `Approved`=1 and  `Date` < '" + StartDate + "'"
                        + "\n"
                        + " ) as `Data`";
                // Each inner branch returns one row of sums, and the outer select adds them into
                // TLC, TLB, TRC and TRB. UNION ALL matters here: plain UNION would merge two
                // branches that happened to produce the same four sums, and one of the amounts
                // would be lost. A lodgement adds to both LB and RC, and a withdrawal that is not
                // an expense adds to both LC and RB. Every condition is strictly before StartDate,
                // so nothing counted here reappears in the BETWEEN range of the detail query.
                ResultSetWrapper rsBForwardObject = dbconn.query(Sql1);
                // An aggregate select without GROUP BY returns exactly one row, so a single next()
                // positions on it.
                rsBForwardObject.next();
                double lastTLC = rsBForwardObject.getRoundedDouble("TLC");
                double lastTLB = rsBForwardObject.getRoundedDouble("TLB");
                double lastTRC = rsBForwardObject.getRoundedDouble("TRC");
                double lastTRB = rsBForwardObject.getRoundedDouble("TRB");
                // Each pair is netted so only the larger side keeps a balance. With TLC 500 and
                // TRC 300, balNLC is 200 and balNRC is 0; with TLC 300 and TRC 500 it is the other
                // way round. Bank is netted the same way from TLB and TRB.
                double balNLC = (lastTLC - lastTRC > 0 ? lastTLC - lastTRC : 0);
                double balNLB = (lastTLB - lastTRB > 0 ? lastTLB - lastTRB : 0);
                double balNRC = (lastTRC - lastTLC > 0 ? lastTRC - lastTLC : 0);
                double balNRB = (lastTRB - lastTLB > 0 ? lastTRB - lastTLB : 0);

                // These netted values are what both output modes print as brought forward, and
                // what the footer adds into TOTALS.
                double balLC = balNLC;
                double balLB = balNLB;
                double balRC = balNRC;
                double balRB = balNRB;
                String balLabel = "";
                String balDesc = "";
                // The labels are filled only when some balance is non-zero. Otherwise the HTML B/F
                // rows are still written, with empty labels and zero amounts.
                if (balLC != 0 || balLB != 0 || balRC != 0 || balRB != 0) {
                    balLabel = "Net B/F:";
                    balDesc = AppHelper.translate(SessionSettings, "Balance") + " B/F:";
                }

                // The same variable is reused for the detail query, which returns one row per
                // movement dated from StartDate to StopDate inclusive. Here LC, LB, RC and RB are
                // 0/1 flags, because MySQL comparisons such as `PaymentMode`=0 yield 1 or 0, and
                // Value carries the amount. LF is 'C' only for lodgements and withdrawals, the
                // branches that set one cash flag and one bank flag together.
                Sql1 = " select * from"
                        + " ("
                        /*  Receipts ops here */
                        + "  select "
                        + " `PaymentMode`=0 as `LC`"
                        + ",`PaymentMode`!=0 as `LB`"
                        + ",0 as `RC`"
                        + ",0 as `RB`"
                        + ",'' as `LF`"
                        + ",`ID`"
                        + ",Date(`DateLastEdited`) as `DateTime`"
                        + ",Time(`DateLastEdited`) as `DateTime_`"
                        + ", `DateTime` as `Date`"
                        + ", if(`PaymentMode`=0,CONCAT('Payment Receipt Cash/',`Purpose`),CONCAT('Payment Receipt Bank /',`Purpose`)) as `Description`"
                        + ",`Amount`" + ConvertMode + " as  `Value` "
                        + " from `receipts` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`=  '" + DepartmentID + "' and " : "")
                        + " `DateTime` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                        + " Union "
                        /* Bank Deposit ops here */
                        + " select "
                        + " 0 as `LC`"
                        + ",1 as `LB`"
                        + ",1 as `RC`"
                        + ",0 as `RB`"
                        + ",'C' as `LF`"
                        + ",`ID`"
                        + ",`DateTime`"
                        + ",`DateTime_`"
                        + ",`DateCashReceived` as `Date`"
                        + ",CONCAT('Bank Lodgement /',`Depositor`,'/',`Notes`) as `Description`"
                        + ",`Amount`" + ConvertMode + " as  `Value`"
                        + " from `bankedcash` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + " `Approved`=1 and `DateCashReceived` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                        + " Union "
                        + " select "
                        + " 1 as `LC`"
                        + ",0 as `LB`"
                        + ",0 as `RC`"
                        + ",1 as `RB`"
                        + ",'C' as `LF`"
                        + ",`ID`"
                        + ",`DateTime`"
                        + ",`DateTime_`"
                        + ",`DateWithDrawn` as `Date`"
                        + ",CONCAT('Bank Withdrawal /',`Beneficiary`,'/',`Notes`) as `Description`"
                        + ",`Amount`" + ConvertMode + " as `Value`"
                        + " from `bankwithdraws` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + " `IsExpense`=0 and  `DateWithDrawn` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                        + " Union "
                        /* Expence here */
                        + " select  "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",`FundFrom`=0 as `RC`"
                        + ",`FundFrom`!=0 as `RB`"
                        + ",'' as `LF`"
                        + ",`ID`"
                        + ",`DateTimeRegistered` as `DateTime`"
                        + ",`DateTimeRegistered_` as `DateTime_`"
                        + ",`DateTime` as `Date`"
                        + ", CONCAT('Expense /',`Beneficiary`,'/',`Purpose`) as `Description`"
                        + ", `Amount`" + ConvertMode + " as `Value`"
                        + " from `expensies` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + "  `Approved`=1 and `DateTime` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                        + " Union "
                        + " select  "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",1 as `RC`"
                        + ",0 as `RB`"
                        + ",'' as `LF`"
                        + ",`ID`"
                        + ",`DateTime`"
                        + ",`DateTime_`"
                        + ",`Date`"
                        + ", CONCAT('Petty-Cash Expense /',`Purpose`) as `Description`"
                        + ",`Amount`" + ConvertMode + " as `Value`"
                        + " from `pettycashitem` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + "  `Type` =2 and  `Date` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                        + " Union "
                        /*Payment Voucher */
                        + " select "
                        + " 0 as `LC`"
                        + ",0 as `LB`"
                        + ",`Mode`=0 as `RC`"
                        + ",`Mode`!=0 as `RB`"
                        + ",'' as `LF`"
                        + ",`ID`"
                        + ",`DateRegistered` as `DateTime`"
                        + ",`DateRegistered_` as `DateTime_`"
                        + ",`Date`"
                        + ", CONCAT('Payment Voucher /',`Receiver`,'/',`Purpose`) as `Description`"
                        + ", `Amount`" + ConvertMode + " as `Value`"
                        + " from `pvoucher` where "
                        + (!CurrencyCode.isEmpty() ? "`Currency`= '" + CurrencyCode + "' and " : "")
                        + " "
                        + (!DepartmentID.isEmpty() ? "`LocationID`= '" + DepartmentID + "' and " : "")
                        + "  `Approved`=1 and `Date` BETWEEN '" + StartDate + "'  and '" + StopDate + "'"
                        + " ) as `Data` order by `Data`.`DateTime` ASC,`Data`.`DateTime_` ASC"; //use the datetime col as a smaller alias for date col.
                // Rows are ordered by the DateTime and DateTime_ aliases. For receipts these are
                // the date and time of DateLastEdited, and for expenses and vouchers the
                // registration date and time. The Date shown in each row is the business date used
                // for filtering, so the listed order can differ from the order of the shown dates.
                ResultSetWrapper rsObject = dbconn.query(Sql1);
                String currentCharge;
                // SNCounter numbers the XML elements. The B/F element is written with 0 before the
                // loop, and each fetched row increments it first, so rows start at 1 and the
                // counter still advances when detail output is off.
                int SNCounter = 0;
                int col1 = 0;
                // The truST values hold the period totals per column. They are added for every
                // fetched row, whether or not the row is printed, so the footer is the same with
                // the detail toggle on or off.
                double truSTLC = 0;
                double truSTLB = 0;
                double truSTRC = 0;
                double truSTRB = 0;
                // The HTML header has eight columns: date, description, reference, the L.F mark,
                // then two Dr (receipts) and two Cr (payouts) amount columns in LC, LB, RC, RB
                // order.
                if (rpMode == 1) {
                    AppHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter1 noadvtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th ></th><th ></th><th ></th><th ></th>"
                            + "<th colspan='2' class=\"left br1\">Dr.(Receipts)</th>"
                            + "<th colspan='2' class=\"right\">Cr.(Payouts)</th></tr>"
                            + "<tr><th st=\"3\">" + AppHelper.translate(SessionSettings, "Date") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(SessionSettings, "Description") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(SessionSettings, "Ref No") + "</th>"
                            + "<th st=\"0\">L.F</th>"
                            + "<th st=\"2\" class=\"bb1\">" + AppHelper.translate(SessionSettings, "Cash") + "</th>"
                            + "<th st=\"2\" class=\"bb1 br1\">" + AppHelper.translate(SessionSettings, "Bank") + "</th>"
                            + "<th st=\"2\" class=\"bb1\">" + AppHelper.translate(SessionSettings, "Cash") + "</th>"
                            + "<th st=\"2\" class=\"bb1\">" + AppHelper.translate(SessionSettings, "Bank") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // Mode 2 wraps its Result elements in a data element, which is closed after the
                // loop.
                if (rpMode == 2) {
                    AppHelper.appendHtml(sb, "<data>");
                }
                // brought-forward rows for this period
                if (rpMode == 1) {
                    // The first B/F row shows one net figure spanning all four amount columns: Dr
                    // cash plus bank minus Cr cash plus bank. With balLC 200, balLB 0, balRC 0 and
                    // balRB 50, it shows 150.
                    currentCharge = "<tr><td></td><td class=\"right ital\">" + balLabel + "</td>"
                            + "<td></td>"
                            + "<td></td>"
                            + "<td class=\"center bb1\" colspan=\"4\">"
                            + AppHelper.formatAmount((balLC + balLB - (balRC + balRB)), SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</td> \n"
                            + "</tr>";
                    AppHelper.appendHtml(sb, currentCharge);
                    // The second B/F row repeats the netted balances one per column, so each
                    // column's TOTALS later equals this figure plus its SUMS figure.
                    currentCharge = "<tr><td></td><td class=\"right ital\">" + balDesc + "</td>"
                            + "<td></td>"
                            + "<td></td>"
                            + "<td >"
                            + AppHelper.formatAmount(balLC, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</td> \n"
                            + "<td class=\"br1\">"
                            + AppHelper.formatAmount(balLB, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</td> \n"
                            + "<td >"
                            + AppHelper.formatAmount(balRC, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</td> \n"
                            + "<td>"
                            + AppHelper.formatAmount(balRB, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</td> \n"
                            + "</tr>";
                    AppHelper.appendHtml(sb, currentCharge);
                }
                if (rpMode == 2) {
                    // The XML B/F element has SN 0 and the four netted balances with two decimals.
                    // Its Date, RefNo, LRSide and CashOrBank are left empty.
                    currentCharge = "<Result SN=\"" + SNCounter
                            + "\" "
                            + "Date=\"\" \n"
                            + "Description=\"" + balDesc + "\" "
                            + "RefNo=\"\" \n"
                            + "LRSide=\"\" \n"
                            + "CashOrBank=\"\"\n"
                            + "LC=\"" + AppHelper.formatAmount(balLC, 2) + "\" "
                            + "LB=\"" + AppHelper.formatAmount(balLB, 2) + "\" "
                            + "RC=\"" + AppHelper.formatAmount(balRC, 2) + "\" "
                            + "RB=\"" + AppHelper.formatAmount(balRB, 2) + "\" "
                            + "Currency=\"" + SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode) + "\" "
                            + "/>\t";
                    AppHelper.appendHtml(sb, currentCharge);
                }
                // Each fetched row is one movement. Its flags decide which columns receive its
                // Value, and a contra row fills two of them.
                while (rsObject.next()) {
                    SNCounter++;
                    // each row's flags decide in which of the four columns its value is shown
                    double LCableAmount = (rsObject.getInt("LC") == 1 ? rsObject.getRoundedDouble("Value") : 0);
                    double LBableAmount = (rsObject.getInt("LB") == 1 ? rsObject.getRoundedDouble("Value") : 0);
                    double RCableAmount = (rsObject.getInt("RC") == 1 ? rsObject.getRoundedDouble("Value") : 0);
                    double RBableAmount = (rsObject.getInt("RB") == 1 ? rsObject.getRoundedDouble("Value") : 0);
                    // A lodgement of 1000 has LB and RC set, so 1000 is added to both truSTLB and
                    // truSTRC: the Dr bank and Cr cash columns each grow by 1000.
                    truSTLC += LCableAmount;
                    truSTLB += LBableAmount;
                    truSTRC += RCableAmount;
                    truSTRB += RBableAmount;

                    if ((rpMode == 1) && showeachtransaction) {
                        // The shown date combines the business Date with the time from DateTime_,
                        // in the session's time zone and date format. The description is
                        // HTML-escaped before it goes into the cell.
                        currentCharge = "<tr><td>"
                                + AppHelper.formatDate(SessionSettings.timeZoneOffset, SessionSettings.getDateFormat(), rsObject.getString("Date"), rsObject.getString("DateTime_"))
                                + "</td>"
                                + "<td>" + AppHelper.escapeHtml(rsObject.getString("Description")) + "</td>"
                                + "<td>" + rsObject.getString("ID") + "</td>"
                                + "<td>" + rsObject.getString("LF") + "</td>"
                                + "<td >"
                                + AppHelper.formatAmount(LCableAmount, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                                + "</td> \n"
                                + "<td class=\"br1\">"
                                + AppHelper.formatAmount(LBableAmount, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                                + "</td> \n"
                                + "<td >"
                                + AppHelper.formatAmount(RCableAmount, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                                + "</td>"
                                + " \n"
                                + "<td>"
                                + AppHelper.formatAmount(RBableAmount, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                                + "</td>"
                                + " \n"
                                + "</tr>";
                        AppHelper.appendHtml(sb, currentCharge);
                    }
                    if ((rpMode == 2) && showeachtransaction) {
                        // For a lodgement (LB and RC set), LRSide is 0 and CashOrBank is 1. For a
                        // withdrawal (LC and RB set), both are 0. For a voucher with Mode not 0
                        // (RB only), both are 1. The description is XML-escaped because it is
                        // placed inside an attribute value.
                        currentCharge = "<Result SN=\"" + SNCounter
                                + "\" "
                                + "Date=\"" + AppHelper.formatDate(SessionSettings.timeZoneOffset, SessionSettings.getDateFormat(), rsObject.getString("Date"), rsObject.getString("DateTime_")) + "\" "
                                + "Description=\"" + AppHelper.escapeXml(rsObject.getString("Description")) + "\" "
                                // Ref No as the page shows it; side (0 Dr receipts, 1 Cr payouts) and cash (0) or bank (1) of the row's first column
                                + "RefNo=\"" + rsObject.getString("ID") + "\" "
                                + "LRSide=\"" + (rsObject.getInt("LC") == 1 || rsObject.getInt("LB") == 1 ? 0 : 1) + "\" "
                                + "CashOrBank=\"" + (rsObject.getInt("LC") == 1 ? 0 : rsObject.getInt("LB") == 1 ? 1 : rsObject.getInt("RB")) + "\" "
                                + "LC=\"" + AppHelper.formatAmount(LCableAmount, 2) + "\" "
                                + "LB=\"" + AppHelper.formatAmount(LBableAmount, 2) + "\" "
                                + "RC=\"" + AppHelper.formatAmount(RCableAmount, 2) + "\" "
                                + "RB=\"" + AppHelper.formatAmount(RBableAmount, 2) + "\" "
                                + "Currency=\" " + SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode) + "\" "
                                + "/>\t";
                        AppHelper.appendHtml(sb, currentCharge);
                    }
                }

                /* Calculate C/D balances here*/
                if (rpMode == 1) {
                    // The footer's first row shows only the period sums, labelled with the start
                    // and stop dates. The total class is added to its cells only when rows were
                    // listed above them.
                    currentCharge = "</tbody>"
                            + "<tfoot>"
                            + "<tr><th></th><th class=\"right ital\">SUMS( "
                            + StartDate + " TO " + StopDate + "):"
                            + "</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\""
                            + (showeachtransaction ? "total" : "") + "\">"
                            + AppHelper.formatAmount(truSTLC, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\""
                            + (showeachtransaction ? "total" : "") + " br1\">"
                            + AppHelper.formatAmount(truSTLB, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\""
                            + (showeachtransaction ? "total" : "") + "\">"
                            + AppHelper.formatAmount(truSTRC, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\""
                            + (showeachtransaction ? "total" : "") + "\">"
                            + AppHelper.formatAmount(truSTRB, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "</tr>";
                    AppHelper.appendHtml(sb, currentCharge);

                    // TOTALS add the brought-forward value of each column to that column's period
                    // sum.
                    double truTLC = truSTLC + balLC;
                    double truTLB = truSTLB + balLB;
                    double truTRC = truSTRC + balRC;
                    double truTRB = truSTRB + balRB;
                    currentCharge = "<tr><th></th><th class=\"right\">TOTALS:</th><th></th><th></th><th class=\"bt1\">"
                            + AppHelper.formatAmount(truTLC, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1 br1\">"
                            + AppHelper.formatAmount(truTLB, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(truTRC, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(truTRB, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "</tr>";
                    AppHelper.appendHtml(sb, currentCharge);


                    // The closing balance is the amount that evens the two sides, placed on the
                    // smaller side. N values go under the Dr columns when credits exceed debits,
                    // and P values go under the Cr columns when debits exceed credits. With truTLC
                    // 1200 and truTRC 900, PClosingBal is 300 and NClosingBal is 0, so the row
                    // after the C/D line shows 1200 on both cash sides.
                    double NClosingBal = (truTRC - truTLC > 0 ? truTRC - truTLC : 0);
                    double NClosingBalBank = (truTRB - truTLB > 0 ? truTRB - truTLB : 0);
                    double PClosingBal = (truTLC - truTRC > 0 ? truTLC - truTRC : 0);
                    double PClosingBalBank = (truTLB - truTRB > 0 ? truTLB - truTRB : 0);
                    // Closing Balances
                    currentCharge = "<tr><th>" + AppHelper.formatDate(SessionSettings.timeZoneOffset, SessionSettings.getDateFormat(), StopDate) + "</th>"
                            + "<th class=\"right\">"
                            + AppHelper.translate(SessionSettings, "Balance")
                            + " C/D:"
                            + "</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(NClosingBal, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1 br1\">"
                            + AppHelper.formatAmount(NClosingBalBank, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(PClosingBal, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(PClosingBalBank, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "</tr>"

                            + "<tr>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(truTLC + NClosingBal, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1 br1\">"
                            + AppHelper.formatAmount(truTLB + NClosingBalBank, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(truTRC + PClosingBal, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(truTRB + PClosingBalBank, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "</tr>";
                    AppHelper.appendHtml(sb, currentCharge);

                    // The balance brought down for the next period is the C/D balance moved to the
                    // opposite side. The 300 under Cr cash in the example above reappears under Dr
                    // cash, dated the day after StopDate.
                    double NOpeningBal = PClosingBal;
                    double NOpeningBalBank = PClosingBalBank;
                    double POpeningBal = NClosingBal;
                    double POpeningBalBank = NClosingBalBank;

                    // The Net B/D row below is Dr cash plus bank minus Cr cash plus bank of these
                    // swapped values. With 300 Dr cash and 50 Cr bank, it shows 250.
                    currentCharge = "<tr><th>"
                            + AppHelper.formatDate(SessionSettings.timeZoneOffset, SessionSettings.getDateFormat(), DatePeriodList.addDays(StopDate, 1, dbconn))
                            + "</th>"/* get next date*/
                            + "<th class=\"right\">"
                            + AppHelper.translate(SessionSettings, "Balance")
                            + " B/D:" + "</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(NOpeningBal, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1 br1\">"
                            + AppHelper.formatAmount(NOpeningBalBank, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(POpeningBal, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "<th class=\"bt1\">"
                            + AppHelper.formatAmount(POpeningBalBank, SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "</tr>"

                            + "<tr>"
                            + "<th></th>"
                            + "<th class=\"right\">"
                            + AppHelper.translate(SessionSettings, "Net") + " B/D:"
                            + "</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "<th class=\"bt1 center\" colspan=\"4\">"
                            + AppHelper.formatAmount((NOpeningBal + NOpeningBalBank - (POpeningBal + POpeningBalBank)), SessionSettings.getCurrencyHtmlEntityByCode(CurrencyCode))
                            + "</th>"
                            + "</tr>"
                            + "</tfoot>"
                            + "</table>"/////////////// end of grid here////////////////
                            + "</div>";
                    AppHelper.appendHtml(sb, currentCharge);

                }

                // This closes the data element opened before the B/F element, so the mode 2 output
                // is a single wrapped block.
                if (rpMode == 2) {
                    AppHelper.appendHtml(sb, "</data>");
                }
                rsObject.refreshRows();
                break;
            // The form carries rpMode 1, so a submitted search comes back as the HTML table and is
            // placed in the div whose id is built from the same script name.
            default:
                // search form; its results load into the data target below
                AppHelper.appendHtml(sb, "<div class=\"clear mb10 right\" >"
                        + "<form class=\"datasearchform form-horizontal\" method=\"post\" "
                        + " rpMode=\"1\"  "
                        + " target=\"#" + script + "datatarget\">");
                AppHelper.addEmptyDateRange(sb, SessionSettings);
                AppHelper.addEmptyLocationSelect(sb, SessionSettings);
                // The currency selector appears only under multi-currency, matching the check that
                // guards the currency read in the report branch.
                if (SessionSettings.isMultiCurrency()) {
                    AppHelper.appendCurrencySelect(sb, SessionSettings, "", "", false, AppHelper.translate(SessionSettings, "Transacted Currency"), (String) null, (String) null);
                }
                // The toggle sends 1 or 0 for showeachtransaction, and the report branch lists
                // rows only for 1. The true argument presets it as checked.
                AppHelper.appendToggleCheckbox(sb, SessionSettings, "showeachtransaction", "1", "0", true, "Show transaction entries", null);
                AppHelper.appendHtml(sb, "<input type=\"submit\"   class=\"btn btn-primary hideonprint\" value=\"Get Report\" /></form></div><hr class='clear'/>       <div id=\"" + script + "datatarget\" class=\"datatarget\" ></div>");
                break;
            // Modes 4 and 5 append nothing, so writeOutput receives an empty builder.
            case 4:
            case 5:

                break;
        }
        // Every branch reaches this single call, which receives the translated page title, the
        // built markup and rpMode.
        AppHelper.writeOutput(request, response, dbconn, SessionSettings, AppHelper.translate(SessionSettings, "Cash") + " " + AppHelper.translate(SessionSettings, "Book Report"), sb, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // The returned name equals the name given in the WebServlet annotation.
        return "Reports_CashBook";
    }

}
