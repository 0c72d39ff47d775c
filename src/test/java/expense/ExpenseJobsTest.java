/*
 * Exercises the expense pages through PageHarness: categories and subcategories, single, bulk and
 * prepayment registration, viewing, CSV export, approval, editing and reverting, checking the
 * tables after each request. Each test calls start first. start saves the two company settings it
 * changes into restore, makes expenses revertible for a day without auto-approval, logs in with
 * MODULES, and clears expenses and the non-shipped categories. putBack runs restore after every
 * test. Refused requests are followed by db.rollbackSafely before the tables are checked. Bulk
 * ItemsData holds newline-separated fields (date, amount, purpose, beneficiary,
 * category-subcategory), and each record ends with an underscore.
 */
package expense;

import app.PageHarness;
import app.expenses.ExpenseCategoryServlet;
import app.expenses.ExpenseSubCategoryServlet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Expenses through their pages: categories, bulk registration, view, edit and revert. */
class ExpenseJobsTest extends PageHarness {
    /**
     * Module numbers the expense tests log in with; a test that needs one more page copies this
     * array one slot longer and adds that module.
     */
    static final String[] MODULES = {"10", "11", "47", "69", "89", "186", "200", "203", "231", "232"};

    /** The company settings as they were, put back for the other parts' tests. */
    private String restore;

    @AfterEach
    void putBack() {
        // Null when start was never called, so such a test restores nothing.
        if (restore != null) {
            db.executeUpdate(restore);
        }
    }

    private void start() {
        // Builds an UPDATE from the current values, e.g. a limit of 3 and auto-approve 1 give
        // "update `companypref` set `ExpenseEditLimit`=3,`ExpenseAutoApproved`=1". It must be read
        // before the next update overwrites them.
        restore = "update `companypref` set `ExpenseEditLimit`=" + value("select `ExpenseEditLimit` from `companypref`")
                + ",`ExpenseAutoApproved`=" + value("select `ExpenseAutoApproved` from `companypref`");
        // expenses stay editable (revertible) for a day
        db.executeUpdate("update `companypref` set `ExpenseEditLimit`=1, `ExpenseAutoApproved`=0");
        login(MODULES);
        db.executeUpdate("delete from `expensies`");
        db.executeUpdate("delete from `expense_category` where `ID` not in (0,23)"); // the shipped rows stay
        db.executeUpdate("delete from `expense_subcategory` where `ID` not in (0,39)");
    }

