/*
 * Shows the full details of one service booking, chosen by the ID request parameter. After the
 * session check and the module access check, it builds a filter map. The map always holds the
 * booking ID, and can add a staff restriction for users without broad access, a location filter
 * and the session's allowed locations. The single booking row feeds a details table, then an
 * invoice section when the user may see invoices and the booking has one, then a staff reminder
 * section and a customer reminder section when those messages are set. If no row matches, an
 * exception is thrown instead of rendering.
 */
package servicebooking;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

@WebServlet(name = "ServiceBooking_Details", urlPatterns = {"/ServiceBooking_Details", "/ServiceBooking_Details.jsp"})
public class ServiceBookingDetails
    extends BaseServlet {

  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector conn, SessionSettings session)
      {

    AppHelper.checkSession(request, response, session, conn);

    // Access is checked against modules 162, 163 and 164 together.
    AppHelper.checkModuleAccess2(request, session, conn, "162,163,164", true);

    AppHelper.getScriptName(request);
    String ApptID = "";
    StringBuilder sb = new StringBuilder();

    // rpMode is only passed on to writeOutput, because this page renders the same content in every
    // mode.
    int rpMode = AppHelper.getIntParam(request, "rpMode"); // 0:view-html, 1:prev-html, 2:xml

    // The ID goes into the filter map unconditionally, even when it is blank.
    ApptID = AppHelper.getParam(request, "ID");

    // The location filter value is worked out for module 162, and is added below only when it is
    // not blank.
    String loc = AppHelper.locationFilterValue(request, session, conn, "162");
    String staff = "";
    // A user with access to neither 162 nor 163 gets their own staff id as a filter, so for staff
    // id 17 the map gains StaffID "17".
    if (!session.isAccessAllowed(162) && !session.isAccessAllowed(163))
    {
      staff = session.getStaffId() + "";
    }

    Map<String, String> whereParams = new HashMap<String, String>();

    whereParams.put("ID", ApptID);

    if (AppHelper.isNotBlank(staff)) {
      whereParams.put("StaffID", staff);
    }
    if (AppHelper.isNotBlank(loc)) {
      whereParams.put("LocationID", loc);
    }

    // The session's allowed locations are passed as a separate LocationIDs filter, next to any
    // single LocationID.
    if (AppHelper.isNotBlank(session.allowedLocations)) {
      whereParams.put("LocationIDs", session.allowedLocations);
    }

    // Unlike the list pages there is no pager here, and the builder also receives the session.
    String getQry = "SELECT " + DefaultReport.buildServiceBookingQuery(whereParams, session);

    ResultSetWrapper rs = conn.query(getQry);

    // No row means the ID is unknown or the access filters exclude it. The result set is refreshed
    // and the exception is thrown, and @SneakyThrows on the method lets checked exceptions leave
    // renderPage without being declared.
    if (!rs.next()) {
      rs.refreshRows();
      throw new ConnectionException("Record not Found");
    }

    // Each date/time value joins two columns with a space, for example DateAppointment and
    // DateAppointment_, before it is formatted. The office location row is included only when
    // getMultiOfficeLocation returns 1.
    AppHelper.appendHtml(
        sb,
        "<table class=\"table table-condensed table-striped\" >" + "<tr>" + "<td>" + session.getApptLabel() + " ID:" + "</td>" + "<td>" + rs.getString("ID") + "</td>" + "</tr>"
            + "<tr>" + "<td>" + AppHelper.translate(session, "Date/Time") + " :" + "</td>" + "<td>"
            + AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")) + "</td>"
            + "</tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "Duration") + "(Min):" + "</td>" + "<td>" + rs.getString("DurationMinutes") + "</td>" + "</tr>"
            + "<tr>" + "<td>" + AppHelper.translate(session, session.getCustomerLabel()) + ":" + "</td>" + "<td>" + "<a href=\"Cust_Details.jsp?_durl=1&ID="
            + rs.getString("CustomerID") + "\" title=\"Details of " + session.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">"
            + AppHelper.escapeHtml(rs.getString("CustomerNameMerged")) + "</a>" + "</td>" + "</tr>" + "<tr>" + "<td>"
            + AppHelper.translate(session, session.getServiceLabel()) + ":" + "</td>" + "<td>" + rs.getString("ServiceID") + " : " + AppHelper.escapeHtml(rs.getString("Service")) + "</td>" + "</tr>" + "<tr>"
            + "<td>" + AppHelper.translate(session, session.getStaffLabel()) + " " + AppHelper.translate(session, "Assigned") + ":" + "</td>" + "<td>" + rs.getString("StaffID") + " : "
            + AppHelper.escapeHtml(rs.getString("StaffName")) + "</td>" + "</tr>"
            + (session.getMultiOfficeLocation() == 1 ? ("<tr>" + "<td>" + AppHelper.translate(session, session.getOfficeLocationLabel()) + ":" + "</td>" + "<td>"
                + session.getLocationName(rs.getInt("LocationID")) + "</td>" + "</tr>") : "") + "<tr>" + "<td>" + AppHelper.translate(session, "Status") + ":" + "</td>" + "<td>"
            + AppHelper.escapeHtml(rs.getString("Status")) + "</td>" + "</tr>" + "<tr>" + "<td>" + session.getApptLabel() + " " + AppHelper.translate(session, "Address") + ":" + "</td>" + "<td>"
            + AppHelper.escapeHtml(rs.getString("Address")) + "</td>" + "</tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "Date/Time Registered") + " :" + "</td>" + "<td>"
            + AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td>" + "</tr>"
            + "<tr><td colspan='2'>&nbsp;</td></tr>" + "<tr><td colspan='2'>" + rs.getString("ANotes") + "</td></tr>" + "</table> \n");

    // The invoice section needs access to module 5 and a positive InvoiceID. If the invoice query
    // returns no row, the section is left out without any message.
    if (session.isAccessAllowed(5)) {
      if (rs.getInt("InvoiceID") > 0) {

        // The amount is summed in SQL as Total+Vat+CTax, so 100, 15 and 5 give 120.
        ResultSetWrapper rsInv = conn.query("select `DateTime`,`DateTime_`, `UserID`,`LocationID`,`Notes`,`Currency`,`Paid`,(`Total`+`Vat`+`CTax`) as `Amount` from `invoice` where `ID`="
            + rs.getInt("InvoiceID"));
        if (rsInv.next()) {

          AppHelper.appendHtml(sb, "<hr/> <h3>" + session.getInvoiceLabel() + " " + AppHelper.translate(session, "Info") + "</h3>");

          // The current balance comes from the booking row and uses the session's currency entity.
          // The invoice amount and paid values use the currency word for the invoice's own
          // Currency index.
          AppHelper.appendHtml(
              sb,
              "<table class=\"table table-condensed table-striped\" >" + "<tr>" + "<td>" + session.getCustomerLabel() + " " + AppHelper.translate(session, "Current Balance") + ": "
                  + "</td>" + "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("CustomerCurrentBal"), session.getCurrencyHtmlEntity()) + "</tr>" + "<tr>" + "<td>"
                  + session.getInvoiceLabel() + " ID:" + "</td>" + "<td>" + rs.getInt("InvoiceID") + "</td>" + "</tr>" + "<tr>" + "<td>"
                  + AppHelper.translate(session, "Date/Time") + ": " + "</td>" + "<td>"
                  + AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(), rsInv.getString("DateTime") + " " + rsInv.getString("DateTime_")) + "</td>" + "</tr>"
                  + "<tr>" + "<td>" + session.getOfficeLocationLabel() + "ID:" + "</td>" + "<td>" + rsInv.getInt("LocationID") + "</td>" + "</tr>" + "<tr>" + "<td>"
                  + AppHelper.translate(session, "Amount") + ": " + "</td>" + "<td>"
                  + AppHelper.formatAmount(rsInv.getRoundedDouble("Amount"), session.getCurrencyWordAt(rsInv.getInt("Currency"))) + "</td>" + "</tr>" + "<tr>" + "<td>"
                  + AppHelper.translate(session, "Paid") + ": " + "</td>" + "<td>"
                  + AppHelper.formatAmount(rsInv.getRoundedDouble("Paid"), session.getCurrencyWordAt(rsInv.getInt("Currency"))) + "</td>" + "</tr>" + "<tr>" + "<td>"
                  + AppHelper.translate(session, "Written By") + " (" + session.getUserLabel() + "ID):" + "</td>" + "<td>" + rsInv.getInt("UserID") + "</td>" + "</tr>" + "<tr>" + "<td>"
                  + AppHelper.translate(session, "Notes/Remarks") + ": " + "</td>" + "<td>" + rsInv.getString("Notes") + "</td>" + "</tr>" + "</table> \n");

        }

      }
    }

    // The staff reminder section appears when either the SMS text or the email text is not blank,
    // so one of them may show empty.
    if (AppHelper.isNotBlank(rs.getString("StaffNotifySMS")) || AppHelper.isNotBlank(rs.getString("StaffNotifyEmail"))) {

      AppHelper.appendHtml(sb, "<hr/> <h3>" + session.getStaffLabel() + " " + AppHelper.translate(session, "Reminder") + "</h3>");

      AppHelper.appendHtml(
          sb,
          "<table class=\"table table-condensed table-striped\" >" + "<tr>" + "<td>" + AppHelper.translate(session, "Minutes before") + " " + session.getStaffLabel() + " "
              + AppHelper.translate(session, "is reminded") + ":" + "</td>" + "<td>" + rs.getString("MinB4StaffNotify") + "</td>" + "</tr>" + "<tr>" + "<td>"
              + session.getStaffLabel() + " " + AppHelper.translate(session, "Reminder SMS Message") + ":" + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("StaffNotifySMS")) + "</td>" + "</tr>"
              + "<tr>" + "<td>" + session.getStaffLabel() + " " + AppHelper.translate(session, "Reminder Email Message") + ":" + "</td>" + "<td>" + rs.getString("StaffNotifyEmail")
              + "</td>" + "</tr>" + "</table> \n");
    }

    // The customer reminder follows the same rule as the staff reminder, using the customer
    // columns and the customer label.
    if (AppHelper.isNotBlank(rs.getString("CustomerNotifySMS")) || AppHelper.isNotBlank(rs.getString("CustomerNotifyEmail"))) {

      AppHelper.appendHtml(sb, "<hr/> <h3>" + session.getCustomerLabel() + " " + AppHelper.translate(session, "Reminder") + "</h3>");

      AppHelper.appendHtml(
          sb,
          "<table class=\"table table-condensed table-striped\" >" + "<tr>" + "<td>" + AppHelper.translate(session, "Minutes before") + " " + session.getCustomerLabel() + " "
              + AppHelper.translate(session, "is reminded") + ":" + "</td>" + "<td>" + rs.getString("MinB4CustomerNotify") + "</td>" + "</tr>" + "<tr>" + "<td>"
              + session.getCustomerLabel() + " " + AppHelper.translate(session, "Reminder SMS Message") + ":" + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("CustomerNotifySMS")) + "</td>" + "</tr>"
              + "<tr>" + "<td>" + session.getCustomerLabel() + " " + AppHelper.translate(session, "Reminder Email Message") + ":" + "</td>" + "<td>"
              + rs.getString("CustomerNotifyEmail") + "</td>" + "</tr>" + "</table> \n");
    }

    // The booking row is refreshed only here, because the reminder sections above still read its
    // columns.
    rs.refreshRows();

    // The page title is the appointment label followed by the translated word "Details".
    AppHelper.writeOutput(request, response, conn, session, session.getApptLabel() + " " + AppHelper.translate(session, "Details"), sb, rpMode);

  }

  @Override
  public String getServletInfo() {
    return "ServiceBooking_Details";
  }
}
