/*
 * Edits one row of the `rawmaterials` table through renderPage, which branches on the rpMode
 * request parameter. With an unmatched mode it loads the row and its `rawmaterials_cust` companion
 * by ID and renders an edit form whose hidden rpMode is 5. Posting that form back with mode 4 or 5
 * reads the fields, rebuilds the unit-of-measure conversion string, and updates both tables. Both
 * paths append HTML to one StringBuilder, which writeOutput sends at the end, while status and
 * error text travel through the SessionSettings header and footer buffers.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

@WebServlet(name = "RawM_Edit", urlPatterns = {"/RawM_Edit", "/RawM_Edit.jsp"})
public class RawMaterialEdit extends BaseServlet {

  // Modes 1 to 3 append nothing, so writeOutput receives an empty builder. Modes 4 and 5 save the
  // record, and every other value, including a missing rpMode, shows the form.
  @Override
  public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector dbConnector, SessionSettings settings) {
    // The session and module-access checks run before any parameter is read or any query is made.
    AppHelper.checkSession(req, res, settings, dbConnector);
    AppHelper.checkModuleAccess(req, settings, dbConnector, "120", true);
    String script_name = AppHelper.getScriptName(req);
    String message = "";
    StringBuilder builder = new StringBuilder();
    int rpMode = AppHelper.getIntParam(req, "rpMode");
    switch (rpMode) {
      case 1:
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
      case 5: {
        String ID = null;
        String Status = null;
        String Name = null;
        String Measure = null;
        String ReOderLevel = null;
        String Barcode = null;
        String MeasureC = null;
        double Price = 0;
        // Every failure in the save path lands in one of the two catch blocks below, and
        // appendReply still runs after them.
        try {
          // keeps the SQLException handler below reachable for the compiler
          if (false) {
            throw (SQLException) null;
          }
          AppHelper.prepareRequest(req, dbConnector, settings);
          ID = AppHelper.getTextParam(req, "ID");
          Name = AppHelper.getTextParam(req, "Name");
          Measure = AppHelper.getTextParam(req, "Measure");
          ReOderLevel = AppHelper.getTextParam(req, "ReOderLevel");
          Price = AppHelper.getDoubleParam(req, "Price");
          Barcode = AppHelper.getTextParam(req, "Barcode");
          if (Barcode != null) {
            Barcode = Barcode.toUpperCase();
          }
          // An empty Status parameter is stored as "0", so a disabled record does not depend on
          // the client sending an explicit value.
          if (AppHelper.isNonEmpty(AppHelper.getParamValue(req, "Status"))) {
            Status = AppHelper.getTextParam(req, "Status");
          } else {
            Status = "0";
          }

          Measure = Measure.toUpperCase();
          MeasureC = "";
          // Up to three quantity and unit pairs come from the form's conversion rows. A pair is
          // kept only when its quantity is positive and its unit has text.
          int UOMQTY_1 = AppHelper.getIntParam(req, "UOMQTY_1");
          String UOM_1 = AppHelper.getTextParam(req, "UOM_1");
          int UOMQTY_2 = AppHelper.getIntParam(req, "UOMQTY_2");
          String UOM_2 = AppHelper.getTextParam(req, "UOM_2");
          int UOMQTY_3 = AppHelper.getIntParam(req, "UOMQTY_3");
          String UOM_3 = AppHelper.getTextParam(req, "UOM_3");
          //CREATING THE UOM ATTRIBUTE
          if ((UOMQTY_1 > 0) && AppHelper.hasText(UOM_1)) {
            MeasureC = UOMQTY_1 + "_" + UOM_1;
          }
          if ((UOMQTY_2 > 0) && AppHelper.hasText(UOM_2)) {
            MeasureC += "," + UOMQTY_2 + "_" + UOM_2;
          }
          if ((UOMQTY_3 > 0) && AppHelper.hasText(UOM_3)) {
            MeasureC += "," + UOMQTY_3 + "_" + UOM_3;
          }
          // If the first pair was skipped, the string begins with a separator, such as ",24_PCS",
          // and the ',' trim targets that leading comma.
          MeasureC = AppHelper.trimLeadingChar(MeasureC, ',');

          String LocationID = "";
          // The location is taken from the request only in multi-office setups. An empty result in
          // either case is stored as "0".
          if (settings.isMultiOfficeLocation()) {
            LocationID = AppHelper.locationFilterValue(req, settings, dbConnector, "-1");
          }
          if (AppHelper.isEmptyText(LocationID)) {
            LocationID = "0";
          }

          String CategoryID = "1", ThumbImage = "", Image1 = "", Image2 = "", Image3 = "", Image4 = "";
          // The same setting is checked again when the SQL is built, so category and image columns
          // are read and written only together. Otherwise the defaults here never reach the query.
          if (settings.getIntSetting("UseProductsAttributes") == 1) {
            CategoryID = AppHelper.getTextParam(req, "CategoryID");
            ThumbImage = AppHelper.getTextParam(req, "ThumbImage");
            Image1 = AppHelper.getTextParam(req, "Image1");
            Image2 = AppHelper.getTextParam(req, "Image2");
            Image3 = AppHelper.getTextParam(req, "Image3");
            Image4 = AppHelper.getTextParam(req, "Image4");
          }

          // A missing Name or Price throws, and the generic catch puts the message in the footer,
          // so neither table is updated.
          if (AppHelper.isEmptyText(Name) || AppHelper.isEmptyValue(Price)) {
            throw new ConnectionException("Either " + settings.getRawMaterialLabel() + "'s Name, OR Price   not provided");
          } else {
            // Status is written as a bare value and the other columns are quoted. Price is
            // concatenated from the double, so 12.5 becomes '12.5'.
            String sql = "update  `" + "rawmaterials" + "` set "
                + " `Status`=" + Status + " ,"
                + "`Name`='" + Name + "',"
                + "`Measure`='" + Measure + "',"
                + "`MeasureC`='" + MeasureC + "',  "
                + "`Price`='" + Price + "', "
                + "`LocationID`='" + LocationID + "',"
                + "`ReOderLevel`='" + ReOderLevel + "', "
                + "`Barcode`='" + Barcode + "' ";

            if (settings.getIntSetting("UseProductsAttributes") == 1) {
              sql += ",`CategoryID`=" + CategoryID + "";
              sql += ",`ThumbImage`='" + ThumbImage + "'";
              sql += ",`Image1`='" + Image1 + "'";
              sql += ",`Image2`='" + Image2 + "'";
              sql += ",`Image3`='" + Image3 + "'";
              sql += ",`Image4`='" + Image4 + "'";
            }

            // The update is limited to the single row whose ID came from the form.
            sql += " where `ID`=" + ID;
            dbConnector.executeUpdate(sql);

            sql = "update `" + "rawmaterials" + "_cust`  set ";
            // The custom-field clause is built from the request. When it comes back empty, the
            // second update is skipped, since the statement would otherwise have nothing between
            // set and where.
            String cusSql = AppHelper.buildCustomFieldClause("rawmaterials", -2, null, req, builder, settings, dbConnector);
            sql += cusSql;
            sql += " where `__ID`=" + ID;

            if (!cusSql.equalsIgnoreCase("")) {
              dbConnector.executeUpdate(sql);
            }

            // Logging runs only after both updates have returned without an exception.
            AppHelper.logFormSubmission(req, dbConnector, settings);
            AppHelper.logActivity(req, settings, dbConnector, AppHelper.translateForLog(settings, "updated") + " " + AppHelper.translateForLog(settings, settings.getRawMaterialLabel()) + " " + AppHelper.translateForLog(settings, "with") + " ID:" + ID);
            // The header message also carries a script that refreshes the 'rawmaterialpicker'
            // popup, so an open picker shows the edited record.
            settings.setHeaderBuffer("Edited  " + settings.getRawMaterialLabel() + " with ID: " + ID + "  Saved"
                + "<script> pU.refreshPop('rawmaterialpicker');</script>");
          }
        } catch (SQLException se) {
          // SQL errors are logged together with the last query and this servlet's info name, and
          // nothing is written to the footer.
          AppHelper.logSqlErrorNamed(dbConnector.getLastQuery(), se, settings, getServletInfo());
        } catch (Exception ex) {
          // Validation messages and any other exception text reach the page through the footer
          // buffer.
          settings.setFooterBuffer(ex.getMessage());
        }
        AppHelper.appendReply(builder, settings, null);
        break;
      }
      default:
        // SHOW EDIT FORM
        String srch = AppHelper.getRawParam(req, "ID");
        ResultSetWrapper r = dbConnector.query(
            "SELECT `"
            + "rawmaterials"
            + "`.*,`"
            + "rawmaterials"
            + "_cust`.* FROM `" + "rawmaterials" + "`,`" + "rawmaterials"
            + "_cust` where `" + "rawmaterials" + "`.`ID` = `" + "rawmaterials" + "_cust`.`__ID` and "
            + " `ID`=" + srch);
        // Only the first row is read, and the form below is filled from that row.
        r.next();
        // The hidden rpMode of 5 routes the submitted form to the save branch.
        AppHelper.appendHiddenParams(builder, settings, script_name, new String[]{"rpMode", "5"});
        AppHelper.appendFormField(builder, settings, "ID", r.getString("ID"), "ID", script_name + "_ID");
        AppHelper.appendToggleField(builder, settings, "Status", "1", "0", r.getInt("Status") == 1, AppHelper.translate(settings, "Status") + "(" + AppHelper.translate(settings, "enable") + "/" + AppHelper.translate(settings, "disable") + ")", null);
        AppHelper.appendTextField(builder, settings, "Name", r.getString("Name"), AppHelper.translate(settings, "Name"), 150);
        AppHelper.appendLabeledTextInputMaxLength(builder, settings, false, AppHelper.translate(settings, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", 5, new String[]{"name", "Measure", "value", r.getString("Measure"), "onchange", "$('." + script_name + "UOM1').text(this.value)"});

        // When no conversions are stored, a link is shown that reveals the hidden conversion block
        // and removes its own paragraph.
        if (AppHelper.isEmptyText(r.getString("MeasureC"))) {
          AppHelper.appendHtml(builder, "<p style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><a   onclick=\"$('#" + script_name + "moreuom').show();$(this).parent().remove();\" >" + AppHelper.translate(settings, "add More UOM") + "</a><p>");
        }
        // An empty MeasureC splits into {""}, so the guards below test isEmpty as well as length
        // before splitting each entry on '_'.
        String mC[] = r.getString("MeasureC").split(",");
        AppHelper.appendHtml(builder, "<div id=\"" + script_name + "moreuom\" style='" + (AppHelper.isEmptyText(r.getString("MeasureC")) ? "display:none" : "") + "'>");

        // The span in each row shows the previous row's unit, so the rows chain together. Editing
        // Measure updates the UOM1 spans, UOM_1 updates the UOM2 span, and UOM_2 updates the UOM3
        // span, each through its onchange handler.
        AppHelper.appendFormGroup(builder, settings, "Unit of measure Conversions",
            "<div class=\"form-group\"><input class=\"form-control2\"  value=\"" + (mC != null && mC.length > 0 && !mC[0].isEmpty() ? mC[0].split("_")[0] : "")
            + "\" name=\"UOMQTY_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='" + script_name + "UOM1'>" + r.getString("Measure") + "</span> = 1 "
            + "<input class=\"form-control2\" value=\"" + (mC != null && mC.length > 0 && !mC[0].isEmpty() ? mC[0].split("_")[1] : "")
            + "\" name=\"UOM_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\"  onchange=\"$('." + script_name + "UOM2').text(this.value)\" />"
            + "</div>"
            + "<div class=\"form-group\">"
            + "<input class=\"form-control2\" value=\"" + (mC != null && mC.length > 1 && !mC[1].isEmpty() ? mC[1].split("_")[0] : "")
            + "\" name=\"UOMQTY_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='" + script_name + "UOM2'>" + (mC != null && mC.length > 0 && !mC[0].isEmpty() ? mC[0].split("_")[1] : "") + "</span> = 1 "
            + "<input class=\"form-control2\" value=\"" + (mC != null && mC.length > 1 && !mC[1].isEmpty() ? mC[1].split("_")[1] : "")
            + "\" name=\"UOM_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" onchange=\"$('." + script_name + "UOM3').text(this.value)\" />"
            + "</div>"
            + "<div class=\"form-group\">"
            + "<input class=\"form-control2\" value=\"" + (mC != null && mC.length > 2 && !mC[2].isEmpty() ? mC[2].split("_")[0] : "")
            + "\" name=\"UOMQTY_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='" + script_name + "UOM3'>" + (mC != null && mC.length > 1 && !mC[1].isEmpty() ? mC[1].split("_")[1] : "") + "</span> = 1 "
            + "<input class=\"form-control2\" value=\"" + (mC != null && mC.length > 2 && !mC[2].isEmpty() ? mC[2].split("_")[1] : "")
            + "\" name=\"UOM_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" />"
            + "</div>");
        AppHelper.appendHtml(builder, "</div>");
        // The price label contains a UOM1 span, so it follows changes to the Measure field as
        // well.
        AppHelper.appendAmountInput(builder, settings, "Price", r.getRoundedDouble("Price"), settings.getCurrencySymbol(),
            AppHelper.translate(settings, "Cost Price (for 1 <span class='" + script_name + "UOM1'>" + r.getString("Measure") + "</span>)"), true, script_name);
        AppHelper.writeIntegerInputRequired(builder, settings, "ReOderLevel", r.getString("ReOderLevel"), AppHelper.translate(settings, "ReOrder Level"), true);
        // The key handler cancels Enter (keyCode 13) in the barcode box, so pressing Enter there
        // does not submit the form. The scan icon passes the box's id to scanbrowser.
        AppHelper.appendFormGroup(builder, settings, AppHelper.translate(settings, "Barcode"),
            "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\""
            + AppHelper.nullToEmpty(r.getString("Barcode")) + "\" id=\"" + script_name + "BarcodeEntry\" />"
            + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"
            + script_name + "BarcodeEntry')\"/>"
            + "<script> $('#" + script_name + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
            + "</div>");

        // An image preview is shown only when the stored file name has text, and it is loaded from
        // res/img/items/.
        if (settings.getIntSetting("UseProductsAttributes") == 1) {
          AppHelper.appendCategoryPickerWithValue(builder, settings, dbConnector, script_name, r.getString("CategoryID"));
          AppHelper.appendImagePicker(builder, settings, "imagepicker", "ThumbImage", r.getString("ThumbImage"), "Thumbnail Image", true, false, AppHelper.hasText(r.getString("ThumbImage")) ? "<div class=' text-center bordered'><img src='res/img/items/" + r.getString("ThumbImage") + "' class='img-squared ThumbImage'/></div>" : "");
          AppHelper.appendImagePicker(builder, settings, "imagepicker", "Image1", r.getString("Image1"), "Image 1", true, false, AppHelper.hasText(r.getString("Image1")) ? "<div class=' text-center bordered'><img src='res/img/items/" + r.getString("Image1") + "' class='img-squared ThumbImage'/></div>" : "");
          AppHelper.appendImagePicker(builder, settings, "imagepicker", "Image2", r.getString("Image2"), "Image 2", true, false, AppHelper.hasText(r.getString("Image2")) ? "<div class=' text-center bordered'><img src='res/img/items/" + r.getString("Image2") + "' class='img-squared ThumbImage'/></div>" : "");
          AppHelper.appendImagePicker(builder, settings, "imagepicker", "Image3", r.getString("Image3"), "Image 3", true, false, AppHelper.hasText(r.getString("Image3")) ? "<div class=' text-center bordered'><img src='res/img/items/" + r.getString("Image3") + "' class='img-squared ThumbImage'/></div>" : "");
          AppHelper.appendImagePicker(builder, settings, "imagepicker", "Image4", r.getString("Image4"), "Image 4", true, false, AppHelper.hasText(r.getString("Image4")) ? "<div class=' text-center bordered'><img src='res/img/items/" + r.getString("Image4") + "' class='img-squared ThumbImage'/></div>" : "");
        }

        // Custom fields are rendered from the same joined row, so values from the `_cust` table
        // are shown in the form.
        AppHelper.renderCustomFieldsForTable("rawmaterials", 0, r, req, builder, settings, dbConnector);
        if (settings.isMultiOfficeLocation()) {
          // The location select starts at the stored LocationID, and the save path later turns an
          // empty choice into "0".
          AppHelper.appendHtml(builder, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(settings, "If the") + " " + settings.getRawMaterialLabel() + " " + AppHelper.translate(settings, "is for a particular") + " " + settings.getLocationLabel() + " " + AppHelper.translate(settings, "then specify the") + " " + settings.getLocationLabel() + "</p>" + "</div>");
          AppHelper.appendLocationSelect(builder, settings, r.getString("LocationID"), "-1");
        }
        AppHelper.defaultDataEntryFormFooter(builder, settings, script_name);
        r.refreshRows();
        break;
    }
    // The page title combines the translated "Edit " with the configured raw-material label, and
    // rpMode is passed along with the collected HTML.
    AppHelper.writeOutput(req, res, dbConnector, settings, AppHelper.translate(settings, "Edit " + settings.getRawMaterialLabel()), builder, rpMode);
  }

  @Override
  public String getServletInfo() {
    // This name also labels SQL errors logged by the save branch.
    return "RawM_Edit";
  }
}
