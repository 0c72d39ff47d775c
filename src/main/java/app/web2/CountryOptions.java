package app.web2;

import app.db.DbConnector;
import app.session.SessionSettings;
import org.json.JSONArray;
import org.json.JSONObject;

// Builds the HTML page chrome: header, sidebar, content frame, footer, chat widget,
// lock screen and combo field helpers.
public class CountryOptions extends WebUtils {

	public static void buildHeader(StringBuilder output, SessionSettings settings) {

		appendHtml(
				output,

				"<header class=\"main-header\">"

						+ "    <a  class=\"logo\">" + "<span class=\"logo-mini\"><img id=\"companylogo1\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID="
						+ settings.getLogoPath() + "\" alt=\"" + htmlText(settings.getCompanyName()) + "\"> " + "</span>"

						+ "<span class=\"logo-lg\"><img id=\"companylogo2\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID="
						+ settings.getLogoPath() + "\" alt=\"" + htmlText(settings.getCompanyName()) + "\"> " + "</span>"

						+ "    </a>"

						+ "    <nav class=\"navbar navbar--top\" role=\"navigation\">"

						+ "<a  class=\"sidebar-toggle\" data-toggle=\"offcanvas\" role=\"button\">" + "<span class=\"sr-only\">"
						+ translate(settings, "Toggle navigation") + "</span>"

						+ "</a>"

						+ "    <a  class=\"logo2\">"
						+ "<span class=\"logo-mini\"><img id=\"companylogo3\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID=" + settings.getLogoPath()
						+ "\" alt=\"" + htmlText(settings.getCompanyName()) + "\"> </span>" + "    </a>"

						+ "<div class=\"navbar-custom-menu\">" + "<ul class=\"nav navbar-nav\">" + "<li class=\"dropdown \">" + "<a  class=\"\" target=\"blank\" href=\""
						+ (WebBase.isWeb ? "OnlineSupport" : (
								"https://" + settings.appUrl + "/contact?subject=" + settings.appName + " SUPPORT&org=" + htmlText(settings.getCompanyName())
										+ " (" + htmlText(settings.getFullName()) + ")&email=" + htmlText(settings.getEmail()) + "&mobile=" + htmlText(settings.getMobileNumber())
						)) + "\" title=\"" + translate(settings, "Online Support") + "\">"
						+ "<img src=\"res/img/support-black-small.png\" class=\"img-circle\" alt=\"\">" + "</a>" + "</li>"

						+ (settings.isAccessAllowed(33) ?
								"<li class=\"dropdown other-menu\"><a  class=\"\" onclick=\"pU.printSDI()\""
										+ " title=\"" + translate(settings, "Print") + "\">"
										+ "<i class=\"fa fa-print\"></i>"
										+ "</a></li>" : "")
						+ "<li class=\"dropdown other-menu\">"
						+ "<a  class=\"\" onclick=\"pU.reloadSinglePage()\" title=\""
						+ translate(settings, "Reload")
						+ "\">"
						+ "<i class=\"fa fa-refresh\"></i>"
						+ "</a>"
						+ "</li>"

						+ (settings.isAccessAllowed(33) ? "          <li class=\"dropdown other-menu\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\" title=\""
								+ translate(settings, "Save-As") + "\">"
								+ "<i class=\"fa fa-download\"></i>" + "</a>"
								+ "<ul class=\"dropdown-menu\">"
								+ "<li class=\"header\">" + translate(settings, "Save-As") + "</li>"
								+ "<li><a  onclick=\"pU.doSaveAs(4)\">" + translate(settings, "Plain Text") + "</a></li>"
								+ "<li><a  onclick=\"pU.doSaveAs(5)\">JSON</a></li>"
								+ "<li><a  onclick=\"pU.doSaveAs(3)\">" + translate(settings, "CSV (MS-Excel)") + " </a></li>"
								+ "<li><a onclick=\"pU.doSaveAs(2)\">HTML (MS-WORD)</a></li>"
								+ "<li><a  onclick=\"pU.doSaveAs(0)\">" + translate(settings, "PDF") + "</a></li>"
								+ "</ul>"
								+ "          </li>" : "")
						+ ""

						);
		if (settings.getSettingInt("NotificationAllowed") == 1 && settings.isAccessAllowed(145)) { // Notification
			appendHtml(
					output,

					"          <li class=\"dropdown notifications-menu\" style=\"display:none\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\"><i class=\"fa fa-bell-o\"></i><span class=\"label label-warning\"></span></a><ul class=\"dropdown-menu\"><li><ul class=\"menu\"></ul></li></ul>"
							+ "          </li>"

			);
		}

		appendHtml(
				output,
				"          <li class=\"dropdown user user-menu\">"

						+ "<a  class=\"dropdown-toggle\" data-toggle=\"dropdown\">" + "<img src=\"" + htmlText(settings.getPhotoUrl()) + "\" class=\"user-image\" alt=\"\">"
						+ "<span class=\"hidden-xs\">" + htmlText(settings.getTitleAndFirstName()) + "</span>" + "</a>"

						+ "<ul class=\"dropdown-menu\">" + "<!-- The user image in the menu -->" + "<li class=\"user-header\">" + "<img src=\""
						+ htmlText(settings.getPhotoUrl()) + "\" class=\"img-circle\" alt=\"\">" + "<p>"
						+ "                  " + htmlText(settings.getTitleFullName())
						+ "<small>" + settings.getUserLabel() + "-ID: " + htmlText(settings.getUserId()) + " -- " + htmlText(settings.getDesignation()) + "</small>"
						+ "<small>" + htmlText(settings.getDeptName()) + " " + settings.getDepartmentLabel() + "</small>" + "</p>" + "</li>" + "<!-- Menu Footer-->"
						+ "<li class=\"user-footer\">" + "<div class=\"pull-left\">"
						+ "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Details.jsp\" class=\"btn btn-default btn-flat\" title=\""
						+ translate(settings, "View Profile") + "\"><i class='fa fa-user'></i></a>"
						+ "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Cpass.jsp\" class=\"btn btn-default btn-flat\" title=\""
						+ translate(settings, "Change Password") + "\"><i class='fa fa-key'></i></a>"
						+ "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_2faConfig.jsp\" class=\"btn btn-default btn-flat\" title=\""
						+ translate(settings, "Change Second Factor Authentication") + "\"><i class='glyphicon glyphicon-wrench'></i></a>"
						+ "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Settings_Edit.jsp\" class=\"btn btn-default btn-flat\" title=\""
						+ translate(settings, "Edit User Settings") + "\"><i class='fa fa-sliders'></i></a>"
						+ "</div>"

						+ "<div class=\"pull-right\">"
						+ "<a onclick=\"dologout();\" class=\"btn btn-default btn-flat\"><i class='glyphicon glyphicon-log-out'></i> "
						+ translate(settings, "Sign out") + "</a>" + "</div>" + "</li>" + "</ul>" + "          </li>" + "</ul>" + "</div>" + "    </nav>"

						+ "</header>"

		);

	}

