/*
 * Registers a service from a submitted form and, on other modes, renders that form. renderPage
 * first checks the session and access to module "1", then branches on rpMode. Modes 1 to 3 add
 * nothing. Modes 4 and 5 validate the request and insert into `services`, an ID-keyed
 * `services_cust` row and optional per-location prices. Any other value builds the form, whose
 * hidden field posts rpMode 4 back here. Both paths collect markup in one StringBuilder that
 * writeOutput sends at the end, and results or errors go back through the session header and
 * footer buffers.
 */
package app.servicereq;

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
 * Register a service.
 *
 */
@WebServlet(name = "Admin_ServCreate", urlPatterns = {"/Admin_ServCreate", "/Admin_ServCreate.jsp"})
public class ServiceCreateServlet extends BaseServlet {
    @Override
    public void renderPage(final HttpServletRequest request,
                          final HttpServletResponse response,
                          final DbConnector db,
                          final SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
AppHelper.checkModuleAccess(request, session, db, "1", true);

final String prefix = AppHelper.getScriptName(request);
final String emptyText = "";
final StringBuilder html = new StringBuilder();

// The form built in the default branch posts 4 here through its hidden field, which selects the
// registration branch.
final int mode = AppHelper.getIntParam(request, "rpMode");

switch (mode) {
    // Modes 1 to 3 fall through to an empty break, so the page is written with no body.
    case 1:

    case 2:

    case 3:
        break;

    // Modes 4 and 5 share the registration code; reply collects the result that appendReply adds
    // to the page, even when an exception left it empty.
    case 4:

    case 5:

        final StringBuilder reply = new StringBuilder();
        try {
            if (false) throw new SQLException();
            AppHelper.initSettings(request, db, session);
            // Settings are loaded and the record limit for `services` is checked before any
            // request value is read or any row is written.
            AppHelper.checkRecordLimit(db, session, "`services`", session.getServiceLabel());

            // When the form came from a popup, the service picker refresh script is left out of
            // the final header message.
            final boolean fromPopup = AppHelper.isNotBlank(AppHelper.getAttrString(request, "frompopJS"));
            final String name = AppHelper.getStringAttr(request, "Name");
            final String description = AppHelper.getTrimmedParam(request, "Description");
            final double price = AppHelper.getDoubleParam(request, "Price");
            // A blank barcode becomes null, which sqlText later stores as an empty string; a
            // non-null one is upper-cased, so ab12 is saved as AB12.
            String barcode = AppHelper.trimToNull(AppHelper.getAttrString(request, "Barcode"));

            if (barcode != null) {
                barcode = barcode.toUpperCase();
            }

            // LocationID defaults to 0. Only multi-office sessions read the location filter, with
            // -1 as its default, the same default the form's location picker is given. A blank
            // result falls back to 0.
            String locationId = "0";
            if (session.isMultiOfficeLocation()) {
                locationId = AppHelper.locationFilterValue(request, session, db, "-1");
            }

            if (AppHelper.isBlank(locationId)) {
                locationId = "0";
            }

            // Taxable stays 1 unless tax is enabled and the request carries a Taxable value, so
            // with tax disabled every new service is stored as taxable.
            int taxable = 1;

            if ((session.getSettingInt("TaxEnabled") == 1) && AppHelper.isNotNullString(AppHelper.getRequestParam(request, "Taxable"))) {
                taxable = AppHelper.getIntValue(request, "Taxable");
            }

            // Category and image fields keep these defaults, category 1 and empty images, unless
            // product attributes are enabled.
            int categoryId = 1;
            String thumbImage = "";
            String image1 = "";
            String image2 = "";
            String image3 = "";
            String image4 = "";

            if (session.getSettingInt("UseProductsAttributes") == 1) {
                categoryId = AppHelper.categoryIdByName(db, session, AppHelper.getIntValue(request, "CategoryID"),
                        AppHelper.getAttrString(request, "Category"));

                // A lookup result of 0 is replaced by category 1, so the row never gets CategoryID
                // 0.
                if (categoryId == 0) {
                    categoryId = 1;
                }

                thumbImage = AppHelper.getAttrString(request, "ThumbImage");

                final String thumbImageUrl = AppHelper.getAttrString(request, "ThumbImageUrl");

                // The thumbnail URL is used only when no ThumbImage value was sent; the value
                // returned by downloadThumb then fills the empty thumbnail.
                if (AppHelper.isBlank(thumbImage) && AppHelper.isNotBlank(thumbImageUrl)) {
                    thumbImage = AppHelper.downloadThumb(thumbImageUrl, session, false);
                }

                image1 = AppHelper.getAttrString(request, "Image1");
                image2 = AppHelper.getAttrString(request, "Image2");
                image3 = AppHelper.getAttrString(request, "Image3");
                image4 = AppHelper.getAttrString(request, "Image4");
            }

            // The name check comes after all values are read. The thrown exception is caught by
            // the generic handler below, which puts its message in the footer and leaves reply
            // empty.
            if (AppHelper.isBlank(name)) {
                throw new ConnectionException(AppHelper.translate(session, session.getServiceLabel()) + " "
                        + AppHelper.translate(session, "name not provided"));
            }

            int serviceId = 0;

            // Names are matched exactly. An existing service is neither changed nor duplicated;
            // its ID is reported in the header and returned in the reply.
            ResultSetWrapper existing = db.query("select `ID` from `services` where `Name`='" + sqlText(name) + "' limit 1");

            if (existing.next()) {
                serviceId = existing.getInt("ID");
                session.setHeaderBuffer("Specified " + session.getServiceLabel() + " already exist with ID:" + serviceId);
            } else {
                // Builds one INSERT ... SET statement with ID set to NULL so the database assigns
                // it. Status is always 1, and every text value passes through sqlText.
                String insertSql = "INSERT INTO `services` set `ID`=NULL " + ",`Name`= '" + sqlText(name) + "'"
                        + ",`Description`='" + sqlText(description) + "' " + ",`Price`= '" + price + "'" + ",`Status`=1" + ",`Taxable`= "
                        + taxable + "" + ",`Barcode`='" + sqlText(barcode) + "'" + ",`LocationID`='" + sqlText(locationId) + "'";

                // The category and image columns are appended step by step and are written with
                // their defaults even when product attributes are off.
                String withCategory = insertSql + ",`CategoryID`='" + categoryId + "'";
                String withThumb = withCategory + ",`ThumbImage`='" + sqlText(thumbImage) + "'";
                String withImage1 = withThumb + ",`Image1`='" + sqlText(image1) + "'";
                String withImage2 = withImage1 + ",`Image2`='" + sqlText(image2) + "'";
                String withImage3 = withImage2 + ",`Image3`='" + sqlText(image3) + "'";
                String withImage4 = withImage3 + ",`Image4`='" + sqlText(image4) + "'";

                db.executeUpdate(withImage4);
                // The new ID is read right after the insert and keys the `services_cust` row,
                // which has to exist before the custom field update below can change it.
                serviceId = db.fetchLastInsertId();
                db.executeUpdate("INSERT INTO `services_cust` (`__ID`) values (" + serviceId + " )");

                String updateSql = "update `services_cust`  set ";

                // buildCustomFieldClause returns the SET part built from the request's custom
                // fields. When it is blank the update is skipped, because updateSql would then end
                // in "set  where".
                String customFields = AppHelper.buildCustomFieldClause("services", -2, null, request, html, session, db);

                updateSql += customFields;

                updateSql += " where `__ID`=" + serviceId;

                try {
                    if (AppHelper.isNotBlank(customFields)) {
                        db.executeUpdate(updateSql);
                    }
                } catch (Exception ignored) {
                    // a failed custom field update does not stop the registration
                }

                if (session.isMultiOfficeWithLocations()) {
                    // Per-location prices use the list position plus one as LocationID and read
                    // Price_1, Price_2 and so on, the names the form gives these inputs. Example:
                    // with three locations, the second disabled and Price_3 set to 12.5, one row
                    // is written, for LocationID 3 at 12.5. Blank, zero or negative prices are
                    // skipped.
                    for (int index = 0; index < session.officeLocations.size(); index++) {
                        if (session.officeLocations.get(index).isEnabled() && AppHelper.isNotBlank(AppHelper.getRequestParam(
                                request,  "Price_" + (index + 1)))) {
                            final double locationPrice = AppHelper.getDoubleParam(request,  "Price_" + (index + 1));

                            if (locationPrice > 0) {
                                db.executeUpdate("insert into  `services_price_loc` set `ServiceID`=" + serviceId + " , `LocationID`="
                                        + (index + 1) + " ,`Price`='" + locationPrice + "'");
                            }
                        }
                    }
                }

                // The submission is recorded and the activity logged only for a new service, not
                // for a duplicate name.
                AppHelper.recordFormSubmission(request, db, session);
                AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, session.getServiceLabel()) + " " + AppHelper.translateText(session, "with") + " ID:" + serviceId);

                session.setHeaderBuffer(AppHelper.translate(session, session.getServiceLabel()) + " " + AppHelper.translate(session, "with")
                        + " ID: " + serviceId + " " + AppHelper.translate(session, "registered")
                        +  ((session.headlessMode || fromPopup) ? "" : "<script> pU.refreshPop('servicepicker');</script>"));

            }

            // Headless sessions get the ID through appendTransactionId, and other sessions get a
            // ServiceID element; for a duplicate name this is the existing ID.
            if (session.headlessMode) {
                AppHelper.appendTransactionId(reply, session, serviceId);
            } else {
                reply.append("<ServiceID val=\"" + serviceId + "\" />");
            }
        } catch (SQLException ex) {
            // SQL failures are logged with the last query run and this servlet's info string. Any
            // other exception, such as the missing-name one, has its message shown in the footer.
            AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, this.getServletInfo());
        } catch (Exception ex) {
            session.setFooterBuffer(ex.getMessage());
        }

        AppHelper.appendReply(html, session, reply.toString());

        break;

    // Any other mode renders the registration form, which posts back with rpMode 4.
    default:

        // The Import Data link to the import servlet is shown only to the user whose ID is 1.
        AppHelper.appendHtml(html, "       \n"
                + (session.getUserId() == 1 ? "<p class=\"left\">  <a  "
                        + "  href=\"Admin_ServCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/> "
                        + AppHelper.translate(session, "Import Data") + "</a></p>" : ""));

        AppHelper.writeHiddenFields(html, session, prefix, new String[] { "rpMode", "4" });

        // On blur the name field loads checkentitynameexists.jsp with e=2 into the namecheck
        // paragraph, showing a spinner until the reply arrives.
        AppHelper.writeTextInput(html, session, true, AppHelper.translate(session, "Name"), 150, new String[] { "name", "Name",
                "value", "", "onblur", (
                "$('#" + prefix + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load("
                        + "'checkentitynameexists.jsp?e=2&n='+encodeURI(this.value))") });

        AppHelper.appendHtml(html, "<p id='" + prefix + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;"
                + "margin-right: 20px;height: 15px;'><p>");

        AppHelper.writeTextArea(html, session, "Description", "", AppHelper.translate(session, "Description"), "htmleditable_light",
                false, new String[] { "rows", "3" });

        AppHelper.appendAmountInput(html, session, "Price", "0", session.getCurrencyHtmlEntity(),
                AppHelper.translate(session, "Price"), true, prefix);

        if (session.getSettingInt("TaxEnabled") == 1) {
            AppHelper.writeCheckbox(html, session, "Taxable", "1", "0", true, AppHelper.translate(session, "Taxable"),
                    null);
        }

        // The barcode field checks its value the same way with e=5 and offers a scan button that
        // calls scanbrowser with the field's id. Enter key events in the field are cancelled, so
        // pressing Enter there does not submit the form.
        AppHelper.writeFieldGroup(html, session, AppHelper.translate(session, "Barcode"),
                "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\"" + prefix
                        + "BarcodeEntry\" maxlength=\"30\"" + " onblur=\"$('#" + prefix
                        + "bcodecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking barcode').load("
                        + "'checkentitynameexists.jsp?e=5&n='+encodeURI(this.value))\" " + " />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;"
                        + "margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + prefix + "BarcodeEntry')\"/>"
                        + "<script> $('#" + prefix + "BarcodeEntry').bind('keypress keydown keyup', "
                        + "function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                        + "<p id='" + prefix + "bcodecheck' style='display: table-row;text-align: center;margin-top: -15px;margin-bottom: 10px;"
                        + "margin-right: 20px;height: 15px;'><p>" + "</div>");

        // Category and image pickers appear only with product attributes on, the same setting that
        // makes the registration branch read them.
        if (session.getSettingInt("UseProductsAttributes") == 1) {
            AppHelper.appendCategoryPicker(html, session, db, prefix);
            AppHelper.writeImagePicker(html, session, "imagepicker", "ThumbImage", "Thumbnail Image");
            AppHelper.writeImagePicker(html, session, "imagepicker", "Image1", "Image 1");
            AppHelper.writeImagePicker(html, session, "imagepicker", "Image2", "Image 2");
            AppHelper.writeImagePicker(html, session, "imagepicker", "Image3", "Image 3");
            AppHelper.writeImagePicker(html, session, "imagepicker", "Image4", "Image 4");
        }

        AppHelper.renderCustomFieldsForTable("services", 1, null, request, html, session, db);

        if (session.isMultiOfficeLocation()) {
            AppHelper.appendHtml(html, "<div class=\"callout callout-info\"><p>"
                    + AppHelper.translate(session, "If the " + session.getServiceLabel() + " is for a particular "
                            + session.getOfficeLocationLabel() + " then specify the " + session.getOfficeLocationLabel() + "")
                    + "</p>" + "</div>");

            // The picker's -1 default matches the default used when the registration branch reads
            // the location filter.
            AppHelper.writeLocationPicker(html, session, "", "-1");

            if (session.isMultiOfficeWithLocations()) {
                AppHelper.appendHtml(html, "<div class=\"callout callout-info\"><p>Alternatively you can  specify price for certain  "
                        + session.getOfficeLocationLabel() + "s</p>" + "</div>");

                // Adds one optional price input per enabled location, named Price_ plus the list
                // position plus one, which the registration loop reads back by the same index.
                for (int index = 0; index < session.officeLocations.size(); index++) {
                    if (session.officeLocations.get(index).isEnabled()) {
                        AppHelper.appendAmountInput(html, session, "Price_" + (index + 1), "", session.getCurrencyHtmlEntity(),
                                session.officeLocations.get(index).getLabel() + " - " + AppHelper.translate(session, "Price"), false, null);
                    }
                }
            }
        }

        AppHelper.writeDefaultControls(html, session, prefix);

        break;
}

// Both branches end here; the collected html is written with the translated page title and the
// current mode.
AppHelper.writeOutput(request, response, db, session,
        AppHelper.translate(session, "Register") + " " + AppHelper.translate(session, session.getServiceLabel()), html, mode);
    }

    // A null value is passed on as the empty string before escaping, so escapeSqlString never
    // receives null.
    private static String sqlText(final String value) {
        return AppHelper.escapeSqlString(value == null ? "" : value);
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to logSqlErrorNamed when registration hits an SQL error.
        return "Admin_ServCreate";
    }
}
