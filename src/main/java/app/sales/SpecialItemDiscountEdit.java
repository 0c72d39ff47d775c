/*
 * Serves the edit page for special item discounts and saves its submissions to the
 * special_items_discounts table. Every request first passes the session and module checks, then
 * branches on rpMode. Modes 4 and 5 read the posted fields and run one UPDATE (positive ID) or
 * INSERT statement, then log it. Any mode outside 1 to 5 renders the form, filled from the stored
 * row when an ID is given, and that form posts back with rpMode 5, so the two branches make one
 * round trip. Both branches fill one buffer that writeOutput sends with a translated page title.
 */
package app.sales;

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
 * One servlet answers both the plain path and the .jsp path, so either URL reaches the same
 * renderPage.
 */
@WebServlet(name = "SpecialItemDiscount_Edit", urlPatterns = {
    "/SpecialItemDiscount_Edit",
    "/SpecialItemDiscount_Edit.jsp"})
public class SpecialItemDiscountEdit extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector clsDb, SessionSettings clsSession) {
        // The session is checked before module "193" access, so the module test always sees a
        // checked session.
        AppHelper.checkSession(request, response, clsSession, clsDb);
        AppHelper.checkModuleAccess(request, clsSession, clsDb, "193", true);

        String str_scriptname = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        // Picks the branch below: 4 and 5 save, 1 to 3 do nothing and only send the empty buffer,
        // and any other value shows the edit form.
        int rpmode = AppHelper.readIntParam(request, "rpMode");

