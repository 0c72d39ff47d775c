/*
 * Appends HTML fragments to a caller-supplied StringBuilder, reading labels, access rights and
 * display data from a SessionSettings object. One group of methods writes the page shell in
 * document order: header, sidebar, content frame, footer with an optional chat widget,
 * notification audio, lock screen, and the closing body and html tags. Several of these leave
 * elements open for a later call to close, so their order matters; the sidebar also removes the
 * per-user menu setting once it has drawn it. The other methods write form controls: selects,
 * popup pickers, text, number, date and time inputs, and location, currency and country fields.
 * Most are short overloads that fill in defaults and pass to a few core writers, which write an
 * opening tag, then each name/value pair from a trailing varargs array as an attribute, then the
 * closing markup.
 */
package app.web2;

import app.db.DbConnector;
import app.session.SessionSettings;
import org.json.JSONArray;
import org.json.JSONObject;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import app.db.ResultSetWrapper;
import jakarta.servlet.http.HttpServletRequest;
import app.error.Currency;
import static app.web2.AppHelper.*;


// Builds the HTML page chrome: header, sidebar, content frame, footer, chat widget,
// lock screen and combo field helpers.
public class CountryOptions extends HtmlPageBase {

	/**
	 * Builds the top navigation bar in three appendHtml calls that must stay in this order. The
	 * first opens header, nav, the custom-menu div and its ul; the second may add a notification
	 * item to that same ul; the third adds the user menu and closes the ul, div, nav and header.
	 * The company logo appears three times, each image pointing at getClientRes with the session's
	 * logo path as ID and the HTML-escaped company name as alt text.
	 */
	public static void buildHeader(StringBuilder output, SessionSettings settings) {

		// The support link depends on isWeb. When it is true the link is the relative page
		// OnlineSupport; otherwise it is an https contact page on settings.appUrl whose query
		// carries the app name, company, user name, email and mobile. Print and the Save-As
		// dropdown appear only when access right 33 is granted, and each Save-As item passes its
		// own numeric format code to client script pU.doSaveAs. Reload is shown to every user.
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
						+ (isWeb ? "OnlineSupport" : (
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
		// The bell item is added only when the NotificationAllowed setting is exactly 1 and access
		// right 145 is granted; any other setting value leaves it out. It is written with
		// display:none, an empty count label and an empty inner menu list, so it starts invisible
		// and empty.
		if (settings.getSettingInt("NotificationAllowed") == 1 && settings.isAccessAllowed(145)) { // Notification
			appendHtml(
					output,

					"          <li class=\"dropdown notifications-menu\" style=\"display:none\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\"><i class=\"fa fa-bell-o\"></i><span class=\"label label-warning\"></span></a><ul class=\"dropdown-menu\"><li><ul class=\"menu\"></ul></li></ul>"
							+ "          </li>"

			);
		}

		// The user dropdown shows the photo and the title with first name, then the full name, the
		// user label with user ID, the designation and the department. Its four footer links call
		// pU.load_atag_ and return false, which cancels the browser's own navigation, so the
		// browser never follows the href itself. The sign-out button runs dologout(). This call
		// also closes the ul, div, nav and header opened by the first call.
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

	/**
	 * Builds the left sidebar as one aside: an optional location switcher, a menu search form, a
	 * hidden list for search results, then the main menu list. The main list holds the status
	 * line, the dashboard entries, the per-user menu groups and an optional offline section. The
	 * per-user menu is read from the session setting usermenudata, and that setting is removed
	 * once drawn, so only the first call after it is stored shows those groups.
	 */
	public static void buildSidebar(StringBuilder output, SessionSettings settings) {

		appendHtml(
				output,
				"<aside class=\"main-sidebar\">"
						+ "    <section class=\"sidebar\">");
		// The location switcher appears only when access right 523 is granted and
		// LocationRoamingAllowed is exactly 1. Its change handler sets pU.canunload to true and
		// reloads the top window at home.jsp with the chosen value in _rlid. The current location
		// id, turned into a string, is passed as the preselected value.
		if (settings.isAccessAllowed(523) && settings.getSettingInt("LocationRoamingAllowed") == 1) {
			buildLocationSelector(output, settings, settings.getLocationId() + "", "-1", "pU.canunload=true;top.location='home.jsp?_rlid='+this.value; ", "");
		}
		// The keypress handler runs pU.searchmenu after 10 ms rather than at once, because
		// keypress fires before the typed character reaches the input's value. The blur handler
		// clears the search after 2000 ms. Results go into the sidebar-menu-search list, which
		// starts hidden, and the form's onsubmit returns false so pressing Enter does not post the
		// page.
		appendHtml(
				output,
				"<form onsubmit=\"return false;\" method=\"post\" class=\"sidebar-form\" autocomplete=\"off\">"
						+ "          <input type=\"text\" name=\"q\" autocomplete=\"off\" id=\"menusercherQ\" onkeypress=\"setTimeout(pU.searchmenu,10);\" onblur=\"setTimeout(pU.clearsearchmenu,2000);\" class=\"form-control\" placeholder=\""
						+ translate(settings, "Search Menu") + "...\">" + "</form>"
						+ "<ul class=\"sidebar-menu sidebar-menu-search \" style=\"display:none;\"></ul>"
						+ "<ul class=\"sidebar-menu sidebar-menu-main\">"

						+ "");

		// The network status entry is a plain list item with id networkstatus and the translated
		// text "Online ". It holds no link.
		appendHtml(
				output,

				"<li  class=\"menuitem reachable\" id=\"networkstatus\"><span class='onlinestatus'>" + translate(settings, "Online ") + "</span></li>");

		// The current term name, term label and current session name are shown only when
		// customerType equals 2, joined by single spaces. For any other value the line is skipped.
		if (settings.customerType == 2) {

			appendHtml(
					output,

					"<li  class=\"menuitem ctermsession\" > <span>" + settings.getCurrentTermName() + " " + settings.getTermLabel() + " "
							+ settings.getCurrentSessionName() + "</span></li>"

			);
		}
		// Both fixed entries run client script from onclick rather than an href:
		// pU.loadUrlSinglePage with Dashboard and home.jsp, and pU.showmenuondashbaord.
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

		// usermenudata must be a JSONObject that maps each group name to a JSONObject, whose keys
		// are subgroup names mapping to JSONArrays of menu entry objects. Any other type fails the
		// cast below with a ClassCastException. A null setting skips the whole block, so the
		// sidebar then shows only the fixed entries.
		Object objObj = settings.getSetting("usermenudata");

		if (objObj != null) {

			JSONObject usermenudata = (JSONObject) objObj;

			// Groups are written in the key order the JSONObject's iterator returns. Each group
			// becomes a level-1 treeview item: its class uses the group name with HTML tags
			// stripped, and its text is the name passed through stripSpansDouble and then
			// translate. The group's inner ul stays open until the closing call after all its
			// subgroups.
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

					// A subgroup named "-", or one with an empty name, places its entries directly
					// in the group's list without a level-2 wrapper. The same test guards the
					// closing tags after the entries, so the two conditions must change together
					// or the nested lists come out unbalanced.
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

					// optJSONArray returns null when the subgroup's value is missing or is not an
					// array, so every subgroup value is expected to be a JSONArray for the forEach
					// below to run.
					JSONArray menusets = usermenudata2level.optJSONArray(subgroup);

					menusets.forEach((menuset) -> {
						// Each entry must be a JSONObject holding GroupIcon, MenuIcon, ID, Icon,
						// Target, AllowMultiple, URL, Title and Label, because JSONObject.get
						// throws a JSONException for a missing key. The link's class is SM
						// followed by the ID, so an entry with ID 42 gets class SM42. Title and
						// Label go through stripSpansTwice and translate; the other values are
						// written as they come.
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

					// Closes the level-2 wrapper only when it was opened above, using the same
					// name test.
					if (!subgroup.equals("-") && !subgroup.equals("")) {
						appendHtml(output,

								"          </ul></li>"

						);

					}

				});

				// Closes the level-1 group's inner ul and its li.
				appendHtml(output,
						"          </ul></li>"

				);

			});

			// Because the setting is removed here, a second sidebar render in the same session
			// shows no per-user groups unless the setting is stored again.
			settings.removeSetting("usermenudata");
		}

		// The offline section is shown only when isPartlyWorkOffline is true and holds four fixed
		// actions: viewing the pending sync queue, toggling forced offline mode, a link to
		// checkofflineok.jsp, and resetting cached offline data. The toggle's text sits in a span
		// with id span_gooffline.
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

		// Closes the main menu ul, the sidebar section and the aside opened at the top of this
		// method.
		appendHtml(output, "</ul>"
				+ "    </section>"
				+ "</aside>");

	}

	/**
	 * Wraps the page body in two sections: a header with the title in an h1, and a content section
	 * holding the text of the given builder. The title is placed as given, so it may carry markup.
	 */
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

	/**
	 * The footer opens the footer-right div here and leaves it open so the chat widget can be
	 * placed inside it; the last call closes it together with the footer. The company name is
	 * HTML-escaped, and " / " with the escaped office location is added only when
	 * MultiOfficeLocation is exactly 1. Between these sits the opened-windows strip, whose left
	 * and right arrows call pU.scrollOWtoolbar with false and true.
	 */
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

		// The chat widget is written only when canChat returns true; otherwise the footer-right
		// div holds just the clock.
		if (settings.canChat()) {
			buildChatWidget(output, settings);
		}

		// The clockdate and clocktime spans start with fixed sample text, not the current time.
		// This call also closes the footer-right div and the footer.
		appendHtml(output, "<div class=\"hidden-xs\" style=\"display:inline\"><span class=\"clockdate\">Mon 08,Oct 2018</span>"
				+ " <span class=\"clocktime\">07:58 pm</span></div>" + "    </div>" + "</footer>");
	}

	/**
	 * The chat widget is a container that fades out when the mouse leaves it. It holds an empty
	 * message area, an empty contact list with id chat-contacts-list, and an alert sound. After
	 * the container closes, the chat stylesheet and an async chat script are linked, and a chat
	 * icon is added that toggles the container.
	 */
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

		// App clients get the MP3 file with type audio/mpeg; all other clients get the OGG file
		// with type audio/ogg. Both use id audioalert2.
		if (settings.usesAppClient) {
			appendHtml(output, "<audio id=\"audioalert2\"><source src=\"res/audio/alert0.mp3\" type=\"audio/mpeg\"></audio> ");
		} else {
			appendHtml(output, "<audio id=\"audioalert2\"><source src=\"res/audio/alert0.ogg\" type=\"audio/ogg\"></audio> ");
		}

		// Closes the chatcontainer div opened by the first call in this method.
		appendHtml(output, "</div>");

