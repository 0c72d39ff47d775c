/*
 * Serves the current user's personal settings page, and rpMode decides what a request does. Modes
 * 4 and 5 take the posted form. They build one UPDATE on the user's `users_cust` row and replace
 * the user's rows in the three notifiable-event tables by deleting and then inserting. They then
 * reload that row into the session so later code sees the new values. Modes 1 to 3 produce an
 * empty body. Any other value renders a tabbed form from the stored row and session settings, with
 * input names that match the parameters the save branch reads. Every path ends in a single
 * writeOutput call.
 */
package app.session;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.admin2.AutoloadPrivilegePopup;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * Two URL patterns map to this servlet, the plain name and the same name with .jsp, so requests to
 * either path reach renderPage.
 */
@WebServlet(name = "User_Settings_Edit", urlPatterns = {"/User_Settings_Edit", "/User_Settings_Edit.jsp"})
public class UserSettingsEditServlet extends BaseServlet {
    // Builds the whole response body in sb and hands it to writeOutput at the end. The switch on
    // rpMode picks between saving, rendering nothing, and rendering the edit form, and every query
    // here is keyed by ctx.getUserId().
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings ctx) {
        // The session check runs before any parameter is read or any query is built, and every
        // branch below relies on ctx for the user ID, privileges and labels.
        AppHelper.checkSession(request, response, ctx, db);

        // The script name is used as a prefix for element ids and tab anchors (for example qrystr
        // + "tab1"), so the anchors in the tab header match the pane ids written later.
        String qrystr = AppHelper.getScriptName(request);
        // Holds an HTML fragment. It is still empty when the tab header is concatenated, and it is
        // reset and reused later for the mail-provider select.
        String dddl = "";
        StringBuilder sb = new StringBuilder();

        // Any rpMode not listed in the cases falls to default, which renders the form. The form's
        // save goes back with rpMode 5.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1, 2 and 3 do nothing here, so writeOutput receives an empty sb together with
            // the mode value.
            case 1:
            case 2:
            case 3:
                break;
            // Modes 4 and 5 share the save path. All writes happen inside the try, so any
            // exception stops the remaining statements in order, and the notices are still
            // appended afterwards.
            case 4:
            case 5:
                try {
                    // keeps the SQLException handler below reachable
                    if (false) {
                        throw (SQLException) null;
                    }
                    // The CSRF check runs before any parameter is used or any statement is
                    // executed. If it throws, the generic handler below puts the message in the
                    // footer and no write takes place.
                    AppHelper.checkCsrfToken(request, db, ctx);

                    // Read as an int and later written between quotes with no escaping, because it
                    // is a number and not free text.
                    int WareHouseID = AppHelper.getIntValue(request, "WareHouseID");
                    String e = AppHelper.getParam(request, "UserPrintLayout");
                    String e2 = AppHelper.getParam(request, "UserPrintLayout2");
                    String e3 = AppHelper.getParam(request, "UserPrintLayout3");
                    String e4 = AppHelper.getParam(request, "UserPrintLayout4");
                    String e5 = AppHelper.getParam(request, "UserPrintLayout5");
                    String autoPrint = AppHelper.getParam(request, "AutoPrintAfterTransactions");
                    String tt = AppHelper.getParam(request, "UITheme");
                    String dl = AppHelper.getParam(request, "AutoLoad");

                    // Starts from the session's display currency as a string. Only multi-currency
                    // setups take the posted PCurrency, matching the form, which shows the
                    // currency select only in that case.
                    String currency = ctx.displayCurrency + "";

                    if (ctx.isMultiCurrency()) {
                        currency = AppHelper.getParam(request, "PCurrency");
                    }
                    // Each multi-value field defaults to the literal '' (a quoted empty SQL
                    // string). When checkboxes were posted, their values are joined with commas,
                    // escaped and wrapped in quotes, so checked gadgets 3 and 7 become '3,7'. That
                    // is why dgs is concatenated below without sqlText.
                    String dgs = "''";

                    if (AppHelper.isNotNull(AppHelper.getParamValues(request, "DashBoardGadgets[]"))) {
                        dgs = "'" + AppHelper.escapeSqlString(AppHelper.joinWith(",", AppHelper.getParamValues(request, "DashBoardGadgets[]"))) + "'";
                    }

                    String drs = "''";

                    if (AppHelper.isNotNull(AppHelper.getParamValues(request, "DailyReportItems[]"))) {
                        drs = "'" + AppHelper.escapeSqlString(AppHelper.joinWith(",", AppHelper.getParamValues(request, "DailyReportItems[]"))) + "'";
                    }
                    // An unchecked HTML checkbox is not submitted at all, so a missing or blank
                    // NotificationAllowed is stored as "0".
                    String nas = AppHelper.getParam(request, "NotificationAllowed");

                    if (AppHelper.isBlank(nas)) {
                        nas = "0";
                    }

                    String tone = AppHelper.getParam(request, "NotificationTone");
                    String nits = "''";

                    if (AppHelper.isNotNull(AppHelper.getParamValues(request, "NotificationItems[]"))) {
                        nits = "'" + AppHelper.escapeSqlString(AppHelper.joinWith(",", AppHelper.getParamValues(request, "NotificationItems[]"))) + "'";
                    }
                    String nss = "''";

                    if (AppHelper.isNotNull(AppHelper.getParamValues(request, "NotificationSMSs[]"))) {
                        nss = "'" + AppHelper.escapeSqlString(AppHelper.joinWith(",", AppHelper.getParamValues(request, "NotificationSMSs[]"))) + "'";
                    }
                    String nes = "''";

                    if (AppHelper.isNotNull(AppHelper.getParamValues(request, "NotificationEMAILs[]"))) {
                        nes = "'" + AppHelper.escapeSqlString(AppHelper.joinWith(",", AppHelper.getParamValues(request, "NotificationEMAILs[]"))) + "'";
                    }

                    String MaxLoadRecords = AppHelper.getParam(request, "MaxLoadRecords");

                    String uemail = AppHelper.getParam(request, "UMailUserName");
                    String upass = AppHelper.getParam(request, "UMailPassword");
                    String ssig = AppHelper.getParam(request, "ShowSignature");
                    String sig = AppHelper.getParam(request, "Signature");
                    // These three flags default to "0" and take the posted value only when the
                    // session grants access code 524, 523 or 529 respectively. A user without the
                    // right therefore always has 0 written, whatever was posted.
                    String powo = "0";

                    if (ctx.isAccessAllowed(524)) {
                        powo = AppHelper.getParam(request, "PartlyWorkOffline");
                    }
                    String locroaming = "0";

                    if (ctx.isAccessAllowed(523)) {
                        locroaming = AppHelper.getParam(request, "LocationRoamingAllowed");
                    }
                    String chat = "0";

                    if (ctx.isAccessAllowed(529)) {
                        chat = AppHelper.getParam(request, "CanChat");
                    }

                    // q is the statement head. s2 collects fragments of the form " `Col`=
                    // 'value'," and the trailing comma is stripped before execution.
                    String q = "update `users_cust`  set";
                    String s2 = "";

                    // The next six columns are optional: a blank parameter leaves out the
                    // assignment, so the stored value stays as it is. For UMailPassword this
                    // matters because the form always renders that field empty.
                    if (AppHelper.isNotBlank(tt)) {
                        s2 = s2 + " `UITheme`= '" + sqlText(tt) + "',";
                    }

                    if (AppHelper.isNotBlank(currency)) {
                        s2 = s2 + " `PCurrency`= '" + sqlText(currency) + "',";
                    }

                    if (AppHelper.isNotBlank(uemail)) {
                        s2 = s2 + " `UMailUserName`= '" + sqlText(uemail) + "',";
                    }

                    if (AppHelper.isNotBlank(upass)) {
                        s2 = s2 + " `UMailPassword`= '" + sqlText(upass) + "',";
                    }

                    if (AppHelper.isNotBlank(ssig)) {
                        s2 = s2 + " `ShowSignature`= '" + sqlText(ssig) + "',";
                    }

                    if (AppHelper.isNotBlank(sig)) {
                        s2 = s2 + " `Signature`= '" + sqlText(sig) + "',";
                    }
                    // The columns from here to CanChat are always assigned, so an unchecked or
                    // absent field is written as its empty or zero form and does not keep the old
                    // value.
                    s2 += " `AutoLoad`= '" + sqlText(dl) + "',";
                    s2 += " `DashBoardGadgets`= " + dgs + ",";
                    s2 += " `DailyReportItems`= " + drs + ",";
                    s2 += " `NotificationItems`= " + nits + ",";
                    s2 += " `NotificationAllowed`= '" + sqlText(nas) + "',";
                    s2 += " `NotificationSMSs`= " + nss + ",";
                    s2 += " `NotificationEMAILs`= " + nes + ",";
                    s2 += " `NotificationTone`= '" + sqlText(tone) + "',";

                    // The integer is placed in quotes in the SQL. A form that shows no warehouse
                    // select still reaches this line with whatever getIntValue returns.
                    s2 += " `WareHouseID`= '" + WareHouseID + "',";
                    s2 += " `UserPrintLayout`= '" + sqlText(e) + "',";
                    s2 += " `UserPrintLayout2`= '" + sqlText(e2) + "',";
                    s2 += " `UserPrintLayout3`= '" + sqlText(e3) + "',";
                    s2 += " `UserPrintLayout4`= '" + sqlText(e4) + "',";
                    s2 += " `UserPrintLayout5`= '" + sqlText(e5) + "',";
                    s2 += " `AutoPrintAfterTransactions`= '" + sqlText(autoPrint) + "',";
                    s2 += " `PartlyWorkOffline`= '" + sqlText(powo) + "',";
                    s2 += " `LocationRoamingAllowed`= '" + sqlText(locroaming) + "',";
                    s2 += " `CanChat`= '" + sqlText(chat) + "',";

                    // s2 is never blank at this point because the unconditional assignments above
                    // always add text. Both checks therefore pass, and removeTrailing drops only
                    // the last comma before the WHERE clause is added.
                    if (AppHelper.isNotBlank(s2)) {
                        s2 = AppHelper.removeTrailing(s2, ',');
                    }
                    if (AppHelper.isNotBlank(s2)) {
                        // The WHERE clause on `ID` limits the update to the session user's own
                        // row.
                        db.executeUpdate((q + s2 + "  where `ID`='" + ctx.getUserId() + "'"));
                    }

                    // Subscriptions are replaced, not merged. All of the user's rows are deleted
                    // first, then one row is inserted per checked event, so unchecking everything
                    // leaves the user with none and re-saving never duplicates rows.
                    db.executeUpdate(("delete from `notifiableevents_subscription` where `UserID`=" + ctx.getUserId()));
                    String[] cks2 = AppHelper.getParamValues(request, "NotificationItems[]");
                    if (cks2 != null && cks2.length > 0) {
                        //insert to notifiableevents_subscription
                        int len = cks2.length;
                        // Builds one multi-row INSERT. For user 12 with events 4 and 9 the loop
                        // produces VALUES (12,'4'),(12,'9'), and the final comma is removed before
                        // execution. The insert is skipped entirely when the array is null or
                        // empty.
                        String insts = "insert into `notifiableevents_subscription`(`UserID`,`EventID`) VALUES ";
                        for (int i = 0; i < len; i++) {
                            String ii = cks2[ i];
                            insts += "(" + ctx.getUserId() + ",'" + sqlText(ii) + "'),";
                        }
                        db.executeUpdate(AppHelper.removeTrailing(insts, ','));
                    }
                    //save SMS
                    db.executeUpdate(("delete from `notifiableevents_sms` where `UserID`=" + ctx.getUserId()));
                    // SMS subscriptions follow the same delete-then-insert replacement, driven by
                    // the NotificationSMSs[] checkboxes in the Notifications table.
                    String[] cks6 = AppHelper.getParamValues(request, "NotificationSMSs[]");
                    if (cks6 != null && cks6.length > 0) {
                        //insert to notifiableevents_sms
                        int len = cks6.length;
                        String insts = "insert into `notifiableevents_sms`(`UserID`,`EventID`) VALUES ";
                        for (int i = 0; i < len; i++) {
                            String ii = cks6[ i];
                            insts += "(" + ctx.getUserId() + ",'" + sqlText(ii) + "'),";
                        }
                        db.executeUpdate(AppHelper.removeTrailing(insts, ','));
                    }
                    //save EMAIL
                    db.executeUpdate(("delete from `notifiableevents_email` where `UserID`=" + ctx.getUserId()));
                    // Email subscriptions follow the same replacement, driven by the
                    // NotificationEMAILs[] checkboxes.
                    String[] cks7 = AppHelper.getParamValues(request, "NotificationEMAILs[]");
                    if (cks7 != null && cks7.length > 0) {
                        //insert to notifiableevents_email
                        int len = cks7.length;
                        String insts = "insert into `notifiableevents_email`(`UserID`,`EventID`) VALUES ";
                        for (int i = 0; i < len; i++) {
                            String ii = cks7[ i];
                            insts += "(" + ctx.getUserId() + ",'" + sqlText(ii) + "'),";
                        }
                        db.executeUpdate(AppHelper.removeTrailing(insts, ','));
                    }

                    // Re-reads the saved row and loads it into the session, so preferences such as
                    // theme, currency and autoload take effect without a new login. This runs only
                    // after every write above has succeeded.
                    ResultSetWrapper rs3 = db.query(("SELECT * FROM `users_cust` where `ID`='" + ctx.getUserId() + "'"));
                    rs3.first();
                    ctx.loadUserPreferences(rs3);
                    // The submission is recorded only after all writes and the session reload have
                    // completed without an exception.
                    AppHelper.recordFormSubmission(request, db, ctx);

                    // The success message is set only when the whole try block has run. An
                    // exception skips it and takes one of the handlers below.
                    ctx.setHeaderBuffer("User Settings Saved  ");
                } catch (SQLException sqlx) {
                    // SQL failures are logged with the last executed query and this servlet's name
                    // from getServletInfo. Earlier statements in the sequence are not undone here.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlx, ctx, getServletInfo());
                } catch (Exception e) {
                    // Any other failure, including a rejected CSRF token if the check throws,
                    // shows its message in the footer.
                    ctx.setFooterBuffer(e.getMessage());
                }
                // Runs after both success and failure, so the header or footer message set above
                // is written into the body.
                AppHelper.appendNotices(sb, ctx, null);
                break;
            default:
                // Loads the user's row once. next() moves onto it, and every rs3.getX call below
                // reads this row, so the page assumes the user's record exists.
                ResultSetWrapper rs3 = db.query(("SELECT * FROM `users_cust`   where `ID`='" + ctx.getUserId() + "' limit 1"));
                rs3.next();

                // Passes the rpMode/5 pair, which is the value the save branch accepts when the
                // form is submitted.
                AppHelper.appendTabSwitch(sb, ctx, qrystr, new String[]{"rpMode", "5"});
                // The tab header lists panes tab1, tab2, tab4, tab5, tab6 and tab7, and each
                // anchor must match a pane id written later. dddl is still empty here, so it adds
                // nothing.
                AppHelper.appendString(sb, ( ("<div id=\"" + qrystr + "tabul\"  class=\"nav-tabs-custom customspanlabels\">"
                        + "<ul class=\"nav nav-tabs\" >"
                        + "<li class=\"active\"><a href=\"#" + qrystr + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + AppHelper.translate(ctx, "General") + "</span></a>"
                        + "</li> "
                        + "<li><a href=\"#" + qrystr + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(ctx, "AutoLoaded Modules") + "</span></a>"
                        + "</li>"
                        + "<li><a href=\"#" + qrystr + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(ctx, "DashBoard Gadgets") + "</span></a>"
                        + "</li>"
                        + "<li><a href=\"#" + qrystr + "tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(ctx, "Daily report(email) Gadgets") + "</span></a>"
                        + "</li>"
                        + "<li><a href=\"#" + qrystr + "tab6\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(ctx, "Notifications") + "</span></a>"
                        + "</li>"
                        + "<li><a href=\"#" + qrystr + "tab7\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(ctx, "Others") + "</span></a>"
                        )) + ("</li>"
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + (dddl)));
                // Pane tab1 holds the general settings: password links, privilege-gated
                // checkboxes, currency, warehouse, print layouts, theme and mail account.
                AppHelper.appendString(sb, "     <div id=\"" + qrystr + ("tab1") + "\" class=\"tab-pane active\">");

                AppHelper.appendString(sb, "<p><br/> <a href='User_Cpass.jsp' >Change My Password</a><br/> <a href='User_2faConfig.jsp'>Change Second Factor Authentication</a><p>");

                // Each checkbox appears only under the same access code the save branch checks.
                // Its checked state comes from the stored column being 1, and the "1" and "0"
                // arguments are the two values the control can carry.
                if (ctx.isAccessAllowed(523)) {
                    AppHelper.appendCheckboxSetting(sb, ctx, "LocationRoamingAllowed", "1", "0", (rs3.getInt("LocationRoamingAllowed") == 1), ("Allow roaming/switching between " + ctx.getOfficeLocationLabel()), null, new String[0]);
                }

                if (ctx.isAccessAllowed(524)) {
                    AppHelper.appendCheckboxSetting(sb, ctx, "PartlyWorkOffline", "1", "0", (rs3.getInt("PartlyWorkOffline") == 1), ("Partly work offline with no/poor network connection and sync later<br/> <a href='https://help.vendor.example/article/193-WORKING-OFFLINE-AND-SYNCHRONIZING-LATER-WHEN-NETWORK-IS-AVAILABLE' target='_blank'>Learn about Partly Working Offline</a>"), null, new String[0]);
                }

                if (ctx.isAccessAllowed(529)) {
                    AppHelper.appendCheckboxSetting(sb, ctx, "CanChat", "1", "0", (rs3.getInt("CanChat") == 1), ("Chat Using the Simple-Chat system"), null, new String[0]);
                }

                // Shown only in multi-currency mode, with the current session currency
                // preselected, matching the save branch, which reads PCurrency only in that mode.
                if (ctx.isMultiCurrency()) {
                    AppHelper.appendCurrencySelect(sb, ctx, "PCurrency", ctx.displayCurrency + "", false, ("Default currency for transactions"), null, "");
                }

                // The warehouse select appears only when the business buys/sells or produces
                // products and the session has both access codes 12 and 53.
                if ((ctx.getBuySellProducts() == 1 || ctx.getProduceProducts() == 1) && ctx.isAccessAllowed(12) && ctx.isAccessAllowed(53)) {
                    AppHelper.writeLabeledFormGroupStart(sb, ctx, "Preferred Default " + ctx.getWareHouseLabel() + " For Writting " + ctx.getInvoiceLabel());
                    // Option 0 ("Any") is always offered first, so a user can store no preferred
                    // warehouse.
                    AppHelper.appendString(sb, ("<select class=\"form-control\" name=\"WareHouseID\" >"
                            + "<option value='0'>" + AppHelper.translate(ctx, "Any") + "</option>"));
                    String sql = "";
                    // Lists only enabled warehouses at the session's current location.
                    String mysql = "SELECT * FROM `warehouses` where `Enabled`=1 and "
                            + " `LocationID`='" + ctx.getLocationId() + "' ";

                    // When the setting is 1, the list narrows to warehouses with no user list or
                    // whose comma list holds this user. Wrapping both sides in commas makes the
                    // match exact: user 5 matches ",15,5," through ",5,", but user 1 does not
                    // match "15".
                    if (ctx.getSettingInt("UsersAttachedToWareHouse") == 1) {
                        mysql += " and ( `warehouses`.`UserIDS` IS NULL  OR "
                                + "concat(',',`warehouses`.`UserIDS`,',') like '%," + ctx.getUserId() + ",%' )";
                    }
                    ResultSetWrapper cats = db.query(mysql);

                    while (cats.next()) {
                        String selected = "";

                        // The preselected option comes from the session setting WareHouseID, not
                        // from the row loaded into rs3.
                        if (ctx.getSettingInt("WareHouseID") == cats.getInt("ID")) {
                            selected = "selected";
                        }
                        AppHelper.appendString(sb, ("<option value='" + cats.getString("ID") + "' " + selected + ">" + cats.getString("Name") + "</option>"));
                    }
                    cats.refreshRows();

                    AppHelper.appendString(sb, "</select>");
                    AppHelper.writeFormGroupEnd(sb, ctx);
                }

                //UserPrintLayout
                AppHelper.appendFormGroupText(sb, ctx, AppHelper.translate(ctx, "Preferred") + " " + ctx.getInvoiceLabel() + " " + AppHelper.translate(ctx, "Print-out Layout"),
                        ("<select class=\"form-control\" name=\"UserPrintLayout\" ><option value=\"-1\" " + (rs3.getInt("UserPrintLayout") == -1 ? "selected" : "") + " >" + AppHelper.translate(ctx, "Default") + "</option>"
                        + "<option value=\"0\" " + (rs3.getInt("UserPrintLayout") == 0 ? (" selected") : "") + " >Common Layout (A4 , Legal etc)</option>"
                        + "<option value=\"1\" " + (rs3.getInt("UserPrintLayout") == 1 ? "selected" : "") + " >" + AppHelper.translate(ctx, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs3.getInt("UserPrintLayout") == 3 ? "selected" : "") + " >" + AppHelper.translate(ctx, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs3.getInt("UserPrintLayout") == 2 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Custom Print Layout") + "</option>"
                        + "</select>")
                );

                // The five layout selects share the options -1 Default, 0 Common, 1 POS, 3 POS-2
                // and 2 Custom, listed out of numeric order. Their names (UserPrintLayout, 3, 2,
                // 4, 5) must match the five parameters read by the save branch.
                AppHelper.appendFormGroupText(sb, ctx, AppHelper.translate(ctx, "Preferred") + " " + ctx.getQuotationLabel() + " " + AppHelper.translate(ctx, "Print-out Layout"),
                        ("<select class=\"form-control\" name=\"UserPrintLayout3\" ><option value=\"-1\" " + (rs3.getInt("UserPrintLayout3") == -1 ? "selected" : "") + " >" + AppHelper.translate(ctx, "Default") + "</option>"
                        + "<option value=\"0\" " + (rs3.getInt("UserPrintLayout3") == 0 ? (" selected") : "") + " >Common Layout (A4 , Legal etc)</option>"
                        + "<option value=\"1\" " + (rs3.getInt("UserPrintLayout3") == 1 ? "selected" : "") + " >" + AppHelper.translate(ctx, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs3.getInt("UserPrintLayout3") == 3 ? "selected" : "") + " >" + AppHelper.translate(ctx, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs3.getInt("UserPrintLayout3") == 2 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Custom Print Layout") + "</option>"
                        + "</select>")
                );

                // The receipts layout is posted as UserPrintLayout2, so the printed order on the
                // page differs from the numbering of the columns.
                AppHelper.appendFormGroupText(sb, ctx, AppHelper.translate(ctx, "Preferred") + " " + AppHelper.translate(ctx, "Receipts") + " " + AppHelper.translate(ctx, "Print-out Layout"),
                        ("<select class=\"form-control\" name=\"UserPrintLayout2\" ><option value=\"-1\" " + (rs3.getInt("UserPrintLayout2") == -1 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Default") + "</option>"
                        + "<option value=\"0\" " + (rs3.getInt("UserPrintLayout2") == 0 ? (" selected") : "") + " >Common Layout (A4 , Legal etc)</option>"
                        + "<option value=\"1\" " + (rs3.getInt("UserPrintLayout2") == 1 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs3.getInt("UserPrintLayout2") == 3 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs3.getInt("UserPrintLayout2") == 2 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Custom Print Layout") + "</option>"
                        + "</select>")
                );

                // The fund-note layout uses column UserPrintLayout4, with the same option values
                // as the other layout selects.
                AppHelper.appendFormGroupText(sb, ctx, AppHelper.translate(ctx, "Preferred") + " " + "Fund " + ctx.getFundNoteLabel() + "s " + AppHelper.translate(ctx, "Print-out Layout"),
                        ("<select class=\"form-control\" name=\"UserPrintLayout4\" ><option value=\"-1\" " + (rs3.getInt("UserPrintLayout4") == -1 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Default") + "</option>"
                        + "<option value=\"0\" " + (rs3.getInt("UserPrintLayout4") == 0 ? (" selected") : "") + " >Common Layout (A4 , Legal etc)</option>"
                        + "<option value=\"1\" " + (rs3.getInt("UserPrintLayout4") == 1 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs3.getInt("UserPrintLayout4") == 3 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs3.getInt("UserPrintLayout4") == 2 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Custom Print Layout") + "</option>"
                        + "</select>")
                );

                // The payment-voucher layout uses column UserPrintLayout5, the last of the five
                // layout selects.
                AppHelper.appendFormGroupText(sb, ctx, AppHelper.translate(ctx, "Preferred") + " " + "Payment-Voucher " + AppHelper.translate(ctx, "Print-out Layout"),
                        ("<select class=\"form-control\" name=\"UserPrintLayout5\" ><option value=\"-1\" " + (rs3.getInt("UserPrintLayout5") == -1 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Default") + "</option>"
                        + "<option value=\"0\" " + (rs3.getInt("UserPrintLayout5") == 0 ? (" selected") : "") + " >Common Layout (A4 , Legal etc)</option>"
                        + "<option value=\"1\" " + (rs3.getInt("UserPrintLayout5") == 1 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs3.getInt("UserPrintLayout5") == 3 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs3.getInt("UserPrintLayout5") == 2 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Custom Print Layout") + "</option>"
                        + "</select>")
                );

                // The save branch writes AutoPrintAfterTransactions unconditionally, so leaving
                // this box unchecked stores the unchecked value instead of keeping the old one.
                AppHelper.appendCheckboxSetting(sb, ctx, "AutoPrintAfterTransactions", "1", "0", (rs3.getInt("AutoPrintAfterTransactions") == 1), ("Send for print immediately after transactions"), null, new String[0]);

                // The stored theme picks the selected option by exact string match. The onchange
                // handler swaps the body's skin- class right away, so the theme shows before
                // saving, and saving persists it.
                String uiTheme = rs3.getString("UITheme");
                AppHelper.appendFormGroupText(sb, ctx, AppHelper.translate(ctx, "Color-Theme"),
                        ("<select class=\"form-control\" name=\"UITheme\" onchange=\"$('body').removeClassPrefix('skin-').addClass(this.value)\" >"
                        + "<option value=\"skin-blue\" " + (uiTheme.equals("skin-blue") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Blue") + "</option>"
                        + "<option value=\"skin-blue-light\" " + (uiTheme.equals("skin-blue-light") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Blue Light") + "</option>"
                        + "<option value=\"skin-black\" " + (uiTheme.equals("skin-black") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Black") + "</option>"
                        + "<option value=\"skin-black-light\" " + (uiTheme.equals("skin-black-light") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Black Light") + "</option>"
                        + "<option value=\"skin-green\" " + (uiTheme.equals("skin-green") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Green") + "</option>"
                        + "<option value=\"skin-green-light\" " + (uiTheme.equals("skin-green-light") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Green Light") + "</option>"
                        + "<option value=\"skin-red\" " + (uiTheme.equals("skin-red") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Red") + "</option>"
                        + "<option value=\"skin-red-light\" " + (uiTheme.equals("skin-red-light") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Red Light") + "</option>"
                        + "<option value=\"skin-yellow\" " + (uiTheme.equals("skin-yellow") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Yellow") + "</option>"
                        + "<option value=\"skin-yellow-light\" " + (uiTheme.equals("skin-yellow-light") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Yellow Light") + "</option>"
                        + "<option value=\"skin-purple\" " + (uiTheme.equals("skin-purple") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Purple") + "</option>"
                        + "<option value=\"skin-purple-light\" " + (uiTheme.equals("skin-purple-light") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Purple Light") + "</option>"
                        + "<option value=\"skin-pink\" " + (uiTheme.equals("skin-pink") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Pink") + "</option>"
                        + "<option value=\"skin-pink-light\" " + (uiTheme.equals("skin-pink-light") ? " selected" : "") + " >" + AppHelper.translate(ctx, "Pink Light") + "</option>"
                        + "</select>")
                );

                // ss controls whether the whole mail block is visible, mp holds the installation's
                // mail provider and mh its host. All three come from session settings, not the
                // user row.
                dddl = "";
                int ss = ctx.getSettingInt("MailByUsersAcctEnabled");
                int mp = ctx.getSettingInt("MailProvider");
                String mh = ctx.getSettingOrZero("MailHost");
                AppHelper.appendString(sb, ("<div  style=\"" + (ss == 0 ? "display:none" : "") + "\"> "));
                // The provider select is readonly and disabled, and disabled controls are not
                // submitted, so it only displays the installation's choice. The option with value
                // 5 is added only when AppHelper.isWeb is true.
                dddl = ("     <select  readonly disabled >"
                        + " <option value=\"0\" " + (mp == 0 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "Others") + "</option> "
                        + (AppHelper.isWeb ? "     <option value=\"5\" " + (mp == 5 ? (" selected") : "") + " >" + AppHelper.translate(ctx, "ERPREV Mail Service ") + "</option> "
                        : "")
                        + "    </select> "
                );

                AppHelper.appendFormGroupText(sb, ctx, AppHelper.translate(ctx, "Mail Service Provider"), dddl);

                AppHelper.appendString(sb, ("<div id=\"" + qrystr + "othermailproviders\" style=\""));
                // The host section is hidden whenever the provider code is above 0, so it is
                // visible only for provider 0 ("Others").
                if (mp > 0) {
                    AppHelper.appendString(sb, "display:none");
                }
                AppHelper.appendString(sb, ("\"> "));

                // The host field shows the installation setting, and the save branch reads no
                // MailHost parameter.
                AppHelper.appendTextInputWithId(sb, ctx, "MailHost",
                        mh, ("Mail Host"), qrystr + "_MailHost");

                AppHelper.appendString(sb, (("     </div> \n")
                        + "<div class='right notice'>" + AppHelper.translate(ctx, "Note: the email address to be provided here should be from the Provider/Host already specified above") + "</div>"));

                AppHelper.appendTextField(sb, ctx, "UMailUserName", rs3.getString("UMailUserName"), AppHelper.translate(ctx, "Your E-Mail Address"));
                // The password field is always rendered empty. Because the save branch skips blank
                // values, submitting without typing one keeps the stored password.
                AppHelper.appendTextField(sb, ctx, "UMailPassword", "", AppHelper.translate(ctx, "Your E-Mail Password"));
                AppHelper.appendString(sb, (("</div> \n")));

                // Closes the general pane and opens pane tab2 for the modules loaded
                // automatically.
                AppHelper.appendString(sb, ( ("</div>"
                        + "       <div id=\"" + qrystr + ("tab2") + "\" class=\"tab-pane\">\t")));

                AppHelper.appendString(sb, ("<div class=\"center callout callout-info \">" + AppHelper.translate(ctx, "Only pick a maximum of 4 modules to load") + "</div>"));
                // The hidden AutoLoad input starts with the session's autoload value. The save
                // branch writes this input to `AutoLoad` unconditionally, so the posted value
                // replaces the stored one.
                AppHelper.appendString(sb, ("<div class=\"scrolldiv2\" id=\"" + qrystr + "garntedpri\">"
                        + "<input name=\"AutoLoad\" id=\"" + qrystr + "Access\" type=\"hidden\" value=\"" + ctx.getAutoLoad() + "\" />"));

                // The autoload chooser is appended inside the scroll container opened above, which
                // uses the same qrystr-prefixed ids.
                AutoloadPrivilegePopup.appendAutoloadPopup(sb, ctx, qrystr, db);

                AppHelper.appendString(sb, ("</div>"
                        + "       </div>"
                        + "       <div id=\"" + qrystr + ("tab4") + "\" class=\"tab-pane\">\t"));

                // The access list separates entries with colons. It is turned into a comma list so
                // the CSV helpers can compare it, for example "3:8:12" becomes "3,8,12".
                String acc = AppHelper.replaceAllIn(":", ",", ctx.getAccessList());
                // Gadget definitions come from the admin database named in ctx, not from the
                // tenant tables, and are listed in ID order.
                String q = "SELECT * FROM `" + ctx.adminDbName + "`.`dashboards`   order by `ID` ASC  ";

                StringBuilder out = new StringBuilder();
                ResultSetWrapper Kids = db.query(q);
                while (Kids.next()) {
                    // A gadget is offered only when its MID list shares an entry with the user's
                    // access list. Its box is pre-checked when its ID is in the stored
                    // DashBoardGadgets CSV, and backslashes are removed from its title.
                    if (AppHelper.anyInCsv(Kids.getString("MID"), acc)) {
                        AppHelper.appendListCheckbox(sb, ctx, "DashBoardGadgets[]", Kids.getString("ID"), AppHelper.isInCsv(rs3.getString("DashBoardGadgets"), Kids.getString("ID")), AppHelper.replaceAllIn("\\", "", Kids.getString("Title")), null, new String[0]);
                    }
                }
                AppHelper.appendObject(sb, out);
                Kids.refreshRows();

                // Closes the gadgets pane and opens pane tab5 for the daily-report gadgets.
                AppHelper.appendString(sb, (("</div>"
                        + "       <div id=\"" + qrystr + ("tab5") + "\" class=\"tab-pane\">\t")));

                String checked = "checked";
                String Kchecked = "checked";

                acc = AppHelper.replaceAllIn(":", ",", ctx.getAccessList());

                // Daily-report gadgets use the same access filter and pre-check rule against
                // DailyReportItems. The regex in replaceAll turns each backslash-quote pair in the
                // title into a plain quote.
                q = "SELECT * FROM `" + ctx.adminDbName + "`.`dailyreport_gadg`   order by `ID` ASC  ";
                Kids = db.query(q);
                StringBuilder dd = new StringBuilder();
                while (Kids.next()) {
                    if (AppHelper.anyInCsv(Kids.getString("MID"), acc)) {
                        String checked2 = "";

                        if (AppHelper.isInCsv(rs3.getString("DailyReportItems"), Kids.getString("ID"))) {
                            checked2 = "checked=\"checked\"";
                        }
                        AppHelper.appendListCheckbox(sb, ctx, "DailyReportItems[]", Kids.getString("ID"), AppHelper.isInCsv(rs3.getString("DailyReportItems"), Kids.getString("ID")), (Kids.getString("Title").replaceAll("\\\\'", "'")), null, new String[0]);
                    }
                }
                AppHelper.appendObject(sb, dd);

                Kids.refreshRows();

                // Closes the daily-report pane and opens pane tab6 for notifications.
                AppHelper.appendString(sb, (("</div>     "
                        + "  <div id=\"" + qrystr + ("tab6") + "\" class=\"tab-pane\">\t")));

                // Tones 0 to 8 are offered, the stored tone is preselected, and onchange plays the
                // chosen tone through pU.playtone for preview.
                int ntyp = rs3.getInt("NotificationTone");
                AppHelper.appendString(sb, ("<p class=\"left\">" + ("Notification Tone") + ":     <select  name=\"NotificationTone\" onchange=\"pU.playtone(this.value)\"> "
                        + "<option value=\"0\" " + (ntyp == 0 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 0") + "</option> "
                        + "<option value=\"1\" " + (ntyp == 1 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 1") + "</option> "
                        + "       <option value=\"2\" " + (ntyp == 2 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 2") + "</option> "
                        + "       <option value=\"3\" " + (ntyp == 3 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 3") + "</option> "
                        + "       <option value=\"4\" " + (ntyp == 4 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 4 ") + "</option> "
                        + "<option value=\"5\" " + (ntyp == 5 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 5") + "</option> "
                        + "<option value=\"6\" " + (ntyp == 6 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 6") + "</option> "
                        + "<option value=\"7\" " + (ntyp == 7 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 7") + "</option> "
                        + "<option value=\"8\" " + (ntyp == 8 ? ("selected") : "") + " >" + AppHelper.translate(ctx, "Tone 8") + "</option> "
                        + "    </select> "));

                // This checkbox sends "1" only when checked. When it is unchecked the save branch
                // defaults NotificationAllowed to "0".
                AppHelper.appendString(sb, (("<span style='margin-left:100px;'>" + AppHelper.translate(ctx, "Allow Notifications") + ": <input name=\"NotificationAllowed\" cbig=\"1\" type=\"checkbox\"    value=\"1\" "
                        + (rs3.getInt("NotificationAllowed") == 1 ? ("checked=\"checked\"") : "")
                        + " /> </span> "))
                        + ("    </p> "));

                // Each event row has three checkboxes, one per delivery channel, whose arrays
                // drive the three subscription tables rebuilt on save.
                AppHelper.appendString(sb, ("<table class=\"table table-condensed table-striped\">"
                        + "<tr><th>" + AppHelper.translate(ctx, "Event") + "</th><th>" + AppHelper.translate(ctx, "Notify") + "</th><th>" + AppHelper.translate(ctx, "As SMS") + "</th><th>" + AppHelper.translate(ctx, "As EMail") + "</th>"));

                acc = AppHelper.replaceAllIn(":", ",", ctx.getAccessList());

                // Events are sorted by `Group` first, so events in one group appear together, and
                // by ID within each group.
                q = "SELECT * FROM `" + ctx.adminDbName + "`.`notifiableevents`   order by `Group` asc, `ID` ASC  ";
                Kids = db.query(q);
                dd = new StringBuilder();
                while (Kids.next()) {
                    // An event is listed only when its MID shares an entry with the access list.
                    // Each channel's box is pre-checked when the event ID is in that channel's
                    // stored CSV column.
                    if (AppHelper.anyInCsv(Kids.getString("MID"), acc)) {

                        String checked2 = "";

                        if (AppHelper.isInCsv(rs3.getString("NotificationItems"), Kids.getString("ID"))) {
                            checked2 = "checked=\"checked\"";
                        }

                        String checkedsms = "";

                        if (AppHelper.isInCsv(rs3.getString("NotificationSMSs"), Kids.getString("ID"))) {
                            checkedsms = "checked=\"checked\"";
                        }

                        String checkedemail = "";

                        if (AppHelper.isInCsv(rs3.getString("NotificationEMAILs"), Kids.getString("ID"))) {
                            checkedemail = "checked=\"checked\"";
                        }

                        // Rows collect in dd and are added to sb after the loop. Checkbox values
                        // are the integer event IDs, which the save branch inserts as EventID.
                        AppHelper.appendString(dd, ("<tr><td>" + Kids.getString("Event").replaceAll("\\\\'", "'") + "</td>"
                                + "<td><input name=\"NotificationItems[]\" cbig=\"1\" type=\"checkbox\"  value=\"" + Kids.getInt("ID") + "\" " + checked2 + "/></td>"
                                + "<td><input name=\"NotificationSMSs[]\" cbig=\"1\" type=\"checkbox\"  value=\"" + Kids.getInt("ID") + "\" " + checkedsms + "/></td>"
                                + "<td><input name=\"NotificationEMAILs[]\" cbig=\"1\" type=\"checkbox\"  value=\"" + Kids.getInt("ID") + "\" " + checkedemail + "/></td>"
                                + "</tr>"));
                    }
                }
                AppHelper.appendObject(sb, dd);

                Kids.refreshRows();
                // Closes the event table. The Notifications pane is closed in the next append.
                AppHelper.appendString(sb, ("</table>"));

                AppHelper.appendString(sb, (("</div>     "
                        + "  <div id=\"" + qrystr + ("tab7") + "\" class=\"tab-pane\">\t")));

                // Pane tab7 holds the signature. ShowSignature controls whether the saved
                // signature appears on transaction printouts.
                AppHelper.appendCheckboxSetting(sb, ctx, "ShowSignature", "1", "0", (rs3.getInt("ShowSignature") == 1), ("Show my signature on transaction printouts"), null, new String[0]);
                // The hidden SVGData input carries the signature, escaped for use in an attribute.
                // Apply copies the pad's drawing into it, and after 200 ms the script loads the
                // stored value back into the iframe pad. The save branch writes Signature only
                // when this value is not blank.
                AppHelper.appendFormGroupText(sb, ctx, AppHelper.translate(ctx, "Signature"),
                        "<div class=\"callout callout-info \">" + AppHelper.translate(ctx, "Sign/Draw your signature on the pad below, click apply-signature when done") + "</div>"
                        + "<input type=\"hidden\" id=\"SVGData\" name=\"Signature\" value=\"" + AppHelper.escapeAttribute(rs3.getString("Signature")) + "\" />"
                        + "<iframe style=\"width:250px;height:200px;border: 0;display:block; \" name=\"signatureframe\" src=\"res/js/signaturepad.svg\"></iframe>"
                        + "<button type=\"button\" onclick=\"$$('SVGData').value=window.frames['signatureframe'].getSignature();\">Apply signature</button>"
                        + "<button type=\"button\" onclick=\"window.frames['signatureframe'].clearSignature();\">Clear</button>"
                        + "<script>"
                        + "setTimeout( function () {window.frames['signatureframe'].setSignature($$('SVGData').value);}, 200 );  "
                        + "</script>"
                );

                // Closes the last pane, the tab-content wrapper and the tab container, then runs
                // span_userpref_apply on the tab container by its customspanlabels class.
                AppHelper.appendString(sb, ( (
                        "</div></div>"
                        + "</div>"
                        + "<script type=\"text/javascript\">"
                        + "span_userpref_apply($('div.customspanlabels'));"
                        + "</script>")));

                // Page scripts are added last, after every element that uses a qrystr-prefixed id
                // has been written.
                AppHelper.appendScripts(sb, ctx, qrystr);

                rs3.refreshRows();
        }

        // Every mode reaches this call, which passes the translated title, the built body, rpMode
        // and false.
        AppHelper.writeOutput(request, response, db, ctx, AppHelper.translate(ctx, ("Edit Personal Settings")), sb, rpMode, false);
    }

    // Passes null through unchanged and escapes any other value. Callers wrap the result in single
    // quotes inside the SQL they build.
    private static String sqlText(String value) {
        return value == null ? null : AppHelper.escapeSqlString(value);
    }

    // This name is also passed to the SQL error logger in the save branch, so it labels failures
    // logged from this page.
    @Override
    public String getServletInfo() {
        return "User_Settings_Edit";
    }
}
