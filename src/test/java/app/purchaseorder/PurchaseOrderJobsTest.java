/*
 * Drives purchase orders end to end through their pages against the shared test database. It
 * clears the order tables, seeds a supplier and two products, and writes an order. It then checks
 * that a refused zero-quantity write stores nothing, edits the order, and reads it back through
 * the list, its CSV export, the items list and its CSV, the printout and the edit form. Every step
 * after the first write reuses the order id read back from the database, so the steps must run in
 * this order inside one method.
 */
package app.purchaseorder;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Purchase orders: write, edit, items, view, print. */
class PurchaseOrderJobsTest extends PageHarness {

    @Test
    void writeEditListAndPrint() {
        // Emptying the header, custom-field and item tables first is what lets max(ID) below mean
        // the order just written and lets the count of 1 after the refused write hold whatever
        // earlier runs left.
        for (String t : new String[]{"porder_b", "porder_b_cust", "porder_items"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("delete from `suppliers` where `ID`>1"); // supplier 1 ships with the schema
        db.executeUpdate("delete from `suppliers_cust` where `__ID`>1");
        db.executeUpdate("insert into `suppliers` set `CompanyName`='Acme Ltd',`ContactName`='Wile E',`Address`='2 Dock Rd',`LocationID`=1");
        // The supplier id is auto-assigned, so it is read back by name and reused for its
        // custom-field row and for every order posted below.
        String acme = value("select `ID` from `suppliers` where `CompanyName`='Acme Ltd'");
        db.executeUpdate("insert into `suppliers_cust` set `__ID`=" + acme);
        // replace keeps products 11 and 12 fixed whether or not an earlier run left them; their
        // measures pcs and kg show up later in the items list and its export.
        db.executeUpdate("replace into `products` set `ID`=11,`Name`='Gadget',`Measure`='pcs'");
        db.executeUpdate("replace into `products` set `ID`=12,`Name`='Widget',`Measure`='kg'");
        login("154", "155", "156");
        ac.putSetting("StockIntakeEditLimit", "2"); // days an order stays editable
        String day = value("select UTC_DATE()");

        // In ItemsData each item takes five lines: the item id, then a line this test always sets
        // to 1, the quantity, the unit price, and the item text ending in an underscore. Here 2 of
        // item 11 and 5 of item 12 at 10 each give the posted total 2×10 + 5×10 = 70.
        String written = render(new PurchaseOrderWriteServlet(), "POST", "rpMode", "4", "SupplierID", acme, "DateofOrder", day,
                "Currency", "0", "Total", "70", "ToPay", "70", "ANotes", "O'Brien's first order", "Items", "2",
                "ItemsData", String.join("\n", "11", "1", "2", "10", "_", "12", "1", "5", "10", "_"));
        assertTrue(written.contains("Registered Purchase Order with ID"), written);
        String po = value("select max(`ID`) from `porder_b`");
        assertEquals("O'Brien's first order", value("select `ANotes` from `porder_b` where `ID`=" + po));
        assertEquals("2", value("select count(*) from `porder_items` where `POrderID`=" + po));
        assertEquals(po, value("select `__ID` from `porder_b_cust` where `__ID`=" + po));
        // Quantity 0 for item 11 is refused, and the message names the item.
        String zeroQty = render(new PurchaseOrderWriteServlet(), "POST", "rpMode", "4", "SupplierID", acme, "DateofOrder", day,
                "Currency", "0", "ItemsData", String.join("\n", "11", "1", "0", "10", "_"));
        assertTrue(zeroQty.contains("Qty  not provided for Item: 11"), zeroQty);
        db.rollbackSafely("end of request"); // what handleRequest's finally does with an open transaction
        // Only the first order remains, so the refused write left no header row.
        assertEquals("1", value("select count(*) from `porder_b`"));

        // The edit posts a rate of 1.5 for currency 0 and a single item, 3 of product 12 at 10, so
        // the header keeps amount 30 and rate 1.5 and only one item row remains.
        String edited = render(new PurchaseOrderEditServlet(), "POST", "rpMode", "5", "POrderID", po, "ID", po, "SupplierID", acme,
                "DateofOrder", day, "Currency", "0", "ToGCRate0", "1.5", "Total", "30", "ToPay", "30", "ANotes", "Smith's changed order",
                "ItemsData", String.join("\n", "12", "1", "3", "10", "Widget_"));
        assertEquals("Smith's changed order|30|1.5", value("select concat_ws('|',`ANotes`,`Amount`,`ToGCRate`) from `porder_b` where `ID`=" + po), edited);
        assertEquals("12|3|Widget", value("select group_concat(concat_ws('|',`ItemID`,`Qty`,`Item`)) from `porder_items` where `POrderID`=" + po));

        String view = render(new PurchaseOrderView(), "GET", "rpMode", "1");
        assertTrue(view.contains("Acme Ltd") && view.contains("changed order"), view);
        // With CurrencyOption 1 the sum uses the stored rate: amount 30 × rate 1.5 gives the 45.00
        // shown.
        String converted = render(new PurchaseOrderView(), "GET", "rpMode", "1", "CurrencyOption", "1");
        assertTrue(converted.contains("Sum (Total): ") && converted.contains("45.00</h3>"), converted);
        String csv = render(new PurchaseOrderView(), "GET", "rpMode", "8");
        // Each data row must split into as many comma fields as the header and contain no quotes,
        // so the apostrophe in the notes comes out unquoted; the supplier name appears in two
        // columns.
        String[] rows = csv.split("\n");
        assertEquals(rows[0].split(",").length, rows[1].split(",").length, csv);
        assertTrue(rows[1].contains(",Acme Ltd,Acme Ltd,Smith's changed order,") && !rows[1].contains("\""), csv);
        String items = render(new PurchaseOrderItemsServlet(), "GET", "rpMode", "1");
        assertTrue(items.contains("<td>Widget</td>") && items.contains("3 kg"), items);
        String itemsCsv = render(new PurchaseOrderItemsServlet(), "GET", "rpMode", "8");
        rows = itemsCsv.split("\n");
        assertEquals(rows[0].split(",").length, rows[1].split(",").length, itemsCsv);
        assertTrue(rows[1].contains(",Acme Ltd,Acme Ltd,Widget,kg,") && !rows[1].contains("\""), itemsCsv);
        String print = render(new PurchaseOrderPrinter(), "GET", "ID", po);
        assertTrue(print.contains("Acme Ltd") && print.contains("Widget"), print);
        String form = render(new PurchaseOrderEditServlet(), "GET", "ID", po);
        assertTrue(form.contains("changed order"), form);
        // A second order with empty notes: 2 × 88.50 + 1 × 10 = 187, which its printout must show
        // as the total amount.
        render(new PurchaseOrderWriteServlet(), "POST", "rpMode", "4", "SupplierID", acme, "DateofOrder", day, "Currency", "0",
                "Total", "187", "ToPay", "187", "ANotes", "", "ItemsData", String.join("\n", "11", "1", "2", "88.50", "_", "12", "1", "1", "10", "_"));
        String noNotes = render(new PurchaseOrderPrinter(), "GET", "ID", value("select max(`ID`) from `porder_b`"));
        assertTrue(noNotes.contains("Total Amount") && noNotes.contains("187.00"), noNotes);
    }
}
