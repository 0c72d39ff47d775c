/*
 * Builds HTML into a caller-supplied StringBuilder: the document head with its script and
 * stylesheet tags, search and data-entry form shells, date pickers and a country option list. Most
 * asset writers choose between a protocol-relative CDN URL and a local res/ path with one test:
 * the inherited isWeb flag together with the usecdn4static access setting in the session's
 * appProperties. Call order matters, because the head opened by writeDocumentStart stays open
 * until writeHeadEnd, and each form-start writer leaves a form and its divs open for a matching
 * footer or end writer. Forms carry hidden LastUpdate, formscriptid and CSRF inputs. On a post,
 * checkDuplicateSubmission checks those inputs against the session and against a formlog row, and
 * logFormSubmission inserts that row with the same key. Labels pass through translate, which falls
 * back to the given text.
 */
package app.web2;

import app.session.SessionSettings;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.KeyException;
import jakarta.servlet.http.HttpServletRequest;
import lombok.SneakyThrows;



// Writes the HTML head, script and stylesheet markup, choosing CDN or local asset links from the
// session settings.
public class BaseCacheWriter extends CountryOptions {
	/**
	 * Opens the html and head elements and adds the favicon link. The head stays open until
	 * writeHeadEnd writes its closing tag, so the meta, title, script and stylesheet writers
	 * belong between these two calls. sessionSettings is not read here.
	 */
	public static void writeDocumentStart(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		// The icon href has no leading slash, so the browser resolves it against the directory of
		// the page that contains it.
		write(stringBuilder, "<!DOCTYPE html><html ><head><link rel='SHORTCUT ICON' href=\"res/img/icon.png\" />");
	}

	/**
	 * Falls back to the session's appFullName only when titleName is null; an empty titleName still
	 * produces an empty title element.
	 */
	public static void writeTitle(StringBuilder stringBuilder, SessionSettings sessionSettings, String titleName) {
		if (titleName == null)
			write(stringBuilder, "<title>" + sessionSettings.appFullName + "</title>");
		else
			write(stringBuilder, "<title>" + titleName + "</title>");

	}

