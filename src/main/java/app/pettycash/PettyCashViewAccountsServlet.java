/*
 * Lists petty cash accounts or shows a search form for them, chosen by the integer request
 * parameter rpMode. Modes 1, 2, 3 and 8 share one path: they read optional request filters, put
 * the non-blank ones in a map, ask DefaultReport.buildPettyCashQuery for the query body, wrap it
 * with the pager's select hint and limit clause, run it once, and write every row into one
 * StringBuilder. The result is an HTML table, XML, JSON or CSV, each followed by its own footer
 * and paging data. Modes 4 and 5 add nothing, and any other value builds the search form. Every
 * path first runs the session and module-access checks, then hands the buffer and the mode to
 * AppHelper.writeOutput.
 */
package app.pettycash;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Both the bare path and its .jsp form reach this same servlet, and its name matches the text
 * returned by getServletInfo.
 */
@WebServlet(
        name = "Fin_PettyCashViewAccounts",
        urlPatterns = {"/Fin_PettyCashViewAccounts", "/Fin_PettyCashViewAccounts.jsp"}
)
public class PettyCashViewAccountsServlet extends BaseServlet {

    // The session check and the module "501" access check come before any request parameter is
    // read or any query is run.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings)
    {
        //--- Check if session is valid
        AppHelper.checkSession(request, response, settings, db);

        //--- Validate User Privileges
        AppHelper.checkModuleAccess(request, settings, db, "501", true);

        //--- Get the servlet script name to build links
        String _self = AppHelper.getScriptName(request);

        //--- Active mode
        int i;

        //--- Initiate variables and objects
        StringBuilder _output = new StringBuilder();
        ResultSetWrapper rSet;
        // Counts the rows read so far. It supplies the serial numbers, controls comma placement in
        // JSON and fills each format's total.
        int _count; 
        String _sql;
        
        // The location filter from locationFilter, merged below with the request values into the
        // filter map.
        String _locID;
        // The request-driven filters start as empty strings, so a parameter that is not sent
        // leaves its field empty and no map entry is added for it.
        String _UID = "";
        String _DeptID = "";
        String _FirstName = "";
        String _LastName = "";
        QueryInfo _pager;
        Map<String, String> _filters;

        //--- Read rpMode
        i = AppHelper.getIntParam(request, "rpMode");

        // Any rpMode value other than 1, 2, 3, 4, 5 or 8 falls to the default branch and shows the
        // search form.
        switch(i)
        {
            //--- List Records
            case 1:
            // Modes 1, 2, 3 and 8 fall through to one shared query and loop. They differ only
            // inside the if (i == ...) blocks below.
            case 2:
            case 3:
            case 8:
                //--- Get Request Parameters
                _locID = AppHelper.locationFilter(request, settings, db);
                // The parameter is read only when isPresent accepts it, so otherwise _UID stays
                // "".
                if (AppHelper.isPresent(AppHelper.getParamValue(request, "ID")))
                {
                    _UID = AppHelper.getParamOrEmpty(request, "ID"); 
                }
                if (AppHelper.isPresent(AppHelper.getParamValue(request, "DeptID")))
                {
                    _DeptID = AppHelper.getParamOrEmpty(request, "DeptID");
                }
                if (AppHelper.isPresent(AppHelper.getParamValue(request, "FirstName")))
                {
                    _FirstName = AppHelper.getParamOrEmpty(request, "FirstName"); 
                }
                if (AppHelper.isPresent(AppHelper.getParamValue(request, "LastName")))
                {
                    _LastName = AppHelper.getParamOrEmpty(request, "LastName");
                }     

                //--- Build the filter fields
                _filters = new HashMap<>();
                // A filter key is added only when its value passes hasText, so the query builder
                // sees only the filters that were actually supplied.
                if (AppHelper.hasText(_UID))
                {
                    _filters.put("UID", _UID);
                }
                if (AppHelper.hasText(_locID))
                {
                    _filters.put("LocationID", _locID);
                }
                // LocationIDs comes from the session settings, not the request, so it is added
                // whatever the user sends.
                if (AppHelper.hasText(settings.allowedLocations))
                {
                    _filters.put("LocationIDs", settings.allowedLocations);
                }    
                if (AppHelper.hasText(_DeptID))
                {
                    _filters.put("DeptID", _DeptID);
                }  
                if (AppHelper.hasText(_FirstName))
                {
                    _filters.put("FirstName", _FirstName);
                }   
                if (AppHelper.hasText(_LastName))
                {
                    _filters.put("LastName", _LastName);
                }
                
                //--- Initiate pager
                _pager = AppHelper.createPager(request, settings);

                //--- Build Query Command
                _sql = "SELECT " + _pager.selectHint() + DefaultReport.buildPettyCashQuery(_filters);
                
                //- Complete SQL
                _sql += " " + _pager.limitClause;
                // One query serves every listing mode. The same _sql text is passed later to the
                // page-navigation helpers.
                rSet = db.executeQuery(_sql);
                _count = 0;

                //--- Output
                if(i == 1) 
                {
                    // The header opens the scroll div, the table and tbody, which the footer after
                    // the loop closes. The office-location column appears only when
                    // getMultiOfficeLocation() is 1, the same test used for the row cell, so both
                    // checks must change together or the columns misalign.
                    AppHelper.appendOutput(_output, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">" + AppHelper.translate(settings,settings.getUserLabel()) + "-ID</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings,"Name") + "</th>"
                            + "<th st=\"3\">" + AppHelper.translate(settings,"Last Transaction Date") + "</th>"
                            + "<th st=\"2\">" + AppHelper.translate(settings,"Current Balance") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings,settings.getDepartmentLabel()) + "</th>"
                            + (settings.getMultiOfficeLocation()==1?("<th st=\"0\">" + AppHelper.translate(settings,settings.getOfficeLocationLabel()) + "</th>"):"")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>" 
                    );
                }    

                //--- XML Response
                if(i == 2)
                {
                    // Opens the <data> root and adds page-navigation XML built from the pager and
                    // _sql. The root is closed in the footer after the loop.
                    AppHelper.appendOutput(_output, "<data>" + AppHelper.buildPageNavXml(settings,db,_pager,_sql));
                } 

                //--- Json Response
                if(i == 3) 
                {
                    // Starts the JSON object with status 1 and the navigation fields, then opens
                    // the records array. The footer closes both.
                    AppHelper.appendOutput(_output, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings,db,_pager,_sql) + ",\"records\":[");
                }  
                
