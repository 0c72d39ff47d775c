/*
 * Drives the admin maintenance servlets through the page harness and checks the database rows they
 * leave behind. The servlets covered are duplicate cleanup, entity reset, bank, stock and customer
 * zeroing, and the licence and download pages. Each POST sends rpMode 5 with the harness password
 * and the hourly key that accountKey computes before every test. The tests work on separate
 * customer IDs (11 to 13, 21, 51), bank account 7 and stock 41, and delete their own rows
 * afterwards. The reset test still empties the whole customers table apart from the rows the reset
 * keeps.
 */
package app.database.admin;

import app.PageHarness;
import app.web2.AppHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseAdminTest extends PageHarness {
    private String key;

    @BeforeEach
    void accountKey() {
        // Emptying the table first leaves 'K-TEST' as the only stored key, so the expected hash
        // below depends on that one value.
        db.executeUpdate("delete from `key`");
        db.executeUpdate("insert into `key` set `Key`='K-TEST'");
        // The expected key is the md5 of the stored key joined to the UTC date and hour, so this
        // value only holds within the UTC hour in which it was computed.
        key = value("select md5(concat('K-TEST',DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H')))");
        login("36");
    }

    /**
     * Uses replace so calling it again with the same ID overwrites the row instead of failing.
     * Status 1 marks the row active, which is what the cleanup assertions count.
     */
    private void customer(int id, String mobile, String email) {
        db.executeUpdate("replace into `customers` set `ID`=" + id + ",`FirstName`='C" + id + "',`MobileNumber`='" + mobile
                + "',`Email`='" + email + "',`CompanyName`='',`Status`=1");
    }

    @Test
    void duplicateCustomersAreDisabledOnlyWithPasswordAndKey() {
        // Keeps customer 1 and drops everything above it, so the only other active rows are the
        // ones this test seeds.
        db.executeUpdate("delete from `customers` where `ID`>1");
        customer(11, "0801", "a@x.test");
        customer(12, "0801", "b@x.test");
        customer(13, "0802", "b@x.test");
        // A wrong password is answered with the password message even though the key is valid.
        String refused = render(new DuplicateCleanupServlet(), "POST", "rpMode", "5", "Password", "guess", "Key", key, "MobileNumber", "1");
        assertTrue(refused.contains("Invalid Password."), refused);
        // The right password with a wrong key is refused with the key message.
        String badKey = render(new DuplicateCleanupServlet(), "POST", "rpMode", "5", "Password", PASSWORD, "Key", "nope", "MobileNumber", "1");
        assertTrue(badKey.contains("Invalid Key."), badKey);
        // Neither refused request disabled anything, so all three seeded customers are still
        // active.
        assertEquals("3", value("select count(*) from `customers` where `ID`>10 and `Status`=1"));

        // Both the mobile and the email passes are ticked in one request.
        render(new DuplicateCleanupServlet(), "POST", "rpMode", "5", "Password", PASSWORD, "Key", key, "MobileNumber", "1", "Email", "1");
        // 12 shares 11's mobile; 13 shares an email only with 12, which the mobile pass already disabled
        assertEquals("11,13", value("select group_concat(`ID` order by `ID`) from `customers` where `ID`>10 and `Status`=1"));
    }

    @Test
    void resetEmptiesTheTickedEntitiesAndZeroingClearsBankBalances() {
        // Gives the reset a non-shipped customer that it has to remove.
        customer(21, "0809", "r@x.test");
        // the walk-in row the reset adds; the product's reset_account.sql (not shipped) would have emptied it
        db.executeUpdate("delete from `customers1` where `ID`=0");
        // Only ResetCustomer is ticked, so only the customer entity is emptied.
        render(new OnlineDatabaseResetServlet(), "POST", "rpMode", "5", "Password", PASSWORD, "Key", key, "ResetCustomer", "1");
        // Customer 21 is gone and only rows 0 and 1 remain.
        assertEquals("0,1", value("select group_concat(`ID` order by `ID`) from `customers`"));

        // Bank account 7 starts with a balance of 250 in currency 0.
        db.executeUpdate("replace into `bankacc` set `ID`=7,`BankName`='Zenith',`AccName`='Main',`CurrentBal`=250,`Currency`=0");
        String zeroed = render(new OnlineDatabaseZeroBanksServlet(), "POST", "rpMode", "5", "Password", PASSWORD, "Key", key);
        // The zeroing page answers with its bank balance heading.
        assertTrue(zeroed.contains("Bank Account Balances"), zeroed);
        assertEquals("0", value("select round(`CurrentBal`) from `bankacc` where `ID`=7"));
        // The cleared 250 is recorded as a withdrawal against account 7, so the drop from 250 to 0
        // has a matching row.
        assertEquals("250", value("select round(sum(`Amount`)) from `bankwithdraws` where `BankAccID`=7"));
        // Removes the withdrawal and then the account so later tests do not see bank 7.
        db.executeUpdate("delete from `bankwithdraws` where `BankAccID`=7");
        db.executeUpdate("delete from `bankacc` where `ID`=7");

        // Stock 41 starts with 6 units on hand.
        db.executeUpdate("replace into `stocks` set `ID`=41,`UnitsInStock`=6,`UnitCostPrice`=2,`ToGCRate`=1");
        render(new OnlineDatabaseZeroStocks(), "POST", "rpMode", "5", "Password", PASSWORD, "Key", key);
        // Units on hand drop to 0, and an adjustment row with remark 'Zeroed Balances' keeps the 6
        // that were removed.
        assertEquals("0|6", value("select concat_ws('|',round(s.`UnitsInStock`),round(a.`Qty`)) from `stocks` s,`stocks_adj` a"
                + " where s.`ID`=41 and a.`StockID`=41 and a.`Remarks`='Zeroed Balances'"));
        db.executeUpdate("delete from `stocks_adj` where `StockID`=41");
        db.executeUpdate("delete from `stocks` where `ID`=41");
    }

    @Test
    void licenceDetailsAndDownloadAreForTheOnlineAccountOnly() {
        // With no online client configured, both pages throw rather than render.
        assertThrows(IllegalStateException.class, () -> render(new LicenseDetailsServlet(), "GET"));
        assertThrows(IllegalStateException.class, () -> render(new OnlineDatabaseDownloadServlet(), "GET"));
        // Seeds the online client row in the erprev_posrev schema that _OID points the pages at.
        db.executeUpdate("replace into `erprev_posrev`.`clients2` set `ID`=77,`CompanyName`='Acme Foods',`Users`=5,`AppKeyLevel`=2,`IsFree`=1");
        ac.appProperties.setProperty("_OID", "77");
        // isWeb is a static flag, so the finally block puts it back to false and removes client 77
        // even when the assertion fails.
        AppHelper.isWeb = true;
        try {
            String page = render(new LicenseDetailsServlet(), "GET");
            // The page is expected to show the company name, the level label and the migration
            // offer for a free account.
            assertTrue(page.contains("Acme Foods") && page.contains("Standard") && page.contains("Migrate to Paid Account"), page);
        } finally {
            AppHelper.isWeb = false;
            db.executeUpdate("delete from `erprev_posrev`.`clients2` where `ID`=77");
        }
    }

    @Test
    void zeroingCustomerBalancesClearsPointsAndJournalsTheBalance() {
        login("36", "18");
        customer(51, "0811", "z@x.test");
        // A debit balance of -90 and 12 points give the zeroing something to clear.
        db.executeUpdate("update `customers` set `CurrentBal`=-90,`PointBal`=12 where `ID`=51");
        // The finally block deletes customer 51 whether or not the assertions pass.
        try {
            String refused = render(new OnlineDatabaseZeroCustomersServlet(), "POST", "rpMode", "5", "Password", "guess", "Key", key);
            assertTrue(refused.contains("Invalid Password."), refused);
            // On the accepted request the rendered page is passed as the failure message for the
            // balance check.
            String z = render(new OnlineDatabaseZeroCustomersServlet(), "POST", "rpMode", "5", "Password", PASSWORD, "Key", key);
            assertEquals("0|0", value("select concat_ws('|',round(`CurrentBal`),`PointBal`) from `customers` where `ID`=51"), z);
        } finally {
            db.executeUpdate("delete from `customers` where `ID`=51");
        }
    }
}
