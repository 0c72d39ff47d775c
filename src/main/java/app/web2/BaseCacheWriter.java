package app.web2;

import app.session.SessionSettings;

// Writes the HTML head, script and stylesheet markup, choosing CDN or local asset links from the
// session settings.
public class BaseCacheWriter extends HtmlPageBase {
	/**
	 * Opens the html and head elements; writeHeadEnd must follow later to close the head.
	 */
	public static void writeDocumentStart(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, "<!DOCTYPE html><html ><head><link rel='SHORTCUT ICON' href=\"res/img/icon.png\" />");
	}

	/**
	 * Falls back to the session's fullName only when titleName is null; an empty titleName still
	 * produces an empty title element.
	 */
	public static void writeTitle(StringBuilder stringBuilder, SessionSettings sessionSettings, String titleName) {
		if (titleName == null)
			write(stringBuilder, "<title>" + sessionSettings.fullName + "</title>");
		else
			write(stringBuilder, "<title>" + titleName + "</title>");

	}

	/**
	 * Several no-cache meta tags are written so the page itself is not reused from a browser
	 * cache.
	 */
	public static void writeMetaTags(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, "<meta charset=\"utf-8\">" +
				"<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">" +
				"<meta content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, shrink-to-fit=no\" name=\"viewport\">" +
				"<meta http-equiv=\"cache-control\" content=\"max-age=0\" />" +
				"<meta http-equiv=\"cache-control\" content=\"no-cache\" />" +
				"<meta http-equiv=\"expires\" content=\"0\" />" +
				"<meta http-equiv=\"pragma\" content=\"no-cache\" />");
	}

	public static void writeHeadEnd(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, "</head>");

	}

	public static void writeJquery(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		// CDN links are used only when isWeb is true and the "usecdn4static" property allows it;
		// otherwise the same library is loaded from res/js. Every writer in this class uses the
		// same test.
		String jqueryContent = (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")) ? "<script src=\"//cdnjs.cloudflare.com/ajax/libs/jquery/3.4.1/jquery.min.js\" integrity=\"sha256-CSXorXvZcTkaix6Yvo6HppcZGetbYMGWSFlBw8HfCJo=\" crossorigin=\"anonymous\"></script>" : "<script src=\"res/js/jquery-3.4.1.min.js\" ></script>";
		write(stringBuilder, jqueryContent);
	}

	public static void writeCryptoJs(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		// Loaded async, so page scripts must not assume CryptoJS exists while the page is still
		// parsing.
		String issueContent = (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")) ? "<script async  src=\"//cdnjs.cloudflare.com/ajax/libs/crypto-js/3.1.9-1/crypto-js.min.js\" integrity=\"sha256-u6BamZiW5tCemje2nrteKC2KoLIKX9lKPSpvCkOhamw=\" crossorigin=\"anonymous\"></script>" : "<script async  src=\"res/js/crypto-js.3.1.9-1.min.js\" ></script>";
		write(stringBuilder, issueContent);
	}

	public static void writeTableFilter(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, "<script async  src=\"res/js/tablefilter.js?id=2\" ></script>");

	}

	// Adds the polyfills that older browsers need, depending on the detected device and browser version.
	public static void writePolyfills(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		// deviceSuffix and deviceType are dereferenced without a null check, so both must be set
		// before this method is called.
		String deviceSuffix = sessionSettings.deviceSuffix;
		String deviceType = sessionSettings.deviceType;
		float rateValue = sessionSettings.rateValue;

		// rateValue is a float widened to double for these comparisons. For example, 10.1f becomes
		// about 10.1000004, so a Safari version of exactly 10.1 is not below 10.1 and gets no
		// polyfill, while 10.0 does.
		boolean needToLE10 = deviceSuffix.equalsIgnoreCase("mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 10.1;

		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 10.3;
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 10.3;

		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("ChromeIOS") && rateValue < 10.3;
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("ChromeIOS") && rateValue < 10.3;

		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("FirefoxIOS") && rateValue < 10.3;
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("FirefoxIOS") && rateValue < 10.3;

		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("Firefox") && rateValue < 44;
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("Chrome") && rateValue < 42;
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("Opera") && rateValue < 29;

		// Edge and IE always get the polyfill, whatever their version.
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("Edge");
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("IE");
		if (needToLE10) {
			write(stringBuilder, (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
					? "<script src=\"//cdnjs.cloudflare.com/ajax/libs/babel-polyfill/7.4.4/polyfill.min.js\" integrity=\"sha256-lu1gm0Fb5u5n6tuNLefOZNE96ckovOjhNzvsl+Iz50w=\" crossorigin=\"anonymous\"></script>"
					: "<script   src=\"res/js/babelpolyfill7.0.0.min.js\" ></script>");
		}

		// dexieOptions must be declared before the IndexedDB shim block below assigns to it and
		// before Dexie is loaded. Without a shim it stays an empty object.
		write(stringBuilder, "<script>var dexieOptions={}</script>");

		// These thresholds are separate from the ones above, so a browser can need the general
		// polyfill without the IndexedDB shim, or the reverse.
		boolean needToLE9ForIndexedDB = deviceSuffix.equalsIgnoreCase("mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 8;

		needToLE9ForIndexedDB = needToLE9ForIndexedDB
				|| deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 8;
		needToLE9ForIndexedDB = needToLE9ForIndexedDB
				|| deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 8;

		needToLE9ForIndexedDB = needToLE9ForIndexedDB
				|| deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("ChromeIOS") && rateValue < 9;
		needToLE9ForIndexedDB = needToLE9ForIndexedDB
				|| deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("ChromeIOS") && rateValue < 9;

		needToLE9ForIndexedDB = needToLE9ForIndexedDB
				|| deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("FirefoxIOS") && rateValue < 9;
		needToLE9ForIndexedDB = needToLE9ForIndexedDB
				|| deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("FirefoxIOS") && rateValue < 9;
		needToLE9ForIndexedDB = needToLE9ForIndexedDB || deviceType.equalsIgnoreCase("Chrome") && rateValue < 24;
		needToLE9ForIndexedDB = needToLE9ForIndexedDB || deviceType.equalsIgnoreCase("Opera") && rateValue < 15;

		if (needToLE9ForIndexedDB) {

			// The shim script tag must come before the inline script, because the inline script
			// calls window.shimIndexedDB as soon as it runs.
			write(stringBuilder,
					((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
							? "<script src=\"//cdnjs.cloudflare.com/ajax/libs/IndexedDBShim/4.1.0/indexeddbshim.min.js\" integrity=\"sha256-8yyvmAKUiUS+MiS5afva+EWO74OeEWps/1G4Jtprqk8=\" crossorigin=\"anonymous\"></script>"
							: "<script   src=\"res/js/indexeddbshim3.9.0.min.js\" ></script>\n")
							.concat("<script> ").concat("window.shimIndexedDB.__useShim();")
							.concat("window.shimIndexedDB.__setConfig('useSQLiteIndexes',true);")
							.concat("dexieOptions={ ").concat("indexedDB: window.shimIndexedDB")
							.concat(",IDBKeyRange: window.IDBKeyRange").concat("}")
							.concat("</script>\n"));

		}

		// Dexie is always written, after dexieOptions and any shim, so it can use whichever
		// IndexedDB the page set up.
		write(stringBuilder, (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
				? "<script   src=\"//cdnjs.cloudflare.com/ajax/libs/dexie/2.0.4/dexie.min.js\" integrity=\"sha256-ubffRsoh9QK5xJC/u3s3drtGFBZUHBm9bHFRzYvtkJI=\" crossorigin=\"anonymous\"></script>"
				: "<script   src=\"res/js/dexie2.0.4.min.js\" ></script>");

		// Uses its own version cut-offs. Edge is version-limited here, unlike in the first check,
		// so Edge 16 and later skip this polyfill.
		boolean needToLE10DexieFetch = deviceSuffix.equalsIgnoreCase("mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 11.1;
		needToLE10DexieFetch = needToLE10DexieFetch
				|| deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 11.4;
		needToLE10DexieFetch = needToLE10DexieFetch
				|| deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 11.4;
		needToLE10DexieFetch = needToLE10DexieFetch
				|| deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("ChromeIOS") && rateValue < 11.4;
		needToLE10DexieFetch = needToLE10DexieFetch
				|| deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("ChromeIOS") && rateValue < 11.4;
		needToLE10DexieFetch = needToLE10DexieFetch
				|| deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("FirefoxIOS") && rateValue < 11.4;
		needToLE10DexieFetch = needToLE10DexieFetch
				|| deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("FirefoxIOS") && rateValue < 11.4;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("Firefox") && rateValue < 44;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("Chrome") && rateValue < 42;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("Opera") && rateValue < 32;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("Edge") && rateValue < 16;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("IE");

		// In both branches a page script reads caches_ and not caches directly. Either the
		// polyfill or the code below supplies it.
		if (needToLE10DexieFetch) {

			write(stringBuilder, "<script   src=\"res/js/fetch_caches_dex_polyfill.js\" ></script>");

		} else {

			// On a web deployment outside local mode, the native Cache API is assigned at once.
			// Otherwise caches_ stays undefined for about 2.5 seconds, until a test cache named
			// 'test1' has been opened. If opening fails, or caches is undefined, the polyfill is
			// loaded through pU.loadJavascript, so pU must exist by then.
			if (isWeb && !localMode)
				write(stringBuilder, "<script >\n var caches_=caches;\n</script >\n");
			else
				// probe the Cache API later and load the polyfill when it is not usable
				write(stringBuilder, "<script >\n var caches_;\n" +
						"setTimeout(function(){\n" +
						"try{if (caches){ \n" +
						"caches.open('test1').then(function (cache) {  \n" +
						"caches_=caches;\n" +
						"}).catch(function(err){\n console.log(err);\n" +
						"console.log('11 caches not defined so loading polyfill for it')\n" +

						"pU.loadJavascript('','res/js/fetch_caches_dex_polyfill.js',false);\n  "
						+
						"});" +

						"}\n" +
						"}catch(error){\n       console.log(error);\n" +
						"console.log('caches not defined so loading polyfill for it')\n" +

						"pU.loadJavascript('','res/js/fetch_caches_dex_polyfill.js',false);\n" +
						"}\n" +
						"} ,2500);\n" +
						"</script >\n"

				);

		}
	}

	public static void writeFontAwesome(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		String fontAwesomeContent = (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
				? "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/font-awesome/4.7.0/css/font-awesome.min.css\" integrity=\"sha256-eZrrJcwDc/3uDhsdt61sL2oOBY362qM3lon1gyExkL0=\" crossorigin=\"anonymous\"/>"
				: "<link rel=\"stylesheet\" href=\"res/css/font-awesome4.7.0.min.css\" >";
		write(stringBuilder, fontAwesomeContent);
	}

	/**
	 * Also writes the Summernote CSS, and the KaTeX CSS for customerType 2. Calling
	 * writeSummernoteInit on the same page writes these links a second time.
	 */
	public static void writeFonts(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		writeFontAwesome(stringBuilder, sessionSettings);
		write(stringBuilder, ((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
				? "<link type=\"text/css\" rel=\"stylesheet\" href=\"//fonts.googleapis.com/css?family=Source+Sans+Pro:300,400,600,700,300italic,400italic,600italic\">"
				: "<link rel=\"stylesheet\" href=\"res/css/source-sans-pro-v11.css\">"));

		writeSummernoteCss(stringBuilder, sessionSettings);
	}

	/**
	 * forMedia limits the stylesheet to screen media. The CDN and local links point to different
	 * Bootstrap versions.
	 */
	public static void writeBootstrapCss(StringBuilder stringBuilder, SessionSettings sessionSettings, boolean forMedia) {
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<link " + (forMedia ? "media=\"screen\"" : "")
						+ " rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha256-bZLfwXAP04zRMK2BjiO8iu9pf4FbLqX6zitd+tIvLhE=\" crossorigin=\"anonymous\" />"
				: "    <link " + (forMedia ? "media=\"screen\"" : "") + " rel=\"stylesheet\" href=\"res/css/bootstrap3.3.7.min.css\" />")
				+ "");

	}

	/**
	 * Bootstrap is written first so that style_3.0.css, loaded after it, can override its rules.
	 */
	public static void writeStyleCss(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		writeBootstrapCss(stringBuilder, sessionSettings, false);
		write(stringBuilder,
				"<link rel=\"stylesheet\" href=\"res/css/style_3.0.css" + sessionSettings.queryVersion + "\" />" + "");

	}

	/**
	 * lab.css is linked only once the session is loaded. Its URL adds "&_j=" directly after
	 * queryVersion, so queryVersion is expected to already hold a "?" query, and cacheBuster()
	 * varies the URL on each render.
	 */
	public static void writePluginCss(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/select2/4.0.7/css/select2.min.css\" integrity=\"sha256-MeSf8Rmg3b5qLFlijnpxk6l+IJkiR91//YGPCrCmogU=\" crossorigin=\"anonymous\" />" +
				"<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/bootstrap-datetimepicker/4.17.47/css/bootstrap-datetimepicker.min.css\" integrity=\"sha256-yMjaV542P+q1RnH6XByCPDfUFhmOafWbeLPmqKh11zo=\" crossorigin=\"anonymous\" />" : "<link rel=\"stylesheet\" href=\"res/css/select2.min.css\" />  \n"

						+
						"<link rel=\"stylesheet\" href=\"res/css/bootstrap-datetimepicker.min.css\" />  \n")
				+
				"<link rel=\"stylesheet\" href=\"res/css/skins_3.0.css\" />"
				+
				"" + (sessionSettings.isLoaded ? "<link rel=\"stylesheet\" href=\"res/css/lab.css" + sessionSettings.queryVersion
						+ "&_j=" + cacheBuster() + "\" />" : "") + "");

	}

	/**
	 * Writes the CSS, the JS and the editor setup together. Every textarea.htmleditable becomes an
	 * editor on document ready, but only if $.summernote has loaded by then. Omitting height_
	 * gives a height of 200.
	 */
	public static void writeSummernoteInit(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		writeBootstrapCss(stringBuilder, sessionSettings, true);
		writeSummernoteCss(stringBuilder, sessionSettings);
		writeBootstrapJs(stringBuilder, sessionSettings);
		writeSummernoteJs(stringBuilder, sessionSettings);

		write(stringBuilder, "<script>" +
				"summernote_editor=function(selector_,height_){" +
				"    if(height_===undefined) " +
				"height_=200;   " +
				"selector_.summernote({      " +
				"height: height_,       shortcuts: false,        " +
				"toolbar: [           " +
				"['style', ['style','undo','redo']],            " +
				"['color', ['color']],            " +

				"['formarts', ['bold', 'italic', 'underline', 'strikethrough','superscript','subscript']],            " +
				"['font', ['fontname','fontsize']],            " +
				"['para', ['ul', 'ol', 'paragraph']],            " +
				"['table', ['table','hr']],            " +
				"['insert', ['link','picture','video']],            " +
				"['code', ['math','codeview']]      " +
				"]      " +
				"});" +
				"}; $(document).ready(function(){\n" +
				" if($.summernote ) {" +
				"" +

				"     $('textarea.htmleditable').each(function(){" +
				"         summernote_editor($(this));" +
				"     });" +
				" }" +
				"});" +
				"\n</script>");
	}

	/**
	 * fromSubdir adds "../" only to the local path, for pages served one directory below the root.
	 * The CDN link is absolute.
	 */
	public static void writeKatexCss(StringBuilder stringBuilder, SessionSettings sessionSettings, boolean fromSubdir) {

		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<link media=\"screen\" rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/KaTeX/0.11.1/katex.min.css\" >"
				: "<link media=\"screen\" rel=\"stylesheet\" href=\"" + (fromSubdir ? "../" : "") + "res/css/katex.0.11.1.min.css\" >"));
	}

	/**
	 * customerType 2 also gets the KaTeX stylesheet.
	 */
	public static void writeSummernoteCss(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<link media=\"screen\" rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.2/summernote.css\" >"
				: "<link media=\"screen\" rel=\"stylesheet\" href=\"res/css/summernote.min.css\" >"));

		// The KaTeX CSS here always uses the root-relative path, since fromSubdir is false.
		if (sessionSettings.customerType == 2)
			writeKatexCss(stringBuilder, sessionSettings, false);

	}

	// write bootstrap - async js
	public static void writeBootstrapJs(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/js/bootstrap.min.js\" integrity=\"sha256-nuL8/2cJ5NDSSwnKD8VqreErSWHtnEP9E7AySL+1ev4=\" crossorigin=\"anonymous\"></script>"
				: "<script async  src=\"res/js/bootstrap3.3.7.min.js\"></script>"));
	}

	/**
	 * jQuery is written synchronously before utils_c.js, which is also synchronous, so the util
	 * script can use jQuery when it runs.
	 */
	public static void writeUtilScripts(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		writeJquery(stringBuilder, sessionSettings);
		writeBootstrapJs(stringBuilder, sessionSettings);
		write(stringBuilder, "<script async  src=\"res/js/fastclick.min.js\"></script>" +
				"<script src=\"res/js/utils_c.js" + sessionSettings.queryVersion + "\"></script>");

	}

	/**
	 * Moment is loaded without async because the inline script right after it calls moment at
	 * once. That inline script also needs UserPreferences and pU to be defined by earlier scripts.
	 */
	public static void writeScripts(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, new StringBuilder().append((((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<script src=\"//cdnjs.cloudflare.com/ajax/libs/moment.js/2.24.0/moment.min.js\" integrity=\"sha256-4iQZ6BVL4qNKlQ27TExEhBN1HFPvAvAMbFavKKosSWQ=\" crossorigin=\"anonymous\"></script>" +
				"<script async src=\"//cdnjs.cloudflare.com/ajax/libs/select2/4.0.7/js/select2.min.js\" integrity=\"sha256-GHC3xFbrevQ0aRcWg5JElUOncXYXxTtMOuA74cWAPTw=\" crossorigin=\"anonymous\"></script>"
				+ "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/bootstrap-datetimepicker/4.17.47/js/bootstrap-datetimepicker.min.js\" integrity=\"sha256-5YmaxAwMjIpMrVlK84Y/+NjCpKnFYa8bWWBbUHSBGfU=\" crossorigin=\"anonymous\"></script>"

				: "<script src=\"res/js/moment_2.17.1.min.js\"></script>" +
				"<script async src=\"res/js/select2.full.min.js\"></script>" +
				"<script async src=\"res/js/bootstrap-datetimepicker.min.js\"></script>"))

				// date format check and time zone for moment
				.append("<script >")
				.append("if(UserPreferences.DateFormart && UserPreferences.DateSimple)\n")
				.append("dateformartpassable2=moment(UserPreferences.DateSimple,UserPreferences.DateFormart)>0;\n")
				.append("pU.TZone='" + sessionSettings.timeZoneOffset + "';\n")
				.append("pU.moment=function(arg1,arg2){ return moment.utc(arg1,arg2).utcOffset(pU.TZone);};\n").append("")
				.append("</script>")

				.append((((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
						? "<script src=\"//cdnjs.cloudflare.com/ajax/libs/apexcharts/3.36.3/apexcharts.min.js\" integrity=\"sha512-sa449wQ9TM6SvZV7TK7Zx/SjVR6bc7lR8tRz1Ar4/R6X2jOLaFln/9C+6Ak2OkAKZ/xBAKJ94dQMeYa0JT1RLg==\" crossorigin=\"anonymous\" referrerpolicy=\"no-referrer\"></script>"
						: "<script async  src=\"res/js/apexcharts3.35.1.min.js\"></script>"))
				.append("<script async  src=\"res/js/apexcharts_w_3_0.js?__1=2\"></script>").toString());
		// For customerType 2 this also writes the math plugin and KaTeX, as in writeSummernoteJs.
		writeSummernoteJs(stringBuilder, sessionSettings);

	}

	/**
	 * renderlatex.js is inlined into the page rather than linked. Any read error goes into
	 * sessionSettings.lastError, and the surrounding script tags are written either way.
	 */
	public static void writeKatexJs(StringBuilder stringBuilder, SessionSettings sessionSettings, boolean fromSubdir) {
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<script async defer src=\"//cdnjs.cloudflare.com/ajax/libs/KaTeX/0.11.1/katex.min.js\" ></script>"
				: "<script async defer src=\"" + (fromSubdir ? "../" : "") + "res/js/katex.0.11.1.min.js\"></script>"));

		FieldTypes.appendText(stringBuilder, "<script>");
		FieldTypes.appendFileContent(stringBuilder, "res/js/renderlatex.js", true, sessionSettings.lastError);

		FieldTypes.appendText(stringBuilder, "</script>");
	}

	public static void writeSummernoteJs(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<script   defer src=\"//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.2/summernote.min.js\" ></script>"
				: "<script defer src=\"res/js/summernote.min.js\"></script>"));
		// Both customerType 2 checks add math support: the Summernote math plugin first, then the
		// KaTeX script and its inline renderer.
		if (sessionSettings.customerType == 2)
			write(stringBuilder, "<script  defer src=\"res/js/summernote-math.js\"></script>");
		if (sessionSettings.customerType == 2)
			writeKatexJs(stringBuilder, sessionSettings, false);
	}

	/**
	 * Opens body and a wrapper div; the caller must close both. The theme class comes from
	 * getUiTheme, followed by the fixed sidebar classes.
	 */
	public static void writeBodyStart(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		write(stringBuilder, "<body class=\"" + sessionSettings.getUiTheme()
				+ " sidebar-collapse sidebar-mini bodysdimode\">"
				+ "<div class=\"wrapper\">");
	}

}
