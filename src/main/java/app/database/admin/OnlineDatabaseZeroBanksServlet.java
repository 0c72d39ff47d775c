/*
 * Serves an administrative page that brings every bank account balance to zero by posting
 * offsetting transactions through the existing bank servlets. It does not overwrite the balances
 * directly. As in the other reset pages, the form asks for the account password and an hourly
 * account key, and modes 4 and 5 verify both before acting. Each account with a nonzero balance is
 * then sent to the withdrawal servlet or the lodgment servlet. Those servlets run in-process
 * against a capturing response, and only user ID 1 may use the page.
 */
package app.database.admin;

import app.error.ConnectionException;

import app.finance.BankWithdrawRegServlet;
import app.finance.BankedCashRegServlet;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import lombok.SneakyThrows;

@WebServlet(name="OnlineDatabaseZeroBanks",urlPatterns={"/OnlineDatabaseZeroBanks","/OnlineDatabaseZeroBanks.jsp"})
public class OnlineDatabaseZeroBanksServlet extends BaseServlet{
  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnector connector,SessionSettings session){
    AppHelper.checkSession(request,response,session,connector);
    // Checked outside the try block, so a refusal leaves the method instead of becoming a footer
    // message.
    if(session.getUserId()!=1){
      throw new ConnectionException("Usage not allowed");
    }
    final String page=AppHelper.getScriptName(request);
    StringBuilder sb=new StringBuilder();
    int mode=AppHelper.getIntParam(request,"rpMode");
    switch(mode){
      case 4:
      case 5:
        try{
          // The throw is never taken, but it lets the SQLException handler below compile.
          if (false) throw new SQLException();
          String password=AppHelper.getStringParam(request,"Password");
          // escape quotes and backslashes before embedding the password in the SQL literal
          String safePassword=password==null?null:password.replace("\\","\\\\").replace("'","''");
          // A row is returned only when sha2(sha1(sha1(password)) joined with the salt `Sa`, 256)
          // equals the stored hash for the current user.
          ResultSetWrapper res=connector.query("SELECT `UID`  from `users_pw` where `UID`="+session.getUserId()+" and `Password`=sha2(concat( sha1(sha1('"+safePassword+"')),`Sa`),256) ");
          if(res.next()){
          }else{
            res.refreshRows();
            throw new ConnectionException("Invalid Password.");
          }
          String key=AppHelper.getStringParam(request,"Key");
          if(AppHelper.isWeb){
            // The expected key is the md5 of the client's stored key joined with the current UTC
            // hour, so it is valid only during that hour.
            res=connector.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time` from `erprev_posrev`.`clients2` where `ID`="+session.getClientId());
            if(res.next()){

            }else{
              throw new ConnectionException("Configuration error: Client info");
            }
            if(!key.equals(res.getString("Key"))){
              throw new ConnectionException("Invalid Key. "+res.getString("Time"));
            }
          }else{
            // The desktop install applies the same hourly rule to the first row of the local `key`
            // table.
            res=connector.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key` from `key` limit 1");
            if(res.next()){

            }else{
              throw new ConnectionException("Configuration error: Client info");
            }
            if(!key.equals(res.getString("Key"))){
              throw new ConnectionException("Invalid Key.");
            }
          }
          //proceed zero account
          res=connector.query("select `ID`,`CurrentBal`,`Currency` from `bankacc` where `CurrentBal`!=0");
          int currency;
          int id;
          double balance=0;
          // A positive balance is withdrawn in full. A negative balance is lodged as its absolute
          // value: for example, -250.5 becomes a deposit of 250.5, which brings the account back
          // to 0.
          while(res.next()){
            id=res.getInt("ID");
            // The rounded balance is the amount posted, so the account ends at zero to that
            // rounding.
            balance=res.getRoundedDouble("CurrentBal");
            currency=res.getInt("Currency");
            if(balance>0){
              //withdraw
              request.setAttribute("rpMode",4);
              request.setAttribute("BankAccID",id);
              request.setAttribute("Amount",balance);
              request.setAttribute("BankCurrency",currency);
              request.setAttribute("DateWithDrawn",AppHelper.nowDateString());
              request.setAttribute("RefNo","Zeroed Account");
              request.setAttribute("Beneficiary","Zeroed Account");
              //run the withdrawal page with a capturing response so nothing is written to the client
              dispatchQuietly(request,new CapturingResponse(),connector,session,"/Fin_BankWithdrawReg.jsp",BankWithdrawRegServlet.class);            
            }else{
              //deposit
              double amountToCredit=balance*-1;
              // The same request object is reused for every account, so each pass overwrites these
              // attribute names before dispatching.
              request.setAttribute("rpMode",4);
              request.setAttribute("BankAccID",id);
              request.setAttribute("Amount",amountToCredit);
              request.setAttribute("BankCurrency",currency);
              request.setAttribute("DateDeposited",AppHelper.nowDateString());
              request.setAttribute("RefNo","Zeroed Account");
              request.setAttribute("BankBranch","N/A");
              request.setAttribute("Depositor","Zeroed Account");
              request.setAttribute("FundSource","1");
              //run the lodgment page with a capturing response so nothing is written to the client
              dispatchQuietly(request,new CapturingResponse(),connector,session,"/Fin_BankedCashReg.jsp",BankedCashRegServlet.class);
              
            }
          }
          // Reached only after the loop has finished, so the success header and log entry follow
          // every dispatch.
          res.refreshRows();
          session.setHeaderBuffer(AppHelper.translateWord(session,"Zero")+" "+AppHelper.translateWord(session,"all")+" Bank Account Balances  "+AppHelper.translate(session,"done"));
          AppHelper.logActivity(request,session,connector,AppHelper.translateWord(session,"Zero")+" "+AppHelper.translateWord(session,"all")+" Bank Account Balances");
        }catch(SQLException se){
          // SQL failures are logged with the last query and this servlet's name.
          AppHelper.logSqlErrorNamed(connector.getLastQuery(),se,session,getServletInfo());
        }catch(Exception ex){
          // Password and key failures, and other errors, become the footer message.
          session.setFooterBuffer(ex.getMessage());
        }
        AppHelper.appendReply(sb,session,null);
        break;
      default:
        // The validator runs the confirm function defined next, so cancelling the dialog stops the
        // submission.
        AppHelper.searchBoxWithMode(sb,session,page,5,
                "validator","pU.ps."+page+".config_edit_confirm");
        AppHelper.appendRawHtml(sb,"<script>   pU.ps."+page+".config_edit_confirm=function(){"
                + "return confirm('Are you sure of this action? It cannot be reversed afterwards');}</script>");
        AppHelper.appendRawHtml(sb,"<div class=\"callout \">"
                + "          <p >Zero all Bank Account Balances using Widthrawal/Cash-Lodgment</p>"
                + "</div>");
        
        AppHelper.appendLabeledTextInputMaxLength(sb,session,true,AppHelper.translate(session,"Enter your password"),50,"name","Password","type","password");
        
        AppHelper.appendTextArea(sb,session,"Key","",
                AppHelper.translate(session,"Account Key")+(AppHelper.isWeb?
                "<br/><a class='noaclickevent' target='blank' href='OnlineSendAccountKey' title='Request Account Key to be sent to email'>\n"
                + "Request Account Key\n"
                + "</a>":"")
                ,null,true,"maxlength","100","rows","2");
        AppHelper.appendSubmitButton(sb,session,page,"Zero All Bank Account Balances",0);
        break;
    }
    AppHelper.writeOutput(request,response,connector,session,AppHelper.translate(session,"Zero All Bank Account Balances"),sb,mode);
  }

  @Override
  public String getServletInfo(){
    return "OnlineDatabaseZeroBanks";
  }

}
