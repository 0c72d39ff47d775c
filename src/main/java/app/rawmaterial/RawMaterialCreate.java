/*
 * Serves the form for registering one raw material and, when rpMode is 4 or 5, saves a submitted
 * one. The default branch writes form fields whose names (Name, Measure, UOMQTY_n/UOM_n, Price,
 * ReOderLevel, Barcode, the image pickers, CreateStockRecord) are the parameters the save branch
 * reads back. Saving inserts the main row, then a row in the custom-field table keyed by the new
 * ID, then optionally one zero-stock row per enabled warehouse, and finally logs the action and
 * replies with the new ID in a hidden element. Modes 1 to 3 add nothing, and every mode ends in
 * the same writeOutput call with the shared buffer.
 */
package app.rawmaterial;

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

@WebServlet(name = "RawM_Create", urlPatterns = {
    "/RawM_Create",
    "/RawM_Create.jsp"
})

public class RawMaterialCreate extends BaseServlet {

    // Handles every request. Session and module checks run first, then rpMode chooses between
    // saving (4 or 5), doing nothing (1 to 3) or building the form (any other value, including a
    // missing parameter).
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settingsRef) {

        AppHelper.checkSession(request, response, settingsRef, db);
        // Module code "120" is the same code the import servlet checks, so the form and the CSV
        // import sit behind one permission.
        AppHelper.checkModuleAccess(request, settingsRef, db, "120", true);
        String currentScript = AppHelper.getScriptName(request);

        String currentAction = "";
        StringBuilder htmlBuffer = new StringBuilder();
        // The form's hidden input sets rpMode to "4", so submitting the form lands in the save
        // branch below.
        int action = AppHelper.getIntParam(request, "rpMode");
        switch (action) {
            case 1:
            case 2:
            case 3:

                break;

            case 4:
            case 5:

                StringBuilder rawMatIdSection = new StringBuilder();
                String rawMIDparam = "RawmaterialID";
                try {
                    if (false) throw new SQLException();

                    AppHelper.prepareRequest(request, db, settingsRef);

                    AppHelper.checkRecordLimit(db, settingsRef, "`rawmaterials`", settingsRef.getMaterialLabel());

                    // Any non-blank frompopJS marks a popup submission; only when it is absent
                    // does the header message below carry the script that refreshes the raw
                    // material picker.
                    boolean openedFromPopup = AppHelper.isNotBlank(AppHelper.getStringParam(request, "frompopJS"));

                    String rawMaterialName = AppHelper.getStringParam(request, "Name");
                    String uom = AppHelper.getStringParam(request, "Measure");

                    // Kept as text, so the reorder level is written into the INSERT exactly as
                    // submitted, inside quotes.
                    String reOrderLevel = AppHelper.getStringParam(request, "ReOderLevel");

                    // Price is read as a number and checked with isEmptyValue further down; an
                    // empty price stops the save before any insert.
                    double price = AppHelper.getDoubleParam(request, "Price");
                    // The barcode is stored trimmed and upper-cased.
                    String barcode = AppHelper.trimString(AppHelper.getStringParam(request, "Barcode"));

                    if (barcode != null) {
                        barcode = barcode.toUpperCase();
                    }
                    // Stored upper-cased, so "pcs" is saved as "PCS".
                    uom = uom.toUpperCase();

                    String newUoMcombinations = "";
                    // Up to three extra unit conversions arrive as quantity/unit pairs; a pair is
                    // kept only when its quantity is above zero and its unit is not blank.
                    int _uomQTY_1 = AppHelper.getIntValue(request, "UOMQTY_1");
                    String _uom_1 = AppHelper.getStringParam(request, "UOM_1");

                    int _uomQTY_2 = AppHelper.getIntValue(request, "UOMQTY_2");
                    String _uom_2 = AppHelper.getStringParam(request, "UOM_2");

                    int _uomQTY_3 = AppHelper.getIntValue(request, "UOMQTY_3");
                    String _uom_3 = AppHelper.getStringParam(request, "UOM_3");

                    // Pairs are joined as qty_unit with commas. Example: 1000/KG, an empty second
                    // pair and 12/BOX give "1000_KG,12_BOX".
                    if (_uomQTY_1 > 0 && AppHelper.isNotBlank(_uom_1)) {
                        newUoMcombinations = _uomQTY_1 + "_" + _uom_1;
                    }
                    // When pair 1 was skipped, this append starts the string with a comma, e.g.
                    // ",12_BOX".
                    if (_uomQTY_2 > 0 && AppHelper.isNotBlank(_uom_2)) {
                        newUoMcombinations += "," + _uomQTY_2 + "_" + _uom_2;
                    }
                    if (_uomQTY_3 > 0 && AppHelper.isNotBlank(_uom_3)) {
                        newUoMcombinations += "," + _uomQTY_3 + "_" + _uom_3;
                    }

                    // Given the joined string and ',', so the leading comma left by a skipped
                    // first pair is dealt with before storage.
                    newUoMcombinations = AppHelper.trimLeadingChar(newUoMcombinations, ',');

                    String officeLocationID = "";

                    // Only in multi-location setups is a location read; "-1" is the same default
                    // value the location picker in the form uses.
                    if (settingsRef.isMultiOfficeLocation()) {
                        officeLocationID = AppHelper.locationFilterValue(request, settingsRef, db, "-1");
                    }

                    // "0" stands for no location; the stock-record step below reads "0" as "use
                    // every enabled warehouse".
                    if (AppHelper.isBlank(officeLocationID)) { //no location given
                        officeLocationID = "0";
                    }

                    // Thrown before any INSERT runs, so a submission without a name or price
                    // writes nothing; the message is reported through the catch blocks below.
                    if (AppHelper.isBlank(rawMaterialName) || AppHelper.isEmptyValue(price)) {
                        throw new ConnectionException("Either RawMaterial's Name, OR Price  not provided");
                    }

                    // Stays 1 whenever UseProductsAttributes is off, and the image fields stay
                    // empty strings.
                    int categoryId = 1; //default category
                    String thumbImageFileName = "";
                    String imag1 = "", im2g = "", imag3 = "", imag4 = "";

                    if (settingsRef.getSettingInt("UseProductsAttributes") == 1) {
                        // Both the numeric CategoryID and the typed Category text are handed over;
                        // a result of 0 is put back to the default 1.
                        categoryId = AppHelper.categoryIdByName(db, settingsRef, AppHelper.getIntValue(request, "CategoryID"),
                                AppHelper.getStringParam(request, "Category"));

                        if (categoryId == 0) {
                            categoryId = 1; //revert to default
                        }
                        thumbImageFileName = AppHelper.getStringParam(request, "ThumbImage");
                        String thumbImageURl = AppHelper.getStringParam(request, "ThumbImageUrl");

                        // A typed file name takes priority; the thumbnail is downloaded from the
                        // URL only when no name was given, and the name returned is what gets
                        // stored.
                        if (AppHelper.isBlank(thumbImageFileName) && AppHelper.isNotBlank(thumbImageURl)) {
                            thumbImageFileName = AppHelper.downloadThumbnail(thumbImageURl, settingsRef, false);
                        }
                        imag1 = AppHelper.getStringParam(request, "Image1");
                        im2g = AppHelper.getStringParam(request, "Image2");
                        imag3 = AppHelper.getStringParam(request, "Image3");
                        imag4 = AppHelper.getStringParam(request, "Image4");

                    }

                    // Values are placed into the SQL as quoted text, as getStringParam escaped them;
                    // price and categoryId are numbers.
                    String mainTableInsert = "INSERT INTO `rawmaterials` set `ID`= NULL"
                            + " ,`Name`='"
                            + sqlText(rawMaterialName) + "'"
                            + ", `Measure`= '" + sqlText(uom) + "'"
                            + ",`MeasureC`='" + sqlText(newUoMcombinations) + "'"
                            + ",`Price`='" + price + "' "
                            + ",`ReOderLevel`='" + sqlText(reOrderLevel) + "'"
                            + ",`Status`=" + 1
                            + ",`Barcode`='" + sqlText(barcode) + "'"
                            + ",`LocationID`='" + sqlText(officeLocationID) + "'"
                            + ",`CategoryID`='" + categoryId + "'";

                    // The image columns are always written, as empty strings when product
                    // attributes are off.
                    mainTableInsert += ",`ThumbImage`='" + sqlText(thumbImageFileName) + "'";
                    mainTableInsert += ",`Image1`='" + sqlText(imag1) + "'";
                    mainTableInsert += ",`Image2`='" + sqlText(im2g) + "'";
                    mainTableInsert += ",`Image3`='" + sqlText(imag3) + "'";
                    mainTableInsert += ",`Image4`='" + sqlText(imag4) + "'";

                    // The last-insert ID is read directly after this insert so it refers to the
                    // new row; another insert in between would return that insert's ID instead.
                    db.executeUpdate(mainTableInsert);
                    int rawMatId = db.fetchLastInsertId();

                    // The custom-field row is created first with __ID set to the new ID, so the
                    // UPDATE built next has a row to match.
                    db.executeUpdate("INSERT INTO `rawmaterials_cust` (`__ID`) values (" + rawMatId + " )");
                    String customFieldsUpdate = "update `rawmaterials_cust`  set ",
                            customFieldClause = AppHelper.buildCustomFieldClause("rawmaterials", -2, null, request, htmlBuffer, settingsRef, db);
                    customFieldsUpdate += customFieldClause + " where `__ID`=" + rawMatId;

                    // With a blank clause the statement would read "set  where ...", so the update
                    // is skipped and the custom row keeps only its __ID.
                    if (AppHelper.isNotBlank(customFieldClause)) {

                        db.executeUpdate(customFieldsUpdate);
                    }

                    int generateEmptyStockRecords = AppHelper.getIntValue(request, "CreateStockRecord");

                    // The "Create empty stock records" checkbox sends "1" when ticked and "0"
                    // otherwise.
                    if (generateEmptyStockRecords == 1) {
                        String sqlPart2 = "select `ID` from `warehouses` where `Enabled`=1";

                        // With a location, only that location's enabled warehouses get rows, e.g.
                        // location 3 appends " and `LocationID`=3"; with "0" every enabled
                        // warehouse does.
                        if (!officeLocationID.equals("0")) {
                            sqlPart2 += " and `LocationID`=" + officeLocationID;
                        }

                        ResultSetWrapper warehouses = db.query(sqlPart2);
                        // One stocks_rawm row per warehouse: zero units, the entered price as unit
                        // cost, currency '0', rate 1, no last stock ID or date, supplier '1'.
                        while (warehouses.next()) {

                            //create stock records
                            String sql33 = "INSERT INTO `stocks_rawm`"
                                    + " ( `ID` , `RID` , `WID` , "
                                    + "`UnitsInStock` , "
                                    + "`UnitCostPrice` , "
                                    + "`Currency` , `ToGCRate` , "
                                    + "`LastSID` , `LastStockDate` , `SupplierID` )"
                                    + " VALUES ( NULL , "
                                    + "'" + rawMatId + "', "
                                    + "'" + warehouses.getString("ID") + "', "
                                    + "0, "
                                    + "" + price + ", "
                                    + "'0', "
                                    + "1, "
                                    + "NULL, "
                                    + "NULL, "
                                    + "'1'"
                                    + " )";

                            db.executeUpdate(sql33);

                        }
                        warehouses.refreshRows();

                    }

                    // Reached only when every insert above succeeded, since any exception jumps to
                    // the catch blocks.
                    AppHelper.recordFormSubmission(request, db, settingsRef);

                    AppHelper.logActivity(request, settingsRef, db, AppHelper.translateText(settingsRef, "Registered")
                            + " " + AppHelper.translateText(settingsRef, settingsRef.getMaterialLabel())
                            + " " + AppHelper.translateText(settingsRef, "with")
                            + " ID:" + rawMatId);

                    // The raw material picker refresh script is added only when the request did
                    // not come from a popup.
                    settingsRef.setHeaderBuffer(" " + settingsRef.getMaterialLabel() + "  with ID: "
                            + rawMatId + "  registered" + (!openedFromPopup ? "<script> pU.refreshPop('rawmaterialpicker');</script>" : ""));

                    //hidden element carrying the new raw material ID
                    rawMatIdSection.append("<" + rawMIDparam + " val=\"").append(rawMatId).
                            append("\" />");

                } catch (SQLException ex) {
                    // Database errors are logged together with the last query run and this
                    // servlet's name from getServletInfo.
                    AppHelper.logQueryError(db.getLastQuery(), ex, settingsRef, getServletInfo());

                } catch (Exception ex) {

                    // Other failures, including the missing name or price message, are shown in
                    // the page footer.
                    settingsRef.setFooterBuffer(ex.getMessage());
                }

                // Runs after success and failure alike; after a failure the ID section is empty,
                // so the reply holds no ID element.
                AppHelper.appendReply(htmlBuffer, settingsRef, rawMatIdSection.toString());
                break;
            default:

                // The import link is shown only to the user with ID 1.
                AppHelper.appendHtml(htmlBuffer, " "
                        + (settingsRef.getUserId() == 1 ? "<p class=\"left\">  "
                                + "<a    href=\"RawM_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> " : ""));
                // The hidden rpMode "4" sends the filled form into the save branch.
                AppHelper.appendHiddenInputs(htmlBuffer, settingsRef, currentScript,

                        "rpMode", "4"
                );

                // Name allows 150 characters; on blur it loads checkentitynameexists.jsp with e=3
                // into the namecheck paragraph added next.
                AppHelper.appendLabeledTextInputMaxLength(htmlBuffer,
                        settingsRef,
                        true,
                        AppHelper.translate(settingsRef, "Name"),
                        150,
                        "name", "Name", "value", "", "onblur", "$('#"
                        + currentScript + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name')"
                        + ".load('checkentitynameexists.jsp?e=3&n='+encodeURI(this.value))");
                AppHelper.appendHtml(htmlBuffer, "<p id='" + currentScript + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>");
                // Measure allows 5 characters; on change its text is copied into every UOM1 span,
                // so conversion row 1 and the price label show the unit.
                AppHelper.appendLabeledTextInputMaxLength(htmlBuffer,
                        settingsRef,
                        false,
                        AppHelper.translate(settingsRef, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)",
                        5,
                        "name", "Measure", "value", "", "onchange", "$('." + currentScript + "UOM1').text(this.value)"
                );
                // The link reveals the hidden extra-unit block and removes its own paragraph, so
                // it can be used once.
                AppHelper.appendHtml(htmlBuffer, "<p style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'>"
                        + "<a   onclick=\"$('#" + currentScript + "moreuom').show();$(this).parent().remove();\" >" + AppHelper.translate(settingsRef, "add More UOM") + "</a><p>"
                );

                AppHelper.appendHtml(htmlBuffer, "<div id=\"" + currentScript + "moreuom\" style='display:none'>");
                // Each UOM_n field copies its value into the UOM(n+1) span, chaining the labels.
                // Example: Measure "G" and UOM_1 "KG" make row 1 read "qty G = 1 KG" and row 2
                // read "qty KG = 1 ...".
                AppHelper.appendCategoryPickerWithValue(htmlBuffer,
                        settingsRef,
                        "Unit of measure Conversions",
                        "<div class=\"form-group\"><input class=\"form-control2\"  name=\"UOMQTY_1\" type=\"text\""
                        + " size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"
                        + currentScript + "UOM1'>G</span> = 1 "
                        + "<input class=\"form-control2\" name=\"UOM_1\" type=\"text\""
                        + " size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" "
                        + "onchange=\"$('." + currentScript + "UOM2').text(this.value)\" />"
                        + "</div>"
                        + "<div class=\"form-group\">"
                        + "<input class=\"form-control2\" name=\"UOMQTY_2\" type=\"text\""
                        + " size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"
                        + currentScript + "UOM2'>G</span> = 1 "
                        + "<input class=\"form-control2\" name=\"UOM_2\" type=\"text\""
                        + " size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" "
                        + "onchange=\"$('." + currentScript + "UOM3').text(this.value)\" />"
                        + "</div>"
                        + "<div class=\"form-group\">"
                        + "<input class=\"form-control2\" name=\"UOMQTY_3\" type=\"text\""
                        + " size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"
                        + currentScript + "UOM3'>G</span> = 1 "
                        + "<input class=\"form-control2\" name=\"UOM_3\" type=\"text\""
                        + " size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" />"
                        + "</div>"
                );

                AppHelper.appendHtml(htmlBuffer, "</div>");

                // The label holds a UOM1 span, so after Measure is typed it reads, for example,
                // "Cost Price (for 1 PCS)".
                AppHelper.appendAmountInput(htmlBuffer, settingsRef, "Price",
                        "0", settingsRef.getCurrencyHtmlEntity(),
                        AppHelper.translate(settingsRef, "Cost Price (for 1 <span class='" + currentScript + "UOM1'></span>)"), true, currentScript
                );

                AppHelper.writeIntegerInputRequired(htmlBuffer, settingsRef, "ReOderLevel", "0",
                        AppHelper.translate(settingsRef, "ReOrder Level"),
                        true
                );

                // Enter (keyCode 13) is blocked inside the barcode box, so pressing it there does
                // not submit the form; on blur the barcode is checked with e=6, and the image
                // starts scanbrowser for this field.
                AppHelper.appendCategoryPickerWithValue(htmlBuffer, settingsRef, AppHelper.translate(settingsRef, "Barcode"),
                        "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\"" + currentScript + "BarcodeEntry\"" + " maxlength=\"30\"" + " "
                        + "onblur=\"$('#" + currentScript + "bcodecheck').html(" + "'<i class=\\'fa fa-refresh fa-spin\\'></i> checking barcode').load('checkentitynameexists.jsp?e=6&n='+encodeURI(this.value))\" "
                        + " />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + currentScript + "BarcodeEntry')\"/>"
                        + "<script> $('#" + currentScript + "BarcodeEntry').bind('keypress keydown keyup', function(e){"
                        + " if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                        + "<p id='" + currentScript + "bcodecheck' style='display: table-row;text-align: center;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>"
                        + "</div>"
                );

                // Uses the same setting the save branch checks, so category and image fields
                // appear exactly when they will be read.
                if (settingsRef.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.appendCategoryPicker(htmlBuffer, settingsRef, db, currentScript);
                    AppHelper.appendImagePicker(htmlBuffer, settingsRef, "imagepicker", "ThumbImage", "Thumbnail Image");
                    // These picker names (Image1..Image4) match the parameters
                    // read on save.
                    AppHelper.appendImagePicker(htmlBuffer, settingsRef, "imagepicker", "Image1", "Image 1");
                    AppHelper.appendImagePicker(htmlBuffer, settingsRef, "imagepicker", "Image2", "Image 2");
                    AppHelper.appendImagePicker(htmlBuffer, settingsRef, "imagepicker", "Image3", "Image 3");
                    AppHelper.appendImagePicker(htmlBuffer, settingsRef, "imagepicker", "Image4", "Image 4");
                }

                AppHelper.renderCustomFieldsForTable("rawmaterials", 1, null, request, htmlBuffer, settingsRef, db);

                if (settingsRef.isMultiOfficeLocation()) {
                    AppHelper.appendHtml(htmlBuffer, "<div class=\"callout callout-info\"><p>"
                            + AppHelper.translate(settingsRef, "If the") + " "
                            + settingsRef.getMaterialLabel() + " "
                            + AppHelper.translate(settingsRef, "is for a particular") + " "
                            + settingsRef.getOfficeLocationLabel() + " "
                            + AppHelper.translate(settingsRef, "then specify the") + " "
                            + settingsRef.getOfficeLocationLabel() + "</p>"
                            + "</div>");

                    AppHelper.appendLocationPicker(htmlBuffer, settingsRef, "", "-1");

                }

                // Sends "1" when ticked and "0" otherwise, matching the == 1 test in the save
                // branch.
                AppHelper.appendCheckboxField(htmlBuffer, settingsRef, "CreateStockRecord",
                        "1", "0", false, AppHelper.translate(settingsRef, "Create empty stock records"),
                        null
                );

                AppHelper.appendFooterScript(htmlBuffer, settingsRef, currentScript);
                break;

        }

        AppHelper.writeOutput(request, response, db, settingsRef,
                AppHelper.translate(settingsRef, "Register  " + settingsRef.getMaterialLabel()), htmlBuffer, action);

    }

    // The values come escaped from getStringParam; String.valueOf turns null into the text "null",
    // so this never passes null on.
    private static String sqlText(String value) {
        return String.valueOf(value);
    }

    // This name is also passed to logQueryError when an insert fails.
    @Override
    public String getServletInfo() {
        return "RawM_Create";
    }
}
