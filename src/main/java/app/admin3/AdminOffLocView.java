/*
 * Lists office locations from off_locations. With no mode it renders a search form for ID, Status,
 * Name, Address and phone. Modes 1 to 3 run one filtered, paged query ordered by ID descending.
 * Mode 1 writes an HTML table with edit links to Admin_OffLocEdit, mode 2 writes an XML data
 * element of Result rows plus a Totals element, and mode 3 adds nothing to the page. A counter of
 * rows read on the current page feeds both the row numbers and the totals. Modes 4 and 5 do
 * nothing.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * 26 : view office locations
 */

@WebServlet(name = "Admin_OffLocView", urlPatterns = {"/Admin_OffLocView","/Admin_OffLocView.jsp"})
public class AdminOffLocView extends BaseServlet {

    @Override 
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request,session, db, "26", true); 
		String scriptName = AppHelper.getScriptName(request);
		StringBuilder html = new StringBuilder();
		// rpMode selects search form, table, XML or empty output.
		int rpMode = (AppHelper.getIntParam(request, "rpMode"));
		//Query section
		ResultSetWrapper rs;
		// q accumulates the filtered query, and noRecords counts only the rows returned for this
		// page.
		String q="";
		int noRecords = 0;
		switch (rpMode) {
			case 1: //view
			case 2: //xml export
			case 3: {
			// Each filter is taken only when its parameter is non-blank; otherwise it is an empty
			// string, and its clause is skipped below.
			String idFilter=(AppHelper.isNotBlank(AppHelper.getParamValue(request, "ID") )? AppHelper.getIdParam(request, "ID") : "");
			String nameFilter=(AppHelper.isNotBlank(AppHelper.getParamValue(request, "Name") )? AppHelper.getIdParam(request, "Name") : "");
			String addressFilter=(AppHelper.isNotBlank(AppHelper.getParamValue(request, "Address") )? AppHelper.getIdParam(request, "Address") : "");
			String phoneFilter=(AppHelper.isNotBlank(AppHelper.getParamValue(request, "PhoneNumber") )? AppHelper.getIdParam(request, "PhoneNumber") : "");
			String statusFilter=(AppHelper.isNotBlank(AppHelper.getParamValue(request, "Status") )? AppHelper.getIdParam(request, "Status") : "");
			QueryInfo pager = AppHelper.createPager(request, session);	
			// The base condition ID>0 lets every filter be appended with a plain "and". For ID=5
			// and Name=North the query becomes "... where `ID`>0 and `ID` = '5' and `Name` LIKE
			// '%North%' order by `ID` DESC" plus the pager's limit clause.
			String SQl="SELECT " + pager.getSelectPrefix() + "* FROM `off_locations` where `ID`>0";
			q = SQl;
			// ID and Status must match exactly, while Name, Address and PhoneNumber match any
			// value containing the text.
			if (AppHelper.hasText(idFilter) ) { q = q + " and  " + " `ID` = '" + idFilter + "' " ;  }
			if (AppHelper.hasText(statusFilter) ) { q = q + " and  " + " `Status` = '" + statusFilter + "' " ;  }
			if (AppHelper.hasText(nameFilter) ) { q = q + " and  " + " `Name` LIKE '%" + nameFilter + "%' " ;  }
			if (AppHelper.hasText(addressFilter) ) { q = q + " and  " + " `Address` LIKE '%" + addressFilter + "%' " ;  }
			if (AppHelper.hasText(phoneFilter) ) { q = q + " and  " + " `PhoneNumber` LIKE '%" + phoneFilter + "%' " ;  }
			SQl = q + " order by `ID` DESC";
			// The limit clause comes after the ordering. The paged statement is also handed to the
			// page navigation builders so they can work out the pages.
			String pagedSql = SQl + " " + pager.limitClause;
			rs=db.query(pagedSql);
			if (rpMode == 1) AppHelper.appendRaw(html,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(session,"Status") + "</th>" + "<th st=\"0\">" + AppHelper.translate(session,"Name") + "</th>" + "<th st=\"0\">" + AppHelper.translate(session,"Address") + "</th>" + "<th st=\"0\">" + AppHelper.translate(session,"Phone Numbers") + "</th>" + "<th st=\"0\">" + AppHelper.translate(session,"Email") + "</th>" + "<th st=\"0\">" + AppHelper.translate(session,"Website") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
			// The XML output opens the data element and puts page navigation before the rows.
			if (rpMode == 2) AppHelper.appendRaw(html, "<data>" + AppHelper.buildPageNavXml(session  ,db,  pager, pagedSql));
			// A single pass over the rows writes either a table row or an XML Result, depending on
			// the mode.
			while (rs.next()) {
				noRecords++;
				// Each ID cell links to the edit page with that ID and _durl=1. A green check
				// marks Status 1 and a red cross marks any other value. The text columns are
				// HTML-escaped.
				if (rpMode == 1) AppHelper.appendRaw(html,"<tr><td>" + rs.getString("ID") + "<a href=\"Admin_OffLocEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(session,"Edit") + " "+ AppHelper.translate(session,session.getOfficeLocationLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>" + "<td>" + ( (rs.getInt( "Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Address")) + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("PhoneNumber")) + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("OfficeEmail")) + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("OfficeWebsite")) + "</td>" + "</tr>");

				// SN starts at 1 because the counter is incremented before the row is written.
				if (rpMode == 2) AppHelper.appendRaw(html,"<Result SN=\""+noRecords+"\" " + "\t\tID=\"" + rs.getString("ID") + "\"\n " + "\t\tName=\"" + AppHelper.escapeXmlAttr(rs.getString("Name")) + "\" \n " + "\t\tAddress=\"" + AppHelper.escapeHtml(rs.getString("Address")) + "\" \n " + "\t\tPhoneNumber=\"" + AppHelper.escapeXmlAttr(rs.getString("PhoneNumber")) + "\" \n " + "\t\tOfficeEmail=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeEmail")) + "\" \n " + "\t\tOfficeWebsite=\"" + AppHelper.escapeXmlAttr(rs.getString("OfficeWebsite")) + "\" \n " + "\t/>\t");
			}
			// The total shown is noRecords, the number of rows on the current page, and it follows
			// the page selector.
			if (rpMode == 1) { AppHelper.appendRaw(html,"</tbody></table></div>");    AppHelper.appendRaw(html, AppHelper.pageSelectDefault(session  ,db,  pager, pagedSql)); AppHelper.appendRaw(html, AppHelper.pagerTotalsHtml( session, pager, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"), AppHelper.formatCount( (double) noRecords))); }
			// TotalLocations carries the same per-page count and closes the data element.
			if (rpMode == 2) {AppHelper.appendRaw(html, "<Totals TotalLocations=\""+AppHelper.formatCount( (double) noRecords )+"\"/>" + "</data>"); }
			rs.refreshRows();
			}
			break;

			case 4:
			case 5:
				break;

			default: {
				//queryForm
				AppHelper.searchBox(html,session,scriptName, new String[] {});
					AppHelper.appendTextField(html,session,"ID",(AppHelper.isNotBlank(AppHelper.getParamValue(request, "ID") ) ? AppHelper.getIdParam(request, "ID") : ""),AppHelper.translate(session,session.getOfficeLocationLabel())+"-ID");
					// Status is not prefilled from the request. "Enabled" is preselected only when
					// the setting HideDisabledRecordsinViews is 1, and "Any" sends an empty value,
					// which drops the filter.
					AppHelper.appendCategoryPickerWithValue(html,session,AppHelper.translate(session,"Status"),"<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(session,"Any") + "</option>" + "     <option value=\"1\" " + (session.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" +  AppHelper.translate(session,"Enabled") + "</option>" + "     <option value=\"0\"  >" +  AppHelper.translate(session,"Disabled") + "</option>" + "</select>");
					AppHelper.appendTextField(html,session,"Name",(AppHelper.isNotBlank(AppHelper.getParamValue(request, "Name") ) ? AppHelper.getIdParam(request, "Name") : ""),AppHelper.translate(session,"Name"));
					AppHelper.appendTextField(html,session,"Address",(AppHelper.isNotBlank(AppHelper.getParamValue(request, "Address") ) ? AppHelper.getIdParam(request, "Address") : ""),AppHelper.translate(session,"Address"));
					AppHelper.appendTextField(html,session,"PhoneNumber",(AppHelper.isNotBlank(AppHelper.getParamValue(request, "PhoneNumber") ) ? AppHelper.getIdParam(request, "PhoneNumber") : ""),AppHelper.translate(session,"Phone Numbers"));
				AppHelper.searchBoxFooter(html,session,scriptName);
			}
				break;
		}
		// The page title is "View" followed by the session's office location label.
		AppHelper.writeOutput(request,response, db,session, AppHelper.translate(session,"View") + " "+ AppHelper.translate(session,session.getOfficeLocationLabel()), html, rpMode);
	}

    @Override 
    public String getServletInfo() {
        return "Admin_OffLocView";
    }
}
