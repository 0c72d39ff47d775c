package app.sales;

import app.PageHarness;

/** Rows the sales pages read: a customer, a product in stock, a service, and invoices written as the write page stores them. */
abstract class SalesData extends PageHarness {

    /** Customer 7 (Ada Obi), product 3 in stock 4 (warehouse 1), service 5. */
    void seed() {
        // Every table the sales pages write is emptied so counts and group_concat results start
        // from nothing in each test.
        for (String t : new String[] {"invoice", "invoice_cust", "invoice_d", "invoice_e", "invoicep", "invoicep_cust", "productsitems", "productsitems_d", "productsitemsp",
                "servicesitems", "servicesitems_d", "servicesitemsp", "receipts", "receipts_d", "gift_voucher", "gift_voucher_ledger", "special_discounts",
                "special_items_discounts", "dvoucher", "pointslog", "serviceparticipants"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        // invoices join the registered (customers) and walk-in (customers1) records; ID 0 of each, category and class 1
        // and supplier 1 ship with the schema
        db.executeUpdate("replace into `customers` set `ID`=7,`Title`='Mrs',`FirstName`='Ada',`LastName`='Obi',`CompanyName`='Obi Stores',`MobileNumber`='0801',`CurrentBal`=0,`ReferredBy`='0',`CanReceiveEmail`=0,`CanReceiveSMS`=0");
        db.executeUpdate("replace into `customers_cust` set `__ID`=7");
        db.executeUpdate("replace into `products` set `ID`=3,`Name`='Mango Juice',`Measure`='btl',`CategoryID`=1,`ClassID`=1");
        db.executeUpdate("replace into `products_cust` set `__ID`=3");
        db.executeUpdate("replace into `warehouses` set `ID`=1,`Name`='Main Store',`LocationID`=1,`Enabled`=1");
        db.executeUpdate("replace into `stocks` set `ID`=4,`PID`=3,`WID`=1,`UnitsInStock`=50,`SellingPrice`=200,`UnitCostPrice`=120,`ToGCRate`=1,`PriceVariations`='',`SupplierID`=1");
        db.executeUpdate("replace into `services` set `ID`=5,`Name`='Delivery',`Price`=100,`PriceVariations`='',`RCustomerPrice`='',`SDiscount`=''");
        db.executeUpdate("replace into `services_cust` set `__ID`=5");
    }

    /** An invoice for customer 7: 2 juices at 200 and one delivery at 100, dated date (yyyy-MM-dd). */
    void invoice(int id, String date, double paid) {
        // The same date is used as the invoice date, the written date and the payment due date.
        // The reports and revert limits are tested against it, and Total 500 is 2 x 200 + 1 x 100.
        db.executeUpdate("insert into `invoice` set `ID`=" + id + ",`DateTime`='" + date + "',`DateTime_`='10:00:00',`CustomerID`=7,`CustomerIDA`='0',`Currency`=0,`Total`=500,`Paid`=" + paid
                + ",`UserID`=1,`LocationID`=1,`ToGCRate`=1,`Notes`='two juices',`DateTimeWritten`='" + date + "',`DateTimeWritten_`='10:00:00',`DPaymentDue`='" + date + "'");
        db.executeUpdate("insert into `invoice_cust` set `__ID`=" + id);
        // Line IDs are id*10, for example 910 for invoice 91, so two invoices in one test never
        // share a line ID.
        db.executeUpdate("insert into `productsitems` set `ID`=" + (id * 10) + ",`InvoiceID`=" + id + ",`StockID`=4,`Qty`=2,`UnitPrice`=200,`UnitPriceA`=200,`UnitCostPrice`=120");
        db.executeUpdate("insert into `servicesitems` set `ID`=" + (id * 10) + ",`InvoiceID`=" + id + ",`ServiceID`=5,`Qty`=1,`UnitPrice`=100,`UnitPriceA`=100");
    }
}
