/*
 * Renders a supplier listing whose output depends on the integer request parameter rpMode. Any
 * rpMode outside the handled cases builds an HTML search form, and its field names are the same
 * request parameters that the listing branch reads back later. Modes 1, 2, 3 and 8 turn those
 * parameters into a filter map, build and run one paged query, and emit each row as an HTML table,
 * XML, JSON or CSV respectively. Everything goes into one StringBuilder, which is passed with
 * rpMode to AppHelper.writeOutput at the very end. Each row's balance drives both its colour class
 * and the debit and credit totals in the footer.
 */
package app.supplier;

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
 * Supplier list with location and custom-field filters.
 */
@WebServlet(name = "Supp_View", urlPatterns = { "/Supp_View", "/Supp_View.jsp" })
public class SupplierViewServlet extends BaseServlet {

    // Builds the whole page into one buffer and writes it once at the end. The session check and
    // the module access check run before any parameter is read. Modes 4 and 5 skip all building,
    // so for them only writeOutput runs, with an empty buffer.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "108", true);
        // scriptName is reused below as the prefix of the date-parameter container's id, so the
        // radio buttons' inline jQuery shows and hides only this page's div.
        String scriptName = AppHelper.getScriptName(request);
        String pagerJson = "";
        StringBuilder out = new StringBuilder();
        // Any value other than 1, 2, 3, 4, 5 or 8 lands in the default branch and shows the search
        // form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
        default: //search form
            AppHelper.appendSearchHeader(out, settings, scriptName, new String[0]);

