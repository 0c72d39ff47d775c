/*
 * Posts manual journals through the journal servlet, then checks the ledger balances and the
 * reports built from them. These are the account ledger, trial balance, profit and loss, balance
 * sheet, cash flow and changes in equity. It also covers journal reversal, opening-balance entry
 * and the closing entry. Before each test, chart empties the ledger tables and creates bank,
 * capital, sales and rent accounts, whose IDs are kept in fields for the tests.
 */
package app.ledger;

import app.PageHarness;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class JournalAndStatementsTest extends PageHarness {
    String today = LocalDate.now(ZoneOffset.UTC).toString();
    /**
     * These fields are filled in by chart before every test.
     */
    String bank, capital, sales, rent;

    @BeforeEach
    void chart() {
        // account_netincome is cleared too, so the income reports start without stored net income.
        for (String t : new String[]{"account_journal", "account_entries", "account_bal", "account_netincome"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("delete from `accounts` where `ID`>28"); // the shipped chart stays
        bank = account("1010", "Main Bank", 6);
        capital = account("3000", "Capital", 12);
        sales = account("4000", "Sales", 14);
        rent = account("6000", "Rent", 11);
        login("508", "510", "511", "512", "513", "514", "515", "516", "518");
    }

    /**
     * Inserts the account and returns its ID, looked up by its unique code.
     */
    String account(String code, String name, int type) {
        db.executeUpdate("insert into `accounts` set `Code`='" + code + "',`Name`='" + name + "',`AccountType`=" + type);
        return value("select `ID` from `accounts` where `Code`='" + code + "'");
    }

    /** A two-line journal: debit one account, credit another (base types 1 asset, 3 equity, 4 revenue, 5 expense). */
    String journal(String debit, int dType, String credit, int cType, String amount) {
        // A third row with every field left blank is sent as well, alongside the two filled lines.
        return render(new AccountJournalWriteServlet(), "POST", "rpMode", "4", "ValueDate", today, "Description", "Test entry",
                "TransactionAmount", amount, "accid[]", debit, "accidtype[]", "" + dType, "DR[]", amount, "CR[]", "",
                "accid[]", credit, "accidtype[]", "" + cType, "DR[]", "", "CR[]", amount,
                "accid[]", "", "accidtype[]", "", "DR[]", "", "CR[]", "");
    }

    @Test
    void journalsPostToLedgerAndStatements() {
        journal(bank, 1, capital, 3, "1000");
        journal(bank, 1, sales, 4, "300");
        // Bank: 1000 + 300 - 100 = 1200, and Sales holds 300.
        journal(rent, 5, bank, 1, "100");
        // An empty amount is refused, so there are still only three journals.
        String bad = journal(rent, 5, bank, 1, "");
        assertTrue(bad.contains("Invalid Amount"), bad);
        assertEquals("3", value("select count(distinct `JournalID`) from `account_entries`"));
        assertEquals("1200", value("select round(`Balance`) from `account_bal` where `AccountID`=" + bank));
        assertEquals("300", value("select round(`Balance`) from `account_bal` where `AccountID`=" + sales));

        String ledger = render(new AccountLedgerServlet(), "GET", "rpMode", "1", "AccountID", bank, "startDate", today, "stopDate", today);
        assertTrue(ledger.contains("1,200"), ledger);
        String tb = render(new TrialBalanceServlet(), "GET", "rpMode", "1", "startDate", today, "stopDate", today);
        // Debits are bank 1200 + rent 100 = 1300; credits are capital 1000 + sales 300 = 1300.
        assertTrue(tb.replaceAll("<[^>]*>", " ").matches("(?s).*Totals\\s+&#36;1,300.00\\s+&#36;1,300.00.*"), tb);

        // The report end date is 31 December of the current UTC year.
        String yearEnd = today.substring(0, 4) + "-12-31";
        render(new ProfitLossServlet(), "GET"); // the search form loads the periods the reports pick from
        String pl = render(new ProfitLossServlet(), "GET", "rpMode", "1", "stopDate", yearEnd).replaceAll("<[^>]*>", " ");
        // Net income is sales 300 - rent 100 = 200.
        assertTrue(pl.matches("(?s).*NET INCOME/PROFIT:\\s+&#36;200.00.*"), pl);
        String bs = render(new BalanceSheetServlet(), "GET", "rpMode", "1", "stopDate", yearEnd, "ShowAccounts", "1").replaceAll("<[^>]*>", " ");
        // Assets of 1200 equal capital 1000 plus net income 200.
        assertTrue(bs.matches("(?s).*Total ASSETS:\\s+&#36;1,200.00.*Net-Income\\s+&#36;200.00.*Total LIABILITIES and EQUITY:\\s+&#36;1,200.00.*"), bs);
    }

    @Test
    void cashFlowEquityAndJournalReversal() {
        journal(bank, 1, capital, 3, "1000");
        journal(rent, 5, bank, 1, "100");
        String yearEnd = today.substring(0, 4) + "-12-31";
        // The bare GET loads the form first, as done for profit and loss above.
        render(new AccountCashFlowServlet(), "GET");
        String cf = render(new AccountCashFlowServlet(), "GET", "rpMode", "1", "stopDate", yearEnd).replaceAll("<[^>]*>", " ");
        // Net income is the rent of -100 alone, and cash ends at 1000 - 100 = 900.
        assertTrue(cf.matches("(?s).*Net Income:\\s+-&#36;100.00.*Ending Balance of Cash and cash equivalents:\\s+&#36;900.00.*"), cf);
        String eq = render(new EquityChangesServlet(), "GET", "rpMode", "1", "stopDate", yearEnd).replaceAll("<[^>]*>", " ");
        // The closing row shows capital 1000, income -100 and a total of 900.
        assertTrue(eq.matches("(?s).*Capital Contributions:\\s+&#36;1,000.00.*Closing Balanace:\\s+&#36;1,000.00\\s+-&#36;100.00\\s+&#36;900.00.*"), eq);
        // Only the rent journal touches the rent account.
        String rentJournal = value("select `JournalID` from `account_entries` where `AccountID`=" + rent);
        render(new AccountJournalDelete(), "POST", "ID", rentJournal, "revertjournal", "1", "Reason", "Typo");
        // Reversing the rent journal puts the bank back to 1000 and the rent account to 0.
        assertEquals("1000", value("select round(`Balance`) from `account_bal` where `AccountID`=" + bank));
        assertEquals("0", value("select round(`Balance`) from `account_bal` where `AccountID`=" + rent));
    }

    @Test
    void openingBalancesMustBalance() {
        // The field names join a letter, the account's type (6 for bank, 12 for capital) and the
        // account ID. The totals of 500 and 400 are refused.
        String unbalanced = render(new BalanceSheetInitialEntryServlet(), "POST", "rpMode", "4", "Date", today, "TotalAsset", "500", "TotalLE", "400",
                "A_6_" + bank, "500", "E_12_" + capital, "400");
        assertTrue(unbalanced.contains("must be equal"), unbalanced);
        // A difference of only cents, 500.10 against 500.90, is still refused.
        String cents = render(new BalanceSheetInitialEntryServlet(), "POST", "rpMode", "4", "Date", today, "TotalAsset", "500.10", "TotalLE", "500.90",
                "A_6_" + bank, "500.10", "E_12_" + capital, "500.90");
        assertTrue(cents.contains("must be equal"), cents);
        render(new BalanceSheetInitialEntryServlet(), "POST", "rpMode", "4", "Date", today, "TotalAsset", "500", "TotalLE", "500",
                "A_6_" + bank, "500", "E_12_" + capital, "500");
        // The balanced entry posts one journal, with 500 on each side.
        assertEquals("1", value("select count(*) from `account_journal`"));
        assertEquals("500", value("select round(`Balance`) from `account_bal` where `AccountID`=" + bank));
        assertEquals("500", value("select round(`Balance`) from `account_bal` where `AccountID`=" + capital));
    }

    @Test
    void closingEntryMovesThePeriodsIncomeToRetainedEarnings() {
        journal(bank, 1, sales, 4, "300");
        journal(rent, 5, bank, 1, "100");
        // Sales is debited 300 and rent credited 100, so retainedpost is 300 - 100 = 200.
        render(new ClosingEntryServlet(), "POST", "PeriodEnding", today, "Description", "FY", "postjournal", "1", "retainedpost", "200",
                "accid[]", sales, "accidtype[]", "4", "DR[]", "300", "CR[]", "",
                "accid[]", rent, "accidtype[]", "5", "DR[]", "", "CR[]", "100");
        assertEquals("1", value("select count(*) from `account_journal` where `ClosingEntry`=1"));
        // Sales and rent are closed to 0, and account 28 holds 200.
        assertEquals("0,0,200", value("select concat_ws(',',round(a.`Balance`),round(b.`Balance`),round(c.`Balance`)) from `account_bal` a, `account_bal` b, `account_bal` c"
                + " where a.`AccountID`=" + sales + " and b.`AccountID`=" + rent + " and c.`AccountID`=28"));
        // the shipped Retained Earnings (28) takes the credit, so the trial balance stays equal
        String tb = render(new TrialBalanceServlet(), "GET", "rpMode", "1", "startDate", today, "stopDate", today);
        // Only bank 200 (300 - 100) and retained earnings 200 are left, so both totals are 200.
        assertTrue(tb.replaceAll("<[^>]*>", " ").matches("(?s).*Totals\\s+&#36;200.00\\s+&#36;200.00.*"), tb);
    }
}
