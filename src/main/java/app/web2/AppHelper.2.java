package app.web2;

import app.database.admin.CleanupException;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CommandException;
import app.error.ConnectionException;
import app.error.ExtendedProperties;
import app.error.KeyProvider;
import app.error.StateException;
import app.scheduler.SchedulerListener;
import app.session.SessionSettings;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.math.BigDecimal;
import java.sql.SQLException;
import lombok.SneakyThrows;

// Module access checks, activity and usage logging, global session updates, script naming,
// licence checks, message output, and pager and totals helpers.
public class AppHelper extends CountryOptions {

	@SneakyThrows
	public static boolean checkModulePrivilege(HttpServletRequest request, SessionSettings settings, DbConnector db, String modules, boolean logmode, boolean throwerror) {
		if(settings.printEnabled)
			return true;
		if (!modules.contains(",")) return checkModuleAccess(request, settings, db, modules, logmode, throwerror);
		int indx=settings.lastAllowedIndex(modules.split(","));
		if(indx<=-1&&throwerror){
			if(settings.debugMode)
				throw new StateException("You dont have the privilege to use module : " + modules);
			settings.setFooterBuffer(translate(settings, "You dont have the privilege to use module")+" : " + modules);
			throw new StateException("You dont have the privilege to use module : " + modules);
		}
			if(logmode&&intSetting(request, "rpMode")>0)
				logModuleUsage(request, settings, db, toInt(modules.split(",")[indx]));
	    return true;
    }

	public static void logStudentActivity(HttpServletRequest request, SessionSettings settings, DbConnector conn, String event) {
		try {
			conn.executeUpdate("INSERT INTO `student_act_log` set "

					+ "  `DateTime`=UTC_TIMESTAMP()" + ",`FinishTime`=UTC_TIMESTAMP()" + ",`StudentID`=" + settings.getUserId()

					+ ",`IP`='" + request.getRemoteAddr() + "'" + ",`SystemName`='" + settings.deviceTimestamp + "-" + settings.deviceInfo + "'"
					+ ",`Event`='" + escapeSql(event) + "'");
		} catch (Exception ignored) {
		}
	}

	public static void logActivity(HttpServletRequest request, SessionSettings settings, DbConnector conn, String event) {
		insertActLog(request, settings, conn, event, true);
	}

	public static void insertActLog(HttpServletRequest request, SessionSettings settings, DbConnector conn, String event, boolean lastupdate) {

		String starttime = "UTC_TIMESTAMP()";
		if (lastupdate) {
			String lastupdateint = paramText(request, "LastUpdate");
			starttime = unixTimeSql(lastupdateint, "UTC_TIMESTAMP()");
		}

		event = replaceText("&#x20A6;", "N", event);

		try {
			conn.executeUpdate("INSERT INTO `act_log` set "
					+ "`LocationID`=" + settings.getLocationId()
					+ ",`DateTime`=UTC_TIMESTAMP()"
					+ ",`FinishTime`=UTC_TIMESTAMP()"
					+ ",`StartTime`=" + starttime
					+ ",`UserID`=" + settings.getUserId()
					+ ",`IP`='" + request.getRemoteAddr() + "'"
					+ ",`SystemName`='" + settings.deviceTimestamp + "-" + settings.deviceInfo + "'"
					+ ",`Event`='" + escapeSql(event) + "'"
					+ (settings.getSettingInt("TrackGeoLocation") == 1 && settings.loginCount > 0 ? " ,`GeoLocID`='" + settings.loginCount + "'" : "")
			);
		} catch (Exception ignored) {
		}

	}

