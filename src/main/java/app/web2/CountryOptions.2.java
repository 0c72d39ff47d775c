package app.web2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

// Helpers that write HTML form controls for category, class, select, popup picker, currency,
// number, mobile and email inputs.
public class CountryOptions extends HtmlPageBase {

    public static void writeCategoryPicker(StringBuilder s, SessionSettings settings, DbConnector conn, String prepend, String label, String CategoryID, String SubCategoryID, boolean select2) {

        appendString(s, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + label + " " + translate(settings, "Category") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<select class=\"" + (select2 ? "select2" : "") + " form-control\" name=\"CategoryID\" id=\"" + prepend + "CategoryID\"\n"
                + "onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'" + prepend + "SubCategoryID');\"\n" // load subcategory
                + " ><option value=''>" + translate(settings, "Loading") + "...</option>"
                + "</select>"
                + "</div>"
                + "</div>"
                + "<div class=\"form-group\">"
                + "<label class=\"col-sm-4  control-label\" >" + label + " " + translate(settings, "SubCategory") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<select class=\"" + (select2 ? "select2" : "") + " form-control\" name=\"SubCategoryID\" id=\"" + prepend + "SubCategoryID\" ><option value=''>" + translate(settings, "Loading") + "...</option></select>"
                + "</div>"
                + "</div>"
                // category loader
                + "<script> "
                + " pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1" + (CategoryID.isEmpty() ? "" : "&selected=" + encodeQueryValue(CategoryID)) + "','" + prepend + "CategoryID');\n"
                + (!CategoryID.isEmpty() && !SubCategoryID.isEmpty() ? " pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=" + encodeQueryValue(CategoryID) + "&selected=" + encodeQueryValue(SubCategoryID) + "','" + prepend + "SubCategoryID');\n" : "pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1','" + prepend + "SubCategoryID');\n") // reload subcategory
                + "</script>");
    }

    public static void writeCategoryPickerWithValues(StringBuilder s, SessionSettings settings, DbConnector conn, String prepend, String label, int CategoryID, int SubCategoryID, boolean select2) {

        // the option values have the form "CategoryID-SubCategoryID" and are split into the two hidden inputs
        appendString(s, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + label + " " + translate(settings, "Category") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<input type=\"hidden\"  name=\"SubCategoryID\" id=\"" + prepend + "SubCategoryID\" value=\"" + (SubCategoryID != -1 ? SubCategoryID : "") + "\"/>"
                + "<input type=\"hidden\"  name=\"CategoryID\" id=\"" + prepend + "CategoryID\"  value=\"" + (CategoryID != -1 ? CategoryID : "") + "\"/>"
                + "<select class=\"" + (select2 ? "select2" : "") + " form-control\" "
                + "                    onchange=\"this.previousElementSibling.value=this.value.split('-')[0];"
                + "this.previousElementSibling.previousElementSibling.value=this.value.split('-')[1]; \""
                + ">"
                + "<option value='-'>" + translate(settings, "Select") + "</option>");

        writeCategoryOptions(s, settings, conn, CategoryID, SubCategoryID);

        appendString(s, "</select>"
                + "</div>"
                + "</div>");
    }

    public static void writeCategoryOptions(StringBuilder s, SessionSettings settings, DbConnector conn, int catid, int subcatid) {
        appendString(s, "");

        try {
            String sql = ("SELECT " + SqlBuilder.expenseCategorySelect());
            ResultSetWrapper rs = conn.query(sql + " and `expense_category`.`Status`=1 and `expense_subcategory`.`Status`=1");
            while (rs.next()) {

                appendString(s, "<option value=\"" + (rs.getString("CategoryID") + "-" + rs.getString("ID")) + "\" "
                        + (catid == rs.getInt("CategoryID") && subcatid == rs.getInt("ID") ? "selected" : "") + ">" + (rs.getString("Category").equalsIgnoreCase(rs.getString("Name")) ? removeQuotes(rs.getString("Category")) : removeQuotes(rs.getString("Category") + " -- " + rs.getString("Name")))
                        + "</option>");
            }
            rs.refreshRows();
        } catch (Exception e) {

        }
        appendString(s, "");
    }

    public static void writeProductCategory(StringBuilder s, String prepend, SessionSettings settings) {
        writeProductCategoryPicker(s, prepend, settings, false, false);
    }

    public static void writeProductCategoryPicker(StringBuilder s, String prepend, SessionSettings settings, boolean ask, boolean addoptional) {
        if (addoptional) {
            CountryOptions.writePopupPickerControl(s, settings, "prodcategorypicker", "CategoryID", (ask ? "" : ""), settings.getItemCategoryLabel(), false);
        } else {
            CountryOptions.writePopupPicker(s, settings, "prodcategorypicker", "CategoryID", translate(settings, settings.getItemCategoryLabel()));
        }
    }

