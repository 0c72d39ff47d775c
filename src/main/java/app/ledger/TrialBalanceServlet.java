/*
 * Builds a trial balance as at one date: with no report mode it shows a date picker, and with a
 * report mode it lists accounts with each balance placed in a debit or a credit column, plus
 * running totals. The date comes from the request and falls back to today. One paged query reads
 * accounts joined to their types, and for each row a second query fetches the latest balance on or
 * before the chosen date. The account's base type then decides which column and which total
 * receive that balance. Output is written into one shared buffer as HTML, XML, JSON or CSV and is
 * passed with rpMode to writeOutput.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Requests to either the bare path or the .jsp path reach this servlet.
 */
@WebServlet(name = "Account_TrialBalance", urlPatterns = {"/Account_TrialBalance", "/Account_TrialBalance.jsp"})
/**
 * Trial balance report.
 *
 * <p>This report combines all accounts, sorted by type, with balances
 * stated at a particular date. Authorization code is 510. A separate date form
 * is shown when no report mode is requested.</p>
 *
 * <p>The queries use {@code accounts}, {@code accounttypes} and {@code account_bal}.
 * The trial balance shows debit and credit columns for the selected date.</p>
 */
public class TrialBalanceServlet extends AccountingReport {
    /**
     * Renders the Account_TrialBalance.jsp page.
     *
     * <p>It checks the logged-in session and module access, reads request
     * parameters, runs the needed queries, writes HTML/XML/JSON/CSV depending on
     * {@code rpMode}, and then calls the shared header/footer and output-format
     * helpers.</p>
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector,
                           SessionSettings sessionSettings) {
        // The session check comes before the access check on module code 510, and both run before
        // any parameter is read or any query is run.
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "510", true);
        String scriptBase=AppHelper.getScriptName(request);
        StringBuilder output=new StringBuilder();
        // Modes 1, 2, 3 and 8 produce HTML, XML, JSON and CSV, modes 4 and 5 add nothing, and any
        // other value shows the date form.
        int rpMode=AppHelper.getIntParam(request, "rpMode");
        switch(rpMode){
        case 1:
        case 2:
        case 3:
        case 8:
            ResultSetWrapper rs=null;

            String sDate=AppHelper.getStringParam(request, "Date");
            String today=AppHelper.currentDate();
            // a missing or future date falls back to today
            if(AppHelper.isBlank(sDate)){
                sDate=today;
            }else if(DatePeriodList.isBefore(today, sDate)){
                sDate=today;
            }
        	
        	// The pager built from the request supplies a hint placed right after SELECT, and the
        	// same pager and query string also feed the navigation for XML, JSON and CSV.
        	QueryInfo qi= AppHelper.createPager(request, sessionSettings);
        	// Only accounts whose type row exists are returned, ordered by base type and then by
        	// type ID, so accounts of the same kind stay together.
        	String query="SELECT "+qi.selectHint()+"* FROM `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID` order by `BaseType` asc, `TypeID` asc";
            rs=dbConnector.query(query);
            int i=0;
            // TDebit and TCredit add up every account that is read, including accounts the HTML
            // table leaves out, and each mode prints them in its closing part.
            double TDebit=0;
            double TCredit=0;
            double bal;
            int st=0;

            if(rpMode==1){
                // The heading shows the escaped effective date, which is today whenever the
                // requested date was blank or later than today.
                AppHelper.appendString( output,
                        "<h3 class='underline'>As at "+AppHelper.escapeHtmlNumeric(sDate)+"</h3>"+
                                "<div  class=\"scrolldiv table-responsive\">"+
                                "<table class=\"advtablesorter1 noadvtablesorter table table-condensed table-striped table-hover\" >"+
                                "<thead>"+
                                "<tr>"+
                                "<th  st=\"0\">"+AppHelper.translate(sessionSettings, "Code")+"</th>"+
                                "<th  st=\"0\">"+AppHelper.translate(sessionSettings, "Account Name")+"</th>"+
                                "<th st=\"0\">"+AppHelper.translate(sessionSettings, "Debit")+"</th>"+
                                "<th st=\"0\">"+AppHelper.translate(sessionSettings, "Credit")+"</th>"+
                                "</tr>"+
                                "</thead>"+
                                "<tbody>" );
            }
            if(rpMode==2){
                // The navigation markup is added right after the data root opens and before the
                // first Result element.
                AppHelper.appendString( output, "<data>" +AppHelper.buildPageNavXml(sessionSettings, dbConnector , qi, query) );
            }
            if(rpMode==3){
            	 AppHelper.appendString(output, "{\"status\":\"1\"" +AppHelper.buildPageNavJson(sessionSettings, dbConnector, qi, query)+",\"records\":[" );
            }
            if(rpMode==8){
                AppHelper.appendString( output, "ID,Code,Name,Debit,Credit");
                AppHelper.appendString( output, "\n");
            }
            while(rs.next()){
                if(st==1) st=0;else st=1;
                i++;
                bal=0;

                // This picks the latest balance snapshot on or before the chosen date, so
                // snapshots of 100 and a later 150 give bal 150; an account with no snapshot keeps
                // bal at 0.
                String balQuery="select  `Balance` from `account_bal` where `AccountID`= " +  rs.getString("ID")+ " and `Date`<='"+escapeSqlLiteral(sDate)+"' order by `Date` desc limit 1";
                ResultSetWrapper rowTemp=dbConnector.query(balQuery);
                if(rowTemp.getRowCount()>0){
                    rowTemp.next();
                    bal=rowTemp.getRoundedDouble("Balance");
                    rowTemp.refreshRows();
                }
                double debit=0;
                double credit=0;
                // A base-type sign of 0 puts the balance under debit and any other sign puts it
                // under credit; for example, a balance of 250 with sign 1 adds 250 to TCredit and
                // leaves debit at 0.
                if(baseTypeSign(rs.getInt("BaseType"))==0){
                    debit=bal; TDebit+=bal;
                }else{
                    credit=bal; TCredit+=bal;
                }
                // HTML leaves out accounts whose debit and credit are both zero, but i still
                // counts them, and XML, JSON and CSV write a row for every account.
                if((rpMode==1)&&((debit!=0)||(credit!=0))){
                    AppHelper.appendString( output,
                            "<tr><td>"+AppHelper.escapeHtmlNumeric(rs.getString("Code"))+"</td>"+
                            		   "<td>"+"<a href=\"Account_Ledger.jsp?_durl=1&ID="+rs.getString("ID")+"&Desc="+AppHelper.escapeHtmlNumeric(rs.getString("Code")+" - "+rs.getString("Name"))+"\" title=\""+AppHelper.translate(sessionSettings, "General Ledger for account")+" with ID:"+rs.getString("ID")+"\">"+
                                    AppHelper.escapeHtmlNumeric(rs.getString("Name"))+"</a>"+"</td>"+
                                    "<td>"+AppHelper.formatMoneyWithSymbol(debit, sessionSettings.getCurrencyHtmlEntity())+"</td>"+
                                    "<td>"+AppHelper.formatMoneyWithSymbol(credit, sessionSettings.getCurrencyHtmlEntity())+"</td>"+
                                    "</tr>" );
                }
                if(rpMode==2){
                    AppHelper.appendString( output, "<Result SN=\""+i+"\" "+
                            "ID=\"" +  rs.getString("ID")+ "\" "+
                            "Code=\""+ rs.getString("Code")+ "\" "+
                            "Name=\""+ AppHelper.escapeHtmlNumeric( rs.getString("Name")) +  "\" "+
                            "Debit=\""+ AppHelper.formatNumber(debit, 2)+ "\" "+
                            "Credit=\""+ AppHelper.formatNumber(credit, 2)+ "\" "+
                            "/>\t");
                }
                if(rpMode==3){
                    AppHelper.appendString( output,
                            ((i==1?"":","))+"{"+
                                    "\"SN\":\""+i+"\" "+
                                    ",\"ID\":\"" +  rs.getString("ID")+ "\" "+
                                    ",\"Code\":\""+ rs.getString("Code")+ "\" "+
                                    ",\"Name\":\""+ AppHelper.escapeJsString( rs.getString("Name")) +  "\" "+
                                    ",\"Debit\":\""+ AppHelper.formatNumber(debit, 2)+ "\" "+
                                    ",\"Credit\":\""+ AppHelper.formatNumber(credit, 2)+ "\" "+
                                    "}" );
                }
                if(rpMode==8){
                    // Only the name goes through csvField; ID, Code and both amounts are written
                    // as they are, with the amounts in Java's double text form.
                    AppHelper.appendString( output, ""+ rs.getString("ID")+","+ rs.getString("Code")+","+ AppHelper.csvField(rs.getString("Name") )+","+debit+","+credit+"\n");
                }
            }
            if(rpMode==1){

                // The footer label spans the Code and Name columns, and the two totals sit under
                // Debit and Credit.
                AppHelper.appendString( output,
                        "</tbody><tfoot><tr><th colspan='2'>" +AppHelper.translate(sessionSettings, "Totals") +"</th>"+
                                "<th>" + AppHelper.formatMoneyWithSymbol(TDebit, sessionSettings.getCurrencyHtmlEntity())+  "</th>"+
                                "<th>" + AppHelper.formatMoneyWithSymbol(TCredit, sessionSettings.getCurrencyHtmlEntity())+  "</th>"+
                                "</tr>"+
                                "</tfoot>"+
                                "</table>"+
                                "</div>" );
            }
            if(rpMode==2){
                // TotalRecords is the count i of every account read, which can be more than the
                // number of HTML rows shown.
                AppHelper.appendString(output, "<Totals "+
                        "TotalRecords=\"" +   AppHelper.formatMoney (i)+       "\"" +
                        "      TDebit=\""+   AppHelper.formatMoney (TDebit) +       "\" "+
                        "      TCredit=\""+  AppHelper.formatMoney (TCredit) +      "\" "+
                        "      Currency=\""+ sessionSettings.getCurrency() +        "\" "+
                        "      CurrencySymbol=\""+ sessionSettings.getCurrencyHtmlEntity() +        "\" "+
                        "/>"+
                        "</data>" );
            }
            if(rpMode==3){
            	 // This ends the records array and adds the count, the totals and the currency to
            	 // the object that was opened before the loop.
            	 AppHelper.appendString(output, "],\"recordcount\":\""+i+"\" "+
                         ",\"TDebit\":\"" +   AppHelper.formatMoney (TDebit)+       "\" "+
                         ",\"TCredit\":\""+  AppHelper.formatMoney (TCredit) +      "\" "+
                         ",\"Currency\":\""+ sessionSettings.getCurrency() +        "\" "+
                         ",\"CurrencySymbol\":\""+ sessionSettings.getCurrencyHtmlEntity() +        "\" "+
                         "}");
            }
            if(rpMode==8){
                // In headless mode the CSV has neither the summary lines nor the navigation.
                if(!(sessionSettings.headlessMode)){

                    AppHelper.appendString( output,
                            "\nRecordCount:," +  i+ "\n"+
                                    "TDebit:,\"" +   AppHelper.formatMoney (TDebit)+       "\"\n"+
                                    "TCredit:,\""+  AppHelper.formatMoney (TCredit) +      "\"\n"+
                                    "Currency:,\""+ sessionSettings.getCurrency() +        "\"\n"+
                                    "CurrencySymbol:,\""+ sessionSettings.getCurrencyHtmlEntity() +        "\"\n");
                    // query still holds the accounts query, the same one the XML branch used
                    // for navigation.
                    String pageNav=AppHelper.buildPageNavCsv(sessionSettings, dbConnector, qi, query);
                    AppHelper.appendString(output, pageNav);
                }

            }
            rs.refreshRows();

            break;
        case 4:
        case 5:
            break;
        default:
            // Without a report mode the page shows only a date picker for Date, and the footer
            // helper is given mode 4.
            AppHelper.writeHeader( output, sessionSettings,scriptBase, new String[0] );
            AppHelper.appendDatePickerWithPresets(output, sessionSettings, "Date", "", "", AppHelper.translate(sessionSettings, "Date"), true);
            AppHelper.searchBoxFooterWithMode( output, sessionSettings  ,scriptBase,4);
            break;
        }
        // Every branch ends here, including modes 4 and 5 with an empty buffer.
        AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translate(sessionSettings, "View")+" "+AppHelper.translate(sessionSettings, "Trial Balance"), output, rpMode);
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled and each single quote becomes two, so a\'b becomes a\\''b; a
        // null value is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the servlet name.
     *
     * @return Info.
     */
    @Override
    public String getServletInfo() {
        return "Account_TrialBalance";
    }
}