	public static void buildSidebar(StringBuilder output, SessionSettings settings) {

		appendHtml(
				output,
				"<aside class=\"main-sidebar\">"
						+ "    <section class=\"sidebar\">");
		if (settings.isAccessAllowed(523) && settings.getSettingInt("LocationRoamingAllowed") == 1) {
			buildLocationSelector(output, settings, settings.getLocationId() + "", "-1", "pU.canunload=true;top.location='home.jsp?_rlid='+this.value; ", "");
		}
		appendHtml(
				output,
				"<form onsubmit=\"return false;\" method=\"post\" class=\"sidebar-form\" autocomplete=\"off\">"
						+ "          <input type=\"text\" name=\"q\" autocomplete=\"off\" id=\"menusercherQ\" onkeypress=\"setTimeout(pU.searchmenu,10);\" onblur=\"setTimeout(pU.clearsearchmenu,2000);\" class=\"form-control\" placeholder=\""
						+ translate(settings, "Search Menu") + "...\">" + "</form>"
						+ "<ul class=\"sidebar-menu sidebar-menu-search \" style=\"display:none;\"></ul>"
						+ "<ul class=\"sidebar-menu sidebar-menu-main\">"

						+ "");

		appendHtml(
				output,

				"<li  class=\"menuitem reachable\" id=\"networkstatus\"><span class='onlinestatus'>" + translate(settings, "Online ") + "</span></li>");

		if (settings.customerType == 2) {

			appendHtml(
					output,

					"<li  class=\"menuitem ctermsession\" > <span>" + settings.getCurrentTermName() + " " + settings.getTermLabel() + " "
							+ settings.getCurrentSessionName() + "</span></li>"

			);
		}
		appendHtml(
				output,

				"<li  class=\"menuitem\"><a     onclick=\"pU.loadUrlSinglePage('Dashboard','home.jsp')\"><i class=\" fa fa-dashboard \"></i> <span>"
						+ translate(settings, "Home/Dashboard") + "</span></a></li>"

		);

		appendHtml(
				output,

				"<li  class=\"menuitem\"><a     onclick=\"pU.showmenuondashbaord()\"><i class=\"  fa fa-table\"></i> <span>"
						+ translate(settings, "All Menu On Dashboard") + "</span></a></li>"

		);

		Object objObj = settings.getSetting("usermenudata");

		if (objObj != null) {

			JSONObject usermenudata = (JSONObject) objObj;

			usermenudata.keys().forEachRemaining((String group) -> {

				appendHtml(output,

						"<li class=\"treeview level1 " + settings.stripHtmlTags(group) + "\">"
								+ "          <a ><i ></i> <span>" + translate(settings, settings.stripSpansDouble(group)) + "</span>"
								+ "<span class=\"pull-right-container\">"
								+ "<i class=\"fa fa-angle-left pull-right\"></i>" + "</span>"
								+ "          </a>"
								+ "          <ul class=\"treeview-menu\">"

				);

				JSONObject usermenudata2level = usermenudata.getJSONObject(group);

				usermenudata2level.keys().forEachRemaining((String subgroup) -> {

					if (!subgroup.equals("-") && !subgroup.equals("")) {

						appendHtml(output,

								"<li class=\"treeview level2 " + settings.stripHtmlTags(subgroup) + "\">"
										+ "          <a ><i ></i> <span>" + translate(settings, settings.stripSpansDouble(subgroup)) + "</span>"
										+ "<span class=\"pull-right-container\">"
										+ "<i class=\"fa fa-angle-left pull-right\"></i>" + "</span>"
										+ "          </a>"
										+ "          <ul class=\"treeview-menu\">"

						);

					}

					JSONArray menusets = usermenudata2level.optJSONArray(subgroup);

					menusets.forEach((menuset) -> {
						JSONObject data = (JSONObject) menuset;

						appendHtml(output,

								"<li groupicon=\"" + data.get("GroupIcon") + "\" menuicon=\"" + data.get("MenuIcon") + "\" class=\"menuitem\">"
										+ "<a  class=\" SM" + data.get("ID") + "\"  icon=\"" + data.get("Icon")
										+ "\" target=\"" + data.get("Target") + "\"  AllowMultiple=\"" + data.get("AllowMultiple") + "\" href=\""
										+ data.get("URL") + "\" title=\"" + translate(settings, settings.stripSpansTwice(data.get("Title"))) + "\">"
										+ "<i class=\" "
										+ data.get("Icon") + "\"></i> <span>" + translate(settings, settings.stripSpansTwice(data.get("Label")))
										+ "</span></a></li>"

						);
					});

					if (!subgroup.equals("-") && !subgroup.equals("")) {
						appendHtml(output,

								"          </ul></li>"

						);

					}

				});

				appendHtml(output,
						"          </ul></li>"

				);

			});

			settings.removeSetting("usermenudata");
		}

		if (settings.isPartlyWorkOffline()) {

			appendHtml(output,

					"<li class=\"treeview level1 OfflineSync\">"
							+ "          <a ><i class=\"fa fa-sort-amount-asc\"></i> <span>" + translate(settings, "Offline Sync") + "</span>"
							+ "<span class=\"pull-right-container\">"
							+ "<i class=\"fa fa-angle-left pull-right\"></i>" + "</span>"
							+ "          </a>"
							+ "          <ul class=\"treeview-menu\">"

							+ "<li  class=\"menuitem \" ><a onclick=\"pU.showrequestqueue()\"><i class=\" fa fa-sort-amount-asc    \"></i> <span>"
							+ translate(settings, "View Pending Sync Queue") + "</span></a></li>"

							+ "<li  class=\"menuitem \" ><a onclick=\"pU.toggleForceOffline()\"><i class=\"glyphicon glyphicon-random   \"></i> <span id='span_gooffline'>"
							+ translate(settings, "Go/Stay Offline") + "</span></a></li>"

							+ "<li  class=\"menuitem \" ><a href=\"checkofflineok.jsp\"><i class=\"fa fa-link \"></i> "
							+ translate(settings, "Check offline functionality") + "</a></li>"

							+ "<li  class=\"menuitem \" ><a onclick=\"pU.resetofflinecachedata()\"><i class=\"fa fa-link \"></i> "
							+ translate(settings, "Reset offline Cache/Data") + "</a></li>"

							+ "          </ul>"
							+ "</li>"

			);

		}

		appendHtml(output, "</ul>"
				+ "    </section>"
				+ "</aside>");

	}