	public static void writeMetaTags(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, "<meta charset=\"utf-8\">" +
				"<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">" +
				"<meta content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, shrink-to-fit=no\" name=\"viewport\">" +
				"<meta http-equiv=\"cache-control\" content=\"max-age=0\" />" +
				"<meta http-equiv=\"cache-control\" content=\"no-cache\" />" +
				"<meta http-equiv=\"expires\" content=\"0\" />" +
				"<meta http-equiv=\"pragma\" content=\"no-cache\" />");
	}

	/**
	 * Closes the head that writeDocumentStart opened; writeBodyStart writes the next fragment, the
	 * body start tag.
	 */
	public static void writeHeadEnd(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, "</head>");

	}

	/**
	 * jQuery is written as a blocking script without async, so it has run before any later
	 * blocking or inline script in the page that calls $.
	 */
	public static void writeJquery(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		// The CDN tag is used only when isWeb is set and the session allows usecdn4static;
		// otherwise the file under res/js is used. The integrity and crossorigin attributes make
		// the browser reject a CDN file whose hash does not match.
		String jqueryContent = (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")) ? "<script src=\"//cdnjs.cloudflare.com/ajax/libs/jquery/3.4.1/jquery.min.js\" integrity=\"sha256-CSXorXvZcTkaix6Yvo6HppcZGetbYMGWSFlBw8HfCJo=\" crossorigin=\"anonymous\"></script>" : "<script src=\"res/js/jquery-3.4.1.min.js\" ></script>";
		write(stringBuilder, jqueryContent);
	}

	/**
	 * crypto-js is loaded async in both branches, so it may run after scripts written later, and
	 * inline code cannot assume it exists while the page is being parsed.
	 */
	public static void writeCryptoJs(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		String cryptoJsContent = (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")) ? "<script async  src=\"//cdnjs.cloudflare.com/ajax/libs/crypto-js/3.1.9-1/crypto-js.min.js\" integrity=\"sha256-u6BamZiW5tCemje2nrteKC2KoLIKX9lKPSpvCkOhamw=\" crossorigin=\"anonymous\"></script>" : "<script async  src=\"res/js/crypto-js.3.1.9-1.min.js\" ></script>";
		write(stringBuilder, cryptoJsContent);
	}

	/**
	 * tablefilter.js always comes from res/js whatever the CDN setting is. The id query string
	 * only changes the URL under which the browser caches the file.
	 */
	public static void writeTableFilter(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		write(stringBuilder, "<script async  src=\"res/js/tablefilter.js?id=2\" ></script>");

	}

	// Adds the polyfills that older browsers need, depending on the detected device and browser version.
	public static void writePolyfills(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		// osName and browserName are dereferenced without a null check, so both must be set
		// before this method is called.
		String deviceSuffix = sessionSettings.osName;
		// deviceSuffix holds the detected OS and deviceType the browser name; every comparison
		// below ignores case.
		String deviceType = sessionSettings.browserName;
		// Versions compare as numbers, so Safari 9.3 on iphone_mac is below 10.3 and matches,
		// while 11.0 does not.
		float rateValue = sessionSettings.browserVersion;

		// browserVersion is a float widened to double for these comparisons. For example, 10.1f becomes
		// about 10.1000004, so a Safari version of exactly 10.1 is not below 10.1 and gets no
		// polyfill, while 10.0 does.
		boolean needToLE10 = deviceSuffix.equalsIgnoreCase("mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 10.1;

		// The same Safari rule for iOS devices uses the higher 10.3 threshold. Each line ORs into
		// the flag, so one match is enough and later lines cannot clear it.
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 10.3;
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("Safari") && rateValue < 10.3;

		// Chrome on iOS is detected as ChromeIOS with an iphone_mac or ipad_mac OS, and it shares
		// the 10.3 threshold of Safari on those devices.
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("ChromeIOS") && rateValue < 10.3;
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("ChromeIOS") && rateValue < 10.3;

		// Firefox on iOS, detected as FirefoxIOS, uses the same 10.3 threshold.
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("iphone_mac") && deviceType.equalsIgnoreCase("FirefoxIOS") && rateValue < 10.3;
		needToLE10 = needToLE10 || deviceSuffix.equalsIgnoreCase("ipad_mac") && deviceType.equalsIgnoreCase("FirefoxIOS") && rateValue < 10.3;

		// Desktop Firefox, Chrome and Opera are matched by browser name alone, with no OS test, so
		// these thresholds hold on any OS: Firefox below 44, Chrome below 42 and Opera below 29.
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("Firefox") && rateValue < 44;
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("Chrome") && rateValue < 42;
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("Opera") && rateValue < 29;

		// Edge and IE are flagged at every version, because no version test follows their name
		// check.
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("Edge");
		needToLE10 = needToLE10 || deviceType.equalsIgnoreCase("IE");
		// The babel polyfill is written only when some rule above matched. The tag has no async,
		// so the polyfill runs before every script written after it.
		if (needToLE10) {
			write(stringBuilder, (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
					? "<script src=\"//cdnjs.cloudflare.com/ajax/libs/babel-polyfill/7.4.4/polyfill.min.js\" integrity=\"sha256-lu1gm0Fb5u5n6tuNLefOZNE96ckovOjhNzvsl+Iz50w=\" crossorigin=\"anonymous\"></script>"
					: "<script   src=\"res/js/babelpolyfill7.0.0.min.js\" ></script>");
		}

		// The global dexieOptions is written as an empty object before the shim decision, so it
		// exists even when the shim block below is skipped; that block reassigns it.
		write(stringBuilder, "<script>var dexieOptions={}</script>");

		// A second, independent flag decides on the IndexedDB shim, with lower thresholds: Safari
		// below 8 on mac, iphone_mac and ipad_mac, iOS Chrome and Firefox below 9, Chrome below 24
		// and Opera below 15. Desktop Firefox, Edge and IE have no rule here, so they never
		// receive the shim.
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

			// The inline script is joined after the ternary closes, so both the CDN and the local
			// shim get it. The script switches the shim on, sets its useSQLiteIndexes option to
			// true and points dexieOptions at the shim's indexedDB and IDBKeyRange.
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

		// Dexie is written whatever the flags say, and after the shim block, so the shim's globals
		// and the final dexieOptions are in place when this blocking script runs.
		write(stringBuilder, (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
				? "<script   src=\"//cdnjs.cloudflare.com/ajax/libs/dexie/2.0.4/dexie.min.js\" integrity=\"sha256-ubffRsoh9QK5xJC/u3s3drtGFBZUHBm9bHFRzYvtkJI=\" crossorigin=\"anonymous\"></script>"
				: "<script   src=\"res/js/dexie2.0.4.min.js\" ></script>");

		// A third flag decides whether the fetch and caches polyfill file is loaded directly. Its
		// thresholds are higher again: Safari on mac below 11.1, and Safari, ChromeIOS and
		// FirefoxIOS on iphone_mac or ipad_mac below 11.4.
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
		// Desktop rules for this flag are Firefox below 44, Chrome below 42, Opera below 32 and
		// Edge below 16; IE matches at any version.
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("Firefox") && rateValue < 44;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("Chrome") && rateValue < 42;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("Opera") && rateValue < 32;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("Edge") && rateValue < 16;
		needToLE10DexieFetch = needToLE10DexieFetch || deviceType.equalsIgnoreCase("IE");

		// A matching browser gets the polyfill file straight away. Any other browser gets an
		// inline script that sets caches_, either at once or after a delayed probe.
		if (needToLE10DexieFetch) {

			write(stringBuilder, "<script   src=\"res/js/fetch_caches_dex_polyfill.js\" ></script>");

		} else {

			// In web mode without localMode, caches_ is copied from the browser's caches object at
			// once. Otherwise the probe waits 2500 ms. If caches is not defined, the catch block
			// loads the polyfill, and so does a rejected caches.open('test1') promise. If caches
			// exists but is falsy, neither path runs and caches_ stays undefined. Until the probe
			// finishes, caches_ is undefined in every case.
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

	/**
	 * Writes only the Font Awesome 4.7.0 stylesheet; writeFonts calls it first.
	 */
	public static void writeFontAwesome(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		String fontAwesomeContent = (isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
				? "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/font-awesome/4.7.0/css/font-awesome.min.css\" integrity=\"sha256-eZrrJcwDc/3uDhsdt61sL2oOBY362qM3lon1gyExkL0=\" crossorigin=\"anonymous\"/>"
				: "<link rel=\"stylesheet\" href=\"res/css/font-awesome4.7.0.min.css\" >";
		write(stringBuilder, fontAwesomeContent);
	}

	public static void writeFonts(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		// Writes, in order, Font Awesome, the Source Sans Pro font stylesheet and the summernote
		// stylesheet.
		writeFontAwesome(stringBuilder, sessionSettings);
		// With the CDN test passing, the font comes from the Google Fonts stylesheet URL with
		// weights 300 to 700 and three italic weights; otherwise from the local
		// source-sans-pro-v11.css.
		write(stringBuilder, ((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static"))
				? "<link type=\"text/css\" rel=\"stylesheet\" href=\"//fonts.googleapis.com/css?family=Source+Sans+Pro:300,400,600,700,300italic,400italic,600italic\">"
				: "<link rel=\"stylesheet\" href=\"res/css/source-sans-pro-v11.css\">"));

		// writeSummernoteCss also adds the KaTeX stylesheet for customerType 2, so this call can
		// write two link tags.
		writeSummernoteCss(stringBuilder, sessionSettings);
	}

	/**
	 * forMedia adds media="screen", which keeps the Bootstrap rules out of print rendering.
	 * writeSummernoteInit passes true and writeStyleCss passes false.
	 */
	public static void writeBootstrapCss(StringBuilder stringBuilder, SessionSettings sessionSettings, boolean forMedia) {
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<link " + (forMedia ? "media=\"screen\"" : "")
						+ " rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha256-bZLfwXAP04zRMK2BjiO8iu9pf4FbLqX6zitd+tIvLhE=\" crossorigin=\"anonymous\" />"
				: "    <link " + (forMedia ? "media=\"screen\"" : "") + " rel=\"stylesheet\" href=\"res/css/bootstrap3.3.7.min.css\" />")
				+ "");

	}

	/**
	 * Writes Bootstrap for all media and then the app stylesheet.
	 */
	public static void writeStyleCss(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		// Bootstrap is written first, so rules in style_3.0.css that have the same specificity
		// override it by coming later in the cascade.
		writeBootstrapCss(stringBuilder, sessionSettings, false);
		// queryVersion is appended directly after the .css file name with no separator added.
		write(stringBuilder,
				"<link rel=\"stylesheet\" href=\"res/css/style_3.0.css" + sessionSettings.queryVersion + "\" />" + "");

	}

	/**
	 * Writes the select2 and bootstrap-datetimepicker stylesheets from the CDN or from res/css,
	 * and then skins_3.0.css, which always comes from res/css and follows both.
	 */
	public static void writePluginCss(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		// In appDebugMode, lab.css is added after the skins, with queryVersion followed by an _j
		// parameter whose value comes from cacheBuster().
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/select2/4.0.7/css/select2.min.css\" integrity=\"sha256-MeSf8Rmg3b5qLFlijnpxk6l+IJkiR91//YGPCrCmogU=\" crossorigin=\"anonymous\" />" +
				"<link rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/bootstrap-datetimepicker/4.17.47/css/bootstrap-datetimepicker.min.css\" integrity=\"sha256-yMjaV542P+q1RnH6XByCPDfUFhmOafWbeLPmqKh11zo=\" crossorigin=\"anonymous\" />" : "<link rel=\"stylesheet\" href=\"res/css/select2.min.css\" />  \n"

						+
						"<link rel=\"stylesheet\" href=\"res/css/bootstrap-datetimepicker.min.css\" />  \n")
				+
				"<link rel=\"stylesheet\" href=\"res/css/skins_3.0.css\" />"
				+
				"" + (sessionSettings.appDebugMode ? "<link rel=\"stylesheet\" href=\"res/css/lab.css" + sessionSettings.queryVersion
						+ "&_j=" + cacheBuster() + "\" />" : "") + "");

	}

	/**
	 * Writes everything the editor needs in one call: screen-only Bootstrap CSS, summernote CSS,
	 * Bootstrap JS, summernote JS and then the inline setup script.
	 */
	public static void writeSummernoteInit(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		writeBootstrapCss(stringBuilder, sessionSettings, true);
		writeSummernoteCss(stringBuilder, sessionSettings);
		writeBootstrapJs(stringBuilder, sessionSettings);
		writeSummernoteJs(stringBuilder, sessionSettings);

		// The inline script calls $(document) as soon as it runs, so writeJquery must come earlier
		// in the page. It defines a global summernote_editor(selector, height) with a fixed
		// toolbar, and its height is 200 when none is given. The summernote script is deferred,
		// and deferred scripts run before DOMContentLoaded. Once it has loaded, the ready handler
		// finds $.summernote and turns each textarea with class htmleditable into an editor; if it
		// is missing, no textarea is converted.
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
	 * fromSubdir puts ../ before the local href, so a page served one directory below the app root
	 * still reaches res/css. The protocol-relative CDN URL needs no prefix.
	 */
	public static void writeKatexCss(StringBuilder stringBuilder, SessionSettings sessionSettings, boolean fromSubdir) {

		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<link media=\"screen\" rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/KaTeX/0.11.1/katex.min.css\" >"
				: "<link media=\"screen\" rel=\"stylesheet\" href=\"" + (fromSubdir ? "../" : "") + "res/css/katex.0.11.1.min.css\" >"));
	}

	public static void writeSummernoteCss(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		// The summernote stylesheet has media="screen" in both branches, so it is not applied when
		// printing.
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<link media=\"screen\" rel=\"stylesheet\" href=\"//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.2/summernote.css\" >"
				: "<link media=\"screen\" rel=\"stylesheet\" href=\"res/css/summernote.min.css\" >"));

		// customerType 2 is the only value that adds KaTeX here. writeSummernoteJs tests the same
		// value, so both the KaTeX stylesheet and its scripts are written for that type.
		if (sessionSettings.customerType == 2)
			writeKatexCss(stringBuilder, sessionSettings, false);

	}

	// write bootstrap - async js
	public static void writeBootstrapJs(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		// Bootstrap 3 scripts require jQuery. This tag is async, while jQuery written earlier
		// without async has already run by the time it executes.
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<script async src=\"//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/js/bootstrap.min.js\" integrity=\"sha256-nuL8/2cJ5NDSSwnKD8VqreErSWHtnEP9E7AySL+1ev4=\" crossorigin=\"anonymous\"></script>"
				: "<script async  src=\"res/js/bootstrap3.3.7.min.js\"></script>"));
	}

	/**
	 * The order is jQuery (blocking), Bootstrap (async), fastclick (async), then utils_c.js
	 * (blocking, with queryVersion appended).
	 */
	public static void writeUtilScripts(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		writeJquery(stringBuilder, sessionSettings);
		writeBootstrapJs(stringBuilder, sessionSettings);
		write(stringBuilder, "<script async  src=\"res/js/fastclick.min.js\"></script>" +
				"<script src=\"res/js/utils_c.js" + sessionSettings.queryVersion + "\"></script>");

	}

	public static void writeScripts(StringBuilder stringBuilder, SessionSettings sessionSettings) {
		// moment is blocking in both branches, so the inline script written right after it can
		// call moment. select2 and the datetimepicker load async.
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
		// The summernote scripts are added after the whole block above has been written.
		writeSummernoteJs(stringBuilder, sessionSettings);

	}

	/**
	 * renderlatex.js is inlined into the page rather than linked. Any read error goes into
	 * sessionSettings.webappPath, and the surrounding script tags are written either way.
	 */
	public static void writeKatexJs(StringBuilder stringBuilder, SessionSettings sessionSettings, boolean fromSubdir) {
		// The tag has both async and defer. Browsers that support async treat the script as async,
		// so defer applies only where async is unsupported. fromSubdir prefixes only the local
		// URL, as in writeKatexCss.
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<script async defer src=\"//cdnjs.cloudflare.com/ajax/libs/KaTeX/0.11.1/katex.min.js\" ></script>"
				: "<script async defer src=\"" + (fromSubdir ? "../" : "") + "res/js/katex.0.11.1.min.js\"></script>"));

		FieldTypes.appendText(stringBuilder, "<script>");
		// fromSubdir affects only the KaTeX URL above; every caller passes the same renderlatex.js
		// path here. The text goes through FieldTypes rather than write.
		FieldTypes.appendFileContent(stringBuilder, "res/js/renderlatex.js", true, sessionSettings.webappPath);

		FieldTypes.appendText(stringBuilder, "</script>");
	}

	public static void writeSummernoteJs(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		// Both summernote tags are deferred, so they run after parsing, in document order and
		// before DOMContentLoaded.
		write(stringBuilder, (((isWeb && sessionSettings.appProperties.isAccessAllowedCsv("usecdn4static")))
				? "<script   defer src=\"//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.2/summernote.min.js\" ></script>"
				: "<script defer src=\"res/js/summernote.min.js\"></script>"));
		// For customerType 2 the math plugin comes right after summernote. Both are deferred, so
		// the plugin runs after the editor script. writeKatexJs then adds KaTeX and the inlined
		// renderer.
		if (sessionSettings.customerType == 2)
			write(stringBuilder, "<script  defer src=\"res/js/summernote-math.js\"></script>");
		if (sessionSettings.customerType == 2)
			writeKatexJs(stringBuilder, sessionSettings, false);
	}

	public static void writeBodyStart(StringBuilder stringBuilder, SessionSettings sessionSettings) {

		// The body class joins the session's UI theme with fixed sidebar classes. The wrapper div
		// opened here is left open for the page content that follows.
		write(stringBuilder, "<body class=\"" + sessionSettings.getUiTheme()
				+ " sidebar-collapse sidebar-mini bodysdimode\">"
				+ "<div class=\"wrapper\">");
	}



    /**
     * Wraps a CompareTo select with values 0 to 7 in writeFormGroup. Only the label and the None
     * option pass through translate; the "n periods ago" texts are fixed English. No option is
     * marked selected, so the browser starts on 0.
     */
    public static void writeCompareToPeriod( StringBuilder sb, SessionSettings settings ) {
        writeFormGroup(
                sb, settings,
                translate( settings, "Compare to period" ),
                "" +
                        "<select class=\"form-control\" name=\"CompareTo\"><option value=\"0\" >" + translate( settings, "None" ) + "</option>"  +
                        "<option value=\"1\" >1 period ago</option>"   +
                        "<option value=\"2\" >2 periods ago</option>"   +
                        "<option value=\"3\" >3 periods ago</option>"   +
                        "<option value=\"4\" >4 periods ago</option>"    +
                        "<option value=\"5\" >5 periods ago</option>"     +
                        "<option value=\"6\" >6 periods ago</option>"     +
                        "<option value=\"7\" >7 periods ago</option>"     +
                        "</select>" +
                        ""
        );
    }
    /**
     * Passes null as the title, which popupSearchForm renders as an empty h3, and passes no extra
     * attributes, so the varargs array is empty.
     */
    public static void popupSearchFormNoTitle( StringBuilder sb, SessionSettings settings, String popupName, String popupId, String action ) {
        popupSearchForm( sb, settings, popupName, popupId, action, null );
    }
    public static void popupSearchForm( StringBuilder sb, SessionSettings settings, String popupName, String popupId, String action, String title, String... attributes ) {
        // Opens the popup wrapper, the popupId+'contents' result div, a collapsible box and a form
        // whose target is #popupIdcontents; the form start tag is left open for the attributes.
        // The collapse button hides the children of the div just before the box, which is that
        // result div. The close button calls Hide on pU[popupName], so popupName must match a key
        // the page script has set.
        write( sb, "" +
                        "<div    class=\"popups " + popupId + " hideonprint\">" +
                        "          <div id=\"" + popupId + "contents\" class=\"popdatatarget \" ></div>" +
                        "          <div class=\"box box-widget searchdivs\" >" +
                        "<div class=\"box-header with-border\">" +
                        "<h3 class=\"box-title\">" + ( title != null ? title : "" ) + "</h3>" +
                        "<div class=\"box-tools pull-right\">" +
                        "<button data-widget=\"collapse\" onclick=\"$(this).parents('.searchdivs').eq(0).prev().children().hide()\" class=\"btn btn-box-tool mr5 searchcolapser\" type=\"button\">"
                        + translate( settings, "Popup Search Box" ) + "<i class=\"fa fa-minus\"></i>" +
                        "</button>" +
                        "<button  class=\"btn btn-box-tool ml5 searchcloser\" onclick=\"pU['" + popupName + "'].Hide();\" type=\"button\">"
                        + translate( settings, "Close Box" ) +
                        "<i class=\"fa fa fa-times\"></i>" +
                        "</div>"+
                        "</div>" +
                        "<div class=\"box-body\" >" +
                        "       " +
                        "<form  class=\"datasearchform popupickerform form-horizontal\" method=\"post\"  rpMode=\"1\"  action=\"" + action + "\" target=\"#" + popupId + "contents\""
        );
        // Extra attributes come as name/value pairs: index i holds a name and i+1 its value. An
        // odd count skips every attribute, and a pair whose value is empty is left out. Example:
        // ("id","f1","data-x","") writes only id="f1".
        if( attributes != null && ( attributes.length % 2 ) == 0 ) {
            for( int i = 0; i < attributes.length; i+=2 ) {
                if( !attributes[ i + 1 ].isEmpty() )
                    write( sb, " " + attributes[ i ] + "=\"" + attributes[ i + 1 ] + "\" " );
            }
        }
        // The > ends the form start tag. popupSearchFormEnd closes the form and the box-body, box
        // and popup divs opened here.
        write( sb, " > " );
    }
    /**
     * Puts the submit button in a box-footer inside the form, then closes the form and the three
     * divs left open by popupSearchForm. It must be called once after each popupSearchForm.
     */
    public  static void popupSearchFormEnd( StringBuilder sb, SessionSettings settings  ) {
        write(
                sb, "" +
                        "                   <div class=\"box-footer\">   <button class=\"btn btn-primary pull-right\" type=\"submit\">" +
                        translate( settings, "Fetch Data" ) +
                        "</button>" +
                        "                   </div>   \n" +
                        "   " +
                        "</form>" +
                        "   " +
                        "            \n" +
                        "</div>" +
                        "            \n" +
                        "          </div>" +
                        "</div>"
        );
    }
    /**
     * Uses rpMode 1, which searchBoxWithMode writes only into the form's rpMode attribute.
     */
    public  static void searchBox( StringBuilder sb, SessionSettings settings, String formId, String... attributes ) {
        searchBoxWithMode( sb, settings, formId, 1, attributes );
    }
    public  static void searchBoxWithMode( StringBuilder sb, SessionSettings settings, String formId, int rpMode, String... attributes ) {
        // Opens a box with id formId+'searchid' and a form whose target is #formIddatatarget. The
        // footer writes that div, so both calls need the same formId. This rpMode only sets the
        // form attribute; the download menu depends on the rpMode given to the footer.
        write( sb, "" +
                       "          <div class=\"box box-widget searchdivs \" id=\"" + formId + "searchid\" >" +
                       "<div class=\"box-header with-border hideonprint\">" +
                       "<h3 class=\"box-title\"> </h3>" +
                       "<div class=\"box-tools pull-right\">" +
                       "<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">"
                       + translate( settings, "Search Box" ) + "<i class=\"fa fa-minus\"></i>" +
                       "</button>" +
                       "</div>"+
                       "</div>" +
                       "<div class=\"box-body\" >" +
                       "       " +
                       "<form  class=\"datasearchform form-horizontal\" method=\"post\" rpMode=\"" + rpMode + "\"  target=\"#" + formId + "datatarget\" "  + " "
                       );
        // Same name/value pair rule as popupSearchForm: an odd count drops all attributes, and an
        // empty value drops its pair.
        if( attributes != null && ( attributes.length % 2 ) == 0 ) {
            for( int i = 0; i < attributes.length; i+=2 ) {
                if( !attributes[ i + 1 ].isEmpty() )
                    write( sb, " " + attributes[ i ] + "=\"" + attributes[ i + 1 ] + "\" " );
            }
        }
        // Closes only the form start tag; a dataSearchFooter variant must follow to close the form
        // and the box-body and box divs.
        write( sb, " >" );
    }
    public  static void searchBoxFooter( StringBuilder sb, SessionSettings settings, String formId ) {
        // Always passes rpMode 2, so the footer shows the record limit and only the XML download,
        // whatever rpMode the form was opened with.
        dataSearchFooter( sb, settings, formId, translate( settings, "Fetch Data" ), 2 );
    }
    public  static void searchBoxFooterWithMode( StringBuilder sb, SessionSettings settings, String formId, int rpMode ) {
        // Same as searchBoxFooter but lets the caller choose which download entries appear.
        dataSearchFooter( sb, settings, formId, translate( settings, "Fetch Data" ), rpMode );
    }

    /**
     * fetch is written as the button content without translation, so callers pass text that is
     * already translated.
     */
    public  static void searchBoxFooterWithLabel( StringBuilder sb, SessionSettings settings, String formId, String fetch ) {
        dataSearchFooter( sb, settings, formId, fetch, 2 );
    }
    public  static void dataSearchFooter( StringBuilder sb, SessionSettings settings, String formId, String fetch, int rpMode ) {
        // Writes the footer, closes the form and the box-body and box divs, then adds chart and
        // data target divs after the box. rpMode chooses the extras: 0 or less gives no record
        // limit and no menu; 1 gives the limit select and an empty menu; 2 adds XML; 3 adds JSON
        // and XML; 4 or more adds CSV, JSON and XML. Each entry sets rpModeAlt on the form (8 for
        // CSV, 3 for JSON, 2 for XML) and _linw to 1, then submits it. The record limit starts at
        // 1,000.
        write(
                sb, "" +
                        "                   <div class=\"box-footer hideonprint\">   <button class=\"btn btn-primary pull-right\" type=\"submit\">" +
                        fetch +
                        "</button>" +
                        ( rpMode > 0 ?
                        "<select class=\"btn pull-right\" name=\"maxallowedrecords\" title='Max Records to Display'>" +
                                "<option value=\"100\">100</option>" +
                                "<option value=\"500\">500</option>" +
                                "<option value=\"1000\" selected >1,000</option>" +
                                "<option value=\"2000\" >2,000</option>" +
                                "<option value=\"3000\" >3,000</option>" +
                                "<option value=\"5000\" >5,000</option>" +
                                "<option value=\"10000\" >10,000</option>" +
                                "     </select>" +
                                "<div class=\"btn-group pull-right mr10\">" +
                                "<button data-toggle=\"dropdown\" class=\"btn btn-primary dropdown-toggle\" type=\"button\" aria-expanded=\"false\" title=\"Download/Save Content\"> <i class=\"fa fa-download\"></i></button>" +
                                "<ul role=\"menu\" class=\"dropdown-menu dropup-menu\">" +
                              ( rpMode >= 4 ? "<li><a onclick=\"$(this).closest('form').attr('rpModeAlt','8').attr('_linw','1').submit();\">CSV (MS-Excel)</a></li>" : "" )+
                              ( rpMode >= 3 ? "<li><a onclick=\"$(this).closest('form').attr('rpModeAlt','3').attr('_linw','1').submit();\">JSON</a></li>" : "" )+
                              ( rpMode >= 2 ? "<li><a onclick=\"$(this).closest('form').attr('rpModeAlt','2').attr('_linw','1').submit();\">XML</a></li>" : "" )+
                                "</ul>"+
                                "</div>"+ "" : "" ) +
                                "                   </div>   \n" +
                                "   " +
                                "</form>" +
                                "   " +
                                "            \n" +
                                "</div>" +
                                "            \n" +
                                "          </div>" +
                                "<div  class=\"scrolldiv table-responsive\">"+
                                "<div id=\"" + formId + "charttarget\" class=\"datatarget\" > </div>" +
                                "</div> \n" +
                                "<div id=\"" + formId + "datatarget\" class=\"datatarget\" > </div> \n"
        );
    }
    public  static void dataEntryFormStart( StringBuilder sb, SessionSettings settings, String formId, String... attributes ) {
        // Writes a formId+'responsetarget' div before the form, then opens formId+'regeditform'
        // with its target attribute naming that div.
        write( sb, "" +
                        "<div id=\"" + formId + "responsetarget\" class=\"responsetarget\" > </div> \n" +
                        "<div>" +
                        "<form id=\"" + formId + "regeditform\"  class=\"dataentryform form-horizontal hideonprint\" method=\"post\"   target=\"#" + formId + "responsetarget\"" );
        // Same name/value pair rule as the other form starts: an odd count drops everything, and
        // an empty value drops its pair.
        if( attributes != null && ( attributes.length % 2 ) == 0 ) {
            for( int i = 0; i < attributes.length; i+=2 ) {
                if( !attributes[ i + 1 ].isEmpty() )
                    write( sb, " " + attributes[ i ] + "=\"" + attributes[ i + 1 ] + "\" " );
            }
        }
        write( sb, " > " );
        // The hidden fields are written straight after the form tag and carry no ids.
        // checkDuplicateSubmission later reads LastUpdate, formscriptid and the CSRF field from
        // the posted form.
        hiddenFormFields( sb, formId, settings );
    }

    public  static void dataEntryFormFooter( StringBuilder sb, SessionSettings settings, String formId, String cancel, String cOnClick, String submit, String submitOnClick ) {
        // Closes a form opened by dataEntryFormStart with a footer of cancel and submit buttons.
        // Each button has form=formId+'regeditform', which binds it to that form by id.
        write(
                sb, "                   <div class=\"box-footer mainformcontrols hideonprint\">   " );
        // With a cancel handler the button is type=button and runs cOnClick. Without one it is a
        // reset button, which restores the form's initial values.
        if( cOnClick != null )
            write( sb, "<button onclick=\"" + cOnClick + "\" class=\"btn btn-default\" type=\"button\" form=\"" + formId + "regeditform\">" +
                            cancel +
                            "</button>" );
        else
            write( sb, "<button class=\"btn btn-default\" type=\"reset\" form=\"" + formId + "regeditform\">" +
                            cancel +
                            "</button>" );
        // With submitOnClick the button is type=button and runs that script instead of submitting.
        // Otherwise it is a real submit button with an arrow icon.
        if( submitOnClick != null )
            write( sb, "<button onclick=\"" + submitOnClick + "\" class=\"btn btn-primary pull-right\" type=\"button\" form=\"" + formId + "regeditform\">" +
                           submit +
                           "</button>"    );
        else
            write( sb, "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\"" + formId + "regeditform\">" +
                          submit +
                          "<i class=\"fa fa-arrow-circle-right\"></i></button>"    );
        // Closes the footer div, the form and the outer div that dataEntryFormStart opened.
        write(
                sb, "                   </div>   \n" +
                            "</form>" +
                            "</div>"
        );
    }

    public  static void defaultDataEntryFormFooter( StringBuilder sb, SessionSettings settings, String formId ) {
        // Uses the translated Cancel/Reset and Submit labels with no handlers, which gives a reset
        // button and a plain submit button.
        dataEntryFormFooter( sb, settings, formId, translate( settings, "Cancel/Reset" ), (String)null, translate( settings, "Submit" ), (String)null );
    }

    public  static void dataEntryFormFooterWithLabels( StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit ) {
        // The labels are written as given, without translation, and no handlers are set.
        dataEntryFormFooter( sb, settings, formId, cancel, (String)null, submit, (String)null );
    }


    public  static void validatingDataEntryFormFooter( StringBuilder sb, SessionSettings settings, String formId ) {
        // The submit button runs pU.ps.<formId>.Validate() instead of submitting; formId 'inv'
        // gives pU.ps.inv.Validate(). formId must therefore also be a valid script identifier.
        dataEntryFormFooter( sb, settings, formId, translate(settings, "Cancel/Reset"), null, translate(settings, "Submit"), "pU.ps." + formId + ".Validate()" );
    }
    public  static void customDataEntryFormFooter( StringBuilder sb, SessionSettings settings, String formId, String label ) {
        // label is raw markup placed in the footer, so the caller supplies its own buttons. Unlike
        // dataEntryFormFooter, this footer has no hideonprint class.
        write(
                sb, "" +
                            "                   <div class=\"box-footer mainformcontrols\">   " +
                            label +
                            "                   </div>   \n" +
                            "   " +
                            "</form>" +
                            "</div>" );
    }

    public  static void plainDataEntryFormStart( StringBuilder sb, SessionSettings settings, String formId, String... attributes ) {
        // Unlike dataEntryFormStart there is no response div and no target attribute, and the
        // class is hideonprint1 instead of hideonprint. The hidden fields are still written.
        write( sb, "" +
                       "<div><form id=\"" + formId + "regeditform\"  class=\"dataentryform form-horizontal hideonprint1\" method=\"post\"  " );
        // Same name/value pair rule: an odd count drops all attributes, and an empty value drops
        // its pair.
        if( attributes != null && ( attributes.length % 2 ) == 0 ) {
            for( int i = 0; i < attributes.length; i+=2 ) {
                if( !attributes[ i + 1 ].isEmpty() )
                    write( sb, " " + attributes[ i ] + "=\"" + attributes[ i + 1 ] + "\" " );
            }
        }
        write( sb, " > " );
        hiddenFormFields( sb, formId, settings );
    }
    public  static void plainDataEntryFormEndWithLabels( StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit ) {
        // The labels are written without translation, and neither button gets a handler.
        plainDataEntryFormEnd( sb, settings, formId, cancel, null, submit, null );
    }
    public  static void defaultPlainDataEntryFormEnd( StringBuilder sb, SessionSettings settings, String formId ) {
        // Translated default labels with no handlers: a reset button and a submit button.
        plainDataEntryFormEnd( sb, settings, formId, translate( settings, "Cancel/Reset" ), null, translate( settings, "Submit" ), null );
    }
    public  static void plainDataEntryFormEnd( StringBuilder sb, SessionSettings settings, String formId, String cancel, String cancelOnClick, String submit, String submitOnClick ) {
        // No footer div is written. A null cancel or submit label leaves that button out, so
        // passing both as null only closes the form. Each else pairs with the inner if, so it runs
        // when the label is set and its handler is null.
        if( cancel != null )
            if( cancelOnClick != null )  write( sb, "<button onclick=\"" + cancelOnClick + "\" class=\"btn btn-default\" type=\"button\" form=\"" + formId + "regeditform\">" +
                                cancel +
                                "</button>" );
            else
                write( sb, "<button class=\"btn btn-default\" type=\"reset\" form=\"" + formId + "regeditform\">" +
                                cancel +
                                "</button>" );
        // The submit button follows the same rule: with a handler it is type=button, without one
        // it is a real submit button with an arrow icon.
        if( submit != null)
            if( submitOnClick != null ) write( sb, "<button onclick=\"" + submitOnClick + "\" class=\"btn btn-primary pull-right\" type=\"button\" form=\"" + formId + "regeditform\">" +
                               submit +
                               "</button>"    );
            else
                write( sb, "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\"" + formId + "regeditform\">" +
                          submit +
                          "<i class=\"fa fa-arrow-circle-right\"></i></button>"    );
        // Closes the form and the div opened by plainDataEntryFormStart.
        write( sb, "</form></div>" );
    }
    // writes the hidden form fields without element ids
    public  static void hiddenFormFields( StringBuilder sb, String formId, SessionSettings settings ) {
        writeHiddenFormFields( sb, formId, settings, false );
    }
    // writes the LastUpdate, formscriptid and CSRF hidden inputs; element ids are added when isID is set
    public  static void writeHiddenFormFields( StringBuilder sb, String formId, SessionSettings settings, boolean isID ) {
        // LastUpdate holds lastUpdateStamp() from the moment the form was rendered. A second post
        // of the same rendered form sends the same stamp, so it is caught once logFormSubmission
        // has stored the first one.
        write( sb, "<input " + ( isID ? "id=\"" + formId + "LastUpdate\"" : "" ) + "  class=\"activitylastupdate\" name=\"LastUpdate\" type=\"hidden\" value=\"" + lastUpdateStamp() + "\" />" );
        // formscriptid repeats formId. On submit it is read with getAbsIntParam and added to the
        // request URL's hash code to form Scriptid.
        write( sb, "<input " + ( isID ? "id=\"" + formId + "formscriptid\"" : "" ) + "  class=\"formscriptid\" name=\"formscriptid\" type=\"hidden\" value=\"" + formId + "\" />" );
        write( sb, "<input "  + ( isID ? "id=\"" + formId + "csrfcontrol\"" : "" ) +
                    " csrfcontrol=\"1\" name=\"" + settings.csrfTokenName +
                    "\" type=\"hidden\" value=\"" + settings.csrfTokenValue + "\" />" );
    }
    public  static void checkSubmission( HttpServletRequest request, DbConnector db, SessionSettings settings ) {
        // Always asks for the CSRF check, which checkDuplicateSubmission still skips in
        // headlessMode.
        checkDuplicateSubmission( request, db, settings, true );
    }
    /**
     * SneakyThrows lets checked exceptions from the calls below leave the method without a throws
     * clause. Both rejections append a translated notice to the header buffer and then throw
     * KeyException.
     */
    @SneakyThrows
    public  static void checkDuplicateSubmission( HttpServletRequest request, DbConnector db, SessionSettings settings, boolean checkCsrf ) {
        // checkCsrf false, or headlessMode, skips only the token test; the formlog lookup below
        // still runs.
        if( checkCsrf && !settings.headlessMode ) { // the program's own calls (storefront, API) carry no form token
            // check CSRF
            String csrf = getRequestValue( request, settings.csrfTokenName );
            // When the token is not sent under the session's own field name, the pair
            // csrftoken/csrftokenkey is accepted instead, but only if the key names the same field
            // as settings.csrfTokenName; otherwise the value is blanked so the check below fails.
            if( isBlank( csrf ) && isNotBlank( getRequestValue( request, "csrftoken" ) ) ) {
                // Example: with csrfTokenName 'tk', a post of csrftoken=V and csrftokenkey=TK is
                // compared as V, because the key comparison ignores case, while csrftokenkey=other
                // turns V into an empty string that cannot match.
                String csrfkey = getRequestValue( request, "csrftokenkey" );
                csrf = getRequestValue( request, "csrftoken" );
                if( !csrfkey.equalsIgnoreCase( settings.csrfTokenName ) )
                    csrf = "";
            }
            // The hidden field written by writeHiddenFormFields has settings.csrfTokenName as its name
            // and settings.csrfTokenValue as its value, so a valid post sends the session key back
            // under that name. The comparison ignores case.
            if( csrf == null || !csrf.equalsIgnoreCase( settings.csrfTokenValue) ) {
                // a missing or invalid CSRF token discards the submission
                settings.appendHeaderBuffer( "<br/>" + translate(
                        settings,
                        "The form/data you just submitted is discarded " +
                                "because its session token is missing or invalid"
                ) );
                // The exception message is empty; the reason for the user exists only in the
                // header buffer text appended just above.
                throw new KeyException("");
            }
        }

        // Only a value matching -?\d+ goes on to the lookup: '1699' and '-5' pass, while '', '12a'
        // and '1.5' return at once with no duplicate check.
        final String valTime = getAbsIntParamOrString( request, "LastUpdate" );
        if( isBlank( valTime ) || !valTime.matches( "-?\\d+" ) ) return;
        // getRequestURL gives the URL without its query string. Its int hash code plus the
        // formscriptid number makes Scriptid, so the same form posted to another URL gets another
        // key. int addition wraps around on overflow, and logFormSubmission wraps the same way, so
        // the two keys still match.
        final int scriptSerial = request.getRequestURL().toString().hashCode()  + getAbsIntParam( request, "formscriptid" );
        final int UserID = settings.getUserId();
        // check whether this form has already been submitted and processed
        final ResultSetWrapper rs = db.query( "select * from `formlog` where `UserID`=" + UserID  + " and `Scriptid`=" +
                   scriptSerial + "  and `Code`=" + valTime );
        // Any row at all rejects the post; the row's contents are not read.
        if( rs.next() ) {
            settings.appendHeaderBuffer( "<br/>" + translate(
                    settings,
                    "The form/data you just submitted is discarded " +
                            "because it has already been  submitted and processed not long ago"
            ) );
            throw new KeyException("");
        }
        // refreshRows is reached only when there is no match, because the rejecting path throws
        // before this line.
        rs.refreshRows();
    }
    /**
     * Stores the key that checkDuplicateSubmission looks for; until it runs, repeated posts of the
     * same form pass that check. It returns without writing when LastUpdate is not an integer
     * string, and it computes Scriptid the same way.
     */
    public  static void logFormSubmission( HttpServletRequest request, DbConnector db, SessionSettings settings ) {
        final String valTime = getRequestValue( request, "LastUpdate" );
        if( isBlank( valTime ) || !valTime.matches( "-?\\d+" ) ) return;
        final int scriptSerial = request.getRequestURL().toString().hashCode()  + getAbsIntParam( request, "formscriptid" );
        final int UserID = settings.getUserId();
        try {
            // INSERT IGNORE turns errors such as a duplicate key into warnings, so logging the
            // same key twice does not raise an error.
            db.executeUpdate( "insert ignore into `formlog` set `UserID`=" + UserID + ", `Scriptid`=" + scriptSerial + " ,`Code`=" + valTime  );
        } catch( Exception e ) {
            // failures to log the submission are ignored
        }
    }
    public  static String translateByHash( SessionSettings settings, String hash ) {
        // Returns the stored translation for the hash, or the hash itself when the session has
        // none.
        String n = settings.findTranslationByHash( hash );
        if( n == null ) {
            if( isWeb ) {}
            return hash;
        }
        return n;
    }
    public  static String translate( SessionSettings settings, String text ) {
        // Returns the text unchanged when the session has no translation: translate(settings,
        // "Fetch Data") gives "Fetch Data" when no entry exists.
        String n = settings.findTranslation( text );
        if( n == null ) {
            if( isWeb ) {}
            return text;
        }
        return n;
    }
    public  static void writePageHeader( StringBuilder sb, SessionSettings settings ) {
        // The header is written before the sidebar; both builders are inherited.
        buildHeader( sb, settings );
        buildSidebar( sb, settings );
    }
    public  static void writePageFooter( StringBuilder sb, SessionSettings settings ) {
        // Writes the footer, then the notification sound, then the page end, which comes last.
        buildFooter( sb, settings );
        buildNotificationSound( sb, settings );
        buildPageEnd( sb, settings );
    }
    public static void finish() {
        throwServletFinished();
    }


	// Builds the HTML for date-range, week-range and date-picker widgets into a StringBuilder.


   

    public static void appendDateRangeFromRequest( HttpServletRequest request, StringBuilder r, app.session.SessionSettings C , String startDate, String stopDate ) {
        // Each value stays empty when the request lacks that parameter, and
        // appendDateRangeWithTime then turns an empty date into today.
        String stopDateVal = "";
        String startDateVal = "";
        String amount = "";
        // An empty field name falls back to startDate or stopDate, the same defaults
        // appendDateRangeWithTime uses.
        if (startDate.isEmpty()) {
            startDate = "startDate";
        }
        if (stopDate.isEmpty()) {
            stopDate = "stopDate";
        }

        // Request values are escaped because the widget places them inside value="..." attributes.
        // getRequestValue is called twice per field, once for the test and once for the value.
        if (isNotBlank(getRequestValue(request, startDate))) {
            startDateVal = escapeHtmlText(getRequestValue(request, startDate));
        }
        if (isNotBlank(getRequestValue(request, stopDate))) {
            stopDateVal = escapeHtmlText(getRequestValue(request, stopDate));
        }

        // The time factor is read only from startDate+'_timefactor', and the widget writes that
        // value into both the start and the stop _timefactor inputs.
        if (isNotBlank(getRequestValue(request, startDate + "_timefactor"))) {
            amount = escapeHtmlText(getRequestValue(request, startDate + "_timefactor"));
        }

        // Passes time true, which adds From and To time inputs, and required false. A parameter
        // sent as -1 passes through escaping unchanged and ends up as a blank input.
        appendDateRangeWithTime(r, C, translate(C, "Duration of time"), startDate, startDateVal, stopDate, stopDateVal, amount, false, true);
    }

    /**
     * This escapes the five characters that can end an HTML attribute or open a tag, including
     * both quote styles, so the text is safe inside "..." and '...' attributes. For example, a"b<c
     * becomes a&quot;b&lt;c. An empty input returns an empty string, and a null input throws.
     */
    private static String escapeHtmlText( String s ) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            // Each character is mapped on its own, so text that is already escaped is escaped
            // again: &amp; becomes &amp;amp;.
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static void appendDefaultDateRange( StringBuilder r, app.session.SessionSettings C ) {

        // With every argument empty, the result has the translated 'Duration of time' label,
        // fields named startDate and stopDate, both dates set to today, time inputs on and nothing
        // required.
        appendDateRangeWithTime(r, C, "", "", "", "", "", "", false, true);
    }

    public static void appendEmptyDateRange( StringBuilder r, app.session.SessionSettings C ) {

        // The dates are empty strings here, so they still become today in appendDateRangeWithTime;
        // only -1 gives blank inputs. Time inputs are off.
        appendDateRangeWithTime(r, C, "", "", "", "", "", "", false, false);
    }

    public static void appendDateRangeWithRequired( StringBuilder r, app.session.SessionSettings C , boolean required ) {

        // Defaults everywhere except required, which adds the red star and the required attribute
        // to both date inputs.
        appendDateRangeWithTime(r, C, "", "", "", "", "", "", required, false);
    }

    public static void appendDateRangeNamed( StringBuilder r, app.session.SessionSettings C , String name ) {

        // name is the visible label; the field names and dates take the defaults.
        appendDateRangeWithTime(r, C, name, "", "", "", "", "", false, false);
    }

    public static void appendDateRangeNamedRequired( StringBuilder r, app.session.SessionSettings C , String name, boolean required ) {

        // Like appendDateRangeNamed, plus the required flag.
        appendDateRangeWithTime(r, C, name, "", "", "", "", "", required, false);
    }

    public static void appendDateRangePair( StringBuilder r, app.session.SessionSettings C , String startDate, String stopDate, boolean required ) {

        // Sets only the two field names; their values default to today.
        appendDateRangeWithTime(r, C, "", startDate, "", stopDate, "", "", required, false);
    }

    public static void appendDateRangeFields( StringBuilder r, app.session.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label ) {

        // Passes, in order: label text, start field name, start value, stop field name, stop
        // value, and label, which becomes the value of both _timefactor inputs.
        appendDateRangeWithTime(r, C, name, startDate, start_date, stopDate, stop_date, label, false, false);
    }

    public static void appendDateRangeWithTime( StringBuilder r, app.session.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label, boolean required, boolean time ) {
        // An empty name becomes the translated 'Duration of time'.
        if (name.isEmpty()) {
            name = translate(C, "Duration of time");
        }

        // an empty date defaults to today, "-1" leaves it blank
        String todayDate = todayInZone(C.timeZoneOffset);
        if (start_date.isEmpty()) {
            start_date = todayDate;
        }
        if (stop_date.isEmpty()) {
            stop_date = todayDate;
        }

        // Today is filled in before this test, so -1 is the only input that yields a blank date;
        // an empty string never reaches the span check.
        if (start_date.equals("-1")) {
            start_date = "";
        }
        if (stop_date.equals("-1")) {
            stop_date = "";
        }
        if (startDate.isEmpty()) {
            startDate = "startDate";
        }
        if (stopDate.isEmpty()) {
            stopDate = "stopDate";
        }

        // The button text is No Dates when both dates are blank, and Today only when both equal
        // today's string exactly; otherwise it shows From and To with the raw values. Example:
        // start -1 and stop empty give From: (blank) To: today's date, not Today.
        String span = translate(C, "No Dates");
        if (!start_date.isEmpty() || !stop_date.isEmpty()) {
            if (start_date.equals(todayDate) && stop_date.equals(todayDate)) {
                span = translate(C, "Today");
            } else {
                span = (translate(C, "From") + ":<span class='text-info margin'>" + start_date + "</span> "
                        + translate(C, "To") + ":<span class='text-info margin'>" + stop_date + "</span>");
            }
        }

        // The preset links pass codes from -1 to 14 to pU.updateDateRangePicker as their second
        // argument. The link order differs from the code order; Week to Date is 11 and is listed
        // fifth. The time inputs are named startDate+'_time' and stopDate+'_time' and appear only
        // when time is true. The date inputs call updateDateRangePickerDate with 1 for start and 0
        // for stop on blur and change.
        appendString(r, "<div class=\"form-group daterangepicker\">"
                + ((name.isEmpty()) ? "" : ("<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + name + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">"
                + "<span>" + span + "</span>"
                + "<i class=\"fa fa-caret-down\"></i>"
                + "</button>"
                + "<ul role=\"menu\" class=\"dropdown-menu\" >"
                + "<li style=\"width:300px; \">"
                + "<div class=' no-margin no-padding smenu ' style=\"border-bottom: 1px solid #ccc; width: 50%;float: left; \">"
                + "<a  onclick=\"pU.updateDateRangePicker(this,-1)\" >" + translate(C, "No Dates") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,0)\" >" + translate(C, "Today") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,1)\" >" + translate(C, "Yesterday") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,2)\">" + translate(C, "This Week") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,11)\">" + translate(C, "Week to Date") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,3)\">" + translate(C, "Last Week") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,4)\">" + translate(C, "This Month") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,12)\">" + translate(C, "Month to Date") + "</a>"
                + "</div>"
                + "<div class='no-margin no-padding smenu' style=\"border-bottom: 1px solid #ccc; width: 50%;float: left; \">"
                + "<a  onclick=\"pU.updateDateRangePicker(this,5)\">" + translate(C, "Last Month") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,6)\" >" + translate(C, "This Quarter") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,13)\">" + translate(C, "Quarter to Date") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,7)\">" + translate(C, "Last Quarter") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,8)\"> " + translate(C, "This Year") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,14)\">" + translate(C, "Year to Date") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,9)\"> " + translate(C, "Last Year") + "</a>"
                + "<a  onclick=\"pU.updateDateRangePicker(this,10)\"> " + translate(C, "Two Years Ago") + "</a>"
                + "</div>"
                + "</li>"
                + "<li style=\"display:none\">"
                + "<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + startDate + "_timefactor\" value=\"" + label + "\"  />"
                + "<input type=\"hidden\"  name=\"" + stopDate + "_timefactor\" value=\"" + label + "\"  />"
                + "</li>"
                + "<li style=\"width:300px; \">"
                + "<div class=' no-margin no-padding date_from' style=\"width: 50%;float: left; \">" + translate(C, "From") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"" + startDate + "\"  value=\"" + start_date + "\" onblur=\"pU.updateDateRangePickerDate(this,1)\" onchange=\"pU.updateDateRangePickerDate(this,1)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + (time ? ("<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + startDate + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />") : "")
                + "</div>"
                + "<div class='no-margin no-padding date_to' style=\"width: 50%;float: left; \">" + translate(C, "To") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"" + stopDate + "\" value=\"" + stop_date + "\" onblur=\"pU.updateDateRangePickerDate(this,0)\" onchange=\"pU.updateDateRangePickerDate(this,0)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  "
                + (required ? "required=\"required\"" : "") + " />"
                + (time ? ("<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + stopDate + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />") : "")
                + "</div>"
                + "</li>"
                + "</ul>"
                + "       <div class='popuppicker-blocker'></div>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "");

    }

    /**
     * A variant with no dropdown, just two date inputs side by side. Its startDate and stopDate
     * parameters are values, not field names, because the inputs are always named startDate and
     * stopDate. appendTime adds no time inputs; it adds the red star and the required attribute.
     */
    public static void appendDateRangeInline( StringBuilder r, app.session.SessionSettings settings , String name, String startDate, String stopDate, boolean appendTime ) {
        if (name.isEmpty()) {
            name = translate(settings, "Duration of time");
        }
        String todayDate = todayInZone(settings.timeZoneOffset);
        // Same rule as appendDateRangeWithTime: empty means today, and -1, checked afterwards,
        // means blank.
        if (startDate.isEmpty()) {
            startDate = todayDate;
        }
        if (stopDate.isEmpty()) {
            stopDate = todayDate;
        }

        if (startDate.equals("-1")) {
            startDate = "";
        }
        if (stopDate.equals("-1")) {
            stopDate = "";
        }

        appendString(r, "<div class=\"form-group daterangepicker\">"
                + ((name.isEmpty()) ? "" : ("<label class=\"col-sm-4  control-label\">" + (appendTime ? "<span class='red'>* </span>" : "") + name + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<div class='col-sm-6 no-margin no-padding date_from' >" + translate(settings, "From") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"" + "startDate" + "\"  value=\"" + startDate + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (appendTime ? "required=\"required\"" : "") + " />"
                + "</div>"
                + "<div class='col-sm-6 no-margin no-padding date_to'>" + translate(settings, "To") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"" + "stopDate" + "\" value=\"" + stopDate + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  "
                + (appendTime ? "required=\"required\"" : "") + " />"
                + "</div>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "");

    }

    public static void appendRequiredWeekRange( StringBuilder r, app.session.SessionSettings C ) {
        // Default names and empty dates, required on, no time inputs.
        appendWeekRangePicker(r, C, "", "", "", "", "", "", true, false);
    }

    public static void appendWeekRangePicker( StringBuilder r, app.session.SessionSettings C , String name, String startDate, String start_date, String stopDate, String stop_date, String label, boolean required, boolean time ) {

        // Unlike the day-range picker, empty dates are not replaced with today, so with both empty
        // the button reads No Dates and the inputs stay blank; -1 also gives blank.
        if (name.isEmpty()) {
            name = translate(C, "Duration of time");
        }
        if (start_date.equals("-1")) {
            start_date = "";
        }
        if (stop_date.equals("-1")) {
            stop_date = "";
        }
        if (startDate.isEmpty()) {
            startDate = "startDate";
        }
        if (stopDate.isEmpty()) {
            stopDate = "stopDate";
        }

        // There is no Today text here; any non-blank value gives the From/To text.
        String dateStr = translate(C, "No Dates");
        if (!start_date.isEmpty() || !stop_date.isEmpty()) {
            dateStr = (translate(C, "From") + ":<span class='text-info margin'>" + start_date + "</span> "
                    + translate(C, "To") + ":<span class='text-info margin'>" + stop_date + "</span>");
        }

        // The week presets pass codes -1 to 6 to pU.updateDateWeekPicker, while the From and To
        // inputs still call updateDateRangePickerDate with 1 and 0 like the day-range picker.
        appendString(r, "<div class=\"form-group daterangepicker\">"
                + ((name.isEmpty()) ? "" : ("<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + name + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">"
                + "<span>" + dateStr + "</span>"
                + "<i class=\"fa fa-caret-down\"></i>"
                + "</button>"
                + "<ul role=\"menu\" class=\"dropdown-menu\" >"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,-1)\" >" + translate(C, "No Dates") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,0)\">" + translate(C, "This Week") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,1)\">" + translate(C, "Last Week") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,2)\">" + translate(C, "Two Weeks Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,3)\">" + translate(C, "Three Weeks Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,4)\">" + translate(C, "Four Weeks Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,5)\">" + translate(C, "Five Weeks Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDateWeekPicker(this,6)\">" + translate(C, "Six Weeks Ago") + "</a></li>"
                + "<li style=\"display:none\">"
                + "<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + startDate + "_timefactor\" value=\"" + label + "\"  />"
                + "<input type=\"hidden\"  name=\"" + stopDate + "_timefactor\" value=\"" + label + "\"  />"
                + "</li>"
                + "<li style=\"width:300px; border-top: 1px solid #ccc;\">"
                + "<div class='col-sm-6 no-margin no-padding date_from' >" + translate(C, "From") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"" + startDate + "\"  value=\"" + start_date + "\" onblur=\"pU.updateDateRangePickerDate(this,1)\" onchange=\"pU.updateDateRangePickerDate(this,1)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + (time ? ("<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + startDate + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />") : "")
                + "</div>"
                + "<div class='col-sm-6 no-margin no-padding date_to'>" + translate(C, "To") + ":"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"" + stopDate + "\" value=\"" + stop_date + "\" onblur=\"pU.updateDateRangePickerDate(this,0)\" onchange=\"pU.updateDateRangePickerDate(this,0)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  "
                + (required ? "required=\"required\"" : "") + " />"
                + (time ? ("<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + stopDate + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />") : "")
                + "</div>"
                + "</li>"
                + "</ul>"
                + "       <div class='popuppicker-blocker'></div>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "");

    }

    public static void appendRequiredDatePicker( StringBuilder r, app.session.SessionSettings C , String name, String label ) {
        // Empty date, so the picker starts on today, with the required flag set.
        appendDatePicker(r, C, name, "", "", label, true);
    }

    public static void appendOptionalDatePicker( StringBuilder r, app.session.SessionSettings C , String name, String label ) {
        // Same as appendRequiredDatePicker without the required flag.
        appendDatePicker(r, C, name, "", "", label, false);
    }

    public static void appendDatePickerWithTimeFactor( StringBuilder r, app.session.SessionSettings C , String name, String date_id, String ID, String label ) {
        // ID becomes the value of the hidden name+'_timefactor' input.
        appendDatePicker(r, C, name, date_id, ID, label, false);
    }

    public static void appendDatePickerWithDate( StringBuilder r, app.session.SessionSettings C , String name, String date_id, String label ) {
        // date_id sets the starting value, and the time factor input stays empty.
        appendDatePicker(r, C, name, date_id, "", label, false);
    }

    public static void appendDatePicker( StringBuilder r, app.session.SessionSettings C , String name, String date_id, String ID, String label, boolean required ) {
        // Trace: date_id '' becomes today and the button reads Today; '-1' gives a blank input and
        // Select Date; any other value is shown as it is. An empty label becomes the translated
        // Date, and an empty name becomes Date, so the inputs are named Date and Date_timefactor.
        String dateStr = translate(C, "No Date");
        if (label.isEmpty()) {
            label = translate(C, "Date");
        }
        String today = todayInZone(C.timeZoneOffset);
        if (date_id.isEmpty()) {
            date_id = today;
        }
        // "-1" leaves the date blank and asks the user to select one
        if (date_id.equals("-1")) {
            dateStr = translate(C, "Select Date");
            date_id = "";
        }
        if (name.isEmpty()) {
            name = "Date";
        }
        if (!date_id.isEmpty()) {
            if (date_id.equals(today)) {
                dateStr = translate(C, "Today");
            } else {
                dateStr = date_id;
            }
        }

        // The date presets pass codes -1 to 7 to pU.updateDatePicker; the hidden input holds ID,
        // and the date input calls updateDatePickerDate on blur and change.
        appendString(r, "<div class=\"form-group\">"
                + ((label.isEmpty()) ? "" : ("<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + label + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<div class=\"input-group\">"
                + "<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">"
                + "<span>" + dateStr + "</span>"
                + "<i class=\"fa fa-caret-down\"></i>"
                + "</button>"
                + "<ul role=\"menu\" class=\"dropdown-menu\">"
                + "<li><a  onclick=\"pU.updateDatePicker(this,-1)\" >" + translate(C, "No Date") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,0)\" >" + translate(C, "Today") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,1)\" >" + translate(C, "Yesterday") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,2)\">" + translate(C, "2 Days Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,3)\">" + translate(C, "7 Days Ago") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,4)\">" + translate(C, "Begining of week") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,5)\">" + translate(C, "Week end") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,6)\">" + translate(C, "Begining of month") + "</a></li>"
                + "<li><a  onclick=\"pU.updateDatePicker(this,7)\">" + translate(C, "Month end") + "</a></li>"
                + "<li style=\"display:none\"><input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + name + "_timefactor\" value=\"" + ID + "\"  /></li>"
                + "<li style=\"width:150px; border-top: 1px solid #ccc;\">"
                + "<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\"  name=\"" + name + "\"  value=\"" + date_id + "\"  onblur=\"pU.updateDatePickerDate(this)\" onchange=\"pU.updateDatePickerDate(this)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + "</li>"
                + "</ul>"
                + "       <div class='popuppicker-blocker'></div>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "");
    }

    public static void appendDateInput( StringBuilder r, app.session.SessionSettings C , String name, String date_id, String ID, boolean required ) {
        // A bare date input with no class and no dropdown. The hidden timefactor input is added
        // only when name is not empty: name 'due' with ID '3' adds due_timefactor with the value
        // 3.
        appendString(r, "<input type=\"date\" datepicker=\"1\"  name=\"" + name + "\"  value=\"" + date_id + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + ((!name.isEmpty()) ? ("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + name + "_timefactor\" value=\"" + ID + "\"  />") : ""));
    }

    public static void appendDateInputControl( StringBuilder r, app.session.SessionSettings C , String name, String date_id, String ID, boolean required ) {
        // Same as appendDateInput but with the form-control class on the date input.
        appendString(r, "<input type=\"date\" datepicker=\"1\" class=\"form-control\" name=\"" + name + "\"  value=\"" + date_id + "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
                + (required ? "required=\"required\"" : "") + " />"
                + ((!name.isEmpty()) ? ("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"" + name + "_timefactor\" value=\"" + ID + "\"  />") : ""));
    }

    public static void appendEmptyDateTimeField( StringBuilder r, app.session.SessionSettings C ) {
        // Passes empty strings for the three text arguments and false for required to the
        // inherited addDateTimeField.
        addDateTimeField(r, C, "", "", "", false);
    }

    public static void appendRequiredDateTimeField( StringBuilder r, app.session.SessionSettings C , String time_id ) {
        // Passes time_id as the third text argument and true for required.
        addDateTimeField(r, C, "", "", time_id, true);
    }


    public static String countryOptions(String country) {
        // Rebuilds the whole list on each call. An option gets the selected attribute when
        // equalsIgnoreCaseSafe matches its code, so 'us' selects United States. The attribute's
        // value does not matter in HTML, only its presence. A code not in the list, such as 'XX',
        // leaves every option unselected, and the browser then shows the first one, Albania. The
        // labels are fixed English and do not go through translate.
        return new StringBuilder()
                .append("<option value=\"AL\"   ").append(equalsIgnoreCaseSafe(country, "AL") ? " selected=\" selected\" " : "").append(" > Albania </option>")
                .append("<option value=\"DZ\"   ").append(equalsIgnoreCaseSafe(country, "DZ") ? " selected=\" selected\" " : "").append(" > Algeria </option>")
                .append("<option value=\"AS\"   ").append(equalsIgnoreCaseSafe(country, "AS") ? " selected=\" selected\" " : "").append(" > American Samoa </option>")
                .append("<option value=\"AD\"   ").append(equalsIgnoreCaseSafe(country, "AD") ? " selected=\" selected\" " : "").append(" > Andorra </option>")
                .append("<option value=\"AO\"   ").append(equalsIgnoreCaseSafe(country, "AO") ? " selected=\" selected\" " : "").append(" > Angola </option>")
                .append("<option value=\"AI\"   ").append(equalsIgnoreCaseSafe(country, "AI") ? " selected=\" selected\" " : "").append(" > Anguilla </option>")
                .append("<option value=\"AQ\"   ").append(equalsIgnoreCaseSafe(country, "AQ") ? " selected=\" selected\" " : "").append(" > Antarctica </option>")
                .append("<option value=\"AG\"   ").append(equalsIgnoreCaseSafe(country, "AG") ? " selected=\" selected\" " : "").append(" > Antigua And Barbuda </option>")
                .append("<option value=\"AR\"   ").append(equalsIgnoreCaseSafe(country, "AR") ? " selected=\" selected\" " : "").append(" > Argentina </option>")
                .append("<option value=\"AM\"   ").append(equalsIgnoreCaseSafe(country, "AM") ? " selected=\" selected\" " : "").append(" > Armenia </option>")
                .append("<option value=\"AW\"   ").append(equalsIgnoreCaseSafe(country, "AW") ? " selected=\" selected\" " : "").append(" > Aruba </option>")
                .append("<option value=\"AU\"   ").append(equalsIgnoreCaseSafe(country, "AU") ? " selected=\" selected\" " : "").append(" > Australia </option>")
                .append("<option value=\"AT\"   ").append(equalsIgnoreCaseSafe(country, "AT") ? " selected=\" selected\" " : "").append(" > Austria </option>")
                .append("<option value=\"AZ\"   ").append(equalsIgnoreCaseSafe(country, "AZ") ? " selected=\" selected\" " : "").append(" > Azerbaijan </option>")
                .append("<option value=\"BS\"   ").append(equalsIgnoreCaseSafe(country, "BS") ? " selected=\" selected\" " : "").append(" > Bahamas </option>")
                .append("<option value=\"BH\"   ").append(equalsIgnoreCaseSafe(country, "BH") ? " selected=\" selected\" " : "").append(" > Bahrain </option>")
                .append("<option value=\"BD\"   ").append(equalsIgnoreCaseSafe(country, "BD") ? " selected=\" selected\" " : "").append(" > Bangladesh </option>")
                .append("<option value=\"BB\"   ").append(equalsIgnoreCaseSafe(country, "BB") ? " selected=\" selected\" " : "").append(" > Barbados </option>")
                .append("<option value=\"BY\"   ").append(equalsIgnoreCaseSafe(country, "BY") ? " selected=\" selected\" " : "").append(" > Belarus </option>")
                .append("<option value=\"BE\"   ").append(equalsIgnoreCaseSafe(country, "BE") ? " selected=\" selected\" " : "").append(" > Belgium </option>")
                .append("<option value=\"BZ\"   ").append(equalsIgnoreCaseSafe(country, "BZ") ? " selected=\" selected\" " : "").append(" > Belize </option>")
                .append("<option value=\"BJ\"   ").append(equalsIgnoreCaseSafe(country, "BJ") ? " selected=\" selected\" " : "").append(" > Benin </option>")
                .append("<option value=\"BM\"   ").append(equalsIgnoreCaseSafe(country, "BM") ? " selected=\" selected\" " : "").append(" > Bermuda </option>")
                .append("<option value=\"BT\"   ").append(equalsIgnoreCaseSafe(country, "BT") ? " selected=\" selected\" " : "").append(" > Bhutan </option>")
                .append("<option value=\"BO\"   ").append(equalsIgnoreCaseSafe(country, "BO") ? " selected=\" selected\" " : "").append(" > Bolivia </option>")
                .append("<option value=\"BA\"   ").append(equalsIgnoreCaseSafe(country, "BA") ? " selected=\" selected\" " : "").append(" > Bosnia And Herzegowina </option>")
                .append("<option value=\"BW\"   ").append(equalsIgnoreCaseSafe(country, "BW") ? " selected=\" selected\" " : "").append(" > Botswana </option>")
                .append("<option value=\"BV\"   ").append(equalsIgnoreCaseSafe(country, "BV") ? " selected=\" selected\" " : "").append(" > Bouvet Island </option>")
                .append("<option value=\"BR\"   ").append(equalsIgnoreCaseSafe(country, "BR") ? " selected=\" selected\" " : "").append(" > Brazil </option>")
                .append("<option value=\"IO\"   ").append(equalsIgnoreCaseSafe(country, "IO") ? " selected=\" selected\" " : "").append(" > British Indian Ocean Territory </option>")
                .append("<option value=\"BN\"   ").append(equalsIgnoreCaseSafe(country, "BN") ? " selected=\" selected\" " : "").append(" > Brunei Darussalam </option>")
                .append("<option value=\"BG\"   ").append(equalsIgnoreCaseSafe(country, "BG") ? " selected=\" selected\" " : "").append(" > Bulgaria </option>")
                .append("<option value=\"BF\"   ").append(equalsIgnoreCaseSafe(country, "BF") ? " selected=\" selected\" " : "").append(" > Burkina Faso </option>")
                .append("<option value=\"BI\"   ").append(equalsIgnoreCaseSafe(country, "BI") ? " selected=\" selected\" " : "").append(" > Burundi </option>")
                .append("<option value=\"KH\"   ").append(equalsIgnoreCaseSafe(country, "KH") ? " selected=\" selected\" " : "").append(" > Cambodia </option>")
                .append("<option value=\"CM\"   ").append(equalsIgnoreCaseSafe(country, "CM") ? " selected=\" selected\" " : "").append(" > Cameroon </option>")
                .append("<option value=\"CA\"   ").append(equalsIgnoreCaseSafe(country, "CA") ? " selected=\" selected\" " : "").append(" > Canada </option>")
                .append("<option value=\"CV\"   ").append(equalsIgnoreCaseSafe(country, "CV") ? " selected=\" selected\" " : "").append(" > Cape Verde </option>")
                .append("<option value=\"KY\"   ").append(equalsIgnoreCaseSafe(country, "KY") ? " selected=\" selected\" " : "").append(" > Cayman Islands </option>")
                .append("<option value=\"CF\"   ").append(equalsIgnoreCaseSafe(country, "CF") ? " selected=\" selected\" " : "").append(" > Central African Republic static </option>")
                .append("<option value=\"TD\"   ").append(equalsIgnoreCaseSafe(country, "TD") ? " selected=\" selected\" " : "").append(" > Chad </option>")
                .append("<option value=\"CL\"   ").append(equalsIgnoreCaseSafe(country, "CL") ? " selected=\" selected\" " : "").append(" > Chile </option>")
                .append("<option value=\"CN\"   ").append(equalsIgnoreCaseSafe(country, "CN") ? " selected=\" selected\" " : "").append(" > China </option>")
                .append("<option value=\"CX\"   ").append(equalsIgnoreCaseSafe(country, "CX") ? " selected=\" selected\" " : "").append(" > Christmas Island </option>")
                .append("<option value=\"CC\"   ").append(equalsIgnoreCaseSafe(country, "CC") ? " selected=\" selected\" " : "").append(" > Cocos (Keeling) Islands </option>")
                .append("<option value=\"CO\"   ").append(equalsIgnoreCaseSafe(country, "CO") ? " selected=\" selected\" " : "").append(" > Columbia </option>")
                .append("<option value=\"KM\"   ").append(equalsIgnoreCaseSafe(country, "KM") ? " selected=\" selected\" " : "").append(" > Comoros </option>")
                .append("<option value=\"CG\"   ").append(equalsIgnoreCaseSafe(country, "CG") ? " selected=\" selected\" " : "").append(" > Congo </option>")
                .append("<option value=\"CK\"   ").append(equalsIgnoreCaseSafe(country, "CK") ? " selected=\" selected\" " : "").append(" > Cook Islands </option>")
                .append("<option value=\"CR\"   ").append(equalsIgnoreCaseSafe(country, "CR") ? " selected=\" selected\" " : "").append(" > Costa Rica </option>")
                .append("<option value=\"CI\"   ").append(equalsIgnoreCaseSafe(country, "CI") ? " selected=\" selected\" " : "").append(" > Cote D'Ivoire </option>")
                .append("<option value=\"HR\"   ").append(equalsIgnoreCaseSafe(country, "HR") ? " selected=\" selected\" " : "").append(" > Croatia </option>")
                .append("<option value=\"CU\"   ").append(equalsIgnoreCaseSafe(country, "CU") ? " selected=\" selected\" " : "").append(" > Cuba </option>")
                .append("<option value=\"CY\"   ").append(equalsIgnoreCaseSafe(country, "CY") ? " selected=\" selected\" " : "").append(" > Cyprus </option>")
                .append("<option value=\"CZ\"   ").append(equalsIgnoreCaseSafe(country, "CZ") ? " selected=\" selected\" " : "").append(" > Czech Republic static </option>")
                .append("<option value=\"DK\"   ").append(equalsIgnoreCaseSafe(country, "DK") ? " selected=\" selected\" " : "").append(" > Denmark </option>")
                .append("<option value=\"DJ\"   ").append(equalsIgnoreCaseSafe(country, "DJ") ? " selected=\" selected\" " : "").append(" > Djibouti </option>")
                .append("<option value=\"DM\"   ").append(equalsIgnoreCaseSafe(country, "DM") ? " selected=\" selected\" " : "").append(" > Dominica </option>")
                .append("<option value=\"DO\"   ").append(equalsIgnoreCaseSafe(country, "DO") ? " selected=\" selected\" " : "").append(" > Dominican Republic static </option>")
                .append("<option value=\"TP\"   ").append(equalsIgnoreCaseSafe(country, "TP") ? " selected=\" selected\" " : "").append(" > East Timor </option>")
                .append("<option value=\"EC\"   ").append(equalsIgnoreCaseSafe(country, "EC") ? " selected=\" selected\" " : "").append(" > Ecuador </option>")
                .append("<option value=\"EG\"   ").append(equalsIgnoreCaseSafe(country, "EG") ? " selected=\" selected\" " : "").append(" > Egypt </option>")
                .append("<option value=\"GQ\"   ").append(equalsIgnoreCaseSafe(country, "GQ") ? " selected=\" selected\" " : "").append(" > Equatorial Guinea </option>")
                .append("<option value=\"ER\"   ").append(equalsIgnoreCaseSafe(country, "ER") ? " selected=\" selected\" " : "").append(" > Eritrea </option>")
                .append("<option value=\"EE\"   ").append(equalsIgnoreCaseSafe(country, "EE") ? " selected=\" selected\" " : "").append(" > Estonia </option>")
                .append("<option value=\"ET\"   ").append(equalsIgnoreCaseSafe(country, "ET") ? " selected=\" selected\" " : "").append(" > Ethiopia </option>")
                .append("<option value=\"FK\"   ").append(equalsIgnoreCaseSafe(country, "FK") ? " selected=\" selected\" " : "").append(" > Falkland Islands </option>")
                .append("<option value=\"FO\"   ").append(equalsIgnoreCaseSafe(country, "FO") ? " selected=\" selected\" " : "").append(" > Faroe Islands </option>")
                .append("<option value=\"FJ\"   ").append(equalsIgnoreCaseSafe(country, "FJ") ? " selected=\" selected\" " : "").append(" > Fiji </option>")
                .append("<option value=\"FI\"   ").append(equalsIgnoreCaseSafe(country, "FI") ? " selected=\" selected\" " : "").append(" > Finland </option>")
                .append("<option value=\"FR\"   ").append(equalsIgnoreCaseSafe(country, "FR") ? " selected=\" selected\" " : "").append(" > France </option>")
                .append("<option value=\"FX\"   ").append(equalsIgnoreCaseSafe(country, "FX") ? " selected=\" selected\" " : "").append(" > France, Metropolitan </option>")
                .append("<option value=\"GF\"   ").append(equalsIgnoreCaseSafe(country, "GF") ? " selected=\" selected\" " : "").append(" > French Guiana </option>")
                .append("<option value=\"PF\"   ").append(equalsIgnoreCaseSafe(country, "PF") ? " selected=\" selected\" " : "").append(" > French Polynesia </option>")
                .append("<option value=\"TF\"   ").append(equalsIgnoreCaseSafe(country, "TF") ? " selected=\" selected\" " : "").append(" > French Southern Territories </option>")
                .append("<option value=\"GA\"   ").append(equalsIgnoreCaseSafe(country, "GA") ? " selected=\" selected\" " : "").append(" > Gabon </option>")
                .append("<option value=\"GM\"   ").append(equalsIgnoreCaseSafe(country, "GM") ? " selected=\" selected\" " : "").append(" > Gambia </option>")
                .append("<option value=\"GE\"   ").append(equalsIgnoreCaseSafe(country, "GE") ? " selected=\" selected\" " : "").append(" > Georgia </option>")
                .append("<option value=\"DE\"   ").append(equalsIgnoreCaseSafe(country, "DE") ? " selected=\" selected\" " : "").append(" > Germany </option>")
                .append("<option value=\"GH\"   ").append(equalsIgnoreCaseSafe(country, "GH") ? " selected=\" selected\" " : "").append(" > Ghana </option>")
                .append("<option value=\"GI\"   ").append(equalsIgnoreCaseSafe(country, "GI") ? " selected=\" selected\" " : "").append(" > Gibralter </option>")
                .append("<option value=\"GR\"   ").append(equalsIgnoreCaseSafe(country, "GR") ? " selected=\" selected\" " : "").append(" > Greece </option>")
                .append("<option value=\"GL\"   ").append(equalsIgnoreCaseSafe(country, "GL") ? " selected=\" selected\" " : "").append(" > Greenland </option>")
                .append("<option value=\"GD\"   ").append(equalsIgnoreCaseSafe(country, "GD") ? " selected=\" selected\" " : "").append(" > Grenada </option>")
                .append("<option value=\"GP\"   ").append(equalsIgnoreCaseSafe(country, "GP") ? " selected=\" selected\" " : "").append(" > Guadeloupe </option>")
                .append("<option value=\"GU\"   ").append(equalsIgnoreCaseSafe(country, "GU") ? " selected=\" selected\" " : "").append(" > Guam </option>")
                .append("<option value=\"GT\"   ").append(equalsIgnoreCaseSafe(country, "GT") ? " selected=\" selected\" " : "").append(" > Guatemala </option>")
                .append("<option value=\"GN\"   ").append(equalsIgnoreCaseSafe(country, "GN") ? " selected=\" selected\" " : "").append(" > Guinea </option>")
                .append("<option value=\"GW\"   ").append(equalsIgnoreCaseSafe(country, "GW") ? " selected=\" selected\" " : "").append(" > Guinea-Bissau </option>")
                .append("<option value=\"GY\"   ").append(equalsIgnoreCaseSafe(country, "GY") ? " selected=\" selected\" " : "").append(" > Guyana </option>")
                .append("<option value=\"HT\"   ").append(equalsIgnoreCaseSafe(country, "HT") ? " selected=\" selected\" " : "").append(" > Haiti </option>")
                .append("<option value=\"HM\"   ").append(equalsIgnoreCaseSafe(country, "HM") ? " selected=\" selected\" " : "").append(" > Heard And Mc Donald Islands </option>")
                .append("<option value=\"HN\"   ").append(equalsIgnoreCaseSafe(country, "HN") ? " selected=\" selected\" " : "").append(" > Honduras </option>")
                .append("<option value=\"HK\"   ").append(equalsIgnoreCaseSafe(country, "HK") ? " selected=\" selected\" " : "").append(" > Hong Kong </option>")
                .append("<option value=\"HU\"   ").append(equalsIgnoreCaseSafe(country, "HU") ? " selected=\" selected\" " : "").append(" > Hungary </option>")
                .append("<option value=\"IS\"   ").append(equalsIgnoreCaseSafe(country, "IS") ? " selected=\" selected\" " : "").append(" > Iceland </option>")
                .append("<option value=\"IN\"   ").append(equalsIgnoreCaseSafe(country, "IN") ? " selected=\" selected\" " : "").append(" > India </option>")
                .append("<option value=\"ID\"   ").append(equalsIgnoreCaseSafe(country, "ID") ? " selected=\" selected\" " : "").append(" > Indonesia </option>")
                .append("<option value=\"IR\"   ").append(equalsIgnoreCaseSafe(country, "IR") ? " selected=\" selected\" " : "").append(" > Iran </option>")
                .append("<option value=\"IQ\"   ").append(equalsIgnoreCaseSafe(country, "IQ") ? " selected=\" selected\" " : "").append(" > Iraq </option>")
                .append("<option value=\"IE\"   ").append(equalsIgnoreCaseSafe(country, "IE") ? " selected=\" selected\" " : "").append(" > Ireland </option>")
                .append("<option value=\"IL\"   ").append(equalsIgnoreCaseSafe(country, "IL") ? " selected=\" selected\" " : "").append(" > Israel </option>")
                .append("<option value=\"IT\"   ").append(equalsIgnoreCaseSafe(country, "IT") ? " selected=\" selected\" " : "").append(" > Italy </option>")
                .append("<option value=\"JM\"   ").append(equalsIgnoreCaseSafe(country, "JM") ? " selected=\" selected\" " : "").append(" > Jamaica </option>")
                .append("<option value=\"JP\"   ").append(equalsIgnoreCaseSafe(country, "JP") ? " selected=\" selected\" " : "").append(" > Japan </option>")
                .append("<option value=\"JO\"   ").append(equalsIgnoreCaseSafe(country, "JO") ? " selected=\" selected\" " : "").append(" > Jordan </option>")
                .append("<option value=\"KZ\"   ").append(equalsIgnoreCaseSafe(country, "KZ") ? " selected=\" selected\" " : "").append(" > Kazakhstan </option>")
                .append("<option value=\"KE\"   ").append(equalsIgnoreCaseSafe(country, "KE") ? " selected=\" selected\" " : "").append(" > Kenya </option>")
                .append("<option value=\"KI\"   ").append(equalsIgnoreCaseSafe(country, "KI") ? " selected=\" selected\" " : "").append(" > Kiribati </option>")
                .append("<option value=\"KW\"   ").append(equalsIgnoreCaseSafe(country, "KW") ? " selected=\" selected\" " : "").append(" > Kuwait </option>")
                .append("<option value=\"KG\"   ").append(equalsIgnoreCaseSafe(country, "KG") ? " selected=\" selected\" " : "").append(" > Kyrgyzstan </option>")
                .append("<option value=\"LA\"   ").append(equalsIgnoreCaseSafe(country, "LA") ? " selected=\" selected\" " : "").append(" > Lao People's Republic static </option>")
                .append("<option value=\"LV\"   ").append(equalsIgnoreCaseSafe(country, "LV") ? " selected=\" selected\" " : "").append(" > Latvia </option>")
                .append("<option value=\"LB\"   ").append(equalsIgnoreCaseSafe(country, "LB") ? " selected=\" selected\" " : "").append(" > Lebanon </option>")
                .append("<option value=\"LS\"   ").append(equalsIgnoreCaseSafe(country, "LS") ? " selected=\" selected\" " : "").append(" > Lesotho </option>")
                .append("<option value=\"LR\"   ").append(equalsIgnoreCaseSafe(country, "LR") ? " selected=\" selected\" " : "").append(" > Liberia </option>")
                .append("<option value=\"LY\"   ").append(equalsIgnoreCaseSafe(country, "LY") ? " selected=\" selected\" " : "").append(" > Libyan Arab Jamahiriya </option>")
                .append("<option value=\"LI\"   ").append(equalsIgnoreCaseSafe(country, "LI") ? " selected=\" selected\" " : "").append(" > Liechtenstein </option>")
                .append("<option value=\"LT\"   ").append(equalsIgnoreCaseSafe(country, "LT") ? " selected=\" selected\" " : "").append(" > Lithuania </option>")
                .append("<option value=\"LU\"   ").append(equalsIgnoreCaseSafe(country, "LU") ? " selected=\" selected\" " : "").append(" > Luxembourg </option>")
                .append("<option value=\"MO\"   ").append(equalsIgnoreCaseSafe(country, "MO") ? " selected=\" selected\" " : "").append(" > Macau </option>")
                .append("<option value=\"MK\"   ").append(equalsIgnoreCaseSafe(country, "MK") ? " selected=\" selected\" " : "").append(" > Macedonia </option>")
                .append("<option value=\"MG\"   ").append(equalsIgnoreCaseSafe(country, "MG") ? " selected=\" selected\" " : "").append(" > Madagascar </option>")
                .append("<option value=\"MW\"   ").append(equalsIgnoreCaseSafe(country, "MW") ? " selected=\" selected\" " : "").append(" > Malawi </option>")
                .append("<option value=\"MY\"   ").append(equalsIgnoreCaseSafe(country, "MY") ? " selected=\" selected\" " : "").append(" > Malaysia </option>")
                .append("<option value=\"MV\"   ").append(equalsIgnoreCaseSafe(country, "MV") ? " selected=\" selected\" " : "").append(" > Maldives </option>")
                .append("<option value=\"ML\"   ").append(equalsIgnoreCaseSafe(country, "ML") ? " selected=\" selected\" " : "").append(" > Mali </option>")
                .append("<option value=\"MT\"   ").append(equalsIgnoreCaseSafe(country, "MT") ? " selected=\" selected\" " : "").append(" > Malta </option>")
                .append("<option value=\"MH\"   ").append(equalsIgnoreCaseSafe(country, "MH") ? " selected=\" selected\" " : "").append(" > Marshall Islands </option>")
                .append("<option value=\"MQ\"   ").append(equalsIgnoreCaseSafe(country, "MQ") ? " selected=\" selected\" " : "").append(" > Martinique </option>")
                .append("<option value=\"MR\"   ").append(equalsIgnoreCaseSafe(country, "MR") ? " selected=\" selected\" " : "").append(" > Mauritania </option>")
                .append("<option value=\"MU\"   ").append(equalsIgnoreCaseSafe(country, "MU") ? " selected=\" selected\" " : "").append(" > Mauritius </option>")
                .append("<option value=\"YT\"   ").append(equalsIgnoreCaseSafe(country, "YT") ? " selected=\" selected\" " : "").append(" > Mayotte </option>")
                .append("<option value=\"MX\"   ").append(equalsIgnoreCaseSafe(country, "MX") ? " selected=\" selected\" " : "").append(" > Mexico </option>")
                .append("<option value=\"FM\"   ").append(equalsIgnoreCaseSafe(country, "FM") ? " selected=\" selected\" " : "").append(" > Micronesia </option>")
                .append("<option value=\"MD\"   ").append(equalsIgnoreCaseSafe(country, "MD") ? " selected=\" selected\" " : "").append(" > Moldova </option>")
                .append("<option value=\"MC\"   ").append(equalsIgnoreCaseSafe(country, "MC") ? " selected=\" selected\" " : "").append(" > Monaco </option>")
                .append("<option value=\"MN\"   ").append(equalsIgnoreCaseSafe(country, "MN") ? " selected=\" selected\" " : "").append(" > Mongolia </option>")
                .append("<option value=\"MS\"   ").append(equalsIgnoreCaseSafe(country, "MS") ? " selected=\" selected\" " : "").append(" > Montserrat </option>")
                .append("<option value=\"MA\"   ").append(equalsIgnoreCaseSafe(country, "MA") ? " selected=\" selected\" " : "").append(" > Morocco </option>")
                .append("<option value=\"MZ\"   ").append(equalsIgnoreCaseSafe(country, "MZ") ? " selected=\" selected\" " : "").append(" > Mozambique </option>")
                .append("<option value=\"MM\"   ").append(equalsIgnoreCaseSafe(country, "MM") ? " selected=\" selected\" " : "").append(" > Myanmar </option>")
                .append("<option value=\"NA\"   ").append(equalsIgnoreCaseSafe(country, "NA") ? " selected=\" selected\" " : "").append(" > Namibia </option>")
                .append("<option value=\"NX\"   ").append(equalsIgnoreCaseSafe(country, "NX") ? " selected=\" selected\" " : "").append(" > Nauru </option>")
                .append("<option value=\"NP\"   ").append(equalsIgnoreCaseSafe(country, "NP") ? " selected=\" selected\" " : "").append(" > Nepal </option>")
                .append("<option value=\"NL\"   ").append(equalsIgnoreCaseSafe(country, "NL") ? " selected=\" selected\" " : "").append(" > Netherlands </option>")
                .append("<option value=\"AN\"   ").append(equalsIgnoreCaseSafe(country, "AN") ? " selected=\" selected\" " : "").append(" > Netherlands Antilles </option>")
                .append("<option value=\"NC\"   ").append(equalsIgnoreCaseSafe(country, "NC") ? " selected=\" selected\" " : "").append(" > New Caledonia </option>")
                .append("<option value=\"NZ\"   ").append(equalsIgnoreCaseSafe(country, "NZ") ? " selected=\" selected\" " : "").append(" > New Zealand </option>")
                .append("<option value=\"NI\"   ").append(equalsIgnoreCaseSafe(country, "NI") ? " selected=\" selected\" " : "").append(" > Nicaragua </option>")
                .append("<option value=\"NE\"   ").append(equalsIgnoreCaseSafe(country, "NE") ? " selected=\" selected\" " : "").append(" > Niger </option>")
                .append("<option value=\"NG\"   ").append(equalsIgnoreCaseSafe(country, "NG") ? " selected=\" selected\" " : "").append(" > Nigeria </option>")
                .append("<option value=\"NU\"   ").append(equalsIgnoreCaseSafe(country, "NU") ? " selected=\" selected\" " : "").append(" > Niue </option>")
                .append("<option value=\"NF\"   ").append(equalsIgnoreCaseSafe(country, "NF") ? " selected=\" selected\" " : "").append(" > Norfolk Island </option>")
                .append("<option value=\"KP\"   ").append(equalsIgnoreCaseSafe(country, "KP") ? " selected=\" selected\" " : "").append(" > North Korea (People's Rep. Of Korea) </option>")
                .append("<option value=\"MP\"   ").append(equalsIgnoreCaseSafe(country, "MP") ? " selected=\" selected\" " : "").append(" > Northern Mariana Islands </option>")
                .append("<option value=\"NO\"   ").append(equalsIgnoreCaseSafe(country, "NO") ? " selected=\" selected\" " : "").append(" > Norway </option>")
                .append("<option value=\"OM\"   ").append(equalsIgnoreCaseSafe(country, "OM") ? " selected=\" selected\" " : "").append(" > Oman </option>")
                .append("<option value=\"PK\"   ").append(equalsIgnoreCaseSafe(country, "PK") ? " selected=\" selected\" " : "").append(" > Pakistan </option>")
                .append("<option value=\"PW\"   ").append(equalsIgnoreCaseSafe(country, "PW") ? " selected=\" selected\" " : "").append(" > Palau </option>")
                .append("<option value=\"PA\"   ").append(equalsIgnoreCaseSafe(country, "PA") ? " selected=\" selected\" " : "").append(" > Panama </option>")
                .append("<option value=\"PG\"   ").append(equalsIgnoreCaseSafe(country, "PG") ? " selected=\" selected\" " : "").append(" > Papua New Guinea </option>")
                .append("<option value=\"PY\"   ").append(equalsIgnoreCaseSafe(country, "PY") ? " selected=\" selected\" " : "").append(" > Paraguay </option>")
                .append("<option value=\"PE\"   ").append(equalsIgnoreCaseSafe(country, "PE") ? " selected=\" selected\" " : "").append(" > Peru </option>")
                .append("<option value=\"PH\"   ").append(equalsIgnoreCaseSafe(country, "PH") ? " selected=\" selected\" " : "").append(" > Philippines </option>")
                .append("<option value=\"PN\"   ").append(equalsIgnoreCaseSafe(country, "PN") ? " selected=\" selected\" " : "").append(" > Pitcairn </option>")
                .append("<option value=\"PL\"   ").append(equalsIgnoreCaseSafe(country, "PL") ? " selected=\" selected\" " : "").append(" > Poland </option>")
                .append("<option value=\"PT\"   ").append(equalsIgnoreCaseSafe(country, "PT") ? " selected=\" selected\" " : "").append(" > Portugal </option>")
                .append("<option value=\"PR\"   ").append(equalsIgnoreCaseSafe(country, "PR") ? " selected=\" selected\" " : "").append(" > Puerto Rico </option>")
                .append("<option value=\"QA\"   ").append(equalsIgnoreCaseSafe(country, "QA") ? " selected=\" selected\" " : "").append(" > Qatar </option>")
                .append("<option value=\"RE\"   ").append(equalsIgnoreCaseSafe(country, "RE") ? " selected=\" selected\" " : "").append(" > Reunion </option>")
                .append("<option value=\"RO\"   ").append(equalsIgnoreCaseSafe(country, "RO") ? " selected=\" selected\" " : "").append(" > Romania </option>")
                .append("<option value=\"RU\"   ").append(equalsIgnoreCaseSafe(country, "RU") ? " selected=\" selected\" " : "").append(" > Russian Federation </option>")
                .append("<option value=\"RW\"   ").append(equalsIgnoreCaseSafe(country, "RW") ? " selected=\" selected\" " : "").append(" > Rwanda </option>")
                .append("<option value=\"KN\"   ").append(equalsIgnoreCaseSafe(country, "KN") ? " selected=\" selected\" " : "").append(" > Saint Kitts and Nevis </option>")
                .append("<option value=\"LC\"   ").append(equalsIgnoreCaseSafe(country, "LC") ? " selected=\" selected\" " : "").append(" > Saint Lucia </option>")
                .append("<option value=\"VC\"   ").append(equalsIgnoreCaseSafe(country, "VC") ? " selected=\" selected\" " : "").append(" > Saint Vincent And The Grenadines </option>")
                .append("<option value=\"WS\"   ").append(equalsIgnoreCaseSafe(country, "WS") ? " selected=\" selected\" " : "").append(" > Samoa </option>")
                .append("<option value=\"SM\"   ").append(equalsIgnoreCaseSafe(country, "SM") ? " selected=\" selected\" " : "").append(" > San Marino </option>")
                .append("<option value=\"ST\"   ").append(equalsIgnoreCaseSafe(country, "ST") ? " selected=\" selected\" " : "").append(" > Sao Tome And Principe </option>")
                .append("<option value=\"SA\"   ").append(equalsIgnoreCaseSafe(country, "SA") ? " selected=\" selected\" " : "").append(" > Saudi Arabia </option>")
                .append("<option value=\"SN\"   ").append(equalsIgnoreCaseSafe(country, "SN") ? " selected=\" selected\" " : "").append(" > Senegal </option>")
                .append("<option value=\"SC\"   ").append(equalsIgnoreCaseSafe(country, "SC") ? " selected=\" selected\" " : "").append(" > Seychelles </option>")
                .append("<option value=\"SL\"   ").append(equalsIgnoreCaseSafe(country, "SL") ? " selected=\" selected\" " : "").append(" > Sierra Leone </option>")
                .append("<option value=\"SG\"   ").append(equalsIgnoreCaseSafe(country, "SG") ? " selected=\" selected\" " : "").append(" > Singapore </option>")
                .append("<option value=\"SK\"   ").append(equalsIgnoreCaseSafe(country, "SK") ? " selected=\" selected\" " : "").append(" > Slovakia </option>")
                .append("<option value=\"SI\"   ").append(equalsIgnoreCaseSafe(country, "SI") ? " selected=\" selected\" " : "").append(" > Slovenia </option>")
                .append("<option value=\"SB\"   ").append(equalsIgnoreCaseSafe(country, "SB") ? " selected=\" selected\" " : "").append(" > Solomon Islands </option>")
                .append("<option value=\"SO\"   ").append(equalsIgnoreCaseSafe(country, "SO") ? " selected=\" selected\" " : "").append(" > Somalia </option>")
                .append("<option value=\"ZA\"   ").append(equalsIgnoreCaseSafe(country, "ZA") ? " selected=\" selected\" " : "").append(" > South Africa </option>")
                .append("<option value=\"GS\"   ").append(equalsIgnoreCaseSafe(country, "GS") ? " selected=\" selected\" " : "").append(" > South Georgia And Sth Sandwich Islands </option>")
                .append("<option value=\"KR\"   ").append(equalsIgnoreCaseSafe(country, "KR") ? " selected=\" selected\" " : "").append(" > South Korea (Republic static Of Korea) </option>")
                .append("<option value=\"ES\"   ").append(equalsIgnoreCaseSafe(country, "ES") ? " selected=\" selected\" " : "").append(" > Spain </option>")
                .append("<option value=\"LK\"   ").append(equalsIgnoreCaseSafe(country, "LK") ? " selected=\" selected\" " : "").append(" > Sri Lanka </option>")
                .append("<option value=\"SH\"   ").append(equalsIgnoreCaseSafe(country, "SH") ? " selected=\" selected\" " : "").append(" > St Helena </option>")
                .append("<option value=\"PM\"   ").append(equalsIgnoreCaseSafe(country, "PM") ? " selected=\" selected\" " : "").append(" > St Pierre and Miquelon </option>")
                .append("<option value=\"SU\"   ").append(equalsIgnoreCaseSafe(country, "SU") ? " selected=\" selected\" " : "").append(" > Sudan </option>")
                .append("<option value=\"SR\"   ").append(equalsIgnoreCaseSafe(country, "SR") ? " selected=\" selected\" " : "").append(" > Suriname </option>")
                .append("<option value=\"SJ\"   ").append(equalsIgnoreCaseSafe(country, "SJ") ? " selected=\" selected\" " : "").append(" > Svalbard And Jan Mayen Islands </option>")
                .append("<option value=\"SZ\"   ").append(equalsIgnoreCaseSafe(country, "SZ") ? " selected=\" selected\" " : "").append(" > Swaziland </option>")
                .append("<option value=\"SE\"   ").append(equalsIgnoreCaseSafe(country, "SE") ? " selected=\" selected\" " : "").append(" > Sweden </option>")
                .append("<option value=\"CH\"   ").append(equalsIgnoreCaseSafe(country, "CH") ? " selected=\" selected\" " : "").append(" > Switzerland </option>")
                .append("<option value=\"SY\"   ").append(equalsIgnoreCaseSafe(country, "SY") ? " selected=\" selected\" " : "").append(" > Syrian Arab Republic static </option>")
                .append("<option value=\"TW\"   ").append(equalsIgnoreCaseSafe(country, "TW") ? " selected=\" selected\" " : "").append(" > Taiwan </option>")
                .append("<option value=\"TJ\"   ").append(equalsIgnoreCaseSafe(country, "TJ") ? " selected=\" selected\" " : "").append(" > Tajikistan </option>")
                .append("<option value=\"TZ\"   ").append(equalsIgnoreCaseSafe(country, "TZ") ? " selected=\" selected\" " : "").append(" > Tanzania </option>")
                .append("<option value=\"TH\"   ").append(equalsIgnoreCaseSafe(country, "TH") ? " selected=\" selected\" " : "").append(" > Thailand </option>")
                .append("<option value=\"TG\"   ").append(equalsIgnoreCaseSafe(country, "TG") ? " selected=\" selected\" " : "").append(" > Togo </option>")
                .append("<option value=\"TK\"   ").append(equalsIgnoreCaseSafe(country, "TK") ? " selected=\" selected\" " : "").append(" > Tokelau </option>")
                .append("<option value=\"TO\"   ").append(equalsIgnoreCaseSafe(country, "TO") ? " selected=\" selected\" " : "").append(" > Tonga </option>")
                .append("<option value=\"TT\"   ").append(equalsIgnoreCaseSafe(country, "TT") ? " selected=\" selected\" " : "").append(" > Trinidad And Tobago </option>")
                .append("<option value=\"TN\"   ").append(equalsIgnoreCaseSafe(country, "TN") ? " selected=\" selected\" " : "").append(" > Tunisia </option>")
                .append("<option value=\"TR\"   ").append(equalsIgnoreCaseSafe(country, "TR") ? " selected=\" selected\" " : "").append(" > Turkey </option>")
                .append("<option value=\"TM\"   ").append(equalsIgnoreCaseSafe(country, "TM") ? " selected=\" selected\" " : "").append(" > Turkmenistan </option>")
                .append("<option value=\"TC\"   ").append(equalsIgnoreCaseSafe(country, "TC") ? " selected=\" selected\" " : "").append(" > Turks And Caicos Islands </option>")
                .append("<option value=\"TV\"   ").append(equalsIgnoreCaseSafe(country, "TV") ? " selected=\" selected\" " : "").append(" > Tuvalu </option>")
                .append("<option value=\"UG\"   ").append(equalsIgnoreCaseSafe(country, "UG") ? " selected=\" selected\" " : "").append(" > Uganda </option>")
                .append("<option value=\"UA\"   ").append(equalsIgnoreCaseSafe(country, "UA") ? " selected=\" selected\" " : "").append(" > Ukraine </option>")
                .append("<option value=\"AE\"   ").append(equalsIgnoreCaseSafe(country, "AE") ? " selected=\" selected\" " : "").append(" > United Arab Emirates </option>")
                .append("<option value=\"GB\"   ").append(equalsIgnoreCaseSafe(country, "GB") ? " selected=\" selected\" " : "").append(" > United Kingdom </option>")
                .append("<option value=\"US\"   ").append(equalsIgnoreCaseSafe(country, "US") ? " selected=\" selected\" " : "").append(" > United States </option>")
                .append("<option value=\"UM\"   ").append(equalsIgnoreCaseSafe(country, "UM") ? " selected=\" selected\" " : "").append(" > United States Minor Outlying Islands </option>")
                .append("<option value=\"UY\"   ").append(equalsIgnoreCaseSafe(country, "UY") ? " selected=\" selected\" " : "").append(" > Uruguay </option>")
                .append("<option value=\"UZ\"   ").append(equalsIgnoreCaseSafe(country, "UZ") ? " selected=\" selected\" " : "").append(" > Uzbekistan </option>")
                .append("<option value=\"VU\"   ").append(equalsIgnoreCaseSafe(country, "VU") ? " selected=\" selected\" " : "").append(" > Vanuatu </option>")
                .append("<option value=\"VA\"   ").append(equalsIgnoreCaseSafe(country, "VA") ? " selected=\" selected\" " : "").append(" > Vatican City State </option>")
                .append("<option value=\"VE\"   ").append(equalsIgnoreCaseSafe(country, "VE") ? " selected=\" selected\" " : "").append(" > Venezuela </option>")
                .append("<option value=\"VN\"   ").append(equalsIgnoreCaseSafe(country, "VN") ? " selected=\" selected\" " : "").append(" > Viet Nam </option>")
                .append("<option value=\"VG\"   ").append(equalsIgnoreCaseSafe(country, "VG") ? " selected=\" selected\" " : "").append(" > Virgin Islands (British) </option>")
                .append("<option value=\"VI\"   ").append(equalsIgnoreCaseSafe(country, "VI") ? " selected=\" selected\" " : "").append(" > Virgin Islands (U.S.) </option>")
                .append("<option value=\"WF\"   ").append(equalsIgnoreCaseSafe(country, "WF") ? " selected=\" selected\" " : "").append(" > Wallis And Futuna Islands </option>")
                .append("<option value=\"EH\"   ").append(equalsIgnoreCaseSafe(country, "EH") ? " selected=\" selected\" " : "").append(" > Western Sahara </option>")
                .append("<option value=\"YE\"   ").append(equalsIgnoreCaseSafe(country, "YE") ? " selected=\" selected\" " : "").append(" > Yemen </option>")
                .append("<option value=\"ZR\"   ").append(equalsIgnoreCaseSafe(country, "ZR") ? " selected=\" selected\" " : "").append(" > Zaire </option>")
                .append("<option value=\"ZM\"   ").append(equalsIgnoreCaseSafe(country, "ZM") ? " selected=\" selected\" " : "").append(" > Zambia </option>")
                .append("<option value=\"ZW\"   ").append(equalsIgnoreCaseSafe(country, "ZW") ? " selected=\" selected\" " : "").append(" > Zimbabwe </option>")
                .append("<option value=\"SD\"   ").append(equalsIgnoreCaseSafe(country, "SD") ? " selected=\" selected\" " : "").append(" > Scotland </option>")
                .append("<option value=\"RI\"   ").append(equalsIgnoreCaseSafe(country, "RI") ? " selected=\" selected\" " : "").append(" > Republic static of Ireland </option>")
                .append("<option value=\"NR\"   ").append(equalsIgnoreCaseSafe(country, "NR") ? " selected=\" selected\" " : "").append(" > Northern Ireland </option>")
                .append("<option value=\"YU\"   ").append(equalsIgnoreCaseSafe(country, "YU") ? " selected=\" selected\" " : "").append(" > Yugoslavia </option>")
                .append("<option value=\"SV\"   ").append(equalsIgnoreCaseSafe(country, "SV") ? " selected=\" selected\" " : "").append(" > El Salvador </option>")
                .append("<option value=\"AF\"   ").append(equalsIgnoreCaseSafe(country, "AF") ? " selected=\" selected\" " : "").append(" > Afghanistan </option>")
                .append("<option value=\"IM\"   ").append(equalsIgnoreCaseSafe(country, "IM") ? " selected=\" selected\" " : "").append(" > Isle of Man </option>")
                .append("<option value=\"IW\"   ").append(equalsIgnoreCaseSafe(country, "IW") ? " selected=\" selected\" " : "").append(" > Isle of Wight </option>")
                .append("<option value=\"JE\"   ").append(equalsIgnoreCaseSafe(country, "JE") ? " selected=\" selected\" " : "").append(" > Jersey </option>")
                .append("<option value=\"G\"    ").append(equalsIgnoreCaseSafe(country, "G") ? " selected=\" selected\" " : "").append(" > Guernsey </option>")
                .append("<option value=\"ZZ\"   ").append(equalsIgnoreCaseSafe(country, "ZZ") ? " selected=\" selected\" " : "").append(" > Others Not Shown </option>")
                .toString();
    }
}