            // This flag decides the form layout. When it is true, the standard filters go into a
            // left half-width column and the custom fields are rendered into a right column at the
            // end. The wrapper divs opened here are closed in the matching block after the date
            // filters.
            boolean hasCustomFields = AppHelper.hasVisibleCustomFields("suppliers", 22, null, request, out, settings, db);
            if (hasCustomFields) {
                AppHelper.appendOutput(out, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
            }
            // The location selector appears only when suppliers are attached to office locations.
            // The listing branch reads the location back under the same setting, so the two checks
            // must stay in step.
            if (settings.getSettingInt("SupplierAttachedToLocation") == 1)
            {
                //attach to office location
                AppHelper.appendLocationSelect(out, settings);

            }
            AppHelper.appendFilterInput(out, settings, "ID", AppHelper.translate(settings, "ID"));
            // The picker's values feed the Status filter directly. The "Any" option sends Status
            // with no text, which the listing treats as no status filter; 1 and 0 pass through
            // unchanged. Enabled is preselected only when HideDisabledRecordsinViews is 1.
            String statusSearchPicker =
                    "<select class=\"form-control\" name=\"Status\">"
                    + "<option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                    + "<option value=\"1\" " + (settings.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + AppHelper.translate(settings, "Enabled") + "</option>"
                    + "<option value=\"0\" >" + AppHelper.translate(settings, "Disabled") + "</option>"
                    + "</select>"
                    + "";
            AppHelper.appendCategoryPickerWithValue(out, settings,  AppHelper.translate(settings, "Status"), statusSearchPicker);
            AppHelper.appendFilterInput(out, settings, "ContactName", AppHelper.translate(settings, "Contact Name"));

            AppHelper.appendFilterInput(out, settings, "CompanyName", AppHelper.translate(settings, "Company Name"));

            AppHelper.appendFilterInput(out, settings, "Address", AppHelper.translate(settings, "Address"));

            AppHelper.appendFilterInput(out, settings, "State_Region", AppHelper.translate(settings, "State/Region"));

            AppHelper.appendFilterInput(out, settings, "Email", AppHelper.translate(settings, "Email"));

            AppHelper.appendFilterInput(out, settings, "Website", AppHelper.translate(settings, "Website"));
            // The listing reads CurrentBal back as an integer, and only its sign matters. 0 adds
            // no balance filter, -1 (Debtors) becomes the "<0" filter and 1 (Creditors) becomes
            // ">0".
            AppHelper.appendCategoryPickerWithValue(out, settings, AppHelper.translate(settings, "Current Balance"),                    "<select class=\"form-control\" name=\"CurrentBal\"  ><option value='0'>" + AppHelper.translate(settings, "Any") + "</option><option value='-1' >" + AppHelper.translate(settings, "Debtors") + "</option><option value='1' >" + AppHelper.translate(settings, "Creditors") + "</option></select>");


            //DateReg, LastTransDate

            AppHelper.appendCategoryPickerWithValue(out, settings,                   AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" onclick=\"$('#" + scriptName
                    + "dateparameter').hide('slow')\" checked    />None &nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateReg\" onclick=\"$('#" + scriptName
                    + "dateparameter').show('slow')\"     />Date Registered &nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"LastTransDate\" onclick=\"$('#" + scriptName
                    + "dateparameter').show('slow')\"   />Last Transaction Date \n"
            );
            // The radio buttons above send DateObject as empty, DateReg or LastTransDate, and they
            // toggle this div. It starts hidden to match the preselected None option. An empty
            // DateObject makes the listing discard the start and stop dates, even if the date
            // inputs were filled.
            AppHelper.appendOutput(out, "<div id=\"" + scriptName + "dateparameter\" style=\"display:none\">   \n");
            AppHelper.appendDateFilters(out, settings);
            AppHelper.appendOutput(out, "</div>");

            // Closes the left column, renders the custom fields into the right one, then closes
            // both wrappers opened earlier. This block must be guarded by the same flag as the
            // opening block, or the div nesting breaks.
            if (hasCustomFields) {
                AppHelper.appendOutput(out, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                AppHelper.renderCustomFieldsForTable("suppliers", 2, null, request, out, settings, db);
                AppHelper.appendOutput(out, "</div></div>");
            }
            AppHelper.appendFilterFooter(out, settings, scriptName, 4);
            break;
        // Nothing is built for modes 4 and 5; the empty buffer still goes to writeOutput after the
        // switch.
        case 4:
        case 5:
            break;
        // All four listing modes share one query and one row loop. The blocks below pick their
        // output by rpMode: 1 is an HTML table, 2 is XML, 3 is JSON and 8 is CSV.
        case 1:
        case 2:
        case 3:
        case 8: //output view
            String locationId = "";
            // The location parameter is read only under the same setting that shows the selector
            // on the form, and it stays empty otherwise.
            if (settings.getSettingInt("SupplierAttachedToLocation") == 1) {
                locationId = AppHelper.getLocationParam(request, settings, db);
            }

            int resultCounter = 0;
            int serialNo = 0;
            int j = 0;
            String htmlText = null;

            String clause = "";
            String clause2 = "";
            String email = "";
            String clause3 = "";
            String clause5 = "";
            String clause6 = "";
            String webSite = "";
            String mobile = "";
            String clause9 = "";
            String clause10 = "";
            // DateObject names the date column to filter on. A missing or empty parameter leaves
            // it as an empty string.
            String dateObject = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "DateObject")) ? AppHelper.getRequestString(request, "DateObject") : "");
            String startDate = AppHelper.startDate(request, settings);

            String stopDate = AppHelper.stopDate(request, settings);
            // A DateObject of -1 or an empty one clears both dates. startDate and stopDate
            // therefore reach the filter map only when a date column was chosen.
            if (dateObject.equalsIgnoreCase("-1")) {
                startDate = "";
                stopDate = "";
            }

