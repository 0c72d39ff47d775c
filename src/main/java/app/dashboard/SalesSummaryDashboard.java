/*
 * Builds a dashboard panel with a location picker, a Duration select and a Group By select, then
 * shows the sales summary for the chosen period beneath them. Duration is mapped to start and stop
 * dates from the loaded date ranges. Those dates and several flag attributes are set on the
 * request before SalesSummaryServlet is dispatched through a CapturingResponse. The inner page's
 * output is therefore collected as text and appended after the controls, instead of going straight
 * to the client. The combined buffer is written once at the end.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.session.SessionSettings;
import app.sales.SalesSummaryServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DateRange;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_SalesSummary", urlPatterns = { "/Dash_SalesSummary", "/Dash_SalesSummary.jsp" })

public class SalesSummaryDashboard extends BaseServlet{
  @Override
  public void renderPage(
    HttpServletRequest request,
    HttpServletResponse response,
    DbConnector db,
    SessionSettings session
  ) throws IOException {
    AppHelper.checkSession(request, response, session, db);
    AppHelper.checkModuleAccess(
      request,
      session,
      db,
      "497",
      false,
      false
    );
    StringBuilder _sb = new StringBuilder();
    String _td = "";
    // pre is the prefix on every control id here, and the inline scripts read sibling controls
    // through $$$(pre + name).
    String pre = AppHelper.getScriptName(request);
    String LocationID = AppHelper.locationFilter(request, session, db);
    int GroupBy = AppHelper.getAbsIntParam(request, "GroupBy");
    int Duration = AppHelper.getAbsIntParam(request, "Duration");
    String startDate = "";
    String stopDate = "";
    String dName = "";

    DateRange bounds = DatePeriodList.loadDateRanges(db);
    // A Duration outside 0 to 4 leaves both dates and dName empty. None of the duration options is
    // then marked selected.
    switch (Duration) {
      case 0:
        startDate = bounds.today;
        stopDate = bounds.today;
        dName = "Today";
        break;
      case 1:
        startDate = bounds.thisWeekStart;
        stopDate = bounds.thisWeekEnd;
        dName = "This Week";
        break;
      case 2:
        startDate = bounds.thisMonthStart;
        stopDate = bounds.thisMonthEnd;
        dName = "This Month";
        break;
      case 3:
        startDate = bounds.thisQuarterStart;
        stopDate = bounds.thisQuarterEnd;
        dName = "This Quarter";
        break;
      case 4:
        startDate = bounds.thisYearStart;
        stopDate = bounds.thisYearEnd;
        dName = "This Year";
        break;
    }

    // Changing the location reloads this page with the new location plus the current duration and
    // GroupBy values read from the other two controls.
    AppHelper.writeLocationPicker(
      _sb,
      session,
      LocationID,
      null,
      "pU.getData(this,'Dash_SalesSummary.jsp?LocationID='+this.value+'&Duration='+$$$('" +
      pre +
      "duration')+'&GroupBy='+$$$('" +
      pre +
      "GroupBy')); ",
      pre + "LocationID"
    );

    // The option marked selected follows the Duration parameter. Changing it reloads the page with
    // the new duration and the current location and GroupBy values.
    AppHelper.appendLabeledSelect(
      _sb,
      session,
      AppHelper.translate(session, "Duration"),
      "<select  class=\"form-control\" id=\"" +
      pre +
      "duration\" onchange=\"pU.getData(this,'Dash_SalesSummary.jsp?LocationID='+$$$('" +
      pre +
      "LocationID')+'&Duration='+this.value+'&GroupBy='+$$$('" +
      pre +
      "GroupBy')); \">\n" +
      "<option value=\"0\" " +
      (Duration == 0 ? "selected" : "") +
      ">Today</option>\n" +
      "<option value=\"1\" " +
      (Duration == 1 ? "selected" : "") +
      ">This Week</option>\n" +
      "<option value=\"2\" " +
      (Duration == 2 ? "selected" : "") +
      " >This Month</option>\n" +
      "<option value=\"3\" " +
      (Duration == 3 ? "selected" : "") +
      ">This Quarter</option>\n" +
      "<option value=\"4\" " +
      (Duration == 4 ? "selected" : "") +
      ">This Year</option>\n" +
      "</select>\n"
    );

    // This select has no onchange handler. A new GroupBy choice is only sent when the location or
    // duration control triggers a reload. Option 1 is labelled with the session's translated item
    // category label.
    AppHelper.appendLabeledSelect(
      _sb,
      session,
      AppHelper.translate(session, "Group By"),
      "<select class=\"form-control\" name=\"GroupBy\" id=\"" +
      pre +
      "GroupBy\" >" +
      "<option value='0' " +
      (GroupBy == 0 ? "selected" : "") +
      " >" +
      AppHelper.translate(session, "None") +
      "</option>" +
      "<option value='1'  " +
      (GroupBy == 1 ? "selected" : "") +
      " >" +
      AppHelper.translate(session, session.getItemCategoryLabel()) +
      "</option>" +
      "</select>"
    );

    AppHelper.appendHtml(_sb, "<div class='clear mb10'></div>");

    // These attributes must be on the request before the dispatch below, because the dispatched
    // servlet receives this same request. startDate and stopDate carry the period chosen above.
    request.setAttribute("rpMode", "1");
    request.setAttribute("_noUI", "1");
    request.setAttribute("startDate", startDate);
    request.setAttribute("stopDate", stopDate);

    request.setAttribute("_4mdash", "1");
    // render the sales summary page into a buffer and embed its output
    CapturingResponse cres = new CapturingResponse(response);
    dispatchToClass(
      request,
      cres,
      db,
      session,
      "/Sales_Summary.jsp",
      SalesSummaryServlet.class
    );
    // The captured output is appended after the controls, so the pickers always sit above the
    // summary in the returned fragment.
    AppHelper.appendHtml(_sb, cres.getContent());
    // The content type is set on the outer response only after the dispatch has finished writing
    // into the capturing wrapper.
    AppHelper.setHtmlContentType(response);
    if (session.cacheDynamic) AppHelper.setCache5Minutes(response);
    AppHelper.printBuilder(response.getWriter(), _sb);
  }
  @Override
  public String getServletInfo() {
    return "Dash_SalesSummary";
  }
}
