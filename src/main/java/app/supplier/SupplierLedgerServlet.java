/*
 * Serves a supplier ledger page. With no report mode it renders a filter form, and with mode 1, 2,
 * 3 or 8 it validates the supplier ID, builds the ledger and can email it. renderPage gathers
 * request parameters, escapes the supplier ID and hands everything to buildLedger. buildLedger
 * writes into the shared StringBuilder, which renderPage later passes to writeOutput and, when
 * mailing, copies into the email body. buildLedger merges supplier journal rows and payment
 * voucher rows for the date range into one ordered result, takes a balance brought forward from
 * the first row's source record, then emits one row per entry plus totals in the format the mode
 * selects.
 */
package app.supplier;

import app.error.ConnectionException;
import app.error.CurrencyTotals;
import app.error.Currency;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

/**
 * The bare path and the .jsp path map to the same servlet, so a request to either one reaches this
 * handler.
 */
@WebServlet(name = "Supp_Ledger", urlPatterns = {"/Supp_Ledger", "/Supp_Ledger.jsp"})
public class SupplierLedgerServlet extends BaseServlet {

  // Everything built here goes into out, and out is written once at the end whichever branch ran,
  // so modes 4 and 5 still produce a response.
  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
    // moduleid: 246
    AppHelper.checkSession(request, response, settings, db);
    // Module access is checked only after the session check above has run, in that order.
    AppHelper.checkModuleAccess(request, settings, db, "246", true);
    //
    String scriptName = AppHelper.getScriptName(request);
    // 
    StringBuilder out = new StringBuilder();
    // The mode picks both the branch below and the output format inside buildLedger; values other
    // than 1 to 5 and 8 fall through to the default branch and show the filter form.
    int rpMode = AppHelper.getIntParam(request, "rpMode");
    switch (rpMode) {
      case 1://DISPLAY
      case 2://EXPORT
      case 3://JSON FORMAT EXPORT
      case 8:
        String SupplierID = AppHelper.getStringParam(request, "SupplierID");
        // A blank supplier ID stops the request with an exception whose message uses the
        // configured supplier label, before any query runs.
        if (AppHelper.isBlank(SupplierID)) {
          throw new ConnectionException(settings.getSupplierLabel() + " not specified");
        }
        // escape for use inside SQL string literals
        SupplierID = escapeSqlLiteral(SupplierID);

        String fileName = "";
        String fileType = "";
        String fdate, tdate;
        // The start and stop dates are passed on as AppHelper returns them; buildLedger escapes
        // them itself before placing them in SQL.
        fdate = AppHelper.startDate(request, settings);
        tdate = AppHelper.stopDate(request, settings);

        // Stays empty unless the mail branch runs, where it becomes the email subject.
        String message = "";
        //=========================================================================================================
        if (buildLedger(db, settings, out, rpMode, SupplierID,
                fdate, tdate, AppHelper.getIntParamOrZero(request, "UTD"), AppHelper.getIntParam(request, "showeachcurrency") == 1)) {
          //Email
          if (AppHelper.getIntParam(request, "SendToMail") == 1) { //if 1 send email to the supplier
            // buildLedger returned true only because a suppliers row with this same ID was found,
            // so next() below is expected to land on that row.
            ResultSetWrapper RS = db.query(" select `Email` from `suppliers`  where  `ID`='" + SupplierID + "'");
            RS.next();
            String cemail = RS.getString("Email");
            //
            int recordoffset = 0;
            // The subject shows the raw start and stop date strings, not the zone-formatted dates
            // used inside the ledger.
            message = ("Ledger/Statement of account between " + fdate + " and " + tdate);
            // fileName serves as the heading inside the email and, in debug mode, as the base of a
            // temporary file name.
            fileName = (settings.getSupplierLabel() + " Ledger/Statement of Account");
            // Any exception while building or sending the mail is caught below, so a mail failure
            // does not prevent the ledger page itself from being written.
            try {
              StringBuilder st = new StringBuilder();
              //=================================START HTML BUILDER===============================================
              AppHelper.appendString(st, "<style  type=\"text/css\" >");
              // The stylesheet is read from the webapp path and embedded in the style block at the
              // top of the mail body.
              AppHelper.appendCssFile(st, "res/css/mailinvoice.css", true, settings.webappPath);
              AppHelper.appendString(st, "</style>");
              AppHelper.appendString(st, "<h1 style=\"margin:0; padding:0;text-align:center;\" >" + settings.getCompanyName() + "</h1>");
              if (AppHelper.isNotBlank(settings.getCompanySlogan())) {
                // The slogan line is added only when a non-blank slogan is configured.
                AppHelper.appendString(st, "<h3 style=\"margin:0; padding:0;text-align:center;\"><em>" + settings.getCompanySlogan() + "</em></h3> ");
              }
              AppHelper.appendString(st, "<hr/> ");
              AppHelper.appendString(st, "<h2 style=\"margin:0; padding:0;text-align:left;\">" + fileName + "</h2> ");
              // The ledger HTML already built in out is copied into the mail body; out itself is
              // left as is and is still written to the page at the end.
              st.append(out);
              // The footer is appended only when the session is impersonating.
              if (settings.isImpersonating()) {
                st.append(AppHelper.poweredByFooter(settings));
              }
              //=================================closeHTML============================================================
              if (settings.appDebugMode) {
                // Spaces are removed and slashes become underscores. With label Supplier and ID 12
                // this gives SupplierLedger_StatementofAccount_12_ followed by a random number
                // from 0 to 1000000 and .html, under the webapp tmp folder.
                fileName = AppHelper.joinPath(settings.webappPath, "tmp/") + "/" + (fileName.replace(" ", "").replace("/", "_")) + "_" + SupplierID + "_" + Math.round(Math.random() * 1000000) + ".html";
                // In debug mode a copy of the mail body is written to that file and the recipient,
                // subject and path are printed.
                AppHelper.writeFileText(fileName, st.toString());
                //
                System.out.println("EMAIl  background job: " + cemail + "\nSubject:" + message + "\n Filepath:" + fileName);
              }
              //===================================================
              AppHelper.sendMailIndexed(db, settings, recordoffset, cemail, message, st.toString(), null, true);
              //
            } catch (Exception ex) {
              // The stack trace goes to standard output and the exception is swallowed.
              ex.printStackTrace(System.out);
            }
          }
        }
        break;
      // Modes 4 and 5 add nothing to out, so writeOutput receives an empty body.
      case 4:
      case 5:
        break;
      default:
        //Show the filter form
        AppHelper.writeFormOpen(out, settings, scriptName);
        //
        AppHelper.appendPicker(out, settings, "supplierpicker", "SupplierID", AppHelper.translate(settings, settings.getSupplierLabel()) + "-ID", "onchangecallback", "$('#" + scriptName + "datatarget').empty();");
        //
        if (settings.isMultiCurrency()) {
          // The per-currency checkbox appears only when multi-currency is enabled, matching the
          // check buildLedger makes before adding currency columns.
          AppHelper.appendCheckboxOption(out, settings, "showeachcurrency", "1", "0", true, AppHelper.translate(settings, "Show each transacted currency column"), null);
        }
        // Submitting value 1 for SendToMail triggers the mail branch above, after a successful
        // ledger build.
        AppHelper.appendCheckboxOption(out, settings, "SendToMail", "1", "0", false, "Send the ledger to the " + settings.getSupplierLabel() + " email", null);
        //
        AppHelper.appendDateRangeFields(out, settings);
        // UTD 0 (Entry Date) is checked by default. UTD 1 (Transaction Date) makes buildLedger
        // filter and sort on the transaction date and drops every balance column, the
        // brought-forward row and the carried-down total.
        AppHelper.appendLabeledRow(out, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), (("<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"0\"  checked    />" + AppHelper.translate(settings, "Entry Date"))
                + ("  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"1\"  />" + AppHelper.translate(settings, "Transaction Date"))));