            if (dateObject.isEmpty()) {
                startDate = "";
                stopDate = "";
            }
            // A missing CurrentBal counts as 0, which adds no balance filter.
            int balance = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "CurrentBal")) ? AppHelper.getIntParam(request, "CurrentBal") : 0);
            String id = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "ID")) ? AppHelper.getRequestString(request, "ID") : "");
            String contactName = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "ContactName")) ? AppHelper.getRequestString(request, "ContactName") : "");
            String companyNameParam = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "CompanyName")) ? AppHelper.getRequestString(request, "CompanyName") : "");
            String status = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "Status")) ? AppHelper.getRequestString(request, "Status") : "");
            String address = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "Address")) ? AppHelper.getRequestString(request, "Address") : "");
            String stateRegion = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "State_Region")) ? AppHelper.getRequestString(request, "State_Region") : "");
            String country = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "Country")) ? AppHelper.getRequestString(request, "Country") : "");
            String emailParam = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "Email")) ? AppHelper.getRequestString(request, "Email") : "");
            String webSiteParam = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "Website")) ? AppHelper.getRequestString(request, "Website") : "");
            String mobileNumber = (AppHelper.hasValue(AppHelper.readParamOrNull(request, "MobileNumber")) ? AppHelper.getRequestString(request, "MobileNumber") : "");
            Map<String, String> filters = new HashMap<>();
            // Status defaults to 1 (enabled only) only when the parameter is absent altogether. A
            // direct request without Status lists enabled suppliers. The form's "Any" option sends
            // an empty Status, which is not null, so it skips this default and also fails the text
            // check further down, and every status is listed. A submitted value overwrites this
            // default later, so this put must come first.
            if (AppHelper.readParamOrNull(request, "Status") == null) { filters.put("Status", "1"); }
            if (AppHelper.hasText(id)) { filters.put("ID", id); }