	public static void logModuleUsage(HttpServletRequest request, SessionSettings settings, DbConnector conn, int moduleid) {
		if(isWeb){
			try {

				String lastupdateint = paramText(request, "LastUpdate");
				String starttime = unixTimeSql(lastupdateint, "NULL");

				conn.executeUpdate("INSERT INTO `" + settings.redirectUrl + "`.`modules_usage` set "
						+ " `Version`='" + settings.version + "'"
						+ " ,`DateTime`=UTC_TIMESTAMP()"
						+ "  ,`StartTime`=" + starttime
						+ " ,`MID`='" + moduleid + "'"
						+ " ,`ClientID`='" + settings.getClientId() + "'"
						+ " ,`UID`='" + settings.getUserId() + "'"
						+ " ,`LID`='" + settings.getLocationId() + "'"
						+ " ,`IP`='" + settings.ipAddress + "'"
						+ " ,`Device`='" + (!settings.deviceTimestamp.isEmpty() ? settings.deviceTimestamp + "-" : "") + settings.deviceInfo + "'"
						+ (settings.loginCount > 0 ? " ,`GeoLocID`='" + settings.loginCount + "'" : "") + ";"
				);
				conn.executeUpdate("update `erprev_posrev`.`clients2` set "
						+ "`LastHitDate`=UTC_TIMESTAMP()"
						+ ",`LastHitIP`='" + settings.ipAddress + "'"
						+ ", `LastHitPurpose`='Module " + moduleid + " Usage by User-ID:" + settings.getUserId() + "'"
						+ " where `ID`=" + settings.getClientId()
				);

			} catch (Exception ignored) {
			}
		}
	}

