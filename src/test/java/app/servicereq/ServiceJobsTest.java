/*
 * Exercises the service catalogue servlets against a live database through the shared page
 * harness: creating, listing, editing and picking services, recording the materials and products a
 * service uses, and changing prices in bulk, by variation, per customer and for wholesale. Each
 * test logs in with a set of module rights, posts form fields through render and then reads the
 * stored rows back with value. The before-each step empties the service tables and the after-each
 * step switches the company price preferences back off. Tests that need a preference set it in
 * companypref before logging in.
 */
package app.servicereq;

import static org.junit.jupiter.api.Assertions.*;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ServiceJobsTest extends PageHarness {
    /**
     * Leaves only the rows the schema ships with, so ID and count assertions start from a known
     * state in every test.
     */
    @BeforeEach
    void emptyTables() {
        for (String t : new String[] {"services_price_loc", "servicerequirements", "servicerequirementsprod"}) {
            // The condition "where 1" matches every row, so each of these tables is emptied
            // completely.
            db.executeUpdate("delete from `" + t + "` where 1");
        }
        // service 0 and category 1 ship with the schema
        db.executeUpdate("delete from `services` where `ID`>0");
        // Keeps the `__ID` 0 row of the customised table, which pairs with the shipped service 0.
        db.executeUpdate("delete from `services_cust` where `__ID`>0");
    }

    @AfterEach
    void restoreSettings() {
        // Each test that turns one of these four preferences on would otherwise leave it on for
        // the tests after it.
        db.executeUpdate("update `companypref` set `AllowSellingPriceVariation`=0,`AllowWholeSalePriceSwitching`=0,`AllowRCustomerPrice`=0,`UseProductsAttributes`=0");
    }

    @Test
    void servicesAreCreatedListedAndEdited() {
        login("1", "2");
        render(new ServiceCreateServlet(), "POST", "rpMode", "4", "Name", "Haircut", "Description", "Wash and cut, it's quick", "Price", "2500", "Barcode", "hc01");
        render(new ServiceCreateServlet(), "POST", "rpMode", "4", "Name", "Shave", "Price", "800");
        // The barcode is posted as "hc01" and stored as "HC01", so the create step upper-cases it.
        assertEquals("HC01", value("select `Barcode` from `services` where `Name`='Haircut'"));
        // A service posted without a Barcode field is stored with an empty string.
        assertEquals("", value("select `Barcode` from `services` where `Name`='Shave'"));
        // The apostrophe in the description is stored as typed.
        assertEquals("Wash and cut, it's quick", value("select `Description` from `services` where `Name`='Haircut'"));
        // Each successful create adds one row to services_cust, so two creates give a count of 2.
        assertEquals("2", value("select count(*) from `services_cust` where `__ID`>0"));
        // A blank name is refused and the page carries the message.
        String page = render(new ServiceCreateServlet(), "POST", "rpMode", "4", "Name", "", "Price", "100");
        assertTrue(page.contains("name not provided"), page);
        render(new ServiceCreateServlet(), "POST", "rpMode", "4", "Name", "Shave", "Price", "900");
        // A second "Shave" is not inserted, so the count stays at 1 after the repeat create.
        assertEquals("1", value("select count(*) from `services` where `Name`='Shave'"));

        page = render(new AdminServViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("Haircut") && page.contains("Shave"), page);
        String id = value("select `ID` from `services` where `Name`='Shave'");
        render(new ServiceEditServlet(), "POST", "rpMode", "4", "ID", id, "Name", "Hot shave", "Price", "1000", "Status", "1");
        assertEquals("Hot shave", value("select `Name` from `services` where `ID`=" + id));
        assertEquals("1000", value("select round(`Price`) from `services` where `ID`=" + id));
        // An edit that posts no Barcode leaves the column empty.
        assertEquals("", value("select `Barcode` from `services` where `ID`=" + id));
        db.executeUpdate("update `services` set `Description`='Shave & towel' where `ID`=" + id);
        // The description is written straight to the table; the picker's XML shows the ampersand
        // encoded as a numeric entity.
        assertTrue(render(new ServicePickerServlet(), "GET", "rpMode", "2").contains("Description=\"Shave &#38; towel\""));
    }

    @Test
    void serviceFormPostsTheImagesTheSaveReads() {
        // With product attributes on, the create form carries the image fields Image1 to Image4.
        db.executeUpdate("update `companypref` set `UseProductsAttributes`=1");
        login("1", "2");
        String form = render(new ServiceCreateServlet(), "GET");
        assertTrue(form.contains("name=\"Image1\"") && form.contains("name=\"Image4\""), form);
    }

    @Test
    void requirementsRecordTheMaterialsAServiceUses() {
        login("236", "263", "264");
        db.executeUpdate("insert into `services` set `ID`=7,`Name`='Manicure',`Price`=1500");
        // ItemsData pairs a material ID with its quantity, so "5\n2\n6\n3" yields the IDs 5 and 6,
        // joined as "5,6".
        String page0 = render(new ServiceReqCreateServlet(), "POST", "rpMode", "4", "ServiceID", "7", "BaseQty", "1", "ItemsData", "5\n2\n6\n3");
        assertEquals("5,6", value("select `RIDs` from `servicerequirements` where `ServiceID`=7"), page0);
        // A base quantity of 0 is refused and no second requirement row is written.
        String page = render(new ServiceReqCreateServlet(), "POST", "rpMode", "4", "ServiceID", "7", "BaseQty", "0", "ItemsData", "5\n2");
        assertTrue(page.contains("Base Quantity not Provided"), page);
        assertEquals("1", value("select count(*) from `servicerequirements`"));
        assertTrue(render(new ServiceReqView(), "GET", "rpMode", "1").contains("Manicure"));
        // The product requirements use the same ItemsData layout and store the product IDs in
        // `PIDs`.
        render(new ServiceReqProdCreateServlet(), "POST", "rpMode", "4", "ServiceID", "7", "BaseQty", "1", "ItemsData", "5\n2\n6\n3");
        assertEquals("5,6", value("select `PIDs` from `servicerequirementsprod` where `ServiceID`=7"));
        db.executeUpdate("update `services` set `Name`='Hand & nail care' where `ID`=7");
        // Both requirement views encode the ampersand of the service name as &amp; in their XML.
        assertTrue(render(new ServiceReqView(), "GET", "rpMode", "2").contains("Name=\"Hand &amp; nail care\""));
        assertTrue(render(new ServiceReqProdView(), "GET", "rpMode", "2").contains("Name=\"Hand &amp; nail care\""));
    }

    @Test
    void pricesChangeInBulkAndByVariationOnlyWhereAllowed() {
        login("1", "2");
        db.executeUpdate("insert into `services` set `ID`=7,`Name`='Manicure',`Price`=1000");
        db.executeUpdate("insert into `services` set `ID`=8,`Name`='Pedicure',`Price`=2000");
        render(new BulkPriceEditServlet(), "POST", "rpMode", "4", "PercentAction", "1", "Percent", "10");
        // Action 1 with 10 raises each price by 10 percent: 1000 becomes 1100 and 2000 becomes
        // 2200.
        assertEquals("1100,2200", value("select group_concat(round(`Price`) order by `ID`) from `services` where `ID`>0"));
        render(new BulkPriceEditServlet(), "POST", "rpMode", "4", "PercentAction", "4", "Percent", "100");
        // Action 4 with 100 lowers each price by a flat 100, so 1100 becomes 1000 and 2200 becomes
        // 2100.
        assertEquals("1000,2100", value("select group_concat(round(`Price`) order by `ID`) from `services` where `ID`>0"));
        // A percent of 0 is refused with a "not specified" message.
        assertTrue(render(new BulkPriceEditServlet(), "POST", "rpMode", "4", "PercentAction", "1", "Percent", "0").contains("not specified"));

        render(new AdminServicePriceVariationEditServlet(), "POST", "rpMode", "4", "ID", "7", "save2", "1", "PriceVariations", ",big:10%,small:-5");
        // With AllowSellingPriceVariation off, the save is ignored and the column stays empty.
        assertEquals("", value("select `PriceVariations` from `services` where `ID`=7"));
        db.executeUpdate("update `companypref` set `AllowSellingPriceVariation`=1,`AllowWholeSalePriceSwitching`=1,`AllowRCustomerPrice`=1");
        // Login is repeated after the preferences change, matching the other tests, which set them
        // before logging in.
        login("1", "2");
        render(new AdminServicePriceVariationEditServlet(), "POST", "rpMode", "4", "ID", "7", "save2", "1", "PriceVariations", ",big:10%,small:-5,norate");
        // The leading comma is dropped, and an entry with no rate such as "norate" is still
        // stored.
        assertEquals("big:10%,small:-5,norate", value("select `PriceVariations` from `services` where `ID`=7"));
        String form = render(new AdminServicePriceVariationEditServlet(), "GET", "ID", "7");
        // For the price of 1000, "big:10%" shows 1,100.00 and "small:-5" shows 995.00, and
        // "norate" gets no value field.
        assertTrue(form.contains("value=\"1,100.00\"") && form.contains("value=\"995.00\"") && !form.contains("value=\"norate\""), form);
        render(new AdminServicePriceCustomerEditServlet(), "POST", "rpMode", "4", "ID", "8", "save2", "1", "RCustomerPrice", "-5%");
        form = render(new AdminServicePriceCustomerEditServlet(), "GET", "ID", "8");
        assertTrue(form.contains("Pedicure") && form.contains("value=\"-5%\""), form);
        render(new ServicePriceWSaleEditServlet(), "POST", "rpMode", "4", "ID", "8", "save2", "1", "SDiscount", ",5:10,");
        // The commas at both ends are trimmed, leaving "5:10".
        assertEquals("5:10", value("select `SDiscount` from `services` where `ID`=8"));
    }

    @Test
    void wholeSaleRatesAreSavedOnlyWithTheFormToken() {
        db.executeUpdate("update `companypref` set `AllowWholeSalePriceSwitching`=1");
        login("1", "2");
        db.executeUpdate("insert into `services` set `ID`=8,`Name`='Pedicure',`Price`=2000");
        String form = render(new ServicePriceWSaleEditServlet(), "GET", "ID", "8");
        // The GET form carries the CSRF token name and value held by the harness's app context.
        assertTrue(form.contains(ac.csrfTokenName) && form.contains(ac.csrfTokenValue), form);
        MockHttpServletRequest forged = request("POST", "rpMode", "5", "ID", "8", "save2", "1", "SDiscount", ",5:10,");
        // Requests built by the harness carry the token, so it is removed here to make the post
        // lack it.
        forged.removeParameter(ac.csrfTokenName);
        String page = render(new ServicePriceWSaleEditServlet(), forged);
        // Without the token nothing is saved; the page is passed as the failure message.
        assertEquals("", value("select `SDiscount` from `services` where `ID`=8"), page);
        render(new ServicePriceWSaleEditServlet(), "POST", "rpMode", "5", "ID", "8", "save2", "1", "SDiscount", ",5:10,");
        assertEquals("5:10", value("select `SDiscount` from `services` where `ID`=8"));
    }

    @Test
    void wholeSaleRateFormShowsTheServiceNameAsTyped() {
        db.executeUpdate("update `companypref` set `AllowWholeSalePriceSwitching`=1");
        login("1", "2");
        db.executeUpdate("insert into `services` set `ID`=8,`Name`='Tom & Jerry <b>',`Price`=2000");
        String form = render(new ServicePriceWSaleEditServlet(), "GET", "ID", "8");
        // The name's markup characters are shown as text, not as tags.
        assertTrue(form.contains("Tom &amp; Jerry &lt;b&gt;"), form);
    }

    @Test
    void servicesListShowsPercentagePrices() {
        db.executeUpdate("update `companypref` set `AllowSellingPriceVariation`=1,`AllowWholeSalePriceSwitching`=1,`AllowRCustomerPrice`=1");
        login("1", "2");
        render(new ServiceCreateServlet(), "POST", "rpMode", "4", "Name", "Courier", "Price", "8000");
        render(new ServiceCreateServlet(), "POST", "rpMode", "4", "Name", "Wrap", "Price", "1000");
        String courier = value("select `ID` from `services` where `Name`='Courier'");
        String wrap = value("select `ID` from `services` where `Name`='Wrap'");
        render(new AdminServicePriceVariationEditServlet(), "POST", "rpMode", "4", "ID", courier, "save2", "1", "PriceVariations", ",express:20%,slow:-500");
        render(new AdminServicePriceVariationEditServlet(), "POST", "rpMode", "4", "ID", wrap, "save2", "1", "PriceVariations", ",large:5%");
        render(new AdminServicePriceVariationEditServlet(), "POST", "rpMode", "4", "ID", wrap, "PriceVariations", ",large:50%"); // no save2: not saved
        render(new AdminServicePriceCustomerEditServlet(), "POST", "rpMode", "4", "ID", courier, "save2", "1", "RCustomerPrice", "-5%");
        render(new AdminServicePriceCustomerEditServlet(), "POST", "rpMode", "4", "ID", wrap, "save2", "1", "RCustomerPrice", "100");
        render(new ServicePriceWSaleEditServlet(), "POST", "rpMode", "4", "ID", courier, "save2", "1", "SDiscount", ",5:10%,6:300,");
        String page = render(new AdminServViewServlet(), "GET", "rpMode", "1");
        // For Courier at 8000, a customer price of -5% shows 7,600.00; express:20% gives 9,600.00
        // and slow:-500 gives 7,500.00; wholesale 5:10% gives 7,200.00 and 6:300 gives 7,700.00.
        assertTrue(page.contains("&#36;7,600.00") && page.contains("express@9,600.00 slow@7,500.00") && page.contains("5@7,200.00 6@7,700.00"), page);
        // For Wrap at 1000, a customer price of 100 adds a flat 100 to give 1,100.00, and the
        // saved large:5% gives 1,050.00, not the unsaved 50%.
        assertTrue(page.contains("&#36;1,100.00") && page.contains("large@1,050.00"), page);
    }
}
