/*
 * Builds the home page's dashboard script for the current session. After the session check it may
 * switch the session's location when a positive _rlid is passed. It then either flags autoloaded
 * modules or builds a pU.onreadyfunction that registers dashboard gadgets from three sources: the
 * user's custom queries, the session's configured dashboards and budget rows marked for the
 * dashboard. The gadget count decides whether the menu is shown instead. The script is written as
 * a bare fragment when _noUI is 1, otherwise wrapped in the full layout by writePage.
 */
package app.web;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

@WebServlet(name = "Home", urlPatterns = {"/home", "/home.jsp"})

public class HomeServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session is checked before any parameter is read or any query runs.
        checkSession(request, response, session, db);
        StringBuilder sb = new StringBuilder();
        int noUI = getIntParam(request, "_noUI");


        appendText(sb, "");

        // Any value other than 1 becomes 0, so only _forofflinecache=1 turns offline-cache mode
        // on.
        int forOfflineCache = getIntParam(request, "_forofflinecache") == 1 ? 1 : 0;
        // Headless sessions return here, before anything collected in the builder is written.
        if (session.headlessMode) {
            return;
        }

        int selectedLocation = getIntParam(request, "_rlid");
        // A location switch needs all three conditions: access right 523, LocationRoamingAllowed
        // set to 1 and a positive _rlid. A zero or negative _rlid keeps the current location.
        if (session.isAccessAllowed(523) && session.getSettingInt("LocationRoamingAllowed") == 1 && selectedLocation > 0) {
            logActivity(request, session, db, "Switched to Location:" + selectedLocation);
            logModuleUsage(request, session, db, 523);
            session.setLocationIdAndName(selectedLocation);
            // Ordering by ConfigID descending with limit 1 prefers the new location's own config
            // row over row 1. For location 7, row 7 is used if it exists, otherwise row 1.
            ResultSetWrapper cmp = db.query(" select * from  `companypref` where `ConfigID`=" + session.getLocationId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");

            // Moves to the single returned row before loadSystemSettings reads from it.
            cmp.first();
            session.loadSystemSettings(cmp);

            // These two settings are forced to 0 after the new settings load, so their values
            // never come from the loaded row.
            session.putIntSetting("WareHouseID", 0);
            session.putIntSetting("PartlyWorkOffline", 0);
        }


        // With _autoloadm=1 no gadgets are built at all. The script only sets the autoload flag
        // when the session has modules queued.
        if (getIntParam(request, "_autoloadm") == 1) {

            if (!session.getAutoLoad().isEmpty()) {
                appendText(sb, "<script> pU.doautolaodedmodule=true;</script>");

            }
        } else {
            int dashgadgetscount = 0;
            // Computed once and placed in the options object of every gadget added below.
            String printable = toSafeValue(session.isFeature33Enabled());

            appendText(sb, "<script> pU.onreadyfunction=function(){");

            // Unions the user's Type 1 queries. Mode 0 rows come from customquery with their own
            // DS. Mode 1 rows come from customquery_m with DS fixed to -1 and module path
            // DataQueryBaseM.
            ResultSetWrapper dq = db.query("SELECT 0 as `Mode`,`DS`      ," + "`ID`,`Type`,`ModulePath`,`Description` FROM `customquery` WHERE  `Type`=1 and `UID`=" + session.getUserId() + "   "
                    + " union SELECT 1 as `Mode`,'-1' as `DS`,`ID`,`Type`,'DataQueryBaseM' as `ModulePath`,`Description` FROM `customquery_m` WHERE  `Type`=1 and `UID`=" + session.getUserId() + " ");
            while (dq.next()) {
                dashgadgetscount++;
                // A DS of 0 joins the parameters with & after ModulePath; any other DS starts a
                // query string with ?. For Mode 1 and ID 5 this gives
                // DataQueryBaseM?action=4&qid1=5&_noUI=1.
                appendText(sb, "pU.addDashGadget(1,'fa fa-table','" + dq.getString("ModulePath") + (dq.getInt("DS") == 0
                        ? "&" : "?") + "action=4&qid" + dq.getString("Mode") + "=" + dq

                        .getString("ID") + "&_noUI=1',\"" + dq.getString("Description") + "\" " + ",{" + "printable:" + printable + "" + " }" + ");\n");
            }
            dq.refreshRows();

            // Runs only when the session lists gadget IDs. The list is placed directly inside the
            // IN clause.
            if (isNotBlank(session.getDashBoardGadgets())) {
                ResultSetWrapper dashBoards = db.query("SELECT * FROM `" + session.adminDbName + "`.`dashboards` WHERE `url` is not null and  `ID` in (" + session.getDashBoardGadgets() + ") order by `ID` ASC  ");
                while (dashBoards.next()) {
                    // Rows with an empty Url are skipped before counting, so they cannot stop the
                    // menu fallback.
                    if (dashBoards.getString("Url").isEmpty()) {
                        continue;
                    }
                    dashgadgetscount++;
                    // The row's Widness becomes the first addDashGadget argument, where the other
                    // two sources pass a fixed 1.
                    appendText(sb, "pU.addDashGadget(" + dashBoards.getString("Widness") + ",'" + dashBoards
                            .getString("Icon") + "','" + dashBoards.getString("Url") + "',\"" + translate(session,

                            session.stripSpansDouble(dashBoards.getString("Title"))) + "\" " + ",{"

                            + "printable:" + printable + "" + " }" + ");\n");

                }
                dashBoards.refreshRows();
            }


            // Budget gadgets appear with either access right 62 or 63. The location condition is
            // added only when locationFilterValue returns a non-blank value.
            if (session.isAccessAllowed(62) || session.isAccessAllowed(63)) {
                String location = AppHelper.locationFilterValue(request, session, db, "63");

                QueryInfo qi = AppHelper.createPager(request, session);
                // The pager's select clause plus the default report filter, narrowed to rows
                // flagged ShowDashBaord.
                String sql = "SELECT " + qi.selectClause() + DefaultReport.defaultFilter();
                sql = sql + " and `ShowDashBaord`=1";
                if (isNotBlank(location)) {
                    sql = sql + " and  `LocationID` = '" + location + "'";
                }
                ResultSetWrapper b = db.query(sql);
                while (b.next()) {
                    dashgadgetscount++;
                    // Each budget row opens Fin_BudgetPrinter.jsp with its ID. Its Description
                    // goes through escapeJsString before it is placed in the double-quoted
                    // argument.
                    appendText(sb, "pU.addDashGadget(" + 1 + ","
                            + "'fa fa-calculator','Fin_BudgetPrinter.jsp?_durl=1&ID=" + b.getString("ID")

                            + "',\"" + escapeJsString(b.getString("Description")) + "\" " + ",{"
                            + "printable:" + printable + "" + " }" + ");\n");
                }
                b.refreshRows();

            }
            // The menu is shown when no source added a gadget, or whenever the page is built for
            // the offline cache.
            if (dashgadgetscount == 0 || forOfflineCache != 0) {
                appendText(sb, " pU.showmenuondashbaord();");
            }
            // With _noUI=1 the script also calls the function immediately; otherwise it is only
            // defined.
            appendText(sb, " };"
                    + (noUI == 1 ? "pU.onreadyfunction();" : "") + "</script>");

        }


        // _noUI=1 writes the bare fragment with a five-minute cache. Any other value renders it
        // inside the full page.
        if (noUI == 1) {
            AppHelper.setHtmlContentType(response);
            setCache5Minutes(response);
            writeBuilder(response.getWriter(), sb);
        } else {
            writePage(request, response, db, session, translate(session, ""), sb);
        }

    }

    @Override
    public String getServletInfo() {
        return "Main Page/Application Layout structure";
    }
}
