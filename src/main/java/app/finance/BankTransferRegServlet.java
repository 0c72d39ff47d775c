/*
 * Registers a fund transfer between two bank accounts and moves the converted amount from one to
 * the other. With no recognised `rpMode`, it builds a form with source and destination account
 * pickers, rate fields and amount fields, plus client script that recomputes the destination
 * amount as the user types. Modes 4 and 5 validate the posted values and read both account rows.
 * They then write two linked `banktransfers` rows, adjust both balances and post a journal inside
 * one transaction. Logging and notification run only after a successful commit. Every mode ends in
 * the same `writeOutput` call.
 */
package app.finance;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the servlet path and its `.jsp` alias reach this class.
 */
@WebServlet(name = "Fin_BankTransferReg", urlPatterns = {"/Fin_BankTransferReg", "/Fin_BankTransferReg.jsp"})
public class BankTransferRegServlet extends BaseServlet {

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
    // Session and module access are checked before any parameter is read. The module code is
    // passed exactly as given.
    AppHelper.checkSession(request, response, settings, db);
    AppHelper.checkModuleAccess(request, settings, db, "118", true);
    // Declarations
    int InID = 0, OutID = 0, SBankAccID = 0, BSBLTID = 0, DBankAccID = 0, BDBLTID = 0;
    // The script name prefixes every client-side id and function, such as
    // `pU.ps.<scriptName>.calcamount`. This keeps the two amount fields and their handlers
    // distinct from other pages.
    String scriptName = AppHelper.getScriptName(request);
    //create buffer for the html page between head and body...
    StringBuilder bodyBuffer = new StringBuilder();

