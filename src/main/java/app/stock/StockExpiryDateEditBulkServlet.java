/*
 * Lets a user set new expiry dates on many in-stock records of one warehouse in a single submit,
 * with rpMode choosing one of three responses. The default mode renders the filter form, a client
 * script that fetches the stock table through rpMode=1, a CSV import that fills date inputs, and a
 * validator that drops rows left blank. Modes 1 to 3 return that table, in which every row pairs a
 * hidden SUID[] stock ID with a NewDate[] input. Modes 4 and 5 read both arrays by shared index,
 * update each non-blank, visible stock row inside one transaction, and commit only when at least
 * one row changed.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "StockExpiryDateEditBulk", urlPatterns = {"/StockExpiryDateEditBulk", "/StockExpiryDateEditBulk.jsp"})
public class StockExpiryDateEditBulkServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session and module-access checks run before the switch, so every mode, the update
        // included, passes through them.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "252", true);
        AppHelper.checkModuleAccess2(request, session, db, "102,103", true);

        String q_str = "";
        String scriptname = AppHelper.getScriptName(request);

        QueryInfo qi;
        ResultSetWrapper rs;
        StringBuilder bh = new StringBuilder();

        // Values 1 to 3 return the stock table fragment, 4 and 5 perform the update, and any other
        // value, including an absent parameter, renders the form.
        int rpmode = AppHelper.getIntParam(request, "rpMode");

        switch (rpmode) {
            case 1:
            case 2:
            case 3:
                // Only letters, digits and underscores survive, because this value is built into
                // an attribute name and into jQuery selectors below; for example "ab-c'd" becomes
                // "abcd".
                String innerscriptname = String.valueOf(AppHelper.getStringParam(request, "scriptname")).replaceAll("[^A-Za-z0-9_]", "");
                int wid = AppHelper.getIntArg(request, "WareHouseID");
                String catid = "";

                // CategoryID and ClassID are read only when the raw parameter is non-blank, so
                // otherwise they stay empty and are left out of the filter map.
                if (AppHelper.isNotBlankValue(AppHelper.getRawParam(request, "CategoryID"))) {
                    catid = AppHelper.getParamValue(request, "CategoryID");
                }

                String clid = "";
                if (AppHelper.isNotBlankValue(AppHelper.getRawParam(request, "ClassID"))) {
                    clid = AppHelper.getParamValue(request, "ClassID");
                }

                String locationid = AppHelper.locationFilterValue(request, session, db, "102");

                // Filter keys are added only when their value is present; the fixed entries after
                // them are passed to stockQuery as plain strings, and their meaning is defined
                // there.
                Map arr_ = new HashMap();
                if (AppHelper.hasValue(locationid)) {
                    arr_.put("LocationID", locationid);
                }
                if (AppHelper.hasValue(session.allowedLocations)) {
                    arr_.put("LocationIDs", session.allowedLocations);
                }
                if (AppHelper.hasValue(catid)) {
                    arr_.put("CategoryID", catid);
                }
                if (AppHelper.hasValue(clid)) {
                    arr_.put("ClassID", clid);
                }
                arr_.put("WareHouseID", wid + "");
                arr_.put("WareHouseEnabled", "1");
                arr_.put("Status", "1");
                arr_.put("UnitsInStock", "0");
                arr_.put("orderby", "1");
                // The pager's limitClause is appended to the stock query, so the table shows one
                // page of records rather than every match.
                qi = AppHelper.createPager(request, session);
                q_str = "SELECT " + DefaultReport.stockQuery(arr_);
                rs = db.query(q_str + " " + qi.limitClause);
                AppHelper.appendHtml(bh, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(session, "Only enter Expiry-Date for the stock items you want to change") + "</p>"
                        + "</div>"
                        + "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + AppHelper.translate(session, "Stock") + " ID</th>"
                        + "<th>" + AppHelper.translate(session, session.getProductLabel()) + "</th>"
                        + "<th>" + AppHelper.translate(session, "Qty") + "</th>"
                        + "<th>" + AppHelper.translate(session, "Expiry-Date") + "</th>"
                        + "<th>" + AppHelper.translate(session, "New Expiry-Date") + "</th>"
                        + "</tr>"
                        + "</thead><tbody>"
                );

                // The hidden SUID[] and the NewDate[] input are emitted in the same row, and the
                // update handler pairs them by array index, so they must stay one-to-one and in
                // order. The stockid attribute value "S" plus the ID is what the CSV loader
                // selects on.
                while (rs.next()) {
                    AppHelper.appendHtml(bh, "<tr>" + "<td>" + rs.getString("ID") + "<input name='SUID[]' value='" + rs.getString("ID") + "' type='hidden'></td>"
                            + "<td>" + AppHelper.escapeHtml(rs.getString("Product")) + "</td>"
                            + "<td>" + AppHelper.writeUnits(rs.getRoundedDouble("UnitsInStock"), rs.getString("Measure"))
                            + "</td>"
                            + "<td>" + AppHelper.formatDateWithOffset(session.timeZoneOffset, rs.getString("ExpireDate_"), "") + "</td>"
                            + "<td><input stockid" + innerscriptname + "='S" + rs.getString("ID") + "' name='NewDate[]' type=\"date\" datepicker=\"1\" "
                            + "class=\"inlineeditor inlineeditor2 custom-date-control newdateentry\" ></td>"
                            + "</tr>"
                    );
                }
                AppHelper.appendHtml(bh, "</tbody></table></div>");

                rs.refreshRows();
                // Reveals the CSV upload block, which the form keeps hidden until a table has
                // loaded.
                AppHelper.appendHtml(bh, "<script> $('#" + innerscriptname + "csvfileinputlabel').show();</script>");
                break;
            case 4: //submit update
            case 5:
                try {
                    // The CSRF check comes before any submitted value is read or written.
                    AppHelper.checkCsrf(request, db, session);

                    wid = AppHelper.getIntArg(request, "WareHouseID");

                    // A warehouse ID of 0 aborts the update; the exception is caught below and its
                    // message goes to the footer buffer.
                    if (wid == 0) {
                        throw new ConnectionException("No " + session.getWareHouseLabel() + " Specified");
                    }
                    int count_done = 0;
                    int sid = 0;
                    String[] rows = AppHelper.getParamArray(request, "SUID[]");
                    String[] dates = AppHelper.getParamArray(request, "NewDate[]");
                    // dates is read with the same index i as rows, so each date belongs to the
                    // stock ID in the same position.
                    if (rows == null || rows.length <= 0) {
                        throw (new ConnectionException("No stock expiry-date was provided"));
                    }
                    // The transaction is opened before the loop, so every update in this
                    // submission is committed together by commitSafely below.
                    db.beginTransaction();
                    for (int i = 0; i < rows.length; i++) {
                        sid = AppHelper.parseIntValue(rows[i]);
                        // Blank dates mean "leave unchanged"; the client validator already removes
                        // such rows, but the server skips them as well.
                        if (AppHelper.isEmptyValue(dates[i])) {
                            continue;
                        }
                        String newdate = AppHelper.normalizeDateValue(session, dates[i]);

                        // A stock ID that parses to 0, or a date that normalizes to null or empty,
                        // is skipped rather than failing the whole batch.
                        if (sid == 0 || newdate == null || newdate.isEmpty()) {
                            continue;
                        }
                        // skip stock that is not found within the user's location
                        Map arr = new HashMap();
                        arr.put("StockID", sid + "");
                        // Users without access 102 are limited to their own session location, so
                        // stock outside it yields no row and is skipped below.
                        if (!session.isAccessAllowed(102)) {
                            arr.put("LocationID", "" + session.getLocationId());
                        }
                        q_str = "SELECT " + DefaultReport.stockQuery(arr);
                        rs = db.query(q_str);
                        if (!rs.next()) {
                            continue;
                        }

                        // The date is passed through escapeSqlText before concatenation; sid is an
                        // int, so it needs no quoting.
                        q_str = "UPDATE `stocks` SET "
                                + "`ExpireDate_` = '" + escapeSqlText(newdate) + "' "
                                + " WHERE `ID` =" + sid + " ";

                        db.executeUpdate(q_str);

                        count_done++;

                        // One activity log entry is written for each row actually changed, built
                        // from translated words, the stock ID and the normalized date.
                        AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Changed") + " " + AppHelper.translateWord(session, "Expiry") + " " + AppHelper.translateWord(session, "Date") + " "
                                + AppHelper.translateWord(session, "of") + " "
                                + AppHelper.translateWord(session, "Stock") + " ID: " + sid + " " + AppHelper.translateWord(session, "to") + " :" + newdate);

                    }
                    // When nothing changed, the exception is thrown before recordSubmission and
                    // the commit are reached.
                    if (count_done == 0) {
                        throw (new ConnectionException("No stock expiry-date was changed check your entries"));
                    }


                    AppHelper.recordSubmission(request, db, session);
                    // A false result from commitSafely turns the database's last errors into the
                    // footer message.
                    if (!db.commitSafely()) {
                        throw (new ConnectionException(db.getLastErrors()));
                    }

                    session.setHeaderBuffer("Bulk Stock Expiry-Date Change Done ");
                } catch (SQLException e) {
                    AppHelper.reportSqlError(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception ee) {
                    session.setFooterBuffer(ee.getMessage());
                    AppHelper.logMessage(session, q_str);
                }
                // Appends the header or footer message set above to this response.
                AppHelper.appendMessages(bh, session, null);
                break;
            default:

                // Registers rpMode 4 for submission, plus the reset and validator functions
                // defined further down.
                AppHelper.writeSetupScript(bh, session, scriptname,
                        new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptname + ".resetform", "validator", "pU.ps." + scriptname + ".Validate"});

                // Category and class pickers exist only when UseProductsAttributes is 1; the
                // change callback adds their values to the fetch URL under the same condition.
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                    AppHelper.writeProductPicker(bh, session, "prodcategorypicker", "CategoryID", AppHelper.translate(session, session.getItemCategoryLabel()), new String[]{
                                "onchangecallback",
                                "pU.ps." + scriptname + ".changecallback();",
                                "id",
                                scriptname + "CategoryID"});
                    AppHelper.writeProductPicker(bh, session, "prodclasspicker", "ClassID", AppHelper.translate(session, session.getItemClassLabel()), new String[]{
                                "onchangecallback",
                                "pU.ps." + scriptname + ".changecallback();",
                                "id",
                                scriptname + "ClassID"});
                }
                AppHelper.writePicker(bh, session, "warehousepicker", "WareHouseID", "", AppHelper.translate(session, session.getWareHouseLabel()), true, true, "", new String[]{"onchangecallback", "pU.ps." + scriptname + ".changecallback();",
                            "id",
                            scriptname + "WareHouseID"});

                // The callback does nothing until a warehouse is chosen; otherwise it shows a
                // loading note and loads the rpMode=1 table into the stockrecords div.
                AppHelper.appendHtml(bh, "<script> \t  pU.ps." + scriptname + ".changecallback=function()\n"
                        + "{\n"
                        + "if($$$('" + scriptname + "WareHouseID')=='') return;"
                        + "$('#" + scriptname + "stockrecords').html('...Loading stock records in specified " + session.getWareHouseLabel() + "');"
                        + "var url_='StockExpiryDateEditBulk.jsp?rpMode=1&scriptname=" + scriptname + "&WareHouseID='+$$$('" + scriptname + "WareHouseID');"
                        + (session.getSettingInt("UseProductsAttributes") == 1 ? "url_+='&CategoryID='+$$$('" + scriptname + "CategoryID');"
                                + "url_+='&ClassID='+$$$('" + scriptname + "ClassID');" : "")
                        + "pU.geturldata(url_,'" + scriptname + "stockrecords');"
                        + "  };\n"
                        + "</script>");

                AppHelper.appendHtml(bh, "<hr class=\"clear\" width=\"100%\" />");

                AppHelper.appendHtml(bh, "<div id=\"" + scriptname + "stockrecords\"> " + "</div>");
                // The CSV block starts hidden and is shown by the script that the table fragment
                // sends back.
                AppHelper.appendHtml(bh, "<div id=\"" + scriptname + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                AppHelper.appendHtml(bh, "<div class=\"form-group no-margin-bottom\">" + AppHelper.translate(session, "Load Stock Expiry-Dates from a CSV( Stock-ID, Expiry-Date ) file") + "</div>");
                AppHelper.appendHtml(bh, "<div class=\"form-group\"><input class=\"form-control\" "
                        + "type=\"file\" id=\"" + scriptname + "csvfileinput\"" + " />"
                        + "</div>"
                );
                AppHelper.appendHtml(bh, "</div>");

                // Validate deletes each table row whose new date is empty, so its SUID[] and
                // NewDate[] never reach the server, and it always returns true. The CSV loader
                // splits the text on newlines and commas, strips whitespace and quotes from the
                // first two fields, and fills the input whose stockid is "S" plus the ID; a line
                // such as "17", x sets stock 17 to x. IDs not in the table are ignored, and
                // malformed lines are swallowed by the catch.
                AppHelper.appendHtml(bh, "<script> \t  pU.ps." + scriptname + ".Validate=function()\n"
                        + "{\n"
                        + "$('#" + scriptname + "stockrecords table.advtablesorter input.newdateentry').each(function(){if($(this).val()=='')$(this).parent().parent().remove()});\n"//js remove all blanks
                        + " return true;"
                        + "};\n"
                        + " pU.ps." + scriptname + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\"#" + scriptname + "stockrecords\").empty();\n"
                        + "\t$(\"#" + scriptname + "csvfileinputlabel\").hide();\n"
                        + "};\n"
                        + "   pU.ps." + scriptname + ".readSingleFile=function(evt) {\n"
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
                        + "pU.ps." + scriptname + ".loadstockfromstockidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  };\n"
                        + " pU.ps." + scriptname + ".loadstockfromstockidcsv=function(csvdata)"
                        + "{\n"
                        + "var   datarow=csvdata.split('\\n');\n"
                        + "var  tlen=datarow.length;\n"
                        + " var i=0;\n"
                        + "for(i=0;i<tlen;i++)\n"
                        + "{\n"
                        + "   try{\n"
                        + "if (datarow[i]=='') continue;"
                        + "      var datac=datarow[i].split(',');\n"
                        + "datac[0]=datac[0].replace(/[\\s\"]/g,'');\n"
                        + "datac[0]=datac[0].replace('\"','');\n"
                        + "datac[1]=datac[1].replace(/[\\s\"]/g,'');\n"
                        + "datac[1]=datac[1].replace('\"','');\n"
                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='')"
                        + "{"
                        + "var ele=$('input[stockid" + scriptname + "=S'+datac[0]+']').eq(0)[0];"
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
                        + "\t    document.getElementById('" + scriptname + "csvfileinput').addEventListener('change', pU.ps." + scriptname + ".readSingleFile, false);\n"
                        + "} else {\n"
                        + "$('#" + scriptname + "csvfileinputlabel').remove();"
                        + "};\n"
                        + "</script>"
                );

                AppHelper.writeScriptFooter(bh, session, scriptname);
                break;
        }//end of switch


        // Every mode writes its buffer through writeOutput with the same page title, passing
        // rpmode along.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Do Bulk Stock Expiry-Date Edit"), bh, rpmode);

    }

    // Doubles each backslash and each single quote so the value fits inside a quoted SQL literal;
    // for example O'Neil becomes O''Neil.
    private static String escapeSqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to reportSqlError in the update branch.
        return "StockExpiryDateEditBulk";
    }
}
