/*
 * Serves a customer list that either renders a search form or returns the matching customer
 * records as an HTML table, XML, JSON or CSV, chosen by the rpMode request parameter. In a data
 * mode it reads the filter parameters and adds permission and location limits. It then builds one
 * SQL query through DefaultReport and AppHelper and appends each result row to a single
 * StringBuilder in the chosen format, while adding up debit, credit and points totals. Each format
 * opens its markup before the row loop and closes it after, so the header, row and footer branches
 * of a mode must stay in step. Whatever was built, which is nothing for modes 4 and 5, goes to
 * AppHelper.writeOutput at the end.
 */
package app.customer;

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
 * Both /Cust_View and /Cust_View.jsp map to this one servlet, and the name given here is the same
 * string getServletInfo returns.
 */
@WebServlet(name = "Cust_View", urlPatterns = {"/Cust_View", "/Cust_View.jsp"})
public class CustView extends BaseServlet {

    // Builds the whole response body in out and passes it, with rpmode, to writeOutput as its last
    // step; the method body itself writes nothing to resp. After the access checks, modes 1, 2, 3
    // and 8 run the query, modes 4 and 5 add nothing, and every other value builds the search
    // form.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector dc, SessionSettings settings) {
        // Both checks run before any parameter is read or any query is built: the session check
        // first, then the module check with the list "4,80".
        AppHelper.checkSession(req, resp, settings, dc);

        // Check if the user has the necessary moduleID/privileges to view this page
        AppHelper.checkModuleAccess2(req, settings, dc, "4,80", true);

        // Set the general report variables
        String myurl = AppHelper.getScriptName(req); //report variables
        // Every fragment of every mode ends up in this one buffer, including what the custom-field
        // and search-form helpers append, since they receive out as an argument.
        StringBuilder out = new StringBuilder();

        // The branch depends only on this value; anything other than 1, 2, 3, 4, 5 or 8 falls
        // through to the search form, so what getIntParam returns for a missing parameter decides
        // the default page.
        int rpmode = AppHelper.getIntParam(req, "rpMode");

