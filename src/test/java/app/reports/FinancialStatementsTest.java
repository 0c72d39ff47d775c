/*
 * Tests the income statement and cash book servlets against a live database, judged on the HTML or
 * export text they render. Each test deletes the rows it depends on, inserts fresh rows dated the
 * previous UTC day, logs in with a user ID, renders a servlet with GET parameters and looks for
 * exact fragments in the output. The database is shared between tests, so a test that changes the
 * currency or company settings puts them back in a finally block.
 */
package app.reports;

import app.PageHarness;
import org.junit.jupiter.api.Test;
import reports.CashBookReportServlet;
import reports.IncomeStatementServlet;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class FinancialStatementsTest extends PageHarness {

    /**
     * Yesterday in UTC, fixed once per test instance; the rows and the one-day start and stop
     * range all use it, so every inserted row falls inside the report period.
     */
    private final String day = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();

    private void invoice(int id, double total, double cost) {
        // Rate 1 and location 1 keep the amounts unconverted; the values are concatenated straight
        // into the SQL.
        db.executeUpdate("insert into `invoice` set `ID`=" + id + ",`Total`=" + total + ",`CostOfGoodsSold`=" + cost
                + ",`ToGCRate`=1,`DateTime`='" + day + "',`DateTime_`='09:00:00',`LocationID`=1");
    }

    private void expense(int id, double amount, int approved) {
        // Approved is passed through, so callers choose whether the report should count the
        // expense.
        db.executeUpdate("insert into `expensies` set `ID`=" + id + ",`Amount`=" + amount + ",`ToGCRate`=1,`Approved`=" + approved
                + ",`DateTime`='" + day + "',`LocationID`=1");
    }

    @Test
    void incomeStatementTakesCostsAndApprovedExpensesFromSales() {
        db.executeUpdate("delete from `invoice`");
        db.executeUpdate("delete from `expensies`");
        invoice(1, 1000, 600);
        invoice(2, 500, 200);
        expense(1, 300, 1);
        expense(2, 100, 0);
        login("86");
        String page = render(new IncomeStatementServlet(), "GET", "rpMode", "1", "startDate", day, "stopDate", day);
        assertTrue(page.contains("<td>SALES MADE</td><td>&#36;1,500.00</td>"), page);
        assertTrue(page.contains("<td>GROSS PROFIT</td><td>&#36;700.00</td>"), page);
        assertTrue(page.contains("<td>GROSS MARGIN</td><td>46.67%</td>"), page);
        assertTrue(page.contains("<td>OPERATING EXPENSES</td><td>&#36;300.00</td>"), page);
        assertTrue(page.contains("<td>NET PROFIT</td><td>&#36;400.00</td>"), page);
    }

    @Test
    void cashBookBringsForwardEqualExpenseAndVoucherBoth() {
        // Two days back falls before the report's start date, so these rows only reach the
        // brought-forward balance.
        String before = LocalDate.now(ZoneOffset.UTC).minusDays(2).toString();
        db.executeUpdate("delete from `expensies`");
        db.executeUpdate("delete from `pvoucher`");
        db.executeUpdate("insert into `expensies` set `ID`=1,`Amount`=50,`ToGCRate`=1,`Approved`=1,`DateTime`='" + before + "',`LocationID`=1");
        db.executeUpdate("insert into `pvoucher` set `ID`=1,`Amount`=50,`ToGCRate`=1,`Approved`=1,`Date`='" + before + "',`LocationID`=1");
        login("517");
        String page = render(new CashBookReportServlet(), "GET", "rpMode", "1", "startDate", day, "stopDate", day);
        // The expense and the voucher of equal amount are each subtracted, giving -50-50=-100, so
        // neither is dropped as a duplicate.
        assertTrue(page.contains("Net B/F:</td><td></td><td></td><td class=\"center bb1\" colspan=\"4\">-&#36;100.00"), page);
    }

    @Test
    void cashBookExportListsEachTransaction() {
        db.executeUpdate("delete from `receipts`");
        db.executeUpdate("delete from `expensies`");
        db.executeUpdate("insert into `receipts` set `ID`=7,`Amount`=100,`PaymentMode`=0,`ToGCRate`=1,`DateTime`='" + day + "',`LocationID`=1");
        expense(8, 30, 1);
        // FundFrom 1 is what the expected row shows as CashOrBank 1, while the receipt with
        // PaymentMode 0 is expected with CashOrBank 0.
        db.executeUpdate("update `expensies` set `FundFrom`=1 where `ID`=8");
        login("517");
        // rpMode 2 with showeachtransaction yields the export, with one element per receipt or
        // expense.
        String xml = render(new CashBookReportServlet(), "GET", "rpMode", "2", "startDate", day, "stopDate", day, "showeachtransaction", "1");
        assertTrue(xml.contains("RefNo=\"7\" LRSide=\"0\" CashOrBank=\"0\" LC=\"100.00\"") && xml.contains("RefNo=\"8\" LRSide=\"1\" CashOrBank=\"1\""), xml);
    }

    @Test
    void cashBookConvertsOnlyWhenNoCurrencyIsPicked() {
        db.executeUpdate("delete from `receipts`");
        // In the all-currencies view, receipt 2 (10 at rate 2) counts as 20, so the total is
        // 100+20=120; picking currency 1 leaves only its unconverted 10.
        db.executeUpdate("insert into `receipts` set `ID`=1,`Amount`=100,`Currency`=0,`ToGCRate`=1,`DateTime`='" + day + "',`LocationID`=1");
        db.executeUpdate("insert into `receipts` set `ID`=2,`Amount`=10,`Currency`=1,`ToGCRate`=2,`DateTime`='" + day + "',`LocationID`=1");
        db.executeUpdate("replace into `currency` set `ID`=1,`Name`='EUR',`HtmlEntity`='&#8364;',`ToGCRate`=2");
        db.executeUpdate("update `companypref` set `MultiCurrency`=1");
        try {
            login("517");
            String all = render(new CashBookReportServlet(), "GET", "rpMode", "1", "startDate", day, "stopDate", day);
            String eur = render(new CashBookReportServlet(), "GET", "rpMode", "1", "startDate", day, "stopDate", day, "Currency", "1");
            assertTrue(all.contains("</th><th></th><th></th><th class=\"\">&#36;120.00</th>"), all);
            assertTrue(eur.contains("</th><th></th><th></th><th class=\"\">&#8364;10.00</th>"), eur);
        } finally {
            // Restores single-currency mode and removes the test currency so that later tests see
            // the default settings.
            db.executeUpdate("update `companypref` set `MultiCurrency`=0");
            db.executeUpdate("delete from `currency` where `ID`=1");
        }
    }

    @Test
    void incomeStatementShowsACategoryNameAsWritten() {
        db.executeUpdate("delete from `invoice`");
        db.executeUpdate("delete from `expense_category` where `ID`=9301");
        db.executeUpdate("insert into `expense_category` set `ID`=9301,`Name`='Tom & Jerry',`Status`=1");
        db.executeUpdate("insert into `invoice` set `ID`=1,`Total`=200,`ToGCRate`=1,`CategoryID`=9301,`DateTime`='" + day + "',`LocationID`=1");
        login("86");
        String page = render(new IncomeStatementServlet(), "GET", "rpMode", "1", "startDate", day, "stopDate", day, "FundCategoryBy", "1");
        // The category is removed before the assertion, so a failing check does not leave it
        // behind.
        db.executeUpdate("delete from `expense_category` where `ID`=9301");
        // The ampersand in the name must come out escaped as &amp; rather than as raw markup.
        assertTrue(page.contains("<td class=\"in60\">Tom &amp; Jerry</td>"), page);
    }
}
