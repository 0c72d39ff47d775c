/*
 * Drives the raw-material pages end to end through the page harness. Every test calls start() to
 * reset the stock tables and warehouses, then posts forms with rpMode 4 to make changes and
 * renders reports with rpMode 1. Results are read back with value(), and stock through units(),
 * often as several values joined with "|" so one assertion compares them all. Some refused
 * requests are followed by db.rollbackSafely, so what they left uncommitted is dropped before the
 * tables are read. The companypref settings changed here are put back by resetSettings after each
 * test.
 */
package app.rawmaterial;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The raw-material jobs through their pages: materials, stock movements, and the reports on them. */
class RawMaterialJobsTest extends PageHarness {
    /**
     * Module numbers the test user is logged in with; tests that need supplier journals add 109
     * through concat.
     */
    static final String[] MODULES = {"120", "121", "122", "123", "124", "125", "126", "127", "128", "129", "130", "131", "132", "133",
            "165", "166", "167", "168", "222", "233", "234", "241", "242",
            "180", // 180: the bins page is the stock one's and checks its module
            "507"}; // 507: the query pages (DataQueryServlet) check it

    /** Two warehouses of the head office, the shipped supplier 1 and category 1; no raw materials yet. */
    private void start() {
        // records stay editable (revertible) for a day
        db.executeUpdate("update `companypref` set `StockIntakeEditLimit`=1,`StockTransferApproval`=0");
        // The companypref update comes before logging in, and tests that change companypref later
        // log in again before their next page, so each page runs with the settings just written.
        login(MODULES);
        // Stock, intake, usage, transfer, adjustment, bin and warehouse tables are emptied, so
        // every count and ID lookup below sees only the running test's rows.
        for (String t : new String[]{"rawmaterials", "rawmaterials_cust", "stocks_rawm", "stockintakes_rawm", "stockintakes_rawm_b", "stocks_rawm_returned", "supp_journals", "rawmaterialsused", "rawmaterialsused_b", "stocktransfer_rawm",
                "stocks_adj_rawm", "stocks_rawm_bin", "stocks_rawm_bal", "warehouses"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        // IDs 1 and 2 are relied on: material() looks up WID 1, and pages are posted WareHouseID 1
        // or 2. Both warehouses are in location 1.
        db.executeUpdate("insert into `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) values (1,'Main Store',1,1),(2,'Annex',1,1)");
    }

    /** The settings these tests change go back to their defaults for the other parts' tests. */
    @AfterEach
    void resetSettings() {
        // Runs after every test, a failing one too, so a raised limit or approval setting does not
        // carry over to other test classes.
        db.executeUpdate("update `companypref` set `StockIntakeEditLimit`=0,`StockTransferApproval`=0,`JournalRevertionLimit`=0");
    }

    /** Creates the material with empty stock rows in both warehouses and returns its stock row in the Main Store. */
    private String material(String name, String price) {
        // CreateStockRecord 1 gives the material stock rows in the warehouses present at the time;
        // the location test inserts its third warehouse before calling this and then finds a row
        // in it.
        String out = render(new RawMaterialCreate(), "POST", "rpMode", "4", "Name", name, "Measure", "kg", "Price", price, "ReOderLevel", "5",
                "CreateStockRecord", "1");
        assertTrue(out.contains("registered"), out);
        // The name must be unique within a test so this lookup returns one row.
        return value("select `stocks_rawm`.`ID` from `stocks_rawm`,`rawmaterials` where `RID`=`rawmaterials`.`ID` and `WID`=1 and `Name`='" + name + "'");
    }

    private String adjust(String stockId, String type, String qty) {
        // Type 0 adds Qty to the stock row and Type 1 takes it away, refused when the row holds
        // less: with 10 sugar, removing 11 is refused and removing 4 leaves 6.
        return render(new RawMaterialStockAdjServlet(), "POST", "rpMode", "4", "SUID", stockId, "Type", type, "Qty", qty, "Remarks", "count");
    }

    private String today() {
        // The database's UTC date, so posted dates line up with the UTC_DATE arithmetic of the
        // backdating updates.
        return value("select UTC_DATE()");
    }

    /** A saved-query run over a query page's core SQL (run as a subquery) selecting the fields at the given indexes. */
    private String query(app.query.DataQueryServlet page, int... fields) {
        // Each index becomes a field entry, e.g. fields 1, 5, 10 give
        // {"n":"1","f":"0"},{"n":"5","f":"0"},{"n":"10","f":"0"}; conditions, joins, order and
        // grouping stay empty.
        String f = java.util.Arrays.stream(fields).mapToObj(i -> "{\"n\":\"" + i + "\",\"f\":\"0\"}").collect(java.util.stream.Collectors.joining(","));
        // The query goes inline as xmldata with action 4; no saved query id is posted.
        return render(page, "POST", "rpMode", "1", "action", "4", "xmldata", "{\"f\":[" + f + "],\"fc\":[],\"j\":[],\"c\":[],\"o\":[],\"g\":[]}");
    }

    private String units(String stockId) {
        // UnitsInStock of one stock row, as the text the assertions compare, e.g. 45.
        return value("select `UnitsInStock`+0 from `stocks_rawm` where `ID`=" + stockId);
    }

    @Test
    void binPagesShowStoredTextAsTyped() {
        start();
        // Names with an ampersand check that the bin pages escape stored text exactly once.
        String salt = material("Salt & Pepper", "2");
        adjust(salt, "0", "10");
        // 3 of the 10 go to the bin, with a remark containing &.
        render(new RawMStockBinRegisterServlet(), "POST", "rpMode", "4", "SUID", salt, "Qty", "3", "Remarks", "Smith & Sons");
        String binId = value("select `ID` from `stocks_rawm_bin` where `StockID`=" + salt);
        String edit = render(new RawMStockBinEditServlet(), "GET", "ID", binId);
        // Shown as &amp;, not escaped a second time.
        assertTrue(edit.contains("<td>Salt &amp; Pepper</td>"), edit);
        String delete = render(new RawMStockBinDeleteServlet(), "GET", "ID", binId);
        assertTrue(delete.contains("<td>Salt &amp; Pepper</td>") && delete.contains("<td>Smith &amp; Sons</td>"), delete);
    }

    @Test
    void materialsAreCreatedEditedAndListed() {
        start();
        material("Flour", "2.5");
        material("Sugar", "4");
        // a quote reaches the table as typed, not escaped twice
        render(new RawMaterialCreate(), "POST", "rpMode", "4", "Name", "Baker's Yeast", "Measure", "pkt", "Price", "1", "ReOderLevel", "0");
        // The apostrophe is stored as typed, and the measure comes back upper-cased, pkt as PKT.
        assertEquals("Baker's Yeast|PKT", value("select concat_ws('|',`Name`,`Measure`) from `rawmaterials` where `Price`=1"));
        String noName = render(new RawMaterialCreate(), "POST", "rpMode", "4", "Name", "", "Measure", "kg", "Price", "3", "ReOderLevel", "0");
        // An empty name is refused and adds no material.
        assertTrue(noName.contains("Name, OR Price  not provided"), noName);
        // Flour, Sugar and the yeast; the refused post added none.
        assertEquals("3", value("select count(*) from `rawmaterials`"));
        // Two stock rows each for Flour and Sugar, one per warehouse, and none for the yeast: 4.
        assertEquals("4", value("select count(*) from `stocks_rawm`"));

        String id = value("select `ID` from `rawmaterials` where `Name`='Flour'");
        // UOMQTY_1 and UOM_1 give one extra unit of 10 KG.
        String edited = render(new RawMaterialEdit(), "POST", "rpMode", "4", "ID", id, "Name", "Wheat Flour", "Measure", "bag", "Price", "3",
                "ReOderLevel", "8", "Status", "1", "Barcode", "fl'01", "UOMQTY_1", "10", "UOM_1", "KG");
        assertTrue(edited.contains("Saved"), edited);
        // Measure and Barcode are stored upper-cased, and the extra unit is kept in MeasureC as
        // quantity_unit, here 10_KG.
        assertEquals("Wheat Flour|BAG|3|FL'01|10_KG", value("select concat_ws('|',`Name`,`Measure`,`Price`,`Barcode`,`MeasureC`) from `rawmaterials` where `ID`=" + id));

        String list = render(new RawMaterialViewServlet(), "GET", "rpMode", "1");
        assertTrue(list.contains("Wheat Flour") && list.contains("Sugar"), list);
        String pop = render(new RawMaterialPopServlet(), "GET", "rpMode", "1");
        assertTrue(pop.contains("Wheat Flour") && pop.contains("Sugar"), pop);
        // The picker for warehouse 1 lists the edited barcode along with the names.
        String picker = render(new MaterialStockItemsPopServlet(), "GET", "rpMode", "1", "WareHouseID", "1");
        assertTrue(picker.contains("Sugar") && picker.contains("FL'01"), picker);
        String stocks = render(new StocksViewServlet(), "GET", "rpMode", "1", "WareHouseID", "2");
        // Filtering by warehouse 2 leaves out the Main Store's rows.
        assertTrue(stocks.contains("Annex") && !stocks.contains("Main Store"), stocks);
    }

    @Test
    void usageTakesStockAndIsEditedAndReverted() {
        start();
        String flour = material("Flour", "2");
        String sugar = material("Sugar", "4");
        adjust(flour, "0", "50");
        // Flour starts at 50 and sugar at 20.
        adjust(sugar, "0", "20");

        // ItemsData has four lines per item: stock id, unit multiplier, quantity and note. Flour
        // takes 1 x 5 and sugar 2 x 3 = 6.
        String used = render(new RawMaterialUsageServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-1", "DateTime", today(),
                "ItemsData", flour + "\n1\n5\nfor bread\n" + sugar + "\n2\n3\nfor cake");
        assertTrue(used.contains("'U-1'  registered"), used);
        // 50 - 5 = 45 flour and 20 - 6 = 14 sugar.
        assertEquals("45|14", units(flour) + "|" + units(sugar));
        String tooMuch = render(new RawMaterialUsageServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-2", "ItemsData", sugar + "\n1\n100\nx");
        // Taking 100 sugar from 14 is refused.
        assertTrue(tooMuch.contains("does not have up to the specified"), tooMuch);
        // The rollback drops whatever the refused request left uncommitted, so the read below sees
        // the committed 14.
        db.rollbackSafely("the request's connection closes uncommitted");
        assertEquals("14", units(sugar));

        String view = render(new StockUsageView(), "GET", "rpMode", "1", "BatchRefNo", "U-1");
        assertTrue(view.contains(": for bread") && view.contains(": for cake"), view);

        // One usage row for flour, from batch U-1.
        String usageId = value("select `ID` from `rawmaterialsused` where `StockID`=" + flour);
        String batch = value("select `BatchID` from `rawmaterialsused` where `ID`=" + usageId);
        // Raising the flour usage from 5 to 8 takes 3 more: 45 - 3 = 42.
        String edited = render(new StockUsageEditServlet(), "POST", "rpMode", "4", "SUID", usageId, "ID", usageId, "Qty", "8", "BatchRefNo", "U-1",
                "DateTime", today());
        assertEquals("42", units(flour), edited);
        // BatchRefNo, RawMaterial-ID, WareHouse
        String queried = query(new RawMStockUsageViewQueryServlet(), 1, 5, 10);
        // The query finds the two usage rows of batch U-1.
        assertTrue(queried.contains("U-1") && queried.contains("Main Store") && queried.contains("Total Records: 2"), queried);

        String printed = render(new StockUsagePrinterServlet(), "GET", "rpMode", "1", "BatchID", batch);
        // The batch costs 8 x 2 for flour plus 6 x 4 for sugar, 16 + 24 = $40.
        assertTrue(printed.contains("for cake") && printed.contains("&#36;40.00"), printed);
        // lowering the usage gives the stock back, also by 1,000 or more; a usage of 0 is refused
        adjust(flour, "0", "1500");
        // With 42 + 1500 = 1542 flour, raising the usage from 8 to 1508 takes 1500 more and leaves
        // 42.
        render(new StockUsageEditServlet(), "POST", "rpMode", "4", "SUID", usageId, "Qty", "1508", "BatchRefNo", "U-1", "DateTime", today());
        // Lowering it to 2 gives back 1506: 42 + 1506 = 1548.
        render(new StockUsageEditServlet(), "POST", "rpMode", "4", "SUID", usageId, "Qty", "2", "BatchRefNo", "U-1", "DateTime", today());
        // A quantity of 0 is refused and stock stays 1548.
        String noQty = render(new StockUsageEditServlet(), "POST", "rpMode", "4", "SUID", usageId, "Qty", "0", "BatchRefNo", "U-1", "DateTime", today());
        assertTrue(noQty.contains("Qty Used  not provided"), noQty);
        assertEquals("1548", units(flour));
        // Reverting the batch returns the 2 flour and 6 sugar it still holds: 1550 and 20.
        String reverted = render(new StockUsageBatchDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", batch);
        assertTrue(reverted.contains("Deleted"), reverted);
        assertEquals("1550|20", units(flour) + "|" + units(sugar));
        // The batch row goes with its items.
        assertEquals("0", value("select count(*) from `rawmaterialsused_b`"));
    }

    @Test
    void usageBatchIsRevertedOnlyInTheUsersLocationWhileEditable() {
        // Location 2 for a branch; `off_locations` is not among the tables start() empties, so
        // replace keeps a single row for it.
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch',`Status`=1");
        start();
        // Inserted after start(), which empties `warehouses`, and before material(), so Flour gets
        // a stock row here.
        db.executeUpdate("insert into `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) values (3,'Branch Store',2,1)");
        String flour = material("Flour", "2");
        String branch = value("select `ID` from `stocks_rawm` where `WID`=3");
        // Both stock rows start at 50.
        adjust(flour, "0", "50");
        adjust(branch, "0", "50");
        String[] usage = {"rpMode", "4", "DateTime", today(), "ItemsData", ""};
        // a usage takes stock of the registering user's location: the branch's is registered from there
        for (String[] u : new String[][]{{"U-1", flour, "1"}, {"U-2", branch, "2"}, {"U-3", flour, "1"}}) {
            // The user's location is switched to that of the warehouse used.
            ac.setLocationId(Integer.parseInt(u[2]));
            // Slot 5 is the ItemsData value: 1 x 5 from the given stock row.
            usage[5] = u[1] + "\n1\n5\nfor bread";
            // concat appends the batch reference in a new array for each post.
            render(new RawMaterialUsageServlet(), "POST", concat(usage, "BatchRefNo", u[0]));
        }
        String own = value("select `ID_` from `rawmaterialsused_b` where `BatchRefNo`='U-1'");
        String other = value("select `ID_` from `rawmaterialsused_b` where `BatchRefNo`='U-2'");
        String locked = value("select `ID_` from `rawmaterialsused_b` where `BatchRefNo`='U-3'");
        // Dated three days back, past the one-day StockIntakeEditLimit that start() set.
        db.executeUpdate("update `rawmaterialsused_b` set `DateTime`=UTC_DATE() - interval 3 day where `ID_`=" + locked);
        // a user other than the first, at the head office (location 1)
        addUser(2, MODULES);
        login(MODULES);
        app.web2.AppHelper.loadUserAccount(db, ac, 2);
        // With ac loaded for user 2 and the session row's UID set to 2, the deletes below run as
        // user 2, at location 1.
        db.executeUpdate("update `session` set `UID`=2 where `SessionID`='" + session.getId() + "'");
        // U-2 was registered at location 2, so for this user the batch is reported not found.
        String refused = render(new StockUsageBatchDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", other);
        assertTrue(refused.contains("not found") && !refused.contains("Deleted"), refused);
        // U-3 is at location 1 but past its edit limit, and is reported not found too.
        String kept = render(new StockUsageBatchDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", locked);
        assertTrue(kept.contains("not found") && !kept.contains("Deleted"), kept);
        db.rollbackSafely("the request's connection closes uncommitted");
        // Flour 50 - 5 - 5 = 40, branch 50 - 5 = 45, and all three batches remain.
        assertEquals("40|45|3", units(flour) + "|" + units(branch) + "|" + value("select count(*) from `rawmaterialsused_b`"));
        String reverted = render(new StockUsageBatchDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "BatchID", own);
        assertTrue(reverted.contains("Deleted"), reverted);
        // U-1 gives its 5 back: flour 45 and two batches left.
        assertEquals("45|45|2", units(flour) + "|" + units(branch) + "|" + value("select count(*) from `rawmaterialsused_b`"));
    }

    @Test
    void transfersAdjustmentsAndBinsMoveStock() {
        start();
        String flour = material("Flour", "2");
        String sugar = material("Sugar", "4");
        // SUID[], Qty[] and Type[] are read as parallel lists, one adjustment per index: 30 flour
        // and 10 sugar in.
        String counted = render(new RawMaterialStockAdjBulkServlet(), "POST", "rpMode", "4", "WareHouseID", "1", "Remarks", "count",
                "SUID[]", flour, "Qty[]", "30", "Type[]", "0", "SUID[]", sugar, "Qty[]", "10", "Type[]", "0");
        // One adjustment row per list entry.
        assertEquals("2", value("select count(*) from `stocks_adj_rawm` where `Remarks`='count'"), counted);
        String over = adjust(sugar, "1", "11");
        assertTrue(over.contains("does not have up to the specified Quantity"), over);
        adjust(sugar, "1", "4");
        // Sugar 10 - 4 = 6.
        assertEquals("30|6", units(flour) + "|" + units(sugar));

        // Moving 12 flour to warehouse 2 leaves 30 - 12 = 18.
        String moved = render(new StockTransferServlet(), "POST", "rpMode", "4", "SUID", flour, "WareHouseID", "2", "Qty", "12",
                "DateTransfered", today());
        assertTrue(moved.contains("successfully"), moved);
        // The Annex row is the one in warehouse 2 for the same material.
        String annex = value("select `ID` from `stocks_rawm` where `WID`=2 and `RID`=(select `RID` from `stocks_rawm` where `ID`=" + flour + ")");
        assertEquals("18|12", units(flour) + "|" + units(annex));
        assertTrue(render(new StockTransferView(), "GET", "rpMode", "1").contains("Annex"));
        // The new warehouse name holds a comma, so the CSV export (rpMode 8) has to quote it.
        db.executeUpdate("update `warehouses` set `Name`='Annex, Smith & Sons' where `ID`=2");
        String csv = render(new StockTransferView(), "GET", "rpMode", "8");
        assertTrue(csv.contains(",\"Annex, Smith & Sons\","), csv);

        // The newest sugar adjustment is the removal of 4.
        String adjId = value("select max(`ID`) from `stocks_adj_rawm` where `StockID`=" + sugar);
        String adjusted = render(new StockAdjustmentViewServlet(), "GET", "rpMode", "1", "StockID", sugar);
        assertTrue(adjusted.contains("Sugar"), adjusted);
        // Reverting it puts the 4 back: 6 + 4 = 10.
        render(new StockAdjustmentDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "ID", adjId);
        assertEquals("10", units(sugar));

        // Binning 3 sugar takes it out of stock, leaving 7.
        String binned = render(new RawMStockBinRegisterServlet(), "POST", "rpMode", "4", "SUID", sugar, "Qty", "3", "Remarks", "damp");
        assertTrue(binned.contains("To Bin"), binned);
        render(new RawMStockBinRegisterServlet(), "POST", "rpMode", "4", "SUID", flour, "Qty", "1", "Remarks", "torn bag");
        String sugarId = value("select `RID` from `stocks_rawm` where `ID`=" + sugar);
        // Filtered by sugar's material ID, so the flour bin is not listed.
        String bins = render(new StocksBinViewServlet(), "GET", "rpMode", "1", "ProductID", sugarId);
        assertTrue(bins.contains("Sugar") && bins.contains("damp") && !bins.contains("torn bag"), bins);
        String binId = value("select `ID` from `stocks_rawm_bin` where `StockID`=" + sugar);
        // Lowering the bin from 3 to 2 returns 1: sugar 8.
        render(new RawMStockBinEditServlet(), "POST", "rpMode", "4", "ID", binId, "Qty", "2", "IsAsset", "0", "Remarks", "damp");
        assertEquals("8|2", units(sugar) + "|" + value("select `Qty`+0 from `stocks_rawm_bin` where `ID`=" + binId));
        // Deleting the bin returns its 2: sugar 10, and only the flour bin is left.
        render(new RawMStockBinDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "ID", binId);
        assertEquals("10|1", units(sugar) + "|" + value("select count(*) from `stocks_rawm_bin`"));
        render(new StockTransferServlet(), "POST", "rpMode", "4", "SUID", sugar, "WareHouseID", "2", "Qty", "1", "DateTransfered", today());
        // RawMaterial, Qty, DestWareHouse
        String queried = query(new StockTransferViewServlet(), 4, 5, 10);
        // Fields 4, 5 and 10 of the transfer query page; the flour and sugar transfers to the
        // Annex are both listed.
        assertTrue(queried.contains("Flour") && queried.contains("Sugar") && queried.contains("Annex"), queried);
    }

    @Test
    void reportsShowTheMovements() {
        start();
        String today = today();
        String flour = material("Flour", "2");
        // 40 in and 7 used leave 33, which the card and the sheet both show.
        adjust(flour, "0", "40");
        render(new RawMaterialUsageServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-9", "DateTime", today, "ItemsData", flour + "\n1\n7\nx");

        String card = render(new StockCardServlet(), "GET", "rpMode", "1", "StockID", flour, "startDate", today, "stopDate", today);
        assertTrue(card.contains("Stock-Adjustment In") && card.contains("Usage") && card.contains("33"), card);
        String general = render(new StockCardGeneralServlet(), "GET", "rpMode", "1", "startDate", today, "stopDate", today);
        assertTrue(general.contains("Flour"), general);
        String sheet = render(new RawMStocksViewSheetServlet(), "GET", "rpMode", "1");
        assertTrue(sheet.contains("Main Store") && sheet.contains("Flour") && sheet.contains("33.00"), sheet);
        String labels = render(new RawBarcodePrintServlet(), "GET", "rpMode", "1");
        // Labels carry R and the material ID zero-padded to six digits, e.g. ID 12 gives R000012.
        assertTrue(labels.contains("R" + String.format("%06d", Integer.parseInt(value("select `RID` from `stocks_rawm` where `ID`=" + flour)))), labels);
        String curve = render(new DemandCurveServlet(), "GET", "rpMode", "1", "startDate", today, "stopDate", today, "Grouping", "4");
        // The demand curve shows the 7 used.
        assertTrue(curve.contains("7.00"), curve);
        String rid = value("select `RID` from `stocks_rawm` where `ID`=" + flour);
        String compared = render(new RawMaterialDemandCompare(), "GET", "rpMode", "1", "RawMaterialID", rid, "startDate", today, "stopDate", today, "Grouping", "4");
        // A whole-number total shows without decimals.
        assertTrue(compared.contains("<th>Flour</th>") && compared.contains("<td>7</td>"), compared);
        // A second usage of 0.5 brings the total to 7.5, which the compare table shows with its
        // fraction.
        render(new RawMaterialUsageServlet(), "POST", "rpMode", "4", "BatchRefNo", "U-10", "DateTime", today, "ItemsData", flour + "\n1\n0.5\nx");
        compared = render(new RawMaterialDemandCompare(), "GET", "rpMode", "1", "RawMaterialID", rid, "startDate", today, "stopDate", today, "Grouping", "4");
        assertTrue(compared.contains("<td>7.5</td>"), compared);

        String priced = render(new RawMaterialStockPriceEdit(), "POST", "rpMode", "4", "SUID", flour, "NewPrice", "3");
        // The confirmation prints the new price as a double, 3.0.
        assertTrue(priced.contains("changed to :3.0"), priced);
        assertEquals("3", value("select `UnitCostPrice`+0 from `stocks_rawm` where `ID`=" + flour));
        String salt = material("Salt", "5");
        // Salt's price is read before the next edit so the assertion can show it unchanged.
        String saltPrice = value("select `UnitCostPrice`+0 from `stocks_rawm` where `ID`=" + salt);
        // With saveoption 1 and MaterialID set to salt's material, only flour's price becomes 4;
        // salt keeps its own.
        render(new RawMaterialStockPriceEdit(), "POST", "rpMode", "4", "SUID", flour, "NewPrice", "4", "saveoption", "1",
                "MaterialID", value("select `RID` from `stocks_rawm` where `ID`=" + salt));
        assertEquals("4|" + saltPrice, value("select `UnitCostPrice`+0 from `stocks_rawm` where `ID`=" + flour) + "|"
                + value("select `UnitCostPrice`+0 from `stocks_rawm` where `ID`=" + salt));
    }

    @Test
    void productionRequirementsAreSavedCopiedAndUsed() {
        start();
        db.executeUpdate("delete from `prodrequirements`");
        db.executeUpdate("delete from `products`");
        // Fixed IDs because ItemsData below names materials and products by ID.
        db.executeUpdate("insert into `rawmaterials` (`ID`,`Name`,`Measure`,`Price`) values (1,'Flour','KG',2),(2,'Sugar','KG',4)");
        db.executeUpdate("insert into `products` (`ID`,`Name`,`Measure`,`Price`) values (1,'Bread','PCS',5),(2,'Cake','PCS',9)");
        // ItemsData: id, type (2 a raw material) and quantity per item
        String none = render(new ProductRequirementCreateServlet(), "POST", "rpMode", "4", "ProductID", "1", "BaseQty", "0", "ItemsData", "1\n2\n4");
        // ItemsData holds three lines per item: ID, type and quantity. A BaseQty of 0 is refused.
        assertTrue(none.contains("Base Quantity not Provided"), none);
        // Product 1: per 10 units, 4 of material 1 (flour) and 1 of material 2 (sugar).
        String saved = render(new ProductRequirementCreateServlet(), "POST", "rpMode", "4", "ProductID", "1", "BaseQty", "10",
                "ItemsData", "1\n2\n4\n2\n2\n1");
        assertTrue(saved.contains("registered"), saved);
        // Copies product 1's requirement to product 2.
        render(new ProdReqCopyServlet(), "POST", "rpMode", "4", "ProductID", "1", "ProductIDs", "2");
        // Both products now hold base 10, RIDs 1,2 and quantities stored as 4.0,1.0.
        assertEquals("1|10|1,2|4.0,1.0,2|10|1,2|4.0,1.0",
                value("select group_concat(concat_ws('|',`ProductID`,`BaseQty`+0,`RIDs`,`RQtys`) order by `ProductID`) from `prodrequirements`"));

        assertTrue(render(new ProdReqViewServlet(), "GET", "rpMode", "1").contains("Cake"));
        String costed = render(new ProdReqViewAllServlet(), "GET", "rpMode", "1", "ProductID", "1");
        // 4 kg flour at $2 plus 1 kg sugar at $4: 8 + 4 = $12.
        assertTrue(costed.contains("Total cost of Items needed: &#36;12.00"), costed);
        // 20 of a product whose 10 need 4 kg flour and 1 kg sugar
        String use = render(new ProductionRequirementUse(), "POST", "rpMode", "4", "ProductID", "1", "Qty", "20").replaceAll(">\\s+<", "><");
        // 20 units is twice the base of 10, so 8 kg flour at $2 is $16. Whitespace between tags
        // was removed so the cells compare as one string.
        assertTrue(use.contains("<td>Flour</td><td></td><td>8.00  KG</td><td>&#36;16.00</td>"), use);
        String bulk = render(new ProductionRequirementBulkUse(), "GET", "rpMode", "1", "ProductIDs", "1,2", "Qty", "20").replaceAll(">\\s+<", "><");
        // 20 each of both products needs 2 + 2 = 4 kg sugar, $16 at $4.
        assertTrue(bulk.contains("<td>Sugar</td><td></td><td>4 KG</td><td>&#36;16.00</td>"), bulk);
    }

    @Test
    void bulkTransferWaitsForTheReceiver() {
        start();
        String flour = material("Flour", "2");
        adjust(flour, "0", "10");
        // Transfer approval is switched on and the user logs in again, so the posts below run with
        // it.
        db.executeUpdate("update `companypref` set `StockTransferApproval`=1");
        login(MODULES);
        // ItemsData: stock id, unit multiplier, quantity per row
        String same = render(new RawMStockTransferBulkServlet(), "POST", "rpMode", "4", "WareHouseID", "1", "DestWareHouseID", "1",
                "ItemsData", flour + "\n1\n4", "DateTransfered", today());
        // Source and destination both warehouse 1 is refused.
        assertTrue(same.contains("are the same"), same);
        String sent = render(new RawMStockTransferBulkServlet(), "POST", "rpMode", "4", "WareHouseID", "1", "DestWareHouseID", "2",
                "ItemsData", flour + "\n1\n4", "DateTransfered", today(), "ShouldApprove", "1", "ReceiverID", "1");
        // ShouldApprove 1 sends the transfer to receiver user 1; ItemsData is stock id, multiplier
        // and quantity, here 1 x 4.
        assertTrue(sent.contains("registered"), sent);
        String transfer = value("select `ID` from `stocktransfer_rawm`");
        // DSID is the destination stock row, the Annex's.
        String annex = value("select `DSID` from `stocktransfer_rawm`");
        // Until received nothing moves: flour 10, Annex 0, Recieved 0.
        assertEquals("10|0|0", units(flour) + "|" + units(annex) + "|" + value("select `Recieved` from `stocktransfer_rawm`"));

        // Type 1 on the transfer receives it: flour 10 - 4 = 6, Annex 4, Recieved 1.
        render(new StockTransferBatchUpdateServlet(), "POST", "rpMode", "4", "STransferIDS", transfer, "Type", "1", "Comment", "ok");
        assertEquals("6|4|1", units(flour) + "|" + units(annex) + "|" + value("select `Recieved` from `stocktransfer_rawm`"));
        String printed = render(new StockTransferPrintServlet(), "GET", "rpMode", "1", "ID", transfer);
        assertTrue(printed.contains("Annex") && printed.contains("4 KG"), printed);
        // a transfer not yet received moved nothing, so it is deleted although the Annex holds less than it
        render(new RawMStockTransferBulkServlet(), "POST", "rpMode", "4", "WareHouseID", "1", "DestWareHouseID", "2",
                "ItemsData", flour + "\n1\n5", "DateTransfered", today(), "ShouldApprove", "1", "ReceiverID", "1");
        // The 5-unit transfer is the only one not received.
        String pending = value("select `ID` from `stocktransfer_rawm` where `Recieved`=0");
        String deleted = render(new app.stock.RawMaterialStockTransferDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", pending);
        // Flour and Annex are unchanged, and only the received transfer remains.
        assertEquals("6|4|1", units(flour) + "|" + units(annex) + "|" + value("select count(*) from `stocktransfer_rawm`"), deleted);
    }

    @Test
    void intakeIsRegisteredEditedReturnedAndCancelled() {
        // Set before start() logs in, so supplier journals stay revertible for a day.
        db.executeUpdate("update `companypref` set `JournalRevertionLimit`=1");
        // the base currency (0) counts as none on these pages, so the intake is in a second one
        start();
        db.executeUpdate("insert into `rawmaterials` (`ID`,`Name`,`Measure`,`Price`) values (1,'Flour','KG',2),(2,'Sugar','KG',4)");
        // 109 is added so the intake may write supplier journals.
        login(concat(MODULES, "109"));
        // ItemsData: material id, unit multiplier, quantity, unit cost, other cost, -, notes per item
        String items = "1\n1\n10\n2\n0\n-\nfirst\n2\n1\n5\n4\n0\n-\nO'Brien's second";
        // Posted twice to check the duplicate reference. ItemsData brings in flour 1 x 10 at 2 and
        // sugar 1 x 5 at 4.
        String[] batch = {"rpMode", "4", "SupplierID", "1", "WareHouseID", "1", "DatePurchased", today(), "Currency", "0", "ToGCRate0", "1",
                "BatchRefNo", "INV-7", "SupplierAmount", "0", "ItemsData", items};
        String registered = render(new StockIntakeRegServlet(), "POST", batch);
        assertTrue(registered.contains("Registered Raw Material Stock Intake with Batch/Ref No:INV-7"), registered);
        // The note with apostrophes is stored as typed.
        assertEquals("O'Brien's second", value("select `Notes` from `stockintakes_rawm` where `RawMaterialID`=2"));
        String again = render(new StockIntakeRegServlet(), "POST", batch);
        // Reusing INV-7 is refused.
        assertTrue(again.contains("has been used before"), again);
        String flour = value("select `ID` from `stocks_rawm` where `RID`=1");
        String sugar = value("select `ID` from `stocks_rawm` where `RID`=2");
        String b = value("select `ID_` from `stockintakes_rawm_b`");
        // 10 flour, 5 sugar, a purchase of 10 x 2 + 5 x 4 = 40, and one supplier journal linked
        // from the batch.
        assertEquals("10|5|40|1", units(flour) + "|" + units(sugar) + "|" + value("select `PurchaseAmount`+0 from `stockintakes_rawm_b`")
                + "|" + value("select count(*) from `supp_journals` where `ID`=(select `JournalID` from `stockintakes_rawm_b`)"));

        String curve = render(new StockIntakeCurveServlet(), "GET", "rpMode", "1", "startDate", today(), "stopDate", today(), "Grouping", "4");
        // The intake curve shows 10 + 5 = 15 units.
        assertTrue(curve.contains("15.00"), curve);
        assertTrue(render(new StockIntakeViewBatchServlet(), "GET", "rpMode", "1").contains("INV-7"));
        String listed = render(new StockIntakeViewServlet(), "GET", "rpMode", "1", "BatchID", b);
        assertTrue(listed.contains("Flour") && listed.contains("Sugar"), listed);
        String printed = render(new RawMStockIntakePrinter(), "GET", "rpMode", "1", "BatchID", b);
        assertTrue(printed.contains("Anonymous") && printed.contains("INV-7"), printed);
        // BatchRefNo, RawMaterial, WareHouse
        String queried = query(new RawMaterialStockIntakeView(), 1, 9, 14);
        // Fields 1, 9 and 14 of the intake query page.
        assertTrue(queried.contains("INV-7") && queried.contains("Sugar") && queried.contains("Main Store"), queried);
        String confirm = render(new StockIntakeDeleteServlet(), "GET", "ID", value("select `ID` from `stockintakes_rawm` where `RawMaterialID`=2"));
        // The delete confirmation lists the sugar item with its note.
        assertTrue(confirm.contains("Sugar") && confirm.contains("second"), confirm);
        String returnForm = render(new RawMStockIntakeReturnOutward(), "GET", "ID", flour);
        // The return form is opened on the flour stock row and holds a NewQty field.
        assertTrue(returnForm.contains("Flour") && returnForm.contains("NewQty"), returnForm);

        String flourItem = value("select `ID` from `stockintakes_rawm` where `RawMaterialID`=1");
        String noQty = render(new RawMStockIntakeEdit(), "POST", "rpMode", "4", "ID", flourItem, "Qty", "0", "UnitCostPrice", "2", "Currency", "0", "ToGCRate0", "1");
        // A quantity of 0 is refused.
        assertTrue(noQty.contains("Either Qty Purchased or Unit Cost Price not provided"), noQty);
        // Editing the flour item to 1500 sets flour stock to 1500.
        render(new RawMStockIntakeEdit(), "POST", "rpMode", "4", "ID", flourItem, "Qty", "1500", "UnitCostPrice", "2", "Currency", "0", "ToGCRate0", "1",
                "SupplierID", "1", "DatePurchased", today());
        assertEquals("1500", units(flour));
        // the batch edited is the record's own, also when the form's BatchID is missing
        String past = value("select UTC_DATE() - interval 3 day");
        // No BatchID is posted; the new date still lands on the item's own batch.
        render(new RawMStockIntakeEdit(), "POST", "rpMode", "4", "ID", flourItem, "Qty", "1500", "UnitCostPrice", "2", "Currency", "0", "ToGCRate0", "1",
                "SupplierID", "1", "DatePurchased", past);
        assertEquals(past, value("select `DatePurchased` from `stockintakes_rawm_b`"));
        // the batch edit cancels the batch and registers it again with the new items, the quantity posted as the form fills it
        String form = render(new StockIntakeEditBatchServlet(), "GET", "BatchID", b);
        // The batch edit form fills quantities with a grouping separator and two decimals.
        assertTrue(form.contains("value=\"1,500.00\""), form);
        String[] edit = {"rpMode", "4", "BatchID", b, "BatchRefNo", "INV-7", "SupplierID", "1", "WareHouseID", "", "DatePurchased", today(),
                "Currency", "0", "ToGCRate0", "1", "SupplierAmount", "0", "ItemsData", items.replace("\n10\n2\n", "\n1,500.00\n1.3\n")};
        String noWarehouse = render(new StockIntakeEditBatchServlet(), "POST", edit);
        assertTrue(noWarehouse.contains("WareHouse not Selected"), noWarehouse);
        // Index 9 is the value of WareHouseID.
        edit[9] = "1";
        String edited = render(new StockIntakeEditBatchServlet(), "POST", edit);
        assertTrue(edited.contains("Edited Raw Material Stock Intake"), edited);
        // The sugar note survives the cancel and the new registration.
        assertEquals("O'Brien's second", value("select `Notes` from `stockintakes_rawm` where `RawMaterialID`=2"));
        // The purchase becomes 1500 x 1.3 + 5 x 4 = 1950 + 20 = 1970, with stock 1500 and 5.
        assertEquals("1500|5|1970", units(flour) + "|" + units(sugar) + "|" + value("select `PurchaseAmount`+0 from `stockintakes_rawm_b`"));

        // Returning 3 flour: 1500 - 3 = 1497.
        String returned = render(new RawMStockIntakeReturnOutward(), "POST", "rpMode", "4", "revert", "1", "ID", flour, "NewQty", "3", "Notes", "wet");
        assertTrue(returned.contains("Registered"), returned);
        assertEquals("1497", units(flour));
        assertTrue(render(new StockReturnOutwardView(), "GET", "rpMode", "1").contains("Anonymous"));
        // Deleting the return puts the 3 back: 1500, with no return rows left.
        render(new RawMStockReturnDelServlet(), "POST", "rpMode", "4", "revert", "1", "ID", value("select `ID` from `stocks_rawm_returned`"));
        assertEquals("1500|0", units(flour) + "|" + value("select count(*) from `stocks_rawm_returned`"));

        // Deleting the sugar item takes its 5 out of stock and leaves the flour item.
        render(new StockIntakeDeleteServlet(), "POST", "rpMode", "4", "revert", "1", "ID", value("select `ID` from `stockintakes_rawm` where `RawMaterialID`=2"));
        assertEquals("0|1", units(sugar) + "|" + value("select count(*) from `stockintakes_rawm`"));
        // a supplier journal past its revertion limit keeps the whole batch
        db.executeUpdate("update `companypref` set `JournalRevertionLimit`=0");
        // With the limit at 0 the batch's supplier journal can no longer be reverted.
        login(concat(MODULES, "109"));
        String kept = render(new RawMStockIntakeBatchCancel(), "POST", "rpMode", "4", "revert", "1", "BatchID", value("select `ID_` from `stockintakes_rawm_b`"));
        db.rollbackSafely("the request's connection closes uncommitted");
        // After the rollback, the batch and its journal are both still there.
        assertEquals("1|1", value("select count(*) from `stockintakes_rawm_b`") + "|"
                + value("select count(*) from `supp_journals` where `ID`=(select `JournalID` from `stockintakes_rawm_b`)"), kept);
        db.executeUpdate("update `companypref` set `JournalRevertionLimit`=1");
        login(concat(MODULES, "109"));
        // With the limit back at 1 the cancel goes through: flour 0, no intake items and no
        // batches.
        String cancelled = render(new RawMStockIntakeBatchCancel(), "POST", "rpMode", "4", "revert", "1", "BatchID", value("select `ID_` from `stockintakes_rawm_b`"));
        assertTrue(cancelled.contains("Deleted"), cancelled);
        assertEquals("0|0|0", units(flour) + "|" + value("select count(*) from `stockintakes_rawm`") + "|" + value("select count(*) from `stockintakes_rawm_b`"));
    }

    @Test
    void aReturnOutwardRefusedForWantOfTheJournalRightLeavesTheStock() {
        start(); // MODULES hold 165 but not 109: no supplier journals
        String flour = material("Flour", "2");
        // The stock row is given 10 units and supplier 1 directly, without an intake.
        db.executeUpdate("update `stocks_rawm` set `UnitsInStock`=10,`SupplierID`=1 where `ID`=" + flour);
        String refused = render(new RawMStockIntakeReturnOutward(), "POST", "rpMode", "4", "revert", "1", "ID", flour, "NewQty", "3", "Notes", "wet");
        assertTrue(refused.contains("You need to have the privilege"), refused);
        // Without module 109 the return is refused, stock stays 10 and no return row is written.
        assertEquals("10|0", units(flour) + "|" + value("select count(*) from `stocks_rawm_returned`"), refused);
    }

    @Test
    void aReturnOutwardKeepsItsNotesAsTyped() {
        start();
        login(concat(MODULES, "109"));
        String flour = material("Flour", "2");
        db.executeUpdate("update `stocks_rawm` set `UnitsInStock`=10,`SupplierID`=1 where `ID`=" + flour);
        String page = render(new RawMStockIntakeReturnOutward(), "POST", "rpMode", "4", "revert", "1", "ID", flour, "NewQty", "3", "Notes", "Driver's note");
        // 10 - 3 = 7, and the apostrophe in the remark is kept as typed.
        assertEquals("7|Driver's note", units(flour) + "|" + value("select `Remarks` from `stocks_rawm_returned`"), page);
    }

    /**
     * Returns a new array of a followed by b, used to append parameters or module numbers.
     */
    private static String[] concat(String[] a, String... b) {
        return java.util.stream.Stream.concat(java.util.Arrays.stream(a), java.util.Arrays.stream(b)).toArray(String[]::new);
    }
}
