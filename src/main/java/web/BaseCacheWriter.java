/*
 * Builds HTML form widgets for choosing a date range, a week range or a single date, plus bare
 * date inputs and a country option list. Each widget's markup goes to appendString with the
 * caller's StringBuilder, except the country list, which is returned as a String. Most public
 * methods are thin wrappers that fill in defaults and forward to one of three builders:
 * appendDateRangeWithTime, appendWeekRangePicker or appendDatePicker. These builders share a few
 * habits: empty field names fall back to "startDate"/"stopDate", an empty date becomes today in
 * the session's time zone offset (the week picker skips this), and "-1" renders a blank date.
 * Every method is static and keeps no state between calls, and appendDateRangeFromRequest is the
 * only one that reads a request or escapes its values.
 */
package web;

import jakarta.servlet.http.HttpServletRequest;


// Builds the HTML for date-range, week-range and date-picker widgets into a StringBuilder.
public class BaseCacheWriter extends HtmlPageBase {

   

    /**
     * Rebuilds a date-range widget from a submitted form, so a page can re-render the range the
     * user last chose. The startDate and stopDate arguments are request parameter names, not
     * dates. The method reads the values stored under those names plus the start field's
     * "_timefactor" companion, HTML-escapes them, and forwards them to appendDateRangeWithTime
     * with the translated "Duration of time" label and time inputs turned on.
     */
    public static void appendDateRangeFromRequest( HttpServletRequest request, StringBuilder r, Web.SessionSettings C , String startDate, String stopDate ) {
        // The three values start empty so that a missing or blank parameter reaches
        // appendDateRangeWithTime as "". There an empty date is replaced by today's date, so an
        // unsubmitted form redisplays as "Today" rather than as blank inputs.
        String stopDateVal = "";
        String startDateVal = "";
        String amount = "";
        // An empty parameter name falls back to "startDate", the same default
        // appendDateRangeWithTime uses for the rendered input's name. Because of this, the name
        // read here and the name written back into the form stay identical when the caller passes
        // "".
        if (startDate.isEmpty()) {
            // Must match the default name given to the start input in appendDateRangeWithTime. If
            // the two defaults differ, a round trip reads one parameter and renders another.
            startDate = "startDate";
        }
        // The stop field name defaults the same way, so it pairs with the "stopDate" default that
        // appendDateRangeWithTime writes into the form.
        if (stopDate.isEmpty()) {
            // Must stay identical to the stop-field default used when the widget is rendered, or
            // the submitted stop date is never found on the next request.
            stopDate = "stopDate";
        }

        // getRequestValue is called twice, once to test and once to read. A blank result leaves
        // startDateVal as "", which the renderer turns into today's date.
        if (isNotBlank(getRequestValue(request, startDate))) {
            // Escaping happens here because appendDateRangeWithTime concatenates date values into
            // attribute values and the caption span as given. For example, a submitted value
            // containing a double quote arrives in the value attribute as &quot; rather than
            // closing the attribute early.
            startDateVal = escapeHtmlText(getRequestValue(request, startDate));
        }
        // Same handling as the start date: a blank stop value stays "" and is later defaulted to
        // today.
        if (isNotBlank(getRequestValue(request, stopDate))) {
            // The stop value is escaped for the same reason as the start value, since it is
            // written into the stop input's value attribute and the caption span.
            stopDateVal = escapeHtmlText(getRequestValue(request, stopDate));
        }

        // Only the start field's "_timefactor" parameter is consulted. The renderer writes this
        // one value into both hidden _timefactor inputs, so the stop field's hidden input is never
        // read back separately.
        if (isNotBlank(getRequestValue(request, startDate + "_timefactor"))) {
            // The escaped time-factor string becomes the label argument, which the renderer places
            // in the value attribute of both hidden inputs.
            amount = escapeHtmlText(getRequestValue(request, startDate + "_timefactor"));
        }

        // Passes required=false and time=true, so the widget carries hh:mm:ss time inputs named
        // "<field>_time". Their submitted values are not read by this method, so they render empty
        // on each redisplay.
        appendDateRangeWithTime(r, C, translate(C, "Duration of time"), startDate, startDateVal, stopDate, stopDateVal, amount, false, true);
    }

    /**
     * This escapes the five characters that can end an HTML attribute or open a tag, including
     * both quote styles, so the text is safe inside "..." and '...' attributes. For example, a"b<c
     * becomes a&quot;b&lt;c. An empty input returns an empty string, and a null input throws.
     */
    private static String escapeHtmlText( String s ) {
        // The builder starts at the input's length. Any escaped character adds a few extra
        // characters, and StringBuilder grows on its own when that happens.
        StringBuilder sb = new StringBuilder(s.length());
        // A single left-to-right pass, so character order is preserved and each input character is
        // examined exactly once.
        for (char ch : s.toCharArray()) {
            // Because every character is replaced at most once and the replacements are never
            // rescanned, existing entities are escaped again. For example, "&lt;" becomes
            // "&amp;lt;", and a browser would display it as the literal text "&lt;".
            switch (ch) {
                // The ampersand has its own case so that literal ampersands cannot be read as the
                // start of an entity when the browser parses the output.
                case '&': sb.append("&amp;"); break;
                // Escaping the less-than sign stops the text from opening a tag when it lands in
                // element content such as the caption span.
                case '<': sb.append("&lt;"); break;
                // The greater-than sign is escaped for symmetry with the less-than sign; it cannot
                // end an attribute by itself.
                case '>': sb.append("&gt;"); break;
                // The double quote is escaped because the renderers wrap their value attributes in
                // double quotes.
                case '"': sb.append("&quot;"); break;
                // The apostrophe uses a numeric character reference because several attributes in
                // this class use single quotes, for example class='text-info margin'.
                case '\'': sb.append("&#39;"); break;
                // Every other character, including non-ASCII text and control characters, is
                // copied through unchanged.
                default: sb.append(ch);
            }
        }
        // For an input with none of the five characters, the result has the same content as the
        // input.
        return sb.toString();
    }

    /**
     * A default range widget: translated "Duration of time" label, field names
     * "startDate"/"stopDate", both dates defaulting to today, not required, with time inputs.
     */
    public static void appendDefaultDateRange( StringBuilder r, Web.SessionSettings C ) {

        // The all-empty arguments rely on each of appendDateRangeWithTime's defaults, and the
        // final true enables the time inputs.
        appendDateRangeWithTime(r, C, "", "", "", "", "", "", false, true);
    }

    /**
     * Despite the name, the dates are not blank. Empty date arguments still become today, so the
     * caption reads "Today". Only the time inputs are left out, because the final flag is false.
     */
    public static void appendEmptyDateRange( StringBuilder r, Web.SessionSettings C ) {

        // The only difference from appendDefaultDateRange is time=false.
        appendDateRangeWithTime(r, C, "", "", "", "", "", "", false, false);
    }

    /**
     * Same as the empty variant, but the required flag adds a red asterisk to the label and
     * required="required" to both date inputs, so the browser refuses to submit without dates.
     */
    public static void appendDateRangeWithRequired( StringBuilder r, Web.SessionSettings C , boolean required ) {

        // Both date inputs start as today, so a required widget is already filled unless the
        // client-side picker clears it.
        appendDateRangeWithTime(r, C, "", "", "", "", "", "", required, false);
    }

    /**
     * Sets a custom label text. An empty name still falls back to the translated "Duration of
     * time" inside appendDateRangeWithTime.
     */
    public static void appendDateRangeNamed( StringBuilder r, Web.SessionSettings C , String name ) {

        // The name is used only as the visible label, not as a form field name. The fields stay
        // "startDate"/"stopDate".
        appendDateRangeWithTime(r, C, name, "", "", "", "", "", false, false);
    }

    /**
     * A custom label plus an optional required marker, with no time inputs.
     */
    public static void appendDateRangeNamedRequired( StringBuilder r, Web.SessionSettings C , String name, boolean required ) {

        // Forwards the name as the label and the required flag unchanged, leaving both dates to
        // default to today.
        appendDateRangeWithTime(r, C, name, "", "", "", "", "", required, false);
    }

    /**
     * startDate and stopDate here are form field names, not date values. They also prefix the
     * hidden "<name>_timefactor" inputs. Both dates default to today.
     */
    public static void appendDateRangePair( StringBuilder r, Web.SessionSettings C , String startDate, String stopDate, boolean required ) {

        // Field names go in the startDate/stopDate slots and the date-value slots stay empty, so
        // both inputs open on today's date.
        appendDateRangeWithTime(r, C, "", startDate, "", stopDate, "", "", required, false);
    }

