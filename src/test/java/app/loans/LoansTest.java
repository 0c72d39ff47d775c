/*
 * Tests loan registration, amortisation, editing and listing through the loan pages, checking rows
 * in the loan tables, the bank balance and the loan account's running balance. The test first
 * empties the loan and journal tables, builds three accounts and routes two journal types at them
 * through `account_mapping`, then posts the pages and reads the results back with SQL.
 */
package app.loans;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class LoansTest extends PageHarness {
    LocalDate today = LocalDate.now(ZoneOffset.UTC);

    /**
     * Inserts an account with the given code and type, then returns its ID by looking the code up
     * again, so each code must be unique among the remaining accounts.
     */
    String account(String code, int type) {
        db.executeUpdate("insert into `accounts` set `Code`='" + code + "',`Name`='A" + code + "',`AccountType`=" + type);
        return value("select `ID` from `accounts` where `Code`='" + code + "'");
    }

    @Test
    void registerAmortizeEditAndView() {
        // Emptying these tables first makes the counts and the latest balances below depend only
        // on this test's postings.
        for (String t : new String[]{"loans", "loans_amort", "account_journal", "account_entries", "account_bal"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("delete from `accounts` where `ID`>28"); // the shipped chart stays
        String bank = account("1000", 6), loan = account("2500", 9), interest = account("6500", 17);
        // Journal type 41 debits the bank account and credits the loan account; type 42 below
        // debits interest and credits the loan account.
        db.executeUpdate("update `account_mapping` set `Debit`=" + bank + ",`DebitMode`=1,`Credit`=" + loan + ",`CreditMode`=1 where `JournalType`=41");
        db.executeUpdate("update `account_mapping` set `Debit`=" + interest + ",`DebitMode`=1,`Credit`=" + loan + ",`CreditMode`=1 where `JournalType`=42");
        db.executeUpdate("insert into `bankacc` set `BankName`='First',`AccName`='Loans',`AccNumber`='9',`Currency`=0,`CurrentBal`=0");
        String bankAcc = value("select max(`ID`) from `bankacc`");
        login("8", "537", "538");
        ac.putSetting("AccrualAccounting", "1");

        // Two amortisation dates, one and two months ahead, carrying 50 and 45 of interest: 50 +
        // 45 = 95 accrued.
        String m1 = today.plusMonths(1).toString(), m2 = today.plusMonths(2).toString();
        render(new LoanRegistrationServlet(), "POST", "rpMode", "4", "Source", "City Bank", "Amount", "5000", "InterestRate", "12",
                "DateLoaned", today.toString(), "RepaymentPeriodYears", "1", "Amortized", "1", "BankAccID", bankAcc, "BankCurrency", "0",
                "AmorDate[]", m1, "AmoAmount[]", "50", "AmorDate[]", m2, "AmoAmount[]", "45");
        render(new LoanRegistrationServlet(), "POST", "rpMode", "4", "Source", "Uncle", "Amount", "700", "DateLoaned", today.toString());
        // With no DateLoaned the page rejects the loan, so only two loans are stored.
        String noDate = render(new LoanRegistrationServlet(), "POST", "rpMode", "4", "Source", "Aunt", "Amount", "100");
        assertTrue(noDate.contains("Date Loaned not provided"), noDate);
        assertEquals("2", value("select count(*) from `loans`"));
        assertEquals("2", value("select count(*) from `loans_amort` where `JournalID`>0"));
        // the loan was lodged into the bank account
        assertEquals("5000", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + bankAcc));
        // loan liability: 5000 + 700 received, 95 interest accrued
        assertEquals("5795", value("select round(`Balance`) from `account_bal` where `AccountID`=" + loan + " order by `Date` desc limit 1"));

        String id = value("select `ID` from `loans` where `Source`='City Bank'");
        render(new LoanEditServlet(), "POST", "rpMode", "4", "SUID", id, "Source", "City Bank", "Amount", "6000", "DateLoaned", today.toString(),
                "Amortized", "1", "AmorDate[]", m1, "AmoAmount[]", "60");
        // The edit replaces the two amortisation rows with one, so the new liability is 6000 + 700
        // + 60 = 6760.
        assertEquals("1", value("select count(*) from `loans_amort` where `LoanID`=" + id));
        assertEquals("6760", value("select round(`Balance`) from `account_bal` where `AccountID`=" + loan + " order by `Date` desc limit 1"));

        String view = render(new LoanViewServlet(), "GET", "rpMode", "1");
        assertTrue(view.contains("City Bank") && view.contains("Uncle"), view);
    }
}
