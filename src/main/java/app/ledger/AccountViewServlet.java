/*
 * Serves the account search page: with no report mode it renders a filter form, and with a report
 * mode it lists matching accounts in one of four formats. The filter branch builds one joined
 * query over accounts, their types and groups, and adds LIKE or equality clauses only for the
 * filters that were supplied. For each result row it then runs a second query for the account's
 * latest balance on or before today. Each mode writes an opening, one piece per row and a closing
 * into a shared buffer, and the final writeOutput call receives that buffer together with rpMode.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path are mapped, so requests under either name reach this
 * servlet.
 */
@WebServlet(name = "Account_View", urlPatterns = {"/Account_View", "/Account_View.jsp"})
/**
 * Account search and export page.
 *
 * <p>This page searches and exports account records. The SQL uses
 * {@code accounts}, {@code accounttypes}, {@code accountgroups} and {@code account_bal}.
 * Besides listing accounts, rows link to account edit and account ledger.</p>
 */
public class AccountViewServlet extends AccountingReport {	
	/**
	 * Renders the Account_View.jsp page.
	 *
	 * <p>It checks the logged-in session and module access, reads request
	 * parameters, runs the needed queries, writes HTML/XML/JSON/CSV depending on
	 * {@code rpMode}, and then calls the shared header/footer and output-format
	 * helpers.</p>
	 */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector,
                              SessionSettings sessionSettings) {
        // The session check runs before the access check on module code 508, and both run before
        // any parameter is read or any query is run.
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "508", true);
        String scriptBase=AppHelper.getScriptName(request);
        StringBuilder output=new StringBuilder();
        // Modes 1, 2, 3 and 8 produce HTML, XML, JSON and CSV results, modes 4 and 5 add nothing
        // to the buffer, and any other value falls to the default branch, which renders the search
        // form.
        int rpMode=AppHelper.getIntParam(request, "rpMode");
    	switch(rpMode){
    	case 1:
    	case 2:
    	case 3:
    	case 8:
    	{
            ResultSetWrapper rs=null;
    		
			String keyword="";
    		String code="";
    		String name="";
    		String sType="";
			// Each filter starts as an empty string and is replaced only when the request carries
			// a non-null value, so the later isNotBlank checks never see null.
			if(AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Code"))){
    			code = AppHelper.getStringParam(request, "Code");
    		}
			if(AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))){
    			name = AppHelper.getStringParam(request, "Name");
    		}
			if(AppHelper.isNotNullString(AppHelper.getRequestValue(request, "AccountType"))){
    			sType = AppHelper.getStringParam(request, "AccountType");
    		}
    			
    		// The three tables are joined in the WHERE clause, so an account whose type row or
    		// group row is missing appears in no output.
    		String qq="SELECT `accounts`.*,`accounttypes`.*,`accountgroups`.`GroupName` FROM `accounts`,`accounttypes`,`accountgroups` where `accounts`.`AccountType`=`accounttypes`.`TypeID` and `accounts`.`AccountGroup`=`accountgroups`.`ID`";
    		if(AppHelper.isNotBlank(code)){
    			// Code and Name match as substrings, so with Code set to 10 the clause becomes
    			// Code LIKE '%10%' and matches 100, 210 and so on; percent and underscore in the
    			// value still act as LIKE wildcards after escaping.
    			qq=qq+ " and   `Code` LIKE '%"+escapeSqlLiteral(code)+"%' ";
    		}
    		if(AppHelper.isNotBlank(name)){
    			qq=qq+ " and   `Name` LIKE '%"+escapeSqlLiteral(name)+"%' ";
    		}
    		if(AppHelper.isNotBlank(sType)){
    			// The type filter is an exact match on the type ID, which the form's select list
    			// sends as its option value.
    			qq=qq+ " and   `accounts`.`AccountType` ='"+escapeSqlLiteral(sType)+"' ";
    		}
    		// Sorting by BaseType and then by type ID keeps accounts of the same kind together in
    		// every output format.
    		String query=qq+" order by `BaseType` asc , `accounts`.`AccountType` asc ";
    		rs=dbConnector.query(query);
    		int i=0;
    		int st=0;

    		String striped="";
    		String scond="";
    		// The date is read once before the loop, so the balance column heading and every
    		// per-account lookup use the same day.
    		String currentDate=AppHelper.currentDate();
    		if(rpMode==1){
        	AppHelper.appendString( output, 
        			"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
        					"<thead>"+
        					"<tr>"+
        					"<th st=\"1\">ID</th>"+
        					"<th st=\"0\">"+AppHelper.translate(sessionSettings, "Code") +"</th>"+
    						"<th st=\"0\">"+AppHelper.translate(sessionSettings, "Name") +"</th>"+
    						"<th st=\"0\">"+AppHelper.translate(sessionSettings, "Group") +"</th>"+
    						"<th st=\"0\">"+AppHelper.translate(sessionSettings, "Type") +"</th>"+
    						"<th st=\"0\">"+AppHelper.translate(sessionSettings, "Base-Type") +"</th>"+
    						"<th st=\"2\">"+AppHelper.translate(sessionSettings, "Balance") +" (" + currentDate + ")</th>"+
        					"</tr>"+
        					"</thead>"+
        					"<tbody>" 
        					);
    		}
        	if(rpMode==2){
        		AppHelper.appendString(output,"<data>");
        		
        	}
            if(rpMode==3){
            	 // The records array opens here and closes after the loop, where recordcount and
            	 // the currency fields are added to the same object.
            	 AppHelper.appendString(output, "{\"status\":\"1\",\"records\":[" );
            }
            if(rpMode==8){
                
            	// The CSV header names seven columns, which match the seven values written for
            	// each row below.
            	AppHelper.appendString(output,"ID,Code,Name,Group,Type,Base-Type,Balance" );
            	AppHelper.appendString( output, "\n");
            }
    		while(rs.next()){
    			if(st==1)	st=0;else st=1;
    			i++;
    			double bal=0;
    			// This picks the most recent balance snapshot on or before today, so snapshots of
    			// 100 and a later 150 give 150; an account with no snapshot keeps a balance of 0.
    			String query2="select  `Balance` from `account_bal` where `AccountID`= " +  rs.getString("ID")+ " and `Date`<='"+currentDate+"' order by `Date` desc limit 1";
    			ResultSetWrapper rs2=dbConnector.query(query2);
    			if(rs2.getRowCount()>0){
    				rs2.next();
    				bal=rs2.getRoundedDouble("Balance");
    			}
    			rs2.refreshRows();
    			// In HTML mode the ID cell also holds links to the edit page and the ledger page,
    			// each passing the ID and an escaped Code - Name label as Desc.
    			if(rpMode==1){
    				AppHelper.appendString( output,
    							 "<tr><td>" +rs.getString("ID")+		      "<a href=\"Account_Edit.jsp?_durl=1&ID=" + rs.getString("ID")+		      "&Desc="+AppHelper.escapeHtmlNumeric(rs.getString("Code")+" - "+rs.getString("Name"))+"\" title=\""+AppHelper.translate(sessionSettings, "Edit account")+" with ID:"+rs.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a>"+		    		   
    		    				"<a href=\"Account_Ledger.jsp?_durl=1&ID=" + rs.getString("ID")+		      "&Desc="+AppHelper.escapeHtmlNumeric(rs.getString("Code")+" - "+rs.getString("Name"))+"\" title=\""+AppHelper.translate(sessionSettings, "General Ledger for account")+" with ID:"+rs.getString("ID")+"\"><i class=\"taskicon fa fa-book\"/></a>"+		    		   
    		    				"</td>"+
    		    			   "<td>"+AppHelper.escapeHtmlNumeric(rs.getString("Code"))+"</td>"+
    		    			   "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("Name")) +  "</td>"+
    		    			   "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("GroupName")) +  "</td>"+
    		    			   "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("TypeName")) +  "</td>"+
    		    			   "<td>" + AppHelper.escapeHtmlNumeric(rs.getString("BaseName")) +  "</td>"+
    		    			   "<td>"+AppHelper.formatMoneyWithSymbol(bal, sessionSettings.getCurrencyHtmlEntity())+"</td>"+
    	    			   "</tr>" 
    	    			   );
    			}
    			if(rpMode==2){
    				// SN is the running row number i, which is 1 for the first account.
    				AppHelper.appendString( output,"<Result SN=\""+i+"\" "+
    								"ID=\"" +  rs.getString("ID")+	  "\" "+
    								"Code=\""+ rs.getString("Code")+  "\" "+
    								"Name=\""+ AppHelper.escapeHtmlNumeric(rs.getString("Name"))+   "\" "+
    								"GroupName=\""+ AppHelper.escapeHtmlNumeric(rs.getString("GroupName"))+   "\" "+
    								"TypeName=\""+ AppHelper.escapeHtmlNumeric(rs.getString("TypeName"))+   "\" "+
    								"BaseName=\""+ AppHelper.escapeHtmlNumeric(rs.getString("BaseName"))+   "\" "+
    								"CurrentBal=\"" +  AppHelper.formatNumber(bal, 2) +  "\" "+
    								"/>\t");
    			}
                if(rpMode==3){
                    AppHelper.appendString( output,
                            ((i==1?"":","))+"{"+
                                    "\"SN\":\""+i+"\" "+
                                    ",\"ID\":\"" +  rs.getString("ID")+ "\" "+
                                    ",\"Code\":\""+ rs.getString("Code")+ "\" "+
                                    ",\"Name\":\""+ AppHelper.escapeJsString( rs.getString("Name")) +  "\" "+
                                    ",\"GroupName\":\""+ AppHelper.escapeJsString( rs.getString("GroupName")) +  "\" "+
                                    ",\"TypeName\":\""+ AppHelper.escapeJsString( rs.getString("TypeName")) +  "\" "+
                                    ",\"BaseName\":\""+ AppHelper.escapeJsString( rs.getString("BaseName")) +  "\" "+
                                    ",\"CurrentBal\":\"" + AppHelper.formatNumber(bal, 2)+ "\" "+
                                    "}" );
                }
    			if(rpMode==8){
                    AppHelper.appendString( output,
                            ""+ rs.getString("ID")+","+ rs.getString("Code")+","+ AppHelper.csvField(rs.getString("Name")) +","+ AppHelper.csvField(rs.getString("GroupName"))+","+
    								AppHelper.csvField(rs.getString("TypeName"))+","+ AppHelper.csvField(rs.getString("BaseName"))+","+ bal+"\n");
    			}
    		}
    		if(rpMode==1){
    			AppHelper.appendString( output,  "</tbody></table></div>");
                // The HTML footer reports the record count i through the money formatter, not a
                // sum of balances.
                AppHelper.appendString( output,  AppHelper.totalsHtml(sessionSettings, AppHelper.translate(sessionSettings, "Total")+" "+AppHelper.translate(sessionSettings, "Records"), AppHelper.formatMoney (i)));
    		}
    		if(rpMode==2){
                // The totals element also closes the data root that was opened before the loop.
                AppHelper.appendString(output, "<Totals "+
										  "TotalAccounts=\"" +   AppHelper.formatMoney (i)+       "\"" +
		                                  "      Currency=\""+ sessionSettings.getCurrency() +        "\" "+
		                                  "      CurrencySymbol=\""+ sessionSettings.getCurrencyHtmlEntity() +        "\" "+
		                                  "/>"+
		                                  "</data>" );
    		}
            if(rpMode==3){
            	 AppHelper.appendString(output, "],\"recordcount\":\""+i+"\" "+
            			  ",\"Currency\":\""+ sessionSettings.getCurrency() +        "\" "+
                          ",\"CurrencySymbol\":\""+ sessionSettings.getCurrencyHtmlEntity() +        "\" "+
                          "}");
            }
    		if(rpMode==8){
                // In headless mode the CSV ends after the data rows, so it holds only the header
                // and one line per account.
                if(!(sessionSettings.headlessMode)){

                    AppHelper.appendString( output,
							"\nRecordCount:," +  i+ "\n"+
							"Currency:,\""+ sessionSettings.getCurrency() +        "\"\n"+
							"CurrencySymbol:,\""+ sessionSettings.getCurrencyHtmlEntity() +        "\"\n");

        		}

    		}
    		rs.refreshRows();
    		break;
    	}
    	case 4:
    	case 5:
    		break;
    	default:
    	{
            // Without a report mode the page builds the search form: a type list read from
            // accounttypes, the Code and Name fields, and a footer from the helper, which is given
            // mode 4.
            AppHelper.writeHeader( output, sessionSettings,scriptBase, new String[0] );
            AppHelper.writeLabeledFormGroupStart( output, sessionSettings, AppHelper.translate(sessionSettings, "Type"));
            // The first option has an empty value, so choosing Any sends an empty AccountType and
            // no type clause is added.
            AppHelper.appendString( output, "<select class=\"form-control\"  name=\"AccountType\" ><option value=\"\">"+AppHelper.translate(sessionSettings, "Any")+"</option>");
            String query="SELECT * FROM `accounttypes` order by `BaseType` asc ";
            ResultSetWrapper rs=dbConnector.query(query);
            while(rs.next()){
            	AppHelper.appendString( output,"<option value=\"" +AppHelper.escapeHtmlNumeric(rs.getString("TypeID")) +"\">"+AppHelper.escapeHtmlNumeric(rs.getString("TypeName")) +"</option>");
            }
            rs.refreshRows();
    		AppHelper.appendString( output,"</select>");
            AppHelper.writeFormGroupEnd( output, sessionSettings);

            AppHelper.appendHiddenInput( output, sessionSettings, "Code", AppHelper.translate(sessionSettings, "Code"));
            AppHelper.appendHiddenInput( output, sessionSettings, "Name", AppHelper.translate(sessionSettings, "Account Name"));
            AppHelper.searchBoxFooterWithMode( output, sessionSettings  ,scriptBase,4);
    		break;
    	}
    	}
        // Every branch ends here, including modes 4 and 5 with an empty buffer, and the page title
        // is built from two translated parts.
        AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translate(sessionSettings, "View")+" "+AppHelper.translate(sessionSettings, "General Accounts")	, output, rpMode);
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled and each single quote becomes two, so O'Brien becomes O''Brien
        // inside the quotes; a null value is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the servlet name.
     *
     * @return Info.
     */
    @Override
    public String getServletInfo() {
        return "Account_View";
    }
}