        // Data output modes: HTML table (1), XML (2), JSON (3), CSV (8)
        if (rpmode == 1 || rpmode == 2 || rpmode == 3 || rpmode == 8) {
            // Stays empty unless customers are attached to locations, and an empty value is
            // skipped when the filters are built, so no LocationID condition is added then.
            String locationlimit = "";
            if (settings.getSettingInt("CustomerAttachedToLocation") == 1) {
                locationlimit = AppHelper.locationFilter(req, settings, dc);
            }

            // Names the date column the from/to range applies to; the search form offers "",
            // DateReg and LastTransDate as values.
            String DateObject;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "DateObject"))) {
                DateObject = AppHelper.getParamText(req, "DateObject");
            } else {
                DateObject = "";
            }

            // The range is always read, then thrown away below when no usable date column was
            // chosen. For example, DateObject "" or "-1" leaves from and to blank, so no startDate
            // or stopDate filter is added, while DateObject "DateReg" keeps both.
            String from = AppHelper.startDate(req, settings);
            String to = AppHelper.stopDate(req, settings);
            if (DateObject.isEmpty()) {
                from = "";
                to = "";
            }
            // "-1" is treated the same as no choice, so a date range only reaches the query
            // together with a real column name.
            if (DateObject.equalsIgnoreCase("-1")) {
                from = "";
                to = "";
            }

            // Used as a sign, not as an amount: -1 (Debtors) becomes "<0", 1 (Creditors) becomes
            // ">0", and 0 (Any) adds no filter. Any other positive or negative number acts like 1
            // or -1.
            int currentbal;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "CurrentBal"))) {
                currentbal = AppHelper.getIntParam(req, "CurrentBal");
            } else {
                currentbal = 0;
            }

            // Each text parameter below follows the same pattern: it is read only when present and
            // otherwise set to "", and a blank value later adds no filter entry.
            String id;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "ID"))) {
                id = AppHelper.getParamText(req, "ID");
            } else {
                id = "";
            }

            // Despite the variable name, this carries the CustName parameter and is filtered under
            // the CustName key.
            String firstName;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "CustName"))) {
                firstName = AppHelper.getParamText(req, "CustName");
            } else {
                firstName = "";
            }

            String companyName;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "CompanyName"))) {
                companyName = AppHelper.getParamText(req, "CompanyName");
            } else {
                companyName = "";
            }

            String address;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "Address"))) {
                address = AppHelper.getParamText(req, "Address");
            } else {
                address = "";
            }

            String stateRegion;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "State_Region"))) {
                stateRegion = AppHelper.getParamText(req, "State_Region");
            } else {
                stateRegion = "";
            }

            String country;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "Country"))) {
                country = AppHelper.getParamText(req, "Country");
            } else {
                country = "";
            }

            String sex;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "Sex"))) {
                sex = AppHelper.getParamText(req, "Sex");
            } else {
                sex = "";
            }

            String email;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "Email"))) {
                email = AppHelper.getParamText(req, "Email");
            } else {
                email = "";
            }

            String website;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "Website"))) {
                website = AppHelper.getParamText(req, "Website");
            } else {
                website = "";
            }

            String status;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "Status"))) {
                status = AppHelper.getParamText(req, "Status");
            } else {
                status = "";
            }

            String mobileNumber;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "MobileNumber"))) {
                mobileNumber = AppHelper.getParamText(req, "MobileNumber");
            } else {
                mobileNumber = "";
            }

            // On the search form, these values are the ID option values of the discount-level
            // select, which is shown only when AllowDiscountPriceLevels is 1.
            String pricediscountlevel;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "PriceDiscountLevel"))) {
                pricediscountlevel = AppHelper.getParamText(req, "PriceDiscountLevel");
            } else {
                pricediscountlevel = "";
            }

            // This request value does not survive for users who lack privilege 80; the block below
            // replaces it.
            String userid;
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "UserID"))) {
                userid = AppHelper.getParamText(req, "UserID");
            } else {
                userid = "";
            }

            // The override replaces whatever UserID the request sent. Because a user ID turned
            // into a string is never blank, such users always get a UserID filter entry.
            if (!settings.isAccessAllowed(80)) {
                userid = settings.getUserId() + "";//without this privilege only the user's own registrations are listed
            }

            // Create Hashmap to hold filtered values
            Map<String, String> filters = new HashMap<String, String>();
            // Only non-blank values get an entry, so a missing key means no condition for that
            // column. HashMap keeps no insertion order, and each key is put at most once here.
            if (AppHelper.isNotBlank(id)) {
                filters.put("ID", id);
            }
            // The two sign checks exclude each other, so CurrentBal is either ">0", "<0" or
            // absent.
            if (currentbal > 0) {
                filters.put("CurrentBal", ">0");
            }
            if (currentbal < 0) {
                filters.put("CurrentBal", "<0");
            }
            if (AppHelper.isNotBlank(firstName)) {
                filters.put("CustName", firstName);
            }
            if (AppHelper.isNotBlank(companyName)) {
                filters.put("CompanyName", companyName);
            }
            if (AppHelper.isNotBlank(address)) {
                filters.put("Address", address);
            }
            if (AppHelper.isNotBlank(stateRegion)) {
                filters.put("State_Region", stateRegion);
            }
            if (AppHelper.isNotBlank(country)) {
                filters.put("Country", country);
            }
            if (AppHelper.isNotBlank(sex)) {
                filters.put("Sex", sex);
            }
            if (AppHelper.isNotBlank(email)) {
                filters.put("Email", email);
            }
            if (AppHelper.isNotBlank(website)) {
                filters.put("Website", website);
            }
            if (AppHelper.isNotBlank(mobileNumber)) {
                filters.put("MobileNumber", mobileNumber);
            }

            // These are non-blank here only when DateObject names a column, because both were
            // cleared above otherwise.
            if (AppHelper.isNotBlank(from)) {
                filters.put("startDate", from);
            }
            if (AppHelper.isNotBlank(to)) {
                filters.put("stopDate", to);
            }
            if (AppHelper.isNotBlank(DateObject)) {
                filters.put("DateObject", DateObject);
            }
            if (AppHelper.isNotBlank(status)) {
                filters.put("Status", status);
            }
            if (AppHelper.isNotBlank(userid)) {
                filters.put("UserID", userid);
            }
            if (AppHelper.isNotBlank(pricediscountlevel)) {
                filters.put("PriceDiscountLevel", pricediscountlevel);
            }
            // The location filter string is stored exactly as locationFilter returned it, under
            // the LocationID key.
            if (AppHelper.isNotBlank(locationlimit)) {
                filters.put("LocationID", locationlimit);
            }

            // LastUpdate filter
            int lastupdate = AppHelper.getAbsIntParam(req, "LastUpdate");
            // Zero or negative results add no LastUpdate entry; a positive value is stored as its
            // decimal string, so 7 becomes "7".
            if (lastupdate > 0) {
                filters.put("LastUpdate", lastupdate + "");
            }

            // Create the page query info object
            QueryInfo qi = AppHelper.createPager(req, settings);

            // Other SQL statements building block
            String otherSQLCondition = " order by `ID` asc ";
            // The final query is "SELECT " + qi.selectHint() + the customer query built from
            // filters + the custom-field clause + " order by `ID` asc " + " " + qi.limitClause.
            // The ORDER BY and the limit are added only after the custom-field clause, and the
            // limit comes last, since SQL accepts those clauses only in that order.
            String selectaction = "SELECT " + qi.selectHint() + DefaultReport.buildCustomerQuery(filters);
            // out is passed here as well, so anything this helper appends lands ahead of the
            // mode's opening markup.
            selectaction += AppHelper.buildCustomFieldClause(4, null, req, out, settings, dc);
            String sqllimitpart = " " + qi.limitClause;

            // This exact string, limit included, is later handed to computeTotals and to the
            // page-navigation helpers of each mode, so the totals and paging work on the same
            // query as the listing.
            String AggQuery = selectaction + otherSQLCondition + sqllimitpart;
            ResultSetWrapper rs = dc.executeQuery(AggQuery);

            // Initialize variables
            int rowcount = 0;
            // Flips on every row: it starts at 0, so the first row sets it to 1, the second back
            // to 0, and so on.
            int alt = 0;//for table rows alternate coloring Should be zero

            // Permissions
            boolean allowmodify = settings.isAccessAllowed(49);
            // Each flag controls one action link in the HTML rows and one Can* element in the XML
            // header. allowSetProdDisc also needs getCustomersCanProdSpecDiscRate() to equal 1,
            // and allowfinancialviewing controls the balance, credit-limit and points columns in
            // every mode.
            boolean allowviewpatronage = settings.isAccessAllowed(67);
            boolean allowSetCreditLimit = settings.isAccessAllowed(205);
            boolean allowSetProdDisc = settings.isAccessAllowed(209) && settings.getCustomersCanProdSpecDiscRate() == 1;
            boolean allowAddSales = settings.isAccessAllowed(12);
            boolean allowfinancialviewing = settings.isAccessAllowed(5);

            // Headless output clears every action flag except allowfinancialviewing. Financial
            // columns still appear, while the edit, rate, discount and invoice links disappear,
            // and the credit limit shows as a plain amount instead of a link.
            if (settings.headlessMode) {
                allowmodify = false;
                allowviewpatronage = false;
                allowSetCreditLimit = false;
                allowSetProdDisc = false;
                allowAddSales = false;
            }

            // The sentinel "-1" keeps the list from being empty. HTML rows append ",<ID>", so rows
            // with IDs 7 and 9 give "-1,7,9", and the later length test above 2 detects that at
            // least one ID was added.
            StringBuilder ids = new StringBuilder();
            ids.append("-1");

            // Runs with the same query string and pager as the listing, before any format markup
            // is built.
            AppHelper.computeTotals(settings, dc, qi, AggQuery);

            // Both arrays stay null unless showAdditionalFields is true. Each of the four mode
            // branches loads them under that flag, and writeResultColumns is called only under the
            // same flag, so they are passed to it only after a branch has filled them.
            String[] custom_headers = null;  //custom field names
            String[] custom_types = null;  //custom field types

            boolean showAdditionalFields = AppHelper.hasVisibleCustomFieldsForSettings(55, null, req, out, settings, dc);

            // The column order here must match the cells built for each row, including the
            // conditional RID, financial, points and Loc columns. The company column is always
            // emitted but gets class hide when CustomerCoyNameUse is not 1, just like the matching
            // row cell, so the columns stay aligned.
            if (rpmode == 1) {
                AppHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead><tr>"
                        + "<th st=\"1\" >ID</th>"
                        + "<th st=\"0\" title=\"" + AppHelper.translate(settings, "Status") + "\">Sts</th>"
                        + "<th st=\"0\">" + AppHelper.translate(settings, settings.getContactNameLabel()) + "</th>"
                        + "<th st=\"0\" class='" + (settings.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "'>" + AppHelper.translate(settings, settings.getCompanyNameLabel()) + "</th>"
                        + "<th st=\"0\">" + AppHelper.translate(settings, "Mobile Number") + "</th>"
                        + "<th st=\"0\">" + AppHelper.translate(settings, "Email") + "</th>"
                        + (settings.getSettingInt("CR_Allowed") == 1 ? ("<th st=\"2\" title='" + AppHelper.translate(settings, "Refferred By") + "'>RID</th>" + "") : "")
                        + (allowfinancialviewing ? ("<th st=\"3\" title='" + AppHelper.translate(settings, "Last Transaction Date") + "'>" + AppHelper.translate(settings, "LT Date") + "</th>"
                                + "<th st=\"2\">" + AppHelper.translate(settings, "Current Balance") + "</th>"
                                + ("<th st=\"2\">" + AppHelper.translate(settings, "Credit Limit") + "</th>")
                                + (settings.getSettingInt("PointAccuSystem") == 1 ? ("<th st=\"2\">" + AppHelper.translate(settings, "Points Balance") + "</th>"
                                        + ("<th st=\"2\">" + AppHelper.translate(settings, "Points Value") + "</th>") + "") : "") + "") : "")
                        + "<th st=\"0\">" + AppHelper.translate(settings, "Address") + "</th>"
                        + ("<th st=\"0\" title='State/Region'>" + AppHelper.translate(settings, "S/R") + "</th>")
                        + ("<th st=\"0\" title='Country'>" + AppHelper.translate(settings, "CC") + "</th>")
                        + "<th st=\"3\">" + AppHelper.translate(settings, "Date Reg.") + "</th>"
                        + "<th st=\"1\" title=\"" + AppHelper.translate(settings, "Registered By") + "\">" + AppHelper.translate(settings, "Reg. By") + "</th>"
                        + ((settings.getSettingInt("CustomerAttachedToLocation") == 1) ? ("<th st=\"0\" title=\"" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "\">" + AppHelper.translate(settings, "Loc") + "</th>" + "") : "")
                        + ""
                );
                //additional fields definition if exist
                if (showAdditionalFields) {
                    // Each mode asks for headers with its own number (52 for HTML, 51 for XML, 50
                    // for JSON, 53 for CSV); row 0 of the result becomes custom_headers and row 1
                    // becomes custom_types.
                    String[][] headers = AppHelper.customFieldHeadersForSettings(52, null, req, out, settings, dc);
                    custom_headers = headers[0];
                    custom_types = headers[1];
                }
                // Closes the header row and opens the body that the row loop fills; the tbody,
                // table and div are closed after the loop.
                AppHelper.appendHtml(out, "</tr></thead><tbody>");
            }

            if (rpmode == 2) {
                // The XML document starts with page navigation, then one 0/1 flag for each
                // permission, then the raw PointAccuSystem and CustomerAttachedToLocation setting
                // values. Result elements follow, and <data> is closed only after the totals.
                AppHelper.appendHtml(out, "<data>" + AppHelper.buildPageNavXml(settings, dc, qi, AggQuery)
                        + "<CanEdit>" + (allowmodify ? "1" : "0") + "</CanEdit>"
                        + "<CanRate>" + (allowviewpatronage ? "1" : "0") + "</CanRate>"
                        + "<CanSetLimit>" + (allowSetCreditLimit ? "1" : "0") + "</CanSetLimit>"
                        + "<CanSetProdDisc>" + (allowSetProdDisc ? "1" : "0") + "</CanSetProdDisc>"
                        + "<CanInvoice>" + (allowAddSales ? "1" : "0") + "</CanInvoice>"
                        + "<CanViewFinInfo>" + (allowfinancialviewing ? "1" : "0") + "</CanViewFinInfo>"
                        + "<PoinAccu>" + (settings.getSettingInt("PointAccuSystem")) + "</PoinAccu>"
                        + "<CAL>" + (settings.getSettingInt("CustomerAttachedToLocation")) + "</CAL>");

                //ADDITIONAL FIELDS IF EXIST
                if (showAdditionalFields) {
                    String[][] headers = AppHelper.customFieldHeadersForSettings(51, null, req, out, settings, dc);
                    custom_headers = headers[0];
                    custom_types = headers[1];
                }
            }

            if (rpmode == 3) {
                // Opens a JSON object with status "1", page navigation, currency fields and an
                // open records array. Rows are added as comma-separated objects, and the array and
                // object are closed after the loop with recordcount.
                AppHelper.appendHtml(out, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, dc, qi, AggQuery) + ",\"Currency\":\"" + (settings.getCurrency()) + "\" ,\"CurrencySymbol\":\"" + (settings.getCurrencyHtmlEntity()) + "\" ,\"records\":[");

                //ADDITIONAL FIELDS IF EXIST
                if (showAdditionalFields) {
                    String[][] headers = AppHelper.customFieldHeadersForSettings(50, null, req, out, settings, dc);
                    custom_headers = headers[0];
                    custom_types = headers[1];
                }
            }

            // CSV Data Preparation
            if (rpmode == 8) {
                // These header names must match the row concatenation column for column: 16 fixed
                // columns, the three financial ones only when allowfinancialviewing is true, then
                // five more, giving 21 or 24 columns before any custom fields.
                AppHelper.appendHtml(out, "ID,LocationID,Status,Sex,Title,FirstName,MiddleName,LastName,CompanyName,MobileNumber,PhoneNumber,Email,Website,Address,State_Region,Country"
                        + (allowfinancialviewing ? ",LastTransDate,CurrentBal,CreditLimit" : "")
                        + ",DateOfBirth"
                        + ",DateReg"
                        + ",UserID"
                        + ",PointBal"
                        + ",Photo"
                        + ""
                );

                //ADDITIONAL FIELDS IF EXIST
                if (showAdditionalFields) {
                    String[][] headers = AppHelper.customFieldHeadersForSettings(53, null, req, out, settings, dc);
                    custom_headers = headers[0];
                    custom_types = headers[1];
                }

                // This newline ends the header line; each data row ends with its own newline after
                // its custom columns.
                AppHelper.appendHtml(out, "\n");
            }

            int pointabove = 1;
            int percentequivrefund = 0;
            double totPBal = 0;
            double totPValue = 0;

            if (settings.getSettingInt("PointAccuSystem") == 1) {
                // Setting format: points=value
                String pvalues = settings.getSettingString("PointToDiscountRate");
                // The text before "=" is a point count and the text after it is the matching
                // value. For example, "100=5" gives pointabove 100 and percentequivrefund 5, so a
                // PointBal of 250 is worth 250 / 100 * 5 = 12.5. Because PointBal is a double, the
                // division is done in floating point.
                String eleB[] = pvalues.split("=");
                pointabove = AppHelper.parseIntValue(eleB[0]);
                percentequivrefund = AppHelper.parseIntValue(eleB[1]);
            }

            // Totdebit collects the negative balances and stays at or below zero, while Totcredit
            // collects zero and positive ones. For example, balances -50, 20 and 30 give Totdebit
            // -50 and Totcredit 50.
            double Totdebit = 0;
            double Totcredit = 0;

            // Each mode writes its opening record here, then the shared custom columns, then its
            // own record closing, all within the same pass over rs.
            while (rs.next()) {
                // Table Alternating Colors Block
                if (alt == 1) {
                    alt = 0;
                } else {
                    alt = 1;
                }

                rowcount++;

                // A zero balance is coloured green like a positive one, and it also goes to the
                // credit side below.
                double balan = rs.getDoubleValue("CurrentBal");
                String balanColor = "";
                if (balan < 0) {
                    balanColor = "red";
                } else {
                    balanColor = "green";
                }

                if (balan < 0) {
                    Totdebit += balan;
                } else {
                    Totcredit += balan;
                }

                // The sums cover only the rows returned for this page, since the query carries the
                // limit clause; the same formula as in the HTML points-value cell is used.
                if (settings.getSettingInt("PointAccuSystem") == 1) {
                    totPBal += rs.getDoubleValue("PointBal");
                    totPValue += rs.getDoubleValue("PointBal") / pointabove * percentequivrefund;
                }

                // Table row
                if (rpmode == 1) {
                    // Only HTML mode collects IDs, which feed the SMS and email forms appended
                    // after the table.
                    ids.append("," + rs.getString("ID"));
                    // The first cell holds the raw ID followed by action links. Headless mode
                    // drops the details and ledger links through its own checks and the others
                    // through the cleared flags. Text values pass through escapeMarkup, which also
                    // escapes single quotes for the single-quoted href and class attributes in
                    // this row. The credit-limit cell shows "set limit" for a zero limit when it
                    // is a link, and stays empty when it is not.
                    AppHelper.appendHtml(out, "<tr><td>" + (rs.getString("ID")) + (settings.headlessMode ? "" : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + (rs.getString("ID")) + "\" title=\""
                            + AppHelper.translate(settings, "Details of") + " " + AppHelper.translate(settings, settings.getCustomerLabel())
                            + " with ID:" + (rs.getString("ID")) + "\"><i class=\"taskicon fa fa-info-circle\"/></a>")
                            + (!settings.headlessMode && allowfinancialviewing ? ("<a href=\"Cust_Ledger.jsp?_durl=1&ID=" + (rs.getString("ID")) + "\" title=\""
                                    + AppHelper.translate(settings, "View Ledger for") + " " + AppHelper.translate(settings, settings.getCustomerLabel())
                                    + " with ID:" + (rs.getString("ID")) + "\"><i class=\"taskicon fa fa-book\"/></a>") : "")
                            + (allowviewpatronage ? ("<a href=\"Cust_Rate.jsp?_durl=1&ID=" + (rs.getString("ID")) + "\" title=\""
                                    + AppHelper.translate(settings, "Patronage Analysis for") + " " + AppHelper.translate(settings, settings.getCustomerLabel())
                                    + " with ID:" + (rs.getString("ID")) + "\"><i class=\"taskicon fa fa-line-chart\"/></a>") : "")
                            + (allowmodify ? ("<a href=\"Cust_Edit.jsp?_durl=1&ID=" + (rs.getString("ID")) + "\" title=\""
                                    + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, settings.getCustomerLabel())
                                    + " with ID:" + (rs.getString("ID")) + "\"><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                            + (allowSetProdDisc ? ("<a href=\"Cust_CustomPriceRate.jsp?_durl=1&ID=" + (rs.getString("ID")) + "\" title=\""
                                    + AppHelper.translate(settings, "View/Edit Specific Rates for ")
                                    + " " + AppHelper.translate(settings, settings.getCustomerLabel())
                                    + " with ID:" + (rs.getString("ID"))
                                    + "\"><img class=\"taskicon\" src=\"res/img/discount2_.png\" alt=\"\" /></a>") : "")
                            + (allowAddSales ? ("<a href=\"Sales_InvoiceWrite.jsp?CustomerID=" + (rs.getString("ID")) + "\" title=\"" + AppHelper.translate(settings, "Write") + " "
                                    + AppHelper.translate(settings, settings.getInvoiceLabel()) + " for "
                                    + AppHelper.translate(settings, settings.getCustomerLabel())
                                    + " with ID:" + (rs.getString("ID"))
                                    + "\"><i class=\"taskicon glyphicon glyphicon-tag\"/></a>") : "") + "</td>"
                            + "<td>" + (rs.getInt("Status") == 1
                                    ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
                            + "</td>"
                            + "<td>" + escapeMarkup(rs.getString("CustName")) + "</td>"
                            + "<td class='" + (settings.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "'>" + escapeMarkup(rs.getString("CompanyName")) + "</td>"
                            + "<td>" + (AppHelper.isNotBlank(rs.getString("MobileNumber"))
                                    ? "<a href='User_SMS.jsp?To=" + escapeMarkup(rs.getString("MobileNumber")) + "' title=\""
                                    + AppHelper.translate(settings, "Send SMS to") + " " + AppHelper.translate(settings, settings.getCustomerLabel())
                                    + " ID=" + escapeMarkup(rs.getString("ID")) + "\">"
                                    + escapeMarkup(rs.getString("MobileNumber")) + "</a>" : "") + "</td>"
                            + "<td>" + (AppHelper.isNotBlank(rs.getString("Email"))
                                    ? "<a href='User_Mail.jsp?To=" + escapeMarkup(rs.getString("Email")) + "' title=\""
                                    + AppHelper.translate(settings, "Send Mail to") + " " + AppHelper.translate(settings, settings.getCustomerLabel())
                                    + " ID=" + escapeMarkup(rs.getString("ID")) + "\">"
                                    + escapeMarkup(rs.getString("Email")) + "</a>" : "") + "</td>"
                            + (settings.getSettingInt("CR_Allowed") == 1 ? (
                                    "<td>"
                                    + (rs.getInt("ReferredBy") > 0 ? rs.getInt("ReferredBy") : "")
                                    + "</td>") + "" : "")
                            + (allowfinancialviewing ? (""
                                    + "<td>" + escapeMarkup(rs.getString("LastTransDate")) + "</td>"
                                    + "<td class='" + balanColor + "'>" + AppHelper.formatAmountWithCurrency(rs.getDoubleValue("CurrentBal"), settings.getCurrencyHtmlEntity()) + "</td>"
                                    + "<td>"
                                    + (allowSetCreditLimit ? ("<a href='Cust_EditCreditLimit.jsp?_durl=1&ID=" + (rs.getString("ID"))
                                            + "' title=\"" + (AppHelper.translate(settings, "Edit Credit Limit for ")) + " "
                                            + AppHelper.translate(settings, settings.getCustomerLabel())
                                            + " ID=" + (rs.getString("ID")) + "\">"
                                            + (rs.getDoubleValue("CreditLimit") != 0
                                            ? AppHelper.formatAmountWithCurrency(rs.getDoubleValue("CreditLimit"), settings.getCurrencyHtmlEntity()) : "set limit") + "</a>")
                                            : (rs.getDoubleValue("CreditLimit") != 0
                                            ? AppHelper.formatAmountWithCurrency(rs.getDoubleValue("CreditLimit"), settings.getCurrencyHtmlEntity()) : ""))
                                    + "</td>"
                                    + (settings.getSettingInt("PointAccuSystem") == 1 ? (""
                                            + "<td>" + (AppHelper.formatAmountDigits(rs.getDoubleValue("PointBal"), 2)) + "</td>"
                                            + "<td>" + (AppHelper.formatAmountWithCurrency(rs.getDoubleValue("PointBal") / pointabove * percentequivrefund, settings.getCurrencyHtmlEntity())) + "</td>"
                                            + "") : "") + "") : "")
                            + "<td>" + escapeMarkup(rs.getString("Address")) + "</td>"
                            + ("<td>" + escapeMarkup(rs.getString("State_Region")) + "</td>")
                            + ("<td>" + escapeMarkup(rs.getString("Country")) + "</td>")
                            + ("<td>" + (AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateReg"), "")) + "</td>")
                            + ("<td>" + escapeMarkup(rs.getString("UserID")) + "</td>")
                            + ((settings.getSettingInt("CustomerAttachedToLocation") == 1)
                                    ? ("<td>" + escapeMarkup(settings.getLocationName(rs.getInt("LocationID"))) + "</td>") + ""
                                    : "")
                            + ""
                    );

                }

                // XML Data Preparation
                if (rpmode == 2) {
                    // Each row becomes one Result element whose SN is the 1-based row counter,
                    // already incremented for this row. SDiscount is "0" only when both SDiscount
                    // and IADiscount are blank and "1" otherwise. The financial attributes appear
                    // only with allowfinancialviewing, and the element is closed after the custom
                    // columns.
                    AppHelper.appendHtml(out, "<Result SN=\"" + rowcount + "\" "
                            + "ID=\"" + escapeMarkup(rs.getString("ID")) + "\" "
                            + "LocationID=\"" + escapeMarkup(rs.getString("LocationID")) + "\" "
                            + "Status=\"" + escapeMarkup(rs.getString("Status")) + "\" "
                            + "CustName=\"" + escapeMarkup(rs.getString("CustName")) + "\" "
                            + "CompanyName=\"" + escapeMarkup(rs.getString("CompanyName")) + "\" "
                            + "MobileNumber=\"" + escapeMarkup(rs.getString("MobileNumber")) + "\" "
                            + "Email=\"" + escapeMarkup(rs.getString("Email")) + "\" "
                            + "Address=\"" + escapeMarkup(rs.getString("Address")) + "\" "
                            + "State_Region=\"" + escapeMarkup(rs.getString("State_Region")) + "\" "
                            + "Country=\"" + escapeMarkup(rs.getString("Country")) + "\" "
                            + (allowfinancialviewing ? ("LastTransDate=\"" + (AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastTransDate"), "")) + "\" "
                                    + "CurrentBal=\"" + AppHelper.formatAmountDigits(rs.getDoubleValue("CurrentBal"), 2) + "\" "
                                    + "CreditLimit=\"" + AppHelper.formatAmount(rs.getDoubleValue("CreditLimit")) + "\" ") : "")
                            + "DateReg=\"" + (AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateReg"))) + "\" "
                            + "UserID=\"" + escapeMarkup(rs.getString("UserID")) + "\" "
                            + "PointBal=\"" + AppHelper.formatAmountDigits(rs.getDoubleValue("PointBal"), 2) + "\" "
                            + "SDiscount=\"" + (AppHelper.isBlank(rs.getString("SDiscount")) && AppHelper.isBlank(rs.getString("IADiscount")) ? "0" : "1") + "\" "
                            + "\t\t\t\t\t"
                            + "Currency=\" " + (settings.getCurrencyHtmlEntity()) + "\" "
                            + "class=\"" + balanColor + "\" "
                            + "\t\t\t\t"
                            + ">"
                            + "\t"
                    );
                }

                // JSON
                if (rpmode == 3) {
                    // rowcount is already incremented, so the first row (1) gets no leading comma
                    // and every later row does, which keeps the records array well formed.
                    // Free-text fields go through escapeJson, and every value, numbers included,
                    // is written as a quoted string.
                    AppHelper.appendHtml(out, "" + (rowcount == 1 ? "" : ",") + "{"
                            + "\"SN\":\"" + rowcount + "\" "
                            + ",\"ID\":\"" + (rs.getString("ID")) + "\" "
                            + ",\"LocationID\":\"" + (rs.getString("LocationID")) + "\" "
                            + ",\"Status\":\"" + (rs.getString("Status")) + "\" "
                            + ",\"Sex\":\"" + (rs.getString("Sex")) + "\" "
                            + ",\"Title\":\"" + AppHelper.escapeJson(rs.getString("Title")) + "\" "
                            + ",\"FirstName\":\"" + (AppHelper.escapeJson(rs.getString("FirstName"))) + "\" "
                            + ",\"MiddleName\":\"" + (AppHelper.escapeJson(rs.getString("MiddleName"))) + "\" "
                            + ",\"LastName\":\"" + (AppHelper.escapeJson(rs.getString("LastName"))) + "\" "
                            + ",\"CompanyName\":\"" + (AppHelper.escapeJson(rs.getString("CompanyName"))) + "\" "
                            + ",\"MobileNumber\":\"" + (AppHelper.escapeJson(rs.getString("MobileNumber"))) + "\" "
                            + ",\"PhoneNumber\":\"" + (AppHelper.escapeJson(rs.getString("PhoneNumber"))) + "\" "
                            + ",\"Email\":\"" + (AppHelper.escapeJson(rs.getString("Email"))) + "\" "
                            + ",\"Website\":\"" + (AppHelper.escapeJson(rs.getString("Website"))) + "\" "
                            + ",\"Address\":\"" + (AppHelper.escapeJson(rs.getString("Address"))) + "\" "
                            + ",\"State_Region\":\"" + (AppHelper.escapeJson(rs.getString("State_Region"))) + "\" "
                            + ",\"Country\":\"" + (rs.getString("Country")) + "\" "
                            + (allowfinancialviewing ? ("," + "\"LastTransDate\":\"" + (AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastTransDate"), "")) + "\" "
                                    + "," + "\"CurrentBal\":\"" + AppHelper.formatAmountDigits(rs.getDoubleValue("CurrentBal"), 2) + "\" "
                                    + "," + "\"CreditLimit\":\"" + AppHelper.formatAmount(rs.getDoubleValue("CreditLimit")) + "\" ") : "")
                            + ",\"DateOfBirth\":\"" + rs.getString("DateOfBirth") + "\" "
                            + ",\"DateReg\":\"" + (AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateReg"))) + "\" "
                            + ",\"UserID\":\"" + (rs.getString("UserID")) + "\" "
                            + ",\"PointBal\":\"" + AppHelper.formatAmountDigits(rs.getDoubleValue("PointBal"), 2) + "\" "
                            + ",\"Photo\":\"" + rs.getString("Photo") + "\" "
                            + "" + ""
                    );
                }
                // CSV Data Preparation
                if (rpmode == 8) {
                    // Free-text columns go through escapeCsv. The financial columns and PointBal
                    // are appended as raw doubles, without the two-digit formatting used in XML
                    // and JSON, and the dates use the same formatting helpers as the other modes.
                    AppHelper.appendHtml(out, "" + (rs.getString("ID")) + ","
                            + (rs.getString("LocationID")) + ","
                            + (rs.getString("Status")) + ","
                            + (rs.getString("Sex")) + ","
                            + (AppHelper.escapeCsv(rs.getString("Title"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("FirstName"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("MiddleName"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("LastName"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("CompanyName"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("MobileNumber"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("PhoneNumber"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("Email"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("Website"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("Address"))) + ","
                            + (AppHelper.escapeCsv(rs.getString("State_Region"))) + ","
                            + (rs.getString("Country")) + ""
                            + (allowfinancialviewing ? ("," + (AppHelper.formatDateInZone(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("LastTransDate"), "")) + ","
                                    + rs.getDoubleValue("CurrentBal") + ","
                                    + rs.getDoubleValue("CreditLimit")) : "")
                            + ","
                            + rs.getString("DateOfBirth") + ","
                            + (AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateReg"))) + ","
                            + (rs.getString("UserID")) + ","
                            + rs.getDoubleValue("PointBal") + ","
                            + rs.getString("Photo") + ""
                            + ""
                    );
                }// End of CSV  Data preparation

                // The custom values of the row are written after the fixed fields and before the
                // row is closed, in the form that rpmode selects.
                if (showAdditionalFields) {
                    AppHelper.writeResultColumns(settings, out, rpmode, rs, custom_headers, custom_types);
                }

                //end of display statements
                if (rpmode == 1) {
                    // Each mode closes the record it opened in this same pass, after the custom
                    // columns.
                    AppHelper.appendHtml(out, "</tr>");
                }

                if (rpmode == 2) {
                    AppHelper.appendHtml(out, "</Result>");
                }

                if (rpmode == 3) {
                    AppHelper.appendHtml(out, "}");
                }

                // CSV Data Preparation
                if (rpmode == 8) {
                    // The newline finishes the CSV line for this row.
                    AppHelper.appendHtml(out, "" + "\n" + "");
                }// en of CSV Data Preparation

            }// End of while loop

            //close up
            if (rpmode == 1) {
                // After the loop, the HTML output adds the page selector, then the record count,
                // then the totals, then the bulk-message forms.
                AppHelper.appendHtml(out, "</tbody></table></div>");

                AppHelper.appendHtml(out, AppHelper.pageSelectDefault(settings, dc, qi, AggQuery));

                // The figure shown is rowcount, the number of rows on this page, formatted as an
                // amount.
                AppHelper.appendHtml(out, AppHelper.pagerTotalsHtml(settings, qi, (AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records")), AppHelper.formatAmount((double) rowcount)));

                if (allowfinancialviewing) {
                    // Debit and credit totals are shown only when they are nonzero. The points
                    // totals also need the point system, and all of these need financial viewing.
                    if (Totdebit != 0) {
                        AppHelper.appendHtml(out, AppHelper.totalsHtml(settings, (AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Debit")), AppHelper.formatAmountWithCurrency((Totdebit), settings.getCurrencyHtmlEntity())));
                    }
                    if (Totcredit != 0) {
                        AppHelper.appendHtml(out, AppHelper.totalsHtml(settings, (AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Credit")), AppHelper.formatAmountWithCurrency((Totcredit), settings.getCurrencyHtmlEntity())));
                    }

                    if (settings.getSettingInt("PointAccuSystem") == 1) {
                        if (totPBal != 0) {
                            AppHelper.appendHtml(out, AppHelper.totalsHtml(settings, (AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Points Balance")), AppHelper.formatAmount((totPBal))));
                        }
                        if (totPValue != 0) {
                            AppHelper.appendHtml(out, AppHelper.totalsHtml(settings, (AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Points Value")), AppHelper.formatAmountWithCurrency((totPValue), settings.getCurrencyHtmlEntity())));
                        }
                    }

                }

                //select action part
                if (!settings.headlessMode) {
                    // "-1" alone has length 2, so any added ID makes the string longer. The hidden
                    // IDS textarea of both forms sends the whole string, sentinel included.
                    if (ids.length() > 2) {
                        AppHelper.appendHtml(out, "<form targetcontainer=\"1\" method=\"post\" action=\"User_SMS.jsp\" dataType=\"html\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDCUSTOMERS\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + (ids) + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND SMS TO THESE RECORDS \" class=\"btn btn-primary\" />"
                                + "             </form>"
                                + "             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" action=\"User_Mail.jsp\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDCUSTOMERS\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + (ids) + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND EMAIL TO THESE RECORDS\" class=\"btn btn-primary\" />"
                                + "             </form>");
                    }
                }

            }// end of HTML mode

            if (rpmode == 2) {
                // Each XML total holds the currency entity, a space and a two-digit amount. Unlike
                // the HTML output, debit and credit totals appear even when they are zero, and the
                // record total label is the customer label plus "s".
                AppHelper.appendHtml(out, ""
                        + "<Totals Name=\"Total " + (settings.getCustomerLabel()) + "s\" Value=\"" + AppHelper.formatAmount((double) rowcount) + "\"/>"
                        + (allowfinancialviewing ? ("<Totals Name=\"Total Debit\" Value=\"" + (settings.getCurrencyHtmlEntity()) + " " + AppHelper.formatAmountDigits((Totdebit), 2) + "\"/>"
                        + "<Totals Name=\"Total Credit\" Value=\"" + (settings.getCurrencyHtmlEntity()) + " " + AppHelper.formatAmountDigits((Totcredit), 2) + "\"/>") : "")
                        + "</data>"
                );
            }

            if (rpmode == 3) {
                // Closes the records array and the outer object; recordcount is the number of rows
                // on this page, written as a string.
                AppHelper.appendHtml(out, ""
                        + "],\"recordcount\":\"" + rowcount + "\" "
                        + "}"
                );
            }

            // The CSV record count line and page navigation are added only outside headless mode,
            // so headless CSV ends after the last data row.
            if (rpmode == 8 && !settings.headlessMode) {
                AppHelper.appendHtml(out, "\n" + "RecordCount:," + rowcount + "" + "\n");
                AppHelper.appendHtml(out, AppHelper.buildPageNavCsv(settings, dc, qi, AggQuery));
            }

            rs.refreshRows();
        } else if (rpmode != 4 && rpmode != 5) {
            // Search form

            // Create Search Box(es)
            String[] samebox = new String[]{};
            // The search form starts with the shared search fields for this script URL, with an
            // empty samebox list.
            AppHelper.appendSearchFields(out, settings, myurl, samebox);

            // The wrapper opened under this flag is closed by the block after the date fields,
            // under the same flag; changing one without the other breaks the div nesting.
            boolean showsearcbhcustomfield = AppHelper.hasVisibleCustomFieldsForSettings(22, null, req, out, settings, dc);
            if (showsearcbhcustomfield) {
                AppHelper.appendHtml(out, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
            }

            if (settings.getSettingInt("CustomerAttachedToLocation") == 1) {
                // The location select is preselected with the session's own location ID.
                AppHelper.appendLocationSelect(out, settings, settings.getLocationId() + "", null, "");
            }

            AppHelper.appendFilterField(out, settings, "ID", (AppHelper.translate(settings, settings.getCustomerLabel())) + "-ID");

            // "Enabled" is preselected when HideDisabledRecordsinViews is 1; choosing "Any" sends
            // "", which adds no Status filter.
            AppHelper.writeFormGroup(out, settings, (AppHelper.translate(settings, "Status")),
                    "<select class=\"form-control\" name=\"Status\">"
                    + "<option value=\"\">" + (AppHelper.translate(settings, "Any")) + "</option>"
                    + "<option value=\"1\" " + (settings.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "")
                    + " >" + (AppHelper.translate(settings, "Enabled")) + "</option>"
                    + "<option value=\"0\" >" + (AppHelper.translate(settings, "Disabled")) + "</option>"
                    + "</select>"
                    + "");

            // The option values -1, 0 and 1 are the ones the data branch turns into "<0", no
            // filter and ">0".
            AppHelper.writeFormGroup(out, settings, (AppHelper.translate(settings, "Current Balance")),
                    "<select class=\"form-control\"  name=\"CurrentBal\"  >"
                    + "<option value='0'>" + AppHelper.translate(settings, "Any") + "</option>"
                    + "<option value='-1' >" + (AppHelper.translate(settings, "Debtors")) + "</option>"
                    + "<option value='1' >" + (AppHelper.translate(settings, "Creditors")) + "</option>"
                    + "</select> ");

            if (settings.getSettingInt("AllowDiscountPriceLevels") == 1) {
                AppHelper.writeLabeledFormGroupStart(out, settings, AppHelper.translate(settings, "Price Discount Level"));
                AppHelper.appendHtml(out, ""
                        + "    <select class=\"form-control\" name=\"PriceDiscountLevel\" >"
                        + "<option value=\"\">" + (AppHelper.translate(settings, "Any")) + "</option>");

                // Each discount level becomes one option whose value is its ID, sent as
                // PriceDiscountLevel, and whose pcent attribute carries PercentDiscount. This rs
                // belongs only to this branch.
                ResultSetWrapper rs = dc.executeQuery("select * from `customer_dlevel`");
                while (rs.next()) {
                    AppHelper.appendHtml(out, "<option pcent=\"" + escapeMarkup(rs.getString("PercentDiscount")) + "\" "
                            + "value=\"" + escapeMarkup(rs.getString("ID")) + "\">" + escapeMarkup(rs.getString("Name")) + "</option>");
                }
                AppHelper.appendHtml(out, ""
                        + "    </select> "
                        + "\t");
                AppHelper.writeFormGroupEnd(out, settings);
            }

            AppHelper.appendFilterField(out, settings, "CustName", AppHelper.translate(settings, settings.getContactNameLabel()));
            if (settings.getSettingInt("CustomerCoyNameUse") == 1) {
                AppHelper.appendFilterField(out, settings, "CompanyName", AppHelper.translate(settings, settings.getCompanyNameLabel()));
            }
            AppHelper.appendFilterField(out, settings, "MobileNumber", AppHelper.translate(settings, "Mobile Number"));
            AppHelper.appendFilterField(out, settings, "Email", AppHelper.translate(settings, "Email"));

            AppHelper.appendFilterField(out, settings, "Address", AppHelper.translate(settings, "Address"));
            AppHelper.appendFilterField(out, settings, "State_Region", AppHelper.translate(settings, "State/Region"));
            AppHelper.appendFilterField(out, settings, "Website", AppHelper.translate(settings, settings.getWebsiteLabel()));

            AppHelper.writeFormGroup(out, settings, (AppHelper.translate(settings, "Gender")),
                    "    <select name=\"Sex\" class=\"form-control\">"
                    + "<option value=\"\">" + (AppHelper.translate(settings, "Any")) + "</option>"
                    + "<option value=\"M\">" + (AppHelper.translate(settings, "Male")) + "</option>"
                    + "<option value=\"F\">" + (AppHelper.translate(settings, "Female")) + "</option>"
                    + "    </select>"
                    + " \t");

            AppHelper.appendUserPicker(out, settings, "userpicker", "UserID", (AppHelper.translate(settings, "Registered By") + "(" + (AppHelper.translate(settings, settings.getUserLabel())) + "-ID)"), new String[]{});

            // Read again here only to decide whether the date range fields start visible.
            String DateObject = "";
            if (AppHelper.isPresent(AppHelper.getParamValue(req, "DateObject"))) {
                DateObject = AppHelper.getParamText(req, "DateObject");
            } else {
                DateObject = "";
            }

            // Each radio button shows or hides the container whose id is myurl + "dateparameter".
            // Their values "", DateReg and LastTransDate are exactly what the data branch receives
            // as DateObject.
            AppHelper.writeFormGroup(out, settings, AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " " + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"),
                    "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" onclick=\"$('#" + myurl + "dateparameter').hide('slow')\"/>None &nbsp;&nbsp;"
                    + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateReg\" onclick=\"$('#" + myurl + "dateparameter').show('slow')\"   />Date Registered &nbsp;&nbsp;"
                    + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"LastTransDate\" onclick=\"$('#" + myurl + "dateparameter').show('slow')\"  />Last Transaction Date \n"
            );
            // The style attribute is opened, given display:none only when no date column was
            // passed, and then closed, so the range starts hidden by default.
            AppHelper.appendHtml(out, "    <div id=\"" + myurl + "dateparameter\" style=\"");
            if (AppHelper.isBlank(DateObject)) {
                AppHelper.appendHtml(out, "display:none");
            }
            AppHelper.appendHtml(out, "\">   \n");
            AppHelper.appendDateRangeFields(out, settings);

            AppHelper.appendHtml(out, "</div>");
            if (showsearcbhcustomfield) {
                AppHelper.appendHtml(out, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                AppHelper.renderCustomFields(2, null, req, out, settings, dc);
                AppHelper.appendHtml(out, "</div></div>");
            }
            // The search box is added last, after any custom-field search block has been closed.
            AppHelper.appendSearchBox(out, settings, myurl, 4);
        }//end of filter web page

        // Every branch ends here, including modes 4 and 5, which appended nothing. "View" is
        // translated, while the customer label is used as given with an "s" added.
        AppHelper.writeOutput(req, resp, dc, settings,
                (AppHelper.translate(settings, "View") + " " + settings.getCustomerLabel() + "s"),
                out, rpmode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same string as the @WebServlet name.
        return "Cust_View";
    }

    // Replaces the five characters & < > " ' with entities and copies every other character. For
    // example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. Existing entities are escaped again,
    // so "&amp;" becomes "&amp;amp;". A null input returns null, which Java string concatenation
    // writes as the text null.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        // The input length is only a starting capacity; the builder grows when entities make the
        // output longer.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
