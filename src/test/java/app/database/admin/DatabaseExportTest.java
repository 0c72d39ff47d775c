package app.database.admin;

import app.PageHarness;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The database export renders every part's view pages into one zip of data files. */
class DatabaseExportTest extends PageHarness {

    @Test
    void exportZipsTheViewPagesAsData(@TempDir Path dir) throws Exception {
        // order lines whose product another test removed would stop the export at the order items page
        db.executeUpdate("delete from `porder_items`");
        login("36");
        // The export resolves its file paths under this per-test temporary directory.
        ac.webappPath = dir.toString();
        // the zip is streamed to the response; the harness captures each byte as one char
        String streamed = render(new OnlineDatabaseExportServlet(), "POST", "rpMode", "7", "rpMode_data", "3");
        byte[] zipped = new byte[streamed.length()];
        // Narrowing each char back to its low byte restores the original stream. Decoding it as
        // text would corrupt bytes above 127.
        for (int i = 0; i < zipped.length; i++) zipped[i] = (byte) streamed.charAt(i);
        List<String> names = new ArrayList<>();
        String customers = "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
                String text = new String(zip.readAllBytes());
                if (e.getName().equals("customer-view.json")) customers = text;
            }
        }
        // Each entry is the JSON of one view page, so more than 20 names means most pages were
        // exported.
        assertTrue(names.size() > 20, names.toString());
        assertTrue(names.contains("supplier-view.json") && names.contains("stock-view.json"), names.toString());
        assertTrue(customers.startsWith("{\"status\":\"1\""), customers);
        // count(*)>0 yields 1 if at least one export was logged.
        assertEquals("1", value("select count(*)>0 from `act_log` where `Event` like '%Exported%database%'"));
    }
}
