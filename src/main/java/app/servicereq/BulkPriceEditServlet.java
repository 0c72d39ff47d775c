/*
 * Handles the administrative bulk price change for services. It either renders an entry form or
 * applies the changes that form submits. The form has two tabs. The first tab picks one of four
 * adjustments, a percentage or a fixed amount up or down, and an optional category filter; it
 * becomes a single UPDATE over the services table. The second tab lists active services with a
 * blank new-price box per row, which can be filled by hand or from a CSV file read in the browser.
 * Its submitted ID and price arrays are written one row at a time inside a transaction. The form
 * posts back with rpMode 4, so both submission kinds arrive in the same branch, and the presence
 * of PercentAction decides which kind is applied.
 */
package app.servicereq;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.error.ConnectionException;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Registered under two URL patterns, with and without the .jsp suffix, so both old and new links
 * reach this servlet.
 */
@WebServlet(name = "Admin_ServPriceEditBulk", urlPatterns = {"/Admin_ServPriceEditBulk", "/Admin_ServPriceEditBulk.jsp"})
public class BulkPriceEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check and both module-access checks run before the mode is read, so every
        // mode, including plain form rendering, requires them.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "1", true);
        AppHelper.checkModuleAccess(request, session, db, "2", true);
        String scriptName = AppHelper.getScriptName(request);
        String sqlItem = "";
        StringBuilder sbOutput = new StringBuilder();
        // Modes 1 to 3 produce no content, modes 4 and 5 apply a submission, and any other value
        // renders the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4: //edit
            case 5:
                try {
                    // The CSRF token is checked inside the try, so a failed check ends up in one
                    // of the catch blocks below instead of escaping the method.
                    AppHelper.checkCsrfToken(request, db, session);
                    // Both fields must be non-blank to take the whole-table path; clicking the
                    // second tab's label clears PercentAction in the browser, which routes that
                    // tab's submission to the per-row branch below.
                    if (AppHelper.isNotBlank(AppHelper.getParam(request, "PercentAction")) && AppHelper.isNotBlank(AppHelper.getParam(request, "Percent"))) {
                        int percentAction = AppHelper.parseIntParam(request, "PercentAction");
                        int pValue = AppHelper.parseIntParam(request, "Percent");
                        // A zero action or a zero amount is rejected here because either would
                        // leave the prices unchanged; the thrown message becomes the footer text
                        // through the generic catch.
                        if (percentAction == 0 || pValue == 0) {
                            throw new ConnectionException("Percentage value/Fixed Amount not specified");
                        }
                        String catID = "";
                        // The category filter is only read when the UseProductsAttributes setting
                        // is 1, which matches the form rendering the category picker only under
                        // that same setting.
                        if (session.getSettingInt("UseProductsAttributes") == 1) {
                            catID = AppHelper.getAttrString(request, "CategoryID");
                        }
                        String actione = "";
                        String pAmount = "";
                        // Builds only the SET expression and a matching log phrase. For example,
                        // action 1 with Percent 10 gives Price = Price + ((10/100)*Price), so a
                        // price of 200 becomes 220, while action 4 with 10 turns 200 into 190.
                        switch (percentAction) {
                            case 1:
                                pAmount = " `services`.`Price` = `services`.`Price` + ((" + pValue + "/100)*`services`.`Price`) ";
                                actione = "Increased by " + pValue + "% ";
                                break;
                            case 2:
                                pAmount = " `services`.`Price` = `services`.`Price` - ((" + pValue + "/100)*`services`.`Price`) ";
                                actione = "Decreased by " + pValue + "% ";
                                break;
                            case 3:
                                pAmount = " `services`.`Price` = `services`.`Price` + " + pValue + " ";
                                actione = "Increased by " + pValue + " ";
                                break;
                            case 4:
                                pAmount = " `services`.`Price` = `services`.`Price` - " + pValue + " ";
                                actione = "Decreased by " + pValue + " ";
                                break;
                        }
                        if (AppHelper.isNotBlank(catID)) {
                            // The multi-table UPDATE joins services to categories, so only
                            // services whose CategoryID is in the list change; the literal 0
                            // before the appended list keeps the IN clause non-empty, giving for
                            // example "in (0,3,7)".
                            sqlItem = "UPDATE `services`,`categories` SET " + pAmount
                                    + " WHERE `services`.`CategoryID` = `categories`.`CategoryID`"
                                    + " and `categories`.`CategoryID` in (0" + categoryIdList(catID) + ")";
                            db.executeUpdate(sqlItem);
                        } else {
                            // Without a category list, the statement has no WHERE clause and
                            // changes the price of every row in services, not only the active ones
                            // listed in the form.
                            sqlItem = "UPDATE `services` SET " + pAmount;
                            db.executeUpdate(sqlItem);
                        }
                        // One activity entry and one header message describe the whole bulk
                        // change, e.g. "Increased by 10% " followed by the translated Price word
                        // and the service label.
                        AppHelper.logActivity(request, session, db, actione + AppHelper.translateForLog(session, "Price") + " of all " + session.getServiceLabel());
                        session.setHeaderBuffer(AppHelper.translate(session, "Price") + " of all " + session.getServiceLabel() + " " + actione);
                    } else {
                        int entryCount = 0;
                        // SUID[] and NewPrice[] are parallel arrays, one pair per table row in the
                        // form, and are matched by index in the loop below.
                        String[] UID = AppHelper.getParamValues(request, "SUID[]");
                        String[] AMOUNT = AppHelper.getParamValues(request, "NewPrice[]");
                        if (UID == null || UID.length <= 0) {
                            throw new ConnectionException("No record provided");
                        }
                        // All per-row updates and the form-submission record share one
                        // transaction, and nothing is committed when the loop below changes no
                        // row.
                        db.beginTransaction();
                        for (int i = 0; i < UID.length; i++) {
                            int serviceId = AppHelper.parseIntStripped(UID[i]);
                            // Rows with an empty new-price box are skipped, so only edited rows
                            // are written, as the form's hint tells the user.
                            if (AppHelper.isBlank(AMOUNT[i])) {
                                continue;
                            }
                            double amount = AppHelper.parseDoubleSafe(AMOUNT[i]);
                            // A missing ID or a price of zero or less is skipped silently; a zero
                            // filled in from the CSV loader therefore never reaches the database.
                            if (serviceId == 0 || amount <= 0) {
                                continue;
                            }
                            sqlItem = "UPDATE `services` SET `Price` = " + amount + " "
                                    + " WHERE `ID` =" + serviceId + " ";
                            db.executeUpdate(sqlItem);
                            // The counter counts only rows actually updated, and each such row
                            // gets its own activity entry with the ID and new amount.
                            entryCount = entryCount + 1;
                            AppHelper.logActivity(request, session, db, AppHelper.translateForLog(session, "Changed") + " " + AppHelper.translateForLog(session, "Price") + " " + AppHelper.translateForLog(session, "of") + " " + session.getServiceLabel() + " ID: " + serviceId + " " + AppHelper.translateForLog(session, "to") + " :" + amount);
                        }
                        if (entryCount == 0) {
                            throw new ConnectionException("No price was changed check your entries");
                        }
                        // The submission is recorded before the commit, so it is part of the same
                        // transaction.
                        AppHelper.recordFormSubmission(request, db, session);

                        // A failed commit is turned into an exception carrying the connector's
                        // last errors, which the generic catch shows to the user.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }
                        session.setHeaderBuffer("Bulk Price Change Done ");
                    }

                } catch (SQLException e) {
                    // SQL failures are logged with the last executed query under this servlet's
                    // info name instead of being shown in the footer.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    // Any other failure, including the validation messages thrown above and a
                    // non-numeric category id, becomes the footer text, and the last built SQL
                    // goes to the debug log.
                    session.setFooterBuffer(e.getMessage());
                    AppHelper.logDebug(session, sqlItem);
                }
                // The reply is appended whether the branch succeeded or failed, so the client
                // always gets the header or footer buffers set above.
                AppHelper.appendReply(sbOutput, session, null);
                break;
            default: {
            	// The form posts back with rpMode 4 and registers the page's resetform script to
            	// run after a post, which hides the CSV upload area again.
            	AppHelper.dataEntryFormOpen(sbOutput, session, scriptName, new String[]{"rpMode", "4", "onpostformreset", "pU.ps."+scriptName+".resetform"});
                AppHelper.appendString(sbOutput, ""
                        + "<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li  class=\"active\"><a href=\"#" + scriptName + "tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + AppHelper.translate(session, "All " + session.getServiceLabel() + "") + "</span></a></li> "
                        + "<li ><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span onclick=\"$$('" + scriptName + "PercentAction').value=''\">" + AppHelper.translate(session, "Specific ") + session.getServiceLabel() + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");
                // tab content 1
            AppHelper.appendString(sbOutput, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");
                AppHelper.writeFormGroup(sbOutput, session, AppHelper.translate(session, "Action"), ""
                        + "<select class=\"form-control\"  name=\"PercentAction\" id=\"" + scriptName + "PercentAction\" >"
                        + "<option value=\"\" selected>" + AppHelper.translate(session, "Select") + "</option>"
                        + "<option value=\"1\" >" + AppHelper.translate(session, "Increase Price By Percentage") + "</option>"
                        + "<option value=\"2\">" + AppHelper.translate(session, "Decrease Price By Percentage") + "</option>"
                        + "<option value=\"3\" >" + AppHelper.translate(session, "Increase Price By Fixed Amount") + "</option>"
                        + "<option value=\"4\">" + AppHelper.translate(session, "Decrease Price By Fixed Amount") + "</option>"
                        + "     </select>");
                // This single integer input serves as a percentage for actions 1 and 2 and as a
                // fixed amount for actions 3 and 4.
                AppHelper.writeIntegerInput(sbOutput, session, "Percent", "", "Percentage/Fixed Amount");
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                	AppHelper.appendString(sbOutput, ""
                            + "<div class=\"callout callout-info\"><p>" + AppHelper.translate(session, "You can narrow the items to be updated  by specifying ") + session.getItemCategoryLabel() + "</p></div>"
                            + ""
                            );
                    AppHelper.writeProductCategoryPicker(sbOutput, scriptName, session, true, true);
                }
                AppHelper.appendString(sbOutput, ""
                        + "</div>");
                //tab2
                AppHelper.appendString(sbOutput, ""
                        + "<div id=\"" + scriptName + "tab2\" class=\"tab-pane\">"
                        + "<div id=\"" + scriptName + "records\"> ");
                // Only services with Status 1 are listed for per-row editing.
                ResultSetWrapper servicesRS = db.query("SELECT * from `services` where `Status`=1");
                AppHelper.appendString(sbOutput, ""
                        + "<div class=\"callout callout-info\"><p>" + AppHelper.translate(session, "Only enter new price for the records you want to change") + "</p></div>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + AppHelper.translate(session, session.getServiceLabel()) + " ID</th>"
                        + "<th>" + AppHelper.translate(session, "Name") + "</th>"
                        + "<th>" + AppHelper.translate(session, "Price") + "</th>"
                        + "<th>" + AppHelper.translate(session, "New Price") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                while (servicesRS.next()) {
                    // Each row carries the service ID twice: in a hidden SUID[] input for the
                    // server, and in a serviceid attribute prefixed with S that the CSV loader
                    // uses to find the matching NewPrice[] box.
                    AppHelper.appendString(sbOutput, ""
                            + "<tr>"
                            + "<td>" + servicesRS.getString("ID") + "<input name='SUID[]' value='" + servicesRS.getString("ID") + "' type='hidden'></td>"
                            + "<td>" + AppHelper.escapeHtml(servicesRS.getString("Name")) + "</td>"
                            + "<td>" + AppHelper.formatMoneyWithSymbol(servicesRS.getRoundedDouble("Price"), session.getCurrencyHtmlEntity()) + "</td>"
                            + "<td><input serviceid" + scriptName + "='S" + servicesRS.getString("ID") + "' name='NewPrice[]' class=\"inlineeditor inlineeditor2 priceentry\" ></td>"
                            + "</tr>");
                }
                AppHelper.appendString(sbOutput, "</tbody></table></div>");
                servicesRS.refreshRows();
                // The CSV upload area starts hidden and is revealed by this inline script, which
                // is emitted only after the service table has been built.
                AppHelper.appendString(sbOutput, ""
                        + "<script> $('#" + scriptName + "csvfileinputlabel').show();</script>"
                        + "</div>"
                        + "");
                AppHelper.appendString(sbOutput, ""
                        + "<div id=\"" + scriptName + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                AppHelper.appendString(sbOutput, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate(session, "Load Prices from a CSV( " + session.getServiceLabel() + "-ID, Price ) file") + "</div>");
                AppHelper.appendString(sbOutput, ""
                        + "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\"" + scriptName + "csvfileinput\" />"
                        + "</div>");
                AppHelper.appendString(sbOutput, "</div>");
                AppHelper.appendString(sbOutput, "</div></div></div>");
                // Browser code for the CSV upload. It reads the chosen file as text, splits it
                // into lines and then on commas, and strips one space and one double quote from
                // each field. Then, when the ID is positive and the price is zero or more, it
                // fills the new-price input whose attribute matches S plus the ID. Lines that fail
                // to parse are skipped by the empty catch, and when the File API is missing the
                // upload area is removed.
                AppHelper.appendString(sbOutput, ""
                        + "<script>  pU.ps." + scriptName + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\"#" + scriptName + "csvfileinputlabel\").hide();\n"
                        + "};\n"
                        + "   pU.ps." + scriptName + ".readSingleFile=function(evt) {\n"
                        + "    //Retrieve the first (and only!) File from the FileList object\n"
                        + "    var f = evt.target.files[0]; \n"
                        + "\tif (!f) {\n"
                        + "        alert(\"Failed to load file\");\n"
                        + "    } "
                        + "else \n"
                        + "   {\n"
                        + "      var r = new FileReader();\n"
                        + "      r.onload = function(e) { \n"
                        + "\t      var contents = e.target.result;\n"
                        + "" + "pU.ps." + scriptName + ".loadstockfromserviceidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  };\n"
                        + " pU.ps." + scriptName + ".loadstockfromserviceidcsv=function(csvdata)"
                        + "{\n"
                        + "var   datarow=csvdata.split('\\n');\n"
                        + "var  tlen=datarow.length;\n"
                        + " var i=0;\n"
                        + "for(i=0;i<tlen;i++)\n"
                        + "{\n"
                        + "   try{\n"
                        + "if (datarow[i]=='') continue;"
                        +//empty line
                        "      var datac=datarow[i].split(',');\n"
                        + "datac[0]=datac[0].replace(' ','');\n"
                        + "datac[0]=datac[0].replace('\"','');\n"
                        + "datac[1]=datac[1].replace(' ','');\n"
                        + "datac[1]=datac[1].replace('\"','');\n"
                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)"
                        + "{"
                        + "var ele=$('input[serviceid" + scriptName + "=S'+datac[0]+']').eq(0)[0];"
                        + "if(ele){"
                        + "ele.value=datac[1];"
                        + "}"
                        + "}"
                        + "  }catch(exception){\n"
                        + "   }\n"
                        + "}\n"
                        + "};\n"
                        + "// Check for the various File API support.\n"
                        + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                        + "\t    document.getElementById('" + scriptName + "csvfileinput').addEventListener('change', pU.ps." + scriptName + ".readSingleFile, false);\n"
                        + "} else {\n"
                        + "$('#" + scriptName + "csvfileinputlabel').remove();"
                        + "};\n"
                        + "</script>");
                // Closes the form opened above, enclosing both tabs and the CSV area.
                AppHelper.dataEntryFormClose(sbOutput, session, scriptName);
            }
            break;
        }
        // Every mode ends here, with the page title built from the service label and the mode
        // passed through.
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translate(session, "Do Bulk " + session.getServiceLabel() + " Price Edit"),
                sbOutput, rpMode);
    }

    // Converts a comma-separated category string into text to append after the leading 0 of an IN
    // list. Blank parts are skipped, and each id is parsed as a long so that only numbers reach
    // the SQL; "3, ,7" yields ",3,7", while a non-numeric part throws NumberFormatException.
    private static String categoryIdList(String value) {
        StringBuilder ids = new StringBuilder();
        for (String part : value.split(",")) {
            String id = part.trim();
            if (id.isEmpty()) {
                continue;
            }
            ids.append(',').append(Long.parseLong(id));
        }
        return ids.toString();
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to the SQL error logger in the edit branch.
        return "Admin_ServPriceEditBulk";
    }
}