// Only the sign of the balance is kept. Values 5 and 1 both give ">0", -1 gives "<0", and 0 adds
// nothing.
if (balance>0) { filters.put("CurrentBal", ">0"); }
if (balance<0) { filters.put("CurrentBal", "<0"); }
            if (AppHelper.hasText(contactName)) { filters.put("ContactName", contactName); }
            if (AppHelper.hasText(companyNameParam)) { filters.put("CompanyName", companyNameParam); }
            if (AppHelper.hasText(address)) { filters.put("Address", address); }
            if (AppHelper.hasText(stateRegion)) { filters.put("State_Region", stateRegion); }
            if (AppHelper.hasText(country)) { filters.put("Country", country); }
            if (AppHelper.hasText(emailParam)) { filters.put("Email", emailParam); }
            if (AppHelper.hasText(webSiteParam)) { filters.put("Website", webSiteParam); }
            if (AppHelper.hasText(mobileNumber)) { filters.put("MobileNumber", mobileNumber); }
            // The date bounds travel together with DateObject, which tells the query builder which
            // column the range applies to.
            if (AppHelper.hasText(startDate)) { filters.put("startDate", startDate); }
            if (AppHelper.hasText(stopDate)) { filters.put("stopDate", stopDate); }
            if (AppHelper.hasText(dateObject)) { filters.put("DateObject", dateObject); }
            if (AppHelper.hasText(status)) { filters.put("Status", status); }
            
            // The location filter needs both the setting and a non-empty location value; with the
            // setting off, any LocationID request parameter is ignored.
            if (settings.getSettingInt("SupplierAttachedToLocation") == 1 && AppHelper.hasText(locationId)) {
                filters.put("LocationID", locationId);
            }
            // The pager supplies a select hint placed right after SELECT and a limit clause that
            // must come last. The custom-field clause is therefore joined before the limit clause
            // is appended.
            QueryInfo queryInfo = AppHelper.createPager(request, settings);
            String supplierQuery = "SELECT " + queryInfo.selectHint() + DefaultReport.buildSupplierQuery(filters);
            String customFieldsQuery = supplierQuery + AppHelper.buildCustomFieldClause("suppliers", 4, null, request, out, settings, db);

            // From here on, supplierQuery includes the limit clause. The same string is passed to
            // computeTotals and to every page-navigation helper below.
            supplierQuery = customFieldsQuery + " " + queryInfo.limitClause;
            ResultSetWrapper rs = db.query(supplierQuery);
            String[][] cols;
            // Permission 247 gates the credit-limit edit link. Permission 246 gates the
            // last-transaction-date, balance and credit-limit columns in every format, and also
            // the debit and credit totals.
            boolean allowSupplierEditCreditLimit = settings.isAccessAllowed(247);
            boolean allowViewCart = settings.isAccessAllowed(246);
            AppHelper.computeTotals(settings, db, queryInfo, supplierQuery);
            String[] rawHeaders = null;
        String[] titles=null;
        
            // Custom fields are probed again for the listing. When this is true, each mode fetches
            // its header pair into rawHeaders and titles, and writeResultColumns uses them for
            // every row. When it is false, both stay null, and writeResultColumns is never called
            // because it sits under the same flag.
            boolean hasCustomFields1 = AppHelper.hasVisibleCustomFields("suppliers", 55, null, request, out, settings, db);
            if (rpMode == 1) {
                // Mode 1 opens a sortable table. The header order must match the order of the
                // cells written for each row. That includes the three cart columns, shown only
                // with allowViewCart, and the location column, shown only when suppliers are
                // attached to locations.
                AppHelper.appendOutput(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>");
                AppHelper.appendOutput(out, "<tr>");
                AppHelper.appendOutput(out, "<th st=\"1\">ID</th>");


                AppHelper.appendOutput(out,"<th st=\"0\">" + AppHelper.translate(settings, "Status") + "</th>");

                AppHelper.appendOutput(out,"  ");
                AppHelper.appendOutput(out,"<th st=\"0\">" + AppHelper.translate(settings, "Contact Name") + "</th>");
                AppHelper.appendOutput(out,"<th st=\"0\">" + AppHelper.translate(settings, "Company Name") + "</th>");
                AppHelper.appendOutput(out,"<th st=\"0\">" + AppHelper.translate(settings, "Mobile Number") + "</th>");
                AppHelper.appendOutput(out,"<th st=\"0\">" + AppHelper.translate(settings, "Email") + "</th>");
                AppHelper.appendOutput(out,(allowViewCart ? "<th st=\"3\">" + AppHelper.translate(settings, "Last Trans Date") + "</th>" : "") + (allowViewCart ? "<th st=\"2\">" + AppHelper.translate(settings, "Current Balance") + "</th>" : "") + (allowViewCart ? "<th st=\"2\">" + AppHelper.translate(settings, "Credit Limit") + "</th>" : ""));
                AppHelper.appendOutput(out,"<th st=\"0\">" + AppHelper.translate(settings, "Address") + "</th>");
                AppHelper.appendOutput(out,"");
                AppHelper.appendOutput(out,"" + ((settings.getSettingInt("SupplierAttachedToLocation") == 1) ? "     <th st=\"0\">" + settings.getOfficeLocationLabel() + "</th>" : "") + "");
                AppHelper.appendOutput(out,"<th st=\"3\">" + AppHelper.translate(settings, "Date Registered") + "</th>");
                if (hasCustomFields1) {
                     // These headers are fetched before the row is closed, so anything the helper
                     // appends to out falls inside the header row.
                     cols = AppHelper.customFieldHeaders("suppliers", 52, null, request, out, settings, db);
                     rawHeaders = cols[0];
                     titles = cols[1];

                }

                AppHelper.appendOutput(out,"</tr>");
                AppHelper.appendOutput(out,"</thead>");
                AppHelper.appendOutput(out,"<tbody>");
                        }
            if (rpMode == 2) {
                 // Mode 2 opens the data root here, and it stays open until the totals written
                 // after the loop.
                 AppHelper.appendOutput(out,"<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo, supplierQuery));
                 if (hasCustomFields1) {
                    cols = AppHelper.customFieldHeaders("suppliers", 51, null, request, out, settings, db);
                    rawHeaders = cols[0];
                    titles = cols[1];
                }
            }
            if (rpMode == 3) {
                // Mode 3 opens the JSON object and the records array here, and both are closed
                // after the loop. With no rows the array is simply empty and recordcount is 0.
                AppHelper.appendOutput(out,"{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, queryInfo, supplierQuery) + "");
                AppHelper.appendOutput(out,",\"Currency\":\"" + settings.getCurrency() + "\" ,\"CurrencySymbol\":\"" + settings.getCurrencyHtmlEntity() + "\" ,\"records\":[");
                if (hasCustomFields1) {
                   cols = AppHelper.customFieldHeaders("suppliers", 50, null, request, out, settings, db);
                    rawHeaders = cols[0];
                    titles = cols[1];
                }
           
                }
            if (rpMode == 8) {
                // The CSV header always carries LocationID, unlike the HTML table. It includes the
                // three cart columns only with allowViewCart, matching the data rows written in
                // the loop.
                AppHelper.appendOutput(out,"ID,LocationID," + AppHelper.translate(settings, "Status") + "," + AppHelper.translate(settings, "Contact Name") + "," + AppHelper.translate(settings, "Company Name") + "," + AppHelper.translate(settings, "Mobile Number") + "," + AppHelper.translate(settings, "Email") + "," + AppHelper.translate(settings, "Website") + "," + AppHelper.translate(settings, "Address") + "," + AppHelper.translate(settings, "State_Region") + "," + AppHelper.translate(settings, "Country") + "" + (allowViewCart ? "," + AppHelper.translate(settings, "Last Trans Date") + "," + AppHelper.translate(settings, "Current Balance") + "," + AppHelper.translate(settings, "Credit Limit") : "") + "," + AppHelper.translate(settings, "Date Reg") + "");
                if (hasCustomFields1) {
                     cols = AppHelper.customFieldHeaders("suppliers", 53, null, request, out, settings, db);
                    rawHeaders = cols[0];
                    titles = cols[1];
                }
                AppHelper.appendOutput(out,"\n");
                }
            // These totals are summed from the rows the limited query returns, so they cover the
            // current page only.
            double totalDebit = 0.0;
            double totalCredit = 0.0;
            String sClass = "green";
                        // Each row is emitted in three steps: the standard fields for the chosen
                        // mode, then any custom-field columns, then the row terminator. The custom
                        // columns depend on the row element, object or line still being open when
                        // they are written.
                        while (rs.next()) {

                if (resultCounter == 1) {
                    resultCounter = 0;
                } else {
                    resultCounter = 1;
                }


                // serialNo is the 1-based row number on this page. It is used as SN, decides the
                // JSON comma, and becomes the record count after the loop.
                serialNo++;
                            // The colour is reset for every row so that a previous negative
                            // balance does not leave later rows red.
                            sClass = "green";
                if (rs.getRoundedDouble("SCurrentBal") < 0.0) {
                    sClass = "red";
                }
            
                // Negative balances add to totalDebit and all others to totalCredit. For example,
                // balances of -50, 20 and 0 give a totalDebit of -50 and a totalCredit of 20; the
                // zero row lands in credit but changes nothing.
                if (rs.getRoundedDouble("SCurrentBal") < 0.0) {
                    totalDebit = totalDebit + rs.getRoundedDouble("SCurrentBal");
                } else {
                    totalCredit = totalCredit + rs.getRoundedDouble("SCurrentBal");
                }
                            if (rpMode == 1) {
                    // The ID cell carries three action links (details, rate analysis and edit),
                    // and each link passes the row's ID.
                    AppHelper.appendOutput(out,"<tr><td>" + rs.getString("ID") + "<a href=\"Supp_Details.jsp?_durl=" + 1 + "&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Details of") + " " + AppHelper.translate(settings, settings.getSupplierLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>" + "<a href=\"Supp_Rate.jsp?_durl=" + 1 + "&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Supply Rate Analysis for") + " " + AppHelper.translate(settings, settings.getUserLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-line-chart\"/></a>" + "<a href=\"Supp_Edit.jsp?_durl=" + 1 + "&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, settings.getSupplierLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" + "</td>");
                // Only a status of exactly 1 shows the green check; any other value shows the red
                // cross.
                AppHelper.appendOutput(out,"<td>" + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>");

                AppHelper.appendOutput(out,"<td>" + AppHelper.escapeHtml(rs.getString("ContactName")) + "</td>\t\t\n");
                AppHelper.appendOutput(out,"<td>" + AppHelper.escapeHtml(rs.getString("CompanyName")) + "</td>");
                // The SMS link appears only when the mobile number has a value. The number is
                // attribute-escaped inside the link and HTML-escaped as the visible text.
                AppHelper.appendOutput(out,"<td>" + ((AppHelper.hasValue(rs.getString("MobileNumber"))) ? "<a href=\"User_SMS.jsp?To=" + AppHelper.escapeAttribute(rs.getString("MobileNumber")) + "\" " + "title=\"Send SMS to " + settings.getSupplierLabel() + " with ID:" + rs.getString("ID") + " : " + AppHelper.escapeAttribute(rs.getString("ContactName")) + " \"" + ">" + AppHelper.escapeHtml(rs.getString("MobileNumber")) + "</a>" : "") + "\t\t</td>\t\n");
                AppHelper.appendOutput(out,"<td>" + ((AppHelper.hasValue(rs.getString("Email"))) ? "<a href=\"User_Mail.jsp?To=" + AppHelper.escapeAttribute(rs.getString("Email")) + "\" " + "title=\"Send Mail to " + settings.getUserLabel() + " with ID:" + rs.getString("ID") + " : " + AppHelper.escapeAttribute(rs.getString("ContactName")) + " \"" + ">" + AppHelper.escapeHtml(rs.getString("Email")) + "</a>" : "") + "\t\t</td>\t\t\n");
                // With allowViewCart this adds three cells. The balance cell is blank for zero and
                // takes its colour class from sClass. When editing is allowed, the credit limit
                // becomes a link, and a zero limit reads "set limit" so the link still has text.
                // Without edit rights, a zero limit shows an empty cell.
                AppHelper.appendOutput(out,(allowViewCart ? "<td>" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastTransDate"), "") + "</td>\t\t\n" : "") + (allowViewCart ? "<td class='" + sClass + "'>" + (rs.getRoundedDouble("SCurrentBal") != 0.0 ? AppHelper.formatAmount(rs.getRoundedDouble("SCurrentBal"), settings.getCurrencyHtmlEntity()) : "") + "</td>" : "") + (allowViewCart ? "<td>" + (allowSupplierEditCreditLimit ? "<a href=\"Supp_EditCreditLimit.jsp?_durl=" + 1 + "&ID=" + rs.getString("ID") + "\" title=\"Edit Credit Limit for " + settings.getSupplierLabel() + " with ID:" + rs.getString("ID") + "\" >" + (rs.getRoundedDouble("CreditLimit") != 0.0 ? AppHelper.formatAmount(rs.getRoundedDouble("CreditLimit"), settings.getCurrencyHtmlEntity()) : "set limit") + "</a>" : ((rs.getRoundedDouble("CreditLimit") != 0.0 ? AppHelper.formatAmount(rs.getRoundedDouble("CreditLimit"), settings.getCurrencyHtmlEntity()) : ""))) + "</td>" : ""));
                AppHelper.appendOutput(out,"<td>" + AppHelper.escapeHtml(rs.getString("Address")) + "</td>");
                AppHelper.appendOutput(out,"");

                // This cell must stay under the same setting as its header cell, or the columns
                // shift.
                AppHelper.appendOutput(out,"" + ((settings.getSettingInt("SupplierAttachedToLocation") == 1) ? "<td>" + settings.getLocationName(rs.getInt("LocationID")) + "</td>" : "") + "");
                AppHelper.appendOutput(out,"<td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateReg")) + "</td>");

                AppHelper.appendOutput(out,"");

                            }
                if (rpMode == 2) {
                    // The opening tag ends with ">" but the element is left open, so custom
                    // columns can be appended before the closing Result tag. Amounts are formatted
                    // to 2 decimals, and the class attribute carries the balance colour.
                    AppHelper.appendOutput(out,"<Result SN=\"" + serialNo + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "Status=\"" + rs.getString("Status") + "\" " + "LocationID=\"" + rs.getString("LocationID") + "\" " + "ContactName=\"" + AppHelper.escapeAttribute(rs.getString("ContactName")) + "\" " + "CompanyName=\"" + AppHelper.escapeAttribute(rs.getString("CompanyName")) + "\" " + "MobileNumber=\"" + AppHelper.escapeAttribute(rs.getString("MobileNumber")) + "\" " + "Email=\"" + AppHelper.escapeAttribute(rs.getString("Email")) + "\" " + "Website=\"" + AppHelper.escapeAttribute(rs.getString("Website")) + "\" " + "Address=\"" + AppHelper.escapeAttribute(rs.getString("Address")) + "\" " + "State_Region=\"" + rs.getString("State_Region") + "\" " + "Country=\"" + rs.getString("Country") + "\" " + (allowViewCart ? "LastTransDate=\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastTransDate"), "") + "\" " : "") + (allowViewCart ? "CurrentBal=\"" + AppHelper.formatAmount(rs.getRoundedDouble("SCurrentBal"), 2) + "\" " : "") + (allowViewCart ? "CreditLimit=\"" + AppHelper.formatDecimal(rs.getRoundedDouble("CreditLimit")) + "\" " : "") + "DateReg=\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateReg")) + "\" " + "Currency=\" " + settings.getCurrencyHtmlEntity() + "  \" \n" + "class=\"" + sClass + "\" " + ">\t");
                                }
                if (rpMode == 3) {
                    // Every record after the first is preceded by a comma, based on serialNo being
                    // 1 only for the first row. The object is left open so custom columns can be
                    // added before the closing brace.
                    AppHelper.appendOutput(out,((serialNo == 1) ? "" : ",") + "{" + "\"SN\":\"" + serialNo + "\" " + ",\"ID\":\"" + rs.getString("ID") + "\" " + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" " + ",\"Status\":\"" + rs.getString("Status") + "\" " + ",\"ContactName\":\"" + AppHelper.escapeJsonString(rs.getString("ContactName")) + "\" " + ",\"CompanyName\":\"" + AppHelper.escapeJsonString(rs.getString("CompanyName")) + "\" " + ",\"MobileNumber\":\"" + rs.getString("MobileNumber") + "\" " + ",\"Email\":\"" + AppHelper.escapeJsonString(rs.getString("Email")) + "\" " + ",\"Website\":\"" + AppHelper.escapeJsonString(rs.getString("Website")) + "\" " + ",\"Address\":\"" + AppHelper.escapeJsonString(rs.getString("Address")) + "\" " + ",\"State_Region\":\"" + AppHelper.escapeJsonString(rs.getString("State_Region")) + "\" " + ",\"Country\":\"" + rs.getString("Country") + "\" " + (allowViewCart ? ",\"LastTransDate\":\"" + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastTransDate"), "") + "\" " : "") + (allowViewCart ? ",\"CurrentBal\":\"" + AppHelper.formatAmount(rs.getRoundedDouble("SCurrentBal"), 2) + "\" " : "") + (allowViewCart ? ",\"CreditLimit\":\"" + AppHelper.formatDecimal(rs.getRoundedDouble("CreditLimit")) + "\" " : "") + ",\"DateReg\":\"" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateReg")) + "\" " + "");
                                }
                if (rpMode == 8) {
                                    // Text fields go through csvField, while ID, LocationID,
                                    // Status and Country are written raw. Balance and credit limit
                                    // are written as plain doubles rather than formatted amounts.
                                    AppHelper.appendOutput(out,"" + rs.getString("ID") + "," + rs.getString("LocationID") + "," + rs.getString("Status") + "," + AppHelper.csvField(rs.getString("ContactName")) + "," + AppHelper.csvField(rs.getString("CompanyName")) + "," + AppHelper.csvField(rs.getString("MobileNumber")) + "," + AppHelper.csvField(rs.getString("Email")) + "," + AppHelper.csvField(rs.getString("Website")) + "," + AppHelper.csvField(rs.getString("Address")) + "," + AppHelper.csvField(rs.getString("State_Region")) + "," + rs.getString("Country") + "" + (allowViewCart ? "," + AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastTransDate"), "") + "," + rs.getRoundedDouble("SCurrentBal") + "," + rs.getRoundedDouble("CreditLimit") : "") + "," + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateReg")) + "");
                                }
                            // These columns run after every mode's standard fields and before its
                            // terminator below. Moving them after the terminators would put the
                            // data outside the row.
                            if (hasCustomFields1) {
                    AppHelper.writeResultColumns(settings, out, rpMode, rs, rawHeaders, titles);
                }
                                if (rpMode == 1) {
                    AppHelper.appendOutput(out,"</tr>");
                                }
                if (rpMode == 2) {
                                    AppHelper.appendOutput(out,"</Result>");
                                }
                if (rpMode == 3) {
                    AppHelper.appendOutput(out,"}");
                                }
                if (rpMode == 8) {
                                    AppHelper.appendOutput(out,"\n");
                                }
            }
                        rs.refreshRows();
                        // The HTML footer closes the table, then adds the page selector, the
                        // record count for this page and, with allowViewCart, the debit and credit
                        // totals. Each total is shown only when it is nonzero.
                        if (rpMode == 1) {
                    AppHelper.appendOutput(out,"</tbody></table></div>");
                            AppHelper.appendOutput(out,AppHelper.pageSelectDefault(settings, db, queryInfo, supplierQuery));
            AppHelper.appendOutput(out,AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records") , AppHelper.formatDecimal(serialNo)));
            //pager totals
            if (allowViewCart) {

                if (totalDebit != 0.0) {
                                            AppHelper.appendOutput(out,AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Debit"), AppHelper.formatAmount(totalDebit, settings.getCurrencyHtmlEntity())));
                }
                if (totalCredit != 0.0) {
                                            AppHelper.appendOutput(out,AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Credit"), AppHelper.formatAmount(totalCredit, settings.getCurrencyHtmlEntity())));
                }
                }
            }
                        if (rpMode == 2) {

                            // Mode 2 always writes TotalSuppliers. With allowViewCart it also
                            // writes both debit and credit totals, even when they are zero, before
                            // closing the data root opened above the loop.
                            AppHelper.appendOutput(out,"<Totals TotalSuppliers=\"" + AppHelper.formatDecimal(serialNo) + "\"/>" + (allowViewCart ? "<Totals Name=\"Total Debit\" Value=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(totalDebit, 2) + "\"/>" + "<Totals Name=\"Total Credit\" Value=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(totalCredit, 2) + "\"/>" : "") + "</data>");
                        }
            if (rpMode == 3) {
                            // Closes the records array and the outer object that were opened
                            // before the loop.
                            AppHelper.appendOutput(out,"],\"recordcount\":\"" + serialNo + "\" " + "}");
                        }
            if (rpMode == 8) {
                // In headless mode the CSV holds just the header and the rows. Otherwise a
                // record-count line and the page selector are appended after the data.
                if (!settings.headlessMode) {
                    AppHelper.appendOutput(out,"\nRecordCount:," + serialNo + "\n");
                    AppHelper.appendOutput(out,AppHelper.pageSelect(settings, db, queryInfo, supplierQuery));

                }
                }
            break;
            }
        // This is the single write point for every mode, including the search form and the empty
        // modes 4 and 5. The title is the translation of "View " joined to the supplier label,
        // translated as one string.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View " + settings.getSupplierLabel()), out ,rpMode);
        }

    // Returns a fixed identifying string for this servlet.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_View";
    }
}
