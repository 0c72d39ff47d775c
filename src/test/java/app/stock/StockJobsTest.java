package app.stock;

import app.PageHarness;
import app.category.CategoryCreateServlet;
import app.category.CategoryViewServlet;
import app.product.ProductCreateServlet;
import app.product.ProductEditServlet;
import app.product.ProductViewServlet;
import app.warehouse.WareHouseViewServlet;
import app.warehouse.WarehouseCreateServlet;
import app.warehouse.WarehousePopServlet;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPart;
import app.category.CategoryImportServlet;
import app.category.ClassCreateServlet;
import app.category.ClassViewServlet;
import app.product.ProductDetailsServlet;
import app.product.BarcodePrintServlet;
import app.product.ProductPopServlet;
import app.product.CreateProductStock;
import app.product.ProductImportServlet;
import app.sales.CustomerTransactionRevert;
import app.sales.SalesJournalWriteServlet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StockJobsTest extends PageHarness {

    @BeforeEach
    void emptyStock() {
        for (String t : new String[]{"products", "products_cust", "stocks", "stocks_adj", "stocks_bin", "stocktransfer",
                "warehouses", "stock_used", "stock_used_b", "stockintakes", "stockintakes_b", "stockintakes_d", "stockintakes_b_d", "stocks_returned"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        // categories and classes 0 and 1 and supplier 1 ship with the schema
        db.executeUpdate("delete from `categories` where `CategoryID`>1");
        db.executeUpdate("delete from `class` where `ClassID`>1");
        db.executeUpdate("replace into `suppliers` set `ID`=9,`CompanyName`='Stock Test Supplies'");
        db.executeUpdate("insert into `warehouses` set `ID`=1,`Name`='Main Store',`LocationID`=1,`Enabled`=1");
        db.executeUpdate("insert into `warehouses` set `ID`=2,`Name`='Back Store',`LocationID`=1,`Enabled`=1");
    }

    /** Registers a product with a stock row in each warehouse and returns the stock ID in warehouse 1. */
    private String product(String name) {
        render(new ProductCreateServlet(), "POST", "rpMode", "4", "Name", name, "Measure", "PCS", "Price", "12", "CPrice", "8",
                "CreateStockRecord", "1");
        return value("select `stocks`.`ID` from `stocks`,`products` where `PID`=`products`.`ID` and `WID`=1 and `Name`='" + name + "'");
    }

    @Test
    void categoriesAreCreatedAndListed() {
        login("207", "208");
        render(new CategoryCreateServlet(), "POST", "rpMode", "4", "Name", "Drinks");
        render(new CategoryCreateServlet(), "POST", "rpMode", "4", "Name", "Snacks");
        String failed = render(new CategoryCreateServlet(), "POST", "rpMode", "4", "Name", "");
        assertTrue(failed.contains("Name  not provided"), failed);
        assertEquals("2", value("select count(*) from `categories` where `CategoryID`>1"));
        String page = render(new CategoryViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("Drinks") && page.contains("Snacks"), page);
    }

    @Test
    void namesWithAnApostropheAreStoredAndFound() {
        login("207", "208");
        render(new CategoryCreateServlet(), "POST", "rpMode", "4", "Name", "Kid's Toys");
        String categories = render(new CategoryViewServlet(), "GET", "rpMode", "1", "Name", "Kid's");
        assertTrue(categories.contains("Kid&#39;s Toys"), categories);
        render(new ClassCreateServlet(), "POST", "rpMode", "4", "Name", "Men's");
        assertEquals("Men's", value("select `Name` from `class` where `ClassID`>1"));
        String classes = render(new ClassViewServlet(), "GET", "rpMode", "1", "Name", "Men's");
        assertTrue(classes.contains("Men&#39;s"), classes);
    }

    @Test
    void warehousesAreCreatedAndListed() {
        login("98", "99", "100");
        render(new WarehouseCreateServlet(), "POST", "rpMode", "4", "Name", "Cold Room", "LocationID", "1");
        String failed = render(new WarehouseCreateServlet(), "POST", "rpMode", "4", "Name", "", "LocationID", "1");
        assertTrue(failed.contains("Name not provided"), failed);
        assertEquals("3", value("select count(*) from `warehouses`"));
        String page = render(new WareHouseViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("Cold Room") && page.contains("Back Store"), page);
        render(new WarehouseCreateServlet(), "POST", "rpMode", "4", "Name", "Tools & Parts", "LocationID", "1");
        String xml = render(new WarehousePopServlet(), "GET", "rpMode", "2");
        assertTrue(xml.contains("Name=\"Tools &amp; Parts\""), xml);
    }

    @Test
    void productsGetAStockRowPerWarehouse() {
        login("94", "102");
        assertNotNull(product("Cola 50cl"));
        product("Crisps");
        String failed = render(new ProductCreateServlet(), "POST", "rpMode", "4", "Name", "", "Price", "1");
        assertTrue(failed.contains("Name not provided"), failed);
        assertEquals("2", value("select count(*) from `products`"));
        assertEquals("4", value("select count(*) from `stocks`"));
        assertEquals("12", value("select `SellingPrice` from `stocks`,`products` where `PID`=`products`.`ID` and `Name`='Crisps' and `WID`=2"));
    }

    @Test
    void adjustmentsAndBinsMoveUnits() {
        login("94", "102", "197", "199");
        String cola = product("Cola 50cl");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "10", "Remarks", "Count");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "1", "Qty", "3", "Remarks", "Broken");
        String failed = render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "1", "Qty", "30", "Remarks", "Lost");
        assertTrue(failed.contains("does not have up to the specified Quantity"), failed);
        assertEquals("7", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("2", value("select count(*) from `stocks_adj` where `StockID`=" + cola));
        render(new StockBinRegServlet(), "POST", "rpMode", "4", "SUID", cola, "Qty", "2", "Remarks", "Damaged");
        assertEquals("5", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("2", value("select `Qty`+0 from `stocks_bin` where `StockID`=" + cola));
    }

    @Test
    void anAddedCountRaisesTheStockAndOpeningBalanceAccounts() {
        for (String t : new String[]{"account_journal", "account_entries", "account_bal"}) db.executeUpdate("delete from `" + t + "`");
        // a reduction debits the shipped opening-balance equity (15) and credits Stock (3); an addition posts the negative
        db.executeUpdate("update `account_mapping` set `Debit`=15,`DebitMode`=0,`Credit`=3,`CreditMode`=0 where `JournalType`=23");
        login("94", "102", "197");
        ac.putSetting("AccrualAccounting", "1");
        String cola = product("Cola 50cl");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "10", "Remarks", "Count");
        assertEquals("80,80", value("select concat_ws(',',round(a.`Balance`),round(b.`Balance`)) from `account_bal` a, `account_bal` b where a.`AccountID`=3 and b.`AccountID`=15"));
    }

    @Test
    void transfersMoveUnitsToTheOtherWarehouse() {
        login("94", "102", "197", "104", "106");
        String cola = product("Cola 50cl");
        String back = value("select `ID` from `stocks` where `WID`=2");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "10", "Remarks", "Count");
        render(new StockTransferServlet(), "POST", "rpMode", "4", "SUID", cola, "WareHouseID", "2", "Qty", "4", "Remarks", "Restock");
        String failed = render(new StockTransferServlet(), "POST", "rpMode", "4", "SUID", cola, "WareHouseID", "2", "Qty", "40", "Remarks", "Too many");
        assertTrue(failed.contains("does not have up to the specified Quantity"), failed);
        assertEquals("6", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("4", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + back));
        String page = render(new StockTransferViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("Restock") && page.contains("Back Store"), page);
        assertFalse(page.contains("Total Amount"), page); // no price access 243
    }

    @Test
    void pendingTransfersAreReceivedWithTheReceiversComment() {
        login("94", "102", "104", "106");
        ac.putStringSetting("StockTransferApproval", "1");
        String cola = product("Cola 50cl");
        String back = value("select `ID` from `stocks` where `WID`=2");
        db.executeUpdate("update `stocks` set `UnitsInStock`=10 where `ID`=" + cola);
        render(new StockTransferServlet(), "POST", "rpMode", "4", "SUID", cola, "WareHouseID", "2", "Qty", "4", "Remarks", "Restock",
                "ShouldApprove", "1", "ReceiverID", "1");
        String page = render(new StockTransferBatchUpdateServlet(), "POST", "rpMode", "4", "STransferIDS", value("select `ID` from `stocktransfer`"),
                "Type", "1", "Comment", "Driver's note");
        assertEquals("1|Driver's note", value("select concat(`Recieved`,'|',`Comment`) from `stocktransfer`"), page);
        assertEquals("6|4", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|" + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + back));
    }

    @Test
    void expiryDatePageKeepsAUserWithoutTheAllLocationsRightToHisLocation() {
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch',`Status`=1");
        db.executeUpdate("insert into `warehouses` set `ID`=3,`Name`='Branch Store',`LocationID`=2,`Enabled`=1");
        login("94", "103", "252"); // 103 without 102: own location only
        String cola = product("Cola 50cl");
        String branch = value("select `ID` from `stocks` where `WID`=3");
        String own = render(new StockExpiryDateEditServlet(), "GET", "ID", cola);
        assertTrue(own.contains("Cola 50cl") && own.contains("Main Store"), own);
        String other = render(new StockExpiryDateEditServlet(), "GET", "ID", branch);
        assertTrue(other.contains("Record Not Found") && !other.contains("Branch Store"), other);
        login("94", "102", "252");
        String all = render(new StockExpiryDateEditServlet(), "GET", "ID", branch);
        assertTrue(all.contains("Cola 50cl") && all.contains("Branch Store"), all);
    }

    @Test
    void usageTakesUnitsOutOfStock() {
        login("94", "102", "197", "250", "251");
        String cola = product("Cola 50cl");
        String crisps = product("Crisps");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "10", "Remarks", "Count");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", crisps, "Type", "0", "Qty", "5", "Remarks", "Count");
        render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-1", "ANotes", "Office use",
                "ItemsData", cola + "\n1\n3\nstaff\n" + crisps + "\n1\n2\nstaff");
        String failed = render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-2", "ItemsData", cola + "\n1\n50\nx");
        assertTrue(failed.contains("does not have up to the specified"), failed);
        assertEquals("7", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("3", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + crisps));
        assertEquals("2", value("select count(*) from `stock_used`"));
        String page = render(new StockUsageViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("U-1") && page.contains(">" + crisps + "<"), page);
    }

    @Test
    void usageQueryPageListsTheFilteredUsages() {
        login("94", "102", "250", "251", "507"); // 507: the query pages
        String cola = product("Cola 50cl");
        db.executeUpdate("update `stocks` set `UnitsInStock`=10 where `ID`=" + cola);
        render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-1", "ItemsData", cola + "\n1\n3\nstaff");
        render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-2", "ItemsData", cola + "\n1\n2\nstaff");
        // fields BatchRefNo, Qty, WareHouse where BatchRefNo = U-2, in location 1
        String queried = render(new StockUsageViewQuery(), "POST", "rpMode", "1", "action", "4", "LocationID", "1", "xmldata",
                "{\"f\":[{\"n\":\"1\",\"f\":\"0\"},{\"n\":\"7\",\"f\":\"0\"},{\"n\":\"10\",\"f\":\"0\"}],\"fc\":[],\"j\":[],"
                + "\"c\":[{\"j\":\"1\",\"f\":\"1\",\"o\":\"1\",\"v\":\"U-2\"}],\"o\":[],\"g\":[]}");
        assertTrue(queried.contains("<td>U-2</td><td>2.00</td><td>Main Store</td>") && queried.contains("Total Records: 1"), queried);
    }

    @Test
    void usageEditsMoveTheDifferenceInStock() {
        login("94", "102", "197", "250", "251");
        ac.putStringSetting("StockIntakeEditLimit", "5");
        String cola = product("Cola 50cl");
        String crisps = product("Crisps");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "3500", "Remarks", "Count");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", crisps, "Type", "0", "Qty", "6", "Remarks", "Count");
        render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-3", "ItemsData", cola + "\n1\n1500\nstaff\n" + crisps + "\n1\n4\nstaff");
        String batch = value("select `ID_` from `stock_used_b`");
        String colaUse = value("select `ID` from `stock_used` where `StockID`=" + cola);
        String crispsUse = value("select `ID` from `stock_used` where `StockID`=" + crisps);
        String today = value("select UTC_DATE()");
        render(new StockUsageEditServlet(), "POST", "rpMode", "4", "BatchID", batch, "SUID", colaUse, "Qty", "200", "BatchRefNo", "U-3", "DateTime", today);
        render(new StockUsageEditServlet(), "POST", "rpMode", "4", "BatchID", batch, "SUID", crispsUse, "Qty", "2", "BatchRefNo", "U-3", "DateTime", today);
        String failed = render(new StockUsageEditServlet(), "POST", "rpMode", "4", "BatchID", batch, "SUID", crispsUse, "Qty", "9", "BatchRefNo", "U-3", "DateTime", today);
        assertTrue(failed.contains("is not available"), failed);
        assertEquals("3300|4", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|" + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + crisps));
    }

    @Test
    void usageEditRenamesOnlyTheUsagesOwnBatch() {
        login("94", "102", "197", "250", "251");
        ac.putStringSetting("StockIntakeEditLimit", "5");
        String cola = product("Cola 50cl");
        String crisps = product("Crisps");
        db.executeUpdate("update `stocks` set `UnitsInStock`=10");
        render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-5", "ItemsData", cola + "\n1\n3\nstaff");
        render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-6", "ItemsData", crisps + "\n1\n2\nstaff");
        render(new StockUsageEditServlet(), "POST", "rpMode", "4", "BatchID", value("select `ID_` from `stock_used_b` where `BatchRefNo`='U-6'"),
                "SUID", value("select `ID` from `stock_used` where `StockID`=" + cola), "Qty", "3", "BatchRefNo", "U-5b", "DateTime", value("select UTC_DATE()"));
        assertEquals("U-5b,U-6", value("select group_concat(`BatchRefNo` order by `BatchRefNo`) from `stock_used_b`"));
    }

    @Test
    void pricesReorderLevelsAndExpiryDatesAreEdited() {
        login("94", "102", "113", "90", "252");
        String cola = product("Cola 50cl");
        render(new StockPriceEditServlet(), "POST", "rpMode", "4", "SUID", cola, "NewPrice", "15", "ToGCRate", "1");
        String failed = render(new StockPriceEditServlet(), "POST", "rpMode", "4", "SUID", cola, "NewPrice", "");
        assertTrue(failed.contains("New Price not provided"), failed);
        render(new StockReorderLevelEditServlet(), "POST", "rpMode", "4", "SUID", cola, "ReOderLevel", "6");
        render(new StockExpiryDateEditServlet(), "POST", "rpMode", "4", "SUID", cola, "ExpireDate_", "2030-01-31");
        assertEquals("15", value("select `SellingPrice`+0 from `stocks` where `ID`=" + cola));
        assertEquals("6", value("select `ReOderLevel`+0 from `stocks` where `ID`=" + cola));
        assertEquals("2030-01-31", value("select `ExpireDate_` from `stocks` where `ID`=" + cola));
    }

    @Test
    void stockViewsListTheStock() {
        login("94", "95", "102", "197", "185", "198");
        String cola = product("Cola 50cl");
        product("Crisps");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "9", "Remarks", "Opening count");
        String stock = render(new StockViewServlet(), "GET", "rpMode", "1");
        assertTrue(stock.contains("Cola 50cl") && stock.contains("Crisps") && stock.contains("Back Store"), stock);
        String products = render(new ProductViewServlet(), "GET", "rpMode", "1");
        assertTrue(products.contains("Cola 50cl") && products.contains("Crisps"), products);
        String adjustments = render(new StockAdjViewServlet(), "GET", "rpMode", "1");
        assertTrue(adjustments.contains("Opening count"), adjustments);
        String card = render(new StockCardServlet(), "GET", "rpMode", "1", "datamode", "1", "StockID", cola);
        assertTrue(card.contains("Stock-Adjustment In") && card.contains("Opening count"), card);
        assertTrue(card.contains("Balance Carried Down:</td><td class=\"right bold bold2\" >  9.00"), card);
        login("94", "95", "102", "197", "185", "198", "243"); // 243: the costs
        db.executeUpdate("update `stocks` set `UnitsInStock`=2.5 where `ID`=" + cola);
        String valued = render(new StockCardServlet(), "GET", "ID", cola);
        assertTrue(valued.matches("(?s).*Stock Value: </td> <td><span >  \\S* 20\\.00</span>.*"), valued);
    }

    /** A product, its warehouse 1 and its supplier (9, reset before each test) saved with names holding markup characters. */
    private void namesWithMarkup() {
        String stock = product("Tom & Jerry <b>");
        db.executeUpdate("update `warehouses` set `Name`='Front & Back <i>' where `ID`=1");
        db.executeUpdate("update `stocks` set `SupplierID`=9 where `ID`=" + stock);
        db.executeUpdate("update `suppliers` set `CompanyName`='Ann & Co <u>' where `ID`=9");
    }

    @Test
    void stockViewShowsStoredNamesAsText() {
        login("94", "102");
        namesWithMarkup();
        String stock = render(new StockViewServlet(), "GET", "rpMode", "1");
        assertTrue(stock.contains(">Tom &amp; Jerry &lt;b&gt;<") && stock.contains("<td>Front &amp; Back &lt;i&gt;</td>")
                && stock.contains(">Ann &amp; Co &lt;u&gt;<"), stock);
    }

    @Test
    void generalStockCardShowsStoredNamesAsText() {
        login("94", "102", "185");
        namesWithMarkup();
        String card = render(new StockCardServlet2(), "GET", "rpMode", "1");
        assertTrue(card.contains(">Tom &amp; Jerry &lt;b&gt;<") && card.contains("<td>Front &amp; Back &lt;i&gt;</td>")
                && card.contains(">Ann &amp; Co &lt;u&gt;<"), card);
        String grouped = render(new StockCardServlet2(), "GET", "rpMode", "1", "grpbypid", "1");
        assertTrue(grouped.contains(">Tom &amp; Jerry &lt;b&gt;<") && !grouped.contains("<b>"), grouped);
    }

    @Test
    void stockCardTakesAStockIdTypedWithAStrayQuote() {
        login("94", "197", "185");
        String cola = product("Cola 50cl");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "9", "Remarks", "Opening count");
        String card = render(new StockCardServlet(), "GET", "rpMode", "1", "datamode", "1", "StockID", cola + "'");
        assertTrue(card.contains("Opening count"), card);
        // an earlier movement is brought forward and its balance stored for the stock
        db.executeUpdate("delete from `stocks_bal` where `StockID`=" + cola);
        db.executeUpdate("update `stocks_adj` set `DateTime`=DATE_SUB(`DateTime`, INTERVAL 2 DAY)");
        card = render(new StockCardServlet(), "GET", "rpMode", "1", "datamode", "1", "StockID", cola + "'");
        assertTrue(card.contains("Balance Brought Forward:</td><td class=\"right bold bold2\" >  9.00"), card);
        assertEquals("9", value("select `Balance` from `stocks_bal` where `StockID`=" + cola));
        String summary = render(new StockCardServlet(), "GET", "ID", cola + "'");
        assertTrue(summary.contains("Cola 50cl"), summary);
    }

    @Test
    void stockListsTakeAStockIdTypedWithAStrayQuote() {
        login("94", "102", "185");
        String cola = product("Cola 50cl");
        product("Crisps");
        String stock = render(new StockViewServlet(), "GET", "rpMode", "1", "SID", cola + "'");
        assertTrue(stock.contains("Cola 50cl") && !stock.contains("Crisps"), stock);
        String card = render(new StockCardServlet2(), "GET", "rpMode", "1", "SID", cola + "'");
        assertTrue(card.contains("Cola 50cl") && !card.contains("Crisps"), card);
    }

    @Test
    void categoriesAreImportedFromAnUploadedCsv() {
        login("207");
        MockHttpServletRequest upload = request("POST", "action", "1", "rowheader", "1");
        upload.setContentType("multipart/form-data; boundary=x");
        MockPart file = new MockPart("file_csv", "categories.csv", "Name\nFruit\nVegetables\n\n".getBytes());
        upload.addPart(file);
        String mapPage = render(new CategoryImportServlet(), upload);
        assertTrue(mapPage.contains("Name"), mapPage);
        String done = render(new CategoryImportServlet(), "POST", "action", "2", "Name", "Name");
        assertEquals("2", value("select count(*) from `categories` where `Name` in ('Fruit','Vegetables')"), done);
    }

    @Test
    void intakesAreListedAndDeleted() {
        login("94", "102", "93", "184", "90", "507"); // 507: the query pages
        ac.putStringSetting("StockIntakeEditLimit", "5");
        String cola = product("Cola 50cl");
        String crisps = product("Crisps");
        db.executeUpdate("delete from `stockintakes`");
        db.executeUpdate("delete from `stockintakes_b`");
        db.executeUpdate("insert into `stockintakes_b` set `ID_`=1,`BatchRefNo`='INV-77',`SupplierID`=1,`WareHouseID`=1,`DatePurchased`=UTC_DATE(),"
                + "`DateRegistered`=UTC_DATE(),`DateRegistered_`=UTC_TIME(),`Currency`=0,`ToGCRate`=1,`UserID`=1");
        for (String[] item : new String[][]{{"1", cola}, {"2", crisps}}) {
            db.executeUpdate("insert into `stockintakes` set `ID`=" + item[0] + ",`BatchID`=1,`StockID`=" + item[1]
                    + ",`ProductID`=(select `PID` from `stocks` where `ID`=" + item[1] + "),`Qty`=10,`UnitCostPrice`=8,`SellingPrice`=12");
            db.executeUpdate("update `stocks` set `UnitsInStock`=10,`LastSID`=" + item[0] + " where `ID`=" + item[1]);
        }
        String page = render(new StockIntakeView(), "GET", "rpMode", "1");
        assertTrue(page.contains("Cola 50cl") && page.contains("Crisps") && page.contains("INV-77"), page);
        // the query page runs the intake query as a subquery; fields BatchRefNo, Product, Qty, WareHouse
        String queried = render(new StockIntakeViewQuery(), "POST", "rpMode", "1", "action", "4", "xmldata",
                "{\"f\":[{\"n\":\"1\",\"f\":\"0\"},{\"n\":\"9\",\"f\":\"0\"},{\"n\":\"11\",\"f\":\"0\"},{\"n\":\"14\",\"f\":\"0\"}],\"fc\":[],\"j\":[],\"c\":[],\"o\":[],\"g\":[]}");
        assertTrue(queried.contains("Crisps") && queried.contains("Main Store") && queried.contains("Total Records: 2"), queried);
        render(new StockIntakeDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", "1");
        String failed = render(new StockIntakeDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", "99");
        assertTrue(failed.contains("not found or its no longer editable"), failed);
        assertEquals("0", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("10", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + crisps));
        assertEquals("1", value("select count(*) from `stockintakes`"));
    }

    @Test
    void productsAreEditedAndShownInDetail() {
        login("94", "95", "102");
        product("Cola 50cl");
        String pid = value("select `ID` from `products` where `Name`='Cola 50cl'");
        String edited = render(new ProductEditServlet(), "POST", "rpMode", "5", "ID", pid, "Name", "Cola 35cl", "Measure", "BTL", "Price", "9",
                "CPrice", "6", "ReOderLevel", "4");
        assertEquals("Cola 35cl", value("select `Name` from `products` where `ID`=" + pid), edited);
        assertEquals("9", value("select `Price`+0 from `products` where `ID`=" + pid));
        String details = render(new ProductDetailsServlet(), "GET", "ID", pid);
        assertTrue(details.contains("Cola 35cl") && details.contains("BTL"), details);
        String form = render(new ProductEditServlet(), "GET", "ID", pid);
        assertTrue(form.contains("Cola 35cl"), form);
    }

    @Test
    void classesAndBinsAreListed() {
        login("94", "102", "199", "180", "207");
        render(new ClassCreateServlet(), "POST", "rpMode", "4", "Name", "Bottled");
        String failed = render(new ClassCreateServlet(), "POST", "rpMode", "4", "Name", "");
        assertTrue(failed.contains("not provided"), failed);
        String classes = render(new ClassViewServlet(), "GET", "rpMode", "1");
        assertTrue(classes.contains("Bottled") && classes.contains("N/A"), classes);
        String cola = product("Cola 50cl");
        db.executeUpdate("update `stocks` set `UnitsInStock`=5 where `ID`=" + cola);
        render(new StockBinRegServlet(), "POST", "rpMode", "4", "SUID", cola, "Qty", "2", "Remarks", "Dented cans");
        String bins = render(new StockBinViewServlet(), "GET", "rpMode", "1", "DateObject", "-1");
        assertTrue(bins.contains("Dented cans") && bins.contains("Cola 50cl"), bins);
    }

    @Test
    void barcodesQrCodesAndPickersListTheStock() {
        login("94", "95", "102", "103", "250");
        String empty = render(new StocksExportQRCode(), "GET", "rpMode", "1", "WID", "1");
        assertFalse(empty.contains("makeCode"), empty);
        String cola = product("Cola 50cl");
        product("Crisps");
        db.executeUpdate("update `stocks` set `UnitsInStock`=7 where `ID`=" + cola);
        String barcodes = render(new BarcodePrintServlet(), "GET", "rpMode", "1");
        assertTrue(barcodes.contains("Cola 50cl") && barcodes.contains("Crisps") && barcodes.contains("<td>7</td>"), barcodes);
        String qr = render(new StocksExportQRCode(), "GET", "rpMode", "1", "WID", "1");
        assertTrue(qr.contains(cola + ":7") && qr.contains("Cola 50cl"), qr);
        // a comma parts the stock lines, so 1,500 units are coded as 1500
        db.executeUpdate("update `stocks` set `UnitsInStock`=1500 where `ID`=" + cola);
        qr = render(new StocksExportQRCode(), "GET", "rpMode", "1", "WID", "1");
        assertTrue(qr.contains(cola + ":1500:Cola 50cl"), qr);
        String picker = render(new StockUsageItemsPopServlet(), "GET", "rpMode", "1");
        assertTrue(picker.contains("Cola 50cl") && picker.contains("Main Store"), picker);
        String products = render(new ProductPopServlet(), "GET", "rpMode", "1");
        assertTrue(products.contains("Crisps"), products);
    }

    @Test
    void qrCodeExportKeepsAUserToHisLocations() {
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch',`Status`=1");
        db.executeUpdate("insert into `warehouses` set `ID`=3,`Name`='Branch Store',`LocationID`=2,`Enabled`=1");
        login("94", "103"); // 103 without 102: own location only
        String cola = product("Cola 50cl");
        String branch = value("select `ID` from `stocks` where `WID`=3");
        String own = render(new StocksExportQRCode(), "GET", "rpMode", "1", "WID", "1");
        assertTrue(own.contains("makeCode") && own.contains(cola + ":0:"), own);
        String other = render(new StocksExportQRCode(), "GET", "rpMode", "1", "WID", "3");
        assertFalse(other.contains("makeCode") || other.contains(branch + ":0:"), other);
        // the all-locations right 102 still keeps to the user's allowed locations
        db.executeUpdate("update `users` set `AllowedLocations`='1' where `UID`=" + UID);
        login("94", "102");
        db.executeUpdate("update `users` set `AllowedLocations`='' where `UID`=" + UID);
        String allowed = render(new StocksExportQRCode(), "GET", "rpMode", "1", "WID", "3");
        assertFalse(allowed.contains("makeCode"), allowed);
        assertTrue(render(new StocksExportQRCode(), "GET", "rpMode", "1", "WID", "1").contains(cola + ":0:"));
    }

    @Test
    void qrCodeExportKeepsAnApostropheInsideItsScriptString() {
        login("94", "102", "103");
        render(new ProductCreateServlet(), "POST", "rpMode", "4", "Name", "O'Neil & Sons Cola", "Measure", "PCS", "Price", "12", "CPrice", "8",
                "CreateStockRecord", "1");
        String qr = render(new StocksExportQRCode(), "GET", "rpMode", "1", "WID", "1");
        assertTrue(qr.contains(":0:O\\u0027Neil & Sons Cola|');"), qr);
    }

    @Test
    void intakeRegistrationAddsUnitsAndRecordsTheBatch() {
        login("94", "102", "90", "93");
        String cola = product("Cola 50cl");
        String crisps = product("Crisps");
        String colaPid = value("select `PID` from `stocks` where `ID`=" + cola);
        String crispsPid = value("select `PID` from `stocks` where `ID`=" + crisps);
        String page = render(new StockIntakeRegServlet(), "POST", "rpMode", "4", "SupplierID", "9", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(), "BatchRefNo", "INV-9", "SupplierPurchase", "26",
                "ItemsData", colaPid + "\n1\n3\n6\n0\n12\n_\n" + crispsPid + "\n1\n4\n2\n0\n3\n_");
        String failed = render(new StockIntakeRegServlet(), "POST", "rpMode", "4", "SupplierID", "9", "WareHouseID", "", "Currency", "0",
                "DatePurchased", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(), "ItemsData", colaPid + "\n1\n1\n6\n0\n12\n_");
        assertTrue(failed.contains("not selected"), failed);
        assertEquals("3", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola), page);
        assertEquals("4", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + crisps));
        assertEquals("INV-9", value("select `BatchRefNo` from `stockintakes_b`"));
        assertEquals("2", value("select count(*) from `stockintakes`"));
    }

    @Test
    void productsCreatedFromAnotherModuleGetOpeningStock() {
        login("94", "102", "90");
        render(new CreateProductStock(), "POST", "rpMode", "4", "Name", "Tea", "Measure", "PKT", "Price", "5", "CPrice", "3", "Qty", "8", "WID", "2", "SupplierID", "9");
        render(new CreateProductStock(), "POST", "rpMode", "4", "Name", "Sugar", "Price", "2", "CPrice", "1", "Qty", "0", "WID", "1");
        String failed = render(new CreateProductStock(), "POST", "rpMode", "4", "Name", "", "Price", "2");
        assertTrue(failed.contains("not provided"), failed);
        assertEquals("8", value("select `UnitsInStock`+0 from `stocks`,`products` where `PID`=`products`.`ID` and `Name`='Tea' and `WID`=2"));
        assertEquals("0", value("select `UnitsInStock`+0 from `stocks`,`products` where `PID`=`products`.`ID` and `Name`='Sugar'"));
        assertEquals("New Product Stock", value("select `ANotes` from `stockintakes_b`"));
    }

    @Test
    void adjustmentsTransfersUsageAndBinsAreReverted() {
        login("94", "102", "197", "199", "104", "250", "90");
        ac.putStringSetting("StockIntakeEditLimit", "5");
        String cola = product("Cola 50cl");
        String back = value("select `ID` from `stocks` where `WID`=2");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "20", "Remarks", "Count");
        render(new StockAdjustmentServlet(), "POST", "rpMode", "4", "SUID", cola, "Type", "0", "Qty", "5", "Remarks", "Found");
        render(new StockTransferServlet(), "POST", "rpMode", "4", "SUID", cola, "WareHouseID", "2", "Qty", "4", "Remarks", "Restock");
        render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-7", "ItemsData", cola + "\n1\n3\nstaff");
        render(new StockBinRegServlet(), "POST", "rpMode", "4", "SUID", cola, "Qty", "2", "Remarks", "Dented");
        assertEquals("16", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        String adj = value("select max(`ID`) from `stocks_adj`");
        render(new StockAdjDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", adj);
        render(new StockTransferDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", value("select `ID` from `stocktransfer`"));
        render(new StockUsageDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", value("select `ID` from `stock_used`"));
        render(new StockBinDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", value("select `ID` from `stocks_bin`"));
        Exception unknown = assertThrows(IllegalStateException.class,
                () -> render(new StockAdjDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", "999"));
        assertTrue(unknown.getMessage().contains("Not Found"), unknown.getMessage());
        assertEquals("20", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("0", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + back));
        assertEquals("0", value("select count(*) from `stocktransfer`") + value("select count(*) from `stock_used`").substring(1)
                + value("select count(*) from `stocks_bin`").substring(1));
    }

    @Test
    void usageBatchIsRevertedOnlyInTheUsersLocationWhileEditable() {
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch',`Status`=1");
        db.executeUpdate("insert into `warehouses` set `ID`=3,`Name`='Branch Store',`LocationID`=2,`Enabled`=1");
        String[] modules = {"94", "102", "250"};
        login(modules);
        String cola = product("Cola 50cl");
        String branch = value("select `ID` from `stocks` where `WID`=3");
        db.executeUpdate("update `stocks` set `UnitsInStock`=10");
        // a usage takes stock of the registering user's location: the branch's is registered from there
        for (String[] u : new String[][]{{"U-1", cola, "1"}, {"U-2", branch, "2"}, {"U-3", cola, "1"}}) {
            ac.setLocationId(Integer.parseInt(u[2]));
            render(new StockUsageRegServlet(), "POST", "rpMode", "4", "BatchRefNo", u[0], "ItemsData", u[1] + "\n1\n2\nstaff");
        }
        String own = value("select `ID_` from `stock_used_b` where `BatchRefNo`='U-1'");
        String other = value("select `ID_` from `stock_used_b` where `BatchRefNo`='U-2'");
        String locked = value("select `ID_` from `stock_used_b` where `BatchRefNo`='U-3'");
        db.executeUpdate("update `stock_used_b` set `DateTime`=UTC_DATE() - interval 3 day where `ID_`=" + locked);
        // a user other than the first, at the head office (location 1)
        addUser(2, modules);
        login(modules);
        app.web2.AppHelper.loadUserAccount(db, ac, 2);
        db.executeUpdate("update `session` set `UID`=2 where `SessionID`='" + session.getId() + "'");
        ac.putStringSetting("StockIntakeEditLimit", "2");
        String refused = render(new StockUsageDelBatchServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", other);
        assertTrue(refused.contains("not found") && !refused.contains("Deleted"), refused);
        String kept = render(new StockUsageDelBatchServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", locked);
        assertTrue(kept.contains("not found") && !kept.contains("Deleted"), kept);
        db.rollbackSafely("the request's connection closes uncommitted");
        assertEquals("6|8|3", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|"
                + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + branch) + "|" + value("select count(*) from `stock_used_b`"));
        String reverted = render(new StockUsageDelBatchServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", own);
        assertTrue(reverted.contains("Deleted"), reverted);
        assertEquals("8|8|2", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|"
                + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + branch) + "|" + value("select count(*) from `stock_used_b`"));
    }

    @Test
    void returnsOutwardGoBackToTheSupplier() {
        login("94", "102", "139", "140", "109"); // 109: the return writes a supplier journal
        String cola = product("Cola 50cl");
        String crisps = product("Crisps");
        db.executeUpdate("update `stocks` set `UnitsInStock`=10");
        render(new StockIntakeReturnOutward(), "POST", "rpMode", "4", "revert", "1", "ID", cola, "NewQty", "4", "Notes", "Expired");
        render(new StockIntakeReturnOutward(), "POST", "rpMode", "4", "revert", "1", "ID", crisps, "NewQty", "1", "Notes", "Torn");
        String failed = render(new StockIntakeReturnOutward(), "POST", "rpMode", "4", "revert", "1", "ID", cola, "NewQty", "40", "Notes", "x");
        assertTrue(failed.contains("exceeds the units in stock"), failed);
        assertEquals("6", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("2", value("select count(*) from `stocks_returned`"));
        String page = render(new StockReturnOutwardViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("Expired") && page.contains("Torn"), page);
    }

    @Test
    void bulkProductionIntakeRefusesAnUnknownProduct() {
        login("94", "102", "92");
        String cola = product("Cola 50cl");
        String colaPid = value("select `PID` from `stocks` where `ID`=" + cola);
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        String page = render(new StockIntakeRegProdBulkServlet(), "POST", "rpMode", "4", "SupplierID", "9", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", today, "BatchRefNo", "PB-1", "ANotes", "Night shift's batch", "ItemsData", colaPid + "\n1\n2\n3\n5\nok_");
        assertEquals("Night shift's batch|2", value("select `ANotes` from `stockintakes_b` where `BatchRefNo`='PB-1'") + "|"
                + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola), page);
        String failed = render(new StockIntakeRegProdBulkServlet(), "POST", "rpMode", "4", "SupplierID", "9", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", today, "BatchRefNo", "PB-2", "ItemsData", colaPid + "\n1\n2\n3\n5\nok_\n99999\n1\n2\n3\n5\nx_");
        db.rollbackSafely("the request's connection closes uncommitted");
        assertTrue(failed.contains("not found: 99999"), failed);
        assertEquals("0|0|2", value("select count(*) from `stockintakes_b` where `BatchRefNo`='PB-2'") + "|" + value("select count(*) from `stocks` where `PID`=99999")
                + "|" + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
    }

    @Test
    void bulkProductionIntakeEmptiesTheProductIdOfAScanTheLookupDoesNotFind() {
        login("94", "102", "92");
        String page = render(new StockIntakeRegProdBulkServlet(), "GET");
        // Validate skips a row whose product ID cell is empty; the scanned code must not stay in it
        assertTrue(page.contains("No record found for Barcode or ProductID: \"+dat);itemrow.children('td').eq(8).text('');return;}"), page);
    }

    @Test
    void bulkProductionIntakeEmptiesTheProductIdOfAScanWhoseLookupFails() {
        login("94", "102", "92");
        String page = render(new StockIntakeRegProdBulkServlet(), "GET");
        assertTrue(page.contains("Failed:\"+textStatus);itemrow.children('td').eq(8).text('');  }"), page);
    }

    @Test
    void wholesaleRatesPageShowsThePriceAfterAPercentReduction() {
        db.executeUpdate("update `companypref` set `AllowWholeSalePriceSwitching`=1");
        login("94", "102", "113");
        db.executeUpdate("update `companypref` set `AllowWholeSalePriceSwitching`=0");
        String cola = product("Cola 50cl");
        db.executeUpdate("update `stocks` set `SDiscount`='10:25%,20:4' where `ID`=" + cola);
        String page = render(new StockWholeSalePriceEditServlet(), "GET", "SUID", cola);
        // selling price 12: 25% off gives 9, 4 off gives 8
        assertTrue(page.contains("value=\"9.00\" onchange") && page.contains("value=\"8.00\" onchange"), page);
    }

    @Test
    void bulkProductionIntakeKeepsAnApostropheInItsReferenceNo() {
        for (String t : new String[]{"account_journal", "account_entries", "account_bal"}) db.executeUpdate("delete from `" + t + "`");
        db.executeUpdate("update `account_mapping` set `Debit`=3,`DebitMode`=1,`Credit`=15,`CreditMode`=1 where `JournalType`=17");
        login("94", "102", "92");
        ac.putSetting("AccrualAccounting", "1");
        String colaPid = value("select `PID` from `stocks` where `ID`=" + product("Cola 50cl"));
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        String page = render(new StockIntakeRegProdBulkServlet(), "POST", "rpMode", "4", "SupplierID", "9", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", today, "BatchRefNo", "Ada's PB-3", "ItemsData", colaPid + "\n1\n2\n3\n5\nok_");
        assertEquals("Ada's PB-3|Production Intake with BatchID:" + value("select `ID_` from `stockintakes_b`") + " ref no:Ada's PB-3",
                value("select `BatchRefNo` from `stockintakes_b`") + "|" + value("select `Description` from `account_journal`"), page);
    }

    @Test
    void productionParticipantsAreRegisteredAndListed() {
        login("94", "102", "238", "239");
        ac.putStringSetting("StockIntakeEditLimit", "5");
        String cola = product("Cola 50cl");
        db.executeUpdate("delete from `prodparticipans`");
        db.executeUpdate("insert into `stockintakes_b` set `ID_`=5,`BatchRefNo`='PROD-5',`isProduction`=1,`SupplierID`=1,`WareHouseID`=1,"
                + "`DatePurchased`=UTC_DATE(),`DateRegistered`=UTC_DATE(),`DateRegistered_`=UTC_TIME(),`UserID`=1");
        for (String id : new String[]{"11", "12"}) {
            db.executeUpdate("insert into `stockintakes` set `ID`=" + id + ",`BatchID`=5,`StockID`=" + cola + ",`ProductID`=(select `PID` from `stocks` where `ID`="
                    + cola + "),`Qty`=6,`UnitCostPrice`=8,`SellingPrice`=12");
        }
        render(new ProdParticipantsRegServlet(), "POST", "rpMode", "4", "SIIDS", "11,12", "StaffIDS", "1");
        String failed = render(new ProdParticipantsRegServlet(), "POST", "rpMode", "4", "SIIDS", "11", "StaffIDS", "");
        assertTrue(failed.contains("Form not filled completely"), failed);
        assertEquals("2", value("select count(*) from `prodparticipans` where `StaffID`=1"));
        String page = render(new ProdParticipantsViewServlet(), "GET", "rpMode", "1", "DateObject", "-1");
        assertTrue(page.contains("Cola 50cl") && page.contains(">11<") && page.contains(">12<"), page);
    }

    @Test
    void bulkAdjustmentsAndQuantityConversionsAdjustSeveralStocks() {
        login("94", "102", "103", "197", "262");
        String cola = product("Cola 50cl");
        String crisps = product("Crisps");
        render(new StockAdjBulkServlet(), "POST", "rpMode", "4", "WareHouseID", "1", "Remarks", "Stock take",
                "SUID[]", cola, "Qty[]", "10", "Type[]", "0", "SUID[]", crisps, "Qty[]", "5", "Type[]", "0");
        assertEquals("10", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("5", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + crisps));
        render(new StockAdjQtyConversionServlet(), "POST", "rpMode", "4", "StockIDF", cola, "StockIDT", crisps, "QtyF", "2", "QtyT", "24",
                "UMF", "CTN", "UMT", "PCS");
        String failed = render(new StockAdjQtyConversionServlet(), "POST", "rpMode", "4", "StockIDF", cola, "StockIDT", cola, "QtyF", "1", "QtyT", "1");
        assertTrue(failed.contains("cannot be the same"), failed);
        String negative = render(new StockAdjQtyConversionServlet(), "POST", "rpMode", "4", "StockIDF", cola, "StockIDT", crisps, "QtyF", "-2", "QtyT", "24");
        assertTrue(negative.contains("cannot be negative"), negative);
        assertEquals("8", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("29", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + crisps));
        assertEquals("4", value("select count(*) from `stocks_adj`"));
    }

    @Test
    void sheetsControlReportsAndCurvesShowTheMovements() {
        login("94", "102", "103", "90", "93", "148", "199");
        String cola = product("Cola 50cl");
        product("Crisps");
        String colaPid = value("select `PID` from `stocks` where `ID`=" + cola);
        String crispsPid = value("select `ID` from `products` where `Name`='Crisps'");
        render(new StockIntakeRegServlet(), "POST", "rpMode", "4", "SupplierID", "9", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(), "BatchRefNo", "INV-3", "SupplierPurchase", "18",
                "ItemsData", colaPid + "\n1\n3\n6\n0\n12\n_");
        render(new StockBinRegServlet(), "POST", "rpMode", "4", "SUID", cola, "Qty", "1", "Remarks", "Dented");
        String sheet = render(new StocksViewSheet(), "GET", "rpMode", "1", "ProductIDs", colaPid + "," + crispsPid);
        assertTrue(sheet.contains("Cola 50cl") && sheet.contains("Crisps") && sheet.contains("Back Store"), sheet);
        String control = render(new StockSalesControlReportServlet(), "GET", "rpMode", "1", "ProductIDs", colaPid + "," + crispsPid);
        assertTrue(control.contains("Cola 50cl") && control.contains("Total Qty Stock-Intaked"), control);
        String curve = render(new StockIntakeCurveServlet(), "GET", "rpMode", "1", "ProductID", colaPid);
        assertTrue(curve.contains("Total Qty</td><td>3.00"), curve);
    }

    @Test
    void costCustomerWholesaleAndVariationPricesAreSaved() {
        db.executeUpdate("update `companypref` set `AllowWholeSalePriceSwitching`=1,`AllowSellingPriceVariation`=1");
        login("94", "102", "113");
        db.executeUpdate("update `companypref` set `AllowWholeSalePriceSwitching`=0,`AllowSellingPriceVariation`=0");
        String cola = product("Cola 50cl");
        String back = value("select `ID` from `stocks` where `WID`=2");
        render(new StockCostPriceEdit(), "POST", "rpMode", "4", "SUID", cola, "NewPrice", "7", "ToGCRate", "1");
        render(new StockPriceRCustomerEditServlet(), "POST", "rpMode", "4", "SUID", cola, "RCustomerPrice", "-5");
        render(new StockWholeSalePriceEditServlet(), "POST", "rpMode", "4", "SUID", cola, "save2", "1", "SDiscount", "10:5%,");
        render(new StockPriceVariationEditServlet(), "POST", "rpMode", "4", "SUID", cola, "save2", "1", "PriceVariations", "Gold:-10%,");
        String failed = render(new StockCostPriceEdit(), "POST", "rpMode", "4", "SUID", cola, "NewPrice", "");
        assertTrue(failed.contains("New Price not provided"), failed);
        assertEquals("7", value("select `UnitCostPrice`+0 from `stocks` where `ID`=" + cola));
        assertEquals("8", value("select `UnitCostPrice`+0 from `stocks` where `ID`=" + back));
        assertEquals("-5", value("select `RCustomerPrice` from `stocks` where `ID`=" + cola));
        assertEquals("10:5%", value("select `SDiscount` from `stocks` where `ID`=" + cola));
        assertEquals("Gold:-10%", value("select `PriceVariations` from `stocks` where `ID`=" + cola));
    }

    @Test
    void variationPricesAreSavedOnlyForTheUsersLocation() {
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch',`Status`=1");
        db.executeUpdate("insert into `warehouses` set `ID`=3,`Name`='Branch Store',`LocationID`=2,`Enabled`=1");
        db.executeUpdate("update `companypref` set `AllowSellingPriceVariation`=1");
        login("94", "103", "113"); // 103 without 102: own location only
        db.executeUpdate("update `companypref` set `AllowSellingPriceVariation`=0");
        String cola = product("Cola 50cl");
        String branch = value("select `ID` from `stocks` where `WID`=3");
        String other = render(new StockPriceVariationEditServlet(), "POST", "rpMode", "4", "ID", branch, "save2", "1", "PriceVariations", "Gold:-10%,");
        assertTrue(other.contains("Not Found") && !other.contains("saved"), other);
        assertEquals("", value("select ifnull(`PriceVariations`,'') from `stocks` where `ID`=" + branch));
        String own = render(new StockPriceVariationEditServlet(), "POST", "rpMode", "4", "ID", cola, "save2", "1", "PriceVariations", "Gold:-10%,");
        assertTrue(own.contains("saved"), own);
        assertEquals("Gold:-10%", value("select `PriceVariations` from `stocks` where `ID`=" + cola));
    }

    @Test
    void productsAreImportedFromAnUploadedCsvOnce() {
        login("94");
        db.executeUpdate("insert into `products` set `Name`='Tea'");
        MockHttpServletRequest upload = request("POST", "action", "1", "rowheader", "1");
        upload.setContentType("multipart/form-data; boundary=x");
        upload.addPart(new MockPart("file_csv", "products.csv", "Item,Cost,Sell\nTea,3,5\nSugar,1,2\nSalt,1,1.5\n".getBytes()));
        render(new ProductImportServlet(), upload);
        String done = render(new ProductImportServlet(), "POST", "action", "2", "Name", "Item", "CPrice", "Cost", "Price", "Sell");
        assertEquals("3", value("select count(*) from `products`"), done);
        assertEquals("1.5", value("select `Price`+0 from `products` where `Name`='Salt'"));
        assertEquals("1", value("select count(*) from `products` where `Name`='Tea'"));
    }

    @Test
    void freshStockIsImportedWithItsIntake() {
        // product attributes off (the default): the import has no Category, Class or ThumbImage columns; a row without a name is skipped
        login("94", "90", "102");
        MockHttpServletRequest upload = request("POST", "action", "1", "rowheader", "1");
        upload.setContentType("multipart/form-data; boundary=x");
        upload.addPart(new MockPart("file_csv", "stock.csv", "Item,Qty,Cost,Sell\nRice,6,3,5\nBeans,4,1,2\n,2,1,1\n".getBytes()));
        render(new FreshProductStockImportServlet(), upload);
        String done = render(new FreshProductStockImportServlet(), "POST", "action", "2", "rpMode", "4", "Name", "Item", "Qty", "Qty", "CPrice", "Cost",
                "Price", "Sell", "SupplierID", "9", "WareHouseID", "1", "Currency", "0", "CreateStockRecord", "1",
                "DatePurchased", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString());
        assertEquals("2", value("select count(*) from `products`"), done);
        assertEquals("6|4", value("select group_concat(`UnitsInStock`+0 order by `Name` desc separator '|') from `stocks`,`products` where `PID`=`products`.`ID`"), done);
        assertEquals("2", value("select count(*) from `stockintakes`"));
    }

    /** Registers an intake of 3 Cola and 4 Crisps (notes "fresh") and returns its batch ID. */
    private String intake(String colaPid, String crispsPid) {
        render(new StockIntakeRegServlet(), "POST", "rpMode", "4", "SupplierID", "9", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(), "BatchRefNo", "INV-19", "SupplierPurchase", "26",
                "ItemsData", colaPid + "\n1\n3\n6\n0\n12\nfresh_\n" + crispsPid + "\n1\n4\n2\n0\n3\nfresh_");
        return value("select `ID_` from `stockintakes_b` where `BatchRefNo`='INV-19'");
    }

    @Test
    void intakeBatchesAreEditedAndDeleted() {
        login("94", "102", "90", "184", "202");
        ac.putStringSetting("StockIntakeEditLimit", "5");
        ac.putStringSetting("JournalRevertionLimit", "5"); // days the supplier journal stays revertible
        String cola = product("Cola 50cl");
        String crisps = product("Crisps");
        String colaPid = value("select `PID` from `stocks` where `ID`=" + cola);
        String crispsPid = value("select `PID` from `stocks` where `ID`=" + crisps);
        String batch = intake(colaPid, crispsPid);
        String form = render(new StockIntakeEditBatchServlet(), "GET", "BatchID", batch);
        assertTrue(form.contains("Cola 50cl") && form.contains("Crisps") && form.contains("INV-19"), form);
        String[] edit = {"rpMode", "5", "BatchID", batch, "BatchRefNo", "INV-19", "SupplierID", "9", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(),
                "ItemsData", colaPid + "\n1\n1,500.00\n6.5\n0\n12\n_\n" + crispsPid + "\n1\n2\n1.5\n0\n3\n_"};
        render(new StockIntakeEditBatchServlet(), "POST", edit);
        edit[9] = "";
        String failed = render(new StockIntakeEditBatchServlet(), "POST", edit);
        assertTrue(failed.contains("WareHouse not selected"), failed);
        assertEquals("1500|2", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|" + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + crisps));
        assertEquals("9753|9753", value("select sum(`Qty`*`UnitCostPrice`)+0 from `stockintakes`") + "|" + value("select `Amount`+0 from `supp_journals` where `SupplierID`=9 order by `ID` desc limit 1"));
        // a supplier journal past its revertion limit keeps the whole batch
        ac.putStringSetting("JournalRevertionLimit", "0");
        String kept = render(new StockIntakeBatchDelServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", batch);
        db.rollbackSafely("the request's connection closes uncommitted");
        assertEquals("1500|1", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|" + value("select count(*) from `stockintakes_b` where `ID_`=" + batch), kept);
        ac.putStringSetting("JournalRevertionLimit", "5");
        render(new StockIntakeBatchDelServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", batch);
        assertEquals("0|0|0|1", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|" + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + crisps)
                + "|" + value("select count(*) from `stockintakes`") + "|" + value("select count(*) from `stockintakes_b_d` where `ID_`=" + batch));
    }

    @Test
    void deleteConfirmPagesShowTheIntakeAndTheReturn() {
        login("94", "102", "90", "184", "134", "136");
        ac.putStringSetting("StockIntakeEditLimit", "5");
        String cola = product("Cola 50cl");
        String colaPid = value("select `PID` from `stocks` where `ID`=" + cola);
        intake(colaPid, value("select `PID` from `stocks` where `ID`=" + product("Crisps")));
        String confirm = render(new StockIntakeDelServlet(), "GET", "ID", value("select min(`ID`) from `stockintakes`"));
        assertTrue(confirm.contains("Cola 50cl") && confirm.contains("fresh"), confirm);
        db.executeUpdate("replace into `customers` set `ID`=719,`Title`='Mrs',`FirstName`='Ada',`LastName`='Obi'");
        render(new StockIntakeReturnInwardServlet(), "POST", "rpMode", "4", "CustomerID", "719", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(), "BatchRefNo", "RI-19", "ItemsData", colaPid + "\n2\n8\n12\nfaulty_");
        String returned = render(new ReturnInwardDeleteServlet(), "GET", "ID", value("select `ID` from `stockintakes` where `Notes`='faulty'"));
        assertTrue(returned.contains("Mrs Ada Obi") && returned.contains("faulty"), returned);
        Exception unknown = assertThrows(IllegalStateException.class, () -> render(new StockIntakeDelServlet(), "GET", "ID", "99999"));
        assertTrue(unknown.getMessage().contains("Not Found"), unknown.getMessage());
    }

    @Test
    void intakesAreEditedPrintedAndListedByBatch() {
        login("94", "102", "90", "93", "184");
        ac.putStringSetting("StockIntakeEditLimit", "5");
        String cola = product("Cola 50cl");
        String colaPid = value("select `PID` from `stocks` where `ID`=" + cola);
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        render(new StockIntakeRegServlet(), "POST", "rpMode", "4", "SupplierID", "9", "WareHouseID", "1", "Currency", "0", "DatePurchased", today,
                "BatchRefNo", "INV-12", "SupplierPurchase", "18", "ItemsData", colaPid + "\n1\n3\n6\n0\n12\n_");
        String item = value("select `ID` from `stockintakes`");
        String batch = value("select `ID_` from `stockintakes_b`");
        render(new StockIntakeEditServlet(), "POST", "rpMode", "5", "BatchID", batch, "SUID", item, "SupplierID", "9", "DatePurchased", today,
                "Qty", "5", "UnitCostPrice", "6", "SellingPrice", "13", "Currency", "0", "ToGCRate0", "1");
        String failed = render(new StockIntakeEditServlet(), "POST", "rpMode", "5", "BatchID", batch, "SUID", item, "SupplierID", "9",
                "Qty", "0", "UnitCostPrice", "6", "SellingPrice", "13", "Currency", "0", "ToGCRate0", "1");
        assertTrue(failed.contains("not provided"), failed);
        assertEquals("5", value("select `Qty`+0 from `stockintakes` where `ID`=" + item));
        assertEquals("5", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        String batches = render(new StockIntakeViewBatch(), "GET", "rpMode", "1", "DateObject", "-1");
        assertTrue(batches.contains("INV-12") && batches.contains("Stock Test Supplies"), batches);
        String print = render(new StockIntakePrinterServlet(), "GET", "BatchID", batch);
        assertTrue(print.contains("INV-12") && print.contains("Cola 50cl"), print);
    }

    @Test
    void productionIntakeAddsTheProductAndConsumesItsInputs() {
        login("94", "102", "91", "93");
        String cola = product("Cola 50cl");
        String juice = product("Fruit Punch");
        String juicePid = value("select `PID` from `stocks` where `ID`=" + juice);
        db.executeUpdate("update `stocks` set `UnitsInStock`=10 where `ID`=" + cola);
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        String page = render(new ProductionIntakeServlet(), "POST", "rpMode", "4", "ProductID", juicePid, "Qty", "5", "UnitCostPrice", "4",
                "SellingPrice", "9", "SupplierID", "9", "WareHouseID", "1", "Currency", "0", "DatePurchased", today, "BatchRefNo", "PR-1",
                "ItemsData", cola + "\n1\n2\nmix");
        String failed = render(new ProductionIntakeServlet(), "POST", "rpMode", "4", "ProductID", juicePid, "Qty", "5", "UnitCostPrice", "4",
                "SellingPrice", "9", "SupplierID", "9", "WareHouseID", "", "Currency", "0", "DatePurchased", today, "ItemsData", cola + "\n1\n2\nx");
        assertTrue(failed.contains("not selected"), failed);
        assertEquals("5", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + juice), page);
        assertEquals("8", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola), page);
        assertEquals("1", value("select `isProduction` from `stockintakes_b` where `BatchRefNo`='PR-1'"));
    }

    @Test
    void returnsInwardBringUnitsBackFromTheCustomer() {
        registered.add(SalesJournalWriteServlet.class); // the credit note is handed on by its registered name
        registered.add(CustomerTransactionRevert.class); // and its delete reverts the note by name
        login("94", "102", "134", "135", "90", "136", "18");
        String cola = product("Cola 50cl");
        String colaPid = value("select `PID` from `stocks` where `ID`=" + cola);
        db.executeUpdate("replace into `customers` set `ID`=9");
        db.executeUpdate("delete from `journals` where `CustomerID`=9");
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        String page = render(new StockIntakeReturnInwardServlet(), "POST", "rpMode", "4", "CustomerID", "9", "WareHouseID", "1", "Currency", "0",
                "DatePurchased", today, "BatchRefNo", "RI-1", "ItemsData", colaPid + "\n2\n8\n12\nfaulty_");
        String failed = render(new StockIntakeReturnInwardServlet(), "POST", "rpMode", "4", "CustomerID", "9", "WareHouseID", "", "Currency", "0",
                "DatePurchased", today, "BatchRefNo", "RI-2", "ItemsData", colaPid + "\n2\n8\n12\nx_");
        assertTrue(failed.contains("WareHouse not Selected"), failed);
        assertEquals("2", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola), page);
        assertEquals("1", value("select `Isreturned` from `stockintakes_b` where `BatchRefNo`='RI-1'"));
        assertEquals("24", value("select `CurrentBal`+0 from `customers` where `ID`=9"), page);
        assertEquals("1|24|24", value("select concat(`Type`,'|',`Amount`+0,'|',`CurrentBal`+0) from `journals` where `CustomerID`=9 and `Remarks` like '%RI-1%'"));

        ac.putStringSetting("StockIntakeEditLimit", "5");
        ac.putStringSetting("JournalRevertionLimit", "5"); // days the credit note stays revertible
        String batch = value("select `ID_` from `stockintakes_b` where `BatchRefNo`='RI-1'");
        // a credit note past its revertion limit keeps the whole batch
        ac.putStringSetting("JournalRevertionLimit", "0");
        String kept = render(new ReturnInwardBatchDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", batch);
        db.rollbackSafely("the request's connection closes uncommitted");
        assertEquals("1|2", value("select count(*) from `stockintakes_b` where `ID_`=" + batch) + "|" + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola), kept);
        ac.putStringSetting("JournalRevertionLimit", "5");
        String deleted = render(new ReturnInwardBatchDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", batch);
        assertEquals("RI-1", value("select `BatchRefNo` from `stockintakes_b_d` where `ID_`=" + batch), deleted);
        assertEquals("0|0", value("select count(*) from `stockintakes_b`") + "|" + value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola));
        assertEquals("0|0", value("select `CurrentBal`+0 from `customers` where `ID`=9") + "|" + value("select count(*) from `journals` where `CustomerID`=9 and `Remarks` like '%RI-1%'"), deleted);
    }

    @Test
    void aReturnOutwardRefusedForWantOfTheJournalRightLeavesTheStock() {
        login("94", "102", "139"); // 139 without 109: no supplier journals
        String cola = product("Cola 50cl");
        db.executeUpdate("update `stocks` set `UnitsInStock`=10 where `ID`=" + cola);
        String refused = render(new StockIntakeReturnOutward(), "POST", "rpMode", "4", "revert", "1", "ID", cola, "NewQty", "3", "Notes", "faulty");
        assertTrue(refused.contains("You need to have the privilege"), refused);
        assertEquals("10|0", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|" + value("select count(*) from `stocks_returned`"), refused);
    }

    @Test
    void aReturnOutwardKeepsItsNotesAsTyped() {
        login("94", "102", "139", "109");
        String cola = product("Cola 50cl");
        db.executeUpdate("update `stocks` set `UnitsInStock`=10,`SupplierID`=9 where `ID`=" + cola);
        String page = render(new StockIntakeReturnOutward(), "POST", "rpMode", "4", "revert", "1", "ID", cola, "NewQty", "3", "Notes", "Driver's note");
        assertEquals("7|Driver's note", value("select `UnitsInStock`+0 from `stocks` where `ID`=" + cola) + "|" + value("select `Remarks` from `stocks_returned`"), page);
    }

    @Test
    void bulkPriceChangesApplyToTheWarehouse() {
        login("94", "102", "113");
        String cola = product("Cola 50cl");
        String back = value("select `ID` from `stocks` where `WID`=2");
        product("Crisps");
        render(new StockPriceEditBulkServlet(), "POST", "rpMode", "4", "WareHouseID", "1", "PercentAction", "1", "Percent", "50");
        String failed = render(new StockPriceEditBulkServlet(), "POST", "rpMode", "4", "WareHouseID", "1", "PercentAction", "1", "Percent", "0");
        assertTrue(failed.contains("not specified"), failed);
        assertEquals("18", value("select `SellingPrice`+0 from `stocks` where `ID`=" + cola));
        assertEquals("2", value("select count(*) from `stocks` where `WID`=1 and `SellingPrice`=18"));
        assertEquals("12", value("select `SellingPrice`+0 from `stocks` where `ID`=" + back));
    }
}
