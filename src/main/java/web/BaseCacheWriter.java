package web;

import jakarta.servlet.http.HttpServletRequest;

// Builds the HTML for date-range, week-range and date-picker widgets into a StringBuilder.
public class BaseCacheWriter extends HtmlPageBase {

   

    public static void appendDateRangeFromRequest( HttpServletRequest request, StringBuilder r, Web.SessionSettings C , String startDate, String stopDate ) {
        String stopDateVal = "";
        String startDateVal = "";
        String amount = "";
        if (startDate.isEmpty()) {
            // An empty field name falls back to "startDate", the same default
            // appendDateRangeWithTime uses. That keeps the request lookup and the rendered input
            // names in step.
            startDate = "startDate";
        }
        if (stopDate.isEmpty()) {
            stopDate = "stopDate";
        }

        if (isNotBlank(getRequestValue(request, startDate))) {
            // Request values are HTML-escaped here because appendDateRangeWithTime writes them
            // into value attributes and the visible span without escaping; callers of the other
            // overloads get no such escaping.
            startDateVal = escapeHtmlText(getRequestValue(request, startDate));
        }
        if (isNotBlank(getRequestValue(request, stopDate))) {
            stopDateVal = escapeHtmlText(getRequestValue(request, stopDate));
        }

        if (isNotBlank(getRequestValue(request, startDate + "_timefactor"))) {
            // Only the start field's "_timefactor" value is read back. The widget writes the same
            // label into both the start and stop hidden fields, so reading one is enough.
            amount = escapeHtmlText(getRequestValue(request, startDate + "_timefactor"));
        }

        // The time flag is true here, so the widget also renders "_time" inputs for start and
        // stop. Only the date values are read back above, not those times.
        appendDateRangeWithTime(r, C, translate(C, "Duration of time"), startDate, startDateVal, stopDate, stopDateVal, amount, false, true);
    }

    /**
     * This escapes the five characters that can end an HTML attribute or open a tag, including
     * both quote styles, so the text is safe inside "..." and '...' attributes. For example, a"b<c
     * becomes a&quot;b&lt;c. An empty input returns an empty string, and a null input throws.
     */
    private static String escapeHtmlText( String s ) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static void appendDefaultDateRange( StringBuilder r, Web.SessionSettings C ) {

        // All empty arguments give the translated default label, field names
        // "startDate"/"stopDate", both dates set to today, and time inputs on.
        appendDateRangeWithTime(r, C, "", "", "", "", "", "", false, true);
    }

    public static void appendEmptyDateRange( StringBuilder r, Web.SessionSettings C ) {

        // This is the same as appendDefaultDateRange but without time inputs. Despite the name,
        // the dates still default to today, because empty means today and only "-1" means blank.
        appendDateRangeWithTime(r, C, "", "", "", "", "", "", false, false);
    }

    public static void appendDateRangeWithRequired( StringBuilder r, Web.SessionSettings C , boolean required ) {

        appendDateRangeWithTime(r, C, "", "", "", "", "", "", required, false);
    }

    public static void appendDateRangeNamed( StringBuilder r, Web.SessionSettings C , String name ) {

        // An empty name here is still replaced by the translated default label. So no overload can
        // render the label-less branch, because name is never empty by the time the HTML is built.
        appendDateRangeWithTime(r, C, name, "", "", "", "", "", false, false);
    }

    public static void appendDateRangeNamedRequired( StringBuilder r, Web.SessionSettings C , String name, boolean required ) {

        appendDateRangeWithTime(r, C, name, "", "", "", "", "", required, false);
    }

    public static void appendDateRangePair( StringBuilder r, Web.SessionSettings C , String startDate, String stopDate, boolean required ) {

        appendDateRangeWithTime(r, C, "", startDate, "", stopDate, "", "", required, false);
    }

    /**
     * Here label is the value written into both hidden "_timefactor" inputs, not the visible
     * label; name is the visible label. start_date and stop_date are the values and startDate and
     * stopDate are the field names.
     */
    public static void appendDateRangeFields( StringBuilder r, Web.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label ) {

        appendDateRangeWithTime(r, C, name, startDate, start_date, stopDate, stop_date, label, false, false);
    }