                //--- Build Output
                if(i == 8) 
                {
                    //--- Field names
                    AppHelper.appendOutput(_output, "" 
                            + settings.getUserLabel() + "-ID"
                            + "," + "Location" 
                            + "," + "Dept" 
                            + "," + "FullName"
                            + "," + "LastTransDate"
                            + "," + "CurrentBal"                    
                            + "," + "Currency"
                            + ""
                    );

                    //--- Append line breaker
                    AppHelper.appendOutput(_output, "\n");  
                }

                // Evaluated once before the loop. When access 24 is allowed, each HTML row also
                // gets a user-details link next to its ledger link.
                boolean _viewUserEnabled = settings.isAccessAllowed(24);
                // Each pass reads one account row and appends it only in the format chosen by i.
                while(rSet.next())
                {
                   // The count goes up before any output, so serial numbers start at 1.
                   _count ++; 

                   //--- Html Table Row
                   if(i == 1) 
                   {
                       // Name, departments and office location pass through escapeHtml. The date
                       // is formatted with the session's time-zone offset and date format, and the
                       // balance gets the session's currency entity.
                       AppHelper.appendOutput(_output, ""
                            + "<tr>"   
                            + "<td>" + rSet.getString("UserID")
                            +"    <a href=\"Fin_PettyCashLedger.jsp?_durl=1&ID=" + rSet.getString("UserID") + "\" title=\"View Petty Cash Ledger for " + settings.getUserLabel() + " with " + "ID:" + rSet.getString("UserID") + "\"><i class=\"taskicon fa fa-book\"/></a>" 
                            + (_viewUserEnabled == true?("<a href=\"Admin_UserDetails.jsp?_durl=1&ID=" + rSet.getString("UserID") + "\" title=\"" + "Details of  " + settings.getUserLabel() + " with " + "ID:" + rSet.getString("UserID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>"):"")
                            + "\t\t\t\t</td>"
                            + "\t\t\t\t<td>" + AppHelper.escapeHtml(rSet.getString("FullName")) + "</td>"
                            + "\t\t\t\t<td>" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rSet.getString("LastTransDate")) + "</td>"
                            + "<td>" + AppHelper.formatAmountWithCurrency(rSet.getRoundedDouble("CurrentBal"), settings.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + AppHelper.escapeHtml(rSet.getString("Depts")) + "</td>"
                            + (settings.getMultiOfficeLocation()==1?("<td>" + AppHelper.escapeHtml(rSet.getString("OfficeLocation")) + "</td>"):"")
                            + "\t\t\t\t" + "</tr>");
                   }
                   
                   //--- xml response
                   if(i == 2) 
                   {
                       // Each record becomes one Result element with attributes. The balance is
                       // written with two decimals, for example 12.5 as "12.50", and the currency
                       // entity goes in its own attribute.
                       AppHelper.appendOutput(_output, "<Result SN=\"" + _count + "\" "
                            + "ID=\"" + rSet.getString("UserID") + "\" "
                            + "Location=\"" + AppHelper.escapeHtml(rSet.getString("OfficeLocation")) + "\" "
                            + "Dept=\"" + AppHelper.escapeHtml(rSet.getString("Depts")) + "\" "
                            + "FullName=\"" + AppHelper.escapeHtml(rSet.getString("FullName")) + "\" "
                            + "LastTransDate=\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rSet.getString("LastTransDate")) + "\" "
                            + "CurrentBal=\"" + AppHelper.formatDecimal(rSet.getRoundedDouble("CurrentBal"), 2) + "\" "
                            + "Currency=\"" + settings.getCurrencyHtmlEntity() + "\" "
                            + "/>\t");
                   } 

                    //--- json response
                    if(i == 3) 
                    {
                        // No comma is written before the first record and one before each later
                        // record. For three rows this gives {…},{…},{…} inside the array opened
                        // above.
                        AppHelper.appendOutput(_output, "" 
                                + "" + ((_count==1)?"":",") + "{"
                                + "\"SN\":\"" + _count + "\" "
                                + ",\"ID\":\"" + rSet.getString("UserID") + "\" "
                                + ",\"Location\":\"" + AppHelper.escapeJson(rSet.getString("OfficeLocation")) + "\" "
                                + ",\"Dept\":\"" + AppHelper.escapeJson(rSet.getString("Depts")) + "\" "
                                + ",\"FullName\":\"" + AppHelper.escapeJson(rSet.getString("FullName")) + "\" "
                                + ",\"LastTransDate\":\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rSet.getString("LastTransDate")) + "\" "
                                + ",\"CurrentBal\":\"" + AppHelper.formatDecimal(rSet.getRoundedDouble("CurrentBal"), 2) + "\" "
                                + ",\"Currency\":\"" + settings.getCurrencyHtmlEntity() + "\" "
                                + "");

                        // Closes the object opened in the fragment above. It is a separate append
                        // but always follows it within the same row.
                        AppHelper.appendOutput(_output, "}");
                    } 

                    //--- Comma Separated Values
                    if(i == 8) 
                    {
                        // The columns follow the order of the CSV header line: ID, location,
                        // departments, name, date, balance, currency. Text fields pass through
                        // escapeCsvField. The balance is concatenated directly rather than through
                        // formatDecimal, so its text follows Java's default conversion of the
                        // returned value.
                        AppHelper.appendOutput(_output, "" 
                            + rSet.getString("UserID")
                            + "," + AppHelper.escapeCsvField(rSet.getString("OfficeLocation"))
                            + "," + AppHelper.escapeCsvField(rSet.getString("Depts")) 
                            + "," + AppHelper.escapeCsvField(rSet.getString("FullName"))
                            + "," + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rSet.getString("LastTransDate"))
                            + "," + rSet.getRoundedDouble("CurrentBal")  
                            + "," + settings.getCurrencyHtmlEntity() 
                        );
                        // Ends each record, so every row sits on its own line below the header
                        // line.
                        AppHelper.appendOutput(_output, "\n"); 
                    }                   
                }