        //<editor-fold defaultstate="collapsed" desc=" Server Process - Function Process or GET Data ">
        switch (rpmode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                //*** Page For Insert OR Update ******************** 
                try {
                    if (false) throw new SQLException();
                    AppHelper.verifyCsrfToken(request, clsDb, clsSession);
                    // A null or empty location becomes "0", which the location filter used
                    // elsewhere in this class treats as shared by every location (the OR
                    // LocationID=0 clause).
                    String str_LocationID = AppHelper.locationFilter(request, clsSession, clsDb);
                    if (str_LocationID == null || str_LocationID.isEmpty()) {
                        str_LocationID = "0";
                    }
                    int int_ID = AppHelper.getIntParam(request, "ID");
                    int int_Status = AppHelper.getIntParam(request, "Status");
                    // New records are always stored as enabled, whatever Status was posted; the
                    // form shows the status toggle only for rows that already exist.
                    if (int_ID == 0) {
                        int_Status = 1;
                    }

                    String str_Discount = AppHelper.getTrimmedParam(request, "Discount");
                    // An empty discount aborts the save before any SQL runs; the general catch
                    // below turns this message into the page error.
                    if (AppHelper.isEmptyText(str_Discount)) {
                        throw new ConnectionException("Discount value cannot be empty");
                    }

                    String str_Currency = AppHelper.getTrimmedParam(request, "Currency");
                    // "-1" matches the form's default currency value for a new record.
                    if (str_Currency == null || str_Currency.isEmpty()) {
                        str_Currency = "-1";
                    }

                    int int_MinimumQty = AppHelper.getIntParam(request, "MinimumQty");
                    String str_ItemType = AppHelper.getTrimmedParam(request, "ItemType");
                    // "-1" is the value of the form's "Any" option, so a missing type means any
                    // item type.
                    if (str_ItemType == null || str_ItemType.isEmpty()) {
                        str_ItemType = "-1";
                    }

                    String str_ItemIDS = AppHelper.getTrimmedParam(request, "ItemIDS");
                    // Passes the comma (char 44) to trimChar; the picker script prefixes every
                    // added entry with a comma, so a raw value such as ",p12,s5" begins with one.
                    str_ItemIDS = AppHelper.trimChar(str_ItemIDS, (char) 44); 

                    String str_Desc = AppHelper.getTrimmedParam(request, "Desc");

                    // An empty date becomes the bare word NULL so the column is stored as SQL
                    // NULL; a filled one is escaped and single-quoted. The other three date and
                    // time fields follow the same rule, e.g. a start time "08:30" becomes '08:30'.
                    String str_StartDate = AppHelper.getTrimmedParam(request, "startDate");
                    if (AppHelper.isEmptyText(str_StartDate)) {
                        str_StartDate = "NULL";
                    } else {
                        str_StartDate = "'" + sqlEscape(str_StartDate) + "'";
                    }

                    String str_StopDate = AppHelper.getTrimmedParam(request, "stopDate");
                    if (AppHelper.isEmptyText(str_StopDate)) {
                        str_StopDate = "NULL";
                    } else {
                        str_StopDate = "'" + sqlEscape(str_StopDate) + "'";
                    }

                    String str_StartTime = AppHelper.getTrimmedParam(request, "startTime");
                    if (AppHelper.isEmptyText(str_StartTime)) {
                        str_StartTime = "NULL";
                    } else {
                        str_StartTime = "'" + sqlEscape(str_StartTime) + "'";
                    }

                    String str_StopTime = AppHelper.getTrimmedParam(request, "stopTime");
                    if (AppHelper.isEmptyText(str_StopTime)) {
                        str_StopTime = "NULL";
                    } else {
                        str_StopTime = "'" + sqlEscape(str_StopTime) + "'";
                    }

                    String dbSQLInsert;
                    // A positive ID updates that row. Without permission 35 the WHERE clause also
                    // requires the row's location to be the session's own or 0, so an ID outside
                    // those locations matches no row and nothing changes.
                    if (int_ID > 0) {
                        dbSQLInsert = "update `"  + "special_items_discounts`  set"
                                + "`LocationID`=" + str_LocationID + ","
                                + "`Status`=" + int_Status + ","
                                + "`Discount`='" + sqlEscape(str_Discount) + "',"
                                + "`Currency`='" + sqlEscape(str_Currency) + "' ,"
                                + "`MinimumQty`=" + int_MinimumQty + ","
                                + "`ItemType`='" + sqlEscape(str_ItemType) + "',"
                                + "`ItemIDS`='" + sqlEscape(str_ItemIDS) + "',"
                                + "`Desc`='" + sqlEscape(str_Desc) + "',"
                                + "`StartDate`=" + str_StartDate + ","
                                + "`StopDate`=" + str_StopDate + ","
                                + "`StartTime`=" + str_StartTime + ","
                                + "`StopTime`=" + str_StopTime + ""
                                + " where "
                                + "`ID`="+int_ID+""
                                + (clsSession.hasPermission(35) ? "" : " and (`LocationID`=" + clsSession.getLocationId() + " OR `LocationID`=0)")
                                 ;
                    } else {
                        // ID 0 inserts a new row using the same column list, in the INSERT ... SET
                        // form. Every identifier is backtick-quoted, which lets the column named
                        // Desc be used.
                        dbSQLInsert = "insert into `"  + "special_items_discounts`  set"
                                + "`LocationID`=" + str_LocationID + ","
                                + "`Status`=" + int_Status + ","
                                + "`Discount`='" + sqlEscape(str_Discount) + "',"
                                + "`Currency`='" + sqlEscape(str_Currency) + "' ,"
                                + "`MinimumQty`=" + int_MinimumQty + ","
                                + "`ItemType`='" + sqlEscape(str_ItemType) + "',"
                                + "`ItemIDS`='" + sqlEscape(str_ItemIDS) + "',"
                                + "`Desc`='" + sqlEscape(str_Desc) + "',"
                                + "`StartDate`=" + str_StartDate + ","
                                + "`StopDate`=" + str_StopDate + ","
                                + "`StartTime`=" + str_StartTime + ","
                                + "`StopTime`=" + str_StopTime + ""
                                 ;
                    }
                    clsDb.executeUpdate(dbSQLInsert);
                    // After an insert the generated key replaces 0, so both log messages below
                    // name the new record.
                    if (int_ID == 0) {
                        int_ID = clsDb.getLastInsertId();
                    }
                    AppHelper.logFormSubmission(request, clsDb, clsSession);
                    // The activity-log text is built from translated words, while the header
                    // message set two lines below is plain English.
                    String sysComment = AppHelper.translateWord(clsSession, "Updated") + " Special Discount " + AppHelper.translateWord(clsSession, "with") + " ID:" + int_ID;
                    AppHelper.logActivity(request, clsSession, clsDb, sysComment);
                    sysComment = "Specified  Special Discount with ID:" + int_ID + " Updated";
                    clsSession.setHeaderBuffer(sysComment);
                } catch (SQLException se) {
                    // SQL errors are reported with the last query text and the servlet name from
                    // getServletInfo; other exceptions, such as the empty-discount check above,
                    // only set the error message.
                    AppHelper.reportSqlError(clsDb.getLastQuery(), se, clsSession, getServletInfo());
                } catch (Exception e) {
                    clsSession.setErrorMessage(e.getMessage());
                }
                // Runs after success and failure alike, so the reply always carries either the
                // header message or the error.
                AppHelper.appendReply(out, clsSession, null);
                break;
            default:
                //*** Normal page with Edit Form, Row Display 
                int int_ID = AppHelper.getIntParam(request, "ID");
                // Stays null for a new record; each field below then falls back to an empty or
                // default value.
                ResultSetWrapper rs = null;
                if (int_ID > 0) {
                    rs = clsDb.executeQuery(
                            "SELECT * FROM `" + "special_items_discounts` where "
                            + " " + "`ID`=" + int_ID
                            + (clsSession.hasPermission(35) ? "" : " and (`LocationID`=" + clsSession.getLocationId() + " OR `LocationID`=0)")
                    );
                    // A missing row, or one outside the allowed locations, sets an error and
                    // leaves the switch without drawing the form; the page is still written below.
                    if (!rs.next()) {
                        clsSession.setErrorMessage(
                                AppHelper.translatePhrase(clsSession, "Record") + "  "
                                + AppHelper.translatePhrase(clsSession, "not found"));
                        rs.close();
                        break;
                    }
                }

                // Carries rpMode 5 in hidden fields, so submitting the form reaches the save
                // branch.
                AppHelper.appendHiddenParams(out, clsSession, str_scriptname, new String[]{"rpMode", "5"});
                // The ID row and the status toggle appear only when editing an existing record.
                if (rs != null) {
                    AppHelper.appendFieldRow(out, clsSession, "ID",
                            (rs != null) ? rs.getString("ID") : "",
                            AppHelper.translatePhrase(clsSession, "Special Discount") + " ID", str_scriptname + "_ID");

                    AppHelper.appendToggleField(out, clsSession, "Status", "1", "0",
                            (rs != null) ? rs.getInt("Status") == 1 : true,
                            AppHelper.translatePhrase(clsSession, "Status") + "(" + AppHelper.translatePhrase(clsSession, "enable") + "/" + AppHelper.translatePhrase(clsSession, "disable") + ")",
                            null, new String[0]);
                }
                AppHelper.appendLabeledField(out, clsSession, "Discount",
                        (rs != null) ? rs.getString("Discount") : "", AppHelper.translatePhrase(clsSession, "Discount (direct amount or %)"));
                AppHelper.appendTextFieldMax(out, clsSession, "Desc",
                        (rs != null) ? rs.getString("Desc") : "", AppHelper.translatePhrase(clsSession, "Description"),100);

                AppHelper.appendLocationField(out, clsSession,
                        (rs != null) ? rs.getString("LocationID") : "",
                        null, "");
                // A new record starts with currency -1, the same value the save branch uses when
                // no currency is posted.
                AppHelper.appendAmountFieldFlag(out, clsSession, str_scriptname,
                        (rs != null) ? rs.getInt("Currency") : -1, false);

                // A new record shows a minimum quantity of "0".
                AppHelper.writeIntegerInputRequired(out, clsSession, "MinimumQty", (rs != null) ? rs.getString("MinimumQty") : "0",
                        AppHelper.translatePhrase(clsSession, "Minimum Qty"), false);
                
                
                // The item-type options are -1 (any), 0 (service only) and 1 (product only). The
                // option equal to the stored value is marked selected; for a new record none is,
                // so the browser shows the first option, Any.
                AppHelper.appendCategoryPickerWithValue(out, clsSession, AppHelper.translatePhrase(clsSession, "Item Type"),
                        "<select class=\"form-control\" name=\"ItemType\" >"
                        + "<option value=\"-1\" " + ((rs != null) ? ((rs.getInt("ItemType") == -1) ? "selected" : "") : "") + " >Any</option>"
                        + "<option value=\"0\" " + ((rs != null) ? ((rs.getInt("ItemType") == 0) ? "selected" : "") : "") + " >" + clsSession.getServiceLabel() + " Only</option>"
                        + "<option value=\"1\" " + ((rs != null) ? ((rs.getInt("ItemType") == 1) ? " selected" : "") : "") + " >" + clsSession.getProductLabel() + " Only</option>"
                        + "</select>" 
                );
                // The list is read-only and gets the id scriptname + "ItemIDS", so only the picker
                // links and the Clear link in the next block change it.
                AppHelper.appendTextAreaField(out, clsSession, "ItemIDS", (rs != null) ? rs.getString("ItemIDS") : "",
                        AppHelper.translatePhrase(clsSession, "Specific Items ID (Optional)"),
                        null, false,
                        new String[]{"id", str_scriptname + "ItemIDS", "readonly", "readonly"}); 
                // Product type 1 shows only the product picker link, 0 only the service link, 2
                // both, and any other value neither. The category link depends only on the
                // UseProductsAttributes setting being 1.
                int int_productOnly = clsSession.getProductType(); 
                // The script creates each needed picker once, only if it is absent.
                // showItemSelector clears and refreshes the picker's second filter box, opens the
                // picker bound to the hidden input inside the clicked link, and focuses that
                // filter. updatecart then appends a comma, the input's pstype and the first cell
                // of the chosen row, e.g. picking product row 12 adds ",p12".
                AppHelper.appendRawHtml(out, 
                         "<div class=\"right\"><p class=\"link inline mr20\" onclick=\"$$('" + str_scriptname + "ItemIDS').value=''\"><span>Clear items</span></p>"
                         + ((int_productOnly != 1 && int_productOnly != 2)?((""))
                        : ("<p class=\"link inline mr10\" onclick=\"pU.ps." + str_scriptname + ".showItemSelector(this,'p')\"><input pstype=\"p\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + str_scriptname + ".updatecart\"/><span>Add " + clsSession.getProductLabel() + "-item </span></p>"))
                         + ((int_productOnly != 0 && int_productOnly != 2)?((""))
                        : ("<p class=\"link inline\" onclick=\"pU.ps." + str_scriptname + ".showItemSelector(this,'s')\"><input pstype=\"s\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + str_scriptname + ".updatecart\"/><span>Add " + clsSession.getServiceLabel() + "-item </span></p>"))
                        + ((clsSession.getIntSetting("UseProductsAttributes") != 1)?(""):
                        ("<p class=\"link inline ml10\" onclick=\"pU.ps." + str_scriptname + ".showItemSelector(this,'c')\"><input pstype=\"c\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + str_scriptname + ".updatecart\"/><span>Add item-" + clsSession.getItemCategoryLabel() + " </span></p>"))
                        + "</div>"
                        + ("<script>")
                        + ((int_productOnly != 1 && int_productOnly != 2)?((""))
                        : ("if(!pU[\"productpicker\"])        {"
                        + "        pU.create_productpicker();\n        }"))
                        + ((int_productOnly != 0 && int_productOnly != 2)?((""))
                        : ("if(!pU[\"servicepicker\"])        {"
                        + "        pU.create_servicepicker();\n        }"))
                        + ((clsSession.getIntSetting("UseProductsAttributes") != 1)?(""):(("if(!pU[\"prodcategorypicker\"])        {"
                        + "        pU.create_prodcategorypicker();\n        }")))
                        + ("pU.ps." + str_scriptname + ".showItemSelector=function(td,type)\n")
                        + ("{\n")
                        + (" if(type=='p'){")
                        + ("pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();")
                        + ("pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));")
                        + ("pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();")
                        + ("   }")
                        + (" else if(type=='s'){")
                        + ("pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).val('').keyup();")
                        + ("pU.servicepicker.setCurrentinstance_Show($(td).children('input').eq(0));")
                        + ("pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).focus();")
                        + ("    }")
                        + (" else{")
                        + ("pU.prodcategorypicker.dpDiv.find('.prodcategorypoptable input.filter').eq(1).val('').keyup();")
                        + ("pU.prodcategorypicker.setCurrentinstance_Show($(td).children('input').eq(0));")
                        + ("pU.prodcategorypicker.dpDiv.find('.prodcategorypoptable input.filter').eq(1).focus();")
                        + ("   }")
                        + ("};\n")
                        + (" pU.ps." + str_scriptname + ".updatecart=function(active_element,tr_)\n")
                        + "{\n" 
                        + "var type_=','+$(active_element).attr('pstype')+$(tr_).children('td')[0].innerHTML;"
                        + ("$$('" + str_scriptname + "ItemIDS').value+=type_;")                        
                        + "}\n"
                        + ("</script>")
                        );
                // "-1" is passed when there is no row or the stored date is null.
                AppHelper.appendDateRange(out, clsSession, AppHelper.translatePhrase(clsSession, "Date Period"), "",
                        (rs != null) ? AppHelper.valueOrDefault(rs.getString("StartDate"), "-1") : "-1", "",
                        (rs != null) ? AppHelper.valueOrDefault(rs.getString("StopDate"), "-1") : "-1", false);
                // Times use the same "-1" fallback as the dates above.
                AppHelper.addNamedTimeRange(out, clsSession, AppHelper.translatePhrase(clsSession, "Time Period"),
                        (rs != null) ? AppHelper.valueOrDefault(rs.getString("StartTime"), "-1") : "-1",
                        (rs != null) ? AppHelper.valueOrDefault(rs.getString("StopTime"), "-1") : "-1");
                // Adds one more hidden input built from the script name.
                AppHelper.appendHiddenInput(out, clsSession, str_scriptname);
                // Closes the result only when a query was run; the not-found path has already
                // closed it before leaving the switch.
                if (rs != null) {
                    rs.close();
                }
                break;
        }
        //</editor-fold>
        AppHelper.writeOutput(request, response, clsDb, clsSession,
                AppHelper.translatePhrase(clsSession, "Edit") + " " + AppHelper.translatePhrase(clsSession, "Special Item Discount"),
                out, rpmode);
    }

    // Escapes a value for use inside a single-quoted SQL literal; null stays null.
    private static String sqlEscape(String value) {
        if (value == null) {
            return null;
        }
        // Doubles each backslash and each single quote, e.g. O'Neil becomes O''Neil and a\b
        // becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name also labels SQL error reports from the save branch.
        return "SpecialItemDiscount_Edit";
    }

}
