package app.web2;

import jakarta.servlet.http.HttpServletRequest;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

public class AppHelper extends CountryOptions {

  public static void renderCustomFields(int indexOption, ResultSetWrapper rst, HttpServletRequest request, StringBuilder buffer, SessionSettings sessionSettings, DbConnector db) {
    String table = sessionSettings.getPickerTable();
    renderCustomFieldsForTable(table, indexOption, rst, request, buffer, sessionSettings, db);
  }

  /**
   * Writes one HTML fragment per custom field of table into buffer, in DisplayOrder. indexOption
   * selects the view: 3 = read-only rows from rst, 0 = edit inputs pre-filled from rst, 1 = empty
   * create inputs, 11 = like 1 but only ShowQuickForm fields, 2 = search inputs for ShowSearch
   * fields. Any other value appends nothing. The table name is concatenated into the SQL, so it
   * must be a known table name.
   */
  public static void renderCustomFieldsForTable(String table, int indexOption, ResultSetWrapper rst, HttpServletRequest request, StringBuilder buffer, SessionSettings sessionSettings, DbConnector db) {
    // Each case runs its own query on the field definitions and branches on DataType
    // case-insensitively; a type not matched falls through to a plain text rendering, so new types
    // still show up without a branch.
    switch (indexOption) {
      case 3: {
        String sql = "SELECT * FROM `" + table + "_cust_fields` order by `DisplayOrder` asc";
        int val = 0;
        ResultSetWrapper crst = db.query(sql);
        while (crst.next()) {
          String type = crst.getString("DataType");

          // val alternates between 1 and 0 per row but nothing here reads it.
          if (val == 1) {
            val = 0;
          } else {
            val = 1;
          }

          appendString(buffer, "<tr><td>" + htmlText(crst.getString("FieldLabel")) + ": </td>" + "<td>");

          // The column read from rst is named by the definition's FieldName, so rst must contain
          // every custom field column of the table or the lookup fails.
          String fieldValue = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
          if (type.equalsIgnoreCase("DATE")) {
            appendString(buffer, formatDateValid(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), fieldValue));
          } else if (type.equalsIgnoreCase("TIME")) {
            appendString(buffer, formatTimeTo12h(sessionSettings.timeZoneOffset, fieldValue));
          } else if (type.equalsIgnoreCase("DATETIME")) {
            appendString(buffer, formatDatePatternValue(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), fieldValue));
          } else if (type.equalsIgnoreCase("BOOL")) {
            // BOOL shows a check only for exactly 1; 0, null-as-0 or any other number shows the
            // cross icon.
            if (rst.getInt(crst.getString("FieldName")) == 1) {
              appendString(buffer, "<i class=\"taskicon fa fa-check \" />");
            } else {
              appendString(buffer, "<i class=\"taskicon fa fa-times-circle \" />");
            }
          } else if (type.equalsIgnoreCase("THREESTATES")) {
            // THREESTATES maps 1 to completed, -1 to not yet and every other value, including 0,
            // to in progress.
            if (rst.getInt(crst.getString("FieldName")) == 1) {
              appendString(buffer, "<i class=\"taskicon green fa fa-check \" title=\"Completed\"/>");
            } else if (rst.getInt(crst.getString("FieldName")) == -1) {
              appendString(buffer, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Not Yet\"/>");
            } else {
              appendString(buffer, "<i class=\"taskicon fa fa-gears \" title=\"In Progress\"/>");
            }
          } else if (type.equalsIgnoreCase("PICTURE")) {
            appendString(buffer, "<img  class=\"img-squared DisplayImage\" src=\"res/img/items/" + htmlText(fieldValue) + "\"  alt=\"\"  /> ");

          } else if (type.equalsIgnoreCase("CHECKLIST")) {
            // CHECKLIST stores selected option indexes, not labels, as a comma list. Example:
            // ListValues "Red,Green,Blue" with stored ",0,2," trims to "0,2" and renders "Red
            // ,Blue".
            String[] options = crst.getString("ListValues").split(",");
            String[] values2 = trimChar(fieldValue, ',').split(",");
            String exp2 = "";
            for (int i = 0; i < options.length; i++) {
              // Index i is matched as a string, so stored values must be plain decimal indexes
              // with no spaces.
              if (indexOfObject(i + "", values2)) {
                if (exp2.isEmpty()) {
                  exp2 = options[i];
                } else {
                  exp2 += " ," + options[i];
                }
              }
            }
            appendString(buffer, htmlText(exp2));
          } else {
            appendString(buffer, htmlText(fieldValue));
          }


          appendString(buffer, "</td></tr>");

        }
        break;
      }
      case 0: {
        String sql = "SELECT * FROM `" + table + "_cust_fields`  order by `DisplayOrder` asc";
        int val = 0;
        ResultSetWrapper crst = db.query(sql);
        while (crst.next()) {
          val++;
          String type = crst.getString("DataType");
          if (type.equalsIgnoreCase("DATE")) {
            // Blank stored dates become "-1", which the date helpers receive in place of a real
            // value; create and search views pass "-1" directly for the same empty state.
            String value = rst.getString(crst.getString("FieldName"));
            if (isBlank(value)) {
              value = "-1";
            }
            appendDateField(buffer, sessionSettings, crst.getString("FieldName"), convertDateZoneUtc(sessionSettings.timeZoneOffset, value, ""), "", crst.getString("FieldLabel"));

          } else if (type.equalsIgnoreCase("TIME")) {
            String value = rst.getString(crst.getString("FieldName"));
            if (isBlank(value)) {
              value = "-1";
            }
            appendTimeField(buffer, sessionSettings, crst.getString("FieldName"), formatTimeStr(sessionSettings.timeZoneOffset, value), crst.getString("FieldLabel"), false);

          } else if (type.equalsIgnoreCase("DATETIME")) {
            String value = rst.getString(crst.getString("FieldName"));
            if (isBlank(value)) {
              value = "-1";
            }
            appendDateTimeField(buffer, sessionSettings, crst.getString("FieldName"), parseDateTimeLocal(sessionSettings.timeZoneOffset, value), crst.getString("FieldLabel"), false);
          } else if (type.equalsIgnoreCase("BOOL")) {
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), ""
                    + "<input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\" " + (rst.getInt(crst.getString("FieldName")) == 1 ? "checked" : "") + "/>Yes "
                    + "&nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\" " + (rst.getInt(crst.getString("FieldName")) == 0 ? "checked" : "") + "/>No ");
          } else if (type.equalsIgnoreCase("THREESTATES")) {
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), ""
                    + "<input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" value=\"-1\" " + (rst.getInt(crst.getString("FieldName")) == -1 ? "checked" : "") + "/>NOT-YET"
                    + " &nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\" " + (rst.getInt(crst.getString("FieldName")) == 0 ? "checked" : "") + "/>IN-PROGRESS"
                    + " &nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\" " + (rst.getInt(crst.getString("FieldName")) == 1 ? "checked" : "") + "/>COMPLETED ");
          } else if (type.equalsIgnoreCase("LIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));
            appendString(buffer, "<select class=\"select2 form-control\"  name=\"" + crst.getString("FieldName") + "\" >");
            for (String option : options) {
              option = option.trim();

              // The stored value is compared ignoring case against the trimmed option, so an
              // option with surrounding spaces in ListValues still matches. A null stored value
              // would throw here since it is not passed through nullToEmptyAlt.
              appendString(buffer, "<option value='" + htmlText(option) + "' " + (rst.getString(crst.getString("FieldName")).equalsIgnoreCase(option) ? "selected" : "") + ">" + htmlText(option) + "</option>");

            }
            appendString(buffer, "</select>");
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("CHECKLIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));

            // Unlike the other edit branches this value is not null-guarded; trimChar and isEmpty
            // are called on it directly.
            String value = rst.getString(crst.getString("FieldName"));
            // values2 is split before the empty value is replaced, so an empty field gives no
            // checked boxes while the hidden input starts as ",".
            String[] values2 = trimChar(value, ',').split(",");
            // The hidden input must start with a comma so the client script can append "i," and
            // remove ",i," by replacing it with ",". Example: "," then check 0 and 2 gives
            // ",0,2,"; uncheck 0 gives ",2,".
            if (value.isEmpty()) {
              value = ",";
            }
            appendString(buffer, "<input type=\"hidden\" value=\"" + htmlText(value) + "\" name=\"" + crst.getString("FieldName") + "\" id=\""
                    + crst.getString("FieldName") + "_edit_input\" " + "/>");

            for (int i = 0; i < options.length; i++) {
              // Each checkbox value is "i," so appending builds the same comma-wrapped list that
              // the read-only view parses back.
              appendString(buffer, "<input cbig=\"1\" type=\"checkbox\" value='" + i + ",'" + ((indexOfObject(i + "", values2)) ? "checked" : "") + " onchange=\"if(this.checked) $$('"
                      + crst.getString("FieldName") + "_edit_input').value+=this.value; else $$('" + crst.getString("FieldName") + "_edit_input').value=$$$('" + crst.getString("FieldName")
                      + "_edit_input').replace(','+this.value,','); \"" + " />" + " <label class=\"control-label2\">" + htmlText(options[i]) + "</label><br/>");

            }
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("TEXT")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendTextArea(buffer, sessionSettings, crst.getString("FieldName"), value, translateLabel(sessionSettings, crst.getString("FieldLabel")), null, false, "rows", "2");
          } else if (type.equalsIgnoreCase("INT")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendIntField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("REAL") || type.equalsIgnoreCase("DECIMAL")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendDecimalField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("EMAIL")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendEmailField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("MOBILE")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendMobileField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("PICTURE")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendPickerField(buffer, sessionSettings, "imagepicker", crst.getString("FieldName"), value, crst.getString("FieldLabel"), true, false, "<div class=' text-center bordered'><img src='" + (isNotBlank(value) ? "res/img/items/" + htmlText(value) : "") + "' class='img-squared ThumbImage'/></div>");

          } else {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendTextField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"), crst.getInt("Length"));

          }

        }
        break;
      }
      case 1:
      // 1 and 11 share one body; only the WHERE clause differs.
      case 11: { // 11 is for quick create form with option of only showing relevant fields
        String sql = "SELECT * FROM `" + table + "_cust_fields` ";

        if (indexOption == 11) {
          sql += " where `ShowQuickForm`=1 ";
        }

        sql += " order by `DisplayOrder` asc";

        int val = 0;
        ResultSetWrapper crst = db.query(sql);
        while (crst.next()) {
          val++;
          String type = crst.getString("DataType");
          if (type.equalsIgnoreCase("DATE")) {
            // Create forms start with no date, time or datetime chosen, passed as "-1".
            appendDateField(buffer, sessionSettings, crst.getString("FieldName"), "-1", "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("TIME")) {
            appendTimeField(buffer, sessionSettings, crst.getString("FieldName"), "-1", crst.getString("FieldLabel"), false);
          } else if (type.equalsIgnoreCase("DATETIME")) {
            appendDateTimeField(buffer, sessionSettings, crst.getString("FieldName"), "-1", crst.getString("FieldLabel"), false);
          } else if (type.equalsIgnoreCase("BOOL")) {
            // New BOOL fields default to No and new THREESTATES fields to NOT-YET.
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), ""
                + "<input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" value=\"1\"/>Yes "
                + "&nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>No");
          } else if (type.equalsIgnoreCase("THREESTATES")) {
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), ""
                + "<input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" checked value=\"-1\"/>NOT-YET"
                + " &nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\"/>IN-PROGRESS"
                + " &nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\"/>COMPLETED");
          } else if (type.equalsIgnoreCase("LIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));
            appendString(buffer, "<select   name=\"" + crst.getString("FieldName") + "\" class=\"form-control\">");
            for (String option : options) {
              option = option.trim();

              appendString(buffer, "<option value='" + htmlText(option) + "'>" + htmlText(option) + "</option>");

            }
            appendString(buffer, "</select>");
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("CHECKLIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));

            // The hidden input has no initial value here, so the first checked box yields "i,"
            // without a leading comma; removal replaces ",i," and will not match the first entry.
            appendString(buffer, "<input type=\"hidden\"  name=\"" + crst.getString("FieldName") + "\" id=\"" + crst.getString("FieldName") + "_edit_input\" " + "/>");

            for (int i = 0; i < options.length; i++) {
              appendString(buffer, "<input cbig=\"1\" type=\"checkbox\" value='" + i + ",'" + " onchange=\"if(this.checked) $$('"
                      + crst.getString("FieldName") + "_edit_input').value+=this.value; else $$('" + crst.getString("FieldName") + "_edit_input').value=$$$('" + crst.getString("FieldName")
                      + "_edit_input').replace(','+this.value,','); \"" + " />" + " <label class=\"control-label2\">" + htmlText(options[i]) + "</label><br/>");

            }
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("TEXT")) {
            appendTextArea(buffer, sessionSettings, crst.getString("FieldName"), "", translateLabel(sessionSettings, crst.getString("FieldLabel")), null, false, "rows", "2");
          } else if (type.equalsIgnoreCase("INT")) {
            appendIntField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("REAL") || type.equalsIgnoreCase("DECIMAL")) {
            appendDecimalField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("EMAIL")) {
            appendEmailField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("MOBILE")) {
            appendMobileField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("PICTURE")) {
            appendPickerInput(buffer, sessionSettings, "imagepicker", crst.getString("FieldName"), crst.getString("FieldLabel"));
          } else {
            appendTextField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"), crst.getInt("Length"));

          }

        }
        break;
      }
      case 2: {
        String sql = "SELECT * FROM `" + table + "_cust_fields`  where `ShowSearch`=1 order by `DisplayOrder` asc";

        int val = 0;
        ResultSetWrapper crst = db.query(sql);
        while (crst.next()) {
          String type = crst.getString("DataType");
          val++;
          if (type.equalsIgnoreCase("DATE")) {
            // Date and time fields become a range pair named FieldName plus _startDate/_stopDate
            // or _startTime/_stopTime; DATETIME reuses the date suffixes.
            appendDateRange(buffer, sessionSettings, crst.getString("FieldLabel"), crst.getString("FieldName") + "_startDate", "-1", crst.getString("FieldName") + "_stopDate", "-1", "");

          } else if (type.equalsIgnoreCase("TIME")) {
            appendTimeRange(buffer, sessionSettings, crst.getString("FieldLabel"), crst.getString("FieldName") + "_startTime", "-1", crst.getString("FieldName") + "_stopTime", "-1", false);

          } else if (type.equalsIgnoreCase("DATETIME")) {
            appendDateTimeRange(buffer, sessionSettings, crst.getString("FieldLabel"), crst.getString("FieldName") + "_startDate", "-1", crst.getString("FieldName") + "_stopDate", "-1", false);
          } else if (type.equalsIgnoreCase("BOOL")) {
            // The empty "Any" option lets search submit no filter for the field.
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), "<select class=\"form-control\"  name=\"" + crst.getString("FieldName") + "\">"
                    + "<option value=\"\">Any</option>"
                    + "<option value=\"1\" >Yes</option>"
                    + "<option value=\"0\">No</option>"
                    + "</select>");
          } else if (type.equalsIgnoreCase("THREESTATES")) {
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), "<select class=\"form-control\"  name=\"" + crst.getString("FieldName") + "\" >"
                    + "<option value=''>Any</option>"
                    + "<option value='-1'>NOT-YET</option>"
                    + "<option value='0'>IN-PROGRESS</option>"
                    + "<option value='1'>COMPLETED</option>"
                    + "</select>");
          } else if (type.equalsIgnoreCase("LIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));
            appendString(buffer, "<select class=\"select2 form-control\"  name=\"" + crst.getString("FieldName") + "\" >" + "<option value=''>Any</option>");
            for (String option : options) {
              option = option.trim();
              appendString(buffer, "<option value='" + htmlText(option) + "'>" + htmlText(option) + "</option>");
            }
            appendString(buffer, "</select>");
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("CHECKLIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));
            appendString(buffer, "<select class=\"select2 form-control\"  name=\"" + crst.getString("FieldName") + "\" >" + "<option value=''>Any</option>");
            for (int i = 0; i < options.length; i++) {
              String op = options[i].trim();
              // Search on CHECKLIST submits one option index, matching the index form used in
              // storage.
              appendString(buffer, "<option value='" + i + "'>" + htmlText(op) + "</option>");
            }
            appendString(buffer, "</select>");
            closeFormGroup(buffer, sessionSettings);
          } else {
            // Only the fallback text search is re-filled from the request; other search inputs
            // always start empty.
            appendSearchField(buffer, sessionSettings, crst.getString("FieldName"), isNotNullString(getRequestValue(request, crst.getString("FieldName"))) ? readParameter(request, crst.getString("FieldName")) : "", crst.getString("FieldLabel"));
          }

        }
        break;
      }
    }
  }

  /**
   * Escapes the five HTML-significant characters so values are safe inside element text and both
   * single- and double-quoted attributes. Example: a'b<c becomes a&#39;b&lt;c. Null stays null,
   * which string concatenation would print as "null".
   */
  private static String htmlText(String text) {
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

  /**
   * Uses the session's picker table, like renderCustomFields, and delegates to the table-specific
   * variant.
   */
  public static String buildCustomFieldClause(int indexOption, ResultSetWrapper rst, HttpServletRequest request, StringBuilder buffer, SessionSettings sessionSettings, DbConnector db) {
    String currentTable = sessionSettings.getPickerTable();
    return buildCustomFieldClauseForTable(currentTable, indexOption, rst, request, buffer, sessionSettings, db);
  }
}