	public static void buildContentFrame(StringBuilder output, SessionSettings settings, String title, StringBuilder content) {

		appendHtml(
				output,

				"<div class=\"content-wrapper sdimode\" id=\"content-wrapper\" >"

						+ "    <section class=\"content-header box-header with-border\" id=\"main_content_header\"><h1 class=\"content-title\">" + title
						+ "</h1>" + "    </section>"
						+ "    <section class=\"content\" id=\"main_content\">" + content + "    </section>"
						+ "</div>"

						+ "");

	}

	public static void buildFooter(StringBuilder output, SessionSettings settings) {

		appendHtml(output, "<footer class=\"main-footer\">" + "    <strong class=\"footer-coyname pull-left\" >" + htmlText(settings.getCompanyName())
				+ (settings.getMultiOfficeLocation() == 1 ? " / " + htmlText(settings.getOfficeLocation()) : "") + "</strong>"

				+ "<div  class=\"opened_windows-cont pull-left hidden-xs\">"
				+ "<div class='iconscrollleft' onclick=\"pU.scrollOWtoolbar(false)\"><i class=\" fa fa-angle-left\"></i></div>"
				+ "<div id=\"opened_windows\"></div>"
				+ "<div class='iconscrollright' onclick=\"pU.scrollOWtoolbar(true)\"><i class=\" fa fa-angle-right\"></i></div>" + "</div>"

				+ "    <div class=\"footer-right pull-right \">"
				+ ""

		);

		if (settings.canChat()) {
			buildChatWidget(output, settings);
		}

		appendHtml(output, "<div class=\"hidden-xs\" style=\"display:inline\"><span class=\"clockdate\">Mon 08,Oct 2018</span>"
				+ " <span class=\"clocktime\">07:58 pm</span></div>" + "    </div>" + "</footer>");
	}