                //--- Html table
                if(i == 1) 
                {
                    //--- Table Footer 
                    AppHelper.appendOutput(_output, "</tbody></table></div>");
                    
                    //--- Navigation
                    AppHelper.appendOutput(_output, AppHelper.pageSelectDefault(settings, db, _pager, _sql));

                    //--- Status Response
                    AppHelper.appendOutput(_output, AppHelper.pagerTotalsHtml(settings, _pager, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount((double) _count)));
                }

                //--- Xml Response
                if(i == 2) 
                {
                    //--- Table Footer 
                    AppHelper.appendOutput(_output, "<Totals TotalUsers=\"" 
                            + AppHelper.formatCount((double) _count) 
                            + "\"/>"
                            + "</data>"
                    );
                }

                //--- json response
                if(i == 3) 
                {
                    //--- Table Footer 
                    AppHelper.appendOutput(_output, "],\"recordcount\":\"" 
                            + _count + "\" "
                            + "" 
                            + "}"
                    );
                }
                
                //--- Build Output
                if(i == 8)
                {
                   // In headless mode the CSV ends after the data rows. The RecordCount line and
                   // the CSV navigation block are only added otherwise.
                   if(!settings.headlessMode)
                   {
                        //--- Blank line and total records
                        AppHelper.appendOutput(_output, "\nRecordCount:" + "," + _count + "\n");     

                        //--- Navigation
                        AppHelper.appendOutput(_output, AppHelper.buildPageNavCsv(settings, db, _pager, _sql));
                   }
                }                   
                
