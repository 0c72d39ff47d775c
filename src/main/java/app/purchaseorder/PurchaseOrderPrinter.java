/*
 * Renders one purchase order as printable HTML, or as an XML document that is passed to an XSL
 * print handler. renderPage first checks access and works out the order reference. It then loads
 * the order header with its custom columns, the staff member, the office location and the supplier
 * with its custom fields, and hands them to the inherited writeTransactionBody. After that it
 * appends an item table, totals and custom fields to the shared StringBuilder s1, and when layout
 * 2 is chosen it copies each item and total into xmlTransaction. Exceptions are caught and their
 * message is put into the session footer buffer. Output is then sent either through
 * handlePrintRequest with the XML or through sendPrintOutput with s1. escapeHtml encodes database
 * text before it is placed into markup.
 */
package app.purchaseorder;

import app.sales.InvoicePrintRenderer;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.error.ConnectionException;
import app.error.RowValues;
import app.error.XmlBuilder;

import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * PurchaseOrderPrinter - Generates printable Purchase Order output (XML or HTML).
 */
@WebServlet(name = "POrder_Printer", urlPatterns = {"/POrder_Printer", "/POrder_Printer.jsp"})
public class PurchaseOrderPrinter extends InvoicePrintRenderer {

    // Catching inside the method means a failure partway still reaches the final dispatch.
    // Whatever markup or XML was built before the exception is what gets sent.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Both calls run before any parameter is read, so the script-name setup and the access
        // check apply even when no order reference is given.
        AppHelper.setScriptName(request, response, db, session);
        AppHelper.checkModuleAccess2(request, session, db, "155", true);

        String reprintType = "";

        // Holds all HTML output. The inherited writers writeTransactionBody, writeEmpty,
        // writeCustomFields and writeFooter append to it, so their call order is the page order.
        StringBuilder s1 = new StringBuilder();
        // Stays null unless printLayout resolves to 2. Every XML write below is guarded by a null
        // check, and the final dispatch needs it to be non-null.
        XmlBuilder xmlTransaction = null;
        // If an exception happens before the layout is read from the session, this stays 0 and the
        // final dispatch takes the HTML branch.
        int printLayout = 0;