    public static void writeProductClass(StringBuilder s, String prepend, SessionSettings settings) {
        writeProductClassPicker(s, prepend, settings, false, false);
    }

    public static void writeProductClassPicker(StringBuilder s, String prepend, SessionSettings settings, boolean ask, boolean addoptional) {
        if (addoptional) {
            CountryOptions.writePopupPickerControl(s, settings, "prodclasspicker", "ClassID", (ask ? "" : ""), settings.getItemClassLabel(), false);
        } else {
            CountryOptions.writePopupPicker(s, settings, "prodclasspicker", "ClassID", translate(settings, settings.getItemClassLabel()));
        }
    }

    public static void writeLabeledFormGroupStart(StringBuilder s, SessionSettings settings, String label) {
        writeFormGroupStart(s, settings, label, false);
    }

    public static void writeFormGroupStart(StringBuilder s, SessionSettings settings, String label, boolean required) {
        appendString(s, "<div class=\"form-group iwrapped\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder \">");
    }

    public static void writeFormGroupEnd(StringBuilder s, SessionSettings settings) {
        appendString(s, "</div>"
                + "</div>");
    }

    public static void writeFormGroup(StringBuilder s, SessionSettings settings, String label, String contents) {
        writeFormGroupWithContent(s, settings, label, false, contents);
    }

    public static void writeFormGroupWithContent(StringBuilder s, SessionSettings settings, String label, boolean required, String contents) {
        writeFormGroupStart(s, settings, label, required);
        appendString(s, contents);
        writeFormGroupEnd(s, settings);
    }

