/*
 * Registers a fixed asset from a web form and draws that form. renderPage checks the session and
 * module access, then switches on rpMode: 4 or 5 validates the posted fields, inserts the asset,
 * optionally builds a catalog number, posts the purchase journal, stores each depreciation row
 * with its own journal, and optionally runs a bank withdrawal through BankWithdrawRegServlet, all
 * between beginTransaction and the commit. Any value other than 1 to 5 writes the two-tab form
 * plus the script that fills its depreciation table. Every branch ends in writeOutput, and sqlText
 * escapes text spliced into the SQL strings.
 */
package app.finance2;

import app.ledger.AccountingReport;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.error.ConnectionException;

import app.finance.BankWithdrawRegServlet;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/** Servlet that registers fixed assets */
@WebServlet(name="Fin_FixedAssetsReg",urlPatterns={"/Fin_FixedAssetsReg","/Fin_FixedAssetsReg.jsp"})
public class FixedAssetsRegServlet extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response,final DbConnector dbConnector, final SessionSettings sessionSettings) {
        AppHelper.checkSession(request, response, sessionSettings,dbConnector);
        
        // Same module code as the CSV import servlet; recordModule true is passed through to the
        // access check.
        final String module_code="520";
        final boolean recordModule=true;
        AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, module_code, recordModule);
        final String scriptName=AppHelper.getScriptName(request);
        final StringBuilder outcontent=new StringBuilder();
        final int rpMode=AppHelper.getIntParam(request,"rpMode");
        // Modes 1 to 3 add nothing, so writeOutput gets an empty buffer; 4 and 5 save; every other
        // value draws the form, whose header posts back rpMode 4.
        switch(rpMode){
        case 1:
        case 2:
        case 3:
            break;
        case 4:
        case 5:
            try{
                // The CSRF token and the per-table record limit are checked before any parameter
                // is read; if either throws, the catch blocks below report it and nothing is
                // inserted.
                AppHelper.checkCsrfToken(request,dbConnector,sessionSettings);
                AppHelper.checkRecordLimit(dbConnector,sessionSettings,"`fixedassets`",AppHelper.translate(sessionSettings,"Fixed")+" "+AppHelper.translate(sessionSettings,"Asset"));
                String Photo=null;
                String LocationID;
                // Only users passing access check 35 may choose the location; others are pinned to
                // their session location, and a blank choice also falls back to it.
                if(sessionSettings.isAccessAllowed(35)){
                    LocationID=AppHelper.getStringParam(request,"LocationID");
                }else{
                    LocationID=sessionSettings.getLocationId()+"";
                }
                if(AppHelper.isBlank(LocationID))LocationID=sessionSettings.getLocationId()+"";
                String DeptID=AppHelper.getStringParam(request,"DeptID");
                // A blank department likewise falls back to the user's session department.
                if(AppHelper.isBlank(DeptID))DeptID=sessionSettings.getDeptId()+"";
                String CatalogNo=AppHelper.getStringParam(request,"CatalogNo");
                double Amount=AppHelper.getDoubleParam(request,"Amount");
                double SalvageValue=AppHelper.getDoubleParam(request,"SalvageValue");
                String AssetClass=AppHelper.getStringParam(request,"AssetClass");
                String MakeModel=AppHelper.getStringParam(request,"MakeModel");
                String ManufacturerSN=AppHelper.getStringParam(request,"ManufacturerSN");
                // Life span and frequency are read as ints; the form sends Frequency as 1 for
                // yearly or 12 for monthly.
                int UsefullLIfeSpanYears=AppHelper.getIntValue(request,"UsefullLIfeSpanYears");
                int Frequency=AppHelper.getIntValue(request,"Frequency");
                String Vendor=AppHelper.getStringParam(request,"Vendor");
                String Remarks=AppHelper.getStringParam(request,"Remarks");
                Photo=AppHelper.getStringParam(request,"Photo");
                String DatePurchased=AppHelper.fDate(request,sessionSettings,"DatePurchased");
                // The purchase date dates both the asset and the purchase journal, so a blank
                // value aborts before the transaction starts.
                if(AppHelper.isBlank(DatePurchased)) throw new ConnectionException("Date Purchased not provided");
                int ApprDepr=AppHelper.getIntValue(request,"ApprDepr");
                int Method=AppHelper.getIntValue(request,"Method");
                // Without depreciation the method is forced to -1, the form's Manual Entry value,
                // whatever was selected.
                if(ApprDepr==0) Method=-1;
                // A zero cost is rejected, while a zero life span is stored as 1 year so the
                // record always has a positive life.
                if(Amount==0) throw new ConnectionException("Acquisition Cost not provided");
                if(UsefullLIfeSpanYears==0) UsefullLIfeSpanYears=1;
                // FundFrom 1 means the cost is withdrawn from a bank account; the account is only
                // checked for presence here, before the transaction, and looked up again inside
                // it.
                final int FundFrom=AppHelper.getIntValue(request,"FundFrom");
                if(FundFrom==1){
                    final String BankAccID=AppHelper.getStringParam(request,"BankAccID");
                    if(AppHelper.isBlank(BankAccID))
                        throw new ConnectionException(AppHelper.translate(sessionSettings,"Bank Account")+" "+AppHelper.translate(sessionSettings,"not provided"));
                }
                
                // From here until the commit, the asset rows, the journals and the bank withdrawal
                // share one transaction; an exception jumps to the catch blocks and the commit is
                // skipped.
                dbConnector.beginTransaction();
                // Text values go through sqlText, while numbers are spliced as Java prints them,
                // e.g. 1500.0 for a double; Status 1 and the server UTC timestamp are set here,
                // and Photo is written only when a picker value was sent.
                String insertquery="INSERT INTO `fixedassets`  set";
                insertquery+=" `ID`=NULL,";
                insertquery+=" `LocationID`='"+sqlText(LocationID)+"',";
                insertquery+=" `DeptID`= '"+sqlText(DeptID)+"',";
                insertquery+="`CatalogNo`= '"+sqlText(CatalogNo)+"',";
                insertquery+=" `Vendor`='"+sqlText(Vendor)+"',";
                insertquery+="`Amount`= '"+Amount+"',";
                insertquery+=" `SalvageValue`='"+SalvageValue+"',";
                insertquery+=" `AssetClass`='"+sqlText(AssetClass)+"',";
                insertquery+=" `MakeModel`='"+sqlText(MakeModel)+"',";
                insertquery+=" `ManufacturerSN`='"+sqlText(ManufacturerSN)+"',";
                insertquery+="`UsefullLIfeSpanYears`= '"+UsefullLIfeSpanYears+"',";
                insertquery+="`Frequency`= '"+Frequency+"',";
                insertquery+="`Status`=1 , ";
                insertquery+="`ApprDepr`='"+ApprDepr+"' , ";
                insertquery+="`Remarks`='"+sqlText(Remarks)+"', ";
                insertquery+="`Method`='"+Method+"' , ";
                insertquery+="`DateTime`=UTC_TIMESTAMP(),";
                insertquery+="`UserID`='"+sessionSettings.getUserId()+"',";
                insertquery+="`DatePurchased`='"+sqlText(DatePurchased)+"'";
                if(AppHelper.isNotBlank(Photo)){
                    insertquery+=" ,`Photo`='"+sqlText(Photo)+"' ";
                }
                dbConnector.executeUpdate(insertquery);
                // The new ID feeds the generated catalog number, every journal narration and the
                // depreciation rows, so it is read straight after the insert.
                final int AssetID=dbConnector.fetchLastInsertId();
                // A blank catalog number is replaced after the insert because it embeds the asset
                // ID: location 3, department Accounts, class Computers and ID 42 give the first
                // five characters of the company code followed by /3/Accou/Compu/42.
                if(CatalogNo.isEmpty()){
                    //generated catalog number: company/location/department/class/id
                    final ResultSetWrapper deptq=dbConnector.query("select `Name` from `depts` where `ID`='"+sqlText(DeptID)+"'");
                    deptq.next();
                    String DepartmentName=deptq.getString("Name");
                    if(DepartmentName.length() > 5)  DepartmentName=DepartmentName.substring(0,5);
                    deptq.refreshRows();
                    String asset_class="";
                    if(AssetClass.isEmpty()==false){
                        // Class and department names are cut to their first five characters; an
                        // empty class leaves an empty segment, as in /Accou//42.
                        if(AssetClass.length() > 5)  asset_class=AssetClass.substring(0,5);
                        else asset_class=AssetClass;
                    }
                    CatalogNo=AppHelper.getCompanyCode(sessionSettings.getCompanyName()).substring(0, 5)+"/"+LocationID+"/"+(DepartmentName)+"/"+(asset_class)+"/"+AssetID;
                    dbConnector.executeUpdate("update `fixedassets`  set `CatalogNo`='"+sqlText(CatalogNo)+"' where `ID`="+AssetID);
                }
                if(FundFrom==1){
                    final String BankAccID=AppHelper.getStringParam(request,"BankAccID");
                    int GLAM=0;
                    // The account's GLAM value is fetched inside the transaction; an unknown
                    // account ID aborts the whole registration.
                    final ResultSetWrapper bnkq=dbConnector.query(" select `GLAM` from `bankacc`  where " +" `ID`='"+sqlText(BankAccID)+"'");
                    if(bnkq.next()){
                        GLAM=bnkq.getInt("GLAM");
                    }else{
                        throw new ConnectionException(AppHelper.translate(sessionSettings,"Bank Account")+" "+AppHelper.translate(sessionSettings,"not found")+AppHelper.translate(sessionSettings,"for")+ " ID:"+BankAccID);
                    }
                    bnkq.refreshRows();
                    // A positive GLAM is put on the request before the purchase journal is posted
                    // with that same request; zero leaves the attribute unset.
                    if(GLAM>0) request.setAttribute("DiC_25_Man", GLAM);
                }
                //------------------------account modules
                AccountingReport.postJournal(request, dbConnector, sessionSettings,AssetID,25,Amount,DatePurchased,AppHelper.translate(sessionSettings, "Fixed")+" "+AppHelper.translate(sessionSettings, "Asset")+" "+AppHelper.translate(sessionSettings, "with")+" ID:"+AssetID);
                
                if(ApprDepr==1){
                    // The rows come from the table the form script builds: parallel arrays of
                    // dates and amounts, matched by index.
                    final String[] DepreDate=AppHelper.getParamValues(request,"DepreDate[]");
                    final String[] DepAmount=AppHelper.getParamValues(request,"DepAmount[]");
                    if(DepreDate!=null && DepreDate.length > 0){
                        for(int i=0;i<DepreDate.length;i++) {
                            final String DepreDate2=AppHelper.normalizeDateValue(sessionSettings,DepreDate[i]);
                            final double Amount2=AppHelper.parseDoubleSafe(DepAmount[i]);
                            // Rows with a blank date or zero amount are skipped, so a manual
                            // schedule left at zero records no depreciation.
                            if(AppHelper.isNotBlank(DepreDate2) && Amount2!=0){
                                // Each kept row gets its own code-26 journal, and the returned
                                // journal ID is stored with the date and amount in
                                // fixedassets_depre, linking the two.
                                final int journalID=AccountingReport.postJournal(request, dbConnector, sessionSettings,AssetID,26,Amount2,DepreDate2,AppHelper.translate(sessionSettings, "Depreciation")+" of "+AppHelper.translate(sessionSettings, "Asset")+" "+AppHelper.translate(sessionSettings, "with")+" ID:"+AssetID);
                                final String dquery="insert into `fixedassets_depre` set `AssetID`="+AssetID+",`DepreciationDate`='"+sqlText(DepreDate2)+"'"+",`Amount`='"+Amount2+"'"+",`JournalID`='"+journalID+"'";
                                dbConnector.executeUpdate(dquery);
                            }
                        }
                    }
                }
                //-------------------------
                if(FundFrom==1){
                    // These attributes drive BankWithdrawRegServlet, which runs in-process with a
                    // CapturingResponse so its page output is not sent; TransactionCommit false
                    // goes with the date and narration, and IgnoreAcctJournalEntry is set only for
                    // this call and removed right after so later code on the request does not see
                    // it.
                    request.setAttribute("IgnoreAcctJournalEntry","1");
                    request.setAttribute("BankCurrency","0");
                    request.setAttribute("Notes",AppHelper.translate(sessionSettings, "Fixed")+" "+AppHelper.translate(sessionSettings, "Asset")+" "+AppHelper.translate(sessionSettings, "with")+" ID:"+AssetID);
                    request.setAttribute("DateWithDrawn",DatePurchased);
                    request.setAttribute("Beneficiary",AppHelper.translate(sessionSettings, "Fixed")+" "+AppHelper.translate(sessionSettings, "Asset")+" "+AppHelper.translate(sessionSettings, "with")+" ID:"+AssetID);
                    request.setAttribute("TransactionCommit",false);
                    this.dispatchQuietly(request,new CapturingResponse(),dbConnector,sessionSettings,"/Fin_BankWithdrawReg.jsp",BankWithdrawRegServlet.class);
                    request.removeAttribute("IgnoreAcctJournalEntry");
                    // Success is read back from the TransactionSuccess attribute; on failure the
                    // footer buffer text is added to the message and the exception aborts before
                    // the commit.
                    final boolean transactionsuccessful=AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
                    if(transactionsuccessful==false)
                        throw new ConnectionException("Transfered Execution For Bank Withdrawal Failed -- "+sessionSettings.getFooterBuffer());
                    else
                        AppHelper.logDebug(sessionSettings,"Transaction Status:"+transactionsuccessful);
                    
                }
                // The form submission is recorded inside the transaction; if the commit reports
                // false, the connector's last errors become the exception message.
                AppHelper.recordFormSubmission(request,dbConnector,sessionSettings);
                if(dbConnector.commitSafely()==false) throw new ConnectionException(dbConnector.getLastErrors());
                // Activity logging and the header message happen only after a successful commit.
                AppHelper.logActivity(request, sessionSettings, dbConnector, AppHelper.translate(sessionSettings, "Registered")+" "+AppHelper.translate(sessionSettings, "Fixed")+" "+AppHelper.translate(sessionSettings, "Asset")+" "+AppHelper.translate(sessionSettings, "with")+" ID:"+AssetID);
                sessionSettings.setHeaderBuffer("Fixed Asset with ID: "+AssetID+"  registered");
            }catch(final SQLException sqe){
                // SQL errors are logged with the last executed query and this servlet's name; any
                // other exception's message is placed in the footer buffer.
                AppHelper.logSqlErrorNamed(dbConnector.getLastQuery(),sqe,sessionSettings,this.getServletInfo());
            }catch(final Exception ex){
                sessionSettings.setFooterBuffer(ex.getMessage());
            }
            // The reply is appended after success and failure alike.
            AppHelper.appendReply(outcontent,sessionSettings,null);
            break;
        default:
            //draw the form
            final String[] otherattr={"rpMode","4","onpostformreset","pU.ps."+scriptName+".resetform"};
            AppHelper.writeFormHeader(outcontent,sessionSettings,scriptName,otherattr);
            AppHelper.appendHtml(outcontent,"<div id=\""+scriptName+"tabul\" class=\"nav-tabs-custom\">"+
                    "<ul  class=\"nav nav-tabs\">"+
                    "<li class=\"active\"><a href=\"#"+scriptName+"tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>"+
                    AppHelper.translate(sessionSettings,"Main Info")+"</span></a></li>"+
                    "<li><a href=\"#"+scriptName+"tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+
                    AppHelper.translate(sessionSettings,"Cost and Depreciation")+"</span></a></li> "+
                    "</ul> "+
                    "<div class=\"tab-content\">"+
            "");
            //---------------------------------tab 1--------------------
            AppHelper.appendHtml(outcontent,"     <div id=\""+scriptName+"tab1\" class=\"tab-pane active\">");
            // Field names in both tabs match the parameters the save branch reads.
            AppHelper.addEmptyLocationSelect(outcontent,sessionSettings);
            AppHelper.addEmptyDeptSelect(outcontent,sessionSettings);
            AppHelper.appendTextInputMaxLength(outcontent,sessionSettings,"CatalogNo","",AppHelper.translate(sessionSettings,"Catalog No")+" (eg COY/LOCA/COMP/123)",40);
            AppHelper.appendRequiredTextInputMaxLength(outcontent,sessionSettings,"AssetClass","",AppHelper.translate(sessionSettings,"Classification(eg Computers,Buildings)"),40);
            AppHelper.appendRequiredTextInputMaxLength(outcontent,sessionSettings,"MakeModel","",AppHelper.translate(sessionSettings,"Name/Make/Model")+"(e.g LG Plasma TV L23456)",100);
            AppHelper.appendTextInputMaxLengthWithId(outcontent,sessionSettings,"ManufacturerSN","",AppHelper.translate(sessionSettings,"Manufacturer's Serial Number/Barcode"),(scriptName+"ManufacturerSN"),40);
            AppHelper.appendTextInputMaxLength(outcontent,sessionSettings,"Vendor","",AppHelper.translate(sessionSettings,"Vendor/Supplier"),40);
            AppHelper.appendTextArea(outcontent,sessionSettings,"Remarks","",AppHelper.translate(sessionSettings,"Remarks"),null,false,new String[]{"rows","2","maxlength","150"});
            // The chosen picture arrives as the Photo parameter, which the insert includes only
            // when it is not blank.
            AppHelper.writePopupPicker(outcontent,sessionSettings,"imagepicker","Photo","Picture",new String[0]);
            AppHelper.appendHtml(outcontent,"       </div><div id=\""+scriptName+"tab2\" class=\"tab-pane\">");//end of tab1
            //--------tab 2--------------
            AppHelper.appendDatePickerWithPresets(outcontent, sessionSettings, "DatePurchased", "", "", "Date Purchased", true);
            String fieldName="Amount";
            // Changing cost, salvage value, life span, frequency or method reruns createdates,
            // which rebuilds the schedule table from scratch.
            AppHelper.writeDatalistFormGroup(outcontent, sessionSettings, fieldName, "0", sessionSettings.getCurrencyHtmlEntity(), AppHelper.translate(sessionSettings,"Acquisition Cost(Amount)"),
                    true, scriptName, new String[]{"id",(scriptName+"Amount"),"onchange","pU.ps."+scriptName+".createdates()"});
            // Choosing Yes sends FundFrom 1 and reveals the bank account picker and reference
            // field; No hides them.
            String listcontent="<select  class=\"form-control\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#"+scriptName+"BankInfo').hide(); else $('#"+scriptName+"BankInfo').show();\" >"+
                    "<option value=\"0\" selected=\" selected\">No</option>"+
                    "<option value=\"1\">Yes</option>"+
                    "     </select>";
            AppHelper.writeFormGroup(outcontent,sessionSettings,AppHelper.translate(sessionSettings,"Withdraw the funds from a bank account"),listcontent);
            AppHelper.appendHtml(outcontent,"<div id=\""+scriptName+"BankInfo\" style=\"display:none;\">");
            AppHelper.writePopupPicker(outcontent, sessionSettings, "bankaccountpicker", "BankAccID", AppHelper.translate(sessionSettings,"Source Bank Account"),
                    new String[]{"id",scriptName+"BankAccID","popupextrahint",scriptName+"j25:c1"});
            AppHelper.appendTextInputMaxLength(outcontent,sessionSettings,"RefNo","",AppHelper.translate(sessionSettings,"Ref No / Cheque No."),20);
            AppHelper.appendHtml(outcontent,"</div>");
            
            // ApprDepr 1 shows the depreciation section; the save branch stores depreciation rows
            // only when it is 1.
            listcontent="     <select class=\"form-control\" name=\"ApprDepr\" onchange=\"if(this.value==0)$('#"+scriptName+"depreciationinfo').hide();else $('#"+scriptName+"depreciationinfo').show();\">"+
                    "<option value=\"0\">"+AppHelper.translate(sessionSettings,"NO")+"</option>"+
                    "<option value=\"1\">"+AppHelper.translate(sessionSettings,"YES")+"</option>"+
                    "     </select>";
            AppHelper.writeFormGroup(outcontent,sessionSettings,AppHelper.translate(sessionSettings,"Value Depreciates"),listcontent);
            //-----------------depreciation------------
            AppHelper.appendHtml(outcontent,"<div id=\""+scriptName+"depreciationinfo\" style=\"display:none;\">");
            fieldName="SalvageValue";
            AppHelper.writeDatalistFormGroup(outcontent, sessionSettings, fieldName, "0", sessionSettings.getCurrencyHtmlEntity(), AppHelper.translate(sessionSettings,"Salvage Value"),
                    true, scriptName, new String[]{"id",(scriptName+"SalvageValue"),"onchange","pU.ps."+scriptName+".createdates()"});            
            AppHelper.appendLabeledTextInputMaxLength(outcontent,sessionSettings,false,AppHelper.translate(sessionSettings,"Usefull Life Span in years"),2,
                    new String[]{"name","UsefullLIfeSpanYears","type","number","id",(scriptName+"UsefullLIfeSpanYears"),"onchange","pU.ps."+scriptName+".createdates()"});
            listcontent="     <select class=\"form-control\" name=\"Frequency\" id=\""+scriptName+"Frequency\" onchange=\"pU.ps."+scriptName+".createdates()\">"+
                    "<option value=\"1\">"+AppHelper.translate(sessionSettings,"Yearly")+"</option>"+
                    "<option value=\"12\" >"+AppHelper.translate(sessionSettings,"Monthly")+"</option>"+
                    "     </select>";
            AppHelper.writeFormGroup(outcontent,sessionSettings,AppHelper.translate(sessionSettings,"Depreciation Frequency"),listcontent);
            // Option values: -2 draws no table, -1 draws rows with zero amounts to fill in by
            // hand, and 0, 2 and 3 compute amounts; the script also handles 1, a single-rate DDB,
            // though no option sends it.
            listcontent="     <select class=\"form-control\" name=\"Method\" id=\""+scriptName+"Method\" onchange=\"pU.ps."+scriptName+".createdates()\" >"+
                    "<option value=\"-2\" >"+AppHelper.translate(sessionSettings,"Select")+"</option>"+
                    "<option value=\"-1\" >"+AppHelper.translate(sessionSettings,"Manual Entry")+"</option>"+
                    "<option value=\"0\" >SLN(Straight Line Depreciation)</option>"+
                    "<option value=\"2\">DDB (Double Declining Balance)</option>"+
                    "<option value=\"3\">SYD (Sum-of-years Digits Depreciation)</option>"+                    
                    "     </select>";
            AppHelper.writeFormGroup(outcontent,sessionSettings,AppHelper.translate(sessionSettings,"Depreciation Method"),listcontent);
            // In the script below, amountchange handles an edited row: its value left becomes the
            // previous row's value left, or the cost for the first row, minus the new amount, then
            // it recurses into the next row's amount input so every later balance follows. DDB
            // walks periods 1 to n taking factor/life of the remaining cost, never letting the
            // remainder drop below salvage: cost 10000, salvage 1000, life 3, factor 2 gives 6667,
            // 2222, then 111 instead of 741.
            AppHelper.appendHtml(outcontent,"<div class=\"callout callout-info\" ><p>"+AppHelper.translate(sessionSettings,"Below is the Depreciation Chart")+"<br/> You can make changes to the date or depreciation amount to match as needed</p></div>");
            //--tabular display--
            AppHelper.appendHtml(outcontent,"<table id=\""+scriptName+"table1\" class=\"table table-condensed table-striped table-hover\" >"+
                    "<thead>"+
                    "<tr>"+
                    "<th>"+AppHelper.translate(sessionSettings,"SN")+"</th>"+
                    "<th>"+AppHelper.translate(sessionSettings,"Date")+"</th>"+
                    "<th>"+AppHelper.translate(sessionSettings,"Depreciation")+"</th>"+
                    "<th>"+AppHelper.translate(sessionSettings,"Value Left")+"</th>"+
                    "</tr>"+
                    "</thead>"+
                    "<tbody>"+
                    "</tbody>"+
                    "</table>"+
                    "<script type=\"text/javascript\">"+
                    "  pU.ps."+scriptName+".createdates=function(){"+
                    "var tabl=$('#"+scriptName+"table1 >tbody');"+//update the table
                    "tabl.empty();"+
                    " var method=$$$('"+scriptName+"Method')*1;"+
                    "if(method==-2) return;"+
                    " var $cost=filter($$$('"+scriptName+"Amount'))*1;"+
                    " var $salvage=filter($$$('"+scriptName+"SalvageValue'))*1;"+
                    " if($cost==0) return;"+
                    "var year=$$$('"+scriptName+"UsefullLIfeSpanYears')*1;"+
                    " if(year==0) return;"+
                    "var months=$$$('"+scriptName+"Frequency')*1;"+
                    "var $life=year*months;"+
                    "var StartDate=$('#"+scriptName+"regeditform').find(\"input[datepicker='1']\").val();"+
                    " var $remain=$cost;"+
                    " var $per=0;"+
                    "for($per=0;$per<$life;$per++)"+
                    "{"+
                    "var depre=0;"+
                    "var ddate=StartDate;"+
                    "if(months==12) ddate=pU.moment(StartDate).add($per+1,'month').format('YYYY-MM-DD');"+
                    " else ddate=pU.moment(StartDate).add($per+1,'year').format('YYYY-MM-DD');"+
                    "switch(method){"+
                    "case 0:"+
                    "       depre = ($cost - $salvage) / $life;"+ //straight line: (cost-salvage)/life
                    " break;"+
                    "case 1:"+
                    "       depre = pU.ps."+scriptName+".DDB($cost, $salvage, $life, $per+1,1);"+
                    " break;"+
                    "case 2:"+
                    "       depre = pU.ps."+scriptName+".DDB($cost, $salvage, $life, $per+1,2);"+
                    " break;"+
                    "case 3:"+
                    "      depre = ( ($cost - $salvage) * ($life - ($per+1) + 1) * 2 ) / ($life * (1 + $life));"+
                    " break;"+
                    "case -1:"+
                    "default:"+
                    "break;"+
                    "}"+
                    "depre=todecimal(depre,0);"+
                    "if($remain==0) depre=0;"+
                    "$remain=$remain-depre;"+   
                    "tabl.append(\"<tr><td>\"+($per+1)+\"</td><td><input type='date' name='DepreDate[]' value='\"+ddate+\"' /></td><td><input type='number' name='DepAmount[]' value='\"+depre+\"' onchange='pU.ps."+scriptName+".amountchange(this)' /></td><td>\"+$remain+\"</td></tr>\");"+
                    "" +
                    "}"+
                    "};\n"+
                    "" +
                    "  pU.ps."+scriptName+".amountchange=function(ele){"+
                    "         var val=filter($(ele).val());"+//get the depreciation value
                    "         var pare=$(ele).parent().parent();"+//td then tr
                    "         var left=0;"+
                    "          if(pare.prev().length > 0) left=pare.prev().children().last().text()*1;"+//put the remain field, current remain
                    "          else left=filter($$$('"+scriptName+"Amount'))*1;                                    "+
                    "          pare.children().last().text(left-val);"+
                    "         if(pare.next().length > 0) pU.ps."+scriptName+".amountchange(pare.next().children().eq(2).children().eq(0)[0]);"+
                    "};\n"+
                    "" +
                    "" +//  DDB method
                    "  pU.ps."+scriptName+".DDB=function($cost, $salvage, $life, $period,$factor){"+
                    "      var $x = 0;"+
                    "      var $n = 0;"+
                    "      var $xs = 0;"+//previous sume
                    "      var $percent = $factor * ( ($cost / $life)/$cost);"+// for 200% declining balance
                    "          while ($period > $n) {"+
                    "              $x = $percent * $cost;"+							
                    "              if (($cost - $x) < $salvage) $x = $cost- $salvage;"+// If next d is below salvage value, reduce d
                    "              if ($x < 0) $x = 0;"+
                    "              $cost -= $x;"+//next year cost is toc minus depreciated cost
                    "              $xs+=$x;"+
                    "              $n++;"+
                    "          }"+
                    "      return $x;"+                    
                    "};"+
                    "" +
                    "" +
                    " pU.ps."+scriptName+".resetform=function()\n"+
                    "{\n"+
                    "var tabl=$('#"+scriptName+"table1 >tbody');"+//update the table
                    "tabl.empty();"+
                    "$('#"+scriptName+"depreciationinfo').hide();"+
                    "};"+
                    "</script> \n"+
                    "</div>");
            //----------account picker----------
            AccountingReport.writeAccountPicker(outcontent, sessionSettings, dbConnector, scriptName,25,26);
            // Closes the depreciation section, the tab content and the tab container.
            AppHelper.appendHtml(outcontent,"</div></div></div>");//end of tab2
            AppHelper.dataEntryFormDefaultControls(outcontent,sessionSettings,scriptName);
            break;
        }//end of switch statement
        // Output is written for every mode under the page title Register Fixed Asset.
        AppHelper.writeOutput(request,response,dbConnector,sessionSettings,AppHelper.translate(sessionSettings, "Register Fixed Asset") ,outcontent,rpMode); 
    }

    @Override
    public String getServletInfo() {
        // Passed as the servlet name when SQL errors from the save branch are logged.
        return "Fin_FixedAssetsReg";
    }

    // Escapes a value for a single-quoted SQL literal by doubling backslashes and then single
    // quotes: it's becomes it''s and a\b becomes a\\b; null is returned as null.
    private static String sqlText(final String value) {
        if(value==null) return null;
        return value.replace("\\","\\\\").replace("'","''");
    }

}
