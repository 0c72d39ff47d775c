/*
 * Exercises the customer pages against the database: before each test it clears price levels,
 * journals, points, walk-ins and every customer above ID 1, then logs in with a fixed set of
 * rights. Most tests add customers through the create page with create(), which looks up each new
 * ID by mobile number, then check the stored columns with value() queries and check the rendered
 * markup. The tests cover name splitting, validation messages, the ownership rule, escaping of
 * apostrophes and ampersands, credit limit parsing, discount levels passed on to customers,
 * ledgers, points and reports.
 */
package app.customer;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

/** Customers: create, edit, details, view, popup, walk-in, credit limit, API edit, ledger, breakdown, points, price levels. */
class CustomerJobsTest extends PageHarness {

    @BeforeEach
    void clean() {
        for (String t : new String[]{"customer_dlevel", "journals", "pointslog"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        // Also run after each test; calling it first removes rows that other tests seeded with
        // insert ignore before this class started.
        dropCustomers();
        db.executeUpdate("delete from `customers1` where `ID`>0");
        // Logs in after the cleanup; one test logs in again later with fewer rights.
        login("3", "4", "5", "49", "67", "80", "142", "205", "209", "244");
    }

    /** Other parts' tests seed customers under fixed IDs with insert ignore: leave none of ours behind; walk-in customers 0 and 1 ship with the schema. */
    @AfterEach
    void dropCustomers() {
        db.executeUpdate("delete from `customers` where `ID`>1");
        db.executeUpdate("delete from `customers_cust` where `__ID`>1");
    }

    private String create(String name, String mobile) {
        render(new CustomerCreateServlet(), "POST", "rpMode", "4", "CustName", name, "MobileNumber", mobile,
                "Email", name.replace(' ', '.') + "@example.com", "Address", "1 Main St");
        // The ID is found by mobile number, so every customer in a test needs its own number.
        return value("select `ID` from `customers` where `MobileNumber`='" + mobile + "'");
    }

    @Test
    void createEditViewAndDetails() {
        String ada = create("Ada Byron Lovelace", "08031112222");
        String alan = create("Alan Turing", "08033334444");
        // A three-word name is split into first, middle and last name, and the new customer gets
        // Status 1.
        assertEquals("Ada|Byron|Lovelace|1", value("select concat_ws('|',`FirstName`,`MiddleName`,`LastName`,`Status`) from `customers` where `ID`=" + ada));
        // Creating a customer also adds a customers_cust row with the same ID.
        assertEquals(ada, value("select `__ID` from `customers_cust` where `__ID`=" + ada));
        String empty = render(new CustomerCreateServlet(), "POST", "rpMode", "4", "CustName", "", "MobileNumber", "08035556666");
        assertTrue(empty.contains("Contact Name not provided"), empty);
        // The rejected empty name adds no row, so only the two created customers remain.
        assertEquals("2", value("select count(*) from `customers` where `ID`>1"));

        String edited = render(new CustomerEditServlet(), "POST", "rpMode", "5", "ID", alan, "FirstName", "Alan", "LastName", "Mathison",
                "MobileNumber", "08033334444", "Status", "1", "UserID", "1");
        assertTrue(edited.contains("Customer account with ID: " + alan + "  Saved"), edited);
        assertEquals("Mathison", value("select `LastName` from `customers` where `ID`=" + alan));
        String noName = render(new CustomerEditServlet(), "POST", "rpMode", "5", "ID", alan, "FirstName", "");
        assertTrue(noName.contains("not provided"), noName);

        String view = render(new CustView(), "GET", "rpMode", "1");
        // Two spaces appear because the middle name is empty after the edit.
        assertTrue(view.contains("Ada Byron Lovelace") && view.contains("Alan  Mathison"), view);
        String details = render(new CustomerDetailsServlet(), "GET", "ID", ada);
        assertTrue(details.contains("Lovelace") && details.contains("08031112222"), details);
        String form = render(new CustomerEditServlet(), "GET", "ID", alan);
        assertTrue(form.contains("value=\"Mathison\""), form);
    }

    @Test
    void editFormLeavesABlankGenderUnselected() {
        String ada = create("Ada Lovelace", "08031112222");
        // With a blank Sex, neither the M nor the F option may carry a selected marker.
        db.executeUpdate("update `customers` set `Sex`='' where `ID`=" + ada);
        String form = render(new CustomerEditServlet(), "GET", "ID", ada);
        assertTrue(form.contains("<option value=\"M\" >") && form.contains("<option value=\"F\" >"), form);
    }

    @Test
    void withoutRight80OnlyOwnCustomersAreSaved() {
        String ada = create("Ada Lovelace", "08031112222");
        // Ada is moved to user 2, and the next login lacks right 80, so the save must be refused
        // and LastName stays Lovelace.
        db.executeUpdate("update `customers` set `UserID`=2 where `ID`=" + ada);
        login("3", "49");
        String saved = render(new CustomerEditServlet(), "POST", "rpMode", "5", "ID", ada, "FirstName", "Ada", "LastName", "King",
                "MobileNumber", "08031112222", "Status", "1", "UserID", "2");
        assertTrue(saved.contains("that registered it"), saved);
        assertEquals("Lovelace", value("select `LastName` from `customers` where `ID`=" + ada));
    }

    @Test
    void apiEditStoresAnApostropheAsTyped() {
        String pat = create("Pat Byrne", "08031112222");
        render(new EditCustomerApiServlet(), "POST", "rpMode", "5", "ID", pat, "FirstName", "Pat", "LastName", "O'Brien",
                "MobileNumber", "08031112222", "Address", "1 King's Rd");
        assertEquals("O'Brien|1 King's Rd", value("select concat_ws('|',`LastName`,`Address`) from `customers` where `ID`=" + pat));
    }

    @Test
    void creditLimitAndPriceLevels() {
        String ada = create("Ada Lovelace", "08031112222");
        create("Alan Turing", "08033334444");
        render(new EditCreditLimitServlet(), "POST", "rpMode", "5", "ID", ada, "NewLimit", "1,500.50");
        // The thousands comma is removed and the limit is stored negated: "1,500.50" becomes
        // -1500.5.
        assertEquals("-1500.5", value("select `CreditLimit` from `customers` where `ID`=" + ada));
        String none = render(new EditCreditLimitServlet(), "POST", "rpMode", "5", "ID", ada, "NewLimit", "");
        assertTrue(none.contains("New Limit not provided"), none);

        render(new PriceDiscountLevelEdit(), "POST", "rpMode", "5", "Name", "Gold", "PercentDiscount", "5");
        String level = value("select `ID` from `customer_dlevel` where `Name`='Gold'");
        db.executeUpdate("update `customers` set `PriceDiscountLevel`=" + level + ",`PriceDiscountPercent`=5 where `ID`=" + ada);
        // Editing the level passes its new percent to the customers on it: Ada (lower ID) gets
        // 7.5, Alan stays 0, and the commas from group_concat become '|'.
        render(new PriceDiscountLevelEdit(), "POST", "rpMode", "5", "ID", level, "Name", "Gold", "PercentDiscount", "7.5");
        assertEquals("7.5|0", value("select group_concat(`PriceDiscountPercent` order by `ID`) from `customers` where `ID`>1").replace(',', '|'));
        assertTrue(render(new PriceDiscountLevelManage(), "GET").contains("Gold"));

        render(new CustomPriceRateServlet(), "POST", "rpMode", "5", "ID", ada, "SDiscount", "1:11:10%,");
        // The trailing comma sent in SDiscount is not stored.
        assertEquals("1:11:10%", value("select `SDiscount` from `customers` where `ID`=" + ada));
        assertTrue(render(new CustomPriceRateServlet(), "GET", "ID", ada).contains("Lovelace"));
    }

    @Test
    void priceLevelNameWithApostropheRoundTrips() {
        render(new PriceDiscountLevelEdit(), "POST", "rpMode", "5", "Name", "Gold's club", "PercentDiscount", "5");
        render(new PriceDiscountLevelEdit(), "POST", "rpMode", "5", "Name", "Staff", "PercentDiscount", "10");
        // The apostrophe is doubled to quote it inside the SQL literal.
        String level = value("select `ID` from `customer_dlevel` where `Name`='Gold''s club'");
        render(new PriceDiscountLevelEdit(), "POST", "rpMode", "5", "ID", level, "Name", "Gold's VIP", "PercentDiscount", "7.5");
        // The edit renames the level in place, so only the two levels remain.
        assertEquals("Gold's VIP|Staff", value("select group_concat(`Name` order by `ID` separator '|') from `customer_dlevel`"));
        String form = render(new PriceDiscountLevelEdit(), "GET", "ID", level);
        // Either the escaped or the raw form is accepted in the form.
        assertTrue(form.contains("Gold&#39;s VIP") || form.contains("Gold's VIP"), form);
        // An unknown level ID gives a page that says not found.
        assertTrue(render(new PriceDiscountLevelEdit(), "GET", "ID", "99999").contains("not found"));
    }

    @Test
    void pickerXmlKeepsAnAmpersandInACompanyName() throws Exception {
        String ada = create("Ada Lovelace", "08031112222");
        db.executeUpdate("update `customers` set `CompanyName`='Smith & Sons' where `ID`=" + ada);
        String xml = render(new CustomerPopupServlet(), "GET", "rpMode", "2");
        // A DOM parser only accepts the XML if the ampersand was escaped, and getAttribute hands
        // back the unescaped name.
        NodeList results = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Result");
        assertEquals("Smith & Sons", ((Element) results.item(0)).getAttribute("CompanyName"), xml);
    }

    @Test
    void ledgerShowsJournalsWithRunningBalance() {
        String ada = create("Ada Lovelace", "08031112222");
        // Opening journal of Type 0 for 200, leaving a balance of -200; the refund below of Type 1
        // for 50 brings it to -150.
        db.executeUpdate("insert into `journals` set `ID`=1,`Date`=UTC_DATE(),`DateTime`=UTC_DATE(),`DateTime_`='08:00:00',`CustomerID`=" + ada
                + ",`Type`=0,`Currency`=0,`Amount`=200,`Issuedby`=1,`Remarks`='opening',`CurrentBal`=-200,`LocationID`=1,`ToGCRate`=1");
        db.executeUpdate("insert into `journals` set `ID`=2,`Date`=UTC_DATE(),`DateTime`=UTC_DATE(),`DateTime_`='09:00:00',`CustomerID`=" + ada
                + ",`Type`=1,`Currency`=0,`Amount`=50,`Issuedby`=1,`Remarks`='refund',`CurrentBal`=-150,`LocationID`=1,`ToGCRate`=1");
        String ledger = render(new CustomerLedgerServlet(), "GET", "rpMode", "1", "CustomerID", ada);
        // Both journals are counted, and 200, 50 and the running 150 all appear.
        assertTrue(ledger.contains("Total Transactions:</td><td class=\"bold\" >2<"), ledger);
        assertTrue(ledger.contains("200.00") && ledger.contains("50.00") && ledger.contains("150.00"), ledger);
        String all = render(new CustomerLedgerServlet2(), "GET", "rpMode", "1");
        // The all-customers ledger shows the -150 balance with the dollar sign escaped.
        assertTrue(all.contains("Lovelace") && all.contains("-&#36;150.00"), all);
    }

    @Test
    void popupWalkInPointsBreakdownAndApiEdit() {
        String ada = create("Ada Lovelace", "08031112222");
        create("Alan Turing", "08033334444");
        // A walk-in row goes in customers1, which the cleanup empties above ID 0.
        db.executeUpdate("insert into `customers1` set `LocationID`=1,`Name`='Walk In Wanda',`Mobile`='0809',`DateTime`=UTC_DATE()");
        // Ten points logged against invoice 7 at rates 1 and 100; the history page must show them
        // as &#36;1,000.00.
        db.executeUpdate("insert into `pointslog` set `ID`=1,`DateTime`=UTC_DATE(),`DateTime_`='10:00:00',`CustomerID`=" + ada
                + ",`InvoiceID`=7,`PType`=1,`Points`=10,`Balance`=10,`Rate1`=1,`Rate2`=100");

        String pop = render(new CustomerPopupServlet(), "GET", "rpMode", "1");
        assertTrue(pop.contains("Lovelace</td>") && pop.contains("Turing</td>"), pop);
        String offline = render(new PopJsOfflineServlet(), "GET");
        assertTrue(offline.contains("Turing\"") && offline.contains("\"cglam\":\"0\""), offline);
        String walkIn = render(new CustomerWalkinViewServlet(), "GET", "rpMode", "1");
        assertTrue(walkIn.contains("Walk In Wanda") && walkIn.contains("Total Records: 1"), walkIn);
        String points = render(new PointHistoryServlet(), "GET", "rpMode", "1", "CustomerID", ada);
        assertTrue(points.contains("Addition(Invoice-amount)") && points.contains("&#36;1,000.00"), points);
        // Without a CustomerID the points page stops with an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> render(new PointHistoryServlet(), "GET", "rpMode", "1"));
        String rate = render(new CustomerRateServlet(), "GET", "rpMode", "1", "CustomerID", ada, "Grouping", "1");
        assertTrue(rate.contains("Total Amount (&#36;)"), rate);
        // The core query is run directly, then wrapped as a subquery; counting rows above ID 1
        // must give the two created customers.
        String core = new CustomerViewQueryServlet().getCoreSql(request("GET"), new StringBuilder(), db, ac, "");
        assertEquals("2", value("select count(*) from (" + core + ") q where `ID`>1"), core);
        String breakdown = render(new CustomerBreakdownServlet(), "GET", "rpMode", "1");
        // Both customers fall under the Head Office location in the breakdown.
        assertTrue(breakdown.contains("<td>Head Office</td><td>2</td>"), breakdown);

        // The API edit is sent with only names and mobile and must still save the new name.
        String api = render(new EditCustomerApiServlet(), "POST", "rpMode", "5", "ID", ada, "FirstName", "Augusta", "LastName", "King",
                "MobileNumber", "08031112222");
        assertTrue(api.contains("Saved"), api);
        assertEquals("Augusta King", value("select concat_ws(' ',`FirstName`,`LastName`) from `customers` where `ID`=" + ada));
    }
}
