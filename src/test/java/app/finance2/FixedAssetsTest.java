/*
 * Registers fixed assets and then lists, deletes, views, disposes of and tries to edit them,
 * checking the asset rows and the ledger after each step. Journal type 25 is mapped to the
 * purchase and type 26 to depreciation, using the shipped accounts 1, 6 and 27 and a new expense
 * account. The second test pays for an asset from the shipped bank account 1 and checks the bank
 * balance and the withdrawal row.
 */
package app.finance2;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class FixedAssetsTest extends PageHarness {
    LocalDate today = LocalDate.now(ZoneOffset.UTC);

    /**
     * Inserts an account with the given code and type and returns its new ID, looked up by that
     * code.
     */
    String account(String code, int type) {
        db.executeUpdate("insert into `accounts` set `Code`='" + code + "',`Name`='A" + code + "',`AccountType`=" + type);
        return value("select `ID` from `accounts` where `Code`='" + code + "'");
    }

    @Test
    void registerDepreciateViewAndDelete() {
        // Emptying the asset and ledger tables lets the counts and balances below start from zero.
        for (String t : new String[]{"fixedassets", "fixedassets_depre", "account_journal", "account_entries", "account_bal"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("delete from `accounts` where `ID`>28"); // the shipped chart stays
        // the shipped Fixed Assets (1), Suppliers (6) and Accumulated Depreciation (27) accounts
        String equipment = "1", suppliers = "6", depreciation = account("6100", 20), accumulated = "27";
        // Type 25 debits Fixed Assets and credits Suppliers, both with mode 1.
        db.executeUpdate("update `account_mapping` set `Debit`=" + equipment + ",`DebitMode`=1,`Credit`=" + suppliers + ",`CreditMode`=1 where `JournalType`=25");
        db.executeUpdate("update `account_mapping` set `Debit`=" + depreciation + ",`DebitMode`=1,`Credit`=" + accumulated + ",`CreditMode`=1 where `JournalType`=26");
        login("510", "520", "521", "522");
        ac.putSetting("AccrualAccounting", "1");

        // The laptop costs 1200 and has two scheduled depreciation lines of 600, at 6 and 12
        // months. The vendor name contains '&' so escaping can be checked later.
        render(new FixedAssetsRegServlet(), "POST", "rpMode", "4", "DatePurchased", today.toString(), "Amount", "1200", "AssetClass", "Computers",
                "MakeModel", "Laptop", "Vendor", "Smith & Sons", "UsefullLIfeSpanYears", "1", "ApprDepr", "1", "Method", "1",
                "DepreDate[]", today.plusMonths(6).toString(), "DepAmount[]", "600", "DepreDate[]", today.plusMonths(12).toString(), "DepAmount[]", "600");
        // The desk costs 800 and has no depreciation schedule.
        render(new FixedAssetsRegServlet(), "POST", "rpMode", "4", "DatePurchased", today.toString(), "Amount", "800", "AssetClass", "Furniture",
                "MakeModel", "Desk");
        // A cost of 0 is refused, so only two assets exist.
        String noCost = render(new FixedAssetsRegServlet(), "POST", "rpMode", "4", "DatePurchased", today.toString(), "Amount", "0");
        assertTrue(noCost.contains("Acquisition Cost not provided"), noCost);
        assertEquals("2", value("select count(*) from `fixedassets`"));
        // Both scheduled laptop depreciation rows carry a journal ID.
        assertEquals("2", value("select count(*) from `fixedassets_depre` where `JournalID`>0"));
        // The latest Fixed Assets balance is 1200 + 800 = 2000.
        assertEquals("2000", value("select round(`Balance`) from `account_bal` where `AccountID`=" + equipment + " order by `Date` desc limit 1"));

        String view = render(new FixedAssetsView(), "GET", "rpMode", "1");
        assertTrue(view.contains("Laptop") && view.contains("Desk"), view);

        String desk = value("select `ID` from `fixedassets` where `MakeModel`='Desk'");
        // Deleting the desk takes its 800 back out: 2000 - 800 = 1200.
        render(new FixedAssetDeleteServlet(), "POST", "ID", desk);
        assertEquals("1", value("select count(*) from `fixedassets`"));
        assertEquals("1200", value("select round(`Balance`) from `account_bal` where `AccountID`=" + equipment + " order by `Date` desc limit 1"));

        String laptop = value("select `ID` from `fixedassets` where `MakeModel`='Laptop'");
        // The GET form for disposal shows the asset being disposed of.
        assertTrue(render(new FixedAssetDisposeServlet(), "GET", "ID", laptop).contains("Laptop"));
        String details = render(new FixedAssetDetailsServlet(), "GET", "ID", laptop);
        // The vendor appears only in its escaped form.
        assertTrue(details.contains("Smith &amp; Sons") && !details.contains("Smith & Sons"), details);
        // The laptop is sold for 900 with reverttrans set.
        render(new FixedAssetDisposeServlet(), "POST", "rpMode", "4", "ID", laptop, "reverttrans", "1", "SoldValue", "900", "Doption", "1");
        // Status 0 is what the disposed asset is left with.
        assertEquals("0", value("select `Status` from `fixedassets` where `ID`=" + laptop));
        // a disposed asset is no longer edited
        render(new FixedAssetsEditServlet(), "POST", "rpMode", "5", "SUID", laptop, "DatePurchased", today.toString(), "Amount", "1200", "MakeModel", "Laptop Pro");
        // The name is unchanged after the edit attempt.
        assertEquals("Laptop", value("select `MakeModel` from `fixedassets` where `ID`=" + laptop));
        // depreciation not yet due is dropped with the asset
        assertEquals("0", value("select count(*) from `fixedassets_depre` where `AssetID`=" + laptop));
        // The disposal posts exactly one journal.
        assertEquals("1", value("select count(*) from `account_journal` where `Description` like 'Sale/Disposal%'"));
        // the sale's 900 and the 300 loss land in the shipped accounts 7 and 20: the trial balance stays equal
        String tb = render(new app.ledger.TrialBalanceServlet(), "GET", "rpMode", "1", "startDate", today.toString(), "stopDate", today.toString());
        // Tags are replaced so the Totals label and both amounts can be matched across whitespace.
        assertTrue(tb.replaceAll("<[^>]*>", " ").matches("(?s).*Totals\\s+&#36;1,200.00\\s+&#36;1,200.00.*"), tb);
    }

    @Test
    void boughtFromTheDefaultBank() {
        // bank account 1 as the shop ships it, in the base currency 0
        int before = Integer.parseInt(value("select round(`CurrentBal`) from `bankacc` where `ID`=1"));
        // Needs the 36 and 520 logins only; no tables are cleared, so the bank balance is read
        // before the purchase.
        login("36", "520");
        // FundFrom 1 with BankAccID 1 pays for the 450 purchase from bank account 1.
        String page = render(new FixedAssetsRegServlet(), "POST", "rpMode", "4", "DatePurchased", today.toString(), "Amount", "450", "AssetClass", "Tools",
                "MakeModel", "Drill", "FundFrom", "1", "BankAccID", "1");
        // The bank balance drops by exactly 450 from the balance read before.
        assertEquals(String.valueOf(before - 450), value("select round(`CurrentBal`) from `bankacc` where `ID`=1"), page);
        // The payment is stored as a withdrawal whose notes begin with 'Fixed Asset'; the newest
        // such row is checked.
        assertEquals("450", value("select round(`Amount`) from `bankwithdraws` where `BankAccID`=1 and `Notes` like 'Fixed Asset%' order by `ID` desc limit 1"));
    }
}
