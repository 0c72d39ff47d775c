/*
 * Renders the profit and loss statement for one period. By default the start and stop dates come
 * from the request. When more than one period end date exists, the chosen stop must be an end
 * date, and the start becomes the day after the next end date in the list. The stop is capped at
 * today, and a stop before the start is rejected.
 */
package app.ledger;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(
  	name = "Account_ProfitLoss",
  	urlPatterns = {
    	"/Account_ProfitLoss",
    	"/Account_ProfitLoss.jsp"
  	})

public class ProfitLossServlet extends AccountingReport {

	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request,settings, db, "511",true);
		final String scriptName = AppHelper.getScriptName(request);
		final StringBuilder builder = new StringBuilder();
		final int mode = AppHelper.getIntParam(request, "rpMode");
		switch (mode) {
		case 1: // fall through
		case 2: // fall through
		case 3: {
				String start = AppHelper.startDate(request,settings);
		        String stop = AppHelper.stopDate(request,settings);
	        	if(settings.periodEndDates.size()>1) {
		        	stop = AppHelper.dateOrDefault(request, settings, "stopDate");
		        	// indexOf plus one picks the next, older end date as the bound. If stop is not
		        	// in the list, indexOf returns -1 and the newest end date is used. The start
		        	// then falls after the stop, and the check below rejects the period.
		        	start = DatePeriodList.addDays(settings.periodEndDates.get(settings.periodEndDates.indexOf(stop)+1), 1, db);
	        	}

	        	final String today = AppHelper.currentDate();
	        	if(DatePeriodList.isBefore(today,stop)) {
		        	stop = today;
	        	}
		        // The break skips the statement, so the page shows only the heading-free error
		        // message.
		        if(DatePeriodList.isBefore(stop,start)) {
		        	settings.setFooterBuffer("Period's startdate should be less than its end date");
					AppHelper.appendErrorMessage(builder,settings);
					break;
		        }

				final boolean showPopUp = AppHelper.getIntParamOrZero(request, "ShowAccounts")==1;
				AppHelper.appendString(builder,"<h3 class='underline'>"+AppHelper.translate(settings,"Period")+":  <em>"+start+" to "+stop+"</em></h3>");
				StringBuilder b = new StringBuilder();
				// a zero net income is rendered again with the extra flag set
				if(writeNetIncome(b,db, settings,start,stop,showPopUp)==0.0) {
					b = new StringBuilder();
					writeNetIncome(b,db, settings,start,stop,showPopUp,true);
				}
				AppHelper.appendBuilder(builder,b);
			}
			break;
		case 4: // fall through
		case 5: {
			}
		break;
		default:
			{
				AppHelper.appendFormHeader(builder,settings,scriptName,new String[]{});
				// The period header draws the date or period selection that the report branches
				// read.
				writePeriodHeader(builder, db, settings);
				AppHelper.appendToggleCheckbox(builder,settings,"ShowAccounts",1+"",0+"",false,"Show Individual Accounts",null);
				AppHelper.appendSearchBox(builder,settings,scriptName,0);
			}
		}
		AppHelper.writeOutput(request,response,db,
			settings,
			AppHelper.translate(settings,"View")+" "+AppHelper.translate(settings,"Profit and Loss Statement"),
			builder,
			mode);
	}

	@Override
	public String getServletInfo() {
		return "Account_ProfitLoss";
	}
}
