package app.web2;

import app.error.Currency;
import app.session.SessionSettings;

// Writers for date, time, level, department, location, currency and country form fields.
public class CountryOptions extends HtmlPageBase {

  /**
   * Fills in a labelled date-time field. An empty value becomes the current local time, and the
   * value "-1" means the field starts blank.
   */
  public static void addDateTimeField(StringBuilder sb, SessionSettings sessionSettings, String name, String value, String title,
      boolean required) {
    if (title.isEmpty())
      title = translate(sessionSettings, "Date/Time");
    String nowDate = formatDateTimeLocal(sessionSettings.timeZoneOffset);

    // This check must stay before the "-1" check. An empty value becomes now, and only the literal
    // "-1" becomes blank, so callers can ask for either one.
    if (value.isEmpty())
      value = nowDate;

    // none
    if (value.equals("-1"))
      value = "";

    // An empty name falls back to "Date", so the field is always posted under some name.
    if (name.isEmpty())
      name = "Date";

    appendString(sb, "<div class=\"form-group\">"//
        + (title.isEmpty() ? "" : //
            "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title + ":</label>" + "\n")//
        + "<div class=\"col-sm-8 contol-holder \">"//
        + "<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""
        + name  //
        +"\""
        +"  value=\"" + encodeAttributeValue(value)
        +"\" valueb=\"" + encodeAttributeValue(value)
        +"\""
        +"  placeholder=\"YYYY-MM-DD HH:mm\""
        +" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\""
        +" title=\"" + translate(sessionSettings, "Enter a valid date and time e.g. ") + nowDate + "\""
        +" "+(required ? "required=\"required\"" : "") + " />"
        + "</div></div>");
  }

  /*
   * @param String name = "date"
   *
   * @param String value = "2021-12-05T18:15"
   */
  public static void addDateTimeInput(//
      StringBuilder sb, //
      SessionSettings sessionSettings, //
      String name, String value, boolean required) {
    // This keeps the caller's original text for the valueb attribute, because the value itself is
    // rewritten below.
    String valueb = value; // the value as it was passed in

    String nowDate = formatDateTimeLocal(sessionSettings.timeZoneOffset);

    // Empty and "-1" values are left as they are. Only real timestamps are changed into the
    // datetime-local form.
    if (!value.isEmpty() && !value.equals("-1")) {
      // A space separator becomes "T". For example, "2021-12-05 18:15" becomes "2021-12-05T18:15".
      value = value.replace(" ", "T");
      // Values shorter than 19 characters get seconds added. For example, "2021-12-05T18:15" has
      // 16 characters and becomes "2021-12-05T18:15:00", which has 19. A value that already has 19
      // or more characters is not changed.
      if (value.length() < 19) {
        value += ":00";
      }
    }

    appendString(sb, //
        "<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""
            + name //
            + "\""
            + "  value=\"" + encodeAttributeValue(value) //
            + "\" valueb=\"" + encodeAttributeValue(valueb) //
            + "\""
            + "  placeholder=\"YYYY-MM-DD hh:mm\""//
            + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\""//
            + " title=\"" + translate(sessionSettings, "Enter a valid date and time e.g. ") + nowDate + "\""//
            + " " + (required ? "required=\"required\"" : "") + " />");
  }



  /**
   * This renders a required date range where both ends default to the current local time.
   */
  public static void addEmptyDateRange(StringBuilder sb, SessionSettings sessionSettings) {
    appendDateRange(sb, sessionSettings, "", "", "", "", "", true);
  }


  public static void addDateRange(StringBuilder sb, SessionSettings sessionSettings, String startDate, String stopDate) {
    appendDateRange(sb, sessionSettings, "", "", startDate, "", stopDate, true);
  }



  /**
   * This renders a "From" and a "To" datetime-local input in one form group. Each end follows the
   * same rules as a single date field: empty means now and "-1" means blank. Empty names fall back
   * to startDate and stopDate.
   */
  public static void appendDateRange(StringBuilder sb, SessionSettings sessionSettings, String title, String name1,
      String startDate, String name2, String stopDate, boolean required) {
    if (title.isEmpty())
      title = translate(sessionSettings, "Duration of time");

    String nowDate = formatDateTimeLocal(sessionSettings.timeZoneOffset);

    // Defaults are filled in before the "-1" checks. A caller can pass "-1" for an end to leave
    // that end blank instead of setting it to now.
    if (startDate.isEmpty())
      startDate = nowDate;
    if (stopDate.isEmpty())
      stopDate = nowDate;

    // none
    if (startDate.equals("-1"))
      startDate = "";
    if (stopDate.equals("-1"))
      stopDate = "";

    // If both ends are blank, this stays at "No Dates". If both ends equal the current time, it
    // reads "Today". Otherwise it lists both ends.
    String timeSummary = translate(sessionSettings, "No Dates");
    if (!startDate.isEmpty() || !stopDate.isEmpty())
      timeSummary = startDate.equals(nowDate) && stopDate.equals(nowDate) //
          ? translate(sessionSettings, "Today")
          : translate(sessionSettings, "From") + ":<span class='text-info margin'>" + startDate + "</span>"//
              + " " + translate(sessionSettings, "To") + ":<span class='text-info margin'>" + stopDate + "</span>";

    String startDateValue = startDate;
    String stopDateValue = stopDate;
    if (name1.isEmpty())
      name1 = "startDate";
    if (name2.isEmpty())
      name2 = "stopDate";

    appendString(sb,
        "<div class=\"form-group\">"//
            + (title.isEmpty() ? "" : //
                "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title
                    + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"//
            + "<div class=\"input-group\">"//
            + "<div class='col-sm-6 no-margin no-padding' >" + translate(sessionSettings, "From")
            + ":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""
            + name1 //
            + "\""
            + "  value=\"" + encodeAttributeValue(startDateValue) //
            + "\" valueb=\"" + encodeAttributeValue(startDate) + "\" "
            + " placeholder=\"YYYY-MM-DD HH:mm\""//
            + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\""//
            + "  title=\"" + translate(sessionSettings, "Enter a valid date and time e.g. ") + nowDate + "\""//
            + " " + (required ? "required=\"required\"" : "") + " /></div>"
            + "<div class='col-sm-6 no-margin no-padding'>" + translate(sessionSettings, "To")
            + ":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""
            + name2 //
            + "\""
            + " value=\"" + encodeAttributeValue(stopDateValue) //
            + "\" valueb=\"" + encodeAttributeValue(stopDate) + "\""
            + "  placeholder=\"YYYY-MM-DD HH:mm\""//
            + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\""//
            + "  title=\"" + translate(sessionSettings, "Enter a valid date and time e.g. ") + nowDate + "\""//
            + " " + (required ? "required=\"required\"" : "") + " /></div>"
            + "</div>" + "</div>"//
            + "</div>");
  }



  /**
   * Fills in a labelled time input. Empty means the current time pattern, "-1" means blank, and an
   * empty name falls back to "Time".
   */
  public static void addTimeField(StringBuilder sb, SessionSettings sessionSettings, String name, String value, String title,
      boolean required) {
    if (title.isEmpty())
      title = translate(sessionSettings, "Time");

    String nowTime = currentTimePattern(sessionSettings.timeZoneOffset);
    // The defaulting must come before the "-1" check, as it does for dates.
    if (value.isEmpty())
      value = nowTime;

    // none
    if (value.equals("-1"))
      value = "";

    if (name.isEmpty())
      name = "Time";

    appendString(sb, "<div class=\"form-group\">"//
        + (title.isEmpty() ? "" : //
            "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title + ":</label>" + "\n")//
        + "<div class=\"col-sm-8 contol-holder \">"//
        + "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
        + name  //
        +"\""
        + "  value=\"" + encodeAttributeValue(value)
        +"\""
        +"  placeholder=\"hh:mm:ss\" step=1"
        +" pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\""
        +" "+(required ? "required=\"required\"" : "") + " />"
        + "</div></div>");
  }
  
  
  /**
   * @param String name = "Time"
   * @param String value = "12:35"
   */
  public static void addTimeInput(//
      StringBuilder sb, //
      SessionSettings sessionSettings, //
      String name, String value, boolean required) {
    // Writes a bare time input without any wrapper or label. The value is only attribute-encoded
    // and is not defaulted or normalised.
    appendString(sb, "<input type=\"time\" timepicker=\"1\"  name=\""
        + name //
        + "\""
        + "  value=\"" + encodeAttributeValue(value)
        +"\" "
        +"  placeholder=\"hh:mm:ss\" step=1"
        +" pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\" "
        +" "+(required ? "required=\"required\"" : "") + " />");
  }

  /**
   * This renders a time range that is not required. Empty ends default to the current time.
   */
  public static void addTimeRange(StringBuilder sb, SessionSettings sessionSettings, String startDate, String stopDate) {
    appendTimeRange(sb, sessionSettings, "", "", startDate, "", stopDate, false);
  }

  public static void addNamedTimeRange(StringBuilder sb, SessionSettings sessionSettings, String title, String startDate,
      String stopDate) {
    appendTimeRange(sb, sessionSettings, title, "", startDate, "", stopDate, false);
  }

  /**
   * Passing "-1" for both ends leaves both inputs blank instead of setting them to now.
   */
  public static void addEmptyTimeRange(StringBuilder sb, SessionSettings sessionSettings) {
    appendTimeRange(sb, sessionSettings, "", "", "-1", "", "-1", false);
  }



  /**
   * Works like appendDateRange but uses time inputs. Empty names fall back to startTime and
   * stopTime.
   */
  public static void appendTimeRange(StringBuilder sb, SessionSettings sessionSettings, String title, String name1,
      String startTime, String name2, String stopTime, boolean required) {
    if (title.isEmpty())
      title = translate(sessionSettings, "Duration of time");

    String nowTime = currentTimePattern(sessionSettings.timeZoneOffset);
    // Empty ends become now first, then "-1" ends become blank. Swapping these two steps would
    // change what "-1" means.
    if (startTime.isEmpty())
      startTime = nowTime;
    if (stopTime.isEmpty())
      stopTime = nowTime;

    // none
    if (startTime.equals("-1"))
      startTime = "";
    if (stopTime.equals("-1"))
      stopTime = "";

    if (name1.isEmpty())
      name1 = "startTime";
    if (name2.isEmpty())
      name2 = "stopTime";
    appendString(sb, //
        "<div class=\"form-group\">"//
            + (title.isEmpty() ? "" : //
                "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title
                    + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"//
            + "<div class=\"input-group\">"
            + "<div class='col-sm-6 no-margin no-padding' >" + translate(sessionSettings, "From")
            + ":<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
            + name1 //
            + "\""
            + "  value=\"" + encodeAttributeValue(startTime)
            + "\""
            + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\""
            + "  title=\"" + translate(sessionSettings, "Enter a valid time e.g. ") + nowTime + "\" "
            + (required ? "required=\"required\"" : "") + " /></div>"//
            + "<div class='col-sm-6 no-margin no-padding'>" + translate(sessionSettings, "To")
            + ":<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
            + name2 //
            + "\" value=\"" + encodeAttributeValue(stopTime)
            + "\""
            + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"" //
            + "  title=\"" + translate(sessionSettings, "Enter a valid time e.g. ") + nowTime + "\" "
            + (required ? "required=\"required\"" : "") + " /></div>" //
            + "</div>"
            + "</div>"
            + "</div>");
  }

  /* LEVEL */
  public static void addEmptyTimeField(StringBuilder sb, SessionSettings sessionSettings) {
    addLevelSelect(sb, sessionSettings, "", null);
  }

  /**
   * Level options use 1-based position values. The entry at index 0 is posted as "1". The "Any"
   * option has an empty value and is pre-selected when selected is blank.
   */
  public static void addLevelSelect(StringBuilder sb, SessionSettings sessionSettings, String selected, String onChangeMethod) {
    String sel = "";
    if (isBlank(selected))
      sel = " selected";
    appendString(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">"
        + translate(sessionSettings, "Level") + ":</label>" + "<div class=\"col-sm-8 contol-holder \">"
        + "<select class=\"form-control\" name=\"Level\" "//
        + (isNotBlank(onChangeMethod) ? " onchange=\"" + onChangeMethod + "\" " : "") + ">"//
        + "<option value=\"\" " + sel + ">" + translate(sessionSettings, "Any") + "</option>");

    // selected is compared with equals, so it must not be null when termNames has entries. Null is
    // only handled by the isBlank check above.
    String selectThis = "";
    if (sessionSettings.termNames != null)
      for (int i = 0; i < sessionSettings.termNames.size(); i++) {
        // Builds the option number as a string. For example, i = 2 gives "3", which must match
        // selected exactly, so "03" would not select it.
        selectThis = (selected.equals(i + 1 + "")) ? " selected" : "";
        appendString(sb,
            "<option value=\"" + (i + 1) + "\" " + selectThis + ">" + sessionSettings.termNames.get(i) + "</option>");
      }
    appendString(sb, "</select></div></div>");
  }

  /* Class - DEPARTMENT */
  public static void addEmptyDeptSelect(StringBuilder sb, SessionSettings sessionSettings) {
    addDeptSelect(sb, sessionSettings, "", null);
  }

  /**
   * Same layout as the level select, but it lists classNames under DeptID. The label comes from
   * the session's department label.
   */
  public static void addDeptSelect(StringBuilder sb, SessionSettings sessionSettings, String selected, String onChangeMethod) {
    String sel = "";
    if (isBlank(selected))
      sel = " selected";
    appendString(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">"
        + translate(sessionSettings, sessionSettings.getDepartmentLabel()) + ":</label>" + "<div class=\"col-sm-8 contol-holder \">"
        + "<select class=\"form-control\" name=\"DeptID\" "//
        + (isNotBlank(onChangeMethod) ? " onchange=\"" + onChangeMethod + "\" " : "") + ">"//
        + "<option value=\"\" " + sel + ">" + translate(sessionSettings, "Any") + "</option>");

    String selectThis = "";
    if (sessionSettings.classNames != null)
      for (int i = 0; i < sessionSettings.classNames.size(); i++) {
        // A 1-based string match, as in the level select. selected must be non-null when there are
        // entries.
        selectThis = (selected.equals(i + 1 + "")) ? " selected" : "";
        appendString(sb,
            "<option value=\"" + (i + 1) + "\" " + selectThis + ">" + sessionSettings.classNames.get(i) + "</option>");
      }
    appendString(sb, "</select></div></div>");
  }

  /* LOCATION */
  public static void addEmptyLocationSelect(StringBuilder sb, SessionSettings sessionSettings) {
    addLocationSelectFull(sb, sessionSettings, "", null, "");
  }

  public static void addLocationField(StringBuilder sb, SessionSettings sessionSettings, boolean multiple) {
    addLocationSelector(sb, sessionSettings, "", null, "", "", multiple);
  }

  public static void addLocationOnChange(StringBuilder sb, SessionSettings sessionSettings, String multi) {
    addLocationSelectFull(sb, sessionSettings, "", multi, "");
  }
  
  public static void addLocationForId(StringBuilder sb, SessionSettings sessionSettings, String id) {
    addLocationSelectFull(sb, sessionSettings, id, null, "");
  }

  public static void addLocationSelectOptional(StringBuilder sb, SessionSettings sessionSettings, String selected,
      boolean optional) {
    addLocationSelector(sb, sessionSettings, selected, null, "", "", optional);
  }

  public static void addLocationSelectWithHandler(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String multi) {
    addLocationSelectFull(sb, sessionSettings, selected, multi, "");
  }

  public static void addLocationSelectFull(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String multi, String onChangeMethod) {
    addLocationSelector(sb, sessionSettings, selected, multi, onChangeMethod, "", false);
  }

  public static void addLocationFieldFull(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String multi, String onChangeMethod, String requiredId) {
    addLocationSelector(sb, sessionSettings, selected, multi, onChangeMethod, requiredId, false);
  }

  /**
   * All location helpers end up here with the field name LocationID. The label is the session's
   * office-location label, translated.
   */
  public static void addLocationSelector(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String multi, String onChangeMethod, String requiredId, boolean optional) {
    String id = "LocationID";
    String requiredTitle = translate(sessionSettings, sessionSettings.getOfficeLocationLabel());
    addLocationSelectorCore(sb, sessionSettings, id, requiredTitle, selected, multi, onChangeMethod, requiredId, optional);
  }

  /* LOCATIONS */
  public static void addLocationSelectorCore(StringBuilder sb, SessionSettings sessionSettings, String id, String requiredTitle,
      String selected, String multi, String onChangeMethod, String requiredId, boolean optional) {
    // A null multi falls back to "35". That value is then checked with isAccessAllowedCsv like any
    // other.
    if (multi == null)
      multi = "35"; // change office location default

    // if multi-location allowed and is allowed to changed locations
    if (sessionSettings.getMultiOfficeLocation() == 1
        && (multi.equals("-1") || isNotBlank(multi) && sessionSettings.isAccessAllowedCsv(multi))) {
      String none = "";
      if (isBlank(selected))
        none = " selected";
      appendString(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + requiredTitle
          + "  :</label>" + "<div class=\"col-sm-8 contol-holder\">"//
          + "<select class=\"form-control LocationID\" name=\"" + id + "\"  "
          + (isNotBlank(requiredId) ? " id=\"" + requiredId + "\" " : "")
          + (isNotBlank(onChangeMethod) ? " onchange=\"" + onChangeMethod + "\" " : "") //
          + (optional ? " multiple " : "") + ">"//
          + (optional ? "" : "<option value=\"\" " + none + ">" + translate(sessionSettings, "All/Global") + "</option>"));

      String sel = "";
      if (sessionSettings.terms != null)
        for (int i = 0; i < sessionSettings.terms.size(); i++) {
          // Only enabled locations are listed. A null allowedLocationIds means no limit, and
          // otherwise the 1-based id must be in that list.
          if (sessionSettings.terms.get(i).isEnabled()
              && (sessionSettings.allowedLocationIds == null || IdListUtils.containsId(i + 1, sessionSettings.allowedLocationIds))) {
            // A 1-based string match against selected. selected must be non-null here if any
            // option is listed.
            sel = (selected.equals(i + 1 + "")) ? " selected" : "";
            appendString(sb,
                "<option value=\"" + (i + 1) + "\" " + sel + ">" + sessionSettings.terms.get(i) + "</option>");
          }
        }
      appendString(sb, "</select></div></div>");
      // Return here so the hidden-input fallback below is not written as well.
      return;
    }

    // With no choice made, the hidden field carries the session's own location id.
    if (isBlank(selected))
      selected = sessionSettings.getLocationId() + "";
    appendString(sb, "<input class=\"LocationID\"  name=\"" + id + "\" type=\"hidden\" value=\"" + encodeAttributeValue(selected) + "\" />");
  }

  /**
   * Uses the same rules as addLocationSelectorCore but writes only the bare select or hidden
   * input, with no form-group wrapper, label, or multiple option. The name is always LocationID.
   */
  public static void addLocationDropdown(StringBuilder sb, SessionSettings sessionSettings, String selected, String multi,
      String onChangeMethod, String requiredId) {
    if (multi == null)
      multi = "35"; // change office location default

    // if multi-location allowed and is allowed to changed locations
    if (sessionSettings.getMultiOfficeLocation() == 1
        && (multi.equals("-1") || isNotBlank(multi) && sessionSettings.isAccessAllowedCsv(multi))) {
      String none = "";
      if (isBlank(selected))
        none = " selected";
      appendString(sb,
          "<select class=\"form-control LocationID\" name=\"LocationID" + "\"  "
              + (isNotBlank(requiredId) ? " id=\"" + requiredId + "\" " : "")
              + (isNotBlank(onChangeMethod) ? " onchange=\"" + onChangeMethod + "\" " : "") + ">"//
              + "<option value=\"\" " + none + ">" + translate(sessionSettings, "All/Global") + "</option>");

      String sel = "";
      if (sessionSettings.terms != null)
        for (int i = 0; i < sessionSettings.terms.size(); i++) {
          if (sessionSettings.terms.get(i).isEnabled()
              && (sessionSettings.allowedLocationIds == null || IdListUtils.containsId(i + 1, sessionSettings.allowedLocationIds))) {
            sel = (selected.equals(i + 1 + "")) ? " selected" : "";
            appendString(sb,
                "<option value=\"" + (i + 1) + "\" " + sel + ">" + sessionSettings.terms.get(i) + "</option>");
          }
        }
      appendString(sb, "</select>");
      return;
    }

    if (isBlank(selected))
      selected = sessionSettings.getLocationId() + "";
    appendString(sb, "<input class=\"LocationID\"  name=\"LocationID\" type=\"hidden\" value=\"" + encodeAttributeValue(selected) + "\" />");
  }

  /**
   * Always shows a select, whatever the multi-location setting or access, and always includes an
   * "All/Global" option. Here multi is used as the onchange handler.
   */
  public static void addRequiredLocationSelect(StringBuilder sb, SessionSettings sessionSettings, String id,
      String selected, String requiredTitle, boolean required, String multi) {
    // Always empty, so the "All/Global" option is never marked selected explicitly.
    String none = "";
    appendString(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">"
        + (required ? "<span class='red'>* </span>" : "") + requiredTitle + ":</label>"//
        + "<div class=\"col-sm-8 contol-holder\">"//
        + "<select class=\"form-control LocationID\" name=\"" + id + "\"  "
        + (required ? " required=\"required\" " : "")
        + (isNotBlank(multi) ? " onchange=\"" + multi + "\" " : "") + ">"//
        + "<option value=\"\" " + none + ">" + translate(sessionSettings, "All/Global") + "</option>");

    String sel = "";
    if (sessionSettings.terms != null)
      for (int i = 0; i < sessionSettings.terms.size(); i++) {
        if (sessionSettings.terms.get(i).isEnabled()
            && (sessionSettings.allowedLocationIds == null || IdListUtils.containsId(i + 1, sessionSettings.allowedLocationIds))) {
          // A 1-based match as above. selected must be non-null when any enabled, allowed location
          // is listed.
          sel = (selected.equals(i + 1 + "")) ? " selected" : "";
          appendString(sb,
              "<option value=\"" + (i + 1) + "\" " + sel + ">" + sessionSettings.terms.get(i) + "</option>");
        }
      }
    appendString(sb, "</select></div></div>");
  }

  /* CURRENCY, CURRENCYID */
  public static void addCurrencySelectRequired(StringBuilder sb, SessionSettings sessionSettings) {
    addCurrencySelectCore(sb, sessionSettings, "", "", true, translate(sessionSettings, "Currency"), null, null);
  }

  public static void addCurrencySelectRequiredValue(StringBuilder sb, SessionSettings sessionSettings, String currencyId) {
    addCurrencySelectCore(sb, sessionSettings, "", currencyId, true, translate(sessionSettings, "Currency"), null, null);
  }

  public static void addCurrencySelectValue(StringBuilder sb, SessionSettings sessionSettings, String currencyId) {
    addCurrencySelectCore(sb, sessionSettings, "", currencyId, false, translate(sessionSettings, "Currency"), null, null);
  }

  /**
   * Writes a currency select. located becomes onchange and header becomes the id, each only when
   * not blank. A blank currencyId leaves currencyId_i at -1, which means nothing is chosen.
   */
  public static void addCurrencySelectCore(//
      StringBuilder sb, SessionSettings sessionSettings, //
      String name, String currencyId, boolean required, String title, String located,
      String header) {
    int currencyId_i = -1;
    if (isNotBlank(currencyId))
      currencyId_i = parseIntStripped(currencyId);
    if (name.isEmpty())
      name = "Currency";

    appendString(sb, "<div class=\"form-group\">" + (title.isEmpty() ? "" : //
        "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title + ":</label>")
        + "<div class=\"col-sm-8 contol-holder \">"//
        + "<select class=\"form-control\" name=\"" + name + "\" "
        + (isNotBlank(header) ? " id=\"" + header + "\" " : "")
        + (isNotBlank(located) ? " onchange=\"" + located + "\" " : "")
        + (required ? " required=\"required\" " : "") + ">");

    // The full list is only offered in multi-currency mode when a currency list exists. Otherwise
    // there is one fixed option for the session currency.
    if (sessionSettings.isMultiCurrency() && sessionSettings.currencies != null) {
      // The leading "All/Any" option has an empty value and togcrate 1. It is pre-selected only
      // when no currency id was given.
      appendString(sb, "<option "//
          + "togcrate='1'"//
          + " valuesymbol=\"" + ""
          + "\" "//
          + " valuename=\"" + "" + "\""//
          + " valueword=\"" + "" + "\""//
          + " value=\""
          + "" + "\" "
          + (currencyId_i == -1 ? " selected " : "") + ">" + translate(sessionSettings, "All/Any") + "</option>");
      boolean isSelected = false;
      for (Currency c : sessionSettings.currencies) {
        // At most one option matches, as long as the ids in the currency list are distinct.
        isSelected = (currencyId_i == c.getId());
        appendString(sb, "<option "//
            + "togcrate=\"" + c.getRate()
            + "\""//
            + " valuesymbol=\"" + c.getSymbol()
            + "\"  "//
            + " valuename=\"" + c.getName() + "\""//
            + " valueword=\"" + c.getWord() + "\""//
            + " value=\"" + c.getId() + "\" "//
            + (isSelected ? " selected " : "") + ">" //
            + c.getName() + " " + c.getWord()
            + "</option>");
      }
    } else
      appendString(sb, "<option "//
          + "togcrate='1'"//
          + " valuesymbol=\"" + sessionSettings.getCurrencyHtmlEntity()
          + "\" "//
          + " valuename=\"" + sessionSettings.getCurrencyName() + "\" valueword=\""//
          + sessionSettings.getCurrencyWord() + "\"  value=\"" + sessionSettings.getCurrency() + "\" >"//
          + sessionSettings.getCurrencyName() + " " + sessionSettings.getCurrencyWord() + "</option>");
    appendString(sb, "</select></div></div>");
  }

  /* COUNTRY, COUNTRYID */
  public static void addCountrySelect(StringBuilder sb, SessionSettings sessionSettings) {
    addCountrySelectCore(sb, sessionSettings, "", "", false, translate(sessionSettings, "Country"), null);
  }

  public static void addCountrySelectValue(StringBuilder sb, SessionSettings sessionSettings, String selected) {
    addCountrySelectCore(sb, sessionSettings, "", selected, false, translate(sessionSettings, "Country"), null);
  }

  public static void addCountrySelectLabeled(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String title) {
    addCountrySelectCore(sb, sessionSettings, "", selected, false, title, null);
  }

  public static void addCountrySelectNamed(StringBuilder sb, SessionSettings sessionSettings, String id, String selected,
      String title) {
    addCountrySelectCore(sb, sessionSettings, id, selected, false, title, null);
  }

  /**
   * Here id is the field name and defaults to "Country". id1 is the selected value, and blank id1
   * pre-selects "Any". requiredTitle is used as the onchange handler.
   */
  public static void addCountrySelectCore(//
      StringBuilder sb, SessionSettings sessionSettings, String id, String id1, boolean required, String title,
      String requiredTitle) {
    String none = "";
    if (isBlank(id1))
      none = " selected";
    if (id.isEmpty())
      id = "Country";

    appendString(sb, "<div class=\"form-group\">" + (title.isEmpty() ? "" : //
        "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title + ":</label>") +
        "<div class=\"col-sm-8 contol-holder \">"
        + "<select class=\"form-control select2\" name=\"" + id + "\" "
        + (isNotBlank(requiredTitle) ? " onchange=\"" + requiredTitle + "\" " : "")
        + (required ? " required=\"required\" " : "") + ">");//

    // The country options come from countryOptions, which is given the selected value.
    appendString(sb, "<option value=\"\" " + none + ">" + translate(sessionSettings, "Any") + "</option>"
        + countryOptions(id1));
    appendString(sb, "</select></div></div>");
  }

  /**
   * Escapes the five characters that are special in HTML attributes or text. For example, a"b<c
   * becomes a&quot;b&lt;c. Null input returns null, not an empty string.
   */
  private static String encodeAttributeValue(String s) {
    if (s == null)
      return null;
    // The initial capacity is only a size hint. The result grows when characters are expanded into
    // entities.
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        // Ampersand is one case in a single-pass switch. Each character is replaced once, so
        // entities produced by other cases are never escaped again.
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


}