    int rpMode = AppHelper.getIntParam(request, "rpMode");
    // Modes 1 to 3 add nothing to the body, so only the page wrapper is written.
    switch(rpMode) {
      case 1:
      case 2:
      case 3:
        break;
      // Any `rpMode` outside 1 to 5 renders the entry form.
      default:
        // The form posts back with `rpMode=4`, which sends the submission to the save branch
        // below.
        AppHelper.writeFormHeader(bodyBuffer, settings, scriptName, new String[]{"rpMode", "4"});
        AppHelper.appendDateField(bodyBuffer, settings, "DateTransfered", AppHelper.translate(settings, "Date Transfered"));
        // When an account row is picked, the `bankaccselected` callback reads that row's seventh
        // cell as the currency value, its second cell as name and symbol, and its ninth cell as
        // the rate. It stores the rate as `ToGCRate_S` and recomputes the destination amount.
        AppHelper.writePopupPicker(bodyBuffer, settings, "bankaccountpicker", "SBankAccID", AppHelper.translate(settings, "Source Bank Account"), new String[]{"popupcallback", "pU.ps."+scriptName+".bankaccselected", "popupextrahint", scriptName +"j50:c1"});
        // Editing this rate field by hand overwrites the stored source rate and triggers the same
        // recalculation.
        AppHelper.appendAmountFieldNamed(bodyBuffer, settings, scriptName, "pU.ps." + scriptName + ".ToGCRate_S=this.value;pU.ps." + scriptName + ".calcamount()");
        AppHelper.appendAmountFieldWithOptions(bodyBuffer, settings, "Amount", 0., settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Amount to deduct"), true, scriptName, "id", scriptName + "Amount", "onchange", "pU.ps." + scriptName + ".calcamount()");
        AppHelper.writePopupPicker(bodyBuffer, settings, "bankaccountpicker", "DBankAccID", AppHelper.translate(settings, "Destination Bank Account"), new String[]{"popupcallback", "pU.ps."+scriptName+".bankaccselected2", "popupextrahint", scriptName +"j50:d1"});
        AppHelper.appendAmountFieldNamed(bodyBuffer, settings, scriptName + "2", "pU.ps." + scriptName + ".ToGCRate_D=this.value;pU.ps." + scriptName + ".calcamount()");
        // The destination amount is read-only and filled only by `calcamount`, which computes
        // `Amount * ToGCRate_S / ToGCRate_D` rounded to 2 places. Both rates start at 1, so before
        // any account is picked the two amounts match. For example, 100 at source rate 1.5 and
        // destination rate 0.75 shows 200.00.
        AppHelper.appendAmountFieldWithOptions(bodyBuffer, settings, "Amount2", 0., settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Amount to add"), false, scriptName + "2", "id", scriptName + "Amount2", "readonly", "readonly");
        AppHelper.appendTextField(bodyBuffer, settings, "RefNo", "", AppHelper.translate(settings, "Ref No(Transaction Id)"), scriptName + "RefNo", 20);
        AppHelper.appendTextAreaField(bodyBuffer, settings, "Notes", "", AppHelper.translate(settings, "Notes"), null, false, "maxlength", "250", "rows", "2");
        // client-side handlers: take the rate of the picked account and convert the amount
        AppHelper.appendString(bodyBuffer, "<script type=\"text/javascript\">pU.ps." + scriptName + ".bankaccselected=function(elem,trobj)\n"
            + "{\n"
            + "var val=$(trobj).children().eq(6).text();\n"
            + "var symbol=$(trobj).children().eq(1).text();\n"
            + "var name=$(trobj).children().eq(1).text();\n"
            + "var togcrate=$(trobj).children().eq(8).text();\n"
            + "pU.ps." + scriptName + ".ToGCRate_S=togcrate;"
            + "TransactionCurrencyChanged('" + scriptName + "',val,name,symbol,togcrate,0);\n"
            + "pU.ps." + scriptName + ".calcamount();\n"
            + "};\n"

            + "pU.ps." + scriptName + ".bankaccselected2=function(elem,trobj)\n"
            + "{\n"
            + "var val=$(trobj).children().eq(6).text();\n"
            + "var symbol=$(trobj).children().eq(1).text();\n"
            + "var name=$(trobj).children().eq(1).text();\n"
            + "var togcrate=$(trobj).children().eq(8).text();\n"
            + "pU.ps." + scriptName + ".ToGCRate_D=togcrate;"
            + "TransactionCurrencyChanged('" + scriptName + "2',val,name,symbol,togcrate,0);\n"
            + "pU.ps." + scriptName + ".calcamount();\n"
            + "};\n"
            + "pU.ps." + scriptName + ".ToGCRate_S=1;"
            + "pU.ps." + scriptName + ".ToGCRate_D=1;"

            + "pU.ps." + scriptName + ".calcamount=function()\n"
            + "{\n"
            + "$$('" + scriptName + "Amount2').value=format(todecimal((filter($$$('" + scriptName + "Amount'))*pU.ps." + scriptName + ".ToGCRate_S)/pU.ps." + scriptName + ".ToGCRate_D,2));"
            + "};\n"
            + "</script>");

        //List the Bank Accounts Available for Selection
        AccountingReport.writeAccountPicker(bodyBuffer, settings, db, scriptName, 50);
        // The footer script is appended after the account picker list, so it follows all the form
        // markup.
        AppHelper.appendFooterScript(bodyBuffer, settings, scriptName);
        break;
      case 4:
      case 5:
        try {
          // The request is prepared before any submitted value is read.
          AppHelper.prepareRequest(request, db, settings);
          // check table record limit
          AppHelper.checkRecordLimit2(db, settings, "`banktransfers`", AppHelper.translate(settings, "Bank Transfer"));
          // get data
          String DateTransfered = AppHelper.getDateValue(request, settings, "DateTransfered");
          // Only the source amount is taken from the request. The destination amount posted by the
          // form is ignored and recalculated on the server.
          DBankAccID = AppHelper.getIntValue(request, "DBankAccID");
          SBankAccID = AppHelper.getIntValue(request, "SBankAccID");
          String RefNo = AppHelper.getStringValue(request, "RefNo");
          double Amount = AppHelper.getDoubleValue(request, "Amount");
          String notes = AppHelper.getLimitedText(request, "Notes", 250);
          //Some validation
          if (DBankAccID == SBankAccID) {
            // The checks run in order and the first failing one decides the message. Each throws a
            // `ConnectionException`, which the generic catch below puts into the footer before any
            // database write.
            throw new ConnectionException(AppHelper.translate(settings, "Source and destination bank accounts are thesame"));
          } else if (AppHelper.isMissing(Amount)||Amount<=0) {
            // A zero or negative amount is rejected along with a missing one.
            throw new ConnectionException(AppHelper.translate(settings, "Amount") + " " + AppHelper.translate(settings, "not provided"));
          } else if (AppHelper.isMissing(SBankAccID)) {
            // Only the source account is tested for absence here. A destination id with no row
            // fails later at the lookup.
            throw new ConnectionException(AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "not provided"));
          } else if (AppHelper.isBlank(RefNo)) {
            throw new ConnectionException(AppHelper.translate(settings, "Transaction") + " " + AppHelper.translate(settings, "Reference") + " " + AppHelper.translate(settings, "Number") + " " + AppHelper.translate(settings, "not provided"));
          } else if(DatePeriodList.isBefore(AppHelper.todayDate(), DateTransfered)) {
            // A date after today is rejected, while a transfer dated today passes.
            throw new ConnectionException(AppHelper.translate(settings, "Specified date is in the future"));
          }
          //source account
          int SBankAccType=0,DBankAccType=0,BSBLTType=0,BDBLTType=0,SGLAM=0,DGLAM=0;
          // Only the first returned row is used, and a missing row aborts with the id in the
          // message.
          ResultSetWrapper banktable = db.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + SBankAccID + "'");
          if (!banktable.next()) {
            throw new ConnectionException(AppHelper.translate(settings, "Source") + " " + AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "not found") + " " + AppHelper.translate(settings, "for") + " ID:" + SBankAccID);
          }
          SGLAM = banktable.getInt("GLAM");
          SBankAccType = banktable.getInt("Currency");
          // The rate is resolved for the source account's currency and later multiplies the source
          // amount.
          float SToGCRate = AppHelper.getToGcRate(request, settings, SBankAccType);
          // This balance is computed from the value just read and is stored as `BCurrentBal` on
          // the source transfer row. The `bankacc` update later subtracts from the stored column
          // itself instead.
          double SNewCurrentBal = banktable.getRoundedDouble("CurrentBal") - Amount;
          BSBLTID = banktable.getInt("BLTID");
          BSBLTType = banktable.getInt("BLTType");
          //destination account
          banktable = db.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + DBankAccID + "'");
          if (!banktable.next()) {
            throw new ConnectionException(AppHelper.translate(settings, "Destination") + " " + AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "not found") + " " + AppHelper.translate(settings, "for") + " ID:" + DBankAccID);
          }
          DGLAM = banktable.getInt("GLAM");
          DBankAccType = banktable.getInt("Currency");
          // The destination rate is resolved the same way for the destination account's currency.
          float DToGCRate = AppHelper.getToGcRate(request, settings, DBankAccType);
          // amount converted into the destination account's currency
          double DAmount = (Amount * SToGCRate) / DToGCRate;
          // The converted amount is `Amount * SToGCRate / DToGCRate`. For example, 100 at rates
          // 1.5 and 0.75 gives 150 / 0.75 = 200, and that 200 is added to the destination balance.
          double DNewCurrentBal = banktable.getRoundedDouble("CurrentBal") + DAmount;
          BDBLTID = banktable.getInt("BLTID");
          BDBLTType = banktable.getInt("BLTType");
          // Each text value is escaped once and reused in both inserts.
          String sqlDateTransfered = sqlText(DateTransfered);
          String sqlRefNo = sqlText(RefNo);
          String sqlNotes = sqlText(notes);
          // The transaction starts only after all validation and reads, so a rejected request
          // writes nothing.
          db.beginTransaction();
          // The first row is the destination side (`Type=0`), recorded in the destination currency
          // with the converted amount. Its partner does not exist yet, so `INOUTID` is left unset
          // here.
          db.executeUpdate("INSERT INTO `banktransfers` set `ID`=seq_next_val('banktransfers') "
              + ",`DateTime`=UTC_TIMESTAMP()"
              + ",`DateTime_`=UTC_TIMESTAMP()"
              + ",`DateTransfered`='" + sqlDateTransfered + "' "
              + ",`Currency`='" + DBankAccType + "' "
              + ",`ToGCRate`='" + DToGCRate + "' "
              + ",`Amount`='" + (DAmount) + "' "
              + ",`RefNo`='" + (sqlRefNo) + "' "
              + ",`UserID`='" + settings.getUserId() + "' "
              + ",`Notes`='" + (sqlNotes) + "'"
              + ",`LocationID`='" + (settings.getLocationId()) + "'"
              + ",`Type`=0" //IN OUT type.
              + ",`BankAccID`='" + DBankAccID + "' "
              + ",`BLTID`='" + (BDBLTID) + "'"
              + ",`BLTType`='" + (BDBLTType) + "'"
              + ",`BCurrentBal`='" + (DNewCurrentBal) + "'" + ""
          );
          // The destination row's new id is kept in `OutID`, so the source row can reference it.
          OutID = db.getLastSequenceInsertId();
          // The second row is the source side (`Type=1`), recorded in the source currency with the
          // original amount and already linked to `OutID`.
          db.executeUpdate("INSERT INTO `banktransfers` set `ID`=seq_next_val('banktransfers') "
              + ",`DateTime`=UTC_TIMESTAMP()"
              + ",`DateTime_`=UTC_TIMESTAMP()"
              + ",`DateTransfered`='" + sqlDateTransfered + "' "
              + ",`Currency`='" + SBankAccType + "' "
              + ",`ToGCRate`='" + SToGCRate + "' "
              + ",`Amount`='" + Amount + "' "
              + ",`RefNo`='" + (sqlRefNo) + "' "
              + ",`UserID`='" + settings.getUserId() + "' "
              + ",`Notes`='" + (sqlNotes) + "'"
              + ",`LocationID`='" + (settings.getLocationId()) + "'"
              + ",`Type`=1" //IN OUT type
              + ",`BankAccID`='" + SBankAccID + "' "
              + ",`BLTID`='" + (BSBLTID) + "'"
              + ",`BLTType`='" + (BSBLTType) + "'"
              + ",`BCurrentBal`='" + (SNewCurrentBal) + "'"
              + ",`INOUTID`='" + (OutID) + "'" + ""
          );
          // With both ids known, the next update back-links the destination row to this source
          // row.
          InID = db.getLastSequenceInsertId();
          // link the two transfer records to each other
          db.executeUpdate("update `banktransfers` set `INOUTID`='" + InID + "' where `ID`=" + OutID);
          // The source account is debited in its own currency, and its `BLTID` and `BLTType` are
          // pointed at the source transfer row using type value 9 as given.
          db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal` - " + Amount + ",`BLTID`='" + InID + "',`BLTType`='" + 9 + "'   where  `ID`='" + SBankAccID + "'");
          // The destination account is credited with the converted amount and pointed at the
          // destination transfer row with type 8.
          db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal` + " + DAmount + ",`BLTID`='" + OutID + "',`BLTType`='" + 8 + "'   where  `ID`='" + DBankAccID + "'");
          // The account's `GLAM` value is handed to the journal through a request attribute only
          // when it is positive. With zero, no attribute is set.
          if(SGLAM>0){
            request.setAttribute("DiC_50_Man", SGLAM);
          }
          if(DGLAM>0){
            request.setAttribute("DiD_50_Man", DGLAM);
          }
          // The journal amount is the source amount times the source rate, which is 150 in the
          // example above. It is posted inside the same transaction.
          AccountingReport.postJournal(request, db, settings, OutID, 50, Amount * SToGCRate, DateTransfered, "Bank to Bank Fund Transfer with ID:" + OutID);
          // The submission is recorded before commit, so it is part of the same transaction.
          AppHelper.recordSubmission(request, db, settings);
          // A failed commit turns the database errors into an exception. This skips the log, the
          // notification and the success header, and shows the errors in the footer.
          if(!db.commitSafely()) {
            throw new ConnectionException(db.getLastErrors());
          }
          // The activity log and the notification that follows both run only after a successful
          // commit and carry both transfer ids.
          AppHelper.logActivity(request, settings, db, AppHelper.translatePlain(settings, "Registered") + " " + AppHelper.translatePlain(settings, "Bank Transfer") + " " + AppHelper.translatePlain(settings, "with") + " " + AppHelper.translatePlain(settings, "OUT") + "-ID:" + InID + " " + AppHelper.translatePlain(settings, "IN") + "-ID" + OutID);
          // The notification amount is shown in the source currency, and the notes are passed
          // separately.
          AppHelper.sendNotification(settings, db, 22, AppHelper.translatePlain(settings, "Registered") + " " + AppHelper.translatePlain(settings, "Bank Transfer") + " " + AppHelper.translatePlain(settings, "with") + " " + AppHelper.translatePlain(settings, "OUT") + "-ID:" + InID + " " + AppHelper.translatePlain(settings, "IN") + "-ID" + OutID + " " + AppHelper.translatePlain(settings, "Amount") + ":" + settings.getCurrencyNameAt(SBankAccType) + Amount, "", notes);
          settings.setHeaderBuffer(AppHelper.translate(settings, "Bank Transfer") + " " + AppHelper.translate(settings, "of") + " : " + settings.getCurrencyNameAt(SBankAccType) + " " + Amount + " " + AppHelper.translate(settings, "registered"));
          banktable.refreshRows();
        } catch (SQLException sqlex) {
          // SQL failures are logged with the last query and the servlet name. This branch sets no
          // footer message.
          AppHelper.logSqlError(db.getLastQuery(), sqlex, settings, getServletInfo());
        } catch (Exception ex) {
          // Validation failures and commit failures arrive here, and their message is shown to the
          // user in the footer.
          settings.setFooterBuffer(ex.getMessage());
        }
        // A reply is appended whether the save succeeded or failed, so the page always has a body.
        AppHelper.appendReply(bodyBuffer, settings, null);
        break;
    }
    // write the page to the client
    AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Register") + " " + AppHelper.translate(settings, "Bank to Bank") + " " + AppHelper.translate(settings, "Fund") + " " + AppHelper.translate(settings, "Transfer"), bodyBuffer, rpMode);
  }

  // The returned name matches the servlet's declared name and is used when SQL errors are logged.
  @Override
  public String getServletInfo() {
    return "Fin_BankTransferReg";
  }

  // Prepares text for embedding inside single-quoted SQL literals and returns null unchanged.
  private static String sqlText(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again. For example, `O'Neil` becomes `O\'Neil` and `a\b` becomes `a\\b`.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
}
