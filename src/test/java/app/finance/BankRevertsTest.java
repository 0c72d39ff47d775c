/*
 * Posts a lodgment, a withdrawal and a transfer from bank account A, then reverts each one through
 * its delete servlet with reverttrans set. The checks show that both bank balances return to 100
 * and the ledger is left empty. Journal type 8 is mapped so that the withdrawal posts to a fresh
 * ledger account gl, which gives the reversal a ledger effect to undo.
 */
package app.finance;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

/** Reverting a lodgment, a withdrawal or a transfer puts the bank balances and the ledger back. */
class BankRevertsTest extends PageHarness {
    String today = LocalDate.now(ZoneOffset.UTC).toString();

    @Test
    void revertsRestoreBalancesAndLedger() {
        // Emptying the transaction and ledger tables makes the counts and balances checked at the
        // end start from zero.
        for (String t : new String[]{"bankedcash", "bankwithdraws", "banktransfers", "account_journal", "account_entries", "account_bal"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("delete from `accounts` where `ID`>28"); // the shipped chart stays
        db.executeUpdate("delete from `bankacc` where `ID`>1"); // bank account 1 ships with the schema
        db.executeUpdate("insert into `accounts` set `Code`='1010',`Name`='Bank',`AccountType`=6");
        db.executeUpdate("insert into `accounts` set `Code`='5000',`Name`='Cash out',`AccountType`=11");
        String gl = value("select `ID` from `accounts` where `Code`='1010'"), out = value("select `ID` from `accounts` where `Code`='5000'");
        // Type 8 debits 'Cash out' with mode 1 and credits the bank's ledger account with mode 0.
        db.executeUpdate("update `account_mapping` set `Debit`=" + out + ",`DebitMode`=1,`Credit`=" + gl + ",`CreditMode`=0 where `JournalType`=8");
        for (String n : new String[]{"A", "B"}) {
            // Accounts A and B each open at 100 in currency 0.
            db.executeUpdate("insert into `bankacc` set `BankName`='First',`AccName`='" + n + "',`AccNumber`='" + n + "',`Currency`=0,`CurrentBal`=100,`OpeningBal`=100");
        }
        String a = value("select `ID` from `bankacc` where `AccName`='A'"), b = value("select `ID` from `bankacc` where `AccName`='B'");
        login("8", "36", "118", "204");
        ac.putSetting("AccrualAccounting", "1");
        ac.putSetting("BankTransRevertionLimit", "1");

        render(new BankedCashRegServlet(), "POST", "rpMode", "4", "BankAccID", a, "BankCurrency", "0", "Amount", "40", "RefNo", "T1", "Depositor", "Ada");
        render(new BankWithdrawRegServlet(), "POST", "rpMode", "4", "BankAccID", a, "BankCurrency", "0", "Amount", "30", "Beneficiary", "Bola", "DateWithDrawn", today);
        render(new BankTransferRegServlet(), "POST", "rpMode", "4", "SBankAccID", a, "DBankAccID", b, "Amount", "25", "RefNo", "X", "DateTransfered", today);
        // Account A: 100 + 40 - 30 - 25 = 85.
        assertEquals("85", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + a));
        // The 30 withdrawal credited to gl with CreditMode 0 leaves gl at -30.
        assertEquals("-30", value("select round(`Balance`) from `account_bal` where `AccountID`=" + gl));

        // Reverting an ID that does not exist leaves A at 85, and the page is kept as the failure
        // message.
        String unknown = render(new BankWithdrawDel(), "POST", "rpMode", "4", "ID", "999999", "reverttrans", "1");
        assertEquals("85", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + a), unknown);

        render(new BankWithdrawDel(), "POST", "rpMode", "4", "ID", value("select `ID` from `bankwithdraws`"), "reverttrans", "1");
        // min picks a single ID should the transfer have stored more than one row.
        render(new BankTransferDeleteServlet(), "POST", "rpMode", "4", "ID", value("select min(`ID`) from `banktransfers`"), "reverttrans", "1");
        render(new BankedCashDeleteServlet(), "POST", "rpMode", "4", "ID", value("select `ID` from `bankedcash`"), "reverttrans", "1");
        // A is back to 85 + 30 + 25 - 40 = 100, and B loses the 25 it received.
        assertEquals("100", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + a));
        assertEquals("100", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + b));
        assertEquals("0", value("select count(*) from `bankwithdraws`"));
        // No ledger entries remain and gl is back to 0, so the withdrawal's journal was reversed
        // along with it.
        assertEquals("0", value("select count(*) from `account_entries`"));
        assertEquals("0", value("select round(`Balance`) from `account_bal` where `AccountID`=" + gl));
    }
}