                //--- Free resources
                rSet.refreshRows();
                // Ends the listing path. The footers above must already be written before
                // writeOutput runs after the switch.
                break;
                
             // Modes 4 and 5 add nothing to the buffer. writeOutput is still called with the empty
             // buffer and the mode.
             case 4: 
             case 5: 

                 break;

            // Builds the search form. A user picker and text fields are filled from any ID,
            // FirstName and LastName parameters already in the request, while the location and
            // department selects start empty.
            default:
                AppHelper.appendSearchHeader(_output, settings, _self);
                AppHelper.appendUserPicker(_output, settings, "userpicker", "ID", AppHelper.isPresent(AppHelper.getParamValue(request, "ID")) ? AppHelper.getParamOrEmpty(request, "ID") : "", AppHelper.translate(settings, settings.getUserLabel()) + "-ID");
                AppHelper.appendEmptyLocationSelect(_output, settings);
                AppHelper.addEmptyDeptSelect(_output, settings);
                AppHelper.appendTextField(_output, settings, "FirstName", AppHelper.isPresent(AppHelper.getParamValue(request, "FirstName")) ? AppHelper.getParamOrEmpty(request, "FirstName") : "", AppHelper.translate(settings, "First Name"));
                AppHelper.appendTextField(_output, settings, "LastName", AppHelper.isPresent(AppHelper.getParamValue(request, "LastName")) ? AppHelper.getParamOrEmpty(request, "LastName") : "", AppHelper.translate(settings, "Last Name"));
                // Closes the form, passing this servlet's script name and the mode value 4.
                AppHelper.searchBoxFooterWithMode(_output, settings, _self, 4);
                break;
        }

        //--- Return output 
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings,"View Petty Cash Accounts/Ledgers"), _output, i);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the @WebServlet annotation registers.
        return "Fin_PettyCashViewAccounts";
    }
}
