package app.web2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.IntCounter;
import app.error.RowValues;
import app.session.SessionSettings;
import jakarta.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.Map;

// Writes the offline cache script, the cached stock, customer and supplier balance rows,
// and formats quantities and amounts.
public class AppHelper extends BaseCacheWriter {

    /**
     * Writes nothing unless the session works partly offline. Otherwise it emits one script block
     * that sets up the browser-side offline store and queues the pages, picker data and assets
     * this user may reach.
     */
    public static void writeOfflineCacheScript(StringBuilder builder, SessionSettings settings, boolean shortDelay) {
        if (!settings.isPartlyWorkOffline()) {
            return;
        }
        // The cache database name is a hash of client, user, customer type and the "_3.0" suffix,
        // so changing any of these, the suffix included, makes the browser open a new, empty
        // offline database. absInt keeps the name from starting with a minus sign.
        int cacheNameHash = absInt(
            (settings.getClientId() + "_" + settings.getUserId() + "_" + settings.customerType + "_3.0")
                .hashCode()
        );
        writePolyfills(builder, settings);
        // Both schema versions are declared so that browsers holding version 1 upgrade to version
        // 2, which adds the caches store. The picker store name comes from the settings, so it
        // must match the storename given to indexdb_sync further down. The database opens after 2
        // s, home content is cached after 5 s and the offline queue runs after 7 s.
        appendString(
            builder,
            "<script> pU.partlyworkoffline=true;\n"
            + " var CACHE_NAME = '" + cacheNameHash + "';\n"
            + "pU.serverpingresponse='" + settings.csrfToken + "=" + settings.sessionKey + "';"
            + " pU.db=null;"
            + "setTimeout(function(){"
            + "pU.db = new Dexie(CACHE_NAME,dexieOptions);"
            + "pU.db.version(2)"
            + ".stores({"
            + "     offlinerequests: 'offlineid'"
            + "    ," + settings.getPickerTable() + ": 'i,m'"
            + "    ,salesitems: 'i,b,w'"
            + "   ,caches: 'reqUrl'"
            + "});"
            + "pU.db.version(1)"
            + ".stores({"
            + "     offlinerequests: 'offlineid'"
            + "    ," + settings.getPickerTable() + ": 'i,m'"
            + "    ,salesitems: 'i,b,w'"
            + "});"
            + "pU.db.open().catch(function(error) {\n"
            + "\t\tconsole_log('Uh oh : ' + error);\n"
            + "pU.db=null;"
            + "\t});" + "} ,2000);\n"
            + " setTimeout(function(){pU.offlinequeexec(); } ,7000);\n"
            + " setTimeout(function(){ pU.homecotenttocache_encypt('home','" + settings.getClientId() + "_" + settings.getUserId() + "','" + settings.referrer + "'); } ,5000);\n"
        );
        // Everything appended up to the closing setTimeout runs as one deferred callback, so each
        // fragment must remain a complete JavaScript statement.
        appendString(builder, "  setTimeout(function(){\n");
        if (settings.isAccessAllowed(16)) {
            // Each permission check adds the page to the fetch cache and to offlinepages. Pages
            // that also go into offlinepostdeferable can be submitted while offline and posted
            // later.
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptWrite.jsp'));"
                + " pU.offlinepages.push('/Sales_ReceiptWrite.jsp');" + "pU.offlinepostdeferable.push('/Sales_ReceiptWrite.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptPrinterTemplate.jsp'),'/Sales_ReceiptPrinterTemplate.jsp');\n"
                + " pU.offlinepages.push('/Sales_ReceiptPrinterTemplate.jsp');"
                + " pU.pingtocache('/Fin_ExpensesCategorygetter.jsp?rpMode=1&selected=23');\n"
                + " pU.pingtocache('/Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=23&selected=39');\n");
        }
        // The attendance pages and the scanner script are only cached for customer type 2. If
        // permissions 275 and 530 are both granted, instascan is pinged twice.
        if (settings.customerType == 2 && settings.isAccessAllowed(275)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/DailyAttendance_RegisterAuto.jsp'));"
                + " pU.offlinepages.push('/DailyAttendance_RegisterAuto.jsp');"
                + "pU.offlinepostdeferable.push('/DailyAttendance_RegisterAuto.jsp');"
                + " pU.pingtocache('/res/js/instascan.min.js');\n");
        }
        if (settings.isAccessAllowed(530)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/StaffAttendance_RegisterAuto.jsp'));"
                + " pU.offlinepages.push('/StaffAttendance_RegisterAuto.jsp');"
                + "pU.offlinepostdeferable.push('/StaffAttendance_RegisterAuto.jsp');"
                + " pU.pingtocache('/res/js/instascan.min.js');\n");
        }
        if (settings.isAccessAllowed(502)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_PettyCashRegExpense.jsp'));"
                + " pU.offlinepages.push('/Fin_PettyCashRegExpense.jsp');" + "pU.offlinepostdeferable.push('/Fin_PettyCashRegExpense.jsp');");
        }
        if (settings.isAccessAllowed(8)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_BankedCashReg.jsp'));"
                + " pU.offlinepages.push('/Fin_BankedCashReg.jsp');" + "pU.offlinepostdeferable.push('/Fin_BankedCashReg.jsp');");
        }
        if (settings.isAccessAllowed(36)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_BankWithdrawReg.jsp'));"
                + " pU.offlinepages.push('/Fin_BankWithdrawReg.jsp');" + "pU.offlinepostdeferable.push('/Fin_BankWithdrawReg.jsp');");
        }
        if (settings.isAccessAllowed(157)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/PVoucher_Write.jsp'));"
                + " pU.offlinepages.push('/PVoucher_Write.jsp');" + "pU.offlinepostdeferable.push('/PVoucher_Write.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/PVoucher_PrinterTemplate.jsp'),'/PVoucher_PrinterTemplate.jsp');\n"
                + " pU.offlinepages.push('/PVoucher_PrinterTemplate.jsp');");
        }
        if (settings.isAccessAllowed(56)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWrite.jsp'));"
                + " pU.offlinepages.push('/Fin_RequisitionWrite.jsp');" + "pU.offlinepostdeferable.push('/Fin_RequisitionWrite.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWriteBulk.jsp'));"
                + " pU.offlinepages.push('/Fin_RequisitionWriteBulk.jsp');" + "pU.offlinepostdeferable.push('/Fin_RequisitionWriteBulk.jsp');");
        }
        if (settings.isAccessAllowed(10)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_ExpensesReg.jsp'));"
                + " pU.offlinepages.push('/Fin_ExpensesReg.jsp');" + "pU.offlinepostdeferable.push('/Fin_ExpensesReg.jsp');");
        }
        // The shared invoice item picker is cached when either invoice permission is granted, but
        // only once.
        if (settings.isAccessAllowed(12) || settings.isAccessAllowed(14)) {
            if (settings.isAccessAllowed(12)) {
                appendString(builder,
                    " pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWrite.jsp'));\n"
                    + " pU.offlinepages.push('/Sales_InvoiceWrite.jsp');"
                    + (settings.getSettingInt("UseVisualInvoicing") == 1
                        ? " pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWriteVisual.jsp'));\n"
                            + " pU.offlinepages.push('/Sales_InvoiceWriteVisual.jsp');"
                        : ""
                      )
                    + " pU.fetchtocache(pU.addUItoURL('/Sales_InvoicePrinterTemplate.jsp?type=i'),'/Sales_InvoicePrinterTemplate.jsp');\n"
                    + " pU.offlinepages.push('/Sales_InvoicePrinterTemplate.jsp');"
                    + "pU.offlinepostdeferable.push('/Sales_InvoiceWrite.jsp');");
            }
            if (settings.isAccessAllowed(14)) {
                appendString(builder,
                    " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWrite.jsp'));\n"
                    + " pU.offlinepages.push('/Sales_PInvoiceWrite.jsp');"
                    + (settings.getSettingInt("UseVisualInvoicing") == 1
                        ? " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWriteVisual.jsp'));\n"
                            + " pU.offlinepages.push('/Sales_PInvoiceWriteVisual.jsp');"
                        : ""
                      )
                    + " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoicePrinterTemplate.jsp?type=p'),'/Sales_PInvoicePrinterTemplate.jsp');\n"
                    + " pU.offlinepages.push('/Sales_PInvoicePrinterTemplate.jsp');"
                    + "pU.offlinepostdeferable.push('/Sales_PInvoiceWrite.jsp');");
            }
            // The visual picker assets are added only when UseVisualInvoicing is 1, matching the
            // Visual pages queued above.
            appendString(builder, ""
                + (settings.getSettingInt("UseVisualInvoicing") == 1
                    ? " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachexml');"
                        + " pU.pingtocache('/res/css/invoicevisual.css?v=" + settings.versionString + "');\n"
                        + " pU.pingtocache('/res/xslt/InvoiceSalesItemsPopVisual.xsl');\n"
                    : ""
                  )
                + " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachehtml');"
                + " pU.indexdb_sync.push({url:pU.addUItoURL('/InvoiceSalesItemsPopJS_offline.jsp'),storename:'salesitems'});"
                + " pU.fetchtocache(pU.addUItoURL('/InvoiceSalesItemsPopJS.jsp'));\n"
                + " pU.offlinepages.push('/InvoiceSalesItemsPopJS.jsp');");
        }
        if (settings.isAccessAllowed(3)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Cust_Create.jsp'));\n"
                + " pU.offlinepages.push('/Cust_Create.jsp');"
                + " pU.offlinepostdeferable.push('/Cust_Create.jsp');");
        }
        // The customer, bank account and supplier pickers are cached for every offline user,
        // whatever the permissions.
        appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Cust_PopJS.jsp'));\n"
            + " pU.offlinepages.push('/Cust_PopJS.jsp');"
            + " pU.offlinepostpagedata.push('/Cust_PopJS.cachehtml');"
            + " pU.indexdb_sync.push({url:pU.addUItoURL('/Cust_PopJS_offline.jsp'),storename:'" + settings.getPickerTable() + "'});"
            + "pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp'));\n"
            + " pU.offlinepages.push('/Fin_BankAccPopJS.jsp');"
            + " pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp?rpMode=1&foroffline=1'),'/Fin_BankAccPopJS.cachehtml');\n"
            + " pU.offlinepostpagedata.push('/Fin_BankAccPopJS.cachehtml');"
            + "pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp'));\n"
            + " pU.offlinepages.push('/Supp_PopJS.jsp');"
            + " pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp?rpMode=1&foroffline=1'),'/Supp_PopJS.cachehtml');\n"
            + " pU.offlinepostpagedata.push('/Supp_PopJS.cachehtml');");
        if (settings.customerType == 2) {
            appendString(builder, "pU.fetchtocache(pU.addUItoURL('/Class_PopJS.jsp'));\n"
                + " pU.offlinepages.push('/Class_PopJS.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/Class_PopJS.jsp?rpMode=1&foroffline=1'),'/Class_PopJS.cachehtml');\n"
                + " pU.offlinepostpagedata.push('/Class_PopJS.cachehtml');"
                + "pU.fetchtocache(pU.addUItoURL('/Subject_PopJS.jsp'));\n"
                + " pU.offlinepages.push('/Subject_PopJS.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/Subject_PopJS.jsp?rpMode=1&foroffline=1'),'/Subject_PopJS.cachehtml');\n"
                + " pU.offlinepostpagedata.push('/Subject_PopJS.cachehtml');");
        }
        appendString(builder, " pU.pingtocache('/res/css/invoice_new.css');\n"
            + " pU.pingtocache('/res/css/print_line_pos.css');\n"
            + " pU.pingtocache('/res/css/printinvoice.css');\n"
            + " pU.pingtocache('/res/js/invoice.js?sn=1');\n"
            + " pU.pingtocache('/res/js/invoice_mobile.js?sn=3');\n");
        // syncindexdb runs last, after every indexdb_sync entry has been pushed.
        appendString(builder, " pU.syncindexdb();\n");
        // shortDelay sets how long the whole block waits: 500 ms instead of 10 s.
        appendString(builder, "  } ," + (shortDelay ? "500" : "10000") + ");");
        appendString(builder, "</script>");
    }

    /**
     * Emits one URS element per stock row changed since LastUpdate. Nothing is written when the
     * parameter is blank or not a plain number such as "1700000000" or "1700000000.5".
     */
    public static void writeStockUnits(DbConnector db, SessionSettings settings, HttpServletRequest request, StringBuilder builder) {
        try {
            String updatedAtRaw = getRequestValue(request, "LastUpdate");
            if (isBlank(updatedAtRaw)) {
                return;
            }
            // only a numeric unix timestamp may go into the query
            if (!updatedAtRaw.isEmpty() && !updatedAtRaw.matches("\\d+(\\.\\d+)?")) {
                return;
            }
            Map map = new HashMap();
            if (isNotBlank(updatedAtRaw)) {
                map.put("LastUpdate", updatedAtRaw);
            }
            map.put("LocationID", settings.getLocationId() + "");
            // The map supplies LastUpdate and LocationID to the query builder. The timestamp goes
            // into the SQL, so the digit check above must stay in front of this call.
            ResultSetWrapper rs = db.query("SELECT " + SqlBuilder.stockUnitsQuery(map));
            while (rs.next()) {
                builder.append(
                    "<URS I=\"" + rs.getString("ID") + "\" "
                    + "Q=\"" + formatNumberWithMeasure(rs.getRoundedDouble("UnitsInStock"), 2, rs.getString("Measure")) + "\" "
                    + "/>"
                );
            }
            rs.refreshRows();
        } catch (Exception e) {
            // Any failure is only logged. Rows appended before the failure stay in the builder.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Same as writeStockUnits, but each US element also carries the selling price in currency 0
     * (PG/CG) and in the item's own currency (P/C).
     */
    public static void writePricedStockUnits(DbConnector db, SessionSettings settings, HttpServletRequest request, StringBuilder builder) {
        try {
            String updatedAtRaw = getRequestValue(request, "LastUpdate");
            if (isBlank(updatedAtRaw)) {
                return;
            }
            // only a numeric unix timestamp may go into the query
            if (!updatedAtRaw.isEmpty() && !updatedAtRaw.matches("\\d+(\\.\\d+)?")) {
                return;
            }
            Map map = new HashMap();
            if (isNotBlank(updatedAtRaw)) {
                map.put("LastUpdate", updatedAtRaw);
            }
            map.put("LocationID", settings.getLocationId() + "");
            // When users are attached to warehouses, the query is limited to the current user.
            if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
                map.put("AllowedUserID", settings.getUserId() + "");
            }
            ResultSetWrapper rs = db.query(
                "SELECT `SellingPrice`*`ToGCRate` as `SellingPriceGlobal` , " + SqlBuilder.pricedStockQuery(map)
            );
            while (rs.next()) {
                builder.append(
                    "<US I=\"" + rs.getString("ID") + "\" "
                    + "Q=\"" + formatNumberWithMeasure(rs.getRoundedDouble("UnitsInStock"), 2, rs.getString("Measure")) + "\" "
                    + "PG=\"" + formatAmount(rs.getRoundedDouble("SellingPriceGlobal")) + "\" "
                    + "CG=\"" + settings.getCurrencyHtmlEntityAt(0) + "\" "
                    + "P=\"" + formatAmount(rs.getRoundedDouble("SellingPrice")) + "\" "
                    + "C=\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                    + "/>"
                );
            }
            rs.refreshRows();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public static void writeCustomerBalances(DbConnector db, SessionSettings settings, HttpServletRequest request, StringBuilder builder) {
        try {
            String updatedAtRaw = getRequestValue(request, "LastUpdate");
            if (isBlank(updatedAtRaw)) {
                return;
            }
            // only a numeric unix timestamp may go into the query
            if (!updatedAtRaw.isEmpty() && !updatedAtRaw.matches("\\d+(\\.\\d+)?")) {
                return;
            }
            // The default rate 1 and value 0 make the point value 0 unless the point system is on.
            int pointRate = 1;
            int pointValue = 0;
            if (settings.getSettingInt("PointAccuSystem") == 1) {
                // PointToDiscountRate is read as "points=value". For example, "100=5" with
                // PointBal 250 gives (250/100)*5 = 12.5. A setting without "=" throws, and the
                // catch below returns with no rows written.
                String pointDiscountRate = settings.getSettingString("PointToDiscountRate");
                String[] pr = pointDiscountRate.split("=");
                pointRate = parseIntStripped(pr[0]);
                pointValue = parseIntStripped(pr[1]);
            }
            // The PointValue column is only selected for customer type 1, and PB is only read for
            // the same type, so the two conditions must change together.
            ResultSetWrapper rs = db.query(
                "SELECT `ID`" + (
                    settings.customerType == 1
                        ? ",(`PointBal`/" + pointRate + ")*" + pointValue + " as `PointValue`"
                        : ""
                ) + ",`LastTransDate`,`CurrentBal`,`CreditLimit` FROM `" + settings.getPickerTable()
                + "` where  `LastUpdate`>=" + (updatedAtRaw.isEmpty() ? "CURRENT_TIMESTAMP" : "FROM_UNIXTIME(" + updatedAtRaw + ")")
            );
            while (rs.next()) {
                builder.append(
                    "<UC I=\"" + rs.getString("ID") + "\" "
                    + "LD=\"" + rs.getString("LastTransDate") + "\" "
                    + "CB=\"" + settings.getCurrencyHtmlEntityAt(0) + " " + formatNumber(rs.getRoundedDouble("CurrentBal"), 2) + "\" "
                    + "CL=\"" + settings.getCurrencyHtmlEntityAt(0) + " " + formatNumber(rs.getRoundedDouble("CreditLimit"), 2) + "\" "
                    + "IDC=\"" + (rs.getRoundedDouble("CurrentBal") < 0.00 ? "red" : "green") + "\" "
                    + (
                        settings.customerType == 1
                            ? "PB=\"" + rs.getRoundedDouble("PointValue") + "\" "
                            : ""
                    )
                    + "/>"
                );
            }
            rs.refreshRows();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Same incremental feed for suppliers, read from SCurrentBal. No point value is included.
     */
    public static void writeSupplierBalances(DbConnector db, SessionSettings settings, HttpServletRequest request, StringBuilder builder) {
        try {
            String updatedAtRaw = getRequestValue(request, "LastUpdate");
            if (isBlank(updatedAtRaw)) {
                return;
            }
            // only a numeric unix timestamp may go into the query
            if (!updatedAtRaw.isEmpty() && !updatedAtRaw.matches("\\d+(\\.\\d+)?")) {
                return;
            }
            ResultSetWrapper rs = db.query(
                "SELECT `ID`,`LastTransDate`,`SCurrentBal`,`CreditLimit` FROM `suppliers`"
                + " where  `LastUpdate`>=" + (updatedAtRaw.isEmpty() ? "CURRENT_TIMESTAMP" : "FROM_UNIXTIME(" + updatedAtRaw + ")")
            );
            while (rs.next()) {
                builder.append(
                    "<USU I=\"" + rs.getString("ID") + "\" "
                    + "LD=\"" + rs.getString("LastTransDate") + "\" "
                    + "CB=\"" + settings.getCurrencyHtmlEntityAt(0) + " " + formatNumber(rs.getRoundedDouble("SCurrentBal"), 2) + "\" "
                    + "CL=\"" + settings.getCurrencyHtmlEntityAt(0) + " " + formatNumber(rs.getRoundedDouble("CreditLimit"), 2) + "\" "
                    + "IDC=\"" + (rs.getRoundedDouble("SCurrentBal") < 0.00 ? "red" : "green") + "\" "
                    + "/>"
                );
            }
            rs.refreshRows();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Splits a quantity into the largest unit and a remainder in the base measure. Factors are
     * cumulative. With "12_dozen,10_box", qty 250 and measure "pcs", the steps are 12 (20 dozen,
     * 10 left) and 120 (2 box, 10 left), so the result is 2 box followed by 10 pcs.
     */
    public static String formatQuantityWithUnits(double qty, String measure, String conversionFactor) {
        if (!conversionFactor.isEmpty()) {
            double remaining = qty;
            String curmeasure = measure;
            int value = 0;
            int factor = 1;
            String[] rates = conversionFactor.split(",");
            for (String rate : rates) {
                String[] rateparts = rate.split("_");
                factor *= parseIntStripped(rateparts[0]);
                // A zero factor stops the loop, because every later product would also be 0 and
                // the modulo would be undefined.
                if (factor == 0) {
                    break;
                }
                curmeasure = rateparts[1];
                // The cast applies to qty before the division, so the fractional part of qty is
                // dropped from the unit count.
                value = (int) qty / factor;
                remaining = qty % factor;
            }
            return (formatAmountSuffix(value, curmeasure) + ' ' + formatAmountSuffix(remaining, measure));
        } else {
            return (formatAmountSuffix(qty, measure));
        }
    }

    /**
     * Expresses qty in the largest cumulative unit that divides it exactly. With
     * "12_dozen,10_box", 240 gives 2 box, 36 gives 3 dozen and 7 stays in the base measure. When
     * given, getstocklevel receives the chosen factor and unit name. Its value is left untouched
     * if no unit divides qty.
     */
    public static String formatQuantityRecorded(double qty, String measure, String conversionFactor, IntCounter getstocklevel) {
        if (!conversionFactor.isEmpty()) {
            double retQty = qty;
            String curmeasure = measure;
            if (getstocklevel != null) {
                getstocklevel.setName(curmeasure);
            }
            int factor = 1;
            String[] rates = conversionFactor.split(",");
            for (String rate : rates) {
                String[] rateparts = rate.split("_");
                factor *= parseIntStripped(rateparts[0]);
                if (factor == 0) {
                    break;
                }
                if ((qty % factor) == 0) {
                    curmeasure = rateparts[1];
                    retQty = (qty / factor);
                    if (getstocklevel != null) {
                        getstocklevel.setValue(factor);
                        getstocklevel.setName(curmeasure);
                    }
                }
            }
            return (formatAmountSuffix(retQty, curmeasure));
        } else {
            return (formatAmountSuffix(qty, measure));
        }
    }

    /**
     * Like formatQuantityRecorded, but it returns only the number. The unit comes back through
     * getstocklevel as a one-option select, or as the plain measure with index 1 when no unit
     * divides qty.
     */
    public static String formatQuantityOption(double qty, String measure, String conversionFactor, RowValues getstocklevel) {
        if (getstocklevel != null) {
            getstocklevel.index = 1;
            getstocklevel.first = measure;
        }
        if (!conversionFactor.isEmpty()) {
            double retQty = qty;
            int factor = 1;
            String[] rates = conversionFactor.split(",");
            for (String rate : rates) {
                String[] rateparts = rate.split("_");
                factor *= parseIntStripped(rateparts[0]);
                if (factor == 0) {
                    // Once factor reaches 0 it stays 0, so every later entry is skipped as well.
                    continue;
                }
                if ((qty % factor) == 0) {
                    if (getstocklevel != null) {
                        getstocklevel.index = factor;
                        getstocklevel.first = "<select style='max-width: 50px;'><option value='" + factor + "'>" + rateparts[1] + "</option></select>";
                    }
                    retQty = (qty / factor);
                }
            }
            return (formatNumber(retQty, 2));
        } else {
            return (formatNumber(qty, 2));
        }
    }

    /**
     * Returns "" for null and for any object that is not a String, because the cast throws and the
     * exception is swallowed.
     */
    public static String toSafeString(Object obj) {
        if (obj == null) {
            return "";
        }
        try {
            return (String) obj + "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Translates the label, joining its parts with line breaks.
     */
    public static String joinWithBreaks(SessionSettings settings, String str) {
        return (translateLabel(settings, str, "<br/>"));
    }

    /**
     * Translates the label, joining its parts with spaces.
     */
    public static String joinWithSpaces(SessionSettings settings, String str) {
        return (translateLabel(settings, str, " "));
    }

}
