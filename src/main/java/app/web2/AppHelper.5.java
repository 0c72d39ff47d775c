package app.web2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.DoubleCounter;
import app.session.SessionSettings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.HashMap;
import java.util.Map;
import lombok.Lombok;
import lombok.SneakyThrows;

// Helpers for stock deduction, the page and output writers, geolocation lookups,
// record-limit checks and the renewal notice.
public class AppHelper extends BaseCacheWriter {

    public static int deductStock(DbConnector db, SessionSettings settings, DoubleCounter cost, int processId,
            String stockID, String pid, double qtyToUse, String comment) throws ConnectionException {
        Map<String, String> where1 = new HashMap<>();
        if (isNotBlank(pid)) where1.put("PID", pid);
        if (isNotBlank(stockID)) where1.put("StockID", stockID);
        where1.put("LocationID", "" + settings.getLocationId());
        if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
            where1.put("AllowedUserID", settings.getUserId() + "");
        }

        String sql = "SELECT " + SqlBuilder.buildStockSelect(where1);
        ResultSetWrapper rs2 = db.query(sql + " order by `UnitsInStock` desc");
        if (rs2.next()) {
            String sid = rs2.getString("ID");
            if ((rs2.getRoundedDouble("UnitsInStock") - qtyToUse) >= 0) {
                double after = (rs2.getRoundedDouble("UnitsInStock") - qtyToUse);
                if (after < rs2.getInt("ReOderLevel")) {
                    String sb = "Units in stock:" + after + " of " + settings.getProductLabel() + "-Stock-ID:" + rs2.getInt("ID") + " " + settings.getProductLabel()
                            + ": " + rs2.getString("Product") + " in " + settings.getWareHouseLabel() + ": " + rs2.getString("WareHouse") + "  is now below re-order level:" + rs2.getInt("ReOderLevel");
                    sendNotification(settings, db, 41, sb);
                }
                db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + qtyToUse + " "
                        + " WHERE `ID` =" + sid + " ");

                cost.add(qtyToUse * rs2.getRoundedDouble("UnitCostPrice") * rs2.getRoundedDouble("ToGCRate"));

                String note = escapeSqlString(comment);
                db.executeUpdate("INSERT INTO `stock_used` set `ID`=seq_next_val('stock_used')"
                        + ",`BatchID`='" + processId + "'"
                        + ",`StockID`= '" + sid + "'"
                        + ",`Note` ='" + note + "'"
                        + ",`Qty`='" + qtyToUse + "' "
                        + ",`Currency`='" + rs2.getInt("Currency") + "'"
                        + ",`ToGCRate`=" + rs2.getRoundedDouble("ToGCRate") + ""
                        + ",`UnitCostPrice`='" + rs2.getRoundedDouble("UnitCostPrice") + "'"
                        + " ");
            } else {
                throw new ConnectionException(translate(settings, "The Specified " + settings.getProductLabel() + " Stock") + " ID: " + rs2.getInt("ID") + " " + settings.getProductLabel() + ": " + rs2.getString("Product") + " in " + settings.getWareHouseLabel()
                        + ": " + rs2.getString("WareHouse") + " " + translate(settings, "does not have up to the specified") + " " + translate(settings, "Quantity") + ":" + qtyToUse + ". "
                        + translate(settings, "It has") + ": " + rs2.getString("UnitsInStock") + " " + translate(settings, "Units"));
            }
        } else {
            throw new ConnectionException(translate(settings, "The Specified " + settings.getProductLabel() + " Stock Record Not Found. ")
                    + ((isNotBlank(pid)) ? (settings.getProductLabel() + "-ID: " + pid + "") : " ") + ((isNotBlank(stockID)) ? (" Stock-ID: " + stockID) : " ") + " in " + settings.getOfficeLocationLabel() + "-ID: " + settings.getLocationId());
        }
        return db.getLastSequenceInsertId();
    }


    @SneakyThrows
    public static void writePage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                 String pagename, StringBuilder body) {


        settings.putSetting("usermenudata", buildMenuJson(db, settings));

        String companyname2 = settings.getCompanyName();

        StringBuilder sb = new StringBuilder();
        writeDocumentStart(sb, settings);
        writeTitle(sb, settings, companyname2);
        writeMetaTags(sb, settings);
        writeFonts(sb, settings);

        writeStyleCss(sb, settings);
        writePluginCss(sb, settings);

        appendString(sb, "<script> ");
        appendScriptFile(sb, "res/js/pmtab.js", true, settings.lastError);
        appendString(sb, "</script>");


        writeUtilScripts(sb, settings);



        final String scriptname = getScriptName(request);

        appendString(sb, "\n<script type=\"text/javascript\" language=\"JavaScript\">");

        appendString(sb, "pU.ajaxtimeout=2*60*1000;");
        appendString(sb, "pU.ajaxtimeoutfileupload=5*60*1000;");
        appendString(sb, "pU.ajaxgettimeout=1*45*1000;");

        appendString(sb, "pU.bid='" + settings.deviceTimestamp + "';");
        appendString(sb, "pU.userlang='" + settings.language + "';");
        appendString(sb, "pU.isweb='" + isWeb + "';");
        appendString(sb, "pU.isLocalhost='" + localMode + "';");
        String ccid = settings.getClientId() + "." + settings.getLocationId() + "." + settings.getUserId() + "-" + settings.customerType + "_" + settings.version;


        appendString(sb, "pU.os='" + settings.deviceSuffix + "';");
        appendString(sb, "pU.bname='" + settings.deviceType + "';");
        appendString(sb, "pU.bversion=" + settings.rateValue + ";");
        appendString(sb, "pU.idleTimeOut=" + settings.getSessionTimeout() + ";");

        appendString(sb, "pU.usingAppClient=" + settings.readOnly + ";");
        appendString(sb, "pU.AppClientMobile=" + settings.offline + ";");
        appendString(sb, "pU.AppClientDesktop=" + settings.debugEnabled + ";");
        appendString(sb, "pU.NotificationAllowed=" + ((settings.getSettingInt("NotificationAllowed") == 1) && settings.isAccessAllowed(145)) + ";");
        appendString(sb, "pU.canprintexport=" + settings.isAccessAllowed(33) + ";");
        appendString(sb, "pU.canuseMDI=" + settings.isAccessAllowed(499) + ";");

        appendString(sb, "pU.intcheck={cid:" + settings.getClientId() + ",uid:" + settings.getUserId() + ",lid:" + settings.getLocationId() + ",urlcid:" + ccid.hashCode() + "};\n");


        appendString(sb, settings.buildUserPreferencesScript());

        appendString(sb, "UserPreferences['DateSimple']='" + formatUserDate(settings.timeZoneOffset, settings.getDateFormat(), nowDate(), "") + "';\n");
        appendString(sb, "pU.staticurlsuffixe='" + settings.queryVersion + "';\n");
        appendString(sb, "pU.debugmode=" + boolToString(settings.isLoaded) + ";\n");
        appendString(sb, "var dateformartpassable2=false;\n");

        appendString(sb, "var  UserPreferenceXML =null;\n");


        appendString(sb, "pU.ps = {};\n");
        appendString(sb, "pU.ps." + scriptname + "= {};\n");

        boolean needsLoadFromOffline = ((getIntParam(request, "_forofflinecache")) == 1);
        String af = (needsLoadFromOffline ? "pU.loadedfromoffline=true;\npU.updateOnlineStatus(false,false);\n" : "");

        appendString(sb, "    $(function(){\n"
                + af
                + "       pU.init();\n" +
                "    });");
        appendString(sb, "</script>");
        writeHeadEnd(sb, settings);
        writeBodyStart(sb, settings);
        writeSearchHeaderAndFooter(sb, settings);
        buildContentFrame(sb, settings, pagename, body);

        buildFooter(sb, settings);
        buildChatWidget(sb, settings);
        appendString(sb, "<div id='snapdrawercontent' onclick1='trigershowsidemenu(event)' ontouchstart='trigershowsidemenu(event)'></div>");
        appendString(sb, "<form target=\"_blank\"    action=\"printpdf.jsp\" method=\"post\" class=\"noformitevent hideonprint hidden-accessible\" id=\"pdfform\" name=\"pdfform\">");
        appendString(sb, "<input name=\"html\" class='hidden-accessible' id=\"printpdf_html\" type=\"text\" value=\"\">");
        appendString(sb, "<input name=\"title\" class='hidden-accessible' id=\"printpdf_downloadtitle\" type=\"text\" value=\"\">");
        appendString(sb, "<input name=\"option\" class='hidden-accessible' id=\"printpdf_option\" type=\"text\" value=\"1\">");
        appendString(sb, "<input type=\"submit\"  value=\"Save\" />");
        appendString(sb, "");
        appendString(sb, "</form>");
        buildLockScreen(sb, settings);
        buildPageEnd(sb, settings);


        if (isWeb && (settings.getSettingInt("TrackGeoLocation")) == 1) {
            appendString(sb, "<script> ");
            appendString(sb, "pU.geolocation_debug=false;\n");
            appendString(sb, "pU.geo_enableHighAccuracy=false;\n");
            if ((settings.getSettingInt("TrackGeoLocation")) == 1) {
                appendString(sb, "pU.geo_enableHighAccuracy=true;\n");
            }
            appendScriptFile(sb, "res/js/geolocate.js", true, settings.lastError);
            appendString(sb, "</script>");

        }


        appendString(sb, "<script> ");
        appendScriptFile(sb, "res/js/otherinlines.js", true, settings.lastError);
        appendString(sb, "</script>");


        addRenewalNotice(sb, settings);

        writeCryptoJs(sb, settings);
        writeTableFilter(sb, settings);
        writeOfflineCacheScript(sb, settings, needsLoadFromOffline);

        writeScripts(sb, settings);
        setHtmlContentType(response);
        setNoCacheHeaders(response);
        printBuilder(response.getWriter(), sb);
        sb = null;
    }

    public static void writeOutput(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                   String pagename, StringBuilder body, int outputType) {
        writeFormatted(request, response, db, settings, pagename, body, outputType, getIntParam(request, "_noUI"), true);
    }

    public static void writeOutput(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                   String pagename, StringBuilder body, int outputType, boolean cachebrowser) {
        writeFormatted(request, response, db, settings, pagename, body, outputType, getIntParam(request, "_noUI"), cachebrowser);
    }

    public static void writeOutput(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                   String pagename, StringBuilder body, int outputType, int noU) {
        writeFormatted(request, response, db, settings, pagename, body, outputType, noU, true);
    }

    @SneakyThrows
    public static void writeFormatted(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                      String pagename, StringBuilder body, int outputType, int noU, boolean cacheable) {
        boolean isPost = isPostRequest(request);
        boolean isDirectUrl = (1 == getIntParam(request, "_durl"));
        int requestType = outputType;
        if (1 == getIntParam(request, "_fromanotherModule"))
            return;
        String name;
        if (1 == getIntParam(request, "_fdownload")) {
            name = getParam(request, "_filetitle");
            if ((name == null) || equalsIgnoreCaseSafe(name, "undefined")) {
                name = "data_" + request.getRequestURI();
            }
            name = name.trim();
            name = replaceNonAlnum(name + "_" + currentDateStamp(settings.timeZoneOffset, settings.getDateFormat()), "_");
        } else name = "";


        switch (requestType) {
            case 1:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".html");
                }
                setHtmlContentType(response);
                if (settings.isReady) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);
                break;
            case 2:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".xml");
                }
                setXmlContentType(response);
                if (settings.isReady) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);
                break;
            case 3:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".json");
                }
                setJsonContentType(response);
                if (settings.isReady) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);

                break;
            case 4:
            case 5:
                if (!settings.debugMode) {
                    setHtmlContentType(response);
                    setNoCacheHeaders(response);
                    appendMessages(body, settings);
                }
                printBuilder(response.getWriter(), body);
                break;

            case 6:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".txt");
                }
                setPlainTextContentType(response);
                if (settings.isReady) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);
                break;
            case 7:
                break;
            case 8:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".csv");
                }
                setCsvContentType(response);
                if (settings.isReady) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);
                break;
            default:
                if (!settings.debugMode) {
                    if (1 == noU) {
                        setHtmlContentType(response);
                        if (settings.isReady) {
                            if (isPost || isDirectUrl) {
                                setNoCacheHeaders(response);
                            } else {
                                if (cacheable == true) {
                                    setCache15Minutes(response);
                                }
                            }
                        } else {
                            setNoCacheHeaders(response);
                        }
                        appendMessages(body, settings);
                        printBuilder(response.getWriter(), body);
                        break;
                    }
                    appendMessages(body, settings);
                    writePage(request, response, db, settings, pagename, body);
                    break;
                }

        }
        body = null;
    }

    public static void loadLocation(DbConnector db, SessionSettings settings, int locationID) {
        try {
            ResultSetWrapper uiidrsGetIp = db.query("select `id`,`lat`,`lon`,concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where `id`=" + locationID + " limit 1");
            if (uiidrsGetIp.next()) {
                settings.addressArea = (uiidrsGetIp.getInt("lat") / 10000.0) + "," + (uiidrsGetIp.getInt("lon") / 10000.0);
                settings.loginCount = uiidrsGetIp.getInt("id");
                settings.addressCity = uiidrsGetIp.getString("address");
            }
            uiidrsGetIp.refreshRows();
        } catch (Exception ex1) {
        }
    }

    public static void resolveGeoLocation(DbConnector db, SessionSettings settings, String ip) {
        resolveGeoLocation(db, settings, ip, null, null, null);
    }

    public static void resolveGeoLocation(DbConnector db, SessionSettings settings, String ip, String dlg, String jagsn, String isp) {

        try {


            if (ip.equals("0:0:0:0:0:0:0:1")) {
                ip = "127.0.0.1";
            }


            int locationid;
            int ispno;
            String ispstr = "";


            locationid = 0;
            ispno = 0;
            String address2 = jagsn + "";
            String scoors = dlg + "";
            String coorsdistthres = "5";
            String streetno = "";
            String area = "";
            String region = "";
            String country = "";

            if (isNotBlank(jagsn)) {
                String[] saets = jagsn.split(",");
                if (saets.length == 4) {
                    streetno = saets[0];
                    area = saets[1];
                    region = saets[2];
                    country = saets[3];
                }
                if (saets.length == 3) {
                    area = saets[0];
                    region = saets[1];
                    country = saets[2];

                }
                if (saets.length == 2) {
                    region = saets[0];
                    country = saets[1];
                }
            }


            String[] sa2 = ip.split("\\.");
            String ipa = ip;
            if (sa2.length > 2) {
                ipa = sa2[0] + "." + sa2[1] + "." + sa2[2] + ".0";
            }

            if (isEmptyOrNull(dlg)) {

                ResultSetWrapper uiidrsGetIp = db.query("select `lat`,`lon`,`ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                if (uiidrsGetIp.next()) {
                    ispno = uiidrsGetIp.getInt("ispno");
                    scoors = (uiidrsGetIp.getInt("lat") / 10000.0) + "," + (uiidrsGetIp.getInt("lon") / 10000.0);
                    ResultSetWrapper uiidrsGetAddr = db.query("select `id`, concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where   "
                            + "  (`lat` between " + uiidrsGetIp.getString("lat") + "-" + coorsdistthres + " and " + uiidrsGetIp.getString("lat") + "+" + coorsdistthres + " )"
                            + " and (`lon` between " + uiidrsGetIp.getString("lon") + "-" + coorsdistthres + " and " + uiidrsGetIp.getString("lon") + "+" + coorsdistthres + " )"
                            + " limit 1");
                    if (uiidrsGetAddr.next()) {
                        locationid = uiidrsGetAddr.getInt("id");
                        address2 = uiidrsGetAddr.getString("address");
                    }
                    uiidrsGetIp = db.query("select `description` from `erprev_geoloc`.`isp` where `sn`='" + ispno + "'");
                    if (uiidrsGetIp.next()) {
                        ispstr = uiidrsGetIp.getString("description");
                    }
                }
                uiidrsGetIp.refreshRows();
            } else {
                String[] saets = dlg.split(",");
                int strlat = (int) (Double.parseDouble(saets[0]) * 10000.0);
                int strlng = (int) (Double.parseDouble(saets[1]) * 10000.0);
                ResultSetWrapper uiidrsGetAddr = db.query("select `id`, concat(`streetno`,`area`,`region`,`country`) as `rawadd`,concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where   "
                        + "   (`lat` between " + strlat + "-" + coorsdistthres + " and " + strlat + "+" + coorsdistthres + " )"
                        + " and (`lon` between " + strlng + "-" + coorsdistthres + " and " + strlng + "+" + coorsdistthres + " )"
                        + " limit 1");
                if (uiidrsGetAddr.next()) {
                    locationid = uiidrsGetAddr.getInt("id");
                    String address1ncommas = address2.replace(",", "");
                    if (address1ncommas.length() > uiidrsGetAddr.getString("rawadd").length()) {
                        if (isNotBlank(streetno) && isNotBlank(area) && isNotBlank(region) && isNotBlank(country)) {
                            db.executeUpdate("update `erprev_geoloc`.`location` set `country`='" + escapeSqlString(country) + "',`region`='" + escapeSqlString(region) + "',`area`='" + escapeSqlString(area) + "',`streetno`='" + escapeSqlString(streetno) + "' where `id`=" + locationid);
                        }
                    }
                    if (uiidrsGetAddr.getString("rawadd").length() > address1ncommas.length()) { //use the one from db
                        address2 = uiidrsGetAddr.getString("address");
                    }
                } else {
                    if (isNotBlank(address2)) {
                        db.executeUpdate("insert into `erprev_geoloc`.`location` set `lat`=" + strlat + ",`lon`=" + strlng + ",`country`='" + escapeSqlString(country) + "',`region`='" + escapeSqlString(region) + "',`area`='" + escapeSqlString(area) + "',`streetno`='" + escapeSqlString(streetno) + "'");
                        locationid = db.fetchLastInsertId();
                    }
                }

                if (isNotBlank(isp)) {
                    String[] aset = isp.split(" ");
                    String cname = aset[0];
                    if (!cname.equalsIgnoreCase("undefined")) {
                        ispstr = isp.substring(cname.length());
                        int nextISPId = 0;
                        ResultSetWrapper uiidrsGetIsp = db.query("select `sn`,`description` from `erprev_geoloc`.`isp` where `code`='" + escapeSqlString(cname) + "'");
                        if (uiidrsGetIsp.next()) {
                            nextISPId = uiidrsGetIsp.getInt("sn");
                            ispstr = uiidrsGetIsp.getString("description");
                        } else {
                            db.executeUpdate("insert into `erprev_geoloc`.`isp` set `code`='" + escapeSqlString(cname) + "',`description`='" + escapeSqlString(ispstr) + "'");
                            nextISPId = db.fetchLastInsertId();
                        }

                        uiidrsGetIsp = db.query("select `lat`,`lon`,`ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                        if (uiidrsGetIsp.next()) {
                            ispno = uiidrsGetIsp.getInt("ispno");
                            if (ispno != nextISPId) {
                                db.executeUpdate("update `erprev_geoloc`.`ipby24` set `lat`=" + strlat + ",`lon`=" + strlng + ",`ispno`='" + nextISPId + "' where `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                            }
                        } else {
                            db.executeUpdate("insert into `erprev_geoloc`.`ipby24` set `ipdata`='" + escapeSqlString(ipa) + "',`lat`=" + strlat + ",`lon`=" + strlng + ",`ispno`=" + nextISPId + " , `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                        }
                    }
                } else {
                    ResultSetWrapper uiidrsGetIsp = db.query("select `ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                    if (uiidrsGetIsp.next()) {
                        ispno = uiidrsGetIsp.getInt("ispno");
                        uiidrsGetIsp = db.query("select `description` from `erprev_geoloc`.`isp` where `sn`='" + ispno + "'");
                        if (uiidrsGetIsp.next()) {
                            ispstr = uiidrsGetIsp.getString("description");
                        }

                    }
                }
            }


            if (isNotBlank(ispstr)) settings.isp = ispstr;
            if (isNotBlank(scoors)) settings.addressArea = scoors;
            if (isNotBlank(address2)) settings.addressCity = address2;
            settings.loginCount = locationid;
        } catch (Exception ex) {
            logException(ex, settings);
        }
    }

    public static void checkRecordLimit(DbConnector db, SessionSettings settings, String table, String tablename) {
        checkRecordLimit(db, settings, 200, table, tablename);
    }

    public static void checkRecordLimit2(DbConnector db, SessionSettings settings, String table, String tablename) {
        checkRecordLimit(db, settings, 100, table, tablename);
    }

    public static void checkRecordLimit(DbConnector db, SessionSettings settings, int limit, String table, String tablename) {
        try {
            if (settings.isImpersonating()) {
                String sql = "select count(*) as `data` from " + table + "";
                ResultSetWrapper rst = db.query(sql);
                rst.next();
                int n = rst.getInt("data");
                if (n >= limit) {
                    rst.refreshRows();
                    throw new ConnectionException("A maximum of " + limit + " " + tablename + " entries are allowed for your free account <br/><a class='btn btn-primary' href='OnlineLicenseDetails'>Migrate To Paid Account</a>");
                }
            }
        } catch (RuntimeException e1) {
            throw e1;
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }

    }

    public static String poweredByFooter(SessionSettings settings) {
        return "<div class='applicationadvert' style='text-align:center;clear: both;width:100%;display:block;'>Powered By: Free " + settings.appName + " (  <a href='http://" + settings.appUrl + "'>" + settings.appUrl + "</a> )</div>";
    }

    public static String sentByFooter(SessionSettings settings) {
        return "<div class='applicationadvert' style='text-align:left;font-size:10px;clear: both;width:100%;display:block;'>sent by  <a href='http://" + settings.appUrl + "'>" + settings.appUrl + "</a> </div>";
    }

    public static void addRenewalNotice(StringBuilder sb, SessionSettings settings) {
        int adaysleft;
        if (isWeb && (settings.getUserId() == 1)) {
            if (settings.isImpersonating() == false) {
                adaysleft = settings.appProperties.getInt("ExpireDays");
                if ((adaysleft == 1) || (adaysleft == 7) || (adaysleft == 14)) {
                    appendString(sb, "<div id='renewalnotice'>Your ERPRev license is due for renewal in <br/><span class='btn btn-success'>"
                            + adaysleft + "</span> day(s) "
                            + "<a onclick=\"pU.load_atag_(this); $(this).parent().remove(); return false;\" class=\"btn btn-primary\" title='License Details' href='OnlineLicenseDetails'>RENEW NOW</a>"
                            + "<a class='closer' title='dismiss' onclick=\"$(this).parent().remove(); return false;\" '><i class='fa fa-close'></i></a>"
                            + "</div>");
                    appendString(sb, "<style> #renewalnotice{display:none;position: fixed;\n" +
                            "right: 10px;\n" +
                            "bottom: 0px;\n" +
                            "width: 230px;\n" +
                            "height: 150px;\n" +
                            "background-color: #40591e;\n" +
                            "padding: 10px;\n" +
                            "font-size: 20px;\n" +
                            "text-align: center;\n" +
                            "color: white;}#renewalnotice a {display: block;\n" +
                            "margin-top: 10px;}#renewalnotice a.closer { position: absolute;\n" +
                            "top: -30px;\n" +
                            "right: -5px;\n" +
                            "border: 1px solid;\n" +
                            "border-radius: 10px;\n" +
                            "background-color: #fff;\n" +
                            "padding-left: 5px;\n" +
                            "color: #828384;\n" +
                            "padding-right: 5px;}</style><script> $('#renewalnotice').slideDown();</script>");
                }

            }
        }
    }

}
