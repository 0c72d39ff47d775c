/*
 * Serves one customer's points history as an HTML table, XML, JSON or CSV, as chosen by the rpMode
 * request parameter; any other mode shows a search form with a customer picker. For a report,
 * renderPage first checks the session and module access. It then loads the customer row and
 * queries that customer's pointslog rows between the session start and stop dates, in time order.
 * One pass over those rows writes each row in the chosen format and builds the record count, the
 * addition and subtraction totals and the last balance. A closing summary block reports these
 * figures. All output collects in a single StringBuilder, which writeOutput sends at the end.
 */
package app.customer;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the plain path and the .jsp-suffixed path map to this servlet, so either URL reaches
 * renderPage.
 */
@WebServlet(name = "Cust_PointHistory", urlPatterns = {"/Cust_PointHistory", "/Cust_PointHistory.jsp"})
public class PointHistoryServlet extends BaseServlet {

  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
    // The session check and the access check for module "142" run before any parameter is read or
    // any query is issued.
    AppHelper.checkSession(request, response, session, db);
    AppHelper.checkModuleAccess(request, session, db, "142", true);

    // scriptName is used only by the search-form branch, for the picker's element id and the pager
    // controls.
    String scriptName = AppHelper.getScriptName(request);

    StringBuilder builder = new StringBuilder();

