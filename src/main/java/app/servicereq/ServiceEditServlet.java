/*
 * Shows and saves the edit form for one row of the services table, with the mode chosen by rpMode.
 * The default mode loads the row by ID and renders its fields, setting-dependent toggles, a
 * barcode input, product-attribute images, custom fields and per-location prices. Modes 4 and 5
 * read the submitted form, update services, services_cust and services_price_loc, then log the
 * change. Control then falls into the empty 1–3 block, which ends the switch. Submitted values
 * enter SQL through the private sqlText and sqlNumber helpers.
 */
package app.servicereq;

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

@WebServlet(name = "Admin_ServEdit", urlPatterns = {"/Admin_ServEdit","/Admin_ServEdit.jsp"})
public class ServiceEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "1", true);

        String scName = AppHelper.getScriptName(request);
        StringBuilder stringBuilder = new StringBuilder();
        
        
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
            {
                String msg = "";
                try {
                    if (false) throw new SQLException();
                    // The request is validated before any parameter is read or any update runs.
                    AppHelper.validateRequest(request, db, session);
                    // The ID is reduced to a parsed long. A value that does not parse throws here,
                    // before any update, and the generic handler below shows its message in the
                    // footer.
                    String serviceId = sqlNumber(AppHelper.readParam(request, "ID"));
                    String serviceName = AppHelper.readParam(request, "Name");
                    String serviceDesc = AppHelper.readParamOrEmpty(request, "Description");
                    double servicePrice = AppHelper.readDoubleParam(request, "Price");
                    // A barcode that trims to nothing stays null and is later stored as an empty
                    // string; otherwise it is stored in upper case.
                    String barcode = AppHelper.trimOrNull(AppHelper.readParam(request, "Barcode"));
                    if (barcode != null) {
                        barcode = barcode.toUpperCase();
                    }
                    // The location is read only in multi-office mode, with a default of "-1"; a
                    // blank result is stored as 0.
                    String locId = "";
                    if (session.isMultiOfficeLocation()) {
                        locId = AppHelper.locationFilterValue(request, session, db, "-1");
                    }
                    if (AppHelper.isBlankValue(locId)) {
                        locId = "0";
                    }
                    // An absent Status stores 0, while absent Taxable and PriceLevelReduceable
                    // store 1. The form renders those two toggles only when TaxEnabled or
                    // AllowDiscountPriceLevels is on, so with a setting off each save writes 1.
                    String status = AppHelper.isPresentValue(AppHelper.readParamOrNull(request, "Status")) ? AppHelper.readParam(request, "Status") : "0";
                    String taxable = AppHelper.isPresentValue(AppHelper.readParamOrNull(request, "Taxable")) ? AppHelper.readParam(request, "Taxable") : "1";
                    String allowPriceLevelReduction = AppHelper.isPresentValue(AppHelper.readParamOrNull(request, "PriceLevelReduceable")) ? AppHelper.readParam(request, "PriceLevelReduceable") : "1";


                    // These defaults are never written: the same UseProductsAttributes test guards
                    // both reading these values and adding their columns to the update.
                    String categoryId = "1";
                    String thumbImage = "", image1 = "", image2 = "", image3 = "", image4 = "";
                    if (session.getSettingInt("UseProductsAttributes") == 1) {
                        categoryId = AppHelper.readParam(request, "CategoryID");
                        thumbImage = AppHelper.readParam(request, "ThumbImage");
                        image1 = AppHelper.readParam(request, "Image1");
                        image2 = AppHelper.readParam(request, "Image2");
                        image3 = AppHelper.readParam(request, "Image3");
                        image4 = AppHelper.readParam(request, "Image4");

                    }


                    // A blank name aborts the save through the generic handler, and the translated
                    // message appears in the footer.
                    if (AppHelper.isBlankValue(serviceName)) {
                        throw new ConnectionException(AppHelper.translateText(session, session.getServiceLabel()) + " " + AppHelper.translateText(session, "Name not provided"));
                    }
                    // Integer columns pass through sqlNumber and are left unquoted. Text columns
                    // go through sqlText inside single quotes, and the price is written as a
                    // quoted Java double literal.
                    String query = "update  `services` set  " + "`Status`=" + sqlNumber(status) + "" + ",`Taxable`=" + sqlNumber(taxable) + " "
                            + ",`PriceLevelReduceable`=" + sqlNumber(allowPriceLevelReduction) + " "
                            + ",`Name`='" + sqlText(serviceName) + "' " + ",`Description`='" + sqlText(serviceDesc) + "' " + ",`Price`='" + servicePrice + "' " + ",`Barcode`='" + (barcode == null ? "" : sqlText(barcode)) + "'" + ",`LocationID`='" + sqlText(locId) + "'";
                    if (session.getSettingInt("UseProductsAttributes") == 1) {
                        query += ",`CategoryID`=" + sqlNumber(categoryId) + "";
                        query += ",`ThumbImage`='" + sqlText(thumbImage) + "'";
                        query += ",`Image1`='" + sqlText(image1) + "'";
                        query += ",`Image2`='" + sqlText(image2) + "'";
                        query += ",`Image3`='" + sqlText(image3) + "'";
                        query += ",`Image4`='" + sqlText(image4) + "'";
                    }
                    query += " WHERE `ID`=" + serviceId;
                    db.executeUpdate(query);
                    query = "update `services_cust`  set ";
                    // The builder returns the SET list for any submitted custom fields. When it is
                    // empty the update is skipped, because the statement would otherwise read "set
                    // where" and fail.
                    String customFields = AppHelper.buildCustomFieldClause("services", -2, null, request, stringBuilder, session, db);
                    query += customFields;
                    query += " where `__ID`=" + serviceId;
                    if (!customFields.equalsIgnoreCase("")) {
                        db.executeUpdate(query);
                    }
                    if (session.isMultiOfficeWithLocations()) {

                        // per-location prices: a positive price is stored, anything else removes the entry
                        for (int ij = 0; ij < session.officeLocations.size(); ij++) {
                            // Location index ij maps to LocationID ij + 1 and to form field
                            // Price_(ij + 1). A disabled location, or a field absent from the
                            // request, leaves any stored price unchanged.
                            if (session.officeLocations.get(ij).isEnabled()) {
                                double servicePriceL = 0;
                                if (AppHelper.hasValue(AppHelper.readParamOrNull(request, "Price_" + (ij + 1)))) {
                                    servicePriceL = AppHelper.readDoubleParam(request, "Price_" + (ij + 1));
                                    if (servicePriceL > 0) {
                                        db.executeUpdate("replace into  `services_price_loc` set `ServiceID`=" + serviceId + " , `LocationID`=" + (ij + 1) + " ,`Price`='" + servicePriceL + "'");
                                    } else {
                                        db.executeUpdate("delete from `services_price_loc`  where `ServiceID`=" + serviceId + " and `LocationID`=" + (ij + 1) + "");
                                    }
                                }
                            }
                        }
                    }

                    // The submission is recorded only after every update has succeeded, because
                    // any earlier exception jumps to the handlers.
                    AppHelper.recordSubmission(request, db, session);

                    AppHelper.logActivity(request, session, db, AppHelper.translateForLog(session, "Updated") + " " + AppHelper.translateForLog(session, session.getServiceLabel()) + " " + AppHelper.translateForLog(session, "with") + " ID:" + serviceId);
                    // The header message includes a script that refreshes the client's
                    // servicepicker, the same picker name the demand-curve form uses, so it shows
                    // the edited values.
                    session.setHeaderBuffer(AppHelper.translateText(session, "Edited") + " " + AppHelper.translateText(session, session.getServiceLabel()) + " " + AppHelper.translateText(session, "with") + " ID: " + serviceId + " " + AppHelper.translateText(session, "Saved") + "<script> pU.refreshPop('servicepicker');</script>");

                } catch (SQLException e) {
                    // SQL failures are logged with the last executed query and this servlet's
                    // name. Any other failure puts its message in the footer, and no success
                    // header is set.
                    AppHelper.logQueryError(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                // The reply is appended whether the save succeeded or failed.
                AppHelper.appendReply(stringBuilder, session, null);

            }
            // Reached by fall-through after a save, and also directly for modes 1–3; either way no
            // form is rendered.
            case 1:
            case 2:
            case 3:
            {
                break;
            }
            default:
            {

                String serviceId = AppHelper.getIdParam(request, "ID");


                ResultSetWrapper rs;
                Map<String, String> criteria = new HashMap<>();
                criteria.put("ID", serviceId);

                // Selects the single row matching the ID. next() is called once without a check,
                // so all the field reads below use that row.
                rs = db.query("SELECT " + DefaultReport.buildServiceQuery(criteria));
                rs.next();
                // The options carry rpMode 5, the value the save branch handles.
                AppHelper.appendRpModeOptions(stringBuilder, session, scName, new String[]{"rpMode", "5"});


                AppHelper.appendReadOnlyField(stringBuilder, session, "ID", rs.getString("ID"), "ID");
                // The toggle submits 1 or 0 and starts checked only when the stored Status is
                // exactly 1.
                AppHelper.appendToggleCheckbox(stringBuilder, session, "Status", "1", "0", rs.getInt("Status") == 1, AppHelper.translateText(session, "Status(enable/disable)"), null, new String[0]);
                AppHelper.appendTextInputMax(stringBuilder, session, "Name", rs.getString("Name"), AppHelper.translateText(session, session.getServiceLabel()) + " " + AppHelper.translateText(session, "Name"), 150);

                AppHelper.appendNumberField(stringBuilder, session, "Price", rs.getRoundedDouble("Price"), session.getCurrencyHtmlEntity(), AppHelper.translateText(session, "Price"), true, null, new String[0]);

                AppHelper.appendTextArea(stringBuilder, session, "Description", rs.getString("Description"), AppHelper.translateText(session, "Description"), "htmleditable_light", false, new String[]{"rows", "3"});

                if (session.getSettingInt("TaxEnabled") == 1) {
                    AppHelper.appendToggleCheckbox(stringBuilder, session, "Taxable", "1", "0", rs.getInt("Taxable") == 1, AppHelper.translateText(session, "Taxable"), null, new String[0]);
                }
                if (session.getSettingInt("AllowDiscountPriceLevels") == 1) {
                    AppHelper.appendToggleCheckbox(stringBuilder, session, "PriceLevelReduceable", "1", "0", rs.getInt("PriceLevelReduceable") == 1, AppHelper.translateText(session, "Allow Price Level Reduction"), null, new String[0]);
                }
                // The stored barcode is HTML-escaped into the input. The script cancels Enter
                // (keyCode 13) in that field so a scanner's trailing Enter does not submit the
                // form, and the icon starts a browser scan into the same input.
                AppHelper.appendLabeledHtml(stringBuilder, session, AppHelper.translateText(session, "Barcode"), "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\"" + AppHelper.escapeHtmlAttr(rs.getString("Barcode")) + "\" id=\"" + scName + "BarcodeEntry\" />" + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scName + "BarcodeEntry')\"/>" + "<script> $('#" + scName + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>" + "</div>");

                // This is the same setting test the save branch uses. Each picker shows a preview
                // only when a file name is stored, and that name is escaped.
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.appendCategoryPickerWithValue(stringBuilder, session, db, scName, rs.getString("CategoryID"));
                    AppHelper.appendImagePicker(stringBuilder, session, "imagepicker", "ThumbImage", rs.getString("ThumbImage"), "Thumbnail Image", true, false, AppHelper.hasValue(rs.getString("ThumbImage")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("ThumbImage")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);

                    AppHelper.appendImagePicker(stringBuilder, session, "imagepicker", "Image1", rs.getString("Image1"), "Image 1", true, false, AppHelper.hasValue(rs.getString("Image1")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("Image1")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);

                    AppHelper.appendImagePicker(stringBuilder, session, "imagepicker", "Image2", rs.getString("Image2"), "Image 2", true, false, AppHelper.hasValue(rs.getString("Image2")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("Image2")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);

                    AppHelper.appendImagePicker(stringBuilder, session, "imagepicker", "Image3", rs.getString("Image3"), "Image 3", true, false, AppHelper.hasValue(rs.getString("Image3")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("Image3")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);

                    AppHelper.appendImagePicker(stringBuilder, session, "imagepicker", "Image4", rs.getString("Image4"), "Image 4", true, false, AppHelper.hasValue(rs.getString("Image4")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("Image4")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);
                }

                AppHelper.renderCustomFieldsForTable("services", 0, rs, request, stringBuilder, session, db);
                // The select's default of "-1" matches the default the save branch uses when it
                // reads the location.
                if (session.isMultiOfficeLocation()) {
                    AppHelper.appendHtml(stringBuilder, "<div class=\"callout callout-info\"><p>" + AppHelper.translateText(session, "If the " + session.getServiceLabel() + " is for a particular " + session.getOfficeLocationLabel() + " then specify the " + session.getOfficeLocationLabel() + "") + "</p>" + "</div>");
                    AppHelper.appendLocationSelect(stringBuilder, session, rs.getString("LocationID"), "-1");

                    if (session.isMultiOfficeWithLocations()) {
                        AppHelper.appendHtml(stringBuilder, "<div class=\"callout callout-info\"><p>Alternatively you can  specify price for certain  " + session.getOfficeLocationLabel() + "s</p>" + "</div>");
                        // The index-to-LocationID mapping matches the save loop. A location
                        // without a stored row shows 0, and saving that 0 sends it to the delete
                        // branch, so an unset price stays unset.
                        for (int i = 0; i < session.officeLocations.size(); i++) {
                            if (session.officeLocations.get(i).isEnabled()) {
                                double servicePriceL = 0;
                                ResultSetWrapper rsL = db.query("select `Price` from `services_price_loc`  where `ServiceID`=" + rs.getString("ID") + " and `LocationID`=" + (i + 1) + "");
                                if (rsL.next()) {
                                    servicePriceL = rsL.getRoundedDouble("Price");
                                }
                                rsL.refreshRows();
                                rsL = null;
                                AppHelper.appendNumberField(stringBuilder, session, "Price_" + (i + 1), servicePriceL, session.getCurrencyHtmlEntity(), session.officeLocations.get(i).getName() + " - " + AppHelper.translateText(session, "Price"), false, null, new String[0]);
                            }
                        }
                    }
                }

                AppHelper.appendScriptTail(stringBuilder, session, scName);
                // The row is released only at the end because the location-price loop above still
                // reads its ID.
                rs.refreshRows();
                rs = null;
            }
        }
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translateText(session, "Edit") + " " + session.getServiceLabel(), stringBuilder, rpMode);
    }

    // Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
    // before each quote would be doubled too. For example, O'Neil becomes O\'Neil and a\b becomes
    // a\\b. Null input returns null.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Trims the value, parses it as a long and reprints it, so only an integer literal reaches the
    // query. For example, " 007 " becomes "7", while "1.5" or an empty string throws
    // NumberFormatException.
    private static String sqlNumber(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    @Override
    public String getServletInfo() {
        return "Admin_ServEdit";
    }

}
