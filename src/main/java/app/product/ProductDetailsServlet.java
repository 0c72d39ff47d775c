/*
 * Renders a read-only HTML detail page for one product record. After the session and module access
 * checks, the default mode looks up the product by the "ID" request parameter through the shared
 * report select body. It then builds a table of the product's fields, an attributes section with
 * category and class pickers and images, and a custom-fields table. Modes 1 to 5 skip the lookup,
 * so the shared writer receives an empty body along with the mode. Product string values placed
 * directly into markup go through the local escaper.
 */
package app.product;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both the bare path and the ".jsp" path map to this one servlet.
 */
@WebServlet(name = "Prod_ViewDetails", urlPatterns = {"/Prod_ViewDetails", "/Prod_ViewDetails.jsp"})
public class ProductDetailsServlet extends BaseServlet {

    // The page is built into content and written once at the end. Every branch reaches the single
    // writeOutput call, so a missing product still yields the page frame with an empty body.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "94,95" , true);
        String scriptName = AppHelper.getScriptName(request);
        String ID = "";
        StringBuilder content = new StringBuilder();
        int mode = AppHelper.getIntParam(request, "rpMode");

        // Modes 1 to 5 leave content empty; any other value takes the detail path below.
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                //Depend on reporting
                break;
            default:
                ID = AppHelper.getRequestParam(request, "ID");
                Map<String, String> reportFilter = new HashMap<String, String>();
                reportFilter.put("ID", ID);
                // The query text is "SELECT " followed by the body DefaultReport builds from the
                // filter map. The ID reaches the SQL only through that builder.
                ResultSetWrapper rs = db.query(
                        "SELECT " + DefaultReport.productSelectBody(reportFilter));
                // When no row matches, the code breaks out with content still empty. refreshRows
                // is still called first, as it is on the normal exit path.
                if (!rs.next()) {
                    rs.refreshRows();
                    break;
                }


                // An int used as a flag: it is 1 only when access right 243 is held. It gates the
                // cost price and percent markup rows.
                int viewCostPrice = 0;
                if (settings.isAccessAllowed(243)) {
                    viewCostPrice = 1;
                }

