/*
 * Renders profit and loss for consecutive accounting periods side by side, one column per period.
 * ensurePeriods fills settings.periodEndDates, and the list is read newest first. With fewer than
 * two end dates a message replaces the report. End dates E0, E1 and E2 give two columns: the day
 * after E1 to E0, and the day after E2 to E1. The default mode shows the form with the
 * individual-accounts toggle.
 */
package app.ledger;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DatePeriodList;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(
  	name = "Account_ProfitLossCompare",
  	urlPatterns = {
    	"/Account_ProfitLossCompare",
    	"/Account_ProfitLossCompare.jsp"
  	})

public class ProfitLossCompareServlet extends AccountingReport {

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
				ensurePeriods(db, settings);
	        	// Two end dates are needed to bound even one period. The break leaves the switch
	        	// with an empty builder, so only the message is shown.
	        	if(settings.periodEndDates.size()<=1) {
					settings.setOutputBuffer("Accounting Periods not enabled, so no comparison doable");
					break;
	        	}

				final boolean showPopUp = AppHelper.getIntParamOrZero(request, "ShowAccounts")==1;
	        	final String today = AppHelper.currentDate();
				AppHelper.appendString(builder,"<div class=\"row\">");
	        	// The loop stops one short of the list's end, so the oldest end date serves only
	        	// as the bound before the next period's start.
	        	for(int i=0;i<(settings.periodEndDates.size()-1);i++) {
		        	String start,stop;
		        	stop = settings.periodEndDates.get(i);
		        	start = DatePeriodList.addDays(settings.periodEndDates.get(i+1), 1,db);

		        	// A period that ends after today is cut off at today.
		        	if(DatePeriodList.isBefore(today,stop)) {
			        	stop = today;
		        	}
					AppHelper.appendString(builder,"<div class=\"col-sm-4 col-md-3\"><h3 class='underline'>"+AppHelper.translate(settings,"Period")+":  <em><b>"+start+" to "+stop+"</b></em></h3>");
					try {
						if (false) throw new SQLException();
						// Each column is written by the seven-argument writeNetIncome, with the
						// accounts toggle and true as the extra flag.
						writeNetIncome(builder, db, settings, start, stop,showPopUp,true);
					} catch (final SQLException e) {
						AppHelper.logSqlError(db.getLastQuery(), e,settings, getServletInfo());
					}
					AppHelper.appendString(builder,"</div>");
				}
				AppHelper.appendString(builder,"</div>");
			}
			break;
		case 4: // fall through
		case 5: {
			}
		break;
		default:
			{
				AppHelper.appendFormHeader(builder,settings,scriptName,new String[]{});
				// The period check also runs when the form is shown. The form is still drawn when
				// the check fails, with the message set above it.
				ensurePeriods(db, settings);
	        	if(settings.periodEndDates.size()<=1) {
					settings.setOutputBuffer("Accounting Periods not enabled, so no comparison doable");
	        	}
				AppHelper.appendToggleCheckbox(builder,settings,"ShowAccounts",1+"",0+"",false,"Show Individual Accounts",null);
				AppHelper.appendSearchBox(builder,settings,scriptName,0);
			}
		}
		AppHelper.writeOutput(request,response,db,
			settings,
			AppHelper.translate(settings,"Compare ")+" "+AppHelper.translate(settings,"Profit and Loss Statement"),
			builder,
			mode);
	}

	@Override
	public String getServletInfo() {
		return "Account_ProfitLossCompare";
	}
}
