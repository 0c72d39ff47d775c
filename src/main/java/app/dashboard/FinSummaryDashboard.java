/*
 * Builds a two-column table of company-wide totals: what customers and suppliers owe and are owed,
 * plus stock values. Six aggregate queries run one after another through the same ResultSetWrapper
 * variable, and each is read with a single next() before the next query replaces it. The totals
 * are then written as rows, with the stock rows shown only when the matching product settings are
 * on. The table is sent after the content type and the optional cache header are set. No filter
 * map, location or user restriction is applied.
 */
package app.dashboard;

import jakarta.servlet.annotation.WebServlet;
import java.io.IOException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import java.io.PrintWriter;

/**
 *
 * Financial summary on the dashboard.
 */
@WebServlet(name = "Dash_GenFinSummary", urlPatterns = {"/Dash_GenFinSummary", "/Dash_GenFinSummary.jsp"})
public class FinSummaryDashboard extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbObj, SessionSettings settings) throws IOException {

        AppHelper.checkSession(request, response, settings, dbObj);

        AppHelper.checkModuleAccess(request, settings, dbObj,"86", false, false);

        StringBuilder sBuilder = new StringBuilder();
        String startDate = "";
        AppHelper.getScriptName(request);

        AppHelper.appendHtml(sBuilder, "\t\t<table  class=\"table table-condensed table-striped table-hover\"   >  \n"
                + "<thead>"
                + "  \t "
                + "<tr>\t\t\t\t\n<th></th><th></th></tr> \n</thead><tbody>");

        double amt = 0, amtBf = 0, amtInput = 0, amtOut = 0, amtIn = 0, amtAdj = 0, amtTf = 0, output = 0, total = 0,
                custPay = 0, suppPay = 0, custCredit = 0, suppCredit = 0, stockVal = 0, rawStockVal = 0;
        ResultSetWrapper ctrec = null;

        // A negative CurrentBal counts as owing. abs inside the sum keeps the total non-negative,
        // and ifnull turns an empty match into 0. For example, balances -100, -50 and 30 give 150
        // here and 30 for CustomerCredit.
        ctrec = dbObj.query(" select ifnull(sum(abs(`CurrentBal`)),0) as `CustomerPay` from `customers` where   `CurrentBal` < 0");
        // An aggregate with no GROUP BY returns exactly one row, so a single next() positions on
        // it.
        ctrec.next();
        custPay = ctrec.getRoundedDouble("CustomerPay");

        // Suppliers use SCurrentBal with the same sign rule as customers.
        ctrec = dbObj.query(" select ifnull(sum(abs(`SCurrentBal`)),0) as `SupplierPay` from `suppliers` where   `SCurrentBal` < 0 ");
        ctrec.next();
        suppPay = ctrec.getRoundedDouble("SupplierPay");

        ctrec = dbObj.query(" select ifnull(sum(abs(`CurrentBal`)),0) as `CustomerCredit` from `customers` where   `CurrentBal` > 0 ");
        ctrec.next();
        custCredit = ctrec.getRoundedDouble("CustomerCredit");

        ctrec = dbObj.query(" select ifnull(sum(abs(`SCurrentBal`)),0) as `SupplierCredit` from `suppliers` where   `SCurrentBal` > 0 ");
        ctrec.next();
        suppCredit = ctrec.getRoundedDouble("SupplierCredit");

        //STOCK Value...
        ctrec = dbObj.query("SELECT ifnull(sum(`stocks`.`UnitCostPrice`*`stocks`.`UnitsInStock`*`stocks`.`ToGCRate`),0) as `StockValue`  , " + DefaultReport.stockQuery(null));
        ctrec.next();
        stockVal = ctrec.getRoundedDouble("StockValue");