    /**
     * Exposes every option except required and time. start_date and stop_date are the initial
     * values, and label is written into both hidden _timefactor inputs.
     */
    public static void appendDateRangeFields( StringBuilder r, Web.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label ) {

        // Always renders without a required marker and without time inputs.
        appendDateRangeWithTime(r, C, name, startDate, start_date, stopDate, stop_date, label, false, false);
    }

    /**
     * The central date-range renderer that most other range methods forward to. It first
     * normalises the label, dates and field names, then chooses the caption shown on the toggle
     * button, and finally emits one HTML block. The block holds a preset menu, hidden _timefactor
     * inputs, and From/To date inputs with optional time inputs. Arguments are concatenated into
     * the markup as given. Only appendDateRangeFromRequest escapes its values before calling.
     */
    public static void appendDateRangeWithTime( StringBuilder r, Web.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label, boolean required, boolean time ) {
        // An empty label is replaced by the translated default, so the label element below is
        // emitted unless translate itself returns an empty string.
        if (name.isEmpty()) {
            name = translate(C, "Duration of time");
        }

        // an empty date defaults to today, "-1" leaves it blank
        String todayDate = todayInZone(C.timeZoneOffset);
        // The empty-to-today replacement has to run before the "-1" check. If the order were
        // swapped, a "-1" would first become "" and then be overwritten with today, and the blank
        // option would be lost.
        if (start_date.isEmpty()) {
            // Example: start_date "" becomes today's string, so an unfilled start input shows
            // today.
            start_date = todayDate;
        }
        // The stop date is defaulted on its own, so one side can be today while the other keeps a
        // caller value.
        if (stop_date.isEmpty()) {
            // For example, a caller value for start_date with stop_date "" renders a range from
            // that value up to today.
            stop_date = todayDate;
        }

        // "-1" is the only way to render a blank date input, since an empty argument means today
        // here.
        if (start_date.equals("-1")) {
            // Blanking happens after defaulting, so it cannot be undone by the today rule.
            start_date = "";
        }
        // The stop date uses the same sentinel, and the two sides are handled independently: start
        // "-1" with stop "" gives a blank start and a stop of today.
        if (stop_date.equals("-1")) {
            // After this point each date is either a caller value, today's string, or "".
            stop_date = "";
        }
        // An empty field name falls back to "startDate". This name is reused for the date input,
        // the time input ("startDate_time") and the hidden "startDate_timefactor" input.
        if (startDate.isEmpty()) {
            // Matches the default that appendDateRangeFromRequest reads, so a default widget
            // round-trips.
            startDate = "startDate";
        }
        // The stop field defaults the same way, producing "stopDate", "stopDate_time" and
        // "stopDate_timefactor".
        if (stopDate.isEmpty()) {
            // Matches the stop-field default that appendDateRangeFromRequest reads back.
            stopDate = "stopDate";
        }

        // The button caption starts as "No Dates" and keeps that value only when both dates are
        // blank, which means both were passed as "-1".
        String span = translate(C, "No Dates");
        // A caption with dates is built when at least one side is non-empty.
        if (!start_date.isEmpty() || !stop_date.isEmpty()) {
            // "Today" appears only when both dates equal today's string exactly. With all-empty
            // arguments both default to today, which is why the default widgets open captioned
            // "Today".
            if (start_date.equals(todayDate) && stop_date.equals(todayDate)) {
                // This caption covers the default case as well as a caller who passes today's date
                // explicitly on both sides.
                span = translate(C, "Today");
            } else {
                // Any other mix shows both sides. For example, start "-1" and stop "" gives From
                // with an empty span and To with today's string. The values are inserted into the
                // span unescaped at this point.
                span = (translate(C, "From") + ":<span class='text-info margin'>" + start_date + "</span> "
                        + translate(C, "To") + ":<span class='text-info margin'>" + stop_date + "</span>");
            }
        }

        // The block nests a label, a toggle button with the caption, and a dropdown list. The
        // dropdown's first item holds two columns of preset links, each passing a numeric code to
        // the client-side pU.updateDateRangePicker. A hidden item carries the two _timefactor
        // inputs, both holding label. The last item holds the From/To date inputs, whose blur and
        // change events call pU.updateDateRangePickerDate with 1 for the start and 0 for the stop.
        // The required flag controls both the asterisk and the required attributes, and the time
        // flag adds one time input per side.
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
     * A flat From/To pair with no dropdown, no presets, no hidden _timefactor inputs and no time
     * inputs. Here startDate and stopDate are date values, not field names: the inputs are always
     * named literally "startDate" and "stopDate". The appendTime flag adds the red asterisk and
     * the required attribute to both inputs.
     */
    public static void appendDateRangeInline( StringBuilder r, Web.SessionSettings settings , String name, String startDate, String stopDate, boolean appendTime ) {
        // An empty label falls back to the translated "Duration of time", as in
        // appendDateRangeWithTime.
        if (name.isEmpty()) {
            // After this step the label element below is omitted only if translate gives back an
            // empty string.
            name = translate(settings, "Duration of time");
        }
        // Today's date is computed once and reused for both sides, so both defaults agree within
        // one call.
        String todayDate = todayInZone(settings.timeZoneOffset);
        // An empty start value becomes today, so a caller wanting a blank input must pass "-1".
        if (startDate.isEmpty()) {
            // Example: ("", "") renders both inputs holding today's string.
            startDate = todayDate;
        }
        // The stop value follows the same rule independently of the start.
        if (stopDate.isEmpty()) {
            // After defaulting, stopDate holds either the caller's value or today's string.
            stopDate = todayDate;
        }

        // Checked after the defaulting above, so "-1" survives as a blank input and is not
        // replaced by today.
        if (startDate.equals("-1")) {
            // A blank value leaves the browser's date input empty and showing its placeholder.
            startDate = "";
        }
        // The stop side can be blanked on its own, for example ("", "-1") gives today to an empty
        // end.
        if (stopDate.equals("-1")) {
            // With both sides "-1", the form shows two empty inputs.
            stopDate = "";
        }

        // The inputs use Bootstrap-style col-sm-6 columns side by side, and the values go into the
        // value attributes unescaped. Because the names are fixed strings, two of these widgets on
        // one form submit under the same parameter names.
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

    /**
     * A required week-range picker with the default label and field names. Because the week picker
     * does not default empty dates to today, both inputs start blank while still marked required,
     * so the user must choose before submitting.
     */
    public static void appendRequiredWeekRange( StringBuilder r, Web.SessionSettings C ) {
        // Passes required=true and time=false, leaving every string to appendWeekRangePicker's
        // defaults.
        appendWeekRangePicker(r, C, "", "", "", "", "", "", true, false);
    }

    /**
     * Renders a week-oriented range picker. Its menu offers week presets handled by
     * pU.updateDateWeekPicker, while the From/To inputs still report to
     * pU.updateDateRangePickerDate. It normalises its arguments like appendDateRangeWithTime with
     * one difference: an empty date stays empty instead of becoming today. As a result, "" and
     * "-1" behave the same here.
     */
    public static void appendWeekRangePicker( StringBuilder r, Web.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label, boolean required, boolean time ) {

        // An empty label gets the translated "Duration of time" default.
        if (name.isEmpty()) {
            // The label text is shown beside the button, with an asterisk in front when required
            // is true.
            name = translate(C, "Duration of time");
        }
        // With no today-default step, "-1" and "" both end up as a blank input. The check is kept
        // so callers can pass the same sentinel to every widget in this class.
        if (start_date.equals("-1")) {
            // The start value is blanked, and with no today-default there is nothing later that
            // could refill it.
            start_date = "";
        }
        // The stop side is handled independently of the start.
        if (stop_date.equals("-1")) {
            // After this point each date is either the caller's value or "".
            stop_date = "";
        }
        // The default field name "startDate" also prefixes the hidden "startDate_timefactor" and
        // "startDate_time" inputs.
        if (startDate.isEmpty()) {
            // The same default is used by the other range renderers, so field names stay
            // consistent across widgets.
            startDate = "startDate";
        }
        // The stop field gets the matching "stopDate" default.
        if (stopDate.isEmpty()) {
            // This also prefixes "stopDate_timefactor" and "stopDate_time".
            stopDate = "stopDate";
        }

        // The caption is "No Dates" only when both dates are blank, which is the outcome with
        // all-default arguments.
        String dateStr = translate(C, "No Dates");
        // Unlike the date-range renderer there is no "Today" caption, so any non-empty date
        // produces the From/To form.
        if (!start_date.isEmpty() || !stop_date.isEmpty()) {
            // Example: start set and stop blank gives "From:<start> To:" with an empty second
            // span. Values are inserted unescaped.
            dateStr = (translate(C, "From") + ":<span class='text-info margin'>" + start_date + "</span> "
                    + translate(C, "To") + ":<span class='text-info margin'>" + stop_date + "</span>");
        }

        // The layout matches appendDateRangeWithTime except for the menu: a single column of list
        // items, each passing a numeric code to pU.updateDateWeekPicker. The date inputs sit in
        // col-sm-6 divs below a bordered divider. Hidden _timefactor inputs carry label for both
        // fields, and the time flag adds a time input on each side.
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

    /**
     * A required single-date picker that opens on today's date, because date_id is passed empty.
     * name is the form field name and label is the visible text.
     */
    public static void appendRequiredDatePicker( StringBuilder r, Web.SessionSettings C , String name, String label ) {
        // ID is passed empty, so the hidden "<name>_timefactor" input gets an empty value.
        appendDatePicker(r, C, name, "", "", label, true);
    }

    /**
     * The optional counterpart of appendRequiredDatePicker: no asterisk and no required attribute,
     * also opening on today.
     */
    public static void appendOptionalDatePicker( StringBuilder r, Web.SessionSettings C , String name, String label ) {
        // Identical to the required wrapper except that the final flag is false.
        appendDatePicker(r, C, name, "", "", label, false);
    }

    /**
     * Sets the initial date and the hidden _timefactor value. date_id is the starting date, with
     * "" meaning today and "-1" meaning blank, and ID becomes the value of the hidden
     * "<name>_timefactor" input.
     */
    public static void appendDatePickerWithTimeFactor( StringBuilder r, Web.SessionSettings C , String name, String date_id, String ID, String label ) {
        // The picker is never marked required on this path.
        appendDatePicker(r, C, name, date_id, ID, label, false);
    }

    /**
     * Sets only the initial date, leaving the _timefactor value empty and the picker optional.
     */
    public static void appendDatePickerWithDate( StringBuilder r, Web.SessionSettings C , String name, String date_id, String label ) {
        // Example: date_id "-1" yields a blank input captioned with the translated "Select Date".
        appendDatePicker(r, C, name, date_id, "", label, false);
    }

    /**
     * Renders a single-date dropdown picker. Its argument order differs from the range renderers:
     * name is the form field name (defaulting to "Date"), label is the visible text (defaulting to
     * the translated "Date"), date_id is the initial value and ID feeds the hidden _timefactor
     * input. The caption is chosen from the normalised date before any markup is emitted.
     */
    public static void appendDatePicker( StringBuilder r, Web.SessionSettings C , String name, String date_id, String ID, String label, boolean required ) {
        // The caption starts as "No Date", but every later branch replaces it. An empty date_id
        // becomes today, "-1" sets "Select Date", and any other value becomes the caption itself.
        String dateStr = translate(C, "No Date");
        // An empty label is replaced, so the label element is emitted unless translate returns an
        // empty string.
        if (label.isEmpty()) {
            // The translated "Date" is the visible text, while the untranslated "Date" below is
            // the field name.
            label = translate(C, "Date");
        }
        // Computed once so the default and the "Today" comparison use the same string.
        String today = todayInZone(C.timeZoneOffset);
        // Defaulting runs before the "-1" check, so "-1" is not overwritten by today.
        if (date_id.isEmpty()) {
            // Example: date_id "" becomes today's string, and the caption check below then turns
            // it into "Today".
            date_id = today;
        }
        // "-1" leaves the date blank and asks the user to select one
        if (date_id.equals("-1")) {
            // The caption is set before date_id is cleared, because the non-empty check below will
            // skip a blank date and leave this caption in place.
            dateStr = translate(C, "Select Date");
            // A blank value renders an empty date input, with the placeholder visible.
            date_id = "";
        }
        // The field name falls back to the untranslated "Date", which also yields the hidden name
        // "Date_timefactor".
        if (name.isEmpty()) {
            // Keeping this default untranslated means the submitted parameter name does not change
            // with the session language.
            name = "Date";
        }
        // Skipped only when date_id was "-1", which keeps the "Select Date" caption.
        if (!date_id.isEmpty()) {
            // An exact string match with today's string selects the translated "Today".
            if (date_id.equals(today)) {
                // This covers the default case where date_id was empty.
                dateStr = translate(C, "Today");
            } else {
                // Any other value, whatever its format, is shown as the caption verbatim and
                // unescaped.
                dateStr = date_id;
            }
        }

        // Emits a form-group with an optional label, a toggle button showing the caption, and a
        // menu of preset links. Each link passes a numeric code to pU.updateDatePicker. The menu
        // also holds one hidden "<name>_timefactor" input holding ID and a date input whose blur
        // and change events call pU.updateDatePickerDate. The required flag controls both the
        // asterisk and the input's required attribute.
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

    /**
     * Emits a bare date input with no wrapper, label or menu, followed by a hidden
     * "<name>_timefactor" input holding ID. The hidden input is emitted only when name is
     * non-empty, so an empty name produces just the date input. date_id is written as the value
     * verbatim, with no today default and no "-1" handling.
     */
    public static void appendDateInput( StringBuilder r, Web.SessionSettings C , String name, String date_id, String ID, boolean required ) {
        // The session settings argument is not read here, and the date input carries no class
        // attribute.
        appendString(r, "<input type=\"date\" datepicker=\"1\"  name=\"" + name + "\"  value=\"" + date_id + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + ((!name.isEmpty()) ? ("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + name + "_timefactor\" value=\"" + ID + "\"  />") : ""));
    }

    /**
     * The same as appendDateInput except that the date input carries the form-control class for
     * styling.
     */
    public static void appendDateInputControl( StringBuilder r, Web.SessionSettings C , String name, String date_id, String ID, boolean required ) {
        // As in appendDateInput, no defaulting is applied: an empty date_id gives an empty input,
        // and "-1" is written literally as the value.
        appendString(r, "<input type=\"date\" datepicker=\"1\" class=\"form-control\" name=\"" + name + "\"  value=\"" + date_id + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + ((!name.isEmpty()) ? ("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + name + "_timefactor\" value=\"" + ID + "\"  />") : ""));
    }

    /**
     * Delegates to addDateTimeField, passing empty strings for the first three arguments and
     * required=false.
     */
    public static void appendEmptyDateTimeField( StringBuilder r, Web.SessionSettings C ) {
        // Every string argument is empty, so the result depends entirely on addDateTimeField's own
        // handling of empty input.
        addDateTimeField(r, C, "", "", "", false);
    }

    /**
     * Delegates to addDateTimeField with empty first and second arguments, time_id as the third
     * and required=true.
     */
    public static void appendRequiredDateTimeField( StringBuilder r, Web.SessionSettings C , String time_id ) {
        // Only the third argument and the required flag differ from appendEmptyDateTimeField.
        addDateTimeField(r, C, "", "", time_id, true);
    }


	// Excerpt from a larger class. This part builds the HTML option list of countries,
	// marking the one that matches the given code as selected.
	// Members used here, declared in other parts or in the superclass:
	//   static boolean equalsIgnoreCaseSafe(String, String)


    public static String countryOptions(String country) {
        // Returns the option list as one String. Each option's value is a fixed code, and the
        // option is marked selected whenever equalsIgnoreCaseSafe(country, code) reports a match.
        // The result depends only on the country argument, so the same input always gives
        // identical output. A code absent from the list leaves every option unselected, and the
        // browser then shows the first option. The selected attribute's value includes a leading
        // space, but browsers treat selected as a boolean attribute, so only its presence matters.
        return new StringBuilder()
                .append("<option value=\"AL\"   ").append(equalsIgnoreCaseSafe(country, "AL") ? " selected=\" selected\" " : "").append(" > Albania </option>")
                .append("<option value=\"DZ\"   ").append(equalsIgnoreCaseSafe(country, "DZ") ? " selected=\" selected\" " : "").append(" > Algeria </option>")
                .append("<option value=\"AS\"   ").append(equalsIgnoreCaseSafe(country, "AS") ? " selected=\" selected\" " : "").append(" > American Samoa </option>")
                .append("<option value=\"AD\"   ").append(equalsIgnoreCaseSafe(country, "AD") ? " selected=\" selected\" " : "").append(" > Andorra </option>")
                .append("<option value=\"AO\"   ").append(equalsIgnoreCaseSafe(country, "AO") ? " selected=\" selected\" " : "").append(" > Angola </option>")
                .append("<option value=\"AI\"   ").append(equalsIgnoreCaseSafe(country, "AI") ? " selected=\" selected\" " : "").append(" > Anguilla </option>")
                .append("<option value=\"AQ\"   ").append(equalsIgnoreCaseSafe(country, "AQ") ? " selected=\" selected\" " : "").append(" > Antarctica </option>")
                .append("<option value=\"AG\"   ").append(equalsIgnoreCaseSafe(country, "AG") ? " selected=\" selected\" " : "").append(" > Antigua And Barbuda </option>")
                .append("<option value=\"AR\"   ").append(equalsIgnoreCaseSafe(country, "AR") ? " selected=\" selected\" " : "").append(" > Argentina </option>")
                .append("<option value=\"AM\"   ").append(equalsIgnoreCaseSafe(country, "AM") ? " selected=\" selected\" " : "").append(" > Armenia </option>")
                .append("<option value=\"AW\"   ").append(equalsIgnoreCaseSafe(country, "AW") ? " selected=\" selected\" " : "").append(" > Aruba </option>")
                .append("<option value=\"AU\"   ").append(equalsIgnoreCaseSafe(country, "AU") ? " selected=\" selected\" " : "").append(" > Australia </option>")
                .append("<option value=\"AT\"   ").append(equalsIgnoreCaseSafe(country, "AT") ? " selected=\" selected\" " : "").append(" > Austria </option>")
                .append("<option value=\"AZ\"   ").append(equalsIgnoreCaseSafe(country, "AZ") ? " selected=\" selected\" " : "").append(" > Azerbaijan </option>")
                .append("<option value=\"BS\"   ").append(equalsIgnoreCaseSafe(country, "BS") ? " selected=\" selected\" " : "").append(" > Bahamas </option>")
                .append("<option value=\"BH\"   ").append(equalsIgnoreCaseSafe(country, "BH") ? " selected=\" selected\" " : "").append(" > Bahrain </option>")
                .append("<option value=\"BD\"   ").append(equalsIgnoreCaseSafe(country, "BD") ? " selected=\" selected\" " : "").append(" > Bangladesh </option>")
                .append("<option value=\"BB\"   ").append(equalsIgnoreCaseSafe(country, "BB") ? " selected=\" selected\" " : "").append(" > Barbados </option>")
                .append("<option value=\"BY\"   ").append(equalsIgnoreCaseSafe(country, "BY") ? " selected=\" selected\" " : "").append(" > Belarus </option>")
                .append("<option value=\"BE\"   ").append(equalsIgnoreCaseSafe(country, "BE") ? " selected=\" selected\" " : "").append(" > Belgium </option>")
                .append("<option value=\"BZ\"   ").append(equalsIgnoreCaseSafe(country, "BZ") ? " selected=\" selected\" " : "").append(" > Belize </option>")
                .append("<option value=\"BJ\"   ").append(equalsIgnoreCaseSafe(country, "BJ") ? " selected=\" selected\" " : "").append(" > Benin </option>")
                .append("<option value=\"BM\"   ").append(equalsIgnoreCaseSafe(country, "BM") ? " selected=\" selected\" " : "").append(" > Bermuda </option>")
                .append("<option value=\"BT\"   ").append(equalsIgnoreCaseSafe(country, "BT") ? " selected=\" selected\" " : "").append(" > Bhutan </option>")
                .append("<option value=\"BO\"   ").append(equalsIgnoreCaseSafe(country, "BO") ? " selected=\" selected\" " : "").append(" > Bolivia </option>")
                .append("<option value=\"BA\"   ").append(equalsIgnoreCaseSafe(country, "BA") ? " selected=\" selected\" " : "").append(" > Bosnia And Herzegowina </option>")
                .append("<option value=\"BW\"   ").append(equalsIgnoreCaseSafe(country, "BW") ? " selected=\" selected\" " : "").append(" > Botswana </option>")
                .append("<option value=\"BV\"   ").append(equalsIgnoreCaseSafe(country, "BV") ? " selected=\" selected\" " : "").append(" > Bouvet Island </option>")
                .append("<option value=\"BR\"   ").append(equalsIgnoreCaseSafe(country, "BR") ? " selected=\" selected\" " : "").append(" > Brazil </option>")
                .append("<option value=\"IO\"   ").append(equalsIgnoreCaseSafe(country, "IO") ? " selected=\" selected\" " : "").append(" > British Indian Ocean Territory </option>")
                .append("<option value=\"BN\"   ").append(equalsIgnoreCaseSafe(country, "BN") ? " selected=\" selected\" " : "").append(" > Brunei Darussalam </option>")
                .append("<option value=\"BG\"   ").append(equalsIgnoreCaseSafe(country, "BG") ? " selected=\" selected\" " : "").append(" > Bulgaria </option>")
                .append("<option value=\"BF\"   ").append(equalsIgnoreCaseSafe(country, "BF") ? " selected=\" selected\" " : "").append(" > Burkina Faso </option>")
                .append("<option value=\"BI\"   ").append(equalsIgnoreCaseSafe(country, "BI") ? " selected=\" selected\" " : "").append(" > Burundi </option>")
                .append("<option value=\"KH\"   ").append(equalsIgnoreCaseSafe(country, "KH") ? " selected=\" selected\" " : "").append(" > Cambodia </option>")
                .append("<option value=\"CM\"   ").append(equalsIgnoreCaseSafe(country, "CM") ? " selected=\" selected\" " : "").append(" > Cameroon </option>")
                .append("<option value=\"CA\"   ").append(equalsIgnoreCaseSafe(country, "CA") ? " selected=\" selected\" " : "").append(" > Canada </option>")
                .append("<option value=\"CV\"   ").append(equalsIgnoreCaseSafe(country, "CV") ? " selected=\" selected\" " : "").append(" > Cape Verde </option>")
                .append("<option value=\"KY\"   ").append(equalsIgnoreCaseSafe(country, "KY") ? " selected=\" selected\" " : "").append(" > Cayman Islands </option>")
                .append("<option value=\"CF\"   ").append(equalsIgnoreCaseSafe(country, "CF") ? " selected=\" selected\" " : "").append(" > Central African Republic static </option>")
                .append("<option value=\"TD\"   ").append(equalsIgnoreCaseSafe(country, "TD") ? " selected=\" selected\" " : "").append(" > Chad </option>")
                .append("<option value=\"CL\"   ").append(equalsIgnoreCaseSafe(country, "CL") ? " selected=\" selected\" " : "").append(" > Chile </option>")
                .append("<option value=\"CN\"   ").append(equalsIgnoreCaseSafe(country, "CN") ? " selected=\" selected\" " : "").append(" > China </option>")
                .append("<option value=\"CX\"   ").append(equalsIgnoreCaseSafe(country, "CX") ? " selected=\" selected\" " : "").append(" > Christmas Island </option>")
                .append("<option value=\"CC\"   ").append(equalsIgnoreCaseSafe(country, "CC") ? " selected=\" selected\" " : "").append(" > Cocos (Keeling) Islands </option>")
                .append("<option value=\"CO\"   ").append(equalsIgnoreCaseSafe(country, "CO") ? " selected=\" selected\" " : "").append(" > Columbia </option>")
                .append("<option value=\"KM\"   ").append(equalsIgnoreCaseSafe(country, "KM") ? " selected=\" selected\" " : "").append(" > Comoros </option>")
                .append("<option value=\"CG\"   ").append(equalsIgnoreCaseSafe(country, "CG") ? " selected=\" selected\" " : "").append(" > Congo </option>")
                .append("<option value=\"CK\"   ").append(equalsIgnoreCaseSafe(country, "CK") ? " selected=\" selected\" " : "").append(" > Cook Islands </option>")
                .append("<option value=\"CR\"   ").append(equalsIgnoreCaseSafe(country, "CR") ? " selected=\" selected\" " : "").append(" > Costa Rica </option>")
                .append("<option value=\"CI\"   ").append(equalsIgnoreCaseSafe(country, "CI") ? " selected=\" selected\" " : "").append(" > Cote D'Ivoire </option>")
                .append("<option value=\"HR\"   ").append(equalsIgnoreCaseSafe(country, "HR") ? " selected=\" selected\" " : "").append(" > Croatia </option>")
                .append("<option value=\"CU\"   ").append(equalsIgnoreCaseSafe(country, "CU") ? " selected=\" selected\" " : "").append(" > Cuba </option>")
                .append("<option value=\"CY\"   ").append(equalsIgnoreCaseSafe(country, "CY") ? " selected=\" selected\" " : "").append(" > Cyprus </option>")
                .append("<option value=\"CZ\"   ").append(equalsIgnoreCaseSafe(country, "CZ") ? " selected=\" selected\" " : "").append(" > Czech Republic static </option>")
                .append("<option value=\"DK\"   ").append(equalsIgnoreCaseSafe(country, "DK") ? " selected=\" selected\" " : "").append(" > Denmark </option>")
                .append("<option value=\"DJ\"   ").append(equalsIgnoreCaseSafe(country, "DJ") ? " selected=\" selected\" " : "").append(" > Djibouti </option>")
                .append("<option value=\"DM\"   ").append(equalsIgnoreCaseSafe(country, "DM") ? " selected=\" selected\" " : "").append(" > Dominica </option>")
                .append("<option value=\"DO\"   ").append(equalsIgnoreCaseSafe(country, "DO") ? " selected=\" selected\" " : "").append(" > Dominican Republic static </option>")
                .append("<option value=\"TP\"   ").append(equalsIgnoreCaseSafe(country, "TP") ? " selected=\" selected\" " : "").append(" > East Timor </option>")
                .append("<option value=\"EC\"   ").append(equalsIgnoreCaseSafe(country, "EC") ? " selected=\" selected\" " : "").append(" > Ecuador </option>")
                .append("<option value=\"EG\"   ").append(equalsIgnoreCaseSafe(country, "EG") ? " selected=\" selected\" " : "").append(" > Egypt </option>")
                .append("<option value=\"GQ\"   ").append(equalsIgnoreCaseSafe(country, "GQ") ? " selected=\" selected\" " : "").append(" > Equatorial Guinea </option>")
                .append("<option value=\"ER\"   ").append(equalsIgnoreCaseSafe(country, "ER") ? " selected=\" selected\" " : "").append(" > Eritrea </option>")
                .append("<option value=\"EE\"   ").append(equalsIgnoreCaseSafe(country, "EE") ? " selected=\" selected\" " : "").append(" > Estonia </option>")
                .append("<option value=\"ET\"   ").append(equalsIgnoreCaseSafe(country, "ET") ? " selected=\" selected\" " : "").append(" > Ethiopia </option>")
                .append("<option value=\"FK\"   ").append(equalsIgnoreCaseSafe(country, "FK") ? " selected=\" selected\" " : "").append(" > Falkland Islands </option>")
                .append("<option value=\"FO\"   ").append(equalsIgnoreCaseSafe(country, "FO") ? " selected=\" selected\" " : "").append(" > Faroe Islands </option>")
                .append("<option value=\"FJ\"   ").append(equalsIgnoreCaseSafe(country, "FJ") ? " selected=\" selected\" " : "").append(" > Fiji </option>")
                .append("<option value=\"FI\"   ").append(equalsIgnoreCaseSafe(country, "FI") ? " selected=\" selected\" " : "").append(" > Finland </option>")
                .append("<option value=\"FR\"   ").append(equalsIgnoreCaseSafe(country, "FR") ? " selected=\" selected\" " : "").append(" > France </option>")
                .append("<option value=\"FX\"   ").append(equalsIgnoreCaseSafe(country, "FX") ? " selected=\" selected\" " : "").append(" > France, Metropolitan </option>")
                .append("<option value=\"GF\"   ").append(equalsIgnoreCaseSafe(country, "GF") ? " selected=\" selected\" " : "").append(" > French Guiana </option>")
                .append("<option value=\"PF\"   ").append(equalsIgnoreCaseSafe(country, "PF") ? " selected=\" selected\" " : "").append(" > French Polynesia </option>")
                .append("<option value=\"TF\"   ").append(equalsIgnoreCaseSafe(country, "TF") ? " selected=\" selected\" " : "").append(" > French Southern Territories </option>")
                .append("<option value=\"GA\"   ").append(equalsIgnoreCaseSafe(country, "GA") ? " selected=\" selected\" " : "").append(" > Gabon </option>")
                .append("<option value=\"GM\"   ").append(equalsIgnoreCaseSafe(country, "GM") ? " selected=\" selected\" " : "").append(" > Gambia </option>")
                .append("<option value=\"GE\"   ").append(equalsIgnoreCaseSafe(country, "GE") ? " selected=\" selected\" " : "").append(" > Georgia </option>")
                .append("<option value=\"DE\"   ").append(equalsIgnoreCaseSafe(country, "DE") ? " selected=\" selected\" " : "").append(" > Germany </option>")
                .append("<option value=\"GH\"   ").append(equalsIgnoreCaseSafe(country, "GH") ? " selected=\" selected\" " : "").append(" > Ghana </option>")
                .append("<option value=\"GI\"   ").append(equalsIgnoreCaseSafe(country, "GI") ? " selected=\" selected\" " : "").append(" > Gibralter </option>")
                .append("<option value=\"GR\"   ").append(equalsIgnoreCaseSafe(country, "GR") ? " selected=\" selected\" " : "").append(" > Greece </option>")
                .append("<option value=\"GL\"   ").append(equalsIgnoreCaseSafe(country, "GL") ? " selected=\" selected\" " : "").append(" > Greenland </option>")
                .append("<option value=\"GD\"   ").append(equalsIgnoreCaseSafe(country, "GD") ? " selected=\" selected\" " : "").append(" > Grenada </option>")
                .append("<option value=\"GP\"   ").append(equalsIgnoreCaseSafe(country, "GP") ? " selected=\" selected\" " : "").append(" > Guadeloupe </option>")
                .append("<option value=\"GU\"   ").append(equalsIgnoreCaseSafe(country, "GU") ? " selected=\" selected\" " : "").append(" > Guam </option>")
                .append("<option value=\"GT\"   ").append(equalsIgnoreCaseSafe(country, "GT") ? " selected=\" selected\" " : "").append(" > Guatemala </option>")
                .append("<option value=\"GN\"   ").append(equalsIgnoreCaseSafe(country, "GN") ? " selected=\" selected\" " : "").append(" > Guinea </option>")
                .append("<option value=\"GW\"   ").append(equalsIgnoreCaseSafe(country, "GW") ? " selected=\" selected\" " : "").append(" > Guinea-Bissau </option>")
                .append("<option value=\"GY\"   ").append(equalsIgnoreCaseSafe(country, "GY") ? " selected=\" selected\" " : "").append(" > Guyana </option>")
                .append("<option value=\"HT\"   ").append(equalsIgnoreCaseSafe(country, "HT") ? " selected=\" selected\" " : "").append(" > Haiti </option>")
                .append("<option value=\"HM\"   ").append(equalsIgnoreCaseSafe(country, "HM") ? " selected=\" selected\" " : "").append(" > Heard And Mc Donald Islands </option>")
                .append("<option value=\"HN\"   ").append(equalsIgnoreCaseSafe(country, "HN") ? " selected=\" selected\" " : "").append(" > Honduras </option>")
                .append("<option value=\"HK\"   ").append(equalsIgnoreCaseSafe(country, "HK") ? " selected=\" selected\" " : "").append(" > Hong Kong </option>")
                .append("<option value=\"HU\"   ").append(equalsIgnoreCaseSafe(country, "HU") ? " selected=\" selected\" " : "").append(" > Hungary </option>")
                .append("<option value=\"IS\"   ").append(equalsIgnoreCaseSafe(country, "IS") ? " selected=\" selected\" " : "").append(" > Iceland </option>")
                .append("<option value=\"IN\"   ").append(equalsIgnoreCaseSafe(country, "IN") ? " selected=\" selected\" " : "").append(" > India </option>")
                .append("<option value=\"ID\"   ").append(equalsIgnoreCaseSafe(country, "ID") ? " selected=\" selected\" " : "").append(" > Indonesia </option>")
                .append("<option value=\"IR\"   ").append(equalsIgnoreCaseSafe(country, "IR") ? " selected=\" selected\" " : "").append(" > Iran </option>")
                .append("<option value=\"IQ\"   ").append(equalsIgnoreCaseSafe(country, "IQ") ? " selected=\" selected\" " : "").append(" > Iraq </option>")
                .append("<option value=\"IE\"   ").append(equalsIgnoreCaseSafe(country, "IE") ? " selected=\" selected\" " : "").append(" > Ireland </option>")
                .append("<option value=\"IL\"   ").append(equalsIgnoreCaseSafe(country, "IL") ? " selected=\" selected\" " : "").append(" > Israel </option>")
                .append("<option value=\"IT\"   ").append(equalsIgnoreCaseSafe(country, "IT") ? " selected=\" selected\" " : "").append(" > Italy </option>")
                .append("<option value=\"JM\"   ").append(equalsIgnoreCaseSafe(country, "JM") ? " selected=\" selected\" " : "").append(" > Jamaica </option>")
                .append("<option value=\"JP\"   ").append(equalsIgnoreCaseSafe(country, "JP") ? " selected=\" selected\" " : "").append(" > Japan </option>")
                .append("<option value=\"JO\"   ").append(equalsIgnoreCaseSafe(country, "JO") ? " selected=\" selected\" " : "").append(" > Jordan </option>")
                .append("<option value=\"KZ\"   ").append(equalsIgnoreCaseSafe(country, "KZ") ? " selected=\" selected\" " : "").append(" > Kazakhstan </option>")
                .append("<option value=\"KE\"   ").append(equalsIgnoreCaseSafe(country, "KE") ? " selected=\" selected\" " : "").append(" > Kenya </option>")
                .append("<option value=\"KI\"   ").append(equalsIgnoreCaseSafe(country, "KI") ? " selected=\" selected\" " : "").append(" > Kiribati </option>")
                .append("<option value=\"KW\"   ").append(equalsIgnoreCaseSafe(country, "KW") ? " selected=\" selected\" " : "").append(" > Kuwait </option>")
                .append("<option value=\"KG\"   ").append(equalsIgnoreCaseSafe(country, "KG") ? " selected=\" selected\" " : "").append(" > Kyrgyzstan </option>")
                .append("<option value=\"LA\"   ").append(equalsIgnoreCaseSafe(country, "LA") ? " selected=\" selected\" " : "").append(" > Lao People's Republic static </option>")
                .append("<option value=\"LV\"   ").append(equalsIgnoreCaseSafe(country, "LV") ? " selected=\" selected\" " : "").append(" > Latvia </option>")
                .append("<option value=\"LB\"   ").append(equalsIgnoreCaseSafe(country, "LB") ? " selected=\" selected\" " : "").append(" > Lebanon </option>")
                .append("<option value=\"LS\"   ").append(equalsIgnoreCaseSafe(country, "LS") ? " selected=\" selected\" " : "").append(" > Lesotho </option>")
                .append("<option value=\"LR\"   ").append(equalsIgnoreCaseSafe(country, "LR") ? " selected=\" selected\" " : "").append(" > Liberia </option>")
                .append("<option value=\"LY\"   ").append(equalsIgnoreCaseSafe(country, "LY") ? " selected=\" selected\" " : "").append(" > Libyan Arab Jamahiriya </option>")
                .append("<option value=\"LI\"   ").append(equalsIgnoreCaseSafe(country, "LI") ? " selected=\" selected\" " : "").append(" > Liechtenstein </option>")
                .append("<option value=\"LT\"   ").append(equalsIgnoreCaseSafe(country, "LT") ? " selected=\" selected\" " : "").append(" > Lithuania </option>")
                .append("<option value=\"LU\"   ").append(equalsIgnoreCaseSafe(country, "LU") ? " selected=\" selected\" " : "").append(" > Luxembourg </option>")
                .append("<option value=\"MO\"   ").append(equalsIgnoreCaseSafe(country, "MO") ? " selected=\" selected\" " : "").append(" > Macau </option>")
                .append("<option value=\"MK\"   ").append(equalsIgnoreCaseSafe(country, "MK") ? " selected=\" selected\" " : "").append(" > Macedonia </option>")
                .append("<option value=\"MG\"   ").append(equalsIgnoreCaseSafe(country, "MG") ? " selected=\" selected\" " : "").append(" > Madagascar </option>")
                .append("<option value=\"MW\"   ").append(equalsIgnoreCaseSafe(country, "MW") ? " selected=\" selected\" " : "").append(" > Malawi </option>")
                .append("<option value=\"MY\"   ").append(equalsIgnoreCaseSafe(country, "MY") ? " selected=\" selected\" " : "").append(" > Malaysia </option>")
                .append("<option value=\"MV\"   ").append(equalsIgnoreCaseSafe(country, "MV") ? " selected=\" selected\" " : "").append(" > Maldives </option>")
                .append("<option value=\"ML\"   ").append(equalsIgnoreCaseSafe(country, "ML") ? " selected=\" selected\" " : "").append(" > Mali </option>")
                .append("<option value=\"MT\"   ").append(equalsIgnoreCaseSafe(country, "MT") ? " selected=\" selected\" " : "").append(" > Malta </option>")
                .append("<option value=\"MH\"   ").append(equalsIgnoreCaseSafe(country, "MH") ? " selected=\" selected\" " : "").append(" > Marshall Islands </option>")
                .append("<option value=\"MQ\"   ").append(equalsIgnoreCaseSafe(country, "MQ") ? " selected=\" selected\" " : "").append(" > Martinique </option>")
                .append("<option value=\"MR\"   ").append(equalsIgnoreCaseSafe(country, "MR") ? " selected=\" selected\" " : "").append(" > Mauritania </option>")
                .append("<option value=\"MU\"   ").append(equalsIgnoreCaseSafe(country, "MU") ? " selected=\" selected\" " : "").append(" > Mauritius </option>")
                .append("<option value=\"YT\"   ").append(equalsIgnoreCaseSafe(country, "YT") ? " selected=\" selected\" " : "").append(" > Mayotte </option>")
                .append("<option value=\"MX\"   ").append(equalsIgnoreCaseSafe(country, "MX") ? " selected=\" selected\" " : "").append(" > Mexico </option>")
                .append("<option value=\"FM\"   ").append(equalsIgnoreCaseSafe(country, "FM") ? " selected=\" selected\" " : "").append(" > Micronesia </option>")
                .append("<option value=\"MD\"   ").append(equalsIgnoreCaseSafe(country, "MD") ? " selected=\" selected\" " : "").append(" > Moldova </option>")
                .append("<option value=\"MC\"   ").append(equalsIgnoreCaseSafe(country, "MC") ? " selected=\" selected\" " : "").append(" > Monaco </option>")
                .append("<option value=\"MN\"   ").append(equalsIgnoreCaseSafe(country, "MN") ? " selected=\" selected\" " : "").append(" > Mongolia </option>")
                .append("<option value=\"MS\"   ").append(equalsIgnoreCaseSafe(country, "MS") ? " selected=\" selected\" " : "").append(" > Montserrat </option>")
                .append("<option value=\"MA\"   ").append(equalsIgnoreCaseSafe(country, "MA") ? " selected=\" selected\" " : "").append(" > Morocco </option>")
                .append("<option value=\"MZ\"   ").append(equalsIgnoreCaseSafe(country, "MZ") ? " selected=\" selected\" " : "").append(" > Mozambique </option>")
                .append("<option value=\"MM\"   ").append(equalsIgnoreCaseSafe(country, "MM") ? " selected=\" selected\" " : "").append(" > Myanmar </option>")
                .append("<option value=\"NA\"   ").append(equalsIgnoreCaseSafe(country, "NA") ? " selected=\" selected\" " : "").append(" > Namibia </option>")
                .append("<option value=\"NX\"   ").append(equalsIgnoreCaseSafe(country, "NX") ? " selected=\" selected\" " : "").append(" > Nauru </option>")
                .append("<option value=\"NP\"   ").append(equalsIgnoreCaseSafe(country, "NP") ? " selected=\" selected\" " : "").append(" > Nepal </option>")
                .append("<option value=\"NL\"   ").append(equalsIgnoreCaseSafe(country, "NL") ? " selected=\" selected\" " : "").append(" > Netherlands </option>")
                .append("<option value=\"AN\"   ").append(equalsIgnoreCaseSafe(country, "AN") ? " selected=\" selected\" " : "").append(" > Netherlands Antilles </option>")
                .append("<option value=\"NC\"   ").append(equalsIgnoreCaseSafe(country, "NC") ? " selected=\" selected\" " : "").append(" > New Caledonia </option>")
                .append("<option value=\"NZ\"   ").append(equalsIgnoreCaseSafe(country, "NZ") ? " selected=\" selected\" " : "").append(" > New Zealand </option>")
                .append("<option value=\"NI\"   ").append(equalsIgnoreCaseSafe(country, "NI") ? " selected=\" selected\" " : "").append(" > Nicaragua </option>")
                .append("<option value=\"NE\"   ").append(equalsIgnoreCaseSafe(country, "NE") ? " selected=\" selected\" " : "").append(" > Niger </option>")
                .append("<option value=\"NG\"   ").append(equalsIgnoreCaseSafe(country, "NG") ? " selected=\" selected\" " : "").append(" > Nigeria </option>")
                .append("<option value=\"NU\"   ").append(equalsIgnoreCaseSafe(country, "NU") ? " selected=\" selected\" " : "").append(" > Niue </option>")
                .append("<option value=\"NF\"   ").append(equalsIgnoreCaseSafe(country, "NF") ? " selected=\" selected\" " : "").append(" > Norfolk Island </option>")
                .append("<option value=\"KP\"   ").append(equalsIgnoreCaseSafe(country, "KP") ? " selected=\" selected\" " : "").append(" > North Korea (People's Rep. Of Korea) </option>")
                .append("<option value=\"MP\"   ").append(equalsIgnoreCaseSafe(country, "MP") ? " selected=\" selected\" " : "").append(" > Northern Mariana Islands </option>")
                .append("<option value=\"NO\"   ").append(equalsIgnoreCaseSafe(country, "NO") ? " selected=\" selected\" " : "").append(" > Norway </option>")
                .append("<option value=\"OM\"   ").append(equalsIgnoreCaseSafe(country, "OM") ? " selected=\" selected\" " : "").append(" > Oman </option>")
                .append("<option value=\"PK\"   ").append(equalsIgnoreCaseSafe(country, "PK") ? " selected=\" selected\" " : "").append(" > Pakistan </option>")
                .append("<option value=\"PW\"   ").append(equalsIgnoreCaseSafe(country, "PW") ? " selected=\" selected\" " : "").append(" > Palau </option>")
                .append("<option value=\"PA\"   ").append(equalsIgnoreCaseSafe(country, "PA") ? " selected=\" selected\" " : "").append(" > Panama </option>")
                .append("<option value=\"PG\"   ").append(equalsIgnoreCaseSafe(country, "PG") ? " selected=\" selected\" " : "").append(" > Papua New Guinea </option>")
                .append("<option value=\"PY\"   ").append(equalsIgnoreCaseSafe(country, "PY") ? " selected=\" selected\" " : "").append(" > Paraguay </option>")
                .append("<option value=\"PE\"   ").append(equalsIgnoreCaseSafe(country, "PE") ? " selected=\" selected\" " : "").append(" > Peru </option>")
                .append("<option value=\"PH\"   ").append(equalsIgnoreCaseSafe(country, "PH") ? " selected=\" selected\" " : "").append(" > Philippines </option>")
                .append("<option value=\"PN\"   ").append(equalsIgnoreCaseSafe(country, "PN") ? " selected=\" selected\" " : "").append(" > Pitcairn </option>")
                .append("<option value=\"PL\"   ").append(equalsIgnoreCaseSafe(country, "PL") ? " selected=\" selected\" " : "").append(" > Poland </option>")
                .append("<option value=\"PT\"   ").append(equalsIgnoreCaseSafe(country, "PT") ? " selected=\" selected\" " : "").append(" > Portugal </option>")
                .append("<option value=\"PR\"   ").append(equalsIgnoreCaseSafe(country, "PR") ? " selected=\" selected\" " : "").append(" > Puerto Rico </option>")
                .append("<option value=\"QA\"   ").append(equalsIgnoreCaseSafe(country, "QA") ? " selected=\" selected\" " : "").append(" > Qatar </option>")
                .append("<option value=\"RE\"   ").append(equalsIgnoreCaseSafe(country, "RE") ? " selected=\" selected\" " : "").append(" > Reunion </option>")
                .append("<option value=\"RO\"   ").append(equalsIgnoreCaseSafe(country, "RO") ? " selected=\" selected\" " : "").append(" > Romania </option>")
                .append("<option value=\"RU\"   ").append(equalsIgnoreCaseSafe(country, "RU") ? " selected=\" selected\" " : "").append(" > Russian Federation </option>")
                .append("<option value=\"RW\"   ").append(equalsIgnoreCaseSafe(country, "RW") ? " selected=\" selected\" " : "").append(" > Rwanda </option>")
                .append("<option value=\"KN\"   ").append(equalsIgnoreCaseSafe(country, "KN") ? " selected=\" selected\" " : "").append(" > Saint Kitts and Nevis </option>")
                .append("<option value=\"LC\"   ").append(equalsIgnoreCaseSafe(country, "LC") ? " selected=\" selected\" " : "").append(" > Saint Lucia </option>")
                .append("<option value=\"VC\"   ").append(equalsIgnoreCaseSafe(country, "VC") ? " selected=\" selected\" " : "").append(" > Saint Vincent And The Grenadines </option>")
                .append("<option value=\"WS\"   ").append(equalsIgnoreCaseSafe(country, "WS") ? " selected=\" selected\" " : "").append(" > Samoa </option>")
                .append("<option value=\"SM\"   ").append(equalsIgnoreCaseSafe(country, "SM") ? " selected=\" selected\" " : "").append(" > San Marino </option>")
                .append("<option value=\"ST\"   ").append(equalsIgnoreCaseSafe(country, "ST") ? " selected=\" selected\" " : "").append(" > Sao Tome And Principe </option>")
                .append("<option value=\"SA\"   ").append(equalsIgnoreCaseSafe(country, "SA") ? " selected=\" selected\" " : "").append(" > Saudi Arabia </option>")
                .append("<option value=\"SN\"   ").append(equalsIgnoreCaseSafe(country, "SN") ? " selected=\" selected\" " : "").append(" > Senegal </option>")
                .append("<option value=\"SC\"   ").append(equalsIgnoreCaseSafe(country, "SC") ? " selected=\" selected\" " : "").append(" > Seychelles </option>")
                .append("<option value=\"SL\"   ").append(equalsIgnoreCaseSafe(country, "SL") ? " selected=\" selected\" " : "").append(" > Sierra Leone </option>")
                .append("<option value=\"SG\"   ").append(equalsIgnoreCaseSafe(country, "SG") ? " selected=\" selected\" " : "").append(" > Singapore </option>")
                .append("<option value=\"SK\"   ").append(equalsIgnoreCaseSafe(country, "SK") ? " selected=\" selected\" " : "").append(" > Slovakia </option>")
                .append("<option value=\"SI\"   ").append(equalsIgnoreCaseSafe(country, "SI") ? " selected=\" selected\" " : "").append(" > Slovenia </option>")
                .append("<option value=\"SB\"   ").append(equalsIgnoreCaseSafe(country, "SB") ? " selected=\" selected\" " : "").append(" > Solomon Islands </option>")
                .append("<option value=\"SO\"   ").append(equalsIgnoreCaseSafe(country, "SO") ? " selected=\" selected\" " : "").append(" > Somalia </option>")
                .append("<option value=\"ZA\"   ").append(equalsIgnoreCaseSafe(country, "ZA") ? " selected=\" selected\" " : "").append(" > South Africa </option>")
                .append("<option value=\"GS\"   ").append(equalsIgnoreCaseSafe(country, "GS") ? " selected=\" selected\" " : "").append(" > South Georgia And Sth Sandwich Islands </option>")
                .append("<option value=\"KR\"   ").append(equalsIgnoreCaseSafe(country, "KR") ? " selected=\" selected\" " : "").append(" > South Korea (Republic static Of Korea) </option>")
                .append("<option value=\"ES\"   ").append(equalsIgnoreCaseSafe(country, "ES") ? " selected=\" selected\" " : "").append(" > Spain </option>")
                .append("<option value=\"LK\"   ").append(equalsIgnoreCaseSafe(country, "LK") ? " selected=\" selected\" " : "").append(" > Sri Lanka </option>")
                .append("<option value=\"SH\"   ").append(equalsIgnoreCaseSafe(country, "SH") ? " selected=\" selected\" " : "").append(" > St Helena </option>")
                .append("<option value=\"PM\"   ").append(equalsIgnoreCaseSafe(country, "PM") ? " selected=\" selected\" " : "").append(" > St Pierre and Miquelon </option>")
                .append("<option value=\"SU\"   ").append(equalsIgnoreCaseSafe(country, "SU") ? " selected=\" selected\" " : "").append(" > Sudan </option>")
                .append("<option value=\"SR\"   ").append(equalsIgnoreCaseSafe(country, "SR") ? " selected=\" selected\" " : "").append(" > Suriname </option>")
                .append("<option value=\"SJ\"   ").append(equalsIgnoreCaseSafe(country, "SJ") ? " selected=\" selected\" " : "").append(" > Svalbard And Jan Mayen Islands </option>")
                .append("<option value=\"SZ\"   ").append(equalsIgnoreCaseSafe(country, "SZ") ? " selected=\" selected\" " : "").append(" > Swaziland </option>")
                .append("<option value=\"SE\"   ").append(equalsIgnoreCaseSafe(country, "SE") ? " selected=\" selected\" " : "").append(" > Sweden </option>")
                .append("<option value=\"CH\"   ").append(equalsIgnoreCaseSafe(country, "CH") ? " selected=\" selected\" " : "").append(" > Switzerland </option>")
                .append("<option value=\"SY\"   ").append(equalsIgnoreCaseSafe(country, "SY") ? " selected=\" selected\" " : "").append(" > Syrian Arab Republic static </option>")
                .append("<option value=\"TW\"   ").append(equalsIgnoreCaseSafe(country, "TW") ? " selected=\" selected\" " : "").append(" > Taiwan </option>")
                .append("<option value=\"TJ\"   ").append(equalsIgnoreCaseSafe(country, "TJ") ? " selected=\" selected\" " : "").append(" > Tajikistan </option>")
                .append("<option value=\"TZ\"   ").append(equalsIgnoreCaseSafe(country, "TZ") ? " selected=\" selected\" " : "").append(" > Tanzania </option>")
                .append("<option value=\"TH\"   ").append(equalsIgnoreCaseSafe(country, "TH") ? " selected=\" selected\" " : "").append(" > Thailand </option>")
                .append("<option value=\"TG\"   ").append(equalsIgnoreCaseSafe(country, "TG") ? " selected=\" selected\" " : "").append(" > Togo </option>")
                .append("<option value=\"TK\"   ").append(equalsIgnoreCaseSafe(country, "TK") ? " selected=\" selected\" " : "").append(" > Tokelau </option>")
                .append("<option value=\"TO\"   ").append(equalsIgnoreCaseSafe(country, "TO") ? " selected=\" selected\" " : "").append(" > Tonga </option>")
                .append("<option value=\"TT\"   ").append(equalsIgnoreCaseSafe(country, "TT") ? " selected=\" selected\" " : "").append(" > Trinidad And Tobago </option>")
                .append("<option value=\"TN\"   ").append(equalsIgnoreCaseSafe(country, "TN") ? " selected=\" selected\" " : "").append(" > Tunisia </option>")
                .append("<option value=\"TR\"   ").append(equalsIgnoreCaseSafe(country, "TR") ? " selected=\" selected\" " : "").append(" > Turkey </option>")
                .append("<option value=\"TM\"   ").append(equalsIgnoreCaseSafe(country, "TM") ? " selected=\" selected\" " : "").append(" > Turkmenistan </option>")
                .append("<option value=\"TC\"   ").append(equalsIgnoreCaseSafe(country, "TC") ? " selected=\" selected\" " : "").append(" > Turks And Caicos Islands </option>")
                .append("<option value=\"TV\"   ").append(equalsIgnoreCaseSafe(country, "TV") ? " selected=\" selected\" " : "").append(" > Tuvalu </option>")
                .append("<option value=\"UG\"   ").append(equalsIgnoreCaseSafe(country, "UG") ? " selected=\" selected\" " : "").append(" > Uganda </option>")
                .append("<option value=\"UA\"   ").append(equalsIgnoreCaseSafe(country, "UA") ? " selected=\" selected\" " : "").append(" > Ukraine </option>")
                .append("<option value=\"AE\"   ").append(equalsIgnoreCaseSafe(country, "AE") ? " selected=\" selected\" " : "").append(" > United Arab Emirates </option>")
                .append("<option value=\"GB\"   ").append(equalsIgnoreCaseSafe(country, "GB") ? " selected=\" selected\" " : "").append(" > United Kingdom </option>")
                .append("<option value=\"US\"   ").append(equalsIgnoreCaseSafe(country, "US") ? " selected=\" selected\" " : "").append(" > United States </option>")
                .append("<option value=\"UM\"   ").append(equalsIgnoreCaseSafe(country, "UM") ? " selected=\" selected\" " : "").append(" > United States Minor Outlying Islands </option>")
                .append("<option value=\"UY\"   ").append(equalsIgnoreCaseSafe(country, "UY") ? " selected=\" selected\" " : "").append(" > Uruguay </option>")
                .append("<option value=\"UZ\"   ").append(equalsIgnoreCaseSafe(country, "UZ") ? " selected=\" selected\" " : "").append(" > Uzbekistan </option>")
                .append("<option value=\"VU\"   ").append(equalsIgnoreCaseSafe(country, "VU") ? " selected=\" selected\" " : "").append(" > Vanuatu </option>")
                .append("<option value=\"VA\"   ").append(equalsIgnoreCaseSafe(country, "VA") ? " selected=\" selected\" " : "").append(" > Vatican City State </option>")
                .append("<option value=\"VE\"   ").append(equalsIgnoreCaseSafe(country, "VE") ? " selected=\" selected\" " : "").append(" > Venezuela </option>")
                .append("<option value=\"VN\"   ").append(equalsIgnoreCaseSafe(country, "VN") ? " selected=\" selected\" " : "").append(" > Viet Nam </option>")
                .append("<option value=\"VG\"   ").append(equalsIgnoreCaseSafe(country, "VG") ? " selected=\" selected\" " : "").append(" > Virgin Islands (British) </option>")
                .append("<option value=\"VI\"   ").append(equalsIgnoreCaseSafe(country, "VI") ? " selected=\" selected\" " : "").append(" > Virgin Islands (U.S.) </option>")
                .append("<option value=\"WF\"   ").append(equalsIgnoreCaseSafe(country, "WF") ? " selected=\" selected\" " : "").append(" > Wallis And Futuna Islands </option>")
                .append("<option value=\"EH\"   ").append(equalsIgnoreCaseSafe(country, "EH") ? " selected=\" selected\" " : "").append(" > Western Sahara </option>")
                .append("<option value=\"YE\"   ").append(equalsIgnoreCaseSafe(country, "YE") ? " selected=\" selected\" " : "").append(" > Yemen </option>")
                .append("<option value=\"ZR\"   ").append(equalsIgnoreCaseSafe(country, "ZR") ? " selected=\" selected\" " : "").append(" > Zaire </option>")
                .append("<option value=\"ZM\"   ").append(equalsIgnoreCaseSafe(country, "ZM") ? " selected=\" selected\" " : "").append(" > Zambia </option>")
                .append("<option value=\"ZW\"   ").append(equalsIgnoreCaseSafe(country, "ZW") ? " selected=\" selected\" " : "").append(" > Zimbabwe </option>")
                .append("<option value=\"SD\"   ").append(equalsIgnoreCaseSafe(country, "SD") ? " selected=\" selected\" " : "").append(" > Scotland </option>")
                .append("<option value=\"RI\"   ").append(equalsIgnoreCaseSafe(country, "RI") ? " selected=\" selected\" " : "").append(" > Republic static of Ireland </option>")
                .append("<option value=\"NR\"   ").append(equalsIgnoreCaseSafe(country, "NR") ? " selected=\" selected\" " : "").append(" > Northern Ireland </option>")
                .append("<option value=\"YU\"   ").append(equalsIgnoreCaseSafe(country, "YU") ? " selected=\" selected\" " : "").append(" > Yugoslavia </option>")
                .append("<option value=\"SV\"   ").append(equalsIgnoreCaseSafe(country, "SV") ? " selected=\" selected\" " : "").append(" > El Salvador </option>")
                .append("<option value=\"AF\"   ").append(equalsIgnoreCaseSafe(country, "AF") ? " selected=\" selected\" " : "").append(" > Afghanistan </option>")
                .append("<option value=\"IM\"   ").append(equalsIgnoreCaseSafe(country, "IM") ? " selected=\" selected\" " : "").append(" > Isle of Man </option>")
                .append("<option value=\"IW\"   ").append(equalsIgnoreCaseSafe(country, "IW") ? " selected=\" selected\" " : "").append(" > Isle of Wight </option>")
                .append("<option value=\"JE\"   ").append(equalsIgnoreCaseSafe(country, "JE") ? " selected=\" selected\" " : "").append(" > Jersey </option>")
                .append("<option value=\"G\"    ").append(equalsIgnoreCaseSafe(country, "G") ? " selected=\" selected\" " : "").append(" > Guernsey </option>")
                .append("<option value=\"ZZ\"   ").append(equalsIgnoreCaseSafe(country, "ZZ") ? " selected=\" selected\" " : "").append(" > Others Not Shown </option>")
                .toString();
    }
}