	public static void buildChatWidget(StringBuilder output, SessionSettings settings) {
		appendHtml(
				output,

				"<div class=\"chatcontainer\"  onmouseleave=\"$(this).fadeOut()\">\n"

						+ " <div class=\"direct-chat-container\">\n"

						+ "</div>\n"
						+ "<div class=\"direct-chat-contacts\">\n"
						+ "                <ul class=\"contacts-list\" id=\"chat-contacts-list\">\n"
						+ "                </ul>\n"
						+ "</div>\n"
						+ ""

		);

		if (settings.readOnly) {
			appendHtml(output, "<audio id=\"audioalert2\"><source src=\"res/audio/alert0.mp3\" type=\"audio/mpeg\"></audio> ");
		} else {
			appendHtml(output, "<audio id=\"audioalert2\"><source src=\"res/audio/alert0.ogg\" type=\"audio/ogg\"></audio> ");
		}

		appendHtml(output, "</div>");

		appendHtml(output,

				"<link rel=\"stylesheet\" href=\"res/css/chat.css" + settings.queryVersion + "&_j=" + (settings.isLoaded ? nowEpochSeconds() : "") + "\" />"
						+ "<script async  src=\"res/js/chat.js" + settings.queryVersion + "&_j=" + (settings.isLoaded ? nowEpochSeconds() : "")
						+ "\"></script>"

						+ "<div class=\"chaticon\" onclick=\"$('.chatcontainer').fadeToggle()\"><span ><i class=\" fa fa-comments\"></i></span>"
						+ "</div>"

		);

	}

	public static void buildNotificationSound(StringBuilder output, SessionSettings settings) {
		// Audio

		appendHtml(
				output,

				"</div>\n "

		);

		if (settings.readOnly) {
			appendHtml(output, "<audio id=\"audioalert\"><source src=\"res/audio/alert" + settings.getSettingInt("NotificationTone") + ".mp3\" type=\"audio/mpeg\">"
					+ "</audio> ");
		} else {
			appendHtml(output, "<audio id=\"audioalert\"><source src=\"res/audio/alert" + settings.getSettingInt("NotificationTone") + ".ogg\" type=\"audio/ogg\">"
					+ "</audio> ");
		}

	}

	public static void buildPageEnd(StringBuilder output, SessionSettings settings) {
		appendHtml(output, "\n</body>\n</html>"

				+ "");
	}