        // The same calculation runs over stocks_rawm, with the statement completed by
        // buildRawmStocksQuery(null). The StockValue alias is reused for this query.
        ctrec = dbObj.query("SELECT ifnull(sum(`stocks_rawm`.`UnitCostPrice`*`stocks_rawm`.`UnitsInStock`*`stocks_rawm`.`ToGCRate`),0) as `StockValue`  , " + DefaultReport.buildRawmStocksQuery(null));
        ctrec.next();
        rawStockVal = ctrec.getRoundedDouble("StockValue");
        String currSym = settings.getCurrencyHtmlEntity();
        // custCredit, built from positive balances, is labelled as customers being owed.
        AppHelper.appendHtml(sBuilder, "<tr><td>" + AppHelper.translate(settings, "Total") + " " + settings.getCustomerLabel() + "s " + AppHelper.translate(settings, "Credit") + "(" + settings.getCustomerLabel() + "s " + AppHelper.translate(settings, "been owed") + "):</td><td>");
        AppHelper.appendHtml(sBuilder, AppHelper.formatCurrency(custCredit, currSym));
        AppHelper.appendHtml(sBuilder, "</td></tr>");

        // custPay, built from negative balances, is labelled as customers owing. Math.abs keeps
        // the shown amount non-negative.
        AppHelper.appendHtml(sBuilder, "<tr><td>" + AppHelper.translate(settings, "Total") + " " + settings.getCustomerLabel() + "s " + AppHelper.translate(settings, "Debit") + " (" + settings.getCustomerLabel() + "s  " + AppHelper.translate(settings, "owing") + "):</td><td>");
        AppHelper.appendHtml(sBuilder, AppHelper.formatCurrency(Math.abs(custPay), currSym));
        AppHelper.appendHtml(sBuilder, "</td></tr>");

        AppHelper.appendHtml(sBuilder, "<tr><td>" + AppHelper.translate(settings, "Total") + " " + settings.getSupplierLabel() + " " + AppHelper.translate(settings, "Credit") + "(" + settings.getSupplierLabel() + " " + AppHelper.translate(settings, "been owed") + "):</td><td>");
        AppHelper.appendHtml(sBuilder, AppHelper.formatCurrency(suppCredit, currSym));
        AppHelper.appendHtml(sBuilder, "</td></tr>");

        AppHelper.appendHtml(sBuilder, "<tr><td>" + AppHelper.translate(settings, "Total") + " " + settings.getSupplierLabel() + " " + AppHelper.translate(settings, "Debit") + "(" + settings.getSupplierLabel() + " " + AppHelper.translate(settings, "owing") + "):</td><td>");
        AppHelper.appendHtml(sBuilder, AppHelper.formatCurrency(Math.abs(suppPay), currSym));
        AppHelper.appendHtml(sBuilder, "</td></tr>");

        // Both stock queries always run above, but this row appears only when buying/selling or
        // producing is enabled, that is, when either setting is 1.
        if (settings.getBuySellProducts() == 1 || settings.getProduceProducts() == 1) {
            AppHelper.appendHtml(sBuilder, "<tr><td>" + AppHelper.translate(settings, "Total Stock Value") + ":</td><td>");
            AppHelper.appendHtml(sBuilder, AppHelper.formatCurrency(stockVal, currSym));
            AppHelper.appendHtml(sBuilder, "</td></tr>");
        }

        // The raw material row depends only on UseRawMaterials being 1.
        if (settings.getUseRawMaterials() == 1) {
            AppHelper.appendHtml(sBuilder, "<tr><td>" + AppHelper.translate(settings, "Total") + " " + settings.getMaterialLabel() + " " + AppHelper.translate(settings, "Stock Value") + ":</td><td>");
            AppHelper.appendHtml(sBuilder, AppHelper.formatCurrency(rawStockVal, currSym));
            AppHelper.appendHtml(sBuilder, "</td></tr>");
        }
        AppHelper.appendHtml(sBuilder, "</tbody>    </table>  \n");
        AppHelper.setHtmlContentType(response);

        // The five-minute cache header is set only when cacheDynamic is true.
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        PrintWriter out = response.getWriter();
        AppHelper.writeBuilder(out, sBuilder);
    }

    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }

}
