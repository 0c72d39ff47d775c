/*
 * Shows and saves the edit form for one fixed-asset record. With no recognised rpMode it looks up
 * the asset, scoped to the session location unless access right 35 is granted, and renders a
 * three-tab form with an editable depreciation chart that is built in the browser. That form posts
 * back rpMode 5. Modes 4 and 5 check the posted fields, rewrite the asset row, update its purchase
 * journal, and replace its depreciation rows and their type-26 journals inside one transaction.
 * Every mode, including 1 to 3, which do nothing here, ends in writeOutput with the shared buffer.
 */
package app.finance2;

import app.error.ConnectionException;

import app.ledger.AccountingReport;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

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

@WebServlet(name = "Fin_FixedAssetsEdit", urlPatterns = {"/Fin_FixedAssetsEdit", "/Fin_FixedAssetsEdit.jsp"})
public class FixedAssetsEditServlet extends BaseServlet {

    // Picks the branch from rpMode. Each branch appends HTML or a reply to one buffer and may set
    // header or footer messages on the session, which writeOutput then uses.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session and module "521" checks run before any parameter is read or any query is
        // issued.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "521", true);
        final String scriptName = AppHelper.getScriptName(request);
        StringBuilder buffer = new StringBuilder();
        String value, locationId, departmentId;
        String title = "Edit  Fixed Asset";
        // Values 1 to 3 leave the buffer empty. Values 4 and 5 save. Every other value falls to
        // the default branch and renders the form.
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    AppHelper.loadRequestSettings(request, db, session);
                    // A caller may move the asset to another location only with access right 35.
                    // Otherwise the session's own location is used, and the blank check below also
                    // falls back to it.
                    if (session.isAccessAllowed(35)) {
                        locationId = AppHelper.getStringParam(request, "LocationID");
                    } else {
                        locationId = session.getLocationId() + "";
                    }
                    if (AppHelper.isBlankText(locationId)) {
                        locationId = session.getLocationId() + "";
                    }
                    // SUID is the read-only ID field written by the form branch, so the save path
                    // identifies the asset through it.
                    int ID = AppHelper.getIntParamOrZero(request, "SUID");

                    // A blank department falls back to the session department, just as a blank
                    // location does.
                    departmentId = AppHelper.getStringParam(request, "DeptID");
                    if (AppHelper.isBlankText(departmentId)) {
                        departmentId = session.getDeptId() + "";
                    }

                    String CatalogNo = AppHelper.getStringParam(request, "CatalogNo");
                    double Amount = AppHelper.getDoubleParamValue(request, "Amount");
                    double SalvageValue = AppHelper.getDoubleParamValue(request, "SalvageValue");
                    String AssetClass = AppHelper.getStringParam(request, "AssetClass");
                    String MakeModel = AppHelper.getStringParam(request, "MakeModel");
                    String ManufacturerSN = AppHelper.getStringParam(request, "ManufacturerSN");
                    int UsefullLIfeSpanYears = AppHelper.getIntParamOrZero(request, "UsefullLIfeSpanYears");
                    int Frequency = AppHelper.getIntParamOrZero(request, "Frequency");
                    String Vendor = AppHelper.getStringParam(request, "Vendor");
                    String Remarks = AppHelper.getStringParam(request, "Remarks");
                    // A missing purchase date stops the save before any database work. The
                    // ConnectionException reaches the generic catch, which shows its message in
                    // the footer.
                    String DatePurchased = AppHelper.getDateParam(request, session, "DatePurchased");
                    if (AppHelper.isBlankText(DatePurchased)) {
                        throw new ConnectionException("DatePurchased not provided");
                    }
                    int ApprDepr = AppHelper.getIntParamOrZero(request, "ApprDepr");
                    int Method = AppHelper.getIntParamOrZero(request, "Method");
                    // When "Value Depreciates" is No, the stored method is forced to -1, the
                    // "Manual Entry" option, whatever method was posted.
                    if (ApprDepr == 0) {
                        Method = -1;
                    }
                    String Photo = AppHelper.getStringParam(request, "Photo");
                    // A zero acquisition cost is rejected. This covers a blank Amount only if
                    // getDoubleParamValue yields 0 for it.
                    if (Amount == 0) {
                        throw new ConnectionException("Acquisition Cost not provided");
                    }
                    // A zero or missing life span is stored as 1 year. For example, an empty field
                    // read as 0 by getIntParamOrZero is saved as 1.
                    if (UsefullLIfeSpanYears == 0) {
                        UsefullLIfeSpanYears = 1;
                    }

