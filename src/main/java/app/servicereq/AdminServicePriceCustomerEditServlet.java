/*
 * Renders and saves the registered-customer price adjustment of one row in the `services` table.
 * For any rpMode other than 1 through 5, it reads the row whose ID comes from the ID parameter, or
 * from the SUID attribute when that parameter is empty. It then builds a form whose hidden fields
 * post back with rpMode 5 and save2 set to 1. With rpMode 4 or 5, and only when the
 * AllowRCustomerPrice setting is 1 and save2 is true, it writes the posted RCustomerPrice value to
 * that row, logs the edit and queues a success message. Both paths hand their HTML to
 * AppHelper.writeOutput.
 */
package app.servicereq;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * The .jsp pattern is also the action value given to appendHiddenParams in the form branch, so the
 * save post comes back through it.
 */
@WebServlet(name = "Admin_ServPriceRCustomerEdit", urlPatterns = {"/Admin_ServPriceRCustomerEdit", "/Admin_ServPriceRCustomerEdit.jsp"})
public class AdminServicePriceCustomerEditServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        return "Prod_View";
    }

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings settings) {

        // The session and module checks run before any request value is read or any query is made.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "1", true);

        String ID = AppHelper.getStringParam(request, "ID");

        if (AppHelper.isEmptyText(ID)) {
            ID = AppHelper.getStringAttr(request, "SUID");
        }

        final String Prefix = AppHelper.getScriptName(request);

        ResultSetWrapper rs = null;

        String Operation = "";
        String sql_command = null;

        final StringBuilder Response = new StringBuilder();
        // rpMode 1 to 3 add nothing to Response, 4 and 5 take the save branch, and every other
        // value renders the edit form.
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                // If either test fails, Response stays empty and no update is made.
                if (settings.getIntSetting("AllowRCustomerPrice") == 1 && AppHelper.isTrueFlag(AppHelper.getParamValue(request, "save2"))) {

                    try {
                        if (false) throw new SQLException();

                        String RCustomerPrice = AppHelper.trimChar(AppHelper.trimChar(AppHelper.getStringAttr(request, "RCustomerPrice"), ':'), ',');

                        // The posted value and the ID both pass through escapeSql before being
                        // placed inside the quoted literals.
                        sql_command = "UPDATE `services` SET  `RCustomerPrice` ='" + escapeSql(RCustomerPrice) + "'" + " WHERE `ID` ='" + escapeSql(ID) + "'  ";
                        db.executeUpdate(sql_command);

                        // The activity log entry and the success message are reached only when
                        // executeUpdate returns without throwing.
                        AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "Edited") + " Registered "
                                + settings.getCustomerLabel() + " "
                                + AppHelper.translateWord(settings, "price") + "  "
                                + AppHelper.translateWord(settings, "for") + " "
                                + settings.getServiceLabel() + " "
                                + AppHelper.translateWord(settings, "with") + " ID:" + ID);
                        settings.addSuccessMessage(AppHelper.translateText(settings, "Registered " + settings.getCustomerLabel() + " price  rate saved"));
                    } catch (SQLException ex) {
                        // A failing query is logged with the last query text and this servlet's
                        // info string, while any other exception becomes an error message;
                        // appendReply runs after either path.
                        AppHelper.logSqlErrorWith(db.getLastQuery(), ex, settings, getServletInfo());
                    } catch (final Exception e) {
                        settings.addErrorMessage(e.getMessage());
                    }
                    AppHelper.appendReply(Response, settings, null);
                }
            }
            break;
            default: {
                AppHelper.appendHiddenParams(Response, settings, Prefix, new String[]{"rpMode", "5", "action", "Admin_ServPriceRCustomerEdit.jsp"});

                // The first row with this ID supplies every value shown below.
                rs = db.executeQuery("select * from `services` where `ID`='" + escapeSql(ID) + "'");
                rs.next();

                AppHelper.appendLine(Response, "       <table  class=\"table table-condensed table-striped\"   >");

                AppHelper.appendLine(Response, "<tr><td>ID:</td><td>" + escapeHtml(rs.getString("ID")) + "</td></tr>");
                AppHelper.appendLine(Response, "<tr><td>" + AppHelper.translateText(settings, "Name") + ":</td><td>" + escapeHtml(rs.getString("Name")) + "</td></tr>");
                AppHelper.appendLine(Response, "<tr><td>" + AppHelper.translateText(settings, "Price") + ":</td><td>" + settings.getCurrencySymbol() + " " + AppHelper.formatPrice(rs.getDoubleValue("Price"), 2) + "</td></tr>");
                // The stored value prefills the input, and the required attribute stops the
                // browser from submitting it empty.
                AppHelper.appendLine(Response, "<tr><td>Registered " + settings.getCustomerLabel() + " Price Reduction( + - % )</td><td><input name=\"RCustomerPrice\" value=\""
                        + escapeHtml(rs.getString("RCustomerPrice")) + "\" required /></td></tr>");

                AppHelper.appendLine(Response, "</table>");
                // The hidden ID carries the same service ID back on save, and save2 is the flag
                // the save branch tests.
                AppHelper.appendLine(Response, "<input type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(ID) + "\" />"
                        + "<input type=\"hidden\" name=\"PID\" value=\"" + escapeHtml(rs.getString("ID")) + "\" />"
                        + "<input name=\"save2\" id=\"" + Prefix + "saveoption\" type=\"hidden\" value=\"1\" />");

                // The button sets the prefixed saveoption input to 1 just before submitting and
                // targets the form by its prefixed regeditform id.
                AppHelper.appendSubmitButton(Response, settings, Prefix, "<input form=\"" + Prefix + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + Prefix + "saveoption').value='1'\"  type=\"submit\" value=\""
                        + AppHelper.translateText(settings, "Save  price") + "\" />");

                rs.release();
                rs = null;

            }
            break;
        }

        final String pageTitle = settings.getServiceLabel() + AppHelper.translateText(settings, "Registered " + settings.getCustomerLabel() + "  Price ");

        AppHelper.writeOutput(request, response, db, settings, pageTitle, Response, rpMode);
    }

    // Escapes a value for use inside a quoted SQL string literal.
    private static String escapeSql(final String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are, so a\' becomes a\\'' and O'Brien becomes
        // O''Brien.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a value for use as HTML text or inside a quoted attribute.
    private static String escapeHtml(final String value) {
        if (value == null) {
            return null;
        }
        // The & is replaced first so the entities added by the later replacements are not encoded
        // twice. For example, <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
