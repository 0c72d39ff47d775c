/*
 * Adds or edits a row of the `currency` table. An `add` request parameter turns on adding mode,
 * and the form carries it into the post as a hidden field. For any rpMode other than 1 to 5, the
 * page loads the row named by ID when one is given and renders the form. Modes 4 and 5 insert a
 * new row or update the existing one from the posted fields. An update, unlike an insert, also
 * sets Widerelogin on every row of `session`.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Admin_Sett_CurrencyEdit", urlPatterns = {"/Admin_Sett_CurrencyEdit", "/Admin_Sett_CurrencyEdit.jsp"})
public class CurrencyEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // Shares its module code with the currency list page.
        AppHelper.checkModuleAccess(request, session, db, "77", true);
        String frmName = AppHelper.getScriptName(request);
        StringBuilder page = new StringBuilder();
        int opt = AppHelper.getIntParam(request, "rpMode");

        int isadding = 0;
        // Adding mode depends only on whether `add` has a value, both when the form is rendered
        // and when it is saved.
        String key = AppHelper.readParamValue(request, "add");
        if (AppHelper.hasValue(key)) {
            isadding = 1;
        }

        String id = "";
        String name = "";
        String word = "";
        String wordcents = "";
        String htmlentity = "";
        String country = "";
        // Starts at 1, so the form for a new currency shows a rate of 1.
        float rate = 1;

        switch (opt) {
            default:
                id = AppHelper.readParamOrNull(request, "ID");
                if (id != null && !id.isEmpty()) {
                    // The ID is trimmed and parsed as a long, so a non-numeric ID throws
                    // NumberFormatException here, outside any try block.
                    ResultSetWrapper rg1 = db.query("SELECT * FROM `currency` where  `ID`=" + Long.parseLong(id.trim()));
                    // Assumes the ID names an existing row, because the result of next() is not
                    // checked.
                    rg1.next();
                    name = rg1.getString("Name");
                    word = rg1.getString("Word");
                    wordcents = rg1.getString("WordFraction");
                    htmlentity = rg1.getString("HtmlEntity");
                    country = rg1.getString("Country");
                    rate = rg1.getFloat("ToGCRate");
                    rg1.refreshRows();
                }

                AppHelper.writeFormOpen(page, session, frmName, new String[]{"rpMode", "5"});
                AppHelper.appendHiddenInput(page, session, "ID", id, new String[]{});
                // The ISO name is limited to 3 characters. On blur, the typed text is copied into
                // the span frmName + "Curname" in the rate row, so its "1 XXX =" label follows the
                // input.
                AppHelper.appendLabeledInput(page, session, true, "ISO-" + AppHelper.translateText(session, "Name") + " ( " + AppHelper.translateText(session, "e.g.") + " NGN )", new String[]{"name", "Name", "value", name, "maxlength", "3", "onblur", "$('#" + frmName + "Curname').text(this.value)"});
                AppHelper.appendTextField(page, session, "Word", word, AppHelper.translateText(session, "Word") + " ( " + AppHelper.translateText(session, "e.g.") + " " + AppHelper.translateText(session, "Naira") + " )", 25);
                AppHelper.appendTextField(page, session, "WordFraction", wordcents, AppHelper.translateText(session, "Word Fraction") + " ( " + AppHelper.translateText(session, "e.g.") + " " + AppHelper.translateText(session, "Kobo") + " )", 25);
                AppHelper.appendTextField(page, session, "HtmlEntity", htmlentity, AppHelper.translateText(session, "Symbol") + "( " + AppHelper.translateText(session, "e.g.") + " N )", 8);
                AppHelper.appendTextField(page, session, "Country", country, AppHelper.translateText(session, "Country") + "( " + AppHelper.translateText(session, "e.g.") + " Nigeria )", 20);
                // the currency with ID 0 is the base currency and has no conversion rate
                if (!AppHelper.equalsSafe(id, "0")) {
                    // The required rate input shows the stored rate to 6 decimals, expressed
                    // against the session's base currency.
                    AppHelper.appendFormRow(page, session, AppHelper.translateText(session, "Conversion") + " " + AppHelper.translateText(session, "Rate"), "1  <span id=\"" + frmName + "Curname\">" + name + "</span> = <input name=\"ToGCRate\" required=\"required\"  type=\"text\"  value=\"" + AppHelper.formatDecimals((double) rate, 6) + "\"  />  " + session.getBaseCurrency());
                }
                // Re-emits `add` so that the submitted form is still treated as adding.
                AppHelper.appendHtml(page, "" + (isadding != 0 ? "<input type='hidden' name='add' value='1'/>" : ""));
                AppHelper.appendPageFooter(page, session, frmName);
                break;
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                try {
                    if (false) throw new SQLException();
                    AppHelper.prepareRequest(request, db, session);
                    id = AppHelper.readParamText(request, "ID");
                    // Name is read with a limit of 3, the same as the form's maxlength.
                    name = AppHelper.getLimitedParam(request, "Name", 3);
                    word = AppHelper.readParamText(request, "Word");
                    wordcents = AppHelper.readParamText(request, "WordFraction");
                    htmlentity = AppHelper.readParamText(request, "HtmlEntity");
                    country = AppHelper.readParamText(request, "Country");
                    // Currency 0 has no rate field on the form, so its rate is forced to 1. A new
                    // currency posts an empty ID, which is not "0", so its rate is read.
                    rate = 1;
                    if (!AppHelper.equalsSafe(id, "0")) {
                        rate = AppHelper.getFloatParam(request, "ToGCRate");
                    }

                    if (isadding != 0) {
                        db.executeUpdate("insert into `currency`  set `Name`='" + name + "' "
                                + ",`Word`='" + word + "' "
                                + ",`WordFraction`='" + wordcents + "' "
                                + ",`HtmlEntity`='" + htmlentity + "' "
                                + ",`Country`='" + country + "' "
                                + ",`ToGCRate`='" + rate + "' "
                        );
                        // The generated key replaces the empty posted ID so that the log and the
                        // message name the new row.
                        id = db.fetchLastInsertId() + "";
                    } else {
                        // A blank ID outside adding mode makes Long.parseLong throw, and the
                        // generic catch puts that message in the footer.
                        db.executeUpdate("update `currency`  set `Name`='" + name + "' "
                                + ",`Word`='" + word + "' "
                                + ",`WordFraction`='" + wordcents + "' "
                                + ",`HtmlEntity`='" + htmlentity + "' "
                                + ",`Country`='" + country + "' "
                                + ",`ToGCRate`='" + rate + "' "
                                + " where `ID`=" + Long.parseLong(id.trim()) + ""
                        );
                        // Has no WHERE clause, so every session row is flagged; this happens after
                        // updates only, not after inserts.
                        db.executeUpdate("update `session` set `Widerelogin`=1 ");
                    }
                    AppHelper.recordSubmission(request, db, session);
                    // The activity log and the header message both report the final ID and whether
                    // the row was registered or updated.
                    AppHelper.logActivity(request, session, db, (isadding != 0 ? AppHelper.translateWord(session, "Registered") : AppHelper.translateWord(session, "Updated")) + " " + AppHelper.translateWord(session, "Currency") + " " + AppHelper.translateWord(session, "Record") + " " + AppHelper.translateWord(session, "with") + " ID:" + id);
                    session.setHeaderBuffer(AppHelper.translateText(session, "Currency") + " " + AppHelper.translateText(session, "Record") + " " + AppHelper.translateText(session, "with") + " ID:" + id + " " + (isadding != 0 ? AppHelper.translateText(session, "saved") : AppHelper.translateText(session, "updated")));

                } catch (SQLException sqlx) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlx, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());

                }
                // Runs after both success and failure, so the header or footer buffer is shown.
                AppHelper.appendMessages(page, session, null);

                break;
        }

        // The title says Register or Edit according to adding mode.
        AppHelper.writeOutput(request, response, db, session, (isadding != 0 ? AppHelper.translateText(session, "Register") : AppHelper.translateText(session, "Edit")) + " " + AppHelper.translateText(session, "Currency") + " " + AppHelper.translateText(session, "and") + " " + AppHelper.translateText(session, "Conversion") + " " + AppHelper.translateText(session, "Rate"), page, opt, false);
    }

    @Override
    public String getServletInfo() {
        // Also used as the label when SQL errors are logged.
        return "Admin_Sett_CurrencyEdit";
    }
}
