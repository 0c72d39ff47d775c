/*
 * Serves a list of bank withdrawals on top of the shared data-query servlet by overriding three of
 * its hooks. handleAction fixes the page mode, module path and translated title, checks module
 * access and hands off to the parent. getCoreSql builds the SELECT from the request's location
 * filter, the session's allowed locations and the user's permissions. getFields declares the
 * result columns with translated headers and type codes.
 */
package app.finance;

import app.query.DataQueryServlet;
import app.web2.AppHelper;
import app.web2.SqlQueries;
import app.session.SessionSettings;
import app.db.DbConnector;
import app.error.RowValues;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists all Bank Withdrawals
 */
@WebServlet(name = "Fin_BankWithdrawView_Query",
        urlPatterns = {
            "/Fin_BankWithdrawView_Query",
            "/Fin_BankWithdrawView_Query.jsp"
        })

public class BankWithdrawQueryServlet extends DataQueryServlet {
    
    // Page mode is fixed at 22 and the incoming pageTitle is replaced by the translated
    // title, e.g. "View Bank Withdrawals". Callers cannot override either value.
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector dbConnect, SessionSettings session, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable){
        int pageMode = 22;
        modulePath = "Fin_BankWithdrawView_Query";
        String title = AppHelper.translate(session, "View") +" "+AppHelper.translate(session, "Bank Withdrawal")+"s";
        // Access to module "37" is checked before the parent's handleAction runs.
        AppHelper.checkModuleAccess(request, session, dbConnect, "37", true);
        return super.handleAction(request, response, output, dbConnect, session,  pageMode, modulePath, title, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector dbConnect, SessionSettings session, String sourceTable) {
        // The location taken from the request is only passed on when it is non-blank, so an empty
        // filter adds no LocationID key.
        String location = AppHelper.locationFilter(request, session, dbConnect);
        Map<String, String> paramValuesMap = new HashMap<>();
        if (AppHelper.isNotBlank(location)) {
            paramValuesMap.put("LocationID", location);
        }
        // The session's allowed locations go in under a separate key, LocationIDs, alongside any
        // single LocationID.
        if (AppHelper.isNotBlank(session.allowedLocations)) {
            paramValuesMap.put("LocationIDs", session.allowedLocations);
        }
        // Users without permission 244 get their own ID added under UserID, e.g. user 12 passes
        // "12"; users with it get no UserID key.
        if (!session.isAccessAllowed(244)) {
            paramValuesMap.put("UserID", session.getUserId() + "");
        }
    
        paramValuesMap.put("orderby", "1");
        // The builder returns everything after the keyword, so "SELECT " is prefixed here; the
        // BankTransRevertionLimit setting counts as 0 when unset.
        String singleSaleSql = "SELECT " + SqlQueries.bankWithdrawsQuery(session.getSettingOrZero("BankTransRevertionLimit"), paramValuesMap);
        return singleSaleSql;
    }

    @Override
    public List<RowValues> getFields(DbConnector dbConnect, SessionSettings session, String sourceTable) {

        // Each entry pairs a result column name with a translated header and a type code.
        List<RowValues> fieldsItem = new ArrayList<>();
        fieldsItem.add(new RowValues("ID", "ID", "N"));
        fieldsItem.add(new RowValues("DateTime", AppHelper.translate(session, "Date"), "D"));
        // DateTime_ gets type "DT" and a "Time" header, while DateTime above gets type "D" and a
        // "Date" header.
        fieldsItem.add(new RowValues("DateTime_", AppHelper.translate(session, "Time"), "DT"));
        fieldsItem.add(new RowValues("DateWithDrawn", AppHelper.translate(session, "Date")+" "+AppHelper.translate(session, "WithDrawn"), "D"));
        fieldsItem.add(new RowValues("Currency", AppHelper.translate(session, "Currency"), "N"));
        fieldsItem.add(new RowValues("Amount", AppHelper.translate(session, "Amount"), "NS"));
        fieldsItem.add(new RowValues("RefNo", AppHelper.translate(session, "Ref No"), "T"));
        fieldsItem.add(new RowValues("Notes", AppHelper.translate(session, "Notes"), "T"));
        fieldsItem.add(new RowValues("Beneficiary", AppHelper.translate(session, "Beneficiary"), "T"));
        fieldsItem.add(new RowValues("BankAccID", AppHelper.translate(session, "Bank Account") + " ID", "N"));
        fieldsItem.add(new RowValues("BankName", AppHelper.translate(session, "Bank Name"), "T"));
        fieldsItem.add(new RowValues("AccName", AppHelper.translate(session, "Account Name"), "T"));
        fieldsItem.add(new RowValues("AccNumber", AppHelper.translate(session, "Account Number"), "T"));
        fieldsItem.add(new RowValues("AccType", AppHelper.translate(session, "Account Type"), "T"));
        // The header is the session's translated office-location label followed directly by "ID",
        // with no space.
        fieldsItem.add(new RowValues("LocationID", AppHelper.translate(session, session.getOfficeLocationLabel()) + "ID", "N"));
        fieldsItem.add(new RowValues("UserID", AppHelper.translate(session, "Wriiten By"), "N"));
        return fieldsItem;
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under.
        return "Fin_BankWithdrawView_Query";
    }
}
