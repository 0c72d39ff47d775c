/*
 * Serves an administrative page that resets the database from a base reset script, and can also
 * clear chosen master-data groups. Without an rpMode of 4 or 5 it renders a form with fields for
 * the account password and the account key, and a checkbox for each entity group. A submission in
 * mode 4 or 5 checks the password, then the key, then reads the reset script from disk. It appends
 * TRUNCATE and placeholder-row statements for each ticked group and runs the whole text in a
 * single executeStatement call. Only user ID 1 may use it, and every failed check throws before
 * that call.
 */
package app.database.admin;

import app.error.ConnectionException;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.session.SessionSettings;

import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 * Reachable under two URL patterns, so old links ending in .jsp reach the same handler.
 */
@WebServlet(name="OnlineDatabaseReset",urlPatterns={"/OnlineDatabaseReset","/OnlineDatabaseReset.jsp"})
public class OnlineDatabaseResetServlet extends OnlineDatabaseDownloadServlet{
  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnector connector,SessionSettings session){
    // Session validation must run before the user ID check below, which reads the session.
    AppHelper.checkSession(request,response,session,connector);
    // This check is outside the try block, so its exception is not turned into a footer message
    // here and leaves the method instead.
    if(session.getUserId()!=1){
      throw new ConnectionException("Usage not allowed");
    }
    // The script name is both the form's submit target and part of the JavaScript confirm
    // function's name, so the validator reference and the script tag below match.
    final String page=AppHelper.getScriptName(request);
    StringBuilder sb=new StringBuilder();
    int mode=AppHelper.getIntParam(request,"rpMode");
    // Modes 4 and 5 perform the reset; every other value, including a first visit with no rpMode,
    // renders the form.
    switch(mode){
      case 4:
      case 5:
        try{
          // The throw is never taken, but it lets the SQLException handler below compile even if
          // no call in the block declares that exception.
          if (false) throw new SQLException();
          String password=AppHelper.getStringParam(request,"Password");
          // escape quotes and backslashes before embedding the password in the SQL literal
          String safePassword=password==null?null:password.replace("\\","\\\\").replace("'","''");
          // The typed password is hashed in SQL as sha1(sha1(password)), joined with the row's
          // salt column `Sa` and passed through sha2 with 256 bits. A returned row means the
          // stored hash matched for the current user.
          ResultSetWrapper res=connector.query("SELECT `UID`  from `users_pw` where `UID`="+session.getUserId()+" and `Password`=sha2(concat( sha1(sha1('"+safePassword+"')),`Sa`),256) ");
          if(res.next()){
          }else{
            // When there is no match, the rows are refreshed before throwing, so the
            // invalid-password path stops here with no change made.
            res.refreshRows();
            throw new ConnectionException("Invalid Password.");
          }
          String key=AppHelper.getStringParam(request,"Key");
          if(AppHelper.isWeb){
            // In web mode the expected key is the md5 of the client's stored key joined with the
            // current UTC hour as year-month-day-hour. The value therefore changes every hour, and
            // a key copied near the end of one hour fails after the hour turns. `Time` is read
            // only to show the server's hour in the error message.
            res=connector.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time` from `erprev_posrev`.`clients2` where `ID`="+session.getClientId());
            if(res.next()){

            }else{
              throw new ConnectionException("Configuration error: Client info");
            }
            if(!key.equals(res.getString("Key"))){
              throw new ConnectionException("Invalid Key. "+res.getString("Time"));
            }
          }else{
            // The desktop install reads the first row of the local `key` table and applies the
            // same hourly md5 rule, without a time hint in the error.
            res=connector.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key` from `key` limit 1");
            if(res.next()){

            }else{
              throw new ConnectionException("Configuration error: Client info");
            }
            if(!key.equals(res.getString("Key"))){
              throw new ConnectionException("Invalid Key");
            }
          }
          //proceed
          int truncateCust=AppHelper.getFlagParam(request,"ResetCustomer");
          int truncateSup=AppHelper.getFlagParam(request,"ResetSupplier");
          int truncateService=AppHelper.getFlagParam(request,"ResetService");
          int truncateProduct=AppHelper.getFlagParam(request,"ResetProduct");
          int truncateMat=AppHelper.getFlagParam(request,"ResetMaterial");
          int truncateCatClass=AppHelper.getFlagParam(request,"ResetCatClass");
          int truncateBank=AppHelper.getFlagParam(request,"ResetBank");
          // Every statement is collected into this one string and sent to the database once, after
          // every check has passed.
          String sub="";
          if(AppHelper.isWeb){
            // The web path climbs two directories above ClientResPath, and an empty read aborts
            // before any SQL runs.
            String path=session.appProperties.getProperty("ClientResPath")+"/../../db_erprev/reset_account.sql";
            System.out.println("OnlineDatabaseReset PATH:"+path);
            sub+=AppHelper.readFileOrEmpty(path);
            if(sub.isEmpty()){
              throw new ConnectionException("Could not read DB reset info! please contact support");
            }
          }else{
            // The desktop build reads an encrypted copy from a Databases folder under
            // ClientResPath, using the configured path separator.
            sub+=readDecryptedFile(session.appProperties.getProperty("ClientResPath")+session.appProperties.getProperty("pathsep")+"Databases"+session.appProperties.getProperty("pathsep")+"reset_account.sql",session.appProperties.getProperty("pathsep"));
          }
          // With NO_AUTO_VALUE_ON_ZERO, MySQL stores an explicit ID of 0 as 0 instead of taking
          // the next auto-increment value. The placeholder rows with ID 0 below depend on this.
          sub+=" SET SQL_MODE='NO_AUTO_VALUE_ON_ZERO'; ";
          sub+=" insert into `customers1` set `ID`=0,`Name`=''; ";
          // The services tables are emptied and then get ID 0 placeholder rows; INSERT IGNORE
          // skips a row that already exists.
          if(truncateService == 1){
            sub+="TRUNCATE `services`;TRUNCATE `services_cust`;INSERT IGNORE INTO `services` (`ID`, `Name`, `Price`, `Status`) VALUES ('0', '','0.00','0');INSERT IGNORE INTO `services_cust`(`__ID`)VALUES ('0');";
          }
          if(truncateProduct == 1){
            sub+="TRUNCATE `products`;TRUNCATE `products_cust`;";
          }
          if(truncateMat == 1){
            sub+="TRUNCATE `rawmaterials`;TRUNCATE `rawmaterials_cust`;";

          }
          // Link tables are cleared only when both groups they join are reset. For example,
          // ticking Product and Material clears `prodrequirements`, while Product alone leaves it
          // in place.
          if(truncateProduct == 1 && truncateMat ==1){
            sub+="TRUNCATE `prodrequirements`;";

          }
          if(truncateService == 1 && truncateMat == 1){
            sub+="TRUNCATE `servicerequirements`;";

          }
          if(truncateService == 1 && truncateProduct == 1){
            sub+="TRUNCATE `servicerequirementsprod`;";

          }
          if(truncateCatClass == 1){
            // Categories and classes each get an inactive ID 0 row and an ID 1 row, both named
            // N/A.
            sub+="TRUNCATE `categories`;INSERT IGNORE INTO `categories` (`CategoryID`,`Status`,`Name`) VALUES (0,0,'N/A');INSERT IGNORE INTO `categories` (`CategoryID`,`Name`) VALUES(1,'N/A');TRUNCATE `class`; INSERT IGNORE INTO `class` (`ClassID`,`Status`,`Name`) VALUES (0,0,'N/A');INSERT IGNORE INTO `class` (`ClassID`,`Name`) VALUES(1,'N/A');";
          }
          if(truncateCust == 1){
            // Customers get two Walk In rows with IDs 0 and 1, and matching `customers_cust` rows.
            sub+="TRUNCATE `customers`;TRUNCATE `customers_cust`;INSERT IGNORE INTO `customers` (`ID`, `Title`, `FirstName`,`MiddleName`,`LastName`, `Sex`, `Address`, `State_Region`, `Country`, `CompanyName`, `PhoneNumber`, `MobileNumber`, `Email`, `Website`, `DateReg`, `Photo`, `Status`, `CreditLimit`, `LastTransDate`, `CurrentBal`, `UserID`) VALUES (0, '', 'Walk In','', '', 'M', 'Walk In', 'Walk In', '', 'Walk In', '', '', '', '', UTC_TIMESTAMP(), NULL, 1, 0, NULL, NULL, 1);INSERT IGNORE INTO `customers` (`ID`, `Title`, `FirstName`,`MiddleName`,`LastName`, `Sex`, `Address`, `State_Region`, `Country`, `CompanyName`, `PhoneNumber`, `MobileNumber`, `Email`, `Website`, `DateReg`, `Photo`, `Status`, `CreditLimit`, `LastTransDate`, `CurrentBal`, `UserID`) VALUES (1, '', 'Walk In','', '', 'M', 'Walk In', 'Walk In', '', 'Walk In', '', '', '', '', UTC_TIMESTAMP(), NULL, 1, 0, NULL, NULL, 1);INSERT IGNORE INTO `customers_cust` (`__ID`) VALUES(0);INSERT IGNORE INTO `customers_cust` (`__ID`) VALUES(1);";
          }
          if(truncateSup == 1){
            // The supplier row inserts NULL as its ID and so takes the next auto-increment value.
            // After the truncate that is 1 in MySQL, which matches the `suppliers_cust` row with
            // __ID 1.
            sub+="TRUNCATE `suppliers`;TRUNCATE `suppliers_cust`;INSERT IGNORE INTO `suppliers` (`ID`,`ContactName`, `Address`, `State_Region`, `Country`, `CompanyName`, `PhoneNumber`, `MobileNumber`, `Email`, `Website`, `DateReg`, `Status`, `LastTransDate`, `SCurrentBal`) VALUES (NULL, 'Anonymous', '', '', NULL, 'Anonymous', NULL, NULL, NULL, NULL, UTC_TIMESTAMP(), 1, NULL, NULL);INSERT IGNORE INTO `suppliers_cust` (`__ID`) VALUES(1);";
          }
          if(truncateBank == 1){
            sub+="TRUNCATE `bankacc`;INSERT IGNORE INTO `bankacc` (`ID`, `BankName`, `AccName`, `AccNumber`, `AccType`, `DateTime`) VALUES (1, 'Default Bank', 'Default Bank', '00000000', '', UTC_TIMESTAMP());";
          }
          connector.executeStatement(sub);
          // These lines run only when every step above succeeded, so the header message and the
          // activity log mark a completed reset.
          session.setHeaderBuffer(AppHelper.translateWord(session,"Database")+" "+AppHelper.translateWord(session,"Reset")+"  "+AppHelper.translate(session,"done"));
          AppHelper.logActivity(request,session,connector,AppHelper.translateWord(session,"Reseted")+" "+AppHelper.translateWord(session,"entire")+" "+AppHelper.translateWord(session,"database"));
        }catch(SQLException se){
          AppHelper.logSqlErrorNamed(connector.getLastQuery(),se,session,getServletInfo());
        }catch(Exception ex){
          session.setFooterBuffer(ex.getMessage());
        }
        // Runs on both success and failure, so the reply always carries whichever buffer was set.
        AppHelper.appendReply(sb,session,null);
        break;
      default:
        // The 5 passed here is one of the modes handled above, and the validator hook calls the
        // confirm function defined next, so a declined dialog blocks the submit.
        AppHelper.searchBoxWithMode(sb,session,page,5,
                "validator","pU.ps."+page+".config_edit_confirm");
        AppHelper.appendRawHtml(sb,"<script>   pU.ps."+page+".config_edit_confirm=function(){"
                + "return confirm('Are you sure of this action? It cannot be reversed afterwards');}</script>");
        AppHelper.appendLabeledTextInputMaxLength(sb,session,true,AppHelper.translate(session,"Enter your password"),50,"name","Password","type","password");        
        AppHelper.appendTextArea(sb,session,"Key","",
                AppHelper.translate(session,"Account Key")+(AppHelper.isWeb?
                "<br/><a class='noaclickevent' target='blank' href='OnlineSendAccountKey' title='Request Account Key to be sent to email'>\n"
                + "Request Account Key\n"
                + "</a>":"")
                ,null,true,"maxlength","100","rows","2");
        AppHelper.appendRawHtml(sb,"<div class=\"callout  callout-info center\">"
                + "          <h2>"+AppHelper.translate(session,"Reset your entire database deleting all transactions")+"</h2>"
                + "<br/><p>Tick the entities to reset along side all transactions</p>"
                + "</div>");
        // Each toggle sends "1" when on and "0" when off, and all start off, so nothing beyond the
        // base script is reset unless ticked.
        AppHelper.appendToggleCheckbox(sb,session,"ResetCustomer","1","0",false,session.getCustomerLabel()+" Records",null);
        AppHelper.appendToggleCheckbox(sb,session,"ResetSupplier","1","0",false,session.getSupplierLabel()+" Records",null);
        AppHelper.appendToggleCheckbox(sb,session,"ResetService","1","0",false,session.getServiceLabel()+" Records",null);
        AppHelper.appendToggleCheckbox(sb,session,"ResetProduct","1","0",false,session.getProductLabel()+" Records",null);
        AppHelper.appendToggleCheckbox(sb,session,"ResetMaterial","1","0",false,session.getMaterialLabel()+" Records",null);
        AppHelper.appendToggleCheckbox(sb,session,"ResetCatClass","1","0",false,session.getItemCategoryLabel()+"/"+session.getItemClassLabel()+" Records",null);
        AppHelper.appendToggleCheckbox(sb,session,"ResetBank","1","0",false,"Bank Account Records",null);
        AppHelper.appendSubmitButton(sb,session,page,"Reset Database",0);
        break;
    }
    // The mode is passed through, so output is written for either the form or the result reply.
    AppHelper.writeOutput(request,response,connector,session,AppHelper.translate(session,"Reset Entire Database"),sb,mode);
  }

  @Override
  public String getServletInfo(){
    return "OnlineDatabaseReset";
  }

}
