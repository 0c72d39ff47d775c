/*
 * Registers a new product through a servlet that either draws an entry form or saves a posted one,
 * chosen by the integer rpMode parameter. The form branch builds the HTML, and its hidden rpMode
 * field is set to 4, so submitting it lands in the save branch. The save branch reads the posted
 * fields and inserts a products row. It then inserts a products_cust row keyed by the new ID,
 * optional custom-field values, and optionally one stocks row per enabled warehouse. Both branches
 * write into one buffer, which writeOutput sends at the end together with rpMode.
 */
package app.product;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Mapped under both a plain path and a .jsp path, so links written either way reach this servlet.
 */
@WebServlet(name = "Prod_Create", urlPatterns = {"/Prod_Create", "/Prod_Create.jsp"})
public class ProductCreateServlet extends BaseServlet {

    public ProductCreateServlet() {
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Both checks run first, ahead of the form and the save alike.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "94", true);
        String holder = "";
        // Prepended to each element id, CSS class and script function name that the form branch
        // emits; the save branch never uses it.
        final String prefix = AppHelper.getScriptName(request);
        StringBuilder buff = new StringBuilder();
        // Modes 1 to 3 add nothing to the body, 4 and 5 save, and any other value draws the entry
        // form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {// save changes
                // Filled only at the very end of a successful save, so if any step throws,
                // appendReply below receives an empty string.
                StringBuilder xml = new StringBuilder();
                try {
                    if (false) throw new SQLException();
                    AppHelper.initSettings(request, db, settings);
                    // Runs before any insert, so if it throws, no row is written and the catch
                    // below shows the message.
                    AppHelper.checkRecordLimit(db, settings, "`products`", settings.getProductLabel());
                    boolean frompopJS = AppHelper.hasText(AppHelper.getParamString(request, "frompopJS"));
                    String pName = AppHelper.getParamString(request, "Name");
                    String pDesc = AppHelper.getParamText(request, "Description");
                    String pMeasure = AppHelper.getParamString(request, "Measure");
                    int pROL = AppHelper.getIntField(request, "ReOderLevel");
                    // Out-of-range values are reset to 0 rather than clamped: 70000 becomes 0,
                    // while 65000 is kept.
                    if (pROL > 65000) {
                        pROL = 0; // max size allowed
                    }
                    //
                    double pPrice = AppHelper.getDoubleField(request, "Price");
                    double pCPrice = AppHelper.getDoubleField(request, "CPrice");
                    int pPMarkup = AppHelper.getIntField(request, "PMarkup");
                    // A blank barcode becomes null and is written later as an empty string through
                    // nullToEmpty; any other value is upper-cased, so "abc12" is stored as
                    // "ABC12".
                    String pBarcode = AppHelper.emptyToNull(AppHelper.getParamString(request, "Barcode"));
                    if (pBarcode != null) {
                        pBarcode = pBarcode.toUpperCase();
                    }
                    // Replaced with an empty string so the insert never concatenates a null here.
                    String pBarcodeVaried = AppHelper.getParamString(request, "BarcodeVaried");
                    if (pBarcodeVaried == null) {
                        pBarcodeVaried = "";
                    }
                    //
                    pMeasure = pMeasure.toUpperCase();
                    // Built from up to three quantity and unit pairs posted by the hidden
                    // conversion rows of the form.
                    String pMeasureC = "";
                    // multiple units of measure
                    int pUOMQTY_1 = AppHelper.getIntField(request, "UOMQTY_1");
                    String pUOM_1 = AppHelper.getParamString(request, "UOM_1");
                    int pUOMQTY_2 = AppHelper.getIntField(request, "UOMQTY_2");
                    String pUOM_2 = AppHelper.getParamString(request, "UOM_2");
                    int pUOMQTY_3 = AppHelper.getIntField(request, "UOMQTY_3");
                    String pUOM_3 = AppHelper.getParamString(request, "UOM_3");
                    // A pair is kept only when its quantity is above 0 and its unit has text.
                    // Pairs 2 and 3 always add a leading comma, which the trim below removes when
                    // pair 1 was skipped.
                    if (pUOMQTY_1 > 0 && AppHelper.hasText(pUOM_1)) {
                        pMeasureC += pUOMQTY_1 + "_" + pUOM_1;
                    }
                    if (pUOMQTY_2 > 0 && AppHelper.hasText(pUOM_2)) {
                        pMeasureC += "," + pUOMQTY_2 + "_" + pUOM_2;
                    }
                    if (pUOMQTY_3 > 0 && AppHelper.hasText(pUOM_3)) {
                        pMeasureC += "," + pUOMQTY_3 + "_" + pUOM_3;
                    }
                    // Example: UOMQTY_1 is 0, pair 2 is 12 and PCS, pair 3 is 6 and PKT. The loop
                    // builds ",12_PCS,6_PKT", which this trim turns into "12_PCS,6_PKT".
                    pMeasureC = AppHelper.trimLeadingChar(pMeasureC, ',');
                    // The value "0" means no location limit here, and it also drops the location
                    // filter when stock records are created below.
                    String recordowner = "";
                    if (settings.isMultiOfficeLocation()) {
                        recordowner = AppHelper.locationFilterValue(request, settings, db, "-1");
                    }
                    if (AppHelper.isEmptyText(recordowner)) {
                        recordowner = "0"; // set it to be for All locations.   
                    }
                    String pTaxable = "";
                    // Defaults to "1" when nothing is posted, which is the case whenever the form
                    // left out the Taxable toggle because TaxEnabled is off.
                    if (AppHelper.isNotEmptyText(AppHelper.getParamValue(request, "Taxable"))) {
                        pTaxable = AppHelper.getParamString(request, "Taxable");
                    } else {
                        pTaxable = "1";
                    }
                    // handle buy n get free 
                    String NXgetNFree = "";
                    // Only read when the setting is on. The form fills this hidden field as
                    // "buy:free", so buying 6 and getting 2 free posts "6:2".
                    if (settings.getSettingInt("BuyNXqtyGetNFree") == 1) {
                        NXgetNFree = AppHelper.getParamString(request, "NXgetNFree");
                    }
                    // Class and category stay 1, and the image names stay empty, unless
                    // UseProductsAttributes is on.
                    int pClassID = 1;
                    int pCatID = 1;
                    String pThumbImage = "";
                    String pImage1 = "";
                    String pImage2 = "";
                    String pImage3 = "";
                    String pImage4 = "";
                    if (settings.getSettingInt("UseProductsAttributes") == 1) {
                        pClassID = AppHelper.classIdByName(db, settings, AppHelper.getIntField(request, "ClassID"), AppHelper.getParamString(request, "Class"));
                        // A lookup result of 0 is replaced by 1, the same default used when
                        // attributes are off.
                        if (pClassID == 0) {
                            pClassID = 1;
                        }
                        pCatID = AppHelper.categoryIdByName(db, settings, AppHelper.getIntField(request, "CategoryID"), AppHelper.getParamString(request, "Category"));
                        if (pCatID == 0) {
                            pCatID = 1;
                        }
                        pThumbImage = AppHelper.getParamString(request, "ThumbImage");
                        String thumbUrl = AppHelper.getParamString(request, "ThumbImageUrl");
                        // The thumbnail URL is used only when no thumbnail name was posted;
                        // whatever downloadThumbnail returns becomes the stored name.
                        if (AppHelper.isEmptyText(pThumbImage) && AppHelper.hasText(thumbUrl)) {
                            pThumbImage = AppHelper.downloadThumbnail(thumbUrl, settings, false);
                        }
                        pImage1 = AppHelper.getParamString(request, "Image1");
                        pImage2 = AppHelper.getParamString(request, "Image2");
                        pImage3 = AppHelper.getParamString(request, "Image3");
                        pImage4 = AppHelper.getParamString(request, "Image4");
                    }
                    //
                    if (AppHelper.isEmptyText(pName)) {
                        // The check comes after the lookups and any thumbnail download but before
                        // every insert. It is caught by the generic catch, so its message goes to
                        // the footer and no row is written.
                        throw new ConnectionException(settings.getProductLabel() + " Name not provided");
                    }
                    //
                    holder = "INSERT INTO `products` set  `ID`=NULL,`Status`=1 ,`Taxable`='" + sqlText(pTaxable) + "' " + ",`Name`='" + sqlText(pName) + "'  "
                            + ",`Description`='" + sqlText(pDesc) + "'  " + ",`Measure`='" + sqlText(pMeasure) + "'  "
                            + ",`MeasureC`='" + sqlText(pMeasureC) + "'  " + ",`Price`='" + pPrice + "' "
                            + ",`CPrice`='" + pCPrice + "' " + ",`PMarkup`='" + pPMarkup + "' "
                            + ",`ReOderLevel`='" + pROL + "' "
                            + ",`Barcode`='" + sqlText(AppHelper.nullToEmpty(pBarcode)) + "'" + ",`BarcodeVaried`='" + sqlText(pBarcodeVaried) + "'"
                            + ",`LocationID`='" + sqlText(recordowner) + "'"
                            + (settings.getSettingInt("BuyNXqtyGetNFree") == 1 && AppHelper.hasText(NXgetNFree) ? ",`NXgetNFree`= '" + sqlText(NXgetNFree) + "' " : ",`NXgetNFree`= NULL ");
                    // update values
                    holder += ",`ClassID`='" + pClassID + "'" + ",`CategoryID`='" + pCatID + "'";
                    // Image columns are written on every insert, as empty strings when attributes
                    // are off. The statement built above sets ID to NULL so the database assigns
                    // it, and sets Status to 1.
                    holder += ",`ThumbImage`='" + sqlText(pThumbImage) + "'";
                    holder += ",`Image1`='" + sqlText(pImage1) + "'";
                    holder += ",`Image2`='" + sqlText(pImage2) + "'";
                    holder += ",`Image3`='" + sqlText(pImage3) + "'";
                    holder += ",`Image4`='" + sqlText(pImage4) + "'";
                    db.executeUpdate(holder);
                    // Read straight after the products insert, before any other statement, so it
                    // returns the ID of the row just created. Every later statement keys on it.
                    int newPid = db.fetchLastInsertId();
                    // The products_cust row is created even when there are no custom values, so
                    // the optional update below always has a row to change.
                    db.executeUpdate("INSERT INTO `products_cust` (`__ID`) values (" + newPid + " )");
                    //
                    holder = "update `products_cust`  set ";
                    String customClause = AppHelper.buildCustomFieldClause("products", -2, null, request, buff, settings, db);
                    holder += customClause;
                    holder += " where `__ID`=" + newPid;
                    // The update runs only when the clause has text, since an empty clause would
                    // leave nothing between "set" and "where".
                    if (AppHelper.hasText(customClause)) {
                        db.executeUpdate(holder);
                    }
                    // now set stock record for each warehouse available.   
                    if (AppHelper.getIntField(request, "CreateStockRecord") == 1) {
                        // Only enabled warehouses are used, and only those in the chosen location
                        // unless the product is for all locations.
                        holder = "select `ID` from `warehouses` where `Enabled`=1";
                        if (!recordowner.equals("0")) {
                            holder += " and `LocationID`='" + sqlText(recordowner) + "'";
                        }
                        ResultSetWrapper rws = db.query(holder);
                        while (rws.next()) {
                            // Each row starts at 0 units, with the product's cost and selling
                            // price, a rate of 1, no last stock date, and the product's reorder
                            // level.
                            holder = "INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice`"
                                    + " , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `ReOderLevel`, `SupplierID`"
                                    + " ) VALUES ( NULL , '" + newPid + "', "
                                    + "'" + rws.getString("ID") + "', "
                                    + "0, "
                                    + pCPrice + ", "
                                    + pPrice + ", "
                                    + "'0', "
                                    + "1, "
                                    + "NULL, "
                                    + "NULL, '" + pROL + "', " + "'1'" + " )";
                            db.executeUpdate(holder);
                        }
                        rws.refreshRows();
                    }
                    //
                    AppHelper.saveSettings(request, db, settings);
                    // Reached only when every insert above succeeded, because any exception jumps
                    // straight to the catch blocks.
                    AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Registered") + " "
                            + AppHelper.translateText(settings, settings.getProductLabel()) + " " + AppHelper.translateText(settings, "with") + " ID:" + newPid);
                    //
                    settings.setHeaderBuffer(settings.getProductLabel() + " " + AppHelper.translate(settings, "with") + " ID: " + newPid + "  " + AppHelper.translate(settings, "registered")
                            + (frompopJS ? "" : (""
                            + (settings.getSettingInt("ProduceProducts") == 1 ? "<br/>"
                            + "<a  href='ProdReq_Create.jsp?_durl=1&ProductID=" + newPid + "' >" + AppHelper.translate(settings, "Register") + " " + AppHelper.translate(settings, "Production Requirements") + "</a>"
                            : "") + "<br/>"
                            + "<a  href='Prod_ViewDetails.jsp?_durl=1&ID=" + newPid + "' >" + AppHelper.translate(settings, "View") + " " + settings.getProductLabel() + " " + AppHelper.translate(settings, "Details") + "</a>"
                            + "<script> pU.refreshPop('productpicker');</script>")));
                    // now define return params
                    if (settings.headlessMode) {
                        // The header message set above leaves out its links when frompopJS was
                        // posted, and it adds the production-requirements link only when
                        // ProduceProducts is 1. Headless callers get the new ID through
                        // appendTransactionId; other callers get it as a ProductID element.
                        AppHelper.appendTransactionId(xml, settings, newPid);
                    } else {
                        xml.append("<ProductID val=\"" + newPid + "\" />");
                    }
                } catch (SQLException e) {
                    // Must stay ahead of the generic catch to be reached. It logs the failing
                    // query text under this servlet's info name.
                    AppHelper.logSqlErrorAs(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {
                    // Any other failure, such as a missing name or a record-limit error, shows its
                    // message in the footer.
                    settings.setFooterBuffer(e.getMessage());
                }
                // Appended after both success and failure, so the caller always gets a reply.
                AppHelper.appendReply(buff, settings, xml.toString());
            }
            break;
            default:// entry form
                // The import link is shown only to the user whose ID is 1.
                AppHelper.appendHtml(buff, " \n"
                        + (settings.getUserId() == 1 ? "<p class=\"left\"><a    href=\"Prod_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>" + AppHelper.translate(settings, "Import Data ") + "</a></p> " : ""));

                // The value 4 sends the submitted form to the save branch.
                AppHelper.appendHiddenRpMode(buff, settings, prefix, "rpMode", "4");
                // The 150 limit matches the Name width declared for imports. On blur, the name is
                // sent for a lookup whose result fills the namecheck paragraph below.
                AppHelper.appendNamedInput(buff, settings, true, AppHelper.translate(settings, "Name"), 150, new String[]{"name", "Name", "value", "",
                     "onblur", "$('#" + prefix + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=1&n='+encodeURI(this.value))"});
                AppHelper.appendHtml(buff, "<p id='" + prefix + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>");
                //
                AppHelper.appendNamedInput(buff, settings, false, AppHelper.translate(settings, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", 5, new String[]{"name", "Measure", "value", "",
                     "onchange", "$('." + prefix + "UOM1').text(this.value)"});
                // The link reveals the hidden conversion rows and then removes its own paragraph,
                // so it can be used only once.
                AppHelper.appendHtml(buff, "<p style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><a   onclick=\"$('#" + prefix + "moreuom').show();$(this).parent().remove();\" >" + AppHelper.translate(settings, "add More UOM") + "</a><p>");
                AppHelper.appendHtml(buff, "<div id=\"" + prefix + "moreuom\" style='display:none'>");
                //
                AppHelper.appendFormGroup(buff, settings, "Unit of measure Conversions", "<div class=\"form-group\">"
                        + "<input class=\"form-control2\"  name=\"UOMQTY_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />"
                        + "<span class='" + prefix + "UOM1'>G</span> = 1 "
                        + "<input class=\"form-control2\" name=\"UOM_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" onchange=\"$('." + prefix + "UOM2').text(this.value)\" />"
                        + "</div><div class=\"form-group\">"
                        + "<input class=\"form-control2\" name=\"UOMQTY_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />"
                        + "<span class='" + prefix + "UOM2'>G</span> = 1 "
                        + "<input class=\"form-control2\" name=\"UOM_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" onchange=\"$('." + prefix + "UOM3').text(this.value)\" />"
                        + "</div>"
                        + "<div class=\"form-group\">"
                        + "<input class=\"form-control2\" name=\"UOMQTY_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />"
                        + "<span class='" + prefix + "UOM3'>G</span> = 1 "
                        + "<input class=\"form-control2\" name=\"UOM_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" />"
                        + "</div>");
                AppHelper.appendHtml(buff, "</div>");
                // 
                AppHelper.appendCurrencyField(buff, settings, "CPrice", "0", settings.getCurrencyHtmlEntity(),
                        AppHelper.translate(settings, "Default Cost Price (for 1 <span class='" + prefix + "UOM1'></span>)"), false, prefix,
                        new String[]{"id", prefix+"DCP", "onblur", prefix+"onupdateCP_SP()"});
                //
                AppHelper.appendMarkupField(buff, settings, false, AppHelper.translate(settings, "Percent Markup"),
                        new String[]{"type", "number", "name", "PMarkup", "value", "0",
                            "id", prefix+"DPM", "pattern", "[0-9]+", "min", "0", "step", "1", "onchange", prefix+"onupdateCP_SP()",});
                // The cost, markup and selling-price fields are tied together by the two script
                // functions emitted after the properties block.
                AppHelper.appendCurrencyField(buff, settings, "Price", "0", settings.getCurrencyHtmlEntity(),
                        AppHelper.translate(settings, "Default Selling Price (for 1 <span class='" + prefix + "UOM1'></span>)"), false, prefix,
                        new String[]{"id", prefix+"DSP", "onblur", prefix+"onupdateSP_PM()"});
                //
                AppHelper.appendIntegerField(buff, settings, "ReOderLevel", "0", AppHelper.translate(settings, "Default Reorder Level"), 6000, true);
                // 
                if (settings.getSettingInt("TaxEnabled") == 1) {
                    // Without this toggle, the save branch stores Taxable as "1".
                    AppHelper.appendToggleField(buff, settings, "Taxable", "1", "0", true, AppHelper.translate(settings, "Taxable"), null, new String[]{});
                }
                AppHelper.appendTextArea(buff, settings, "Description", "", AppHelper.translate(settings, "Description"), "htmleditable_light", false, new String[]{"rows", "3"});
                AppHelper.appendFormGroup(buff, settings, AppHelper.translate(settings, "Barcode"),
                        "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"   type=\"text\" id=\"" + prefix + "BarcodeEntry\" maxlength=\"25\""
                        + " onblur=\"$('#" + prefix + "bcodecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking barcode').load('checkentitynameexists.jsp?e=4&n='+encodeURI(this.value))\" "
                        + " />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + prefix + "BarcodeEntry')\"/>"
                        + "<script> $('#" + prefix + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                        + "<p id='" + prefix + "bcodecheck' style='display: table-row;text-align: center;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>"
                        + "</div>");
                // Stored exactly as typed; unlike Barcode, it is not upper-cased.
                AppHelper.appendTextArea(buff, settings, "BarcodeVaried", "", AppHelper.translate(settings, "Barcode Variations(separated by comma)"), null, false, new String[]{"rows", "3"});
                //NXgetNFree [Buy 6 get 2 free], hidden unless BuyNXqtyGetNFree is enabled
                AppHelper.appendHtml(buff, "<div class=\"" + (settings.getSettingInt("BuyNXqtyGetNFree") == 0 ? "hide" : "") + "\">");
                // The two visible boxes are joined with a colon into the hidden NXgetNFree input,
                // which is the only one of the three with a name, so only the joined value is
                // posted.
                AppHelper.appendFormGroup(buff, settings, AppHelper.translate(settings, "Free quantity on purchase"),
                        "<div class=\"form-group\"><input id=\"" + prefix + "NXgetNFree\" name=\"NXgetNFree\" type=\"hidden\" value=\"\"/>"
                        + "" + settings.getCustomerLabel() + "'s " + AppHelper.translate(settings, "buy") + ":<input id=\"" + prefix + "NXgetNFree0\" class='form-control2 prevententerkey'  type=\"text\" size=\"5\"  value=\"\" onchange=\"$$('" + prefix + "NXgetNFree').value=$$$('" + prefix + "NXgetNFree0')+':'+$$$('" + prefix + "NXgetNFree1')\"/>"
                        + " " + AppHelper.translate(settings, "and gets") + "<input id=\"" + prefix + "NXgetNFree1\"  class='form-control2 prevententerkey' type=\"text\" size=\"5\"  value=\"\" onchange=\"$$('" + prefix + "NXgetNFree').value=$$$('" + prefix + "NXgetNFree0')+':'+$$$('" + prefix + "NXgetNFree1')\" /> "
                        + AppHelper.translate(settings, "FREE")
                        + "</div>");
                AppHelper.appendHtml(buff, "</div>");
                //                                    
                AppHelper.appendHtml(buff, "<div id=\"" + prefix + "productproperties\" style='" + (settings.getSettingInt("UseProductsAttributes") == 1 ? "" : "display:none") + "'>");
                // The wrapper above is hidden when attributes are off, and these pickers are not
                // drawn at all in that case.
                if (settings.getSettingInt("UseProductsAttributes") == 1) {
                    // 
                    AppHelper.appendCategoryPicker(buff, settings, db, prefix);
                    //
                    AppHelper.appendClassPicker(buff, settings, db, prefix);
                    //
                    AppHelper.appendImagePicker(buff, settings, "imagepicker", "ThumbImage", "Thumbnail Image", new String[]{});
                    // These pickers post Image1 to Image4, the same names the save branch
                    // reads.
                    AppHelper.appendImagePicker(buff, settings, "imagepicker", "Image1", "Image 1", new String[]{});
                    AppHelper.appendImagePicker(buff, settings, "imagepicker", "Image2", "Image 2", new String[]{});
                    AppHelper.appendImagePicker(buff, settings, "imagepicker", "Image3", "Image 3", new String[]{});
                    AppHelper.appendImagePicker(buff, settings, "imagepicker", "Image4", "Image 4", new String[]{});
                    //
                }
                // The script appended next recomputes prices only while the markup field is above
                // 0. onupdateCP_SP sets selling price to cost plus cost times markup over 100, so
                // cost 80 with markup 25 gives 100.00. onupdateSP_PM sets markup to (selling minus
                // cost) over cost times 100, so cost 80 and selling 120 gives 50.00.
                AppHelper.appendHtml(buff, "</div>");
                // 
                AppHelper.appendHtml(buff, "<script type=\"text/javascript\"> function " + prefix + "onupdateCP_SP()\n" + " {\n"
                        + "    var DPM=$$$('" + prefix + "DPM')*1;\n"+"    if(DPM>0)\n    {\n" 
                        + "var newval=1*$$$('"+prefix+"DCP') +((DPM/100)*$$$('" + prefix + "DCP'));\n"
                        + "$$('" + prefix + "DSP').value=todecimal(newval,2);\n"
                        + "    }\n" + " }\n" 
                        + " function " + prefix + "onupdateSP_PM()\n" + " {\n"
                        + "    var DPM=$$$('" + prefix + "DPM')*1;\n"+"    if(DPM>0)\n    {\n"
                        + "var newval=(($$$('"+prefix+"DSP')-$$$('" + prefix + "DCP'))/$$$('"+prefix+"DCP'))*100;\n"
                        + "$$('" + prefix + "DPM').value=todecimal(newval,2);\n"
                        + "    }\n" + " }\n" 
                        + "</script>");
                // now the custom fields
                AppHelper.renderCustomFieldsForTable("products", 1, null, request, buff, settings, db);
                // office location select only where multi office location is enabled
                if (settings.isMultiOfficeLocation()) {
                    // Only drawn for multi-location setups. The select uses the same "-1" value
                    // that the save branch passes to locationFilterValue.
                    AppHelper.appendHtml(buff, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(settings, "If the") + " " + settings.getProductLabel() + " " + AppHelper.translate(settings, "is for a particular") + " " + settings.getOfficeLocationLabel() + " " + AppHelper.translate(settings, "then specify the") + " " + settings.getOfficeLocationLabel() + "</p>" + "</div>");
                    AppHelper.appendLocationSelect(buff, settings, "", "-1");
                }
                // Posts 1 when switched on, which makes the save branch add one stocks row per
                // matching warehouse.
                AppHelper.appendToggleField(buff, settings, "CreateStockRecord", "1", "0", false, AppHelper.translate(settings, "Create empty stock records"), null, new String[]{});
                AppHelper.appendFooterControls(buff, settings, prefix);
                //
                break;
        }// end switch
        // The page title is "Register" plus the product label, and rpMode is passed so the output
        // can match the branch that ran.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Register") + " " + settings.getProductLabel(), buff, rpMode);
    }// end renderPage method

    @Override
    public String getServletInfo() {
        // Also passed as the label when the save branch logs an SQL error.
        return "Prod_Create";
    }// end getServletInfo method

    // Every text value goes through escapeSqlValue here before it is concatenated into the SQL
    // above.
    private static String sqlText(String value) {
        return AppHelper.escapeSqlValue(String.valueOf(value));
    }

}
