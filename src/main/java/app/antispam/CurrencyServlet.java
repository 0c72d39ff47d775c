/*
 * Renders an HTML select of currencies for embedding in other pages: request parameters can
 * override the field's name, id, disabled flag, onchange handler and error message, and each row
 * of the currency table becomes an option. An onchange value is kept only if it matches
 * HANDLER_PATTERN, and every caller-supplied attribute goes through escapeAttribute before output.
 * The option whose value equals the ACurrency parameter is marked selected.
 */
package app.antispam;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.regex.Pattern;
import lombok.SneakyThrows;

@WebServlet(name = "Currency2", urlPatterns = { "/Currency2", "/Currency2.jsp" })
public class CurrencyServlet extends BaseServlet {

    // One allowed argument in an onchange call: this, this followed by one property (this.value),
    // an optionally negative integer, or a single-quoted string of word characters, spaces, dots
    // and hyphens.
    private static final String HANDLER_ARG = "(?:this(?:\\.\\w+)?|-?\\d+|'[\\w .-]*')";
    // One call: a name made of letters, digits, _, $ and dots, then parentheses holding zero or
    // more HANDLER_ARG values separated by commas, e.g. pU.cur.set(this.value, 'USD', -1).
    private static final String HANDLER_CALL = "[A-Za-z_$][\\w$.]*\\(\\s*(?:" + HANDLER_ARG + "\\s*(?:,\\s*"
            + HANDLER_ARG + "\\s*)*)?\\)";
    // Accepts one or more calls separated by semicolons, with an optional trailing semicolon and
    // surrounding whitespace. For example "a(this);b(2);" matches, while "a(x)" fails because x is
    // not an allowed argument.
    private static final Pattern HANDLER_PATTERN = Pattern
            .compile("\\s*(?:" + HANDLER_CALL + "\\s*;\\s*)*" + HANDLER_CALL + "\\s*;?\\s*");

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector,
            SessionSettings settings) {
        AppHelper.setHtmlContentType(response);
        AppHelper.setCache30Minutes(response);
        String fieldBaseName = AppHelper.getScriptName(request);
        PrintWriter writer = response.getWriter();
        // Unused below; the preselected option comes from the ACurrency parameter.
        String defaultCurrencyId = settings.getCurrency() + "";
        String fieldName = "Currency";
        // Default id is the calling script name plus "CurrencyID"; the ACurrencyID parameter
        // replaces it.
        String fieldId = fieldBaseName + "CurrencyID";
        String disabledAttr = "";
        String onchangeAttr = "";
        String errMsgAttr = "";
        String defaultValue = AppHelper.getParamValue(request, "ACurrency");
        if (AppHelper.hasValue(AppHelper.getParamValue(request, "ACurrencyID")))
            fieldId = AppHelper.getParamValue(request, "ACurrencyID");
        if (AppHelper.hasValue(AppHelper.getParamValue(request, "ACurrencyName")))
            fieldName = AppHelper.getParamValue(request, "ACurrencyName");
        if (AppHelper.hasValue(AppHelper.getParamValue(request, "ACurrencyDisabled")))
            disabledAttr = AppHelper.getParamValue(request, "ACurrencyDisabled");
        if (AppHelper.hasValue(AppHelper.getParamValue(request, "ACurrency_onchange")))
            onchangeAttr = AppHelper.getParamValue(request, "ACurrency_onchange");
        if (AppHelper.hasValue(AppHelper.getParamValue(request, "ACurrency_Errmsg")))
            errMsgAttr = AppHelper.getParamValue(request, "ACurrency_Errmsg");
        // The handler is decoded first so the pattern checks the final text. A value that decodes
        // to null or fails the pattern is cleared, and no onchange attribute is written.
        if (AppHelper.isNotBlank(onchangeAttr)) {
            onchangeAttr = AppHelper.decodeValue(onchangeAttr);
            if (onchangeAttr == null || !HANDLER_PATTERN.matcher(onchangeAttr).matches()) {
                onchangeAttr = "";
            }
        }
        AppHelper.printText(writer, "<select    ");
        // Only a value that equalsText finds equal to "true" disables the select; any other
        // non-blank value is ignored.
        if (AppHelper.isNotBlank(disabledAttr) && AppHelper.equalsText(disabledAttr, "true")) {
            AppHelper.printText(writer, "disabled=\"disabled\"");
        }
        AppHelper.printText(writer, "  name=\"" + escapeAttribute(fieldName) + "\" id=\"" + escapeAttribute(fieldId) + "\" ");
        if (AppHelper.isNotBlank(onchangeAttr)) {
            AppHelper.printText(writer, " onchange=\"" + escapeAttribute(onchangeAttr) + "\" ");
        }
        if (AppHelper.isNotBlank(errMsgAttr)) {
            AppHelper.printText(writer, " class=\"valid\" errmsg=\"" + escapeAttribute(errMsgAttr) + "\" ");
        }
        AppHelper.printText(writer, " style=\"width:100px\"> ");
        AppHelper.printText(writer, "<option togcrate='1' valuesymbol=\"\" value valueword=\"\" value=\"\"");
        // The placeholder option is preselected when ACurrency equals the empty string under
        // equalsText, so no currency row is chosen in that case.
        if (AppHelper.equalsText(defaultValue, "")) {
            AppHelper.printText(writer, " selected ");
        }
        AppHelper.printText(writer, ">" + AppHelper.translate(settings, "Select") + "</option>\n");
        // Every row of the currency table is read. The ToGCRate, HtmlEntity, Name and Word columns
        // are copied into option attributes, and ID becomes the submitted value.
        ResultSetWrapper rs = connector.query("select * from `currency`");
        while (rs.next()) {
            AppHelper.printText(writer, "<option togcrate=\"" + rs.getString("ToGCRate") + "\" valuesymbol=\""
                    + rs.getString("HtmlEntity") + "\"   valuename=\"" + rs.getString("Name") + "\" valueword=\""
                    + rs.getString("Word") + "\" value=\"" + rs.getString("ID") + "\" ");
            // Compared as text, so an ACurrency of "3" selects the row whose ID column reads "3".
            if (AppHelper.equalsText(defaultValue, rs.getString("ID"))) {
                AppHelper.printText(writer, " selected ");
            }
            AppHelper.printText(writer, ">" + rs.getString("Name") + "" + rs.getString("Word") + "</option>\n");
        }
        rs.refreshRows();
        AppHelper.printText(writer, "</select>\n");
    }

    // Escapes the five HTML-special characters so a value stays inside a double-quoted attribute.
    // Null becomes an empty string. Example: a"b&c becomes a&quot;b&amp;c.
    private static String escapeAttribute(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "Currency2";
    }
}
