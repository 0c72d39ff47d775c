/*
 * Shows and saves the edit form for one product row. renderPage checks the session and access to
 * module "94", then branches on the integer rpMode parameter. Modes 4 and 5 read the posted fields
 * and update `products`, and also `products_cust` when custom fields are present, then log the
 * change and set a header message. Modes 1 to 3 add nothing. Any other mode loads the row named by
 * the ID query parameter and writes the form; its hidden rpMode of 5 brings the submit back into
 * the save branch. Both paths write into one StringBuilder, which writeOutput sends at the end.
 */
package app.product;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both "/Prod_Edit" and "/Prod_Edit.jsp" reach this servlet; the name "Prod_Edit" matches what
 * getServletInfo returns.
 */
@WebServlet(name = "Prod_Edit", urlPatterns = {"/Prod_Edit", "/Prod_Edit.jsp"})
public class ProductEditServlet extends BaseServlet {

    // Builds the whole response for one request: the access checks run first, then one branch of
    // the switch fills sb, and writeOutput always runs last with the same rpMode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        // These checks run before any request parameter is read, so neither the save nor the form
        // branch is reached without them being called.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "94", true);

        // rpid prefixes every element id, CSS class and JavaScript function name written below
        // (e.g. rpid+"DCP", rpid+"onupdateCP_SP"), so the script and onchange handlers find the
        // right inputs.
        String rpid = AppHelper.getScriptName(request);

        String rpUrl = "";

        // Collects all output, either the save reply or the form markup, for writeOutput.
        StringBuilder sb = new StringBuilder();

        // Values 4 and 5 save, 1 to 3 render nothing, and every other value, including whatever
        // getIntParam returns for a missing parameter, renders the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            case 5:
                // SpecEmp is never reassigned, so the script in the header message calls
                // refreshPop with exactly 'productpicker'.
                String SpecEmp = "";

