/*
 * Serves as the shared base for the payroll servlets and builds the HTML payslip for one payroll
 * schedule. It reads the schedule row, whose period parts and net pay are computed in SQL, then
 * the staff member's name and bank details. It then lists the schedule's items in two side-by-side
 * tables, earnings of Type 1 and deductions of Type -1, each valued as Qty times Amount. The
 * finished HTML is returned and, on request, queued as an email. Any exception stops the build,
 * and whatever HTML was gathered by then is returned.
 */
package payroll;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.MailSender;

/**
 * Base class for the payroll servlets, with shared payslip rendering.
 */
public class PayrollServletBase extends BaseServlet {

    /**
     * mScheduleId is placed inside quoted literals in three queries. emailPayslip only decides
     * whether the finished HTML is also queued for mailing.
     */
    public String renderPayslip(DbConnector con, SessionSettings session, String mScheduleId, boolean emailPayslip) {
        StringBuilder mPayslipBuilder = new StringBuilder();
        try {
            mPayslipBuilder.append("<hr/>");

            ResultSetWrapper mScheduledItems_RS, itemRec, earningsRec, deductionsRec;

            // Date, month name and year are derived from DateTime, and NetPay is computed as
            // GrossPay minus TotalDeductions in the query itself.
            mScheduledItems_RS = con.query("select *,Date(`DateTime`) as `Date`,MONTHNAME(`DateTime`) as `Month`,YEAR(`DateTime`) as `Year`, `GrossPay`-`TotalDeductions` as `NetPay` from `payrollschedules` where `ID` = '" + mScheduleId + "'");
            mScheduledItems_RS.next();
            int staffId = mScheduledItems_RS.getInt("StaffID");

            // IFNULL keeps a null FirstName from turning the whole FullName into null, so the name
            // falls back to title and last name.
            itemRec = con.query("select `ExMail`, `BankName` ,`BankAccount` , concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName` from `staff` where `ID`=" + staffId);
            itemRec.next();
            String staffName = itemRec.getString("FullName");
            String staffBank = itemRec.getString("BankName");
            String staffBankAcc = itemRec.getString("BankAccount");
            String mEmail = itemRec.getString("ExMail");

            // The period reads as month name, a space, the year, then the date in brackets. It is
            // reused as the email subject.
            String mPeriod = mScheduledItems_RS.getString("Month") + " " + mScheduledItems_RS.getString("Year") + "(" + mScheduledItems_RS.getString("Date") + ")";

            mPayslipBuilder.append("<h3>" + session.getCompanyName() + "</h3>");
            mPayslipBuilder.append("<table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + AppHelper.translatePhrase(session, "Period") + "</td><td class=\"b\">" + mPeriod + "</td><td>" + session.getStaffLabel() + " Name:</td><td>" + staffName + "</td></tr>"
                    + "<tr><td>" + session.getStaffLabel() + " ID:</td><td>" + staffId + "</td><td>" + AppHelper.translatePhrase(session, "Bank Account") + ": </td><td>" + staffBankAcc + " " + staffBank + "</td></tr>"
                    + "</table>");

            mPayslipBuilder.append("<table class=\"table table-condensed table-striped\" >");
            mPayslipBuilder.append("<tr>");
            mPayslipBuilder.append("<td>");

            mPayslipBuilder.append("<table class=\"table table-condensed table-striped\" >");

            // Earnings are the schedule's Type 1 items joined to their names and ordered by
            // ItemID. MainAmount is Qty times Amount, so a quantity of 2 and an amount of 150 show
            // 300.
            earningsRec = con.query("select `payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount` ,`payrollitems`.`Name` from `payrollscheduleditems`,`payrollitems` where `payrollscheduleditems`.`Type`=1  and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`  and `payrollscheduleditems`.`ScheduleID`='" + mScheduleId + "' order by `payrollscheduleditems`.`ItemID` asc");
            while (earningsRec.next()) {
                // Percent-based lines (Mode 1) add their percentage, rounded to two decimals,
                // after the name.
                mPayslipBuilder.append("<tr><td>" + AppHelper.escapeHtml(earningsRec.getString("Name")) + (earningsRec.getInt("Mode") == 1 ? " (" + AppHelper.formatDecimal(earningsRec.getRoundedFloat("Percent"), 2) + "%)" : "") + ":</td><td>" + AppHelper.formatAmountWithCurrency(earningsRec.getRoundedDouble("MainAmount"), session.getCurrencyHtmlEntity()) + "</td></tr>");
            }
            earningsRec.refreshRows();
            // Gross pay comes from the schedule row, not from a sum of the lines listed above it.
            mPayslipBuilder.append("<tr><td class=\"b\">" + AppHelper.translatePhrase(session, "GROSS PAY") + ": </td><td class=\"b\">" + AppHelper.formatAmountWithCurrency(mScheduledItems_RS.getRoundedDouble("GrossPay"), session.getCurrencyHtmlEntity()) + "</td></tr>");

            mPayslipBuilder.append("</table>");
            mPayslipBuilder.append("</td><td>");
            mPayslipBuilder.append("<table class=\"table table-condensed table-striped\" >");

            // Deductions use the same query shape, restricted to Type -1 items.
            deductionsRec = con.query("select `payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount` ,`payrollitems`.`Name` from `payrollscheduleditems`,`payrollitems` where `payrollscheduleditems`.`Type`=-1  and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`  and `payrollscheduleditems`.`ScheduleID`='" + mScheduleId + "' order by `payrollscheduleditems`.`ItemID` asc");
            while (deductionsRec.next()) {
                mPayslipBuilder.append("<tr><td>" + AppHelper.escapeHtml(deductionsRec.getString("Name")) + (deductionsRec.getInt("Mode") == 1 ? " (" + AppHelper.formatDecimal(deductionsRec.getRoundedFloat("Percent"), 2) + "%)" : "") + ":</td><td>" + AppHelper.formatAmountWithCurrency(deductionsRec.getRoundedDouble("MainAmount"), session.getCurrencyHtmlEntity()) + "</td></tr>");
            }
            deductionsRec.refreshRows();
            // Total deductions are likewise read from the schedule row.
            mPayslipBuilder.append("<tr><td class=\"b\" >" + AppHelper.translatePhrase(session, "TOTAL DEDUCTIONS") + ": </td><td class=\"b\">" + AppHelper.formatAmountWithCurrency(mScheduledItems_RS.getRoundedDouble("TotalDeductions"), session.getCurrencyHtmlEntity()) + "</td></tr>");

            mPayslipBuilder.append("</table>");

            mPayslipBuilder.append("</td></tr>");
            mPayslipBuilder.append("</table>");

            // Net pay uses the NetPay value computed in the schedule query.
            mPayslipBuilder.append("<h3>NET PAY: " + AppHelper.formatAmountWithCurrency(mScheduledItems_RS.getRoundedDouble("NetPay"), session.getCurrencyHtmlEntity()) + "</h3>");

            mPayslipBuilder.append("<hr/><br/>");
            mScheduledItems_RS.refreshRows();

            // Mail is queued only when it is requested, the session's mail flag equals 1, and the
            // address is non-blank and passes validation. Otherwise the payslip is only returned.
            if (emailPayslip) {
                if (session.getMailEnabled() == 1 && AppHelper.isNotBlankText(mEmail) && MailSender.isValidEmail(mEmail)) {
                    AppHelper.queueMailJob(session, mEmail, "Payslip for " + mPeriod, mPayslipBuilder.toString(), 60);
                }
            }

        } catch (Exception ex) {
        }

        // After an exception this is the partial HTML gathered so far, and it is never null.
        return mPayslipBuilder.toString();
    }

}// end class
