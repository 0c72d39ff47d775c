/*
 * Disposes of one active fixed asset in two steps. With no posting requested, it renders a form
 * showing cost, depreciation to date and current value. A submission with rpMode 4 or 5 and
 * reverttrans set marks the asset disposed and posts the accounting. Both steps load the asset
 * through the same fixedAssetsQuery filter, built from ID, Status 1 and, for sessions without
 * permission 35, the session location. The posting step runs between db.beginTransaction and
 * commitSafely. It removes the journals and rows of future depreciation, then writes one new
 * journal whose entries depend on whether the asset was scrapped or sold.
 */
package app.finance2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The form below posts to the .jsp path, which this mapping routes back to the same handler.
 */
@WebServlet(name = "Fin_FixedAssetsDispose", urlPatterns = {"/Fin_FixedAssetsDispose",
    "/Fin_FixedAssetsDispose.jsp"})
public class FixedAssetDisposeServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);

        AppHelper.checkAccess(request, settings, db, "520", true);
        
        // scriptName gives the sold-value row a page-unique element id and is passed to
        // writeHiddenFields.
        String scriptName = AppHelper.getScriptName(request);

        StringBuilder str = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // ID is parsed as an int, so the value concatenated into the SQL below is numeric; the
        // same int fills the hidden ID input.
        final int id = AppHelper.parseIntParam(request, "ID");
        Map<String, String> data = new HashMap();
        data.put("ID", id + "");
        // Status 1 goes into the filter map: the value the details page shows as Active and that
        // the posting step clears to 0.
        data.put("Status", "1");
        // Sessions lacking permission 35 get their own location id added to the filter.
        if (!settings.hasPermission(35)) {
            data.put("LocationID", settings.getLocationId() + "");
        }
        
        final String query = "SELECT " + DefaultReport.fixedAssetsQuery(data);

        // rpMode 1 to 3 renders nothing, and so does 4 or 5 without reverttrans; every other value
        // falls to the default form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // reverttrans comes from a hidden input that the form writes; without it,
                    // modes 4 and 5 do nothing.
                    if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "reverttrans"))) {

                        // startTransaction is called before any query here, and finishRequest is
                        // called just before the commit below.
                        AppHelper.startTransaction(request, db, settings);

                        final ResultSetWrapper assetRs = db.query(query);
                        if (!assetRs.next()) {
                            assetRs.release();
                            // The lookup failure is thrown as a ConnectionException, so the
                            // generic catch turns its message into the page's error.
                            throw new ConnectionException("Fixed Asset Record Not Found, Or you cannot dispose this Fixed Asset Record");
                        }
                        final double cost = assetRs.getDoubleValue("Amount");
                        double ad = 0;
                        // Accumulated depreciation counts only rows dated on or before today's UTC
                        // date, as on the details page. Non-depreciable assets keep ad at 0, so
                        // their current value equals cost.
                        if (assetRs.getInt("ApprDepr") == 1) {
                            final ResultSetWrapper deprRs = db.query("select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`=" + id
                                    + " and `DepreciationDate`<=UTC_DATE()");
                            deprRs.next();
                            ad = deprRs.getDoubleValue("Depr");
                            deprRs.release();
                        }
                        assetRs.release();
                        final double cv = cost - ad;
                        // Only SoldValue and Doption are read from the form. The hidden Cost,
                        // AccumalatedDepre and CurrentValue inputs are not used, so the figures
                        // come from the database at submit time.
                        final double sv = AppHelper.getDoubleParam(request, "SoldValue");

                        final int doption = AppHelper.readIntParam(request, "Doption");

                        // Every write below, from the status change to the journal entries, runs
                        // between this beginTransaction and commitSafely.
                        db.beginTransaction();
                        db.execute("update `fixedassets` set `Status`=0 where `ID`=" + id);

                        // The journals of depreciation rows dated after today are removed first,
                        // and those rows are deleted next, so the asset keeps no future
                        // depreciation after disposal; the 26 is forwarded unchanged to
                        // removeJournal.
                        final ResultSetWrapper rs = db.query("select * from `fixedassets_depre` where `AssetID`=" + id + " and `DepreciationDate`>UTC_DATE()");
                        while (rs.next()) {
                            AccountingReport.removeJournal(db, settings, rs.getInt("JournalID"), id, 26);
                        }
                        rs.release();

                        db.execute("delete from `fixedassets_depre` where `AssetID`=" + id + " and `DepreciationDate`>UTC_DATE()");

                        // diff is the sale value minus the current value: positive for a gain,
                        // negative for a loss, zero when they match.
                        final double diff = sv - cv;
                        final String td = AppHelper.nowDateString();

                        // TransactionAmount is cost plus any positive diff. Example: cost 10,000
                        // and ad 4,000 give cv 6,000. Selling for 7,000 gives diff 1,000 and
                        // amount 11,000; selling for 5,000 gives diff -1,000 and amount 10,000.
                        db.execute("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
                                + "`TransactionAmount`='" + (cost + (diff > 0 ? diff : 0)) + "'"
                                + ",`Description`='Sale/Disposal of Fixed Asset with ID: " + id + "'"
                                + ",`ValueDate`='" + td + "'"
                                + ",`DateTimeEntry`=UTC_TIMESTAMP()");
                        // jid is the id that the seq_next_val insert just assigned, and it ties
                        // every entry below to this journal.
                        final int jid = db.getLastSequenceInsertId();

                        // The full cost is always entered, and accumulated depreciation is entered
                        // only when positive; the numeric account and flag arguments are passed to
                        // insertEntry as given.
                        AccountingReport.insertEntry(db, settings, jid, 1, 0, 1, cost, td);
                        if (ad > 0) {
                            AccountingReport.insertEntry(db, settings, jid, 27, 0, 0, ad, td);
                        }

                        // Doption 0 enters the whole current value, when positive, as one entry;
                        // any other Doption follows the sale path.
                        if (doption == 0) {
                            //  the asset was scrapped and written off.
                            if (cv > 0) {
                                AccountingReport.insertEntry(db, settings, jid, 20, 1, 0, cv, td);
                            }
                        } else {
                            // On a sale, the proceeds are entered when positive, then either the
                            // gain or the loss as a positive amount. In the 10,000/4,000 example,
                            // a 7,000 sale adds 1,000 under account 19, and a 5,000 sale adds
                            // 1,000 under account 20, the same account used for a scrapped
                            // write-off. Equal sale and current values add neither.
                            if (sv > 0) {
                                AccountingReport.insertEntry(db, settings, jid, 7, 1, 0, sv, td);
                            }
                            if (diff > 0) {
                                AccountingReport.insertEntry(db, settings, jid, 19, 1, 1, diff, td);
                            } else if (diff < 0) {
                                AccountingReport.insertEntry(db, settings, jid, 20, 1, 0, -1 * diff, td);
                            }
                        }

                        AppHelper.finishRequest(request, db, settings);

                        // A failed commit becomes an exception carrying the database's last error,
                        // so the activity log and success message below are skipped.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastError());
                        }

                        // Logging and the success message run only after a successful commit.
                        AppHelper.logActivity(request, settings, db, AppHelper.translateForLog(settings, "Disposed") + " " + AppHelper.translateForLog(settings, "Fixed Asset") + " " + "ID: " + id);
                        settings.addSuccessMessage(AppHelper.translate(settings, "Disposed") + " " + AppHelper.translate(settings, "Fixed Assets") + " ID: " + id);
                   
                    } 
                    // This break keeps control from falling into the default form, whether the
                    // posting ran or was skipped.
                    break;
                } catch (SQLException sqx) {

                    // SQL errors are logged with the last query and this servlet's info string as
                    // a label; no message is added to settings here.
                    AppHelper.logSqlError(db.getLastQuery(), sqx, settings, getServletInfo());

                    break;
                } catch (Exception e) {

                    // Any other exception, including the not-found and commit failures thrown
                    // above, becomes an error message.
                    settings.addErrorMessage(e.getMessage());

                    break;
                }
            default:
                ResultSetWrapper rs = db.query(query);
                // rs.next() runs before the isEmptyId test, so the row is fetched even for an
                // empty id. Either failure releases rs here; the success path releases it after
                // the form is written.
                if (!rs.next() || AppHelper.isEmptyId(id)) {
                    settings.addErrorMessage(" Record not found");
                    rs.release();
                } else {
                    double ad = 0;
                    double amount = rs.getDoubleValue("Amount");

                    // This is the same past-only sum as in the posting step; amount becomes the
                    // current value and ad holds the accumulated total for display.
                    if (rs.getInt("ApprDepr") == 1) {
                        ResultSetWrapper deprRs = db.query("select sum(`Amount`) as `Depr` from `fixedassets_depre` where `AssetID`=" + rs.getString("ID")
                                + " and `DepreciationDate`<=UTC_DATE()");
                        deprRs.next();
                        amount -= deprRs.getDoubleValue("Depr");//  subtract the accumulated-depreciations to get the actual-current-values.

                        ad += deprRs.getDoubleValue("Depr");
                        deprRs.release();
                    }

                    AppHelper.append(str, "<form  method=\"post\" rpMode=\"4\"  "
                            + "action=\"Fin_FixedAssetsDispose.jsp\" targetcontainer=\"1\" >");

                    AppHelper.writeHiddenFields(str, scriptName, settings);

                    // The Accumulated Depreciation and Current Value rows appear only for
                    // depreciable assets. The two Doption radios hide or show the sold-value row
                    // by its scriptName-prefixed id, and neither radio starts checked.
                    AppHelper.append(str, "<h3 class=\"underline\">" + AppHelper.translate(settings, "Fixed Asset Details") + "</h3>"
                            + "<table class=\"table table-condensed table-striped\" >"
                            + "      \t\n"
                            + "<tr>"
                            + "<td>" + "ID" + ":</td>"
                            + "<td><span >   " + rs.getString("ID") + "</span></td>"
                            + "</tr>    \n"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Catalog No") + ": </td>"
                            + "<td><span >" + AppHelper.escapeHtml(rs.getString("CatalogNo")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Classification") + ": </td>"
                            + "<td><span >" + AppHelper.escapeHtml(rs.getString("AssetClass")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Make Model") + ": </td>"
                            + "<td><span >" + AppHelper.escapeHtml(rs.getString("MakeModel")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(settings, "Date Purchased") + ": </td>"
                            + "    <td><span >" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DatePurchased"), AppHelper.timePart(rs.getString("DateTime"))) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(settings, "Acquisition Cost(Amount)") + ": </td>"
                            + "<td><span >" + settings.getCurrencyHtmlEntity() + "" + AppHelper.formatAmount(rs.getDoubleValue("Amount"), 2) + "</span> </td>"
                            + "</tr>"
                            + (rs.getInt("ApprDepr") == 1 ? "<tr><td>" + AppHelper.translate(settings, "Accumulated Depreciation") + ": </td>"
                                    + "<td><span >" + settings.getCurrencyHtmlEntity() + "" + AppHelper.formatMoney(ad) + "</span> </td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + AppHelper.translate(settings, "Current Value") + ": </td>"
                                    + "<td><span >" + settings.getCurrencyHtmlEntity() + "" + AppHelper.formatMoney(amount) + "</span> </td>"
                                    + "</tr>" : "")
                            + "<tr class='center'>"
                            + "<td class='center' ><span>    <input rbig=\"1\" type=\"radio\" name=\"Doption\" value=\"0\"   onchange=\"$('#" + scriptName + "bankinfodisplay').hide()\"/>    " + AppHelper.translate(settings, "Scrapped and Written off") + "</span></td>"
                            + "<td class='center' ><span>    <input rbig=\"1\" type=\"radio\" name=\"Doption\" value=\"1\"  onchange=\"$('#" + scriptName + "bankinfodisplay').show()\"/>    " + AppHelper.translate(settings, "Sold") + "</span></td>"
                            + "</tr>"
                            + "<tr id=\"" + scriptName + "bankinfodisplay\" style='display:none;'>"
                            + "<td>" + AppHelper.translate(settings, "Sold Value") + ": </td>"
                            + "<td>");
                    // The sold-value field is prefilled with the current value, so a sale
                    // submitted without editing it gives diff 0 and no gain or loss entry.
                    AppHelper.writeCurrencyInput(str, settings, "SoldValue", amount + "", settings.getCurrencyHtmlEntity(), true, scriptName, new String[0]);
                    AppHelper.append(str, "</td></tr></table> \n");
                    // reverttrans and ID are the hidden fields the posting branch reads; Cost,
                    // AccumalatedDepre and CurrentValue are sent too but not read there.
                    AppHelper.append(str, "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/>"
                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>"
                            + "<input  type=\"hidden\" name=\"Cost\" value=\"" + rs.getDoubleValue("Amount") + "\"/>"
                            + "<input  type=\"hidden\" name=\"AccumalatedDepre\" value=\"" + ad + "\"/>"
                            + "<input  type=\"hidden\" name=\"CurrentValue\" value=\"" + amount + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Sell or Dispose\"/>"
                            + "</form>");

                    rs.release();

                }
                break;
        }

        // writePage runs for every rpMode, so the posting branch's outcome is written with an
        // empty body.
        AppHelper.writePage(request, response, db, settings, AppHelper.translate(settings, "Dispose") + " " + AppHelper.translate(settings, "Fixed") + " " + AppHelper.translate(settings, "Assets"), str, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_FixedAssetsDispose";
    }
}