                // Status and Taxable print as text from their byte values: 1 gives " Enabled " or
                // "YES ", and anything else gives "Disabled" or "NO". The Taxable row is always
                // emitted but gets class "hide" when TaxEnabled is 0. The cost rows add an empty
                // string unless viewCostPrice is 1.
                AppHelper.appendHtml(content, "<table class=\"table table-condensed table-striped\">"
                        + "<tr><td>" + settings.getProductLabel() + " ID: </td><td><span > " + escapeHtml(rs.getString("ID")) + "</span> &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<a href=\"Prod_Edit.jsp?_durl=1&ID=" + escapeHtml(rs.getString("ID")) + "\" title=\"" + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, settings.getProductLabel()) + " with ID:" + escapeHtml(rs.getString("ID")) + "\">" + AppHelper.translate(settings, "Edit") + "</a>"
                        + "</td></tr>"
                        + "<tr><td>" + settings.getProductLabel() + " Name:</td><td><span > " + escapeHtml(rs.getString("Name")) + "</span></td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Unit Of Measure") + ": </td><td><span > " + escapeHtml(rs.getString("Measure")) + "</span></td></tr>"
                        + "     <tr><td>" + AppHelper.translate(settings, "Barcode") + ": </td><td><span > " + escapeHtml(AppHelper.nullToEmpty(rs.getString("Barcode"))) + "</span></td></tr>"
                        + "     <tr><td>" + AppHelper.translate(settings, "Barcode Variations") + ": </td><td><span > " + escapeHtml(AppHelper.nullToEmpty(rs.getString("BarcodeVaried"))) + "</span></td></tr>"
                        + "     <tr><td>" + AppHelper.translate(settings, "Description") + ": </td><td><span > " + escapeHtml(AppHelper.nullToEmpty(rs.getString("Description"))) + "</span></td></tr>"
                        + "\t<tr><td>" + AppHelper.translate(settings, "ReOder Level") + ": </td><td><span > " + escapeHtml(rs.getString("ReOderLevel")) + "</span> </td></tr>"
                        + "    <tr><td>" + AppHelper.translate(settings, "Status") + ": </td><td><span > " + (rs.getByte("Status") == 1 ? " Enabled " : "Disabled") + "</span></td></tr>"
                        + "    <tr class=\"" + (settings.getSettingInt("TaxEnabled") == 0 ? "hide" : "") + "\"><td>" + AppHelper.translate(settings, "Taxable") + ": </td><td><span >  " + (rs.getByte("Taxable") == 1 ? "YES " : "NO") + "</span> </td></tr>"
                        + "\t<tr><td>" + AppHelper.translate(settings, "Default Selling Price") + ": </td><td>" + settings.getCurrencyHtmlEntity() + "<span > " + escapeHtml(rs.getString("Price")) + "</span></td></tr>" + (viewCostPrice == 1 ? "<tr><td>" + AppHelper.translate(settings, "Default Cost Price") + ": </td><td>" + settings.getCurrencyHtmlEntity() + "<span > " + escapeHtml(rs.getString("CPrice")) + "</span> </td></tr>"
                                + "<tr><td>" + AppHelper.translate(settings, "Percent Markup") + ": </td><td><span > " + escapeHtml(rs.getString("PMarkup")) + "%</span> </td></tr>" : ""));

                // NXgetNFree is read as "buy:free". For example, "10:2" with Measure "Box" renders
                // "Buy 10 Box get 2 Box FREE". An empty value shows "NONE".
                if (settings.getSettingInt("BuyNXqtyGetNFree") == 1) {
                    AppHelper.appendHtml(content, "<tr><td>" + AppHelper.translate(settings, "Free Quantity On Sales") + ": </td><td><span > " + (rs.getString("NXgetNFree").isEmpty()
                    ? "NONE" : "Buy " + escapeHtml(rs.getString("NXgetNFree").split(":")[0]) + " " + escapeHtml(rs.getString("Measure")) + " get " + escapeHtml(rs.getString("NXgetNFree").split(":")[1]) + " " + escapeHtml(rs.getString("Measure")) + " FREE") + "</span></td></tr>");
                }

                // The location row appears only for multi-office setups and uses the configured
                // location label.
                if (settings.isMultiOfficeLocation()) {
                    AppHelper.appendHtml(content, "<tr><td>" + settings.getOfficeLocationLabel() + " ID:</td><td><span>" + escapeHtml(rs.getString("LocationID")) + "</span></td></tr>");
                }
                // Closes the field table and opens the attributes heading and div. Both are always
                // emitted but styled display:none unless UseProductsAttributes is 1, so the
                // element id built from scriptName exists either way.
                AppHelper.appendHtml(content, "</table>  \n     \n<h5 style='" + (settings.getSettingInt("UseProductsAttributes") == 1 ? "" : "display:none") + "' class='underline'>" + AppHelper.translate(settings, "Other") + " " + settings.getProductLabel() + " " + AppHelper.translate(settings, "Attributes") + "</h5>"
                        + "<div id=\"" + scriptName + "productproperties\" style='" + (settings.getSettingInt("UseProductsAttributes") == 1 ? "" : "display:none") + "'>");

                // The pickers and images are filled in only when attributes are enabled; otherwise
                // the hidden div stays empty.
                if (settings.getSettingInt("UseProductsAttributes") == 1) {

                    AppHelper.appendCategoryPickerWithValue(content, settings, db, scriptName,
                            rs.getString("CategoryID"));
                    AppHelper.appendClassPickerWithValue(content, settings, db, scriptName,
                            rs.getString("ClassID"));
                    
                    // Each image is shown only when its column is not blank. File names are
                    // resolved under res/img/items/.
                    if (AppHelper.isNotBlank(rs.getString("ThumbImage"))) {
                         AppHelper.appendHtml(content, "<h3>Thumb Image</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + escapeHtml(rs.getString("ThumbImage")) + "\"  alt=\"\"  /> ");
                    }
                    
                    if (AppHelper.isNotBlank(rs.getString("Image1"))) {
                         AppHelper.appendHtml(content, "<h3>Image 1</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + escapeHtml(rs.getString("Image1")) + "\"  alt=\"\"  /> ");
                    }
                    if (AppHelper.isNotBlank(rs.getString("Image2"))) {
                         AppHelper.appendHtml(content, "<h3>Image 2</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + escapeHtml(rs.getString("Image2")) + "\"  alt=\"\"  /> ");
                    }
                    if (AppHelper.isNotBlank(rs.getString("Image3"))) {
                         AppHelper.appendHtml(content, "<h3>Image 3</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + escapeHtml(rs.getString("Image3")) + "\"  alt=\"\"  /> ");
                    }
                    
                    if (AppHelper.isNotBlank(rs.getString("Image4"))) {
                         AppHelper.appendHtml(content, "<h3>Image 4</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + escapeHtml(rs.getString("Image4")) + "\"  alt=\"\"  /> ");
                    }
                }

                // Closes the div opened above on both the enabled and disabled paths.
                AppHelper.appendHtml(content, "</div>");
                // Display Custom Fields
                AppHelper.appendHtml(content, "<h3 class=\"underline\">" + AppHelper.translate(settings, "Additional Information") + "</h3>"
                        + "     <table class=\"table table-condensed table-striped\" >");

                // Custom fields for "products" are rendered from the current row into the open
                // "Additional Information" table.
                AppHelper.renderCustomFieldsForTable("products", 3, rs,
                        request, content, settings, db);

                AppHelper.appendHtml(content, "     </table>        ");

                // Called after the last read from rs, matching the empty-result path.
                rs.refreshRows();
        }

        // The title is the product label plus translated "Details"; mode is passed through
        // unchanged.
        AppHelper.writeOutput(request, response, db, settings,
                settings.getProductLabel() + " " + AppHelper.translate(settings, "Details"), content, mode);

    }

    @Override
    public String getServletInfo() {
        // Returns "Prod_View", which differs from the servlet name "Prod_ViewDetails".
        return "Prod_View";
    }

    // Replaces &, <, >, double quote and single quote with entities, one character at a time, and
    // returns null for null input. For example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
    // Existing entities are escaped again, so "&amp;" becomes "&amp;amp;".
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Sized to the input length; the builder grows when entities lengthen the output.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