                    // This is the same filter map the form branch builds. Without right 35 the
                    // lookup is limited to the session location, so a caller cannot edit another
                    // location's asset even with a valid ID.
                    Map check = new HashMap();
                    check.put("ID", ID + "");
                    if (!session.isAccessAllowed(35)) {
                        check.put("LocationID", session.getLocationId() + "");
                    }
                    ResultSetWrapper chk = db.query("SELECT " + DefaultReport.fixedAssetsQuery(check));
                    // An asset counts as editable only if a row came back, its ID is non-blank and
                    // its Status is not 0. The form branch uses the same test.
                    boolean found = chk.next() && AppHelper.hasText(chk.getString("ID")) && chk.getInt("Status") != 0;
                    chk.refreshRows();
                    if (!found) {
                        throw new ConnectionException("Fixed Asset Record Not Found, Or you cannot edit this Fixed Assets Record");
                    }
                    // The transaction starts only after every check has passed, so rejected input
                    // writes nothing. Every write below stays uncommitted until commitSafely.
                    db.beginTransaction();
                    // Text values go through escapeText and numeric values are appended as Java
                    // formats them. Each value is quoted and followed by a comma except the last,
                    // DatePurchased.
                    value = "update `fixedassets`  set"
                            + " `LocationID`='" + escapeText(locationId) + "',";
                    value += " `DeptID`= '" + escapeText(departmentId) + "',";
                    value += "`CatalogNo`= '" + escapeText(CatalogNo) + "',";
                    value += " `Vendor`='" + escapeText(Vendor) + "',";
                    value += "`Amount`= '" + Amount + "',";
                    value += " `SalvageValue`='" + SalvageValue + "',";
                    value += " `AssetClass`='" + escapeText(AssetClass) + "',";
                    value += " `MakeModel`='" + escapeText(MakeModel) + "',";
                    value += " `ManufacturerSN`='" + escapeText(ManufacturerSN) + "',";
                    value += "`UsefullLIfeSpanYears`= '" + UsefullLIfeSpanYears + "',";
                    value += "`Frequency`= '" + Frequency + "',";
                    value += "`ApprDepr`='" + ApprDepr + "' , ";
                    value += "`Remarks`='" + escapeText(Remarks) + "', ";
                    value += "`Method`='" + Method + "' , ";
                    value += "`DatePurchased`='" + escapeText(DatePurchased) + "'";
                    // Photo is added only when one was posted, so an empty picker keeps the
                    // picture already stored.
                    if (AppHelper.hasText(Photo)) {
                        value += " ,`Photo`='" + escapeText(Photo) + "' ";
                    }
                    db.executeUpdate(value + " where `ID`=" + ID);
                    //post accounting
                    AccountingReport.updateJournalAmount(db, session, ID, 25, Amount, DatePurchased);
                    //accounting
                    ResultSetWrapper rs = db.query("select * from `fixedassets_depre` where `AssetID`=" + ID);
                    // Each old depreciation journal is removed through the JournalID saved on its
                    // row. The rows must be read here, before the delete below, or these journal
                    // IDs are lost.
                    while (rs.next()) {
                        AccountingReport.removeJournal(db, session, rs.getInt("JournalID"), ID, 26);
                    }
                    rs.refreshRows();
                    // All depreciation rows for the asset are cleared. They are rebuilt only when
                    // ApprDepr is 1, so switching depreciation off leaves the asset with no rows
                    // and no type-26 journals.
                    db.executeUpdate("delete from `fixedassets_depre` where `AssetID`=" + ID);
                    if (ApprDepr == 1) {
                        // Each index pairs one chart row's date with its amount, so DepAmount[]
                        // must hold at least as many entries as DepreDate[]. Both inputs sit
                        // inside a section that is only hidden with CSS, so they are posted even
                        // when depreciation is off. That is why they are read only under ApprDepr
                        // 1.
                        String[] DepreDate = AppHelper.getParamValues(request, "DepreDate[]");
                        String[] depAmount = AppHelper.getParamValues(request, "DepAmount[]");
                        //post journal in depreciation
                        if (DepreDate != null && DepreDate.length > 0) {
                            for (int i = 0; i < DepreDate.length; i++) {
                                String d = AppHelper.normalizeDate(session, DepreDate[i]);
                                double amnt = AppHelper.parseAmount(depAmount[i]);
                                // Rows with an unusable date or a zero amount are skipped. For
                                // example, chart rows computed as 0 after the remaining value
                                // reached zero are not stored.
                                if (AppHelper.hasText(d) && amnt != 0) {
                                    // postJournal returns the journal ID, which is kept in
                                    // JournalID so the next edit can remove that journal first.
                                    int jr = AccountingReport.postJournal(request, db, session, ID, 26, amnt, d, AppHelper.translateText(session, "Depreciation") + " of " + AppHelper.translateText(session, "Asset") + " " + AppHelper.translateText(session, "with") + " ID:" + ID);
                                    db.executeUpdate("insert into `fixedassets_depre` set `AssetID`=" + ID + ",`DepreciationDate`='" + escapeText(d) + "'" + ",`Amount`='" + amnt + "'" + ",`JournalID`='" + jr + "'");
                                }
                            }
                        }
                    }
                    // The submission is recorded inside the same transaction, so it is committed
                    // or lost together with the asset changes.
                    AppHelper.recordSubmission(request, db, session);
                    // When the commit fails, the database errors are raised as an exception, which
                    // ends in the footer. The activity log and the success header below are
                    // skipped.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // Logging and the header message happen only after a successful commit.
                    String text = AppHelper.translateText(session, "Updated") + " " + AppHelper.translateText(session, "Fixed") + " " + AppHelper.translateText(session, "Asset") + " " + AppHelper.translateText(session, "with") + " ID:" + ID;
                    AppHelper.logActivity(request, session, db, text);
                    session.setHeaderBuffer("Fixed Asset with ID: " + ID + "  Updated ");
                } catch (SQLException sq) {
                    // SQL errors are logged together with the last query text and this servlet's
                    // info name.
                    AppHelper.logSqlErrorWith(db.getLastQuery(), sq, session, getServletInfo());
                } catch (Exception error) {
                    // This catch also receives the validation ConnectionExceptions above, so their
                    // messages become the footer text shown to the user.
                    session.setFooterBuffer(error.getMessage());
                }
                // The reply is appended whether the save succeeded or failed. The outcome travels
                // in the header or footer set above.
                AppHelper.appendReply(buffer, session, null);
                break;
            default:
                // The record ID comes from "ID" when opened from a list, or else from "SUID".
                value = AppHelper.getStringParam(request, "ID");
                if (AppHelper.isBlankText(value)) {
                    value = AppHelper.getStringParam(request, "SUID");
                }
                Map map = new HashMap();
                map.put("ID", value);
                if (!session.isAccessAllowed(35)) {
                    map.put("LocationID", session.getLocationId() + "");
                }
                ResultSetWrapper rs = db.query("SELECT " + DefaultReport.fixedAssetsQuery(map));
                // Not-found and Status 0 records get only a footer message and no form. This
                // matches the check in the save branch.
                if (!rs.next() || AppHelper.isBlankText(rs.getString("ID")) || rs.getInt("Status") == 0) {
                    session.setFooterBuffer("Fixed Asset Record Not Found, Or you cannot edit this Fixed Assets Record");
                    rs.refreshRows();
                } else {
                    // The hidden rpMode of 5 sends the submitted form into the save branch.
                    AppHelper.writeFormHeader(buffer, session, scriptName, new String[]{"rpMode", "5"});
                    // Every tab, table and input id is prefixed with scriptName. The generated
                    // JavaScript looks up elements and stores its functions under
                    // pU.ps.<scriptName> using the same prefix.
                    AppHelper.appendRawHtml(buffer, new StringBuilder().append("<div id=\"").append(scriptName).append("tabul\" class=\"nav-tabs-custom\">")
                            .append("<ul class=\"nav nav-tabs\" >")
                            .append("<li class=\"active\"><a href=\"#").append(scriptName).append("tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>").append(AppHelper.translateLabel(session, "Asset Information")).append("</span></a></li> ")
                            .append("<li><a href=\"#").append(scriptName).append("tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(AppHelper.translateLabel(session, "Cost and Depreciation")).append("</span></a></li> ")
                            .append("<li><a href=\"#").append(scriptName).append("tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>").append(AppHelper.translateLabel(session, "Picture")).append("</span></a></li> ")
                            .append("</ul> ").append("<div class=\"tab-content\">").append("").toString());
                    AppHelper.appendRawHtml(buffer, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");
                    // The ID is shown read-only under the name SUID, which is the parameter the
                    // save branch reads.
                    AppHelper.appendReadOnlyField(buffer, session, "SUID", rs.getString("ID"), AppHelper.translateLabel(session, "Fixed Asset") + "-ID");
                    AppHelper.addLocationOnChange(buffer, session, rs.getString("LocationID"));
                    AppHelper.addDeptSelect(buffer, session, rs.getString("DeptID"), null);
                    AppHelper.appendTextInputMaxLength(buffer, session, "CatalogNo", rs.getString("CatalogNo"), AppHelper.translateLabel(session, "Catalog No") + " (eg COY/LOCA/COMP/123)", 40);
                    AppHelper.appendTextInputMaxLength(buffer, session, "AssetClass", rs.getString("AssetClass"), AppHelper.translateLabel(session, "Classification(eg Computers,Buildings)"), 40);
                    AppHelper.appendTextInputMaxLength(buffer, session, "MakeModel", rs.getString("MakeModel"), AppHelper.translateLabel(session, "Name/Make/Model") + "(e.g LG Plasma TV L23456)", 100);
                    AppHelper.appendTextInputMaxLengthWithId(buffer, session, "ManufacturerSN", rs.getString("ManufacturerSN"), AppHelper.translateLabel(session, "Manufacturer's Serial Number/Barcode"), scriptName + "ManufacturerSN", 40);
                    AppHelper.appendTextInputMaxLength(buffer, session, "Vendor", rs.getString("Vendor"), AppHelper.translateLabel(session, "Vendor/Supplier"), 40);
                    AppHelper.appendTextArea(buffer, session, "Remarks", rs.getString("Remarks"), AppHelper.translateLabel(session, "Remarks"), null, false, new String[]{"rows", "2", "maxlength", "150"});
                    AppHelper.appendRawHtml(buffer, "       </div><div id=\"" + scriptName + "tab2\" class=\"tab-pane\">");
                    // A blank stored purchase date is replaced by "-1" before it is handed to
                    // convertDateZoneUtc, together with the time part of the DateTime column.
                    String DatePurchased = rs.getString("DatePurchased");
                    if (AppHelper.isBlankText(DatePurchased)) {
                        DatePurchased = "-1";
                    }
                    AppHelper.writeDateField(buffer, session, "DatePurchased", AppHelper.convertDateZoneUtc(session.timeZoneOffset, DatePurchased, AppHelper.timePart(rs.getString("DateTime"))), AppHelper.formatTimeValue(session.timeZoneOffset, AppHelper.timePart(rs.getString("DateTime"))), AppHelper.translateLabel(session, "Date Purchased"));
                    // Changing the cost regenerates the chart through createdates. The first chart
                    // row's "Value Left" is also computed from this field.
                    AppHelper.writeNumberFormGroup(buffer, session, "Amount", rs.getRoundedDouble("Amount"), session.getCurrencyHtmlEntity(), AppHelper.translateLabel(session, "Acquisition Cost(Amount)"), true, scriptName, new String[]{"id", scriptName + "Amount", "onchange", "pU.ps." + scriptName + ".createdates()"});
                    // The select only shows or hides the depreciation section in the browser. Its
                    // inputs are still submitted while hidden.
                    AppHelper.writeFormGroup(buffer, session, AppHelper.translateLabel(session, "Value Depreciates"), "     <select class=\"form-control\" name=\"ApprDepr\" onchange=\"if(this.value==0)$('#" + scriptName + "depreciationinfo').hide();else $('#" + scriptName + "depreciationinfo').show();\">"
                            + "<option value=\"0\"" + (rs.getInt("ApprDepr") == 0 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "No") + "</option>" + "<option value=\"1\" " + (rs.getInt("ApprDepr") == 1 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Yes") + "</option>" + "     </select>");
                    // The section starts hidden when the stored ApprDepr is 0.
                    AppHelper.appendRawHtml(buffer, "<div id=\"" + scriptName + "depreciationinfo\" style=\"" + (rs.getInt("ApprDepr") == 0 ? "display:none;" : "") + "\">");
                    AppHelper.writeNumberFormGroup(buffer, session, "SalvageValue", rs.getRoundedDouble("SalvageValue"), session.getCurrencyHtmlEntity(), AppHelper.translateLabel(session, "Salvage Value"), false, scriptName, new String[]{"id", scriptName + "SalvageValue", "onchange", "pU.ps." + scriptName + ".createdates()"});
                    AppHelper.appendLabeledTextInputMaxLength(buffer, session, false, AppHelper.translateLabel(session, "Usefull Life Span in years"), 2, new String[]{"name", "UsefullLIfeSpanYears", "type", "number", "value", rs.getString("UsefullLIfeSpanYears"), "id", scriptName + "UsefullLIfeSpanYears", "onchange", "pU.ps." + scriptName + ".createdates()"});
                    // Frequency is the number of periods per year. In createdates the life in
                    // periods is years times frequency, so 5 years monthly gives 60 rows. Each row
                    // date steps one month past the purchase date when the value is 12, and one
                    // year otherwise.
                    AppHelper.writeFormGroup(buffer, session, AppHelper.translateLabel(session, "Depreciation Frequency"), "     <select class=\"form-control\" name=\"Frequency\" id=\"" + scriptName + "Frequency\" onchange=\"pU.ps." + scriptName + ".createdates()\">"
                            + "<option value=\"1\" " + (rs.getInt("Frequency") == 1 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Yearly") + "</option>" + "<option value=\"12\" " + (rs.getInt("Frequency") == 12 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Monthly") + "</option>" + "     </select>");

                    // These method values drive the switch in createdates. For SLN, each period
                    // gets (cost - salvage) / periods, so 1000 cost, 100 salvage and 3 yearly
                    // periods give 300 each. For SYD with the same figures, the denominator is 3 ×
                    // 4 = 12, giving 900 × 3 × 2 / 12 = 450, then 300, then 150.
                    AppHelper.writeFormGroup(buffer, session, AppHelper.translateLabel(session, "Depreciation Method"), "     <select class=\"form-control\" name=\"Method\"  id=\"" + scriptName + "Method\" onchange=\"pU.ps." + scriptName + ".createdates()\" >"
                            + "<option value=\"-1\" " + (rs.getInt("Method") == -1 ? " selected" : "") + " >" + AppHelper.translateLabel(session, "Manual Entry") + "</option>" + "<option value=\"0\" " + (rs.getInt("Method") == 0 ? " selected" : "") + " >SLN(Straight Line Depreciation)</option>"
                            + "<option value=\"2\" " + (rs.getInt("Method") == 2 ? " selected" : "") + ">DDB (Double Declining Balance)</option>" + "<option value=\"3\" " + (rs.getInt("Method") == 3 ? " selected" : "") + ">SYD (Sum-of-years Digits Depreciation)</option>" + "     </select>");

                    AppHelper.appendRawHtml(buffer, "<div class=\"callout callout-info\" >"
                            + "<p>" + AppHelper.translateLabel(session, "Below is the Depreciation Chart") + "<br/> You can make changes to the date or depreciation amount to match as needed</p>"
                            + "</div>");
                    //chart
                    AppHelper.appendRawHtml(buffer, "<table id=\"" + scriptName + "table1\" class=\"table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th>" + AppHelper.translateLabel(session, "SN") + "</th>"
                            + "<th>" + AppHelper.translateLabel(session, "Date") + "</th>"
                            + "<th>" + AppHelper.translateLabel(session, "Depreciation") + "</th>"
                            + "<th>" + AppHelper.translateLabel(session, "Value Left") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                    //load old depre
                    ResultSetWrapper rs2 = db.query("select * from `fixedassets_depre` where `AssetID`=" + rs.getString("ID"));
                    // The chart is first filled from stored rows. newValue starts at the cost and
                    // drops by each stored amount, so a cost of 1000 with rows of 200 and 300
                    // shows 800 and then 500 as "Value Left".
                    int sn = 0;
                    double newValue = rs.getRoundedDouble("Amount");
                    while (rs2.next()) {
                        newValue -= rs2.getRoundedDouble("Amount");
                        // Stored rows use the same input names and onchange handler as rows built
                        // by createdates, so both kinds post the same way. Editing an amount calls
                        // amountchange, which sets that row's Value Left to the previous row's
                        // value, or the cost for the first row, minus the entry. It then recurses
                        // into the next row, so every later row is recomputed.
                        AppHelper.appendRawHtml(buffer, "<tr><td>" + (++sn) + "</td>"
                                + "<td><input type='date' name='DepreDate[]' value='" + rs2.getString("DepreciationDate") + "' /></td>"
                                + "<td><input type='number' name='DepAmount[]' value='" + rs2.getString("Amount") + "' onchange='pU.ps." + scriptName + ".amountchange(this)' /></td>"
                                + "<td>" + AppHelper.formatAmount(newValue) + "</td>"
                                + "</tr>");
                    }
                    rs2.refreshRows();
                    // createdates does nothing for Manual Entry when the table already has rows,
                    // so hand-edited stored charts survive, and it stops if cost or years is zero.
                    // Otherwise it rebuilds every row, dating each from the first datepicker
                    // input. Once the remaining value is exactly 0, later rows get 0. DDB applies
                    // factor/life to the declining cost up to the requested period. It caps each
                    // step so the value never falls below salvage and returns that period's
                    // amount. With 1000 cost, 100 salvage, 4 periods and factor 2, the amounts are
                    // 500, 250, 125, then 25 rather than 62.5.
                    AppHelper.appendRawHtml(buffer, "</tbody></table>"
                            + "<script type=\"text/javascript\">  "
                            + "pU.ps." + scriptName + ".createdates=function(){"
                            + " var method=$$$('" + scriptName + "Method')*1;"
                            + "if(method==-1&&$('#" + scriptName + "table1 >tbody tr').length) return;"
                            + " var $cost=filter($$$('" + scriptName + "Amount'))*1;"
                            + " var $salvage=filter($$$('" + scriptName + "SalvageValue'))*1;"
                            + " if($cost==0) return;" //cannot calculate
                            + "var year=$$$('" + scriptName + "UsefullLIfeSpanYears')*1;"
                            + " if(year==0) return;"
                            + "var tabl=$('#" + scriptName + "table1 >tbody');" + "tabl.empty();"
                            + "var months=$$$('" + scriptName + "Frequency')*1;"
                            + "var $life=year*months;"
                            + "var StartDate=$('#" + scriptName + "regeditform').find(\"input[datepicker='1']\").val();"
                            + " var $remain=$cost;" + " var $per=0;"
                            + "for($per=0;$per<$life;$per++)"
                            + "{" + "var depre=0;"
                            + "var ddate=StartDate;"
                            + "if(months==12) ddate=pU.moment(StartDate).add($per+1,'month').format('YYYY-MM-DD');"
                            + " else ddate=pU.moment(StartDate).add($per+1,'year').format('YYYY-MM-DD');"
                            + "switch(method){"
                            + "case 0:" + "       depre = ($cost - $salvage) / $life;" + " break;"
                            + "case 1:" + "       depre = pU.ps." + scriptName + ".DDB($cost, $salvage, $life, $per+1,1);" + " break;"
                            + "case 2:" + "       depre = pU.ps." + scriptName + ".DDB($cost, $salvage, $life, $per+1,2);" + " break;"
                            + "case 3:" + "      depre = ( ($cost - $salvage) * ($life - ($per+1) + 1) * 2 ) / ($life * (1 + $life));" + " break;"
                            + "case -1:" + "default:" //Manual
                            + "break;" + "}"
                            + "depre=todecimal(depre,0);"
                            + "if($remain==0) depre=0;"
                            + "$remain=$remain-depre;"
                            + "tabl.append(\"<tr><td>\"+($per+1)+\"</td><td><input type='date' name='DepreDate[]' value='\"+ddate+\"' /></td><td><input type='number' name='DepAmount[]' value='\"+depre+\"' onchange='pU.ps." + scriptName + ".amountchange(this)' /></td><td>\"+$remain+\"</td></tr>\");"
                            + "}" //for
                            + "};\n"
                            + "  pU.ps." + scriptName + ".amountchange=function(ele){"
                            + "         var val=filter($(ele).val());"
                            + "         var pare=$(ele).parent().parent();"
                            + "         var left=0;"
                            + "          if(pare.prev().length > 0) left=pare.prev().children().last().text()*1;"
                            + "          else left=filter($$$('" + scriptName + "Amount'))*1;                                    "
                            + "          pare.children().last().text(left-val);"
                            + "         if(pare.next().length > 0) pU.ps." + scriptName + ".amountchange(pare.next().children().eq(2).children().eq(0)[0]);"
                            + "};\n"
                            //ddb function
                            + "  pU.ps." + scriptName + ".DDB=function($cost, $salvage, $life, $period,$factor){"
                            + "      var $x = 0;"
                            + "      var $n = 0;"
                            + "      var $xs = 0;"
                            + "      var $percent = $factor * ( ($cost / $life)/$cost);"
                            + "          while ($period > $n) {"
                            + "              $x = $percent * $cost;"
                            + "              if (($cost - $x) < $salvage) $x = $cost- $salvage;"
                            + "              if ($x < 0) $x = 0;"
                            + "              $cost -= $x;"
                            + "              $xs+=$x;"
                            + "              $n++;"
                            + "          }"
                            + "      return $x;"
                            + "};"
                            + "</script> \n"
                            + "</div>");
                    // The account picker is written for journal type 26, the type the save branch
                    // uses for depreciation journals.
                    AccountingReport.writeAccountPicker(buffer, session, db, scriptName, 26);
                    AppHelper.appendRawHtml(buffer, "</div><div id=\"" + scriptName + "tab3\" class=\"tab-pane\">");
                    // A thumbnail is shown only when a photo is stored. Its file name is
                    // HTML-escaped before it is placed in the image path.
                    AppHelper.writePopupPickerGroup(buffer, session, "imagepicker", "Photo", rs.getString("Photo"), "Picture", true, false, (AppHelper.hasText(rs.getString("Photo")) ? "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(rs.getString("Photo")) + "' class='img-squared ThumbImage'/></div>"
                            : null));
                    // These tags close the third tab pane, the tab-content container and the outer
                    // tab div.
                    AppHelper.appendRawHtml(buffer, "</div></div></div>");
                    //footer here
                    AppHelper.defaultDataEntryFormFooter(buffer, session, scriptName);
                    // The asset row is refreshed only after the last column has been read for the
                    // form.
                    rs.refreshRows();
                }
        }
        // Every branch ends here. Modes 1 to 3 pass an empty buffer, and the mode is passed on to
        // the output writer.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateLabel(session, title), buffer, mode);
    }

    // A null value is returned as null. Backslashes are doubled and single quotes are doubled, so
    // O'Neil\x becomes O''Neil\\x inside the quoted SQL literal.
    private static String escapeText(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    // This name is also passed as the context when SQL errors are logged in the save branch.
    @Override
    public String getServletInfo() {
        return "Fin_FixedAssetsEdit";
    }
}