	public static void buildLockScreen(StringBuilder output, SessionSettings settings) {

		String fieldID = "ID";
		String fieldPass = "Password";
		String lID = "";
		try {
			fieldID = "_I" + randomHash(5) + "_";
			fieldPass = "_P" + randomHash(5) + "_";

			lID = base64EncodeUtf8(fieldID + ";" + fieldPass);

		} catch (Exception e) {
			// Fall back to the plain field names
			fieldID = "ID";
			fieldPass = "Password";
		}

		appendHtml(output, "<div class=\"lockscreen hide\" >"
				+ "<div class=\" lockscreen-wrapper\">"

				+ "<div class=\"lockscreen-logo\">"
				+ "    <a ><b>" + settings.appProperties.getProperty("OrgName") + "</b></a>" + "</div>" + "<div id=\"lockscreen-response\"></div>"
				+ "<div class=\"lockscreen-name\">" + htmlText(settings.getTitleFullName()) + "</div>" + "<div class=\"lockscreen-item\">" + "    <div class=\"lockscreen-image\">"
				+ "<img alt=\"User Image\" src=\"" + htmlText(settings.getPhotoUrl()) + "\">" + "    </div>"

				+ "    <form class=\"lockscreen-credentials\" "
				+ "onsubmit=\"$$('lockscreen-pass').value=CryptoJS.SHA1($$$('lockscreen-pass'));pU.ajaxAform(this); $$('lockscreen-pass').value='';return false;\""
				+ " target=\"#lockscreen-response\""

				+ " action=\"loginexec.jsp\""

				+ " method=\"post\">"

				+ ""

				+ "          <input  name=\"formdata\" type=\"hidden\"  value=\"" + lID + "\"/>"

				+ "<input id=\"bid\"  name=\"bid\" type=\"hidden\"  value=\"" + settings.deviceTimestamp + "\"/>"
				+ "<input id=\"smallscreen\" name=\"smallscreen\" type=\"hidden\"  value=\"" + (settings.locked ? 1 : 0) + "\"/>"
				+ (settings.isLoaded ? "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />" : "")
				+ (isWeb ? "    <input name=\"_OID\" type=\"hidden\"   value=\"" + settings.appProperties.getProperty("_OID") + "\"/>" : "") + ""
				+ "          <input name=\"Cpage\" type=\"hidden\" value=\"-1\"/>"

				+ "<input  name=\"" + fieldID + "\" type=\"hidden\" value=\"" + htmlText(settings.getUserId()) + "\" />"
				+ "<input  name=\"relogin_geoid\" id=\"relogin_geoid\" type=\"hidden\" value=\"" + settings.loginCount + "\" />"

				+ "<div class=\"input-group\">"

				+ "<input id=\"lockscreen-pass\" name=\"" + fieldPass
				+ "\" type=\"password\" placeholder=\"enter your password\" class=\"form-control\" required " + formDisableAttrs() + ">"
				+ "<div class=\"input-group-btn\">"
				+ "          <button class=\"btn\" type=\"submit\" ><i class=\"fa fa-arrow-right text-muted\"></i></button>" + "</div>" + "</div>"

				+ "    </form>"

				+ "</div>" + "<div class=\"help-block text-center\">" + "    " + translate(settings, "Enter your password to continue with your session")
				+ "</div>" + "<div class=\"text-center\">" + "    <a href=\"logout.jsp\">" + translate(settings, "Or sign in as a different user") + "</a>"
				+ "</div>" + "<div class=\"lockscreen-footer text-center\">" + "       <b>" + settings.appName + "</b> " + settings.version + "."
				+ settings.build + "</div>" + "</div></div>");

	}

	// Shortcuts for combo fields
	public static void fundComboField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname) {
		comboFieldOfText(output, settings, cnh, fname, translate(settings, "Fund"), "", "", true);
	}

	public static void emptyTypableComboField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname, String fieldLabel) {
		comboFieldOfText(output, settings, cnh, fname, fieldLabel, "", "", true);
	}

	public static void emptyComboField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname, String fieldLabel, boolean typable) {
		comboFieldOfText(output, settings, cnh, fname, fieldLabel, "", "", typable);
	}

	public static void typableComboField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname, String fieldLabel, String value, String disabled) {
		comboFieldOfText(output, settings, cnh, fname, fieldLabel, value, disabled, true);
	}

	// Value and disabled flag arrive as text and are converted to numbers
	public static void comboFieldOfText(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname, String fieldLabel, String value, String disabled,
			boolean typable) {
		int valueInt = toInt(value);
		int disabledInt = toInt(disabled);
		comboField(output, settings, cnh, fname, fieldLabel, valueInt, disabledInt, typable);
	}

	public static void fundSelectField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname) {
		selectField(output, settings, cnh, fname, translate(settings, "Fund"), "", "", true);
	}

	// Encodes plain text for use in HTML content and attribute values
	private static String htmlText(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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
