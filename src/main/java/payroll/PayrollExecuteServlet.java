/*
 * Prepares payroll schedules for every staff row with Status 1 as of a chosen date, and renders
 * the form that asks for that run. renderPage branches on rpMode: modes 4 and 5 with the
 * executepayroll flag run the whole job inside one database transaction, the default mode emits
 * the form, and modes 1 to 3 add nothing. For each staff row it inserts pending scheduled items
 * from the level's or the staff record's item list. It then totals every pending item up to the
 * chosen date into one schedule row and attaches those items to it. Optionally it passes the net
 * total to expense registration and writes a downloadable payslip file before committing.
 */
package payroll;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.CapturingResponse;
import expense.ExpensesRegServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.SQLException;

/**
 * Mapped to both the plain path and the .jsp path, so the form's action of Fin_PayRollExecute.jsp
 * lands back on this servlet.
 */
@WebServlet(name = "Fin_PayRollExecute", urlPatterns = {"/Fin_PayRollExecute", "/Fin_PayRollExecute.jsp"})
public class PayrollExecuteServlet extends PayrollServletBase {

    // the payslip download name is publicly reachable under /tmp, so it must not be guessable
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Session and module checks run before any parameter is read, for every rpMode, including
        // the form display.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "505", true);

        String scriptName = AppHelper.getScriptName(request);
        StringBuilder htmlBuffer = new StringBuilder();
        // Selects the branch: 4 or 5 executes, 1 to 3 do nothing, and any other value, including a
        // missing one, falls to the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // The form always posts executepayroll=1, so a request in mode 4 or 5 without that
                // field skips the run and only writes the page frame.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request,
                        "executepayroll"))) {
                    try {
                        AppHelper.loadSessionSettings(request, db, session);
                        // Runs inside the try, so a record limit failure here is caught by the
                        // generic handler and its message ends up in the footer buffer.
                        AppHelper.checkRecordLimit2(db, session, "`payrollschedules`",
                                AppHelper.translate(session, "PayRoll Schedule"));
                        String transDate = AppHelper.getDateParam(request, session,
                                "TransDate");
                        // A blank date aborts before the transaction starts, with the message
                        // shown through the footer buffer.
                        if (AppHelper.isBlank(transDate)) {
                            throw new ConnectionException(
                                    "Date and Time not specified");
                        }

                        // Wraps the date in SQL quotes with an end-of-day time, so a TransDate of
                        // D becomes 'D 23:59:59'. The <= comparisons below then include items
                        // dated at any time on that day.
                        String dateTimeEnd = "'" + transDate + " 23:59:59'";
                        int registerExpense = AppHelper.getAbsIntParam(request,
                                "RegisterExpense");
                        int emailPaySlip = AppHelper.getAbsIntParam(request,
                                "EmailPaySlip");
                        int printPaySlip = AppHelper.getAbsIntParam(request,
                                "PreparePrintPaySlip");
                        // Collects schedule IDs with a leading comma, such as ",12,15", only when
                        // payslips are requested.
                        StringBuilder scheduleIds = new StringBuilder();
                        // Every insert and update from here to commitSafely belongs to this one
                        // transaction, so a throw before the commit leaves nothing committed by
                        // this code.
                        db.beginTransaction();

                        int scheduleCount = 0, itemCount;
                        // grossPay and totalDeductions are reset for each staff row, but
                        // totalAmount is not. It carries the net of all staff across the loop.
                        double basicSalary, grossPay, totalDeductions, totalAmount = 0;
                        int staffId;
                        String itemString = "";
                        String itemValueString = "";
                        String[] items = null, itemValues = null;
                        // Only staff rows with Status 1 are processed, and they are taken in
                        // whatever order the database returns.
                        ResultSetWrapper rs = db
                                .query("select `ID`,`Level`,`BasicSalary`,`PayrollItems`,`PayrollValues` from `staff` where `Status`=1");
                        // loop through each staff
                        String qry = null;
                        while (rs.next()) {
                            staffId = rs.getInt("ID");
                            basicSalary = rs.getRoundedDouble("BasicSalary");
                            itemString = "";
                            itemValueString = "";
                            ResultSetWrapper payrollItemsRs = null;
                            // payroll items come from the staff level or from the staff record itself
                            if (session.getSettingInt("PayrollMode") == 0) {
                                // In PayrollMode 0 the item list comes from the staff member's
                                // level row, so all staff on one level share the same items and
                                // values.
                                ResultSetWrapper rs1 = db.query("select `PayrollItems`,`PayrollValues` "
                                        + " from `level` where `ID`="
                                        + rs.getInt("Level"));
                                rs1.next();

                                itemString = rs1.getString("PayrollItems");
                                itemValueString = rs1
                                        .getString("PayrollValues");
                                rs1.refreshRows();
                            } else {
                                itemString = rs.getString("PayrollItems");
                                itemValueString = rs.getString("PayrollValues");
                            }

                            // Clears the previous staff row's query and result so a staff row with
                            // a blank item list inserts nothing. It still goes through the
                            // totalling step, where older pending items can give it a schedule.
                            qry = null;
                            payrollItemsRs = null;
                            double amount = 0;
                            float percentage = 0;
                            if (AppHelper.isNotBlank(itemString)) {
                                // Check if ItemList is present for staff
                                items = itemString.split(",");
                                // items and itemValues are parallel arrays: the value for an item
                                // ID sits at the same position as that ID in the comma-separated
                                // list.
                                itemValues = itemValueString.split(",");

                                // The item list is spliced into the IN clause as raw text, with -1
                                // placed first inside the parentheses. Only IDs that exist in
                                // payrollitems come back, in the database's order.
                                qry = "select * from `payrollitems` where `ID` in (-1,"
                                        + itemString + ")";
                                payrollItemsRs = db.query(qry);

                                while (payrollItemsRs.next()) {
                                    // get the value for the item
                                    amount = 0;
                                    percentage = 0;
                                    // Item ID 1 always takes the staff row's BasicSalary and
                                    // ignores any stored value for it.
                                    if (payrollItemsRs.getInt("ID") == 1) {
                                        amount = basicSalary;
                                    } else {
                                        // Finds the value at the position indexOfValue gives for
                                        // this ID. For example, items "1,4,9" with values
                                        // "0,2500,10" gives "10" for item 9.
                                        String itemValue = itemValues[AppHelper.indexOfValue(items,
                                                        payrollItemsRs.getString("ID"))];
                                        // Mode 1 treats the value as a percentage of basic salary,
                                        // and any other mode treats it as a fixed amount. For
                                        // example, "7.5" on a basic of 40000 gives 3000.
                                        if (payrollItemsRs.getInt("Mode") == 1) {
                                            percentage = AppHelper
                                                    .parseFloatValue(itemValue);
                                            amount = ((percentage / 100) * basicSalary);
                                        } else {
                                            amount = AppHelper
                                                    .parseDoubleSafe(itemValue);
                                        }
                                    }

                                    // Zero and negative amounts, including unparsable values that
                                    // come back as zero, produce no scheduled item.
                                    if (amount > 0) {
                                        // Status 0 with ScheduleID 0 marks the row as pending,
                                        // which is what the totalling query and the later update
                                        // both filter on. Date and Date_ are the end of the chosen
                                        // day, while DateTime and DateTime_ take the database's
                                        // current UTC time.
                                        qry = "INSERT INTO `payrollscheduleditems` SET `ID`=seq_next_val('payrollscheduleditem')"
                                                + " ,`Date`="
                                                + dateTimeEnd
                                                + " ,`Date_`="
                                                + dateTimeEnd
                                                + " ,`DateTime`=UTC_TIMESTAMP()"
                                                + " ,`DateTime_`=UTC_TIMESTAMP()"
                                                + " ,`Status`=0"
                                                + " ,`ScheduleID`=0"
                                                + " ,`StaffID` = '"
                                                + staffId
                                                + "'"
                                                + " ,`ItemID` = '"
                                                + payrollItemsRs
                                                        .getInt("ID")
                                                + "'"
                                                + " ,`Type` = '"
                                                + payrollItemsRs
                                                        .getInt("Type")
                                                + "'"
                                                + " ,`Mode` = '"
                                                + payrollItemsRs
                                                        .getInt("Mode")
                                                + "'"
                                                + " ,`Amount` = '"
                                                + amount
                                                + "'"
                                                + " ,`Percent` = '"
                                                + percentage
                                                + "'"
                                                + " ,`Qty` = '"
                                                + payrollItemsRs.getInt("Qty")
                                                + "'"
                                                + " ,`UserID` = '"
                                                + session.getUserId() + "'";
                                        // With debug mode on, each generated item insert is
                                        // printed to standard output before it runs.
                                        if (session.appDebugMode) {
                                            System.out.println(qry);
                                        }
                                        db.executeUpdate(qry);
                                    }
                                }
                            }

                            // create a payroll schedule if schedule items are
                            // available
                            itemCount = 0;
                            grossPay = 0;
                            totalDeductions = 0;
                            // This totalling query is not limited to rows just inserted. Any
                            // pending item for this staff row dated up to the end of the day is
                            // counted, including ones left pending earlier. Each row's value is
                            // Qty times Amount, worked out in SQL.
                            ResultSetWrapper rs2 = db
                                    .query("select `Type`,`Qty`*`Amount` as `MainAmount` from `payrollscheduleditems`"
                                            + " where `Status`=0"
                                            + " and `ScheduleID`=0 and `Date`<="
                                            + dateTimeEnd
                                            + " and `StaffID`=" + staffId);
                            // Every pending row adds to itemCount, but only Type 1 adds to gross
                            // and only Type -1 to deductions. Rows of any other Type create a
                            // schedule without changing its totals.
                            while (rs2.next()) {
                                itemCount++;
                                if (rs2.getInt("Type") == -1) {
                                    totalDeductions += rs2
                                            .getRoundedDouble("MainAmount");
                                }
                                if (rs2.getInt("Type") == 1) {
                                    grossPay += rs2
                                            .getRoundedDouble("MainAmount");
                                }
                                // Adds to the run-wide net. For example, items of 45000 with Type
                                // 1 and 3000 with Type -1 add 42000 to totalAmount for this staff
                                // row.
                                if (rs2.getInt("Type") == 1) {
                                    totalAmount += rs2
                                            .getRoundedDouble("MainAmount");
                                }
                                if (rs2.getInt("Type") == -1) {
                                    totalAmount -= rs2
                                            .getRoundedDouble("MainAmount");
                                }

                            }

                            // save
                            if (itemCount > 0) {
                                // ID is null so the database assigns it. DateTime and DateTime_
                                // take the end-of-day value rather than the current time.
                                qry = "INSERT INTO `payrollschedules` SET `ID`=null"
                                        + " ,`DateTime`="
                                        + dateTimeEnd
                                        + " ,`DateTime_`="
                                        + dateTimeEnd
                                        + " ,`StaffID` = '"
                                        + staffId
                                        + "'"
                                        + " ,`GrossPay` = '"
                                        + grossPay
                                        + "'"
                                        + " ,`TotalDeductions` = '"
                                        + totalDeductions
                                        + "'"
                                        + " ,`UserID` = '"
                                        + session.getUserId() + "'";
                                db.executeUpdate(qry);
                                // Must be read straight after the schedule insert, before any
                                // other insert runs on this connection, to get that schedule's
                                // generated ID.
                                int scheduleId = db.fetchLastInsertId();

                                // update schedule items
                                qry = "update `payrollscheduleditems` set `Status`=1"
                                        + ",`ScheduleID`="
                                        + scheduleId
                                        + ""
                                        + " where"
                                        + " `Status`=0"
                                        + " and `ScheduleID`=0 and `Date`<= "
                                        + dateTimeEnd
                                        + " and `StaffID`=" + staffId;
                                // Uses the same conditions as the totalling query, moving the
                                // summed items to Status 1 under the new schedule so a later run
                                // does not count them again.
                                db.executeUpdate(qry);
                                if (printPaySlip == 1) {
                                    scheduleIds.append(",");
                                    scheduleIds.append(scheduleId);
                                }
                                // Counts only staff rows that produced a schedule, and the check
                                // after the loop relies on this count.
                                scheduleCount++;
                            }
                        }
                        // Throwing here skips the commit. The message names the staff label or
                        // "level", depending on which source PayrollMode uses for items.
                        if (scheduleCount == 0) {
                            throw new ConnectionException(
                                    "No payroll schedules was created. Ensure the "
                                    + (session.getSettingInt("PayrollMode") == 1 ? session
                                                    .getStaffLabel() : "level")
                                    + " has the proper payroll items assigned to it,and that the "
                                    + session.getStaffLabel()
                                    + " record has its Basic-Periodic-Salary entered ");
                        }

                        // save the expense
                        if (registerExpense == 1
                                && session
                                        .isAccessAllowed(10)) {
                            // Hands the run's net total and a purpose built from the date to the
                            // expense servlet through request attributes. Beneficiary is a fixed
                            // text.
                            request.setAttribute("Amount", totalAmount);
                            request.setAttribute("Beneficiary", "PayRoll Schedules");
                            request.setAttribute(
                                    "Purpose",
                                    AppHelper.translate(session, "PayRoll Schedules")
                                            + " "
                                            + AppHelper.translate(session, "for")
                                            + ": " + transDate);
                            request.setAttribute("Currency",
                                    session.getCurrency());

                            request.setAttribute("DateTime", AppHelper
                                    .convertDateZoneUtc(session.timeZoneOffset,
                                            transDate, ""));
                            // TransactionCommit is passed as false, and the commit for this run
                            // happens later through commitSafely.
                            request.setAttribute("TransactionCommit", false);
                            AppHelper.logDebug(session,
                                    "calling expense registration");

                            try {
                                // CapturingResponse keeps the expense servlet's output out of this
                                // page. A failure there only stores its message in the output
                                // buffer, and the payroll run goes on to commit.
                                dispatchQuietly(request, new CapturingResponse(),
                                        db, session, "/Fin_ExpensesReg.jsp",
                                        ExpensesRegServlet.class);
                            } catch (Exception e) {
                                session.setOutputBuffer(e.getMessage());
                            }
                        }
                        String paySlipLinkHtml = "";
                        // When this flag is 1, scheduleIds is never empty, because at least one
                        // schedule exists and each was appended.
                        if (printPaySlip == 1) {
                            try {
                                // Strips the leading comma before splitting, so ",12,15" becomes
                                // ["12", "15"].
                                String[] scheduleIdArr = AppHelper.removeLeading(
                                        scheduleIds.toString(), ',').split(",");
                                // The temporary file is written and deleted within this request.
                                // Only the final file name below is published in the link.
                                String paySlipTFile = AppHelper.joinPath(
                                        session.webappPath, "tmp/") + "/_"
                                        + session.getUserId() + "_"
                                        + Math.round(Math.random() * 1000000)
                                        + ".xhtml";
                                // Two random longs in hex give up to 32 hex characters after the
                                // user ID. The extension is .html for app clients and .doc
                                // otherwise, matching the link text.
                                String paySlipFName = "/payslip_"
                                        + session.getUserId()
                                        + "_"
                                        + Long.toHexString(RANDOM.nextLong())
                                        + Long.toHexString(RANDOM.nextLong())
                                        + (session.usesAppClient ? ".html" : ".doc");
                                String paySlipFile = AppHelper.joinPath(
                                        session.webappPath, "tmp/")
                                        + paySlipFName;
                                String contextPath = request.getContextPath();
                                // A root context path of "/" would produce "//tmp/..." in the
                                // link, so it is cleared.
                                if (contextPath.equalsIgnoreCase("/")) {
                                    contextPath = "";
                                }
                                // The link is built before the file is written, so it is still
                                // shown if writing fails below. App clients get forcedownload=1
                                // added to the URL.
                                paySlipLinkHtml = "<br/><a href=\""
                                        + contextPath
                                        + "/tmp"
                                        + paySlipFName
                                        + (session.usesAppClient ? "?forcedownload=1"
                                                : "")
                                        + "\" target=\"blank\">"
                                        + AppHelper.translate(
                                                session,
                                                "Download The  PaySlips")
                                        + " "
                                        + (session.usesAppClient ? "HTML" :"MS-WORD")
                                        + " "
                                        + AppHelper.translate(session, "File")
                                        + "</a> ";

                                // Opening this writer creates or truncates the temporary file. The
                                // HTML head with table styling is written once, and each payslip
                                // is appended after it.
                                PrintWriter htmlWriter = new PrintWriter(new File(paySlipTFile));
                                AppHelper
                                        .printString(
                                                htmlWriter,
                                                "<!DOCTYPE html><html><head><style> td,th{border:1px solid;padding:5px;vertical-align: bottom;text-align: right;}.b{font-weight:bold; font-size:18px;}</style></head><body>");

                                // renderPayslip comes from the base class and also receives
                                // whether payslips should be emailed.
                                for (String scheduleIdStr : scheduleIdArr) {
                                    AppHelper.printObject(
                                            htmlWriter,
                                            renderPayslip(db, session,
                                                    scheduleIdStr,
                                                    emailPaySlip == 1));
                                }
                                AppHelper.printString(htmlWriter, "</body></html>");
                                htmlWriter.close();
                                // Copies the finished content from the temporary file to the
                                // public file, then the temporary file is removed.
                                AppHelper.writeFileText(paySlipFile,
                                        AppHelper.readFileOrEmpty(paySlipTFile));
                                new File(paySlipTFile).delete();
                            } catch (Exception e) {
                                // Payslip errors are only printed. They do not roll back or stop
                                // the run.
                                e.printStackTrace(System.out);
                            }
                        }

                        // The session is refreshed while the transaction is still open. The commit
                        // follows immediately after.
                        AppHelper.refreshSession(request, db, session);
                        // commitSafely reports failure through its return value. Its error text is
                        // rethrown so the generic handler below shows it in the footer.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }
                        // The activity log entry is written only after a successful commit.
                        AppHelper.logActivity(
                                request,
                                session,
                                db,
                                AppHelper.translate(session, "Prepared") + "/"
                                        + AppHelper.translate(session, "Executed")
                                        + " "
                                        + AppHelper.translate(session, "PayRoll")
                                        + " "
                                        + AppHelper.translate(session, "Schedules")
                                        + " "
                                        + AppHelper.translate(session, "for")
                                        + ": " + transDate);
                        // The success text and the optional payslip link travel to the page
                        // through the session header buffer, not htmlBuffer.
                        session.setHeaderBuffer("PayRoll Schedules Preparation for " + transDate + " Completed  successfully" + paySlipLinkHtml);
                    } catch (SQLException e) {
                        // catch sql exception
                        AppHelper.logSqlError(db.getLastQuery(), e, session,
                                getServletInfo());
                    } catch (Exception e1) {
                        // propagate error
                        session.setFooterBuffer(e1.getMessage());
                        // Any non-SQL failure, including the date, limit, no-schedule and commit
                        // errors above, is shown in the footer and recorded on the connection. An
                        // SQLException instead goes to logSqlError with the last query run.
                        db.setErrorMessage(e1.getMessage());
                    }
                }
                // Modes 4 and 5 add nothing to htmlBuffer. The outcome is carried only by the
                // session buffers.
                break;
            default:
                // The form declares rpMode 4, and the hidden executepayroll field written next
                // satisfies the check for the execute branch.
                AppHelper.appendString(htmlBuffer, "<form id=\"" + scriptName
                        + "regeditform\"  class=\"dataentryform form-horizontal hideonprint\" rpMode=\"4\" action=\"Fin_PayRollExecute.jsp\" method=\"post\" targetcontainer=\"1\" >");
                AppHelper.appendHiddenFields(htmlBuffer, scriptName, session);
                AppHelper.appendString(htmlBuffer, "<input name=\"executepayroll\" type=\"hidden\" value=\"1\" /><div class=\"callout callout-info\">" + AppHelper.translate(session, "PLEASE BE SURE OF YOUR ACTION BEFORE CLICKING THE PROCESS BUTTON  BELOW")
                        + "<br/> " + AppHelper.translate(session, "AND WAIT FOR THE ENTIRE PROCESS TO COMPLETE BEFORE DOING ANY THING ELSE") + "</div>");

                // The chosen date arrives as TransDate, which the execute branch requires to be
                // non-blank.
                AppHelper.appendDateField(htmlBuffer, session, "TransDate", "-1", "",
                        AppHelper.translate(session, "Payroll Month/Date"), true);
                AppHelper.appendCheckboxField(htmlBuffer, session, "PreparePrintPaySlip",
                        "1", "0", true,
                        AppHelper.translate(session, "Prepare Printable PaySlip  for all") + " " + session.getStaffLabel() + "(s)",
                        null, new String[0]);
                AppHelper.appendCheckboxField(htmlBuffer, session, "EmailPaySlip", "1",
                        "0", true,
                        AppHelper.translate(session, "Send prepared PaySlip  to ") + " " + session.getStaffLabel() + " Email",
                        null, new String[0]);
                // The expense options appear only when access 10 is allowed. The execute branch
                // checks the same access, so a submitted RegisterExpense without it is ignored.
                if (session.isAccessAllowed(10)) {
                    AppHelper.appendCheckboxField(htmlBuffer, session,
                            "RegisterExpense", "1", "0", false,
                            AppHelper.translate(session,
                                    "Register the payroll total amount as Expense"),
                            "$('#" + scriptName
                                    + "ExpenseInfo').toggle()", new String[0]);
                    AppHelper.appendString(htmlBuffer, "<div id=\"" + scriptName
                            + "ExpenseInfo\" style=\"display:none;\">");
                    // Cash (0) starts selected and hides the bank block, while choosing the bank
                    // (1) shows it. The whole expense block stays hidden until the RegisterExpense
                    // checkbox toggles it.
                    AppHelper
                            .appendLabeledSelect(
                                    htmlBuffer,
                                    session,
                                    AppHelper.translate(session, "Source of fund"),
                                    "<select  class=\"form-control\" id=\""
                                    + scriptName
                                    + "FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#"
                                    + scriptName
                                    + "BankInfo').hide(); else $('#"
                                    + scriptName
                                    + "BankInfo').show();\" >"
                                    + "<option value=\"0\" selected=\" selected\">"
                                    + AppHelper
                                    .translate(session, "From Cash")
                                    + "</option>"
                                    + "<option value=\"1\">"
                                    + AppHelper.translate(session,
                                            "From Bank") + "</option>"
                                    + "     </select>");
                    // Bank account, reference field and closing div make up the bank-only block,
                    // which starts hidden.
                    AppHelper.appendString(htmlBuffer, "<div id=\""
                            + scriptName + "BankInfo\" style=\"display:none;\">");
                    AppHelper
                            .appendBankAccountPicker(
                                    htmlBuffer,
                                    session,
                                    "bankaccountpicker",
                                    "BankAccID",
                                    AppHelper.translate(session,
                                            "Source Bank Account"),
                                    new String[]{"id", scriptName + "BankAccID",
                                        "popupextrahint", scriptName + "j2:c1"});
                    AppHelper
                            .appendTextField(
                                    htmlBuffer,
                                    session,
                                    "RefNo",
                                    "",
                                    AppHelper.translate(session,
                                            "Transaction Info/Ref No / Cheque No."),
                                    100);
                    AppHelper.appendString(htmlBuffer, "</div>");

                    // The fund field and the account picker follow inside the expense block,
                    // rendered with the fixed arguments shown.
                    AppHelper.appendFundField(htmlBuffer, session, db,
                            scriptName, AppHelper.translate(session, "Expense"),
                            "16", "25");

                    AccountingReport.writeAccountPicker(
                            htmlBuffer,
                            session,
                            db,
                            scriptName,
                            1,
                            2);
                    AppHelper.appendString(htmlBuffer, "</div>");

                }
                // The submit button closes the form for every user. Users without access 10 get
                // the same form without the expense section.
                AppHelper
                        .appendString(
                                htmlBuffer,
                                "<input type=\"submit\" class=\"pull-right btn btn-primary\"  value=\"PROCESS\"    /></form>");
                break;
        }
        // Runs for every rpMode. In modes 1 to 5 htmlBuffer is empty, and the page shows only the
        // title and whatever the session buffers hold.
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translate(session, "Prepare/Execute Payroll Schedules For All")+" "+session.getStaffLabel(), htmlBuffer,
                rpMode);

    }

    @Override
    public String getServletInfo() {
        // This name also serves as the source label when SQL errors from the execute branch are
        // logged.
        return "Fin_PayRollExecute";
    }
}
