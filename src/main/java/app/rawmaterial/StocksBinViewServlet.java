package app.rawmaterial;

import java.util.Map;

import app.stock.StockBinViewServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;

/**
 * Raw-material stocks in the bin (damaged stock): app.stock.StockBinViewServlet over the raw-material
 * bins query (stocks_rawm_bin), with the material's name and id also under the Product and PID
 * columns that page reads, and its product filter (PID) passed on as the material filter (RID).
 */
@WebServlet(name = "RawM_StocksBinView", urlPatterns = {"/RawM_StocksBinView", "/RawM_StocksBinView.jsp"})
public class StocksBinViewServlet extends StockBinViewServlet {

    @Override
    protected String binQuery(Map<String, String> args) {
        if (args.containsKey("PID")) {
            // The shared bin query filters materials by RID, so the page's PID filter is copied
            // into the same map the caller passed in.
            args.put("RID", args.get("PID"));
        }
        // The material columns are aliased to Product and PID so the inherited page reads them
        // without change.
        return " `rawmaterials`.`Name` as `Product`,`stocks_rawm`.`RID` as `PID`," + DefaultReport.buildStockBinQuery(args);
    }

    @Override
    public String getServletInfo() {
        return "RawM_StocksBinView";
    }
}