                try {
if (false) throw new SQLException();

                    // Runs before any field is read. An exception other than SQLException thrown
                    // from here or below lands in the second catch, whose message goes to the
                    // footer, and no update runs.
                    AppHelper.checkCsrfToken(request, db, settings);

                    String ID_ = AppHelper.getStringParam(request, "ID");
                    String Name_ = AppHelper.getStringParam(request, "Name");
                    // Description is the one text field read with getOptionalParam; if that
                    // returns null, sqlText stores the text "null".
                    String Description_ = AppHelper.getOptionalParam(request, "Description");
                    String Measure_ = AppHelper.getStringParam(request, "Measure");
                    String ReOderLevel_ = AppHelper.getStringParam(request, "ReOderLevel");

                    // Both prices are written with Java's default double text inside quotes, e.g.
                    // 12.5 becomes '12.5'.
                    double price_ = AppHelper.getDoubleParam(request, "Price");
                    double CPrice_ = AppHelper.getDoubleParam(request, "CPrice");
                    int PMarkup_ = AppHelper.getIntFieldParam(request, "PMarkup");
                    // An empty barcode becomes null and is saved as '' in the update; a non-empty
                    // one is stored uppercased, e.g. "ab12" becomes "AB12".
                    String Barcode_ = AppHelper.emptyToNull(AppHelper.getStringParam(request, "Barcode"));
                    if (Barcode_ != null) {
                        Barcode_ = Barcode_.toUpperCase();
                    }
                    String BarcodeVaried_ = AppHelper.getStringParam(request, "BarcodeVaried");

                    // The unit is stored uppercased, e.g. "pcs" is saved as "PCS"; the form shows
                    // it back in that form.
                    String Measure_UPPER = Measure_.toUpperCase();

                    // MeasureC holds up to three conversions as "qty_unit" pairs joined by commas,
                    // which the form branch splits back into its three rows.
                    String UOMC_ = "";//unit of measure conversions

                    int UOMQTY_1_ = AppHelper.getIntFieldParam(request, "UOMQTY_1");
                    String UOM_1_ = AppHelper.getStringParam(request, "UOM_1");

                    int UOMQTY_2_ = AppHelper.getIntFieldParam(request, "UOMQTY_2");
                    String UOM_2_ = AppHelper.getStringParam(request, "UOM_2");
                    int UOMQTY_3_ = AppHelper.getIntFieldParam(request, "UOMQTY_3");
                    String UOM_3_ = AppHelper.getStringParam(request, "UOM_3");

                    // A row is kept only with a positive quantity and a non-blank unit. Example:
                    // 12 PCS, row 2 with quantity 0, 10 BOX gives "12_PCS,10_BOX". If row 1 is
                    // skipped but row 2 is kept, the string starts with a comma, and when the form
                    // splits it slot 1 shows empty.
                    if (UOMQTY_1_ > 0 && AppHelper.isNotBlank(UOM_1_)) {

                        UOMC_ = UOMQTY_1_ + "_" + UOM_1_;

                    }
                    if (UOMQTY_2_ > 0 && AppHelper.isNotBlank(UOM_2_)) {

                        UOMC_ = UOMC_ + "," + UOMQTY_2_ + "_" + UOM_2_;

                    }
                    if (UOMQTY_3_ > 0 && AppHelper.isNotBlank(UOM_3_)) {

                        UOMC_ = UOMC_ + "," + UOMQTY_3_ + "_" + UOM_3_;

                    }
                    UOMC_ = AppHelper.trimTrailingChar(UOMC_, ',');
                    String LocationID_ = "";
                    // Location is only taken when multi-office locations are on; a blank result in
                    // either case is stored as "0".
                    if (settings.isMultiOfficeLocation()) {
                        LocationID_ = AppHelper.locationFilterValue(request, settings, db, "-1");
                    }
                    if (AppHelper.isBlank(LocationID_)) {
                        LocationID_ = "0";
                    }
                    // A missing Status parameter saves 0, while missing Taxable and
                    // PriceLevelReduceable keep 1. The form renders those two checkboxes only when
                    // their settings are on, so when no parameter is sent they are saved as 1.
                    String Status_ = "0";
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(request, "Status"))) {
                        Status_ = AppHelper.getStringParam(request, "Status");
                    }
                    String Taxable_ = "1";
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(request, "Taxable"))) {
                        Taxable_ = AppHelper.getStringParam(request, "Taxable");
                    }
                    String PriceLevelReduceable_ = "1";
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(request, "PriceLevelReduceable"))) {
                        PriceLevelReduceable_ = AppHelper.getStringParam(request, "PriceLevelReduceable");
                    }
                    String NXgetNfree = "";
                    // The value must look like "buy:get" with neither side empty or "0". Example:
                    // "3:1" is kept; ":", "0:2", "3:0", "3:", ":1" and "31" all become empty,
                    // which the update writes as NULL.
                    if (settings.getSettingInt("BuyNXqtyGetNFree") == 1) {
                        NXgetNfree = AppHelper.getStringParam(request, "NXgetNFree");
                        if (NXgetNfree.equals(":")) {
                            NXgetNfree = "";
                        }
                        if (NXgetNfree.startsWith("0:")) {
                            NXgetNfree = "";
                        }
                        if (NXgetNfree.endsWith(":0")) {
                            NXgetNfree = "";
                        }
                        if (NXgetNfree.endsWith(":")) {
                            NXgetNfree = "";
                        }
                        if (NXgetNfree.startsWith(":")) {
                            NXgetNfree = "";
                        }
                        if (!NXgetNfree.contains(":")) {
                            NXgetNfree = "";
                        }
                    }

                    // These defaults are never written: the attribute columns are only added to
                    // the update when UseProductsAttributes is 1, and otherwise they keep their
                    // stored values.
                    String ClassID = "1";
                    String CategoryID = "1";
                    String ThumbImage = "";
                    String Image1 = "";
                    String Image2 = "";
                    String Image3 = "";
                    String Image4 = "";

                    if (settings.getSettingInt("UseProductsAttributes") == 1) {

                        ClassID = AppHelper.getStringParam(request, "ClassID");
                        CategoryID = AppHelper.getStringParam(request, "CategoryID");
                        ThumbImage = AppHelper.getStringParam(request, "ThumbImage");
                        Image1 = AppHelper.getStringParam(request, "Image1");
                        Image2 = AppHelper.getStringParam(request, "Image2");
                        Image3 = AppHelper.getStringParam(request, "Image3");
                        Image4 = AppHelper.getStringParam(request, "Image4");

                    }

                    // A blank name, or a price that isEmptyObject rejects, throws before any SQL
                    // is built, so neither table is changed.
                    if (AppHelper.isBlank(Name_) || AppHelper.isEmptyObject(Double.valueOf(price_))) {
                        throw new ConnectionException("Either Products Name, OR Price   not provided");
                    }

                    // Text values go through sqlText inside single quotes, while Status, Taxable
                    // and PriceLevelReduceable go through sqlNumber, which throws on non-integer
                    // text such as "abc" before executeUpdate. NXgetNFree is set to NULL whenever
                    // the feature is off or the value was cleared, so saving with the setting off
                    // removes any stored offer.
                    String un = "update  `" + ("products") + "` set  "
                            + "`Status`=" + sqlNumber(Status_) + " "
                            + ",`Taxable`=" + sqlNumber(Taxable_) + " "
                            + ",`PriceLevelReduceable`=" + sqlNumber(PriceLevelReduceable_) + " "
                            + ",`Name`='" + sqlText(Name_) + "' "
                            + ",`Description`='" + sqlText(Description_) + "' "
                            + ",`Measure`='" + sqlText(Measure_UPPER) + "'  "
                            + ",`MeasureC`='" + sqlText(UOMC_) + "'  "
                            + ",`Price`='" + price_ + "' "
                            + ",`CPrice`='" + CPrice_ + "' "
                            + ",`PMarkup`='" + PMarkup_ + "' "
                            + ",`ReOderLevel`='" + sqlText(ReOderLevel_) + "' "
                            + (Barcode_ == null ? ",`Barcode`=''" : ",`Barcode`='" + sqlText(Barcode_) + "'")
                            + ",`BarcodeVaried`='" + sqlText(BarcodeVaried_) + "'"
                            + ",`LocationID`='" + sqlText(LocationID_) + "'"
                            + ((settings.getSettingInt("BuyNXqtyGetNFree") == 1 && !NXgetNfree.isEmpty()) ? ",`NXgetNFree`= '" + sqlText(NXgetNfree) + "' " : ",`NXgetNFree`= NULL ");

                    // The attribute columns are appended after the NXgetNFree clause and before
                    // the WHERE clause added next.
                    if (settings.getSettingInt("UseProductsAttributes") == 1) {

                        un += ",`ClassID`=" + sqlNumber(ClassID) + ""
                                + ",`CategoryID`=" + sqlNumber(CategoryID) + "";
                        un += ",`ThumbImage`='" + sqlText(ThumbImage) + "'";
                        un += ",`Image1`='" + sqlText(Image1) + "'";
                        un += ",`Image2`='" + sqlText(Image2) + "'";
                        un += ",`Image3`='" + sqlText(Image3) + "'";
                        un += ",`Image4`='" + sqlText(Image4) + "'";

                    }

                    // The ID also passes through sqlNumber, so " 42 " becomes 42 and a non-numeric
                    // ID throws before the update runs.
                    un += " where `ID`=" + sqlNumber(ID_);

                    // The products row is written first; the custom-field update, submission
                    // record, log entry and message follow only if this call did not throw.
                    db.executeUpdate(un);

                    String un2 = "update `products_cust`  set ";
                    // The clause is built from the posted custom fields for the "products" table
                    // and may also write into sb.
                    String customClause = AppHelper.buildCustomFieldClause("products", -2, null, request, sb, settings, db);
                    un2 += customClause;
                    un2 += " where `__ID`=" + sqlNumber(ID_);

                    // only update custom fields when there is something to set
                    if (!customClause.equalsIgnoreCase("")) {
                        db.executeUpdate(un2);
                    }

                    AppHelper.recordFormSubmission(request, db, settings);

                    // The log text combines translated words with the product label and the ID,
                    // e.g. "Updated Product with ID:42" when no translation changes the words.
                    AppHelper.logActivity(request, settings, db, AppHelper.translate(settings, "Updated") + " " + AppHelper.translate(settings, settings.getProductLabel()) + " " + AppHelper.translate(settings, "with") + " ID:" + ID_);

                    // The header carries the saved message, a link to Prod_ViewDetails.jsp for the
                    // same ID, and a script that refreshes the product picker.
                    settings.setHeaderBuffer(AppHelper.translate(settings, "Edited") + " " + settings.getProductLabel() + " " + AppHelper.translate(settings, "with") + " ID: " + ID_ + "  " + AppHelper.translate(settings, "Saved") + "<br/><a  href='" + ("Prod_ViewDetails.jsp?_durl=1&ID=" + ID_) + "' >"
                            + AppHelper.translate(settings, "View") + " " + settings.getProductLabel() + " " + AppHelper.translate(settings, "Details") + "</a>" + ("<script> pU.refreshPop('" + SpecEmp + "productpicker');</script>"));
                } catch (SQLException ex) {
                    // SQL errors are logged with the last query and the name "Prod_Edit"; this
                    // path sets no footer message.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());

                } catch (Exception ex) {
                    // Other failures, such as the missing name or price error or a
                    // NumberFormatException from sqlNumber, show only their message in the footer.
                    settings.setFooterBuffer(ex.getMessage());
                }
                // Runs after success and after either catch, so a reply is always appended in the
                // save modes.
                AppHelper.appendReply(sb, settings, null);
                break;

            // These modes leave sb empty; writeOutput below still runs for them.
            case 1:
            case 2:
            case 3:

                break;
            default:
                // The ID is passed only through the parameter map; how productsSelect turns it
                // into a filter is decided there.
                String ID_ = AppHelper.getQueryParam(request, "ID");

                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("ID", ID_);
                ResultSetWrapper m = db.query("SELECT " + DefaultReport.productsSelect(paramMap));

                // Only the first row is used; every getString and getInt call below reads from it.
                m.next();

                // The hidden rpMode of 5 sends the submitted form back into the save branch above.
                AppHelper.appendHiddenInputs(sb, settings, rpid, "rpMode", "5");

                AppHelper.appendFieldRow(sb, settings, "ID", m.getString("ID"), "ID", rpid + "_ID");

                // The checkbox starts checked only when the stored Status is exactly 1.
                AppHelper.appendCheckboxField(sb, settings, "Status", "1", "0", (m.getInt("Status") == 1), AppHelper.translate(settings, "Status")
                        + "(" + AppHelper.translate(settings, "enable") + "/" + AppHelper.translate(settings, "disable") + ")", null, new String[0]);
                AppHelper.appendTextFieldMaxLength(sb, settings, "Name", m.getString("Name"), AppHelper.translate(settings, "Name"), 150);
                // Changing the unit rewrites every span with class rpid+"UOM1", which sit in the
                // first conversion row and in both price labels.
                AppHelper.appendLabeledTextInputMaxLength(sb, settings, false, AppHelper.translate(settings, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", 5, "name", "Measure", "value", m.getString("Measure"), "onchange", "$('." + rpid + "UOM1').text(this.value)");

                // With no stored conversions, an "add More UOM" link is shown; clicking it reveals
                // the hidden conversions div and removes the link's paragraph.
                if (AppHelper.isBlank(m.getString("MeasureC"))) {
                    AppHelper.appendString(sb, "<p style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><a   onclick=\"$('#" + rpid + "moreuom').show();$(this).parent().remove();\" >" + AppHelper.translate(settings, "add More UOM") + "</a><p>");

                }
                // Example: "12_PCS,10_BOX" gives mc[0]="12_PCS" and mc[1]="10_BOX". An empty
                // MeasureC splits into one empty string, which the isEmpty checks below render as
                // blank fields.
                String mc[] = (m.getString("MeasureC").split(","));
                AppHelper.appendString(sb, "<div id=\"" + rpid + "moreuom\" style='" + (AppHelper.isBlank(m.getString("MeasureC")) ? "display:none" : "") + "'>");
                // Each row reads "qty previous-unit = 1 unit", e.g. "12 PCS = 1 CTN"; row 2's
                // label shows row 1's unit and row 3's shows row 2's, and each unit input's
                // onchange updates the next row's label.
                AppHelper.appendLabeledContent(sb, settings, "Unit of measure Conversions",
                        "<div class=\"form-group\"><input class=\"form-control2\"  value=\"" + ((mc != null && mc.length > 0 && !mc[0].isEmpty()) ? AppHelper.escapeHtml(mc[0].split("_")[0]) : "") + "\" name=\"UOMQTY_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='" + rpid + "UOM1'>" + AppHelper.escapeHtml(m.getString("Measure")) + "</span> = 1 "
                        + "<input class=\"form-control2\" value=\"" + ((mc != null && mc.length > 0 && !mc[0].isEmpty()) ? AppHelper.escapeHtml(mc[0].split("_")[1]) : "") + "\" name=\"UOM_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\"  onchange=\"$('." + rpid + "UOM2').text(this.value)\" />"
                        + "</div>"
                        + "<div class=\"form-group\">"
                        + "<input class=\"form-control2\" value=\"" + ((mc != null && mc.length > 1 && !mc[1].isEmpty()) ? AppHelper.escapeHtml(mc[1].split("_")[0]) : "") + "\" name=\"UOMQTY_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='" + rpid + "UOM2'>" + ((mc != null && mc.length > 0 && !mc[0].isEmpty()) ? AppHelper.escapeHtml(mc[0].split("_")[1]) : "") + "</span> = 1 "
                        + "<input class=\"form-control2\" value=\"" + ((mc != null && mc.length > 1 && !mc[1].isEmpty()) ? AppHelper.escapeHtml(mc[1].split("_")[1]) : "") + "\" name=\"UOM_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" onchange=\"$('." + rpid + "UOM3').text(this.value)\" />"
                        + "</div>"
                        + "<div class=\"form-group\">"
                        + "<input class=\"form-control2\" value=\"" + ((mc != null && mc.length > 2 && !mc[2].isEmpty()) ? AppHelper.escapeHtml(mc[2].split("_")[0]) : "") + "\" name=\"UOMQTY_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='" + rpid + "UOM3'>" + ((mc != null && mc.length > 1 && !mc[1].isEmpty()) ? AppHelper.escapeHtml(mc[1].split("_")[1]) : "") + "</span> = 1 "
                        + "<input class=\"form-control2\" value=\"" + ((mc != null && mc.length > 2 && !mc[2].isEmpty()) ? AppHelper.escapeHtml(mc[2].split("_")[1]) : "") + "\" name=\"UOM_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" />"
                        + "</div>");
                AppHelper.appendString(sb, "</div>");
                // Cost price has id rpid+"DCP"; leaving it recomputes the selling price from the
                // markup.
                AppHelper.appendPriceField(sb, settings, "CPrice", m.getRoundedDouble("CPrice"), settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Default Cost Price (for 1 <span class='" + rpid + "UOM1'>" + AppHelper.escapeHtml(m.getString("Measure")) + "</span>)"), false, rpid, "id", rpid + "DCP", "onblur", rpid + "onupdateCP_SP()");
                // Markup is an integer input with id rpid+"DPM"; changing it runs the same
                // selling-price update.
                AppHelper.appendLabeledTextInput(sb, settings, false, AppHelper.translate(settings, "Percent Markup"),
                        "type", "number", "name", "PMarkup", "value", m.getInt("PMarkup") + "", "id", rpid + "DPM", "pattern", "[0-9]+", "min", "0", "step", "1", "onchange", rpid + "onupdateCP_SP()");
                // Selling price has id rpid+"DSP"; leaving it recomputes the markup from cost and
                // price.
                AppHelper.appendPriceField(sb, settings, "Price", m.getRoundedDouble("Price"), settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Default Selling Price (for 1 <span class='" + rpid + "UOM1'>" + AppHelper.escapeHtml(m.getString("Measure")) + "</span>)"), false, rpid, "id", rpid + "DSP", "onblur", rpid + "onupdateSP_PM()");
                AppHelper.writeIntegerInputMaxRequired(sb, settings, "ReOderLevel", m.getString("ReOderLevel"), AppHelper.translate(settings, "Default Reorder Level"), 6000, true);

                // Shown only when tax is enabled; otherwise nothing is posted and the save branch
                // stores 1.
                if (settings.getSettingInt("TaxEnabled") == 1) {
                    AppHelper.appendCheckboxField(sb, settings, "Taxable", "1", "0", (m.getInt("Taxable") == 1), AppHelper.translate(settings, "Taxable"), null, new String[0]);
                }
                // Likewise shown only with discount price levels on, and saved as 1 when absent.
                if (settings.getSettingInt("AllowDiscountPriceLevels") == 1) {
                    AppHelper.appendCheckboxField(sb, settings, "PriceLevelReduceable", "1", "0", (m.getInt("PriceLevelReduceable") == 1), AppHelper.translate(settings, "Allow Price Level Reduction"), null, new String[0]);
                }

                AppHelper.appendTextArea(sb, settings, "Description", m.getString("Description"), AppHelper.translate(settings, "Description"), "htmleditable_light", false, "rows", "3");

                // The inline script cancels Enter (keyCode 13) in the barcode box so it does not
                // submit the form; the icon calls scanbrowser with the input's id.
                AppHelper.appendLabeledContent(sb, settings, AppHelper.translate(settings, "Barcode"),
                        new StringBuilder().append("<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\"").append(AppHelper.nullToEmptyAlt(m.getString("Barcode"))).append("\" id=\"").append(rpid).append("BarcodeEntry\" />").append("<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('").append(rpid).append("BarcodeEntry')\"/>").append("<script> $('#").append(rpid).append("BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>").append("</div>").toString());
                AppHelper.appendTextArea(sb, settings, "BarcodeVaried", m.getString("BarcodeVaried"), AppHelper.translate(settings, "Barcode Variations(seperated by comma)"), null, false, "rows", "3");
                // The same checks as the save branch, but an invalid value becomes null so buy and
                // get stay empty. Example: "3:1" gives buy "3" and get "1".
                String nxgetfree = AppHelper.nullToEmptyAlt(m.getString("NXgetNFree"));
                String buy = "";
                String get = "";
                if (nxgetfree.equals(":")) {
                    nxgetfree = null;
                } else if (nxgetfree.startsWith("0:")) {
                    nxgetfree = null;
                } else if (nxgetfree.endsWith(":0")) {
                    nxgetfree = null;
                } else if (nxgetfree.endsWith(":")) {
                    nxgetfree = null;
                } else if (nxgetfree.startsWith(":")) {
                    nxgetfree = null;
                } else if (!nxgetfree.contains(":")) {
                    nxgetfree = null;
                }
                if (nxgetfree != null && !nxgetfree.isEmpty()) {
                    buy = nxgetfree.split(":")[0];
                    get = nxgetfree.split(":")[1];
                }
                // With the setting off the block is hidden with the "hide" class but still
                // rendered, so its hidden input is still posted.
                AppHelper.appendString(sb, "<div class=\"" + (settings.getSettingInt("BuyNXqtyGetNFree") == 0 ? "hide" : "") + "\">");
                // The hidden NXgetNFree input starts with the stored value, and either visible
                // box's onchange rewrites it as buy+":"+get; the save branch reads only this
                // hidden field. An unedited invalid value is posted back as-is and cleared by the
                // save checks.
                AppHelper.appendLabeledContent(sb, settings, "Free quantity on purchase",
                        "<div class=\"form-group\"><input id=\"" + rpid + "NXgetNFree\" name=\"NXgetNFree\" type=\"hidden\" value=\"" + AppHelper.escapeHtml(m.getString("NXgetNFree")) + "\"/>" + ("") + (settings.getCustomerLabel()) + "\'s buy:"
                        + "<input id=\"" + rpid + "NXgetNFree0\" class='form-control2 prevententerkey'  type=\"text\" size=\"5\"  value=\"" + AppHelper.escapeHtml(buy) + "\" onchange=\"$$('" + rpid + "NXgetNFree').value=$$$('" + rpid + "NXgetNFree0')+':'+$$$('" + rpid + "NXgetNFree1')\"/>"
                        + " and gets"
                        + "<input id=\"" + rpid + "NXgetNFree1\"  class='form-control2 prevententerkey' type=\"text\" size=\"5\"  value=\"" + AppHelper.escapeHtml(get) + "\" onchange=\"$$('" + rpid + "NXgetNFree').value=$$$('" + rpid + "NXgetNFree0')+':'+$$$('" + rpid + "NXgetNFree1')\" /> FREE" + "</div>");
                AppHelper.appendString(sb, "</div>");

                // The properties div is hidden when attributes are off, and its pickers are only
                // written when they are on.
                AppHelper.appendString(sb, "<div id=\"" + rpid + "productproperties\" style='" + (settings.getSettingInt("UseProductsAttributes") == 1 ? "" : "display:none") + "'>");
                if (settings.getSettingInt("UseProductsAttributes") == 1) {

                    AppHelper.appendCategoryPickerWithValue(sb, settings, db, rpid, m.getString("CategoryID"));
                    AppHelper.appendClassPickerWithValue(sb, settings, db, rpid, m.getString("ClassID"));
                    // Each image picker shows a preview from res/img/items/ only when a file name
                    // is stored.
                    AppHelper.writeImagePicker(sb, settings, "imagepicker", "ThumbImage", m.getString("ThumbImage"), "Thumbnail Image", true, false, AppHelper.isNotBlank(m.getString("ThumbImage")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(m.getString("ThumbImage")) + "' class='img-squared ThumbImage'/></div>" : "");
                    AppHelper.writeImagePicker(sb, settings, "imagepicker", "Image1", m.getString("Image1"), "Image 1", true, false, AppHelper.isNotBlank(m.getString("Image1")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(m.getString("Image1")) + "' class='img-squared ThumbImage'/></div>" : "");
                    AppHelper.writeImagePicker(sb, settings, "imagepicker", "Image2", m.getString("Image2"), "Image 2", true, false, AppHelper.isNotBlank(m.getString("Image2")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(m.getString("Image2")) + "' class='img-squared ThumbImage'/></div>" : "");
                    AppHelper.writeImagePicker(sb, settings, "imagepicker", "Image3", m.getString("Image3"), "Image 3", true, false, AppHelper.isNotBlank(m.getString("Image3")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(m.getString("Image3")) + "' class='img-squared ThumbImage'/></div>" : "");
                    AppHelper.writeImagePicker(sb, settings, "imagepicker", "Image4", m.getString("Image4"), "Image 4", true, false, AppHelper.isNotBlank(m.getString("Image4")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(m.getString("Image4")) + "' class='img-squared ThumbImage'/></div>" : "");

                }
                AppHelper.appendString(sb, "</div>");

                // onupdateCP_SP sets selling = cost + cost*markup/100, e.g. cost 80 and markup 25
                // give 100.00. onupdateSP_PM sets markup = (selling-cost)/cost*100, e.g. 120 over
                // 80 gives 50.00. Both do nothing while the markup field is 0 or empty.
                AppHelper.appendString(sb, ("<script type=\"text/javascript\"> function " + rpid + "onupdateCP_SP()\n")
                        + (" {\n")
                        + ("    var DPM=$$$('" + rpid + "DPM')*1;\n")
                        + ("    if(DPM>0)\n")
                        + ("    {\n")
                        + ("var newval=1*$$$('" + rpid + "DCP')+((DPM/100)*$$$('" + rpid + "DCP'));\n")
                        + ("$$('" + rpid + "DSP').value=todecimal(newval,2);\n")
                        + ("    }\n")
                        + (" }\n")
                        + (" function " + rpid + "onupdateSP_PM()\n")
                        + (" {\n")
                        + ("    var DPM=$$$('" + rpid + "DPM')*1;\n")
                        + ("    if(DPM>0)\n")
                        + ("    {\n")
                        + ("var newval=(($$$('" + rpid + "DSP')-$$$('" + rpid + "DCP'))/$$$('" + rpid + "DCP'))*100;\n")
                        + ("$$('" + rpid + "DPM').value=todecimal(newval,2);\n")
                        + ("    }\n")
                        + (" }\n")
                        + ("</script>"));

                // Custom fields for "products" are filled from the same row m.
                AppHelper.renderCustomFieldsForTable("products", 0, m, request, sb, settings, db);

                // The selector uses "-1", the same value the save branch passes to
                // locationFilterValue.
                if (settings.isMultiOfficeLocation()) {
                    AppHelper.appendString(sb, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(settings, "If the") + " " + settings.getProductLabel() + " " + AppHelper.translate(settings, "is for a particular") + " " + settings.getOfficeLocationLabel() + " " + AppHelper.translate(settings, "then specify the") + " " + settings.getOfficeLocationLabel() + "</p>" + "</div>");
                    AppHelper.appendLocationSelector(sb, settings, m.getString("LocationID"), "-1");
                }

                AppHelper.appendDefaultControls(sb, settings, rpid);

                m.refreshRows();

                break;
        }

        // The page title is "Edit" plus the product label, and rpMode lets writeOutput tell the
        // save reply from the form.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Edit") + " " + settings.getProductLabel(), sb, rpMode);
    }

    // Also passed to logSqlErrorNamed when a save fails with an SQLException.
    @Override
    public String getServletInfo() {
        return "Prod_Edit";
    }

    // Doubles backslashes and single quotes for use inside a quoted SQL literal, e.g. it's becomes
    // it''s and a\b becomes a\\b; String.valueOf turns null into "null".
    private static String sqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the digits of a parsed long, so " 007 " becomes "7". Non-integer text throws
    // NumberFormatException, and null fails at trim.
    private static String sqlNumber(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }
}
