/*
 * Edits an existing salary level. With no rpMode or an unknown one, it loads the `level` row named
 * by the ID parameter into a form. With rpMode 4 or 5, it updates that row from the posted form.
 * The form posts rpMode 5 and sends the level's ID back as the read-only LID field. Payroll item
 * IDs and their amounts are kept as two comma-separated lists whose positions match, and the form
 * pre-checks items and fills in amounts by pairing those positions. An optional UpdateStaff flag
 * copies the new salaries to the `staff` rows whose Level equals this ID.
 */
package app.admin;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

//-----------------------------------------filename:Admin_LevelEdit
@WebServlet(name = "Admin_LevelEdit", urlPatterns = {"/Admin_LevelEdit", "/Admin_LevelEdit.jsp"})
public class LevelEditServlet extends BaseServlet {

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
    // Both checks run before any parameter is read or any query is made.
    AppHelper.checkSession(request, response, session, db);
    AppHelper.checkModuleAccess(request, session, db, "29", true); // this function requires that session user has access to view the module with ID
    //----------------------------Get Parameters from the request object passed in
    String qs = AppHelper.getScriptName(request);//the name of the script
    String errorMessage = "";
    StringBuilder sBuffer = new StringBuilder();// use this to append to the page
    //- end preset Parameters
    int rpMode = AppHelper.getIntParam(request, "rpMode");
    // Modes 1 to 3 append nothing, so writeOutput receives an empty sBuffer for them.
    switch (rpMode) {
      case 1: {
        //list Level
        break;
      }
      case 2: {
//XML Level 
        break;
      }
      case 3: {
//JSON Level 
        break;
      }
      // No break here, so rpMode 4 runs the same update as rpMode 5.
      case 4: {
//create case Level 
      }
      case 5: {
        try {
          // The never-taken throw gives the try block a SQLException source, so the SQLException
          // handler below can be declared whatever the called methods declare.
          if (false) throw new SQLException();
          AppHelper.loadSettings(request, db, session);
          // LID comes from the read-only field the edit form fills with the level's ID, and it
          // selects the row in the update's where clause.
          String N_LID = AppHelper.getAttrString(request, "LID");
          String N_Description = AppHelper.getAttrString(request, "Description");
          String N_Grade = AppHelper.getAttrString(request, "Grade");
          double N_GrossAnnualSalary = AppHelper.getDoubleParam(request, "GrossAnnualSalary");

          double N_BasicSalary = AppHelper.getDoubleParam(request, "BasicSalary");
          String N_PayrollItems = "";
          // Checked boxes submit their item IDs; a null or empty array leaves both stored lists
          // empty, which clears the level's payroll items.
          String[] N_PayrollItems_array = AppHelper.getParamValues(request, "PayrollItems[]");
          if (N_PayrollItems_array != null && N_PayrollItems_array.length > 0) {
            N_PayrollItems = AppHelper.joinArray(",", N_PayrollItems_array);
          }
          String N_PayrollValues = "";
          if (N_PayrollItems_array != null && N_PayrollItems_array.length > 0) {
            double N_PayrollValues_int;
            // Reads each selected item's "<ID>_V" amount in ID order. For example, items 3 and 5
            // with 3_V=10 and 5_V=2.5 give "3,5" and "10.0,2.5".
            for (String N_PayrollValues_item : N_PayrollItems_array) {
              N_PayrollValues_int = AppHelper.getDoubleParam(request, N_PayrollValues_item + "_V");
              if (N_PayrollValues.isEmpty()) {
                N_PayrollValues = (N_PayrollValues_int + "");
              } else {
                N_PayrollValues += "," + N_PayrollValues_int;
              }
            }
          }//for

          String N_UpdateStaff = AppHelper.getAttrString(request, "UpdateStaff");
//action code
          if (AppHelper.isBlank(N_UpdateStaff)) {
            N_UpdateStaff = "0";
          }
          // A blank description stops the save before any update; the message ends up in the
          // footer buffer through the generic catch.
          if (AppHelper.isBlank(N_Description)) {
            throw new ConnectionException("Description  not provided");
          }
          // rowsaffected counts the level rows changed and gates the staff update below.
          int rowsaffected = db.executeUpdate("update  `level` set  `Description`='" + N_Description + "'"
              + ",`Grade`='" + N_Grade + "'"
              + ",`GrossAnnualSalary`='" + N_GrossAnnualSalary + "'"
              + ",`BasicSalary`='" + N_BasicSalary + "'"
              + ",`PayrollItems`='" + AppHelper.escapeSqlString(N_PayrollItems) + "'"
              + ",`PayrollValues`='" + N_PayrollValues + "'"
              + " where `ID`='" + N_LID + "'");

          // Staff salaries are overwritten only when the flag is "1" and the level update touched
          // a row, so an LID that matches no level never reaches the staff table.
          if (AppHelper.equalsIgnoreCaseSafe(N_UpdateStaff, "1") && rowsaffected > 0) {
            db.executeUpdate("update `staff` set `GrossAnnualSalary`='" + N_GrossAnnualSalary + "',`BasicSalary`='" + N_BasicSalary + "'"
                + " where `Level`='" + N_LID + "'");
          }
          AppHelper.recordFormSubmission(request, db, session);
          AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Updated") + " " + AppHelper.translateText(session, "Level") + " " + AppHelper.translateText(session, "with") + " " + "ID:" + N_LID);
          session.setHeaderBuffer("Level with ID: '" + N_LID + "'  Updated");
        } catch (SQLException e) {
          // SQL failures are logged together with the last query run and this servlet's name.
          AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
        } catch (Exception e) {
          session.setFooterBuffer(e.getMessage());
        }

        // Runs whether the update succeeded or failed, so every post gets a reply appended to
        // sBuffer.
        AppHelper.appendReply(sBuffer, session, null);
        break;
      }
      default: {
        // ID of the level to edit, as sent with the request that opens the form.
        String ID = AppHelper.getParamValue(request, "ID");
// get the Level details
        ResultSetWrapper Level;
        Level = db.query("SELECT * FROM `level` where `ID`='" + AppHelper.escapeSqlString(ID) + "'");
        // Only the first matching row is read, and every field below takes its value from it.
        Level.next();
//Show General form
        AppHelper.dataEntryFormOpen(sBuffer, session, qs, new String[]{"rpMode", "5"});
        // The field is read-only, so the level's ID goes back unchanged as LID on submit.
        AppHelper.appendReadOnlyTextInput(sBuffer, session, "LID", Level.getString("ID"), "Level ID");
        AppHelper.appendRequiredTextInputMaxLength(sBuffer, session, "Description", Level.getString("Description"), AppHelper.translate(session, "Description"), 50);
        AppHelper.appendTextInputMaxLength(sBuffer, session, "Grade", Level.getString("Grade"), AppHelper.translate(session, "Grade"), 10);
        AppHelper.writeDatalistFormGroup(sBuffer, session, "GrossAnnualSalary", Level.getString("GrossAnnualSalary"), session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Gross Annual Salary"), false, qs, new String[0]);
        AppHelper.writeDatalistFormGroup(sBuffer, session, "BasicSalary", Level.getString("BasicSalary"), session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Basic Periodic Salary"), false, qs, new String[0]);
        // The toggle is given "1" and "0" as its two values; the save path treats only "1" as a
        // request to update staff.
        AppHelper.appendToggleCheckbox(sBuffer, session, "UpdateStaff", "1", "0", true, AppHelper.translate(session, "Update the Gross-Annual-Salary and Basic-Periodic-Salary  of all") + " " + session.getStaffLabel() + "(s) " + AppHelper.translate(session, "that are  mapped to this level"), null, new String[0]);
        // When the PayrollMode setting is 1, the heading and table are hidden with CSS only, so
        // checked items inside them still post.
        AppHelper.appendString(sBuffer, "<h3 class=\"redcolor left underline\" style=\"" + (session.getSettingInt("PayrollMode") == 1 ? "display:none" : "") + "\">" + AppHelper.translate(session, "PayRoll Items") + "</h3>"
            + "<div class=\"scrolldiv\" style=\"" + (session.getSettingInt("PayrollMode") == 1 ? "display:none" : "") + "\">"
            + "      \n"
            + "<table id=\"" + qs + "itemtable\" class=\"table table-condensed table-striped\"  >"
            + "       <thead>"
            + "<tr>"
            + "<th>ID</th>"
            + "<th>" + AppHelper.translate(session, "Type") + "</th>"
            + "<th>" + AppHelper.translate(session, "Mode") + "</th>"
            + "<th>" + AppHelper.translate(session, "Amount or Percent") + "</th>"
            + "<th>" + AppHelper.translate(session, "Name") + "</th>"
            + "<th>" + AppHelper.translate(session, "Description") + "</th>"
            + "</tr>"
            + "</thead>"
            + "<tbody>"
        );
        ResultSetWrapper resultSet = db.query("SELECT * FROM `payrollitems` ");
        int counter1 = 0;
        int i12_db_oddevenrow = 0;
        String checked;
        String value;
        // Splits the stored lists into parallel arrays. PayrollValues is split only when it is
        // non-blank, so a level stored without values leaves existingpayitemvalues null and
        // checked items keep their default amount.
        String[] existingitemss = Level.getString("PayrollItems").split(",");
        String[] existingpayitemvalues = null;
        if (AppHelper.isNotBlank(Level.getString("PayrollValues"))) {
          existingpayitemvalues = Level.getString("PayrollValues").split(",");
        }
        while (resultSet.next()) {
          if (i12_db_oddevenrow == 1) {
            i12_db_oddevenrow = 0;
          } else {
            i12_db_oddevenrow = 1;
          }
// start the loop
          counter1++;
          value = "";
          // Item ID 1 starts at 0 and its amount input is hidden. Other unchecked items start
          // empty rather than from their own Percent or Amount column.
          if (resultSet.getInt("ID") == 1) {
            value = "0";
          }
          checked = "";
          // A stored item is checked, and its amount is taken from the same position in the values
          // list. For example, PayrollItems "3,5" with PayrollValues "10.0,2.5" gives item 5 index
          // 1 and value "2.5".
          if (AppHelper.indexOfObject(resultSet.getString("ID"), existingitemss)) {
            checked = "checked='checked'";
            if (existingpayitemvalues != null && existingpayitemvalues.length > 0) {
              value = existingpayitemvalues[AppHelper.indexOfValue(existingitemss, resultSet.getString("ID"))];
            }
          }
// Get data
          AppHelper.appendString(sBuffer, "<tr>"
              + "<td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\"" + resultSet.getString("ID") + "\" " + checked + " />" + resultSet.getString("ID") + "</td>"
              + "<td value=\"" + resultSet.getInt("Type") + "\">" + (resultSet.getInt("Type") == -1 ? "Tax/ Deductions" : (resultSet.getInt("Type") == 1 ? "Allowances/ Additions" : "Neutral")) + "</td>"
              + "<td value=\"" + resultSet.getInt("Mode") + "\">" + (resultSet.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</td>"
              + "<td><input class='numeric' style=\"" + (resultSet.getInt("ID") == 1 ? "display:none" : "") + "\" size='5' name=\"" + resultSet.getString("ID") + "_V\" value=\"" + value + "\" /></td>"
              + "<td>" + AppHelper.escapeHtml(resultSet.getString("Name")) + "</td>"
              + "<td>" + AppHelper.escapeHtml(resultSet.getString("Description")) + "</td>"
              + "</tr>"
          );
        }//while next
        Level.refreshRows();
        AppHelper.appendString(sBuffer, "</tbody></table>      \n"
            + "</div>"
        );
        AppHelper.dataEntryFormDefaultControls(sBuffer, session, qs);
        Level.refreshRows();
        break;
      }
    }
    // Writes sBuffer under the "Edit Level" title for every mode, including the reply to an
    // update.
    AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit Level"), sBuffer, rpMode);
  }

  // This name is what logSqlErrorNamed records when an SQL error is caught.
  @Override
  public String getServletInfo() {
    return "Admin_LevelEdit";
  }
}
