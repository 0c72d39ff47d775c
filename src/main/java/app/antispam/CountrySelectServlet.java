/*
 * Writes an HTML select element listing countries, with one option pre-selected from a request
 * value, as a page fragment served under two URL patterns. renderPage first sets the content type
 * and caching headers. It then reads optional request parameters that override the select's name,
 * id, disabled state, change handler and error message. Finally it streams the markup option by
 * option straight to the response writer, deciding each option's selected attribute by comparing
 * its value with the ACountry parameter at the moment that option is written. Every
 * request-supplied attribute value passes through escapeAttribute, and the change handler must
 * also match ONCHANGE_CALL before it is used at all.
 */
package app.antispam;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.regex.Pattern;
import lombok.SneakyThrows;

/**
 * Both /Country and /Country.jsp are routed to this one servlet, so a page linking either path
 * receives the same fragment. The registered name Country is the same text getServletInfo returns.
 * Besides the compiled ONCHANGE_CALL pattern, the class has no fields: everything a request needs
 * lives in renderPage's local variables. Per the JDK, Pattern instances are immutable and may be
 * shared across threads.
 */
@WebServlet(name = "Country", urlPatterns = {"/Country", "/Country.jsp"})
public class CountrySelectServlet extends BaseServlet {
    // An onchange value must be a single call to a named function, passing nothing, this or this.value.
    private static final Pattern ONCHANGE_CALL = Pattern.compile("^\\s*[A-Za-z_$][\\w$.]*\\(\\s*(this(\\.value)?)?\\s*\\)\\s*;?\\s*$");

