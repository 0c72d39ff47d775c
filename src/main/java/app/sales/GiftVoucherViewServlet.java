/*
 * Lists gift vouchers from `gift_voucher` and optionally filters them by an exact SN and a partial
 * Code. The same paged query feeds four formats chosen by rpMode. Mode 1 is an HTML table with
 * links to each voucher's ledger and add-funds pages, mode 2 is XML, mode 3 is a JSON object and
 * mode 8 is CSV. Modes 4 and 5 emit nothing, and any other value shows the filter form. The buffer
 * then goes to writeOutput with the page title.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import static app.web2.AppHelper.*;

/*
* @page GiftVoucher_View.jsp
* @package Gift Voucher
*/
@WebServlet(name = "GiftVoucher_View", urlPatterns = {"/GiftVoucher_View", "/GiftVoucher_View.jsp"})
public class GiftVoucherViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db, final SessionSettings sess) {
        // Both checks run before the query is built.
        checkSession(request, response, sess, db);
        checkModuleAccess(request, sess, db, "273", true);
        StringBuilder strb = new StringBuilder();
        String base_url = getScriptName(request);
        String strSQL = "";
        switch (getIntParam(request, "rpMode")) {
            case 8:
            case 1:
            case 2:
            case 3:
                String str_SN = "", str_Code = "";
                // A filter value is taken only when its request parameter carries a value;
                // otherwise it stays empty and the matching condition is skipped below.
                str_SN = hasValue(requestParam(request, "SN")) ? getParamValue(request, "SN") : "";
                str_Code = hasValue(requestParam(request, "Code")) ? getParamValue(request, "Code") : "";
                QueryInfo pager = AppHelper.createPager(request, sess);
                // The "where 1" clause lets each optional filter be added with a plain "and". For
                // SN=5 and Code=AB the query becomes `where 1 and SN = '5' and Code LIKE '%AB%'`.
                strSQL = "SELECT " + pager.selectHint() + "* FROM `gift_voucher` where 1";
                if (hasText(str_SN)) {
                    strSQL += " and   `SN` = '" + escapeSql(str_SN) + "' ";
                }
                if (hasText(str_Code)) {
                    // The code filter matches anywhere inside the stored code, while the SN filter
                    // must match exactly.
                    strSQL += " and   `Code` LIKE '%" + escapeSql(str_Code) + "%' ";
                }
                // Vouchers are ordered by ascending SN, and the pager's limit clause is then
                // appended to select the current page.
                final String strSQLCount = strSQL + " order by `SN` asc";
                strSQL = strSQLCount + " " + pager.limitClause;
                final ResultSetWrapper dbrs = db.query(strSQL);
                int xrow = 0;
                if (getIntParam(request, "rpMode") == 1) {
                    appendHtml(strb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>" + "<th  st=\"1\">" + "SN" + "</th><th st=\"0\"> " + translate(sess, "Code") + "</th>"
                            + "<th st=\"2\">" + translate(sess, "Balance") + "</th>" + "</tr>"
                            + "</thead>" + "<tbody>");
                }
                if (getIntParam(request, "rpMode") == 2) {
                    appendHtml(strb, "<data>" + buildPageNavXml(sess, db, pager, strSQL));
                }

                if (getIntParam(request, "rpMode") == 3) {
                    // The JSON output opens a status flag and a records array, which are closed
                    // after the loop together with the record count.
                    appendHtml(strb, "{" + "\"status\":\"1\",\"records\":[");
                }
                if (getIntParam(request, "rpMode") == 8) {
                    // The CSV output starts with a header line whose four columns match the data
                    // lines written in the loop.
                    appendHtml(strb, "" + "ID,Code,Currency,Balance" + "");
                    appendHtml(strb, "\n");
                }
                // xrow counts only the rows on the current page. In JSON and XML output it also
                // supplies the per-row SN value, while ID carries the voucher's real SN.
                while (dbrs.next()) {
                    xrow++;
                    if (getIntParam(request, "rpMode") == 1) {
                        // The first cell holds the voucher SN followed by two icon links, both
                        // passing the SN as ID: one opens the voucher's ledger page and the other
                        // its add-funds page.
                        appendHtml(strb, "<tr><td>" + dbrs.getString("SN") + ""
                                + "<a href=\"GiftVoucher_Ledger.jsp?_durl=1&ID=" + dbrs.getString("SN") + "\""
                                + " title=\" " + translate(sess, "Ledger/Usage") + " History"
                                + " Gift-Voucher :" + dbrs.getString("SN") + "\""
                                + "><i class=\"taskicon fa fa-book\"/></a>"
                                + "<a href=\"GiftVoucher_AddFunds.jsp?_durl=1&ID=" + dbrs.getString("SN") + "\""
                                + " title=\" " + translate(sess, "Add Funds") + ""
                                + " to Gift-Voucher :" + dbrs.getString("SN") + "\""
                                + "><i class=\"taskicon glyphicon glyphicon-tag\"/></a>"
                                + "</td><td>" + dbrs.getString("Code") + "</td>"
                                + "<td>" + formatAmountCurrency(dbrs.getRoundedDouble("Balance"), sess.getCurrencyHtmlEntity()) + "</td>" + "</tr>");

                    }
                    if (getIntParam(request, "rpMode") == 2) {
                        // The balance is fixed to two decimals, and the currency entity is wrapped
                        // in spaces inside its attribute.
                        appendHtml(strb, "<Result SN=\"" + xrow + "\"" + " ID=\"" + dbrs.getString("SN") + "\"" + " Code=\"" + dbrs.getString("Code") + "\"" + " Currency=\" " + sess.getCurrencyHtmlEntity() + "  \" \n"
                                + "Balance=\"" + formatAmountDecimals(dbrs.getRoundedDouble("Balance"), 2) + "\" " + ">\t");


                        appendHtml(strb, "</Result>\t");
                    }

                    if (getIntParam(request, "rpMode") == 3) {
                        // Every record except the first is preceded by a comma, so the array stays
                        // valid JSON. For three rows the output reads {…},{…},{…}.
                        appendHtml(strb, "" + (xrow == 1 ? "" : ",") + "{" + "\"SN\":\"" + xrow + "\" " + ",\"ID\":\"" + dbrs.getString("SN") + "\" " + ",\"Code\":\"" + dbrs.getString("Code") + "\" "
                                + ",\"Currency\":\" " + sess.getCurrencyHtmlEntity() + "  \" \n"
                                + ",\"Balance\":\"" + formatAmountDecimals(dbrs.getRoundedDouble("Balance"), 2) + "\" ");


                        appendHtml(strb, "}");
                    }
                    if (getIntParam(request, "rpMode") == 8) {
                        // The CSV balance is the rounded double written directly, without the
                        // two-decimal formatting used by the XML and JSON outputs.
                        appendHtml(strb, "" + dbrs.getString("SN") + "" + "," + dbrs.getString("Code") + "" + "," + sess.getCurrencyHtmlEntity() + "," + dbrs.getRoundedDouble("Balance") + "");
                        appendHtml(strb, "\n");
                    }

                }
                if (getIntParam(request, "rpMode") == 1) {
                    appendHtml(strb, "</tbody></table></div>");
                    appendHtml(strb, pageSelectDefault(sess, db, pager, strSQL));
                    appendHtml(strb, pagerTotalsHtml(sess, pager,
                            translate(sess, "Total") + " " + translate(sess, "Records"), formatDoubleValue(xrow)));
                }
                if (getIntParam(request, "rpMode") == 2) {
                    appendHtml(strb, "<Totals TotalRecords=\"" + formatDoubleValue(xrow) + "\"/>" + "</data>");
                }
                if (getIntParam(request, "rpMode") == 3) {
                    appendHtml(strb, "],\"recordcount\":\"" + xrow + "\" " + "}");
                }
                // The CSV trailer, with the record count and page navigation, is added only
                // outside headless mode, so headless output carries only the header and the data
                // lines.
                if (getIntParam(request, "rpMode") == 8 && !sess.headlessMode) {
                    appendHtml(strb, "" + "\nRecordCount:," + xrow + "\n");
                    appendHtml(strb, buildPageNavCsv(sess, db, pager, strSQL));
                }

                // The result set is released through its wrapper after every format has been
                // written.
                dbrs.refreshRows();
                break;
            // These modes leave the buffer empty.
            case 4:
            case 5:
                break;
            default:
                appendSearchHeader(strb, sess, base_url, new String[]{});
                // The filter labels are built from the session's service label, so their wording
                // follows the session setting.
                appendFilterInput(strb, sess, "SN", translate(sess, sess.getServiceLabel()) + "-ID");
                appendFilterInput(strb, sess, "Code", translate(sess, sess.getServiceLabel()) + " " + translate(sess, "Code"));
                appendSearchHeader(strb, sess, base_url, 4);
        }
        writeOutput(request, response, db, sess, translate(sess, "View Gift Vouchers"), strb, getIntParam(request, "rpMode"));
    }

    @Override
    public String getServletInfo() {
        return "GiftVoucher_View";
    }
}
