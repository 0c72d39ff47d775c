/*
 * Lists every row of `payment_gateways` as an HTML table, after the same session check and module
 * "255" access check as the edit page. For `rpMode` 1-5 nothing is built. Any other mode renders
 * one table row per gateway, and the first cell carries its `Gw_No` and a pencil link to
 * `SF_EditPGateway.jsp` with `ID` set to that number. The page is then written by `writeOutput`,
 * which here gets an extra false argument that the edit pages do not pass.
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

/**
 *  Manage the lists of online payment channels/gateways
 */
@WebServlet(name = "SF_ManPGateways", urlPatterns = {"/SF_ManPGateways","/SF_ManPGateways.jsp"})
public class PaymentGatewayListServlet extends BaseServlet {
    // Returns the same name as the servlet mapping.
    @Override
    public String getServletInfo() {
        return "SF_ManPGateways";
    }
    @Override
    public void renderPage(HttpServletRequest RQ, HttpServletResponse RP, DbConnector db_my, SessionSettings settings) {
        // The session and module checks run before the mode is read, so even modes 1-5 pass
        // through them.
        AppHelper.checkSession(RQ, RP,settings,db_my);
        AppHelper.checkModuleAccess(RQ,settings,db_my,"255",true);
        AppHelper.getScriptName(RQ);
        StringBuilder out_Buffer = new StringBuilder();
        // rpMode 1-5 render nothing, any other value lists the gateways
        int Mode = AppHelper.getModeParam(RQ, "rpMode");
        switch (Mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                break;
            }
            default: {
                // Has no WHERE clause and no ORDER BY, so every gateway is listed in the order the
                // database returns.
                ResultSetWrapper r_rset = db_my.query("select * from `payment_gateways` ");
                //////begin body/record//////////
                AppHelper.appendHtml(out_Buffer,"<table class=\"table table-condensed table-striped\"><thead><tr><th>S/N</th><th>Status</th><th>Name</th><th>Secret Key</th><th>Public Key</th><th>Desc</th><th>Instructions</th></tr></thead><tbody>");
                while (r_rset.next()) {
                    // The link's `ID` is the row's `Gw_No`, which the edit page reads as its `ID`
                    // parameter to load that row.
                    AppHelper.appendHtml(out_Buffer, "<tr><td>"+r_rset.getString("Gw_No")
                            +" <a title=\"Edit Online Payment Gateway ID: "+r_rset.getString("Gw_No")+"\" href=\"SF_EditPGateway.jsp?_durl=1&ID="+r_rset.getString("Gw_No")+"\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                    +"<td>"+(r_rset.getInt("Status")==1?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")+"</td>" +
                            "<td>"+r_rset.getString("Name")+"</td>"
                            +"<td>"+r_rset.getString("SKey")+"</td>"
                            +"<td>"+r_rset.getString("PKey")+"</td>"
                            +"<td>"+r_rset.getString("Desc")+"</td>"
                            +"<td>"+r_rset.getString("Instruction")+"</td></tr>");
                }
                // Closes the table even when the loop found no rows, leaving only the header row.
                AppHelper.appendHtml(out_Buffer, "</tbody></table>");
                //end body/record
                break;
            }
        }
        // Called for every mode; for modes 1-5 `out_Buffer` is empty.
        AppHelper.writeOutput(RQ, RP, db_my, settings, AppHelper.translate(settings, "Manage Online Payment Gateways"), out_Buffer, Mode, false);
    }
}
