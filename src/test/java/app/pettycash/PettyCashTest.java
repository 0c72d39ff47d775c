/*
 * Posts the petty-cash pages through the page harness and checks the rows they leave in
 * `pettycash`, `pettycashitem`, `bankacc` and `bankwithdraws`. The first test funds twice, spends
 * once, has an overdraw refused and reads the ledger. The other two start from bankWith300 and
 * fund from a bank account: one funding succeeds, and the other is followed by a delete whose bank
 * withdrawal is past its revert limit. Each test empties the tables it counts before posting, so
 * balances and counts start from zero.
 */
package app.pettycash;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class PettyCashTest extends PageHarness {
    /**
     * Computed once per test instance from the UTC clock as an ISO date, the form the Date,
     * startDate and stopDate fields are posted with.
     */
    String today = LocalDate.now(ZoneOffset.UTC).toString();

    @Test
    void fundsExpensesAndLedger() {
        // Both tables are emptied so the balance starts at zero and the item count below covers
        // only this test's posts.
        db.executeUpdate("delete from `pettycash`");
        db.executeUpdate("delete from `pettycashitem`");
        login("500", "501", "502");
        // FundFrom 0 funds without a bank account; the two posts add 100 and 50, a balance of 150.
        for (String amount : new String[]{"100", "50"}) {
            render(new PettyCashAddFund(), "POST", "rpMode", "4", "Date", today, "UserID", "" + UID, "Amount", amount, "Currency", "0",
                    "Purpose1", "Float", "FundFrom", "0");
        }
        // Spending 30 leaves 150 - 30 = 120.
        render(new PettyCashRegExpenseServlet(), "POST", "rpMode", "4", "Date", today, "Amount", "30", "Currency", "0", "Purpose", "Taxi");
        // 500 is more than the 120 held, so the page refuses it and, as the item count below
        // shows, writes no item.
        String tooMuch = render(new PettyCashRegExpenseServlet(), "POST", "rpMode", "4", "Date", today, "Amount", "500", "Currency", "0", "Purpose", "Car");
        assertTrue(tooMuch.contains("sufficient funds"), tooMuch);

        assertEquals("120", value("select round(`CurrentBal`) from `pettycash` where `UserID`=" + UID));
        // Two fundings and one expense; the refused expense adds none.
        assertEquals("3", value("select count(*) from `pettycashitem`"));
        // each item carries the running balance after it
        assertEquals("100,150,120", value("select group_concat(round(`CurrentBal`) order by `ID`) from `pettycashitem`"));

        String ledger = render(new PettyCashLedgerServlet(), "GET", "rpMode", "1", "startDate", today, "stopDate", today);
        // Tags become spaces and whitespace runs collapse so one regular expression can span table
        // cells; &#36; is the HTML entity for the dollar sign.
        assertTrue(ledger.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").matches(".*Taxi.*&#36;120.00.*Balance Carried Down: &#36;120.00.*"), ledger);
    }

    /** Empty petty cash and bank withdrawals, a new bank account holding 300, a user who funds petty cash from it; returns the account's ID. */
    private String bankWith300() {
        db.executeUpdate("delete from `pettycash`");
        db.executeUpdate("delete from `pettycashitem`");
        db.executeUpdate("delete from `bankwithdraws`");
        db.executeUpdate("insert into `bankacc` set `BankName`='First',`AccName`='Float',`AccNumber`='77',`Currency`=0,`CurrentBal`=300");
        // max(`ID`) picks the row just inserted, since nothing inserts another account after it.
        String bank = value("select max(`ID`) from `bankacc`");
        login("36", "500");
        return bank;
    }

    @Test
    void fundFromBankWithdrawsFromTheBankAccount() {
        String bank = bankWith300();
        // FundFrom 1 with no BankAccID is refused with a message.
        String noBank = render(new PettyCashAddFund(), "POST", "rpMode", "4", "Date", today, "UserID", "" + UID, "Amount", "60", "Currency", "0", "FundFrom", "1");
        assertTrue(noBank.contains("Bank Account not provided"), noBank);
        render(new PettyCashAddFund(), "POST", "rpMode", "4", "Date", today, "UserID", "" + UID, "Amount", "60", "Currency", "0",
                "Purpose1", "Float", "FundFrom", "1", "BankAccID", bank, "RefNo", "CHQ1");
        // The bank account drops from 300 to 240.
        assertEquals("240", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + bank));
        // The funding item points through BankWID at the withdrawal it made.
        assertEquals(value("select `ID` from `bankwithdraws`"), value("select `BankWID` from `pettycashitem`"));
        assertEquals("60", value("select round(`CurrentBal`) from `pettycash` where `UserID`=" + UID));
    }

    @Test
    void fundFromBankIsKeptWhenItsWithdrawalCanNoLongerBeReverted() {
        String bank = bankWith300();
        // Both limits are in days, as the comment on the backdating below relies on.
        ac.putSetting("ExpenseEditLimit", "7");
        ac.putSetting("BankTransRevertionLimit", "1");
        render(new PettyCashAddFund(), "POST", "rpMode", "4", "Date", today, "UserID", "" + UID, "Amount", "60", "Currency", "0",
                "Purpose1", "Float", "FundFrom", "1", "BankAccID", bank, "RefNo", "CHQ1");
        // added two days ago: still within the petty-cash edit limit, past the bank revert limit
        db.executeUpdate("update `bankwithdraws` set `DateTime`=UTC_TIMESTAMP() - INTERVAL 2 DAY");
        db.executeUpdate("update `pettycashitem` set `DateTime`=UTC_TIMESTAMP() - INTERVAL 2 DAY");
        // The delete is posted with revertinvoice 1; the assertions below show the item, the
        // petty-cash balance of 60 and the bank balance of 240 all stay, with a message on the
        // page.
        String page = render(new PettyCashDelFund(), "POST", "rpMode", "4", "ID", value("select `ID` from `pettycashitem`"), "revertinvoice", "1");
        assertEquals("1", value("select count(*) from `pettycashitem`"));
        assertEquals("60", value("select round(`CurrentBal`) from `pettycash` where `UserID`=" + UID));
        assertEquals("240", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + bank));
        assertTrue(page.contains("could not be reverted"), page);
    }
}
