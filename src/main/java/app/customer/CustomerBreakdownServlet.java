/*
 * Builds a customer breakdown report page. After the session and module checks, rpMode 1 to 3 run
 * six grouped count queries over the customers table. They group by location, registering user,
 * transaction status, sex, state/region and country, all with the same date, user and location
 * filters, and each result becomes one HTML table. Modes 4 and 5 add nothing. Any other mode emits
 * the filter form and a script that draws a pie chart for each table. Every path ends in
 * writeOutput with the accumulated HTML and the mode.
 */
package app.customer;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Both the plain name and the .jsp path reach this same renderPage.
 */
@WebServlet(name = "Cust_CustomerBreakdown", urlPatterns = {"/Cust_CustomerBreakdown","/Cust_CustomerBreakdown.jsp"})
public class CustomerBreakdownServlet extends BaseServlet{

    //<editor-fold defaultstate="collapsed" desc="renderPage">
    @Override public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnector dbObj,SessionSettings settings) {

        AppHelper.checkSession(request, response,settings,dbObj);
        // Module list "4,80" is checked here; access 80 is also what lets a user pick another
        // user's customers further down.
        AppHelper.checkModuleAccess2(request,settings, dbObj,"4,80", true);

        // One builder collects the HTML for every mode and is passed to writeOutput at the end.
        StringBuilder stringBuilder = new StringBuilder();
        ResultSetWrapper rs;
        String q="",sql="";
        // The script name prefixes every element id and the pU.ps namespace key in the form and
        // script, so the chart callback finds this page's own elements.
        String s=AppHelper.getScriptName(request);
        int rpMode=AppHelper.getIntParam(request,"rpMode");
        switch(rpMode)
        {
            // Modes 1, 2 and 3 fall through to the same report.
            case 1:
            case 2:
            case 3:
                String employee_by_location=null;
                
                // Names the date column to filter on, taken from the form's DateObject radio;
                // empty means no date filter.
                String datefparam="";
                if(AppHelper.isSet(AppHelper.getRequestValue(request,"DateObject"))) datefparam=AppHelper.getRequestText(request,"DateObject");
                // the date column is quoted with backticks in the queries below, so none may come from the request
                datefparam=datefparam.replace("`","");

                String date_start=AppHelper.startDate(request, settings);
                String date_stop=AppHelper.stopDate(request, settings);
                // With no date column the range is blanked; start and stop only appear inside the
                // date clause, which is then left out anyway.
                if(datefparam.isEmpty()) date_start=date_stop="";
                String userpicker="";
                if(AppHelper.isSet(AppHelper.getRequestValue(request,"UserID")))userpicker=AppHelper.getRequestValue(request,"UserID");
                // the user id goes unquoted into the queries, so only digits are accepted
                if(!userpicker.matches("\\d+"))userpicker="";
                // Users without access 80 are forced to their own id, overriding any UserID sent:
                // user 17 sending UserID=5 still gets userpicker "17".
                if(!settings.hasAccess(80))userpicker= settings.getUserId()+"";
                // The location filter is appended verbatim after `LocationID`= in each query.
                String locfilter=AppHelper.locationFilter(request,settings,dbObj);


                // "where 1" lets every optional filter start with " and". With DateReg, a start
                // date a, a stop date b, user 5 and location 3, this reads "... where 1 and
                // `DateReg` between 'a' and 'b' and `UserID`=5 and `LocationID`=3 group by
                // `LocationID`".
                sql="SELECT count(*) as `data`,`LocationID` from `customers` where 1 "
                        +(AppHelper.isPresent(datefparam)?" and `"+datefparam+"` between '"+date_start+"' and '"+date_stop+"'":"")
                        +(AppHelper.isPresent(userpicker)?" and `UserID`="+userpicker:"");
                if(AppHelper.isPresent(locfilter))sql+=" and `LocationID`="+locfilter;
                sql+=" group by `LocationID` ";
                // The table is opened before the query runs, so an empty result still yields a
                // table with an empty body, which the chart script will also pick up.
                AppHelper.appendHtml(stringBuilder, "<div >"
                        + "<h3 class=\"underline\">Distribution of "+settings.getCustomerLabel()+" by "+settings.getOfficeLocationLabel()+"</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>"+settings.getOfficeLocationLabel()+"</th><th>#"+settings.getCustomerLabel()+"</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                // Each LocationID is shown as the name settings returns for it, not as the raw id.
                rs=dbObj.query(sql);
                while(rs.next())AppHelper.appendHtml(stringBuilder, "<tr><td>"+settings.getLocationName(rs.getInt("LocationID"))+"</td><td>"+rs.getString("data")+"</td></tr>");
                rs.refreshRows();
                AppHelper.appendHtml(stringBuilder,"</tbody>"
                        + "    </table>"
                        + "</div>");

                // Same filters again, now counted per registering user; ids are turned into full
                // names through settings.
                sql="SELECT count(*) as `data`,`UserID` from `customers` where 1 "
                        +(AppHelper.isPresent(datefparam)?" and `"+datefparam+"` between '"+date_start+"' and '"+date_stop+"'":"")
                        +(AppHelper.isPresent(userpicker)?" and `UserID`="+userpicker:"");
                if(AppHelper.isPresent(locfilter))sql+=" and `LocationID`="+locfilter;
                sql+=" group by `UserID` ";
                AppHelper.appendHtml(stringBuilder, "<div>"
                        + "<h3 class=\"underline\">Distribution of "+settings.getCustomerLabel()+" by "+settings.getUserLabel()+"-Registration</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>"+settings.getUserLabel()+"</th><th>#"+settings.getCustomerLabel()+"</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                rs=dbObj.query(sql);
                while(rs.next())AppHelper.appendHtml(stringBuilder, "<tr><td>"+settings.getUserFullName(rs.getInt("UserID"))+"</td><td>"+rs.getString("data")+"</td></tr>");
                rs.refreshRows();
                AppHelper.appendHtml(stringBuilder,"</tbody>"
                        + "    </table>"
                        + "</div>");
                
                // `LastTransDate` is null gives 1 when there is no transaction date and 0 when
                // there is one, so there are at most two groups.
                sql="SELECT count(*) as `data`,(`LastTransDate` is null) as `Transacted` from `customers` where 1 "
                        +(AppHelper.isPresent(datefparam)?" and `"+datefparam+"` between '"+date_start+"' and '"+date_stop+"'":"")
                        +(AppHelper.isPresent(userpicker)?" and `UserID`="+userpicker:"");
                if(AppHelper.isPresent(locfilter))sql+=" and `LocationID`="+locfilter;
                sql+=" group by `Transacted` ";
                AppHelper.appendHtml(stringBuilder, "<div>"
                        + "<h3 class=\"underline\">Distribution of "+settings.getCustomerLabel()+" That Transacted</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th></th><th>#"+settings.getCustomerLabel()+"</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                // The label mapping follows that inversion: Transacted 0 (date present) shows
                // "Transacted", 1 shows "Not-Transacted".
                rs=dbObj.query(sql);
                while(rs.next())AppHelper.appendHtml(stringBuilder, "<tr><td>"+(rs.getInt("Transacted")==0?"Transacted":"Not-Transacted")+"</td><td>"+rs.getString("data")+"</td></tr>");
                rs.refreshRows();
                AppHelper.appendHtml(stringBuilder,"</tbody>"
                        + "    </table>"
                        + "</div>");
                
                
                // Text read from the stored Sex column is HTML-escaped before output, as are
                // State_Region and Country below.
                sql="SELECT count(*) as `data`,`Sex` from `customers` where 1 "
                        +(AppHelper.isPresent(datefparam)?" and `"+datefparam+"` between '"+date_start+"' and '"+date_stop+"'":"")
                        +(AppHelper.isPresent(userpicker)?" and `UserID`="+userpicker:"");
                if(AppHelper.isPresent(locfilter))sql+=" and `LocationID`="+locfilter;
                sql+=" group by `Sex` ";
                AppHelper.appendHtml(stringBuilder, "<div>"
                        + "<h3 class=\"underline\">Distribution of "+settings.getCustomerLabel()+" by Gender</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Gender</th><th>#"+settings.getCustomerLabel()+"</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                rs=dbObj.query(sql);
                while(rs.next())AppHelper.appendHtml(stringBuilder, "<tr><td>"+AppHelper.escapeHtml(rs.getString("Sex"))+"</td><td>"+rs.getString("data")+"</td></tr>");
                rs.refreshRows();
                AppHelper.appendHtml(stringBuilder,"</tbody>"
                        + "    </table>"
                        + "</div>");

                // Counts per State_Region with the shared filters.
                sql="SELECT count(*) as `data`,`State_Region` from `customers` where 1 "
                        +(AppHelper.isPresent(datefparam)?" and `"+datefparam+"` between '"+date_start+"' and '"+date_stop+"'":"")
                        +(AppHelper.isPresent(userpicker)?" and `UserID`="+userpicker:"");
                if(AppHelper.isPresent(locfilter))sql+=" and `LocationID`="+locfilter;
                sql+=" group by `State_Region` ";
                AppHelper.appendHtml(stringBuilder, "<div>"
                        + "<h3 class=\"underline\">Distribution of "+settings.getCustomerLabel()+" by State/Region</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>State/Region</th><th>#"+settings.getCustomerLabel()+"</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                rs=dbObj.query(sql);
                while(rs.next())AppHelper.appendHtml(stringBuilder, "<tr><td>"+AppHelper.escapeHtml(rs.getString("State_Region"))+"</td><td>"+rs.getString("data")+"</td></tr>");
                rs.refreshRows();
                AppHelper.appendHtml(stringBuilder,"</tbody>"
                        + "    </table>"
                        + "</div>");

                // Counts per Country with the shared filters; this is the last table the chart
                // script will find.
                sql="SELECT count(*) as `data`,`Country` from `customers` where 1 "
                        +(AppHelper.isPresent(datefparam)?" and `"+datefparam+"` between '"+date_start+"' and '"+date_stop+"'":"")
                        +(AppHelper.isPresent(userpicker)?" and `UserID`="+userpicker:"");
                if(AppHelper.isPresent(locfilter))sql+=" and `LocationID`="+locfilter;
                sql+=" group by `Country` ";
                AppHelper.appendHtml(stringBuilder, "<div>"
                        + "<h3 class=\"underline\">Distribution of "+settings.getCustomerLabel()+" by Country</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Country</th><th>#"+settings.getCustomerLabel()+"</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                rs=dbObj.query(sql);
                while(rs.next())AppHelper.appendHtml(stringBuilder, "<tr><td>"+AppHelper.escapeHtml(rs.getString("Country"))+"</td><td>"+rs.getString("data")+"</td></tr>");
                rs.refreshRows();
                AppHelper.appendHtml(stringBuilder,"</tbody>"
                        + "    </table>"
                        + "</div>");
                
                break;
            // Modes 4 and 5 add no content, so writeOutput receives an empty builder.
            case 4:break;
            case 5:break;
             default:

                 // Registers pU.ps.<s>.drawchart as the callback; the function itself is defined
                 // by the script appended at the end of this branch.
                 AppHelper.appendChartCallback(stringBuilder, settings, s,new String[]{"callback","pU.ps."+s+".drawchart"});

                     // The radio values are the column names read back as DateObject in modes 1 to
                     // 3. "None" sends an empty value, which turns the date filter off, and also
                     // hides the date range fields.
                     AppHelper.appendCategoryPickerWithValue(stringBuilder, settings, AppHelper.translate(settings,"Date")+" "+AppHelper.translate(settings,"parameter")+" "
                             +AppHelper.translate(settings,"to")+" "+AppHelper.translate(settings,"use"), ""
                             +"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" "
                                + "onclick=\"$('#"+s+"dateparameter').hide('slow')\"/>None &nbsp;&nbsp;"
                             +"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateReg\" "
                                + "onclick=\"$('#"+s+"dateparameter').show('slow')\"   />Date Registered &nbsp;&nbsp;"
                             +"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"LastTransDate\" "
                                + "onclick=\"$('#"+s+"dateparameter').show('slow')\"  />Last Transaction Date \n");
                                
                     // The date range stays hidden until a date column radio is clicked.
                     AppHelper.appendHtml(stringBuilder, "    <div id=\""+s+"dateparameter\" style=\"display:none\">   \n");
                     AppHelper.appendDateRangeFields(stringBuilder,settings);
                     AppHelper.appendHtml(stringBuilder, "</div>");

                     AppHelper.appendEmptyLocationSelect(stringBuilder,settings);

                     // The picker's field name UserID is the request parameter read as userpicker
                     // in the report modes.
                     AppHelper.appendUserPicker(stringBuilder, settings, "userpicker", "UserID", "", "Registered By(User-ID)");
                     
                  AppHelper.appendChartTarget(stringBuilder, settings, s, 0);
                  // Chart width is 96% of the nearest .mdicell-body, or .content when pU.isbhtml
                  // is set, and is never below 700; height is fixed at 500. A 1000px container
                  // gives 960, a 600px one gives 576, raised to 700. Each table inside
                  // <s>datatarget gets a sibling div <s>chart_N, with N counting from 1, and
                  // drawPieChart fills it.
                  AppHelper.appendHtml(stringBuilder, "                       <script>"
                    + "   pU.ps."+s+".drawchart=function()\n"
                    + "\t{"
                    + "var par=$('#"+s+"charttarget');\n"
                    + "var ccc='.mdicell-body';"
                    + "if(pU.isbhtml) ccc='.content';"
                    + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                    + " if(w<700) w=700;"
                    + "var h=500;"
                    + " var chartc=0;"
                    + "$('table',$('#"+s+"datatarget')).each(function(){"
                    + "  chartc++;"
                    + "  var tab_=$(this);"
                    + "  var tt='';"
                    + "tab_.parent().append('<div id=\""+s+"chart_'+chartc+'\"></div>');\n"
                    + "drawPieChart(tab_,'"+s+"chart_'+chartc,w,h,tt);"
                    + "});\n"
                    + "\t}</script>    \n");
 
        }
        // The page title is the customer label plus "'s " and the translated heading; rpMode is
        // passed so output can follow the mode.
        AppHelper.writeOutput(request, response,dbObj,settings, settings.getCustomerLabel() + "'s "+AppHelper.translate(settings,"Breakdown and Charts")+"", stringBuilder, rpMode);

    }

    //</editor-fold>
    @Override public String getServletInfo() {return "Cust_CustomerBreakdown";}
}
