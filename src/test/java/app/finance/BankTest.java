/*
 * Exercises the bank pages: account creation, lodgment, withdrawal and transfer registration,
 * account details, and the statement with its running and opening balances. Before each test,
 * clean empties the bank and ledger tables, keeps the shipped chart and bank account 1, and zeroes
 * every journal mapping. Each test therefore maps only the journal types it needs. Accounts are
 * created through the servlet rather than by SQL, so its validation is exercised as well.
 */
package app.finance;

import app.PageHarness;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class BankTest extends PageHarness {
    String today = LocalDate.now(ZoneOffset.UTC).toString();

    @BeforeEach
    void clean() {
        for (String t : new String[]{"bankedcash", "bankwithdraws", "banktransfers", "account_journal", "account_entries", "account_bal"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("delete from `accounts` where `ID`>28"); // the shipped chart stays
        db.executeUpdate("delete from `bankacc` where `ID`>1"); // bank account 1 ships with the schema
        db.executeUpdate("update `account_mapping` set `Debit`=0,`Credit`=0");
        login("6", "7", "8", "9", "36", "37", "38", "118", "119");
    }

    /**
     * Returns the rendered page so callers can check its messages. The account number comes from
     * the name's length, so "Operations" (10 characters) gives "0010".
     */
    String bankAccount(String name, String currency, String balance) {
        return render(new BankAccountCreateServlet(), "POST", "rpMode", "4", "BankName", "First Bank", "AccName", name, "AccNumber", "00" + name.length(),
                "AccType", "Current", "Currency", currency, "CurrentBal", balance);
    }

    @Test
    void accountNamesAreStoredAsTyped() {
        // The apostrophe checks that the name is stored unchanged.
        bankAccount("Ada's Savings", "0", "5");
        assertEquals("Ada's Savings", value("select `AccName` from `bankacc` where `ID`>1"));
        String details = render(new BankAccountDetailsServlet(), "GET", "ID", value("select `ID` from `bankacc` where `ID`>1"));
        // The details page escapes the apostrophe as &#39;.
        assertTrue(details.contains("Ada&#39;s Savings"), details);
    }

    @Test
    void accountsLodgmentsWithdrawalsTransfersAndStatement() {
        // An empty currency is refused with a message, and no row is added.
        assertTrue(bankAccount("No currency", "", "10").contains("Currency not provided"));
        bankAccount("Operations", "0", "100");
        bankAccount("Reserve", "0", "0");
        // Only Operations and Reserve were created.
        assertEquals("2", value("select count(*) from `bankacc` where `ID`>1"));
        String ops = value("select `ID` from `bankacc` where `AccName`='Operations'");
        String reserve = value("select `ID` from `bankacc` where `AccName`='Reserve'");

        // lodgments post journal type 7: debit the bank's ledger account, credit sales
        db.executeUpdate("insert into `accounts` set `Code`='1010',`Name`='Bank',`AccountType`=6");
        db.executeUpdate("insert into `accounts` set `Code`='4000',`Name`='Sales',`AccountType`=14");
        String glBank = value("select `ID` from `accounts` where `Code`='1010'"), glSales = value("select `ID` from `accounts` where `Code`='4000'");
        // Type 7 debits glBank and credits glSales, both with mode 1.
        db.executeUpdate("update `account_mapping` set `Debit`=" + glBank + ",`DebitMode`=1,`Credit`=" + glSales + ",`CreditMode`=1 where `JournalType`=7");
        ac.putSetting("AccrualAccounting", "1");

        render(new BankedCashRegServlet(), "POST", "rpMode", "4", "BankAccID", ops, "BankCurrency", "0", "Amount", "50", "RefNo", "T1", "Depositor", "Ada");
        // An empty RefNo is refused, so the 5 is never lodged.
        String noRef = render(new BankedCashRegServlet(), "POST", "rpMode", "4", "BankAccID", ops, "BankCurrency", "0", "Amount", "5", "RefNo", "", "Depositor", "Ada");
        assertTrue(noRef.contains("not provided"), noRef);
        render(new BankWithdrawRegServlet(), "POST", "rpMode", "4", "BankAccID", ops, "BankCurrency", "0", "Amount", "30", "Beneficiary", "Bola",
                "DateWithDrawn", today);
        render(new BankTransferRegServlet(), "POST", "rpMode", "4", "SBankAccID", ops, "DBankAccID", reserve, "Amount", "20", "RefNo", "X9", "DateTransfered", today);

        // Operations: 100 + 50 - 30 - 20 = 100; Reserve receives the 20.
        assertEquals("100", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + ops));
        assertEquals("20", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + reserve));
        // the lodgment went to the bank's ledger account
        assertEquals("50", value("select round(`Balance`) from `account_bal` where `AccountID`=" + glBank));

        String statement = render(new BankStatementServlet(), "GET", "rpMode", "1", "BankAccID", ops, "startDate", today, "stopDate", today);
        // Tags are replaced by spaces and runs of whitespace are collapsed so a single regex can
        // follow the statement's rows in order.
        String text = statement.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        // The running balance goes 100 + 50 = 150, then 150 - 30 = 120, then 120 - 20 = 100. The
        // dollar sign appears as &#36;.
        assertTrue(text.matches(".*Cash Deposit.*&#36;150.00.*Withdrawal.*&#36;120.00.*Transfer OUT.*&#36;100.00.*Balance Carried Down: &#36;100.00.*"), text);
        // a period that starts after the lodgment opens with the balance the lodgment left
        db.executeUpdate("update `bankedcash` set `DateTime`=`DateTime` - interval 1 day");
        // The statement is re-rendered for today only, after the lodgment has been moved back one
        // day.
        text = render(new BankStatementServlet(), "GET", "rpMode", "1", "BankAccID", ops, "startDate", today, "stopDate", today).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        // Opening 150 = the 100 opening balance plus the 50 lodged the day before.
        assertTrue(text.matches(".*Opening Balance &#36;150.00 .*Withdrawal.*&#36;120.00.*"), text);
    }
}
