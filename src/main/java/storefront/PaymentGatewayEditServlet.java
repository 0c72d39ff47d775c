/*
 * Shows and saves the edit form for one row of `payment_gateways`. `renderPage` first runs the
 * session check and the module "255" access check, then branches on `rpMode`. Modes 4 and 5 check
 * the CSRF token and write the posted fields back to the row keyed by the posted `Gw_No`. Any mode
 * outside 1-5 loads the row named by the `ID` parameter and builds a form whose hidden `rpMode` of
 * 5 posts back into the save branch. Messages go to the settings header or footer buffers, and
 * every branch ends in `writeOutput` with the page title and `Mode`.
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

import java.sql.SQLException;

/**
 * Edit a single online payment gateway
 */
@WebServlet(name = "SF_EditPGateway", urlPatterns = {"/SF_EditPGateway","/SF_EditPGateway.jsp"})
public class PaymentGatewayEditServlet extends BaseServlet {
    // Returns the same name as the servlet mapping; the save branch passes it to the SQL error
    // log.
    @Override
    public String getServletInfo() {
        return "SF_EditPGateway";
    }
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db_my, SessionSettings settings) {
        // Both checks run before any parameter is read, so the form branch and the save branch
        // both sit behind them.
        AppHelper.checkSession(request, response,settings,db_my);
        AppHelper.checkModuleAccess(request,settings,db_my,"255",true);
        String s_EntityScriptName = AppHelper.getScriptName(request);
        StringBuilder out_Buffer = new StringBuilder();
        // rpMode 4 and 5 save the submitted form, 1-3 render nothing, any other value shows the form
        int Mode = AppHelper.getModeParam(request, "rpMode");
        switch (Mode) {
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {
                try {
                    // Keeps the `SQLException` catch below legal in Java, since a checked
                    // exception may only be caught when something in the try block can throw it.
                    if (false) throw new SQLException();
                    // Runs before any form value is read; if it throws, the generic catch puts the
                    // message in the footer and the update is skipped.
                    AppHelper
                            .checkCsrfToken(request,db_my, settings);
                    //Record form params
                    int s_Gw_No = AppHelper.getIntFormValue(request,"Gw_No");
                    String s_Status = AppHelper.getStringArg(request,"Status");
                    String s_Name = AppHelper.getStringArg(request,"Name");
                    String s_SKey = AppHelper.getStringArg(request,"SKey");
                    String s_PKey = AppHelper.getStringArg(request,"PKey");
                    String s_Desc = AppHelper.getStringArg(request,"Desc");
                    // Only `Instruction`, which is edited in the `htmleditable_light` textarea,
                    // goes through `quoteLiteral` before it is placed between single quotes in the
                    // statement below.
                    String s_Instruction = quoteLiteral(AppHelper.getFormValue(request,"Instruction"));
                    //end record form params
                    db_my.executeUpdate("update `payment_gateways` "+
                            " set`Status`='"+(s_Status)+"',\t`Name`='"+(s_Name)+"' ,`SKey`='"+(s_SKey)+"' ,`PKey`='"+(s_PKey)+"' ,`Desc`='"+(s_Desc)+"' ,`Instruction`='"+(s_Instruction)+"' "+
                            " where `Gw_No`="+s_Gw_No+" "
                    );
                    //log activity
                    AppHelper.logActivity(request,settings,db_my,
                            "Updated Payment Gateway with ID:"+s_Gw_No);
                    // Reached only when the update and the activity log both return without an
                    // exception.
                    settings.setHeaderBuffer("Specified Payment Gateway with ID:"+s_Gw_No+" Updated");
                }catch (SQLException e) {
                    // A SQL failure is logged with the last query and this servlet's name; no
                    // success header is set.
                    AppHelper.logSqlErrorNamed(db_my.getLastQuery(), e, settings,getServletInfo());
                }catch (Exception ex){
                    settings.setFooterBuffer(ex.getMessage());
                }
                //append messages
                AppHelper.appendReply(out_Buffer, settings, null);
                break;
            }
            default: {
                // The list page links here with `ID` set to the gateway's `Gw_No`.
                int record_id = AppHelper.getIntParam(request, "ID");
                ResultSetWrapper r_rset = db_my.query("SELECT * FROM `payment_gateways` where  `Gw_No`=" + record_id);
                // With no matching row, only the footer message is set, and the break skips the
                // whole form.
                if (!r_rset.next()) {
                    settings.setFooterBuffer(AppHelper.translate(settings, "Record") + "  " + AppHelper.translate(settings, "not found"));
                    r_rset.refreshRows();
                    break;
                }
                //else continue here
                // print the form
                AppHelper.appendHiddenFields(out_Buffer, settings, s_EntityScriptName, new String[]{
                        "rpMode", "5" });
                // Its value is posted back as `Gw_No`, which the save branch uses in its WHERE
                // clause.
                AppHelper.appendReadOnlyTextInputWithId(out_Buffer, settings, "Gw_No", r_rset.getString("Gw_No"),
                        AppHelper.translate(settings, "Record") + " Number", s_EntityScriptName + "_ID");
                // Posts 1 when on and 0 when off, and starts checked only when the stored `Status`
                // is exactly 1.
                AppHelper.appendToggleCheckbox(out_Buffer, settings, "Status","1","0", r_rset.getInt("Status") == 1,
                        AppHelper.translate(settings, "Status(enable/disable)") , null);
                AppHelper.appendTextInputMaxLength(out_Buffer, settings, "Name", r_rset.getString("Name"),
                        AppHelper.translate(settings, "Name"),50);
                AppHelper.appendTextInputMaxLength(out_Buffer, settings, "SKey", r_rset.getString("SKey"),
                        AppHelper.translate(settings, "Secret Key"),100);
                AppHelper.appendTextInputMaxLength(out_Buffer, settings, "PKey", r_rset.getString("PKey"),
                        AppHelper.translate(settings, "Public Key"),100);
                AppHelper.writeTextArea(out_Buffer,settings,"Desc",r_rset.getString("Desc"),AppHelper.translate(settings, "Description"),null, false,new String[]{"rows","2"});
                AppHelper.writeTextArea(out_Buffer,settings,"Instruction",r_rset.getString("Instruction"),AppHelper.translate(settings, "Payment Instructions"),"htmleditable_light", false,new String[]{"rows","5"});
                r_rset.refreshRows();
                AppHelper.appendFormClose(out_Buffer, settings, s_EntityScriptName);
                break;
            }
        }
        // Runs for every mode, including 1-3, where `out_Buffer` stays empty.
        AppHelper.writeOutput(request, response, db_my, settings, AppHelper.translate(settings, "Edit Online Payment Gateway"), out_Buffer, Mode);
    }

    // Returns null for null; otherwise each backslash is doubled, then each single quote is
    // doubled, so `a'b\c` becomes `a''b\\c`.
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
