package app.stock;

import app.PageHarness;
import app.category.CategoryCreateServlet;
import app.category.CategoryViewServlet;
import app.product.ProductCreateServlet;
import app.warehouse.WareHouseViewServlet;
import app.warehouse.WarehouseCreateServlet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StockJobsTest extends PageHarness {

    @BeforeEach
    void emptyStock() {
        for (String t : new String[]{"products", "products_cust", "stocks", "stocks_adj", "stocks_bin", "stocktransfer", "categories",
                "class", "warehouses", "stock_used", "stock_used_b"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("insert into `categories` set `CategoryID`=1,`Name`='General'");
        db.executeUpdate("insert into `class` set `ClassID`=1,`Name`='General'");
        db.executeUpdate("replace into `suppliers` set `ID`=1,`CompanyName`='Acme Supplies'");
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
        db.executeUpdate("delete from `categories`");
        login("207", "208");
        render(new CategoryCreateServlet(), "POST", "rpMode", "4", "Name", "Drinks");
        render(new CategoryCreateServlet(), "POST", "rpMode", "4", "Name", "Snacks");
        String failed = render(new CategoryCreateServlet(), "POST", "rpMode", "4", "Name", "");
        assertTrue(failed.contains("Name  not provided"), failed);
        assertEquals("2", value("select count(*) from `categories`"));
        String page = render(new CategoryViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("Drinks") && page.contains("Snacks"), page);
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
}