    @Test
    void categoriesAndBulkExpensesAreRegisteredViewedEditedAndReverted() {
        start();
        // The new category's ID is auto-assigned, so it is read back by name below.
        String added = render(new ExpenseCategoryServlet(), "POST", "Addcategory", "1", "Name", "Transport");
        assertTrue(added.contains("Transport"), added);
        String cat = value("select `ID` from `expense_category` where `Name`='Transport'");
        String sub = render(new ExpenseSubCategoryServlet(), "POST", "Addsubcategory", "1", "CategoryID", cat, "Name", "Fuel");
        // Two subcategories under the new category means adding the category also created one
        // besides Fuel.
        assertEquals("2", value("select count(*) from `expense_subcategory` where `CategoryID`=" + cat));
        String fuel = value("select `ID` from `expense_subcategory` where `Name`='Fuel'");
        String list = render(new ExpenseSubCategoryServlet(), "GET", "rpMode", "1", "CategoryID", cat, "notpop", "1");
        assertTrue(list.contains("Fuel") && list.contains("Transport"), list);
        // Status 0 disables Fuel and keeps its name and category.
        render(new ExpenseSubCategoryServlet(), "POST", "updatesubcategory", "1", "MID", fuel, "Name", "Fuel", "Status", "0", "CategoryID", cat);
        // the pickers (no "notpop") offer enabled subcategories only; the manager lists all
        assertFalse(render(new ExpenseSubCategoryServlet(), "GET", "rpMode", "1", "CategoryID", cat).contains("Fuel"));
        assertTrue(render(new ExpenseSubCategoryServlet(), "GET", "rpMode", "1", "CategoryID", cat, "notpop", "1").contains("Fuel"));

        // Two records. Taxi costs 120, with beneficiary John, under the new category and Fuel. Bus
        // costs 30 with an empty beneficiary and no category.
        String bulk = render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0",
                "ItemsData", "2026-12-01\n120\nTaxi\nJohn\n" + cat + "-" + fuel + "_\n2026-12-02\n30\nBus\n\n_");
        assertTrue(bulk.contains("Bulk Expenses Registered"), bulk);
        // 120 + 30 = 150 over two rows; "+0" drops trailing decimal zeros so the text compares
        // exactly.
        assertEquals("2|150", value("select concat(count(*),'|',sum(`Amount`)+0) from `expensies`"));
        // A single record with amount 0 must be refused.
        String zero = render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0",
                "ItemsData", "2026-12-01\n0\nNothing\n\n_");
        assertTrue(zero.contains("Amount not provided"), zero);
        db.rollbackSafely("the request's connection closes uncommitted");
        // Still two rows after the rollback, so the refused batch left nothing behind.
        assertEquals("2", value("select count(*) from `expensies`"));

        String view = render(new ExpenseViewServlet(), "GET", "rpMode", "1", "DateObject", "-1");
        assertTrue(view.contains("Taxi") && view.contains("Bus"), view);
        String breakdown = render(new ExpenseBreakdownServlet(), "GET", "rpMode", "1", "startDate", "2026-11-01", "stopDate", "2026-12-31");
        // Bus has no category, so the breakdown reports it as Uncategorized next to Transport.
        assertTrue(breakdown.contains("Transport") && breakdown.contains("Uncategorized"), breakdown);
        String taxi = value("select `ID` from `expensies` where `Purpose`='Taxi'");
        // Amount 100, a purpose with an apostrophe, and a DateTime of today at 00:30 UTC.
        String edited = render(new ExpensesEditServlet(), "POST", "rpMode", "4", "ID", taxi, "Amount", "100", "Currency", "0",
                "ToGCRate0", "1", "Purpose", "Driver's fare", "CategoryID", cat, "SubCategoryID", fuel,
                "DateTime", java.time.LocalDate.now(java.time.ZoneOffset.UTC) + "T00:30");
        assertTrue(edited.contains("Updated"), edited);
        // an expense of today with a time of day is no date in the future
        assertEquals("100|Driver's fare|1", value("select concat(`Amount`+0,'|',`Purpose`,'|',`DateTime`=UTC_DATE()) from `expensies` where `ID`=" + taxi));

        String bus = value("select `ID` from `expensies` where `Purpose`='Bus'");
        // save2 with Type 1 approves Bus and stores the comment with its apostrophe intact.
        render(new ExpenseDetailsServlet(), "POST", "save2", "1", "ID", bus, "Type", "1", "Comment", "Driver's receipt seen");
        assertEquals("1|Driver's receipt seen", value("select concat(`Approved`,'|',`Comment`) from `expensies` where `ID`=" + bus));
        // Reverting Taxi deletes it, leaving only Bus.
        String reverted = render(new ExpenseTransRevertServlet(), "POST", "rpMode", "4", "ID", taxi, "revertjournal", "1");
        assertTrue(reverted.contains("Reverted"), reverted);
        assertEquals("1", value("select count(*) from `expensies`"));
        // Editing the reverted ID is refused, not re-created.
        String gone = render(new ExpensesEditServlet(), "POST", "rpMode", "4", "ID", taxi, "Amount", "90", "Currency", "0", "ToGCRate0", "1", "Purpose", "Taxi", "DateTime", "2026-12-01");
        assertTrue(gone.contains("Expense Item Not Found or no longer editable"), gone);
        // A far-future date is refused by the bulk page.
        String future = render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "ItemsData", "2099-01-01\n10\nLater\n\n_");
        assertTrue(future.contains("Specified date is in the future"), future);
    }

    @Test
    void categoryNamesWithAnApostropheAreStoredAsTyped() {
        start();
        render(new ExpenseCategoryServlet(), "POST", "Addcategory", "1", "Name", "Driver's pay");
        String cat = value("select max(`ID`) from `expense_category`");
        // Renames only the category; the subcategory made with it keeps the original name.
        render(new ExpenseCategoryServlet(), "POST", "updatecategory", "1", "MID", cat, "Name", "Drivers' pay", "Status", "1");
        render(new ExpenseSubCategoryServlet(), "POST", "Addsubcategory", "1", "CategoryID", cat, "Name", "Ada's fuel");
        String sub = value("select max(`ID`) from `expense_subcategory`");
        render(new ExpenseSubCategoryServlet(), "POST", "updatesubcategory", "1", "MID", sub, "Name", "Ada's diesel", "Status", "1", "CategoryID", cat);
        // Ordered by ID, the first subcategory is the one created with the category and still
        // named "Driver's pay"; the second is "Ada's fuel" renamed to "Ada's diesel".
        assertEquals("Drivers' pay|Driver's pay,Ada's diesel", value("select concat(c.`Name`,'|',group_concat(s.`Name` order by s.`ID`))"
                + " from `expense_category` c join `expense_subcategory` s on s.`CategoryID`=c.`ID` where c.`ID`=" + cat));
    }

    @Test
    void prepaymentIsSpreadOverExpensesAndReverted() {
        start();
        db.executeUpdate("delete from `prepayments`");
        // A zero amount is refused before any prepayment row exists.
        String noAmount = render(new ExpensesRegPrePaymentServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "Amount", "0", "Purpose", "Rent");
        assertTrue(noAmount.contains("Amount not provided"), noAmount);
        // 300 is spread as two parts of 150 through repeated SpreadDate[] and SpreadAmount[]
        // pairs, matched by position.
        String out = render(new ExpensesRegPrePaymentServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "Amount", "300", "Purpose", "Rent",
                "DateTime", "2026-11-01", "SpreadDate[]", "2026-11-01", "SpreadAmount[]", "150", "SpreadDate[]", "2026-12-01", "SpreadAmount[]", "150");
        String id = value("select `ID` from `prepayments` where `Purpose`='Rent'");
        assertNotNull(id, out);
        // Each spread part becomes one expense: 2 rows summing 300. FundFrom is 2 on them although
        // the request sent 0.
        assertEquals("2|300|2", value("select concat(count(*),'|',sum(`Amount`)+0,'|',min(`FundFrom`)) from `expensies`"));
        // ExpenseIDs is "0," followed by the expense IDs in ascending order, e.g. "0,5,6".
        assertEquals(value("select concat('0,',group_concat(`ID` order by `ID`)) from `expensies`"), value("select `ExpenseIDs` from `prepayments`"));
        String list = render(new PrepaymentExpenseViewServlet(), "GET", "rpMode", "1", "DateObject", "-1");
        assertTrue(list.contains("Rent"), list);

        String reverted = render(new ExpenseTransRevertPrepaymentServlet(), "POST", "rpMode", "4", "ID", id, "revertjournal", "1");
        // The revert removes the prepayment and both of its expenses.
        assertEquals("0|0", value("select concat((select count(*) from `prepayments`),'|',(select count(*) from `expensies`))"), reverted);
    }

    @Test
    void expensesAreRegisteredOneByOne() {
        start();
        db.executeUpdate("update `companypref` set `ExpenseAutoApproved`=1");
        // Login is repeated after switching auto-approval on. The Approved sum of 2 below shows
        // both expenses were approved on entry.
        login(MODULES);
        String noPurpose = render(new ExpensesRegServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "Amount", "40", "Purpose", "");
        // An empty purpose is refused with this exact message, double space included.
        assertTrue(noPurpose.contains("Either Purpose, or Amount  not provided"), noPurpose);
        for (String purpose : new String[]{"Stamps", "Office tea"}) {
            String out = render(new ExpensesRegServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "Amount", "40", "Purpose", purpose,
                    "Beneficiary", "Post office", "DateTime", "2026-12-05");
            assertTrue(out.contains("registered"), out);
        }
        // Two posts of 40 give 80, both approved.
        assertEquals("2|80|2", value("select concat(count(*),'|',sum(`Amount`)+0,'|',sum(`Approved`)) from `expensies` where `Beneficiary`='Post office'"));
    }

    @Test
    void anExpenseWhoseBankWithdrawalFailsIsNotKept() {
        start();
        String[] modules = java.util.Arrays.copyOf(MODULES, MODULES.length + 1);
        modules[MODULES.length] = "36"; // bank withdrawals
        login(modules);
        // Account 91 holds 500 in currency 1, while the expense below is posted in currency 0 with
        // FundFrom 1 from this account.
        db.executeUpdate("replace into `bankacc` set `ID`=91,`AccName`='Dollar account',`Currency`=1,`CurrentBal`=500");
        try {
            String out = render(new ExpensesRegServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "1", "BankAccID", "91", "Amount", "40",
                    "Purpose", "Stamps", "Beneficiary", "Post office", "DateTime", "2026-12-05");
            assertTrue(out.contains("Bank Withdrawal Failed"), out);
            // Neither an expense row nor a balance change is kept after the withdrawal fails.
            assertEquals("0|500", value("select count(*) from `expensies`") + "|" + value("select `CurrentBal`+0 from `bankacc` where `ID`=91"), out);
        } finally {
            // The account is removed even when an assertion above fails.
            db.executeUpdate("delete from `bankacc` where `ID`=91");
        }
    }

    @Test
    void batchCancelIsLoggedAsCancelled() {
        start();
        render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "ItemsData", "2026-12-02\n30\nBus\n\n_");
        String bus = value("select `ID` from `expensies` where `Purpose`='Bus'");
        // Type -1 with rpMode 5 cancels the listed expense, setting Approved to -1.
        render(new ExpenseBatchUpdateServlet(), "POST", "rpMode", "5", "ExpenseIDS", bus, "Type", "-1", "Comment", "Not ours");
        assertEquals("-1", value("select `Approved` from `expensies` where `ID`=" + bus));
        // Takes the newest act_log event ending in this expense ID and compares its text exactly
        // as logged.
        assertEquals("Cancled Expense with ID:" + bus, value("select `Event` from `act_log` where `Event` like '%Expense with ID:" + bus + "' order by `ID` desc limit 1"));
    }

    @Test
    void detailsShowTheBeneficiaryAsTyped() {
        start();
        render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "ItemsData", "2026-12-02\n30\nBus\nTom & Jerry\n_");
        String bus = value("select `ID` from `expensies` where `Purpose`='Bus'");
        String details = render(new ExpenseDetailsServlet(), "GET", "ID", bus);
        // The beneficiary's ampersand must come out HTML-escaped.
        assertTrue(details.contains("Tom &amp; Jerry"), details);
    }

    @Test
    void detailsOfAnExpenseAtAnotherLocationAreNotShown() {
        start();
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch',`Status`=1");
        try {
            render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "ItemsData", "2026-12-02\n30\nBus\n\n_");
            String bus = value("select `ID` from `expensies` where `Purpose`='Bus'");
            // Moves the expense to location 2 after it was written at the user's location.
            db.executeUpdate("update `expensies` set `LocationID`=2 where `ID`=" + bus);
            // The details page throws instead of rendering; the text is checked on both the
            // exception and its cause.
            Exception e = assertThrows(Exception.class, () -> render(new ExpenseDetailsServlet(), "GET", "ID", bus));
            assertTrue(String.valueOf(e.getMessage()).contains("Record not Found") || String.valueOf(e.getCause()).contains("Record not Found"), e.toString());
        } finally {
            db.executeUpdate("delete from `off_locations` where `ID`=2");
        }
    }

    @Test
    void listShowsTheLocationsPickedFromTheAllowedOnes() {
        start();
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch',`Status`=1");
        db.executeUpdate("replace into `off_locations` set `ID`=3,`Name`='Depot',`Status`=1");
        try {
            String[] modules = java.util.Arrays.copyOf(MODULES, MODULES.length + 1);
            modules[MODULES.length] = "35";
            login(modules);
            // Sets the session's allowed and picked location lists to 1, 2 and 3.
            ac.allowedLocations = ac.locationIds = "1,2,3";
            render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0",
                    "ItemsData", "2026-12-01\n10\nTaxi\n\n_\n2026-12-02\n20\nBus\n\n_\n2026-12-03\n30\nFerry\n\n_");
            db.executeUpdate("update `expensies` set `LocationID`=2 where `Purpose`='Bus'");
            db.executeUpdate("update `expensies` set `LocationID`=3 where `Purpose`='Ferry'");
            // Picks locations 1 and 2 as repeated LocationID parameters, so Ferry at location 3
            // must be left out although it is allowed.
            String list = render(new ExpenseViewServlet(), "GET", "rpMode", "1", "DateObject", "-1", "LocationID", "1", "LocationID", "2");
            assertTrue(list.contains("Taxi") && list.contains("Bus") && !list.contains("Ferry"), list);
        } finally {
            db.executeUpdate("delete from `off_locations` where `ID` in (2,3)");
        }
    }

    @Test
    void convertedAmountsAreLabelledWithTheBaseCurrencyInCsv() {
        start();
        // Appends MultiCurrency so putBack restores it too.
        restore += ",`MultiCurrency`=" + value("select `MultiCurrency` from `companypref`");
        db.executeUpdate("update `companypref` set `MultiCurrency`=1");
        db.executeUpdate("replace into `currency` set `ID`=1,`Name`='EUR',`HtmlEntity`='&#8364;',`ToGCRate`=2");
        try {
            login(MODULES);
            render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "ItemsData", "2026-12-02\n30\nBus\n\n_");
            // Bus becomes 30 in currency 1 at rate 2.
            db.executeUpdate("update `expensies` set `Currency`=1,`ToGCRate`=2 where `Purpose`='Bus'");
            String csv = render(new ExpenseViewServlet(), "GET", "rpMode", "8", "DateObject", "-1", "CurrencyOption", "1");
            // CurrencyOption 1 exports 30 × 2 = 60 labelled with the base currency's name, and EUR
            // must not appear.
            assertTrue(csv.contains("," + ac.getCurrencyNameAt(ac.getCurrency()) + ",60") && !csv.contains("EUR"), csv);
        } finally {
            db.executeUpdate("delete from `currency` where `ID`=1");
        }
    }

    @Test
    void revertKeepsAnExpenseWhoseBankWithdrawalCannotBeReverted() {
        start();
        String[] modules = java.util.Arrays.copyOf(MODULES, MODULES.length + 1);
        modules[MODULES.length] = "204";
        login(modules);
        // Withdrawal 9901 of 30 from account 1, flagged as an expense withdrawal.
        db.executeUpdate("replace into `bankwithdraws` set `ID`=9901,`BankAccID`=1,`Amount`=30,`IsExpense`=1,`DateTime`='2026-12-02',`DateWithDrawn`='2026-12-02',`LocationID`="
                + ac.getLocationId() + ",`UserID`=1");
        try {
            render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "FundFrom", "0", "ItemsData", "2026-12-02\n30\nBus\n\n_");
            String bus = value("select `ID` from `expensies` where `Purpose`='Bus'");
            // Links Bus to that withdrawal as if it had been paid from the bank.
            db.executeUpdate("update `expensies` set `FundFrom`=1,`BankAccID`=1,`BankWID`=9901 where `ID`=" + bus);
            String reverted = render(new ExpenseTransRevertServlet(), "POST", "rpMode", "4", "ID", bus, "revertjournal", "1");
            db.rollbackSafely("the request's connection closes uncommitted");
            // The test expects the withdrawal's revert to be refused, so after the rollback both
            // rows remain: "1|1".
            assertEquals("1|1", value("select concat((select count(*) from `expensies` where `ID`=" + bus + "),'|',(select count(*) from `bankwithdraws` where `ID`=9901))"), reverted);
        } finally {
            db.executeUpdate("delete from `bankwithdraws` where `ID`=9901");
        }
    }

    @Test
    void prepaymentDetailsShowTheBeneficiaryAsTyped() {
        start();
        db.executeUpdate("delete from `prepayments`");
        db.executeUpdate("insert into `prepayments` set `ID`=71,`DateTime`='2026-12-01',`DateTimeRegistered`=UTC_DATE(),`DateTimeRegistered_`='10:00:00',"
                + "`LocationID`=1,`Amount`=50,`Purpose`='Rent & rates',`Beneficiary`='Tom & Jerry',`UserID`=1,`ExpenseIDs`='0'");
        String page = render(new PrePaymentDetailsServlet(), "GET", "ID", "71");
        // Beneficiary and purpose must each appear HTML-escaped inside their spans.
        assertTrue(page.contains("Tom &amp; Jerry</span>") && page.contains("Rent &amp; rates</span>"), page);
    }

    @Test
    void prepaymentsOfTheTwoPickedLocationsAreListed() {
        start();
        db.executeUpdate("delete from `prepayments`");
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch'");
        db.executeUpdate("replace into `off_locations` set `ID`=3,`Name`='Annex'");
        for (int loc = 1; loc <= 3; loc++) {
            // Prepayments 81, 82 and 83 at locations 1, 2 and 3.
            db.executeUpdate("insert into `prepayments` set `ID`=" + (80 + loc) + ",`DateTime`='2026-12-01',`DateTimeRegistered`=UTC_DATE(),`DateTimeRegistered_`='10:00:00',"
                    + "`LocationID`=" + loc + ",`Amount`=50,`Purpose`='Rent at " + loc + "',`UserID`=1,`ExpenseIDs`='0'");
        }
        String allowed = value("select `AllowedLocations` from `users` where `UID`=" + UID);
        // Widens the user's row only around login: the session keeps 1,2,3, and the row is put
        // back just after.
        db.executeUpdate("update `users` set `AllowedLocations`='1,2,3' where `UID`=" + UID);
        login("35", "244", "232");
        db.executeUpdate("update `users` set `AllowedLocations`='" + allowed + "' where `UID`=" + UID);
        // LocationID is sent here as one comma-joined value "2,3", so Rent at 1 must be left out.
        String page = render(new PrepaymentExpenseViewServlet(), "GET", "rpMode", "1", "DateObject", "-1", "LocationID", "2,3");
        assertTrue(page.contains("Rent at 2") && page.contains("Rent at 3") && !page.contains("Rent at 1"), page);
    }

    @Test
    void convertedPrepaymentsAreExportedInTheBaseCurrency() {
        start();
        db.executeUpdate("delete from `prepayments`");
        db.executeUpdate("insert into `prepayments` set `ID`=91,`DateTime`='2026-12-01',`DateTimeRegistered`=UTC_DATE(),`DateTimeRegistered_`='10:00:00',"
                + "`LocationID`=1,`Amount`=100,`Currency`=1,`ToGCRate`=2,`Purpose`='Rent',`UserID`=1,`ExpenseIDs`='0'");
        // Replaces the session's currencies: 0 is the base currency at rate 1 with the base HTML
        // entity, and 1 is Euro at rate 2.
        ac.currencies = new java.util.ArrayList<>(java.util.List.of(new app.error.Currency(0, "Dollar", "Dollar", "Cent", ac.getCurrencyHtmlEntity(), "US", 1f),
                new app.error.Currency(1, "Euro", "Euro", "Cent", "&euro;", "EU", 2f)));
        String csv = render(new PrepaymentExpenseViewServlet(), "GET", "rpMode", "8", "DateObject", "-1", "CurrencyOption", "1");
        // CurrencyOption 1 exports 100 × 2 = 200 with the base entity, and the euro entity must
        // not appear.
        assertTrue(csv.contains("," + ac.getCurrencyHtmlEntity() + ",200") && !csv.contains("&euro;"), csv);
    }
}