		// Both URLs are settings.queryVersion followed by &_j=. In debug mode that parameter
		// carries the current epoch seconds, so every page load asks for a new URL rather than a
		// cached copy; outside debug mode it is empty.
		appendHtml(output,

				"<link rel=\"stylesheet\" href=\"res/css/chat.css" + settings.queryVersion + "&_j=" + (settings.appDebugMode ? nowEpochSeconds() : "") + "\" />"
						+ "<script async  src=\"res/js/chat.js" + settings.queryVersion + "&_j=" + (settings.appDebugMode ? nowEpochSeconds() : "")
						+ "\"></script>"

						+ "<div class=\"chaticon\" onclick=\"$('.chatcontainer').fadeToggle()\"><span ><i class=\" fa fa-comments\"></i></span>"
						+ "</div>"

		);

	}

	/**
	 * Starts with a closing div for an element the caller has left open, so this call must come
	 * after whatever opened that element. The audio file name is alert followed by the
	 * NotificationTone setting: tone 3 gives res/audio/alert3.mp3 for an app client and
	 * res/audio/alert3.ogg otherwise. The element id is audioalert.
	 */
	public static void buildNotificationSound(StringBuilder output, SessionSettings settings) {
		// Audio

		appendHtml(
				output,

				"</div>\n "

		);

		if (settings.usesAppClient) {
			appendHtml(output, "<audio id=\"audioalert\"><source src=\"res/audio/alert" + settings.getSettingInt("NotificationTone") + ".mp3\" type=\"audio/mpeg\">"
					+ "</audio> ");
		} else {
			appendHtml(output, "<audio id=\"audioalert\"><source src=\"res/audio/alert" + settings.getSettingInt("NotificationTone") + ".ogg\" type=\"audio/ogg\">"
					+ "</audio> ");
		}

	}

	/**
	 * Closes body and html, so this should be the last fragment appended to the page.
	 */
	public static void buildPageEnd(StringBuilder output, SessionSettings settings) {
		appendHtml(output, "\n</body>\n</html>"

				+ "");
	}

	/**
	 * Builds the hidden lock screen, which asks for the password again. The user ID and password
	 * fields get generated names: _I or _P, then randomHash(5), then an underscore. The hidden
	 * formdata field carries both names joined by a semicolon and base64 encoded, so the post
	 * itself states which field is which.
	 */
	public static void buildLockScreen(StringBuilder output, SessionSettings settings) {

		String fieldID = "ID";
		String fieldPass = "Password";
		String lID = "";
		// Any exception in this block resets the names to ID and Password and leaves lID empty,
		// because the encoding is the block's last step and assigns only on success.
		try {
			fieldID = "_I" + randomHash(5) + "_";
			fieldPass = "_P" + randomHash(5) + "_";

			lID = base64EncodeUtf8(fieldID + ";" + fieldPass);

		} catch (Exception e) {
			// Fall back to the plain field names
			fieldID = "ID";
			fieldPass = "Password";
		}

		// The onsubmit handler replaces the password field's value with its SHA-1 digest from
		// CryptoJS, posts the form through pU.ajaxAform with the reply going to
		// #lockscreen-response, clears the field, and returns false so the browser does not post
		// it again. Hidden fields carry the device timestamp in bid, smallscreen as 1 or 0,
		// debugmode only in debug mode, _OID only when isWeb, Cpage set to -1, the user ID under
		// its generated name, and relogin_geoid. The footer shows the app name, then version and
		// build joined by a dot.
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
				+ "<input id=\"smallscreen\" name=\"smallscreen\" type=\"hidden\"  value=\"" + (settings.smallScreen ? 1 : 0) + "\"/>"
				+ (settings.appDebugMode ? "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />" : "")
				+ (isWeb ? "    <input name=\"_OID\" type=\"hidden\"   value=\"" + settings.appProperties.getProperty("_OID") + "\"/>" : "") + ""
				+ "          <input name=\"Cpage\" type=\"hidden\" value=\"-1\"/>"

				+ "<input  name=\"" + fieldID + "\" type=\"hidden\" value=\"" + htmlText(settings.getUserId()) + "\" />"
				+ "<input  name=\"relogin_geoid\" id=\"relogin_geoid\" type=\"hidden\" value=\"" + settings.geoLocationId + "\" />"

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
		// Writes a typable combo with the translated label Fund, an empty value and an empty
		// disabled flag.
		comboFieldOfText(output, settings, cnh, fname, translate(settings, "Fund"), "", "", true);
	}

	public static void emptyTypableComboField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname, String fieldLabel) {
		// Same as the Fund shortcut, but with the caller's label; the value and disabled flag stay
		// empty and the combo is always typable.
		comboFieldOfText(output, settings, cnh, fname, fieldLabel, "", "", true);
	}

	public static void emptyComboField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname, String fieldLabel, boolean typable) {
		// Lets the caller choose whether the empty combo is typable.
		comboFieldOfText(output, settings, cnh, fname, fieldLabel, "", "", typable);
	}

	public static void typableComboField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname, String fieldLabel, String value, String disabled) {
		// Passes value and disabled on as text; comboFieldOfText turns them into ints.
		comboFieldOfText(output, settings, cnh, fname, fieldLabel, value, disabled, true);
	}

	// Value and disabled flag arrive as text and are converted to numbers
	public static void comboFieldOfText(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname, String fieldLabel, String value, String disabled,
			boolean typable) {
		int valueInt = toInt(value);
		int disabledInt = toInt(disabled);
		// The numeric forms go to comboField together with the original name, label and typable
		// flag.
		comboField(output, settings, cnh, fname, fieldLabel, valueInt, disabledInt, typable);
	}

	public static void fundSelectField(StringBuilder output, SessionSettings settings, DbConnector cnh, String fname) {
		// Forwards to selectField with the translated Fund label, empty value and disabled
		// strings, and true as the last flag.
		selectField(output, settings, cnh, fname, translate(settings, "Fund"), "", "", true);
	}

	// Encodes plain text for use in HTML content and attribute values
	private static String htmlText(Object value) {
		// String.valueOf turns null into the four letters null, so a missing setting shows that
		// word rather than nothing. Each of the five special characters becomes its entity and
		// every other character is copied unchanged: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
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


	// Helpers that write HTML form controls for category, class, select, popup picker, currency,
	// number, mobile and email inputs.


    public static void writeCategoryPicker(StringBuilder s, SessionSettings settings, DbConnector conn, String prepend, String label, String CategoryID, String SubCategoryID, boolean select2) {

        // Writes two selects, Category and SubCategory, each starting with a single Loading
        // option, and an inline script that fills them through pU.geturl. Element ids are prepend
        // followed by the field name, while the names stay CategoryID and SubCategoryID. Changing
        // the category reloads the subcategory list for the new value. The script passes selected
        // for the category only when CategoryID is not empty, and filters and preselects
        // subcategories only when both IDs are non-empty. IDs are URL-encoded, and both must be
        // non-null because isEmpty is called on them.
        appendString(s, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + label + " " + translate(settings, "Category") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<select class=\"" + (select2 ? "select2" : "") + " form-control\" name=\"CategoryID\" id=\"" + prepend + "CategoryID\"\n"
                + "onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'" + prepend + "SubCategoryID');\"\n" // load subcategory
                + " ><option value=''>" + translate(settings, "Loading") + "...</option>"
                + "</select>"
                + "</div>"
                + "</div>"
                + "<div class=\"form-group\">"
                + "<label class=\"col-sm-4  control-label\" >" + label + " " + translate(settings, "SubCategory") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<select class=\"" + (select2 ? "select2" : "") + " form-control\" name=\"SubCategoryID\" id=\"" + prepend + "SubCategoryID\" ><option value=''>" + translate(settings, "Loading") + "...</option></select>"
                + "</div>"
                + "</div>"
                // category loader
                + "<script> "
                + " pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1" + (CategoryID.isEmpty() ? "" : "&selected=" + encodeQueryValue(CategoryID)) + "','" + prepend + "CategoryID');\n"
                + (!CategoryID.isEmpty() && !SubCategoryID.isEmpty() ? " pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=" + encodeQueryValue(CategoryID) + "&selected=" + encodeQueryValue(SubCategoryID) + "','" + prepend + "SubCategoryID');\n" : "pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1','" + prepend + "SubCategoryID');\n") // reload subcategory
                + "</script>");
    }

    /**
     * One select lists every category and subcategory pair, and two hidden inputs hold the
     * separate IDs that get submitted; an ID of -1 gives an empty hidden value. The onchange
     * writes part 0 into previousElementSibling, the CategoryID input, and part 1 into the input
     * before that, the SubCategoryID input, so the order SubCategoryID, CategoryID, select must
     * stay as written. Choosing 4-17 sets CategoryID to 4 and SubCategoryID to 17. The initial
     * option "-" splits into two empty strings and clears both.
     */
    public static void writeCategoryPickerWithValues(StringBuilder s, SessionSettings settings, DbConnector conn, String prepend, String label, int CategoryID, int SubCategoryID, boolean select2) {

        // the option values have the form "CategoryID-SubCategoryID" and are split into the two hidden inputs
        appendString(s, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + label + " " + translate(settings, "Category") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<input type=\"hidden\"  name=\"SubCategoryID\" id=\"" + prepend + "SubCategoryID\" value=\"" + (SubCategoryID != -1 ? SubCategoryID : "") + "\"/>"
                + "<input type=\"hidden\"  name=\"CategoryID\" id=\"" + prepend + "CategoryID\"  value=\"" + (CategoryID != -1 ? CategoryID : "") + "\"/>"
                + "<select class=\"" + (select2 ? "select2" : "") + " form-control\" "
                + "                    onchange=\"this.previousElementSibling.value=this.value.split('-')[0];"
                + "this.previousElementSibling.previousElementSibling.value=this.value.split('-')[1]; \""
                + ">"
                + "<option value='-'>" + translate(settings, "Select") + "</option>");

        // Options come from writeCategoryOptions, which marks as selected the pair matching both
        // given IDs.
        writeCategoryOptions(s, settings, conn, CategoryID, SubCategoryID);

        appendString(s, "</select>"
                + "</div>"
                + "</div>");
    }

    /**
     * Reads active expense category and subcategory rows and writes one option per row.
     */
    public static void writeCategoryOptions(StringBuilder s, SessionSettings settings, DbConnector conn, int catid, int subcatid) {
        appendString(s, "");

        // Any exception from the query or from reading a row ends the loop and is caught by the
        // empty handler. The select then keeps the options written before it and the page still
        // renders.
        try {
            String sql = ("SELECT " + SqlBuilder.expenseCategorySelect());
            // The text appended to the query starts with " and", so the statement SqlBuilder
            // builds must already end in a condition. Only rows whose category and subcategory
            // both have Status 1 are listed.
            ResultSetWrapper rs = conn.query(sql + " and `expense_category`.`Status`=1 and `expense_subcategory`.`Status`=1");
            while (rs.next()) {

                // The value is the category ID and subcategory ID joined by a hyphen, and the
                // option is selected only when both match catid and subcatid. The text is the
                // category alone when it equals the subcategory name ignoring case; otherwise it
                // is both joined by " -- ", passed through removeQuotes. A row with category
                // Travel and name Taxi gives Travel -- Taxi; name travel gives just Travel.
                appendString(s, "<option value=\"" + (rs.getString("CategoryID") + "-" + rs.getString("ID")) + "\" "
                        + (catid == rs.getInt("CategoryID") && subcatid == rs.getInt("ID") ? "selected" : "") + ">" + (rs.getString("Category").equalsIgnoreCase(rs.getString("Name")) ? removeQuotes(rs.getString("Category")) : removeQuotes(rs.getString("Category") + " -- " + rs.getString("Name")))
                        + "</option>");
            }
            rs.refreshRows();
        } catch (Exception e) {

        }
        appendString(s, "");
    }

    /**
     * Shortcut with ask and addoptional both false, which takes the writePopupPicker branch with a
     * translated label.
     */
    public static void writeProductCategory(StringBuilder s, String prepend, SessionSettings settings) {
        writeProductCategoryPicker(s, prepend, settings, false, false);
    }

    /**
     * With addoptional set, writePopupPickerControl gets the raw item category label and an empty
     * third argument; otherwise writePopupPicker gets the translated label. Through
     * writePopupPicker, prodcategorypicker becomes the popup class and CategoryID the field name.
     */
    public static void writeProductCategoryPicker(StringBuilder s, String prepend, SessionSettings settings, boolean ask, boolean addoptional) {
        if (addoptional) {
            CountryOptions.writePopupPickerControl(s, settings, "prodcategorypicker", "CategoryID", (ask ? "" : ""), settings.getItemCategoryLabel(), false);
        } else {
            CountryOptions.writePopupPicker(s, settings, "prodcategorypicker", "CategoryID", translate(settings, settings.getItemCategoryLabel()));
        }
    }

    /**
     * Shortcut for the class picker with ask and addoptional both false.
     */
    public static void writeProductClass(StringBuilder s, String prepend, SessionSettings settings) {
        writeProductClassPicker(s, prepend, settings, false, false);
    }

    /**
     * Mirrors writeProductCategoryPicker, using prodclasspicker, ClassID and the item class label.
     */
    public static void writeProductClassPicker(StringBuilder s, String prepend, SessionSettings settings, boolean ask, boolean addoptional) {
        if (addoptional) {
            CountryOptions.writePopupPickerControl(s, settings, "prodclasspicker", "ClassID", (ask ? "" : ""), settings.getItemClassLabel(), false);
        } else {
            CountryOptions.writePopupPicker(s, settings, "prodclasspicker", "ClassID", translate(settings, settings.getItemClassLabel()));
        }
    }

    /**
     * Opens a labelled form group that is not marked required.
     */
    public static void writeLabeledFormGroupStart(StringBuilder s, SessionSettings settings, String label) {
        writeFormGroupStart(s, settings, label, false);
    }

    /**
     * Opens two divs, the form-group wrapper and the control holder, and leaves both open for the
     * caller's content. writeFormGroupEnd closes exactly these two, so every start needs one end.
     * An empty label skips the label element, but the holder keeps its col-sm-8 width. required
     * only adds a red asterisk to the label; it sets no required attribute on any input.
     */
    public static void writeFormGroupStart(StringBuilder s, SessionSettings settings, String label, boolean required) {
        appendString(s, "<div class=\"form-group iwrapped\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder \">");
    }

    /**
     * Closes the holder and wrapper divs opened by writeFormGroupStart.
     */
    public static void writeFormGroupEnd(StringBuilder s, SessionSettings settings) {
        appendString(s, "</div>"
                + "</div>");
    }

    /**
     * Wraps ready-made markup in a form group that is not marked required.
     */
    public static void writeFormGroup(StringBuilder s, SessionSettings settings, String label, String contents) {
        writeFormGroupWithContent(s, settings, label, false, contents);
    }

    /**
     * Start, content and end in one call, so the two divs are always balanced.
     */
    public static void writeFormGroupWithContent(StringBuilder s, SessionSettings settings, String label, boolean required, String contents) {
        writeFormGroupStart(s, settings, label, required);
        appendString(s, contents);
        writeFormGroupEnd(s, settings);
    }

    /**
     * Uses the same wrapper as writeFormGroupStart, without the iwrapped class, around a select
     * from writeSelectWithOptions.
     */
    public static void writeSelectFormGroup(StringBuilder s, SessionSettings settings, String name, String value, String label, boolean required, String options, String optignames, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder\">");
        writeSelectWithOptions(s, settings, name, value, required, options, optignames, attrnameandvalue);
        appendString(s, "</div>"
                + "</div>");
    }

    /**
     * Uses the option values as the shown names too.
     */
    public static void writeSelect(StringBuilder s, SessionSettings settings, String name, String value, boolean required, String options, String... attrnameandvalue) {
        writeSelectWithOptions(s, settings, name, value, required, options, options, attrnameandvalue);
    }

    /**
     * Writes a select whose option values come from the comma-separated options and whose shown
     * names come from optignames, paired by position.
     */
    public static void writeSelectWithOptions(StringBuilder s, SessionSettings settings, String name, String value, boolean required, String options, String optignames, String... attrnameandvalue) {
        appendString(s, "<select class=\"form-control\""
                + (required ? " required=\"required\" " : "")
                + " name=\"" + name + "\" ");

        // Extra attributes are read only when the array has an even length; an odd length drops
        // all of them. A pair whose value is empty is skipped, so onchange paired with "" writes
        // nothing. Every value must be non-null, because isEmpty is called on it.
        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }
        appendString(s, " >");

        // the shown option names fall back to the option values
        optignames = optignames == null || optignames.isEmpty() ? options : optignames;
        if (options != null && !options.isEmpty()) {
            // split drops trailing empty strings, so "a,b," gives two options. optignames needs at
            // least as many entries as options, or opt[i] throws ArrayIndexOutOfBoundsException.
            String[] arr = options.split(",");
            String[] opt = optignames.split(",");
            boolean foundselected = false;

            String selected;
            String option, optionvalue;
            for (int i = 0; i < arr.length; i++) {
                option = arr[i];
                optionvalue = opt[i];
                selected = "";
                // Matching ignores case: options "a,b" with names "Alpha,Beta" and value "B"
                // selects Beta. Each matching option is marked, so duplicate values all get
                // selected.
                if (option.equalsIgnoreCase(value)) {
                    selected = "selected";
                    foundselected = true;
                }
                appendString(s, "<option value='" + encodeHtmlText(option) + "' " + selected + " >" + encodeHtmlText(optionvalue) + "</option>");
            }

            // When no option matched and value is not empty, value is added as one more selected
            // option that shows itself, so options "a,b" with value "c" end with a selected c.
            // value must be non-null here, because isEmpty is called on it.
            if (!foundselected && !value.isEmpty()) {
                appendString(s, "<option value='" + encodeHtmlText(value) + "' selected >" + encodeHtmlText(value) + "</option>");
            }
        }

        appendString(s, "</select>");
    }

    /**
     * Puts writeDatalistSelect inside the same form-group wrapper that writeSelectFormGroup uses.
     */
    public static void writeSelectGroup(StringBuilder s, SessionSettings settings, String name, String value, String label, boolean required, String options, String optignames, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder\">");
        writeDatalistSelect(s, settings, name, value, options, optignames, required, attrnameandvalue);
        appendString(s, "</div>"
                + "</div>");
    }

    /**
     * Places a nameless select over a text input that carries the name. Picking an option copies
     * its value into the input, which is what gets submitted, so the user can also type a value
     * that is not in the list. The first option is empty.
     */
    public static void writeDatalistSelect(StringBuilder s, SessionSettings settings, String name, String value, String options, String optionseparator, boolean required, String... attrnameandvalue) {
        appendString(s, "<div style=\"position: relative;\"><select style=\"position:absolute;top:0px;right:15px;width:calc(100% - 40px); height:35px;margin:0;padding:0;\""
                + "                    onchange=\"this.nextElementSibling.value=this.options[this.selectedIndex].value; \">"
                + "          <option></option>");

        if (options != null && !options.isEmpty()) {
            // optionseparator goes to String.split and is read as a regular expression, so a
            // separator such as | must be escaped: "a|b" split on an unescaped | gives one option
            // per character.
            for (String option : options.split(optionseparator)) {
                appendString(s, "<option value='" + encodeHtmlText(option) + "'>" + encodeHtmlText(option) + "</option>");
            }
        }

        // The input's value is escaped with encodeHtmlText, which turns null into an empty string.
        appendString(s, ("</select><input "
                + "        style=\"position:absolute;top:0px;right:40px;width:calc(100% - 55px);height:35px\" "
                + ((required ? " required=\"required\" " : "") + " name=\"" + name + "\" ")
                + " value=\"" + encodeHtmlText(value) + "\" "));

        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }

        appendString(s, " ></div>");
    }

    /**
     * Wraps writeCurrencyInput in a labelled form group, passing options where writeCurrencyInput
     * takes the currency and optionseparator where it takes prepend.
     */
    public static void writeDatalistFormGroup(StringBuilder s, SessionSettings settings, String name, String value, String options, String label, boolean required, String optionseparator, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder\">");
        writeCurrencyInput(s, settings, name, value, options, required, optionseparator, attrnameandvalue);

        appendString(s, "</div>"
                + "</div>");
    }

    /**
     * formatDecimal turns the double into text before it is written. currency is shown in the
     * addon, and prepend prefixes the addon's class.
     */
    public static void writeNumberFormGroup(StringBuilder s, SessionSettings settings, String name, double value, String currency, String label, boolean required, String prepend, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (label.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>")
                + "<div class=\"col-sm-8 contol-holder\">");

        writeCurrencyInput(s, settings, name, formatDecimal(value), currency, required, prepend, attrnameandvalue);

        appendString(s, "</div>"
                + "</div>");
    }

    /**
     * The addon span gets the class prepend plus tcurrency and a default attribute holding the
     * currency, so prepend "inv" gives class invtcurrency. The input is plain text, not type
     * number, and is limited to 18 characters. Its pattern allows digits and commas with up to two
     * decimals and no minus sign, as its title says. The value and currency are HTML-escaped.
     */
    public static void writeCurrencyInput(StringBuilder s, SessionSettings settings, String name, String value, String currency, boolean required, String prepend, String... attrnameandvalue) {
        appendString(s, "<div class=\"input-group\">"
                + "                   <span class=\"input-group-addon " + prepend + "tcurrency span_tcurrency\" default='" + encodeHtmlText(currency) + "'>" + encodeHtmlText(currency) + "</span>"
                + "<input" + ((required ? " required=\"required\" " : "") + " class=\"form-control\"" + " name=\"" + name + "\" ") + " value=\"" + encodeHtmlText(value) + "\" " + " type=\"text\""
                + " maxlength='18'"
                + " pattern='[0-9,\\\\,]+(\\.[0-9]{1,2})?'"
                + " title=\"" + translate(settings, "This should be a number with at most 2 decimal places and without minus sign") + "\" ");
        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }
        appendString(s, " ></div>");
    }

    /**
     * Optional decimal input without an id.
     */
    public static void writeDecimalInput(StringBuilder s, SessionSettings settings, String name, String value, String max) {
        writeDecimalInputWithId(s, settings, name, value, max, "", false);
    }

    /**
     * Decimal input without an id; the caller chooses the required flag.
     */
    public static void writeDecimalInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeDecimalInputWithId(s, settings, name, value, max, "", required);
    }

    /**
     * All decimal inputs go through writeInput as name/value pairs: type number, min 0, step 0.01,
     * and a pattern for at most two decimals. max is passed on as its own argument.
     */
    public static void writeDecimalInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "number", "name", name, "value", value, "id", id, "pattern", "[0-9]+(\\.[0-9]{1,2})?", "min", "0", "step", "0.01", "maxlength", "13", "title", translate(settings, "This should be a number with at most 2 decimal places")});
    }

    /**
     * Same as writeDecimalInputWithId, with an onchange pair added at the end.
     */
    public static void writeDecimalInputWithIdAndChange(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, String onchange, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "number", "name", name, "value", value, "id", id, "pattern", "[0-9]+(\\.[0-9]{1,2})?", "min", "0", "step", "0.01", "maxlength", "13", "title", translate(settings, "This should be a number with at most 2 decimal places"), "onchange", onchange});
    }

    /**
     * The integer shortcuts pass -1 as maxval when no upper bound is wanted.
     */
    public static void writeIntegerInput(StringBuilder s, SessionSettings settings, String name, String value, String max) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, "", -1, false);
    }

    public static void writeIntegerInputMax(StringBuilder s, SessionSettings settings, String name, String value, String max, int maxval) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, "", maxval, false);
    }

    public static void writeIntegerInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, "", -1, required);
    }

    public static void writeIntegerInputMaxRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, int maxval, boolean required) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, "", maxval, required);
    }

    public static void writeIntegerInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        writeIntegerInputWithIdMax(s, settings, name, value, max, id, -1, required);
    }

    public static void writeIntegerInputWithIdMax(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, int maxval, boolean required) {
        // -1 means no upper bound and becomes Integer.MAX_VALUE, so the max attribute reads
        // 2147483647; any other value, including 0, is used as given. maxlength 10 matches the ten
        // digits of that largest value.
        maxval = maxval == -1 ? Integer.MAX_VALUE : maxval;

        writeInput(s, settings, required, max, new String[]{"type", "number", "name", name, "value", value, "id", id, "pattern", "[0-9]+", "min", "0", "max", maxval + "", "step", "1", "maxlength", "10", "title", translate(settings, "This should be a number without decimal places")});
    }

    public static void writeIntegerInputWithIdMaxAndChange(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, String onchange, int maxval, boolean required) {
        // Maps -1 the same way as above; the only difference is the trailing onchange pair.
        maxval = maxval == -1 ? Integer.MAX_VALUE : maxval;

        writeInput(s, settings, required, max, new String[]{"type", "number", "name", name, "value", value, "id", id, "pattern", "[0-9]+", "min", "0", "max", maxval + "", "step", "1", "maxlength", "10", "title", translate(settings, "This should be a number without decimal places"), "onchange", onchange});
    }

    /**
     * Optional mobile input without an id.
     */
    public static void writeMobileInput(StringBuilder s, SessionSettings settings, String name, String value, String max) {
        writeMobileInputWithId(s, settings, name, value, max, "", false);
    }

    public static void writeMobileInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeMobileInputWithId(s, settings, name, value, max, "", required);
    }

    public static void writeMobileInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        // A positive MobileNumberLength sets both the minimum and the maximum to that length. With
        // 10 the pattern is [0-9,\-,\+]{10}, which accepts exactly ten characters from digits,
        // comma, hyphen and plus. A zero or negative setting falls back to at least 11 and at most
        // 15 characters.
        if (settings.getSettingInt("MobileNumberLength") > 0) {
            writeInputWithMaxLength(s, settings, required, max, settings.getSettingInt("MobileNumberLength"), new String[]{"type", "text", "name", name, "value", value, "id", id, "pattern", "[0-9,\\-,\\+]{" + (settings.getSettingInt("MobileNumberLength")) + "}", "minlength", settings.getSettingString("MobileNumberLength"), "title", translate(settings, "Enter the Mobile Number " + settings.getSetting("MobileNumberLength") + " digits")});
        } else {
            writeInputWithMaxLength(s, settings, required, max, 15, new String[]{"type", "text", "name", name, "value", value, "id", id, "pattern", "[0-9,\\-,\\+]{11,}", "minlength", "11", "title", translate(settings, "Enter the Mobile Number minimum of 11 digits")});
        }
    }

    public static void writeDomainInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeDomainInputWithId(s, settings, name, value, max, "", required);
    }

    public static void writeDomainInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        // The pattern accepts three or more letters, digits, commas, hyphens or dots, and the
        // title gives an example domain.
        writeInput(s, settings, required, max, new String[]{"type", "text", "name", name, "value", value, "id", id, "pattern", "[a-z,A-Z,0-9,\\-,.]{3,}", "title", translate(settings, "Enter a domain name e.g mail.domain.com")});
    }

    /**
     * Email inputs rely on type email for the browser's format check and add no pattern. This one
     * is never required.
     */
    public static void writeEmailInput(StringBuilder s, SessionSettings settings, String name, String value, String max) {
        writeInput(s, settings, false, max, new String[]{"type", "email", "name", name, "value", value});

    }

    public static void writeEmailInputRequired(StringBuilder s, SessionSettings settings, String name, String value, String max, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "email", "name", name, "value", value});

    }

    /**
     * Same as writeEmailInputRequired, with an id pair added.
     */
    public static void writeEmailInputWithId(StringBuilder s, SessionSettings settings, String name, String value, String max, String id, boolean required) {
        writeInput(s, settings, required, max, new String[]{"type", "email", "name", name, "value", value, "id", id});
    }

    /**
     * The arguments shift by one position: name becomes appendPopupPicker's popupclass, value
     * becomes the field name, the value is empty, and alt becomes the label. A call with
     * prodcategorypicker and CategoryID therefore writes popupclass="prodcategorypicker" and
     * name="CategoryID".
     */
    public static void writePopupPicker(StringBuilder s, SessionSettings settings, String name, String value, String alt, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, "", alt, true, false, "", attrnameandvalue);
    }

    /**
     * Same shift as writePopupPicker, with the required flag set.
     */
    public static void writeRequiredPopupPicker(StringBuilder s, SessionSettings settings, String name, String value, String alt, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, "", alt, true, true, "", attrnameandvalue);
    }

    /**
     * Same shift; altdata fills the value and extralabel the label.
     */
    public static void writePopupPickerWithLabel(StringBuilder s, SessionSettings settings, String name, String value, String altdata, String extralabel, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, altdata, extralabel, true, false, "", attrnameandvalue);
    }

    /**
     * Same shift; description is the label and defaultvalue is the first text of the description
     * area.
     */
    public static void writePopupPickerWithDescription(StringBuilder s, SessionSettings settings, String name, String value, String altdata, String description, String defaultvalue, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, altdata, description, true, false, defaultvalue, attrnameandvalue);
    }

    /**
     * Required form of writePopupPickerWithDescription.
     */
    public static void writeRequiredPopupPickerWithDescription(StringBuilder s, SessionSettings settings, String name, String value, String altdata, String description, String defaultvalue, String... attrnameandvalue) {
        appendPopupPicker(s, settings, name, value, altdata, description, true, true, defaultvalue, attrnameandvalue);
    }

    /**
     * Writes a readonly input between two buttons. The caret button clicks the input, which is the
     * next element after the button's group. The times button clears the input and empties the
     * popuppickerdesc div after the input group. Both depend on the order button group, input,
     * button group, description div. A null value or name leaves that attribute out, setaltdata
     * adds setaltdata="1", and defaultvalue becomes both the description's default attribute and
     * its text.
     */
    public static void appendPopupPicker(StringBuilder s, SessionSettings settings, String popupclass, String name, String value, String alt, boolean setaltdata, boolean required, String defaultvalue, String... attrnameandvalue) {
        appendString(s, "<div class=\"form-group\">"
                + (alt.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + alt + ":</label>")
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<div class=\"input-group-btn\"> "
                + "<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().click()\" type=\"button\">"
                + "<i class=\"fa fa-caret-down\"></i>"
                + "</button>"
                + "</div>"
                + "<input "
                + "readonly=\"readonly\" " + (value == null ? "" : " value=\"" + encodeHtmlText(value) + "\" ") + (name == null ? "" : " name=\"" + name + "\" ") + (setaltdata ? " setaltdata=\"1\"" : "")
                + (required ? " required=\"required\"" : "") + " popupclass=\"" + popupclass + "\" " + " class=\"form-control PopupControl\"");

        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }

        appendString(s, " ><div class=\"input-group-btn\"> <button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().val('').parent().next().empty();\" type=\"button\"><i class=\"fa fa-times\"></i></button></div></div>"
                + "                   <div class=\"input-group popuppickerdesc\" default=\"" + defaultvalue + "\" >" + defaultvalue + "</div>"
                + "             </div>"
                + "</div>");
    }

    /**
     * Bare form of the popup picker, with no label, no buttons and no form-control class; the
     * description follows the wrapper div. switchaltdata adds setaltdata="1" just as setaltdata
     * does above.
     */
    public static void writePopupPickerInputPlain(StringBuilder s, SessionSettings settings, String popupclass, String name, String value, boolean switchaltdata, boolean required, String description, String... attrnameandvalue) {
        appendString(s, "<div class=\" \">"
                + "<input readonly=\"readonly\" " + (value == null ? "" : " value=\"" + encodeHtmlText(value) + "\" ") + (name == null ? "" : " name=\"" + name + "\" ") + (switchaltdata ? " setaltdata=\"1\"" : "")
                + (required ? " required=\"required\"" : "") + " popupclass=\"" + popupclass + "\" " + " class=\"PopupControl\"");

        if (attrnameandvalue != null && attrnameandvalue.length % 2 == 0) {
            for (int i = 0; i < attrnameandvalue.length; i += 2) {
                if (!attrnameandvalue[i + 1].isEmpty()) {
                    appendString(s, " " + attrnameandvalue[i] + "=\"" + attrnameandvalue[i + 1] + "\" ");
                }
            }
        }

        appendString(s, " ></div>"
                + "<div class=\" popuppickerdesc\" >" + description + "</div>");
    }

    /**
     * Null gives an empty string, whereas htmlText writes the word null and encodeAttributeValue
     * returns null. The ampersand is replaced first so the entities added by later replacements
     * are not escaped again: <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;.
     */
    private static String encodeHtmlText(String v) {
        if (v == null) {
            return "";
        }
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * URLEncoder uses form encoding, so "A B&C" becomes A+B%26C. A null argument throws
     * NullPointerException, so callers must pass non-null text.
     */
    private static String encodeQueryValue(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }



    /**
     * Multi-select popup picker. A text input with class hidden-accessible holds the
     * comma-separated value and the name, and the span after it acts as the popup control with
     * multiple="1". Java tells this overload apart from the one above by its single boolean
     * instead of two.
     */
    public static void appendPopupPicker(StringBuilder sb, SessionSettings settings, String multilemenu, String name, String value, String label, boolean required, String... attr) {
        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>").append("<div class=\"col-sm-8  contol-holder\">").append("                   <div class=\"input-group\">")
                .append("<div class=\"input-group-btn\"> ").append("<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().next().click()\" type=\"button\">").append("<i class=\"fa fa-caret-down\"></i>")
                .append("</button>").append("</div>").append("<input type=\"text\" class='hidden-accessible' ").append(value != null ? " value=\"" + value + "\" " : "").append(name != null ? " name=\"" + name + "\" " : "")
                .append(required ? " required=\"required\" " : "").toString());
        // The same attribute pairs are written here on the input and again below on the span.
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, new StringBuilder().append(" ><span class='form-control PopupControl popuppickerplacehlder ' popupclass=\"").append(multilemenu).append("\" ").append(" multiple=\"1\"").toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " >");
        // Each comma-separated item becomes a chip whose remover calls multiselectremover(this,
        // item) with the item unquoted, so it is read as a JavaScript literal: item 12 gives
        // multiselectremover(this,12). An empty value writes no chips.
        if (value != null && !value.isEmpty()) {
            for (String item : value.split(",")) {
                appendString(sb, "<span class='selecteditem'><span onclick='return multiselectremover(this," + item + ")' class='remover' title='" + translate(settings, "remove") + "' >\u00d7</span>" + item + "</span>");
            }
        }
        // The caret button uses parent().next().next() to skip the input and click the span. The
        // clear button goes back two siblings to the input, empties it, and then empties the span
        // after it, which removes every chip.
        appendString(sb, "</span><div class=\"input-group-btn\"> <button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().prev().val('').next().empty();\" type=\"button\"><i class=\"fa fa-times\"></i></button></div></div>             </div></div>");
    }

    /**
     * Writes an image preview and a file input that accepts .jpg, .gif and .png. Choosing a file
     * calls pU.previewImageFile with the input and the img before it, then runs the caller's
     * scripts. A null value leaves the img without a src, and null scripts adds nothing.
     */
    public static void appendImageUpload(StringBuilder sb, SessionSettings settings, String name, String value, String label, String scripts, String... attr) {
        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + label + ":</label>").append("<div class=\"col-sm-8 contol-holder\">")
                .append("<div class=\" text-center bordered\">").append("<img ").append(value != null ? "src='" + value + "'" : "").append(" class=\"img-squared ThumbImage\"/>")
                .append("<input accept=\".jpg,.gif,.png\"  type=\"file\" onchange=\"pU.previewImageFile(this,$(this).prev()[0]); ").append(scripts != null ? scripts : "")
                .append(";\"").append(name != null ? " name=\"" + name + "\" " : "")
                .toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " ></div></div></div>");
    }

    /**
     * File inputs reuse the labelled text input writer with name and type pairs, so they also get
     * the default maxlength of 50.
     */
    public static void appendFileInput(StringBuilder sb, SessionSettings settings, String name, String label) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "type", "file");
    }

    public static void appendFileInputWithId(StringBuilder sb, SessionSettings settings, String name, String label, String id) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "type", "file", "id", id);
    }

    public static void appendRequiredFileInput(StringBuilder sb, SessionSettings settings, String name, String label) {
        appendLabeledTextInput(sb, settings, true, label, "name", name, "type", "file");
    }

    /**
     * Writes through appendTextInput with an empty value. Since an empty pair is skipped, the
     * input has no value attribute.
     */
    public static void appendHiddenInput(StringBuilder sb, SessionSettings settings, String name, String label) {
        appendTextInput(sb, settings, name, "", label);
    }

    /**
     * Plain labelled input with name and value; an empty value writes no value attribute.
     */
    public static void appendTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value);
    }

    /**
     * Same, with a maxlength the caller chooses; 0 or below writes none.
     */
    public static void appendTextInputMaxLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, false, label, maxLength, "name", name, "value", value);
    }

    public static void appendTextInputWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "id", id);
    }

    /**
     * The placeholder and id pairs are skipped when empty, like any other pair.
     */
    public static void appendTextInputWithPlaceholder(StringBuilder sb, SessionSettings settings, String name, String value, String placeholder, String label, String id) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "placeholder", placeholder, "id", id);
    }

    public static void appendTextInputMaxLengthWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, false, label, maxLength, "name", name, "value", value, "id", id);
    }

    public static void appendTextInputWithPlaceholderAndLength(StringBuilder sb, SessionSettings settings, String name, String value, String placeholder, String label, String id, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, false, label, maxLength, "name", name, "value", value, "placeholder", placeholder, "id", id);
    }

    /**
     * The required forms differ only in passing true, which adds a red asterisk and
     * required="required".
     */
    public static void appendRequiredTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
        appendLabeledTextInput(sb, settings, true, label, "name", name, "value", value);
    }

    public static void appendRequiredTextInputMaxLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, true, label, maxLength, "name", name, "value", value);
    }

    public static void appendRequiredTextInputWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
        appendLabeledTextInput(sb, settings, true, label, "name", name, "value", value, "id", id);
    }

    public static void appendRequiredTextInputWithPlaceholder(StringBuilder sb, SessionSettings settings, String name, String value, String placeholder, String label, String id) {
        appendLabeledTextInput(sb, settings, true, label, "name", name, "value", value, "placeholder", placeholder, "id", id);
    }

    public static void appendRequiredTextInputMaxLengthWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, true, label, maxLength, "name", name, "value", value, "id", id);
    }

    public static void appendRequiredTextInputWithPlaceholderAndLength(StringBuilder sb, SessionSettings settings, String name, String value, String placeholder, String label, String id, int maxLength) {
        appendLabeledTextInputMaxLength(sb, settings, true, label, maxLength, "name", name, "value", value, "placeholder", placeholder, "id", id);
    }

    /**
     * readonly is passed as a pair with itself as the value, which gives readonly="readonly".
     */
    public static void appendReadOnlyTextInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "readonly", "readonly");
    }

    public static void appendReadOnlyTextInputWithId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) {
        appendLabeledTextInput(sb, settings, false, label, "name", name, "value", value, "id", id, "readonly", "readonly");
    }

    /**
     * The default maxlength is 50 for every labelled input that does not set its own.
     */
    public static void appendLabeledTextInput(StringBuilder sb, SessionSettings settings, boolean required, String label, String... attr) {
        appendLabeledTextInputMaxLength(sb, settings, required, label, 50, attr);
    }

    /**
     * Writes a labelled input with class form-control. maxlength appears only when positive, and
     * the attribute pairs follow the even-length and non-empty rules: name q, an empty value and
     * id x give name="q" id="x" with no value attribute. Without a type pair the browser treats it
     * as a text input.
     */
    public static void appendLabeledTextInputMaxLength(StringBuilder sb, SessionSettings settings, boolean required, String label, int maxLength, String... attr) {
        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>").append("<div class=\"col-sm-8 contol-holder \">")
                .append("<input").append(" class=\"form-control\"").append(required ? " required=\"required\" " : "").append(maxLength > 0 ? " maxlength=\"" + maxLength + "\" " : "").toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " ></div></div>");
    }

    /**
     * Writes a hidden input whose name and value are always present, even when empty, followed by
     * the optional pairs.
     */
    public static void appendHiddenField(StringBuilder sb, SessionSettings settings, String name, String value, String... attr) {
        appendString(sb, "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\" ");
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " />");
    }

    /**
     * A named checkbox, which under HTML submits its value only when checked. onchange is written
     * only when not null, and an empty label skips the label element.
     */
    public static void appendCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, boolean checked, String label, String onchange, String... attr) {
        appendString(sb, "<div class=\"form-group\"><div class=\"col-xs-2 col-sm-4  contol-holder right\"><input cbig=\"1\" type=\"checkbox\" name=\"" + name + "\" value=\"" + value + "\" "
                + (onchange != null ? "onchange=\"" + onchange + "\" " : "") + "" + (checked ? " checked " : ""));
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, " ></div>" + (label.isEmpty() ? "" : "<label class=\"col-xs-10 col-sm-8 control-label2\" >" + label + "</label>") + "</div>");
    }

    /**
     * The checkbox has no name. The hidden input right after it carries the name and holds value
     * when checked and defaultValue otherwise, so the field is always submitted. The onchange
     * handler first swaps the hidden value and then runs the caller's onchange. value and
     * defaultValue sit inside single-quoted JavaScript strings.
     */
    public static void appendToggleCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked, String label, String onchange, String... attr) {
        appendString(sb, "<div class=\"form-group\"><div class=\"col-xs-2 col-sm-4 contol-holder right\"><input cbig=\"1\" type=\"checkbox\" onchange=\"if(this.checked) $(this).next().val('" + value + "'); else $(this).next().val('" + defaultValue
                + "'); " + (onchange != null ? onchange : "") + ";\"" + (checked ? " checked " : ""));
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, new StringBuilder().append(" ><input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(checked ? value : defaultValue).append("\"/> \n").append("</div>")
                .append(label.isEmpty() ? "" : "<label class=\"col-xs-10 col-sm-8  control-label2\" >" + label + "</label>").append("</div>").toString());
    }

    /**
     * Default toggle that starts unchecked and submits 1 when checked, 0 otherwise.
     */
    public static StringBuilder buildDefaultCheckbox(String name) {
        return buildCheckbox(name, "1", "0", false);
    }

    /**
     * Every quote is written as a backslash plus an apostrophe, so the fragment can sit inside a
     * single-quoted JavaScript string. Once that string is read, it becomes the same checkbox and
     * hidden input pair that appendToggleCheckbox writes. value and defaultValue go into val(...)
     * unquoted, so 1 and 0 give val(1) and val(0).
     */
    public static StringBuilder buildCheckbox(String name, String value, String defaultValue, boolean checked) {
        StringBuilder sb = new StringBuilder();

        appendString(sb, "<input cbig=\\'1\\' type=\\'checkbox\\' onchange=\\'if(this.checked) $(this).next().val(" + value + "); else $(this).next().val(" + defaultValue + ");\\'" + (checked ? " checked " : ""));
        appendString(sb, " ><input type=\\'hidden\\' name=\\'" + name + "\\' value=\\'" + (checked ? value : defaultValue) + "\\'/>");
        return sb;

    }

    /**
     * The value goes between the textarea tags, and a null cssclass or name is left out.
     */
    public static void appendTextArea(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssclass, boolean required, String... attr) {
        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>").append("<div class=\"col-sm-8 contol-holder \">").append("<textarea")
                .append(" class=\"form-control ").append(cssclass != null ? cssclass : "").append("\" ").append(name != null ? " name=\"" + name + "\" " : "").append(required ? " required=\"required\" " : "")
                .toString());
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\" ");
                }
            }
        }
        appendString(sb, new StringBuilder().append(" >").append(value).append("</textarea>").append("</div>").append("</div>").toString());
    }

    /**
     * Shows a date as a day select, a month select and a year box, all writing into one hidden
     * input that carries the name. The value -1, compared ignoring case, counts as no date.
     */
    public static void appendDateSelect(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required, String... attr) {
        if (equalsIgnoreCaseSafe(value, "-1")) {
            value = "";
        }
        String month = "";
        String day = "";
        String year = "";
        // value is expected as year-month-day. The parts are assigned one at a time, so with a
        // value holding only year and month, those two are kept and only day stays empty when
        // val[2] throws. The hidden input still carries value as given.
        try {
            if (!value.isEmpty()) {
                String[] val = splitBy("-", value);
                year = val[0];
                month = val[1];
                day = val[2];
            }
        } catch (Exception e) {
            // a malformed date leaves both selects without a selection
        }

        appendString(sb, new StringBuilder().append("<div class=\"form-group\">").append(label.isEmpty() ? ""
                : "<label class=\"col-sm-4  control-label\" >" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>").append("<div class=\"col-sm-8 contol-holder \">").append("<div class=\"input-group\">")
                .toString());
        // The hidden input comes first because each select reaches it through its sibling links;
        // the extra attribute pairs land on this hidden input.
        appendString(sb, " <input type=\"hidden\" value=\"" + value + "\" " + (name != null ? " name=\"" + name + "\" " : ""));
        if (attr != null && attr.length % 2 == 0) {
            for (int i = 0; i < attr.length; i += 2) {
                if (!attr[i + 1].isEmpty()) {
                    appendString(sb, " " + attr[i] + "=\"" + attr[i + 1] + "\"");
                }
            }
        }
        // The day select's onchange clears the hidden value when day or month is empty; otherwise
        // it writes year, month and day joined by hyphens. With month 03 and day 05, the hidden
        // value becomes the year followed by -03-05. The month select does the same from its side,
        // reaching the hidden input two siblings back.
        appendString(sb, new StringBuilder().append(" /><select  ").append(required ? " required=\"required\" " : "")
                .append(" onchange=\"if(this.value=='' || this.nextElementSibling.value=='')this.previousElementSibling.value=''; else this.previousElementSibling.value=this.nextElementSibling.nextElementSibling.value+'-'+this.nextElementSibling.value+'-'+this.value;\"")
                .append(">").append("    <option value='' ").append(day.equalsIgnoreCase("") ? " selected " : "").append("> </option>").append("    <option value='01' ")
                .append(day.equalsIgnoreCase("01") ? " selected " : "").append(">1</option>").append("    <option value='02' ")
                .append(day.equalsIgnoreCase("02") ? " selected " : "").append(">2</option>").append("    <option value='03' ")
                .append(day.equalsIgnoreCase("03") ? " selected " : "").append(">3</option>").append("    <option value='04' ")
                .append(day.equalsIgnoreCase("04") ? " selected " : "").append(">4</option>").append("    <option value='05' ")
                .append(day.equalsIgnoreCase("05") ? " selected " : "").append(">5</option>").append("    <option value='06' ")
                .append(day.equalsIgnoreCase("06") ? " selected " : "").append(">6</option>").append("    <option value='07' ")
                .append(day.equalsIgnoreCase("07") ? " selected " : "").append(">7</option>").append("    <option value='08' ")
                .append(day.equalsIgnoreCase("08") ? " selected " : "").append(">8</option>").append("    <option value='09' ")
                .append(day.equalsIgnoreCase("09") ? " selected " : "").append(">9</option>").append("    <option value='10' ")
                .append(day.equalsIgnoreCase("10") ? " selected " : "").append(">10</option>").append("    <option value='11' ")
                .append(day.equalsIgnoreCase("11") ? " selected " : "").append(">11</option>").append("    <option value='12' ")
                .append(day.equalsIgnoreCase("12") ? " selected " : "").append(">12</option>").append("    <option value='13' ")
                .append(day.equalsIgnoreCase("13") ? " selected " : "").append(">13</option>").append("    <option value='14' ")
                .append(day.equalsIgnoreCase("14") ? " selected " : "").append(">14</option>").append("    <option value='15' ")
                .append(day.equalsIgnoreCase("15") ? " selected " : "").append(">15</option>").append("    <option value='16' ")
                .append(day.equalsIgnoreCase("16") ? " selected " : "").append(">16</option>").append("    <option value='17' ")
                .append(day.equalsIgnoreCase("17") ? " selected " : "").append(">17</option>").append("    <option value='18' ")
                .append(day.equalsIgnoreCase("18") ? " selected " : "").append(">18</option>").append("    <option value='19' ")
                .append(day.equalsIgnoreCase("19") ? " selected " : "").append(">19</option>").append("    <option value='20' ")
                .append(day.equalsIgnoreCase("20") ? " selected " : "").append(">20</option>").append("    <option value='21' ")
                .append(day.equalsIgnoreCase("21") ? " selected " : "").append(">21</option>").append("    <option value='22' ")
                .append(day.equalsIgnoreCase("22") ? " selected " : "").append(">22</option>").append("    <option value='23' ")
                .append(day.equalsIgnoreCase("23") ? " selected " : "").append(">23</option>").append("    <option value='24' ")
                .append(day.equalsIgnoreCase("24") ? " selected " : "").append(">24</option>").append("    <option value='25' ")
                .append(day.equalsIgnoreCase("25") ? " selected " : "").append(">25</option>").append("    <option value='26' ")
                .append(day.equalsIgnoreCase("26") ? " selected " : "").append(">26</option>").append("    <option value='27' ")
                .append(day.equalsIgnoreCase("27") ? " selected " : "").append(">27</option>").append("    <option value='28' ")
                .append(day.equalsIgnoreCase("28") ? " selected " : "").append(">28</option>").append("    <option value='29' ")
                .append(day.equalsIgnoreCase("29") ? " selected " : "").append(">29</option>").append("    <option value='30' ")
                .append(day.equalsIgnoreCase("30") ? " selected " : "").append(">30</option>").append("    <option value='31' ")
                .append(day.equalsIgnoreCase("31") ? " selected " : "").append(">31</option>").append("</select>").append("<select  ")
                .append(required ? " required=\"required\" " : "")
                .append(" onchange=\"if(this.value=='' || this.previousElementSibling.value=='')this.previousElementSibling.previousElementSibling.value=''; else this.previousElementSibling.previousElementSibling.value=this.nextElementSibling.value+'-'+this.value+'-'+this.previousElementSibling.value;\"")
                .append(">").append("    <option value='' ")
                .append(month.equalsIgnoreCase("") ? " selected " : "").append("> </option>")

                .append("    <option value='01' ").append(month.equalsIgnoreCase("01") ? " selected " : "").append(">Jan</option>").append("    <option value='02' ").append(month.equalsIgnoreCase("02") ? " selected " : "")
                .append(">Feb</option>").append("    <option value='03' ").append(month.equalsIgnoreCase("03") ? " selected " : "").append(">Mar</option>").append("    <option value='04' ")
                .append(month.equalsIgnoreCase("04") ? " selected " : "").append(">Apr</option>").append("    <option value='05' ").append(month.equalsIgnoreCase("05") ? " selected " : "").append(">May</option>")
                .append("    <option value='06' ").append(month.equalsIgnoreCase("06") ? " selected " : "").append(">Jun</option>").append("    <option value='07' ").append(month.equalsIgnoreCase("07") ? " selected " : "")
                .append(">Jul</option>").append("    <option value='08' ").append(month.equalsIgnoreCase("08") ? " selected " : "").append(">Aug</option>").append("    <option value='09' ")
                .append(month.equalsIgnoreCase("09") ? " selected " : "").append(">Sep</option>").append("    <option value='10' ").append(month.equalsIgnoreCase("10") ? " selected " : "").append(">Oct</option>")
                .append("    <option value='11' ").append(month.equalsIgnoreCase("11") ? " selected " : "").append(">Nov</option>").append("    <option value='12' ").append(month.equalsIgnoreCase("12") ? " selected " : "")
                .append(">Dec</option>").append("  </select>")
                .append("<input type='text' maxlength='4'  value='" + (year.isEmpty() ? "2020" : year) + "' style='width:50px;display:none;' onblur=\"if(this.value=='') this.value='2020'; if(this.previousElementSibling.value!='' &&  this.previousElementSibling.previousElementSibling.value!='') this.previousElementSibling.previousElementSibling.previousElementSibling.value=this.value+'-'+this.previousElementSibling.value+'-'+this.previousElementSibling.previousElementSibling.value;\" />")
                .append("<button title='Show year' class=\"btn btn-default \" style='width:20px;height:33px;margin:0;padding:0;' onclick=\"this.previousElementSibling.style.display='inline';this.parentNode.removeChild(this); return false;\" ><i class=\"fa fa-caret-right\"></i></button>").toString());

        // Closes the input group, holder and form-group divs. Just before this, the year box is
        // written hidden, holding the parsed year or a fixed default year. It refills that default
        // when left empty and rebuilds the date on blur once month and day are chosen. The Show
        // year button reveals the box, removes itself and returns false so it does not submit the
        // form.
        appendString(sb, "</div></div></div>");

    }

    /**
     * Uses startDate and stopDate as the request parameter names.
     */
    public static void appendDefaultDateRange(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {

        appendDateRange(request, sb, settings, "", "");
    }

    /**
     * Reads the start, the end and a time factor from the request, the time factor under the start
     * name plus _timefactor. With empty names these are startDate, stopDate and
     * startDate_timefactor. Blank parameters stay empty strings.
     */
    public static void appendDateRange(HttpServletRequest request, StringBuilder sb, SessionSettings settings, String startParam, String endParam) {
        String startDate = "";
        String endDate = "";
        String timefactor = "";

        if (startParam.isEmpty()) {
            startParam = "startDate";
        }
        if (endParam.isEmpty()) {
            endParam = "stopDate";
        }
        if (isNotBlank(getRequestValue(request, startParam))) {
            // SQL escaping is applied first and HTML escaping second, so the text written is the
            // HTML-escaped form of the SQL-escaped value.
            startDate = escapeHtmlAttribute(escapeSqlString(getRequestValue(request, startParam)));
        }
        if (isNotBlank(getRequestValue(request, endParam))) {
            endDate = escapeHtmlAttribute(escapeSqlString(getRequestValue(request, endParam)));
        }
        if (isNotBlank(getRequestValue(request, startParam + "_timefactor"))) {
            timefactor = escapeHtmlAttribute(escapeSqlString(getRequestValue(request, startParam + "_timefactor")));
        }

        // Passes on the translated Duration of time label and false for both flags.
        appendDateRangeWithTime(sb, settings, translate(settings, "Duration of time"), startParam, startDate, endParam, endDate, timefactor, false, false);
    }

    /**
     * Null in gives null out; otherwise it makes the same five replacements as the other escapers
     * here.
     */
    private static String escapeHtmlAttribute(String text) {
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

    public static void appendDurationInput(StringBuilder sb, SessionSettings settings, String startDate, String endDate, String timefactor) {
        // Uses the translated default label.
        appendDurationRange(sb, settings, translate(settings, "Duration of time"), startDate, endDate, timefactor);
    }

    public static void appendDurationRange(StringBuilder sb, SessionSettings settings, String label, String startDate, String endDate, String timefactor) {
        // Leaves both names empty.
        appendDateRangeWithTime(sb, settings, label, "", startDate, "", endDate, timefactor, false, false);
    }

    public static void appendDefaultRange(HttpServletRequest request, StringBuilder sb, SessionSettings settings) {
        // Forwards to appendDateRangeFromRequest with empty names.
        appendDateRangeFromRequest(request, sb, settings, "", "");
    }


	// Writers for date, time, level, department, location, currency and country form fields.


  public static void addDateTimeField(StringBuilder sb, SessionSettings sessionSettings, String name, String value, String title,
      boolean required) {
    // Empty arguments take defaults: title Date/Time, value the current local date-time for the
    // session's time-zone offset, and name Date. Because the empty check runs before the -1 check,
    // passing -1 is the only way to get an empty input.
    if (title.isEmpty())
      title = translate(sessionSettings, "Date/Time");
    String nowDate = formatDateTimeLocal(sessionSettings.timeZoneOffset);

    if (value.isEmpty())
      value = nowDate;

    // none
    if (value.equals("-1"))
      value = "";

    if (name.isEmpty())
      name = "Date";

    // value and valueb receive the same escaped text. The pattern accepts either T or a space
    // between date and time, and the title ends with the current date-time as an example.
    appendString(sb, "<div class=\"form-group\">"//
        + (title.isEmpty() ? "" : //
            "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title + ":</label>" + "\n")//
        + "<div class=\"col-sm-8 contol-holder \">"//
        + "<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""
        + name  //
        +"\""
        +"  value=\"" + encodeAttributeValue(value)
        +"\" valueb=\"" + encodeAttributeValue(value)
        +"\""
        +"  placeholder=\"YYYY-MM-DD HH:mm\""
        +" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\""
        +" title=\"" + translate(sessionSettings, "Enter a valid date and time e.g. ") + nowDate + "\""
        +" "+(required ? "required=\"required\"" : "") + " />"
        + "</div></div>");
  }

  /*
   * @param String name = "date"
   *
   * @param String value = "2021-12-05T18:15"
   */
  public static void addDateTimeInput(//
      StringBuilder sb, //
      SessionSettings sessionSettings, //
      String name, String value, boolean required) {
    // Unlike addDateTimeField, this sets no defaults: an empty value or -1 is written unchanged.
    String valueb = value; // the value as it was passed in

    String nowDate = formatDateTimeLocal(sessionSettings.timeZoneOffset);

    // A space separator becomes T, and ":00" is added whenever the result is shorter than 19
    // characters, so a 16-character YYYY-MM-DDTHH:mm value becomes the 19-character form with
    // seconds. valueb keeps the text exactly as passed.
    if (!value.isEmpty() && !value.equals("-1")) {
      value = value.replace(" ", "T");
      if (value.length() < 19) {
        value += ":00";
      }
    }

    appendString(sb, //
        "<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""
            + name //
            + "\""
            + "  value=\"" + encodeAttributeValue(value) //
            + "\" valueb=\"" + encodeAttributeValue(valueb) //
            + "\""
            + "  placeholder=\"YYYY-MM-DD hh:mm\""//
            + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\""//
            + " title=\"" + translate(sessionSettings, "Enter a valid date and time e.g. ") + nowDate + "\""//
            + " " + (required ? "required=\"required\"" : "") + " />");
  }



  public static void addEmptyDateRange(StringBuilder sb, SessionSettings sessionSettings) {
    // Empty dates default to now, and true makes both inputs required.
    appendDateRange(sb, sessionSettings, "", "", "", "", "", true);
  }


  public static void addDateRange(StringBuilder sb, SessionSettings sessionSettings, String startDate, String stopDate) {
    // Passes the two dates with the default label and names, and makes both required.
    appendDateRange(sb, sessionSettings, "", "", startDate, "", stopDate, true);
  }



  public static void appendDateRange(StringBuilder sb, SessionSettings sessionSettings, String title, String name1,
      String startDate, String name2, String stopDate, boolean required) {
    // Applies the defaults of addDateTimeField to each end: an empty date becomes now, -1 becomes
    // empty, and empty names become startDate and stopDate. Each end gets a From or To caption, a
    // datetime-local input whose value and valueb carry the same text, and the required flag.
    if (title.isEmpty())
      title = translate(sessionSettings, "Duration of time");

    String nowDate = formatDateTimeLocal(sessionSettings.timeZoneOffset);

    if (startDate.isEmpty())
      startDate = nowDate;
    if (stopDate.isEmpty())
      stopDate = nowDate;

    // none
    if (startDate.equals("-1"))
      startDate = "";
    if (stopDate.equals("-1"))
      stopDate = "";

    String timeSummary = translate(sessionSettings, "No Dates");
    if (!startDate.isEmpty() || !stopDate.isEmpty())
      timeSummary = startDate.equals(nowDate) && stopDate.equals(nowDate) //
          ? translate(sessionSettings, "Today")
          : translate(sessionSettings, "From") + ":<span class='text-info margin'>" + startDate + "</span>"//
              + " " + translate(sessionSettings, "To") + ":<span class='text-info margin'>" + stopDate + "</span>";

    String startDateValue = startDate;
    String stopDateValue = stopDate;
    // These default names match the ones the request-reading appendDateRange looks up.
    if (name1.isEmpty())
      name1 = "startDate";
    if (name2.isEmpty())
      name2 = "stopDate";

    appendString(sb,
        "<div class=\"form-group\">"//
            + (title.isEmpty() ? "" : //
                "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title
                    + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"//
            + "<div class=\"input-group\">"//
            + "<div class='col-sm-6 no-margin no-padding' >" + translate(sessionSettings, "From")
            + ":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""
            + name1 //
            + "\""
            + "  value=\"" + encodeAttributeValue(startDateValue) //
            + "\" valueb=\"" + encodeAttributeValue(startDate) + "\" "
            + " placeholder=\"YYYY-MM-DD HH:mm\""//
            + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\""//
            + "  title=\"" + translate(sessionSettings, "Enter a valid date and time e.g. ") + nowDate + "\""//
            + " " + (required ? "required=\"required\"" : "") + " /></div>"
            + "<div class='col-sm-6 no-margin no-padding'>" + translate(sessionSettings, "To")
            + ":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\""
            + name2 //
            + "\""
            + " value=\"" + encodeAttributeValue(stopDateValue) //
            + "\" valueb=\"" + encodeAttributeValue(stopDate) + "\""
            + "  placeholder=\"YYYY-MM-DD HH:mm\""//
            + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\""//
            + "  title=\"" + translate(sessionSettings, "Enter a valid date and time e.g. ") + nowDate + "\""//
            + " " + (required ? "required=\"required\"" : "") + " /></div>"
            + "</div>" + "</div>"//
            + "</div>");
  }



  /**
   * Uses the same defaults as addDateTimeField, with Time as title and name and the current time
   * for the session offset. step=1 lets seconds be entered, and the pattern accepts hh:mm or
   * hh:mm:ss.
   */
  public static void addTimeField(StringBuilder sb, SessionSettings sessionSettings, String name, String value, String title,
      boolean required) {
    if (title.isEmpty())
      title = translate(sessionSettings, "Time");

    String nowTime = currentTimePattern(sessionSettings.timeZoneOffset);
    if (value.isEmpty())
      value = nowTime;

    // none
    if (value.equals("-1"))
      value = "";

    if (name.isEmpty())
      name = "Time";

    appendString(sb, "<div class=\"form-group\">"//
        + (title.isEmpty() ? "" : //
            "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title + ":</label>" + "\n")//
        + "<div class=\"col-sm-8 contol-holder \">"//
        + "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
        + name  //
        +"\""
        + "  value=\"" + encodeAttributeValue(value)
        +"\""
        +"  placeholder=\"hh:mm:ss\" step=1"
        +" pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\""
        +" "+(required ? "required=\"required\"" : "") + " />"
        + "</div></div>");
  }
  
  
  /**
   * @param String name = "Time"
   * @param String value = "12:35"
   */
  public static void addTimeInput(//
      StringBuilder sb, //
      SessionSettings sessionSettings, //
      String name, String value, boolean required) {
    // Bare time input without the form-control class, a title or defaults; the value is written as
    // given after escaping.
    appendString(sb, "<input type=\"time\" timepicker=\"1\"  name=\""
        + name //
        + "\""
        + "  value=\"" + encodeAttributeValue(value)
        +"\" "
        +"  placeholder=\"hh:mm:ss\" step=1"
        +" pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\" "
        +" "+(required ? "required=\"required\"" : "") + " />");
  }

  public static void addTimeRange(StringBuilder sb, SessionSettings sessionSettings, String startDate, String stopDate) {
    // Empty From and To values default to now, and neither input is required.
    appendTimeRange(sb, sessionSettings, "", "", startDate, "", stopDate, false);
  }

  public static void addNamedTimeRange(StringBuilder sb, SessionSettings sessionSettings, String title, String startDate,
      String stopDate) {
    // Same as addTimeRange, with the caller's label.
    appendTimeRange(sb, sessionSettings, title, "", startDate, "", stopDate, false);
  }

  public static void addEmptyTimeRange(StringBuilder sb, SessionSettings sessionSettings) {
    // Passing -1 for both ends gives two empty inputs instead of the current time.
    appendTimeRange(sb, sessionSettings, "", "", "-1", "", "-1", false);
  }



  public static void appendTimeRange(StringBuilder sb, SessionSettings sessionSettings, String title, String name1,
      String startTime, String name2, String stopTime, boolean required) {
    // Time version of appendDateRange: empty times become now, -1 becomes empty, empty names
    // become startTime and stopTime, and each input's title gives the current time as an example.
    if (title.isEmpty())
      title = translate(sessionSettings, "Duration of time");

    String nowTime = currentTimePattern(sessionSettings.timeZoneOffset);
    if (startTime.isEmpty())
      startTime = nowTime;
    if (stopTime.isEmpty())
      stopTime = nowTime;

    // none
    if (startTime.equals("-1"))
      startTime = "";
    if (stopTime.equals("-1"))
      stopTime = "";

    if (name1.isEmpty())
      name1 = "startTime";
    if (name2.isEmpty())
      name2 = "stopTime";
    appendString(sb, //
        "<div class=\"form-group\">"//
            + (title.isEmpty() ? "" : //
                "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title
                    + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"//
            + "<div class=\"input-group\">"
            + "<div class='col-sm-6 no-margin no-padding' >" + translate(sessionSettings, "From")
            + ":<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
            + name1 //
            + "\""
            + "  value=\"" + encodeAttributeValue(startTime)
            + "\""
            + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\""
            + "  title=\"" + translate(sessionSettings, "Enter a valid time e.g. ") + nowTime + "\" "
            + (required ? "required=\"required\"" : "") + " /></div>"//
            + "<div class='col-sm-6 no-margin no-padding'>" + translate(sessionSettings, "To")
            + ":<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
            + name2 //
            + "\" value=\"" + encodeAttributeValue(stopTime)
            + "\""
            + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"" //
            + "  title=\"" + translate(sessionSettings, "Enter a valid time e.g. ") + nowTime + "\" "
            + (required ? "required=\"required\"" : "") + " /></div>" //
            + "</div>"
            + "</div>"
            + "</div>");
  }

  /* LEVEL */
  public static void addEmptyTimeField(StringBuilder sb, SessionSettings sessionSettings) {
    // Writes the Level select with Any chosen and no change handler.
    addLevelSelect(sb, sessionSettings, "", null);
  }

  /**
   * An empty or null selected marks Any, whose value is empty, as selected. Level options are
   * numbered from 1 by their position in levelNames: with names A, B, C and selected 2, option B
   * with value 2 is selected.
   */
  public static void addLevelSelect(StringBuilder sb, SessionSettings sessionSettings, String selected, String onChangeMethod) {
    String sel = "";
    if (isBlank(selected))
      sel = " selected";
    appendString(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">"
        + translate(sessionSettings, "Level") + ":</label>" + "<div class=\"col-sm-8 contol-holder \">"
        + "<select class=\"form-control\" name=\"Level\" "//
        + (isNotBlank(onChangeMethod) ? " onchange=\"" + onChangeMethod + "\" " : "") + ">"//
        + "<option value=\"\" " + sel + ">" + translate(sessionSettings, "Any") + "</option>");

    // selected is compared with equals, so it must not be null when levelNames has entries. Null is
    // only handled by the isBlank check above.
    String selectThis = "";
    if (sessionSettings.levelNames != null)
      for (int i = 0; i < sessionSettings.levelNames.size(); i++) {
        selectThis = (selected.equals(i + 1 + "")) ? " selected" : "";
        appendString(sb,
            "<option value=\"" + (i + 1) + "\" " + selectThis + ">" + sessionSettings.levelNames.get(i) + "</option>");
      }
    appendString(sb, "</select></div></div>");
  }

  /* Class - DEPARTMENT */
  public static void addEmptyDeptSelect(StringBuilder sb, SessionSettings sessionSettings) {
    // Department select with Any chosen and no handler.
    addDeptSelect(sb, sessionSettings, "", null);
  }

  /**
   * Same layout as the level select, but it lists departmentNames under DeptID. The label comes from
   * the session's department label.
   */
  public static void addDeptSelect(StringBuilder sb, SessionSettings sessionSettings, String selected, String onChangeMethod) {
    String sel = "";
    if (isBlank(selected))
      sel = " selected";
    appendString(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">"
        + translate(sessionSettings, sessionSettings.getDepartmentLabel()) + ":</label>" + "<div class=\"col-sm-8 contol-holder \">"
        + "<select class=\"form-control\" name=\"DeptID\" "//
        + (isNotBlank(onChangeMethod) ? " onchange=\"" + onChangeMethod + "\" " : "") + ">"//
        + "<option value=\"\" " + sel + ">" + translate(sessionSettings, "Any") + "</option>");

    String selectThis = "";
    if (sessionSettings.departmentNames != null)
      for (int i = 0; i < sessionSettings.departmentNames.size(); i++) {
        // Option values are the 1-based position in departmentNames, compared with selected as
        // text, so selected must be 1, 2 and so on to match.
        selectThis = (selected.equals(i + 1 + "")) ? " selected" : "";
        appendString(sb,
            "<option value=\"" + (i + 1) + "\" " + selectThis + ">" + sessionSettings.departmentNames.get(i) + "</option>");
      }
    appendString(sb, "</select></div></div>");
  }

  /* LOCATION */
  public static void addEmptyLocationSelect(StringBuilder sb, SessionSettings sessionSettings) {
    // Location selector with nothing chosen, the default access list and no handler.
    addLocationSelectFull(sb, sessionSettings, "", null, "");
  }

  public static void addLocationField(StringBuilder sb, SessionSettings sessionSettings, boolean multiple) {
    // multiple is passed in the optional position, which makes the select multiple and drops the
    // All/Global option.
    addLocationSelector(sb, sessionSettings, "", null, "", "", multiple);
  }

  public static void addLocationOnChange(StringBuilder sb, SessionSettings sessionSettings, String multi) {
    // The caller's multi is the comma-separated access list checked before the select is shown.
    addLocationSelectFull(sb, sessionSettings, "", multi, "");
  }
  
  public static void addLocationForId(StringBuilder sb, SessionSettings sessionSettings, String id) {
    // Here id is the preselected location.
    addLocationSelectFull(sb, sessionSettings, id, null, "");
  }

  public static void addLocationSelectOptional(StringBuilder sb, SessionSettings sessionSettings, String selected,
      boolean optional) {
    // optional set to true gives a multi-choice select without the All/Global entry.
    addLocationSelector(sb, sessionSettings, selected, null, "", "", optional);
  }

  public static void addLocationSelectWithHandler(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String multi) {
    addLocationSelectFull(sb, sessionSettings, selected, multi, "");
  }

  public static void addLocationSelectFull(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String multi, String onChangeMethod) {
    addLocationSelector(sb, sessionSettings, selected, multi, onChangeMethod, "", false);
  }

  public static void addLocationFieldFull(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String multi, String onChangeMethod, String requiredId) {
    addLocationSelector(sb, sessionSettings, selected, multi, onChangeMethod, requiredId, false);
  }

  public static void addLocationSelector(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String multi, String onChangeMethod, String requiredId, boolean optional) {
    // The name is always LocationID, and the label is the translated office location label.
    String id = "LocationID";
    String requiredTitle = translate(sessionSettings, sessionSettings.getOfficeLocationLabel());
    addLocationSelectorCore(sb, sessionSettings, id, requiredTitle, selected, multi, onChangeMethod, requiredId, optional);
  }

  /* LOCATIONS */
  public static void addLocationSelectorCore(StringBuilder sb, SessionSettings sessionSettings, String id, String requiredTitle,
      String selected, String multi, String onChangeMethod, String requiredId, boolean optional) {
    // A null multi falls back to 35 as the access list. The select is written only when
    // MultiOfficeLocation is 1 and either multi is -1, which skips the access check, or multi is
    // not blank and isAccessAllowedCsv accepts it. In every other case a hidden input is written
    // instead.
    if (multi == null)
      multi = "35"; // change office location default

    // if multi-location allowed and is allowed to changed locations
    if (sessionSettings.getMultiOfficeLocation() == 1
        && (multi.equals("-1") || isNotBlank(multi) && sessionSettings.isAccessAllowedCsv(multi))) {
      String none = "";
      if (isBlank(selected))
        none = " selected";
      appendString(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + requiredTitle
          + "  :</label>" + "<div class=\"col-sm-8 contol-holder\">"//
          + "<select class=\"form-control LocationID\" name=\"" + id + "\"  "
          + (isNotBlank(requiredId) ? " id=\"" + requiredId + "\" " : "")
          + (isNotBlank(onChangeMethod) ? " onchange=\"" + onChangeMethod + "\" " : "") //
          + (optional ? " multiple " : "") + ">"//
          + (optional ? "" : "<option value=\"\" " + none + ">" + translate(sessionSettings, "All/Global") + "</option>"));

      String sel = "";
      if (sessionSettings.officeLocations != null)
        for (int i = 0; i < sessionSettings.officeLocations.size(); i++) {
          // Only enabled locations are listed. When allowedLocationIds is set, only those whose
          // 1-based position it contains are listed. The value is that position, so the second
          // location has value 2, and the text is the location's string form.
          if (sessionSettings.officeLocations.get(i).isEnabled()
              && (sessionSettings.allowedLocationIds == null || containsId(i + 1, sessionSettings.allowedLocationIds))) {
            sel = (selected.equals(i + 1 + "")) ? " selected" : "";
            appendString(sb,
                "<option value=\"" + (i + 1) + "\" " + sel + ">" + sessionSettings.officeLocations.get(i) + "</option>");
          }
        }
      appendString(sb, "</select></div></div>");
      // Returning here stops the hidden input below from also being written.
      return;
    }

    // When there is no select, a blank selected falls back to the session's location id, so the
    // form always submits a location.
    if (isBlank(selected))
      selected = sessionSettings.getLocationId() + "";
    appendString(sb, "<input class=\"LocationID\"  name=\"" + id + "\" type=\"hidden\" value=\"" + encodeAttributeValue(selected) + "\" />");
  }

  /**
   * Uses the same access rules and options as addLocationSelectorCore, but writes only the bare
   * select named LocationID, always with All/Global, and with no form-group wrapper and no
   * multiple option.
   */
  public static void addLocationDropdown(StringBuilder sb, SessionSettings sessionSettings, String selected, String multi,
      String onChangeMethod, String requiredId) {
    if (multi == null)
      multi = "35"; // change office location default

    // if multi-location allowed and is allowed to changed locations
    if (sessionSettings.getMultiOfficeLocation() == 1
        && (multi.equals("-1") || isNotBlank(multi) && sessionSettings.isAccessAllowedCsv(multi))) {
      String none = "";
      if (isBlank(selected))
        none = " selected";
      appendString(sb,
          "<select class=\"form-control LocationID\" name=\"LocationID" + "\"  "
              + (isNotBlank(requiredId) ? " id=\"" + requiredId + "\" " : "")
              + (isNotBlank(onChangeMethod) ? " onchange=\"" + onChangeMethod + "\" " : "") + ">"//
              + "<option value=\"\" " + none + ">" + translate(sessionSettings, "All/Global") + "</option>");

      String sel = "";
      if (sessionSettings.officeLocations != null)
        for (int i = 0; i < sessionSettings.officeLocations.size(); i++) {
          if (sessionSettings.officeLocations.get(i).isEnabled()
              && (sessionSettings.allowedLocationIds == null || containsId(i + 1, sessionSettings.allowedLocationIds))) {
            sel = (selected.equals(i + 1 + "")) ? " selected" : "";
            appendString(sb,
                "<option value=\"" + (i + 1) + "\" " + sel + ">" + sessionSettings.officeLocations.get(i) + "</option>");
          }
        }
      appendString(sb, "</select>");
      return;
    }

    if (isBlank(selected))
      selected = sessionSettings.getLocationId() + "";
    appendString(sb, "<input class=\"LocationID\"  name=\"LocationID\" type=\"hidden\" value=\"" + encodeAttributeValue(selected) + "\" />");
  }

  public static void addRequiredLocationSelect(StringBuilder sb, SessionSettings sessionSettings, String id,
      String selected, String requiredTitle, boolean required, String multi) {
    // Always writes the select, with no multi-office or access check, and uses multi as the
    // onchange script. none stays empty, so All/Global is never marked; when no location matches
    // selected, the browser shows the first option.
    String none = "";
    appendString(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">"
        + (required ? "<span class='red'>* </span>" : "") + requiredTitle + ":</label>"//
        + "<div class=\"col-sm-8 contol-holder\">"//
        + "<select class=\"form-control LocationID\" name=\"" + id + "\"  "
        + (required ? " required=\"required\" " : "")
        + (isNotBlank(multi) ? " onchange=\"" + multi + "\" " : "") + ">"//
        + "<option value=\"\" " + none + ">" + translate(sessionSettings, "All/Global") + "</option>");

    String sel = "";
    if (sessionSettings.officeLocations != null)
      for (int i = 0; i < sessionSettings.officeLocations.size(); i++) {
        if (sessionSettings.officeLocations.get(i).isEnabled()
            && (sessionSettings.allowedLocationIds == null || containsId(i + 1, sessionSettings.allowedLocationIds))) {
          sel = (selected.equals(i + 1 + "")) ? " selected" : "";
          appendString(sb,
              "<option value=\"" + (i + 1) + "\" " + sel + ">" + sessionSettings.officeLocations.get(i) + "</option>");
        }
      }
    appendString(sb, "</select></div></div>");
  }

  /* CURRENCY, CURRENCYID */
  public static void addCurrencySelectRequired(StringBuilder sb, SessionSettings sessionSettings) {
    addCurrencySelectCore(sb, sessionSettings, "", "", true, translate(sessionSettings, "Currency"), null, null);
  }

  public static void addCurrencySelectRequiredValue(StringBuilder sb, SessionSettings sessionSettings, String currencyId) {
    addCurrencySelectCore(sb, sessionSettings, "", currencyId, true, translate(sessionSettings, "Currency"), null, null);
  }

  public static void addCurrencySelectValue(StringBuilder sb, SessionSettings sessionSettings, String currencyId) {
    addCurrencySelectCore(sb, sessionSettings, "", currencyId, false, translate(sessionSettings, "Currency"), null, null);
  }

  /**
   * Writes a currency select. onchange and id are written, each only when
   * not blank. A blank currencyId leaves currencyId_i at -1, which means nothing is chosen.
   */
  public static void addCurrencySelectCore(//
      StringBuilder sb, SessionSettings sessionSettings, //
      String name, String currencyId, boolean required, String title, String onchange,
      String id) {
    int currencyId_i = -1;
    // parseIntStripped turns a non-blank currencyId into the number compared with each currency's
    // id, and the select's name defaults to Currency.
    if (isNotBlank(currencyId))
      currencyId_i = parseIntStripped(currencyId);
    if (name.isEmpty())
      name = "Currency";

    appendString(sb, "<div class=\"form-group\">" + (title.isEmpty() ? "" : //
        "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title + ":</label>")
        + "<div class=\"col-sm-8 contol-holder \">"//
        + "<select class=\"form-control\" name=\"" + name + "\" "
        + (isNotBlank(id) ? " id=\"" + id + "\" " : "")
        + (isNotBlank(onchange) ? " onchange=\"" + onchange + "\" " : "")
        + (required ? " required=\"required\" " : "") + ">");

    // With multiple currencies, the first option is All/Any with an empty value and rate 1,
    // selected when no id was given. One option per currency follows, carrying its rate, symbol,
    // name and word as attributes. currencyId 3 selects the currency whose getId returns 3.
    if (sessionSettings.isMultiCurrency() && sessionSettings.currencies != null) {
      appendString(sb, "<option "//
          + "togcrate='1'"//
          + " valuesymbol=\"" + ""
          + "\" "//
          + " valuename=\"" + "" + "\""//
          + " valueword=\"" + "" + "\""//
          + " value=\""
          + "" + "\" "
          + (currencyId_i == -1 ? " selected " : "") + ">" + translate(sessionSettings, "All/Any") + "</option>");
      boolean isSelected = false;
      for (Currency c : sessionSettings.currencies) {
        isSelected = (currencyId_i == c.getId());
        appendString(sb, "<option "//
            + "togcrate=\"" + c.getRate()
            + "\""//
            + " valuesymbol=\"" + c.getSymbol()
            + "\"  "//
            + " valuename=\"" + c.getName() + "\""//
            + " valueword=\"" + c.getWord() + "\""//
            + " value=\"" + c.getId() + "\" "//
            + (isSelected ? " selected " : "") + ">" //
            + c.getName() + " " + c.getWord()
            + "</option>");
      }
    } else
      appendString(sb, "<option "//
          + "togcrate='1'"//
          + " valuesymbol=\"" + sessionSettings.getCurrencyHtmlEntity()
          + "\" "//
          + " valuename=\"" + sessionSettings.getCurrencyName() + "\" valueword=\""//
          + sessionSettings.getCurrencyWord() + "\"  value=\"" + sessionSettings.getCurrency() + "\" >"//
          + sessionSettings.getCurrencyName() + " " + sessionSettings.getCurrencyWord() + "</option>");
    // In the single-currency branch above, the one option describes the session's own currency,
    // with its HTML entity as the symbol. This line closes the select and both wrapper divs.
    appendString(sb, "</select></div></div>");
  }

  /* COUNTRY, COUNTRYID */
  public static void addCountrySelect(StringBuilder sb, SessionSettings sessionSettings) {
    // Country select named Country, with nothing selected, not required and no onchange.
    addCountrySelectCore(sb, sessionSettings, "", "", false, translate(sessionSettings, "Country"), null);
  }

  public static void addCountrySelectValue(StringBuilder sb, SessionSettings sessionSettings, String selected) {
    addCountrySelectCore(sb, sessionSettings, "", selected, false, translate(sessionSettings, "Country"), null);
  }

  public static void addCountrySelectLabeled(StringBuilder sb, SessionSettings sessionSettings, String selected,
      String title) {
    addCountrySelectCore(sb, sessionSettings, "", selected, false, title, null);
  }

  public static void addCountrySelectNamed(StringBuilder sb, SessionSettings sessionSettings, String id, String selected,
      String title) {
    // id becomes the select's name.
    addCountrySelectCore(sb, sessionSettings, id, selected, false, title, null);
  }

  /**
   * The parameters work by position: id is the select's name and defaults to Country, id1 is the
   * selected country, and requiredTitle is written as the onchange script when not blank. A blank
   * id1 marks the leading Any option as selected.
   */
  public static void addCountrySelectCore(//
      StringBuilder sb, SessionSettings sessionSettings, String id, String id1, boolean required, String title,
      String requiredTitle) {
    String none = "";
    if (isBlank(id1))
      none = " selected";
    if (id.isEmpty())
      id = "Country";

    appendString(sb, "<div class=\"form-group\">" + (title.isEmpty() ? "" : //
        "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + title + ":</label>") +
        "<div class=\"col-sm-8 contol-holder \">"
        + "<select class=\"form-control select2\" name=\"" + id + "\" "
        + (isNotBlank(requiredTitle) ? " onchange=\"" + requiredTitle + "\" " : "")
        + (required ? " required=\"required\" " : "") + ">");//

    // The country options come from countryOptions, with id1 as the selected value.
    appendString(sb, "<option value=\"\" " + none + ">" + translate(sessionSettings, "Any") + "</option>"
        + countryOptions(id1));
    appendString(sb, "</select></div></div>");
  }

  /**
   * Escapes the five characters that are special in HTML attributes or text. For example, a"b<c
   * becomes a&quot;b&lt;c. Null input returns null, not an empty string.
   */
  private static String encodeAttributeValue(String s) {
    if (s == null)
      return null;
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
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


}
