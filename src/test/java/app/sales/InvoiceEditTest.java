/*
 * Exercises SalesInvoiceEditServlet, which takes back a stored invoice and writes the posted cart
 * under the same ID. The edit() helpers post a fixed two-line cart in which only the juice
 * quantity and the withholding tax change. Other tests post carts of their own. Each test seeds an
 * invoice dated today, logs in and sets InvoiceRevertionLimit to 30 before editing, then checks
 * the stored items, totals and customer balance with SQL. Carts hold eight newline-separated
 * fields per line, and each line's note ends in an underscore that is not stored: rush_ is read
 * back as rush.
 */
package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Editing an invoice: the old one is reverted and the edited cart written under the same ID. */
class InvoiceEditTest extends SalesData {

    /**
     * Edits with no withholding tax.
     */
    private String edit(String juiceQty) {
        return edit(juiceQty, "0");
    }

    /**
     * The cart holds the juice (stock 4) at 200 in the given quantity, plus one service 5 at 100;
     * the posted Total of 700 fits a quantity of 3, since 3 × 200 + 100 = 700.
     */
    private String edit(String juiceQty, String whTax) {
        String cart = "1\n4\n" + juiceQty + "\n200\n0\n200\n0\n_\n0\n5\n1\n100\n0\n100\n0\n_";
        return render(new SalesInvoiceEditServlet(), "POST", "rpMode", "5", "ID", "91", "revertinvoice", "1", "ItemsData", cart, "Items", "2",
                "Total", "700", "Vat", "0", "CTax", "0", "WHTax", whTax, "Paid", "0", "Poption", "0", "CustomerID", "7", "customertype", "1", "Currency", "0", "CurrencyID", "0");
    }

