/*
 * Renders one customer's detail page as an HTML fragment and optionally appends a new special note
 * before rendering. renderPage checks the session and module access, reads the ID and rpMode
 * parameters, and on a save2 post appends a dated note to the customer row. It then loads the
 * customer with one query and builds tables of profile, contact, balance and custom fields. After
 * that come the last-transaction details, the stored notes and a note form, each shown only under
 * its own permission checks. The result goes out through AppHelper.writeOutput, or through
 * writeResponse on the not-found path.
 */
package app.customer;

import app.error.ConnectionException;

import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

@WebServlet(name = "Cust_Details", urlPatterns = {"/Cust_Details", "/Cust_Details.jsp"})
public class CustomerDetailsServlet extends BaseServlet {


  @Override
  @SneakyThrows
  public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings session) {

    // Both checks run before any parameter is read or any database work starts, so a failed
    // session or module check stops the page before the note update.
    AppHelper.checkSession(request, response, session, db);
    AppHelper.checkModuleAccess2(request, session, db, "4,80", true);
    final String scriptName = AppHelper.getScriptName(request);

    final StringBuilder builder = new StringBuilder();
    // rpMode is read here and passed unchanged to writeOutput at the end.
    final int rpMode = AppHelper.getIntParameter(request, "rpMode");
    final String id = AppHelper.getStringParam(request, "ID");

    // The comparison ignores case, but on "0" this only matches the exact string. ID "0" is
    // rejected before any query runs, so no note can be added to it and no lookup is tried.
    if (id.equalsIgnoreCase("0")) {
      throw new ConnectionException("No Detailed Info for Walk-in");
    }

    //Add Special Notes
    if (session.hasPermission(190) && AppHelper.isTrue(AppHelper.getParameter(request, "save2"))) {


      try {
        // This throw is never taken. It lets the SQLException catch below stay valid Java even if
        // no call in the block declares that checked exception.
        if (false) throw new SQLException();

        // The CSRF check runs inside the try, so a rejected token ends up in the generic catch,
        // where its message is added to the session errors.
        AppHelper.checkCsrfToken(request, db, session);
        String body = AppHelper.getParamRaw(request, "body");
        // An empty or absent body skips the update, the log entry and the success message without
        // any error.
        if (AppHelper.hasText(body)) {
          // The note gets a header span with the current date in the session time zone and the
          // user label and id. For example, it may read "On <date> Staff-ID:7 Added:" followed by
          // the submitted HTML.
          body = "<span class='cdd'>On " + AppHelper.formatDate(session.timeZone) + " " + session.getUserLabel() + "-ID:" + session.getUserId() + " Added:</span>" + body;
          body = AppHelper.escapeSql("<div class='cdiv'>" + body + "</div>");
          // The new note is appended to the existing Notes value rather than replacing it. The
          // if() turns a NULL column into an empty string first, because MySQL CONCAT returns NULL
          // if any argument is NULL.
          db.executeUpdate("UPDATE `customers` SET `Notes` =concat(if(`Notes` is Null ,'',`Notes`),' " + body + "')"
              + " where `ID` ='" + AppHelper.escapeSql(id) + "'  ");
          AppHelper.logActivity(request, session, db, AppHelper.translateForLog(session, "Added") + " " + AppHelper.translateForLog(session, session.getSetting("SpecialNotesLabel")) + " " + AppHelper.translateForLog(session, "for") + " " + AppHelper.translateForLog(session, session.getCustomerLabel()) + " " + AppHelper.translateForLog(session, "with") + " ID:" + id);
          session.addSuccessMessage("" + session.getSetting("SpecialNotesLabel") + " Added");
        }

      } catch (SQLException e) {
        // getServletInfo supplies "Cust_Details" as the source name for the SQL error log.
        AppHelper.logSqlError(db.getLastQuery(), e, session, getServletInfo());
      } catch (Exception e) {
        session.addErrorMessage(e.getMessage());
      }
    }


    // The criteria map goes to DefaultReport.buildCustomerQuery. Its result follows "SELECT ", so
    // it must return the column list and the rest of the statement.
    final Map map = new HashMap();
    map.put("ID", id);
    // Users without permission 80 also pass their own user id as a criterion. The not-found branch
    // below therefore covers both a missing record and one this user may not view.
    if (!session.hasPermission(80)) {
      map.put("UserID", session.getUserId() + "");
    }

    // The update above runs before this query, so a note just saved is already in the Notes column
    // shown further down.
    final ResultSetWrapper rs = db.executeQuery("SELECT " + DefaultReport.buildCustomerQuery(map));

    // On no row, only the queued messages are written, through writeResponse instead of
    // writeOutput. The result set is released before the early return.
    if (!rs.next()) {
      session.addErrorMessage(AppHelper.translate(session, "Record") + " " + AppHelper.translate(session, "not found or not viewable"));
      AppHelper.appendMessages(builder, session);
      rs.release();
      AppHelper.writeResponse(response, builder);
      return;
    }


    AppHelper.append(builder, "<table class=\"table table-condensed table-striped\"><tr><td colspan=\"2\" style=\"text-align:center\">");
    // A non-empty Photo value is passed as the ID to getClientRes. Otherwise the image path is
    // built from the Sex column, as res/img/<Sex>.gif.
    if (AppHelper.hasText(rs.getString("Photo"))) {
      AppHelper.append(builder, "          <img  class=\" userimage\" src=\"getClientRes?ID=" + rs.getString("Photo") + "\"  alt=\"" + session.getCustomerLabel() + "Photo\" />  ");
    } else {
      AppHelper.append(builder, "<img  class=\"img-square userimage\" src=\"res/img/" + rs.getString("Sex") + ".gif\"  alt=\"" + session.getCustomerLabel() + "Photo\" /> ");
    }
    AppHelper.append(builder, "<br/> <a href=\"Cust_Ledger.jsp?_durl=1&ID=" + rs.getString("ID") + "\">"
        + AppHelper.translate(session, "View Ledger ") + "</a>"
        + "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"Cust_Rate.jsp?_durl=1&ID=" + rs.getString("ID") + "\">"
        + AppHelper.translate(session, "Analyse ") + "</a>"
        + "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"Cust_Edit.jsp?_durl=1&ID="
        + rs.getString("ID") + "\">" + AppHelper.translate(session, "Edit") + "</a>" + "</td>"
        + "</tr>" + "<tr>" + "<td>" + session.getCustomerLabel() + "ID:</td>"
        + "<td><span >   " + rs.getString("ID") + "</span></td>" + "</tr>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Offline-ID") + ": </td>"
        + "<td><span >   " + rs.getString("OF_ID") + "</span></td>"
        + "</tr>");
    // Each optional row, such as this one and the location row below, is driven by an integer
    // session setting equal to 1. Any other value omits the row.
    if (session.getIntSetting("CR_Allowed") == 1) {
      AppHelper.append(builder, "<tr><td>Reffered By:</td><td><span >"
          + (rs.getInt("ReferredBy") > 0 ? rs.getInt("ReferredBy") : "") + "</span></td>"
          + "</tr>");
    }
    if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
      AppHelper.append(builder, "<tr><td>" + session.getLocationLabel() + "ID:</td>"
          + "<td><span >   " + rs.getString("LocationID") + "</span></td>" + "</tr>");
    }
    AppHelper.append(builder, "<tr><td>" + AppHelper.translate(session, "Status") + ": </td>"
        + "<td><span >");

    // Only a Status equal to 1 shows Enabled. Any other value, including an empty one, shows
    // Disabled.
    if (AppHelper.equalsInt(rs.getString("Status"), 1)) {
      AppHelper.append(builder, "Enabled");
    } else {
      AppHelper.append(builder, "Disabled");
    }
    AppHelper.append(builder, "</span>     </td></tr><tr><td>" + AppHelper.translate(session, "Date Of Birth") + ": </td>"
        + "<td><span >   " + AppHelper.nullToEmpty(
            rs.getString("DateOfBirth")
        ) + "</span> </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Title") + ": </td>"
        + "<td><span >   " + AppHelper.nullToEmpty(rs.getString("Title")) + "</span> </td>"
        + "</tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "First Name") + ": </td>"
        + "<td><span >   " + rs.getString("FirstName") + "</span> </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Middle Name") + ": </td>"
        + "<td><span >   " + rs.getString("MiddleName") + "</span> </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Last Name") + ": </td>"
        + "<td><span >   " + rs.getString("LastName") + "</span> </td>" + "</tr>");


    if (session.getIntSetting("CustomerCoyNameUse") == 1) {
      AppHelper.append(builder, "<tr><td>" + session.getCompanyLabel() + ":</td>"
          + "<td><span >   " + rs.getString("CompanyName") + "</span> </td>" + "</tr>");

    }


    // The phone, mobile and email cells call isEmpty on the column value, so a link is only made
    // for a non-empty number or address. The same pattern follows below for email.
    AppHelper.append(builder, "<tr><td>" + AppHelper.translate(session, "Gender") + ": </td>"
        + "<td><span >   " + rs.getString("Sex") + "</span> </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Address") + ": </td>"
        + "<td><span >   " + rs.getString("Address") + "</span> </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "State/Region") + ": </td>"
        + "<td><span >   " + rs.getString("State_Region") + "</span> </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Country") + ": </td>"
        + "<td><span >  " + rs.getString("Country") + "</span> </td>" + "</tr>"
        + "\t\t\t\t      <tr>" + "<td>" + AppHelper.translate(session, "Phone Number") + ": </td>"
        + "<td><span >" + ((!rs.getString("PhoneNumber").isEmpty()) ? "<a href=\"User_SMS.jsp?To=" + rs.getString("PhoneNumber") + "\" title=\"Send SMS\">" + rs.getString("PhoneNumber") + "</a>" : "") + "</span>     </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Mobile Number") + ": </td>"
        + "<td><span >   " + ((!rs.getString("MobileNumber").isEmpty()) ? "<a href=\"User_SMS.jsp?To=" + rs.getString("MobileNumber") + "\" title=\"Send SMS\">" + rs.getString("MobileNumber") + "</a>" : "") + "</span>     </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Can Receive SMS") + ": </td>"
        + "<td><span >");

    // The SMS and email consent flags show YES only for 1 and NO otherwise, the same rule as
    // Status.
    if (AppHelper.equalsInt(rs.getString("CanReceiveSMS"), 1)) {
      AppHelper.append(builder, "YES");
    } else {
      AppHelper.append(builder, "NO");
    }
    AppHelper.append(builder, "</span>     </td></tr><tr><td>" + AppHelper.translate(session, "Email") + ": </td>"
        + "<td><span > " + ((!rs.getString("Email").isEmpty()) ? "<a href=\"User_Mail.jsp?To=" + rs.getString("Email") + "\" title=\"Send Email\">" + rs.getString("Email") + "</a>" : "") + "</span>     </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Can Receive Email") + ": </td>"
        + "<td><span >");
    if (AppHelper.equalsInt(rs.getString("CanReceiveEmail"), 1)) {
      AppHelper.append(builder, "YES");
    } else {
      AppHelper.append(builder, "NO");
    }

    // This single append nests two conditional blocks. Permission 5 controls credit limit,
    // balance, last transaction date and the point rows. The point rows also need PointAccuSystem
    // equal to 1. The point value splits PointToDiscountRate at "=" and computes balance divided
    // by the left number times the right. For example, "100=5" with 250 points gives 250 / 100 × 5
    // = 12.5.
    AppHelper.append(builder, "</span>     </td></tr><tr><td>" + session.getWebsiteLabel() + ": </td>"
        + "<td><span >   " + rs.getString("Website") + "</span>     </td>"
        + "</tr>" + "<tr>" + "<td>&nbsp;</td>" + "<td>&nbsp;</td>" + "</tr>"
        // price level, if discount price levels are allowed
        + (session.getIntSetting("AllowDiscountPriceLevels") == 1 ? "<tr><td>" + AppHelper.translate(session, "Price Level") + ": </td>"
        + "<td><span >" + rs.getString("PriceDiscountLevel") + "</span> </td>" + "</tr>" : "")

        + (session.hasPermission(5) ? "<tr><td>" + AppHelper.translate(session, "Credit Limit") + ": </td>"
        + "<td><span >" + AppHelper.formatAmount(rs.getNumber("CreditLimit"), session.getCurrencyHtmlEntity())
        + "</span>                        </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Current Balance") + ": </td>"
        + "<td><span >   " + AppHelper.formatAmount(rs.getNumber("CurrentBal"), session.getCurrencyHtmlEntity())
        + "</span>                        </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Last Transaction Date") + ": </td>"
        + "<td><span >   " + (rs.getString("LastTransDate"))
        + "</span>     </td>" + "</tr>"
        + (session.getIntSetting("PointAccuSystem") == 1 ? "<tr><td>" + AppHelper.translate(session, "Accumulated Point Balance") + ": </td>"
        + "<td><span >   " + (AppHelper.formatNumber(rs.getNumber("PointBal")))
        + "</span>     </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Accumulated Point Value") + ": </td>"
        + "<td><span >   " + (session.getCurrencyHtmlEntity()) + " " + AppHelper.formatNumber(rs.getNumber("PointBal") / AppHelper.parseDouble(session.getSettingString("PointToDiscountRate").split("=")[0]) * AppHelper.parseDouble(session.getSettingString("PointToDiscountRate").split("=")[1]))
        + "</span>     </td>" + "</tr>" : "")
        + "<tr>" + "<td>&nbsp;</td>" + "<td>&nbsp;</td>" + "</tr>" : "")
        + "<tr>" + "<td>" + AppHelper.translate(session, "Date Registered") + ": </td>"
        + "<td><span >   " + (rs.getString("DateReg"))
        + "</span>     </td>" + "</tr>"
        + "<tr>" + "<td>" + AppHelper.translate(session, "Registered By") + ": </td>"
        + "<td><span >  \n" + (rs.getString("UserID")) + "::" + session.getUserName(rs.getInt("UserID"))
        + "</span>   </td>" + "</tr>" + "</table>  \n"
        + "<h3 class=\"underline\">" + (AppHelper.translate(session, "Additional Information")) + "</h3>"
        + "<table class=\"table table-condensed table-striped\" >");
    // The custom-field rows go into the table opened at the end of the previous append. The
    // closing tag follows right after.
    AppHelper.renderCustomFields(3, rs, request, builder, session, db);
    AppHelper.append(builder, "</table>        ");
    // last transaction details: Type, ID, Date/Time, Branch, Amount, user and Notes/remarks
    if (session.hasPermission(5) && rs.getInt("LTID") > 0) {
      String lastTxnSql = "";
      // LTType picks the source table: 1 for invoices, 2 for receipts, 3 for journals. Each query
      // aliases its columns to the same names, so one rendering block serves all three.
      switch (rs.getInt("LTType")) {
        case 1: //INVOICE
          lastTxnSql = "select `DateTime`,`DateTime_`, `UserID`,`LocationID`, `Notes`,`Currency`,(`Total`+`Vat`+`CTax`) as `Amount` from `invoice` where `ID`=" + rs.getInt("LTID");
          break;
        case 2: //RECEIPT
          lastTxnSql = "select `DateTime`,`DateTime_`, `UserID`,`LocationID`, `Purpose` as `Notes`,`Currency`, `Amount` from `receipts` where `ID`=" + rs.getInt("LTID");
          break;
        case 3: //JOURNAL
          lastTxnSql = "select `DateTime`,`DateTime_`, `Issuedby` as `UserID`,`LocationID`, concat(' Journal: ',`Remarks`) as `Notes`,`Currency`, `Amount` from `journals` where `ID`=" + rs.getInt("LTID");
          break;
      }

      // An LTType outside 1 to 3 leaves the SQL empty, so the section is skipped without a query.
      if (!lastTxnSql.isEmpty()) {
        final ResultSetWrapper lastTxn = db.executeQuery(lastTxnSql);
        // A missing row in the source table leaves the section out. The result set is still
        // released below.
        if (lastTxn.next()) {
          AppHelper.append(builder, "<h3 class=\"underline\">" + AppHelper.translate(session, "Last Transaction Details") + "</h3>"
              + "<table class=\"table table-condensed table-striped\">"
              + "<tbody>"
              + "<tr><td>" + AppHelper.translate(session, "Type") + ": </td><td>" + AppHelper.translate(session, session.printTitles[rs.getInt("LTType")]) + "</td></tr>"
              + "<tr><td>ID:</td><td>" + rs.getInt("LTID") + "</td></tr>"
              + "<tr><td>" + AppHelper.translate(session, "Date/Time") + ": </td><td>" + (AppHelper.formatDateTime(session.timeZone, session.getDateFormat(), lastTxn.getString("DateTime") + " " + lastTxn.getString("DateTime_"))) + "</td></tr>"
              + "<tr><td>" + session.getLocationLabel() + "ID:</td><td>" + lastTxn.getInt("LocationID") + "</td></tr>"
              + "<tr><td>" + AppHelper.translate(session, "Amount") + ": </td><td>" + AppHelper.formatAmount(lastTxn.getNumber("Amount"), session.getCurrencyHtmlEntityAt(lastTxn.getInt("Currency"))) + "</td></tr>"
              + "<tr><td>" + session.getUserLabel() + "ID:</td><td>" + lastTxn.getInt("UserID") + "</td></tr>"
              + "<tr><td>" + AppHelper.translate(session, "Notes/Remarks") + ": </td><td>" + AppHelper.escapeHtml(lastTxn.getString("Notes")) + "</td></tr>"
              + "</tbody>"
              + "</table>");
        }
        lastTxn.release();
      }

    }
    // Special notes, if any
    if (session.hasPermission(189)) {
      AppHelper.append(builder, "<h3 class=\"underline\">" + session.getSetting("SpecialNotesLabel") + "</h3>"
          + "<div class=\"messageview\" >" + AppHelper.nullToEmpty(rs.getString("Notes"))
          + "</div>");
    }


    // add notes, if allowed
    if (session.hasPermission(190)) {
      // The form posts back to this page with save2=1 and the same ID, which leads into the save
      // branch at the top. The cache-buster query value makes each post URL unique.
      AppHelper.append(builder, "<h3 class=\"underline\">Add " + session.getSetting("SpecialNotesLabel") + "</h3>"
          + "<form method=\"post\"  targetcontainer=\"1\"    action=\"Cust_Details.jsp?diy=" + AppHelper.cacheBuster() + "\" validator=\"pU.ps." + scriptName + ".Validate\" >");

      // The shared hidden fields are written before this form's own fields. They are expected to
      // carry what checkCsrfToken reads on the next post.
      AppHelper.writeHiddenFormFields(builder, scriptName, session);
      // The inline script registers a validator under pU.ps.<scriptName>. It matches the form's
      // validator attribute and blocks submission while the textarea is empty.
      AppHelper.append(builder, "    <input type=\"hidden\" name=\"ID\" value=\"" + id + "\" />"
          + "    <input name=\"save2\" type=\"hidden\" value=\"1\" />"
          + "    <textarea id=\"" + scriptName + "body\" class=\"htmleditable\" name=\"body\"  ></textarea>"
          + "    <p> <input class=\"btn btn-primary\"  type=\"submit\" value=\"" + "Add Special Notes/Comments" + "\" /></p>"
          + "</form>"
          + "<script type=\"text/javascript\">"
          + "pU.ps." + scriptName + ".Validate=function()\n{\n"
          + "if ($$('" + scriptName + "body').value==\"\") {alert('Please enter your note or comment');return false;}\n"
          + "\treturn true;\n}\n"
          + "</script>");
    }
    // The customer result set stays open up to this point because the last-transaction, notes and
    // form sections read from it. It is released only once they are done.
    rs.release();

    // The page title is the customer label with "'s" plus the translated word "Details".
    AppHelper.writeOutput(request, response, db, session, session.getCustomerLabel() + "'s " + AppHelper.translate(session, "Details"), builder, rpMode);

  }

  /**
   * @return Servlet information
   */
  @Override
  public String getServletInfo() {
    // This name is also the source name passed to logSqlError in renderPage.
    return "Cust_Details";
  }

}
