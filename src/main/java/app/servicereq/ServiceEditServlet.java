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
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings xs) {

        AppHelper.checkSession(request, response, xs, db);
        AppHelper.checkModuleAccess(request, xs, db, "1", true);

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
                    AppHelper.validateRequest(request, db, xs);
                    String serviceId = sqlNumber(AppHelper.readParam(request, "ID"));
                    String serviceName = AppHelper.readParam(request, "Name");
                    String serviceDesc = AppHelper.readParamOrEmpty(request, "Description");
                    double servicePrice = AppHelper.readDoubleParam(request, "Price");
                    String barcode = AppHelper.trimOrNull(AppHelper.readParam(request, "Barcode"));
                    if (barcode != null) {
                        barcode = barcode.toUpperCase();
                    }
                    String locId = "";
                    if (xs.isMultiOfficeLocation()) {
                        locId = AppHelper.locationFilterValue(request, xs, db, "-1");
                    }
                    if (AppHelper.isBlankValue(locId)) {
                        locId = "0";
                    }
                    String status = AppHelper.isPresentValue(AppHelper.readParamOrNull(request, "Status")) ? AppHelper.readParam(request, "Status") : "0";
                    String taxable = AppHelper.isPresentValue(AppHelper.readParamOrNull(request, "Taxable")) ? AppHelper.readParam(request, "Taxable") : "1";
                    String allowPriceLevelReduction = AppHelper.isPresentValue(AppHelper.readParamOrNull(request, "PriceLevelReduceable")) ? AppHelper.readParam(request, "PriceLevelReduceable") : "1";


                    String categoryId = "1";
                    String thumbImage = "", image1 = "", image2 = "", image3 = "", image4 = "";
                    if (xs.getSettingInt("UseProductsAttributes") == 1) {
                        categoryId = AppHelper.readParam(request, "CategoryID");
                        thumbImage = AppHelper.readParam(request, "ThumbImage");
                        image1 = AppHelper.readParam(request, "Image1");
                        image2 = AppHelper.readParam(request, "Image2");
                        image3 = AppHelper.readParam(request, "Image3");
                        image4 = AppHelper.readParam(request, "Image4");

                    }


                    if (AppHelper.isBlankValue(serviceName)) {
                        throw new ConnectionException(AppHelper.translateText(xs, xs.getServiceLabel()) + " " + AppHelper.translateText(xs, "Name not provided"));
                    }
                    String query = "update  `services` set  " + "`Status`=" + sqlNumber(status) + "" + ",`Taxable`=" + sqlNumber(taxable) + " "
                            + ",`PriceLevelReduceable`=" + sqlNumber(allowPriceLevelReduction) + " "
                            + ",`Name`='" + sqlText(serviceName) + "' " + ",`Description`='" + sqlText(serviceDesc) + "' " + ",`Price`='" + servicePrice + "' " + ",`Barcode`='" + (barcode == null ? "" : sqlText(barcode)) + "'" + ",`LocationID`='" + sqlText(locId) + "'";
                    if (xs.getSettingInt("UseProductsAttributes") == 1) {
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
                    String customFields = AppHelper.buildCustomFieldClause("services", -2, null, request, stringBuilder, xs, db);
                    query += customFields;
                    query += " where `__ID`=" + serviceId;
                    if (!customFields.equalsIgnoreCase("")) {
                        db.executeUpdate(query);
                    }
                    if (xs.isMultiOfficeWithLocations()) {

                        // per-location prices: a positive price is stored, anything else removes the entry
                        for (int ij = 0; ij < xs.terms.size(); ij++) {
                            if (xs.terms.get(ij).isEnabled()) {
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

                    AppHelper.recordSubmission(request, db, xs);

                    AppHelper.logActivity(request, xs, db, AppHelper.translateForLog(xs, "Updated") + " " + AppHelper.translateForLog(xs, xs.getServiceLabel()) + " " + AppHelper.translateForLog(xs, "with") + " ID:" + serviceId);
                    xs.setHeaderBuffer(AppHelper.translateText(xs, "Edited") + " " + AppHelper.translateText(xs, xs.getServiceLabel()) + " " + AppHelper.translateText(xs, "with") + " ID: " + serviceId + " " + AppHelper.translateText(xs, "Saved") + "<script> pU.refreshPop('servicepicker');</script>");

                } catch (SQLException e) {
                    AppHelper.logQueryError(db.getLastQuery(), e, xs, getServletInfo());
                } catch (Exception e) {
                    xs.setFooterBuffer(e.getMessage());
                }
                AppHelper.appendReply(stringBuilder, xs, null);

            }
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

                rs = db.query("SELECT " + DefaultReport.buildServiceQuery(criteria));
                rs.next();
                AppHelper.appendRpModeOptions(stringBuilder, xs, scName, new String[]{"rpMode", "5"});


                AppHelper.appendReadOnlyField(stringBuilder, xs, "ID", rs.getString("ID"), "ID");
                AppHelper.appendToggleCheckbox(stringBuilder, xs, "Status", "1", "0", rs.getInt("Status") == 1, AppHelper.translateText(xs, "Status(enable/disable)"), null, new String[0]);
                AppHelper.appendTextInputMax(stringBuilder, xs, "Name", rs.getString("Name"), AppHelper.translateText(xs, xs.getServiceLabel()) + " " + AppHelper.translateText(xs, "Name"), 150);

                AppHelper.appendNumberField(stringBuilder, xs, "Price", rs.getRoundedDouble("Price"), xs.getCurrencyHtmlEntity(), AppHelper.translateText(xs, "Price"), true, null, new String[0]);

                AppHelper.appendTextArea(stringBuilder, xs, "Description", rs.getString("Description"), AppHelper.translateText(xs, "Description"), "htmleditable_light", false, new String[]{"rows", "3"});

                if (xs.getSettingInt("TaxEnabled") == 1) {
                    AppHelper.appendToggleCheckbox(stringBuilder, xs, "Taxable", "1", "0", rs.getInt("Taxable") == 1, AppHelper.translateText(xs, "Taxable"), null, new String[0]);
                }
                if (xs.getSettingInt("AllowDiscountPriceLevels") == 1) {
                    AppHelper.appendToggleCheckbox(stringBuilder, xs, "PriceLevelReduceable", "1", "0", rs.getInt("PriceLevelReduceable") == 1, AppHelper.translateText(xs, "Allow Price Level Reduction"), null, new String[0]);
                }
                AppHelper.appendLabeledHtml(stringBuilder, xs, AppHelper.translateText(xs, "Barcode"), "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\"" + AppHelper.escapeHtmlAttr(rs.getString("Barcode")) + "\" id=\"" + scName + "BarcodeEntry\" />" + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scName + "BarcodeEntry')\"/>" + "<script> $('#" + scName + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>" + "</div>");

                if (xs.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.appendCategoryPickerWithValue(stringBuilder, xs, db, scName, rs.getString("CategoryID"));
                    AppHelper.appendImagePicker(stringBuilder, xs, "imagepicker", "ThumbImage", rs.getString("ThumbImage"), "Thumbnail Image", true, false, AppHelper.hasValue(rs.getString("ThumbImage")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("ThumbImage")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);

                    AppHelper.appendImagePicker(stringBuilder, xs, "imagepicker", "Image1", rs.getString("Image1"), "Image 1", true, false, AppHelper.hasValue(rs.getString("Image1")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("Image1")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);

                    AppHelper.appendImagePicker(stringBuilder, xs, "imagepicker", "Image2", rs.getString("Image2"), "Image 2", true, false, AppHelper.hasValue(rs.getString("Image2")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("Image2")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);

                    AppHelper.appendImagePicker(stringBuilder, xs, "imagepicker", "Image3", rs.getString("Image3"), "Image 3", true, false, AppHelper.hasValue(rs.getString("Image3")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("Image3")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);

                    AppHelper.appendImagePicker(stringBuilder, xs, "imagepicker", "Image4", rs.getString("Image4"), "Image 4", true, false, AppHelper.hasValue(rs.getString("Image4")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtmlAttr(rs.getString("Image4")) + "' class='img-squared ThumbImage'/></div>" : "",new String[0]);
                }

                AppHelper.renderCustomFieldsForTable("services", 0, rs, request, stringBuilder, xs, db);
                if (xs.isMultiOfficeLocation()) {
                    AppHelper.appendHtml(stringBuilder, "<div class=\"callout callout-info\"><p>" + AppHelper.translateText(xs, "If the " + xs.getServiceLabel() + " is for a particular " + xs.getOfficeLocationLabel() + " then specify the " + xs.getOfficeLocationLabel() + "") + "</p>" + "</div>");
                    AppHelper.appendLocationSelect(stringBuilder, xs, rs.getString("LocationID"), "-1");

                    if (xs.isMultiOfficeWithLocations()) {
                        AppHelper.appendHtml(stringBuilder, "<div class=\"callout callout-info\"><p>Alternatively you can  specify price for certain  " + xs.getOfficeLocationLabel() + "s</p>" + "</div>");
                        for (int i = 0; i < xs.terms.size(); i++) {
                            if (xs.terms.get(i).isEnabled()) {
                                double servicePriceL = 0;
                                ResultSetWrapper rsL = db.query("select `Price` from `services_price_loc`  where `ServiceID`=" + rs.getString("ID") + " and `LocationID`=" + (i + 1) + "");
                                if (rsL.next()) {
                                    servicePriceL = rsL.getRoundedDouble("Price");
                                }
                                rsL.refreshRows();
                                rsL = null;
                                AppHelper.appendNumberField(stringBuilder, xs, "Price_" + (i + 1), servicePriceL, xs.getCurrencyHtmlEntity(), xs.terms.get(i).getName() + " - " + AppHelper.translateText(xs, "Price"), false, null, new String[0]);
                            }
                        }
                    }
                }

                AppHelper.appendScriptTail(stringBuilder, xs, scName);
                rs.refreshRows();
                rs = null;
            }
        }
        AppHelper.writeOutput(request, response, db, xs,
                AppHelper.translateText(xs, "Edit") + " " + xs.getServiceLabel(), stringBuilder, rpMode);
    }

    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String sqlNumber(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    @Override
    public String getServletInfo() {
        return "Admin_ServEdit";
    }

}