    @Test
    void editingAnInvoiceReplacesItsItemsAndTheCustomerBalance() {
        seed();
        invoice(91, java.time.LocalDate.now().toString(), 0);
        // The customer starts 500 in debt, the amount of invoice 91, which is recorded as the
        // customer's last transaction.
        db.executeUpdate("update `customers` set `CurrentBal`=-500,`LTID`=91,`LTType`=1 where `ID`=7");
        login("150", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // A quantity of 0 is refused, and the stored juice line still holds its original quantity
        // of 2.
        String page = edit("0");
        assertTrue(page.contains("Quantity not provided"), page);
        assertEquals("2", value("select `Qty` from `productsitems` where `InvoiceID`=91"));
        page = edit("3");
        // With 3 juices the invoice becomes 700 and the balance moves from -500 to -700: the old
        // 500 is taken back and the new 700 is charged.
        assertEquals("3", value("select round(`Qty`) from `productsitems` where `InvoiceID`=91"), page);
        assertEquals("700", value("select round(`Total`) from `invoice` where `ID`=91"));
        assertEquals("-700", value("select round(`CurrentBal`) from `customers` where `ID`=7"));
    }

    @Test
    void anInvoiceEditedWithWithholdingTaxRecordsTheCustomersNewBalance() {
        seed();
        invoice(91, java.time.LocalDate.now().toString(), 0);
        db.executeUpdate("update `customers` set `CurrentBal`=-500,`LTID`=91,`LTType`=1 where `ID`=7");
        login("150", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // Starting from -500, taking back the 500 invoice and charging 700 less the 50 withheld
        // gives -650.
        String page = edit("3", "50");
        // 700 less the 50 withheld is owed: the invoice row keeps the balance the customer is left with
        assertEquals("-650", value("select round(`CurrentBal`) from `customers` where `ID`=7"), page);
        assertEquals("-650", value("select round(`CurrentBal`) from `invoice` where `ID`=91"));
    }

    @Test
    void anInvoiceEditedWithoutThePriceRightKeepsTheStoredAndListPrices() {
        seed();
        invoice(93, java.time.LocalDate.now().toString(), 0);
        // A second stock line, 6, is added for the same product with a list price of 250, against
        // the 200 the juice was invoiced at.
        db.executeUpdate("replace into `stocks` set `ID`=6,`PID`=3,`WID`=1,`UnitsInStock`=10,`SellingPrice`=250,`UnitCostPrice`=120,`ToGCRate`=1,`PriceVariations`='',`SupplierID`=1");
        login("150", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // the page shows the prices read-only; the juice invoiced at 200 and a new stock line (list price 250) come back at 1 each
        String cart = "1\n4\n3\n1\n0\n1\n0\n_\n1\n6\n1\n1\n0\n1\n0\n_\n0\n5\n1\n100\n0\n100\n0\n_";
        // Without the price right the prices already held are used instead of the posted 1s, so
        // the total is 3 × 200 + 250 + 100 = 950 and not the posted 5.
        String page = render(new SalesInvoiceEditServlet(), "POST", "rpMode", "5", "ID", "93", "revertinvoice", "1", "ItemsData", cart, "Total", "5", "Paid", "0", "Poption", "0");
        assertEquals("4:200:200,6:250:250", value("select group_concat(concat(`StockID`,':',round(`UnitPriceA`),':',round(`UnitPrice`)) order by `StockID`) from `productsitems` where `InvoiceID`=93"), page);
        assertEquals("950", value("select round(`Total`) from `invoice` where `ID`=93"));
        // a user with the price-edit right saves the price typed
        login("150", "149", "112");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // This cart has only one line, so stock 6 and the service drop off the invoice, and the
        // total is 3 × 150 = 450.
        page = render(new SalesInvoiceEditServlet(), "POST", "rpMode", "5", "ID", "93", "revertinvoice", "1", "ItemsData", "1\n4\n3\n150\n0\n150\n0\n_", "Paid", "0", "Poption", "0");
        assertEquals("4:150:150", value("select group_concat(concat(`StockID`,':',round(`UnitPriceA`),':',round(`UnitPrice`))) from `productsitems` where `InvoiceID`=93"), page);
        assertEquals("450", value("select round(`Total`) from `invoice` where `ID`=93"));
        // where wholesale breaks reprice a line in the page, the page's price stands
        login("150", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        ac.putSetting("AllowWholeSalePriceSwitching", "1");
        // Thirty units are posted at 140; with price switching on, the stored line must still show
        // 140 both before and after discount.
        page = render(new SalesInvoiceEditServlet(), "POST", "rpMode", "5", "ID", "93", "revertinvoice", "1", "ItemsData", "1\n4\n30\n140\n0\n140\n0\n_", "Paid", "0", "Poption", "0");
        assertEquals("4:140:140", value("select group_concat(concat(`StockID`,':',round(`UnitPriceA`),':',round(`UnitPrice`))) from `productsitems` where `InvoiceID`=93"), page);
    }

    @Test
    void anInvoiceEditLedFromAnotherSiteIsDiscarded() {
        seed();
        invoice(94, java.time.LocalDate.now().toString(), 0);
        login("150", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // the edit form carries the session token; a request led from another site does not
        String form = render(new SalesInvoiceEditServlet(), "GET", "ID", "94");
        // The GET form has to carry a field named after the session's token name, holding its
        // value.
        assertTrue(form.contains("name=\"" + ac.csrfTokenName + "\"") && form.contains(ac.csrfTokenValue), form);
        // This request is sent as a GET, and with the token parameter removed it carries no token,
        // so it must be turned away even though every other field is valid.
        var forged = request("GET", "rpMode", "5", "ID", "94", "revertinvoice", "1", "ItemsData", "1\n4\n9\n200\n0\n200\n0\nrush_", "Paid", "0", "Poption", "0");
        forged.removeParameter(ac.csrfTokenName);
        String page = render(new SalesInvoiceEditServlet(), forged);
        assertTrue(page.contains("session token is missing or invalid"), page);
        // The stored line still holds quantity 2 and an empty note, so nothing from the forged
        // cart reached the database.
        assertEquals("2 ", value("select concat(round(`Qty`),' ',`Note`) from `productsitems` where `InvoiceID`=94"));
        // The same cart sent through render's POST, with no parameter removed, is written.
        page = render(new SalesInvoiceEditServlet(), "POST", "rpMode", "5", "ID", "94", "revertinvoice", "1", "ItemsData", "1\n4\n9\n200\n0\n200\n0\nrush_", "Paid", "0", "Poption", "0");
        assertEquals("9 rush", value("select concat(round(`Qty`),' ',`Note`) from `productsitems` where `InvoiceID`=94"), page);
        // a walk-in's details saved by the page's own button (a link that carries the token) are still taken
        db.executeUpdate("replace into `customers1` set `ID`=40,`LocationID`=1,`Name`='Ada Eze',`DateTime`=curdate()");
        // The invoice is switched to walk-in record 40: CustomerID becomes 0 and the walk-in ID
        // goes into CustomerIDA.
        db.executeUpdate("update `invoice` set `CustomerID`=0,`CustomerIDA`='40' where `ID`=94");
        form = render(new SalesInvoiceEditServlet(), "GET", "ID", "94");
        // The regex captures the query string of the page's own Sales_InvoiceEdit.jsp link, up to
        // its closing single quote.
        var link = java.util.regex.Pattern.compile("Sales_InvoiceEdit.jsp\\?([^']*)'").matcher(form);
        assertTrue(link.find(), form);
        // The new customer's details are filled in and the token is removed, so the only token
        // sent is the one carried in the link.
        var own = request("GET", "NewCustomerName", "Bola Ade", "NewCustomerMobile", "0802", "NewCustomerAddress", "Lagos");
        own.removeParameter(ac.csrfTokenName);
        for (String pair : link.group(1).split("&")) {
            if (!pair.endsWith("=")) { // the typed details follow the link's fixed part
                own.addParameter(pair.split("=")[0], pair.split("=")[1]);
            }
        }
        // Walk-in record 40 takes the typed name, showing that a request carrying the link's token
        // is accepted.
        page = render(new SalesInvoiceEditServlet(), own);
        assertEquals("Bola Ade", value("select `Name` from `customers1` where `ID`=40"), page);
    }

    @Test
    void anInvoiceWithoutDueDateOpensForEditing() {
        seed();
        invoice(92, java.time.LocalDate.now().toString(), 0);
        db.executeUpdate("update `invoice` set `DPaymentDue`=NULL where `ID`=92"); // as the write form stores it by default
        login("150", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // The form has to open despite the NULL due date, still showing the due-date field and the
        // invoice's product.
        String form = render(new SalesInvoiceEditServlet(), "GET", "ID", "92");
        assertTrue(form.contains("DPaymentDue") && form.contains("Mango Juice"), form);
    }
}
