package app.rawmaterial;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The raw-material jobs through their pages: materials, stock movements, and the reports on them. */
class RawMaterialJobsTest extends PageHarness {
    static final String[] MODULES = {"120", "121", "122", "123", "124", "125", "126", "127", "128", "129", "130", "131", "132", "133",
            "165", "166", "167", "168", "222", "233", "234", "241", "242"};

    /** Two warehouses of the head office, a supplier and a category; no raw materials yet. */
    private void start() {
        // records stay editable (revertible) for a day
        db.executeUpdate("update `companypref` set `StockIntakeEditLimit`=1");
        login(MODULES);
        for (String t : new String[]{"rawmaterials", "rawmaterials_cust", "stocks_rawm", "rawmaterialsused", "rawmaterialsused_b", "stocktransfer_rawm",
                "stocks_adj_rawm", "stocks_rawm_bin", "stocks_rawm_bal", "warehouses", "suppliers", "categories"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("insert into `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) values (1,'Main Store',1,1),(2,'Annex',1,1)");
        db.executeUpdate("insert into `suppliers` (`ID`,`CompanyName`) values (1,'Acme Supplies')");
        db.executeUpdate("insert into `categories` (`CategoryID`,`Name`) values (1,'General')");
    }

    /** Creates the material with empty stock rows in both warehouses and returns its stock row in the Main Store. */
    private String material(String name, String price) {
        String out = render(new RawMaterialCreate(), "POST", "rpMode", "4", "Name", name, "Measure", "kg", "Price", price, "ReOderLevel", "5",
                "CreateStockRecord", "1");
        assertTrue(out.contains("registered"), out);
        return value("select `stocks_rawm`.`ID` from `stocks_rawm`,`rawmaterials` where `RID`=`rawmaterials`.`ID` and `WID`=1 and `Name`='" + name + "'");
    }

    private String adjust(String stockId, String type, String qty) {
        return render(new RawMaterialStockAdjServlet(), "POST", "rpMode", "4", "SUID", stockId, "Type", type, "Qty", qty, "Remarks", "count");
    }

    private String units(String stockId) {
        return value("select `UnitsInStock`+0 from `stocks_rawm` where `ID`=" + stockId);
    }

    @Test
    void materialsAreCreatedEditedAndListed() {
        start();
        material("Flour", "2.5");
        material("Sugar", "4");
        String noName = render(new RawMaterialCreate(), "POST", "rpMode", "4", "Name", "", "Measure", "kg", "Price", "3", "ReOderLevel", "0");
        assertTrue(noName.contains("Name, OR Price  not provided"), noName);
        assertEquals("2", value("select count(*) from `rawmaterials`"));
        assertEquals("4", value("select count(*) from `stocks_rawm`"));

        String id = value("select `ID` from `rawmaterials` where `Name`='Flour'");
        String edited = render(new RawMaterialEdit(), "POST", "rpMode", "4", "ID", id, "Name", "Wheat Flour", "Measure", "bag", "Price", "3",
                "ReOderLevel", "8", "Status", "1", "Barcode", "fl01", "UOMQTY_1", "10", "UOM_1", "KG");
        assertTrue(edited.contains("Saved"), edited);
        assertEquals("Wheat Flour|BAG|3|FL01|10_KG", value("select concat_ws('|',`Name`,`Measure`,`Price`,`Barcode`,`MeasureC`) from `rawmaterials` where `ID`=" + id));

        String list = render(new RawMaterialViewServlet(), "GET", "rpMode", "1");
        assertTrue(list.contains("Wheat Flour") && list.contains("Sugar"), list);
        String stocks = render(new StocksViewServlet(), "GET", "rpMode", "1", "WareHouseID", "2");
        assertTrue(stocks.contains("Annex") && !stocks.contains("Main Store"), stocks);
    }

    @Test
    void usageTakesStockAndIsEditedAndReverted() {
        start();
        String flour = material("Flour", "2");
        String sugar = material("Sugar", "4");
        adjust(flour, "0", "50");
        adjust(sugar, "0", "20");

        String used = render(new RawMaterialUsageServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-1", "DateTime", "2026-12-01",
                "ItemsData", flour + "\n1\n5\nfor bread\n" + sugar + "\n2\n3\nfor cake");
        assertTrue(used.contains("'U-1'  registered"), used);
        assertEquals("45|14", units(flour) + "|" + units(sugar));
        String tooMuch = render(new RawMaterialUsageServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-2", "ItemsData", sugar + "\n1\n100\nx");
        assertTrue(tooMuch.contains("does not have up to the specified"), tooMuch);
        db.rollbackSafely("the request's connection closes uncommitted");
        assertEquals("14", units(sugar));

        String view = render(new StockUsageView(), "GET", "rpMode", "1", "BatchRefNo", "U-1");
        assertTrue(view.contains(": for bread") && view.contains(": for cake"), view);

        String usageId = value("select `ID` from `rawmaterialsused` where `StockID`=" + flour);
        String batch = value("select `BatchID` from `rawmaterialsused` where `ID`=" + usageId);
        String edited = render(new StockUsageEditServlet(), "POST", "rpMode", "4", "SUID", usageId, "ID", usageId, "Qty", "8", "BatchRefNo", "U-1",
                "DateTime", "2026-12-01");
        assertEquals("42", units(flour), edited);

        String reverted = render(new StockUsageBatchDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", batch);
        assertTrue(reverted.contains("Deleted"), reverted);
        assertEquals("50|20", units(flour) + "|" + units(sugar));
        assertEquals("0", value("select count(*) from `rawmaterialsused_b`"));
    }

    @Test
    void transfersAdjustmentsAndBinsMoveStock() {
        start();
        String flour = material("Flour", "2");
        String sugar = material("Sugar", "4");
        adjust(flour, "0", "30");
        adjust(sugar, "0", "10");
        String over = adjust(sugar, "1", "11");
        assertTrue(over.contains("does not have up to the specified Quantity"), over);
        adjust(sugar, "1", "4");
        assertEquals("30|6", units(flour) + "|" + units(sugar));

        String moved = render(new StockTransferServlet(), "POST", "rpMode", "4", "SUID", flour, "WareHouseID", "2", "Qty", "12",
                "DateTransfered", "2026-12-02");
        assertTrue(moved.contains("successfully"), moved);
        String annex = value("select `ID` from `stocks_rawm` where `WID`=2 and `RID`=(select `RID` from `stocks_rawm` where `ID`=" + flour + ")");
        assertEquals("18|12", units(flour) + "|" + units(annex));
        assertTrue(render(new StockTransferView(), "GET", "rpMode", "1").contains("Annex"));

        String adjId = value("select max(`ID`) from `stocks_adj_rawm` where `StockID`=" + sugar);
        String adjusted = render(new StockAdjustmentViewServlet(), "GET", "rpMode", "1", "StockID", sugar);
        assertTrue(adjusted.contains("Sugar"), adjusted);
        render(new StockAdjustmentDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "ID", adjId);
        assertEquals("10", units(sugar));

        String binned = render(new RawMStockBinRegisterServlet(), "POST", "rpMode", "4", "SUID", sugar, "Qty", "3", "Remarks", "damp");
        assertTrue(binned.contains("To Bin"), binned);
        String binId = value("select `ID` from `stocks_rawm_bin`");
        render(new RawMStockBinEditServlet(), "POST", "rpMode", "4", "ID", binId, "Qty", "2", "IsAsset", "0", "Remarks", "damp");
        assertEquals("8|2", units(sugar) + "|" + value("select `Qty`+0 from `stocks_rawm_bin`"));
        render(new RawMStockBinDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "ID", binId);
        assertEquals("10|0", units(sugar) + "|" + value("select count(*) from `stocks_rawm_bin`"));
    }

    @Test
    void reportsShowTheMovements() {
        start();
        String today = value("select UTC_DATE()");
        String flour = material("Flour", "2");
        adjust(flour, "0", "40");
        render(new RawMaterialUsageServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-9", "DateTime", today, "ItemsData", flour + "\n1\n7\nx");

        String card = render(new StockCardServlet(), "GET", "rpMode", "1", "StockID", flour, "startDate", today, "stopDate", today);
        assertTrue(card.contains("Stock-Adjustment In") && card.contains("Usage") && card.contains("33"), card);
        String general = render(new StockCardGeneralServlet(), "GET", "rpMode", "1", "startDate", today, "stopDate", today);
        assertTrue(general.contains("Flour"), general);
        String labels = render(new RawBarcodePrintServlet(), "GET", "rpMode", "1");
        assertTrue(labels.contains("R" + String.format("%06d", Integer.parseInt(value("select `RID` from `stocks_rawm` where `ID`=" + flour)))), labels);
        String curve = render(new DemandCurveServlet(), "GET", "rpMode", "1", "startDate", today, "stopDate", today, "Grouping", "4");
        assertTrue(curve.contains("7.00"), curve);

        String priced = render(new RawMaterialStockPriceEdit(), "POST", "rpMode", "4", "SUID", flour, "NewPrice", "3");
        assertTrue(priced.contains("changed to :3.0"), priced);
        assertEquals("3", value("select `UnitCostPrice`+0 from `stocks_rawm` where `ID`=" + flour));
    }
}
