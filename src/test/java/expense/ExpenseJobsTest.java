package expense;

import app.PageHarness;
import app.expenses.ExpenseCategoryServlet;
import app.expenses.ExpenseSubCategoryServlet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Expenses through their pages: categories, bulk registration, view, edit and revert. */
class ExpenseJobsTest extends PageHarness {
    static final String[] MODULES = {"10", "11", "47", "69", "89", "186", "200", "203"};

    private void start() {
        // expenses stay editable (revertible) for a day
        db.executeUpdate("update `companypref` set `ExpenseEditLimit`=1, `ExpenseAutoApproved`=0");
        // currency 0 reads as "none given": the transactions are in currency 1
        db.executeUpdate("insert ignore into `currency` (`ID`,`Name`,`HtmlEntity`,`ToGCRate`) values (1,'EUR','&#8364;',1)");
        login(MODULES);
        db.executeUpdate("delete from `expensies`");
        db.executeUpdate("delete from `expense_category` where `ID`>0");
        db.executeUpdate("delete from `expense_subcategory` where `ID`>0");
    }

    @Test
    void categoriesAndBulkExpensesAreRegisteredViewedEditedAndReverted() {
        start();
        String added = render(new ExpenseCategoryServlet(), "POST", "Addcategory", "1", "Name", "Transport");
        assertTrue(added.contains("Transport"), added);
        String cat = value("select `ID` from `expense_category` where `Name`='Transport'");
        String sub = render(new ExpenseSubCategoryServlet(), "POST", "Addsubcategory", "1", "CategoryID", cat, "Name", "Fuel");
        assertEquals("2", value("select count(*) from `expense_subcategory` where `CategoryID`=" + cat));
        String fuel = value("select `ID` from `expense_subcategory` where `Name`='Fuel'");
        String list = render(new ExpenseSubCategoryServlet(), "GET", "rpMode", "1", "CategoryID", cat, "notpop", "1");
        assertTrue(list.contains("Fuel") && list.contains("Transport"), list);

        String bulk = render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "1", "FundFrom", "0",
                "ItemsData", "2026-12-01\n120\nTaxi\nJohn\n" + cat + "-" + fuel + "_\n2026-12-02\n30\nBus\n\n_");
        assertTrue(bulk.contains("Bulk Expenses Registered"), bulk);
        assertEquals("2|150", value("select concat(count(*),'|',sum(`Amount`)+0) from `expensies`"));
        String zero = render(new ExpensesRegBulkServlet(), "POST", "rpMode", "4", "Currency", "1", "FundFrom", "0",
                "ItemsData", "2026-12-01\n0\nNothing\n\n_");
        assertTrue(zero.contains("Amount not provided"), zero);
        db.rollbackSafely("the request's connection closes uncommitted");
        assertEquals("2", value("select count(*) from `expensies`"));

        String view = render(new ExpenseViewServlet(), "GET", "rpMode", "1", "DateObject", "-1");
        assertTrue(view.contains("Taxi") && view.contains("Bus"), view);
        String taxi = value("select `ID` from `expensies` where `Purpose`='Taxi'");
        String edited = render(new ExpensesEditServlet(), "POST", "rpMode", "4", "ID", taxi, "Amount", "100", "Currency", "1",
                "ToGCRate1", "1", "Purpose", "Taxi fare", "CategoryID", cat, "SubCategoryID", fuel, "DateTime", "2026-12-01");
        assertTrue(edited.contains("Updated"), edited);
        assertEquals("100|Taxi fare", value("select concat(`Amount`+0,'|',`Purpose`) from `expensies` where `ID`=" + taxi));

        String reverted = render(new ExpenseTransRevertServlet(), "POST", "rpMode", "4", "ID", taxi, "revertjournal", "1");
        assertTrue(reverted.contains("Reverted"), reverted);
        assertEquals("1", value("select count(*) from `expensies`"));
    }
}
