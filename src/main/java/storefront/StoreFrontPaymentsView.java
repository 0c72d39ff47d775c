/*
 * Lists online payments, with search filters, as an HTML table or an XML document. For rpMode 1 to
 * 3 it gathers the request filters that have values into a parameter map and has QueryBuilder turn
 * the map into a paged query. It then reads the rows in one pass, rendering each row and adding
 * its amount to a per-currency total. A row's status and gateway number set its labels and decide
 * whether the Mark Paid link (to SF_bankmarkpaid) and the Check/Process link appear. Any rpMode
 * other than 1 to 5 renders the search form, whose field names are the parameters the listing
 * reads, and every branch ends in writeOutput.
 */
package storefront;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryBuilder;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "SF_ViewPayments", urlPatterns = {"/SF_ViewPayments", "/SF_ViewPayments.jsp"})
public class StoreFrontPaymentsView extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);

        // Module code 256 is the same one checked by the mark-paid page that unpaid rows link to.
        AppHelper.checkModuleAccess(request, session, db, "256", true);


        String scriptName = AppHelper.getScriptName(request);

        String ItemDescription = "";

        String html_template = "";
        StringBuilder html = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");


        ResultSetWrapper SQL_RS = null;

        switch (rpMode) {
            case 1: //html
            case 2: //export csv|xml
            case 3: //export csv|xml


                // Dates and location come from the helper methods. Each filter below is taken from
                // the request only when its parameter has a value; otherwise it stays an empty
                // string.
                String startDate = AppHelper.startDate(request, session);
                String stopDate = AppHelper.stopDate(request, session);
                String reqLocationID = AppHelper.locationFilter(request, session, db);
                String reqCustomerName = "";
                String reqCustomerCode = "";
                String reqCustomerID = "";
                String reqEmployeeID = "";
                String reqEmployee = "";

                String reqSerialNo_SN = "";
                String reqCustomerID_CustomerID = "";
                String reqCurrency_Currency = "";
                String reqAmount_Amount = "";
                String reqDesc_Desc = "";
                String reqgw_no = "";


                reqSerialNo_SN = AppHelper.hasValue(AppHelper.getParam(request, "SN")) ? AppHelper.requestText(request, "SN") : "";

                reqCustomerID_CustomerID = AppHelper.hasValue(AppHelper.getParam(request, "CustomerID")) ? AppHelper.requestText(request, "CustomerID") : "";

                reqCurrency_Currency = AppHelper.hasValue(AppHelper.getParam(request, "Currency")) ? AppHelper.requestText(request, "Currency") : "";

                reqAmount_Amount = AppHelper.hasValue(AppHelper.getParam(request, "Amount")) ? AppHelper.requestText(request, "Amount") : "";

                reqDesc_Desc = AppHelper.hasValue(AppHelper.getParam(request, "Desc")) ? AppHelper.requestText(request, "Desc") : "";

                reqgw_no = AppHelper.hasValue(AppHelper.getParam(request, "gw_no")) ? AppHelper.requestText(request, "gw_no") : "";


                // Only filters with text are put into the map, so an empty field adds no key at
                // all. The session's allowed locations are added whenever they are set, in
                // addition to any single location that was chosen.
                Map _params = new HashMap();
                if (AppHelper.hasText(reqSerialNo_SN))
                    _params.put("SN", reqSerialNo_SN);
                if (AppHelper.hasText(reqCustomerID_CustomerID))
                    _params.put("CustomerID", reqCustomerID_CustomerID);

                if (AppHelper.hasText(reqLocationID)) _params.put("LocationID", reqLocationID);
                if (AppHelper.hasText(session.allowedLocations)) _params.put("LocationIDs", session.allowedLocations);

                if (AppHelper.hasText(reqAmount_Amount)) _params.put("Amount", reqAmount_Amount);
                if (AppHelper.hasText(reqgw_no)) _params.put("gw_no", reqgw_no);
                if (AppHelper.hasText(reqDesc_Desc)) _params.put("Desc", reqDesc_Desc);
                if (AppHelper.hasText(reqCurrency_Currency)) _params.put("Currency", reqCurrency_Currency);

                if (AppHelper.hasText(startDate)) _params.put("startDate", startDate);
                if (AppHelper.hasText(stopDate)) _params.put("stopDate", stopDate);


                // orderby is always set to 1, whatever the request holds.
                _params.put("orderby", "1");


                QueryInfo pageInfo = AppHelper.createPager(request, session);


                // The pager adds a select hint before the built query and a limit clause after it.
                // qryLimit is also passed to buildPageNavXml and pageSelectDefault further down.
                String baseQuery = "SELECT " + pageInfo.selectHint() + QueryBuilder.buildOnlinePaymentsQuery(_params, session);
                String qryLimit = baseQuery + " " + pageInfo.limitClause;

                SQL_RS = db.query(qryLimit);


                boolean bgcolor = false;


                if (rpMode == 1)//HTML
                {


                    // The header has thirteen columns, matching the thirteen td cells that each
                    // row adds below.
                    html_template = "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">SN</th>"
                            + "<th class=\"notaggregateable\" st=\"0\">Status</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + AppHelper.translate(session, "Date/Time") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getOfficeLocationLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getCustomerLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getQuotationLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Amount") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Desc") + "</th>  "
                            + "<th st=\"0\">" + AppHelper.translate(session, "Payment Gateway") + "</th>"
                            + "<th st=\"0\" >" + AppHelper.translate(session, "GW Tran. ID") + "</th>"
                            + "<th st=\"0\" >" + AppHelper.translate(session, "GW Tran. Status") + "</th>"
                            + "<th st=\"0\" >" + AppHelper.translate(session, "GW Message") + "</th>"
                            + "<th st=\"0\" >" + AppHelper.translate(session, "IP") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>";


                    AppHelper.append(html, html_template);
                }

                if (rpMode == 2) //xml
                {
                    // The XML opens with page navigation built from the limited query; the closing
                    // data tag is appended only after the totals.
                    html_template = "<data>"
                            + AppHelper.buildPageNavXml(session, db, pageInfo, qryLimit);
                    AppHelper.append(html, html_template);
                }


                // sn counts the rows returned by the paged query. It feeds the Total Records
                // figure and, in XML, numbers each Result element.
                int sn = 0;


                String PAYSTATUS;

                // Keyed by currency code: rows in USD 10, USD 5 and EUR 3 end up as two entries,
                // USD 15 and EUR 3. A currency's first row creates its CurrencyTotals.
                Map<String, CurrencyTotals> totals = new HashMap<>();
                while (SQL_RS.next()) {
                    if (bgcolor) bgcolor = false;
                    else bgcolor = true;
                    sn++;

                    String c = SQL_RS.getString("Currency");
                    CurrencyTotals t = totals.get(c);
                    if (t == null) {
                        t = new CurrencyTotals(c);
                        totals.put(c, t);
                    }
                    // The index 1 passed here is the one read back with amountAt(1) when the
                    // totals are printed.
                    t.add(1, SQL_RS.getRoundedDouble("Amount"));


                    // Status 1 reads PAID and status 2 reads COMPLETED; 0 and any other value stay
                    // NOT YET PAID.
                    PAYSTATUS = "NOT YET PAID";
                    if (SQL_RS.getInt("Status") == 1) {
                        PAYSTATUS = "PAID";
                    }
                    if (SQL_RS.getInt("Status") == 2) {
                        PAYSTATUS = "COMPLETED";
                    }

                    String GW_NAME = "";
                    // Gateway numbers 1 to 4 map to names, and any other number leaves the name
                    // empty. The search form's gw_no options use the same numbers.
                    switch (SQL_RS.getInt("gw_no")) {
                        case 1:
                            GW_NAME = "PayONDelivery";
                            break;
                        case 2:
                            GW_NAME = "Bank Transfer";
                            break;
                        case 3:
                            GW_NAME = "PAYSTACK";
                            break;
                        case 4:
                            GW_NAME = "RAVE-FLUTERWAVE";
                            break;
                    }

                    String fileteredurl = "";

                    // Only rows below status 2 get a process URL, built the same way the mark-paid
                    // page builds its link. For a COMPLETED row the URL stays empty and no
                    // Check/Process link is drawn.
                    if (SQL_RS.getInt("Status") < 2) {
                        String lid = SQL_RS.getString("LocationID");
                        String sfurl = AppHelper.getBaseUrl(request) + "/s/" + lid + "/";
                        fileteredurl = sfurl + "pay_finished?orderid=" + SQL_RS.formatValue("SN");
                    }

                    if (rpMode == 1)//HTML
                    {
                        // Mark Paid appears only for status 0 with gateway 1 or 2, which are the
                        // rows the mark-paid page will find; Check/Process appears for any status
                        // below 2. A CustomerID of 0 shows the ID and the escaped name as plain
                        // text, while any other ID links the name to Cust_Details. The date cell
                        // joins the datetime and datetime_ columns with a space and formats the
                        // result in the session's time zone.
                        html_template = "<tr><td>" + SQL_RS.getString("SN") + "</td>"
                                + "<td>" + PAYSTATUS + " "
                                + (SQL_RS.getInt("Status") == 0 && (SQL_RS.getInt("gw_no") == 1 || SQL_RS.getInt("gw_no") == 2) ? " <a style='margin-left:10px' href=\"SF_bankmarkpaid.jsp?on=" + SQL_RS.formatValue("SN") + "\">Mark Paid</a>" : "")
                                + (SQL_RS.getInt("Status") < 2 ? " <a style='margin-left:10px' target=\"blank\" href=\"" + fileteredurl + "\">Check/Process Order</a>" : "")

                                + "</td>"

                                + "<td>" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), SQL_RS.getString("datetime") + " " + SQL_RS.getString("datetime_")) + "</td>"

                                + "<td>" + session.getLocationName(SQL_RS.getInt("LocationID")) + "</td>"

                                + "<td>" + (SQL_RS.getInt("CustomerID") == 0 ? SQL_RS.getString("CustomerID") + " : " + AppHelper.escapeHtml(SQL_RS.getString("CustomerNameMerged")) : "" + "                     "
                                + "<a href=\"Cust_Details.jsp?_durl=1&ID=" + SQL_RS.getString("CustomerID") + "\" title=\"Details of " + session.getCustomerLabel() + " with ID:" + SQL_RS.getString("CustomerID") + "\">" + AppHelper.escapeHtml(SQL_RS.getString("CustomerNameMerged")) + "</a>")
                                + "</td>\t\n"

                                + "<td>" + SQL_RS.getString("QuotationID")
                                + " <a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + SQL_RS.getString("QuotationID") + "&type=p','Print " + AppHelper.translate(session, session.getQuotationLabel()) + " :" + SQL_RS.getString("QuotationID") + "') \" title=\"" + AppHelper.translate(session, "View Details/Print") + " " + AppHelper.translate(session, session.getQuotationLabel()) + " ID:" + SQL_RS.getString("QuotationID") + "\"><i class=\"taskicon fa fa-print\"/></a>"
                                + "</td>\t\n"
                                + "<td>" + AppHelper.formatAmount(SQL_RS.getRoundedDouble("Amount"), SQL_RS.getString("Currency")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(SQL_RS.getString("Desc")) + "</td>"

                                + "<td>" + GW_NAME + "</td>"
                                + "<td>" + AppHelper.escapeHtml(SQL_RS.getString("gw_txid")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(SQL_RS.getString("gw_status")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(SQL_RS.getString("gw_message")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(SQL_RS.getString("ip")) + "</td>"

                                + "</tr>";


                        AppHelper.append(html, html_template);

                    }
                    if (rpMode == 2)//XML
                    {
                        // Text columns go through escapeXml, while IDs, currency, status and
                        // gateway number are written as read. Amount goes through
                        // formatAmountDigits with 2, not through the currency-aware formatAmount
                        // used in the HTML cell.
                        html_template = "<Result SN=\"" + sn + "\"\n"
                                + "TID=\"" + SQL_RS.getString("SN") + "\" \n"
                                + "Status=\"" + SQL_RS.getString("Status") + "\" \n"
                                + "StatusDesc=\"" + PAYSTATUS + "\" \n"
                                + "DateTime=\"" + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), SQL_RS.getString("datetime") + " " + SQL_RS.getString("datetime_")) + "\" \n"


                                + "CustomerID=\"" + SQL_RS.getString("CustomerID") + "\" \n"
                                + "CustomerName=\"" + AppHelper.escapeXml(SQL_RS.getString("CustomerNameMerged")) + "\" \n"


                                + "Currency=\"" + SQL_RS.getString("Currency") + "\" \n"
                                + "Amount=\"" + AppHelper.formatAmountDigits(SQL_RS.getRoundedDouble("Amount"), 2) + "\" "

                                + "Desc=\"" + AppHelper.escapeXml(SQL_RS.getString("Desc")) + "\" \n"
                                + "Gw_No=\"" + SQL_RS.getString("gw_no") + "\" \n"
                                + "GAteway=\"" + GW_NAME + "\" \n"
                                + "Gw_TID=\"" + AppHelper.escapeXml(SQL_RS.getString("gw_txid")) + "\" \n"
                                + "Gw_Status=\"" + AppHelper.escapeXml(SQL_RS.getString("gw_status")) + "\" \n"
                                + "Gw_Message=\"" + AppHelper.escapeXml(SQL_RS.getString("gw_message")) + "\" \n"
                                + "IP=\"" + AppHelper.escapeXml(SQL_RS.getString("ip")) + "\" \n"
                                + "/>\t";
                        AppHelper.append(html, html_template);


                    }

                }


                // Called once every row has been read, before the footers and totals are appended.
                SQL_RS.refreshRows();

                if (rpMode == 1)//HTML
                {
                    html_template = "</tbody></table></div>";
                    AppHelper.append(html, html_template);
                    AppHelper.append(html, AppHelper.pageSelectDefault(session, db, pageInfo, qryLimit));


                    // The count shown is sn, the number of rows read for this page.
                    html_template = AppHelper.pagerTotalsHtml(session, pageInfo, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatCount(sn));
                    AppHelper.append(html, html_template);

                }
                if (rpMode == 2)//XML
                {
                    // In XML the record count comes first, as a Totals element with an empty
                    // Currency, and one Totals element per currency follows it.
                    html_template = "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount(sn) + "\"/>";
                    AppHelper.append(html, html_template);


                }
                // HashMap iteration order is unspecified, so the per-currency totals can appear in
                // any order. Each entry is cleared once it is written; assigning null to val only
                // changes the lambda parameter.
                totals.forEach((cur, val) ->
                {

                    if (rpMode == 1)//HTML
                    {

                        AppHelper.append(html, AppHelper.totalsHtml(session, AppHelper.translate(session, "Total"), AppHelper.formatAmount(val.amountAt(1), val.currency())));

                    }
                    if (rpMode == 2)//XML
                    {

                        AppHelper.append(html, "<Totals    Name=\"Total\"  Currency=\"" + val.currency() + " " + "\"" + " Value=\"" + AppHelper.formatAmountDigits(val.amountAt(1), 2) + "\"/> \n");

                    }

                    val.clear();
                    val = null;


                });


                // The map is emptied once all totals are printed and is not used again.
                totals.clear();
                totals = null;

                // Closes the data element opened before the rows, so the XML holds the navigation,
                // the Result elements and the Totals elements.
                if (rpMode == 2) {
                    html_template = "</data>";
                    AppHelper.append(html, html_template);
                }


                break;


            // Modes 4 and 5 add nothing, so the page is written with an empty body.
            case 4:
            case 5:
                break;

            default:

                // The field names of this search form (SN, CustomerID, Desc, Amount, gw_no) are
                // the parameters that modes 1 to 3 read.
                AppHelper.searchBox(html, session, scriptName, new String[0]);

                AppHelper.appendEmptyDateRange(html, session);
                AppHelper.addEmptyLocationSelect(html, session);
                AppHelper.appendTextInput(html, session, "SN", "", AppHelper.translate(session, "Order") + "-No");


                // CustomerID, Desc and Amount are refilled from the current request when present;
                // the SN field always starts empty.
                AppHelper.appendUserPicker(html, session, "customerpicker", "CustomerID",
                        (AppHelper.hasValue(AppHelper.getParam(request, "CustomerID")) ? AppHelper.requestText(request, "CustomerID") : ""),
                        AppHelper.translate(session, session.getCustomerLabel()) + "-ID", new String[0]);


                AppHelper.appendTextInput(html, session, "Desc", (AppHelper.hasValue(AppHelper.getParam(request, "Desc")) ? AppHelper.requestText(request, "Desc") : ""), AppHelper.translate(session, "Desc"));
                AppHelper.appendTextInput(html, session, "Amount", (AppHelper.hasValue(AppHelper.getParam(request, "Amount")) ? AppHelper.requestText(request, "Amount") : ""), AppHelper.translate(session, "Amount"));


                // The Any option sends an empty gw_no, which modes 1 to 3 treat as no gateway
                // filter.
                html_template = "<select class=\"form-control\" name=\"gw_no\">"
                        + "<option value=\"\">Any</option>"
                        + "<option value=\"1\">PayOnDelivery</option>"
                        + "<option value=\"2\">Bank Transfer</option>"
                        + "<option value=\"3\">PAYSTACK</option>"
                        + "<option value=\"4\">RAVE-FLUTTERWAVE</option>"

                        + "</select></label>";

                AppHelper.writeFormGroup(html, session, AppHelper.translate(session, "Payment Gateway"), html_template);


                AppHelper.searchBoxFooter(html, session, scriptName);

                break;
        }//switch

        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " " + AppHelper.translate(session, "Online Payments"), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "SF_ViewPayments";
    }
}
