/*
 * Renders the usage history of one gift voucher, taken from `gift_voucher_ledger` rows whose GV_SN
 * equals the ID parameter. rpMode chooses the output. Mode 1 builds a sortable HTML table with
 * paging controls and a record total, mode 2 builds an XML document with page navigation, and mode
 * 3 runs the query but emits no rows. Modes 4 and 5 produce an empty body, and any other value
 * shows a search form for the voucher ID. Every path ends in writeOutput, which receives the page
 * title, the buffer and the mode.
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
* @page GiftVoucher_Ledger.jsp
* @package Gift Voucher
*/
@WebServlet(name = "GiftVoucher_Ledger", urlPatterns = {"/GiftVoucher_Ledger", "/GiftVoucher_Ledger.jsp"})
public class GiftVoucherLedgerServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db, final SessionSettings sess) {
        // The session and module access checks run before anything is queried or rendered.
        checkSession(request, response, sess, db);
        checkModuleAccess(request, sess, db, "273", true);
        StringBuilder strb = new StringBuilder();
        String base_url = getScriptName(request);
        String strSQL = "";
        // rpMode is read again at each branch below, so every check sees the same request value.
        switch (getIntParam(request, "rpMode")) {
            case 1:
            case 2:
            case 3:
                String gift_voucher_id = getParamValue(request, "ID");
                QueryInfo pager = AppHelper.createPager(request, sess);
                // The ID is compared as an escaped string, so a missing ID matches only rows whose
                // GV_SN is empty.
                strSQL = "SELECT " + pager.selectHint() + "* FROM `gift_voucher_ledger` where `GV_SN`='" + escapeSql(gift_voucher_id) + "'";
                // Rows are listed by ascending STN; the ordered query without a limit is kept
                // separately from the paged query.
                final String strSQLCount = strSQL + " order by `STN` asc";
                // The pager's limit clause restricts the result to the current page, and the
                // paging helpers below are given this limited query.
                strSQL = strSQLCount + " " + pager.limitClause;
                final ResultSetWrapper dbrs = db.query(strSQL);
                int xrow = 0;
                // The header row is opened only for HTML output; mode 3 gets no wrapper at all.
                if (getIntParam(request, "rpMode") == 1) {
                    appendHtml(strb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>" + "<th  st=\"1\">" + "TSN" + "</th>"
                            + "<th st=\"4\">" + translate(sess, "Date Time") + "</th>"+ "<th st=\"0\">" + " " + translate(sess, "Type") + "</th>"+ "<th st=\"0\">" + " " + translate(sess, "RefNo") + "</th>"
                            + "<th st=\"2\">" + translate(sess, "Amount") + "</th>" + "<th st=\"2\">" + translate(sess, "Balance") + "</th>" + "</tr>"
                            + "</thead>" + "<tbody>");
                }
                // The XML document opens with navigation data built from the pager and the query.
                if (getIntParam(request, "rpMode") == 2) {
                    appendHtml(strb, "<data>" + buildPageNavXml(sess, db, pager, strSQL));
                }

                // xrow counts only the rows returned for the current page, so the totals shown
                // afterwards describe this page and not every ledger entry.
                while (dbrs.next()) {
                    xrow++;
                    if (getIntParam(request, "rpMode") == 1) {
                        // Type 0 is labelled as a receipt usage, and every other value as a
                        // bank-lodgement addition, which covers the Type 1 rows written by the
                        // import. Amount and CBalance are formatted with the session's currency
                        // symbol.
                        appendHtml(strb, "<tr><td>" + dbrs.getString("STN") + "</td>"
                                + "<td>" + formatDateTime(sess.timeZoneOffset, sess.getDateFormat(), dbrs.getString("LastUpdate")) + "</td>\n"
                                + "<td>" + (dbrs.getInt("Type") == 0 ? "Fund-Usage via Receipt" : "Fund-Added via BankLodgement") + "</td>"
                                + "<td>" + dbrs.getString("RefID") + "</td>"
                                + "<td>" + formatAmountCurrency(dbrs.getRoundedDouble("Amount"), sess.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + formatAmountCurrency(dbrs.getRoundedDouble("CBalance"), sess.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>");

                    }
                    if (getIntParam(request, "rpMode") == 2) {
                        // The SN attribute is the running row number on this page, while ID
                        // carries the entry's STN. Amounts are fixed to two decimals.
                        appendHtml(strb, "<Result SN=\"" + xrow + "\"" + " ID=\"" + dbrs.getString("STN") + "\"" + " RefID=\"" + dbrs.getString("RefID") + "\"" + " Currency=\" " + sess.getCurrencyHtmlEntity() + "  \" \n"
                                + "Amount=\"" + formatAmountDecimals(dbrs.getRoundedDouble("Amount"), 2) + "\"" + " Balance=\"" + formatAmountDecimals(dbrs.getRoundedDouble("CBalance"), 2) + "\" " + ">\t");


                        appendHtml(strb, "</Result>\t");
                    }

                }
                // The HTML table is closed before the page selector and the record total are
                // appended beneath it.
                if (getIntParam(request, "rpMode") == 1) {
                    appendHtml(strb, "</tbody></table></div>");
                    appendHtml(strb, pageSelectDefault(sess, db, pager, strSQL));
                    appendHtml(strb, pagerTotalsHtml(sess, pager,
                            translate(sess, "Total") + " " + translate(sess, "Records"), formatDoubleValue(xrow)));
                }
                // The totals element and the closing data tag complete the XML that was opened
                // before the loop.
                if (getIntParam(request, "rpMode") == 2) {
                    appendHtml(strb, "<Totals TotalRecords=\"" + formatDoubleValue(xrow) + "\"/>" + "</data>");
                }
                // The result set is released through its wrapper once all rows have been consumed.
                dbrs.refreshRows();
                break;
            // These modes fall through to writeOutput with an empty buffer.
            case 4:
            case 5:
                break;
            default:
                // The default search form is prefilled with the current ID, so resubmitting it
                // keeps the same voucher.
                appendSearchHeader(strb, sess, base_url, new String[]{});
                writeSearchField(strb, sess, "ID", getParamValue(request, "ID"), "Gift-Voucher SN");
                appendFilterFooter(strb, sess, base_url);
        }
        writeOutput(request, response, db, sess, translate(sess, "Gift Voucher Ledger/Usage-History"), strb, getIntParam(request, "rpMode"));
    }

    // Returns the servlet's registered name as its descriptive info.
    @Override
    public String getServletInfo() {
        return "GiftVoucher_Ledger";
    }
}
