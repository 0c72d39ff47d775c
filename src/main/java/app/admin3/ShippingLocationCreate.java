/*
 * Adds a row to shipping_locations_cost. With rpMode 4 or 5 the posted location, cost and name are
 * checked and inserted. Modes 1 to 3 add nothing to the builder. Any other mode shows the entry
 * form, which posts back with rpMode 4. Every path ends in writeOutput with the same builder and
 * mode.
 */
package app.admin3;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "SF_SLocationCreate", urlPatterns = {"/SF_SLocationCreate", "/SF_SLocationCreate.jsp"})

public class ShippingLocationCreate extends BaseServlet {

 	@Override
 	public void renderPage( HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings ) {

		AppHelper.checkSession(request, response, sessionSettings, dbConnector);

		AppHelper.checkModuleAccess(request, sessionSettings, dbConnector, "253", true);

		String scriptName = AppHelper.getScriptName(request);
		StringBuilder builder = new StringBuilder();
		int rpMode = WebUtils.getIntParam(request, "rpMode");
		switch(rpMode) {

			case 1:
			case 2:
			case 3:
				break;

			case 4: //process
			case 5: {

			try {
                    if (false) throw new SQLException();

				// The CSRF check comes before any field is read; any exception it raises is caught
				// below and shown in the footer.
				WebUtils.checkCsrfToken(request, dbConnector, sessionSettings);

        int LocationID = WebUtils.getAbsIntParam(request, "LocationID");
				String Name = WebUtils.getAttrString(request, "Name");
				int Cost = WebUtils.getAbsIntParam(request, "Cost");

				// ConnectionException here only carries a validation message. The general catch at
				// the end puts that message in the footer buffer, so a LocationID of 0 or a blank
				// Name stops the insert.
				if(LocationID==0) throw new ConnectionException(sessionSettings.getOfficeLocationLabel()+" "+AppHelper.translate(sessionSettings, "not provided"));
				if(WebUtils.isBlank(Name)) throw new ConnectionException(AppHelper.translate(sessionSettings, "Name")+" "+AppHelper.translate(sessionSettings, "not provided"));

				dbConnector.executeUpdate( "INSERT INTO `shipping_locations_cost` set  `SN`=NULL"+
					",`Cost`='" + Cost + "'"+
					",`Name`='" + Name + "'"+
					",`LocationID`='" +  LocationID + "'"
);

        // The submission is recorded and the activity logged only after the insert returns without
        // an exception.
        WebUtils.recordFormSubmission(request, dbConnector, sessionSettings);

        AppHelper.logActivity(request, sessionSettings, dbConnector, AppHelper.translate(sessionSettings, "Added") + " Shipping Location  Cost ");
				// Success text goes to the header buffer and error text to the footer buffer, so
				// appendReply can show either outcome.
				sessionSettings.setHeaderBuffer("Shipping Location Cost  "+AppHelper.translate(sessionSettings,"added"));

				} catch (SQLException sqlExp) {
					WebUtils.logSqlErrorNamed(dbConnector.getLastQuery(), sqlExp, sessionSettings, getServletInfo());
				} catch (Exception ex) {
					sessionSettings.setFooterBuffer(ex.getMessage());
			}

				// The reply runs after both success and failure, because the catch blocks fall
				// through to it.
				AppHelper.appendReply(builder, sessionSettings,null);
      			break;
 			    }

			default:
				// The hidden rpMode of 4 sends the submitted form into the processing branch
				// above.
				WebUtils.dataEntryFormOpen(builder, sessionSettings, scriptName, new String[]{"rpMode", "4"});
				AppHelper.addEmptyLocationSelect(builder, sessionSettings);
  				AppHelper.writeIntegerInputRequired(builder, sessionSettings, "Cost", "", AppHelper.translate(sessionSettings, "Cost"), true);
				// Name is limited to 200 characters in the form.
				AppHelper.appendRequiredTextInputMaxLength(builder, sessionSettings, "Name", "", AppHelper.translate(sessionSettings, "Shipping Location"), 200);
				WebUtils.dataEntryFormDefaultControls(builder, sessionSettings, scriptName);
			break;
		}
		AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translate(sessionSettings, "Add")+" "+AppHelper.translate(sessionSettings, "Shipping Location Cost"), builder, rpMode);
	}

  @Override
  public String getServletInfo() {
    return "SF_SLocationCreate";
  }

}