        AppHelper.writeFormFooter(out, settings, scriptName, 4);
        break;
    }
    // The title is the supplier label with an s appended followed by the translated word Ledger;
    // rpMode is passed so writeOutput receives the same mode that chose the format.
    AppHelper.writeOutput(request, response, db, settings, (settings.getSupplierLabel() + "s " + AppHelper.translate(settings, "Ledger")), out, rpMode);

  }

  // Returns false and writes a notice when no suppliers row matches SupplierID; otherwise it
  // writes the full ledger in the given format and returns true. SupplierID must already be
  // escaped, since it is concatenated into several queries unchanged. Format 1 gives HTML, 2 an
  // XML-like data block, 3 JSON, 8 comma-separated text, and 4 and 5 only run the queries.
  public boolean buildLedger(DbConnector db, SessionSettings settings, StringBuilder out, int format, String SupplierID, String fdate, String tdate, int UTD, boolean displaycurrbal) {
    // 
    ResultSetWrapper rs = db.query(" select * from `suppliers`  where  `ID`='" + SupplierID + "'");
    //=======================getting record
    if (rs.next()) { //exists
      // Created only in HTML format with per-currency display on, and every read of it sits inside
      // the HTML case under those same two conditions, so it is non-null wherever it is used.
      Map<Integer, CurrencyTotals> curbals = null;
      // Stays zero unless the first entry in range carries a positive SLTID pointing at a source
      // record.
      double balanceBF = 0;
      String otherentrynarrative = "";
      // The dates are escaped with the same helper as the supplier ID, since both are placed
      // inside quoted SQL literals.
      String fdateLiteral = escapeSqlLiteral(fdate);
      String tdateLiteral = escapeSqlLiteral(tdate);

      // Journal Type 1 becomes a credit with row type 3, and other journal types go in the debit
      // column with row type 4; vouchers not linked to a journal are debits with row type 5. Debit
      // and Credit are Amount times ToGCRate, while DAmount keeps the raw amount: 100 at rate 1.5
      // gives Debit 150 and DAmount 100. Rows sort by the chosen date, then DateTime_, then row
      // type.
      ResultSetWrapper rs_other_entry = db.query(" select * from (  select `SLTID`,`SLTType`, `DateTime`, `DateTime_`, `DateTime` as `EDate`, `Date` as `TDate`,`Remarks` as `Description`, `ID` as `RefNo`,IF(`Type`=1,3,4) as `Type`,IF(`Type`=0,`Amount`*`ToGCRate`,0) as `Debit`,IF(`Type`=1,`Amount`*`ToGCRate`,0) as `Credit`, `SCurrentBal` as `Balance`, `Amount` as `DAmount`,`Type` as `IsCredit`,`Currency` ,'Supp_JournalPrinter.jsp' as `Details` from `supp_journals` where `SupplierID`= '" + SupplierID + "' and " + (UTD == 1 ? "`Date`" : "`DateTime`") + " BETWEEN '" + fdateLiteral + "'  and '" + tdateLiteral + "'"
              + " Union "
              + " select `SLTID`,`SLTType`, `DateRegistered` as  `DateTime`, `DateRegistered_` as  `DateTime_` , `DateRegistered` as `EDate`,`Date` as `TDate`, `Purpose` as `Description`, `ID` as `RefNo`,5 as `Type`,`Amount`*`ToGCRate` as `Debit`,0 as `Credit`, `SCurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` ,'PVoucher_Printer.jsp' as `Details` from `pvoucher` where `SupplierID`= '" + SupplierID + "' and `SupplierJournalID`=0 and " + (UTD == 1 ? "`Date`" : "`DateRegistered`") + " BETWEEN '" + fdateLiteral + "'  and '" + tdateLiteral + "'"
              + ") as `Data`  order by `Data`." + (UTD == 1 ? "`TDate`" : "`DateTime`") + " ASC,`Data`.`DateTime_` ASC,`Data`.`Type` ASC");
      // Counts the brought-forward row as well as every entry row, and feeds the SN numbers and
      // the reported transaction totals.
      int count = 0;
      String rowclass = "";
      double totaldebit = 0;
      double totalcredit = 0;
      // Copies balanceBF while it is still zero; each entry row then overwrites it with that row's
      // Balance, so after the loop it holds the last row's running balance, or zero when no rows
      // matched.
      double finalbalance = balanceBF;
      //
      switch (format) {
        case 1:
          AppHelper.appendString(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"3\">" + AppHelper.joinWithBreaks(settings, "Entry Date") + "</th>"
                  + "<th st=\"3\">" + AppHelper.joinWithBreaks(settings, "Transaction Date") + "</th>"
                  + "<th st=\"0\">" + AppHelper.joinWithBreaks(settings, "Description") + "</th>"
                  + "<th st=\"0\">" + AppHelper.joinWithBreaks(settings, "Ref No") + "</th>");
          // Each non-zero currency adds a Debit and a Credit header, and rows and footer add the
          // same two cells per currency to stay aligned.
          if (displaycurrbal && settings.isMultiCurrency()) {
            //Add the currencies
            curbals = new HashMap<>();
            for (Currency c : settings.currencies) {
              // Currency id 0 is skipped here and in every row and footer loop, so the header and
              // cell counts match.
              if (c.getId() == 0) {
                continue;
              }
              AppHelper.appendString(out, "<th st=\"2\" class='remove_c_ifempty'>" + c.getName() + " (Debit)</th>");
              AppHelper.appendString(out, "<th st=\"2\" class='remove_c_ifempty'>" + c.getName() + " (Credit)</th>");
            }
          }

          // The Balance header is written only when UTD is 0, matching the balance cell in each
          // row.
          AppHelper.appendString(out, ("<th st=\"2\">" + AppHelper.joinWithBreaks(settings, "Debit") + "</th><th st=\"2\">" + AppHelper.joinWithBreaks(settings, "Credit") + "</th>" + (UTD == 0 ? ("<th st=\"2\">" + AppHelper.joinWithBreaks(settings, "Balance") + "</th>") : "") + "</tr></thead><tbody>"));
          break;
        case 2:
          // The opening data tag is closed by the Totals block after the rows.
          AppHelper.appendString(out, "<data>");
          break;
        case 3:
          // The records array opened here is closed, with the totals, after the rows.
          AppHelper.appendString(out, "{\"status\":\"1\",\"records\":[");
          break;
        case 4:
        case 5:
          break;
        case 8:
          // The header gains a Balance column only when UTD is 0, the same rule the row writer
          // uses.
          AppHelper.appendString(out, ("Date,EntryDate,Description,RefNo,Debit,Credit,Type" + (UTD == 0 ? ",Balance" : "") + ",class" + ""));
          AppHelper.appendString(out, "\n");
      }
      //Get the first record so we can know the balance brought forward
      //Check the type field
      if (rs_other_entry.next()) {
        // The first row is read here only to find a source record for the brought-forward balance;
        // a zero SLTID leaves balanceBF at zero.
        if (rs_other_entry.getInt("SLTID") > 0) {
          int refID = rs_other_entry.getInt("SLTID");
          int types = rs_other_entry.getInt("SLTType");
          String tab = "";
          String fdate_3 = "DateTime";
          String udate_3 = "DateTime_";
          // SLTType picks the source table and its date columns, 3 for supplier journals and 10
          // for payment vouchers; any other value leaves tab empty.
          switch (types) {
            case 3:
              tab = "supp_journals";
              fdate_3 = "DateTime";
              udate_3 = "DateTime_";
              break;
            case 10:
              tab = "pvoucher";
              fdate_3 = "DateRegistered";
              udate_3 = "DateRegistered_";
              break;
          }
          //
          ResultSetWrapper rs_balancebf = db.query("select  `SCurrentBal`,`" + udate_3 + "`,`" + fdate_3 + "` as `Date` from `" + tab + "` where `ID`=" + refID + " and `SupplierID`= '" + SupplierID + "'");
          rs_balancebf.next();
          // The brought-forward amount is the rounded SCurrentBal stored on that source record.
          balanceBF = rs_balancebf.getRoundedDouble("SCurrentBal");
          // The narrative names the source record's date, formatted in the session's zone and date
          // format.
          otherentrynarrative = ("Balance Brought Forward from " + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs_balancebf.getString("Date"), rs_balancebf.getString(udate_3)));

          rs_balancebf.refreshRows();
        }
      }

      // Rewinds after the peek above so the loop starts from the first entry again; without it the
      // first entry would be missing from both the rows and the totals.
      rs_other_entry.beforeFirst();
      // The brought-forward row is written only for a non-zero balance in entry-date mode. With it
      // and three entries, count ends at 4.
      if (balanceBF != 0 && UTD == 0) {
        //
        rowclass = (balanceBF < 0 ? "red" : "green");
        count++;
        switch (format) {
          case 1:
            // Date and reference cells stay blank so the narrative sits in the Description column.
            AppHelper.appendString(out, ("<tr><td></td><td></td><td>" + otherentrynarrative + "</td>" + "\t          <td></td>"));
            if (displaycurrbal && settings.isMultiCurrency()) {
              for (Currency cc : settings.currencies) {
                if (cc.getId() == 0) {
                  continue;
                }
                // Two empty cells per currency keep the row aligned with the per-currency headers.
                AppHelper.appendString(out, "<td/><td/>");
              }
            }
            // Debit and credit stay empty; only the balance cell is filled, coloured by its sign.
            AppHelper.appendString(out, ("<td class=\"red\"></td> \n" + "<td class=\"green\"></td> \n" + "<td class=\"" + rowclass + "\">" + AppHelper.formatAmountSymbol(balanceBF, settings.getCurrencyHtmlEntity()) + "</td>   "
                    + "</tr>"));
            break;
          case 2:
            // The brought-forward Result element leaves every field but Description, Balance and
            // class empty.
            AppHelper.appendString(out, ("<Result SN=\"" + count + "\" " + "Date=\"\" " + "EntryDate=\"\" " + "Description=\"" + AppHelper.escapeXmlAttr(otherentrynarrative) + "\" "
                    + "RefNo=\"\" " + "Debit=\"\" " + "Credit=\"\" " + "Type=\"\" " + "Balance=\"" + AppHelper.formatAmount(balanceBF, 2) + "\" " + "class=\"" + rowclass + "\" "
                    + "/>\t"));
            break;
          case 3:
            // The count == 1 test omits the leading comma on the first object, whether that object
            // is this row or the first entry.
            AppHelper.appendString(out, (((count == 1 ? "" : ",") + "{" + "\"SN\":\"" + count + "\" " + ",\"Date\":\"\" " + ",\"EntryDate\":\"\" " + ",\"Description\":\""
                    + AppHelper.escapeJsonString(otherentrynarrative) + "\" " + ",\"RefNo\":\"\" " + ",\"Debit\":\"\" " + ",\"Credit\":\"\" " + ",\"Type\":\"\" "
                    + ",\"Balance\":\"" + AppHelper.formatAmount(balanceBF, 2) + "\" "
                    + ",\"class\":\"" + rowclass + "\" ")));
            AppHelper.appendString(out, "}");
            break;
          case 8:
            // Leaves the date, entry date, reference, debit, credit and type fields empty and
            // fills the narrative, balance and class.
            AppHelper.appendString(out, (",," + AppHelper.escapeCsvField(otherentrynarrative) + "," + "," + "," + "," + "," + AppHelper.formatAmount(balanceBF, 2) + "," + rowclass));
            AppHelper.appendString(out, "\n");
            break;
        }
      }
      //

      //
      while (rs_other_entry.next()) {
        rowclass = (rowclass.equals("rbg") ? "" : "rbg");
        count++;
        // Totals add the converted amounts rounded row by row, so they equal the sum of the
        // displayed Debit and Credit values.
        totalcredit += rs_other_entry.getRoundedDouble("Credit");
        totaldebit += rs_other_entry.getRoundedDouble("Debit");
        finalbalance = rs_other_entry.getRoundedDouble("Balance");
        // Each entry's class follows the sign of its own running balance.
        String underlinered = (finalbalance < 0 ? "red" : "green");
        switch (format) {
          case 1:
            // Both date cells are formatted with the row's DateTime_ as the second argument; the
            // reference opens the page named in Details with RefNo as its ID.
            AppHelper.appendString(out, ("<tr><td>" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs_other_entry.getString("EDate"), rs_other_entry.getString("DateTime_")) + "</td>"
                    + "<td>" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs_other_entry.getString("TDate"), rs_other_entry.getString("DateTime_")) + "</td>"
                    + "<td>" + AppHelper.escapeXmlAttr(rs_other_entry.getString("Description")) + "</td>" + "\t          "
                    + "<td><a onclick=\"loadPrintPop('" + rs_other_entry.getString("Details") + "?ID=" + rs_other_entry.getString("RefNo") + "&rto=1','" + AppHelper.translate(settings, "Transaction Details") + ":"
                    + rs_other_entry.getString("RefNo") + "')\"" + "title=\"" + AppHelper.translate(settings, "View Transaction Details") + ": ID=" + rs_other_entry.getString("RefNo") + "\" " + " >"
                    + rs_other_entry.getString("RefNo") + "</a>" + "</td>"));
            if (displaycurrbal && settings.isMultiCurrency()) {
              for (Currency cc : settings.currencies) {
                if (cc.getId() == 0) {
                  continue;
                }
                // Only the column pair for the row's own currency receives the raw DAmount, in the
                // debit cell when IsCredit is 0 and the credit cell when it is 1.
                if (rs_other_entry.getInt("Currency") == cc.getId()) {
                  AppHelper.appendString(out, ("<td class=\"red\">" + (rs_other_entry.getInt("IsCredit") == 0 ? AppHelper.formatAmountSymbol(rs_other_entry.getRoundedDouble("DAmount"), settings.getCurrencyHtmlEntityAt(rs_other_entry.getInt("Currency"))) : "") + "</td>"
                          + "<td class=\"green\">" + (rs_other_entry.getInt("IsCredit") == 1 ? AppHelper.formatAmountSymbol(rs_other_entry.getRoundedDouble("DAmount"), settings.getCurrencyHtmlEntityAt(rs_other_entry.getInt("Currency"))) : "") + "</td>"));
                  //
                  CurrencyTotals currentbal = curbals.get(rs_other_entry.getInt("Currency"));
                  // A currency's totals holder is created on its first entry and reused for later
                  // entries.
                  if (currentbal == null) {
                    currentbal = new CurrencyTotals(rs_other_entry.getInt("Currency"));
                    curbals.put(rs_other_entry.getInt("Currency"), currentbal);
                  }
                  // Slot 1 collects debits and slot 2 credits; the footer reads them back with
                  // getAmount(1) and getAmount(2).
                  if (rs_other_entry.getInt("IsCredit") == 0) { //Debit
                    currentbal.add(1, rs_other_entry.getRoundedDouble("DAmount"));
                  } else {
                    currentbal.add(2, rs_other_entry.getRoundedDouble("DAmount"));
                  }
                } else {
                  // Currencies other than the row's get an empty pair to keep the column count.
                  AppHelper.appendString(out, "<td/><td/>");
                }
              }
            }
            // The default-currency columns show the converted Debit and Credit; the balance cell
            // appears only when UTD is 0.
            AppHelper.appendString(out, ("<td class=\"red\">" + AppHelper.formatAmountSymbol(rs_other_entry.getRoundedDouble("Debit"), settings.getCurrencyHtmlEntity()) + "</td> \n"
                    + "<td class=\"green\">" + AppHelper.formatAmountSymbol(rs_other_entry.getRoundedDouble("Credit"), settings.getCurrencyHtmlEntity()) + "</td> \n"
                    + (UTD == 0 ? ("<td class=\"" + underlinered + "\">" + AppHelper.formatAmountSymbol(rs_other_entry.getRoundedDouble("Balance"), settings.getCurrencyHtmlEntity()) + "</td>   ") : "")
                    + "</tr>"));
            break;
          case 2:
            // Date carries TDate and EntryDate carries EDate; Balance is added only when UTD is 0.
            AppHelper.appendString(out, ("<Result SN=\"" + count + "\" " + "Date=\"" + rs_other_entry.getString("TDate") + "\" " + "EntryDate=\"" + rs_other_entry.getString("EDate") + "\" "
                    + "Description=\"" + AppHelper.escapeXmlAttr(rs_other_entry.getString("Description")) + "\" " + "RefNo=\"" + AppHelper.escapeXmlAttr(rs_other_entry.getString("RefNo")) + "\" "
                    + "Debit=\"" + AppHelper.formatAmount(rs_other_entry.getRoundedDouble("Debit"), 2) + "\" " + "Credit=\"" + AppHelper.formatAmount(rs_other_entry.getRoundedDouble("Credit"), 2) + "\" "
                    + "Type=\" " + rs_other_entry.getString("Type") + "  \" \n" + (UTD == 0 ? "Balance=\"" + AppHelper.formatAmount(rs_other_entry.getRoundedDouble("Balance"), 2) + "\" " : "") + "class=\"" + underlinered + "\" "
                    + "/>\t"));
            break;
          case 3:
            // A comma precedes every object after the first, and all values, numbers included, are
            // written as JSON strings.
            AppHelper.appendString(out, (((count == 1 ? "" : ",") + "{" + "\"SN\":\"" + count + "\" " + ",\"Date\":\"" + rs_other_entry.getString("TDate") + "\" " + ",\"EntryDate\":\"" + rs_other_entry.getString("EDate") + "\" "
                    + ",\"Description\":\"" + AppHelper.escapeJsonString(rs_other_entry.getString("Description")) + "\" " + ",\"RefNo\":\"" + AppHelper.escapeJsonString(rs_other_entry.getString("RefNo")) + "\" "
                    + ",\"Debit\":\"" + AppHelper.formatAmount(rs_other_entry.getRoundedDouble("Debit"), 2) + "\" " + ",\"Credit\":\"" + AppHelper.formatAmount(rs_other_entry.getRoundedDouble("Credit"), 2) + "\" "
                    + ",\"Type\":\" " + rs_other_entry.getString("Type") + "  \" \n" + (UTD == 0 ? ",\"Balance\":\"" + AppHelper.formatAmount(rs_other_entry.getRoundedDouble("Balance"), 2) + "\" " : "") + ",\"class\":\"" + underlinered
                    + "\" ")));
            AppHelper.appendString(out, "}");
            break;
          case 8:
            // Description and RefNo go through escapeCsvField, while amounts are appended as raw
            // rounded doubles rather than through formatAmount.
            AppHelper.appendString(out, ("" + rs_other_entry.getString("TDate") + "," + rs_other_entry.getString("EDate") + "," + AppHelper.escapeCsvField(rs_other_entry.getString("Description")) + ","
                    + AppHelper.escapeCsvField(rs_other_entry.getString("RefNo")) + "," + rs_other_entry.getRoundedDouble("Debit") + "," + rs_other_entry.getRoundedDouble("Credit")
                    + "," + rs_other_entry.getString("Type") + (UTD == 0 ? "," + rs_other_entry.getRoundedDouble("Balance") : "") + "," + underlinered));
            AppHelper.appendString(out, "\n");
            break;
        }
      }

      rs_other_entry.refreshRows();
      //
      switch (format) {
        case 1:
          AppHelper.appendString(out, "</tbody>");
          //
          if (displaycurrbal && settings.isMultiCurrency()) {
            // The footer row with per-currency totals is written only when the per-currency
            // columns were shown.
            AppHelper.appendString(out, "<tfoot><tr>");
            // Four empty cells sit under the two date, description and reference columns.
            AppHelper.appendString(out, "<th/><th/><th/><th/>");
            for (Currency cc : settings.currencies) {
              if (cc.getId() == 0) {
                continue;
              }
              // A currency with no entries gets a fresh CurrencyTotals in place of null so its
              // footer cells still render.
              CurrencyTotals currentbal = curbals.get(cc.getId());
              if (currentbal == null) {
                currentbal = new CurrencyTotals(cc.getId());
              }
              AppHelper.appendString(out, ("<th class=\"red\">" + AppHelper.formatAmountSymbol(currentbal.getAmount(1), settings.getCurrencyHtmlEntityAt(cc.getId())) + "</th>"));
              AppHelper.appendString(out, ("<th class=\"green\">" + AppHelper.formatAmountSymbol(currentbal.getAmount(2), settings.getCurrencyHtmlEntityAt(cc.getId())) + "</th>"));
            }
            // Grand totals in the default currency follow; the trailing empty cell sits under the
            // Balance column when it exists.
            AppHelper.appendString(out, ("<th class=\"red\">" + AppHelper.formatAmountSymbol(totaldebit, settings.getCurrencyHtmlEntity()) + "</th>"
                    + "<th class=\"green\">" + AppHelper.formatAmountSymbol(totalcredit, settings.getCurrencyHtmlEntity()) + "</th>"
                    + (UTD == 0 ? "<th/>" : "") + "</tr></tfoot>"));
          }
          // Two summary panels follow the table: supplier details, then the period,
          // brought-forward balance, count, totals and carried-down balance, the balance lines
          // only in entry-date mode.
          AppHelper.appendString(out, "</table></div>");
          //
          AppHelper.appendString(out, ("<div class=\"col-sm-6\" >"
                  + "          <table class=\"table table-condensed table-striped table-hover\" >" + "<tr>"
                  + ("<td>" + AppHelper.joinWithSpaces(settings, settings.getSupplierLabel()) + "-ID" + ":</td>")
                  + ("<td>" + rs.getString("ID") + "</td>")
                  + ("</tr>"
                          + "<tr>")
                  + ("<td>" + AppHelper.joinWithSpaces(settings, "Contact Name") + " :</td>")
                  + ("<td>" + AppHelper.escapeXmlAttr(rs.getString("ContactName")) + "</td>")
                  + ("</tr>"
                          + "<tr>")
                  + ("<td>" + AppHelper.joinWithSpaces(settings, "Company Name") + ":</td>")
                  + ("<td>" + AppHelper.escapeXmlAttr(rs.getString("CompanyName")) + "</td>")
                  + ("</tr>"
                          + "<tr>")
                  + ("<td>" + AppHelper.joinWithSpaces(settings, "Address") + ":</td>")
                  + ("<td>" + AppHelper.escapeXmlAttr(rs.getString("Address")) + "</td>")
                  + ("</tr>"
                          + "<tr>")
                  + ("<td>" + AppHelper.joinWithSpaces(settings, "Mobile Number") + ": </td>")
                  + ("<td>" + AppHelper.escapeXmlAttr(rs.getString("MobileNumber")) + "</td>")
                  + ("</tr>"
                          + "</table>"
                          + "</div>")
                  //
                  + ("<div class=\"col-sm-6\" >"
                  + "          <table class=\"table table-condensed table-striped table-hover\" >"
                  + "<tr>")
                  + ("<td    >" + AppHelper.joinWithSpaces(settings, "Duration of time") + ":</td>")
                  + ("<td class=\"bold\" >" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), fdate, "") + "  TO  " + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), tdate, "") + "</td>")
                  + ("</tr>"
                          + (balanceBF != 0 && UTD == 0 ? ("             <tr><td>" + AppHelper.joinWithSpaces(settings, "Balance Brought Forward") + ":</td>"
                          + "<td class=\"bold\" >" + AppHelper.formatAmountSymbol(balanceBF, settings.getCurrencyHtmlEntity()) + "</td>"
                          + "</tr>") : "")
                          + "<tr>")
                  + ("<td    >" + AppHelper.joinWithSpaces(settings, "Total Transactions") + ":</td>")
                  + ("<td class=\"bold\" >" + AppHelper.formatAmountPlain(count) + "</td>")
                  + ("</tr>"
                          + "<tr>")
                  + "<td>" + AppHelper.joinWithSpaces(settings, "Total Debit") + ":</td>"
                  + "<td class=\"bold\" >" + AppHelper.formatAmountSymbol(totaldebit, settings.getCurrencyHtmlEntity()) + "</td>"
                  + ("</tr>"
                          + "<tr>")
                  + "<td>" + AppHelper.joinWithSpaces(settings, "Total Credit") + ":</td>"
                  + "<td class=\"bold\" >" + AppHelper.formatAmountSymbol(totalcredit, settings.getCurrencyHtmlEntity()) + "</td>"
                  + ("</tr>"
                          + (UTD == 0 ? ("<tr><td>" + AppHelper.joinWithSpaces(settings, "Balance Carried Down") + ":</td>"
                          + "<td class=\"bold\" >" + AppHelper.formatAmountSymbol(finalbalance, settings.getCurrencyHtmlEntity()) + "</td>"
                          + "</tr>") : "")
                          + "</table>"
                          + "</div>")));
          break;
        case 2:
          // The Totals element carries the summary and supplier details and closes the data
          // wrapper opened before the rows.
          AppHelper.appendString(out, ("<Totals \n"
                  + (UTD == 0 ? "baalancebroughtforward=\"" + AppHelper.formatAmount(balanceBF, 2) + "\" " : "")
                  + "TotalTransactions=\"" + AppHelper.formatAmountPlain(count) + "\" "
                  + "totaldebit=\"" + AppHelper.formatAmount(totaldebit, 2) + "\" "
                  + "totalcredit=\"" + AppHelper.formatAmount(totalcredit, 2) + "\" "
                  + (UTD == 0 ? "balancec_d=\"" + AppHelper.formatAmount(finalbalance, 2) + "\" " : "")
                  + "Currency=\"" + settings.getCurrency() + "\" "
                  + "CurrencySymbol=\"" + settings.getCurrencyHtmlEntity() + "\" "
                  + "Duration=\"" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), fdate, "") + "  TO  " + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), tdate, "") + "\" "
                  + "SupplierID=\"" + rs.getString("ID") + "\" "
                  + "SupplierContactName=\"" + AppHelper.escapeXmlAttr(rs.getString("ContactName")) + "\" "
                  + "SupplierCompanyName=\"" + AppHelper.escapeXmlAttr(rs.getString("CompanyName")) + "\" "
                  + "SupplierAddress=\"" + AppHelper.escapeXmlAttr(rs.getString("Address")) + "\" "
                  + "SupplierMobileNumber=\"" + rs.getString("MobileNumber") + "\" "
                  + "   />"
                  + "</data>"));
          break;
        case 3:
          // Closes the records array and the outer object; recordcount is the raw count, and
          // TotalTransactions is the same count through formatAmountPlain.
          AppHelper.appendString(out, ("],\"recordcount\":\"" + count + "\" "
                  + (UTD == 0 ? ",\"baalancebroughtforward\":\"" + AppHelper.formatAmount(balanceBF, 2) + "\" " : "")
                  + ",\"TotalTransactions\":\"" + AppHelper.formatAmountPlain(count) + "\" "
                  + ",\"totaldebit\":\"" + AppHelper.formatAmount(totaldebit, 2) + "\" "
                  + ",\"totalcredit\":\"" + AppHelper.formatAmount(totalcredit, 2) + "\" "
                  + (UTD == 0 ? ",\"balancec_d\":\"" + AppHelper.formatAmount(finalbalance, 2) + "\" " : "")
                  + ",\"Currency\":\"" + settings.getCurrency() + "\" "
                  + ",\"CurrencySymbol\":\"" + settings.getCurrencyHtmlEntity() + "\" "
                  + ",\"Duration\":\"" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), fdate, "") + "  TO  " + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), tdate, "") + "\" "
                  + ",\"SupplierID\":\"" + rs.getString("ID") + "\" "
                  + ",\"SupplierContactName\":\"" + AppHelper.escapeJsonString(rs.getString("ContactName")) + "\" "
                  + ",\"SupplierCompanyName\":\"" + AppHelper.escapeJsonString(rs.getString("CompanyName")) + "\" "
                  + ",\"SupplierAddress\":\"" + AppHelper.escapeJsonString(rs.getString("Address")) + "\" "
                  + ",\"SupplierMobileNumber\":\"" + rs.getString("MobileNumber") + "\" "
                  + "}"));
          break;
        case 8:
          // In headless mode the comma-separated output ends after the entry rows, with no summary
          // lines.
          if (!settings.headlessMode) {
            AppHelper.appendString(out, ("\nRecordCount:," + count + "\n"
                    + (UTD == 0 ? "baalancebroughtforward:,\"" + AppHelper.formatAmount(balanceBF, 2) + "\"\n" : "")
                    + "TotalTransactions:,\"" + AppHelper.formatAmountPlain(count) + "\"\n"
                    + "totaldebit:,\"" + AppHelper.formatAmount(totaldebit, 2) + "\"\n"
                    + "totalcredit:,\"" + AppHelper.formatAmount(totalcredit, 2) + "\"\n"
                    + (UTD == 0 ? "balancec_d:,\"" + AppHelper.formatAmount(finalbalance, 2) + "\"\n" : "")
                    + "Currency:,\"" + settings.getCurrency() + "\"\n"
                    + "CurrencySymbol:,\"" + settings.getCurrencyHtmlEntity() + "\"\n"
                    + "Duration:,\"" + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), fdate, "") + "  TO  " + AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), tdate, "") + "\"\n"
                    + "SupplierID:,\"" + rs.getString("ID") + "\"\n"
                    + "SupplierContactName:,\"" + AppHelper.escapeCsvField(rs.getString("ContactName")) + "\"\n"
                    + "SupplierCompanyName:,\"" + AppHelper.escapeCsvField(rs.getString("CompanyName")) + "\"\n"
                    + "SupplierAddress:,\"" + AppHelper.escapeCsvField(rs.getString("Address")) + "\"\n"
                    + "SupplierMobileNumber:,\"" + rs.getString("MobileNumber") + "\"\n"));
          }
          break;
      }
      //
      rs_other_entry.refreshRows();
      rs.refreshRows();
      //
      return true;
    } else {//no record
      // With no matching supplier row, a notice goes to the footer buffer, the reply is written to
      // out, and false stops the caller's mail step.
      settings.setFooterBuffer("You are not allowed to view info for the specified record");
      AppHelper.appendReply(out, settings, null);
      return false;
    }

  }

  // Doubles each backslash, then each single quote, so a\b'c becomes a\\b''c; null passes through
  // as null.
  private static String escapeSqlLiteral(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  @Override
  public String getServletInfo() {
    // Returns the same name the servlet is registered under.
    return "Supp_Ledger";
  }
}