	private static String unixTimeSql(String value, String fallback) {
		if (!hasValue(value))
			return fallback;
		try {
			return "FROM_UNIXTIME(" + new BigDecimal(value.trim()).toPlainString() + ")";
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public static void upsertGlobalSession(SessionSettings settings, DbConnector conn) {
		if(isWeb){
			try {

				conn.executeUpdate("replace INTO `erprev_posrev`.`global_session` set "
						+ "  `LastUpdate`=UTC_TIMESTAMP()"
						+ " ,`CID`='" + settings.getClientId() + "'"
						+ " ,`UID`='" + settings.getUserId() + "'"
						+ " ,`IP`='" + settings.ipAddress + "'"
						+ " ,`Device`='" + (!settings.deviceTimestamp.isEmpty() ? settings.deviceTimestamp + "-" : "") + settings.deviceInfo + "'"
						+ " ,`GeoLocID`='" + settings.loginCount + "'"
						+ ";"
				);

			} catch (Exception ignored) {
			}
		}
	}

	public static void updateGlobalSession(SessionSettings settings, DbConnector conn) {
		if(isWeb){
			try {

				conn.executeUpdate("update `erprev_posrev`.`global_session` set "
						+ "  `LastUpdate`=UTC_TIMESTAMP()"
						+ " ,`IP`='" + settings.ipAddress + "'"
						+ " ,`GeoLocID`='" + settings.loginCount + "'"
						+ " where `CID`='" + settings.getClientId() + "'"
						+ " and `UID`='" + settings.getUserId() + "'"
						+ ";"
				);

			} catch (Exception ignored) {
			}
		}
	}

	public static void deleteGlobalSession(SessionSettings settings, DbConnector conn) {
		if(isWeb){
			try {

				conn.executeUpdate(" delete from `erprev_posrev`.`global_session` "
						+ " where `CID`='" + settings.getClientId() + "'"
						+ " and `UID`='" + settings.getUserId() + "'"
						+ ";"
				);

			} catch (Exception ignored) {
			}
		}
	}

	public static void setScriptName(HttpServletRequest request, HttpServletResponse response, DbConnector cn, SessionSettings settings) {
		String str = request.getRequestURL() + "";
		String query = request.getQueryString();
		if (hasValue(query)) {
			str += "?" + query;
		}
		request.setAttribute("scriptname", "_" + Math.abs(str.hashCode()) + "_");
		loadSettings(request, cn, settings);
	}

	@SneakyThrows
	public static void checkLicense(SessionSettings settings, ServletContext application) {
		settings.setActive(toBool(application.getAttribute("licensed").toString()));
		if (!SchedulerListener.isExpectedKey(new String(decodeKey(KeyProvider.getKey())))) {
			throw new CommandException("Invalid Software Component Detected");
		}
		if (!toBool(application.getAttribute("activated").toString()))
			throw new CommandException(translate(settings, "Application Not properly initialized") + ": " + application.getAttribute("ErrorMsg"));
		if (toBool(application.getAttribute("expired").toString()))
			throw new CleanupException(translate(settings, "Application License Expired") + ": " + application.getAttribute("ErrorMsg"));
	}

	public static void appendTransactionId(StringBuilder sb, SessionSettings settings, int id) {
		if (!settings.debugMode) return;
        switch (settings.retryCount) {
            case 1, 2 -> sb.append("<TransactionID>" + id + "</TransactionID>");
            case 3 -> sb.append(",\"TransactionID\":\"" + id + "\" ");
            case 8 -> sb.append("TransactionID:," + id + "\n");
        }
	}

	public static void appendReply(final StringBuilder sb, SessionSettings settings, String tags) {
		int rtrycnt = (settings.debugMode) ? settings.retryCount : 2;
        switch (rtrycnt) {
            case 3 -> {
                appendString(sb, "{ ");
                if (settings.hasScriptBuffer() || settings.hasFooterBuffer()) {
                    appendString(sb, "\"status\":\"0\"  ,\"error\":\"");
                    if (settings.hasScriptBuffer())
                        appendString(sb, escapeJson(settings.getScriptBuffer()));
                    if (settings.hasFooterBuffer())
                        appendString(sb, escapeJson(settings.getFooterBuffer()));
                    appendString(sb, "\" ");
                } else if (settings.hasHeaderBuffer()) {
                    appendString(sb, "\"status\":\"1\" ,\"msg\":\"");
                    appendString(sb, escapeJson(settings.getHeaderBuffer()));
                    appendString(sb, "\" ");
                }
                if (notEmpty(tags))
                    appendString(sb, tags);
                appendString(sb, "}");
            }
            default -> {
                appendString(sb, "<reply ");
                if (settings.hasScriptBuffer() || settings.hasFooterBuffer()) {
                    appendString(sb, "status=\"0\" msg=\"\" ");
                    appendString(sb, " error=\"");
                    if (settings.hasScriptBuffer())
                        appendString(sb, escapeXml(settings.getScriptBuffer()));
                    if (settings.hasFooterBuffer())
                        appendString(sb, escapeXml(settings.getFooterBuffer()));
                    appendString(sb, "\" ");
                } else if (settings.hasHeaderBuffer()) {
                    appendString(sb, "status=\"1\" error=\"\" msg=\"");
                    appendString(sb, escapeXml(settings.getHeaderBuffer()));
                    appendString(sb, "\" ");
                    appendString(sb, "lastupdate=\"" + unixTime() + "\" ");
                }
                appendString(sb, ">");
                if (notEmpty(tags))
                    appendString(sb, tags);
                appendString(sb, "</reply>");
            }
        }
	}

	public static void appendMessages(final StringBuilder sb, SessionSettings stgs) {
		appendErrorMessage(sb, stgs);
		appendSuccessMessage(sb, stgs);
		appendInfoMessage(sb, stgs);
	}

	public static void appendInfoMessage(final StringBuilder sb, SessionSettings stgs) {
		if (stgs.hasOutputBuffer())
			sb.insert(0, "<div class=\"alert alert-info alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>" + stgs.getOutputBuffer() + "</div>");
		stgs.clearOutputBuffer();
	}

	public static void appendWarningMessage(final StringBuilder sb, SessionSettings stgs) {
		if (stgs.hasScriptBuffer())
			appendString(sb, "<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-warning\"></i>" + stgs.getScriptBuffer() + "</div>");
	}

	public static void appendErrorMessage(final StringBuilder sb, SessionSettings stgs) {
		if (stgs.hasFooterBuffer())
			sb.insert(0, "<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-warning\"></i>" + stgs.getFooterBuffer() + "</div>");
		stgs.clearFooterBuffer();
	}

	public static void appendSuccessMessage(final StringBuilder sb, SessionSettings stgs) {
		if (stgs.hasHeaderBuffer())
			sb.insert(0, "<div class=\"alert alert-success alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-check\"></i>" + stgs.getHeaderBuffer() + "</div>");
		stgs.clearHeaderBuffer();
	}

	public static void appendAlert(StringBuilder sb, String msg) {
		sb.append("<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-check\"></i>" + msg + "</div>");
	}

	public static void outputText(HttpServletRequest request, DbConnector conn, String str) {
		boolean cmode = true;
		if (isSet((Object) request.getAttribute("outputcloseable"))) {
			cmode = isTrue((Object) request.getAttribute("outputcloseable"));
		}
		if (cmode) {
			try {
				if (conn != null)
					conn.rollbackIfInTransaction(str);
			} catch (SQLException ex) {
				System.out.println(ex.getMessage() + " \t\t@" + now());
			}
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	public static void loadAllowedModules(DbConnector conn, SessionSettings settings) {
		if (settings.appProperties.getIntValue("appkeylevel") > 0 && isBlank(settings.appProperties.getProperty("AllowedModules"))) {
			boolean ql = false;
			if (conn == null) {
				ql = true;
				conn = adminDbConnection(settings);
			}
			StringBuilder sb = new StringBuilder("0");
			try {
				ResultSetWrapper rs = conn.query("select `ID` from `modules` where `AppKeyLevel`>=" + settings.appProperties.getIntValue("appkeylevel"));
				while (rs.next()) {
					sb.append(",").append(rs.getString("ID"));
				}
				rs.refreshRows();
			} catch (Exception ignored) {
			}
			settings.appProperties.setProperty("AllowedModules", sb.toString());
			if (ql) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	public static void initProperties(SessionSettings settings) {
		settings.appProperties = new ExtendedProperties().load(propertiesSource);
	}

	@SneakyThrows
	public static void loadClientProperties(HttpServletRequest request, HttpServletResponse response, SessionSettings settings) {
		ResultSetWrapper cs;

		settings.appProperties = new ExtendedProperties().load(propertiesSource);
		settings.appProperties.setProperty("_OID", "");

		DbConnector conn = adminDbConnection(settings);
		String serverid = settings.appProperties.getProperty("serverid");
		cs = conn.query("select `ServerGID` from `erprev_posrev`.`servers` where `ServerID`='" + serverid + "' and `Status`=1 ");
		if (!cs.next()) {
			sendSystemOut(now() + " server: " + serverid + " is not active, so app usage  ignored ", settings);
			cs.refreshRows();
			conn.closeConnection();
			throw new ConnectionException(translate(settings, "The accessed server is  currently not active. Please close your browser completely, disconnect and reconnect your internet, so that your ISP can point to the current server "));
		}
		cs.refreshRows();

		String url = request.getServerName();

		int cid = 0;
		if (notEmpty(paramValue(request, "_OID")) && intParam(request, "_OID") > 0) {
			cid = intParam(request, "_OID");
		} else {
			// the host name comes from the request, so it is escaped before going into the query
			cs = conn.query("select `ClientID` from `erprev_posrev`.`accessurl` where `URL`='" + escapeSql(url) + "' and `AppID`=" + settings.customerType);
			if (cs.next())
				cid = cs.getInt("ClientID");
			cs.refreshRows();
		}

		if (cid > 0) {
			cs = conn.query("select *,(TIMESTAMP(`LicenseExpires`,'23:59:59') > UTC_TIMESTAMP() ) as `LicenseValid`,DATEDIFF(`LicenseExpires`,CURDATE())  as `ExpireDays` from `erprev_posrev`.`clients2` where `ID`=" + cid);
			if (cs.pageIndex() > 0) {
				cs.next();
				if (cs.getInt("Enabled") == 0) {
					cs.refreshRows();
					conn.closeConnection();
					throw new CleanupException(translate(settings, "Account is disabled!"));
				}
				settings.clientId = cs.getInt("ID");
				settings.appProperties.setProperty("_OID", cs.getString("ID"));
				settings.appProperties.setProperty("ClientID", cs.getString("ID"));
				settings.appProperties.setProperty("OrgName", cs.getString("CompanyName"));
				settings.appProperties.setProperty("OrgContactName", cs.getString("ContactName"));
				settings.appProperties.setProperty("OrgMobileNumber", cs.getString("MobileNumber"));
				settings.appProperties.setProperty("OrgEmail", cs.getString("Email"));
				settings.appProperties.setProperty("OrgAddress", cs.getString("Address"));
				settings.setCompanyName(cs.getString("CompanyName"));
				settings.appProperties.setProperty("IsFree", "" + cs.getInt("IsFree"));
				if (cs.getInt("IsFree") == 1) {
					settings.markImpersonating();
				}
				settings.appProperties.setProperty("AppType", cs.getString("Type"));
				settings.appProperties.setProperty("ExpireDays", cs.getString("ExpireDays"));
				settings.appProperties.setProperty("expired", cs.getInt("LicenseValid") + "");
				settings.appProperties.setProperty("DBName", cs.getString("DB_NAME"));
				settings.appProperties.setProperty("ClientResPath", cs.getString("ClientResPath"));
				settings.appProperties.setProperty("maxallowedusers", cs.getString("Users"));
				settings.appProperties.setProperty("appkeylevel", cs.getString("AppKeyLevel"));
				settings.appProperties.setProperty("Keytimestamp", cs.getString("DateRegLong"));
				settings.appProperties.setProperty("DateRegLong", cs.getString("DateRegLong"));
				settings.appProperties.setProperty("ExpID", cs.getString("ExpID"));

				cs.refreshRows();
				loadAllowedModules(conn, settings);
			}
			cs.refreshRows();
		} else {
			settings.appProperties = null;
			throw new ConnectionException(translate(settings, "URL Error! Please check the access url. " + url + " An account for the url was not found "));
		}

		if (conn != null) {
			conn.closeConnection();
			conn = null;
		}
	}

	public static QueryInfo createPager(HttpServletRequest request, SessionSettings settings) {
		return createPagerWithLimit(request, settings, 0);
	}

	public static QueryInfo createPagerWithLimit(HttpServletRequest request, SessionSettings settings, int rowlimit) {
		return createPagerFrom(intParam(request, "startRow"), intParam(request, "TotalRecords"), settings, (rowlimit > 0) ? rowlimit : intSetting(request, "maxallowedrecords"), intSetting(request, "_pagenationdisabled") == 1);
	}

	public static QueryInfo createPagerFrom(int startrow, int totalrecs, SessionSettings settings, int maxallowedrecords, boolean forceNoPaging) {
		QueryInfo pager = new QueryInfo();
		pager.noPaging = forceNoPaging;
		if (!pager.noPaging) {
			if (startrow > -1) {
				pager.startRow = startrow;
			}
			if (totalrecs > -1)
				pager.totalRecords = totalrecs;
			if (pager.totalRecords > 200000)
				pager.totalRecords = 200000;
			if (maxallowedrecords == 0) {
				if (settings.readOnly || settings.locked)
					pager.maxLimit = pager.defaultLimit;
			} else {
				pager.maxLimit = maxallowedrecords;
			}
			if (pager.rowLimit < 1)
				pager.rowLimit = pager.maxLimit;
			if (pager.rowLimit > pager.maxLimit)
				pager.rowLimit = pager.maxLimit;
			if (pager.totalRecords > pager.rowLimit) {
				if (pager.startRow > 0) {
					pager.limitClause = " limit " + pager.startRow;
				}
				if (pager.startRow > 0 && pager.rowLimit > 0)
					pager.limitClause += "," + pager.rowLimit;
				else if (pager.startRow == 0 && pager.rowLimit > 0)
					pager.limitClause = " limit " + "0" + "," + pager.rowLimit;
			} else {
				pager.limitClause = " limit " + "0" + "," + pager.rowLimit;
			}
		}
		return pager;
	}

	public static void computeTotals(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery) {
		if (pager.noPaging) return;
		if (pager.computed) return;
		if (pager.totalRecords == 0) {
			ResultSetWrapper cs;
			totalsquery = "SELECT FOUND_ROWS() as  `TotalRecords`";
			try {
				cs = conn.query(totalsquery);
				cs.next();
				pager.totalRecords = cs.getInt("TotalRecords");
				cs.refreshRows();
			} catch (Exception ignored) {
			}
		}

		pager.hasMore = (pager.totalRecords > pager.rowLimit);
		pager.computed = true;
	}

	public static String pagerTotalsHtml(SessionSettings settings, QueryInfo pager, String totallabel, String totalsreply) {
		return "<h3 class=\"redcolor view_totals\">" + totallabel + ": " + totalsreply + "" + (pager.hasMore ? " out of " + pager.totalRecords : "") + "</h3>";
	}

	public static String totalsHtml(SessionSettings settings, String lbl, String vlue) {
		return "<h3 class=\"redcolor view_totals\">" + lbl + ": " + vlue + "</h3>";
	}

	public static String pageLinks(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery, String ajaxurl) {
		computeTotals(settings, conn, pager, totalsquery);

		String result = "";

		if (pager.hasMore && (!pager.noPaging)) {
			pager.endRow = pager.startRow + pager.rowLimit;
			if (pager.endRow > pager.totalRecords) pager.endRow = pager.totalRecords;
			result = "<span>Rows <b>" + (pager.startRow + 1) + "</b> to <b>" + (pager.endRow) + "</b> of <b>" + formatNumber((double) pager.totalRecords) + "</b></span>";
			result += "<span style=\"margin-left:20px;\"> Page: </span>" + "    ";
			int pageno = 0;
			for (int i = 0; i < pager.totalRecords; i += pager.rowLimit) {
				pageno++;
				result += "<a href=\"" + ajaxurl + "&startRow=" + i + "&RowLimit=" + pager.rowLimit + "&TotalRecords=" + pager.totalRecords + "\" "
						+ " class=\"" + ((pager.startRow == i) ? "active" : "") + "\">" + pageno + "</a>";
			}
		}

		return result;
	}

	public static String pageSelect(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery, String onchange) {
		computeTotals(settings, conn, pager, totalsquery);

		String result = "";

		if (pager.hasMore && (!pager.noPaging)) {
			pager.endRow = pager.startRow + pager.rowLimit;
			if (pager.endRow > pager.totalRecords) pager.endRow = pager.totalRecords;
			result = "<span>Rows <b>" + (pager.startRow + 1) + "</b> to <b>" + (pager.endRow) + "</b> of <b>" + formatNumber((double) pager.totalRecords) + "</b></span>";
			result += "<span style=\"margin-left:20px;\"> Page: </span>" + "    ";
			result += "<select name=\"startRow\" onchange=\"" + onchange + "\">";
			int pageno = 0;
			for (int i = 0; i < pager.totalRecords; i += pager.rowLimit) {
				pageno++;
				result += "<option value=\"" + i + "\"  " + ((pager.startRow == i) ? "selected" : "") + ">" + pageno + "</option>";
			}
			result += "</select>";

			result += "<input type=\"hidden\" name=\"RowLimit\" value=\"" + pager.rowLimit + "\" />"
					+ "<input type=\"hidden\" name=\"TotalRecords\" value=\"" + pager.totalRecords + "\" />";
		} else
			result = "<span>Rows <b>" + (pager.startRow + 1) + "</b> to <b>" + (pager.totalRecords) + "</b> of <b>" + pager.totalRecords + "</b></span>";
		return result;
	}

	public static String pageSelectDefault(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery) {
		return pageNavigation(settings, conn, pager, totalsquery, null);
	}
}
