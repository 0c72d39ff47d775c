package app.web2;

import app.session.SessionSettings;
import jakarta.servlet.http.HttpServletRequest;

public class CountryOptions extends WebUtils {

    public static void appendPopupPicker(StringBuilder sb, SessionSettings settings, String multilemenu, String name, String value, String label, boolean required, String... attr) {
        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>").append("<div class=\"col-sm-8  contol-holder\">").append("                   <div class=\"input-group\">")
                .append("<div class=\"input-group-btn\"> ").append("<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().next().click()\" type=\"button\">").append("<i class=\"fa fa-caret-down\"></i>")
                .append("</button>").append("</div>").append("<input type=\"text\" class='hidden-accessible' ").append(value != null ? " value=\"" + value + "\" " : "").append(name != null ? " name=\"" + name + "\" " : "")
                .append(required ? " required=\"required\" " : "").toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, new StringBuilder().append(" ><span class='form-control PopupControl popuppickerplacehlder ' popupclass=\"").append(multilemenu).append("\" ").append(" multiple=\"1\"").toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " >");
        if (value != null && !value.isEmpty()) {
            for (String item : value.split(",")) {
                appendString(sb, "<span class='selecteditem'><span onclick='return multiselectremover(this," + item + ")' class='remover' title='" + translate(settings, "remove") + "' >\u00d7</span>" + item + "</span>");
            }
        }
        appendString(sb, "</span><div class=\"input-group-btn\"> <button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().prev().val('').next().empty();\" type=\"button\"><i class=\"fa fa-times\"></i></button></div></div>             </div></div>");
    }

    public static void appendImageUpload(StringBuilder sb, SessionSettings settings, String name, String value, String label, String scripts, String... attr) {
        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + label + ":</label>").append("<div class=\"col-sm-8 contol-holder\">")
                .append("<div class=\" text-center bordered\">").append("<img ").append(value != null ? "src='" + value + "'" : "").append(" class=\"img-squared ThumbImage\"/>")
                .append("<input accept=\".jpg,.gif,.png\"  type=\"file\" onchange=\"pU.previewImageFile(this,$(this).prev()[0]); ").append(scripts != null ? scripts : "")
                .append(";\"").append(name != null ? " name=\"" + name + "\" " : "")
                .toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " ></div></div></div>");
    }

    public static void appendFileInput(StringBuilder sb, SessionSettings settings, String name, String label) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "type", "file");
    }

    public static void appendFileInputWithId(StringBuilder sb, SessionSettings settings, String name, String label, String id) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "type", "file", "id", id);
    }

    public static void appendRequiredFileInput(StringBuilder sb, SessionSettings settings, String name, String label) {
        appendLabeledTextInput(sb, settings, true, label, "name", name, "type", "file");
    }

    public static void appendHiddenInput(StringBuilder sb, SessionSettings settings, String name, String label) {
        appendTextInput(sb, settings, name, "", label);
    }

    public static void appendTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value);
    }

    public static void appendTextInputMaxLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, false, label, maxLength, "name", name, "value", value);
    }

    public static void appendTextInputWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "id", id);
    }

    public static void appendTextInputWithPlaceholder(StringBuilder sb, SessionSettings settings, String name, String value, String placeholder, String label, String id) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "placeholder", placeholder, "id", id);
    }

    public static void appendTextInputMaxLengthWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, false, label, maxLength, "name", name, "value", value, "id", id);
    }

    public static void appendTextInputWithPlaceholderAndLength(StringBuilder sb, SessionSettings settings, String name, String value, String placeholder, String label, String id, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, false, label, maxLength, "name", name, "value", value, "placeholder", placeholder, "id", id);
    }

    public static void appendRequiredTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
        appendLabeledTextInput(sb, settings, true, label, "name", name, "value", value);
    }

    public static void appendRequiredTextInputMaxLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, true, label, maxLength, "name", name, "value", value);
    }

    public static void appendRequiredTextInputWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
        appendLabeledTextInput(sb, settings, true, label, "name", name, "value", value, "id", id);
    }

    public static void appendRequiredTextInputWithPlaceholder(StringBuilder sb, SessionSettings settings, String name, String value, String placeholder, String label, String id) {
        appendLabeledTextInput(sb, settings, true, label, "name", name, "value", value, "placeholder", placeholder, "id", id);
    }

    public static void appendRequiredTextInputMaxLengthWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, true, label, maxLength, "name", name, "value", value, "id", id);
    }

    public static void appendRequiredTextInputWithPlaceholderAndLength(StringBuilder sb, SessionSettings settings, String name, String value, String placeholder, String label, String id, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, true, label, maxLength, "name", name, "value", value, "placeholder", placeholder, "id", id);
    }

    public static void appendReadOnlyTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "readonly", "readonly");
    }

    public static void appendReadOnlyTextInputWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "id", id, "readonly", "readonly");
    }

    public static void appendLabeledTextInput(StringBuilder sb, SessionSettings settings, boolean required, String label, String... attr) {
        appendLabeledTextInputMaxLength(sb, settings, required, label, 50, attr);
    }

    public static void appendLabeledTextInputMaxLength(StringBuilder sb, SessionSettings settings, boolean required, String label, int maxLength, String... attr) {
        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>").append("<div class=\"col-sm-8 contol-holder \">")
                .append("<input").append(" class=\"form-control\"").append(required ? " required=\"required\" " : "").append(maxLength > 0 ? " maxlength=\"" + maxLength + "\" " : "").toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " ></div></div>");
    }

    public static void appendHiddenField(StringBuilder sb, SessionSettings settings, String name, String value, String... attr) {
        appendString(sb, "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\" ");
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " />");
    }

    public static void appendCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, boolean checked, String label, String onchange, String... attr) {
        appendString(sb, "<div class=\"form-group\"><div class=\"col-xs-2 col-sm-4  contol-holder right\"><input cbig=\"1\" type=\"checkbox\" name=\"" + name + "\" value=\"" + value + "\" "
                + (onchange != null ? "onchange=\"" + onchange + "\" " : "") + "" + (checked ? " checked " : ""));
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " ></div>" + (label.isEmpty() ? "" : "<label class=\"col-xs-10 col-sm-8 control-label2\" >" + label + "</label>") + "</div>");
    }

    public static void appendToggleCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked, String label, String onchange, String... attr) {
        appendString(sb, "<div class=\"form-group\"><div class=\"col-xs-2 col-sm-4 contol-holder right\"><input cbig=\"1\" type=\"checkbox\" onchange=\"if(this.checked) $(this).next().val('" + value + "'); else $(this).next().val('" + defaultValue
                + "'); " + (onchange != null ? onchange : "") + ";\"" + (checked ? " checked " : ""));
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, new StringBuilder().append(" ><input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(checked ? value : defaultValue).append("\"/> \n").append("</div>")
                .append(label.isEmpty() ? "" : "<label class=\"col-xs-10 col-sm-8  control-label2\" >" + label + "</label>").append("</div>").toString());
    }

    public static StringBuilder buildDefaultCheckbox(String name) {
        return buildCheckbox(name, "1", "0", false);
    }

    public static StringBuilder buildCheckbox(String name, String value, String defaultValue, boolean checked) {
        StringBuilder sb = new StringBuilder();

        appendString(sb, "<input cbig=\\'1\\' type=\\'checkbox\\' onchange=\\'if(this.checked) $(this).next().val(" + value + "); else $(this).next().val(" + defaultValue + ");\\'" + (checked ? " checked " : ""));
        appendString(sb, " ><input type=\\'hidden\\' name=\\'" + name + "\\' value=\\'" + (checked ? value : defaultValue) + "\\'/>");
        return sb;

    }

    public static void appendTextArea(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssclass, boolean required, String... attr) {
        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>").append("<div class=\"col-sm-8 contol-holder \">").append("<textarea")
                .append(" class=\"form-control ").append(cssclass != null ? cssclass : "").append("\" ").append(name != null ? " name=\"" + name + "\" " : "").append(required ? " required=\"required\" " : "")
                .toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, new StringBuilder().append(" >").append(value).append("</textarea>").append("</div>").append("</div>").toString());
    }

    public static void appendDateSelect(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required, String... attr) {
        if (equalsIgnoreCaseSafe(value, "-1")) {
            value = "";
        }
        String month = "";
        String day = "";
        try {
            if (!value.isEmpty()) {
                String[] val = splitBy("-", value);
                month = val[1];
                day = val[2];
            }
        } catch (Exception e) {
            // a malformed date leaves both selects without a selection
        }

        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>").append("<div class=\"col-sm-8 contol-holder \">").append("<div class=\"input-group\">")
                .toString());
        appendString(sb, " <input type=\"hidden\" value=\"" + value + "\" " + (name != null ? " name=\"" + name + "\" " : ""));
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\"");
                }
            }
        }
        appendString(sb, new StringBuilder().append(" /><select  ").append(required ? " required=\"required\" " : "")
                .append(" onchange=\"if(this.value=='' || this.nextElementSibling.value=='')this.previousElementSibling.value=''; else this.previousElementSibling.value=this.nextElementSibling.nextElementSibling.value+'-'+this.nextElementSibling.value+'-'+this.value;\"")
                .append(">").append("    <option value='' ").append(day.equalsIgnoreCase("") ? " selected " : "").append("> </option>").append("    <option value='01' ")
                .append(day.equalsIgnoreCase("01") ? " selected " : "").append(">1</option>").append("    <option value='02' ")
                .append(day.equalsIgnoreCase("02") ? " selected " : "").append(">2</option>").append("    <option value='03' ")
                .append(day.equalsIgnoreCase("03") ? " selected " : "").append(">3</option>").append("    <option value='04' ")
                .append(day.equalsIgnoreCase("04") ? " selected " : "").append(">4</option>").append("    <option value='05' ")
                .append(day.equalsIgnoreCase("05") ? " selected " : "").append(">5</option>").append("    <option value='06' ")
                .append(day.equalsIgnoreCase("06") ? " selected " : "").append(">6</option>").append("    <option value='07' ")
                .append(day.equalsIgnoreCase("07") ? " selected " : "").append(">7</option>").append("    <option value='08' ")
                .append(day.equalsIgnoreCase("08") ? " selected " : "").append(">8</option>").append("    <option value='09' ")
                .append(day.equalsIgnoreCase("09") ? " selected " : "").append(">9</option>").append("    <option value='10' ")
                .append(day.equalsIgnoreCase("10") ? " selected " : "").append(">10</option>").append("    <option value='11' ")
                .append(day.equalsIgnoreCase("11") ? " selected " : "").append(">11</option>").append("    <option value='12' ")
                .append(day.equalsIgnoreCase("12") ? " selected " : "").append(">12</option>").append("    <option value='13' ")
                .append(day.equalsIgnoreCase("13") ? " selected " : "").append(">13</option>").append("    <option value='14' ")
                .append(day.equalsIgnoreCase("14") ? " selected " : "").append(">14</option>").append("    <option value='15' ")
                .append(day.equalsIgnoreCase("15") ? " selected " : "").append(">15</option>").append("    <option value='16' ")
                .append(day.equalsIgnoreCase("16") ? " selected " : "").append(">16</option>").append("    <option value='17' ")
                .append(day.equalsIgnoreCase("17") ? " selected " : "").append(">17</option>").append("    <option value='18' ")
                .append(day.equalsIgnoreCase("18") ? " selected " : "").append(">18</option>").append("    <option value='19' ")
                .append(day.equalsIgnoreCase("19") ? " selected " : "").append(">19</option>").append("    <option value='20' ")
                .append(day.equalsIgnoreCase("20") ? " selected " : "").append(">20</option>").append("    <option value='21' ")
                .append(day.equalsIgnoreCase("21") ? " selected " : "").append(">21</option>").append("    <option value='22' ")
                .append(day.equalsIgnoreCase("22") ? " selected " : "").append(">22</option>").append("    <option value='23' ")
                .append(day.equalsIgnoreCase("23") ? " selected " : "").append(">23</option>").append("    <option value='24' ")
                .append(day.equalsIgnoreCase("24") ? " selected " : "").append(">24</option>").append("    <option value='25' ")
                .append(day.equalsIgnoreCase("25") ? " selected " : "").append(">25</option>").append("    <option value='26' ")
                .append(day.equalsIgnoreCase("26") ? " selected " : "").append(">26</option>").append("    <option value='27' ")
                .append(day.equalsIgnoreCase("27") ? " selected " : "").append(">27</option>").append("    <option value='28' ")
                .append(day.equalsIgnoreCase("28") ? " selected " : "").append(">28</option>").append("    <option value='29' ")
                .append(day.equalsIgnoreCase("29") ? " selected " : "").append(">29</option>").append("    <option value='30' ")
                .append(day.equalsIgnoreCase("30") ? " selected " : "").append(">30</option>").append("    <option value='31' ")
                .append(day.equalsIgnoreCase("31") ? " selected " : "").append(">31</option>").append("</select>").append("<select  ")
                .append(required ? " required=\"required\" " : "")
                .append(" onchange=\"if(this.value=='' || this.previousElementSibling.value=='')this.previousElementSibling.previousElementSibling.value=''; else this.previousElementSibling.previousElementSibling.value=this.nextElementSibling.value+'-'+this.value+'-'+this.previousElementSibling.value;\"")
                .append(">").append("    <option value='' ")
                .append(month.equalsIgnoreCase("") ? " selected " : "").append("> </option>")

                .append("    <option value='01' ").append(month.equalsIgnoreCase("01") ? " selected " : "").append(">Jan</option>").append("    <option value='02' ").append(month.equalsIgnoreCase("02") ? " selected " : "")
                .append(">Feb</option>").append("    <option value='03' ").append(month.equalsIgnoreCase("03") ? " selected " : "").append(">Mar</option>").append("    <option value='04' ")
                .append(month.equalsIgnoreCase("04") ? " selected " : "").append(">Apr</option>").append("    <option value='05' ").append(month.equalsIgnoreCase("05") ? " selected " : "").append(">May</option>")
                .append("    <option value='06' ").append(month.equalsIgnoreCase("06") ? " selected " : "").append(">Jun</option>").append("    <option value='07' ").append(month.equalsIgnoreCase("07") ? " selected " : "")
                .append(">Jul</option>").append("    <option value='08' ").append(month.equalsIgnoreCase("08") ? " selected " : "").append(">Aug</option>").append("    <option value='09' ")
                .append(month.equalsIgnoreCase("09") ? " selected " : "").append(">Sep</option>").append("    <option value='10' ").append(month.equalsIgnoreCase("10") ? " selected " : "").append(">Oct</option>")
                .append("    <option value='11' ").append(month.equalsIgnoreCase("11") ? " selected " : "").append(">Nov</option>").append("    <option value='12' ").append(month.equalsIgnoreCase("12") ? " selected " : "")
                .append(">Dec</option>").append("  </select>")
                .append("<input type='text' maxlength='4'  value='2020' style='width:50px;display:none;' onblur=\"if(this.value=='') this.value='2020'; if(this.previousElementSibling.value!='' &&  this.previousElementSibling.previousElementSibling.value!='') this.previousElementSibling.previousElementSibling.previousElementSibling.value=this.value+'-'+this.previousElementSibling.value+'-'+this.previousElementSibling.previousElementSibling.value;\" />")
                .append("<button title='Show year' class=\"btn btn-default \" style='width:20px;height:33px;margin:0;padding:0;' onclick=\"this.previousElementSibling.style.display='inline';this.parentNode.removeChild(this); return false;\" ><i class=\"fa fa-caret-right\"></i></button>").toString());

        appendString(sb, "</div></div></div>");

    }

    public static void appendDefaultDateRange(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {

        appendDateRange(request, sb, settings, "", "");
    }

    public static void appendDateRange(HttpServletRequest request, StringBuilder sb, SessionSettings settings, String startParam, String endParam) {
        String startDate = "";
        String endDate = "";
        String timefactor = "";

        if (startParam.isEmpty()) {
            startParam = "startDate";
        }
        if (endParam.isEmpty()) {
            endParam = "stopDate";
        }
        if (isNotBlank(getRequestValue(request, startParam))) {
            startDate = escapeHtmlAttribute(escapeSqlString(getRequestValue(request, startParam)));
        }
        if (isNotBlank(getRequestValue(request, endParam))) {
            endDate = escapeHtmlAttribute(escapeSqlString(getRequestValue(request, endParam)));
        }
        if (isNotBlank(getRequestValue(request, startParam + "_timefactor"))) {
            timefactor = escapeHtmlAttribute(escapeSqlString(getRequestValue(request, startParam + "_timefactor")));
        }

        appendDateRangeWithTime(sb, settings, translate(settings, "Duration of time"), startParam, startDate, endParam, endDate, timefactor, false, false);
    }

    private static String escapeHtmlAttribute(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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

    public static void appendDurationInput(StringBuilder sb, SessionSettings settings, String startDate, String endDate, String timefactor) {
        appendDurationRange(sb, settings, translate(settings, "Duration of time"), startDate, endDate, timefactor);
    }

    public static void appendDurationRange(StringBuilder sb, SessionSettings settings, String label, String startDate, String endDate, String timefactor) {
        appendDateRangeWithTime(sb, settings, label, "", startDate, "", endDate, timefactor, false, false);
    }

    public static void appendDefaultRange(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
        appendDateRangeFromRequest(request, sb, settings, "", "");
    }

}