    public static void writeSelectFormGroup(StringBuilder s, SessionSettings settings, String name, String value, String label, boolean required, String options, String optignames, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder\">");
        writeSelectWithOptions(s, settings, name, value, required, options, optignames, attrnameandvalue);
        appendString(s, "</div>"
                + "</div>");
    }

    public static void writeSelect(StringBuilder s, SessionSettings settings, String name, String value, boolean required, String options, String... attrnameandvalue) {
        writeSelectWithOptions(s, settings, name, value, required, options, options, new String[0]);
    }

    public static void writeSelectWithOptions(StringBuilder s, SessionSettings settings, String name, String value, boolean required, String options, String optignames, String... attrnameandvalue) {
        appendString(s, "<select class=\"form-control\""
                + (required ? " required=\"required\" " : "")
                + " name=\"" + name + "\" ");

        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }
        appendString(s, " >");

        // the shown option names fall back to the option values
        optignames = optignames == null || optignames.isEmpty() ? options : optignames;
        if (options != null && !options.isEmpty()) {
            String[] arr = options.split(",");
            String[] opt = optignames.split(",");
            boolean foundselected = false;

            String selected;
            String option, optionvalue;
            for (int i = 0; i < arr.length; i++) {
                option = arr[i];
                optionvalue = opt[i];
                selected = "";
                if (option.equalsIgnoreCase(value)) {
                    selected = "selected";
                    foundselected = true;
                }
                appendString(s, "<option value='" + encodeHtmlText(option) + "' " + selected + " >" + encodeHtmlText(optionvalue) + "</option>");
            }

            if (!foundselected && !value.isEmpty()) {
                appendString(s, "<option value='" + encodeHtmlText(value) + "' selected >" + encodeHtmlText(value) + "</option>");
            }
        }

        appendString(s, "</select>");
    }

    public static void writeSelectGroup(StringBuilder s, SessionSettings settings, String name, String value, String label, boolean required, String options, String optignames, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder\">");
        writeDatalistSelect(s, settings, name, value, options, optignames, required, attrnameandvalue);
        appendString(s, "</div>"
                + "</div>");
    }

    public static void writeDatalistSelect(StringBuilder s, SessionSettings settings, String name, String value, String options, String optionseparator, boolean required, String... attrnameandvalue) {
        appendString(s, "<div style=\"position: relative;\"><select style=\"position:absolute;top:0px;right:15px;width:calc(100% - 40px); height:35px;margin:0;padding:0;\""
                + "                    onchange=\"this.nextElementSibling.value=this.options[this.selectedIndex].value; \">"
                + "          <option></option>");

        if (options != null && !options.isEmpty()) {
            for (String option : options.split(optionseparator)) {
                appendString(s, "<option value='" + encodeHtmlText(option) + "'>" + encodeHtmlText(option) + "</option>");
            }
        }

        appendString(s, ("</select><input "
                + "        style=\"position:absolute;top:0px;right:40px;width:calc(100% - 55px);height:35px\" "
                + ((required ? " required=\"required\" " : "") + " name=\"" + name + "\" ")
                + " value=\"" + encodeHtmlText(value) + "\" "));

        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }

        appendString(s, " ></div>");
    }

    public static void writeDatalistFormGroup(StringBuilder s, SessionSettings settings, String name, String value, String options, String label, boolean required, String optionseparator, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder\">");
        writeCurrencyInput(s, settings, name, value, options, required, optionseparator, attrnameandvalue);

        appendString(s, "</div>"
                + "</div>");
    }

    public static void writeNumberFormGroup(StringBuilder s, SessionSettings settings, String name, double value, String currency, String label, boolean required, String prepend, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder\">");

        writeCurrencyInput(s, settings, name, formatDecimal(value), currency, required, prepend, attrnameandvalue);

        appendString(s, "</div>"
                + "</div>");
    }

    public static void writeCurrencyInput(StringBuilder s, SessionSettings settings, String name, String value, String currency, boolean required, String prepend, String... attrnameandvalue) {
        appendString(s, "<div class=\"input-group\">"
                + "                   <span class=\"input-group-addon " + prepend + "tcurrency span_tcurrency\" default='" + encodeHtmlText(currency) + "'>" + encodeHtmlText(currency) + "</span>"
                + "<input" + ((required ? " required=\"required\" " : "") + " class=\"form-control\"" + " name=\"" + name + "\" ") + " value=\"" + encodeHtmlText(value) + "\" " + " type=\"text\""
                + " maxlength='18'"
                + " pattern='[0-9,\\\\,]+(\\.[0-9]{1,2})?'"
                + " title=\"" + translate(settings, "This should be a number with at most 2 decimal places and without minus sign") + "\" ");
        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }
        appendString(s, " ></div>");
    }

    public static void writeDecimalInput(StringBuilder s, SessionSettings settings, String name, String value, String max) {
        writeDecimalInputWithId(s, settings, name, value, max, "", false);
    }

    public static void writeDecimalInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeDecimalInputWithId(s, settings, name, value, max, "", required);
    }

    public static void writeDecimalInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "number", "name", name, "value", value, "id", id, "pattern", "[0-9]+(\\.[0-9]{1,2})?", "min", "0", "step", "0.01", "maxlength", "13", "title", translate(settings, "This should be a number with at most 2 decimal places")});
    }

    public static void writeDecimalInputWithIdAndChange(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, String onchange, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "number", "name", name, "value", value, "id", id, "pattern", "[0-9]+(\\.[0-9]{1,2})?", "min", "0", "step", "0.01", "maxlength", "13", "title", translate(settings, "This should be a number with at most 2 decimal places"), "onchange", onchange});
    }

    public static void writeIntegerInput(StringBuilder s, SessionSettings settings, String name, String value, String max) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, "", -1, false);
    }

    public static void writeIntegerInputMax(StringBuilder s, SessionSettings settings, String name, String value, String max, int maxval) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, "", maxval, false);
    }

    public static void writeIntegerInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, "", -1, required);
    }

    public static void writeIntegerInputMaxRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, int maxval, boolean required) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, "", maxval, required);
    }

    public static void writeIntegerInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, id, -1, required);
    }

    public static void writeIntegerInputWithIdMax(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, int maxval, boolean required) {
        maxval = maxval == -1 ? Integer.MAX_VALUE : maxval;

        writeInput(s, settings, required, max, new String[]{"type", "number", "name", name, "value", value, "id", id, "pattern", "[0-9]+", "min", "0", "max", maxval + "", "step", "1", "maxlength", "10", "title", translate(settings, "This should be a number without decimal places")});
    }

    public static void writeIntegerInputWithIdMaxAndChange(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, String onchange, int maxval, boolean required) {
        maxval = maxval == -1 ? Integer.MAX_VALUE : maxval;

        writeInput(s, settings, required, max, new String[]{"type", "number", "name", name, "value", value, "id", id, "pattern", "[0-9]+", "min", "0", "max", maxval + "", "step", "1", "maxlength", "10", "title", translate(settings, "This should be a number without decimal places"), "onchange", onchange});
    }

    public static void writeMobileInput(StringBuilder s, SessionSettings settings, String name, String value, String max) {
        writeMobileInputWithId(s, settings, name, value, max, "", false);
    }

    public static void writeMobileInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeMobileInputWithId(s, settings, name, value, max, "", required);
    }

    public static void writeMobileInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        if (settings.getSettingInt("MobileNumberLength") > 0) {
            writeInputWithMaxLength(s, settings, required, max, settings.getSettingInt("MobileNumberLength"), new String[]{"type", "text", "name", name, "value", value, "id", id, "pattern", "[0-9,\\-,\\+]{" + (settings.getSettingInt("MobileNumberLength")) + "}", "minlength", settings.getSetting("MobileNumberLength"), "title", translate(settings, "Enter the Mobile Number " + settings.getSetting("MobileNumberLength") + " digits")});
        } else {
            writeInputWithMaxLength(s, settings, required, max, 15, new String[]{"type", "text", "name", name, "value", value, "id", id, "pattern", "[0-9,\\-,\\+]{11,}", "minlength", "11", "title", translate(settings, "Enter the Mobile Number minimum of 11 digits")});
        }
    }

    public static void writeDomainInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeDomainInputWithId(s, settings, name, value, max, "", required);
    }

    public static void writeDomainInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "text", "name", name, "value", value, "id", id, "pattern", "[a-z,A-Z,0-9,\\-,.]{3,}", "title", translate(settings, "Enter a domain name e.g mail.domain.com")});
    }

    public static void writeEmailInput(StringBuilder s, SessionSettings settings, String name, String value, String max) {
        writeInput(s, settings, false, max, new String[]{"type", "email", "name", name, "value", value});

    }

    public static void writeEmailInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "email", "name", name, "value", value});

    }

    public static void writeEmailInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "email", "name", name, "value", value, "id", id});
    }

    public static void writePopupPicker(StringBuilder s, SessionSettings settings, String name, String value, String alt, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, "", alt, true, false, "", attrnameandvalue);
    }

    public static void writeRequiredPopupPicker(StringBuilder s, SessionSettings settings, String name, String value, String alt, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, "", alt, true, true, "", attrnameandvalue);
    }

    public static void writePopupPickerWithLabel(StringBuilder s, SessionSettings settings, String name, String value, String altdata, String extralabel, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, altdata, extralabel, true, false, "", attrnameandvalue);
    }

    public static void writePopupPickerWithDescription(StringBuilder s, SessionSettings settings, String name, String value, String altdata, String description, String defaultvalue, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, altdata, description, true, false, defaultvalue, attrnameandvalue);
    }

    public static void writeRequiredPopupPickerWithDescription(StringBuilder s, SessionSettings settings, String name, String value, String altdata, String description, String defaultvalue, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, altdata, description, true, true, defaultvalue, attrnameandvalue);
    }

    public static void appendPopupPicker(StringBuilder s, SessionSettings settings, String popupclass, String name, String value, String alt, boolean setaltdata, boolean required, String defaultvalue, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (alt.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + alt + ":</label>")
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<div class=\"input-group-btn\"> "
                + "<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().click()\" type=\"button\">"
                + "<i class=\"fa fa-caret-down\"></i>"
                + "</button>"
                + "</div>"
                + "<input "
                + "readonly=\"readonly\" " + (value == null ? "" : " value=\"" + encodeHtmlText(value) + "\" ") + (name == null ? "" : " name=\"" + name + "\" ") + (setaltdata ? " setaltdata=\"1\"" : "")
                + (required ? " required=\"required\"" : "") + " popupclass=\"" + popupclass + "\" " + " class=\"form-control PopupControl\"");

        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }

        appendString(s, " ><div class=\"input-group-btn\"> <button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().val('').parent().next().empty();\" type=\"button\"><i class=\"fa fa-times\"></i></button></div></div>"
                + "                   <div class=\"input-group popuppickerdesc\" default=\"" + defaultvalue + "\" >" + defaultvalue + "</div>"
                + "             </div>"
                + "</div>");
    }

    public static void writePopupPickerInputPlain(StringBuilder s, SessionSettings settings, String popupclass, String name, String value, boolean switchaltdata, boolean asked, String description, String... attrnameandvalue) {
        appendString(s, "<div class=\" \">"
                + "<input readonly=\"readonly\" " + (value == null ? "" : " value=\"" + encodeHtmlText(value) + "\" ") + (name == null ? "" : " name=\"" + name + "\" ") + (switchaltdata ? " setaltdata=\"1\"" : "")
                + (asked ? " required=\"required\"" : "") + " popupclass=\"" + popupclass + "\" " + " class=\"PopupControl\"");

        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }

        appendString(s, " ></div>"
                + "<div class=\" popuppickerdesc\" >" + description + "</div>");
    }

    private static String encodeHtmlText(String v) {
        if (v == null) {
            return "";
        }
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String encodeQueryValue(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

}
