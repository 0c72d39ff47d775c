/*
 * Registers several staff attendance entries in one transaction. The default mode renders a table
 * of editable rows, and its Validate script turns every filled row, except the trailing blank one,
 * into four lines in ItemsData: date, time, type and staff ID. Mode 4 splits these lines and
 * converts each date and time with the session's time zone offset. It rejects a batch that holds a
 * future date, inserts each row, records the form submission and commits. Module 531 is required,
 * which is also the access that allows backlogged dates on the single-entry form.
 */
package app.staffattendance;

import app.session.SessionSettings;

import app.db.DbConnector;

import app.error.ConnectionException;

import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/// <summary>
/// Used to register staff attendance in bulk
/// </summary>
@WebServlet(name = "StaffAttendance_RegisterBulk", urlPatterns = {"/StaffAttendance_RegisterBulk", "/StaffAttendance_RegisterBulk.jsp"})
public class StaffAttendanceRegisterBulk extends BaseServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "531", true);
        String myself = AppHelper.getScriptName(request);
        String note = "";
        StringBuilder buffer = new StringBuilder();
        int rpmode = WebUtils.getIntParam(request, "rpMode");

        switch (rpmode) {

            case 1:

            case 2:

                break;

            case 3:
                break;

            case 4:

            case 5: {
                // This buffer holds the TransactionID element returned in the reply; it stays
                // empty if anything fails.
                StringBuilder rplstbuffer = new StringBuilder();
                try {
                    WebUtils.checkCsrfToken(request, db, settings);
                    String Date = "";
                    String Time_ = "";
                    String Type = "";
                    String StaffID = "";
                    // All inserts of the batch run in this transaction and are committed together.
                    db.beginTransaction();
                    WebUtils.getAttrString(request, "Items");
                    // The data is trimmed before the split. Because the script adds '_' after each
                    // staff ID, the last line is never blank, and trimming cannot drop the final
                    // record.
                    String tmpv = WebUtils.trimString(WebUtils.getRequestParam(request, "ItemsData"));
                    // each record is four lines: date, time, type, staff id
                    String[] itemsrecords = WebUtils.splitBy("\n", tmpv);
                    // The index moves four lines at a time; two rows give eight lines, read at i=0
                    // and i=4. A count that is not a multiple of four fails on the index, and that
                    // message goes to the footer.
                    int alen = WebUtils.arrayLength(itemsrecords);
                    for (int i = 0; i < alen; i += 4) {
                        Date = WebUtils.escapeSqlString(itemsrecords[i]);
                        // The date is converted with the session's offset; a blank result falls
                        // back to the current date.
                        Date = WebUtils.convertDateZone(settings.timeZoneOffset, Date, "");
                        if (WebUtils.isBlank(Date)) {
                            Date = WebUtils.nowDateString();
                        }
                        Time_ = WebUtils.escapeSqlString(itemsrecords[i + 1]);
                        Time_ = WebUtils.convertTimeZone(settings.timeZoneOffset, Time_);
                        if (WebUtils.isBlank(Time_)) {
                            Time_ = WebUtils.nowTimeString();
                        }
                        Type = WebUtils.escapeSqlString(itemsrecords[i + 2]);
                        // This removes the '_' that Validate appends after each staff ID.
                        StaffID = WebUtils.removeTrailing(WebUtils.escapeSqlString(itemsrecords[i + 3]), '_');

                        // A date after today throws, which stops the loop before commit, so none
                        // of the batch is committed.
                        if (DatePeriodList.isBefore(WebUtils.nowDateString(), Date)) {
                            throw new ConnectionException(AppHelper.translate(settings, "Specified date is in the future"));
                        }
                        // With `insert ignore`, a duplicate row is skipped silently and does not
                        // stop the batch.
                        db.executeUpdate("insert ignore into `staffattendance` set `Date_`='" + Date + "'"
                                + " ,`Time_`='" + Time_ + "'"
                                + " ,`Type`='" + Type + "'"
                                + " ,`StaffID`='" + StaffID + "'"
                                + " ,`UserID`='" + settings.getUserId() + "'");
                        db.getLastSequenceInsertId();
                        AppHelper.logActivity(request, settings, db, "Registered  Time Attendance for " + settings.getStaffLabel() + ": " + StaffID + "");
                    }

                    WebUtils.recordFormSubmission(request, db, settings);
                    // A failed commit throws its collected errors, so the success header and reply
                    // are not set.
                    if (db.commitSafely()) {;
                    } else {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    settings.setHeaderBuffer( AppHelper.translate(settings, "Bulk Attendance Registered"));
                    rplstbuffer.append("<TransactionID ");
                    rplstbuffer.append("UserID=\"" + settings.getUserId() + "\" ");
                    rplstbuffer.append(" />");
                } catch (SQLException err) {
                    WebUtils.logSqlErrorNamed(db.getLastQuery(), err, settings, getServletInfo());
                } catch (Exception err) {
                    settings.setFooterBuffer(err.getMessage());
                }
                AppHelper.appendReply(buffer, settings, rplstbuffer.toString());
            }
            break;
            default:
                // The Import Data link is rendered only for the user with ID 1.
                WebUtils.appendString(buffer, "" + (settings.getUserId() == 1 ? "<p class=\"left\">"
                        + "  <a    href=\"StaffAttendance_Register_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>" + AppHelper.translate(settings, "Import Data") + "</a>"
                        + "        </p> " : ""));
                // Validate runs before posting and can cancel the submit; the action sends the
                // data to the .jsp mapping of this servlet.
                WebUtils.dataEntryFormOpen(buffer, settings, myself,
                        new String[]{
                            "rpMode", "4",
                            "onpostformreset", "pU.ps." + myself + ".resetform",
                            "action", "StaffAttendance_RegisterBulk.jsp",
                            "validator", "pU.ps." + myself + ".Validate"
                        });
                WebUtils.appendString(buffer, "<hr class=\"clear\" width=\"100%\"/>");
                // The table starts with an empty body; rows are added by the script.
                renderSalesTable(request, buffer, settings, db, myself);
                WebUtils.appendString(buffer, "<hr class=\"clear\" width=\"100%\"/>");
                WebUtils.appendString(buffer, "<div class=\"col-sm-6 pull-right\" >");
                // Validate fills the Items and ItemsData fields just before submit.
                renderItemFields(request, buffer, settings, db, myself);
                WebUtils.appendString(buffer, "</div>");

                renderScript(request, buffer, settings, db, myself);
                WebUtils.dataEntryFormDefaultControls(buffer, settings, myself);
                break;
        }
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Register Bulk Attendance "), buffer, rpmode);
    }

    // Column order matters: Validate reads date, time, type and staff ID from cells 1 to 4 of each
    // row.
    protected void renderSalesTable(HttpServletRequest request, StringBuilder buffer, SessionSettings settings, DbConnector db, String myself) {
        WebUtils.appendString(buffer,
                "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"" + myself + "SalesDescriptions\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + AppHelper.translate(settings, "S/N") + "</th>"
                + "<th >" + AppHelper.translate(settings, "Date") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Time") + "</th>"
                + "<th>" + AppHelper.translate(settings, "Type") + "</th>  "
                + "<th>" + AppHelper.translate(settings, "StaffID") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");
    }

    // These are the two fields the save branch reads: Items holds a row count and ItemsData holds
    // the records.
    protected void renderItemFields(HttpServletRequest request, StringBuilder buffer, SessionSettings settings, DbConnector db, String myself) {
        AppHelper.searchBox(buffer, settings, "Items", "",
                new String[]{"id", myself + "Items"});
        AppHelper.searchBox(buffer, settings, "ItemsData", "",
                new String[]{"id", myself + "ItemsData"});
    }

    // Validate reads rows 1 to len-2, skipping the header and the trailing blank row, and also
    // skips rows with an empty staff ID. With a header, two filled rows and one blank row, len is
    // 4, so two rows are sent and Items is 2. addcartrow adds a row only when the last row's staff
    // ID is filled, and a change to that field calls it again, so one blank row stays at the end.
    protected void renderScript(HttpServletRequest request, StringBuilder buffer, SessionSettings settings, DbConnector db, String myself) {
        WebUtils.appendString(buffer, "<script type=\"text/javascript\">");
        WebUtils.appendString(buffer,
                "if(!pU[\"staffpicker\"])"
                + "        {"
                + "        pU.create_staffpicker();\n"
                + "        }" + "pU.ps." + myself + ".activerow=null;\n"
                + " pU.ps." + myself + ".Validate=function()\n"
                + "{\n"
                + "\tvar items=  $(\"#" + myself + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "              if(sitem.eq(4).children().eq(0).val()=='') continue;\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(4).children().eq(0).val()+\"_\";\n"
                + "\t}\n"
                + "$$('" + myself + "Items').value=(len-2);"
                + "$$('" + myself + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + AppHelper.translate(settings, "No item was entered") + "'); return false;}"
                + "\tif(!confirm('" + AppHelper.translate(settings, "About to Register bulk") + " " + AppHelper.translate(settings, "Attendance") + "'"
                + "+'\\n" + AppHelper.translate(settings, "SHOULD I CONTINUE") + "?')) return false;\n"
                + "return true;"
                + "}\n"
                + " pU.ps." + myself + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + myself + "SalesDescriptions\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + myself + "SalesDescriptions\").find('tr').eq(len-1).children('td').eq(4).children().eq(0).val();}catch(exception){}\n"
                + "if( textval!=''){"
                + " var cartitem='<tr class=\"item\" >';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td >");

        // Each new row's date defaults to today in the session's time zone.
        AppHelper.appendDateInput(buffer, settings, "", WebUtils.todayInZone(settings.timeZoneOffset), "", false);
        WebUtils.appendString(buffer, "</td>';//Date\n"
                + " cartitem +='<td>");
        // Each new row's time defaults to the current time in the session's time zone.
        AppHelper.addTimeInput(buffer, settings, "", WebUtils.currentTimePattern(settings.timeZoneOffset), false);
        // deletecartitem and resetform both end with addcartrow, so a blank row comes back after a
        // deletion or a reset; sortcartitem renumbers the S/N cells and marks the last row as
        // active.
        WebUtils.appendString(buffer, "</td>';//time\n"
                + " cartitem +='<td><select style=\"max-width: 60px;\"><option value=\"1\">" + AppHelper.translate(settings, "IN") + "</option><option value=\"0\">" + AppHelper.translate(settings, "OUT") + "</option></select></td>';\n"
                + " cartitem +='<td><input title=\"Click to select a Staff\" style=\"max-width:60px\" onclick=\"pU.staffpicker.setCurrentinstance_Show($(this))\" setaltdata=\"1\"  altdata=\"#" + myself + "popuppickerdesc'+len+textval+'\" onchange=\"pU.ps." + myself + ".addcartrow(true)\" /><span id=\"" + myself + "popuppickerdesc'+len+textval+'\" class=\"popuppickerdesc\" ></span></td>';//staffid\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + myself + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='</tr>';\t\n"
                + " $(\"#" + myself + "SalesDescriptions\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "pU.ps." + myself + ".sortcartitem();\n"
                + "};\n"
                + " pU.ps." + myself + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t$(ind).parents('tr').eq(0).remove();\n"
                + "\tpU.ps." + myself + ".addcartrow();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + myself + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + myself + "SalesDescriptions\")).remove();\n"
                + "pU.ps." + myself + ".addcartrow();"
                + "};\n"
                + " pU.ps." + myself + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleDescriptions\n"
                + "\tvar obj= $(\"#" + myself + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "pU.ps." + myself + ".activerow=$(obj[len-1]);"
                + "};\n"
                + "pU.ps." + myself + ".addcartrow();\n"
                + "</script> \n"
        );
    }

    @Override
    public String getServletInfo() {
        // This name labels the SQL error logs from the save branch.
        return "StaffAttendance_RegisterBulk";
    }


}