    // BaseServlet calls this with the request, the response, a DbConnector and SessionSettings.
    // The markup built here is derived from request parameters and the script name only.
    // @SneakyThrows lets checked exceptions, such as an IOException from getWriter, propagate
    // without a throws clause. A failure while writing therefore stops output at that point
    // instead of being caught here.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The content type is set first because the servlet API fixes the writer's character
        // encoding when getWriter is called. Setting the type afterwards would not change how the
        // markup below is encoded. Headers must also be in place before the first write can commit
        // the response.
        AppHelper.setHtmlContentType(response);
        // The caching headers come from AppHelper and must be set before any output, for the same
        // reason as the content type. They are applied to every response, whatever parameters the
        // request carries.
        AppHelper.setCache7Days(response);
        // The script name is used only to build the default element id a few lines below.
        String sitePath = AppHelper.getScriptName(request);
        // All markup is streamed through this writer in document order, with nothing assembled
        // into a string first. The sequence of printString calls is therefore exactly the sequence
        // of the HTML, and reordering any two of them reorders the output.
        PrintWriter out = response.getWriter();
        String stmt = "";
        // This default form field name is replaced by ACountryName when the helper accepts that
        // parameter. A replaced name changes the key under which the chosen code is submitted with
        // the form.
        String fldname = "Country";
        // The default id is the script name with Country appended. A supplied ACountryID replaces
        // the whole string, prefix included. For example, ACountryID=billCountry yields id
        // billCountry whatever the script name is.
        String fldid = sitePath + "Country";
        // These three start empty, and empty means "not requested". The isNotBlank checks further
        // down skip the disabled, onchange and class/errmsg attributes while they stay empty.
        String disable = "";
        String evt = "";
        String errmsg = "";
        // This code selects the option to pre-select. Unlike the overrides below, it is read
        // without any test and is compared with every option value as the list is written. An
        // empty value matches the placeholder option.
        String SelCountry = WebUtils.getRequestValue(request, "ACountry");
        // Each override follows the same shape: the parameter is first tested with isNotNullString
        // and only then copied over its default. A parameter that fails the test keeps the default
        // rather than blanking it.
        if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "ACountryID"))) {
            fldid = WebUtils.getRequestValue(request, "ACountryID");
        }
        if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "ACountryName"))) {
            fldname = WebUtils.getRequestValue(request, "ACountryName");
        }
        // The value is stored as given. Later, only the word true, compared through
        // equalsIgnoreCaseSafe, turns into the disabled attribute. Values such as yes or 1 are
        // stored here but leave the select enabled.
        if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "ACountryDisabled"))) {
            disable = WebUtils.getRequestValue(request, "ACountryDisabled");
        }
        // The handler is accepted only if the whole value matches ONCHANGE_CALL. That means an
        // identifier that may contain dots, then parentheses holding nothing, this, or this.value,
        // then an optional semicolon, with whitespace allowed around the pieces. For example,
        // checkCountry(this.value); and form.update() pass. Values such as f(1), f(); g() or
        // f(this).x fail, leaving evt empty, so no onchange attribute is written.
        if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "ACountry_onchange"))
                && ONCHANGE_CALL.matcher(WebUtils.getRequestValue(request, "ACountry_onchange")).matches()) {
            // The accepted value is still passed through escapeAttribute when written. The pattern
            // admits no ampersand, quote or angle bracket, so escaping leaves any accepted handler
            // text unchanged.
            evt = WebUtils.getRequestValue(request, "ACountry_onchange");
        }
        // Any message the helper accepts is kept, with no pattern check. It is escaped when
        // written, so quotes inside the message cannot end the errmsg attribute early.
        if (WebUtils.isNotNullString(WebUtils.getRequestValue(request, "ACountry_Errmsg"))) {
            errmsg = WebUtils.getRequestValue(request, "ACountry_Errmsg");
        }
        // The start tag is assembled from several pieces. The spaces at the ends of the pieces
        // keep the attributes separated whichever optional attributes are skipped. For example,
        // with nothing optional set, the output is the select tag name, then name, id and style,
        // still separated by blanks.
        WebUtils.printString(out, "<select    ");
        // disabled is a boolean attribute in HTML, so its presence alone disables the control.
        // Browsers also leave a disabled select out of form submission, so the field name will
        // then be absent from the posted data.
        if (WebUtils.isNotBlank(disable) && WebUtils.equalsIgnoreCaseSafe(disable, "true")) {
            WebUtils.printString(out, "disabled=\"disabled\"");
        }
        // Name and id are always written, and both are escaped. For example, ACountryName=a"b
        // produces name="a&quot;b", which keeps the quote inside the attribute value instead of
        // closing it.
        WebUtils.printString(out, "  name=\"" + escapeAttribute(fldname) + "\" id=\"" + escapeAttribute(fldid) + "\" ");
        if (WebUtils.isNotBlank(evt)) {
            // This attribute is written only when evt survived the pattern check above. A rejected
            // or missing handler leaves no onchange attribute at all, rather than an empty one.
            WebUtils.printString(out, " onchange=\"" + escapeAttribute(evt) + "\" ");
        }
        if (WebUtils.isNotBlank(errmsg)) {
            // class and errmsg are written together. A message therefore always comes with class
            // valid, and an empty message means neither attribute appears.
            WebUtils.printString(out, " class=\"valid\" errmsg=\"" + escapeAttribute(errmsg) + "\" ");
        }
        // This closes the start tag. The width is fixed in an inline style, so the control's width
        // does not follow the length of the longest option label.
        WebUtils.printString(out, "style=\"width:160px\"> ");
        // The placeholder option has an empty value and the label Select. Submitting the form
        // while it is chosen sends an empty string for the field.
        WebUtils.printString(out, "      <option value=\"\"   ");
        // An empty ACountry marks the placeholder itself. If no option matches at all, no option
        // carries selected, and a browser then shows the first option of a single select, which is
        // this placeholder.
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // From here on, each print closes the previous option's start tag, writes that option's
        // label and end tag, and then opens the next option's start tag without its closing
        // bracket. The selected test that follows therefore lands inside the still-open tag.
        // Moving a test before or after its print would put selected on the wrong option or into
        // the label text.
        WebUtils.printString(out, "  > Select</option>\n      <option value=\"AL\"   ");
        // Trace for ACountry=AL. The previous print has left <option value="AL" open. This test
        // matches and appends the selected attribute, and the next print adds > Albania </option>.
        // That gives one option carrying the attribute, and every other test fails for AL.
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AL")) {
            // HTML treats selected as a boolean attribute, so only its presence matters. The text
            // inside its quotes is not read by the browser.
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, " > Albania </option>\n      <option value=\"DZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "DZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // This print leaves no spaces after the AS value, while most others add several.
        // Whitespace between attributes inside a tag changes nothing in the parsed element, so
        // both forms behave the same.
        WebUtils.printString(out, " > Algeria </option>\n      <option value=\"AS\"");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AS")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // Labels carry spaces on both sides. HTML strips and collapses whitespace in option text,
        // so the displayed label is American Samoa without the padding.
        WebUtils.printString(out, " > American Samoa </option>\n      <option value=\"AD\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AD")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Andorra </option>\n      <option value=\"AO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Angola </option>\n      <option value=\"AI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Anguilla </option>\n      <option value=\"AQ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AQ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Antarctica </option>\n      <option value=\"AG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // Each option step stands on its own: no test depends on whether an earlier one matched.
        // Every test runs on every request, even after a match has already been written.
        WebUtils.printString(out, "  > Antigua And Barbuda </option>\n      <option value=\"AR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Argentina </option>\n      <option value=\"AM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Armenia </option>\n      <option value=\"AW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Aruba </option>\n      <option value=\"AU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Australia </option>\n      <option value=\"AT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Austria </option>\n      <option value=\"AZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Azerbaijan </option>\n      <option value=\"BS\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BS")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bahamas </option>\n      <option value=\"BH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bahrain </option>\n      <option value=\"BD\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BD")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bangladesh </option>\n      <option value=\"BB\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BB")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Barbados </option>\n      <option value=\"BY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Belarus </option>\n      <option value=\"BE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Belgium </option>\n      <option value=\"BZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Belize </option>\n      <option value=\"BJ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BJ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Benin </option>\n      <option value=\"BM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bermuda </option>\n      <option value=\"BT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bhutan </option>\n      <option value=\"BO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bolivia </option>\n      <option value=\"BA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bosnia And Herzegowina </option>\n      <option value=\"BW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Botswana </option>\n      <option value=\"BV\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BV")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bouvet Island </option>\n      <option value=\"BR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // Options follow the alphabetical order of their labels, not of their values. IO sits
        // among the B labels because its label begins with British. A new entry placed by label
        // keeps the run in order.
        WebUtils.printString(out, "  > Brazil </option>\n      <option value=\"IO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > British Indian Ocean Territory </option>\n      <option value=\"BN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Brunei Darussalam </option>\n      <option value=\"BG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Bulgaria </option>\n      <option value=\"BF\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BF")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Burkina Faso </option>\n      <option value=\"BI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "BI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Burundi </option>\n      <option value=\"KH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Cambodia </option>\n      <option value=\"CM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Cameroon </option>\n      <option value=\"CA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Canada </option>\n      <option value=\"CV\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CV")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Cape Verde </option>\n      <option value=\"KY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Cayman Islands </option>\n      <option value=\"CF\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CF")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Central African Republic </option>\n      <option value=\"TD\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TD")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Chad </option>\n      <option value=\"CL\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CL")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Chile </option>\n      <option value=\"CN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > China </option>\n      <option value=\"CX\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CX")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Christmas Island </option>\n      <option value=\"CC\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CC")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // Parentheses in a label are ordinary element text and are written as they stand. Only the
        // start tag's request-supplied attributes go through escapeAttribute; the fixed labels and
        // values are never escaped.
        WebUtils.printString(out, "  > Cocos (Keeling) Islands </option>\n      <option value=\"CO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Columbia </option>\n      <option value=\"KM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Comoros </option>\n      <option value=\"CG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Congo </option>\n      <option value=\"CK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Cook Islands </option>\n      <option value=\"CR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Costa Rica </option>\n      <option value=\"CI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // The apostrophe in this label sits in element content, not inside a quoted attribute. It
        // therefore ends nothing and needs no entity.
        WebUtils.printString(out, "  > Cote D'Ivoire </option>\n      <option value=\"HR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "HR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Croatia </option>\n      <option value=\"CU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Cuba </option>\n      <option value=\"CY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Cyprus </option>\n      <option value=\"CZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Czech Republic </option>\n      <option value=\"DK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "DK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Denmark </option>\n      <option value=\"DJ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "DJ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Djibouti </option>\n      <option value=\"DM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "DM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Dominica </option>\n      <option value=\"DO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "DO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Dominican Republic </option>\n      <option value=\"TP\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TP")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > East Timor </option>\n      <option value=\"EC\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "EC")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Ecuador </option>\n      <option value=\"EG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "EG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Egypt </option>\n      <option value=\"GQ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GQ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Equatorial Guinea </option>\n      <option value=\"ER\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ER")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Eritrea </option>\n      <option value=\"EE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "EE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Estonia </option>\n      <option value=\"ET\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ET")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Ethiopia </option>\n      <option value=\"FK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "FK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Falkland Islands </option>\n      <option value=\"FO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "FO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Faroe Islands </option>\n      <option value=\"FJ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "FJ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Fiji </option>\n      <option value=\"FI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "FI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Finland </option>\n      <option value=\"FR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "FR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > France </option>\n      <option value=\"FX\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "FX")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // Two separate entries carry the values FR and FX. Each has its own test, so ACountry=FX
        // marks only the second entry and leaves France unmarked.
        WebUtils.printString(out, "  > France, Metropolitan </option>\n      <option value=\"GF\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GF")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > French Guiana </option>\n      <option value=\"PF\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PF")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > French Polynesia </option>\n      <option value=\"TF\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TF")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > French Southern Territories </option>\n      <option value=\"GA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Gabon </option>\n      <option value=\"GM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Gambia </option>\n      <option value=\"GE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Georgia </option>\n      <option value=\"DE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "DE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Germany </option>\n      <option value=\"GH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Ghana </option>\n      <option value=\"GI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Gibralter </option>\n      <option value=\"GR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Greece </option>\n      <option value=\"GL\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GL")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Greenland </option>\n      <option value=\"GD\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GD")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Grenada </option>\n      <option value=\"GP\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GP")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Guadeloupe </option>\n      <option value=\"GU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Guam </option>\n      <option value=\"GT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Guatemala </option>\n      <option value=\"GN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Guinea </option>\n      <option value=\"GW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Guinea-Bissau </option>\n      <option value=\"GY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Guyana </option>\n      <option value=\"HT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "HT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Haiti </option>\n      <option value=\"HM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "HM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Heard And Mc Donald Islands </option>\n      <option value=\"HN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "HN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Honduras </option>\n      <option value=\"HK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "HK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Hong Kong </option>\n      <option value=\"HU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "HU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Hungary </option>\n      <option value=\"IS\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IS")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Iceland </option>\n      <option value=\"IN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > India </option>\n      <option value=\"ID\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ID")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Indonesia </option>\n      <option value=\"IR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Iran </option>\n      <option value=\"IQ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IQ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Iraq </option>\n      <option value=\"IE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Ireland </option>\n      <option value=\"IL\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IL")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Israel </option>\n      <option value=\"IT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Italy </option>\n      <option value=\"JM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "JM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Jamaica </option>\n      <option value=\"JP\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "JP")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Japan </option>\n      <option value=\"JO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "JO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Jordan </option>\n      <option value=\"KZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Kazakhstan </option>\n      <option value=\"KE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Kenya </option>\n      <option value=\"KI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Kiribati </option>\n      <option value=\"KW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Kuwait </option>\n      <option value=\"KG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Kyrgyzstan </option>\n      <option value=\"LA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Lao People's Republic </option>\n      <option value=\"LV\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LV")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Latvia </option>\n      <option value=\"LB\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LB")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Lebanon </option>\n      <option value=\"LS\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LS")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Lesotho </option>\n      <option value=\"LR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Liberia </option>\n      <option value=\"LY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Libyan Arab Jamahiriya </option>\n      <option value=\"LI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Liechtenstein </option>\n      <option value=\"LT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Lithuania </option>\n      <option value=\"LU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Luxembourg </option>\n      <option value=\"MO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Macau </option>\n      <option value=\"MK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Macedonia </option>\n      <option value=\"MG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Madagascar </option>\n      <option value=\"MW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Malawi </option>\n      <option value=\"MY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Malaysia </option>\n      <option value=\"MV\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MV")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Maldives </option>\n      <option value=\"ML\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ML")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Mali </option>\n      <option value=\"MT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Malta </option>\n      <option value=\"MH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Marshall Islands </option>\n      <option value=\"MQ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MQ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Martinique </option>\n      <option value=\"MR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Mauritania </option>\n      <option value=\"MU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Mauritius </option>\n      <option value=\"YT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "YT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Mayotte </option>\n      <option value=\"MX\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MX")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Mexico </option>\n      <option value=\"FM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "FM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Micronesia </option>\n      <option value=\"MD\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MD")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // To add a country, split one print at the point where an option start tag opens, then
        // insert a new test-and-print pair of the same shape. The string in the test must equal
        // the value written into the tag; otherwise the option can never be pre-selected.
        WebUtils.printString(out, "  > Moldova </option>\n      <option value=\"MC\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MC")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Monaco </option>\n      <option value=\"MN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Mongolia </option>\n      <option value=\"MS\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MS")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Montserrat </option>\n      <option value=\"MA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Morocco </option>\n      <option value=\"MZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Mozambique </option>\n      <option value=\"MM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Myanmar </option>\n      <option value=\"NA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Namibia </option>\n      <option value=\"NX\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NX")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Nauru </option>\n      <option value=\"NP\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NP")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Nepal </option>\n      <option value=\"NL\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NL")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // This entry follows Netherlands because its label extends that label. Its value AN plays
        // no part in where it sits in the list.
        WebUtils.printString(out, "  > Netherlands </option>\n      <option value=\"AN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Netherlands Antilles </option>\n      <option value=\"NC\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NC")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > New Caledonia </option>\n      <option value=\"NZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > New Zealand </option>\n      <option value=\"NI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Nicaragua </option>\n      <option value=\"NE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Niger </option>\n      <option value=\"NG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Nigeria </option>\n      <option value=\"NU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Niue </option>\n      <option value=\"NF\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NF")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Norfolk Island </option>\n      <option value=\"KP\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KP")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // Labels may hold extra wording in parentheses, written as is. Only the short value before
        // it is submitted and compared, so a label can be reworded without affecting
        // pre-selection.
        WebUtils.printString(out, "  > North Korea (People's Rep. Of Korea) </option>\n      <option value=\"MP\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "MP")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Northern Mariana Islands </option>\n      <option value=\"NO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Norway </option>\n      <option value=\"OM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "OM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Oman </option>\n      <option value=\"PK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Pakistan </option>\n      <option value=\"PW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Palau </option>\n      <option value=\"PA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Panama </option>\n      <option value=\"PG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Papua New Guinea </option>\n      <option value=\"PY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Paraguay </option>\n      <option value=\"PE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Peru </option>\n      <option value=\"PH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Philippines </option>\n      <option value=\"PN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Pitcairn </option>\n      <option value=\"PL\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PL")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Poland </option>\n      <option value=\"PT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Portugal </option>\n      <option value=\"PR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Puerto Rico </option>\n      <option value=\"QA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "QA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Qatar </option>\n      <option value=\"RE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "RE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Reunion </option>\n      <option value=\"RO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "RO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Romania </option>\n      <option value=\"RU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "RU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Russian Federation </option>\n      <option value=\"RW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "RW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Rwanda </option>\n      <option value=\"KN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Saint Kitts and Nevis </option>\n      <option value=\"LC\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LC")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Saint Lucia </option>\n      <option value=\"VC\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "VC")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Saint Vincent And The Grenadines </option>\n      <option value=\"WS\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "WS")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Samoa </option>\n      <option value=\"SM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > San Marino </option>\n      <option value=\"ST\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ST")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Sao Tome And Principe </option>\n      <option value=\"SA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Saudi Arabia </option>\n      <option value=\"SN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Senegal </option>\n      <option value=\"SC\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SC")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Seychelles </option>\n      <option value=\"SL\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SL")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Sierra Leone </option>\n      <option value=\"SG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Singapore </option>\n      <option value=\"SK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Slovakia </option>\n      <option value=\"SI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Slovenia </option>\n      <option value=\"SB\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SB")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Solomon Islands </option>\n      <option value=\"SO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Somalia </option>\n      <option value=\"ZA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ZA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > South Africa </option>\n      <option value=\"GS\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GS")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > South Georgia And Sth Sandwich Islands </option>\n      <option value=\"KR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "KR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // Only the value string takes part in the match, never the label. ACountry holding a label
        // such as Spain matches nothing here and leaves the placeholder showing.
        WebUtils.printString(out, "  > South Korea (Republic Of Korea) </option>\n      <option value=\"ES\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ES")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Spain </option>\n      <option value=\"LK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "LK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Sri Lanka </option>\n      <option value=\"SH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > St Helena </option>\n      <option value=\"PM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "PM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > St Pierre and Miquelon </option>\n      <option value=\"SU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Sudan </option>\n      <option value=\"SR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Suriname </option>\n      <option value=\"SJ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SJ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Svalbard And Jan Mayen Islands </option>\n      <option value=\"SZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Swaziland </option>\n      <option value=\"SE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Sweden </option>\n      <option value=\"CH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "CH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Switzerland </option>\n      <option value=\"SY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Syrian Arab Republic </option>\n      <option value=\"TW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Taiwan </option>\n      <option value=\"TJ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TJ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Tajikistan </option>\n      <option value=\"TZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Tanzania </option>\n      <option value=\"TH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Thailand </option>\n      <option value=\"TG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Togo </option>\n      <option value=\"TK\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TK")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Tokelau </option>\n      <option value=\"TO\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TO")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Tonga </option>\n      <option value=\"TT\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TT")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Trinidad And Tobago </option>\n      <option value=\"TN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Tunisia </option>\n      <option value=\"TR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Turkey </option>\n      <option value=\"TM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Turkmenistan </option>\n      <option value=\"TC\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TC")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Turks And Caicos Islands </option>\n      <option value=\"TV\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "TV")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Tuvalu </option>\n      <option value=\"UG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "UG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Uganda </option>\n      <option value=\"UA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "UA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Ukraine </option>\n      <option value=\"AE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > United Arab Emirates </option>\n      <option value=\"GB\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "GB")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // The comparison covers the whole string. ACountry=USA matches no option, so nothing is
        // marked and the placeholder shows, while ACountry=US marks only this option.
        WebUtils.printString(out, "  > United Kingdom </option>\n      <option value=\"US\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "US")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > United States </option>\n      <option value=\"UM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "UM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > United States Minor Outlying Islands </option>\n      <option value=\"UY\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "UY")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Uruguay </option>\n      <option value=\"UZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "UZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Uzbekistan </option>\n      <option value=\"VU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "VU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Vanuatu </option>\n      <option value=\"VA\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "VA")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Vatican City State </option>\n      <option value=\"VE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "VE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Venezuela </option>\n      <option value=\"VN\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "VN")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Viet Nam </option>\n      <option value=\"VG\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "VG")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Virgin Islands (British) </option>\n      <option value=\"VI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "VI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Virgin Islands (U.S.) </option>\n      <option value=\"WF\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "WF")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Wallis And Futuna Islands </option>\n      <option value=\"EH\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "EH")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Western Sahara </option>\n      <option value=\"YE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "YE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Yemen </option>\n      <option value=\"ZR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ZR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Zaire </option>\n      <option value=\"ZM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ZM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Zambia </option>\n      <option value=\"ZW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ZW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // After Zimbabwe, the entries no longer continue the alphabetical run. They are written
        // after it, in this fixed order, and the browser lists them in the same order.
        WebUtils.printString(out, "  > Zimbabwe </option>\n      <option value=\"SD\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SD")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Scotland </option>\n      <option value=\"RI\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "RI")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Republic of Ireland </option>\n      <option value=\"NR\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "NR")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Northern Ireland </option>\n      <option value=\"YU\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "YU")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Yugoslavia </option>\n      <option value=\"SV\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "SV")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > El Salvador </option>\n      <option value=\"AF\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "AF")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Afghanistan </option>\n      <option value=\"IM\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IM")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Isle of Man </option>\n      <option value=\"IW\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "IW")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        WebUtils.printString(out, "  > Isle of Wight </option>\n      <option value=\"JE\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "JE")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // G is a one-character value. Because the whole string is compared, it matches only an
        // ACountry of exactly G, never values such as GB or GR that begin with it.
        WebUtils.printString(out, "  > Jersey </option>\n      <option value=\"G\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "G")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // ZZ is the final option. Like every other entry, it can be pre-selected by sending its
        // value as ACountry.
        WebUtils.printString(out, "  > Guernsey </option>\n      <option value=\"ZZ\"   ");
        if (WebUtils.equalsIgnoreCaseSafe(SelCountry, "ZZ")) {
            WebUtils.printString(out, " selected=\" selected\" ");
        }
        // This closes the last option and the select. Nothing else is written, so the body
        // produced here is the select element alone, with no html or body wrapper around it.
        WebUtils.printString(out, "  > Others Not Shown </option>\n</select>\n");
    }

    // Escapes a request value for use inside a double-quoted HTML attribute.
    private static String escapeAttribute(String value) {
        // Null passes through unchanged as null. When a caller concatenates the result into the
        // tag, Java renders it as the four letters null.
        if (value == null) {
            return null;
        }
        // The capacity starts at the input length, which is the size of the output when nothing
        // needs escaping. Each replaced character makes the output longer, and the builder grows
        // as needed.
        StringBuilder sb = new StringBuilder(value.length());
        // The loop walks the value one char at a time. Characters outside the five cases below,
        // including non-ASCII text and both halves of surrogate pairs, are copied in their
        // original order.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Every character is looked at once in a single pass. The ampersand of an entity
                // produced here is never escaped a second time. For example, a&b<c becomes
                // a&amp;b&lt;c, with no doubled &amp;amp;.
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                // The greater-than sign is escaped along with less-than, so the result can also be
                // placed in element text without either bracket being read as markup.
                case '>':
                    sb.append("&gt;");
                    break;
                // Every call site wraps the result in double quotes, so an unescaped double quote
                // would end the attribute. Replacing it with &quot; keeps the character inside the
                // value.
                case '"':
                    sb.append("&quot;");
                    break;
                // The single quote becomes a numeric character reference. The same result
                // therefore also stays inside an attribute delimited by single quotes.
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        // For input with none of the five characters, the returned text equals the input. For
        // example, DE comes back as DE.
        return sb.toString();
    }

    // This returns the same short name the servlet is registered under in its annotation.
    @Override
    public String getServletInfo() {
        return "Country";
    }
}
