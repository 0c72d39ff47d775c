package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SalesJournalTest extends SalesData {

    @Test
    void journalIsWrittenAndPrinted() {
        seed();
        // Earlier journals of customer 7 are removed so the lookup of the new ID matches only the
        // row written here.
        db.executeUpdate("delete from `journals` where `CustomerID`=7");
        login("18", "84");
        String page = render(new SalesJournalWriteServlet(), "POST", "rpMode", "4", "CustomerID", "7", "Amount", "75", "Type", "1", "Currency", "0", "Remarks", "");
        assertTrue(page.contains("Remarks not provided"), page);
        // The refused post stored nothing.
        assertNull(value("select `ID` from `journals` where `CustomerID`=7"));
        page = render(new SalesJournalWriteServlet(), "POST", "rpMode", "4", "CustomerID", "7", "Amount", "75", "Type", "1", "Currency", "0", "Remarks", "returned crates");
        assertTrue(page.contains("Credit Note with ID:"), page);
        // The amount and remarks pin the row to the second post.
        String id = value("select `ID` from `journals` where `CustomerID`=7 and `Amount`=75 and `Remarks`='returned crates'");
        assertNotNull(id);
        String print = render(new SalesJournalPrinter(), "GET", "ID", id).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        // The printer spells 75 as words, and currency 0 is printed with the dollar entity.
        assertTrue(print.contains("Remarks: returned crates Date: ") && print.contains("Amount: &#36; 75.00 Amount In Words: Seventy-Five Dollars"), print);
    }
}