    /**
     * Empty dates are swapped for today before the "-1" check. This order matters: swapping it
     * would turn "-1" into today instead of blank. Field names and values are written into the
     * HTML without escaping, so callers must pass safe text.
     */
    public static void appendDateRangeWithTime( StringBuilder r, Web.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label, boolean required, boolean time ) {
        if (name.isEmpty()) {
            name = translate(C, "Duration of time");
        }

        // an empty date defaults to today, "-1" leaves it blank
        String todayDate = todayInZone(C.timeZoneOffset);
        if (start_date.isEmpty()) {
            start_date = todayDate;
        }
        if (stop_date.isEmpty()) {
            stop_date = todayDate;
        }

        if (start_date.equals("-1")) {
            start_date = "";
        }
        if (stop_date.equals("-1")) {
            stop_date = "";
        }
        if (startDate.isEmpty()) {
            startDate = "startDate";
        }
        if (stopDate.isEmpty()) {
            stopDate = "stopDate";
        }

        String span = translate(C, "No Dates");
        // The button caption is "No Dates" only when both values are blank. If exactly one is
        // blank, the From/To form shows an empty span for the missing end.
        if (!start_date.isEmpty() || !stop_date.isEmpty()) {
            // "Today" is shown only when both ends equal today in the session's time-zone offset.
            // A one-day range on any other date shows the From/To form instead.
            if (start_date.equals(todayDate) && stop_date.equals(todayDate)) {
                span = translate(C, "Today");
            } else {
                span = (translate(C, "From") + ":<span class='text-info margin'>" + start_date + "</span> "
                        + translate(C, "To") + ":<span class='text-info margin'>" + stop_date + "</span>");
            }
        }

        // The pU.updateDateRangePicker codes are matched by the client script, not by their
        // position in the menu. For example, 11 (Week to Date) sits between 2 and 3, so menu
        // entries can be reordered but the numbers must stay the same.
        appendString(r, "<div class=\"form-group daterangepicker\">"
                + ((name.isEmpty()) ? "" : ("<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + name + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">"
                + "<span>" + span + "</span>"
                + "<i class=\"fa fa-caret-down\"></i>"
                + "</button>"
                + "<ul role=\"menu\" class=\"dropdown-menu\" >"
                + "<li style=\"width:300px; \">"
                + "<div class=' no-margin no-padding smenu ' style=\"border-bottom: 1px solid #ccc; width: 50%;float: left; \">"
                + "<a  onclick=\"pU.updateDateRangePicker(this,-1)\" >" + translate(C, "No Dates") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,0)\" >" + translate(C, "Today") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,1)\" >" + translate(C, "Yesterday") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,2)\">" + translate(C, "This Week") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,11)\">" + translate(C, "Week to Date") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,3)\">" + translate(C, "Last Week") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,4)\">" + translate(C, "This Month") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,12)\">" + translate(C, "Month to Date") + "</a>"
                + "</div>"
                + "<div class='no-margin no-padding smenu' style=\"border-bottom: 1px solid #ccc; width: 50%;float: left; \">"
                + "<a  onclick=\"pU.updateDateRangePicker(this,5)\">" + translate(C, "Last Month") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,6)\" >" + translate(C, "This Quarter") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,13)\">" + translate(C, "Quarter to Date") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,7)\">" + translate(C, "Last Quarter") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,8)\"> " + translate(C, "This Year") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,14)\">" + translate(C, "Year to Date") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,9)\"> " + translate(C, "Last Year") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,10)\"> " + translate(C, "Two Years Ago") + "</a>"
                + "</div>"
                + "</li>"
                + "<li style=\"display:none\">"
                + "<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + startDate + "_timefactor\" value=\"" + label + "\"  />"
                + "<input type=\"hidden\"  name=\"" + stopDate + "_timefactor\" value=\"" + label + "\"  />"
                + "</li>"
                + "<li style=\"width:300px; \">"
                + "<div class=' no-margin no-padding date_from' style=\"width: 50%;float: left; \">" + translate(C, "From") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"" + startDate + "\"  value=\"" + start_date + "\" onblur=\"pU.updateDateRangePickerDate(this,1)\" onchange=\"pU.updateDateRangePickerDate(this,1)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + (time ? ("<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + startDate + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />") : "")
                + "</div>"
                + "<div class='no-margin no-padding date_to' style=\"width: 50%;float: left; \">" + translate(C, "To") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"" + stopDate + "\" value=\"" + stop_date + "\" onblur=\"pU.updateDateRangePickerDate(this,0)\" onchange=\"pU.updateDateRangePickerDate(this,0)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  "
                + (required ? "required=\"required\"" : "") + " />"
                + (time ? ("<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + stopDate + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />") : "")
                + "</div>"
                + "</li>"
                + "</ul>"
                + "       <div class='popuppicker-blocker'></div>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "");

    }

    /**
     * Unlike appendDateRangeWithTime, startDate and stopDate here are date values, not field
     * names. The inputs are always named "startDate" and "stopDate", and this widget has no
     * dropdown or time inputs.
     */
    public static void appendDateRangeInline( StringBuilder r, Web.SessionSettings settings , String name, String startDate, String stopDate, boolean appendTime ) {
        if (name.isEmpty()) {
            name = translate(settings, "Duration of time");
        }
        String todayDate = todayInZone(settings.timeZoneOffset);
        if (startDate.isEmpty()) {
            startDate = todayDate;
        }
        if (stopDate.isEmpty()) {
            stopDate = todayDate;
        }

        if (startDate.equals("-1")) {
            startDate = "";
        }
        if (stopDate.equals("-1")) {
            stopDate = "";
        }

        // appendTime controls only the red asterisk and the required attribute. It never adds time
        // inputs.
        appendString(r, "<div class=\"form-group daterangepicker\">"
                + ((name.isEmpty()) ? "" : ("<label class=\"col-sm-4  control-label\">" + (appendTime ? "<span class='red'>* </span>" : "") + name + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<div class='col-sm-6 no-margin no-padding date_from' >" + translate(settings, "From") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"" + "startDate" + "\"  value=\"" + startDate + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (appendTime ? "required=\"required\"" : "") + " />"
                + "</div>"
                + "<div class='col-sm-6 no-margin no-padding date_to'>" + translate(settings, "To") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"" + "stopDate" + "\" value=\"" + stopDate + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  "
                + (appendTime ? "required=\"required\"" : "") + " />"
                + "</div>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "");

    }

    public static void appendRequiredWeekRange( StringBuilder r, Web.SessionSettings C ) {
        appendWeekRangePicker(r, C, "", "", "", "", "", "", true, false);
    }

    /**
     * Unlike appendDateRangeWithTime, empty dates are not defaulted to today here. Empty and "-1"
     * both render blank, so appendRequiredWeekRange starts with "No Dates".
     */
    public static void appendWeekRangePicker( StringBuilder r, Web.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label, boolean required, boolean time ) {

        if (name.isEmpty()) {
            name = translate(C, "Duration of time");
        }
        // "-1" is still cleared so callers can use the same blank marker as the other pickers.
        if (start_date.equals("-1")) {
            start_date = "";
        }
        if (stop_date.equals("-1")) {
            stop_date = "";
        }
        if (startDate.isEmpty()) {
            startDate = "startDate";
        }
        if (stopDate.isEmpty()) {
            stopDate = "stopDate";
        }

        String dateStr = translate(C, "No Dates");
        // There is no "Today" caption in this widget; any non-blank value shows the From/To form.
        if (!start_date.isEmpty() || !stop_date.isEmpty()) {
            dateStr = (translate(C, "From") + ":<span class='text-info margin'>" + start_date + "</span> "
                    + translate(C, "To") + ":<span class='text-info margin'>" + stop_date + "</span>");
        }

        appendString(r, "<div class=\"form-group daterangepicker\">"
                + ((name.isEmpty()) ? "" : ("<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + name + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">"
                + "<span>" + dateStr + "</span>"
                + "<i class=\"fa fa-caret-down\"></i>"
                + "</button>"
                + "<ul role=\"menu\" class=\"dropdown-menu\" >"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,-1)\" >" + translate(C, "No Dates") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,0)\">" + translate(C, "This Week") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,1)\">" + translate(C, "Last Week") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,2)\">" + translate(C, "Two Weeks Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,3)\">" + translate(C, "Three Weeks Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,4)\">" + translate(C, "Four Weeks Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,5)\">" + translate(C, "Five Weeks Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,6)\">" + translate(C, "Six Weeks Ago") + "</a></li>"
                + "<li style=\"display:none\">"
                + "<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + startDate + "_timefactor\" value=\"" + label + "\"  />"
                + "<input type=\"hidden\"  name=\"" + stopDate + "_timefactor\" value=\"" + label + "\"  />"
                + "</li>"
                + "<li style=\"width:300px; border-top: 1px solid #ccc;\">"
                + "<div class='col-sm-6 no-margin no-padding date_from' >" + translate(C, "From") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"" + startDate + "\"  value=\"" + start_date + "\" onblur=\"pU.updateDateRangePickerDate(this,1)\" onchange=\"pU.updateDateRangePickerDate(this,1)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + (time ? ("<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + startDate + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />") : "")
                + "</div>"
                + "<div class='col-sm-6 no-margin no-padding date_to'>" + translate(C, "To") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"" + stopDate + "\" value=\"" + stop_date + "\" onblur=\"pU.updateDateRangePickerDate(this,0)\" onchange=\"pU.updateDateRangePickerDate(this,0)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  "
                + (required ? "required=\"required\"" : "") + " />"
                + (time ? ("<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + stopDate + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />") : "")
                + "</div>"
                + "</li>"
                + "</ul>"
                + "       <div class='popuppicker-blocker'></div>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "");

    }

    public static void appendRequiredDatePicker( StringBuilder r, Web.SessionSettings C , String name, String label ) {
        appendDatePicker(r, C, name, "", "", label, true);
    }

    public static void appendOptionalDatePicker( StringBuilder r, Web.SessionSettings C , String name, String label ) {
        appendDatePicker(r, C, name, "", "", label, false);
    }

    public static void appendDatePickerWithTimeFactor( StringBuilder r, Web.SessionSettings C , String name, String date_id, String ID, String label ) {
        // Here ID is passed through as the hidden "_timefactor" value, which the other date-picker
        // overloads leave empty.
        appendDatePicker(r, C, name, date_id, ID, label, false);
    }

    public static void appendDatePickerWithDate( StringBuilder r, Web.SessionSettings C , String name, String date_id, String label ) {
        appendDatePicker(r, C, name, date_id, "", label, false);
    }

    /**
     * As in the range widget, an empty date_id becomes today before the "-1" check. So "-1" is the
     * only way to start blank, and it shows "Select Date" instead of "No Date". ID fills the
     * hidden "_timefactor" input, and an empty label becomes the translated "Date".
     */
    public static void appendDatePicker( StringBuilder r, Web.SessionSettings C , String name, String date_id, String ID, String label, boolean required ) {
        String dateStr = translate(C, "No Date");
        if (label.isEmpty()) {
            label = translate(C, "Date");
        }
        String today = todayInZone(C.timeZoneOffset);
        if (date_id.isEmpty()) {
            date_id = today;
        }
        // "-1" leaves the date blank and asks the user to select one
        if (date_id.equals("-1")) {
            dateStr = translate(C, "Select Date");
            date_id = "";
        }
        if (name.isEmpty()) {
            // The fallback name "Date" also sets the hidden field's name, so the form posts "Date"
            // and "Date_timefactor".
            name = "Date";
        }
        // After the "-1" branch date_id is empty, so "Select Date" stays as the caption. Otherwise
        // the caption is "Today" or the raw date string.
        if (!date_id.isEmpty()) {
            if (date_id.equals(today)) {
                dateStr = translate(C, "Today");
            } else {
                dateStr = date_id;
            }
        }

        appendString(r, "<div class=\"form-group\">"
                + ((label.isEmpty()) ? "" : ("<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">"
                + "<span>" + dateStr + "</span>"
                + "<i class=\"fa fa-caret-down\"></i>"
                + "</button>"
                + "<ul role=\"menu\" class=\"dropdown-menu\">"
                + "<li><a  onclick=\"pU.updateDatePicker(this,-1)\" >" + translate(C, "No Date") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,0)\" >" + translate(C, "Today") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,1)\" >" + translate(C, "Yesterday") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,2)\">" + translate(C, "2 Days Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,3)\">" + translate(C, "7 Days Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,4)\">" + translate(C, "Begining of week") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,5)\">" + translate(C, "Week end") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,6)\">" + translate(C, "Begining of month") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,7)\">" + translate(C, "Month end") + "</a></li>"
                + "<li style=\"display:none\"><input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + name + "_timefactor\" value=\"" + ID + "\"  /></li>"
                + "<li style=\"width:150px; border-top: 1px solid #ccc;\">"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\"  name=\"" + name + "\"  value=\"" + date_id + "\"  onblur=\"pU.updateDatePickerDate(this)\" onchange=\"pU.updateDatePickerDate(this)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + "</li>"
                + "</ul>"
                + "       <div class='popuppicker-blocker'></div>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "");
    }

    public static void appendDateInput( StringBuilder r, Web.SessionSettings C , String name, String date_id, String ID, boolean required ) {
        // This writes a bare date input. The hidden "_timefactor" companion is added only when
        // name is non-empty, so an unnamed input posts no time factor. C is not used.
        appendString(r, "<input type=\"date\" datepicker=\"1\"  name=\"" + name + "\"  value=\"" + date_id + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + ((!name.isEmpty()) ? ("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + name + "_timefactor\" value=\"" + ID + "\"  />") : ""));
    }

    public static void appendDateInputControl( StringBuilder r, Web.SessionSettings C , String name, String date_id, String ID, boolean required ) {
        // This is identical to appendDateInput except for the form-control class on the date
        // input.
        appendString(r, "<input type=\"date\" datepicker=\"1\" class=\"form-control\" name=\"" + name + "\"  value=\"" + date_id + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + ((!name.isEmpty()) ? ("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + name + "_timefactor\" value=\"" + ID + "\"  />") : ""));
    }

    public static void appendEmptyDateTimeField( StringBuilder r, Web.SessionSettings C ) {
        addDateTimeField(r, C, "", "", "", false);
    }

    public static void appendRequiredDateTimeField( StringBuilder r, Web.SessionSettings C , String time_id ) {
        // time_id is passed through to addDateTimeField with required set to true; the name and
        // date are left empty.
        addDateTimeField(r, C, "", "", time_id, true);
    }

}