        // Declare variables for PO information
        String staffName = "";
        String staffTitle = "";
        String userID = "";
        String userTitle = "";
        String locationName = "";
        String locationPhone = "";
        String locationEmail = "";
        String locationAddr = "";
        String locationWeb = "";
        String contactNames = "";
        String contactMobiles = "";
        String userSig = "";
        double orderAmount = 0;
        String orderDate = "";
        String orderNotes = "";
        long orderID = 0;
        // Custom fields
        java.util.List<RowValues> supplierFieldValues = null;
        // Stays null when porder_b_cust_fields has no rows. That null is what skips the
        // custom-field block near the end.
        java.util.List<RowValues> receiptCustomValues = null;
        // Signature settings
        int allowUserSig = 0;
        String sig = null;
        // Declared outside the try so the output name "PurchaseOrder_" plus the reference can be
        // built even after a failure.
        String porderID = "";
        try {
            if (false) throw new SQLException(); // db.query throws SQLException without declaring it
            // ID takes precedence; POrderID is read only when ID is blank.
            porderID = AppHelper.getParam(request, "ID");
            if (AppHelper.isBlank(porderID)) {
                porderID = AppHelper.getParam(request, "POrderID");
            }
            // This fallback applies only to XML requests with getxmldata=1. It reads the ID column
            // of the sequences_id row named porder_b.
            if (AppHelper.isBlank(porderID) && AppHelper.getIntParam(request, "getxmldata") == 1) {
                ResultSetWrapper rsID = db.query(" select `ID` from `sequences_id` where `Name`='porder_b'");
                if (rsID.next()) {
                    porderID = rsID.getString("ID");
                }
                rsID.refreshRows();
            }
            if (AppHelper.isBlank(porderID)) {
                // A blank reference ends processing here. The outer catch puts this message into
                // the footer buffer.
                throw new ConnectionException("Record  reference not provided");
            }
            // When this filter is non-blank, it later restricts the order to a matching
            // LocationID.
            String locationIDs = AppHelper.locationFilter(request, session, db);
            // The reference is placed into SQL text, so only numeric references are accepted
            if (!porderID.matches("-?\\d+")) {
                throw new ConnectionException("Record  not found ");
            }
            // The inner join needs a porder_b_cust row whose __ID equals the order ID. An order
            // without that row gives zero rows and is reported as not found.
            String sql = " select `porder_b`.*,`porder_b_cust`.* from `porder_b`,`porder_b_cust`  where `porder_b`.`ID`=`porder_b_cust`.`__ID` and `ID`='" + porderID + "' and `__ID`='" + porderID + "'";
            if (AppHelper.isNotBlank(locationIDs)) {
                sql += " and `LocationID`=" + locationIDs;
            }
            ResultSetWrapper rs = db.query(sql);
            // Zero rows raises ConnectionException, so s1 stays empty and only the footer message
            // shows the error.
            if (!rs.next()) {
                throw new ConnectionException("Record  not found ");

            }


            orderDate = rs.getString("DateofOrder");
            String orderDate2 = rs.getString("DateofOrder");
            AppHelper.setDateTimeZone(session.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_"));
            // DateRegistered and DateRegistered_ are joined with a space into one date-time string
            // for the header.
            String transactionDate = rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_");
            userID = rs.getString("UserID");
            String locationID = rs.getString("LocationID");
            String customerid = rs.getString("SupplierID");
            int currencyID = rs.getInt("Currency");
            String currencyName = session.getCurrencyWordAt(currencyID);
            String currencyFractionName = session.getCurrencyWordFractionAt(currencyID);
            String orderRemarks = AppHelper.nullToEmpty(rs.getString("ANotes"));
            int vatIncl = rs.getInt("VatInclusive");
            double vatRate = rs.getRoundedDouble("VatRate");
            double xgRate = rs.getRoundedDouble("ToGCRate");
            double orderTotalAmount = 0;
            double orderSubTotalAmount = rs.getRoundedDouble("Amount");
            double orderVatAmount = rs.getRoundedDouble("Vat");
            double orderChange = 0;
            // With VatInclusive 1, an Amount of 100 and Vat of 16 give a total of 100. With any
            // other value they give 116.
            if (vatIncl == 1) {
                orderTotalAmount = orderSubTotalAmount;
            } else {
                orderTotalAmount = orderSubTotalAmount + orderVatAmount;
            }

            String transactionTitle = "Purchase Order";
            // Each definition's FieldName is read as a column of rs. This works because rs
            // selected porder_b_cust.*.
            ResultSetWrapper caf = db.query("SELECT * FROM `porder_b_cust_fields` order by `DataType` asc");
            if (caf.getRowCount() > 0) {
                if (receiptCustomValues == null) {
                    receiptCustomValues = new ArrayList<>();
                }
                while (caf.next()) {
                    // Concatenating with "" turns a null column into the text null instead of
                    // throwing, and trim removes outer spaces.
                    String val = (rs.getString(caf.getString("FieldName")) + "").trim();
                    // Only DATETIME fields are converted with the session time-zone offset; other
                    // types keep the raw text.
                    if (AppHelper.equalsIgnoreCaseSafe(caf.getString("DataType"), "DATETIME")) {
                        val = AppHelper.convertDateTimeValue(session.timeZoneOffset, val);
                    }
                    receiptCustomValues.add(new RowValues(caf.getString("FieldName"), val, caf.getString("DataType"), caf.getString("EditOnPrintPage"), caf.getString("PrintableOnPrintPage"), caf.getString("DisplayPosition"), caf.getString("FieldLabel"), caf.getString("ListValues")));
                }
            }
            caf.refreshRows();
            rs.refreshRows();

            java.util.Map<String, String> empimages = new java.util.HashMap<>();
            // Resolve the staff member and their signature; failures leave the defaults
            try {
                // The order's UserID leads to users.StaffID, which in turn keys the staff row.
                ResultSetWrapper rs2 = db.query(" select `StaffID` from `users`  where  `UID`='" + userID + "'");
                rs2.next();
                ResultSetWrapper rs3 = db.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + rs2.getString("StaffID") + "'");
                rs3.next();
                // Only Title and FirstName, joined with a space, go to formatStaffName.
                staffName = AppHelper.formatStaffName(rs3.getString("Title") + " " + rs3.getString("FirstName"));
                // users_cust is keyed by the same userID as users.
                ResultSetWrapper rsusercust = db.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + userID + "'");
                rsusercust.next();
                allowUserSig = rsusercust.getInt("ShowSignature");
                sig = rsusercust.getString("Signature");
                rsusercust.refreshRows();
            } catch (Exception e) {
            }
            // This lookup is outside the inner try, so any exception here ends the page through
            // the outer handlers.
            ResultSetWrapper rsloc = db.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + locationID + "'");
            rsloc.next();
            locationName = rsloc.getString("Name");
            locationAddr = rsloc.getString("Address");
            locationPhone = rsloc.getString("PhoneNumber");
            locationEmail = rsloc.getString("OfficeEmail");
            locationWeb = rsloc.getString("OfficeWebsite");
            rsloc.refreshRows();

            // Joining suppliers_cust lets the supplier custom fields be read by FieldName from
            // rscust below.
            ResultSetWrapper rscust = db.query(" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`, `suppliers_cust`.*  from `suppliers`,`suppliers_cust`   where  `ID`='" + customerid + "' and `suppliers`.`ID` = `suppliers_cust`.`__ID`");
            rscust.next();
            String contactname = rscust.getString("ContactName");
            String companyname = rscust.getString("CompanyName");
            String title = "";
            String address = "";
            // The mobile number is preferred; PhoneNumber is used only when isNotNullString
            // rejects it.
            if (AppHelper.isNotNullString(rscust.getString("MobileNumber"))) {
                contactMobiles = rscust.getString("MobileNumber");
            } else {
                contactMobiles = rscust.getString("PhoneNumber");
            }
            // Address, State_Region and Country are joined with single spaces into one line.
            String supplierAddress = rscust.getString("Address") + " " + rscust.getString("State_Region") + " " + rscust.getString("Country");
            contactNames = contactname;
            // title is always "", so __cname starts with a space. For example, contact Jo with
            // company Mills gives " Jo (Mills)".
            userTitle = title;

            request.setAttribute("__email", rscust.getString("Email"));

            request.setAttribute("__trdesc", "Purchase Order");
            // The parenthesised company is added only when companyname is not blank.
            request.setAttribute("__cname", userTitle + " " + contactNames + (AppHelper.isNotBlank(companyname) ? " (" + companyname + ")" : ""));

            String supplier = session.getSupplierLabel();
            String Title = "Contact Name";
            String displayName = "Company Name";
            // Only fields flagged ShowOnPrintOut are printed, in DisplayOrder.
            ResultSetWrapper rscs = db.query("SELECT * FROM `suppliers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
            if (rscs.getRowCount() > 0) {
                supplierFieldValues = new ArrayList<>();
                while (rscs.next()) {
                    String fieldLabel = rscs.getString("FieldLabel");
                    String value = (rscust.getString(rscs.getString("FieldName")) + "").trim();
                    // Empty values are left out, so the printed list holds only filled fields.
                    if (!value.isEmpty()) {
                        // Types other than the three cases below pass through unchanged.
                        switch (rscs.getString("DataType")) {
                            case "DATETIME":
                                value = AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), value);
                                break;
                            case "BOOL":
                                // "0" becomes No, and any other non-empty value, such as "1" or
                                // "2", becomes Yes.
                                value = value.equals("0") ? "No" : "Yes";
                                break;
                            case "THREESTATES":
                                // "1" maps to Completed and "-1" to Not Yet. Anything else, for
                                // example "0", maps to In Progress.
                                switch (value) {
                                    case "1":
                                        value = "Completed";
                                        break;
                                    case "-1":
                                        value = "Not Yet";
                                        break;
                                    default:
                                        value = "In Progress";
                                        break;
                                }
                                break;
                        }
                        supplierFieldValues.add(new RowValues(fieldLabel, value));
                    }
                }
            }
            rscs.refreshRows();
            // The layout is decided in order of precedence: the session layout, then 2 when
            // getxmldata=1, then an explicit PL. For example, getxmldata=1 with PL=0 ends as 0 and
            // produces HTML.
            printLayout = session.getPrintLayout();
            if (AppHelper.getIntParam(request, "getxmldata") == 1) {
                printLayout = 2;
            }
            if (AppHelper.isNotBlank(AppHelper.getOptionalParam(request, "PL"))) {
                printLayout = AppHelper.getIntParam(request, "PL");
            }
            // Only layout 2 builds XML. All other values render HTML alone.
            if (printLayout == 2) {
                xmlTransaction = new XmlBuilder();
            }
            // These flags are true whenever getOptionalParam returns non-null, even for an empty
            // value.
            boolean css4pdf = AppHelper.getOptionalParam(request, "css4pdfprint") != null;
            boolean html4mail = AppHelper.getOptionalParam(request, "html4mail") != null;
            // The header must be written before the item table so it comes first in s1. Passing
            // xmlTransaction lets the header fields go into the same XML document.
            writeTransactionBody(s1, session, request, db, "porder", transactionTitle, locationName, locationPhone, locationAddr, locationEmail, locationWeb, staffName, contactNames, userTitle, companyname, contactMobiles, supplierAddress, orderDate2, customerid + "", supplier, Title, displayName, orderAmount, userID, currencyName, currencyFractionName, "PO" + locationID, porderID, null, "Purchase Order", printLayout, currencyID, transactionDate, supplierFieldValues, receiptCustomValues, "porder_b", xmlTransaction);
            writeEmpty(s1, orderDate, userID);
            AppHelper.html(s1, "<div id=\"leftsidecontentifneeded\"></div>");
            // With html4mail, the layout is given as inline styles. Otherwise the style attribute
            // is empty and only the CSS classes apply.
            AppHelper.html(s1, "<div id=\"subcontentdiv\" style=\"" + (html4mail ? "float:left;width:100%; clear:both;margin-top:10px;" : "") + "\">");
            AppHelper.html(s1, "    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\" />"
                    + "    <table id=\"SalesItems\" class=\"bold3 \"  style=\"" + (html4mail ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "") + "\"  >"
                    + "       \t<thead>"
                    + "<tr>"
                    + "<th class=\"left\" >" + (printLayout == 0 ? "S/N" : "#") + "</th>"
                    + "<th>" + AppHelper.joinWithBreaks(session, "Description") + "</th>");
            AppHelper.html(s1, "<th>" + AppHelper.joinWithBreaks(session, "Qty") + "</th>"
                    + "<th>" + AppHelper.joinWithBreaks(session, "Unit Price") + "</th>"
                    + "<th>" + AppHelper.joinWithBreaks(session, "Amount") + "</th>"
                    + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>"
            );
            // porderID was checked to be numeric before it is put into this query.
            ResultSetWrapper sti = db.query("select * from `porder_items` where `POrderID`=" + porderID);
            int skip = 0;
            int rowNumber = 0;
            double totalQty = 0;
            Element itemsXMLNODE = null;
            String[] classes = {"odd", "even"};
            String[] styles = {"", "background-color:#f9f9f9;"};
            // skip alternates 1, 0, 1, and so on. Row 1 gets classes[1] "even" and row 2 gets
            // "odd", and the same index picks the html4mail shading.
            while (sti.next()) {
                if (skip == 1) {
                    skip = 0;
                } else {
                    skip = 1;
                }
                rowNumber++;
                // totalQty sums the rounded quantities shown on each row.
                totalQty += sti.getRoundedDouble("Qty");
                String itemname = sti.getString("Item");
                String uom = sti.getString("UOM");
                // When ItemID is above 0, the name and unit come from rawmaterials for ItemType 2
                // or from products for any other type. Otherwise the stored Item and UOM text is
                // kept.
                if (sti.getInt("ItemID") > 0) {
                    if (sti.getInt("ItemType") == 2) {
                        ResultSetWrapper rsspros = db.query("select `Name`,`Measure` from `rawmaterials` where `ID`=" + sti.getString("ItemID"));
                        rsspros.next();
                        itemname = rsspros.getString("Name");
                        uom = rsspros.getString("Measure");
                        rsspros.refreshRows();
                    } else {
                        ResultSetWrapper rsspros = db.query("select `Name`,`Measure` from `products` where `ID`=" + sti.getString("ItemID"));
                        rsspros.next();
                        itemname = rsspros.getString("Name");
                        uom = rsspros.getString("Measure");
                        rsspros.refreshRows();
                    }
                }
                // The line amount is recomputed as UnitCostPrice times Qty, so 2.5 times 4 prints
                // 10.00. Item text is escaped; numbers are formatted, not escaped.
                AppHelper.html(s1, "<tr class=\"" + classes[skip] + "\" style=\"" + (html4mail ? styles[skip] : "") + "\">"
                        + "<td class=\"left\">" + (rowNumber) + "</td>"
                        + "<td class='name_desc'>" + escapeHtml(itemname) + "</td><td class=\"qty\">" + AppHelper.formatNumber(sti.getRoundedDouble("Qty"), 2) + " " + escapeHtml(uom) + "</td>"
                        + "<td class=\"uprice\">" + AppHelper.formatNumber(sti.getRoundedDouble("UnitCostPrice"), 2) + "</td>"
                        + "<td class=\"lamount\">" + AppHelper.formatMoneyWithSymbol(sti.getRoundedDouble("UnitCostPrice") * sti.getRoundedDouble("Qty"), session.getCurrencyHtmlEntityAt(currencyID)) + "</td>"
                        + "</tr>");
                // Each XML Item mirrors the HTML row. It is appended under the items node, which
                // findOrCreateNode creates on first use.
                if (xmlTransaction != null) {
                    Element e = xmlTransaction.createElement("Item");
                    xmlTransaction.setAttribute(e, "SN", rowNumber + "");
                    xmlTransaction.setAttribute(e, "Type", sti.getString("ItemType"));
                    xmlTransaction.setAttribute(e, "ItemID", sti.getString("ItemID"));
                    xmlTransaction.setAttribute(e, "Description", itemname);
                    xmlTransaction.setAttribute(e, "Qty", AppHelper.formatNumber(sti.getRoundedDouble("Qty"), 2));
                    xmlTransaction.setAttribute(e, "UM", uom);
                    xmlTransaction.setAttribute(e, "Price", AppHelper.formatNumber(sti.getRoundedDouble("UnitCostPrice"), 2));
                    xmlTransaction.setAttribute(e, "Amount", AppHelper.formatNumber(sti.getRoundedDouble("Qty") * sti.getRoundedDouble("UnitCostPrice"), 2));
                    Element items = (Element) xmlTransaction.findOrCreateNode("items");
                    xmlTransaction.appendTo(items, e);
                    itemsXMLNODE = null;
                }
            }
            sti.refreshRows();
            // The words are built from the total after formatDoubleNoTrail formats it.
            String amountInWords = AppHelper.amountInWords(AppHelper.formatDoubleNoTrail(orderTotalAmount), currencyName, currencyFractionName);
            // Remarks are escaped before newlines become br tags, so the inserted tags are not
            // themselves encoded.
            AppHelper.html(s1, "</tbody></table>"
                    + "<div class=\"thankyou_totals \"  style=\"width:100%; \">"
                    + "    <div class=\" left\"  style=\"width:50%; float:left\">"
                    + escapeHtml(orderRemarks).replace("\n", "<br/>")
                    + "    </div>"
                    + "    <div class=\" right\"  style=\"width:49%; float:right\">"
                    + "     <label class=\"row\">" + AppHelper.joinWithSpaces(session, "Total Qty") + ":<span  class=\"bold bold2\">" + AppHelper.formatNumber(totalQty, 2) + "</span></label>"
                    + "     <br/>"
                    + "<label class=\"row\">" + AppHelper.joinWithSpaces(session, "Sub Total") + ":<span  class=\"bold bold2\">" + AppHelper.formatMoneyWithSymbol(orderSubTotalAmount, session.getCurrencyHtmlEntityAt(currencyID)) + "</span></label>"
                    + "     <br/>");
            // The VAT line is printed only when the stored Vat is non-zero.
            if (orderVatAmount != 0 && orderVatAmount != 0) {
                AppHelper.html(s1, "<label class=\"row\">" + AppHelper.joinWithSpaces(session, "Vat") + ":<span  class=\"bold bold2\">" + AppHelper.formatMoneyWithSymbol(orderVatAmount, session.getCurrencyHtmlEntityAt(currencyID)) + "</span></label>"
                        + "     <br/>"
                );
            }
            AppHelper.html(s1, "<label class=\"row\">" + AppHelper.joinWithSpaces(session, "Total Amount") + ":<span  class=\"bold bold2\">" + AppHelper.formatMoneyWithSymbol(orderTotalAmount, session.getCurrencyHtmlEntityAt(currencyID)) + "</span></label>"
                    + "    </div></div>");
            // The total, date and staff name are exposed as request attributes for code that runs
            // later in the request.
            request.setAttribute("__tramount", AppHelper.formatMoneyWithSymbol(orderTotalAmount, session.getCurrencyHtmlEntityAt(currencyID)));
            request.setAttribute("__trdate", orderDate);
            request.setAttribute("__trstaff", staffName);
            if (xmlTransaction != null) {
                // Both Total and Amount carry orderTotalAmount. SubTotal is the stored Amount
                // column.
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("DateofOrder", orderDate + ""));
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("ANotes", orderRemarks + ""));
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("SubTotal", AppHelper.formatNumber(orderSubTotalAmount, 2)));
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("Vat", AppHelper.formatNumber(orderVatAmount, 2)));
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("Total", AppHelper.formatNumber(orderTotalAmount, 2)));
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("Amount", AppHelper.formatNumber(orderTotalAmount, 2)));
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("VatInclusive", vatIncl + ""));
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("VatRate", AppHelper.formatMoney(vatRate)));
                xmlTransaction.appendTo(xmlTransaction.findOrCreateNode("transaction"), xmlTransaction.createTextElement("AmountinWords", amountInWords));
            }

            // This block is reached only when porder_b_cust_fields had rows. The result of
            // session.isAccessAllowed(156) is passed on to writeCustomFields.
            if (receiptCustomValues != null) {
                AppHelper.html(s1, "       <div id=\"transactioninfobottom\" style=\"" + (html4mail ? "margin-top:5px; margin-bottom: 5px;display:block;clear:both;float:left;width:100%;" : "") + "\">");
                writeCustomFields(session, s1, receiptCustomValues, "porder_b", porderID, "0", session.isAccessAllowed(156), html4mail);
                AppHelper.html(s1, "</div>");
            }

            AppHelper.html(s1, "</div>");
            AppHelper.html(s1, "<div id=\"sidecontentifneeded\"></div>");
            // The footer receives the signature values from the staff lookup, or their defaults if
            // it failed.
            writeFooter(s1, session, staffName, sig, allowUserSig, contactNames, userTitle, "", "", printLayout, html4mail, css4pdf);
        } catch (SQLException ex) {
            // SQL errors are logged together with the last query text and the servlet info name.
            AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());
        } catch (Exception exc) {
            // Console output appears only in debug mode, while the message always goes to the
            // footer buffer.
            if (session.appDebugMode) {
                System.out.println("Purchase Order Printer Exception:" + exc.getMessage());
            }
            session.setFooterBuffer(exc.getMessage());
        }

        // XML is sent only when the layout is 2 and the builder exists. Otherwise the HTML in s1
        // is sent, even if it is empty.
        if (printLayout == 2 && xmlTransaction != null) {
            handlePrintRequest(request, response, db, session, "PurchaseOrder_" + porderID, "PurchaseOrder.xsl", xmlTransaction, printLayout);
        } else {
            sendPrintOutput(request, response, db, session, "PurchaseOrder_" + porderID, s1);
        }
    }

    // Replaces the five characters & < > " and ' with entities and returns null for null input.
    // For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // This name is also passed to the SQL error log in renderPage.
    @Override
    public String getServletInfo() {
        return "POrder_Printer";
    }
}
