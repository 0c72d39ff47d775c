/*
 * Serves one expense page that either shows a search form or runs the expense report in HTML, XML,
 * JSON or CSV form, chosen by the request's rpMode. renderPage first checks the session and module
 * access. It then writes either the filter form or the report into a single StringBuilder and
 * passes that builder to AppHelper.writeOutput at the end. The report path gathers the request
 * filters into a parameter map, asks DefaultReport for the query condition and runs a paged query.
 * It then writes each row in the chosen format while adding amounts into per-currency totals, and
 * writes those totals after the rows.
 */
package expense;

import app.error.CurrencyTotals;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both URL patterns map to this one servlet, so the plain path and the .jsp path reach the same
 * renderPage.
 */
@WebServlet (name = "Fin_ExpenseView", urlPatterns = {"/Fin_ExpenseView","/Fin_ExpenseView.jsp" })
public class ExpenseViewServlet extends BaseServlet {

    // Every branch only appends to the local output builder; nothing reaches the response until
    // the single writeOutput call after the switch.
    @Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db,
	SessionSettings settings){

		     // The session and module checks run before any content is assembled, so whatever they
		     // do takes effect ahead of the form or the query.
		     AppHelper.checkSession(request,response,settings,db);
		     AppHelper.checkModuleAccess(request,settings,db,"11",true);

		     // The script name is used as the form target and as a prefix for the JavaScript
		     // function names, element ids and checkbox class written in the approval block, which
		     // keeps those names tied to this page.
		     final String pageScriptName = AppHelper.getScriptName(request);
		     StringBuilder output = new StringBuilder();
		     // Values 1, 2, 3 and 8 run the report as HTML, XML, JSON and CSV, values 4 and 5
		     // leave the body empty, and any other value falls through to the search form in the
		     // default branch.
		     int rpMode = AppHelper.getIntParam(request,"rpMode");


		    switch(rpMode)
		    {

		// Search form branch: most fields are prefilled from the same request parameters that the
		// report branch reads, so a page submitted back to itself keeps its choices.
		default:

			    // The hidden autosubmit value is "1" only when the request carried a non-blank
			    // autosubmit parameter, and otherwise an empty string.
			    AppHelper.writeFormOpen(output, settings, pageScriptName, new String[]{"autosubmit",AppHelper.isNotBlank(AppHelper.getRequestValue(request,"autosubmit"))?"1":""});
			    
			    AppHelper.appendDateFilter(request, output, settings);
			    
			    // The three DateObject radios send DateTime, DateTimeRegistered or -1, which the
			    // report branch reads to choose the date column or to drop the date range. The
			    // DateTime radio is marked checked whatever the request held.
			    AppHelper.appendFormGroup(output, settings, "" + AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), ""
				    + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + ""
				    + "" + AppHelper.translate(settings, "Value") + " " + AppHelper.translate(settings, "Date") + ""
				    + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeRegistered\"  />" + ""
				    + "" + AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Written") + " " + "\n"
				    + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + AppHelper.translate(settings, "None") + "/" + AppHelper.translate(settings, "Ignore") + " " + AppHelper.translate(settings, "Date") + " " + "\n"
				    + "" + "\t\t\n" + "");
			      // The currency selector feeds the currency option read by
			      // AppHelper.getCurrencyOption in the report branch, where option 1 converts
			      // amounts with each row's ToGCRate.
			      AppHelper.appendCurrencySelectorOnly(output,settings,pageScriptName);
			      
			      // The location field is prefilled with the request's LocationID when present,
			      // and otherwise with an empty string.
			      AppHelper.appendLocationField(output, settings,(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"LocationID"))?AppHelper.getParam(request,"LocationID"):""), true);
			      
			      // The hidden ID input is written with the literal value "ID", not a value taken
			      // from the request.
			      AppHelper.appendHiddenInput(output, settings, "ID", "ID");
			      


			      // An empty FundFrom value means any source, while 0 and 1 are the codes the
			      // report rows show as CASH and BANK. An option is marked selected only when the
			      // request has FundFrom and its integer value equals that code, so an absent
			      // value leaves the Any option first and unselected.
			      AppHelper.appendFormGroup(output, settings, AppHelper.translate(settings, "Source") , ""
			              + "<select class=\"form-control\" name=\"FundFrom\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
			              + "<option value=\"0\" "+ ((AppHelper.isNotNullString(AppHelper.getRequestValue(request,"FundFrom")) && AppHelper.getIntValue(request,"FundFrom")==0)?"selected":"") +">" + AppHelper.translate(settings, "CASH") + "</option>"
			              + "<option value=\"1\" "+ ((AppHelper.isNotNullString(AppHelper.getRequestValue(request,"FundFrom")) && AppHelper.getIntValue(request,"FundFrom")==1)?"selected":"") +">" + AppHelper.translate(settings, "BANK") + "</option>"
			              + "     </select>");

			      // Beneficiary and Purpose are free-text filters prefilled from the request and
			      // passed on unchanged as map entries in the report branch.
			      AppHelper.appendTextField(output, settings, "Beneficiary", (AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Beneficiary"))?AppHelper.getParam(request,"Beneficiary"):"") , AppHelper.translate(settings, "Beneficiary"));
			      AppHelper.appendTextField(output, settings, "Purpose", (AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Purpose"))?AppHelper.getParam(request,"Purpose"):"") , AppHelper.translate(settings, "Purpose"));
			      
			      
			      // The picker's UserID value becomes the UserID filter in the report, unless the
			      // staff restriction below replaces it.
			      AppHelper.appendUserPicker(output,settings,"userpicker","UserID",(AppHelper.isNotNullString(AppHelper.getRequestValue(request,"UserID"))?AppHelper.getParam(request,"UserID"):""),AppHelper.translate(settings, "Registered By")+"("+AppHelper.translate(settings,settings.getStaffLabel()) +"-ID)", new String[0]);
			     
			       //approval status with value "" means All(default), value "0" means pending approval : value "1" means approved already : value "-1" means canceled
			      if(settings.getExpenseAutoApproved() == 0) {

          // The status selector appears only when expenses are not auto-approved. Its value is
          // sent as Status and passed to the report under the key Approved.
          AppHelper.appendFormGroup(output, settings,AppHelper.translate(settings, "Approval Status"), ""
                                  + "<select class=\"form-control\" name=\"Status\"> \t        <option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                                  + "<option value=\"1\" "+ ((AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Status")) && AppHelper.getIntValue(request,"Status")==1)?" selected":"") +" >" + AppHelper.translate(settings, "Approved") + "</option>"
                                  + "<option value=\"0\" "+ ((AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Status")) && AppHelper.getIntValue(request,"Status")==0)?" selected":"") +" >" + AppHelper.translate(settings, "Pending") + "</option>"
                                  + "<option value=\"-1\"   " + "" +( (AppHelper.isNotNullString(AppHelper.getRequestValue(request,"Status")) && AppHelper.getIntValue(request,"Status")==-1)?" selected":"")+ "  >" + AppHelper.translate(settings, "Canceled") + "</option>"
                                  + "     </select>");


			    }
			       
            // The fund field is written after all request-driven fields and gets the database
            // handle, so its content can come from stored data rather than from the request.
            AppHelper.appendFundField( output,  settings,  db,  pageScriptName);
			       
			      
			       // The footer closes the form, and the break keeps the report code below from
			       // running for the form branch.
			       AppHelper.appendSearchFooter(output,settings,pageScriptName,4);
			       break;

		// Modes 4 and 5 add nothing, so writeOutput receives an empty builder for them. The batch
		// form further down carries an rpMode attribute of 5.
		case 4:
		case 5:
			       break;

		// The four report modes share one body, and each append below is guarded by an rpMode test
		// so only the requested format is written.
		case 8:
		case 3:
		case 2:
		case 1:

			      //Filtering parameters

			      String startDate = AppHelper.startDate(request, settings), stopDate =  AppHelper.stopDate(request, settings);
			      
			      final String locationID = AppHelper.locationFilter(request, settings, db);//locationIDs may be a comma delimited string

			      // Option 1 turns each amount into the base currency with the row's ToGCRate. Any
			      // other option keeps each row's own currency and splits the totals by it.
			      final int currency = AppHelper.getCurrencyOption(request);
		          AppHelper.currencySelectSql(currency);
			      
	              // Each DB_ variable holds a raw request string, or an empty string when the
	              // parameter is absent. The map built below skips blank values, so unused filters
	              // add no key.
	              String DB_DateToFilterBy = null, DB_ID = null, DB_Beneficiary = null, DB_UserID = null;
			      
	              String DB_CategoryID = null,DB_SubCategoryID = null,DB_FundFrom=null,DB_Status=null, DB_Purpose=null;

			      	// DateObject defaults to DateTime and is replaced by any non-blank request
			      	// value. When it is -1 both dates are cleared, so no startDate or stopDate key
			      	// is added, but DateObject -1 is still passed on at the end.
			      	String DateObject = "DateTime";
					if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "DateObject"))) {
						DateObject = AppHelper.getParam(request, "DateObject");
					}

					if (DateObject.equalsIgnoreCase("-1")) {
						startDate = "";
						stopDate = "";
					}
					DB_DateToFilterBy = DateObject;

					// This block and the ones after it all follow the same pattern: copy the
					// parameter through getParam when the request has it, or else use an empty
					// string.
					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
						DB_ID = AppHelper.getParam(request, "ID");
					} else {
						DB_ID = "";//this is a string type
					}

					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Purpose"))) {
						DB_Purpose = AppHelper.getParam(request, "Purpose");
					} else {
						DB_Purpose = "";//this is a string type
					}

	
					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
						DB_UserID = AppHelper.getParam(request, "UserID");
					} else {
						DB_UserID = "";//this is a string type
					}

					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CategoryID"))) {
						DB_CategoryID = AppHelper.getParam(request, "CategoryID");
					} else {
						DB_CategoryID = "";
					}

					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "SubCategoryID"))) {
						DB_SubCategoryID = AppHelper.getParam(request, "SubCategoryID");
					} else {
						DB_SubCategoryID = "";
					}

					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "FundFrom"))) {
						DB_FundFrom = AppHelper.getParam(request, "FundFrom");
					} else {
						DB_FundFrom = "";
					}
					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Beneficiary"))) {
						DB_Beneficiary = AppHelper.getParam(request, "Beneficiary");
					} else {
						DB_Beneficiary = "";
					}

					if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Status"))) {
						DB_Status = AppHelper.getParam(request, "Status");
					} else {
						DB_Status = "";//this is a string type
					}
					
					
					// The map keys are the parameter names handed to
					// DefaultReport.selectEditablePrepayments. A filter reaches the query only if
					// its key is present.
					Map<String,String> rpParams = new HashMap<>();
					if(AppHelper.isNotBlank(DB_ID))  rpParams.put("ID",DB_ID);   
					if(AppHelper.isNotBlank(DB_CategoryID))   rpParams.put("CategoryID", DB_CategoryID);
					if(AppHelper.isNotBlank(DB_SubCategoryID)) rpParams.put("SubCategoryID", DB_SubCategoryID);
					
					if(AppHelper.isNotBlank(locationID))
					{
					   if(locationID.contains(",")) rpParams.put("LocationIDs", locationID);//multiple locations found, so we send as LocationIDs
					   else rpParams.put("LocationID", locationID);
					}
					// The session location list is written after the request-derived location, so
					// it replaces LocationIDs from the request that are not all in it. A single
					// LocationID put above stays in the map alongside it.
					if(AppHelper.isNotBlank(settings.locationIds) && !(rpParams.containsKey("LocationIDs") && AppHelper.allInCsv(locationID, settings.locationIds))) 	
					{
						// For example, with a session list of 3,5,7, a request for 3,5 keeps
						// LocationIDs as 3,5, while a request for 3,9 is replaced by 3,5,7.
						rpParams.put("LocationIDs", settings.locationIds);
					}
					// The Status request value is passed under the key Approved. The empty Any
					// choice adds no key.
					if(AppHelper.isNotBlank(DB_Status)) rpParams.put("Approved", DB_Status);
					if(AppHelper.isNotBlank(DB_UserID)) rpParams.put("UserID", DB_UserID);
					if(AppHelper.isNotBlank(DB_FundFrom))   rpParams.put("FundFrom",DB_FundFrom);   
					if(AppHelper.isNotBlank(DB_Beneficiary))   rpParams.put("Beneficiary",DB_Beneficiary);   
					
					
					if(AppHelper.isNotBlank(DB_Purpose)) rpParams.put("Purpose",DB_Purpose);
					
					
					// The date keys are added only when non-blank, so a DateObject of -1 or
					// missing dates leave the query without a range.
					if(AppHelper.isNotBlank(startDate)) rpParams.put("startDate", startDate);
					if(AppHelper.isNotBlank(stopDate)) rpParams.put("stopDate", stopDate);
					if(AppHelper.isNotBlank(DB_DateToFilterBy)) rpParams.put("DateObject", DB_DateToFilterBy);
					
					
					//enforce staff based restrictions
					if(!settings.hasPermission(244))
					{
						// Without that permission the UserID entry is overwritten with the current
						// user's id, replacing any UserID the request or picker supplied.
						rpParams.put("UserID", settings.getUserId()+"");
					}
				
					   // LastUpdate is added only when its integer value is above zero, so an
					   // absent or non-positive value adds no key.
					   int lastupdate = AppHelper.getIntValue(request,"LastUpdate");
					   if(lastupdate> 0)
					   {
						   rpParams.put("LastUpdate", lastupdate+"");
					   }
			
					// The same result wrapper variable is used first for the bank account lookup
					// and then for the main query, and it is released between the two uses.
					ResultSetWrapper liSq;
					Map<Integer, String> bankAccsHashmap = null;
					
			      	// The bank lookup runs only for HTML output outside headless mode. The row
			      	// code reads the map only when not headless and the row's BankAccID is above
			      	// zero, so the map is not read in cases where it was never built.
			      	if(rpMode==1 && !settings.headlessMode)
			        {
			      	  liSq =  db.query("SELECT `ID`, `BankName`,`AccName`,`AccNumber` FROM `bankacc` ");
			          //collect them in a hashmap
			           bankAccsHashmap =  new HashMap<>();
			          while(liSq.next())
			          {
			               // Each account id maps to a display string joined in the order
			               // "AccNumber - BankName - AccName".
			               bankAccsHashmap.put(liSq.getInt("ID"),liSq.getString("AccNumber")  +" - "+ liSq.getString("BankName")  +" - "+ liSq.getString("AccName"));
			            }
			          liSq.release();
			        }
			      	
			   	      // orderby is put after all filters, so it is set to "1" on every report
			   	      // request.
			   	      rpParams.put("orderby", "1");
				      
			   //Create the page results and nav pager
			   QueryInfo fullTable = AppHelper.createPager(request, settings);

			   // The edit limit comes from the ExpenseEditLimit setting, or 0 when unset. The
			   // returned condition is appended after SELECT and the pager's select hint, and the
			   // pager's limit clause is added at the end.
			   String condition = DefaultReport.selectEditablePrepayments(settings.getSettingOrZero("ExpenseEditLimit"),rpParams);
			   
				String sql = ("SELECT "+(fullTable.selectHint())+condition); 
	
				sql +=" "+fullTable.limitClause;
				
				liSq = db.query(sql);//fire mysql query

				// recordnumber counts the rows written. It serves as the SN attribute, decides
				// whether a JSON comma is needed, and becomes the final record count.
				int recordnumber = 0;
			    int alterus = 0;
			   int editidentifier = 0;
				    // Permission 203 is needed for the cancel link on each row, together with the
				    // location and Editable checks made per row.
				    boolean isdetailable  = settings.hasPermission(203);

				    // The HTML header adds a location column only when multi-location is on, and
				    // four approval columns only when expenses are not auto-approved. Each row
				    // tests the same two settings, so the cell count matches the header.
				    if(rpMode==1) AppHelper.appendText(output, ""
				            + "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th st=\"3\">" + AppHelper.translate(settings, "Date") + "</th>"
				            + "<th st=\"4\">" + AppHelper.translate(settings, "Date Written") + "</th>"
				            + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>"
				            + "             <th st=\"0\">" + AppHelper.translate(settings, "Source") + "</th>"
				            + "<th st=\"1\" >" + AppHelper.translate(settings, "Bank Account") + "</th>"
				            + "<th st=\"0\">" + AppHelper.translate(settings, "Category") + "</th>"
				            + "<th st=\"0\">" + AppHelper.translate(settings, "Beneficiary") + "</th>"
				            + "<th st=\"0\">" + AppHelper.translate(settings, "Purpose") + "</th>"
				            + "<th st=\"5\">" + AppHelper.translate(settings, "Reg. By") + "</th>"
				            + (settings.getMultiLocation()==1?( "<th title='" + AppHelper.translate(settings, settings.getLocationLabel()) + "' st=\"1\">" + AppHelper.translate(settings, "Loc") + "</th>" + "") :"")
				            + ((settings.getExpenseAutoApproved() == 0)?( "<th st=\"0\">" + AppHelper.translate(settings, "Status") + "</th>"
				                    + "<th st=\"1\">" + AppHelper.translate(settings, "App. By") + "</th>"
				                    + "<th st=\"3\">" + AppHelper.translate(settings, "Date Approved") + "</th>"
				                    + "<th st=\"0\">" + AppHelper.translate(settings, "Comment") + "</th>" + ""):"")
				            + "</tr>" + "</thead>" + "<tbody>");

				    // XML opens the data element and adds the page navigation built from the same
				    // SQL. The element is closed after the totals.
				    if(rpMode==2) AppHelper.appendText(output, "<data>" + AppHelper.buildPageNavXml(settings, db, fullTable, sql));

				    // JSON opens the top-level object and the records array. Both are closed after
				    // the rows and totals.
				    if(rpMode==3) AppHelper.appendText(output, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, fullTable, sql) + ",\"records\":[");

				    if(rpMode==8) {
				        // The 17 CSV header names follow the order in which each row writes its
				        // fields: ID and the two dates, then currency and amount, then the
				        // remaining columns from OfficeLocation to Comment.
				        AppHelper.appendText(output, "ID,Date,DateTimeRegistered,Currency,Amount,OfficeLocation,LocationID,SubCategory,UserID,UserStaffName,FundFrom,Beneficiary,Purpose,Approved,ApprovedBy,DateApproved,Comment");
				        AppHelper.appendText(output, "\n");
				    }

				    boolean canedit = settings.hasPermission(186);
				    boolean cancanceltransaction = false;
				    // canbeapproved is true when expenses are auto-approved. In that case approval
				    // state does not block editing and no bulk approval is offered.
				    boolean canbeapproved = settings.getExpenseAutoApproved()==1;
				    
				    // Bulk approval needs permission 200 and is offered only when expenses go
				    // through approval.
				    boolean canbeapprovedatonce= settings.hasPermission(200) && !canbeapproved;
				    
				    
				           
				    // Totals are kept per currency code. Converted rows all fall under code 0
				    // because payCurrency keeps its default value in that mode.
				    Map<Integer, CurrencyTotals> combinedTotals = new HashMap<>();
			        while(liSq.next())
				    {
				    	
				        if(alterus ==1){alterus=0;}else{alterus=1;}
				        
				        recordnumber=recordnumber+1;
				        editidentifier=0;
				        
				        // A row can be cancelled when the user has permission 203, the row's
				        // Editable is 1, and either the row's location equals the session location
				        // or the current user id is 1.
				        cancanceltransaction = isdetailable && (liSq.getInt("LocationID")==settings.getLocationId() || settings.getUserId()==1) && liSq.getInt("Editable")==1;
				        
				        //users can only edit records they registered themselves
				        boolean iseditable = canedit && liSq.getInt("Editable")==1 && liSq.getInt("UserID") == settings.getUserId();
			            
			        // When approval is required, any row whose Approved is not 0 loses its edit
			        // link. For example, a row with Approved -1 (canceled) or 1 cannot be edited.
			        if(!canbeapproved && liSq.getInt("Approved")!=0) { iseditable=false;}
				        // The cases have no breaks, so mode 1 falls through 2, 3 and 8. The rpMode
				        // guard inside each later case ensures only the requested format appends,
				        // and modes other than these four write nothing here.
				        switch(rpMode)
				        {

				        	// This case writes the ID cell with its detail, edit and cancel links
				        	// and the two date cells. The remaining cells are added after the
				        	// currency switch and closed with the row's end tag.
				        	case 1: //html output processor
				            	
				                AppHelper.appendText(output, ""
				                        + "<tr><td>" + liSq.getString("ID") + ""
								        +"<a href=\"Fin_ExpenseViewDetails.jsp?_durl=1&ID="+ liSq.getString("ID") +"\" "
									    +" title=\"Details of  Expense with ID:"+ liSq.getString("ID") +"\" "
															
				    			        +"            ><i class=\"taskicon fa fa-info-circle\"/></a>"

                                       + ((iseditable)?"<a href=\"Fin_ExpensesEdit.jsp?_durl=1&ID="+liSq.getString("ID")+"\" "
									    +" title=\"Edit Expense with ID:"+ liSq.getString("ID") +"\" "
															
				    			        +"            ><i class=\"taskicon fa fa-pencil\"/></a>":"")
                                       
				                       + ((cancanceltransaction)?"<a href=\"Fin_ExpenseTransRevert.jsp?t=1&ID="+liSq.getString("ID")+"\" "
									    +" title=\"Cancel this record\""
															
				    			        +"            ><i class=\"taskicon red fa fa-times \"  /></a>":"")

				                       
								        		+  "</td>"
				                        +  "\t\t<td>" + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateTime"),liSq.getString("DateTimeRegistered_")) + "</td>\t\n"
				                         
				                        //The actual input time of the transaction
				                        +"<td>"+ AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateTimeRegistered")+" "+liSq.getString("DateTimeRegistered_")) +"</td>\t\t\t\n"
				                        + ""
				                		);

				                
				        	// The Result element is left open here. Amount, location and approval
				        	// attributes are added further down, and the element is closed at the
				        	// end of the row.
				        	case 2: //xml output processor
				        		if(rpMode==2)
				        			AppHelper.appendText(output, ""
				        					+ "<Result SN=\""+ recordnumber +"\" "
				        					+ "ID=\""+liSq.getString("ID")+"\" "
				        					+ "Date=\"" + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateTime"),liSq.getString("DateTimeRegistered_")) +"\" "
				        					+ "DateTimeRegistered=\""+ AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateTimeRegistered")+" "+liSq.getString("DateTimeRegistered_")) +"\" "
				        					+ ""
				        			);
				        	// Every record except the first gets a leading comma, because
				        	// recordnumber is already 1 when the first row is written.
				        	case 3: //json output processor
				        		if(rpMode==3)
				        			AppHelper.appendText(output, ""
				        					+ (recordnumber==1?"":",")
				        					+ "{"
				        					+ "\"SN\":\""+ recordnumber +"\" "
				        					+ ",\"ID\":\""+liSq.getString("ID")+"\" "
				        					+ ",\"Date\":\"" + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateTime"),liSq.getString("DateTimeRegistered_")) +"\" "
				        					+ ",\"DateTimeRegistered\":\""+ AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateTimeRegistered")+" "+liSq.getString("DateTimeRegistered_")) +"\" "
				        					+ ""
				        			);
				        	// The CSV line starts with ID and both dates. Its remaining fields
				        	// follow after the currency switch, and the line ends with a newline
				        	// at the end of the row.
				        	case 8: //csv output processor
				        		if(rpMode==8)
				        			AppHelper.appendText(output, ""
				        					+""+ liSq.getString("ID") +""
				        					+ ","+ AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateTime"),liSq.getString("DateTimeRegistered_")) + ""
				        					+ ","+  AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateTimeRegistered")+" "+liSq.getString("DateTimeRegistered_")) + ""				        			);
				        }

				        // With these defaults, unconverted rows add their plain amount, while
				        // converted rows are totalled under code 0 once the rate is set below.
				        int payCurrency = 0;
				        float exchangerate = 1.0F;
				        switch(currency)
				         {
				         // Converted amount is Amount times ToGCRate. For example, an Amount of
				         // 100 with a rate of 0.5 is shown as 50 and adds 50 to the code 0 total.
				         case 1:
				             //display the amount as normal currency with exchange rate to GC
				        	 
				        	if(rpMode==1) AppHelper.appendText(output, ""
					                 + "<td>" + AppHelper.formatAmountSymbol(liSq.getDoubleValue("Amount")*liSq.getFloatValue("ToGCRate"),settings.getBaseCurrency()) + "</td>" + ""
					                 + "");
				        	
					        // XML labels converted amounts with the base currency. JSON and CSV
					        // below do the same.
					        if(rpMode==2) AppHelper.appendText(output, ""
					        		+ "Currency=\"" + settings.getBaseCurrency()	+ "\" "
					        		+ "Amount=\"" + AppHelper.formatAmountDigits(liSq.getDoubleValue("Amount")*liSq.getFloatValue("ToGCRate"), 2)	+ "\" "
									+ "");

					        if(rpMode==3) AppHelper.appendText(output, ""
					        		+ ",\"Currency\":\"" + settings.getCurrencyNameAt(settings.getCurrency())	+ "\" "
					        		+ ",\"Amount\":\"" + AppHelper.formatAmountDigits(liSq.getDoubleValue("Amount")*liSq.getFloatValue("ToGCRate"), 2)	+ "\" "
									+ "");
					        
					        if(rpMode==8) AppHelper.appendText(output, ""
					        	    + "," + settings.getCurrencyNameAt(settings.getCurrency()) +""
					        		+ "," + AppHelper.formatAmountPlain(liSq.getDoubleValue("Amount")*liSq.getFloatValue("ToGCRate"))						        		
					        		+ "");

					        // The rate is stored so that the total added after the switch uses the
					        // same converted amount that was just written.
					        exchangerate = liSq.getFloatValue("ToGCRate");
				             break;
				             // Unconverted rows show their own currency name and amount.
				             // payCurrency takes the row's currency, so rows in two currencies
				             // produce two separate total entries.
				             default:
				            	 if(rpMode==1) AppHelper.appendText(output, ""
						                + "<td>"+ AppHelper.formatAmountSymbol(liSq.getDoubleValue("Amount"),settings.getCurrencyNameAt(liSq.getInt("Currency"))) + "</td>" + ""
						                + "");

					        if(rpMode==2) AppHelper.appendText(output, ""
					        		+ "Currency=\"" + settings.getCurrencyNameAt(liSq.getInt("Currency"))	+ "\" "
					                + "Amount=\"" + AppHelper.formatAmountDigits(liSq.getDoubleValue("Amount"), 2)	+ "\" "
					                + "");
					        
					        if(rpMode==3) AppHelper.appendText(output, ""
						            + ",\"Currency\":\"" + settings.getCurrencyNameAt(liSq.getInt("Currency"))	+ "\" "
					                + ",\"Amount\":\"" + AppHelper.formatAmountDigits(liSq.getDoubleValue("Amount"), 2)	+ "\" "
					                + "");
					        if(rpMode==8) AppHelper.appendText(output, ""
					        	    + "," + settings.getCurrencyNameAt(liSq.getInt("Currency")) 
					        	    + "," +AppHelper.formatAmountPlain(liSq.getDoubleValue("Amount"))					        		
					        		+ "");

						         payCurrency = liSq.getInt("Currency");
						         break;

				            }
				       
				         
				       // A totals entry is created the first time a currency code appears and
				       // reused for every later row with the same code.
				       CurrencyTotals currTotal = combinedTotals.get(payCurrency);
			                if (currTotal == null) {
			                    currTotal = new CurrencyTotals(payCurrency);
			                    combinedTotals.put(payCurrency, currTotal);

			                }
			            
			           // Amounts go into slot 2 of the currency's totals, which is the slot read
			           // back by total.get(2) when the totals are written.
			           currTotal.add(2,liSq.getDoubleValue("Amount")*exchangerate);
				         

			           	 // FundFrom 1 shows BANK, 0 shows CASH and any other value shows
			           	 // PREPAYMENT. The category cell shows one name when Category equals
			           	 // SubCategory ignoring case, and "Category - SubCategory" otherwise. A
			           	 // pending row gets an approval checkbox only when bulk approval is
			           	 // allowed, and that checkbox calls the update script written after the
			           	 // table.
			           	 if(rpMode==1) AppHelper.appendText(output, ""
			                   + "\t\t<td>" + ((liSq.getInt("FundFrom")==1)?AppHelper.translate(settings, "BANK"):(liSq.getInt("FundFrom")==0?AppHelper.translate(settings, "CASH"):AppHelper.translate(settings, "PREPAYMENT"))) + "</td>"
			                   +"<td>"+((settings.headlessMode || liSq.getInt("BankAccID")<=0)?"": bankAccsHashmap.get(liSq.getInt("BankAccID"))) +"</td>"

			                    + "<td>"+((liSq.getString("Category").equalsIgnoreCase(liSq.getString("SubCategory")))?AppHelper.escapeAttribute(liSq.getString("Category")): AppHelper.escapeAttribute(liSq.getString("Category")) + " - " + AppHelper.escapeAttribute(liSq.getString("SubCategory")))+"</td>"
			                    
			                    + "<td>" + AppHelper.escapeAttribute(liSq.getString("Beneficiary")) + "</td>" + ""
			                   + "<td>" + AppHelper.escapeAttribute(liSq.getString("Purpose")) + "</td>"  + ""

			                   + "<td>" + liSq.getString("UserID") + ": "+ AppHelper.escapeAttribute(settings.getUserName(liSq.getInt("UserID"))) +"</td>" + ""

			                   + (settings.getMultiLocation()==1?( "<td>"+ liSq.getString("LocationID") +" : " +AppHelper.escapeAttribute(liSq.getString("OfficeLocation"))+ "</td>" + "") :"") 
			                   


			                   + ((settings.getExpenseAutoApproved() == 0)?( "<td>"
			                		 + ""+((liSq.getInt("Approved") == 1)?("<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>"):"") +""
		                             + ""+((liSq.getInt("Approved") == 0)?("<i class=\"taskicon pending fa fa-exclamation-triangle\" alt=\"pending\"/>"+((canbeapprovedatonce)?("<input class=\""+pageScriptName+"expenseapprover acc\" value=\"" + liSq.getString("ID") +"\"  cbig=\"1\" type=\"checkbox\" onchange=\""+pageScriptName+"ExpenditureIDS_update(this.checked,this.value)\"  />"):"") ):"") +""
		                             + ""+((liSq.getInt("Approved") == -1)?("<i class=\"taskicon red fa fa-times-circle \" alt=\"Canceled\" />"):"") +""
		                         

			                   + "</td>" 
			                   + "                   <td>" + (liSq.getString("ApprovedBy")) + "</td>"
			                   
			                   + "<td>"+ AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateApproved")) +"</td>"
			                    + "<td>"+ AppHelper.escapeAttribute(liSq.getString("Comment")) +"</td>"
			                    + ""
			                   
			                   + ""):"")
			                   + "" 
			                   + "</tr>");
			           	 
	                   // The rest of the XML attributes use the same FundFrom mapping as HTML, and
	                   // text fields are passed through escapeAttribute.
	                   if(rpMode==2) AppHelper.appendText(output, ""
	                		   + "OfficeLocation=\"" + AppHelper.escapeAttribute(liSq.getString("OfficeLocation")) + "\" "
	                		   + "LocationID=\"" + liSq.getString("LocationID") + "\" "
	                		   
	                		   + "SubCategory=\"" + AppHelper.escapeAttribute(liSq.getString("SubCategory")) + "\" "
	                		   + "UserID=\"" + liSq.getString("UserID") + "\" "
	                		   + "UserStaffName=\"" + AppHelper.escapeAttribute(settings.getUserName(liSq.getInt("UserID"))) + "\" "

	                		   + "FundFrom=\"" + ((liSq.getInt("FundFrom")==1)?AppHelper.translate(settings, "BANK"):(liSq.getInt("FundFrom")==0?AppHelper.translate(settings, "CASH"):AppHelper.translate(settings, "PREPAYMENT"))) + "\" "
	                		   + "Beneficiary=\"" + AppHelper.escapeAttribute(liSq.getString("Beneficiary")) + "\" "
	                		   + "Purpose=\"" + AppHelper.escapeAttribute(liSq.getString("Purpose")) + "\" "
	                		  
	                		   + "Approved=\"" + liSq.getString("Approved") + "\" "
	                           + "ApprovedBy=\"" + liSq.getString("ApprovedBy")  + "\" "
			                   + "DateApproved=\""+ AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateApproved")) +"\" "
			                   + "Comment=\""+ AppHelper.escapeAttribute(liSq.getString("Comment")) +"\" "
			                   + "");	  
		                   
	                   // This closes the Result element opened for the row.
	                   if(rpMode==2) AppHelper.appendText(output, " />\t");

	                   // The JSON fields mirror the XML attributes, with text fields passed
	                   // through escapeJsonString.
	                   if(rpMode==3) AppHelper.appendText(output, ""
	                		   + ",\"OfficeLocation\":\"" + AppHelper.escapeJsonString(liSq.getString("OfficeLocation")) + "\" "
	                		   + ",\"LocationID\":\"" + liSq.getString("LocationID") + "\" "
	                		   + ",\"SubCategory\":\"" + AppHelper.escapeJsonString(liSq.getString("SubCategory")) + "\" "
	                		   + ",\"UserID\":\"" + liSq.getString("UserID") + "\" "
	                		   + ",\"UserStaffName\":\"" + AppHelper.escapeJsonString(settings.getUserName(liSq.getInt("UserID"))) + "\" "

	                		   + ",\"FundFrom\":\"" + ((liSq.getInt("FundFrom")==1)?AppHelper.translate(settings, "BANK"):(liSq.getInt("FundFrom")==0?AppHelper.translate(settings, "CASH"):AppHelper.translate(settings, "PREPAYMENT"))) + "\" "
	                		   + ",\"Beneficiary\":\"" + AppHelper.escapeJsonString(liSq.getString("Beneficiary")) + "\" "
	                		   + ",\"Purpose\":\"" + AppHelper.escapeJsonString(liSq.getString("Purpose")) + "\" "
	                		  
	                		   + ",\"Approved\":\"" + liSq.getString("Approved") + "\" "
	                           + ",\"ApprovedBy\":\"" + liSq.getString("ApprovedBy")  + "\" "
			                   + ",\"DateApproved\":\""+ AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateApproved")) +"\" "
			                   + ",\"Comment\":\""+ AppHelper.escapeJsonString(liSq.getString("Comment")) +"\" "
			                   + "");	  
		                   
	                   // This closes the record object opened in the JSON case.
	                   if(rpMode==3) AppHelper.appendText(output, "}");
	                   
			        	/* Also for CSV */
	                   if(rpMode==8) AppHelper.appendText(output, ""
	                		   + ","+ AppHelper.escapeCsv(liSq.getString("OfficeLocation")) + ""
	                		   + "," + liSq.getString("LocationID") + ""
	                		   + "," + AppHelper.escapeCsv(liSq.getString("SubCategory")) + ""
	                		   + "," + liSq.getString("UserID") + ""
	                		   + "," + AppHelper.escapeCsv(settings.getUserName(liSq.getInt("UserID"))) + ""

	                		   + "," + ((liSq.getInt("FundFrom")==1)?AppHelper.translate(settings, "BANK"):(liSq.getInt("FundFrom")==0?AppHelper.translate(settings, "CASH"):AppHelper.translate(settings, "PREPAYMENT"))) + ""
	                		   + "," + AppHelper.escapeCsv(liSq.getString("Beneficiary")) + ""
	                		   + "," + AppHelper.escapeCsv(liSq.getString("Purpose")) + ""
	                		   
	                		   + "," + liSq.getString("Approved") + ""
	                           + "," + liSq.getString("ApprovedBy") + ""
			                   + "," + AppHelper.formatDateTime(settings.dateFormat, settings.getTimeZoneOffset(), liSq.getString("DateApproved")) + ""
			                   + "," + AppHelper.escapeCsv(liSq.getString("Comment")) + ""
	                		   + "");
	                   

	                   // The newline ends the row's CSV line, and the row then holds the 17 fields
	                   // named in the header.
	                   if(rpMode==8) AppHelper.appendText(output, "\n");

				    }

				    // The result is released only after the last row has been read.
				    liSq.release();//flush this object to free memory
	                
				   

	               // The table is closed before the page selector, which is built from the same
	               // SQL and pager as the XML and JSON navigation.
	               if(rpMode==1) AppHelper.appendText(output, ""
                			 +"</tbody></table></div>");
				 
				   
			       if(rpMode==1) AppHelper.appendText(output, AppHelper.pageSelectDefault(settings, db, fullTable, sql));

			    // The record count is written in each format's own shape. In JSON the same append
			    // also closes the records array before adding recordcount.
			    if(rpMode==1) AppHelper.appendText(output, ""
						 + AppHelper.pagerTotalsHtml(settings, fullTable, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"),
		         AppHelper.formatCount(recordnumber))
			    		+ ""
			    );
			    else if(rpMode==2) AppHelper.appendText(output, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatCount(recordnumber) + "\"/>");
			    else if(rpMode==3) AppHelper.appendText(output, "],\"recordcount\":\"" + recordnumber + "\" ");
			   
				
			    // In CSV, the record count and navigation lines are added only outside headless
			    // mode, after all data lines.
			    if (rpMode == 8 && !settings.headlessMode) {
                    AppHelper.appendText(output, "\nRecordCount:," + recordnumber + "\n");
                    AppHelper.appendText(output, AppHelper.buildPageNavCsv(settings, db, fullTable, sql));
                }


					
			    // One totals entry is written for each currency code collected. The JSON key and
			    // CSV label join "Total" with the code, so converted output gives Total0.
			    combinedTotals.forEach((code, total) -> {
					if (rpMode == 1) {
					    AppHelper.appendText(output, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total"),AppHelper.formatAmountSymbol(total.get(2), settings.getCurrencyNameAt(total.getCurrency()))));
					}
					if (rpMode == 2) {
					   AppHelper.appendText(output, "<Totals    Name=\"" + "Total" + "\"  Currency=\""+ settings.getCurrencyNameAt(total.getCurrency()) +"\" "
				                  	+ " Value=\"" + AppHelper.formatAmountDigits(total.get(2),2) + "\"" + "/> \n");
					}
				  
					if (rpMode == 3) {
					  AppHelper.appendText(output, ",\"" + "Total"  + (total.getCurrency()) + "\":\"" + AppHelper.formatAmountSymbol(total.get(2),  settings.getCurrencyNameAt(total.getCurrency())) + "\"");
					}

					if (rpMode == 8  && !settings.headlessMode) {
						  AppHelper.appendText(output, "Total"  + (total.getCurrency()) + ":,\"" + AppHelper.formatAmountSymbol(total.get(2),  settings.getCurrencyNameAt(total.getCurrency())) + "\"\n");
					}
					//after this, we clear the totals
					total.reset();
					total = null;
				});
				combinedTotals.clear();
			    
			     // The XML data element and the JSON object are closed only after the totals, so
			     // the totals sit inside them.
			     if(rpMode==2) AppHelper.appendText(output, "</data>");
			     if(rpMode==3) AppHelper.appendText(output, "}");

			 
			 // The script keeps selected ids in the hidden field, each one wrapped in commas.
			 // Ticking 12 and then 15 gives ",12,,15,", and unticking 12 removes ",12," and leaves
			 // ",15,". The batch form is hidden when the $$$ helper returns an empty string for
			 // that field and shown otherwise, and Check All and Uncheck All run the update for
			 // every approval checkbox.
			 if (rpMode == 1 && canbeapprovedatonce) {
	                AppHelper.appendText(output, ""
	                        + "<script>                     function "+pageScriptName+"ExpenditureIDS_update(isticked,val)\n"+
	                          "                    {\n"+
	                          "                     if(isticked) $$('"+pageScriptName+"ExpenditureIDS').value+=\",\"+val+\",\";\n"+
	                          "                     else $$('"+pageScriptName+"ExpenditureIDS').value=$$('"+pageScriptName+"ExpenditureIDS').value.replace(\",\"+val+\",\",\"\");\n"
	                          + "                     if($$$('"+pageScriptName+"ExpenditureIDS')==\"\") $(\"#"+pageScriptName+"ExpenditureIDS_form\").hide();\n"
	                          + "                     else $(\"#"+pageScriptName+"ExpenditureIDS_form\").show();\n"+ 
	                          "                    }\n"+
	                          "  function "+pageScriptName+"grantall()\n"+
	                          " {\n" +
	                          " $('."+pageScriptName+"expenseapprover').each(function(){ this.checked=true; "+pageScriptName+"ExpenditureIDS_update(true,this.value);});\n" +
	                          " }\n" +
	                          " function "+pageScriptName+"denyall()\n"+
	                          " {\n" +
	                          " $('."+pageScriptName+"expenseapprover').each(function(){ this.checked=false; "+pageScriptName+"ExpenditureIDS_update(false,this.value);});\n" +
	                          " }\n" +
	                          "</script>"
	                        + "<p style='float:right;'> <a onclick=\""+pageScriptName+"grantall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Check All</a> &nbsp;&nbsp;&nbsp; <a onclick=\""+pageScriptName+"denyall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Uncheck All</a></p>"
	                        + "<form method=\"post\" \n"
	                        + "   id=\"" + pageScriptName + "ExpenditureIDS_form\" "
	                        + "   action=\"Fin_ExpenseBatchUpdate.jsp\" "
	                        + "   rpMode=\"5\" "
	                        + "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"
	                        + ""  
	                              + ""  				    		  
         		    		  +"");

     			      // The hidden form fields go inside the batch form, between the form's
     			      // opening tag and the selected-ids field.
     			      AppHelper.appendHiddenFormFields(output, pageScriptName,settings);
				                     
				      // The hidden ExpenditureIDS input uses the id the script writes to, so the
				      // comma-wrapped list is what the form posts.
				      AppHelper.appendText(output, ""
				            	+ "<hr/><input type=\"hidden\" id=\""+ pageScriptName +"ExpenditureIDS\" name=\"ExpenditureIDS\" style=\"display:none\" />"            	
	                            + "<h3 class=\"view_totals\">"+  AppHelper.translate(settings, "With Selected/Checked")+"</h3>");
       
	                // The Type value 1 approves and -1 cancels the ids listed in ExpenditureIDS
	                // when the form is posted.
	                AppHelper.appendFormGroup(output, settings, "Approve/Cancel",
							"<select name=\"Type\" class=\"form-control\"><option value=\"1\">"+AppHelper.translate(settings, "Approve")+"</option>"+
							"<option value=\"-1\">"+AppHelper.translate(settings, "Cancel")+"</option>"+
							"</select>");

						// The batch comment is limited by its attributes to 150 characters in a
						// three-row box.
						AppHelper.appendCommentField(output, settings, "Comment", "",AppHelper.translate(settings, "Write your Comment"), null, true, new String[] {"rows","3", "maxlength","150"});
       
                AppHelper.appendText(output, ""
                            + "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n<hr/>"
                            + "</form>");
			             
                    }

			      break;

			}

		    // writeOutput runs for every mode, including the form and the empty modes 4 and 5,
		    // with the translated page title and the rpMode.
		    AppHelper.writeOutput(request,response,db,settings,  AppHelper.translate(settings, "View Expenses"), output, rpMode);


	}      
 
    @Override
    public String getServletInfo() {
        // The returned string is the same as the name given in the WebServlet annotation.
        return "Fin_ExpenseView";
    }

}
