/*
 * Lets an operator mark a pending offline payment as paid by hand. For any rpMode other than 1 to
 * 5, the default branch looks up an unpaid `online_payments` row by order number and renders a
 * form that posts back with rpMode 5. Modes 4 and 5 then check the CSRF token and move that row
 * from status 0 to 1, storing the entered reference and note. On success the reply opens the
 * store-front's pay_finished page for the order in a new tab; every branch ends in writeOutput.
 */
package storefront;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

@WebServlet(name = "SF_bankmarkpaid", urlPatterns = {"/SF_bankmarkpaid", "/SF_bankmarkpaid.jsp"})
public class StoreFrontMarkPaid extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);


        // Uses the same module code, 256, as the online-payments list that links here.
        AppHelper.checkModuleAccess(request, session, db, "256", true);


        String scriptName = AppHelper.getScriptName(request);

        String html_template;
        String on;


        StringBuilder html = new StringBuilder();


        int rpMode = AppHelper.getIntParam(request, "rpMode");


        // Modes 1 to 3 add nothing, so writeOutput receives an empty body.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;

            //save form

            case 4:
            case 5:
                try {
                    AppHelper.checkCsrfToken(request, db, session);

                    on = AppHelper.requestText(request, "on");

                    String lid = AppHelper.requestText(request, "lid");
                    String gw_txid = AppHelper.requestText(request, "gw_txid");
                    String gw_msg = AppHelper.requestText(request, "gw_message");


                    // The Status=0 condition lets this update succeed only once: a repeated submit
                    // for an order already at status 1 matches no row, returns 0 and ends in the
                    // 'Could not update record' message. Each value passes through sqlText before
                    // it is placed inside single quotes.
                    int ret = db.executeUpdate("update `online_payments` set    `Status`=1 , `gw_status`='SUCCESSFUL', `gw_txid`='"
                            + sqlText(gw_txid) + "'"
                            + ", `gw_message`='" + sqlText(gw_msg) + "' "
                            + " where `Status`=0 and `SN`='" + sqlText(on) + "'");

                    if (!(ret > 0)) {
                        throw new Exception("Could not update record");
                    }


                    // Both the store-front ID and the order number are URL-encoded, so lid 3 and
                    // order 105 give <base>/s/3/pay_finished?orderid=105.
                    String sfroot = AppHelper.getBaseUrl(request) + "/s/" + URLEncoder.encode(lid, StandardCharsets.UTF_8) + "/";
                    String fileteredurl = sfroot + "pay_finished?orderid=" + URLEncoder.encode(on, StandardCharsets.UTF_8);

                    String js_open_postpayment = "<script>window.open('" + fileteredurl + "')</script>";

                    html_template = "Order marked as paid . The page to process it is opened in a new tab. " + js_open_postpayment
                            + " if new tab did not open <a target='blank' href='"
                            + fileteredurl
                            + "'" + ">Click here</a>";
                    // The success text, including the script that opens the new tab, goes into the
                    // session header buffer, not into html.
                    session.setHeaderBuffer(html_template);

                } catch (SQLException ex) {
                    // SQL errors are logged with the last query text and put nothing in the
                    // footer; other failures, including the zero-row case, show their message
                    // there.
                    AppHelper.logSqlFailure(db.getLastQuery(), ex, session, this.getServletInfo());

                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }
                // Runs after both success and failure, once the session buffers have been set.
                AppHelper.appendReply(html, session, null);


                break;

            default: // approve view
                on = AppHelper.requestText(request, "on");
                // Only unpaid rows (Status 0) from gateway 1 or 2 qualify, the same rows for which
                // the payments list shows a Mark Paid link.
                String sql = "SELECT * from `online_payments` where `Status`=0 and (`gw_no`=1 or `gw_no`=2) and `SN`='" + sqlText(on) + "' limit 1";
                ResultSetWrapper paymentRS = db.query(sql);

                if (paymentRS.next()) {

                    // The hidden rpMode 5 sends the submit to the save branch, and the read-only
                    // on and lid fields post back the order number and the store-front ID.
                    AppHelper.appendFormOpen(html, session, scriptName, new String[]{"rpMode", "5"});
                    AppHelper.appendReadOnlyTextInput(html, session, "on", on + "", AppHelper.translate(session, "Order") + " Number");
                    AppHelper.appendReadOnlyTextInput(html, session, "lid", paymentRS.getString("LocationID"), AppHelper.translate(session, "Store-Front") + " Number");


                    AppHelper.appendTextInputMaxLength(html, session, "gw_txid", "", AppHelper.translate(session, "Reference Number( Teller No, Transaction ID)"), 50);
                    AppHelper.appendTextArea(html, session, "gw_message", "", AppHelper.translate(session, "Payment Info/Desc"), null, false, new String[]{"rows", "2", "maxlength", "150"});


                } else {
                    session.setFooterBuffer(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));


                    // refreshRows runs on both the not-found and the found paths; the not-found
                    // path exits before the form footer is added.
                    paymentRS.refreshRows();
                    break;
                }


                paymentRS.refreshRows();

                AppHelper.defaultDataEntryFormFooter(html, session, scriptName);
                break;
        }//switch rpMode


        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Mark") + " " + AppHelper.translate(session, "Order as Paid"), html, rpMode);
    }


    // Doubles each backslash and single quote so the value fits inside a single-quoted SQL
    // literal, e.g. O'Neil becomes O''Neil. A null input comes back as null.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    @Override
    public String getServletInfo() {
        return "SF_bankmarkpaid";
    }
}