    // Modes 1, 2, 3 and 8 build a report, 4 and 5 send an empty body, and every other value shows
    // the search form.
    int rpMode = AppHelper.getIntParam(request, "rpMode");
    switch (rpMode) {
      case 1: // HTML table
      case 2: // XML
      case 3: // JSON
      case 8: // CSV
      {
        String Id=AppHelper.getParamValue(request,"CustomerID");
        // A blank CustomerID ends the request with a ConnectionException that names the session's
        // customer label. Long.parseLong below throws for text such as "12a" or an out-of-range
        // value. The round trip also normalises " 007 " to "7".
        if (AppHelper.isBlankValue(Id))
            throw (new ConnectionException(session.getCustomerLabel() + " not specified"));
        // only numeric ids reach the SQL below
        Id = String.valueOf(Long.parseLong(Id.trim()));

        // SELECT * keeps every column, because the summary blocks later read ID, Title, FirstName,
        // LastName, CompanyName, Address and MobileNumber from this row.
        String sql="SELECT * FROM `customers` where `ID`=" + Id;
        if (!session.isAccessAllowed(80)) { // without permission 80 only the user's own customers
            sql+=" and `UserID`="+session.getUserId();
        }
        // Cust stays on the matched row and is read again only after all point rows have been
        // written.
        ResultSetWrapper Cust = db.query(sql);
        // No row comes back when the id is unknown or when the UserID filter hides the record.
        // Control then skips to the error message and returns without calling writeOutput.
        if (Cust.next()) {
                String cls = "";
                String name = "";
                // These session-aware start and stop values bound the points query and appear
                // again in the HTML summary.
                String fromDate = AppHelper.startDate(request,session);
                String toDate = AppHelper.stopDate(request,session);
                double openingBalance = 0;
                String description = "";

            // Each log row gets three computed columns. Description is the addition label when
            // PType is 1 and the subtraction label otherwise. Rate states Rate1 points against
            // Rate2 currency, worded one way for PType -1 and the other way for every other type.
            // Value converts points to money as Points / Rate1 * Rate2, so 50 points with Rate1 10
            // and Rate2 2 give 10. Rows are sorted by DateTime and then DateTime_, so the last row
            // read holds the latest balance.
            ResultSetWrapper allTrans = db.query(" select *,if (`PType`=1,'Addition("+session.getInvoiceLabel()+"-amount)','Subtraction(Discount-given)' ) as `Description` "
                                            + ",if (`PType`=-1,concat(`Rate1`,' Point(s) = "+session.getCurrencyHtmlEntity()+"',`Rate2`),concat('"+session.getCurrencyHtmlEntity()+"',`Rate2`,' = ',`Rate1`,' Point(s)') ) as `Rate` "
                                            + ",(`Points`/`Rate1`)*`Rate2` as `Value` "
                                            + " from `pointslog` where `CustomerID`= '" + Id + "' and `DateTime` BETWEEN '"+ fromDate+"'  and '" + toDate + "'  order by `DateTime` ASC,`DateTime_` ASC");
                // sn numbers each record written and ends up as the Total Records figure in every
                // format.
                int sn = 0;
                int color=0;
                // These totals add up Points, not Value, and are split by PType in the loop below.
                double Value_Debit=0;
                double Value_Credit=0;
                // If the date range holds no log rows, closingBalance keeps the opening value.
                double closingBalance = openingBalance;

                // Each format writes its opening wrapper here, so the matching closing text after
                // the loop must run for the same rpMode.
                if (rpMode == 1) {
                    AppHelper.appendText(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"3\">"
                            + AppHelper.translate(session, "Date") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, "Description") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(session, session.getInvoiceLabel()) + " ID</th> "
                            + "<th st=\"2\">" + AppHelper.translate(session, "Points") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Rate") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Value") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(session, "Points Balance") + "</th>"
                            + "</tr>" + "</thead>" + "<tbody>");
                }
                if (rpMode == 2) {
                    AppHelper.appendText(builder, "<data>");
                }
                if (rpMode == 3) {
                    // The JSON object stays open after the records array so that the totals can be
                    // added to it after the loop.
                    AppHelper.appendText(builder, "{\"status\":\"1\",\"records\":[");
                }
                if (rpMode == 8) {
                    // The CSV header names nine columns, in the same order each data row below
                    // writes them: SN, date, description, invoice id, points, balance, value, rate
                    // and class.
                    AppHelper.appendText(builder, "SN,Date,Description,RefNo,Points,Balance,Value,Rate,class");
                    AppHelper.appendText(builder, "\n");
                }
  //Opening Balance
            if (openingBalance != 0) {
                sn++;
                String opnStr = "";
                
                if (openingBalance < 0) {
                    opnStr = "red";
                } else {
                    opnStr = "green";
                }
                if (rpMode == 8) {
                    AppHelper.appendText(builder, "" + sn + "\" " + ","
                            + "" + "," + description + "," + ","
                            + "" + "," + session.getCurrencyHtmlEntity() + "," + AppHelper.formatAmountDigits(openingBalance,2) + "," + "" + "," + "" + "," + opnStr + "\n");
                }
                if (rpMode == 3) {
                    AppHelper.appendText(builder, "{\"SN\":\"" + sn + "\" "
                            + ",\"Date\":\"" + "" + "\" " + ",\"Description\":\"" + description + "\" " + ",\"RefNo\":\"" + "" + "\" " + ",\"Points\":\"" + "" + "\" "
                            + ",\"Currency\":\" " + session.getCurrencyHtmlEntity() + "\" " + ",\"Balance\":\"" + AppHelper.formatAmountDigits(openingBalance,2)
                            + "\" " + ",\"Value\":\"" + "" + "\" " + ",\"Rate\":\"" + "" + "\" " + ",\"class\":\"" + opnStr + "\" " + "}");
                }
                if (rpMode == 2) {
                    AppHelper.appendText(builder, "<Result SN=" + "\"" + sn + "\" " + "Date=" + "\"" + "" + "\" \n"
                            + "Description=" + "\"" + description + "\" " + "RefNo=" + "\"" + "" + "\" \n"
                            + "Points=" + "\"" + "" + "\"\n" + "Currency=\" " + session.getCurrencyHtmlEntity() + "\" " + "Balance=\"" + AppHelper.formatAmountDigits(openingBalance,2)
                            + "\" " + "Value=" + "\"" + "" + "\"\n" + "Rate=" + "\"" + "" + "\"\n" + "class=" + "\"" + opnStr + "\" " + "/>\t");
                }
                if (rpMode == 1) {
                    AppHelper.appendText(builder, "<tr><td></td><td>" + description + "</td>"
                            + "\t          <td></td>"
                            + "\t          <td></td>"
                            + "\t          <td></td>"
                            + "\t          <td></td>"
                            + "<td class=\"" + opnStr + "\">" + AppHelper.formatAmount(openingBalance) + "</td>" + "</tr>");
                }
            }

        // A single pass both writes every log row and updates the totals, so the totals always
        // match the rows listed.
        while(allTrans.next()) 
        {
            if(color==1) color=0; else color=1;
            sn += 1;
            // Only PType 1 counts as an addition; any other PType, not just -1, counts as a
            // subtraction.
            if (allTrans.getInt("PType") == 1) {
                Value_Credit+=allTrans.getRoundedDouble("Points");
            } else {
                Value_Debit+=allTrans.getRoundedDouble("Points");
            }
            // The balance is read from the stored Balance column, not computed here, so after the
            // loop closingBalance equals the last row's Balance.
            closingBalance = allTrans.getRoundedDouble("Balance");
            
            String opnStr = "";
            // The CSS class follows the sign: a balance of -5 gives red, and 0 or more gives
            // green.
            if (closingBalance < 0) {
                opnStr = "red";
            } else {
                opnStr = "green";
            }
            // Date cells join DateTime and DateTime_ with a space, then format the result with the
            // session's time zone offset and date format.
            if (rpMode == 8) {
                AppHelper.appendText(builder,
                        "" + sn + ","
                        + "" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), allTrans.getString("DateTime") + " " + allTrans.getString("DateTime_")) + ","
                        + AppHelper.escapeCsv(allTrans.getString("Description")) + "," + allTrans.getString("InvoiceID")
                        + "," + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Points"),2) + "," + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Balance"),2)
                        + "," + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Value"),2) + "," + allTrans.getString("Rate") + "," + opnStr + "\n");
            }
            // The first record (sn == 1) gets no leading comma and each later record gets one,
            // which keeps the records array well formed.
            if (rpMode == 3) {
                AppHelper.appendText(builder,
                        (sn == 1 ? "" : ",")
                        + "{\"SN\":\"" + sn + "\" "
                        + ",\"Date\":\"" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), allTrans.getString("DateTime") + " " + allTrans.getString("DateTime_"))
                        + "\" " + ",\"Description\":\"" + AppHelper.escapeJson(allTrans.getString("Description")) + "\" "
                        + ",\"RefNo\":\"" + allTrans.getString("InvoiceID") + "\" "
                        + ",\"Points\":\"" + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Points"),2) + "\" "
                        + ",\"Balance\":\"" + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Balance"),2)
                        + "\" " + ",\"Value\":\"" + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Value"),2)
                        + "\" " + ",\"Rate\":\"" + allTrans.getString("Rate") + "\" " + ",\"class\":\"" + opnStr + "\" " + "}");
            }
            // Description is escaped for an XML attribute here, for JSON in mode 3 and for CSV in
            // mode 8, each matching its own output format.
            if (rpMode == 2) {
                AppHelper.appendText(builder, "<Result SN=" + "\"" + sn + "\" "
                        + "Date=" + "\""
                        + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), allTrans.getString("DateTime") + " " + allTrans.getString("DateTime_"))
                        + "\" " + "Description=" + "\"" + AppHelper.escapeAttribute(allTrans.getString("Description")) + "\" " + "RefNo=" + "\"" + allTrans.getString("InvoiceID")
                        + "\" " + "Points=" + "\"" + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Points"),2) + "\" " + "Balance=\"" + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Balance"),2)
                        + "\" " + "Value=" + "\"" + AppHelper.formatAmountDigits(allTrans.getRoundedDouble("Value"),2) + "\" " + "Rate=" + "\""
                        + allTrans.getString("Rate") + "\" " + "class=" + "\"" + opnStr + "\" " + "/>\t");
            }
            // The invoice id becomes a link that calls loadPrintPop with the Sales_InvoicePrinter
            // URL for that invoice. Value is shown with the session's currency entity.
            if (rpMode == 1) {
                AppHelper.appendText(builder, "<tr><td>"
                        + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), allTrans.getString("DateTime") + " " + allTrans.getString("DateTime_")) + "</td>"
                        + "<td>" + allTrans.getString("Description") + "</td>"
                        + "\t          <td>"
                        + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter?ID=" + allTrans.getString("InvoiceID") + "&rto=1','" + AppHelper.translate(session, "Transaction Details") + ":" + allTrans.getString("InvoiceID") + "')\""
                        + "title=\""+ AppHelper.translate(session,"View Transaction Details")+" ID:" + allTrans.getString("InvoiceID") + "\" "
                        + " >" + allTrans.getString("InvoiceID") + "</a>"
                        + "</td>"
                        + "<td>" + AppHelper.formatAmount(allTrans.getRoundedDouble("Points")) + "</td>"
                        + "<td>" + allTrans.getString("Rate") + "</td>"
                        + "<td>" + AppHelper.formatAmountWithSymbol(allTrans.getRoundedDouble("Value"),session.getCurrencyHtmlEntity()) + "</td>"
                        + "<td class=\"" + opnStr + "\">" + AppHelper.formatAmount(allTrans.getRoundedDouble("Balance")) + "</td>"
                        + "</tr>");
            }
            }
            // Closes only the records array; the outer JSON object stays open for the totals
            // appended further down.
            if (rpMode == 3) {
                AppHelper.appendText(builder, "]");
            }
            if (rpMode == 8) {
                // In CSV this blank line separates the data rows from the totals lines written
                // later.
                AppHelper.appendText(builder, "\n");
            }
            // Closes the scrolling table, then places customer details next to the date range and
            // totals. The brought-forward row appears only when openingBalance is nonzero.
            if (rpMode == 1) {
                AppHelper.appendText(builder, "</tbody></table></div>");
                AppHelper.appendText(builder, "<div class=\"col-sm-6\" >"
                        + "          <table class=\"table table-condensed table-striped table-hover\" >"
                        + "<tr>"
                        + "<td>"  + AppHelper.translate(session, session.getCustomerLabel()) +"-ID" + ":</td>" + "<td>" + Cust.getString("ID") + "</td>" + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, session.getContactNameLabel()) + " :</td>" + "<td>" + AppHelper.escapeAttribute(AppHelper.nullToEmpty(Cust.getString("Title")) + " " + Cust.getString("FirstName") + " " + Cust.getString("LastName")) + "</td>" + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, session.getCompanyNameLabel()) + ":</td>" + "<td>" + AppHelper.escapeAttribute(Cust.getString("CompanyName")) + "</td>" + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session, "Address") + ":</td>" + "<td>" + AppHelper.escapeAttribute(Cust.getString("Address")) + "</td>" + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(session,"Mobile Number") + ": </td>" + "<td>" + AppHelper.escapeAttribute(Cust.getString("MobileNumber")) + "</td>" + "</tr>"
                        + "</table>"
                        + "</div>" //col
                        + "<div class=\"col-sm-6\" >" + "          <table class=\"table table-condensed table-striped table-hover\" >"
                        + "<tr>" + "<td    >" + AppHelper.translate(session,"Duration of time") + ":</td>" + "<td class=\"bold\" >" + AppHelper.escapeAttribute(fromDate) + "  TO  " + AppHelper.escapeAttribute(toDate) + "</td>" + "</tr>"
                        + (openingBalance != 0 ? "             <tr><td>" + AppHelper.translate(session,"Balance Brought Forward") + ":</td>"
                                + "<td class=\"bold\" >" + AppHelper.formatAmount(openingBalance) + "</td>" + "</tr>" : "")
                        + "<tr>" + "<td    >" + AppHelper.translate(session,"Total Records") + ":</td>" + "<td class=\"bold\" >" + AppHelper.formatAmount(sn) + "</td>" + "</tr>"
                        + "<tr>" + "<td>" + AppHelper.translate(session, "Total Additions") + ":</td>" + "<td class=\"bold\" >" + AppHelper.formatAmount(Value_Credit) + "</td>" + "</tr>"
                        + "<tr>" + "<td>" + AppHelper.translate(session,"Total Subtractions") + ":</td>" + "<td class=\"bold\" >" + AppHelper.formatAmount(Value_Debit) + "</td>" + "</tr>"
                        + "<tr>" + "<td>" + AppHelper.translate(session,"Balance Carried Down") + ":</td>" + "<td class=\"bold\" >" + AppHelper.formatAmount(closingBalance) + "</td>" + "</tr>"
                        + "</table>"
                        + "</div>" //col
                );
            }
            // XML puts all totals and customer fields as attributes on one Totals element, then
            // closes the data root opened before the loop.
            if (rpMode == 2) {
                AppHelper.appendText(builder, "<Totals \n \t\tbaalancebroughtforward" + "=\"" + AppHelper.formatAmountDigits(openingBalance,2) + "\" "
                        + " \t\tTotalTransactions" + "=\"" + AppHelper.formatAmount(sn) + "\" "
                        + "      totaldebit" + "=\"" + AppHelper.formatAmountDigits(Value_Debit,2) + "\" "
                        + "      totalcredit" + "=\"" + AppHelper.formatAmountDigits(Value_Credit,2) + "\" "
                        + "      balancec_d" + "=\"" + AppHelper.formatAmountDigits(closingBalance,2) + "\" "
                        + "     \n" 
                        + "CustomerID" + "=\"" + Cust.getString("ID") + "\" " 
                        + "CustomerName" + "=\"" + AppHelper.nullToEmpty(Cust.getString("Title")) + " " + Cust.getString("FirstName") + " " + Cust.getString("LastName") + "\" " 
                        + "CompanyName" + "=\"" + Cust.getString("CompanyName") + "\" "
                        + " />" + "</data>");

            }
            // The totals become top-level fields after the records array, and the final brace
            // closes the object opened before the loop.
            if (rpMode == 3) {
                AppHelper.appendText(builder, "," + "\"baalancebroughtforward\":\"" + AppHelper.formatAmountDigits(openingBalance,2) + "\" "
                        + "," + "\"TotalTransactions\":\"" + AppHelper.formatAmount(sn) + "\" "
                        + "," + "\"totaldebit\":\"" + AppHelper.formatAmountDigits(Value_Debit,2) + "\" "
                        + "," + "\"totalcredit\":\"" + AppHelper.formatAmountDigits(Value_Credit,2) + "\" "
                        + "," + "\"balancec_d\":\"" + AppHelper.formatAmountDigits(closingBalance,2) + "\" "
                        + "," + "\"customerid\":\"" + Cust.getString("ID") + "\" " 
                        + "," + "\"customername\":\"" + AppHelper.nullToEmpty(Cust.getString("Title")) + " " + Cust.getString("FirstName") + " " + Cust.getString("LastName") + "\" " 
                        + "," + "\"companyname\":\"" + Cust.getString("CompanyName") + "\" ");
                AppHelper.appendText(builder, "}");
            }
            if (rpMode == 8) {
                // The CSV totals come after the blank line, one label per line followed by a comma
                // and a quoted value.
                AppHelper.appendText(builder, "\n"
                        + "baalancebroughtforward:,\"" + AppHelper.formatAmountDigits(openingBalance,2) + "\"\n"
                        + "TotalTransactions:,\"" + AppHelper.formatAmount(sn) + "\"\n"
                        + "totaldebit:,\"" + AppHelper.formatAmountDigits(Value_Debit,2) + "\"\n"
                        + "totalcredit:,\"" + AppHelper.formatAmountDigits(Value_Credit,2) + "\"\n"
                        + "balancec_d:,\"" + AppHelper.formatAmountDigits(closingBalance,2) + "\"\n"
                        + "customerid:,\"" + Cust.getString("ID") + "\"\n"
                        + "customername:,\"" + AppHelper.nullToEmpty(Cust.getString("Title")) + " " + Cust.getString("FirstName") + " " + Cust.getString("LastName") + "\"\n"
                        + "companyname:,\"" + Cust.getString("CompanyName") + "\"\n");

            }
    
            // refreshRows is called on both result sets only after their last read, which is the
            // summary block for the current mode.
            allTrans.refreshRows();
            Cust.refreshRows();
            // This break is the only way a report reaches writeOutput; failing to find the
            // customer returns further down instead.
            break;
            }
            // customer not found or not visible to this user
            session.setErrorMessage("You are not allowed to view info for the specified record");
            // The status message takes the place of the report, and the return skips writeOutput
            // entirely.
            AppHelper.appendStatusMessage(builder, session, null);
            return;
      }

            // Modes 4 and 5 go straight to writeOutput with an empty builder.
            case 4:
            case 5:
                break;
            default:
            {
                // The search page is a header, then a customer picker preselected with the ID
                // parameter when it is non-empty, then the footer and pager controls.
                AppHelper.writeSearchHeader(builder, session, scriptName, new String[]{});
                String Id="";
                if (AppHelper.isNonEmpty(AppHelper.getParamText(request,"ID"))) {
                    Id = AppHelper.getParamText(request,"ID");
                }
                // The picker's inline script empties the element whose id is scriptName followed
                // by "datatarget".
                AppHelper.writeCustomerPickerWithOptions(builder, session,
                        db, scriptName, true, true, " $('#" + scriptName + "datatarget').empty();", "", Id);
      
                AppHelper.appendPageFooter(builder, session); 
                AppHelper.appendPagerControls(builder, session, scriptName, 4);
                break;
            }
        } // end switch
        // Every path except the error return ends here, passing the builder, a title built from
        // the customer label, and rpMode to writeOutput.
        AppHelper.writeOutput(request, response, db, session, session.getCustomerLabel() + "s " + AppHelper.translate(session,"Points History"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Cust_PointHistory";
    }
}
